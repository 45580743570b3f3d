/*
 * Shows the purchase popup for one issue: its cover, release date, name, interval text and file
 * size, the subscription offers that can be bought, a preview download button and links to the
 * legal pages. setDocument or updateDocument stores the chosen issue in static fields shared by
 * every instance, and onResume needs selectedIssue or selectedItem to be set. onResume reads those
 * fields, requests the cover thumbnail, picks offers from the issue's group and asks
 * PaymentLibrary for store products. onProductsLoaded keeps only the offers that match a returned
 * product and adds a row for each, and clicking a row forwards the purchase together with the view
 * model, which receives the result. A preview download reports back through onProgress and
 * onStatus, and the issue opens once the download finishes.
 */
package com.obnomex.swmh;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.pay.PaymentLibrary;
import app.pay.Product;

import base.enums.util.ItemTypeUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.catalog.AboProduct;
import com.obnomex.p4p.catalog.IssuePosition;
import com.obnomex.p4p.catalog.PageInfo;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ProgressListener;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.download.ZipDownloadTask;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbRequest;
import com.obnomex.util.thumbs.ThumbsManager;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BuyFragment extends PositionDialog implements View.OnClickListener, ThumbListener, PaymentLibrary.ProductsCallback, ProgressListener, BuyViewModel.Callback {
    /**
     * Static, so every BuyFragment sees the same choice; wherever the document is resolved, a
     * non-null selectedItem's issue takes precedence over selectedIssue.
     */
    protected static SupplementList selectedItem;
    protected static PdfDocument selectedIssue;
    /**
     * Set by setDocument and read in onResume to choose which branch of offer selection runs.
     */
    protected static boolean isNewestIssue = false;
    protected AdvertThumbnail offerInfo;
    /**
     * Resolved in onResume and later passed to filterTopics by onProductsLoaded.
     */
    protected PdfDocument currentDoc;
    protected ImageView coverImage;
    protected View advertLayout;
    private BuyViewModel viewModel;
    /**
     * Latest cover request; thumbAvailable ignores callbacks for any other request, so a thumbnail
     * from an earlier resume cannot replace the current cover.
     */
    protected ThumbRequest thumbRequest;
    protected TextView titleText;
    protected TextView subtitleText;
    protected TextView periodText;
    protected TextView sizeText;
    protected LinearLayout optionsContainer;
    protected View loginBtn;
    protected View previewBtn;
    protected View privacyBtn;
    protected View agbBtn;
    protected ProgressBar previewProgress;
    /**
     * Preview download started from onClick; onProgress compares its ZipDir with the reporting
     * task's ZipDir to ignore other downloads.
     */
    protected Downloader downloadTask;
    /**
     * Passed to the view model in onCreate and updateDocument, which uses it after a successful
     * purchase to set a pending document.
     */
    protected String source;
    /**
     * One row per offer chosen in onResume, in order; onProductsLoaded prunes it to rows that have
     * a store product and then inflates what is left.
     */
    protected List<PurchaseItemView> itemViews = new ArrayList();

    // Inner class for purchase item UI
    class PurchaseItemView implements View.OnClickListener {
        /**
         * Each row wraps one offer; matchedProduct stays null until applyPurchaseStatus finds a
         * store product whose SKU alias equals the offer's product id, ignoring case.
         */
        private AboProduct offer;
        private View itemView;
        private TextView nameText;
        private TextView priceText;
        private Product matchedProduct;

        public PurchaseItemView(AboProduct aboProduct) {
            offer = aboProduct;
        }

        /**
         * Linear search in which the first match wins: it copies the store's price text into the
         * offer so createView shows it, and returns true. With no match or an empty list it
         * returns false, and onProductsLoaded drops the row.
         */
        public boolean applyPurchaseStatus(List<Product> list) {
            for (Product next : list) {
                if (next.getSkuAlias().equalsIgnoreCase(offer.getProductId())) {
                    matchedProduct = next;
                    offer.setPriceText(next.getPriceText());
                    return true;
                }
            }
            return false;
        }

        /**
         * Hands the offer, the matched product and a PageInfo built for the resolved document to
         * sendPurchaseToPush, together with the view model, which implements
         * PaymentLibrary.PurchaseCallback.
         */
        public void onClick(View view) {
            PdfDocument currentDocument = selectedItem != null ? selectedItem.issue : selectedIssue;
            App.getInstance().sendPurchaseToPush(getMainActivity(), viewModel, offer, matchedProduct, new PageInfo(offer, currentDocument, matchedProduct));
        }

        public View createView() {
            AboProduct.useCache = true;
            // The row is inflated only once and then reused, so a later call only refreshes the
            // name and price. It is inflated against optionsContainer without being attached, and
            // the caller adds it.
            if (itemView == null) {
                itemView = LayoutInflater.from(getMainActivity()).inflate(R.layout.buy_item, optionsContainer, false);
                itemView.setOnClickListener(this);
                nameText = (TextView) itemView.findViewById(R.id.buyItemName);
                priceText = (TextView) itemView.findViewById(R.id.buyItemPrice);
            }
            nameText.setText(offer.getDescription());
            priceText.setText(offer.getPriceText());
            return itemView;
        }
    }

    /**
     * Only progress from the current preview download counts, matched by the identical ZipDir
     * instance. While progress is below max, the button gives way to the progress bar, which takes
     * its max and value from the task rather than from the arguments. Once progress reaches max,
     * the button comes back and openIssue is called for the resolved issue with 0 and true.
     */
    public void onProgress(Downloader downloader, int progress, int max) {
        // The cast expects the reporting downloader to be a ZipDownloadTask; downloadTask is
        // assigned in onClick before this listener is registered.
        ZipDownloadTask zipDownloadTask = (ZipDownloadTask) downloader;
        // The download may report after the popup is closed and the fragment is detached.
        if (!isAdded()) return;
        if (zipDownloadTask.getZipDir() == downloadTask.getZipDir()) {
            if (progress < max) {
                previewBtn.setVisibility(View.INVISIBLE);
                previewProgress.setVisibility(View.VISIBLE);
                previewProgress.setMax(zipDownloadTask.getProgressMax());
                previewProgress.setProgress(zipDownloadTask.getProgress());
            } else {
                previewBtn.setVisibility(View.VISIBLE);
                previewProgress.setVisibility(View.INVISIBLE);
                PNPActivity activity = getMainActivity();
                PdfDocument documentToOpen = selectedItem == null ? selectedIssue : selectedItem.issue;
                activity.openIssue(documentToOpen, 0, true);
            }
        }
    }

    /**
     * Stores both arguments in the static fields and computes isNewestIssue by comparing release
     * dates with Date.equals, which compares millisecond values. doc is read even when item
     * supplies the date, so it must be non-null whenever mainDocs has entries. Example: if
     * mainDocs[0] has the same release Date as item.issue, isNewestIssue becomes true; if mainDocs
     * is null or empty, it becomes false.
     */
    public void setDocument(SupplementList item, PdfDocument doc) {
        BuyFragment.selectedItem = item;
        BuyFragment.selectedIssue = doc;

        // The view model exists only after onCreate, and onCreate then passes selectedIssue to it
        // itself.
        if (viewModel != null) {
            viewModel.setDocument(doc);
        }

        List<SupplementList> docList = PNPApp.getInstance2().mainDocs;
        if (docList != null && docList.size() > 0) {
            Date issueDate = selectedIssue.getReleaseDateFull();
            Date docDate = item != null ? item.issue.getReleaseDateFull() : issueDate;
            isNewestIssue = docList.get(0).issue.getReleaseDateFull().equals(docDate);
        } else {
            isNewestIssue = false;
        }
    }

    /**
     * Dispatches by identity against the stored button views. A null view toggles the settings
     * screen, and on phones it also dismisses the popup.
     */
    public void onClick(View view) {
        if (view == previewBtn) {
            PdfDocument currentDocument = selectedItem == null ? selectedIssue : selectedItem.issue;
            // createDownload returns the issue's ZipDir. In state 3 the issue opens at once
            // without downloading; otherwise a new download is obtained, this fragment listens to
            // it, and the button gives way to the progress bar.
            ZipDir state = App.getInstance().createDownload(currentDocument);
            if (state.getState() == 3) {
                getMainActivity().openIssue(currentDocument, 0, true);
                return;
            }
            previewBtn.setVisibility(View.GONE);
            previewProgress.setVisibility(View.VISIBLE);
            downloadTask = state.obtainDownload(false);
            downloadTask.setListener(this);
            downloadTask.startDownload();
        } else if (view == privacyBtn) {
            getMainActivity().showBigPopup("datenschutz");
        } else if (view == agbBtn) {
            getMainActivity().showBigPopup("agb");
        } else if (view == loginBtn) {
            // Opens the external subscription view and removes this popup. commitAllowingStateLoss
            // lets the removal go ahead even after the activity has saved its state, and any
            // exception, such as getActivity returning null, is swallowed.
            getMainActivity().goToExternalAboView(null);
            try {
                FragmentTransaction beginTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                beginTransaction.remove(this);
                beginTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        } else if (view == null) {
            MainActivity main = getMainActivity();
            main.toggleSettings();
            if (PNPApp.getInstance2().isPhone()) {
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes the model to this fragment, so it survives configuration
        // changes. The callback and the document and source known so far are pushed into it.
        viewModel = new ViewModelProvider(this)
                .get(BuyViewModel.class);
        viewModel.setCallback(this);
        viewModel.setDocument(selectedIssue);
        viewModel.setSource(source);

        // On phones the dialog is shown without a frame, in the Holo light dialog theme.
        if (PNPApp.getInstance2().isPhone()) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
        }
    }

    /**
     * Rebuilds the popup on every resume. Old rows are cleared first so offers are not listed
     * twice, then the cover is requested, the text fields are filled from the resolved document,
     * offers are selected, and the advert for the position id is bound.
     */
    public void onResume() {
        super.onResume();

        optionsContainer.removeAllViews();
        itemViews.clear();

        final PdfDocument targetDoc = selectedItem == null ? selectedIssue : selectedItem.issue;

        thumbRequest = ThumbsManager.getInstance().requestThumb(
                targetDoc.getCoverUrl(PNPApp.getInstance2().isPhone()),
                Long.toString(targetDoc.getPdfUpdate().getTime()),
                this);
        // A bitmap may be available at once; if not, the image is set to alpha 0 and shows null
        // until thumbAvailable fades it in.
        Bitmap thumbnail = thumbRequest.getBitmap();
        if (thumbnail == null) {
            coverImage.setAlpha(0.f);
        }
        coverImage.setImageBitmap(thumbnail);

        titleText.setText(PNPApp.getInstance2().formatLongDate(targetDoc.getReleaseDateFull()));
        subtitleText.setText(targetDoc.getName());

        String periodLabel = targetDoc.getGroup().getProperties().getInfoText(getString(R.string.buyFragmentRealeaseIntervalText));
        periodText.setText(periodLabel);
        sizeText.setText(FileSizeFormat.format(targetDoc.getPdfSize()));

        List<AboProduct> productList = new ArrayList<>();
        // Repeats the resolution done for targetDoc so that onProductsLoaded can use it later.
        currentDoc = selectedIssue;
        if (selectedItem != null) {
            currentDoc = selectedItem.issue;
        }
        if (currentDoc != null) {
            final boolean isNewest = BuyFragment.isNewestIssue;
            Iterator<AboProduct> products = currentDoc.getGroup().getProducts().iterator();
            // For the newest issue, offers whose type maps to ordinal 1 or to 3 through 8 are
            // kept; for older issues, only offers whose raw type is 2 are kept. Each kept offer
            // gets a matching row in itemViews, in the same order.
            if (isNewest) {
                while (products.hasNext()) {
                    final AboProduct product = products.next();
                    switch (ItemTypeUtils.ordinalOf(product.getType())) {
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            productList.add(product);
                            itemViews.add(new PurchaseItemView(product));
                            continue;
                        default:
                            continue;
                    }
                }
            } else {
                while (products.hasNext()) {
                    final AboProduct product = products.next();
                    if (product.getType() == 2) {
                        productList.add(product);
                        itemViews.add(new PurchaseItemView(product));
                    }
                }
            }
            // Products are requested only when at least one offer was kept; otherwise the options
            // list stays empty.
            if (productList.size() > 0) {
                PaymentLibrary.getInstance().requestProducts(this, AboProduct.toIdList(productList), AppSession.getInstance().getLocale());
            }
        }

        // Position id 9 when isTablet2 holds, otherwise 7 in portrait and 6 in landscape. If the
        // secondary config has no entry for it, offerInfo becomes null and bindDynamicAdvert
        // receives null.
        int position = PNPApp.getInstance2().isTablet2() ? 9 : (PNPApp.getInstance2().isPortrait() ? 7 : 6);
        IssuePosition adInfo = App.getInstance().getAppState().getSecondaryConfig()
                .findByPositionId(position);
        AdvertThumbnail thumb = null;
        if (adInfo != null) {
            thumb = new AdvertThumbnail(adInfo.getUrl(), adInfo.getImage(), adInfo.getModified());
        }
        offerInfo = thumb;
        getMainActivity().bindDynamicAdvert(offerInfo, advertLayout);
    }

    /**
     * Any status report restores the preview button and hides the progress bar, whatever the
     * status value and whichever download reports it.
     */
    public void onStatus(Downloader downloader, int status) {
        previewBtn.setVisibility(View.VISIBLE);
        previewProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns early once the popup is detached. Products are filtered against currentDoc, and rows
     * with no match are removed through the iterator, which avoids a
     * ConcurrentModificationException during the loop. The remaining rows are added in a runnable
     * posted to the container, with a Space between consecutive rows. Example: three kept rows
     * give row, space, row, space, row.
     */
    public void onProductsLoaded(List<Product> products) {
        if (!isAdded()) return;

        List<Product> filtered = PNPApp.getInstance2().filterTopics(currentDoc, products);
        Iterator<PurchaseItemView> it = itemViews.iterator();
        while (it.hasNext()) {
            if (!it.next().applyPurchaseStatus(filtered)) {
                it.remove();
            }
        }

        optionsContainer.post(new Runnable() {
            public void run() {
                // Exceptions while adding rows, such as getResources failing if the fragment has
                // been detached by the time the runnable runs, are caught and ignored.
                try {
                    for (int i = 0; i < itemViews.size(); i++) {
                        if (i > 0) {
                            LinearLayout container = optionsContainer;
                            Space spacer = new Space(getMainActivity());
                            // -1 is MATCH_PARENT, so the spacer spans the full width and its
                            // height is buyItemVerticalSpace in pixels.
                            spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace)));
                            container.addView(spacer);
                        }
                        optionsContainer.addView(itemViews.get(i).createView());
                    }
                } catch (Throwable th) {
                }
            }
        });
    }

    /**
     * Clears the selected item so that the given document is used on its own, then stores the
     * source here and, if it exists, in the view model.
     */
    public void updateDocument(PdfDocument doc, String src) {
        setDocument(null, doc);
        source = src;
        if (viewModel != null) {
            viewModel.setSource(src);
        }
    }

    /**
     * Binds every view field that onResume and the click handlers use, registers this fragment as
     * the click listener for the four action buttons, and passes both the close button and the
     * close layer to addDismissBtn.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buy_fragment, container, false);
        coverImage = (ImageView) view.findViewById(R.id.buyCoverImageView);
        titleText = (TextView) view.findViewById(R.id.buyDocTitle2);
        subtitleText = (TextView) view.findViewById(R.id.buyDocTitle3);
        periodText = (TextView) view.findViewById(R.id.buyDocPeriodText);
        sizeText = (TextView) view.findViewById(R.id.buyDocSizeText);
        optionsContainer = (LinearLayout) view.findViewById(R.id.buyPurchaseOptionsContainer);
        loginBtn = view.findViewById(R.id.buyPopupLoginBtn);
        loginBtn.setOnClickListener(this);
        previewBtn = view.findViewById(R.id.buyPopupPreviewBtn);
        previewBtn.setOnClickListener(this);
        privacyBtn = view.findViewById(R.id.buyPopupDatenschutzBtn);
        privacyBtn.setOnClickListener(this);
        agbBtn = view.findViewById(R.id.buyPopupAgbBtn);
        agbBtn.setOnClickListener(this);
        previewProgress = (ProgressBar) view.findViewById(R.id.buyPopupPreviewProgress);
        addDismissBtn(view, R.id.buyPopupCloseBtn);
        addDismissBtn(view, R.id.closeLayer);
        advertLayout = view.findViewById(R.id.buyAdvertLayout);
        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the callback keeps a later purchase result from reaching this fragment after
        // its views are gone, since the view model can outlive them.
        viewModel.setCallback(null);
    }

    /**
     * Returns false when the fragment is detached or the request is not the latest one, leaving
     * the cover as it is. Otherwise it shows the bitmap and, when the bitmap is non-null, fades
     * the image to full opacity, undoing the alpha 0 set in onResume.
     */
    public boolean thumbAvailable(ThumbRequest thumbInfo) {
        if (!isAdded() || thumbInfo != thumbRequest) return false;
        Bitmap thumbnail = thumbInfo.getBitmap();
        coverImage.setImageBitmap(thumbnail);
        if (thumbnail != null) {
            coverImage.animate().alpha(1.f);
        }
        return true;
    }
}
