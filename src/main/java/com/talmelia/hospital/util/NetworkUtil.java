/*
 * Reports whether the device is on Wi-Fi, mobile data or neither, using ConnectivityManager's
 * per-type network info. getNetworkType also stores the Wi-Fi and mobile states it read in the
 * public fields for callers to inspect.
 */
package com.talmelia.hospital.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

public class NetworkUtil {
    public static enum NetworkType {
        WIFI, MOBILE, NONE
    };
    public State wifiState = null;
    public State mobileState = null;
    private Context context;

    public NetworkUtil(Context c) {
        context = c;
    }

    public NetworkType getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getActiveNetworkInfo();
        wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Mobile info can be absent, for example on Wi-Fi-only devices, so mobileState may be
        // null.
        mobileState = mobileInfo == null ? null : mobileInfo.getState();

        // Order matters: a connected Wi-Fi returns WIFI even when mobile is also connected. With
        // no mobile state, a disconnected Wi-Fi falls through to NONE.
        if ((wifiState != null && mobileState != null) && (State.CONNECTED != wifiState) && (State.CONNECTED == mobileState)) {
            return NetworkType.MOBILE;
        } else if ((wifiState != null && mobileState != null) && (State.CONNECTED != wifiState) && (State.CONNECTED != mobileState)) {
            return NetworkType.NONE;
        } else if (wifiState != null && State.CONNECTED == wifiState) {
            return NetworkType.WIFI;
        }
        return NetworkType.NONE;
    }
}
