/*
 * Keeps the list of push channels a device can subscribe to and syncs it with the push server.
 * init builds a single instance from the configured push server URL. It also fetches the Firebase
 * token and starts a sync when no channel list is cached or the instance was just replaced.
 * Channel lists arrive as JSON arrays and are cached in shared preferences under one key. Each
 * channel's subscription flag lives in its own preference key, and that flag is what gets reported
 * back. SyncTask and SubscribeTask run the HTTP calls on the background executor and post
 * EV_PUSH_CHANNELS_UPDATE with the current list when done.
 */
package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.HttpRequests;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager  implements EventListener {

    /**
     * Event key posted after each sync or bulk subscribe; requestSync(listener) registers
     * listeners on it.
     */
    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";
    public static final String TAG = "b";
    public static final boolean DBG = false;


    //------------------ Singleton --------------
    protected static ChannelManager singleton = null;

    /**
     * Returns null until init has run once.
     */
    public static ChannelManager get() {
        return singleton;
    }

    /**
     * Builds or replaces the singleton, then asks for the push token and syncs; any Throwable is
     * swallowed and true is returned either way.
     */
    public static boolean init(AppState appState) {
        try {
            String baseUrl = appState.getConfig().getPushServerUrl();
            boolean publishStateUpdate = false;
            // The stored baseUrl has "/mobile" removed, so the new URL is compared in the same
            // form; for example "host/mobile" and "host" count as the same server and keep the
            // existing instance.
            if (singleton == null || ! singleton.baseUrl.equals(baseUrl.replace("/mobile", ""))) {
                singleton = new ChannelManager(baseUrl);
                // The new instance listens for push state results so that uiEvent can retry
                // enabling push.
                EventBus.register("evPushStateUpdated", singleton);
                publishStateUpdate = true;
            }

            // No cached channel response means the device has never synced, so a sync is needed
            // even when the singleton is reused.
            boolean needPushChannelsSync = !getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE);

            App.getInstance();
            // The token fetch completes asynchronously; its result is handled by TokenListener.
            PushService.fetchToken();

            if (needPushChannelsSync || publishStateUpdate) {
                singleton.requestSync();
            }

            return true;
        }catch (Throwable e){
            return true;
        }
    }
    //-------------------------------------------


    protected ChannelManager(String baseUrl) {
        // All request URLs are built from this trimmed base plus "/directpush/puchannel".
        this.baseUrl = baseUrl.replace("/mobile", "");
    }

    //-----Server Settings --------
    protected String baseUrl;

    //------------------------------------------

    //------ Local State--------------
    protected List<Channel> mCurrChannels;
    /**
     * Lookup by id used by requestSubscribeToChannel; it is filled only by setCurrChannelList,
     * while the lazy load in getCurrChannelList leaves it empty.
     */
    protected Map<String, Channel> mCurrChannelsById;

    //------------------------------------------
    // Prefs

    public static final String PREF_STORE = "prefStoreDirectPushManager";
    /**
     * Raw JSON body of the last successful channel list response.
     */
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";
    /**
     * Prefix of the per-channel boolean key; for example channel "sport" uses
     * "prefChannelSubscribed-sport".
     */
    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";

    private static SharedPreferences getPrefs() {
        return App.getInstance().getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor editPrefs() {
        return getPrefs().edit();
    }



    // Retries of enabling push after a failed attempt
    protected int pushEnableTrialsLeft = 5;

    /**
     * Reacts only to a false evPushStateUpdated payload. While retries remain, it uses one and
     * schedules setPushState(true) five minutes later, so at most five retries happen per
     * instance. Returns true only when a retry was scheduled.
     */
    @Override
    public boolean uiEvent(String key, Object data) {
        if (key.equals("evPushStateUpdated")) {
            if (!(Boolean) data) {
                if (pushEnableTrialsLeft > 0) {
                    pushEnableTrialsLeft--;
                    App.getInstance().getScheduler().schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Errors from the retry are swallowed.
                                PushManager.getInstance().setPushState(true, null);
                            } catch (Throwable ignore) {
                            }
                        }
                    }, 5, TimeUnit.MINUTES);
                    return true;
                }
            }
        }
        return false;
    }

    //--------- Public Api
    synchronized public List<Channel> getCurrChannelList() {
        // Lazily loads the cached response on first call, falling back to "[]" so an unsynced
        // device gets an empty list; a parse failure is swallowed and the null check below
        // substitutes an empty list.
        try {
            if (mCurrChannels == null) {
                String lastData = getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]");
                mCurrChannels = parsePushChannelList(lastData);
                mCurrChannelsById = new HashMap<String, Channel>();
            }
        } catch (Throwable e) {
        }
        if (mCurrChannels == null) {
            mCurrChannels = new ArrayList<Channel>();
            mCurrChannelsById = new HashMap<String, Channel>();
        }

        return mCurrChannels;
    }

    /**
     * Linear scan by id. An unknown id yields a new unnamed Channel that is not added to the list,
     * though its constructor still stores a default flag of true if none exists.
     */
    public Channel getChannel(String id) {
        List<Channel> channels = getCurrChannelList();
        for (int i = 0; i < channels.size(); ++i) {
            Channel next = channels.get(i);
            if (next.id.equals(id))
                return next;
        }

        return new Channel(id);
    }

    /**
     * Records the wanted subscription locally, adding a placeholder channel when the id is not in
     * the lookup map, then syncs so the server receives the full subscribed set.
     */
    public void requestSubscribeToChannel(String id, boolean subscribed) {
        Channel channel = mCurrChannelsById.get(id);
        if (channel == null) {
            channel = new Channel(id);
            mCurrChannels.add(channel);
            mCurrChannelsById.put(id, channel);
        }
        channel.setSubscribed(subscribed);
        requestSync();
    }


    /**
     * Sends exactly the given channels as the device's subscription set, then reloads the list,
     * all in the background.
     */
    public void requestExclusiveSubscribeToChannels(String... channels) {

        SubscribeTask task = new SubscribeTask(channels);
        task.executeOnP4PExecutor();
    }

    /**
     * Starts a background sync and returns the list as it is now, before the sync finishes;
     * returns null when there is no app state or on any error.
     */
    public List<Channel> requestSync() {
        try {
            if (App.getInstance().getAppState() == null)
                return null;
            SyncTask task = new SyncTask();
            task.executeOnP4PExecutor();

            return getCurrChannelList();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * The listener stays registered after the update; nothing here unregisters it.
     */
    public List<Channel> requestSync(EventListener listener) {
        if (listener != null)
            EventBus.register(EV_PUSH_CHANNELS_UPDATE, listener);
        return requestSync();

    }

    //=================== API Communication ===============
    protected List<Channel> parsePushChannelList(String data) throws JSONException {
        // Each array element is turned into a string and parsed as an object; id and name are
        // required and subscribed defaults to false. A missing field throws JSONException out of
        // this method, so the whole list is rejected.
        List<Channel> result = new ArrayList<Channel>();
        JSONArray list = new JSONArray(data);
        for (int i = 0; i < list.length(); ++i) {
            JSONObject jchannel = new JSONObject(list.getString(i));
            Channel next = new Channel(jchannel.getString("id"), jchannel.getString("name"), jchannel.optBoolean("subscribed", false));
            result.add(next);
        }
        return result;
    }

    /**
     * Query for the channel list with per-device status; lang is added only when non-null, and no
     * value is URL-encoded.
     */
    protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String lang) {
        String request = baseUrl + "/directpush/puchannel?appid=" + appId + "&udid=" + udid;
        if (lang != null)
            request += "&lang=" + lang;
        return request;
    }

    /**
     * channel holds comma-separated ids; an empty string sends no subscriptions.
     */
    protected String getBulkSubscribeUrl(String appId, String udid, String channel) {
        String request = baseUrl + "/directpush/puchannel?appid=" + appId + "&udid=" + udid + "&opcode=bulksubscribe&channel=" + channel;
        return request;

    }

    /**
     * Single-channel URL whose opcode, subscribe or unsubscribe, is chosen by isSubscribed.
     */
    protected String getSubscribeUrl(String appId, String udid, boolean isSubscribed, String channelId) {
        String request = baseUrl + "/directpush/puchannel?appid=" + appId + "&udid=" + udid;
        request += (isSubscribed ? "&opcode=subscribe" : "&opcode=unsubscribe");
        request += "&channel=" + channelId;
        return request;
    }

    //=================== Subclasses & Inner Classes ================
    public class Channel {
        protected String id;
        protected String name;
        protected boolean subscribed;

        /**
         * Preference key holding this channel's flag; isSubscribed reads it, not the subscribed
         * field.
         */
        protected String prefKey;

        /**
         * Channel built from server data; the given status is stored only if the device has no
         * flag for this id yet.
         */
        public Channel(String id, String name, boolean subscribed) {
            this.id = id;
            this.prefKey = PREF_CHANNEL_PREFFIX + id;
            this.name = name;
            this.subscribed = subscribed;
            saveDefaultSubscription();
        }

        /**
         * Placeholder for an id without server data; it defaults to subscribed.
         */
        public Channel(String id) {
            this.id = id;
            this.prefKey = PREF_CHANNEL_PREFFIX + id;
            this.name = null;
            this.subscribed = true;
            saveDefaultSubscription();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Reads the stored flag, false when absent.
         */
        public synchronized boolean isSubscribed() {
            return getPrefs().getBoolean(prefKey, false);
        }

        /**
         * Writes the field value only when no flag exists, so an earlier stored choice wins over
         * server or default values.
         */
        public void saveDefaultSubscription() {
            if (!getPrefs().contains(prefKey)) {
                editPrefs().putBoolean(prefKey, this.subscribed).commit();
            }
        }

        /**
         * Overwrites the flag unconditionally and commits synchronously.
         */
        public void setSubscribed(boolean isSubscribed) {
            editPrefs().putBoolean(prefKey, isSubscribed).commit();
        }
    }


    /**
     * Replaces the list and map with parsed data and caches the raw body; on a parse failure the
     * previous list, map and cache stay as they were.
     */
    private synchronized void setCurrChannelList(String data) {
        try {
            mCurrChannels = parsePushChannelList(data);
            mCurrChannelsById = new HashMap<String, Channel>();
            for (Channel channel : mCurrChannels) {
                channel.saveDefaultSubscription();
                mCurrChannelsById.put(channel.id, channel);
            }
            editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, data).commit();
        } catch (Throwable alwaysIgnored) {
        }
    }


    /**
     * Fetches the channel list, then reports every locally subscribed channel back in one bulk
     * request.
     */
    class SyncTask extends P4PAsyncTask {
        @Override
        protected Boolean doInBackground() {
            // Device identity and UI language form the request query.
            String appId = AppConfig.current.getEffectiveName();
            String udid = AppSession.getInstance().getHashedAndroidId();
            String lang = App.getInstance().getString(R.string.texts_language);

            String url = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, lang);
            StringBuilder stringBuilder = new StringBuilder();
            try {
                HttpRequests.HttpResponse<String> response = HttpRequests.get(url);
                // A failed list fetch keeps the cached list, and the bulk subscribe below still
                // runs with it.
                if (response.isSuccessful()) {
                    String data = response.getBody();
                    setCurrChannelList(data);
                }

                List<Channel> nxtChannels = getCurrChannelList();

                // Collects ids whose stored flag is true; for example flags a=true, b=false,
                // c=true give "a,c" once the trailing comma is removed.
                for (int i = 0; i < nxtChannels.size(); ++i) {
                    Channel next = nxtChannels.get(i);
                    if (next.isSubscribed()) {
                        stringBuilder.append(next.id).append(",");
                    }
                }

                if (stringBuilder.length() > 0)
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                String channelString = stringBuilder.toString();

                // The task result is true only when this bulk call succeeds; the list fetch status
                // does not affect it.
                response = HttpRequests.get(getBulkSubscribeUrl(appId, udid, channelString));
                if (response.isSuccessful()) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Runs after the background work and posts the current list whether or not the sync
         * succeeded.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            EventBus.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }


    /**
     * Static read of a channel flag that works without an instance; false when unset.
     */
    public static boolean getChannelSubscribeStatusSaved(String channelId){
        String prefKey = PREF_CHANNEL_PREFFIX + channelId;
        return getPrefs().getBoolean(prefKey, false);
    }

    /**
     * Seeds a flag only when none exists, the same rule as saveDefaultSubscription.
     */
    public static void setDefaultSubscribeStatus(String channelId, boolean defaultSubscribeStatus){
        String prefKey = PREF_CHANNEL_PREFFIX + channelId;
        if(!getPrefs().contains(prefKey)) {
            editPrefs().putBoolean(prefKey, defaultSubscribeStatus).commit();
        }
    }


    /**
     * Replaces the server-side subscription set with the given channels, then reloads the list and
     * forces each stored flag to the server's status.
     */
    class SubscribeTask extends P4PAsyncTask {
        protected String channelsCsv;

        /**
         * Joins non-empty ids with commas, and the last element is appended as is; for example
         * ("a", "", "b") gives "a,b".
         */
        public SubscribeTask(String... channels) {
            StringBuilder sBuild = new StringBuilder();
            for (int i = 0; i < channels.length - 1; ++i) {
                if (channels[i] != null && channels[i].length() > 0) {
                    sBuild.append(channels[i]);
                    sBuild.append(',');
                }
            }
            if (channels.length > 0)
                sBuild.append(channels[channels.length - 1]);
            this.channelsCsv = sBuild.toString();
        }

        @Override
        protected Boolean doInBackground() {
            try {

                String appId = AppConfig.current.getEffectiveName();
                String udid = AppSession.getInstance().getHashedAndroidId();
                String language = App.getInstance().getString(R.string.texts_language);

                // Bulk subscribe comes first; if it fails, the list is not refreshed and false is
                // returned.
                String url = getBulkSubscribeUrl(appId, udid, channelsCsv);
                HttpRequests.HttpResponse<String> response = HttpRequests.get(url);
                if (!response.isSuccessful())
                    return false;

                url = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, language);
                response = HttpRequests.get(url);
                if (response.isSuccessful()) {
                    String data = response.getBody();
                    setCurrChannelList(data);

                    List<Channel> nxtChannels = getCurrChannelList();
                    for (int i = 0; i < nxtChannels.size(); ++i) {
                        Channel next = nxtChannels.get(i);
                        // Unlike SyncTask, this writes the parsed server value over any earlier
                        // local flag.
                        next.setSubscribed(next.subscribed);
                    }
                    return true;
                }


                return false;


            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Posts the list even after a failure, so listeners always get an update.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            EventBus.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }
}
