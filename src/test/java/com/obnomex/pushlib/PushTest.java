/*
 * Tests the push path on a Robolectric runtime against the local server: FCMIntentService turns a
 * RemoteMessage into a notification, a new token is sent to the push server, and ChannelManager's
 * subscription changes are read back from the server's own channel list. The server starts once on
 * a free port, and its URL goes into the pnp.server.url property before any app is started. Every
 * test ends with EngineCoreTest.freshProcessForNextApp, so app singletons left by one test are not
 * reused by the next. The server side is checked by polling subscribedOnServer, which turns the
 * server's JSON into a comma list of ids to compare against.
 */
package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.EngineCoreTest;
import com.obnomex.util.HttpRequests;

import de.tortador.pnpdigital.FCMIntentService;
import de.tortador.pnpdigital.R;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: the app's FCM service shows what a push carries, registers its token, and channel subscriptions reach the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The local server's base URL, kept so the test can check the channel manager's URL and query
     * the server directly.
     */
    private static String base;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets LocalServer choose a free port; the URL it returns is both stored and set as
        // the property the app reads.
        System.setProperty("pnp.server.url", base = LocalServer.start(0));
        // Also reset before the first test, so no app state from earlier in the same run is reused
        // here.
        EngineCoreTest.freshProcessForNextApp();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @After
    public void freshProcessForNextApp() {
        EngineCoreTest.freshProcessForNextApp();
    }

    @Test
    public void aPushShowsANotificationWithItsText() {
        // Robolectric creates and attaches the service, so onMessageReceived runs with a real
        // context; this test never starts the app itself.
        FCMIntentService service = Robolectric.setupService(FCMIntentService.class);
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("message", "Neue Brücke eröffnet").build());
        // Both pushes are looked up under the same notification id 124, so the second one replaces
        // the first rather than adding to it.
        Notification shown = shadowOf(nm).getNotification(124);
        assertNotNull(shown);
        assertEquals("Neue Brücke eröffnet", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title is the app name and does not come from the push data.
        assertEquals(App.getInstance().getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PushService.getDefaultChannelId(), shown.getChannelId());

        // no text: the app's "new issue" text, and sound=0 goes to the silent channel
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("sound", "0").build());
        shown = shadowOf(nm).getNotification(124);
        assertEquals(App.getInstance().getString(R.string.push_default_msg_new_issue_available),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PushService.getSilentChannelId(), shown.getChannelId());
        // Exactly one notification is posted: the second push replaced the first.
        assertEquals(1, shadowOf(nm).size());
        // its tap carries this push's data, not the first one's
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        // sound=0 in the saved intent shows that the PendingIntent was built from the second
        // push's data.
        assertEquals("0", tapped.getStringExtra("sound"));
        // The text that was shown is passed on as well, here the fallback text, because this push
        // had no message.
        assertEquals(App.getInstance().getString(R.string.push_default_msg_new_issue_available),
                tapped.getStringExtra("extraNotificationDisplayedMessage"));
    }

    @Test
    public void theTokenIsRegisteredAndChannelChoicesReachTheServer() throws Exception {
        // startApp runs the full app start against the local server; ChannelManager.init below
        // needs the app state it produces.
        EngineCoreTest.startApp();
        ChannelManager.init(App.getInstance().getAppState()); // as MainActivity.onAppStateReady does
        ChannelManager channels = ChannelManager.get();
        // The manager's URL comes from the pnp.server.url property set in startServer.
        assertTrue(channels.baseUrl.startsWith(base));
        // The channel list loads in the background; the test waits for it because getChannel below
        // looks channels up in that list.
        EngineCoreTest.waitFor(() -> !channels.getCurrChannelList().isEmpty(), 30000);

        // a new FCM token is sent to the push server; only its OK marks the manager registered
        FCMIntentService service = Robolectric.setupService(FCMIntentService.class);
        // In a fresh process no token is registered yet, so the true awaited below can only come
        // from this onNewToken.
        assertFalse(PushManager.getInstance().hasRegistrationId());
        service.onNewToken("fcm-token-4711");
        EngineCoreTest.waitFor(() -> PushManager.getInstance().hasRegistrationId(), 30000);

        // exclusive subscription: the server holds just these, and the local choices follow the server
        channels.requestExclusiveSubscribeToChannels("sport", "region");
        // subscribedOnServer joins ids in the server's own order, so every expected string follows
        // that order: for example eil,sport,region after eil was added last.
        EngineCoreTest.waitFor(() -> "sport,region".equals(subscribedOnServer()), 30000);
        // eil must end up unsubscribed, because the exclusive request drops every channel it does
        // not name.
        EngineCoreTest.waitFor(() -> !channels.getChannel("eil").isSubscribed() && channels.getChannel("sport").isSubscribed()
                && channels.getChannel("region").isSubscribed(), 30000);

        // single changes are synced: the local choice wins over the server's list
        channels.requestSubscribeToChannel("eil", true);
        // Adding eil leaves sport and region subscribed on the server.
        EngineCoreTest.waitFor(() -> "eil,sport,region".equals(subscribedOnServer()), 30000);
        channels.requestSubscribeToChannel("sport", false);
        // Removing sport leaves the other two channels untouched.
        EngineCoreTest.waitFor(() -> "eil,region".equals(subscribedOnServer()), 30000);

        // a later app-state update keeps the manager and its channel choices
        ChannelManager.init(App.getInstance().getAppState());
        // A second init returns the same instance instead of building a new one, so the choices
        // made above survive.
        assertSame(channels, ChannelManager.get());
        assertTrue(ChannelManager.get().getChannel("eil").isSubscribed());
    }

    /** The server's channel list for this device, as the ids it marks subscribed. */
    private static String subscribedOnServer() {
        try {
            // The server identifies the device by the hashed Android id from AppSession and
            // returns every channel with a subscribed flag.
            String body = HttpRequests.get(base + "/push/directpush/puchannel?udid=" + AppSession.getInstance().getHashedAndroidId())
                    .getBody();
            JSONArray list = new JSONArray(body);
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                // A comma goes only between ids; if no channel is subscribed, the result is an
                // empty string.
                if (c.getBoolean("subscribed")) ids.append(ids.length() > 0 ? "," : "").append(c.getString("id"));
            }
            return ids.toString();
        } catch (Exception e) {
            // A failure returns the exception text, which never equals an expected list, so
            // waitFor keeps polling instead of aborting on a transient error.
            return e.toString();
        }
    }
}
