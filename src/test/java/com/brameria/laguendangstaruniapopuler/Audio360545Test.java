/*
 * Checks the Audio360545 screen: its track list, a tap that plays through the service, and a track
 * info dialog that differs from its neighbours. Here the genre tag takes the year field and the
 * file name takes the description field. The info test moves through tagged bundled files, the
 * stream's status page, a stopped server and a file that cannot be opened. It does all of this on
 * one screen, in that order.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio360545 opened from the launcher; its third track is a live stream on this machine. */
public class Audio360545Test extends ScreenTestBase<Audio360545> {

    public Audio360545Test() {
        super(Audio360545.class);
    }

    @Test
    public void listsThePlaylistTracksByTitle() {
        assertListsTracksAndLeadsUp("Audio 360545", "Tone A", "Tone B", "Reef Radio");
    }

    @Test
    public void aTapPlaysTheTrackThroughTheService() {
        // Row 1 is Tone B. settle lets the service start before it is queried.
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
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        AlertDialog info = trackInfo(0);
        // Only artist, album and genre tags are registered. Pop appears in the year field, and the
        // description field shows the file name tone_a.wav instead of the item's text.
        assertEquals("Tone A Ann Skies Pop tone_a.wav", shown(info, R.id.title_text) + " "
                + shown(info, R.id.artist_text) + " " + shown(info, R.id.album_text) + " "
                + shown(info, R.id.year_text) + " " + shown(info, R.id.description_text));
        // The heading above that field is changed to Genre to match what it holds.
        assertEquals("Genre", ((TextView) info.findViewById(R.id.year_heading)).getText().toString());
        info.dismiss();

        // The stream's status from its /7.html page.
        info = streamInfo("Reef Radio");
        // The stream has no tags, so its artist field stays empty.
        assertEquals("", shown(info, R.id.artist_text));
        info.dismiss();

        // A stream whose server does not answer is remembered, and shown by its title only.
        server.stop(0);
        info = trackInfo(2);
        // A stopped server means no answer, so the stream's URL is stored in lastBadHtml and the
        // dialog falls back to the title.
        assertEquals("http://localhost:18540/Audio360545/live", screen.lastBadHtml);
        assertEquals("Reef Radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();

        // A bundled file that can't be opened still shows its title and file.
        ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).url = "missing.wav";
        info = trackInfo(1);
        // The file that cannot be opened still shows its title, and the description field holds
        // the url that was just set.
        assertEquals("Tone B missing.wav", shown(info, R.id.title_text) + " " + shown(info, R.id.description_text));
    }
}
