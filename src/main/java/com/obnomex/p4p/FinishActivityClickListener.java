/*
 * Dialog click listener that finishes the given activity whichever button was pressed, because the
 * which argument is never read.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

class FinishActivityClickListener implements DialogInterface.OnClickListener {
	final P4PActivity activity;
	
	FinishActivityClickListener(P4PActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
