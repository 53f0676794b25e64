/*
 * Runs a two-phase chained boss on the server and keeps its animation timers on the client. aiStep
 * is the hub: each server tick it counts down the move cooldowns, retargets every 20 ticks, fires
 * due ground marks and any pending counter-lash, then dispatches on the synced state byte to one
 * per-state tick method. Moves are started from huntTick or debugMove through setState and end
 * when stateTicks reach their length, all returning to HUNT except PULL, which ends in STAGGER.
 * hurtServer and foresee decide whether a blow lands or is sidestepped by teleport, and reaching
 * half health, or a killing blow before then, goes through startTaut into the TAUT state, whose
 * tick raises the synced taut flag that unlocks pull, echo and cross. Synced fields carry state,
 * foresight, taut, home, hooked entity and pull anchor to clients, where clientTick restarts its
 * state counter on each change and times the laugh.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.item.weapon.Shockwave;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Chained Smile: a chained boss that foresees blows and slips out of them.
 *
 * <p>Two phases. At half health his chains go taut to four anchors around his
 * home, which unlocks the pull, echo and cross moves.</p>
 */
public class ChainedSmile extends AosoBoss {

    /**
     * State codes held in the synced DATA_STATE byte; aiStep dispatches on them and clientTick
     * passes them to the animation clock, so each value must stay distinct and fit in a byte.
     */
    public static final byte IDLE    = 0;
    /**
     * HUNT is the only state in which busy() is false and the only one in which huntTick picks a
     * move or the counter-lash can start.
     */
    public static final byte HUNT    = 1;
    public static final byte LASH    = 2; // a chain sweep across the front
    public static final byte GRASP   = 3; // chains rise where the prey is heading
    public static final byte HOOK    = 4; // spear the prey and drag it to his jaws
    public static final byte SLIP    = 5; // vanish and reappear beside the prey
    public static final byte TAUT    = 6; // phase 2 transition
    public static final byte PULL    = 7; // swing around an anchor, sweeping the chain
    public static final byte ECHO    = 8; // appear behind the prey, then bite
    public static final byte STAGGER = 9; // open after a pull, takes extra damage
    public static final byte FLAIL   = 10; // three-part chain flail
    public static final byte CROSS   = 11; // chains from the anchors slam down in two pairs

    /**
     * Also enforced as a floor on the base max-health attribute when the entity is loaded.
     */
    public static final double MAX_HEALTH = 1400.0;
    /**
     * Used both as the follow-range attribute and as the radius chooseTarget searches for players.
     */
    public static final double SIGHT = 48.0;

    // ---- Tuning --------------------------------------------------------------

    public static final double ANCHOR_R = 15.0; // how far out the four anchors sit
    /**
     * Returned to the base class through introTicks and deathTicks; introTick and deathTick time
     * their sounds against these lengths.
     */
    public static final int INTRO_TICKS = 220;
    public static final int DEATH_TICKS = 220;
    /**
     * Length of the TAUT state in tautTick and also the length passed to the phase-two cutscene,
     * so the scene and the state end together.
     */
    public static final int TAUT_TICKS   = 170;

    /**
     * The lash lands on tick LASH_HIT; facing keeps tracking the target up to LASH_HIT - 4, that
     * is tick 8, so the last four ticks of wind-up are committed.
     */
    public static final int LASH_TICKS  = 26;
    public static final int LASH_HIT    = 12;
    /**
     * GRASP only faces the prey for this long; the damage comes from the marks queued by foretell,
     * which keep firing on their own clock after the state ends.
     */
    public static final int GRASP_TICKS = 40;
    /**
     * Hard end of the hook: the hooked id and any scheduled bite are cleared here whatever stage
     * the reel reached.
     */
    public static final int HOOK_TICKS  = 50;
    /**
     * The teleport happens on tick 8, halfway through.
     */
    public static final int SLIP_TICKS  = 16;

    /**
     * The swing runs from tick 6 to 6 + PULL_SWING = 32, leaving two ticks before the boss drops
     * into STAGGER at 34.
     */
    public static final int PULL_TICKS   = 34;
    public static final int PULL_SWING   = 26; // ticks moving through the rim arc
    /**
     * The teleport lands on tick 18 and the lunge runs from tick 24 to 31, all inside these 40
     * ticks.
     */
    public static final int ECHO_TICKS   = 40;
    /**
     * While staggered, hurtServer multiplies incoming damage by 1.5.
     */
    public static final int STAGGER_TICKS = 50;
    /**
     * Blows land on ticks 11 and 22, spinning rounds on ticks 31, 34 and 37.
     */
    public static final int FLAIL_TICKS  = 46;
    /**
     * crossTick tests the literal ticks 22, 38 and 54, which equal these values.
     */
    public static final int CROSS_TICKS  = 54;
    public static final int CROSS_HIT1   = 22;
    public static final int CROSS_HIT2   = 38;

    /**
     * Dust colours shared by the server effects and the client wisps; SHADOW marks tells,
     * teleports and afterimages, ECHO_RED the echo figure and cross lines.
     */
    static final DustParticleOptions SHADOW = new DustParticleOptions(Nbt.rgb(new Vector3f(0.04f, 0.03f, 0.04f)), 1.3f);
    static final DustParticleOptions IRON = new DustParticleOptions(Nbt.rgb(new Vector3f(0.55f, 0.55f, 0.56f)), 0.9f);
    static final DustParticleOptions ECHO_RED = new DustParticleOptions(Nbt.rgb(new Vector3f(0.75f, 0.05f, 0.06f)), 1.1f);
    static final DustParticleOptions BLOOD = new DustParticleOptions(Nbt.rgb(new Vector3f(0.55f, 0.02f, 0.04f)), 1.3f);

    // ---- Synced data --------------------------------------------------------

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(ChainedSmile.class, EntityDataSerializers.BYTE);
    /**
     * True while foresight is ready; defaults to true, and clients start the laugh on a
     * true-to-false change.
     */
    private static final EntityDataAccessor<Boolean> DATA_KNOWS =
            SynchedEntityData.defineId(ChainedSmile.class, EntityDataSerializers.BOOLEAN);
    /**
     * Raised on tick 30 of the TAUT state and saved with the entity; it gates the phase-two moves,
     * the anchor shadows, the wider culling box and the client's ground trail.
     */
    private static final EntityDataAccessor<Boolean> DATA_TAUT =
            SynchedEntityData.defineId(ChainedSmile.class, EntityDataSerializers.BOOLEAN);
    /**
     * BlockPos.ZERO means unset: aiStep replaces it with the boss's block position on his first
     * server tick, and every anchor is placed around it.
     */
    private static final EntityDataAccessor<BlockPos> DATA_HOME =
            SynchedEntityData.defineId(ChainedSmile.class, EntityDataSerializers.BLOCK_POS);
    /** Entity id currently hooked, or -1. */
    private static final EntityDataAccessor<Integer> DATA_HOOKED =
            SynchedEntityData.defineId(ChainedSmile.class, EntityDataSerializers.INT);
    /** Anchor index the boss swings from, or -1. */
    private static final EntityDataAccessor<Integer> DATA_PULLER =
            SynchedEntityData.defineId(ChainedSmile.class, EntityDataSerializers.INT);

    // ---- Server state --------------------------------------------------------

    @Nullable private UUID prey;
    /**
     * Zeroed by setState on every change and incremented once at the top of aiStep, so a state
     * entered during dispatch first sees 1 next tick; a lash started by the counter before
     * dispatch sees 0 the same tick.
     */
    private int stateTicks;
    /** Foresight lockout; while it runs he cannot foresee blows. */
    private int foresightCd;
    /**
     * Move cooldowns in ticks; the starting values delay each move after spawn, and aiStep lowers
     * them by cdStep() per tick, clamped at zero.
     */
    private int lashCd = 20, graspCd = 60, hookCd = 80, slipCd = 100, pullCd = 60, echoCd = 120;
    private int crossCd = 80;
    /**
     * Ticks in HUNT with no valid prey; past 200 the boss falls back to IDLE.
     */
    private int lostTicks;
    /** Counts messages sent, to cap the chatter. */
    private int msgKnow;
    /**
     * Only the first two cross moves announce themselves to nearby players.
     */
    private int msgCross;
    /** Ticks until the counter-lash after a foreseen blow, or -1. */
    private int counterIn = -1;
    /** Ticks to wait in the hunt before choosing the next move. */
    private int restTicks;

    /** A chain that rises from the ground at a set time. */
    private record Mark(Vec3 at, long when) {}
    /**
     * Grasp chains waiting to rise, each with its game time; tickMarks fires and removes them,
     * startTaut and die clear them.
     */
    private final List<Mark> marks = new ArrayList<>();
    /**
     * Entity ids already struck in the current pull, so each is hit at most once per swing;
     * cleared in startPull.
     */
    private final Set<Integer> pullHit = new HashSet<>();
    @Nullable private Vec3 echoAt;
    /** Direction of the current lash. */
    @Nullable private Vec3 lashDir;
    /**
     * Radius and start and end angles in radians of the current swing around the pull anchor, set
     * by startPull and read by pullTick.
     */
    private double pullR, pullA0, pullA1;
    /**
     * Whether the current hook or echo bite has landed; reset whenever either move starts.
     */
    private boolean bit;

    /**
     * Updated from aiStep every server tick and cleared on death, removal and leaving the level.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this,
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10, true, false, 56.0);

    /**
     * Client-only counterpart of stateTicks, driven by clientTick from observed state changes.
     */
    private int clientStateTicks;
    /** Client: ticks since foresight broke, or -1. */
    private int clientLaugh = -1;
    /**
     * Starts at -1 so the first clientTick always counts as a state change.
     */
    private byte lastClientState = -1;

