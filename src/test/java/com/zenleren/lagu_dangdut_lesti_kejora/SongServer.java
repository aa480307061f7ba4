/*
 * Runs a small HTTP server on the loopback address that answers each path with the body and
 * content type registered by serve, and with 404 for anything else. Handlers run on a cached
 * thread pool, so a request held on the release latch does not block other requests. close opens
 * the latch before stopping, so no handler is left waiting.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves files to the tests on 127.0.0.1 at a free port. A request for /slow/... waits for release.
 */
final class SongServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch release = new CountDownLatch(1);

    SongServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String serve(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The count is taken before any wait or lookup, so held requests and 404 requests are
        // included.
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/slow/")) {
                release.await();
            }
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the request is still answered.
            Thread.currentThread().interrupt();
        }
        byte[] body = bodies.get(path);
        if (body == null) {
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
