/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying
 * the request's extras plus the source URI. onHandleIntent reads the request, then downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to HttpFetcher with a
 * ProgressTracker as listener. Cancel intents are acted on in onStartCommand, on the main thread,
 * while a download runs. They set the shared cancelled flags, which the tracker hands back to
 * HttpFetcher from onProgress. fromUri and timestamp describe the current download so a cancel
 * request can be matched against it.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast here goes through it, so the broadcasts stay inside the
     * app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * which is why these are volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Replaced for each download and kept as a field so a cancel can reach the listener
     * HttpFetcher is using.
     */
    ProgressTracker progressTracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-download marks the download as cancelled, and the tracker then
        // reports that to HttpFetcher from onProgress.
        cancelled = true;
        if (progressTracker != null) progressTracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.brameria.laguendangstaruniapopuler.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
                // A missing timestamp reads as 0. Example: with the current download stamped 1000,
                // a cancel for the same URI stamped 900 is ignored, one stamped 1000 or 1200
                // cancels it, and one stamped 0 cancels it whatever its time; an empty URI cancels
                // nothing.
                final long timestamp = intent.getLongExtra("com.brameria.laguendangstaruniapopuler.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it.
                boolean match = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel request without a URI cancels whatever is downloading.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && match) {
                    cancelled = true;
                    if (progressTracker != null) progressTracker.cancelled = true;
                    // Reports this.fromUri, the current or most recent download, which is null if
                    // none has started.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent still goes to super, so it is queued for onHandleIntent like any other
        // intent, and the service stops once its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request has done its work in onStartCommand.
        if ("com.brameria.laguendangstaruniapopuler.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // These are set before the checks below, so a cancel request arriving during this
        // download can match them. A cancel of an earlier download does not carry over to it.
        cancelled = false;
        fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.brameria.laguendangstaruniapopuler.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.brameria.laguendangstaruniapopuler.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.OVERWRITE", true);

        // Missing parameters end the request with an ERROR broadcast, in which FROM_URI may be
        // null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled download reports CANCELLED even if a file
        // came back; a null file means downloadFile has already broadcast the error.
        if (cancelled) broadcastCancelled(fromUri, intent);
        else if (downloadedFile != null) {
            final String fromUri = this.fromUri;
            final String downloadedPath = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
            // TO_PATH is replaced by the real file path, which differs from the request when the
            // request named a directory.
            broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH", downloadedPath);
            broadcastManager.sendBroadcast(broadcast);
        }

    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null) return null;
        if (toPath == null) return null;

        File downloadFile;
        File toFile = new File(toPath);

        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            downloadFile = new File(toFile, filename);
        }
        else downloadFile = toFile;

        // With overwrite false, an existing file counts as done: it is returned without fetching,
        // without the Wi-Fi lock and without a DOWNLOADING broadcast.
        if (!overwrite && downloadFile.exists()) return downloadFile;

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however many times it was acquired. A failed acquire is only logged, and the
                // download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            final String finalFilePath = downloadFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH", finalFilePath);
            broadcastManager.sendBroadcast(broadcast);

            // The tracker gets its own copy of the request intent for the extras of its PROGRESS
            // broadcasts.
            progressTracker = new ProgressTracker(fromUri, new Intent(intent));
            HttpFetcher.download(fromUri, downloadFile, acceptHeader, unacceptableMimeTypes, progressTracker);
            return downloadFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success, on IOException and on any other exception thrown by HttpFetcher.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    /**
     * Copies the request extras, then sets FROM_URI. During a cancel this can run from both
     * onStartCommand and onHandleIntent for the same download.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * errorMessage is either the resource string for bad parameters or the IOException's message,
     * which may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Listener handed to HttpFetcher: it takes the total size, gives the number of bytes between
     * progress calls, and turns each call into a PROGRESS broadcast.
     */
    private final class ProgressTracker implements HttpFetcher.ProgressListener {

        /**
         * Set by the service from outside the download to stop further PROGRESS broadcasts.
         */
        boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        ProgressTracker(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Report progress every 5% of the total, but at least every 2 MiB.
        @Override
        public final int getChunkSize() {
            // totalBytes stays 0 until setTotalBytes is called, which gives 2 MiB. Example: a 100
            // MiB total gives 5 MiB steps, while a 10 MiB total gives 0.5 MiB, so the 2 MiB floor
            // applies.
            return Math.max((int) (totalBytes*.05), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no broadcast is sent and true is returned, which reports the
            // cancellation to HttpFetcher.
            if (!cancelled) {
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                Intent broadcast = new Intent();
                broadcast.setAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) broadcast.putExtras(sourceIntent.getExtras());
                broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }

}
