package com.mivorio.dev614087.app1008759;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the example.org hosts of the sample content, which this project can't have: an
 * HTTP server on this machine that is set as the JVM's HTTP proxy, so the app's URLs reach it. It
 * serves the plain files under stubs/hosts, found by host and path, or what a test hands it.
 */
final class LocalServer implements AutoCloseable {
    /** The sample content: stubs/hosts/<host>/<path>. */
    static final File SAMPLE_HOSTS = new File("stubs/hosts");

    final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    LocalServer serve(String path, final String type, final String body) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Answers each request with root/<host>/<path>, typed by its file kind, or with 404. */
    LocalServer serveFiles(final File root) {
        return handle("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(new File(root, exchange.getRequestURI().getHost()), exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    send(exchange, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
    }

    LocalServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