    /** Animation state clock. */
    public final StateClock clock = new StateClock();

    /**
     * Sets the experience dropped on death.
     */
    public ChainedSmile(EntityType<? extends ChainedSmile> type, Level level) {
        super(type, level);
        this.xpReward = 140;
    }

    /**
     * Cinematic key and intro/death lengths consumed by the boss base class.
     */
    @Override protected String cinematic() { return "chained"; }
    @Override protected int introTicks() { return INTRO_TICKS; }
    @Override protected int deathTicks() { return DEATH_TICKS; }
    /**
     * Player distance, in blocks, within which the base class may begin the intro.
     */
    @Override protected double introRange() { return 24.0; }

    /**
     * Base attribute values for the entity type; tautTick later raises movement speed from 0.30 to
     * 0.31.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.FOLLOW_RANGE, SIGHT)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.ARMOR, 4.0)
                // Steps up single blocks.
                .add(Attributes.STEP_HEIGHT, 1.2);
    }

    /**
     * Defaults: foresight ready, not taut, home unset, and -1 for "nobody hooked" and "no pull
     * anchor".
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_KNOWS, true);
        builder.define(DATA_TAUT, false);
        builder.define(DATA_HOME, BlockPos.ZERO);
        builder.define(DATA_HOOKED, -1);
        builder.define(DATA_PULLER, -1);
    }

    @Override
    protected void registerGoals() {
        // Float at top priority so he does not sink; the boss goal runs beneath it.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new ChainedSmileGoal(this));
    }

    // ---- Accessors ----------------------------------------------------------

    public byte getState() { return this.entityData.get(DATA_STATE); }
    /**
     * These read synced data, so they give the same answers on client and server.
     */
    public boolean knows() { return this.entityData.get(DATA_KNOWS); }
    public boolean isTaut() { return this.entityData.get(DATA_TAUT); }
    public int hookedId() { return this.entityData.get(DATA_HOOKED); }
    public int pullerIndex() { return this.entityData.get(DATA_PULLER); }

    /** Client: ticks since the animation state started. */
    public float getClientStateTicks(float pt) { return this.clientStateTicks + pt; }

    /** Client: seconds since foresight broke, or -1. */
    public float laughTime(float pt) {
        // Converts ticks to seconds with the partial tick, e.g. clientLaugh 10 and pt 0.5 give
        // 10.5 / 20 = 0.525 s.
        return clientLaugh < 0 ? -1 : (clientLaugh + pt) / 20f;
    }

    /**
     * Turned on by the system property aoso.debug; gates the state and damage log lines.
     */
    static final boolean DEBUG = Boolean.getBoolean("aoso.debug");
    static final Logger LOG = LoggerFactory.getLogger("aoso/chained");

    /**
     * A no-op when the state is unchanged, so re-entering the same state neither resets stateTicks
     * nor sets a rest.
     */
    void setState(byte state) {
        if (this.getState() != state) {
            if (DEBUG) LOG.info("state {} -> {} (hp {}, cd {})",
                    this.getState(), state, (int) this.getHealth(), foresightCd);
            // A short rest in the hunt after any move, shorter once taut.
            if (state == HUNT && this.getState() != IDLE && this.getState() != TAUT) {
                // Only a return to HUNT from a move gets a rest, STAGGER included: 14 to 29 ticks
                // taut, 24 to 47 before, e.g. nextInt(16) = 5 gives 19 ticks.
                this.restTicks = isTaut() ? 14 + random.nextInt(16) : 24 + random.nextInt(24);
            }
            // Writing the synced byte is what lets clients follow the new state.
            this.entityData.set(DATA_STATE, state);
            this.stateTicks = 0;
        }
    }

    /** Is he mid-special and unable to act for himself. */
    boolean busy() {
        // Any state but HUNT counts as busy, including IDLE and STAGGER.
        return this.getState() != HUNT;
    }

    @Nullable
    LivingEntity preyEntity() {
        // Keeps the stored UUID even when it returns null; lostTick is what clears it.
        if (prey == null || !(level() instanceof ServerLevel server)) return null;
        // Only a living, non-creative, non-spectator player counts; 3686.4 is SIGHT squared times
        // 1.6, a range of about 60.7 blocks.
        if (server.getEntity(prey) instanceof Player player && player.isAlive()
                && !player.isCreative() && !player.isSpectator()
                && player.distanceToSqr(this) < 3686.4) {
            return player;
        }
        return null;
    }

    /** The centre of his four anchors. */
    public Vec3 home() {
        // Block-bottom centre of the synced home, so clients place anchors exactly as the server
        // does.
        return Vec3.atBottomCenterOf(this.entityData.get(DATA_HOME));
    }

    /** The four anchors, at the diagonals. */
    public Vec3 anchor(int index) {
        // Index 0 to 3 gives angles of 45, 135, 225 and 315 degrees; index 0 sits about 10.6
        // blocks out on both +x and +z, and other indices wrap through the trig functions.
        Vec3 home = home();
        double a = Math.PI / 4.0 + index * Math.PI / 2.0;
        double x = home.x + Math.cos(a) * ANCHOR_R;
        double z = home.z + Math.sin(a) * ANCHOR_R;
        // Lifted 0.2 above the heightmap top at that column.
        return new Vec3(x, groundY(x, z) + 0.2, z);
    }

    public double groundY(double x, double z) {
        // Y of the first motion-blocking surface from the top in that block column, so a roof
        // above the arena is what counts.
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
    }

    private Vec3 fwd() {
        // Horizontal unit vector of the body yaw, zero pitch.
        return Vec3.directionFromRotation(0f, this.yBodyRot);
    }

    /** A hand's world position for the given body yaw. */
    public Vec3 handPos(float yaw) {
        // Offset 0.45 to the yaw + 90 side, 3 up and 0.6 forward from the feet.
        Vec3 f = Vec3.directionFromRotation(0f, yaw);
        Vec3 side = Vec3.directionFromRotation(0f, yaw + 90f);
        return this.position().add(side.scale(0.45)).add(0, 3.0, 0).add(f.scale(0.6));
    }

    // ---- Tick ---------------------------------------------------------------

    @Override
    public void aiStep() {
        // Base movement and AI run first; this method then layers the boss logic on top.
        super.aiStep();
        // Clients only advance their animation timers and particles.
        if (level().isClientSide()) { clientTick(); return; }
        // Fills in home on the first server tick, which fixes all four anchors from then on.
        if (this.entityData.get(DATA_HOME).equals(BlockPos.ZERO)) {
            this.entityData.set(DATA_HOME, this.blockPosition());
        }
        // During the intro and the death scene only the boss bar is refreshed.
        if (inIntro() || isDeadOrDying()) { updateBossBar(); return; }

        // While reeling he does nothing and cannot foresee.
        if (reeling()) {
            // Clearing the flag while reeling starts the client laugh; nothing else runs, so
            // cooldowns, marks and the counter are paused.
            if (knows()) this.entityData.set(DATA_KNOWS, false);
            this.getNavigation().stop();
            updateBossBar();
            return;
        }

        // Counted before dispatch, so the per-state methods see the already-incremented value.
        this.stateTicks++;
        // Every move cooldown falls by this step, while foresightCd falls by exactly one per tick.
        int step = cdStep();
        if (flailCd > 0) flailCd = Math.max(0, flailCd - step);
        if (crossCd > 0) crossCd = Math.max(0, crossCd - step);
        // The grin sounds on the tick the lockout reaches zero, e.g. from 1 to 0, and not while it
        // is already zero.
        if (foresightCd > 0 && --foresightCd == 0) playSound(AosoSounds.CHAINED_GRIN.get(), 1f, 1f);
        if (lashCd > 0) lashCd = Math.max(0, lashCd - step);
        if (graspCd > 0) graspCd = Math.max(0, graspCd - step);
        if (hookCd > 0) hookCd = Math.max(0, hookCd - step);
        if (slipCd > 0) slipCd = Math.max(0, slipCd - step);
        if (pullCd > 0) pullCd = Math.max(0, pullCd - step);
        if (echoCd > 0) echoCd = Math.max(0, echoCd - step);

        // Every 20 ticks, about once a second.
        if (this.tickCount % 20 == 0) chooseTarget();
        // Runs in every state, so marks from a grasp fire after GRASP ends; because the reeling
        // branch returns earlier, due marks wait and fire on the first tick after the reel.
        tickMarks();

        LivingEntity target = preyEntity();
        // counterIn goes from 6 down and fires on the seventh tick, when it passes below zero; if
        // there is no prey or he is not hunting on that tick the counter is dropped, since it is
        // already -1.
        if (counterIn >= 0 && --counterIn < 0 && target != null && this.getState() == HUNT) {
            startLash(target); // the counter after a foreseen blow
        }

        switch (this.getState()) {
            case IDLE  -> idleTick();
            // A tick with prey resets the lost count; a tick without it runs lostTick.
            case HUNT  -> { if (target == null) lostTick(); else { lostTicks = 0; huntTick(target); } }
            case LASH  -> lashTick(target);
            case GRASP -> graspTick(target);
            case HOOK  -> hookTick(target);
            case SLIP  -> slipTick(target);
            case TAUT  -> tautTick();
            case PULL  -> pullTick();
            case ECHO  -> echoTick(target);
            // Stands still until STAGGER_TICKS have passed, then hunts again.
            case STAGGER -> { getNavigation().stop(); if (stateTicks >= STAGGER_TICKS) setState(HUNT); }
            case FLAIL -> flailTick(target);
            case CROSS -> crossTick(target);
        }

        // He foresees blows only while hunting, idle or slipping, and not during the lockout.
        boolean knows = this.foresightCd == 0
                && (this.getState() == HUNT || this.getState() == IDLE || this.getState() == SLIP);
        // Recomputed each tick after dispatch and written only on change, so the synced flag
        // updates once per switch.
        if (knows != knows()) this.entityData.set(DATA_KNOWS, knows);

        // Shadow over the four anchors while taut.
        if (isTaut() && this.tickCount % 4 == 0 && level() instanceof ServerLevel server) {
            // Every fourth tick, sent through fx so distant players see the anchors.
            for (int i = 0; i < 4; i++) {
                Vec3 a = anchor(i);
                fx(server, SHADOW, a.x, a.y + 0.6, a.z, 6, 0.8, 0.5, 0.8, 0);
            }
        }

        updateBossBar();
    }

