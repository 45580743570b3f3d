/*
 * Stores page thumbnails as JPEG files named "<page>.thumb" in a cache subfolder and reads them
 * back as bitmaps. saveThumb marks a page pending while it writes. isThumbCached and loadThumb
 * treat a pending page as absent, so a half-written file is not read.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailCache {

	private File getThumbFile(int page) {
		{
			File ret = null;

			// Only pages 1 to 1023 are memoized in thumbFiles; page 0 or larger numbers get a new
			// File on each call.
			if (page > 0 && page < 1024) {
				ret = this.thumbFiles[page];
			}

			if (ret != null) {
				return ret;
			}


		}

		File thumbFile = new File(this.cacheDir, Integer.toString(page) + ".thumb");

		if (page > 0 && page < 1024) {
			this.thumbFiles[page] = thumbFile;
		}

		return thumbFile;
	}


	protected File cacheDir;
	protected File[] thumbFiles = new File[1024];
	protected List<Integer> pendingPages = new ArrayList<Integer>();

	protected ThumbnailCache(File dir) {

		this.cacheDir = new File(dir, "cache/");

		// mkdir creates only the last folder, so dir itself must already exist.
		if (!this.cacheDir.exists()) {
			this.cacheDir.mkdir();
		}
	}


	/**
	 * Returns null instead of throwing if the cache cannot be set up.
	 */
	public static ThumbnailCache open(File dir) {
		try {
			return new ThumbnailCache(dir);
		} catch (Throwable e) {
			return null;
		}
	}

	public boolean isThumbCached(int page) {
		File thumbFile = getThumbFile(page);
		boolean ok = thumbFile.exists();
		boolean pending = this.pendingPages.contains(page);

		return ok && !pending;
	}

	public Bitmap loadThumb(int page) {
		if (this.pendingPages.contains(page)) {
			return null;
		}
		File thumbFile = getThumbFile(page);
		String path = thumbFile.getAbsolutePath();
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On Android O and later the decode asks for a hardware bitmap.
				opts.outConfig = Bitmap.Config.HARDWARE;
			}
			Bitmap ret = BitmapFactory.decodeFile(path, opts);

			if (ret != null) {
				ret.prepareToDraw();
			}

			return ret;
		} catch (Throwable e) {
		}

		return null;
	}

	public void saveThumb(int page, Bitmap thumb) {
		this.pendingPages.add(page);
		FileOutputStream out = null;
		try {
			File thumbFile = getThumbFile(page);
			out = new FileOutputStream(thumbFile);

			// Writes a JPEG at quality 80; any write error is caught and ignored.
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);

		} catch (Throwable e) {
		} finally {
			try {
				out.close();
			} catch (Throwable e) {
			}
		}

		// Boxing selects remove(Object), so the page value is removed rather than the element at
		// that index.
		this.pendingPages.remove(Integer.valueOf(page));
	}

}
