/*
 * Shows library documents in a grid split across three tabs (Zeitungen, Beilagen, Prospekte), with
 * a time-range filter, a selection mode for deleting and an optional advert. reloadDocs loads
 * documents from the download store and builds a GroupIndex from them. It then picks the group for
 * the stored year and month, or falls back to all documents, and passes the result to splitDocs,
 * which sorts each document into one of three shared lists. Each fillWith method hands one list to
 * its DocAdapter, sets that adapter on the grid and records the current screen, which is saved
 * across recreation. Delete-done events and filter selections split the documents again and refill
 * whichever tab is current.
 */
package com.obnomex.swmh;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.p4p.catalog.DownloadStore;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.uilib.SelectionController;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbRequest;
import com.obnomex.util.thumbs.ThumbsManager;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class LibraryFragment2 extends BaseDocFragment implements View.OnClickListener, EventListener, ZeitraumListener<MergedPdfDocument> {

	/**
	 * Bundle key under which onSaveInstanceState stores mCurrentScreen. onCreateView reads it
	 * back, defaulting to -1.
	 */
	public static final String CURRENT_SCREEN_BUNDLE_KEY = "current screen bundle key";
	/**
	 * Screen ids held in mCurrentScreen. init treats any value other than 2 or 3, including the
	 * initial -1, as Zeitungen.
	 */
	public static final int SCREEN_ZEITUNGEN = 1;
	public static final int SCREEN_BEILAGEN = 2;
	public static final int SCREEN_PROSPEKTE = 3;
	public static final String TAG = LibraryFragment2.class.getSimpleName();

	protected TextView mZeitraumBtn;
	protected TextView mSwitchZeitungen;
	protected TextView mSwitchBeilagen;
	protected TextView mSwitchProspekte;
	protected RecyclerView mGrid;
	protected GridLayoutManager mGridLayoutManager;
	protected SelectionController mEditCtrl;
	protected View mStaticAdvertContainer;
	protected ImageView mStaticAdvertImageView;

	protected DocAdapter mZeitungenAdapter;
	protected DocAdapter mBeilagenAdapter;
	protected DocAdapter mProspekteAdapter;

	private int mCurrentScreen = -1;

	protected ZeitraumFilterFragment mZeitraumFragment;
	/**
	 * splitDocs clears and refills these lists in place, and setDocs hands the same instances to
	 * the adapters. The grid only redraws after setDocs calls notifyDataSetChanged.
	 */
	protected List<MergedPdfDocument> mZeitungen = new ArrayList<>();
	protected List<MergedPdfDocument> mBeilagen = new ArrayList<>();
	protected List<MergedPdfDocument> mProspekte = new ArrayList<>();
	protected GroupIndex<MergedPdfDocument> mDocTree;
	/**
	 * Integer.MAX_VALUE in both fields is the value reloadDocs writes back whenever findGroup
	 * returns no group for the stored year and month.
	 */
	protected int mZeitraumSelectedYear = Integer.MAX_VALUE;
	protected int mZeitraumSelectedMonth = Integer.MAX_VALUE;

	/**
	 * Used only when setDocs appends a dynamic advert as the last adapter item. On tablets that
	 * last cell spans the whole row. For example, with 3 columns, 7 documents and an advert,
	 * position 7 gets span 3.
	 */
	protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			if (PNPApp.getInstance2().isTablet2() && position == mGrid.getAdapter().getItemCount() - 1) {
				return mGridLayoutManager.getSpanCount();
			}
			return 1;
		}
	};

	/**
	 * Every cell takes one column. This is used when no advert sits in the grid.
	 */
	protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.library_fragment, container, false);

		mZeitraumBtn = (TextView)root.findViewById(R.id.libZeitraumBtn);
		mZeitraumBtn.setOnClickListener(this);

		mSwitchZeitungen = (TextView)root.findViewById(R.id.libTopBtnZeitungen);
		mSwitchZeitungen.setOnClickListener(this);

		mSwitchBeilagen = (TextView)root.findViewById(R.id.libTopBtnBeilagen);
		mSwitchBeilagen.setOnClickListener(this);

		mSwitchProspekte = root.findViewById(R.id.libTopBtnProspekte);
		mSwitchProspekte.setOnClickListener(this);

		mStaticAdvertContainer = root.findViewById(R.id.libStaticAdvertView);
		mStaticAdvertImageView = root.findViewById(R.id.advertImageDynamic);
		if (mStaticAdvertImageView != null) {
			mStaticAdvertImageView.setOnClickListener(new MainActivityClickListener(getMainActivity()));
		}

		mGrid = root.findViewById(R.id.libGrid);
		mGrid.setHasFixedSize(true);

		// The column count comes from resources, so it can differ by device configuration.
		mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount),
				RecyclerView.VERTICAL, false);
		mGrid.setLayoutManager(mGridLayoutManager);

		// The layout id passed here also serves as the adapter's view type and is inflated
		// directly in onCreateViewHolder. Beilagen and Prospekte share one item layout.
		mZeitungenAdapter = new DocAdapter(R.layout.library_zeitung_item);
		mBeilagenAdapter = new DocAdapter(R.layout.library_beilage_item);
		mProspekteAdapter = new DocAdapter(R.layout.library_beilage_item);

		View[] editBtns = new View[] {root.findViewById(R.id.contentEditCancelBtn), root.findViewById(R.id.contentEditConfirmBtn)};
		View[] hideBtns = new View[] {root.findViewById(R.id.contentEditBtn), root.findViewById(R.id.libTabCtrlLayout),
				root.findViewById(R.id.libZeitraumBtn)};
		mEditCtrl = new SelectionController(getActivity(), root.findViewById(R.id.contentEditBtn),
				editBtns[0], editBtns[1], editBtns, hideBtns, getString(R.string.archiveDeleteConfirmMsg),
				getText(R.string.libraryDeleteTaskProgressText)) {
			@Override
			public void onConfirmSelection(HashSet<Object> selection, ProgressDialog progressDialog) {
				try {
					if (selection.size() > 0) {
						ArrayList<PdfDocument> docs = new ArrayList<PdfDocument>();
						for (Object obj: selection) {
							docs.add((PdfDocument)obj);
						}
						DeleteDocumentsTask t = new DeleteDocumentsTask(docs, progressDialog);
						t.execute((Void)null);
					}
				}
				catch (Exception e) {
				}
			}

			@Override
			public void onSelectionModeChanged(boolean editMode) {
				mGrid.getAdapter().notifyDataSetChanged();
			}
		};

		// Restores the tab that was shown before recreation. init later uses this value to choose
		// which list to fill.
		if (savedInstanceState != null) {
			mCurrentScreen = savedInstanceState.getInt(CURRENT_SCREEN_BUNDLE_KEY, -1);
		}
		return root;
	}

	protected void reloadDocs() {
		try {
			DownloadStore ds = App.getInstance().getDownloadStore();
			ProductCatalog prodCat = App.getInstance().getAppState().getRemoteConfig();
			DataCache issueStore = App.getInstance().getIssueStore();

			// All catalog documents are copied into a new list and combined by the download store
			// with the issue store into MergedPdfDocument entries.
			List<MergedPdfDocument> docs = ds.loadDocuments(new ArrayList<PdfDocument>(prodCat.getAllDocuments()), true, issueStore);
			mDocTree = new GroupIndex<>(docs, new ZeitraumFilter(30));
			GroupIndex<MergedPdfDocument>.Group root = mDocTree.findGroup(mZeitraumSelectedYear, mZeitraumSelectedMonth);
			// No group matches the stored year and month, so all documents are shown. The button
			// label and the stored filter are then reset.
			if (root == null) {
				splitDocs(docs);

				if (PNPApp.getInstance2().isLibraryDownloadedOnly()) {
					mZeitraumBtn.setText(R.string.zeitrumDownloadedOnlyFilter);
				}
				else {
					mZeitraumBtn.setText(getString(R.string.zeitraumFilter));
				}
				mZeitraumSelectedYear = Integer.MAX_VALUE;
				mZeitraumSelectedMonth = Integer.MAX_VALUE;
			}
			else {
				splitDocs(root.items);
				// A matching group keeps the filter active: only its items are split, and the
				// button shows the group's formatted title.
				mZeitraumBtn.setText(root.formatTitle(getString(R.string.zeitraumFilter), false));
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Marks the Beilagen tab as active and the other two as inactive. setDocs then decides whether
	 * an advert goes into the grid.
	 */
	public void fillWithBeilagen() {
		getMainActivity().activateTab(mSwitchBeilagen);
		getMainActivity().deactivateTab(mSwitchZeitungen);
		getMainActivity().deactivateTab(mSwitchProspekte);

		mBeilagenAdapter.setDocs(mBeilagen);
		mGrid.setAdapter(mBeilagenAdapter);
		mCurrentScreen = SCREEN_BEILAGEN;
	}

	public void fillWithProspekte() {
		getMainActivity().deactivateTab(mSwitchBeilagen);
		getMainActivity().deactivateTab(mSwitchZeitungen);
		getMainActivity().activateTab(mSwitchProspekte);

		mProspekteAdapter.setDocs(mProspekte);
		mGrid.setAdapter(mProspekteAdapter);
		mCurrentScreen = SCREEN_PROSPEKTE;
	}

	public void fillWithZeitungen() {
		getMainActivity().deactivateTab(mSwitchBeilagen);
		getMainActivity().deactivateTab(mSwitchProspekte);
		getMainActivity().activateTab(mSwitchZeitungen);

		mZeitungenAdapter.setDocs(mZeitungen);
		mGrid.setAdapter(mZeitungenAdapter);
		mCurrentScreen = SCREEN_ZEITUNGEN;
	}

	/**
	 * Reloads documents and then refills the tab that was current. If no tab has been chosen yet,
	 * it shows Zeitungen.
	 */
	public void init() {
		reloadDocs();
		if (mCurrentScreen == SCREEN_BEILAGEN) {
			fillWithBeilagen();
		}
		else if (mCurrentScreen == SCREEN_PROSPEKTE) {
			fillWithProspekte();
		}
		else {
			fillWithZeitungen();
		}
	}

	public boolean isBeilagenScreen() {
		return mCurrentScreen == SCREEN_BEILAGEN;
	}

	public boolean isProspekteScreen() {
		return mCurrentScreen == SCREEN_PROSPEKTE;
	}

	public boolean isZeitungenScreen() {
		return mCurrentScreen == SCREEN_ZEITUNGEN;
	}

	@Override
	public void onClick(View v) {
		if (v == mZeitraumBtn) {
			// The filter popup is created once and reused. On tablets it is placed at a fixed Y
			// offset, top-centred, with the button's width plus the side margin. On phones it is
			// placed at fixed X and Y offsets.
			if (mZeitraumFragment == null) {
				mZeitraumFragment = new ZeitraumFilterFragment<>();
				// Setup dialog position
				if (PNPApp.getInstance2().isTablet2()) {
					mZeitraumFragment.setPosY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
					mZeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					mZeitraumFragment.setWidth(mZeitraumBtn.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.librarySideMargin));
				}
				else {
					mZeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX),
							getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
				}
			}
			// setupFilter runs on every show, so the popup always gets the current GroupIndex and
			// the current year and month selection.
			mZeitraumFragment.setupFilter(mDocTree, this, mZeitraumSelectedYear, mZeitraumSelectedMonth, true);
			mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");
		}
		else if (v == mSwitchZeitungen) {
			fillWithZeitungen();
		}
		else if (v == mSwitchBeilagen) {
			fillWithBeilagen();
		}
		else if (v == mSwitchProspekte) {
			fillWithProspekte();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A popup that is still visible is dismissed so it does not outlive the fragment's view.
		if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
			mZeitraumFragment.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mZeitraumFragment != null && mZeitraumFragment.isVisible()) {
			mZeitraumFragment.dismiss();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// These listeners are registered on every resume, and uiEvent ignores events while the
		// fragment is not added.
		EventBus.register("evAppInitDone", this);
		EventBus.register("evArchivDeleteTaskDone", this);
		EventBus.register("evOldIssuesAutoDeleteTaskDone", this);

		// Until app state exists there is nothing to load. The evAppInitDone event then calls init
		// instead.
		if (App.getInstance().getAppState() == null) {
			return;
		}
		init();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_SCREEN_BUNDLE_KEY, mCurrentScreen);
	}

	/**
	 * Documents whose group has a parent id of 0 or less go to Zeitungen. Otherwise, paid
	 * documents go to Beilagen, documents that cannot be accessed are dropped, and the rest go to
	 * Prospekte. Null entries are skipped. In downloaded-only mode, any document whose issue
	 * download state is not 3 is also dropped. For example, a paid document with parent id 5 in
	 * state 1 is left out.
	 */
	protected void splitDocs(List<MergedPdfDocument> docs) {
		mZeitungen.clear();
		mBeilagen.clear();
		mProspekte.clear();
		for (MergedPdfDocument doc: docs) {
			if (doc == null) {
				continue;
			}

			List<MergedPdfDocument> subList;
			if (doc.getGroup().getParentId() <= 0) {
				subList = mZeitungen;
				// check download state
				if (PNPApp.getInstance2().isLibraryDownloadedOnly()) {
					if (App.getInstance().createIssueDownload(doc).getState() != 3) {
						continue;
					}
				}
			}
			else {
				if (PNPApp.getInstance2().isDocumentPaid(doc)) {
					subList = mBeilagen;
					// check download state
					if (PNPApp.getInstance2().isLibraryDownloadedOnly()) {
						if (App.getInstance().createIssueDownload(doc).getState() != 3) {
							continue;
						}
					}
				}
				else if (!PNPApp.getInstance2().canAccessDocument(doc)) {
					continue;
				}
				else {
					if (PNPApp.getInstance2().isLibraryDownloadedOnly()) {
						if (App.getInstance().createIssueDownload(doc).getState() != 3) {
							continue;
						}
					}
					subList = mProspekte;
				}
			}
			subList.add(doc);
		}

		// Each list is ordered by the shared release date comparator after the split, so the order
		// of the input does not matter.
		Collections.sort(mZeitungen, PdfDocument.releaseDateComparator);
		Collections.sort(mBeilagen, PdfDocument.releaseDateComparator);
		Collections.sort(mProspekte, PdfDocument.releaseDateComparator);
	}

	@Override
	public boolean uiEvent(String eventType, Object eventData) {
		// Events that arrive while the fragment is not attached are not handled.
		if (!isAdded()) {
			return false;
		}

		if (eventType.equals("evAppInitDone")) {
			AppState state = (AppState)eventData;
			if (state == null) {
				return true;
			}
			// Only status codes 1 and 2 trigger a reload. Other codes leave the grid unchanged.
			if (state.getStatusCode() == 1 || state.getStatusCode() == 2) {
				init();
			}
		}
		else if (eventType.equals("evZipDirReady")) {
			// nothing to refresh here
		}
		else if (eventType.equals("evZipDirRemoved")) {
			// nothing to refresh here
		}
		else if (eventType.equals("evArchivDeleteTaskDone") || eventType.equals("evOldIssuesAutoDeleteTaskDone")) {
			// After deletions the documents are reloaded and the current tab is refilled. Only one
			// of the three checks can match, because mCurrentScreen holds a single value.
			reloadDocs();
			if (isZeitungenScreen()) {
				fillWithZeitungen();
			}
			if (isBeilagenScreen()) {
				fillWithBeilagen();
			}
			if (isProspekteScreen()) {
				fillWithProspekte();
			}

		}
		// The event counts as consumed only while the fragment is resumed and visible.
		return isResumed() && isVisible();
	}

	@Override
	public void zeitraumSelect(List<MergedPdfDocument> pdfDocuments, String titel, int year, int month) {
		mZeitraumBtn.setText(titel);
		mZeitraumSelectedYear = year;
		mZeitraumSelectedMonth = month;
		splitDocs(pdfDocuments);

		if (isZeitungenScreen()) {
			fillWithZeitungen();
		}
		if (isBeilagenScreen()) {
			fillWithBeilagen();
		}
		if (isProspekteScreen()) {
			fillWithProspekte();
		}

	}

	/**
	 * One grid cell, holding either the advert block or a document tile. It listens for its cover
	 * thumbnail and for its document's zip-state event.
	 */
	class DocViewHolder extends RecyclerView.ViewHolder implements  ThumbListener, EventListener, View.OnClickListener {
		protected View mRoot;
		protected PdfDocument mDoc;
		protected MergedPdfDocument mArchivedDoc;
		protected String mZipDirEventName;
		protected ImageView mCover;
		protected TextView mPdfNameText;
		protected TextView mPdfDateText;
		protected TextView mProgressText;
		protected ProgressBar mProgress;
		protected View mOverlay;
		protected View mDeleteMark;
		protected View mDownloadMark;
		protected View mHasMerkMark;
		protected ZipDir mZip;
		protected ThumbRequest mThumb;
		protected AdvertThumbnail mAdvert;

		public DocViewHolder(View root, int viewType) {
			super(root);
			mRoot = root;
			mRoot.setOnClickListener(this);

			// An advert cell only looks up its cover image. The document views stay null, which is
			// why both setup methods check the view type first.
			if (viewType == R.layout.sm_ads_block) {
				mCover = (ImageView)root.findViewById(R.id.advertImageDynamic);
				mCover.setOnClickListener(this);
			}
			else {
				mCover = (ImageView)root.findViewById(R.id.libItemCoverImg);
				mPdfNameText = (TextView)root.findViewById(R.id.libItemPdfNameText);
				mPdfDateText = (TextView)root.findViewById(R.id.libItemPdfDateText);
				mProgressText = (TextView)root.findViewById(R.id.libItemDownloadProgressText);
				mProgress = (ProgressBar)root.findViewById(R.id.libItemDownloadProgressBar);
				mOverlay = root.findViewById(R.id.libItemDownloadLayer);
				mDeleteMark = root.findViewById(R.id.libItemDeleteMark);
				mDownloadMark = root.findViewById(R.id.libItemDownloadMark);
				mHasMerkMark = root.findViewById(R.id.libItemHasMerkMark);
			}
		}

		public void loadThumb(boolean large) {
			mRoot.setTag(this);
			// The thumbnail is requested by cover URL, with the PDF update time as a second key.
			// The bitmap returned here may already be available.
			mThumb = ThumbsManager.getInstance().requestThumb(mDoc.getCoverUrl(large), Long.toString(mDoc.getPdfUpdate().getTime()), this);
			Bitmap bmp = mThumb.getBitmap();
			// With no bitmap yet, the cover is made fully transparent so that thumbAvailable can
			// fade it in later.
			if (bmp == null)
				mCover.setAlpha(0f);
			else
				mCover.setAlpha(1f);
			mCover.setImageBitmap(bmp);
		}

		@Override
		public void onClick(View v) {
			// Tapping an advert cell opens its link and skips all document handling.
			if (getItemViewType() == R.layout.sm_ads_block) {
				getMainActivity().openAdLink(mAdvert);
				return;
			}

			// Clicks do something only for zip state 3 or 0. In state 3, selection mode toggles
			// the document's selection. Outside selection mode, it either shows the update popup
			// for a modified archived document while the network is available, or opens the issue.
			// In state 0, no download starts when checkInternet returns true.
			if (mZip.getState() == 3) {
				if (mEditCtrl.isInSelectionMode()) {
					boolean isSelected = mEditCtrl.toggleSelection(mDoc);
					setupEditMode(true, isSelected);
				}
				else {
					if (mArchivedDoc != null && mArchivedDoc.isModified() && AppSession.isNetworkAvailable()) {
						issueUpdatePopupShow(mArchivedDoc, mZip);
					}
					else {
						getMainActivity().openIssue(mDoc, 0, false);
					}
				}
			}
			else if (mZip.getState() == 0) {
				if (getMainActivity().checkInternet()) {
					return;
				}
				App.getInstance().startDownload(mDoc);
			}
		}

		public void setup(PdfDocument doc) {
			if (getItemViewType() == R.layout.sm_ads_block) {
				return;
			}

			// mArchivedDoc is only assigned when the document is a MergedPdfDocument. The
			// adapter's lists hold only that type.
			mDoc = doc;
			if (doc instanceof MergedPdfDocument) {
				mArchivedDoc = (MergedPdfDocument)doc;
			}
			// Subscribes to this document's zip event so that download progress updates this cell
			// through uiEvent.
			mZipDirEventName = mDoc.getPdfZipEventName();
			EventBus.register(mZipDirEventName, this);

			mZip = App.getInstance().createIssueDownload(mDoc);
			setupZipState(mZip);

			loadThumb(false);
			mPdfNameText.setText(doc.getName());
			// Paid documents show a range from release date to expiry date. All others show only
			// the long release date.
			if (PNPApp.getInstance2().isDocumentPaid(doc)) {
				mPdfDateText.setText(PNPApp.getInstance2().formatDateRange(doc.getReleaseDateFull(), mDoc.getExpireDate()));
			}
			else {
				mPdfDateText.setText(PNPApp.getInstance2().formatLongDate(doc.getReleaseDateFull()));
			}
			// The bookmark mark stays in the layout as INVISIBLE rather than GONE, so the cell's
			// layout does not shift.
			mHasMerkMark.setVisibility(PNPApp.getInstance2().hasBookmarksForPdf(doc.getId()) ? View.VISIBLE : View.INVISIBLE);
		}

		public void setup(AdvertThumbnail item) {
			// Ignores the advert when this holder was created for a document layout.
			if(getItemViewType() != R.layout.sm_ads_block){
				return;
			}

			mAdvert = item;
			mCover.setImageBitmap(item.getBitmap());
		}

		public void setupEditMode(boolean editMode, boolean isSelected) {
			// Only cells in zip state 3 can show a delete mark. All others hide it and clear it,
			// whatever the selection says.
			if (mZip.getState() == 3) {
				mDeleteMark.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
				mDeleteMark.setActivated(isSelected);
			}
			else {
				mDeleteMark.setVisibility(View.INVISIBLE);
				mDeleteMark.setActivated(false);
			}

		}

		protected void setupZipState(ZipDir zip) {
			mZip = zip;

			// State 0 shows the download mark. States 1 and 2 show the progress overlay. State 3
			// hides both. With no Downloader, progress shows as 0 of 1000. Otherwise it uses the
			// downloader's values, so 250 of 1000 fills a quarter of the bar.
			switch (mZip.getState()) {
				case 0:
					mOverlay.setVisibility(View.INVISIBLE);
					mDownloadMark.setVisibility(View.VISIBLE);
					break;
				case 1:
				case 2:
					Downloader d = mZip.getDownload();
					if (d == null) {
						mProgressText.setText(FileSizeFormat.format(0, 1000));
						mProgress.setMax(1000);
						mProgress.setProgress(0);
					}
					else {
						mProgressText.setText(FileSizeFormat.format(d.getProgress(), d.getProgressMax()));
						mProgress.setMax(d.getProgressMax());
						mProgress.setProgress(d.getProgress());
					}
					mProgressText.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.VISIBLE);
					mProgress.invalidate();

					mOverlay.setVisibility(View.VISIBLE);
					mDownloadMark.setVisibility(View.INVISIBLE);
					break;
				case 3:
					mOverlay.setVisibility(View.INVISIBLE);
					mDownloadMark.setVisibility(View.INVISIBLE);
					break;
			}
		}

        @Override
        public boolean thumbAvailable(ThumbRequest request) {
			// A recycled holder may receive the result of an older request. Anything other than
			// the current mThumb is rejected by returning false.
			if (request != mThumb)
				return false;

            Bitmap bmp = request.getBitmap();
            mCover.setImageBitmap(bmp);

            if (bmp != null) {
                // Fades the cover in from the transparency set in loadThumb.
                mCover.animate().alpha(1f);
            }
            return true;
        }

        public void thumbError(ThumbRequest request, int errorCode) {
            mCover.setImageBitmap(null);
        }

		@Override
		public boolean uiEvent(String eventType, Object eventData) {
			// Only this cell's own zip event is handled. The ZipDir it carries replaces mZip and
			// redraws the download state.
			if (eventType.equals(mZipDirEventName)) {
				mZip = (ZipDir)eventData;
				setupZipState(mZip);
			}
			else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Adapts one document list, with an optional advert appended as the last position.
	 */
	class DocAdapter extends RecyclerView.Adapter {
		protected int layoutId;
		protected List<MergedPdfDocument> docs;
		protected AdvertThumbnail advert = null;

		DocAdapter(int layoutId) {
			this.layoutId = layoutId;
			setHasStableIds(true);
		}

		@Override
		public int getItemCount() {
			// Before setDocs runs the grid is empty. An advert adds exactly one item after the
			// documents.
			if (docs == null) {
				return 0;
			}
			else {
				AdvertThumbnail adv = advert;
				int itemCount = docs.size();

				if (adv != null) {
					itemCount++;
				}

				return itemCount;
			}
		}

		@Override
		public long getItemId(int i) {
			// Stable ids are on, so the advert needs an id of its own. It gets a fixed constant,
			// and each document uses its document id.
			if(advert != null && i == docs.size()){
				// fixed id for the advert item
				return 2131493080L;
			}
			else {
				return docs.get(i).getId();
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The advert position reports the advert layout as its view type. onCreateViewHolder
			// inflates that layout and builds an advert holder from it.
			if(advert != null && position == docs.size()){
				return R.layout.sm_ads_block;
			}
			else {
				return layoutId;
			}
		}

		public void setDocs(List<MergedPdfDocument> docs) {
			this.docs = docs;

			// isAdvertDynamic, given the document count, decides where the advert goes. If
			// dynamic, the top advert becomes a grid item, the static container is hidden, and the
			// full-row span lookup is used only when an advert exists. Otherwise the grid has no
			// advert, and the static container shows the top advert if there is one.
			if (isAdvertDynamic(docs.size())) {
				advert = getMainActivity().getTopAdvert();
				if( mStaticAdvertContainer != null){
					mStaticAdvertContainer.setVisibility(View.INVISIBLE);
				}

				if (advert != null) {
					mGridLayoutManager.setSpanSizeLookup(mAdvertSpanSizeLookup);
				}
				else {
					mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
				}
			}
			else {
				advert = null;
				AdvertThumbnail advert = getMainActivity().getTopAdvert();
				if( mStaticAdvertContainer != null && advert != null){
					mStaticAdvertContainer.setVisibility(View.VISIBLE);
					mStaticAdvertImageView.setImageBitmap(advert.getBitmap());
				}
				mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
			}

			// Needed even when the same list instance is passed again, because splitDocs changed
			// its contents in place.
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			View view = inflater.inflate(viewType, viewGroup, false);
			return new DocViewHolder(view, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			DocViewHolder h = (DocViewHolder) viewHolder;

			// Document positions are bound together with their selection state. The one position
			// after them holds the advert.
			if(i < docs.size()){
				h.setup(docs.get(i));
				h.setupEditMode(mEditCtrl.isInSelectionMode(), mEditCtrl.isSelected(h.mDoc));
			}
			else {
				if (advert != null) {
					h.setup(advert);
				}
			}
		}
	}

}
