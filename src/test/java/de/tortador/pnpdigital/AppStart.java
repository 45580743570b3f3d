/*
 * Holds the helpers the other app tests share: starting and stopping the server, deviceWifi,
 * watchStartUp, settle, visibleTexts and screenshot. The order in start matters: the Wi-Fi setup
 * and the evAppInitDone listener are put in place before the activity is built, because setup()
 * already begins the start-up. settle then pumps the main looper, and the list of visible texts it
 * returns is what the callers assert on. The static started flag is shared state: the EventBus
 * handler writes it, settle and started() read it, and each watchStartUp resets it.
 */
package de.tortador.pnpdigital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.AppState;
import com.obnomex.swmh.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric as a device would. It starts the local replacement server
 * on a free loopback port, lets Robolectric create SpecApp from the manifest and start the launcher MainActivity,
 * runs the main looper until the start-up against the server has settled, prints the texts the first
 * screen shows and saves a screenshot to target/start-screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** A phone of 1080 x 1920 pixels (360 x 640 dp at xxhdpi), the size the screenshot is taken at. */
    static final String PHONE = "w360dp-h640dp-port-xxhdpi";

    /** Starts the server on a free loopback port and points the app's settings (AppSettings) at it. */
    @BeforeClass
    public static void startServer() {
        // The property is set before any test builds the app, so the app reads the local server's
        // URL from its settings.
        System.setProperty("pnp.server.url", LocalServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void start() throws Exception {
        // Sends the app's log output to stdout, so the start-up log appears in the test output.
        ShadowLog.stream = System.out;
        deviceWifi();
        watchStartUp();
        // setup() drives the activity through create, start and resume and makes its window
        // visible; try-with-resources closes the controller at the end.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            List<String> texts = settle(controller.get(), 60000);
            System.out.println("== the first screen shows ==");
            for (String text : texts)
                System.out.println(text);
            // The path is relative to the working directory, which is the project root when the
            // test runs through Maven.
            File shot = new File("target/start-screen.png");
            screenshot(controller.get(), shot);
            System.out.println("== screenshot: " + shot.getAbsolutePath());
        }
    }

    /**
     * Runs the main looper until the start-up has finished (the app posted evAppInitDone with a state fetched from the server) and the
     * visible texts have stayed the same for 3 s since, or maxMs is up; returns them.
     */
    static List<String> settle(Activity activity, long maxMs) throws InterruptedException {
        // The deadline and the stability clock both start now.
        long end = System.currentTimeMillis() + maxMs, stableSince = System.currentTimeMillis();
        List<String> last = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            // idleFor advances the paused looper clock by 100 ms and runs whatever has come due;
            // the real sleep gives background threads, such as the server calls, time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> now = visibleTexts(activity);
            // The stability clock restarts while the texts change or start-up has not finished, so
            // an unchanging loading screen never counts as settled. For example, with texts
            // unchanged from 5 s and started from 7 s, the loop ends after about 10 s.
            if (!now.equals(last) || !started()) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 3000) {
                break;
            }
        }
        // At timeout the last texts seen are returned anyway; callers check started() themselves.
        return last;
    }

    /**
     * Wi-Fi as on a device for the app's target SDK (29 and up): the app cannot switch it on, setWifiEnabled answers
     * false (Robolectric would let it), here with Wi-Fi off and the device on mobile data.
     */
    static void deviceWifi() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first and then locked: after setWifiModifiable(false), the app's
        // own setWifiEnabled calls answer false.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
    }

    /**
     * volatile because the EventBus handler may write it on another thread than the one where
     * settle polls it.
     */
    private static volatile boolean started;

    /** Notes when the start-up against the server has finished: the app posts evAppInitDone with a state not restored from cache. */
    static void watchStartUp() {
        // Reset so that a start-up from an earlier test does not count for this one.
        started = false;
        EventBus.register("evAppInitDone", (name, state) -> {
            // The |= keeps the flag true once it is set, so a later event with a restored state
            // cannot clear it.
            started |= state instanceof AppState && !((AppState) state).isRestored();
            return true;
        });
    }

    static boolean started() {
        return started;
    }

    /** The texts of the shown TextViews of the activity's window that lie on the screen, in layout order. */
    static List<String> visibleTexts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out first makes the visible rects match the phone size, even if the
        // window was never laid out.
        layout(root);
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown also requires every ancestor to be visible, so a hidden parent cuts off its
        // whole subtree.
        if (!view.isShown())
            return;
        // getGlobalVisibleRect is false for a view placed outside the screen, such as one scrolled
        // out of view, so only texts on screen count; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect()))
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static void layout(View root) {
        // 1080 x 1920 px is the PHONE size; the EXACTLY specs force the decor view to fill the
        // whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        layout(root);
        // The bitmap has the same size as the layout, so the whole decor view is drawn; real
        // pixels depend on the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target if it is missing; the result is not checked, so a failure shows up as the
        // stream's exception.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
