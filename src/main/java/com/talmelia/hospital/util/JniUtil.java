/*
 * Loads the native KeyStore library when the class initializes. Each static method here is
 * implemented in that library and takes a Context.
 */
package com.talmelia.hospital.util;

import android.content.Context;

public class JniUtil {
    static{
        System.loadLibrary("KeyStore");
    }
    public static native String LocalAESkey(Context context);

    public static native String GetServerAESkey(Context context);

    public static native String PutServerAESkey(Context context ,String aeskey);

    public static native String GetServerAESiv(Context context);

    public static native String PutServerAESiv(Context context ,String aesiv);
}
