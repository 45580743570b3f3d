/*
 * Shows one main issue as a home screen tile, with its cover, name and release date, plus a button
 * whose label and click action follow the user's access and the issue's download state. The
 * fragment's arguments carry an index into getMainDocs(), and getDocSet turns it into the doc set
 * lazily. onCreateView binds the views and then calls loadData. onResume subscribes to the
 * EventBus under the issue's zip event name and "evDocAccessUpdated", and uiEvent routes those
 * events to setupZipState and docAccessUpdated. The cover bitmap may arrive later through
 * thumbAvailable, which fades it in.
 */
package com.obnomex.swmh;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.thumbs.ThumbRequest;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import de.tortador.pnpdigital.R;

import java.text.SimpleDateFormat;

public class MainDocFragment extends BaseDocFragment implements View.OnClickListener, ThumbListener, EventListener {
	/**
	 * Smallest-width threshold in dp: at or below it, a phone in portrait with no supplements gets
	 * left-aligned titles.
	 */
	private static final int DEVICE_7_INCH_SCREEN_SW = 535;
	/**
	 * SimpleDateFormat is not thread-safe, so calls to these shared static instances must stay on
	 * one thread.
	 */
	public static final SimpleDateFormat SDF_COVER_DAY = new SimpleDateFormat("EEEE");
	public static final SimpleDateFormat SDF_COVER_DATE = new SimpleDateFormat("dd.MMMM yyyy");

	protected ImageView mCover;
	protected TextView mMainDocTitle1;
	protected TextView mMainDocTitle2;
	protected TextView mMainDocTitle3;
	protected TextView mBuyBtn;
	protected TextView mShowRegionalsBtn;
	/**
	 * Stays -1 until getDocSet reads the index from the arguments.
	 */
	protected int mMainDocIdx = -1;
	/**
	 * Set in getDocSet when the issue has at least one supplement issue; it decides the title
	 * alignment.
	 */
	protected boolean mHasSideDocs;
	protected ThumbRequest mThumb;
	/**
	 * Kept so that uiEvent can recognise this issue's download events among all incoming ones.
	 */
	String mZipDirEventName;
	protected ZipDir mZip;
	protected View mOverlay;
	protected TextView mProgressText;
	protected ProgressBar mProgress;
	protected SupplementList mDocSet;

	@Override
	public void onClick(View v) {
		// The cover and the buy button share one action, chosen by access and by download state.
		if (v == mBuyBtn || v == mCover) {
			MergedPdfDocument issue = mDocSet.issue;
			if (App.getInstance().getIssueStore().hasAccess(issue)) {
				ZipDir download = App.getInstance().createIssueDownload(issue);
				// state 3: unpacked and ready to open
				if (download.getState() == 3) {
					// A modified issue goes through the update popup instead of being opened
					// directly.
					if (issue.isModified()) {
						issueUpdatePopupShow(issue, download);
					} else {
						getMainActivity().openIssue(issue, 0, false);
					}
				// state 0: not downloaded yet
				} else if (download.getState() == 0) {
					if (!getMainActivity().checkInternet()) {
						App.getInstance().startDownload(issue);
					}
				}
			} else {
				// Without access, the detail screen for this doc set is shown instead.
				getMainActivity().showDetailFragment(mDocSet, mDocSet.issue);
			}
		} else if (v == mShowRegionalsBtn) {
			getMainActivity().showMainMenu();
			BaseDocFragment screen = getMainActivity().getCurrentScreen();
			if (screen instanceof HomeFragment) {
				((HomeFragment) screen).savePosition();
			}
		}
	}

