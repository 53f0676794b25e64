package com.torrolor.saga;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Guards for listener code: a failure is logged and passed over instead of
 * being thrown on.
 *
 * <p>The logging is rationed. A failure is reported in full the first time it
 * happens under a given name, counted after that, and reported again only
 * every thousandth time.
 *
 * <p>Call {@link #run} or {@link #guard} always with a {@code where}.
 */
public final class Safe {

    private Safe() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keyed by the where name. Counts are never reset or removed. The map is concurrent because
     * report can be called from any thread.
     */
    private static final Map<String, Integer> SEEN = new ConcurrentHashMap<>();

    /** The action, survived. {@code where} names it in the log. */
    public static <E> Consumer<E> guard(String where, Consumer<E> action) {
        return event -> run(where, () -> action.accept(event));
    }

    /** Run the action; log a raise instead of letting it climb. */
    public static boolean run(String where, Runnable action) {
        // Other Errors, such as OutOfMemoryError, still propagate.
        try {
            action.run();
            return true;
        } catch (RuntimeException | LinkageError thrown) {
            report(where, thrown);
            return false;
        }
    }

    /** Record a survived failure, rationed (see the class doc). */
    public static void report(String where, Throwable thrown) {
        // Example: failures 1, 1000 and 2000 are logged, and only the first with a stack trace.
        // Failures 2 to 999 are only counted.
        int times = SEEN.merge(where, 1, Integer::sum);
        if (times == 1) {
            LOG.error("AOSO: {} failed (passed over, so no one is thrown off)",
                where, thrown);
        } else if (times % 1000 == 0) {
            LOG.error("AOSO: {} failed again ({} times): {}",
                where, times, thrown.toString());
        }
    }
}
