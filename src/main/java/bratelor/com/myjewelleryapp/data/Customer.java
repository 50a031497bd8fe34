/*
 * Customer is a process-wide singleton that holds the signed-in customer's identity, language,
 * notification token and two video flags in memory. Its fields are loaded once from the default
 * SharedPreferences when the instance is built. login, logout and every setter that takes a
 * Context write their values back with apply(), which saves them in the background.
 * getInstance(Context) has to run before the no-argument getInstance() returns anything but null.
 * The item list is kept in memory only and is never saved.
 */
package bratelor.com.myjewelleryapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

public class Customer {

    /**
     * Unlike the other keys this one is public, so code outside the class can read or write the
     * language preference directly.
     */
    public static final String SPK_LANGUAGE_ID = "bratelor.com.myjewelleryapp.data.Customer.SPK_LANGUAGE_ID";
    private static final String SPK_CUSTOMER_ID = "bratelor.com.myjewelleryapp.data.Customer.SPK_CUSTOMER_ID";
    private static final String SPK_SECURITY_KEY = "bratelor.com.myjewelleryapp.data.Customer.SPK_SECURITY_KEY";
    private static final String SPK_NOTIFICATION_TOKEN = "bratelor.com.myjewelleryapp.data.Customer.SPK_NOTIFICATION_TOKEN";
    private static final String SPK_EMAIL_KEY = "bratelor.com.myjewelleryapp.data.Customer.SPK_EMAIL_KEY";
    private static final String SPK_VV_TERMS_ACCEPTED = "bratelor.com.myjewelleryapp.data.Customer.SPK_VV_TERMS_ACCEPTED";
    private static final String SPK_VV_DONT_SHOW_TIPS_AGAIN = "bratelor.com.myjewelleryapp.data.Customer.SPK_VV_DONT_SHOW_TIPS_AGAIN";

    /**
     * Stays null until the first call to getInstance(Context).
     */
    private static Customer instance = null;

    private ArrayList<Item> allItems = new ArrayList<>();
    /**
     * Set only in the constructor; it keeps the int default of 0, NOTI_SERVICE_NOT_AVAILABLE, when
     * neither constructor branch matches.
     */
    private int notificationService;
    private int _id;
    private int languageID;
    private String securityKey;
    private String notificationToken;
    private String emailAddress;
    /**
     * Not loaded from preferences, so it is null until logout sets it to an empty string.
     */
    private String nonSecureKey;
    private boolean isVVTermsAccepted;
    private boolean dontShowVideoTipsAgain;

    public static final int NOTI_SERVICE_NOT_AVAILABLE = 0;
    public static final int NOTI_SERVICE_FIREBASE = 1;
    public static final int NOTI_SERVICE_AMAZON = 2;

    private Customer(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        _id = sp.getInt(SPK_CUSTOMER_ID, 0);
        // Falls back to 23 when no language has been saved yet.
        languageID = sp.getInt(SPK_LANGUAGE_ID, 23);

        securityKey = sp.getString(SPK_SECURITY_KEY, "");
        notificationToken = sp.getString(SPK_NOTIFICATION_TOKEN, "");
        emailAddress = sp.getString(SPK_EMAIL_KEY, "");

        isVVTermsAccepted = sp.getBoolean(SPK_VV_TERMS_ACCEPTED, false);
        dontShowVideoTipsAgain = sp.getBoolean(SPK_VV_DONT_SHOW_TIPS_AGAIN, false);

        // Checked first, so an Amazon device gets the Amazon service even if Play services are
        // present; toUpperCase makes the match case-insensitive, so "Amazon" matches too.
        if(Build.MANUFACTURER.toUpperCase().contains("AMAZON"))
        {
            notificationService = NOTI_SERVICE_AMAZON;
        }
        else if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)==ConnectionResult.SUCCESS)
        {
            notificationService = NOTI_SERVICE_FIREBASE;
        }
    }

    /**
     * Updates the in-memory fields and the stored values together; isLoggedIn only reports true if
     * custID is greater than 0.
     */
    public void login(Context context, int custID, String secKey, String emailAddress)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        this._id = custID;
        this.securityKey = secKey;
        this.emailAddress = emailAddress;
        edit.putString(SPK_SECURITY_KEY, secKey);
        edit.putInt(SPK_CUSTOMER_ID, custID);
        edit.putString(SPK_EMAIL_KEY, emailAddress);
        edit.apply();

    }

    /**
     * Clears the identity fields but leaves the language, notification token and both video flags
     * untouched; nonSecureKey is cleared in memory only.
     */
    public void logout(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        this._id = 0;
        this.securityKey = "";
        this.emailAddress = "";
        this.nonSecureKey = "";
        edit.putString(SPK_SECURITY_KEY, "");
        edit.putInt(SPK_CUSTOMER_ID, 0);
        edit.putString(SPK_EMAIL_KEY, "");
        edit.apply();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static Customer getInstance(Context cxt) {
        if (instance == null) {
            instance = new Customer(cxt);
        }
        return instance;
    }

    /**
     * Returns null if getInstance(Context) has not run yet.
     */
    public static Customer getInstance(){
        return instance;
    }

    public int getCustomerID() {
        return this._id;
    }

    public int getLanguageID() {
        return this.languageID;
    }

    public void setLanguageID(Context context, int newID)
    {
        languageID = newID;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(SPK_LANGUAGE_ID, newID);
        edit.apply();
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public String getSecurityKey() {
        return this.securityKey;
    }

    public String getNonSecureKey() { return this.nonSecureKey;}

    /**
     * An ID of 0, the stored default and the value logout writes, counts as logged out.
     */
    public boolean isLoggedIn() {
        return this._id>0;
    }

    /**
     * Returns the stored list itself, so changes made through it change this customer's items.
     */
    public  ArrayList<Item> getItems() { return this.allItems;}

    /**
     * Keeps the given reference as the item list; nothing is written to preferences.
     */
    public  void setAllItems(ArrayList<Item> items) { this.allItems=items;}

    public int getNotificationServiceID(){return notificationService;}

    public void setNotificationToken(Context context, String newToken)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SPK_NOTIFICATION_TOKEN, newToken);
        edit.apply();
        this.notificationToken = newToken;
    }

    public String getNotificationToken() { return this.notificationToken;}

    public boolean getIsVVTermsAccepted() {
        return isVVTermsAccepted;
    }

    public void setIsVVTermsAccepted(Context context, boolean isTermsAccepted) {
        this.isVVTermsAccepted = isTermsAccepted;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SPK_VV_TERMS_ACCEPTED, isTermsAccepted);
        edit.apply();
    }

    public boolean getDontShowVideoTipsAgain() {
        return dontShowVideoTipsAgain;
    }

    /**
     * The argument is stored unchanged as the don't-show flag, so passing true makes
     * getDontShowVideoTipsAgain return true.
     */
    public void setDontShowVideoTipsAgain(Context cxt, boolean toShowAgain) {
        this.dontShowVideoTipsAgain = toShowAgain;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SPK_VV_DONT_SHOW_TIPS_AGAIN, toShowAgain);
        edit.apply();
    }
}
