package com.torrolor.saga.block;

import com.torrolor.saga.registry.AosoParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A standing torch that burns with the blood flame. */
public class BloodTorchBlock extends TorchBlock {

    public BloodTorchBlock(Properties properties) {
        // Particle types register after blocks, so the blood flame is looked up when it is drawn.
        super(ParticleTypes.FLAME, properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        double x = pos.getX() + 0.5, y = pos.getY() + 0.7, z = pos.getZ() + 0.5;
        level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0, 0);
        level.addParticle(AosoParticles.BLOOD_FLAME.get(), x, y, z, 0, 0, 0);
    }
}
