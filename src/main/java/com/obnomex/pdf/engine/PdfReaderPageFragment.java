/*
 * A reader page fragment that inflates a layout holding a PdfView, links that view back to itself,
 * and sets fit-to-width according to where its page lies relative to the active page. It serves as
 * the PdfView's link to the activity, supplying media lists, overlay show and hide, and the
 * current page. It also forwards ink and cut mode requests to the view. The activity is reached
 * through the static PdfReaderActivity.get(), which may return null, so most calls check for it,
 * swallow exceptions and fall back to false or null.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.html.PageMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PageStateListener;
import com.obnomex.pdf.engine.TileManager.TileResult;

import de.tortador.pnpdigital.R;

import java.util.List;

public class PdfReaderPageFragment extends PageFragment implements PageHost, PageStateListener {

	public static final int DEFAULT_INDEX = 0;

	PageMedia pdfMedia;
	/**
	 * pdfView is assigned only in onCreateView, so every method checks it for null before using
	 * it.
	 */
	PdfView pdfView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pdf_page_fragment, container, false);
		pdfView = (PdfView) v.findViewById(R.id.pdfView);
		pdfView.setPage(this);
		// Example: if the active page has logical indices [2,3] and this page is [4], isBefore is
		// true and the view fits to width.
		if(getActivePage() != null && getViewPage() != null) {
			// Pages after the active one, and the current one, fit to width (align left).
			pdfView.setFitToWidth(getActivePage().isBefore(getViewPage()) || isCurrentPage());
		}
		
		return v;
	}
	
	/**
	 * The two pages are compared by identity; false is returned when there is no activity or the
	 * lookup throws.
	 */
	public boolean isCurrentPage() {
		try {
			if(PdfReaderActivity.get() == null) {
				return false;
			} else {
				return PdfReaderActivity.get().getCurrentViewPage() == getViewPage();
			}
		} catch (Exception e) {
		}
		
		return false;
	}

    /**
     * The media is cached here when the activity already exists; getMediaItems fetches it again
     * later if this lookup found nothing.
     */
    public PdfReaderPageFragment() {
        super();
        
        if(PdfReaderActivity.get() != null) {
        	pdfMedia = PdfReaderActivity.get().getPdfMedia();
        }
    }

	@Override
	public void onPageStateChanged(final TileResult tile, final boolean left) {
	}
	
	@Override
	public boolean isReady() {
		// closeCutMode() is called on every check, and the result counts only when a view exists.
		return pdfView != null && pdfView.closeCutMode();
	}

	/**
	 * The view fits to width when this fragment's index is greater than the other's. onPageMoveTo
	 * does the same, then adds a second redraw after 1000 ms and makes sure the overlay views
	 * exist.
	 */
	@Override
	public void onPageMoveFrom(final PageFragment other) {
		if (pdfView != null) {
			pdfView.setFitToWidth(getIndex() > other.getIndex());
			pdfView.postInvalidate();
		}
	}

	@Override
	public void onPageMoveTo(final PageFragment other) {
		if (pdfView != null) {
			pdfView.setFitToWidth(getIndex() > other.getIndex());
			pdfView.postInvalidate();
			pdfView.postInvalidateDelayed(1000);
			pdfView.ensureOverlayViews();
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

    @Override
    public void invalidateDelayed(final int ms) {
        if (pdfView != null) {
            pdfView.postInvalidateDelayed(ms);
        }
	}

    public PdfViewPage getActivePage() {
    	try {
    		if(PdfReaderActivity.get() != null) {
    			return PdfReaderActivity.get().getCurrentViewPage();
    		}
    	} catch (Exception e) {
		}
    	
    	return null;
    }

    /**
     * Returns null when neither the cached media nor the activity can supply the page's media.
     */
    public List<PageMedia.BaseMedia> getMediaItems(final int pageIdx) {
    	if(pdfMedia == null) {
    		if(PdfReaderActivity.get() != null) {
    			pdfMedia = PdfReaderActivity.get().getPdfMedia();
    		}
    	}
    	
    	if(pdfMedia == null) {
    		return null;
    	}
    	
        return pdfMedia.getPageMedia(pageIdx);
    }

    public void hideOverlay() {
    	try {
    		if(PdfReaderActivity.get() != null) {
    			PdfReaderActivity.get().hideOverlayFromClick();
    		}
    	} catch (Exception e) {
		}
    }

    public void refresh() {
    	if(pdfView != null) {
    		pdfView.startInkMode();
    	}
	}

	public void release() {
		if(pdfView != null) {
    		pdfView.startCutMode();
    	}
	}
	
	/**
	 * Reports whether the view is in the cut mode that release starts; false without a view.
	 */
	public boolean isPdfBusy() {
		return pdfView != null ? pdfView.isInCutMode() : false;
	}
	
	public boolean isOverlayVisible() {
		try {
    		if(PdfReaderActivity.get() != null) {
    			return PdfReaderActivity.get().isOverlayShown();
    		}
    	} catch (Exception e) {
		}
		
		return false;
    }

	public void showOverlay() {
		try {
    		if(PdfReaderActivity.get() != null) {
    			PdfReaderActivity.get().showOverlayFromClick();
    		}
    	} catch (Exception e) {
		}
	}

}
