package com.mivorio.dev531164.app638277;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the outside media server that the playlists name. It serves the files of
 * stubs/media/ at /media/NAME (the tracks, and playlist.m3u that lists them), a stream at / (the
 * track STREAM, a short one, not an endless one), and the stream's Shoutcast v1 status page /7.html,
 * built from that track and the stream requests answered. It listens at the address that the
 * system property media.server gives (host:port, default 127.0.0.1:18531).
 */
public final class MediaServer {
    public static final String ADDRESS = System.getProperty("media.server", "127.0.0.1:18531");
    static final String STREAM = "track1.ogg";
    private static final int MAX_LISTENERS = 100;
    private static final File MEDIA = new File("stubs/media");
    private static HttpServer server;
    private static int listeners;
    private static final Set<String> addresses = new HashSet<String>();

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
            listeners = 0;
            addresses.clear();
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
        String name = path.equals("/") ? STREAM : path.startsWith("/media/") ? path.substring(7) : "";
        File file = new File(MEDIA, name);
        int code = 200;
        byte[] body;
        String type = "audio/ogg";
        if (path.equals("/7.html")) {
            body = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + statusLine() + "</body></html>").getBytes("UTF-8");
            type = "text/html";
        } else if (name.length() > 0 && name.indexOf('/') < 0 && !name.startsWith(".") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            if (path.equals("/")) {
                countListener(exchange.getRemoteAddress().getAddress().getHostAddress());
            }
            type = name.endsWith(".m3u") ? "audio/x-mpegurl" : type;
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

    private static synchronized void countListener(String address) {
        listeners++;
        addresses.add(address);
    }

    /**
     * current listeners, status, peak, max, unique listeners, bitrate (kbps), song title: each
     * stream request answered counts as a listener, as the stream is short; the bitrate and the
     * title are the stream file's (its Vorbis nominal bitrate and TITLE tag, or its file name).
     */
    private static synchronized String statusLine() throws IOException {
        byte[] bytes = Files.readAllBytes(new File(MEDIA, STREAM).toPath());
        String text = new String(bytes, "ISO-8859-1");
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int bitrate = header.getInt(text.indexOf("\1vorbis") + 7 + 13) / 1000;
        String title = STREAM;
        header.position(text.indexOf("\3vorbis") + 7);
        header.position(header.position() + 4 + header.getInt());
        for (int count = header.getInt(); count > 0; count--) {
            byte[] comment = new byte[header.getInt()];
            header.get(comment);
            String[] tag = new String(comment, "UTF-8").split("=", 2);
            if (tag.length == 2 && tag[0].equalsIgnoreCase("TITLE")) {
                title = tag[1];
            }
        }
        return listeners + ",1," + listeners + "," + MAX_LISTENERS + "," + addresses.size() + "," + bitrate + "," + title;
    }
}
