package com.torrolor.saga.block;

import com.mojang.serialization.MapCodec;
import com.torrolor.saga.world.Shackles;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The cursed shackles: a ring on the wall behind it, FACING pointing into the room. Whoever
 * lays a hand on them is chained below the ring (see {@link Shackles#bind}).
 */
public class ShacklesBlock extends HorizontalDirectionalBlock {

    /** A plate 4 px deep against the wall, so a player hung below and in front is clear of it. */
    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.NORTH, Block.box(0, 0, 12, 16, 16, 16),
            Direction.SOUTH, Block.box(0, 0, 0, 16, 16, 4),
            Direction.EAST, Block.box(0, 0, 0, 4, 16, 16),
            Direction.WEST, Block.box(12, 0, 0, 16, 16, 16));

    public static final MapCodec<ShacklesBlock> CODEC = simpleCodec(ShacklesBlock::new);

    public ShacklesBlock(Properties properties) {
        super(properties);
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

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Binding is server-side; the client only swings.
        if (player instanceof ServerPlayer bound) Shackles.bind(bound, pos, state.getValue(FACING));
        return InteractionResult.SUCCESS;
    }
}
