/*
 * Gives Firebase messaging subclasses empty token and message callbacks, so each subclass
 * overrides only what it needs.
 */
package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class BaseFirebaseMessagingService  extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

    }
}