    /**
     * Only players within SIGHT that are neither creative nor spectator are candidates.
     */
    private void chooseTarget() {
        Player near = level().getNearestPlayer(getX(), getY(), getZ(), SIGHT,
                e -> e instanceof Player p && !p.isCreative() && !p.isSpectator());
        if (near == null) return;
        LivingEntity current = preyEntity();
        // Stick unless someone is markedly closer.
        if (current == null || near.distanceToSqr(this) + 36 < current.distanceToSqr(this)) {
            prey = near.getUUID();
            setTarget(near);
        }
    }

    /**
     * Stands still and checks every tenth tick for a player within 22 blocks.
     */
    private void idleTick() {
        getNavigation().stop();
        if (this.tickCount % 10 != 0) return;
        Player near = level().getNearestPlayer(getX(), getY(), getZ(), 22.0,
                e -> e instanceof Player p && !p.isCreative() && !p.isSpectator());
        if (near == null) return;
        prey = near.getUUID();
        setTarget(near);
        // The intro request goes to the player found; switching to HUNT follows at once.
        wantIntro(near);
        setState(HUNT);
    }

    private void lostTick() {
        // Drops the prey every tick it is missing; chooseTarget may pick a new one on its next
        // 20-tick check, and huntTick then resets lostTicks.
        prey = null;
        setTarget(null);
        // More than 200 consecutive ticks, about ten seconds, without prey sends him back to IDLE.
        if (++lostTicks > 200) {
            lostTicks = 0;
            setState(IDLE);
        }
    }

    @Override
    protected void introEnded() {
        // The intro leaves him hunting with the lash ready soon and the hook a little later.
        setState(HUNT);
        lashCd = 20;
        hookCd = 60;
    }

    @Override
    protected void introTick(int t) {
        // Sounds keyed to intro ticks: rattles at 2 and 30, grin at 62, taut at 116, laugh at 150.
        if (t == 2 || t == 30) playSound(AosoSounds.CHAINED_RATTLE.get(), 1.6f, 0.8f);
        if (t == 62) playSound(AosoSounds.CHAINED_GRIN.get(), 1.4f, 0.9f);
        if (t == 116) playSound(AosoSounds.CHAINED_TAUT.get(), 1.8f, 0.9f);
        if (t == 150) playSound(AosoSounds.CHAINED_LAUGH.get(), 1.8f, 0.9f);
    }

    /** Weighted special chooser (see {@link MoveChooser}). */
    private final MoveChooser chooser = new MoveChooser(3, 0.5).patient(1.6);

    /** Hunt: pick one special whose cooldown is up and that fits. */
    private void huntTick(LivingEntity target) {
        // Rest set by setState after a move; nothing is chosen until it runs out.
        if (restTicks > 0) { restTicks--; return; }
        double d = distanceTo(target);
        boolean see = hasLineOfSight(target);
        boolean taut = isTaut();

        // The pull stays outside the chooser: whenever it is ready and in range, it goes.
        if (taut && pullCd == 0 && d < 30) {
            startPull(target);
            return;
        }
        // Weights lean on how the prey has been fighting.
        CombatMemory.Habits h = habits(target);
        // Each offer's weight is a base plus habit terms, e.g. ECHO with dodge 0.5 and ranged 0
        // weighs 2.2 + 0.5 = 2.7.
        MoveChooser c = chooser.begin();
        // ECHO and CROSS are only offered once taut; HOOK and ECHO also need line of sight, and
        // SLIP is offered when the prey is beyond 14 blocks or out of sight.
        if (taut && echoCd == 0 && d < 24 && see) c.offer(ECHO, 2.2 + 1.0 * h.dodge + 0.6 * h.ranged);
        if (taut && crossCd == 0 && d < 20) c.offer(CROSS, 1.6 + 1.2 * h.dodge + 0.6 * h.aerial);
        if (flailCd == 0 && d < 5.0) c.offer(FLAIL, 1.5 + 1.2 * h.pressure + 0.6 * h.guard);
        if (lashCd == 0 && d < 6.5) c.offer(LASH, 1.4 + 0.8 * h.pressure);
        if (hookCd == 0 && d > 7 && d < 20 && see) c.offer(HOOK, 1.2 + 1.2 * h.distance + 0.8 * h.ranged);
        if (graspCd == 0 && d < 24) c.offer(GRASP, 1.0 + 0.8 * h.dodge + 0.6 * h.distance);
        if (slipCd == 0 && (d > 14 || !see)) c.offer(SLIP, 1.0 + 1.4 * h.distance + 0.8 * h.ranged);
        // A negative pick leaves him hunting with no move started, and the choice is tried again
        // next tick.
        int pick = c.pick(random);
        if (pick < 0) return;
        // Reports the chosen move back to the chooser before it starts.
        c.used(pick);

        switch (pick) {
            case LASH -> startLash(target);
            case GRASP -> {
                setState(GRASP);
                // Cooldowns set here are shorter once taut, e.g. 110 instead of 140 ticks for the
                // grasp.
                graspCd = isTaut() ? 110 : 140;
                getNavigation().stop();
                // The marks are queued now; GRASP itself only faces the prey while they count
                // down.
                foretell(target);
            }
            case HOOK -> {
                setState(HOOK);
                hookCd = isTaut() ? 140 : 170;
                // Resets the bite flag so the new hook can bite once.
                bit = false;
                getNavigation().stop();
                playSound(AosoSounds.CHAINED_HOOK.get(), 1.6f, 0.8f);
            }
            case SLIP -> {
                setState(SLIP);
                // Fixed 160-tick cooldown in both phases.
                slipCd = 160;
                getNavigation().stop();
            }
            case ECHO -> startEcho(target);
            case FLAIL -> {
                setState(FLAIL);
                // 110 ticks taut, 150 before.
                flailCd = isTaut() ? 110 : 150;
                // No lash straight after the flail.
                lashCd = Math.max(lashCd, 30);
                getNavigation().stop();
                faceTo(target.position());
                playSound(AosoSounds.CHAINED_RATTLE.get(), 1.6f, 0.9f);
            }
            case CROSS -> {
                setState(CROSS);
                // 230 to 289 ticks, e.g. nextInt(60) = 20 gives 250.
                crossCd = 230 + random.nextInt(60);
                getNavigation().stop();
                playSound(AosoSounds.CHAINED_TAUT.get(), 2.6f, 1.1f);
                // Post-increment: only the first two crosses send the message.
                if (msgCross++ < 2) tellNear("aoso.chained.cross");
            }
        }
    }

    // ---- Lash ---------------------------------------------------------------

    /** The chain sweep: wind up, then sweep the front arc. */
    private void startLash(LivingEntity target) {
        // Also reached from the counter in aiStep and from debugMove, so the cooldown is set here
        // rather than at the callers.
        setState(LASH);
        // 34 ticks taut, 46 before.
        lashCd = isTaut() ? 34 : 46;
        getNavigation().stop();
        faceTo(target.position());
        // Horizontal unit vector toward the target at the moment the lash starts.
        lashDir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        playSound(AosoSounds.CHAINED_RATTLE.get(), 1.4f, 1.2f);
    }

    /**
     * Turns body, head and yaw together so the next fwd() matches; e.g. a point due +z gives atan2
     * of 90 degrees, minus 90, a yaw of 0.
     */
    void faceTo(Vec3 point) {
        double dx = point.x - getX(), dz = point.z - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /** Whether his blows may land on this entity. */
    boolean hittable(LivingEntity e) {
        // Excludes the boss himself, dead entities, and creative or spectator players; other mobs
        // are hittable.
        return e != this && e.isAlive()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    private void lashTick(@Nullable LivingEntity target) {
        // The lash is timed by stateTicks alone; the hit lands on exactly LASH_HIT, so a skipped
        // tick value would skip the hit.
        int t = this.stateTicks;
        if (t <= LASH_HIT - 4 && target != null) {
            faceTo(target.position()); // track the wind-up; commit before impact
            lashDir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        }
        // Glint on tick 6, six ticks before impact.
        if (t == 6) poise().glint(handPos(yBodyRot), false, 0);
        // The sweep uses fwd(), the facing frozen at tick 8.
        if (t == LASH_HIT && level() instanceof ServerLevel server) {
            Vec3 dir = fwd();
            playSound(AosoSounds.CHAINED_LASH.get(), 2.0f, 0.9f + random.nextFloat() * 0.2f);
            for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(7.0, 2.0, 7.0),
                    x -> hittable(x))) {
                Vec3 rel = e.position().subtract(position()).multiply(1, 0, 1);
                // The box is square, so this trims it to a 7.2-block circle.
                if (rel.length() > 7.2) continue;
                // Keeps a forward cone where the cosine to facing is at least 0.1, about 84
                // degrees each side; anyone within one block is hit from any side.
                if (rel.lengthSqr() > 1 && rel.normalize().dot(dir) < 0.1) continue;
                // 11 damage taut, 9 before.
                e.hurt(damageSources().mobAttack(this), isTaut() ? 11f : 9f);
                // Knock them sideways, a little forward.
                Vec3 lat = Vec3.directionFromRotation(0, yBodyRot - 90);
                // Mostly sideways (0.9 along yaw - 90), a little along the swing (0.4), and 0.35
                // upward.
                e.push(lat.x * 0.9 + dir.x * 0.4, 0.35, lat.z * 0.9 + dir.z * 0.4);
                // Marks the new velocity for sending to clients.
                e.syncVelocity = true;
            }
            // Iron across the swept arc.
            for (int i = 0; i < 12; i++) {
                // Twelve points from yaw - 60 to yaw + 50 in 10-degree steps at radius 5; (-sin,
                // cos) matches the game's yaw convention for facing.
                double a = Math.toRadians(yBodyRot - 60 + i * 10);
                Vec3 p = position().add(-Math.sin(a) * 5, 1.0, Math.cos(a) * 5);
                server.sendParticles(IRON, p.x, p.y, p.z, 2, 0.2, 0.2, 0.2, 0);
            }
            // One sweep particle three blocks ahead at chest height.
            server.sendParticles(ParticleTypes.SWEEP_ATTACK, getX() + dir.x * 3, getY() + 1.2,
                    getZ() + dir.z * 3, 1, 0, 0, 0, 0);
        }
        // Ends after LASH_TICKS, handing back to HUNT.
        if (t >= LASH_TICKS) setState(HUNT);
    }

