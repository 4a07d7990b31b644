/*
 * Immutable snapshot handed to each listener event. getPercent derives the progress from the two
 * sizes and stays 0 while the total is unknown.
 */
package com.ts.lib.videocache.model;

/**
 * How much of a URL is cached, at the moment it is reported.
 */
public final class VideoCacheInfo {
    private final String videoUrl;
    private final long cachedSize;
    private final long totalSize;

    /**
     * @param totalSize the length in bytes, -1 while unknown
     */
    public VideoCacheInfo(String videoUrl, long cachedSize, long totalSize) {
        this.videoUrl = videoUrl;
        this.cachedSize = cachedSize;
        this.totalSize = totalSize;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /** 0 to 100. */
    public float getPercent() {
        // Example: 250 of 1000 bytes gives 25.0. A total of -1 or 0 gives 0 instead of a negative
        // or infinite value.
        return totalSize > 0 ? cachedSize * 100f / totalSize : 0f;
    }

    public long getCachedSize() {
        return cachedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
