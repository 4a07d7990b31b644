/*
 * Static helpers for the player: a device description for log lines, a way to pick a looper,
 * writing and reading a string map through a Parcel as a Bundle, and null-safe equality.
 */
package com.ts.lib.common.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class Util {

    /** Device, model, manufacturer and SDK level, for the player's log lines. */
    public static final String DEVICE_DEBUG_INFO =
            Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    private Util() {
    }

    /** The calling thread's looper, or the main looper when the thread has none. */
    public static Looper getCurrentOrMainLooper() {
        Looper looper = Looper.myLooper();
        // Lets a player built on a worker thread that has no looper still post its callbacks,
        // which then run on the main thread.
        return looper != null ? looper : Looper.getMainLooper();
    }

    /** Writes the map as a Bundle of strings; a null map is written as a null Bundle. */
    public static void writeMapAsBundle(Parcel dest, @Nullable Map<String, String> map) {
        Bundle bundle = null;
        if (map != null) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        // Always writes exactly one Bundle, possibly null, so readMapFromBundle must be the
        // matching read at the same point of the parcel.
        dest.writeBundle(bundle);
    }

    /** Reads what {@link #writeMapAsBundle} wrote, null for a null map. */
    @Nullable
    public static Map<String, String> readMapFromBundle(Parcel in, ClassLoader classLoader) {
        Bundle bundle = in.readBundle(classLoader);
        if (bundle == null) {
            return null;
        }
        // A HashMap, so the written map's iteration order is not kept; a key written with a null
        // value reads back as null.
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        return map;
    }

    public static boolean areEqual(@Nullable Object o1, @Nullable Object o2) {
        // Two nulls are equal; otherwise the first object's equals decides.
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
