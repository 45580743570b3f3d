/*
 * Feeds the horizontal topic strip: position 0 is always the add item and positions 1 to n show
 * topics[position - 1]. The layout resource IDs serve as view types, so onCreateViewHolder
 * inflates the view type directly and TopicViewHolder compares its type against the same IDs.
 * Stable IDs come from each topic's idHash, and the add item gets -1.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.tortador.pnpdigital.R;

import java.util.List;

public class TopicsAdapter extends RecyclerView.Adapter {
    protected int addItemLayoutId, itemLayoutId;
    /**
     * Pixel sizes read once from resources; TopicViewHolder uses them only to place the delete
     * popup on tablet layouts.
     */
    protected int deletePopupWidth;
    protected int deletePopupYOffset;

    protected BaseItemListAdapter fragment;

    /**
     * Assigned directly by the fragment; while null, only the add item is shown.
     */
    protected List<SavedSearch> topics;

    public TopicsAdapter(BaseItemListAdapter fragment) {
        this.fragment = fragment;
        addItemLayoutId = R.layout.p4p_tmgs_topic_add_item;
        itemLayoutId = R.layout.p4p_tmgs_topic_item;

        setHasStableIds(true);

        deletePopupWidth = this.fragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_width_tab);
        deletePopupYOffset = this.fragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_y_offs_tab);
    }

    @Override
    public long getItemId(int position) {
        long id = -1;

        // Example with 3 topics: position 0 gives -1, position 3 gives topics[2].idHash, and
        // position 4 falls outside and gives -1.
        if(position > 0 && topics != null && position - 1  < topics.size()) {
            id = topics.get(position - 1).idHash;
        }
        return id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicViewHolder vh = (TopicViewHolder)holder;
        // Position 0 is the add item and binds nothing, so its holder keeps a null topic.
        if(position > 0 && position < getItemCount()) {
            vh.topic = topics.get(position - 1);

            String displayText = vh.topic.cleanPhrase;
            // Example: with maxCharCount 10, "international trade" (19 characters) is shown as
            // "internatio...".
            if (displayText.length() > vh.maxCharCount) {
                displayText = displayText.substring(0, vh.maxCharCount) + "...";
            }

            if (vh.titleText != null) {
                vh.titleText.setText(displayText);
            }

            // Set on every bind because holders are recycled and could otherwise keep another
            // topic's highlight.
            vh.rootView.setActivated(vh.topic.active);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        TopicViewHolder holder = new TopicViewHolder(v, viewType, this);
        return holder;
    }

    @Override
    public int getItemCount() {
        return (topics == null ? 0 : topics.size()) + 1; //1: the leading add-topic item
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return addItemLayoutId;
        } else {
            return itemLayoutId;
        }
    }
}
