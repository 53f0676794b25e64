/*
 * Fills a rectangular frame of air with portal blocks and uses those blocks to move entities
 * between the overworld and a sector dimension. The static tryLight measures an air opening
 * bounded by frame blocks and fills it with portal states carrying the detected axis. updateShape
 * then keeps each portal block only while its in-plane neighbours are matching portal or frame.
 * entityInside marks the entity as inside the portal, except in a sector. getPortalDestination
 * writes a return position into the entity's persistent data under returnTag on the way in and
 * reads it on the way out. The protected constructor lets another gate reuse all of this with its
 * own dimension, landing point, tag, cue pitch and frame.
 */
package com.torrolor.saga.block;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoParticles;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.BloodSectorLayout;
import com.torrolor.saga.world.SectorGates;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Portal block filling a bloodstone frame; leads into the blood sector and back out of it.
 */
public class BloodPortalBlock extends Block implements Portal {

    /**
     * Horizontal axis the portal sheet runs along, either X or Z; it selects the collision shape
     * and which neighbours count as part of the frame plane.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * Dust particle of size 1.10 that animateTick sends slowly downward as drips.
     */
    private static final DustParticleOptions DRIP = new DustParticleOptions(Nbt.rgb(new Vector3f(0.60F, 0.02F, 0.05F)), 1.10F);
    /**
     * Four-pixel-thick slab centred in the block: X_SHAPE spans the full width along X (z 6 to
     * 10), Z_SHAPE the full width along Z (x 6 to 10).
     */
    private static final VoxelShape X_SHAPE = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape Z_SHAPE = Block.box(6, 0, 0, 10, 16, 16);

    /** Where entrants land in the blood sector. */
    public static final Vec3 ARRIVAL = BloodSectorLayout.ARRIVAL;

    /** Persistent-data key holding the overworld position to return to. */
    private static final String RETURN_TAG = "aoso_blood_return";

    private final ResourceKey<Level> sectorKey;
    private final Vec3 arrival;
    private final String returnTag;
    private final float cuePitch;
    /**
     * Frame test used by updateShape to decide whether the portal survives; the public tryLight
     * always uses isFrame and the blood portal block instead.
     */
    private final Predicate<BlockState> frame;

    public BloodPortalBlock(Properties properties) {
        // Blood sector defaults: its arrival point, the RETURN_TAG key, a cue pitch of 0.7 and the
        // three bloodstone frame blocks.
        this(properties, AosoWorld.BLOOD_SECTOR, ARRIVAL, RETURN_TAG, 0.7F, BloodPortalBlock::isFrame);
    }

    /**
     * A twin gate into {@code sectorKey}, landing entrants at {@code arrival}, keeping their way back
     * under {@code returnTag}, whispering at {@code cuePitch} and held by a frame of {@code frame} blocks.
     */
    protected BloodPortalBlock(Properties properties, ResourceKey<Level> sectorKey, Vec3 arrival, String returnTag,
                               float cuePitch, Predicate<BlockState> frame) {
        super(properties);
        this.sectorKey = sectorKey;
        this.arrival = arrival;
        this.returnTag = returnTag;
        this.cuePitch = cuePitch;
        this.frame = frame;
        // Axis X is only the default; tryLight sets the axis it actually detected on every block
        // it places.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext context) {
        // Any axis other than Z falls back to the X shape.
        return state.getValue(AXIS) == Direction.Axis.Z ? Z_SHAPE : X_SHAPE;
    }