    // ---- Grasp: tells -------------------------------------------------------

    /** Mark where the prey is heading; taut, also where it stands and further along. */
    private void foretell(LivingEntity target) {
        // Horizontal velocity only, so a jumping or falling prey is led along the ground.
        Vec3 vel = target.getDeltaMovement().multiply(1, 0, 1);
        long now = level().getGameTime();
        // Ticks until the chains rise; also the lead time, so the mark sits where steady motion
        // puts the prey when it fires.
        int fuse = 18;
        // Lead the target along its current motion.
        Vec3 lead = target.position().add(vel.scale(fuse));
        marks.add(new Mark(ground(lead), now + fuse));
        // Taut adds a chain where the prey stands now and one twice as far along, e.g. 7.2 blocks,
        // rising eight ticks later.
        if (isTaut()) {
            marks.add(new Mark(ground(target.position()), now + fuse));
            marks.add(new Mark(ground(target.position().add(vel.scale(fuse * 2))), now + fuse + 8));
        }
        playSound(AosoSounds.CHAINED_GRIN.get(), 1.4f, 1.2f);
        // The glint lasts fuse + 12, thirty ticks.
        poise().glint(position().add(0, 3.6, 0), true, fuse + 12);
    }

    /** Whether his box fits at dest without collision or liquid. */
    boolean free(Vec3 dest) {
        // Moves his current box to the destination and requires no block collision and no liquid
        // there.
        var box = getBoundingBox().move(dest.subtract(position()));
        return level().noCollision(this, box) && !level().containsAnyLiquid(box);
    }

    private Vec3 ground(Vec3 p) {
        // Snaps to the heightmap unless it is more than 5 blocks away, e.g. under a roof at y 80
        // while the point is at 64, where the original y is kept.
        double y = groundY(p.x, p.z);
        return new Vec3(p.x, Math.abs(y - p.y) > 5 ? p.y : y, p.z);
    }

    private void graspTick(@Nullable LivingEntity target) {
        // Only turns to face the prey; the marks do the work.
        if (target != null) faceTo(target.position());
        if (stateTicks >= GRASP_TICKS) setState(HUNT);
    }

