/*
 * Two calls a host implements to show and hide a modal progress indicator around work it runs.
 */
package com.obnomex.util.gui;

/**
 * Something that can show and hide a blocking (modal) progress indicator while work runs.
 */
public interface ProgressProvider {
    void showBlockingProgressDialog();

    void hideBlockingProgressDialog();
}
