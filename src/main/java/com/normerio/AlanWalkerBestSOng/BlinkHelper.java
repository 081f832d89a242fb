/*
 * Repeats a caller-supplied Runnable on the main looper until stopped: start schedules the loop
 * runnable, each pass runs tick and then reposts itself, and stop removes whichever pass is
 * pending.
 */
package com.normerio.AlanWalkerBestSOng;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms until stopped, e.g. to blink the paused time.
 */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Because the repost comes after tick, the 500 ms gap counts from the end of each
            // tick; the first tick comes 500 ms after start.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking. Calling it again while it runs keeps a single loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /**
     * Stops ticking.
     */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
