/*
 * Runs the pool-shaped portal into and out of the Everglow. A shard used on any gate block
 * flood-fills the horizontally connected gate blocks through pool() and sets LIT on all of them.
 * Entities inside a lit block are handed to the game's portal handling, which then asks this block
 * for the wait time and the destination. Entering writes a return point into the entity's
 * persistent data under RETURN_TAG, and leaving from inside the Everglow reads it back. Without
 * that saved point the exit falls back to the steam city's pale pool, then to the overworld spawn.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.steam.SteamCaldera;
import com.torrolor.saga.steam.SteamCity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pool-shaped portal into the Everglow. Using an Everglow shard on it lights every
 * connected gate block (see {@link #pool}); a lit pool carries entities into the Everglow,
 * and a lit pool inside the Everglow carries them back to where they came from.
 */
public class EverglowGateBlock extends Block implements Portal {

    /** Whether this pool has been lit and will carry you. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /**
     * One basin box serves as the outline of every gate block and as the collision shape of an
     * unlit one.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);

    /** Persistent-data key for the return point saved on entry. */
    private static final String RETURN_TAG = "aoso_everglow_return";

    public EverglowGateBlock(Properties properties) {
        super(properties);
        // New gate blocks start unlit, so a pool carries no one until a shard has been used on it.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering LIT here is what allows the getValue and setValue calls on this block's
        // states.
        builder.add(LIT);
    }

