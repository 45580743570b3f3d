/*
 * Tracks one page's display state: its raw page item, page and view rectangles, visibility, render
 * scale, generation and current bitmap, plus listeners to notify. Listeners are keys of a
 * WeakHashMap, so this state does not keep them reachable. Adding and reading listeners are
 * synchronized, and reads return a copy.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfPageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;

public class PdfPageState {

	protected Rect pageBounds;
	protected Rect viewBounds;
	protected WeakHashMap<PageStateListener, Void> listeners;
	protected boolean visible;
	protected int pageNumber;
	protected PdfPageItem rawPage;
	protected int renderScale;
	protected int generation;
	protected Bitmap bitmap;


	public PdfPageState(int pageNumber, PageStateListener listener, boolean visible) {
		this.pageNumber = pageNumber;
		// Needs a live reader activity and a pageNumber inside its raw page array, or the
		// constructor throws.
		this.rawPage = PdfReaderActivity.get().getAllPdfRawPages()[pageNumber];
		this.listeners = new WeakHashMap<PageStateListener, Void>();
		if (listener != null) {
			this.listeners.put(listener, null);
		}
		this.visible = visible;
		this.pageBounds = new Rect();
		this.viewBounds = new Rect();
	}

    public synchronized void addListener(PageStateListener l) {
        if (l != null && !this.listeners.keySet().contains(l)) {
            this.listeners.put(l, null);
        }
    }

    public synchronized void addListeners(Collection<PageStateListener> listeners) {
        for (PageStateListener l : listeners) {
            addListener(l);
        }
    }

	/**
	 * A recycled bitmap is dropped and null is returned, so callers never get a recycled one.
	 */
	public Bitmap getBitmap() {
		if (this.bitmap != null) {
			if (this.bitmap.isRecycled()) {
				this.bitmap = null;
			}
		}
		return this.bitmap;
	}

	public final Rect getPageBounds() {
		return this.pageBounds;
	}

	public final synchronized Collection<PageStateListener> getListeners() {
		// Returns a snapshot list, so later adds or collected entries do not change what the
		// caller iterates.
		ArrayList<PageStateListener> ret = new ArrayList<>();
		for (PageStateListener l : this.listeners.keySet()) {
			if (l != null) {
				ret.add(l);
			}
		}
		return ret;
	}

	public final int getPageNumber() {
		return this.pageNumber;
	}

	public final Rect getViewBounds() {
		return this.viewBounds;
	}

	public final boolean isVisible() {
		return this.visible;
	}

}
