/*
 * Runnable for a background thread that sleeps delayMs, then posts the UiRunnable to the
 * activity's UI thread; an interruption or any error drops the action silently.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.UiRunnable;

class DelayedUiRunnable implements Runnable  {
	final UiRunnable action;
	final int delayMs;
	final P4PActivity activity;
	
	DelayedUiRunnable(P4PActivity activity, int delayMs, UiRunnable action) {
		super();
		this.activity = activity;
		this.delayMs = delayMs;
		this.action = action;
	}
	
	@Override
	public void run() {
		try {
			Thread.sleep(delayMs);
			activity.runOnUiThread(action);
		} catch (Throwable e) {
		}
	}
}
