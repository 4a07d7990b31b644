/*
 * Checks that a MediaDataSource keeps its URI, MIME type, headers and subtitle title through a
 * Parcel, that playbackConfiguration compares by value, and how Player.PositionInfo formats times
 * and the buffered fraction.
 */
package com.ts.lib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaDataSourceTest {

    private static MediaDataSource roundTrip(MediaDataSource source) {
        // Writes, rewinds and reads back through a real Parcel, so the parcelling code and its
        // CREATOR both run; the class's own loader is needed to find MediaDataSource.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(source, 0);
        parcel.setDataPosition(0);
        MediaDataSource copy = parcel.readParcelable(MediaDataSource.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        Map<String, String> headers = Collections.singletonMap("Referer", "http://example.test/");
        MediaDataSource source = new MediaDataSource.Builder()
                .setUri("http://example.test/a.m3u8")
                .setMimeType("application/x-mpegURL")
                .setHeaders(headers)
                .setSubtitleConfig(new MediaDataSource.SubtitleConfig.Builder().setTopTitle("Title").build())
                .build();

        MediaDataSource copy = roundTrip(source);

        assertEquals(source.playbackConfiguration, copy.playbackConfiguration);
        assertEquals(headers, copy.playbackConfiguration.headers);
        assertEquals("Title", copy.subtitleConfig.topTitle);

        MediaDataSource bare = roundTrip(MediaDataSource.fromUri("file:///sdcard/a.mp4", "T"));
        assertNull(bare.playbackConfiguration.headers);
        assertNull(bare.playbackConfiguration.mimeType);
        assertEquals("T", bare.subtitleConfig.topTitle);
        // A parcelled source equals a fresh one built from the same URI, so equals compares
        // values, with null headers and MIME type on both sides.
        assertEquals(MediaDataSource.fromUri("file:///sdcard/a.mp4").playbackConfiguration, bare.playbackConfiguration);
        assertNotEquals(source.playbackConfiguration, bare.playbackConfiguration);
    }

    @Test
    public void positionInfoFormatsRoundedTimesAndBufferedFraction() {
        Player.PositionInfo info = new Player.PositionInfo();
        info.currentPositionMs = 1499;
        info.durationMs = 3725000;
        // 1499 ms shows as 1 s and 1500 ms, below, as 2 s, so times are rounded, not truncated.
        // 3,725,000 ms is 1 h 2 min 5 s, and hours appear only when there are any.
        assertEquals("00:01", info.formatCurrentPositionElapsedTime());
        assertEquals("1:02:05", info.formatDurationTime());
        assertEquals("00:02", info.formatElapsedTime(1500));
        assertEquals(0f, info.getBufferedPercentage(), 0f);
        info.bufferedPositionMs = 931250;
        // 931,250 / 3,725,000 = 0.25, so the result is a fraction of the duration from 0 to 1.
        assertEquals(0.25f, info.getBufferedPercentage(), 1e-6f);
        info.durationMs = 0;
        // A zero duration gives 0 instead of a division by zero.
        assertEquals(0f, info.getBufferedPercentage(), 0f);
    }
}
