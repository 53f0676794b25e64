// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Tells a client that the block entity at {@code pos} has new data. */
public record ClientboundBlockEntityDataPacket(BlockPos pos) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos());
    }
}
