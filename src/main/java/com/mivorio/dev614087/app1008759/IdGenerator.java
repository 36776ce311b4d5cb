package com.mivorio.dev614087.app1008759;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, different on every call. Pending intents outlive the
 * process, so the count starts at a random number rather than at 0.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(new Random().nextInt());

    static int next() {
        return NEXT.incrementAndGet();
    }
}
