/*
 * Static precondition checks that throw a standard runtime exception when a condition fails, and
 * otherwise return silently or hand back the checked value.
 */
package com.ts.lib.common.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Checks that throw with the caller's message when they fail.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Returns the reference so a caller can check and assign in one expression; the message goes
     * through String.valueOf, so a null message reads "null".
     */
    public static <T> T checkNotNull(@Nullable T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Fails for both null and "" as TextUtils.isEmpty does; a string made only of spaces passes.
     */
    public static String checkNotEmpty(@Nullable String string, Object errorMessage) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }
}
