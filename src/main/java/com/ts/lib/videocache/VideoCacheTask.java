/*
 * Tracks one URL's cache file and runs its background download. The proxy server reads the length,
 * the cached spans and the file through the synchronized queries. run, queued on the manager's
 * executor, learns the length, and download then fills the gaps one origin request at a time,
 * recording each write with addSpan. pause, resume, stop and seekTo only set flags under the
 * object's lock, and the download checks those flags after every buffer and before each request.
 */
package com.ts.lib.videocache;

import androidx.core.util.Consumer;

import com.ts.lib.common.Logger;
import com.ts.lib.videocache.common.VideoCacheConfig;
import com.ts.lib.videocache.listener.IVideoCacheListener;
import com.ts.lib.videocache.model.VideoCacheInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cache entry of one URL: its file, the byte spans of it that are cached, and the download that
 * fills the gaps, from a start position on and then from the beginning. A file cached in full is
 * renamed from "md5.part" to "md5.video".
 */
final class VideoCacheTask {
    private static final String TAG = "TS/videocache";

    final String url;
    final String md5;
    /**
     * Volatile, so a map set by another thread is seen by open on the download and server threads.
     */
    volatile Map<String, String> headers = Collections.emptyMap();
    private final VideoProxyCacheManager manager;
    /** Cached spans, start to end (exclusive), merged so that no two touch. */
    private final TreeMap<Long, Long> spans = new TreeMap<>();
    /**
     * Stays at -1 until the length is known, and remains -1 when the origin gives none; then the
     * server relays the origin and run reports the cache forbidden.
     */
    private long totalSize = -1;
    private String mimeType;
    /**
     * running means a run is queued or active; paused, stopped and restart are requests that the
     * download polls. The object's lock guards all four.
     */
    private boolean running;
    private boolean paused;
    private boolean stopped;
    private boolean restart;
    /**
     * Where the next download pass starts, as set by seekTo; a value at or past totalSize means
     * the beginning.
     */
    private long startPosition;

    VideoCacheTask(VideoProxyCacheManager manager, String url, String md5) {
        this.manager = manager;
        this.url = url;
        this.md5 = md5;
    }

    /**
     * A finished .video file wins; otherwise the .part file is returned, which may not exist yet.
     */
    File file() {
        File finished = new File(manager.getConfig().cacheRootPath, md5 + ".video");
        return finished.exists() ? finished : new File(manager.getConfig().cacheRootPath, md5 + ".part");
    }

    synchronized long getTotalSize() {
        return totalSize;
    }

    synchronized String getMimeType() {
        return mimeType;
    }

    /**
     * Learns the length and type, from a finished file or from the origin.
     *
     * @return the origin's status code, 200 when nothing was asked of it
     */
    synchronized int prepareInfo() throws IOException {
        File file = file();
        // A finished file needs no request: its length is the total, and the whole file is one
        // cached span.
        if (totalSize < 0 && file.getName().endsWith(".video")) {
            totalSize = file.length();
            addSpan(0, totalSize);
        }
        if (totalSize >= 0) {
            return 200;
        }
        HttpURLConnection connection = open(0);
        try {
            int code = connection.getResponseCode();
            String contentRange = connection.getHeaderField("Content-Range");
            if (code == 206 && contentRange != null && contentRange.lastIndexOf('/') > 0) {
                String total = contentRange.substring(contentRange.lastIndexOf('/') + 1);
                totalSize = "*".equals(total) ? -1 : Long.parseLong(total);
            } else if (code == 200) {
                totalSize = connection.getContentLengthLong();
            }
            // Any other status leaves totalSize at -1, and the code is returned for the caller to
            // judge.
            mimeType = connection.getContentType();
            return code;
        } finally {
            connection.disconnect();
        }
    }

    /** A request to the origin for the bytes from the position on, with the URL's headers. */
    HttpURLConnection open(long from) throws IOException {
        VideoCacheConfig config = manager.getConfig();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(config.connTimeOut);
        connection.setReadTimeout(config.readTimeOut);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Always asks for a range, even from 0, so that a 206 reply carries the total in
        // Content-Range.
        connection.setRequestProperty("Range", "bytes=" + from + "-");
        return connection;
    }

    /** The body from the position on, skipping to it where the origin ignored the range. */
    static InputStream body(HttpURLConnection connection, long from) throws IOException {
        InputStream in = connection.getInputStream();
        // A 200 reply starts at byte 0 whatever was asked, so the bytes before from are read and
        // dropped; from 5000 on a 200 reply skips 5000 bytes.
        long toSkip = connection.getResponseCode() == 200 ? from : 0;
        while (toSkip > 0) {
            long skipped = in.skip(toSkip);
            if (skipped <= 0) {
                throw new IOException("origin body ends before " + from);
            }
            toSkip -= skipped;
        }
        return in;
    }

    /** The end of the cached span holding the position, or the position when it is not cached. */
    synchronized long cachedEnd(long position) {
        Map.Entry<Long, Long> span = spans.floorEntry(position);
        // With spans {0→100}, position 50 gives 100, and position 100, the exclusive end, gives
        // 100, meaning not cached.
        return span != null && span.getValue() > position ? span.getValue() : position;
    }

    /** Where the next cached span after the position starts, or the total size. */
    synchronized long nextCachedStart(long position) {
        Long start = spans.higherKey(position);
        // With no later span, the gap runs to the end of the file.
        return start != null ? start : totalSize;
    }

