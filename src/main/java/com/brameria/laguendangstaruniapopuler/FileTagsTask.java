/*
 * Adds a tag reader to TrackInfoTask; subclasses only choose the data source. doInBackground
 * builds TrackDetails from the retriever and keeps them in a field. onPostExecute then either
 * hands the TrackInfo result to the Listener through TrackInfoTask, or hands the stored details to
 * the ItemInfoCallback.
 */
package com.brameria.laguendangstaruniapopuler;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file through MediaMetadataRetriever. A Listener gets
 * TrackInfo.empty(): a file has no stream status, and the screens show any TrackInfo besides
 * empty() as one; an ItemInfoCallback gets all the tags as TrackDetails. Both get null when the
 * file cannot be read.
 */
abstract class FileTagsTask<P> extends TrackInfoTask<P> {

    private final ItemInfoCallback callback;

    /**
     * Written on the worker thread and read in onPostExecute; it stays null when reading failed.
     */
    private TrackDetails details;

    FileTagsTask(Listener listener) {
        super(listener);
        callback = null;
    }

    FileTagsTask(ItemInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    /** Points the retriever at the file; throws a RuntimeException when it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected TrackInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            details = new TrackDetails(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws when it cannot read the file
            return null;
        }
        finally {
            try {
                // Runs on success and failure alike, so the retriever is always released.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null callback means the Listener constructor was used.
        if (callback == null) {
            super.onPostExecute(info);
        }
        else {
            callback.onItemInfo(details);
        }
    }
}
