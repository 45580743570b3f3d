/*
 * Single shared completion listener for token requests. On success it registers the token on a
 * background thread when a PushManager exists, then notifies the app of an update. Failed tasks
 * are ignored.
 */
package com.obnomex.pushlib;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.obnomex.p4p.App;

public final class TokenListener implements OnCompleteListener<String> {
    public static final TokenListener INSTANCE = new TokenListener();

    @Override
    public final void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();

            if(PushManager.getInstance()!=null)
                new Thread(new TokenRegistrar(PushManager.getInstance(), token)).start();

            App.getInstance().onUpdate();
        }
    }

    private TokenListener() {
    }
}
