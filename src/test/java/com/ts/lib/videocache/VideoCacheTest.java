/*
 * Robolectric tests that run LocalCacheProxy and the VideoProxyCacheManager singleton against a
 * local TestOrigin server, covering preloading, serving through the proxy, pause, resume, seek,
 * error reporting and cache pruning. Every proxy comes from newProxy, which calls enableCache,
 * need and init in that order. Finished downloads are found on disk through cacheFile, and
 * requests pass through the proxy URL via get. The manager singleton is shared across tests, so
 * the pruning test restores the default config and clears the playing md5 when it finishes.
 */
package com.ts.lib.videocache;

import static com.ts.lib.TestOrigin.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ts.lib.TestOrigin;
import com.ts.lib.player.cache.CachePolicyFactory;
import com.ts.lib.player.cache.DefaultCachePolicyFactory;
import com.ts.lib.player.cache.LocalCacheProxy;
import com.ts.lib.videocache.listener.IVideoCacheListener;
import com.ts.lib.videocache.model.VideoCacheInfo;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One MiB of content from a Random seeded with 7, so every run gets the same bytes and the
     * cached file can be compared byte for byte.
     */
    private final byte[] body = new byte[1024 * 1024];

    {
        new Random(7).nextBytes(body);
    }

    /** A proxy as the player makes it, switched on and initialised. */
    private LocalCacheProxy newProxy() {
        LocalCacheProxy proxy = new LocalCacheProxy.Factory(context).createCacheProxy(null);
        proxy.enableCache();
        proxy.need();
        proxy.init();
        return proxy;
    }

    /**
     * A finished cache is named from the MD5 of the origin URL plus ".video" under the configured
     * root; tests poll for this file to tell that a download is complete.
     */
    static File cacheFile(String url) {
        return new File(VideoProxyCacheManager.getInstance().getConfig().cacheRootPath,
                ProxyCacheUtils.computeMD5(url) + ".video");
    }

    /**
     * Asserts 206 when a Range header is sent and 200 otherwise, before reading the body, so a
     * wrong status fails the test instead of comparing the wrong bytes.
     */
    private static byte[] get(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        assertEquals(range == null ? 200 : 206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void preloadingCachesTheOriginAndTheProxyServesItAlsoWithTheOriginStopped() throws Exception {
        String url;
        String proxyUrl;
        try (TestOrigin origin = new TestOrigin(body, "video/mp4")) {
            url = origin.url("a.mp4");
            LocalCacheProxy proxy = newProxy();
            proxyUrl = ProxyCacheUtils.getProxyUrl(url, null, null);
            assertTrue(proxyUrl.startsWith("http://127.0.0.1:"));
            // Served from the origin while the cache is still empty.
            assertArrayEquals(Arrays.copyOfRange(body, 5000, body.length), get(proxyUrl, "bytes=5000-"));

            proxy.preloading(url, null, null);
            // Waits for both signals because the next line reads the file, which has to exist and
            // not just be reported at 100 percent.
            waitUntil(() -> proxy.getCachePercent() == 100f && cacheFile(url).exists(), 10_000);
            assertArrayEquals(body, Files.readAllBytes(cacheFile(url).toPath()));
            proxy.releaseCache();
        }
        // The origin is closed once the try block ends, so both of these responses can only come
        // from the cached file.
        assertArrayEquals(body, get(proxyUrl, null));
        assertArrayEquals(Arrays.copyOfRange(body, 1000, 2000), get(proxyUrl, "bytes=1000-1999"));

        // A fresh proxy reaches 100 percent with no origin running, which shows that the finished
        // file is picked up again.
        LocalCacheProxy again = newProxy();
        again.preloading(url, null, null);
        waitUntil(() -> again.getCachePercent() == 100f, 5_000);
    }

    @Test
    public void pauseStopsTheDownloadResumeFinishesItAndSeekMovesIt() throws Exception {
        try (TestOrigin origin = new TestOrigin(body, "video/mp4")) {
            // Slows the origin so the pause lands well before the end; the paused < 50 check
            // depends on this delay.
            origin.delayMs = 20;
            String url = origin.url("b.mp4");
            LocalCacheProxy proxy = newProxy();
            // Before any preloading, both resume and pause throw IllegalArgumentException, and the
            // messages are compared exactly.
            assertEquals("请先调用 preloading",
                    assertThrows(IllegalArgumentException.class, proxy::resumeCache).getMessage());
            assertEquals("此缓存代理未曾开始,mediaUrl 为 null",
                    assertThrows(IllegalArgumentException.class, proxy::pauseCache).getMessage());

            proxy.preloading(url, null, null);
            waitUntil(() -> proxy.getCachePercent() > 0, 5_000);
            proxy.pauseCache();
            // The first sleep lets reads already in flight settle; the percent must then stay the
            // same over the next 500 ms.
            Thread.sleep(300);
            float paused = proxy.getCachePercent();
            Thread.sleep(500);
            assertEquals(paused, proxy.getCachePercent(), 0f);
            assertTrue(paused < 50);

            VideoProxyCacheManager.getInstance().seekToCacheTaskFromClient(url, 0.75f);
            proxy.resumeCache();
            waitUntil(() -> proxy.getCachePercent() == 100f && cacheFile(url).exists(), 10_000);
            // 0.75f × 1048576 = 786432, so after the seek the origin must have received
            // "bytes=786432-".
            assertTrue(origin.ranges.toString(), origin.ranges.contains("bytes=" + (long) (0.75f * body.length) + "-"));
            assertArrayEquals(body, Files.readAllBytes(cacheFile(url).toPath()));
        }
    }

    @Test
    public void originErrorsReachTheListenerAndForbiddenTurnsTheProxyOff() throws Exception {
        try (TestOrigin origin = new TestOrigin(body, "video/mp4")) {
            // A one-element array, so the anonymous listener can write the value that the wait
            // below reads.
            int[] error = {0};
            String missing = origin.url("missing");
            VideoProxyCacheManager.getInstance().addCacheListener(missing, new IVideoCacheListener() {
                public void onCacheStart(VideoCacheInfo info) {}
                public void onCacheProgress(VideoCacheInfo info) {}
                public void onCacheError(VideoCacheInfo info, int errorType) { error[0] = errorType; }
                public void onCacheForbidden(VideoCacheInfo info) {}
                public void onCacheFinished(VideoCacheInfo info) {}
            });
            newProxy().preloading(missing, null, null);
            // The test expects the status for the missing path, 404, to arrive as errorType.
            waitUntil(() -> error[0] == 404, 5_000);

            LocalCacheProxy proxy = newProxy();
            proxy.preloading(origin.url("chunked"), null, null);
            // The chunked resource turns the proxy off, and calling need afterwards does not turn
            // it back on.
            waitUntil(() -> !proxy.isEnable(), 5_000);
            proxy.need();
            assertFalse(proxy.isEnable());
            // Off for good: init does nothing.
            proxy.init();
            // The last log under this tag must be the message for a cache that is off or
            // unavailable, written by the init call just above.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TS/cache");
            assertEquals("本地缓存 功能未开启 或 不可用", logs.get(logs.size() - 1).msg);
        }
    }

    @Test
    public void initDropsExpiredFilesThenTheOldestPastTheSizeLimit() throws Exception {
        File root = Files.createTempDirectory("cache").toFile();
        long now = System.currentTimeMillis();
        String[] names = {"expired.video", "old.video", "new.video", "playing.part"};
        // Ages are in milliseconds against an expire time of 1,000,000 and a size limit of 150
        // bytes, with each file holding 100 bytes. expired.video is past the expire time, and
        // old.video is the oldest once the limit is exceeded. playing.part is also past the expire
        // time but is kept because its name matches the playing md5, leaving new.video and
        // playing.part.
        long[] ages = {3_000_000, 2_000, 1_000, 5_000_000};
        for (int i = 0; i < names.length; i++) {
            File file = new File(root, names[i]);
            Files.write(file.toPath(), new byte[100]);
            file.setLastModified(now - ages[i]);
        }
        VideoProxyCacheManager manager = VideoProxyCacheManager.getInstance();
        manager.setPlayingUrlMd5("playing");
        try {
            manager.initProxyConfig(new CachePolicyFactory.Builder().setCacheRootPath(root.getPath())
                    .setExpireTime(1_000_000).setMaxCacheSize(150).build());
            assertEquals(Arrays.asList("new.video", "playing.part"), Arrays.asList(root.list()).stream().sorted().toList());
        } finally {
            manager.setPlayingUrlMd5(null);
            // Puts the singleton back to the default policy so tests that run afterwards do not
            // inherit the temporary root and limits.
            manager.initProxyConfig(new DefaultCachePolicyFactory().newCachePolicy(context));
        }
    }
}
