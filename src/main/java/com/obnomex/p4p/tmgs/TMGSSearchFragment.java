/*
 * Drives a search screen in which a phrase typed into the edit field is run through TMGSManager2
 * with the filter held by the popup controller, and result subsets arrive later as
 * EV_QUERY_RESULT_SET_UPDATED bus events that uiEvent hands to the recycler adapter. mCurrQuery is
 * the one query whose results are shown, and events for any other query are used only for
 * topic-monitor feedback. A second switch binds the current phrase to a topic; it is re-synced on
 * text changes and topic-folder events, with its listener detached so that syncing never calls
 * back into set/unset. setEmptyState switches the layout between three states: nothing searched,
 * searched without results, and results shown. onCreateView must run before onResume and the event
 * handlers, because they use the views and the adapter it creates.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import app.attrs.DateUtils2;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.uilib.AppBarDragLock;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own listener for both switches, the three buttons, the editor action and text
 * changes, and as the host of the filter popup, so each callback below tells its sources apart by
 * comparing the view reference.
 */
public class TMGSSearchFragment extends BaseItemListAdapter implements CompoundButton.OnCheckedChangeListener , View.OnClickListener , EventListener , TextView.OnEditorActionListener, TextWatcher, TMGSFilterPopupController.HostFragmentCallback {

    public final static String FRAGMENT_TAG = "TMGSSearchFragment";

    public static final String ARG_CALLED_TO_ADD_TOPIC = "CALLED_TO_ADD_TOPIC";
    public static final String ARG_PHRASE_TO_FILL_IN = "PHRASE_TO_FILL_IN";
    public final static String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";

    /**
     * Query whose results are shown; it is restored from TMGSManager2's last query or replaced by
     * each executeSearch, and uiEvent ignores result events carrying any other query object.
     */
    protected TMGSQuery mCurrQuery;
    protected View mRootView;
    protected RecyclerView mRecycler;
    protected TMGSContentAdapter mAdapter;
    protected TMGSFilterPopupController mFilterController;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    /**
     * Only set in onResume on smartphones; while it is null, setEmptyState skips the drag-lock
     * calls.
     */
    protected AppBarDragLock mAppBarScrollLock;
    protected View mClearEditBtn;
    protected View mSearchActionBtn;
    protected AppCompatEditText mSearchEdit;
    protected View mBackBtn;
    protected SwitchCompat mHeadersOnlySwitch;
    /**
     * Set to null in onCreateView when the topic monitor is inactive, so each later use of it is
     * guarded by a null check.
     */
    protected SwitchCompat mSetTopicSwitch;

    protected View mSmSwitchBar;
    protected View mTopSeparator;

    /**
     * Static, so the filter chosen in one instance is reused by every later instance of this
     * fragment for as long as the class stays loaded; it is replaced only in onFiltersChanged or
     * when first created in onCreateView.
     */
    protected static TMGSFilter mRunPersistedFilter;

    public TMGSSearchFragment () {}

    /**
     * Requires arguments to be set; the same flag also selects the "adding topic" text in
     * setEmptyState and closes the screen after a successful topic add in uiEvent.
     */
    protected boolean shouldClearSearchField () {
        return getArguments ().getBoolean( ARG_CALLED_TO_ADD_TOPIC);
    }

