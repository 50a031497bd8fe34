/*
 * Stand-in for Amazon Device Messaging's ADMMessageReceiver (the ADM library is not served).
 * Only the members the app calls: it hands each ADM broadcast to the handler service named in
 * its constructor.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<?> handlerClass;

    public ADMMessageReceiver(Class<?> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handlerClass));
    }
}
