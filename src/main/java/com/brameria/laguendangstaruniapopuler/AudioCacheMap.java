/*
 * Each record is a CacheItem keyed by URL. Setters create the record on first use through item,
 * while readers fall back to CacheItem.empty() and never add one. Only status changes are
 * reported, to statusListener.
 */
package com.brameria.laguendangstaruniapopuler;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, by URL. Screens' tasks, the service and the saver use it
 * from several threads, so the records sit in a concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    // Stands for "no map"; it is compared by identity.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap allows no null keys or values, so a null URL throws NullPointerException
     * here and in every method below.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public BackgroundTask.CacheStatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The record of the key, made if there is none yet.
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.put(key, item = new CacheItem(key));
        }
        return item;
    }

    public CacheItem get(String key) {
        CacheItem item = items.get(key);
        // An absent URL gets CacheItem.empty() without it being stored, so isTracked stays false.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    // A pinned record keeps its downloaded file.
    public boolean isCached(String key) {
        return get(key).pinned;
    }

    public CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // Only setStatus notifies; changes to path, pinned and progress are silent. The listener
        // runs on the calling thread after the status is stored.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    // Screens pass a record's stored path here as well as a URL: a name with no record is taken
    // to be a path already.
    public String getPath(String key) {
        // For example, a URL that was never set comes back as itself; once setPath has run for it,
        // the stored path comes back instead.
        return isTracked(key) ? items.get(key).path : key;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    // The app's own directory on external storage; no Context is needed to name it.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brameria.laguendangstaruniapopuler/files/audio_cache").getPath();
    }

    // A hash of the URL keeps files of the same name from different URLs apart.
    public String buildPath(String key) {
        // For example, a URL whose hashCode is 255 gives a name starting with ff_. A negative
        // hashCode gives eight hex digits, because toHexString prints it unsigned.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    // The other map's records replace this map's records of the same URL.
    public void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, so later changes through either map show
        // in both. Records found only in this map stay.
        items.putAll(other.items);
    }
}
