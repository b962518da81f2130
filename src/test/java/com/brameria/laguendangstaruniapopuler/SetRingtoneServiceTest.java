/*
 * Runs SetRingtoneService synchronously against a ContentProvider registered under the MediaStore
 * authority, and checks both outcomes through the local broadcasts it sends. The provider records
 * the values the service inserts and the file it writes. The test compares them with the bundled
 * asset and with the default ringtone the service set. setAsRingtone builds the start intent from
 * a Playlist item and folder, runs the service and returns the action names it heard, e.g.
 * "[RINGTONE_SET]".
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for the service's extras and broadcast actions; setAsRingtone strips it to leave bare
     * names such as ERROR.
     */
    private static final String P = "com.brameria.laguendangstaruniapopuler.SetRingtoneService.";

    /** Stands in for the device's MediaStore: one audio row, whose file is a temporary file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Values of the last insert. getType answers from their MIME type, so it needs an insert
         * first.
         */
        ContentValues row;
        File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            // Every insert gets id 7, which the test then expects in the default ringtone URI.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open makes a new temporary file and keeps only the last one in file, where
                // the test reads the bytes the service wrote.
                file = File.createTempFile("ringtone", ".wav");
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // No rows to return here; update and delete likewise change nothing and report 0.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    private String setAsRingtone(Playlist playlist) {
        final List<String> results = new ArrayList<String>();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A new receiver per call, adding only to this call's list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        // Playlist item 1, whose file the test expects to be tone_b.wav in the folder.
        intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(1));
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the work on this thread, but LocalBroadcastManager delivers through
        // the main looper, so idling it is what fills results.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        return results.toString();
    }

    @Test
    public void setsABundledTrackAsTheRingtoneOrReportsAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers the provider under MediaStore.AUTHORITY so the service's content-resolver
        // calls reach it.
        MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio360541_track_files, R.array.Audio360541_track_titles,
                R.array.Audio360541_track_descriptions, R.array.Audio360541_track_types);
        builder.folder = "Audio360541/playlist_827791_647284_360541";
        Playlist playlist = builder.build();

        assertEquals("[RINGTONE_SET]", setAsRingtone(playlist));
        // The default ringtone must be the external audio URI with the id 7 that insert returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(true, mediaStore.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The inserted row must mark the entry as a ringtone and ask for the Ringtones relative
        // path.
        assertEquals("Ringtones", mediaStore.row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        InputStream asset = context.getAssets().open(builder.folder + "/tone_b.wav");
        // available() sizes the buffer for the whole asset, which is read in one call; the bytes
        // the service copied through openFile must match it.
        byte[] expected = new byte[asset.available()];
        asset.read(expected);
        assertArrayEquals(expected, Files.readAllBytes(mediaStore.file.toPath()));

        // A folder without the asset makes the same item fail, reported as ERROR.
        playlist.folder = "Audio360540/missing";
        assertEquals("[ERROR]", setAsRingtone(playlist));
    }
}
