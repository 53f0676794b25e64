/*
 * Turns a block into an offering point: holding an item and using it offers that item, and using
 * it with an empty hand lists what it wants. Its state lives in a BalanceBlockEntity created per
 * position, ticked by clientTick on the client and by the static tick on the server. Offers are
 * handled only on the server and refused while forging() is non-negative. The number offer()
 * returns picks the message: zero or less means not wanted, positive with forging still negative
 * means the item was laid, and a forging value that has turned non-negative means the balance is
 * now full.
 */
package com.torrolor.saga.hope;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Balance — lists the items it wants and takes them when offered. */
public class BalanceBlock extends BaseEntityBlock {

    /**
     * Outline from three boxes: a base plate 2–14 wide and 3 high, a central post from 3 up to 14,
     * and a crossbeam spanning the full width between heights 7 and 15.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(2, 0, 2, 14, 3, 14),
            Block.box(6.5, 3, 6.5, 9.5, 14, 9.5),
            Block.box(0, 7, 5, 16, 15, 11));

    /**
     * Codec built from the properties constructor and returned by codec().
     */
    public static final MapCodec<BalanceBlock> CODEC = simpleCodec(BalanceBlock::new);

    public BalanceBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn from its block model.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BalanceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields a ticker only when the requested type is LastHope.BALANCE_BE,
        // so other block entity types get none.
        if (level.isClientSide()) {
            return createTickerHelper(type, LastHope.BALANCE_BE.get(),
                    (l, p, s, be) -> be.clientTick());
        }
        return createTickerHelper(type, LastHope.BALANCE_BE.get(), BalanceBlockEntity::tick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning TRY_WITH_EMPTY_HAND lets useWithoutItem run, so no entity or an empty hand
        // falls through to the wanted-items listing.
        if (!(level.getBlockEntity(pos) instanceof BalanceBlockEntity balance)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (held.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // Only the server touches the balance; the client skips to the final SUCCESS.
        if (level instanceof ServerLevel sl) {
            // While forging, nothing more is accepted.
            if (balance.forging() >= 0) return InteractionResult.SUCCESS;
            // Styled name taken before offering so the message can still name the item if the
            // offer empties the stack.
            Component name = held.getHoverName().copy().withStyle(ChatFormatting.AQUA);
            // A non-positive result means nothing was taken.
            int hope = balance.offer(sl, player, held);
            if (hope <= 0) {
                player.sendOverlayMessage(Component.translatable("aoso.balance.not_wanted")
                        .withStyle(ChatFormatting.GRAY));
                return InteractionResult.SUCCESS;
            }
            // Forging starts once an offer fills the balance.
            if (balance.forging() < 0) {
                // Example: a returned hope of 3 sends the "laid" message with 3 and the item's
                // name.
                player.sendOverlayMessage(Component.translatable("aoso.balance.laid", hope, name).withStyle(ChatFormatting.GOLD));
            } else {
                // A forging value that became non-negative during this offer means the balance is
                // now full.
                player.sendOverlayMessage(Component.translatable("aoso.balance.full")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Without a balance entity the click passes on to other handlers.
        if (!(level.getBlockEntity(pos) instanceof BalanceBlockEntity balance)) return InteractionResult.PASS;
        // The client only acknowledges the click; the messages come from the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        player.sendSystemMessage(Component.translatable("aoso.balance.wants").withStyle(ChatFormatting.GOLD));
        // Each Component from wanted() is sent as its own chat line after the header; an empty
        // list leaves just the header.
        for (Component line : balance.wanted()) player.sendSystemMessage(line);
        return InteractionResult.CONSUME;
    }
}
