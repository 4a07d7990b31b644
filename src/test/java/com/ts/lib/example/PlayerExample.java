/*
 * Shows the order an app uses: build with enableCache, add a listener, then setDataSource, prepare
 * and play, and release once playback is over. onCompletion and onError set the same flag, so the
 * wait ends on either outcome.
 */
package com.ts.lib.example;

import com.ts.lib.TestOrigin;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.Player;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.player.model.VideoSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: builds a player with the local cache on, plays the URI given as -Dexample.uri to
 * its end while printing the listener events, and releases it. Robolectric is the device. The
 * normal test run leaves it out; README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws Exception {
        String uri = System.getProperty("example.uri");
        TsPlayer player = new TsPlayer.Builder(RuntimeEnvironment.getApplication()).enableCache().build();
        // A one-element array so the anonymous listener can change it; waitUntil reads it again
        // after each looper step.
        boolean[] ended = {false};
        player.addListener(new Player.PlayerListener() {
            public void onPrepared() {
                System.out.println("prepared, duration " + player.getDuration() + " ms");
            }

            public void onProgressChanged(Player.PositionInfo position) {
                System.out.println("progress " + position.formatCurrentPositionElapsedTime() + " / "
                        + position.formatDurationTime() + ", buffered " + position.getBufferedPercentage());
            }

            public void onInfo(int what, int extra) {
                System.out.println("info " + what);
            }

            public void onVideoSizeChanged(VideoSize videoSize) {
                System.out.println("video size " + videoSize.width + "x" + videoSize.height);
            }

            public void onCompletion() {
                System.out.println("completion");
                ended[0] = true;
            }

            public void onError(int what, String extra) {
                System.out.println("error " + what + ": " + extra);
                ended[0] = true;
            }
        });
        player.setDataSource(MediaDataSource.fromUri(uri));
        player.prepare();
        player.play();
        // Ten minutes of wall clock; if neither callback arrives by then, waitUntil throws
        // AssertionError.
        TestOrigin.waitUntil(() -> ended[0], 600_000);
        // Reached after completion or an error, but not after a timeout, which skips release.
        player.release();
        System.out.println("released");
    }
}
