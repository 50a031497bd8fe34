/*
 * Wraps Firebase Analytics so each screen logs a named event with a small Bundle of parameters,
 * plus one method that sets a user property. Every method is static and keeps no state: it builds
 * a fresh Bundle, fills it, and passes it to the FirebaseAnalytics instance got from the given
 * Context, so callers need no setup or call order.
 */
package bratelor.com.myjewelleryapp.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import bratelor.com.myjewelleryapp.R;

/// - Helpers for logging events to Firebase Analytics

public class Analytics {

    /**
     * Records a log-in attempt under one event name, with the boolean marking success or failure
     * and the language ID as an int, so reports can split on either.
     */
    public static void logLogInSuccessType(Context cxt,boolean ifSuccessful,int languageID) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SuccessType", ifSuccessful );
        bundle.putInt("LanguageID", languageID);
        FirebaseAnalytics.getInstance(cxt).logEvent("log_in_type", bundle);
    }

    public static void logNumberOfSessionsStarted(Context cxt) {
        Bundle bundle = new Bundle();
        // The Activity parameter is the Context's toString() value, which tags the event with the
        // sending object; the other counting methods below repeat this pattern.
        bundle.putString("Activity",cxt.toString());
        FirebaseAnalytics.getInstance(cxt).logEvent("sessions_started", bundle);
    }

    public static void logNumberOfPeopleRegisteringByPhone(Context cxt) {
        Bundle bundle = new Bundle();
        bundle.putString("Activity",cxt.toString());
        FirebaseAnalytics.getInstance(cxt).logEvent("registered_by_phone", bundle);
    }

    public static void logNumberOfTimesCardClicked(Context cxt) {
        Bundle bundle = new Bundle();
        bundle.putString("Activity",cxt.toString());
        FirebaseAnalytics.getInstance(cxt).logEvent("card_clicked_on", bundle);
    }

    public static void logNumberOfTimesMapClicked(Context cxt) {
        Bundle bundle = new Bundle();
        bundle.putString("Activity",cxt.toString());
        FirebaseAnalytics.getInstance(cxt).logEvent("card_map_clicked_on", bundle);
    }

    public static void logNumberOfTimeDrawerMapClicked(Context cxt) {
        Bundle bundle = new Bundle();
        bundle.putString("Activity",cxt.toString());
        FirebaseAnalytics.getInstance(cxt).logEvent("drawer_map_clicked_on", bundle);
    }

    public static void logNumberOfCardScan(Context cxt, boolean ifSuccess) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SuccessType", ifSuccess);
        FirebaseAnalytics.getInstance(cxt).logEvent("qr_card_scanned", bundle);
    }
    /**
     * Logs under the same event name as the overload above and adds the error text, so successful
     * and failed scans share one event and differ only in their parameters.
     */
    public static void logNumberOfCardScan(Context cxt, boolean ifSuccess,String errorString) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SuccessType", ifSuccess);
        bundle.putString("ErrorMessage", errorString);
        FirebaseAnalytics.getInstance(cxt).logEvent("qr_card_scanned", bundle);
    }

    public static void logNumberOfFilterApplied(Context cxt) {
        Bundle bundle = new Bundle();
        bundle.putString("Activity",cxt.toString());
        FirebaseAnalytics.getInstance(cxt).logEvent("filter_applied", bundle);
    }

    public static void setUserLanguageID(Context cxt, int languageID){
        /// - Returns a user-language-id string
        String userLanguageIDKey = cxt.getString(R.string.user_property_key_languageID);
        // User properties take strings, so the int is stored in decimal form, e.g. 2 becomes "2",
        // under the key read from resources.
        FirebaseAnalytics.getInstance(cxt).setUserProperty(userLanguageIDKey,String.valueOf(languageID));
    }

}
