/*
 * Callbacks for one URL's cache task. Listeners are registered per exact URL string through
 * addCacheListener, and every event carries a snapshot of the cached and total bytes.
 */
package com.ts.lib.videocache.listener;

import com.ts.lib.videocache.model.VideoCacheInfo;

/**
 * What a cache task tells about one URL, called on the task's thread.
 */
public interface IVideoCacheListener {

    void onCacheStart(VideoCacheInfo cacheInfo);

    void onCacheProgress(VideoCacheInfo cacheInfo);

    /**
     * @param errorType the origin's HTTP status code, or -1 when it could not be read at all
     */
    void onCacheError(VideoCacheInfo cacheInfo, int errorType);

    /** The origin can't be cached (it gives no length); the task stops. */
    void onCacheForbidden(VideoCacheInfo cacheInfo);

    void onCacheFinished(VideoCacheInfo cacheInfo);
}
