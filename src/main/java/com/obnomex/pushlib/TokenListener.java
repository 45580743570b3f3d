package com.obnomex.pushlib;

import c.c.a.b.e.i;

import com.obnomex.p4p.App;

/**
 * Receives the result of the Firebase token task started by PushService.fetchToken.
 */
public final class TokenListener implements c.c.a.b.e.d_2<String> {
    public static final TokenListener INSTANCE = new TokenListener();

    @Override
    public final void a(i<String> task) {
        // A failed token task is ignored; onUpdate then does not run.
        if (task.m()) {
            String token = task.i();

            if(PushManager.getInstance()!=null)
                new Thread(new TokenRegistrar(PushManager.getInstance(), token)).start();

            App.getInstance().onUpdate();
        }
    }

    private TokenListener() {
    }
}
