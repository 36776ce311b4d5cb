package com.mivorio.dev614087.app1008759;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on this machine that stands in for the example.org hosts: it is set as the
 * JVM's HTTP proxy, so the app's URLs reach it by their paths.
 */
final class LocalServer implements AutoCloseable {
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

    static String feed(String... enclosures) {
        StringBuilder rss = new StringBuilder("<rss><channel><title>Example Podcast</title>");
        for (int i = 0; i < enclosures.length; i++) {
            rss.append("<item><title>Episode ").append(i + 1).append("</title><description>Part ").append(i + 1)
                    .append("</description><enclosure url=\"").append(enclosures[i]).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
