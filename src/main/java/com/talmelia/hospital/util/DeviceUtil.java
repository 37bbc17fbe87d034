package com.talmelia.hospital.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.talmelia.hospital.base.BaseActivity;

import java.math.BigInteger;
import java.util.Random;

/**
 * 设备信息工具类
 */
public class DeviceUtil {

    /**
     * 设备唯一识别码：ANDROID_ID换算成的十进制数字串；取不到时生成15位数字串并保存在配置中，
     * 因此末位总是数字（ServerConfig.selectServer按末位选择服务器）
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only hex IDs of up to 16 digits are converted. For example, "ff" becomes "255". The
        // decimal result always ends in a digit.
        if (androidId != null && androidId.matches("[0-9a-fA-F]{1,16}")) {
            return new BigInteger(androidId, 16).toString();
        }
        PrefsHelper prefs = new PrefsHelper(context, "hospital");
        String deviceId = prefs.getString("deviceId");
        if (deviceId == null) {
            Random random = new Random();
            StringBuilder builder = new StringBuilder();
            // The first digit is 1–9, so the 15-digit number never starts with zero.
            builder.append(random.nextInt(9) + 1);
            for (int i = 1; i < 15; i++) {
                builder.append(random.nextInt(10));
            }
            deviceId = builder.toString();
            // The generated ID is saved, so later calls return the same value until the
            // preferences are cleared.
            prefs.putString("deviceId", deviceId);
        }
        return deviceId;
    }

    /**
     * 应用版本名称
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return ServerConfig.appVersion;
        }
    }

    /**
     * 应用是否在运行：还有未关闭的界面
     */
    public static boolean isAppRunning(Context context) {
        // This is true while any activity remains on BaseActivity's stack, whether or not the app
        // is in the foreground.
        return !BaseActivity.activityStack.isEmpty();
    }
}
