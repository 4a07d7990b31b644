/*
 * Two static helpers: one turns a media URI into the string the cache proxy fetches, and the other
 * reads the app's memory limits and the device's total memory from ActivityManager.
 */
package com.ts.lib.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class ToolUtils {

    private ToolUtils() {
    }

    /**
     * The string the cache proxy fetches for a URI: a network URI as it is, a file URI as its
     * path, a content URI as the file path its provider gives (or as it is when it gives none).
     */
    public static String getVideoPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Asks the provider for the file-path column only. Try-with-resources closes the
            // cursor, and a null cursor from the provider is skipped by the check below.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                // A provider with no row or a null path falls through to the URI string, the same
                // result any scheme other than file or content gets.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.toString();
    }

    /**
     * @return memory class (MB), large memory class (MB) and the device's total memory (bytes)
     */
    public static long[] getAppMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Fills a fresh MemoryInfo, of which only the total memory field is read.
        activityManager.getMemoryInfo(memoryInfo);
        return new long[]{activityManager.getMemoryClass(), activityManager.getLargeMemoryClass(),
                memoryInfo.totalMem};
    }
}
