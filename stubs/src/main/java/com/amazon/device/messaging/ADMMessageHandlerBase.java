/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (the ADM library is not served).
 * Only the members the app calls: an IntentService that turns the intents its receiver hands on
 * into onRegistered (REGISTRATION with a registration id) and onMessage (RECEIVE) calls, on its
 * worker thread.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
