/*
 * Records which library modules are loaded, as each module's static initializer calls
 * registerModule, and reports them as one comma-separated string.
 */
package com.ts.lib.common;

import android.text.TextUtils;

import java.util.LinkedHashSet;

/**
 * The names of the library's modules that are present, each registered once when its class loads.
 */
public final class PlayerLibraryInfo {
    /**
     * Keeps insertion order and ignores duplicates, so registering a name twice changes nothing;
     * the class lock guards it.
     */
    private static final LinkedHashSet<String> modules = new LinkedHashSet<>();

    private PlayerLibraryInfo() {
    }

    public static synchronized void registerModule(String name) {
        modules.add(name);
    }

    public static synchronized String registeredModules() {
        return TextUtils.join(", ", modules);
    }
}
