/*
 * A block whose only state is the horizontal FACING it inherits, defaulting to north; the codec
 * rebuilds it from its Properties through the constructor, so no other fields may be added without
 * changing CODEC.
 */
package com.torrolor.saga.steam;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Brass gearing set on a wall or a hull, its face turned to FACING. */
public class BrassGearBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<BrassGearBlock> CODEC = simpleCodec(BrassGearBlock::new);

    public BrassGearBlock(Properties properties) {
        super(properties);
        // stateDefinition was built inside super() from createBlockStateDefinition, so FACING is
        // already present here; without the builder.add below this setValue would throw.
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
