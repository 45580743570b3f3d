package com.obnomex.util.gui;

/**
 * A screen that shows a blocking progress indicator for tasks it starts.
 */
public interface BlockingProgressHost extends ProgressProvider {
}
