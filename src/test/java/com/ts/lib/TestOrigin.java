/*
 * Test HTTP server on a free loopback port, built on the JDK's HttpServer. Each request is
 * counted, and its User-Agent and Range headers are recorded in thread-safe lists so tests can
 * check what a player or the cache asked for. Tests point a source at url(path), set delayMs to
 * slow the body down, and close the server when done. waitUntil polls a condition while it turns
 * Robolectric's main looper, where the player callbacks arrive.
 */
package com.ts.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A video site on 127.0.0.1 for the tests: it serves one body at any path but "/missing" (404) and
 * "/chunked" (no length), whole or from a "bytes=a-" range, in 16 KiB pieces with delayMs between
 * them.
 */
public final class TestOrigin implements AutoCloseable {
    public final AtomicInteger requests = new AtomicInteger();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public final List<String> userAgents = new CopyOnWriteArrayList<>();
    public volatile int delayMs;
    private final HttpServer server;

    public TestOrigin(byte[] body, String mimeType) throws IOException {
        // Port 0 picks a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // String.valueOf records a missing header as the text "null", which the cache test
            // compares against.
            userAgents.add(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 means no body; no range is recorded for this path.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
            // Only the start of a "bytes=N-" header is parsed. substring(6) skips "bytes=", so
            // "bytes=4096-" gives 4096. Any end value after the dash is ignored, and the rest of
            // the body is sent.
            int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Type", mimeType);
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            // A length of 0 makes HttpServer use chunked transfer, so /chunked sends no
            // Content-Length. A range gets 206 with the remaining length: a 100,000-byte body from
            // 40,000 sends 60,000.
            exchange.sendResponseHeaders(range == null || chunked ? 200 : 206, chunked ? 0 : body.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = start; at < body.length; at += 16 * 1024) {
                    out.write(body, at, Math.min(16 * 1024, body.length - at));
                    out.flush();
                    // Spreads the body over time, so a transfer is still running while a test acts
                    // on it.
                    if (delayMs > 0) Thread.sleep(delayMs);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper (50 ms of its clock a step) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The wall clock bounds the wait while the looper's clock moves in 50 ms steps; the 1 ms
        // sleep gives the server and cache threads time to run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(1);
        }
    }
}
