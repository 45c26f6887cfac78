/*
 * Hands out 1, 2, 3 and so on from one process-wide atomic counter, so concurrent callers never
 * get the same value.
 */
package com.obdeno.badbunny.ozuna;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one new, so no two intents replace each other. */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
