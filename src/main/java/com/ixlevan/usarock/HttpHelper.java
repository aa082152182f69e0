package com.ixlevan.usarock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Small http helpers for the downloader and the stream-status lookup.
 */
final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * Reports the progress of download and lets the caller stop it.
     */
    interface ProgressCallback {
        /**
         * The number of bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Called with the bytes read so far; returning true stops the download.
         */
        boolean onProgress(long totalRead);

        /**
         * Called once before reading with the announced length, or 0 when none is given.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens, but does not connect, a connection to url. A null acceptHeader or userAgent leaves
     * that request header out.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's Content-Type, without parameters such as the charset, is one of
     * mimeTypes (compared ignoring case).
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to target, calling progress every chunk. A download that fails or
     * is stopped by progress leaves no file behind; a failure is thrown.
     */
    static void download(HttpURLConnection connection, File target, ProgressCallback progress) throws IOException {
        boolean complete = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            in = connection.getInputStream();
            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Math.max(Long.parseLong(length.trim()), 0);
                } catch (NumberFormatException e) {
                }
            }
            progress.setTotalBytes(totalBytes);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[16 * 1024];
            long totalRead = 0;
            long nextReport = progress.getChunkSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                totalRead += count;
                if (totalRead >= nextReport) {
                    if (progress.onProgress(totalRead)) {
                        return;
                    }
                    nextReport = totalRead + progress.getChunkSize();
                }
            }
            complete = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            if (!complete) {
                target.delete();
            }
        }
    }
}
