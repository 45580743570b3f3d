/*
 * Holds the document and source for a purchase popup and receives purchase results from
 * PaymentLibrary. A successful purchase with a PageInfo payload records a pending purchase, posts
 * a success event, reports a change in document access, sets a pending document when a source is
 * known, and runs a FragmentRemover for the registered fragment on the UI thread.
 */
package com.obnomex.swmh;

import androidx.lifecycle.ViewModel;

import app.pay.PaymentLibrary;
import app.pay.Product;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PageInfo;
import com.obnomex.p4p.catalog.PdfDocument;

public final class BuyViewModel extends ViewModel implements PaymentLibrary.PurchaseCallback {
    private String source;
    private PdfDocument document;
    private Callback callback;

    @Override
    public void onPurchaseResult(String productId, Product item, boolean purchased, Object pageInfo) {
        // Unsuccessful purchases are ignored, and so are payloads that are not a PageInfo,
        // including null.
        PageInfo pageInfoObj = null;
        if (!purchased) {
            return;
        }
        if (pageInfo instanceof PageInfo) {
            pageInfoObj = (PageInfo) pageInfo;
        }
        if (pageInfoObj == null) {
            return;
        }
        App.getInstance().addPendingPurchase(pageInfoObj, item.getDescription(), true);
        EventBus.post("evPayLibPurchaseSuccess", null);
        App.getInstance().notifyDocAccessUpdated();
        if (source != null) {
            PNPApp.getInstance2().setPendingDocument(document, source);
        }

        // The callback is copied to a local so that a concurrent setCallback(null) cannot clear it
        // between the check and the use; the cast expects a BuyFragment, which registers itself in
        // onCreate.
        Callback cb = callback;
        if (cb != null) {
            final BuyFragment fragment = (BuyFragment) cb;
            fragment.requireActivity().runOnUiThread(new FragmentRemover(fragment));
        }
    }

    public final void setSource(String src) {
        this.source = src;
    }

    public final void setDocument(PdfDocument doc) {
        this.document = doc;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Marker interface with no methods; onPurchaseResult casts the registered instance to
     * BuyFragment.
     */
    public interface Callback {
    }
}
