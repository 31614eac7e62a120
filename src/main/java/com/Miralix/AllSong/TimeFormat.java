/*
 * Turns a millisecond count into minutes and zero-padded seconds.
 */
package com.Miralix.AllSong;

import java.util.Locale;

/**
 * Formats playing times.
 */
public class TimeFormat
{
    /**
     * Formats a time as minutes and seconds.
     * @param ms The time in milliseconds.
     * @return The time as "m:ss", e.g. "0:00" or "12:05".
     */
    public static String format(int ms)
    {
        int seconds = ms / 1000;
        // Integer division drops leftover milliseconds, and minutes are not split into hours:
        // 725999 ms is 725 s, giving 12:05, and 3725000 ms gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
