/*
 * Adapts ExoPlayer to the library's BasePlayer. Calls are forwarded to one ExoPlayer built on the
 * event handler's looper, and EventListener turns ExoPlayer's callbacks into BasePlayer states and
 * PlayerListener events. setDataSource routes http and https sources through the local cache proxy
 * when the proxy is enabled, and it clears the prepared flag so the next READY is reported as
 * onPrepared. While playback runs, a self-reposting progress task reports the position, buffered
 * position and duration. release tears down the progress loop, the listeners, the proxy and
 * ExoPlayer before BasePlayer's own release.
 */
package com.ts.lib.exo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.model.VideoInfo;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.BasePlayer;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.player.model.VideoSize;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ExoPlayer engine. Its calls are made on the builder's looper, and listeners are called there.
 */
public class TsExoPlayer extends BasePlayer {

    static {
        // Runs when the class loads, so the module is listed in PlayerLibraryInfo before the first
        // player of this kind is built.
        PlayerLibraryInfo.registerModule("ts.exo");
    }

    // Set in buildPlayer, which runs in BasePlayer's constructor: these fields have no initializer,
    // which would overwrite them afterwards.
    private ExoPlayer exoPlayer;
    /**
     * False from each setDataSource until the first READY; it decides whether READY means prepared
     * and whether BUFFERING is reported.
     */
    private boolean prepared;
    /**
     * Set when a BUFFERING_START was sent, so that READY sends exactly one matching BUFFERING_END.
     */
    private boolean buffering;

    /**
     * Copy-on-write, so a listener can remove itself from inside a callback.
     */
    private final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One shared Runnable, so removeCallbacks can find and drop pending progress posts.
     */
    private final Runnable progressAction = this::updateProgress;

    public TsExoPlayer(TsPlayer.Builder builder) {
        super(builder);
    }

    @Override
    protected void buildPlayer() {
        // BasePlayer may already have set a handler; otherwise one is made on the calling thread's
        // looper, or on the main looper.
        if (mEventHandler == null) {
            mEventHandler = new Handler(Util.getCurrentOrMainLooper());
        }
        // ExoPlayer is bound to the handler's looper, so its callbacks, and the listener events
        // they raise, run on that thread.
        exoPlayer = new ExoPlayer.Builder(mContext).setLooper(mEventHandler.getLooper()).build();
        exoPlayer.addListener(new EventListener());
    }

