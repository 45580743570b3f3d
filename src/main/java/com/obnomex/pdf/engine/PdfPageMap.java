/*
 * Loads page metadata for one document directory from PagesMap.json, whose keys are the page
 * numbers "1" to "n". Each entry becomes a PageInfo holding its page number, its real page or
 * pages, its box and its file paths. PageInfo.prepareThumb moves the page PNG into the cache
 * directory and records the result in thumbFlags, an array shared by all pages, so the thumb view
 * can read every page's state at once.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.FileSizeFormat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfPageMap {

	protected int pageCount = 0;
	protected PageInfo[] pages;

	protected File dir;
	protected File cacheDir;

	// Speziell für den Thumbview
	protected boolean[] thumbFlags;

	/**
	 * json.length() counts the keys, and the loop then reads "1" to "pageCount"; a key outside
	 * that range makes getJSONObject throw JSONException. For example, keys "1", "2" and "3" fill
	 * pages[0] to pages[2].
	 */
	public PdfPageMap(final File dir) throws JSONException {
		super();
		this.dir = dir;
		this.cacheDir = new File(this.dir, "cache/");
        if (!cacheDir.exists())
            cacheDir.mkdir();

        String docName = dir.getName();

        final String str = FileSizeFormat.readText(new File(dir, "PagesMap.json"));
		JSONObject json = new JSONObject(str);

		pageCount = json.length();
		thumbFlags = new boolean[pageCount];
		pages = new PageInfo[pageCount];

		for (int idx = 0; idx < pageCount; idx++) {
			pages[idx] = new PageInfo(idx, docName, json.getJSONObject(String.valueOf(idx + 1)));
		}
	}

	/**
	 * Linear search by the page number stored in the JSON, which is not required to equal index+1;
	 * returns null when nothing matches.
	 */
	public PageInfo findPage(final int pageNo) {
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].pageNumber == pageNo) {
				return pages[i];
			}
		}

		return null;
	}

	public PageInfo getPage(final int idx) {
		return pages[idx];
	}

	public int getPageCount() {
		return pageCount;
	}

	public class PageInfo {

		protected String docName;
		protected int index;
		protected int pageNumber;
		protected boolean doublePage;
		protected int[] realPages;
		protected Rect box;
		protected boolean thumbReady = false;

		protected File pdfFile, pngFile;

		/**
		 * Example: docName "issue" with PageNumber 7 gives the files issue.7.pdf and Page_7.png. A
		 * double page covers real pages r and r+1.
		 */
		public PageInfo(final int index, final String docName, final JSONObject json) throws JSONException {
			super();
			this.docName = docName;
			this.index = index;

			pageNumber = json.getInt("PageNumber");
			pdfFile = new File(dir, String.format("%1$s.%2$s.pdf", this.docName, pageNumber));
			pngFile = new File(dir, String.format("Page_%1$s.png", pageNumber));

			int realPage = json.getInt("RealPageNumber");
			doublePage = json.getBoolean("DoublePage");

			if (doublePage) {
				realPages = new int[2];
				realPages[0] = realPage;
				realPages[1] = realPage + 1;
			} else {
				realPages = new int[1];
				realPages[0] = realPage;
			}

			// Spaces and braces are stripped and the rest is split on commas into left, top, right
			// and bottom, so "{0, 0, 612, 792}" becomes Rect(0,0,612,792). Fewer than four parts,
			// or a part that is not an integer, makes parsing throw.
			String str = json.getString("Box");
			str = str.replace(" ", "").replace("{", "").replace("}", "");
			String[] parts = str.split(",");
			box = new Rect(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public int getPageNo() {
			return pageNumber;
		}

		public boolean getThumbReady() {
			return thumbReady;
		}

		/**
		 * Nothing becomes ready unless the PDF exists. The PNG is renamed to
		 * cache/<pageNumber-1>.thumb (page 7 gives 6.thumb), and readiness depends on whether the
		 * rename succeeded. With no PNG the page counts as ready. The shared flag is overwritten
		 * each time, even with false.
		 */
		public boolean prepareThumb() {
			if (pdfFile.exists()) {
				if (pngFile.exists()) {
                    thumbReady = pngFile.renameTo(new File(cacheDir, String.format("%1$s.thumb", pageNumber - 1)));
				} else {
					thumbReady = true;
				}
			}

			thumbFlags[index] = thumbReady;

			return thumbReady;
		}
	}

	public boolean[] getThumbFlags() {
		return thumbFlags;
	}

}
