/*
 * Runs a boss mob that ignores hits until its patience is used up, then hunts the foes it has
 * named. Server work happens in customServerAiStep. First the cooldowns count down and pending
 * effects advance: burning patches, lifted entities, the crater, the shaft and time-stop freezes.
 * Then either the current move plays tick by tick through act(), or, when idle, pursue() picks a
 * foe, choose() weights the moves against that foe's recorded habits, and go()/begin() start one.
 * The move id and its start tick are synced, so clients work out the same elapsed time in
 * stateTime() and drive animation, afterimages and hooks from clientTick(). Incoming damage is
 * scaled by hurtServer() and divine(), capped in actuallyHurt(), and posture breaks reported by
 * Poise arrive through onReel().
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import net.minecraft.resources.Identifier;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.combat.SlowMo;
import com.torrolor.saga.combat.Strikes;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.entity.boss.PoiseHolder;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.hope.BlackHoleEntity;
import com.torrolor.saga.hope.LastHope;
import com.torrolor.saga.hope.LastHopeSwordItem;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Arash: a boss that ignores whoever strikes it until its patience runs out, then pursues
 * every foe it has named until they die, leave, or it dies itself.
 *
 * Damage is scaled down unless it comes from the Last Hope sword, and no single hit may take
 * more than {@link #HIT_CAP} health. Its posture can be broken.
 */
public class Arash extends PathfinderMob implements PoiseHolder {

    /**
     * Base maximum health. readAdditionalSaveData raises saved entities with a lower base up to
     * this value. The bar, the half-health hour check and the HIT_CAP all measure against the
     * resulting getMaxHealth().
     */
    public static final double MAX_HP = 1_000_000;

    // ---------------------------------------------------------------- state ids
    public static final int IDLE = 0;
    /**
     * State ids double as indexes into LEN, MOVE_NAMES and the cd cooldown array, so a new move
     * needs the next free number and an entry in both arrays. cd has 32 slots, which leaves room
     * above RETURN at 25.
     */
    public static final int GLANCE = 1;
    public static final int WARN = 2;
    public static final int AWAKEN = 3;
    public static final int REND = 4;
    public static final int EDEN = 5;
    public static final int BLINK = 6;
    public static final int BLITZ = 7;
    public static final int HEART = 8;
    public static final int THORNS = 9;
    public static final int STRIKE = 10;
    public static final int GALAXY = 11;
    public static final int QUAKE = 12;
    public static final int REVEAL = 13;
    public static final int STARFALL = 14;
    public static final int JUDGEMENT = 15;
    public static final int TIMESTOP = 16;
    public static final int VOID = 17;
    public static final int HOUR = 18;
    public static final int COMBO = 19;
    public static final int GUARD = 20;
    public static final int COUNTER = 21;
    public static final int SIDESTEP = 22;
    public static final int STARE = 23;
    public static final int FEINT = 24;
    public static final int RETURN = 25;

    /** Move lengths in ticks, indexed by state id. */
    public static final int[] LEN = {
            0, 26, 40, 54, 64, 42, 14, 62, 92, 38, 16, 70, 66, 300, 84, 116, 104, 60, 120, 46, 34,
            18, 10, 40, 26, 130
    };

    /**
     * Ticks within the feint: it blinks behind the foe at 9 and cuts at 17, the same ticks feint()
     * tests as literals.
     */
    public static final int FEINT_GONE = 9;
    public static final int FEINT_HIT = 17;
    /**
     * Tick of the counter's cut; counter() strikes at t == 7.
     */
    public static final int COUNTER_HIT = 7;
    public static final float HIT_CAP = 10_000f;
    /**
     * Health fraction below which the hour begins; customServerAiStep compares against 0.5f
     * directly.
     */
    public static final float HOUR_AT = 0.5F;
    /**
     * Time stop freezes everything at tick 22 and releases at tick 82, the ticks timeStop() tests;
     * the cuts fall between the two.
     */
    public static final int STOP_AT = 22;
    public static final int RESUME_AT = 82;
    /**
     * Shockwave radius cap and lift height for the quake. quake() caps the ring at 64 blocks, and
     * throwUp() lifts to 250 unless the target is already above 240.
     */
    public static final double QUAKE_REACH = 64.0;
    public static final double QUAKE_HEIGHT = 250.0;
    /**
     * Tick at which the quake's hand lands: quakeLift reaches zero there and quake() slams at t ==
     * 18.
     */
    public static final int QUAKE_HIT = 18;
    /**
     * Base hit tolerance. It matches the value patience() returns for non-players and for players
     * never met before.
     */
    public static final int PATIENCE = 9;
    /**
     * Length of the death sequence; tickDeath() removes the entity once deathTime reaches 90.
     */
    public static final int DEATH_T = 90;
    /**
     * Boss-memory key per player; the BossMemory calls in this class pass the same text as a
     * literal.
     */
    public static final String MEMORY = "arash";

    // ---------------------------------------------------------------- data
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(Arash.class, EntityDataSerializers.INT);
    /**
     * Server tick at which the current move began. It is synced alongside STATE so clients can
     * compute the same elapsed time in stateTime() without keeping their own counter.
     */
    private static final EntityDataAccessor<Integer> STATE_AT =
            SynchedEntityData.defineId(Arash.class, EntityDataSerializers.INT);
    /**
     * True from awakening until calm(). It gates the hunt, the boss bar, the stroll goal and the
     * gold aura.
     */
    private static final EntityDataAccessor<Boolean> WRATH =
            SynchedEntityData.defineId(Arash.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set once health falls below half, or by the debug command. While set it shortens cooldowns
     * through pace() and enlarges several great moves.
     */
    private static final EntityDataAccessor<Boolean> HOUR_ON =
            SynchedEntityData.defineId(Arash.class, EntityDataSerializers.BOOLEAN);
    /**
     * Handed to Poise, which defines the entry in defineSynchedData and reads and writes it.
     */
    private static final EntityDataAccessor<Integer> POISE =
            SynchedEntityData.defineId(Arash.class, EntityDataSerializers.INT);
    /**
     * Sidestep direction, +1 or -1, written by sidestep() and synced so clients can lean the right
     * way.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(Arash.class, EntityDataSerializers.INT);
    /** How many times the player who woke it has met it before. */
    private static final EntityDataAccessor<Integer> MENACE =
            SynchedEntityData.defineId(Arash.class, EntityDataSerializers.INT);

    /** Attribute modifier id for entities frozen by time stop. */
    public static final Identifier FREEZE = Aoso.id("arash_time_stop");

    // -------------------------------------------------------- persistent pursuit
    private int annoy;
    /**
     * Tick of the latest annoying hit. Starting at -1000 means no hit is recent at spawn.
     * Annoyance only decays after 300 ticks without a hit.
     */
    private int lastAnnoy = -1000;
    /**
     * Idle hunting ticks spent with an empty foe list; calm() runs once it passes 100.
     */
    private int calmFor;
    /**
     * Global cooldown. While it is above zero, choose() is not consulted and only the close strike
     * or walking can happen. begin() only raises it, while punish windows and interrupts may lower
     * or reset it.
     */
    private int gcd;
    /** Foes it pursues, with their death count when they were added. */
    private final Map<UUID, Integer> foes = new HashMap<>();
    // ------------------------------------------------------------ server mirrors
    /** The chunk it keeps loaded while it pursues (single region ticket, moved with it). */
    @Nullable private net.minecraft.world.level.ChunkPos held;
    /** Per-move cooldowns. */
    private final int[] cd = new int[32];
    /**
     * Foot of the judgement column, set at tick 28 and moved toward the foe each tick until tick
     * 96.
     */
    @Nullable private Vec3 beamAt;
    /**
     * Where the shaft last bored a hole. A new hole is added once the column foot has moved more
     * than 2.2 blocks from here.
     */
    @Nullable private Vec3 boredAt;
    /**
     * Boring helper created at judgement tick 28 when griefing is allowed. It is stepped every
     * server tick and dropped once idle outside judgement.
     */
    @Nullable private Shaft shaft;
    /** Frozen by Time Stop. */
    private final Set<UUID> frozen = new HashSet<>();
    /**
     * Damage owed to frozen entities, 34 per visit, paid out only by thaw(level, true) when time
     * resumes.
     */
    private final Map<UUID, Float> owed = new HashMap<>();
    /**
     * UUIDs still to be visited during time stop, at most five, players first.
     */
    private final List<UUID> stopQueue = new ArrayList<>();
    /**
     * Entity id mapped to {start tick, target height} for entities thrown up by the quake;
     * tickLifting() advances and removes these entries.
     */
    private final Map<Integer, double[]> lifting = new HashMap<>();
    /**
     * Crater from the quake, stepped each tick with 60 until step() reports it is done.
     */
    @Nullable private Crater dent;
    /**
     * Boss bar, created lazily on the first server AI step and emptied on calm, death and removal.
     */
    @Nullable private ServerBossEvent bar;
    /**
     * Centre of the heart, from its tick 16 until it bursts at tick 80.
     */
    @Nullable private Vec3 heartAt;
    /**
     * Start of the blitz, recorded on its first tick.
     */
    @Nullable private Vec3 blitzFrom;
    /**
     * Cleared whenever a new heart forms.
     */
    private final Map<Integer, Integer> drained = new HashMap<>();

    /**
     * These config values are interpreted by Poise. wounded() reads poise.cfg.brokenTicks to time
     * the start of fury.
     */
    private final Poise poise = new Poise(this, POISE, new Poise.Config()
            .parries(9f)
            .stagger(16)
            .broken(64)
            .enrage(0f));
    /**
     * Per-foe record of how each foe fights. struck(), landed() and watch() fill it, and choose(),
     * deflection() and hurtServer() read it. It is cleared on awakening, calm and death.
     */
    private final CombatMemory memory = new CombatMemory();

    @Override
    public Poise poise() {
        return poise;
    }

    @Override
    public CombatMemory combatMemory() {
        return memory;
    }

    /**
     * Told of each move as it starts through used(). choose() builds a weighted pick with begin(),
     * offer() and pick().
     */
    private final MoveChooser chooser = new MoveChooser(5, 0.55);
    /**
     * Times the waking player had met it before, clamped to 0..3 on load. It shortens patience,
     * cooldowns and the first great-move delay, and raises several weights and chances.
     */
    private int menace;            // 0..3
    /**
     * Tick at which fury ends, or -1 when there is none. wounded() sets it to the break length
     * plus 440 ticks.
     */
    private int furyUntil = -1;
    /**
     * Ticks left in a punish window, opened by a close blink or the end of a sidestep. It raises
     * the BLITZ and COMBO weights and is cleared by begin().
     */
    private int punish;
    /** Posture breaks suffered this fight. */
    private int wounds;
    /**
     * Set to 120 by each spoken line. Only the optional lines (catch, guard, counter) wait for it
     * to reach zero.
     */
    private int sayCd;
    /**
     * Limits the behind-you stinger to once per 360 ticks.
     */
    private int stingCd;
    /**
     * Blocks another mercy pause for 1200 ticks after one is granted.
     */
    private int mercyCd;
    /**
     * Ticks before another projectile may be caught; set to 12 after each catch.
     */
    private int catchCd;
    /**
     * Set by blow() when a player falls below a quarter of their health. The next idle hunting
     * tick consumes it and starts STARE.
     */
    private boolean mercy;
    /**
     * Foe the counter is aimed at. counter() falls back to the current target if that entity is
     * missing or dead.
     */
    @Nullable private UUID answering;
    /**
     * Shared delay before any great move may be offered. It keeps counting below zero, down to
     * -2000, and choose() turns that overdue time into a weight bonus of up to 2.5 times.
     */
    private int greatCd;
    /**
     * Toggled by the hold debug command. While set, idle ticks only turn to face the target.
     */
    private boolean debugHold;
    /**
     * Static, so toggling trace on one instance turns logging on or off for every Arash in the
     * same game.
     */
    private static boolean trace;

    /** Client-side hooks. */
    public static Consumer<Arash> onClientReveal = arash -> {};
    /**
     * Replaced by client code; runs every client tick, after the animation clock has advanced.
     */
    public static Consumer<Arash> onClientTick = arash -> {};
    /** Afterimages left by fast moves. */
    public final List<float[]> ghosts = new ArrayList<>();
    /**
     * Fed the state id every client tick in clientTick().
     */
    public final StateClock clock = new StateClock();
    /**
     * Position on the previous client tick. It starts as NaN so the first tick draws no afterimage
     * from the origin.
     */
    private double gx = Double.NaN, gy, gz;

    public Arash(EntityType<? extends Arash> type, Level level) {
        super(type, level);
        this.xpReward = 500;
        // Keeps it from despawning; removeWhenFarAway also returns false.
        this.setPersistenceRequired();
        // Opening cooldowns.
        cd[REND] = 40;
        cd[BLINK] = 60;
        cd[BLITZ] = 100;
        cd[HEART] = 240;
        cd[THORNS] = 20;
    }

    /**
     * Knockback resistance 1.0 cancels knockback. The safe fall distance pairs with the fall
     * immunity in hurtServer. The follow range of 96 covers the 28 to 60 block distances at which
     * it blinks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 30)
                .add(Attributes.ARMOR_TOUGHNESS, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 30)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 96)
                .add(Attributes.STEP_HEIGHT, 1.25)
                .add(Attributes.SAFE_FALL_DISTANCE, 1024);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, IDLE);
        builder.define(STATE_AT, 0);
        builder.define(WRATH, false);
        builder.define(HOUR_ON, false);
        Poise.define(builder, POISE);
        builder.define(VARIANT, 0);
        builder.define(MENACE, 0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Strolls only while not enraged and idle, so wandering never moves it during a move or a
        // hunt.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.45, 0.0005f) {
            @Override
            public boolean canUse() {
                return !Arash.this.wrath() && Arash.this.state() == IDLE && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12f, 0.6f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    // ----------------------------------------------------------- public state
    public int state() {
        return entityData.get(STATE);
    }

    /**
     * Ticks since the current move began, plus a partial tick for smooth client animation; server
     * code passes 0 and rounds. Example: a move started at tick 100, read at tick 113 with partial
     * 0.5, gives 13.5.
     */
    public float stateTime(float partialTicks) {
        return tickCount - entityData.get(STATE_AT) + partialTicks;
    }

    public boolean wrath() {
        return entityData.get(WRATH);
    }

    public boolean hour() {
        return entityData.get(HOUR_ON);
    }

    public int variant() {
        return entityData.get(VARIANT);
    }

    public int menace() {
        return entityData.get(MENACE);
    }

    /** Health as shown on the bar. */
    public float trueHealth() {
        // Read by barName() for the number shown after the name.
        return getHealth();
    }

    @Override
    public boolean freeToEvade() {
        return false;
    }

    @Override
    public boolean mayRage() {
        return false;
    }

    private boolean fury() {
        // False when furyUntil is -1 or in the past; true from a posture break until 440 ticks
        // after the break ends.
        return tickCount < furyUntil;
    }

    private void start(int move) {
        // Move switches normally come through here, which resets the elapsed time act() reads as
        // t. Navigation is halted so each move plays from where it stands.
        entityData.set(STATE, move);
        entityData.set(STATE_AT, tickCount);
        getNavigation().stop();
    }

    @Override
    public boolean isImmobile() {
        // Also immobile while dying, so the death sequence plays in place.
        return super.isImmobile() || isDeadOrDying();
    }

    // ----------------------------------------------------------- POISE
    @Override
    public void aiStep() {
        super.aiStep();
        // Poise advances after the vanilla AI step, once per AI step.
        poise.tick();
    }

    /** Moves a parry or posture break may interrupt. */
    private static boolean wide(int move) {
        // Interruptible moves: the basic and defensive moves plus a few light attacks. The great
        // moves, blink, heart, rend and the scene states are absent, so a parry or break during
        // them is absorbed in onReel().
        return move == IDLE || move == COMBO || move == STRIKE || move == FEINT || move == GUARD
                || move == STARE || move == SIDESTEP || move == EDEN || move == THORNS || move == BLITZ
                || move == GLANCE || move == WARN;
    }

    // reel 1: parried, reel 2: posture broken
    @Override
    public void onReel(int reel) {
        if (!(level() instanceof ServerLevel level)) return;
        int state = state();
        // A reel during a move that cannot be interrupted is discarded: poise is calmed and
        // neither the crack effect nor the wound plays.
        if (reel == 1 || reel == 2) {
            if (wide(state)) {
                if (state != IDLE) start(IDLE);
                // After an interrupt, at least eight ticks pass before choose() runs again.
                gcd = Math.max(gcd, 8);
            } else {
                poise.calm();
                return;
            }
        }
        if (reel == 1) {
            // Reel 1 is a parry: a lighter crack and a small flare, with no fury.
            playSound(AosoSounds.ARASH_CRACK.get(), 0.9f, 1.35f);
            BossFx.flare(level, 8, position().add(0, 2.6, 0), 1.2f);
        }
        if (reel == 2) wounded(level);
    }

    /** Posture broken: a burst of effects, slow motion, and a fury window afterwards. */
    private void wounded(ServerLevel level) {
        // Counted so the first break of a fight always speaks; awaken() resets it to 0.
        wounds++;
        playSound(AosoSounds.ARASH_CRACK.get(), 2.5f, 0.85f);
        playSound(AosoSounds.ARASH_STINGER.get(), 1.6f, 0.9f);
        Vec3 c = position().add(0, 2, 0);
        BossFx.flare(level, 8, c, 4.5f);
        BossFx.ring(level, 8, position().add(0, 0.1, 0), 1, 1, 20, 1.8f);
        BossFx.shake(level, c, 40, 1f);
        SlowMo.request(level, position(), 64, 0.30f, 900);
        // The first break always speaks. Later breaks speak half the time, since a null key makes
        // say() do nothing.
        say(wounds == 1
                ? "wound"
                : random.nextBoolean() ? "wound2" : null, null);
        // fury() is true from now on, and the fury fanfare in customServerAiStep fires one tick
        // after the break ends. Example: broken at tick 1000 with a 64-tick break gives furyUntil
        // 1504, a fanfare at 1065, and fury until 1504.
        furyUntil = tickCount + poise.cfg.brokenTicks + 440;
        // Cleared so a move can be chosen as soon as the break ends.
        gcd = 0;
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        // Damage is only processed on the server, and not once dying.
        if (level().isClientSide() || isDeadOrDying()) return false;
        ServerLevel level = (ServerLevel) level();

        // Damage that bypasses invulnerability, such as the kill command, skips every rule below,
        // and actuallyHurt() leaves it uncapped too.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        // Immune to environmental damage and to explosions nobody caused.
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING) || (source.is(DamageTypeTags.IS_EXPLOSION)
                && source.getEntity() == null)) {
            return false;
        }
        int state = state();
        // Untouchable during these moves.
        if (state == BLINK || state == REVEAL || state == HOUR || state == RETURN) return false;

