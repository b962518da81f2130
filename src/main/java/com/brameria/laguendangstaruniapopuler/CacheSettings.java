/*
 * Answers both cache switches from the external storage state alone.
 */
package com.brameria.laguendangstaruniapopuler;

import android.os.Environment;

/**
 * The cache settings. The app has no settings screen: the cache lives on external storage, so
 * caching is on while that storage is mounted, and then queued items are downloaded as well.
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        // Auto download has no switch of its own and always follows the cache switch.
        return isCacheEnabled();
    }
}
