package com.torrolor.saga.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The red grass of the Blood Sector; it stands on dirt, blood soil and blood grass blocks. */
public class BloodGrassBlock extends BushBlock {
    /** 13 px tall, inset 2 px on each side, like short grass. */
    private static final VoxelShape SHAPE = box(2, 0, 2, 14, 13, 14);

    public BloodGrassBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
