/*
 * A cache proxy's on/off conditions, each set on its own and read back together through isEnable.
 * TsExoPlayer calls need or noNeed for each source and checks isEnable before using the proxy.
 */
package com.ts.lib.player.cache;

/**
 * The switches of a cache proxy. It works only while the user has enabled it, the current source
 * needs it, and the origin has not forbidden it.
 */
public interface CachePower {

    void addFlags(byte flags);

    void clearFlags(byte flags);

    /** The user turns the cache on. */
    void enableCache();

    void disableCache();

    /** The current source can use the cache. */
    void need();

    void noNeed();

    boolean isEnable();

    /** Whether the cache manager has been configured in this process. */
    boolean isInitialized();
}
