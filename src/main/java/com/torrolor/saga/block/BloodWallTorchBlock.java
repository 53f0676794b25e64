package com.torrolor.saga.block;

import com.torrolor.saga.registry.AosoParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The blood torch hung on a wall; FACING points away from the wall. */
public class BloodWallTorchBlock extends WallTorchBlock {

    public BloodWallTorchBlock(Properties properties) {
        // Particle types register after blocks, so the blood flame is looked up when it is drawn.
        super(ParticleTypes.FLAME, properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The flame leans out from the wall, over the torch head.
        Direction back = state.getValue(FACING).getOpposite();
        double x = pos.getX() + 0.5 + 0.27 * back.getStepX();
        double y = pos.getY() + 0.92;
        double z = pos.getZ() + 0.5 + 0.27 * back.getStepZ();
        level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0, 0);
        level.addParticle(AosoParticles.BLOOD_FLAME.get(), x, y, z, 0, 0, 0);
    }
}