    protected TMGSFilter createDefaultFilter() {

        @SuppressWarnings("unused")
        TMGSFilter unusedTMGSFilter           = new TMGSFilter();
                           TMGSFilter startupFilter           = new TMGSFilter();
                           Calendar   thisDate                = Calendar.getInstance();

        /*
         * filter for startup
         */

        DateUtils2.fromCalendar(thisDate);

        // Without a manager the list is empty, so the loop below never dereferences
        // TMGSManager2.get().
        List<ProductGroup> groups = (TMGSManager2.get() == null) ? new ArrayList<>() : TMGSManager2.get().getAppCallback().getSearchablePdfGroups(null);

        // Starts with no content types, then marks only the groups the user selected, e.g. three
        // searchable groups with one user-selected gives a map with a single true entry.
        startupFilter.selectedContentTypes.clear();

        for (ProductGroup iG: groups) {
            if (TMGSManager2.get().getAppCallback().isUserSelectedGroup(iG)) {
                startupFilter.selectedContentTypes.put(iG.getGroupId(), true);
            }
        }

        return startupFilter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the timestamp of the current query is written; nothing is stored when no search has
        // been shown.
        if (mCurrQuery != null) outState.putLong(EXTRA_LAST_RESULT_TS, mCurrQuery.getTimestampMillis ());
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {

        if (buttonView == mHeadersOnlySwitch) {
            // Compact mode is read by the adapter when binding, so the whole list is rebound to
            // apply it.
            mAdapter.compactMode = isChecked;
            mAdapter.notifyDataSetChanged();
        }
        else if (buttonView == mSetTopicSwitch) {

            String searchPhrase = mSearchEdit.getText ().toString ();

            // The user's toggle is undone when there is no network or the phrase is not a valid
            // search term; the revert runs without the listener so it does not re-enter this
            // method.
            if (TMGSManager2.get ().getAppCallback ().noNetworkForTMGSAction () || !TMGSManager2.get ().isValidSearchTerm (searchPhrase)) {

                toggleTopicSwitchWithoutCallback ();
            }
            else {

                // The switch already holds its new state here, so checked means link the phrase to
                // a topic and unchecked means remove the link.
                if (mSetTopicSwitch.isChecked ()) TMGSManager2.get ().setTopicForPhrase (searchPhrase);
                else TMGSManager2.get ().unsetTopicForPhrase (searchPhrase);
            }
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView                   = inflater.inflate (R.layout.p4p_tmgs_search_fragment, container, false);

        mAdapter                    = new TMGSContentAdapter (this);

        mRecycler                   = mRootView.findViewById(R.id.tmgsRecyclerView);

        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        // The controller is given the root view as its container and this fragment as the callback
        // that receives onFiltersChanged.
        mFilterController           = new TMGSFilterPopupController ((ViewGroup) mRootView, this);

        // The default filter is built once per loaded class and only when the manager exists;
        // otherwise the controller receives null here.
        if (mRunPersistedFilter == null && TMGSManager2.get() != null) {
            mRunPersistedFilter = createDefaultFilter();
        }

        mFilterController.setFilter (mRunPersistedFilter, false);

        mHeadersOnlySwitch          = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);

        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);

            // Without the switch in the layout the adapter falls back to full mode.
            mAdapter.compactMode = mHeadersOnlySwitch.isChecked();
        }
        else {
            mAdapter.compactMode = false;
        }

        mAdapter.notifyDataSetChanged();

        mSetTopicSwitch             = mRootView.findViewById(R.id.tmgsSetThemeSwitch);

        if (mSetTopicSwitch != null && TMGSManager2.get () != null) {

            // When the topic monitor is inactive the switch is hidden and dropped, so no topic
            // actions can be triggered from this screen.
            if (!TMGSManager2.get ().getAppCallback ().isThemenMonitorActive ()) {
                mSetTopicSwitch.setVisibility (View.GONE);
                mSetTopicSwitch = null;
            }
            else mSetTopicSwitch.setOnCheckedChangeListener (this);
        }

        mBackBtn                    = mRootView.findViewById (R.id.tmgsSearchBackArrowBtn);
        mBackBtn.setOnClickListener (this);

        mSearchActionBtn            = mRootView.findViewById (R.id.tmgsSearchActionBtn);
        mSearchActionBtn.setOnClickListener(this);

        mSearchEdit                 = mRootView.findViewById(R.id.tmgsSearchEdit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        mSearchEdit.addTextChangedListener(this);

        mClearEditBtn                 = mRootView.findViewById (R.id.tmgsSearchClearEditBtn);
        mClearEditBtn.setOnClickListener(this);

        // These views must be looked up before the empty-state decision below, because
        // setEmptyState changes their visibility.
        mSmSwitchBar                = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator               = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText              = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText          = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // Starts empty when opened to add a topic, when there is no manager, or when no previous
        // query exists; otherwise the last query and its phrase are restored.
        if (shouldClearSearchField() || TMGSManager2.get () == null || TMGSManager2.get ().getLastSearchQuery () == null) {

            setEmptyState(true);
            mSearchEdit.setText ("");
            mSearchEdit.requestFocus ();
        }
        else {

            // restore query from TMGSManager2
            mCurrQuery = TMGSManager2.get().getLastSearchQuery();
            // mCurrQuery is assigned before setEmptyState(false) because that method picks its
            // branch from this query's response.
            mSearchEdit.setText(mCurrQuery.getPhrase());
            setEmptyState(false);
        }

        // A valid phrase passed in the arguments overrides the restored text and starts a search
        // straight away.
        String defSearchQuery = getArguments ().getString (ARG_PHRASE_TO_FILL_IN);

        if (TMGSManager2.get () != null && TMGSManager2.get ().isValidSearchTerm (defSearchQuery)) {

            mSearchEdit.setText (defSearchQuery);
            executeSearch();
            hideKeyboard(mSearchEdit);
        }

        // Syncs the topic switch with the restored or newly started query's phrase; it does
        // nothing when there is no current query.
        updateSetTopicSwitch ();

        return mRootView;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void hideKeyboard () {
        hideKeyboard(mSearchEdit);
    }

    /**
     * With isEmpty true it shows the start hint; otherwise it picks the no-results layout when
     * there is no query, no response or zero items, and the result list when there is at least one
     * item; e.g. a response with 0 items shows the no-results text and hides the headers-only
     * switch.
     */
    public void setEmptyState (boolean isEmpty) {

        if (isEmpty) {
            mNoResultsInfoText.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(View.VISIBLE);
            mRecycler.setVisibility (View.INVISIBLE);
            if (mSmSwitchBar != null) mSmSwitchBar.setVisibility(View.INVISIBLE);
            else if (mSetTopicSwitch != null) mSetTopicSwitch.setVisibility (View.INVISIBLE);
            if (mTopSeparator != null) mTopSeparator.setVisibility(View.INVISIBLE);

            // When opened to add a topic, the filter options give way to the adding-topic text.
            if (getArguments ().getBoolean (ARG_CALLED_TO_ADD_TOPIC)) {

                viewGONE( mRootView, R.id.tmgs_filter_opts_container);
                viewVISIBLE( mRootView, R.id.p4p_tmgs_adding_tm_text);
            }
            else {
                mEmptyInfoText.setVisibility(View.VISIBLE);
                viewGONE( mRootView, R.id.p4p_tmgs_adding_tm_text);
            }

            if (mAppBarScrollLock != null) mAppBarScrollLock.setDraggable (true, true);
        }
        else if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().items.size() <= 0) {
            mEmptyInfoText.setVisibility(View.GONE);
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.VISIBLE);
                mHeadersOnlySwitch.setVisibility(View.GONE);
            }
            else if (mSetTopicSwitch != null) mSetTopicSwitch.setVisibility (View.VISIBLE);
            mNoResultsInfoText.setVisibility(View.VISIBLE);

