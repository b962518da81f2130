/*
 * Streams one HTTP GET response into a file, checking the status and the content type before
 * writing anything. The listener learns the total size first, is then asked for a chunk size, and
 * is called about once per chunk; it can stop the download by returning true. Every IOException,
 * including those from these checks, is rethrown with the URL in its message, and the connection
 * is always disconnected.
 */
package com.brameria.laguendangstaruniapopuler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, reporting progress to a listener that can cancel.
 */
public class HttpFetcher {

    public interface ProgressListener {
        // Bytes between two onProgress calls; asked after setTotalBytes.
        int getChunkSize();

        // The Content-Length, or 0 when the server does not say.
        void setTotalBytes(long totalBytes);

        // Returns true to cancel the download.
        boolean onProgress(long progressBytes);
    }

    /**
     * Returns normally when the download is complete or the listener cancelled it. Any HTTP status
     * but 200, a Content-Type among the unacceptable ones, or an I/O failure throws an IOException
     * whose message names the URL and the cause.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode opens the connection and sends the request.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("unacceptable content type " + mimeType);
                }
            }
            // A missing length, reported as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // For example, with chunkSize 65536, onProgress runs at the first read that
                // reaches 65536 bytes, then at the first read that passes that count plus 65536. A
                // chunkSize of 0 gives a call after every read.
                long nextProgress = chunkSize;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes >= nextProgress) {
                        nextProgress = progressBytes + chunkSize;
                        // Returning here leaves the bytes written so far in toFile.
                        if (listener.onProgress(progressBytes)) return;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Wraps every failure, including the status and content type checks above, so a 404
            // reads as "Unable to download <url>: HTTP 404 Not Found".
            throw new IOException("Unable to download " + fromUri + ": "
                    + (e.getMessage() != null ? e.getMessage() : e.toString()), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
