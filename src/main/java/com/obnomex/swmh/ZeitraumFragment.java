/*
 * Shows a dialog listing the time-range items of an ItemSource and reports the chosen item's
 * sub-items, title, start and end to a SelectionListener. init or initWithFilter must run before
 * the fragment resumes; otherwise the list stays empty and a click on an item has no listener to
 * report to. In plain mode onResume builds the list once, and picking an item reports it and
 * dismisses the dialog. In filter mode populateItems adds a "downloaded only" toggle row, and each
 * click reports the new state and rebuilds the list while the dialog stays open. The toggle state
 * is the shared downloaded-only flag on PNPApp, not a field here, so it outlives this fragment.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.list.ListItem;

import de.tortador.pnpdigital.R;

import java.util.List;

public class ZeitraumFragment<T extends ListItem> extends PNPDialogFragment implements View.OnClickListener {

    /**
     * Read on each resume and click; null makes the list empty.
     */
    protected ItemSource<T> dataSource;
    protected SelectionListener listener;

    /**
     * The selection is the start/end pair of an item; both default to Integer.MAX_VALUE, which is
     * also the pair the filter code falls back to.
     */
    protected int selectedStart = Integer.MAX_VALUE;
    protected int selectedEnd = Integer.MAX_VALUE;

    protected ViewGroup container;
    private TextView headerText;

    private boolean filterEnabled = false;
    
    public ZeitraumFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.zeitraum_fragment, container, false);
        headerText = (TextView) result.findViewById(R.id.zeitraumHeaderText);
        this.container = (ViewGroup) result.findViewById(R.id.zeitraumContainer);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In filter mode populateItems builds the rows, including the toggle row; the plain branch
        // below builds only item rows.
        if (filterEnabled) {
            headerText.setText(R.string.zeitraumFilter);
            populateItems();
        } else {
            container.removeAllViews();
            if (dataSource != null) {
                List<ZeitraumItem> items = dataSource.getItems();
                for (int i = 0; i < items.size(); i++) {
                    ZeitraumItem item = items.get(i);
                    // Header items get no row, so they can't be selected.
                    if (item.getType() == ItemType.HEADER) {
                        continue;
                    }
                    TextView itemView = (TextView) LayoutInflater
                            .from((MainActivity) getActivity()).inflate(
                                    R.layout.zeitraum_item, this.container, false);
                    itemView.setText(item.getTitle(getString(R.string.zeitraumAllOption), true));
                    itemView.setTag(item);
                    itemView.setOnClickListener(this);
                    // An item is highlighted only when both its start and its end equal the stored
                    // selection.
                    if (item.getStart() == selectedStart && item.getEnd() == selectedEnd) {
                        itemView.setActivated(true);
                    }
                    container.addView(itemView);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        ZeitraumItem bounds = null;
        // Item rows carry their ZeitraumItem as tag and the toggle row carries this string, so the
        // string comparison decides which kind of row was clicked.
        if (!v.getTag().equals("downloadOnlyItemTAG")) {
            bounds = (ZeitraumItem) v.getTag();
            if(bounds == null) {
                return;
            }
            // Plain mode reports with the plain "all" title and closes at once, so the stored
            // selection is not updated.
            if(!filterEnabled) {
                listener.onSelected(bounds.getItems(), bounds.getTitle(getString(R.string.zeitraumAllOption), true),
                        bounds.getStart(), bounds.getEnd());
                dismiss();
                return;
            }
            // Picking the item whose start and end are both Integer.MAX_VALUE also switches the
            // downloaded-only flag off.
            if (bounds.getStart() == Integer.MAX_VALUE && bounds.getEnd() == Integer.MAX_VALUE) {
                PNPApp.getInstance().setDownloadedOnly(false);
            }
            listener.onSelected(bounds.getItems(),
                    bounds.getTitle(getString(R.string.zeitraumAllOptionMeineAusgabe), true),
                    bounds.getStart(), bounds.getEnd());
            // Stored so that the rebuilt list highlights the new choice.
            selectedStart = bounds.getStart();
            selectedEnd = bounds.getEnd();
        }else {
            // The toggle row is activated exactly when the flag is on, so its activated state is
            // the current flag value, which the click inverts.
            boolean downloadedOnly = v.isActivated();
            String title = "";
            bounds = findItem(selectedStart, selectedEnd);
            if(downloadedOnly) {
                PNPApp.getInstance().setDownloadedOnly(false);
                title = getString(R.string.zeitraumAllOptionMeineAusgabe);
            }else {
                PNPApp.getInstance().setDownloadedOnly(true);
                title = getString(R.string.zeitraumOnlyDownloadedOptionMeineAusgabe);
                // Switching the flag on while the selected item has no downloaded issues would
                // leave that item hidden, so the selection falls back to the Integer.MAX_VALUE
                // pair.
                if(!hasDownloadedItems(bounds.getItems())) {
                    selectedEnd = Integer.MAX_VALUE;
                    selectedStart = Integer.MAX_VALUE;
                    bounds = findItem(Integer.MAX_VALUE, Integer.MAX_VALUE);
                }
            }
            listener.onSelected(bounds.getItems(), bounds
                    .getTitle(title, true), bounds.getStart(), bounds.getEnd());    
        }      
        // Rebuilds the rows so the toggle, the highlight and the hidden items follow the new
        // state.
        populateItems();
    }

    /**
     * Linear search by start/end pair; the first match wins, and null comes back when nothing
     * matches.
     */
    private ZeitraumItem findItem(int iStart, int iEnd) {
        List<ZeitraumItem> items = dataSource.getItems();
        for (int i = 0; i < items.size(); i++) {
            ZeitraumItem item = items.get(i);
            if (item.getStart() == iStart && item.getEnd() == iEnd) {
                return item;
            }
        }
        return null;
    }

    /**
     * True as soon as one element is an Issue whose manager state has status 3; elements that are
     * not Issues are skipped, and an empty list gives false.
     */
    private static boolean hasDownloadedItems(List<? extends ListItem> input) {
        for (ListItem e : input) {
            if (e instanceof Issue) {
                Issue item = (Issue) e;
                if (App.getIssueManager().getState(item).getStatus() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private void populateItems() {
        container.removeAllViews();
        if (dataSource == null) {
            return;
        }
        List<ZeitraumItem> items = dataSource.getItems();
        for (int i = 0; i < items.size(); i++) {
            ZeitraumItem item = items.get(i);
            if (item.getType() == ItemType.HEADER) {
                continue;
            }
            //insert view at pos 1 - ONLY HERE !
            if (i == 1) {
                TextView downloadItemLabel = (TextView) LayoutInflater
                        .from((MainActivity) getActivity()).inflate(
                                R.layout.zeitraum_item, this.container, false);
                downloadItemLabel.setText(R.string.zeitrumDownloadedOnlyFilter);
                downloadItemLabel.setTag("downloadOnlyItemTAG");
                downloadItemLabel.setOnClickListener(this);
                if(PNPApp.getInstance().isDownloadedOnly()) {
                    downloadItemLabel.setActivated(true);
                }
                container.addView(downloadItemLabel);
            }
            TextView itemView = (TextView) LayoutInflater
                    .from((MainActivity) getActivity()).inflate(
                            R.layout.zeitraum_item, this.container, false);
            itemView.setText(item.getTitle(getString(R.string.zeitraumAllOptionMeineAusgabe), true));
            itemView.setTag(item);
            itemView.setOnClickListener(this);
            // While downloaded-only is on, the Integer.MAX_VALUE selection is not highlighted, so
            // only the toggle row shows as active.
            if (item.getStart() == selectedStart && item.getEnd() == selectedEnd && !(selectedStart == Integer.MAX_VALUE && selectedEnd == Integer.MAX_VALUE && PNPApp.getInstance().isDownloadedOnly())) {
                itemView.setActivated(true);
            }

            // The check comes after the view is built, so a hidden item at index 1 still leaves
            // the toggle row in place.
            if (PNPApp.getInstance().isDownloadedOnly() && !hasDownloadedItems(item.items)) {
                continue;
            }

            container.addView(itemView);
        }
    }

    /**
     * Plain mode; the start/end pair is matched against item bounds to mark the current choice.
     */
    public final void init(ItemSource<T> dataSource, SelectionListener<T> listener,
                           int selectedStart, int selectedEnd) {
        this.dataSource = dataSource;
        this.listener = listener;
        this.selectedStart = selectedStart;
        this.selectedEnd = selectedEnd;
    }

    /**
     * Same as init plus filter mode, which makes onResume use populateItems and keeps the dialog
     * open on clicks.
     */
    public final void initWithFilter(ItemSource<T> dataSource, SelectionListener<T> listener,
                                     int selectedStart, int selectedEnd, boolean addDownloadedOnlyFlag) {
        this.init(dataSource, listener, selectedStart, selectedEnd);
        this.filterEnabled = true;
    }


}
