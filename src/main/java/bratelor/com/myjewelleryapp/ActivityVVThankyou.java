/*
 * Thank-you screen with two choices: record another video or go to the jewellery list. Topic 9
 * hides the new-video button, and Back then goes to the jewellery screen instead of the VV home
 * screen. Every route starts its target with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities
 * above the target when it is already in the task.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityVVThankyou extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Both buttons send their clicks to this activity's onClick, which tells them apart by view
     * id.
     */
    Button                      newVidBTN, finishBTN;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vvthankyou);

        newVidBTN = (Button) findViewById(R.id.vvthanks_btn_newvid);
        finishBTN = (Button) findViewById(R.id.vvthanks_btn_finish);

        newVidBTN.setOnClickListener(this);
        finishBTN.setOnClickListener(this);

        // if image was selected we don't want a 'send another vid' button
        int topicID = getIntent().getIntExtra( ActivityVVRecording.BK_TOPIC_ID, 0 );
        // The topic id defaults to 0 when absent, so only an explicit 9 hides the button.
        if( topicID == 9 )
            newVidBTN.setVisibility( View.INVISIBLE );
        else
            newVidBTN.setVisibility(View.VISIBLE);

        TextView headerTitleTV = (TextView)findViewById(R.id.actionbarpurple_tv_title);
        headerTitleTV.setText("Thankyou");

    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so Back does not finish this screen directly. It only leaves the
        // stack if CLEAR_TOP finds the target below it.
        Intent finIntent;
        // if image was selected we want to go back to my jewellery screen; otherwise we want to go to VV home
        int topicID = getIntent().getIntExtra( ActivityVVRecording.BK_TOPIC_ID, 0 );
        if( topicID == 9 )
        {
            finIntent = new Intent(this, ActivityMyJewellery.class);
            finIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(finIntent);
        }
        else
        {
            finIntent = new Intent(this, ActivityVVHome.class);
            finIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(finIntent);
        }
    }

    @Override
    public void onClick( View v )
    {
        Intent finIntent;
        // Ids other than the two buttons fall through with no action.
        switch( v.getId() )
        {
            case R.id.vvthanks_btn_finish:
                // go to jewelry list
                finIntent = new Intent( v.getContext(), ActivityMyJewellery.class );
                finIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(finIntent);
                break;

            case R.id.vvthanks_btn_newvid:
                // go to VV Topic selection
                finIntent = new Intent( v.getContext(), ActivityVVTopics.class );
                finIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(finIntent);
                break;
        }
    }
}
