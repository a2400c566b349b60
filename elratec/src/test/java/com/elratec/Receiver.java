/*
 * Test helper that serves every path from a JDK HttpServer on a free local port. It keeps each
 * request in arrival order and replies with whatever status the given function returns for that
 * request.
 */
package com.elratec;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** An HTTP server on 127.0.0.1 that records each request and answers with the status a rule gives. */
public final class Receiver implements AutoCloseable {
    public record Request(String method, String path, Headers headers, byte[] body) {}

    /**
     * A copy-on-write list, because the server's thread adds requests while the test thread reads
     * and iterates them.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public Receiver(Function<Request, Integer> status) throws Exception {
        // Port 0 lets the system choose a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
            requests.add(request);
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(status.apply(request), -1);
            ex.close();
        });
        server.start();
    }

    public String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** Waits until n requests have come in. */
    public void await(int n) throws InterruptedException {
        // Polls every 50 ms for at most 300 rounds, about 15 seconds, then fails and lists the
        // requests seen so far.
        for (int i = 0; i < 300 && requests.size() < n; i++) Thread.sleep(50);
        if (requests.size() < n) throw new AssertionError("Only " + requests.size() + " of " + n + " requests came in: " + requests);
    }

    @Override
    public void close() { server.stop(0); }
}
