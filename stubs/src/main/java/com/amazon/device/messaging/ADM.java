/*
 * Stand-in for Amazon Device Messaging's ADM class (the ADM library is not served). Only the
 * members the app calls. startRegister() makes a registration id once per install, keeps it,
 * and sends it, as the real service does, in a REGISTRATION broadcast to the app's
 * ADMMessageReceiver, which hands it to the app's handler (onRegistered).
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFS_NAME = "com.amazon.device.messaging.ADM";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The registration id, or null while the app has not been registered. */
    public String getRegistrationId() {
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    /** Registers the app; the id arrives later in the handler's onRegistered. */
    public void startRegister() {
        String registrationId = getRegistrationId();
        if (registrationId == null) {
            registrationId = "amzn1.adm-registration." + UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        String packageName = context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION)
                .addCategory(packageName)
                .setPackage(packageName)
                .putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent, packageName + ".permission.RECEIVE_ADM_MESSAGE");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
