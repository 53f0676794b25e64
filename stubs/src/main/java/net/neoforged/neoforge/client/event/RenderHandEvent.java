// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** The first-person hand about to be drawn; cancelling it hides the hand. */
public class RenderHandEvent extends Event implements ICancellableEvent {
}
