// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and its flag bits. */
public record TicketType(long timeout, int flags) {
}
