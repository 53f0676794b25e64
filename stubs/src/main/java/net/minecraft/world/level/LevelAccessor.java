// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    /** Puts the state at the position; flags are the Block.UPDATE_* bits. False when nothing changed. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    default boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    /** The server the level runs on; null on the client. */
    MinecraftServer getServer();
}