	public SupplementList getDocSet() {
		// Resolved lazily and cached. It stays null while getMainDocs() is null or the index is
		// outside 0 to size-1, and it is retried on the next call. For example, index 2 with two
		// main docs leaves it null.
		if (mDocSet == null && getMainDocs()!=null) {
			mMainDocIdx = getArguments().getInt("mainDocIdx", -1);
			if (mMainDocIdx >= 0 && mMainDocIdx < getMainDocs().size()) {
				mDocSet = getMainDocs().get(mMainDocIdx);
				mHasSideDocs = PNPApp.getInstance2().getSupplementIssues(mDocSet.issue).size() > 0;
			}
		}
		return mDocSet;
	}

	protected void loadData() {
		SupplementList docSet = getDocSet();
		if (docSet == null) {
			return;
		}
		PdfDocument main = docSet.issue;

		mMainDocTitle1.setText(main.getName());

		// Sends the PDF update time, in milliseconds as a string, together with the cover URL. The
		// request may already hold a bitmap, or the bitmap may arrive later through
		// thumbAvailable.
		mThumb = ThumbsManager.getInstance().requestThumb(main.getCoverUrl(true), Long.toString(main.getPdfUpdate().getTime()), this);
		Bitmap mainBm = mThumb.getBitmap();
		// With no bitmap yet, the cover is hidden at alpha 0 so that thumbAvailable can fade it
		// in.
		if (mainBm == null) {
			mCover.setAlpha(0f);
		}
		mCover.setImageBitmap(mainBm);
		mMainDocTitle3.setVisibility(View.INVISIBLE);
		// The day name comes first, then the bold date, after a comma on phones and after a line
		// break on other devices.
		Spanned dateStr = Html.fromHtml(SDF_COVER_DAY.format(main.getReleaseDateFull()) + (PNPApp.getInstance2().isPhone() ? ", <b>" : "<br><b>") + SDF_COVER_DATE.format(main.getReleaseDateFull()) + "</b>");
		mMainDocTitle2.setText(dateStr);
		setHomeViewState(mHasSideDocs);
	}

	/**
	 * Stores the index in the arguments, which Android keeps when it recreates the fragment, so
	 * getDocSet can read it back.
	 */
	public static MainDocFragment createWithMainDocIdx(int mainDocIdx) {
		MainDocFragment fragment = new MainDocFragment();
		Bundle b = new Bundle();
		b.putInt("mainDocIdx", mainDocIdx);
		fragment.setArguments(b);
		return fragment;
	}

