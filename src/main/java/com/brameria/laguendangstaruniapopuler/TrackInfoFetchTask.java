/*
 * Runs the HTTP request in doInBackground off the main thread, and onPostExecute hands the result
 * back on the main thread. Which listener runs depends on the constructor: with a Listener the
 * base class calls it, and with a DownloadListener this class does. doInBackground records url and
 * errorCode, which onPostExecute reads once the task ends.
 */
package com.brameria.laguendangstaruniapopuler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: the /7.html page on the stream URL's
 * host and port, whose body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". The result is null when the page cannot be read.
 * A DownloadListener is told why first, by onError(stream URL, code), code being the server's
 * HTTP status, -1 when no answer could be read, or -3 when the answer is not a status page;
 * then onResult(null), so the lookup ends as it does with a Listener.
 */
public class TrackInfoFetchTask extends TrackInfoTask<String> {

    public interface DownloadListener {

        void onResult(TrackInfo info);

        void onError(String html, int code);
    }

    /**
     * This is null when the task was built with a Listener, and it selects the path onPostExecute
     * takes.
     */
    private final DownloadListener downloadListener;

    /**
     * Kept so that onError can name the stream that failed.
     */
    private String url;

    /**
     * Holds the last stage reached: the HTTP status, then -1 on an I/O error, then -3 once the
     * body is being parsed.
     */
    private int errorCode;

    public TrackInfoFetchTask(Listener listener) {
        super(listener);
        downloadListener = null;
    }

    public TrackInfoFetchTask(DownloadListener downloadListener) {
        super(null);
        this.downloadListener = downloadListener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast serves the page to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // This call sends the request, and any non-200 answer, such as 404, becomes the
                // code reported to onError.
                errorCode = connection.getResponseCode();
                if (errorCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The loop ends when read gives -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            }
            finally {
                // The finally block also runs on the early return for a non-200 answer.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // No answer was read, or the body broke off partway.
            errorCode = -1;
            return null;
        }
        // Set before parsing, so every return of null below reports -3.
        errorCode = -3;
        // The song title is the last value and may itself hold commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not a status page.
        if (values.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing; the title is kept as split.
            return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // No DownloadListener was given, so the base class reports to its Listener.
        if (downloadListener == null) {
            super.onPostExecute(info);
            return;
        }
        if (info == null) {
            // The error comes first, so onResult(null) always follows the onError call that
            // explains it.
            downloadListener.onError(url, errorCode);
        }
        downloadListener.onResult(info);
    }
}
