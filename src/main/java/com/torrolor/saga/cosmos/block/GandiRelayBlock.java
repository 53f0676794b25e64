/*
 * A small relay block with a fixed three-part outline. Using it with an empty hand on the server
 * sends the player to Voyages.hurry, and on the client it keeps drifting end-rod particles above
 * its head.
 */
package com.torrolor.saga.cosmos.block;

import com.torrolor.saga.cosmos.Voyages;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A relay block; using it on the server calls {@link Voyages#hurry} for the player. */
public class GandiRelayBlock extends Block {

    /**
     * The boxes are in sixteenths of a block: an 8-wide base plate 2 high, a 3-wide stem from 2 to
     * 8, and a 7-wide head from 8 to 15.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            box(4, 0, 4, 12, 2, 12),
            box(6.5, 2, 6.5, 9.5, 8, 9.5),
            box(4.5, 8, 4.5, 11.5, 15, 11.5));

    public GandiRelayBlock(Properties p) {
        super(p);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        // The same outline is returned for every state, position and context.
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client and any player that is not a ServerPlayer skip the call. Both sides still
        // fall through to the same return value.
        if (!level.isClientSide() && player instanceof ServerPlayer sp)
            Voyages.hurry(sp);
        // SUCCESS, so the arm swings.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(BlockState s, Level level, BlockPos pos, RandomSource rand) {
        // One tick in three places a particle within 0.25 of the centre horizontally, three
        // quarters of the way up, rising slowly at 0.01 per tick.
        if (rand.nextInt(3) == 0)
            level.addParticle(ParticleTypes.END_ROD,
                    pos.getX() + 0.5 + (rand.nextDouble() - 0.5) * 0.5,
                    pos.getY() + 0.75,
                    pos.getZ() + 0.5 + (rand.nextDouble() - 0.5) * 0.5,
                    0, 0.01, 0);
    }
}
