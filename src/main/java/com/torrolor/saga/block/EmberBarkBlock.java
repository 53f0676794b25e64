/*
 * Log block whose only behaviour beyond a rotated pillar is client-side particles: embers drifting
 * up anywhere in the block, occasional small flames just above its top face and rare lava pops
 * from its top centre.
 */
package com.torrolor.saga.block;

import com.torrolor.saga.compat.Nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/** Log block that gives off embers, small flames and lava sparks. */
public class EmberBarkBlock extends RotatedPillarBlock {

    /**
     * Dust particle of size 0.7 used for the rising embers.
     */
    private static final DustParticleOptions EMBER = new DustParticleOptions(Nbt.rgb(new Vector3f(1.0F, 0.42F, 0.12F)), 0.7F);

    public EmberBarkBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A 1 in 3 chance per display tick, at a random point in the block, rising at 0.02 per
        // tick.
        if (random.nextInt(3) == 0) {
            // Drifting up from anywhere on the column.
            double x = pos.getX() + random.nextDouble();
            double y = pos.getY() + random.nextDouble();
            double z = pos.getZ() + random.nextDouble();
            level.addParticle(EMBER, x, y, z, 0, 0.02, 0);
        }
        // A 1 in 14 chance of a flame 1.02 above the block's base, at a random spot over the top
        // face.
        if (random.nextInt(14) == 0) {
            level.addParticle(ParticleTypes.SMALL_FLAME,
                    pos.getX() + random.nextDouble(), pos.getY() + 1.02, pos.getZ() + random.nextDouble(),
                    0, 0.01, 0);
        }
        // A 1 in 60 chance of a lava particle from the centre of the top face.
        if (random.nextInt(60) == 0) {
            level.addParticle(ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 0, 0, 0);
        }
    }
}