    /**
     * Widens the new span over any span it overlaps or touches: {0→100, 200→300} plus 100 to 200
     * becomes {0→300}.
     */
    private synchronized void addSpan(long start, long end) {
        Map.Entry<Long, Long> lower = spans.floorEntry(start);
        // A lower span that ends at or after start absorbs the new span, so start moves back to
        // that span's start.
        if (lower != null && lower.getValue() >= start) {
            start = lower.getKey();
        }
        // Every span that starts within the new one is merged and removed, and the end becomes the
        // furthest end seen.
        for (Map.Entry<Long, Long> span; (span = spans.ceilingEntry(start)) != null && span.getKey() <= end; ) {
            end = Math.max(end, span.getValue());
            spans.remove(span.getKey());
        }
        spans.put(start, end);
    }

    synchronized VideoCacheInfo info() {
        long cached = 0;
        for (Map.Entry<Long, Long> span : spans.entrySet()) {
            // The sum of the span lengths; spans never overlap, so no byte is counted twice.
            cached += span.getValue() - span.getKey();
        }
        return new VideoCacheInfo(url, cached, totalSize);
    }

    synchronized void start() {
        // Returns at once while a run is active; the flags are reset only when a new run is
        // queued.
        if (running) {
            return;
        }
        running = true;
        stopped = false;
        paused = false;
        manager.executor.execute(this::run);
    }

    synchronized void pause() {
        paused = true;
    }

    synchronized void resume() {
        paused = false;
        // Wakes the download if it is waiting in its paused loop.
        notifyAll();
    }

    synchronized void stop() {
        stopped = true;
        // Wakes a paused download so it sees the stop; a running one stops after its current
        // buffer.
        notifyAll();
    }

    /** Goes on downloading from the position. */
    synchronized void seekTo(long position) {
        // The download breaks off after its current buffer and opens a new request from here, or
        // from the end of the cached span that holds this position.
        startPosition = position;
        restart = true;
    }

    private void run() {
        try {
            int code = prepareInfo();
            // A status of 400 or more ends the run with that code; an unknown length means the
            // origin can't be cached by spans.
            if (code >= 400) {
                dispatch(listener -> listener.onCacheError(info(), code));
            } else if (getTotalSize() < 0) {
                dispatch(listener -> listener.onCacheForbidden(info()));
            } else {
                dispatch(listener -> listener.onCacheStart(info()));
                download();
            }
        } catch (IOException | InterruptedException e) {
            // Failures of the origin or the file, and an interrupted wait, end the run with code
            // -1.
            Logger.w(TAG, "cache task of " + url + " failed: " + e);
            dispatch(listener -> listener.onCacheError(info(), -1));
        } finally {
            // Cleared however run ends, so a later start can queue a new run.
            synchronized (this) {
                running = false;
            }
        }
    }

    private void download() throws IOException, InterruptedException {
        File part = new File(manager.getConfig().cacheRootPath, md5 + ".part");
        while (true) {
            long position;
            synchronized (this) {
                // Waits here while paused; resume and stop wake it.
                while (paused && !stopped) {
                    wait();
                }
                if (stopped) {
                    return;
                }
                restart = false;
                // Skips what is already cached from the start position; with startPosition 0 and
                // bytes 0 to 400 cached out of 1000, the download begins at 400.
                position = cachedEnd(startPosition < totalSize ? startPosition : 0);
                // When nothing is left after the start position, it looks again from the
                // beginning, so gaps before a seek point get filled too.
                if (position >= totalSize) {
                    position = cachedEnd(0);
                }
                // Still being at the end means every byte is cached.
                if (position >= totalSize) {
                    break;
                }
            }
            part.getParentFile().mkdirs();
            HttpURLConnection connection = open(position);
            try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                int code = connection.getResponseCode();
                if (code >= 400) {
                    dispatch(listener -> listener.onCacheError(info(), code));
                    return;
                }
                // Sizes the part file to the full length, so a write at any offset lands at its
                // place in the file.
                out.setLength(totalSize);
                InputStream in = body(connection, position);
                long from = position;
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // Seeks before each write, since the position is tracked here and not by the
                    // file.
                    out.seek(position);
                    out.write(buffer, 0, read);
                    addSpan(position, position + read);
                    position += read;
                    dispatch(listener -> listener.onCacheProgress(info()));
                    synchronized (this) {
                        // Ends this request after the buffer when asked to pause, stop or restart,
                        // or when it reaches bytes already cached; the outer loop then picks the
                        // next gap.
                        if (paused || stopped || restart || cachedEnd(position) > position) {
                            break;
                        }
                    }
                }
                // An empty reply would make the outer loop ask for the same position forever, so
                // it ends the run with an error instead.
                if (position == from) {
                    throw new IOException("origin sent nothing from " + from);
                }
            } finally {
                connection.disconnect();
            }
        }
        // Only a complete download gets here; after the rename, file() and prepareInfo treat the
        // file as finished.
        if (part.exists() && !part.renameTo(new File(part.getParentFile(), md5 + ".video"))) {
            throw new IOException("can't rename " + part);
        }
        dispatch(listener -> listener.onCacheFinished(info()));
        // Trims the cache once another file is complete.
        manager.trimCache();
    }

    private void dispatch(Consumer<IVideoCacheListener> event) {
        // The listeners are looked up anew for each event and called on the executor thread that
        // runs this task.
        for (IVideoCacheListener listener : manager.listenersOf(url)) {
            event.accept(listener);
        }
    }
}
