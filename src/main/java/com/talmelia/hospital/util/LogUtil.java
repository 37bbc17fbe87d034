package com.talmelia.hospital.util;

import android.util.Log;

public class LogUtil {
    public static int level = 1;

    public static void error(String TAG, String info) {
        if (TAG != null && info != null && level < 6) {
            Log.e(TAG, info);
        }
    }

}
