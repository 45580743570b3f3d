/*
 * Starts the download of a document when a dialog button is clicked, and in some cases also marks
 * that document and its label as pending on the app instance.
 */
package com.obnomex.swmh;

import android.content.DialogInterface;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.cloud.BookmarkItem;

class DocClickListener implements DialogInterface.OnClickListener {
	final PdfDocument doc;
	final BookmarkItem item;
	final String label;

	DocClickListener(MainActivity mainActivity, PdfDocument doc, BookmarkItem item, String label) {
		this.doc = doc;
		this.item = item;
		this.label = label;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		App.getInstance().startDownload(this.doc);
		// The document is stored as pending when no bookmark item was given, or when the item's
		// type is "text_article" or "av_bookmark". Any other item type only triggers the download.
		if (this.item == null || this.item.getType().equals("text_article")
				|| this.item.getType().equals("av_bookmark")) {

			PNPApp.getInstance2().setPendingDocument(this.doc, this.label);
		}
	}
}
