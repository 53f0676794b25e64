/*
 * Runs a floating boss entirely from aiStep on the server, keyed by a synced state byte. Each tick
 * counts down cooldowns, re-picks the hunted player every second and hands control to one
 * per-state tick method. setState resets stateTicks, and every attack times its sound, glint,
 * strike and exit against that counter before returning to HOVER. HOVER offers weighted moves to a
 * MoveChooser. Two pieces of state outlive any single state: the thread binding (boundId,
 * boundUntil), kept up each tick by tetherTick, and the UUID list of summoned puppets, which soak
 * part of incoming damage until the half-health Rite consumes them and switches the eclipse flag
 * on. The client only advances animation clocks, the eclipse blend and ambient particles.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.compat.CullBox;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The priest boss: a floating caster with a thread in one hand and a dagger
 * in the other. He binds players with the thread, stabs, and raises blood
 * mutants as puppets that share the damage he takes. At half health he
 * performs a rite that consumes the puppets for health and begins the
 * eclipse phase.
 */
public class Priest extends AosoBoss implements CullBox {

    // ---- states ----------------------------------------------------------

    public static final byte IDLE = 0;
    /**
     * State bytes written to DATA_STATE and dispatched by the switch in aiStep. The same byte
     * reaches the client through getState, where clientTick feeds it to the StateClock, so
     * changing a value changes what the client-side animation sees.
     */
    public static final byte HOVER = 1;
    public static final byte THREAD = 2;
    public static final byte DAGGER = 3;
    public static final byte GATHER = 4;
    public static final byte RITE = 5;
    public static final byte ECLIPSE = 6;
    public static final byte BLINK = 7;
    public static final byte STAGGER = 8;
    public static final byte HAUL = 9;
    public static final byte LASH = 10;

    // ---- tuning ----------------------------------------------------------

    public static final double MAX_HEALTH = 1400;
    /**
     * Used both as the FOLLOW_RANGE attribute and as the search radius in chooseTarget. idleTick
     * wakes him with the shorter 24-block scan.
     */
    public static final double SIGHT = 48;
    /** Thread length before it starts pulling the bound target in. */
    public static final double TETHER = 8.0;

    /** Hover height above the ground, capped under a roof. */
    public static final double HOVER_H = 3.0;      // before the eclipse
    /**
     * hoverY picks between HOVER_H and this value by isEclipse, so the whole hover line rises one
     * block once the eclipse starts.
     */
    public static final double HOVER_H2 = 4.0;     // during the eclipse
    /** Height of the eclipse centre above him. */
    public static final double ECLIPSE_UP = 16.0;

    // ---- timings ---------------------------------------------------------

    public static final int INTRO_TICKS = 220;
    /**
     * Returned by deathTicks(). deathTick's scripted cues at ticks 150 and 178, and the radius
     * shrink from tick 200, all fall inside this length.
     */
    public static final int DEATH_TICKS = 240;
    /**
     * Ends riteTick and is also passed as the cutscene length in startRite, so the scene and the
     * state run for the same number of ticks.
     */
    public static final int RITE_TICKS = 180;
    public static final int THREAD_TICKS = 26;
    public static final int DAGGER_TICKS = 36;
    public static final int GATHER_TICKS = 50;
    public static final int ECLIPSE_TICKS = 70;
    /**
     * Passed as the lifetime of the ground markers shown on eclipse tick 1. The pillars fall on
     * tick 46, matching this value.
     */
    public static final int ECLIPSE_FALL = 46;
    /**
     * blinkTick works in cycles of this length: teleport when t % 18 == 0, glint at remainder 4,
     * stab at remainder 8.
     */
    public static final int BLINK_STEP = 18;
    public static final int STAGGER_TICKS = 18;
    public static final int HAUL_TICKS = 40;
    /**
     * The lash state lasts 34 ticks, which leaves room for the second eclipse sweep on tick 26.
     */
    public static final int LASH_TICKS = 34;

    // ---- particles -------------------------------------------------------

    static final DustParticleOptions THREAD_DUST = new DustParticleOptions(Nbt.rgb(new Vector3f(0.85f, 0.06f, 0.08f)), 0.55f);
    static final DustParticleOptions VOID = new DustParticleOptions(Nbt.rgb(new Vector3f(0.02f, 0.01f, 0.02f)), 4.0f);
    static final DustParticleOptions CORONA = new DustParticleOptions(Nbt.rgb(new Vector3f(1.0f, 0.25f, 0.08f)), 2.0f);
    /**
     * line() compares particle options by identity against this constant to draw a thicker, denser
     * thread for blood, so it must stay a single shared instance.
     */
    static final DustParticleOptions BLOOD = new DustParticleOptions(Nbt.rgb(new Vector3f(0.55f, 0.02f, 0.04f)), 1.4f);
    /**
     * Only spawned client-side in clientTick, as cloth falling from his skirt.
     */
    static final DustParticleOptions CLOTH = new DustParticleOptions(Nbt.rgb(new Vector3f(0.09f, 0.06f, 0.05f)), 2.0f);

    // ---- synched data ----------------------------------------------------

    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(Priest.class, EntityDataSerializers.BYTE);
    /** Whether the eclipse phase has begun. */
    private static final EntityDataAccessor<Boolean> DATA_ECLIPSE = SynchedEntityData.defineId(Priest.class, EntityDataSerializers.BOOLEAN);
    /** Centre of the eclipse in the sky. */
    private static final EntityDataAccessor<Vector3fc> DATA_ECLIPSE_AT = SynchedEntityData.defineId(Priest.class, EntityDataSerializers.VECTOR3);
    /** The eclipse's live radius. */
    private static final EntityDataAccessor<Float> DATA_ECLIPSE_R = SynchedEntityData.defineId(Priest.class, EntityDataSerializers.FLOAT);

    /** Client-side eclipse blend, 0-1, and its value on the previous tick. */
    public float eclipseK, eclipseKO;

    // ---- state -----------------------------------------------------------

    @Nullable BlockPos home;
    @Nullable private UUID prey;
    private int stateTicks;

    /**
     * Cooldowns in ticks. aiStep lowers each by cdStep() down to zero, and hoverTick offers a move
     * only when its cooldown is exactly zero. The starting values delay the first attacks after
     * spawning.
     */
    private int threadCd = 40, daggerCd = 30, gatherCd = 70, eclipseCd = 60;
    /**
     * Counts consecutive HOVER ticks with no valid prey. After more than 200 he gives up and
     * returns to IDLE.
     */
    private int lostTicks;
    /**
     * Teleports made in the current BLINK sequence. hoverTick and debugMove reset it to zero
     * before entering BLINK.
     */
    private int blinks;
    /** Counters and cooldowns for the overlay messages. */
    private int msgShare, msgBound, msgEclipse;
    /**
     * Same countdown rules as the cooldowns above, for the haul and lash moves.
     */
    private int haulCd = 60, lashCd = 50;
    /**
     * Post-incremented each time a haul message is sent, so only the first two hauls over the
     * entity's life show the overlay. The counter is not saved.
     */
    private int msgHaul;
    /** Entity id of whoever the thread binds, or -1. */
    private int boundId = -1;
    /**
     * Game time after which tetherTick cuts the thread. It is set together with boundId.
     */
    private long boundUntil;
    /**
     * Ticks the prey has been out of his sight. When this runs long he
     * reappears somewhere with a clear line to them.
     */
    private int unseen;
    /** The blood mutants he has summoned. */
    private final List<UUID> puppets = new ArrayList<>();
    /** Where the dagger stoop aims — snapshot when the stoop starts. */
    @Nullable private Vec3 aim;
    /** Centre of the eclipse in the sky. */
    @Nullable private Vec3 eclipseCenter;
    /** The highest he may rise during the Rite. */
    private double riteTop = Double.MAX_VALUE;
    /** Ground positions the eclipse pillars strike. */
    private final List<Vec3> marks = new ArrayList<>();

    /** Whether the current attack has already landed. */
    private boolean bit;

    /**
     * Refreshed every server tick through updateBossBar and cleared on death and removal, so
     * players don't keep a stale bar.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10, true, false, 56);
    /**
     * Client-only count of ticks since the synced state last changed. getClientStateTicks adds the
     * partial tick to it.
     */
    private int clientStateTicks;
    /**
     * Starts at -1, which matches no state, so the first client tick always registers a change and
     * zeroes clientStateTicks.
     */
    private byte lastClientState = -1;

    /**
     * Advanced once per client tick with the current state in clientTick.
     */
    public final StateClock clock = new StateClock();

    /**
     * Gravity is switched off at construction because he floats. aiStep and readAdditionalSaveData
     * switch it off again after a poise break or a reload.
     */
    public Priest(EntityType<? extends Priest> type, Level level) {
        super(type, level);
        this.xpReward = 140;
        this.setNoGravity(true);
    }

    /**
     * Hooks read by AosoBoss to run the intro cinematic and the death sequence. introTick and
     * deathTick below run inside those windows.
     */
    @Override protected String cinematic() { return "priest"; }
    @Override protected int introTicks() { return INTRO_TICKS; }
    @Override protected int deathTicks() { return DEATH_TICKS; }
    /**
     * Returns 26 to AosoBoss as his intro range. idleTick wakes him with its own 24-block scan.
     */
    @Override protected double introRange() { return 26; }

    // ---- attributes ------------------------------------------------------

