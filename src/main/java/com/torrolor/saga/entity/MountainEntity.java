/*
 * Runs a two-phase boss entirely from a synced state byte: on the server, aiStep advances
 * cooldowns and delayed eruptions, then sends each tick to the handler for the current state, and
 * those handlers switch state through setState, which resets stateTicks so every handler times its
 * steps from zero. Ground attacks do not hit at once but queue Eruption records that tickEruptions
 * warns about and then spawns as root entities. Victims are kept as a UUID set plus a ping map,
 * and the fresh pings decide how many count as alive for healing and for refusing death in phase
 * two. die and hurtServer intercept damage to turn the first death into the head phase and to
 * block hits in buried, rising and burrowed states. Saving reduces every state to BURIED, HUNT or
 * HEAD, so a reload never resumes mid-attack.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Гора — босс в две фазы. В первой она — тело, что спит под землёй, просыпается при игроке,
 * охотится и бьёт когтями и корнями. Во второй над оставшимся телом поднимается голова, которая
 * летает, ныряет, бьёт лучом крови и пьёт из развешанных жертв. Пока жертвы живы, смерть во второй
 * фазе лишь возвращает ей здоровье.
 */
public class MountainEntity extends AosoBoss {

    // ── состояние (DATA_STATE) ──
    /** Под землёй, неуязвима; просыпается, когда рядом игрок. */
    public static final byte BURIED = 0;
    /** Поднимается из-под земли. */
    public static final byte RISING = 1;
    /** Охотится, бьёт лапами. */
    public static final byte HUNT = 2;
    /** Удар о землю: корни вырываются под целью. */
    public static final byte PLUNGE = 3;
    /** Уходит под землю и выныривает за спиной цели. */
    public static final byte BURROW = 4;
    /** Прыжок к цели с ударом при приземлении. */
    public static final byte LEAP = 5;
    /** Ряд стволов, вырывающихся к цели. */
    public static final byte TRUNKS = 6;
    /** Кольцо корней вокруг цели, затем ствол в центре. */
    public static final byte CAGE = 7;
    /** Два удара когтями и удар о землю. */
    public static final byte CRUSH = 8;
    /** Круговой взмах у земли с отбрасыванием. */
    public static final byte SWEEP = 9;
    /** Голова поднимается над телом — начало фазы 2. */
    public static final byte HEAD_RISE = 10;
    /** Голова в крови: дрейфует, выбирает удар. */
    public static final byte HEAD = 11;
    /** Нырок к цели с укусом. */
    public static final byte HEAD_DIVE = 12;
    /** Луч крови. */
    public static final byte HEAD_BEAM = 13;
    /** Серия стволов вокруг цели. */
    public static final byte HEAD_FOREST = 14;

    // ── длительности (тики) ──
    public static final int CRUSH_TICKS = 36;
    /**
     * Sweep length in ticks; sweepTick hits from tick 14 to 20 and returns to HUNT once stateTicks
     * reaches this.
     */
    public static final int SWEEP_TICKS = 32;
    /**
     * Claw windup shown on the client: getClaw maps the remaining ticks of this count to a 0..1
     * swing.
     */
    public static final int CLAW_TICKS = 12;
    /**
     * Base max health, also restored on load if the saved attribute base is lower.
     */
    public static final double MAX_HEALTH = 1400;
    /** Дальность преследования. */
    public static final double SIGHT = 100;

    /**
     * Intro and death lengths handed to the base class through introTicks and deathTicks.
     */
    public static final int INTRO_TICKS = 220;
    public static final int DEATH_TICKS = 200;
    /** Длительность сцены перехода во вторую фазу. */
    public static final int PHASE2_TICKS = 160;

    /**
     * Per-state lengths in ticks; each handler returns to HUNT or HEAD once stateTicks reaches its
     * value.
     */
    public static final int RISE_TICKS = 60;
    public static final int PLUNGE_TICKS = 36;
    public static final int BURROW_TICKS = 56;
    public static final int LEAP_TICKS = 32;
    public static final int DIVE_TICKS = 40;
    public static final int BEAM_TICKS = 46;
    public static final int TRUNKS_TICKS = 46;
    public static final int CAGE_TICKS = 50;
    public static final int FOREST_TICKS = 64;

    // ── параметры ──
    public static final int CAGE_BOUGHS = 12;
    /**
     * Distance of each cage bough from the target's position when the ring is placed.
     */
    public static final double CAGE_RADIUS = 2.5;
    /** Сколько жертв развешивается вокруг логова при появлении. */
    public static final int SEED_VICTIMS = 4;
    /** Больше этого новых жертв не вешает. */
    public static final int MAX_VICTIMS = 14;
    /** Глубина тела под землёй, пока она спит. */
    public static final float BURIED_DEPTH = 3.45F;
    /** Глубина тела в начале смерти. */
    public static final float KNEEL_DEPTH = 0.9F;
    /** Высота головы над ногами тела. */
    public static final float HEAD_FROM_FEET = 3.30F;

    /**
     * Entity event ids broadcast by the server and handled in handleEntityEvent to start the claw
     * and bite animations on clients.
     */
    private static final byte EVENT_CLAW_R = 70;
    private static final byte EVENT_CLAW_L = 71;
    private static final byte EVENT_BITE = 72;

