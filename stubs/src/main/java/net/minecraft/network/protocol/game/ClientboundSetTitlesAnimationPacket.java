// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Title timings, in ticks. */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut)
        implements Packet<ClientGamePacketListener> {
}
