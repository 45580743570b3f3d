/*
 * FCMIntentService supplies the app-specific pieces a PushService needs: app name, fallback
 * message, target activity class and notification icon. PNPActivity instances record their resumed
 * state in a weak map, and the app counts as in the foreground when any entry is true. A push
 * received while in the foreground, with app state present, restarts login via startLogin(true);
 * in every other case it is ignored.
 */
package com.obnomex.swmh;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import de.tortador.pnpdigital.R;

import java.util.Map;
import java.util.WeakHashMap;

public class FCMIntentService extends PushService {

    /**
     * Weak keys let destroyed activities drop out without explicit removal.
     */
    private static WeakHashMap<PNPActivity, Boolean> activeActivities = new WeakHashMap<>();

    /** PNPActivity marks itself active in onResume and inactive in onPause. */
    static void setActive(PNPActivity activity, boolean active) {
        activeActivities.put(activity, active);
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    protected String getFallbackMessage() {
        return getString(R.string.push_default_msg_new_issue_available);
    }

    @Override
    public Class<?> getActivityClass() {
        return App.getInstance().getActivityClass();
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.ic_push;
    }

    @Override
    public boolean isAppInForeground() {
        // The size check is implied by containsValue; at least one activity marked true is
        // required.
        return (activeActivities.size() > 0) &&
                (activeActivities.containsValue(true));
    }

    @Override
    public void onPushReceived(String type, Map<String, String> data) {
        // Pushes arriving in the background do nothing here.
        if (!isAppInForeground()) return;
        if (App.getInstance().getAppState() == null) return;
        App.getInstance().startLogin(true);
    }

}
