package com.ts.lib.player.cache;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Per-player preload cache control. The CachePower flags decide whether init takes effect, and
 * seekTo expects a timeline position rather than a fraction.
 */
public interface CacheProxy extends CachePower {


    /**
     * 初始化 缓存代理，此方法只需要在  Application 里面 调用一次即可
     */
    void init();


    /**
     * 启动预加载视频
     */
    void preloading(@NonNull String videoUrl, @Nullable Map<String,String> headers, @Nullable Map<String, Object> options);

    /**
     * 暂停视频预加载
     */
    void pauseCache();


    /**
     * 重新启动视频预加载
     */
    void resumeCache();

    /**
     * 停止视频预加载
     */
    void stopCache();

    /**
     * 可通过此方法更改预加载目标索引
     * @param position 视频时间轴总时长目标位置,注意非百分比位置
     */
    void seekTo(@IntRange(from = 0) long position);

    /**
     * 获取缓存进度
     * @return 缓存进度百分比
     */
    float getCachePercent();

    /**
     * 释放代理数据源
     */
    void releaseCache();



}
