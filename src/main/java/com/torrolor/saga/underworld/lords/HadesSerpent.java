/*
 * A multi-part serpent boss whose server-side state machine moves only one point, the head, while
 * the body follows it. Each server tick customServerAiStep counts down cooldowns, picks a target
 * and runs the handler for the current state byte. placeBody then lays the segments along the
 * head's recorded trail, and syncBody copies head and segments into synced data, which the client
 * reads back in tick through readBody for drawing and particles. Both sides then move the hitbox
 * parts onto those points. Hits on parts pass through hurtPart into hurtServer, where poise scales
 * or cancels damage, and the last health point starts the scripted end instead of death.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.AosoBossBar;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.entity.boss.PoiseHolder;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.Legionnaire;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The Hades Serpent. The entity is one point whose position is the head; the {@link #N} visible
 * segments are laid along a trail of where the head has been, sampled at fixed arc length.
 */
public class HadesSerpent extends PathfinderMob implements PoiseHolder {

    /**
     * Feeds createAttributes; secondHalf and lastPart take their thresholds from the max health at
     * runtime, so 1000 gives 600 and 300.
     */
    public static final double MAX_HEALTH = 1000;
    public static final float TRUE_HEALTH = 9000f;
    public static final float DAMAGE_SCALE = 0.11111111f;

    /**
     * Segment count: it sizes SIZE, GAP, DATA_SEG, seg and segO, and the part array holds N + 2
     * boxes.
     */
    public static final int N = 30;
    public static final float SEG_SCALE = 1.7f;
    public static final float KING_SCALE = 1.55f;
    private static final double K = 1.1923076556279109;
    /** Thickness of each segment, from the head back to the tail. */
    public static final float[] SIZE = new float[N];
    /** Distance along the trail from the previous segment (or the head, for segment 0). */
    public static final double[] GAP = new double[N];
    static {
        // Fills both tables in one pass and sums the gaps into LENGTH, the trail distance from the
        // head to the last segment. The first three sizes step down by 0.04 (1.12, 1.08, 1.04),
        // then fall along a power curve to 0.44 at segment 29. Each later gap scales with the mean
        // size of its two neighbours, so GAP[1] = 2.55 × 1.10 × 1.1724… ≈ 3.29, and the thin tail
        // packs closer.
        double total = 0;
        for (int i = 0; i < N; i++) {
            SIZE[i] = i < 3 ? 1.12f - 0.04f * i : (float) (1.04 - 0.6 * Math.pow((i - 3) / 26.0, 1.2));
            GAP[i] = i == 0 ? 2.3 : 2.55 * (SIZE[i - 1] + SIZE[i]) * 0.5 * 1.1724138259887695;
            total += GAP[i];
        }
        LENGTH = total;
    }
    public static final double LENGTH;

    /** Segments that take extra damage and wear poise when struck. */
    public static final int[] HEARTS = {5, 10, 15, 20, 25};
    /**
     * Linear scan of HEARTS. idx is a segment index, where 0 is nearest the head, not a part
     * index, so callers holding a part index subtract 2 first.
     */
    public static boolean heart(int idx) {
        for (int h : HEARTS) if (h == idx) return true;
        return false;
    }
    /**
     * Collision and drawing radius of segment i, twice its size: 2.24 at segment 0 down to 0.88 at
     * the tail.
     */
    public static double radius(int i) { return 2 * SIZE[i]; }

    /**
     * State values stored in DATA_STATE; customServerAiStep dispatches on them, and any other
     * value falls back to UNDER.
     */
    public static final byte EMERGE = 0, UNDER = 1, HUNT = 2, BREACH = 3, SKIM = 4, RISE = 5, REAR = 6, SLAM = 7, BEAM = 8, GRAB = 9, METEORS = 10, DIVE = 11, COIL = 12, SWIM = 13, CATACLYSM = 14, COLLAPSE = 15, END = 16, LEAVE = 17;

    /**
     * Lengths of timed states in ticks: a single slam ends at 40 and the double slam of the second
     * half at 56.
     */
    public static final int SLAM_TICKS = 40;
    public static final int SLAM2_TICKS = 56;
    /**
     * The beam charges for BEAM_FIRE ticks, sweeps until tick 48 and returns to REAR at
     * BEAM_TICKS.
     */
    public static final int BEAM_TICKS = 54, BEAM_FIRE = 16;
    /**
     * A held grab throws and releases at GRAB_TICKS - 16, tick 58.
     */
    public static final int GRAB_TICKS = 74;
    public static final int METEOR_TICKS = 46;
    /**
     * END discards the serpent at this tick, after the crumble and the reform at tick 150.
     */
    public static final int END_TICKS = 170;
    /**
     * Height above the floor that the head climbs to and holds in RISE before rearing.
     */
    public static final int REAR_H = 12;

    // entity events
    private static final byte EVENT_SHAKE = 70, EVENT_SHAKE_BIG = 71, EVENT_SHAKE_HUGE = 72, EVENT_CRUMBLE = 73;

