package com.torrolor.saga.block;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.WhisperSectorLayout;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * The Whisper gate: the blood portal's twin in a Whisper Stone frame, lit with an echo shard. It
 * leads into the Whisper Sector, and its way back out is taken through the Korz rift.
 */
public class WhisperPortalBlock extends BloodPortalBlock {

    /** Where entrants land: on the plaza, south of the obelisk and facing it. */
    public static final Vec3 ARRIVAL = new Vec3(0.5, WhisperSectorLayout.SURFACE + 1, 16.5);

    /** Persistent-data key holding the overworld position to return to. */
    private static final String RETURN_TAG = "aoso_whisper_return";

    public WhisperPortalBlock(Properties properties) {
        super(properties);
    }

    public static boolean isFrame(BlockState state) {
        return state.is(AosoBlocks.WHISPER_STONE.get());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
                                     ScheduledTickAccess scheduledTickAccess, BlockPos pos,
                                     Direction direction, BlockPos neighbor,
                                     BlockState neighborState, RandomSource random) {
        var axis = state.getValue(AXIS);
        // As the blood portal: a neighbour in the sheet's plane that is neither this portal on
        // the same axis nor frame breaks it, and the sheet collapses cell by cell.
        boolean inPlane = direction.getAxis() == Direction.Axis.Y || direction.getAxis() == axis;
        if (inPlane && (!neighborState.is(this) || neighborState.getValue(AXIS) != axis) && !isFrame(neighborState)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Nullable
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos portalPos) {
        MinecraftServer server = level.getServer();
        TeleportTransition.PostTeleportTransition cue = TeleportTransition.PLACE_PORTAL_TICKET.then(teleported ->
                teleported.level().playSound(null, teleported.getX(), teleported.getY(), teleported.getZ(),
                        AosoSounds.AIGORTHAL_WHISPER.get(), SoundSource.AMBIENT, 0.8F, 1.0F));
        var persistent = entity.getPersistentData();

        // Leaving the sector: back to the saved position, or else the overworld spawn surface.
        if (level.dimension() == AosoWorld.WHISPER_SECTOR) {
            var overworld = server.overworld();
            Vec3 destination;
            if (persistent.contains(RETURN_TAG)) {
                var saved = persistent.getCompoundOrEmpty(RETURN_TAG);
                destination = new Vec3(saved.getDoubleOr("x", 0D), saved.getDoubleOr("y", 0D), saved.getDoubleOr("z", 0D));
            } else {
                destination = Vec3.atBottomCenterOf(overworld.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, overworld.getRespawnData().pos()));
            }
            return new TeleportTransition(overworld, destination, Vec3.ZERO, entity.getYRot(), entity.getXRot(), cue);
        }

        var sector = server.getLevel(AosoWorld.WHISPER_SECTOR);
        if (sector == null) return null;

        // The return spot is 1.6 blocks behind the entrant, so the way back does not land in the gate.
        Vec3 facing = entity.getLookAngle().multiply(1.0, 0.0, 1.0);
        Vec3 standing = facing.lengthSqr() < 0.0001 ? entity.position()
                : entity.position().subtract(facing.normalize().scale(1.6));
        var saved = new CompoundTag();
        saved.putDouble("x", standing.x);
        saved.putDouble("y", entity.getY());
        saved.putDouble("z", standing.z);
        persistent.put(RETURN_TAG, saved);

        return new TeleportTransition(sector, ARRIVAL, Vec3.ZERO, 180F, 0F, cue);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.WHITE_ASH,
                    pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
                    0, 0.02, 0);
        }
        if (random.nextInt(200) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    AosoSounds.AIGORTHAL_WHISPER.get(), SoundSource.BLOCKS, 0.25F, 0.9F + random.nextFloat() * 0.3F, false);
        }
    }

    /**
     * Fills a Whisper Stone frame around an interior position, X axis first. The interior is 2 to
     * 21 wide and 3 to 21 tall, all air, framed on every side.
     */
    public static boolean tryLight(Level level, BlockPos target) {
        return tryLight(level, target, Direction.Axis.X, WhisperPortalBlock::isFrame, AosoBlocks.WHISPER_PORTAL.get())
                || tryLight(level, target, Direction.Axis.Z, WhisperPortalBlock::isFrame, AosoBlocks.WHISPER_PORTAL.get());
    }
}
