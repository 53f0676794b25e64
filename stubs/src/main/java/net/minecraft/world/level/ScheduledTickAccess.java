// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** Scheduled ticks are accepted and dropped: the stand-in runs no block or fluid ticks. */
public interface ScheduledTickAccess {
    default void scheduleTick(BlockPos pos, Block block, int delay) {}

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
}
