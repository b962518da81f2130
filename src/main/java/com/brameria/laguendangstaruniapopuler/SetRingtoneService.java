/*
 * Works on the IntentService's worker thread, one intent at a time, so the download and the file
 * copy stay off the main thread. onHandleIntent reads the three extras, and copyToMediaStore opens
 * the source stream, picks the shared folder and creates the MediaStore row. copy moves the bytes
 * and closes both streams. The content Uri that copyToMediaStore returns becomes the default
 * sound. Callers learn the outcome only through the local broadcast.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies its audio (a bundled track from AUDIO_FOLDER, else from its URL) to the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with MediaStore as that kind of
 * sound and makes it the system default. Broadcasts RINGTONE_SET, or ERROR on failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so the sender and the
     * receiver must build the same full strings, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.brameria.laguendangstaruniapopuler.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Success is assumed, and the value is replaced only when a failure is caught.
        String result = PREFIX + "RINGTONE_SET";
        try {
            // If the copy throws, setActualDefaultRingtoneUri is never reached and the current
            // default stays as it is.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
        }
        catch (IOException | SecurityException e) {
            // A missing permission arrives as a SecurityException and is reported like an I/O
            // failure.
            result = PREFIX + "ERROR";
        }
        // The broadcast goes out on both paths, so a waiting screen always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        // Any type other than notification or alarm, including the ringtone default, goes to the
        // Ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The source is opened before MediaStore is touched, so an unreadable source fails without
        // leaving a row behind.
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
        }
        else {
            in = new URL(item.url).openStream();
        }

        // For the three known types exactly one IS_ flag is true; for any other type all three are
        // false.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the shared folder and hands out its stream.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row is created first, and its Uri then gives the stream the data is written to;
            // insert gives null when MediaStore refuses the row.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // The row exists before its bytes are written, so a failing copy leaves the row in
            // place.
            copy(in, resolver.openOutputStream(uri));
        }
        else {
            // Before Q the app writes the file itself into the public folder and then registers
            // the file's path.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The folder may not exist yet; the result of mkdirs is ignored, and a failure shows
            // up as FileOutputStream throwing.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            // A copy set before has a row for the same path; it is replaced.
            String path = file.getAbsolutePath();
            // The table is chosen from the path, so the row lands in the volume that holds the
            // file.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
        }
        return uri;
    }

    /**
     * Moves the data in 8 KB chunks until read returns -1, then closes the input and then the
     * output, whether or not the copy finished.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
            out.close();
        }
    }
}
