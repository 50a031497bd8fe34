/*
 * A combined sign-in and sign-up screen whose ViewFlipper shows the login form as child 0 and the
 * registration form as child 1. onCreate binds both forms, keeps an optional item GUID taken from
 * the launch URI, and wires every click to onClick. Each resume runs OnResumeTask, which registers
 * a push token, compares the installed version with a server minimum and checks any stored
 * session. Login runs attemptLogin, then LoginTask (salt lookup, then password check), then
 * Customer.login. Registration runs validateRegister, attemptRegister1 and RegisterNewTask, which
 * starts a LoginTask on success. Both successful paths open ActivityMyJewellery with the GUID and
 * finish this screen.
 */
package bratelor.com.myjewelleryapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amazon.device.messaging.ADM;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.firebase.Analytics;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity implements View.OnClickListener
{
    final static String TAG = "ActivityLogin";

    /**
     * Intent extra key for searchItemGUID. Both the stored-session path in OnResumeTask and the
     * password path in LoginTask attach it when opening ActivityMyJewellery.
     */
    public static final String IK_SEARCH_ITEM_GUID  = "bratelor.com.myjewelleryapp.ui.SearchItemGUID";

    protected AppCompatEditText emailET, passET;
    protected Button loginBtn;
    protected TextView reportTV, loginTV, registerTV, forgotPassTV, registerExistingTV, loginFailedTV;
    protected ProgressBar actIndicator;
    private FirebaseAnalytics   firebaseAnalytics;

    ViewFlipper viewFlipper;
    /**
     * Stays empty unless the launch URI has a query of at least three characters. It is forwarded
     * as an extra either way, so the next screen may receive an empty string.
     */
    String searchItemGUID = "";

    // Registration
    TextInputEditText regFNameTIET, regLNameTIET, regContactNumTIET, regEmailTIET, regConfEmailTIET, regPassTIET, regConfPassTIET;
    CheckBox newsletterCB;
    Spinner titleS;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Child 0 holds the login form and child 1 the registration form; onClick switches between
        // them by index.
        viewFlipper = (ViewFlipper)findViewById(R.id.login_vf_viewflipper);

        loginBtn = (Button)findViewById(R.id.login_btn_submit);

        passET = (AppCompatEditText)findViewById(R.id.login_et_pass);
        emailET = (AppCompatEditText)findViewById(R.id.login_et_email);
        reportTV = (TextView)findViewById(R.id.login_tv_report);

        loginFailedTV = (TextView)findViewById(R.id.login_tv_loginerror);
        actIndicator = (ProgressBar)findViewById(R.id.login_pb_activity);
        forgotPassTV = (TextView)findViewById(R.id.login_tv_forgotpass);
        registerExistingTV = (TextView)findViewById(R.id.login_tv_registerexisting);

        loginTV = (TextView)findViewById(R.id.login_tv_login);
        registerTV = (TextView)findViewById(R.id.login_tv_register);

        titleS = (Spinner)findViewById(R.id.register1_s_title);
        regFNameTIET        = (TextInputEditText)   findViewById(R.id.register1_tiet_fname);
        regLNameTIET        = (TextInputEditText)   findViewById(R.id.register1_tiet_lname);
        regContactNumTIET   = (TextInputEditText)   findViewById(R.id.register1_tiet_contactnum);
        regEmailTIET        = (TextInputEditText)   findViewById(R.id.register1_tiet_emailaddress);
        regConfEmailTIET    = (TextInputEditText)   findViewById(R.id.register1_tiet_conf_emailaddress);
        regPassTIET         = (TextInputEditText)   findViewById(R.id.register1_tiet_password);
        regConfPassTIET     = (TextInputEditText)   findViewById(R.id.register1_tiet_conf_password);
        newsletterCB        = (CheckBox)            findViewById(R.id.register1_cb_signupnewsletter);

        // The register button has no field of its own; it is looked up only to attach this
        // listener, and onClick recognises it by its id.
        findViewById(R.id.register1_btn_register).setOnClickListener(this);

        // LISTENERS
        loginBtn.setEnabled(false);
        // The button was disabled just above and is enabled again only by the onPostExecute of
        // OnResumeTask or LoginTask. A tap therefore cannot start a login until the resume checks
        // have finished.
        loginBtn.setOnClickListener(this);
        reportTV.setOnClickListener(this);
        forgotPassTV.setOnClickListener(this);
        registerExistingTV.setOnClickListener(this);
        loginTV.setOnClickListener(this);
        registerTV.setOnClickListener(this);

        Intent intent = getIntent();
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                // Every extra is logged through getString, so an extra whose value is not a String
                // is logged as null rather than by its real value.
                Set<String> keys = bundle.keySet();
                Iterator<String> it = keys.iterator();
                String key = null;
                while (it.hasNext()) {
                    key = it.next();
                    Log.e(TAG, "bundle: "+key+": " + bundle.getString(key));
                }
            }

            Uri iData = intent.getData();
            if(iData != null)
            {
                String query = iData.getEncodedQuery();
                if(query != null && query.length() >= 3)
                {
                    // The first three characters of the still-encoded query are dropped, so
                    // percent escapes stay as they are. For example "abc123" yields "123", and a
                    // query of exactly three characters yields an empty GUID.
                    searchItemGUID = query.substring(3);
                    Log.e(TAG, "search item GUID = "+searchItemGUID);
                }
            }
        }

        /*  PRESS LOGIN BUTTON WHEN THE GO ACTION IS PRESSED */
        passET.setImeActionLabel("Login", EditorInfo.IME_ACTION_GO);
        // The keyboard's GO action on the password field does the same as the login button. Any
        // other action returns false, so the system's default handling still applies.
        passET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_GO)
                {
                    attemptLogin();
                    handled = true;
                }
                return handled;
            }
        });

        // hide the soft keyboard
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Runs on every creation, so analytics receives the stored language ID before any login is
        // attempted.
        Analytics.setUserLanguageID(this, Customer.getInstance(getApplication()).getLanguageID());

        // The spinner shows the strings from settings_title_keys, but attemptRegister1 sends the
        // entry at the same position in settings_title_vals. The two arrays must therefore keep
        // the same length and order.
        String[] titleEntries   = getResources().getStringArray(R.array.settings_title_keys);
        ArrayAdapter<String> titleAdapter  = new ArrayAdapter<String>(this, R.layout.spinner_darktext, titleEntries);
        titleAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        titleS.setAdapter(titleAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A new task is started on every resume, so token registration, the version check and
        // session verification repeat each time the screen returns to the foreground.
        new OnResumeTask().execute();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.login_btn_submit:                 { attemptLogin();                                               } break;
            case R.id.login_tv_forgotpass:              { startActivity(new Intent(this, ActivityForgottenPassword.class)); }   break;
            case R.id.login_tv_login:
            {
                loginTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bratelor_primary));
                registerTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bratelor_purple_faded));
                // Highlights the Login tab, fades the Register tab and shows the login form.
                viewFlipper.setDisplayedChild(0);
            }
            break;

            case R.id.login_tv_register:
            {
                loginTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bratelor_purple_faded));
                registerTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bratelor_primary));
                viewFlipper.setDisplayedChild(1);

                // Opening the title dropdown at once makes the title the first choice the user
                // meets on the registration form.
                titleS.performClick();
            }
            break;

            case R.id.login_tv_registerexisting:
            {
                startActivity(new Intent(this, ActivityRegisterUser.class));
            }
            break;

            case R.id.login_tv_report:
            {
                // Sends whatever the login email field holds, which may be empty.
                WebAPI.reportAProblem(this, emailET.getText().toString());
            }
            break;

            case R.id.register1_btn_register:
            {
                hideSoftKeyboard();

                // validateRegister stops at the first bad field, so at most one field error is
                // shown per tap, and nothing is sent until every check passes.
                if(validateRegister() == true)
                    attemptRegister1();
            }
            break;
        }
    }

    /**
     * Produces true only when a stored session is still accepted by the server. onPostExecute then
     * skips the login form entirely.
     */
    private class OnResumeTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            actIndicator.setVisibility(View.VISIBLE);
            loginBtn.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... unused)
        {
            boolean loggedIn = false;

            Customer customer = Customer.getInstance(getApplicationContext());

            // Only the Firebase and Amazon service IDs register a token; any other value skips
            // registration and goes straight to the version check.
            switch(customer.getNotificationServiceID())
            {
                case Customer.NOTI_SERVICE_FIREBASE:
                {
                    WebAPI.API_registerAppNotificationToken(
                            FirebaseInstanceId.getInstance().getToken());
                }
                break;

                case Customer.NOTI_SERVICE_AMAZON:
                {
                    //  CHECK IF AMAZON HAS BEEN REGISTERED
                    ADM adm = new ADM(ActivityLogin.this);
                    // When no ADM registration ID exists yet, startRegister is called and this run
                    // sends no token. A later run that finds an ID sends it.
                    if (adm.getRegistrationId() == null)
                        adm.startRegister();
                    else
                        WebAPI.API_registerAppNotificationToken(adm.getRegistrationId());
                }
                break;

                default:
                break;
            }

            //  check app version
            int minAppVersion = WebAPI.API_checkApplicationVersion();

            //  IF THE INSTALL VERSION IS LESS THAN THE REQUIRED SERVER VERSION...
            try
            {
                // Compares the installed versionCode with the server minimum. For example,
                // installed 41 against a minimum of 42 shows the update dialog and returns false,
                // so the session check is skipped. If the package lookup fails, the error is only
                // logged and the session check still runs.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int vCode = pInfo.versionCode;

                Log.d(TAG, "clientVersionCode=" + vCode + ", serverVersionCode=" + minAppVersion);

                if(vCode < minAppVersion)
                {
                    //  SHOW A DIALOG MESSAGE AND SEND THE USER TO THE APP STORE
                    runOnUiThread(new Runnable() { public void run() {
                    // doInBackground runs off the main thread, so the dialog is built and shown
                    // through runOnUiThread.
                    new AlertDialog.Builder(ActivityLogin.this)
                            .setTitle(R.string.please_update)
                            .setMessage(R.string.please_update_desc)
                            .setPositiveButton(R.string.contiune_to_store,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Uri uri = null;

                                            // Devices whose brand equals "amazon" (any case) get
                                            // the amzn store URI; every other device gets the
                                            // market URI. Both point at this app's package.
                                            if(Build.BRAND.equalsIgnoreCase("amazon"))
                                                uri = Uri.parse("amzn://apps/android?p=bratelor.com.myjewelleryapp");
                                            else
                                                uri = Uri.parse("market://details?id=bratelor.com.myjewelleryapp");

                                            Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                            // NEW_TASK makes the store open in its own task rather
                                            // than on top of this activity.
                                            goToMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(goToMarketIntent);
                                        }
                                    })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                    }});

                    // onPostExecute still hides the spinner and re-enables the login button for
                    // this false result; it just does not navigate.
                    return false;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, "package not found error 002: "+e.toString());
            }

            // Only a Customer that reports a stored login is checked. Its saved customer ID and
            // security key are verified with the server, and any refusal leaves loggedIn false, so
            // the login form stays visible.
            Customer user = Customer.getInstance();
            if(user.isLoggedIn() == true)
            {
                if(WebAPI.API_verifyUserWithToken(user.getCustomerID(), user.getSecurityKey()) == true)
                    loggedIn = true;
            }

            return loggedIn;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.e(TAG, "ResumeTask on post execute");

            actIndicator.setVisibility(View.INVISIBLE);
            loginBtn.setEnabled(true);

            if(result == true)
            {
                Intent activityChangeIntent = new Intent(ActivityLogin.this, ActivityMyJewellery.class);

                activityChangeIntent.putExtra(IK_SEARCH_ITEM_GUID, searchItemGUID);

                // Finishing before starting the next activity removes this screen from the back
                // stack, so pressing Back does not return to it.
                finish();
                startActivity(activityChangeIntent);
            }
        }
    }

    /**
     * Hides the keyboard, then requires a non-empty email and password in that order. The first
     * empty field gets the error and the focus; otherwise a LoginTask starts. The email format is
     * not checked here, unlike on registration.
     */
    private void attemptLogin()
    {
        Log.e(TAG, "attempt login");

        if (getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if(emailET.getText().toString().isEmpty())
        {
            emailET.setError(getString(R.string.please_enter_your_email));
            emailET.requestFocus();
        }
        else
        if(passET.getText().toString().isEmpty())
        {
            passET.setError(getString(R.string.please_enter_your_password));
            passET.requestFocus();
        }
        else
            new LoginTask(emailET.getText().toString(), passET.getText().toString()).execute();
    }

    private boolean validateRegister()
    {
        boolean valid = false;

        if(regFNameTIET.getText().toString().isEmpty())
        {
            regFNameTIET.setError("Please enter your first name");
            regFNameTIET.requestFocus();
        }
        else if(regLNameTIET.getText().toString().isEmpty())
        {
            regLNameTIET.setError("Please enter your surname");
            regLNameTIET.requestFocus();
        }
        else if(regContactNumTIET.getText().toString().isEmpty())
        {
            regContactNumTIET.setError("Please enter a contact number");
            regContactNumTIET.requestFocus();
        }
        else if(isStringValidEmail(regEmailTIET.getText().toString()) == false)
        {
            regEmailTIET.setError("Please enter a valid email address");
            regEmailTIET.requestFocus();
        }
        else if(regEmailTIET.getText().toString().equals(regConfEmailTIET.getText().toString()) == false)
        {
            regConfEmailTIET.setError("Email addresses do not match");
            regConfEmailTIET.requestFocus();
        }
        else if(regPassTIET.getText().toString().length() < 6)
        {
            regPassTIET.setError("Password must be at least 6 characters long");
            regPassTIET.requestFocus();
        }
        else if(regPassTIET.getText().toString().equals(regConfPassTIET.getText().toString()) == false)
        {
            regConfPassTIET.setError("Passwords do not match");
            regConfPassTIET.requestFocus();
        }
        else
            valid = true;

        return valid;
    }

    public boolean isStringValidEmail(String email)
    {
        // Null or "" returns false without running the pattern; any other string must match
        // Patterns.EMAIL_ADDRESS in full.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Holds the clear-text password so that, after a successful sign-up, the same email and
     * password can be passed on to a LoginTask.
     */
    private class RegisterNewTask extends AsyncTask<Void, Void, JSONObject>
    {
        int titleID;
        String fName, lName, contactNum, emailAddress, clearTextPass;
        boolean marketing;

        RegisterNewTask(int titleID, String fName, String lName, String contactNum, String emailAddress, String clearTextPass, boolean marketing)
        {
            this.titleID = titleID;
            this.fName      = fName;
            this.lName      = lName;
            this.contactNum = contactNum;
            this.emailAddress = emailAddress;
            this.clearTextPass = clearTextPass;
            this.marketing = marketing;
        }

        @Override
        public void onPreExecute()
        {
            actIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... unused)
        {
            // Returns the server's JSON reply; onPostExecute reads only its "error" field.
            return WebAPI.API_registerNewUser(emailAddress, titleID, fName, lName, contactNum, clearTextPass, marketing);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            actIndicator.setVisibility(View.INVISIBLE);

            try
            {
                if(jsonObject != null)
                {
                    // A missing or non-numeric "error" raises JSONException, which is caught and
                    // logged. A null reply skips the whole block.
                    int error = jsonObject.getInt("error");
                    switch(error)
                    {
                        case 0:
                        {
                            // registered, so sign in with the new account
                            new LoginTask(emailAddress, clearTextPass).execute();
                        }
                        break;

                        // -210 marks the email as taken and moves focus back to that field. Codes
                        // other than 0 and -210 show nothing to the user and are only logged
                        // below.
                        case -210:
                        {
                            regEmailTIET.setError("Email address already in use");
                            regEmailTIET.requestFocus();
                        }
                        break;
                    }
                }
            }
            catch(JSONException e)
            {
                Log.e(TAG, "ERROR in FragmentLogin.RegisterNewTask.onPostExecute() : " + e.toString());
            }

            // The raw reply, or null, is logged whatever the outcome.
            Log.e(TAG, "RegisterNewTask on PostExecute\n" + jsonObject);
        }
    }

    private void attemptRegister1()
    {
        // The spinner position is used as an index into the values array; see the note on the
        // title arrays in onCreate.
        int[] titleVals = getResources().getIntArray(R.array.settings_title_vals);

        new RegisterNewTask( titleVals[titleS.getSelectedItemPosition()],
                regFNameTIET.getText().toString(),
                regLNameTIET.getText().toString(),
                regContactNumTIET.getText().toString(),
                regEmailTIET.getText().toString(),
                regPassTIET.getText().toString(),
                newsletterCB.isChecked() ).execute();
    }

    /**
     * Signs in with two server calls: first the salt stored for the email, then a password check
     * using that salt. onPostExecute decides what to show from the returned JSON.
     */
    public class LoginTask extends AsyncTask<Void, Void, JSONObject>
    {
        private String EMAIL, PASS;
        /**
         * Filled in by doInBackground from the server's lookup for EMAIL.
         */
        String salt = "";

        public LoginTask(String email, String pass)
        {
            EMAIL = email;
            PASS = pass;
        }

        @Override
        protected void onPreExecute()
        {
            actIndicator.setVisibility(View.VISIBLE);
            loginFailedTV.setVisibility(View.INVISIBLE);
            loginBtn.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(Void... unused)
        {
            // An empty salt counts as an unknown email. The error text is shown at once on the UI
            // thread and an empty JSONObject is returned. onPostExecute finds neither "error" nor
            // "customerID" in it, so it takes the else branch, sets the same text again and logs a
            // failed login.
            salt = WebAPI.getSaltForEmail(EMAIL);

            JSONObject object;

            // IF THE EMAIL DID NOT EXIST...
            if(salt.isEmpty() == true)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loginFailedTV.setText(R.string.login_error);
                        loginFailedTV.setVisibility(View.VISIBLE);
                    }
                });

                object = new JSONObject();
            }
            else
                // SALT DID EXIST SO ATTEMPT LOGIN WITH HASHED PASSWORD
                object = WebAPI.API_verifyUserWithPassword(EMAIL, salt, PASS);

            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jObj)
        {
            // Defaults to true so that only an explicit error code of 0 clears it.
            boolean hasError = true;

            actIndicator.setVisibility(View.INVISIBLE);
            loginBtn.setEnabled(true);

            // Error codes map in pairs: -100/-101 give login_error, -102/-103 give account_error
            // and -104/-105 give ip_banned; any other non-zero code shows the generic message.
            // After showing it the method returns. An exception here is ignored, and the
            // customerID check below still runs.
            if (jObj.has("error") == true)
            {
                try
                {
                    int errorCode = jObj.getInt("error");

                    if (errorCode == 0)
                        hasError = false;

                    if (hasError == true)
                    {
                        switch (errorCode)
                        {
                            case -100:
                            case -101:
                                loginFailedTV.setText(R.string.login_error);
                                break;

                            case -102:
                            case -103:
                                loginFailedTV.setText(R.string.account_error);
                                break;

                            case -104:
                            case -105:
                                loginFailedTV.setText(R.string.ip_banned);
                                break;

                            default:
                                loginFailedTV.setText(R.string.there_was_an_error);
                                break;
                        }

                        loginFailedTV.setVisibility(View.VISIBLE);
                        return;
                    }
                } catch (Exception e)
                {
                }
            }

            if (jObj.has("customerID") == true)
            {
                try
                {
                    // Only a positive ID counts as success. The ID, security key and email are
                    // stored through Customer.login before the next screen opens. A zero or
                    // negative ID shows login_error and logs no analytics event.
                    if (jObj.getInt("customerID") > 0)
                    {
                        Customer customer = Customer.getInstance(ActivityLogin.this);

                        customer.login(
                                ActivityLogin.this,
                                jObj.getInt("customerID"),
                                jObj.getString("securityKey"),
                                EMAIL);

                        Log.d("LOGIN", "logged in through regular login");

                        Intent activityChangeIntent = new Intent(ActivityLogin.this, ActivityMyJewellery.class);
                        activityChangeIntent.putExtra(IK_SEARCH_ITEM_GUID, searchItemGUID);

                        // This screen is finished first, then the successful login is logged and
                        // ActivityMyJewellery is started with the GUID.
                        finish();

                        Analytics.logLogInSuccessType(ActivityLogin.this, true,
                                Customer.getInstance(getApplication()).getLanguageID());
                        startActivity(activityChangeIntent);
                    }
                    else
                    {
                        loginFailedTV.setText(R.string.login_error);
                        loginFailedTV.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e) { Log.e(TAG, "LOGIN POST EXECUTE EROOR: "+e.toString()); }
            }
            else
            {
                // Reached when the reply has no customerID, including the empty object returned
                // for an unknown email. Only this branch logs a failed login to analytics.
                loginFailedTV.setText(R.string.login_error);
                loginFailedTV.setVisibility(View.VISIBLE);

                Analytics.logLogInSuccessType(ActivityLogin.this, false,
                        Customer.getInstance(getApplication()).getLanguageID());
            }

        }
    }

    /**
     * Hides the keyboard for whichever view has focus, with flag 0, so it closes even if the user
     * opened it explicitly. It does nothing when no view has focus.
     */
    private void hideSoftKeyboard()
    {
        View fView = getCurrentFocus();
        if(fView != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fView.getWindowToken(), 0);
        }
    }
}
