/*
 * Immutable policy that the manager reads. initProxyConfig creates and trims cacheRootPath,
 * expireTime and maxCacheSize decide what trimCache deletes, and useOkHttp only triggers a
 * warning.
 */
package com.ts.lib.videocache.common;

/**
 * The policy of the local cache: where it keeps its files, how long it waits on the origin, how
 * long and how much it keeps.
 */
public final class VideoCacheConfig {
    /**
     * The folder that initProxyConfig creates and trimCache lists; every file in it is subject to
     * trimming.
     */
    public final String cacheRootPath;
    /** Milliseconds. */
    public final int connTimeOut;
    /** Milliseconds. */
    public final int readTimeOut;
    /** Milliseconds a file is kept after it was last written. */
    public final long expireTime;
    /** Bytes; past it the oldest files go first. */
    public final long maxCacheSize;
    /**
     * Read only to log a warning in initProxyConfig.
     */
    public final boolean useOkHttp;

    public VideoCacheConfig(String cacheRootPath, int connTimeOut, int readTimeOut, long expireTime,
                            long maxCacheSize, boolean useOkHttp) {
        this.cacheRootPath = cacheRootPath;
        this.connTimeOut = connTimeOut;
        this.readTimeOut = readTimeOut;
        this.expireTime = expireTime;
        this.maxCacheSize = maxCacheSize;
        this.useOkHttp = useOkHttp;
    }
}
