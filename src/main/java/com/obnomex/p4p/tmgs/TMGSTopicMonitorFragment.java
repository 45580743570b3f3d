/*
 * Runs the topic monitor screen, which has a horizontal strip of topic folders, a results list, a
 * filter bar and a search box, all backed by the TMGSManager singleton. loadTopicFolders builds a
 * topic-monitor query from the current filter and selected folders and executes it. Outcomes
 * arrive as EventBusSolo events in onEvent, which refreshes the adapters and the filter and then
 * picks one of three layouts through updateEmptyState and updateViewState. onCreateView must run
 * before onResume, because it creates the views and adapters that every later method uses without
 * null checks. Search text is handed to the session, which opens the search.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.R;
import com.obnomex.events.EventBusSolo;

import java.util.List;

public class TMGSTopicMonitorFragment extends TMGSFragment implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, com.obnomex.events.EventListener, TMGSHost {

    protected View rootView;
    protected RecyclerView resultsList, topicFoldersList;
    protected ResultListAdapter resultAdapter;
    protected TopicFolderAdapter topicAdapter;
    protected FilterView filterView;
    protected SwitchCompat toggleSwitch;
    protected View searchButton, clearButton, emptyView, toggleBar;
    protected AppCompatEditText searchInput;

    protected com.obnomex.uilib.AppBarHelper appBarHelper;

    /**
     * This holds the last topic-monitor result that was adopted, or the manager's last one
     * restored in onResume. It is null until then, and it decides which view state shows and what
     * refreshResults re-runs.
     */
    protected QueryResult currentResult;

    /**
     * This starts at 0, so no folder update is dropped before the first query is sent.
     */
    protected long lastUpdateTs = 0;

    protected boolean isTablet;

    /**
     * There are three states. With no topics, only the padding view shows. With topics but no
     * items, the empty view shows and the app bar expands. With items, the list and toggle show
     * and the app bar collapses. For example, two folders and a result with 0 items give the
     * second state.
     */
    private void updateViewState(boolean noTopics){

        if(noTopics) {

            emptyView.setVisibility(View.GONE);
            resultsList.setVisibility(View.INVISIBLE);
            // The filter wrapper may be missing from the layout, in which case findViewById
            // returns null.
            if(toggleBar != null) toggleBar.setVisibility(View.INVISIBLE);
            hideViews(getView(), R.id.tmgsVersionWrapper, R.id.tmgsTopicListWrapper, R.id.tmgsTopicMonitorBanner);
            showView(getView(), R.id.tmgsTopicMonitorPaddingView);

            // appBarHelper is set only on phone layouts in onResume, so tablets skip the expand
            // and collapse.
            if(appBarHelper != null) appBarHelper.setExpanded(true, true);

        } else if (currentResult == null || currentResult.getData() == null || currentResult.getData().getItems().size() <= 0) {

            emptyView.setVisibility(View.VISIBLE);

            if(toggleBar != null){
                toggleBar.setVisibility(View.GONE);
                toggleSwitch.setVisibility(View.GONE);
            }

            showViews(getView(), R.id.tmgsVersionWrapper, R.id.tmgsTopicListWrapper, R.id.tmgsTopicMonitorBanner);
            invisibleView(getView(), R.id.tmgsTopicMonitorPaddingView);

            if(appBarHelper != null) appBarHelper.setExpanded(true, true);

        } else {

            emptyView.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);
            if(toggleBar != null){
                toggleBar.setVisibility(View.VISIBLE);
                toggleSwitch.setVisibility(View.VISIBLE);

            }

            showViews(getView(), R.id.tmgsVersionWrapper, R.id.tmgsTopicListWrapper, R.id.tmgsTopicMonitorBanner);
            invisibleView(getView(), R.id.tmgsTopicMonitorPaddingView);

            if(appBarHelper != null) appBarHelper.setExpanded(false, true);

        }

    }

    /**
     * A null folder list counts as no topics, the same as an empty one.
     */
    private void updateEmptyState(){

        List<TopicFolder> folders = TMGSManager.getInstance().getTopicFolders();
        boolean empty = folders == null || folders.size() == 0;

        updateViewState(empty);

    }

    /**
     * This does nothing while the monitor is disabled or while the adapter returns null for the
     * selection. It returns nothing, and the screen changes only through the events handled in
     * onEvent.
     */
    private void loadTopicFolders(){

        if(!TMGSManager.getInstance().getSession().isTopicMonitorEnabled()) return;

        List<TopicFolder> selectedFolders = topicAdapter.getSelectedFolders();
        if(selectedFolders == null) return;

        QueryResult qr = TMGSManager.getInstance().createTopicMonitorQuery(filterView.getFilter(), selectedFolders);

        // remember the request time so that older folder updates are ignored
        lastUpdateTs = qr.getTimestamp();

        qr.executeAs("TOPIC_MONITOR_GET");

        TMGSManager.getInstance().runPendingQueries();

    }

    /**
     * Invalid text or a blocked session is ignored silently, and the keyboard is hidden only when
     * a search actually opens.
     */
    private void runSearch(){
        String query = searchInput.getText().toString();

        if(!TMGSManager.getInstance().isValidQuery(query)) return;
        if(TMGSManager.getInstance().getSession().isSearchBlocked()) return;

        TMGSManager.getInstance().getSession().openSearch(query);
        hideSoftInput(searchInput);
    }

    /**
     * While search is blocked, the filter view is put back to its previous filter and no query
     * runs. Otherwise the folders reload with the new filter.
     */
    @Override
    public final void onFilterChanged(TMGSFilter filter) {

        if(TMGSManager.getInstance().getSession().isSearchBlocked()){

            if(filterView.getPreviousFilter() != null) filterView.setFilter(filterView.getPreviousFilter(), false);
            return;

        }

        loadTopicFolders();

    }

    /**
     * This returns false only while the fragment is inactive. Every other event, including unknown
     * ids, counts as handled.
     */
    @Override
    public final boolean onEvent(String messageId, Object data) {
        if(!isActive()) return false;

        if(messageId.equals("EV_QUERY_RESULT_SET_UPDATED")){

            QueryResult result = (QueryResult) data;
            // Results of other query types share this event and are not used on this screen.
            if (result.getType() != QueryType.TOPIC_MONITOR) return true;

            if(result.isSuccessful() && result.getData() != null) {
                currentResult = result;
                resultAdapter.setResult(result);
                updateViewState(false);

                if (currentResult.getData().isFirstPage()) resultsList.d(0);

                TMGSFilter filter = currentResult.getData().getFilter();
                // The result's own filter is copied into the filter view only when the result is
                // not marked as filtered.
                if (!currentResult.isFiltered() && filter != null) filterView.setFilter(filter, false);

            } else {

                // On failure, the previous currentResult is kept. The folder strip is refreshed,
                // and the filter of the kept result is restored.
                List<TopicFolder> folders = TMGSManager.getInstance().getTopicFolders();
                topicAdapter.setFolders(folders);

                TMGSFilter filter = currentResult != null && currentResult.getData() != null ? currentResult.getData().getFilter() : null;
                if (filter != null) filterView.setFilter(filter, false);
            }


        } else if (messageId.equals("EV_TOPIC_FOLDERS_UPDATED")){

            QueryResult result = (QueryResult) data;
            // A folder update older than the newest request is stale and is dropped before it can
            // overwrite newer folders.
            if(result.getTimestamp() < lastUpdateTs) return true;

            List<TopicFolder> folders = TMGSManager.getInstance().getTopicFolders();
            topicAdapter.setFolders(folders);

        } else if (messageId.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")){

            // This returns early and skips updateEmptyState. The reload reaches the view state
            // later through the events it causes.
            loadTopicFolders();
            return true;

        } else return true;

        // Only the result and folder-update branches reach this point.
        updateEmptyState();
        return true;
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    @Override
    public final void hideKeyboard() {
        hideSoftInput(searchInput);
    }

    /**
     * This re-executes the query behind the last result, and does nothing before any result
     * exists.
     */
    @Override
    public final void refreshResults() {
        if(currentResult == null) return;
        currentResult.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tmgs_topic_monitor_view, container, false);

        isTablet = getResources().getBoolean(R.bool.rtl_whitelisted);

        resultAdapter = new ResultListAdapter(this);

        resultsList = rootView.findViewById(R.id.tmgsResultsList);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(resultAdapter);

        filterView = new FilterView((ViewGroup) rootView, this);

        toggleSwitch = rootView.findViewById(R.id.tmgsFilterSwitch);
        // When the layout has no switch, filtering in the adapter is off.
        if(toggleSwitch != null) {
            toggleSwitch.setOnCheckedChangeListener(this);
            resultAdapter.setFilterEnabled(toggleSwitch.isChecked());
        } else {
            resultAdapter.setFilterEnabled(false);
        }

        toggleBar = rootView.findViewById(R.id.tmgsFilterWrapper);

        topicFoldersList = rootView.findViewById(R.id.tmgsTopicFolderList);
        LinearLayoutManager managerTwo = new LinearLayoutManager(getContext());
        managerTwo.a(RecyclerView.HORIZONTAL);
        topicFoldersList.setLayoutManager(managerTwo);
        topicAdapter = new TopicFolderAdapter(this);
        topicFoldersList.setAdapter(topicAdapter);

        emptyView = rootView.findViewById(R.id.tmgsNoResultsView);

        searchButton = rootView.findViewById(R.id.tmgsSearchButton);
        searchButton.setOnClickListener(this);

        searchInput = rootView.findViewById(R.id.tmgsSearchInput);
        searchInput.setOnEditorActionListener(this);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.addTextChangedListener(this);

        clearButton = rootView.findViewById(R.id.tmgsSearchClear);
        clearButton.setOnClickListener(this);

        // The watcher is already attached, so clearing the text fires onTextChanged and the clear
        // button starts hidden.
        searchInput.setText("");

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the timestamp is stored, and only when a result exists.
        if(currentResult != null) {
            outState.putLong("tmgsLastResultTs", currentResult.getTimestamp());
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(compoundButton == toggleSwitch){

            resultAdapter.setFilterEnabled(isChecked);

        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if(actionId == EditorInfo.IME_ACTION_SEARCH){

            runSearch();
            return true;

        }

        return false;

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The clear button is visible only while the box holds at least one character.
        if(charSequence != null && charSequence.length() > 0){
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View view) {

        if(view == searchButton){

            runSearch();

        } else if (view == clearButton){

            // Emptying the text goes through onTextChanged, which hides the clear button again.
            searchInput.setText("");
            searchInput.performClick();

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // These registrations happen on every resume, and onEvent still ignores events while
        // isActive() is false.
        EventBusSolo.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBusSolo.register("EV_TOPIC_FOLDERS_UPDATED", this);
        EventBusSolo.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);

        // A failed result, or one without data, is still assigned here but not given to the
        // adapter. updateViewState then treats it as having no items and shows the empty view.
        currentResult = TMGSManager.getInstance().getLastTopicMonitorResult();
        if(currentResult != null && currentResult.isSuccessful() && currentResult.getData() != null){

            resultAdapter.setResult(currentResult);

            TMGSFilter filter = currentResult.getData().getFilter();
            if(filter != null) filterView.setFilter(filter, false);

        }

        List<TopicFolder> folders = TMGSManager.getInstance().getTopicFolders();
        // A null folder list leaves the adapter's current folders in place.
        if(folders != null) topicAdapter.setFolders(folders);

        loadTopicFolders();

        // The helper is created only for phone layouts; elsewhere it stays null.
        if(DeviceUtils.isPhoneLayout()) appBarHelper = com.obnomex.uilib.AppBarHelper.attach((AppBarLayout) rootView.findViewById(R.id.tmgsAppBarLayout));

        // This runs last, so the state reflects the folders and the result restored above.
        updateEmptyState();

    }

}
