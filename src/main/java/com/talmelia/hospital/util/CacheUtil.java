/*
 * Measures and empties the app's cache directories: the internal cache always, and the external
 * cache only when external storage is mounted. getCacheSize sums both trees recursively with
 * getDirSize and formats the byte total with formatSize. clearCache removes both trees with
 * deleteDir.
 */
package com.talmelia.hospital.util;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtil {

    public static String getCacheSize(Context context) {
        long fileSize = getDirSize(context.getCacheDir());
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            fileSize += getDirSize(context.getExternalCacheDir());
        }
        return formatSize(fileSize);
    }

    public static void clearCache(Context context) {
        deleteDir(context.getCacheDir());
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * Deletes depth-first so that each directory is empty before its own delete. The first failed
     * child stops the walk and returns false, leaving the rest in place. The directory passed in
     * is removed too.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    public static long getDirSize(File dir) {
        long size = 0;
        try {
            // If listing fails, for example when listFiles returns null, the exception is printed
            // and the bytes counted so far are returned.
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += getDirSize(files[i]);
                } else {
                    size += files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Scales the size to KB, MB, GB or TB by powers of 1024 and rounds half-up to two places. Only
     * the case below 1024 bytes carries a unit suffix. For example, 1536 gives 1.50 and 5242880
     * gives 5.00.
     */
    public static  String formatSize(double size) {
        String fileSizeString = "";
        if ((size/1024) < 1) {
            fileSizeString = "0K";
        }else if(size/1024/1024<1){
            // Going through Double.toString rounds the shortest decimal form of the double rather
            // than its exact binary value.
            fileSizeString = new BigDecimal(Double.toString(size/1024)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"";
        }else if(size/1024/1024/1024<1){
            fileSizeString = new BigDecimal(Double.toString(size/1024/1024)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"";
        }else if(size/1024/1024/1024/1024<1){
            fileSizeString = new BigDecimal(Double.toString(size/1024/1024/1024)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"";
        }else{
            fileSizeString = new BigDecimal(size/1024/1024/1024/1024).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"";
        }
        return fileSizeString;
    }

}
