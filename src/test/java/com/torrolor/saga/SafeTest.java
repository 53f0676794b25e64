/*
 * Tests Safe's failure handling. Guarded bus listeners that throw are expected to be passed over
 * while later listeners still run; Safe.run must return true on success, false on a linkage error,
 * and rethrow an OutOfMemoryError. Safe.report is checked to print a failure on its first
 * occurrence and then at each thousandth.
 */
package com.torrolor.saga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

class SafeTest {

    @Test
    void aGuardedListenerThatThrowsIsPassedOverAndOthersStillRun() {
        List<String> ran = new ArrayList<>();
        var bus = net.neoforged.bus.api.BusBuilder.builder().build();
        bus.addListener(PlayerTickEvent.Post.class, Safe.guard("SafeTest throws", e -> { throw new IllegalStateException("boom"); }));
        bus.addListener(PlayerTickEvent.Post.class, Safe.guard("SafeTest runs", e -> ran.add("second")));
        // A null player is enough here because neither listener reads the event.
        bus.post(new PlayerTickEvent.Post(null));
        assertEquals(List.of("second"), ran);

        assertTrue(Safe.run("SafeTest ok", () -> {}));
        // A NoClassDefFoundError counts as survivable and yields false rather than escaping.
        assertFalse(Safe.run("SafeTest linkage", () -> { throw new NoClassDefFoundError("gone"); }));
        // Other errors are not survived.
        assertThrows(OutOfMemoryError.class, () -> Safe.run("SafeTest oom", () -> { throw new OutOfMemoryError(); }));
    }

    @Test
    void failuresAreLoggedTheFirstTimeThenEveryThousandth() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every report line land in the buffer before it is read.
        System.setErr(new PrintStream(out, true));
        try {
            for (int i = 0; i < 2000; i++) Safe.report("SafeTest rationed", new RuntimeException("again"));
        } finally {
            System.setErr(err);
        }
        List<String> lines = out.toString().lines().filter(l -> l.contains("SafeTest rationed")).toList();
        // 2000 reports give three lines: the first, the thousandth and the two-thousandth, whose
        // counts are running totals.
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(1).contains("(1000 times)") && lines.get(2).contains("(2000 times)"));
        // Only the first carries the stack trace.
        assertEquals(1, out.toString().lines().filter(l -> l.contains("at com.torrolor.saga.SafeTest.failures")).count());
    }
}
