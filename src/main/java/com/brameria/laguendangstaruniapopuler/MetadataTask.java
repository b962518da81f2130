/*
 * Supplies FileTagsTask with a URL as its data source; all reading and delivery happen in
 * FileTagsTask.
 */
package com.brameria.laguendangstaruniapopuler;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file by its URL.
 */
public class MetadataTask extends FileTagsTask<String> {

    public MetadataTask(Listener listener) {
        super(listener);
    }

    public MetadataTask(ItemInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map is passed, so the request carries no extra HTTP headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
