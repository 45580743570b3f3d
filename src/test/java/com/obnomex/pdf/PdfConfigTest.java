/*
 * Checks that PdfConfigBuilder accepts reader activities only when the package manager lists them
 * in the process named after the package plus ".pdfreader". The first test builds on the manifest
 * as it is and reads back the classes and intents that PdfConfig publishes. The second declares
 * activities through Robolectric's package manager shadow under other process names and expects
 * IllegalArgumentException messages that mention the manifest. build() publishes into the shared
 * PdfConfig.getInstance(), so each check reads whatever the last build set.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;

import org.robolectric.RuntimeEnvironment;

import com.obnomex.swmh.PdfAVActivity;
import com.obnomex.swmh.PdfActivity;

import java.io.File;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's process rule: PdfConfigBuilder takes only activities declared in "<package>.pdfreader". */
@RunWith(RobolectricTestRunner.class)
public class PdfConfigTest {

    @BeforeClass
    public static void startServer() {
        // Port 0 is passed and the returned base URL is set before any test runs.
        System.setProperty("pnp.server.url", LocalServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /** SpecApp's own set-up, on the app's manifest as it is, publishes its reader classes. */
    @Test
    public void acceptsTheAppManifestAndPublishesItsClasses() {
        Context ctx = RuntimeEnvironment.getApplication();
        PdfConfig.PdfConfigBuilder b = new PdfConfig.PdfConfigBuilder(ctx, PdfActivity.class)
                .setArticleActivity(PdfAVActivity.class).setHtml5Activity(PdfHTML5Activity.class);
        // The instance is published by build(), and the getters below read it from there.
        b.build();
        assertSame(PdfAVActivity.class, PdfConfig.getInstance().getArticleActivityClass());
        // The folder is never created; only its absolute path is compared.
        File issue = new File(ctx.getFilesDir(), "1003");
        // The intent targets the reader class given to the builder, and the PDF_FILE_PATH extra
        // carries the folder's absolute path.
        assertEquals(PdfActivity.class.getName(),
                PdfConfig.createIntentBuilder(ctx, issue).getIntent().getComponent().getClassName());
        assertEquals(issue.getAbsolutePath(),
                PdfConfig.createIntentBuilder(ctx, issue).getIntent().getStringExtra("PDF_FILE_PATH"));
    }

    /** Not declared, declared in the main process, or in ":pdfreader" (another name): refused. */
    @Test
    public void refusesActivitiesOutsideThePdfreaderProcess() {
        Context ctx = RuntimeEnvironment.getApplication();
        String pkg = ctx.getPackageName();
        // PdfReaderActivity is not declared at all, so the constructor itself throws.
        assertRefused(() -> new PdfConfig.PdfConfigBuilder(ctx, PdfReaderActivity.class));
        PdfConfig.PdfConfigBuilder b = new PdfConfig.PdfConfigBuilder(ctx, PdfActivity.class);
        // The main process is named exactly after the package, and ":pdfreader" differs from
        // ".pdfreader" by its separator, so both are refused.
        for (String process : new String[] {pkg, pkg + ":pdfreader"}) {
            declare(ctx, PdfIndexActivity.class, process);
            assertRefused(() -> b.setIndexActivity(PdfIndexActivity.class));
            declare(ctx, PdfArticleViewActivity.class, process);
            assertRefused(() -> b.setArticleActivity(PdfArticleViewActivity.class));
        }
        // Re-declaring under package plus ".pdfreader" is the one case the builder accepts.
        declare(ctx, PdfIndexActivity.class, pkg + ".pdfreader");
        b.setIndexActivity(PdfIndexActivity.class).build();
        assertSame(PdfIndexActivity.class, PdfConfig.getInstance().indexActivityClass);
        // The article activity was refused on this builder and never set again, so it stays null
        // after the build.
        assertSame(null, PdfConfig.getInstance().articleActivityClass);
    }

    private static void declare(Context ctx, Class<?> activity, String process) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = ctx.getPackageName();
        info.name = activity.getName();
        info.processName = process;
        // addOrUpdateActivity replaces the earlier entry for the same class, so each call
        // redeclares the activity under a new process.
        shadowOf(ctx.getPackageManager()).addOrUpdateActivity(info);
    }

    /**
     * A normal return fails with "accepted"; fail's AssertionError and any exception other than
     * IllegalArgumentException are not caught and pass through.
     */
    private static void assertRefused(Runnable r) {
        try {
            r.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Manifest"));
        }
    }
}
