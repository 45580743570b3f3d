/*
 * Connects three filter buttons in a root view to dialog popups and keeps the current and previous
 * search filter. A button click highlights that button and calls showPopup. showPopup finds or
 * creates the matching dialog fragment and fills its arguments with the current filter and a
 * close-event name registered on EventBus. It then places the dialog under the options container
 * and shows it. When that event arrives, uiEvent swaps in the returned filter, refreshes the
 * button highlights and tells the host. setFilter changes the filter from outside through the same
 * state, and mCurrPopupEvent ties each registration to the uiEvent that handles it.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.catalog.ProductGroup;

import app.attrs.DateUtils2;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Calendar;

public class TMGSFilterPopupController implements View.OnClickListener, EventListener {
    /**
     * Chooses which dialog showPopup builds and, on tablets, which button it centres under; the
     * constructor also passes it to the app callback to decide which buttons to hide.
     */
    public enum PopupType {
        DATE,
        PDFPLACES,
        OPTIONS
    }

    public static final String ARG_FILTER_OBJ = "FILTER_OBJ";

    /**
     * registerForPopupCloseEvent appends the current time in milliseconds to this prefix to build
     * each popup's event name.
     */
    public static final String EV_FILTER_POPUP_CLOSED_PREFFIX = "EV_FILTER_POPUP_CLOSED-";
    public static final String ARG_FILTER_POPUP_CLOSE_EVENT = "FILTER_POPUP_CLOSE_EVENT";
    protected AppCompatDialog mCurrPopup;
    /**
     * Holds the newest registered close-event name; uiEvent ignores every other event, so only the
     * most recently opened popup can change the filter.
     */
    protected String mCurrPopupEvent = null;

    protected ViewGroup mRootView;
    protected HostFragmentCallback mHostFragmentCallback;
    /**
     * mCurrFilter is created lazily by getCurrentFilter; mPrevFilter holds whatever filter the
     * last change replaced.
     */
    protected TMGSFilter mCurrFilter, mPrevFilter;
    /**
     * mIssuesFilterBtn may be null when the layout lacks it, and mOptionsContainer is the view
     * that popups are positioned against.
     */
    protected View mDateFilterBtn, mOptionsFilterBtn, mIssuesFilterBtn, mOptionsContainer;
    /**
     * Pixel width of the tablet popup and how far it is raised, both read once from dimension
     * resources in the constructor.
     */
    protected int mPopupWidthTab,mPopupYOffsTab;
    protected TMGSFilterDataProvider mTMGSFilterControllerDataProvider;

    /**
     * Builds the argument bundle for the chosen dialog, positions the dialog, and shows it unless
     * it is already attached.
     */
    protected void showPopup(PopupType type) {
        mHostFragmentCallback.hideKeyboard();

        // Lookup and show both use the host's child fragment manager, so the shared tag finds the
        // popup shown earlier.
        FragmentManager manager = mHostFragmentCallback.getFragment().getChildFragmentManager();
        TMGSFilterDialogFragment filterDialogFragment = null;
        switch (type) {
            case DATE:
                // All three popup types share one tag, so an attached filter dialog is reused and
                // a new one comes from the app's fragment factory only when none exists.
                filterDialogFragment = (TmgsDateFilterDialog) manager.findFragmentByTag("TMGSFilterOptionsFragment");
                if (filterDialogFragment == null)
                    filterDialogFragment = TMGSManager2.get().getAppCallback().getFragmentFactory().createTMGSDateDialogFragment();
                Bundle b = new Bundle();
                // Registration comes first so the bundle carries a fresh close-event name each
                // time a popup opens.
                registerForPopupCloseEvent(filterDialogFragment, b);
                b.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                b.putString("PREDEF_OPTIONS_STR", TMGSManager2.get().getAppCallback().getFilterDateSetParam());
                b.putLong("MIN_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMinSearchDate().getTime());
                b.putLong("MAX_SEARCH_DATE_LONG", ((SearchDataProvider) getTMGSFilterControllerDataProvider()).getTMGSManagerApp().getAppCallback().getMaxSearchDate().getTime());
                String maxDaysRangeParam = ((SearchDataProvider) getTMGSFilterControllerDataProvider()).getTMGSManagerApp().getAppCallback().getSelectableDateRangeLimitParam();
                // The range limit key is left out of the bundle when the app supplies none.
                if (maxDaysRangeParam!=null)
                    b.putString("SELECTED_DATES_RANGE_LIMIT", maxDaysRangeParam);
                filterDialogFragment.setArguments(b);
                break;
            case PDFPLACES:
                // Without an issues button in the layout, nothing is registered or shown.
                if (mIssuesFilterBtn == null)
                    return;
                filterDialogFragment = (TMGSFilterPdfGroupsFragment) manager.findFragmentByTag("TMGSFilterOptionsFragment");
                if (filterDialogFragment == null)
                    filterDialogFragment = TMGSManager2.get().getAppCallback().getFragmentFactory().createIssuesFilterDialog();
                b = new Bundle();
                registerForPopupCloseEvent(filterDialogFragment, b);
                b.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                ArrayList<Integer> pdfGroupIds = ProductGroup.getGroupIds(getTMGSFilterControllerDataProvider().getPdfGroups());
                b.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", pdfGroupIds);
                filterDialogFragment.setArguments(b);
                break;
            case OPTIONS:
                filterDialogFragment = (TmgsFilterOptionsDialog) manager.findFragmentByTag("TMGSFilterOptionsFragment");
                if (filterDialogFragment == null)
                    filterDialogFragment = TMGSManager2.get().getAppCallback().getFragmentFactory().createTMGSFilterOptionsDialogFragment();
                b = new Bundle();
                registerForPopupCloseEvent(filterDialogFragment, b);
                b.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                // The hide-bought flag takes contentTypeFilterEnabled and the show-mode flag takes
                // contentTypeFilterSet from the current filter.
                b.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getCurrentFilter().contentTypeFilterEnabled);
                b.putBoolean("SHOW_MODE_ISSUES_OPTTION", getCurrentFilter().contentTypeFilterSet);

                filterDialogFragment.setArguments(b);
                break;
        }

        if (filterDialogFragment == null)
            return;

        filterDialogFragment.setGravity(Gravity.TOP | Gravity.LEFT);

        final Rect filterBtnR = new Rect();
        final Rect popupR  = new Rect();
        // filterBtnR is the options container in screen coordinates, and popupR is the visible
        // display frame of the window; the x positions below are measured from that frame's left
        // edge.
        mOptionsContainer.getGlobalVisibleRect(filterBtnR);
        mRootView.getWindowVisibleDisplayFrame(popupR);

        if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
            //phones - full-size popup
            filterDialogFragment.setPositionY(filterBtnR.bottom, mOptionsContainer);
            // Phones place the popup right below the container and give it the full frame width.
            filterDialogFragment.setPositionX(filterBtnR.left-popupR.left, mOptionsContainer);
            filterDialogFragment.setWidth(popupR.width());
        } else {
            //tablets - fixed width popup
            filterDialogFragment.setPositionY(filterBtnR.bottom-mPopupYOffsTab, mOptionsContainer);
            Rect filterIconR = new Rect();
            View filterIconV = null;
            switch (type) {
                case DATE:
                    filterIconV = mDateFilterBtn;
                    break;
                case OPTIONS:
                    filterIconV = mOptionsFilterBtn;
                    break;
                case PDFPLACES:
                    filterIconV = mIssuesFilterBtn;
                    break;
            }
            filterIconV.getGlobalVisibleRect(filterIconR);
            // Centres the popup under the tapped icon. For example, icon left 400, frame left 0,
            // popup width 320 and icon width 48 give 400 - 160 + 24 = 264, so the popup spans 264
            // to 584 with its centre at 424, the icon's centre.
            filterDialogFragment.setPositionX(filterIconR.left-popupR.left - (mPopupWidthTab>>1)+(filterIconV.getMeasuredWidth()>>1), mOptionsContainer);
            filterDialogFragment.setWidth(mPopupWidthTab);
        }

        // An already attached dialog only gets its new arguments and position and is not shown a
        // second time.
        if (!filterDialogFragment.isAdded())
            filterDialogFragment.show(manager,"TMGSFilterOptionsFragment");
    }

    /**
     * Applies the filter a closing popup returns, then refreshes the buttons.
     */
    @Override
    public boolean uiEvent(String event, Object params) {
        if (event.equals(mCurrPopupEvent)) {
            // Null params means the popup closed without a new filter, so the filter and host are
            // left alone.
            if (params != null) {
                TMGSFilter f = (TMGSFilter) params;
                // getCurrentFilter is used so the previous filter is a real instance, created as a
                // default one if none existed yet.
                mPrevFilter = getCurrentFilter();
                mCurrFilter = f;
                updateFilterButtonsState();
                mHostFragmentCallback.onFiltersChanged(mCurrFilter);
            }
            // Also runs for null params, which clears the highlight that onClick set when nothing
            // changed.
            updateFilterButtonsState();
        }
        // Returning false unregisters this controller from the event, which its popup posts once
        // when it closes.
        return false;
    }

    /**
     * Highlights the tapped button at once so it stays marked while its popup is open; clicks from
     * any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        PopupType type = null;
        if (v == mDateFilterBtn) {
            mDateFilterBtn.setActivated(true);
            type = PopupType.DATE;
        } else if (v == mIssuesFilterBtn) {
            mIssuesFilterBtn.setActivated(true);
            type = PopupType.PDFPLACES;
        }else if (v == mOptionsFilterBtn) {
            mOptionsFilterBtn.setActivated(true);
            type = PopupType.OPTIONS;
        }else{
            return;
        }
        showPopup(type);
    }

    /**
     * The layout must contain the date and options buttons, because their listeners are set
     * without a null check; the issues button is optional.
     */
    public TMGSFilterPopupController(ViewGroup root, HostFragmentCallback hostFragment) {
        mRootView = root;
        mHostFragmentCallback = hostFragment;
        mDateFilterBtn = root.findViewById(R.id.tmgsFilterBtnDates);
        mDateFilterBtn.setOnClickListener(this);
        mIssuesFilterBtn = root.findViewById(R.id.tmgsFilterBtnIssues);
        if (mIssuesFilterBtn!=null)
            mIssuesFilterBtn.setOnClickListener(this);
        mOptionsFilterBtn =  root.findViewById(R.id.tmgsFilterBtnOptions);
        mOptionsFilterBtn.setOnClickListener(this);

        mOptionsContainer =  root.findViewById(R.id.tmgs_filter_opts_container);//container of options source view
        mPopupWidthTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
        mPopupYOffsTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);
        // Without a manager or app callback, every button stays visible.
        if (TMGSManager2.get() == null || TMGSManager2.get().getAppCallback() == null || mHostFragmentCallback == null)
            return;

        // INVISIBLE hides a button but keeps its space in the layout, so the other buttons do not
        // shift.
        if (mIssuesFilterBtn != null && TMGSManager2.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), PopupType.PDFPLACES))
            mIssuesFilterBtn.setVisibility(View.INVISIBLE);
        if (mOptionsFilterBtn != null && TMGSManager2.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), PopupType.OPTIONS))
            mOptionsFilterBtn.setVisibility(View.INVISIBLE);
        if (mDateFilterBtn != null && TMGSManager2.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), PopupType.DATE))
            mDateFilterBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Null until the first change through uiEvent or setFilter.
     */
    public TMGSFilter getPreviousFilter() {
        return mPrevFilter;
    }

    /**
     * Creates a default TMGSFilter on first use and caches it, so later calls return the same
     * instance.
     */
    public TMGSFilter getCurrentFilter() {
        if(mCurrFilter==null) {
            TMGSFilter f = new TMGSFilter();
            f = new TMGSFilter();
            DateUtils2.setDefaultDate(Calendar.getInstance());
            mCurrFilter = f;
        }
        return mCurrFilter;
    }

    /**
     * Dismisses both the tracked dialog and any dialog fragment still attached under the shared
     * tag; the host must be added before its child fragment manager can be used.
     */
    public void hidePopup() {
        if (mCurrPopup != null) {
            mCurrPopup.dismiss();
        }
        Fragment host = mHostFragmentCallback.getFragment();
        if (host != null && host.isAdded()) {
            Fragment popup = host.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
            if (popup instanceof DialogFragment)
                ((DialogFragment) popup).dismiss();
        }
    }

    public void setFilter(TMGSFilter filter, boolean notify) {
        // A filter that is the same instance or equal to the current one counts as unchanged. For
        // example, passing an equal copy with notify true still moves the old filter to
        // mPrevFilter and stores the copy, but does not call onFiltersChanged.
        boolean changed = mCurrFilter != filter && (mCurrFilter == null || !mCurrFilter.equals(filter));
        mPrevFilter = mCurrFilter;
        mCurrFilter = filter;
        updateFilterButtonsState();
        if (notify && changed) {
            mHostFragmentCallback.onFiltersChanged(mCurrFilter);
        }
    }

    /**
     * A button is highlighted when its part of the filter differs from the default. The options
     * button is lit when selectedOption or selectedContentType is anything other than 1, and every
     * button is cleared when there is no filter.
     */
    public void updateFilterButtonsState() {
        mDateFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isDateRangeChanged());
        if (mIssuesFilterBtn != null) {
            mIssuesFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.hasContentTypes());
        }
        mOptionsFilterBtn.setActivated(mCurrFilter != null && (mCurrFilter.selectedOption != 1 || mCurrFilter.selectedContentType != 1));
    }

    /**
     * The host supplies the fragment whose resources and child fragment manager the popups use,
     * and it receives filter changes from uiEvent and setFilter.
     */
    public interface HostFragmentCallback {
        Fragment getFragment();

        void onFiltersChanged(TMGSFilter filter);

        void hideKeyboard();
    }

    /**
     * Registers this controller for the close event of the popup and passes
     * the event name to the popup in its arguments.
     */
    protected void registerForPopupCloseEvent(Fragment f, Bundle b) {
        // The time-based suffix gives this opening its own name, and mCurrPopupEvent then points
        // at it so that uiEvent drops events from earlier popups.
        String newEvent = EV_FILTER_POPUP_CLOSED_PREFFIX + System.currentTimeMillis();
        b.putString(ARG_FILTER_POPUP_CLOSE_EVENT, newEvent);
        EventBus.register(newEvent, this);
        mCurrPopupEvent = newEvent;
    }

    /**
     * Falls back to a SearchDataProvider when none was set.
     */
    public TMGSFilterDataProvider getTMGSFilterControllerDataProvider() {
        if (mTMGSFilterControllerDataProvider == null) {
            mTMGSFilterControllerDataProvider = new SearchDataProvider();
        }
        return mTMGSFilterControllerDataProvider;
    }

    /**
     * The DATE popup casts this provider to SearchDataProvider, so a provider of another type
     * stops date popups from opening.
     */
    public void setTMGSFilterControllerDataProvider(TMGSFilterDataProvider tmgsFilterControllerDataProvider) {
        this.mTMGSFilterControllerDataProvider = tmgsFilterControllerDataProvider;
    }
}