        // The start of the sidestep cannot be hit.
        if (state == SIDESTEP && stateTime(0) < 8f) return false;
        if (poise.untouchable()) return false;

        // The attacker, if living and not itself; null for environmental or ownerless sources.
        LivingEntity by = source.getEntity() instanceof LivingEntity le && le != this ? le : null;
        // Melee means the attacker delivered the hit in person from within 7 blocks (49 is 7
        // squared). Projectiles have a different direct entity, so they never count as melee.
        boolean melee = by != null && source.getDirectEntity() == by
                && by.distanceToSqr(this) < 49;

        if (trace) Aoso.LOG.info("[arash] struck by " + (by == null ? "?" : by.getName().getString())
                + " via " + (source.getDirectEntity() == null ? "-"
                : source.getDirectEntity().getType().toShortString())
                + " melee=" + melee + " state=" + MOVE_NAMES[state] + " amount=" + amount);

        // A melee hit from the front while guarding is answered with a riposte.
        if (state == GUARD && melee && inFront(by, 0) && stateTime(0) > 3) {
            // This only happens after tick 3 of the guard and within 90 degrees of its facing
            // (cosine above 0). The hit is cancelled entirely and the counter starts instead.
            riposte(level, by);
            return false;
        }

        // Scaling comes before poise, so poise.harm sees the scaled amount. Example: a 20-damage
        // Last Hope swing becomes 220, while an arrow of 9 becomes about 3.15.
        amount = divine(source, amount);

