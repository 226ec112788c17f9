package com.mivorio.dev531164.app638277;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP transfer under FileDownloader: opens a connection, tells its content type, and saves
 * its body to a file with progress reports.
 */
public final class Downloader {
    public interface Listener {
        /**
         * How many bytes arrive between two progress reports.
         */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true when the transfer is cancelled and must stop.
         */
        boolean reportProgress(long bytes);
    }

    private Downloader() {
    }

    /**
     * Sends the request and waits for the answer. An answer other than 2xx throws an IOException
     * that gives its status. accept and userAgent may be null.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Other schemes such as file: open connections that have no HTTP response code to check.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        int code = conn.getResponseCode();
        // Integer division gives the status class: 204 / 100 is 2, so any 2xx passes, while 304 or
        // 404 throws.
        if (code / 100 != 2) {
            String message = "HTTP " + code + " " + conn.getResponseMessage();
            // Disconnects before throwing, since the caller never gets this connection to close
            // it.
            conn.disconnect();
            throw new IOException(message);
        }
        return conn;
    }

    /**
     * True when the response's content type, without its parameters, is one of mimeTypes.
     */
    public static boolean matchesContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        // "audio/mpeg; charset=x" becomes "audio/mpeg"; a type without ';' stays whole.
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the body through a ".part" file that becomes the file only at the end, so a transfer
     * that fails or is cancelled leaves no file behind. Progress is reported each time another
     * getBufferSize() bytes have arrived, and at the end.
     */
    public static void saveToFile(HttpURLConnection conn, File file, Listener listener) throws IOException {
        // getContentLength is -1 when the server sends no length, which is reported as 0 total
        // bytes.
        listener.setTotalBytes(Math.max(conn.getContentLength(), 0));
        long step = listener.getBufferSize();
        File part = new File(file.getPath() + ".part");
        boolean cancelled = false;
        boolean saved = false;
        InputStream in = null;
        try {
            in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[64 * 1024];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A report comes after the read that crosses each step: with step 100000 and
                    // 65536-byte reads, reports come at 131072 and 262144 bytes.
                    if (bytes - reported >= step) {
                        reported = bytes;
                        cancelled = listener.reportProgress(bytes);
                    }
                }
                // Reports the tail so the listener always sees the final count, unless the last
                // report already held it.
                if (!cancelled && reported != bytes) {
                    cancelled = listener.reportProgress(bytes);
                }
            } finally {
                // Closed before the rename, so the .part file holds every byte when it becomes the
                // file.
                out.close();
            }
            if (!cancelled) {
                saved = part.renameTo(file);
                if (!saved) {
                    throw new IOException("Unable to write " + file);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            conn.disconnect();
            // Removes the partial copy after a cancel, an error or a failed rename; after a good
            // rename the .part file is gone already.
            if (!saved) {
                part.delete();
            }
        }
    }
}
