/*
 * Base for one screen shown by NavigationViewContainer, which links itself on push and unlinks on
 * pop; the default visibility changes apply only while that link is set.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

public abstract class ViewController {

    private NavigationViewContainer navigationController;
    private Context context;

    public ViewController(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return this.context;
    }

    public NavigationViewContainer getNavigationController() {
        return navigationController;
    }

    public void setNavigationController(NavigationViewContainer navigationController) {
        this.navigationController = navigationController;
    }

    /**
     * Returning true tells the container to replace the old child with a fresh getMainView()
     * result.
     */
    public boolean onConfigurationChanged(Configuration newConfig) { return false; }

    /**
     * The container calls this repeatedly, so it must return the view currently in use.
     */
    public abstract View getMainView();

    public void onSaveInstanceState(Bundle outState) {}

    public void onRestoreInstanceState(Bundle inState) {}

    public void onDestroy() {}

    public void viewWillAppear() {
        if( navigationController != null )
            getMainView().setVisibility( View.VISIBLE );
    }

    public void viewDidAppear() {
    }

    public void viewWillDisappear() { }

    public void viewDidDisappear() {
        if( navigationController != null )
            getMainView().setVisibility( View.GONE );
    }

    public void reloadContent() {}

    public boolean supportBackButtonPress() {
        return false;
    }

    public boolean onBackButtonPressed() {
        return false;
    }
}
