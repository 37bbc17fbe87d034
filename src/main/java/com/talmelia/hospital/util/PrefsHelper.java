/*
 * Wraps one private SharedPreferences file for string and boolean reads and writes. A null name
 * selects a fixed default file.
 */
package com.talmelia.hospital.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private SharedPreferences prefs;
    public PrefsHelper(Context c, String preferenceName) {
        if (preferenceName != null) {
            prefs = c.getSharedPreferences(preferenceName, c.MODE_PRIVATE);
        } else {
            if (prefs == null) prefs = c.getSharedPreferences("", c.MODE_PRIVATE);
        }
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public boolean getBoolean(String key, boolean defaultFlag) {
        return prefs.getBoolean(key, defaultFlag);
    }

    public void putString(String key, String value) {
        // commit writes synchronously on the calling thread, so each put blocks until the value is
        // on disk.
        prefs.edit().putString(key, value).commit();
    }
    public void putBoolean(String key, Boolean value) {
        // value is unboxed, so a null Boolean throws NullPointerException.
        prefs.edit().putBoolean(key, value).commit();
    }

}
