// Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushManager: startWork binds at
// once, handing the app's PushMessageReceiver an onBind broadcast with a channel id made from the
// device; deliverNotification shows a notification and hands it to the receiver as the push service
// would (onNotificationArrived, and onNotificationClicked when it is tapped).
package com.baidu.android.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {

    private static int notificationCount;

    /**
     * Binds this app: broadcasts onBind(errorCode 0, appid = apiKey, userId, channelId).
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        String device = context.getPackageName() + ":"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID id = UUID.nameUUIDFromBytes(device.getBytes());
        Intent intent = new Intent(PushMessageReceiver.ACTION_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey);
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, Long.toString(id.getLeastSignificantBits() >>> 1));
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, Long.toString(id.getMostSignificantBits() >>> 1));
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, Long.toString(System.currentTimeMillis()));
        send(context, intent);
    }

    /**
     * The stand-in keeps no quiet time: every notification is shown.
     */
    public static void setNoDisturbMode(Context context, int startHour, int startMinute, int endHour, int endMinute) {
    }

    /**
     * Shows a notification in the status bar (silent: the app plays its own alert) whose tap hands
     * the app's receiver onNotificationClicked, then hands it onNotificationArrived.
     */
    public static void deliverNotification(Context context, String title, String description, String customContent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "push");
        } else {
            builder = new Notification.Builder(context);
        }
        int id = ++notificationCount;
        Intent clicked = notificationIntent(context, PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, title, description, customContent);
        builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(title).setContentText(description)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, clicked, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(id, builder.build());
        context.sendBroadcast(notificationIntent(context, PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, title, description, customContent));
    }

    private static Intent notificationIntent(Context context, String action, String title, String description, String customContent) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_TITLE, title);
        intent.putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, description);
        intent.putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, customContent);
        return intent;
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
