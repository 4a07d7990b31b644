/*
 * Base player that sets up the shared plumbing and then hands the real player construction to a
 * subclass. The constructor takes the application context and logs device info. It creates and
 * optionally enables a cache proxy, wraps surface handling in a VideoSurfaceLifeCycle that reports
 * back to this object, and registers lifecycle and network observers. It then builds the event
 * handler and calls buildPlayer. Every surface set or clear call is forwarded to the lifecycle
 * object. release drops that object, so later surface calls do nothing, and marks the player
 * released, so waitUntilConstructorFinished fails afterwards.
 */
package com.ts.lib.player;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Supplier;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ts.lib.common.Logger;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.model.VideoInfo;
import com.ts.lib.common.util.Assertions;
import com.ts.lib.common.util.NetworkTypeObserver;
import com.ts.lib.common.util.ToolUtils;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.cache.CacheProxy;
import com.ts.lib.player.common.VideoSurfaceLifeCycle;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePlayer implements TsPlayer, DefaultLifecycleObserver, VideoSurfaceLifeCycle.OnSurfaceListener {
    protected static final String TAG = "TS/player";
    protected Context mContext;
    @Nullable protected LifecycleOwner lifecycleOwner; //注册生命周期观察
    protected VideoSurfaceLifeCycle surfaceLifeCycle;
    protected VideoInfo mVideoInfo;
    protected Handler mEventHandler;
    /**
     * Starts as Player.STATE_IDLE. It is changed through setState, and release writes it directly.
     */
    protected int playbackState = Player.STATE_IDLE;
    /**
     * One PositionInfo lives for the whole player. Its public fields are changed in place rather
     * than replaced.
     */
    protected final Player.PositionInfo positionInfo = new Player.PositionInfo();
    /**
     * Opened once at the end of the constructor and never closed here, so every block after
     * construction returns at once.
     */
    protected final ConditionVariable mConditionVar;
    private final AtomicBoolean pendingPrepare = new AtomicBoolean(false); //是否正在等待Surface准备完毕
    protected CacheProxy localCacheProxy;

    protected final StringBuilder dumpBuffer = new StringBuilder();
    /**
     * Set only by release. Once true, waitUntilConstructorFinished throws through
     * Assertions.checkState.
     */
    protected boolean released;

    public BasePlayer(TsPlayer.Builder builder) {
        mConditionVar = new ConditionVariable();
        // The application context is kept so the player does not hold on to the Activity or View
        // context passed in the builder.
        mContext = builder.context.getApplicationContext();
        //输出播放器日志
        logPlayerInfo(mContext);
        // The factory receives this player. The proxy is enabled only when builder.cacheEnable is
        // true, and otherwise getCachePercent reports 0.
        localCacheProxy = builder.cacheProxyFactory.createCacheProxy(this);
        if (builder.cacheEnable) localCacheProxy.enableCache(); //使能缓存
        // Passing this as the listener routes the lifecycle's surface events back into
        // onSurfaceAvailable and onSurfaceChanged.
        surfaceLifeCycle = new VideoSurfaceLifeCycle(this);
        if (builder.lifecycleOwner != null) {
            lifecycleOwner = builder.lifecycleOwner;
            // Registered here so that onDestroy can remove this observer from the same owner.
            lifecycleOwner.getLifecycle().addObserver(this);
        }
        NetworkTypeObserver.getInstance(mContext).register(this::onNetworkTypeChanged);

        // buildPlayer runs inside this constructor, before any subclass field initializers have
        // run. The finally block opens the condition variable even if createHandler or buildPlayer
        // throws, so threads waiting in waitUntilConstructorFinished are released while the
        // exception still propagates.
        try {
            //初始化线程
            createHandler(builder.looper);
            //实例化播放器
            buildPlayer();
        } finally {
            //执行完毕后解除阻塞 主线程
            mConditionVar.open();
        }

    }

    /**
     * A null looper leaves mEventHandler null, so subclasses must cope with having no handler.
     */
    protected void createHandler(Looper looper) {
        if (looper != null) {
            mEventHandler = new Handler(looper);
        }
    }

    /**
     * @Description: 子类实现该方法 构建播放器实例.
     */
    protected abstract void buildPlayer();

    /**
     * Resolves the Uri to a path with ToolUtils, then asks ProxyCacheUtils for a proxy URL,
     * passing null for both extra arguments. It logs the path and the proxy URL together.
     */
    protected String getProxyUrl(Uri uri) {
        String videoPath = ToolUtils.getVideoPath(mContext, uri);
        String proxyUrl = ProxyCacheUtils.getProxyUrl(videoPath, null, null);
        Logger.i(TAG, dumpBuffer,"原url:",videoPath," --> proxyUrl:",proxyUrl);
        return proxyUrl;
    }

    /**
     * Returns the proxy's percentage only while caching is enabled, and 0 in every other case.
     */
    protected float getCachePercent() {
        if (localCacheProxy.isEnable()) {
            return localCacheProxy.getCachePercent();
        } else return 0;
    }


    /**
     * Stores the state only. No listener is notified from here.
     */
    protected void setState(int playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * @return int
     * @Description: 播放器状态
     */
    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Blocks until the constructor's finally block opens mConditionVar. After that it fails if
     * release has already run, so callers get an error instead of using a released player.
     */
    protected final void waitUntilConstructorFinished() {
        // 阻塞直到构造函数执行完毕并解除阻塞
        mConditionVar.block();
        Assertions.checkState(!released, "Player 已被 release");
    }

    protected final void untilSurfaceReady() {
        pendingPrepare.set(true);
    }

    /**
     * @Description: 当视频的 Surface 可用时触发回调
     */

    @Override
    public void onSurfaceAvailable(@Nullable Surface surface, int width, int height) {
        // Logs the surface's hashCode, or null, as a short identity for the surface.
        Logger.w(TAG, dumpBuffer,"setVideoSurface--->", surface == null ? null : surface.hashCode(),
                "  width:", width, " height:", height);
    }

    /**
     * @Description: 当视频的 Surface 大小发生改变时触发回调
     */
    @Override
    public void onSurfaceChanged(int width, int height) {

    }

    /**
     * @Description: 设置 Surface 加 surfaceAvailable 方法回调,
     * @Description: width、height 为 Surface 的宽高, forceKeepCurrentFrame 是否保留画布最后一帧画面
     */
    @Override
    public void setVideoSurface(@Nullable Surface surface, int width, int height,
                                boolean forceKeepCurrentFrame) {
        // Each surface method checks for null because release sets surfaceLifeCycle to null. After
        // release, all of these calls do nothing.
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoSurface(surface, width, height, forceKeepCurrentFrame);
        }
    }

    /**
     * @Description: 给播放器设置 SurfaceHolder 对象再由它的 lifeCycle 对象进行管理
     */
    @Override
    public void setVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder, int width, int height) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoSurfaceHolder(surfaceHolder, width, height);
        }
    }

    /**
     * @Description: 给播放器设置设置 SurfaceView 对象再由它的 lifeCycle 对象进行管理.
     */
    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoSurfaceView(surfaceView);
        }
    }

    /**
     * @Description: 设置 TextureView 对象再由它的 lifeCycle 对象进行管理.
     */
    @Override
    public void setVideoTextureView(@Nullable TextureView textureView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoTextureView(textureView);
        }

    }

    /**
     * @Description: 清空选择的 Surface对象.
     */
    @Override
    public void clearVideoSurface() {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurface();
        }
    }

    /**
     * @Description: 清空选择的 Surface 对象.
     */

    @Override
    public void clearVideoSurface(@Nullable Surface surface) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurface(surface);
        }

    }

    /**
     * @Description: 清空选择的 SurfaceHolder 对象.
     */
    @Override
    public void clearVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurfaceHolder(surfaceHolder);
        }
    }

    /**
     * @Description: 清空选择的 SurfaceView 对象.
     */
    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurfaceView(surfaceView);
        }
    }

    /**
     * @Description: 清空选择的 TextureView 对象.
     */
    @Override
    public void clearVideoTextureView(@Nullable TextureView textureView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoTextureView(textureView);
        }

    }

    // Lifecycle
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    /**
     * onStart, onResume, onPause and onStop only log. Playback is not paused or resumed from the
     * host lifecycle here.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onStart--------------");

    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onResume--------------");

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onPause--------------");

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onStop--------------");

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onDestroy--------------");
        // Only detaches the observer. It does not release the player.
        if (lifecycleOwner != null)
            lifecycleOwner.getLifecycle().removeObserver(this);
    }



    /**
     * The base version only logs the new network flag. Subclasses can override it to react to the
     * change.
     */
    protected void onNetworkTypeChanged(int networkType, String networkFlag) {
        Logger.i(TAG, dumpBuffer,"当前网络连接--->", networkFlag);
    }

    /**
     * @Description: 输出播放器初始化信息
     */
    protected void logPlayerInfo(Context context) {
        // Indexes 0 and 1 are printed as megabytes. Index 2 is formatted by
        // Formatter.formatFileSize, so it is a byte count.
        long[] memoryClass = ToolUtils.getAppMemoryClass(context);
        Log.i(TAG, "Init " + Integer.toHexString(System.identityHashCode(this))
                + " [" + "PlayerLib/0.1.0" + "] [" + Util.DEVICE_DEBUG_INFO + "] ["
                + memoryClass[0] + "MB" + "/" + memoryClass[1] + "MB" + "] " + "totalMem:" + Formatter.formatFileSize(context, memoryClass[2]));
    }

    /**
     * @Description: 输出播放器释放信息
     */
    protected void logPlayerReleaseInfo() {
        Log.i(TAG, "Release " + Integer.toHexString(System.identityHashCode(this)) + " [" + "PlayerLib/0.1.0" + "]" +
                " [" + Util.DEVICE_DEBUG_INFO + "]" + "[" + PlayerLibraryInfo.registeredModules() + "]");
    }

    /**
     * @param condition  wait 时监听是否达成条件
     * @param timeoutMs  毫秒
     * @Description: 等待条件达成或超时，期间不响应中断
     */
    protected synchronized void waitUninterruptibly(Supplier<Boolean> condition, long timeoutMs) {
        // This method is synchronized so that wait can release and reacquire this object's
        // monitor. The loop checks the condition again after each wake-up and recomputes the
        // remaining time from elapsedRealtime. For example, with timeoutMs 1000 and a wake at 300
        // ms while the condition is false, remaining becomes 700 and it waits again. A timeoutMs
        // of 0 or less returns without waiting.
        long startTimeMs = SystemClock.elapsedRealtime();
        long timeoutRemainingMs = timeoutMs;
        boolean wasInterrupted = false;
        while (!condition.get() && timeoutRemainingMs > 0) {
            try {
                Logger.d(TAG,"Wait for the player to release");
                // Returns on notify, on timeout, or spuriously, which is why the condition is
                // checked in a loop.
                wait(timeoutRemainingMs);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait. It is only recorded.
                wasInterrupted = true;
            }
            //更新 等待超时的剩余时间
            timeoutRemainingMs = startTimeMs + timeoutMs - SystemClock.elapsedRealtime();
        }


        if (wasInterrupted) {
            // Restores the interrupt flag that the catch cleared, so the caller still sees the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * @Description:  播放器释放时需调用
     */
    @Override
    public void release() {
        // 更新播放状态
        playbackState = Player.STATE_IDLE;
        //更新释放状态
        released = true;
        //释放surface
        if (surfaceLifeCycle != null) {
            // The surface lifecycle is released before the reference is dropped. A second release
            // skips this block but still logs release info.
            surfaceLifeCycle.release();
            surfaceLifeCycle = null;
        }
        mVideoInfo = null;
        logPlayerReleaseInfo();
    }

}
