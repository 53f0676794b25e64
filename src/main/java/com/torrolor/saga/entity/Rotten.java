/*
 * Runs a two-phase swamp boss as a state machine whose state byte is synced to clients. On the
 * server, aiStep advances stateTicks and every cooldown, refreshes the target, and passes control
 * to one per-state tick method. huntTick weighs the moves that are ready and starts one, and each
 * move's method walks its own timeline before handing back to HUNT. Clients read the synced state
 * and their own tick counter to drive the sinking, pool and eye curves. Incoming damage is scaled
 * down, and crossing half health or a first death switches to the deep phase through startDeep.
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
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Босс из топи: ныряет под землю и всплывает за спиной цели, во второй фазе
 * слышит шаги бегущих игроков и выпускает корни.
 */
public class Rotten extends AosoBoss {
    /**
     * State codes kept in DATA_STATE. aiStep switches on them each server tick, and setState
     * resets stateTicks whenever the value actually changes.
     */
    public static final byte IDLE = 0;
    public static final byte HUNT = 1;
    public static final byte RAKE = 2;
    public static final byte SINK = 3;
    public static final byte UNDER = 4;
    public static final byte RISE = 5;
    public static final byte STUCK = 6;
    /** Взгляд: кто смотрит ей в глаза, того она находит. */
    public static final byte STARE = 7;
    /** Корни из-под пола по линии к цели. */
    public static final byte ROOTS = 8;
    public static final byte DEEP = 9;
    public static final byte GORGE = 10;
    public static final byte MIRE = 11;

    /**
     * Base MAX_HEALTH attribute value, also used as the floor that readAdditionalSaveData
     * restores.
     */
    public static final double MAX_HEALTH = 1000.0;
    /**
     * Follow range and the radius of the twenty-tick target search. The gaze move is offered only
     * within SIGHT * 0.5, which is 24 blocks.
     */
    public static final double SIGHT = 48.0;
    /** Эффективное здоровье: входящий урон умножается на MAX_HEALTH / TRUE_HEALTH. */
    public static final float TRUE_HEALTH = 2200f;
    /**
     * Roughly 0.4545, so a 22-point hit removes about 10 health before the superclass handles it.
     */
    public static final float DAMAGE_SCALE = (float) (MAX_HEALTH / TRUE_HEALTH);
    /**
     * Offset that sinkDepth returns when she is fully hidden.
     */
    public static final float DEPTH = 3.9f;

    /**
     * Returned through introTicks and deathTicks to drive the base class's scripted sequences.
     */
    public static final int INTRO_TICKS = 220;   // 11s
    public static final int DEATH_TICKS = 220;   // 11s
    /**
     * Length of the phase-change state. deepTick returns to HUNT when this is reached, and
     * startDeep asks for a cutscene of the same 170 ticks.
     */
    public static final int DEEP_TICKS = 170;
    /**
     * Whole swipe in phase one. RAKE_HIT is the tick on which rakeHit lands.
     */
    public static final int RAKE_TICKS = 24;
    public static final int RAKE_HIT = 13;
    /**
     * Ticks from SINK to UNDER. The gaze punish in seen starts the counter at 6, which leaves 14
     * ticks.
     */
    public static final int SINK_TICKS = 20;
    /**
     * Rise lasts 22 ticks and its blow lands on tick 13.
     */
    public static final int RISE_TICKS = 22;
    public static final int RISE_HIT = 13;
    /**
     * Stun after a rise that has no chained sink. Phase two shortens it to 24 ticks.
     */
    public static final int STUCK_TICKS = 32;
    /**
     * The gaze check runs only from tick 12 to tick 50 of this window.
     */
    public static final int STARE_TICKS = 56;
    public static final int ROOTS_TICKS = 34;

    /** Двойной взмах во второй фазе. */
    public static final int RAKE2_TICKS = 32;
    /**
     * In phase two the second swipe hits on tick 21, and RAKE2_TICKS takes the place of RAKE_TICKS
     * as the end of the move.
     */
    public static final int RAKE2_HIT = 21;

    /**
     * Lunge runs from tick 11 to 14 and the grab happens on tick 15. The end check in gorgeTick
     * uses 40 or this value.
     */
    public static final int GORGE_TICKS = 44;
    public static final int GORGE_GRAB = 15;
    /**
     * The mud ring spreads from MIRE_HIT to tick 30, and the state ends at MIRE_TICKS.
     */
    public static final int MIRE_TICKS = 38;
    public static final int MIRE_HIT = 12;

    /**
     * MUD is the large dark dust used by most effects. RED marks footsteps and blood, and PALE
     * marks the centre of a footstep mark.
     */
    static final DustParticleOptions MUD = new DustParticleOptions(Nbt.rgb(new Vector3f(0.05f, 0.03f, 0.03f)), 1.6f);
    static final DustParticleOptions RED = new DustParticleOptions(Nbt.rgb(new Vector3f(0.8f, 0.08f, 0.05f)), 1.0f);
    static final DustParticleOptions PALE = new DustParticleOptions(Nbt.rgb(new Vector3f(0.82f, 0.86f, 0.72f)), 0.8f);

    /**
     * The current state byte, written only by setState and read on both sides.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
        SynchedEntityData.defineId(Rotten.class, EntityDataSerializers.BYTE);
    /**
     * Phase-two flag. deepTick sets it on tick 66 of DEEP, and it is the only value this class
     * adds to save data.
     */
    private static final EntityDataAccessor<Boolean> DATA_DEEP =
        SynchedEntityData.defineId(Rotten.class, EntityDataSerializers.BOOLEAN);

    /**
     * Target as a UUID. preyEntity resolves it again every time, so an entity that has gone, is
     * out of reach or is in creative simply yields null.
     */
    @Nullable private UUID prey;
    /** Тики в текущем состоянии. */
    private int stateTicks;
    /**
     * Move cooldowns in ticks. aiStep lowers each one by cdStep() and clamps it at zero, and
     * huntTick offers a move only while its cooldown is exactly zero.
     */
    private int rakeCd = 20;
    private int sinkCd = 120;
    private int stareCd = 200;
    private int rootsCd = 60;

    /**
     * Consecutive HUNT ticks without valid prey. When it passes 200, lostTick drops her back to
     * IDLE.
     */
    private int lostTicks;
    /** Тики под землёй без движения к цели; после порога — всплытие. */
    private int waitTicks;
    /** Сколько ещё погружений подряд. */
    private int chain;

    // Подсказки показываются ограниченное число раз.
    private int msgStare;
    /**
     * Each counter is post-incremented when its hint is sent. That allows two hints for under,
     * stuck, steps and gorge, and three for stare and seen. None of them are saved, so a reloaded
     * entity shows the hints again.
     */
    private int msgUnder;
    private int msgStuck;
    private int msgSteps;
    private int msgSeen;
    private int msgGorge;

    /**
     * Start values hold these moves back for a while after spawning. Later values come from
     * huntTick.
     */
    private int gorgeCd = 90;
    private int mireCd = 70;
    /** ID схваченной пастью цели, -1 — никого. */
    private int gorged = -1;
    /** Кого уже задела волна трясины. */
    private final Set<Integer> mireHit = new HashSet<>();
    /**
     * Fixed on tick 10 of ROOTS, so the root line does not turn to follow the target while it
     * erupts on ticks 12 to 28.
     */
    @Nullable private Vec3 rootFrom;
    @Nullable private Vec3 rootDir;

    // ── Метки шагов ──────────────────────────────────────────────────────────
    //
    // Бегущие игроки оставляют метки, из которых затем вырастают корни.
    private record Mark(Vec3 at, long when) {}

    /**
     * Pending footstep marks, each with the game time at which it bursts into a root. stepCd
     * holds, for each player, the earliest game time at which that player can leave the next mark.
     */
    private final List<Mark> marks = new ArrayList<>();
    private final Map<UUID, Long> stepCd = new HashMap<>();

