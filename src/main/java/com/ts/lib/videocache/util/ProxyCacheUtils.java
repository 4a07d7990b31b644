/*
 * Two helpers the cache shares: one builds the loopback URL a player should open, the other hashes
 * a URL into the key that names its task and files.
 */
package com.ts.lib.videocache.util;

import androidx.annotation.Nullable;

import com.ts.lib.videocache.VideoProxyCacheManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class ProxyCacheUtils {

    public static final String LOCAL_PROXY_HOST = "127.0.0.1";

    private ProxyCacheUtils() {
    }

    /**
     * The URL on the loopback proxy that serves videoPath, or videoPath itself while the proxy is
     * not running. headers and extra are not read: the proxy sends the origin the headers given to
     * startRequestVideoInfo.
     */
    public static String getProxyUrl(String videoPath, @Nullable Map<String, String> headers,
                                     @Nullable Map<String, Object> extra) {
        int port = VideoProxyCacheManager.getInstance().getProxyPort();
        // Port 0 means initProxyConfig has not run or the proxy could not start, so the player is
        // sent straight to the origin.
        if (port <= 0) {
            return videoPath;
        }
        try {
            // The whole origin URL is percent-encoded into one path segment, so its slashes, colon
            // and query do not become path parts or a query of the proxy URL.
            return "http://" + LOCAL_PROXY_HOST + ":" + port + "/" + URLEncoder.encode(videoPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Only reached if UTF-8 were unsupported, and every Java platform supports it.
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the text; it names the cache files of a URL. */
    public static String computeMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // Two zero-padded hex digits per byte turn the 16-byte digest into 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
