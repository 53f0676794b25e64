// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The client's clocks, one per clock holder. */
public class ClientClockManager {
    private final Map<Holder<?>, ClientClockInstance> instances = new HashMap<>();

    public ClientClockInstance getInstance(Holder<?> clock) {
        return instances.computeIfAbsent(clock, c -> new ClientClockInstance());
    }

    public static class ClientClockInstance {
        private long totalTicks;
    }
}
