/*
 * Writes library log lines through android.util.Log, under the fixed tag "TS/lib" or a tag the
 * caller passes. The buffer forms build each message in a StringBuilder that the caller keeps and
 * passes on every call, so a frequent log line reuses one buffer instead of concatenating new
 * strings.
 */
package com.ts.lib.common;

import android.util.Log;

/**
 * The library's log, written through {@link Log}. The forms with a buffer join their parts into
 * one line in the caller's reused buffer.
 */
public final class Logger {
    private static final String TAG = "TS/lib";

    private Logger() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, StringBuilder buffer, Object... parts) {
        Log.d(tag, join(buffer, parts));
    }

    public static void i(String tag, StringBuilder buffer, Object... parts) {
        Log.i(tag, join(buffer, parts));
    }

    public static void w(String tag, StringBuilder buffer, Object... parts) {
        Log.w(tag, join(buffer, parts));
    }

    public static void e(String tag, StringBuilder buffer, Object... parts) {
        Log.e(tag, join(buffer, parts));
    }

    /**
     * Locks the buffer so two threads sharing it can't interleave their parts, clears what the
     * previous call left, then appends each part as String.valueOf would render it, so null shows
     * as "null". For example, the parts "seek ", 1500, "ms" give "seek 1500ms".
     */
    private static String join(StringBuilder buffer, Object... parts) {
        synchronized (buffer) {
            buffer.setLength(0);
            for (Object part : parts) {
                buffer.append(part);
            }
            return buffer.toString();
        }
    }
}
