/*
 * Lets the user ask the web API to send a password reset for an entered email. When an action bar
 * exists, it gets a custom title view. The reset button starts RequestPassResetTask. That task
 * disables the button and reads the email on the UI thread, makes the API call in the background,
 * then re-enables the button, shows a toast and closes the screen.
 */
package bratelor.com.myjewelleryapp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.view.MyTextView;

import org.json.JSONObject;

public class ActivityForgottenPassword extends Activity{

    Button resetBtn ;
    EditText emailET;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.activity_forgotten_pass);
        ActionBar actionBar = getActionBar();

        // getActionBar returns null when the theme has no action bar; the custom title is skipped
        // in that case.
        if (actionBar!=null) {
            actionBar.setCustomView(R.layout.actionbar_purple_simple);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            View view = actionBar.getCustomView();
            View rootView = view.findViewById(R.id.actionbarpurple_ll_root);
            MyTextView txtView = (MyTextView)rootView.findViewById(R.id.actionbarpurple_tv_title);
            txtView.setText(R.string.forgotten_password);

        }

        emailET  =(EditText)findViewById(R.id.passrequest_et_email);
        resetBtn = (Button)findViewById(R.id.passrequest_btn_reset);

        resetBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                    new RequestPassResetTask().execute();
            }

        });

        emailET.requestFocus();
    }

    public class RequestPassResetTask extends AsyncTask<Void,Void,JSONObject> {

        String email;
        @Override
        protected void onPreExecute(){
            // Disabling blocks a second tap while a request is running. The email is read here
            // because onPreExecute runs on the UI thread, unlike doInBackground.
            resetBtn.setEnabled(false);
            email = emailET.getText().toString();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return  WebAPI.API_requestPasswordReset(email);
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // The returned JSON is not inspected, so the toast and finish happen whatever the
            // server replied, including a null result.
            resetBtn.setEnabled(true);
            Toast.makeText(ActivityForgottenPassword.this,R.string.reset_request_toast,Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
