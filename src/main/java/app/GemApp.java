/*
 * Sets up the application at launch. It picks a language ID from the device locale and stores it
 * on the Customer singleton. It then registers a push notification token with the web API, using
 * the notification service the customer has chosen. A Firebase token is sent at once. Amazon ADM
 * either starts registration when it has no ID yet or sends the ID it already has. The upload runs
 * in an AsyncTask so onCreate does not wait on the network, and a failure is only logged.
 */
package app;

import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.WebAPI;

import java.util.Locale;

public class GemApp extends MultiDexApplication {
    private static final String TAG = "GemApp";

    @Override
    public void onCreate() {
        super.onCreate();

        String localeString = Locale.getDefault().toString();

        // Language ID 23 unless the device locale is en_US
        int langID = 23;
        // Only an exact "en_US" match selects 0; for example "en_GB" or "fr_FR" keeps langID at
        // 23.
        if(localeString.equals("en_US")) langID = 0;
        Customer customer = Customer.getInstance(getApplicationContext());
        customer.setLanguageID(getApplicationContext(),langID);

        // register the token of the customer's notification service
        int serviceID = customer.getNotificationServiceID();
        // Any service ID other than these two cases registers nothing.
        switch(serviceID){
            case Customer.NOTI_SERVICE_FIREBASE:
                String token = FirebaseInstanceId.getInstance().getToken();
                new RegisterNotificationTokenTask(token).execute();
                break;

            case Customer.NOTI_SERVICE_AMAZON:

                ADM adm = new ADM(this);
                // With no registration ID yet, startRegister is called and no token is sent from
                // this method on this launch.
                if (adm.getRegistrationId() == null) {
                    adm.startRegister();
                } else {
                    new RegisterNotificationTokenTask(adm.getRegistrationId()).execute();
                }
                break;

        }
    }

    private class RegisterNotificationTokenTask extends AsyncTask<Void, Void, Integer> {
        String token;
        RegisterNotificationTokenTask(String token){
            this.token = token;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return WebAPI.API_registerAppNotificationToken(token);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Zero is treated as success; any other code is logged and the request is not retried.
            if (result != 0) {

                Log.e(TAG, "Error registering app notification token: " + result);
            }
        }
    }
}
