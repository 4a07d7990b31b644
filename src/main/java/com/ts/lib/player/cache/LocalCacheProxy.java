/*
 * Drives the process-wide VideoProxyCacheManager for one media URL on behalf of one player.
 * preloading stores the URL, registers this proxy's listener, marks the URL's MD5 as playing and
 * starts the request. Pause, resume, stop, seek and release then act on that stored URL. A byte of
 * power flags decides whether init may configure the manager. A static Config flag shared by every
 * instance limits that configuration to once. The listener feeds progress back into cachePercent
 * and can set the forbidden bit.
 */
package com.ts.lib.player.cache;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ts.lib.common.Logger;
import com.ts.lib.common.util.Assertions;
import com.ts.lib.player.Player;
import com.ts.lib.videocache.VideoProxyCacheManager;
import com.ts.lib.videocache.listener.IVideoCacheListener;
import com.ts.lib.videocache.model.VideoCacheInfo;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class LocalCacheProxy implements CacheProxy {

    private static final String TAG = "TS/cache";
    private final Context context;
    /**
     * Held weakly so the proxy does not keep the player reachable; seekTo simply does nothing once
     * the player has been collected.
     */
    private final WeakReference<Player> playerRef;
    private final CachePolicyFactory cachePolicyFactory;
    /**
     * Starts at 0, so isEnable stays false until both enableCache and need have been called.
     */
    private byte cachePowerState;
    private float cachePercent = 0f;
    /**
     * Null until preloading runs; every later cache call targets this URL.
     */
    private String mediaUrl;
    private final StringBuilder dumpBuffer = new StringBuilder(50);

    public LocalCacheProxy(Context context, Player player, CachePolicyFactory cachePolicyFactory) {
        this.context = context;
        playerRef = new WeakReference<>(player);
        this.cachePolicyFactory = cachePolicyFactory;
    }

    /**
     * A default proxy cache <b>Factory</b>.
     * <p>
     * if according your request,please extend {@link CacheProxyFactory}
     */
    public final static class Factory implements CacheProxyFactory {

        private final Context mContext;

        public Factory(Context context) {
            this(context, new DefaultCachePolicyFactory());
        }

        public Factory(Context context, CachePolicyFactory cachePolicyFactory) {
            this.mContext = context.getApplicationContext();
            this.cachePolicyFactory = cachePolicyFactory;
        }

        private final CachePolicyFactory cachePolicyFactory;


        @Override
        public LocalCacheProxy createCacheProxy(Player player) {
            // Each call yields a fresh proxy bound to the given player, sharing this factory's
            // application context and policy factory.
            return new LocalCacheProxy(mContext, player, cachePolicyFactory);
        }
    }


    @Override
    public void addFlags(byte flags) {
        cachePowerState |= flags;
    }

    @Override
    public void clearFlags(byte flags) {
        // Clears only the given bits, e.g. state 14 with clearFlags(8) becomes 6, leaving the
        // other flags intact.
        cachePowerState &= ~flags;
    }

    // 位标志：2 = 用户开启，4 = 需要缓存，8 = 缓存被禁止
    @Override
    public void enableCache() {
        cachePowerState |= 2;
    }

    @Override
    public void disableCache() {
        cachePowerState &= ~2;
    }

    @Override
    public void noNeed() {
        cachePowerState &= ~4;
    }

    @Override
    public void need() {
        cachePowerState |= 4;
    }

    @Override
    public boolean isEnable() {
        // All three conditions must hold: state 6 (2|4) gives true, 14 gives false because bit 8
        // is set, and 2 alone gives false.
        return (2 & cachePowerState) == 2
                && (4 & cachePowerState) == 4
                && (cachePowerState & 8) == 0;
    }


    @Override
    public boolean isInitialized() {
        // Reads the static flag, so once any instance has initialised, every instance reports
        // true.
        return Config.configured;
    }

    @Override
    public void init() {

        // init does nothing unless the flags allow caching, so enableCache and need must be called
        // before init.
        if (!isEnable()) {
            Logger.w(TAG, "本地缓存 功能未开启 或 不可用");
            return;
        }

        if (Config.configured) {
            Logger.w(TAG, "本地缓存 功能已经完成配置初始化，本次 ignore");
            return;
        }

        // The manager is configured with whatever config the policy factory builds for this
        // context.
        VideoProxyCacheManager.getInstance().initProxyConfig(cachePolicyFactory.newCachePolicy(context));
        Config.configured = true;
    }

    @Override
    public void preloading(@NonNull String videoUrl, @Nullable Map<String, String> headers, @Nullable Map<String, Object> extraParams) {
        this.mediaUrl = videoUrl;
        Logger.i(TAG, dumpBuffer, "LocalCacheProxy.preloading--->", mediaUrl);

        VideoProxyCacheManager.getInstance().addCacheListener(videoUrl, cacheListener);
        // The manager is told which URL is currently playing by its MD5 hash, not by the raw URL.
        VideoProxyCacheManager.getInstance().setPlayingUrlMd5(ProxyCacheUtils.computeMD5(videoUrl));
        VideoProxyCacheManager.getInstance().startRequestVideoInfo(videoUrl, headers, extraParams);
    }

    @Override
    public void pauseCache() {
        Logger.i(TAG, dumpBuffer, "LocalCacheProxy.pauseCache--->", mediaUrl);
        // Requires that preloading has set mediaUrl before the task can be paused.
        Assertions.checkNotEmpty(mediaUrl, "此缓存代理未曾开始,mediaUrl 为 null");
        VideoProxyCacheManager.getInstance().pauseCacheTask(mediaUrl);
    }

    @Override
    public void resumeCache() {
        Assertions.checkNotEmpty(mediaUrl, "请先调用 preloading");
        Logger.i(TAG, dumpBuffer, "LocalCacheProxy.resumeCache--->", mediaUrl);
        VideoProxyCacheManager.getInstance().resumeCacheTask(mediaUrl);
    }

    @Override
    public void stopCache() {
        Logger.i(TAG, dumpBuffer, "LocalCacheProxy.stopCache--->", mediaUrl);
        VideoProxyCacheManager.getInstance().stopCacheTask(mediaUrl);
    }

    @Override
    public void seekTo(long position) {
        Logger.i(TAG, dumpBuffer, "LocalCacheProxy.seekTo--->position:", position);
        Player player = this.playerRef.get();
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        if (duration > 0) {
            // Converts the timeline position into a fraction of the duration. For example,
            // position 30000 with duration 120000 gives 0.25. A duration of 0 or less skips the
            // seek entirely.
            float percent = (1f * position) / duration;
            VideoProxyCacheManager.getInstance().seekToCacheTaskFromClient(mediaUrl, percent);
        }

    }


    @Override
    public float getCachePercent() {
        return cachePercent;
    }

    @Override
    public void releaseCache() {
        Logger.i(TAG, dumpBuffer, "LocalCacheProxy.releaseCache--->", mediaUrl);
        // Returns early when nothing was preloaded or the manager was never configured, so the
        // manager is only touched after init and preloading.
        if (TextUtils.isEmpty(mediaUrl) || !Config.configured) return;

        VideoProxyCacheManager.getInstance().stopCacheTask(mediaUrl);
        VideoProxyCacheManager.getInstance().releaseProxyResources(mediaUrl);
    }

    /**
     * One listener instance per proxy, registered against each URL passed to preloading.
     */
    private final IVideoCacheListener cacheListener = new IVideoCacheListener() {

        @Override
        public void onCacheStart(VideoCacheInfo cacheInfo) {
            Logger.d(TAG, dumpBuffer, "VideoCacheListener----->onCacheStart:", cacheInfo.getVideoUrl());
        }

        @Override
        public void onCacheProgress(VideoCacheInfo cacheInfo) {
            Logger.d(TAG, dumpBuffer, "VideoCacheListener----->onCacheProgress:", cacheInfo.getPercent(), "  cacheSize:", cacheInfo.getCachedSize());
            cachePercent = cacheInfo.getPercent();
        }

        @Override
        public void onCacheError(VideoCacheInfo cacheInfo, int errorType) {
            Logger.e(TAG, dumpBuffer, "VideoCacheListener----->onCacheError: ", errorType);
        }

        @Override
        public void onCacheForbidden(VideoCacheInfo cacheInfo) {
            Logger.e(TAG, dumpBuffer, "VideoCacheListener----->onCacheForbidden");
            // Setting bit 8 makes isEnable return false from now on; only clearFlags(8) removes
            // it.
            cachePowerState |= 8;
        }

        @Override
        public void onCacheFinished(VideoCacheInfo cacheInfo) {
            // Finishing always reports 100, whatever the last progress callback delivered.
            cachePercent = 100f;
            Logger.i(TAG, dumpBuffer, "VideoCacheListener----->onCacheFinished: totalSize=", cacheInfo.getTotalSize());
        }
    };

    /**
     * 本地缓存全局配置状态
     */
    private final static class Config {
        /**
         * Volatile so that a write made in init on one thread is seen by checks on other threads.
         */
        private static volatile boolean configured;
    }
}
