/*
 * Runs the topic monitor screen: a horizontal strip of saved-search topics led by an add item, a
 * result list, a filter popup, and a search field that opens the search screen to add a topic.
 * onResume subscribes to event-bus events for query results and topic-folder changes; each handled
 * event updates the adapters and then re-evaluates the empty state. reloadContent builds a topic
 * monitor query from the current filter and topic list and records its timestamp, which the
 * folder-update handler uses to drop stale responses. The empty state depends first on whether any
 * topic folders exist, then on whether the current query returned items.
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.AppBarDragLock;

import de.tortador.pnpdigital.R;

import java.util.List;

public class TopicMonitorFragment extends BaseItemListAdapter implements CompoundButton.OnCheckedChangeListener, EventListener, TMGSFilterPopupController.HostFragmentCallback,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher{

    protected View mRootView;
    protected boolean mSmartphoneLayout;

    protected TMGSContentAdapter mAdapter;
    protected SwitchCompat mHeadersOnlySwitch;
    protected TMGSFilterPopupController mFilterController;

    protected RecyclerView mRecycler;
    protected View mSmSwitchBar, mNoResultsInfoText, mSearchActionBtn, mClearEditBtn;
    protected AppCompatEditText mSearchEdit;

    protected RecyclerView mTopicsRecycler;
    protected TopicsAdapter mTopicsControllerAdapter;
    protected AppBarDragLock mAppBarScrollLock;

    /**
     * Written in onSaveInstanceState, and only while a current query exists.
     */
    public static final String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";
    public static final String FRAGMENT_TAG = "TMGSTopicMonitorFragment";

    /**
     * Last successful topic monitor query, taken from the manager in onResume and replaced by each
     * successful result event.
     */
    protected TMGSQuery mCurrQuery;
    /**
     * Timestamp of the most recent query sent by reloadContent; folder updates from older queries
     * are ignored.
     */
    protected long mLastReloadRequestTimestampMillis = 0l;

    public TopicMonitorFragment() {
    }

    private void reloadContent() {
        List<SavedSearch> topicFolders = null;

        // Does nothing before the app session has started or before the topic list has been handed
        // to the topics adapter, because the query needs both.
        if(!TMGSManager2.get().getAppCallback().isAppSessionStarted()) {
            return;
        }

        topicFolders = mTopicsControllerAdapter.topics;
        if(topicFolders == null) {
            return;
        }

        TMGSFilter queryFilter = mFilterController.getCurrentFilter();
        TMGSQuery query = TMGSManager2.get().getTopicMonitor(queryFilter, topicFolders);

        // The timestamp is stored before loading starts, so any folder update triggered by an
        // earlier query already compares as older.
        mLastReloadRequestTimestampMillis = query.getTimestampMillis();

        query.loadFromServerAndCache("TOPIC_MONITOR_GET");

        TMGSManager2.get().refreshTopicMonitorNewHitsIndicator();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == mHeadersOnlySwitch) {
            // The compact flag changes how every row renders, so the whole list is rebound instead
            // of single items.
            mAdapter.compactMode = isChecked;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);
        mSmartphoneLayout = getResources().getBoolean(R.bool.tmgs_smartphone_layout);


        mAdapter = new TMGSContentAdapter(this);

        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setAdapter(mAdapter);

        // The filter controller works on the inflated root view and reports changes back through
        // onFiltersChanged.
        mFilterController = new TMGSFilterPopupController((ViewGroup)mRootView, this);

        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The headers-only switch may be absent from the layout; then the adapter stays in full
        // mode.
        if(mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.compactMode = mHeadersOnlySwitch.isChecked();
        } else {
            mAdapter.compactMode = false;
        }
        mAdapter.notifyDataSetChanged();

        // May be null depending on the layout; setEmptyState checks it before use.
        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);

        mTopicsRecycler = mRootView.findViewById(R.id.tmgsTopicsRecyclerView);
        LinearLayoutManager topicsMgr = new LinearLayoutManager(getContext());
        topicsMgr.setOrientation(RecyclerView.HORIZONTAL);
        mTopicsRecycler.setLayoutManager(topicsMgr);
        mTopicsControllerAdapter = new TopicsAdapter(this);
        mTopicsRecycler.setAdapter(mTopicsControllerAdapter);

        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        mSearchActionBtn = mRootView.findViewById(R.id.tmgsSearchActionBtn);
        mSearchActionBtn.setOnClickListener(this);

        mSearchEdit = mRootView.findViewById(R.id.tmgsSearchEdit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.addTextChangedListener(this);

        mClearEditBtn = mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
        mClearEditBtn.setOnClickListener(this);

        // The text watcher is already attached, so this runs onTextChanged with an empty text and
        // the clear button starts hidden.
        mSearchEdit.setText("");

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The three events handled in uiEvent are subscribed on every resume.
        EventBus.addListener("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBus.addListener("EV_TOPIC_FOLDERS_UPDATED", this);
        EventBus.addListener("EV_TOPIC_FOLDERS_STATE_CHANGED", this);

        mCurrQuery = TMGSManager2.get().getLastTmQuery();

        // A cached query is shown only if it succeeded and has a response; its response filter is
        // then pushed into the filter controller.
        if(mCurrQuery != null &&
                mCurrQuery.isSuccess() &&
                mCurrQuery.getReponse() != null) {
            mAdapter.setResponse(mCurrQuery);

            TMGSFilter f = mCurrQuery.getReponse().filter;
            if(f != null) {
                mFilterController.setFilter(f, false);
            }
        }

        List<SavedSearch> topicFolders = TMGSManager2.get().getTopicFolders();
        if(topicFolders != null) {
            // Topics must be set before reloadContent, which returns early while the adapter's
            // list is null.
            mTopicsControllerAdapter.topics = topicFolders;
            mTopicsControllerAdapter.notifyDataSetChanged();
        }

        reloadContent();

        // The app bar drag lock exists only on smartphones, so it stays null elsewhere and
        // setEmptyState checks for null before using it.
        if(TMGSManager2.get().getAppCallback().isSmartphone()) {
            mAppBarScrollLock = AppBarDragLock.attach((AppBarLayout)mRootView.findViewById(R.id.tmgsOptionsHeader));
        }

        updateEmptyState();
    }

    /**
     * Three states are shown: no topics hides the list and filter bars, shows the add-first
     * container and allows app bar dragging; topics with results show the list and switch bar and
     * lock dragging; topics without results show the no-results text, hide the switch bar and
     * allow dragging.
     */
    public void setEmptyState(boolean isEmpty) {

        if(isEmpty) {
            mNoResultsInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.INVISIBLE);

            if(mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }

            viewINVISIBLE(getView(), new int[] { R.id.tmgs_filter_opts_container,
                    R.id.tmgs_tm_topics_bar,
                    R.id.p4p_tmgs_filters_separator });

            viewVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

            if(mAppBarScrollLock != null) {
                mAppBarScrollLock.setDraggable(true, true);
            }

        } else {

            if(mCurrQuery != null &&
                    mCurrQuery.getReponse() != null &&
                    mCurrQuery.getReponse().items.size() > 0) {
                mNoResultsInfoText.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);
                if(mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }

                viewVISIBLE(getView(), new int[] { R.id.tmgs_filter_opts_container,
                        R.id.tmgs_tm_topics_bar,
                        R.id.p4p_tmgs_filters_separator });

                viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

                if(mAppBarScrollLock != null) {
                    mAppBarScrollLock.setDraggable(false, true);
                }

            } else {
                mNoResultsInfoText.setVisibility(View.VISIBLE);
                if(mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.GONE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }

                viewVISIBLE(getView(), new int[] { R.id.tmgs_filter_opts_container,
                        R.id.tmgs_tm_topics_bar,
                        R.id.p4p_tmgs_filters_separator });

                viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

                if(mAppBarScrollLock != null) {
                    mAppBarScrollLock.setDraggable(true, true);
                }
            }

        }
    }

    @Override
    public boolean uiEvent(String type, Object obj) {
        // Returns false without handling anything when the base class reports that UI events
        // cannot be handled now.
        if(!canHandleUIEvent()) {
            return false;
        }

        if(type.equals("EV_QUERY_RESULT_SET_UPDATED")) {

            TMGSQuery query = (TMGSQuery) obj;
            final TMGSFilter reqFilter;

            // Results of other query types are ignored and return before the empty state is
            // recalculated.
            if(query.getType() != TMGSQuery.QueryType.TOPIC_MONITOR_GET) {
                return true;
            }

            // On a failed or empty response the topic strip is refreshed and the filter from the
            // last successful response is applied again, leaving the current list in place.
            if(!query.isSuccess() || query.getReponse() == null) {

                List<SavedSearch> topicFolders = TMGSManager2.get().getTopicFolders();
                mTopicsControllerAdapter.topics = topicFolders;
                mTopicsControllerAdapter.notifyDataSetChanged();

                reqFilter = mCurrQuery != null && mCurrQuery.getReponse() != null
                        ? mCurrQuery.getReponse().filter : null;
                if(reqFilter != null) {
                    mFilterController.setFilter(reqFilter, false);
                }

            } else {
                mCurrQuery = query;

                mAdapter.setResponse(query);

                setEmptyState(false);

                // Jumping to the top happens only for the first subset, so pages appended by
                // load-more keep the scroll position.
                if(mCurrQuery.getReponse().isFirstSubset) {
                    mRecycler.scrollToPosition(0);
                }

                reqFilter = query.getReponse().filter;

                // The response filter is applied to the controller only when the query does not
                // persist its own filters.
                if(!query.isPersistFilters()) {
                    if (reqFilter != null) {
                        mFilterController.setFilter(reqFilter, false);
                    }

                }
            }

        } else if(type.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            TMGSQuery triggerQuery = (TMGSQuery)obj;

            // ignore results that are older than the latest reload request
            if(triggerQuery.getTimestampMillis() < mLastReloadRequestTimestampMillis) {
                return true;
            }

            List<SavedSearch> topicFolders = TMGSManager2.get().getTopicFolders();
            mTopicsControllerAdapter.topics = topicFolders;
            mTopicsControllerAdapter.notifyDataSetChanged();
        } else if(type.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")) {
            // A topic was toggled in the strip, so the results are requested again with the new
            // active set.
            reloadContent();
        }

        // Runs after each of the three handled events and after unknown event types as well.
        updateEmptyState();

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    protected void executeSearch() {
        String phrase = mSearchEdit.getText().toString();

        // Needs a valid search term and a network connection; it stops silently when
        // noNetworkForTMGSAction reports true.
        if(TMGSManager2.get().isValidSearchTerm(phrase)) {

            if(TMGSManager2.get().getAppCallback().noNetworkForTMGSAction()) {
                return;
            }

            TMGSManager2.get().getAppCallback().showSearchFragmentToAddTopic(phrase);
            hideKeyboard(mSearchEdit);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(mSearchEdit);
    }

    @Override
    public void onClick(View v) {
        if(v == mSearchActionBtn) {
            executeSearch();
        } else if(v == mClearEditBtn) {
            // Clearing the text also hides this button through onTextChanged.
            mSearchEdit.setText("");
            mSearchEdit.performClick();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; other actions return false so the default editor
        // handling still applies.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            executeSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        // Reverts the controller to its previous filter when there is no network and does not
        // reload; otherwise reloadContent sends a new query with the new filter.
        if(TMGSManager2.get().getAppCallback().noNetworkForTMGSAction()) {
            //restore old filters to prevent filter changes (not possible without connection)
            if(mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }

            return;
        }

        reloadContent();
    }

    @Override
    public void onLoadMoreTriggered(int prevBatchSize) {
        // Nothing is loaded before a first query exists; after that the next subset of the current
        // query is requested.
        if (mCurrQuery == null) {
            return;
        }

        TMGSManager2.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        if(mCurrQuery != null) {
            outBundle.putLong(EXTRA_LAST_RESULT_TS, mCurrQuery.getTimestampMillis());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //show/hide the clear (search term) icon/btn
        if(s != null && s.length() > 0) {
            mClearEditBtn.setVisibility(View.VISIBLE);
        } else {
            mClearEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable text) {

    }


    /**
     * Only the presence of topic folders picks the empty state here; setEmptyState then checks the
     * current query's item count.
     */
    protected void updateEmptyState() {
        List<SavedSearch> topicFolders = TMGSManager2.get().getTopicFolders();
        if(topicFolders != null && topicFolders.size() > 0) {
            setEmptyState(false);
        } else { //even if topicFolders is null -> still need to reach setEmptyState(true)
            setEmptyState(true);
        }
    }
}
