/*
 * A decorative block whose only state is a horizontal FACING. The codec rebuilds the block from
 * its properties, and the state definition registers FACING so the default state can set it.
 */
package com.torrolor.saga.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A skull hung up in the blood camps, turned to FACING. */
public class HangingSkullBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<HangingSkullBlock> CODEC = simpleCodec(HangingSkullBlock::new);

    public HangingSkullBlock(Properties properties) {
        super(properties);
        // setValue only works because the Block constructor has already run
        // createBlockStateDefinition, which added FACING; without that property it would throw.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
