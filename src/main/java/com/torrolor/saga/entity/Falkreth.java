/*
 * Runs a giant multipart boss on both sides of the game. On the server, aiStep drives a byte-coded
 * state machine once per tick: HUNT picks an attack, each attack state plays out on a timeline
 * keyed to stateTicks, and then it returns to HUNT. On the client, clientTick keeps its own state
 * timer for animation and local effects. Thirteen hitboxes are re-placed every tick from the SPECS
 * rig, the body yaw, the kneel and the fall, and hurtPart routes their damage through per-part
 * multipliers into hurtScaled. Losing half its health opens the cage; a lethal blow with the cage
 * open makes it fall, and only a later heart strike lets die finish it.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.item.weapon.Shockwave;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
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
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * Falkreth, a colossal walking multipart boss. It fights standing with a
 * closed cage, opens the cage to expose its heart at half health, and at
 * zero health falls; the fallen heart must then be struck to finish it.
 */
public class Falkreth extends AosoBoss {
    /**
     * State codes stored in DATA_STATE. aiStep dispatches on them, every attack state goes back to
     * HUNT when its timeline ends, and setState restarts the server tick counter only when the
     * code actually changes.
     */
    public static final byte IDLE = 0;
    public static final byte HUNT = 1;
    public static final byte STOMP = 2;
    public static final byte SLAM = 3;
    public static final byte SWEEP = 4;
    public static final byte GAZE = 5;
    public static final byte CAGE_OPEN = 6;
    public static final byte EMBERS = 7;
    public static final byte STAGGER = 8;
    public static final byte ROAR = 9;
    public static final byte LEAP = 10;
    public static final byte MARCH = 11;
    public static final byte VERDICT2 = 12;
    public static final byte FALLEN = 13;

    /**
     * Final tilt of the fallen body in degrees. laid rotates body points by this angle scaled by
     * fallAmount.
     */
    public static final float FALL_DEGREES = 86F;
    /**
     * Tick of FALLEN at which fallenTick plays the ground impact. fallAmount reaches 1 at this
     * same tick, and a loaded fallen boss resumes just past it.
     */
    public static final int FALL_TICKS = 44;

    public static final float SCALE = 16F;
    /**
     * Base max health. readAdditionalSaveData forces the attribute back to it. The bar divides
     * health by DAMAGE_SCALE, so 1000 shows as 9000, matching TRUE_HEALTH.
     */
    public static final double MAX_HEALTH = 1000;
    /**
     * Indices into SPECS and parts. Every index up to SHIN_L is a foot or a shin, which hurtPart
     * treats as the legs.
     */
    public static final int SHIN_L = 3;
    /**
     * The heart part only accepts damage once the cage is open or the body has fallen; see
     * partActive and hurtPart.
     */
    public static final int HEART = 11;
    /**
     * The mace part is positioned by maceAt rather than by its SPECS offsets.
     */
    public static final int MACE = 12;

    /**
     * One hitbox per SPECS entry, in the same index order. setId checks it for null because that
     * method can run before the constructor has assigned this array.
     */
    private final FalkrethPart[] parts;

    /** Anchor position, set on the first server tick. */
    @Nullable
    BlockPos home;
    /** The player being hunted. */
    @Nullable
    private UUID prey;
    /**
     * Server ticks spent in the current state. aiStep advances it in normal and FALLEN ticks but
     * not while reeling, in the intro or while dying, so attack timelines pause during those.
     */
    private int stateTicks;

    /** Cooldowns in ticks. */
    private int stompCd;

    /**
     * Starting values hold each attack back for a while after spawn. Every cooldown counts down by
     * cdStep's step per tick and is clamped at zero.
     */
    private int slamCd = 80;
    private int sweepCd = 120;
    private int gazeCd = 200;
    private int roarCd = 300;
    private int embersCd = 60;
    private int leapCd = 160;

    /**
     * Ticks the heart stays shielded after a full-strength heart hit. While it is above zero,
     * hurtPart cuts heart damage to 15%. It counts down by exactly one per tick, not by the
     * cooldown step.
     */
    private int shieldLeft;
    /**
     * After a heart hit causes a stagger it is set to 120, so the boss can be staggered again at
     * most once per 120 ticks of cooldown.
     */
    private int staggerCd;
    /** Ticks without prey; after 300 the boss goes idle. */
    private int lostTicks;
    /** How long the prey has stayed close to the body. */
    private int clingTicks;

    /**
     * Rate limit for message: set to 200 when a hint goes out, and no further hint is sent to
     * anyone until it reaches zero.
     */
    private int scratchMsg;

    /**
     * Counts tellNear broadcasts. Sending is allowed while it is at most 6, so a boss gives seven
     * warnings in total. It is not written to the save.
     */
    private int hint;

    /**
     * Last number written into the bar name. -1 never equals a real value, so the next showHealth
     * rewrites the name.
     */
    private int hpShown = -1;

    /** Body yaw held through the cage scene. */
    private float holdYaw;

    /** Target spot of the current hammer fall or leap. */
    @Nullable
    private Vec3 mark;


    /** Start and end of the gaze's sweep across the ground. */
    @Nullable
    private Vec3 gazeFrom;

    @Nullable
    private Vec3 gazeTo;

    /** Server: pending ember strikes and the game time they land. */
    private final List<Ember> embers = new ArrayList<>();

    /**
     * Set by finish before it calls die, so die takes the real-death branch and further heart hits
     * are ignored.
     */
    private boolean finishing;

    /**
     * A scheduled strike: ground position and the game time at which tickEmbers detonates it.
     */
    private record Ember(Vec3 at, long when) {}

    /**
     * Bar visibility is refreshed by updateBossBar every server tick; die, remove and
     * onRemovedFromLevel clear it.
     */
    private final AosoBossBar bossBar
            = new AosoBossBar(this, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10, true, false, 180);

    /**
     * Client copy of stateTicks. clientTick restarts it when the synched state changes, and the
     * kneel, fall and open animations read it on the client.
     */
    private int clientStateTicks;
    /**
     * Client countdown started at SHIELD_TICKS by EVENT_SHIELD; shield() turns it into a fade.
     */
    private int clientShield;
    /**
     * -1 matches no state code, so the first client tick always counts as a state change.
     */
    private byte lastClientState = -1;



    /**
     * Ticked with the synched state on every client tick.
     */
    public final StateClock clock = new StateClock();

    /**
     * Walk phase from the previous client tick. A sign change of its sine against the current
     * phase marks a footstep.
     */
    private float lastStepPhase;

