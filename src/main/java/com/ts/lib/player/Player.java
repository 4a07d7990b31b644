package com.ts.lib.player;

import android.text.format.DateUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.FloatRange;
import androidx.annotation.IntDef;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ts.lib.player.model.VideoSize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: Player 为 TSLib 的核心 API 接口, 主要职责为音视频的解码以及处理其他事务.
 */
public interface Player {

    /**
     * @Description:  播放状态
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_IDLE, STATE_PREPARED, STATE_BUFFERING, STATE_READY, STATE_PLAYING, STATE_SEEKING, STATE_PAUSE, STATE_ENDED})
    @interface State {
    }

    /**
     * The player does not have any media to play.
     * 播放器未准备好
     */
    int STATE_IDLE = 1;
    /**
     * The player is preparing to play
     * 播放器准备好了
     */
    int STATE_PREPARED = 2;
    /**
     * The player is buffering.
     * 播放器缓冲中
     */
    int STATE_BUFFERING = 3;
    /**
     * The player has buffering and ready to play
     * 缓冲完成，已做好播放准备
     */
    int STATE_READY = 4;
    /**
     * The player is playing
     * 播放中
     */
    int STATE_PLAYING = 5;
    /**
     * The player is seeking
     * 当进度条发生改变时，播放器处于搜索状态
     */
    int STATE_SEEKING = 6;
    /**
     * The player is pause
     * 暂停状态
     */
    int STATE_PAUSE = 7;
    /**
     * The player has finished playing the media.
     * 播放完成
     */
    int STATE_ENDED = 8;

    /**
     * @Description:  循环播放 Defines REPEAT_MODE_
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
    @IntDef({REPEAT_MODE_OFF, REPEAT_MODE_ONE})
    @interface RepeatMode {
    }

    /**
     * Does not repeat the current media
     * 不循环播放（默认）
     */
    int REPEAT_MODE_OFF = 0;

    /**
     * Loop the current media
     * 循环播放
     */
    int REPEAT_MODE_ONE = 1;

    /**
     * @Description:  播放器seek的模式
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.LOCAL_VARIABLE, ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @IntDef({CLOSEST_SYNC, EXACT, PREVIOUS_SYNC, NEXT_SYNC})
    @interface SeekType {
    }

    /**
     * The closest sync point has the nearest timestamp to the seek position.
     */
    int CLOSEST_SYNC = 0;
    /**
     * Exact seek
     */
    int EXACT = 1;
    /**
     * 上一个关键帧
     * The previous sync point. The data buffered within the player before jumping to the previous
     * sync point does not need to be released.
     * 跳转到上一个同步点 之前缓冲的数据无需释放。
     */
    int PREVIOUS_SYNC = 2;
    /**
     * 下一个关键帧
     * The next sync point. The data buffered within the player before jumping to the next sync point
     * does not need to be released.
     * 跳转到下一个同步点 之前缓冲的数据无需释放。
     */
    int NEXT_SYNC = 3;


    /**
     * @Description:  播放进度信息（默认刷新间隔500ms）
     */
    final class PositionInfo {
        /**
         * Default refresh interval in milliseconds, used until setIntervalTimeMs is called.
         */
        static final long DEFAULT_INTERVAL = 500; //ms
        /**
         * One builder is reused by every format call, so one instance should not be formatted from
         * several threads at once.
         */
        private StringBuilder strBuilder = new StringBuilder(16);
        //当前播放位置时间
        public long currentPositionMs;
        //当前已缓冲位置时间
        public long bufferedPositionMs;
        //当前视频时长
        public long durationMs;
        //刷新时间
        private long intervalTimeMs = DEFAULT_INTERVAL; //ms

        public long getIntervalTimeMs() {
            return intervalTimeMs;
        }

        /**
         * The 100 to 1000 range is a lint hint only; no value is checked or clamped here.
         */
        public void setIntervalTimeMs(@IntRange(from = 100, to = 1000) long intervalTimeMs) {
            this.intervalTimeMs = intervalTimeMs;
        }

        /**
         * @Description: 当前播放进度
         */
        public String formatCurrentPositionElapsedTime() {
            // Milliseconds are rounded to the nearest second before formatting. 1499 ms gives
            // "00:01", 1500 ms gives "00:02", and 3725000 ms gives "1:02:05".
            return DateUtils.formatElapsedTime(strBuilder, Math.round(currentPositionMs / 1000.0F));
        }

        /**
         * @Description: 总时长
         */
        public String formatDurationTime() {
            return DateUtils.formatElapsedTime(strBuilder, Math.round(durationMs / 1000.0F));
        }

        /**
         * @Description: 已缓冲进度
         */
        public String formatBufferedTime() {
            return DateUtils.formatElapsedTime(strBuilder, Math.round(bufferedPositionMs / 1000.0F));
        }

        /**
         * @Description:  格式化时间String
         */
        public String formatElapsedTime(long elapsedMilliseconds) {
            // Applies the same rounding to the nearest second as the other format methods.
            return DateUtils.formatElapsedTime(strBuilder, Math.round(elapsedMilliseconds / 1000.0F));
        }