    /**
     * True for any of three bloodstone blocks; serves as the default frame for the instance and in
     * the public tryLight.
     */
    public static boolean isFrame(BlockState state) {
        return state.is(AosoBlocks.BLOOD_STONE.get())
                || state.is(AosoBlocks.BLOOD_STONE_BRICKS.base().get())
                || state.is(AosoBlocks.RUNED_BLOOD_STONE.get());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
                                     ScheduledTickAccess scheduledTickAccess, BlockPos pos,
                                     Direction direction, BlockPos neighbor,
                                     BlockState neighborState, RandomSource random) {
        var axis = state.getValue(AXIS);
        // Only up, down and the two sides along the axis count, so an open face in front of or
        // behind the sheet never breaks it; for axis X a change to the north or south is ignored.
        boolean inPlane = direction.getAxis() == Direction.Axis.Y || direction.getAxis() == axis;
        // Break when a neighbour in the portal's plane is neither matching portal nor frame.
        if (inPlane && (!neighborState.is(this) || neighborState.getValue(AXIS) != axis) && !frame.test(neighborState)) {
            // Turning into air changes this block's in-plane neighbours, which then see a
            // non-portal, non-frame block and break too, so the whole sheet collapses.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, scheduledTickAccess, pos, direction, neighbor, neighborState, random);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier applier, boolean bl) {
        // Portals inside a sector do not transport.
        if (SectorGates.isSector(level.dimension())) return;
        // Being marked inside lets the game run the transition timer from getPortalTransitionTime
        // and then ask getPortalDestination where to go.
        if (!entity.canUsePortal(false)) return;
        entity.setAsInsidePortal(this, pos);
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // Invulnerable players travel after 1 tick and other players after 50; any other entity
        // goes at once.
        if (entity instanceof Player player) return player.getAbilities().invulnerable ? 1 : 50;
        return 0;
    }

    @Override
    public Transition getLocalTransition() {
        // No local transition effect is requested on teleport.
        return Transition.NONE;
    }

    @Nullable
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos portalPos) {
        MinecraftServer server = level.getServer();
        // The whisper plays at the arrival point once the teleport is done.
        TeleportTransition.PostTeleportTransition cue = TeleportTransition.PLACE_PORTAL_TICKET.then(teleported ->
                teleported.level().playSound(null, teleported.getX(), teleported.getY(), teleported.getZ(),
                        AosoSounds.AIGORTHAL_WHISPER.get(), SoundSource.AMBIENT, 0.8F, cuePitch));

        // Leaving the sector: back to the saved position, or else the overworld spawn surface.
        var persistent = entity.getPersistentData();
        // Exit branch: the entity is in this gate's own sector, so the destination is always in
        // the overworld.
        if (level.dimension() == sectorKey) {
            var aoso = server.overworld();
            Vec3 destination;
            // A stored tag wins; any coordinate missing from it reads as 0.
            if (persistent.contains(returnTag)) {
                var saved = persistent.getCompoundOrEmpty(returnTag);
                destination = new Vec3(saved.getDoubleOr("x", 0D), saved.getDoubleOr("y", 0D), saved.getDoubleOr("z", 0D));
            } else {
                // No stored return: use the overworld respawn position, raised to the top
                // motion-blocking (ignoring leaves) block of that column and centred on it.
                var bed = aoso.getRespawnData().pos();
                destination = Vec3.atBottomCenterOf(aoso.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bed));
            }
            // The entity keeps its yaw and pitch and arrives with zero velocity; the saved tag is
            // not removed here and is overwritten on the next entry.
            return new TeleportTransition(aoso, destination, Vec3.ZERO, entity.getYRot(), entity.getXRot(), cue);
        }

        var sector = server.getLevel(sectorKey);
        // With no loaded sector level there is no destination, so no teleport happens.
        if (sector == null) return null;

        // Remember a spot just behind the entrant, so the return does not drop them back into the portal.
        Vec3 facing = entity.getLookAngle().multiply(1.0, 0.0, 1.0);
        // Stepping 1.6 blocks back along the horizontal look direction: looking due east from x =
        // 10 saves x = 8.4. A near-vertical look leaves almost no horizontal part, so the current
        // position is used instead.
        Vec3 standing = facing.lengthSqr() < 0.0001 ? entity.position()
                : entity.position().subtract(facing.normalize().scale(1.6));
        var saved = new CompoundTag();
        saved.putDouble("x", standing.x);
        // Height is saved unchanged; only x and z are moved back.
        saved.putDouble("y", entity.getY());
        saved.putDouble("z", standing.z);
        // Replaces any earlier return point, so only the latest entry is remembered.
        persistent.put(returnTag, saved);

