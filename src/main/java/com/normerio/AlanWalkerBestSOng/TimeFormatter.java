/*
 * Turns a time in milliseconds into a clock string, dropping the fraction of a second.
 */
package com.normerio.AlanWalkerBestSOng;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
public final class TimeFormatter {

    /**
     * Returns "m:ss", or "h:mm:ss" from one hour. Negative times (unknown) give "0:00".
     */
    public static String format(long millis) {
        long s = Math.max(millis, 0L) / 1000L;
        // For example, 3725000 ms is 3725 s, giving 1:02:05; 59999 ms truncates to 59 s, giving
        // 0:59.
        return s >= 3600L
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600L, s / 60L % 60L, s % 60L)
                : String.format(Locale.US, "%d:%02d", s / 60L, s % 60L);
    }
}
