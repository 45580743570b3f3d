/*
 * PushManager keeps a push-enabled flag and a registration id in SecurePersistence slots 1 and 2,
 * and syncs the flag with a push server over HTTP GET. initialize creates the single static
 * instance and loads stored values, so it must run before getInstance returns non-null.
 * fetchPushState and setPushState each start a thread that builds a query from an opcode, the
 * URL-encoded app name and a newsstand flag, then parses the JSON reply. When errorCode is OK, the
 * thread updates the flag, saves it, posts an EventBus event and notifies the listener.
 */
package com.obnomex.pushlib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CacheManager;
import com.obnomex.util.HttpRequests;
import com.obnomex.util.SecurePersistence;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushManager extends SecurePersistence {

    /**
     * Volatile because background threads write it while callers read it on other threads; load
     * defaults it to true when nothing is stored.
     */
    private volatile boolean pushEnabled;

    protected PushManager(String pwd, byte[] cryptWord) {
        super(pwd, cryptWord);
    }

    /**
     * Null until initialize runs.
     */
    private static PushManager instance;

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Assigns the new instance even when load fails, so the return value only reports whether
     * stored data was found.
     */
    public static boolean initialize(String pwd, byte[] cryptWord) {
        return (instance = new PushManager(pwd, cryptWord)).load();
    }

    // Queries the push server for the current state in the background and returns the last known state immediately
    public boolean fetchPushState(final PushStateListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // With no push server URL configured the thread just ends: no save, no event,
                    // no listener call.
                    if (App.getInstance() == null || App.getInstance().getAppState() == null
                            || App.getInstance().getAppState().getConfig() == null
                            || App.getInstance().getAppState().getConfig().getPushServerUrl() == null
                            || App.getInstance().getAppState().getConfig().getPushServerUrl().length() == 0)
                        return;

                    AppConfig appCfg = AppConfig.current;
                    String sandboxed = appCfg.sandboxed ? "1" : "0";
                    // Example: sandboxed true with name "My App" gives
                    // "opcode=getpushstate&appid=My+App&newsstand=1", since URLEncoder turns
                    // spaces into "+".
                    String data = "opcode=getpushstate&appid=" + URLEncoder.encode(appCfg.getEffectiveName(), "utf-8") + "&newsstand=" + sandboxed;
                    String response = HttpRequests.get(App.getInstance().getAppState().getConfig().getPushServerUrl() + "?" + data).getBody();
                    JSONObject json = new JSONObject(response);

                    // A missing errorCode or state key makes getString throw, which lands in the
                    // catch; any errorCode other than OK leaves the flag unchanged.
                    if (json.getString("errorCode").equalsIgnoreCase("OK")) {
                        // Only "true", in any letter case, enables push; every other state value
                        // disables it.
                        pushEnabled = json.getString("state").equalsIgnoreCase("true");
                        save();
                        EventBus.post("evPushStateUpdated", new Boolean(pushEnabled));

                        // The listener runs on this background thread, not the caller's.
                        if (listener != null)
                            listener.pushStateChanged(pushEnabled);
                    }

                } catch (Exception e) {
                    String dbgHint = "GCMPushManager";
                    Log.e(dbgHint, "getCurrentPushState FAILED", e);
                }


            }
        }).start();

        // The thread is not awaited, so this is the value from before the request completes.
        return pushEnabled;
    }

    public boolean getPushEnabled() {
        return pushEnabled;
    }

    /**
     * Null means no id; load turns a stored empty string into null, and save writes null back as
     * "".
     */
    String registrationId;

    /**
     * Call this method to check if instance has a registrationId field set
     */

    public boolean hasRegistrationId() {
        return registrationId != null;
    }

    /**
     * Called by TokenRegistrar once the server accepted the token; keeps the registration id.
     */
    void onRegistered() {
        // Persists the current registrationId together with pushEnabled.
        save();
    }

    public void requestNotificationPermission(Activity activity) {
        if (activity == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The array holds the permission to request, and 192837 is the request code handed
                // back to the activity's permission-result callback; below API 33 nothing is
                // requested.
                activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 192837);
            }
        }
    }

    public void setPushState(final boolean enable, final PushStateListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // This early return also skips the failure event posted at the end.
                    if (App.getInstance() == null || App.getInstance().getAppState() == null
                            || App.getInstance().getAppState().getConfig() == null
                            || App.getInstance().getAppState().getConfig().getPushServerUrl() == null
                            || App.getInstance().getAppState().getConfig().getPushServerUrl().length() == 0)
                        return;

                    AppConfig appCfg = AppConfig.current;
                    String sandboxed = appCfg.sandboxed ? "1" : "0";
                    String appId = URLEncoder.encode(appCfg.getEffectiveName(), "utf-8");
                    // Enabling and disabling use separate opcodes with the same appid and
                    // newsstand parameters.
                    String opcode = enable ? "setpushstateon" : "setpushstateoff";
                    String data = "opcode=" + opcode + "&appid=" + appId + "&newsstand=" + sandboxed;
                    String response = HttpRequests.get(App.getInstance().getAppState().getConfig().getPushServerUrl() + "?" + data).getBody();
                    JSONObject json = new JSONObject(response);

                    if (json.getString("errorCode").equalsIgnoreCase("OK")) {

                        // The local flag changes only after the server confirms with OK.
                        pushEnabled = enable;
                        save();
                        EventBus.post("evPushStateSaved", new Boolean(pushEnabled));

                        if (listener != null)
                            listener.pushStateChanged(pushEnabled);

                        // Returning here keeps the failure event from being posted after a
                        // success.
                        return;
                    }

                } catch (Exception e) {
                }

                // -- Report failure ------------------------------------------------------------------------------------------//
                EventBus.post("evPushStateSaveFailed", new Boolean(pushEnabled));

            }
        }).start();
    }

    public interface PushStateListener {
        public void pushStateChanged(boolean enabled);
    }

    @Override
    public synchronized boolean load() {

        boolean res = super.load();

        // The push cache is read only when the primary store fails to load.
        if (!res)
            res = loadFrom(CacheManager.getInstance().getPushCache());

        if (res) {

            registrationId = getString(2, null);

            // save stores a missing id as "", so an empty string is mapped back to null here.
            if (registrationId != null && registrationId.length() == 0)
                registrationId = null;

            pushEnabled = getBoolean(1, true);

            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean save() {

        try {
            putString(2, (registrationId != null) ? registrationId : "");
            putBoolean(1, pushEnabled);
            // Any exception from the puts or the store is swallowed, and save then returns false.
            return super.save();
        } catch (Throwable e) {
        }

        return false;
    }
}
