/*
 * Completes an SSO login off the UI thread. It stores the app id and SSO id in the session,
 * reinitializes the app through refreshSsoAndInit with the current app state, issue store and
 * download store, and then posts evSsoStateChanged with the config.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;

class SsoLoginTask implements Runnable {

    final SsoConfig config;

    final String appId;
    final String ssoId;

    SsoLoginTask(SsoConfig config, String appId, String ssoId) {
        this.config = config;
        this.appId = appId;
        this.ssoId = ssoId;
    }

    @Override
    public void run() {

        AppSession.getInstance().setAppId(appId);
        AppSession.getInstance().setSsoId(ssoId);

        App.getInstance().refreshSsoAndInit(
                App.getInstance().getAppState(),
                App.getInstance().getIssueStore(),
                App.getInstance().getDownloadStore(),
                false, true
        );

        // Posted every time, even when the ids did not change, unlike SsoConfig.setSsoId.
        EventBus.post("evSsoStateChanged", config);
    }
}
