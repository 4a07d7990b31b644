/*
 * Returns a folder under the app's own cache directory, which the system may clear when storage
 * runs low.
 */
package com.ts.lib.videocache.util;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /** The folder the local cache keeps its files in. */
    public static File getVideoFileDir(Context context) {
        return new File(context.getCacheDir(), "video-cache");
    }
}
