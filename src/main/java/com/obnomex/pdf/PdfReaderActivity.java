/*
 * Hosts a paged PDF reader: a background task opens the document (a PpdPdfSource for a directory
 * when a PPD template is set, otherwise PDFCore) and loads page media, bookmarks and text search
 * into static fields. fireOnPdfLoadingFinished then groups raw pages into single pages or spreads
 * and feeds them to a ViewPager through PageAdapter. The statics outlive the activity, so a
 * recreated activity showing the same file skips loading, while exit() clears the document, media
 * and bookmark statics. PageAdapter.setPrimaryItem keeps the current raw and logical page indexes
 * and starts page-selection work: overlay sync, HTML5 auto-launch, last-read tracking, PPD
 * prefetch and soft-input mode. Bookmarks go to CloudBookmarkManager when push is enabled and to a
 * local PageGroup otherwise, and PPD download progress arrives through ppdPagePdfReady.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.reader.events.ArticleEventTracker;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.EmptyPageGroup;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cache.PageGroup;
import com.obnomex.p4p.cloud.BookmarkItem;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.html.MediaRepository;
import com.obnomex.p4p.html.PageMedia;
import com.obnomex.p4p.search.PdfRichMediaTracker;
import com.obnomex.p4p.search.RichMediaTracker;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfPageItem;
import com.obnomex.pdf.engine.PdfReaderPageFragment;
import com.obnomex.pdf.engine.PdfSource;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PpdPdfSource;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive2.InteractiveObjectManager;
import com.obnomex.uilib.HorizontalListView;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.TextBitmapRenderer;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Receives PPD page-ready callbacks from PdfPPDService and "evBookmarksUpdated" events from
 * EventBus; both end in overlay and progress-bar refreshes on the UI thread.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PagePdfReadyListener, EventListener
{

	public static final String TAG = PdfReaderActivity.class.getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy only when no LoadPdfTask is running; get() and
	 * fireOnPdfLoadingFinished read the activity through it.
	 */
	private static PdfReaderActivity mInstance = null;

	/** Pdf lib instance. */
	protected static PdfSource mPdfLib = null;
	/**
	 * Static like the document, so tiles survive activity recreation; it is created once in
	 * fireOnPdfLoadingFinished and is not cleared by exit().
	 */
	protected static TileManager mTileManager = null;
	protected static SearchResultAdapter mTextSearchController = null;
	protected static PageMedia mPdfMedia = null;

	/** Pdf document bookmarks. */
	protected static PageGroup mDocBookmarks = null;

	/**
	 * Created in fireOnPdfLoadingFinished, so it stays null until the document has loaded; methods
	 * that dereference it unguarded must only run after that.
	 */
	protected PageAdapter mAdapter;

	/**
	 * Filled only by the insets listener installed in updateSoftInputMode when resize mode is
	 * chosen.
	 */
	protected WindowInsetsCompat mCurrentWindowInsets;

	/**
	 * Returned by setupLayoutOnCreate; a null pager makes onCreate finish the activity at once.
	 */
	protected ViewPager mPager;

	/* Constants defining how the bitmap cut mode is being exited */
	public static final int CUT_MODE_BTN_CANCEL = 0;
	public static final int CUT_MODE_BTN_BOOKMARK = 1;
	public static final int CUT_MODE_BTN_SHARE = 2;

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
	 */
	public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";
	public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";

	/**
	 * Ordered list of what the pager shows: each entry is one raw page, a two-page spread, or a
	 * custom page; rebuilt on each load by the portrait or landscape grouping method.
	 */
	protected List<PdfViewPage> mPages;

	/** Logical page index stored before the pages list is modified. */
	int[] mPreModificationLogicalPageIdx; // either just a single logical page, or a spread

	/**
	 * Created after the adapter in fireOnPdfLoadingFinished; many callers check it for null
	 * because it can be absent before loading ends.
	 */
	protected PdfOverlayAdapter mOverlayController;
	/**
	 * Created lazily on the first media click or gesture event through
	 * createPdfMediaGestureTracker.
	 */
	protected RichMediaTracker mPdfMediaGestureTracker;

	/**
	 * Thumbnail and bookmark sizes in pixels, read from dimension resources in onCreate and
	 * possibly enlarged there to mPdfSinglePageThumbMinPixelWidth.
	 */
	protected int mPdfPageThumbWidth;
	protected int mPdfPageDoubleThumbWidth;
	protected int mPdfPageThumbHeight;
	protected int mPdfPageBookmarkWidth;
	protected int mPdfPageDoubleBookmarkWidth;
	protected int mPdfPageBookmarkHeight;
	/**
	 * Minimum single-page width for thumbnails and bookmarks, read from an integer resource.
	 */
	protected int mPdfSinglePageThumbMinPixelWidth;

	protected TextBitmapRenderer mPhotoDescriptionImageRenderer;
	protected Bitmap mMediaCloseBtnBitmap;
	protected Bitmap[] mMediaIndicatorDots; // index: 0="e", 1="p"

	/**
	 * Decides in fireOnPdfLoadingFinished whether pages are grouped one per entry or into spreads.
	 */
	private boolean mIsPortrait = true;
	/**
	 * Stays false until fireOnPdfLoadingFinished has built pages and adapter;
	 * onRestoreInstanceState defers its work while it is false.
	 */
	private boolean mIsLoaded = false;
	/**
	 * Saved state held back until loading finishes, then replayed by fireOnPdfLoadingFinished and
	 * cleared.
	 */
	private Bundle mStateToRestoreOnLoadingFinished = null;
	/**
	 * Read from a boolean resource; when false, showOverlay, hideOverlay and the back-key overlay
	 * toggle do nothing.
	 */
	protected boolean mOverlayToggleEnabled = true;

	/** Handle to PPD background push for the activity. */
	private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

	/** Controls the PPD download progress bars. */
	protected PpdProgressController mPPDProgressController;

	/**
	 * Drives two copies of the same progress layout, one in the reader and one in the overlay;
	 * either may be missing from the layout, so every access checks for null.
	 */
	public class PpdProgressController
	{
		/**
		 * Set by ppdPagePdfReady to true while at least one page is still not ready, and by
		 * onCreate to false when PPD mode is off.
		 */
		protected boolean ppdReady = false;

		// progress bar in the reader layout
		protected View barView;
		protected ProgressBar progressBar;
		protected TextView progressText;

		// progress bar in the overlay
		protected View overlayBarView;
		protected ProgressBar overlayProgressBar;
		protected TextView overlayProgressText;

		/**
		 * Both bars are located through findViewById on the activity, so this must run after
		 * setContentView; the child views share the same ids inside each bar.
		 */
		public PpdProgressController(int barResId, int overlayBarResId)
		{
			barView = findViewById(barResId);
			if(null != barView)
			{
				progressBar = (ProgressBar) barView.findViewById(R.id.ppdProgressBar);
				progressText = (TextView) barView.findViewById(R.id.ppdProgressTextView);
			}
			overlayBarView = findViewById(overlayBarResId);
			if(null != overlayBarView)
			{
				overlayProgressBar = (ProgressBar) overlayBarView.findViewById(R.id.ppdProgressBar);
				overlayProgressText = (TextView) overlayBarView.findViewById(R.id.ppdProgressTextView);
			}
		}

		/* Hides both bars unless a download is pending; then the overlay bar is shown with the overlay, else the reader bar. */
		public void updateVisibility(boolean isOverlayShown)
		{
			if(!ppdReady)
			{
				if(null != barView)
				{
					barView.setVisibility(View.GONE);
				}
				if(null != overlayBarView)
				{
					overlayBarView.setVisibility(View.GONE);
				}
			}
			else
			{
				if(isOverlayShown)
				{
					if(null != barView)
					{
						barView.setVisibility(View.GONE);
					}
					if(null != overlayBarView)
					{
						overlayBarView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(null != barView)
					{
						barView.setVisibility(View.VISIBLE);
					}
					if(null != overlayBarView)
					{
						overlayBarView.setVisibility(View.GONE);
					}
				}
			}
		}

	}

	/**
	 * Final so the order is fixed: drop a mismatching static document, pre-create hook, sizes,
	 * layout, PPD bars, post-create hook, then either start loading or reuse the already open
	 * document.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInstance = this;
		// A static library left open for a different file than the one this activity shows is
		// discarded before anything is set up, so the statics never mix two documents.
		if(mPdfLib != null && (mPdfLib.getName() == null || !mPdfLib.getName().equals(getPdfFilePath())))
		{
			mPdfLib.setEnabled(true);
			mDocBookmarks = null;
			mPdfLib = null;
			mPdfMedia = null;
		}
		// A fresh activity always starts unloaded, even when the static document is reused.
		mIsLoaded = false;
		mStateToRestoreOnLoadingFinished = null;
		// Runs before any layout exists, so subclass hooks here must not touch views.
		onPdfReaderActivityPreCreate(savedInstanceState);
		mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
		mPdfPageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
		mPdfPageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
		mPdfPageBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
		mPdfPageDoubleBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
		mPdfPageBookmarkHeight = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
		mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
		// enlarge thumbnails and bookmarks to the minimum pixel width, keeping the aspect ratio
		if(mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth)
		{
			// Height scales with the width to keep the aspect ratio; with width 100, height 140
			// and minimum 150, height becomes 140 * 150 / 100 = 210, width 150 and the double
			// width 300.
			mPdfPageThumbHeight = mPdfPageThumbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageThumbWidth;
			mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleThumbWidth = mPdfSinglePageThumbMinPixelWidth << 1;
		}
		if(mPdfSinglePageThumbMinPixelWidth > mPdfPageBookmarkWidth)
		{
			mPdfPageBookmarkHeight = mPdfPageBookmarkHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageBookmarkWidth;
			mPdfPageBookmarkWidth = mPdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleBookmarkWidth = mPdfSinglePageThumbMinPixelWidth << 1;
		}
		mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
		// Subclasses can supply their own layout; the returned pager must already be part of the
		// content view.
		mPager = setupLayoutOnCreate();
		if(mPager == null)
		{
			finish();
			return;
		}
		// The pager's own state is not saved; the page is restored from EXTRA_LOGICAL_PAGE_IDX and
		// the adapter position instead.
		mPager.setSaveEnabled(false);
		mIsPortrait = determineIsPortrait();
		mPPDProgressController = initPPDProgressController();
		// Outside PPD mode both download bars are hidden for good, since ppdPagePdfReady is not
		// expected to fire.
		if(!isPPDMode())
		{
			mPPDProgressController.ppdReady = false;
			if(null != mPPDProgressController.barView)
			{
				mPPDProgressController.barView.setVisibility(View.GONE);
			}
			if(null != mPPDProgressController.overlayBarView)
			{
				mPPDProgressController.overlayBarView.setVisibility(View.GONE);
			}
		}
		// Starts with pan mode and a hidden keyboard; updateSoftInputMode switches modes later per
		// selected page.
		if(getWindow() != null)
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		onPdfReaderActivityPostCreate(savedInstanceState);
		// With no document in memory an async load starts; if the file is missing or the start
		// fails the activity finishes.
		if(mPdfLib == null && !firePdfLoadingStart())
		{
			finish();
			return;
		}
		// A document still open for this same file is reused synchronously, passing
		// savedInstanceState so the adapter can restore its position.
		if(mPdfLib != null)
		{
			fireOnPdfLoadingFinished(true, savedInstanceState);
		}
	}

	/**
	 * Returns null when pages are not built yet or the index is past the end.
	 */
	public PdfViewPage getViewPage(int logicalIdx)
	{
		if(mPages != null && logicalIdx < mPages.size())
		{
			return mPages.get(logicalIdx);
		}
		return null;
	}

	/**
	 * Requires mPages, which exists only after loading finished.
	 */
	public int getViewablePageCount()
	{
		return mPages.size();
	}

	public PdfPageItem[] getAllPdfRawPages()
	{
		return mPdfLib.getPages();
	}

	public PageGroup getBookmarks()
	{
		return mDocBookmarks;
	}

	/**
	 * Moves the pager to the entry holding the given raw page. With one index, a single page or a
	 * spread containing it matches; with two, only the second index is searched. Example: entries
	 * [0], [1,2], [3,4] and request [4] select entry 2. Returns false when nothing matches or
	 * pages are not built.
	 */
	public boolean selectRawPageIdx(int[] rawPagesIdx, boolean animated)
	{
		if(mPages == null)
		{
			return false;
		}
		if(rawPagesIdx.length == 1)
		{
			for(int i = 0; i < mPages.size(); i++)
			{
				PdfViewPage bagItem = mPages.get(i);
				if(bagItem.isCustom())
				{
					continue;
				}
				int[] rawIdx = bagItem.getRawIdxs();
				if(rawIdx.length == 1 && rawIdx[0] == rawPagesIdx[0])
				{
					// The current-page fields are set before paging so they already hold the
					// target when callers read them right after this returns, ahead of the
					// adapter's setPrimaryItem.
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
				else if(rawIdx.length == 2 && (rawIdx[0] == rawPagesIdx[0] || rawIdx[1] == rawPagesIdx[0]))
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
			}
			return false;
		}
		else if(rawPagesIdx.length == 2)
		{
			// A two-index request is resolved through its second index, so [3,4] lands on whatever
			// entry contains raw page 4.
			for(int i = 0; i < mPages.size(); i++)
			{
				PdfViewPage bagItem = mPages.get(i);
				if(bagItem.isCustom())
				{
					continue;
				}
				int[] rawIdx = bagItem.getRawIdxs();
				if(rawIdx.length == 1 && rawIdx[0] == rawPagesIdx[1])
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
				else if(rawIdx.length == 2 && (rawIdx[0] == rawPagesIdx[1] || rawIdx[1] == rawPagesIdx[1]))
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
			}
			return false;
		}
		else if(rawPagesIdx[0] == -1000)
		{
			// A first index of -1000 searches only custom entries and needs an exact match of the
			// whole raw index array.
			for(int i = 0; i < mPages.size(); i++)
			{
				PdfViewPage bagItem = mPages.get(i);
				if(!bagItem.isCustom())
				{
					continue;
				}
				if(Arrays.equals(rawPagesIdx, bagItem.getRawIdxs()))
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
			}
			return false;
		}
		// Arrays of other lengths whose first value is not -1000 select nothing.
		return false;
	}

	/**
	 * Same lookup as selectRawPageIdx but against logical indexes; used for restored state, intent
	 * extras, PDF page links and reselection after list changes.
	 */
	public boolean selectLogicalPageIdx(int[] logicalPageIdx, boolean animated)
	{
		if(mPages == null)
		{
			return false;
		}
		if(logicalPageIdx.length == 1)
		{
			for(int i = 0; i < mPages.size(); i++)
			{
				PdfViewPage bagItem = mPages.get(i);
				if(bagItem.isCustom())
				{
					continue;
				}
				int[] logIdx = bagItem.getLogicalIdxs();
				if(logIdx.length == 1 && logIdx[0] == logicalPageIdx[0])
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
				else if(logIdx.length == 2 && (logIdx[0] == logicalPageIdx[0] || logIdx[1] == logicalPageIdx[0]))
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
			}
			return false;
		}
		else if(logicalPageIdx.length == 2)
		{
			for(int i = 0; i < mPages.size(); i++)
			{
				PdfViewPage bagItem = mPages.get(i);
				if(bagItem.isCustom())
				{
					continue;
				}
				int[] logIdx = bagItem.getLogicalIdxs();
				if(logIdx.length == 1 && logIdx[0] == logicalPageIdx[1])
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
				else if(logIdx.length == 2 && (logIdx[0] == logicalPageIdx[1] || logIdx[1] == logicalPageIdx[1]))
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
			}
			return false;
		}
		else if(logicalPageIdx[0] == -1000)
		{
			for(int i = 0; i < mPages.size(); i++)
			{
				PdfViewPage bagItem = mPages.get(i);
				if(!bagItem.isCustom())
				{
					continue;
				}
				if(Arrays.equals(logicalPageIdx, bagItem.getLogicalIdxs()))
				{
					mCurrRawPagesIdx = bagItem.getRawIdxs();
					mCurrLogicalPagesIdx = bagItem.getLogicalIdxs();
					mCurrLogicalPagesNo = bagItem.getLogicalNos();
					mPager.setCurrentItem(i, animated);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Deliberately handles the restore itself, selecting the saved logical page and overlay state
	 * once pages exist.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{

		// Before loading finishes there are no pages to select, so the bundle is stored and
		// replayed from fireOnPdfLoadingFinished.
		if(!mIsLoaded)
		{
			mStateToRestoreOnLoadingFinished = savedInstanceState;
			return;
		}

		int[] logicalPageIdx = savedInstanceState.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
		if(logicalPageIdx != null)
		{
			selectLogicalPageIdx(logicalPageIdx, false);
		}

		// The overlay is only shown here; a saved false leaves whatever state loading produced.
		if(savedInstanceState.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false))
		{
			showOverlay();
		}

	}

	/**
	 * Back first closes a visible overlay, and otherwise exits the reader unless the current page
	 * reports ready.
	 */
	@Override
	public void onBackPressed()
	{
		if(mOverlayToggleEnabled && isOverlayShown() && null != mOverlayController)
		{
			if(null != mOverlayController)
			{
				mOverlayController.toggleOverlay();
			}
		}
		else if(mAdapter != null && mAdapter.currentPage != null && mAdapter.currentPage.isReady())
		{
			// While the current page reports isReady, the back press is consumed and the reader
			// stays open.
			return;
		}
		else
		{
			// Reached when no adapter or current page exists yet, or the page is not ready.
			exit();
		}
	}

	/**
	 * Set as a side effect of getMaxAllTilesSizeBytes when display density is above 1.6; read by
	 * useRetinaRMicons.
	 */
	private boolean mIsRetinaScreen = false;

	/**
	 * Budget for all cached tiles: the largest of 24000000 bytes, 32 bytes per screen pixel, and
	 * half the maximum heap clamped to int. Example: a 1080x1920 screen gives 66355200, a
	 * 268435456-byte heap gives 134217728, so the result is 134217728.
	 */
	protected int getMaxAllTilesSizeBytes()
	{
		long max = Runtime.getRuntime().maxMemory();
		if(max > Integer.MAX_VALUE)
		{
			max = Integer.MAX_VALUE;
		}
		// Clamping to Integer.MAX_VALUE first keeps the later int cast from wrapping.
		max = max >> 1;
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics disp = new DisplayMetrics();
		display.getMetrics(disp);
		if(disp.density > 1.6f)
		{
			mIsRetinaScreen = true;
		}
		// Four bytes per pixel times eight screen-sized buffers.
		int screenTiles = disp.widthPixels * disp.heightPixels * 4 * 8;
		return Math.max(24000000, Math.max(screenTiles, (int) max));
	}

	/**
	 * A single tile may use a third of the all-tiles budget but never more than 67108864 bytes;
	 * the all-tiles call also refreshes mIsRetinaScreen.
	 */
	protected int getMaxSingleTileSizeBytes()
	{
		int maxAllTiles = getMaxAllTilesSizeBytes() / 3;
		int cacheSize = PdfConfig.DEFAULT_CACHE_SIZE;
		return Math.min(maxAllTiles, Math.min(67108864, 67108864));
	}

	/**
	 * Returns the lazily created renderer for photo descriptions.
	 */
	public TextBitmapRenderer getPhotoDescriptionImageRenderer(PageMedia.BaseMedia media)
	{
		if(null == mPhotoDescriptionImageRenderer)
		{
			mPhotoDescriptionImageRenderer = TextBitmapRenderer.builder(R.layout.pdf_photo_description).build();
		}
		return mPhotoDescriptionImageRenderer;
	}

	/**
	 * Decoded once and kept for the activity's lifetime; every media item gets the same bitmap.
	 */
	public Bitmap getMediaCloseBtnBitmap(PageMedia.BaseMedia media)
	{
		if(mMediaCloseBtnBitmap == null)
		{
			mMediaCloseBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.searchview_cancel);
		}
		return mMediaCloseBtnBitmap;
	}

	/**
	 * Both dot bitmaps are decoded together on first use and cached.
	 */
	public Bitmap[] getMediaIndicatorDotsBitmaps(PageMedia.BaseMedia media)
	{
		if(mMediaIndicatorDots == null)
		{
			mMediaIndicatorDots = new Bitmap[2];
			mMediaIndicatorDots[0] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_e);
			mMediaIndicatorDots[1] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_p);
		}
		return mMediaIndicatorDots;
	}

	/**
	 * Called from onCreate().
	 * Sets the content view and returns the {@link ViewPager} used for the collection display of the {@link PageFragment}.
	 */
	protected ViewPager setupLayoutOnCreate()
	{
		setContentView(R.layout.pdf_reader_activity);
		// Returns null when the layout has no pdfViewPager, which makes onCreate finish.
		return (ViewPager) findViewById(R.id.pdfViewPager);
	}

	/** Should assign the reading direction of the pages collection. */
	protected boolean determineIsPortrait()
	{
		// Subclasses can override to force a reading mode regardless of device orientation.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * With push enabled the cloud manager is asked by page index; otherwise the local group is
	 * checked for the page's first logical index, and a missing group means no bookmark.
	 */
	protected boolean hasBookmark(PdfPageItem p)
	{
		if(AppConfig.pushEnabled)
		{
			return CloudBookmarkManager.get().hasBookmark(getPdfIssueId(), p.getPageIdx());
		}
		else
		{
			if(mDocBookmarks == null)
			{
				return false;
			}
			return mDocBookmarks.hasVariant(p.getLogicalIdxs()[0]);
		}
	}

	/**
	 * True only when every listed raw page is bookmarked; null or empty input and any exception,
	 * such as an index outside the page array, give false.
	 */
	protected boolean hasBookmark(int[] rawIdxs)
	{
		try
		{
			if(rawIdxs == null || rawIdxs.length < 1)
			{
				return false;
			}
			for(int i = 0; i < rawIdxs.length; i++)
			{
				if(!hasBookmark(getAllPdfRawPages()[rawIdxs[i]]))
				{
					return false;
				}
			}
		}
		catch(Throwable e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Must run before PageCache.getInstance() is used in LoadPdfTask.
	 */
	protected void initBookmarksManager()
	{
		PageCache.init(getBaseContext());
	}

	/**
	 * Picks the search backend in order: the server word index in the PDF directory when server
	 * search is enabled and the index exists, then the library's own word index when local search
	 * is enabled; also stores the result in the static controller.
	 */
	protected SearchResultAdapter initTextSearch(PdfSource lib)
	{
		SearchResultAdapter textSearch = null;
		if(isServerTextSearchEnabled())
		{
			WordIndexSearchProvider sp = new WordIndexSearchProvider(getPdfDir(), lib);
			if(sp.hasWordIndex())
			{
				mTextSearchController = textSearch = new SearchResultAdapter(sp);
			}
			else if(isLocalTextSearchEnabled() && lib.hasWordIndex())
			{
				mTextSearchController = textSearch = new SearchResultAdapter(lib);
			}
		}
		else
		{
			if(isLocalTextSearchEnabled() && lib.hasWordIndex())
			{
				mTextSearchController = textSearch = new SearchResultAdapter(lib);
			}
			else
			{
				mTextSearchController = textSearch;
			}
		}
		return mTextSearchController;
	}

	/**
	 * Subclasses can pass other bar ids; both ids may be absent from the layout.
	 */
	protected PpdProgressController initPPDProgressController()
	{
		return new PpdProgressController(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
	}

	/**
	 * Called after the adapter is set in fireOnPdfLoadingFinished, so an override may use it.
	 */
	protected PdfOverlayAdapter initOverlay()
	{
		return new PdfOverlayAdapter();
	}

	/**
	 * Groups raw pages into spreads. Example with six portrait pages 0-5: [0], [1,2], [3,4], [5].
	 * With five pages 0-4 the result is [0], [1,2], [3], [4], because page 3 cannot pair with the
	 * last page. With getPdfLandscape50Zoom every page stays single.
	 */
	protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfSource lib)
	{
		List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
		PdfPageItem single;
		PdfViewPage bag;
		int prevLogicalIdx = 0;
		for(int i = 0; i < lib.getPageCount(); i++)
		{
			single = lib.getPage(i);
			if(getPdfLandscape50Zoom())
			{
				bag = new PdfViewPage(single, prevLogicalIdx);
			}
			else
			{
				PdfPageItem second;
				// Outer pages (first, last or landscape) are never paired, neither as the first nor as the
				// second page of a spread.
				boolean isOuterPage = single.isLandscape() || i == 0 || i == lib.getPageCount() - 1;
				if(isOuterPage)
				{
					bag = new PdfViewPage(single, prevLogicalIdx);
				}
				else if(i + 1 < lib.getPageCount() - 1 && lib.getPage(i + 1).isPortrait())
				{
					// Pairing needs the next page to be portrait and not the last page; the loop
					// index is advanced an extra step so the second page is not added again.
					second = lib.getPage(i + 1);
					bag = new PdfViewPage(single, second, prevLogicalIdx);
					pages.add(bag);
					prevLogicalIdx = bag.getLastLogicalIdx();
					i++;
					continue;
				}
				else
				{
					bag = new PdfViewPage(single, prevLogicalIdx);
				}
			}
			pages.add(bag);
			prevLogicalIdx = bag.getLastLogicalIdx();
		}
		return pages;
	}

	/**
	 * One entry per raw page; each entry continues logical numbering from the previous entry's
	 * last logical index.
	 */
	protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfSource lib)
	{
		List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
		PdfPageItem single;
		PdfViewPage bag;
		int prevLogicalIdx = 0;
		for(int i = 0; i < lib.getPageCount(); i++)
		{
			single = lib.getPage(i);
			bag = new PdfViewPage(single, prevLogicalIdx);
			pages.add(bag);
			prevLogicalIdx = bag.getLastLogicalIdx();
		}
		return pages;
	}

	/**
	 * Starts an adapter update and records the current logical page; callers must follow with
	 * notifyPagesDataChanged, which finishes the update and reselects that page. Returns false for
	 * a position past the end, after the update was already started.
	 */
	public boolean insertPage(int pos, PdfViewPage bag)
	{
		mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
		mAdapter.startUpdate(mPager);
		if(pos <= mPages.size())
		{
			mPages.add(pos, bag);
			return true;
		}
		return false;
	}

	/**
	 * Positions at or below 0 are refused, so the first entry is never removed by position; the
	 * current page is recorded even when nothing is removed.
	 */
	public void removePage(int pos)
	{
		mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
		if(pos <= 0 || pos >= mPages.size())
		{
			return;
		}
		mPages.remove(pos);
	}

	/**
	 * Removes by identity or equals; nothing happens if the page is not in the list.
	 */
	public void removePage(PdfViewPage page)
	{
		mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
		mPages.remove(page);
	}

	/**
	 * Completes a change made by insertPage or removePage; nothing happens before the adapter
	 * exists.
	 */
	public void notifyPagesDataChanged()
	{

		// standard refresh
		if(mAdapter == null)
		{
			return;
		}
		// Closes the update opened in insertPage before the adapter re-queries item positions
		// through getItemPosition.
		mAdapter.finishUpdate(mPager);
		mAdapter.notifyDataSetChanged();

		// reselect pre-modification page, if previously stored
		if(mPreModificationLogicalPageIdx != null)
		{
			selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
		}

	}

	/**
	 *
	 * Indicates if the activity is in portrait reading mode.<br>
	 * Defaults to true, is derived from configuration on create, and can be overridden for custom behaviour if necessary.
	 */
	public boolean isPortrait()
	{
		return mIsPortrait;
	}

	public PageMedia getPdfMedia()
	{
		return mPdfMedia;
	}

	/**
	 * Returns null when the document has no media loaded.
	 */
	public List<PageMedia.BaseMedia> getPdfMediaForPage(int page)
	{
		if(mPdfMedia == null)
		{
			return null;
		}
		else
		{
			return mPdfMedia.getPageMedia(page);
		}
	}

	/**
	 * Does nothing here; subclasses can draw decorations over media rectangles.
	 */
	public void drawRichMediaRectDecoration(Canvas canvas, PageMedia.BaseMedia media, RectF rectF, float alpha)
	{

	}

	/**
	 * onPdfMediaGestureEvent casts the result to PdfRichMediaTracker, so an override must return
	 * that type.
	 */
	public RichMediaTracker createPdfMediaGestureTracker()
	{
		return new PdfRichMediaTracker(this);
	}

	/**
	 * Sends one article event for the first article in the list that has an id, then returns true;
	 * lists with no such article return false and send nothing.
	 */
	public boolean onPdfMediaGestureEvent(List<PageMedia.BaseMedia> list, String prefix)
	{
		if(mPdfMediaGestureTracker == null)
		{
			mPdfMediaGestureTracker = createPdfMediaGestureTracker();
		}
		for(PageMedia.BaseMedia media : list)
		{
			// Throws ClassCastException if createPdfMediaGestureTracker returned another tracker
			// type.
			PdfRichMediaTracker tracker = (PdfRichMediaTracker) mPdfMediaGestureTracker;
			// only articles with an id are tracked
			if(media instanceof PageMedia.ArticleMedia)
			{
				PageMedia.ArticleMedia article = (PageMedia.ArticleMedia) media;
				String articleId = article.getIdString();
				// An empty id string falls back to the "articleId" content value; only a null
				// result skips the article.
				if(articleId == null || articleId.length() <= 0)
				{
					articleId = article.getContentValue("articleId");
				}
				if(articleId != null)
				{
					int pageNo = article.getPage();
					String section = tracker.getResortName(article);
					if(section == null)
					{
						section = "";
					}
					// Title falls back from the "title" content value to the headline and then the
					// teaser; the section is upper-cased and empty when unknown.
					String title = article.getContentValue("title");
					if(title == null || title.length() <= 0)
					{
						title = article.getHeadline();
						if(title == null || title.length() <= 0)
						{
							title = article.getTeaser();
						}
					}
					String sectionUpper = section.toUpperCase();
					if(title != null)
					{
						title = FileSizeFormat.cleanText(title);
					}
					Integer none = 0;
					// The event name is prefix plus "_article" and the time is in whole seconds.
					ArticleEventTracker.getInstance().trackArticleEvent(prefix + "_article", articleId, pageNo, sectionUpper, title,
						System.currentTimeMillis() / 1000L, none, none, none);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The list must hold at least one item; only the first is acted on. Video, URL and Brightcove
	 * media always count as handled and are tracked only when opening worked; articles, HTML5 and
	 * PDF page links are tracked as opened when handled.
	 */
	public boolean onPdfMediaClick(List<PageMedia.BaseMedia> list)
	{
		PageMedia.BaseMedia media;
		boolean handled = false;

		// only ever check the first item in the list
		media = list.get(0);

		if(media != null)
		{

			// Tracking
			if(mPdfMediaGestureTracker == null)
			{
				mPdfMediaGestureTracker = createPdfMediaGestureTracker();
			}

			// play gets the chooser title string used when several video players exist.
			if(media instanceof PageMedia.VideoMedia)
			{
				if(((PageMedia.VideoMedia) media).play(this, getText(R.string.pdf_pick_video_player)))
				{
					mPdfMediaGestureTracker.trackRichMedia(media, false);
				}
				return true;
			}
			else if(media instanceof PageMedia.HtmlArticleMedia || media instanceof PageMedia.ArticleMedia)
			{
				// Without a configured article activity the click is left unhandled.
				if(PdfConfig.INSTANCE.articleActivityClass == null)
				{
					return false;
				}
				handled = PdfArticleViewActivity.showArticle(this, media, mPdfMedia);
			}
			else if(media instanceof PageMedia.Html5Media)
			{
				getPdfMedia();
				handled = PdfHTML5Activity.launch(this, (PageMedia.Html5Media) media);
			}
			else if(media instanceof PageMedia.UrlMedia)
			{
				if(((PageMedia.UrlMedia) media).open(this))
				{
					mPdfMediaGestureTracker.trackRichMedia(media, false);
				}
				return true;
			}
			else if(media instanceof PageMedia.PdfPageMedia)
			{
				PageMedia.PdfPageMedia pdfPageMedia = (PageMedia.PdfPageMedia) media;
				// A PDF page link jumps without animation to its target logical page.
				selectLogicalPageIdx(new int[] { pdfPageMedia.getTargetPage() }, false);
				handled = true;
			}
			else if(media instanceof PageMedia.BrightcoveMedia)
			{
				try
				{
					PageMedia.BrightcoveMedia bcMedia = (PageMedia.BrightcoveMedia) media;
					openUrlInBrowser(bcMedia.getUrl());
					mPdfMediaGestureTracker.trackRichMedia(media, false);
				}
				catch(Throwable e)
				{
					// swallow
				}
				return true;
			}

			// Only the article, HTML5 and PDF page branches reach this point; handled ones are
			// tracked with the open flag set.
			if(handled)
			{
				// notify of media open
				mPdfMediaGestureTracker.trackRichMedia(media, true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts a VIEW intent for the URL; an exception from startActivity is not caught here.
	 */
	public void openUrlInBrowser(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	public SearchResultAdapter getTextSearch()
	{
		return mTextSearchController;
	}

	public TileManager getTileManager()
	{
		return mTileManager;
	}

	public PdfSource getPdfLib()
	{
		return mPdfLib;
	}

	/**
	 * Returns the last created activity, or null after onDestroy cleared it.
	 */
	public static PdfReaderActivity get()
	{
		return mInstance;
	}

	public static PdfSource getLib()
	{
		return mPdfLib;
	}

	public int getPdfPageThumbWidth()
	{
		return mPdfPageThumbWidth;
	}

	public int getPdfDoublePageThumbWidth()
	{
		return mPdfPageDoubleThumbWidth;
	}

	public int getPdfPageThumbHeight()
	{
		return mPdfPageThumbHeight;
	}

	public void showOverlayFromClick()
	{
		showOverlay();
	}

	/**
	 * Requires an overlay controller, a current page and the toggle resource; then shows the
	 * overlay on the current pages, scrolls the thumbnails to the first raw page and sets the
	 * bookmark icon from the current pages' state.
	 */
	public void showOverlay()
	{
		if(null == mOverlayController || getCurrRawPageIdx() == null || !mOverlayToggleEnabled)
		{
			return;
		}
		int[] currRawPageIdx = getCurrRawPageIdx();
		// The controller's own toggle flag can still block showing even after the activity-level
		// checks passed.
		if(currRawPageIdx != null && mOverlayController.overlayToggleEnabled)
		{
			mOverlayController.currentRawPageIdxs = currRawPageIdx;
			mOverlayController.overlayView.setVisibility(View.VISIBLE);
			mOverlayController.notifyDataSetChanged();
			HorizontalListView thumbnailList = mOverlayController.thumbsListView;
			if(thumbnailList != null)
			{
				// Thumbnails are indexed by raw page, so a spread scrolls to its left page.
				thumbnailList.scrollToPosition(mOverlayController.currentRawPageIdxs[0]);
			}
			if(mOverlayController.bookmarkButton != null)
			{
				boolean bookmarked = mOverlayController.isRawPageBookmarked(mOverlayController.currentRawPageIdxs);
				mOverlayController.bookmarkButton.setImageResource(bookmarked ? R.drawable.btn_pdf_bookmark_checked
					: R.drawable.btn_pdf_bookmark_unchecked);
			}
		}
		// Switches the PPD bar to the overlay copy even when the controller refused to show.
		if(mPPDProgressController != null)
		{
			mPPDProgressController.updateVisibility(true);
		}
	}

	public void hideOverlayFromClick()
	{
		hideOverlay();
	}

	/**
	 * Delegates hiding to the controller and moves the PPD bar back to the reader copy.
	 */
	public void hideOverlay()
	{
		if(null == mOverlayController || !mOverlayToggleEnabled)
		{
			return;
		}
		mOverlayController.hideOverlay();
		if(mPPDProgressController != null)
		{
			mPPDProgressController.updateVisibility(false);
		}
	}

	/**
	 * False until the overlay controller exists.
	 */
	public boolean isOverlayShown()
	{
		if(null == mOverlayController)
		{
			return false;
		}
		return mOverlayController.isOverlayVisible();
	}

	/**
	 * Closing from the layout goes through exit(), which also saves the last read page and clears
	 * the statics.
	 */
	public void layoutCloseReader(View closeView)
	{
		exit();
	}

	/**
	 * Toggles rather than hides, matching the back key's overlay handling.
	 */
	public void layoutOverlayBack(View backView)
	{
		if(null != mOverlayController)
		{
			mOverlayController.toggleOverlay();
		}
	}

	public void layoutHideOverlay(View hideView)
	{
		hideOverlay();
	}

	public void layoutShowOverlay(View showView)
	{
		showOverlay();
	}

	/**
	 * Callback called methods.
	 */
	private void fireOnPdfPageSelected(PdfReaderPageFragment fragment, int fragmentPos, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo)
	{
		// Runs once per change of pager position, with order mattering: redraw, subclass hook,
		// overlay sync, HTML5 auto-launch, last-read page, PPD prefetch, soft-input mode. Any
		// exception ends the sequence silently, so later steps are skipped.
		try
		{
			// Schedules a redraw of the newly selected fragment 500 ms later.
			fragment.invalidateDelayed(500);
			onPdfPageSelected(fragment, fragmentPos, rawPageIdx, logicalPageIdx, logicalPageNo);
			if(null != mOverlayController)
			{
				mOverlayController.setCurrentPages(rawPageIdx);
			}
			// Its return value is ignored, so an HTML5 launch does not stop the remaining steps.
			onPdfPageCheckAutoLaunchMedia(fragment, fragmentPos, rawPageIdx, logicalPageIdx, logicalPageNo);
			// Negative issue ids skip last-read storage.
			if(getPdfIssueId() >= 0)
			{
				if(AppConfig.pushEnabled)
				{
					CloudBookmarkManager.get().setLastReadPage(getPdfIssueId(), rawPageIdx[0]);
				}
				if(AppConfig.debug)
				{

				}
			}

			// request the ppd parts of the current pages and of the following ones
			if(mPdfLib != null && mPdfLib instanceof PpdPdfSource && getCurrRawPageIdx() != null)
			{
				// Builds twice as many slots as current pages: the current pages first, then as
				// many raw pages after the highest current one. Example: current [3,4] fills slots
				// with the PPD indexes of raw pages 3, 4, 5 and 6.
				PpdPdfSource lib = (PpdPdfSource) mPdfLib;
				int[] pdfRawIdxs = new int[getCurrRawPageIdx().length * 2];
				boolean ppdRequired = false;
				int maxRawIdx = -1;
				for(int i = 0; i < getCurrRawPageIdx().length; i++)
				{
					pdfRawIdxs[i] = lib.getPpdPageIdx(getCurrRawPageIdx()[i]);
					if(lib.isPpdPageLoaded(pdfRawIdxs[i]))
					{
						// Pages already loaded are marked -1 so only missing pages count toward
						// ppdRequired.
						pdfRawIdxs[i] = -1;
					}
					if(pdfRawIdxs[i] > -1)
					{
						ppdRequired = true;
					}
					if(getCurrRawPageIdx()[i] > maxRawIdx)
					{
						maxRawIdx = getCurrRawPageIdx()[i];
					}
				}
				// maxRawIdx stays -1 only when there are no current pages, in which case no
				// following pages are added.
				if(maxRawIdx > -1)
				{
					for(int i = getCurrRawPageIdx().length; i < getCurrRawPageIdx().length * 2; i++)
					{
						maxRawIdx++;
						pdfRawIdxs[i] = lib.getPpdPageIdx(maxRawIdx);
						if(lib.isPpdPageLoaded(pdfRawIdxs[i]))
						{
							pdfRawIdxs[i] = -1;
						}
						if(pdfRawIdxs[i] > -1)
						{
							ppdRequired = true;
						}
					}
				}
				if(ppdRequired)
				{
					// The whole slot array, including -1 entries, is passed; no request is sent
					// when every slot is -1.
					PdfPPDService.requestPages(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(),
						getPPDZipUrlTemplate(), isSecureDownload(), pdfRawIdxs);
				}
			}

			// align softInputMode with active page's interactive elements
			if(hasCrosswords(fragment.getViewPage()))
			{
				updateSoftInputMode(true);
			}
			else
			{
				updateSoftInputMode(false);
			}

		}
		catch(Exception e)
		{
			// swallow
		}
	}

	/**
	 * True when the left or right page of the entry has an interactive object of type CROSSWORD; a
	 * null entry gives false.
	 */
	private boolean hasCrosswords(PdfViewPage page)
	{
		if(page == null)
			return false;

		if(page.getLeftPage() != null)
		{
			InteractiveObjectManager.PageObjects o = InteractiveObjectManager.getInstance().getPageObjects(page.getLeftPage().getPageIdx());
			if(o == null)
				return false;

			for(InteractiveObject obj : o.objects)
			{
				if(obj.getType() == InteractiveObject.ObjectType.CROSSWORD)
					return true;
			}
		}

		if(page.getRightPage() != null)
		{
			InteractiveObjectManager.PageObjects o = InteractiveObjectManager.getInstance().getPageObjects(page.getRightPage().getPageIdx());
			if(o == null)
				return false;

			for(InteractiveObject obj : o.objects)
			{
				if(obj.getType() == InteractiveObject.ObjectType.CROSSWORD)
					return true;
			}
		}

		return false;
	}

	/**
	 * Custom pages get only the subclass hook, none of the PDF page work.
	 */
	private void fireOnCustomPageSelected(PageFragment fragment, int fragmentPos)
	{
		onCustomPageSelected(fragment, fragmentPos);
	}

	/**
	 * A subclass returning true from onLastPageSelected takes over; otherwise only preview mode
	 * reacts, by showing its dialog on the UI thread.
	 */
	private void fireOnLastPageSelected(PageFragment fragment)
	{
		if(onLastPageSelected(fragment))
		{
			return;
		}
		if(isPdfPreviewMode())
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					getPreviewModeDialog().show();
				}
			});
		}
	}

	/**
	 * Completes loading on the UI thread, either straight from onCreate with the saved bundle or
	 * from LoadPdfTask with null. Failure finishes the activity. Success builds pages, tile
	 * manager, adapter and overlay, selects the start page, then replays any deferred saved state.
	 */
	protected void fireOnPdfLoadingFinished(boolean success, Bundle intent)
	{
		if(!success)
		{
			finish();
			return;
		}

		// Orientation was fixed in onCreate, so a rotation that recreates the activity regroups
		// pages.
		if(mIsPortrait)
		{
			mPages = pdfProcessPagesForPortrait(mPdfLib);
		}
		else
		{
			mPages = pdfProcessPagesForLandscape(mPdfLib);
		}
		// Created once and then shared through the static field by later activities.
		if(mTileManager == null)
		{
			mTileManager = new TileManager(getPdfDir(), getMaxAllTilesSizeBytes(), getMaxSingleTileSizeBytes());
		}

		PdfView.clearOverlay();
		// The bundle lets the adapter restore its saved position from STATE_VIEW_PAGE_IDX.
		mAdapter = new PageAdapter(intent);
		mPager.setAdapter(mAdapter);

		mOverlayController = initOverlay();

		// reset the tiles of every raw page
		synchronized(mTileManager)
		{
			// Drops tiles of every raw page under the manager's lock so no stale tiles from an
			// earlier session are drawn.
			for(int i = get().getAllPdfRawPages().length - 1; i >= 0; i--)
			{
				mTileManager.releasePageTiles(i, null);
			}
		}

		// Process intent for extras
		if(getIntent() != null)
		{
			// Start page precedence: a logical index extra, then a raw index extra, then raw page
			// 0.
			if(getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
			{
				selectLogicalPageIdx(new int[] { getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0) }, false);
			}
			else if(getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
			{
				selectRawPageIdx(new int[] { getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0) }, false);
			}
			else
			{
				selectRawPageIdx(new int[] { 0 }, false);
			}
			// Needs a current page, which the selection above has just set.
			trackOpeningIssue();
		}

		// Indicates that the system is ready
		mIsLoaded = true;

		// If saveInstanceState is pending
		if(mStateToRestoreOnLoadingFinished != null)
		{
			// Replayed after the intent's start page, so a saved page wins over the intent's.
			onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
		}
		mStateToRestoreOnLoadingFinished = null;

		if(null != mOverlayController) // if there is no overlay controller, no refresh needed
		{
			// Refreshed at once and again after 1000 ms; the delayed run swallows errors,
			// including a missing controller.
			mOverlayController.refreshCurrentPages();
		}

		mPager.postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					mOverlayController.refreshCurrentPages();
				}
				catch(Throwable t)
				{
					// swallow
				}
			}
		}, 1000);

		// Subclass hook, called only on success since failure returned early.
		onPdfLoadingFinished(success);
	}

	/**
	 * Empty hooks for subclasses; the pre-create one runs before the layout exists, the
	 * post-create one after layout and PPD bars are set up.
	 */
	protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState)
	{

	}

	protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState)
	{

	}

	protected void onPdfPageSelected(PdfReaderPageFragment fragment, int fragmentPosition, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo)
	{

	}

	protected void onCustomPageSelected(PageFragment fragment, int fragmentPosition)
	{

	}

	protected boolean onLastPageSelected(PageFragment fragment)
	{
		return false;
	}

	protected void onBookmarkAdded(CacheEntry entry)
	{

	}

	protected void onBookmarkRemoved(int[] rawIdx)
	{

	}

	/**
	 * Returns false when the path does not exist or anything throws; the path may be a directory,
	 * which pdfLoadLibInstanceForFile handles for PPD documents.
	 */
	protected boolean firePdfLoadingStart()
	{
		try
		{
			File pdfFile = new File(getPdfFilePath());
			if(!pdfFile.exists())
			{
				return false;
			}
			// The task is kept so onDestroy can tell that a load is still running.
			mPdfLoadingTask = new LoadPdfTask();
			mPdfLoadingTask.execute(pdfFile);
			pdfLoadingStart();
			return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	protected void onPdfLoadingFinished(boolean success)
	{

	}

	/**
	 * Saves the last read page to the cloud, shuts the cloud manager down, and in all cases clears
	 * the document and media statics so the next onCreate loads again before finishing.
	 */
	@Override
	public void exit()
	{
		try
		{
			if(mPdfLib != null)
			{
				mPdfLib.setEnabled(true);
			}
			mDocBookmarks = null;
			if(AppConfig.pushEnabled)
			{
				// Throws when no current page exists; the catch only logs it and the finally block
				// still runs.
				CloudBookmarkManager.get().setLastReadPage(getPdfIssueId(), getCurrRawPageIdx()[0]);
				CloudBookmarkManager.get().shutdown();
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			mPdfLib = null;
			mPdfMedia = null;
			finish();
		}
	}

	/**
	 * Launches the first HTML5 media found on any displayed raw page and returns the launch
	 * result; false when none exists.
	 */
	protected boolean onPdfPageCheckAutoLaunchMedia(PdfReaderPageFragment pageFragment, int pageIdx, int[] rawIdxs,
													final int[] logicalIdxs, int[] logicalNos)
	{
		List<PageMedia.BaseMedia> allMediaOnPage;
		PageMedia.BaseMedia media;
		for(int i = 0; i < rawIdxs.length; i++)
		{
			allMediaOnPage = pageFragment.getMediaItems(rawIdxs[i]);
			if(allMediaOnPage != null)
			{
				for(int j = 0; j < allMediaOnPage.size(); j++)
				{
					media = allMediaOnPage.get(j);
					if(media instanceof PageMedia.Html5Media)
					{
						getPdfMedia();
						return PdfHTML5Activity.launch(this, (PageMedia.Html5Media) media);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Opens the document off the UI thread; only onPostExecute publishes the library to mPdfLib,
	 * while media, bookmarks and search are written during the background run.
	 */
	public class LoadPdfTask extends AsyncTask<File, Void, Boolean>
	{

		/**
		 * Held until onPostExecute so mPdfLib is set on the UI thread.
		 */
		PdfSource loadedLib = null;

		/**
		 * Any exception turns into a false result, which makes the activity finish.
		 */
		@Override
		protected Boolean doInBackground(File... src)
		{
			try
			{
				File file = src[0];
				loadedLib = pdfLoadLibInstanceForFile(file);
				if(loadedLib == null)
				{
					return false;
				}
				// Media are read from the library's cache directory, and the repository is rooted
				// at its parent.
				if(getPdfHasMedia())
				{
					MediaRepository.init(loadedLib.getCacheDir().getParentFile());
					mPdfMedia = MediaRepository.loadPageMedia(loadedLib.getCacheDir());
				}

				// Local bookmarks only: the group is loaded from PageCache when none is loaded yet
				// and a prefix exists; in every other case an EmptyPageGroup is assigned.
				if(!AppConfig.pushEnabled)
				{
					if(mDocBookmarks == null && getPdfBookmarksPreffix() != null)
					{
						initBookmarksManager();
						mDocBookmarks = PageCache.getInstance().loadGroup(getPdfBookmarksPreffix());
					}
					else
					{
						mDocBookmarks = new EmptyPageGroup();
					}
				}

				mTextSearchController = initTextSearch(loadedLib);

				return true;
			}
			catch(Throwable t)
			{
				return false;
			}
		}

		/**
		 * On failure all document statics are cleared before fireOnPdfLoadingFinished finishes the
		 * activity.
		 */
		@Override
		protected void onPostExecute(Boolean success)
		{
			if(success)
			{
				mPdfLib = loadedLib;
			}
			else
			{
				mDocBookmarks = null;
				mPdfLib = null;
				mPdfMedia = null;
			}
			fireOnPdfLoadingFinished(success, null);
			// Cleared last, so onDestroy skips its cleanup while a load is in flight.
			mPdfLoadingTask = null;
		}

	}

	/**
	 * A directory with a PPD zip template opens as a PpdPdfSource and starts its download;
	 * anything else opens through PDFCore. Returns null when opening fails.
	 */
	protected PdfSource pdfLoadLibInstanceForFile(File file)
	{
		// A plain file goes to PDFCore even when a PPD template is configured.
		if(file.isDirectory() && getPPDZipUrlTemplate() != null)
		{
			PpdPdfSource lib = new PpdPdfSource(file);
			if(!lib.open())
			{
				return null;
			}
			PdfPPDService.startPdfDownload(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(),
				getPPDZipUrlTemplate(), isSecureDownload(), true);
			return lib;
		}
		String path = file.getAbsolutePath();
		int cacheSize = PdfConfig.DEFAULT_CACHE_SIZE;
		PDFCore lib = new PDFCore(path, 64);
		if(!lib.isOpened())
		{
			return null;
		}
		return lib;
	}

	protected void pdfLoadingStart()
	{

	}

	/**
	 * Saves the logical page for onRestoreInstanceState and the adapter position for the next
	 * PageAdapter constructor.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
		outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
		if(mAdapter != null)
		{
			outState.putInt(STATE_VIEW_PAGE_IDX, mAdapter.currentPosition);
		}
	}
	public static final String STATE_VIEW_PAGE_IDX = "viewPageIdx";

	/**
	 * While a load task is running, the instance pointer and interactive objects are left alone.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mPdfLoadingTask == null)
		{
			mInstance = null;
			try
			{
				if(mPdfLib == null)
				{
					// A null library means exit() ran, so all interactive objects are saved; if
					// saving fails the process is ended.
					if(!InteractiveObjectManager.getInstance().saveAllAndExit())
					{
						System.exit(0);
					}
				}
				else
				{
					InteractiveObjectManager.getInstance().setSelection(null, null);
				}
			}
			catch(Throwable t)
			{
				// Swallow
			}
		}
		try
		{
			// Runs on every destroy, independent of the loading state.
			GalleryRect g = GalleryRect.getCurrent();
			if(g != null)
			{
				g.clear();
			}
		}
		catch(Throwable t)
		{

		}
	}

	/**
	 * Only request 8922 with a nonzero result is taken when an overlay controller exists;
	 * everything else goes to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		boolean handled = false;
		if(null != mOverlayController)
		{
			// the result code carries the selected page index plus one
			if(requestCode == 8922 && resultCode != 0)
			{
				// Result 5 selects page 4; Activity.RESULT_OK (-1) gives -2 and is passed on to
				// the base class.
				int pageIdx = resultCode - 1;
				if(pageIdx >= 0)
				{
					mOverlayController.selectPage(pageIdx, false);
					handled = true;
				}
			}
		}
		if(!handled)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Adds a cut-out bitmap as a bookmark on a background task with a blocking progress dialog.
	 */
	public void setBookmark(PdfPageItem item, Bitmap b)
	{
		new BookmarkAddTask(b, item).execute((Void) null);
	}

	/**
	 * With push enabled the bitmap becomes a cloud cut-out; otherwise it is scaled to bookmark
	 * size and saved in the local group.
	 */
	public class BookmarkAddTask extends AsyncTask<Void, Void, Boolean>
	{
		Bitmap b;
		int rawPageIdx;
		PdfPageItem item;

		public BookmarkAddTask(Bitmap b, PdfPageItem item)
		{
			this.b = b;
			// Holds the item's first logical index, which is the key passed to saveEntry.
			this.rawPageIdx = item.getLogicalIdxs()[0];
			this.item = item;
		}

		@Override
		protected void onPreExecute()
		{
			showBlockingProgress(R.string.pdf_bookmark_adding);
		}

		/**
		 * Returns false when no local group exists or saving throws.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			if(AppConfig.pushEnabled)
			{
				BookmarkItem item = CloudBookmarkManager.getFactory().createCutOut(b, getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(), this.item.getPageIdx());
				return CloudBookmarkManager.get().addBookmark(item);
			}
			else
			{
				if(mDocBookmarks == null)
				{
					return false;
				}
				try
				{
					int bWidth = mPdfPageBookmarkWidth;
					int bHeight = mPdfPageBookmarkHeight;
					int bitmapWidth = b.getWidth();
					int bitmapHeight = b.getHeight();
					// Wider-than-tall bitmaps use the double bookmark width.
					if(bitmapWidth > bitmapHeight)
					{
						bWidth = mPdfPageDoubleBookmarkWidth;
					}
					// Scales to fit the bookmark box keeping the aspect ratio. Example with box
					// 240x170: a 600x400 bitmap has ratio 1.5, which is at least 240/170, so it
					// becomes 240x160.
					if(bitmapWidth > bWidth || bitmapHeight > bHeight)
					{
						if((float) bitmapWidth / (float) bitmapHeight >= (float) bWidth / (float) bHeight)
						{
							bitmapHeight = bitmapHeight * bWidth / bitmapWidth;
							bitmapWidth = bWidth;
						}
						else
						{
							bitmapWidth = bitmapWidth * bHeight / bitmapHeight;
							bitmapHeight = bHeight;
						}
						b = Bitmap.createScaledBitmap(b, bitmapWidth, bitmapHeight, true);
					}
					// onBookmarkAdded runs on the background thread here.
					CacheEntry entry = mDocBookmarks.saveEntry(b, this.rawPageIdx);
					if(entry != null)
					{
						onBookmarkAdded(entry);
					}
					return entry != null;
				}
				catch(Throwable t)
				{
					return false;
				}
			}
		}

		/**
		 * Shows the added message whatever the result was.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			hideBlockingProgress();
			showMsgOkDialog(0, R.string.pdf_bookmark_added, R.string.OK, null);
		}
	}

	/**
	 * Null until the adapter has a valid position inside the page list.
	 */
	public PdfViewPage getCurrentViewPage()
	{
		if(mAdapter != null && mAdapter.currentPosition >= 0 && mAdapter.currentPosition < mPages.size())
		{
			return mPages.get(mAdapter.currentPosition);
		}
		return null;
	}

	public WindowInsetsCompat getCurrentWindowInsets()
	{
		return mCurrentWindowInsets;
	}

	/**
	 * With push enabled each raw page is bookmarked in the cloud without progress UI; otherwise a
	 * SetBookmarkTask renders page images and hides the progress when done.
	 */
	public void setBookmark(int[] rawIdx)
	{
		if(AppConfig.pushEnabled)
		{
			for(int i = 0; i < rawIdx.length; i++)
			{
				CloudBookmarkManager.get().setBookmark(getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(), rawIdx[i]);
			}
			return;
		}
		if(mDocBookmarks == null)
		{
			return;
		}
		showBlockingProgress(R.string.pinboardSetTask);
		// The task starts rendering in its constructor; the field lets it be reached while
		// callbacks are pending.
		mCurrSetBookmarkTask = new SetBookmarkTask(rawIdx);
	}

	/**
	 * Locally, every logical index of each raw page is removed; afterwards the subclass hook runs
	 * and the overlay refreshes on the UI thread.
	 */
	protected void unsetBookmark(int[] rawIdx)
	{
		if(AppConfig.pushEnabled)
		{
			for(int i = 0; i < rawIdx.length; i++)
			{
				CloudBookmarkManager.get().unsetBookmark(getPdfIssueId(), rawIdx[i]);
			}
		}
		else
		{
			if(mDocBookmarks == null)
			{
				return;
			}
			PdfPageItem item;
			int[] logicalIdxs;
			for(int i = 0; i < rawIdx.length; i++)
			{
				item = getAllPdfRawPages()[rawIdx[i]];
				logicalIdxs = item.getLogicalIdxs();
				for(int j = 0; j < logicalIdxs.length; j++)
				{
					mDocBookmarks.removeVariant(logicalIdxs[j]);
				}
			}
		}
		onBookmarkRemoved(rawIdx);
		// Posted to the UI thread because callers may run elsewhere.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(null != mOverlayController)
				{
					mOverlayController.refreshCurrentPages();
				}
			}
		});
	}

	/**
	 * Fragment pager over mPages: custom entries get subclass fragments, others a
	 * PdfReaderPageFragment carrying its position.
	 */
	protected class PageAdapter extends FragmentStatePagerAdapter
	{

		/**
		 * Starts at -1 or at the position restored from the bundle. A restored position counts as
		 * already selected, so landing on that same position fires no selection events.
		 */
		int currentPosition = -1;
		PageFragment currentPage;

		public PageAdapter(Bundle bundleIntent)
		{
			super(getSupportFragmentManager());
			if(bundleIntent != null)
			{
				if(bundleIntent != null && bundleIntent.containsKey(STATE_VIEW_PAGE_IDX))
				{
					currentPosition = bundleIntent.getInt(STATE_VIEW_PAGE_IDX);
				}
			}
		}

		@Override
		public int getCount()
		{
			return getViewablePageCount();
		}

		/**
		 * Lets each fragment locate its entry in the changed page list so fragments survive
		 * inserts and removals; objects that are not PageFragment are dropped.
		 */
		@Override
		public int getItemPosition(Object object)
		{
			if(object instanceof PageFragment)
			{
				return ((PageFragment) object).findItemPosition(mPages);
			}
			else
			{
				return POSITION_NONE;
			}
		}

		/**
		 * The pager calls this repeatedly; the current-page fields refresh each time, while
		 * selection events, move callbacks and the last-page check fire only on a changed
		 * position.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			// Compared before currentPosition is overwritten so the change is detected.
			boolean newPosition = currentPosition != position;
			currentPosition = position;
			PageFragment oldPage = currentPage;
			currentPage = (PageFragment) object;
			if(object instanceof PdfReaderPageFragment)
			{
				PdfReaderPageFragment f = (PdfReaderPageFragment) object;
				if(f.getViewPage() != null)
				{
					mCurrRawPagesIdx = f.getViewPage().getRawIdxs();
					mCurrLogicalPagesIdx = f.getViewPage().getLogicalIdxs();
					mCurrLogicalPagesNo = f.getViewPage().getLogicalNos();
				}
				if(newPosition)
				{
					fireOnPdfPageSelected(f, position, getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
				}
			}
			else
			{
				if(currentPage.getViewPage() != null)
				{
					mCurrRawPagesIdx = currentPage.getViewPage().getRawIdxs();
					mCurrLogicalPagesIdx = currentPage.getViewPage().getLogicalIdxs();
					mCurrLogicalPagesNo = currentPage.getViewPage().getLogicalNos();
				}
				if(newPosition)
				{
					fireOnCustomPageSelected(currentPage, position);
				}
			}
			if(newPosition)
			{
				if(oldPage != null)
				{
					oldPage.onPageMoveFrom(currentPage);
				}
				if(currentPage != null)
				{
					currentPage.onPageMoveTo(oldPage);
				}
				// Reaching the final entry triggers fireOnLastPageSelected.
				if(position >= getCount() - 1)
				{
					fireOnLastPageSelected(currentPage);
				}
			}
		}

		/**
		 * getCustomFragment returns null unless a subclass supplies custom fragments.
		 */
		@Override
		public Fragment getItem(int page)
		{
			PdfViewPage bag = mPages.get(page);
			if(bag.isCustom())
			{
				return getCustomFragment(page, bag);
			}
			return getFragment(page);
		}

	}

	protected PageFragment getCustomFragment(int position, PdfViewPage bagItem)
	{
		return null;
	}

	/**
	 * The fragment reads its position from the "pageFragmentIdx" argument; an exception while
	 * building gives null.
	 */
	protected PdfReaderPageFragment getFragment(int position)
	{
		int defaultIndex = PdfReaderPageFragment.DEFAULT_INDEX;
		PdfReaderPageFragment f;
		try
		{
			f = new PdfReaderPageFragment();
			Bundle args = new Bundle();
			args.putInt("pageFragmentIdx", position);
			f.setArguments(args);
		}
		catch(Exception e)
		{
			f = null;
		}
		return f;
	}

	protected boolean mOpeningIssueTracked = false;

	/**
	 * Tracks the issue once, with a 1-based page number from the first current raw page; on an
	 * exception the flag stays false so a later call tries again.
	 */
	protected void trackOpeningIssue()
	{
		if(mOpeningIssueTracked)
		{
			return;
		}
		else
		{
			try
			{
				int[] raw = getCurrRawPageIdx();
				int pageNo = raw[0] + 1;
				App.getInstance().getTracker().trackIssueOpened(getPdfIssueId(), getPdfGroupId(), pageNo, "pdf");
				mOpeningIssueTracked = true;
			}
			catch(Throwable t)
			{
				// Swallow
			}
		}
	}

	/**
	 * Waits delayMillis on the pager, then passes the same delay to the current page's
	 * invalidateDelayed; errors such as a missing adapter are swallowed.
	 */
	public void postInvalidate(final int delayMillis)
	{
		if(mPager != null)
		{
			mPager.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mAdapter.currentPage.invalidateDelayed(delayMillis);
					}
					catch(Throwable t)
					{

					}

				}
			}, delayMillis);
		}
	}

	public PdfOverlayAdapter getOverlayController()
	{
		return mOverlayController;
	}

	/**
	 * Ready flags go to the library on the calling thread; the bars are updated on the UI thread.
	 */
	@Override
	public void ppdPagePdfReady(int absRawIdx, int pageCount, final boolean[] readyFlags)
	{
		if(mPdfLib != null && mPdfLib instanceof PpdPdfSource)
		{
			((PpdPdfSource) mPdfLib).setPagesReady(readyFlags);
		}
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Holds the 1-based position of the last ready flag, or 1 when none is set.
				// Example: flags T,T,F,T,F give 4 and the text "4 / 5".
				int lastReadyPageIdx = 1;
				for(int i = 0; i < readyFlags.length; i++)
				{
					if(readyFlags[i])
					{
						lastReadyPageIdx = i + 1;
					}
				}
				if(mPPDProgressController != null)
				{
					// True while the last ready position is below the total, so bars stay shown
					// until the final page is ready.
					mPPDProgressController.ppdReady = lastReadyPageIdx < readyFlags.length;
					String data = lastReadyPageIdx + " / " + readyFlags.length;
					if(mPPDProgressController.progressBar != null)
					{
						mPPDProgressController.progressBar.setMax(readyFlags.length);
						mPPDProgressController.progressBar.setProgress(lastReadyPageIdx);
					}
					if(mPPDProgressController.overlayProgressBar != null)
					{
						mPPDProgressController.overlayProgressBar.setMax(readyFlags.length);
						mPPDProgressController.overlayProgressBar.setProgress(lastReadyPageIdx);
					}
					if(mPPDProgressController.progressText != null)
					{
						mPPDProgressController.progressText.setText(data);
					}
					if(mPPDProgressController.overlayProgressText != null)
					{
						mPPDProgressController.overlayProgressText.setText(data);
					}
					mPPDProgressController.updateVisibility(isOverlayShown());
				}
				if(isOverlayShown() && mOverlayController != null)
				{
					mOverlayController.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * In PPD mode a page receiver is registered and the download started on each start; onStop
	 * unregisters it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if(isPPDMode())
		{
			mPPDBroadcastReceiver = PdfPPDService.registerPageReceiver(this, getPdfFile(), this);
			PdfPPDService.startPdfDownload(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(),
				getPPDZipUrlTemplate(), isSecureDownload(), true);
		}
		if(mPPDProgressController != null)
		{
			mPPDProgressController.updateVisibility(isOverlayShown());
		}
	}

	/**
	 * Bookmark update events arrive in uiEvent; they are ignored while the activity is not
	 * resumed.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		EventBus.subscribe("evBookmarksUpdated", this);
	}

	/**
	 * The receiver reference is cleared after unregistering, so a second stop does not unregister
	 * again.
	 */
	@Override
	protected void onStop()
	{
		try
		{

			super.onStop();
			if(mPPDBroadcastReceiver != null)
			{
				unregisterReceiver(mPPDBroadcastReceiver);
				mPPDBroadcastReceiver = null;
			}
		}
		catch(Throwable t)
		{
			// swallow unregistering closed BroadcastReceivers
		}
	}

	/**
	 * Subclasses return true to allow resize mode on crossword pages.
	 */
	public boolean windowSoftInputAdjustResizeCrosswordsPageOnly()
	{
		return false;
	}

	public boolean pdfView2FingerTapOverride(PdfView v)
	{
		return false;
	}

	/**
	 * Hook for subclasses to handle a long press on a PdfView.
	 */
	public boolean pdfViewLongPressOverride(PdfView v)
	{
		return false;
	}

	public void onPdfViewCutModeFinished()
	{
		;
	}

	public boolean pdfViewCutModeBtnOverride(int btn)
	{
		return false;
	}

	/**
	 * These calls need the adapter, which exists only after loading; rect mode calls release on
	 * the current PDF fragment, free-shape mode calls refresh, and both return false for other
	 * fragment types.
	 */
	public boolean initCutRectMode()
	{
		if(mAdapter.currentPage != null && mAdapter.currentPage instanceof PdfReaderPageFragment)
		{
			((PdfReaderPageFragment) mAdapter.currentPage).release();
			return true;
		}
		return false;
	}

	public boolean initCutFreeShapeMode()
	{
		if(mAdapter.currentPage != null && mAdapter.currentPage instanceof PdfReaderPageFragment)
		{
			((PdfReaderPageFragment) mAdapter.currentPage).refresh();
			return true;
		}
		return false;
	}

	public boolean isCutModeActive()
	{
		if(mAdapter.currentPage != null && mAdapter.currentPage instanceof PdfReaderPageFragment)
		{
			return ((PdfReaderPageFragment) mAdapter.currentPage).isPdfBusy();
		}
		return false;
	}

	/**
	 * Resize mode needs both a crossword page and the subclass hook; every other case uses pan
	 * mode.
	 */
	public void updateSoftInputMode(boolean isResize)
	{
		if(getWindow() != null)
		{
			if(isResize && windowSoftInputAdjustResizeCrosswordsPageOnly())
			{ // force resize when crosswords are present
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The listener keeps the latest insets for getCurrentWindowInsets and passes them
				// on unchanged.
				ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(),
					new OnApplyWindowInsetsListener() {
					    @Override
					    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
							mCurrentWindowInsets = insets;

							return ViewCompat.onApplyWindowInsets(v, insets);
					    }
					}
				);
			}
			else
			{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// hide keyboard
				if(isResize == false)
				{
					// The keyboard is hidden only for pages without crosswords, not when resize
					// was refused by the hook.
					try
					{
						hideKeyboard(getWindow().getDecorView());
					}
					catch(Exception e)
					{

					}
				}

			}
		}
	}

	/**
	 * Reflects the density seen by the last getMaxAllTilesSizeBytes call.
	 */
	public boolean useRetinaRMicons()
	{
		return mIsRetinaScreen;
	}

	/**
	 * Renders each raw page to its bookmark entry file and waits for a callback per file before
	 * ending the blocking progress.
	 */
	public class SetBookmarkTask implements PageFileListener
	{

		final PdfReaderActivity reader = PdfReaderActivity.this;

		List<File> pendingFiles = new ArrayList<File>();
		int[] rawPageIdxs;

		public SetBookmarkTask(int[] rawIdxs)
		{
			// init
			this.rawPageIdxs = rawIdxs;
			// create pending list
			int rawIdx;
			int logicalIdx;
			CacheEntry entry;
			PdfPageItem item;
			File bmFile;
			// Entries that cannot be created or have no file are skipped, so only successful ones
			// are awaited.
			for(int i = 0; i < rawIdxs.length; i++)
			{
				item = getAllPdfRawPages()[rawIdxs[i]];
				rawIdx = rawIdxs[i];
				logicalIdx = item.getLogicalIdxs()[0];
				entry = mDocBookmarks.createEntry(null, logicalIdx);
				if(entry == null)
				{
					continue; // fail
				}
				bmFile = entry.getFile();
				if(bmFile == null)
				{
					continue; // fail
				}
				pendingFiles.add(bmFile);
				// Landscape pages use the double bookmark width; output is PNG at quality 100 with
				// this task as listener.
				getTileManager().renderPageToFile(rawIdx, item.isLandscape() ? mPdfPageDoubleBookmarkWidth : mPdfPageBookmarkWidth, mPdfPageBookmarkHeight, bmFile, Bitmap.CompressFormat.PNG, 100, this);
				onBookmarkAdded(entry);
			}
		}

		/**
		 * Synchronized so callbacks do not interleave on pendingFiles. A null file ends the task
		 * with the hide runnable, and later callbacks are ignored once the lists are null.
		 */
		@Override
		public synchronized void onPageFile(File file, int rawIdx, int outputWidth)
		{
			if(file == null)
			{
				mCurrSetBookmarkTask = null;
				hideBlockingProgress();
				runOnUiThread(new OverlayHideRunnable(this));
				pendingFiles = null;
				rawPageIdxs = null;
				return;
			}
			if(pendingFiles == null)
			{
				return;
			}
			Iterator<File> i = pendingFiles.iterator();
			File nextFile;
			while(i.hasNext())
			{
				nextFile = i.next();
				if(file.equals(nextFile))
				{
					i.remove();
				}
			}
			// The last file received clears the task and runs the show runnable on the UI thread.
			if(pendingFiles.isEmpty())
			{
				mCurrSetBookmarkTask = null;
				hideBlockingProgress();
				runOnUiThread(new OverlayShowRunnable(this));
			}
		}
	}

	/**
	 * Non-null while a bookmark render or a document load is in progress.
	 */
	protected PdfReaderActivity.SetBookmarkTask mCurrSetBookmarkTask = null;
	protected PdfReaderActivity.LoadPdfTask mPdfLoadingTask = null;

	/**
	 * Returns false while the activity is not resumed; otherwise every event is reported as
	 * handled, and bookmark updates refresh the overlay.
	 */
	@Override
	public boolean uiEvent(String eventType, final Object data)
	{
		if(!isResumedAux())
		{
			return false;
		}
		if(eventType.equals("evBookmarksUpdated"))
		{
			if(null != mOverlayController)
			{
				mOverlayController.refreshCurrentPages();
			}
		}
		return true;
	}

}
