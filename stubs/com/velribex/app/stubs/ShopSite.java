package com.velribex.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the shop-ledger web site: an HTTP server on this machine's loopback address that
 * serves files with their Content-Type (and Content-Length, unless told to send the body
 * chunked), answers redirects to the Location it is given, records the Cookie header of the last
 * request, and answers 404 for anything else. The run's JVM points https://shopledger.example at
 * it through a URL stream handler; every other https host keeps the JDK's own handler.
 */
public final class ShopSite implements AutoCloseable {
    private static final String HOST = "shopledger.example";
    private static final String PORT = "shopledger.example.port";

    private final HttpServer server;
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    private volatile String cookie;

    private ShopSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    public static ShopSite start() throws IOException {
        pointHostHere();
        return new ShopSite();
    }

    /** Serves body at path; with length false the body is sent chunked, without Content-Length. */
    public ShopSite serve(String path, byte[] body, String type, boolean length) {
        files.put(path, new Object[]{body, type, length});
        return this;
    }

    /** Answers path with a 302 to location. */
    public ShopSite redirect(String path, String location) {
        redirects.put(path, location);
        return this;
    }

    /** The Cookie header of the last request, or null. */
    public String cookie() {
        return cookie;
    }

    private void answer(HttpExchange exchange) throws IOException {
        cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String path = exchange.getRequestURI().getPath();
        Object[] file = files.get(path);
        if (redirects.containsKey(path)) {
            exchange.getResponseHeaders().set("Location", redirects.get(path));
            exchange.sendResponseHeaders(302, -1);
        } else if (file == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = (byte[]) file[0];
            exchange.getResponseHeaders().set("Content-Type", (String) file[1]);
            exchange.sendResponseHeaders(200, (Boolean) file[2] ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(PORT);
    }

    private static synchronized void pointHostHere() throws IOException {
        // Set once for the JVM, whichever sandbox of the run set it.
        if (Boolean.getBoolean(PORT + ".pointed")) {
            return;
        }
        // Made before the factory is set, so it carries the JDK's https handler for other hosts.
        URL jdkHttps = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String port = System.getProperty(PORT);
                if (port != null && HOST.equalsIgnoreCase(url.getHost())) {
                    // The request goes out as plain http to loopback, so the TLS handshake and
                    // certificate check of https never happen for this host.
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                        Integer.parseInt(port), url.getFile()).openConnection();
                }
                return new URL(jdkHttps, url.toExternalForm()).openConnection();
            }
        });
        System.setProperty(PORT + ".pointed", "true");
    }
}
