/*
 * Runs a fire-giant boss as a server-side state machine. customServerAiStep steps the rise out of
 * the lava, the boss bar and the live rifts, fire waves and meteors, then sends control to one
 * tick method per state. huntTick picks a move by gap, crowd size, cooldown and random roll; begin
 * resets that move's cooldown; each move counts its own stateTicks and ends in done(), which
 * returns to HUNT with a short rest. The state and phase bytes are synced to clients, where tick()
 * drives the animation clock, the heat glow and particles. Dropping below half health once, while
 * hunting, starts PLUNGE and then phase two, which is faster and hits harder.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.AosoBoss;
import com.torrolor.saga.entity.AosoBossBar;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.item.weapon.Shockwave;
import com.torrolor.saga.underworld.Underworld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hefastos: a fire giant with a great harpe who rises out of the lava. Below
 * half health he plunges the blade into the ground and enters a hotter,
 * faster second phase.
 */
public class Hefastos extends AosoBoss {

    // ---- Balance ----
    public static final double MAX_HEALTH = 1000.0;
    public static final float TRUE_HEALTH = 5000.0f;
    public static final float DAMAGE_SCALE = 0.20f;
    public static final float SCALE = 2.6f;

    // ---- States ----
    public static final byte IDLE = 0, HUNT = 1, REAP = 2, HOOK = 3, SPIN = 4, LEAP = 5, METEORS = 6,
            SPLIT = 7, CRESCENT = 8, PLUNGE = 9, EXECUTE = 10, RISING = 11, TEMPER = 12, BELLOWS = 13;

    // ---- Timings (ticks) ----
    public static final int REAP_TICKS = 64, HOOK_TICKS = 48, SPIN_TICKS = 54, LEAP_TICKS = 72,
            METEOR_TICKS = 76, SPLIT_TICKS = 70, CRESCENT_TICKS = 48, PLUNGE_TICKS = 150,
            EXECUTE_TICKS = 84, TEMPER_TICKS = 56, BELLOWS_TICKS = 70, RISE_TICKS = 70;

    /**
     * Entity-event ids that shake() broadcasts. handleEntityEvent on the client maps them to shake
     * strengths of 0.6, 1.3 and 2.4.
     */
    private static final byte EVENT_SHAKE = 70, EVENT_SHAKE_BIG = 71, EVENT_SHAKE_HUGE = 72;

    /**
     * Synced so the client tick can feed the current state to the animation clock. The server
     * writes it only through setState.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(Hefastos.class, EntityDataSerializers.BYTE);
    /**
     * Holds 1 or 2. It is set to 2 at plunge tick 100, or on load when phase two was already
     * reached. phase2() tests for a value of at least 2.
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.defineId(Hefastos.class, EntityDataSerializers.BYTE);

    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.NOTCHED_10, true, true, 64);
    /**
     * Ticked only on the client, with the synced state, in tick().
     */
    public final StateClock clock = new StateClock();

    /**
     * stateTicks counts ticks since the last setState, and every move times itself from it. rest
     * is the breather set by done(): while it is above zero, huntTick only closes in and turns.
     */
    private int stateTicks, rest;
    /**
     * Cooldowns in ticks. They count down once per AI step, except during the intro, the rise,
     * death or reeling. The starting values space out the first uses. begin() resets only the one
     * for the chosen move.
     */
    private int temperCd = 30, bellowsCd = 140, reapCd = 10, hookCd = 60, spinCd = 80, leapCd = 120,
            meteorCd = 200, splitCd = 160, crescentCd = 60, executeCd = 300;

    /**
     * Keys of targets already hit in the current state, cleared by setState. Each key pairs a
     * swing's salt with the target's low UUID bits, so a swing that fires on two ticks in a row
     * still hits each target only once.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Players hit by any swing since the last begin(). HOOK pulls these toward its anchor, and its
     * rake deals 8 more to them.
     */
    private final Set<UUID> hooked = new HashSet<>();
    /**
     * Live hazards. Each is ticked every server AI step and dropped as soon as its tick returns
     * false.
     */
    private final List<TitanFx.Rift> rifts = new ArrayList<>();
    private final List<TitanFx.FireWave> waves = new ArrayList<>();
    /**
     * meteorsLeft is the number of queued meteors. meteorGap counts down the ticks to the next
     * one, and tickMeteors drives both.
     */
    private int meteorsLeft, meteorGap;

    @Nullable private BlockPos home;
    /** Quest encounters play a different intro cinematic. */
    private boolean quest;
    /**
     * NaN means he is not rising. Any number is the starting Y of an active rise. Gravity, wall
     * checks, damage and the AI all test this field with isNaN.
     */
    private double riseFrom = Double.NaN;
    private int riseT;
    /**
     * The player who woke him during a rise. tickRise plays the intro for them once the rise ends.
     */
    @Nullable private UUID witness;
    /**
     * Saved, so the phase-two plunge happens only once, even across reloads.
     */
    private boolean phase2Done;
    /**
     * leapFrom and leapTo are fixed at leap tick 14 and interpolated while he is airborne.
     * splitDir is the main rift heading for SPLIT.
     */
    private Vec3 leapFrom = Vec3.ZERO, leapTo = Vec3.ZERO, splitDir = Vec3.ZERO;
    private double leapApex;
    /**
     * The entity held by EXECUTE. release() always clears it.
     */
    @Nullable private UUID grabbed;
    /**
     * Client-only glow level. heatO keeps the previous tick's value so heat(partial) can
     * interpolate between frames.
     */
    private float heatO, heat;

    /**
     * Lava and fire path costs are set to zero, so pathfinding treats them as open ground.
     * Persistence keeps him from despawning.
     */
    public Hefastos(EntityType<? extends Hefastos> type, Level level) {
        super(type, level);
        this.xpReward = 600;
        this.setPersistenceRequired();
        this.setPathfindingMalus(PathType.LAVA, 0f);
        this.setPathfindingMalus(PathType.DANGER_FIRE, 0f);
        this.setPathfindingMalus(PathType.DAMAGE_FIRE, 0f);
    }

    /**
     * Also rebuilt in readAdditionalSaveData, to reset saved base values to these numbers.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 27.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 72.0)
                .add(Attributes.STEP_HEIGHT, 2.1)
                .add(Attributes.SAFE_FALL_DISTANCE, 40.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_PHASE, (byte) 1);
    }

    @Override
    protected void registerGoals() {
        // Only targeting goals: all movement is driven by the state machine.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The false argument means a player need not be in sight to be picked as a target.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected String cinematic() {
        // Quest encounters and plain ones use different cinematic keys.
        return this.quest ? "lords_hefastos" : "hefastos";
    }

    public void setQuest(boolean quest) { this.quest = quest; }

    public boolean quest() {
        return this.quest;
    }

    /** Where he returns to when he has no target or strays too far. */
    @Nullable
    public BlockPos home() {
        return this.home;
    }

    /** Starts the rise out of the lava, from fromY up to the home height. */
    public void rise(BlockPos at, double fromY) {
        // Only stores the rise parameters. tickRise does the rising, and it runs only while
        // riseFrom holds a number.
        this.home = at;
        this.riseFrom = fromY;
        setState(Hefastos.RISING);
    }

