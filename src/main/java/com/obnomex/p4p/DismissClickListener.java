/*
 * Closes the dialog on any button press and then tells StorageManager the dialog has closed.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	DismissClickListener(StorageManager storageManager) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		StorageManager.onDialogClosed();
	}
}
