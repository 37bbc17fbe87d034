/*
 * Checks CacheUtil's size report and clearing over the internal and external cache folders, with
 * external storage mounted through the shadow, and how sizes are formatted, including those under
 * one kilobyte.
 */
package com.talmelia.hospital.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilTest {

    /**
     * Creates the folder if needed, writes the given number of zero bytes and returns the file so
     * that its deletion can be checked.
     */
    private static File write(File dir, String name, int bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void sizeCountsBothCachesAndClearingEmptiesThem() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        write(context.getCacheDir(), "a", 3000);
        // Nested in a subfolder of the external cache, so sizing and clearing must both reach into
        // subfolders.
        File nested = write(new File(context.getExternalCacheDir(), "img"), "b", 2048);
        // (3000 + 2048) / 1024 KB; the unit suffixes are blank
        assertEquals("4.93", CacheUtil.getCacheSize(context));

        CacheUtil.clearCache(context);
        assertFalse(nested.exists());
        // Empty caches read "0K", not "0.00".
        assertEquals("0K", CacheUtil.getCacheSize(context));
    }

    @Test
    public void sizesBelowOneKilobyteReadAsNoCache() {
        // 1023 bytes is under one kilobyte and reads "0K"; 1024 gives 1.00. 1.5 * 1024 * 1024
        // bytes gives 1.50, so sizes of a megabyte and more are scaled to that unit.
        assertEquals("0K", CacheUtil.formatSize(1023));
        assertEquals("1.00", CacheUtil.formatSize(1024));
        assertEquals("1.50", CacheUtil.formatSize(1.5 * 1024 * 1024));
    }
}
