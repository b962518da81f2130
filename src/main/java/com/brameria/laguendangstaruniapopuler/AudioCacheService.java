/*
 * Tracks the cache status of downloaded audio in one active AudioCacheMap. It starts
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater as separate services
 * through intents, and hears their results through four local-broadcast receivers registered in
 * onCreate. It re-broadcasts those results as AudioCache actions. The fields currentFileName,
 * savingFileName, loadingFileName and pendingFileName record which cache file is active, saving or
 * loading, so that repeated requests are dropped. The queuedUrls set and activeDownloadCount keep
 * the service in the foreground while its downloads run. Every status change stamps
 * lastChangeTime, so the active map is saved when the last download ends or when the service is
 * destroyed.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps track of the cached audio files and their download status.
 *
 * The status of each cache file is kept in an AudioCacheMap. Cache files are saved, loaded
 * and merged through AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and audio files
 * are downloaded through FileDownloader.
 */
public class AudioCacheService extends Service implements BackgroundTask {

    /**
     * In-process broadcast channel. It both receives the worker services' results and publishes
     * this service's AudioCache events. It is assigned in onCreate, so no broadcast can be sent
     * before the service is created.
     */
    LocalBroadcastManager broadcastManager;

    //======================================
    // Notification-related properties
    //======================================
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
     * later progress updates all modify the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload that hold the service in the foreground. Each
     * DOWNLOADED, CANCELLED or ERROR result that still counts toward it decrements it and clamps
     * it at 0. At 0 the cache is flushed and the service leaves the foreground.
     */
    private int activeDownloadCount;


    //======================================
    // Receivers
    //======================================
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and sets the field back
     * to null.
     */
    private AudioCacheSaverReceiver saveReceiver;
    private AudioCacheLoaderReceiver loadReceiver;
    private AudioCacheUpdaterReceiver updateReceiver;


    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private BackgroundTask.CacheStatusListener statusListener;


    //============================================================================================
    // Lifecycle
    //============================================================================================

    public void onCreate() {
        // Sets up the notification channel, the active map with its status listener, and the four
        // result receivers. The null checks on the receiver fields keep a second onCreate on the
        // same instance from registering any receiver twice.
        super.onCreate();

        // This must be set before any receiver is registered, because every registration below
        // goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Used directly for progress updates in FileDownloaderReceiver. startForeground posts the
        // first notification.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one given to the NotificationCompat.Builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Need to register a channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so frequent progress
            // updates stay silent. Low importance also keeps the notification from making a sound.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Creating a channel with an id that already exists does not add a second channel, so
            // repeating this on every onCreate is harmless.
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually created a map already. A fresh map is made only when
        // the field is null or holds the AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // The status listener is attached so that each change to an item stamps lastChangeTime and
        // is broadcast as STATUS_CHANGE.
        cacheMap.statusListener = serviceStatusListener;

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // These are the five FileDownloader results. FileDownloaderReceiver tests for each one
            // in turn.
            filter.addAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (saveReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saveReceiver = new AudioCacheSaverReceiver();
            if (saveReceiver != null) {
                broadcastManager.registerReceiver(saveReceiver, filter);
                // Starting at "" rather than null keeps the equals checks in startSave and
                // AudioCacheSaverReceiver well defined before the first save.
                savingFileName = "";
            }
        }

        if (loadReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loadReceiver = new AudioCacheLoaderReceiver();
            if (loadReceiver != null) {
                broadcastManager.registerReceiver(loadReceiver, filter);
                // Same as for savingFileName. Neither loadCache nor any loader result matches an
                // empty name, because a name must be non-empty to be loaded.
                loadingFileName = "";
            }
        }

        // This receiver hears the results of SET_DOWNLOADED updates, which record finished
        // downloads into cache files other than the active one.
        if (updateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updateReceiver = new AudioCacheUpdaterReceiver();
            if (updateReceiver != null) {
                broadcastManager.registerReceiver(updateReceiver, filter);
            }

        }
    }

