/*
 * Declares how the local video cache's settings are supplied, and provides a Builder that collects
 * those settings and turns them into a VideoCacheConfig.
 */
package com.ts.lib.player.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ts.lib.videocache.common.VideoCacheConfig;

/**
 * Gives the policy the local cache is configured with, once per process.
 */
public interface CachePolicyFactory {

    VideoCacheConfig newCachePolicy(@NonNull Context context);

    /**
     * Each setter returns the builder for chaining; a value that is never set stays at Java's
     * default (zero, null or false) and build passes it on unchanged.
     */
    final class Builder {
        private String cacheRootPath;
        private int connTimeOut;
        private int readTimeOut;
        private long expireTime;
        private long maxCacheSize;
        private boolean useOkHttp;

        /**
         * The directory holding the cache files; VideoCacheTask writes its .part and .video files
         * under it.
         */
        public Builder setCacheRootPath(String cacheRootPath) {
            this.cacheRootPath = cacheRootPath;
            return this;
        }

        /** Milliseconds. */
        public Builder setConnTimeOut(int connTimeOut) {
            this.connTimeOut = connTimeOut;
            return this;
        }

        /** Milliseconds. */
        public Builder setReadTimeOut(int readTimeOut) {
            this.readTimeOut = readTimeOut;
            return this;
        }

        /** Milliseconds a cached file is kept. */
        public Builder setExpireTime(long expireTime) {
            this.expireTime = expireTime;
            return this;
        }

        /** Bytes. */
        public Builder setMaxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder setUseOkHttp(boolean useOkHttp) {
            this.useOkHttp = useOkHttp;
            return this;
        }

        public VideoCacheConfig build() {
            // The arguments follow the order of VideoCacheConfig's constructor, so a new setting
            // must be added here in the matching position.
            return new VideoCacheConfig(cacheRootPath, connTimeOut, readTimeOut, expireTime,
                    maxCacheSize, useOkHttp);
        }
    }
}
