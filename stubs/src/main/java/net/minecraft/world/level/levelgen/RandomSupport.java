// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
    private static final AtomicLong UNIQUIFIER = new AtomicLong(8682522807148012L);

    private RandomSupport() {}

    /** A seed that differs on every call. */
    public static long generateUniqueSeed() {
        return UNIQUIFIER.updateAndGet(v -> v * 1181783497276652981L) ^ System.nanoTime();
    }
}
