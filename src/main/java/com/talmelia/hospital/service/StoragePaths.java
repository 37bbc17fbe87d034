/*
 * Builds the app's storage paths. The download directory is on external storage while it is
 * mounted, otherwise under the app cache, and the upgrade directory sits inside it. Each call
 * creates missing directories and the download directory's .nomedia file.
 */
package com.talmelia.hospital.service;

import android.content.Context;
import android.os.Environment;

import com.talmelia.hospital.base.BaseActivity;

import java.io.File;
import java.io.IOException;

public class StoragePaths {

	/**
	 * Read once when the class is first used; later changes in BaseActivity are not picked up.
	 */
	private static Context appContext = BaseActivity.getAppContext();// 上下文

	public static Context getAppContext() {
		return appContext;
	}

	public static String getUpgradeDir() {
		// The path ends with a slash, e.g. ".../download/upgrade/"; new File(dir, name) still
		// resolves correctly.
		String upgradeDir = getDownloadDir() + "/upgrade/";
		File dir = new File(upgradeDir);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return upgradeDir;
	}

	public static String getDownloadDir() {
		String path = "";
		// Falls back to the app cache whenever external storage is not mounted, including
		// read-only.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			path = Environment.getExternalStorageDirectory() + "/download";
		else
			path = getAppContext().getCacheDir() + "/download";
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		/**
		 * 杜绝媒体扫描
		 */
		File nomediaFile = new File(path + "/.nomedia");
		// A .nomedia file makes the Android media scanner skip this directory.
		if (!nomediaFile.exists())
			try {
				// A failure is only printed; the path is returned anyway.
				nomediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return path;
	}
}
