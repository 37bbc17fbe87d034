// Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushManager: startWork binds at
// once, handing the app's PushMessageReceiver an onBind broadcast with a channel id made from the
// device; deliverNotification hands it a notification as the push service would.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {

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
     * The stand-in shows no notifications of its own, so there is no quiet time to keep.
     */
    public static void setNoDisturbMode(Context context, int startHour, int startMinute, int endHour, int endMinute) {
    }

    /**
     * Hands the app's receiver a notification that has arrived (onNotificationArrived).
     */
    public static void deliverNotification(Context context, String title, String description, String customContent) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED);
        intent.putExtra(PushMessageReceiver.EXTRA_TITLE, title);
        intent.putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, description);
        intent.putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, customContent);
        send(context, intent);
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
