package com.brameria.laguendangstaruniapopuler;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, its shuffle and repeat modes and the state
 * of the player that plays it. The screen, its list adapter and AudioService share one instance,
 * so index and state changes are seen by all three. Bundled tracks live in the asset folder
 * {@code folder}; the owner {@code id} (the screen's class name) tells playlists apart.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** Why the playlist moves on: only the user's own next. */
    public enum Trigger { MANUAL }

    public String id;
    public String folder;
    public Source source = Source.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Whether the screen's playlist is made by its playlist manager rather than at once: true
     * when one of the tracks is a remote playlist, which has to be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if (AudioItem.Type.fromToken(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's. The comparisons read the
     * playlists directly, so there is nothing to prepare.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the same owner. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in random order with the current track first, so that playing on from it
     * plays every other track once.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** Moves to the next track; past the last one only when repeating all tracks, to the first. */
    public void advance(Trigger trigger) {
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** Moves to the previous track; before the first one only when repeating all tracks, to the last. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
        else if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Makes a playlist: the screen sets the owner id, asset folder, source and modes and adds its
     * tracks from its four parallel resource arrays.
     */
    public static class PlaylistBuilder {

        public String id;
        public String folder;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds track i = (files[i], titles[i], descriptions[i], types[i]) of the four string
         * arrays; each type is a token of AudioItem.Type.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromToken(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
