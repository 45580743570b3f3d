/*
 * Deletes a set of issues in the background: their downloads and local files, the page cache's
 * data for them, the download and issue store entries, and each issue's download object. An
 * optional dialog is shown before the work and dismissed after it, when the items are posted on
 * the EventBus as evArchivDeleteTaskDone.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.PdfDocument;

import java.util.Collection;
import java.util.Vector;

public class DeleteIssuesTask extends P4PAsyncTask2 {
	protected Vector<PdfDocument> items;
	protected Dialog progressDialog = null;
	protected boolean removeLocalFiles;

	public DeleteIssuesTask(Collection<PdfDocument> items,
			Dialog progressDialog) {
		this.progressDialog = progressDialog;
		// Copied, so later changes to the caller's collection don't change what is deleted or
		// posted.
		this.items = new Vector<PdfDocument>(items);
		removeLocalFiles = true;
	}

	/**
	 * Dismiss the ProgressDialog after background-work is done and post the result event
	 */
	@Override
	protected void onPostExecute(Object result0) {
		Void result = (Void) result0;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		EventBus.post("evArchivDeleteTaskDone", items);
	}

	/**
	 * Handle deletion and cancellation of downloads of all items
	 */
	protected Void doInBackground(Void... params) {

		App.getInstance().getDownloadStore().removeDownloads(items,
				removeLocalFiles);

		// PageCache may not exist yet, so each use checks getInstance.
		if (PageCache.getInstance() != null) {
			PageCache.getInstance().reload();
		}

		App.getInstance().getDownloadStore().forgetDownloads(items);

		App.getInstance().getIssueStore().deleteIssues(items);

		for (int i = 0; i < items.size(); i++) {
			// A failure for one item is swallowed, so the remaining items are still processed.
			try {
				PdfDocument item = items.get(i);
				App.getInstance().createIssueDownload(item).delete();

				if (PageCache.getInstance() != null) {
					PageCache.getInstance().removeGroup(item.getId());
				}
			} catch (Throwable x) {
				/* Bury and continue. */
			}
		}

		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// the raw task is given an Object[], which is no Void[]; no params are used
		return doInBackground(new Void[0]);
	}

	/**
	 * Start ProgressDialog before work is being performed
	 */
	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}
}
