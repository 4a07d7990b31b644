/*
 * Robolectric tests of TsPlayer from build to release: engine choice, playing a bundled clip over
 * HTTP from a TestOrigin or from a file, controls and seeking, error texts, a shadow video
 * decoder, the lifecycle, network type events, and playback through the local cache. Every test
 * records the listener callbacks as strings in events and the progress positions in positions,
 * then waits with waitUntil, which turns the main looper where those callbacks arrive. The
 * position asserts rely on the clip lasting 2000 ms with key frames one second apart.
 */
package com.ts.lib.player;

import static com.ts.lib.TestOrigin.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.ts.lib.TestOrigin;
import com.ts.lib.common.util.NetworkTypeObserver;
import com.ts.lib.exo.TsExoPlayer;
import com.ts.lib.ijk.TsIjkPlayer;
import com.ts.lib.player.model.VideoSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TsPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList, so waitUntil's condition can read while callbacks append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Long> positions = new CopyOnWriteArrayList<>();
    private final Player.PlayerListener recorder = new Player.PlayerListener() {
        public void onPrepared() { events.add("prepared"); }
        public void onCompletion() { events.add("completion"); }
        public void onVideoSizeChanged(VideoSize size) { events.add("size " + size.width + "x" + size.height); }
        public void onProgressChanged(Player.PositionInfo info) {
            // The duration in the text lets a test count the progress events that came after the
            // length was known, as "progress 2000".
            events.add("progress " + info.durationMs);
            positions.add(info.currentPositionMs);
        }
        public void onNetworkTypeChanged(int type, String flag) { events.add("network " + flag); }
        public void onError(int what, String extra) { events.add("error " + extra); }
    };

    private static byte[] clip() throws IOException {
        try (InputStream in = TsPlayerTest.class.getResourceAsStream("/clip.mp4")) {
            return in.readAllBytes();
        }
    }

    private String clipFileUri() throws IOException {
        // Written into the app's cache folder so it can be played through a file URI without any
        // origin.
        File file = new File(context.getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), clip());
        return Uri.fromFile(file).toString();
    }

    /**
     * The listener goes on first, so no event from preparing or playing is missed.
     */
    private TsPlayer play(TsPlayer player, MediaDataSource source) {
        player.addListener(recorder);
        player.setDataSource(source);
        player.prepare();
        player.play();
        return player;
    }

    private void waitFor(String event) throws InterruptedException {
        // At most 30 s of wall clock; the list is checked again after each 50 ms looper step.
        waitUntil(() -> events.contains(event), 30_000);
    }

    @Test
    public void buildsTheExoEngineWhichPlaysAClipToItsEndAndReleases() throws Exception {
        try (TestOrigin origin = new TestOrigin(clip(), "video/mp4")) {
            TsPlayer.Builder builder = new TsPlayer.Builder(context);
            TsPlayer player = builder.build();
            assertTrue(player instanceof TsExoPlayer);
            // A builder builds once: building again or enabling the cache after build throws.
            assertThrows(IllegalStateException.class, builder::build);
            assertThrows(IllegalStateException.class, builder::enableCache);
            // Building logs under TS/player, and the first entry starts with "Init ".
            assertTrue(ShadowLog.getLogsForTag("TS/player").get(0).msg.startsWith("Init "));
            // buildTsIjkPlayer loads the Ijk engine class by name, which in tests is TsIjkPlayer.
            TsPlayer ijk = new TsPlayer.Builder(context).buildTsIjkPlayer();
            assertTrue(ijk instanceof TsIjkPlayer);
            ijk.release();

            // The User-Agent set here has to reach every request to the origin, as checked below.
            play(player, new MediaDataSource.Builder().setUri(origin.url("clip.mp4")).setMimeType("video/mp4")
                    .setHeaders(Collections.singletonMap("User-Agent", "ts-test")).build());
            waitFor("completion");

            assertEquals(1, Collections.frequency(events, "prepared"));
            // At least three progress events after the 2000 ms length is known, so progress keeps
            // firing during playback.
            assertTrue(events.toString(), Collections.frequency(events, "progress 2000") >= 3);
            assertEquals(Player.STATE_ENDED, player.getPlaybackState());
            assertEquals(2000, player.getDuration());
            assertEquals(2000, player.getCurrentPosition());
            assertEquals(2000, player.getBufferedPosition());
            assertTrue(origin.userAgents.stream().allMatch("ts-test"::equals));

            player.release();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TS/player");
            // After release, the last log line ends with the engine's name in brackets, here
            // ts.exo.
            assertTrue(logs.get(logs.size() - 1).msg, logs.get(logs.size() - 1).msg.matches("Release .*\\[ts\\.exo]"));
            // Any call after release throws IllegalStateException with a fixed message.
            assertEquals("Player 已被 release", assertThrows(IllegalStateException.class, player::play).getMessage());
        }
    }

    @Test
    public void controlsActOnPlayback() throws Exception {
        TsPlayer player = new TsPlayer.Builder(context).build();
        player.addListener(recorder);
        player.setDataSource(MediaDataSource.fromUri(clipFileUri()));
        player.prepare();
        // prepare without play leaves the player in PREPARED, which the seeks below start from.
        waitFor("prepared");
        assertEquals(Player.STATE_PREPARED, player.getPlaybackState());

        // Key frames are a second apart: the seek types land on them or on the exact position.
        player.setSeekType(Player.PREVIOUS_SYNC);
        player.seekTo(1300);
        // The state turns SEEKING at once and changes back only when the seek completes on the
        // looper.
        assertEquals(Player.STATE_SEEKING, player.getPlaybackState());
        waitUntil(() -> player.getPlaybackState() != Player.STATE_SEEKING, 10_000);
        // With PREVIOUS_SYNC, 1300 ms lands on the key frame at 1000 ms; EXACT, below, reaches
        // 1300.
        assertEquals(1000, player.getCurrentPosition());
        player.setSeekType(Player.EXACT);
        player.seekTo(1300);
        waitUntil(() -> player.getPlaybackState() != Player.STATE_SEEKING, 10_000);
        assertEquals(1300, player.getCurrentPosition());

        player.setVolume(0.5f);
        assertEquals(0.5f, player.getVolume(), 0f);
        player.setSpeed(2f);
        assertEquals(2f, player.getSpeed(), 0f);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        player.setPlayWhenReady(true);
        assertTrue(player.getPlayWhenReady());
        // The change to playing arrives through the looper, so it is waited for instead of read at
        // once.
        waitUntil(player::isPlaying, 10_000);
        assertEquals(Player.STATE_PLAYING, player.getPlaybackState());
        // Looping: the position goes back to the start instead of ending.
        waitUntil(() -> positions.size() > 1 && positions.get(positions.size() - 1) < positions.get(positions.size() - 2), 20_000);
        // With REPEAT_MODE_ONE, reaching the end never fires onCompletion.
        assertFalse(events.contains("completion"));

        player.pause();
        assertFalse(player.isPlaying());
        assertEquals(Player.STATE_PAUSE, player.getPlaybackState());
        player.stop();
        // The change that stop makes arrives on the looper, so the looper is idled before the IDLE
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        player.release();
    }

    @Test
    public void badSourcesEndInReadableErrors() throws Exception {
        // An empty body is enough because the only path used here answers 404 before any body.
        try (TestOrigin origin = new TestOrigin(new byte[0], "video/mp4")) {
            TsPlayer player = play(new TsPlayer.Builder(context).build(), MediaDataSource.fromUri(origin.url("missing")));
            waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("error ")), 10_000);
            // The error text is the engine's error code name followed by its message, which
            // includes the HTTP status.
            assertTrue(events.toString(), events.contains("error ERROR_CODE_IO_BAD_HTTP_STATUS: Source error (Response code: 404)"));

            events.clear();
            // The same player takes a new source after an error, here a file that does not exist.
            play(player, MediaDataSource.fromUri(Uri.fromFile(new File(context.getCacheDir(), "none.mp4"))));
            waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("error ")), 10_000);
            assertTrue(events.toString(), events.get(0).startsWith("error ERROR_CODE_IO_FILE_NOT_FOUND: "));
            // After an error the player is back in IDLE.
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
            player.release();
        }
    }

    @Test
    public void aSurfaceReceivesTheVideoAndItsSizeIsReported() throws Exception {
        // The device's part: an H.264 decoder.
        MediaCodecUtil.clearDecoderInfoCache();
        // Registers a 160x120 AVC decoder on the shadow codec list. The decoder info cache is
        // cleared first so that this codec is seen.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 120);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // 64 KiB input and output buffers; the lambda copies each input buffer to the output
        // unchanged.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));

        TsPlayer player = new TsPlayer.Builder(context).build();
        // The surface is set before play, so the decoder has somewhere to render when the video
        // track starts.
        player.setVideoSurface(new Surface(new SurfaceTexture(0)), 160, 120, false);
        play(player, MediaDataSource.fromUri(clipFileUri()));
        waitFor("size 160x120");
        player.clearVideoSurface();
        player.release();
    }

    @Test
    public void followsItsLifecycleUntilDestroyed() {
        // createUnsafe skips the main-thread checks, so the test can drive the registry directly.
        LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(() -> null);
        // Passing a lifecycle supplier to the builder makes the player register one observer on
        // that lifecycle.
        TsPlayer player = new TsPlayer.Builder(context, () -> lifecycle).build();
        assertEquals(1, lifecycle.getObserverCount());
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // ON_DESTROY removes the observer, and release still works afterwards.
        assertEquals(0, lifecycle.getObserverCount());
        player.release();
    }

    /** A connected network as the device describes it (the shadow leaves its name out). */
    private static NetworkInfo connected(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The listener shows the type name as its flag, as in "network MOBILE", so the name must
        // be present.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void networkChangesReachTheListeners() throws Exception {
        // The observer lives as long as the process; a new test's Application needs a new one.
        ReflectionHelpers.setStaticField(NetworkTypeObserver.class, "instance", null);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before build, so the first event reports MOBILE.
        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, "MOBILE"));

        TsPlayer player = new TsPlayer.Builder(context).build();
        player.addListener(recorder);
        // Idling delivers the first network event to the listener added after build.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("network MOBILE"), events);

        // No active network is reported as OFFLINE. Each change needs a CONNECTIVITY_ACTION
        // broadcast and a looper idle before it reaches the listener.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, "WIFI"));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event per change, none repeated.
        assertEquals(Arrays.asList("network MOBILE", "network OFFLINE", "network WIFI"), events);
        player.release();
    }

    @Test
    public void playsThroughTheLocalCacheAndAgainWithTheOriginStopped() throws Exception {
        String url;
        try (TestOrigin origin = new TestOrigin(clip(), "video/mp4")) {
            url = origin.url("cached.mp4");
            // The first play goes straight to the origin, without the cache.
            BasePlayer direct = (BasePlayer) play(new TsPlayer.Builder(context).build(), MediaDataSource.fromUri(url));
            waitFor("completion");
            // A direct play reports no cache progress.
            assertEquals(0f, direct.getCachePercent(), 0f);
            // The player asks for the whole file, the cache always for a range.
            assertEquals("null", origin.ranges.get(0));
            direct.release();

            origin.ranges.clear();
            events.clear();
            BasePlayer cached = (BasePlayer) play(new TsPlayer.Builder(context).enableCache().build(), MediaDataSource.fromUri(url));
            waitFor("completion");
            // The cache task can finish after playback completes, so 100 is waited for separately.
            waitUntil(() -> cached.getCachePercent() == 100f, 10_000);
            assertFalse(origin.ranges.isEmpty());
            assertTrue(origin.ranges.toString(), origin.ranges.stream().allMatch(range -> range.startsWith("bytes=")));
            // The seek reaches the cache task, which logs the position under TS/cache.
            cached.seekTo(1000);
            assertTrue(ShadowLog.getLogsForTag("TS/cache").stream().anyMatch(log -> log.msg.endsWith("seekTo--->position:1000")));
            cached.release();
        }
        events.clear();
        // The origin is stopped now, so this player on the same URL has to play from the cached
        // files without an error.
        TsPlayer again = play(new TsPlayer.Builder(context).enableCache().build(), MediaDataSource.fromUri(url));
        waitFor("completion");
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
        again.release();
    }
}
