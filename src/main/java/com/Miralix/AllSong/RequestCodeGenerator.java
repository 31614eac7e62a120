/*
 * Hands out request codes from one process-wide atomic counter, so calls from different threads
 * get different codes until the counter has gone all the way round.
 */
package com.Miralix.AllSong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives request codes for PendingIntents, so one PendingIntent does not replace another.
 */
public class RequestCodeGenerator
{
    /** Last code given; it starts from the clock so codes differ from an earlier process's. */
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    /** @return A new request code on each call. */
    public static int next()
    {
        // The clock start is cut to an int and may be negative. incrementAndGet wraps from
        // Integer.MAX_VALUE to Integer.MIN_VALUE and keeps counting.
        return lastCode.incrementAndGet();
    }
}
