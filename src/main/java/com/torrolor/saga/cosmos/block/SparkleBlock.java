/*
 * A plain block whose client animate tick spawns sparkle particles just over its top face. The
 * rate is set per instance, and blocks with something on top sparkle less.
 */
package com.torrolor.saga.cosmos.block;

import com.torrolor.saga.cosmos.Cosmos;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A block that now and then sheds sparkle particles above its top face. */
public class SparkleBlock extends Block {
    /**
     * Must be at least 1 for nextInt. A value of 1 passes the first check on every tick.
     */
    private final int oneIn; // 1-in-N chance per animate tick to spawn a sparkle

    public SparkleBlock(Properties p, int oneIn) {
        super(p);
        this.oneIn = oneIn;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rand) {
        if (rand.nextInt(oneIn) != 0) return;
        // When the block above is not air, only one in three of the ticks that got this far
        // continue. A covered block therefore sparkles a third as often.
        if (!level.getBlockState(pos.above()).isAir() && rand.nextInt(3) != 0) return;

        double x = pos.getX() + rand.nextDouble();
        double z = pos.getZ() + rand.nextDouble();
        double y = pos.getY() + 1.02 + rand.nextDouble() * 0.15;

        // With open air above, one sparkle in three is lifted to float anywhere from 1.0 to 1.6
        // above the base.
        if (rand.nextInt(3) == 0 && level.getBlockState(pos.above()).isAir()) {
            y = pos.getY() + 1.0 + rand.nextDouble() * 0.6;
        }

        level.addParticle(Cosmos.SPARKLE.get(), x, y, z, 0, 0, 0);
    }
}
