/*
 * Dialog click listener that calls exitApp on the activity for any button, since the which
 * argument is ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

class DismissActivityClickListener implements DialogInterface.OnClickListener {
	final P4PActivity activity;
	
	DismissActivityClickListener(P4PActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.exitApp();
	}
}
