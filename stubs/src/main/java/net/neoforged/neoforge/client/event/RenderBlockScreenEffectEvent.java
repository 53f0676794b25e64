// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A block overlay (inside a wall, on fire...) about to be drawn over the screen; cancelling it hides it. */
public class RenderBlockScreenEffectEvent extends Event implements ICancellableEvent {
}
