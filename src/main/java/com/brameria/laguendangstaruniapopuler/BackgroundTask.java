/*
 * Declares the listener through which background cache work reports each cache item's status
 * change, keyed by the item's URL.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * A service that works on the audio cache in the background. The screens keep one as a field;
 * AudioCacheService is the one there is.
 */
public interface BackgroundTask {

    /**
     * Told of every status change of a cache item, by the item's URL.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
