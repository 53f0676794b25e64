// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.protocol.game;

/** The client side of play; packets for it are only carried here. */
public interface ClientGamePacketListener {
}
