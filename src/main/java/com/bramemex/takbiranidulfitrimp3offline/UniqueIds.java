package com.bramemex.takbiranidulfitrimp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for every call in this process, so PendingIntents built from equal
 * intents are not taken for one another.
 */
final class UniqueIds {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private UniqueIds() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