        float out = poise.harm(source, amount);
        // super.hurtServer applies armour and then actuallyHurt(), where the loss is capped at
        // HIT_CAP.
        boolean landed = super.hurtServer(level, source, out);
        if (landed) {
            // Only hits that landed feed the poise and the combat memory.
            poise.hurt(source, out);
            // Very heavy Last Hope swings in melee wear the poise down.
            if (melee && by instanceof Player pl
                    && pl.getMainHandItem().getItem() instanceof LastHopeSwordItem && out > 60f)
                poise.wear(0.045f);
        }
        // Only landed hits with a living attacker count. Before wrath they climb the patience
        // ladder. After wrath they name the attacker as a foe and may retarget: always when there
        // is no live target, otherwise one time in five.
        if (landed && by != null) {
            memory.struck(by, source, out, level.getGameTime());
            if (!wrath()) annoyed(by);
            else {
                addFoe(by);
                if (getTarget() == null || !getTarget().isAlive() || random.nextInt(5) == 0) {
                    setTarget(by);
                }
                // Struck repeatedly while idle: sometimes steps aside.
                var h = memory.of(by);
                // Example: streak 2, pressure 0.4 and menace 1 give a 0.30 + 0.14 + 0.1 = 0.54
                // chance to step aside. A step also needs a ready SIDESTEP cooldown and a non-busy
                // poise.
                if (melee && state() == IDLE && cd[SIDESTEP] <= 0 && h.streak >= 2
                        && !poise.busy()
                        && random.nextFloat() < 0.30f + 0.35f * h.pressure + 0.1f * menace) {
                    sidestep(level, by);
                }
            }
        }
        return landed;
    }

    /**
     * While enraged and free, it may catch a projectile and send it back at whoever fired it.
     * The more a foe relies on ranged attacks, the likelier the catch.
     */
    @Override
    public net.minecraft.world.entity.projectile.ProjectileDeflection deflection(
            net.minecraft.world.entity.projectile.Projectile proj) {
        // Falling back to super.deflection leaves the projectile's normal behaviour; catching only
        // happens while enraged.
        if (!(level() instanceof ServerLevel level) || !wrath() || catchCd > 0) {
            return super.deflection(proj);
        }
        if (!(proj.getOwner() instanceof LivingEntity from) || from == this) {
            return super.deflection(proj);
        }
        int state = state();
        boolean ready = state == IDLE || state == GUARD || state == STARE
                || state == GLANCE || state == SIDESTEP;
        // Only catches while idle or in a light defensive state with its poise free, never in the
        // middle of an attack.
        if (!ready || poise.busy()) return super.deflection(proj);

        var h = memory.of(from);
        // Catch chance is 0.35 + 0.45 x ranged + 0.08 x menace; for example, ranged 0.2 and menace
        // 1 give 0.52. Either way the foe's ranged score rises, by 0.10 on a miss and 0.15 on a
        // catch, capped at 1, so steady shooting makes catches likelier.
        if (random.nextFloat() > 0.35f + 0.45f * h.ranged + 0.08f * menace) {
            h.ranged = Math.min(1f, h.ranged + 0.10f);
            return super.deflection(proj);
        }
        // A 12-tick pause before the next catch, so a volley is not all returned.
        catchCd = 12;
        h.ranged = Math.min(1f, h.ranged + 0.15f);
        if (trace) Aoso.LOG.info("[arash] caught " + proj.getType().toShortString()
                + " from " + from.getName().getString());

        BossFx.flare(level, 8, proj.position(), 1.3f);
        playSound(AosoSounds.ARASH_DEFLECT.get(), 1.6f, 0.9f + random.nextFloat() * 0.2f);
        getLookControl().setLookAt(from, 90f, 90f);
        if (sayCd <= 0 && random.nextInt(3) == 0) say(random.nextBoolean() ? "catch" : "catch2", null);

        // A distant shooter becomes the target, with the blink ready.
        if (distanceTo(from) > 12 && cd[BLINK] <= 20 && state() == IDLE && !poise.busy()) {
            setTarget(from);
            cd[BLINK] = 0;
            gcd = Math.min(gcd, 6);
        }
        // The returned deflection sends the projectile back toward the shooter's eyes at 1.15
        // times its current speed, never below 1.2, and makes Arash its owner. Example: an arrow
        // moving at 2.0 returns at 2.3. The sync flags push the new motion to clients.
        return (p, by, src) -> {
            Vec3 back = from.getEyePosition().subtract(p.position());
            double speed = Math.max(1.2, p.getDeltaMovement().length() * 1.15);
            p.setDeltaMovement(back.normalize().scale(speed));
            p.setOwner(this);
            p.needsSync = true;
            p.syncVelocity = true;
        };
    }

    /** Last Hope swings deal eleven times their damage; everything else a third. */
    private float divine(DamageSource source, float amount) {
        // Only a swing by the player in person counts. A thrown or shot item has a different
        // direct entity and takes the 0.35 rate.
        if (source.getEntity() instanceof Player player
                && source.getDirectEntity() == player
                && player.getMainHandItem().getItem() instanceof LastHopeSwordItem) {
            return amount * 11.0f;
        }
        return amount * 0.35f;
    }

    /** No single hit takes more than {@link #HIT_CAP} health. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // The health before the hit is kept so the actual loss can be measured after armour and
        // absorption.
        float before = getHealth();
        super.actuallyHurt(level, source, amount);

        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            float taken = before - getHealth();
            // The cap is measured after super.actuallyHurt, so armour and absorption are already
            // applied. From 600,000 health, a hit that would take 25,000 leaves 590,000. The death
            // check in hurtServer() runs after this returns, so a lethal hit is cut back too while more
            // than HIT_CAP remains. Damage that bypasses invulnerability is never capped.
            if (taken > HIT_CAP) setHealth(before - HIT_CAP);
        }
    }

    // ----------------------------------------------------------- effects
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Immune to harmful effects and levitation.
        if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                || effect.is(MobEffects.LEVITATION)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    // ----------------------------------------------------------- annoyance
    /** Hits it tolerates before waking; shorter for players it has met before. */
    private int patience(LivingEntity by) {
        // Example: a player met twice gets max(3, 9 - 4) = 5 hits. Three or more meetings bottom
        // out at 3. Non-players always get 9.
        if (by instanceof ServerPlayer player) {
            int m = com.torrolor.saga.combat.BossMemory.get(player, "arash").menace();
            return Math.max(3, 9 - 2 * m);
        }
        return 9;
    }

    /** Each hit while asleep climbs a ladder of glances and warnings until patience runs out. */
    private void annoyed(LivingEntity by) {
        annoy++;
        lastAnnoy = tickCount;
        getLookControl().setLookAt(by, 90f, 90f);
        int patience = patience(by);
        // Checked before the ladder, so the hit that wakes it never also plays a glance or a
        // warning.
        if (annoy >= patience) {
            awaken(by);
            return;
        }
        int state = state();
        // Glances and warnings only replace IDLE or GLANCE, so a WARN already playing is not cut
        // short by a later glance.
        boolean idle = state == IDLE || state == GLANCE;
        // Shorter patience walks the same nine-step ladder faster.
        int rung = patience >= 9 ? annoy : Math.round(annoy * 8f / Math.max(1, patience - 1));
        switch (rung) {
            case 1 -> {
                if (idle) start(GLANCE);
                say("glance", by);
            }
            case 3 -> {
                say("glance2", by);
                blinkAway(by);
            }
            case 5 -> {
                if (idle) start(WARN);
                say("warn", by);
            }
            case 7 -> {
                say("warn2", by);
                blinkAway(by);
            }
            default -> {
                if (idle) start(GLANCE);
            }
        }
    }

    /** Patience exhausted: enrage, with a reveal the first time and a return scene after. */
    private void awaken(LivingEntity by) {
        // Wrath is set before the foe is added, so the hit that woke it is already part of the
        // hunt.
        entityData.set(WRATH, true);
        addFoe(by);
        setTarget(by);
        calmFor = 0;
        gcd = 20;
        // meets is read before BossMemory.met records this meeting, so it only counts earlier
        // meetings.
        int meets = 0;
        if (by instanceof ServerPlayer sp) {
            meets = com.torrolor.saga.combat.BossMemory.get(sp, "arash").menace();
            com.torrolor.saga.combat.BossMemory.met(sp, "arash");
        }
        menace = meets;
        entityData.set(MENACE, menace);
        // Example: menace 0 waits 360 ticks before the first great move, menace 3 waits 120.
        greatCd = 20 * (18 - 4 * menace); // returning foes see the great moves sooner
        wounds = 0;
        furyUntil = -1;
        memory.clear();
        // Cooldowns are reset on each awakening, so every fight opens with the same spacing. Each
        // great move still also waits for greatCd.
        cd[GALAXY] = 280;
        cd[QUAKE] = 520;
        cd[STARFALL] = 160;
        cd[JUDGEMENT] = 360;
        cd[VOID] = 680;
        cd[TIMESTOP] = 200;
        cd[STARE] = 240;
        cd[GUARD] = 80;
        cd[FEINT] = 120;
        // A positive result from Cutscenes.intro plays the full reveal. Otherwise returning foes
        // get the shorter return scene, and first meetings get the plain awakening with its
        // sounds.
        if (com.torrolor.saga.cutscene.Cutscenes.intro(this, "arash_reveal", LEN[REVEAL],
                by instanceof ServerPlayer p ? p : null) > 0) {
            start(REVEAL);
            gcd = 30;
            return;
        }
        if (meets > 0) {
            // The scene is chosen by the meeting count: 1, 2, or 3 and above.
            Cutscenes.scene(this, meets >= 3 ? "arash_return3"
                    : meets == 2 ? "arash_return2" : "arash_return", LEN[RETURN], 48);
            start(RETURN);
            gcd = 20;
            return;
        }
        start(AWAKEN);
        say("awaken", null);
        playSound(SoundEvents.BEACON_ACTIVATE, 3f, 0.6f);
        playSound(AosoSounds.ARASH_TOLL.get(), 2.5f, 1.0f);
    }

    // ----------------------------------------------------------- DEBUG
    public static final String[] MOVE_NAMES = {
            "idle", "glance", "warn", "awaken", "rend", "eden", "blink", "blitz", "heart",
            "thorns", "strike", "galaxy", "quake", "reveal", "stars", "beam", "time", "void",
            "hour", "combo", "guard", "counter", "step", "stare", "feint", "return"
    };

    /** Drive the fight by hand. Returns false if the name is unknown. */
    public boolean debugMove(String move, LivingEntity target) {
        // The word commands toggle or act and return; any other word must match a MOVE_NAMES entry
        // exactly.
        if (move.equals("calm")) {
            calm();
            return true;
        }
        if (move.equals("trace")) {
            trace = !trace;
            return true;
        }
        if (move.equals("hold")) {
            debugHold = !debugHold;
            return true;
        }
        // Feeds twelve parries with no source into the poise, turning wrath on first.
        if (move.equals("break")) {
            if (!wrath()) entityData.set(WRATH, true);
            for (int i = 0; i < 12; i++) poise.parried(null);
            return true;
        }
        for (int i = 0; i < MOVE_NAMES.length; i++) {
            if (MOVE_NAMES[i].equals(move)) {
                if (!wrath()) {
                    entityData.set(WRATH, true);
                    calmFor = 0;
                }
                // A spectator issuing the command hands the move to the nearest non-player.
                if (target instanceof Player p && p.isSpectator()) {
                    LivingEntity live = level().getNearestEntity(LivingEntity.class,
                            net.minecraft.world.entity.ai.targeting.TargetingConditions.forNonCombat(),
                            this, getX(), getY(), getZ(), getBoundingBox().inflate(40));
                    if (live != null && !(live instanceof Player)) target = live;
                }
                // The target is named a foe and targeted. gcd 40 then holds off automatic moves
                // for 40 ticks after the forced one.
                addFoe(target);
                setTarget(target);
                gcd = 40;
                // The hour flag is set before the move starts, so pace() and the hour variants of
                // moves apply at once.
                if (i == HOUR) entityData.set(HOUR_ON, true);
                if (i == REVEAL && target instanceof ServerPlayer sp) {
                    com.torrolor.saga.cutscene.Cutscenes.scene(this, "arash_reveal", LEN[REVEAL], 64, null);
                }
                if (i == HOUR) {
                    com.torrolor.saga.cutscene.Cutscenes.scene(this, "arash_hour", LEN[HOUR], 64, null);
                }
                if (i == RETURN) {
                    com.torrolor.saga.cutscene.Cutscenes.scene(this, "arash_return", LEN[RETURN], 48, null);
                }
                // The sidestep computes its own motion and state, so it returns without going
                // through start().
                if (i == SIDESTEP && level() instanceof ServerLevel sl) {
                    sidestep(sl, target);
                    return true;
                }
                // The counter needs a foe to answer, since nothing struck the guard.
                if (i == COUNTER) answering = target.getUUID();
                start(i);
                // Recorded with the chooser like a chosen move, but without touching cd or
                // greatCd.
                chooser.used(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean debugMove(String move, net.minecraft.world.entity.player.Player player) {
        // The player overload only widens the argument to LivingEntity.
        return debugMove(move, (LivingEntity) player);
    }

    // ----------------------------------------------------------- foes
    private void addFoe(LivingEntity entity) {
        // Other Arash instances and itself are never named.
        if (entity == this || entity instanceof Arash) return;
        // Creative and spectator players are never foes.
        if (entity instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        // putIfAbsent keeps the death count from the first time the foe was named, so pursue() can
        // tell whether they died since.
        foes.putIfAbsent(entity.getUUID(), deaths(entity));
    }

    private static int deaths(LivingEntity entity) {
        // Read from the player's death statistic. Non-players report 0, so their removal depends
        // on being dead or gone instead.
        return entity instanceof ServerPlayer sp
                ? sp.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS)) : 0;
    }

    /** The current target if still valid, else the nearest foe; drops foes that died or left. */
    @Nullable
    private LivingEntity pursue(ServerLevel level) {
        // Entries are pruned as they are visited, using the iterator so the map can be changed
        // safely during the walk.
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        var it = foes.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            net.minecraft.server.level.ServerPlayer sp =
                    level.getServer().getPlayerList().getPlayer(e.getKey());
            if (sp != null) {
                // A death counts if the statistic rose since naming or the player is dying right
                // now. BossMemory.fell records the loss against that player.
                if (deaths(sp) > e.getValue() || sp.isDeadOrDying()) {
                    // Died since it was named.
                    it.remove();
                    com.torrolor.saga.combat.BossMemory.fell(sp, "arash");
                    memory.forget(sp.getUUID());
                    // The dust line plays if the fallen player was within 96 blocks in this level,
                    // or if no foes remain.
                    if (sp.level() == level && sp.distanceToSqr(this) < 96 * 96 || foes.isEmpty()) {
                        say("dust", null);
                    }
                    continue;
                }
                if (sp.isCreative() || sp.isSpectator()) {
                    it.remove();
                    continue;
                }
                // A foe in another dimension stays in the map, so coming back resumes the hunt.
                if (sp.level() != level) {
                    // In another dimension: kept, but not chased.
                    continue;
                }
                // Returning the current target at once stops it switching to a nearer foe. Entries
                // after it are neither pruned nor checked this tick.
                if (sp == getTarget()) return sp;
                double d = sp.distanceToSqr(this);
                if (d < bestDist) {
                    bestDist = d;
                    best = sp;
                }
            } else {
                // For UUIDs that are not online players, the entity is looked up in this level
                // only.
                Entity en = level.getEntity(e.getKey());
                if (en instanceof LivingEntity le && le.isAlive()) {
                    if (le == getTarget()) return le;
                    double d = le.distanceToSqr(this);
                    if (d < bestDist) {
                        bestDist = d;
                        best = le;
                    }
                } else {
                    // A known player who is offline stays a foe.
                    if (en == null && level.getServer().getProfileCache() != null
                            && level.getServer().getProfileCache().get(e.getKey()).isPresent()) {
                        continue;
                    }
                    // Any other missing or dead entity is dropped, ending the hunt for it.
                    it.remove();
                }
            }
        }
        return best;
    }

    private void calm() {
        // Releases everything the hunt holds: the foe list, the chunk ticket, frozen entities
        // (without owed damage), the target and the patience count. Then it returns to IDLE and
        // empties the bar.
        foes.clear();
        memory.clear();
        hold(((ServerLevel) level()), false);
        entityData.set(WRATH, false);
        entityData.set(HOUR_ON, false);
        thaw((ServerLevel) level(), false);
        setTarget(null);
        annoy = 0;
        poise.calm();
        start(IDLE);
        say("calm", null);
        if (bar != null) bar.removeAllPlayers();
        playSound(SoundEvents.BEACON_DEACTIVATE, 2f, 0.7f);
    }

    // ----------------------------------------------------------- chunk hold
    private void hold(ServerLevel level, boolean on) {
        // Keeps a radius-2 ticket at its current chunk while on. Comparing with held means the
        // ticket only moves when the chunk changes, and the old one is removed before the new one
        // is added.
        ChunkPos at = on ? chunkPosition() : null;
        if (Objects.equals(at, held)) return;
        if (held != null) level.getChunkSource().removeTicketWithRadius(AosoWorld.ARASH_TICKET.get(), held, 2);
        if (at != null) level.getChunkSource().addTicketWithRadius(AosoWorld.ARASH_TICKET.get(), at, 2);
        held = at;
    }

    // ----------------------------------------------------------- clocks
    @Override
    public void tick() {
        super.tick();
        // Server behaviour runs in customServerAiStep; here only the client-side work is added.
        if (level().isClientSide()) clientTick();
    }

    /** Cooldown scale: shorter in the hour, against returning foes, and in fury. */
    private float pace() {
        // Example: the hour with menace 2 and fury gives 0.82 x 0.84 x 0.75, about 0.517, so a
        // 320-tick cooldown becomes 165. Menace 3 alone gives 0.76.
        float p = 1f;
        if (hour()) p *= 0.82f;
        p *= 1f - 0.08f * menace;
        if (fury()) p *= 0.75f;
        return p;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The bar and the burning patches update before anything can return early, so they keep
        // working during staggers and moves.
        updateBar(level);
        tickFlames(level);
        // Every cooldown counts down each tick, even while asleep, busy or mid-move.
        for (int i = 0; i < cd.length; i++) if (cd[i] > 0) cd[i]--;
        if (gcd > 0) gcd--;
        if (sayCd > 0) sayCd--;
        if (stingCd > 0) stingCd--;
        if (mercyCd > 0) mercyCd--;
        if (catchCd > 0) catchCd--;
        if (punish > 0) punish--;
        // Stops at -2000, well past the -300 at which choose() already gives the full great-move
        // bonus.
        if (greatCd > -2000) greatCd--;
        // Memory housekeeping runs every 200 ticks.
        if (tickCount % 200 == 0) memory.sweep(level.getGameTime(), 2400);

        tickLifting(level);
        // The crater is dropped once its step reports completion.
        if (dent != null && dent.step(60)) dent = null;
        if (shaft != null) {
            shaft.step(10);
            // The shaft stays alive through the whole judgement and is dropped once idle after it.
            if (shaft.idle() && state() != JUDGEMENT) shaft = null;
        }
        // Leaving TIMESTOP by any path releases frozen entities without paying owed damage. While
        // the move lasts, non-players have horizontal and upward motion zeroed each tick; players
        // are held by the attribute modifiers from freeze().
        if (!frozen.isEmpty()) {
            if (state() != TIMESTOP) thaw(level, false);
            else {
                for (UUID id : frozen) {
                    if (level.getEntity(id) instanceof LivingEntity le && !(le instanceof Player)) {
                        le.setDeltaMovement(0, Math.min(0, le.getDeltaMovement().y), 0);
                        le.syncVelocity = true;
                    }
                }
            }
        }

        // Gold dust around it while enraged, except while staring.
        if (wrath() && tickCount % 4 == 0 && state() != STARE) {
            double a = random.nextDouble() * Math.PI * 2;
            level.sendParticles(GOLD, getX() + Math.cos(a) * 0.7,
                    getY() + 0.2 + random.nextDouble() * 1.1, getZ() + Math.sin(a) * 0.7,
                    1, 0.05, 0.1, 0.05, 0.01);
        }

        // Cooldowns have already ticked above, so they keep expiring during a stagger or break.
        if (poise.busy()) {
            // Staggered or broken: it does nothing.
            getNavigation().stop();
            if (poise.broken() && tickCount % 6 == 0) {
                Vec3 c = position().add(0, 1.2, 0);
                level.sendParticles(GOLD, c.x, c.y, c.z, 4, 0.5, 0.6, 0.5, 0.03);
            }
            return;
        }

        // Fury begins the tick after a posture break ends.
        if (furyUntil > 0 && tickCount == furyUntil - 440 + 1) {
            say("fury", null);
            playSound(AosoSounds.ARASH_TOLL.get(), 3f, 1.1f);
            BossFx.ring(level, 8, position().add(0, 0.1, 0), 1, 1.4, 22, 2.4f);
            BossFx.shake(level, position(), 48, 0.8f);
        }

        int state = state();
        // A running move is advanced by act(), with t as the rounded elapsed ticks. No hunting or
        // choosing happens until it ends.
        if (state != IDLE) {
            int t = Math.round(stateTime(0));
            getNavigation().stop();
            LivingEntity face = getTarget();
            if (face != null && state != STARE) getLookControl().setLookAt(face, 60, 60);
            // STARE turns only slowly.
            if (face != null && state == STARE) getLookControl().setLookAt(face, 4, 4);
            act(level, state, t, face);
            // It only returns to IDLE if act() left the state unchanged, so a move that chained
            // into another or ended itself early is not overridden. Example: REND, with LEN 64,
            // ends when t reaches 64.
            if (state() == state && t >= LEN[state]) start(IDLE);
            return;
        }

        // Debug hold freezes decision-making but still faces the target.
        if (debugHold) {
            if (getTarget() != null) getLookControl().setLookAt(getTarget(), 30, 30);
            return;
        }

        // Asleep, it slowly forgives and heals. Annoyance drops by one every 100 ticks once 300
        // ticks pass without a hit, and it regains 20,000 health a second, so a full heal from
        // empty takes 50 seconds.
        if (!wrath()) {
            // Annoyance fades slowly once left alone.
            if (annoy > 0 && tickCount - lastAnnoy > 300 && tickCount % 100 == 0) annoy--;
            if (tickCount % 20 == 0 && getHealth() < getMaxHealth()) heal(20_000f);
            return;
        }

        // The hunt starts here: pick the foe, retarget, and keep the chunk loaded only while
        // someone is chased.
        LivingEntity foe = pursue(level);
        if (foe != getTarget()) setTarget(foe);
        hold(level, foe != null);
        if (foe == null) {
            // calmFor only counts when the foe list is empty. Foes who are merely out of reach, in
            // another dimension or offline, keep it waiting in wrath.
            if (foes.isEmpty() && ++calmFor > 100) calm();
            return;
        }
        calmFor = 0;
        getLookControl().setLookAt(foe, 30, 30);
        // The combat memory observes the foe every 5 ticks.
        if (tickCount % 5 == 0) memory.watch(this, foe, level.getGameTime(), 4, 32);
        double d = distanceTo(foe);
        // Line of sight to the foe; the ground moves in choose() require it.
        boolean nearGround = hasLineOfSight(foe);

        // A foe being lifted, or high in the air, counts as aloft.
        boolean taken = lifting.containsKey(foe.getId());
        // A foe counts as aloft while being lifted, or when off the ground, out of water and more
        // than 10 blocks above it.
        boolean aloft = taken || (!foe.onGround() && foe.getY() - getY() > 10 && !foe.isInWater());
        // Blinks when a foe not aloft is beyond 28 blocks, or a foe not being lifted is beyond 48.
        // A blink from beyond 60 blocks gets only a 20-tick cooldown so it can follow again
        // quickly.
        if ((!aloft && d > 28 || !taken && d > 48) && cd[BLINK] <= 0 && state() == IDLE) {
            begin(BLINK, d > 60 ? 20 : 50, 10);
            return;
        }
        // An aloft foe within 20 blocks is walked toward at 1.3 instead of being attacked.
        if (aloft && d > 20) {
            getNavigation().moveTo(foe.getX(), foe.getY(), foe.getZ(), 1.3);
            return;
        }

        // Below half health the hour begins.
        if (!hour() && getHealth() / getMaxHealth() < 0.5f) {
            // Checked on idle hunting ticks, so the hour starts at the first idle moment after
            // health falls below half, not mid-move. Time stop is readied 80 ticks out.
            entityData.set(HOUR_ON, true);
            Cutscenes.scene(this, "arash_hour", LEN[HOUR], 64);
            start(HOUR);
            gcd = 20;
            cd[TIMESTOP] = 80;
            return;
        }

        // The mercy pause is one STARE that starts before any other choice.
        if (mercy) {
            mercy = false;
            begin(STARE, 0, 6);
            return;
        }

        // choose() only runs when gcd is zero; if it offers nothing, the code below strikes or
        // walks.
        if (gcd <= 0) {
            int pick = choose(level, foe, d, nearGround);
            if (pick >= 0) {
                go(level, pick, foe);
                return;
            }
        }

        // Fallback when nothing is picked or gcd is running: a quick strike within 3.6 blocks.
        if (cd[STRIKE] <= 0 && d < 3.6) {
            begin(STRIKE, 22, 0);
            return;
        }
        // Walks at 1.25 beyond 12 blocks, 1.25 times faster in fury. The path is renewed every 10
        // ticks and stopped within 2.6 blocks.
        double speed = d > 12 ? 1.25 : 1.0;
        if (fury()) speed *= 1.25;
        if (d > 2.6 && tickCount % 10 == 0) getNavigation().moveTo(foe, speed);
        else if (d <= 2.6) getNavigation().stop();
    }

    // ----------------------------------------------------------- the AI
    /** Weighs every available move against the foe's observed habits; -1 if none. */
    private int choose(ServerLevel level, LivingEntity foe, double d, boolean nearGround) {
        var h = memory.of(foe);
        float hp = getHealth() / getMaxHealth();
        boolean hour = hour();
        // close runs opposite to the memory's distance score, favouring the short-range moves.
        double close = 1 - h.distance;

        var c = chooser.begin();
        if (greatCd <= 0) {
            // Example: greatCd at -100 gives 1.5 times the weight, and at -300 or below it gives
            // the full 2.5.
            double look = 1 + Math.min(1.5, -greatCd / 200.0);          // the longer since a great move, the likelier
            // Example: with pressure 0.5, dodge 0.2 and a look of 1.5, time stop weighs (2.6 + 1.0
            // + 0.2) x 1.5 = 5.7.
            if (hour && cd[TIMESTOP] <= 0 && d < 40)
                c.offer(TIMESTOP, (2.6 + 2.0 * h.pressure + 1.0 * h.dodge) * look);
            if (cd[JUDGEMENT] <= 0 && d > 6 && d < 64)
                c.offer(JUDGEMENT, (1.0 + 1.8 * h.distance + 1.6 * h.ranged + 0.6 * h.aerial) * look);
            if (cd[STARFALL] <= 0 && d < 56)
                c.offer(STARFALL, (1.0 + 1.4 * h.distance + 1.2 * h.aerial + 0.6 * h.guard) * look);
            if (cd[VOID] <= 0 && d > 8 && d < 48)
                c.offer(VOID, (0.8 + 1.6 * h.dodge + 1.0 * h.distance + 0.8 * h.ranged) * look);
            if (cd[GALAXY] <= 0 && d < 48 && noGalaxy(level))
                c.offer(GALAXY, (0.8 + (hp < 0.5f ? 1.2 : 0) + 0.5 * h.distance) * look);
            if (cd[QUAKE] <= 0 && d < 58)
                c.offer(QUAKE, (0.9 + 1.2 * close + 0.8 * h.dodge - 1.0 * h.aerial) * look);
        }
        // Rend, blitz, thorns and stare all require line of sight.
        if (cd[REND] <= 0 && d > 5 && d < 40 && nearGround)
            c.offer(REND, 1.1 + 1.4 * h.distance + 1.4 * h.guard);
        if (cd[HEART] <= 0 && d < 20)
            c.offer(HEART, 0.7 + (hp < 0.85f ? 0.9 : 0) + 1.4 * h.dodge + 0.8 * h.distance);
        if (cd[BLITZ] <= 0 && d > 3.5 && d < 22 && nearGround)
            c.offer(BLITZ, 1.0 + 1.2 * h.dodge + 0.8 * h.distance + (punish > 0 ? 1.5 : 0));
        if (cd[EDEN] <= 0 && d < 10)
            c.offer(EDEN, 0.9 + 1.2 * close + 1.6 * h.pressure);
        if (cd[THORNS] <= 0 && d > 2.5 && d < 18 && nearGround)
            c.offer(THORNS, 0.9 + 1.0 * h.ranged + 0.6 * h.distance);
        // Within 4.4 blocks the combo starts from 2.4, adds 2.5 in a punish window, and rises
        // against foes who rarely guard.
        if (cd[COMBO] <= 0 && d < 4.4)
            c.offer(COMBO, 2.4 + 1.2 * (1 - h.guard) + (punish > 0 ? 2.5 : 0) + 0.6 * h.suffering);
        if (cd[FEINT] <= 0 && d < 16 && d > 2)
            c.offer(FEINT, 0.5 + 2.4 * h.guard + 1.2 * h.dodge + 0.4 * menace);
        // Guard is only offered once the foe's pressure is above 0.25.
        if (cd[GUARD] <= 0 && d < 6 && h.pressure > 0.25f)
            c.offer(GUARD, 0.8 + 3.0 * h.pressure + 0.6 * h.streak);
        if (cd[STARE] <= 0 && d > 5 && d < 22 && nearGround)
            c.offer(STARE, 0.3 + 0.15 * menace + (hour ? 0.2 : 0));
        // Blink is offered for distant foes, or for foes out of sight more than 6 blocks away,
        // with extra weight when unseen.
        if (cd[BLINK] <= 0 && (d > 20 || !nearGround && d > 6))
            c.offer(BLINK, 2.0 + (nearGround ? 0 : 2.0));
        // Returns -1 when nothing was offered, letting customServerAiStep fall back to striking or
        // walking.
        return c.pick(random);
    }

    private void go(ServerLevel level, int move, LivingEntity foe) {
        if (trace) { var h = memory.of(foe); Aoso.LOG.info(String.format(
                "[arash] %s d=%.1f guard=%.2f ranged=%.2f aerial=%.2f far=%.2f press=%.2f dodge=%.2f suffer=%.2f streak=%d pace=%.2f",
                MOVE_NAMES[move], distanceTo(foe), h.guard, h.ranged, h.aerial, h.distance, h.pressure,
                h.dodge, h.suffering, h.streak, pace())); }
        boolean hour = hour();
        // First value: the move's own cooldown. Second: the global cooldown before the next
        // choice. Both are scaled by pace() in begin(). The hour shortens most great moves.
        switch (move) {
            case REND -> begin(move, 320, 40);
            case EDEN -> begin(move, 200, 30);
            case BLINK -> begin(move, 100, 16);
            case BLITZ -> begin(move, 240, 30);
            case HEART -> begin(move, 560, 50);
            case THORNS -> begin(move, 140, 26);
            case GALAXY -> begin(move, hour ? 1100 : 1500, 60);
            case QUAKE -> begin(move, hour ? 640 : 900, 60);
            case STARFALL -> begin(move, hour ? 360 : 520, 50);
            case JUDGEMENT -> begin(move, hour ? 440 : 640, 60);
            case TIMESTOP -> begin(move, hour ? 760 : 760, 50);
            case VOID -> begin(move, hour ? 680 : 960, 40);
            case COMBO -> begin(move, 60, 16);
            case GUARD -> begin(move, 240, 8);
            case STARE -> begin(move, 700, 4);
            case FEINT -> begin(move, 280, 18);
            default -> begin(move, 40, 20);
        }
        // Announces the guard one time in three.
        if (move == GUARD && sayCd <= 0 && random.nextInt(3) == 0) say("guard", null);
    }

    /** The great moves share one extra cooldown. */
    private static boolean great(int move) {
        // The six moves gated by greatCd and multiplied by the overdue bonus in choose().
        return move == TIMESTOP || move == JUDGEMENT || move == STARFALL || move == VOID
                || move == GALAXY || move == QUAKE;
    }

    private void begin(int move, int cooldown, int gcd) {
        // Example: REND at pace 0.92 (menace 1 only) gets a cooldown of 294 and a gcd of 37.
        float p = pace();
        cd[move] = Math.round(cooldown * p);
        // Any great move resets the shared delay to 180 ticks times pace.
        if (great(move)) greatCd = Math.round(180.0f * p);
        this.gcd = Math.max(this.gcd, Math.round(gcd * p));
        // STARE keeps at least 500 ticks of cooldown however fast the pace.
        if (move == STARE) cd[STARE] = Math.max(cd[STARE], 500);
        // Starting any move closes the punish window.
        punish = 0;
        chooser.used(move);
        start(move);
    }

    /** @return whether the hit actually landed. */
    private boolean blow(ServerLevel level, LivingEntity target, DamageSource source, float amount) {
        // Every damaging move routes through here, so landed hits reach the combat memory and the
        // mercy check.
        if (!target.hurt(source, amount)) return false;
        memory.landed(target, level.getGameTime());
        // A player brought below a quarter health may be granted a pause, at most once a minute.
        if (target instanceof Player p && p.isAlive()
                && p.getHealth() < p.getMaxHealth() * 0.25f && mercyCd <= 0 && random.nextBoolean()) {
            // 1200 ticks is one minute at the normal 20 ticks per second. The pause itself starts
            // on the next idle hunting tick.
            mercyCd = 1200;
            mercy = true;
            say("stand", null);
        }
        return true;
    }

    private void act(ServerLevel level, int state, int t, @Nullable LivingEntity target) {
        Vec3 c = position();
        // Horizontal facing from the body rotation, used for effects placed ahead of it.
        Vec3 look = Vec3.directionFromRotation(0, yBodyRot);
        switch (state) {
            case GLANCE -> {
                if (t == 2) playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.6f);
            }
            case WARN -> {
                // A warning shove that pushes everyone nearby away.
                if (t == 12) {
                    // The shove at tick 12 adds 1.3 outward and 0.35 up to each eligible living
                    // thing within 6 blocks. It deals no damage.
                    Vec3 at = c.add(0, 1.55, 0).add(look.scale(0.9));
                    BossFx.flare(level, 8, at, 1.4f);
                    BossFx.wave(level, 8, at, yBodyRot, 0, 7, 14);
                    playSound(AosoSounds.ARASH_COUNTER.get(), 1.4f, 0.8f);
                    for (LivingEntity near : around(6)) {
                        Vec3 out = near.position().subtract(position()).multiply(1, 0, 1).normalize();
                        near.setDeltaMovement(near.getDeltaMovement().add(out.x * 1.3, 0.35, out.z * 1.3));
                        near.syncVelocity = true;
                    }
                }
            }
            case AWAKEN -> {
                if (t == 6) playSound(AosoSounds.ARASH_HEARTBEAT.get(), 3f, 1.0f);
                if (t == 17) playSound(AosoSounds.ARASH_STINGER.get(), 2f, 1f);
                // At tick 28 the awakening blasts everything within 9 blocks outward for 15 magic
                // damage.
                if (t == 28) {
                    Vec3 g = position().add(0, 0.1, 0);
                    BossFx.ring(level, 8, g, 1, 0.9, 26, 2.6f);
                    BossFx.impact(level, 8, g, 2.2f);
                    BossFx.flare(level, 8, position().add(0, 2.0, 0), 4f);
                    BossFx.shake(level, g, 32, 1.1f);
                    playSound(AosoSounds.ARASH_QUAKE.get(), 2.5f, 1.3f);
                    playSound(SoundEvents.BEACON_POWER_SELECT, 3f, 0.5f);
                    for (LivingEntity near : around(9)) {
                        Vec3 out = near.position().subtract(position()).multiply(1, 0, 1).normalize();
                        near.setDeltaMovement(near.getDeltaMovement().add(out.x * 2, 0.6, out.z * 2));
                        near.syncVelocity = true;
                        near.hurt(damageSources().indirectMagic(this, this), 15f);
                    }
                }
            }
            case REND -> rend(level, t, target, look);
            case EDEN -> eden(level, t, target, look);
            case BLINK -> blink(level, t, target);
            case BLITZ -> blitz(level, t, target);
            case HEART -> heart(level, t, look);
            case THORNS -> thorns(level, t, target, look);

            case STRIKE -> {
                // A quick single swing at close range.
                if (t == 1) poise.glint(false, 0, 0.62f);
                if (t == 4) playSound(AosoSounds.ARASH_SWING.get(), 1.3f, 1f);
                // The swing connects at tick 7 only within 4 blocks and about 78 degrees either
                // side of its facing (cosine above 0.2). The slash effect plays either way.
                if (t == 7 && target != null && distanceTo(target) < 4.0 && inFront(target, 0.2)) {
                    if (blow(level, target, damageSources().mobAttack(this), 32f)) {
                        Strikes.knock(target, position(), 1.8, 0.45);
                        BossFx.flare(level, 8, target.position().add(0, target.getBbHeight() * 0.6, 0), 1.6f);
                        playSound(AosoSounds.ARASH_HAND.get(), 1.5f, 1f);
                    }
                    BossFx.slash(level, 8, position().add(0, 1.4, 0), yBodyRot, 0, -0.3f, 3.2f, 8, false);
                }
            }

            case GALAXY -> galaxy(level, t, target);
            case QUAKE -> quake(level, t);
            case REVEAL -> reveal(level, t);
            case STARFALL -> starfall(level, t, target, look);
            case JUDGEMENT -> judgement(level, t, target, look);
            case TIMESTOP -> timeStop(level, t, target);
            case VOID -> voidHole(level, t, target, look);
            case HOUR -> hourComes(level, t);

            case COMBO -> combo(level, t, target);
            case GUARD -> guard(level, t, target);
            case COUNTER -> counter(level, t);
            case SIDESTEP -> {
                // Dust from the push-off, sent only on even game ticks.
                if (t == 4 && level().getGameTime() % 2L == 0L) {
                    level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(), 6, 0.3, 0.05, 0.3, 0.02);
                }
                // The step ends in a punish window.
                if (t == LEN[SIDESTEP] - 1) {
                    // The last tick of the 10-tick step opens a 30-tick punish window and caps gcd
                    // at 2, so a combo or blitz can follow almost at once.
                    punish = 30;
                    gcd = Math.min(gcd, 2);
                }
            }
            case STARE -> stare(level, t, target);
            case FEINT -> feint(level, t, target, look);
            case RETURN -> comeBack(level, t);
            default -> {
            }
        }
    }

    // ----------------------------------------------------------- the combo
    /** Ticks of the three combo strokes. */
    public static final int[] COMBO_HITS = {9, 20, 31};

    private void combo(ServerLevel level, int t, @Nullable LivingEntity target) {
        for (int i = 0; i < COMBO_HITS.length; i++) {
            int at = COMBO_HITS[i];
            // Each stroke glints six ticks before it lands, at 3, 14 and 25.
            if (t == at - 6) {
                // The third stroke glints as a finisher once menace reaches 2.
                boolean fin = i == 2 && menace >= 2;
                poise.glint(fin, 10, i == 2 ? 0.45f : 0.62f);
                playSound(AosoSounds.ARASH_SWING.get(), 1.2f, 0.9f + i * 0.08f);
            }
            if (t == at - 2 && target != null) {
                // Closes in before each stroke.
                Vec3 advance = target.position().subtract(position()).multiply(1, 0, 1);
                // 5.76 is 2.4 squared, so it only closes in when more than 2.4 blocks away.
                // Example: a target 5 blocks off gives a step of min(0.55, 0.9) = 0.55.
                if (advance.lengthSqr() > 5.76) {
                    Vec3 step = advance.normalize().scale(Math.min(0.55, advance.length() * 0.18));
                    setDeltaMovement(step.x, getDeltaMovement().y, step.z);
                    syncVelocity = true;
                }
                if (target != null) faceNow(target.position());
            }
            if (t == at) {
                // The second stroke sweeps wider (80) and the third is shorter in reach. Damage
                // rises 20, 26, 30, and the third stroke knocks mostly upward.
                double reach = i == 2 ? 3.6 : 3.9;
                double cone = i == 1 ? 80 : 50;
                boolean hit = false;
                for (LivingEntity hurt : Strikes.arc(level, this, position(), yBodyRot,
                        reach, cone, -0.5, 3.6, e -> !(e instanceof Arash))) {
                    float dmg = i == 0 ? 20f : i == 1 ? 26f : 30f;
                    if (!blow(level, hurt, damageSources().mobAttack(this), dmg)) continue;
                    hit = true;
                    if (i == 0) Strikes.knock(hurt, position(), 0.7, 0.12);
                    else if (i == 1) Strikes.knock(hurt, position(), 1.3, 0.25);
                    else Strikes.knock(hurt, position(), 0.35, 1.05);
                    BossFx.flare(level, 8, hurt.position().add(0, hurt.getBbHeight() * 0.6, 0), 1.2f + 0.3f * i);
                }
                Vec3 arc = position().add(0, 1.5, 0).add(Vec3.directionFromRotation(0, yBodyRot).scale(1.6));
                if (i == 0) BossFx.wave(level, 8, arc, yBodyRot, 0, 3.5f, 8);
                if (i == 1) BossFx.slash(level, 8, position().add(0, 1.6, 0), yBodyRot, 0, -0.25f, 3.4f, 8, false);
                if (i == 2) BossFx.slash(level, 8, position().add(0, 1.2, 0), yBodyRot, -70, 0, 3f, 8, true);
                if (hit) {
                    playSound(AosoSounds.ARASH_HAND.get(), 1.4f, 1.05f - i * 0.08f);
                    if (i == 2) BossFx.shake(level, position(), 16, 0.5f);
                }
                // A missed early stroke ends the combo if the target is out of reach.
                if (!hit && i < COMBO_HITS.length - 1) {
                    if (target == null || distanceTo(target) > 5.5) {
                        start(IDLE);
                        gcd = Math.max(gcd, 6);
                        return;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------- the guard
    private void guard(ServerLevel level, int t, @Nullable LivingEntity target) {
        // The halo lasts LEN[GUARD] - 4 = 30 ticks, ending just before the guard does.
        if (t == 2) {
            playSound(AosoSounds.ARASH_DEFLECT.get(), 1f, 0.6f);
            BossFx.halo(level, 8, getY() + 0.1, position().add(0, 0.1, 0), 1.6f, LEN[GUARD] - 4);
        }
        // Gold sparks at the raised hand every third tick while the guard is up.
        if (t > 3 && t % 3 == 0) {
            Vec3 c = position().add(0, 2.4, 0).add(Vec3.directionFromRotation(0, yBodyRot).scale(1.1));
            level.sendParticles(GOLD, c.x, c.y, c.z, 2, 0.12, 0.12, 0.12, 0);
        }
    }

    /** A melee hit on the guard: push the attacker back and start the counter. */
    private void riposte(ServerLevel level, LivingEntity foe) {
        if (trace) Aoso.LOG.info("[arash] counter " + foe.getName().getString());
        Vec3 at = position().add(0, 2.4, 0).add(Vec3.directionFromRotation(0, yBodyRot).scale(1.1));
        BossFx.flare(level, 8, at, 2.2f);
        BossFx.wave(level, 8, at, yBodyRot, 0, 4, 10);
        playSound(AosoSounds.ARASH_COUNTER.get(), 2f, 1f);
        Strikes.knock(foe, position(), 0.6, 0.15);
        // Stored by UUID so counter() can find the foe again on later ticks.
        answering = foe.getUUID();
        if (sayCd <= 0 && random.nextInt(2) == 0) say("counter", null);
        // Being countered lowers the foe's pressure score by 0.3, making further guards less
        // likely.
        memory.of(foe).pressure = Math.max(0, memory.of(foe).pressure - 0.3f);
        chooser.used(COUNTER);
        start(COUNTER);
    }

    private void counter(ServerLevel level, int t) {
        // Falls back to the current target if the answered foe is gone.
        LivingEntity foe = answering != null && level.getEntity(answering) instanceof LivingEntity la
                && la.isAlive() ? la : getTarget();
        if (foe == null) return;
        if (t == 1) {
            // Blink behind the foe.
            Vec3 spot = safeNear(level, foe.position().subtract(Vec3.directionFromRotation(0, foe.getYRot()).scale(2.2)), foe.position());
            BossFx.flare(level, 8, position().add(0, 1.2, 0), 1.8f);
            // It lands 2.2 blocks behind the foe's facing, or on the foe's own position if
            // safeNear finds no free spot.
            teleportTo(spot.x, spot.y, spot.z);
            faceNow(foe.position());
            playSound(AosoSounds.ARASH_BLINK.get(), 1.4f, 1.2f);
            poise.glint(true, 10, 0.6f);
        }
        if (t == 7) {
            faceNow(foe.position());
            // Hits only within 3.6 blocks of the foe's edge for 38 damage. Slow motion is
            // requested only when the victim is a player.
            if (Strikes.edgeDistance(foe, position()) < 3.6 && blow(level, foe, damageSources().mobAttack(this), 38f)) {
                Strikes.knock(foe, position(), 2.2, 0.55);
                BossFx.flare(level, 10, foe.position().add(0, foe.getBbHeight() * 0.6, 0), 2.2f);
                playSound(AosoSounds.ARASH_HAND.get(), 2f, 0.85f);
                if (foe instanceof Player) SlowMo.request(level, position(), 48, 0.40f, 420);
            }
            // The slash is drawn whether or not it connects.
            BossFx.slash(level, 10, position().add(0, 1.5, 0), yBodyRot, 0, 0.35f, 3.4f, 9, true);
        }
    }

    // ----------------------------------------------------------- the step
    private void sidestep(ServerLevel level, LivingEntity foe) {
        if (trace) Aoso.LOG.info("[arash] step (pressed: streak " + memory.of(foe).streak + ")");
        // Sideways off the attacker's line, a little backwards.
        Vec3 out = position().subtract(foe.position()).multiply(1, 0, 1);
        // When it stands exactly on the foe's position, the step is taken relative to its own
        // facing reversed.
        Vec3 back = out.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, getYRot() + 180)
                : out.normalize();
        // A horizontal vector at right angles to the backward direction; dir then picks left or
        // right.
        Vec3 side = new Vec3(-back.z, 0, back.x);
        int dir = random.nextBoolean() ? 1 : -1;
        // Adding 0.35 of the backward direction angles the step about 19 degrees back from
        // straight sideways.
        Vec3 move = side.scale(dir).add(back.scale(0.35)).normalize();
        faceNow(foe.position());
        setDeltaMovement(move.x * 1.05, 0.22, move.z * 1.05);
        syncVelocity = true;
        entityData.set(VARIANT, dir);
        // The sidestep keeps its own cooldown, 100 ticks times pace, independent of begin().
        cd[SIDESTEP] = Math.round(100 * pace());
        playSound(AosoSounds.ARASH_PASS.get(), 1.2f, 1.2f);
        BossFx.flare(level, 8, position().add(0, 1.4, 0), 1f);
        chooser.used(SIDESTEP);
        start(SIDESTEP);
    }

    // ----------------------------------------------------------- the stare and the feint
    private void stare(ServerLevel level, int t, @Nullable LivingEntity foe) {
        setDeltaMovement(0, getDeltaMovement().y, 0); // holds still
        if (t == 8) playSound(AosoSounds.ARASH_BREATH.get(), 0.9f, 0.9f);
        // Often ends by chaining straight into the feint.
        if (t == LEN[STARE] - 1 && foe != null && cd[FEINT] <= 120 && random.nextFloat() < 0.6f) {
            // Chains only when the feint's cooldown is within 120 ticks of ready, 60% of the time.
            // The feint's cooldown is then set as begin() would set it, without touching gcd or
            // greatCd.
            cd[FEINT] = Math.round(280 * pace());
            chooser.used(FEINT);
            // On the next tick t reads 9, the blink tick, so the stare flows straight into
            // vanishing behind the foe.
            start(FEINT);
            entityData.set(STATE_AT, tickCount - 8); // skips the feint's first eight ticks
        }
    }

    private void feint(ServerLevel level, int t, @Nullable LivingEntity foe, Vec3 look) {
        if (t == 1) playSound(AosoSounds.ARASH_CHARGE_QUICK.get(), 1.6f, 0.9f);
        if (t > 1 && t < 9 && t % 2 == 0) { // a charge that never fires
            Vec3 h = position().add(0, 3.3, 0).add(look.scale(0.25));
            level.sendParticles(ParticleTypes.END_ROD, h.x, h.y, h.z, 2, 0.1, 0.2, 0.1, 0.03);
        }
        // Without a foe the feint plays only its charge and ends.
        if (foe == null) return;
        if (t == 9) {
            // Blinks behind the foe instead.
            Vec3 spot = safeNear(level, foe.position().subtract(Vec3.directionFromRotation(0, foe.getYRot()).scale(2.4)), foe.position());
            // Lands 2.4 blocks behind the foe's facing.
            BossFx.flare(level, 8, position().add(0, 1.2, 0), 2f);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.1, getZ(), 16, 0.2, 1, 0.2, 0.06);
            teleportTo(spot.x, spot.y, spot.z);
            faceNow(foe.position());
            playSound(AosoSounds.ARASH_BLINK.get(), 1.3f, 1.15f);
            // A slightly quieter stinger than the blink's, if the foe is not looking.
            behind(level, foe, 0.9f);
        }
        if (t == 12) {
            faceNow(foe.position());
            poise.glint(false, 0, 0.62f);
            playSound(AosoSounds.ARASH_SWING.get(), 1.3f, 0.85f);
        }
        // The cut reaches 3.8 blocks across a 60 cone for 30 damage; the slash effect is drawn
        // regardless.
        if (t == 17) {
            boolean hit = false;
            for (LivingEntity hurt : Strikes.arc(level, this, position(), yBodyRot, 3.8, 60, -0.5, 3.6,
                    e -> !(e instanceof Arash))) {
                if (!blow(level, hurt, damageSources().mobAttack(this), 30f)) continue;
                hit = true;
                Strikes.knock(hurt, position(), 1.6, 0.4);
                BossFx.flare(level, 8, hurt.position().add(0, hurt.getBbHeight() * 0.6, 0), 1.5f);
            }
            // The slash is drawn whether or not it connects.
            BossFx.slash(level, 8, position().add(0, 1.5, 0), yBodyRot, 0, -0.3f, 3.4f, 8, false);
            if (hit) playSound(AosoSounds.ARASH_HAND.get(), 1.6f, 0.95f);
        }
    }

    // ----------------------------------------------------------- the return
    /** Played instead of the awakening for foes it has met before. */
    private void comeBack(ServerLevel level, int t) {
        if (t == 1) {
            // Darkness for nearby players.
            for (LivingEntity nearby : around(48)) {
                if (nearby instanceof Player)
                    nearby.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false), this);
            }
            playSound(AosoSounds.ARASH_WHISPER.get(), 2f, 0.9f);
        }
        if (t == 30) playSound(AosoSounds.ARASH_HEARTBEAT.get(), 3f, 0.9f);
        if (t == 50 || t == 66) playSound(t == 50
                ? AosoSounds.ARASH_TICK.get() : AosoSounds.ARASH_TOCK.get(), 3f, 0.9f);
        if (t == 74) {
            // The line depends on how many times they have met.
            say(menace >= 3 ? "return3" : menace == 2 ? "return2" : "return1", null);
            playSound(AosoSounds.ARASH_TOLL.get(), 4f, 0.95f);
        }
        if (t == 99) playSound(AosoSounds.ARASH_STINGER.get(), 2.5f, 0.95f);
        // The closing blast knocks everything within 10 blocks without damaging it.
        if (t == 110) {
            Vec3 g = position().add(0, 0.1, 0);
            BossFx.ring(level, 8, g, 1, 1.1, 26, 2.8f);
            BossFx.impact(level, 8, g, 2.4f);
            BossFx.flare(level, 8, position().add(0, 2.2, 0), 5f);
            BossFx.shake(level, g, 40, 1.2f);
            playSound(AosoSounds.ARASH_QUAKE.get(), 3f, 1.2f);
            for (LivingEntity near : around(10)) Strikes.knock(near, position(), 2.0, 0.6);
        }
    }

    /** Plays a stinger to a player when it lands out of their view. */
    private void behind(ServerLevel level, LivingEntity foe, float volume) {
        if (stingCd > 0) return;
        if (!(foe instanceof Player p)) return;
        Vec3 view = p.getViewVector(1).multiply(1, 0, 1);
        Vec3 toMe = position().subtract(p.position()).multiply(1, 0, 1);
        // Zero-length vectors, such as looking straight up or standing on the same spot, skip the
        // stinger.
        if (view.lengthSqr() < 1e-4 || toMe.lengthSqr() < 1e-4) return;
        if (view.normalize().dot(toMe.normalize()) > 0.2) return; // in view: no stinger
        // The cooldown is set only when the stinger actually plays.
        stingCd = 360;
        level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), AosoSounds.ARASH_STINGER.get(),
                SoundSource.HOSTILE, volume, 1f);
    }

    // ----------------------------------------------------------- rend
    private void rend(ServerLevel level, int t, @Nullable LivingEntity foe, Vec3 look) {
        if (t == 2) say("rend", null);
        if (t == 4) playSound(AosoSounds.ARASH_CHARGE_QUICK.get(), 2.5f, 0.95f);
        // Charge sparks at the hand on even ticks from 4 to 14.
        if (t > 2 && t < 16 && t % 2 == 0) {
            Vec3 m = position().add(0, 3.3, 0).add(look.scale(0.25));
            level.sendParticles(ParticleTypes.END_ROD, m.x, m.y, m.z, 3, 0.1, 0.2, 0.1, 0.03);
        }
        if (t == 16) {
            // Opens a rift toward the foe, or straight ahead without one.
            Vec3 to = foe != null ? foe.position() : position().add(look.scale(10));
            // Only the horizontal direction is used; facing stands in when the target is on its
            // own spot.
            Vec3 dir = to.subtract(position()).multiply(1, 0, 1);
            if (dir.lengthSqr() < 1e-4) dir = look; else dir = dir.normalize();
            // create() may return null, in which case only the effects play.
            ArashRift rift = AosoEntities.ARASH_RIFT.get().create(level, EntitySpawnReason.EVENT);
            if (rift != null) {
                rift.start(this, to, dir);
                level.addFreshEntity(rift);
            }
            BossFx.slash(level, 8, position().add(0, 1.8, 0), yBodyRot, -60, 0.2f, 4.5f, 10, true);
            BossFx.shake(level, position(), 40, 0.9f);
            playSound(AosoSounds.ARASH_RIFT.get(), 3f, 1f);
        }
    }

    // ----------------------------------------------------------- eden (burst)
    private void eden(ServerLevel level, int t, @Nullable LivingEntity foe, Vec3 look) {
        if (t == 2) say("eden", null);
        // Charge particles on even ticks 0 to 10.
        if (t < 12 && t % 2 == 0) {
            Vec3 m = position().add(0, 1.3, 0).add(look.scale(0.6));
            level.sendParticles(ParticleTypes.FLAME, m.x, m.y, m.z, 3, 0.15, 0.15, 0.15, 0.01);
            level.sendParticles(GOLD, m.x, m.y, m.z, 4, 0.25, 0.25, 0.25, 0.02);
        }
        if (t == 6) playSound(SoundEvents.FIRECHARGE_USE, 2f, 0.6f);
        if (t == 11) playSound(AosoSounds.ARASH_SWING.get(), 1.6f, 0.8f);
        if (t == 14) {
            Vec3 at = position();
            Vec3 dir = foe != null ? foe.position().subtract(at).multiply(1, 0, 1) : look;
            dir = dir.lengthSqr() < 1e-4 ? look : dir.normalize();
            // A ring at its feet and three lines of fire fanning toward the foe.
            BossFx.ring(level, 8, at.add(0, 0.05, 0), 1, 0.65, 16, 2.4f);
            BossFx.pillar(level, 8, at, 6, 1.4f, 20);
            // Lines run at -0.42, 0 and +0.42 radians (about 24 degrees apart) from the foe
            // direction, each from 1.8 to 13 blocks out.
            for (int i = -1; i <= 1; i++) {
                Vec3 d = dir.yRot(i * 0.42f);
                Vec3 from = at.add(d.scale(1.8));
                Vec3 to = at.add(d.scale(13));
                BossFx.fireline(level, 8, ground(level, from), ground(level, to), 2.6f, 34);
                // Burning patches along each line, lasting 110 ticks.
                for (double dd = 3; dd <= 12; dd += 3) {
                    // Four patches per line at 3, 6, 9 and 12 blocks, twelve in all, each with a
                    // radius of 1.8, grounded with ground().
                    flames.add(new double[]{at.x + d.x * dd, ground(level, at.add(d.scale(dd))).y,
                            at.z + d.z * dd, 1.8, tickCount + 110});
                }
            }
            playSound(SoundEvents.BLAZE_SHOOT, 2.5f, 0.5f);
            playSound(SoundEvents.FIRE_AMBIENT, 2.5f, 0.6f);
            BossFx.shake(level, at, 24, 0.5f);
            // The burst hits things within 5.5 blocks all round, or up to 13 blocks within about
            // 52 degrees of its facing (cosine 0.62). Each takes 28 damage, six seconds of fire
            // and an outward shove.
            for (LivingEntity near : around(13)) {
                double dd = distanceTo(near);
                boolean inRivers = dd <= 5.5 || inFront(near, 0.62);
                if (!inRivers) continue;
                blow(level, near, damageSources().indirectMagic(this, this), 28f);
                near.igniteForSeconds(6f);
                Vec3 out = near.position().subtract(at).multiply(1, 0, 1).normalize();
                near.setDeltaMovement(near.getDeltaMovement().add(out.x * 0.7, 0.3, out.z * 0.7));
                near.syncVelocity = true;
            }
        }
    }

    /** Burning patches: x, y, z, radius, expiry tick. */
    private final List<double[]> flames = new ArrayList<>();

    private void tickFlames(ServerLevel level) {
        if (flames.isEmpty()) return;
        // Patches past their expiry tick are removed before drawing.
        flames.removeIf(f -> tickCount > f[4]);
        for (double[] f : flames) {
            Vec3 at = new Vec3(f[0], f[1], f[2]);
            // Each patch redraws its pool once a second, at an offset taken from its x, so patches
            // do not all pulse on the same tick.
            if (tickCount % 20 == ((int) (f[0] * 7) & 15)) BossFx.pool(level, 8, at, (float) f[3], 24);
            if (tickCount % 3 == 0) {
                level.sendParticles(ParticleTypes.FLAME, f[0], f[1] + 0.2, f[2], 2,
                        f[3] * 0.4, 0.1, f[3] * 0.4, 0.01);
            }
            // Every 10 ticks, anything in the patch box takes 8 damage and three seconds of fire;
            // creative and spectator players are skipped.
            if (tickCount % 10 == 0) {
                AABB box = new AABB(f[0] - f[3], f[1] - 0.5, f[2] - f[3],
                        f[0] + f[3], f[1] + 2, f[2] + f[3]);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e ->
                        e != this && e.isAlive()
                                && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())))) {
                    e.hurt(damageSources().indirectMagic(this, this), 8f);
                    e.igniteForSeconds(3f);
                }
            }
        }
    }

    // ----------------------------------------------------------- blink
    private void blink(ServerLevel level, int t, @Nullable LivingEntity foe) {
        if (t == 0 || t == 1) {
            BossFx.flare(level, 8, position().add(0, 1.2, 0), 2.6f);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.1, getZ(), 30,
                    0.2, 1, 0.2, 0.08);
        }
        if (t == 1) playSound(AosoSounds.ARASH_BLINK.get(), 1.6f, 0.9f);
        // The jump happens at tick 5, after four ticks of departure flare.
        if (t == 5) {
            Vec3 to;
            if (foe != null) {
                to = safeNear(level, foe.position().subtract(
                        Vec3.directionFromRotation(0, foe.getYRot()).scale(2.6)), foe.position());
            } else {
                // Without a foe it lands somewhere within 8 blocks on each axis.
                to = safeNear(level, position().add((random.nextDouble() - 0.5) * 16, 0,
                        (random.nextDouble() - 0.5) * 16), position());
            }
            teleportTo(to.x, to.y, to.z);
            if (foe != null) faceNow(foe.position());
            BossFx.flare(level, 8, to.add(0, 1.2, 0), 2.6f);
            level.sendParticles(ParticleTypes.END_ROD, to.x, to.y + 1.1, to.z, 30,
                    0.2, 1, 0.2, 0.08);
            playSound(AosoSounds.ARASH_BLINK.get(), 1.6f, 1.15f);
            if (foe != null) {
                behind(level, foe, 1f);
                // Landing close opens a punish window.
                if (distanceTo(foe) < 4.5) {
                    // A landing within 4.5 blocks opens a 20-tick punish window and caps gcd at 4.
                    punish = 20;
                    gcd = Math.min(gcd, 4);
                }
            }
        }
    }

    /** While still asleep: blinks a few blocks away from whoever hit it. */
    private void blinkAway(LivingEntity foe) {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 away = position().subtract(foe.position()).multiply(1, 0, 1);
        // A foe on its exact spot gives no direction, so it blinks along +x.
        Vec3 dir = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
        // Lands 7 to 10 blocks away, turned up to 0.8 radians (about 46 degrees) either side of
        // straight away.
        Vec3 to = safeNear(level, position().add(
                dir.yRot((random.nextFloat() - 0.5f) * 1.6f).scale(7 + random.nextDouble() * 3)),position());
        BossFx.flare(level, 8, position().add(0, 1.2, 0), 2f);
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.1, getZ(), 20, 0.2, 1, 0.2, 0.06);
        teleportTo(to.x, to.y, to.z);
        faceNow(foe.position());
        BossFx.flare(level, 8, to.add(0, 1.2, 0), 2f);
        playSound(AosoSounds.ARASH_BLINK.get(), 1.4f, 1f);
        // Always ends in GLANCE, replacing whatever state was playing.
        start(GLANCE);
    }

    // ----------------------------------------------------------- blitz
    private void blitz(ServerLevel level, int t, @Nullable LivingEntity foe) {
        if (t == 1) {
            playSound(AosoSounds.ARASH_CHARGE_QUICK.get(), 2f, 1.25f);
            blitzFrom = position();
            poise.glint(true, 52, 0.6f);
        }
        // Dashes on ticks 8, 15, 22, 29, 36, 43 and 50, seven in all, each re-aimed at the foe's
        // current position.
        if (foe != null && t >= 8 && t <= 52 && (t - 8) % 7 == 0) {
            Vec3 from = position();
            // Each dash lands at a random angle around the foe.
            Vec3 along = foe.position().subtract(from).multiply(1, 0, 1);
            Vec3 dir = along.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : along.normalize();
            // Each dash turns up to 0.6 radians either side of the direct line.
            dir = dir.yRot((random.nextFloat() - 0.5f) * 1.2f);
            // Lands 3 to 4.5 blocks from the foe, so each dash passes through or beside them.
            Vec3 to = safeNear(level, foe.position().add(dir.scale(3 + random.nextDouble() * 1.5)),
                    foe.position());
            BossFx.lance(level, 8, from.add(0, 1.1, 0), to.add(0, 1.1, 0), 0.9f, 7);
            teleportTo(to.x, to.y, to.z);
            faceNow(foe.position());
            Vec3 draw = to.subtract(from);
            // Everything along the dash path is hit.
            for (LivingEntity hurt : Strikes.capsule(level, this, from.add(0, 1, 0), to.add(0, 1, 0),
                    1.2, e -> !(e instanceof Arash))) {
                // Dashes are only 7 ticks apart, less than the usual hurt cooldown, so it is
                // cleared before each hit.
                hurt.invulnerableTime = 0;
                if (!blow(level, hurt, damageSources().mobAttack(this), 18f)) continue;
                // The slash faces along the dash path, converted from the dash vector to a yaw in
                // degrees.
                BossFx.slash(level, 8, hurt.position().add(0, hurt.getBbHeight() * 0.55, 0),
                        (float) (Mth.atan2(-draw.x, draw.z) * (180 / Math.PI)),
                        0, (random.nextFloat() - 0.5f) * 1.4f, 2.4f, 7, random.nextBoolean());
                BossFx.flare(level, 8, hurt.position().add(0, hurt.getBbHeight() * 0.55, 0), 1.2f);
                playSound(AosoSounds.ARASH_HAND.get(), 1f, 1.2f);
            }
            playSound(AosoSounds.ARASH_PASS.get(), 1.6f, 0.9f + random.nextFloat() * 0.25f);
        }
    }

    // ----------------------------------------------------------- heart
    private void heart(ServerLevel level, int t, Vec3 look) {
        if (t == 2) say("heart", null);
        if (t == 3) playSound(AosoSounds.ARASH_CHARGE_QUICK.get(), 2f, 0.7f);
        if (t == 16) {
            // The heart forms 2.4 blocks ahead and 1.9 up at tick 16, and stays there even if
            // Arash moves.
            heartAt = position().add(0, 1.9, 0).add(look.scale(2.4));
            playSound(SoundEvents.WARDEN_SONIC_CHARGE, 2f, 0.5f);
            drained.clear();
        }
        Vec3 heart = heartAt;
        // Before tick 16, and after the burst, there is no heart to drive.
        if (heart == null) return;

        if (t >= 16 && t < 80) {
            if (t % 6 == 0) BossFx.eclipse(level, heart, 1.1f + 0.15f * Mth.sin(t * 0.8f), 10, getId());
            // A heartbeat every 15 ticks.
            if (t % 15 == 1) {
                level.playSound(null, heart.x, heart.y, heart.z, AosoSounds.ARASH_HEARTBEAT.get(),
                        SoundSource.HOSTILE, 3f, 0.95f);
                level.sendParticles(ParticleTypes.SQUID_INK, heart.x, heart.y, heart.z, 12,
                        0.5, 0.5, 0.5, 0.05);
            }
            if (t % 2 == 0) level.sendParticles(ParticleTypes.REVERSE_PORTAL, heart.x, heart.y, heart.z,
                    8, 2.5, 2, 2.5, 0.2);
            // Pulls every living thing within 16 blocks toward the heart.
            if (t % 2 == 0) for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(heart, heart).inflate(16), e -> e != this && e.isAlive())) {
                // Creative and spectator players are skipped here as well as in the damage.
                if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                Vec3 pull = heart.subtract(e.position().add(0, e.getBbHeight() * 0.5, 0));
                double dd = pull.length();
                if (dd > 16) continue;
                // Pull per even tick: 0.24 within 4 blocks, falling to about 0.105 at 16. Example:
                // at 8 blocks, (0.09 x 0.5 + 0.03) x 2 = 0.15.
                Vec3 add = pull.normalize().scale((0.09 * Math.min(1, 4.0 / Math.max(1, dd)) + 0.03) * 2);
                e.setDeltaMovement(e.getDeltaMovement().add(add));
                e.syncVelocity = true;
                // Within 9 blocks it drains health, healing Arash on a hit.
                if (t % 10 == 0 && dd < 9) {
                    e.invulnerableTime = 0;
                    // Every 10 ticks, things within 9 blocks take 7 damage, and each hit heals
                    // Arash by 2000.
                    if (e.hurt(damageSources().indirectMagic(this, this), 7f)) heal(2000.0001f);
                    BossFx.thread(level, 12, e.position().add(0, e.getBbHeight() * 0.5, 0), heart, 0.25f, 12,
                            getId() * 31 + e.getId());
                    e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false), this);
                }
            }
        }
        if (t == 80) {
            // The heart bursts, throwing everything close outward.
            BossFx.impact(level, 12, heart, 2.6f);
            BossFx.ring(level, 12, ground(level, heart), 1, 0.8, 18, 2f);
            BossFx.flare(level, 8, heart, 3.5f);
            BossFx.shake(level, heart, 28, 1f);
            level.playSound(null, heart.x, heart.y, heart.z, AosoSounds.ARASH_TIME_RESUME.get(),
                    SoundSource.HOSTILE, 2.5f, 0.8f);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.55f);
            // The burst box is a cube reaching 6.5 blocks on each axis from the heart, not a
            // sphere.
            for (LivingEntity hurt : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(heart, heart).inflate(6.5), e -> e != this && e.isAlive())) {
                if (hurt instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                hurt.invulnerableTime = 0;
                blow(level, hurt, damageSources().indirectMagic(this, this), 45f);
                Vec3 out = hurt.position().subtract(heart).multiply(1, 0, 1);
                Vec3 shove = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
                hurt.setDeltaMovement(hurt.getDeltaMovement().add(shove.x * 1.8, 0.7, shove.z * 1.8));
                hurt.syncVelocity = true;
            }
            // Cleared so later ticks of the move do nothing.
            heartAt = null;
        }
    }

    // ----------------------------------------------------------- thorns
    private void thorns(ServerLevel level, int t, @Nullable LivingEntity foe, Vec3 look) {
        if (t == 4) playSound(SoundEvents.ROOTED_DIRT_BREAK, 2f, 0.5f);
        // A double line of spikes advancing toward the foe, one step every two ticks.
        if (t >= 10 && t <= 30 && t % 2 == 0) {
            Vec3 off = foe != null ? foe.position().subtract(position()).multiply(1, 0, 1) : look;
            Vec3 norm = off.lengthSqr() < 1e-4 ? look : off.normalize();
            // Example: t = 20 is step 5, placed 1.6 + 5 x 1.7 = 10.1 blocks out. The last step,
            // 10, reaches 18.6.
            int step = (t - 10) / 2;
            for (int side = -1; side <= 1; side += 2) {
                // Step 0 has no sideways offset, so only one spike is placed there.
                if (step == 0 && side > 0) continue;
                // The two lines weave apart by 0.6 x sin(step x 1.3) on either side of the centre
                // line.
                Vec3 at = position().add(norm.scale(1.6 + step * 1.7))
                        .add(new Vec3(-norm.z, 0, norm.x).scale(step == 0 ? 0 : side * 0.6 * Math.sin(step * 1.3)));
                Vec3 g = ground(level, at);
                BossFx.spikes(level, 12, g, 2.4f, 30);
                level.playSound(null, g.x, g.y, g.z, SoundEvents.POINTED_DRIPSTONE_LAND,
                        SoundSource.HOSTILE, 1.2f, 0.5f + random.nextFloat() * 0.2f);
                for (LivingEntity hurt : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(g, g).inflate(1.3, 2, 1.3), e -> e != this && e.isAlive())) {
                    if (hurt instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                    // A target hurt within the last ten ticks is skipped, so overlapping spikes on
                    // consecutive steps do not each land.
                    if (hurt.invulnerableTime > 10) continue;
                    blow(level, hurt, damageSources().mobAttack(this), 26f);
                    hurt.setDeltaMovement(hurt.getDeltaMovement().x * 0.3, 0.75, hurt.getDeltaMovement().z * 0.3);
                    hurt.syncVelocity = true;
                    // Slowness at amplifier 2 for three seconds, after a 0.75 upward throw.
                    hurt.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2), this);
                }
            }
        }
    }

    // ----------------------------------------------------------- galaxy
    private void galaxy(ServerLevel level, int t, @Nullable LivingEntity foe) {
        if (t == 2) say("galaxy", null);
        if (t == 4) {
            playSound(AosoSounds.ARASH_CHARGE_QUICK.get(), 3f, 0.8f);
            playSound(SoundEvents.BEACON_POWER_SELECT, 3f, 0.45f);
        }
        // The orb rides the raised hand, whose height comes from galaxyLift.
        Vec3 orb = position().add(0, 3.6 + galaxyLift(t), 0);
        if (t > 6 && t < 50 && t % 2 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, orb.x, orb.y, orb.z, 4, 0.5, 0.3, 0.5, 0.06);
            level.sendParticles(GOLD, orb.x, orb.y, orb.z, 6, 0.6, 0.4, 0.6, 0.02);
        }
        if (t == 14) {
            ArashGalaxy galaxy = AosoEntities.ARASH_GALAXY.get().create(level, EntitySpawnReason.EVENT);
            if (galaxy != null) {
                // Below half health the galaxy starts in its stronger form.
                galaxy.start(this, foe, getHealth() / getMaxHealth() < 0.5f);
                level.addFreshEntity(galaxy);
                BossFx.beam(level, 8, orb, new Vec3(orb.x, galaxy.getY() - 20, orb.z), 0.7f, 40, getId() * 7 + 1,
                        false);
            }
            BossFx.flare(level, 8, orb, 4.5f);
            BossFx.ring(level, 8, position().add(0, 0.1, 0), 1, 1.2, 24, 2.2f);
            BossFx.shake(level, position(), 64, 0.8f);
            playSound(SoundEvents.END_PORTAL_SPAWN, 4f, 0.7f);
            playSound(AosoSounds.ARASH_RIFT.get(), 4f, 0.8f);
        }
        if (t == 44) {
            BossFx.flare(level, 8, position().add(0, 2.2, 0), 3f);
            BossFx.ring(level, 8, position().add(0, 0.1, 0), 1, 0.8, 18, 1.6f);
            playSound(AosoSounds.ARASH_TOLL.get(), 3f, 1.1f);
        }
    }

    /** Height of the raised hand during the galaxy: eases up from tick 4 and down from tick 52. */
    public static float galaxyLift(float t) {
        // Two smoothsteps: up over ticks 4 to 18 and down over ticks 52 to 66. Example: at t = 11,
        // up is 0.5, giving 0.5 x 1.4 = 0.7. Between 18 and 52 it holds at 1.4.
        float up = Mth.clamp((t - 4f) / 14f, 0f, 1f);
        float down = Mth.clamp((t - 52f) / 14f, 0f, 1f);
        return 1.4f * (up * up * (3f - 2f * up)) * (1f - down * down * (3f - 2f * down));
    }

    /** Height of the raised hand during the quake: eases up, then slams down by tick 18. */
    public static float quakeLift(float t) {
        // Smoothstep up to 3.2 over the first 12 ticks, then a quadratic drop over ticks 14 to 18.
        // Example: t = 6 gives 1.6, t = 16 gives 3.2 x 0.75 = 2.4, and t = 18 gives 0.
        if (t < 14f) {
            float up = Mth.clamp(t / 12f, 0f, 1f);
            return 3.2f * up * up * (3f - 2f * up);
        }
        float down = Mth.clamp((t - 14f) / 4f, 0f, 1f);
        return 3.2f * (1f - down * down);
    }

    private boolean noGalaxy(ServerLevel level) {
        // The box reaches 220 blocks sideways and 400 vertically, so one galaxy blocks another
        // over a wide area.
        return level.getEntitiesOfClass(ArashGalaxy.class, getBoundingBox().inflate(220, 400, 220)).isEmpty();
    }

    // ----------------------------------------------------------- quake
    private void quake(ServerLevel level, int t) {
        if (t == 1) {
            say("quake", null);
            playSound(AosoSounds.ARASH_CHARGE_QUICK.get(), 3f, 0.85f);
        }
        if (t == 3) playSound(AosoSounds.ARASH_SWING.get(), 2f, 0.6f);
        if (t > 2 && t < 18 && t % 2 == 0) {
            Vec3 m = position().add(0, 3.6 + quakeLift(t), 0);
            level.sendParticles(GOLD, m.x, m.y, m.z, 8, 0.4, 0.4, 0.4, 0.02);
            level.sendParticles(ParticleTypes.END_ROD, m.x, m.y, m.z, 2, 0.2, 0.2, 0.2, 0.05);
        }
        Vec3 at = position();
        if (t == 18) {
            BossFx.impact(level, 8, at.add(0, 0.3, 0), 3.2f);
            BossFx.flare(level, 8, at.add(0, 1, 0), 5f);
            BossFx.ring(level, 8, at.add(0, 0.15, 0), 1, 3.2, 21, 3.8f);
            BossFx.ring(level, 9, at.add(0, 0.1, 0), 1, 2.9, 23, 1.6f);
            BossFx.pillar(level, 8, at, 18, 2.4f, 18);
            // Ten ground cracks radiate 9 to 15 blocks, spaced evenly with a small random jitter.
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI * 2 / 10 + random.nextDouble() * 0.3;
                Vec3 end = at.add(Math.cos(a) * (9 + random.nextDouble() * 6), 0,
                        Math.sin(a) * (9 + random.nextDouble() * 6));
                BossFx.crack(level, 8, ground(level, at.add(0, 0.5, 0)), ground(level, end.add(0, 0.5, 0)),
                        0.5f, 60);
            }
            BossFx.shake(level, at, 90, 1.8f);
            playSound(AosoSounds.ARASH_QUAKE.get(), 6f, 1f);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.4f);
            ArashMeteor.forced(level, ParticleTypes.EXPLOSION_EMITTER, at.add(0, 0.6, 0), 3, 1.5, 0.3, 1.5, 0);
            ArashMeteor.forced(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, at.add(0, 0.6, 0), 14, 3, 0.3, 3,
                    0.04);
            // The crater is only made when the game lets this mob grief.
            if (EventHooks.canEntityGrief(level, this)) {
                dent = new Crater(level, BlockPos.containing(at.x, at.y - 0.5, at.z), 11f, 4.5f, 24, false);
            }
        }
        // A shockwave runs outward, throwing up everything it crosses.
        if (t >= 18 && t <= 38) {
            // The ring grows 3.2 blocks a tick from tick 18. Example: at t = 25 outer is 25.6 and
            // inner is 22.4. It caps at 64 from tick 37.
            double outer = Math.min(64, (t - 18 + 1) * 3.2);
            double inner = outer - 3.2;
            // The particle count grows with the ring so density stays roughly even: 12 at tick 18,
            // 67 at the cap.
            int n = 10 + (int) (outer * 0.9);
            for (int i = 0; i < n; i++) {
                double a = (i + random.nextDouble()) * Math.PI * 2 / n;
                Vec3 g = ground(level, at.add(Math.cos(a) * outer, 1.5, Math.sin(a) * outer));
                BlockState block = level.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z));
                if (!block.isAir()) {
                    ArashMeteor.forced(level, new BlockParticleOption(ParticleTypes.BLOCK, block),
                            g.add(0, 0.2, 0), 6, 0.6, 0.3, 0.6, 0.15);
                }
                if (i % 3 == 0) level.sendParticles(GOLD, g.x, g.y + 0.3, g.z, 2, 0.3, 0.2, 0.3, 0.02);
            }
            // On the first tick the band starts at 0, so things right beside it are thrown too.
            for (LivingEntity hit : Strikes.ring(level, this, at, Math.max(0, t > 18 ? inner : 0), outer, 40.0,
                    e -> !(e instanceof Arash))) {
                // Anything already lifting is skipped so it is not thrown again while rising.
                if (lifting.containsKey(hit.getId())) continue;
                throwUp(level, hit);
            }
        }
    }

    /** Launches an entity upward; {@link #tickLifting} carries it to the lift height. */
    private void throwUp(ServerLevel level, LivingEntity e) {
        // Example: a target at y 70 is lifted to 250, one at y 245 to 275, and either is capped
        // two blocks below the build limit.
        double top = Math.min(level.getMaxY() - 2.0, e.getY() > 240 ? e.getY() + 30 : 250);
        lifting.put(e.getId(), new double[]{tickCount, top});
        e.invulnerableTime = 0;
        e.hurt(damageSources().indirectMagic(this, this), 10f);
        e.setDeltaMovement(e.getDeltaMovement().x * 0.3, 1.8, e.getDeltaMovement().z * 0.3);
        e.syncVelocity = true;
        // A strong, short levitation kicks off the climb; tickLifting() then replaces it with one
        // scaled to the height left.
        e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 8, 60, false, false, false), this);
        Vec3 g = ground(level, e.position().add(0, 0.5, 0));
        BossFx.pillar(level, 8, g, 14, 0.9f, 16);
        BossFx.impact(level, 8, g.add(0, 0.2, 0), 0.9f);
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.HOSTILE, 2f, 0.6f);
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                SoundSource.HOSTILE, 1.2f, 0.5f);
    }

    private void tickLifting(ServerLevel level) {
        if (lifting.isEmpty()) return;
        var it = lifting.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity e) || !e.isAlive()) {
                it.remove();
                continue;
            }
            double[] lift = entry.getValue();
            // Counts as landed only after 40 ticks, so the launch tick's ground contact does not
            // end the lift at once.
            boolean landed = tickCount - lift[0] > 40 && e.getDeltaMovement().y < 0.05 && e.verticalCollision;
            if (e.getY() < lift[1] - 0.6 && tickCount - lift[0] <= 220 && !landed) {
                // Still rising: levitation scaled to the height left.
                int amp = (int) Mth.clamp((lift[1] - e.getY()) * 0.6, 4.0, 60.0);
                MobEffectInstance lev = e.getEffect(MobEffects.LEVITATION);
                // A stronger running effect is removed first, so the lower amplifier can take its
                // place as it nears the top.
                if (lev != null && lev.getAmplifier() > amp) {
                    e.removeEffect(MobEffects.LEVITATION);
                }
                // The effect is refreshed when the amplifier changes or fewer than 5 ticks remain.
                if (lev == null || lev.getAmplifier() != amp || lev.getDuration() < 5) {
                    e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 10, amp, false, false, false), this);
                }
                // Non-players are also pushed directly: 0.09 per block left, clamped to 0.8..3.0.
                // Example: 20 blocks left gives 1.8. Players rely on the effect alone.
                if (!(e instanceof Player)) {
                    e.setDeltaMovement(e.getDeltaMovement().x * 0.6,
                            Mth.clamp((lift[1] - e.getY()) * 0.09, 0.8, 3.0),
                            e.getDeltaMovement().z * 0.6);
                    e.syncVelocity = true;
                }
                if (tickCount % 2 == 0) {
                    level.sendParticles(ParticleTypes.END_ROD, e.getX(), e.getY() - 0.4, e.getZ(), 2,
                            0.2, 0.3, 0.2, 0.01);
                }
                continue;
            }
            // Reached the top, landed or took too long: let go.
            e.removeEffect(MobEffects.LEVITATION);
            // Upward motion is zeroed on release, so the fall starts from rest.
            e.setDeltaMovement(e.getDeltaMovement().x * 0.3, 0, e.getDeltaMovement().z * 0.3);
            e.syncVelocity = true;
            BossFx.flare(level, 8, e.position().add(0, e.getBbHeight() * 0.5, 0), 1.6f);
            level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.HOSTILE, 2f, 0.5f);
            it.remove();
        }
    }

    // ----------------------------------------------------------- reveal
    private void reveal(ServerLevel level, int t) {
        if (t == 1) {
            playSound(SoundEvents.BEACON_ACTIVATE, 4f, 0.45f);
            playSound(SoundEvents.END_PORTAL_SPAWN, 6f, 0.5f);
            BossFx.shake(level, position(), 64, 0.4f);
        }
        if (t == 50 || t == 110) playSound(AosoSounds.ARASH_HEARTBEAT.get(), 5f, 0.9f);
        // Tick-tock every 10 ticks from 130 to 240, "tick" on multiples of 20.
        if (t >= 130 && t < 250 && t % 10 == 0) {
            playSound(t % 20 == 0 ? AosoSounds.ARASH_TICK.get() : AosoSounds.ARASH_TOCK.get(), 4f, 1f);
        }
        if (t == 250 || t == 262 || t == 274) {
            playSound(AosoSounds.ARASH_TOLL.get(), 6f, t == 274 ? 0.9f : 1f);
        }
        // Lines sent in chat to nearby players who are not watching the cutscene.
        String[] lines = {"reveal1", "reveal2", "reveal3", "reveal4", "reveal5"};
        // Each line goes out on its tick: 12, 70, 136, 196 and 246.
        int[] when = {12, 70, 136, 196, 246};
        for (int i = 0; i < lines.length; i++) {
            if (t == when[i]) {
                MutableComponent line = Component.translatable("aoso.arash.say",
                        getDisplayName(), Component.translatable("aoso.arash." + lines[i]));
                for (ServerPlayer p : level.players()) {
                    // Only players within 64 blocks who are not already watching the cutscene get
                    // the chat line.
                    if (p.distanceToSqr(this) < 64 * 64 && !Cutscenes.isWatching(p)) {
                        p.sendSystemMessage(line);
                    }
                }
            }
        }
        if (t == 270) playSound(AosoSounds.ARASH_STINGER.get(), 4f, 0.9f);
        if (t == 284) {
            Vec3 c = position().add(0, 1.5, 0);
            BossFx.flare(level, 8, c.add(0, 1, 0), 9f);
            BossFx.ring(level, 8, position().add(0, 0.1, 0), 1, 1.6, 30, 3.5f);
            BossFx.ring(level, 10, position().add(0, 0.2, 0), 1, 1.1, 34, 1.8f);
            BossFx.pillar(level, 8, position(), 60, 2.6f, 24);
            BossFx.shake(level, c, 96, 1.6f);
            playSound(AosoSounds.ARASH_QUAKE.get(), 6f, 0.9f);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.5f);
            // The closing blast shoves everything within 14 blocks outward without damage.
            for (LivingEntity near : around(14)) {
                Vec3 out = near.position().subtract(position()).multiply(1, 0, 1);
                Vec3 shove = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
                near.setDeltaMovement(near.getDeltaMovement().add(shove.x * 2.4, 0.8, shove.z * 2.4));
                near.syncVelocity = true;
            }
        }
    }

    // ----------------------------------------------------------- the hour
    private void hourComes(ServerLevel level, int t) {
        if (t == 2) {
            say("hour", null);
            playSound(SoundEvents.BEACON_POWER_SELECT, 5f, 0.4f);
        }
        // Ticks on 20, 40 and 60, tocks on 10, 30 and 50.
        if (t >= 10 && t < 70 && t % 10 == 0) {
            playSound(t / 10 % 2 == 0 ? AosoSounds.ARASH_TICK.get() : AosoSounds.ARASH_TOCK.get(), 5f, 1f);
        }
        if (t == 70 || t == 84 || t == 98) {
            playSound(AosoSounds.ARASH_TOLL.get(), 6f, t == 98 ? 0.9f : 1f);
            BossFx.ring(level, 8, position().add(0, 0.1, 0), 1, 1.4, 26, 2.6f);
            BossFx.shake(level, position(), 80, 0.9f);
        }
        if (t == 104) {
            BossFx.flare(level, 8, position().add(0, 3, 0), 7f);
            playSound(AosoSounds.ARASH_QUAKE.get(), 5f, 1.15f);
            // At tick 104, everything within 24 blocks takes 20 damage, regardless of its hurt
            // cooldown, and is thrown outward.
            for (LivingEntity near : around(24)) {
                Vec3 out = near.position().subtract(position()).multiply(1, 0, 1);
                Vec3 shove = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
                near.invulnerableTime = 0;
                near.hurt(damageSources().indirectMagic(this, this), 20f);
                near.setDeltaMovement(near.getDeltaMovement().add(shove.x * 2.8, 1.0, shove.z * 2.8));
                near.syncVelocity = true;
            }
        }
    }

    // ----------------------------------------------------------- starfall
    private void starfall(ServerLevel level, int t, @Nullable LivingEntity foe, Vec3 look) {
        if (t == 2) {
            say("stars", null);
            playSound(SoundEvents.BEACON_ACTIVATE, 4f, 1.2f);
            playSound(AosoSounds.ARASH_CHARGE.get(), 2.5f, 1f);
        }
        Vec3 crown = position().add(0, 3.7, 0);
        if (t > 4 && t < 40 && t % 2 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, crown.x, crown.y, crown.z, 5, 0.3, 0.4, 0.3, 0.12);
        }
        if (t == 12) {
            // Meteors spiral in toward the foe, the last and largest at the centre, staggered in time.
            Vec3 centre = foe != null ? foe.position() : position().add(look.scale(14));
            // Twelve meteors in the hour, eight otherwise.
            int count = hour() ? 12 : 8;
            double base = random.nextDouble() * Math.PI * 2;
            for (int i = 0; i < count; i++) {
                double a = base + i * Math.PI * 2 / count;
                Vec3 from = position().add(Math.cos(a) * 16, 36 + random.nextDouble() * 10, Math.sin(a) * 16);
                // Spread shrinks from about 18 for the first meteor to nearly 0 for the last.
                // Example: with 8 meteors, meteor 4 lands about 18 x 3/7, or 7.7, blocks from the
                // centre.
                double spread = 18 * (1 - (double) i / (count - 1)) + random.nextDouble() * 2;
                Vec3 aim = centre.add(Math.cos(a + 1.2) * spread, 0, Math.sin(a + 1.2) * spread);
                // Each meteor aims at the highest motion-blocking block at its spot, ignoring
                // leaves.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(aim.x),
                        Mth.floor(aim.z));
                Vec3 land = new Vec3(aim.x, top, aim.z);
                ArashMeteor meteor = AosoEntities.ARASH_METEOR.get().create(level, EntitySpawnReason.EVENT);
                if (meteor != null) {
                    // The last meteor, aimed at the centre, is the largest at 10; the others are
                    // 5.5 to 8.
                    float size = i == count - 1 ? 10f : 5.5f + random.nextFloat() * 2.5f;
                    // Launches are staggered five ticks apart from a 26-tick delay.
                    meteor.start(this, from, land, size, 3.6f, 1, 26 + i * 5);
                    level.addFreshEntity(meteor);
                    // The ground marker lasts until the meteor's delay plus its flight plus 4
                    // ticks.
                    BossFx.target(level, 10, land.add(0, 0.1, 0), Math.min(8f, size * 0.7f),
                            26 + i * 5 + meteor.flight() + 4);
                }
            }
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 5f, 0.5f);
        }
        if (t == 36) {
            playSound(AosoSounds.ARASH_SWING.get(), 3f, 0.6f);
            BossFx.flare(level, 10, crown, 3f);
        }
    }

    // ----------------------------------------------------------- judgement
    private void judgement(ServerLevel level, int t, @Nullable LivingEntity foe, Vec3 look) {
        Vec3 mouth = position().add(0, 3.6, 0);
        if (t == 2) {
            say("beam", null);
            playSound(SoundEvents.BEACON_POWER_SELECT, 5f, 0.5f);
            playSound(AosoSounds.ARASH_CHARGE.get(), 3f, 1.2f);
        }
        // Charging: a beam straight up, and a marker on the foe.
        if (t >= 4 && t < 30) {
            // During the charge, ticks 4 to 29, a beam rises 90 blocks from the raised hand.
            BossFx.beam(level, 8, mouth, mouth.add(0, 90, 0), 0.45f, 4, getId() * 13 + 2, false);
            if (t % 2 == 0) level.sendParticles(GOLD, mouth.x, mouth.y, mouth.z, 6,
                    0.3, 0.3, 0.3, 0.02);
            if (foe != null && t % 6 == 0) {
                BossFx.target(level, 9, ground(level, foe.position().add(0, 0.5, 0)), 4f, 8);
            }
            if (t % 8 == 0) playSound(SoundEvents.BEACON_AMBIENT, 4f, 0.6f + t * 0.02f);
        }
        if (t == 28) {
            // The column's starting point is fixed two ticks before it appears.
            beamAt = foe != null ? foe.position() : position().add(look.scale(12));
            boredAt = null;
            // Only one shaft exists at a time, and only when griefing is allowed.
            if (EventHooks.canEntityGrief(level, this) && shaft == null)
                shaft = new Shaft(level);
            level.playSound(null, beamAt.x, beamAt.y, beamAt.z, AosoSounds.ARASH_BEAM.get(),
                    SoundSource.HOSTILE, 6f, 1f);
        }
        Vec3 foot = beamAt;
        // The column lives from tick 30 to 96; after that its position is cleared.
        if (foot == null || t < 30 || t > 96) {
            if (t > 96) beamAt = null;
            return;
        }
        // The beam follows the foe at a capped speed.
        if (foe != null && foe.isAlive()) {
            Vec3 aim = foe.position().subtract(foot).multiply(1, 0, 1);
            double dd = aim.length();
            // The foot moves at most 0.22 blocks a tick, 0.27 in the hour. Example: a foe 3 blocks
            // off is reached in about 14 ticks, 11 in the hour.
            if (dd > 0.05) foot = foot.add(aim.scale(Math.min(dd, hour() ? 0.27 : 0.22) / dd));
        }
        int gy = level.getHeight(Heightmap.Types.WORLD_SURFACE, Mth.floor(foot.x), Mth.floor(foot.z));
        foot = new Vec3(foot.x, gy, foot.z);
        beamAt = foot;
        // The column comes down from above the build limit.
        Vec3 sky = new Vec3(foot.x, Math.max(foot.y + 60, level.getMaxY() + 21), foot.z);
        // Width grows from 1.0 at tick 30 by 0.6 a tick, to 2.8 at tick 33, then holds at 3.4.
        float grow = t < 34 ? 1.0f + (t - 30) * 0.6f : 3.4f;
        BossFx.beam(level, 8, sky, foot, grow, 4, getId() * 13 + 3, true);
        BossFx.beam(level, 10, sky, foot, grow * 1.9f, 4, getId() * 13 + 4, false);
        // The foot follows the world surface, while the tip flare sits on the highest
        // motion-blocking block, ignoring leaves.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(foot.x), Mth.floor(foot.z));
        Vec3 tip = new Vec3(foot.x, Math.max(foot.y, top), foot.z);
        if (t % 3 == 0) BossFx.flare(level, 8, tip.add(0, 1, 0), 3.2f);
        if (t % 4 == 0) ArashMeteor.forced(level, ParticleTypes.END_ROD, tip.add(0, 1, 0), 10,
                1.6, 2.5, 1.6, 0.15);
        if (t % 6 == 0) BossFx.impact(level, 8, foot.add(0, 0.3, 0), 1.4f);
        if (t % 10 == 0) BossFx.ring(level, 8, foot.add(0, 0.2, 0), 1, 0.7, 14, 1.4f);

        // Lava, smoke and hissing at the foot of the column.
        if (t % 3 == 0) ArashMeteor.forced(level, ParticleTypes.LAVA, foot.add(0, 0.5, 0), 3,
                1.5, 0.3, 1.5, 0);
        if (t % 4 == 0) ArashMeteor.forced(level, ParticleTypes.LARGE_SMOKE, foot.add(0, 1, 0), 4,
                1.5, 0.5, 1.5, 0.05);
        if (t % 5 == 0) level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.FIRE_EXTINGUISH,
                SoundSource.HOSTILE, 3, 0.5f);
        if (t % 12 == 6) level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 4, 0.6f);
        if (t % 8 == 0) BossFx.shake(level, foot, 28, 0.4f);

        // Damages everything within 3.6 blocks of the column, at any height.
        if (t % 4 == 0) {
            // The box spans the whole height of the world, so flying or tunnelling does not escape
            // the column.
            AABB box = new AABB(foot.x - 3.6, level.getMinY(), foot.z - 3.6,
                    foot.x + 3.6, level.getMaxY() + 31, foot.z + 3.6);
            for (LivingEntity hurt : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != this && e.isAlive())) {
                if (hurt instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                double distSq = (hurt.getX() - foot.x) * (hurt.getX() - foot.x)
                        + (hurt.getZ() - foot.z) * (hurt.getZ() - foot.z);
                // 12.96 is 3.6 squared, giving a round column; every 4 ticks it deals 24 damage
                // and six seconds of fire.
                if (distSq <= 12.96) {
                    hurt.invulnerableTime = 0;
                    blow(level, hurt, damageSources().indirectMagic(this, this), 24f);
                    hurt.igniteForSeconds(6f);
                }
            }
        }
        // Bores a new hole each time the beam has moved more than 2.2 blocks.
        if (shaft != null && (boredAt == null
                || boredAt.distanceToSqr(foot.x, boredAt.y, foot.z) > 2.2 * 2.2)) {
            // The hole is drilled at the column foot with a radius of 2.7.
            shaft.add(foot.x, foot.z, 2.7f);
            boredAt = foot;
        }
    }

    // ----------------------------------------------------------- time stop
    private void timeStop(ServerLevel level, int t, @Nullable LivingEntity foe) {
        if (t == 2) {
            say("time", null);
            playSound(SoundEvents.BEACON_POWER_SELECT, 5f, 0.4f);
        }
        // Tick-tock on ticks 0, 5, 10, 15 and 20, rising slightly in pitch.
        if (t < 22 && t % 5 == 0) {
            playSound(t / 5 % 2 == 0 ? AosoSounds.ARASH_TICK.get() : AosoSounds.ARASH_TOCK.get(),
                    5f, 1f + t * 0.012f);
        }
        if (t == 22) {
            playSound(AosoSounds.ARASH_TIME_STOP.get(), 6f, 1f);
            playSound(AosoSounds.ARASH_TOLL.get(), 4f, 0.85f);
            BossFx.ring(level, 10, position().add(0, 0.5, 0), 1, 3, 18, 4f);
            BossFx.flare(level, 10, position().add(0, 3, 0), 6f);
            stopQueue.clear();
            owed.clear();
            // Everything within 48 blocks is frozen, not only foes.
            List<LivingEntity> fish = level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(48),
                    e -> e != this && e.isAlive()
                            && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator()))
                            && e.distanceTo(this) < 48);
            // Players first.
            fish.sort((a, b) -> Boolean.compare(!(a instanceof Player), !(b instanceof Player)));
            for (LivingEntity e : fish) {
                freeze(e);
                if (stopQueue.size() < 5) stopQueue.add(e.getUUID());
            }
        }
        // Visits up to five frozen targets in turn; the cuts land when time resumes.
        if (t > 22 && t < 76 && (t - 22) % 11 == 4 && !stopQueue.isEmpty()) {
            // Visits fall on ticks 26, 37, 48, 59 and 70, exactly five slots before 76.
            UUID next = stopQueue.remove(0);
            if (level.getEntity(next) instanceof LivingEntity le && le.isAlive()) {
                Vec3 to = safeNear(level, le.position().subtract(
                        Vec3.directionFromRotation(0, le.getYRot()).scale(1.8)), le.position());
                BossFx.flare(level, 8, position().add(0, 1.2, 0), 1.6f);
                teleportTo(to.x, to.y, to.z);
                faceNow(le.position());
                BossFx.slash(level, 10, le.position().add(0, le.getBbHeight() * 0.6, 0),
                        getYRot(), 0, (random.nextFloat() - 0.5f) * 1.2f, 2.6f, 60,
                        random.nextBoolean());
                playSound(AosoSounds.ARASH_SWING.get(), 2f, 0.7f);
                // Each visit adds 34 owed damage, which lands only when time resumes.
                owed.merge(next, 34f, Float::sum);
            }
        }
        if (t == 82) {
            say("time2", null);
            playSound(AosoSounds.ARASH_TIME_RESUME.get(), 6f, 1f);
            // Releases everyone and pays the owed damage first.
            thaw(level, true);
            BossFx.ring(level, 8, position().add(0, 0.2, 0), 1, 2.2, 22, 2.4f);
            SlowMo.request(level, position(), 64, 0.45f, 500);
        }
    }

    /**
     * Movement, jump and flying speed are each multiplied to zero; attributes an entity lacks are
     * skipped.
     */
    private void freeze(LivingEntity e) {
        for (var attr : List.<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>>of(
                Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH, Attributes.FLYING_SPEED)) {
            var inst = e.getAttribute(attr);
            // Skipped when already present, so freezing the same entity twice is harmless.
            if (inst != null && !inst.hasModifier(FREEZE)) {
                inst.addTransientModifier(new AttributeModifier(FREEZE, -1,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
        e.syncVelocity = true;
        frozen.add(e.getUUID());
    }

    /** Releases frozen entities; with {@code killFirst}, owed damage lands first. */
    private void thaw(ServerLevel level, boolean killFirst) {
        // Modifiers are removed whether or not damage is owed, so no one stays frozen.
        for (UUID id : frozen) {
            if (level.getEntity(id) instanceof LivingEntity e) {
                for (var attr : List.<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>>of(
                        Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH, Attributes.FLYING_SPEED)) {
                    var inst = e.getAttribute(attr);
                    if (inst != null) inst.removeModifier(FREEZE);
                }
                Float due = owed.get(id);
                // The cut ignores the hurt cooldown and lifts the victim by 0.6.
                if (killFirst && due != null && e.isAlive()) {
                    e.invulnerableTime = 0;
                    blow(level, e, damageSources().mobAttack(this), due);
                    BossFx.flare(level, 10, e.position().add(0, e.getBbHeight() * 0.6, 0), 2.2f);
                    BossFx.slash(level, 8, e.position().add(0, e.getBbHeight() * 0.6, 0),
                            random.nextFloat() * 360, 0, 0.6f, 3f, 10, true);
                    e.setDeltaMovement(e.getDeltaMovement().add(0, 0.6, 0));
                    e.syncVelocity = true;
                }
            }
        }
        // All three are cleared together, so a later time stop starts fresh.
        frozen.clear();
        owed.clear();
        stopQueue.clear();
    }

    // ----------------------------------------------------------- the void
    private void voidHole(ServerLevel level, int t, @Nullable LivingEntity foe, Vec3 look) {
        Vec3 mouth = position().add(0, 1.9, 0).add(look.scale(1.0));
        if (t == 2) {
            say("void", null);
            playSound(AosoSounds.ARASH_CHARGE.get(), 3f, 0.75f);
        }
        if (t > 2 && t < 22 && t % 2 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, mouth.x, mouth.y, mouth.z,
                    14, 0.6, 0.6, 0.6, 0.3);
        }
        if (t == 22) {
            // A black hole 11 blocks above the foe.
            Vec3 aim = foe != null ? foe.position() : position().add(look.scale(16));
            BlackHoleEntity hole = new BlackHoleEntity(LastHope.BLACK_HOLE.get(), level);
            // The hole sits 11 blocks above the aim point, but at least 7 below the build limit.
            hole.setPos(aim.x, Math.min(level.getMaxY() - 7, aim.y + 11), aim.z);
            // The hour passes larger setup values.
            hole.setup(this, hour() ? 280 : 200, hour() ? 0.55f : 0.42f, 12f);
            level.addFreshEntity(hole);
            BossFx.flare(level, 12, mouth, 3f);
            playSound(SoundEvents.END_PORTAL_SPAWN, 5f, 0.4f);
        }
    }

    // ----------------------------------------------------------- death

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!(level() instanceof ServerLevel level)) return;
        // Frees frozen entities and drops the chunk ticket before crediting anyone.
        thaw(level, false);
        hold(level, false);
        // Every online player foe is credited with the win.
        for (UUID id : foes.keySet()) {
            net.minecraft.server.level.ServerPlayer sp = level.getServer().getPlayerList().getPlayer(id);
            // Offline foes are not credited, since only online players are looked up.
            if (sp != null) com.torrolor.saga.combat.BossMemory.won(sp, "arash");
        }
        foes.clear();
        memory.clear();
        entityData.set(HOUR_ON, false);
        say("end", null);
        if (bar != null) bar.removeAllPlayers();
        poise.calm();
        // Set directly rather than through start(), because nothing after death reads the move
        // clock.
        entityData.set(STATE, IDLE);
        // The death camera sits 6 blocks in front of the body.
        Cutscenes.death(this, "arash_end", 110,
                position().add(Vec3.directionFromRotation(0, yBodyRot).scale(6)));
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death timing, so removal waits for the full sequence.
        deathTime++;
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 c = position().add(0, 1.2, 0);
        if (deathTime % 3 == 0) {
            level.sendParticles(GOLD, c.x, c.y, c.z, 6, 0.4, 0.8, 0.4, 0.02);
        }
        if (deathTime % 10 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 10, 0.3, 0.8, 0.3, 0.05);
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 2f, 0.5f + deathTime * 0.006f);
        }
        if (deathTime == 12) playSound(AosoSounds.ARASH_CRACK.get(), 2.5f, 0.8f);
        if (deathTime == 40) {
            playSound(SoundEvents.BEACON_DEACTIVATE, 3f, 0.5f);
        }
        if (deathTime == 60) playSound(AosoSounds.ARASH_TOLL.get(), 5f, 0.85f);
        if (deathTime == 86) {
            BossFx.flare(level, 8, c.add(0, 0.6, 0), 6f);
            BossFx.ring(level, 8, position(), 1, 0.9, 24, 2f);
            BossFx.shake(level, c, 40, 1.2f);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 80, 0.4, 1, 0.4, 0.3);
            playSound(AosoSounds.ARASH_TIME_RESUME.get(), 3f, 0.8f);
            playSound(SoundEvents.TOTEM_USE, 1.5f, 0.6f);
            SlowMo.request(level, position(), 64, 0.35f, 1100);
        }
        // Event 60 tells clients to burst particles in handleEntityEvent before the entity is
        // removed.
        if (deathTime >= 90 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    // ----------------------------------------------------------- bar
    private void updateBar(ServerLevel level) {
        if (bar == null) {
            // Notched into 20 segments, so each notch is 5% of health.
            bar = new ServerBossEvent(barName(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_20);
            bar.setDarkenScreen(false);
        }
        // Progress updates every tick; name and viewers only every 5 ticks.
        bar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0, 1));
        if (tickCount % 5 != 0) return;
        bar.setName(barName());
        boolean show = wrath() && isAlive();
        // A copy of the viewer list is iterated so players can be removed during the loop.
        for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
            // Viewers are removed when it is calm or dead, they are in another level or dead, or
            // they are beyond 64 blocks and not foes.
            if (!show || p.level() != level || !p.isAlive()
                    || (p.distanceToSqr(this) > 64 * 64 && !foes.containsKey(p.getUUID()))) {
                bar.removePlayer(p);
            }
        }
        if (!show) return;
        // New viewers join within 48 blocks, or anywhere in this level if they are foes. The gap
        // between 48 and 64 keeps the bar from flickering at the edge.
        for (ServerPlayer p : level.players()) {
            if (!bar.getPlayers().contains(p) && p.isAlive() && !p.isSpectator()
                    && (p.distanceToSqr(this) < 48 * 48 || foes.containsKey(p.getUUID()))) {
                bar.addPlayer(p);
            }
        }
    }

    private net.minecraft.network.chat.Component barName() {
        // Health is rounded up and grouped for the default locale. Example: 999,999.2 shows as
        // 1,000,000.
        return Component.translatable("entity.aoso.arash").append(
                Component.literal("   ✦ " + String.format("%,d", (int) Math.ceil(trueHealth()))));
    }

    @Override
    public void remove(RemovalReason reason) {
        // Hides the bar and releases frozen entities and the chunk ticket for any removal, not
        // only death.
        if (bar != null) bar.removeAllPlayers();
        if (level() instanceof ServerLevel level) {
            thaw(level, false);
            hold(level, false);
        }
        super.remove(reason);
    }

    // ----------------------------------------------------------- utilities
    private static final net.minecraft.core.particles.DustParticleOptions GOLD =
            new net.minecraft.core.particles.DustParticleOptions(
                    Nbt.rgb(new org.joml.Vector3f(1f, 0.78f, 0.30f)), 1.2f);
    /**
     * The box is a cheap first pass; the exact distance check turns it into a sphere. Creative and
     * spectator players are left out.
     */
    private List<LivingEntity> around(double radius) {
        return level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius),
                e -> e != this && e.isAlive() && e.distanceTo(this) <= radius
                        && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())));
    }

    /**
     * Example: a threshold of 0 covers 90 degrees each side, 0.62 about 52. An entity exactly on
     * its position counts as in front.
     */
    private boolean inFront(Entity entity, double cosThreshold) {
        Vec3 look = Vec3.directionFromRotation(0, yBodyRot);
        Vec3 to = entity.position().subtract(position()).multiply(1, 0, 1);
        return to.lengthSqr() < 1.0e-4 || look.dot(to.normalize()) > cosThreshold;
    }

    private void faceNow(Vec3 point) {
        Vec3 d = point.subtract(position());
        // Converts the direction to Minecraft yaw, where 0 faces +z. Example: a point straight
        // along +x gives atan2(0, 1) - 90 = -90. The old rotations are set too, so clients draw no
        // turn.
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180 / Math.PI)) - 90f;
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
        yRotO = yaw;
        yBodyRotO = yaw;
    }

    /** The top of the first solid block within ten blocks below a point three above it. */
    private Vec3 ground(ServerLevel level, Vec3 point) {
        // Scans from three blocks above down to six below the point. Example: a point at y 64.5
        // over ground whose top block is at 63 returns y 64.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(
                Mth.floor(point.x), Mth.floor(point.y) + 3, Mth.floor(point.z));
        for (int i = 0; i < 10; i++) {
            if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty()) {
                return new Vec3(point.x, m.getY() + 1, point.z);
            }
            m.move(0, -1, 0);
        }
        return new Vec3(point.x, Math.floor(point.y), point.z);
    }

    /**
     * A grounded spot near {@code wanted} where it fits without collision or liquid; tries
     * twelve increasingly scattered spots, else returns {@code fallback}.
     */
    private Vec3 safeNear(ServerLevel level, Vec3 wanted, Vec3 fallback) {
        // Scatter grows with each attempt, up to about 4.4 blocks at the twelfth.
        for (int i = 0; i < 12; i++) {
            Vec3 spot = ground(level, i == 0 ? wanted
                    : wanted.add((random.nextDouble() - 0.5) * i * 0.8, 0, (random.nextDouble() - 0.5) * i * 0.8));
            // Its own box is shifted to the candidate, which must be free of collisions and
            // liquid.
            AABB box = getBoundingBox().move(spot.subtract(position()));
            if (level.noCollision(this, box) && !level.containsAnyLiquid(box)) return spot;
        }
        return fallback;
    }

    // ----------------------------------------------------------- speech

    /** Sends a chat line to players within 32 blocks, and to {@code to} wherever it is. */
    private void say(@Nullable String key, @Nullable LivingEntity to) {
        // A null key is a silent no-op and leaves sayCd untouched.
        if (key == null) return;
        sayCd = 120;
        Component line = Component.translatable("aoso.arash.say",
                getDisplayName(), Component.translatable("aoso.arash." + key));
        // Only players in this level are checked.
        for (Player p : level().players()) {
            if (p.distanceToSqr(this) < 32 * 32 || p == to) {
                p.sendSystemMessage(line);
            }
        }
    }

    // ----------------------------------------------------------- client

    /** Animation clock, client hooks, afterimages and ambient particles. */
    private void clientTick() {
        int state = state();
        clock.tick(state);
        // The reveal hook only runs while the reveal state is active.
        if (state == REVEAL) onClientReveal.accept(this);
        onClientTick.accept(this);
        // Leaves an afterimage when a fast move carries it far in one tick.
        if (!Double.isNaN(gx)) {
            double dx = getX() - gx, dz = getZ() - gz;

            // Afterimages need over about 1.4 blocks of movement in a tick, or about 0.45 during a
            // sidestep, and only in the fast moves.
            if (dx * dx + dz * dz > (state == SIDESTEP ? 0.2 : 2.0)
                    && (state == BLITZ || state == BLINK || state == FEINT || state == COUNTER || state == SIDESTEP)) {
                // Each afterimage stores x, y, z, body yaw and the tick it was made.
                ghosts.add(new float[]{(float) gx, (float) gy, (float) gz, yBodyRot, tickCount});
            }
        }
        gx = getX();
        gy = getY();
        gz = getZ();
        // Afterimages fade after 14 ticks.
        ghosts.removeIf(f -> tickCount - f[4] > 14);
        if (wrath() && state != STARE && random.nextInt(4) == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 0.7 + random.nextDouble() * 0.5;
            level().addParticle(ParticleTypes.END_ROD, getX() + Math.cos(a) * r,
                    getY() + 0.05 + random.nextDouble() * 0.5, getZ() + Math.sin(a) * r,
                    0, 0.025, 0);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Event 60 is the farewell burst sent from tickDeath().
        if (id == 60) {
            for (int i = 0; i < 40; i++) {
                level().addParticle(ParticleTypes.END_ROD, getX(), getY() + 1.2, getZ(),
                        (random.nextDouble() - 0.5) * 0.6, random.nextDouble() * 0.5,
                        (random.nextDouble() - 0.5) * 0.6);
            }
            return;
        }
        super.handleEntityEvent(id);
    }

    // ----------------------------------------------------------- persistence
    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The extra data is gathered in a tag and written with Nbt.write after the vanilla fields.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        tag.putInt("Patience", annoy);
        tag.putBoolean("Wrath", wrath());
        tag.putBoolean("Hour", hour());
        tag.putInt("Menace", menace);
        tag.putInt("Wounds", wounds);
        // Stored as at least 0, so an overdue great-move delay restarts at 0 on load.
        tag.putInt("GreatCd", Math.max(0, greatCd));
        poise.save(tag);
        ListTag list = new ListTag();
        for (var e : foes.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.store("Id", UUIDUtil.CODEC, e.getKey());
            t.putInt("Deaths", e.getValue());
            list.add(t);
        }
        tag.put("Foes", list);
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The tag is read before the vanilla fields, mirroring how it was written.
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        annoy = tag.getIntOr("Patience", 0);
        // Older saves with a lower max health are raised to MAX_HP, keeping the health fraction.
        var maxHealth = getAttribute(Attributes.MAX_HEALTH);
        // Example: an old base of 400,000 at 100,000 health keeps a quarter and loads at 250,000.
        // Health never drops below 1.
        if (maxHealth != null && maxHealth.getBaseValue() < MAX_HP) {
            double old = Math.max(1, maxHealth.getBaseValue());
            float frac = (float) (getHealth() / old);
            maxHealth.setBaseValue(MAX_HP);
            setHealth(Math.max(1, frac * (float) MAX_HP));
        }

        foes.clear();
        for (Tag t : tag.getListOrEmpty("Foes")) {
            // Entries without a readable id are skipped; a missing death count reads as 0.
            if (t instanceof CompoundTag ct && ct.read("Id", UUIDUtil.CODEC).isPresent()) {
                foes.put(ct.read("Id", UUIDUtil.CODEC).get(), ct.getIntOr("Deaths", 0));
            }
        }
        // Wrath only returns if foes were saved, and the hour only with wrath, so a loaded entity
        // never hunts an empty list.
        entityData.set(WRATH, tag.getBooleanOr("Wrath", false) && !foes.isEmpty());
        entityData.set(HOUR_ON, tag.getBooleanOr("Hour", false) && wrath());
        // Clamped to 0..3, the range the menace-based formulas assume.
        menace = Mth.clamp(tag.getIntOr("Menace", 0), 0, 3);
        entityData.set(MENACE, menace);
        wounds = tag.getIntOr("Wounds", 0);
        greatCd = tag.getIntOr("GreatCd", 0);
        poise.load(tag);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        // It never despawns for distance, matching setPersistenceRequired in the constructor.
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot push it, so collisions do not nudge it mid-move.
        return false;
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource damageSource) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.BEACON_DEACTIVATE;
    }

    public float getVoicePitch() {
        // A low voice, varied randomly between 0.6 and 0.7.
        return 0.6f + random.nextFloat() * 0.1f;
    }
}
