/*
 * A small plant block. BushBlock placement is limited by mayPlaceOn to five ground blocks, and
 * animateTick now and then releases an ember from the plant's middle.
 */
package com.torrolor.saga.underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** 地烬草——只长在灰烬、烬灰、炼狱岩、灵魂土和下界岩上，偶尔冒一粒火星。 */
public class EmberGrassBlock extends BushBlock {
    /**
     * Pixel box from 2 to 14 across and 0 to 12 high, so a 12-pixel cube centred on the block
     * floor.
     */
    private static final VoxelShape SHAPE = box(2, 0, 2, 14, 12, 14);

    public EmberGrassBlock(BlockBehaviour.Properties p) { super(p); }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }
    /**
     * Any ground block other than these five is rejected.
     */
    @Override protected boolean mayPlaceOn(BlockState s, BlockGetter l, BlockPos p) {
        return s.is(Underworld.ASH.get()) || s.is(Underworld.EMBER_ASH.get())
                || s.is(Underworld.INFERNAL_ROCK.get()) || s.is(Blocks.SOUL_SOIL)
                || s.is(Blocks.NETHERRACK);
    }

    @Override public void animateTick(BlockState s, Level l, BlockPos p, RandomSource r) {
        // About one call in 40 spawns a spark. It starts in the central 0.3..0.7 square at height
        // 0.7, near the top of the 12-pixel shape, and rises at 0.03.
        if (r.nextInt(40) != 0) return;
        l.addParticle(Underworld.EMBER.get(), p.getX() + 0.3 + r.nextDouble() * 0.4,
                p.getY() + 0.7, p.getZ() + 0.3 + r.nextDouble() * 0.4, 0, 0.03, 0);
    }
}
