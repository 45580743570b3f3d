/*
 * Home screen with a pager of up to seven main issue covers, page dots, and a supplement area
 * beside the cover. `onResume` adds the supplement child fragment and calls `loadData` when there
 * is no adapter. `loadData` builds the adapter from `getMainDocs` and restores the selected page.
 * The adapter's `setPrimaryItem` calls `onMainDocSelected` on each page change, which feeds the
 * supplements and shows or hides their area. The selected issue index is kept in a static field
 * and in saved state, and event-bus events reload the data or refresh the login button.
 */
package com.obnomex.swmh;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.util.gui.PageControl;

import de.tortador.pnpdigital.R;

import java.util.List;

public class HomeFragment extends BaseDocFragment
		implements EventListener, PageControl.PageControlListener, View.OnClickListener {

	public static final String TAG = HomeFragment.class.getSimpleName();

	public static final String STATE_SELECTED_ISSUE = "stateHomeSelectedIssue";
	/**
	 * Static, so the index outlives view and fragment recreation. `loadData` reads it to reopen
	 * the same issue.
	 */
	protected static int mSelectedIssue = 0;
	/**
	 * Caps the pager size: with ten documents the adapter shows seven pages.
	 */
	private static final int MAX_CF_ITEMS_COUNT = 7;

	/**
	 * Smallest screen width in dp, compared with `R.integer.screenSWinDP` to pick the
	 * small-landscape button layout.
	 */
	private static final int DEVICE_7_INCH_SCREEN_SW = 535;

	protected RegionDialogFragment mRegionalsFragment;
	protected ViewPager mMainViewPager;
	protected MainDocsAdapter mMainDocsAdapter;
	protected ViewGroup mPageCtrlContainer;
	protected PageControl mPageCtrl;

	protected View mMainCoverView, mSuplCoverView;
	protected View mLoginBtn;
	protected View mRegionBtn, mRegionBtnAlt;

	/**
	 * -1 means nothing is selected yet, so the adapter's first primary item always counts as a
	 * change. It is reset when the view is destroyed.
	 */
	protected int mCurrSelectedPosition = -1;

	protected SupplementFragment mSupFragment;
	protected MainDocFragment mCurrFragment;

	public HomeFragment() {

	}

	/**
	 * Returns true at the first non-null list with any supplements. Returns false when there is no
	 * adapter or the list is null or empty.
	 */
	public boolean hasSideIssue() {
		if (mMainDocsAdapter != null && mMainDocsAdapter.docs != null) {
			if (mMainDocsAdapter.docs.size() != 0) {
				for (SupplementList b : mMainDocsAdapter.docs) {
					if (b != null && b.beilagenCount() > 0) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Rebuilds the adapter and page dots on every call, so it also serves reloads after
	 * `evMainDocsUpdated`. Any exception is caught and ignored.
	 */
	public void loadData() {
		try {
			mMainDocsAdapter = new MainDocsAdapter(getChildFragmentManager(), MAX_CF_ITEMS_COUNT);
			List<SupplementList> docs = mMainDocsAdapter.docs;

			mPageCtrl = new PageControl(
					mPageCtrlContainer, this, mMainDocsAdapter.count, false);
			mMainViewPager.setAdapter(mMainDocsAdapter);

			int i = mSelectedIssue;

			// An index outside the page count falls back to 0 without moving the pager. For
			// example, a stored 8 with a count of 7 becomes 0.
			if (i > -1 && i < mMainDocsAdapter.count) {
				mMainViewPager.setCurrentItem(i, false);
			} else {
				i = 0;
			}

			if (docs == null || docs.size() <= i) {
				// Error case
				hideSupplementView(false);
			} else {
				SupplementList firstDoc = docs.get(i);
				// Here supplement presence comes from `PNPApp`'s issue lookup, while
				// `onMainDocSelected` uses `doc.hasSupplements()`.
				boolean hasBeilagen = PNPApp.getInstance2()
						.getSupplementIssues(firstDoc.issue).size() > 0;

				if (hasBeilagen) {
					getSupplementsFragment().setSupplements(firstDoc);
					// The 500 ms delay gives the layout time to measure, because
					// `showSupplementView` needs real view widths.
					getView().postDelayed(new Runnable() {
						@Override
						public void run() {
							showSupplementView(true);
						}
					}, 500);
				} else {
					hideSupplementView(false);
				}
				setHomeViewState(hasBeilagen);
			}
		} catch (Exception e) {
		}
	}

	public void showSupplementView(boolean anim) {
		// Tablets only toggle visibility; phones slide the main cover sideways.
		if (PNPApp.getInstance2().isTablet2()) {
			mSuplCoverView.setVisibility(View.VISIBLE);
		} else {
			if (getView() == null) {
				return;
			}
			int containerWidth = getView().getWidth();
			int issueWith = mMainCoverView.getWidth();
			SupplementFragment supplementFragment = getSupplementsFragment();
			// Centre the main cover next to the supplement area
			int targetX = (containerWidth - issueWith
					- (PNPApp.getInstance2().isPortrait() ? supplementFragment.areaWidth : supplementFragment.areaWidth2)) >> 1;

			// Nothing to do when the supplement area is already visible and the cover is already
			// in place.
			if (mSuplCoverView.getVisibility() == View.VISIBLE && targetX == mMainCoverView.getX()) {
				return;
			}

			if (!anim) {
				mSuplCoverView.setVisibility(View.VISIBLE);
				mMainCoverView.setX(targetX);
				return;
			}

			if (mSuplCoverView.getVisibility() == View.INVISIBLE) {
				mSuplCoverView.setVisibility(View.VISIBLE);
			}
			// The supplement area is made visible first, then the cover slides to its new x.
			mMainCoverView.animate().x(targetX);
		}
	}

	/**
	 * Only phones at or below 535 dp in landscape swap between the two region buttons. With
	 * supplements the main button shows; without them the alternative one shows.
	 */
	private void setHomeViewState(boolean hasSupplements) {
		if (PNPApp.getInstance2().isPhone()) {
			int deviceWidthDp = getResources().getInteger(R.integer.screenSWinDP);
			int orientation = getResources().getConfiguration().orientation;
			if (deviceWidthDp <= DEVICE_7_INCH_SCREEN_SW && orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (mRegionBtnAlt != null) {
					if (hasSupplements) {
						mRegionBtn.setVisibility(View.VISIBLE);
						mRegionBtnAlt.setVisibility(View.INVISIBLE);
					} else {
						mRegionBtn.setVisibility(View.INVISIBLE);
						mRegionBtnAlt.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Created lazily, and one instance is kept for the fragment's lifetime.
	 */
	protected RegionDialogFragment getRegionalsFragment() {
		if (mRegionalsFragment == null) {
			mRegionalsFragment = new RegionDialogFragment();
		}
		return mRegionalsFragment;
	}

	/**
	 * Lazily created single instance, reused by `onResume` when attaching it to the supplement
	 * container.
	 */
	protected SupplementFragment getSupplementsFragment() {
		if (mSupFragment == null) {
			mSupFragment = new SupplementFragment();
		}
		return mSupFragment;
	}

	@Override
	public boolean handleBackPressed() {
		return super.handleBackPressed();
	}

	public void hideSupplementView(boolean anim) {
		boolean tabletMode = PNPApp.getInstance2().isTablet2();

		if (tabletMode) {
			// Tablets remove the supplement area from layout entirely (GONE) rather than leaving
			// it INVISIBLE.
			mSuplCoverView.setVisibility(View.GONE);
		} else {
			// INVISIBLE marks the already-hidden state on phones, so repeated calls do nothing.
			if (mSuplCoverView.getVisibility() == View.INVISIBLE) {
				return;
			}
			int containerWidth = getView().getWidth();
			int issueWidth = mMainCoverView.getWidth();
			// Centres the cover in the full width: (1000 - 400) >> 1 = 300.
			int targetX = (containerWidth - issueWidth) >> 1;

			if (!anim) {
				mSuplCoverView.setVisibility(View.INVISIBLE);
				mMainCoverView.setX(targetX);
				return;
			}

			mMainCoverView.animate().x(targetX);
			// In the animated path the supplement area disappears at once while the cover slides
			// back.
			mSuplCoverView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginBtn) {
			getMainActivity().goToExternalAboView(null);
		} else if (v == mRegionBtn || v == mRegionBtnAlt) {
			getMainActivity().showMainMenu();
			// Stores the current page so the same issue is reopened when the view is rebuilt.
			savePosition();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A saved bundle wins over the static value. Without a bundle, the last remembered index
		// is kept.
		mSelectedIssue  = savedInstanceState == null ?
				mSelectedIssue : savedInstanceState.getInt(STATE_SELECTED_ISSUE);

		View rootView = inflater.inflate(R.layout.home_fragment, container,
				false);

		mMainCoverView = rootView.findViewById(R.id.homeMainCoverView);
		mSuplCoverView = rootView.findViewById(R.id.homeSuplCoverView);

		mMainViewPager = (ViewPager) rootView
				.findViewById(R.id.homeMainViewPager);
		mPageCtrlContainer = (ViewGroup) rootView
				.findViewById(R.id.homeCoverPagingContainer);
		mLoginBtn = rootView.findViewById(R.id.homeLoginBtn);

		if (mLoginBtn != null) {
			mLoginBtn.setOnClickListener(this);
		}
		mRegionBtn = rootView.findViewById(R.id.homeRegionBtn);

		if (mRegionBtn != null) {
			mRegionBtn.setOnClickListener(this);
		}

		mRegionBtnAlt = rootView.findViewById(R.id.homeRegionBtnAlt);
		if (mRegionBtnAlt != null) {
		    mRegionBtnAlt.setOnClickListener(this);
			// Starts hidden; `setHomeViewState` may show it in small-landscape layouts.
			mRegionBtnAlt.setVisibility(View.INVISIBLE);
        }

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the adapter makes the next `onResume` rebuild everything through `loadData` for
		// the new view.
		mMainDocsAdapter = null;
		mCurrFragment = null;
		mCurrSelectedPosition = -1;
	}

	protected void onMainDocSelected(MainDocFragment selected,
			final int pos) {
		// Keeps the page dots in step with the pager.
		mPageCtrl.setCurrentPage(pos, false);
		SupplementList doc = selected.getDocSet();

		if (doc == null) {
			hideSupplementView(false);
			return;
		} else {
			if (getSupplementsFragment() != null) {
				getSupplementsFragment().setSupplements(doc);
			}

			final boolean hasSplms = doc.hasSupplements();
			setHomeViewState(hasSplms);
			// Zero width means the view has not been laid out yet, so the show/hide step is
			// postponed 500 ms until positions can be computed.
			if (getView().getWidth() > 0) {
				if (hasSplms) {
					showSupplementView(true);
				} else {
					hideSupplementView(true);
				}
			} else {
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (hasSplms) {
							showSupplementView(true);
						} else {
							hideSupplementView(true);
						}

					}
				}, 500);
			}
		}
	}

	@Override
	public void onPageControlPageSelect(int page) {
		mMainViewPager.setCurrentItem(page, true);
	}

	@Override
	public View onPageControlRequestItemView(int index) {
		// Each dot gets a freshly inflated view.
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.home_cover_page_dot, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mMainViewPager != null) {
			// Remembers the visible page so the next `loadData` restores it.
			mSelectedIssue = mMainViewPager.getCurrentItem();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If another fragment already occupies the supplement container, it is replaced so that
		// only this instance holds it.
		if (!getSupplementsFragment().isAdded()) {
			Fragment f = getChildFragmentManager().findFragmentById(
					R.id.homeSuplCoverView);
			if (f != null) {
				FragmentTransaction trans = getChildFragmentManager()
						.beginTransaction();
				trans.remove(f);
				trans.add(R.id.homeSuplCoverView, getSupplementsFragment());
				trans.commit();
			} else {
				FragmentTransaction trans = getChildFragmentManager()
						.beginTransaction();
				trans.add(R.id.homeSuplCoverView, getSupplementsFragment());
				trans.commit();
			}
		}

		// Subscribes to data reloads and subscription-access changes, which are handled in
		// `uiEvent`.
		EventBus.register("evMainDocsUpdated", this);
		EventBus.register("evDocAccessUpdated", this);

		if (mMainDocsAdapter == null) {
			loadData();
		}

		if (mLoginBtn != null) {
			// The login button stays hidden while a subscription is present.
			boolean authorized = PNPApp.getInstance2().getCurrentSubscription() != null;
			mLoginBtn.setVisibility(authorized ? View.INVISIBLE : View.VISIBLE);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMainViewPager != null) {
			outState.putInt(STATE_SELECTED_ISSUE, mMainViewPager.getCurrentItem());
		}
	}

	public void savePosition(){
		if (mMainViewPager != null) {
			mSelectedIssue = mMainViewPager.getCurrentItem();
		}
	}

	@Override
	public boolean uiEvent(String evName, Object evData) {
		// Events are ignored while the fragment is detached. Once attached, any event name, even
		// an unknown one, returns true.
		if (!isAdded()) {
			return false;
		}
		if (evName.equalsIgnoreCase("evMainDocsUpdated")) {
			loadData();
		} else if (evName.equalsIgnoreCase("evDocAccessUpdated")) {
			if (mLoginBtn != null) {
				mLoginBtn
						.setVisibility(PNPApp.getInstance2()
								.getCurrentSubscription() != null ? View.INVISIBLE
								: View.VISIBLE);
			}
		}

		return true;
	}

	/**
	 * Takes a snapshot of `getMainDocs` when built, exposing at most `maxSize` pages (the smaller
	 * of the list size and the cap).
	 */
	class MainDocsAdapter extends FragmentStatePagerAdapter {
		List<SupplementList> docs;
		int count = 0;

		public MainDocsAdapter(FragmentManager fm, int maxSize) {
			super(fm);
			docs = getMainDocs();
			if (docs != null) {
				count = docs.size() < maxSize ? docs.size() : maxSize;
			} else {
				count = 0;
			}
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {

			// The pager calls this repeatedly for the same page, so selection handling runs only
			// when the position differs from the last one.
			if (object == null) {
				return;
			}

			try {
				super.setPrimaryItem(container, position, object);
				boolean selectionChanged = mCurrSelectedPosition != position;
				mCurrSelectedPosition = position;
				mCurrFragment = (MainDocFragment) object;
				if (selectionChanged) {
					onMainDocSelected(mCurrFragment, position);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment is created from its index alone.
			return MainDocFragment.createWithMainDocIdx(position);
		}
	}
}