    /** A shallow basin, twelve pixels high. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** A lit pool can be walked into. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty shape lets entities move into the lit block's space instead of standing on the
        // basin's top.
        return state.getValue(LIT) ? Shapes.empty() : SHAPE;
    }

    /** Only an Everglow shard lights the pool. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item passes on to the empty-hand use path.
        if (!stack.is(Everglow.EVERGLOW_SHARD.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // On a pool that is already lit, only a message is shown and the shard is not used up.
        if (state.getValue(LIT)) {
            // The message is sent from the server side only, so it appears once.
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable("aoso.everglow.pool.already")
                        .withStyle(ChatFormatting.AQUA));
            }
            return InteractionResult.SUCCESS;
        }
        // On the client this branch is skipped and the method just reports SUCCESS, so all world
        // changes happen on the server.
        if (level instanceof ServerLevel sl) {
            // The whole pool wakes as one.
            for (BlockPos p : pool(sl, pos)) {
                // Only LIT changes and the block type stays the same, so the pool still reads as
                // one connected set afterwards.
                sl.setBlock(p, sl.getBlockState(p).setValue(LIT, true), Block.UPDATE_ALL);
                sl.sendParticles(ParticleTypes.END_ROD, p.getX() + .5, p.getY() + .9, p.getZ() + .5,
                        6, .3, .2, .3, .05);
                sl.sendParticles(Everglow.GLOW_MOTE.get(), p.getX() + .5, p.getY() + .9, p.getZ() + .5,
                        8, .4, .3, .4, .02);
            }
            sl.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 1.4f);
            sl.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.0f, .8f);
            // Players in instant-build mode keep their shard.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            player.sendSystemMessage(Component.translatable("aoso.everglow.pool.lit")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        }
        return InteractionResult.SUCCESS;
    }

    /** Every gate block horizontally connected to this one, up to about 64 blocks. */
    static Set<BlockPos> pool(Level level, BlockPos origin) {
        // The set serves both as the result and as the visited marker for the breadth-first
        // search.
        Set<BlockPos> pool = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(origin);
        pool.add(origin);
        // The size cap is checked only before each block is taken from the queue, and one block
        // can add up to four neighbours. A pool that has reached 63 blocks can therefore grow to
        // 67.
        while (!frontier.isEmpty() && pool.size() < 64) {
            BlockPos p = frontier.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                if (pool.contains(n)) continue;
                // Lit and unlit gate blocks both count. Only the four horizontal neighbours are
                // checked, so gates stacked on top of each other form separate pools.
                if (!(level.getBlockState(n).getBlock() instanceof EverglowGateBlock)) continue;
                pool.add(n);
                frontier.add(n);
            }
        }
        return pool;
    }

    /**
     * The pool's horizontal centre, averaged over all its blocks, at the height of the
     * given position.
     */
    private static Vec3 centre(Level level, BlockPos pos) {
        double x = 0, z = 0;
        // The set always holds the origin, so the division below never divides by zero.
        Set<BlockPos> pool = pool(level, pos);
        for (BlockPos p : pool) {
            // The half-block offsets average block centres. For example, gates at x=0 and x=1 give
            // (0.5+1.5)/2 = 1.0.
            x += p.getX() + 0.5;
            z += p.getZ() + 0.5;
        }
        return new Vec3(x / pool.size(), pos.getY(), z / pool.size());
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effectApplier, boolean handlePortal) {
        // Unlit pools never start a crossing.
        if (!state.getValue(LIT)) return;
        // canUsePortal can refuse the entity. If it accepts, setAsInsidePortal starts the game's
        // portal timer for this block at this position.
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    // --- the transition ---

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // Invulnerable players (creative/spectator) pass almost at once; other players wait,
        // non-players go immediately.
        if (entity instanceof Player p) return p.getAbilities().invulnerable ? 1 : 30;
        // Non-players get no wait.
        return 0;
    }

    @Override
    public Transition getLocalTransition() {
        // CONFUSION gives the waiting entity the wobbling screen effect of a nether portal.
        return Transition.CONFUSION;
    }

    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        MinecraftServer server = level.getServer();
        // The return point travels in this compound from the trip in to the trip out.
        CompoundTag data = entity.getPersistentData();

        // From inside the Everglow the gate leads out. From any other dimension it leads in.
        if (level.dimension() == Everglow.EVERGLOW) {
            // Back to the return point saved on entry.
            ServerLevel home = null;
            Vec3 spot = null;
            // The saved point is read but never removed, so each exit goes back to the most recent
            // entry.
            if (data.contains(RETURN_TAG)) {
                CompoundTag r = data.getCompoundOrEmpty(RETURN_TAG);
                ServerLevel candidate = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                        Identifier.parse(r.getStringOr("dim", ""))));
                // A saved dimension that the server does not have leaves home null, and the
                // fallbacks below take over.
                if (candidate != null) {
                    home = candidate;
                    // Any missing coordinate reads as 0.
                    spot = new Vec3(r.getDoubleOr("x", 0), r.getDoubleOr("y", 0), r.getDoubleOr("z", 0));
                }
            }
            if (home == null) {
                // No saved return point: fall back to the steam city's pale pool, or failing
                // that the overworld spawn.
                home = server.getLevel(SteamCity.STEAM_CITY);
                // Where the steam city level exists, its pale pool exit becomes the spot.
                spot = home != null ? SteamCaldera.palePoolExit() : null;
            }
            if (home == null) {
                home = server.overworld();
                // The spot is the top of the highest motion-blocking, non-leaf block above the
                // overworld respawn position, at the block's bottom centre.
                spot = Vec3.atBottomCenterOf(home.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        home.getRespawnData().pos()));
            }
            // Velocity is cleared and the entity keeps its facing. The portal ticket runs first,
            // and then the sound plays at the arrival position.
            return new TeleportTransition(home, spot, Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                    TeleportTransition.PLACE_PORTAL_TICKET.then(e -> e.level().playSound(null,
                            e.getX(), e.getY(), e.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                            SoundSource.PLAYERS, 1.0f, 0.6f)));
        }

        // Into the Everglow: remember where we came from first.
        ServerLevel home = server.getLevel(Everglow.EVERGLOW);
        // If the Everglow level is missing, no teleport takes place and no return point is
        // written.
        if (home == null) return null;
        // The centre is found by another flood fill of the pool, made for each crossing.
        Vec3 at = centre(level, pos);
        CompoundTag r = new CompoundTag();
        // The dimension id is stored as text so that Identifier.parse can read it back on exit.
        r.putString("dim", level.dimension().identifier().toString());
        r.putDouble("x", at.x);
        // The exit height is one block above the gate's own y.
        r.putDouble("y", pos.getY() + 1);
        // For example, a pool centred at z=0.5 gives a return z of 3.5.
        r.putDouble("z", at.z + 3); // three blocks south of the pool's centre
        // Any earlier return point is overwritten.
        data.put(RETURN_TAG, r);

        // Arrive at (0, 324), facing north.
        Vec3 arrival = new Vec3(0.5, EverglowLayout.height(0, 324) + 1.0, 324.5);
        // The arrival point is the column (0.5, 324.5), one block above EverglowLayout's ground
        // height there. The yaw of 180 sets the facing.
        return new TeleportTransition(home, arrival, Vec3.ZERO, 180.0f, 0.0f,
                TeleportTransition.PLACE_PORTAL_TICKET.then(e -> {
                    e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                            SoundSource.PLAYERS, 1.5f, 1.0f);
                    e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.BEACON_AMBIENT,
                            SoundSource.AMBIENT, 1.0f, 1.6f);
                    // Only players get the on-screen title.
                    if (e instanceof ServerPlayer sp) announce(sp);
                }));
    }

    /** Shows the arrival title and subtitle. */
    private static void announce(ServerPlayer player) {
        // The fade-in, stay and fade-out times are ticks. They are sent before the text so that
        // the title uses them.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(20, 90, 30));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("aoso.everglow.title")
                        .withStyle(ChatFormatting.AQUA)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("aoso.everglow.subtitle")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC)));
    }

    // --- look ---

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The particles start at a random point over the block's face. The offset of 0.75 is the
        // top of the twelve-pixel basin.
        double x = pos.getX() + random.nextDouble();
        double z = pos.getZ() + random.nextDouble();
        double y = pos.getY() + 0.75;
        if (state.getValue(LIT)) {
            // A lit pool shows a rising mote on about half of its display ticks and an end-rod
            // spark on about one in six.
            if (random.nextInt(2) == 0) {
                level.addParticle(Everglow.GLOW_MOTE.get(), x, y, z, 0, 0.03 + random.nextDouble() * .03, 0);
            }
            if (random.nextInt(6) == 0) level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.02, 0);
            // About one display tick in a hundred plays a chime, with a pitch between 0.6 and 1.2.
            if (random.nextInt(100) == 0) {
                level.playLocalSound(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5,
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8f,
                        0.6f + random.nextFloat() * .6f, false);
            }
        } else if (random.nextInt(12) == 0) {
            // An unlit pool gives off only a faint mote now and then.
            level.addParticle(Everglow.GLOW_MOTE.get(), x, y + 0.1, z, 0, 0.01, 0);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block gives no item for a gate.
        return ItemStack.EMPTY;
    }
}
