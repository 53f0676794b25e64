package com.torrolor.saga.cutscene;

import com.torrolor.saga.config.AosoConfig;
import com.torrolor.saga.entity.AosoBoss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A cutscene shows a target entity for a number of ticks: the viewer's client is sent a payload, and the server
 * roots the viewer in place and cancels their damage until the scene ends.
 */
public final class Cutscenes {
    private Cutscenes() {}

    /** Longest hold a client can request for a cutscene, in ticks (six seconds). */
    public static final int MAX_HOLD = 120;

    /**
     * end is the game tick at which the scene finishes, at is where the viewer stood when it
     * began, and held records that the one allowed hold extension has been used.
     */
    private record Viewing(String id, int bossId, long end, Vec3 at, boolean held) {}
    /**
     * One entry per player UUID, so starting a new scene replaces any earlier one for that player.
     */
    private static final Map<UUID, Viewing> VIEWERS = new HashMap<>();

    private static final String SEEN = "aoso_cutscenes_seen";

    /** Client-side receiver for cutscene payloads; a no-op until replaced. */
    public static Consumer<CutscenePayload> clientHandler = p -> {};

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The payloads are registered as optional, so a connection whose other side lacks this
        // channel is not refused.
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.playToClient(CutscenePayload.TYPE, CutscenePayload.STREAM_CODEC, (p, ctx) -> onClientPayload(p, ctx));
        registrar.playToServer(CutsceneSkipPayload.TYPE, CutsceneSkipPayload.STREAM_CODEC, (p, ctx) -> onSkip(p, ctx));
        registrar.playToServer(CutsceneHoldPayload.TYPE, CutsceneHoldPayload.STREAM_CODEC, (p, ctx) -> onHold(p, ctx));
    }

    private static void onClientPayload(CutscenePayload p, IPayloadContext ctx) {
        // Deferred with enqueueWork so the handler runs on the main thread rather than the network
        // thread.
        ctx.enqueueWork(() -> clientHandler.accept(p));
    }

    private static void onSkip(CutsceneSkipPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Removes the entry without sending a stop payload, and ends rooting and damage
            // immunity at once.
            if (ctx.player() instanceof ServerPlayer sp) VIEWERS.remove(sp.getUUID());
        });
    }

    /** The client asks to hold: extend the viewer's end by the requested ticks (one-shot, clamped). */
    private static void onHold(CutsceneHoldPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Viewing v = VIEWERS.get(sp.getUUID());
            // A hold is allowed only once per scene; start() resets held to false. A request of
            // zero or fewer ticks is ignored.
            if (v == null || v.held() || p.ticks() <= 0) return;
            // Example: end 1000 with a request for 300 ticks is clamped to 120, giving end 1120.
            VIEWERS.put(sp.getUUID(), new Viewing(v.id(), v.bossId(), v.end() + Math.min(p.ticks(), MAX_HOLD), v.at(), true));
        });
    }

    // ------------------------------------------------------------------ queries

    /** True while the player is in an unfinished cutscene. */
    public static boolean isWatching(Player player) {
        Viewing v = VIEWERS.get(player.getUUID());
        // An entry can outlive its end until the tick hook or sweep removes it, so the game time
        // is compared as well.
        return v != null && player.level().getGameTime() < v.end();
    }

    /** True while anyone is still watching this entity. */
    public static boolean anyWatching(Entity target) {
        long now = target.level().getGameTime();
        // Matches on the entity's numeric id, which is only meaningful within the running session.
        for (Viewing v : VIEWERS.values()) if (v.bossId() == target.getId() && now < v.end()) return true;
        return false;
    }

    // ------------------------------------------------------------------ triggering

    /**
     * Intro of a boss: shown to the focus player and to nearby players, only once per id when the mode is FIRST_TIME.
     */
    public static int intro(Entity entity, String id, int ticks, @Nullable ServerPlayer focus) {
        AosoConfig.IntroMode introMode = AosoConfig.INTRO_CUTSCENES.get();
        // NEVER turns intros off entirely, and a non-server level shows nothing.
        if (introMode == AosoConfig.IntroMode.NEVER || !(entity.level() instanceof ServerLevel level)) return 0;
        List<ServerPlayer> audience = new ArrayList<>();
        // The focus player is added whatever their distance, but is still checked for eligibility
        // and for having seen this id.
        if (focus != null) audience.add(focus);
        for (ServerPlayer p : level.players()) {
            // Only a positive audienceRadius overrides the default of 40 blocks.
            double chokeAudience = entity instanceof AosoBoss boss && boss.audienceRadius() > 0 ? boss.audienceRadius() : 40.0;
            // Squared distances are compared to avoid a square root; the focus is skipped so it is
            // not added twice.
            if (p != focus && p.distanceToSqr(entity) < chokeAudience * chokeAudience) audience.add(p);
        }
        int n = 0;
        for (ServerPlayer p : audience) {
            // A player already in a scene is never interrupted by an intro.
            if (!eligible(p) || isWatching(p)) continue;
            if (introMode == AosoConfig.IntroMode.FIRST_TIME && hasSeen(p, id)) continue; // once per id
            // Marked even outside FIRST_TIME mode, so intros shown under ALWAYS count as seen if
            // the mode is later changed.
            markSeen(p, id);
            start(p, id, entity, ticks);
            n++;
        }
        return n;
    }

    /** Scripted moment for all in-range players, regardless of the intro setting. */
    public static int scene(Entity entity, String id, int ticks, double radius, @Nullable Vec3 cover) {
        // This overload ignores the intro setting, unlike the one without a cover position.
        if (!(entity.level() instanceof ServerLevel level)) return 0;
        int n = 0;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(entity) < radius * radius && eligible(p) && !isWatching(p)) {
                start(p, id, entity, ticks, cover);
                n++;
            }
        }
        return n;
    }

    /** Scene for all in-range players; skipped when intro cutscenes are switched off. */
    public static int scene(Entity entity, String id, int ticks, double radius) {
        // Without a cover position, the client's cover is the player's own position.
        if (AosoConfig.INTRO_CUTSCENES.get() == AosoConfig.IntroMode.NEVER || !(entity.level() instanceof ServerLevel level)) return 0;
        int n = 0;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(entity) < radius * radius && eligible(p) && !isWatching(p)) {
                start(p, id, entity, ticks);
                n++;
            }
        }
        return n;
    }

    /** Death of a notable entity — only if death cutscenes are switched on. */
    public static int death(Entity entity, String id, int ticks) { return death(entity, id, ticks, null); }

    public static int death(Entity entity, String id, int ticks, @Nullable Vec3 cover) {
        if (!AosoConfig.DEATH_CUTSCENES.get() || !(entity.level() instanceof ServerLevel level)) return 0;
        int n = 0;
        // Only a positive audienceRadius overrides the default of 56 blocks.
        double deathAudience  = entity instanceof AosoBoss boss && boss.audienceRadius() > 0 ? boss.audienceRadius() : 56.0;
        for (ServerPlayer p : level.players()) {
            // isWatching is not checked here, so a death scene replaces a running one, with a
            // fresh anchor and the hold reset.
            if (p.distanceToSqr(entity) < deathAudience * deathAudience && eligible(p)) {
                start(p, id, entity, ticks, cover);
                n++;
            }
        }
        return n;
    }

    private static boolean eligible(ServerPlayer p) {
        // Dead players, spectators and disconnected players are never put into a scene.
        return p.isAlive() && !p.isSpectator() && !p.hasDisconnected();
    }

    private static void start(ServerPlayer p, String id, Entity target, int ticks) { start(p, id, target, ticks, null); }

    private static void start(ServerPlayer p, String id, Entity target, int ticks, @Nullable Vec3 cover) {
        // Overwrites any existing entry; the anchor is the player's position at this moment.
        VIEWERS.put(p.getUUID(), new Viewing(id, target.getId(), p.level().getGameTime() + ticks, p.position(), false));
        // With no cover given, the cover position sent to the client is the player's own position.
        double cx = cover != null ? cover.x : p.getX();
        double cy = cover != null ? cover.y : p.getY();
        double cz = cover != null ? cover.z : p.getZ();
        PacketDistributor.sendToPlayer(p, new CutscenePayload(id, target.getId(), target.getX(), target.getY(), target.getZ(),
                cx, cy, cz, ticks));
    }

    /** End a viewer's scene now and tell their client. */
    public static void stop(ServerPlayer p) {
        // The stop payload is sent only if an entry existed, which includes an expired entry not
        // yet swept.
        if (VIEWERS.remove(p.getUUID()) != null) {
            PacketDistributor.sendToPlayer(p, CutscenePayload.stop());
        }
    }

    // ------------------------------------------------------------------ per-player persistence (PlayerPersisted)

    private static CompoundTag seenTag(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        CompoundTag persisted = root.getCompoundOrEmpty("PlayerPersisted"); // empty when absent
        CompoundTag seen = persisted.getCompoundOrEmpty(SEEN);
        // Both tags are written back so the returned tag is always the one stored under the root,
        // and markSeen writes land in the player's data.
        persisted.put(SEEN, seen);
        root.put("PlayerPersisted", persisted);
        return seen;
    }

    private static boolean hasSeen(ServerPlayer p, String id) { return seenTag(p).getBooleanOr(id,  false); }

    private static void markSeen(ServerPlayer p, String id) { seenTag(p).putBoolean(id, true); }

    // ------------------------------------------------------------------ enforcement hooks

    /** Cutscene is active: the player must not take damage. */
    public static void onDamage(LivingIncomingDamageEvent event) {
        // isWatching checks the end time, so an expired entry that is still in the map cancels
        // nothing.
        if (event.getEntity() instanceof ServerPlayer p && isWatching(p)) event.setCanceled(true);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Viewing v = VIEWERS.get(p.getUUID());
        if (v == null) return;
        // Expiry only removes the entry; no stop payload is sent.
        if (p.level().getGameTime() >= v.end()) {
            VIEWERS.remove(p.getUUID()); // expired — just forget
            return;
        }
        // Horizontal motion is zeroed and upward motion is dropped, but falling is kept.
        p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0); // hold them on the ground
        // Resetting fallDistance stops a fall held during the scene from dealing damage once
        // immunity ends.
        p.fallDistance = 0;
        // 0.25 is 0.5 blocks squared.
        if (p.position().distanceToSqr(v.at()) > 0.25) {
            // Y is capped at half a block above the anchor, so the player can drop but not climb.
            p.teleportTo(v.at().x, Math.min(p.getY(), v.at().y + 0.5), v.at().z); // pull them back to where they stood
        }
    }

    /**
     * Removes the entry without sending a stop payload.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { VIEWERS.remove(event.getEntity().getUUID()); }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Unlike logout, this sends the stop payload to the client.
        if (event.getEntity() instanceof ServerPlayer p) stop(p);
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) stop(p);
    }

    /** Drops entries that ended more than 200 ticks ago. */
    public static void sweep(long now) {
        // 200 ticks is ten seconds of grace after a scene's end.
        VIEWERS.values().removeIf(v -> now > v.end() + 200);
    }
}
