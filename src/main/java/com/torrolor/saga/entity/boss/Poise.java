/*
 * Tracks a boss's posture and its current reaction (stagger, break, evade or enrage) on the
 * server, and mirrors that reaction to clients through one packed synced integer that each client
 * times locally. Combat code feeds it through parried, guarded, wear and hurt, which raise posture
 * until a parry or wear crosses the break threshold, and harm then scales incoming damage by the
 * current reaction. On the server, tick counts down the reaction, invulnerability, evade cooldown
 * and any queued evade, drains posture and triggers enrage; on the client it restarts a local
 * timer whenever the synced value changes. glint and forbidGuard open windows that the shield
 * handler reads as unblockable. Several paths cast the owner to PoiseHolder, so the owner must
 * implement it.
 */
package com.torrolor.saga.entity.boss;

import com.torrolor.saga.combat.SlowMo;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class Poise {

    /**
     * Reaction kinds; each fits in the low four bits of the synced value and also indexes CLIPS.
     */
    public static final int NONE = 0, STAGGER = 1, BROKEN = 2, EVADE_B = 3, EVADE_L = 4, EVADE_R = 5, ENRAGE = 6, FLINCH = 7;
    /**
     * Animation clip for each reaction kind, indexed by the constants above; NONE has no clip.
     */
    public static final String[] CLIPS = {null, "reel", "broken", "evade_b", "evade_l", "evade_r", "enrage", "flinch"};

    private final LivingEntity owner;
    /**
     * Synced integer holding the kind in bits 0 to 3, the length in ticks in bits 4 to 15, a
     * wrapping serial in bits 16 to 23 and the enraged flag in bit 24.
     */
    private final EntityDataAccessor<Integer> data;
    public final Config cfg;

    /**
     * Tuning for one boss; the fields are public and read live, and an awaken blast briefly
     * overwrites enrageRadius.
     */
    public static final class Config {
        /**
         * Number of parries needed to break; each parry adds 1/parries posture, and values below 1
         * count as 1.
         */
        public float parries = 3f;
        public int staggerTicks = 22;
        public int brokenTicks = 70;
        public int enrageTicks = 50;
        public float brokenHarm = 1.6f;
        public float reelHarm = 1.2f;
        public float evadeChance = 0f;
        public int evadeTicks = 12;
        public int evadeCooldown = 60;
        public float evadeSpeed = 0.9f;
        /**
         * Health fraction at or below which the boss enrages on its own; 0 turns this off.
         */
        public float enrageAt = 0.5f;
        public double enrageRadius = 6.0;
        /**
         * Ticks into the enrage reaction at which the blast fires; with the defaults it fires when
         * 33 of 50 ticks remain.
         */
        public int enrageBlastAt = 17;
        /** Multiplier on the stagger length after a parry. */
        public float staggerScale = 1f;

        /**
         * Setters return this so a Config can be built in one chained expression.
         */
        public Config parries(float p) { parries = p; return this; }
        public Config stagger(int t) { staggerTicks = t; return this; }
        public Config broken(int t) { brokenTicks = t; return this; }
        public Config evade(float c, float s) { evadeChance = c; evadeSpeed = s; return this; }
        public Config enrage(float at) { enrageAt = at; return this; }
    }

    /**
     * Ticks since the last hit, parry or guard; it stops at 999, so the boss starts out idle and
     * the count never overflows.
     */
    private int sinceHurt = 999;
    /**
     * Server-only posture in 0 to 1; only parries and wear reach the 0.97 break threshold, since
     * hits stop at 0.9 and guards at 0.95.
     */
    private float posture;
    private int reelKind, reelLeft;
    private int evadeCd, iframes;
    /**
     * Bumped on every set, so two equal reactions in a row still change the synced value and
     * restart the client timer.
     */
    private int serial;
    /**
     * Game tick until which the boss's attacks cannot be shield-blocked.
     */
    private long unblockableUntil;
    private long glintAt = -100;
    private boolean enraged;
    @Nullable private Vec3 evadeFrom;
    private int evadeIn;

    /**
     * Client side only: the last packed value seen and the ticks since it changed.
     */
    private int seen = -1;
    private int clientTicks;

    public Poise(LivingEntity owner, EntityDataAccessor<Integer> data, Config cfg) {
        this.owner = owner;
        this.data = data;
        this.cfg = cfg;
    }

    public static void define(SynchedEntityData.Builder b, EntityDataAccessor<Integer> data) {
        b.define(data, 0);
    }

    /**
     * Throws if the owner does not implement PoiseHolder; tick, set and hurt all depend on this
     * cast.
     */
    private PoiseHolder holder() { return (PoiseHolder) owner; }

    private int packed() { return owner.getEntityData().get(data); }

    /**
     * The server answers from its own countdown; the client reports the packed kind until its
     * local timer passes the packed length.
     */
    public int kind() {
        if (!owner.level().isClientSide()) return reelLeft > 0 ? reelKind : NONE;
        int p = packed();
        return clientTicks < ((p >> 4) & 0xFFF) ? (p & 0xF) : NONE;
    }

    /**
     * Seconds since the client last saw a change, with pt as the partial tick for smooth
     * animation.
     */
    public float time(float pt) { return (clientTicks + pt) / 20f; }
    public float length() { return ((packed() >> 4) & 0xFFF) / 20f; }
    public boolean enraged() { return owner.level().isClientSide() ? (packed() & (1 << 24)) != 0 : enraged; }

    public void tick() {
        if (owner.level().isClientSide()) {
            int p = packed();
            // A new value restarts the timer; the timer stops at 10,000 ticks.
            if (p != seen) { seen = p; clientTicks = 0; }
            else if (clientTicks < 10_000) clientTicks++;
            return;
        }
        // Scheduled enrage blast, skipped while an awaken blast is pending.
        if (reelKind == ENRAGE && reelLeft == cfg.enrageTicks - cfg.enrageBlastAt && blastIn < 0) blast();
        // An awaken blast fires when its countdown reaches zero, with the radius raised to at
        // least 10 for that one call and then restored.
        if (blastIn >= 0 && --blastIn == 0) { blastIn = -1; double r = cfg.enrageRadius; cfg.enrageRadius = Math.max(r, 10); blast(); cfg.enrageRadius = r; }
        // A break that runs out leaves posture at zero, so the boss recovers fully.
        if (reelLeft > 0 && --reelLeft == 0) {
            if (reelKind == BROKEN) posture = 0;
            reelKind = NONE;
        }
        if (iframes > 0) iframes--;
        if (evadeCd > 0) evadeCd--;
        // sinceHurt feeds the drain below; example: after 80 quiet ticks, 0.9 posture empties in
        // 300 ticks, or in 225 while enraged.
        if (sinceHurt < 999) sinceHurt++;
        // Posture drains after a quiet spell; faster while enraged.
        if (sinceHurt > 80 && reelKind != BROKEN) posture = Math.max(0, posture - (enraged ? 0.004f : 0.003f));

        // A queued evade fires once its delay runs out; it is cleared first, so an evade that is
        // refused (airborne or mid-reaction) is dropped, not retried.
        if (evadeFrom != null && --evadeIn <= 0) {
            Vec3 f = evadeFrom;
            evadeFrom = null;
            evade(f);
        }
        // Automatic enrage happens at most once, since on the server only load clears enraged;
        // mayRage is asked only when every other condition holds.
        if (!enraged && cfg.enrageAt > 0 && owner.isAlive()
                && owner.getHealth() <= owner.getMaxHealth() * cfg.enrageAt && holder().mayRage()) {
            enraged = true;
            rage();
        }
    }

    public boolean busy() { int k = kind(); return k == STAGGER || k == BROKEN || k == ENRAGE; }
    public boolean broken() { return kind() == BROKEN; }
    public boolean evading() { int k = kind(); return k == EVADE_B || k == EVADE_L || k == EVADE_R; }
    public boolean untouchable() { return iframes > 0; }
    public float posture() { return posture; }

    /**
     * The one place where server state and the synced value change together; onReel hears about
     * every reaction except NONE.
     */
    private void set(int kind, int ticks) {
        reelKind = kind;
        reelLeft = ticks;
        serial = (serial + 1) & 0xFF;
        // The length is capped at 4095 ticks in the synced value only, while reelLeft keeps the
        // full count. The enraged bit is read here, so enraged must be set before set is called.
        owner.getEntityData().set(data, kind | (Math.min(ticks, 0xFFF) << 4) | (serial << 16) | (enraged ? (1 << 24) : 0));
        if (kind != NONE) holder().onReel(kind);
    }

    /**
     * Cancels any reaction; ending a break this way resets posture just as a break that runs out
     * does.
     */
    public void calm() {
        if (owner.level().isClientSide() || reelKind == NONE) return;
        if (reelKind == BROKEN) posture = 0;
        set(NONE, 0);
    }

    public void parried(@Nullable LivingEntity by) {
        if (owner.level().isClientSide() || !owner.isAlive() || reelKind == BROKEN || reelKind == ENRAGE) return;
        // Example: with parries 3 each parry adds about 0.333, so the first two parries stagger
        // and the third reaches the threshold and breaks.
        posture += 1f / Math.max(1, cfg.parries);
        sinceHurt = 0;
        learnGuard(by, true);
        // Otherwise the boss staggers for staggerTicks times staggerScale, never under 6 ticks (22
        // by default), and gets a small shove away from the parrier.
        if (posture >= 0.97f) breakNow();
        else {
            set(STAGGER, Math.max(6, (int) (cfg.staggerTicks * cfg.staggerScale)));
            play(AosoSounds.BOSS_REEL.get(), 1f, 0.9f + owner.getRandom().nextFloat() * 0.2f);
            if (by != null) push(by.position(), 0.35);
        }
        // Clears the current path after either outcome.
        if (owner instanceof Mob m) m.getNavigation().stop();
    }

    /**
     * Adds raw posture from outside; unlike hurt, it can reach 1 and break.
     */
    public void wear(float v) {
        if (owner.level().isClientSide() || !owner.isAlive() || reelKind == BROKEN || reelKind == ENRAGE) return;
        posture = Math.min(1f, posture + v);
        sinceHurt = 0;
        if (posture >= 0.97f) breakNow();
    }

    public void guarded(@Nullable LivingEntity by) {
        if (owner.level().isClientSide() || reelKind == BROKEN) return;
        // Example: with parries 3 each guard adds 0.08, with parries 6 it adds 0.04; the 0.95 cap
        // means guards alone never break, and the outer max keeps a posture already above 0.95
        // from dropping.
        posture = Math.max(posture, Math.min(0.95f, posture + 0.08f / Math.max(1, cfg.parries / 3f)));
        sinceHurt = 0;
        learnGuard(by, false);
    }

    /** Records a guard or parry in the holder's combat memory. */
    private void learnGuard(@Nullable LivingEntity by, boolean parried) {
        // Checks the interface here instead of casting, so owners without a combat memory are
        // skipped.
        if (by != null && owner instanceof PoiseHolder ph && ph.combatMemory() != null) {
            ph.combatMemory().guarded(by, owner.level().getGameTime(), parried);
        }
    }

    private void breakNow() {
        posture = 1f;
        set(BROKEN, cfg.brokenTicks);
        play(AosoSounds.BOSS_BROKEN.get(), 1.4f, 1f);
        if (owner.level() instanceof ServerLevel sl) {
            // Asks for slow motion around the boss, then bursts gold dust and a white flash at
            // about 60% of its height.
            SlowMo.request(sl, owner.position(), 64, 0.4f, 650);
            Vec3 c = owner.position().add(0, owner.getBbHeight() * 0.6, 0);
            sl.sendParticles(GOLD, c.x, c.y, c.z, 40, owner.getBbWidth() * 0.6, owner.getBbHeight() * 0.3,
                    owner.getBbWidth() * 0.6, 0.2);
            sl.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), c.x, c.y, c.z, 1, 0, 0, 0, 0);
        }
    }

    public void hurt(DamageSource src, float amount) {
        if (owner.level().isClientSide()) return;
        sinceHurt = 0;
        Entity self = src.getEntity();
        // Close means a melee-style hit: the attacker dealt it directly, not through a projectile,
        // from within 6 blocks.
        boolean close = self != null && src.getDirectEntity() == self && self.distanceToSqr(owner) < 36;

        if (reelKind != BROKEN && self instanceof LivingEntity) {
            float hp = Math.max(1, owner.getMaxHealth());
            // Example: 2 damage on 200 max health adds 0.03, and anything above about 3.3% of
            // health adds the 0.05 cap. Hits raise the total only up to 0.9, so hits alone never break.
            float f = Math.min(0.05f, amount / hp * 3f);
            posture = Math.max(posture, Math.min(0.9f, posture + f));
        }

        // An evade is queued only for close hits with a positive chance, no cooldown, no active
        // reaction, none already queued and the holder free to move.
        if (!close || !(cfg.evadeChance > 0) || evadeCd != 0 || reelLeft != 0 || evadeFrom != null || !holder().freeToEvade()) return;
        if (owner.getRandom().nextFloat() < cfg.evadeChance * (enraged ? 1.5f : 1f)) {
            evadeFrom = self.position();
            // The evade fires from tick 2 to 5 ticks later, away from where the attacker stood at
            // the moment of the hit.
            evadeIn = 2 + owner.getRandom().nextInt(4);
        }
    }

    public float harm(DamageSource src, float dmg) {
        // Damage that bypasses invulnerability is never scaled.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return dmg;
        // Evade invulnerability cancels all other damage.
        if (iframes > 0) return 0;
        // With the defaults, damage is 1.6 times while broken and 1.2 times while staggered;
        // evades and enrage take normal damage.
        if (reelKind == BROKEN) return dmg * cfg.brokenHarm;
        if (reelKind == STAGGER) return dmg * cfg.reelHarm;
        return dmg;
    }

    /**
     * Dashes away from the given point, returning false without moving if the boss is airborne or
     * already reacting; on success it sets invulnerability, the cooldown and the evade reaction.
     */
    public boolean evade(Vec3 from) {
        if (owner.level().isClientSide() || reelLeft > 0 || !owner.onGround()) return false;
        Vec3 toward = owner.position().subtract(from).multiply(1, 0, 1);
        // If the point is the boss's own position, it dashes straight backward from its facing.
        if (toward.lengthSqr() < 1e-4) toward = Vec3.directionFromRotation(0, owner.getYRot() + 180f);
        Vec3 d = toward.normalize();
        int pick = owner.getRandom().nextInt(3);
        int anim = pick == 0 ? EVADE_B : (pick == 1 ? EVADE_L : EVADE_R);

        // left is d turned 90 degrees on the ground; side evades move mostly sideways with a 0.35
        // backward part, then get normalized.
        Vec3 back = d, left = new Vec3(-d.z, 0, d.x);
        if (anim == EVADE_L) back = d.scale(0.35).add(left.scale(-1)).normalize();
        if (anim == EVADE_R) back = d.scale(0.35).add(left).normalize();

        // Turns the boss to face the threat, opposite to d, while it moves away.
        float yaw = (float) (Mth.atan2(-d.z, -d.x) * Mth.RAD_TO_DEG) - 90f;
        owner.setYRot(yaw);
        owner.setYBodyRot(yaw);
        owner.setYHeadRot(yaw);

        double s = cfg.evadeSpeed;
        owner.setDeltaMovement(back.x * s, 0.32, back.z * s);
        owner.syncVelocity = true;
        // Example: evadeTicks 12 gives 8 invulnerable ticks, and never fewer than 6.
        iframes = Math.max(6, cfg.evadeTicks - 4);
        evadeCd = cfg.evadeCooldown;
        set(anim, cfg.evadeTicks);
        play(AosoSounds.BOSS_EVADE.get(), 0.9f, 1f);
        if (owner.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CLOUD, owner.getX(), owner.getY() + 0.1, owner.getZ(), 10, 0.4, 0.05, 0.4, 0.04);
        }
        return true;
    }

    private int blastIn = -1;

    /** Forces rage for the given number of ticks, with a blast halfway through. */
    public void awaken(int ticks) {
        // Unlike automatic enrage, this ignores health and mayRage and plays no roar; the blast
        // waits for blastIn to run down in tick.
        if (owner.level().isClientSide()) return;
        enraged = true;
        posture = 0;
        set(ENRAGE, ticks);
        blastIn = ticks / 2;
        if (owner instanceof Mob m) m.getNavigation().stop();
    }

    private void rage() {
        posture = 0;
        set(ENRAGE, cfg.enrageTicks);
        play(AosoSounds.BOSS_ENRAGE.get(), 2f, 1f);
        if (owner instanceof Mob m) m.getNavigation().stop();
    }

    private void blast() {
        play(AosoSounds.BOSS_ENRAGE.get(), 1f, 0.7f);
        if (!(owner.level() instanceof ServerLevel sl)) return;
        Vec3 c = owner.position();
        double r = cfg.enrageRadius;
        // The box search is a coarse filter; the check below keeps only entities within r
        // horizontally, so the blast covers a cylinder clipped to the box height.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(r),
                other -> other != owner && other.isAlive())) {
            if (e instanceof Player pl && (pl.isCreative() || pl.isSpectator())) continue;
            Vec3 out = e.position().subtract(c).multiply(1, 0, 1);
            if (out.lengthSqr() > r * r) continue;
            // An entity exactly at the center is thrown along +x.
            Vec3 d = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
            e.setDeltaMovement(d.x * 1.3, 0.55, d.z * 1.3);
            e.syncVelocity = true;
        }
        for (int i = 0; i < 64; i++) {
            double a = i / 64.0 * Math.PI * 2;
            // With a count of 0, the offsets act as a direction, so the 64 clouds fly outward from
            // a ring of radius 1.2.
            sl.sendParticles(ParticleTypes.CLOUD, c.x + Math.cos(a) * 1.2, c.y + 0.2, c.z + Math.sin(a) * 1.2, 0, Math.cos(a), 0.05, Math.sin(a), 0.6);
        }
        sl.sendParticles(RED, c.x, c.y + owner.getBbHeight() * 0.6, c.z, 60, owner.getBbWidth(), owner.getBbHeight() * 0.4, owner.getBbWidth(), 0.1);
    }

    // Parry = gold. Danger = red.
    private static final DustParticleOptions GOLD = new DustParticleOptions(Nbt.rgb(new Vector3f(1.0f, 0.84f, 0.32f)), 1.6f);
    private static final DustParticleOptions GOLD_SMALL = new DustParticleOptions(Nbt.rgb(new Vector3f(1.0f, 0.95f, 0.70f)), 0.9f);
    private static final DustParticleOptions RED = new DustParticleOptions(Nbt.rgb(new Vector3f(0.95f, 0.08f, 0.05f)), 1.8f);
    private static final DustParticleOptions RED_SMALL = new DustParticleOptions(Nbt.rgb(new Vector3f(1.0f, 0.35f, 0.25f)), 0.9f);

    /** Telegraph flash at a point; a danger glint also makes attacks unblockable for lethalTicks. */
    public void glint(Vec3 at, boolean danger, int lethalTicks) {
        if (!(owner.level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        // The window is extended before the throttle, so rapid glints still extend it but show
        // effects at most once every 3 ticks; for example, glints at ticks 100 and 101 extend it
        // twice but flash once.
        if (danger) unblockableUntil = Math.max(unblockableUntil, now + lethalTicks);
        if (now - glintAt < 3) return;
        glintAt = now;
        if (danger) {
            sl.sendParticles(RED, at.x, at.y, at.z, 14, 0.12, 0.12, 0.12, 0.02);
            for (int i = 0; i < 16; i++) {
                double a = i / 16.0 * Math.PI * 2;
                sl.sendParticles(RED_SMALL, at.x + Math.cos(a) * 0.5, at.y + Math.sin(a) * 0.5, at.z,
                        0, Math.cos(a), Math.sin(a), 0, 0.08);
            }
            play(AosoSounds.BOSS_DANGER.get(), 1.4f, 1f);
        } else {
            sl.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), at.x, at.y, at.z, 1, 0, 0, 0, 0);
            sl.sendParticles(GOLD_SMALL, at.x, at.y, at.z, 8, 0.12, 0.12, 0.12, 0.04);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.15);
            play(AosoSounds.BOSS_GLINT.get(), 1f, 0.95f + owner.getRandom().nextFloat() * 0.1f);
        }
    }

    /**
     * Places the glint just in front of the boss along its yaw, at heightFrac of its height.
     */
    public void glint(boolean danger, int lethalTicks, float heightFrac) {
        Vec3 f = Vec3.directionFromRotation(0, owner.getYRot());
        glint(owner.position().add(f.scale(owner.getBbWidth() * 0.6 + 0.3)).add(0, owner.getBbHeight() * heightFrac, 0), danger, lethalTicks);
    }

    /**
     * Extends the unblockable window with no effects; like glint, it never shortens a window
     * already open.
     */
    public void forbidGuard(int ticks) {
        unblockableUntil = Math.max(unblockableUntil, owner.level().getGameTime() + ticks);
    }

    public boolean unblockable() { return owner.level().getGameTime() < unblockableUntil; }

    private void push(Vec3 from, double force) {
        Vec3 away = owner.position().subtract(from).multiply(1, 0, 1);
        if (away.lengthSqr() < 1e-4) return;
        // Knockback resistance scales the shove but cancels at most 90% of it; for example, force
        // 0.35 with resistance 0.5 gives 0.175.
        Vec3 v = away.normalize().scale(force * (1 - Math.min(0.9, owner.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE))));
        owner.setDeltaMovement(owner.getDeltaMovement().add(v.x, 0.05, v.z));
        owner.syncVelocity = true;
    }

    private void play(SoundEvent s, float v, float p) {
        owner.level().playSound(null, owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ(), s, SoundSource.HOSTILE, v, p);
    }

    /**
     * Only enrage and posture persist; the reaction, timers and windows start empty after load.
     */
    public void save(CompoundTag tag) { tag.putBoolean("PoiseEnraged", enraged); tag.putFloat("Posture", posture); }

    public void load(CompoundTag tag) {
        enraged = tag.getBooleanOr("PoiseEnraged", false);
        posture = tag.getFloatOr("Posture", 0);
        // Sends only the enraged bit, so clients show rage with no reaction playing.
        if (enraged) owner.getEntityData().set(data, 1 << 24);
    }
}
