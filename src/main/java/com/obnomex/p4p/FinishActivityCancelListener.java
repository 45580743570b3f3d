/*
 * Dialog cancel listener that finishes the given activity when the dialog is cancelled, instead of
 * calling exitApp.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

class FinishActivityCancelListener implements DialogInterface.OnCancelListener {
	final P4PActivity activity;
	
	FinishActivityCancelListener(P4PActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}

}