    /**
     * The state byte is synced so the client's clock and effects follow the server's state.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_POISE = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.INT);
    /** 0 low, 1 fully risen. */
    private static final EntityDataAccessor<Float> DATA_UPRIGHT = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.FLOAT);
    /** Yaw eased toward the target while risen, or along the direction of travel. */
    private static final EntityDataAccessor<Float> DATA_LOOK = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.FLOAT);
    /** 0 alive, rising to 1 as the end unwinds it. */
    private static final EntityDataAccessor<Float> DATA_FADE = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.FLOAT);
    /** Segments stop drawing from the tail end inward. */
    private static final EntityDataAccessor<Integer> DATA_CRUMBLED = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.INT);
    /** Arena floor height, so the client can test segments against it. */
    private static final EntityDataAccessor<Float> DATA_FLOOR = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.FLOAT);
    /** Head position; the client reads the body the server wrote. */
    private static final EntityDataAccessor<Vector3fc> DATA_HEAD = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.VECTOR3);
    /**
     * One Vector3 accessor per segment, defined in index order after the scalar accessors; the
     * server writes them in syncBody and the client reads them in readBody.
     */
    private static final EntityDataAccessor<Vector3fc>[] DATA_SEG;
    static {
        DATA_SEG = new EntityDataAccessor[N];
        for (int i = 0; i < N; i++) DATA_SEG[i] = SynchedEntityData.defineId(HadesSerpent.class, EntityDataSerializers.VECTOR3);
    }

    /**
     * Shown while fighting a target; cleared in beginEnd and on removal, and dropped for each
     * player who stops tracking the serpent.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10, true, false, 90);
    /**
     * Index 0 and 1 are the two boxes up the raised front; index 2 + i follows segment i.
     */
    private final HadesSerpentPart[] parts;

    /** Segment positions, in trail order. */
    public final Vec3[] seg = new Vec3[N];
    /**
     * Previous-tick segment positions; segAt interpolates from these toward seg for smooth
     * drawing.
     */
    public final Vec3[] segO = new Vec3[N];
    /** Client-side head position, filled from the synced data each tick. */
    public Vec3 headNow = Vec3.ZERO, headOld = Vec3.ZERO;
    /**
     * Ticked on the client with the synced state; clientFx reads its time to show the beam charge.
     */
    public final StateClock clock = new StateClock();

    /**
     * Created on first use by poise(), since it needs this entity and DATA_POISE.
     */
    @Nullable private Poise poise;
    // Arena
    private double cx, cz, floorY, rx = 42, rz = 31, moat = 0;
    /**
     * Owning Hades entity, resolved by king() whenever craters, floor damage, the reform or the
     * leave notice need it.
     */
    @Nullable private UUID king;

    // Body
    private Vec3 dir = new Vec3(0, 1, 0);
    /**
     * Head speed in blocks per tick along dir. go() advances by it, moveHead sets it to the last
     * step length, and touch() treats anything above 0.35 as charging.
     */
    private double speed;
    /**
     * Recorded head positions, newest at index 0; placeBody adds at the front and trims the far
     * end.
     */
    private final ArrayList<Vec3> trail = new ArrayList<>();

    /**
     * stateTicks restarts at 0 on every setState, and several states also zero it between phases.
     * lostTarget counts server ticks without a valid target. moves counts attacks since the last
     * rise and gates breach chaining. underFor counts ticks circling in UNDER and doubles as the
     * topple timer in fallTick.
     */
    private int stateTicks, lostTarget, moves, underFor;
    /**
     * upright eases toward a per-state goal and is mirrored into DATA_UPRIGHT; slump, from 0 to 1,
     * pulls raised segments down onto the floor.
     */
    private float upright, slump;
    /**
     * cataclysmDone lets CATACLYSM happen once per serpent. wasUnder starts true because
     * startBelow buries the head, so the first surfacing counts as a floor crossing.
     */
    private boolean cataclysmDone, wasUnder = true;

    /**
     * aim is the current state's ground target, aim2 the spot held while reared (CATACLYSM also
     * writes it as a marker), and fwd a flat heading for breaches, skims and falls.
     */
    private Vec3 aim = Vec3.ZERO, aim2 = Vec3.ZERO, fwd = new Vec3(0, 0, 1);
    /**
     * Sub-step within the current state; setState resets it to 0.
     */
    private int phase;
    /**
     * Either +1 or -1: the winding of the coil, the side the beam sweeps from and the lap
     * direction of the swim.
     */
    private int coilDir = 1;
    /**
     * Spiral radius and angle for COIL; SWIM reuses coilA as its angle round the moat ellipse.
     */
    private double coilR, coilA;

    /**
     * Meteor queue drained by tickMeteors every server tick in any state, so a volley keeps
     * falling after METEORS hands back to REAR.
     */
    private int meteorsLeft, meteorGap;
    /**
     * Ticks until the next spit while swimming.
     */
    private int spitGap;

    /**
     * UUID of the grabbed entity; release clears it.
     */
    @Nullable private UUID held;
    /** Last game time each entity was hit by body contact. */
    private final Map<UUID, Long> touched = new HashMap<>();

    /**
     * Shockwave age in ticks, or -1 while none spreads; ringAt is its centre and ringHit the
     * entities it already struck.
     */
    private int ringT = -1;
    private Vec3 ringAt = Vec3.ZERO;
    private final Set<UUID> ringHit = new HashSet<>();

    /**
     * Live ground rifts; each is ticked every server tick and dropped once its tick returns false.
     */
    private final List<TitanFx.Rift> rifts = new ArrayList<>();
    /**
     * Attack cooldowns in ticks, counted down once per server tick; coil, swim and meteors start
     * nonzero so they are not available at the start of the fight.
     */
    private int coolSkim, coolCoil = 200, coolSwim = 160, coolGrab, coolBeam, coolMeteor = 200;
    /**
     * auraCd counts down to the next floor wave and waveT is that wave's age, -1 when none
     * spreads.
     */
    private int auraCd = 120, waveT = -1;
    private Vec3 waveAt = Vec3.ZERO;
    private final Set<UUID> waveHit = new HashSet<>();

    private static final DustParticleOptions GLOW = new DustParticleOptions(Nbt.rgb(new Vector3f(1f, 0.42f, 0.08f)), 2.2f);
    private static final DustParticleOptions RED = new DustParticleOptions(Nbt.rgb(new Vector3f(0.95f, 0.12f, 0.05f)), 2.0f);

    /**
     * The head moves by setPos alone, so physics, gravity and despawning are switched off and the
     * long body is never culled.
     */
    public HadesSerpent(EntityType<? extends HadesSerpent> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.xpReward = 0;
        // two hitboxes up the raised front, then one per segment
        this.parts = new HadesSerpentPart[2 + N];
        parts[0] = new HadesSerpentPart(this, 0, 4.6f, 5f);
        parts[1] = new HadesSerpentPart(this, 1, 3.8f, 3.8f);
        for (int i = 0; i < N; i++) {
            // Each segment's box is as wide as its diameter and slightly shorter: segment 0 is
            // 4.48 wide and about 4.12 tall.
            float d = (float) (radius(i) * 2);
            parts[2 + i] = new HadesSerpentPart(this, 2 + i, d, d * 0.92f);
        }
        // getAndAdd reserves parts.length + 1 consecutive ids; this entity takes the first and
        // setId hands the rest to the parts.
        this.setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        // Vec3.ZERO marks a segment as not yet known; readBody tests for it so the first read
        // doesn't interpolate from the origin.
        for (int i = 0; i < N; i++) this.seg[i] = this.segO[i] = Vec3.ZERO;
    }

    /**
     * Health 1000 puts the secondHalf and lastPart thresholds at 600 and 300.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, MAX_HEALTH)
            .add(Attributes.MOVEMENT_SPEED, 0.30)
            .add(Attributes.ATTACK_DAMAGE, 27)
            .add(Attributes.ARMOR, 10)
            .add(Attributes.ARMOR_TOUGHNESS, 5)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1)
            .add(Attributes.FOLLOW_RANGE, 96);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Every accessor, including each of the N segment entries, must be defined here before it
        // can be read or set; the floor starts at 64 until setArena syncs the real height.
        super.defineSynchedData(b);
        b.define(DATA_STATE, (byte)0);
        Poise.define(b, DATA_POISE);
        b.define(DATA_UPRIGHT, 0f);
        b.define(DATA_LOOK, 0f);
        b.define(DATA_FADE, 0f);
        b.define(DATA_CRUMBLED, 0);
        b.define(DATA_FLOOR, 64f);
        b.define(DATA_HEAD, new Vector3f());
        for (int i = 0; i < N; i++) b.define(DATA_SEG[i], new Vector3f());
    }

    /** Parts take the ids directly after this entity's. */
    @Override
    public void setId(int id) {
        super.setId(id);
        // parts is null until the constructor builds it, so an earlier call only sets this id;
        // afterwards the parts follow as id + 1 through id + parts.length.
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    // ===-- VANILLA MULTIPART ===--

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** A part is hittable only while it is above the floor and not yet crumbled. */
    boolean partActive(int index) {
        // Past 60% fade during the end, no part can be hit.
        if (state() == END && entityData.get(DATA_FADE) > 0.6f) return false;
        double floor = floor();
        // Parts 0 and 1 hang off the head, so they stay live while the head is no more than a
        // block under the floor.
        if (index < 2) return headPos().y > floor - 1.0;
        int s = index - 2;
        // Crumbling removes segments from the tail: with 5 crumbled, segments 25 to 29 no longer
        // take hits.
        if (s >= N - entityData.get(DATA_CRUMBLED)) return false;
        Vec3 p = seg[s];
        // A segment counts as above the floor while its top, centre plus radius, is higher than
        // 0.3 under the floor.
        return p != null && p.y + radius(s) > floor - 0.3;
    }

    /**
     * Damage to a part is scaled by where it lands; the upper front and the hearts also wear down poise.
     */
    boolean hurtPart(HadesSerpentPart part, DamageSource src, float amount) {
        // Part hits are only handled on the server.
        if (level().isClientSide()) return false;
        float mult;
        float poiseHit = 0;
        // The upper front takes 1.25x and a little poise, the lower front plain damage, hearts
        // 1.6x and the most poise, other segments 0.6x. A 10-point hit on part 7 (segment 5, a
        // heart) deals 16 and wears 0.055.
        if (part.index == 1) {
            mult = 1.25f;
            poiseHit = 0.03f;
        } else if (part.index == 0) {
            mult = 1.0f;
        } else if (heart(part.index - 2)) {
            mult = 1.6f;
            poiseHit = 0.055f;
        } else {
            mult = 0.6f;
        }
        // hurt routes through hurtServer, so the immunities, state checks and poise scaling there
        // still apply to the multiplied amount.
        boolean hit = hurt(src, amount * mult);
        // Poise wears only from landed hits caused by a player, and never during the end.
        if (hit && poiseHit > 0 && src.getEntity() instanceof Player
            && state() != END) {
            poise().wear(poiseHit);
            // Particles only for body segments; the upper front wears poise without them.
            if (level() instanceof ServerLevel sl && part.index >= 2) {
                sl.sendParticles(ParticleTypes.LAVA, part.getX(), part.getY(0.5), part.getZ(), 6, 0.6, 0.6, 0.6, 0);
                sl.sendParticles(ParticleTypes.FLAME, part.getX(), part.getY(0.5), part.getZ(), 14, 0.6, 0.6, 0.6, 0.06);
            }
        }
        return hit;
    }

    // ===-- PLACEMENT ===--

    private void placeParts() {
        // Parts 0 and 1 go up the raised front along torsoUp; segment parts sit on seg, or on the
        // head while a segment is unset.
        Vec3 head = headPos();
        Vec3 up = torsoUp();
        Vec3[] want = new Vec3[parts.length];
        want[0] = head.add(up.scale(2.861538373506986));
        want[1] = head.add(up.scale(6.6769228715163));
        for (int i = 0; i < N; i++) want[2 + i] = seg[i] == null ? head : seg[i];
        for (int i = 0; i < parts.length; i++) {
            HadesSerpentPart part = parts[i];
            Vec3 p = want[i];
            // Both previous-position fields take the current spot before moving, so the part's
            // interpolation runs from last tick's position.
            part.xo = part.getX(); part.yo = part.getY(); part.zo = part.getZ();
            part.xOld = part.getX(); part.yOld = part.getY(); part.zOld = part.getZ();
            // centre the box on the point
            part.setPos(p.x, p.y - part.getBbHeight() * 0.5, p.z);
        }
    }

    // ===-- SHARED ACCESSORS ===--

    public byte state() { return entityData.get(DATA_STATE); }
    /**
     * Changing state resets stateTicks and phase; callers that need another start set them after
     * this call, as onReel, slamTick and breachTick do.
     */
    private void setState(byte s) {
        if (Hades.DEBUG && !level().isClientSide()) LogUtils.getLogger().info("[serpent] state {} -> {}", state(), s);
        entityData.set(DATA_STATE, s);
        this.stateTicks = 0;
        this.phase = 0;
    }

    /**
     * Built lazily on first call; the config values are passed straight to Poise.
     */
    @Override public Poise poise() {
        if (poise == null) {
            Poise.Config c = new Poise.Config().parries(3).stagger(20).broken(140).enrage(0.0f);
            c.brokenHarm = 1.8f;
            c.reelHarm = 1.2f;
            c.staggerScale = 0.8f;
            poise = new Poise(this, DATA_POISE, c);
        }
        return poise;
    }

    /**
     * Reel level 2 is a full break: it drops into COLLAPSE and tells players within 80 blocks.
     * Level 1 only interrupts a slam or grab back to REAR with phase 1 and no speed. Any held
     * entity is let go first, without a throw.
     */
    @Override public void onReel(int level) {
        if (level().isClientSide()) return;
        if (held != null && level() instanceof ServerLevel sl) release(sl, false);
        if (level == 2 && state() != END) {
            setState(COLLAPSE);
            for (ServerPlayer p : ((ServerLevel) level()).getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(80))) {
                p.sendOverlayMessage(Component.translatable("aoso.serpent.broken").withStyle(ChatFormatting.GOLD));
            }
        } else if (level == 1 && (state() == SLAM || state() == GRAB)) {
            setState(REAR);
            phase = 1;
            speed = 0;
        }
    }

    @Override public boolean mayRage() { return false; }
    @Override public boolean freeToEvade() { return false; }

    // ===-- FLOOR AUTHORITY ===--

    public double floor() { return level().isClientSide() ? entityData.get(DATA_FLOOR) : floorY; }

    /** The head: the synced copy on the client, the entity position on the server. */
    public Vec3 headPos() { return level().isClientSide() ? headNow : position(); }

    /**
     * Interpolated head for drawing; headOld and headNow are the last two synced positions.
     */
    public Vec3 headAt(float partial) { return headOld.lerp(headNow, partial); }

    /**
     * Falls back to the current point, or the origin, when either position is missing.
     */
    public Vec3 segAt(int i, float partial) {
        Vec3 o = segO[i];
        Vec3 n = seg[i];
        if (o != null && n != null) return o.lerp(n, partial);
        return n == null ? Vec3.ZERO : n;
    }

    public float upright() { return entityData.get(DATA_UPRIGHT); }
    public float look() { return entityData.get(DATA_LOOK); }
    public float fade() { return entityData.get(DATA_FADE); }
    public int crumbled() { return entityData.get(DATA_CRUMBLED); }

    /** Up along the neck, blended toward straight up as the serpent rises. */
    public Vec3 torsoUp() {
        // The neck runs from segment 0 to the head; with no segment yet it assumes the body hangs
        // 2 blocks below.
        Vec3 head = headPos();
        Vec3 neck = head.subtract(seg[0] == null ? head.add(0, -2, 0) : seg[0]);
        Vec3 along = neck.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : neck.normalize();
        float u = upright();
        // Linear blend toward straight up, then normalised: a flat neck (1,0,0) at upright 0.5
        // gives (0.5,0.5,0), about (0.71,0.71,0).
        Vec3 up = along.scale(1 - u).add(0, u, 0);
        // A degenerate blend falls back to straight up.
        return up.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : up.normalize();
    }

    // ===-- CONFIG ===--

    public void setArena(double cx, double cz, double floorY, double rx, double rz, double moat, @Nullable UUID king) {
        // Must run before startBelow: every state, the slump and the client's floor tests measure
        // against these values.
        this.cx = cx;
        this.cz = cz;
        this.floorY = floorY;
        this.rx = rx;
        this.rz = rz;
        this.moat = moat;
        this.king = king;
        // The client has no floorY of its own and reads the floor through DATA_FLOOR.
        entityData.set(DATA_FLOOR, (float) floorY);
    }

    /** Start buried under the given point and emerge there. */
    public void startBelow(Vec3 at) {
        // 16 blocks under the floor; layBody then hangs the whole body straight down from there.
        setPos(at.x, floorY - 16, at.z);
        dir = new Vec3(0, 1, 0);
        speed = 0;
        trail.clear();
        layBody();
        aim = new Vec3(at.x, floorY, at.z);
        setState(EMERGE);
    }

    @Nullable
    private Hades king() {
        // Server only; null if the UUID is unset, the entity is gone or it isn't a Hades.
        return king == null || !(level() instanceof ServerLevel sl)
            ? null : sl.getEntity(king) instanceof Hades han ? han : null;
    }

    // ===-- STEERING ===--

    /** Rotate {@code from} toward {@code to} by at most {@code max} radians. */
    private static Vec3 turnToward(Vec3 from, Vec3 to, double max) {
        // Both vectors are expected at unit length; the dot product is clamped so rounding can't
        // push acos outside its domain.
        double ang = Math.acos(Mth.clamp(from.dot(to), -1, 1));
        // Within one step, or already aligned, it snaps to the target.
        if (ang <= max || ang < 1.0e-5) return to;
        if (ang > 3.1405926535897932) {
            // nearly opposite: turn about any perpendicular axis
            Vec3 side = from.cross(Math.abs(from.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            return from.scale(Math.cos(max)).add(side.scale(Math.sin(max))).normalize();
        }
        // Spherical interpolation by the fraction u of the angle: turning (1,0,0) toward (0,0,1),
        // a right angle, with max 0.2 gives u ≈ 0.127, a 0.2 radian turn.
        double u = max / ang;
        double sin = Math.sin(ang);
        return from.scale(Math.sin((1 - u) * ang) / sin).add(to.scale(Math.sin(u * ang) / sin)).normalize();
    }

    private void steer(Vec3 target, double topSpeed, double turn, double accel) {
        // Turns dir toward the target by at most turn radians per tick, then moves the head along
        // dir.
        Vec3 to = target.subtract(position());
        if (to.lengthSqr() > 1.0e-6) dir = turnToward(dir, to.normalize(), turn);
        // Speeds up by accel but slows by 1.5 × accel: at 1.0 with a 0.3 cap and accel 0.1, the
        // next speed is 0.85.
        speed = speed < topSpeed ? Math.min(topSpeed, speed + accel) : Math.max(topSpeed, speed - accel * 1.5);
        go();
    }

    /**
     * Advances the head by speed along dir with no collision.
     */
    private void go() {
        Vec3 p = position().add(dir.scale(speed));
        setPos(p.x, p.y, p.z);
    }

    private void moveHead(Vec3 to) {
        // Places the head exactly and rewrites dir and speed from the step, so contact damage and
        // any later steer continue from the real motion.
        Vec3 d = to.subtract(position());
        double len = d.length();
        if (len > 1.0e-4) {
            dir = d.scale(1 / len);
            speed = len;
        } else speed = 0;
        setPos(to.x, to.y, to.z);
    }

    private void hover(Vec3 to, double rate) {
        // Each tick closes the given fraction of the remaining gap: rate 0.12 covers 12% of it.
        moveHead(position().lerp(to, rate));
    }

    // ===-- BODY ===--

    /** A fresh trail hanging straight down from the head. */
    private void layBody() {
        trail.clear();
        Vec3 head = position();
        // Points every 0.5 straight down for (LENGTH / 0.5) + 8 steps, about LENGTH + 4 of trail,
        // so every segment lands on recorded trail.
        for (int i = 1; i <= (int) (LENGTH / 0.5) + 8; i++) trail.add(head.add(0, -0.5 * i, 0));
        placeBody();
        // Copying into segO avoids a jump on the first interpolation.
        for (int i = 0; i < N; i++) segO[i] = seg[i];
    }

    private void placeBody() {
        Vec3 head = position();
        byte s = state();
        // while rearing the head sways in place, so only record big moves to keep the trail from bunching
        boolean coarse = s == REAR || s == BEAM || s == METEORS || s == EMERGE && stateTicks > 58
            || s == END && stateTicks < 40 && getY() > floorY + 8;
        // A new point is recorded only once the head is more than step from the newest one: 0.3
        // normally, 3.0 in the swaying states.
        double step = coarse ? 3.0 : 0.3;
        // Inserting at index 0 keeps the trail ordered from head to tail.
        if (trail.isEmpty() || trail.get(0).distanceToSqr(head) > step * step) trail.add(0, head);
        double run = 0;
        for (int i = 1; i < trail.size(); i++) {
            run += trail.get(i - 1).distanceTo(trail.get(i));
            // Once the running length passes LENGTH + 12, the first point beyond is kept and the
            // rest dropped, so the trail stays bounded but still reaches past the tail.
            if (run > LENGTH + 12) {
                while (trail.size() > i + 1) trail.remove(trail.size() - 1);
                break;
            }
        }
        // walk the trail and drop a segment at each accumulated gap; past its end, keep going the last way
        Vec3 from = head;
        int next = 0;
        double walked = 0;
        double want = GAP[0];
        Vec3 tail = new Vec3(0, -1, 0);
        int k = 0;
        // Each segment lands where the walked distance reaches its cumulative gap; several
        // segments can fall on one long leg, which is why a placement continues without advancing.
        // With 0.2 from head to trail[0] and 0.3 legs after, segment 0 (gap 2.3) falls at the end
        // of the eighth leg, where 0.2 + 7 × 0.3 = 2.3.
        while (k < N) {
            // Past the end of the trail the walk goes on 64 blocks at a time along the last leg's
            // direction, or straight down if there was none.
            Vec3 to = next < trail.size() ? trail.get(next) : from.add(tail.scale(64));
            double d = from.distanceTo(to);
            if (d > 1.0e-6 && walked + d >= want) {
                seg[k] = from.lerp(to, (want - walked) / d);
                if (k + 1 < N) want += GAP[k + 1];
                k++;
                continue;
            }
            // tail keeps the direction of the last real leg.
            if (d > 1.0e-6) tail = to.subtract(from).scale(1 / d);
            walked += d;
            from = to;
            next++;
        }
        // Each segment above its rest height, floorY + 0.9 × radius, is lowered by the slump
        // fraction: at 0.5, a segment of radius 2 at floorY + 10 moves to floorY + 5.9.
        if (slump > 0.001f) {
            for (int i = 0; i < N; i++) {
                double rest = floorY + radius(i) * 0.9;
                Vec3 p = seg[i];
                if (p.y > rest) seg[i] = new Vec3(p.x, Mth.lerp(slump, p.y, rest), p.z);
            }
        }
    }

    /**
     * Runs after placeBody so the synced copy matches this tick's layout. The head is always
     * written; a segment only when it moved more than 0.002 summed over the three axes.
     */
    private void syncBody() {
        Vec3 h = position();
        entityData.set(DATA_HEAD, new Vector3f((float) h.x, (float) h.y, (float) h.z));
        for (int i = 0; i < N; i++) {
            Vec3 p = seg[i];
            Vector3f was = new Vector3f(entityData.get(DATA_SEG[i]));
            if (Math.abs(was.x - p.x) + Math.abs(was.y - p.y) + Math.abs(was.z - p.z) > 0.002)
                entityData.set(DATA_SEG[i], new Vector3f((float) p.x, (float) p.y, (float) p.z));
        }
    }

    private void readBody() {
        // The current synced head and segments shift into the previous slots before the new ones
        // are read, so headAt and segAt interpolate across the last tick.
        Vector3f h = new Vector3f(entityData.get(DATA_HEAD));
        headOld = headNow;
        headNow = new Vec3(h.x, h.y, h.z);
        // headNow starts as Vec3.ZERO, so on the first read the old head snaps to the new one
        // instead of lerping from the origin.
        if (headOld == Vec3.ZERO) headOld = headNow;
        for (int i = 0; i < N; i++) {
            Vector3f v = new Vector3f(entityData.get(DATA_SEG[i]));
            Vec3 p = new Vec3(v.x, v.y, v.z);
            // Likewise, a segment without a real value yet takes the new position as its previous
            // one.
            segO[i] = seg[i] != null && seg[i] != Vec3.ZERO ? seg[i] : p;
            seg[i] = p;
        }
    }

    // ===-- ARENA GEOMETRY ===--

    private Vec3 center() { return new Vec3(cx, floorY, cz); }

    /** 0 at the arena centre, 1 on the ellipse rim. */
    private double ring(double x, double z) {
        // Normalised ellipse radius: with rx 42 and rz 31, a point 21 east of the centre scores
        // 0.5, and 1 is on the rim.
        double u = (x - cx) / rx;
        double v = (z - cz) / rz;
        return Math.sqrt(u * u + v * v);
    }

    private Vec3 inside(Vec3 p, double limit) {
        // Pulls a point straight toward the centre until its ring value is at most limit, keeping
        // y: ring 1.2 with limit 0.9 scales the offset by 0.75.
        double r = ring(p.x, p.z);
        if (r <= limit) return p;
        double k = limit / r;
        return new Vec3(cx + (p.x - cx) * k, p.y, cz + (p.z - cz) * k);
    }

    private Vec3 flat(Vec3 v) {
        // Horizontal unit direction; a vertical or zero input falls back to +z so callers always
        // get a heading.
        Vec3 f = new Vec3(v.x, 0, v.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /**
     * Head more than a block under floorY; customServerAiStep compares this across ticks to catch
     * floor crossings.
     */
    private boolean under() { return getY() < floorY - 1; }

    @Nullable
    private LivingEntity target() {
        // A dead target counts as none.
        LivingEntity t = getTarget();
        return t != null && t.isAlive() ? t : null;
    }

    /**
     * Thresholds from max health, 600 and 300 at 1000. dmg scales each attack by 1.5, 1.7 or 1.9
     * by stage, so dmg(22) is 33, 37.4 or 41.8.
     */
    private boolean secondHalf() { return getHealth() < getMaxHealth() * 0.6f; }
    private boolean lastPart() { return getHealth() < getMaxHealth() * 0.3f; }
    private float dmg(float base) { return base * (lastPart() ? 1.9f : secondHalf() ? 1.7f : 1.5f); }

    // ===-- SERVER LOOP ===--
    @Override public void tick() {
        // super.tick runs the living-entity update, server AI included; clearing delta movement
        // afterwards keeps vanilla motion from carrying the head, which only moves through setPos.
        super.tick();
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide()) {
            // The client rebuilds the body from synced data instead of simulating it.
            readBody();
            clock.tick(state());
            clientFx();
        }
        // Both sides place the hitbox parts once the body is known for this tick.
        placeParts();
    }

    @Override public void aiStep() {
        super.aiStep();
        // Poise ticks every tick except during the end, where beginEnd calmed it.
        if (state() != END) poise().tick();
    }

    // ===-- PRESENTATION ===--

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            // Client side: each event size maps to a camera shake strength centred on the synced
            // head.
            case EVENT_SHAKE -> TitanFx.shakeHook.accept(0.6f, headNow);
            case EVENT_SHAKE_BIG -> TitanFx.shakeHook.accept(1.4f, headNow);
            case EVENT_SHAKE_HUGE -> TitanFx.shakeHook.accept(2.6f, headNow);
            default -> super.handleEntityEvent(id);
        }
    }

    /**
     * Scale 0 is small, 1 big, 2 or more huge; the event goes out to tracking clients.
     */
    private void shake(int scale) {
        level().broadcastEntityEvent(this, scale >= 2 ? EVENT_SHAKE_HUGE : scale == 1 ? EVENT_SHAKE_BIG : EVENT_SHAKE);
    }

    /** Snap to each position update instead of interpolating over several ticks. */
    @Override public InterpolationHandler getInterpolation() {
        return null;
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // stateTicks counts up before the state handler runs, so a fresh state first sees tick 1.
        stateTicks++;
        if (coolSkim > 0) coolSkim--;
        if (coolCoil > 0) coolCoil--;
        if (coolSwim > 0) coolSwim--;
        if (coolGrab > 0) coolGrab--;
        if (coolBeam > 0) coolBeam--;
        if (coolMeteor > 0) coolMeteor--;

        // Targeting runs first so each state handler sees this tick's target.
        findTarget(level);
        byte s = state();
        // staggered: recoil instead of acting
        boolean curious = poise().busy() && s != COLLAPSE;
        // moveHead points dir along the step it just made, so each staggered tick backs 0.12 the
        // other way and the head jitters in place.
        if (curious) {
            speed *= 0.6;
            moveHead(position().add(dir.scale(-0.12)));
        } else switch (s) {
            case EMERGE     -> emergeTick(level);
            case UNDER      -> underTick(level);
            case HUNT       -> huntTick(level);
            case BREACH     -> breachTick(level);
            case SKIM       -> skimTick(level);
            case RISE       -> riseTick(level);
            case REAR       -> rearTick(level);
            case SLAM       -> slamTick(level);
            case BEAM       -> beamTick(level);
            case GRAB       -> grabTick(level);
            case METEORS    -> meteorTick(level);
            case DIVE       -> diveTick(level);
            case COIL       -> coilTick(level);
            case SWIM       -> swimTick(level);
            case CATACLYSM  -> cataclysmTick(level);
            case COLLAPSE   -> collapseTick(level);
            case END        -> endTick(level);
            case LEAVE      -> leaveTick(level);
            // An unknown state byte recovers into UNDER.
            default         -> setState(UNDER);
        }

        // Did the head just go up or come down.
        boolean down = under();
        // The head passing a block under the floor in either direction cracks the surface; down
        // true means it just went under.
        if (down != wasUnder && state() != END) breakThrough(level, position(), down);
        wasUnder = down;

        // The body sags onto the floor while collapsed
        slump = Mth.approach(slump, s == COLLAPSE || s == END && stateTicks > 40 ? 1f : 0f,
            s == COLLAPSE || s == END ? 0.06f : 0.03f);

        // Placement must follow the state handler so segments trail this tick's head, and syncing
        // must follow placement.
        placeBody();
        syncBody();

        // Upright
        float want = switch (state()) {
            case EMERGE                               -> 0.85f;
            case RISE, REAR, SLAM, BEAM, GRAB, METEORS -> 1f;
            case DIVE                                  -> 0f;
            case COIL                                  -> phase >= 2 ? 1f : 0.45f;
            case SKIM                                  -> 0.4f;
            case BREACH, SWIM, CATACLYSM               -> 0.2f;
            case END                                   -> stateTicks < 40 ? 1f : 0f;
            default                                    -> 0f;
        };
        upright = Mth.approach(upright, want, 0.06f);
        entityData.set(DATA_UPRIGHT, upright);
        LivingEntity focus = target();
        // While mostly upright the head turns to face the target; otherwise it faces its travel
        // direction.
        Vec3 face = upright > 0.5f && focus != null ? focus.position().subtract(position()) : dir;
        Vec3 f = new Vec3(face.x, 0, face.z);
        // Skipped when the facing is nearly vertical, since no yaw can be taken from it.
        if (f.lengthSqr() > 1.0e-4) {
            // atan2 gives the angle from +x; subtracting 90 converts it to entity yaw, so facing
            // +z, 90° from atan2, becomes yaw 0.
            float yaw = (float) (Mth.atan2(f.z, f.x) * Mth.RAD_TO_DEG) - 90f;
            // Turns at most 9° a tick while upright and 20° otherwise; rotation, body and head all
            // take the result.
            float steered = Mth.approachDegrees(look(), yaw, upright > 0.5f ? 9f : 20f);
            entityData.set(DATA_LOOK, steered);
            setYRot(steered);
            yBodyRot = steered;
            yHeadRot = steered;
        }

        // Contact damage is off while emerging, collapsed or ending.
        if (state() != END && state() != COLLAPSE && state() != EMERGE) touch(level);

        // These run whatever the state, so rifts, shockwaves, queued meteors and floor waves
        // outlive the state that started them.
        rifts.removeIf(r -> !r.tick(level));
        tickRing(level);
        tickMeteors(level);
        tickAura(level);

        // The bar shows only while fighting a target and not ending or leaving.
        bossBar.update(state() != LEAVE && state() != END && focus != null);
        if (tickCount % 70 == 0 && random.nextInt(2) == 0)
            voice(UnderworldLords.SERPENT_GROAN.get(), 4f, 0.6f + random.nextFloat() * 0.2f);
    }

    // ===-- TARGETING ===--

    private void findTarget(ServerLevel level) {
        // a tagged bait entity in the arena takes priority
        if (tickCount % 20 == 0) {
            // Every 20 ticks, a living entity tagged aoso_bait within 1.6× the half-axes, from 20
            // under to 40 above the floor, takes the target outright.
            AABB solid = new AABB(cx - rx * 1.6, floorY - 20, cz - rz * 1.6, cx + rx * 1.6, floorY + 40, cz + rz * 1.6);
            List<LivingEntity> baits = level.getEntitiesOfClass(LivingEntity.class, solid,
                e -> e.isAlive() && e.getTags().contains("aoso_bait"));
            if (!baits.isEmpty()) { setTarget(baits.get(0)); lostTarget = 0; return; }
        }
        LivingEntity t = getTarget();
        // The current target is kept only while alive, in this level, not creative or spectator, a
        // player or bait, and within 1.9× the larger half-axis of the centre.
        boolean live = t != null && t.isAlive() && t.level() == level
            && !(t instanceof Player p && (p.isCreative() || p.isSpectator()))
            && (t instanceof Player || t.getTags().contains("aoso_bait"))
            && Math.hypot(t.getX() - cx, t.getZ() - cz) < Math.max(rx, rz) * 1.9;
        if (!live) {
            // Otherwise the nearest eligible player within 1.7× the larger half-axis and 40 blocks
            // of floor height is taken. With rx 42 a target is kept to 79.8 blocks but only gained
            // within 71.4.
            Player best = null; double bd = Double.MAX_VALUE;
            for (Player p : level.players()) {
                if (!p.isAlive() || p.isCreative() || p.isSpectator()) continue;
                double d = Math.hypot(p.getX() - cx, p.getZ() - cz);
                if (d < Math.max(rx, rz) * 1.7 && Math.abs(p.getY() - floorY) < 40 && d < bd) {
                    bd = d;
                    best = p;
                }
            }
            setTarget(best);
            // With nobody found for over 300 server ticks it leaves, unless already ending or
            // leaving.
            if (best == null) {
                // nobody left in the arena for long enough: leave
                if (++lostTarget > 300 && state() != END && state() != LEAVE) setState(LEAVE);
            } else lostTarget = 0;
        } else lostTarget = 0;
    }

    // ===-- EMERGE ===--

    private void emergeTick(ServerLevel level) {
        int t = stateTicks;
        if (t == 1) voice(UnderworldLords.SERPENT_BURROW.get(), 6f, 0.6f);
        // First 30 ticks: a warning ring growing from radius 3.0 to about 5.3 and a slow climb
        // from 16 to about 13 under the floor.
        if (t < 30) {
            // warn before breaking the surface
            warnRing(level, aim, 3.0 + t * 0.08, t);
            if (t % 6 == 0) shake(0);
            moveHead(new Vec3(aim.x, floorY - 16 + t * 0.10, aim.z));
            return;
        }
        // At tick 30 it bursts upward at 1.3 blocks per tick.
        if (t == 30) {
            dir = new Vec3(0, 1, 0);
            speed = 1.3;
            voice(UnderworldLords.SERPENT_ROAR.get(), 8f, 0.7f);
            shake(2);
        }
        // Until tick 60 it climbs toward 17 above the floor; the cap drops to 0.25 once above 13,
        // so the last blocks are slow.
        if (t < 60) {
            steer(new Vec3(aim.x, floorY + 17, aim.z), getY() > floorY + 13 ? 0.25 : 1.3, 0.20, 0.08);
            return;
        }
        if (t == 60) voice(UnderworldLords.SERPENT_ROAR.get(), 8f, 0.55f);
        // Then it sways about ±0.6 sideways and ±0.5 up, and dives at tick 110.
        hover(new Vec3(aim.x + Math.sin(t * 0.08) * 0.6, floorY + 17 + Math.sin(t * 0.11) * 0.5, aim.z), 0.12);
        if (t >= 110) beginDive();
    }

    // ===-- UNDER ===--

    private void underTick(ServerLevel level) {
        LivingEntity focus = target();
        Vec3 c = center();
        // Circles a 10 by 8 ellipse 9 under the centre; the angle grows 0.02 a tick, about 314
        // ticks per lap.
        double a = tickCount * 0.02;
        steer(new Vec3(c.x + Math.cos(a) * 10, floorY - 9, c.z + Math.sin(a) * 8), 0.55, 0.08, 0.05);
        underFor++;
        // Waits 18 ticks, or 8 in the second half, before choosing, and does nothing without a
        // target.
        int settle = secondHalf() ? 8 : 18;
        if (focus == null || stateTicks < settle) return;
        choose(level, focus);
    }

    private void choose(ServerLevel level, LivingEntity focus) {
        moves++;
        underFor = 0;
        // Below 30% health the cataclysm comes first, once.
        if (lastPart() && !cataclysmDone) {
            cataclysmDone = true;
            setState(CATACLYSM);
            say(level, "aoso.serpent.cataclysm");
            return;
        }
        boolean late = secondHalf();
        // One roll serves every check against rising thresholds, so an option takes only the share
        // of 0–99 the ready options before it leave. In the first half, with a moat and all
        // cooldowns clear, 30 swims, 45 skims, 60 rises and 80 hunts; with swim cooling, 30 skims
        // instead.
        int roll = random.nextInt(100);
        if (late && coolCoil <= 0 && roll < 22) {
            // Coil is second-half only and fixes the spiral centre at the target's spot now.
            coolCoil = 420;
            setState(COIL);
            aim = new Vec3(focus.getX(), floorY, focus.getZ());
            coilDir = random.nextBoolean() ? 1 : -1;
            return;
        }
        if (moat > 0 && coolSwim <= 0 && roll < 36) {
            coolSwim = late ? 380 : 520;
            setState(SWIM);
            return;
        }
        if (coolSkim <= 0 && roll < 52) {
            coolSkim = 160;
            beginSkim(focus);
            return;
        }
        if (roll < 76) { beginRise(focus); return; }
        setState(HUNT);
    }

    // ===-- HUNT ===--

    private void huntTick(ServerLevel level) {
        LivingEntity f = target();
        if (f == null) {
            setState(UNDER);
            return;
        }
        // Chases the target 6.5 under the floor, faster in the second half, leaving a surface
        // trail.
        steer(new Vec3(f.getX(), floorY - 6.5, f.getZ()), secondHalf() ? 0.95 : 0.78, 0.13, 0.06);
        surfaceTrail(level, position());
        // Breaches once within 2.5 blocks horizontally after 20 ticks, or after 110 ticks
        // regardless.
        if (Math.hypot(f.getX() - getX(), f.getZ() - getZ()) < 2.5 && stateTicks > 20 || stateTicks > 110) {
            setState(BREACH);
            // lead the target by its current motion
            Vec3 lead = f.getDeltaMovement().multiply(1, 0, 1).scale(6);
            // Six ticks of the target's horizontal motion as lead; the point is pulled inside 0.9
            // of the rim.
            aim = inside(new Vec3(f.getX(), floorY, f.getZ()).add(lead), 0.9);
            Vec3 c = center();
            Vec3 out = flat(aim.subtract(c));
            // Away from the centre the breach arcs back inward, since it lands 26 blocks along
            // fwd; near the centre any heading is used.
            fwd = ring(aim.x, aim.z) > 0.45 ? out.scale(-1)
                : flat(new Vec3(random.nextGaussian(), 0, random.nextGaussian()));
        }
    }

    // ===-- BREACH ===--

    private void breachTick(ServerLevel level) {
        int t = stateTicks;
        // Warning period, 18 ticks or 14 in the second half, while the head gets under the aim
        // point.
        int settle = secondHalf() ? 14 : 18;
        if (t <= settle) {
            steer(new Vec3(aim.x, floorY - 9, aim.z), 1.10, 0.25, 0.10);
            if (t == 1) poise().glint(aim.add(0, 1.2, 0), /* critical */ true, settle + 20);
            warnRing(level, aim, 4.2, t);
            if (t % 4 == 0) shake(0);
            return;
        }
        // Snaps exactly under the aim and launches straight up at 1.9, so the burst lands on the
        // warned spot.
        if (t == settle + 1) {
            moveHead(new Vec3(aim.x, floorY - 9, aim.z));
            dir = new Vec3(0, 1, 0);
            speed = 1.9;
            phase = 0;
        }
        // Phase 0 climbs without turning and bursts once the head reaches floor height.
        if (phase == 0) {
            go();
            if (getY() >= floorY) {
                burst(level, aim, 4.6, dmg(22), 2.2f);
                phase = 1;
            }
            return;
        }
        // Phase 1 arcs toward 9 ahead and 21 up; phase 2 begins above 18 or within 4 of that
        // point.
        if (phase == 1) {
            Vec3 target = aim.add(fwd.scale(9)).add(0, 21, 0);
            steer(target, 1.55, 0.085, 0.050);
            if (getY() > floorY + 18 || position().distanceTo(target) < 4) phase = 2;
            return;
        }
        // Arc back down into the floor further along.
        Vec3 land = inside(aim.add(fwd.scale(26)), 0.85);
        // The landing point 26 along fwd is pulled inside 0.85, and the head dives for 11 under
        // it.
        steer(new Vec3(land.x, floorY - 11, land.z), 1.60, 0.110, 0.050);
        if (getY() < floorY - 7) {
            LivingEntity f = target();
            // In the second half a third of landings with moves even chain straight into another
            // hunt. stateTicks 70 leaves 40 ticks before the 110-tick limit forces the next
            // breach, and bumping moves makes it odd so the very next landing can't chain.
            if (secondHalf() && f != null && phase == 2 && random.nextInt(3) == 0 && moves % 2 == 0) {
                moves++;
                setState(HUNT);
                stateTicks = 70;
                return;
            }
            setState(UNDER);
        }
    }

    // ===-- SKIM: along under the floor, then break up where called ===--

    private void beginSkim(LivingEntity focus) {
        setState(SKIM);
        // The start lies 24 blocks from the target toward, and past, the centre, pulled inside
        // 0.85; fwd points from there at the target, so the skim crosses it. Near the centre the
        // side is random.
        Vec3 t = new Vec3(focus.getX(), floorY, focus.getZ());
        Vec3 out = flat(t.subtract(center()));
        if (ring(t.x, t.z) < 0.2) out = flat(new Vec3(random.nextGaussian(), 0, random.nextGaussian()));
        aim = inside(t.add(out.scale(-24)), 0.85);
        fwd = flat(t.subtract(aim));
    }

    private void skimTick(ServerLevel level) {
        int t = stateTicks;
        LivingEntity f = target();
        // Height of the skim path, just above the floor.
        double under = floorY + 1.9;
        // Phase 0 travels 8 under the floor to the start; after 80 ticks it moves on anyway.
        if (phase == 0) {
            steer(new Vec3(aim.x, floorY - 8, aim.z), 1.25, 0.14, 0.08);
            surfaceTrail(level, position());
            if (Math.hypot(aim.x - getX(), aim.z - getZ()) < 3 || t > 80) {
                phase = 1;
                stateTicks = 0;
                // The skim is aimed from the start point at the target's current position.
                if (f != null) fwd = flat(f.position().subtract(aim));
                poise().glint(aim.add(0, 2, 0), true, 60);
                voice(UnderworldLords.SERPENT_ROAR.get(), 6f, 0.85f);
            }
            return;
        }
        // Phase 1 climbs to just above the floor, 3 ahead along fwd.
        if (phase == 1) {
            steer(new Vec3(aim.x, under + 1, aim.z).add(fwd.scale(3)), 1.0, 0.22, 0.12);
            if (getY() > under - 0.5) { phase = 2; stateTicks = 0; aim2 = position(); }
            return;
        }
        if (phase == 2) {
            // For the first 14 ticks the heading bends toward the target by at most 0.06 radians a
            // tick.
            if (f != null && t < 14) fwd = turnToward(fwd, flat(f.position().subtract(position())), 0.06);
            Vec3 p = position().add(fwd.scale(8));
            steer(new Vec3(p.x, under, p.z), secondHalf() ? 1.35 : 1.20, 0.070, 0.100);
            if (t % 2 == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, TitanFx.floorAt(level, position())),
                    getX(), floorY + 0.2, getZ(), 14, 1.6, 0.2, 1.6, 0.2);
                level.sendParticles(ParticleTypes.FLAME, getX(), floorY + 0.3, getZ(), 6, 1.4, 0.1, 1.4, 0.02);
            }
            if (t % 5 == 0) playSound(UnderworldLords.SERPENT_BURROW.get(), 3.5f, 1.1f);
            // Ends near the rim or after 60 ticks by diving away.
            if (ring(getX(), getZ()) > 0.88 || t > 60) beginDive();
        }
    }

    // ===-- RISE: under-approach, up the front ===--

    private void beginRise(LivingEntity focus) {
        setState(RISE);
        Vec3 t = new Vec3(focus.getX(), floorY, focus.getZ());
        // Surfaces 10 blocks from the target toward the centre, pulled inside 0.8; near the centre
        // the side is random.
        Vec3 out = flat(center().subtract(t));
        if (ring(t.x, t.z) < 0.25) out = flat(new Vec3(random.nextGaussian(), 0, random.nextGaussian()));
        aim = inside(t.add(out.scale(10)), 0.80);
    }

    private void riseTick(ServerLevel level) {
        int t = stateTicks;
        if (phase == 0) {
            // Phase 0 travels 9 under the floor to below the aim, moving on after 70 ticks
            // regardless.
            steer(new Vec3(aim.x, floorY - 9, aim.z), 1.15, 0.16, 0.08);
            surfaceTrail(level, position());
            if (Math.hypot(aim.x - getX(), aim.z - getZ()) < 2.5 || t > 70) {
                phase = 1;
                stateTicks = 0;
            }
            return;
        }
        if (phase == 1) {
            // Ten ticks of warning ring while holding 8 under.
            if (stateTicks < 10) {
                warnRing(level, aim, 3.2, stateTicks);
                steer(new Vec3(aim.x, floorY - 8, aim.z), 0.60, 0.30, 0.10);
                return;
            }
            // Then up toward REAR_H, capped at 0.3 once within 4 of it.
            steer(new Vec3(aim.x, floorY + REAR_H, aim.z), getY() > floorY + REAR_H - 4 ? 0.30 : 1.20, 0.30, 0.12);
            // The burst fires once, on the first tick the head is between a block under and 2
            // above the floor.
            if (!under() && phase == 1 && getY() < floorY + 2 && stateTicks < 40) {
                burst(level, aim, 3.4, dmg(14), 1.4f);
                phase = 2;
            }
            return;
        }
        // Settle and hold above the landmark
        Vec3 high = new Vec3(aim.x, floorY + REAR_H, aim.z);
        // Slows to 0.1 within a block of the hold point; REAR begins within 1.5 or after 60 ticks,
        // with that point as home and moves cleared.
        steer(high, position().distanceTo(high) > 1 ? 0.60 : 0.10, 0.30, 0.10);
        if (position().distanceTo(high) < 1.5 || stateTicks > 60) {
            setState(REAR);
            aim2 = high;
            voice(UnderworldLords.SERPENT_ROAR.get(), 6f, 0.75f);
            moves = 0;
        }
    }

    // ===-- REAR: the upright stance, then an attack ===--

    private void rearTick(ServerLevel level) {
        int t = stateTicks;
        // sway around the held spot
        Vec3 spot = aim2.lengthSqr() > 0 ? aim2 : position();
        Vec3 sway = spot.add(Math.sin(tickCount * 0.07) * 0.8, Math.sin(tickCount * 0.11) * 0.5, Math.cos(tickCount * 0.06) * 0.8);
        hover(sway, position().distanceTo(sway) > 1.5 ? 0.15 : 0.10);
        LivingEntity f = target();
        // Holds for 18 ticks, or 10 in the second half, after each entry; every attack ends back
        // in REAR, which restarts this wait.
        if (t < (secondHalf() ? 10 : 18)) return;
        // Up to two attacks per rise, three in the second half, then it dives.
        if (f != null && moves < (secondHalf() ? 3 : 2)) {
            double d = Math.hypot(f.getX() - getX(), f.getZ() - getZ());
            moves++;
            // Preference order: meteors below 30% health when ready; a grab one time in three
            // within 9 blocks; a beam half the time beyond 7; a slam within 22; otherwise too far,
            // so it dives.
            if (lastPart() && coolMeteor <= 0) {
                coolMeteor = 300;
                setState(METEORS);
            } else if (d < 9 && coolGrab <= 0 && random.nextInt(3) == 0) {
                coolGrab = 260;
                setState(GRAB);
            } else if (d > 7 && coolBeam <= 0 && random.nextInt(2) == 0) {
                coolBeam = 200;
                setState(BEAM);
            } else if (d < 22) {
                setState(SLAM);
            } else {
                // out of reach: go under and come up nearer
                beginDive();
            }
            return;
        }
        beginDive();
    }

    // ===-- SLAM ===--

    private void slamTick(ServerLevel level) {
        int t = stateTicks;
        LivingEntity f = target();
        boolean late = secondHalf();
        // Second-half slams strike twice, at ticks 20 and 38; the first-half slam strikes once at
        // 20.
        int[] hits = late ? new int[]{20, 38} : new int[]{20};
        int end = late ? SLAM2_TICKS : SLAM_TICKS;
        Vec3 home = aim2;
        for (int k = 0; k < hits.length; k++) {
            int hit = hits[k];
            // Each strike starts 16 ticks early: the spot is picked at windup + 1, the head draws
            // back until hit - 6, glints, then lunges for five ticks.
            int windup = hit - 16;
            if (t == windup + 1 && f != null) {
                // pick the spot, no further than 13 blocks from where it rears
                Vec3 spot = new Vec3(f.getX(), floorY, f.getZ());
                Vec3 off = spot.subtract(home).multiply(1, 0, 1);
                // The spot is clamped to 13 blocks horizontally from home at floor height: a
                // target 20 blocks east of home gets a strike 13 east.
                if (off.length() > 13) spot = home.multiply(1, 0, 1).add(0, floorY, 0).add(off.normalize().scale(13));
                ringAt = spot;
                aim = spot;
                if (k == 0) voice(UnderworldLords.HADES_WRATH.get(), 5f, 0.8f);
            }
            if (t > windup && t < hit - 5) {
                // Draws back 2 blocks away from the spot and 2.5 up from home.
                steer(home.add(flat(home.subtract(aim)).scale(2)).add(0, 2.5, 0), 0.5, 0.3, 0.1);
            }
            if (t == hit - 6) poise().glint(fistPoint(), false, 0);
            if (t >= hit - 5 && t < hit) {
                // Lunges to 5 blocks short of the spot and 5.5 up, at up to 1.8 a tick.
                steer(aim.add(flat(home.subtract(aim)).scale(5)).add(0, 5.5, 0), 1.8, 0.5, 0.6);
            }
            if (t == hit) {
                Vec3 at = aim;
                // Hits within 5 horizontally and 4 vertically of the spot, then a round 5-block
                // distance check.
                for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(5, 4, 5))) {
                    if (mayHit(e) && !(e.position().distanceTo(at) > 5)) TitanFx.strike(this, e, dmg(22), at, 1.2, 0.9, 0);
                }
                TitanFx.impact(level, at, 1.8f, true);
                ring(at);
                playSound(UnderworldLords.HEFASTOS_SLAM.get(), 5f, 0.6f);
                shake(1);
            }
        }
        // After the last strike it drifts back home.
        if (t > hits[hits.length - 1] + 2) steer(home, 0.6, 0.3, 0.08);
        if (t >= end) {
            setState(REAR);
            // Starting REAR at tick 6 shortens its next wait.
            stateTicks = 6;
        }
    }

    // ===-- BEAM ===--

    private Vec3 fistPoint() {
        // A point up the torso and a little forward along the facing yaw; slams glint there and
        // grabs glint there too.
        Vec3 up = torsoUp();
        Vec3 h = Vec3.directionFromRotation(0, look());
        return position().add(up.scale(9.538461245023287)).add(h.scale(1.7884614834418664));
    }

    private void beamTick(ServerLevel level) {
        int t = stateTicks;
        LivingEntity f = target();
        // Holds at the rear spot throughout.
        hover(aim2, 0.10);
        if (t == 1) {
            voice(UnderworldLords.HADES_SPEAK.get(), 5f, 0.5f);
            // The target point is chosen once, at the start.
            Vec3 tp = f != null ? f.position() : position().add(Vec3.directionFromRotation(0, look()).scale(12));
            // Without a target it aims 12 blocks ahead along the facing; the point sits half a
            // block above the floor.
            aim = new Vec3(tp.x, floorY + 0.5, tp.z);
            // Decides which side the sweep starts from.
            coilDir = random.nextBoolean() ? 1 : -1;
        }
        Vec3 mouth = eyes();
        // Charge first, then fire.
        if (t < BEAM_FIRE) {
            if (t == 6) poise().glint(mouth, /* critical */ true, BEAM_TICKS);
            level.sendParticles(ParticleTypes.END_ROD, mouth.x, mouth.y, mouth.z, 3, 0.3, 0.2, 0.3, 0.02);
            return;
        }
        // Ticks 16 to 47 sweep: the angle runs from -40° at 16 through 0° at 32 to 37.5° at 47,
        // times coilDir.
        if (t < 48) {
            // Sweep 80 degrees across the target point, in a random direction.
            double ang = Math.toRadians(coilDir * (-40 + 80 * ((t - 16) / 32.0)));
            // Rotates the flat offset from head to aim about the vertical axis, so the beam sweeps
            // an arc of floor at the aim's distance.
            Vec3 off = aim.subtract(position()).multiply(1, 0, 1);
            off = new Vec3(off.x * Math.cos(ang) - off.z * Math.sin(ang), 0, off.x * Math.sin(ang) + off.z * Math.cos(ang));
            Vec3 tp = new Vec3(getX() + off.x, floorY + 0.4, getZ() + off.z);
            Vec3 dir = tp.subtract(mouth).normalize();
            LivingEntity hit = HadesBeam.cast(level, this, mouth, dir, 60, 1.5, e -> e instanceof Legionnaire || e instanceof Hades, 0, 0.9f, 0);
            // A struck entity takes damage only on every fourth tick, and the effects and fire
            // follow only if that damage lands.
            if (hit != null && t % 4 == 0 &&
                hit.hurt(damageSources().indirectMagic(this, this), dmg(5))) {
                hit.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), this);
                hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                hit.igniteForSeconds(3);
            }
            // The particles mark where a 60-block ray from the mouth meets a block.
            Vec3 end = level.clip(new ClipContext(mouth, mouth.add(dir.scale(60)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation();
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, end.x, end.y + 0.1, end.z, 4, 0.3, 0.05, 0.3, 0.03);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, end.x, end.y + 0.1, end.z, 1, 0.2, 0.05, 0.2, 0.01);
        }
        // Ticks 48 to 53 only hover; REAR resumes at BEAM_TICKS.
        if (t >= BEAM_TICKS) setState(REAR);
    }

    /**
     * Mouth point, lower up the torso than the fist; the client uses the same torso offset for the
     * beam charge glow.
     */
    private Vec3 eyes() {
        Vec3 up = torsoUp();
        Vec3 h = Vec3.directionFromRotation(0, look());
        return position().add(up.scale(7.034615168204675)).add(h.scale(1.1923076556279109));
    }

    // ===-- GRAB ===--

    private void grabTick(ServerLevel level) {
        int t = stateTicks;
        LivingEntity f = target();
        if (t == 4) poise().glint(fistPoint(), true, 16);
        // First 8 ticks: follow the target's floor spot and lean 1.5 away from it and 1.5 up.
        if (t < 8) {
            if (f != null) aim = new Vec3(f.getX(), floorY, f.getZ());
            Vec3 side = flat(aim2.subtract(aim));
            steer(aim2.add(side.scale(1.5)).add(0, 1.5, 0), 0.4, 0.3, 0.1);
            return;
        }
        // drop a held entity that is gone or dead
        LivingEntity val = held != null && level.getEntity(held) instanceof LivingEntity v && v.isAlive() ? v : null;
        if (held != null && val == null) held = null;
        // Before tick 15 with nothing held, lunge to 3.5 short of the target and 3.5 up; from tick
        // 11 the hand takes the first eligible entity within 4.8 that is at most 3 tall.
        if (t < 15 && val == null) {
            // Lunge down at the target and close the hand.
            steer(aim.add(flat(aim2.subtract(aim)).scale(3.5)).add(0, 3.5, 0), 1.7, 0.60, 0.50);
            if (t >= 11) {
                Vec3 hand = handPoint();
                for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, new AABB(hand, hand).inflate(4.5))) {
                    if (!mayHit(e) || e.getBbHeight() > 3f) continue;
                    if (e.position().distanceTo(hand) > 4.8) continue;
                    held = e.getUUID();
                    e.hurt(damageSources().mobAttack(this), dmg(6));
                    playSound(UnderworldLords.TITAN_GRAB.get(), 4f, 0.7f);
                    break;
                }
            }
            return;
        }
        // Missed: drift back, and return to REAR after tick 34.
        if (val == null) {
            // Missed: go back to rearing.
            steer(aim2, 0.6, 0.3, 0.1);
            if (t > 34) setState(REAR);
            return;
        }
        // Reels, slams twice, throws.
        double[][] key = {{15, 7}, {30, 18}, {34, 4.5}, {44, 17}, {48, 4.5}, {58, 14}};
        // Each key is a tick and a head height above the floor. Falling stretches ease in with u²,
        // rising ones with smoothstep, and past the last key the height stays 14. At tick 32,
        // between 18 at 30 and 4.5 at 34, u is 0.5, eased to 0.25, giving 14.625.
        double dy = 7;
        for (int i = 1; i < key.length; i++) if (t <= key[i][0]) {
            double u = (t - key[i - 1][0]) / (key[i][0] - key[i - 1][0]);
            double e = key[i][1] < key[i - 1][1] ? u * u : u * u * (3 - 2 * u);
            dy = Mth.lerp(e, key[i - 1][1], key[i][1]);
            break;
        } else dy = key[key.length - 1][1];
        // The head hovers 3 from the target spot toward home, closing half the gap each tick.
        Vec3 over = aim.add(flat(aim2.subtract(aim)).scale(3));
        moveHead(position().lerp(new Vec3(over.x, floorY + dy, over.z), 0.5));
        Vec3 hand = handPoint();
        // The held entity sits a block under the hand but never below the floor.
        TitanFx.hold(val, new Vec3(hand.x, Math.max(floorY + 0.1, hand.y - 1), hand.z));
        // The two slams land on the low keyframes; invulnerableTime is cleared so the hit isn't
        // absorbed by the recent one.
        if (t == 34 || t == 48) {
            val.invulnerableTime = 0;
            val.hurt(damageSources().mobAttack(this), dmg(16));
            TitanFx.impact(level, new Vec3(hand.x, floorY, hand.z), 1.4f, true);
            ring(new Vec3(hand.x, floorY, hand.z));
            shake(1);
        }
        if (t == 26 || t == 40) voice(UnderworldLords.HADES_WRATH.get(), 3.5f, 1.1f);
        // Throws at tick 58 and returns to REAR.
        if (t >= GRAB_TICKS - 16) {
            release(level, true);
            setState(REAR);
        }
    }

    /**
     * Lower and further forward than the fist; the grab test and the held position both use it.
     */
    private Vec3 handPoint() {
        Vec3 up = torsoUp();
        Vec3 h = Vec3.directionFromRotation(0, look());
        return position().add(up.scale(3.576922966883733)).add(h.scale(4.053846029134897));
    }

    private void release(ServerLevel level, boolean flung) {
        // Nothing held: nothing to do.
        if (held == null) return;
        if (level.getEntity(held) instanceof LivingEntity e && e.isAlive()) {
            Vec3 h = Vec3.directionFromRotation(0, look());
            if (flung) {
                // thrown the way the serpent faces
                e.invulnerableTime = 0;
                e.hurt(damageSources().mobAttack(this), dmg(8));
                // Thrown 2.2 horizontally along the facing and 0.9 up.
                e.setDeltaMovement(h.x * 2.2, 0.9, h.z * 2.2);
                playSound(UnderworldLords.TITAN_SWING.get(), 3f, 0.6f);
            }
            // syncVelocity makes the server send the new velocity to the client. Clearing
            // fallDistance keeps the carry height from counting as a fall.
            e.syncVelocity = true;
            e.fallDistance = 0;
        }
        // Cleared even when the entity is already gone.
        held = null;
    }

    // ===-- METEORS ===--

    private void meteorTick(ServerLevel level) {
        int t = stateTicks;
        // Hovers 2 above the rear spot.
        hover(aim2.add(0, 2, 0), 0.08);
        if (t == 4) voice(UnderworldLords.SERPENT_ROAR.get(), 7f, 0.6f);
        if (t == 12) poise().glint(position().add(0, 9, 0), true, METEOR_TICKS - 6);
        if (t == 22) {
            // Queues 14 meteors for tickMeteors; they keep falling after this state ends at tick
            // 46.
            meteorsLeft = 14;
            meteorGap = 0;
            shake(1);
        }
        if (t >= METEOR_TICKS) setState(REAR);
    }

    private void tickMeteors(ServerLevel level) {
        if (meteorsLeft <= 0) return;
        // Waits out the gap between drops.
        if (--meteorGap > 0) return;
        List<? extends Player> foes = TitanFx.foes(this, 64);
        // No players in range cancels the rest of the volley.
        if (foes.isEmpty()) {
            meteorsLeft = 0;
            return;
        }
        Player f = foes.get(random.nextInt(foes.size()));
        // every fourth one lands dead on the leading point
        double scatter = meteorsLeft % 4 == 0 ? 0 : 2 + random.nextDouble() * 8;
        double a = random.nextDouble() * Math.PI * 2;
        // Lands where the player would be after 16 ticks at its current motion, offset 2 to 10
        // blocks in a random direction except for dead-on drops; in a volley of 14 those come with
        // 12, 8 and 4 left.
        TitanFx.meteor(level, this,
            f.position().add(f.getDeltaMovement().scale(16)).add(Math.cos(a) * scatter, 0, Math.sin(a) * scatter),
            1.1f + random.nextFloat() * 1.1f, 26, dmg(15), true);
        meteorsLeft--;
        // Next drop in 3 to 6 ticks.
        meteorGap = 3 + random.nextInt(4);
    }

    // ===-- DIVE ===--

    private void beginDive() {
        setState(DIVE);
        // Heads along the facing, or straight at the target when upright, to 10 blocks ahead kept
        // inside 0.88 and 11 under the floor.
        Vec3 out = flat(Vec3.directionFromRotation(0, look()));
        LivingEntity focus = target();
        if (focus != null && upright > 0.5f) out = flat(focus.position().subtract(position()));
        Vec3 far = inside(position().add(out.scale(10)), 0.88);
        aim = new Vec3(far.x, floorY - 11, far.z);
    }

    private void diveTick(ServerLevel level) {
        steer(aim, 1.35, 0.12, 0.08);
        // UNDER once 8 under the floor, or after 80 ticks.
        if (getY() < floorY - 8 || stateTicks > 80) setState(UNDER);
    }

    // ===-- COIL: circles the target in a tightening spiral, then slams down ===--

    private void coilTick(ServerLevel level) {
        int t = stateTicks;
        // The spiral centres on the target's floor spot fixed when COIL began.
        Vec3 c = aim;
        // Starting radius of the spiral.
        double cape = 10.5;
        if (phase == 0) {
            // Phase 0 travels 7 under the floor to the spiral start, 10.5 east of the centre.
            Vec3 t0 = new Vec3(c.x + cape, floorY - 7, c.z);
            steer(t0, 1.25, 0.15, 0.08);
            surfaceTrail(level, position());
            if (Math.hypot(t0.x - getX(), t0.z - getZ()) < 2.5 || t > 70) {
                phase = 1;
                stateTicks = 0;
                coilR = cape;
                coilA = 0;
                voice(UnderworldLords.SERPENT_COIL.get(), 6f, 0.8f);
                say(level, "aoso.serpent.coil");
            }
            return;
        }
        if (phase == 1) {
            // After the first full lap the radius shrinks every tick.
            double circ = Math.PI * 2;
            // The angle step is 1.25 / radius, about 1.25 blocks of arc per tick: 0.119 radians at
            // 10.5, a first lap of about 53 ticks.
            double shrink = 1.25 / Math.max(4, coilR);
            coilA += shrink;
            // After that lap the radius shrinks 0.075 a tick to no less than 4.5, taking about 79
            // ticks to go from 10.5 to 4.6.
            if (coilA / circ > 1) coilR = Math.max(4.5, coilR - 0.075);
            // bobs in and out of the floor three times a lap
            double x = c.x + Math.cos(coilA * coilDir) * coilR;
            double z = c.z + Math.sin(coilA * coilDir) * coilR;
            // Height swings 7 above and below 1.4 over the floor, three times a lap.
            double y = floorY + 1.4 + 7.0 * Math.sin(coilA * 3.0);
            Vec3 target = new Vec3(x, y, z);
            // moveHead closes 85% of the gap so the head keeps pace with the spiral.
            moveHead(position().lerp(target, 0.85));
            if (t % 3 == 0) playSound(UnderworldLords.SERPENT_COIL.get(), 2.5f, 0.9f + random.nextFloat() * 0.2f);
            // The spiral ends at radius 4.6 or after 150 ticks.
            if (coilR <= 4.6 || t > 150) {
                phase = 2;
                stateTicks = 0;
            }
            return;
        }
        if (phase == 2) {
            // Rise above the centre and telegraph the slam.
            steer(new Vec3(getX(), floorY + 11, getZ()).lerp(new Vec3(c.x, floorY + 11, c.z), 0.2), 0.9, 0.30, 0.10);
            if (stateTicks == 10) {
                poise().glint(c.add(0, 1.5, 0), /* critical */ true, 30);
                warnRing(level, c, 5, 0);
                voice(UnderworldLords.SERPENT_ROAR.get(), 6f, 1.0f);
            }
            if (stateTicks > 10) warnRing(level, c, 5, stateTicks);
            // Twelve ticks of warning after the glint, then the plunge.
            if (stateTicks >= 22) {
                phase = 3;
                stateTicks = 0;
            }
            return;
        }
        // Plunges at up to 1.9 a tick; the burst fires once a block above the floor, and UNDER
        // follows 8 under.
        steer(new Vec3(c.x, floorY - 10, c.z), 1.9, 0.50, 0.4);
        if (phase == 3 && getY() <= floorY + 1) {
            burst(level, c, 5.2, dmg(26), 2.6f);
            ring(c);
            phase = 4;
        }
        if (getY() < floorY - 8) setState(UNDER);
    }

    // ===-- SWIM: around the moat, spitting molten globs ===--

    private void swimTick(ServerLevel level) {
        int t = stateTicks;
        double r = moat;
        if (phase == 0) {
            // Measured in arena-normalised coordinates so the start point lies on the moat ellipse
            // in line with the head.
            double bearing = Math.atan2((getZ() - cz) / rz, (getX() - cx) / rx);
            coilA = bearing;
            // The moat point sits 6 under the floor; after 60 ticks it moves on anyway.
            Vec3 t0 = new Vec3(cx + Math.cos(bearing) * rx * r, floorY - 6, cz + Math.sin(bearing) * rz * r);
            steer(t0, 1.20, 0.14, 0.08);
            if (t0.distanceTo(position()) < 3 || t > 60) {
                phase = 1;
                stateTicks = 0;
                coilDir = random.nextBoolean() ? 1 : -1;
                say(level, "aoso.serpent.swim");
            }
            return;
        }
        // advance a fixed distance along the moat ellipse each tick
        double arc = Math.PI * (rx + rz) * r;
        // arc approximates the moat's circumference as π(rx + rz)·moat, and each step covers about
        // 1.15 blocks of it. With rx 42, rz 31 and moat 1.1, the arc is about 252, the step about
        // 0.029 radians and a lap about 219 ticks.
        coilA += coilDir * 1.15 * Math.PI * 2 / arc;
        // The spine dips in and out of the floor nine times a lap, between 7.8 under and 1.4
        // above.
        double lip = floorY - 3.2 + 4.6 * Math.sin(coilA * 9.0);
        Vec3 spine = new Vec3(cx + Math.cos(coilA) * rx * r, lip, cz + Math.sin(coilA) * rz * r);
        // moveHead closes 70% of the gap to the moat point each tick.
        moveHead(position().lerp(spine, 0.7));
        if (t % 6 == 0) playSound(UnderworldLords.SERPENT_BURROW.get(), 3f, 0.8f);
        LivingEntity f = target();
        // Spits every 7 ticks, or 5 in the second half, from a random segment 2 to 25 whose centre
        // is above floorY - 1.5.
        if (f != null && --spitGap <= 0) {
            // spit from a random segment that is above the surface
            List<Integer> up = new ArrayList<>();
            for (int i = 2; i < 26; i++) if (seg[i].y > floorY - 1.5) up.add(i);
            if (!up.isEmpty()) spit(level, up.get(random.nextInt(up.size())), f);
            spitGap = secondHalf() ? 5 : 7;
        }
        // After 120 ticks, 150 in the second half, it breaks out into a skim at its current spot,
        // skipping the skim's approach, or goes under without a target.
        if (t > (secondHalf() ? 150 : 120)) {
            if (f != null) {
                setState(SKIM);
                aim = new Vec3(getX(), floorY, getZ());
                aim = inside(aim, 0.90);
                fwd = flat(f.position().subtract(aim));
                phase = 1;
                poise().glint(aim.add(0, 2, 0), true, 60);
                voice(UnderworldLords.SERPENT_ROAR.get(), 6f, 0.85f);
            } else setState(UNDER);
        }
    }

    private void spit(ServerLevel level, int retro, LivingEntity focus) {
        // Mouth 2.2 above the top of the chosen segment.
        Vec3 mouth = seg[retro].add(0, radius(retro) + 2.2, 0);
        MoltenGlob glob = new MoltenGlob(level, this, dmg(10), 2.6f);
        glob.setPos(mouth.x, mouth.y, mouth.z);
        // The landing point leads 14 ticks of the target's motion with up to 3 blocks of scatter
        // each way.
        Vec3 landing = focus.position().add(focus.getDeltaMovement().scale(14))
            .add((random.nextDouble() - 0.5) * 6, 0, (random.nextDouble() - 0.5) * 6);
        Vec3 d = landing.subtract(mouth);
        // ballistic arc under 0.04 gravity, flight time scaled by distance
        double flight = Mth.clamp(Math.sqrt(d.x * d.x + d.z * d.z) / 1.1, 12, 40);
        // Flight time is horizontal distance / 1.1, clamped to 12–40 ticks, and the vertical speed
        // solves dy = vy·T − 0.5·0.04·T². For 22 blocks across and 5 down, T = 20 and vy = (−5 +
        // 8) / 20 = 0.15.
        glob.setDeltaMovement(new Vec3(d.x / flight, (d.y + 0.5 * 0.04 * flight * flight) / flight, d.z / flight));
        level.addFreshEntity(glob);
        level.sendParticles(ParticleTypes.LAVA, mouth.x, mouth.y, mouth.z, 6, 0.4, 0.4, 0.4, 0);
        level.sendParticles(ParticleTypes.FLAME, mouth.x, mouth.y, mouth.z, 20, 0.3, 0.6, 0.3, 0.1);
        level.playSound(null, mouth.x, mouth.y, mouth.z, UnderworldLords.SERPENT_SPEW.get(), SoundSource.HOSTILE, 3f, 0.9f + random.nextFloat() * 0.2f);
    }

    // ===-- CATACLYSM ===--

    private void cataclysmTick(ServerLevel level) {
        int t = stateTicks;
        Vec3 c = center();
        if (phase == 0) {
            // Phase 0 moves 12 under the centre, going on after 80 ticks regardless.
            Vec3 under = new Vec3(c.x, floorY - 12, c.z);
            steer(under, 1.3, 0.15, 0.08);
            if (under.distanceTo(position()) < 3 || t > 80) {
                phase = 1;
                stateTicks = 0;
                voice(UnderworldLords.SERPENT_BURROW.get(), 8f, 0.5f);
            }
            return;
        }
        if (phase == 1) {
            // Phase 1 holds there while ten glowing spokes, 36° apart, grow 0.8 blocks a tick up
            // to 30, with markers every 2.5.
            moveHead(position().lerp(new Vec3(c.x, floorY - 12, c.z), 0.2));
            // glowing spokes spreading out from the centre
            int measures = t;
            for (int spoke = 0; spoke < 10; spoke++) {
                double ang = spoke * Math.PI / 5 + 0.2;
                for (double r = 2; r < Math.min(30, measures * 0.8); r += 2.5) {
                    double x = c.x + Math.cos(ang) * r, z = c.z + Math.sin(ang) * r;
                    if (random.nextInt(3) == 0)
                        level.sendParticles(GLOW, x, floorY + 0.15, z, 1, 0.2, 0.02, 0.2, 0);
                }
            }
            // Shakes every 5 ticks, harder after tick 30.
            if (measures % 5 == 0) shake(measures > 30 ? 1 : 0);
            if (measures == 20) poise().glint(c.add(0, 1.5, 0), /* critical */ true, 50);
            // At tick 44 it launches straight up at 2.0.
            if (measures >= 44) {
                phase = 2;
                stateTicks = 0;
                dir = new Vec3(0, 1, 0);
                speed = 2.0;
            }
            return;
        }
        if (phase == 2) {
            // Phase 2 climbs toward 26 above the centre.
            steer(new Vec3(c.x, floorY + 26, c.z), 2.0, 0.20, 0.10);
            // aim2.y marks the eruption as done
            if (getY() >= floorY && stateTicks < 20 && phase == 2 && aim2.y != floorY + 0.01) {
                // The eruption fires once, when the head first reaches the floor within 20 ticks;
                // writing aim2 blocks a repeat.
                aim2 = new Vec3(c.x, floorY + 0.01, c.z);
                burst(level, c, 7, dmg(28), 3f);
                // Ten rifts run outward along the spokes' angles from 3 blocks out.
                for (int k = 0; k < 10; k++) {
                    Vec3 out = new Vec3(Math.cos(k * Math.PI / 5 + 0.2), 0, Math.sin(k * Math.PI / 5 + 0.2));
                    rifts.add(new TitanFx.Rift(this, c.add(out.scale(3)), out, 30, 1.5, 2.6, dmg(15), true).erupting(24));
                }
                // Seven spires evenly round a 14-block ring.
                for (int k = 0; k < 7; k++) {
                    double a = k * Math.PI * 2 / 7 + 0.3;
                    TitanFx.spire(level, this, c.add(Math.cos(a) * 14, 0, Math.sin(a) * 14),
                        8f + random.nextFloat() * 4f, 3.4f, 8 + k * 3, 110, dmg(14), true);
                }
                // Ten more meteors, the first after 24 ticks.
                meteorsLeft = 10;
                meteorGap = 24;
                voice(UnderworldLords.SERPENT_ROAR.get(), 9f, 0.50f);
                shake(2);
            }
            // Moves to phase 3 once 22 above the floor or after 40 ticks.
            if (getY() > floorY + 22 || stateTicks > 40) {
                phase = 3;
                stateTicks = 0;
            }
            return;
        }
        if (phase == 3) {
            // Phase 3 hangs near 24 above for 30 ticks.
            steer(new Vec3(c.x + 3, floorY + 24, c.z), 0.2, 0.2, 0.08);
            if (stateTicks > 30) {
                phase = 4;
                stateTicks = 0;
            }
            return;
        }
        LivingEntity f = target();
        // Phase 4 plunges at the target's floor spot, kept inside 0.8, or the centre; the burst
        // fires once near the floor and UNDER follows 8 under.
        Vec3 into = f != null ? inside(new Vec3(f.getX(), floorY, f.getZ()), 0.8) : c;
        if (stateTicks == 1) poise().glint(into.add(0, 1.5, 0), true, 30);
        steer(new Vec3(into.x, floorY - 10, into.z), 1.8, 0.20, 0.2);
        if (phase == 4 && getY() < floorY + 1) {
            burst(level, into, 6, dmg(24), 2.6f);
            phase = 5;
        }
        if (getY() < floorY - 8) setState(UNDER);
    }

    // ===-- COLLAPSE ===--

    private void collapseTick(ServerLevel level) {
        int t = stateTicks;
        // The impact lands at tick 18.
        int FALL = 18;
        if (t == 1) {
            voice(UnderworldLords.SERPENT_HURT.get(), 7f, 0.6f);
            // On the first tick fallStart picks the fall heading and whether to rise first.
            fallStart(); }
        fallTick(t, FALL);

        if (t == FALL) {
            TitanFx.impact(level, new Vec3(getX(), floorY, getZ()), 2.4f, false);
            playSound(UnderworldLords.SERPENT_COLLAPSE.get(), 7f, 0.8f);
            shake(2);
        }
        // smoke off a random segment, lava off the hearts
        if (t > FALL + 2 && t % 3 == 0) {
            int i = random.nextInt(N);
            Vec3 p = seg[i];
            level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + radius(i), p.z, 2, 0.6, 0.2, 0.6, 0.02);
            if (heart(i)) level.sendParticles(ParticleTypes.LAVA, p.x, p.y + radius(i), p.z, 2, 0.6, 0.2, 0.6, 0);
        }
        // Back under once the poise break wears off.
        if (!poise().broken() && t > FALL + 12) beginDive();
    }

    // ===-- FALL ===--

    private void fallStart() {
        // Falls along the travel direction unless 20 blocks that way is past 0.85 of the arena;
        // then it falls toward the centre.
        Vec3 out = flat(dir);
        if (ring(getX() + out.x * 20, getZ() + out.z * 20) > 0.85) out = flat(center().subtract(position()));
        fwd = out;
        aim = inside(new Vec3(getX(), floorY, getZ()), 0.85);
        // Within 3 of the floor the head rises first (phase 0); higher up it topples at once.
        phase = getY() < floorY + 3 ? 0 : 1;
    }

    /** Rise out of the floor if needed, then topple forward onto it. */
    private void fallTick(int t, int FALL2) {
        if (phase == 0) {
            // Phase 0 climbs to 7 above and 3 ahead, toppling once above 5.5 or after FALL2 + 20
            // ticks.
            steer(new Vec3(aim.x, floorY + 7, aim.z).add(fwd.scale(3)), 1.5, 0.35, 0.2);
            if (getY() > floorY + 5.5 || t > FALL2 + 20) phase = 1;
            return;
        }
        if (phase == 1) {
            // Phase 1 drives the head toward 1.8 above the floor 6 blocks ahead; near the rim its
            // speed drops to 0.
            Vec3 p = position().add(fwd.scale(6));
            Vec3 onFace = new Vec3(p.x, floorY + 1.8, p.z);
            boolean past = ring(getX(), getZ()) > 0.90;
            steer(onFace, past ? 0 : 1.0, 0.22, 0.12);
            // underFor is the topple timer here: 26 ticks, or reaching 0.9 of the arena, ends it.
            if (++underFor > 26 || past) {
                phase = 2;
                underFor = 0;
            }
            return;
        }
        // 26 ticks or out of room: stop, and let the collapse finish.
        speed = 0;
    }

    // ===-- END ===--

    private void beginEnd() {
        // Runs once; a repeat call while ending, or one on the client, does nothing.
        if (state() == END || !(level() instanceof ServerLevel sl)) return;
        // Drops anything held without a throw, calms poise, cancels queued meteors and the
        // shockwave, and hides the bar.
        release(sl, false);
        poise().calm();
        meteorsLeft = 0;
        ringT = -1;
        setState(END);
        bossBar.clear();
        // The thrash point is the current spot pulled inside 0.85.
        aim = inside(new Vec3(getX(), floorY, getZ()), 0.85);
    }

    private void endTick(ServerLevel level) {
        int t = stateTicks;
        // Phase 1: rear and thrash
        if (t == 40) {
            // At tick 40 the cutscene starts and the fall heading is picked; underFor is zeroed
            // because fallTick uses it as its timer.
            Cutscenes.scene(this, "hades_serpent_end", 110, 80);
            fallStart();
            underFor = 0;
        }
        if (t < 40) {
            // Ticks 0–39 thrash round 13 above the floor, steering while below 9 and hovering
            // above it.
            Vec3 head = new Vec3(aim.x + Math.sin(t * 0.6) * 1.2, floorY + 13, aim.z + Math.cos(t * 0.5) * 1.2);
            if (getY() < floorY + 9) steer(head, 1.2, 0.3, 0.15);
            else hover(head, 0.2);
            if (t == 4) voice(UnderworldLords.SERPENT_ROAR.get(), 9f, 0.45f);
            if (t % 4 == 0) shake(0);
            return;
        }

        // Phase 2: fall
        fallTick(t - 40, 12);

        // The fall runs from tick 40; its impact lands at tick 54.
        if (t == 54) {
            TitanFx.impact(level, new Vec3(getX(), floorY, getZ()), 2.6f, false);
            playSound(UnderworldLords.SERPENT_COLLAPSE.get(), 8f, 0.7f);
            shake(2);
        }

        // Phase 3: crumble from the tail inward
        if (t > 60) {
            // Fade climbs from 0 at tick 60 to 1 at tick 150.
            float fade = Math.min(1, (t - 60) / 90f);
            entityData.set(DATA_FADE, fade);
            // Crumbling starts at tick 64, one segment per 2.6 ticks from the tail: by tick 90 ten
            // have gone, segments 29 to 20, and all 30 by about tick 142.
            int toll = Math.min(N, (int)((t - 64) / 2.6));
            int had = crumbled();
            while (had < toll) {
                int i = N - 1 - had;
                Vec3 p = seg[i];
                double r = radius(i);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z, 14, r * 0.6, r * 0.5, r * 0.6, 0.03);
                level.sendParticles(ParticleTypes.SOUL, p.x, p.y, p.z, 6, r * 0.5, r * 0.4, r * 0.5, 0.03);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState()),
                    p.x, p.y, p.z, 30, r * 0.6, r * 0.5, r * 0.6, 0.2);
                level.sendParticles(ParticleTypes.LAVA, p.x, p.y, p.z, 3, r * 0.4, r * 0.3, r * 0.4, 0);
                // A crumble sound every third segment.
                if ((had % 3) == 0)
                    level.playSound(null, p.x, p.y, p.z, UnderworldLords.SERPENT_CRUMBLE.get(),
                        SoundSource.HOSTILE, 3f, 0.8f + random.nextFloat() * 0.3f);
                had++;
            }
            // The count is synced so the client and partActive drop the same segments.
            entityData.set(DATA_CRUMBLED, had);
        }

        // Phase 4: reform
        if (t == 150) {
            // At tick 150 the owner reforms at the serpent's floor spot with its facing, passed
            // the last player who hurt it.
            Hades han = king();
            if (han != null) han.reform(new Vec3(getX(), floorY, getZ()), look(), getLastHurtByPlayer());
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), floorY + 3, getZ(), 120, 1.8, 3.0, 1.8, 0.05);
        }
        // Removed at tick 170.
        if (t >= END_TICKS) discard();
    }

    // ===-- LEAVE ===--

    private void leaveTick(ServerLevel level) {
        Vec3 deep = new Vec3(getX(), floorY - 14, getZ());
        if (stateTicks == 1 && !under()) beginDive();
        // Sinks toward 14 under the floor.
        steer(deep, 1.0, 0.2, 0.08);
        // Removes itself once segment 15 is 3 under the floor after 70 ticks, or after 160 ticks,
        // telling the owner first.
        if (stateTicks > 70 && seg[15].y < floorY - 3 || stateTicks > 160) {
            Hades han = king();
            if (han != null) han.serpentGone();
            discard();
        }
    }

    // ===-- CONTACT ===--

    private boolean mayHit(LivingEntity e) {
        // Excludes itself, the dead, Legionnaires, Hades, other serpents, and players in creative
        // or spectator.
        return e != this && e.isAlive()
            && !(e instanceof Legionnaire) && !(e instanceof Hades) && !(e instanceof HadesSerpent)
            && !(e instanceof Player pp && (pp.isCreative() || pp.isSpectator())); }

    private void touch(ServerLevel level) {
        // Game time stamps the per-entity contact cooldown.
        long now = level.getGameTime();
        double f = floor();
        // While moving fast, the whole body hurts; otherwise only the front.
        boolean droving = speed > 0.35;

        Vec3 at = position();
        // The search box reaches LENGTH + 4 from the head, enough to cover the whole body.
        AABB box = new AABB(at, at).inflate(LENGTH + 4);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box, this::mayHit);
        if (near.isEmpty()) return;
        // Crumbled tail segments don't touch.
        int live = N - crumbled();
        for (LivingEntity e : near) {
            Long last = touched.get(e.getUUID());
            // Each entity takes contact damage at most once every 14 ticks.
            if (last != null && now - last < 14) continue;
            Vec3 body = e.position().add(0, e.getBbHeight() * 0.5, 0);

            int hit = -1;
            // The first segment in reach wins. Reach is radius plus half the entity's width plus
            // 0.2, 2.74 for segment 0 against a 0.6-wide player; vertical distance counts only
            // beyond half the entity's height from its middle.
            for (int i = 0; i < live; i++) {
                Vec3 p = seg[i];
                double reach = radius(i) + e.getBbWidth() * 0.5 + 0.2;
                // segments buried under the floor don't touch
                if (p.y + radius(i) < f - 0.2) continue;
                // Cheap per-axis reject before the distance test.
                if (Math.abs(body.x - p.x) > reach + 1 || Math.abs(body.z - p.z) > reach + 1) continue;
                double dh = Math.max(0, Math.abs(body.y - p.y) - e.getBbHeight() * 0.5);
                double rx = body.x - p.x, rz = body.z - p.z;
                if (rx * rx + rz * rz + dh * dh < reach * reach) { hit = i; break; }
            }
            // When not charging, only the three segments nearest the head hurt.
            if (hit < 0 || !droving && hit > 2) continue;

            // The cooldown starts even if the strike is refused.
            touched.put(e.getUUID(), now);
            poise().forbidGuard(2);
            if (TitanFx.strike(this, e,
                dmg(droving ? 13 : 8), seg[hit],
                1.1, 0.6, 3)) {
                level.sendParticles(ParticleTypes.FLAME, body.x, body.y, body.z, 10, 0.3, 0.4, 0.3, 0.05);
            }
        }
        // Stamps older than 100 ticks are purged once the map holds more than 32.
        if (touched.size() > 32) touched.entrySet().removeIf(en -> now - en.getValue() > 100);
    }

    private void burst(ServerLevel level, Vec3 at, double r, float damage, float pop) {
        Hades han = king();
        // With an owner, the floor is cratered at three quarters of the blast radius.
        if (han != null) han.ruin().crater(level, at, Mth.floor(floorY), r * 0.75, 1.3);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r, 5, r), this::mayHit)) {
            double d = Math.hypot(e.getX() - at.x, e.getZ() - at.z);
            // Only within r horizontally and no more than 6 above the centre.
            if (d > r || e.getY() > at.y + 6) continue;
            // Damage is 1 − d/(1.6r), floored at one half: half radius gives 0.6875 of full, and
            // the edge, 0.375 by the formula, is raised to 0.5.
            poise().forbidGuard(2);
            // falls off with distance, to half at the edge at most
            TitanFx.strike(this, e,
                damage * (float) Math.max(0.5, 1 - d / (r * 1.6)),
                at,
                1.3, 1.3,
                4);
        }
        TitanFx.impact(level, at, pop, false);
        // Eighteen debris puffs evenly spaced at 0.6 r.
        for (int k = 0; k < 18; k++) {
            double a = k * Math.PI * 2 / 18;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, TitanFx.floorAt(level, at)),
                at.x + Math.cos(a) * r * 0.6, at.y + 0.5, at.z + Math.sin(a) * r * 0.6, 6, 0.3, 0.6, 0.3, 0.5);
        }
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.5, at.z, 30, r * 0.4, 0.5, r * 0.4, 0);
        level.playSound(null, at.x, at.y, at.z, UnderworldLords.SERPENT_BREACH.get(), SoundSource.HOSTILE, 7f, 0.75f + random.nextFloat() * 0.1f);
        // A pop of 2.5 or more shakes hardest.
        shake(pop >= 2.5f ? 2 : 1);
    }

    /** The head crossing the floor, in either direction: crater, debris and sound at the surface. */
    private void breakThrough(ServerLevel level, Vec3 from, boolean burrowing) {
        Vec3 at = new Vec3(from.x, floorY, from.z);
        // The crater needs an owner and a point it counts as floor.
        Hades han = king();
        if (han != null && han.onFloor(Mth.floor(at.x), Mth.floor(at.z)))
            han.ruin().crater(level, at, Mth.floor(floorY), 3.2, burrowing ? 0.7 : 1.2);
        // lava just below the surface gives lava particles instead of flame
        BlockState face = TitanFx.floorAt(level, at);
        // Lava 1.5 or 2.5 under the surface point swaps the flame burst for lava.
        boolean molten = level.getBlockState(BlockPos.containing(at.x, floorY - 1.5, at.z)).is(Blocks.LAVA)
            || level.getBlockState(BlockPos.containing(at.x, floorY - 2.5, at.z)).is(Blocks.LAVA);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, face),
            at.x, at.y + 0.3, at.z, 60, 2.0, 0.4, 2.0, 0.35);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z, 16, 1.6, 0.4, 1.6, 0.04);
        level.sendParticles(molten ? ParticleTypes.LAVA : ParticleTypes.FLAME,
            at.x, at.y + 0.4, at.z, molten ? 24 : 20, 1.4, 0.3, 1.4, 0.05);
        // Burrowing plays the burrow sound at lower pitch; surfacing plays the breach sound.
        level.playSound(null, at.x, at.y, at.z,
            burrowing ? UnderworldLords.SERPENT_BURROW.get() : UnderworldLords.SERPENT_BREACH.get(),
            SoundSource.HOSTILE, 4.5f, burrowing ? 0.7f : 0.9f);
        shake(0);
    }

    /** A red ring on the floor marking where something is about to come up. */
    private void warnRing(ServerLevel level, Vec3 at, double radius, int t) {
        // Drawn on even ticks only.
        if (t % 2 != 0) return;
        // Six particles per block of radius, 25 at radius 4.2; the ring turns 0.05 radians per
        // tick of t.
        int n = (int)(radius * 6);
        for (int k = 0; k < n; k++) {
            double a = k * Math.PI * 2 / n + t * 0.05;
            level.sendParticles(RED, at.x + Math.cos(a) * radius, floorY + 0.15, at.z + Math.sin(a) * radius, 1, 0.05, 0.02, 0.05, 0);
        }
        // Six glows scattered inside the disc.
        for (int k = 0; k < 6; k++) {
            double a = random.nextDouble() * Math.PI * 2, rr = random.nextDouble() * radius;
            level.sendParticles(GLOW, at.x + Math.cos(a) * rr, floorY + 0.12, at.z + Math.sin(a) * rr, 1, 0.1, 0, 0.1, 0);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, TitanFx.floorAt(level, at)), at.x, floorY + 0.2, at.z, 8, radius * 0.5, 0.1, radius * 0.5, 0.1);
        if (t % 6 == 0) level.sendParticles(ParticleTypes.LAVA, at.x, floorY + 0.2, at.z, 2, radius * 0.4, 0, radius * 0.4, 0);
    }

    /** Disturbance on the surface above the head while it moves shallowly underground. */
    private void surfaceTrail(ServerLevel level, Vec3 vec) {
        // Only while the head is between 1 and 14 under the floor.
        if (vec.y > floorY - 1 || vec.y < floorY - 14) return;
        Vec3 surf = new Vec3(vec.x, floorY, vec.z);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, TitanFx.floorAt(level, surf)),
            surf.x, surf.y + 0.2, surf.z, 5, 0.8, 0.1, 0.8, 0.12);
        if (random.nextInt(2) == 0) level.sendParticles(GLOW, surf.x, surf.y + 0.12, surf.z, 2, 0.6, 0, 0.6, 0);
        if (random.nextInt(3) == 0) level.sendParticles(ParticleTypes.SMALL_FLAME, surf.x, surf.y + 0.2, surf.z, 2, 0.6, 0.05, 0.6, 0.01);
        if (tickCount % 7 == 0) level.playSound(null, surf.x, surf.y, surf.z, UnderworldLords.SERPENT_BURROW.get(), SoundSource.HOSTILE, 2.5f, 0.6f + random.nextFloat() * 0.2f);
        if (tickCount % 10 == 0) shake(0);
    }

    // ===-- AURA ===--

    private void tickAura(ServerLevel level) {
        byte s = state();
        // No aura while ending, leaving, emerging or collapsed.
        boolean active = s != END && s != LEAVE && s != EMERGE && s != COLLAPSE;
        // The burn centre sits up the torso from the head.
        Vec3 furnace = position().add(torsoUp().scale(4.769230622511643));

        // Burning aura around the front.
        if (active && tickCount % 10 == 0) for (LivingEntity e : level.getEntitiesOfClass(
            LivingEntity.class, new AABB(furnace, furnace).inflate(7), this::mayHit)) {
            // Every 10 ticks while active, everything within 7 of that point is set alight and
            // hurt.
            if (e.position().distanceTo(furnace) > 7) continue;
            e.igniteForSeconds(3);
            e.hurt(damageSources().indirectMagic(this, this), dmg(2));
        }

        // auraCd counts down only while active with a target, since the decrement follows those
        // checks; once at zero the wave waits until the head is no deeper than 6 under the floor.
        // It resets to 120, 90 or 70 by stage.
        if (active && getTarget() != null && --auraCd <= 0 && getY() > floorY - 6) {
            auraCd = lastPart() ? 70 : secondHalf() ? 90 : 120;
            // The wave spreads out along the floor from under the serpent.
            Vec3 plate = inside(new Vec3(getX(), floorY, getZ()), 0.95);
            // The wave centres on the floor spot under the head, kept inside 0.95.
            waveAt = new Vec3(plate.x, floorY, plate.z);
            waveT = 0;
            waveHit.clear();
            poise().glint(furnace, /* critical */ true, 30);
            voice(UnderworldLords.HADES_UNBIND.get(), 4f, 1.2f + random.nextFloat() * 0.2f);
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), furnace.x, furnace.y, furnace.z, 1, 0, 0, 0, 0);
        }
        if (waveT < 0) return;
        // The wave waits 6 ticks, then its radius grows 0.95 a tick from 2.
        int age = waveT++;
        if (age < 6) return;
        double r = 2 + (age - 6) * 0.95;
        Vec3 rim = waveAt;
        // Six particles per block of radius round the rim.
        int n = (int)(r * 6);
        for (int k = 0; k < n; k++) {
            double a = k * Math.PI * 2 / n;
            double x = rim.x + Math.cos(a) * r, z = rim.z + Math.sin(a) * r;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, rim.y + 0.2, z, 1, 0.1, 0.15, 0.1, 0.01);
            if (k % 2 == 0) level.sendParticles(Hades.AURA, x, rim.y + 0.6, z, 1, 0.15, 0.25, 0.15, 0);
            if (k % 6 == 0) level.sendParticles(ParticleTypes.LARGE_SMOKE, x, rim.y + 0.5, z, 1, 0.2, 0.2, 0.2, 0.02);
        }
        // The floor under the wave front breaks or turns to magma, every second tick.
        Hades den = king();
        // Every second tick, six random rim points on the owner's floor change: one in three is
        // cleared, the rest become magma or cracked bricks.
        if (den != null && age % 2 == 0) for (int k = 0; k < 6; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            int wx = Mth.floor(rim.x + Math.cos(a) * r), wz = Mth.floor(rim.z + Math.sin(a) * r);
            if (!den.onFloor(wx, wz)) continue;
            BlockPos gone = new BlockPos(wx, Mth.floor(floorY) - 1, wz);
            if (random.nextInt(3) == 0) den.ruin().ruin(level, gone, Blocks.AIR.defaultBlockState(), 0.9, rim);
            else den.ruin().ruin(level, gone,
                random.nextBoolean() ? Blocks.MAGMA_BLOCK.defaultBlockState()
                    : Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 0, rim);
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(rim, rim).inflate(r + 1, 2, r + 1), this::mayHit)) {
            // Each entity once per wave, only within a block of the rim and no more than 1.1 above
            // the floor.
            if (waveHit.contains(e.getUUID())) continue;
            if (Math.abs(Math.hypot(e.getX() - rim.x, e.getZ() - rim.z) - r) > 1) continue;
            if (e.getY() > rim.y + 1.1) continue;
            waveHit.add(e.getUUID());
            poise().forbidGuard(2);
            if (e.hurt(damageSources().indirectMagic(this, this), dmg(9))) {
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1), this);
                e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), this);
                e.igniteForSeconds(4);
                e.push(0, 0.6, 0);
                e.syncVelocity = true;
            }
        }
        // The wave ends past 1.05× the larger half-axis: with rx 42, at about 44.1, reached at age
        // 51.
        if (r > Math.max(rx, rz) * 1.05) waveT = -1;
    }

    // ===-- RING ===--

    private void ring(Vec3 at) {
        // Starts a new shockwave, replacing any still spreading, and forgets whom it hit.
        ringT = 0;
        ringAt = at;
        ringHit.clear();
    }

    private void tickRing(ServerLevel level) {
        if (ringT < 0) return;
        // The radius grows 1.1 a tick from 2 over 17 ticks, reaching 19.6 at the last.
        double r = 2 + ringT * 1.10;
        Vec3 c = ringAt;
        int n = (int)(r * 6);
        for (int k = 0; k < n; k++) {
            double a = k * Math.PI * 2 / n;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                c.x + Math.cos(a) * r, c.y + 0.15, c.z + Math.sin(a) * r, 1, 0.1, 0.05, 0.1, 0.01);
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(c, c).inflate(r + 1, 2, r + 1), this::mayHit)) {
            // Each entity once per ring, within 1.1 of the rim and no more than 1.2 above its
            // centre.
            if (ringHit.contains(e.getUUID())) continue;
            if (Math.abs(Math.hypot(e.getX() - c.x, e.getZ() - c.z) - r) > 1.1) continue;
            if (e.getY() > c.y + 1.2) continue;
            ringHit.add(e.getUUID());
            if (e.hurt(damageSources().indirectMagic(this, this), dmg(10))) {
                e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), this);
                e.push(0, 0.7, 0);
                e.syncVelocity = true;
            }
        }
        ringT++;
        if (ringT > 16) ringT = -1;
    }

    // ===-- FEEDBACK ===--

    private void say(ServerLevel level, String key) {
        // Action bar, not chat.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(90)))
            p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /** Plays from a little above the head. */
    private void voice(SoundEvent s, float volume, float pitch) {
        level().playSound(null, getX(), getY() + 4, getZ(), s, SoundSource.HOSTILE, volume, pitch);
    }

    // ===-- DAMAGE ROUTING ===--

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource src, float amount) {
        // Damage that bypasses invulnerability skips every rule below.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, src, amount);
        if (level().isClientSide()) return false;
        byte s = state();
        // Untouchable while emerging, ending or leaving.
        if (s == END || s == EMERGE || s == LEAVE) return false;
        if (src.is(DamageTypeTags.IS_FIRE) || src.is(DamageTypeTags.IS_FALL)
            || src.is(DamageTypeTags.IS_EXPLOSION) || src.is(DamageTypeTags.IS_DROWNING)) return false;
        // Hits from other serpents or from Hades are ignored.
        if (src.getEntity() instanceof HadesSerpent || src.getEntity() instanceof Hades) return false;
        // Poise decides how much of the hit counts; nothing left means no hit.
        float harm = poise().harm(src, amount);
        if (harm <= 0) return false;
        // A player who hits it becomes the target if it has none, otherwise one time in five.
        if (src.getEntity() instanceof Player p && (getTarget() == null || random.nextInt(5) == 0)) setTarget(p);
        boolean hit = super.hurtServer(level, src, harm);
        if (hit) {
            // Poise only records hits that landed.
            poise().hurt(src, harm);
            if (random.nextInt(4) == 0)
                voice(UnderworldLords.SERPENT_HURT.get(), 3f, 0.8f + random.nextFloat() * 0.3f);
        }
        return hit;
    }

    /** Never dies from damage: at 1 health it plays its end instead. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource src, float amount) {
        super.actuallyHurt(level, src, amount);
        // The clamp skips bypassing damage, so only such sources can take it to zero.
        if (!src.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && getHealth() <= 1f) {
            setHealth(1f);
            beginEnd();
        }
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource src) {
        // Adds fire, drowning and in-wall damage to the immunities.
        return super.isInvulnerableTo(level, src) || src.is(DamageTypeTags.IS_FIRE)
            || src.is(DamageTypeTags.IS_DROWNING) || src.is(DamageTypes.IN_WALL);
    }

    /**
     * The serpent entity itself isn't pickable.
     */
    @Override public boolean isPickable() { return false; }

    // ===-- CLIENT FX ===--

    private void clientFx() {
        double floor = floor();
        float fade = fade();
        auraFx(floor, fade);
        int live = N - crumbled();
        // Nearly faded: no body effects.
        if (fade > 0.95f) return;
        for (int k = 0; k < 3; k++) {
            // Three random live segments per tick; with none left, index 0 is used.
            int i = random.nextInt(live <= 0 ? 1 : live);
            Vec3 p = seg[i];
            // Buried segments give no smoke.
            if (p == null || p.y + radius(i) < floor) continue;
            double r = radius(i);
            level().addParticle(random.nextInt(3) == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                p.x, p.y + r + 1.6 * SIZE[i], p.z, 0, 0.08, 0);
            // Flames and heart lava thin out as fade rises.
            if (random.nextFloat() > fade)
                level().addParticle(ParticleTypes.FLAME, p.x, p.y + r + 1.5 * SIZE[i], p.z, 0, 0.05, 0);
            if (heart(i) && random.nextFloat() > fade)
                level().addParticle(ParticleTypes.LAVA, p.x + (random.nextDouble() - 0.5) * r, p.y,
                    p.z + (random.nextDouble() - 0.5) * r, 0, 0, 0);
        }
        // debris where the body cuts through the floor
        for (int i = 0; i < live; i += 2) {
            Vec3 p = seg[i];
            // Every other segment within its radius of the floor height sheds debris a third of
            // the time, lava particles if lava is below.
            if (p == null || Math.abs(p.y - floor) > radius(i) || random.nextInt(3) != 0) continue;
            BlockState under = level().getBlockState(BlockPos.containing(p.x, floor - 0.5, p.z));
            if (under.isAir()) continue;
            if (under.is(Blocks.LAVA)) {
                level().addParticle(ParticleTypes.LAVA, p.x, floor, p.z, 0, 0, 0);
            } else {
                level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    p.x + (random.nextDouble() - 0.5) * 3, floor + 0.2, p.z + (random.nextDouble() - 0.5) * 3, 0, 0.2, 0);
                level().addParticle(ParticleTypes.SMOKE, p.x, floor + 0.3, p.z, 0, 0.03, 0);
            }
        }
        // Clock time scaled by 20 is compared with BEAM_FIRE in ticks, so the charge glow shows
        // only before the beam fires.
        if (state() == BEAM && clock.time(0f) * 20f < BEAM_FIRE) {
            Vec3 m = headNow.add(torsoUp().scale(7.034615168204675));
            level().addParticle(ParticleTypes.END_ROD, m.x, m.y, m.z, (random.nextDouble() - 0.5) * 0.1, 0.02,
                (random.nextDouble() - 0.5) * 0.1);
        }
        // Embers rise round the head on about half the ticks.
        if (random.nextInt(2) == 0) {
            Vec3 h = headNow;
            level().addParticle((ParticleOptions) Underworld.EMBER.get(), h.x + (random.nextDouble() - 0.5) * 3,
                h.y + random.nextDouble() * 6, h.z + (random.nextDouble() - 0.5) * 3, 0, 0.04, 0);
        }
    }

    private void auraFx(double floor, float fade) {
        // Stops once 60% faded.
        if (fade > 0.6f) return;
        Vec3 h = headNow;
        Vec3 up = torsoUp();
        float now = tickCount;
        // flames circling the raised front
        for (int k = 0; k < 4; k++) {
            // Four flames circle the torso at radius 2.6 to 4, the ring turning 0.18 radians a
            // tick, each moving along the ring's tangent.
            double a = now * 0.18 + k * Math.PI / 2 + random.nextDouble() * 0.4;
            double r = 2.6 + random.nextDouble() * 1.4;
            Vec3 p = h.add(up.scale(random.nextDouble() * 8.5 * K)).add(Math.cos(a) * r, 0, Math.sin(a) * r);
            level().addParticle(k % 2 == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, p.x, p.y, p.z,
                -Math.sin(a) * 0.12, 0.06, Math.cos(a) * 0.12);
        }
        for (int k = 0; k < 2; k++) {
            Vec3 p = h.add(up.scale(random.nextDouble() * 9.0 * K))
                .add((random.nextDouble() - 0.5) * 6, 0, (random.nextDouble() - 0.5) * 6);
            level().addParticle(k == 0 ? Hades.AURA : Hades.AURA_DARK, p.x, p.y, p.z, 0, 0.05, 0);
        }
        if (random.nextInt(2) == 0) {
            Vec3 top = h.add(up.scale(11.326922728465153));
            level().addParticle(ParticleTypes.LARGE_SMOKE, top.x + (random.nextDouble() - 0.5) * 2, top.y,
                top.z + (random.nextDouble() - 0.5) * 2, 0, 0.25, 0);
        }
        // ash falling and embers rising across the arena
        for (int k = 0; k < 6; k++) {
            // Ash falls and embers rise across an 80 by 70 area round the head.
            double x = h.x + (random.nextDouble() - 0.5) * 80;
            double z = h.z + (random.nextDouble() - 0.5) * 70;
            if (k < 3) {
                level().addParticle(k == 0 ? ParticleTypes.WHITE_ASH : ParticleTypes.ASH, x,
                    floor + 6 + random.nextDouble() * 30, z, 0, -0.05, 0);
            } else {
                level().addParticle((ParticleOptions) Underworld.EMBER.get(), x, floor + 0.2, z,
                    (random.nextDouble() - 0.5) * 0.05, 0.08 + random.nextDouble() * 0.08,
                    (random.nextDouble() - 0.5) * 0.05);
            }
        }
    }

    // ===-- PUSHING ===--

    @Override public boolean isPushable() { return false; }
    /**
     * Pushes from other entities and push calls are ignored, so only the state machine moves the
     * head.
     */
    @Override protected void doPush(Entity entity) {}
    @Override public void push(double x, double y, double z) {}

    // ===-- LIFECYCLE ===--

    public boolean removeWhenFarAway(double dist) { return false; }
    /**
     * Not saved with the world, and removeWhenFarAway keeps it from despawning.
     */
    @Override public boolean shouldBeSaved() { return false; }
    public boolean canTeleport(Level from, Level to) { return false; }
    public boolean fireImmune() { return true; }
    @Override public boolean isInWall() { return false; }
    @Override public boolean isInLava() { return false; }

    /**
     * The culling box grows by the full body length, since segments reach that far from the head.
     */
    public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(LENGTH); }
    /**
     * Drawn up to 256 blocks away, 65536 being its square.
     */
    public boolean shouldRenderAtSqrDistance(double dist) { return dist < 65536.0; }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        // A player who stops tracking it is also taken off the boss bar.
        super.stopSeenByPlayer(player);
        bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Server only: clear the bar and drop any held entity without a throw.
        if (!level().isClientSide()) {
            bossBar.clear();
            if (held != null) release((ServerLevel) level(), false);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (Hades.DEBUG && !level().isClientSide()) LogUtils.getLogger().info("[serpent] removed {} in state {}", reason, state());
        bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
    }

    /**
     * No vanilla hurt or death sound; voice plays its own.
     */
    protected SoundEvent getHurtSound(DamageSource src) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 3f; }

    // ===-- DEBUG ===--

    @Override
    public boolean debugMove(String s, Player player) {
        // Refused while emerging or ending.
        if (state() == END || state() == EMERGE) return false;
        // A bait target stays; otherwise the calling player becomes the target.
        LivingEntity f = getTarget() != null && getTarget().getTags().contains("aoso_bait") ? getTarget() : player;
        setTarget(f);
        // Upright without a rear home nearby, it takes the current spot as home, so upright
        // attacks hover and return there.
        if (upright > 0.5f && (aim2.lengthSqr() < 1 || aim2.distanceTo(position()) > 6)) aim2 = position();
        switch (s) {
            case "hunt" -> setState(HUNT);
            case "breach" -> {
                setState(BREACH);
                // Breaches under the target and arcs toward the centre.
                aim = inside(new Vec3(f.getX(), floorY, f.getZ()), 0.9);
                fwd = flat(center().subtract(aim));
            }
            case "skim" -> beginSkim(f);
            // Both names go through the full rise.
            case "rise", "rear" -> beginRise(f);
            case "slam" -> {
                // Upright attacks need the serpent already upright.
                if (upright < 0.5f) return false;
                setState(SLAM);
            }
            case "beam" -> {
                if (upright < 0.5f) return false;
                setState(BEAM);
            }
            case "grab" -> {
                if (upright < 0.5f) return false;
                setState(GRAB);
            }
            case "meteors" -> {
                if (upright < 0.5f) return false;
                setState(METEORS);
            }
            case "coil" -> {
                setState(COIL);
                aim = new Vec3(f.getX(), floorY, f.getZ());
            }
            case "swim" -> {
                // Swimming needs a moat.
                if (moat <= 0) return false;
                setState(SWIM);
            }
            case "cataclysm" -> setState(CATACLYSM);
            case "dive" -> beginDive();
            case "end" -> beginEnd();
            default -> {
                // Unknown names are refused.
                return false;
            }
        }
        return true;
    }
}
