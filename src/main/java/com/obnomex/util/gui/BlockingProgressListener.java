package com.obnomex.util.gui;

/**
 * An activity or view that shows a blocking progress dialog; usable wherever a progress host is
 * expected.
 */
public interface BlockingProgressListener extends BlockingProgressHost, ProgressDialogHost {
}
