/*
 * Keeps one process-wide atomic counter; each nextId call takes the current value and advances it
 * by one.
 */
package com.normerio.AlanWalkerBestSOng;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents.
 */
public final class IdGenerator {

    /**
     * Seeded from the clock in milliseconds, so a restarted process does not hand out the codes
     * of the one before (unless it handed out more codes than milliseconds passed).
     */
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Returns a code no earlier call returned.
     */
    public static int nextId() {
        // Atomic, so concurrent callers never share a code; after Integer.MAX_VALUE the count
        // wraps to Integer.MIN_VALUE.
        return next.getAndIncrement();
    }
}
