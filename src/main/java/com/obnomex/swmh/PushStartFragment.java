/*
 * Runs the push onboarding screen. It holds an in-app switch, a system push switch, a channel list
 * and a close button. The in-app switch state arrives through p4pLifeSwitchesStateUpdate, is
 * cached and is saved back when the box changes. The push box mirrors PushManager and follows
 * pushStateChanged. Channel subscriptions are set once to match the selected product group. The
 * list is reloaded on the "evPushchannelsUpdate" event. Destroying the view records in preferences
 * that the screen should not be shown again.
 */
package com.obnomex.swmh;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.pushlib.ChannelManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.swmh.rating.ChannelNameComparator;
import com.obnomex.util.gui.BlockingProgressHost;

import de.tortador.pnpdigital.R;
import de.tortador.pnpdigital.databinding.FragmentPushStartBinding;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PushStartFragment extends BaseDocFragment implements
        EventListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        com.obnomex.p4p.push.PushManager.SwitchesListener,
        BlockingProgressHost,
        PushManager.PushStateListener
{
    private static final boolean DBG = false;
    private static final String TAG = "PushStartFragment";

    public static final PushPrefs Companion = new PushPrefs(null);

    public static final class PushPrefs {

        public PushPrefs(DefaultConstructorMarker marker) {}

        /**
         * The preferences are opened on first use and then shared by every PushPrefs call.
         */
        private static final Lazy<SharedPreferences> preferencesLazy = LazyKt.lazy(PushSettingsPrefsProvider.INSTANCE);

        public final boolean shouldShowPushStart() {
            // The screen counts as due to be shown until hidePushStart writes false.
            return loadPrefs().getBoolean("prefShouldPushStartBeShown", true);
        }

        public final void hidePushStart() {
            loadPrefs().edit().putBoolean("prefShouldPushStartBeShown", false).apply();
        }

        public static final SharedPreferences getPrefs(PushPrefs $this) {
            return $this.loadPrefs();
        }

        private final SharedPreferences loadPrefs() {
            return preferencesLazy.getValue();
        }
    }

    private final Lazy pushChannelsAdapterLazy = LazyKt.lazy(PushChannelsAdapterProvider.INSTANCE);
    /**
     * Stays null until the first switches update. In-app box changes before then are not saved.
     */
    private com.obnomex.p4p.push.PushManager.SwitchesState mP4PLifeSwitchesState;
    private FragmentPushStartBinding _binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _binding = FragmentPushStartBinding.inflate(inflater, container, false);

        getBinding().closeButton.setOnClickListener(this);
        getBinding().inAppCheckBox.setOnCheckedChangeListener(this);
        // The push box is enabled only when a PushManager exists and has a registration id;
        // otherwise it stays disabled.
        getBinding().pushCheckBox.setEnabled(Optional.ofNullable(PushManager.getInstance())
                .map(PushManager::hasRegistrationId)
                .orElse(false));
        // The initial checked state comes from fetchPushState, which gets this fragment as its
        // PushStateListener. Without a PushManager the box starts unchecked.
        getBinding().pushCheckBox.setChecked(Optional.ofNullable(PushManager.getInstance())
                .map(pm -> pm.fetchPushState(this))
                .orElse(false));
        // The listener is attached after the initial setChecked, so that setting it does not call
        // setPushState.
        getBinding().pushCheckBox.setOnCheckedChangeListener(this);
        getBinding().channelList.setAdapter(getPushChannelsAdapter());
        // Like the lines above, this skips a missing PushManager.
        if (PushManager.getInstance() != null) {
            PushManager.getInstance().requestNotificationPermission(getActivity());
        }
        ConstraintLayout lConstraintLayout = getBinding().getRoot();
        return lConstraintLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the screen in any way marks it as seen for later launches.
        Companion.hidePushStart();
        _binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reloadPushChannelsList();
        // This fragment serves both as listener and as progress host. The result arrives in
        // p4pLifeSwitchesStateUpdate.
        com.obnomex.p4p.push.PushManager.get().getSwitchesState(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view exists, so subscriptions are adjusted before the first list reload
        // in onViewCreated.
        synchronizePushChannels();
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.register("evPushchannelsUpdate", this);
    }

    private PushChannelsAdapter getPushChannelsAdapter() {
        return (PushChannelsAdapter) this.pushChannelsAdapterLazy.getValue();
    }

    /**
     * Runs only while "prefShouldSyncChannels" is true. An empty or missing channel list leaves
     * the flag set, so a later "evPushchannelsUpdate" tries again.
     */
    private void synchronizePushChannels() {
        try {
            SharedPreferences preferences = PushPrefs.getPrefs(Companion);
            boolean shouldSyncChannels = preferences.getBoolean("prefShouldSyncChannels", true);
            if (!shouldSyncChannels) {
                log("synchronizePushChannels | channels already synchronized");
            } else {
                List<ChannelManager.Channel> channelsList = ChannelManager.get().getCurrChannelList();
                if (channelsList == null || channelsList.isEmpty()) {
                    log("synchronizePushChannels | channelsList empty!");
                } else {
                    log("synchronizePushChannels | channelsList: " + channelsList.size());

                    ProductGroup selectedGroup = PNPApp.getInstance2().getSelectedGroup();
                    // The group id is compared as text. For group 12, only the channel with id
                    // "12" ends up subscribed and all others are unsubscribed; with no selected
                    // group, every channel is unsubscribed.
                    String selectedGroupId = selectedGroup != null ? Integer.valueOf(selectedGroup.getGroupId()).toString() : null;
                    log("synchronizePushChannels | selectedGroupId: " + selectedGroupId);

                    for (ChannelManager.Channel channel : channelsList) {
                        channel.setSubscribed(Intrinsics.areEqual(channel.getId(), selectedGroupId));
                    }

                    preferences = PushPrefs.getPrefs(Companion);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("prefShouldSyncChannels", false);
                    // commit writes the flag at once, so a second call right after sees false and
                    // skips the sync.
                    editor.commit();
                    log("synchronizePushChannels | done! list: " +
                            channelsList.stream().map((it -> it.getId() + " isSubscribed: " + it.isSubscribed())).collect(Collectors.toList()));
                    ChannelManager.get().requestSync();
                }
            }
        } catch (Throwable error) {
            log("synchronizePushChannels | failed: " + error);
        }
    }

    private FragmentPushStartBinding getBinding() {
        // Throws if called before onCreateView or after onDestroyView.
        return Objects.requireNonNull(_binding);
    }

    @Override
    public void onClick(View view) {
        // Closing removes only this fragment from the activity's fragment manager.
        if (Intrinsics.areEqual(view, getBinding().closeButton)) {
            FragmentTransaction transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (Intrinsics.areEqual(buttonView, getBinding().inAppCheckBox)) {
            com.obnomex.p4p.push.PushManager.SwitchesState state = this.mP4PLifeSwitchesState;
            if (state != null) {
                // setState_INAPP returns the state to save; a null result saves nothing.
                state = state.setState_INAPP(isChecked);
                if (state != null) {
                    state.saveState(this, this);
                }
            }
        } else if (Intrinsics.areEqual(buttonView, getBinding().pushCheckBox)) {
            PushManager.getInstance().setPushState(isChecked, this);
        }
    }

    @Override
    public boolean uiEvent(String event, Object param) {
        boolean handled = false;
        // The event is handled only when canHandleUIEvent allows it. Otherwise false is returned
        // so the event is not marked handled.
        if (this.canHandleUIEvent() && Intrinsics.areEqual(event, "evPushchannelsUpdate")) {
            this.synchronizePushChannels();
            this.reloadPushChannelsList();
            handled = true;
        }

        return handled;
    }

    @Override
    public void p4pLifeSwitchesStateUpdate(com.obnomex.p4p.push.PushManager.SwitchesState state) {
        // The state is cached even without a view, so later box changes can still be saved.
        this.mP4PLifeSwitchesState = state;
        if (_binding == null) {
            return;
        }
        CheckBox inAppCheckBox = getBinding().inAppCheckBox;
        // The listener is removed while the box is set from the new state, so this update is not
        // saved straight back.
        inAppCheckBox.setOnCheckedChangeListener(null);
        // Only the value 1 checks the box; any other value leaves it unchecked.
        inAppCheckBox.setChecked(state.getState_INAPP() == 1);
        inAppCheckBox.setOnCheckedChangeListener(this);
        // A state whose statusOk is false shows the no-internet message, but only if a main
        // activity is present.
        if (!state.statusOk() && getMainActivity() != null) {
            getMainActivity()
                    .showMsgOkDialog(0, R.string.no_internet_connection, 0, null);
        }

    }

    @Override
    public void showBlockingProgressDialog() {
        View progressDialog = getBinding().progressDialog;
        // 0 is View.VISIBLE.
        progressDialog.setVisibility(0);
    }

    @Override
    public void hideBlockingProgressDialog() {
        // Can arrive after the view is gone, so a missing binding is skipped; 8 below is
        // View.GONE.
        if (_binding != null) {
            View progressDialog = getBinding().progressDialog;
            progressDialog.setVisibility(8);
        }
    }

    private final void reloadPushChannelsList() {
        PushChannelsAdapter pushChannelsAdapter = this.getPushChannelsAdapter();
        List channels;
        try {
            List currChannelList = ChannelManager.get().getCurrChannelList();
            // Channels are sorted by ChannelNameComparator. Any failure, such as a missing list,
            // yields an empty list, which removes every row.
            channels = CollectionsKt.sortedWith(currChannelList, new ChannelNameComparator<>());
        } catch (Throwable error) {
            channels = CollectionsKt.emptyList();
        }

        pushChannelsAdapter.updateChannels(channels);
    }

    @Override
    public void pushStateChanged(boolean enabled) {
        if (_binding == null) {
            return;
        }
        // The update runs later on the view's message queue, so the binding is checked again when
        // it runs.
        getBinding().pushCheckBox.post(() -> {
            if (_binding != null) {
                getBinding().pushCheckBox.setChecked(enabled);
            }
        });
    }

    private final void log(String text) {
        // DBG is false, so nothing is logged.
        if (DBG) {
            Log.w(TAG, text);
        }
    }

}
