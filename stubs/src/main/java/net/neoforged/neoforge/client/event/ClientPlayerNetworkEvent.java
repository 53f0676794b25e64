// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client's player was replaced, on respawn or dimension change. */
    public static class Clone extends ClientPlayerNetworkEvent {
    }

    /** The client is leaving its world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
