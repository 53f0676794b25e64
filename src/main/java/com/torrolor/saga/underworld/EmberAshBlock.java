/*
 * A plain block whose only behaviour is a client-side animateTick. On about one call in 24, and
 * only when the block above is air, it releases an EMBER particle from a random point just above
 * its top face. The particle drifts upward at 0.02 to 0.05.
 */
package com.torrolor.saga.underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** 烬灰。上方是空气时，偶尔往上飘一粒火星。 */
public class EmberAshBlock extends Block {
    public EmberAshBlock(BlockBehaviour.Properties p) { super(p); }

    @Override public void animateTick(BlockState s, Level l, BlockPos p, RandomSource r) {
        if (r.nextInt(24) != 0 || !l.getBlockState(p.above()).isAir()) return;
        l.addParticle(Underworld.EMBER.get(), p.getX() + r.nextDouble(), p.getY() + 1.02,
                p.getZ() + r.nextDouble(), 0, 0.02 + r.nextDouble() * 0.03, 0);
    }
}
