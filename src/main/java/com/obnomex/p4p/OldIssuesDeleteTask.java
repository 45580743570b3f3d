/*
 * Background task that, when auto-delete is on, asks a subclass for issues older than the
 * configured number of days, then removes each one from the issue store, cloud bookmarks, page
 * cache, download store and disk. The list goes to onPostExecute, which logs it and posts it on
 * the event bus, or posts null when it is empty.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.DownloadStore;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.util.download.ZipDir;

import java.util.Date;
import java.util.List;

public abstract class OldIssuesDeleteTask extends P4PAsyncTask2<Void, Object, List<PdfDocument>> {

	private static final String LOG_TAG = OldIssuesDeleteTask.class.getSimpleName();

	/**
	 * Subclasses decide which issues count as old, given the current date and the configured day
	 * count.
	 */
	protected abstract List<PdfDocument> getOldIssues(Date offsetDate, int days);

	@Override
	protected List<PdfDocument> doInBackground(Void... params) {
		List<PdfDocument> docsToRemove = null;
		if (App.getInstance().isAutoDeleteEnabled()) {
			try {
				docsToRemove = getOldIssues(new Date(), App.getInstance().getAutoDeleteDays());
			} catch (Throwable e) {
				Log.e(LOG_TAG, "getDocsToRemoveException", e);
			}
			// A failure during removal stops the loop, but the full list is still returned and
			// reported as deleted.
			if (docsToRemove != null && !docsToRemove.isEmpty()) {
				try {
					DownloadStore store = App.getInstance().getDownloadStore();
					App.getInstance().getIssueStore().removeIssues(docsToRemove);
					for (int i = 0; i < docsToRemove.size(); i++) {
						PdfDocument doc = docsToRemove.get(i);
						ZipDir path = App.getInstance().createIssueDownload(doc);

						if (CloudBookmarkManager.get() != null) CloudBookmarkManager.get().removeAllForPdf(doc.getId());

						if (PageCache.getInstance() != null) PageCache.getInstance().removeGroup(doc.getId());

						store.removeIssue(doc);
						path.delete();
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, "removingOldIssuesException", e);
				}
			}
		}
		return docsToRemove;
	}

	@Override
	protected void onPostExecute(List<PdfDocument> result) {
		if (result == null || result.isEmpty()) {
			Log.i(LOG_TAG, "No old issues deleted(" + result + ")");
			result = null;
		} else {
			Log.i(LOG_TAG, result.size() + " old issues deleted");
		}
		EventBus.post("evOldIssuesAutoDeleteTaskDone", result);
	}
}
