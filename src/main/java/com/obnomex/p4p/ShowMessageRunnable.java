/*
 * Calls App.initAppId with the app id from the given AppInfo; StartupTask posts it to the
 * activity's UI thread.
 */
package com.obnomex.p4p;

class ShowMessageRunnable implements Runnable {

    final ServerApi.AppInfo result;


    ShowMessageRunnable(StartupTask task, ServerApi.AppInfo result) {
        this.result = result;
    }

    @Override
    public void run() {
        App.getInstance().initAppId(result.appId);
    }
}
