/*
 * Holds the SSO server's base, login and logout URLs from the app settings and keeps the session's
 * SSO id in step with the server. The constructor throws when any of the three URLs is missing, so
 * an instance exists only when SSO is configured. refreshSsoState runs in the background: it asks
 * the server whether the stored SSO id is still known, clears the id if not, reloads the app
 * config and posts evSsoStateChanged. setSsoId posts the same event only when an id appears or
 * disappears.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;
import com.obnomex.util.HttpRequests;

import org.json.JSONObject;

/**
 * SSO configuration.
 */

public class SsoConfig {

    protected final String baseUrl;
    protected final String loginUrl;
    protected final String logoutUrl;

    public void refreshSsoState() {

        // Schedules nothing when no SSO id is stored.
        if (AppSession.getInstance().getSsoId() == null) return; // No SSO to refresh

        App.getScheduler().execute(new Runnable() {
            public void run() {
                try {

                    String udidHash = AppSession.getInstance().getHashedAndroidId();
                    String SSOID = AppSession.getInstance().getSsoId();

                    // Fills the logout template's {udid} and {p4pssoId} placeholders with the
                    // hashed device id and the stored SSO id, so a/{udid}/{p4pssoId} with the
                    // values h and s becomes a/h/s.
                    String path = logoutUrl;
                    path = path.replace("{udid}", udidHash);
                    path = path.replace("{p4pssoId}", SSOID);

                    HttpRequests.HttpResponse<String> httpResponse = HttpRequests.get(baseUrl + path);

                    JSONObject jsonObject = new JSONObject(httpResponse.getBody());
                    String appId = jsonObject.optString("appId");
                    String p4pssoId = jsonObject.optString("p4pssoId");

                    // The id is cleared only when both keys hold JSON null, which optString
                    // returns as the text "null"; missing keys give empty strings and keep the id.
                    if (appId.equals("null") && p4pssoId.equals("null")) {
                        AppSession.getInstance().setSsoId(null);
                    }

                    ServerApi.AppInfo appInfo = App.getInstance().fetchAppConfig(true);

                    // Posted after the config fetch whatever the fetch returned, so the app id
                    // switch below happens after the event.
                    EventBus.post("evSsoStateChanged", SsoConfig.this);

                    if (appInfo != null) {

                        // A valid config ends the task here. Only an invalid config whose app has
                        // changed calls initAppId, on the UI thread when an activity exists and
                        // directly otherwise.
                        if (appInfo.isValid) return;

                        if (appInfo.appChanged) {
                            if (App.getInstance().getActivity() != null) {
                                App.getInstance().getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        App.getInstance().initAppId(appInfo.appId);
                                    }
                                });
                            } else {
                                App.getInstance().initAppId(appInfo.appId);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any network or parse failure ends the task silently; a failure before the
                    // post means no event is sent.
                    return;
                }
            }
        });

    }
    public SsoConfig(AppState app) throws Exception {

        baseUrl = app.getConfig().getSettings().getValue("SSO", "baseUrl", null);
        loginUrl = app.getConfig().getSettings().getValue("SSO", "login", null);
        logoutUrl = app.getConfig().getSettings().getValue("SSO", "logout", null);

        if (baseUrl == null || loginUrl == null || logoutUrl == null) {
            throw new Exception("SSO Not enabled");
        }

        app.getConfig().getSettings().getValue("SSO", "register", null);
        app.getConfig().getSettings().getValue("SSO", "lost-password", null);

        app.getConfig().getSettings().getValue("SSO", "loginEndpoint", null);
    }

    /**
     * Posts evSsoStateChanged only when the id goes from null to non-null or back. Changing from
     * one id to another is stored without an event.
     */
    public void setSsoId(String ssoId) {

        String oldId = AppSession.getInstance().getSsoId();
        AppSession.getInstance().setSsoId(ssoId);

        if ((ssoId!=null && oldId==null) || (ssoId==null && oldId!=null)) {
            EventBus.post("evSsoStateChanged", this);
        }

    }
}
