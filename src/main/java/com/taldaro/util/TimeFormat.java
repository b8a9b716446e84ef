/*
 * Formats a millisecond count as minutes and seconds.
 */
package com.taldaro.util;

import java.util.Locale;

public class TimeFormat {

    /** Milliseconds as "mm:ss", e.g. 65000 gives "01:05". Minutes keep counting past 59. */
    public static String format(long ms) {
        // Integer division drops the remainder, so 1999 ms shows as "00:01", and 3725000 ms gives
        // "62:05".
        long totalSeconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
