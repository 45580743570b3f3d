/*
 * Shows bookmarked query results in a list with a filter bar, a details switch and a multi-select
 * delete mode. Filter edits start a BOOKMARKS query through TMGSManager. Results come back through
 * "EV_QUERY_RESULT_SET_UPDATED", which is registered in onResume; the handler feeds the adapter,
 * reconciles the selection, and switches between the no-bookmarks, no-match and list layouts. The
 * select-all icon enters selection mode, the label toggles between selecting all and none, cancel
 * leaves the mode, and delete asks for confirmation before handing off to DeleteBookmarksListener.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.R;
import com.obnomex.events.EventDispatcher;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.AppBarHelper;

public class TMGSBookmarksFragment extends TMGSFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, EventListener, TMGSEventListener {

    /**
     * Static, so it is shared by every instance and kept when the view is recreated; it is seeded
     * with the default filter only while null.
     */
    protected static TMGSFilter currentFilter;

    /**
     * Latest bookmarks result, taken from the manager in onResume or from a successful update
     * event; every reader checks it for null first.
     */
    protected QueryResult queryResult;

    protected View rootView;

    protected RecyclerView recyclerView;
    protected FilterView filterView;

    protected View headerView;
    protected SwitchCompat toggleSwitch;
    protected View emptyView;

    protected ResultListAdapter adapter;

    protected View selectAllButton;
    protected TextView selectAllLabel;
    protected View cancelButton;
    protected View deleteButton;

    /**
     * Id of the query most recently started by onFilterChanged; 0 before any query.
     */
    protected long pendingId = 0;

    protected View bottomView;

    protected View extraView;
    protected AppBarHelper appBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tmgs_bookmarks, container, false);

        adapter = new ResultListAdapter(this);

        recyclerView = rootView.findViewById(R.id.tmgs_bookmark_list_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        filterView = new FilterView((ViewGroup) rootView, this);
        filterView.setActionHandler(new FilterActionHandler(this));
        // A filter left by an earlier instance is reused; the default is used only when none is
        // stored and the manager exists.
        if (currentFilter == null && TMGSManager.getInstance() != null) {
            currentFilter = DeviceUtils.getDefaultFilter();
        }
        filterView.setFilter(currentFilter, false);

        toggleSwitch = rootView.findViewById(R.id.tmgs_bookmarks_switch_sc);
        // A layout without the switch always shows the compact rows.
        if (toggleSwitch != null) {
            boolean state = toggleSwitch.isChecked();
            toggleSwitch.setOnCheckedChangeListener(this);
            adapter.setShowDetails(state);
        } else {
            adapter.setShowDetails(false);
        }

        extraView = rootView.findViewById(R.id.tmgs_bookmarks_sort_wrap_fl);
        bottomView = rootView.findViewById(R.id.tmgs_bookmarks_bottom_wrap_fl);
        emptyView = rootView.findViewById(R.id.tmgs_bookmarks_empty_fl);
        headerView = rootView.findViewById(R.id.filter_header_layout);

        selectAllButton = rootView.findViewById(R.id.tmgs_select_all_fb_ibttn);
        selectAllButton.setOnClickListener(this);

        selectAllLabel = rootView.findViewById(R.id.tmgs_bookmarks_select_all_tv);
        selectAllLabel.setOnClickListener(this);
        // The selection-mode controls start INVISIBLE rather than GONE, so they keep their space
        // in the layout while hidden.
        selectAllLabel.setVisibility(View.INVISIBLE);

        cancelButton = rootView.findViewById(R.id.tmgs_bookmarks_cancel_tv);
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(View.INVISIBLE);

        deleteButton = rootView.findViewById(R.id.tmgs_bookmarks_delete_btn);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (buttonView == toggleSwitch) {
            adapter.setShowDetails(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Entering selection mode hides the search and scan controls and the icon itself, and
        // shows the label, cancel and delete. Delete stays disabled and the selection is cleared
        // until rows are picked.
        if (v == selectAllButton) {
            selectionEnabled = true;
            hideViews(rootView, R.id.tmgs_bookmarks_filter_produuid_tv, R.id.tmgs_bookmarks_filter_search_btn, R.id.tmgs_bookmarks_filter_scan_btn, R.id.tmgs_select_all_fb_ibttn);

            if (selectAllLabel != null) {
                selectAllLabel.setVisibility(View.VISIBLE);
            }
            if (cancelButton != null) {
                cancelButton.setVisibility(View.VISIBLE);
            }
            if (deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            deleteButton.setEnabled(false);
            selectedItems.clear();

        } else if (v == selectAllLabel) {
            // Select everything unless all items are already selected
            if (queryResult != null && queryResult.getResultSet() != null && queryResult.getResultSet().getItems() != null
                    && queryResult.getResultSet().getItems().size() > selectedItems.size()) {
                selectedItems.addAll(queryResult.getResultSet().getItems());
            } else {
                // Example: with 5 items and 5 selected, 5 > 5 fails, so the label acts as
                // select-none and clears the selection; a missing result set also lands here.
                selectedItems.clear();
            }
        } else if (v == cancelButton) {
            // Returns early because resetSelection already redraws the rows and hides the label
            // and delete button that updateSelectAll would set.
            resetSelection();
            return;
        } else if (v == deleteButton) {
            // Deletion only happens if the positive button is pressed, through
            // DeleteBookmarksListener; the negative button just closes the dialog.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setMessage(R.string.delete_description_tmgs);
            dialogBuilder.setPositiveButton(R.string.dialog_description_pos, new DeleteBookmarksListener(this));
            dialogBuilder.setNegativeButton(R.string.dialog_description_neg, null);
            dialogBuilder.create().show();
            return;
        } else {
            // Any other view is ignored, with no redraw.
            return;
        }
        // Shared tail for entering selection mode and toggling select-all: it redraws the rows,
        // then recomputes the label text and the delete button state.
        adapter.refreshItems();
        updateSelectAll();
    }

    @Override
    public final void onFilterChanged(TMGSFilter filter) {
        // While the manager is busy the previous filter is restored instead of starting a new query
        if (TMGSManager.getInstance().getSession().isBusy()) {
            if (filterView.getLastFilter() != null) {
                filterView.setFilter(filterView.getLastFilter(), false);
            }
            return;
        }
        // The filter is stored before the query starts, so a recreated fragment shows it even
        // before the result arrives.
        currentFilter = filter;
        // The query is built from the filter view's state, not from the filter argument directly.
        QueryResult q = TMGSManager.getInstance().query(filterView.getQuery());
        pendingId = q.getId();
        // No result is returned here; the result arrives later through the update event handled in
        // onEvent.
        q.start("BOOKMARKS_ORGANIZE");
    }

    @Override
    public final void setItemSelected(ResultItemView itemView,
                                      boolean selected) {
        // The superclass records the selection; the rows and the select-all label then have to be
        // refreshed to match.
        super.setItemSelected(itemView, selected);
        adapter.refreshItems();
        updateSelectAll();
    }

    /**
     * Leaves selection mode: it clears the selection, hides the three selection controls, restores
     * the search controls and redraws the rows.
     */
    protected final synchronized void resetSelection() {
        selectionEnabled = false;
        selectedItems.clear();

        View[] buttons = new View[]{selectAllLabel, deleteButton, cancelButton};
        for (View btn : buttons) {
            if (btn != null) {
                btn.setVisibility(View.INVISIBLE);
            }
        }
        showViews(rootView, R.id.tmgs_bookmarks_filter_produuid_tv, R.id.tmgs_bookmarks_filter_search_btn, R.id.tmgs_bookmarks_filter_scan_btn, R.id.tmgs_select_all_fb_ibttn);
        adapter.refreshItems();
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void refreshContent() {
        // Does nothing until a result exists; a refreshed result reaches the list through the
        // update event.
        if (queryResult == null) {
            return;
        }
        queryResult.refresh();
    }

    @Override
    public final Fragment asFragment() {
        return this;
    }

    @Override
    public final boolean onEvent(String eventName, Object eventData) {
        // Returns false while the fragment is inactive; every other event returns true, even one
        // it ignores.
        if (!isActive()) {
            return false;
        }

        if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            QueryResult result = (QueryResult) eventData;
            // Results of other query types are ignored.
            if (result.getType() == QueryType.BOOKMARKS) {

                if (result.isSuccessful() && result.getResultSet() != null) {
                    queryResult = result;
                    adapter.setQueryResult(result);

                    // The label and delete button are recomputed only when syncSelection returns
                    // true.
                    if (syncSelection(queryResult.getResultSet().getItems())) {
                        updateSelectAll();
                    }
                    // Emptiness comes from the session's whole bookmark list, not from the
                    // filtered result. A filter that matches nothing therefore gets the no-match
                    // layout, with the filter header, instead of the no-bookmarks panel.
                    updateVisibility(TMGSManager.getInstance().getSession().getBookmarks().getItems().isEmpty());

                } else if (queryResult != null) {
                    TMGSFilter filter = queryResult.getFilter();
                    if (filter == null && queryResult.getResultSet() != null) {
                        filter = queryResult.getResultSet().getFilter();
                    }
                    if (filter != null) {
                        filterView.setFilter(filter, false);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Chooses one of three layouts. empty=true means no bookmarks at all: the no-items panel
     * shows, the list and controls are hidden, and the app bar expands. Otherwise, a result with
     * no items shows the filter header without list controls. A result with items shows the list,
     * sort and bottom bars, and collapses the app bar.
     */
    private void updateVisibility(boolean empty) {
        if (empty) {
            hideView(rootView, R.id.filter_header_layout);
            showView(rootView, R.id.tmgs_bookmarks_no_items_fl);
            hideView(rootView, R.id.tmgs_bookmarks_list_scrolled_header_fl);
            invisibleView(rootView, R.id.tmgs_bookmarks_actions_fl);

            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);

            if (extraView != null) {
                extraView.setVisibility(View.INVISIBLE);
            }
            if (bottomView != null) {
                bottomView.setVisibility(View.INVISIBLE);
            }

            if (appBar != null) {
                appBar.setExpanded(true, true);
            }
        } else {
            if (queryResult == null || queryResult.getResultSet() == null || queryResult.getResultSet().getItems().size() <= 0) {
                emptyView.setVisibility(View.GONE);
                if (extraView != null) {
                    extraView.setVisibility(View.GONE);
                    toggleSwitch.setVisibility(View.GONE);
                }
                invisibleView(rootView, R.id.tmgs_bookmarks_actions_fl);
                showView(rootView, R.id.filter_header_layout);
                hideView(rootView, R.id.tmgs_bookmarks_no_items_fl);

                showView(rootView, R.id.tmgs_bookmarks_list_scrolled_header_fl);
                invisibleView(rootView, R.id.tmgs_bookmarks_actions_fl);

                if (appBar != null) {
                    appBar.setExpanded(true, true);
                }

            } else {
                showView(rootView, R.id.tmgs_bookmarks_list_scrolled_header_fl);

                hideView(rootView, R.id.filter_header_layout);
                hideView(rootView, R.id.tmgs_bookmarks_no_items_fl);

                emptyView.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);

                if (extraView != null) {
                    extraView.setVisibility(View.VISIBLE);
                    toggleSwitch.setVisibility(View.VISIBLE);
                }
                if (bottomView != null) {
                    bottomView.setVisibility(View.VISIBLE);
                }

                if (appBar != null) {
                    appBar.setExpanded(false, true);
                }
            }
        }

    }

    /**
     * Example: with 4 items, 4 selected shows select-none and 3 selected shows select-all. Delete
     * is enabled when at least 1 item is selected. Without a result, delete is disabled and the
     * label reads select-all.
     */
    private void updateSelectAll() {
        if (queryResult != null && queryResult.getResultSet() != null && queryResult.getResultSet().getItems() != null) {
            deleteButton.setEnabled(selectedItems.size() > 0 ? true : false);
            if(selectedItems.size() >= queryResult.getResultSet().getItems().size()){
                selectAllLabel.setText(R.string.search_filter_label_selectnone);
            } else {
                selectAllLabel.setText(R.string.search_filter_label_selectall);
            }
        } else {
            deleteButton.setEnabled(false);
            selectAllLabel.setText(R.string.search_filter_label_selectall);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on every resume, so the update handler is active whenever the
        // fragment is shown.
        EventDispatcher.register("EV_QUERY_RESULT_SET_UPDATED", this);

        // Takes the manager's current result directly, so a returning screen redraws at once
        // instead of waiting for an update event.
        queryResult = TMGSManager.getInstance() != null ? TMGSManager.getInstance().getCurrentResult() : null;
        if (queryResult == null || queryResult.getResultSet() == null) {
            updateVisibility(true);
        } else {
            updateVisibility(TMGSManager.getInstance().getSession().getBookmarks().getItems().isEmpty());

            adapter.setQueryResult(queryResult);

            // A filter carried by the result set replaces the stored static filter and is shown in
            // the bar.
            if (queryResult.getResultSet().getFilter() != null) {
                currentFilter = queryResult.getResultSet().getFilter();
                filterView.setFilter(currentFilter, false);
            }
        }

        if (TMGSManager.getInstance() != null) {
            // The app bar helper is created only on phones; elsewhere appBar stays null and every
            // expand call is skipped.
            if (DeviceUtils.isPhone()) {
                appBar = AppBarHelper.create((AppBarLayout) rootView.findViewById(R.id.fab_appbar));
            }
        }
    }

}
