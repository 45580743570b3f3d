/*
 * Drives the app through one long Robolectric scenario against the local server: first start with
 * a region choice, the push start screen, the settings' push page, a purchase restore and a
 * notification tap while the app is in the background. Every user step is a real click on a view.
 * Each effect is confirmed by polling the server over HTTP with the device's hashed udid, through
 * until, which advances the main looper and waits so background requests can finish. The steps
 * share one activity and one server state, so their order matters: later checks rely on the
 * subscriptions and push state that earlier steps left behind.
 */
package de.tortador.pnpdigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.AppSession;
import com.obnomex.pushlib.PushManager;
import com.obnomex.swmh.FCMIntentService;
import com.obnomex.swmh.MainActivity;
import com.obnomex.swmh.PushStartFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * First start to the push start screen and on to the settings' push page: the push switch, the channels and the in-app
 * messages switch a user taps reach the server (stubs/data/library.json: channels eil, sport, region; eil subscribed by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class SettingsJobTest {

    @BeforeClass
    public static void startServer() {
        // One server serves every test in the class, so server state carries over between tests
        // and is not reset per test.
        AppStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStart.stopServer();
    }

    @Test
    public void pushStartAndSettingsSendPushChoicesToTheServer() throws Exception {
        AppStart.deviceWifi();
        AppStart.watchStartUp();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // settle waits up to 60 s and returns text that must hold the region prompt, which
            // confirms the app is on its first-start region screen.
            assertTrue(AppStart.settle(activity, 60000).contains("Wählen Sie Ihre Region"));
            String udid = AppSession.getInstance().getHashedAndroidId(), channels = "/push/directpush/puchannel?udid=" + udid;
            // Forces the server's push state off first, so the unchecked box asserted below proves
            // that the screen reads the server rather than a default.
            server("/push/mobile?opcode=setpushstateoff&udid=" + udid); // push was switched off for this device before
            // Firebase hands the app its token; the app registers it at the push server
            Robolectric.buildService(FCMIntentService.class).create().get().onNewToken("token-1");
            // Later steps send the udid-based requests only after registration, so the test waits
            // for the registration id before going on.
            assertTrue("token registered", until(() -> PushManager.getInstance().hasRegistrationId()));

            // first start: choose a region and confirm; the push start screen follows
            ListView regions = activity.findViewById(R.id.regionalStartList);
            // Clicks the first region row (position 0, id 0) with a real row view from the
            // adapter, as a tap would.
            regions.performItemClick(regions.getAdapter().getView(0, null, regions), 0, 0);
            activity.findViewById(R.id.regionStartConfirmBtn).performClick();
            // The condition fails while any channel in the response is "subscribed":true, so the
            // default subscription must already be gone when the push start screen appears.
            assertTrue("only the selected region's channel stays subscribed", until(() ->
                    activity.findViewById(R.id.push_check_box) != null && !server(channels).contains("\"subscribed\":true")));
            // getLastRequestedPermission gives only the latest request, so any permission asked
            // for after the notification permission would fail this check.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            CheckBox push = activity.findViewById(R.id.push_check_box);
            assertTrue(push.isEnabled());
            assertTrue("shows the server's state", until(() -> !push.isChecked()));
            push.performClick();
            assertTrue("push on at the server", until(() -> server("/push/mobile?opcode=getpushstate&udid=" + udid).contains("\"true\"")));
            // row casts the list, so channel_list must be a RecyclerView whose rows are TextViews.
            TextView sport = row(activity.findViewById(R.id.channel_list), "Sport");
            sport.performClick();
            // Checked right after the click without polling, so the row must mark its selection at
            // once, before the server answers.
            assertTrue(sport.isActivated());
            // The match is on raw text, so it depends on the server writing id, name and
            // subscribed in this order with no spaces.
            assertTrue(until(() -> server(channels).contains("\"sport\",\"name\":\"Sport\",\"subscribed\":true")));
            activity.findViewById(R.id.close_button).performClick();
            assertTrue(until(() -> activity.findViewById(R.id.push_check_box) == null));
            // Closing the screen must clear the flag, or the push start screen would be offered
            // again.
            assertFalse(PushStartFragment.Companion.shouldShowPushStart());

            // Einstellungen > Mitteilungen: the channels show their subscriptions; taps switch them at the server
            activity.findViewById(R.id.headerBtnSettings).performClick();
            assertTrue(until(() -> activity.findViewById(R.id.settMainPushBtn) != null));
            // "Käufe wiederherstellen" runs the restore against the server and shows its outcome
            ArrayList<View> restore = new ArrayList<>();
            // findViewsWithText matches views whose text contains the string, ignoring case;
            // get(0) throws if the button is not found.
            activity.getWindow().getDecorView().findViewsWithText(restore, "Käufe wiederherstellen", View.FIND_VIEWS_WITH_TEXT);
            restore.get(0).performClick();
            // ProgressDialog is an AlertDialog too, so without the instanceof check the spinner
            // shown while restoring would end the wait before the result dialog appears.
            assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
            assertEquals(activity.getString(R.string.aboRestoredOK), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Dismissed so the result dialog does not stay over the settings page for the clicks
            // that follow.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            activity.findViewById(R.id.settMainPushBtn).performClick();
            // Waits for all three rows to be laid out, since row only sees children that are
            // shown.
            assertTrue(until(() -> activity.findViewById(R.id.push_channels_list) != null
                    && ((RecyclerView) activity.findViewById(R.id.push_channels_list)).getChildCount() == 3));
            RecyclerView list = activity.findViewById(R.id.push_channels_list);
            // Index 2 is the right-hand drawable, which marks a subscribed channel: Sport was
            // subscribed on the push start screen, Eilmeldungen was dropped there.
            assertNotNull(row(list, "Sport").getCompoundDrawables()[2]);
            assertNull(row(list, "Eilmeldungen").getCompoundDrawables()[2]);
            row(list, "Sport").performClick();
            assertTrue(until(() -> server(channels).contains("\"sport\",\"name\":\"Sport\",\"subscribed\":false")));
            row(list, "Eilmeldungen").performClick();
            // Also waits until the row is enabled again, so the drawables checked next reflect the
            // finished change.
            assertTrue(until(() -> server(channels).contains("\"eil\",\"name\":\"Eilmeldungen\",\"subscribed\":true")
                    && row(list, "Eilmeldungen").isEnabled()));
            assertNull(row(list, "Sport").getCompoundDrawables()[2]);
            assertNotNull(row(list, "Eilmeldungen").getCompoundDrawables()[2]);
            CheckBox inApp = activity.findViewById(R.id.privacyCheckBox);
            // The box on this page follows the server's in-app flag, which is on here.
            assertTrue("in-app messages on, as the server has them", inApp.isChecked());
            inApp.performClick();
            assertTrue(until(() -> server("/life/channels?udid=" + udid).contains("\"inapp\":0")));

            // in the background a push arrives; its tapped notification reaches the running activity, which shows no splash
            controller.pause().stop();
            Robolectric.buildService(FCMIntentService.class).create().get().onMessageReceived(new RemoteMessage.Builder("1@fcm")
                    .addData("message", "Neue Brücke").addData("acction", "{\"trackId\":\"t-1\"}").build());
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reads the notification posted under id 123 and the Intent held by its PendingIntent,
            // which is what a tap would send.
            Intent tapped = shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent();
            MainActivity front = activity;
            // With the standard launch mode the system builds a new activity for the tap; any
            // other mode reuses the running one through onNewIntent.
            if (activity.getPackageManager().getActivityInfo(tapped.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_MULTIPLE)
                front = Robolectric.buildActivity(MainActivity.class, tapped).setup().get(); // a new instance, as the system makes it
            else
                controller.restart().newIntent(tapped).resume();
            AppStart.settle(front, 20000);
            assertNotEquals(View.VISIBLE, front.findViewById(R.id.homeSplashLayout).getVisibility());
            // The new-instance branch always yields a different object, so this passes only when
            // the manifest gives MainActivity a launch mode other than standard.
            assertSame(activity, front);
        }
    }

    /** The shown row of the channel list with this name. */
    private static TextView row(RecyclerView list, String name) {
        // Looks only at the children currently attached, so rows scrolled out of view are not
        // found; each child is cast to TextView.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name))
                return (TextView) list.getChildAt(i);
        // An AssertionError instead of null makes a missing row fail the test with the row's name.
        throw new AssertionError(name + " not in the list");
    }

    /** Runs the main looper until the condition holds or 20 s are up; answers the condition. */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; each round sleeps at least 50 ms, so there are at most about 400
        // rounds, which advance the looper by at most about 40 s of virtual time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Runs the main-thread tasks due within the next 100 ms of Robolectric time, which
            // delivers UI updates and posted callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real pause, so background threads such as the app's server requests can progress
            // between looper steps.
            Thread.sleep(50);
        }
        // Checked once more after the loop, so the result reflects the state at the deadline; an
        // exception from the condition ends the wait at once.
        return condition.call();
    }

    private static String server(String path) throws Exception {
        // A plain GET; the whole body is read and decoded as UTF-8, and an error status makes
        // openStream throw, which fails the test.
        try (InputStream in = new URL(LocalServer.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
