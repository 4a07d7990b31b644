/*
 * Builds the default video cache configuration. It makes sure the app's video directory exists and
 * roots the cache there. It then sets sixty-second connect and read timeouts, an expiry of
 * 7*24*60*60*1000 (seven days in milliseconds), a size cap and no OkHttp.
 */
package com.ts.lib.player.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ts.lib.videocache.common.VideoCacheConfig;
import com.ts.lib.videocache.util.StorageUtils;

import java.io.File;

/**
 * 默认缓存策略配置工具
 */
public class DefaultCachePolicyFactory implements CachePolicyFactory {

    @Override
    public VideoCacheConfig newCachePolicy(@NonNull Context context) {
        File file = StorageUtils.getVideoFileDir(context);
        if (!file.exists()) {
            file.mkdirs();
        }

        return new Builder()
                .setCacheRootPath(file.getAbsolutePath())
                .setConnTimeOut(60000)
                .setReadTimeOut(60000)
                .setExpireTime(7 * 24 * 60 * 60 * 1000L)
                .setMaxCacheSize(2 * 1024 * 1024 * 1024L)
                .setUseOkHttp(false)
                .build();
    }
}