        // Every entrant lands at the same arrival point, facing yaw 180 with level pitch.
        return new TeleportTransition(sector, arrival, Vec3.ZERO, 180F, 0F, cue);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Each display tick has a 1 in 3 chance of a drip at a random point in the block, falling
        // at 0.05 per tick.
        if (random.nextInt(3) == 0) {
            level.addParticle(DRIP,
                    pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
                    0, -0.05, 0);
        }
        // Occasional flames and a faint whisper.
        if (random.nextInt(9) == 0) {
            level.addParticle(AosoParticles.BLOOD_FLAME.get(),
                    pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
                    0, 0.010, 0);
        }
        // A 1 in 200 chance of a quiet local whisper at the block centre, pitched between 0.6 and
        // 0.9.
        if (random.nextInt(200) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    AosoSounds.AIGORTHAL_WHISPER.get(), SoundSource.BLOCKS, 0.25F, 0.6F + random.nextFloat() * 0.3F, false);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean bl) {
        // Picking the block yields no item.
        return ItemStack.EMPTY;
    }

    /**
     * Tries to fill a frame around an interior position, along either horizontal axis. Openings
     * are limited to 21 blocks each way.
     */
    public static boolean tryLight(Level level, BlockPos target) {
        // Axis X is tried before Z, and the first axis that lights stops the search.
        for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
            if (tryLight(level, target, axis, BloodPortalBlock::isFrame, AosoBlocks.BLOOD_PORTAL.get())) return true;
        }
        return false;
    }

    /** Fills the frame of {@code frame} blocks around {@code from} along {@code axis} with {@code portalBlock}. */
    static boolean tryLight(Level level, BlockPos from, Direction.Axis axis, Predicate<BlockState> frame, Block portalBlock) {
        // The starting position must be air, inside the opening.
        if (!level.getBlockState(from).isAir()) return false;
        // The opening is measured first toward the opposite side (west or north) and then along
        // this side (east or south).
        Direction side = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        // Descend to the floor of the frame.
        BlockPos.MutableBlockPos cursor = from.mutable();
        int drop = 0;
        // Moves down through air at most 21 times to reach the lowest air block of the opening.
        while (level.getBlockState(cursor.below()).isAir() && drop++ < 21) {
            cursor.move(Direction.DOWN);
        }
        // The block under that lowest air block must be frame, or this is not a frame.
        if (!frame.test(level.getBlockState(cursor.below()))) return false;
        BlockPos floor = cursor.immutable();
        int width = 0;
        // Walks back toward the opposite side through air, at most 21 blocks, to find the first
        // column.
        while (level.getBlockState(floor.relative(side.getOpposite(), width + 1)).isAir() && width < 21) {
            width++;
        }
        // The block just past the last air one must be frame; it is the foot of the left pillar.
        if (!frame.test(level.getBlockState(floor.relative(side.getOpposite(), width + 1)))) return false;
        // bottomLeft is the lowest air block in the first column; all later checks and placements
        // count from it.
        BlockPos bottomLeft = floor.relative(side.getOpposite(), width);
        int openWidth = 0;
        // Counts the air run from bottomLeft along the side direction, capped at 21.
        while (level.getBlockState(bottomLeft.relative(side, openWidth)).isAir() && openWidth < 21) {
            openWidth++;
        }
        // The opening must be at least 2 wide, so a 1-wide slot never lights.
        if (openWidth < 2 || openWidth > 21) return false;
        // The block right after the air run must be frame: the right pillar's foot.
        if (!frame.test(level.getBlockState(bottomLeft.relative(side, openWidth)))) return false;
        int height = 0;
        // Height is measured only up the first column, capped at 21, and must be at least 3.
        while (level.getBlockState(bottomLeft.above(height)).isAir() && height < 21) {
            height++;
        }
        if (height < 3 || height > 21) return false;
        // Each column needs frame directly below it and directly above its top, and every cell in
        // between must be air; corner blocks are not checked.
        for (int i = 0; i < openWidth; i++) {
            if (!frame.test(level.getBlockState(bottomLeft.relative(side, i).below()))
                    || !frame.test(level.getBlockState(bottomLeft.relative(side, i).above(height)))) return false;
            for (int j = 0; j < height; j++) {
                if (!level.getBlockState(bottomLeft.relative(side, i).above(j)).isAir()) return false;
            }
        }
        // Both pillars, one step outside each end of the opening, must be frame for the full
        // height.
        for (int j = 0; j < height; j++) {
            if (!frame.test(level.getBlockState(bottomLeft.relative(side.getOpposite()).above(j)))
                    || !frame.test(level.getBlockState(bottomLeft.relative(side, openWidth).above(j)))) return false;
        }
        // All placed blocks carry the detected axis, so updateShape compares them against the same
        // plane.
        BlockState portal = portalBlock.defaultBlockState().setValue(AXIS, axis);
        for (int i = 0; i < openWidth; i++) {
            for (int j = 0; j < height; j++) {
                // Flag 2 sends each change to clients without the flag-1 neighbour update.
                level.setBlock(bottomLeft.relative(side, i).above(j), portal, 2);
            }
        }
        return true;
    }
}
