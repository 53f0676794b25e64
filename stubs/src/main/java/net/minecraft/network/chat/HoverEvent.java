// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

/** What hovering over a piece of chat text shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
