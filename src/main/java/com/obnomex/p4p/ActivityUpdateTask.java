/*
 * Task whose onRun hands a non-null AppState to the activity's onAppStateReady; a null target
 * makes it do nothing.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.UiRunnable;

class ActivityUpdateTask extends UiRunnable {
	final P4PActivity activity;
	final AppState target;

	ActivityUpdateTask(P4PActivity activity, AppState target) {
		super();
		this.activity = activity;
		this.target = target;
	}

	@Override
	protected void onRun() {
		if (target != null)
			activity.onAppStateReady(target);
	}

}
