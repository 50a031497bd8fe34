/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served in a form
 * this app can use. Only the members the app calls: a plain service whose onMessageReceived is
 * called by whoever delivers a RemoteMessage to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each message delivered to the app. */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    // Started only, never bound.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
