/*
 * Gives the player type for a context; the context is never read, so every caller gets STREAM.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.Context;

/** The player settings. There is no settings screen, so the one player type is used. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
