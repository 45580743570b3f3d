/*
 * Shows a non-cancelable alert about an unmounted storage, offering a close button that ends the
 * process and, when changeTxt is given, a change button that opens a list of mounted volumes to
 * choose from. The static StorageManager.storageDialog field is shared state between run and
 * showOptions: it holds whichever of the two dialogs is current. run refuses to open a second
 * dialog while that field's dialog is showing.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows that a storage the app needs was unmounted. Close ends the app; change (only given when
 * another volume can be chosen) opens the storage options, whose OK migrates to the chosen
 * volume. The dialog is kept in StorageManager.storageDialog until it is closed.
 */
class ShowStorageUnmountedDialog implements Runnable {
	final Activity activity;
	final String msg;
	final String closeTxt;
	final String changeTxt;

	ShowStorageUnmountedDialog(Activity activity, String msg, String closeTxt, String changeTxt) {
		this.activity = activity;
		this.msg = msg;
		this.closeTxt = closeTxt;
		this.changeTxt = changeTxt;
	}

	@Override
	public void run() {
		// Nothing is built for an activity that is already finishing.
		if (activity.isFinishing()) return;
		// At most one storage dialog at a time; the options dialog is stored in the same field, so
		// it also blocks this one.
		if (StorageManager.storageDialog != null && StorageManager.storageDialog.isShowing()) return;

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setMessage(msg);
		// Back press and outside taps cannot dismiss it, so the user must pick a button.
		b.setCancelable(false);
		b.setNegativeButton(closeTxt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// StorageManager is told the dialog is gone before the activity finishes, and
				// System.exit then ends the whole process.
				StorageManager.onDialogClosed();
				activity.finish();
				System.exit(0);
			}
		});
		// With a null changeTxt only the close button exists, so no other volume can be chosen.
		if (changeTxt != null) {
			b.setPositiveButton(changeTxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showOptions();
				}
			});
		}
		// Stored before show so a run posted meanwhile sees it and returns.
		StorageManager.storageDialog = b.create();
		StorageManager.storageDialog.show();
	}

	/** Lists the mounted volumes to choose the new primary storage from. */
	void showOptions() {
		StorageManager mgr = StorageManager.getInstance();
		StorageManager.StorageOptionsDialog options = mgr.new StorageOptionsDialog(activity);

		for (StorageManager.StorageVolume v : mgr.getStorageVolumes(false)) {
			// Only volumes that exist, have a path and are mounted become choices.
			if (v == null || v.getPath() == null || !v.isMounted()) continue;
			RadioButton rb = new RadioButton(activity);
			rb.setText(v.label);
			rb.setTag(v);
			options.radioGroup.addView(rb);
			// The current storage starts checked, so OK with no change keeps the original volume.
			if (v.equals(options.originalStorage)) rb.setChecked(true);
		}
		// Set after the buttons are added, so the setChecked above does not reach the listener.
		options.radioGroup.setOnCheckedChangeListener(options);

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(changeTxt);
		b.setView(options.rootView);
		b.setCancelable(false);
		b.setPositiveButton(android.R.string.ok, new MigrationClickListener(mgr, activity, options));
		b.setNegativeButton(android.R.string.cancel, new DismissClickListener(mgr));
		options.dialog = b.create();
		options.dialog.setOnShowListener(options);
		// Replaces the dismissed alert in storageDialog, so run's guard now sees the options
		// dialog.
		StorageManager.storageDialog = options.dialog;
		options.dialog.show();
	}
}
