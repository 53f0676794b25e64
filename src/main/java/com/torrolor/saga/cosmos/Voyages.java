package com.torrolor.saga.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.item.AxeItem;
import com.torrolor.saga.compat.item.HoeItem;
import com.torrolor.saga.compat.item.ShovelItem;
import com.torrolor.saga.cosmos.world.GandiHouse;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.sivaros.SivarosEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// Voyages between planets aboard Gandi: board, lift off into the orb,
/// cruise, approach, entry and landing. The voyage rides the player;
/// Gandi boards them and comes down beside them on arrival.
///
/// Every failure ends with the player put down on solid ground.
public final class Voyages {
    private Voyages() {
    }

    /**
     * The ordinals are sent to the client, so reordering breaks it. LIFTOFF comes last here even
     * though it runs between BOARD and TAKEOFF.
     */
    public enum Phase {
        NONE, BOARD, TAKEOFF, CRUISE, APPROACH, ENTRY, LAND, LIFTOFF
    }

    // ── The beat sheet, in ticks ────────────────────────────────────
    /// Board: the ring of light, and you shrink.
    public static final int BOARD_T = 34;
    /// Length of the takeoff seen from the orb.
    public static final int TAKEOFF_T = 110;
    /// The deceleration before entry. The trip can be hurried during
    /// cruise, not here.
    public static final int APPROACH_T = 110;
    /// The controlled crash.
    public static final int ENTRY_T = 70;
    /// Touchdown until the player is back to full size.
    public static final int LAND_T = 80;
    /// How long Gandi swoops in over you.
    public static final int ARRIVE_T = 58;
    /// Ticks into LAND at which the player starts growing back.
    public static final int GROW_AT = 60;

    /// Ticks hidden in the bay before entering the orb.
    public static final int LIFTOFF_T = 66;
    /// Tick of the launch-bay burst.
    public static final int BOOM_AT = 40;
    /// Where inside TAKEOFF the voyage starts once Gandi has already
    /// launched.
    public static final int TAKEOFF_FROM = 56;

    /// Diamonds for a trip.
    public static final int FARE = 3;

    /// The wait for the client at the far end is bounded: past it the
    /// landing goes on anyway.
    private static final long READY_WAIT_MS = 15_000;

    /// Voyages in progress, by player.
    private static final Map<UUID, V> ACTIVE = new HashMap<>();

    /**
     * There is one per traveling player in ACTIVE. Its t counts ticks within the current phase and
     * is reset on every phase change.
     */
    private static final class V {
        final UUID player;
        final Planet from;
        /// Not final: an ambush on the way to Kricklès re-routes the
        /// voyage to Neptune.
        Planet to;
        boolean ambushed;
        /**
         * This counts ambush frames and keeps running while t is held.
         */
        int ambushT;
        final int cruise;
        Phase phase = Phase.BOARD;
        int t;
        /// The Gandi who boarded the player, and later the one who came
        /// down beside them.
        @Nullable
        UUID gandi;
        /// The Seat entity the player rides in the orb.
        @Nullable
        UUID seat;
        /// Entity id of that Gandi for the client, or -1 when there is none.
        int gandiId = -1;
        /// The seat handed out to this voyage in the orb.
        int seatIndex = -1;
        /// Where the player must stand while they are held.
        Vec3 lock;
        /// Where they came down (or are coming down).
        BlockPos landing = BlockPos.ZERO;
        /// The mod itself is dismounting the player; the dismount event
        /// must let it go.
        boolean letGo;
        /// Gandi has already launched.
        boolean launched;
        boolean ready;
        long waitSince;

        V(ServerPlayer player, Planet from, Planet to) {
            this.player = player.getUUID();
            this.from = from;
            this.to = to;
            // The cruise length is fixed from the original route and is not recomputed when an
            // ambush re-routes the voyage.
            this.cruise = Planet.cruiseTicks(from, to);
            this.lock = player.position();
        }
    }

    /**
     * This is true for the whole voyage, from BOARD through LAND.
     */
    public static boolean traveling(Entity entity) {
        return ACTIVE.containsKey(entity.getUUID());
    }

    /// Is this Gandi mid-voyage (boarding, or coming down to the player)?
    public static boolean busy(Gandi gandi) {
        for (V v : ACTIVE.values()) {
            if (gandi.getUUID().equals(v.gandi)
                    && (v.phase == Phase.BOARD || v.phase == Phase.LAND)) {
                return true;
            }
        }
        return false;
    }

