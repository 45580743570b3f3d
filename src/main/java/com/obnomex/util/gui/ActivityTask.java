/*
 * Lets subclasses write their work as execute, which run reaches through UiRunnable.onRun.
 */
package com.obnomex.util.gui;

/**
 * A {@link UiRunnable} whose work is written as {@link #execute()}.
 */
public abstract class ActivityTask extends UiRunnable {

    @Override
    protected void onRun() {
        execute();
    }

    protected abstract void execute();
}
