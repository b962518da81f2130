/*
 * Formats milliseconds as minutes and seconds; e.g. 125000 gives "2:05", minutes do not wrap at 60
 * (3723000 gives "62:03"), and Locale.US keeps the digits ASCII.
 */
package com.brameria.laguendangstaruniapopuler;

import java.util.Locale;

public class TimeFormat {

    /** A position or duration in milliseconds as "m:ss". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
