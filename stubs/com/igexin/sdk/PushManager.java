// Stand-in for the Getui push SDK's com.igexin.sdk.PushManager: initialize hands the app's receiver
// its client id, and deliverMessage a pass-through message, as broadcasts the way the service would:
// action ACTION with the int extra "action" (10002 = client id in "clientid", 10001 = pass-through
// bytes in "payload"). The app's manifest registers its receiver for ACTION.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

public class PushManager {

    public static final String ACTION = "com.igexin.sdk.action.PUSH";
    public static final int GET_MSG_DATA = 10001;
    public static final int GET_CLIENTID = 10002;

    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Starts the service for this app: broadcasts the client id, one per app and device.
     */
    public void initialize(Context context) {
        String device = context.getPackageName() + ":"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The id is derived locally and sent at once; the Getui SDK receives its client id from
        // its servers later.
        String clientId = UUID.nameUUIDFromBytes(device.getBytes()).toString().replace("-", "");
        Intent intent = new Intent(ACTION);
        intent.putExtra("action", GET_CLIENTID);
        intent.putExtra("clientid", clientId);
        send(context, intent);
    }

    /**
     * Hands the app's receiver a pass-through message (UTF-8 bytes).
     */
    public static void deliverMessage(Context context, String message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("action", GET_MSG_DATA);
        intent.putExtra("payload", message.getBytes(Charset.forName("UTF-8")));
        send(context, intent);
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
