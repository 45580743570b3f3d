/*
 * init is synchronized and creates the single instance only once, so createdMillis records the
 * first init; instance stays null until then.
 */
package com.obnomex.p4p;

/** State shared by all parts of one process; created once by App.onCreate. */
public final class SharedState {

    public static SharedState instance = null;

    /** time the process state was created */
    public final long createdMillis = System.currentTimeMillis();

    private SharedState() {
    }

    public static synchronized void init() {
        if (instance == null) instance = new SharedState();
    }
}
