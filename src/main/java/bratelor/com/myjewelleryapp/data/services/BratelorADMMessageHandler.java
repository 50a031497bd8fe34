/*
 * Handles Amazon Device Messaging callbacks. Once the device is registered, its registration ID is
 * sent to the server through WebAPI on an AsyncTask. Incoming messages are only logged, and
 * registration errors and unregistration are ignored.
 */
package bratelor.com.myjewelleryapp.data.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import bratelor.com.myjewelleryapp.data.WebAPI;

public class BratelorADMMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = "ADM_msg_handler";

    /**
     * Broadcast receiver that hands ADM intents to this handler class.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {

        public MessageAlertReceiver() {
            super(BratelorADMMessageHandler.class);
        }
    }

    public BratelorADMMessageHandler() {
        super(BratelorADMMessageHandler.class.getName());
    }

    public BratelorADMMessageHandler(String className) {
        super(className);
    }

    @Override
    protected void onMessage(Intent intent) {
        Log.e(TAG, "onMessage: ");
    }

    @Override
    protected void onRegistrationError(String s) {

    }

    @Override
    protected void onRegistered(String s) {
        Log.e(TAG, "onRegistered: " + s);
        new RegisterNotificationTokenTask(s).execute();
    }

    @Override
    protected void onUnregistered(String s) {

    }

    /**
     * Sends the token in the background; WebAPI's integer result is returned, but with no
     * onPostExecute nothing acts on it.
     */
    private class RegisterNotificationTokenTask extends AsyncTask<Void, Void, Integer> {

        String token = "";

        RegisterNotificationTokenTask(String token) {
            this.token = token;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return WebAPI.API_registerAppNotificationToken(token);
        }
    }
}
