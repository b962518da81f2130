/*
 * Base for lookups that produce a TrackInfo in the background and deliver it on the main thread to
 * one Listener fixed at construction.
 */
package com.brameria.laguendangstaruniapopuler;

import android.os.AsyncTask;

/**
 * A background track info lookup. Its listener gets the result on the main thread; a task
 * cancelled with cancel(true) before then calls no listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {

        /** info is null when the lookup failed. */
        void onTrackInfoLoaded(TrackInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // This needs a non-null listener; TrackInfoFetchTask built with a DownloadListener
        // overrides this method and never reaches this line.
        listener.onTrackInfoLoaded(info);
    }
}