    /**
     * Bar flags and range are passed on to AosoBossBar. updateBossBar refreshes its visibility
     * every server tick.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED,
        BossEvent.BossBarOverlay.NOTCHED_10, true, false, 56.0);

    /**
     * stateTicks advances only on the server, so the client keeps its own count. It starts from
     * zero whenever clientTick sees the synced state change.
     */
    private int clientStateTicks;
    private byte lastClientState = -1;

    /** Клиентские часы состояний для анимации. */
    public final StateClock clock = new StateClock();

    /**
     * Experience reward granted on death.
     */
    public Rotten(EntityType<? extends Rotten> type, Level level) {
        super(type, level);
        xpReward = 160;
    }

    /**
     * Settings for the base class's scripted intro and death: the cutscene key, both lengths in
     * ticks, and the intro range.
     */
    @Override protected String cinematic() {
        return "rotten";
    }
    @Override protected int introTicks() {
        return INTRO_TICKS;
    }
    @Override protected int deathTicks() {
        return DEATH_TICKS;
    }
    @Override protected double introRange() {
        return 24.0;
    }

    /**
     * Knockback resistance 0.95 makes her nearly immovable by hits. A step height of 1.2 lets her
     * walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, MAX_HEALTH)
            .add(Attributes.MOVEMENT_SPEED, 0.27)
            .add(Attributes.ATTACK_DAMAGE, 13.0)
            .add(Attributes.FOLLOW_RANGE, SIGHT)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.95)
            .add(Attributes.ARMOR, 6.0)
            .add(Attributes.STEP_HEIGHT, 1.2);
    }

    /**
     * Both synced fields must be registered here before entityData.get or set can be called on
     * them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_DEEP, false);
    }

    /**
     * FloatGoal at priority 0 keeps her swimming in water. RottenGoal runs at the next priority.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new RottenGoal(this));
    }

    // ── Состояние ────────────────────────────────────────────────────────────

    public byte getState() {
        return entityData.get(DATA_STATE);
    }

    public boolean isDeep() {
        return entityData.get(DATA_DEEP);
    }

    /**
     * Adds the render partial tick so the animation curves move smoothly between game ticks.
     */
    public float getClientStateTicks(float partialTick) {
        return clientStateTicks + partialTick;
    }

    /**
     * Does nothing when the state is unchanged, so stateTicks keeps counting. For example, a
     * repeated setState(HUNT) does not restart anything.
     */
    void setState(byte state) {
        if (getState() == state) return;
        if (ChainedSmile.DEBUG)
            ChainedSmile.LOG.info("rotten state {} -> {} (hp {})", getState(), state, (int) getHealth());
        entityData.set(DATA_STATE, state);
        stateTicks = 0;
    }

    /**
     * True in every state except HUNT, including IDLE.
     */
    boolean busy() {
        return getState() != HUNT;
    }

    /** Под землёй: при погружении, под водой, в начале всплытия и во время смены фазы. */
    public boolean submerged() {
        // The thresholds mean she counts as under ground from tick 9 of SINK until tick 5 of RISE,
        // and through all of DEEP. The hit, pick, push, ambient sound and footstep code all check
        // this.
        byte s = getState();
        return s == UNDER || (s == SINK && stateTicks > 8) || (s == RISE && stateTicks < 6) || s == DEEP;
    }

    /**
     * Accepts only live players who are not in creative or spectator mode, and only while their
     * squared distance is under 3686.4.
     */
    @Nullable LivingEntity preyEntity() {
        if (prey == null || !(level() instanceof ServerLevel sl)) return null;
        if (!(sl.getEntity(prey) instanceof Player p) || !p.isAlive() || p.isCreative() || p.isSpectator()
            || p.distanceToSqr(this) >= 3686.4) return null;
        return p;
    }

    /**
     * Height from the MOTION_BLOCKING heightmap for the column that contains x and z.
     */
    public double groundY(double x, double z) {
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
    }

    /** Опускает точку к полу, если он найден. */
    private Vec3 ground(Vec3 at) {
        // Falls back to the point's own height when floorAt finds no floor, so the result is never
        // null.
        Double y = floorAt(at.x, at.y, at.z);
        return new Vec3(at.x, y == null ? at.y : y, at.z);
    }

