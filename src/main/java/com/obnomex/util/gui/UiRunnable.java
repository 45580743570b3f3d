/*
 * Runnable that hands run over to onRun and keeps the activity given to attach for subclasses.
 * activity stays null until attach is called, and run itself does not switch threads.
 */
package com.obnomex.util.gui;

import android.app.Activity;

/**
 * Work to be run on the UI thread of the activity it is attached to (posted or passed to
 * runOnUiThread).
 */
public abstract class UiRunnable implements Runnable {
    protected Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        onRun();
    }

    protected abstract void onRun();
}
