/*
 * A block that carries a KeeperSealBlockEntity and ticks it on the server only. Using the block
 * without an item rekindles a seal that reports itself slain.
 */
package com.torrolor.saga.everglow;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The seal that wakes the Keeper (see {@link KeeperSealBlockEntity}); a slain seal is rekindled by hand. */
public class KeeperSealBlock extends BaseEntityBlock {

    /**
     * simpleCodec builds the codec from block properties alone, through the Properties constructor
     * below.
     */
    public static final MapCodec<KeeperSealBlock> CODEC = simpleCodec(KeeperSealBlock::new);

    public KeeperSealBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KeeperSealBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client; on the server the helper yields one only when the
        // given type matches the registered seal block-entity type.
        return level.isClientSide() ? null
                : createTickerHelper(type, EverglowLife.KEEPER_SEAL_BE.get(), KeeperSealBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof KeeperSealBlockEntity seal
                && seal.slain()) {
            seal.rekindle(server, player);
        }
        // SUCCESS is returned on both sides whether or not anything was rekindled, so using a live
        // seal still takes the click.
        return InteractionResult.SUCCESS;
    }
}
