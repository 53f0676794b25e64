package com.torrolor.saga.steam;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A factory steam engine, its firebox door toward FACING, that keeps running. */
public class SteamEngineBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<SteamEngineBlock> CODEC = simpleCodec(SteamEngineBlock::new);

    public SteamEngineBlock(BlockBehaviour.Properties p) {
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

    /** Carries no state, like the vent's: it only gives the client ticker something to run on. */
    @Nullable @Override public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new Works(p, s); }
    @Nullable @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level l, BlockState s, BlockEntityType<T> t) {
        // The engine is only heard, so only the client ticks.
        return l.isClientSide() ? createTickerHelper(t, SteamCity.STEAM_ENGINE_BE.get(),
                (lv, bp, bs, be) -> run(lv, bp)) : null;
    }

    private static void run(Level l, BlockPos p) {
        // Once every 80 ticks, staggered by position so a row of engines does not beat as one.
        if ((l.getGameTime() + (p.asLong() * 31 & 127)) % 80 != 0) return;
        l.playLocalSound(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, SteamCity.ENGINE_RUN.get(),
                SoundSource.BLOCKS, 0.5F, 0.9F + l.getRandom().nextFloat() * 0.2F, false);
    }

    public static class Works extends BlockEntity {
        public Works(BlockPos p, BlockState s) { super(SteamCity.STEAM_ENGINE_BE.get(), p, s); }
    }
}
