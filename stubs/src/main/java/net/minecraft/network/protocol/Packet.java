// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.protocol;

/** A message for a listener of type T on the other side. */
public interface Packet<T> {
}
