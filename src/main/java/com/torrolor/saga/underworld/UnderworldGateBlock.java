/*
 * A portal block whose destination depends on the dimension and position of the gate. An entity
 * standing inside is flagged as in the portal; the game then asks for the wait time and the
 * destination. A Nether gate leads to Steam City, and a Steam City gate north of z = 0 leads to
 * the Forge Palace in the Nether. Any other Steam City gate returns the entity to a point stored
 * in its persistent data, or to overworld spawn if none is stored. A gate in any other dimension
 * writes that point, then sends the entity to Steam City. On the client, animateTick draws embers
 * plus either flames or bubbles, depending on whether water sits above.
 */
package com.torrolor.saga.underworld;

import com.torrolor.saga.steam.SteamCaldera;
import com.torrolor.saga.steam.SteamCity;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Underworld ember portal ({@code aoso:underworld_gate}).
 *
 * <p>Twelve pixels tall and without collision. Standing inside starts the portal transition, and
 * {@link #getPortalDestination} picks the destination from the dimension the gate stands in.
 */
public class UnderworldGateBlock extends Block implements Portal, LiquidBlockContainer {

    /**
     * Twelve of sixteen pixels tall; used as the outline and selection shape only, since collision
     * is empty.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);
    /**
     * Key under the entity's persistent data. It is written when a gate outside the Nether and
     * Steam City is entered, and read by Steam City exits.
     */
    private static final String RETURN_TAG = "aoso_underworld_return";

    public UnderworldGateBlock(Properties props) {
        super(props);
    }

    /**
     * The outline shape does not affect movement; the empty collision shape below does.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }
    /**
     * Entities walk into the gate freely, which lets entityInside fire.
     */
    @Override protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); }

    // The flame doesn't hold liquid.
    @Override public boolean canPlaceLiquid(@Nullable LivingEntity placer, BlockGetter l, BlockPos p, BlockState s, Fluid f) { return false; }
    /**
     * Also refuses when asked directly, so no fluid is ever stored in the block.
     */
    @Override public boolean placeLiquid(LevelAccessor l, BlockPos p, BlockState s, FluidState f) { return false; }
    /**
     * Flowing fluid cannot wash the gate away.
     */
    @Override protected boolean canBeReplaced(BlockState s, Fluid f) { return false; }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier applier, boolean inside) {
        // Only entities allowed to use portals are flagged; the game then counts up to
        // getPortalTransitionTime before asking for a destination.
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    @Override public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // Invulnerable players cross after 1 tick and other players after 24. Non-player entities
        // get 0.
        return entity instanceof Player player ? (player.getAbilities().invulnerable ? 1 : 24) : 0;
    }
    /**
     * Players waiting inside see the confusion distortion.
     */
    @Override public Transition getLocalTransition() { return Transition.CONFUSION; }

    @Nullable
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Resolved once up front, because every branch below needs the server to look up a level.
        MinecraftServer server = level.getServer();
        // Persistent data survives teleports, which lets the return tag written on entry be read
        // later in Steam City.
        CompoundTag data = entity.getPersistentData();
        // Null when that dimension is not available. The branches that send entities to Steam City
        // then return null, which cancels the teleport.
        ServerLevel caldera = server.getLevel(SteamCity.STEAM_CITY);

        // Nether → Steam City.
        if (level.dimension() == Level.NETHER) {
            // Without the Steam City level there is nowhere to go, so the portal does nothing.
            if (caldera == null) return null;
            // Fixed arrival point facing yaw 90; the callback runs after arrival.
            return new TeleportTransition(caldera, SteamCaldera.denaliArrival(), Vec3.ZERO, 90f, 0f,
                    TeleportTransition.PLACE_PORTAL_TICKET.then(e -> {
                        e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.FIRECHARGE_USE,
                                SoundSource.PLAYERS, 1f, 0.6f);
                        // Only server players get the title; other entities hear just the sound.
                        if (e instanceof ServerPlayer sp)
                            announce(sp, "aoso.steam_city.title", "aoso.steam_city.subtitle",
                                    ChatFormatting.GOLD, ChatFormatting.YELLOW);
                    }));
        }

        // Steam City gates north of z = 0 lead to the Forge Palace in the Nether.
        if (level.dimension() == SteamCity.STEAM_CITY && pos.getZ() < 0) {
            // The Nether can also be unavailable, and then this branch cancels.
            ServerLevel nether = server.getLevel(Level.NETHER);
            if (nether == null) return null;
            // Lands at the palace arrival point facing yaw 180, with a lower-pitched fire sound
            // and basalt-delta ambience.
            return new TeleportTransition(nether, ForgePalace.arrival(), Vec3.ZERO, 180f, 0f,
                    TeleportTransition.PLACE_PORTAL_TICKET.then(e -> {
                        e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.FIRECHARGE_USE,
                                SoundSource.PLAYERS, 1f, 0.5f);
                        e.level().playSound(null, e.getX(), e.getY(), e.getZ(),
                                SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), SoundSource.AMBIENT, 1f, 0.8f);
                        if (e instanceof ServerPlayer sp)
                            announce(sp, "aoso.palace.title", "aoso.palace.subtitle",
                                    ChatFormatting.GOLD, ChatFormatting.RED);
                    }));
        }

        // Reached only for Steam City gates at z ≥ 0, since z < 0 returned above.
        if (level.dimension() == SteamCity.STEAM_CITY) {
            // Return to the recorded entry point; otherwise to the overworld spawn.
            ServerLevel target = server.overworld();
            // Null means no stored point was usable; that selects the spawn fallback below.
            Vec3 arrival = null;
            // The tag is not removed after reading, so each exit reuses the last stored point
            // until the next entry overwrites it.
            if (data.contains(RETURN_TAG)) {
                CompoundTag tag = data.getCompoundOrEmpty(RETURN_TAG);
                ServerLevel returnLevel = server.getLevel(ResourceKey.create(
                        Registries.DIMENSION, Identifier.parse(tag.getStringOr("dim", ""))));
                // An unknown stored dimension leaves target as the overworld and arrival null,
                // falling through to spawn.
                if (returnLevel != null) {
                    target = returnLevel;
                    arrival = new Vec3(tag.getDoubleOr("x", 0), tag.getDoubleOr("y", 0), tag.getDoubleOr("z", 0));
                }
            }
            if (arrival == null) {
                // Spawn's column is raised to the top motion-blocking, non-leaf block, so the
                // entity lands on the surface rather than inside terrain.
                BlockPos spawn = target.getRespawnData().pos();
                arrival = Vec3.atBottomCenterOf(
                        target.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn));
            }
            // Keeps the entity's current facing, unlike the other branches, which set a fixed yaw.
            return new TeleportTransition(target, arrival, Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                    TeleportTransition.PLACE_PORTAL_TICKET.then(e -> {
                        e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.GENERIC_SPLASH,
                                SoundSource.PLAYERS, 1f, 0.7f);
                        // Water exits land just under the surface, so players get 200 ticks (10 s)
                        // of water breathing with hidden particles. They also get an upward push
                        // of 0.4.
                        if (e instanceof ServerPlayer sp && sp.isInWater()) {
                            sp.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 200, 0, false, false, true));
                            sp.setDeltaMovement(sp.getDeltaMovement().add(0, 0.4, 0));
                            // Flags the changed motion to be sent to the client; otherwise the
                            // push could be lost.
                            sp.syncVelocity = true;
                        }
                    }));
        }

        // Neither the Nether nor Steam City: this gate is a Sea Gate entrance.
        if (caldera == null) return null;

        // Sea Gate: remember where we jumped in, then send the entity to Steam City.
        boolean water = level.getFluidState(pos.above()).is(FluidTags.WATER);
        // A dry exit lands a block above where the entity stood.
        double pitY = water ? Math.max(entity.getY(), level.getSeaLevel() - 0.4) : entity.getY() + 1.0;
        // Example: a gate at (100, 40, -20) under water, with sea level 63, stores x 112.5, y
        // 62.6, z -19.5. A dry gate at the same spot stores x 100.5, y one block above the entity,
        // and z -19.5.
        CompoundTag returnTag = new CompoundTag();
        returnTag.putString("dim", level.dimension().identifier().toString());
        // A water exit lands just below sea level, pushed sideways into open water.
        returnTag.putDouble("x", pos.getX() + (water ? 12.5 : 0.5));
        returnTag.putDouble("y", water ? level.getSeaLevel() - 0.4 : pitY);
        returnTag.putDouble("z", pos.getZ() + 0.5);
        // Overwrites any earlier return point, so only the latest entry is remembered.
        data.put(RETURN_TAG, returnTag);
        // Every Sea Gate sends to the same fixed SEA_ARRIVAL point, wherever the gate stands.
        return new TeleportTransition(caldera, SEA_ARRIVAL, Vec3.ZERO, 180f, 0f,
                TeleportTransition.PLACE_PORTAL_TICKET.then(e -> {
                    e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 1f, 0.5f);
                    e.level().playSound(null, e.getX(), e.getY(), e.getZ(),
                            SteamCity.CLOCK_CHIME.get(), SoundSource.AMBIENT, 1f, 1f);
                    if (e instanceof ServerPlayer sp)
                        announce(sp, "aoso.steam_city.title", "aoso.steam_city.subtitle",
                                ChatFormatting.GOLD, ChatFormatting.YELLOW);
                }));
    }

    /** Steam City arrival point for the Sea Gate. */
    public static final Vec3 SEA_ARRIVAL = new Vec3(0.5, 49.0, 198.5);

    /**
     * Shows the arrival title and an italic subtitle to the player.
     */
    private static void announce(ServerPlayer player, String titleKey, String subtitleKey,
                                 ChatFormatting titleColor, ChatFormatting subtitleColor) {
        // Title timings in ticks: 20 fade in, 90 hold, 30 fade out (1 s, 4.5 s, 1.5 s). The
        // timings are sent before the texts they apply to.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(20, 90, 30));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable(titleKey).withStyle(titleColor)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable(subtitleKey).withStyle(subtitleColor, ChatFormatting.ITALIC)));
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Water in the block above switches the effects from flames and lava sound to bubbles and
        // whirlpool sound.
        boolean sea = level.getFluidState(pos.above()).is(net.minecraft.tags.FluidTags.WATER);
        double x = pos.getX() + random.nextDouble();
        double z = pos.getZ() + random.nextDouble();
        double y = pos.getY() + 0.75;
        // About one tick in three, an ember rises at a vertical speed between 0.04 and 0.09.
        if (random.nextInt(3) == 0)
            level.addParticle(Underworld.EMBER.get(), x, y, z, 0.0, 0.04 + random.nextDouble() * 0.05, 0.0);
        if (sea) {
            // Under water, bubbles climb where flames would.
            if (random.nextInt(2) == 0)
                level.addParticle(ParticleTypes.BUBBLE_COLUMN_UP, x, y + 0.3, z, 0.0, 0.1, 0.0);
        } else if (random.nextInt(5) == 0) {
            // Dry gates add a slower flame about one tick in five.
            level.addParticle(ParticleTypes.FLAME, x, y, z, 0.0, 0.03, 0.0);
        }

        // About one tick in ninety, a local sound plays, with its pitch varied between 0.6 and
        // 0.9.
        if (random.nextInt(90) == 0)
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    sea ? SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT : SoundEvents.LAVA_AMBIENT,
                    SoundSource.BLOCKS, 0.6f, 0.6f + random.nextFloat() * 0.3f, false);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block on the gate yields nothing, so it cannot be copied to the hotbar that way.
        return ItemStack.EMPTY;
    }
}
