/*
 * Runs a crystal boss entity as a one-action-at-a-time state machine keyed by a synced action
 * byte. On the server, customServerAiStep counts down cooldowns, picks a move by distance,
 * cooldown and random roll, then calls that move's tick method every tick; each method acts at
 * fixed tick offsets and returns to NONE when its duration ends. On the client, tick counts time
 * since the synced action last changed, feeds the StateClock and spawns particles. emerge must be
 * called to start the climb out of the seal. Falling below half health starts a re-form that flips
 * the synced phase byte, which raises damage, counts and cooldown rates in later moves.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.entity.AosoBoss;
import com.torrolor.saga.entity.AosoBossBar;
import com.torrolor.saga.fx.BossFx;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The Keeper: a crystal boss that emerges from its seal, fights with a set of timed moves and re-forms into
 * a second phase at half health.
 */
public class Keeper extends AosoBoss {

    // ── Health ──
    public static final double MAX_HEALTH = 1000.0;
    /**
     * DAMAGE_SCALE equals MAX_HEALTH divided by TRUE_HEALTH, about 0.238.
     */
    public static final float TRUE_HEALTH = 4200f;
    public static final float DAMAGE_SCALE = 1000f / 4200f;

    // ── Actions (synced byte) and their fixed durations (ticks) ──
    public static final byte NONE = 0, EMERGE = 1, SWEEP = 2, SLAM = 3, PRISM = 4, VOLLEY = 5, RING = 6,
            REFORM = 7, COMBO = 8, LEAP = 9;
    /**
     * Durations are in ticks. The HIT, FIRE, RELEASE, GO and LAND values are offsets inside an
     * action, compared against actionTicks. actionTicks is 1 on the first handler call after
     * setAction, so each offset fires exactly once.
     */
    public static final int EMERGE_TICKS = 70, SWEEP_TICKS = 26, SWEEP_HIT = 13, SLAM_TICKS = 32, SLAM_HIT = 16,
            PRISM_TICKS = 66, PRISM_FIRE = 18, VOLLEY_TICKS = 28, VOLLEY_RELEASE = 14, RING_TICKS = 36,
            RING_HIT = 18, REFORM_TICKS = 100, COMBO_TICKS = 44, COMBO_HIT1 = 11, COMBO_HIT2 = 21,
            COMBO_HIT3 = 32, LEAP_TICKS = 48, LEAP_GO = 10, LEAP_LAND = 24;

    /**
     * Synced so the client can reset clientActionTicks and drive the StateClock whenever the
     * server switches moves.
     */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(Keeper.class, EntityDataSerializers.BYTE);
    /**
     * Holds 1 or 2. It is raised to 2 halfway through the re-form, or on load if the re-form
     * already started.
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.defineId(Keeper.class, EntityDataSerializers.BYTE);
    /**
     * Only the yaw of the prism beam is synced. beamPitch and beamSpin stay on the server.
     */
    private static final EntityDataAccessor<Float> DATA_BEAM_YAW =
            SynchedEntityData.defineId(Keeper.class, EntityDataSerializers.FLOAT);

    /**
     * Updated each server AI step with a visibility flag, and cleared on death and on removal, so
     * the bar does not linger for players.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this,
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10, true, true, 48);

    // ── Move state (server authoritative) ──
    private int actionTicks;
    /**
     * Cooldowns in ticks. They only count down while the Keeper is past the intro, dying and
     * reeling checks, including while another move runs. The unequal starting values stagger the
     * first use of each move: sweep is ready at once, combo after 40 ticks, ring after 140.
     */
    private int sweepCd, slamCd = 60, prismCd = 120, volleyCd = 50, ringCd = 140, comboCd = 40, leapCd = 100;
    /**
     * leapFrom is captured at lift-off. leapTo is the aimed landing point, re-aimed during the
     * wind-up.
     */
    @Nullable
    private Vec3 leapFrom, leapTo;
    /**
     * Set by emerge. It anchors the 44-block leash and is saved with the entity.
     */
    @Nullable
    private BlockPos home;
    @Nullable
    private Vec3 emergeFrom, emergeTo;
    /**
     * Kept as a UUID so the player is looked up again when the climb ends; the intro plays only if
     * that player is still found in this level.
     */
    @Nullable
    private java.util.UUID witness;
    /**
     * Set the moment the re-form begins, not when the phase byte changes, so the half-health check
     * fires only once. It is also what gets saved.
     */
    private boolean phase2Done;
    /**
     * beamYaw is in degrees, measured from +X toward +Z as atan2(z, x). beamPitch is in radians.
     * beamSpin is degrees added per firing tick, with its sign setting the sweep direction.
     */
    private float beamYaw, beamPitch, beamSpin;
    /** Client-side ticks since the current action began. */
    private int clientActionTicks;

    /**
     * Advanced once per client tick with the current action byte.
     */
    public final StateClock clock = new StateClock();

    public Keeper(EntityType<? extends Keeper> type, Level level) {
        super(type, level);
        xpReward = 500;
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning
        // when no player is near.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // MAX_HEALTH of 1000 makes the re-form threshold 500 health. A knockback resistance of 1.0
        // cancels knockback fully.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 25.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(Attributes.SAFE_FALL_DISTANCE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts with no action, in phase 1, with the beam yaw at 0.
        builder.define(DATA_ACTION, NONE);
        builder.define(DATA_PHASE, (byte) 1);
        builder.define(DATA_BEAM_YAW, 0f);
    }

    @Override
    protected void registerGoals() {
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Players are acquired by proximity without a line-of-sight requirement. Retaliation takes
        // priority.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
        // no melee goal — moves are driven from customServerAiStep
    }

    // ── Boss identity ──
    @Override protected String cinematic() { return "keeper"; }
    /**
     * The deathTick burst at tick 125 falls inside this 150-tick window.
     */
    @Override protected int introTicks() { return 220; }
    @Override protected int deathTicks() { return 150; }
    @Override public double audienceRadius() { return 48; }

