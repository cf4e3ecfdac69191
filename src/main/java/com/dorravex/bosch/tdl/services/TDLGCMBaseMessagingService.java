/*
 * Turns incoming Firebase data messages into a system notification that opens MainActivity.
 * onMessageReceived takes the title and text from the data payload and passes them to
 * showNotification. That method builds the notification, creates its channel on Android 8 and
 * later, and posts it under one fixed id.
 */
package com.dorravex.bosch.tdl.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TDLGCMBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = TDLGCMBaseMessagingService.class.getSimpleName();
    /**
     * Channel id shared by every notification this service posts; the channel is created on demand
     * in showNotification.
     */
    private static final String CHANNEL_ID = "tdl_push";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // A message with an empty data payload, such as one carrying only a notification part,
        // produces nothing here.
        if (data != null && data.size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The text is read from the "messsage" key; a payload that lacks either key yields a
            // null title or text in the notification.
            showNotification(data.get("title"),data.get("messsage"));
        }
    }

    private void showNotification(String title,String message) {
        final Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so tapping
        // does not stack another copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent, which is updated each time one is built.
        final PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        // BigTextStyle lets a long message expand in the shade instead of being cut to one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(notificationIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since Android 8 a notification is shown only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it unchanged, so this runs on every
            // message without side effects.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
