/*
 * Drives a meteor entity whose whole path comes from synced data rather than movement packets.
 * start() records the endpoints, radius, speed, style, hang time and launch tick, and each tick
 * both sides derive age from the game clock and place the entity with at(). Clients only draw
 * particles: sparks during the hold and a trail during the dive. The server plays cues, runs
 * impact() once when the dive ends, then steps any crater in budgeted slices and keeps a smoulder
 * going until discard. start() must run before the first tick, or the synced fields keep their
 * defaults.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.fx.BossFx;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Falling meteor. Hangs at from() for hold() ticks, then dives along an eased path to to().
 * Two styles: rock and star.
 */
public class ArashMeteor extends Entity {

    /**
     * Passed to Crater.step on every server tick while a crater is pending; a true return ends the
     * crater work.
     */
    private static final int BUDGET = 80;
    /**
     * Endpoints travel as float vectors, so clients rebuild the same path from these values and
     * START_TICK alone.
     */
    private static final EntityDataAccessor<Vector3fc> FROM = SynchedEntityData.defineId(ArashMeteor.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> TO = SynchedEntityData.defineId(ArashMeteor.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(ArashMeteor.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(ArashMeteor.class, EntityDataSerializers.FLOAT);
    /**
     * Launch game time truncated to int; age() subtracts it from the current game time.
     */
    private static final EntityDataAccessor<Integer> START_TICK = SynchedEntityData.defineId(ArashMeteor.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.defineId(ArashMeteor.class, EntityDataSerializers.INT);
    /**
     * Hang time in ticks before the dive, kept at zero or more by start().
     */
    private static final EntityDataAccessor<Integer> HOLD = SynchedEntityData.defineId(ArashMeteor.class, EntityDataSerializers.INT);

    /**
     * Stored in STYLE; any value other than STAR behaves as rock, since star() only tests for
     * STAR.
     */
    public static final int ROCK = 0;
    public static final int STAR = 1;

    /**
     * Kept only on the server and not saved; resolved to an entity at impact to credit damage,
     * spare the owner and decide griefing.
     */
    @Nullable private UUID owner;
    /**
     * Set by impact() when griefing is allowed and cleared once its step reports completion.
     */
    @Nullable private Crater crater;
    /**
     * Entity tickCount at impact, or -1 before it; guards impact() so it runs once and anchors the
     * smoulder timing.
     */
    private int landed = -1;

    public ArashMeteor(EntityType<? extends ArashMeteor> type, Level level) {
        super(type, level);
        // No collision handling; the position is set directly from the computed path each tick.
        this.noPhysics = true;
    }

    /**
     * Rock meteor with no hang time.
     */
    public void start(@Nullable Entity owner, Vec3 from, Vec3 to, float radius, float speed) {
        this.start(owner, from, to, radius, speed, ROCK, 0);
    }

    public void start(@Nullable Entity owner, Vec3 from, Vec3 to, float radius, float speed, int style, int hold) {
        this.entityData.set(STYLE, style);
        // Negative hold is clamped so the dive never starts before launch.
        this.entityData.set(HOLD, Math.max(0, hold));
        this.owner = owner == null ? null : owner.getUUID();
        this.entityData.set(FROM, from.toVector3f());
        this.entityData.set(TO, to.toVector3f());
        this.entityData.set(RADIUS, radius);
        this.entityData.set(SPEED, speed);
        // Launch tick is the current game time, so age() starts near zero from this call.
        this.entityData.set(START_TICK, (int) this.level().getGameTime());
        // Places the entity at the start point at once, matching at() during the hold.
        this.setPos(from.x, from.y, from.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FROM, new Vector3f());
        builder.define(TO, new Vector3f());
        // Defaults used until start() overwrites them: radius 6 and speed 2 blocks per tick.
        builder.define(RADIUS, 6.0f);
        builder.define(SPEED, 2.0f);
        builder.define(START_TICK, 0);
        builder.define(STYLE, ROCK);
        builder.define(HOLD, 0);
    }

    public boolean star() { return this.entityData.get(STYLE) == STAR; }
    public int hold() { return this.entityData.get(HOLD); }
    public Vec3 from() { return new Vec3(this.entityData.get(FROM)); }
    public Vec3 to() { return new Vec3(this.entityData.get(TO)); }
    public float radius() { return this.entityData.get(RADIUS); }

    /**
     * Visual size grows linearly with radius; at radius 10 a star is 5.2 and a rock 3.6.
     */
    public float size() { return star() ? 2.2f + radius() * 0.3f : 1.2f + radius() * 0.24f; }
    /**
     * Flight ticks are distance over speed rounded up, at least 1; speed is floored at 0.1 so zero
     * cannot divide by zero. Example: 60 blocks at speed 2 gives 30 ticks, at speed 0 it gives
     * 600.
     */
    public int flight() { return Math.max(1, Mth.ceil(from().distanceTo(to()) / Math.max(0.1f, this.entityData.get(SPEED)))); }

    /**
     * Can be negative when the local game time trails START_TICK; at() clamps this and tick()
     * checks for it before the trail.
     */
    public float age(float partialTick) { return this.level().getGameTime() - this.entityData.get(START_TICK) + partialTick; }
    /**
     * True through both the hold and the dive.
     */
    public boolean falling(float partialTick) { return age(partialTick) < hold() + flight(); }

    public Vec3 at(float age) {
        // Progress is zero during the hold and clamped to one after landing, so the position rests
        // at from() and then at to().
        float t = Mth.clamp((age - hold()) / flight(), 0.0f, 1.0f);
        // Eases as 0.35t² + 0.65t, which keeps 0 and 1 fixed while speeding up toward the ground;
        // t = 0.5 maps to 0.4125.
        t = t * t * 0.35f + t * 0.65f;
        return from().lerp(to(), t);
    }

    /** Fall direction for rendering tail/lines. */
    public Vec3 dir() {
        Vec3 d = to().subtract(from());
        // Falls back to straight down when both endpoints coincide, avoiding normalizing a zero
        // vector.
        return d.lengthSqr() < 1.0E-6 ? new Vec3(0, -1, 0) : d.normalize();
    }

    @Override
    public void tick() {
        super.tick();
        // Partial tick is zero here, so the position steps once per whole game tick.
        float age = age(0.0f);
        Vec3 pos = at(age);
        this.setPos(pos.x, pos.y, pos.z);
        int hold = hold();

        if (this.level().isClientSide()) {
            // Clients do no damage or sound; hang sparks also cover negative age, while the trail
            // needs non-negative age.
            if (age < hold) hang(age); else if (age < hold + flight() && age >= 0) trail(age);
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        int flight = flight();
        if (age < hold) {
            // Star charge cue on the first held tick and launch cue one tick before the dive; with
            // hold 0 neither plays, since age < hold is false.
            if ((int) age == 1 && star()) level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6.0f, 1.6f);
            if ((int) age == hold - 1) level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 8.0f, 0.5f);
            return;
        }
        // Ticks since the dive began; the hold branch has already returned for anything earlier.
        float in = age - hold;
        if (in < flight) {
            // Roar every 8 flight ticks and a blaze cue every 12 ticks offset by 3; radius above
            // 20 adds a whoosh 16 ticks before landing.
            if ((int) in % 8 == 0) level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 3.0f + radius() * 0.1f, 0.4f);
            if ((int) in % 12 == 3) level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3.0f + radius() * 0.1f, 0.35f);
            if ((flight - (int) in) == 16 && radius() > 20) level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 8.0f, 0.5f);
        } else if (landed < 0) {
            landed = this.tickCount;
            impact(level);
        }
        // Runs in the same tick as impact, so the first slice of crater work happens immediately.
        if (crater != null && crater.step(BUDGET)) crater = null;
        if (landed >= 0) {
            int lt = this.tickCount - landed;
            Vec3 top = to();
            // Smoulder timing counts from landing: smoke every 4 ticks, lava every 6, both spread
            // by radius.
            if (lt % 4 == 0) forced(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, top.add(0, 1, 0), 3, radius() * 0.3, 0.5, radius() * 0.3, 0.02);
            if (lt % 6 == 0) forced(level, ParticleTypes.LAVA, top.add(0, 0.5, 0), 4, radius() * 0.2, 0.3, radius() * 0.2, 0.0);
            // Discard once the crater is finished and the smoulder has run for a while.
            if (lt > 220 && crater == null) this.discard();
        }
        // Hard limit: 1200 ticks after landing the meteor is removed whether or not the crater
        // finished.
        if (in > flight + 1200) this.discard();
    }

