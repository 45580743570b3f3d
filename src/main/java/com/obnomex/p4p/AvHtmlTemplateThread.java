/*
 * Runs as a background worker that refreshes HTML template archives. It waits briefly for a
 * network, updates the global template named by the loaded server config, then updates each given
 * product group's template. A template is fetched when its local directory's last-modified time is
 * older than the server's modification time. A successful download stamps the directory with that
 * server time. Each failure is logged on its own without stopping the other templates.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.catalog.AppConfig;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Thread checks and if necessary downloads templates for AvHtml Content as a background worker thread.
 * @see FileUtils
 */
public class AvHtmlTemplateThread extends Thread {
	public static final String TAG = AvHtmlTemplateThread.class.getSimpleName();

	List<DownloadEntry> downloads = new ArrayList<DownloadEntry>();
	List<ProductGroup> templates;
	
	@Override
	public void run() {
		boolean debug = com.obnomex.p4p.AppConfig.debug;

		/* wait up to 10 seconds for network to be available */
		int retries = 10;
		// Polls once a second for at most 10 tries, about 10 seconds, then checks once more below
		// and gives up if still offline.
		while (retries > 0 && !AppSession.isNetworkAvailable()) {
			retries--;
			try {
				Thread.sleep(1000);
			} catch (Throwable x) {
				/* Bury and continue. */
			}
		}

		if (!AppSession.isNetworkAvailable()) {
			Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
			return;
		}

		/* check for global (unspecific) template anyway */
		try {
			if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getConfig() != null) {
				/* .. get timestamp from config file .. */
				AppConfig config = App.getInstance().getAppState().getConfig();
				if (config.getAvTemplateZipAndroidUrl() != null) {
					/* .. check if local timestamp of file is older than server timestamp ..*/
					File file = PdfConfig.getTemplateDir();
					// File.lastModified returns 0 for a missing directory, so a template that was
					// never downloaded is always fetched.
					if (file.lastModified() < config.getAvTemplateZipModifiedTime()) {
						/* .. and if download succeeded, update local timestamp .. */
						if (FileUtils.downloadAndExtract(config.getAvTemplateZipAndroidUrl(), file, true)) {
							// Stamping the server time makes later runs treat this template as
							// current and skip it.
							file.setLastModified(config.getAvTemplateZipModifiedTime());
						} else { /* .. otherwise remove file again (might exist as partial download) */
							// A partial result is removed only while the network is still up; if
							// the network dropped during the download, the existing files are
							// kept.
							if (AppSession.isNetworkAvailable()) {
								FileUtils.deleteRecursive(file);
							}
						}
					}
				} /* if null */
			} /* if null */
		} catch (Throwable e) {
			Log.e(TAG, "Error processing Main AvHtmlTemplate", e);
		}
		/* end check for global template */


		/* check for group-specific templates */
		for (ProductGroup productGroup: this.templates) {
			/* only when server has templates defined for this ProductGroup */
			if (productGroup.getAvTemplateZipUrl() != null && productGroup.getAvTemplateModified() != null) {
				// Groups without a URL or modification date get no entry. The templates list must
				// be non-null, because this loop runs outside any try.
				this.downloads.add(new DownloadEntry(productGroup));
			}
		}
		
		for (DownloadEntry entry : downloads) {
			try {
				if (entry.file.lastModified() < entry.lastModified.getTime()) {

					if (FileUtils.downloadAndExtract(entry.url, entry.file, true)) {

						entry.file.setLastModified(entry.lastModified.getTime());
						Log.i(TAG, "Downloaded AvHtmlTemplate for " + entry.templateName);

					} else {
						Log.e(TAG, "Error downloading AvHtmlTemplate for " + entry.templateName);

						if (AppSession.isNetworkAvailable()) {
							FileUtils.deleteRecursive(entry.file);

						}
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error processing AvHtmlTemplate for " + entry.templateName, e);
			}
		}
	}

	public AvHtmlTemplateThread (ProductGroup productGroup) {
		this.templates = new ArrayList<ProductGroup>(1);
		this.templates.add(productGroup);
	}

	public AvHtmlTemplateThread (List<ProductGroup> productGroups) {
		// Keeps the caller's list itself rather than a copy, so changes the caller makes to it
		// affect what run iterates.
		this.templates = productGroups;
	}
	
	class DownloadEntry {
		String templateName;
		Date lastModified;
		String url;
		File file;
		
		public DownloadEntry (ProductGroup productGroup) {
			this.templateName = productGroup.getGroupName();
			this.lastModified = productGroup.getAvTemplateModified();
			this.url = productGroup.getAvTemplateZipUrl();
			// Each group's archive goes into its own template directory, selected by group id.
			this.file = PdfConfig.getIndexedTemplateDir(productGroup.getGroupId());
		}
	}
}
