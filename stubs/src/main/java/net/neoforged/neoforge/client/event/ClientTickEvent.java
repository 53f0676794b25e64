// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Fired after each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