    /**
     * Red dust for blood particles, shared with other classes in the package through package
     * access.
     */
    static final DustParticleOptions BLOOD =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.55F, 0.02F, 0.04F)), 1.3F);
    static final DustParticleOptions EARTH =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.14F, 0.09F, 0.08F)), 1.8F);

    /**
     * Current state byte, synced so the client can pick dimensions, sink depth and eye opening
     * from it.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(MountainEntity.class, EntityDataSerializers.BYTE);
    /**
     * Victim count as last computed by victimsLeft, synced for client display.
     */
    private static final EntityDataAccessor<Integer> DATA_VICTIMS =
            SynchedEntityData.defineId(MountainEntity.class, EntityDataSerializers.INT);
    /** Позиция тела, оставшегося на земле во второй фазе. */
    private static final EntityDataAccessor<Vector3fc> DATA_BODY =
            SynchedEntityData.defineId(MountainEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Body yaw frozen at the start of phase two so the left-behind body keeps its facing.
     */
    private static final EntityDataAccessor<Float> DATA_BODY_YAW =
            SynchedEntityData.defineId(MountainEntity.class, EntityDataSerializers.FLOAT);

    /** Логово: сюда она возвращается, надолго потеряв добычу. */
    @Nullable BlockPos home;

    /**
     * UUID of the current prey; resolved each tick by preyEntity, which drops it as null if the
     * entity is gone, dead, creative or too far.
     */
    @Nullable private UUID prey;
    /**
     * Server-side ticks spent in the current state; reset to zero by setState and not advanced
     * while reeling.
     */
    private int stateTicks;
    /**
     * Claw cooldown, windup timer and alternating arm; clawArm flips between 0 (right) and 1
     * (left) on every swing.
     */
    private int clawCooldown;
    private int clawTimer;
    private int clawArm;

    /**
     * Attack cooldowns in ticks; the starting values delay each attack after spawn, and aiStep
     * lowers them toward zero every tick.
     */
    private int plungeCooldown = 60;
    private int burrowCooldown = 160;
    private int leapCooldown = 30;
    private int diveCooldown = 40;
    private int beamCooldown = 120;
    private int trunkCooldown = 90;
    private int cageCooldown = 220;
    private int forestCooldown = 160;

    /** Как долго нет добычи; потеряла надолго — ушла домой под землю. */
    private int lostTicks;
    /**
     * Last count shown on the boss bar; -1 forces the next countVictims call to rewrite the bar
     * name.
     */
    private int lastVictimCount = -1;
    /**
     * Set once seedVictims has run, and saved, so the starting victims are hung only once per
     * boss.
     */
    private boolean seeded;

    /** Её жертвы; список сохраняется вместе с ней. */
    private final Set<UUID> victims = new LinkedHashSet<>();

    /** Последний отклик каждой жертвы: где она и когда откликнулась. */
    private final Map<UUID, Ping> pings = new HashMap<>();
    /**
     * Last ping of a victim: where it stood and the game time of the ping, used both for counting
     * and for drawing blood arcs.
     */
    private record Ping(Vec3 at, long when) {}

    /** Отложенные извержения: где ударит, когда и чем. */
    private record Eruption(Vec3 at, long when, byte kind, float yaw) {}

    /**
     * Pending eruptions; only tickEruptions removes entries, and startPhaseTwo and die clear the
     * list.
     */
    private final List<Eruption> eruptions = new ArrayList<>();

    /**
     * Targets carried between ticks of one attack: burrowTo set means the burrow returns home,
     * beamAim is the locked beam point, strikeAim the led trunk aim, cageAt the cage centre for
     * its trunk.
     */
    @Nullable private Vec3 burrowTo;
    @Nullable private Vec3 beamAim;
    @Nullable private Vec3 strikeAim;
    @Nullable private Vec3 cageAt;

    /**
     * Boss bar owned by this entity; it is updated every server tick and cleared on death and
     * removal.
     */
    private final AosoBossBar bossBar =
            new AosoBossBar(this, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10, true, true, 56);

    // клиентские счётчики анимации; когти и укус приходят событиями с сервера
    private int clientStateTicks;
    /**
     * Client-side countdowns for claw and bite animations, started by entity events and lowered by
     * one in clientTick.
     */
    private int clientClaw;
    private int clientClawArm;
    private int clientBite;
    /**
     * Last state seen on the client; starting at -1 makes the first clientTick reset
     * clientStateTicks.
     */
    private byte lastClientState = -1;

    /**
     * Animation clock fed the state byte every client tick.
     */
    public final StateClock clock = new StateClock();

    /**
     * Creates the boss with its experience reward; state and victims start through synced defaults
     * and the first aiStep.
     */
    public MountainEntity(EntityType<? extends MountainEntity> type, Level level) {
        super(type, level);
        this.xpReward = 120;
    }

    /**
     * Hooks the base boss class reads for its intro and death: cinematic name, lengths and the
     * range for starting the intro.
     */
    @Override protected String cinematic() { return "mountain"; }
    @Override protected int introTicks() { return INTRO_TICKS; }
    @Override protected int deathTicks() { return DEATH_TICKS; }
    @Override protected double introRange() { return 26; }

    /**
     * Picks the death cutscene by phase, so a death of the head plays a different scene than one
     * of the body.
     */
    @Override protected String deathCutscene() {
        return isPhaseTwo() ? "mountain_death" : "mountain_death_body";
    }

    /**
     * Attribute set: high knockback resistance, 1.5 step height and a 64-block safe fall distance
     * let the body walk and leap over terrain without fall effects.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.42)
                .add(Attributes.ATTACK_DAMAGE, 14)
                .add(Attributes.ATTACK_KNOCKBACK, 0.6)
                .add(Attributes.FOLLOW_RANGE, SIGHT)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.STEP_HEIGHT, 1.5)
                .add(Attributes.SAFE_FALL_DISTANCE, 64);
    }

    /**
     * Registers the synced fields with their starting values: buried, no victims, body at the
     * origin until phase two writes it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, BURIED);
        builder.define(DATA_VICTIMS, 0);
        builder.define(DATA_BODY, new Vector3f());
        builder.define(DATA_BODY_YAW, 0f);
    }

    /**
     * Float goal first, then the single goal that drives movement; all attack decisions are made
     * in aiStep, not in goals.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MountainEntityGoal(this));
    }

    /** Логово — место появления. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Records the spawn block as the lair that burrow-home and victim seeding use.
        this.home = blockPosition();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Reads the synced state; both sides use it, so client visuals follow server state changes.
     */
    public byte getState() { return entityData.get(DATA_STATE); }

    /**
     * Phase two covers every state numbered HEAD_RISE or above, so new head states must keep
     * numbers above 10.
     */
    public boolean isBuried() { return getState() == BURIED; }

    /** Фаза 2 — всё с {@link #HEAD_RISE} и выше. */
    public boolean isPhaseTwo() { return getState() >= HEAD_RISE; }

    /**
     * Victim count as synced from the server.
     */
    public int getVictimCount() { return entityData.get(DATA_VICTIMS); }

    /**
     * Copies the synced vector into a Vec3 so callers cannot change the synced value.
     */
    public Vec3 bodyPos() {
        Vector3f p = new Vector3f(entityData.get(DATA_BODY));
        return new Vec3(p.x, p.y, p.z);
    }

    /**
     * Frozen body yaw, meaningful only in phase two.
     */
    public float bodyYaw() { return entityData.get(DATA_BODY_YAW); }

    /**
     * Changes state only when it differs, so repeated calls with the same state do not restart
     * stateTicks; refreshDimensions follows because size depends on state.
     */
    void setState(byte state) {
        if (getState() != state) {
            entityData.set(DATA_STATE, state);
            stateTicks = 0;
            refreshDimensions();
        }
    }

    /** Занята атакой или ждёт удара когтя. */
    boolean busy() { return getState() != HUNT || clawTimer > 0; }

    /**
     * Lair centre at block bottom, falling back to the current block if no lair is set.
     */
    Vec3 homeCenter() {
        return Vec3.atBottomCenterOf(home != null ? home : blockPosition());
    }

    /**
     * Resolves prey on the server only; it returns null when the UUID is unset, the entity is not
     * living or dead, a creative or spectator player, or at least 16000 squared distance away
     * (about 126 blocks).
     */
    @Nullable
    LivingEntity preyEntity() {
        if (prey == null || !(level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(prey);
        if (!(e instanceof LivingEntity living) || !living.isAlive()
                || e instanceof Player p && (p.isCreative() || p.isSpectator())
                || living.distanceToSqr(this) >= 16000) return null;
        return living;
    }

    // ─────────────────────────────── поза ───────────────────────────────

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Buried it keeps its width but is 1.3 tall; as a head in phase two it becomes a 1.3 by
        // 1.4 box; otherwise the type's default size applies.
        EntityDimensions base = super.getDefaultDimensions(pose);
        if (getState() == BURIED) return EntityDimensions.scalable(base.width(), 1.3F).withEyeHeight(1.1F);
        if (isPhaseTwo()) return EntityDimensions.scalable(1.3F, 1.4F).withEyeHeight(0.85F);
        return base;
    }

    /**
     * In phase two the entity is the head, so the culling box is widened to include a 5 by 5 by 5
     * box around the left-behind body that the renderer still draws.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        AABB base = super.getBoundingBoxForCulling();
        if (!isPhaseTwo()) return base;
        Vec3 b = bodyPos();
        return base.minmax(new AABB(b.x - 2.5, b.y - 0.5, b.z - 2.5, b.x + 2.5, b.y + 4.5, b.z + 2.5));
    }

    // ─────────────────────────── клиент ───────────────────────────

    public float getClientStateTicks(float partialTick) { return clientStateTicks + partialTick; }

    /** Ход замаха когтем, 0..1. */
    public float getClaw(float partialTick) {
        // Progress climbs as the countdown falls: with 12 ticks left and partialTick 0 it is 0,
        // with 6 left it is 0.5, and at 0 the early return gives 0.
        if (clientClaw <= 0) return 0;
        return Mth.clamp(1 - (clientClaw - partialTick) / CLAW_TICKS, 0, 1);
    }

    /** Левой — 1, правой — 0. */
    public int getClawArm() { return clientClawArm; }

    /**
     * Bite progress over 10 ticks, same shape as getClaw.
     */
    public float getBite(float partialTick) {
        if (clientBite <= 0) return 0;
        return Mth.clamp(1 - (clientBite - partialTick) / 10f, 0, 1);
    }

    /** Насколько глубоко тело ушло под землю. */
    public float sinkDepth(float partialTick) {
        // A dying body sinks from kneel depth 0.9 to 3.45 between 4.6 and 7.6 seconds; during the
        // intro it rises from 3.45 to 0 between 3.0 and 6.2 seconds; the death and intro checks
        // come before state so cutscenes win.
        float d = deathSeconds();
        if (d >= 0) return KNEEL_DEPTH + (BURIED_DEPTH - KNEEL_DEPTH) * ramp(d, 4.6f, 7.6f);
        float in = introTime(partialTick);
        if (in >= 0) return BURIED_DEPTH * (1 - ramp(in, 3.0f, 6.2f));
        float t = (clientStateTicks + partialTick) / 20f;
        return switch (getState()) {
            case BURIED -> BURIED_DEPTH;
            case RISING -> BURIED_DEPTH * (1 - ramp(t, 0.1f, 2.5f));
            case BURROW -> {
                // уходит вниз, затем выныривает обратно
                float back = ramp(t, 0, 0.8f) - ramp(t, 1.6f, 2.2f);
                // The 56-tick burrow lasts 2.8 seconds: sinking to 4.25 by 0.8 seconds lines up
                // with the server teleport at tick 16, and coming back from 1.6 seconds lines up
                // with the emergence at tick 32.
                yield 4.25f * back;
            }
            default -> 0;
        };
    }

    /** 0 — глаза закрыты, 1 — открыты. */
    public float eyeOpen(float partialTick) {
        float d = deathSeconds();
        if (d >= 0) return 1 - ramp(d, 2.6f, 3.8f);
        float in = introTime(partialTick);
        if (in >= 0) return ramp(in, 5.2f, 5.8f);
        float t = (clientStateTicks + partialTick) / 20f;
        return switch (getState()) {
            case BURIED -> 0;
            case RISING -> ramp(t, 1.6f, 2.2f);
            default -> 1;
        };
    }

    /**
     * Server broadcasts these ids from huntTick and diveTick; each starts the matching client
     * countdown, and other ids pass to the superclass.
     */
    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            case EVENT_CLAW_R -> { clientClaw = CLAW_TICKS; clientClawArm = 0; }
            case EVENT_CLAW_L -> { clientClaw = CLAW_TICKS; clientClawArm = 1; }
            case EVENT_BITE -> clientBite = 10;
            default -> super.handleEntityEvent(id);
        }
    }

    /**
     * Clients learn of state changes only through sync, so dimensions are refreshed here as
     * setState does on the server.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_STATE.equals(key)) refreshDimensions();
    }

    // ─────────────────────────────── цикл ───────────────────────────────

    @Override
    public void aiStep() {
        // Client ticks run only clientTick; everything after is server logic, where home and
        // seeding are done lazily and the victim count is refreshed every 10 ticks even during
        // intro or death.
        super.aiStep();

        if (level().isClientSide()) { clientTick(); return; }

        if (home == null) home = blockPosition();
        if (!seeded) seedVictims();
        if (tickCount % 10 == 0) countVictims();

        if (inIntro() || isDeadOrDying()) { updateBossBar(); return; }

        // оглушена: только доигрывает уже назначенные извержения
        if (reeling()) {
            tickEruptions();
            updateBossBar();
            return;
        }
        // Counted only after the intro, death and reeling exits, so a stun pauses attack timing
        // while queued eruptions still go off.
        stateTicks++;

        // Every cooldown drops by cdStep per tick and is clamped at zero, since the attack
        // choosers test for exactly zero.
        int step = cdStep();
        if (crushCooldown > 0) crushCooldown = Math.max(0, crushCooldown - step);
        if (sweepCooldown > 0) sweepCooldown = Math.max(0, sweepCooldown - step);
        if (clawCooldown > 0) clawCooldown = Math.max(0, clawCooldown - step);
        if (plungeCooldown > 0) plungeCooldown = Math.max(0, plungeCooldown - step);
        if (burrowCooldown > 0) burrowCooldown = Math.max(0, burrowCooldown - step);
        if (leapCooldown > 0) leapCooldown = Math.max(0, leapCooldown - step);
        if (diveCooldown > 0) diveCooldown = Math.max(0, diveCooldown - step);
        if (beamCooldown > 0) beamCooldown = Math.max(0, beamCooldown - step);
        if (trunkCooldown > 0) trunkCooldown = Math.max(0, trunkCooldown - step);
        if (cageCooldown > 0) cageCooldown = Math.max(0, cageCooldown - step);
        if (forestCooldown > 0) forestCooldown = Math.max(0, forestCooldown - step);
        // Eruptions are handled before the state handlers, so one scheduled with zero warning this
        // tick would fire on the next.
        tickEruptions();

        // цель пересматривается раз в секунду
        if (tickCount % 20 == 0 && getState() != BURIED) chooseTarget();
        // Target is resolved once per tick and shared by the handler and the claw landing below.
        LivingEntity target = preyEntity();

        // Each state has its own handler; HUNT without prey runs lostTick, and a found prey resets
        // the lost counter.
        switch (getState()) {
            case BURIED -> buriedTick();
            case RISING -> risingTick();
            case HUNT -> {
                if (target == null) lostTick(); else { lostTicks = 0; huntTick(target); }
            }
            case PLUNGE -> plungeTick(target);
            case BURROW -> burrowTick(target);
            case LEAP -> leapTick(target);
            case TRUNKS -> trunksTick(target);
            case CAGE -> cageTick(target);
            case CRUSH -> crushTick(target);
            case SWEEP -> sweepTick(target);
            case HEAD_RISE -> headRiseTick();
            case HEAD -> headTick(target);
            case HEAD_DIVE -> diveTick(target);
            case HEAD_BEAM -> beamTick(target);
            case HEAD_FOREST -> forestTick(target);
            default -> {}
        }

        // удар когтя приходит через несколько тиков после замаха; без цели его нет
        if (clawTimer > 0 && --clawTimer == 0 && target != null) clawLands();

        // Drinking runs every phase-two tick, including during HEAD_RISE, where drinkVictims
        // itself holds back.
        if (isPhaseTwo()) drinkVictims();
        // Once a second, bleeding players nearby are made to glow.
        if (tickCount % 20 == 0 && getState() != BURIED) seeBlood();

        updateBossBar();
    }

    /**
     * Runs once a second outside BURIED: a player within 40 blocks replaces non-player prey, and
     * replaces player prey when its squared distance plus 16 is smaller, e.g. 9 blocks (81+16=97)
     * beats 10 (100).
     */
    private void chooseTarget() {
        LivingEntity current = preyEntity();
        // игрок важнее зверя, если он не намного дальше
        Player player = level().getNearestPlayer(getX(), getY(), getZ(), 40,
                e -> e instanceof Player p && !p.isCreative() && !p.isSpectator());
        if (player != null && (!(current instanceof Player)
                || player.distanceToSqr(this) + 16 < current.distanceToSqr(this))) {
            prey = player.getUUID(); setTarget(player); return;
        }
        // Creatures are only looked for when nothing is held, so a held animal or villager is kept
        // until it is lost.
        if (current == null) {
            LivingEntity creature = findCreature(24);
            if (creature != null) { prey = creature.getUUID(); setTarget(creature); }
        }
    }

    /**
     * Nearest match of the prey filter within range; starting bestD at range squared also drops
     * entities in the inflated box corners beyond range.
     */
    @Nullable
    private LivingEntity findCreature(double range) {
        LivingEntity best = null;
        double bestD = range * range;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(range), MountainEntity::prey)) {
            double d = e.distanceToSqr(this);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /**
     * Creatures it hunts when no player is chosen: the listed blood mobs, villagers, raiders and
     * animals, only while alive.
     */
    static boolean prey(LivingEntity e) {
        if (!e.isAlive()) return false;
        return e instanceof BloodWolf || e instanceof BloodMutant || e instanceof AbstractVillager
                || e instanceof Raider || e instanceof Animal;
    }

    // ──────────── под землёй ────────────

    private void buriedTick() {
        // Stays put and can only fall while buried; every 10 ticks a survival player within 18
        // blocks wakes it, and each check has a 1 in 14 heartbeat sound.
        getNavigation().stop();
        setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);

        if (tickCount % 10 != 0) return;
        Player near = level().getNearestPlayer(getX(), getY(), getZ(), 18,
                e -> e instanceof Player p && !p.isCreative() && !p.isSpectator());
        if (near != null) wake(near);
        if (random.nextInt(14) == 0) playSound(AosoSounds.MOUNTAIN_HEARTBEAT.get(), 1.4f, 0.8f);
    }

    /**
     * Takes the player as prey; if the intro starts, introEnded sets HUNT later, otherwise it
     * rises at once.
     */
    private void wake(Player player) {
        prey = player.getUUID();
        setTarget(player);
        if (player instanceof ServerPlayer sp && playIntro(sp)) return;
        setState(RISING);
    }

    /**
     * After the intro it goes straight to HUNT with plunge held for at least 40 ticks and the claw
     * ready in 10.
     */
    @Override
    protected void introEnded() {
        setState(HUNT);
        plungeCooldown = Math.max(plungeCooldown, 40);
        clawCooldown = 10;
    }

    /**
     * Rising lasts RISE_TICKS: dirt every other tick for the first 50, a roar at tick 44, then
     * HUNT.
     */
    private void risingTick() {
        getNavigation().stop();
        int t = stateTicks;
        if (t == 1) playSound(AosoSounds.MOUNTAIN_RISE.get(), 3, 1);
        if (t < 50 && level() instanceof ServerLevel level && t % 2 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                    getX(), getY() + 0.2, getZ(), 10, 1.2, 0.2, 1.2, 0.15);
        }
        if (t == 44) roar();
        if (t >= RISE_TICKS) setState(HUNT);
    }

    /**
     * Block for dust particles: the one below, or rooted dirt when that is air.
     */
    private BlockState groundState() {
        BlockState below = level().getBlockState(blockPosition().below());
        return below.isAir() ? Blocks.ROOTED_DIRT.defaultBlockState() : below;
    }

    /**
     * Clears prey each tick it is missing; after 200 lost ticks (10 seconds) it burrows with
     * burrowTo set to the lair, which makes burrowTick put it back to sleep.
     */
    private void lostTick() {
        prey = null;
        setTarget(null);
        if (++lostTicks > 200) {
            lostTicks = 0;
            burrowTo = homeCenter();
            setState(BURROW);
            playSound(AosoSounds.MOUNTAIN_BURROW.get(), 2, 0.9f);
        }
    }

    // ──────────── охота ────────────

    private final MoveChooser chooser = new MoveChooser(4, 0.5).patient(1.6);

    // ходы для MoveChooser
    private static final int M_SWEEP = 1;
    /**
     * Move ids offered to the shared MoveChooser; the hunt and head choosers use disjoint ids.
     */
    private static final int M_CRUSH = 2;
    private static final int M_CAGE = 3;
    private static final int M_TRUNKS = 4;
    private static final int M_LEAP = 5;
    private static final int M_BURROW = 6;
    private static final int M_PLUNGE = 7;
    private static final int M_CLAW = 8;
    private static final int M_DIVE = 9;
    private static final int M_FOREST = 10;
    private static final int M_BEAM = 11;

    /**
     * Picks one move only when not busy: each attack whose cooldown is zero and whose distance and
     * sight checks pass is offered with a weight grown by the target's habits, e.g. crush weighs
     * 1.6 plus the guard habit.
     */
    private void huntTick(LivingEntity target) {
        if (!busy()) {
            double d = distanceTo(target);
            boolean sees = hasLineOfSight(target);
            boolean hurt = getHealth() < getMaxHealth() * 0.75f;

            CombatMemory.Habits h = habits(target);
            MoveChooser c = chooser.begin();
            // Sweep needs the boss below 75% health (1050 of 1400) and the target within 5 blocks.
            if (hurt && sweepCooldown == 0 && d < 5) c.offer(M_SWEEP, 2 + 1.5 * h.pressure + 1.0 * h.guard);
            if (crushCooldown == 0 && d < 4.2 && sees) c.offer(M_CRUSH, 1.6 + 1.0 * h.guard);
            if (cageCooldown == 0 && d > 3 && d < 14 && sees && target.onGround())
                c.offer(M_CAGE, 1.2 + 1.2 * h.dodge + 0.8 * h.distance);
            if (trunkCooldown == 0 && d > 5 && d < 18 && sees) c.offer(M_TRUNKS, 1.2 + 1.2 * h.distance + 1.0 * h.ranged);
            if (leapCooldown == 0 && d > 5.5 && d < 16 && sees) c.offer(M_LEAP, 1.1 + 1.0 * h.distance + 0.6 * h.dodge);
            if (burrowCooldown == 0 && d < 40 && (d > 14 || !sees)) c.offer(M_BURROW, 1.5 + 1.5 * h.distance + 1.0 * h.ranged);
            if (plungeCooldown == 0 && d > 4.5 && d < 22 && sees) c.offer(M_PLUNGE, 1.1 + 1.0 * h.distance + 0.8 * h.aerial);
            if (clawCooldown == 0 && d < 4.4) c.offer(M_CLAW, 1.2 + 0.5 * (1 - h.guard));

            // A negative pick means nothing was offered or chosen, and the tick ends with no
            // attack.
            int move = c.pick(random);
            if (move < 0) return;
            c.used(move);
            switch (move) {
                // Every attack branch sets the state, stops navigation and puts its own cooldown;
                // trunks and cage also push back leap and trunks so these are not chained.
                case M_CRUSH -> { faceNow(target); setState(CRUSH); getNavigation().stop(); crushCooldown = 120; }
                case M_PLUNGE -> { poise().glint(true, 40, 0.9f); setState(PLUNGE); getNavigation().stop(); plungeCooldown = 130 + random.nextInt(60); }
                case M_BURROW -> { setState(BURROW); getNavigation().stop(); burrowTo = null; burrowCooldown = 240 + random.nextInt(80); playSound(AosoSounds.MOUNTAIN_BURROW.get(), 2.2f, 1); }
                case M_LEAP -> { poise().glint(true, 36, 0.7f); setState(LEAP); getNavigation().stop(); leapCooldown = 60 + random.nextInt(40); }
                case M_TRUNKS -> { poise().glint(true, 40, 0.8f); setState(TRUNKS); getNavigation().stop(); trunkCooldown = 170 + random.nextInt(60); leapCooldown = Math.max(leapCooldown, 30); }
                case M_CAGE -> { poise().glint(true, 40, 0.8f); setState(CAGE); getNavigation().stop(); cageCooldown = 340 + random.nextInt(100); trunkCooldown = Math.max(trunkCooldown, 60); }
                case M_SWEEP -> { faceNow(target); setState(SWEEP); getNavigation().stop(); sweepCooldown = 200; poise().glint(position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.6)).add(0, 0.6, 0), true, 24); }
                default -> { // коготь: удар придёт через clawTimer тиков
                    // The swing arm alternates and both sides see the same arm through the event
                    // id.
                    clawArm = 1 - clawArm;
                    // The hit comes from aiStep's clawTimer countdown: set to 5 here and lowered
                    // to 4 later this same tick, it reaches 0 and lands on the fourth tick after,
                    // while busy blocks other moves until then.
                    clawTimer = 5;
                    clawCooldown = 12;
                    poise().glint(false, 0, 0.6f);
                    level().broadcastEntityEvent(this, clawArm == 0 ? EVENT_CLAW_R : EVENT_CLAW_L);
                    playSound(AosoSounds.MOUNTAIN_CLAW.get(), 1.5f, 0.9f + random.nextFloat() * 0.2f);
                }
            }
        }
    }

    /**
     * Crush and sweep cooldowns, also lowered in aiStep.
     */
    private int crushCooldown = 40;
    private int sweepCooldown = 120;

    /**
     * Poise settings for the base class; staggerScale is set after the builder calls.
     */
    @Override
    protected Poise.Config poiseConfig() {
        Poise.Config config = new Poise.Config().parries(4).stagger(20).broken(80).enrage(0);
        config.staggerScale = 0.85f;
        return config;
    }

    /** Оглушение прерывает замах и текущую атаку. */
    @Override
    public void onReel(int burst) {
        // Reeling drops any pending claw and returns body attacks to HUNT and head dive or beam to
        // HEAD; burrow, leap and forest are left running.
        clawTimer = 0;
        byte s = getState();
        if (s == CRUSH || s == SWEEP || s == PLUNGE
                || s == TRUNKS || s == CAGE)
            setState(HUNT);
        if (s == HEAD_DIVE || s == HEAD_BEAM) setState(HEAD);
    }

    /**
     * Adds this class's hittable filter to the base class check, so roots, victims and creative or
     * spectator players are never struck.
     */
    @Override
    protected boolean mayStrike(LivingEntity target) {
        return super.mayStrike(target) && hittable(target);
    }

    // ──────────── удары телом ────────────

    /** Точка над когтем, где вспыхивает предупреждение. */
    private Vec3 clawPos(boolean left) {
        // Forward is (-sin yaw, cos yaw) in Minecraft yaw; the point is 1.4 ahead, 1.2 to the side
        // and 3 up.
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double side = left ? -1.2 : 1.2; // левое и правое — относительно тела
        return new Vec3(getX() + fx * 1.4 + fz * side, getY() + 3.0, getZ() + fz * 1.4 - fx * side);
    }

    /**
     * Crush timeline: claw hits at ticks 6 and 13 in a 150-degree arc, a slam at 24 that launches
     * targets up 0.7 and rings six roots, then HUNT at 36.
     */
    private void crushTick(@Nullable LivingEntity target) {
        int t = stateTicks;
        // доворачивается к цели только перед каждым ударом
        if (target != null && (t < 4 || t > 9 && t < 12 || t > 16 && t < 20)) faceNow(target);
        if (t == 3) poise().glint(clawPos(true), false, 0);
        if (t == 10) poise().glint(clawPos(false), false, 0);
        if (t == 18) poise().glint(clawPos(true).add(0, 1, 0), false, 0);
        if (t == 6 || t == 13) {
            playSound(AosoSounds.MOUNTAIN_CLAW.get(), 1.6f, 0.9f + random.nextFloat() * 0.2f);
            for (LivingEntity e : inArc(4.2, 150)) {
                if (strike(e, 0.8f, 0.5f)) e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 100, 0), this);
            }
        }
        if (t == 24 && level() instanceof ServerLevel level) {
            playSound(AosoSounds.MOUNTAIN_SLAM.get(), 2.6f, 0.9f);
            Vec3 at = position().add(Vec3.directionFromRotation(0, getYRot()).scale(2));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                    at.x, at.y + 0.1, at.z, 60, 1.6, 0.1, 1.6, 0.25);
            for (LivingEntity e : inArc(4.4, 100)) {
                if (strike(e, 1.5f, 0)) {
                    e.setDeltaMovement(e.getDeltaMovement().x, 0.7, e.getDeltaMovement().z);
                    e.syncVelocity = true;
                }
            }
            // шесть корней кольцом вокруг точки удара, один за другим
            for (int i = 0; i < 6; i++) {
                // Roots sit 3 blocks from the slam point at 60-degree steps with warnings of 8 to
                // 13 ticks, so they erupt one after another around the ring.
                double ang = i / 6.0 * Math.PI * 2;
                scheduleEruption(at.add(Math.cos(ang) * 3, 0, Math.sin(ang) * 3), 8 + i);
            }
        }
        if (t >= CRUSH_TICKS) setState(HUNT);
    }

    /**
     * Sweep is active from tick 14 to 20, seven ticks in which the swing angle runs from yaw+100
     * down to yaw-98.
     */
    private void sweepTick(@Nullable LivingEntity target) {
        int t = stateTicks;
        if (t >= 14 && t <= 20 && level() instanceof ServerLevel level) {
            // направление взмаха поворачивается на 33° за тик
            float swept = getYRot() + 100 - (t - 14) * 33;
            // Particles mark the swing line at 0.7-block steps from 1.5 to 5 blocks.
            Vec3 dir = Vec3.directionFromRotation(0, swept);
            for (double d = 1.5; d <= 5; d += 0.7) {
                Vec3 p = position().add(dir.scale(d));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        p.x, p.y + 0.15, p.z, 3, 0.2, 0.05, 0.2, 0.1);
                level.sendParticles(BLOOD, p.x, p.y + 0.3, p.z, 1, 0.1, 0.05, 0.1, 0);
            }
            if (t == 15) playSound(AosoSounds.MOUNTAIN_SLAM.get(), 2.2f, 1.3f);
            // бьёт каждый тик тех, кто у земли в секторе ±40° от взмаха
            for (LivingEntity e : inArc(5, 360)) {
                // Only targets no higher than 0.9 above its feet are hit, so jumping can clear the
                // sweep.
                if (e.getY() > getY() + 0.9) continue;
                Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
                // Converts the target's direction to yaw with the same atan2 minus 90 form as
                // faceTo and skips it when more than 40 degrees off the current swing.
                if (Math.abs(Mth.wrapDegrees((float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90 - swept)) > 40) continue;
                // Hurt cooldown is cleared so targets in the swing path can be hit on successive
                // ticks.
                e.invulnerableTime = 0;
                if (strike(e, 1.1f, 0)) {
                    // Knockback is horizontal and perpendicular to the swing line, scaled to 1.3,
                    // with a fixed 0.75 upward push.
                    Vec3 k = new Vec3(-dir.z, 0, dir.x).scale(-1);
                    e.setDeltaMovement(k.x * 1.3, 0.75, k.z * 1.3);
                    e.syncVelocity = true;
                }
            }
        }
        if (t >= SWEEP_TICKS) setState(HUNT);
    }

    /** Кровоточащие игроки поблизости подсвечиваются. */
    private void seeBlood() {
        // Server only: every non-spectator player within 48 blocks who is bleeding gets a short
        // Glowing without particles or icon.
        if (!(level() instanceof ServerLevel level)) return;
        for (ServerPlayer p : level.getPlayers(p -> !p.isSpectator()
                && p.distanceToSqr(this) < 48 * 48 && p.hasEffect(AosoEffects.BLEEDING))) {
            p.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, false), this);
        }
    }

    /** Удар когтем по всем перед ней. */
    private void clawLands() {
        // Hits hittable entities within 4.9 horizontal blocks that are in front; dot below 0.15
        // means more than about 81 degrees off, but entities within 1 block are hit from any side.
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(4.8, 1, 4.8), this::hittable)) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            if (to.length() > 4.9) continue;
            if (to.lengthSqr() > 1 && to.normalize().dot(fwd) < 0.15) continue;
            // Bleeding II for 140 ticks follows if the attack lands or the target is still alive
            // afterward.
            if (Dmg.attack(this, e) || e.isAlive()) e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 140, 1), this);
        }
        if (level() instanceof ServerLevel level) {
            Vec3 at = position().add(fwd.scale(2.4)).add(0, 1.2, 0);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(BLOOD, at.x, at.y, at.z, 12, 0.8, 0.3, 0.8, 0);
        }
    }

    /**
     * Shared target filter: excludes itself, dead entities, its own roots and victims, and
     * creative or spectator players.
     */
    boolean hittable(LivingEntity e) {
        return e != this && e.isAlive() && !(e instanceof MountainRoot)
                && !(e instanceof MountainVictim)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    // ──────────── прыжок и удар о землю ────────────

    private void leapTick(@Nullable LivingEntity target) {
        // The jump is launched at tick 8 with speed min(2.2, horizontal distance / 8), e.g. 12
        // blocks gives 1.5 and 20 blocks the 2.2 cap, and a fixed 0.72 upward.
        getNavigation().stop();
        int t = stateTicks;
        if (t == 8 && target != null) {
            Vec3 to = target.position().subtract(position());
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            double speed = Math.min(2.2, flat / 8);
            Vec3 v = flat < 0.001 ? Vec3.ZERO : new Vec3(to.x / flat, 0, to.z / flat);
            setDeltaMovement(v.x * speed, 0.72, v.z * speed);
            // Flags the new velocity for sending to clients.
            needsSync = true;
            playSound(AosoSounds.MOUNTAIN_CLAW.get(), 2, 0.6f);
        }
        // Landing is checked only after tick 12 so the launch has left the ground; it also forces
        // the slam at LEAP_TICKS if still airborne.
        if (t > 12 && (onGround() || t >= LEAP_TICKS)) {
            playSound(AosoSounds.MOUNTAIN_SLAM.get(), 2.5f, 1.1f);
            if (level() instanceof ServerLevel l) {
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        getX(), getY() + 0.1, getZ(), 50, 1.4, 0.1, 1.4, 0.25);
                // Landing hits within 2.6 horizontal blocks for 12 damage and pushes them away
                // from it.
                for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(2.6, 1, 2.6), this::hittable)) {
                    e.hurt(damageSources().mobAttack(this), 12);
                    Vec3 k = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                    e.push(k.x * 1.1, 0.45, k.z * 1.1);
                    e.syncVelocity = true;
                }
            }
            setState(HUNT);
        }
    }

    /**
     * Plunge slams at tick 10, then roots go under the target at ticks 12, 20 and 28, and HUNT
     * returns at 36.
     */
    private void plungeTick(@Nullable LivingEntity target) {
        getNavigation().stop();
        int t = stateTicks;
        if (t == 10) {
            playSound(AosoSounds.MOUNTAIN_SLAM.get(), 2.5f, 0.9f);
            if (level() instanceof ServerLevel level) {
                Vec3 at = position().add(Vec3.directionFromRotation(0, yBodyRot).scale(1.6));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        at.x, at.y + 0.1, at.z, 40, 1, 0.1, 1, 0.2);
            }
        }
        // три корня под цель с упреждением по её скорости
        if ((t == 12 || t == 20 || t == 28) && target != null) {
            // Aim is led by 8 ticks of the target's horizontal speed, and the root warns for 11
            // ticks before it erupts.
            Vec3 lead = target.getDeltaMovement().multiply(1, 0, 1).scale(8);
            scheduleEruption(target.position().add(lead), 11);
            if (t == 12) {
                // и по одному под остальных игроков рядом с целью
                for (Player p : level().getEntitiesOfClass(Player.class, target.getBoundingBox().inflate(14),
                        p -> p != target && hittable(p))) {
                    scheduleEruption(p.position(), 13);
                }
            }
        }
        if (t >= PLUNGE_TICKS) setState(HUNT);
    }

    // ──────────── извержения корней ────────────

    private void scheduleEruption(Vec3 at, int warn) {
        // Plain root at a random facing.
        scheduleEruption(at, warn, MountainRoot.SPIKE, random.nextFloat() * 360);
    }

    /**
     * Drops the point to the heightmap top so roots erupt on the surface, unless that is over 5
     * blocks off, e.g. at y 64.2 with a surface of 80 it stays at 64, so caves and overhangs keep
     * the aimed height.
     */
    private void scheduleEruption(Vec3 at, int warn, byte kind, float yaw) {
        int x = Mth.floor(at.x), z = Mth.floor(at.z);
        int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (Math.abs(ground - at.y) > 5) ground = Mth.floor(at.y);
        // Due time is absolute game time, so the delay survives ticks in which the handler is not
        // run.
        eruptions.add(new Eruption(new Vec3(at.x, ground, at.z), level().getGameTime() + warn, kind, yaw));
    }

    /**
     * Pending eruptions show warning particles every even game tick until due; due ones are taken
     * out with the iterator and erupted after the loop.
     */
    private void tickEruptions() {
        if (eruptions.isEmpty() || !(level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        List<Eruption> fired = new ArrayList<>();
        for (var it = eruptions.iterator(); it.hasNext(); ) {
            Eruption e = it.next();
            Vec3 at = e.at();
            byte kind = e.kind();
            if (now < e.when()) {
                // предупреждение: пыль и кровь на месте будущего удара
                if (now % 2 == 0) {
                    BlockState under = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
                    // Warning size by kind: trunks spread 10 particles over 0.8, cage boughs 3
                    // over 0.3, plain roots 6 over 0.55.
                    int n = kind == MountainRoot.TRUNK ? 10 : kind == MountainRoot.CAGE ? 3 : 6;
                    double sp = kind == MountainRoot.TRUNK ? 0.8 : kind == MountainRoot.CAGE ? 0.3 : 0.55;
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            under.isAir() ? Blocks.ROOTED_DIRT.defaultBlockState() : under),
                            at.x, at.y + 0.1, at.z, n, sp, 0.05, sp, 0.05);
                    level.sendParticles(BLOOD, at.x, at.y + 0.15, at.z,
                            kind == MountainRoot.TRUNK ? 4 : 2, sp * 0.9, 0.02, sp * 0.9, 0);
                }
                continue;
            }
            it.remove();
            fired.add(e);
        }
        for (Eruption e : fired) erupt(level, e);
    }

    // вид извержения: 1 — корень, 2 — ствол, 3 — шип клетки
    private void erupt(ServerLevel level, Eruption e) {
        // Spawns the root entity with the eruption's kind and facing, then damages by kind: trunks
        // 13 and a launch, cage boughs 4 and a push, plain roots 11 with grip and bleeding.
        Vec3 at = e.at();
        byte kind = e.kind();

        MountainRoot root = AosoEntities.MOUNTAIN_ROOT.get().create(level, EntitySpawnReason.EVENT);
        if (root != null) {
            // The extra setup value is 8 for cage boughs and 0 for every other kind.
            root.setup(this, kind, kind == MountainRoot.CAGE ? 8 : 0);
            root.snapTo(at.x, at.y, at.z, e.yaw(), 0);
            root.setYHeadRot(e.yaw());
            root.setYBodyRot(e.yaw());
            level.addFreshEntity(root);
        }

        BlockState under = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        BlockParticleOption dirt = new BlockParticleOption(ParticleTypes.BLOCK,
                under.isAir() ? Blocks.ROOTED_DIRT.defaultBlockState() : under);

        switch (kind) {
            case MountainRoot.TRUNK -> {
                // ствол: бьёт, пускает кровь и подбрасывает
                level.playSound(null, at.x, at.y, at.z, AosoSounds.MOUNTAIN_TRUNK.get(),
                        SoundSource.HOSTILE, 2.4f, 0.9f + random.nextFloat() * 0.2f);
                level.sendParticles(dirt, at.x, at.y + 0.4, at.z, 30, 0.7, 0.4, 0.7, 0.25);
                level.sendParticles(BLOOD, at.x, at.y + 1.2, at.z, 12, 0.5, 0.8, 0.5, 0.05);
                // Trunk hits use a box of half-width 1.7, then a 1.75 horizontal radius; someone
                // standing on the centre gets no sideways push because the zero offset is not
                // normalized.
                for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(1.7, 3, 1.7), this::hittable)) {
                    Vec3 off = l.position().subtract(at).multiply(1, 0, 1);
                    if (off.horizontalDistance() > 1.75) continue;
                    l.hurt(damageSources().mobAttack(this), 13);
                    l.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 120, 0), this);
                    Vec3 out = off.lengthSqr() < 1e-4 ? Vec3.ZERO : off.normalize().scale(0.35);
                    l.setDeltaMovement(out.x, 1, out.z);
                    l.syncVelocity = true;
                }
            }
            case MountainRoot.CAGE -> {
                // шип клетки: слабый удар и отталкивание
                level.sendParticles(dirt, at.x, at.y + 0.3, at.z, 12, 0.35, 0.3, 0.35, 0.15);
                // Cage bough hits anything in a 0.9 half-width box, pushing it away horizontally
                // at 0.5 and up 0.3.
                for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(0.9, 2, 0.9), this::hittable)) {
                    l.hurt(damageSources().mobAttack(this), 4);
                    Vec3 off = l.position().subtract(at).multiply(1, 0, 1);
                    Vec3 k = off.lengthSqr() < 1e-4 ? Vec3.ZERO : off.normalize().scale(0.5);
                    l.setDeltaMovement(k.x, 0.3, k.z);
                    l.syncVelocity = true;
                }
            }
            default -> {
                level.playSound(null, at.x, at.y, at.z, AosoSounds.MOUNTAIN_ERUPT.get(),
                        SoundSource.HOSTILE, 1.8f, 0.85f + random.nextFloat() * 0.3f);
                // корень хватает и держит
                for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(1.4, 2.5, 1.4), this::hittable)) {
                    // Plain roots hit within 1.5 horizontal blocks, grip for 40 ticks and keep
                    // only a fifth of the target's horizontal speed.
                    if (l.position().subtract(at).horizontalDistance() > 1.5) continue;
                    l.hurt(damageSources().mobAttack(this), 11);
                    l.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, 40, 0, false, false, true), this);
                    l.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 100, 0), this);
                    l.setDeltaMovement(l.getDeltaMovement().x * 0.2, 0.55, l.getDeltaMovement().z * 0.2);
                    l.syncVelocity = true;
                }
            }
        }
    }

    /**
     * For the first 12 ticks it faces the target and stores an aim led by 6 ticks of its
     * horizontal speed; at tick 14 the lines are scheduled.
     */
    private void trunksTick(@Nullable LivingEntity target) {
        getNavigation().stop();
        int t = stateTicks;
        if (t <= 12 && target != null) {
            faceTo(target.getEyePosition());
            // целится с упреждением по скорости цели
            strikeAim = target.position().add(target.getDeltaMovement().multiply(1, 0, 1).scale(6));
        }
        if (t == 2) playSound(AosoSounds.MOUNTAIN_ROAR.get(), 2.5f, 0.8f);
        if (t == 14) {
            playSound(AosoSounds.MOUNTAIN_SLAM.get(), 3, 0.75f);
            Vec3 look = Vec3.directionFromRotation(0, getYRot());
            if (level() instanceof ServerLevel level) {
                Vec3 near = position().add(look.scale(1.8));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        near.x, near.y + 0.1, near.z, 50, 1, 0.1, 1, 0.25);
            }
            // Line direction runs flat from the boss to the aim, falling back to its facing when
            // no aim is stored or the aim is almost on top of it.
            Vec3 base = strikeAim != null ? strikeAim.subtract(position()).multiply(1, 0, 1) : look;
            if (base.lengthSqr() < 0.001) base = look;
            base = base.normalize();

            // ниже половины здоровья — три ряда веером
            boolean angryFan = getHealth() < getMaxHealth() * 0.5f;
            // Below half health (700) three lines fan out at -0.42, 0 and 0.42 radians, about 24
            // degrees apart.
            float[] fan = angryFan ? new float[]{-0.42f, 0, 0.42f} : new float[]{0};
            for (float offset : fan) {
                Vec3 f = base.yRot(offset);
                // Nine trunks per line at 2.4 to 15.2 blocks out, with warnings 5 to 21 ticks, so
                // each line erupts outward two ticks per step.
                for (int i = 0; i < 9; i++)
                    scheduleEruption(position().add(f.scale(2.4 + 1.6 * i)), 5 + 2 * i,
                            MountainRoot.TRUNK, random.nextFloat() * 360);
            }
        }
        if (t >= TRUNKS_TICKS) setState(HUNT);
    }

    /**
     * Faces the target for 10 ticks, then rings it, then drops a trunk into the centre, and
     * returns to HUNT at tick 50.
     */
    private void cageTick(@Nullable LivingEntity target) {
        getNavigation().stop();
        int t = stateTicks;
        if (t <= 10 && target != null) faceTo(target.getEyePosition());
        if (t == 2) playSound(AosoSounds.MOUNTAIN_ROAR.get(), 2, 1.15f);
        // кольцо ставится там, где цель стоит в этот тик
        if (t == 10 && target != null && level() instanceof ServerLevel level) {
            // The ring centre is the target's position at tick 10, stored in cageAt for the centre
            // trunk.
            Vec3 center = target.position();
            cageAt = center;
            level.playSound(null, center.x, center.y, center.z, AosoSounds.MOUNTAIN_CAGE.get(),
                    SoundSource.HOSTILE, 2.5f, 1);
            for (int i = 0; i < CAGE_BOUGHS; i++) {
                // Twelve boughs spaced 30 degrees apart at radius 2.5, each facing the centre with
                // the atan2 minus 90 yaw form and warning for 6 ticks.
                double ang = i * Math.PI * 2 / CAGE_BOUGHS;
                Vec3 p = center.add(Math.cos(ang) * CAGE_RADIUS, 0, Math.sin(ang) * CAGE_RADIUS);
                scheduleEruption(p, 6, MountainRoot.CAGE, (float) (Mth.atan2(center.z - p.z, center.x - p.x) * Mth.RAD_TO_DEG) - 90);
            }
            if (target instanceof ServerPlayer p)
                p.sendOverlayMessage(Component.translatable("aoso.mountain_entity.caged")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
        // ствол в центре клетки
        if (t == 20 && cageAt != null)
            scheduleEruption(cageAt, 24, MountainRoot.TRUNK, random.nextFloat() * 360);
        // The stored centre is cleared when the state ends.
        if (t >= CAGE_TICKS) { cageAt = null; setState(HUNT); }
    }

    // ──────────── под землю и обратно ────────────

    private void burrowTick(@Nullable LivingEntity target) {
        // Only reached from the server path of aiStep, which makes the ServerLevel cast hold.
        getNavigation().stop();
        int t = stateTicks;
        ServerLevel level = (ServerLevel) level();

        // Dust rises every other tick while it sinks during the first 16 ticks.
        if (t < 16 && t % 2 == 0)
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                    getX(), getY() + 0.2, getZ(), 10, 1, 0.2, 1, 0.12);

        // At tick 16 it moves underground to its destination: the lair when homing, otherwise
        // behind the target.
        if (t == 16) {
            Vec3 to = burrowTo != null ? burrowTo : (target != null ? behind(target) : null);
            if (to != null) teleportTo(to.x, to.y, to.z);
            // A lair return or a lost target ends the burrow here as BURIED with no prey, so the
            // emergence below never runs.
            if (burrowTo != null || target == null) {
                // вернулась домой — засыпает и забывает добычу
                burrowTo = null;
                prey = null;
                setState(BURIED);
                return;
            }
            faceCine(target);
        }
        // Between ticks 17 and 31 dust and blood every third tick mark where it will come up.
        if (t > 16 && t < 32 && t % 3 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                    getX(), getY() + 0.1, getZ(), 8, 0.8, 0.05, 0.8, 0.04);
            level.sendParticles(BLOOD, getX(), getY() + 0.15, getZ(), 2, 0.6, 0.02, 0.6, 0);
        }
        // Emerges at tick 32, hitting everything in its box grown by 1.6 for 12 damage and adding
        // 0.95 upward speed.
        if (t == 32) {
            playSound(AosoSounds.MOUNTAIN_EMERGE.get(), 2.5f, 1);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                    getX(), getY() + 0.5, getZ(), 50, 0.9, 0.6, 0.9, 0.25);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(1.6, 0.5, 1.6), this::hittable)) {
                e.hurt(damageSources().mobAttack(this), 12);
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.95, 0));
                e.syncVelocity = true;
            }
        }
        // Stays in BURROW until tick 56 so the client sink animation can finish.
        if (t >= BURROW_TICKS) setState(HUNT);
    }

    /** Точка на земле за спиной цели; если подходящей нет — место самой цели. */
    private Vec3 behind(LivingEntity target) {
        // Behind means opposite to the target's flat look direction; a straight up or down look
        // falls back to +Z.
        Vec3 back = target.getLookAngle().multiply(1, 0, 1);
        if (back.lengthSqr() < 1e-4) back = new Vec3(0, 0, 1);
        back = back.normalize();
        // Offsets are tried as 2.6, 3.4, 2.0 then 4.2 blocks; the first surface within 3 blocks of
        // the target's height wins, centred on the block.
        for (double d : new double[]{2.6, 3.4, 2.0, 4.2}) {
            int x = Mth.floor(target.getX() - back.x * d);
            int z = Mth.floor(target.getZ() - back.z * d);
            int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - target.getY()) <= 3) return new Vec3(x + 0.5, y, z + 0.5);
        }
        return target.position();
    }

    // ──────────── жертвы ────────────

    private void seedVictims() {
        // Marked seeded before the level check so it is attempted only once even off the server.
        seeded = true;
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 c = homeCenter();
        double base = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < SEED_VICTIMS; i++) {
            // Four victims start 90 degrees apart from a random base angle, each jittered by up to
            // 0.25 radians, at 7 to 10 blocks from the lair.
            double ang = base + i * Math.PI * 2 / SEED_VICTIMS + (random.nextDouble() - 0.5) * 0.5;
            double dist = 7 + random.nextDouble() * 3;
            MountainVictim v = MountainVictim.hang(level, this,
                    new Vec3(c.x + Math.cos(ang) * dist, c.y, c.z + Math.sin(ang) * dist), null);
            // Each hung victim counts at once through an initial ping.
            if (v != null) { victims.add(v.getUUID()); pings.put(v.getUUID(), new Ping(v.position(), level.getGameTime())); }
        }
    }

    /**
     * Every other kill hangs the victim's body as a new victim, up to MAX_VICTIMS in the set, and
     * heals 8% of max (112) in phase one or 5% (70) in phase two.
     */
    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim, DamageSource source) {
        boolean counted = super.killedEntity(level, victim, source);
        // корни и сами жертвы новых жертв не дают
        if (victim instanceof MountainVictim || victim instanceof MountainRoot) return counted;
        if (victims.size() >= MAX_VICTIMS) return counted;
        MountainVictim v = MountainVictim.hang(level, this, victim.position(), victim.getName());
        if (v == null) return counted;
        victims.add(v.getUUID());
        pings.put(v.getUUID(), new Ping(v.position(), level.getGameTime()));
        heal(getMaxHealth() * (isPhaseTwo() ? 0.05f : 0.08f));
        tell(Component.translatable("aoso.mountain_entity.took", victim.getName())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return counted;
    }

    /**
     * Called by victims to refresh their ping; it also re-adds the UUID if missing.
     */
    void victimPing(MountainVictim v) { victims.add(v.getUUID()); pings.put(v.getUUID(), new Ping(v.position(), level().getGameTime())); }

    /**
     * Forgets the freed victim; unless it is dying, it resyncs the count and tells nearby players
     * the remaining hint or, in phase two with none left, a final message.
     */
    void victimFreed(MountainVictim v, @Nullable ServerPlayer saver) {
        victims.remove(v.getUUID());
        pings.remove(v.getUUID());
        if (isDeadOrDying()) return;
        int left = victimsLeft();
        entityData.set(DATA_VICTIMS, left);
        playSound(AosoSounds.MOUNTAIN_HURT.get(), 2, 0.7f);
        if (left == 0 && isPhaseTwo()) tell(Component.translatable("aoso.mountain_entity.no_victims")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        else tell(MountainVictim.hint(left));
    }

    /** Сколько жертв откликалось недавно; замолчавшие забываются. */
    private int victimsLeft() {
        // Pings older than 1200 ticks (60 seconds) are removed for good, so the count is the
        // number of victims heard from in the last minute.
        long now = level().getGameTime();
        pings.values().removeIf(p -> now - p.when() > 1200L);
        return pings.size();
    }

    /**
     * Runs every 10 server ticks; the boss bar name is rebuilt only when the count changes or
     * lastVictimCount was reset.
     */
    private void countVictims() {
        int left = victimsLeft();
        entityData.set(DATA_VICTIMS, left);
        if (left != lastVictimCount) {
            lastVictimCount = left;
            bossBar.setName(getDisplayName().copy()
                    .append(Component.literal("  —  "))
                    .append(Component.translatable("aoso.mountain_entity.victims", left)));
        }
    }

    /**
     * Overlay message to players within 56 blocks.
     */
    private void tell(Component text) {
        if (!(level() instanceof ServerLevel level)) return;
        for (ServerPlayer p : level.getPlayers(p -> p.distanceToSqr(this) < 56 * 56))
            p.sendOverlayMessage(text);
    }

    // ──────────── фаза 2: голова поднимается ────────────

    private void startPhaseTwo() {
        // Clears pending eruptions and the claw windup so body attacks cannot hit after the
        // change.
        getNavigation().stop();
        eruptions.clear();
        clawTimer = 0;
        // тело остаётся на месте; сущность становится головой над ним
        entityData.set(DATA_BODY, new Vector3f((float) getX(), (float) getY(), (float) getZ()));
        // Body position and yaw are saved in synced data before the entity moves, because from
        // here on the entity is only the head.
        entityData.set(DATA_BODY_YAW, yBodyRot);
        LivingEntity pursuer = preyEntity();
        if (pursuer != null) faceCine(pursuer);
        Cutscenes.scene(this, "mountain_phase2", PHASE2_TICKS, 48);
        setState(HEAD_RISE);
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        // Gravity is off and the head starts 3.3 blocks above the body's feet.
        teleportTo(getX(), getY() + HEAD_FROM_FEET, getZ());
        playSound(AosoSounds.MOUNTAIN_FALL.get(), 3, 1);
    }

    /**
     * Pins the head above the body each tick; it climbs an extra 1.7 blocks between ticks 44 and
     * 92, ending 5.0 above the feet, and roars at 42.
     */
    private void headRiseTick() {
        int t = stateTicks;
        Vec3 at = bodyPos();
        setDeltaMovement(Vec3.ZERO);
        // голова плавно поднимается над телом
        float lift = ramp(t, 44, 92);
        setPos(at.x, at.y + HEAD_FROM_FEET + 1.7 * lift, at.z);
        LivingEntity target = preyEntity();
        if (target != null) faceTo(target.getEyePosition());
        if (t == 42 && level() instanceof ServerLevel level) {
            playSound(AosoSounds.MOUNTAIN_ROOT_CUT.get(), 3, 0.7f);
            playSound(AosoSounds.MOUNTAIN_ROAR.get(), 4, 1.25f);
            level.sendParticles(BLOOD, at.x, at.y + 3.1, at.z, 70, 0.4, 0.3, 0.4, 0.15);
        }
        if (t >= PHASE2_TICKS) {
            // On entering HEAD, health is raised to at least 25% (350), since it arrives from a
            // death at 1 health.
            setHealth(Math.max(getHealth(), getMaxHealth() * 0.25f));
            setState(HEAD);
            diveCooldown = 30;
            beamCooldown = 90;
            forestCooldown = 150;
        }
    }

    // ──────────── фаза 2: бой ────────────

    private void faceTo(Vec3 to) {
        // Yaw uses atan2(dz, dx) minus 90 to match Minecraft's yaw; pitch is measured from the eye
        // and clamped to plus or minus 60, and body and head yaw are set too so rendering agrees.
        Vec3 eye = getEyePosition();
        double dx = to.x - getX(), dz = to.z - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
        setXRot(Mth.clamp(-(float) (Mth.atan2(to.y - eye.y, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG), -60, 60));
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /**
     * Desired velocity has length min(speed, 0.3 × distance), so it slows when close; blending
     * 0.55 of the old velocity with 0.6 of it settles at 1.33× the target speed, e.g. 0.42 gives
     * about 0.56.
     */
    private void flyToward(Vec3 to, double speed) {
        Vec3 d = to.subtract(position());
        double len = d.length();
        Vec3 v = len < 0.05 ? Vec3.ZERO : d.scale(Math.min(speed, len * 0.3) / len);
        setDeltaMovement(getDeltaMovement().scale(0.55).add(v.scale(0.6)));
    }

    /**
     * With no prey it drifts to 5 blocks above its body; otherwise it circles the target and
     * offers dive, forest and beam by cooldown, range and sight.
     */
    private void headTick(@Nullable LivingEntity target) {
        getNavigation().stop();
        if (target == null) {
            Vec3 home = bodyPos();
            flyToward(new Vec3(home.x, home.y + 5, home.z), 0.3);
            return;
        }
        faceTo(target.getEyePosition());
        // кружит над целью
        double ang = tickCount * 0.035 + getId();
        // The ring has radius 4 at 2.8 ± 0.6 height; the angle gains 0.035 radians per tick, one
        // turn in about 180 ticks, and the entity id shifts the phase.
        Vec3 ring = target.position().add(Math.cos(ang) * 4, 2.8 + Math.sin(tickCount * 0.07) * 0.6, Math.sin(ang) * 4);
        flyToward(ring, 0.42);

        double dist = distanceTo(target);
        CombatMemory.Habits h = habits(target);
        MoveChooser c = chooser.begin();
        if (diveCooldown == 0 && dist < 16) c.offer(M_DIVE, 1.3 + 1.0 * h.dodge + 0.6 * (1 - h.distance));
        if (forestCooldown == 0 && dist < 24) c.offer(M_FOREST, 1.0 + 1.2 * h.distance);
        if (beamCooldown == 0 && dist < 20 && hasLineOfSight(target)) c.offer(M_BEAM, 1.0 + 1.2 * h.ranged + 0.8 * h.aerial);
        int move = c.pick(random);
        if (move >= 0) c.used(move);
        // Dive resets the bite flag and beam stores the first aim; an unpicked tick just keeps
        // circling.
        if (move == M_DIVE) { bit = false; setState(HEAD_DIVE); }
        else if (move == M_FOREST) { setState(HEAD_FOREST); }
        else if (move == M_BEAM) { beamAim = target.getEyePosition(); setState(HEAD_BEAM); }
    }

    /**
     * True once the current dive has bitten, so one dive bites at most once.
     */
    private boolean bit;

    /**
     * Backs away and up for 8 ticks, lunges until tick 26 or a bite, then climbs to 4 above the
     * target; it returns to HEAD at 40 or at once if prey is lost.
     */
    private void diveTick(@Nullable LivingEntity target) {
        int t = stateTicks;
        if (t == 2) poise().glint(position().add(0, 0.8, 0), false, 0);
        if (target == null) { setState(HEAD); return; }
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.6, 0);
        faceTo(aim);
        if (t < 8) {
            // замах: отходит назад и вверх
            Vec3 out = position().subtract(aim).normalize();
            flyToward(position().add(out.scale(1.5)).add(0, 0.6, 0), 0.25);
        } else if (t < 26 && !bit) {
            flyToward(aim, 0.95);
            // A bite needs its box grown by 0.6 to touch the target; it deals 9 damage and
            // Bleeding II for 160 ticks.
            if (getBoundingBox().inflate(0.6).intersects(target.getBoundingBox())) {
                bit = true;
                level().broadcastEntityEvent(this, EVENT_BITE);
                playSound(AosoSounds.MOUNTAIN_CLAW.get(), 2, 0.6f);
                target.hurt(damageSources().mobAttack(this), 9);
                target.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 160, 1), this);
                if (level() instanceof ServerLevel level)
                    level.sendParticles(BLOOD, aim.x, aim.y, aim.z, 20, 0.3, 0.3, 0.3, 0.05);
            }
        } else {
            // после укуса или промаха уходит вверх над целью
            flyToward(target.position().add(0, 4, 0), 0.5);
        }
        if (t >= DIVE_TICKS) {
            setState(HEAD);
            diveCooldown = 45 + random.nextInt(30);
        }
    }

    /**
     * The beam aim follows the target's eyes until tick 18 and is then fixed, so moving after that
     * dodges it; firing runs from tick 20 to 43.
     */
    private void beamTick(@Nullable LivingEntity target) {
        int t = stateTicks;
        setDeltaMovement(getDeltaMovement().scale(0.5));
        if (t <= 18 && target != null) beamAim = target.getEyePosition();
        if (beamAim != null) faceTo(beamAim);
        if (t == 2 || t == 10) playSound(AosoSounds.MOUNTAIN_HEARTBEAT.get(), 2.5f, 1.3f);
        if (t == 8) poise().glint(position().add(0, 0.95, 0), true, 40);
        if (t == 20) playSound(AosoSounds.MOUNTAIN_ROAR.get(), 2.5f, 1.5f);
        if (t >= 20 && t < 44 && beamAim != null && level() instanceof ServerLevel level) {
            Vec3 from = position().add(0, 0.95, 0).add(Vec3.directionFromRotation(0, getYRot()).scale(0.35));
            Vec3 dir = beamAim.subtract(from).normalize();
            // Beam reaches 22 blocks and stops at the first colliding block, and len is the
            // distance to that point.
            Vec3 end = from.add(dir.scale(22));
            BlockHitResult hit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            double len = hit.getLocation().distanceTo(from);

            if (t % 2 == 0) {
                for (double d = 0.5; d < len; d += 0.35) {
                    Vec3 p = from.add(dir.scale(d));
                    level.sendParticles(BLOOD, p.x, p.y, p.z, 1, 0.04, 0.04, 0.04, 0);
                }
            }
            // урон раз в четыре тика всем, кто рядом с лучом
            if (t % 4 == 0) {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, from.add(dir.scale(len))).inflate(1), this::hittable)) {
                    Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
                    double along = c.subtract(from).dot(dir);
                    if (along < 0 || along > len) continue;
                    // A target is in the beam when its centre is within half its width plus 0.7 of
                    // the nearest point on the line.
                    if (c.distanceTo(from.add(dir.scale(along))) > e.getBbWidth() * 0.5 + 0.7) continue;
                    // Hurt cooldown is cleared so the four-tick hits are not absorbed.
                    e.invulnerableTime = 0;
                    e.hurt(damageSources().indirectMagic(this, this), 3.5f);
                    e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 100, 1), this);
                }
            }
        }
        if (t >= BEAM_TICKS) {
            setState(HEAD);
            // Cooldown is set only when the full beam ends; a stun back to HEAD leaves it at zero.
            beamCooldown = 140 + random.nextInt(60);
        }
    }

    /**
     * Floats 5 blocks to the side and 6 above the target while trunks rise around it; it returns
     * to HEAD at 64 or at once if prey is lost.
     */
    private void forestTick(@Nullable LivingEntity target) {
        int t = stateTicks;
        if (target == null) { setState(HEAD); return; }
        faceTo(target.getEyePosition());
        // держится в стороне и выше цели
        Vec3 side = position().subtract(target.position()).multiply(1, 0, 1).normalize();
        // Side is the flat direction from the target to the head, so it keeps its bearing and only
        // adjusts distance.
        flyToward(target.position().add(side.scale(5)).add(0, 6, 0), 0.25);
        if (t == 6) playSound(AosoSounds.MOUNTAIN_ROAR.get(), 3.5f, 1.4f);
        // каждый третий ствол — с упреждением по цели, остальные — вразброс вокруг неё
        if (t >= 10 && t <= 46 && t % 4 == 2) {
            // Ticks 10, 14 up to 46 give ten trunks; indices 0, 3, 6 and 9 are led by 8 ticks of
            // speed, the other six land randomly within 6 blocks, and each warns 12 ticks.
            Vec3 at = (t - 10) / 4 % 3 == 0
                    ? target.position().add(target.getDeltaMovement().multiply(1, 0, 1).scale(8))
                    : target.position().add((random.nextDouble() - 0.5) * 12, 0, (random.nextDouble() - 0.5) * 12);
            scheduleEruption(at, 12, MountainRoot.TRUNK, random.nextFloat() * 360);
        }
        if (t >= FOREST_TICKS) {
            setState(HEAD);
            forestCooldown = 220 + random.nextInt(80);
        }
    }

    // ──────────── питьё ────────────

    private void drinkVictims() {
        // Draws blood arcs from recently pinged victims and slowly heals from them.
        if (!(level() instanceof ServerLevel level)) return;
        // пока голова поднимается, пить не начинает
        byte st = getState();
        // No arcs until the head has mostly risen at tick 92.
        if (st == HEAD_RISE && stateTicks < 92) return;
        long now = level.getGameTime();
        int alive = 0;
        Vec3 mouth = position().add(0, 0.7, 0);
        for (Ping p : pings.values()) {
            // Only victims pinged within the last 40 ticks count as drinking, a tighter window
            // than the 1200 ticks victimsLeft uses.
            if (now - p.when() > 40) continue;
            alive++;
            // дуга крови от жертвы к пасти
            if (tickCount % 5 == 0 && p.at().distanceToSqr(mouth) < 72 * 72) {
                Vec3 from = p.at().add(0, 1.3, 0);
                // Points at 1/8 steps along the arc get a start offset from tickCount, one of 0,
                // 0.03125, 0.0625 or 0.09375 on the five-tick ticks, so the drops seem to flow;
                // height adds sin(sπ)×1.2.
                for (double s = (tickCount % 20) / 20.0 * 0.125; s <= 1.0; s += 0.125) {
                    Vec3 sp = from.lerp(mouth, s);
                    level.sendParticles(BLOOD, sp.x, sp.y + Math.sin(s * Math.PI) * 1.2, sp.z,
                            1, 0.03, 0.03, 0.03, 0);
                }
            }
        }
        // Healing skips HEAD_RISE and runs every 10 ticks only while health is under 60% (840).
        if (st == HEAD_RISE || tickCount % 10 != 0 || alive <= 0
                || getHealth() >= getMaxHealth() * 0.6f) return;
        // Adds 0.5 per drinking victim, e.g. 3 victims give 1.5 every 10 ticks, capped at 60%.
        setHealth(Math.min(getMaxHealth() * 0.6f, getHealth() + 0.5f * alive));
    }

    /**
     * Replaces health with 8% of max per victim, capped at 60%: 3 victims set it to 336, 8 or more
     * to 840.
     */
    private void drinkBurst(int alive) {
        setHealth(getMaxHealth() * Math.min(0.6f, 0.08f * alive));
        playSound(AosoSounds.MOUNTAIN_DRINK.get(), 3, 0.8f);
        playSound(AosoSounds.MOUNTAIN_ROAR.get(), 3, 1.3f);
        if (level() instanceof ServerLevel level)
            level.sendParticles(BLOOD, getX(), getY() + 0.7, getZ(), 50, 0.5, 0.5, 0.5, 0.1);
        tell(Component.translatable("aoso.mountain_entity.undying", alive)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }

    // ──────────── смерть ────────────

    @Override
    public void die(DamageSource source) {
        // Damage that bypasses invulnerability skips both interceptions below and always kills.
        if (!level().isClientSide() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (!isPhaseTwo()) {
                // первая смерть не считается: начинается вторая фаза
                setHealth(1);
                startPhaseTwo();
                return;
            }
            // пока есть живые жертвы, выпивает их вместо смерти
            int left = victimsLeft();
            // Any victim heard from in the last minute cancels death and triggers a burst heal.
            if (left > 0) { drinkBurst(left); return; }
        }
        // голова опускается на землю
        if (!level().isClientSide() && isPhaseTwo()) {
            // The head drops to the ground below if that is within 40 blocks, so the death plays
            // on the surface.
            int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(getX()), Mth.floor(getZ()));
            if (ground <= getY() && getY() - ground < 40) teleportTo(getX(), ground, getZ());
            setDeltaMovement(Vec3.ZERO);
        }
        // Pending eruptions are dropped so no roots spawn after death.
        eruptions.clear();
        super.die(source);
        if (level() instanceof ServerLevel level) {
            // Informs the altar of the death, then kills every still-loaded victim; iterating a
            // copy keeps the loop stable if killing changes the set.
            SealAltarBlockEntity.bossDied(level, this);
            // оставшиеся жертвы умирают вместе с ней
            for (UUID id : new ArrayList<>(victims))
                if (level.getEntity(id) instanceof MountainVictim v) v.kill(level);
        }
        // Bar is emptied and cleared; a player killer gets every remaining criterion of the named
        // advancement.
        bossBar.setProgress(0);
        bossBar.clear();
        if (source.getEntity() instanceof ServerPlayer player) award(player, "korz/second_ring");
    }

    // ──────────── урон ────────────

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        // Bypass damage always reaches the base class; intro blocks the rest, and per state a
        // buried hit only wakes it, rising and head rise are immune, and a burrow is immune from
        // tick 6 to 35.
        if (level().isClientSide()) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(serverLevel, source, amount);
        if (inIntro()) return false;
        Entity attacker = source.getEntity();

        switch (getState()) {
            case BURIED -> {
                if (attacker instanceof Player p && !p.isCreative() && !p.isSpectator()) wake(p);
                return false;
            }
            case RISING, HEAD_RISE -> { return false; }
            case BURROW -> {
                // под землёй неуязвима
                if (stateTicks >= 6 && stateTicks < 36) return false;
            }
            default -> {}
        }
        // An attacker in survival or adventure mode becomes prey when it has none.
        if (attacker instanceof Player p && prey == null && !p.isCreative()) prey = p.getUUID();

        // снаряды в первой фазе наносят половину урона
        float dealt = !isPhaseTwo() && source.is(DamageTypeTags.IS_PROJECTILE) ? amount * 0.5f : amount;
        // Phase one halves projectile damage; blood sprays only when the hit counted.
        boolean hit = super.hurtServer(serverLevel, source, dealt);
        if (hit && level() instanceof ServerLevel level)
            level.sendParticles(BLOOD, getX(), getY(isPhaseTwo() ? 0.5 : 0.55), getZ(), 10, 0.4, 0.5, 0.4, 0);
        return hit;
    }

    /** Толкается только в охоте и в фазе головы, и вполсилы. */
    @Override
    public void push(double x, double y, double z) {
        // Only in HUNT or HEAD does it take pushes, scaled to 40%; in other states they are
        // ignored.
        if (getState() == HUNT || getState() == HEAD) super.push(x * 0.4, y * 0.4, z * 0.4);
    }

    /**
     * Only HUNT lets other entities push it, so attacks and the head are not shoved.
     */
    @Override
    public boolean isPushable() { return getState() == HUNT; }

    // ──────────── рёв и угасание ────────────

    private void roar() {
        // Roar sound with blood 3.3 above the feet, at the head.
        playSound(AosoSounds.MOUNTAIN_ROAR.get(), 4, 1);
        if (level() instanceof ServerLevel level)
            level.sendParticles(BLOOD, getX(), getY() + 3.3, getZ(), 30, 0.6, 0.4, 0.6, 0.05);
    }

    /**
     * Server death effects timed by death tick: heartbeats at 2 and 26, death and burrow sounds at
     * 80, dust every other tick from 82 to 138 with earth at the body in phase two, ash at 150.
     */
    @Override
    protected void deathTick(int t) {
        if (!(level() instanceof ServerLevel level)) return;
        if (t == 2 || t == 26) playSound(AosoSounds.MOUNTAIN_HEARTBEAT.get(), 2.5f, t == 2 ? 0.8f : 0.65f);
        if (t == 80) {
            playSound(AosoSounds.MOUNTAIN_DEATH.get(), 3.5f, 1);
            playSound(AosoSounds.MOUNTAIN_BURROW.get(), 2.5f, 0.7f);
        }
        if (t > 80 && t < 140 && t % 2 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                    getX(), getY() + 0.2, getZ(), 6, 0.7, 0.15, 0.7, 0.1);
            if (isPhaseTwo()) {
                Vec3 body = bodyPos();
                level.sendParticles(EARTH, body.x, body.y + 1, body.z, 5, 0.8, 0.8, 0.8, 0.01);
            }
        }
        if (t == 150) level.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.8, getZ(), 60, 0.8, 0.6, 0.8, 0.02);
    }

    /**
     * Final earth burst at its feet when the death sequence ends.
     */
    @Override
    protected void deathEnded(ServerLevel level) {
        level.sendParticles(EARTH, getX(), getY() + 0.3, getZ(), 30, 1, 0.2, 1, 0.01);
    }

    /**
     * Grants every criterion still missing so the advancement completes at once; an unknown id
     * does nothing.
     */
    private static void award(ServerPlayer player, String path) {
        AdvancementHolder holder = player.getServer().getAdvancements().get(Aoso.id(path));
        if (holder == null) return;
        var progress = player.getAdvancements().getOrStartProgress(holder);
        for (String crit : progress.getRemainingCriteria())
            player.getAdvancements().award(holder, crit);
    }

    // ─────────────────────────────── клиент ───────────────────────────────

    private void clientTick() {
        // Client counter restarts on a state change, so animations count from the state's start as
        // seen here.
        byte state = getState();
        clock.tick(state);
        if (state != lastClientState) { lastClientState = state; clientStateTicks = 0; }
        else clientStateTicks++;
        if (clientClaw > 0) clientClaw--;
        if (clientBite > 0) clientBite--;

        // No ambient particles while the death animation runs.
        if (deathTime > 0) return;

        // земля осыпается с тела в первой фазе
        boolean visible = state != BURIED;
        // Earth falls from the body in phase one a quarter of ticks; the head drips blood in phase
        // two half of ticks.
        if (visible && !isPhaseTwo() && random.nextInt(4) == 0)
            level().addParticle(EARTH, getRandomX(1.2), getY() + random.nextDouble() * 0.8,
                    getRandomZ(1.2), 0, 0, 0);

        // с головы капает кровь
        if (isPhaseTwo() && random.nextInt(2) == 0)
            level().addParticle(BLOOD, getRandomX(0.3), getY() + 0.1, getRandomZ(0.3), 0, -0.05, 0);

        // кровь собирается у пасти перед лучом
        if (state == HEAD_BEAM && clientStateTicks < 20) {
            // Blood gathers at the beam's mouth point, the same offset beamTick fires from, during
            // the 20-tick charge.
            Vec3 from = position().add(0, 0.95, 0).add(Vec3.directionFromRotation(0, getYRot()).scale(0.35));
            level().addParticle(BLOOD, from.x + (random.nextDouble() - 0.5) * 0.8,
                    from.y + (random.nextDouble() - 0.5) * 0.8, from.z + (random.nextDouble() - 0.5) * 0.8, 0, 0, 0);
        }

        // пыль, пока она поднимается в интро
        float intro = introTime(0);
        // Intro dust falls in the window where sinkDepth is raising the body, 3.0 to 6.2 seconds.
        if (intro >= 3 && intro < 6.2f)
            for (int i = 0; i < 4; i++)
                level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, groundState()),
                        getRandomX(2.4), getY() + 0.1, getRandomZ(2.4), 0, 0.2, 0);
    }

    /**
     * Bar shows only outside the intro, once awake, and while it has prey or is in phase two.
     */
    private void updateBossBar() {
        byte state = getState();
        bossBar.update(!inIntro() && state != BURIED && state != RISING && (prey != null || isPhaseTwo()));
    }

    /**
     * Removes this player from the bar when tracking stops.
     */
    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.remove(player);
    }

    /**
     * Both removal paths clear the bar so players do not keep a stale bar.
     */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!level().isClientSide()) bossBar.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        bossBar.clear();
        super.remove(reason);
    }

    /** Новое имя попадёт на полоску при следующем подсчёте жертв. */
    @Override
    public void setCustomName(@Nullable Component name) {
        // Resets the cached count so the next countVictims rebuilds the bar name with the new
        // display name.
        super.setCustomName(name);
        lastVictimCount = -1;
    }

    // ─────────────────────────────── звуки ───────────────────────────────

    @Override
    protected SoundEvent getAmbientSound() {
        // Silent while buried; the heartbeat in buriedTick is the only buried sound.
        return isBuried() ? null : AosoSounds.MOUNTAIN_AMBIENT.get();
    }

    /**
     * Ambient interval, hurt sound and volume; the death sound is null, steps are silent.
     */
    @Override public int getAmbientSoundInterval() { return 160; }
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.MOUNTAIN_HURT.get(); }
    @Override
    protected SoundEvent getDeathSound() { return null; } // звук смерти играет deathTick

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {}

    @Override
    protected float getSoundVolume() { return 2; }

    // ─────────────────────────────── прочее ───────────────────────────────

    @Override public boolean requiresCustomPersistence() { return true; }
    /**
     * Never despawns, persists on its own, and takes no fall damage, which matters for the leap
     * and the head's landing.
     */
    @Override public boolean removeWhenFarAway(double dist) { return false; }
    @Override public boolean causeFallDamage(double a, float b, DamageSource s) { return false; }

    // ─────────────────────────────── nbt ───────────────────────────────

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Custom fields go in a CompoundTag written through the Nbt helper after the base data.
        CompoundTag tag = new CompoundTag();
        // A head still rising reloads as HEAD, so it takes its phase-two health before saving.
        if (getState() == HEAD_RISE) setHealth(Math.max(getHealth(), getMaxHealth() * 0.25f));
        // Saved after the health adjustment above so the raised health is what is stored.
        super.addAdditionalSaveData(output);
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home));
        tag.putBoolean("Seeded", seeded);
        ListTag list = new ListTag();
        for (UUID id : victims) list.add(Nbt.uuid(id));
        tag.put("Victims", list);
        // фаза и позиция тела переживают перезагрузку
        boolean in2 = isPhaseTwo();
        tag.putBoolean("PhaseTwo", in2);
        if (in2) {
            Vec3 b = bodyPos();
            tag.putDouble("BodyX", b.x);
            tag.putDouble("BodyY", b.y);
            tag.putDouble("BodyZ", b.z);
            tag.putFloat("BodyYaw", bodyYaw());
        }
        // Saved state is HEAD in phase two, HUNT when awake with prey, otherwise BURIED, so any
        // attack in progress is dropped on reload.
        tag.putByte("State", (byte) (in2 ? HEAD : (getState() != BURIED && prey != null ? HUNT : BURIED)));
        Nbt.write(output, tag);
    }

    /**
     * Restores the lair, seeding flag, victims and phase, writing synced data directly so no
     * setState side effects run.
     */
    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        NbtUtils.readBlockPos(tag, "Home").ifPresent(p -> home = p);
        seeded = tag.getBooleanOr("Seeded", false);
        victims.clear();
        pings.clear();
        // Positions are not saved, so each victim gets a ping at the lair dated 60 ticks back: it
        // counts in victimsLeft but is past the 40-tick drinking window until it pings again.
        long now = level().getGameTime();
        Vec3 c = homeCenter();
        for (Tag t : tag.getListOrEmpty("Victims")) {
            UUID id = Nbt.uuid(t);
            victims.add(id);
            // позиции не сохраняются: считаем, что жертва у логова
            pings.put(id, new Ping(c, now - 60L));
        }
        // Body position and yaw come back only for phase two, and gravity stays off for the head.
        if (tag.getBooleanOr("PhaseTwo", false)) {
            entityData.set(DATA_BODY, new Vector3f(
                    (float) tag.getDoubleOr("BodyX", 0.0), (float) tag.getDoubleOr("BodyY", 0.0), (float) tag.getDoubleOr("BodyZ", 0.0)));
            entityData.set(DATA_BODY_YAW, tag.getFloatOr("BodyYaw", 0.0f));
            setNoGravity(true);
        }
        // Only HUNT survives from the saved byte outside phase two; anything else loads as BURIED.
        entityData.set(DATA_STATE, tag.getBooleanOr("PhaseTwo", false) ? HEAD
                : tag.getByteOr("State", (byte) 0) == HUNT ? HUNT : BURIED);
        // At least 1 health and the full base max health are ensured on load.
        if (getHealth() < 1) setHealth(1);
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getBaseValue() < MAX_HEALTH) hp.setBaseValue(MAX_HEALTH);
        // Cached count reset and dimensions refreshed so the boss bar name and size match the
        // loaded state.
        lastVictimCount = -1;
        refreshDimensions();
    }

    /**
     * Presence sound for the base class.
     */
    @Override public SoundEvent presence() { return AosoSounds.KORZ_PRESENCE_BLOOD.get(); }
}
