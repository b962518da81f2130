/*
 * Immutable holder for one parse of a stream's status page. TrackInfoFetchTask builds it from the
 * page's seven values in page order. The all-zero EMPTY instance stands for "no info", and callers
 * detect it by identity.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * What the track info dialog shows of a live stream: its Shoutcast status (the seven values of the
 * stream server's /7.html page). {@link #empty()} is the one "no info" value, also a file's;
 * callers compare it by reference.
 */
public class TrackInfo {

    /**
     * A single instance, so the reference check that callers make on empty() holds; all numbers
     * are 0 and the title is "".
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;

    /** Stream status: non-zero when the stream is online. */
    public final int online;

    public final int peakListeners;

    public final int maxListeners;

    public final int uniqueListeners;

    public final int bitrate;

    /**
     * The field is private and read through getSongTitle, which keeps the never-null promise in
     * one place.
     */
    private final String songTitle;

    /** The values in the order the /7.html page lists them. */
    TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song playing now; never null, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
