package com.torrolor.saga.block;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.SectorGates;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.TeleportTransition;

/**
 * The rift that opens at the centre of a sector once its gate is sealed (see
 * {@link SectorGates#onLevelTick}): the one way out of the sector.
 */
public class KorzRiftBlock extends Block implements Portal {

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public KorzRiftBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier applier, boolean intersects) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    @Nullable
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // The pass lets this trip past SectorGates.onTravel; the sector's own gate then sends the
        // traveller back to where they came in.
        SectorGates.grantPass(entity, level);
        BloodPortalBlock gate = level.dimension() == AosoWorld.WHISPER_SECTOR
                ? AosoBlocks.WHISPER_PORTAL.get() : AosoBlocks.BLOOD_PORTAL.get();
        return gate.getPortalDestination(level, entity, pos);
    }
}