        /**
         * @Description:  视频已加载的百分比
         */
        public float getBufferedPercentage() {
            // Returns a fraction from 0 to 1 rather than a percentage: 30000 ms buffered of 120000
            // ms gives 0.25. The zero checks return 0 instead of NaN or Infinity from a zero
            // duration.
            if (bufferedPositionMs == 0 || durationMs == 0)
                return 0.0f;
            else return (float) bufferedPositionMs / durationMs;
        }

        @Override
        public String toString() {
            // Includes the refresh interval, so a logged instance shows its full state.
            return "PositionInfo{" + "currentPositionMs=" + currentPositionMs + ", bufferedPositionMs=" + bufferedPositionMs + ", durationMs=" + durationMs + ", intervalTimeMs=" + intervalTimeMs + '}';
        }
    }

    /**
     * @Description:  播放器回调接口
     */
    interface PlayerListener {
        /**
         * @Description:  当信息准备完毕
         */
        default void onPrepared() {

        }

        /**
         * @Description:  播放完成
         */
        default void onCompletion() {
        }

        /**
         * @Description:  当播放器的视频尺寸发生变化时
         */
        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        /**
         * @Description:  当播放进度改变时将触发此方法
         */
        default void onProgressChanged(PositionInfo newPosition) {
        }


        /**
         * @Description: 当网络连接发生改变
         */
        @Deprecated
        default void onNetworkTypeChanged(int networkType, String networkFlag) {
        }


        /**
         * @Description: 当播放器信息发生改变
         */
        default void onInfo(int what, int extra) {
        }

        /**
         * @Description:   当播放错误
         */
        default void onError(int what, String extra) {
        }


    }

    /**
     * @Description: 使用 Surface, SurfaceHolder, SurfaceView 和 TextureView 连接到播放器
     */
    interface VideoSurface {
        /**
         * @Description:   设置 Surface 加 surfaceAvailable 方法回调,
         *       width、height 为 Surface 的宽高,
         *       forceKeepCurrentFrame 是否保留最后一帧画面
         */
        void setVideoSurface(@Nullable Surface surface, int width, int height, boolean forceKeepCurrentFrame);

        /**
         * @Description:  给播放器设置 SurfaceHolder 对象再由它的 lifeCycle 对象进行管理
         */
        void setVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder, int width, int height);

        /**
         * @Description:  给播放器设置设置 SurfaceView 对象再由它的 lifeCycle 对象进行管理
         */
        void setVideoSurfaceView(@Nullable SurfaceView surfaceView);

        /**
         * @Description:  设置 TextureView 对象再由它的 lifeCycle 对象进行管理
         */
        void setVideoTextureView(@Nullable TextureView textureView);

        /**
         * The clear methods mirror the setters, one per kind of video output. BasePlayer forwards
         * each to its surface lifecycle and ignores them after release.
         */
        void clearVideoSurface();

        void clearVideoSurface(@Nullable Surface surface);

        void clearVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder);

        void clearVideoSurfaceView(@Nullable SurfaceView surfaceView);

        void clearVideoTextureView(@Nullable TextureView textureView);
    }


    /**
     * @Description: 给播放器设置播放数据源
     */
    void setDataSource(@NonNull MediaDataSource dataSource);

    /**
     * @Description: 添加播放监听器
     */
    void addListener(PlayerListener listener);

    /**
     * @Description: 移除播放监听器
     */
    void removeListener(PlayerListener listener);


    /**
     * @Description: 播放器准备
     */
    void prepare();

    /**
     * @Description:  播放
     */
    void play();

    /**
     * @param playWhenReady true prepare后直接播放 false只执行prepare
     * @Description: 设置播放模式
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * @Description:   当前的播放模式 PlayWhenReady 是否为true
     */
    boolean getPlayWhenReady();

    /**
     * @return boolean
     * @Description: 播放器是否正在播放
     */
    boolean isPlaying();

    /**
     * @Description:   暂停播放
     */
    void pause();

    /**
     * @Description:   停止播放
     */
    void stop();

    /**
     * @Description:   当前的播放位置
     */
    long getCurrentPosition();

    /**
     * @Description:  获取已经被缓冲的位置
     */
    long getBufferedPosition();

    /**
     * @Description:   获取播放器配置好的视频时长
     */
    long getDuration();


    /**
     * @Description: 设置循环播放
     */
    void setRepeatMode(@RepeatMode int repeatMode);

    /**
     * @Description: 获取当前循环播放模式
     */
    @RepeatMode
    int getRepeatMode();

    /**
     * @Description:  设置播放器针对seek操作的 Mode
     */
    void setSeekType(@SeekType int seekType);


    /**
     * @Description:   播放器 Seek 到指定位置
     */
    void seekTo(@IntRange(from = 0) long positionMs);

    /**
     * @Description:  设置音量
     */
    void setVolume(@FloatRange(from = 0, to = 1.0) float volume);

    /**
     * @Description:  获取当前音量
     */
    @FloatRange(from = 0, to = 1.0)
    float getVolume();

    /**
     * @Description:   设置播放倍速
     */
    void setSpeed(@FloatRange(from = 0.2f, to = 2.0) float speed);

    /**
     * @return float
     * @Description: 当前播放倍速
     */
    float getSpeed();

    /**
     * @return int
     * @Description: 当前播放状态
     */
    @State
    int getPlaybackState();

    /**
     * @Description:  释放播放器
     */
    void release();



}
