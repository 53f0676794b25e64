/*
 * Keeps a server-side map of shackled players and drives their escape. bind adds a Bound entry and
 * pins the player. Each server tick pins them, decays their strength and drops entries whose
 * player, ring or situation no longer qualifies. Pull payloads from the client add strength until
 * release breaks the chains. Every change is broadcast as a State payload to players in the same
 * dimension and handed to the replaceable client consumer, while the interaction handlers cancel
 * anything a bound player tries. A second set makes the chained camp's cellar title appear once
 * per login.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoFluids;
import com.torrolor.saga.registry.AosoWorld;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Vector3f;

/**
 * Shackles in the Blood Sector.
 *
 * Server-authoritative: a bound player is pinned just in front of the ring and cannot use
 * items, blocks or entities, nor attack. Each pull sent by the client adds to the escape
 * strength; at full strength the chains break. Strength decays every tick. While the ring is
 * powered (the nearest camp's fountain still holds blood), pulls count for less and the decay
 * is faster. Creative players can sneak to slip free.
 */
public final class Shackles {
    private Shackles() {}

    /**
     * Players currently shackled, keyed by UUID; having a key is the whole test used by isBound
     * and by every interaction cancel below, so an entry must be removed on every way out (break,
     * logout, death, missing ring, creative sneak, player gone).
     */
    private static final Map<UUID, Bound> BOUND = new HashMap<>();
    /**
     * UUIDs already shown the cellar title; onLogout clears it, so the title shows again after
     * relogging.
     */
    private static final Set<UUID> TOLD = new HashSet<>();

    /**
     * Per-player shackle record: ring and facing are fixed at binding, strength is escape progress
     * that breaks the chains at 1.0, pulls counts accepted pulls, and powered is cached and
     * refreshed every 40 ticks.
     */
    private static final class Bound {
        final BlockPos ring;
        final Direction facing;
        final Vec3 at;
        float strength;
        /**
         * Ticks since binding, advanced once per server tick; it gates the four-tick pull grace,
         * the 40-tick power refresh and sync, and the 120-tick drink message.
         */
        int t;
        int pulls;
        boolean powered;

        /**
         * Worked hang point: ring at (10, 70, 5) facing north (stepZ -1) gives the bottom centre
         * of (10, 69, 5), which is (10.5, 69, 5.5), then moved 0.42 north to (10.5, 69, 5.08).
         */
        Bound(BlockPos ring, Direction facing) {
            this.ring = ring;
            this.facing = facing;
            // Hang point: on the block below the ring, pushed out along the facing.
            this.at = Vec3.atBottomCenterOf(ring.below())
                    .add(facing.getStepX() * 0.42, 0, facing.getStepZ() * 0.42);
        }
    }

    // ---- state sync ----

