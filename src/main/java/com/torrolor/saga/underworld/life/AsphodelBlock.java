package com.torrolor.saga.underworld.life;

import com.torrolor.saga.underworld.Underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Asphodel, the pale flower of the Underworld; it grows in ash as well as on dirt. */
public class AsphodelBlock extends BushBlock {
    /** A flower's box: 6 px wide, 10 px tall. */
    private static final VoxelShape SHAPE = box(5, 0, 5, 11, 10, 11);

    public AsphodelBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Underworld.ASH.get()) || state.is(Underworld.EMBER_ASH.get()) || super.mayPlaceOn(state, level, pos);
    }
}
