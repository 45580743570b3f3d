/*
 * Shows a grid of the documents that have cloud or local bookmarks, split across three tabs and
 * filterable by a year/month period, with each cell showing download state and an optional advert
 * cell. reloadDocs gathers the bookmarks, removes duplicate documents, groups them by period and
 * passes the chosen period (or all documents) to splitDocs, which fills and sorts the three lists.
 * The fillWith methods then bind the matching adapter and record mCurrentScreen, which the saved
 * bundle and init use to reopen the same tab. Cell holders subscribe to their document's zip event
 * and redraw progress when it fires. Confirming a selection deletes the chosen documents'
 * bookmarks on a background thread and posts evBookmarksUpdated, which makes uiEvent reload and
 * refill the current tab.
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

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.swmh.xmlfeatures.ArticleBookmark;
import com.obnomex.swmh.xmlfeatures.BookmarkManager;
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

public class LibraryFragment extends BaseDocFragment implements View.OnClickListener, EventListener, ZeitraumListener<PdfDocument> {

	/**
	 * One holder class serves both document cells and the advert cell, and the constructor binds
	 * different views for each, so advert holders keep null text, progress and mark views; both
	 * setup overloads check the view type before touching fields that would be null.
	 */
	class LibraryItemViewHolder extends RecyclerView.ViewHolder implements ThumbListener, EventListener, View.OnClickListener {
		protected View mRoot;
		protected ImageView mCover;
		protected TextView mPdfNameText;
		protected TextView mPdfDateText;
		protected TextView mProgressText;
		protected ProgressBar mProgress;
		protected View mOverlay;
		protected View mDeleteMark;
		protected View mDownloadMark;
		protected View mHasMerkMark;
		
		/**
		 * Latest cover request; thumbAvailable compares against it so a callback for a request
		 * made before this holder was rebound to another document is ignored.
		 */
		protected ThumbRequest mThumb;
		
		protected PdfDocument mDoc;
		protected ZipDir mZip;
		protected String mZipDirEventName;

		protected MergedPdfDocument mArchivedDoc;

		protected AdvertThumbnail mAdvert;
		
		public LibraryItemViewHolder(View rootView, int viewType) {
			super(rootView);
			mRoot = rootView;
			mRoot.setOnClickListener(this);
			// The view type is the layout resource id itself (see LibraryAdapter.getItemViewType),
			// so comparing with R.layout.sm_ads_block identifies the advert cell.
			if(viewType == R.layout.sm_ads_block){
				mCover = (ImageView) rootView.findViewById(R.id.advertImageDynamic);
				mCover.setOnClickListener(this);
			}
			else {
				mCover = (ImageView) rootView.findViewById(R.id.libItemCoverImg);
				mPdfNameText = (TextView) rootView.findViewById(R.id.libItemPdfNameText);
				mPdfDateText = (TextView) rootView.findViewById(R.id.libItemPdfDateText);
				mProgressText = (TextView) rootView.findViewById(R.id.libItemDownloadProgressText);
				mProgress = (ProgressBar) rootView.findViewById(R.id.libItemDownloadProgressBar);
				mOverlay = rootView.findViewById(R.id.libItemDownloadLayer);
				mDeleteMark = rootView.findViewById(R.id.libItemDeleteMark);
				mDownloadMark = rootView.findViewById(R.id.libItemDownloadMark);
				mHasMerkMark = rootView.findViewById(R.id.libItemHasMerkMark);
			}
		}
		
		/**
		 * Tags the root view with this holder and asks for the cover, passing the document's
		 * update time in milliseconds as a string. A bitmap that is already available is shown at
		 * full opacity; otherwise the cover stays at alpha 0 until thumbAvailable fades it in.
		 */
		public void loadThumb(boolean largeScreen){
			mRoot.setTag(this);
			mThumb = ThumbsManager.getInstance().requestThumb(
					mDoc.getCoverUrl(largeScreen), 
					Long.toString(mDoc.getPdfUpdate().getTime()), 
					this);
			Bitmap bmp = mThumb.getBitmap();
			if(bmp == null)
				mCover.setAlpha(0f);
			else
				mCover.setAlpha(1f);
			mCover.setImageBitmap(bmp);
		}
		
		@Override
		public void onClick(View v) {
			// Advert cells only open the advert link and return here, since the rest of the method
			// reads mZip, which is never set for advert holders.
			if(getItemViewType() == R.layout.sm_ads_block){
				getMainActivity().openAdLink(mAdvert);
				return;
			}
			if(mZip.getState() == 0) {
				if (!getMainActivity().checkInternet()) {
					App.getInstance().startDownload(mDoc);
				}
			} else if(mZip.getState() == 3) {
				if (mEditCtrl.isInSelectionMode()) {
					setupEditMode(true, mEditCtrl.toggleSelection(mDoc));
				} else {
					goToSingleBookmarkScreen();
				}
			}
		}

		/**
		 * Binds a document cell: subscribes to the document's zip event, draws the state of the
		 * ZipDir from createIssueDownload, requests the small cover and writes the name and date.
		 * Paid documents show a range from release to expiry date, all others only the release
		 * date.
		 */
		public void setup(final PdfDocument doc) {
			if(getItemViewType() == R.layout.sm_ads_block)
				return;
			mDoc = doc;
			if(mDoc instanceof MergedPdfDocument){
				mArchivedDoc = (MergedPdfDocument) mDoc;
			}
			mZipDirEventName = doc.getPdfZipEventName();
			// Subscribing before the state is drawn lets any later change reach uiEvent.
			EventBus.subscribe(mZipDirEventName, this);
			setupZipState(App.getInstance().createIssueDownload(mDoc));

			loadThumb(false);
			
			mPdfNameText.setText(doc.getName());
			if(PNPApp.getInstance2().isDocumentPaid(doc)){
				mPdfDateText.setText(PNPApp.getInstance2().formatDateRange(doc.getReleaseDateFull(), doc.getExpireDate()));
			} else {
				mPdfDateText.setText(PNPApp.getInstance2().formatLongDate(doc.getReleaseDateFull()));
			}

			mHasMerkMark.setVisibility(View.INVISIBLE);
		}
		
		public void setup(AdvertThumbnail advert){
			if(getItemViewType() != R.layout.sm_ads_block)
				return;
			mAdvert = advert;
			mCover.setImageBitmap(advert.getBitmap());
		}
		
		/**
		 * The delete mark appears only for ready documents; for every other state it is hidden and
		 * deactivated whatever the edit mode, so a document that is not downloaded never looks
		 * selected.
		 */
		public void setupEditMode(boolean editMode, boolean selected) {
			if(mZip.getState() == 3) {
				mDeleteMark.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
				mDeleteMark.setActivated(selected);
			} else {
				mDeleteMark.setVisibility(View.INVISIBLE);
				mDeleteMark.setActivated(false);
			}
		}
		
		/**
		 * Stores the zip and updates marks and overlay. While no Downloader exists yet, the
		 * progress shows 0 of 1000; once one exists, both the bar maximum and value come from it.
		 * Unknown states leave the views as they were.
		 */
		protected void setupZipState(ZipDir zip) {
			mZip = zip;
			int state = mZip.getState();
			switch(state) {
				case 0: // not downloaded
					mDownloadMark.setVisibility(View.VISIBLE);
					mOverlay.setVisibility(View.INVISIBLE);
					break;
				case 1:
				case 2: // download in progress
					mDownloadMark.setVisibility(View.INVISIBLE);
					Downloader dl = mZip.getDownload();
					if(dl == null) {
						mProgressText.setText(FileSizeFormat.formatProgress(0, 1000));
						mProgress.setMax(1000);
						mProgress.setProgress(0);
					} else {
						mProgressText.setText(FileSizeFormat.formatProgress(dl.getProgress(), dl.getProgressMax()));
						mProgress.setMax(dl.getProgressMax());
						mProgress.setProgress(dl.getProgress());
					}
					mProgressText.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.VISIBLE);
					mProgress.invalidate();
					mOverlay.setVisibility(View.VISIBLE);
					break;
				case 3: // ready
					mDownloadMark.setVisibility(View.INVISIBLE);
					mOverlay.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}
		}
		
		/**
		 * Returns true only for the current request, marking the callback as handled. A null
		 * bitmap clears the cover and leaves its alpha unchanged, so it stays hidden.
		 */
		@Override
		public boolean thumbAvailable(ThumbRequest enq) {
			if(enq != mThumb)
				return false;
			Bitmap bmp = enq.getBitmap();
			mCover.setImageBitmap(bmp);
			if(bmp != null)
				mCover.animate().alpha(1);
			return true;
		}

		/**
		 * Only the image is cleared; the alpha set in loadThumb stays as it was.
		 */
		public void thumbError(ThumbRequest enq, int error) {
			mCover.setImageBitmap(null);
		}

		@Override
		public boolean uiEvent(String event, Object data) {
			// The event carries the updated ZipDir, which replaces mZip and redraws the cell.
			if(event.equals(mZipDirEventName)) {
				setupZipState((ZipDir) data);
				return true;
			}
			return false;
		}

		/**
		 * Reuses the activity's BookmarksFragment, creating it on first use, and sets the document
		 * on it. If a bookmarks screen is already current only the document changes; otherwise it
		 * replaces the main container and goes on the back stack, so Back returns to the library.
		 */
		private void goToSingleBookmarkScreen() {
			if(mDoc == null)
				return;
			MainActivity mainAc = getMainActivity();

			if(mainAc.favoriteFragment==null)
				mainAc.favoriteFragment = new BookmarksFragment();
			BookmarksFragment f = mainAc.favoriteFragment;
			f.setSingleDocForBookmarks(mDoc);
			if (!(mainAc.getCurrentScreen() instanceof BookmarksFragment)) {
				FragmentTransaction transaction = mainAc.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.mainContainer, f, null);
				transaction.addToBackStack(BookmarksFragment.TAG);
				transaction.commit();
			}
		}
		
	}
	
	/**
	 * Lists the documents first, then, if an advert is set, one advert cell at index docs.size().
	 * Example: five documents with an advert give a count of 6, and position 5 is the advert.
	 * Document cells use the layoutId given at construction as their view type.
	 */
	class LibraryAdapter extends  RecyclerView.Adapter {
		
		protected int layoutId;
		protected List<PdfDocument> docs;
		/**
		 * Non-null only when setDocs placed the activity's top advert inside the grid.
		 */
		protected AdvertThumbnail advert = null;
		
		LibraryAdapter(int layoutId) {
			super();
			this.layoutId = layoutId;
			setHasStableIds(true);
		}

		@Override
		public int getItemViewType(int position) {
			if(advert != null && position == docs.size())
				return R.layout.sm_ads_block;
			return layoutId;
		}

		@Override
		public int getItemCount() {
			// docs is null until the first setDocs call, so the grid starts empty.
			if(docs == null)
				return 0;
			if(advert != null)
				return docs.size() + 1;
			return docs.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			LibraryItemViewHolder item = (LibraryItemViewHolder) holder;
			// Positions below docs.size() are documents and get their selection state; the one
			// position past them is the advert.
			if(position < docs.size()){
				item.setup(docs.get(position));
				item.setupEditMode(mEditCtrl.isInSelectionMode(), mEditCtrl.isSelected(item.mDoc));
			}
			else if(advert != null){
				item.setup(advert);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The view type is a layout id, so it is inflated directly.
			View rootView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			return new LibraryItemViewHolder(rootView, viewType);
		}
		
		@Override
		public long getItemId(int position){
			// Stable ids are enabled, so each item needs a distinct, lasting id: documents use
			// their own id, and the advert uses this fixed constant.
			if(advert != null && position == docs.size()){
				// fixed id for the advert item
				return 2131493080L;
			}
			else {
				return docs.get(position).getId();
			}
		}

		/**
		 * isAdvertDynamic decides from the document count whether the top advert becomes the
		 * grid's last cell or goes in the static container. The span lookup is switched to match,
		 * so only a grid advert can span a full row. In the else branch the field is cleared first
		 * and a local variable holds the advert for the static image. notifyDataSetChanged rebinds
		 * every cell afterwards.
		 */
		public void setDocs(List<PdfDocument> docs) {
			this.docs = docs;
			if(isAdvertDynamic(docs.size()))
			{
				advert = getMainActivity().getTopAdvert();
				if(mStaticAdvertContainer != null){
					mStaticAdvertContainer.setVisibility(View.INVISIBLE);
				}
				if(advert != null)
					mGridLayoutManager.setSpanSizeLookup(mAdvertSpanSizeLookup);
				else
					mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
			} else
			{
				advert = null;
				AdvertThumbnail advert = getMainActivity().getTopAdvert();
				if(mStaticAdvertContainer != null && advert != null){
					mStaticAdvertContainer.setVisibility(View.VISIBLE);
					mStaticAdvertImageView.setImageBitmap(advert.getBitmap());
				}
				mGridLayoutManager.setSpanSizeLookup(mNoAdvertSpanSizeLookup);
			}
			notifyDataSetChanged();
		}
	}
	
	public static final int SCREEN_ZEITUNGEN = 1;
	public static final int SCREEN_BEILAGEN = 2;
	public static final int SCREEN_PROSPEKTE = 3;
	
	public static final String TAG = LibraryFragment.class.getSimpleName();
	public static final String CURRENT_SCREEN_BUNDLE_KEY = "current screen bundle key";
	
	protected TextView mZeitraumBtn;
	protected TextView mSwitchZeitungen;
	protected TextView mSwitchBeilagen;
	protected TextView mSwitchProspekte;
	protected View mStaticAdvertContainer;
	protected ImageView mStaticAdvertImageView;
	// zeitraum
	protected GroupIndex<PdfDocument> mDocTree;
	protected ZeitraumFilterFragment mZeitraumFragment;

	protected RecyclerView mGrid;
	/**
	 * On tablets the last position, which is the advert cell when this lookup is set, takes every
	 * column. Example: with 3 columns, 7 documents and an advert, position 7 spans 3 and all
	 * others span 1.
	 */
	protected GridLayoutManager.SpanSizeLookup mAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			if(PNPApp.getInstance2().isTablet2() && position == mGrid.getAdapter().getItemCount()-1)
				return mGridLayoutManager.getSpanCount();
			return 1;
		}
	};
	protected GridLayoutManager.SpanSizeLookup mNoAdvertSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	};
	protected GridLayoutManager mGridLayoutManager;
	protected LibraryAdapter mZeitungenAdapter;
	protected LibraryAdapter mBeilagenAdapter;
	protected LibraryAdapter mProspekteAdapter;
	
	protected List<BookmarkItem> mBookmarks;

	/**
	 * -1 means no tab has been chosen yet; init then opens the first tab.
	 */
	private int mCurrentScreen = -1;

	protected SelectionController mEditCtrl;

	protected List<PdfDocument> mZeitungen = new ArrayList<PdfDocument>();
	protected List<PdfDocument> mBeilagen = new ArrayList<PdfDocument>();
	protected List<PdfDocument> mProspekte = new ArrayList<PdfDocument>();
	/**
	 * Both at Integer.MAX_VALUE mean no period is selected and all documents are shown; reloadDocs
	 * resets them to this when the stored period has no group.
	 */
	protected int mZeitraumSelectedYear = Integer.MAX_VALUE, mZeitraumSelectedMonth = Integer.MAX_VALUE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.library_fragment, container, false);
		
		mZeitraumBtn = root.findViewById(R.id.libZeitraumBtn);
		mZeitraumBtn.setOnClickListener(this);
		mSwitchZeitungen = root.findViewById(R.id.libTopBtnZeitungen);
		mSwitchZeitungen.setOnClickListener(this);
		mSwitchBeilagen = root.findViewById(R.id.libTopBtnBeilagen);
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

		mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), RecyclerView.VERTICAL, false);
		
		mGrid.setLayoutManager(mGridLayoutManager);

		mZeitungenAdapter = new LibraryAdapter(R.layout.library_zeitung_item);
		mBeilagenAdapter = new LibraryAdapter(R.layout.library_beilage_item);
		mProspekteAdapter = new LibraryAdapter(R.layout.library_beilage_item); // layout same as beilagen

		View[] selectionButtons = new View[2];
		selectionButtons[0] = root.findViewById(R.id.contentEditCancelBtn);
		selectionButtons[1] = root.findViewById(R.id.contentEditConfirmBtn);
		View[] normalButtons = new View[3];
		normalButtons[0] = root.findViewById(R.id.contentEditBtn);
		normalButtons[1] = root.findViewById(R.id.libTabCtrlLayout);
		normalButtons[2] = root.findViewById(R.id.libZeitraumBtn);
		mEditCtrl = new SelectionController(getActivity(),
				root.findViewById(R.id.contentEditBtn),
				selectionButtons[0], 
				selectionButtons[1],
				selectionButtons,
				normalButtons,
				getString(R.string.bookmarkDeleteConfirmMsg),
				getText(R.string.libraryDeleteTaskProgressText)) {
			
			// Rebinding every cell lets onBindViewHolder redraw the delete marks through
			// setupEditMode.
			@Override
			public void onSelectionModeChanged(boolean inEditMode) {
				mGrid.getAdapter().notifyDataSetChanged();
			}
			
			@Override
			public void onConfirmSelection(HashSet<Object> selectedItems, ProgressDialog dialog) {
				try {
					if (selectedItems.size() > 0) {
						ArrayList<PdfDocument> docsToDelete = new ArrayList<PdfDocument>();
						for (Object i : selectedItems) {
							docsToDelete.add((PdfDocument) i);
						}
						final ArrayList<BookmarkItem> bookmarkList = new ArrayList<BookmarkItem>();
						for (PdfDocument d : docsToDelete) {
							List<BookmarkItem> bookmarks = BookmarksFragment.refreshBookmarksForDoc(d);
							bookmarkList.addAll(bookmarks);
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								for (BookmarkItem b:bookmarkList) {
									b.delete();
								}
								CloudBookmarkManager.get().synchronize(); // saves the removals, as the library's delete does
								EventBus.post("evBookmarksUpdated", CloudBookmarkManager.get());
							}
						}).start();
					}
				} catch (Exception e) {
					// failures while deleting are ignored
				}
			}
		};

		if (savedInstanceState != null) {
			// Restores the tab so the next init reopens it.
			mCurrentScreen = savedInstanceState.getInt(CURRENT_SCREEN_BUNDLE_KEY, -1);
		}
		
		return root;
	}
	
	/**
	 * Builds mBookmarks from cloud bookmarks, then local ones (each local entry is cast to
	 * ArticleBookmark), and sorts them. A HashSet collapses a document with several bookmarks into
	 * one entry, and the order it leaves is replaced later by splitDocs' sort. If the stored
	 * year/month no longer has a group, for instance after its last bookmark was removed, all
	 * documents are shown and the selection is reset. Any Throwable is printed, and if it happens
	 * before splitDocs the three lists keep their previous contents.
	 */
	protected void reloadDocs() {
		// check app
		try {
			App.getInstance().getDownloadStore();
			App.getInstance().getIssueStore();
			// load bookmarks
			mBookmarks = new ArrayList<BookmarkItem>();

			// cloud bookmarks
			List<com.obnomex.p4p.cloud.BookmarkItem> cloudBMarks = CloudBookmarkManager.get().getAllBookmarks(true);
			for (int i=0; i<cloudBMarks.size(); ++i) {
				mBookmarks.add(new BookmarkItem(cloudBMarks.get(i)));
			}

			// local bookmarks
			List<CacheEntry> bookmarks = BookmarkManager.getInstance().getEntries();
			for (int i = 0; i < bookmarks.size(); i++) {
				mBookmarks.add(new BookmarkItem((ArticleBookmark) bookmarks.get(i)));
			}

			Collections.sort(mBookmarks);
			
			// collect the documents of all bookmarks
			List<PdfDocument> fullList;
			HashSet<PdfDocument> docs = new HashSet<PdfDocument>();
			for (BookmarkItem b : mBookmarks) {
				if (b != null && b.getPdf() != null)
					docs.add(b.getPdf());
			}
			fullList = new ArrayList<PdfDocument>(docs);
			// group
			mDocTree = new GroupIndex<PdfDocument>(fullList, new GroupIndex.GroupProvider[] { new ZeitraumFilter(30) });
			
			GroupIndex<PdfDocument>.Group zeitraum = mDocTree.findGroup(mZeitraumSelectedYear, mZeitraumSelectedMonth);
			if(zeitraum == null) {
				splitDocs(fullList);
				mZeitraumBtn.setText(getString(R.string.zeitraumAllOption));
				mZeitraumSelectedYear = Integer.MAX_VALUE;
				mZeitraumSelectedMonth = Integer.MAX_VALUE;
			} else {
				splitDocs(zeitraum.items);
				mZeitraumBtn.setText(zeitraum.formatTitle(getString(R.string.zeitraumAllOption), false));
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * The three fillWith methods differ only in tab, list and adapter: they highlight the tab,
	 * hand the list to the adapter (which also places the advert), swap the adapter into the grid
	 * and record the screen.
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
		getMainActivity().activateTab(mSwitchProspekte);
		getMainActivity().deactivateTab(mSwitchZeitungen);
		getMainActivity().deactivateTab(mSwitchBeilagen);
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
	
	public void init() {
		reloadDocs();

		// Any value other than the second and third tab, including -1, opens the first tab.
		if (mCurrentScreen == SCREEN_BEILAGEN) {
			fillWithBeilagen();
		} else if (mCurrentScreen == SCREEN_PROSPEKTE) {
			fillWithProspekte();
		} else {
			// zeitungen als default
			fillWithZeitungen();
		}
	}
	
	public boolean isBeilagenScreen() {
		return mCurrentScreen == SCREEN_BEILAGEN;
	}
	
	public boolean isZeitungenScreen() {
		return mCurrentScreen == SCREEN_ZEITUNGEN;
	}
	
	public boolean isProspekteScreen() {
		return mCurrentScreen == SCREEN_PROSPEKTE;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mZeitraumBtn) {
			// The popup is created and placed once and reused afterwards; each click refreshes its
			// options with the current tree and selection.
			if (mZeitraumFragment == null) {	
				mZeitraumFragment = new ZeitraumFilterFragment();
				if(PNPApp.getInstance2().isTablet2()){
					mZeitraumFragment.setPosY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
					mZeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					mZeitraumFragment.setWidth(mZeitraumBtn.getMeasuredWidth()+getResources().getDimensionPixelSize(R.dimen.librarySideMargin));
				}
				else
				{
					mZeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX),
												  getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
				}
			}
			mZeitraumFragment.setupOptions(mDocTree, LibraryFragment.this, mZeitraumSelectedYear, mZeitraumSelectedMonth);
			mZeitraumFragment.show(getChildFragmentManager(), "zeitraum");
		} else if (v == mSwitchZeitungen) {
			fillWithZeitungen();
		} else if (v == mSwitchBeilagen) {
			fillWithBeilagen();
		} else if(v == mSwitchProspekte){
			fillWithProspekte();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing here and in onPause keeps the popup from staying open once the fragment's
		// view is paused or destroyed.
		if(mZeitraumFragment != null && mZeitraumFragment.isVisible()){
			mZeitraumFragment.dismiss();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mZeitraumFragment != null && mZeitraumFragment.isVisible())
		{
			mZeitraumFragment.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.subscribe("evAppInitDone", this);
		EventBus.subscribe("evArchivDeleteTaskDone", this);
		EventBus.subscribe("evOldIssuesAutoDeleteTaskDone", this);
		EventBus.subscribe("evBookmarksUpdated", this);

		// Without an app state the grid stays unfilled; evAppInitDone with status 1 or 2 calls
		// init later.
		if(App.getInstance().getAppState() == null){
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
	 * Documents of top-level groups (parent id 0 or less) go to the first list. Documents of child
	 * groups go to the second list if paid, else to the third if accessible, and are dropped
	 * otherwise. Example: an unpaid but accessible document whose group has parent id 7 lands in
	 * mProspekte. Null entries are skipped. The lists are the same objects the adapters hold, so
	 * the grid shows new data only after setDocs notifies it.
	 */
	protected void splitDocs(final List<PdfDocument> docs) {
		mZeitungen.clear();
		mBeilagen.clear();
		mProspekte.clear();
		for(PdfDocument c : docs) {
			if(c == null)
				continue;
			if (c.getGroup().getParentId() <= 0)
				mZeitungen.add(c);
			else if(PNPApp.getInstance2().isDocumentPaid(c))
				mBeilagen.add(c);
			else if(PNPApp.getInstance2().canAccessDocument(c))
				mProspekte.add(c);
		}
		
		Collections.sort(mZeitungen, PdfDocument.releaseDateComparator);
		Collections.sort(mBeilagen, PdfDocument.releaseDateComparator);
		Collections.sort(mProspekte, PdfDocument.releaseDateComparator);
	}

	@Override
	public boolean uiEvent(String event, Object data) {
		// Events are ignored while the fragment is not attached. The delete-done and bookmark
		// events reload the data and refill the current tab; the bookmark event is matched
		// ignoring case. The result is true only while the fragment is resumed and visible.
		if(!isAdded())
			return false;
		if(event.equals("evAppInitDone")) {
			AppState state = (AppState)data;
			if(state == null)
				return true;
			if(state.getStatusCode() == 1 || 
					state.getStatusCode() == 2) {
				init();
			}
		} else if(event.equals("evZipDirReady") || event.equals("evZipDirRemoved")) {
			
		}
		else if(event.equals("evArchivDeleteTaskDone")
				|| event.equals("evOldIssuesAutoDeleteTaskDone")
				|| event.equalsIgnoreCase("evBookmarksUpdated")
				) {
			reloadDocs();
			if(isZeitungenScreen())
				fillWithZeitungen();
			if(isBeilagenScreen())
				fillWithBeilagen();
			if(isProspekteScreen())
				fillWithProspekte();			
		}
		return isResumed() && isVisible();
	}

	@Override
	public void zeitraumSelect(List<PdfDocument> items, String title, int year, int month) {
		mZeitraumBtn.setText(title);
		mZeitraumSelectedYear = year;
		mZeitraumSelectedMonth = month;
		splitDocs(items);
		if(isZeitungenScreen())
			fillWithZeitungen();
		if(isBeilagenScreen())
			fillWithBeilagen();
		if(isProspekteScreen())
			fillWithProspekte();			
	}
}