    @Override
    public void setDataSource(@NonNull MediaDataSource dataSource) {
        waitUntilConstructorFinished();
        MediaDataSource.PlaybackConfiguration config = dataSource.playbackConfiguration;
        // Keeps the URI as it was given, before any rewrite to the proxy.
        mVideoInfo = new VideoInfo(config.uri.toString(), config.mimeType);
        Uri uri = config.uri;
        // Only remote http and https sources need the proxy; any other scheme switches the need
        // flag off, so isEnable turns false.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            localCacheProxy.need();
        } else {
            localCacheProxy.noNeed();
        }
        if (localCacheProxy.isEnable()) {
            localCacheProxy.init();
            // Hands the origin URL and its headers to the proxy before the player is pointed at
            // the proxy URL.
            localCacheProxy.preloading(uri.toString(), config.headers, null);
            uri = Uri.parse(getProxyUrl(uri));
        }
        // The source's headers also go on ExoPlayer's own HTTP requests, as an empty map when the
        // source has none.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(config.headers != null ? config.headers : Collections.emptyMap());
        // Only sets the source; prepare must still be called to load it.
        exoPlayer.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(mContext, httpFactory))
                .createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(config.mimeType).build()));
        // Cleared after the new source is set, so the source's first READY raises onPrepared
        // again.
        prepared = false;
    }

    @Override
    public void addListener(PlayerListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare() {
        waitUntilConstructorFinished();
        exoPlayer.prepare();
    }

    @Override
    public void play() {
        waitUntilConstructorFinished();
        exoPlayer.play();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        waitUntilConstructorFinished();
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        waitUntilConstructorFinished();
        return exoPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isPlaying() {
        waitUntilConstructorFinished();
        return exoPlayer.isPlaying();
    }

    @Override
    public void pause() {
        waitUntilConstructorFinished();
        exoPlayer.pause();
        // Pausing leaves ExoPlayer in READY with no state callback, and onIsPlayingChanged ignores
        // false, so the paused state is set here.
        setState(STATE_PAUSE);
    }

    @Override
    public void stop() {
        waitUntilConstructorFinished();
        exoPlayer.stop();
    }

    @Override
    public long getCurrentPosition() {
        waitUntilConstructorFinished();
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        waitUntilConstructorFinished();
        return exoPlayer.getBufferedPosition();
    }

    /** 0 while the duration is unknown. */
    @Override
    public long getDuration() {
        waitUntilConstructorFinished();
        long duration = exoPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        waitUntilConstructorFinished();
        // Any value other than REPEAT_MODE_ONE, including an unknown one, turns repeating off.
        exoPlayer.setRepeatMode(repeatMode == REPEAT_MODE_ONE
                ? com.google.android.exoplayer2.Player.REPEAT_MODE_ONE
                : com.google.android.exoplayer2.Player.REPEAT_MODE_OFF);
    }

    @Override
    public int getRepeatMode() {
        waitUntilConstructorFinished();
        // Any ExoPlayer mode other than OFF reads back as REPEAT_MODE_ONE.
        return exoPlayer.getRepeatMode() == com.google.android.exoplayer2.Player.REPEAT_MODE_OFF
                ? REPEAT_MODE_OFF : REPEAT_MODE_ONE;
    }

    @Override
    public void setSeekType(int seekType) {
        waitUntilConstructorFinished();
        switch (seekType) {
            case EXACT:
                exoPlayer.setSeekParameters(SeekParameters.EXACT);
                break;
            case PREVIOUS_SYNC:
                exoPlayer.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
                break;
            case NEXT_SYNC:
                exoPlayer.setSeekParameters(SeekParameters.NEXT_SYNC);
                break;
            default:
                // An unknown seek type falls back to the closest key frame.
                exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        waitUntilConstructorFinished();
        // Set before the seek, so the BUFFERING callback the seek causes leaves STATE_SEEKING in
        // place until READY.
        setState(STATE_SEEKING);
        exoPlayer.seekTo(positionMs);
        if (localCacheProxy.isEnable()) {
            // Passes the new position to the proxy as well.
            localCacheProxy.seekTo(positionMs);
        }
    }

    @Override
    public void setVolume(float volume) {
        waitUntilConstructorFinished();
        exoPlayer.setVolume(volume);
    }

    @Override
    public float getVolume() {
        waitUntilConstructorFinished();
        return exoPlayer.getVolume();
    }

    @Override
    public void setSpeed(float speed) {
        waitUntilConstructorFinished();
        exoPlayer.setPlaybackSpeed(speed);
    }

    @Override
    public float getSpeed() {
        waitUntilConstructorFinished();
        return exoPlayer.getPlaybackParameters().speed;
    }

    @Override
    public void onSurfaceAvailable(@Nullable Surface surface, int width, int height) {
        super.onSurfaceAvailable(surface, width, height);
        // Passed on after BasePlayer has handled it; a null surface detaches the video output.
        exoPlayer.setVideoSurface(surface);
    }

    @Override
    protected void onNetworkTypeChanged(int networkType, String networkFlag) {
        super.onNetworkTypeChanged(networkType, networkFlag);
        // BasePlayer's handling runs first, then each listener gets the same type and name.
        for (PlayerListener listener : listeners) {
            listener.onNetworkTypeChanged(networkType, networkFlag);
        }
    }

    @Override
    public void release() {
        // Stops the progress loop and clears the listeners first, so no progress or state event
        // reaches them while the rest is released.
        mEventHandler.removeCallbacks(progressAction);
        listeners.clear();
        localCacheProxy.releaseCache();
        exoPlayer.release();
        super.release();
    }

    private void updateProgress() {
        // Reads the positions straight from ExoPlayer into the shared positionInfo object, which
        // every listener receives.
        positionInfo.currentPositionMs = exoPlayer.getCurrentPosition();
        positionInfo.bufferedPositionMs = exoPlayer.getBufferedPosition();
        positionInfo.durationMs = getDuration();
        for (PlayerListener listener : listeners) {
            listener.onProgressChanged(positionInfo);
        }
        // Drops any pending post first, so calls from onIsPlayingChanged and STATE_ENDED never
        // leave two loops running. The loop ends by not reposting once playback has stopped.
        mEventHandler.removeCallbacks(progressAction);
        if (exoPlayer.isPlaying()) {
            // Reposts at positionInfo's interval while playback continues; an interval of 500 ms,
            // for example, gives two reports a second.
            mEventHandler.postDelayed(progressAction, positionInfo.getIntervalTimeMs());
        }
    }

    private final class EventListener implements com.google.android.exoplayer2.Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                    // BUFFERING before the first READY is the initial load and is not reported;
                    // after it, a stall or a seek raises BUFFERING_START.
                    if (prepared) {
                        // A seek keeps STATE_SEEKING through its buffering, so only READY replaces
                        // it, with either READY or PAUSE.
                        if (playbackState != STATE_SEEKING) setState(STATE_BUFFERING);
                        buffering = true;
                        for (PlayerListener listener : listeners) {
                            listener.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                        }
                    }
                    break;
                case com.google.android.exoplayer2.Player.STATE_READY:
                    // The first READY after a new source reports prepared exactly once.
                    if (!prepared) {
                        prepared = true;
                        setState(STATE_PREPARED);
                        for (PlayerListener listener : listeners) {
                            listener.onPrepared();
                        }
                    } else {
                        // Later READYs, after buffering or a seek, become ready or paused
                        // according to playWhenReady.
                        setState(exoPlayer.getPlayWhenReady() ? STATE_READY : STATE_PAUSE);
                    }
                    if (buffering) {
                        buffering = false;
                        for (PlayerListener listener : listeners) {
                            listener.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                        }
                    }
                    break;
                case com.google.android.exoplayer2.Player.STATE_ENDED:
                    setState(STATE_ENDED);
                    // A final progress report, so listeners see the end position before
                    // onCompletion.
                    updateProgress();
                    for (PlayerListener listener : listeners) {
                        listener.onCompletion();
                    }
                    break;
                // Covers IDLE, which comes after stop, after an error or before prepare; clearing
                // prepared makes the next READY report onPrepared again.
                default:
                    setState(STATE_IDLE);
                    prepared = false;
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Only the start of playback is handled: false is ignored, pause sets its own state,
            // and the progress loop ends by itself.
            if (isPlaying) {
                setState(STATE_PLAYING);
                updateProgress();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            for (PlayerListener listener : listeners) {
                listener.onInfo(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }

        @Override
        public void onVideoSizeChanged(@NonNull com.google.android.exoplayer2.video.VideoSize videoSize) {
            // Converted to the library's VideoSize, so listeners receive no ExoPlayer type.
            VideoSize size = new VideoSize(videoSize.width, videoSize.height,
                    videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            for (PlayerListener listener : listeners) {
                listener.onVideoSizeChanged(size);
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // The extra text is the error code's name, then the message, then the cause's message
            // in parentheses when there is a cause. Listeners get it alongside ExoPlayer's numeric
            // error code.
            String extra = error.getErrorCodeName() + ": " + error.getMessage()
                    + (error.getCause() != null ? " (" + error.getCause().getMessage() + ")" : "");
            for (PlayerListener listener : listeners) {
                listener.onError(error.errorCode, extra);
            }
        }
    }
}
