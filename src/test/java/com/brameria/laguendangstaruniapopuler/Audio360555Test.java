package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio360555 opened from the launcher; its third track is a live stream on this machine. */
public class Audio360555Test extends ScreenTestBase<Audio360555> {

    public Audio360555Test() {
        super(Audio360555.class);
    }

    private String infoText(AlertDialog info, int id) {
        TextView view = (TextView) info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listsThePlaylistTracksByTitle() {
        assertEquals("Audio 360555", screen.getSupportActionBar().getTitle().toString());
        String[] titles = {"Tone A", "Tone B", "Cove Radio"};
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void aTapPlaysTheTrackThroughTheService() {
        row(1).performClick();
        settle();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone B", audioService.getNowPlayingText());
    }

    @Test
    public void trackInfoGoesThroughTheHelpers() throws Exception {
        // A bundled file's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        DataSource bundled = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Skies");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(0, 6);
        AlertDialog info = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals("Tone A Ann Skies 1999 Half a second of A (440 Hz).", infoText(info, R.id.title_text) + " "
                + infoText(info, R.id.artist_text) + " " + infoText(info, R.id.album_text) + " "
                + infoText(info, R.id.year_text) + " " + infoText(info, R.id.description_text));
        info.dismiss();

        // The stream's status from its /7.html page.
        contextMenu(2, 6);
        info = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals("Cove Radio\n\nSong", infoText(info, R.id.title_text));
        assertTrue(infoText(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
        assertEquals("", infoText(info, R.id.artist_text));
        info.dismiss();

        // A stream whose server does not answer is remembered, and shown by its title only.
        server.stop(0);
        contextMenu(2, 6);
        info = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals("http://localhost:18540/Audio360555/live", screen.lastErrorHtml);
        assertEquals("Cove Radio", infoText(info, R.id.title_text));
        assertEquals("", infoText(info, R.id.shoutcast_text));
        info.dismiss();

        // A bundled file that can't be opened still shows its title and description.
        ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).url = "missing.wav";
        contextMenu(1, 6);
        info = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals("Tone B Half a second of E (660 Hz).", infoText(info, R.id.title_text) + " " + infoText(info, R.id.description_text));
    }
}
