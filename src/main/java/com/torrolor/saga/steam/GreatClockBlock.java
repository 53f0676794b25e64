/*
 * Declares a horizontally facing block that creates one Face block entity for each placed clock.
 * Face holds no fields; it exists so the clock can be drawn against it, and FACING, defaulting to
 * north, is the only state. getTicker is not overridden, so no per-tick work is set up on either
 * side.
 */
package com.torrolor.saga.steam;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The city's great clock. The block's model is empty: its face, gears and hands are drawn by the
 * client's GreatClockRenderer from the {@link Face} block entity, turned to FACING.
 */
public class GreatClockBlock extends BaseEntityBlock {
    /**
     * Shares the standard HORIZONTAL_FACING property, so only the four horizontal directions are
     * valid values.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<GreatClockBlock> CODEC = simpleCodec(GreatClockBlock::new);

    public GreatClockBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable @Override public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new Face(p, s); }

    public static class Face extends BlockEntity {
        /**
         * The type is fetched from SteamCity's registry entry on every construction, so that entry
         * must already be registered before any clock is placed or loaded.
         */
        public Face(BlockPos p, BlockState s) { super(SteamCity.GREAT_CLOCK_BE.get(), p, s); }
    }
}
