// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.common;

/** Something a tool can do (sweep, strip, till...), asked of an item by name. */
public record ItemAbility(String name) {
}
