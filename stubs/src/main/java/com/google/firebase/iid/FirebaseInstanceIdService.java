/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which is not served in a version that still
 * has it. Only the members the app calls. Started with the action
 * com.google.firebase.INSTANCE_ID_EVENT (as Firebase starts it when the token changes), it runs
 * onTokenRefresh() on a worker thread, as the real service does, then stops itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String TAG = "FirebaseInstanceId";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
                        onTokenRefresh();
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    /** Called when the install's token has changed; the app's subclass sends it on. */
    public void onTokenRefresh() {
        Log.d(TAG, "token refreshed");
    }

    // Started only, never bound.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