    /** Remembers who woke him; the intro plays now, or once the rise is over. */
    public void awaken(@Nullable ServerPlayer by) {
        // When he is not rising, the intro plays at once for the waking player. During a rise,
        // tickRise plays it at the end. A null player outside a rise plays nothing.
        this.witness = by == null ? null : by.getUUID();
        if (Double.isNaN(this.riseFrom) && by != null) this.playIntro(by);
    }

    @Override
    protected int introTicks() {
        return 240;
    }

    @Override
    protected void introTick(int t) {
        // Server only. Within the 240-tick intro, the roar comes at 80 and the ground impact with
        // a huge shake at 150.
        if (!(this.level() instanceof ServerLevel level)) return;
        if (t == 80) this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 6.0f, 0.7f);
        if (t == 150) {
            TitanFx.impact(level, TitanFx.local(this, -1.5, 0, 5.5), 1.4f, false);
            shake(2);
        }
    }

    /**
     * Moves him on a straight line from riseFrom to the home Y over RISE_TICKS. For example, with
     * riseFrom 40 and home Y 54, riseT 35 gives pct 0.5 and y 47. Velocity is zeroed every tick so
     * that only this code moves him.
     */
    private void tickRise(ServerLevel level) {
        if (Double.isNaN(this.riseFrom) || this.home == null) return;
        this.riseT++;
        double groundY = this.home.getY();
        double pct = Mth.clamp(this.riseT / (double) Hefastos.RISE_TICKS, 0, 1);
        double y = Mth.lerp(pct, this.riseFrom, groundY);
        this.setPos(getX(), y, getZ());
        this.setDeltaMovement(Vec3.ZERO);
        if (this.riseT % 3 == 0) {
            level.sendParticles(ParticleTypes.LAVA, getX(), groundY, getZ(), 6, 2.0, 0.2, 2.0, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), groundY + 0.5, getZ(), 10, 2.4, 0.6, 2.4, 0.02);
        }
        if (this.riseT == 1) this.playSound(UnderworldLords.HEFASTOS_RUMBLE.get(), 5.0f, 0.6f);
        if (this.riseT % 20 == 0) shake(0);
        // Ending the rise clears riseFrom, which restarts the AI, gravity and damage.
        if (this.riseT >= Hefastos.RISE_TICKS) {
            this.riseFrom = Double.NaN;
            setState(IDLE);
            // The witness is looked up by UUID. If that player is no longer in the level, no intro
            // is played.
            Player w = this.witness == null ? null : level.getPlayerByUUID(this.witness);
            if (w instanceof ServerPlayer sp) playIntro(sp);
            this.witness = null;
        }
    }

    /** The intro is over: start hunting, with the reap ready at once. */
    @Override
    protected void introEnded() {
        // The reap cooldown is zeroed so his first close-range move can be a reap.
        setState(HUNT);
        this.reapCd = 0;
    }

    // No gravity while rising out of the lava and during the airborne part
    // of the leap, where the position is set directly.
    @Override public boolean isNoGravity() {
        // The leap window covers the ticks when leapTick places him along the arc, so gravity does
        // not pull against the set positions.
        return !Double.isNaN(this.riseFrom) || state() == LEAP && this.stateTicks >= 14 && this.stateTicks < 34
                || super.isNoGravity();
    }

    @Override public boolean isInWall() {
        // While rising through the lava and terrain, he never counts as inside a wall.
        return Double.isNaN(this.riseFrom) && super.isInWall();
    }

    @Override
    protected int deathTicks() {
        return 170;
    }

    @Override
    protected Poise.Config poiseConfig() {
        Poise.Config config = new Poise.Config().parries(4.0f).stagger(26)
                .broken(100).enrage(0.0f);
        config.brokenHarm = 1.7f;
        config.staggerScale = 0.9f;
        return config;
    }

    @Override
    public double audienceRadius() {
        return 64;
    }

    // ---- Snapshots ----

    public byte state() {
        return this.entityData.get(DATA_STATE);
    }

    public boolean phase2() {
        // Tests for at least 2, so phase one reads as false.
        return this.entityData.get(DATA_PHASE) >= 2;
    }

    public float heat(float partial) {
        return Mth.lerp(partial, this.heatO, this.heat);
    }

    /**
     * Every state change restarts stateTicks from zero and clears struck, so the next move's
     * swings can hit the same targets again.
     */
    private void setState(byte state) {
        this.entityData.set(DATA_STATE, state);
        this.stateTicks = 0;
        this.struck.clear();
    }

    private void shake(int size) {
        // Size 2 or more gives the huge shake, 1 the big one, and anything else the small one.
        this.level().broadcastEntityEvent(this, size >= 2 ? EVENT_SHAKE_HUGE
                : size == 1 ? EVENT_SHAKE_BIG : EVENT_SHAKE);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Client side: the broadcast id becomes a screen shake of matching strength, centred on
        // his position.
        switch (id) {
            case EVENT_SHAKE -> TitanFx.shakeHook.accept(0.6f, this.position());
            case EVENT_SHAKE_BIG -> TitanFx.shakeHook.accept(1.3f, this.position());
            case EVENT_SHAKE_HUGE -> TitanFx.shakeHook.accept(2.4f, this.position());
            default -> super.handleEntityEvent(id);
        }
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling uses the hitbox grown by 9 blocks sideways and 3 up and down.
        return this.getBoundingBox().inflate(9.0, 3.0, 9.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Compares against a squared distance, so he renders out to 256 blocks.
        return d < 256.0 * 256.0;
    }

    /** The body always follows the yaw set by our own steering, with no
     *  gradual vanilla body turn. */
    @Override
    protected void tickHeadTurn(float facing) {
        this.yBodyRot = this.getYRot();
    }

    // ---- Client ticks: the heat, the sparks, the smoke ----

    @Override
    public void tick() {
        // Everything after the super call is client only: clock, heat and particles.
        super.tick();
        if (!this.level().isClientSide()) return;
        this.clock.tick(state());
        this.heatO = this.heat;
        // The glow aims at 0.62 in phase one and 1.0 in phase two. While dying, it fades from 0.62
        // to 0 over 120 death ticks. At 0.02 per tick, going from 0.62 to 1.0 takes 19 ticks.
        float want = phase2() ? 1.0f : 0.62f;
        if (isDeadOrDying()) want = Math.max(0f, 0.62f - this.deathTime / 120f);
        this.heat = Mth.approach(this.heat, want, 0.02f);

        // Two smoke plumes up top, heavier once in phase two.
        float rad = this.yBodyRot * Mth.DEG_TO_RAD;
        // fx and fz are the forward unit vector from body yaw, and rx and rz a 0.33-block sideways
        // offset. The loop places one plume on each side.
        double fx = Mth.sin(rad) * 1.0, fz = -Mth.cos(rad) * 1.0;
        double rx = Mth.cos(rad) * 0.33, rz = Mth.sin(rad) * 0.33;
        if (this.tickCount % 2 == 0) {
            for (int s = -1; s <= 1; s += 2) {
                this.level().addParticle(phase2() ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                        getX() + fx + rx * s, getY() + 8.55, getZ() + fz + rz * s, 0, 0.08, 0);
            }
        }
        // On about half the ticks, one ember rises from a random point up to 9 blocks high.
        if (this.random.nextInt(2) == 0) {
            this.level().addParticle(Underworld.EMBER.get(), getRandomX(1), getY() + this.random.nextDouble() * 9,
                    getRandomZ(1), 0, 0.04, 0);
        }
    }

    // ---- Server AI ----

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Rise, boss bar, rifts, waves and meteors are stepped before the early returns. Hazards
        // already out keep running through the intro, reeling and death.
        super.customServerAiStep(level);
        tickRise(level);
        // The bar shows only after the intro, while he has a target and is alive.
        this.bossBar.update(!inIntro() && getTarget() != null && !isDeadOrDying());
        this.rifts.removeIf(r -> !r.tick(level));
        this.waves.removeIf(w -> !w.tick(level));
        tickMeteors(level);
        // Returning here freezes the state machine, stateTicks and every cooldown until the intro,
        // the rise or death ends.
        if (inIntro() || isDeadOrDying() || !Double.isNaN(this.riseFrom)) return;
        // While staggered, he stands still and no counters advance.
        if (reeling()) {
            getNavigation().stop();
            return;
        }
        this.stateTicks++;
        if (this.temperCd > 0) this.temperCd--;
        if (this.bellowsCd > 0) this.bellowsCd--;
        if (this.reapCd > 0) this.reapCd--;
        if (this.hookCd > 0) this.hookCd--;
        if (this.spinCd > 0) this.spinCd--;
        if (this.leapCd > 0) this.leapCd--;
        if (this.meteorCd > 0) this.meteorCd--;
        if (this.splitCd > 0) this.splitCd--;
        if (this.crescentCd > 0) this.crescentCd--;
        if (this.executeCd > 0) this.executeCd--;
        if (this.rest > 0) this.rest--;
        // Checked only in HUNT, so a move in progress finishes before the plunge. With 1000 max
        // health, it fires the first time health drops below 500 while hunting.
        if (!this.phase2Done && getHealth() < getMaxHealth() * 0.5f && state() == HUNT) {
            this.phase2Done = true;
            // Half health: let go of anything held and plunge into phase two.
            release(level, false);
            setState(PLUNGE);
            getNavigation().stop();
            Cutscenes.scene(this, "hefastos_phase2", 140, 64);
            this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 6.0f, 0.75f);
        }
        // Leash: hunting more than 48 blocks from home teleports him back, with lava and smoke at
        // both ends. He also drops a target that is over 56 blocks from his new spot.
        if (this.home != null && state() == HUNT && distanceToSqr(Vec3.atBottomCenterOf(this.home)) > 48 * 48) {
            level.sendParticles(ParticleTypes.LAVA, getX(), getY() + 0.5, getZ(), 40, 1.6, 0.3, 1.6, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2.5, getZ(), 40, 1.6, 2.5, 1.6, 0.02);
            teleportTo(this.home.getX() + 0.5, this.home.getY(), this.home.getZ() + 0.5);
            getNavigation().stop();
            level.sendParticles(ParticleTypes.LAVA, getX(), getY() + 0.5, getZ(), 40, 1.6, 0.3, 1.6, 0);
            this.playSound(UnderworldLords.HEFASTOS_ERUPT.get(), 4.0f, 0.8f);
            if (getTarget() != null && getTarget().distanceToSqr(this) > 56 * 56) setTarget(null);
        }
        LivingEntity target = getTarget();
        // A target is dropped if it is in another level, dead, or a player in creative or
        // spectator mode.
        if (target != null && (target.level() != level() || !target.isAlive()
                || target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            setTarget(null);
            target = null;
        }
        // Each state has its own tick method. RISING and any unknown byte fall to the default,
        // which returns him to HUNT.
        switch (state()) {
            case IDLE, HUNT -> huntTick(level, target);
            case REAP -> reapTick(level, target);
            case HOOK -> hookTick(level, target);
            case SPIN -> spinTick(level, target);
            case LEAP -> leapTick(level, target);
            case METEORS -> meteorTick(level, target);
            case SPLIT -> splitTick(level, target);
            case CRESCENT -> crescentTick(level, target);
            case PLUNGE -> plungeTick(level);
            case EXECUTE -> executeTick(level, target);
            case TEMPER -> temperTick(level, target);
            case BELLOWS -> bellowsTick(level, target);
            default -> setState(HUNT);
        }
    }

    // ---- The hunt: pick a move by range, crowd and cooldowns ----

    private void huntTick(ServerLevel level, @Nullable LivingEntity target) {
        // With no target, he idles, walks back when more than 6 blocks from home, and heals 1
        // health every 20 ticks until full.
        if (target == null) {
            if (state() != IDLE) setState(IDLE);
            if (this.home != null && distanceToSqr(Vec3.atBottomCenterOf(this.home)) > 6 * 6) {
                BigWalk.toward(this, this.home.getX() + 0.5, this.home.getY(), this.home.getZ() + 0.5, 0.8);
            }
            if (this.tickCount % 20 == 0 && getHealth() < getMaxHealth()) heal(1.0f);
            return;
        }
        if (state() == IDLE) setState(HUNT);
        getLookControl().setLookAt(target, 30, 30);
        // Edge-to-edge horizontal gap: centre distance minus both half-widths. For example,
        // centres 10 apart, his width 4 and the target's 0.6 give 10 − 2 − 0.3 = 7.7.
        double d = Math.sqrt(distanceToSqr(target.getX(), getY(), target.getZ()))
                - getBbWidth() * 0.5 - target.getBbWidth() * 0.5;
        boolean p2 = phase2();
        // During rest, he closes to 5 blocks, turning at most 6° a tick, and starts no move.
        if (this.rest > 0) {
            turnTo(target, 6f);
            if (d > 5) BigWalk.toward(this, target.getX(), target.getY(), target.getZ(), 0.6);
            else getNavigation().stop();
            return;
        }
        // The count of foes within 12 blocks. When it is above 1, bellows and spin skip their
        // random roll and start as soon as they are off cooldown and in range.
        int crowd = TitanFx.foes(this, 12).size();
        int move = -1;
        // The first branch whose range, cooldown and roll all pass wins, so the close-range moves
        // are checked first. The rolls repeat each tick: execute succeeds 1 in 6, or 1 in 4 in
        // phase two.
        if (d < 5.5 && this.executeCd <= 0 && this.random.nextInt(p2 ? 4 : 6) == 0) {
            move = EXECUTE;
        } else if (d < 6.5 && this.temperCd <= 0 && this.random.nextInt(3) == 0) {
            move = TEMPER;
        } else if (d < 10 && this.bellowsCd <= 0 && (crowd > 1 || this.random.nextInt(p2 ? 6 : 10) == 0)) {
            move = BELLOWS;
        } else if (d < 7 && this.spinCd <= 0 && (crowd > 1 || this.random.nextInt(5) == 0)) {
            move = SPIN;
        } else if (d < 7 && this.reapCd <= 0) {
            move = REAP;
        } else if (p2 && d > 4 && d < 22 && this.crescentCd <= 0 && this.random.nextInt(14) == 0) {
            move = CRESCENT;
        } else if (d > 5 && d < 13 && this.hookCd <= 0 && this.random.nextInt(8) == 0) {
            move = HOOK;
        } else if (d > 9 && d < 30 && this.leapCd <= 0 && this.random.nextInt(12) == 0) {
            move = LEAP;
        } else if (d > 6 && d < 28 && this.splitCd <= 0 && this.random.nextInt(24) == 0) {
            move = SPLIT;
        } else if (d > 7 && this.meteorCd <= 0 && this.random.nextInt(30) == 0) {
            move = METEORS;
        }
        // With no move chosen, he walks in while the gap is over 4, faster in phase two, and
        // otherwise stands and turns.
        if (move >= 0) {
            getNavigation().stop();
            begin((byte) move);
            return;
        }
        if (d > 4) BigWalk.toward(this, target.getX(), target.getY(), target.getZ(), p2 ? 1.2 : 1.0);
        else {
            getNavigation().stop();
            turnTo(target, 8f);
        }
    }

    /**
     * Clearing hooked here means each move starts with no pulled players. Phase two gives shorter
     * cooldowns. TEMPER also keeps REAP off for at least 30 ticks, so it cannot follow straight
     * after.
     */
    private void begin(byte s) {
        boolean p2 = phase2();
        setState(s);
        this.hooked.clear();
        switch (s) {
            case REAP -> this.reapCd = p2 ? 46 : 64;
            case HOOK -> this.hookCd = p2 ? 100 : 140;
            case SPIN -> this.spinCd = p2 ? 110 : 160;
            case LEAP -> this.leapCd = p2 ? 150 : 210;
            case METEORS -> this.meteorCd = p2 ? 320 : 460;
            case SPLIT -> this.splitCd = p2 ? 200 : 280;
            case CRESCENT -> this.crescentCd = 120;
            case EXECUTE -> this.executeCd = p2 ? 260 : 380;
            case TEMPER -> {
                this.temperCd = p2 ? 70 : 100;
                this.reapCd = Math.max(this.reapCd, 30);
            }
            case BELLOWS -> this.bellowsCd = p2 ? 220 : 320;
            default -> {
            }
        }
    }

    /**
     * The rest lasts 10–23 ticks in phase one and 4–11 in phase two.
     */
    private void done() {
        setState(HUNT);
        this.rest = phase2() ? 4 + this.random.nextInt(8) : 10 + this.random.nextInt(14);
    }

    // ---- Shared mechanics ----

    private void turnTo(@Nullable LivingEntity target, float maxDegrees) {
        // Turns at most maxDegrees per call. Targets within 0.01 block horizontally are ignored,
        // because atan2 has no useful heading there. Subtracting 90 turns the atan2 angle into an
        // entity yaw.
        if (target == null) return;
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        if (dx * dx + dz * dz < 1.0E-4) return;
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        float yaw = Mth.approachDegrees(getYRot(), want, maxDegrees);
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /**
     * Sets yaw, body and head together, so the spin shows no lag in the body turn.
     */
    private void setYaw(float yaw) {
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /**
     * Steps him forward by blocks, using move so collisions apply. It skips the step if the block
     * 2 further ahead, one above his feet, is solid, or if the ground at the landing point differs
     * from his feet by more than 2.5.
     */
    private void lunge(ServerLevel level, double blocks) {
        Vec3 f = TitanFx.facing(this);
        Vec3 obstacle = this.position().add(f.scale(blocks));
        BlockPos ahead = BlockPos.containing(obstacle.x + f.x * 2, getY() + 1, obstacle.z + f.z * 2);
        if (!level.getBlockState(ahead).getCollisionShape(level, ahead).isEmpty()) return;
        // Don't lunge where the ground drops or rises more than 2.5 blocks.
        if (Math.abs(TitanFx.groundY(level, obstacle.x, getY(), obstacle.z) - getY()) > 2.5) return;
        move(MoverType.SELF, new Vec3(f.x * blocks, 0, f.z * blocks));
    }

    /**
     * Phase two multiplies damage by 1.2, so 18 becomes 21.6.
     */
    private float dmg(float base) {
        return base * (phase2() ? 1.2f : 1.0f);
    }

    /**
     * Hits every foe inside the arc from a0 to a1 degrees, from forward out to reach, skipping
     * other Hefastos. It returns the number of strikes that landed. Players who are hit are added
     * to hooked, which HOOK's pull relies on.
     */
    private int swing(ServerLevel level, int salt, double a0, double a1, double forward, double reach, float damage,
                      double knockback, double lift) {
        int n = 0;
        for (LivingEntity e : TitanFx.arc(this, a0, a1, forward, reach, -1, 8.5,
                foe -> foe instanceof Hefastos)) {
            // A key already in struck means this salt has already hit this target in the current
            // state.
            if (!this.struck.add(new UUID(salt, e.getUUID().getLeastSignificantBits()))) continue;
            if (TitanFx.strike(this, e, dmg(damage), this.position(), knockback, lift, phase2() ? 5 : 0)) {
                n++;
                level.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY(0.6), e.getZ(), 12, 0.3, 0.4, 0.3, 0.3);
                if (e instanceof Player) this.hooked.add(e.getUUID());
            }
        }
        return n;
    }

    private void whoosh(float pitch) {
        this.playSound(UnderworldLords.TITAN_SWING.get(), 3.5f, pitch + this.random.nextFloat() * 0.1f);
    }

    // ======== REAP  (A) two cleaves and a smash ========

    private void reapTick(ServerLevel level, @Nullable LivingEntity target) {
        // Reap timeline: two cleaves at 12–13 and 22–23, a roar at 30, then the narrow smash at 49
        // that lays a rift along his facing. Turning is allowed only in the windows between
        // strikes.
        int t = this.stateTicks;
        if (t < 10) turnTo(target, 14);
        else if (t >= 15 && t < 20) turnTo(target, 10);
        else if (t >= 27 && t < 46) turnTo(target, 5);
        if (t >= 8 && t < 12) lunge(level, 0.4);
        if (t >= 44 && t < 49) lunge(level, 0.45);
        if (t == 8 || t == 19) whoosh(0.8f);
        if (t == 6 || t == 16 || t == 43) poise().glint(harpeAt(), false, 0);
        if (t == 30) this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 3.0f, 1.1f);
        if (t == 46) whoosh(0.6f);
        // Each cleave spans two ticks, and the shared salt keeps it to one hit per target.
        if (t == 12 || t == 13) swing(level, 1, -85, 85, 0.5, 8, 18, 0.9, 0.35);
        if (t == 22 || t == 23) swing(level, 2, -85, 85, 0.5, 8, 18, 0.6, 0.6);
        if (t == 49) {
            // The finisher: a smash forward paying out a rift of heat.
            Vec3 at = TitanFx.local(this, -0.6, 0, 5.0);
            swing(level, 3, -16, 16, 0.5, 10.5, 26, 0.5, 0.8);
            TitanFx.impact(level, at, 1.1f, false);
            this.rifts.add(new TitanFx.Rift(this, at, TitanFx.facing(this), 11, 2.0, 2.2, dmg(11), false));
            shake(1);
        }
        if (t >= REAP_TICKS) {
            // In phase two, with a target, a 1 in 3 roll chains straight into spin or hook, with
            // no rest.
            if (phase2() && target != null && this.random.nextInt(3) == 0) {
                begin(this.random.nextBoolean() ? SPIN : HOOK);
                return;
            }
            done();
        }
    }

    // ======== HOOK  (B) drag in, then rake the hooked ========

    private void hookTick(ServerLevel level, @Nullable LivingEntity target) {
        // The hook goes out at 16–17. Players it hits are pulled from 18 to 25, and the rake at
        // 30–31 punishes whoever is close.
        int t = this.stateTicks;
        if (t < 12) turnTo(target, 15);
        if (t == 10) whoosh(0.7f);
        if (t == 11) poise().glint(harpeAt(), false, 0);
        if (t == 24) poise().glint(TitanFx.local(this, 0, 2, 3.0), true, 10);
        if (t >= 12 && t < 17) lunge(level, 1.0);
        // The hook goes out; players it hits are pulled in afterwards.
        if (t == 16 || t == 17) {
            if (swing(level, 4, -100, 70, 1.5, 10, 14, 0, 0.2) > 0) {
                this.playSound(UnderworldLords.TITAN_HOOK.get(), 3.0f, 0.9f);
            }
        }
        // The pull: drawn toward the harpe's anchor point out front.
        if (t > 17 && t <= 25) {
            Vec3 anchor = TitanFx.local(this, 0, 0, 3.4);
            for (UUID id : this.hooked) {
                Entity e = level.getEntity(id);
                if (e instanceof LivingEntity hookedLe && hookedLe.isAlive()) {
                    Vec3 to = anchor.subtract(hookedLe.position());
                    // Targets within 1 block of the anchor are left alone. Otherwise the velocity
                    // is 0.32 of the gap plus 0.12 lift, so a target 6 blocks off moves about 1.9
                    // blocks a tick.
                    if (to.lengthSqr() < 1.0) continue;
                    hookedLe.setDeltaMovement(to.scale(0.32).add(0, 0.12, 0));
                    hookedLe.syncVelocity = true;
                }
            }
        }
        if (t == 28) this.playSound(UnderworldLords.TITAN_SWING.get(), 2.5f, 1.2f);
        // Uses its own salt of 5, so the rake can hit targets the hook already struck.
        if (t == 30 || t == 31) {
            for (LivingEntity e : TitanFx.arc(this, -60, 60, 0, 5.5, -1, 6,
                    foe -> foe instanceof Hefastos)) {
                if (!this.struck.add(new UUID(5, e.getUUID().getLeastSignificantBits()))) continue;
                // Hooked targets take 22 base damage instead of 14.
                if (TitanFx.strike(this, e, dmg(14 + (this.hooked.contains(e.getUUID()) ? 8 : 0)),
                        this.position(), 1.4, 0.9, 0)) {
                    TitanFx.impact(level, e.position(), 0.5f, false);
                }
            }
            shake(0);
        }
        if (t >= HOOK_TICKS) done();
    }

    // ======== SPIN  (C) three full-circle sweeps ========

    private void spinTick(ServerLevel level, @Nullable LivingEntity target) {
        // From tick 12 to 31 he turns 27° a tick, 540° in all. The full-circle swings at 16, 23
        // and 30 each hit once. He drifts 0.18 blocks a tick toward a target more than 3 blocks
        // away.
        int t = this.stateTicks;
        if (t < 12) turnTo(target, 12);
        if (t == 8) poise().glint(harpeAt(), true, 26);
        if (t >= 12 && t < 32) {
            setYaw(getYRot() - 27f);
            if (target != null && distanceToSqr(target) > 9) {
                Vec3 pull = target.position().subtract(this.position()).multiply(1, 0, 1).normalize().scale(0.18);
                move(MoverType.SELF, pull);
            }
            // The harpe burns a ring in the air as it turns: fire trail.
            Vec3 tip = TitanFx.local(this, -6.0, 2.5, 1.0);
            level.sendParticles(phase2() ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
                    tip.x, tip.y, tip.z, 6, 0.4, 0.4, 0.4, 0.02);
            if (phase2()) level.sendParticles(Underworld.EMBER.get(), tip.x, tip.y, tip.z, 4, 0.5, 0.3, 0.5, 0.05);
        }
        if (t == 13 || t == 20 || t == 27) whoosh(0.9f);
        if (t == 16) swing(level, 6, -180, 180, 0, 8.5, 15, 1.2, 0.4);
        if (t == 23) swing(level, 7, -180, 180, 0, 8.5, 15, 1.2, 0.4);
        if (t == 30) swing(level, 8, -180, 180, 0, 8.5, 15, 1.6, 0.6);
        // A 180° limit snaps him to face the target from any angle.
        if (t == 34) turnTo(target, 180);
        if (t >= SPIN_TICKS) done();
    }

    // ======== LEAP  (D) jump to where the target is heading ========

    private void leapTick(ServerLevel level, @Nullable LivingEntity target) {
        // Wind-up to 14, airborne from 15 to 34 on a computed arc, then the landing slam and a
        // long rift at 34. He recovers until LEAP_TICKS.
        int t = this.stateTicks;
        if (t < 14) turnTo(target, 15);
        if (t == 10) this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 4.0f, 0.9f);
        if (t == 12) poise().glint(harpeAt(), true, 26);
        // At wind-up's end we fix the footfall — wherever the runner is going.
        if (t == 14) {
            // Aims where the target's current velocity would carry it in 8 ticks. With no target,
            // he aims 12 blocks straight ahead.
            Vec3 aim = target == null ? TitanFx.local(this, 0, 0, 12)
                    : target.position().add(target.getDeltaMovement().scale(8));
            Vec3 toAim = aim.subtract(position()).multiply(1, 0, 1);
            // A distance of 20 lands him 16 blocks out. Anything at 4 or less, the clamped minimum
            // being 3, keeps him in place. A zero heading falls back to his facing.
            double dist = Mth.clamp(toAim.length(), 3, 28);
            Vec3 dir = toAim.lengthSqr() < 1.0E-4 ? TitanFx.facing(this) : toAim.normalize();
            // Land 4 blocks short of the aim point.
            Vec3 landing = position().add(dir.scale(Math.max(0, dist - 4.0)));
            landing = new Vec3(landing.x, TitanFx.groundY(level, landing.x, getY() + 2.0, landing.z), landing.z);
            this.leapFrom = position();
            this.leapTo = landing;
            // Arc height: a full jump under open sky, a low hop under a ceiling.
            int room = 0;
            BlockPos col = BlockPos.containing(getX(), getY() + 10, getZ());
            while (room < 10 && level.getBlockState(col.above(room)).getCollisionShape(level, col.above(room)).isEmpty()) {
                room++;
            }
            this.leapApex = Math.max(1.5, room - 0.5);
            this.playSound(UnderworldLords.TITAN_SWING.get(), 3.0f, 0.5f);
            TitanFx.impact(level, position(), 0.7f, false);
        }
        if (t > 14 && t <= 34) {
            // The height 4·apex·p(1−p) peaks at the apex at p 0.5, tick 24. With apex 9.5 he is
            // then 9.5 above the straight line from start to landing.
            double pct = (t - 14) / 20.0;
            Vec3 p = this.leapFrom.lerp(this.leapTo, pct).add(0, this.leapApex * 4 * pct * (1 - pct), 0);
            this.setPos(p.x, p.y, p.z);
            this.setDeltaMovement(Vec3.ZERO);
            turnTo(target, 4f);
            if (t % 3 == 0) level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 4, getZ(), 4, 1.0, 1.5, 1.0, 0.02);
        }
        if (t == 34) {
            Vec3 land = TitanFx.local(this, -0.5, 0, 4.5);
            swing(level, 9, -180, 180, 0, 6.5, 28, 1.4, 1.0);
            TitanFx.impact(level, land, 1.8f, false);
            this.playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 6.0f, 0.8f);
            this.rifts.add(new TitanFx.Rift(this, land, TitanFx.facing(this), 16, 1.6, 2.6, dmg(14), false));
            shake(2);
            // Fall distance is reset so the set positions do not turn the landing into fall
            // damage.
            this.fallDistance = 0;
        }
        if (t >= LEAP_TICKS) done();
    }

    // ======== METEORS  (E) a meteor barrage on the foes ========

    private void meteorTick(ServerLevel level, @Nullable LivingEntity target) {
        // The barrage itself runs in tickMeteors. This state only sets the count at tick 29, 10
        // meteors or 16 in phase two.
        int t = this.stateTicks;
        if (t < 24) turnTo(target, 8);
        if (t == 14) {
            this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 6.0f, 0.65f);
            poise().glint(position().add(0, 13, 0), true, 10);
        }
        // The flash overhead.
        if (t == 16) {
            Vec3 top = position().add(0, 14, 0);
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), top.x, top.y, top.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.FLAME, top.x, top.y, top.z, 60, 0.5, 2.0, 0.5, 0.2);
            shake(0);
        }
        if (t == 29) {
            whoosh(0.6f);
            this.meteorsLeft = phase2() ? 16 : 10;
            this.meteorGap = 0;
        }
        if (t >= METEOR_TICKS) done();
    }

    /**
     * Runs every AI step, whatever the state. The gap starts at 0 and is decremented first, so the
     * first meteor falls on the next step, and later ones come 4–8 ticks apart. With no foes
     * within 48 blocks, the rest are cancelled.
     */
    private void tickMeteors(ServerLevel level) {
        if (this.meteorsLeft <= 0) return;
        if (--this.meteorGap > 0) return;
        List<? extends LivingEntity> foes = TitanFx.foes(this, 48);
        if (foes.isEmpty()) {
            this.meteorsLeft = 0;
            return;
        }
        Player p = (Player) foes.get(this.random.nextInt(foes.size()));
        // The first one is on the mark; the rest scatter around it.
        double scatter = this.meteorsLeft == (phase2() ? 16 : 10) ? 0 : 2.0 + this.random.nextDouble() * 7.0;
        double a = this.random.nextDouble() * Math.PI * 2;
        Vec3 mark = p.position().add(p.getDeltaMovement().scale(18)).add(Math.cos(a) * scatter, 0, Math.sin(a) * scatter);
        TitanFx.meteor(level, this, mark, 1.0f + this.random.nextFloat() * (phase2() ? 1.2f : 0.8f), 26, dmg(16), false);
        this.meteorsLeft--;
        this.meteorGap = 4 + this.random.nextInt(5);
    }

    // ======== SPLIT  (F) a long erupting rift toward the target ========

    private void splitTick(ServerLevel level, @Nullable LivingEntity target) {
        int t = this.stateTicks;
        if (t < 14) turnTo(target, 10);
        else if (t < 18) turnTo(target, 4);
        if (t == 6) this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 4.0f, 0.8f);
        if (t == 13) poise().glint(harpeAt(), true, 10);
        if (t == 16) whoosh(0.55f);
        if (t == 19) {
            Vec3 crack = TitanFx.local(this, -0.4, 0, 4.4);
            swing(level, 10, -30, 30, 0, 6.5, 20, 0.6, 0.8);
            TitanFx.impact(level, crack, 1.4f, false);
            this.playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 6.0f, 0.7f);
            // Heads from the crack point to the target on the flat. If that gives a near-zero
            // vector, such as with the target straight above the crack, his facing is used.
            this.splitDir = target == null ? TitanFx.facing(this)
                    : target.position().subtract(crack).multiply(1, 0, 1).normalize();
            if (this.splitDir.lengthSqr() < 0.5) this.splitDir = TitanFx.facing(this);
            this.rifts.add(new TitanFx.Rift(this, crack, this.splitDir, 28, 1.15, 3.0, dmg(15), false).erupting(30));
            if (phase2()) {
                for (int s = -1; s <= 1; s += 2) {
                    // In phase two, two shorter rifts fan out 0.45 rad to each side of the main
                    // one.
                    Vec3 f = this.splitDir.yRot(s * 0.45f);
                    this.rifts.add(new TitanFx.Rift(this, crack, f, 18, 1.0, 2.2, dmg(12), false).erupting(28));
                }
            }
            shake(1);
        }
        if (t == 49) {
            this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 5.0f, 0.9f);
            shake(2);
        }
        if (t >= SPLIT_TICKS) done();
    }

    // ======== CRESCENT  (G) two swings, each throwing a fire wave ========

    private void crescentTick(ServerLevel level, @Nullable LivingEntity target) {
        int t = this.stateTicks;
        if (t < 6) turnTo(target, 15);
        else if (t >= 10 && t < 17) turnTo(target, 12);
        if (t == 5 || t == 16) whoosh(1.0f);
        if (t == 3 || t == 14) poise().glint(harpeAt(), false, 0);
        if (t == 8 || t == 19) {
            // Each swing sends a fire wave out, angled slightly to its side.
            swing(level, t == 8 ? 11 : 12, -85, 85, 0, 7.5, 14, 0.8, 0.3);
            Vec3 f = TitanFx.facing(this).yRot((t == 8 ? -1 : 1) * 0.12f);
            this.waves.add(new TitanFx.FireWave(this, TitanFx.local(this, 0, 0, 3.0), f, 0.95, 3.6, dmg(14), 34));
            this.playSound(UnderworldLords.HEFASTOS_ERUPT.get(), 3.0f, 1.2f);
        }
        if (t >= CRESCENT_TICKS) done();
    }

    // ======== PLUNGE  (H) the move into phase two ========

    private void plungeTick(ServerLevel level) {
        // He cannot be damaged in this state. The impact is at 38, the crater burns from 39 to 99,
        // and the phase flips at 100.
        int t = this.stateTicks;
        Vec3 point = TitanFx.local(this, -0.6, 0, 3.6);
        if (t == 38) {
            TitanFx.impact(level, point, 1.6f, false);
            this.playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 6.0f, 0.6f);
            shake(1);
        }
        // The crater burns while the blade is in the ground.
        if (t > 38 && t < 100 && t % 4 == 0) {
            level.sendParticles(ParticleTypes.LAVA, point.x, getY() + 0.2, point.z, 4, 0.8, 0.1, 0.8, 0);
            level.sendParticles(ParticleTypes.FLAME, point.x, getY() + 0.5, point.z, 14, 0.6, 0.6, 0.6, 0.06);
        }
        // Phase two begins: a flash, embers and six rifts in a ring.
        if (t == 100) {
            this.entityData.set(DATA_PHASE, (byte) 2);
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), point.x, getY() + 3, point.z, 1, 0, 0, 0, 0);
            level.sendParticles(Underworld.EMBER.get(), point.x, getY() + 2, point.z, 160, 2.0, 3.0, 2.0, 0.25);
            this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 7.0f, 0.7f);
            for (int i = 0; i < 6; i++) {
                // Six headings π/3 apart, one every 60°, starting from his facing.
                Vec3 dir = TitanFx.facing(this).yRot((float) (i * Math.PI / 3.0));
                this.rifts.add(new TitanFx.Rift(this, point, dir, 14, 1.4, 2.2, 12, false));
            }
            shake(2);
        }
        // Zeroing the crescent cooldown makes the new phase-two wave move available straight away.
        if (t >= PLUNGE_TICKS) {
            done();
            this.crescentCd = 0;
        }
    }

    // ======== EXECUTE  (J) grab, hold, hurl ========

    private void executeTick(ServerLevel level, @Nullable LivingEntity target) {
        // Claw sweep from 12 to 15, a lift along a smoothstep curve, a burning hit at 46 and the
        // hurl at 60. A miss ends the move at 26.
        int t = this.stateTicks;
        if (t < 10) turnTo(target, 15);
        if (t == 6) poise().glint(TitanFx.local(this, 1.4, 4.0, 3.0), true, 12);
        if (t == 8) whoosh(0.9f);
        if (t >= 9 && t < 13) lunge(level, 0.6);
        // The claw sweep: lifts what it catches.
        if (t >= 12 && t <= 15 && this.grabbed == null) {
            for (LivingEntity e : TitanFx.arc(this, -60, 5, 0.5, 6, -1, 6.5,
                    foe -> foe instanceof Hefastos)) {
                // Non-player targets 3 or more blocks tall cannot be grabbed. The loop stops at
                // the first grab.
                if (!(e instanceof Player) && e.getBbHeight() >= 3) continue;
                this.grabbed = e.getUUID();
                e.hurt(damageSources().mobAttack(this), dmg(6));
                this.playSound(UnderworldLords.TITAN_GRAB.get(), 3.0f, 0.9f);
                break;
            }
        }
        // Resolved again every tick. A victim that is gone or dead clears grabbed, which sends a
        // miss back to hunting at 26.
        LivingEntity victim = this.grabbed == null ? null
                : level.getEntity(this.grabbed) instanceof LivingEntity le && le.isAlive() ? le : null;
        if (this.grabbed != null && victim == null) this.grabbed = null;
        if (t == 26 && victim == null) {
            done();
            return;
        }
        if (victim != null) {
            // Smoothstep e = 3p² − 2p³ eases the lift. At t 22.5, p is 0.5 and e is 0.5, giving
            // the local point (−1.35, 5.8, 3.8).
            double pct = Mth.clamp((t - 15) / 15.0, 0, 1);
            double e = pct * pct * (3 - 2 * pct);
            Vec3 local = TitanFx.local(this, Mth.lerp(e, -1.6, -1.1), Mth.lerp(e, 4.0, 7.6), Mth.lerp(e, 4.2, 3.4));
            if (t >= 30 && t < 60) local = local.add(0, Math.sin(t * 1.3) * 0.05, 0);
            if (t < 60) TitanFx.hold(victim, local);
            if (t == 40) this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 3.0f, 1.2f);
            if (t == 46) {
                // Clearing the hurt cooldown lets this hit land soon after the grab damage.
                victim.invulnerableTime = 0;
                victim.hurt(damageSources().mobAttack(this), dmg(24));
                victim.igniteForSeconds(6);
                level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY(0.5), victim.getZ(), 30, 0.3, 0.3, 0.3, 0.5);
                level.sendParticles(ParticleTypes.FLAME, victim.getX(), victim.getY(0.5), victim.getZ(), 30, 0.3, 0.3, 0.3, 0.1);
                this.playSound(UnderworldLords.TITAN_IMPACT.get(), 3.0f, 1.4f);
                shake(0);
            }
            if (t == 60) release(level, true);
        }
        if (t >= EXECUTE_TICKS) done();
    }

    /**
     * Releases with a 6-damage throw, 1.7 forward and 0.55 up, when hurl is set. A plain release
     * only zeroes fall distance and syncs velocity. Phase change, reeling and death use the plain
     * release.
     */
    private void release(ServerLevel level, boolean hurl) {
        if (this.grabbed == null) return;
        Entity e = level.getEntity(this.grabbed);
        if (e instanceof LivingEntity le && le.isAlive()) {
            Vec3 f = TitanFx.facing(this);
            if (hurl) {
                le.invulnerableTime = 0;
                le.hurt(damageSources().mobAttack(this), dmg(6));
                le.setDeltaMovement(f.x * 1.7, 0.55, f.z * 1.7);
            }
            le.syncVelocity = true;
            le.fallDistance = 0;
        }
        this.grabbed = null;
    }

    /**
     * The blade point used for warning glints.
     */
    private Vec3 harpeAt() {
        return TitanFx.local(this, -2.2, 5.5, 3.2);
    }

    // ======== TEMPER  (K) two cleaves, a chop and a thrust ========

    private void temperTick(ServerLevel level, @Nullable LivingEntity target) {
        int t = this.stateTicks;
        // He may turn only between strikes: before 8, 14–16, 25–27 and 36–38.
        if (t < 8 || t > 13 && t < 17 || t > 24 && t < 28 || t > 35 && t < 39) {
            turnTo(target, 14);
        }
        if (t == 4 || t == 14 || t == 25 || t == 36) poise().glint(harpeAt(), false, 0);
        if (t == 8 || t == 18) whoosh(0.85f);
        if (t == 29) whoosh(0.65f);
        if (t >= 8 && t < 11) lunge(level, 0.3);
        if (t == 10 || t == 11) swing(level, 21, -85, 85, 0.5, 8, 15, 0.8, 0.3);
        if (t == 20 || t == 21) swing(level, 22, -85, 85, 0.5, 8, 15, 0.8, 0.3);
        if (t == 31) {
            Vec3 crack = TitanFx.local(this, -0.5, 0, 5);
            swing(level, 23, -20, 20, 0.5, 10, 20, 0.5, 0.7);
            TitanFx.impact(level, crack, 0.9f, false);
            shake(0);
        }
        if (t >= 39 && t < 43) lunge(level, 0.7);
        if (t == 40) this.playSound(UnderworldLords.TITAN_SWING.get(), 3.5f, 1.3f);
        // The closing thrust.
        if ((t == 42 || t == 43) && swing(level, 24, -15, 15, 0.5, 11, 22, 1.6, 0.5) > 0) {
            this.playSound(UnderworldLords.TITAN_IMPACT.get(), 3.0f, 1.2f);
        }
        if (t >= TEMPER_TICKS) done();
    }

    // ======== BELLOWS  (L) a slam and three rings of heat ========

    private void bellowsTick(ServerLevel level, @Nullable LivingEntity target) {
        // Slam at 18, then three ground shockwaves from the stomp point at 22, 34 and 46.
        int t = this.stateTicks;
        if (t < 12) turnTo(target, 10);
        if (t == 4) this.playSound(UnderworldLords.HEFASTOS_ROAR.get(), 5.0f, 0.7f);
        if (t == 12) poise().glint(position().add(0, 11, 0), true, 44);
        Vec3 stomp = TitanFx.local(this, -0.4, 0, 4.0);
        if (t == 18) {
            swing(level, 25, -40, 40, 0, 6.5, 18, 0.8, 0.8);
            TitanFx.impact(level, stomp, 1.4f, false);
            this.playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 6.0f, 0.75f);
            shake(1);
        }
        // Fire and embers keep rising from the slam point.
        if (t > 18 && t < 52 && t % 2 == 0) {
            level.sendParticles(ParticleTypes.FLAME, stomp.x, getY() + 0.4, stomp.z, 10, 0.8, 0.3, 0.8, 0.05);
            level.sendParticles(Underworld.EMBER.get(), stomp.x, getY() + 0.6, stomp.z, 6, 1.0, 0.4, 1.0, 0.06);
        }
        // Three tremors: each a wider, faster ring of heat walking out from the slam.
        if (t == 22 || t == 34 || t == 46) {
            // ring is 0, 1 or 2. The values passed grow from 14 to 20 to 26 and from 0.9 to 1.05
            // to 1.2, and the sound pitch rises from 0.8 to 0.95 to 1.1.
            int ring = (t - 22) / 12;
            Shockwave.startMob(level, stomp, this, 14 + ring * 6.0, 0.9 + ring * 0.15, dmg(13), dmg(6),
                    0.8, 0.9, false, 1);
            this.playSound(UnderworldLords.HEFASTOS_ERUPT.get(), 4.0f, 0.8f + ring * 0.15f);
            shake(0);
        }
        if (t >= BELLOWS_TICKS) done();
    }

    // ======== Hurt / death ========

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is ignored while rising and during the plunge. A player's hit takes his aggro
        // only after the intro, when he has no target.
        if (!Double.isNaN(this.riseFrom) || state() == PLUNGE) return false;
        if (source.getEntity() instanceof Player p && !inIntro() && getTarget() == null) setTarget(p);
        return super.hurtServer(level, source, amount);
    }

    @Override
    public boolean debugMove(String name, Player by) {
        // Refused during the intro, reeling, the rise and the plunge. Otherwise it targets the
        // requesting player and starts the named move through begin, cooldowns included.
        if (inIntro() || reeling() || !Double.isNaN(this.riseFrom) || state() == PLUNGE) return false;
        setTarget(by);
        int action = switch (name) {
            case "reap" -> REAP;
            case "hook" -> HOOK;
            case "spin" -> SPIN;
            case "leap" -> LEAP;
            case "meteors" -> METEORS;
            case "split" -> SPLIT;
            case "crescent" -> CRESCENT;
            case "execute" -> EXECUTE;
            case "temper" -> TEMPER;
            case "bellows" -> BELLOWS;
            default -> -1;
        };
        if (action < 0) return false;
        getNavigation().stop();
        begin((byte) action);
        return true;
    }

    /** Staggered: let go of anything held and drop back to hunting. */
    @Override
    public void onReel(int closes) {
        // Any held victim is dropped without a hurl. Moves go back to HUNT with no rest, while
        // PLUNGE, RISING and IDLE are left as they are.
        if (this.level() instanceof ServerLevel level) release(level, false);
        byte s = state();
        if (s != PLUNGE && s != RISING && s != IDLE) {
            setState(HUNT);
            this.rest = 0;
        }
        getNavigation().stop();
    }

    @Override
    public boolean mayRage() {
        return false;
    }

    @Override
    protected void deathTick(int t) {
        if (!(this.level() instanceof ServerLevel level)) return;
        if (t == 1) {
            this.playSound(UnderworldLords.HEFASTOS_DEATH.get(), 6.0f, 0.9f);
            release(level, false);
        }
        if (t == 70) {
            // He falls, and the fall shakes the ground.
            TitanFx.impact(level, position(), 1.6f, false);
            shake(1);
        }
        if (t % 4 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 4, getZ(), 4, 1.6, 2.4, 1.6, 0.03);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 5, getZ(), 3, 1.6, 2.0, 1.6, 0.02);
        }
    }

    @Override
    protected void deathEnded(ServerLevel level) {
        level.sendParticles(Underworld.EMBER.get(), getX(), getY() + 4, getZ(), 200, 2.5, 4.0, 2.5, 0.15);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 4, getZ(), 100, 2.5, 4.0, 2.5, 0.06);
        GreatAnvilBlockEntity.bossDied(level, this);
        LordsQuest.hefastosFell(level, this);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(64))) {
            p.sendOverlayMessage(Component.translatable("aoso.hefastos.slain").withStyle(ChatFormatting.GOLD));
        }
    }

    @Override
    public void die(DamageSource source) {
        // Clears the bar, cancels queued meteors and drops fire waves once he dies.
        super.die(source);
        this.bossBar.setProgress(0);
        this.bossBar.clear();
        this.meteorsLeft = 0;
        this.waves.clear();
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // The bar belongs to the server, so only the server clears it.
        if (!this.level().isClientSide()) this.bossBar.clear();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        this.bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        this.bossBar.setName(getDisplayName());
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        return false;
    }

    @Override
    public boolean canTeleport(Level from, Level to) {
        return false;
    }

    // ---- NBT ----

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The super data and this tag are written separately. Only phase2Done, home and quest are
        // saved.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        tag.putBoolean("Phase2", this.phase2Done);
        if (this.home != null) tag.put("Home", NbtUtils.writeBlockPos(this.home));
        tag.putBoolean("Quest", this.quest);
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The rise, the current move and cooldowns are not restored. The state is forced to HUNT,
        // and riseFrom stays NaN.
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        this.phase2Done = tag.getBooleanOr("Phase2", false);
        // Restores the synced phase so a reloaded phase-two boss keeps his phase-two behaviour.
        if (this.phase2Done) this.entityData.set(DATA_PHASE, (byte) 2);
        NbtUtils.readBlockPos(tag, "Home").ifPresent(p -> this.home = p);
        this.quest = tag.getBooleanOr("Quest", false);
        if (hasCustomName()) this.bossBar.setName(getDisplayName());
        // Resets the listed base attributes to the values in createAttributes. Max health is not
        // on the list.
        AttributeSupplier checked = createAttributes().build();
        for (Holder<Attribute> a : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.MOVEMENT_SPEED,
                Attributes.ATTACK_DAMAGE, Attributes.STEP_HEIGHT, Attributes.FOLLOW_RANGE,
                Attributes.SAFE_FALL_DISTANCE)) {
            AttributeInstance instance = getAttribute(a);
            if (instance != null) instance.setBaseValue(checked.getBaseValue(a));
        }
        setState(HUNT);
    }

    // ---- Sound ----

    @Override
    protected SoundEvent getAmbientSound() {
        return UnderworldLords.HEFASTOS_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // He makes an ambient sound at most every 200 ticks.
        return 200;
    }

    @Override
    public float getVoicePitch() {
        // A voice pitch of 0.75–0.85.
        return 0.75f + this.random.nextFloat() * 0.1f;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return UnderworldLords.HEFASTOS_HURT.get();
    }

    @Override
    @Nullable
    protected SoundEvent getDeathSound() {
        // Returns no death sound, because deathTick plays its own at tick 1.
        return null;
    }

    @Override
    protected float getSoundVolume() {
        return 3.5f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Each step also kicks up dust, on the server only.
        this.playSound(UnderworldLords.TITAN_STEP.get(), 2.6f, 0.8f + this.random.nextFloat() * 0.15f);
        if (this.level() instanceof ServerLevel level) TitanFx.dust(level, position(), 10, 1.2, 0.05);
    }
}
