/*
 * Lets a player in a sector dimension summon a timed power mid-fight. call checks the gates,
 * stamps the call time, starts a cutscene and queues a grant tick in PENDING. onServerTick drains
 * PENDING and runs grant once game time reaches that tick. grant applies the WRATH effect,
 * healing, the sigil, flight and the HELD flag, plus effects and knockback. onPlayerTick keeps
 * flight on while HELD is set, and clears it through SivarosEvent.release when the effect ends,
 * the player leaves a sector or dies.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.AosoBoss;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.quest.QuestServer;
import com.torrolor.saga.world.SectorGates;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class KazanovCall {
    /**
     * 20 * 60 * 8 = 9600 ticks, eight minutes at 20 ticks per second; POWER is 1800 ticks, ninety
     * seconds.
     */
    public static final int COOLDOWN = 20 * 60 * 8;
    public static final int POWER = 20 * 90;
    public static final int SCENE = 140;
    /**
     * Delay in ticks from the call to the grant when the cutscene starts, landing inside the
     * 140-tick scene.
     */
    public static final int GRANT_AT = 96;
    /**
     * Persistent-data keys: the game time of the last accepted call, and whether the power is
     * currently held.
     */
    private static final String LAST = "aoso_kazanov_call";
    private static final String HELD = "aoso_kazanov_power";

    private KazanovCall() {}

    // player -> game time at which the power is granted
    private static final Map<UUID, Long> PENDING = new HashMap<>();

    private static void say(ServerPlayer p, String key, ChatFormatting color, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args).withStyle(color));
    }

    public static void call(ServerPlayer p) {
        ServerLevel level = p.level();
        if (!SectorGates.isSector(level.dimension())) {
            say(p, "aoso.kazanov.call.not_korz", ChatFormatting.GRAY);
            return;
        }
        if (p.hasEffect(Sivaros.WRATH) || PENDING.containsKey(p.getUUID())) {
            say(p, "aoso.kazanov.call.held", ChatFormatting.AQUA);
            return;
        }
        long now = level.getGameTime();
        long last = p.getPersistentData().getLongOr(LAST, 0L);
        // Creative players skip the cooldown; a zero stamp means never called, and a stamp ahead
        // of now counts as expired. Example: 9000 ticks elapsed leaves 600, so s = 30 and the
        // message shows 0 and "30".
        if (!p.getAbilities().instabuild && last > 0 && now - last < COOLDOWN && now >= last) {
            long s = (COOLDOWN - (now - last)) / 20;
            say(p, "aoso.kazanov.call.wait", ChatFormatting.GRAY, s / 60, String.format("%02d", s % 60));
            return;
        }
        if (!KazanovCall.inCombat(p)) {
            say(p, "aoso.kazanov.call.not_fight", ChatFormatting.GRAY);
            return;
        }
        // Stamped only after every check passes, so rejected calls never start the cooldown.
        p.getPersistentData().putLong(LAST, now);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5F, 0.6F);
        BossFx.flare(level, 6, p.position().add(0.0, 1.2, 0.0), 1.2F);
        int dur = Cutscenes.scene(p, "kazanov_gift", SCENE, 0.5, null);
        // A positive scene duration schedules the grant 96 ticks out; otherwise it comes after 10
        // ticks.
        PENDING.put(p.getUUID(), now + (dur > 0 ? GRANT_AT : 10));
    }

    static boolean inCombat(ServerPlayer p) {
        // 400 ticks is a twenty-second window measured against the player's own tick count.
        if (p.getLastHurtByMob() != null && p.tickCount - p.getLastHurtByMobTimestamp() < 400) {
            return true;
        }
        if (p.getLastHurtMob() != null && p.getLastHurtMob().isAlive()
                && p.tickCount - p.getLastHurtMobTimestamp() < 400) {
            return true;
        }
        // Any living enemy within 28 blocks counts if it targets this player, and any AosoBoss
        // counts regardless of target.
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(28.0),
                e -> e.isAlive() && e instanceof Enemy)) {
            if (m.getTarget() == p || m instanceof AosoBoss) {
                return true;
            }
        }
        return false;
    }

    private static void grant(ServerPlayer p) {
        ServerLevel level = p.level();
        QuestServer.flag(p, "kazanov");
        p.addEffect(new MobEffectInstance(Sivaros.WRATH, POWER, 0, false, true, true));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 2, false, false));
        p.setHealth(p.getMaxHealth());
        // A sigil is given only if none is carried, and is dropped at the player when the
        // inventory is full.
        if (!p.getInventory().contains(new ItemStack(Sivaros.SIGIL.get()))) {
            var sigil = new ItemStack(Sivaros.SIGIL.get());
            if (!p.getInventory().add(sigil)) {
                p.drop(sigil, false, Prediction.SERVER_ONLY);
            }
        }
        p.getAbilities().mayfly = true;
        // Sends the changed abilities to the client so flight actually becomes usable.
        p.onUpdateAbilities();
        p.getPersistentData().putBoolean(HELD, true);
        Vec3 pos = p.position();
        BossFx.aura(level, p, 0, 1.0F, 40);
        BossFx.pillar(level, 6, pos, 40.0, 1.6F, 30);
        BossFx.beam(level, 6, pos.add(0.0, 60.0, 0.0), pos.add(0.0, 1.0, 0.0), 1.2F, 24, 0, false);
        BossFx.flare(level, 6, pos.add(0.0, 1.0, 0.0), 3.0F);
        BossFx.ring(level, 6, pos.add(0.0, 0.05, 0.0), 0.6, 0.9, 26, 0.5F);
        WrathPower.cracks(level, pos.add(0.0, 0.05, 0.0), 10, 9.0F, p.getRandom().nextFloat() * 6.28F);
        BossFx.shake(level, pos, 48.0, 1.4F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 3.0F, 1.6F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 5.0F, 0.8F);
        // knock nearby enemies away horizontally
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(14.0),
                e -> e.isAlive() && e instanceof Enemy)) {
            // Flattens the offset to the horizontal plane; a mob at the same x and z is pushed
            // along +z instead of normalizing a zero vector. Example: a mob 3 blocks east gets
            // velocity (1.8, 0.6, 0).
            Vec3 away = m.position().subtract(pos).multiply(1.0, 0.0, 1.0);
            Vec3 v = away.lengthSqr() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : away.normalize();
            m.setDeltaMovement(v.x * 1.8, 0.6, v.z * 1.8);
            // Marks the new velocity for sending to clients.
            m.syncVelocity = true;
        }
        say(p, "aoso.kazanov.call.granted", ChatFormatting.AQUA);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Removes entries through the iterator so the map can shrink while it is walked.
        Iterator<Map.Entry<UUID, Long>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            if (p.level().getGameTime() >= e.getValue()) {
                // The entry is removed before the checks, so a dead player or one outside a sector
                // loses the grant with no retry.
                it.remove();
                if (!p.isAlive() || !SectorGates.isSector(p.level().dimension())) {
                    continue;
                }
                KazanovCall.grant(p);
            }
        }
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !p.getPersistentData().getBooleanOr(HELD, false)) {
            return;
        }
        // Any one of these ends the power; the flag is removed first so the release runs only
        // once.
        if (!p.hasEffect(Sivaros.WRATH) || !SectorGates.isSector(p.level().dimension()) || !p.isAlive()) {
            p.getPersistentData().remove(HELD);
            SivarosEvent.release(p);
            KazanovCall.say(p, "aoso.kazanov.call.faded", ChatFormatting.GRAY);
            return;
        }
        // Re-enables flight each tick if anything else turned it off while the power is held.
        if (!p.getAbilities().mayfly) {
            p.getAbilities().mayfly = true;
            p.onUpdateAbilities();
        }
    }
}
