/*
 * Handles the two choices of the issue update popup, using the pending issue, callback and
 * argument stored on the activity. Choice 0 updates the issue only when a network is available,
 * otherwise a toast asks to retry; choice 1 opens the issue. Without a pending callback the
 * activity handles the choice itself.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.widget.Toast;

import de.tortador.pnpdigital.R;

class UpdatePopupClickListener implements DialogInterface.OnClickListener {
	final P4PActivity activity;
	
	UpdatePopupClickListener(P4PActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case 0:
			if(!AppSession.isNetworkAvailable()) {
				Toast.makeText(activity.getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(activity.pendingCallback == null) {
				activity.applyIssueUpdate(activity.pendingIssue);
				return;
			}
			activity.pendingCallback.issueUpdatePopupOnUpdate(activity.pendingIssue, activity.pendingArgument);
			break;
		case 1:
			if(activity.pendingCallback == null) {
				activity.handleIssueOpen(activity.pendingIssue);
				return;
			}
			activity.pendingCallback.issueUpdatePopupOnOpen(activity.pendingIssue, activity.pendingArgument);
			break;
		default:
			return;
		}				
		// Reached only after the callback handled the choice; the direct activity paths and the
		// no-network path return early and leave updateIssueDialog set.
		activity.updateIssueDialog = null;
	}
}
