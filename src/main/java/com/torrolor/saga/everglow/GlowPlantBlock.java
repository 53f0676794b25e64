/*
 * A plant block with a fixed, smaller hit shape that may stand only on certain ground blocks. The
 * survival check inherited from the bush class asks mayPlaceOn about the block beneath it.
 */
package com.torrolor.saga.everglow;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Низкое светящееся растение; растёт на светящемся мху, камне, песке, земле и мхе. */
public class GlowPlantBlock extends BushBlock {
    /**
     * Units are sixteenths of a block, so this is a 10×10 footprint centred in the block and 10/16
     * tall.
     */
    private static final VoxelShape SHAPE =
            BushBlock.box(3.0, 0.0, 3.0, 13.0, 10.0, 13.0);

    public GlowPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context) {
        // Returns the same shape for every state and position.
        return SHAPE;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // Accepts the three Everglow blocks, anything tagged as dirt or overworld base stone, and
        // vanilla moss. Any other ground rejects placement and breaks the plant on update.
        return state.is(Everglow.GLOW_MOSS.get())
                || state.is(Everglow.LUMEN_STONE.get())
                || state.is(Everglow.GLIMMER_SAND.get())
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Blocks.MOSS_BLOCK);
    }
}
