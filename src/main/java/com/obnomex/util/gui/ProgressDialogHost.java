package com.obnomex.util.gui;

/**
 * A screen that shows a blocking progress dialog for start-up and theme loading.
 */
public interface ProgressDialogHost extends ProgressProvider {
}
