/*
 * Backs one entry in the topic strip: the add item, or a saved search that is toggled by a tap and
 * offers deletion on a long press. A tap on a topic flips its active flag and view state together
 * and posts EV_TOPIC_FOLDERS_STATE_CHANGED, which makes the topic monitor fragment reload. A tap
 * on the add item opens the search screen with no phrase. The long press opens a delete-confirm
 * dialog placed under the chip, positioned differently on smartphone and tablet layouts.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;

import de.tortador.pnpdigital.R;

class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    protected View rootView;
    protected TextView titleText;
    /**
     * Read once when the holder is created and used by the adapter to shorten topic text while
     * binding.
     */
    protected int maxCharCount;
    protected TopicsAdapter adapter;
    /**
     * Set by TopicsAdapter.onBindViewHolder; the add item holder never receives one.
     */
    protected SavedSearch topic;

    public TopicViewHolder(View itemView, int viewType, TopicsAdapter adapter) {
        super(itemView);

        this.rootView = itemView;

        this.adapter = adapter;

        // Only the topic layout has a title view; for the add item titleText stays null, which the
        // adapter checks before setting text.
        if(viewType == R.layout.p4p_tmgs_topic_item) {
            titleText = (TextView) itemView.findViewById(R.id.tmgs_topic_item_text);
        }

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        maxCharCount = TMGSManager2.get().getAppCallback().getMaxTopicDisplayedCharCount();
    }

    @Override
    public void onClick(View v) {
        if(v == itemView) {
            if(getItemViewType() == R.layout.p4p_tmgs_topic_item) {

                // Without a network the tap is ignored and the topic keeps its state.
                if(TMGSManager2.get().getAppCallback().noNetworkForTMGSAction()) {
                    return;
                }

                boolean activated = topic.active;

                // View state and model flag are flipped together so the highlight matches
                // topic.active before the event is posted.
                itemView.setActivated(!activated);

                topic.active = !activated;

                EventBus.postEvent("EV_TOPIC_FOLDERS_STATE_CHANGED", topic);

            } else if(getItemViewType() == R.layout.p4p_tmgs_topic_add_item) {
                TMGSManager2.get().getAppCallback().showSearchFragmentToAddTopic(null);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(v == itemView) {

            if (getItemViewType() == R.layout.p4p_tmgs_topic_item) {
                FragmentManager manager = adapter.fragment.getChildFragmentManager();
                // An existing dialog found by its tag is reused instead of creating a second one.
                DeleteTopicConfirmFragment dialog = (DeleteTopicConfirmFragment)manager.findFragmentByTag("TMGSDeleteTopicConfirmFragment");
                if(dialog == null) {
                    dialog = new DeleteTopicConfirmFragment();
                }

                Bundle args = new Bundle();
                // The dialog identifies the topic to delete only by its id passed in the
                // arguments.
                args.putString("DELETED_TOPIC_GS_ID", topic.id);

                dialog.setArguments(args);
                dialog.setGravity(Gravity.TOP | Gravity.LEFT);

                Rect viewRect = new Rect();
                Rect windowRect = new Rect();
                int x, y, w;

                rootView.getGlobalVisibleRect(viewRect);
                rootView.getWindowVisibleDisplayFrame(windowRect);

                // Smartphone: directly below the chip, left edge relative to the window, full
                // window width.
                if(adapter.fragment.getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    y = viewRect.bottom;
                    dialog.setPositionY(y, rootView);

                    //smartphone: left aligned
                    x = viewRect.left - windowRect.left;
                    dialog.setPositionX(x, rootView);

                    w = windowRect.width(); //on smartphone
                } else {
                    // Tablet: raised by the adapter's Y offset and given the fixed popup width
                    // from the adapter.
                    y = viewRect.bottom - adapter.deletePopupYOffset;
                    dialog.setPositionY(y, rootView);

                    Rect viewRectGlobal = new Rect();
                    rootView.getGlobalVisibleRect(viewRectGlobal);

                    //tab: center aligned
                    x = viewRectGlobal.left - windowRect.left - (adapter.deletePopupWidth >> 1) + (rootView.getMeasuredWidth() >> 1);
                    dialog.setPositionX(x, rootView);

                    w = adapter.deletePopupWidth; //on tab
                }

                dialog.setWidth(w);

                dialog.show(manager, "TMGSDeleteTopicConfirmFragment");
                return true;

            }
        }
        // Otherwise returns false, so the long press is not marked as consumed.
        return false;
    }
}
