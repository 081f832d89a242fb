/*
 * Serves HTTP on a fixed local port for the tests. Each instance owns one HttpServer, which is
 * started in the constructor and stopped by close, so try-with-resources bounds its life. The root
 * context answers a path from the bodies put under it first, then from a file under the root, and
 * with 404 otherwise. A context added by handle for a longer path prefix takes those requests
 * instead of the root context.
 */
package com.normerio.AlanWalkerBestSOng;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test HTTP server on 127.0.0.1:8765, where the app's data rows point. It serves bodies put under
 * a path, else the files of a directory (by default src/test/resources/www); anything else is 404.
 */
public final class TestServer implements AutoCloseable {
    public static final int PORT = 8765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    /**
     * Concurrent maps, because the server's handler threads read them while the test thread may
     * still be calling put.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts serving the files of src/test/resources/www. */
    public TestServer() throws IOException {
        this(new File("src/test/resources/www"));
    }

    /** Starts serving the files of a directory (null: only put bodies). */
    public TestServer(final File root) throws IOException {
        server = bind();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            String type = types.get(path);
            // A path such as "/remote.wav" still resolves under root despite its leading slash.
            File file = root != null ? new File(root, path) : null;
            // A body put under a path wins over a file at the same path.
            if (body == null && file != null && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                // The type is guessed from the file's extension; an unknown extension gives null,
                // which falls back to application/octet-stream below.
                type = URLConnection.guessContentTypeFromName(file.getName());
            }
            if (body == null) {
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Binds the port, waiting up to a minute while another test run holds it. */
    private static HttpServer bind() throws IOException {
        for (int i = 0; ; i++) {
            try {
                // A backlog of 0 leaves the queue length to the system default.
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                // 600 retries with 100 ms sleeps make the one-minute wait; the failure after that
                // is rethrown.
                if (i == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the wait and rethrows the bind failure.
                    throw e;
                }
            }
        }
    }

    /** Serves the bytes under the path (which starts with '/'). */
    public TestServer put(String path, byte[] body, String contentType) {
        bodies.put(path, body);
        // ConcurrentHashMap takes no null values, so a null body or content type throws
        // NullPointerException here; only files get the octet-stream default.
        types.put(path, contentType);
        return this;
    }

    /** Serves the text, UTF-8, under the path. */
    public TestServer put(String path, String body, String contentType) {
        return put(path, body.getBytes(StandardCharsets.UTF_8), contentType);
    }

    /** Answers requests under the path with a handler of the test's own. */
    public TestServer handle(String path, HttpHandler handler) {
        // HttpServer throws IllegalArgumentException when a context already exists for the path,
        // and the constructor has already taken "/".
        server.createContext(path, handler);
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