    /** @return the position the Keeper was sealed at, or null. */
    @Nullable
    public BlockPos home() {
        return home;
    }

    /**
     * Wakes the Keeper: climb from its seal to {@code emergeTo} over 3.5 s, play its awakening sound, then
     * open the cinematic introduction for {@code witness}.
     */
    public void emerge(BlockPos home, Vec3 emergeFrom, Vec3 emergeTo, @Nullable ServerPlayer witness) {
        // These fields are read by tickEmerge on every server step until the climb ends. setAction
        // below also restarts actionTicks.
        this.home = home;
        this.emergeFrom = emergeFrom;
        this.emergeTo = emergeTo;
        // A null witness means no intro is played when the climb finishes.
        this.witness = witness == null ? null : witness.getUUID();
        setAction(EMERGE);
        playSound(EverglowLife.KEEPER_AWAKEN.get(), 5f, 0.9f);
    }

    private void tickEmerge(ServerLevel level) {
        if (emergeFrom == null || emergeTo == null) {
            setAction(NONE);
            return;
        }
        // Progress runs over 60 ticks and is clamped, then eased by smoothstep. At tick 15, raw
        // 0.25 becomes 0.0625 × 2.5 = 0.156. At tick 30, 0.5 stays 0.5. From tick 60 on, t is 1
        // and the body sits at emergeTo.
        double t = net.minecraft.util.Mth.clamp(actionTicks / 60.0, 0, 1);
        t = t * t * (3 - 2 * t);          // smoothstep — slow from the wall, settle at the end
        Vec3 pos = emergeFrom.lerp(emergeTo, t);
        // The position is set directly and motion is zeroed each tick. isNoGravity and isInWall
        // are overridden during EMERGE so physics and suffocation do not fight the scripted climb.
        setPos(pos.x, pos.y, pos.z);
        setDeltaMovement(Vec3.ZERO);
        // A crystal burst every third tick, only while still moving, so ticks 3 through 57.
        if (actionTicks % 3 == 0 && t < 1) {
            var crystal = Everglow.AZURE_CRYSTAL.get().defaultBlockState();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, crystal),
                    getX(), getY() + 2, getZ(), 20, 1.0, 1.6, 1.0, 0.15);
        }
        // a pillar rises where it leaves the wall
        if (actionTicks == 2) {
            com.torrolor.saga.fx.BossFx.pillar(level, 2, emergeFrom != null ? emergeFrom : position(), 9, 1.8f, 56);
        }
        if (actionTicks == 20) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 3f, 0.5f);
        }

        // The action ends at tick 70, ten ticks after the body settles. The emerge points are
        // cleared so a stale climb cannot replay.
        if (actionTicks >= EMERGE_TICKS) {
            setAction(NONE);
            emergeFrom = null;
            emergeTo = null;
            // The witness UUID is resolved in this level. A player who left or changed dimension
            // gets no intro.
            ServerPlayer p = witness != null && level.getPlayerByUUID(witness) instanceof ServerPlayer sp ? sp : null;
            if (p != null) playIntro(p);
            witness = null;
        }
    }

    @Override
    public boolean isInWall() {
        // While it's still emerging from the sealed crystal, don't let it suffocate inside the wall.
        if (action() == EMERGE) return false;
        return super.isInWall();
    }

    @Override
    public boolean isNoGravity() {
        // Gravity is off while emerging, and during leap flight ticks 10 to 23, because tickLeap
        // sets the position directly. From LEAP_LAND on, gravity applies again.
        if (action() == EMERGE) return true;
        if (action() == LEAP && actionTicks >= LEAP_GO && actionTicks < LEAP_LAND) return true;
        return super.isNoGravity();
    }

    // ── Client-shared state ──
    public byte action() { return entityData.get(DATA_ACTION); }
    /**
     * Compared with at least 2 rather than equal to 2, so any higher phase byte also counts as
     * phase two.
     */
    public boolean phase2() { return entityData.get(DATA_PHASE) >= 2; }

    /** Client-side time since the current action began, including the partial tick. */
    public float actionTime(float partial) { return clientActionTicks + partial; }

    public float beamYaw() { return entityData.get(DATA_BEAM_YAW); }

    /**
     * Only resets the server counter. The client restarts its own count through
     * onSyncedDataUpdated when the synced byte changes.
     */
    private void setAction(byte action) {
        entityData.set(DATA_ACTION, action);
        actionTicks = 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION.equals(key)) clientActionTicks = 0;   // restart the client clock for the new action
    }

    /** The point `d` blocks ahead of the body, at foot height. */
    Vec3 front(double d) {
        // Pitch is fixed at 0, so the point lies on the horizontal plane of the feet, along the
        // body yaw rather than the head yaw.
        Vec3 v = this.calculateViewVector(0.0f, yBodyRot);
        return position().add(v.x * d, 0.0, v.z * d);
    }

    /**
     * The beam and aim origin: half a block ahead of the body and 3.95 blocks up. Prism aiming,
     * beam casting and the prism glint all use it.
     */
    private Vec3 eye() {
        Vec3 push = this.calculateViewVector(0.0f, yBodyRot);
        return position().add(push.x * 0.5, 3.95, push.z * 0.5);
    }

    /**
     * Scans from 3 blocks above to 5 blocks below {@code bodyY} for a solid block with open space above it
     * and returns the top of that block. NaN when nothing is found — callers drop the spike.
     */
    private double floorAt(double x, double bodyY, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int base = Mth.floor(bodyY);
        // Scans downward from dy = 3, so the highest qualifying block wins. For example, with
        // bodyY 64.7 the base is 64. If the first match is a solid block at y 63 with open space
        // at 64, dy is -1 and the result is 64.
        for (int dy = 3; dy >= -5; dy--) {
            m.set(Mth.floor(x), base + dy, Mth.floor(z));
            var state = level().getBlockState(m);
            var above = level().getBlockState(m.above());
            if (!state.getCollisionShape(level(), m).isEmpty()
                    && above.getCollisionShape(level(), m.above()).isEmpty()) {
                return base + dy + 1;
            }
        }
        // Nine levels, from base+3 down to base-5, all failing. Spike callers skip that spot,
        // while the leap falls back to the raw aimed height.
        return Double.NaN;
    }

    // ════════════════════════════════ client ════════════════════════════════

    @Override
    public void tick() {
        super.tick();
        // Everything below runs on the client only.
        if (!level().isClientSide()) return;
        clientActionTicks++;
        clock.tick(action());
        // A glow mote on about one tick in three, spread within 1.2 blocks and up to 4.5 blocks
        // high.
        if (random.nextInt(3) == 0)
            level().addParticle(Everglow.GLOW_MOTE.get(),
                    getRandomX(1.2), getY() + 1 + random.nextDouble() * 3.5, getRandomZ(1.2), 0, 0.02, 0);
        // During the prism wind-up, END_ROD particles spawn 1.5 to 2.5 blocks around the eye with
        // velocity pointing back toward it, so they converge on the beam origin.
        if (action() == PRISM && clientActionTicks < PRISM_FIRE) {
            Vec3 e = eye();
            double a = random.nextDouble() * Math.PI * 2, r = 1.5 + random.nextDouble();
            level().addParticle(ParticleTypes.END_ROD,
                    e.x + Math.cos(a) * r, e.y + (random.nextDouble() - 0.5) * 2, e.z + Math.sin(a) * r,
                    -Math.cos(a) * 0.12, 0, -Math.sin(a) * 0.12);
        }
    }

    // ════════════════════════════════ server ════════════════════════════════

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        ServerLevel sl = (ServerLevel) level();
        // The boss bar shows only after the intro and the emerge, while it has a target and is alive.
        bossBar.update(!inIntro() && action() != EMERGE && getTarget() != null && !isDeadOrDying());

        // The emerge climb owns the body until it lands.
        if (action() == EMERGE) {
            // The emerge path returns before the shared increment below, so it advances its own
            // counter here.
            actionTicks++;
            tickEmerge(sl);
            return;
        }
        if (inIntro() || isDeadOrDying()) {
            // Held still during the intro and while dying.
            return;
        }
        // While staggered, cooldowns do not tick and no move runs. onReel has already cancelled
        // any attack in progress.
        if (reeling()) {
            // Staggered: the body is held still for the stagger window.
            getNavigation().stop();
            return;
        }

        // Cooldowns keep ticking while a move is running, so a long move such as the re-form can
        // leave several moves ready when it ends.
        if (comboCd > 0) comboCd--;
        if (leapCd > 0) leapCd--;
        if (sweepCd > 0) sweepCd--;
        if (slamCd > 0) slamCd--;
        if (prismCd > 0) prismCd--;
        if (volleyCd > 0) volleyCd--;
        if (ringCd > 0) ringCd--;

        // Re-form at half health, with its cutscene.
        if (!phase2Done && getHealth() < getMaxHealth() * 0.5f && action() == NONE) {
            phase2Done = true;
            setAction(REFORM);
            getNavigation().stop();
            // The cutscene's parameters are a name, a length and a radius; the radius matches the
            // audience radius of 48.
            com.torrolor.saga.cutscene.Cutscenes.scene(this, "keeper_phase2", 90, 48);
            playSound(EverglowLife.KEEPER_AWAKEN.get(), 5f, 1.15f);
        }

        // If the Keeper strays more than 44 blocks from its home, warp it back, with a pillar on each end.
        if (home != null && action() == NONE && distanceToSqr(Vec3.atBottomCenterOf(home)) > 44 * 44) {
            com.torrolor.saga.fx.BossFx.pillar(sl, 2, position(), 7, 1.4f, 16);
            // Returns to half a block east and 4.5 blocks north of the home block's corner, so the
            // boss does not land inside the seal block.
            this.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() - 4.5);
            com.torrolor.saga.fx.BossFx.pillar(sl, 2, position(), 7, 1.4f, 16);
            getNavigation().stop();
        }

        LivingEntity target = getTarget();
        // A target in another level, or a creative or spectator player, is dropped. The Keeper
        // then idles and mends instead of attacking.
        if (target != null && (target.level() != level()
                || (target instanceof Player pt && (pt.isCreative() || pt.isSpectator())))) {
            setTarget(null);
            target = null;
        }

        byte action = action();
        if (action != NONE) {
            actionTicks++;
            getNavigation().stop();
            // Prism turns the body with the beam, and leap snaps facing through faceNow, so the
            // look control would fight both; the re-form faces nowhere.
            if (target != null && action != PRISM && action != REFORM && action != LEAP)
                getLookControl().setLookAt(target, 20f, 30f);
            switch (action) {
                case SWEEP -> tickSweep(sl);
                case SLAM -> tickSlam(sl, target);
                case PRISM -> tickPrism(sl, target);
                case VOLLEY -> tickVolley(sl, target);
                case RING -> tickRing(sl);
                case REFORM -> tickReform(sl);
                case COMBO -> tickCombo(sl, target);
                case LEAP -> tickLeap(sl, target);
                // An unknown action byte falls back to idle.
                default -> setAction(NONE);
            }
            return;
        }

        if (target == null || !target.isAlive()) {
            // Heals 2 health every 20 ticks while idle, so a full heal from empty would take 500
            // idle ticks.
            if (tickCount % 20 == 0 && getHealth() < getMaxHealth()) heal(2.0f);  // a slow mend while idle
            return;
        }

        getLookControl().setLookAt(target, 20f, 30f);
        // Measured to the near edge of the target. A 0.6-wide player whose center is 4.6 blocks
        // away gives a dist of 4.3, inside combo range.
        double dist = distanceTo(target) - target.getBbWidth() * 0.5;
        boolean p2 = phase2();

        // ── Move selection by distance, cooldown and chance ──
        if (dist < 4.4 && comboCd <= 0 && random.nextInt(3) == 0) {
            setAction(COMBO);
            // The combo sets the sweep cooldown to at least 30, so an adjacent target is not swept
            // straight after the third strike.
            comboCd = p2 ? 70 : 100;
            sweepCd = Math.max(sweepCd, 30);                       // don't chain into a sweep
        } else if (dist > 8 && dist < 20 && leapCd <= 0 && hasLineOfSight(target) && random.nextInt(25) == 0) {
            startLeap(target);
        } else if (dist < 4.6 && sweepCd <= 0) {
            setAction(SWEEP);
            sweepCd = p2 ? 18 : 26;
            playSound(EverglowLife.KEEPER_SWEEP.get(), 2.5f, 0.9f + random.nextFloat() * 0.1f);
        } else if (p2 && dist < 12 && ringCd <= 0 && random.nextInt(25) == 0) {
            setAction(RING);
            ringCd = 160;
        } else if (dist < 24 && slamCd <= 0 && random.nextInt(30) == 0) {
            setAction(SLAM);
            slamCd = p2 ? 90 : 130;
        } else if (dist > 5 && dist < 30 && prismCd <= 0 && hasLineOfSight(target) && random.nextInt(30) == 0) {
            setAction(PRISM);
            prismCd = p2 ? 150 : 200;
            // Aims at the target's bounding-box center from the eye. The same aim is re-tracked
            // each tick of the wind-up in tickPrism.
            var to = target.getBoundingBox().getCenter().subtract(eye());
            beamYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG);
            beamPitch = (float) Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z));
            // The magnitude is 2.0 degrees per tick, or 2.8 in phase two. A coin flip sets which
            // way the beam rakes.
            beamSpin = (random.nextBoolean() ? 1 : -1) * (p2 ? 2.8f : 2.0f);   // random spin direction each cast
            entityData.set(DATA_BEAM_YAW, beamYaw);
            playSound(EverglowLife.KEEPER_CHARGE.get(), 3f, 1f);
        } else if (dist > 7 && volleyCd <= 0 && hasLineOfSight(target) && random.nextInt(20) == 0) {
            setAction(VOLLEY);
            volleyCd = p2 ? 60 : 90;
        } else if (dist > 3.4) {
            // Beyond 3.4 blocks the Keeper walks toward the target, with a speed factor of 1.2 in
            // phase two. Closer in, it stands still, because the combo and sweep ranges reach that
            // far.
            com.torrolor.saga.underworld.lords.BigWalk.toward(this, target.getX(), target.getY(), target.getZ(), p2 ? 1.2 : 1.0);
        } else {
            getNavigation().stop();
        }
    }

    // ── Sweep: a forward scything arc ──
    private void tickSweep(ServerLevel level) {
        // The glint at tick 7 gives six ticks of warning before the hit at tick 13.
        if (actionTicks == 7) poise().glint(bladeAt(true), false, 0);
        if (actionTicks == SWEEP_HIT) {
            Vec3 fwd = this.calculateViewVector(0.0f, this.yBodyRot);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(5, 1, 5))) {
                if (e == this || !e.isAlive() || e instanceof CrystalCrawler) continue;
                Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
                // The filter uses horizontal distance only, within 5.6 blocks, inside a box
                // inflated 5 sideways and 1 vertically.
                if (to.length() > 5.6) continue;
                // A dot product of at least 0.2 means within about 78 degrees either side of the
                // body's facing. Targets behind or beside the boss are spared.
                if (to.normalize().dot(fwd) < 0.2) continue;   // must be in the forward arc
                if (com.torrolor.saga.compat.Dmg.hurt(e, damageSources().mobAttack(this),
                        (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (phase2() ? 1.2f : 1.0f))) {
                    Vec3 kb = to.normalize();
                    e.push(kb.x * 1.1, 0.4, kb.z * 1.1);
                    e.syncVelocity = true;
                }
            }
            BossFx.slash(level, 2, position().add(0.0, 2.3, 0.0), yBodyRot, 0f, 0.25f, 6f, 10, false);
        }
        if (actionTicks >= SWEEP_TICKS) setAction(NONE);
    }

    // ── Slam: lines of spikes run along the floor toward the target ──
    private void tickSlam(ServerLevel level, @Nullable LivingEntity target) {
        if (actionTicks == 9) poise().glint(position().add(0.0, 6.2, 0.0), true, 14);
        if (actionTicks == SLAM_HIT) {
            Vec3 origin = front(2.2);
            // Aims at the target's position on the horizontal plane. With no target, it uses the
            // body's facing.
            Vec3 fwd = target != null
                    ? target.position().subtract(origin).multiply(1, 0, 1)
                    : this.calculateViewVector(0.0f, this.yBodyRot);
            // A target standing on the origin would give a zero vector that cannot be normalized,
            // so the facing is used instead.
            if (fwd.lengthSqr() < 1.0E-4) fwd = this.calculateViewVector(0.0f, this.yBodyRot);
            fwd = fwd.normalize();
            int prongs = phase2() ? 3 : 1;
            for (int i = 0; i < prongs; i++) {
                // Spreads the prongs 22 degrees apart around the aim. With three prongs, i = 0, 1,
                // 2 gives -22, 0 and +22 degrees; a single prong gets 0.
                double a = (i - (prongs - 1) / 2.0) * Math.toRadians(22);
                // Rotates fwd by angle a on the horizontal plane, using the standard 2D rotation.
                Vec3 d = new Vec3(fwd.x * Math.cos(a) - fwd.z * Math.sin(a), 0,
                        fwd.x * Math.sin(a) + fwd.z * Math.cos(a));
                // Steps 1.6 blocks apart, k from 0 to 13. The last spike is 20.8 blocks past an
                // origin that is already 2.2 blocks ahead of the body.
                for (int k = 0; k < 14; k++) {    // out to ~23 blocks from the body
                    Vec3 p = origin.add(d.scale(1.6 * k));
                    double groundY = floorAt(p.x, getY(), p.z);
                    // A step with no floor ends that whole prong. Later steps on the same line are
                    // never tried.
                    if (Double.isNaN(groundY)) break;     // off the edge — the line ends
                    // The fourth argument grows by 2 and the scale by 0.04 with each step along
                    // the line. The last argument is 15 in phase two and 12 otherwise.
                    level.addFreshEntity(CrystalSpike.at(level, p.x, groundY, p.z, k * 2, 0.9f + k * 0.04f, this, phase2() ? 15 : 12));
                }
            }
            BossFx.impact(level, 2, new Vec3(origin.x, getY(), origin.z), 1.1f);
            // Recomputes the same prong directions so each floor crack runs to 1.6 × 13 = 20.8
            // blocks, matching the last possible spike.
            for (int i = 0; i < prongs; i++) {
                double a = (i - (prongs - 1) / 2.0) * Math.toRadians(22);
                Vec3 d = new Vec3(fwd.x * Math.cos(a) - fwd.z * Math.sin(a), 0,
                        fwd.x * Math.sin(a) + fwd.z * Math.cos(a));
                BossFx.crack(level, 2, new Vec3(origin.x, getY(), origin.z),
                        new Vec3(origin.x, getY(), origin.z).add(d.scale(1.6 * 13)), 0.7f, 50);
            }
            playSound(EverglowLife.KEEPER_SLAM.get(), 4f, 0.9f);
        }
        if (actionTicks >= SLAM_TICKS) setAction(NONE);
    }

    // ── Shockwave ring: waves of spikes rising outward from the feet ──
    private void tickRing(ServerLevel level) {
        if (actionTicks == 11) poise().glint(position().add(0.0, 6.0, 0.0), true, 30);
        if (actionTicks == RING_HIT) {
            playSound(EverglowLife.KEEPER_SLAM.get(), 4f, 0.75f);
            BossFx.ring(level, 2, position(), 3, 0.5, 22, 2.2f);
            BossFx.impact(level, 2, position(), 1.4f);
            // Five rings, at radii 3, 5, 7, 9 and 11. The fourth spike argument, (r - 3) × 2,
            // rises ring by ring: 0, 4, 8, 12, 16.
            for (int r = 3; r <= 11; r += 2) {
                // Spikes are kept about 1.9 blocks apart along each circle. Radius 3 gives
                // round(18.85 / 1.9) = 10 spikes; radius 11 gives round(69.1 / 1.9) = 36.
                int n = (int) Math.round(2 * Math.PI * r / 1.9);
                for (int i = 0; i < n; i++) {
                    // The r × 0.3 radian offset rotates each ring, so its gaps do not line up with
                    // the ring inside it.
                    double a = i * 2 * Math.PI / n + r * 0.3;
                    double x = getX() + Math.cos(a) * r, z = getZ() + Math.sin(a) * r;
                    double gy = floorAt(x, getY(), z);
                    // A missing floor skips only this spike. The rest of the ring still spawns.
                    if (Double.isNaN(gy)) continue;     // no floor there — skip this spike
                    level.addFreshEntity(CrystalSpike.at(level, x, gy, z, (r - 3) * 2, 0.8f, this, 12));
                }
            }
        }
        if (actionTicks >= RING_TICKS) setAction(NONE);
    }

    // ── Prism: aim during the wind-up, then a spinning beam rakes across the arena ──
    private void tickPrism(ServerLevel level, @Nullable LivingEntity target) {
        if (actionTicks == 12) poise().glint(eye(), true, 54);
        // Until tick 18 the aim follows the target. If the target is lost, the last aim is kept.
        if (actionTicks < PRISM_FIRE) {
            if (target != null) {
                var to = target.getBoundingBox().getCenter().subtract(eye());
                beamYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG);
                beamPitch = (float) Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z));
            }
        } else if (actionTicks < PRISM_TICKS - 6) {
            if (actionTicks == PRISM_FIRE) playSound(EverglowLife.KEEPER_PRISM.get(), 4f, 1.0f);
            beamYaw += beamSpin;     // signed sweep across the arena floor
            // The second laser in phase two points 180 degrees opposite the first.
            int lasers = phase2() ? 2 : 1;
            for (int l = 0; l < lasers; l++) {
                double la = Math.toRadians(beamYaw + l * 180);
                // Converts the yaw in degrees and the pitch in radians into a unit direction on
                // the same convention as atan2(z, x).
                Vec3 dir = new Vec3(Math.cos(la) * Math.cos(beamPitch), Math.sin(beamPitch),
                        Math.sin(la) * Math.cos(beamPitch));
                LivingEntity hit = com.torrolor.saga.underworld.lords.HadesBeam.cast(level, this, eye(), dir, 32, 1.2,
                        ignored -> ignored instanceof CrystalCrawler || ignored instanceof Keeper, 2,
                        phase2() ? 0.6f : 0.5f, l);
                // A beam hit deals damage only every fourth tick, so at most 11 times over the
                // firing window. Glowing and slowness are applied only when the damage lands.
                if (hit != null && actionTicks % 4 == 0) {
                    if (com.torrolor.saga.compat.Dmg.hurt(hit, damageSources().indirectMagic(this, this), phase2() ? 7f : 6f)) {
                        hit.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0), this);
                        hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), this);
                    }
                }
            }
            // Minecraft yaw 0 faces +Z, while beamYaw 0 points along +X. Subtracting 90 degrees
            // turns the body to face the beam.
            setYRot(beamYaw - 90);       // the body turns with the beam
            yBodyRot = beamYaw - 90;
            yHeadRot = beamYaw - 90;
            entityData.set(DATA_BEAM_YAW, beamYaw);
        }
        if (actionTicks >= PRISM_TICKS) setAction(NONE);
    }

    // ── Shards volley: a fan of shards aimed at the target ──
    private void tickVolley(ServerLevel level, @Nullable LivingEntity target) {
        if (actionTicks == 9) poise().glint(bladeAt(true), false, 0);
        // With no target at the release tick, no shards are fired, and the move simply runs out.
        if (actionTicks == VOLLEY_RELEASE && target != null) {
            playSound(EverglowLife.KEEPER_VOLLEY.get(), 3f, 1f);
            // Shards are spread 11 degrees apart around the aim. Seven shards cover offsets from
            // -33 to +33 degrees.
            int shards = phase2() ? 7 : 5;
            Vec3 spawn = position().add(0, 3.2, 0).add(this.calculateViewVector(0, yBodyRot).scale(1.2));
            Vec3 to = target.getBoundingBox().getCenter().subtract(spawn);
            double baseYaw = Math.atan2(to.z, to.x);
            // Lifts the aim by 5% of the horizontal distance. For a level target 20 blocks away,
            // the pitch becomes atan2(1, 20), about 2.9 degrees.
            double basePitch = Math.atan2(to.y + to.horizontalDistance() * 0.05, to.horizontalDistance());
            for (int i = 0; i < shards; i++) {
                double a = baseYaw + (i - (shards - 1) / 2.0) * Math.toRadians(11);
                PrismShard shard = new PrismShard(level, this);
                shard.setPos(spawn.x, spawn.y, spawn.z);
                shard.shoot(Math.cos(a) * Math.cos(basePitch), Math.sin(basePitch),
                        Math.sin(a) * Math.cos(basePitch), 1.5f, 1.5f);
                level.addFreshEntity(shard);
            }
        }
        if (actionTicks >= VOLLEY_TICKS) setAction(NONE);
    }

    // ── Re-form: phase two begins halfway through ──
    private void tickReform(ServerLevel level) {
        // Inward rings on ticks 10, 20, 30 and 40, the build-up before the change at tick 50.
        if (actionTicks % 10 == 0 && actionTicks < 50)
            BossFx.ring(level, 2, position(), 8, -0.6, 12, 2.4f);
        if (actionTicks == 4) BossFx.pillar(level, 2, position(), 9, 1.2f, 46);
        if (actionTicks == 50) {
            // This is when the client sees phase two. phase2Done was already set when the re-form
            // started.
            entityData.set(DATA_PHASE, (byte) 2);
            var crystal = Everglow.VIOLET_CRYSTAL.get().defaultBlockState();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, crystal),
                    getX(), getY() + 2.5, getZ(), 80, 1.5, 2.0, 1.5, 0.3);
            BossFx.flare(level, 2, position().add(0.0, 2.5, 0.0), 4f);
            BossFx.impact(level, 2, position(), 2.0f);
            playSound(EverglowLife.KEEPER_SLAM.get(), 4f, 1.2f);
        }
        // The whole 100 ticks are protected by hurtServer and cannot be cancelled by onReel.
        if (actionTicks >= REFORM_TICKS) setAction(NONE);
    }

    /** A blade point in the world, on one side of the body, where a strike's glint is shown. */
    private Vec3 bladeAt(boolean left) {
        Vec3 fwd = this.calculateViewVector(0.0f, this.yBodyRot);
        Vec3 side = this.calculateViewVector(0.0f, this.yBodyRot + 90.0f);
        // Returns a point 1.6 blocks ahead of the body, 1.2 blocks to one side and 2.4 blocks up.
        // Which side "left" picks depends on the sign of the yaw-plus-90 vector.
        return position().add(fwd.scale(1.6)).add(side.scale(left ? -1.2 : 1.2)).add(0, 2.4, 0);
    }

    // ── Combo: two cleaves, then an overhead strike with a lunge ──
    private void tickCombo(ServerLevel level, @Nullable LivingEntity target) {
        int t = actionTicks;
        // The Keeper snaps toward the target on ticks 0 to 5, 15 to 16 and 26 to 27, just before
        // each strike at 11, 21 and 32. Between those windows the swing holds its bearing, so the
        // target can step out of it.
        if (target != null && (t < 6 || (t > 14 && t < 17) || (t > 25 && t < 28)))
            faceNow(target);                                       // snap to each swing's bearing
        if (t == 5) poise().glint(bladeAt(true), false, 0);
        if (t == 15) poise().glint(bladeAt(false), false, 0);
        if (t == 26) poise().glint(front(2.0).add(0, 2.6, 0), false, 0);
        // The two cleaves share a range of 4.2 and a 160 arc, differing only in sound pitch and
        // slash tilt.
        if (t == COMBO_HIT1 || t == COMBO_HIT2) {
            playSound(EverglowLife.KEEPER_SWEEP.get(), 2.4f, t == COMBO_HIT1 ? 0.95f : 1.1f);
            for (LivingEntity e : inArc(4.2, 160)) strike(e, 0.8f, 0.6f);
            BossFx.slash(level, 2, position().add(0.0, 2.3, 0.0), yBodyRot, 0f,
                    t == COMBO_HIT1 ? 0.35f : -0.35f, 5.5f, 10, t == COMBO_HIT2);
        }
        if (t == COMBO_HIT3) {
            playSound(EverglowLife.KEEPER_SLAM.get(), 2.0f, 1.4f);
            // The lunge adds half a block per tick of forward motion on the third strike. The
            // third strike also uses a longer, narrower arc, with range 5.0 and arc 50.
            Vec3 lunge = this.calculateViewVector(0, yBodyRot);     // close the gap as it falls
            setDeltaMovement(getDeltaMovement().add(lunge.x * 0.5, 0.0, lunge.z * 0.5));
            syncVelocity = true;
            for (LivingEntity e : inArc(5.0, 50)) strike(e, 1.3f, 1.2f);
            Vec3 slam = front(3.5);
            BossFx.lance(level, 2, front(1.0).add(0.0, 2.4, 0.0),
                    new Vec3(slam.x, getY() + 2.4, slam.z).add(lunge.scale(2.5)), 0.32f, 9);
        }
        if (actionTicks >= COMBO_TICKS) setAction(NONE);
    }

    // ── Leap: mark the landing spot, arc through the air and land with a ring of spikes ──
    private void startLeap(LivingEntity target) {
        setAction(LEAP);
        // The cooldown is 160 ticks, or 120 in phase two. It is set here, so the debug command
        // also pays it.
        leapCd = phase2() ? 120 : 160;
        leapFrom = null;
        leapTo = target.position();                               // the call is made NOW, not on impact
        faceNow(target);
        playSound(EverglowLife.KEEPER_CHARGE.get(), 2.5f, 1.3f);
    }

    private void tickLeap(ServerLevel level, @Nullable LivingEntity target) {
        int t = actionTicks;
        // During the wind-up the landing point leads the target by four ticks of its horizontal
        // motion. A player moving 0.25 blocks per tick is led by 1 block.
        if (t < LEAP_GO && target != null) {
            faceNow(target);
            // Lead the landing point along the target's momentum.
            leapTo = target.position().add(target.getDeltaMovement().multiply(4, 0, 4));
        }
        // The leap is abandoned if no landing point was ever set.
        if (leapTo == null) {
            setAction(NONE);
            return;
        }
        // The mark drops to the floor, and the arc lands onto it.
        Vec3 lt = leapTo;
        double gy = floorAt(lt.x, lt.y, lt.z);
        // If no floor is found near the aimed point, the landing uses the aimed height.
        if (Double.isNaN(gy)) gy = lt.y;
        Vec3 landing = new Vec3(lt.x, gy, lt.z);
        // A target marker appears at tick 6, four ticks before lift-off.
        if (t == 6) BossFx.target(level, 2, landing, 3.4f, 20);
        if (t == 8) poise().glint(position().add(0.0, 5.5, 0.0), true, 22);
        if (t == LEAP_GO) {
            // The take-off point is captured here. The flight below needs it, so it starts only on
            // the next tick.
            leapFrom = position();
            playSound(EverglowLife.KEEPER_SWEEP.get(), 3f, 0.6f);
            var crystal = Everglow.AZURE_CRYSTAL.get().defaultBlockState();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, crystal),
                    getX(), getY() + 0.2, getZ(), 30, 1.0, 0.2, 1.0, 0.2);
        }
        if (t > LEAP_GO && t <= LEAP_LAND && leapFrom != null) {
            // Flight progress over ticks 11 to 24. At tick 11, p = 1/14; at tick 24, p = 1.
            double p = (t - LEAP_GO) / (double) (LEAP_LAND - LEAP_GO);
            // The arc peaks 7 blocks up at p = 0.5, at tick 17. Since sin(π) is 0, the body ends
            // exactly on the landing point.
            Vec3 at = leapFrom.lerp(landing, p).add(0, 7.0 * Math.sin(Math.PI * p), 0);
            setPos(at.x, at.y, at.z);
            setDeltaMovement(Vec3.ZERO);
        }
        if (t == LEAP_LAND) {
            playSound(EverglowLife.KEEPER_SLAM.get(), 4f, 1.0f);
            // The hit box is inflated 3.5 blocks sideways and 1.5 vertically around the landed
            // body. Creative and spectator players are skipped.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.5, 1.5, 3.5))) {
                if (e == this || !e.isAlive() || e instanceof CrystalCrawler) continue;
                if (e instanceof Player pl && (pl.isCreative() || pl.isSpectator())) continue;
                if (com.torrolor.saga.compat.Dmg.hurt(e, damageSources().mobAttack(this),
                        (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.1f)) {
                    Vec3 kb = e.position().subtract(position()).multiply(1, 0, 1);
                    // An entity directly beneath would give a zero direction, so it gets only the
                    // upward push.
                    kb = kb.lengthSqr() < 1.0E-4 ? Vec3.ZERO : kb.normalize();
                    e.push(kb.x * 1.2, 0.5, kb.z * 1.2);
                    e.syncVelocity = true;
                }
            }
            // A ring of spikes rises where it landed.
            int r = phase2() ? 12 : 9;
            for (int i = 0; i < r; i++) {
                double a = i * 2 * Math.PI / r;
                double x = getX() + Math.cos(a) * 3.6, z = getZ() + Math.sin(a) * 3.6;
                double gy2 = floorAt(x, getY(), z);
                if (Double.isNaN(gy2)) continue;
                level.addFreshEntity(CrystalSpike.at(level, x, gy2, z, 2, 0.9f, this, phase2() ? 13 : 11));
            }
            BossFx.impact(level, 2, position(), 1.6f);
        }
        if (actionTicks >= LEAP_TICKS) setAction(NONE);
    }

    // ── Poise: stagger and break windows; no enrage ──
    @Override
    protected com.torrolor.saga.entity.boss.Poise.Config poiseConfig() {
        return new com.torrolor.saga.entity.boss.Poise.Config().parries(3.0f).stagger(22).broken(80).enrage(0.0f);
    }

    @Override
    public void onReel(int tier) {
        // A stagger cancels any attack in progress.
        byte a = action();
        // Every attack is cancelled, but EMERGE and REFORM are not listed, so a stagger cannot
        // interrupt the climb or the phase change.
        if (a == SWEEP || a == SLAM || a == PRISM || a == VOLLEY || a == RING || a == COMBO || a == LEAP)
            setAction(NONE);
        getNavigation().stop();
    }

    /** The Keeper does not rage — its second phase comes from {@link #phase2()}, set by the re-form. */
    @Override
    public boolean mayRage() {
        return false;
    }

    @Override
    protected boolean mayStrike(LivingEntity target) {
        // Crawlers are never valid strike targets, matching how the sweep, prism and leap skip
        // them.
        return super.mayStrike(target) && !(target instanceof CrystalCrawler);
    }

    // ── Debug: force a move by name ──

    @Override
    public boolean debugMove(String move, net.minecraft.world.entity.player.Player host) {
        // Refused while scripted sequences own the body.
        if (inIntro() || reeling() || action() == EMERGE || action() == REFORM) return false;
        setTarget(host);
        switch (move) {
            case "sweep" -> setAction(SWEEP);
            case "slam" -> setAction(SLAM);
            case "volley" -> setAction(VOLLEY);
            case "ring" -> setAction(RING);
            case "combo" -> setAction(COMBO);
            // Goes through startLeap so the landing point, cooldown and facing are all set.
            case "leap" -> startLeap(host);
            case "prism" -> {
                setAction(PRISM);
                var to = host.getBoundingBox().getCenter().subtract(eye());
                beamYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG);
                beamPitch = (float) Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z));
                // Always spins in the positive direction here, whereas AI-chosen casts pick a
                // random sign.
                beamSpin = phase2() ? 2.8f : 2.0f;
                entityData.set(DATA_BEAM_YAW, beamYaw);
            }
            default -> {
                // An unrecognised name returns false, and nothing changes except the target set
                // above.
                return false;
            }
        }
        return true;
    }

    // ── Survival, health, and immunities ──

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Invulnerable while emerging and while re-forming, except to damage that bypasses invulnerability.
        if ((action() == EMERGE || action() == REFORM)
                && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // A player hit gives the Keeper a target only if it has none and the intro is over.
        if (source.getEntity() instanceof Player attacker) {
            if (!inIntro() && getTarget() == null) setTarget(attacker);
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void deathTick(int tick) {
        // Death effects run on the server only.
        if (!(level() instanceof ServerLevel sl)) return;
        if (tick == 1) playSound(EverglowLife.KEEPER_DEATH.get(), 6f, 1f);
        // Every fifth tick, crystal particles alternate colour: azure when tick/5 is even, violet
        // when it is odd.
        if (tick % 5 == 0) {
            var c = (tick / 5 % 2 == 0 ? Everglow.AZURE_CRYSTAL : Everglow.VIOLET_CRYSTAL).get().defaultBlockState();
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, c), getX(), getY() + 2.5, getZ(), 12, 1.0, 1.6, 1.0, 0.1);
        }
        // The large burst at tick 125 comes 25 ticks before the 150-tick death sequence ends.
        if (tick == 125) {
            var c = Everglow.AZURE_CRYSTAL.get().defaultBlockState();
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, c), getX(), getY() + 2, getZ(), 200, 1.6, 2.0, 1.6, 0.4);
            BossFx.flare(sl, 2, position().add(0.0, 2.0, 0.0), 5f);
            BossFx.impact(sl, 2, position(), 2.4f);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 5f, 0.5f);
        }
    }

    @Override
    protected void deathEnded(ServerLevel level) {
        com.torrolor.saga.everglow.KeeperSealBlockEntity.keeperDied(level, this);
        // Players within 48 blocks of the body get the slain message.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48)))
            p.sendOverlayMessage(Component.translatable("aoso.keeper.slain").withStyle(ChatFormatting.AQUA));
    }

    @Override
    public void die(DamageSource cause) {
        super.die(cause);
        // The bar is emptied and cleared at once, not at the end of the death sequence.
        bossBar.setProgress(0);
        bossBar.clear();
        // Only reached once the superclass has marked the entity dead; deathEnded also calls
        // keeperDied.
        if (dead && level() instanceof ServerLevel sl)
            com.torrolor.saga.everglow.KeeperSealBlockEntity.keeperDied(sl, this);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // The boss bar exists only on the server side.
        if (!level().isClientSide()) bossBar.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Cleared before the superclass removes the entity.
        bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Renames the boss bar to match. readAdditionalSaveData does the same for a name loaded
        // from disk.
        bossBar.setName(this.getDisplayName());
    }

    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean canTeleport(net.minecraft.world.level.Level from, net.minecraft.world.level.Level to) { return false; }

    // ── Persistence ──

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The finally block writes the compound even if the superclass save throws.
        CompoundTag compound = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            // Only the phase flag and home are saved. The action, its tick counter, cooldowns and
            // the leap and emerge points are not, so a loaded Keeper starts idle with its initial
            // cooldowns.
            compound.putBoolean("Phase2", phase2Done);
            if (home != null) compound.put("Home", com.torrolor.saga.compat.Nbt.pos(home));
        } finally {
            com.torrolor.saga.compat.Nbt.write(output, compound);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The custom compound is read before the superclass, then applied after it.
        CompoundTag compound = com.torrolor.saga.compat.Nbt.read(input);
        super.readAdditionalSaveData(input);
        phase2Done = compound.getBooleanOr("Phase2", false);
        // Restores the synced phase from the flag. A Keeper saved mid-re-form loads straight into
        // phase two.
        if (phase2Done) entityData.set(DATA_PHASE, (byte) 2);
        var h = compound.read("Home", BlockPos.CODEC);
        if (h.isPresent()) home = h.get();
        if (this.hasCustomName()) bossBar.setName(this.getDisplayName());
    }

    // ── Sound ──

    @Override protected SoundEvent getAmbientSound() { return EverglowLife.KEEPER_AMBIENT.get(); }
    /**
     * Ambient sounds are spaced 200 ticks apart.
     */
    @Override public int getAmbientSoundInterval() { return 200; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return EverglowLife.KEEPER_HURT.get(); }
    /**
     * No death sound from the default path; deathTick plays KEEPER_DEATH on its first tick
     * instead.
     */
    @Override protected SoundEvent getDeathSound() { return null; }
    @Override protected float getSoundVolume() { return 2.5f; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Each step pitch is randomised between 0.9 and 1.1.
        playSound(EverglowLife.KEEPER_STEP.get(), 1.4f, 0.9f + random.nextFloat() * 0.2f);
    }
}
