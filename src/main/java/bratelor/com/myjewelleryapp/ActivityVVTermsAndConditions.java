/*
 * Shows the video terms. The checkbox starts from the stored acceptance and gates the Continue
 * button. Continue records acceptance and then opens the topic list, the tips or the recording
 * screen, depending on the order-item id and the tips setting, forwarding both ids. An
 * IK_CONTINUE_TO_RECORDING extra of false hides the controls so the terms can only be read.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import bratelor.com.myjewelleryapp.data.Customer;

public class ActivityVVTermsAndConditions extends AppCompatActivity
{
    static final String     TAG = "Terms&Conds";
    int                     topicID;
    int                     orderItemID;

    CheckBox                iAgreeCB;
    Button                  continueBTN;

    // intent key used to pass in the state of the button on this activity
    // a false value hides the continue button and the agree checkbox
    public static final String  IK_CONTINUE_TO_RECORDING = "bratelor.com.myjewelleryapp.ActivityVVTermsAndConditions.IK_CONTINUE_TO_RECORDING";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Placeholders. The click handler reads the real ids from the intent at tap time.
        topicID = -1;
        orderItemID = -1;
        setContentView(R.layout.activity_vvterms_and_conditions);

        iAgreeCB = (CheckBox) findViewById( R.id.terms_cb_iagree );
        continueBTN = (Button)findViewById( R.id.terms_btn_accept );

        // The initial checkbox, button state and label all follow the stored acceptance, so a
        // returning user can continue without re-checking.
        boolean isTermsAccepted = Customer.getInstance().getIsVVTermsAccepted();
        iAgreeCB.setChecked( isTermsAccepted );
        continueBTN.setEnabled( isTermsAccepted );
        continueBTN.setText( isTermsAccepted ? R.string.btn_continue : R.string.accept_terms );

        iAgreeCB.setOnCheckedChangeListener
                (
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                            {
                                // Unchecking disables Continue, so acceptance is only ever stored
                                // as true.
                                continueBTN.setEnabled( isChecked );
                                continueBTN.setText(isChecked ? R.string.btn_continue : R.string.accept_terms);
                            }
                        }
                );

        continueBTN.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick ( View v )
                            {
                                Customer cust = Customer.getInstance();
                                // Stored as true on every Continue tap, before any navigation.
                                cust.setIsVVTermsAccepted( ActivityVVTermsAndConditions.this, true );

                                Intent intent;
                                // Missing ids default to −1, and that value still reaches the next
                                // screen.
                                orderItemID = getIntent().getIntExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, -1);
                                topicID = getIntent().getIntExtra(ActivityVVRecording.BK_TOPIC_ID, -1);
                                // no order item, show list of topics
                                if( orderItemID < 1  )
                                    intent = new Intent(v.getContext(), ActivityVVTopics.class);
                                // tips not dismissed, show tips
                                else if ( cust.getDontShowVideoTipsAgain() == false)
                                    intent = new Intent(v.getContext(), ActivityVVRecordingTips.class);
                                else
                                    intent = new Intent(v.getContext(), Build.VERSION.SDK_INT < 21 ? ActivityVVRecording.class : ActivityVVRecording2.class );

                                // The same two ids are forwarded whichever screen is opened.
                                intent.putExtra( ActivityVVRecording.BK_TOPIC_ID, topicID );
                                intent.putExtra( ActivityVVRecording.BK_ORDER_ITEM_ID, orderItemID );

                                startActivity( intent );
                            }
                        }
                );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on every resume. Without the extra, the controls keep their default visibility.
        if ( getIntent().hasExtra( IK_CONTINUE_TO_RECORDING ) )
        {
            boolean bValue = getIntent().getBooleanExtra( IK_CONTINUE_TO_RECORDING, true );
            if ( !bValue )
            {
                // INVISIBLE keeps the controls' layout space. Nothing in this activity shows them
                // again, because the intent does not change.
                continueBTN.setVisibility( View.INVISIBLE );
                iAgreeCB.setVisibility( View.INVISIBLE );
            }
        }
    }
}