    public record State(int playerId, boolean bound, BlockPos ring, int facing, float strength, boolean powered)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(Aoso.id("shackles"));
        /**
         * Fields are written and read in exactly this order; facing travels as the horizontal 2D
         * data value that send produces with get2DDataValue.
         */
        public static final StreamCodec<ByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, State::playerId,
                ByteBufCodecs.BOOL, State::bound,
                BlockPos.STREAM_CODEC, State::ring,
                ByteBufCodecs.VAR_INT, State::facing,
                ByteBufCodecs.FLOAT, State::strength,
                ByteBufCodecs.BOOL, State::powered,
                State::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Pull() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Pull> TYPE = new CustomPacketPayload.Type<>(Aoso.id("shackle_pull"));
        /**
         * A pull carries no data, so the unit codec writes nothing and decodes to the same empty
         * Pull.
         */
        public static final StreamCodec<ByteBuf, Pull> CODEC = StreamCodec.unit(new Pull());

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Version "1"; optional() lets a peer that lacks these payloads still connect.
        PayloadRegistrar registrar = event.registrar("1").optional();
        // Decoding happens off the main thread, so the update is queued onto it before reaching
        // the client consumer, which does nothing unless reassigned.
        registrar.playToClient(State.TYPE, State.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> client.accept(payload)));
        registrar.playToServer(Pull.TYPE, Pull.CODEC, (payload, ctx) -> onPull(payload, ctx));
    }

    // A pull only counts once the player has been bound for a few ticks.
    private static void onPull(Pull pull, IPayloadContext ctx) {
        // Queued onto the server thread so BOUND is only read and changed alongside onServerTick.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            Bound bound = BOUND.get(player.getUUID());
            // Pulls from unbound players and those arriving in the first four ticks after binding
            // are ignored.
            if (bound == null || bound.t < 4) return;
            bound.pulls++;
            // Unpowered, ten pulls reach 1.0 against a decay of 0.004 per tick, or 0.08 per
            // second. Powered, each pull gives 0.04 while decay is 0.008 per tick (0.16 per
            // second), so more than four pulls a second are needed just to gain ground.
            bound.strength += bound.powered ? 0.04f : 0.10f;
            ServerLevel level = player.level();
            level.playSound(null, bound.ring, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.9f,
                    0.6f + level.getRandom().nextFloat() * 0.4f);
            // Every fourth accepted pull adds a strained grunt at the player.
            if (bound.pulls % 4 == 0) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.5f, 0.6f);
            }
            // Breaking goes through release, which removes the entry and broadcasts; otherwise the
            // new strength is broadcast.
            if (bound.strength >= 1.0f) release(player, bound, true);
            else send(player, bound, true);
        });
    }

    public static boolean isBound(Entity entity) {
        return BOUND.containsKey(entity.getUUID());
    }

    /**
     * Does nothing if the player is already bound, and refuses with a message if another bound
     * player already holds this ring, found by scanning every entry.
     */
    public static void bind(ServerPlayer player, BlockPos ring, Direction facing) {
        if (BOUND.containsKey(player.getUUID())) return;
        for (Bound b : BOUND.values()) {
            if (b.ring.equals(ring)) {
                player.sendOverlayMessage(Component.translatable("aoso.shackles.taken").withStyle(ChatFormatting.DARK_RED));
                return;
            }
        }
        Bound bound = new Bound(ring, facing);
        // Computed before storing so the bound message and the first broadcast reflect it.
        bound.powered = powered(player.level(), ring);
        BOUND.put(player.getUUID(), bound);
        // Dismounts first so the player alone is moved to the hang point.
        player.stopRiding();
        player.teleportTo(bound.at.x, bound.at.y, bound.at.z);
        player.setYRot(facing.toYRot());
        player.setYHeadRot(facing.toYRot());
        // Also sends the position and rotation to the client: yaw from the facing, pitch 10.
        player.connection.teleport(bound.at.x, bound.at.y, bound.at.z, facing.toYRot(), 10f);
        ServerLevel level = player.level();
        level.playSound(null, ring, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.4f, 0.6f);
        level.playSound(null, ring, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.5f);
        player.sendSystemMessage(Component.translatable(bound.powered
                ? "aoso.shackles.bound.powered" : "aoso.shackles.bound").withStyle(ChatFormatting.RED));
        send(player, bound, true);
    }

    /**
     * Removes the entry and broadcasts the unbound state before any effects; onPull is its only
     * caller here and passes broke as true.
     */
    private static void release(ServerPlayer player, Bound bound, boolean broke) {
        BOUND.remove(player.getUUID());
        send(player, bound, false);
        if (!(player.level() instanceof ServerLevel level)) return;
        if (broke) {
            Vec3 c = Vec3.atCenterOf(bound.ring);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BLOCK.defaultBlockState()),
                    c.x, c.y - 0.6, c.z, 40, 0.5, 0.4, 0.5, 0.2);
            level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 1.2, player.getZ(), 30, 0.4, 0.4, 0.4, 0.4);
            level.playSound(null, bound.ring, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.6f, 0.5f);
            level.playSound(null, bound.ring, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.6f, 0.6f);
            player.sendOverlayMessage(Component.translatable("aoso.shackles.free")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // Throws the player along the ring's facing, for example north gives (0, 0.25, -0.5);
            // syncVelocity makes the server-set motion reach the client.
            player.setDeltaMovement(Vec3.atLowerCornerOf(bound.facing.getUnitVec3i()).scale(0.5).add(0, 0.25, 0));
            player.syncVelocity = true;
        }
    }

    /**
     * Broadcasts to every player in the player's dimension, not just the bound one; bound2 is the
     * bound flag, and ring, facing and strength are sent even when unbinding.
     */
    private static void send(ServerPlayer player, Bound bound, boolean bound2) {
        PacketDistributor.sendToPlayersInDimension(player.level(),
                new State(player.getId(), bound2, bound.ring, bound.facing.get2DDataValue(),
                        bound.strength, bound.powered));
    }

    // ---- the blood below ----

    /**
     * True while the camp nearest the ring (within its radius plus 30) still has blood standing
     * on its fountain, or while that fountain isn't loaded.
     */
    public static boolean powered(ServerLevel level, BlockPos ring) {
        // Picks the camp with the least squared horizontal distance to the ring.
        BloodSectorLayout.Camp near = null;
        double best = Double.MAX_VALUE;
        for (BloodSectorLayout.Camp camp : BloodSectorLayout.CAMPS) {
            double d = Mth.square(camp.x() - ring.getX()) + Mth.square(camp.z() - ring.getZ());
            if (d < best) {
                best = d;
                near = camp;
            }
        }
        // near is null only if CAMPS is empty. Example: a camp at (0, 0) with r 40 and a ring at
        // (60, 0) gives 3600, within 70² = 4900, so that camp counts.
        if (near == null || best > Mth.square(near.r() + 30)) return false;
        // The fountain top is checked at y 80 for the falkreth camp and y 77 for the others.
        int offset = near.boss().equals("falkreth") ? 8 : 5;
        BlockPos surface = new BlockPos(near.x(), 72 + offset, near.z());
        // An unloaded fountain counts as powered, keeping the harder pull and decay values.
        if (!level.isLoaded(surface)) return true;
        BlockState at = level.getBlockState(surface);
        // Powered needs a solid, fluid-free block at the fountain top with blood standing in the
        // block above.
        return !at.isAir() && at.getFluidState().isEmpty()
                && level.getFluidState(surface.above()).getType().isSame(AosoFluids.BLOOD.get());
    }

    // ---- ticking ----

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!BOUND.isEmpty()) {
            // An explicit iterator lets entries be removed while looping.
            var it = BOUND.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                Bound bound = entry.getValue();
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                // A player no longer in the player list is dropped without a broadcast.
                if (player == null) { it.remove(); continue; }
                bound.t++;

                ServerLevel level = player.level();
                // If the ring block is gone, the player is freed and everyone in the dimension is
                // told.
                if (!level.getBlockState(bound.ring).is(AosoBlocks.SHACKLES.get())) {
                    it.remove();
                    send(player, bound, false);
                    continue;
                }
                // A creative player holding sneak slips free.
                if (player.getAbilities().instabuild && player.isShiftKeyDown()) {
                    it.remove();
                    send(player, bound, false);
                    continue;
                }

                // Motion is zeroed each tick; a teleport happens only when the player drifts more
                // than about 0.14 blocks from the hang point (squared distance 0.02).
                player.setDeltaMovement(Vec3.ZERO);
                if (player.position().distanceToSqr(bound.at) > 0.02)
                    player.teleportTo(bound.at.x, bound.at.y, bound.at.z);

                float before = bound.strength;
                // Decay is clamped so strength never goes below zero.
                bound.strength = Math.max(0f, bound.strength - (bound.powered ? 0.008f : 0.004f));

                // Power is rechecked every 40 ticks; only a change from powered to unpowered is
                // announced.
                if (bound.t % 40 == 0) {
                    boolean was = bound.powered;
                    bound.powered = powered(level, bound.ring);
                    if (was && !bound.powered)
                        player.sendSystemMessage(Component.translatable("aoso.shackles.weakened")
                                .withStyle(ChatFormatting.GOLD));
                }
                // Fires at ticks 60, 180, 300 and so on, only while powered.
                if (bound.t % 120 == 60 && bound.powered) {
                    player.sendOverlayMessage(Component.translatable("aoso.shackles.drink")
                            .withStyle(ChatFormatting.DARK_RED));
                    level.sendParticles(new DustParticleOptions(Nbt.rgb(new Vector3f(0.7f, 0.02f, 0.02f)), 1.0f),
                            bound.ring.getX() + 0.5, bound.ring.getY() + 0.5, bound.ring.getZ() + 0.5,
                            12, 0.3, 0.3, 0.3, 0.0);
                }
                // While strength is above zero it decays every tick, so this sends every third
                // tick; otherwise it sends every 40 ticks.
                if ((before != bound.strength && bound.t % 3 == 0) || bound.t % 40 == 0)
                    send(player, bound, true);
            }
        }

        // Once per second: the first time a player goes down into the chained camp's cellar,
        // show them the cellar title.
        if (server.getTickCount() % 20 == 0) {
            // Runs once per second, and only if the Blood Sector level exists.
            ServerLevel blood = server.getLevel(AosoWorld.BLOOD_SECTOR);
            if (blood != null) {
                BloodStructures.House chained = cellarOf("chained");
                if (chained != null) {
                    for (ServerPlayer player : blood.players()) {
                        if (TOLD.contains(player.getUUID())) continue;
                        // The trigger zone is within 10 blocks of the cellar house on X and Z and
                        // below y 69.
                        if (Math.abs(player.getX() - chained.x()) < 10
                                && Math.abs(player.getZ() - chained.z()) < 10
                                && player.getY() < 69.0) {
                            // The player is marked before the packets go out, so the title shows
                            // once per login.
                            TOLD.add(player.getUUID());
                            // The subtitle is set before the title packet because vanilla only
                            // displays a subtitle alongside a title.
                            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
                            player.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.translatable("aoso.cellar.subtitle").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
                            player.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.translatable("aoso.cellar.title").withStyle(ChatFormatting.DARK_RED)));
                        }
                    }
                }
            }
        }
    }

    /** The cellar house of the camp with the given boss, or null if no camp has that boss. */
    static BloodStructures.House cellarOf(String boss) {
        // Returns the cellar house from the plan of the first camp whose boss matches.
        for (BloodSectorLayout.Camp camp : BloodSectorLayout.CAMPS) {
            if (camp.boss().equals(boss)) return BloodStructures.plan(camp).cellarHouse();
        }
        return null;
    }

    // ---- housekeeping ----

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears both sets without a broadcast.
        BOUND.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
    }

    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Dying while bound frees the player and broadcasts the unbound state.
        Bound bound = BOUND.remove(player.getUUID());
        if (bound != null) send(player, bound, false);
    }

    /**
     * This and the four handlers after it cancel block use, item use, block hits, entity
     * interaction and attacks while the player is in BOUND.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (BOUND.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (BOUND.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (BOUND.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (BOUND.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }
    public static void onAttack(AttackEntityEvent event) {
        if (BOUND.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }

    /** Client-side handler for shackle state updates; a no-op until replaced. */
    public static Consumer<State> client = state -> {};
}
