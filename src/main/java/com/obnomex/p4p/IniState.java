/*
 * A LoadTask bound to the app's current state object and the given id.
 */
package com.obnomex.p4p;

/**
 * Applies a new app id to the current app state: the LoadTask for the id (App.initAppId).
 */
public class IniState extends LoadTask {

    public IniState(String appId, App app) {
        super(app.getAppState(), appId);
    }
}
