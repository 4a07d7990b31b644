/*
 * Runs a small HTTP server on a loopback port. An accept loop on the manager's executor hands each
 * connection to a separate executor task. That task reads the request line and the Range header,
 * finds the cache task for the decoded origin URL, and streams the requested bytes. Each response
 * is built chunk by chunk, switching between the task's file for cached spans and a fresh origin
 * request for each gap.
 */
package com.ts.lib.videocache;

import com.ts.lib.common.Logger;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The loopback HTTP server behind the proxy URLs ("/" + the encoded origin URL). It answers GET,
 * whole or with a "bytes=a-" or "bytes=a-b" range, from the cache file where the bytes are cached
 * and from the origin where they are not, one request per connection.
 */
final class LocalProxyServer {
    private static final String TAG = "TS/videoproxy";

    final int port;
    private final ServerSocket serverSocket;
    private final VideoProxyCacheManager manager;

    LocalProxyServer(VideoProxyCacheManager manager) throws IOException {
        this.manager = manager;
        // Port 0 lets the system pick a free port, which is read back into port; the backlog is 16
        // and the socket binds only to the proxy host address.
        serverSocket = new ServerSocket(0, 16, InetAddress.getByName(ProxyCacheUtils.LOCAL_PROXY_HOST));
        port = serverSocket.getLocalPort();
        // The constructor returns once the socket is bound; accepting continues on the executor.
        manager.executor.execute(this::acceptLoop);
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                manager.executor.execute(() -> serve(socket));
            } catch (IOException e) {
                Logger.w(TAG, "the local proxy stopped: " + e);
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            // Takes the second token of a request line such as "GET /x HTTP/1.1". The method is
            // not checked, and a missing line or token throws into the catch below.
            String path = reader.readLine().split(" ")[1];
            String range = null;
            // Reads header lines up to the blank line; only Range is kept, and its name is matched
            // regardless of case.
            for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
            }
            // Drops the leading slash and URL-decodes the rest, giving back the origin URL that
            // the proxy URL was built from.
            VideoCacheTask task = manager.taskOf(URLDecoder.decode(path.substring(1), "UTF-8"));
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            serve(task, range, out);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // Any failure, including a client that hangs up mid-body, just ends this connection;
            // the try closes the socket.
            Logger.d(TAG, "proxy request ended: " + e);
        }
    }

    private void serve(VideoCacheTask task, String range, OutputStream out) throws IOException {
        // Asks the origin for the length and type unless they are already known, for example from
        // a finished file.
        int code = task.prepareInfo();
        long total = task.getTotalSize();
        if (code >= 400) {
            writeHead(out, code + " Origin Error", null, 0, null);
            return;
        }
        if (total < 0) {
            // The origin gives no length: its body is relayed as it comes, ended by the close.
            writeHead(out, "200 OK", task.getMimeType(), -1, null);
            HttpURLConnection connection = task.open(0);
            try {
                // Long.MAX_VALUE makes copy run to the end of the body.
                copy(VideoCacheTask.body(connection, 0), out, Long.MAX_VALUE);
            } finally {
                connection.disconnect();
            }
            return;
        }
        long start = 0;
        long end = total - 1;
        // With a total of 1000, "bytes=100-" gives 100 to 999, and "bytes=100-5000" is capped to
        // 100 to 999.
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(bounds[1].trim()));
        }
        // For example, "bytes=1000-" on 1000 bytes gives a start of 1000, past the end of 999.
        if (start > end) {
            writeHead(out, "416 Range Not Satisfiable", null, 0, "bytes */" + total);
            return;
        }
        // Any Range header, even one covering the whole file, gets 206 with a Content-Range;
        // without one, the answer is 200 with the full length.
        writeHead(out, range != null ? "206 Partial Content" : "200 OK", task.getMimeType(), end - start + 1,
                range != null ? "bytes " + start + "-" + end + "/" + total : null);
        // Each pass sends one chunk that is either all cached or all uncached. With 0 to 500
        // cached out of 1000 and a request for 0 to 999, 500 bytes come from the file, then 500
        // from the origin starting at 500.
        for (long position = start; position <= end; ) {
            long cachedEnd = task.cachedEnd(position);
            long length;
            if (cachedEnd > position) {
                // Stops at the end of the cached span or the end of the range, whichever comes
                // first.
                length = Math.min(cachedEnd, end + 1) - position;
                try (FileInputStream in = new FileInputStream(task.file())) {
                    // Positioning the channel moves the stream too, so reading starts at the
                    // offset.
                    in.getChannel().position(position);
                    checkCopied(copy(in, out, length), length);
                }
            } else {
                // Fetches only up to the next cached span or the end of the range, so bytes
                // already cached are served from the file.
                length = Math.min(task.nextCachedStart(position), end + 1) - position;
                HttpURLConnection connection = task.open(position);
                try {
                    checkCopied(copy(VideoCacheTask.body(connection, position), out, length), length);
                } finally {
                    connection.disconnect();
                }
            }
            position += length;
        }
    }

    private static void writeHead(OutputStream out, String status, String mimeType, long length,
                                  String contentRange) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (mimeType != null) head.append("Content-Type: ").append(mimeType).append("\r\n");
        // A negative length leaves out Content-Length, so the client reads until the connection
        // closes.
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n");
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Copies at most length bytes in reads of up to 64 KiB, stops early at the end of the stream,
     * and returns how many bytes it copied.
     */
    private static long copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        for (int read; copied < length
                && (read = in.read(buffer, 0, (int) Math.min(buffer.length, length - copied))) > 0; ) {
            out.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }

    /**
     * The head has already promised the full length, so a short chunk aborts the response instead
     * of sending the next chunk's bytes at the wrong offset.
     */
    private static void checkCopied(long copied, long length) throws EOFException {
        if (copied < length) throw new EOFException("only " + copied + " of " + length + " bytes");
    }
}
