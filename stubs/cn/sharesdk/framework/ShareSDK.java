// Stand-in for the ShareSDK share service's cn.sharesdk.framework.ShareSDK: initSDK. The stand-in
// shares through the platform's share sheet, so there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
