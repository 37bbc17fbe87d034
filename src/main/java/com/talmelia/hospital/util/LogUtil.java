/*
 * Logs at error level only when tag and info are non-null and level is below 6.
 */
package com.talmelia.hospital.util;

import android.util.Log;

public class LogUtil {
    public static int level = 1;

    public static void error(String tag, String info) {
        if (tag != null && info != null && level < 6) {
            Log.e(tag, info);
        }
    }

}
