/*
 * Shows a notification message whose header, body, extra text and banner image URL all arrive as
 * string extras on the starting intent. Every extra key and value is logged before the views are
 * filled. The banner is fetched by URL through the shared MyImageLoader instance. A button opens a
 * fixed web address with an ACTION_VIEW intent.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import bratelor.com.myjewelleryapp.utility.MyImageLoader;

import java.util.Set;

public class ActivitySimpleNotificationMessage extends AppCompatActivity {

    private static final String TAG = "ActSimpleNoti";

    TextView headerTV, messageTV, moreMessageTV;
    NetworkImageView bannerNIV;
    Button visitWebsiteBTN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_notification_message);

        visitWebsiteBTN = (Button) findViewById(R.id.snoti_btn_visitwebsite);
        headerTV = (TextView) findViewById(R.id.snoti_tv_title);
        messageTV = (TextView) findViewById(R.id.snoti_tv_message);
        moreMessageTV = (TextView) findViewById(R.id.snoti_tv_moretext);
        bannerNIV = (NetworkImageView) findViewById(R.id.snoti_iv_bannerimage);

        Intent i = this.getIntent();

        if (i != null) {
            // Each extra is read as a string, so any extra whose value is not a String logs as
            // null.
            Set<String> bundleKeys = i.getExtras().keySet();
            String val;
            for (String key : bundleKeys) {
                val = i.getStringExtra(key);
                Log.e(TAG,"key: "+key+", val: "+val);
            }

            headerTV.setText(i.getStringExtra("header"));
            messageTV.setText(i.getStringExtra("message"));
            // NetworkImageView downloads the banner itself using the ImageLoader held by the
            // MyImageLoader singleton.
            bannerNIV.setImageUrl(i.getStringExtra("messageImage"), MyImageLoader.getInstance(this).getImageLoader());
            moreMessageTV.setText(i.getStringExtra("moreMessageText"));
        }

        visitWebsiteBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.shop.example";
                // An implicit ACTION_VIEW intent lets the system pick the app that opens the
                // address.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

}
