/*
 * Runs as a foreground IntentService. Each request names a file, the map registered under that
 * name is written with write, and the result is broadcast inside the app. The field order in write
 * must match AudioCacheLoader.read, which decodes it, and AudioCacheUpdater reuses write.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's private files, and answers SAVED or ERROR with the FILENAME.
 *
 * The file holds the number of records, then for each: URL, path, status name, pinned, progress.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // This starts as ERROR, so both an unregistered name and a failed write answer ERROR. No
        // file is touched when no map is registered.
        String result = "ERROR";
        if (map != null) {
            try {
                write(getFileStreamPath(fileName), map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.brameria.laguendangstaruniapopuler.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, unlike the loader and the updater, which return all of the
        // request's extras.
        broadcast.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(File file, AudioCacheMap map) throws IOException {
        // The records are copied into a list first, so the count written equals the number of
        // records that follow even if other threads change the map meanwhile.
        List<CacheItem> items = new ArrayList<>(map.items.values());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items) {
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, and the request then answers ERROR.
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
