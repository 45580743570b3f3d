/*
 * A dialog listing the time-range groups of a GroupIndex as clickable items. A choice is reported
 * through a ZeitraumListener with the group's items, a title and the group's two keys. setupFilter
 * sets the mode. In filter mode the list stays open, marks the current group and adds a
 * downloaded-only toggle stored in PNPApp; while the toggle is on, groups without downloaded
 * documents are hidden. Otherwise onResume builds a plain list and a click selects and dismisses.
 * A setup method must run before the dialog resumes, because onResume and onClick read the index
 * and the listener.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.util.sort.Ranked;

import de.tortador.pnpdigital.R;

import java.util.List;

public class ZeitraumFilterFragment<T extends Ranked> extends PositionDialog implements View.OnClickListener {
    protected GroupIndex<T> zeitraums;
    protected ZeitraumListener selectListener;
    protected ViewGroup container;
    private TextView headerText;
    /**
     * When both keys are Integer.MAX_VALUE they select the group that the code treats as all.
     */
    protected int selectedFrom = Integer.MAX_VALUE;
    protected int selectedTo = Integer.MAX_VALUE;
    private boolean filterMode = false;

    protected void populateOptions() {
        container.removeAllViews();
        if(zeitraums == null)
            return;

        List<GroupIndex<T>.Group> list = zeitraums.getGroups();
        for(int i =0 ; i < list.size(); i++ ) {
            GroupIndex<T>.Group tmp = list.get(i);
            // Groups of kind 1 are never listed.
            if(tmp.kind == 1)
                continue;
            // The toggle goes before the group at index 1, so it follows the first listed group.
            // If index 1 is a kind-1 group the continue above skips it and no toggle is shown.
            if(i == 1) {
                TextView dlTv = (TextView) LayoutInflater.from(getMainActivity()).inflate(R.layout.zeitraum_item, container, false);
                dlTv.setText(R.string.zeitrumDownloadedOnlyFilter);
                dlTv.setTag("downloadOnlyItemTAG");
                dlTv.setOnClickListener(this);
                if(PNPApp.getInstance2().isLibraryDownloadedOnly()) {
                    dlTv.setActivated(true);
                }
                container.addView(dlTv);
            }
            TextView tv = (TextView) LayoutInflater.from(getMainActivity()).inflate(R.layout.zeitraum_item, container, false);
            tv.setText(tmp.formatTitle(getString(R.string.zeitraumAllOptionMeineAusgabe), true));
            tv.setTag(tmp);

            tv.setOnClickListener(this);
            if(tmp.getPrimaryKey() == selectedFrom && tmp.getSecondaryKey() == selectedTo) {
                // The selected group is highlighted, except the all group while downloaded-only is
                // on.
                if(selectedFrom != Integer.MAX_VALUE || selectedTo != Integer.MAX_VALUE || !PNPApp.getInstance2().isLibraryDownloadedOnly()) {
                    tv.setActivated(true);
                }
            }
            // In downloaded-only mode a group is listed only if at least one of its documents is
            // downloaded.
            if(!PNPApp.getInstance2().isLibraryDownloadedOnly() || hasDownloadedDocs(tmp.items)) {
                container.addView(tv);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tag =  v.getTag();
        // A tag is either the toggle's string or a Group; a Group never equals the string.
        if(tag.equals("downloadOnlyItemTAG")) {
            // The current selection is looked up so it can be reported again under the new title.
            GroupIndex<T>.Group all = findOption(selectedFrom, selectedTo);
            String title;
            if(v.isActivated()) {
                PNPApp.getInstance2().setLibraryDownloadedOnly(false);
                title = getString(R.string.zeitraumAllOptionMeineAusgabe);
            } else {
                PNPApp.getInstance2().setLibraryDownloadedOnly(true);
                title = getString(R.string.zeitraumOnlyDownloadedOptionMeineAusgabe);
                // When the toggle turns on and the current group has no downloaded document, the
                // selection falls back to the all group.
                if(!hasDownloadedDocs(all.items)) {
                    selectedTo = Integer.MAX_VALUE;
                    selectedFrom = Integer.MAX_VALUE;
                    all = findOption(Integer.MAX_VALUE, Integer.MAX_VALUE);
                }
            }
            selectListener.zeitraumSelect(all.items, all.formatTitle(title, true), all.getPrimaryKey(), all.getSecondaryKey());
            // The list is rebuilt so highlighting and hidden groups follow the new toggle state.
            populateOptions();
        } else {
            GroupIndex<T>.Group tmp = (GroupIndex<T>.Group) tag;
            if(tmp != null) {

                if(filterMode ) {
                    //this is all
                    if(tmp.getPrimaryKey() == Integer.MAX_VALUE && tmp.getSecondaryKey() == Integer.MAX_VALUE)
                        PNPApp.getInstance2().setLibraryDownloadedOnly(false);
                    selectListener.zeitraumSelect(tmp.items, tmp.formatTitle(getString(R.string.zeitraumAllOptionMeineAusgabe), true), tmp.getPrimaryKey(), tmp.getSecondaryKey());
                    // Storing the keys lets the rebuilt list highlight the new choice.
                    selectedFrom = tmp.getPrimaryKey();
                    selectedTo = tmp.getSecondaryKey();
                    populateOptions();


                } else {
                    // The plain list reports with a different title and closes after one choice.
                    selectListener.zeitraumSelect(tmp.items, tmp.formatTitle(getString(R.string.zeitraumAllOption), true), tmp.getPrimaryKey(), tmp.getSecondaryKey());
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(filterMode) {
            headerText.setText(R.string.zeitraumFilter);
            populateOptions();
        } else {
            // The plain list has no toggle, no filtering by download state and no header text
            // change.
            container.removeAllViews();
            if(zeitraums == null)
                return;

            List<GroupIndex<T>.Group> list = zeitraums.getGroups();
            for(int i =0 ; i < list.size(); i++ ) {
                GroupIndex<T>.Group tmp = list.get(i);
                if(tmp.kind == 1)
                    continue;

                TextView tv = (TextView) LayoutInflater.from(getMainActivity()).inflate(R.layout.zeitraum_item, container, false);
                tv.setText(tmp.formatTitle(getString(R.string.zeitraumAllOption), true));
                tv.setTag(tmp);
                tv.setOnClickListener(this);
                if(tmp.getPrimaryKey() == selectedFrom && tmp.getSecondaryKey() == selectedTo) {
                    tv.setActivated(true);
                }
                container.addView(tv);
            }
        }
    }

    /**
     * The only setter of filterMode; setupOptions leaves it unchanged, so it stays false unless
     * this was called.
     */
    public void setupFilter(GroupIndex<T> zeitraums, ZeitraumListener<T> selectListener, int selectedFrom, int selectedTo, boolean filterMode) {
        this.zeitraums = zeitraums;
        this.selectListener = selectListener;
        this.selectedFrom = selectedFrom;
        this.selectedTo = selectedTo;
        this.filterMode = filterMode;
    }

    private boolean hasDownloadedDocs(List<T> docs) {
        Object o;
        for (int i = 0, size = docs.size(); i < size ; i++) {
            o = docs.get(i);
            // Only MergedPdfDocument items count. The loop returns at the first downloaded one,
            // and an empty list gives false.
            if(o instanceof MergedPdfDocument) {
                MergedPdfDocument mpdf = (MergedPdfDocument)o;
                // state 3: issue is downloaded
                if (App.getInstance().createIssueDownload(mpdf).getState() == 3)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the first group whose primary and secondary keys both match, or null when none does.
     */
    protected GroupIndex<T>.Group findOption(int dlHigh, int dlLow) {
        List<GroupIndex<T>.Group> list = zeitraums.getGroups();
        for(int i =0 ; i < list.size(); i++ ) {
            GroupIndex<T>.Group tmp = list.get(i);
            if(tmp.getPrimaryKey() == dlHigh && tmp.getSecondaryKey() == dlLow)
                return tmp;
        }
        return null;
    }

    /**
     * Like setupFilter, but it leaves the mode unchanged.
     */
    public void setupOptions(GroupIndex<T> zeitraums, ZeitraumListener<T> selectListener, int selectedFrom, int selectedTo) {
        this.zeitraums = zeitraums;
        this.selectListener = selectListener;
        this.selectedFrom = selectedFrom;
        this.selectedTo = selectedTo;
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle state) {
        View root = inf.inflate(R.layout.zeitraum_fragment, parent, false);

        headerText = root.findViewById(R.id.zeitraumHeaderText);
        container = (ViewGroup) root.findViewById(R.id.zeitraumContainer);
        return root;
    }
}
