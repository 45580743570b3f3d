/*
 * Registers a push token with the push server on a background thread. When the server answers with
 * errorCode OK, it stores the token on the PushManager and calls its onRegistered hook.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.HttpRequests;

import java.net.URLEncoder;

import org.json.JSONObject;

class TokenRegistrar implements Runnable {

    final PushManager manager;

    final String token;

    TokenRegistrar(PushManager manager, String token) {
        this.manager = manager;
        this.token=token;
    }


    @Override
    public void run() {
        try {
            // Without app state, config or a non-empty push server URL there is nowhere to
            // register, so it returns silently.
            if (App.getInstance()==null|| App.getInstance().getAppState() == null ||
                    App.getInstance().getAppState().getConfig() == null || App.getInstance().getAppState().getConfig().getPushServerUrl() == null ||
                    App.getInstance().getAppState().getConfig().getPushServerUrl().length() == 0)
                return;
            AppConfig appConfig = AppConfig.current;
            // The sandbox flag is sent as the newsstand parameter, "1" or "0".
            String sandboxString = appConfig.sandboxed ? "1" : "0";
            String appid = URLEncoder.encode(appConfig.getEffectiveName(), "utf-8");
            String params = "opcode=register" +
                    "&token=" + URLEncoder.encode(token) +
                    "&appid=" + appid +
                    "&newsstand=" + sandboxString;
            String url = App.getInstance().getAppState().getConfig().getPushServerUrl();

            // The register request is a GET, with the query appended directly to the server URL.
            String responseString = HttpRequests.get(url + "?" + params).getBody();

            JSONObject response = new JSONObject(responseString);
            String sts = response.getString("errorCode");
            // An answer other than OK, a non-JSON body or a missing errorCode leaves the manager
            // unchanged, because each exception is caught and dropped.
            if (sts.equalsIgnoreCase("OK")) {

                //set registration id
                manager.registrationId = token;

                manager.onRegistered();

            }
        } catch (Exception e) {

        }
    }
}