    /**
     * Ids are reserved as a block: getAndAdd(parts.length + 1) returns the old counter value and
     * moves the counter past the boss and all parts. With a counter of 100 and 13 parts, the boss
     * gets 101 and setId gives the parts 102 to 114.
     */
    public Falkreth(EntityType<? extends Falkreth> type, Level level) {
        super(type, level);
        this.xpReward = 500;
        // With no physics and no gravity, the body moves only through setPos. Its height comes
        // from followGround, or from leapTick during a leap.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.parts = new FalkrethPart[SPECS.length];
        for (int i = 0; i < SPECS.length; i++) {
            parts[i] = new FalkrethPart(this, SPECS[i].name, i, SPECS[i].width, SPECS[i].height);
        }
        this.setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    /**
     * Keeps part ids contiguous after the boss id, matching the block reserved in the constructor,
     * and renumbers them whenever the boss id is reassigned.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    @Nullable
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    protected String cinematic() {
        return "falkreth";
    }

    @Override
    protected int introTicks() {
        return 220;
    }

    @Override
    protected double introRange() {
        return 120;
    }

    @Override
    public double audienceRadius() {
        return 170;
    }

    /**
     * Attribute defaults. The same MAX_HEALTH constant is re-imposed on load.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ATTACK_DAMAGE, 25D)
                .add(Attributes.FOLLOW_RANGE, 160D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1D)
                .add(Attributes.SAFE_FALL_DISTANCE, 1024D);
    }

    // --- Synched data ---

    private static final EntityDataAccessor<Byte> DATA_STATE
            = SynchedEntityData.defineId(Falkreth.class, EntityDataSerializers.BYTE);
    /**
     * State, cage-open and fallen flags are synched, so placeParts, heartPos and the renderer
     * hooks compute the same geometry on client and server.
     */
    private static final EntityDataAccessor<Boolean> DATA_OPEN
            = SynchedEntityData.defineId(Falkreth.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FELL
            = SynchedEntityData.defineId(Falkreth.class, EntityDataSerializers.BOOLEAN);
    /** Which leg takes the next stomp — set at telegraph so client and server
     *  raise the same foot. */
    private static final EntityDataAccessor<Byte> DATA_SIDE
            = SynchedEntityData.defineId(Falkreth.class, EntityDataSerializers.BYTE);

    /**
     * Defaults: IDLE, cage closed, standing, next stomp on the right leg.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_OPEN, false);
        builder.define(DATA_FELL, false);
        builder.define(DATA_SIDE, (byte) 0);
    }

    @Override
    protected void registerGoals() {
        // No goals: behaviour is driven by the state machine in aiStep.
    }

    public byte getState() {
        return entityData.get(DATA_STATE);
    }

    public boolean isOpen() {
        return entityData.get(DATA_OPEN);
    }

    /** {@code true} once the beast has FALLEN. */
    public boolean fell() {
        return entityData.get(DATA_FELL);
    }

    /** How far the body has toppled: 0 standing, 1 lying. Eases in while
     *  FALLEN is young and stays full once dying. */
    public float fallAmount(float partialTick) {
        // Eased curve: seconds in state minus 0.45, spread over 1.75 seconds, clamped to 0..1 and
        // squared. At 30 ticks, (1.5 - 0.45) / 1.75 = 0.6, giving 0.36. It reaches exactly 1 at 44
        // ticks, which is FALL_TICKS.
        if (!fell()) return 0;
        // Fallen but in another state, or already dying: treat the body as fully down.
        if (getState() != FALLEN || deathTime > 0) return 1;
        // The server has no partial tick and uses the whole stateTicks count.
        float t = level().isClientSide()
                ? clientStateTicks + partialTick : stateTicks;
        float s = Mth.clamp((t / 20F - 0.45F) / 1.75F, 0F, 1F);
        return s * s;
    }

    /** Rotate a (height, forward) body point about the feet by the fall. */
    private double[] laid(double y, double f) {
        float amount = fallAmount(0);
        // No fall yet: the point is returned unchanged.
        if (amount <= 0) {
            return new double[] {y, f};
        }
        double a = Math.toRadians(FALL_DEGREES * amount);
        return new double[] {
                y * Math.cos(a) + f * Math.sin(a),
                f * Math.cos(a) - y * Math.sin(a)
        };
    }

    /** The next stomp's leg: 0 right, 1 left. */
    public int stompSide() {
        return entityData.get(DATA_SIDE);
    }

    /**
     * Setting the current state again keeps its timer running, so only a real transition restarts
     * the timeline.
     */
    void setState(byte state) {
        if (getState() != state) {
            entityData.set(DATA_STATE, state);
            stateTicks = 0;
        }
    }

    // --- Space ---

    Vec3 homeCenter() {
        // Before the first server tick sets home, the current block is used.
        return Vec3.atBottomCenterOf(home != null ? home : blockPosition());
    }

    /** The live prey, or {@code null} when there is none in reach. */
    @Nullable
    LivingEntity preyEntity() {
        // Resolves the stored UUID on every call. Returns null on the client, or when the player
        // is missing, dead, creative, spectating, or farther than the squared limit of 35840
        // (about 189 blocks). The field prey itself is left unchanged.
        if (prey == null || !(level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        return serverLevel.getEntity(prey) instanceof Player player
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && player.distanceToSqr(this) < 35840 ? player : null;
    }

    /** Current body facing. */
    private Vec3 fwd() {
        // Pitch 0 keeps the direction horizontal, so body-frame offsets never tilt.
        return Vec3.directionFromRotation(0, yBodyRot);
    }

    private Vec3 right() {
        return Vec3.directionFromRotation(0, yBodyRot + 90);
    }

    /** A point in the body frame: right, up, forward. */
    private Vec3 local(double r, double y, double f) {
        // Offsets are applied along the body's current yaw, so every body-frame point turns with
        // yBodyRot.
        return position().add(right().scale(r)).add(0, y, 0).add(fwd().scale(f));
    }

    /**
     * The heart in world space — lowered by the kneel while standing and
     * rotated by the fall once fallen. Server hits and client effects
     * both read it.
     */
    public Vec3 heartPos() {
        // Once fallen, the standing heart offset is rotated by laid instead of being lowered by
        // the kneel.
        if (fell()) {
            double[] p = laid(HEART_UP, HEART_FWD);
            return local(0, p[0], p[1]);
        }
        return local(0, HEART_UP - kneelDrop(0), HEART_FWD);
    }

    /**
     * Body-frame offsets, in blocks up and forward from the feet, of the heart and of the eyes the
     * gaze beam starts from.
     */
    public static final double HEART_UP = 41.6;
    public static final double HEART_FWD = 4.6;
    public static final double EYES_UP = 55;
    public static final double EYES_FWD = 4;

    /**
     * Origin of the gaze beam; it sinks with the kneel just as the heart does.
     */
    private Vec3 eyesPos() {
        return local(0, EYES_UP - kneelDrop(0), EYES_FWD);
    }

    /** How far the upper body drops when kneeling — during CAGE_OPEN,
     *  while poise is broken, and while dying standing. */
    public static final double KNEEL = 11.5;

    /**
     * Takes the largest of three kneel sources, each 0..1, then multiplies by KNEEL. The cage
     * scene kneels over 0.4 to 1.3 seconds and rises again over 7 to 8.6 seconds, before
     * CAGE_TICKS ends at 9 seconds. The server has no poise clock and assumes 0.5 seconds into a
     * break.
     */
    private float kneelDrop(float partial) {
        if (fell()) return 0; // the fall replaces the kneel
        float k = 0;
        float t = level().isClientSide() ? clientStateTicks + partial : stateTicks;
        float s = t / 20F;
        if (getState() == CAGE_OPEN) {
            k = ramp(s, 0.4F, 1.3F) * (1 - ramp(s, 7F, 8.6F));
        }
        if (poise().broken()) {
            k = Math.max(k, ramp(level().isClientSide() ? poise().time(partial) : 0.5F, 0.1F, 0.6F) * 0.85F);
        }
        float deadS = deathTime > 0 ? deathTime / 20F : -1;
        // A standing death kneels fully between 0.2 and 1.2 seconds of deathTime.
        if (deadS >= 0) k = Math.max(k, ramp(deadS, 0.2F, 1.2F));
        return (float) (KNEEL * k);
    }

    /**
     * The heart is reachable only when open or fallen, and every other part stops taking part once
     * the body is down.
     */
    public boolean partActive(int index) {
        if (index == HEART) return isOpen() || fell();
        return !fell();
    }

    // --- Renderer hooks ---

    public float getClientStateTicks(float partial) {
        return clientStateTicks + partial;
    }

    public float shield(float partial) {
        // Stays at 1 until the countdown drops to 6, then fades. At clientShield 3 with partial
        // 0.5, (3 - 0.5) / 6 is about 0.42.
        return clientShield > 0 ? Mth.clamp((clientShield - partial) / 6F, 0F, 1F) : 0;
    }

    /** 0..1 open amount — animated during CAGE_OPEN, otherwise fully open
     *  or closed. */
    public float openAmount(float partial) {
        // Opens visually between 3 and 3.9 seconds of the cage scene; the server sets DATA_OPEN at
        // OPEN_AT, 3.6 seconds in.
        if (getState() == CAGE_OPEN) {
            float s = (clientStateTicks + partial) / 20F;
            return ramp(s, 3F, 3.9F);
        }
        return isOpen() ? 1 : 0;
    }

    /** Entity events sent to clients: heart shield flash, small quake,
     *  big quake. */
    private static final byte EVENT_SHIELD = 80;

    private static final byte EVENT_QUAKE = 81;
    private static final byte EVENT_BIG_QUAKE = 82;

    /** Screen-shake hook set by the client; a no-op by default. */
    public static BiConsumer<Float, Vec3> shakeHook = (a, p) -> {};

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            // The client reacts to server events locally: a shield flash or a camera shake at the
            // body.
            case EVENT_SHIELD -> clientShield = SHIELD_TICKS;
            case EVENT_QUAKE -> shakeHook.accept(0.9F, position());
            case EVENT_BIG_QUAKE -> shakeHook.accept(1.8F, position());
            default -> super.handleEntityEvent(id);
        }
    }

    // --- Geometry & movement ---

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling box spans 40 blocks to each side, and from 10 below the base box to 82 above it,
        // so the tall model is not culled while part of it is in view.
        return getBoundingBox().inflate(40, 0, 40).expandTowards(0, 82, 0).move(0, -10, 0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 400 blocks; the argument is a squared distance.
        return distance < 400 * 400;
    }

    @Override
    public boolean isPickable() {
        // Hits land on the part hitboxes and go through hurtPart.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Disabled, together with doPush below, so entity collisions never shift the body.
     */
    @Override
    public void push(double x, double y, double z) {
        // Cannot be pushed.
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean isInWall() {
        // Always false, so the body takes no suffocation damage while inside terrain.
        return false;
    }

    /**
     * Runs every aiStep on both sides and every death tick, so the hitboxes follow the kneel, the
     * stomp lift and the fall.
     */
    private void placeParts() {
        double d = kneelDrop(0);
        Vec3 fwd = fwd();
        Vec3 rgt = right();
        for (int i = 0; i < parts.length; i++) {
            Spec spec = SPECS[i];
            FalkrethPart part = parts[i];
            Vec3 to;
            if (i == MACE) {
                to = maceAt();
            } else if (fell()) {
                // Rotates the part's centre, then the bottom is put back half a height below it,
                // because part positions are bottom points.
                double[] p = laid(spec.y + spec.height / 2, spec.f);
                if (i == HEART) {
                    // Once fallen, the heart is reshaped through column with a height of at least
                    // 2 and set on the ground line, so it can be reached from the floor.
                    part.column(6, (float) Math.max(2, p[0] + spec.height / 2));
                    to = position().add(rgt.scale(spec.r)).add(fwd.scale(p[1]));
                } else {
                    to = position().add(rgt.scale(spec.r))
                            .add(0, p[0] - spec.height / 2, 0).add(fwd.scale(p[1]));
                }
            } else if (i == HEART && !isOpen()) {
                // While closed, the heart is tucked inside the chest, at 36 up and half a block
                // back.
                to = local(0, 36, -0.5);
            } else {
                // Parts above height 14, the thighs and everything higher, drop with the kneel;
                // feet and shins stay planted.
                double y = spec.y - (spec.y > 14 ? d : 0);
                // the stomping leg lifts before it comes down
                if (getState() == STOMP && stateTicks < 20
                        && (i == FOOT_R + stompSide()
                        || i == SHIN_R + stompSide())) {
                    // Lifts 6 blocks along a quarter sine over 16 ticks, then holds until tick 20.
                    // At tick 8 the lift is 6 × sin(45°), about 4.2.
                    y += 6 * Math.sin(Math.min(1, stateTicks / 16.0) * Math.PI * 0.5);
                }
                to = position().add(rgt.scale(spec.r)).add(0, y, 0)
                        .add(fwd.scale(spec.f));
            }
            // Previous positions are copied before the move, so rendering interpolates from last
            // tick's place to the new one.
            part.xo = part.getX();
            part.yo = part.getY();
            part.zo = part.getZ();
            part.xOld = part.getX();
            part.yOld = part.getY();
            part.zOld = part.getZ();
            part.setPos(to.x, to.y, to.z);
        }
    }

    /** The mace in space: on the marked spot while a hammer fall holds it
     *  down, in hand otherwise. */
    private Vec3 maceAt() {
        if (fell()) {
            return local(26, 2, -34); // dropped beside the fallen body
        }
        // Held in the ground from SLAM_HIT to SLAM_FREE. hurtPart uses the same window to give
        // full mace damage.
        if (getState() == SLAM && stateTicks >= SLAM_HIT && stateTicks < SLAM_FREE && mark != null) {
            return mark.add(0, -1.5, 0);
        }
        // Verdict pins the mace twice, from V2_HIT1 to V2_FREE1 and from V2_HIT2 to V2_FREE2,
        // matching hurtPart's gated window.
        if (getState() == VERDICT2 && mark != null
                && ((stateTicks >= V2_HIT1 && stateTicks < V2_FREE1)
                || (stateTicks >= V2_HIT2 && stateTicks < V2_FREE2))) {
            return mark.add(0, -1.5, 0);
        }
        // In hand, 13 to the right and lowered by the kneel.
        return local(13, 48F - kneelDrop(0), 7);
    }

    // --- The game ---

    @Override
    public void aiStep() {
        // movement is done by setting positions; velocity is never used
        setDeltaMovement(Vec3.ZERO);
        // Parts are placed after super.aiStep, so they use this tick's position.
        super.aiStep();
        placeParts();

        // The client only animates; every decision below is server-only.
        if (level().isClientSide()) {
            clientTick();
            return;
        }
        if (home == null) {
            home = blockPosition();
        }

        // Runs before the intro and death check, so the bar name still updates in those phases.
        if (tickCount % 10 == 0) {
            showHealth();
        }

        // Intro and death timelines are run by the superclass; here only bar visibility is kept
        // current.
        if (inIntro() || isDeadOrDying()) {
            updateBossBar();
            return;
        }

        // While fallen, cooldowns, embers and targeting stop; only the fallen timeline and the
        // hint limiter advance.
        if (getState() == FALLEN) {
            stateTicks++;
            if (scratchMsg > 0) {
                scratchMsg--;
            }
            fallenTick();
            updateBossBar();
            return;
        }

        // During a poise reel, pending embers still land, but attack timers and cooldowns freeze.
        if (reeling()) {
            tickEmbers();
            updateBossBar();
            return;
        }

        stateTicks++;
        // Each cooldown drops by cdStep's step and is clamped at zero, so a step larger than the
        // remainder cannot leave it negative.
        int dt = cdStep();
        if (stompCd > 0) {
            stompCd = Math.max(0, stompCd - dt);
        }
        if (marchCd > 0) {
            marchCd = Math.max(0, marchCd - dt);
        }
        if (slamCd > 0) {
            slamCd = Math.max(0, slamCd - dt);
        }
        if (sweepCd > 0) {
            sweepCd = Math.max(0, sweepCd - dt);
        }
        if (gazeCd > 0) {
            gazeCd = Math.max(0, gazeCd - dt);
        }
        if (roarCd > 0) {
            roarCd = Math.max(0, roarCd - dt);
        }
        if (embersCd > 0) {
            embersCd = Math.max(0, embersCd - dt);
        }
        if (leapCd > 0) {
            leapCd = Math.max(0, leapCd - dt);
        }
        // The shield counts real ticks, whatever the cooldown step.
        if (shieldLeft > 0) {
            shieldLeft--;
        }
        if (staggerCd > 0) {
            staggerCd = Math.max(0, staggerCd - dt);
        }
        if (scratchMsg > 0) {
            scratchMsg = Math.max(0, scratchMsg - dt);
        }

        tickEmbers();

        // Retarget once a second. It is skipped during the cage scene, which keeps its fixed
        // facing.
        if (tickCount % 20 == 0 && getState() != CAGE_OPEN) {
            chooseTarget();
        }
        LivingEntity prey = preyEntity();

        switch (getState()) {
            case IDLE -> idleTick();
            case HUNT -> {
                // Prey gone: lostTick counts toward idling, while chooseTarget can still pick a
                // new player.
                if (prey == null) {
                    lostTick();
                } else {
                    lostTicks = 0;
                    huntTick(prey);
                }
            }
            case STOMP -> stompTick(prey);
            case SLAM -> slamTick(prey);
            case SWEEP -> sweepTick(prey);
            case GAZE -> gazeTick(prey);
            case CAGE_OPEN -> cageTick();
            case EMBERS -> embersTick(prey);
            case STAGGER -> {
                if (stateTicks >= STAGGER_TICKS) {
                    setState(HUNT);
                }
            }
            case ROAR -> roarTick();
            case LEAP -> leapTick(prey);
            case MARCH -> marchTick(prey);
            case VERDICT2 -> verdict2Tick(prey);
            default -> {}
        }

        // The leap sets its own height along its arc.
        if (getState() != LEAP) {
            followGround(0.2D);
        }

        // Heartbeat every 32 ticks while the cage is open.
        if (isOpen() && tickCount % 32 == 0) {
            playSound(AosoSounds.FALKRETH_HEART.get(), 4F, 0.8F);
        }

        updateBossBar();
    }

    /** Ease the body's height toward the ground below. */
    private void followGround(double rate) {
        // Closes 20% of the height gap per tick. A gap of 5 blocks moves 1 block, then 0.8, then
        // 0.64, and so on.
        double y = groundY(position());
        setPos(getX(), getY() + (y - getY()) * rate, getZ());
    }

    /** Median ground height of five points under the footprint — a single
     *  stray block or hole doesn't move the body. */
    private double groundY(Vec3 at) {
        // Keeps the three lowest heights seen so far and returns the third, the median of five.
        // For 64, 64, 70, 64, 63 the answer is 64. The OCEAN_FLOOR heightmap ignores fluids, so
        // the body stands on the bed under water.
        double lowest = 0, second = 0, third = 0;
        int n = 0;
        for (double[] o : new double[][] {
                {0, 0}, {5, 0}, {-5, 0}, {0, 5}, {0, -5}
        }) {
            double y = level().getHeight(Heightmap.Types.OCEAN_FLOOR,
                    Mth.floor(at.x + o[0]), Mth.floor(at.z + o[1]));
            if (n == 0 || y < lowest) {
                third = second;
                second = lowest;
                lowest = y;
            } else if (n == 1 || y < second) {
                third = second;
                second = y;
            } else if (n == 2 || y < third) {
                third = y;
            }
            n++;
        }
        return third;
    }

    private Vec3 onGround(Vec3 at) {
        // Single-column ground height, used to place marks, impacts and the gaze focus.
        int y = level().getHeight(Heightmap.Types.OCEAN_FLOOR,
                Mth.floor(at.x), Mth.floor(at.z));
        return new Vec3(at.x, y, at.z);
    }

    // --- Targeting ---

    private void chooseTarget() {
        // Measured from 10 above the feet, out to SIGHT; creative and spectator players are
        // skipped.
        Player nearest = level().getNearestPlayer(getX(), getY() + 10, getZ(), SIGHT,
                entity -> entity instanceof Player player
                        && !player.isCreative()
                        && !player.isSpectator());
        if (nearest == null) {
            return;
        }
        LivingEntity current = preyEntity();
        // switch only when the new player is clearly closer
        if (current == null || nearest.distanceToSqr(this) + 20 * 20 < current.distanceToSqr(this)) {
            this.prey = nearest.getUUID();
            setTarget(nearest);
        }
    }

    private void idleTick() {
        // look for a player every half second
        if (tickCount % 10 != 0) {
            return;
        }
        // Waking range is 110 blocks, shorter than SIGHT; wantIntro may start the cinematic.
        Player player = level().getNearestPlayer(getX(), getY() + 10, getZ(), 110,
                p -> p instanceof Player player2
                        && !player2.isCreative()
                        && !player2.isSpectator());
        if (player != null) {
            prey = player.getUUID();
            setTarget(player);
            wantIntro(player);
            setState(HUNT);
        }
    }

    /**
     * Drops prey on every prey-less HUNT tick. After 300 such ticks in a row, the boss goes IDLE
     * and the counter restarts.
     */
    private void lostTick() {
        prey = null;
        setTarget(null);
        if (++lostTicks > 300) {
            lostTicks = 0;
            setState(IDLE);
        }
    }

    /**
     * After the cinematic, stomp is ready in 20 ticks and slam waits at least 60.
     */
    @Override
    protected void introEnded() {
        setState(HUNT);
        stompCd = 20;
        slamCd = Math.max(slamCd, 60);
    }

    @Override
    protected void introTick(int elapsed) {
        // walk in along the cinematic yaw
        if (elapsed < 56) {
            Vec3 fwd = Vec3.directionFromRotation(0, cineYaw());
            setPos(getX() + fwd.x * 0.7, getY(), getZ() + fwd.z * 0.7);
            followGround(0.3D);
            if (elapsed % 16 == 8) {
                footfall();
            }
            if (level() instanceof ServerLevel s && elapsed % 2 == 0) {
                Vec3 w = local(9, 0.3, -18);
                fx(s, ParticleTypes.LAVA, w.x, w.y, w.z, 3, 1, 0.2, 1, 0);
                fx(s, EMBER, w.x, w.y + 0.5, w.z, 6, 1.5, 0.4, 1.5, 0);
                fx(s, new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        w.x, w.y + 0.5, w.z, 10, 1.5, 0.3, 1.5, 0.2);
            }
        }
        if (elapsed == 66) {
            playSound(AosoSounds.FALKRETH_HAMMER_CHARGED.get(), 6F, 0.5F);
        }
        if (elapsed == 104) {
            playSound(AosoSounds.FALKRETH_HAMMER_CHARGE.get(), 6F, 0.5F);
        }
        if (elapsed == 128 && level() instanceof ServerLevel s) {
            // the hammer comes down in front of the body
            Vec3 at = onGround(local(0, 0, 30));
            impactSounds(s, at, 1F);
            burst(s, at, 3);
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
        }
        if (elapsed == 148) {
            playSound(AosoSounds.FALKRETH_ROAR.get(), 10F, 0.7F);
        }
    }

    /**
     * Weighted picker reused every hunt tick: begin, offer the moves whose conditions hold, pick,
     * then mark the choice as used.
     */
    private final MoveChooser chooser = new MoveChooser(4, 0.5D).patient(1.6D);

    // --- Attack choice ---

    private void huntTick(LivingEntity prey) {
        boolean open = isOpen();
        Vec3 delta = prey.position().subtract(position());
        double dist = delta.horizontalDistance();
        // Distance to each foot part decides both the underfoot test (within 13 of either foot)
        // and which leg stomps.
        double dH = prey.position().distanceTo(parts[FOOT_R].position());
        double dL = prey.position().distanceTo(parts[FOOT_L].position());
        boolean underfoot = Math.min(dH, dL) < 13;
        // time the prey spends close; long clinging unlocks ROAR and MARCH
        clingTicks = dist < 16 ? clingTicks + 1 : Math.max(0, clingTicks - 2);

        // turn toward the prey, faster once the heart is open
        float want = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875) - 90;
        float rate = open ? 3.0F : 2.2F;
        float yaw = Mth.approachDegrees(getYRot(), want, rate);
        setYRot(yaw);
        yHeadRot = yaw;
        yBodyRot = yaw;

        // Facing attacks need the prey within 25° of the current yaw.
        boolean faced = Math.abs(Mth.wrapDegrees(want - yaw)) < 25;

        // Each offer's weight is a base value plus terms read from habits(prey). Slam, verdict and
        // sweep also need the prey inside a distance ring.
        var see = habits(prey);
        MoveChooser weave = chooser.begin();
        if (roarCd == 0 && clingTicks > 120) {
            weave.offer(ROAR, 3 + 1.5 * see.pressure);
        }
        if (marchCd == 0 && underfoot && clingTicks > 50) {
            weave.offer(MARCH, 2 + 1.5 * see.pressure);
        }
        if (stompCd == 0 && underfoot) {
            weave.offer(STOMP, 1.6 + 1.0 * see.guard);
        }
        // Leap and embers are only offered once the cage is open.
        if (open && leapCd == 0 && dist < 55) {
            weave.offer(LEAP, 0.9 + 1.0 * see.distance + 0.6 * see.dodge);
        }
        if (open && embersCd == 0 && dist < 80) {
            weave.offer(EMBERS, 0.8 + 1.0 * see.ranged + 0.5 * see.distance);
        }
        if (faced && gazeCd == 0 && dist > 24 && dist < 90) {
            weave.offer(GAZE, 1.1 + 1.0 * see.ranged + 0.8 * see.distance);
        }
        // Verdict and slam share slamCd and the 16 to 46 ring, so with the cage open both are
        // offered and only one can run.
        if (open && faced && slamCd == 0 && dist > 16 && dist < 46) {
            weave.offer(VERDICT2, 1.0 + 0.8 * see.dodge);
        }
        if (faced && slamCd == 0 && dist > 16 && dist < 46) {
            weave.offer(SLAM, 1.2 + 0.6 * see.guard);
        }
        if (faced && sweepCd == 0 && dist > 13 && dist < 40) {
            weave.offer(SWEEP, 1.2 + 0.8 * see.dodge + 0.4 * see.aerial);
        }

        // A negative pick means nothing was chosen. The boss then walks forward only if the prey
        // is farther than 22.
        int pick = weave.pick(random);
        if (pick >= 0) {
            weave.used(pick);
            switch (pick) {
                case STOMP -> {
                    // Raises the leg whose foot is nearer the prey; ties go to the right leg. The
                    // side is synched before the state so the client lifts the same foot.
                    entityData.set(DATA_SIDE, (byte) (dH <= dL ? 0 : 1));
                    setState(STOMP);
                    stompCd = open ? 36 : 50;
                }
                case SWEEP -> {
                    setState(SWEEP);
                    sweepCd = (open ? 140 : 170) + random.nextInt(50);
                    playSound(AosoSounds.FALKRETH_SWING.get(), 8F, 0.5F);
                    tellNear("aoso.falkreth.sweep");
                }
                case SLAM -> {
                    setState(SLAM);
                    slamCd = (open ? 150 : 190) + random.nextInt(50);
                    // The fall lands SLAM_REACH blocks straight ahead, dropped to ground height.
                    mark = onGround(local(0, 0, SLAM_REACH));
                    playSound(AosoSounds.FALKRETH_HAMMER_CHARGE.get(), 8F, 0.45F);
                }
                case GAZE -> {
                    setState(GAZE);
                    gazeCd = (open ? 240 : 300) + random.nextInt(60);
                    // A 22-block vector at right angles to the prey direction. The beam sweeps 44
                    // blocks across the prey, and a coin flip picks the starting side.
                    Vec3 side = new Vec3(-delta.z, 0, delta.x).normalize().scale(22);
                    boolean flip = random.nextBoolean();
                    gazeFrom = onGround(prey.position().add(flip ? side : side.reverse()));
                    gazeTo = onGround(prey.position().add(flip ? side.reverse() : side));
                    playSound(AosoSounds.FALKRETH_GAZE_CHARGE.get(), 8F, 0.8F);
                    tellNear("aoso.falkreth.gaze");
                }
                case ROAR -> {
                    setState(ROAR);
                    roarCd = 400;
                    clingTicks = 0;
                }
                case EMBERS -> {
                    setState(EMBERS);
                    embersCd = 240 + random.nextInt(60);
                }
                case MARCH -> {
                    setState(MARCH);
                    marchCd = open ? 200 : 260;
                    stompCd = 60; // the march does the stomping for a while
                    tellNear("aoso.falkreth.march");
                }
                case LEAP -> {
                    setState(LEAP);
                    leapCd = 240 + random.nextInt(80);
                }
                case VERDICT2 -> {
                    setState(VERDICT2);
                    slamCd = 200 + random.nextInt(50); // shares the slam cooldown
                    mark = onGround(local(0, 0, SLAM_REACH));
                    playSound(AosoSounds.FALKRETH_HAMMER_CHARGE.get(), 8F, 0.45F);
                    tellNear("aoso.falkreth.verdict2");
                }
                default -> {}
            }
        } else if (dist > 22) {
            // Steps 0.30 blocks per tick, or 0.36 with the cage open, along the current facing.
            double step = open ? 0.36 : 0.30;
            Vec3 fwd = fwd();
            setPos(getX() + fwd.x * step, getY(), getZ() + fwd.z * step);
        }
    }

    private void tellNear(String key) {
        // Sends to every player within 120 blocks while hint is at most 6.
        if (level() instanceof ServerLevel s && hint <= 6) {
            hint++;
            for (ServerPlayer p : s.getPlayers(pl -> pl.distanceToSqr(this) < 120 * 120)) {
                p.sendOverlayMessage(Component.translatable(key)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
        }
    }

    /** Valid AoE victim. */
    boolean hittable(LivingEntity entity) {
        // Excludes the boss itself, dead entities, and creative or spectating players.
        return entity != this
                && entity.isAlive()
                && (!(entity instanceof Player player) || !player.isCreative() && !player.isSpectator());
    }

    /** Server-side step sound, used during the intro walk. */
    private void footfall() {
        playSound(AosoSounds.FALKRETH_STEP.get(), 5F, 0.55F + random.nextFloat() * 0.1F);
    }

    private void stompTick(@Nullable LivingEntity prey) {
        // Timeline: the warning glint at tick 4, the impact at 18, back to HUNT at STOMP_TICKS.
        int t = stateTicks;
        if (t == 4) {
            playSound(AosoSounds.FALKRETH_LEAP.get(), 4F, 0.5F);
            poise().glint(onGround(parts[FOOT_R + stompSide()].position()).add(0, 3, 0), true, 18);
        }
        if (t == 18 && level() instanceof ServerLevel s) {
            Vec3 at = onGround(parts[FOOT_R + stompSide()].position());
            // The box is a coarse prefilter; the horizontal check then keeps a 7-block circle.
            // Damage falls from 20 at the centre to 13 at the rim.
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(7, 6, 7), this::hittable)) {
                Vec3 off = hit.position().subtract(at);
                double horizontal = off.horizontalDistance();
                if (horizontal > 7) {
                    continue;
                }
                hit.hurt(damageSources().mobAttack(this), 20f - (float) horizontal);
                Vec3 kd = off.multiply(1, 0, 1);
                // Directly under the foot there is no outward direction, so the push uses the
                // body's forward instead.
                kd = kd.lengthSqr() < 1.0E-4 ? fwd() : kd.normalize();
                hit.push(kd.x * 1.6, 1.0, kd.z * 1.6);
                // syncVelocity makes the new velocity reach the victim's client.
                hit.syncVelocity = true;
            }
            // Plays the impact effects at the stomped spot: a mob shockwave, impact sounds, a
            // burst of debris and a small quake event for clients.
            Shockwave.startMob(s, at, this, 18, 1.2, 11f, 5f, 0.9, 0.9, false);
            impactSounds(s, at, 0.7F);
            burst(s, at, 2);
            level().broadcastEntityEvent(this, EVENT_QUAKE);
        }
        if (t >= STOMP_TICKS) {
            setState(HUNT);
        }
    }

    private void slamTick(@Nullable LivingEntity prey) {
        int t = stateTicks;
        // Reached only through aiStep's server branch, so the cast holds.
        ServerLevel s = (ServerLevel) level();
        // Any path that cleared the mark ends the attack at once.
        if (mark == null) {
            setState(HUNT); // nothing was marked
            return;
        }
        // The sigil is drawn on even ticks until the hit, as the warning.
        if (t < SLAM_HIT && t % 2 == 0) {
            sigil(s, mark, 10);
        }
        // Damage is 32 minus 1.5 per block from the mark, so 17 at the 10-block rim, plus
        // Condemned for 300 ticks.
        if (t == SLAM_HIT) {
            Vec3 at = mark;
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(10, 8, 10), this::hittable)) {
                double dist = hit.position().subtract(at).horizontalDistance();
                if (dist > 10) {
                    continue;
                }
                hit.hurt(damageSources().mobAttack(this), 32f - (float) dist * 1.5F);
                hit.addEffect(new MobEffectInstance(AosoEffects.CONDEMNED, 300), this);
                Vec3 kd = hit.position().subtract(at).multiply(1, 0, 1);
                kd = kd.lengthSqr() < 1.0E-4 ? fwd() : kd.normalize();
                hit.push(kd.x * 1.8, 1.3, kd.z * 1.8);
                hit.syncVelocity = true;
            }
            Shockwave.startMob(s, at, this, 34, 1.4, 14f, 6f, 1.0, 1.0, true);
            impactSounds(s, at, 1F);
            burst(s, at, 4);
            // Thirty flame puffs stacked every 1.2 blocks, a column about 36 high.
            for (int i = 0; i < 30; i++) {
                fx(s, ParticleTypes.FLAME, at.x, at.y + i * 1.2, at.z, 6, 1, 0.4, 1, 0.04);
            }
            fx(s, ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1, at.z, 2, 2, 0.5, 2, 0);
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
            tellNear("aoso.falkreth.mace");
        }
        // Smoke and embers rise from the pinned mace until it is pulled free.
        if (t > SLAM_HIT && t < SLAM_FREE && t % 4 == 0) {
            Vec3 at = mark;
            fx(s, EMBER, at.x, at.y + 2, at.z, 6, 2, 1.5, 2, 0);
            fx(s, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, at.x, at.y + 1, at.z, 1, 2, 0.5, 2, 0.01);
        }
        if (t == SLAM_FREE) {
            playSound(AosoSounds.FALKRETH_HAMMER_CHARGE.get(), 6F, 0.5F); // the mace is pulled free
            burst(s, mark, 1.5);
        }
        // The mark is cleared at the end, so maceAt returns the mace to the hand.
        if (t >= SLAM_TICKS) {
            mark = null;
            setState(HUNT);
        }
    }

    private void sweepTick(@Nullable LivingEntity prey) {
        int t = stateTicks;
        ServerLevel s = (ServerLevel) level();
        // the swing crosses a 160° arc in front of the body over 14 ticks;
        // each tick hits the slice it crossed
        if (t >= 26 && t < 26 + 14) {
            // Each tick covers one fourteenth of the arc: at tick 26, from -80° to about -68.6°.
            float from = -80 + 160F * (t - 26) / 14F;
            float to = -80 + 160F * (t - 26 + 1) / 14F;
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(44, 10, 44), this::hittable)) {
                Vec3 off = hit.position().subtract(position());
                double dist = off.horizontalDistance();
                // Only hits the ring from 13 to 42 blocks out, and no more than 9 above the feet.
                if (dist < 13 || dist > 42 || hit.getY() - getY() > 9) {
                    continue;
                }
                // Relative angle to the body yaw. The slice is tested with from and to negated and
                // widened by 6° each side, so the swing sweeps from +80° to −80° of this angle.
                float a = Mth.wrapDegrees((float) (Mth.atan2(off.z, off.x) * 57.2957763671875) - 90 - yBodyRot);
                float lo = Math.min(-from, -to) - 6;
                float hi = Math.max(-from, -to) + 6;
                // An invulnerableTime above 10 means the entity was hurt within the last few
                // ticks, so neighbouring slices do not hit it again.
                if (a < lo || a > hi || hit.invulnerableTime > 10) {
                    continue;
                }
                hit.hurt(damageSources().mobAttack(this), 26);
                Vec3 kd = right().scale(-1);
                // Knockback mixes 1.2 outward with 1.6 against the body's right, throwing victims
                // along the swing.
                kd = off.multiply(1, 0, 1).normalize().scale(1.2).add(kd.scale(1.6));
                hit.push(kd.x, 0.9, kd.z);
                hit.syncVelocity = true;
            }
            // Dust points every 3 blocks on the slice's leading edge. The d % 6 == 1 test holds
            // for 13, 19, 25, 31 and 37, adding embers to every second point.
            for (double d = 13; d <= 42; d += 3) {
                double ang = Math.toRadians(yBodyRot - from);
                Vec3 at = onGround(position().add(-Math.sin(ang) * d, 1, Math.cos(ang) * d)).add(0, 1, 0);
                fx(s, new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        at.x, at.y, at.z, 6, 1, 0.5, 1, 0.3);
                if (d % 6 == 1) {
                    fx(s, EMBER, at.x, at.y + 1.5, at.z, 3, 1, 1, 1, 0);
                }
            }
            // Two swing sounds: at the start of the arc and halfway across.
            if (t == 26 || t == 26 + 7) {
                playSound(AosoSounds.FALKRETH_SWING.get(), 8F, 0.45F);
            }
        }
        if (t == 26 + 14) {
            level().broadcastEntityEvent(this, EVENT_QUAKE);
        }
        if (t >= SWEEP_TICKS) {
            setState(HUNT);
        }
    }

    private void gazeTick(@Nullable LivingEntity prey) {
        int t = stateTicks;
        ServerLevel s = (ServerLevel) level();
        Vec3 eyes = eyesPos();
        // During the charge, embers spawn within 5 blocks of the eyes. Count 0 makes sendParticles
        // treat the offsets as velocity, 0.12 of the way back to the eyes.
        if (t < GAZE_CHARGE && t % 2 == 0) {
            for (int i = 0; i < 6; i++) {
                Vec3 p = eyes.add((random.nextDouble() - 0.5) * 10,
                        (random.nextDouble() - 0.5) * 10, (random.nextDouble() - 0.5) * 10);
                Vec3 v = eyes.subtract(p).scale(0.12);
                fx(s, EMBER, p.x, p.y, p.z, 0, v.x, v.y, v.z, 1);
            }
        }
        if (t == GAZE_CHARGE) {
            playSound(AosoSounds.FALKRETH_GAZE.get(), 9F, 0.75F);
        }
        if (t >= GAZE_CHARGE && t < GAZE_CHARGE + 32 && gazeFrom != null && gazeTo != null) {
            // The focus moves from gazeFrom to gazeTo over 32 ticks and is re-grounded each tick,
            // so it follows the terrain.
            Vec3 focus = onGround(gazeFrom.lerp(gazeTo, (t - GAZE_CHARGE) / 32.0));
            Vec3 ray = focus.subtract(eyes);
            double len = ray.length();
            ray = ray.normalize();
            // Beam dots every 1.6 blocks, starting 3 blocks out from the eyes.
            for (double d = 3; d < len; d += 1.6) { // beam from the eyes to the ground
                Vec3 p = eyes.add(ray.scale(d));
                fx(s, EMBER_S, p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0);
            }
            fx(s, ParticleTypes.FLAME, focus.x, focus.y + 0.3, focus.z, 14, 1.5, 0.3, 1.5, 0.05);
            fx(s, ParticleTypes.LAVA, focus.x, focus.y + 0.3, focus.z, 2, 1, 0.1, 1, 0);
            fx(s, ParticleTypes.LARGE_SMOKE, focus.x, focus.y + 1, focus.z, 3, 1, 0.5, 1, 0.02);
            // Any entity within 3.5 blocks of the focus takes 5 magic damage, is set on fire for 4
            // seconds and gets Condemned for 100 ticks.
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(focus, focus).inflate(3.5, 4, 3.5), this::hittable)) {
                if (hit.position().subtract(focus).horizontalDistance() > 3.5) {
                    continue;
                }
                hit.hurt(damageSources().indirectMagic(this, this), 5);
                hit.igniteForSeconds(4);
                hit.addEffect(new MobEffectInstance(AosoEffects.CONDEMNED, 100), this);
            }
        }
        if (t >= GAZE_TICKS) {
            setState(HUNT);
        }
    }

    // --- March, verdict2, roar and leap ---

    /** MARCH cooldown. */
    private int marchCd = 120;

    @Override
    protected Poise.Config poiseConfig() {
        Poise.Config c = new Poise.Config().parries(99).broken(110).enrage(0);
        c.brokenHarm = 1.8F;
        return c;
    }

    /**
     * Clearing the mark frees the mace at once, because maceAt only pins it while a mark is set.
     */
    @Override
    public void onReel(int tier) {
        // a poise break cancels the current attack, except in the cage
        // scene or while idle
        byte s = getState();
        if (s != CAGE_OPEN && s != IDLE) {
            mark = null;
            setState(HUNT);
        }
        // Tier 2 adds a hurt roar, a big quake and the broken hint.
        if (tier == 2) {
            playSound(AosoSounds.FALKRETH_HURT.get(), 10F, 0.5F);
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
            tellNear("aoso.falkreth.broken");
        }
    }

    @Override
    public boolean mayRage() {
        return false;
    }

    /** Three stomping strides forward, alternating feet; each footfall
     *  lands with a shockwave. */
    private void marchTick(@Nullable LivingEntity prey) {
        // Three cycles of 24 ticks, then HUNT at MARCH_TICKS. Each cycle glints at tick 2, strides
        // 0.35 per tick from ticks 4 to 13 (3.5 blocks), and lands at tick 14.
        int t = stateTicks;
        ServerLevel s = (ServerLevel) level();
        int cycle = t / 24;
        int ct = t % 24;
        if (cycle < 3) {
            // Starts from the synched stomp side and alternates. With side 0, the cycles land
            // right, left, right.
            int side = (cycle + stompSide()) % 2; // alternate feet
            if (ct == 2) {
                playSound(AosoSounds.FALKRETH_LEAP.get(), 4F, 0.55F);
                poise().glint(onGround(parts[FOOT_R + side].position()).add(0, 3, 0), true, 16);
            }
            if (ct >= 4 && ct < 14) {
                // stride forward before the foot lands
                Vec3 fwd = fwd();
                setPos(getX() + fwd.x * 0.35, getY(), getZ() + fwd.z * 0.35);
            }
            if (ct == 14) {
                Vec3 at = onGround(parts[FOOT_R + side].position());
                for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(7, 6, 7), this::hittable)) {
                    Vec3 off = hit.position().subtract(at);
                    double horizontal = off.horizontalDistance();
                    if (horizontal > 7) {
                        continue;
                    }
                    // Damage is 16 minus the horizontal distance, within 7 blocks of the foot.
                    hit.hurt(damageSources().mobAttack(this), 16f - (float) horizontal);
                    Vec3 kd = off.multiply(1, 0, 1);
                    kd = kd.lengthSqr() < 1.0E-4 ? fwd() : kd.normalize();
                    hit.push(kd.x * 1.4, 0.9, kd.z * 1.4);
                    hit.syncVelocity = true;
                }
                Shockwave.startMob(s, at, this, 14, 1.1, 9f, 4f, 0.8, 0.8, false);
                impactSounds(s, at, 0.6F);
                burst(s, at, 1.8);
                level().broadcastEntityEvent(this, EVENT_QUAKE);
            }
        }
        if (t >= MARCH_TICKS) setState(HUNT);
    }

    /**
     * Two hammer falls: the first on the marked spot, then the boss turns
     * toward the prey and marks a second spot for the next fall.
     */
    private void verdict2Tick(@Nullable LivingEntity prey) {
        int t = stateTicks;
        ServerLevel s = (ServerLevel) level();
        if (mark == null) {
            setState(HUNT);
            return;
        }
        // The sigil shows before the first fall and again between the pull-free and the second
        // fall.
        if ((t < V2_HIT1 || t > V2_FREE1 && t < V2_HIT2) && t % 2 == 0) {
            sigil(s, mark, 10);
        }
        // Glints 14 ticks before each fall, at 36 and 76.
        if (t == 22 || t == 62) {
            poise().glint(mark.add(0, 4, 0), true, 20);
        }
        if (t == V2_HIT1 || t == V2_HIT2) {
            Vec3 at = mark;
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(10, 8, 10), this::hittable)) {
                double dist = hit.position().subtract(at).horizontalDistance();
                if (dist > 10) continue;
                // Damage is 30 minus 1.5 per block, within 10 blocks, plus Condemned for 300
                // ticks.
                hit.hurt(damageSources().mobAttack(this), 30f - (float) dist * 1.5F);
                hit.addEffect(new MobEffectInstance(AosoEffects.CONDEMNED, 300), this);
                Vec3 kd = hit.position().subtract(at).multiply(1, 0, 1);
                kd = kd.lengthSqr() < 1.0E-4 ? fwd() : kd.normalize();
                hit.push(kd.x * 1.8, 1.3, kd.z * 1.8);
                hit.syncVelocity = true;
            }
            Shockwave.startMob(s, at, this, 30, 1.4, 13f, 6f, 1.0, 1.0, true);
            impactSounds(s, at, 1F);
            burst(s, at, 4);
            fx(s, ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1, at.z, 2, 2, 0.5, 2, 0);
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
        }
        if (t == V2_FREE1) {
            // re-aim at the foe for the second fall
            playSound(AosoSounds.FALKRETH_HAMMER_CHARGE.get(), 8F, 0.5F);
            // Falls back to a fresh lookup, and failing that to a point 30 ahead.
            LivingEntity target = prey != null ? prey : preyEntity();
            Vec3 to = (target != null ? target.position() : local(0, 0, 30))
                    .subtract(position()).multiply(1, 0, 1);
            // The second mark lies 16 to 40 blocks out along the flat direction. Prey 50 away
            // gives 40; prey 5 away gives 16.
            double reach = Mth.clamp(to.length(), 16, 40);
            Vec3 dir = to.lengthSqr() < 1.0E-4 ? fwd() : to.normalize();
            // The body snaps to face the new mark with no gradual turn.
            float yaw = (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875) - 90;
            setYRot(yaw);
            yHeadRot = yaw;
            yBodyRot = yaw;
            mark = onGround(position().add(dir.scale(reach)));
        }
        if (t >= VERDICT2_TICKS) {
            mark = null;
            setState(HUNT);
        }
    }

    /**
     * The roar: knocks back everything within 34 blocks, hurts it a little,
     * slows it and applies Condemned.
     */
    private void roarTick() {
        int t = stateTicks;
        // A single pulse at tick 10 reaches everything within 34 blocks horizontally.
        if (t == 10 && level() instanceof ServerLevel s) {
            playSound(AosoSounds.FALKRETH_ROAR.get(), 10F, 0.75F);
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(34, 20, 34), this::hittable)) {
                Vec3 off = hit.position().subtract(position()).multiply(1, 0, 1);
                double dist = off.length();
                if (dist > 34) continue;
                Vec3 kd = off.lengthSqr() < 1.0E-4 ? fwd() : off.normalize();
                // Knockback shrinks with distance: 3.2 at the body, 3.2 × 0.15 = 0.48 at 34
                // blocks.
                double f = 3.2 * (1 - dist / 40);
                hit.push(kd.x * f, 0.9, kd.z * f);
                hit.syncVelocity = true;
                hit.hurt(damageSources().mobAttack(this), 6);
                // Slowness amplifier 2 for 80 ticks, and Condemned for 160.
                hit.addEffect(new MobEffectInstance(
                        MobEffects.SLOWNESS, 80, 2), this);
                hit.addEffect(new MobEffectInstance(AosoEffects.CONDEMNED, 160), this);
            }
            // a sonic boom at the mouth and a ring of clouds on the ground
            Vec3 mouth = local(0, 55, 4);
            fx(s, ParticleTypes.SONIC_BOOM, mouth.x, mouth.y, mouth.z, 1, 0, 0, 0, 0);
            // Twenty-four cloud puffs spaced π/12 apart on a 14-block circle.
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI / 12;
                Vec3 p = position().add(Math.cos(a) * 14, 1, Math.sin(a) * 14);
                fx(s, ParticleTypes.CLOUD, p.x, p.y, p.z, 4, 1, 0.3, 1, 0.3);
            }
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
        }
        if (t >= ROAR_TICKS) setState(HUNT);
    }

    /**
     * The leap: the boss jumps part of the way toward the prey and lands
     * with a large shockwave.
     */
    private void leapTick(@Nullable LivingEntity prey) {
        int t = stateTicks;
        ServerLevel s = (ServerLevel) level();
        if (t == 2) {
            playSound(AosoSounds.FALKRETH_ROAR.get(), 8F, 0.9F);
        }
        // Take-off at LEAP_UP. The mark is 35% of the way to the prey; without prey no new mark is
        // set.
        if (t == LEAP_UP && level() instanceof ServerLevel) {
            playSound(AosoSounds.FALKRETH_LEAP.get(), 8F, 0.45F);
            burst(s, position(), 2.5);
            // aim part of the way toward the prey
            if (prey != null) {
                mark = onGround(position().lerp(prey.position(), 0.35));
            }
        }
        if (t > LEAP_UP && t <= LEAP_DOWN) {
            // arc up and glide toward the mark
            double arc = (t - LEAP_UP) / (double) (LEAP_DOWN - LEAP_UP);
            double lift = 8 * Math.sin(arc * Math.PI);
            Vec3 at = position();
            // No mark means no horizontal movement, just a hop in place.
            Vec3 aim = mark != null ? mark : at;
            double nx = Mth.lerp(0.08, at.x, aim.x);
            double nz = Mth.lerp(0.08, at.z, aim.z);
            setPos(nx, groundY(new Vec3(nx, at.y, nz)) + lift, nz);
        }
        if (t == LEAP_DOWN) {
            Vec3 at = position();
            // The landing deals 24 minus the distance within 12 blocks and throws victims straight
            // up.
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(12, 8, 12), this::hittable)) {
                double dist = hit.position().subtract(at).horizontalDistance();
                if (dist > 12) continue;
                hit.hurt(damageSources().mobAttack(this), 24f - (float) dist);
                hit.push(0, 1.4, 0);
                hit.syncVelocity = true;
            }
            Shockwave.startMob(s, at, this, 52, 1.6, 16f, 7f, 1.1, 0.9, true);
            impactSounds(s, at, 1F);
            burst(s, at, 5);
            fx(s, ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1, at.z, 4, 6, 0.5, 6, 0);
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
            mark = null;
        }
        if (t >= LEAP_TICKS) setState(HUNT);
    }

    private void embersTick(@Nullable LivingEntity prey) {
        int t = stateTicks;
        if (t == 6) {
            playSound(AosoSounds.FALKRETH_ROAR.get(), 8F, 1.1F);
        }
        // Ticks 14 to 62 on even ticks schedule 25 embers, each landing 22 ticks later. With no
        // prey, none are scheduled.
        if (prey != null && t >= 14 && t <= 62 && t % 2 == 0) {
            // every fourth ember lands where the prey is heading, the rest
            // scatter around it
            Vec3 target = (t - 14) / 2 % 4 == 0
                    ? prey.position().add(prey.getDeltaMovement().multiply(1, 0, 1)
                    .scale(14))
                    : prey.position().add((random.nextDouble() - 0.5) * 50, 0,
                    (random.nextDouble() - 0.5) * 50);
            embers.add(new Ember(onGround(target), level().getGameTime() + 22));
        }
        if (t >= EMBERS_TICKS) {
            setState(HUNT);
        }
    }

    /**
     * Runs every server tick, including while reeling, until the list is empty. The iterator lets
     * landed embers be removed during the loop.
     */
    private void tickEmbers() {
        if (embers.isEmpty() || !(level() instanceof ServerLevel s)) {
            return;
        }
        long now = s.getGameTime();
        var iterator = embers.iterator();
        while (iterator.hasNext()) {
            Ember em = iterator.next();
            Vec3 at = em.at();
            long left = em.when() - now;
            if (left > 0) {
                // On even game ticks, a 3-block ring of twelve markers shows where the ember will
                // land.
                if (now % 2 == 0) {
                    // warning ring around the landing spot
                    for (int i = 0; i < 12; i++) {
                        double a = i * Math.PI / 6;
                        fx(s, EMBER_S, at.x + Math.cos(a) * 3, at.y + 0.1, at.z + Math.sin(a) * 3,
                                1, 0, 0, 0, 0);
                    }
                }
                // The falling flame sits 3 blocks up per tick left: 66 up just after scheduling,
                // dropping to the ground at impact.
                fx(s, ParticleTypes.FLAME, at.x, at.y + left * 3, at.z, 6, 0.5, 0.5, 0.5, 0);
                fx(s, ParticleTypes.LARGE_SMOKE, at.x, at.y + left * 3 + 2, at.z,
                        2, 0.4, 0.5, 0.4, 0);
                continue;
            }
            iterator.remove();
            s.playSound(null, at.x, at.y, at.z, AosoSounds.FALKRETH_EMBER.get(),
                    SoundSource.HOSTILE, 4F, 0.6F + random.nextFloat() * 0.3F);
            fx(s, ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 3, 1.5, 0.5, 1.5, 0);
            fx(s, ParticleTypes.LAVA, at.x, at.y + 0.2, at.z, 12, 1.5, 0.2, 1.5, 0);
            fx(s, ParticleTypes.FLAME, at.x, at.y + 0.5, at.z, 30, 2, 1, 2, 0.06);
            // Detonation deals 10 magic damage within 3.5 blocks and sets victims on fire for 4
            // seconds.
            for (LivingEntity hit : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(3.5, 3, 3.5), this::hittable)) {
                if (hit.position().subtract(at).horizontalDistance() > 3.5) {
                    continue;
                }
                hit.hurt(damageSources().indirectMagic(this, this), 10);
                hit.igniteForSeconds(4);
            }
        }
    }

    private void sigil(ServerLevel s, Vec3 at, double radius) {
        // Forty-eight ring points, turning 0.03 radians per tick, plus a cross of 17 points on
        // each axis spaced radius/9 apart, so the cross reaches 8/9 of the radius.
        int points = 48;
        double spin = tickCount * 0.03;
        for (int i = 0; i < points; i++) {
            double a = spin + i * Math.PI * 2 / points;
            fx(s, EMBER, at.x + Math.cos(a) * radius, at.y + 0.2, at.z + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
        for (int i = -8; i <= 8; i++) {
            double o = i * radius / 9;
            fx(s, EMBER, at.x + o, at.y + 0.2, at.z, 1, 0, 0, 0, 0);
            fx(s, EMBER, at.x, at.y + 0.2, at.z + o, 1, 0, 0, 0, 0);
        }
        if (tickCount % 4 == 0) {
            fx(s, ParticleTypes.FLAME, at.x, at.y + 0.2, at.z, 20, radius * 0.5, 0.1, radius * 0.5, 0.01);
        }
    }

    private BlockState groundState() {
        // Samples the block half a block under the feet; air is replaced with blackstone so block
        // particles always have a texture.
        BlockState state = level().getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));
        return state.isAir() ? Blocks.BLACKSTONE.defaultBlockState() : state;
    }

    /**
     * Four layered sounds, all scaled by the volume factor.
     */
    private void impactSounds(ServerLevel s, Vec3 at, float volume) {
        s.playSound(null, at.x, at.y, at.z, AosoSounds.FALKRETH_HAMMER_VERDICT.get(),
                SoundSource.HOSTILE, 8F * volume, 0.5F);
        s.playSound(null, at.x, at.y, at.z, AosoSounds.FALKRETH_HAMMER_QUAKE.get(),
                SoundSource.HOSTILE, 8F * volume, 0.55F);
        s.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE,
                6F * volume, 0.4F);
        s.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 5F * volume, 0.5F);
    }

    private void burst(ServerLevel s, Vec3 at, double size) {
        // Debris uses the first ground block found at most 4 below the spot, or blackstone if none
        // is found.
        BlockPos pos = Shockwave.groundBelow(s, at.x, at.y + 1, at.z, 4);
        BlockState state = pos == null ? Blocks.BLACKSTONE.defaultBlockState() : s.getBlockState(pos);
        // Counts scale with size: size 4 gives 360 debris, 120 embers and 32 smoke.
        fx(s, new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, at.y + 0.5, at.z, (int) (90 * size),
                2 * size, 0.6 * size, 2 * size, 0.6);
        fx(s, EMBER, at.x, at.y + 1, at.z, (int) (30 * size), 2 * size, 1 * size, 2 * size, 0);
        fx(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.5, at.z, (int) (8 * size), 2 * size, 0.3,
                2 * size, 0.05);
    }

    /** Forced particles for every player within 220 blocks. */
    private void fx(ServerLevel s, ParticleOptions options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : s.players()) {
            // The force flag sends each particle packet past the client's normal distance limit,
            // which is why every player within 220 is addressed one by one.
            if (p.distanceToSqr(x, y, z) < 220 * 220) {
                s.sendParticles(p, options, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    // --- Phase two: the cage ---

    private void startCage() {
        // Pending embers and any mark are dropped so no attack lands during the scene, and the
        // body turns to face the prey once before its yaw is locked.
        embers.clear();
        mark = null;
        LivingEntity prey = preyEntity();
        if (prey != null) {
            faceCine(prey);
        }
        // Yaw is stored here so cageTick can hold it still for the whole scene.
        holdYaw = getYRot();
        setState(CAGE_OPEN);
        Cutscenes.scene(this, "falkreth_phase2", 180, 170);
        playSound(AosoSounds.FALKRETH_HURT.get(), 8F, 0.5F);
    }

    private void cageTick() {
        // Re-applied every tick, so no other turning takes effect during the scene.
        setYRot(holdYaw);
        yBodyRot = yHeadRot = holdYaw;
        int t = stateTicks;
        ServerLevel s = (ServerLevel) level();
        if (t == 20) {
            impactSounds(s, position(), 0.6F);
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
        }
        if (t == 30) {
            playSound(AosoSounds.FALKRETH_ROAR.get(), 10F, 0.65F);
        }
        if (t == 60) {
            playSound(AosoSounds.FALKRETH_CAGE_OPEN.get(), 8F, 0.6F);
        }
        // The cage flag is set here, 3.6 seconds in. The heart becomes hittable, and the part
        // multipliers switch to their open values.
        if (t == OPEN_AT) {
            entityData.set(DATA_OPEN, true);
            Vec3 h = heartPos();
            fx(s, EMBER, h.x, h.y, h.z, 120, 3, 3, 3, 0.4);
            fx(s, ParticleTypes.FLAME, h.x, h.y, h.z, 60, 2, 2, 2, 0.2);
        }
        if (t == OPEN_AT + 32) {
            playSound(AosoSounds.FALKRETH_CHILD.get(), 4F, 0.9F);
        }
        if (t > OPEN_AT && t % 3 == 0) {
            Vec3 h = heartPos();
            fx(s, EMBER, h.x, h.y, h.z, 4, 1.5, 1.5, 1.5, 0.05);
        }
        // Back to HUNT with embers ready in 60 ticks, leap in 140, and stomp at once.
        if (t >= CAGE_TICKS) {
            setState(HUNT);
            embersCd = 60;
            leapCd = 140;
            stompCd = 0;
        }
    }

    /**
     * Damage routed from a body part. Each part scales the hit; once the
     * cage is open only the heart takes full damage, behind a short shield
     * after each heart hit. Once fallen, only a heart strike finishes it.
     */
    boolean hurtPart(FalkrethPart part, DamageSource source, float amount) {
        // Damage is resolved only on the server.
        if (level().isClientSide()) {
            return false;
        }
        int index = part.index;
        // Once fallen: only the heart counts, and only after 40 ticks of FALLEN, which is before
        // the body finishes falling at FALL_TICKS. Any other hit just sends the hint.
        if (getState() == FALLEN || fell()) {
            if (isDeadOrDying() || finishing) {
                return false;
            }
            if (index == HEART && stateTicks >= 40) {
                finish(source);
                return true;
            }
            message(source, "aoso.falkreth.strike_heart");
            return false;
        }
        boolean open = isOpen();
        float mult;
        boolean heart = false;
        // A closed heart ignores hits. An open one takes triple damage, or 15% while shielded.
        if (index == HEART) {
            if (!open) {
                return false;
            }
            if (shieldLeft > 0) {
                mult = 0.15F;
                message(source, "aoso.falkreth.shielded");
            } else {
                mult = 3F;
                heart = true;
            }
        } else if (index == MACE) {
            // Full mace damage only while it is pinned in the ground: 2× closed, 1.5× open, and
            // 0.5× otherwise. Player hits in that window also wear poise by 0.09.
            boolean gated = (getState() == SLAM && stateTicks >= SLAM_HIT && stateTicks < SLAM_FREE)
                    || (getState() == VERDICT2 && ((stateTicks >= V2_HIT1 && stateTicks < V2_FREE1)
                    || (stateTicks >= V2_HIT2 && stateTicks < V2_FREE2)));
            mult = gated ? (open ? 1.5F : 2F) : 0.5F;
            if (gated && source.getEntity() instanceof Player) {
                poise().wear(0.09F);
            }
        } else if (index <= SHIN_L) {
            mult = open ? 0.4F : 1F;
            if (source.getEntity() instanceof Player && source.getDirectEntity() == source.getEntity()) {
                poise().wear(0.012F);
            }
        } else {
            // All other body parts take full damage closed and 0.2× open.
            mult = open ? 0.2F : 1F;
        }
        if (open && !heart && index != MACE) {
            message(source, "aoso.falkreth.only_heart");
        }
        // The result is scaled again inside hurtScaled. An unshielded heart hit of 10 becomes 30,
        // then 30/9 ≈ 3.33 health, which the bar shows as 30.
        boolean hit = hurtScaled(source, amount * mult);
        // Heart effects, the shield and the stagger only follow a hit that actually landed. A hit
        // during the cage scene returns false and triggers none of them.
        if (hit && heart && level() instanceof ServerLevel s) {
            Vec3 h = heartPos();
            fx(s, EMBER, h.x, h.y, h.z, 50, 1.2, 1.2, 1.2, 0.25);
            fx(s, ParticleTypes.FLAME, h.x, h.y, h.z, 20, 0.8, 0.8, 0.8, 0.08);
            playSound(AosoSounds.FALKRETH_HEART.get(), 6F, 1F);
            playSound(AosoSounds.FALKRETH_CHILD.get(),
                    4F, 1.0F + random.nextFloat() * 0.15F);
            shieldLeft = SHIELD_TICKS;
            level().broadcastEntityEvent(this, EVENT_SHIELD);
            byte state = getState();
            // Only HUNT, GAZE, SWEEP or EMBERS can be interrupted by a stagger, and then at most
            // once per staggerCd window.
            if (staggerCd == 0 && isAlive() && (state == HUNT || state == GAZE || state == SWEEP || state == EMBERS)) {
                staggerCd = 120;
                setState(STAGGER);
                playSound(AosoSounds.FALKRETH_HURT.get(), 8F, 0.6F);
            }
        }
        if (hit && index == MACE && level() instanceof ServerLevel s) {
            Vec3 m = maceAt();
            fx(s, EMBER, m.x, m.y + 2, m.z, 20, 1.5, 1.5, 1.5, 0.1);
        }
        return hit;
    }

    /** Action-bar hint to the attacking player, rate-limited. */
    private void message(DamageSource source, String key) {
        // A single limiter shared by all players, so only one hint is sent every 200 ticks whoever
        // is attacking.
        if (source.getEntity() instanceof ServerPlayer player && scratchMsg == 0) {
            scratchMsg = 200;
            player.sendOverlayMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
    }

    /** Applies damage after the part scaling, then the global damage scale. */
    private boolean hurtScaled(DamageSource source, float amount) {
        // Damage that bypasses invulnerability skips the intro and cage immunity and the scaling.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer((ServerLevel) level(), source, amount);
        }
        if (inIntro() || getState() == CAGE_OPEN) {
            return false;
        }
        // A non-creative attacker becomes prey if none is set, and wakes an idle boss.
        if (source.getEntity() instanceof Player player && !player.isCreative()) {
            if (this.prey == null) {
                this.prey = player.getUUID();
            }
            if (getState() == IDLE) {
                wantIntro(player);
                setState(HUNT);
            }
        }
        // Every hit is cut to a ninth. Crossing half health with the cage closed starts the cage
        // scene.
        boolean hit = super.hurtServer((ServerLevel) level(), source, amount * DAMAGE_SCALE);
        if (hit && !isOpen() && isAlive() && getHealth() <= getMaxHealth() * 0.5F) {
            startCage();
        }
        return hit;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Covers damage aimed at the main entity rather than a part: 20% once open, none once
        // fallen, then the same ninth in hurtScaled.
        if (level().isClientSide()) {
            return false;
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        if (fell()) {
            return false;
        }
        return hurtScaled(source, amount * (isOpen() ? 0.2F : 1F));
    }

    /**
     * At zero health with the cage closed, the cage opens at half health
     * instead; with it open, the boss falls. Only the finishing strike or
     * damage that bypasses invulnerability really kills it.
     */
    @Override
    public void die(DamageSource source) {
        // First lethal blow with the cage closed: health is reset to half and the cage opens
        // instead of death.
        if (!level().isClientSide() && !isOpen()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            setHealth(getMaxHealth() * 0.5F);
            startCage();
            return;
        }
        // Lethal blow with the cage open: health is held at 1 and the body falls. Only finish or
        // bypassing damage reaches the real death below.
        if (!level().isClientSide() && !finishing
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            setHealth(1);
            if (!fell()) {
                fall();
            }
            return;
        }
        // Real death: pending embers are dropped, the altar is told, the bar is emptied, and a
        // player killer gets every remaining criterion of the advancement.
        embers.clear();
        super.die(source);
        if (level() instanceof ServerLevel s) {
            SealAltarBlockEntity.bossDied(s, this);
        }
        bossBar.setProgress(0);
        bossBar.clear();
        if (source.getEntity() instanceof ServerPlayer murderer) {
            award(murderer, "korz/third_ring");
        }
    }

    private void fall() {
        // Sets both flags, so the heart counts as exposed and every other part goes inactive
        // through partActive.
        entityData.set(DATA_FELL, true);
        entityData.set(DATA_OPEN, true);
        setState(FALLEN);
        embers.clear();
        mark = null;
        shieldLeft = 0;
        getNavigation().stop();
        playSound(AosoSounds.FALKRETH_HURT.get(), 10F, 0.4F);
        if (level() instanceof ServerLevel s) {
            // A one-time chat notice to players within 200 blocks.
            for (ServerPlayer p : s.getPlayers(pl -> pl.distanceToSqr(this) < 200 * 200)) {
                p.sendSystemMessage(Component.translatable("aoso.falkreth.fallen")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }
    }

    private void fallenTick() {
        if (!(level() instanceof ServerLevel s)) return;
        int t = stateTicks;
        if (t == 2) playSound(AosoSounds.FALKRETH_ROAR.get(), 10F, 0.5F);
        // At touchdown, 13 bursts every 5 blocks along the backward line, up to 60 blocks, with
        // impact sounds on every third one.
        if (t == FALL_TICKS) {
            // the body hits the ground — dust and impacts along its length
            level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
            Vec3 dir = fwd().scale(-1);
            for (int seg = 0; seg <= 12; seg++) {
                Vec3 at = position().add(dir.scale(seg * 5.0));
                burst(s, at, 1.4);
                if (seg % 3 == 0) impactSounds(s, at, 0.7F);
            }
        }
        if (t > FALL_TICKS && t % 30 == 0) {
            playSound(AosoSounds.FALKRETH_HEART.get(), 7F, 0.6F);
        }
        if (t > FALL_TICKS && t % 4 == 0) {
            Vec3 h = heartPos();
            fx(s, EMBER, h.x, h.y + 1, h.z, 6, 1.4, 1, 1.4, 0.04);
        }
        // remind nearby players to strike the heart
        if (t == FALL_TICKS + 40 || t > FALL_TICKS && t % 400 == 0) {
            for (ServerPlayer p : s.getPlayers(pl -> pl.distanceToSqr(this) < 120 * 120)) {
                p.sendOverlayMessage(Component.translatable("aoso.falkreth.strike_heart")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** The finishing strike on the fallen heart. */
    private void finish(DamageSource source) {
        if (finishing) return;
        finishing = true;
        // The player is recorded as attacker for 100 ticks, so the death counts as player-caused.
        if (source.getEntity() instanceof Player p) setLastHurtByPlayer(p, 100);
        if (level() instanceof ServerLevel s) {
            Vec3 h = heartPos();
            fx(s, ColorParticleOption.create(ParticleTypes.FLASH, -1), h.x, h.y, h.z, 3, 0.5, 0.5, 0.5, 0);
            fx(s, ParticleTypes.END_ROD, h.x, h.y, h.z, 60, 1.5, 1.5, 1.5, 0.25);
            fx(s, EMBER, h.x, h.y, h.z, 80, 2, 2, 2, 0.3);
        }
        playSound(AosoSounds.FALKRETH_HEART.get(), 10F, 1.3F);
        playSound(AosoSounds.FALKRETH_CHILD.get(), 6F, 0.8F);
        // finishing is already true, so die takes the real-death branch.
        setHealth(0);
        die(source);
    }

    @Override
    protected int deathTicks() {
        // A fallen death runs the shorter vapor timeline.
        return fell() ? VAPOR_TICKS : DEATH_TICKS;
    }

    @Override
    protected void faceCine(Entity entity) {
        // Once fallen, the cinematic keeps its current yaw instead of turning toward the entity.
        if (fell()) holdCineYaw();
        else super.faceCine(entity);
    }

    @Override
    protected Vec3 deathCineFacing() {
        // Fallen: a point 12 ahead of the body; standing: null, which leaves the choice to the
        // superclass.
        return fell() ? position().add(fwd().scale(12)) : null;
    }

    @Override
    protected String deathCutscene() {
        // Fallen deaths use the vapor cutscene; standing deaths keep the superclass one.
        return fell() ? "falkreth_vapor" : super.deathCutscene();
    }

    /** Steam, smoke and ash rising along the fallen body as it dies. */
    private void vaporTick(ServerLevel s, int t) {
        Vec3 back = fwd().scale(-1);
        Vec3 right = right();
        if (t == 1) {
            s.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.LAVA_EXTINGUISH, SoundSource.HOSTILE, 8F, 0.5F);
            playSound(AosoSounds.FALKRETH_DEATH.get(), 10F, 0.8F);
        }
        if (t % 10 == 0 && t < 90) {
            s.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 6F, 0.4F + t / 200F);
        }
        if (t < 100) {
            for (int i = 0; i < 22; i++) {
                // Spread along the body grows over 40 ticks: at tick 0 every puff is 40 back, and
                // from tick 40 puffs range about 21.7 ahead to 40.3 back.
                double d = (random.nextDouble() - 0.35) * 62
                        * Math.min(1, t / 40F) + 40 * (1 - Math.min(1, t / 40F));
                double w = (random.nextDouble() - 0.5) * 18;
                Vec3 at = position().add(back.scale(d)).add(right.scale(w))
                        .add(0, 1 + random.nextDouble() * 7, 0);
                // Count 0 sends the offsets as velocity, so the clouds rise straight up.
                fx(s, ParticleTypes.CLOUD, at.x, at.y, at.z,
                        0, 0, 1, 0, 0.06 + random.nextDouble() * 0.12);
                if (i % 2 == 0) {
                    fx(s, ParticleTypes.WHITE_SMOKE, at.x, at.y, at.z,
                            3, 1.2, 0.8, 1.2, 0.03);
                }
                if (i % 3 == 0) {
                    fx(s, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, at.x, at.y, at.z,
                            0, 0, 1, 0, 0.08 + random.nextDouble() * 0.06);
                }
                if (i % 4 == 0) {
                    fx(s, ParticleTypes.WHITE_ASH, at.x, at.y, at.z, 3, 1, 1, 1, 0.02);
                }
                if (i % 6 == 0 && t < 50) {
                    fx(s, EMBER, at.x, at.y, at.z, 1, 0.5, 0.5, 0.5, 0.06);
                }
            }
            if (t % 3 == 0) {
                Vec3 h = heartPos();
                fx(s, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, h.x, h.y + 1, h.z,
                        0, 0, 1, 0, 0.18);
                fx(s, ParticleTypes.CLOUD, h.x, h.y + 1, h.z, 6, 1.5, 0.5, 1.5, 0.08);
            }
        }
    }

    @Override
    protected void deathTick(int t) {
        // Parts keep following the kneel and fall while the death plays out.
        placeParts();
        if (!(level() instanceof ServerLevel s)) return;
        if (fell()) {
            vaporTick(s, t);
            return;
        }
        if (t == 4) playSound(AosoSounds.FALKRETH_HURT.get(), 8F, 0.4F);
        // the mace drops to the ground beside the body
        if (t == 16) {
            // The mace lands 13 to the right and 10 ahead of the body.
            Vec3 at = local(13, 0, 10);
            impactSounds(s, at, 0.6F);
            burst(s, at, 2);
            level().broadcastEntityEvent(this, EVENT_QUAKE);
        }
        if (t == 24) level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
        if (t == 30 || t == 62 || t == 100) {
            playSound(AosoSounds.FALKRETH_HEART.get(), 6F, t == 100 ? 0.55F : 0.7F);
        }
        if (t == 76) playSound(AosoSounds.FALKRETH_CHILD.get(), 4F, 0.85F);
        if (t == 150) playSound(AosoSounds.FALKRETH_DEATH.get(), 10F, 0.7F);
        // ash and embers sinking from head height to the ground
        if (t > 150 && t < 208 && t % 2 == 0) {
            // Height drops from 62 to 0 over ticks 150 to 208.
            double rise = 62 * (1 - (t - 150) / 58.0);
            fx(s, ASH, getX(), getY() + rise, getZ(),
                    30, 8, 3, 8, 0.02);
            fx(s, EMBER, getX(), getY() + rise, getZ(), 16, 8, 3, 8, 0.05);
        }
    }

    @Override
    protected void deathEnded(ServerLevel s) {
        if (fell()) {
            // The final cloud bursts 28 blocks behind the fallen body.
            Vec3 gate = position().add(fwd().scale(-28));
            fx(s, ParticleTypes.CLOUD, gate.x, gate.y + 3, gate.z,
                    300, 14, 3, 14, 0.15);
            return;
        }
        fx(s, ASH, getX(), getY() + 1, getZ(), 200, 10, 1, 10, 0.02);
    }

    /** Grants every remaining criterion of the given advancement. */
    private static void award(ServerPlayer player, String path) {
        AdvancementHolder holder = player.getServer().getAdvancements()
                .get(Aoso.id(path));
        // A missing advancement is skipped without error.
        if (holder == null) return;
        var progress = player.getAdvancements()
                .getOrStartProgress(holder);
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(holder, criterion);
        }
    }

    // --- Client ---

    private void clientTick() {
        byte s = getState();
        // The clock sees the synched state every tick.
        clock.tick(s);
        if (s != lastClientState) {
            lastClientState = s;
            clientStateTicks = 0;
        } else {
            clientStateTicks++;
        }
        if (clientShield > 0) {
            clientShield--;
        }
        // While dying, the state timer and shield still advance, but footsteps and ambient
        // particles stop.
        if (deathTime > 0) {
            return; // no footsteps or ambient particles while dying
        }
        // footstep sound, dust and shake each time the walk cycle crosses zero
        float p = walkAnimation.position() * 0.1F;
        if (walkAnimation.speed() > 0.2F) {
            float a = Mth.sin(lastStepPhase);
            float b = Mth.sin(p);
            // Footstep when the sine of the walk phase changes sign between ticks. The foot goes
            // 5.5 to the right when the new sine is negative and 5.5 to the left otherwise, so
            // steps alternate.
            if ((a < 0) != (b < 0)) {
                Vec3 foot = local(b < 0 ? 5.5 : -5.5, 0, 3);
                level().playLocalSound(foot.x, foot.y, foot.z,
                        AosoSounds.FALKRETH_STEP.get(), net.minecraft.sounds.SoundSource.HOSTILE,
                        5F, 0.55F + random.nextFloat() * 0.1F, false);
                for (int i = 0; i < 20; i++) {
                    level().addAlwaysVisibleParticle(
                            new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                            foot.x + (random.nextDouble() - 0.5) * 7, foot.y + 0.3,
                            foot.z + (random.nextDouble() - 0.5) * 7, 0, 0.3, 0);
                }
                shakeHook.accept(0.45F, foot);
            }
        }
        // Saved every tick, even below the speed threshold, so a resumed walk does not trigger a
        // stale step.
        lastStepPhase = p;
        // embers drifting up around the body
        for (int i = 0; i < 2; i++) {
            level().addAlwaysVisibleParticle(EMBER_S,
                    getX() + (random.nextDouble() - 0.5) * 18,
                    getY() + 10 + random.nextDouble() * 48,
                    getZ() + (random.nextDouble() - 0.5) * 18,
                    0, 0.08, 0);
        }
        if (isOpen()) {
            Vec3 h = heartPos();
            level().addAlwaysVisibleParticle(EMBER,
                    h.x + (random.nextDouble() - 0.5) * 3, h.y + (random.nextDouble() - 0.5) * 3,
                    h.z + (random.nextDouble() - 0.5) * 3, 0, 0.06, 0);
        }
    }

    /** The bar shows health scaled up to the boss's displayed total. */
    private void showHealth() {
        // Rounded up, so any health above zero shows at least 1. At 1000 health the bar reads
        // 9000.
        int hp = Mth.ceil(getHealth() / DAMAGE_SCALE);
        if (hp == hpShown) {
            return;
        }
        hpShown = hp;
        bossBar.setName(getDisplayName().copy().append(Component.literal("   ❤ "))
                .append(Component.translatable("aoso.falkreth.hp",
                        String.valueOf(hp), String.valueOf(TRUE_HEALTH))));
    }

    private void updateBossBar() {
        // The bar is hidden during the intro and while IDLE.
        bossBar.update(!inIntro() && getState() != IDLE);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Also dropped for players who stop tracking the boss.
        bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!level().isClientSide()) {
            bossBar.clear();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Forces showHealth to rebuild the bar name with the new name.
        hpShown = -1;
    }

    // --- Sounds ---

    @Override
    protected SoundEvent getAmbientSound() {
        return AosoSounds.FALKRETH_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return AosoSounds.FALKRETH_HURT.get();
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        // Returning null leaves the death sounds to deathTick and vaporTick.
        return null; // the death sequence plays its own sounds
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // footsteps are played in clientTick and footfall
    }

    @Override
    protected float getSoundVolume() {
        return 6F;
    }

    @Override
    public float getVoicePitch() {
        return 0.6F + random.nextFloat() * 0.1F;
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Together with removeWhenFarAway, this keeps the boss from despawning.
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        // Never takes fall damage from leaps or ground following.
        return false;
    }

    // --- Persistence ---

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Only home and the two flags are written. Cooldowns, prey, mark and embers restart from
        // defaults on load.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        if (home != null) {
            tag.put("Home", NbtUtils.writeBlockPos(home));
        }
        tag.putBoolean("Open", isOpen());
        tag.putBoolean("Fell", fell());
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        NbtUtils.readBlockPos(tag, "Home").ifPresent(pos -> this.home = pos);
        entityData.set(DATA_OPEN, tag.getBooleanOr("Open", false));
        entityData.set(DATA_FELL, tag.getBooleanOr("Fell", false));
        // A saved max-health modifier on the base value is reset to MAX_HEALTH.
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getBaseValue() != MAX_HEALTH) {
            hp.setBaseValue(MAX_HEALTH);
        }
        // setState only restarts the timer on a change; a fallen save then jumps past FALL_TICKS,
        // so the heart can be struck at once and the impact is not replayed. A standing save
        // resumes IDLE, with any opened cage still open.
        setState(fell() ? FALLEN : IDLE);
        if (fell()) stateTicks = FALL_TICKS + 1; // fallen stays fallen
        hpShown = -1;
    }

    @Override
    public net.minecraft.sounds.SoundEvent presence() {
        return com.torrolor.saga.registry.AosoSounds.KORZ_PRESENCE_BLOOD.get();
    }

    // === Tuning ===
    public static final double SIGHT = 160;
    /**
     * Timeline constants in ticks, counted from entering each state.
     */
    public static final int INTRO_TICKS = 220;
    public static final int DEATH_TICKS = 220;
    public static final int VAPOR_TICKS = 110;
    public static final int CAGE_TICKS = 180;
    public static final int OPEN_AT = 72;
    public static final int STOMP_TICKS = 34;
    /**
     * The slam lands at 36, the mace stays pinned until 80, and the state ends at 96.
     */
    public static final int SLAM_HIT = 36;
    public static final int SLAM_TICKS = 96;
    public static final int SLAM_FREE = 80;
    public static final int SWEEP_TICKS = 58;
    public static final int GAZE_CHARGE = 30;
    public static final int GAZE_TICKS = 76;
    public static final int EMBERS_TICKS = 80;
    /**
     * The leap takes off at 14, lands at 34, and the state ends at 70.
     */
    public static final int LEAP_UP = 14;
    public static final int LEAP_DOWN = 34;
    public static final int LEAP_TICKS = 70;
    public static final int STAGGER_TICKS = 40;
    /**
     * Length of the heart shield after a full hit, on both server and client.
     */
    public static final int SHIELD_TICKS = 30;
    /**
     * Verdict falls at 36 and 76, each pinned for 16 ticks, and the state ends at 104.
     */
    public static final int V2_HIT1 = 36;
    public static final int V2_FREE1 = 52;
    public static final int V2_HIT2 = 76;
    public static final int V2_FREE2 = 92;
    public static final int VERDICT2_TICKS = 104;
    public static final int ROAR_TICKS = 50;
    public static final int MARCH_TICKS = 78;

    // === Particle palette ===
    static final DustParticleOptions EMBER
            = new DustParticleOptions(Nbt.rgb(new Vector3f(1F, 0.42F, 0.1F)), 3F);
    /**
     * Smaller ember dust for beams, warning rings and ambient drift.
     */
    static final DustParticleOptions EMBER_S
            = new DustParticleOptions(Nbt.rgb(new Vector3f(1F, 0.42F, 0.1F)), 1.4F);
    static final DustParticleOptions ASH
            = new DustParticleOptions(Nbt.rgb(new Vector3f(0.16F, 0.12F, 0.11F)), 4F);

    /** Incoming damage is scaled by this; the bar shows health divided by it. */
    public static final float DAMAGE_SCALE = 1F / 9F;

    /**
     * Distance ahead where slam and the first verdict fall land.
     */
    public static final double SLAM_REACH = 30;

    /**
     * Displayed total: MAX_HEALTH divided by DAMAGE_SCALE, 1000 × 9.
     */
    public static final int TRUE_HEALTH = 9000;

    // === Part rig — { name, width, height, right, y, forward } ===
    private record Spec(String name, float width, float height, double r, double y, double f) {}

    /**
     * Order must match the index constants: right and left pairs sit next to each other so adding
     * stompSide picks the left part. The y values are bottom heights, and placeParts works from
     * these offsets.
     */
    private static final Spec[] SPECS = {
            new Spec("foot_r", 6.5F, 5.5F, 5.5, 0, -0.5),
            new Spec("foot_l", 6.5F, 5.5F, -5.5, 0, -0.5),
            new Spec("shin_r", 5.0F, 10F, 5.5, 5.5, 0.5),
            new Spec("shin_l", 5.0F, 10F, -5.5, 5.5, 0.5),
            new Spec("thigh_r", 7.0F, 10F, 5.2, 15, -1.5),
            new Spec("thigh_l", 7.0F, 10F, -5.2, 15, -1.5),
            new Spec("hips", 13F, 10F, 0, 25, 0),
            new Spec("chest", 10.5F, 14F, 0, 35, -0.5),
            new Spec("shoulder_r", 8F, 9F, 11, 40, 0),
            new Spec("shoulder_l", 8F, 9F, -11, 40, 0),
            new Spec("head", 9F, 11F, 0, 50, 2.5),
            new Spec("heart", 4.5F, 4.5F, 0, 39.35, 4.6),
            new Spec("mace", 8F, 8F, 13, 50, 6),
    };

    /**
     * Indices of the right foot and shin; adding 1 gives the left ones.
     */
    public static final int FOOT_R = 0;
    public static final int FOOT_L = 1;
    public static final int SHIN_R = 2;

}
