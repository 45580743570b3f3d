/*
 * Handles a button of the storage options dialog: it closes the dialog and starts moving data from
 * the original storage to the selected one.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.DialogInterface;

class MigrationClickListener implements DialogInterface.OnClickListener {
	final Activity activity;
	final StorageManager.StorageOptionsDialog options;

	MigrationClickListener(StorageManager storageManager, Activity activity, StorageManager.StorageOptionsDialog options) {
		this.activity = activity;
		this.options = options;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The new task is also stored in StorageManager.migrationTask, replacing any earlier one.
		StorageManager.StorageMigrationTask migrationTask = StorageManager.migrationTask = new StorageManager.StorageMigrationTask();
		migrationTask.initMigration(activity, options.originalStorage, options.selectedStorage);
	}
}
