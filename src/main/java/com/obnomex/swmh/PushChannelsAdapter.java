/*
 * Shows push channels as a RecyclerView list, one text row per channel, and lets the user toggle
 * each subscription. updateChannels swaps in a new list and sends range notifications, so rows
 * change in place instead of the whole list redrawing. Tapping a row flips the channel's
 * subscribed flag, updates its mark and disables the row. It then asks ChannelManager to sync, and
 * the next bind enables the row again.
 */
package com.obnomex.swmh;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.pushlib.ChannelManager;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list starts empty, so the count is 0 until the first updateChannels call.
 */
public class PushChannelsAdapter extends RecyclerView.Adapter {
    private final int layoutId;
    private final boolean checkable;
    private List<ChannelManager.Channel> channels = new ArrayList<>();

    public PushChannelsAdapter(int layoutId, boolean checkable) {
        this.layoutId = layoutId;
        this.checkable = checkable;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
        ChannelViewHolder viewHolder = (ChannelViewHolder) recyclerViewHolder;
        viewHolder.bind(channels.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        return new ChannelViewHolder(view, checkable);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // disable the change animations of the item animator
        if (recyclerView.getItemAnimator() instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Replaces the list; a list of another length adds or drops rows.
     */
    public void updateChannels(List<ChannelManager.Channel> channels) {
        int currChannelsCount = this.channels.size();
        // The given list is stored as it is, so later changes to it by the caller reach the
        // adapter without a notification.
        this.channels = channels;
        // Rows present in both lists are rebound. With 5 old and 3 new channels, rows 0 to 2
        // change and 2 rows are removed from position 3. With 3 old and 5 new, 2 rows are inserted
        // at position 3.
        notifyItemRangeChanged(0, Math.min(currChannelsCount, channels.size()));
        if (channels.size() > currChannelsCount) {
            notifyItemRangeInserted(currChannelsCount, channels.size() - currChannelsCount);
        } else if (channels.size() < currChannelsCount) {
            notifyItemRangeRemoved(channels.size(), currChannelsCount - channels.size());
        }
    }

    /**
     * Each holder reads the checkable flag and loads the check icon once, when it is created.
     */
    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final TextView channelName;
        private final Drawable checkIcon;
        private final boolean checkable;

        public ChannelViewHolder(View itemView, boolean checkable) {
            super(itemView);
            channelName = itemView.findViewById(R.id.channel);
            this.checkable = checkable;
            checkIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check);
        }

        /**
         * Checkable rows show the check icon at the right end of the text. Other rows show the
         * state through the view's activated state.
         */
        private void updateCheckState(boolean checked) {
            if (checkable) {
                final Drawable rightIcon = checked ? checkIcon : null;
                channelName.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
            } else {
                channelName.setActivated(checked);
            }
        }

        public void bind(ChannelManager.Channel channel) {
            channelName.setText(channel.getName());

            updateCheckState(channel.isSubscribed());

            // Enabling here undoes the disable done by a previous tap once the row is bound again.
            channelName.setEnabled(true);
            channelName.setOnClickListener(
                    v -> {
                        // The new value is worked out from the channel itself, not from the view.
                        // Both are updated before the sync so the row reflects the change at once.
                        boolean changedValue = !channel.isSubscribed();
                        channel.setSubscribed(changedValue);
                        updateCheckState(changedValue);
                        // Disabling blocks further taps on this row until it is bound again.
                        channelName.setEnabled(false);
                        ChannelManager.get().requestSync();
                    }
            );
        }
    }
}
