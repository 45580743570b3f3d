/*
 * Confirmation popup for deleting one topic, whose id comes from the ARG_DELETED_TOPIC_GS_ID
 * argument. When network is available, pressing delete hides the button and asks the manager to
 * unset the topic. The popup stays open until EV_TOPIC_FOLDERS_UPDATED arrives and uiEvent
 * dismisses it.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.PositionableDialog;

import de.tortador.pnpdigital.R;

public class DeleteTopicConfirmFragment extends PositionableDialog implements View.OnClickListener, EventListener {

    public static final String FRAGMENT_TAG = "TMGSDeleteTopicConfirmFragment";
    public static final String ARG_DELETED_TOPIC_GS_ID = "DELETED_TOPIC_GS_ID";

    protected View mDeleteConfirmBtn;
    protected String mDeletedTopicGsId;

    @Override
    public boolean isSmartphone() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle to be set before the fragment is created; without one,
        // getArguments returns null and this line throws.
        mDeletedTopicGsId = getArguments().getString(ARG_DELETED_TOPIC_GS_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);

        mDeleteConfirmBtn = root.findViewById(R.id.tmgs_delete_btn);
        mDeleteConfirmBtn.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    @Override
    public void onClick(View v) {
        if(v == mDeleteConfirmBtn){
            if(TMGSManager2.get().getAppCallback().noNetworkForTMGSAction()){
                return;
            }

            // Hiding the button keeps the request from being sent twice while the popup waits for
            // the update.
            mDeleteConfirmBtn.setVisibility(View.INVISIBLE);
            TMGSManager2.get().unsetTopicByGsId(mDeletedTopicGsId);
            //wait for update
        }
    }

    @Override
    public boolean uiEvent(String key, Object values) {
        if (!canHandleUIEvent()) return false;

        if(key.equals("EV_TOPIC_FOLDERS_UPDATED")){
            // Any topic-folder update closes the popup, not only one for this topic.
            dismiss();
        }

        return true;
    }

}