    private void hang(float age) {
        // Only stars show sparks while held, every other tick, scattered inside a cube of side
        // size() with a small random drift.
        if (star() && this.tickCount % 2 == 0) {
            Vec3 c = this.position();
            float r = size();
            this.level().addAlwaysVisibleParticle(ParticleTypes.END_ROD, true,
                    c.x + (this.random.nextDouble() - 0.5) * r, c.y + (this.random.nextDouble() - 0.5) * r, c.z + (this.random.nextDouble() - 0.5) * r,
                    (this.random.nextDouble() - 0.5) * 0.2, (this.random.nextDouble() - 0.5) * 0.2, (this.random.nextDouble() - 0.5) * 0.2);
        }
    }

    /**
     * Fills the segment covered since the previous tick, so the trail stays continuous at any
     * speed.
     */
    private void trail(float age) {
        if (star()) {
            Vec3 head = at(age), tail = at(age - 1.0f);
            float r = size();
            // Star trail count is 4 plus whole size; every third particle is a flame, the rest
            // end-rod sparks. Size 5.2 emits 9, 3 of them flames.
            for (int i = 0; i < 4 + (int) r; i++) {
                Vec3 p = tail.lerp(head, this.random.nextFloat());
                this.level().addAlwaysVisibleParticle(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.END_ROD, true,
                        p.x + (this.random.nextDouble() - 0.5) * r * 0.6, p.y + (this.random.nextDouble() - 0.5) * r * 0.6,
                        p.z + (this.random.nextDouble() - 0.5) * r * 0.6, 0, 0, 0);
            }
            return;
        }
        Vec3 head = at(age), tail = at(age - 1.0f);
        float r = size();
        // Rock trail count is 2 plus whole 1.6 times size; size 3.6 gives 7 flames, 4 large smokes
        // and 2 lava drops.
        int n = 2 + (int) (r * 1.6f);
        for (int i = 0; i < n; i++) {
            Vec3 p = tail.lerp(head, this.random.nextFloat());
            double ox = (this.random.nextDouble() - 0.5) * r * 0.7;
            double oy = (this.random.nextDouble() - 0.5) * r * 0.7;
            double oz = (this.random.nextDouble() - 0.5) * r * 0.7;
            this.level().addAlwaysVisibleParticle(ParticleTypes.FLAME, true, p.x + ox, p.y + oy, p.z + oz, 0, 0, 0);
            // Smoke sits 1.3 times further out than its flame and drifts slowly upward.
            if (i % 2 == 0) this.level().addAlwaysVisibleParticle(ParticleTypes.LARGE_SMOKE, true, p.x + ox * 1.3, p.y + oy * 1.3, p.z + oz * 1.3, 0, 0.02, 0);
            if (i % 4 == 0) this.level().addAlwaysVisibleParticle(ParticleTypes.LAVA, true, p.x + ox, p.y + oy, p.z + oz, 0, 0, 0);
        }
        // Lingering smoke is left at the tail point every other tick.
        if (this.tickCount % 2 == 0) this.level().addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, tail.x, tail.y, tail.z, 0, 0.01, 0);
    }

    private void impact(ServerLevel level) {
        Vec3 c = to();
        float r = radius();
        // Null if no owner was recorded or it is not loaded in this level.
        Entity ownerEntity = owner == null ? null : level.getEntity(owner);

        // Star: extra vertical white pillar, flash and end-rod burst before the regular explosion.
        if (star()) {
            BossFx.flare(level, 10, c.add(0, 3, 0), 4.0f + r * 0.45f);
            BossFx.pillar(level, 10, c, 18.0 + r * 2.0, 1.2f + r * 0.18f, 16);
            BossFx.ring(level, 10, c.add(0, 0.4, 0), 1.0, 1.3 + r * 0.05, 18, 2.4f + r * 0.06f);
            forced(level, ParticleTypes.END_ROD, c.add(0, 2, 0), 60 + (int) (r * 6), r * 0.4, r * 0.4, r * 0.4, 0.6);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 6.0f, 1.4f);
        }

        // Explosion core: impact flash, flare, shock rings and, for large meteors, a pillar.
        BossFx.impact(level, 8, c.add(0, 0.5, 0), 1.6f + r * 0.12f);
        BossFx.flare(level, 8, c.add(0, 2, 0), 2.5f + r * 0.3f);
        BossFx.ring(level, 8, c.add(0, 0.3, 0), 1.0, 0.9 + r * 0.04, 20 + (int) (r * 0.5f), 1.8f + r * 0.07f);
        BossFx.ring(level, 9, c.add(0, 0.2, 0), 0.5, 0.6 + r * 0.03, 26 + (int) (r * 0.5f), 1.0f + r * 0.04f);
        if (r > 18) BossFx.pillar(level, 8, c, r * 1.4, r * 0.28f, 30);

        // Screen shake range and strength scale with meteor radius.
        BossFx.shake(level, c, 28.0 + r * 4.0, Math.min(2.2f, 0.6f + r * 0.04f));

        // Sound: louder for bigger meteors; larger radii add a sonic boom and a dragon fireball blast.
        float boom = 4.0f + r * 0.35f;
        // Pitch is randomized between 0.45 and 0.55 on each impact.
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, boom, 0.45f + this.random.nextFloat() * 0.1f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, boom, 0.5f);
        if (r > 10) level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, boom, 0.45f);
        if (r > 20) level.playSound(null, c.x, c.y, c.z, SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.HOSTILE, boom, 0.4f);

        // Counts and spread grow with radius; radius 8 gives 4 explosion emitters and 36 lava
        // drops.
        forced(level, ParticleTypes.EXPLOSION_EMITTER, c.add(0, 1, 0), 2 + (int) (r / 4), r * 0.35, r * 0.15, r * 0.35, 0);
        forced(level, ParticleTypes.LAVA, c.add(0, 1, 0), 20 + (int) (r * 2), r * 0.4, 1.0, r * 0.4, 0);
        forced(level, ParticleTypes.LARGE_SMOKE, c.add(0, 2, 0), 30 + (int) (r * 3), r * 0.5, r * 0.25, r * 0.5, 0.15);
        forced(level, ParticleTypes.FLAME, c.add(0, 1, 0), 40 + (int) (r * 3), r * 0.5, 1.0, r * 0.5, 0.2);
        forced(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, c.add(0, 2, 0), 10 + (int) r, r * 0.3, 1.0, r * 0.3, 0.05);

        // Damage reach is 1.3r + 3 blocks; radius 10 reaches 16 blocks.
        double reach = r * 1.3 + 3.0;
        // The box is a coarse prefilter with half-height r + 6; the real test is the straight-line
        // distance check below.
        AABB box = new AABB(c, c).inflate(reach, r + 6.0, reach);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != ownerEntity)) {
            // Creative and spectator players and Arash entities are spared, as are the owner and
            // dead entities through the filter above.
            if ((victim instanceof Player p && (p.isCreative() || p.isSpectator())) || victim instanceof Arash) continue;
            Vec3 vp = victim.position();
            double dh = vp.distanceTo(c);
            if (dh > reach) continue;
            // Falloff runs linearly from 1 at the impact point to 0 at the reach edge.
            float falloff = 1.0f - (float) (dh / reach);
            victim.invulnerableTime = 0; // bypass invulnerability frames
            // Damage goes from full at the centre to a quarter at the edge; radius 10 has base 42,
            // so a victim 8 blocks out takes 42 × 0.625 = 26.25. Fire lasts 3 + 0.12r seconds, 4.2
            // at radius 10.
            victim.hurt(damageSources().explosion(this, ownerEntity), (20.0f + r * 2.2f) * (0.25f + 0.75f * falloff));
            victim.igniteForSeconds(3.0f + r * 0.12f);
            // Push outward horizontally and lift, both scaled by falloff.
            Vec3 horiz = vp.subtract(c).multiply(1, 0, 1);
            // A victim straight above or below the centre has no horizontal offset, so it is
            // pushed along +X instead of normalizing a near-zero vector.
            Vec3 dt = horiz.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : horiz.normalize();
            // Adds to existing motion: outward push from 0.5 to 2.1 and lift from 0.4 to 1.3, the
            // larger values at the centre.
            victim.setDeltaMovement(victim.getDeltaMovement().add(dt.scale(0.5 + 1.6 * falloff)).add(0, 0.4 + 0.9 * falloff, 0));
            victim.syncVelocity = true;
        }

        // Checks griefing for the owner, or for the meteor when no owner is found; without
        // permission no crater is made and the meteor goes 221 ticks after landing.
        if (EventHooks.canEntityGrief(level, ownerEntity != null ? ownerEntity : this)) {
            BlockPos center = BlockPos.containing(c.x, c.y - 0.5, c.z);
            // Centre sits half a block below the impact point; the second argument is 0.4r for
            // stars and 0.45r for rocks, the third is 4 + 1.2r capped at 48 (reached from radius
            // 37), and the flag is set only for rocks.
            crater = new Crater(level, center, r, r * (star() ? 0.4f : 0.45f), Math.min(48, 4 + (int) (r * 1.2f)), !star());
        }
    }

    /**
     * Sends particles to each player within 300 blocks (90000 is 300 squared), one packet per
     * player, with the long-distance flag set.
     */
    static void forced(ServerLevel level, ParticleOptions options, Vec3 center, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center) < 90000.0) {
                level.sendParticles(player, options, true, center.x, center.y, center.z, count, dx, dy, dz, speed);
            }
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders at any distance, so the falling meteor stays visible from far away.
        return true;
    }

    /** Culling box inflated by the visual size so the meteor's glow is not culled early. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // For a radius-6 rock the size is 2.64, so the box grows by about 10.6 blocks on each
        // side.
        float r = size();
        return this.getBoundingBox().inflate(r * 4.0);
    }

    @Override
    public boolean isPickable() { return false; }
    /**
     * Never reports burning, so no fire overlay is drawn despite the fiery particles.
     */
    @Override
    public boolean isOnFire() { return false; }

    /**
     * Nothing is saved or loaded, so owner, crater progress and landing state do not persist.
     */
    @Override protected void readAdditionalSaveData(ValueInput tag) { }
    @Override protected void addAdditionalSaveData(ValueOutput tag) { }
    /**
     * Ignores all damage.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
