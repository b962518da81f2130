/*
 * Handles one request at a time on IntentService's worker thread, in the foreground. It picks the
 * map for the named cache file, changes one record in it, and writes the whole map back with
 * AudioCacheSaver.write. The file and any registered map therefore agree afterwards.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than the current one.
 * The record KEY in the map of AUDIO_CACHE_FILENAME (the registered map, else the file) gets PATH,
 * is pinned and DOWNLOADED, and the map is written back to the file. Answers SAVED, or ERROR, with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.KEY");
        // This starts as SAVED; only an IOException from reading or writing turns it into ERROR.
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A registered map is changed in place, so whoever holds it sees the update. Otherwise
            // the file is read, or a new map is started when there is no file, and that map is not
            // registered.
            if (map == null) map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            map.setPath(key, intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.PATH"));
            map.setPinned(key, true);
            // The status is set last, so a statusListener on a registered map sees the record
            // already holding its path and pin.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(file, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
