/*
 * Reuses AppStart's helpers for the server, the device Wi-Fi and the start-up watcher, then
 * settles the launched MainActivity and checks the visible texts for the server's issues. The
 * watcher is registered before the activity is built, so the init event cannot be missed. The
 * expected issue names come from the server's library data and change with it.
 */
package de.tortador.pnpdigital;

import static org.junit.Assert.assertTrue;

import com.obnomex.swmh.MainActivity;
import com.obnomex.swmh.SpecApp;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app starts from its manifest against the local server replacement, and its home screen shows the server's issues. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class AppStartTest {

    @BeforeClass
    public static void startServer() {
        AppStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStart.stopServer();
    }

    @Test
    public void homeShowsTheServersIssues() throws Exception {
        // Robolectric takes the application class from the manifest; this check confirms the app's
        // own class is the one running.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SpecApp);
        AppStart.deviceWifi();
        AppStart.watchStartUp();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            List<String> texts = AppStart.settle(controller.get(), 60000);
            // Checked before the issues, so a timeout shows up as an unfinished start-up rather
            // than as missing issues.
            assertTrue("start-up finished", AppStart.started());
            // stubs/data/library.json: the latest Stadtausgabe (group 101) and its supplement Freizeit (102)
            for (String issue : new String[] {"Stadtausgabe 14.12.2026", "Freizeit 14.12.2026"})
                assertTrue(issue + " in " + texts, texts.contains(issue));
        }
    }
}
