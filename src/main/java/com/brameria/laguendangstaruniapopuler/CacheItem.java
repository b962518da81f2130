/*
 * A mutable record keyed by an audio URL, holding the cached file's path, its status, a pinned
 * flag and a progress count.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * The cache record of one audio URL: where its file is, whether the file is kept, its download or
 * playback status and how far it was played.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public final String key;
    public String path = "";
    public Status status = Status.NONE;
    public boolean pinned;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    // The item handed out when there is no record.
    public static CacheItem empty() {
        // Returns a new object on every call, so callers may change it without affecting each
        // other.
        return new CacheItem("");
    }
}
