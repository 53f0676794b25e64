package com.torrolor.saga.cosmos.block;

import com.torrolor.saga.cosmos.Cosmos;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** Leaves that now and then shed a sparkle from their underside, like the sparkle blocks above. */
public class SparkleLeavesBlock extends LeavesBlock {

    public SparkleLeavesBlock(Properties properties) {
        super(AmbientLeavesBlockSoundPlayer.noAmbientSound(), properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rand) {
        super.animateTick(state, level, pos, rand);
        // One call in twelve, and only with open air below to fall through.
        if (rand.nextInt(12) != 0 || !level.getBlockState(pos.below()).isAir()) return;
        level.addParticle(Cosmos.SPARKLE.get(),
                pos.getX() + rand.nextDouble(), pos.getY() - 0.05, pos.getZ() + rand.nextDouble(), 0, -0.02, 0);
    }
}
