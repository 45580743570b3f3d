/*
 * Keeps a static map from event name to listener list, guarded by locking that map. post runs
 * dispatch directly on the main thread and otherwise queues it on a main-thread Handler created on
 * first use. dispatch works on a copy of the list, so listeners may register or be removed during
 * delivery. A false answer removes that listener afterwards, and a name whose list becomes empty
 * is dropped.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App-wide event bus: listeners register for an event name and get every post of it on the main thread.
 * A listener is held strongly, once per name; one that answers false is dropped for that name.
 */
public final class EventBus {
    private static final String TAG = "EventBus";
    private static final HashMap<String, List<EventListener>> listeners = new HashMap<>();
    private static Handler mainHandler;

    private EventBus() {
    }

    /**
     * Null names or listeners are ignored silently.
     */
    public static void register(String eventName, EventListener listener) {
        if (eventName == null || listener == null) {
            return;
        }
        synchronized (listeners) {
            List<EventListener> list = listeners.get(eventName);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(eventName, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /**
     * subscribe, addListener and registerListener are plain aliases of register.
     */
    public static void subscribe(String eventName, EventListener listener) {
        register(eventName, listener);
    }

    public static void addListener(String eventName, EventListener listener) {
        register(eventName, listener);
    }

    public static void registerListener(String eventName, EventListener listener) {
        register(eventName, listener);
    }

    public static void post(final String eventName, final Object payload) {
        // On the main thread, delivery finishes before post returns. From other threads it happens
        // later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(eventName, payload);
            return;
        }
        synchronized (listeners) {
            // Created on first use from any thread; the lock keeps two threads from each making a
            // handler.
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(eventName, payload);
            }
        });
    }

    /**
     * postEvent and fire are aliases of post.
     */
    public static void postEvent(String eventName, Object payload) {
        post(eventName, payload);
    }

    public static void fire(String eventName, Object payload) {
        post(eventName, payload);
    }

    private static void dispatch(String eventName, Object payload) {
        List<EventListener> copy;
        synchronized (listeners) {
            List<EventListener> list = listeners.get(eventName);
            if (list == null || list.isEmpty()) {
                return;
            }
            // Listeners added during this dispatch are called from the next post, not this one.
            copy = new ArrayList<>(list);
        }
        for (EventListener listener : copy) {
            boolean keep;
            try {
                keep = listener.uiEvent(eventName, payload);
            } catch (Throwable t) {
                Log.e(TAG, "listener failed on " + eventName, t);
                // A throwing listener stays registered; the failure is only logged, and the
                // remaining listeners still run.
                keep = true;
            }
            if (!keep) {
                synchronized (listeners) {
                    List<EventListener> list = listeners.get(eventName);
                    if (list != null) {
                        list.remove(listener);
                        if (list.isEmpty()) {
                            // Removing the empty list lets the next register for this name start a
                            // fresh one.
                            listeners.remove(eventName);
                        }
                    }
                }
            }
        }
    }
}
