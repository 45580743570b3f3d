/*
 * Dialog cancel listener that calls exitApp on the given activity whenever the dialog is
 * cancelled, whichever dialog it is.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

class DismissActivityCancelListener implements DialogInterface.OnCancelListener {	
	final P4PActivity activity;
	
	DismissActivityCancelListener(P4PActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.exitApp();
	}

}
