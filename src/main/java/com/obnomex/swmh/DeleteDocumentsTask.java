/*
 * Deletes issues in the background: it drops them from the download and issue stores, then for
 * each issue stops its running download and removes its cloud and article bookmarks. Bookmark
 * listeners are notified and cloud bookmarks synchronized once at the end.
 */
package com.obnomex.swmh;

import android.app.Dialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeleteIssuesTask;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.swmh.xmlfeatures.BookmarkManager;
import com.obnomex.util.download.Downloader;

import java.util.Collection;

public class DeleteDocumentsTask extends DeleteIssuesTask {
	
	public DeleteDocumentsTask(Collection<PdfDocument> items, Dialog progressDialog) {
		super(items, progressDialog);
	}

	@Override
	protected Void doInBackground(Void... params) {
		App.getInstance().getDownloadStore().removeDownloads(items, removeLocalFiles);
		App.getInstance().getDownloadStore().forgetDownloads(items);
		App.getInstance().getIssueStore().deleteIssues(items);
		// Errors for one issue are swallowed, so the remaining issues are still processed.
		for(int i = 0; i < items.size(); i++){
			try{
				PdfDocument item = items.get(i);
				Downloader download = App.getInstance().createIssueDownload(item).getDownload();
				if (download != null)
					download.stop();
				CloudBookmarkManager.get().removeAllForPdf(item.getId());
				BookmarkManager.getInstance3().removeGroup(item.getId());
			}catch (Throwable e) {}	
		}
		// Notifying and synchronizing run once after the loop instead of per issue.
		BookmarkManager.getInstance3().onChanged();
		CloudBookmarkManager.get().synchronize();
		return null;
	}

}
