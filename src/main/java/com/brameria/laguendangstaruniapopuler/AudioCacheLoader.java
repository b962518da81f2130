/*
 * Runs on IntentService's worker thread, one request at a time. It resolves FILENAME in private
 * storage, decodes the file with read into a fresh map, hands the map to AudioCacheService, and
 * broadcasts the outcome inside the app. AudioCacheUpdater also uses read, which must mirror
 * AudioCacheSaver.write field for field.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (written by AudioCacheSaver) from the app's private files into a
 * new map, registers it with AudioCacheService.putCache and then answers LOADED; FILE_NOT_FOUND or
 * ERROR otherwise. The request's FILENAME and MERGE_AND_DELETE go back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        // A missing file is not an error: nothing is read or registered, and FILE_NOT_FOUND is
        // sent.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCache(fileName, read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the answer carries whatever the request
        // carried.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // The count comes first, and a zero or negative count gives an empty map. A file that
            // ends early throws EOFException, an IOException, which onHandleIntent turns into
            // ERROR.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // If the file repeats a URL, the last record read is the one kept.
                map.items.put(item.key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