    /** Высота пола под точкой с двумя свободными блоками над ним; ищет не глубже семи блоков. */
    @Nullable Double floorAt(double x, double y, double z) {
        // Starts one block above y and scans at most seven blocks down. The first solid block
        // decides the answer: if the two blocks above it are free, it returns their base height,
        // otherwise null. For example, at y = 64.0 on a solid block at 63, the scan checks 65,
        // then 64, then 63, and returns 64.0.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y + 1), Mth.floor(z));
        for (int n = 0; n < 7; n++) {
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) {
                BlockPos feet = p.above();
                if (level().getBlockState(feet).getCollisionShape(level(), feet).isEmpty()
                    && level().getBlockState(feet.above()).getCollisionShape(level(), feet.above()).isEmpty())
                    return (double) feet.getY();
                return null;
            }
            // Stepping one block down per pass, so the floor has to lie within the seven blocks
            // checked.
            p.move(0, -1, 0);
        }
        return null;
    }

    /**
     * Moves her own bounding box to the given point, then requires both no collision and no liquid
     * there.
     */
    boolean free(Vec3 at) {
        AABB b = getBoundingBox().move(at.subtract(position()));
        return level().noCollision(this, b) && !level().containsAnyLiquid(b);
    }

    // ── Геометрия ────────────────────────────────────────────────────────────

    /** Направление тела. */
    private Vec3 fwd() {
        return Vec3.directionFromRotation(0, yBodyRot);
    }

    void faceTo(Vec3 to) {
        // Targets closer than 0.01 blocks horizontally are skipped, because the angle to them has
        // no useful direction.
        double dx = to.x - getX(), dz = to.z - getZ();
        if (dx * dx + dz * dz < 1.0e-4) return;
        // Subtracting 90 degrees fits the yaw convention, where 0 means facing +z. A target
        // straight along +z gives an atan2 of 90 degrees, which becomes a yaw of 0.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /**
     * Excludes herself, dead entities, and players in creative or spectator mode. Other mobs count
     * as valid targets.
     */
    boolean hittable(LivingEntity e) {
        return e != this && e.isAlive()
            && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator()));
    }

    /** Где находятся глаза. */
    public Vec3 eyesAt() {
        // 0.6 blocks forward along the body and 3.25 blocks up. Used for the gaze cone and for
        // warning glints.
        return position().add(fwd().scale(0.6)).add(0, 3.25, 0);
    }

    // ── Анимация ─────────────────────────────────────────────────────────────

    /** Сколько она в земле. 0 — на поверхности, DEPTH — скрыта. */
    public float sinkDepth(float pt) {
        // Priority runs from death sequence to intro, then broken poise, then state. In the death
        // branch the coefficients 2.9 and 1.0 add up to DEPTH.
        float cin = introTime(pt);
        float death = deathSeconds();
        if (death >= 0) {
            return 2.9f * ramp(death, 4.4f, 8.0f)
                + 1.0f * ramp(death, 9.8f, 10.5f);
        }
        // During the intro she rises from DEPTH toward the surface between seconds 1.6 and 4.4.
        if (cin >= 0) return DEPTH * (1 - ramp(cin, 1.6f, 4.4f));
        float t = getClientStateTicks(pt) / 20f;
        // A broken poise half-sinks her to at most 1.5, over the whole length of the poise break.
        if (poise().broken())
            return 1.5f * win(poise().time(pt), 0, poise().length(), 0.35f, 0.45f);
        return switch (getState()) {
            case SINK -> DEPTH * ramp(t, 0.05f, 1.0f);
            case UNDER -> DEPTH;
            case RISE -> DEPTH * (1 - ramp(t, 0, 0.62f));
            case STUCK -> 1.4f * win(t, 0, 1.6f, 0.15f, 0.35f);
            case DEEP -> DEPTH * win(t, 1.4f, 7.0f, 1.6f, 1.5f);
            default -> 0;
        };
    }

    /** Радиус болотного пятна. */
    public float poolRadius(float pt) {
        // Follows the same priority as sinkDepth. The death branch's +0.6 and -1.6 terms cancel
        // the base 1.0.
        float cin = introTime(pt);
        float death = deathSeconds();
        if (death >= 0) return 1.0f + 0.6f * ramp(death, 4.0f, 6.0f) - 1.6f * ramp(death, 10.4f, 11.0f);
        if (cin >= 0) return 1.5f * ramp(cin, 0, 1.2f) - 0.4f * ramp(cin, 4.4f, 5.4f);
        float t = getClientStateTicks(pt) / 20f;
        return switch (getState()) {
            case SINK -> 1.0f + 0.5f * ramp(t, 0, 1.0f);
            case UNDER -> 1.25f;
            case RISE -> 1.5f - 0.4f * ramp(t, 0.6f, 1.1f);
            case STUCK -> 1.4f - 0.3f * ramp(t, 1.0f, 1.6f);
            case DEEP -> 1.1f + 2.6f * win(t, 1.8f, 6.8f, 1.2f, 1.0f);
            default -> 1.1f;
        };
    }

    /** Видимость глаз в луже во время смены фазы. */
    public float poolEyes(float pt) {
        // Nonzero only in DEEP outside death, within seconds 3 to 6 of the state.
        if (getState() != DEEP || deathSeconds() >= 0) return 0;
        return win(getClientStateTicks(pt) / 20f, 3.0f, 6.0f, 0.4f, 0.5f);
    }

    /** Горят ли глаза красным. */
    public boolean eyesRed(float pt) {
        // Red for the whole of phase two, throughout DEEP, and after tick 8 of a gaze.
        if (deathSeconds() >= 0) return false;
        byte s = getState();
        return isDeep() || s == DEEP || (s == STARE && getClientStateTicks(pt) > 8);
    }

    /** Окно между нарастанием и спадом — 0 вне него. */
    static float win(float t, float from, float to, float in, float out) {
        // Returns 0 outside [from, to]. Inside the window it takes the smaller of the fade-in over
        // `in` seconds and the fade-out over the last `out` seconds.
        if (t < from || t > to) return 0;
        return Math.min(ramp(t, from, from + in), 1 - ramp(t, to - out, to));
    }

    // ── Серверная ИИ ─────────────────────────────────────────────────────────

    @Override
    public void aiStep() {
        // On the client only the animation counters run. On the server, intro and dying update
        // just the bar and skip all AI.
        super.aiStep();
        if (level().isClientSide()) {
            clientTick();
            return;
        }
        if (inIntro() || isDeadOrDying()) {
            updateBossBar();
            return;
        }

        // While reeling, stateTicks and the cooldowns stand still, so a move that onReel keeps,
        // such as SINK or UNDER, picks up where it stopped.
        if (reeling()) {
            getNavigation().stop();
            if (poise().broken() && level() instanceof ServerLevel sl && tickCount % 3 == 0)
                fx(sl, MUD, getX(), getY() + 0.1, getZ(), 5, 0.7, 0.05, 0.7, 0.01);
            updateBossBar();
            return;
        }

        // Incremented before dispatch, so a handler first sees 1 on the tick after setState. No
        // handler ever sees stateTicks at 0.
        stateTicks++;
        int cd = cdStep();
        if (gorgeCd > 0) gorgeCd = Math.max(0, gorgeCd - cd);
        if (mireCd > 0) mireCd = Math.max(0, mireCd - cd);
        if (rakeCd > 0) rakeCd = Math.max(0, rakeCd - cd);
        if (sinkCd > 0) sinkCd = Math.max(0, sinkCd - cd);
        if (stareCd > 0) stareCd = Math.max(0, stareCd - cd);
        if (rootsCd > 0) rootsCd = Math.max(0, rootsCd - cd);

        // Looks for a closer target once a second.
        if (tickCount % 20 == 0) chooseTarget();

        // Marks are laid only in phase two, but tickMarks runs every tick so pending marks still
        // burst.
        if (isDeep()) footsteps();
        tickMarks();

        LivingEntity target = preyEntity();

        switch (getState()) {
            case IDLE -> idleTick();
            case HUNT -> {
                if (target == null) lostTick();
                else { lostTicks = 0; huntTick(target); }
            }
            case RAKE -> rakeTick(target);
            case SINK -> sinkTick(target);
            case UNDER -> underTick(target);
            case RISE -> riseTick(target);
            // STUCK only stops navigation and waits, 24 ticks in phase two and STUCK_TICKS
            // otherwise, before HUNT.
            case STUCK -> { getNavigation().stop(); if (stateTicks >= (isDeep() ? 24 : STUCK_TICKS)) setState(HUNT); }
            case STARE -> stareTick(target);
            case ROOTS -> rootsTick(target);
            case DEEP -> deepTick();
            case GORGE -> gorgeTick(target);
            case MIRE -> mireTick(target);
            default -> {}
        }

        // Gravity and collision are switched off only from tick 13 of SINK and through UNDER. This
        // lets underTick place her along the floor with setPos.
        boolean under = getState() == UNDER || (getState() == SINK && stateTicks > 12);
        setNoGravity(under);
        this.noPhysics = under;
        updateBossBar();
    }

    /**
     * Searches within SIGHT for players who are not in creative or spectator mode.
     */
    private void chooseTarget() {
        Player p = level().getNearestPlayer(getX(), getY(), getZ(), SIGHT,
            e -> e instanceof Player pl && !pl.isCreative() && !pl.isSpectator());
        if (p == null) return;
        LivingEntity cur = preyEntity();
        // Запас, чтобы цель не менялась постоянно.
        if (cur == null || p.distanceToSqr(this) + 36 < cur.distanceToSqr(this)) {
            prey = p.getUUID();
            setTarget(p);
        }
    }

    /**
     * Polls every 10 ticks for a player within 22 blocks. The first one found becomes prey,
     * requests the intro and switches her to HUNT.
     */
    private void idleTick() {
        getNavigation().stop();
        if (tickCount % 10 != 0) return;
        Player p = level().getNearestPlayer(getX(), getY(), getZ(), 22,
            e -> e instanceof Player pl && !pl.isCreative() && !pl.isSpectator());
        if (p != null) {
            prey = p.getUUID();
            setTarget(p);
            wantIntro(p);
            setState(HUNT);
        }
    }

    private void lostTick() {
        // Prey is cleared on every lost tick. chooseTarget can still pick a new player during the
        // 200-tick grace period.
        prey = null;
        setTarget(null);
        if (++lostTicks > 200) { lostTicks = 0; setState(IDLE); }
    }

    /**
     * After the intro, the first moves are spaced out: rake after 20 ticks, sink after 100, gaze
     * after 160.
     */
    @Override
    protected void introEnded() {
        setState(HUNT);
        rakeCd = 20; sinkCd = 100; stareCd = 160;
    }

    @Override
    protected void introTick(int t) {
        // Sound cues fixed to intro ticks. Mud bubbles on every third tick during the first 90.
        if (t == 4) playSound(AosoSounds.ROTTEN_SINK.get(), 1.4f, 0.7f);
        if (t == 40) playSound(AosoSounds.ROTTEN_RISE.get(), 1.4f, 0.8f);
        if (t == 92) playSound(AosoSounds.ROTTEN_STARE.get(), 1f, 1.1f);
        if (t == 120) playSound(AosoSounds.ROTTEN_STARE.get(), 1.4f, 0.8f);
        if (t == 150) playSound(AosoSounds.ROTTEN_LAUGH.get(), 1.6f, 0.9f);
        if (level() instanceof ServerLevel sl && t < 90 && t % 3 == 0)
            fx(sl, MUD, getX(), getY() + 0.1, getZ(), 4, 0.6, 0.05, 0.6, 0.01);
    }

    // ── Охота ────────────────────────────────────────────────────────────────

    private final MoveChooser chooser = new MoveChooser(3, 0.5).patient(1.6);

    /**
     * Builds the offer list afresh each tick from distance, line of sight and the target's habits,
     * and starts whatever the chooser returns. With all habit values at 0 and a visible target 10
     * blocks away in phase one, only STARE (1.4) and SINK (1.4) are offered, since GORGE, MIRE and
     * RAKE are out of range.
     */
    private void huntTick(LivingEntity target) {
        double dist = distanceTo(target);
        boolean los = hasLineOfSight(target);
        CombatMemory.Habits h = habits(target);
        MoveChooser pick = chooser.begin();
        // Roots are a phase-two move, limited to visible targets between 5 and 22 blocks.
        if (isDeep() && rootsCd == 0 && dist > 5 && dist < 22 && los)
            pick.offer(ROOTS, 1.8 + 1.0 * h.distance + 0.8 * h.ranged);
        if (stareCd == 0 && dist < SIGHT * 0.5 && los)
            pick.offer(STARE, 1.4 + 0.8 * h.ranged + 0.6 * h.distance);
        if (gorgeCd == 0 && dist > 2.5 && dist < 6.5 && los)
            pick.offer(GORGE, 1.4 + 1.0 * h.guard + 0.6 * h.pressure);
        if (mireCd == 0 && dist < 8)
            pick.offer(MIRE, 0.9 + 1.0 * h.dodge + 0.6 * h.pressure);
        if (rakeCd == 0 && dist < 4.4)
            pick.offer(RAKE, 1.3 + 0.6 * (1.0 - h.guard));
        // Sinking has no range limit, but weighs 1.4 beyond 6 blocks and 0.4 closer in.
        if (sinkCd == 0)
            pick.offer(SINK, (dist > 6 ? 1.4 : 0.4) + 1.0 * h.distance + 0.6 * h.ranged);
        int pickedId = pick.pick(random);
        // A negative pick means nothing was chosen. She stays in HUNT and the next tick tries
        // again.
        if (pickedId < 0) return;
        pick.used(pickedId);
        // Passed as the chain count, so in phase two a rise is followed by one more sink.
        int advantage = isDeep() ? 1 : 0;
        switch (pickedId) {
            // Each branch sets the move's cooldown itself. Phase two uses the shorter value.
            case RAKE -> { setState(RAKE); rakeCd = isDeep() ? 30 : 40; getNavigation().stop(); faceTo(target.position()); }
            case SINK -> startSink(advantage);
            case STARE -> startStare(target);
            case GORGE -> { setState(GORGE); gorgeCd = isDeep() ? 170 : 220; gorged = -1; getNavigation().stop(); faceTo(target.position()); playSound(AosoSounds.ROTTEN_STARE.get(), 1.4f, 0.6f); }
            case MIRE -> { setState(MIRE); mireCd = isDeep() ? 150 : 190; mireHit.clear(); getNavigation().stop(); faceTo(target.position()); }
            case ROOTS -> { setState(ROOTS); rootsCd = 150 + random.nextInt(50); getNavigation().stop(); playSound(AosoSounds.ROTTEN_ROOTS.get(), 1.6f, 0.8f); }
        }
    }

    // ── ПЕРКУТА ──────────────────────────────────────────────────────────────

    private void rakeTick(@Nullable LivingEntity t) {
        // Tracks the target through tick 9, warns with a glint on tick 8, and strikes on tick 13.
        // In phase two the first blow is raised by 1.2 to 12 damage.
        int s = stateTicks;
        if (s <= 9 && t != null) faceTo(t.position());
        if (s == 8) {
            playSound(AosoSounds.ROTTEN_RAKE.get(), 1.6f, 0.9f + random.nextFloat() * 0.2f);
            // Предупреждение об ударе.
            poise().glint(false, 0, 0.75f);
        }
        if (s == RAKE_HIT) rakeHit(4.6, 10f * (isDeep() ? 1.2f : 1f));

        // Phase two turns toward the target again on ticks 15 and 16, glints on tick 16, swings
        // again on tick 21, and ends on tick 32.
        if (isDeep()) {
            // Вторая фаза: второй взмах.
            if (s > 14 && s < 17 && t != null) faceTo(t.position());
            if (s == 16) poise().glint(false, 0, 0.6f);
            if (s == RAKE2_HIT) rakeHit(4.4, 10f);
            if (s >= RAKE2_TICKS) setState(HUNT);
        } else if (s >= RAKE_TICKS) {
            setState(HUNT);
        }
    }

    /**
     * The box query is inflated by reach, but the horizontal distance then has to be within reach
     * + 0.4. With reach 4.6, a target at 5.0 blocks is hit and one at 5.1 is not.
     */
    private void rakeHit(double reach, float amount) {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 fwd = fwd();
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
            getBoundingBox().inflate(reach, 2, reach), this::hittable)) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            if (to.length() > reach + 0.4) continue;
            // Только перед собой.
            if (to.lengthSqr() > 1 && to.normalize().dot(fwd) < 0.15) continue;
            // Bleeding and knockback are applied only when hurt reports that damage landed.
            if (e.hurt(damageSources().mobAttack(this), amount)) {
                e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 100, 0), this);
                e.push(fwd.x * 0.6, 0.25, fwd.z * 0.6);
                e.syncVelocity = true;
            }
        }
        // Sweep particles at 1.6, 2.6 and 3.6 blocks ahead, 1.2 up.
        for (int i = 0; i < 3; i++) {
            Vec3 a = position().add(fwd.scale(1.6 + i)).add(0, 1.2, 0);
            sl.sendParticles(ParticleTypes.SWEEP_ATTACK, a.x, a.y, a.z, 1, 0, 0, 0, 0);
        }
    }

    // ── ПОГРУЖЕНИЕ ───────────────────────────────────────────────────────────

    private void startSink(int extraChain) {
        // chain counts the sinks still to follow this one. The cooldown is drawn from 170 to 229
        // ticks in phase one and 140 to 179 in phase two.
        setState(SINK);
        chain = extraChain;
        sinkCd = isDeep() ? 140 + random.nextInt(40) : 170 + random.nextInt(60);
        getNavigation().stop();
        playSound(AosoSounds.ROTTEN_SINK.get(), 1.6f, 0.9f);
    }

    /**
     * After SINK_TICKS she goes UNDER and the wait counter restarts.
     */
    private void sinkTick(@Nullable LivingEntity t) {
        getNavigation().stop();
        if (level() instanceof ServerLevel sl && stateTicks % 2 == 0)
            fx(sl, MUD, getX(), getY() + 0.1, getZ(), 6, 0.7, 0.05, 0.7, 0.01);
        if (stateTicks >= SINK_TICKS) {
            setState(UNDER);
            waitTicks = 0;
            if (t instanceof ServerPlayer sp && msgUnder++ < 2)
                sp.sendOverlayMessage(Component.translatable("aoso.rotten.under").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    /** Точка за спиной цели, где она всплывает. */
    private Vec3 behind(LivingEntity t) {
        // Uses the target's flattened look direction. When the target looks straight up or down,
        // the direction from her to the target is used instead.
        Vec3 body = t.getLookAngle().multiply(1, 0, 1);
        if (body.lengthSqr() < 1.0e-4) body = t.position().subtract(position()).multiply(1, 0, 1);
        Vec3 back = body.normalize();
        // Несколько точек: если первая занята, пробуем соседние.
        Vec3 side = new Vec3(-back.z, 0, back.x);
        // Candidates in order: 2.4 blocks behind, the same shifted 1.5 blocks to either side, then
        // 1.6 behind. If none is free, she uses the target's own grounded position.
        for (Vec3 o : new Vec3[]{ back.scale(-2.4), back.scale(-2.4).add(side.scale(1.5)),
                back.scale(-2.4).add(side.scale(-1.5)), back.scale(-1.6) }) {
            Vec3 to = ground(t.position().add(o));
            if (free(to)) return to;
        }
        return ground(t.position());
    }

    /**
     * behind is computed again every tick, so the surfacing point follows the target as it turns.
     */
    private void underTick(@Nullable LivingEntity t) {
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        if (!(level() instanceof ServerLevel sl)) return;

        Vec3 at = t != null ? behind(t) : position();
        Vec3 to = at.subtract(position()).multiply(1, 0, 1);
        double d = to.length();
        // She moves at most 0.45 blocks per tick, or 0.55 in phase two, and only during the first
        // 70 ticks. A target 9 blocks away is reached in about 20 ticks in phase one.
        if (d > 0.6 && stateTicks < 70) {
            to = to.normalize().scale(Math.min(d, isDeep() ? 0.55 : 0.45));
            double nx = getX() + to.x, nz = getZ() + to.z;
            Double fy = floorAt(nx, getY(), nz);
            // Height is snapped to the floor under the new position when one exists, and otherwise
            // kept.
            setPos(nx, fy == null ? getY() : fy, nz);
            waitTicks = 0;
        } else {
            // Counts ticks spent within 0.6 blocks of the goal, or ticks past the movement limit.
            waitTicks++;
        }

        if (stateTicks % 2 == 0) {
            fx(sl, MUD, getX(), getY() + 0.1, getZ(), 5, 0.6, 0.05, 0.6, 0.01);
            if (random.nextInt(4) == 0)
                fx(sl, RED, getX(), getY() + 0.15, getZ(), 1, 0.4, 0.02, 0.4, 0);
        }
        // Дошла или слишком долго под землёй — всплывает.
        if (waitTicks >= (isDeep() ? 8 : 12) || stateTicks > 90) {
            if (t != null) faceTo(t.position());
            setState(RISE);
            playSound(AosoSounds.ROTTEN_RISE.get(), 0.4f, 1f);
        }
    }

    /**
     * Tracks the target through tick 8, glints on tick 8, and strikes on tick 13 for 12 damage, or
     * 14 in phase two.
     */
    private void riseTick(@Nullable LivingEntity t) {
        int s = stateTicks;
        getNavigation().stop();
        if (s <= 8 && t != null) faceTo(t.position());
        if (s == 8) poise().glint(false, 0, 0.7f);
        if (s == 10) playSound(AosoSounds.ROTTEN_RAKE.get(), 1.8f, 0.8f);
        if (s == RISE_HIT) rakeHit(4.2, isDeep() ? 14f : 12f);
        if (s >= RISE_TICKS) {
            // A chained sink replaces the cooldown that startSink rolled with a fixed 200, or 160
            // in phase two.
            if (chain > 0) {
                startSink(chain - 1);
                sinkCd = isDeep() ? 160 : 200;
            } else {
                setState(STUCK);
                if (t instanceof ServerPlayer sp && msgStuck++ < 2)
                    sp.sendOverlayMessage(Component.translatable("aoso.rotten.stuck").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
        }
    }

    // ── ВЗГЛЯД ───────────────────────────────────────────────────────────────

    private void startStare(LivingEntity t) {
        // The gaze cooldown is drawn from 240 to 299 ticks in phase one and 170 to 209 in phase
        // two. The warning goes to every player within 30 blocks, for the first three gazes only.
        setState(STARE);
        stareCd = isDeep() ? 170 + random.nextInt(40) : 240 + random.nextInt(60);
        getNavigation().stop();
        faceTo(t.position());
        playSound(AosoSounds.ROTTEN_STARE.get(), 1.8f, 1f);
        if (level() instanceof ServerLevel sl && msgStare < 3) {
            msgStare++;
            for (ServerPlayer p : sl.getPlayers(x -> x.distanceToSqr(this) < 30 * 30))
                p.sendOverlayMessage(Component.translatable("aoso.rotten.stare").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
    }

    /** Смотрит ли игрок ей в глаза. */
    private boolean looksAtEyes(Player p) {
        // Counts only between 0.5 and 28 blocks from her eyes, and the player must also have line
        // of sight to her.
        Vec3 d = eyesAt().subtract(p.getEyePosition());
        double len = d.length();
        if (len > 28.0 || len < 0.5) return false;
        // Вблизи конус шире, вдали — уже.
        double cos = Math.min(0.975, 1 - 0.6 / (len * len));
        return p.getViewVector(1).dot(d.scale(1 / len)) > cos && p.hasLineOfSight(this);
    }

    /**
     * From tick 12 to 50, the first player found meeting her eyes is punished. The return skips
     * the HUNT check, because seen has already started a sink.
     */
    private void stareTick(@Nullable LivingEntity t) {
        int s = stateTicks;
        getNavigation().stop();
        if (t != null) faceTo(t.position());
        if (s >= 12 && s <= 50 && level() instanceof ServerLevel sl)
            for (ServerPlayer p : sl.getPlayers(x -> !x.isCreative() && !x.isSpectator() && x.distanceToSqr(this) < 28 * 28)) {
                // Отладка: косинус взгляда и прямая видимость.
                if (ChainedSmile.DEBUG && s % 10 == 0) {
                    Vec3 d = eyesAt().subtract(p.getEyePosition());
                    ChainedSmile.LOG.info("gaze {} cos {} los {}", p.getName().getString(),
                        p.getViewVector(1).dot(d.normalize()), p.hasLineOfSight(this));
                }
                if (!looksAtEyes(p)) continue;
                seen(p);
                return;
            }
        if (s >= STARE_TICKS) setState(HUNT);
    }

    /**
     * Applies nausea for 140 ticks, slowness II for 80 and darkness for 60. That player then
     * becomes prey.
     */
    private void seen(ServerPlayer p) {
        p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 140, 0), this);
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1), this);
        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), this);
        level().playSound(null, p.getX(), p.getY(), p.getZ(), AosoSounds.ROTTEN_LAUGH.get(), SoundSource.HOSTILE, 1.4f, 1.1f);
        if (msgSeen++ < 3)
            p.sendOverlayMessage(Component.translatable("aoso.rotten.seen").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        prey = p.getUUID();
        setTarget(p);
        startSink(0);
        // Starting the sink at tick 6 leaves 14 ticks until UNDER.
        stateTicks = 6; // укороченное погружение
    }

    // ── КОРНИ ────────────────────────────────────────────────────────────────

    private void rootsTick(@Nullable LivingEntity t) {
        // Faces the target through tick 10 and glints on tick 6. On tick 10 the aim point is the
        // target's position plus six ticks of its horizontal velocity.
        int s = stateTicks;
        getNavigation().stop();
        if (s <= 10 && t != null) faceTo(t.position());

        if (s == 6) poise().glint(eyesAt(), true, 30);
        if (s == 10) {
            // Упреждение: туда, где цель будет.
            Vec3 ahead = t != null
                ? t.position().add(t.getDeltaMovement().multiply(6, 0, 6))
                : position().add(fwd().scale(10));
            Vec3 d = ahead.subtract(position()).multiply(1, 0, 1);
            // A zero-length aim falls back to her body direction.
            rootDir = d.lengthSqr() < 1.0e-4 ? fwd() : d.normalize();
            rootFrom = position();
        }
        // Erupts on even ticks from 12 to 28, nine roots in all. They sit at 2.4 + k * 1.7 blocks
        // along the line, where k = (s - 12) / 2 in integer division, so the last one is at 16.0.
        if (s >= 12 && s < 30 && (s - 12) % 2 == 0 && rootDir != null && rootFrom != null)
            erupt(ground(rootFrom.add(rootDir.scale(2.4 + (s - 12) / 2 * 1.7))), 9f, 20);

        if (s >= ROOTS_TICKS) setState(HUNT);
    }

    /** Вырастить корень. */
    void erupt(Vec3 where, float amount, int snare) {
        // Spawning the root is skipped when create returns null, but the sound, particles and
        // damage still happen.
        if (!(level() instanceof ServerLevel sl)) return;
        RottenRoot root = AosoEntities.ROTTEN_ROOT.get().create(sl, EntitySpawnReason.EVENT);
        if (root != null) {
            root.snapTo(where.x, where.y, where.z, random.nextFloat() * 360, 0);
            sl.addFreshEntity(root);
        }
        sl.playSound(null, where.x, where.y, where.z, AosoSounds.ROTTEN_ROOTS.get(),
            SoundSource.HOSTILE, 1, 0.9f + random.nextFloat() * 0.3f);

        // Block particles use the block half a block below the point. Air produces none.
        BlockState under = sl.getBlockState(BlockPos.containing(where.x, where.y - 0.5, where.z));
        if (!under.isAir())
            sl.sendParticles(new BlockParticleOption(
                ParticleTypes.BLOCK, under), where.x, where.y + 0.2, where.z, 14, 0.4, 0.1, 0.4, 0.12);
        sl.sendParticles(MUD, where.x, where.y + 0.5, where.z, 8, 0.3, 0.5, 0.3, 0.01);

        // The box is inflated 2.6 blocks vertically, but entities must stand within 1.2 blocks
        // horizontally.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
            new AABB(where, where).inflate(1.2, 2.6, 1.2), this::hittable)) {
            if (e.position().subtract(where).horizontalDistance() > 1.2) continue;
            if (e.hurt(damageSources().mobAttack(this), amount)) {
                // Horizontal speed is cut to a fifth and vertical speed set to 0.55. GRIPPED lasts
                // `snare` ticks, and a snare of 0 skips it.
                e.setDeltaMovement(e.getDeltaMovement().x * 0.2, 0.55, e.getDeltaMovement().z * 0.2);
                e.syncVelocity = true;
                if (snare > 0)
                    e.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, snare, 0, false, false, true), this);
            }
        }
    }

    // ── Шаги: слух ───────────────────────────────────────────────────────────

    /** Кладёт метки под бегущих по земле игроков. */
    private void footsteps() {
        // Runs every 10 ticks and never while she is under ground. It only counts players who are
        // sprinting on the ground within 40 blocks.
        if (tickCount % 10 != 0 || !(level() instanceof ServerLevel sl)) return;
        if (submerged()) return;
        long now = sl.getGameTime();
        for (ServerPlayer p : sl.getPlayers(x -> !x.isCreative() && !x.isSpectator()
            && x.distanceToSqr(this) < 40 * 40)) {
            if (!p.isSprinting() || !p.onGround()) continue;
            Long cd = stepCd.get(p.getUUID());
            if (cd != null && now < cd) continue;
            // Each mark bursts 18 ticks after it is laid.
            stepCd.put(p.getUUID(), now + 30); // полторы секунды между метками
            marks.add(new Mark(p.position(), now + 18));
            if (msgSteps++ < 2)
                p.sendOverlayMessage(Component.translatable("aoso.rotten.steps").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
        }
    }

    /**
     * Pending marks flash a ring of eight RED points on even game ticks. Expired ones leave the
     * list within the removeIf pass.
     */
    private void tickMarks() {
        if (marks.isEmpty() || !(level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        List<Mark> bloom = new ArrayList<>();
        marks.removeIf(m -> {
            if (now < m.when()) {
                if (now % 2 == 0) {
                    Vec3 a = m.at();
                    for (int i = 0; i < 8; i++) {
                        double ang = Math.PI * i / 4;
                        sl.sendParticles(RED, a.x + Math.cos(ang) * 0.7, a.y + 0.08,
                            a.z + Math.sin(ang) * 0.7, 1, 0, 0, 0, 0);
                    }
                    sl.sendParticles(PALE, a.x, a.y + 0.1, a.z, 1, 0, 0, 0, 0);
                }
                return false;
            }
            bloom.add(m);
            return true;
        });
        // Истёкшие метки — корни.
        for (Mark m : bloom) erupt(ground(m.at()), 7f, 25);
    }

    /** Отпускает схваченную цель; при flung — отбрасывает её. */
    private void letGo(boolean flung) {
        // gorged is cleared before the null check, so a holder that has died or vanished is
        // dropped as well.
        LivingEntity e = gorgedEntity();
        gorged = -1;
        if (e == null) return;
        e.removeEffect(AosoEffects.GRIPPED);
        if (flung) {
            // Throws the entity away from her at 1.2 horizontally and 0.4 up. When it is right on
            // top of her, her facing is used instead.
            Vec3 dir = e.position().subtract(position()).multiply(1, 0, 1);
            dir = dir.lengthSqr() < 1.0e-4 ? fwd() : dir.normalize();
            e.push(dir.x * 1.2, 0.4, dir.z * 1.2);
            e.syncVelocity = true;
        }
    }

    @Override
    public void onReel(int stage) {
        letGo(false);
        byte cur = getState();
        if (cur == RAKE || cur == RISE || cur == GORGE || cur == MIRE || cur == ROOTS || cur == STARE || cur == STUCK)
            setState(HUNT);
        if (stage == 2 && level() instanceof ServerLevel sl)
            for (ServerPlayer p : sl.getPlayers(x -> x.distanceToSqr(this) < 900))
                p.sendOverlayMessage(Component.translatable("aoso.rotten.broken").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    /**
     * Settings handed to Poise. brokenHarm is set directly on the config.
     */
    @Override protected Poise.Config poiseConfig() {
        Poise.Config config = new Poise.Config().parries(3f).stagger(22).broken(80).enrage(0f);
        config.brokenHarm = 1.8f;
        return config;
    }

    @Override public boolean mayRage() {
        return false;
    }

    /**
     * Refuses during the intro, while reeling or while under ground. Each case resets the same
     * per-move fields as huntTick but sets no cooldowns. prey is set even when the move name is
     * unknown and false is returned.
     */
    @Override public boolean debugMove(String move, Player player) {
        if (inIntro() || reeling() || submerged()) return false;
        prey = player.getUUID();
        setTarget(player);
        faceTo(player.position());
        switch (move) {
            case "sink" -> startSink(0);
            case "rake" -> setState(RAKE);
            case "gorge" -> { gorged = -1; setState(GORGE); }
            case "mire" -> { mireHit.clear(); setState(MIRE); }
            case "roots" -> setState(ROOTS);
            case "stare" -> startStare(player);
            default -> { return false; }
        }
        return true;
    }

    @Nullable
    private LivingEntity gorgedEntity() {
        // -1 means nothing is held. A dead or missing entity also gives null, even while gorged
        // still holds its id.
        return gorged >= 0 && level().getEntity(gorged) instanceof LivingEntity e && e.isAlive() ? e : null;
    }

    // ── ПАСТЬ ────────────────────────────────────────────────────────────────

    private void gorgeTick(@Nullable LivingEntity t) {
        // Tracks the target until tick 10 and glints on tick 7. She lunges at 0.75 blocks per tick
        // from tick 11 to 14, then grabs on tick 15.
        int s = stateTicks;
        getNavigation().stop();
        if (s < 11 && t != null) faceTo(t.position());

        if (s == 7) poise().glint(eyesAt(), true, 12);
        // Рывок вперёд.
        if (s >= 11 && s < GORGE_GRAB) {
            Vec3 f = fwd();
            setDeltaMovement(f.x * 0.75, getDeltaMovement().y, f.z * 0.75);
        }
        if (s == GORGE_GRAB) {
            setDeltaMovement(Vec3.ZERO);
            playSound(AosoSounds.ROTTEN_RAKE.get(), 1.8f, 0.6f);
            Vec3 f = fwd();
            LivingEntity best = null;
            // Хватает ближайшего в дуге перед собой.
            for (LivingEntity e : inArc(2.2, 100))
                if (best == null || e.distanceToSqr(this) < best.distanceToSqr(this)) best = e;
            if (best != null) {
                gorged = best.getId();
                // The grab deals 4 damage, or 5 in phase two. A miss only throws up mud in front
                // of her.
                best.hurt(damageSources().indirectMagic(this, this), 4f * (isDeep() ? 1.25f : 1));
                if (best instanceof ServerPlayer sp && msgGorge++ < 2)
                    sp.sendOverlayMessage(Component.translatable("aoso.rotten.gorge").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            } else if (level() instanceof ServerLevel sl)
                fx(sl, MUD, getX() + f.x * 1.5, getY() + 0.1, getZ() + f.z * 1.5, 12, 0.5, 0.05, 0.5, 0.02);
        }

        LivingEntity e = gorgedEntity();
        if (e != null && s > GORGE_GRAB) {
            // A held player who switches to creative or spectator is released without being
            // thrown.
            if (e instanceof Player pl && (pl.isCreative() || pl.isSpectator())) {
                letGo(false);
            } else {
                // Тянет схваченного к пасти.
                Vec3 mouth = position().add(fwd().scale(1.3)).add(0, 0.9, 0);
                // Half of the gap to the mouth point is applied as velocity each tick. The mouth
                // point is 1.3 blocks ahead and 0.9 up. GRIPPED is renewed for 6 ticks each time.
                e.setDeltaMovement(mouth.subtract(e.position()).scale(0.5));
                e.syncVelocity = true;
                e.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, 6, 0, false, false, true), this);
                if (s == 21 || s == 28 || s == 35) {
                    playSound(AosoSounds.ROTTEN_LAUGH.get(), 0.9f, 1.5f);
                    // Resetting invulnerableTime lets the bites on ticks 21, 28 and 35 land
                    // despite earlier hits. Each bite that lands heals her by 8.
                    e.invulnerableTime = 0;
                    if (e.hurt(damageSources().indirectMagic(this, this), isDeep() ? 5f : 4f)) {
                        heal(8f);
                        if (level() instanceof ServerLevel esl)
                            fx(esl, RED, e.getX(), e.getY(0.7), e.getZ(), 14, 0.25, 0.3, 0.25, 0.02);
                    }
                }
                if (s >= 40) letGo(true);
            }
        }

        // Without a hold from tick 17, the move ends on tick 40. The release on tick 40 also sets
        // gorged to -1, so it ends there too. GORGE_TICKS applies only while gorged still holds an
        // id.
        if (s >= (gorged < 0 && s >= 17 ? 40 : GORGE_TICKS)) { letGo(true); setState(HUNT); }
    }

    // ── ТРЯСИНА ──────────────────────────────────────────────────────────────

    private void mireTick(@Nullable LivingEntity t) {
        // Faces the target until tick 7, sounds on tick 4, glints on tick 6, and sends the ring
        // out from tick 12.
        int s = stateTicks;
        getNavigation().stop();
        if (s < 8 && t != null) faceTo(t.position());
        if (s == 4) playSound(AosoSounds.ROTTEN_SINK.get(), 1.4f, 1.3f);
        if (s == 6) poise().glint(eyesAt(), true, 26);
        if (s == MIRE_HIT) playSound(AosoSounds.ROTTEN_DEEP.get(), 1.6f, 1.4f);
        if (s >= MIRE_HIT && s <= 30 && level() instanceof ServerLevel sl) {
            // The ring grows from 1 to 9.1 blocks over ticks 12 to 30. Points are r * 8 truncated,
            // from 8 up to 72.
            double r = 1 + (s - MIRE_HIT) * 0.45;
            int pts = (int) (r * 8);
            for (int i = 0; i < pts; i++) {
                double ang = Math.PI * 2 * i / pts + random.nextDouble() * 0.1;
                Vec3 a = ground(new Vec3(getX() + Math.cos(ang) * r, getY(), getZ() + Math.sin(ang) * r));
                sl.sendParticles(MUD, a.x, a.y + 0.15, a.z, 1, 0.05, 0.05, 0.05, 0);
                if (i % 5 == 0) sl.sendParticles(RED, a.x, a.y + 0.2, a.z, 1, 0.05, 0.05, 0.05, 0);
            }
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(r + 1, 2, r + 1), this::hittable)) {
                if (mireHit.contains(e.getId())) continue;
                double d = e.position().subtract(position()).horizontalDistance();
                // Only entities within 0.7 blocks of the ring edge, and grounded, are struck.
                if (Math.abs(d - r) > 0.7) continue;
                // Волна бьёт только тех, кто на земле.
                if (!Shockwave.grounded(e)) continue;
                // The id is recorded before hurt, so an entity whose damage was refused is not
                // tried again during this cast.
                mireHit.add(e.getId());
                // Deals 7 damage, or 9 in phase two. Adds GRIPPED for 30 ticks and slowness II for
                // 80.
                if (e.hurt(damageSources().mobAttack(this), isDeep() ? 9f : 7f)) {
                    e.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, 30, 0, false, false, true), this);
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1), this);
                    fx(sl, MUD, e.getX(), e.getY() + 0.3, e.getZ(), 10, 0.3, 0.2, 0.3, 0.01);
                }
            }
        }
        if (s >= MIRE_TICKS) setState(HUNT);
    }

    // ── ВТОРАЯ ФАЗА ──────────────────────────────────────────────────────────

    private void startDeep() {
        // She may enter this from SINK or UNDER, so gravity and collision are restored here.
        // Pending marks and any grab are dropped.
        poise().calm();
        letGo(false);
        marks.clear();
        getNavigation().stop();
        setNoGravity(false);
        noPhysics = false;
        LivingEntity tt = preyEntity();
        if (tt != null) faceCine(tt);
        setState(DEEP);
        Cutscenes.scene(this, "rotten_phase2", 170, 48.0);
        playSound(AosoSounds.ROTTEN_HURT.get(), 2.0f, 0.6f);
    }

    /**
     * Holds her in place. DATA_DEEP turns on at tick 66, and particles spread with the same DEEP
     * window that poolRadius uses.
     */
    private void deepTick() {
        int s = stateTicks;
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (s == 30) playSound(AosoSounds.ROTTEN_SINK.get(), 2.4f, 0.6f);
        if (s == 66) {
            entityData.set(DATA_DEEP, true);
            playSound(AosoSounds.ROTTEN_DEEP.get(), 3f, 0.8f);
        }
        if (s == 118) playSound(AosoSounds.ROTTEN_RISE.get(), 2f, 0.7f);
        if (s == 140) playSound(AosoSounds.ROTTEN_LAUGH.get(), 2.4f, 0.75f);
        if (level() instanceof ServerLevel sl && s > 30 && s < 130 && s % 3 == 0) {
            double r = 1 + 2.6 * win(s / 20f, 1.8f, 6.8f, 1.2f, 1f);
            for (int i = 0; i < 6; i++) {
                double ang = random.nextDouble() * Math.PI * 2;
                fx(sl, MUD, getX() + Math.cos(ang) * r, getY() + 0.1, getZ() + Math.sin(ang) * r, 1, 0.1, 0.05, 0.1, 0);
            }
        }
        // Ending raises base speed from 0.27 to 0.28 and makes roots ready after 30 ticks.
        if (s >= DEEP_TICKS) {
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.setBaseValue(0.28);
            setState(HUNT);
            rootsCd = 30;
            stareCd = 120;
            sinkCd = 80;
        }
    }

    /**
     * Damage carrying the invulnerability-bypass tag skips every rule below. Otherwise she is
     * immune during the intro and while under ground.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (level().isClientSide()) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        if (inIntro() || submerged()) return false;
        // Удар первым будит её.
        Entity atk = source.getEntity();
        // A hit from a player who is not in creative fills an empty prey and wakes her from IDLE.
        if (atk instanceof Player p && !p.isCreative()) {
            if (prey == null) prey = p.getUUID();
            if (getState() == IDLE) { wantIntro(p); setState(HUNT); }
        }
        // Схваченный вырывается прямым ударом.
        if (atk != null && atk.getId() == gorged && source.getDirectEntity() == atk && getState() == GORGE) {
            letGo(true);
            poise().wear(0.15f);
        }
        // Damage is scaled by DAMAGE_SCALE and raised by half while STUCK. A 20-point hit on a
        // stunned boss becomes about 13.6.
        boolean hit = super.hurtServer(level, source, amount * DAMAGE_SCALE * (getState() == STUCK ? 1.5f : 1f));
        if (hit && level() instanceof ServerLevel sl)
            sl.sendParticles(MUD, getX(), getY(0.6), getZ(), 8, 0.3, 0.6, 0.3, 0.01);
        // Checking both isDeep and DEEP keeps the phase change from starting twice.
        if (hit && !isDeep() && getState() != DEEP && isAlive() && getHealth() <= getMaxHealth() * 0.5f)
            startDeep();
        return hit;
    }

    // Под землёй её нельзя ни выбрать, ни толкнуть.
    @Override public boolean isPickable() {
        return !submerged() && super.isPickable();
    }

    @Override public boolean isPushable() {
        return !submerged() && super.isPushable();
    }

    /**
     * A first non-bypass death restores half health and starts the phase change. Only a death in
     * phase two, or one from bypass damage, goes on.
     */
    @Override
    public void die(DamageSource source) {
        // Первая смерть — переход во вторую фазу с половиной здоровья.
        if (!level().isClientSide() && !isDeep()
            && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            setHealth(getMaxHealth() * 0.5f);
            if (getState() != Rotten.DEEP) startDeep();
            return;
        }
        // Clears the marks and restores physics, then settles the body onto the floor below before
        // the base death runs.
        marks.clear();
        setNoGravity(false);
        this.noPhysics = false;
        if (!level().isClientSide()) {
            // Опустить на пол там, где умерла.
            Double fy = floorAt(getX(), getY(), getZ());
            if (fy != null) setPos(getX(), fy, getZ());
        }
        super.die(source);
        if (level() instanceof ServerLevel sl) SealAltarBlockEntity.bossDied(sl, this);
        bossBar.setProgress(0f);
        bossBar.clear();
        // The advancement goes only to a killer who is a server player.
        if (source.getEntity() instanceof ServerPlayer sp) award(sp, "korz/fifth_ring");
    }

    @Override
    protected void deathTick(int t) {
        // Keeps her still, and plays the cue sounds and mud on the server only.
        setDeltaMovement(Vec3.ZERO);
        if (!(level() instanceof ServerLevel sl)) return;
        if (t == 2) playSound(AosoSounds.ROTTEN_HURT.get(), 2f, 0.6f);
        if (t == 30) playSound(AosoSounds.ROTTEN_LAUGH.get(), 1.6f, 0.7f);
        if (t == 88) playSound(AosoSounds.ROTTEN_SINK.get(), 2f, 0.6f);
        if (t == 150) playSound(AosoSounds.ROTTEN_DEATH.get(), 2.5f, 1f);
        if (t > 80 && t < 200 && t % 4 == 0)
            fx(sl, MUD, getX(), getY() + 0.1, getZ(), 5, 0.8, 0.05, 0.8, 0.01);
    }

    @Override
    protected void deathEnded(ServerLevel level) {
        // A final mud burst when the death sequence ends.
        level.sendParticles(MUD, getX(), getY() + 0.2, getZ(), 30, 0.8, 0.1, 0.8, 0.02);
    }

    private static void award(ServerPlayer player, String path) {
        // Returns quietly when the advancement is not loaded. Otherwise it grants every remaining
        // criterion, which completes it.
        AdvancementHolder up = player.getServer().getAdvancements().get(Aoso.id(path));
        if (up == null) return;
        for (String c : player.getAdvancements().getOrStartProgress(up).getRemainingCriteria())
            player.getAdvancements().award(up, c);
    }

    /**
     * Sends particles to each player within 96 blocks of the point separately, with the boolean
     * flag set to true.
     */
    private void fx(ServerLevel sl, ParticleOptions p,
                    double x, double y, double z, int n, double dx, double dy, double dz, double spd) {
        for (ServerPlayer sp : sl.players())
            if (sp.distanceToSqr(x, y, z) < 96 * 96)
                sl.sendParticles(sp, p, true, x, y, z, n, dx, dy, dz, spd);
    }

    // ── Клиент ───────────────────────────────────────────────────────────────

    private void clientTick() {
        // The animation clock gets every synced state. Drips stop during death or the intro, and
        // while UNDER.
        byte s = getState();
        clock.tick(s);
        if (s != lastClientState) { lastClientState = s; clientStateTicks = 0; }
        else clientStateTicks++;

        if (deathTime > 0 || inIntro()) return;
        if (random.nextInt(3) == 0 && s != UNDER)
            level().addParticle(MUD, getRandomX(0.5), getY() + 1.0 + random.nextDouble() * 1.4,
                getRandomZ(0.5), 0, -0.05, 0);
    }

    private void updateBossBar() {
        // The bar shows only after the intro and outside IDLE.
        bossBar.update(!inIntro() && getState() != IDLE);
    }

    /**
     * The bar is detached on loss of tracking, on removal from the level and on remove, so no
     * player keeps it.
     */
    @Override public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.remove(player);
    }

    @Override public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!level().isClientSide()) bossBar.clear();
    }

    @Override public void remove(RemovalReason reason) {
        bossBar.clear();
        super.remove(reason);
    }

    /**
     * Keeps the bar title matching the display name.
     */
    @Override public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        bossBar.setName(getDisplayName());
    }

    @Override public AABB getBoundingBoxForCulling() {
        // The culling box reaches 4.5 blocks beyond the hitbox on each horizontal side and 1.5
        // vertically.
        return getBoundingBox().inflate(4.5, 1.5, 4.5);
    }

    @Override protected SoundEvent getAmbientSound() {
        // Под водой не говорит.
        return submerged() ? null : AosoSounds.ROTTEN_AMBIENT.get();
    }
    @Override public int getAmbientSoundInterval() {
        return 140;
    } // 7s

    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return AosoSounds.ROTTEN_HURT.get();
    }
    @Override protected SoundEvent getDeathSound() {
        // Returning null silences the default death sound.
        return null;
    } // звук смерти играет в deathTick

    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(AosoSounds.ROTTEN_STEP.get(), 0.5f, 0.9f + random.nextFloat() * 0.2f);
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Together with removeWhenFarAway, this keeps her from despawning.
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /**
     * Only the Deep flag is added, so state, cooldowns and prey start fresh on load.
     */
    @Override public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        tag.putBoolean("Deep", isDeep());
        Nbt.write(output, tag);
    }

    @Override public void readAdditionalSaveData(ValueInput input) {
        // The Deep flag defaults to false when missing. Max health is raised back to MAX_HEALTH if
        // the saved base is lower. The state is forced to IDLE, so she waits for a player within
        // 22 blocks.
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        entityData.set(DATA_DEEP, tag.getBooleanOr("Deep", false));
        // Здоровье не ниже MAX_HEALTH.
        var hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getBaseValue() < MAX_HEALTH) hp.setBaseValue(MAX_HEALTH);
        // После загрузки — снова покой.
        setState(IDLE);
    }

    @Override
    public SoundEvent presence() {
        // The presence sound reported for this boss.
        return AosoSounds.KORZ_PRESENCE_BLOOD.get();
    }
}
