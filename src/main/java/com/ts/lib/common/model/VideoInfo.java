/*
 * Holds the source URL and the optional MIME type that a player was last given, as immutable
 * values.
 */
package com.ts.lib.common.model;

import androidx.annotation.Nullable;

/**
 * The source a player is playing, as its engine was given it.
 */
public final class VideoInfo {
    public final String url;
    @Nullable public final String mimeType;

    public VideoInfo(String url, @Nullable String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }
}