    /// Diamonds a player is carrying in the inventory and offhand.
    public static int diamonds(Player player) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(Items.DIAMOND)) {
                total += stack.getCount();
            }
        }
        // The offhand slot is counted separately from the inventory list.
        for (ItemStack stack : List.of(player.getOffhandItem())) {
            if (stack.is(Items.DIAMOND)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Callers check diamonds() first. With fewer diamonds than amount, this takes all that are
     * there and stops.
     */
    private static void pay(Player player, int amount) {
        int left = amount;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (left <= 0) {
                return;
            }
            if (stack.is(Items.DIAMOND)) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
        for (ItemStack stack : List.of(player.getOffhandItem())) {
            if (left <= 0) {
                return;
            }
            if (stack.is(Items.DIAMOND)) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
    }

    /// Open the star map on the client; its answer comes back to choose().
    public static void openMap(ServerPlayer player, Gandi gandi) {
        Planet here = Planet.of(player.level().dimension());
        // Creative players see 999 diamonds and a fare of 0.
        PacketDistributor.sendToPlayer(player, new CosmosNet.StarMap(
                gandi.getId(),
                here == null ? -1 : here.ordinal(),
                player.getAbilities().instabuild ? 999 : diamonds(player),
                player.getAbilities().instabuild ? 0 : FARE),
                new CustomPacketPayload[0]);
    }

    /// The map's answer: start the voyage to the chosen planet.
    public static void choose(ServerPlayer player, int gandiId, int index) {
        // A player already traveling cannot start a second voyage.
        if (traveling(player) || index < 0 || index >= Planet.values().length) {
            return;
        }
        // distanceToSqr is compared with 196, a reach of 14 blocks.
        Entity found = player.level().getEntity(gandiId);
        // Only a waiting Gandi close by can take the player.
        if (!(found instanceof Gandi gandi) || !gandi.isWaiting()
                || gandi.distanceToSqr(player) > 196) {
            return;
        }
        final Planet from = Planet.of(player.level().dimension());
        Planet to = Planet.byIndex(index);
        // A flat fare; creative players ride free.
        if (from == null || from == to) {
            return;
        }
        boolean free = player.getAbilities().instabuild;
        if (!free) {
            if (diamonds(player) < FARE) {
                gandi.say(player, "aoso.gandi.fare");
                return;
            }
            // Payment comes only after every check that can refuse the trip.
            pay(player, FARE);
        }
        V v = new V(player, from, to);
        v.gandi = gandi.getUUID();
        v.gandiId = gandi.getId();
        ACTIVE.put(player.getUUID(), v);
        // Remembered so a return to Earth, or a rescue, puts you back
        // where you left.
        var data = player.getPersistentData();
        // Only a departure from Earth sets the return point, so a later trip between other planets
        // keeps it.
        if (from == Planet.EARTH) {
            CompoundTag back = new CompoundTag();
            back.putInt("x", player.getBlockX());
            back.putInt("y", player.getBlockY());
            back.putInt("z", player.getBlockZ());
            data.put("aoso_earth_return", back);
        }
        // This stays saved with the player until the voyage finishes or is rescued. onLogin reads
        // it if the player comes back inside the orb.
        data.putString("aoso_voyage_to", to.id);
        gandi.board(player);
        player.closeContainer();
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.4F);
        send(player, v);
    }

    /// Skip most of the cruise. Only during CRUISE, and only while more
    /// than 30 ticks of it are left.
    public static void hurry(ServerPlayer player) {
        V v = ACTIVE.get(player.getUUID());
        if (v == null) {
            player.sendOverlayMessage(Component.translatable("aoso.gandi.relay.idle")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        // Refusing at cruise - 30 or later also stops hurry() from moving t backwards.
        if (v.phase != Phase.CRUISE || v.t >= v.cruise - 30) {
            player.sendOverlayMessage(Component.translatable("aoso.gandi.relay.wait")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        v.t = v.cruise - 30;
        send(player, v);
        player.sendOverlayMessage(Component.translatable("aoso.gandi.relay.hurry")
                .withStyle(ChatFormatting.AQUA));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Entries are removed through the iterator because the map is being walked.
        var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            V v = it.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(v.player);
            if (player == null) {
                it.remove();
                continue;
            }
            try {
                if (step(server, player, v)) {
                    // The entry is removed before finished() runs, so the player no longer counts
                    // as traveling there.
                    it.remove();
                    finished(player, v);
                }
            } catch (RuntimeException e) {
                // A botched trip still ends with you standing somewhere.
                Aoso.LOG.error("AOSO: a voyage failed; putting {} down at {}",
                        player.getName().getString(), v.to.id, e);
                it.remove();
                // The rescue uses the current destination, which is Neptune after an ambush
                // re-route.
                rescue(player, v.to);
            }
        }
    }

    /// One tick of one passenger. Returns true when the voyage is over.
    private static boolean step(MinecraftServer server, ServerPlayer player, V v) {
        // t is advanced before the phase runs, so the first tick of every phase sees t == 1, not
        // 0.
        v.t++;
        switch (v.phase) {
            case BOARD -> {
                hold(player, v.lock);
                // Shrink to boarding size while a ring of light widens
                // beneath the player.
                float dock = Mth.clamp(v.t / (float) BOARD_T, 0.0F, 1.0F);
                // This eases in from 1.0 to exactly SMALL (1 - 0.94 = 0.06). At t = 17, dock = 0.5
                // and scale = 1 - 0.94 * 0.25 = 0.765.
                float scale = 1.0F - 0.94F * dock * dock;
                scale(player, scale);
                if (player.level() instanceof ServerLevel level) {
                    double foot = player.getY();
                    if (v.t == 1) {
                        BossFx.halo(level, 2, foot + 3.0,
                                player.position().add(0, 0.05, 0), 0.9F, BOARD_T);
                        BossFx.ring(level, 2, player.position().add(0, 0.05, 0),
                                0.2, 0.2, 18, 0.15F);
                    }
                    if (v.t % 4 == 0) {
                        BossFx.flare(level, 2, player.position()
                                .add(0, 0.5 * (1.0F - dock) + 0.2, 0), 0.3F + 0.5F * dock);
                    }
                }
                if (v.t >= BOARD_T) {
                    liftoff(player, v);
                }
            }
            case TAKEOFF -> {
                seat(player, v);
                if (v.t >= TAKEOFF_T) {
                    next(player, v, Phase.CRUISE);
                }
            }
            case CRUISE -> {
                if (v.to == Planet.KRICKLES && (v.ambushed || SivarosEvent.awaits(player))) {
                    // Ambush on the way to Kricklès: the cruise is held
                    // until the fight is over, then the voyage re-routes
                    // to Neptune.
                    if (!v.ambushed && v.t >= Math.min(v.cruise - 40, 60)) {
                        // The ambush starts 60 ticks into the cruise, or 40 ticks before its end
                        // if the cruise is shorter. With cruise 200 it starts at t = 60; with
                        // cruise 80 it starts at t = 40.
                        v.ambushed = true;
                    }
                    if (v.ambushed) {
                        // Five ambush beats, 50 ticks apart.
                        int frame = v.ambushT++;
                        for (int hit = 0; hit < 5; hit++) {
                            if (frame == hit * 50) {
                                SivarosEvent.ambush(player, hit);
                            }
                        }
                        if (frame == 230) {
                            // Switching the destination to Neptune also takes the voyage out of
                            // this Kricklès-only block. So this frame runs only once, and the
                            // clamp below stops applying.
                            v.to = Planet.NEPTUNE;
                            player.getPersistentData().putString("aoso_voyage_to", Planet.NEPTUNE.id);
                            // After the re-route, at most 40 ticks of cruise remain.
                            v.t = Math.max(v.t, v.cruise - 40);
                            send(player, v);
                        }
                        if (frame < 230) {
                            // Until the re-route, t is held at cruise - 2 so the `t >= cruise`
                            // check below never fires. This also undoes any hurry() made during
                            // the ambush.
                            v.t = Math.min(v.t, v.cruise - 2);
                        }
                    }
                }
                if (v.t >= v.cruise) {
                    next(player, v, Phase.APPROACH);
                }
            }
            // 84 matches the threshold in onMount. Change both together.
            case APPROACH -> {
                // Late in the approach the player is strapped back in.
                if (v.t >= 84) {
                    seat(player, v);
                }
                if (v.t >= APPROACH_T) {
                    next(player, v, Phase.ENTRY);
                }
            }
            case ENTRY -> {
                seat(player, v);
                if (v.t >= ENTRY_T) {
                    land(server, player, v);
                }
            }
            case LAND -> {
                hold(player, v.lock);
                // Wait for the client to report the world loaded, but
                // never longer than READY_WAIT_MS.
                if (!v.ready && Util.getMillis() - v.waitSince < READY_WAIT_MS) {
                    scale(player, SMALL);
                    v.t = 0; // the swoop waits until the ground is real
                    break;
                }
                // land() reset gandiId to -1, so this runs exactly once per landing. comeDown()
                // sets t = 0, so the stay-small/grow timeline starts from her arrival.
                if (v.gandiId < 0) {
                    // No Gandi here yet: bring her down beside the player.
                    v.ready = true;
                    // ready is forced true so the wait above can never hold the landing again once
                    // Gandi is down.
                    comeDown(player, v);
                    break;
                }
                // Stay small, then grow back to full size.
                if (v.t < GROW_AT) {
                    scale(player, SMALL);
                } else {
                    // This grows over the ticks GROW_AT..LAND_T (60..80). At t = 70: grow = 0.5, u
                    // = 0.5, eased = 0.75, scale = 0.06 + 0.94 * 0.75 = 0.765.
                    float grow = Mth.clamp((v.t - GROW_AT) / (float) (LAND_T - GROW_AT), 0.0F, 1.0F);
                    float u = 1.0F - grow;
                    float eased = 1.0F - u * u; // ease-out as she lands
                    scale(player, SMALL + (1.0F - SMALL) * eased);
                }
                if (v.t == GROW_AT) {
                    // The invisibility ends as the player starts growing.
                    player.removeEffect(MobEffects.INVISIBILITY);
                    if (player.level() instanceof ServerLevel level) {
                        Vec3 homecoming = player.position();
                        BossFx.flare(level, 2, homecoming.add(0, 0.8, 0), 1.8F);
                        BossFx.ring(level, 2, homecoming.add(0, 0.05, 0), 0.2, 0.35, 16, 0.2F);
                        BossFx.impact(level, 2, homecoming.add(0, 0.1, 0), 0.5F);
                        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.2F, 0.7F);
                        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 1.6F);
                    }
                }
                if (v.t >= LAND_T) {
                    return true;
                }
            }
            case LIFTOFF -> {
                // Frozen in place, shrunk and hidden until the orb.
                hold(player, v.lock);
                scale(player, SMALL);
                if (v.t >= LIFTOFF_T) {
                    enterOrb(server, player, v);
                }
            }
            case NONE -> {
                return true;
            }
        }
        return false;
    }

    private static void next(ServerPlayer player, V v, Phase phase) {
        if (phase == Phase.CRUISE && player.getVehicle() instanceof Seat) {
            // The player is free to move during the cruise.
            v.letGo = true;
            // The phase is still TAKEOFF at this point, and onMount cancels dismounts during
            // TAKEOFF. letGo must be set around stopRiding() or the player stays seated.
            player.stopRiding();
            v.letGo = false;
        }
        v.phase = phase;
        v.t = 0;
        send(player, v);
    }

    /// Gandi launches with the player hidden; without a Gandi the player
    /// goes straight into the orb.
    private static void liftoff(ServerPlayer player, V v) {
        Entity rider = v.gandi == null ? null : player.level().getEntity(v.gandi);
        if (rider instanceof Gandi captain) {
            captain.launch();
            v.launched = true;
            // The effect outlasts LIFTOFF by 10 ticks. enterOrb() removes it.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                    LIFTOFF_T + 10, 0, false, false, false));
            v.phase = Phase.LIFTOFF;
            v.t = 0;
            send(player, v);
        } else {
            v.launched = true;
            enterOrb(player.level().getServer(), player, v);
        }
    }

    /// Move the player into a free seat in the orb and start the takeoff.
    private static void enterOrb(MinecraftServer server, ServerPlayer player, V v) {
        ServerLevel orb = server.getLevel(Cosmos.GANDI_ORB);
        if (orb == null) {
            throw new IllegalStateException("the orb dimension is missing");
        }
        GandiHouse.ensure(orb);
        // This is -1 when five voyages already hold seats. seat() then returns at once, so the
        // player is never strapped in.
        v.seatIndex = freeSeat();
        Vec3 stand = GandiHouse.seat(v.seatIndex);
        // This looks up Gandi in the departure level, so it must come before teleportTo().
        // Afterwards player.level() is the orb.
        Entity hull = v.gandi == null ? null : player.level().getEntity(v.gandi);
        // Back to full size for the orb.
        scale(player, 1.0F);
        clearScale(player);
        // Face the point (0.5, 106.5, -16) from the seat's eye height.
        double dx = 0.5D - stand.x, dz = -16.0D - stand.z;
        double eyeY = stand.y + 1.1D;
        // atan2 gives the angle from +x; subtracting 90 turns it into Minecraft yaw, where 0 faces
        // +z. A target straight at -z (dx = 0, dz < 0) gives -90 - 90 = -180. Pitch is negative
        // when the point is above the eyes.
        float aoYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float aoPitch = (float) -(Mth.atan2(106.5D - eyeY, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        player.removeEffect(MobEffects.INVISIBILITY);
        player.teleportTo(orb, stand.x, stand.y, stand.z,
                Set.of(), aoYaw, aoPitch, true);
        if (!v.launched && hull instanceof Gandi captain) {
            captain.launch();
        }
        v.phase = Phase.TAKEOFF;
        v.t = v.launched ? TAKEOFF_FROM : 0;
        send(player, v);
    }

    /// Lowest seat index not held by another voyage, of 5; -1 when all
    /// are taken.
    private static int freeSeat() {
        boolean[] taken = new boolean[5];
        for (V other : ACTIVE.values()) {
            if (other.seatIndex >= 0 && other.seatIndex < taken.length) {
                taken[other.seatIndex] = true;
            }
        }
        for (int seat = 0; seat < taken.length; seat++) {
            if (!taken[seat]) {
                return seat;
            }
        }
        return -1;
    }

    /// Keep the voyager riding their Seat in the orb, spawning the seat
    /// again if it is gone.
    private static void seat(ServerPlayer player, V v) {
        // This only acts inside the orb and with a seat assigned.
        if (v.seatIndex < 0 || !(player.level() instanceof ServerLevel level)
                || level.dimension() != Cosmos.GANDI_ORB) {
            return;
        }
        Entity chair = v.seat == null ? null : level.getEntity(v.seat);
        if (!(chair instanceof Seat) || !chair.isAlive()) {
            Vec3 spot = GandiHouse.seat(v.seatIndex);
            Seat fresh = new Seat(Cosmos.SEAT.get(), level);
            // The seat sits 0.05 below the spot, and the player is teleported 0.05 above the
            // chair.
            fresh.setPos(spot.x, spot.y - 0.05, spot.z);
            fresh.setYRot(180.0F);
            level.addFreshEntity(fresh);
            v.seat = fresh.getUUID();
            chair = fresh;
        }
        if (player.getVehicle() != chair) {
            if (player.isPassenger()) {
                // Leaving a wrong vehicle during TAKEOFF, ENTRY or late APPROACH would be
                // cancelled by onMount, so letGo is set around it.
                v.letGo = true;
                player.stopRiding();
                v.letGo = false;
            }
            // Close the distance before mounting.
            if (player.distanceToSqr(chair) > 4) {
                // 4 is 2 blocks squared.
                player.teleportTo(chair.getX(), chair.getY() + 0.05,
                        chair.getZ());
            }
            // Forced: the player must not stand up and walk off.
            player.startRiding(chair, true, true);
        }
    }

    /// Put the player down at the destination, small and invisible, to
    /// wait for the world to load.
    private static void land(MinecraftServer server, ServerPlayer player, V v) {
        ServerLevel world = server.getLevel(v.to.level);
        if (world == null) {
            throw new IllegalStateException("no level for " + v.to.id);
        }
        // The seat is removed with the dismount.
        if (player.isPassenger()) {
            // The phase is still ENTRY here, so onMount would cancel this dismount without letGo.
            v.letGo = true;
            Entity chair = player.getVehicle();
            player.stopRiding();
            if (chair != null) {
                chair.discard();
            }
            v.letGo = false;
        }
        BlockPos spot = landing(world, v.to, player);
        v.landing = spot;
        // Hang small and unseen, where Gandi will set you down.
        scale(player, SMALL);
        // The effect outlasts LAND by 20 ticks. The growth step and finished() both remove it.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, LAND_T + 20,
                0, false, false, false));
        // On Kricklès, or on Neptune while Sivaros awaits, face yaw 180.
        float aim = v.to == Planet.KRICKLES
                || (v.to == Planet.NEPTUNE && SivarosEvent.awaits(player))
                ? 180.0F : player.getYRot();
        // The +0.5 puts the player in the centre of the block column.
        player.teleportTo(world, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                Set.of(), aim, 0.0F, true);
        v.lock = new Vec3(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        // No Gandi at the destination yet; comeDown() brings her.
        v.gandi = null;
        v.gandiId = -1;
        // A ready() that arrived before this point is discarded. The client must report again for
        // this landing.
        v.ready = false;
        // The wait is timed in wall-clock milliseconds, not ticks, so a lagging server still gives
        // up after READY_WAIT_MS.
        v.waitSince = Util.getMillis();
        v.phase = Phase.LAND;
        v.t = 0;
        send(player, v);
    }

    private static void comeDown(ServerPlayer player, V v) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Beside you, a few blocks off the way you face.
        Gandi gandi = Gandi.arrive(level, besideYou(level, v.lock, player.getYRot()), player, true, ARRIVE_T);
        // This replaces the departure Gandi, so finished() talks to the one standing here.
        v.gandi = gandi.getUUID();
        v.gandiId = gandi.getId();
        v.t = 0;
        send(player, v);
    }

    /// A floor block within a few steps of where you arrived, at about
    /// your height; otherwise a spot just off to the side.
    private static Vec3 besideYou(ServerLevel level, Vec3 spot, float yaw) {
        int ground = Mth.floor(spot.y);
        // This tries 16 directions, alternating sides and fanning out from yaw + 40. The offsets
        // run 0, 0, +45, -45, +90, -90 degrees and so on, so steps 0 and 1 test the same spot.
        for (int step = 0; step < 16; step++) {
            float angle = (yaw + 40 + (step % 2 == 0 ? 1 : -1) * (step / 2) * 45F)
                    * Mth.DEG_TO_RAD;
            // The first eight tries are 2 blocks out, the last eight 3 blocks.
            double reach = 2.0 + (step < 8 ? 0 : 1);
            // (-sin, cos) is the forward vector for a Minecraft yaw, so these points lie in front
            // of the player and to the side.
            int fx = Mth.floor(spot.x - Mth.sin(angle) * reach);
            int fz = Mth.floor(spot.z + Mth.cos(angle) * reach);
            int floor = ground(level, fx, fz);
            // A floor is accepted only within one block of the arrival height, so Gandi does not
            // land on a ledge or in a pit.
            if (floor != Integer.MIN_VALUE && Math.abs(floor - ground) <= 1) {
                return new Vec3(fx + 0.5, floor, fz + 0.5);
            }
        }
        // The fallback is not checked for footing.
        return new Vec3(spot.x + 1.2, ground, spot.z + 1.2);
    }

    /// The client's answer: the world is around its feet.
    public static void ready(ServerPlayer player) {
        V v = ACTIVE.get(player.getUUID());
        // Reports outside LAND are ignored.
        if (v != null && v.phase == Phase.LAND) {
            v.ready = true;
        }
    }

    private static void finished(ServerPlayer player, V v) {
        clearScale(player);
        // A second removal, so finished() never leaves the player invisible.
        player.removeEffect(MobEffects.INVISIBILITY); // belt and braces
        player.getPersistentData().remove("aoso_voyage_to");
        if (player.level() instanceof ServerLevel level
                && v.gandi != null
                && level.getEntity(v.gandi) instanceof Gandi gandi) {
            gandi.waitFor(player);
            gandi.say(player, "aoso.gandi.arrived");
        }
        // The NONE phase with the landing spot tells the client the voyage is over.
        PacketDistributor.sendToPlayer(player, new CosmosNet.Voyage(
                Phase.NONE.ordinal(), route(v), v.cruise, 0, -1, v.landing),
                new CustomPacketPayload[0]);
        SivarosEvent.arrived(player);
    }

    /// The given-up end: the player is put on real ground at the
    /// destination, or in the overworld if it is missing.
    private static void rescue(ServerPlayer player, Planet to) {
        clearScale(player);
        player.removeEffect(MobEffects.INVISIBILITY);
        if (player.isPassenger()) {
            player.stopRiding();
        }
        ServerLevel world = player.level().getServer().getLevel(to.level);
        if (world == null) {
            world = player.level().getServer().overworld();
        }
        // If the destination level is missing and the overworld is not a known planet, the spot is
        // chosen as for Earth.
        BlockPos spot = landing(world, Planet.of(world.dimension()) == null
                ? Planet.EARTH : to, player);
        player.teleportTo(world, spot.getX() + 0.5, spot.getY(),
                spot.getZ() + 0.5, Set.of(), player.getYRot(), 0.0F, true);
        player.getPersistentData().remove("aoso_voyage_to");
        PacketDistributor.sendToPlayer(player, new CosmosNet.Voyage(
                Phase.NONE.ordinal(), 0, 0, 0, -1, spot), new CustomPacketPayload[0]);
    }

    /// Where a voyage puts you down: the Sivaros landing on Neptune, a
    /// fixed spot on Kricklès, otherwise where you left Earth or the
    /// world spawn. Always solid if the search finds ground.
    public static BlockPos landing(ServerLevel world, Planet to, Player player) {
        int bx;
        int bz;
        switch (to) {
            case NEPTUNE -> {
                BlockPos body = SivarosEvent.landing(player);
                // Without a Sivaros landing, Neptune falls back to (0, 10).
                bx = body != null ? body.getX() : 0;
                bz = body != null ? body.getZ() : 10;
            }
            case KRICKLES -> {
                bx = 0;
                bz = 3;
            }
            default -> {
                CompoundTag back = player.getPersistentData()
                        .getCompoundOrEmpty("aoso_earth_return");
                // Only a departure from Earth writes this tag, so every other planet without its
                // own case lands at Earth's return point or the world spawn.
                if (back.contains("x")) {
                    bx = back.getIntOr("x", 0);
                    bz = back.getIntOr("z", 0);
                } else {
                    BlockPos spawn = world.getRespawnData().pos();
                    bx = spawn.getX();
                    bz = spawn.getZ();
                }
            }
        }
        int floor = ground(world, bx, bz);
        if (floor == Integer.MIN_VALUE) {
            // No footing here: search rings outwards until one turns up.
            search:
            for (int ring = 4; ring <= 96; ring += 4) {
                // There are 16 spokes 22.5 degrees apart on 24 rings (4 to 96 blocks), so up to
                // 384 columns are probed. Each probe fetches that column's chunk.
                for (int spoke = 0; spoke < 16; spoke++) {
                    int tx = bx + (int) Math.round(Math.cos(spoke * Math.PI / 8) * ring);
                    int tz = bz + (int) Math.round(Math.sin(spoke * Math.PI / 8) * ring);
                    int found = ground(world, tx, tz);
                    if (found != Integer.MIN_VALUE) {
                        bx = tx;
                        bz = tz;
                        floor = found;
                        break search;
                    }
                }
            }
        }
        if (floor == Integer.MIN_VALUE) {
            // Even the search came up empty: use the surface height, at
            // least sea level.
            floor = Math.max(world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    bx, bz), world.getSeaLevel());
        }
        return new BlockPos(bx, floor, bz);
    }

    /// The Y just above the topmost solid, non-leaf block in a column
    /// with two free blocks above it, or MIN_VALUE when there is none.
    public static int ground(ServerLevel world, int x, int z) {
        // Scan the chunk column downwards from its highest filled section.
        var chunk = world.getChunk(x >> 4, z >> 4);
        var probe = new BlockPos.MutableBlockPos(x, 0, z);
        // The scan starts at the top of the highest non-empty section. For section Y 4 that is 4 *
        // 16 + 15 = 79, capped at the level's max Y.
        int top = Math.min(world.getMaxY(),
                chunk.getHighestFilledSectionIndex() < 0 ? world.getMinY()
                        : world.getSectionYFromSectionIndex(
                                chunk.getHighestFilledSectionIndex()) * 16 + 15);
        // The loop stops above minY, so the bottom layer is never reported as a floor.
        for (int y = top; y > world.getMinY(); y--) {
            probe.setY(y);
            // Leaves are skipped so nobody is set down on a tree canopy.
            BlockState floor = chunk.getBlockState(probe);
            if (!floor.isSolid()
                    || floor.is(BlockTags.LEAVES)) {
                continue;
            }
            // Feet and head have to fit.
            probe.setY(y + 1);
            boolean feet = !chunk.getBlockState(probe).isSolid();
            probe.setY(y + 2);
            boolean head = !chunk.getBlockState(probe).isSolid();
            if (feet && head) {
                // This is the Y of the feet: one above the floor block.
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static void hold(ServerPlayer player, Vec3 spot) {
        player.setDeltaMovement(Vec3.ZERO);
        // 0.04 is 0.2 blocks squared. Smaller drift is left alone so the player is not teleported
        // every tick.
        if (player.position().distanceToSqr(spot) > 0.04) {
            player.teleportTo(spot.x, spot.y, spot.z);
        }
    }

    // ── Scale: the player is shrunk while boarding and landing.
    private static final Identifier SHRINK =
            Aoso.id("gandi_orb_shrink");
    private static final float SMALL = 0.06F;

    private static void scale(ServerPlayer player, float value) {
        var instance = player.getAttribute(Attributes.SCALE);
        if (instance == null) {
            return;
        }
        var existing = instance.getModifier(SHRINK);
        double add = value - 1.0;
        // scale() is called every tick. This leaves an unchanged modifier in place instead of
        // removing and re-adding it.
        if (existing != null && Math.abs(existing.amount() - add) < 1.0E-4) {
            return;
        }
        instance.removeModifier(SHRINK);
        // ADD_MULTIPLIED_TOTAL multiplies the final scale by (1 + add), which equals value. SMALL
        // gives add = -0.94, so the total is × 0.06. At full size no modifier is kept at all.
        if (Math.abs(add) > 1.0E-4) {
            instance.addTransientModifier(new AttributeModifier(
                    SHRINK, add, AttributeModifier
                            .Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void clearScale(ServerPlayer player) {
        var instance = player.getAttribute(Attributes.SCALE);
        if (instance != null) {
            instance.removeModifier(SHRINK);
        }
    }

    private static int route(V v) {
        // This packs from and to into one int, 4 bits for to. It only holds while there are fewer
        // than 16 planets. From 2, to 5 gives 2 * 16 + 5 = 37.
        return v.from.ordinal() << 4 | v.to.ordinal();
    }

    /**
     * Phase and planet ordinals go to the client as plain ints, so the enum order is part of the
     * packet format.
     */
    private static void send(ServerPlayer player, V v) {
        PacketDistributor.sendToPlayer(player, new CosmosNet.Voyage(
                v.phase.ordinal(), route(v), v.cruise, v.t, v.gandiId, v.landing),
                new CustomPacketPayload[0]);
    }

    // ── Event guards ────────────────────────────────────────────────

    public static void onDamage(LivingIncomingDamageEvent event) {
        // The player is immune to all damage for the whole voyage.
        if (traveling(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void onMount(EntityMountEvent event) {
        if (!event.isDismounting() || !(event.getEntityMounting() instanceof ServerPlayer player)) {
            return;
        }
        V v = ACTIVE.get(player.getUUID());
        // letGo lets the mod's own dismounts through.
        if (v == null || v.letGo) {
            return;
        }
        // No leaving the seat during takeoff, late approach or entry.
        if (v.phase == Phase.TAKEOFF || v.phase == Phase.ENTRY
                || (v.phase == Phase.APPROACH && v.t >= 84)) {
            event.setCanceled(true);
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The entry is dropped here, so the tick loop never sees this player again. onLogin does
        // the rescue.
        V v = ACTIVE.remove(player.getUUID());
        clearScale(player); // come back as yourself
        if (v != null) {
            player.removeEffect(MobEffects.INVISIBILITY);
            if (player.isPassenger()) {
                player.stopRiding();
            }
            // persistentData keeps the route; the next login puts you
            // somewhere safe.
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Drop any shrink left over from a voyage cut short.
        clearScale(player);
        // Logging in inside the orb means a voyage was interrupted.
        if (player.level().dimension() != Cosmos.GANDI_ORB) {
            return;
        }
        // When no planet id matches the saved route, the rescue goes to Earth.
        String route = player.getPersistentData().getStringOr("aoso_voyage_to", "");
        Planet to = Planet.EARTH;
        for (Planet p : Planet.values()) {
            if (p.id.equals(route)) {
                to = p;
            }
        }
        rescue(player, to);
    }

    /// The orb cannot be built on or broken.
    public static void onBreak(BreakBlockEvent event) {
        // Breaks not caused by a player are not blocked.
        if (event.getPlayer() != null
                && event.getPlayer().level().dimension() == Cosmos.GANDI_ORB) {
            event.setCanceled(true);
        }
    }

    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level
                && level.dimension() == Cosmos.GANDI_ORB) {
            event.setCanceled(true);
        }
    }

    /// No placing, burning, pouring or tool use on blocks in the orb.
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().dimension() != Cosmos.GANDI_ORB) {
            return;
        }
        ItemStack held = event.getItemStack();
        if (held.getItem() instanceof BucketItem
                || held.getItem() instanceof FlintAndSteelItem
                || held.getItem() instanceof FireChargeItem
                || held.getItem() instanceof BlockItem
                || held.getItem() instanceof HoeItem
                || held.getItem() instanceof ShovelItem
                || held.getItem() instanceof AxeItem
                || held.getItem() instanceof BoneMealItem) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().dimension() == Cosmos.GANDI_ORB) {
            event.setCanceled(true);
        }
    }

    public static void onBlast(ExplosionEvent.Detonate event) {
        // Explosions in the orb break no blocks.
        if (event.getLevel().dimension() == Cosmos.GANDI_ORB) {
            // This empties the list of blocks the explosion would destroy.
            event.getAffectedBlocks().clear();
        }
    }
}
