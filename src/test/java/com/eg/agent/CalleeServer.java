package com.eg.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP server that a traced request calls: it answers each path with the status the path
 * ends in (/ok/200, /missing/404) and a UNIQUE_JVM_GUID header, and keeps the eG-GUID header of
 * every request it got.
 */
public final class CalleeServer implements AutoCloseable {
    /**
     * Written by server threads and read by the test thread.
     */
    public final List<String> guids = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CalleeServer() throws IOException {
        // Port 0 picks a free port. url reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String guid = exchange.getRequestHeaders().getFirst("eG-GUID");
            // "none" marks a request without the header, so tests can tell it apart.
            guids.add(guid == null ? "none" : guid);
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("UNIQUE_JVM_GUID", "callee-jvm");
            byte[] body = "done".getBytes();
            // The last path segment must be a number: "/missing/404" answers 404.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void close() {
        server.stop(0);
    }
}
