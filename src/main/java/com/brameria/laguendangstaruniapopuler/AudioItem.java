/*
 * Holds one playlist track and carries it between components as a Parcelable. The Type enum,
 * parsed from a token, decides how the track is reached: AudioService opens ASSET tracks from the
 * playlist's asset folder and hands every other track to the player by URL. Identity rests on url
 * plus playlistId through isSameAs, so the shared empty() item, with its blank url, never matches
 * any track. writeToParcel and CREATOR must keep the same field order, because Parcel strings are
 * read back by position.
 */
package com.brameria.laguendangstaruniapopuler;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its file (an asset name in the playlist's folder, or a URL), title,
 * description and kind, from the screen's track arrays. Artist, album and year are filled in
 * when known.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, one token of the track-types array each: "asset" (a bundled file in
     * the playlist's asset folder), "file" (a remote audio file), "stream" (a live stream) and
     * "playlist" (a remote .m3u or .pls playlist, replaced by its entries when expanded).
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        /** The type for a token of the track-types array. */
        public static Type fromToken(String token) {
            // Case and surrounding spaces are ignored, so " stream " gives STREAM. An unknown
            // token makes valueOf throw IllegalArgumentException, and a null token throws
            // NullPointerException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One instance serves every caller, so a change to its public fields would be seen wherever
     * empty() is used.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String url;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;
    /** The id of the playlist that holds the track. */
    public String playlistId;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for "no current item"; it is the same as no playlist track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote audio file, which can be cached or downloaded. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /** The url is a web link worth showing (not an asset name). */
    public boolean hasUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    /** The same track: the same file or URL in the same playlist. */
    public boolean isSameAs(AudioItem other) {
        // An empty or null url never matches, not even against the same object, so two items with
        // no file are never the same track. The playlist ids match when both are null or when they
        // are equal.
        return other != null && url != null && url.length() > 0 && url.equals(other.url)
                && (playlistId == null ? other.playlistId == null : playlistId.equals(other.playlistId));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // type must be non-null here, since name() is called on it. Type.valueOf turns the name
        // back into the constant on the way in.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(playlistId);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings and the type come off
            // the parcel in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.playlistId = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
