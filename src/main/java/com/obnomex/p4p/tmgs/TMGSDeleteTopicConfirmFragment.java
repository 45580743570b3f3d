/*
 * Confirmation dialog for deleting the topic whose id arrives in the "DELETED_TOPIC_GS_ID"
 * argument. Pressing delete asks TMGSManager to delete that topic. The dialog then closes itself
 * when "EV_TOPIC_FOLDERS_UPDATED" arrives; the listener is registered in onResume.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.events.EventDispatcher;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment
        implements View.OnClickListener, EventListener {

    protected View deleteButton;

    protected String topicId;

    @Override
    public final boolean isCancelHandled() {
        return getResources().getBoolean(R.bool.L_DIALOG_WITH_HEADER);
    }

    @Override
    public final boolean onEvent(String eventName, Object eventData) {
        // Events are ignored, returning false, unless the fragment is resumed and not being
        // removed, so dismiss is never called on a dialog that is already leaving.
        if (!(isResumed() && !isRemoving())) {
            return false;
        }
        if (eventName.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            dismiss();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            // A tap while the session is busy does nothing, and the button stays visible for a
            // retry.
            if (TMGSManager.getInstance().getSession().isBusy()) {
                return;
            }
            // Hiding the button stops a second tap from sending another delete request while the
            // first is running.
            deleteButton.setVisibility(View.INVISIBLE);
            TMGSManager.getInstance().deleteTopic(topicId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topicId = getArguments().getString("DELETED_TOPIC_GS_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_tmgs_delete_confirm, container, false);
        deleteButton = rootView.findViewById(R.id.tmgs_topic_delete_btn);
        deleteButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventDispatcher.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

}
