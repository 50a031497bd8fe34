/*
 * When Firebase issues a new instance token, registers it with the server and, if a token was
 * stored before, asks the server to replace the old one. The new token is then saved on the
 * Customer singleton whatever the server calls returned.
 */
package bratelor.com.myjewelleryapp.data.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.WebAPI;

public class BratelorFirebaseInstanceIDService extends FirebaseInstanceIdService {

    static final String TAG = "FBInstanceIDService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        Log.i(TAG, "onTokenRefresh: " + FirebaseInstanceId.getInstance().getToken());

        Customer customer = Customer.getInstance();

        String oldToken = customer.getNotificationToken();
        String newToken = FirebaseInstanceId.getInstance().getToken();

        // A nonzero result is treated as an error and only logged, and the steps below still run.
        int registerResult = WebAPI.API_registerAppNotificationToken(newToken);
        if (registerResult != 0) {
            Log.e(TAG, "Error registeringAppNotificationToken: " + registerResult);
        }

        // An empty stored token means none was saved before, so there is nothing to replace.
        if (!oldToken.isEmpty()) {

            int updateTokenResult = WebAPI.API_updateAppNotificationToken(oldToken, newToken);
            if (updateTokenResult != 0) {
                Log.e(TAG, "Error updating App Notification Token: " + updateTokenResult);
            }
        }


        //then regardless, store the new token on the customer
        Customer.getInstance().setNotificationToken(getApplicationContext(), newToken);
    }
}
