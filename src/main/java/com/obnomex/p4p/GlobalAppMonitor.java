/*
 * Keeps a weak set of started activities under its own lock; a non-empty set means the app is in
 * the foreground. When the set goes from empty to non-empty, a session starts, which calls
 * onAppReady once the stores are ready and the app is still in front. When it goes from non-empty
 * to empty, onAppClosed runs.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks the started activities of this process, so that the app knows whether it is in the
 * foreground. Activities are counted once, whether the lifecycle callbacks (start) or the
 * activities themselves (register/unregister, onActivityStarted/Stopped) report them. When the
 * first activity starts the app's onAppReady runs, when the last one stops its onAppClosed.
 * onAppReady waits until App.initStores has handed out the download store (storesReady).
 */
public final class GlobalAppMonitor {

    /**
     * Weak keys, so an activity that is never reported as stopped does not stay in memory through
     * this set.
     */
    private static final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private static boolean monitoring = false;
    private static App app = null;
    /**
     * Volatile because startSession reads it outside the lock, possibly on another thread than
     * storesReady ran on.
     */
    private static volatile boolean storesReady = false;
    private static boolean sessionStarted = false;

    private GlobalAppMonitor() {
    }

    /** Starts to follow the lifecycle of all activities of the app. */
    public static synchronized void start(App app) {
        // Later calls are ignored, keeping the first app and a single callback registration.
        if (monitoring) return;
        monitoring = true;
        GlobalAppMonitor.app = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                register(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                unregister(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                unregister(activity);
            }
        });
    }

    public static void register(Activity activity) {
        boolean first;
        synchronized (started) {
            // first holds only when the set was empty and the add succeeded. Otherwise the add is
            // done anyway, and a repeated report changes nothing.
            first = started.isEmpty() && started.add(activity);
            if (!first) started.add(activity);
        }
        if (first) {
            // Reset so that each foreground stay gets its own onAppReady.
            sessionStarted = false;
            startSession();
        }
    }

    /** Runs onAppReady once per foreground stay, when the stores are ready. */
    private static void startSession() {
        // If the stores are not ready yet, nothing happens here and storesReady runs it later. If
        // the app left the foreground in the meantime, it waits for the next first activity.
        if (!sessionStarted && storesReady && app != null && isInForeground()) {
            sessionStarted = true;
            app.onAppReady();
        }
    }

    /** Called once the stores are set up (App.initStores); runs a held back onAppReady. */
    public static void storesReady() {
        synchronized (started) {
            if (storesReady) return;
            storesReady = true;
        }
        // Posted to the main thread, so onAppReady runs there even when storesReady is called from
        // a worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startSession();
            }
        });
    }

    public static void unregister(Activity activity) {
        boolean last;
        synchronized (started) {
            // Being called from both onActivityStopped and onActivityDestroyed does no harm: the
            // second remove returns false, so onAppClosed runs once per stay.
            last = started.remove(activity) && started.isEmpty();
        }
        if (last && app != null) app.onAppClosed();
    }

    public static void onActivityStarted(Activity activity) {
        register(activity);
    }

    public static void onActivityStopped(Activity activity) {
        unregister(activity);
    }

    /** @return whether an activity of this process is started */
    public static boolean isInForeground() {
        synchronized (started) {
            return !started.isEmpty();
        }
    }

    public static boolean isAppInForeground() {
        return isInForeground();
    }
}