    /** Show pending marks and raise the chains of those that are due. */
    private void tickMarks() {
        // Nothing to do with no marks or on a client.
        if (marks.isEmpty() || !(level() instanceof ServerLevel server)) return;
        long now = server.getGameTime();
        // Marks whose time has come are removed and collected inside removeIf, then struck by the
        // loop below after removal completes.
        List<Mark> due = new ArrayList<>();
        marks.removeIf(m -> {
            if (now < m.when()) {
                // Pending marks are drawn every other game tick.
                if (now % 2 == 0) {
                    // A turning ring of shadow over the mark.
                    for (int i = 0; i < 10; i++) {
                        // Ten points 36 degrees apart at radius 1.3, turning 0.08 radians per
                        // tick.
                        double a = i * Math.PI / 5 + now * 0.08;
                        server.sendParticles(SHADOW, m.at().x + Math.cos(a) * 1.3, m.at().y + 0.1,
                                m.at().z + Math.sin(a) * 1.3, 1, 0, 0, 0, 0);
                    }
                    server.sendParticles(IRON, m.at().x, m.at().y + 0.1, m.at().z, 2, 0.4, 0.02, 0.4, 0);
                }
                // Kept while its time has not arrived.
                return false;
            }
            due.add(m);
            return true;
        });
        for (Mark m : due) {
            Vec3 p = m.at();
            // Sound at the mark, not at the boss.
            server.playSound(null, p.x, p.y, p.z, AosoSounds.CHAINED_GRASP.get(), SoundSource.HOSTILE,
                    1.6f, 0.9f + random.nextFloat() * 0.2f);
            // A spiralling column of iron where the chain rises.
            for (int i = 0; i < 6; i++) {
                // Six strands that climb 0 to 2.1 in steps of 0.3 while twisting by the height in
                // radians.
                double a = i * Math.PI / 3;
                for (double h = 0; h < 2.4; h += 0.3)
                    server.sendParticles(IRON, p.x + Math.cos(a + h) * 0.7, p.y + h,
                            p.z + Math.sin(a + h) * 0.7, 1, 0, 0, 0, 0);
            }
            // Broken floor; deepslate when there is only air below.
            BlockState under = server.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
            // Uses the block half a block below the mark, or deepslate over air.
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            under.isAir() ? Blocks.DEEPSLATE.defaultBlockState() : under),
                    p.x, p.y + 0.2, p.z, 20, 0.6, 0.2, 0.6, 0.15);
            // Box reaching 1.6 out and 2.5 up and down around the mark.
            for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                    new AABB(p, p).inflate(1.6, 2.5, 1.6),
                    x -> hittable(x))) {
                // Trims the box to a 1.6-block horizontal circle.
                if (e.position().subtract(p).horizontalDistance() > 1.6) continue;
                // Eight damage, then GRIPPED for 50 ticks.
                e.hurt(damageSources().mobAttack(this), 8f);
                // Gripped and held in place.
                e.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, 50, 0, false, false, true), this);
                // Stops horizontal motion and any upward motion; downward motion is kept.
                e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
                e.syncVelocity = true;
            }
        }
    }

    // ---- Hook: spear and drag ----------------------------------------------

    private void hookTick(@Nullable LivingEntity target) {
        // Timeline: glint on 6, spear on 12, then reel and bite, with a hard stop at HOOK_TICKS.
        int t = this.stateTicks;
        // Losing the prey releases the hook and any scheduled bite before returning to HUNT.
        if (target == null) { entityData.set(DATA_HOOKED, -1); biteAt = -1; setState(HUNT); return; }
        faceTo(target.position());
        // Glint six ticks before the spear.
        if (t == 6) poise().glint(handPos(yBodyRot), true, 10);
        if (t == 12) {
            // The spear only flies with sight of the prey and under 22 blocks, else the move ends
            // unspent but keeps its cooldown.
            if (!hasLineOfSight(target) || distanceTo(target) >= 22) {
                setState(HUNT);
                return;
            }
            // Publishes the hooked entity so clients know whom the chain holds.
            entityData.set(DATA_HOOKED, target.getId());
            playSound(AosoSounds.CHAINED_LASH.get(), 1.8f, 0.7f);
            // The spear itself deals 3 damage; the bite is the heavy hit.
            target.hurt(damageSources().mobAttack(this), 3f);
        }
        // Only while the synced id still names this target; onReel and a landed bite set it to -1.
        if (t > 12 && hookedId() == target.getId()) {
            // Reel toward a point in front of him, where the jaws are.
            Vec3 jaw = position().add(fwd().scale(1.3));
            Vec3 to = jaw.subtract(target.position());
            double len = to.length();
            // Reels while over 1.6 blocks from the jaw, before tick 40, and with no bite yet
            // scheduled.
            if (len > 1.6 && t < 40 && biteAt < 0) {
                // Reel: pull toward him until the prey is near the jaws.
                Vec3 pullV = to.normalize().scale(Math.min(1.05, 0.25 + len * 0.08));
                // At least 0.12 upward so the prey lifts off the ground while dragged.
                target.setDeltaMovement(pullV.x, Math.max(0.12, pullV.y * 0.5 + 0.08), pullV.z);
                target.syncVelocity = true;
                // Chain clink every third tick.
                if (this.tickCount % 3 == 0) playSound(SoundEvents.CHAIN_STEP, 1.2f, 0.6f);
                // Under 3.4 blocks the bite is scheduled six ticks ahead and reeling stops on the
                // next tick.
                if (len < 3.4 && biteAt < 0) {
                    // Close enough: time the bite.
                    biteAt = t + 6;
                    poise().glint(position().add(fwd().scale(0.8)).add(0, 3.3, 0), false, 0);
                }
            } else if (biteAt < 0) { biteAt = t + 5; poise().glint(position().add(fwd().scale(0.8)).add(0, 3.3, 0), false, 0); }
            // Between scheduling and the bite the prey keeps only a fifth of its motion each tick.
            if (biteAt >= 0 && t < biteAt) {
                // Hold the prey still until the bite.
                target.setDeltaMovement(target.getDeltaMovement().scale(0.2));
                target.syncVelocity = true;
            }
            // The bite fires once; the flag stops it repeating within this hook.
            if (!bit && biteAt >= 0 && t >= biteAt) {
                bit = true;
                biteAt = -1;
                entityData.set(DATA_HOOKED, -1);
                playSound(AosoSounds.CHAINED_BITE.get(), 2.0f, 1.0f);
                // The bite only lands within reach.
                if (distanceTo(target) < 3.6 && target.hurt(damageSources().mobAttack(this), 12f)) {
                    target.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 140, 1), this);
                    if (level() instanceof ServerLevel server)
                        server.sendParticles(BLOOD, target.getX(), target.getY(0.7), target.getZ(), 20, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }
        // At HOOK_TICKS the hook and any pending bite are released.
        if (t >= HOOK_TICKS) { entityData.set(DATA_HOOKED, -1); biteAt = -1; setState(HUNT); }
    }

    // ---- Slip: vanish and reappear -------------------------------------------

    private void slipTick(@Nullable LivingEntity target) {
        // Timeline: shadow gathers on 2, teleport on 8, back to HUNT at 16.
        int t = this.stateTicks;
        getNavigation().stop();
        // All effects are server-side; clients return here.
        if (!(level() instanceof ServerLevel server)) return;
        if (t == 2) {
            playSound(AosoSounds.CHAINED_RATTLE.get(), 1.4f, 0.6f);
            server.sendParticles(SHADOW, getX(), getY(1.0), getZ(), 60, 0.4, 1.4, 0.4, 0.02); // shadow gathering
        }
        if (t == 8 && target != null) {
            // Reappear to one side of the prey, else the other.
            Vec3 side = Vec3.directionFromRotation(0, target.getYRot() + (random.nextBoolean() ? 70 : -70));
            // 4.5 blocks out; if blocked, the opposite side is tried, and if both are blocked he
            // stays where he is but still turns and grins.
            Vec3 dest = ground(target.position().add(side.scale(4.5)));
            if (!free(dest)) dest = ground(target.position().subtract(side.scale(4.5)));
            if (free(dest)) this.teleportTo(dest.x, dest.y, dest.z);
            faceTo(target.position()); // he comes out looking right at you
            server.sendParticles(SHADOW, getX(), getY(1.0), getZ(), 60, 0.4, 1.4, 0.4, 0.02);
            playSound(AosoSounds.CHAINED_GRIN.get(), 1.4f, 0.8f);
        }
        // Ends after SLIP_TICKS.
        if (t >= SLIP_TICKS) setState(HUNT);
    }

    // ---- Phase 2 gate --------------------------------------------------------

    @Override
    protected Poise.Config poiseConfig() {
        // Poise settings handed to the base class; brokenHarm is set as a field after the chained
        // builder calls.
        Poise.Config config = new Poise.Config().parries(3.0f).stagger(24).broken(80).enrage(0.0f);
        config.brokenHarm = 1.8f;
        return config;
    }

    @Override
    public void onReel(int stage) {
        foresightCd = Math.max(foresightCd, stage == 2 ? 100 : 70);
        // Cancels the pending counter, the bite and the hook, and drops foresight at once.
        counterIn = -1;
        biteAt = -1;
        entityData.set(DATA_HOOKED, -1);
        entityData.set(DATA_KNOWS, false);
        // A special in progress is cut off.
        switch (getState()) {
            // Moves in progress end in HUNT; TAUT, PULL, STAGGER and IDLE carry on.
            case LASH, FLAIL, HOOK, ECHO, GRASP, CROSS, SLIP -> setState(HUNT);
            default -> {}
        }
        // Clears the rest that setState just set, so he may choose a move on his first tick back.
        restTicks = 0;
    }

    @Override
    public boolean mayRage() {
        // This boss never rages.
        return false;
    }

    /** Forces a move on request, for debugging. */
    @Override
    public boolean debugMove(String id, Player player) {
        // Refused during the intro or while reeling; otherwise the requester becomes the prey.
        if (inIntro() || reeling()) return false;
        prey = player.getUUID();
        setTarget(player);
        restTicks = 0;
        switch (id) {
            case "lash" -> startLash(player);
            case "flail" -> { faceTo(player.position()); setState(FLAIL); }
            case "cross" -> setState(CROSS);
            // Resets the bite state that the normal path resets in huntTick.
            case "hook" -> { bit = false; biteAt = -1; setState(HOOK); }
            case "grasp" -> { setState(GRASP); foretell(player); }
            case "echo" -> startEcho(player);
            case "pull" -> startPull(player);
            // Unknown ids report false and leave the state unchanged.
            default -> { return false; }
        }
        return true;
    }

    // ---- Flail ---------------------------------------------------------------

    private int flailCd = 70;
    /** State tick at which the hook's bite lands, or -1. */
    private int biteAt = -1;

    /** Chains from opposite anchors are traced to him, then snap down in two pairs. */
    private void crossTick(@Nullable LivingEntity target) {
        // Timeline: faces the prey for 10 ticks, traces and snaps anchors 0 and 2 on 22, anchors 1
        // and 3 on 38, ends on 54.
        int t = this.stateTicks;
        getNavigation().stop();
        // Horizontal motion is zeroed each tick; gravity still applies.
        setDeltaMovement(0, getDeltaMovement().y, 0); // planted
        // Stops turning after tick 10 so the lines stay fixed.
        if (target != null && t < 10) faceTo(target.position());
        if (!(level() instanceof ServerLevel server)) return;

        // Trace the lines about to fall: anchors 0 and 2 first, then 1 and 3.
        if ((t < 22 || t > 24 && t < 38) && t % 2 == 0) {
            // Starts at 0 then steps by 2, so the first pair is anchors 0 and 2 and the second 1
            // and 3.
            for (int i = t < 22 ? 0 : 1; i < 4; i += 2) {
                Vec3 a = anchor(i);
                for (int k = 0; k < 14; k++) {
                    // Fourteen jittered samples along the line from him to the anchor.
                    double s = (k + random.nextDouble()) / 14;
                    Vec3 p = position().lerp(a, s);
                    double py = groundY(p.x, p.z);
                    // Dust sits on the ground when the heightmap is within 4 blocks of the line,
                    // else at the line's height.
                    server.sendParticles(ECHO_RED, p.x, (Math.abs(py - p.y) < 4 ? py : p.y) + 0.1,
                            p.z, 1, 0.1, 0, 0.1, 0);
                }
            }
        }

        // Glints on 13 and 29, nine ticks before each snap.
        if (t == 13 || t == 29) poise().glint(position().add(0, 4.2, 0), true, 12);
        if (t == 22) crossFall(server, 0); // first snap: anchors 0 and 2
        if (t == 38) crossFall(server, 1); // second snap: anchors 1 and 3
        if (t >= 54) setState(HUNT);
    }

    /** One snap: the chains from every other anchor starting at {@code first} come down. */
    private void crossFall(ServerLevel server, int first) {
        // One snap draws its chains and strikes anyone along them.
        playSound(SoundEvents.CHAIN_BREAK, 2.4f, 0.5f);
        playSound(AosoSounds.CHAINED_LASH.get(), 2.6f, 0.6f);
        for (int a = first; a < 4; a += 2) {
            Vec3 to = anchor(a);
            Vec3 from = position();
            // Twenty-one samples from him to the anchor, every 5 percent.
            for (int i = 0; i <= 20; i++) {
                Vec3 p = from.lerp(to, i / 20.0);
                double py = groundY(p.x, p.z);
                Vec3 g = new Vec3(p.x, Math.abs(py - p.y) < 4 ? py : p.y, p.z);
                server.sendParticles(IRON, g.x, g.y + 0.2, g.z,
                        4, 0.2, 0.1, 0.2, 0.03);
                // Every third sample also throws dust of the block below, skipped over air.
                if (i % 3 == 0) {
                    BlockState under = server.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z));
                    if (!under.isAir())
                        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                                g.x, g.y + 0.1, g.z, 8, 0.3, 0.05, 0.3, 0.15);
                }
            }
            // Box enclosing the segment, widened 1.5 sideways and 3 vertically.
            for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                    new AABB(to, from).inflate(1.5, 3, 1.5), this::hittable)) {
                // Horizontal distance to the chain within 1.2 plus half the entity's width, e.g.
                // 1.5 for a width of 0.6.
                if (distToSegment(e.position(), from, to) > 1.2 + e.getBbWidth() * 0.5) continue;
                // Clearing invulnerability lets the second snap strike someone the first one just
                // hit.
                e.invulnerableTime = 0;
                // 13 damage; the slam and the grip only follow when the hit lands.
                if (e.hurt(damageSources().mobAttack(this), 13f)) {
                    // Keeps 30 percent of horizontal motion and drives the entity downward.
                    e.setDeltaMovement(e.getDeltaMovement().x * 0.3, -0.3, e.getDeltaMovement().z * 0.3);
                    e.addEffect(new MobEffectInstance(
                            AosoEffects.GRIPPED, 24, 0, false, false, true), this);
                    e.syncVelocity = true;
                }
            }
        }
    }

    private void flailTick(@Nullable LivingEntity target) {
        // Timeline: overhead on 11, across on 22, spinning rounds on 31, 34 and 37, done at
        // FLAIL_TICKS.
        int t = this.stateTicks;
        // Track the target only between the blows.
        if (target != null && (t < 6 || t > 12 && t < 15 || t > 24 && t < 27)) faceTo(target.position());
        if (t == 2) playSound(AosoSounds.CHAINED_RATTLE.get(), 1.4f, 1.3f);
        // A glint before each blow.
        if (t == 5) poise().glint(handPos(yBodyRot).add(0, 0.6, 0), false, 0);
        if (t == 11) flailDown();
        if (t == 17) poise().glint(handPos(yBodyRot), false, 0);
        if (t == 22) flailAcross();
        // A long glint before the spinning rounds.
        if (t == 28) {
            poise().glint(position().add(0, 3.4, 0), true, 14);
        }
        // t % 3 == 1 between 31 and 38 matches 31, 34 and 37.
        if (t >= 31 && t <= 38 && t % 3 == 1) flailRound(t);
        if (t >= FLAIL_TICKS) setState(HUNT);
    }

    /** Overhead blow down a strip ahead: pins and slows. */
    private void flailDown() {
        // Server-side only.
        if (!(level() instanceof ServerLevel server)) return;
        Vec3 dir = fwd();
        playSound(AosoSounds.CHAINED_LASH.get(), 2.2f, 0.7f);
        playSound(SoundEvents.CHAIN_BREAK, 1.6f, 0.6f);
        // Samples every half block from 1 to 6 ahead, snapped to ground.
        for (double d = 1; d <= 6; d += 0.5) {
            Vec3 p = ground(position().add(dir.scale(d)));
            server.sendParticles(IRON, p.x, p.y + 0.2, p.z, 3, 0.15, 0.1, 0.15, 0.02);
            // All steps are exact in binary, so the remainder picks 1.5, 3, 4.5 and 6 for block
            // dust.
            if (d % 1.5 == 0) {
                BlockState under = server.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
                if (!under.isAir())
                    server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                            p.x, p.y + 0.1, p.z, 6, 0.2, 0.05, 0.2, 0.1);
            }
        }
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(6.5, 2.0, 6.5), this::hittable)) {
            Vec3 rel = e.position().subtract(this.position()).multiply(1, 0, 1);
            // Projection on the unit facing gives distance ahead; the 2D cross product below gives
            // distance to the side.
            double along = rel.dot(dir);
            // A strip from just behind him to 6.6 ahead.
            double lat = Math.abs(rel.x * dir.z - rel.z * dir.x);
            // Strip from 0.5 behind to 6.6 ahead and 1.3 plus half the entity's width to either
            // side.
            if (along < -0.5 || along > 6.6 || lat > 1.3 + e.getBbWidth() * 0.5) continue;
            // Pinning and slowness follow only when strike reports a hit.
            if (strike(e, 1.1f, 0.2f)) {
                var dv = e.getDeltaMovement();
                e.setDeltaMovement(dv.x, Math.min(0, dv.y), dv.z); // pinned, not launched
                // Slowness III for 30 ticks.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2), this);
            }
        }
    }

    /** A wide sweep across the front arc, knocking sideways. */
    private void flailAcross() {
        // Server-side only.
        if (!(level() instanceof ServerLevel server)) return;
        playSound(AosoSounds.CHAINED_LASH.get(), 2.0f, 1.05f);
        for (int f = 0; f < 12; f++) {
            // Twelve points from yaw + 70 down to yaw - 62 in 12-degree steps at radius 5.
            double a = Math.toRadians(yBodyRot + 70 - f * 12);
            Vec3 p = position().add(-Math.sin(a) * 5, 1.1, Math.cos(a) * 5);
            server.sendParticles(IRON, p.x, p.y, p.z, 2, 0.2, 0.2, 0.2, 0);
        }
        Vec3 side = Vec3.directionFromRotation(0, yBodyRot + 90);
        // Everyone within 5.2 blocks in a 160-degree front arc is pushed toward yaw + 90.
        for (LivingEntity e : inArc(5.2, 160f)) {
            if (strike(e, 1.0f, 0)) {
                e.push(side.x * 0.8, 0.3, side.z * 0.8);
                e.syncVelocity = true;
            }
        }
    }

    /** One spinning round, hitting all around him. */
    private void flailRound(int t) {
        // Pitch rises with the round, 1.2 on tick 31, 1.29 on 34 and 1.38 on 37.
        if (!(level() instanceof ServerLevel server)) return;
        playSound(AosoSounds.CHAINED_LASH.get(), 1.6f, 1.2f + (t - 31) * 0.03f);
        for (int i = 0; i < 16; i++) {
            // Sixteen points around him at radius 4.6, turning 0.4 radians per tick.
            double a = i * Math.PI / 8 + t * 0.4;
            server.sendParticles(IRON, getX() + Math.cos(a) * 4.6, getY() + 1.4,
                    getZ() + Math.sin(a) * 4.6, 1, 0.1, 0.1, 0.1, 0);
        }
        for (LivingEntity e : inArc(4.8, 360f)) {
            // Each round may hit again.
            e.invulnerableTime = 0;
            // Velocity is synced only when strike reports a hit.
            if (strike(e, 0.55f, 0.7f)) e.syncVelocity = true;
        }
    }

    // ---- Echo: behind the prey ----------------------------------------------

    private void startEcho(LivingEntity target) {
        // Appear behind the prey, off to one side.
        Vec3 side = Vec3.directionFromRotation(0, target.getYRot() + 180 + (random.nextBoolean() ? 40 : -40));
        // Behind the prey at yaw + 180, 40 degrees off to a random side, 2.6 blocks out and
        // snapped to ground.
        echoAt = ground(target.position().add(side.scale(2.6)));
        setState(ECHO);
        // 150 to 189 ticks.
        echoCd = 150 + random.nextInt(40);
        bit = false;
        getNavigation().stop();
        playSound(AosoSounds.CHAINED_GRIN.get(), 1.8f, 0.7f);
    }

    private void echoTick(@Nullable LivingEntity target) {
        int t = this.stateTicks;
        // A missing echo point, or a client, ends the move at once.
        if (!(level() instanceof ServerLevel server) || echoAt == null) { setState(HUNT); return; }
        Vec3 at = echoAt;
        // A red figure where he will appear.
        if (t < 18 && t % 2 == 0) {
            // A column of red dust from 0.1 to 4.0 high, narrow at the base and head and widest in
            // the middle, on even ticks before 18.
            for (double h = 0.1; h < 4.2; h += 0.3) {
                double spread = h > 3.4 ? 0.3 : h > 2.0 ? 0.4 : 0.25;
                server.sendParticles(ECHO_RED, at.x, at.y + h, at.z, 2,
                        spread, 0.05, spread * 0.6, 0);
            }
        }
        // On tick 18 he vanishes in shadow and reappears at the echo point if it is free, else
        // stays put.
        if (t == 18) {
            server.sendParticles(SHADOW, getX(), getY(1.0), getZ(), 50, 0.4, 1.3, 0.4, 0.02);
            if (free(at)) this.teleportTo(at.x, at.y, at.z);
            if (target != null) faceTo(target.position());
            server.sendParticles(SHADOW, getX(), getY(1.0), getZ(), 50, 0.4, 1.3, 0.4, 0.02);
            poise().glint(position().add(fwd().scale(0.8)).add(0, 3.3, 0), false, 0);
        }
        // Lunges from tick 24 to 31 until the bite lands.
        if (t >= 24 && t < 32 && !bit && target != null) {
            // Lunge forward and bite once in reach.
            Vec3 f = fwd();
            // 0.6 blocks per tick along his facing; vertical motion is kept.
            setDeltaMovement(f.x * 0.6, getDeltaMovement().y, f.z * 0.6);
            // Bites within 2.8 blocks for 13 damage; bleeding only follows when the hit lands.
            if (distanceTo(target) < 2.8) {
                bit = true;
                playSound(AosoSounds.CHAINED_BITE.get(), 2.0f, 0.9f);
                if (target.hurt(damageSources().mobAttack(this), 13f))
                    target.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 140, 1), this);
            }
        }
        // Ends after ECHO_TICKS.
        if (t >= ECHO_TICKS) setState(HUNT);
    }

    // ---- Damage and foresight -----------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Client calls are refused outright.
        if (level().isClientSide()) return false;
        // Damage that bypasses invulnerability always goes through.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        // Immune during the intro and the whole TAUT state, except to damage that bypasses
        // invulnerability.
        if (inIntro() || this.getState() == TAUT) return false;
        // Getting struck by someone wakes him.
        if (source.getEntity() instanceof Player p && !p.isCreative()) {
            // The striker becomes prey only when there is none.
            if (prey == null) prey = p.getUUID();
            // A hit while idle starts the intro request and the hunt.
            if (this.getState() == IDLE) { wantIntro(p); setState(HUNT); }
        }

        // A foreseen blow misses entirely.
        if (foresee(source)) return false;

        // Logs blows that were not foreseen.
        if (DEBUG) LOG.info("hurt {} in state {} (cd {})", amount, this.getState(), foresightCd);
        // Staggered, he takes half again as much.
        boolean hit = super.hurtServer(level, source, this.getState() == STAGGER ? amount * 1.5f : amount);
        // A shadow puff marks each blow that landed.
        if (hit && level() instanceof ServerLevel server)
            server.sendParticles(SHADOW, getX(), getY(0.6), getZ(), 8, 0.3, 0.6, 0.3, 0.01);
        // At half health the chains go taut.
        if (hit && !isTaut() && isAlive() && getHealth() <= getMaxHealth() * 0.5f) startTaut();
        // Reports only whether the underlying hurt took effect.
        return hit;
    }

    /** Foresight: dodge a player's blow sideways and answer it. Returns true if dodged. */
    private boolean foresee(DamageSource source) {
        // Foresight needs a non-creative player as the source, no lockout, no reel, and HUNT, IDLE
        // or SLIP.
        if (!(level() instanceof ServerLevel server)) return false;
        if (!(source.getEntity() instanceof Player p) || p.isCreative()) return false;
        if (foresightCd > 0 || reeling()) return false;
        byte s = getState();
        // Other states always take the blow.
        if (s != HUNT && s != IDLE && s != SLIP) return false;
        // Step aside, across the line of the blow.
        Vec3 dir = source.getDirectEntity() instanceof Projectile proj
                ? proj.getDeltaMovement().multiply(1, 0, 1)
                : position().subtract(p.position()).multiply(1, 0, 1);
        // Falls back to his facing when the blow's horizontal direction is too short to normalise.
        if (dir.lengthSqr() < 1.0E-4) dir = fwd();
        // Perpendicular to the blow, three blocks, random sign; e.g. a blow along +x sends him to
        // z = +3 or -3.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize().scale(random.nextBoolean() ? 3.0 : -3.0);
        Vec3 dest = ground(position().add(side));
        // The other side is tried if the first is blocked.
        if (!free(dest)) dest = ground(position().subtract(side));
        server.sendParticles(SHADOW, getX(), getY(1.0), getZ(), 50, 0.35, 1.3, 0.35, 0.01);
        // The outline is drawn at the old spot before he moves.
        afterimage(server, position());
        // If both sides are blocked he stays in place, yet the blow still misses.
        if (free(dest)) this.teleportTo(dest.x, dest.y, dest.z);
        faceTo(p.position());
        playSound(AosoSounds.CHAINED_LAUGH.get(), 1.8f, 0.95f + random.nextFloat() * 0.1f);
        // Lockout of 50 ticks taut, 70 before; aiStep counts it down and grins when it ends.
        foresightCd = isTaut() ? 50 : 70;
        entityData.set(DATA_KNOWS, false);
        if (DEBUG) LOG.info("foresaw a blow from {}", p.getName().getString());
        // A counter-lash is queued only against a player within 7.5 blocks.
        if (p.distanceTo(this) < 7.5) counterIn = 6;
        // msgKnow is also counted up by tellNear, so this message only shows while the shared
        // count is below 3.
        if (p instanceof ServerPlayer sp && msgKnow++ < 3)
            sp.sendOverlayMessage(Component.translatable("aoso.chained.knew")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // True makes hurtServer return false: the blow has no effect at all.
        return true;
    }

    /** A shadow outline left where he stood. */
    private void afterimage(ServerLevel server, Vec3 at) {
        // Seventeen layers from 0.1 up to 4.1, a quarter block apart, widest between 2 and 3.4.
        for (double h = 0.1; h < 4.2; h += 0.25) {
            double spread = h > 3.4 ? 0.35 : h > 2.0 ? 0.45 : 0.3;
            server.sendParticles(SHADOW, at.x, at.y + h, at.z, 3, spread, 0.05, spread * 0.6, 0);
        }
        // White ash at head height.
        server.sendParticles(ParticleTypes.WHITE_ASH, at.x, at.y + 3.7, at.z, 12, 0.3, 0.1, 0.1, 0);
    }

    /**
     * A killing blow before the taut phase resets him to half health (700 of 1400) and starts TAUT
     * instead of dying.
     */
    @Override
    public void die(DamageSource source) {
        // Before the taut phase he cannot die; the blow drops him to half health instead.
        if (!level().isClientSide() && !isTaut() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            setHealth(getMaxHealth() * 0.5f);
            startTaut();
            return;
        }
        // Clears the marks and synced links before the base death runs.
        marks.clear();
        entityData.set(DATA_HOOKED, -1);
        entityData.set(DATA_PULLER, -1);
        super.die(source);
        // Reports the death to the seal altar.
        if (level() instanceof ServerLevel server) SealAltarBlockEntity.bossDied(server, this);
        // Zeroes and clears the bar so no player keeps it.
        this.bossBar.setProgress(0);
        this.bossBar.clear();
        // Only a player killer earns the advancement.
        if (source.getEntity() instanceof ServerPlayer player) award(player, "korz/fourth_ring");
    }

    /** How far back he is drawn, {@code t} seconds into the death scene. */
    public float reel(float t) {
        // Scales ramp(t, 3.0, 8.6) by 9 blocks; deathTick and deathEnded both use it, so the
        // shadow trail and the final ash share one path.
        return (float) (9.0 * ramp(t, 3.0f, 8.6f));
    }

    @Override
    protected void deathTick(int t) {
        // Held in place for the whole death scene.
        setDeltaMovement(Vec3.ZERO);
        if (!(level() instanceof ServerLevel server)) return;
        if (t == 2) playSound(AosoSounds.CHAINED_HURT.get(), 2.0f, 0.6f);
        if (t == 30) playSound(AosoSounds.CHAINED_LAUGH.get(), 2.0f, 0.75f);
        if (t == 56) playSound(AosoSounds.CHAINED_TAUT.get(), 3.0f, 0.6f);
        // Chain clinks every 10 ticks from 70 to 170.
        if (t > 60 && t < 172 && t % 10 == 0) playSound(SoundEvents.CHAIN_STEP, 1.6f, 0.5f);
        if (t == 150) playSound(AosoSounds.CHAINED_DEATH.get(), 2.5f, 1.0f);
        // Every 5 ticks from 65 to 145; e.g. tick 100 is 5 seconds.
        if (t > 60 && t < 150 && t % 5 == 0) {
            float sec = t / 20f;
            // The trail runs behind the cinematic yaw, drawn back along it.
            Vec3 back = Vec3.directionFromRotation(0, cineYaw() + 180);
            Vec3 p = position().add(back.scale(reel(sec)));
            fx(server, SHADOW, p.x, p.y + 1.5, p.z, 6, 0.5, 1.2, 0.5, 0.01);
        }
    }

    @Override
    protected void deathEnded(ServerLevel server) {
        // Ash at the point reel gives for 11 seconds.
        Vec3 back = Vec3.directionFromRotation(0, cineYaw() + 180);
        Vec3 p = position().add(back.scale(reel(11f)));
        server.sendParticles(ParticleTypes.WHITE_ASH, p.x, p.y + 3.6, p.z, 20, 0.3, 0.1, 0.3, 0.01);
    }

    /** Grants every remaining criterion of the advancement. */
    private static void award(ServerPlayer player, String id) {
        // Looks up the advancement by id; a missing one grants nothing.
        AdvancementHolder adv = player.getServer().getAdvancements().get(Aoso.id(id));
        if (adv == null) return;
        // Grants each criterion still remaining, so a partly earned advancement completes.
        for (String criterion : player.getAdvancements().getOrStartProgress(adv).getRemainingCriteria())
            player.getAdvancements().award(adv, criterion);
    }

    // ---- Taut: phase 2 ------------------------------------------------------

    private void startTaut() {
        // Resets poise and cancels marks, counter, bite and hook before the cutscene.
        poise().calm();
        marks.clear();
        counterIn = -1;
        biteAt = -1;
        entityData.set(DATA_HOOKED, -1); // release the hooked prey
        getNavigation().stop();
        LivingEntity target = preyEntity();
        // Faces the prey for the cutscene when there is one.
        if (target != null) faceCine(target);
        setState(TAUT);
        // Cutscene length matches TAUT_TICKS.
        Cutscenes.scene(this, "chained_phase2", TAUT_TICKS, 48);
        playSound(AosoSounds.CHAINED_HURT.get(), 2.0f, 0.6f);
    }

    private void tautTick() {
        // Timeline: chains go taut on 30, rattles on 60 and 92, laugh on 120, hunt at TAUT_TICKS.
        int t = this.stateTicks;
        getNavigation().stop();
        // Horizontal motion is zeroed each tick; gravity still applies.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (t == 30) {
            // From here isTaut() is true, unlocking the phase-two moves, though damage is refused
            // until TAUT ends.
            entityData.set(DATA_TAUT, true); // the chains go taut
            playSound(AosoSounds.CHAINED_TAUT.get(), 3.0f, 0.7f);
        }
        if (t == 60 || t == 92) playSound(AosoSounds.CHAINED_RATTLE.get(), 2.5f, 0.6f);
        if (t == 120) playSound(AosoSounds.CHAINED_LAUGH.get(), 2.5f, 0.8f);
        // On leaving, speed rises to 0.31 and the pull and echo come due after 40 and 100 ticks.
        if (t >= TAUT_TICKS) {
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.setBaseValue(0.31);
            setState(HUNT);
            pullCd = 40;
            echoCd = 100;
        }
    }

    // ---- Pull: swing around an anchor ---------------------------------------

    private void startPull(LivingEntity target) {
        // Swing around the nearest anchor, past the prey's bearing, by at
        // least about a quarter-turn.
        int i0 = 0;
        // Picks the nearest of the four anchors by squared distance.
        double best = 1e9;
        for (int i = 0; i < 4; i++) {
            double d = anchor(i).distanceToSqr(position());
            if (d < best) { best = d; i0 = i; }
        }
        Vec3 a = anchor(i0);
        // Radius is his distance from that anchor, clamped to 8 to 22 blocks.
        pullR = Mth.clamp(Math.sqrt(best), ANCHOR_R - 7.0, ANCHOR_R + 7.0);
        // His bearing around the anchor, in radians.
        pullA0 = Math.atan2(getZ() - a.z, getX() - a.x);
        double toP = Math.atan2(target.getZ() - a.z, target.getX() - a.x);
        // Angle to the prey minus his own, wrapped to a half-turn either way through degrees.
        double span = Mth.wrapDegrees((toP - pullA0) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
        // Swings past the prey by 0.6 radians, at least 1.6; e.g. a span of 0.5 gives 1.6, a span
        // of -2.0 gives -2.6, and a span of zero swings positively by 1.6.
        pullA1 = pullA0 + Math.signum(span == 0 ? 1 : span) * Math.max(Math.abs(span) + 0.6, 1.6);
        // Publishes the anchor so clients know which chain swings him.
        entityData.set(DATA_PULLER, i0);
        pullHit.clear();
        setState(PULL);
        // 200 to 259 ticks.
        pullCd = 200 + random.nextInt(60);
        getNavigation().stop();
        playSound(AosoSounds.CHAINED_TAUT.get(), 3.0f, 0.9f);
        // The glint lasts the whole pull.
        poise().glint(position().add(0, 2.4, 0), true, PULL_TICKS);
        // Announcements share the msgKnow limit.
        tellNear("aoso.chained.pull");
    }

    private void pullTick() {
        int t = this.stateTicks;
        int i = pullerIndex();
        // A missing anchor, or a client, ends the move at once.
        if (i < 0 || !(level() instanceof ServerLevel server)) { setState(HUNT); return; }
        Vec3 a = anchor(i);
        // Moves him only from tick 6 to 6 + PULL_SWING.
        if (t >= 6 && t <= 6 + PULL_SWING) {
            // Fraction through the swing, 0 to 1.
            double raw = (double) (t - 6) / PULL_SWING;
            // Eases in and out: 0.25 becomes 0.15625, 0.5 stays 0.5.
            double eased = raw * raw * (3 - 2 * raw); // smoothstep
            double ang = Mth.lerp(eased, pullA0, pullA1);
            double x = a.x + Math.cos(ang) * pullR;
            double z = a.z + Math.sin(ang) * pullR;
            Vec3 pt = position();
            // Sets position directly on the heightmap surface, bypassing movement collision.
            setPos(x, groundY(x, z), z); // kept on the ground
            Vec3 mv = position().subtract(pt);
            // Faces along the step when he actually moved.
            if (mv.horizontalDistanceSqr() > 1.0E-4) {
                float yaw = (float) (Mth.atan2(mv.z, mv.x) * Mth.RAD_TO_DEG) - 90f;
                this.setYRot(yaw); this.yHeadRot = yaw; this.yBodyRot = yaw;
            }
            // Ground dust on even ticks and a chain break every sixth tick.
            if (t % 2 == 0) {
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        getX(), getY() + 0.1, getZ(), 8, 0.5, 0.1, 0.5, 0.2);
                if (t % 6 == 0) playSound(SoundEvents.CHAIN_BREAK, 1.6f, 0.5f);
            }
            // The chain from the anchor to him hits grounded entities once per pull.
            Vec3 feet = position();
            // The chain runs from the anchor to his feet; the box encloses it with margin.
            for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                    new AABB(a, feet).inflate(1.5, 2.0, 1.5),
                    x2 -> hittable(x2))) {
                // Within 1.1 blocks of the chain horizontally, and each entity once per pull.
                if (pullHit.contains(e.getId()) || distToSegment(e.position(), a, feet) > 1.1) continue;
                // Only entities Shockwave.grounded accepts are struck.
                if (!Shockwave.grounded(e)) continue;
                pullHit.add(e.getId());
                e.hurt(damageSources().mobAttack(this), 12f);
                // Knockback follows his motion this tick, or his facing if he barely moved.
                Vec3 d = mv.lengthSqr() < 1.0E-4 ? fwd() : mv.normalize();
                e.push(d.x * 1.4, 0.7, d.z * 1.4);
                e.syncVelocity = true;
            }
        }
        // Landing burst at the end of the swing.
        if (t == 6 + PULL_SWING) {
            playSound(AosoSounds.CHAINED_HURT.get(), 2.0f, 0.7f);
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                    getX(), getY() + 0.2, getZ(), 40, 1.0, 0.3, 1.0, 0.25);
        }
        // Clears the anchor and leaves him staggered, taking extra damage.
        if (t >= PULL_TICKS) { entityData.set(DATA_PULLER, -1); setState(STAGGER); }
    }

    private BlockState groundState() {
        // The block half a block under his feet.
        BlockState s = level().getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));
        // Deepslate when there is only air below.
        return s.isAir() ? Blocks.DEEPSLATE.defaultBlockState() : s;
    }

    /** Horizontal distance from p to the segment a-b. */
    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Works in the horizontal plane only.
        Vec3 ab = b.subtract(a).multiply(1, 0, 1);
        Vec3 ap = p.subtract(a).multiply(1, 0, 1);
        double l2 = ab.lengthSqr();
        // Projection clamped to the segment; a zero-length segment measures from a.
        double t = l2 < 1.0E-6 ? 0 : Mth.clamp(ap.dot(ab) / l2, 0, 1);
        // E.g. a at the origin, b at (10,0,0), p at (5,3,4) gives 4, the y being ignored; p at
        // (-3,0,4) clamps to a and gives 5.
        return ap.subtract(ab.scale(t)).length();
    }

    // ---- Presentation -------------------------------------------------------

    /** Particles sent with long range to every player within 96 blocks. */
    private void fx(ServerLevel server, ParticleOptions particle, double x, double y, double z,
                    int count, double dx, double dy, double dz, double speed) {
        // Sent with the long-range flag to each player within 96 blocks of the particle point.
        for (ServerPlayer p : server.players()) {
            if (p.distanceToSqr(x, y, z) < 96 * 96) server.sendParticles(p, particle, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    private void tellNear(String key) {
        // Stops once the shared msgKnow count passes 8.
        if (!(level() instanceof ServerLevel server) || msgKnow > 8) return;
        msgKnow++;
        // Sent to players within 56 blocks as a gold bold overlay.
        for (ServerPlayer p : server.getPlayers(x -> x.distanceToSqr(this) < 56 * 56))
            p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    // ---- Client -------------------------------------------------------------

    private boolean lastKnows = true;

    /**
     * Mirrors the server state locally for animation and particles.
     */
    private void clientTick() {
        byte s = this.getState();
        // The animation clock is fed the synced state every tick.
        clock.tick(s);
        // Restarts the local counter on each observed change.
        if (s != lastClientState) { lastClientState = s; clientStateTicks = 0; } else clientStateTicks++;
        // Start the laugh when foresight breaks in a state that allows it.
        boolean knows = this.knows();
        // Only a drop of the knows flag seen in HUNT, IDLE or SLIP starts the laugh.
        if (lastKnows && !knows && (s == HUNT || s == IDLE || s == SLIP)) clientLaugh = 0;
        lastKnows = knows;
        // Counts 1 to 40 and then resets to -1, so laughTime covers up to two seconds.
        if (clientLaugh >= 0 && ++clientLaugh > 40) clientLaugh = -1;
        // No wisps while dying, in the intro, or in the TAUT state.
        if (this.deathTime > 0 || inIntro() || s == TAUT) return;
        // A thin shadow wisping off him, and shadow trailing ahead on both sides before the taut phase.
        if (random.nextInt(3) == 0)
            level().addParticle(SHADOW, getRandomX(0.6), getY() + random.nextDouble() * 1.6, getRandomZ(0.6), 0, 0.015, 0);
        // Forward is (-sin, cos) of body yaw, so (sin, -cos) times 6 places this six blocks behind
        // him, shifted 1.8 blocks to a random side.
        if (!isTaut() && random.nextInt(4) == 0) {
            float rad = yBodyRot * Mth.DEG_TO_RAD;
            double dx = Mth.sin(rad) * 6.0, dz = -Mth.cos(rad) * 6.0;
            double px = -Mth.cos(rad) * 1.8, pz = -Mth.sin(rad) * 1.8;
            double side = random.nextBoolean() ? 1 : -1;
            level().addParticle(SHADOW, getX() + dx + px * side, getY() + 0.1, getZ() + dz + pz * side,
                    0, 0.02, 0);
        }
    }

    private void updateBossBar() {
        // Shown once the intro is over and he is not idle.
        bossBar.update(!inIntro() && this.getState() != IDLE);
    }

    /**
     * These keep the bar in step with who can see him and with his display name.
     */
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossBar.remove(player); }
    @Override public void onRemovedFromLevel() { super.onRemovedFromLevel(); if (!level().isClientSide()) bossBar.clear(); }
    @Override public void remove(Entity.RemovalReason reason) { bossBar.clear(); super.remove(reason); }
    @Override public void setCustomName(@Nullable Component name) { super.setCustomName(name); bossBar.setName(getDisplayName()); }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Taut, the box widens to 24 so anchors 15 blocks out stay inside.
        return getBoundingBox().inflate(isTaut() ? 24.0 : 12.0, 2.0, isTaut() ? 24.0 : 12.0);
    }

    @Override
    protected SoundEvent getAmbientSound() { return AosoSounds.CHAINED_AMBIENT.get(); }
    /**
     * Ambient sound interval in ticks.
     */
    @Override public int getAmbientSoundInterval() { return 150; }
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.CHAINED_HURT.get(); }
    /**
     * Null silences the death sound.
     */
    @Override
    protected SoundEvent getDeathSound() { return null; } // the death scene voices his death
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Plays a chain step in place of the block's own step sound.
        playSound(SoundEvents.CHAIN_STEP, 0.6f, 0.6f);
    }

    /**
     * Kept loaded and never despawned by distance.
     */
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Home and taut are written as a compound tag through Nbt.write beside the base data.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        tag.put("Home", NbtUtils.writeBlockPos(this.entityData.get(DATA_HOME)));
        tag.putBoolean("Taut", isTaut());
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        // Home is set only if saved; otherwise it stays unset and aiStep fills it on the next
        // tick.
        NbtUtils.readBlockPos(tag, "Home").ifPresent(p -> this.entityData.set(DATA_HOME, p));
        // A missing flag loads as not taut.
        entityData.set(DATA_TAUT, tag.getBooleanOr("Taut", false));
        AttributeInstance maxHp = getAttribute(Attributes.MAX_HEALTH);
        // Raises a lower saved max health back to MAX_HEALTH.
        if (maxHp != null && maxHp.getBaseValue() < MAX_HEALTH) maxHp.setBaseValue(MAX_HEALTH);
        // The state is not saved, so a loaded boss starts idle and must find a player again.
        setState(IDLE);
    }

    /**
     * Sound returned for the boss's presence.
     */
    @Override
    public SoundEvent presence() { return AosoSounds.KORZ_PRESENCE_BLOOD.get(); }
}
