/*
 * Base for fragments that show TMGSItem results with an optional multi-select mode. The selected
 * set is changed under the instance lock and survives a content reload through syncSelection,
 * which moves the selection onto the new item objects by entryId. Subclasses supply
 * refreshContent.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;
import java.util.List;

public abstract class TMGSFragment extends P4PFragment {

    protected HashSet<TMGSItem>
            selectedItems = new HashSet<TMGSItem>();

    protected boolean
            selectionEnabled = false;

    public synchronized void setItemSelected(TMGSItem item, boolean selected){

        if(selected)
            selectedItems.add(item);
        else
            selectedItems.remove(item);
    }

    /**
     * Items count as selected only while selection is enabled, so turning it off hides the set
     * without clearing it.
     */
    public final boolean isItemSelected(TMGSItem item){
        return selectionEnabled && selectedItems.contains(item);
    }

    public final boolean isSelectionEnabled(){
        return selectionEnabled;
    }

    // Keeps the selection on the given items whose ids were selected before
    protected final synchronized boolean syncSelection(List<TMGSItem> toSelect){

        if(selectedItems != null && selectedItems.size() > 0){

            final HashSet<TMGSItem>
                    oldSelection = new HashSet<TMGSItem>(selectedItems);

            selectedItems.clear();

            // For each new item the old set is searched for an equal entryId; matching new
            // instances are stored, and old entries without a match are dropped.
            for(TMGSItem that : toSelect)
                for(TMGSItem selected : oldSelection)
                    if(selected.entryId.equals(that.entryId)){

                        selectedItems.add(that);
                        break;
                    }

            // True means a selection existed before, even if none of it survived the reload.
            return true;
        }

        return false;
    }

    public static ResultItemHolder createFilterItem(ResultListAdapter adapter, View thisView, int defValue){
        return new ResultItemHolder(adapter, thisView, defValue);
    }

    /**
     * A null holder is skipped without binding.
     */
    public static void selectItem(ResultItemHolder item, TMGSItem current){

        if(item != null)
            item.bind(current);
    }

    public abstract void refreshContent();
}
