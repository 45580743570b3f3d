/*
 * Closes whichever dialog it is attached to when any of its buttons is clicked.
 */
package com.obnomex.swmh;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	
	DismissDialogListener(MainActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