    public static AttributeSupplier.Builder createAttributes() {
        // MAX_HEALTH matches the floor that readAdditionalSaveData enforces on older saves, and
        // half of it, 700, is where hurtServer and die start the Rite.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FLYING_SPEED, 0.60)
                .add(Attributes.ATTACK_DAMAGE, 13)
                .add(Attributes.FOLLOW_RANGE, SIGHT)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.ARMOR, 6);
    }

    /**
     * A zero vector for the eclipse centre is the "unset" marker that eclipseAt and aiStep test
     * for. The radius starts at 3.6, the base value that deathTick widens from.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_ECLIPSE, false);
        builder.define(DATA_ECLIPSE_AT, new Vector3f());
        builder.define(DATA_ECLIPSE_R, 3.6f);
    }

    /**
     * The empty goal set leaves all movement and targeting to aiStep.
     */
    @Override
    protected void registerGoals() {
        // no goals; movement and attacks are driven from aiStep
    }

    // ---- queries the renderer and client use -----------------------------

    public byte getState() { return entityData.get(DATA_STATE); }

    /** Whether the eclipse phase is active. */
    public boolean isEclipse() { return entityData.get(DATA_ECLIPSE); }

    /** Centre of the eclipse; defaults to a point high above him. */
    public Vec3 eclipseAt() {
        // The synced value is copied before testing. A squared length under 1e-4 counts as unset
        // and yields a point ECLIPSE_UP above his current position, e.g. standing at y 70 gives y
        // 86, so the renderer always has a centre.
        var v = new Vector3f(entityData.get(DATA_ECLIPSE_AT));
        return v.lengthSquared() < 1.0E-4f ? position().add(0, ECLIPSE_UP, 0)
                : new Vec3(v.x, v.y, v.z);
    }

    /** Radius of the eclipse disc. */
    public float eclipseRadius() { return entityData.get(DATA_ECLIPSE_R); }

    /**
     * Keeps the exact double-precision centre server-side for riteTick and the restore check in
     * aiStep, and syncs a float copy for clients.
     */
    private void setEclipseAt(Vec3 pos) {
        this.eclipseCenter = pos;
        this.entityData.set(DATA_ECLIPSE_AT, new Vector3f((float) pos.x, (float) pos.y, (float) pos.z));
    }

    /**
     * Adding the partial tick lets client-side readers get a smooth time within the current state.
     */
    public float getClientStateTicks(float pt) { return this.clientStateTicks + pt; }

    /**
     * Setting the state he is already in returns early without resetting stateTicks, so
     * re-entering a state does not restart its timeline.
     */
    void setState(byte s) {
        if (getState() == s) return;
        entityData.set(DATA_STATE, s);
        stateTicks = 0;
    }

    // ---- ownership -------------------------------------------------------

    /** The player he is hunting — resolved server-side. */
    @Nullable
    LivingEntity preyEntity() {
        // Always null on the client, where no ServerLevel is available; groundY relies on that.
        if (prey == null || !(level() instanceof ServerLevel level)) return null;
        var e = level.getEntity(prey);
        // The stored UUID only counts while it resolves to a living survival or adventure player
        // within a squared distance of 3686.4 (about 60.7 blocks). Otherwise HOVER sees null and
        // treats the prey as lost.
        return e instanceof Player p && p.isAlive() && !p.isCreative()
                && !p.isSpectator() && p.distanceToSqr(this) < 3686.4 ? p : null;
    }

    /**
     * The culling box covers the hitbox widened around and above him, and
     * the whole eclipse overhead while it is showing.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Hitbox widened 2.5 blocks sideways, extended 11 blocks up and 6 down.
        AABB b = getBoundingBox().inflate(2.5, 0, 2.5).expandTowards(0, 11, 0).expandTowards(0, -6, 0);
        // While the eclipse shows, either by the client blend or the synced flag, the box grows
        // another 18 blocks sideways and 34 upward so the disc overhead is not culled with him.
        return this.eclipseK > 0 || isEclipse() ? b.inflate(18, 0, 18).expandTowards(0, 34, 0) : b;
    }

    /** Where the ground is below {@code x,z}, sampled from the prey's height when hunting. */
    public double groundY(double x, double z) {
        // On the server, while hunting, the downward scan starts one block above the prey's feet,
        // so floors are found near the player's level rather than his own. Otherwise it starts
        // half a block above him.
        var level = this.level();
        var prey = level.isClientSide() ? null : preyEntity();
        return floorAt(x, z, prey != null ? prey.getY() + 1 : this.getY() + 0.5);
    }

    /**
     * The floor under a point: the first solid or liquid surface walking
     * down from {@code y}, falling back to the heightmap.
     */
    public double floorAt(double x, double z, double y) {
        // Scans downward at most 48 blocks from y and returns the top surface of the first block
        // with a collision shape or a fluid.
        Level level = this.level();
        var cur = new net.minecraft.core.BlockPos.MutableBlockPos(
                net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(y), net.minecraft.util.Mth.floor(z));
        // a sample inside a roof slab must step up out of it, or the "floor" is the ceiling
        for (int i = 0; i < 4 && blocks(level, cur); i++) cur.move(net.minecraft.core.Direction.UP);
        // A hit block reports its collision shape's top, e.g. a bottom slab at y 64 gives 64.5. A
        // pure fluid block has an empty collision shape and counts as a full block, giving y + 1.
        for (int i = 0; i < 48 && cur.getY() > level.getMinY(); i++) {
            if (blocks(level, cur)) {
                var shape = level.getBlockState(cur).getCollisionShape(level, cur);
                return cur.getY() + (shape.isEmpty() ? 1 : shape.max(net.minecraft.core.Direction.Axis.Y));
            }
            cur.move(net.minecraft.core.Direction.DOWN);
        }
        // If the 48-block scan finds nothing, or reaches the world's minimum height, the
        // motion-blocking heightmap at that column decides.
        return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
    }

    /** Solid or liquid at a position — fluid floors are floors. */
    private static boolean blocks(Level level, net.minecraft.core.BlockPos pos) {
        // A block stops the scan if it has any collision shape or any fluid, including flowing
        // water.
        var state = level.getBlockState(pos);
        return !state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty();
    }

    /**
     * Caps a hover height {@code ceil} so his head stays under the first
     * solid block above {@code floor}, but never below {@code floor + 0.1}.
     */
    private double underRoof(double x, double z, double floor, double ceil) {
        // Scans upward from the block just above the floor to the top of his body at the requested
        // height, plus half a block, and stops at the first block with a collision shape.
        Level level = this.level();
        var cur = new net.minecraft.core.BlockPos.MutableBlockPos(
                Mth.floor(x), Mth.floor(floor) + 1, Mth.floor(z));
        int top = Mth.floor(ceil + this.getBbHeight() + 0.5);
        for (int y = cur.getY(); y <= top; y++) {
            cur.setY(y);
            if (!level.getBlockState(cur).getCollisionShape(level, cur).isEmpty()) {
                // Example with floor 64, ceil 67 and a body height of 2: a solid block at y 69
                // gives min(67, 69 - 2 - 0.3) = 66.7. A very low roof is clamped so he never drops
                // below floor + 0.1.
                return Math.max(floor + 0.1, Math.min(ceil, y - this.getBbHeight() - 0.3));
            }
        }
        // No solid block in range leaves the requested height unchanged.
        return ceil;
    }

    /** Whether his body fits at {@code pos} without colliding. */
    private boolean fits(Vec3 pos) {
        // Shifts his current bounding box by the offset to pos and asks the level for collisions,
        // so this only tests his own box size.
        return this.level().noCollision(this, this.getBoundingBox().move(pos.subtract(this.position())));
    }

    /**
     * Horizontal unit vectors from body yaw. faceTo updates yBodyRot, so after a turn these follow
     * the new heading at once.
     */
    private Vec3 fwd() { return Vec3.directionFromRotation(0, this.yBodyRot); }
    private Vec3 right() { return Vec3.directionFromRotation(0, this.yBodyRot + 90); }

    /** The thread hand. */
    Vec3 clawPos() {
        // 0.55 to his left, 1.15 up, 0.35 forward. Every thread cast, tether line, clip test and
        // glint for the thread hand starts here.
        return position().add(right().scale(-0.55)).add(0, 1.15, 0).add(fwd().scale(0.35));
    }

    // ---- the tick --------------------------------------------------------

    @Override
    public void aiStep() {
        // The parent step runs on both sides before the split, so movement set here applies on the
        // next step.
        super.aiStep();

        // The client does cosmetics only; all decisions below run on the server.
        if (level().isClientSide()) {
            clientTick();
            return;
        }

        // Captured once, from the floor under his first server position, and written to and read
        // from saves.
        if (home == null) home = BlockPos.containing(getX(), groundY(getX(), getZ()), getZ());

        // The intro and the death sequence hold him still.
        if (inIntro() || isDeadOrDying()) {
            // The return skips cooldowns and state ticks, so nothing counts down during the intro
            // or death sequence.
            this.setDeltaMovement(Vec3.ZERO);
            updateBossBar();
            return;
        }

        // Reeling from a parry or a poise break.
        if (reeling()) {
            // Also returns early, so cooldowns and stateTicks freeze while he reels.
            reelTick();
            updateBossBar();
            return;
        }
        // reelTick turns gravity on when poise breaks. This restores flight on the first normal
        // tick afterwards.
        if (!isNoGravity()) this.setNoGravity(true);

        // Incremented before dispatch, and setState sets it to 0, so a state's first tick sees t
        // == 1. Checks such as t % 18 == 0 in BLINK first fire on tick 18.
        stateTicks++;
        // The step size comes from AosoBoss. Each countdown is clamped at zero so it lands exactly
        // on the zero that hoverTick tests for.
        final int step = cdStep();
        if (haulCd > 0) haulCd = Math.max(0, haulCd - step);
        if (lashCd > 0) lashCd = Math.max(0, lashCd - step);
        if (threadCd > 0) threadCd = Math.max(0, threadCd - step);
        if (daggerCd > 0) daggerCd = Math.max(0, daggerCd - step);
        if (gatherCd > 0) gatherCd = Math.max(0, gatherCd - step);
        if (eclipseCd > 0) eclipseCd = Math.max(0, eclipseCd - step);
        if (msgShare > 0) msgShare = Math.max(0, msgShare - step);

        // Once a second he may switch to a closer player and drops dead or unresolvable puppets
        // from the list.
        if (tickCount % 20 == 0) {
            chooseTarget();
            cleanPuppets();
        }

        // Resolved once per tick and passed to the state methods. Most of them handle null by
        // returning to HOVER or just skipping the facing step.
        final var prey = preyEntity();
        switch (getState()) {
            case IDLE -> idleTick();
            case HOVER -> {
                // Losing the prey mid-hover clears it and waits; a valid prey resets the lost
                // counter.
                if (prey == null) lostTick();
                else {
                    lostTicks = 0;
                    hoverTick(prey);
                }
            }
            case THREAD -> threadTick(prey);
            case DAGGER -> daggerTick(prey);
            case GATHER -> gatherTick(prey);
            case RITE -> riteTick();
            case ECLIPSE -> eclipseTick(prey);
            case BLINK -> blinkTick(prey);
            case STAGGER -> {
                // Drifts down slowly at 70% of his previous velocity and returns to HOVER after 18
                // ticks.
                setDeltaMovement(getDeltaMovement().scale(0.7).add(0, -0.01, 0));
                if (stateTicks >= STAGGER_TICKS) setState(HOVER);
            }
            case HAUL -> haulTick(prey);
            case LASH -> lashTick(prey);
            default -> { }
        }

        // Runs after the state logic in every state, so a bound target keeps being pulled and
        // drained while he attacks.
        tetherTick();
        // Puppet threads are redrawn every five ticks.
        if (tickCount % 5 == 0) drawPuppetThreads();

        // restore the synced eclipse centre if it was lost
        if (isEclipse() && eclipseCenter != null && new Vector3f(entityData.get(DATA_ECLIPSE_AT)).lengthSquared() < 1.0E-4f) setEclipseAt(eclipseCenter);

        // Runs at the end of each normal server tick; the early-return paths above call it too.
        updateBossBar();
    }

    // ---- targets ---------------------------------------------------------

    private void chooseTarget() {
        // The prey is not switched during the Rite.
        if (getState() == RITE) return;
        var nearest = level().getNearestPlayer(getX(), getY(), getZ(), SIGHT,
                e -> e instanceof Player p && !p.isCreative() && !p.isSpectator());
        if (nearest == null) return;
        var cur = preyEntity();
        // Switches only if there is no valid prey or the newcomer is closer by a 36 margin in
        // squared distance. Current at 10 blocks (100) against a newcomer at 8 (64): 64 + 36 = 100
        // is not less, so he stays. A newcomer at 7 (49) gives 85 < 100 and takes over.
        if (cur == null || nearest.distanceToSqr(this) + 36 < cur.distanceToSqr(this)) {
            prey = nearest.getUUID();
            setTarget(nearest);
        }
    }

    // ---- idle / lost -----------------------------------------------------

    private void idleTick() {
        // Holds his spot at hover height and scans every tenth tick for a survival player within
        // 24 blocks.
        hold(position(), 0.05);
        if (tickCount % 10 != 0) return;
        var p = level().getNearestPlayer(getX(), getY(), getZ(), 24,
                e -> e instanceof Player pl && !pl.isCreative() && !pl.isSpectator());
        if (p == null) return;
        prey = p.getUUID();
        setTarget(p);
        // The found player becomes prey and target, the intro is requested, and the fight starts
        // in HOVER.
        wantIntro(p);
        setState(HOVER);
    }

    private void lostTick() {
        // Prey and target are cleared every lost tick. After more than 200 ticks (ten seconds) he
        // goes back to IDLE and waits to be woken again.
        prey = null;
        setTarget(null);
        hold(position(), 0.05);
        if (++lostTicks > 200) {
            lostTicks = 0;
            setState(IDLE);
        }
    }

    // ---- the intro -------------------------------------------------------

    @Override
    protected void introEnded() {
        // On leaving the intro, the thread and dagger cooldowns are reset to 30 and 50 ticks, so
        // his first moves come at set times.
        setState(HOVER);
        threadCd = 30;
        daggerCd = 50;
    }

    @Override
    protected void introTick(int t) {
        // Held in place for the whole cinematic; the sounds below are keyed to its tick numbers.
        setDeltaMovement(Vec3.ZERO);

        // sound cues for the intro cinematic
        if (t == 2 || t == 36) playSound(AosoSounds.PRIEST_CHANT.get(), 1.4f, 0.8f);
        if (t == 90) playSound(AosoSounds.PRIEST_BLINK.get(), 1.5f, 0.7f);
        if (t == 116 || t == 128) playSound(AosoSounds.PRIEST_STAFF_THREAD.get(), 1.6f, 0.8f);

        // three strands drawn out from the hand
        if (!(level() instanceof ServerLevel sl) || t < 112 || t >= 160 || (t & 1) != 0) return;
        Vec3 hand = clawPos();
        for (int i = 0; i < 3; i++) {
            // Yaw offsets of 150, 180 and 210 degrees from his body. With Minecraft's forward as
            // (-sin, cos), 180 points straight behind, so the three strands fan out 9 blocks
            // behind him at heights -2, -1 and 0 from the hand.
            double yaw = Math.toRadians(yBodyRot + 150 + i * 30);
            line(sl, THREAD_DUST, hand,
                    hand.add(-Math.sin(yaw) * 9, -2 + i, Math.cos(yaw) * 9), 0.40);
        }
    }

    // ---- the hover line --------------------------------------------------

    /** Hover height over {@code x,z}: above the ground, kept under any roof. */
    private double hoverY(double x, double z) {
        // Finds the floor at (x, z), adds 3 or 4 blocks depending on the eclipse, and caps the
        // result under any roof.
        double floor = groundY(x, z);
        return underRoof(x, z, floor, floor + (isEclipse() ? HOVER_H2 : HOVER_H));
    }

    /** Float at his hover height over a point on the ground. */
    private void hold(Vec3 ground, double speed) {
        // Only the x and z of the ground argument are used; the height always comes from hoverY.
        moveToward(new Vec3(ground.x, hoverY(ground.x, ground.z), ground.z), speed);
    }

    /** Float toward a goal point, slowing as he arrives. */
    private void moveToward(Vec3 goal, double speed) {
        // Each step is min(speed, distance × 0.25), so he slows within 4 × speed of the goal and
        // stops under 0.05. At speed 0.34 and distance 10 the step is 0.34; at distance 1 it is
        // 0.25.
        Vec3 delta = goal.subtract(position());
        double d = delta.length();
        // Velocity keeps 60% of the previous value plus half the new step. Under a constant step
        // it settles at 0.5 / 0.4 = 1.25 times that step.
        Vec3 v = d < 0.05 ? Vec3.ZERO : delta.scale(Math.min(speed, d * 0.25) / d);
        setDeltaMovement(getDeltaMovement().scale(0.6).add(v.scale(0.5)));
    }

    /** Turn at once toward a world point. */
    private void faceTo(Vec3 target) {
        // atan2 gives the math angle from +X; subtracting 90 converts it to Minecraft yaw. Body
        // and head are set together so fwd, right and clawPos use the new heading on this tick.
        double dx = target.x - getX(), dz = target.z - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (float) (180 / Math.PI)) - 90;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    // ========================================================================
    //  HOVER — he weaves around the player and picks his move by habit
    // ========================================================================

    /** Whether {@code e} can be struck by his attacks. */
    boolean hittable(LivingEntity e) {
        // Excludes himself, dead entities, blood mutants and creative or spectator players.
        // lashCut and the eclipse pillars use it as their entity filter.
        return e != this && e.isAlive() && !(e instanceof BloodMutant)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /**
     * A single chooser kept across ticks. Each hover tick begin() starts a fresh round of offers,
     * and used() records the chosen move.
     */
    private final MoveChooser chooser = new MoveChooser(3, 0.5).patient(1.6);

    private void hoverTick(LivingEntity prey) {
        faceTo(prey.getEyePosition());

        // The orbit angle advances 0.025 rad per tick, about 251 ticks per lap, with each priest's
        // phase offset by its entity id.
        double angle = tickCount * 0.025 + getId() * 1.7;
        double r = isEclipse() ? 10.0 : 8.5;
        // The orbit point is taken at the prey's height; hold then lifts it to hover height over
        // the floor there.
        Vec3 goal = prey.position().add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
        hold(goal, isEclipse() ? 0.42 : 0.34);

        double d = distanceTo(prey);
        boolean see = hasLineOfSight(prey);
        boolean eclipse = isEclipse();
        // Reset by any tick with line of sight, otherwise counted up.
        unseen = see ? 0 : unseen + 1;

        // Out of sight too long: reappear somewhere with a clear line to the prey.
        if (unseen > 60 && level() instanceof ServerLevel sl && rejoin(sl, prey)) {
            unseen = 0;
            return;
        }

        // During the eclipse, call down the pillars whenever they are ready.
        if (eclipse && eclipseCd == 0 && d < 30) {
            startEclipse(prey);
            return;
        }

        CombatMemory.Habits h = habits(prey);
        MoveChooser pick = chooser.begin();

        // Each weight is a base value plus habit terms read from the prey's combat record. Gather
        // is offered only below the puppet cap of 3, or 4 in the eclipse, counting live puppets
        // within 48 blocks.
        if (gatherCd == 0 && livePuppets() < (eclipse ? 4 : 3))
            pick.offer(GATHER, 1.4 + 0.8 * h.pressure + 0.6 * h.suffering);
        // Haul is offered only against the currently bound prey, and only at 4.5 to 14 blocks.
        if (haulCd == 0 && boundId == prey.getId() && d > 4.5 && d < 14)
            pick.offer(HAUL, 1.8 + 1.0 * h.distance);
        if (lashCd == 0 && d < 7.5 && see)
            pick.offer(LASH, 1.4 + 1.2 * h.pressure + 0.4 * h.guard);
        // A new thread is offered only when nobody is bound, since boundId is -1 when free.
        if (threadCd == 0 && boundId < 0 && d < 20 && see)
            pick.offer(THREAD, 1.2 + 1.0 * h.distance + 0.8 * h.ranged);
        if (daggerCd == 0 && d < 16 && see)
            pick.offer(DAGGER, 1.1 + 0.8 * h.dodge + 0.5 * h.aerial);

        // A negative result means no move was chosen this tick, so he just keeps orbiting.
        int move = pick.pick(random);
        if (move < 0) return;

        pick.used(move);
        switch (move) {
            case THREAD -> {
                setState(THREAD);
                threadCd = eclipse ? 120 : 150;
            }
            case GATHER -> {
                setState(GATHER);
                gatherCd = eclipse ? 380 : 320;
                playSound(AosoSounds.PRIEST_CHANT.get(), 2.0f, 1.0f);
            }
            case HAUL -> {
                setState(HAUL);
                haulCd = eclipse ? 140 : 180;
                bit = false;
            }
            case LASH -> {
                setState(LASH);
                lashCd = eclipse ? 90 : 120;
            }
            // The default branch covers DAGGER. In the eclipse the dagger slot becomes the blink
            // sequence. aim is cleared so daggerTick snapshots a fresh stoop point.
            default -> {
                if (eclipse) {
                    blinks = 0;
                    setState(BLINK);
                } else {
                    setState(DAGGER);
                    aim = null;
                }
                // Both dagger variants share this cooldown: 70 ticks, or 110 in the eclipse.
                daggerCd = eclipse ? 110 : 70;
            }
        }
    }

    // ========================================================================
    //  THREAD — a red line that finds the player and will not let go
    // ========================================================================

    private void threadTick(@Nullable LivingEntity prey) {
        // Timeline: charge sound at tick 2, glint at 8, the cast at 12, back to HOVER at 26. He
        // slows to 60% each tick and keeps facing the prey.
        int t = this.stateTicks;
        setDeltaMovement(getDeltaMovement().scale(0.6));
        if (prey != null) faceTo(prey.getEyePosition());

        if (t == 2) playSound(AosoSounds.PRIEST_STAFF_CHARGE.get(), 1.4f, 0.8f);
        if (t == 8) poise().glint(clawPos(), true, 6);

        if (t == 12 && prey != null && level() instanceof ServerLevel sl) {
            Vec3 hand = clawPos();

            // The thread only binds with a clear line from the hand to the prey's eyes.
            var hit = sl.clip(new ClipContext(hand, prey.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));

            line(sl, THREAD_DUST, hand, prey.position().add(0, 1.0, 0), 0.25);

            // MISS means no block collider lies between the hand and the prey's eyes. The strand
            // is drawn either way, but only a clear line binds.
            if (hit.getType() == HitResult.Type.MISS) {
                boundId = prey.getId();
                // The binding and the BOUND effect last the same 110 ticks, or 140 in the eclipse,
                // so tetherTick's expiry and the effect end together.
                boundUntil = sl.getGameTime() + (isEclipse() ? 140 : 110);
                prey.addEffect(new MobEffectInstance(AosoEffects.BOUND, isEclipse() ? 140 : 110, 0, false, false, true), this);
                playSound(AosoSounds.PRIEST_STAFF_THREAD.get(), 2.0f, 0.9f);
                // msgBound is post-incremented only when the prey is a server player, so the first
                // three binds show the message.
                if (prey instanceof ServerPlayer sp && msgBound++ < 3) {
                    sp.sendOverlayMessage(Component.translatable("aoso.priest.bound")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                }
                if (isEclipse()) {
                    // During the eclipse the thread yanks the prey toward him.
                    Vec3 to2 = this.position().subtract(prey.position()).normalize();
                    // A horizontal yank of 1.3 toward him plus 0.5 upward. syncVelocity makes the
                    // change reach the player's client.
                    prey.setDeltaMovement(to2.x * 1.3, 0.5, to2.z * 1.3);
                    prey.syncVelocity = true;
                }
            }
        }

        // Exits on tick 26 whether or not the cast landed.
        if (t >= THREAD_TICKS) setState(HOVER);
    }

    /**
     * The standing strand to whoever is bound: pulls them back in once they
     * are farther than the tether length. Every second the thread drains a
     * little of their health and heals him.
     */
    private void tetherTick() {
        // Runs every server tick regardless of state; it returns at once when nobody is bound.
        if (boundId < 0 || !(level() instanceof ServerLevel sl)) return;
        var e = sl.getEntity(boundId);
        // The thread is cut quietly if the bound id no longer resolves to a living entity, the
        // game time has passed boundUntil, or the target is a creative or spectator player.
        if (!(e instanceof LivingEntity target) || !target.isAlive() || sl.getGameTime() > boundUntil
                || e instanceof Player p && (p.isCreative() || p.isSpectator())) {
            cutThread(false);
            return;
        }

        Vec3 hand = clawPos();
        // Anchored at 55% of the target's height.
        Vec3 point = target.position().add(0, target.getBbHeight() * 0.55, 0);

        // Drawn on even ticks only.
        if ((tickCount & 1) == 0) line(sl, THREAD_DUST, hand, point, 0.35);

        double dist = point.distanceTo(hand);
        double pull = TETHER;
        // The pull is (dist - 8) × 0.12, capped at 0.6, added to half the target's current
        // velocity. At 10 blocks that is 0.24; from 13 blocks on it is the full 0.6.
        if (dist > pull) {
            Vec3 dir = hand.subtract(point).normalize().scale(Math.min(0.6, (dist - pull) * 0.12));
            target.setDeltaMovement(target.getDeltaMovement().scale(0.5).add(dir));
            target.syncVelocity = true;
        }
        // Once a second the thread deals 2 damage, or 3 in the eclipse, and heals him three times
        // the amount only if the hit lands: 3 damage heals 9.
        if (tickCount % 20 == 0) {
            float dmg = isEclipse() ? 3f : 2f;
            if (Dmg.hurt(target, damageSources().indirectMagic(this, this), dmg)) {
                heal(dmg * 3);
                line(sl, BLOOD, point, hand, 0.5);
            }
        }
    }

    /**
     * Returns at once when nothing is bound, so no effect plays. Otherwise it strips BOUND from
     * the target if it still resolves, and always clears boundId.
     */
    private void cutThread(boolean dramatic) {
        if (boundId < 0) return;
        if (level() instanceof ServerLevel sl && sl.getEntity(boundId) instanceof LivingEntity target) {
            target.removeEffect(AosoEffects.BOUND);
            if (dramatic) {
                Vec3 mid = clawPos().lerp(target.position().add(0, 1, 0), 0.5);
                BossFx.flare(sl, 3, mid, 0.7f);
                BossFx.spurt(sl, 3, mid.add(0, -0.4, 0), 0.5f);
                playSound(AosoSounds.PRIEST_STAFF_THREAD.get(), 1.8f, 1.6f);
            }
        }
        boundId = -1;
    }

    // ========================================================================
    //  DAGGER — he falls toward the player and stabs
    // ========================================================================

    private void daggerTick(@Nullable LivingEntity prey) {
        // Timeline: wind-up rise on ticks 1–9, stoop on 10–23, backing off on 24–35, HOVER at 36.
        // A lost prey ends it at once.
        int t = this.stateTicks;
        if (prey == null) {
            setState(HOVER);
            return;
        }

        Vec3 targetPos = prey.position().add(0, prey.getBbHeight() * 0.5, 0);
        faceTo(targetPos);

        // The wind-up moves toward a point 0.6 above himself at speed 0.15, so he lifts slightly.
        if (t < 10) {
            // wind-up: rise slightly
            moveToward(position().add(0, 0.6, 0), 0.15);
            if (t == 4) playSound(AosoSounds.PRIEST_DAGGER.get(), 1.2f, 0.6f);
            if (t == 8) poise().glint(daggerPos(), false, 0);
        } else if (t < 24) {
            // the stoop: snapshot a point below the prey's middle at the moment
            // he commits, then fall there once — he does not home on a moving
            // player forever.
            if (aim == null) {
                // Taken once, on the first stoop tick, 1.2 blocks below the prey's middle, so he
                // dives through them. bit is cleared here so this stoop can land once.
                aim = targetPos.subtract(0, 1.2, 0);
                bit = false;
            }
            // Once a stab lands he stops chasing the aim for the rest of the stoop.
            if (!bit) {
                moveToward(aim, 1.15);
                // Contact is tested with his box inflated by 0.9 against the prey's box, not by
                // distance.
                if (getBoundingBox().inflate(0.9).intersects(prey.getBoundingBox())) stab(prey, 10);
            }
        } else {
            // recovery: back off
            hold(position().subtract(fwd().scale(3)), 0.4);
        }

        // Recovery moves him toward a point three blocks behind his facing until the state ends.
        if (t >= DAGGER_TICKS) setState(HOVER);
    }

    /**
     * bit is set before the damage call, so even a blocked or failed hit ends the stoop. Bleeding
     * and blood effects follow only when Dmg.hurt reports success.
     */
    private void stab(LivingEntity prey, float dmg) {
        bit = true;
        playSound(AosoSounds.PRIEST_DAGGER.get(), 2.0f, 1.0f);
        if (Dmg.hurt(prey, damageSources().mobAttack(this), dmg)) {
            prey.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 140, 1, false, false, true), this);
            if (level() instanceof ServerLevel sl) {
                BossFx.spurt(sl, 3, prey.position().add(0, prey.getBbHeight() * 0.3, 0), 0.8f);
                BossFx.impact(sl, 3, prey.position().add(0, prey.getBbHeight() * 0.6, 0), 0.35f);
            }
        }
    }

    // ========================================================================
    //  BLINK — jumps to a clear spot next to the player and stabs
    // ========================================================================

    private void blinkTick(@Nullable LivingEntity prey) {
        // A lost prey, or running on the client, ends the sequence at once.
        int t = this.stateTicks;
        if (prey == null || !(level() instanceof ServerLevel sl)) {
            setState(HOVER);
            return;
        }

        // Because t is 1 on the first BLINK tick, teleports happen at ticks 18, 36 and 54, and the
        // exit at 72. The glints fall at 22, 40 and 58, and the stabs at 26, 44 and 62.
        if (t % BLINK_STEP == 0) {
            if (blinks >= 3) {
                // the last blink takes him back out to hover distance
                Vec3 behind = prey.position().add(fwd().scale(-7));
                Vec3 at = new Vec3(behind.x, hoverY(behind.x, behind.z), behind.z);
                if (fits(at)) {
                    vanish(sl);
                    teleportTo(at.x, at.y, at.z);
                    appear(sl);
                }
                setState(HOVER);
                return;
            }
            blinks++;

            // pick a landing spot: behind, then either side, then in front
            Vec3 look = prey.getLookAngle().multiply(1, 0, 1);
            if (look.lengthSqr() < 1.0E-4) look = new Vec3(0, 0, 1);
            look = look.normalize();
            // Order of preference: behind the prey, then the two perpendiculars, then in front.
            // The first spot his body fits in wins.
            Vec3[] dirs = {look.scale(-1), new Vec3(look.z, 0, -look.x), new Vec3(-look.z, 0, look.x), look};
            Vec3 best = null;
            for (Vec3 d : dirs) {
                // 2.4 blocks from the prey and 0.2 above their feet.
                Vec3 at = new Vec3(prey.getX() + d.x * 2.4, prey.getY() + 0.2, prey.getZ() + d.z * 2.4);
                if (fits(at)) {
                    best = at;
                    break;
                }
            }
            // If none of the four spots fits, the whole sequence ends and he returns to hover.
            if (best == null) {
                setState(HOVER);
                return;
            }

            vanish(sl);
            teleportTo(best.x, best.y, best.z);
            faceTo(prey.getEyePosition());
            appear(sl);
            // bit is cleared after each teleport, so each blink can stab once.
            bit = false;
        }

        // He stays frozen at the landing spot between teleports, always turned to the prey's eyes.
        this.setDeltaMovement(Vec3.ZERO);
        faceTo(prey.getEyePosition());

        if (t % BLINK_STEP == 4) poise().glint(daggerPos(), false, 0);
        // The stab needs the prey within 3.6 blocks at remainder 8. A prey who has moved away
        // escapes that blink.
        if (t % BLINK_STEP == 8 && !bit && distanceTo(prey) < 3.6) stab(prey, 8);
    }

    /** Circle the player for a spot with a clean line, then step into it. */
    private boolean rejoin(ServerLevel sl, LivingEntity prey) {
        // Tries 12 angles 30 degrees apart from a random start, with the radius cycling 6, 7, 8. A
        // spot is used only if his body fits at hover height there and the clip from his eye
        // height to the prey's eyes hits no block.
        double start = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < 12; i++) {
            double a = start + i * Math.PI * 2 / 12;
            double r = 6 + (i % 3);
            double x = prey.getX() + Math.cos(a) * r, z = prey.getZ() + Math.sin(a) * r;
            Vec3 spot = new Vec3(x, hoverY(x, z), z);
            if (!fits(spot)) continue;
            Vec3 at = spot.add(0, getEyeHeight(), 0);
            var clip = sl.clip(new ClipContext(at, prey.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (clip.getType() != HitResult.Type.MISS) continue;
            vanish(sl);
            // Velocity is zeroed after the teleport so leftover hover speed doesn't carry him off
            // the new spot.
            teleportTo(spot.x, spot.y, spot.z);
            setDeltaMovement(Vec3.ZERO);
            faceTo(prey.getEyePosition());
            appear(sl);
            return true;
        }
        return false;
    }

    /**
     * Effects only: a flare and ring at his middle and five threads flung outward, plus the blink
     * sound with a slightly random pitch.
     */
    private void vanish(ServerLevel sl) {
        Vec3 from = position().add(0, getBbHeight() * 0.5, 0);
        BossFx.flare(sl, 3, from, 1.0f);
        BossFx.ring(sl, 3, from, 0.3, 0.35, 12, 0.2f);
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2 / 5 + random.nextDouble();
            BossFx.thread(sl, 3, from, from.add(Math.cos(a) * 2.2, (random.nextDouble() - 0.3) * 1.8, Math.sin(a) * 2.2), 0.05f, 6, 0);
        }
        playSound(AosoSounds.PRIEST_BLINK.get(), 1.8f, 1 + random.nextFloat() * 0.2f);
    }

    /**
     * The counterpart of vanish: five threads converge on his middle instead of leaving it.
     */
    private void appear(ServerLevel sl) {
        Vec3 to = position().add(0, getBbHeight() * 0.5, 0);
        BossFx.flare(sl, 3, to, 0.9f);
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2 / 5 + random.nextDouble();
            BossFx.thread(sl, 3, to.add(Math.cos(a) * 2.4, (random.nextDouble() - 0.3) * 1.8, Math.sin(a) * 2.4), to, 0.05f, 6, 0);
        }
    }

    /** The dagger hand: high on his right. */
    private Vec3 daggerPos() {
        // The dagger hand: 0.55 to his right, 1.9 up and 0.3 forward. It is the glint point for
        // the stab moves.
        return position().add(right().scale(0.55)).add(0, 1.9, 0).add(fwd().scale(0.3));
    }

    // ========================================================================
    //  PARRY — reeling after a parry, or grounded once his poise breaks
    // ========================================================================

    private void reelTick() {
        // stateTicks is held at 0 while reeling, so whatever state follows starts its timeline
        // from tick 1.
        stateTicks = 0;
        // Without a broken poise he only flinches: 80% of his velocity plus a small downward
        // drift.
        if (!poise().broken()) {
            // A short flinch, drifting down.
            setDeltaMovement(getDeltaMovement().scale(0.8).add(0, -0.012, 0));
            return;
        }

        // Poise gone: gravity returns and brings him to the floor, and the
        // thread is cut.
        if (isNoGravity()) {
            // isNoGravity acts as a one-time flag. The cut, the cleared marks, the blood lines and
            // the broadcast happen only on the first broken tick, and aiStep turns flight back on
            // once reeling ends.
            this.setNoGravity(false);
            cutThread(true);
            // pending eclipse marks are dropped
            marks.clear();
            if (level() instanceof ServerLevel sl)
                for (var pup : puppetEntities()) line(sl, BLOOD, clawPos(), pup.position().add(0, 1.2, 0), 0.6);
            tellNear("aoso.priest.broken", 4);
        }
        // Only horizontal speed is damped, so gravity decides the fall.
        setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));

        // While grounded, a blood pool appears every 30 ticks.
        if (this.onGround() && level() instanceof ServerLevel sl && tickCount % 30 == 0) BossFx.pool(sl, 3, position().add(0, 0.05, 0), 1.3f, 40);
    }

    @Override
    protected Poise.Config poiseConfig() {
        Poise.Config config = new Poise.Config().parries(3.0f).stagger(24).broken(90).enrage(0f);
        config.brokenHarm = 1.8f;
        return config;
    }

    @Override
    public void onReel(int reel) {
        // aim is always cleared. Attack states and STAGGER fall back to HOVER, while IDLE, HOVER,
        // GATHER and RITE are left as they are.
        byte s = getState();
        aim = null;
        // attacks in progress are interrupted
        if (s == HAUL || s == LASH || s == DAGGER || s == BLINK || s == THREAD || s == ECLIPSE || s == STAGGER) {
            // Marks from an interrupted eclipse are dropped so the next one starts empty.
            if (s == ECLIPSE) marks.clear();
            setState(HOVER);
        }
        // s holds the state from before setState, so an interrupted haul also loses its thread.
        if (s == HAUL) cutThread(true);
    }

    /**
     * He never enrages; poiseConfig also sets the enrage value to 0.
     */
    @Override
    public boolean mayRage() { return false; }

    @Override
    public boolean debugMove(String move, Player player) {
        // Forces one move on the given player, ignoring cooldowns and leaving them unchanged. It
        // is refused during the intro or while reeling, and unknown names return false.
        if (inIntro() || reeling()) return false;
        prey = player.getUUID();
        setTarget(player);
        switch (move) {
            case "thread" -> setState(THREAD);
            case "haul" -> {
                // The haul needs a binding, so one is set directly for 110 ticks. This does not
                // add the BOUND effect the thread cast gives.
                boundId = player.getId();
                boundUntil = level().getGameTime() + 110L;
                bit = false;
                setState(HAUL);
            }
            case "lash" -> setState(LASH);
            case "dagger" -> {
                aim = null;
                setState(DAGGER);
            }
            case "blink" -> {
                blinks = 0;
                setState(BLINK);
            }
            case "gather" -> setState(GATHER);
            case "eclipse" -> startEclipse(player);
            default -> {
                return false;
            }
        }
        return true;
    }

    // ========================================================================
    //  HAUL — reels the bound player in along the thread and stabs
    // ========================================================================

    private void haulTick(@Nullable LivingEntity prey) {
        // Timeline: sound at tick 2, pull on ticks 9–20, glint at 17, stab at 23, HOVER at 40.
        int t = this.stateTicks;
        setDeltaMovement(getDeltaMovement().scale(0.5));
        // the haul needs the prey on the thread, save for the first few ticks
        if (prey == null || prey.getId() != boundId && t > 4) {
            setState(HOVER);
            return;
        }
        faceTo(prey.getEyePosition());

        if (t == 2) {
            playSound(AosoSounds.PRIEST_STAFF_THREAD.get(), 2.0f, 0.6f);
            if (prey instanceof ServerPlayer sp && msgHaul++ < 2) {
                sp.sendOverlayMessage(Component.translatable("aoso.priest.haul")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            }
        }

        // The pull aims 1.4 blocks in front of the hand. Speed is 0.35 + 0.09 × dist, capped at
        // 1.1: 5 blocks gives 0.8, 10 blocks hits the cap. Vertical speed is at least 0.12 so the
        // prey leaves the ground.
        if (t >= 9 && t <= 20 && level() instanceof ServerLevel sl) {
            Vec3 anchor = clawPos().add(fwd().scale(1.4));
            Vec3 point = prey.position().add(0, prey.getBbHeight() * 0.5, 0);
            Vec3 delta = anchor.subtract(point);
            double dist = delta.length();
            if (dist > 2.2) {
                Vec3 pull = delta.normalize().scale(Math.min(1.1, 0.35 + dist * 0.09));
                prey.setDeltaMovement(pull.x, Math.max(0.12, pull.y * 0.5 + 0.12), pull.z);
                prey.syncVelocity = true;
            } else {
                prey.setDeltaMovement(prey.getDeltaMovement().scale(0.3));
                prey.syncVelocity = true;
            }
            if (t % 2 == 0) line(sl, THREAD_DUST, clawPos(), point, 0.2);
            if (t == 12) playSound(AosoSounds.PRIEST_STAFF_THREAD.get(), 2.0f, 1.2f);
        }

        if (t == 17) poise().glint(daggerPos(), false, 0);

        // The stab lands only if the prey is within 4.2 blocks on tick 23.
        if (t == 23 && !bit && distanceTo(prey) < 4.2) {
            bit = true;
            playSound(AosoSounds.PRIEST_DAGGER.get(), 2.2f, 0.85f);
            // The bleed on a successful strike lasts 160 ticks, longer than the dagger stoop's
            // 140.
            if (strike(prey, 1.0f, 0.6f)) {
                prey.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 160, 1, false, false, true), this);
                if (level() instanceof ServerLevel sl) {
                    BossFx.spurt(sl, 3, prey.position().add(0, prey.getBbHeight() * 0.3, 0), 1.0f);
                    BossFx.impact(sl, 3, prey.position().add(0, prey.getBbHeight() * 0.6, 0), 0.45f);
                }
            }
        }

        if (t >= HAUL_TICKS) setState(HOVER);
    }

    // ========================================================================
    //  LASH — a sweeping thread slash in front of him; twice in the eclipse
    // ========================================================================

    private void lashTick(@Nullable LivingEntity prey) {
        int t = this.stateTicks;
        setDeltaMovement(getDeltaMovement().scale(0.6));
        // He tracks the prey until tick 10. In the eclipse he also re-aims on ticks 19–21 for the
        // second sweep.
        if (prey != null && (t < 10 || isEclipse() && t > 18 && t < 22)) faceTo(prey.getEyePosition());

        if (t == 3) playSound(AosoSounds.PRIEST_STAFF_CHARGE.get(), 1.6f, 1.2f);
        if (t == 9) poise().glint(clawPos(), true, 10);
        // First sweep on tick 15 with side -1. The eclipse adds a second glint at 20 and a sweep
        // the other way, side +1, at 26.
        if (t == 15) lashCut(-1);
        if (isEclipse()) {
            if (t == 20) poise().glint(clawPos(), true, 10);
            if (t == 26) lashCut(1);
        }

        if (t >= LASH_TICKS) setState(HOVER);
    }

    /** One sweep across a 140° arc; {@code side} sets the sweep and push direction. */
    private void lashCut(int side) {
        // Draws 3 rows of rays, 0.8 to 1.8 below the hand and 7 blocks long. Every second ray gets
        // a line and every third tip a flare.
        if (!(level() instanceof ServerLevel sl)) return;
        playSound(AosoSounds.PRIEST_STAFF_THREAD.get(), 2.2f, 1.5f);
        Vec3 hand = clawPos();
        double reach = 7.0;
        for (int row = 0; row < 3; row++) {
            double dy = -0.8 - row * 0.5;
            for (int k = 0; k <= 12; k++) {
                // Rays run from -70 to +70 degrees about his body yaw in 140/12 ≈ 11.7 degree
                // steps; side flips the order.
                double yaw = Math.toRadians(yBodyRot + side * (-70.0 + k * 140.0 / 12.0));
                Vec3 tip = new Vec3(hand.x - Math.sin(yaw) * reach, hand.y + dy, hand.z + Math.cos(yaw) * reach);
                if (k % 2 == 0) line(sl, THREAD_DUST, hand, tip, 0.6);
                if (k % 3 == 0) BossFx.flare(sl, 3, tip, 0.3f);
            }
        }
        // Candidates come from a box reaching 7 blocks sideways and 4 vertically, filtered by
        // hittable and then by alliance.
        for (var e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 4.0, reach), this::hittable)) {
            if (isAlliedTo(e)) continue;
            Vec3 flat = e.position().subtract(position()).multiply(1, 0, 1);
            double dist = flat.length();
            // Horizontal distance up to 7.5 blocks counts.
            if (dist > reach + 0.5) continue;
            float yaw = (float) (Mth.atan2(flat.z, flat.x) * (float) (180 / Math.PI)) - 90;
            // Targets beyond 1 block must be within 75 degrees of his facing, a 150-degree cone
            // slightly wider than the drawn arc. Vertically they must be between 6 below and 1.5
            // above his feet.
            if (dist > 1.0 && Math.abs(Mth.wrapDegrees(yaw - yBodyRot)) > 75 || e.getY() > getY() + 1.5
                    || e.getY() < getY() - 6.0) continue;
            // Clearing invulnerability time lets the eclipse's second sweep, 11 ticks later, land
            // on someone the first one hit.
            e.setInvulnerableTime(0);
            if (Dmg.hurt(e, damageSources().indirectMagic(this, this), isEclipse() ? 10f : 8f)) {
                e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 120, 1, false, false, true), this);
                // The push is perpendicular to the target's offset from him, 0.6 sideways in the
                // sweep's direction plus 0.2 up.
                Vec3 push = new Vec3(-flat.z, 0, flat.x).normalize().scale(side * 0.6);
                e.setDeltaMovement(e.getDeltaMovement().add(push.x, 0.2, push.z));
                e.syncVelocity = true;
            }
        }
    }

    // ========================================================================
    //  GATHER — summon blood mutants and bind them to himself
    // ========================================================================

    private void gatherTick(@Nullable LivingEntity prey) {
        // Drifts up 0.008 per tick while casting. The summons happen on tick 20 and the state ends
        // at 50.
        int t = this.stateTicks;
        // drifts slowly upward while summoning
        setDeltaMovement(getDeltaMovement().scale(0.6).add(0, 0.008, 0));
        if (prey != null) faceTo(prey.getEyePosition());

        if (t == 20 && level() instanceof ServerLevel sl) {
            // Two mutants, or three in the eclipse, spread evenly on a circle 5–7 blocks around
            // the prey, or around himself with no prey. The live cap is rechecked before each
            // spawn.
            int n = isEclipse() ? 3 : 2;
            Vec3 at = prey != null ? prey.position() : position();
            double start = random.nextDouble() * Math.PI * 2;
            for (int i = 0; i < n; i++) {
                if (livePuppets() >= (isEclipse() ? 4 : 3)) break;
                double a = start + i * Math.PI * 2 / n;
                double r = 5 + random.nextDouble() * 2;
                double x = at.x + Math.cos(a) * r;
                double z = at.z + Math.sin(a) * r;

                var kid = AosoEntities.BLOOD_MUTANT.get().create(sl, EntitySpawnReason.EVENT);
                // A failed create skips that spawn without breaking the loop.
                if (kid == null) continue;
                // Placed on the floor from groundY, facing along the circle's tangent, i.e. the
                // angle plus 90 degrees.
                kid.snapTo(x, groundY(x, z), z, (float) Math.toDegrees(a) + 90, 0);
                kid.finalizeSpawn(sl, sl.getCurrentDifficultyAt(kid.blockPosition()),
                        EntitySpawnReason.MOB_SUMMONED, null);
                // Marked persistent so distance despawning does not remove them.
                kid.setPersistenceRequired();
                kid.rise();           // burst from the earth
                sl.addFreshEntity(kid);
                // track it as one of his puppets
                puppets.add(kid.getUUID());
                line(sl, THREAD_DUST, clawPos(), kid.position().add(0, 1.4, 0), 0.3);
            }
            playSound(AosoSounds.PRIEST_STAFF_GATHER.get(), 2.0f, 0.8f);
            playSound(AosoSounds.BLOOD_MUTANT_RISE.get(), 2.0f, 0.8f);
            // Sent to every player within 56 blocks on each gather; tellNear's cap applies only to
            // the eclipse message.
            tellNear("aoso.priest.shared", 2);
        }

        if (t >= GATHER_TICKS) setState(HOVER);
    }

    // ---- his puppets ------------------------------------------------------

    private List<BloodMutant> puppetEntities() {
        // Resolves the stored UUIDs and keeps living mutants within 48 blocks. Mutants farther off
        // stay in the list but don't count toward the cap, share damage or join the Rite.
        List<BloodMutant> out = new ArrayList<>();
        if (!(level() instanceof ServerLevel sl)) return out;
        for (var id : puppets) {
            var e = sl.getEntity(id);
            if (e instanceof BloodMutant b && b.isAlive() && b.distanceToSqr(this) < 48 * 48) out.add(b);
        }
        return out;
    }

    private int livePuppets() { return puppetEntities().size(); }

    /**
     * Drops ids that no longer resolve, including unloaded ones, and dead mutants. Runs once a
     * second from aiStep.
     */
    private void cleanPuppets() {
        if (!(level() instanceof ServerLevel sl)) return;
        puppets.removeIf(id -> {
            var e = sl.getEntity(id);
            return !(e instanceof BloodMutant b) || !b.isAlive();
        });
    }

    /** Threads from his hand to every puppet. */
    private void drawPuppetThreads() {
        // Lines run to 90% of each puppet's height and cover only the puppets within 48 blocks.
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 hand = clawPos();
        for (var b : puppetEntities())
            line(sl, THREAD_DUST, hand, b.position().add(0, b.getBbHeight() * 0.9, 0), 0.32);
    }

    // ========================================================================
    //  THE RITE — at half: he rises, the eclipse begins, and his puppets are
    //  drawn up and devoured for health.
    // ========================================================================

    private void startRite() {
        // Resets poise, restores flight, drops the thread and pending marks, and faces the prey
        // for the cutscene before fixing the eclipse centre 16 blocks above him.
        poise().calm();
        this.setNoGravity(true);
        cutThread(false);
        marks.clear();

        var target = preyEntity();
        if (target != null) faceCine(target);
        setEclipseAt(position().add(0, ECLIPSE_UP, 0));
        // how high he may rise: up to six blocks, kept under any roof
        riteTop = underRoof(getX(), getZ(), getY(), getY() + 6);
        // While in RITE, hurtServer refuses every hit except ones that bypass invulnerability.
        setState(RITE);
        // The cutscene runs for the same RITE_TICKS that end the state.
        Cutscenes.scene(this, "priest_phase2", RITE_TICKS, 48);
        playSound(AosoSounds.PRIEST_HURT.get(), 2.5f, 0.6f);
    }

    private void riteTick() {
        int t = this.stateTicks;
        // The cast holds because riteTick is reached only from aiStep's server path.
        ServerLevel sl = (ServerLevel) level();
        Vec3 sun = eclipseCenter != null ? eclipseCenter : this.position().add(0, ECLIPSE_UP, 0);

        // He rises up to six blocks, but no higher than the roof allows.
        double rise = Math.min(sun.y - ECLIPSE_UP + 6.0 * ramp(t, 4, 60), riteTop);
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(getX(), net.minecraft.util.Mth.lerp(0.15, getY(), rise), getZ());

        if (t == 2) playSound(AosoSounds.PRIEST_CHANT.get(), 3f, 0.7f);
        // the eclipse begins
        if (t == 40) {
            // From tick 40 the eclipse flag stays set. hurtServer and die stop redirecting into
            // the Rite, and hover switches to the eclipse move set.
            entityData.set(DATA_ECLIPSE, true);
            playSound(AosoSounds.PRIEST_ECLIPSE.get(), 4f, 0.6f);
        }

        // After tick 50 the puppets are frozen and drawn into a ring below him.
        var crowd = puppetEntities();
        // Each live puppet gets a slot on a ring 6 blocks out and 1.5 below him, turning 0.01 rad
        // per tick. After tick 50 AI and gravity are switched off and each moves 12% of the way to
        // its slot per tick.
        for (int i = 0; i < crowd.size(); i++) {
            var b = crowd.get(i);
            double a = i * Math.PI * 2 / crowd.size() + t * 0.01;
            Vec3 to = new Vec3(getX() + Math.cos(a) * 6, getY() - 1.5, getZ() + Math.sin(a) * 6);
            if (t > 50) {
                b.setNoAi(true);
                b.setNoGravity(true);
                b.setDeltaMovement(Vec3.ZERO);
                b.setPos(net.minecraft.util.Mth.lerp(0.12, b.getX(), to.x),
                        net.minecraft.util.Mth.lerp(0.12, b.getY(), to.y),
                        net.minecraft.util.Mth.lerp(0.12, b.getZ(), to.z));
                if (t % 3 == 0)
                    line(sl, THREAD_DUST, b.position().add(0, 1.5, 0), sun, 0.8);
            }
        }

        // The offering: every puppet dies, and each one heals him.
        if (t == 130) {
            // On tick 130 each resolved puppet is killed and heals him 56: three puppets give 168.
            // The whole UUID list is cleared, including puppets that were out of range.
            int eaten = 0;
            for (var b : crowd) {
                line(sl, BLOOD, b.position().add(0, 1.0, 0), sun, 0.4);
                BossFx.spurt(sl, 3, b.position(), 1.4f);
                BossFx.impact(sl, 3, b.position().add(0, 1.0, 0), 0.8f);
                BossFx.arc(sl, 3, b.position().add(0, 1.2, 0), sun, 2.5f, 16);
                Dmg.kill(b);  // devoured, not slain
                eaten++;
            }
            puppets.clear();
            if (eaten > 0) {
                heal((float) (56.0 * eaten));
                tellNear("aoso.priest.offered", 9, eaten);
            }
            playSound(AosoSounds.PRIEST_DEVOUR.get(), 2.5f, 1.4f);
        }

        // Leaving the Rite sets short eclipse and thread cooldowns and a long gather cooldown, so
        // the pillars come first.
        if (t >= RITE_TICKS) {
            setState(HOVER);
            eclipseCd = 40;
            gatherCd = 200;
            threadCd = 60;
        }
    }

    // ========================================================================
    //  ECLIPSE — pillars fall on marked ground after a delay
    // ========================================================================

    private void startEclipse(LivingEntity prey) {
        // The next pillar call is 240–299 ticks away.
        setState(ECLIPSE);
        eclipseCd = 240 + random.nextInt(60);
        marks.clear();

        // One mark on the player and eight in a ring around them.
        Vec3 center = prey.position();
        // One mark on the floor under the prey, then eight more 5 blocks out at 45-degree steps
        // from a random start in [0, π). Positions are fixed now, so the prey can step out before
        // the strike.
        marks.add(new Vec3(center.x, groundY(center.x, center.z), center.z));
        double start = random.nextDouble() * Math.PI;
        for (int i = 0; i < 8; i++) {
            double a = start + i * Math.PI / 4;
            double r = 5;
            double x = center.x + Math.cos(a) * r, z = center.z + Math.sin(a) * r;
            marks.add(new Vec3(x, groundY(x, z), z));
        }

        playSound(AosoSounds.PRIEST_STAFF_CHARGE.get(), 3f, 0.6f);
        // tellNear caps this key at three sends.
        tellNear("aoso.priest.eclipse", 3);
    }

    private void eclipseTick(@Nullable LivingEntity prey) {
        int t = this.stateTicks;
        // Reached only from aiStep's server path, so the cast holds.
        ServerLevel sl = (ServerLevel) level();
        setDeltaMovement(getDeltaMovement().scale(0.6));
        if (prey != null) faceTo(prey.getEyePosition());

        // Show every mark on the ground and under the eclipse until the strike.
        if (t == 1) {
            // The halos are drawn at the eclipse's height, so each mark is shown both on the
            // ground and under the disc.
            var mouth = eclipseAt();
            for (var m : marks) {
                var at = m.add(0, 0.05, 0);
                BossFx.target(sl, 4, at, 1.9f, ECLIPSE_FALL);
                BossFx.halo(sl, 4, mouth.y, at, 1.9f, ECLIPSE_FALL);
            }
        }
        // warning chant and glint before the strike
        if (t == 34) playSound(AosoSounds.PRIEST_CHANT.get(), 3f, 1.3f);
        if (t == 38) poise().glint(clawPos().add(0, 0.6, 0), true, 12);
        // the pillars fall on every mark
        if (t == 46) {
            playSound(AosoSounds.PRIEST_ECLIPSE.get(), 4f, 0.9f);
            for (var m : marks) {
                BossFx.pillar(sl, 4, m, 12.0, 1.5f, 24);
                BossFx.impact(sl, 4, m, 0.9f);
                // The query box spans 2 blocks sideways and 4 up and down from the mark. The
                // horizontal test then narrows hits to the 1.9-block marker radius.
                var hit = new net.minecraft.world.phys.AABB(m, m).inflate(2, 4, 2);
                for (var e : sl.getEntitiesOfClass(LivingEntity.class, hit, this::hittable)) {
                    if (e.position().subtract(m).horizontalDistance() <= 1.9) {
                        // 14 damage through plain hurt, plus 3 seconds each of Wither II and
                        // Darkness for whoever is hit.
                        e.hurt(damageSources().indirectMagic(this, this), 14);
                        e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1, false, false, true), this);
                        e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true), this);
                    }
                }
            }
        }

        // Marks are cleared when the state ends on tick 70.
        if (t >= ECLIPSE_TICKS) {
            marks.clear();
            setState(HOVER);
        }
    }

    // ========================================================================
    //  DAMAGE — shared with his puppets; at half health the Rite begins
    // ========================================================================

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is never applied on the client.
        if (level().isClientSide()) return false;
        // Damage that bypasses invulnerability always lands.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        // Immune during the intro and the Rite.
        if (inIntro() || getState() == RITE) return false;

        // his own puppets cannot hurt him
        if (source.getEntity() instanceof BloodMutant) return false;
        // A survival player who hits him becomes prey if he has none and wakes him from IDLE with
        // the intro.
        if (source.getEntity() instanceof Player p && !p.isCreative()) {
            if (prey == null) prey = p.getUUID();
            if (getState() == IDLE) {
                wantIntro(p);
                setState(HOVER);
            }

            // Striking him while bound cuts the thread and can stagger him.
            if (p.getId() == boundId && source.getDirectEntity() == p) {
                cutThread(true);
                if (getState() == HOVER || getState() == THREAD) setState(STAGGER);
            }
        }

        // While his poise holds, living puppets take 70% of each hit, split
        // evenly between them.
        float take = amount;
        // After a poise break nothing is shared. Otherwise 30% reaches him and 70% is split among
        // live puppets as magic damage: 30 damage with two puppets gives him 9 and each puppet
        // 10.5.
        var crowd = poise().broken() ? List.<BloodMutant>of() : puppetEntities();
        if (!crowd.isEmpty()) {
            take = amount * 0.30f;
            float each = amount * 0.70f / crowd.size();
            for (var b : crowd) {
                b.hurt(damageSources().magic(), each);
                if (level() instanceof ServerLevel sl) line(sl, BLOOD, clawPos(), b.position().add(0, 1.2, 0), 0.5);
            }
            // msgShare is set to 200 here and counted down in aiStep, so the message reaches at
            // most one attacker per 200 ticks.
            if (source.getEntity() instanceof ServerPlayer sp && msgShare == 0) {
                msgShare = 200;
                sp.sendOverlayMessage(Component.translatable("aoso.priest.shared")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }

        // The parent receives only the reduced share.
        boolean ok = super.hurtServer(level, source, take);
        if (ok && level() instanceof ServerLevel sl) {
            BossFx.spurt(sl, 3, position().add(0, getBbHeight() * 0.4, 0), 0.4f);
        }
        // at half health the Rite begins
        if (ok && !isEclipse() && isAlive() && getHealth() <= getMaxHealth() * 0.5f) startRite();
        return ok;
    }

    @Override
    public void die(DamageSource cause) {
        // Dying before the eclipse starts the Rite instead.
        if (!level().isClientSide() && !isEclipse() && !cause.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            this.setHealth(this.getMaxHealth() * 0.5f);
            startRite();
            return;
        }

        // The thread and marks are cleared on both sides before the real death.
        cutThread(false);
        marks.clear();
        if (!level().isClientSide()) {
            // hold him four blocks above the ground for the death sequence
            this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            // Moved 4 blocks above the floor so the death sequence plays in the air.
            this.setPos(this.getX(), this.groundY(this.getX(), this.getZ()) + 4.0, this.getZ());
        }

        super.die(cause);

        if (level() instanceof ServerLevel sl) {
            // The altar is notified on the server after the parent's death handling.
            SealAltarBlockEntity.bossDied(sl, this);
            // his puppets die with him
            for (var b : puppetEntities()) Dmg.kill(b);
        }
        // The bar is emptied and cleared even though the entity lingers for the death sequence.
        bossBar.setProgress(0);
        bossBar.clear();
        // The advancement goes only to a server player credited with the kill.
        if (cause.getEntity() instanceof ServerPlayer sp) award(sp, "korz/threads_cut");
    }

    /** How far he has lifted during the death sequence at time {@code t} in seconds. */
    public float deathLift(float t) { return (float) (7.5 * ramp(t, 2, 7.2f)); }

    @Override
    protected void deathTick(int time) {
        // time counts ticks and t seconds, the unit deathLift and ramp take here.
        setDeltaMovement(Vec3.ZERO);
        if (!(level() instanceof ServerLevel sl)) return;
        float t = time / 20f;
        Vec3 mouth = position().add(0, ECLIPSE_UP, 0);

        // On tick 2 the eclipse opens, even if he died without one, centred 16 blocks above him.
        if (time == 2) {
            entityData.set(DATA_ECLIPSE, true);  // the eclipse opens for the death sequence
            setEclipseAt(mouth);
            playSound(AosoSounds.PRIEST_HURT.get(), 3f, 0.5f);
        }

        // The eclipse widens, then shrinks away near the end.
        if (time < 200) entityData.set(DATA_ECLIPSE_R, 3.6f + 2.0f * (float) ramp(t, 0.5f, 3.0f));
        else entityData.set(DATA_ECLIPSE_R, Math.max(0f, entityData.get(DATA_ECLIPSE_R) - 0.12f));

        // Five bent threads run from the rim of the eclipse down toward him
        // as he is lifted.
        if (time > 16 && time < 156 && (time & 1) == 0) {
            // On even ticks 18–154, five strands run from a 3.2-radius rim around the eclipse
            // centre, turning 0.01 rad per tick, down toward his lifted body.
            Vec3 pbase = position().add(0, 2.4 + deathLift(t), 0);
            for (int i = 0; i < 5; i++) {
                double a = i * Math.PI * 2 / 5 + time * 0.01;
                Vec3 rim = mouth.add(Math.cos(a) * 3.2, 0, Math.sin(a) * 3.2);
                // the threads reach further down over the first thirty ticks
                double slack = Math.min(1.0, (time - 16) / 30.0);
                // Each strand ends 0.6 around a point above his lifted position, staggered 0.3 in
                // height per index. Slack is (time - 16) / 30 capped at 1, so on tick 31 a strand
                // reaches half way.
                bentLine(sl, rim, rim.lerp(pbase.add(Math.cos(a) * 0.6, -0.6 + 0.3 * i, Math.sin(a) * 0.6), slack), i, time);
            }
        }

        if (time == 30) playSound(AosoSounds.PRIEST_DEATH.get(), 3f, 1.0f);
        // The burst on tick 150 sits at his lifted height and throws ten blobs outward at evenly
        // spaced angles.
        if (time == 150) {
            Vec3 at = position().add(0, 2.4 + deathLift(t), 0);
            playSound(AosoSounds.PRIEST_DEVOUR.get(), 4f, 0.8f);
            BossFx.impact(sl, 4, at, 2.6f);
            BossFx.flare(sl, 4, at, 3.0f);
            BossFx.spurt(sl, 3, at.add(0, -1, 0), 2.2f);
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI * 2 / 10;
                BossFx.blob(sl, 3, at, new Vec3(Math.cos(a) * 0.35, 0.3 + random.nextDouble() * 0.3, Math.sin(a) * 0.35), 0.6f);
            }
        }
        // On tick 178 an impact marks the floor below him.
        if (time == 178) {
            double gy = groundY(getX(), getZ());
            BossFx.impact(sl, 4, new Vec3(getX(), gy + 0.1, getZ()), 0.6f);
            playSound(AosoSounds.PRIEST_HURT.get(), 1.6f, 1.8f);
        }
    }

    /** One dark strand from {@code a} to {@code b}, bowed sideways over time. */
    private void bentLine(ServerLevel sl, Vec3 a, Vec3 b, int which, int time) {
        // Six segments. The sideways bow follows sin(uπ), zero at both ends and largest at the
        // middle, scaled by 1.2 and a per-strand oscillation over time. The direction of the bow
        // is set by the strand index taken as radians.
        final int segs = 6;
        Vec3 prev = a;
        for (int s = 1; s <= segs; s++) {
            double u = (double) s / segs;
            Vec3 lerp = a.lerp(b, u);
            double perp = Math.sin(u * Math.PI) * 1.2 * Math.sin(time * 0.15 + which * 1.3);
            Vec3 p = lerp.add(Math.cos(which) * perp, 0, Math.sin(which) * perp);
            // Width tapers from 0.28 on the first segment to 0.08 on the last.
            BossFx.thread(sl, (s & 1) == 0 ? 4 : 3, prev, p, (float) (0.32 - 0.04 * s), 4, getId() * 64 + which * 8 + s);
            prev = p;
        }
    }

    @Override
    protected void deathEnded(ServerLevel sl) {
        // The floor is sampled once and used for the blood pool, the fallback spawn height and his
        // final position.
        double gy = groundY(getX(), getZ());
        BossFx.pool(sl, 3, new Vec3(getX(), gy + 0.05, getZ()), 2.0f, 120);

        // Aigorthal appears once the priest is dead, unless one is already
        // near: 95 blocks from here on the side away from the nearest player,
        // facing back toward this spot.
        if (sl.getEntitiesOfClass(Aigorthal.class, getBoundingBox().inflate(320)).isEmpty()) {
            // Nothing spawns if one is already within 320 blocks of his bounding box or if create
            // fails.
            var warden = AosoEntities.AIGORTHAL.get().create(sl, EntitySpawnReason.EVENT);
            if (warden != null) {
                var who = sl.getNearestPlayer(this, 120);
                // The direction points from the nearest player within 120 blocks through his
                // position. With no player there, his own yaw is used.
                Vec3 away = who == null ? Vec3.directionFromRotation(0, this.getYRot())
                        : this.position().subtract(who.position()).multiply(1, 0, 1);
                // If the player stands at his exact x and z, the flattened vector is near zero and
                // +Z is used.
                if (away.lengthSqr() < 1e-4) away = new Vec3(0, 0, 1);
                else away = away.normalize();
                Vec3 spot = this.position().add(away.scale(95));
                int sx = net.minecraft.util.Mth.floor(spot.x);
                int sz = net.minecraft.util.Mth.floor(spot.z);
                // In a loaded chunk the spawn height is the surface ignoring leaves; otherwise it
                // falls back to the priest's own floor height.
                int sy = sl.hasChunk(sx >> 4, sz >> 4)
                        ? sl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz)
                        : net.minecraft.util.Mth.floor(gy);
                // The yaw of the reversed direction, so the spawned entity faces back toward this
                // spot.
                float yaw = (float) (Mth.atan2(-away.z, -away.x) * (float) (180 / Math.PI)) - 90;
                warden.snapTo(spot.x, sy, spot.z, yaw, 0);
                warden.setYBodyRot(yaw);
                warden.setPersistenceRequired();
                sl.addFreshEntity(warden);
            }
        }
        // His body is finally set on the floor.
        setPos(getX(), gy, getZ());
    }

    /**
     * Does nothing if the advancement id doesn't resolve on the server. Otherwise every remaining
     * criterion is awarded, completing it in one call.
     */
    private static void award(ServerPlayer player, String path) {
        var h = player.level().getServer().getAdvancements().get(Aoso.id(path));
        if (h == null) return;
        for (String crit : player.getAdvancements().getOrStartProgress(h).getRemainingCriteria())
            player.getAdvancements().award(h, crit);
    }

    // ---- fx helpers ------------------------------------------------------

    /** A thread effect between two points; blood lines are thicker. */
    private void line(ServerLevel sl, net.minecraft.core.particles.ParticleOptions what, Vec3 a, Vec3 b, double step) {
        // Only the BLOOD constant changes the thread: width 0.09 and count 8 against 0.04 and 5
        // for everything else.
        boolean blood = what == BLOOD;
        BossFx.thread(sl, 3, a, b, blood ? 0.09f : 0.04f, blood ? 8 : 5, 0);
    }

    /**
     * Sends the particles to each player within 128 blocks, one player at a time, rather than
     * broadcasting.
     */
    private void fx(ServerLevel sl, net.minecraft.core.particles.ParticleOptions what, double x, double y, double z, int amount, double sx, double sy, double sz, double vx) {
        for (var player : sl.players()) {
            if (player.distanceToSqr(x, y, z) < 128 * 128) {
                sl.sendParticles(player, what, true, false, x, y, z, amount, sx, sy, sz, vx);
            }
        }
    }

    /**
     * Only the "aoso.priest.eclipse" key checks capped, through msgEclipse counting up; every
     * other key goes out on each call. Recipients are players within 56 blocks, and args fill the
     * translation's placeholders, e.g. the number of puppets eaten.
     */
    private void tellNear(String key, int capped, Object... args) {
        if (!(level() instanceof ServerLevel sl)) return;
        if (key.equals("aoso.priest.eclipse") && msgEclipse++ >= capped) return;
        for (var p : sl.getPlayers(p -> p.distanceToSqr(this) < 56 * 56)) {
            p.sendOverlayMessage(Component.translatable(key, args)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    // ========================================================================
    //  CLIENT TICK
    // ========================================================================

    private void clientTick() {
        // The clock is ticked with the synced state every client tick, including during the death
        // sequence.
        final byte state = getState();
        this.clock.tick(state);
        // Kept as the previous tick's value, to pair with the current one.
        this.eclipseKO = this.eclipseK;
        // blends in over 40 ticks and out over 25
        this.eclipseK = net.minecraft.util.Mth.clamp(this.eclipseK + (isEclipse() ? 0.025f : -0.04f), 0, 1);
        // A state change zeroes the counter; otherwise it grows by one each tick.
        if (state != lastClientState) {
            lastClientState = state;
            clientStateTicks = 0;
        } else {
            clientStateTicks++;
        }
        // The shedding cloth and dripping thread stop once the death animation starts.
        if (deathTime > 0) return;

        // Robe cloth shedding from the skirt, and the thread dripping from
        // the hand.
        if (random.nextInt(3) == 0) {
            // Roughly one tick in three sheds a cloth particle from the skirt.
            level().addParticle(CLOTH, getRandomX(0.6), getY() + 0.1, getRandomZ(0.6), 0, -0.04, 0);
        }
        // About every other tick, a drop falls from the thread hand.
        if (random.nextInt(2) == 0) {
            Vec3 p = clawPos();
            level().addParticle(THREAD_DUST, p.x + (random.nextDouble() - 0.5) * 0.3, p.y - random.nextDouble() * 0.6, p.z + (random.nextDouble() - 0.5) * 0.3, 0, -0.02, 0);
        }
    }

    // ========================================================================
    //  BUILDING BLOCKS
    // ========================================================================

    private void updateBossBar() { bossBar.update(!inIntro() && getState() != IDLE); }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        // A player who stops tracking him is also taken off the boss bar.
        super.stopSeenByPlayer(player);
        bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Clearing the bar is left to the server side.
        if (!level().isClientSide()) bossBar.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        // The bar is cleared before the parent removes the entity.
        bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable net.minecraft.network.chat.Component name) {
        // The bar's title follows any renaming.
        super.setCustomName(name);
        bossBar.setName(getDisplayName());
    }

    @Override
    protected SoundEvent getAmbientSound() { return AosoSounds.PRIEST_AMBIENT.get(); }

    @Override
    public int getAmbientSoundInterval() { return 160; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.PRIEST_HURT.get(); }

    /**
     * Returns null because the death sequence plays its own sounds.
     */
    @Override
    protected SoundEvent getDeathSound() { return null; } // the death sequence plays its own sounds

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) { }

    /**
     * He floats, and even after a poise break drops him he takes no fall damage.
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) { return false; }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    /**
     * Together with the persistence flag, distance never despawns him.
     */
    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * Blood mutants count as his allies, along with whatever the parent already counts.
     */
    @Override
    protected boolean considersEntityAsAlly(Entity entity) { return entity instanceof BloodMutant || super.considersEntityAsAlly(entity); }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Only Home and the eclipse flag are written here. State, cooldowns, puppets and the
        // thread are not kept, so a reloaded priest starts in IDLE. The tag is written in finally,
        // even if the parent's save throws.
        var root = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            if (home != null) root.put("Home", Nbt.pos(home));
            root.putBoolean("Eclipse", isEclipse());
        } finally {
            Nbt.write(output, root);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The extra tag is read before the parent's data, then home and the eclipse flag are
        // restored.
        var root = Nbt.read(input);
        super.readAdditionalSaveData(input);
        root.read("Home", BlockPos.CODEC).ifPresent(p -> home = p);
        entityData.set(DATA_ECLIPSE, root.getBooleanOr("Eclipse", false));

        // Older saves may carry a lower max health; raise it to the current value.
        var maxHp = getAttribute(Attributes.MAX_HEALTH);
        // Base max health is raised to at least 1400, the same value as MAX_HEALTH.
        if (maxHp != null && maxHp.getBaseValue() < 1400) maxHp.setBaseValue(1400);
        // Flight is forced and the state set to IDLE, so he waits for a player to wake him again.
        this.setNoGravity(true);
        setState(IDLE);
    }

    /**
     * The presence sound this boss hands to AosoBoss.
     */
    @Override
    public SoundEvent presence() { return AosoSounds.KORZ_PRESENCE_BLOOD.get(); }
}