    /**
     * Dispatches on the intent action. The intent and its action must be non-null, because
     * action.equals is called on the action directly. START and SET_ITEM do nothing beyond getting
     * the service created and its receivers registered. An unknown action is ignored.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.brameria.laguendangstaruniapopuler.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.brameria.laguendangstaruniapopuler.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the active file. If both are empty,
            // filename stays null or empty and startSave returns without saving.
            String filename = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }            boolean onlyIfChanged = intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.ONLY_IF_CHANGED", false);
            // if onlyIfChanged is set, then only save if lastChange is > lastSave
            if (!onlyIfChanged || needsSave()) {
                // Example: with ONLY_IF_CHANGED true, lastChangeTime 5000 and lastSaveTime 7000,
                // nothing is saved. Without the flag, the save always goes to startSave, which
                // still drops empty names and a save already running for the same name.
                saveCache(filename);
            }
        } else if (action.equals("com.brameria.laguendangstaruniapopuler.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to the active file name applies here as for SAVE_CACHE.
            String filename = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(filename);
        } else if (action.equals("com.brameria.laguendangstaruniapopuler.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD")) {
            // FROM_URI may be null. startDownload returns false for a null or empty URL, unless
            // that URL is already queued.
            String fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);

            // The action to be taken after the download completes
            // If autoplay is TRUE, then an intent is specified indicating what to do with downloaded track
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded here. Callers learn the outcome only through the
            // DOWNLOADING, ALREADY_IN_CACHE, DOWNLOADED, CANCELLED and ERROR broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
            // The outcome of the delete arrives later as a DELETED or ERROR broadcast, and only
            // when a file had to be removed.
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    // Saves the current cache if it changed since the last save
    private void flushIfChanged() {
        // The map is saved under currentFileName. When no file is active, currentFileName is ""
        // and startSave returns without saving.
        if (needsSave()) {
            System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    private void saveCache(String filename) {
        // Always saves the active map, under whatever name is given.
        startSave(filename, cacheMap);
    }

    // name of the cache file being saved
    private String savingFileName;


    /**
     * The map is registered in cacheMaps under filename before AudioCacheSaver is started, where
     * getCache finds it by that name. Only one saving name is tracked. A save under a different
     * name replaces savingFileName, so the earlier save's result no longer matches and
     * AudioCacheSaverReceiver ignores it.
     */
    private void startSave(String filename, AudioCacheMap saveMap) {
        // use provided cache map for the saving operation
        if (filename == null || filename.length() <= 0 || saveMap == null) {
            return;
        }

        // already being saved
        if (filename.equals(savingFileName)) {
            // A second request for the same file while its save is running is dropped, not queued.
            // A change made meanwhile keeps needsSave true for the next flush.
            return;
        }

        Intent saveCachesIntent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, saveMap);
        saveCachesIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME", filename);
        savingFileName = filename;
        // On Android O and later, a service started with startForegroundService must call
        // startForeground soon after it starts. Earlier versions treat this as a plain
        // startService.
        ContextCompat.startForegroundService(this, saveCachesIntent);
    }

    /**
     * Name of the main (non-merge) cache file being loaded. AudioCacheLoaderReceiver clears it on
     * LOADED for the current file, and on a matching CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFileName;

    // Loads the named cache file through AudioCacheLoader
    final void loadCache(String filename) {
        // A null or empty name does nothing.
        if (filename != null && filename.length() > 0) {
            // A repeat request for a file still loading is dropped, so the loader runs once for
            // each name until that load reports back.
            if (filename.equals(loadingFileName)) {
                return;
            }
            // No MERGE_AND_DELETE extra is set, so the loader's result is handled as a main load
            // in AudioCacheLoaderReceiver.
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME", filename);
            loadingFileName = filename;
            // Started as an ordinary service. The result comes back asynchronously, after this
            // method has returned.
            AudioCacheService.this.startService(loadIntent);

            // This file was pending; it is loading now
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }

    }

    //============================================================================================
    // Cache Map
    //============================================================================================

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or replaces the map for a cache file name in the static cacheMaps, which outlives
     * any one service instance. A null map removes the name instead. An empty name does nothing,
     * and the table is created on first use.
     */
    public static void putCache(String cacheName, AudioCacheMap cacheMap) {
        if (cacheName == null || cacheName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        // ConcurrentHashMap accepts no null values, so a null map is turned into a removal instead
        // of being stored.
        if (cacheMap != null) {
            cacheMaps.put(cacheName, cacheMap);
        } else {
            cacheMaps.remove(cacheName);
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when no map
     * is registered under that name.
     */
    public static AudioCacheMap getCache(String cacheName) {
        if (cacheName == null || cacheName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(cacheName);
    }



    //============================================================================================
    // Cache files
    //============================================================================================

    // Loads the named cache file to merge it into the current cache and delete it,
    // unless the file is known to be missing or is the current one
    public final void mergeCache(String filename) {
        // The name must not be null, since length() is called on it directly. A name is skipped
        // once markNotFound has recorded a "notfound_" flag for it, so a merged or missing file is
        // never requested again in merge mode. The active file is never merged into itself.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                // The MERGE_AND_DELETE extra sends the loader's result to the merge branch of
                // AudioCacheLoaderReceiver rather than the main-load branch.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME", filename);
                loadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.MERGE_AND_DELETE", true);
                AudioCacheService.this.startService(loadIntent);
            }
        }
    }

    /**
     * If no map is registered under filename, a fresh empty map becomes active, is registered and
     * is loaded from its file. The loaded entries arrive later through the LOADED broadcast.
     * Otherwise the registered map becomes active with this service's listeners reattached, and
     * copyCurrent merges the outgoing map's entries into it first. copyCurrent has an effect only
     * in that second case.
     */
    private void switchCache(String filename, boolean copyCurrent) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            // Brand new cache
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = serviceStatusListener;
            putCache(filename, cacheMap);
            // The load is started before currentFileName is updated, at the end of this method.
            // That is fine because the LOADED broadcast, which must match currentFileName, arrives
            // only after this method has returned.
            loadCache(filename);
        } else {
            // Switch to existing cache
            newMap.deleteListener = cacheMapListener;
            newMap.statusListener = serviceStatusListener;
            if (copyCurrent && cacheMap != null) {
                // This check keeps a map from being merged into itself when the registered map is
                // already the active one.
                if (newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // currentFileName changes only after the active map has been replaced. Downloads started
        // from now on are tagged with the new name.
        currentFileName = filename;
    }

    // The currently active file name
    private String currentFileName = "";
    /**
     * A load waiting for a save to finish. Whenever AudioCacheSaverReceiver hears a save result
     * matching savingFileName, it loads this file if the name is non-empty.
     */
    private String pendingFileName = ""; // a file to load once the current save is over

    /**
     * The name must not be null. Switching to the active name does nothing. With no active file,
     * the current map is adopted under the new name with its entries kept. Otherwise the outgoing
     * map is saved under its old name, and then a map is found or created for the new one.
     * Example: active "a", switching to "b" with nothing registered under "b": the map for "a" is
     * saved, and a fresh map for "b" is created and loaded from its file.
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        // With no active map, none of the checks below apply, and switchCache runs directly.
        if (cacheMap != null) {
            // If redundant switching, don't bother
            if (filename.equals(currentFileName)) {
                return;
            }

            // With no current file, take over the current cache
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(filename, true);
                return;
            }

            // Ensure the current non-empty cache is saved out first
            if (!currentFileName.equals(loadingFileName)) {
                putCache(currentFileName, cacheMap);
                // The outgoing map is registered and saved under its old name before the switch,
                // so its entries survive. A map whose file is still loading is not saved over it.
                saveCache(currentFileName);
            }
        }

        // copyCurrent is false here, so the outgoing entries stay in their own map, saved under
        // the old name, and are not carried into the new file.
        switchCache(filename, false);
    }

    //============================================================================================
    // Cached URIs
    //============================================================================================

    private Set<String> queuedUrls; // URLs queued for download by this service
    /**
     * Stamped by serviceStatusListener and after a merge or load. Both timestamps start at 0, so
     * needsSave is false until the first change.
     */
    private long lastChangeTime;  // time of last modification of the cache
    /**
     * Set only when AudioCacheSaverReceiver hears SAVED for the name in savingFileName. A
     * cancelled or failed save leaves it unchanged, so the change is still pending.
     */
    private long lastSaveTime;  // time of the last completed save

    /**
     * Example: a change at 1000 and the last save at 900 give true. A save completing at 1200
     * makes it false until the next change.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use. An ArraySet keeps one entry for each URL, so adding the
     * same URL again has no effect.
     */
    private void addQueued(String uri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(uri);
    }

    /**
     * Safe to call with a null URL, or when nothing is queued. Both cases return false.
     */
    final boolean isQueued(String uri) {
        return (queuedUrls != null && uri != null && queuedUrls.contains(uri));
    }


    //============================================================================================
    // Actions:
    //============================================================================================

    //--------------------------------------------
    // Download file
    //--------------------------------------------

    public final boolean download(String fileUri) {
        // Shorthand for a download that keeps an existing file and does not autoplay.
        return startDownload(fileUri, false, false, null);
    }

    /**
     * Built once with the "audio_cache" channel created in onCreate. Ongoing, so the user cannot
     * swipe it away, and alert-once, so repeated notify calls with progress do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already queued, when its file is already on disk, or when a
     * download has been started. Returns false when there is no map, the URL is empty, or caching
     * is disabled. The queue check comes before the argument check, so a queued URL gets true even
     * though the map is never consulted.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUrl)) {
            // Already downloading and in queue
            return true;
        }

        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }

        // With overwrite set, an existing file is downloaded again. Otherwise a cached entry whose
        // file still exists is marked READY and reported as ALREADY_IN_CACHE without any download.
        if (!overwrite) {
            if (cacheMap.isCached(fromUrl)) {
                // file is already on disk
                String path = cacheMap.getPath(fromUrl);
                // If the entry is cached but its file is gone, control falls through and the file
                // is downloaded again to a newly built path.
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUrl);
                    alreadyInCacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);
                    return true;
                }
            }
        }

        // This check comes after the already-on-disk case, so existing files are still reported
        // while caching is disabled. Only new downloads are refused.
        if (!CacheSettings.isCacheEnabled()) {
            // no caching allowed
            return false;
        }


        // set status now, before we start downloading anything, which happens asynchronously
        cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);

        // The result of mkdirs is ignored. A directory that already exists is fine.
        File cacheDir = new File(cacheMap.getDirectory());
        cacheDir.mkdirs();

        // The path is built and stored in the map before the download starts, so TO_PATH is read
        // back from the map and the item already points at its destination file.
        String filePath = cacheMap.buildPath(fromUrl);
        cacheMap.setPath(fromUrl, filePath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUrl);
        downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH", cacheMap.getPath(fromUrl));
        downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file active when it started. The receivers compare this
        // tag with currentFileName to decide whether the result belongs to the active map or must
        // go to AudioCacheUpdater.
        downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUDIO_CACHE_FILENAME", currentFileName);
        // The time this request was issued, passed along with the download request.
        downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            // if defined, will trigger general action when download is complete
            downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // FileDownloader gets the same overwrite choice as was used for the on-disk check above.
        downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptable = new ArrayList<>();
        // If we start streaming with this mime type then abort
        unacceptable.add("text/html");
        // The list goes to FileDownloader as a string-list extra.
        downloadIntent.putStringArrayListExtra("com.brameria.laguendangstaruniapopuler.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // Go to foreground for the download
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The service enters the foreground after the input checks. It returns to the background
        // only when a receiver brings the count back to 0.
        ++activeDownloadCount;
        // Every call reuses the same notification id, so concurrent downloads share one
        // notification, which is replaced each time.
        startForeground(R.id.audio_download_notification, notification);

        // The download starts only after the service has entered the foreground.
        startService(downloadIntent);

        // The URL is queued after the download starts. Until the download finishes, a repeat
        // request returns true at the top of this method without starting a second one.
        addQueued(fromUrl);
        return true;
    }

    //--------------------------------------------
    // Cancel
    //--------------------------------------------

    public final void cancelDownload(String fromUrl) {
        // Only items in QUEUED or DOWNLOADING status get a cancel request sent to FileDownloader.
        // The status, the queue and the download count change only when the CANCELLED broadcast
        // comes back.
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUrl);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.brameria.laguendangstaruniapopuler.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUrl);
                cancelIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    //--------------------------------------------
    // Delete: remove blob from cache
    //--------------------------------------------

    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        // Reports the result of each file deletion done by an AudioCacheMap: a DELETED broadcast
        // on success, or an ERROR broadcast naming the path otherwise. This field must stay
        // declared above cacheMap, because field initializers run in textual order and the map's
        // constructor receives this listener.
        @Override
        public final void onDelete(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The current AudioCacheMap
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    // Creates a background task to remove the file from the cache directory and then broadcasts a deletion to the caller
    public final boolean deleteCache(final String fromUrl) {

        // Returns false when there is no map, the URL is empty, caching is disabled, or the item
        // is not cached. Otherwise it returns true, and any file removal happens on a background
        // task whose result is broadcast later.
        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0 || !CacheSettings.isCacheEnabled()) {
            return false;
        }

        if (!cacheMap.isCached(fromUrl)) {
            return false;
        }

        final String path = cacheMap.getPath(fromUrl);
        // An entry with no path has nothing to delete. It counts as success, with no change to the
        // item and no broadcast.
        if (path == null || path.length() <= 0) {
            return true;
        }

        // The file is already gone, so the item is just unpinned and marked READY, without a
        // DELETED broadcast.
        if (!new File(path).exists()) {
            cacheMap.setPinned(fromUrl, false);
            cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
            return true;
        }

        // Create an async task that will do the work
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            // Runs when the background delete finishes. The item is unpinned and marked READY only
            // on success. On failure it is left as it was, and an ERROR names the path.
            @Override
            public final void onResult(boolean success) {
                if (success) {
                    cacheMap.setPinned(fromUrl, false);
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastDeleted(fromUrl, path);
                } else {
                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // The file path is handed to the background task.
        deleteTask.execute(path);
        return true;
    }

    //============================================================================================

    public final CacheItem getItem(String fromUrl) {
        // Looks up the URL in the active map. After onDestroy the map is null, and
        // CacheItem.empty() is returned instead.
        if (cacheMap != null) {
            return cacheMap.get(fromUrl);
        }
        return CacheItem.empty();
    }

    /**
     * False whenever there is no active map.
     */
    public final boolean isTracked(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUrl);
        }
        return false;
    }

    /**
     * False whenever there is no active map, as after onDestroy.
     */
    public final boolean isCached(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUrl);
        }
        return false;
    }

    //--------------------------------------------
    // Item properties
    //--------------------------------------------

    public final void setPinned(String fileName, boolean pinned) {
        // Each item setter here is passed to the active map and does nothing when there is none.
        if (cacheMap != null) {
            cacheMap.setPinned(fileName, pinned);
        }
    }

    public final void setProgress(String fileName, int percentComplete) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, percentComplete);
        }
    }

    /**
     * A change made through the map reaches serviceStatusListener, as long as the map's
     * statusListener is attached.
     */
    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    /**
     * Returns "" when there is no active map, rather than null.
     */
    public final String getPath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileName);
        }
        return "";
    }



    //============================================================================================
    // Status listener
    //============================================================================================

    private BackgroundTask.CacheStatusListener serviceStatusListener = new BackgroundTask.CacheStatusListener() {
        // Each change stamps lastChangeTime, which keeps needsSave true until the next completed
        // save. It then broadcasts STATUS_CHANGE and finally forwards the change to
        // statusListener, if one is set.
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            // record the time of the change
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    //============================================================================================
    // Receivers
    //============================================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles all five downloader results in one method. A result is applied to the active map
         * when the download was tagged with the current file name or the map already tracks the
         * URL. Results tagged with another file are also passed on to AudioCacheUpdater on
         * DOWNLOADED.
         */
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean currentCache = false;

            // downloads started for the current cache file
            String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.AUDIO_CACHE_FILENAME");
            // currentCache is true only when the download was started while the same file was
            // active. Downloads started under another file fail this test, even when the active
            // map tracks their URL.
            if (fileName != null && fileName.equals(currentFileName)) {
                currentCache = true;
            }

            if ("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URL is re-queued in case this download was not started by
                        // startDownload, so the later result finds it with isQueued.
                        addQueued(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED, and each change
                        // goes through serviceStatusListener.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired only when AUTOPLAY is true. A
                        // cancelled PendingIntent is skipped without any error being reported.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // never mind, it's dead and we can't start it anymore
                                }
                            }
                        }

                        // This is computed before the URL leaves the queue, because isQueued would
                        // be false afterwards.
                        boolean wasDownloading = currentCache || isQueued(fromUri);

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Example: two active downloads. The first DOWNLOADED drops the count to
                        // 1, and the service stays in the foreground. The second drops it to 0,
                        // which saves the changed map and calls stopForeground(true), removing the
                        // notification.
                        if (wasDownloading && --activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // move to background state
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }

                    // This runs even when the active map also tracked the URL and was updated
                    // above. In that case the download is both applied to the active map and
                    // recorded in its own cache file.
                    if (!currentCache) {
                        // The download belongs to another cache file: let AudioCacheUpdater record it there
                        String downloadFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.AUDIO_CACHE_FILENAME");
                        String trackUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
                        String downloadFilePath = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH");

                        // Without a file name, URI and path, there is nothing to record, and the
                        // update is skipped.
                        if (downloadFileName == null || downloadFileName.isEmpty() || trackUri == null || trackUri.isEmpty() || downloadFilePath == null || downloadFilePath.isEmpty()) {
                            return;
                        }

                        Intent updateDownloaded = new Intent("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null) {
                            // All the original extras are copied first, including any autoplay
                            // extras. The three puts below then overwrite any same-named values.
                            updateDownloaded.putExtras(intent.getExtras());
                        }

                        updateDownloaded.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUDIO_CACHE_FILENAME", downloadFileName);
                        updateDownloaded.putExtra("com.brameria.laguendangstaruniapopuler.extra.KEY", trackUri);
                        updateDownloaded.putExtra("com.brameria.laguendangstaruniapopuler.extra.PATH", downloadFilePath);

                        // Started as a foreground service. AudioCacheUpdaterReceiver handles its
                        // SAVED, CANCELLED and ERROR results.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateDownloaded);
                    }
                }
            }



            // Progress only updates the shared notification. It changes no item status and does
            // not stamp lastChangeTime.
            if ("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.isTracked(fromUri)) {
                        long bytesSoFar = intent.getLongExtra("com.brameria.laguendangstaruniapopuler.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.brameria.laguendangstaruniapopuler.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH");

                        // The notification shows only the last path segment, so a path ending in
                        // "/music/song.mp3" shows "song.mp3".
                        String displayName = (toPath != null) ? fileNameOf(toPath) : "";
                        // Example: 2,500,000 of 5,000,000 bytes shows a half-filled bar. The
                        // builder is shared, so this text and progress stay set until they are
                        // replaced.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) bytesTotal, (int) bytesSoFar, false)
                                .build();

                        // This uses the same id as startForeground, so it replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download is marked CANCELLED. It releases its share of the foreground
            // only if it belongs to the current file or is still queued.
            if ("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // This test keeps a cancel that was never counted by startDownload or
                        // re-queued from decrementing activeDownloadCount.
                        if (currentCache || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // move to background
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // The download is marked ERROR, and the downloader's message is forwarded with the
            // URL. Without a message, a generic ERROR with an empty FILE is sent instead.
            if ("com.brameria.laguendangstaruniapopuler.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentCache || cacheMap.isTracked(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILE", fromUrl);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }

                        // The foreground is released under the same rule as for CANCELLED.
                        // Afterwards the URL is no longer queued, so a new startDownload for it
                        // can try again.
                        if (currentCache || isQueued(fromUrl)) {
                            // Don't keep track of error'd downloads
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUrl);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    //============================================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Accepts a save result only when its FILENAME matches savingFileName, so results for
         * superseded saves are ignored. Each accepted outcome clears savingFileName and then
         * starts any pending load. Only SAVED updates lastSaveTime. After a cancel or error,
         * needsSave stays true, so the next flush writes the map again.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.laguendangstaruniapopuler.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // Stamping the time when SAVED is received makes needsSave false, unless a
                    // change arrives after this point.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(saveFileName);
                    savingFileName = "";

                    // Now start loading the pending file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache itself clears pendingFileName when the name matches, so the
                        // assignment after it leaves the same result.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.brameria.laguendangstaruniapopuler.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // A cancelled save is reported with its file name, under the AudioCache
                    // CANCELLED action.
                    broadcastCancelled(saveFileName);
                    savingFileName = "";

                    // Now start loading the pending file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // A failed save is reported as a generic ERROR with an empty FILE.
                    broadcastError();
                    savingFileName = "";

                    // Now start loading the pending file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    //============================================================================================

    // Receiver for AudioCacheLoader's messages
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Separates merge loads, marked with MERGE_AND_DELETE, from the main load of the active
         * file. Main-load results count only when they match loadingFileName, or for LOADED,
         * currentFileName. Merge results never touch loadingFileName.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
                if (loadedFileName == null || loadedFileName.length() <= 0) {
                    return;
                }

                // A merge is done only if a map is registered under the loaded name and that name
                // is not the active file. Otherwise no LOADED is broadcast.
                if (intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.MERGE_AND_DELETE", false)) {
                    // we're just loading this existing cache to merge it and then delete its file
                    boolean didMerge = false;
                    if (loadedFileName != null && loadedFileName.length() > 0) {
                        if (!loadedFileName.equals(currentFileName)) {
                            // and both caches are in memory.
                            AudioCacheMap otherCache = getCache(loadedFileName);
                            if (otherCache != null) {

                                if (otherCache != null) {
                                    otherCache.deleteListener = cacheMapListener;
                                    otherCache.statusListener = serviceStatusListener;

                                    // The active map's entries are merged into the loaded map, and
                                    // the loaded map then becomes the active one, registered under
                                    // currentFileName. Status changes made during the merge go
                                    // through serviceStatusListener.
                                    if (otherCache != cacheMap && cacheMap != null) {
                                        // merge the active cache into the loaded one
                                        otherCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = otherCache;

                                    // and register it under the current file name
                                    putCache(currentFileName, cacheMap);
                                }



                                // Then remove the loaded cache file
                                File deleteFile = getFileStreamPath(loadedFileName);
                                final String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(deletePath);
                                }

                                // Ensure that we don't reload the file
                                markNotFound(AudioCacheService.this, loadedFileName);

                                // Finally, remove the loaded cache from the cache maps
                                if (loadedFileName != null && loadedFileName.length() > 0 && cacheMaps != null) {
                                    // Removing the merged name from cacheMaps means a later
                                    // getCache for it returns null.
                                    cacheMaps.remove(loadedFileName);
                                }
                                didMerge = true;
                            }
                        }
                    }

                    if (didMerge) {
                        // The merged map differs from what was last saved, so stamping the change
                        // makes the next flush write it under the active name.
                        lastChangeTime = System.currentTimeMillis();   // since we have a new cache
                        broadcastLoaded(loadedFileName);
                    }

                } else {
                    // load the cache file and start monitoring changes to it
                    if (loadedFileName.equals(currentFileName)) {
                        // This IS the current cache!  Switch to it.
                        switchCache(loadedFileName, true);

                        // A main load counts only for the active file. switchCache with
                        // copyCurrent merges the entries gathered since the switch into the loaded
                        // map. A LOADED for any other name changes nothing and leaves
                        // loadingFileName as it was.
                        if (loadedFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The freshly loaded map has not yet been written back with the merged
                        // entries, so it is marked changed.
                        lastChangeTime = System.currentTimeMillis();   // since we have a new cache
                        broadcastLoaded(loadedFileName);
                        // Clearing loadingFileName lets switchFile save this file again, and lets
                        // loadCache load it again later.
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
                // A cancel for a different or superseded load is ignored.
                if (cancelledFileName != null && cancelledFileName.equals(loadingFileName)) {
                    broadcastCancelled(cancelledFileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
                // In merge mode, a missing file is recorded so mergeCache never requests it again.
                // A missing main file is reported as an error, and its name is not recorded.
                if (intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.MERGE_AND_DELETE", false)) {
                    // record that there's no file for this cache
                    markNotFound(AudioCacheService.this, loadedFileName);
                } else {
                    if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                        broadcastError();         // it's an error for the main file not to be found
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME");
                // A failed merge load is dropped silently, and nothing is recorded. A later
                // mergeCache for the same name will try again.
                if (intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.MERGE_AND_DELETE", false)) {
                    return;    // ignore errors for merged caches
                } else {
                    if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                        broadcastError();         // the main file could not be loaded
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    //============================================================================================

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of recording downloads into non-active cache files. A result releases
         * its share of the foreground only while its key is still queued. If
         * FileDownloaderReceiver already dequeued the key because the active map tracked it, the
         * count is not decremented a second time.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String updateKey = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.KEY");
                if (updateKey == null || updateKey.length() <= 0) {
                    return;
                }

                String updatePath = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.PATH");

                // The autoplay intent is read from this result's extras, so it fires only when
                // they carry AUTOPLAY true and a PendingIntent.
                if (intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // never mind, it's dead and we can't start it anymore
                        }
                    }
                }


                if (isQueued(updateKey)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(updateKey);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only the queued case also adjusts
                    // the queue and the foreground count.
                    broadcastDownloaded(updateKey, updatePath);
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(updateKey, updatePath);
                }
                return;
            }

            // A cancelled update only releases its queue entry and its foreground share. No
            // broadcast is sent, and no status changes.
            if ("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String updateKey = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.KEY");
                if (updateKey == null || updateKey.length() <= 0) {
                    return;
                }
                if (isQueued(updateKey)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(updateKey);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // A failed update is handled like a cancel: the queue and the foreground count are
            // adjusted, and no error is broadcast.
            if ("com.brameria.laguendangstaruniapopuler.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String updateKey = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.KEY");
                if (updateKey == null || updateKey.length() <= 0) {
                    return;
                }
                if (isQueued(updateKey)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(updateKey);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //============================================================================================
    // Sending messages
    //============================================================================================

    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        // The status travels as its enum constant name, for example "DOWNLOADING", along with the
        // item key in FILE.
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.STATUS", status.name());
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a completed save for the given cache file name.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads, from both FileDownloaderReceiver and AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a main load of the active file, or after a merge that was actually applied.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so listeners can tell them apart only by
     * the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a file was actually removed. Entries with no path or a missing file produce
     * no DELETED broadcast.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra. It shares its action with
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item, carrying a human-readable message.
     */
    final void broadcastErrorMessage(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.laguendangstaruniapopuler.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    //============================================================================================
    // Binder
    //============================================================================================

    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    //============================================================================================
    // Lifecycle
    //============================================================================================

    public boolean onUnbind(Intent intent) {
        // Returning true means that clients binding again after all have unbound get onRebind
        // instead of onBind.
        return true;
    }

    /**
     * These two overrides only pass through to Service.
     */
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onDestroy() {
        // The receivers are unregistered first, so no worker results arrive during teardown. The
        // flush runs while cacheMap is still set, because startSave hands that map to putCache.
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (saveReceiver != null) {
            broadcastManager.unregisterReceiver(saveReceiver);
            saveReceiver = null;
            savingFileName = "";
        }

        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loadingFileName = "";
        }

        if (updateReceiver != null) {
            broadcastManager.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        // save the current cache if it changed
        flushIfChanged();

        // The map may stay registered in the static cacheMaps after this service is gone. Clearing
        // its listeners keeps it from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // After this, the item getters return their empty defaults, and the setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    //============================================================================================
    // Static helpers
    //============================================================================================

    // Write out cache file "notfound" sentinel
    private static void markNotFound(Context context, String fileName) {
        // Writes "notfound_" plus the name into the same private preferences file that mergeCache
        // reads. apply() writes to disk asynchronously, but a read through the same
        // SharedPreferences object sees the value at once.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }


    // Strip directory information from a path
    private static String fileNameOf(String filePath) {
        // Returns everything after the last separator. Example: "/data/files/song.mp3" gives
        // "song.mp3". A name with no separator is returned unchanged, and null gives "".
        if (filePath == null) {
            return "";
        }
        int pos = filePath.lastIndexOf('/');
        // Backslashes are tried only when there is no forward slash, so "a/b\c" gives "b\c", while
        // "C:\music\a.mp3" gives "a.mp3".
        if (pos < 0) {
            // try backslashes
            pos = filePath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filePath = filePath.substring(pos+1);
        }
        return filePath;
    }

}
