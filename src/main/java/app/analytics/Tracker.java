/*
 * Builds each event as a JSON object (name, time in seconds, optional app id, values, listener
 * properties). It then either appends the event to the queue or, when tracking is disabled in this
 * process, broadcasts it under the id "event". A process with tracking enabled registers a
 * MultiProcessComm listener that parses such broadcasts and queues them too, so events from all
 * processes end up in one queue. build() must run before getInstance returns a tracker, and the
 * last build replaces any earlier one.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's event tracker. Events (a name and a list of values, with the listener's properties
 * and a timestamp) are queued in a preferences file; secondary processes hand their events to the
 * main process. The app names no endpoint for them, so scheduleSend only reports the queue.
 */
public class Tracker {

    public static final String TAG = "Tracker";

    /** at most this many events stay queued; older ones are dropped */
    static final int MAX_QUEUED = 500;

    private static Tracker instance;

    final TrackerBuilder builder;
    final MultiProcessComm multiProcessComm;
    final ConfigStore configStore;
    /**
     * A single thread runs the scheduled queue reports one after another.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static TrackerBuilder create(Context context, AnalyticsListener listener, boolean trackSessions) {
        return new TrackerBuilder(context, listener, trackSessions);
    }

    public static Tracker getInstance() {
        return instance;
    }

    Tracker(TrackerBuilder builder) {
        this.builder = builder;
        this.multiProcessComm = new MultiProcessComm(builder.application);
        this.configStore = new ConfigStore(builder.application);
        // Only a tracking process listens; a disabled process only sends, and its broadcasts are
        // queued by the listening processes.
        if (builder.trackingEnabled) {
            multiProcessComm.listeners.add(new MultiProcessComm.Listener() {
                @Override
                public boolean onMessage(String id, String data) {
                    // Other message ids are left to later listeners. An "event" message is
                    // consumed even when its data fails to parse, so it is logged and dropped.
                    if (!id.equals("event")) return false;
                    try {
                        configStore.add(new JSONObject(data));
                    }
                    catch (Throwable t) {
                        log("dropped event: " + t);
                    }
                    return true;
                }
            });
            multiProcessComm.startReceiving();
        }
        // Runs last, after every field is set, because the tracker is handed out from inside the
        // constructor.
        if (builder.trackSessions) new SessionTracker(this);
    }

    /**
     * Tracks an event with its values. In a process without tracking the event goes to the main
     * process.
     */
    public void trackEvent(String name, Object... values) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", name);
            // Whole seconds, truncated: for example 12345 ms gives 12.
            event.put("ts", System.currentTimeMillis() / 1000L);
            if (builder.applicationId != null) event.put("app", builder.applicationId);
            JSONArray arr = new JSONArray();
            if (values != null) {
                // Nulls are written as JSONObject.NULL, so each value keeps its index in the
                // array.
                for (Object v : values) arr.put(v == null ? JSONObject.NULL : v);
            }
            event.put("values", arr);
            if (builder.listener != null) {
                Map<String, Object> props = new HashMap<>();
                // A failing listener leaves the map as filled so far, and the event is still
                // tracked.
                try {
                    builder.listener.addTrackingProperties(props);
                }
                catch (Throwable t) {
                    // properties not available yet
                }
                JSONObject p = new JSONObject();
                for (Map.Entry<String, Object> e : props.entrySet()) p.put(e.getKey(), e.getValue());
                event.put("props", p);
            }
            if (builder.trackingEnabled) {
                configStore.add(event);
            } else {
                multiProcessComm.send("event", event.toString());
            }
            log("trackEvent " + name);
        }
        catch (Throwable t) {
            // Any failure drops only this event; it shows up only in the debug log.
            log("trackEvent failed: " + t);
        }
    }

    /** Reports the queued events; immediately or after a minute. */
    void scheduleSend(boolean now) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                log("queued events: " + configStore.size());
            }
        }, now ? 0 : 60, java.util.concurrent.TimeUnit.SECONDS);
    }

    void log(String msg) {
        // Nothing is logged with debug off, and that includes dropped events.
        if (builder.debug) Log.d(TAG, msg);
    }

    /** The queue of events, kept in the preferences file "appAnalyticsTracker". */
    static class ConfigStore {
        private final SharedPreferences prefs;
        private JSONArray events;

        ConfigStore(Context ctx) {
            // The "events" key holds the queue as one JSON array string.
            prefs = ctx.getSharedPreferences("appAnalyticsTracker", Context.MODE_PRIVATE);
            try {
                // A missing key reads as an empty array, and unparsable content also starts an
                // empty queue.
                events = new JSONArray(prefs.getString("events", "[]"));
            }
            catch (Throwable t) {
                events = new JSONArray();
            }
        }

        synchronized void add(JSONObject event) {
            // With MAX_QUEUED at 500, a 501st event raises the length to 501, and index 0, the
            // oldest event, is removed.
            events.put(event);
            while (events.length() > MAX_QUEUED) events.remove(0);
        }

        synchronized int size() {
            return events.length();
        }

        synchronized void commit() {
            // Stores the whole queue as one string; apply() writes it in the background.
            prefs.edit().putString("events", events.toString()).apply();
        }
    }

    public static class TrackerBuilder {
        final Application application;
        final AnalyticsListener listener;
        final boolean trackSessions;
        String applicationId;
        boolean debug = false;
        boolean trackingEnabled = true;

        TrackerBuilder(Context context, AnalyticsListener listener, boolean trackSessions) {
            // The cast requires a context whose application context is an Application.
            this.application = (Application) context.getApplicationContext();
            this.listener = listener;
            this.trackSessions = trackSessions;
        }

        public TrackerBuilder setApplicationId(String id) {
            this.applicationId = id;
            return this;
        }

        public TrackerBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TrackerBuilder disableTracking() {
            this.trackingEnabled = false;
            return this;
        }

        public Tracker build() {
            Tracker t = new Tracker(this);
            // From now on getInstance returns this tracker, replacing any earlier one.
            instance = t;
            return t;
        }
    }
}
