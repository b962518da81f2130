/*
 * A single-method callback through which FileTagsTask delivers the tags it read.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Receives the tags AssetInfoTask or MetadataTask read from a track's file, on the main thread;
 * null when the file could not be read.
 */
public interface ItemInfoCallback {

    void onItemInfo(TrackDetails details);
}
