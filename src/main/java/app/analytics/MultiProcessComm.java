/*
 * Sends id/data pairs as broadcasts limited to this package, on an action named after the package,
 * and hands each received pair to the registered listeners in order until one consumes it. A
 * process must call startReceiving before it gets anything; sending needs no setup.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes short messages between the processes of the app (a broadcast limited to the app's
 * package); every process that listens gets every message, its own included.
 */
class MultiProcessComm {

    interface Listener {
        /** @return whether the listener consumed the message id */
        boolean onMessage(String id, String data);
    }

    /**
     * Copy-on-write, so listeners may be added while the receiver is iterating them.
     */
    final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private final Context context;
    private final String action;
    private boolean receiving = false;

    MultiProcessComm(Context context) {
        // The application context is kept so the receiver is not tied to an activity's lifetime.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.action = this.context.getPackageName() + ".analytics.MESSAGE";
    }

    /** Starts to receive the messages of all processes in this one. */
    synchronized void startReceiving() {
        // Registering twice would deliver each broadcast twice, so later calls return early.
        if (receiving) return;
        receiving = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                dispatch(intent.getStringExtra("id"), intent.getStringExtra("data"));
            }
        };
        IntentFilter filter = new IntentFilter(action);
        // RECEIVER_NOT_EXPORTED exists from API 33 on; older versions use the two-argument
        // registration.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    void send(String id, String data) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", id);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    void dispatch(String id, String data) {
        // A message without an id reaches no listener.
        if (id == null) return;
        for (Listener l : listeners) {
            if (l.onMessage(id, data)) return;
        }
    }
}
