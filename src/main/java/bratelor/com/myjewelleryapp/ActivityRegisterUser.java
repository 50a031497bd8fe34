/*
 * Collects email, password, the last four card digits and an order ID to register an existing
 * customer, checks them locally, then sends them to the web API on a background task. On success
 * the customer is logged in through the Customer singleton, an analytics event is logged, and this
 * screen finishes and opens ActivityMyJewellery. Two specific error-code cases show either a toast
 * or a dialog that leads to ActivityForgottenPassword, and any other failure leaves the form
 * unchanged with no message. The register button is disabled while a request is running. The two
 * info icons each open an alert with a help string.
 */
package bratelor.com.myjewelleryapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.firebase.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegisterUser extends Activity implements View.OnClickListener {

    static final String TAG = "RegisterExisting";

    EditText email1ET, email2ET, pass1ET, pass2ET, orderIDET, cardIDET;
    Button registerBTN;
    ImageView orderIdInfoIV, cardInfoIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);

        email1ET = (EditText) findViewById(R.id.newuser_et_email1);
        email2ET = (EditText) findViewById(R.id.newuser_et_email2);
        pass1ET = (EditText) findViewById(R.id.newuser_et_pass1);
        pass2ET = (EditText) findViewById(R.id.newuser_et_pass2);
        orderIDET = (EditText) findViewById(R.id.newuser_et_orderid);
        cardIDET = (EditText) findViewById(R.id.newuser_et_cardid);
        registerBTN = (Button) findViewById(R.id.newuser_btn_register);

        orderIdInfoIV = (ImageView) findViewById(R.id.newuser_iv_recentid_info);
        cardInfoIV = (ImageView) findViewById(R.id.newuser_iv_cardid_info);

        registerBTN.setOnClickListener(this);
        orderIdInfoIV.setOnClickListener(this);
        cardInfoIV.setOnClickListener(this);

        // The font is loaded from assets once and shared by every input field and the button.
        Typeface monsterratFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat.ttf");
        email1ET.setTypeface(monsterratFont);
        email2ET.setTypeface(monsterratFont);
        pass1ET.setTypeface(monsterratFont);
        pass2ET.setTypeface(monsterratFont);
        orderIDET.setTypeface(monsterratFont);
        cardIDET.setTypeface(monsterratFont);
        registerBTN.setTypeface(monsterratFont);
    }

    /**
     * Checks run in this order and stop at the first failure, so only one field gets an error and
     * focus at a time. Returns true only when every check passes.
     */
    public boolean validateForm()
    {
        // Starts false so that every failing branch returns false without setting it.
        boolean valid = false;

        if (!isValidEmail(email1ET.getText().toString())) {
            email1ET.setError("Not a valid email address");
            email1ET.requestFocus();
        }
        else
        if (!email1ET.getText().toString().equals(email2ET.getText().toString())) {
            email2ET.setError("Email address does not match");
            email2ET.requestFocus();
        }
        else
        if (pass1ET.getText().toString().length() < 6) {
            pass1ET.setError("Password must contain at least 6 characters");
            pass1ET.requestFocus();
        }
        else
        if (!pass1ET.getText().toString().equals(pass2ET.getText().toString())) {
            pass2ET.setError("Passwords do no not match");
            pass2ET.requestFocus();
        }
        else
        if (cardIDET.getText().toString().length() != 4) {
            cardIDET.setError("Please enter the last 4 digits");
            cardIDET.requestFocus();
        }
        else
        if (!orderIDET.getText().toString().matches("\\d{1,9}")) {
            orderIDET.setError("Please enter your order ID");
            orderIDET.requestFocus();
        }
        else
            valid = true;

        return valid;
    }

    public boolean isValidEmail(CharSequence target) {
        // Null returns false without reaching the matcher; matches() requires the whole string to
        // fit the email pattern.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onClick(View v) {
        // The three ids handled here are exactly the views given this listener in onCreate.
        switch (v.getId()) {
            case R.id.newuser_btn_register:
                // validateForm lets only 1 to 9 digits through, so parseInt cannot throw here.
                if (validateForm())
                    new RegisterTask(email1ET.getText().toString(),pass1ET.getText().toString(),
                            cardIDET.getText().toString(), Integer.parseInt(orderIDET.getText().toString())).execute();
                break;
            case R.id.newuser_iv_cardid_info:
                showInfo(R.string.card_id_info);
                break;
            case R.id.newuser_iv_recentid_info:
                showInfo(R.string.recent_order_id_info);
                break;
        }
    }

    /**
     * Takes a string resource id; the OK button has no listener, so it only dismisses the dialog.
     */
    public void showInfo(int infoMessageStringID) {
        AlertDialog dialog = new AlertDialog.Builder(ActivityRegisterUser.this)
                .setTitle("Info")
                .setPositiveButton("OK",null)
                .setMessage(infoMessageStringID)
                .create();
        dialog.show();
    }

    /**
     * Values are copied at click time, so edits made while the request runs do not change what is
     * sent.
     */
    private class RegisterTask extends AsyncTask<Void,Void,JSONObject> {
        String email,password,cardID;
        int orderID;
        RegisterTask(String email, String password, String cardID, int orderID) {
            this.email = email;
            this.password = password;
            this.cardID = cardID;
            this.orderID = orderID;
        }
        @Override
        protected void onPreExecute() {
            // Disabling the button prevents a second submission while one is in flight;
            // onPostExecute re-enables it first, whatever the outcome.
            registerBTN.setEnabled(false);
        }
        @Override
        protected JSONObject doInBackground(Void... params) {
            return WebAPI.API_registerExistingUser(email, password, orderID, cardID);
        }
        @Override
        protected void onPostExecute(JSONObject jObj) {
            registerBTN.setEnabled(true);
            // These defaults make the success test fail if parsing stops early: 0 fails cID > 0,
            // -1 fails errorID == 0, and neither matches an error branch.
            int cID = 0;
            int errorID = -1;
            String secKey = "";
            try {
                // Keys are read in order, so a reply such as {"error":-810} keeps errorID -810
                // even though reading "customerID" throws, and the matching error branch still
                // runs.
                errorID = jObj.getInt("error");
                cID = jObj.getInt("customerID");
                secKey = jObj.getString("securityKey");
            }
            catch (JSONException e) {
                Log.e(TAG, "RegisterTask exception: "+e.toString());
            }
            // Success needs all three values from the reply plus a zero error code.
            if (secKey != null && !secKey.isEmpty() && cID > 0 && errorID == 0) {
                Customer.getInstance().login(ActivityRegisterUser.this, cID, secKey, email);
                // This screen finishes before the next one starts, so it is not on the back stack
                // below ActivityMyJewellery.
                finish();

                Analytics.logNumberOfPeopleRegisteringByPhone(ActivityRegisterUser.this);

                startActivity(new Intent(ActivityRegisterUser.this,ActivityMyJewellery.class));
            }
            else
            if (errorID == -810) {
                Toast.makeText(ActivityRegisterUser.this, R.string.orderid_cardid_dont_match, Toast.LENGTH_SHORT).show();
            }
            else
            if (errorID == -700 || errorID == -210) {
                Log.e(TAG,"in the error = -700");
                new AlertDialog.Builder(ActivityRegisterUser.this)
                        .setTitle(R.string.email_already_exists)
                        .setMessage(R.string.email_already_exists_msg)
                        .setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(ActivityRegisterUser.this,ActivityForgottenPassword.class));
                                // The register screen also finishes, so leaving the reset screen
                                // does not return here.
                                ActivityRegisterUser.this.finish();
                            }})
                        .setNegativeButton(R.string.cancel,null)
                        .create()
                        .show();
            }
        }
    }
}