                // show filter area
            viewVISIBLE( mRootView, R.id.tmgs_filter_opts_container);
            viewGONE( mRootView, R.id.p4p_tmgs_adding_tm_text);

            if (mAppBarScrollLock != null) mAppBarScrollLock.setDraggable (true, true);
        }
        else {
            mNoResultsInfoText.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(View.INVISIBLE);
            mRecycler.setVisibility (View.VISIBLE);
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.VISIBLE);
                mHeadersOnlySwitch.setVisibility (View.VISIBLE);
            }
            else if (mSetTopicSwitch != null) mSetTopicSwitch.setVisibility (View.VISIBLE);
            if (mTopSeparator != null) mTopSeparator.setVisibility(View.VISIBLE);

            // show filter area
            viewVISIBLE( mRootView, R.id.tmgs_filter_opts_container);
            viewGONE( mRootView, R.id.p4p_tmgs_adding_tm_text);

            // The app bar drag lock gets false as its first argument only while results are
            // listed; both other states pass true.
            if (mAppBarScrollLock != null) mAppBarScrollLock.setDraggable (false, true);
        }
    }

    /**
     * Any failure, such as a missing activity or a null fragment factory rejected by
     * requireNonNull, is swallowed and the popup is simply not shown.
     */
    public void showSearchInfoFragment () {

        try {
            FragmentManager fm = getActivity ().getSupportFragmentManager ();
            Objects.requireNonNull (TMGSManager2.get ().getAppCallback ().getFragmentFactory ());
            SearchInfoPopupFragment fragment = new SearchInfoPopupFragment ();

            // On smartphones the popup replaces the full-screen container; elsewhere it is shown
            // as a dialog under the same tag.
            if (TMGSManager2.get ().getAppCallback ().isSmartphone ()) {

                FragmentTransaction transaction = fm.beginTransaction ();
                transaction.replace (R.id.p4p_tmgs_search_fragment_fullscreen_container, fragment, "TMGSSearchInfoDialogFragment");
                transaction.commit ();
            }
            else fragment.show (fm, "TMGSSearchInfoDialogFragment");
        }
        catch (Throwable e1) { /* ignored */ }
    }

    @Override
    public boolean uiEvent (final String event, final Object eventObject) {

        if (!canHandleUIEvent()) {
            return false;
        }

        // Result events for other query objects only report topic-add outcomes; a failed add
        // unchecks the switch silently, and a successful add closes the screen when it was opened
        // to add a topic.
        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {

            TMGSQuery query = (TMGSQuery) eventObject;

            if (mCurrQuery != query) {

                if (query.getType() == TMGSQuery.QueryType.TOPIC_MONITOR_ADD) {

                    if (getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC) && query.isSuccess()) {

                        mBackBtn.performClick();
                    }
                    else if (!query.isSuccess()) {

                        setTopicSwitchCheckedWithoutCallback(false);
                    }
                }
                return true;
            }

            // A result event that carries no response yet is ignored.
            if (mCurrQuery.getReponse() == null) return true;

            mAdapter.setResponse(mCurrQuery);
            setEmptyState (false);

            // Only the first subset of a result set resets the scroll position; later subsets from
            // load-more keep the user's place.
            if (mCurrQuery.getReponse ().isFirstSubset) {

                // scroll back to the top of the list
                mRecycler.scrollToPosition (0);
            }
        }
        else if (!event.equals ("EV_TOPIC_FOLDERS_UPDATED")) return true;

        updateSetTopicSwitch ();

        return true;
    }

    /**
     * Returns silently without network or with an invalid phrase; otherwise it replaces mCurrQuery
     * and requests its first subset, whose results come back through uiEvent.
     */
    private void executeSearch() {

        if (TMGSManager2.get ().getAppCallback ().noNetworkForTMGSAction ()) return;

        String queryPhrase = mSearchEdit.getText ().toString ();

        if (!TMGSManager2.get ().isValidSearchTerm (queryPhrase)) return;

        mCurrQuery = TMGSManager2.get().search(queryPhrase, mFilterController.getCurrentFilter());
        mCurrQuery.loadNextSubset();
        hideKeyboard(mSearchEdit);

        if (TMGSManager2.get().shouldShowSearchInfoPopup()) {
            showSearchInfoFragment();
        }
    }

    /**
     * Detaching the listener keeps setChecked from reaching onCheckedChanged, which would
     * otherwise set or unset the topic for the phrase.
     */
    private void setTopicSwitchCheckedWithoutCallback (boolean isChecked) {

        mSetTopicSwitch.setOnCheckedChangeListener (null);
        mSetTopicSwitch.setChecked (isChecked);
        mSetTopicSwitch.setOnCheckedChangeListener (this);
    }

    @Override
    public void onClick(View v) {

        if (v == mBackBtn) {

            // The app callback decides what going back does; the last query is reset only when
            // this screen was opened to add a topic, so the next start begins empty.
            TMGSManager2.get ().getAppCallback ().onSearchFragmentBackPressed (this, getP4PActivity ());

            if (getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC)) {

                TMGSManager2.get().resetLastSearchQuery();
            }

            hideKeyboard(mSearchEdit);
        }
        else if (v == mSearchActionBtn) {

            executeSearch();
        }
        else if (v == mClearEditBtn) {

            mSearchEdit.setText("");
            // After the text is emptied, onTextChanged hides this clear button.
            mSearchEdit.performClick();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action starts a search; returning false leaves other actions
        // to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            executeSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onFiltersChanged(TMGSFilter newFilter) {
        // Without network the change is rolled back to the controller's previous filter when it
        // has one, and the static filter keeps its old value.
        if (TMGSManager2.get ().getAppCallback ().noNetworkForTMGSAction ()) {

            if (mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }

            return;
        }

        mRunPersistedFilter = newFilter;
        executeSearch();
    }

    @Override
    public void onLoadMoreTriggered(int position) {

        // Fetches the next subset of the current query; nothing happens before the first search.
        if (mCurrQuery == null) return;
        TMGSManager2.get ().getAppCallback ().noNetworkForTMGSAction ();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens here, after onCreateView, so the handlers always find the views
        // they update.
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);

        // Reapplies the current query to the adapter so results are shown again when the screen
        // returns.
        if (mCurrQuery != null) mAdapter.setResponse(mCurrQuery);

        if (TMGSManager2.get () != null && TMGSManager2.get ().getAppCallback ().isSmartphone ()) {
            mAppBarScrollLock = AppBarDragLock.attach ((AppBarLayout) mRootView.findViewById (R.id.tmgsOptionsHeader));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (mSetTopicSwitch != null && TMGSManager2.get () != null) {
            // The switch reflects whether a topic folder already exists for the text as typed,
            // e.g. a phrase with a folder shows it checked; it is set silently so typing never
            // changes topics.
            setTopicSwitchCheckedWithoutCallback(TMGSManager2.get().getTopicFolderByPhrase(s.toString()) != null);
        }

        // The clear button is shown only while the field holds at least one character.
        if (s != null && s.length () > 0) mClearEditBtn.setVisibility (View.VISIBLE);
        else mClearEditBtn.setVisibility (View.GONE);
    }

    protected void toggleTopicSwitchWithoutCallback () {

        // Undoes the user's toggle after a refused topic action, leaving the topic state
        // unchanged.
        setTopicSwitchCheckedWithoutCallback (!mSetTopicSwitch.isChecked ());
    }

    protected void updateSetTopicSwitch () {

        if (mCurrQuery == null) return;

        // Uses the phrase of the current query rather than the edit text, so after a topic-folder
        // event the switch follows the searched phrase even if the user has typed since.
        String phrase = mCurrQuery.getPhrase ();
        boolean isActive = TMGSManager2.get ().getTopicFolderByPhrase (phrase) != null;

        if (mSetTopicSwitch != null) {

            setTopicSwitchCheckedWithoutCallback (isActive);
        }
    }
}
