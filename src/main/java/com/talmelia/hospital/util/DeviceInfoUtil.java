/*
 * Builds a DeviceInfo record from the phone's line number, device model, OS release and current
 * network type. Each value that comes back null is replaced by the fallback text "获取失败", so every
 * field of the result is set.
 */
package com.talmelia.hospital.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talmelia.hospital.bean.DeviceInfo;

public class DeviceInfoUtil {
	public static DeviceInfo collectDeviceInfo(Context ctx) {
		TelephonyManager telephonyManager = 
			(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		DeviceInfo deviceInfo = new DeviceInfo();
		
		String phoneNumber = telephonyManager.getLine1Number();
		String deviceModel = Build.MODEL;
		String osVersion = Build.VERSION.RELEASE;
		// The network type is read through NetworkUtil and turned into text with toString, so the
		// stored value is that enum-like object's string form.
		String networkType = new NetworkUtil(ctx).getNetworkType().toString();
		
		if (phoneNumber != null) {
			deviceInfo.setPhoneNumber(phoneNumber);
		} else {
			deviceInfo.setPhoneNumber("获取失败");
		}
		if (deviceModel != null) {
			deviceInfo.setModel(deviceModel);
		} else {
			deviceInfo.setModel("获取失败");
		}
		if (osVersion != null) {
			deviceInfo.setOsVersion(osVersion);
		} else {
			deviceInfo.setOsVersion("获取失败");
		}
		if (networkType != null) {
			deviceInfo.setNetworkType(networkType);
		} else {
			deviceInfo.setNetworkType("获取失败");
		}
		
		return deviceInfo;
	}
}
