/*
 * Repeats a piece of work on the main thread: start posts a self-rescheduling runnable to a
 * main-looper handler, each run does the tick and then posts itself again, and stop removes the
 * pending post so the chain ends.
 */
package com.Miralix.AllSong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady interval until stopped, e.g. to blink a view.
 */
public class BlinkTimer
{
    /** Time between two ticks, in milliseconds. */
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    /** Runs the tick and schedules the next one. */
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Creates a stopped timer.
     * @param tick The work to run on every tick, on the main thread.
     */
    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starts ticking, the first tick after one interval; a running timer starts over. */
    public void start()
    {
        // Clearing the pending post first keeps only one chain alive, so calling start twice does
        // not double the tick rate.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Stops ticking. */
    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
