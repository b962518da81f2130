package com.brameria.laguendangstaruniapopuler;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file by its URL. A Listener gets a TrackInfo whose song title is the
 * title tag, or TrackInfo.empty() when there is none; an ItemInfoCallback gets all the tags as
 * TrackDetails. Both get null when the file cannot be read.
 */
public class MetadataTask extends TrackInfoTask<String> {

    private final ItemInfoCallback callback;

    private TrackDetails details;

    public MetadataTask(Listener listener) {
        super(listener);
        callback = null;
    }

    public MetadataTask(ItemInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            details = new TrackDetails(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws when it cannot read the file
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return details.title.length() > 0 ? new TrackInfo(0, 0, 0, 0, 0, 0, details.title) : TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback == null) {
            super.onPostExecute(info);
        }
        else {
            callback.onItemInfo(details);
        }
    }
}
