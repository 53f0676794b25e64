/*
 * A crystal cluster block that keeps the cluster's shape and placement and, on the client, now and
 * then gives off the mod's sparkle particle.
 */
package com.torrolor.saga.cosmos.block;

import com.torrolor.saga.cosmos.Cosmos;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockState;

public class CrystalShardBlock extends AmethystClusterBlock {
    public CrystalShardBlock(Properties p) { super(7.0F, 3.0F, p); }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rand) {
        // About one tick in 14 spawns a sparkle at a random point in the middle 0.6 of the block
        // on each axis, 0.2 in from every face.
        if (rand.nextInt(14) == 0) {
            level.addParticle(Cosmos.SPARKLE.get(),
                    pos.getX() + 0.2 + rand.nextDouble() * 0.6,
                    pos.getY() + 0.2 + rand.nextDouble() * 0.6,
                    pos.getZ() + 0.2 + rand.nextDouble() * 0.6, 0, 0, 0);
        }
    }
}
