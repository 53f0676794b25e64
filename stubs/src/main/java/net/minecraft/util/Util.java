// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

import java.util.function.Consumer;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a steady clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static <T> T make(T value, Consumer<? super T> init) {
        init.accept(value);
        return value;
    }
}