	private void setHomeViewState(boolean hasSideDocs) {

		// Only phones are adjusted; other devices keep the gravity set in the layout.
		if (PNPApp.getInstance2().isPhone()) {
			int sw = getResources().getInteger(R.integer.screenSWinDP);
			int orientation = getResources().getConfiguration().orientation;
			// For example, sw 360 in portrait with no supplements aligns left, while sw 600,
			// landscape or any supplements centre the titles.
			if (sw <= DEVICE_7_INCH_SCREEN_SW && orientation != Configuration.ORIENTATION_LANDSCAPE && !hasSideDocs) {// Left
				mMainDocTitle1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				mMainDocTitle2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else {
				mMainDocTitle1.setGravity(Gravity.CENTER);
				mMainDocTitle2.setGravity(Gravity.CENTER);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The zip state is applied before the listeners are added, and the button label is
		// refreshed after, so the view is current before events arrive.
		if (App.getInstance() != null && getDocSet() != null) {
			setupZipState(App.getInstance().createIssueDownload(getDocSet().issue));
			mZipDirEventName = getDocSet().issue.getPdfZipEventName();
			EventBus.addListener(mZipDirEventName, this);
			EventBus.addListener("evDocAccessUpdated", this);
			docAccessUpdated();
		}

	}

	public void docAccessUpdated() {
		try {
			mBuyBtn.setVisibility(View.VISIBLE);
			// Reads the cached mDocSet rather than calling getDocSet, so the label shows buy until
			// the doc set is resolved.
			if (mDocSet != null && App.getInstance().getIssueStore().hasAccess(mDocSet.issue)) {
				ZipDir download = App.getInstance().createIssueDownload(mDocSet.issue);
				if (download.getState() == 3) {
					mBuyBtn.setText(R.string.docOpenLabel);
				} else {
					mBuyBtn.setText(R.string.docDownloadLabel);
				}
			} else {
				mBuyBtn.setText(R.string.buy);
			}
		}catch(Exception e){}
	}

	private void setupZipState(ZipDir zipDir) {
		mZip = zipDir;
		// Only states 0 to 3 are handled; any other state leaves the overlay as it was.
		switch (zipDir.getState()) {
			// download or unpacking in progress
			case 1:
			case 2:
				Downloader download = mZip.getDownload();
				// With no downloader yet, the view shows 0 of 1000.
				if (download == null) {
					mProgressText.setText(FileSizeFormat.formatProgress(0, 1000));
					mProgress.setMax(1000);
					mProgress.setProgress(0);
				} else {
					mProgressText.setText(FileSizeFormat.formatProgress(download.getProgress(), download.getProgressMax()));
					mProgress.setMax(download.getProgressMax());
					mProgress.setProgress(download.getProgress());
				}
				mProgressText.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.VISIBLE);
				mOverlay.setVisibility(View.VISIBLE);

				mProgress.invalidate();
				break;
			// not downloaded yet
			case 0:
				
				mOverlay.setVisibility(View.INVISIBLE);
				break;
			// unpacked and ready to open
			case 3:
				
				mOverlay.setVisibility(View.INVISIBLE);
				// The label is refreshed because a finished unpack changes download into open.
				docAccessUpdated();
				break;
		}


	}

	// user interface

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are bound before loadData runs, because loadData writes into them.
		View v = inflater.inflate(R.layout.main_doc_fragment, container, false);
		mCover = (ImageView) v.findViewById(R.id.mainDocCoverImg);
		mCover.setOnClickListener(this);

		mMainDocTitle1 = (TextView) v.findViewById(R.id.mainDocTitle1);
		mMainDocTitle2 = (TextView) v.findViewById(R.id.mainDocTitle2);
		mMainDocTitle3 = (TextView) v.findViewById(R.id.mainDocTitle3);

		mShowRegionalsBtn = (TextView) v.findViewById(R.id.mainDocLocalsBtn);
		// The layout may lack this button, so it is checked for null before use.
		if (mShowRegionalsBtn != null) {
			mShowRegionalsBtn.setOnClickListener(this);
		}

		mBuyBtn = (TextView) v.findViewById(R.id.mainDocBuyBtn);
		mBuyBtn.setOnClickListener(this);
	
		mOverlay = v.findViewById(R.id.mainDocDownloadLayer);
		mProgressText = (TextView) v.findViewById(R.id.mainDocDownloadProgressText);
		mProgress = (ProgressBar) v.findViewById(R.id.mainDocDownloadProgressBar);	
		
		loadData();
		return v;
	}

	@Override
	public boolean thumbAvailable(ThumbRequest thumb) {
		// Ignores stale requests and calls that come after the fragment is detached, and returns
		// whether it used the thumb.
		if (isAdded() && thumb == mThumb) {
			Bitmap mainBm = thumb.getBitmap();
			mCover.setImageBitmap(mainBm);
			if (mainBm != null) {
				// Fades in from the alpha 0 that loadData sets.
				mCover.animate().alpha(1f);
			}
			return true;
		}
		return false;
	}

	public void thumbError(ThumbRequest thumb, int reason) {
		mCover.setImageBitmap(null);
	}

	@Override
	public boolean uiEvent(String name, Object data) {
		// Events that come after detach return false without touching any views.
		if (!isAdded()) {
			return false;
		}
		if (name.equals(mZipDirEventName)) {
			// The payload of this event is cast to the issue's ZipDir and applied as the new
			// download state.
			setupZipState((ZipDir) data);
		} else if (name.equals("evDocAccessUpdated")) {
			docAccessUpdated();
		}
		return true;
	}
}
