/*
 * Turns each incoming Firebase message into a system notification. The messageTypeID data value
 * picks the activity the notification opens, every data entry is copied onto that intent as an
 * extra, and the title and body come from the message's notification part. The notification is
 * posted on a high-importance channel that is created first on Android 8 and later.
 */
package bratelor.com.myjewelleryapp.data.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import bratelor.com.myjewelleryapp.ActivityNotification;
import bratelor.com.myjewelleryapp.ActivityOrderDespatched;
import bratelor.com.myjewelleryapp.R;

import java.util.Iterator;
import java.util.Map;

public class BratelorFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = "FirebaseMsgingService";
    static final String CHANNEL_ID = "bratelor_messages";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Intent intentToOpen;

        Map<String,String> data = remoteMessage.getData();

        // messageTypeID picks the activity to open; types without one get an empty intent
        final int MESSAGE_TYPE = Integer.parseInt(data.get("messageTypeID"));
        // Types 3, 4, 10, 11 and 12 open ActivityNotification and type 5 opens
        // ActivityOrderDespatched. Every other value, including unknown ones, gets an intent with
        // no target. messageTypeID must be present and numeric, or parseInt throws before anything
        // is shown.
        switch (MESSAGE_TYPE) {
            case 1:
                intentToOpen = new Intent();
                break;
            case 2:
                intentToOpen = new Intent();
                break;
            case 3:
                intentToOpen = new Intent(BratelorFirebaseMessagingService.this, ActivityNotification.class);
                break;
            case 4:
                intentToOpen = new Intent(BratelorFirebaseMessagingService.this, ActivityNotification.class);
                break;
            case 5: intentToOpen = new Intent(BratelorFirebaseMessagingService.this, ActivityOrderDespatched.class);
                break;
            case 6:
                intentToOpen = new Intent();
                break;
            case 7:
                intentToOpen = new Intent();
                break;
            case 8:
                intentToOpen = new Intent();
                break;
            case 9:
                intentToOpen = new Intent();
                break;
            case 10:
                intentToOpen = new Intent(BratelorFirebaseMessagingService.this, ActivityNotification.class);
                break;
            case 11:
                intentToOpen = new Intent(BratelorFirebaseMessagingService.this, ActivityNotification.class);
                break;
            case 12:
                intentToOpen = new Intent(BratelorFirebaseMessagingService.this, ActivityNotification.class);
                break;
            case 13:
                intentToOpen = new Intent();
                break;
            case 14:
                intentToOpen = new Intent();
                break;
            default:
                intentToOpen = new Intent();
                break;
        }

        Log.e(TAG, "onMessageReceived: " + remoteMessage.getData());

        // Copies every data entry onto the intent as a string extra and removes it from the map as
        // it goes, so the map is empty afterwards.
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            intentToOpen.putExtra(next.getKey(), next.getValue());
            Log.e(TAG, next.getKey() + " : " + next.getValue());
            iterator.remove();
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time and
        // replaces its extras with the latest message's; FLAG_IMMUTABLE stops other apps from
        // altering the intent.
        PendingIntent pi = PendingIntent.getActivity(BratelorFirebaseMessagingService.this, 0, intentToOpen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The notification part of the message supplies the visible title and body, and
        // auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setLights(Color.argb(127, 0, 0, 168), 1000, 0)
                .setColor(Color.WHITE)
                .setSound(notificationSound)
                .setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // from Android 8 a notification is shown only in a channel the app has created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_HIGH));
        // Every notification uses the same ID, so a new message replaces the one already shown
        // instead of adding another.
        notificationManager.notify(78, notificationBuilder.build());
    }
}
