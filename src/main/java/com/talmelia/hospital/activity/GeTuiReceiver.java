/*
 * Handles push broadcasts according to the int "action" extra. One action stores the delivered
 * client id in the "hospital" preferences. The other decodes a message payload, sends a
 * permission-restricted "loged" broadcast when the text contains "被迫下线", and then opens
 * MainActivity. The static buffer is shared by every receiver instance and is emptied after each
 * payload, so it holds only the current message while it is checked.
 */
package com.talmelia.hospital.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelia.hospital.util.PrefsHelper;

public class GeTuiReceiver extends BroadcastReceiver
{
    // 收到的透传消息，处理后清空
    public static StringBuilder messageBuffer = new StringBuilder();
    private PrefsHelper prefs;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
       prefs = new PrefsHelper(context,"hospital");
        switch (bundle.getInt("action"))
        {
            case 10002:
                // 获取CLIENTID
                String clientid = bundle.getString("clientid");
                // A null client id is ignored, so a stored id is not overwritten.
                if (clientid != null)
                {

                    prefs.putString("clientid", clientid);
                }
                break;
            case 10001:// 透传消息
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null)
                {
                    // The payload bytes are decoded with the platform default charset.
                    String message = new String(payload);
                    messageBuffer.append(message);
                    messageBuffer.append("\n");
                }
                if (messageBuffer.toString().contains("被迫下线")){
                    Intent logoutIntent=new Intent();
                    logoutIntent.putExtra("data", "loged");
                    logoutIntent.putExtra("description",messageBuffer.toString());
                    logoutIntent.setAction("loged");
                    // Only receivers holding the custom permission get the forced-logout
                    // broadcast, which carries the full message as its description.
                    context.sendBroadcast(logoutIntent,"com.talmelia.hospital.permission.LOGED");

                }
                messageBuffer.setLength(0);
                // MainActivity opens for every payload action, even one without a payload.
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // activity.
                Intent mainIntent=new Intent(context,MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.putExtra("pushMessage", "pushMessage");
                context.startActivity(mainIntent);
                break;
            default:
                break;
        }
    }
}
