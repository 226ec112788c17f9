package com.mivorio.dev531164.app638277;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the outside media server that the playlists name. It serves the track files of
 * stubs/media/ at /media/NAME for download, a stream at / (a short track, not an endless one),
 * and the stream's Shoutcast v1 status page /7.html. It listens at the address that the system
 * property media.server gives (host:port, default 127.0.0.1:18531).
 */
public final class MediaServer {
    public static final String ADDRESS = System.getProperty("media.server", "127.0.0.1:18531");
    /**
     * current listeners, status, peak, max, unique listeners, bitrate, song title.
     */
    static final String STATUS_LINE = "2,1,5,100,2,128,Stand-in Radio - Track one";
    private static final File MEDIA = new File("stubs/media");
    private static HttpServer server;

    private MediaServer() {
    }

    /**
     * The address of a path on this server, e.g. url("/media/track1.ogg").
     */
    public static String url(String path) {
        return "http://" + ADDRESS + path;
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            int colon = ADDRESS.lastIndexOf(':');
            server = HttpServer.create(new InetSocketAddress(ADDRESS.substring(0, colon),
                    Integer.parseInt(ADDRESS.substring(colon + 1))), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.equals("/") ? "track1.ogg" : path.startsWith("/media/") ? path.substring(7) : "";
        File file = new File(MEDIA, name);
        int code = 200;
        byte[] body;
        String type = "audio/ogg";
        if (path.equals("/7.html")) {
            body = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + STATUS_LINE + "</body></html>").getBytes("UTF-8");
            type = "text/html";
        } else if (name.length() > 0 && name.indexOf('/') < 0 && !name.startsWith(".") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            code = 404;
            body = "Not found".getBytes("UTF-8");
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
