/*
 * Loads the video topics from the web API on a background thread and lists them. A tap opens the
 * tips screen, or goes straight to the recording screen chosen by API level, depending on the
 * stored tips setting. topics stays null until the fetch completes; rows, and so clicks, exist
 * only after the adapter is set in onPostExecute.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.VVTopic;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.data.adapters.VVTopicsAdapter;

import java.util.List;

public class ActivityVVTopics extends AppCompatActivity
{
    static final String         TAG = "ActVVTopics";
    ListView                    topicsLV;
    /**
     * Assigned in onPostExecute and shared with the click handler, which uses the row position to
     * pick the tapped topic.
     */
    List<VVTopic> topics;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vvtopics);
        topicsLV = (ListView)findViewById(R.id.topics_lv_listview);
        topicsLV.setOnItemClickListener
                (
                        new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
                            {
                                Log.e(TAG, "topic List Click " + topics.get( position ).getTopicTitle() );

                                Customer cust = Customer.getInstance();

                                Intent intent;
                                // tips not dismissed, show tips
                                if ( cust.getDontShowVideoTipsAgain() == false )
                                    intent = new Intent( parent.getContext(), ActivityVVRecordingTips.class );
                                else
                                    intent = new Intent( ActivityVVTopics.this, ( Build.VERSION.SDK_INT >= 21 ? ActivityVVRecording2.class : ActivityVVRecording.class ) );

                                // The id comes from the topic at the tapped position in the same
                                // list the adapter shows.
                                intent.putExtra( ActivityVVRecording.BK_TOPIC_ID, topics.get( position ).getTopicID() );
                                intent.putExtra( ActivityVVRecording.BK_ORDER_ITEM_ID, topics.get( position ).getTopicID() );

                                startActivity( intent );
                            }
                        }
                );

        // Started once per onCreate. The list stays empty until the task returns.
        new FetchTopicsTask().execute();
    }

    private class FetchTopicsTask extends AsyncTask<Void, Void, List<VVTopic>>
    {
        protected List<VVTopic> doInBackground(Void... params)
        {
            // Runs on a background thread. Its result is delivered to onPostExecute on the UI
            // thread.
            return WebAPI.API_getVVTopics();
        }

        protected void onPostExecute( List<VVTopic> fetchedTopics )
        {
            topics = fetchedTopics;
            // The adapter is built over the same list that is stored in topics, so list positions
            // and click positions match.
            topicsLV.setAdapter(new VVTopicsAdapter(ActivityVVTopics.this, R.layout.cell_topic, topics));
        }
    }

}
