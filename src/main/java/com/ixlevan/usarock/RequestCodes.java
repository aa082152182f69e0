package com.ixlevan.usarock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. With flags 0 an existing PendingIntent with an equal
 * intent and request code is returned unchanged, so every call gives a code not used before. The
 * counter starts from the clock, so a restarted process does not reuse the codes of the last one.
 */
public final class RequestCodes {
    private static final AtomicInteger counter =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes() {
    }

    /**
     * Returns the next request code.
     */
    public static int next() {
        return counter.incrementAndGet();
    }
}
