/*
 * Anvil block driving the summoning through its GreatAnvilBlockEntity. A server-only ticker runs
 * the entity's serverTick, and right-clicks are routed by the held item: the Heart of the Forge
 * goes to callWithHeart, anything else becomes a strike once a heart is held. All state lives in
 * the block entity; the block keeps only FACING, defaulting to north.
 */
package com.torrolor.saga.underworld.lords;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Hefastos's Great Anvil. The Heart of the Forge is laid on it, and three blows on the heart
 * wake the lord (see {@link GreatAnvilBlockEntity}).
 */
public class GreatAnvilBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<GreatAnvilBlock> CODEC = simpleCodec(GreatAnvilBlock::new);

    public GreatAnvilBlock(Properties properties) {
        super(properties);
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

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GreatAnvilBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so all anvil logic advances only on the server.
        return level.isClientSide() ? null
                : createTickerHelper(type, UnderworldLords.GREAT_ANVIL_BE.get(), GreatAnvilBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client, or when the entity at pos is not this anvil's, the click is reported as
        // handled without changing anything, leaving the real work to the server.
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof GreatAnvilBlockEntity anvil)) {
            return InteractionResult.SUCCESS;
        }
        // The heart check comes first, so clicking with a heart while one is already held calls
        // callWithHeart again rather than striking; only a RISEN result outside creative mode uses
        // up the held heart.
        if (held.is(UnderworldLords.HEART_OF_THE_FORGE.get())) {
            // The heart goes onto the anvil; if it goes cold the anvil drops it back out.
            if (anvil.callWithHeart(server, player) == GreatAnvilBlockEntity.Call.RISEN
                    && !player.getAbilities().instabuild) held.shrink(1);
        } else if (anvil.holdsHeart()) {
            // Any other item, or an empty hand, strikes only when a heart is held; otherwise the
            // click does nothing.
            anvil.strike(server, player);
        }
        // Handled in every branch, even when nothing changed.
        return InteractionResult.SUCCESS;
    }
}
