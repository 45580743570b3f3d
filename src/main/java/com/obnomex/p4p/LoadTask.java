/*
 * Loads an AppState in the background. It sets the session app id, calls refreshSsoAndInit with
 * the issue and download stores, marks the issue store ready for the item and notifies push
 * registration. onPostExecute then sets status code 1 on the state, updates the sso session and
 * initializes the app state.
 */
package com.obnomex.p4p;

public class LoadTask extends P4PAsyncTask2 {

    private AppState item;
    private String appId;


    @Override
    protected Object doInBackground(Object[] params) {
        // Set first, because RequestParams reads the app id from AppSession when it adds appid and
        // appId to requests.
        AppSession.getInstance().setAppId(appId);
        App.getInstance().refreshSsoAndInit(item, App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(), false, true);
        App.getInstance().getIssueStore().onStoreReady(item);
        App.getInstance().notifyPushRegistration();
        return item;
    }

    @Override
    protected void onPostExecute(Object result) {
        AppState state = (AppState) result;
        if (result != null) {
            state.setStatusCode(1);
            App.getInstance().updateSsoSession(state);
            App.getInstance().initializeAppState();
        }
    }

    /**
     * Reads the app id from item.initState, so item must not be null here.
     */
    public LoadTask(AppState item) {
        this(item, item.initState.appId);
    }

    /** Applies the given app id to the loaded state. */
    public LoadTask(AppState item, String appId) {
        this.item = item;
        this.appId = appId;
    }
}
