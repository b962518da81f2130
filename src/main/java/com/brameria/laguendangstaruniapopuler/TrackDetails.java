/*
 * Snapshot of the five text tags read once at construction. The retriever must already have its
 * data source set. The fields are final, so the object can be passed around after the retriever is
 * released.
 */
package com.brameria.laguendangstaruniapopuler;

import android.media.MediaMetadataRetriever;

/**
 * An audio file's tags, as the track info dialog shows them. Tags the file lacks are "". A file
 * has no stream status, so shoutcast is always "", and no tag holds a description, so it is "" too.
 */
public class TrackDetails {

    public final String title;

    public final String artist;

    public final String album;

    public final String year;

    public final String genre;

    public final String shoutcast = "";

    public final String description = "";

    /** Reads the tags of the retriever's data source. */
    TrackDetails(MediaMetadataRetriever retriever) {
        // All five reads use the same retriever, so they describe one file.
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a missing tag, and that becomes "".
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
