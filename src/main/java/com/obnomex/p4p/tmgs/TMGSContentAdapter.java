/*
 * Feeds a sticky-header RecyclerView from the item list of a TMGS query response. getItemViewType
 * returns a layout resource id, which onCreateViewHolder inflates directly and hands to the
 * listener to build the holder, so each view type must be a real layout. Binding goes to the
 * listener when one is set, and a load-more row fires the listener's paging callback the first
 * time it is bound. setResponse replaces the whole list and refreshes every row.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import support.types.util.ItemTypeUtils;
import com.obnomex.uilib.StickyHeaderAdapter;

import de.tortador.pnpdigital.R;

import java.util.List;

public class TMGSContentAdapter extends StickyHeaderAdapter {
    protected List<TmgsListItem> items;
    protected BaseItemListAdapter listener;
    protected boolean compactMode;
    /**
     * Id of the last load-more row that fired the paging callback, so rebinding the same row
     * during scrolling does not request another page.
     */
    protected long lastLoadMoreKey;

    public TMGSContentAdapter(BaseItemListAdapter listener) {
        this.listener = listener;
        // Stable ids come from each list item's id field through getItemId.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int pos) {
        // Positions past the end of the list yield id 0 instead of throwing.
        if (pos >= items.size()) return 0L;
        return items.get(pos).id;
    }

    @Override
    public int getItemViewType(int pos) {
        if (pos >= items.size()) return 0;
        TmgsListItem item = items.get(pos);
        // The type is mapped to an ordinal first. Ordinals 0 and 1 use the image layout when the
        // item has a resolvable file and compact mode is off; otherwise compactMode picks a text
        // layout. Ordinals 2 and 3 switch only on compactMode, and 4 to 6 each have one layout
        // whatever the mode.
        switch (ItemTypeUtils.ordinalOf(item.type)){
            case 0: {
                if (item.resolveFilePath() != null && !compactMode)
                    return R.layout.p4p_tmgs_img_item;
                return compactMode ? R.layout.p4p_tmgs_item_compact : R.layout.p4p_tmgs_item;
            }
            case 1: {
                if (item.resolveFilePath() != null && !compactMode)
                    return R.layout.p4p_tmgs_img_item;
                return compactMode ? R.layout.p4p_tmgs_item_bm_av_compact : R.layout.p4p_tmgs_item_bm_av;
            }
            case 2: {
                return compactMode ? R.layout.p4p_tmgs_item_bm_page_compact : R.layout.p4p_tmgs_item_bm_page;
            }
            case 3: {
                return compactMode ? R.layout.p4p_tmgs_item_bm_cut_compact : R.layout.p4p_tmgs_item_bm_cut;
            }
            case 4: {
                return R.layout.p4p_tmgs_item_date_sep;
            }
            case 5: {
                return R.layout.p4p_tmgs_item_load_more;
            }
            case 6: {
                return R.layout.p4p_tmgs_item_displaying_other_results;
            }
            default: {
                break;
            }
        }
        // Unknown ordinals fall through to 0, which is not a layout id.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TmgsItemViewHolder h = (TmgsItemViewHolder) holder;
        TmgsListItem item = items.get(position);

        // Only a change of id fires the callback again, e.g. binding the row with id 42 twice
        // calls onLoadMoreTriggered once.
        if(item.type == 6){
            if(item.id != lastLoadMoreKey){
                lastLoadMoreKey = item.id;
                listener.onLoadMoreTriggered(position);
            }

        }
        if(listener != null){
            listener.onBindItemViewHolder(h,item);
        } else {
            h.bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return listener.createItemViewHolder(this, view, viewType);
    }

    @Override
    public boolean isHeaderPosition(int pos) {
        TmgsListItem item = items.get(pos);
        // Items of type 5 are the positions the sticky header adapter pins.
        if(item.type == 5)
            return true;
        return false;
    }

    public void setResponse(TMGSQuery response){
        // A response without a body clears the list, so getItemCount then reports 0.
        this.items = response.getReponse() == null ? null : response.getReponse().items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null?0:items.size();
    }
}
