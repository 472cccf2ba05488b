/*
 * Handles incoming FCM messages. It saves the latest one for FcmNotification's fallback, posts a
 * system notification that opens that screen, and briefly turns on the display. A data payload
 * (keys Title, Message, Summary, Website) is used in preference to a notification payload; a
 * message with neither returns before anything is posted.
 */
package com.zalmelix.tksforparents;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmNotificationService extends FirebaseMessagingService {

    /**
     * Builds the notification from whichever payload is present, then attaches the content intent,
     * wakes the screen and posts it.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferences oSharedPref = getSharedPreferences("AppInfo", MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSharedPref.edit();

        NotificationCompat.Builder notificationBuilder;
        NotificationCompat.BigTextStyle bigTextStyle;
        // Serves as both the channel id and the description prefix. setChannelId below overrides
        // the builder's "TKSforParents" id, so posts go to this channel.
        String sMessageId = "eSchool";
        String sMessage = "";
        String sTitle = "";
        String sWebsite = "";

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating an existing channel again only updates its name and description. Light and
        // vibration changes here do not reach a channel already installed on a device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(sMessageId, "eSchoolParents", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(sMessageId + " Notifications");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            // The values alternate between wait and vibrate durations in milliseconds, beginning
            // with a wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }


        if (remoteMessage.getData().size() > 0) {
            // Saved only while a session account is set and the message does not contain "PIN
            // Code". Messages with PIN codes are still shown, but FcmNotification cannot reopen
            // them later.
            if (!App.sAccountId.equalsIgnoreCase("") && (!remoteMessage.getData().get("Message").contains("PIN Code"))) {
                oEditor.putString("NotificationTitle", remoteMessage.getData().get("Title"));
                oEditor.putString("NotificationMessage", remoteMessage.getData().get("Message"));
                oEditor.commit();
            }

            sTitle = remoteMessage.getData().get("Title");
            sMessage = remoteMessage.getData().get("Message");
            sWebsite= remoteMessage.getData().get("Website");

            // The collapsed view shows the "Summary" key, while BigTextStyle shows the full
            // message when expanded. Html.fromHtml turns markup into styled text.
            notificationBuilder = new NotificationCompat.Builder(this, "TKSforParents")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setChannelId(sMessageId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(Html.fromHtml(sTitle))
                    .setTicker(Html.fromHtml(sTitle))
                    .setContentText(Html.fromHtml(remoteMessage.getData().get("Summary")))
                    .setSubText(sWebsite)
                    .setDefaults(Notification.DEFAULT_ALL);

            bigTextStyle = new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(sMessage));
            notificationBuilder.setStyle(bigTextStyle);
        }
        else if (remoteMessage.getNotification() != null) {
            // FCM passes notification-only messages to this method only while the app is in the
            // foreground; in the background, the system posts them itself. The same save rule
            // applies to the body.
            if (!App.sAccountId.equalsIgnoreCase("") && (!remoteMessage.getNotification().getBody().contains("PIN Code"))) {
                oEditor.putString("NotificationTitle", remoteMessage.getNotification().getTitle());
                oEditor.putString("NotificationMessage", remoteMessage.getNotification().getBody());
                oEditor.commit();
            }

            sTitle = remoteMessage.getNotification().getTitle();
            sMessage = remoteMessage.getNotification().getBody();

            // The body is used for both the collapsed and the expanded text. sWebsite stays "", so
            // no subtext is shown.
            notificationBuilder = new NotificationCompat.Builder(this, "TKSforParents")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setChannelId(sMessageId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(Html.fromHtml(sTitle))
                    .setTicker(Html.fromHtml(sTitle))
                    .setContentText(Html.fromHtml(sMessage))
                    .setSubText(sWebsite)
                    .setDefaults(Notification.DEFAULT_ALL);

            bigTextStyle = new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(sMessage));
            notificationBuilder.setStyle(bigTextStyle);
        }
        else return;

        Intent pIntent = new Intent(getApplicationContext(), FcmNotification.class);
        pIntent.putExtra("Title", sTitle);
        pIntent.putExtra("Message", sMessage);
        // A fresh counter value is used as both the request code and the notification id. Each
        // PendingIntent therefore keeps its own extras under FLAG_UPDATE_CURRENT, and new
        // notifications do not replace earlier ones. FLAG_IMMUTABLE is required on API 31 and
        // later.
        int iCounter = App.aiNotification.incrementAndGet();
        PendingIntent pending = PendingIntent.getActivity(this, iCounter, pIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pending);


        // Turns on a bright screen. The 15 second timeout releases the lock without an explicit
        // release call.
        PowerManager.WakeLock wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
                (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                getApplicationContext().getPackageName()+":eSchool");
        wakelock.acquire(15000);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under the same counter value used for the request code.
        manager.notify(iCounter, notificationBuilder.build());
    }
}
