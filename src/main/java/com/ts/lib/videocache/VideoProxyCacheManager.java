/*
 * Keeps a process-wide map of cache tasks keyed by the MD5 of their URL, a set of listeners per
 * raw URL, the thread pool the tasks run on, and the loopback proxy. initProxyConfig has to run
 * first: it sets the config that trimCache and getConfig read, creates the folder, trims it and
 * starts the proxy once. startRequestVideoInfo creates a task on demand. The pause, resume, stop
 * and seek calls hash the URL and do nothing when no task exists. trimCache spares every file
 * whose name begins with the MD5 of a live task or of the playing entry.
 */
package com.ts.lib.videocache;

import com.ts.lib.common.Logger;
import com.ts.lib.videocache.common.VideoCacheConfig;
import com.ts.lib.videocache.listener.IVideoCacheListener;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process's local video cache: one cache task per URL, filled in the background, and a
 * loopback proxy that serves players from it.
 */
public final class VideoProxyCacheManager {
    private static final String TAG = "TS/videocache";
    private static final VideoProxyCacheManager instance = new VideoProxyCacheManager();

    /**
     * Daemon threads, so running cache tasks never keep the JVM alive; the cached pool reuses idle
     * threads and adds new ones as tasks need them.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "video-cache");
        thread.setDaemon(true);
        return thread;
    });
    /** By the MD5 of the URL, as the files are named. */
    private final Map<String, VideoCacheTask> tasks = new ConcurrentHashMap<>();
    /**
     * Keyed by the URL string itself, not its MD5, so listenersOf finds a set only for the exact
     * same string.
     */
    private final Map<String, Set<IVideoCacheListener>> listeners = new ConcurrentHashMap<>();
    /**
     * volatile because initProxyConfig writes it under the instance lock while tasks and proxy
     * threads read it without that lock.
     */
    private volatile VideoCacheConfig config;
    private volatile String playingUrlMd5;
    private LocalProxyServer proxyServer;

    private VideoProxyCacheManager() {
    }

    public static VideoProxyCacheManager getInstance() {
        return instance;
    }

    /**
     * Takes the policy, drops the files it no longer keeps and starts the loopback proxy.
     */
    public synchronized void initProxyConfig(VideoCacheConfig config) {
        this.config = config;
        if (config.useOkHttp) {
            Logger.w(TAG, "OkHttp is not part of this library: HttpURLConnection is used");
        }
        // The mkdirs result is ignored; if the folder still does not exist, listFiles in trimCache
        // returns null and trimming is skipped.
        new File(config.cacheRootPath).mkdirs();
        trimCache();
        // The proxy starts once per process, and later calls only replace the config and trim. If
        // the socket cannot open, proxyServer stays null, so getProxyPort returns 0 and
        // getProxyUrl hands back the origin URL.
        if (proxyServer == null) {
            try {
                proxyServer = new LocalProxyServer(this);
            } catch (IOException e) {
                Logger.w(TAG, "the local proxy could not start: " + e);
            }
        }
    }

    public void addCacheListener(String url, IVideoCacheListener listener) {
        // computeIfAbsent creates the set atomically, so two threads adding to a new URL share one
        // set; a listener added twice is stored once.
        listeners.computeIfAbsent(url, key -> new CopyOnWriteArraySet<>()).add(listener);
    }

    /** The entry that is playing is never dropped by the size or age limit. */
    public void setPlayingUrlMd5(String md5) {
        playingUrlMd5 = md5;
    }

    /**
     * Learns the URL's length and type from the origin and caches it in the background.
     *
     * @param extraParams not read
     */
    public void startRequestVideoInfo(String url, Map<String, String> headers, Map<String, Object> extraParams) {
        VideoCacheTask task = taskOf(url);
        // A null map keeps the headers that an earlier call set on the same task.
        if (headers != null) task.headers = headers;
        task.start();
    }

    public void pauseCacheTask(String url) {
        VideoCacheTask task = findTask(url);
        if (task != null) task.pause();
    }

    public void resumeCacheTask(String url) {
        VideoCacheTask task = findTask(url);
        if (task != null) task.resume();
    }

    public void stopCacheTask(String url) {
        VideoCacheTask task = findTask(url);
        if (task != null) task.stop();
    }

    /** The task goes on from that fraction (0 to 1) of the file. */
    public void seekToCacheTaskFromClient(String url, float percent) {
        VideoCacheTask task = findTask(url);
        // Example: a total of 1,000,000 bytes and percent 0.25 seek to byte 250,000. Nothing
        // happens while the length is still unknown or zero.
        if (task != null && task.getTotalSize() > 0) task.seekTo((long) (percent * task.getTotalSize()));
    }

    /** Stops the URL's task and forgets it and its listeners; its files stay. */
    public void releaseProxyResources(String url) {
        // The task leaves the map before it stops, so a later call for this URL builds a new task,
        // and trimCache no longer spares these files unless they are the playing entry.
        VideoCacheTask task = url == null ? null : tasks.remove(ProxyCacheUtils.computeMD5(url));
        if (task != null) task.stop();
        if (url != null) listeners.remove(url);
    }

    public int getProxyPort() {
        // Copied to a local once because initProxyConfig may set the field on another thread; 0
        // stands for no proxy.
        LocalProxyServer server = proxyServer;
        return server == null ? 0 : server.port;
    }

    VideoCacheConfig getConfig() {
        return config;
    }

    VideoCacheTask taskOf(String url) {
        // Builds at most one task per MD5, even when calls race; the constructor runs only for an
        // MD5 not yet in the map.
        return tasks.computeIfAbsent(ProxyCacheUtils.computeMD5(url), md5 -> new VideoCacheTask(this, url, md5));
    }

    private VideoCacheTask findTask(String url) {
        return url == null ? null : tasks.get(ProxyCacheUtils.computeMD5(url));
    }

    Iterable<IVideoCacheListener> listenersOf(String url) {
        Set<IVideoCacheListener> set = listeners.get(url);
        return set != null ? set : Collections.emptySet();
    }

    /**
     * Drops files older than the expiry, then the oldest past the size limit, sparing the entries
     * that are playing or have a task.
     */
    synchronized void trimCache() {
        File[] files = new File(config.cacheRootPath).listFiles();
        if (files == null) return;
        // Newest first, so the size budget goes to the most recently written files and the older
        // ones are dropped.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long now = System.currentTimeMillis();
        long kept = 0;
        for (File file : files) {
            // The text before the first dot, so every file named after one MD5 maps to the same
            // entry, whatever its extension.
            String md5 = file.getName().split("\\.")[0];
            if (md5.equals(playingUrlMd5) || tasks.containsKey(md5)) continue;
            // A file is kept only when it is within the expiry and still fits the budget left.
            // Example: with a 100 MB limit and files of 60, 50 and 30 MB, newest first, the 60 is
            // kept, the 50 goes (110 > 100) and the 30 is kept (90). Spared files do not count
            // toward kept.
            if (now - file.lastModified() <= config.expireTime && kept + file.length() <= config.maxCacheSize) {
                kept += file.length();
            } else {
                Logger.d(TAG, "cache file dropped: " + file.getName());
                file.delete();
            }
        }
    }
}
