/*
 * An altar block backed by a SealAltarBlockEntity. The block creates that entity for each placed
 * altar and gives it a ticker that runs on the server only. A click holding the Ring of the Priest
 * is passed on to the entity's callWithRing; any other held item is declined so the click falls
 * through to the empty-hand path.
 */
package com.torrolor.saga.block;

import com.mojang.serialization.MapCodec;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A boss altar of the sectors; its block entity keeps the boss and the camp. */
public class SealAltarBlock extends BaseEntityBlock {

    public static final MapCodec<SealAltarBlock> CODEC = simpleCodec(SealAltarBlock::new);

    public SealAltarBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SealAltarBlockEntity(pos, state);
    }

    /**
     * createTickerHelper returns a ticker only when the requested type is SEAL_ALTAR_BE and null
     * for any other type, so serverTick is never handed another kind of entity.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The altar works on the server only.
        return level.isClientSide() ? null
                : createTickerHelper(type, AosoWorld.SEAL_ALTAR_BE.get(), SealAltarBlockEntity::serverTick);
    }

    /** The Ring of the Priest, held to his altar, calls the slain priest back. The ring is kept. */
    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND makes the game retry the click without the item, so holding anything
        // else acts like an empty hand.
        if (!held.is(AosoItems.RING_OF_THE_PRIEST.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // On the client, or with no altar entity at this position, nothing is called, but SUCCESS
        // is still returned so the hand swings.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SealAltarBlockEntity altar) {
            altar.callWithRing(server);
        }
        return InteractionResult.SUCCESS;
    }
}
