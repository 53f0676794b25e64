/*
 * Runs a boss mob and its illusory copies as one class, driven by a byte state that is synced to
 * clients. On the client, aiStep only advances clientStateTicks, feeds the blow fade and spawns
 * smoke. On the server it ticks cooldowns and timers, then hands off to one tick method per state;
 * attack states finish through endBlow, which returns to the state saved in afterBlow. Copies
 * carry DATA_ILLUSION, are listed by UUID in the real whisperer's copies list and point back
 * through master, and they run illusionTick instead of the state machine. Voice lines and chat
 * echoes wait in a timed queue that deliverLines flushes, while hurtServer decides whether a hit
 * makes it form, dodge, pop or take damage.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import net.minecraft.world.item.component.SwingAnimation;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.entity.boss.MoveFade;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.joml.Vector3f;

/**
 * Echo Whisperer boss: notices a player, hides and taunts them through whispered chat lines,
 * then forms and fights with blink strikes, flurries, barrages, pulses and illusory copies.
 * It echoes nearby chat back at the players and dodges hits while the prey stares at it.
 */
public class EchoWhisperer extends AosoBoss {
    // States.
    public static final byte IDLE = 0;
    /**
     * Invisible stalking phase: hiddenTick plays a fixed script of lines and shadow strikes keyed
     * to exact stateTicks values, then forms at 560 ticks.
     */
    public static final byte HIDDEN = 1;
    public static final byte FORMING = 2;
    public static final byte FIGHT = 3;
    /**
     * Copies stand on a ring around the prey and the real whisperer hides among them; splitTick
     * times the phase out after 300 ticks.
     */
    public static final byte SPLIT = 4;
    /**
     * STRIKE through PULSE are numbered in a row, so the client check s >= STRIKE && s <= PULSE in
     * aiStep covers exactly the four attack states and passes the state id itself to blow.tick.
     * Renumbering them changes what the fade receives.
     */
    public static final byte STRIKE = 5;
    public static final byte FLURRY = 6;
    public static final byte BARRAGE = 7;
    public static final byte PULSE = 8;
    /** Copies spawn in a ring around the prey and snap inward one after another. */
    public static final byte HORDE = 9;
    /**
     * Length of the real whisperer's horde state: it glints at tick 22, sweeps at 26, and
     * hordeTick ends the horde here.
     */
    public static final int HORDE_TICKS = 46;
    /**
     * Number of ring slots, so the copies sit 360/6 = 60 degrees apart and the real whisperer
     * takes a spot offset by half a slot, 30 degrees.
     */
    public static final int HORDE_N = 6;
    // Cap on live copies spawned through spawnCopy.
    public static final int MAX_COPIES = 14;
    /**
     * Each of these durations is the stateTicks value at which the matching tick method calls
     * endBlow; the single strike's sweep lands at tick 8, well before tick 15.
     */
    public static final int STRIKE_TICKS = 15;
    public static final int FLURRY_TICKS = 26;
    /**
     * Barrage beats only run while t < 39, which is three 13-tick beats; the state then holds
     * until 40 before ending.
     */
    public static final int BARRAGE_TICKS = 40;
    public static final int PULSE_TICKS = 26;
    /**
     * FORMING waits this many ticks in aiStep before switching to FIGHT; the client's forming
     * smoke reaches full height at the same count.
     */
    public static final int FORM_TICKS = 40;
    /**
     * Intro length in ticks; the client triggers its laugh flicker at INTRO_TICKS - 120 = 100
     * ticks, which is 5 seconds in.
     */
    public static final int INTRO_TICKS = 220;
    /**
     * Death sequence length for the real whisperer; copies use 8 instead, see deathTicks.
     */
    public static final int DEATH_TICKS = 220;
    /** Ring of death-beat vanish points, in degrees, popping in a fixed shuffled order. */
    public static final int RING = 6;
    /**
     * For i = 0..5 this yields 30, 90, 150, 210, 270 and 330 degrees; deathTick turns them into
     * radians, using sin for the x offset and cos for the z offset.
     */
    public static float ringAngle(int i) { return 30f + i * 60f; }
    /**
     * Pop time in seconds for ring point i. Index 1 maps to order 0, so it pops first at 5.5 s
     * (tick 110); index 0 maps to order 3 and pops at 5.5 + 0.9 = 6.4 s (tick 128).
     */
    public static float ringPop(int i) {
        int[] order = {3, 0, 4, 1, 5, 2};
        return (5.5f + order[i] * 0.3f);
    }
    /**
     * Distance of the death ring points from the point cinePoint is given, in blocks.
     */
    public static final double RING_RADIUS = 3.3;
    /**
     * Also enforced on load: readAdditionalSaveData raises any lower base max health to this
     * value.
     */
    public static final double MAX_HEALTH = 700.0;
    /**
     * Noticing range in IDLE, checked every 10 ticks together with line of sight.
     */
    public static final double SIGHT = 100.0;
    /**
     * Entity-event id broadcast by laugh(); handleEntityEvent on the client turns it into a
     * 30-tick laugh timer.
     */
    private static final byte EVENT_LAUGH = 93;
    private static final byte EVENT_SMOKE = 94;
    /**
     * Dark dust particle of scale 2.2 that every smoke effect in this class uses, both through
     * server sendParticles and client addParticle.
     */
    private static final DustParticleOptions SMOKE =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.05f, 0.07f, 0.05f)), 2.2f);
    // Taunt keys said after a dodge.
    private static final String[] DODGE = {"direct", "exactly", "heard", "accept"};

    /**
     * Synced so that clients can choose the fade and particles; onSyncedDataUpdated resets
     * clientStateTicks whenever it changes.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(EchoWhisperer.class, EntityDataSerializers.BYTE);
    /**
     * Set on copies right after create() and before addFreshEntity, so the flag is in place before
     * a copy's first tick.
     */
    private static final EntityDataAccessor<Boolean> DATA_ILLUSION =
            SynchedEntityData.defineId(EchoWhisperer.class, EntityDataSerializers.BOOLEAN);
    /** Revealed: glowing and taking extra damage; fades via revealTicks. */
    private static final EntityDataAccessor<Boolean> DATA_REVEALED =
            SynchedEntityData.defineId(EchoWhisperer.class, EntityDataSerializers.BOOLEAN);
    /**
     * Countdown that read() sets to 30 and aiStep lowers by one per server tick; isReading reports
     * whether it is still above zero.
     */
    private static final EntityDataAccessor<Integer> DATA_READING =
            SynchedEntityData.defineId(EchoWhisperer.class, EntityDataSerializers.INT);

    /**
     * Spawn block, set in finalizeSpawn, taken from the current position in aiStep if still null,
     * and saved as "Home".
     */
    @Nullable BlockPos home;
    /**
     * UUID of the hunted player. preyEntity resolves it on every call and returns null when that
     * player is missing, dead, in creative or spectator mode, or 15000 squared blocks away or more
     * (about 122 blocks).
     */
    @Nullable private UUID prey;
    /** Copies point at their summoner here; the real whisperer has none. */
    @Nullable private UUID master;
    /** Copies spawned by this whisperer. */
    private final List<UUID> copies = new ArrayList<>();

    /** Queued chat lines: style 1 is a translated voice line, style 2 a literal echo. */
    private record Line(long at, String key, @Nullable String arg, int style) {}
    /**
     * Pending lines in insertion order; deliverLines sends each one once its game time has passed,
     * whatever its position in the list.
     */
    private final List<Line> lines = new ArrayList<>();

    // Move cooldowns (server ticks).
    int strikeCooldown;
    /**
     * Starting values hold each move back after spawn, because fightTick only offers a move whose
     * cooldown has reached zero.
     */
    int flurryCooldown = 40;
    int pulseCooldown = 100;
    int barrageCooldown = 60;
    /**
     * Unlike the other move cooldowns, which drop by cdStep() per tick, this one drops by exactly
     * one; beginHorde refills it to 300..419.
     */
    int hordeCooldown = 80;
    /** Copies with this set deal real damage. */
    private boolean biting;
    /**
     * State that endBlow returns to. masterEntity also reads it, so split copies survive while the
     * master is out on a blink strike.
     */
    private byte afterBlow = FIGHT;
    /** Where to return after a blink strike during a split; null = stay. */
    @Nullable private Vec3 blowFrom;
    /** The split's elapsed ticks when the last blink strike began. */
    private int splitTicks;
    /**
     * Server ticks spent in the current state. setState resets it only on a real change, and
     * setStateKeep overwrites it when a split resumes.
     */
    private int stateTicks;
    /**
     * Lowered in fightTick, twice per tick once awake(); startSplit runs when it reaches zero.
     */
    private int splitCooldown = 200;
    /** Ticks left in the revealed state. */
    private int revealTicks;
    /** Ticks the prey has been looking straight at us; arms the dodge. */
    private int focusTicks;
    /** While > 0, the prey's air supply is drained. */
    private int suffocateTicks;
    /** Scheduled vanish tick. */
    private int hideAt = -1;
    /**
     * Starting at -1000 lets the first dodge taunt and the first behind taunt fire at once, since
     * tickCount + 1000 already exceeds their 60- and 200-tick gaps.
     */
    private int lastDodgeLine = -1000;
    private int lastBehindLine = -1000;
    /**
     * Ticks until the next idle mockery in FIGHT; each mockery refills it to 260..459.
     */
    private int nextMock = 240;
    /**
     * Age of a copy, counted in illusionTick; split copies pop once it passes 400.
     */
    private int life;
    /**
     * Game time of the last landed hit. hurtServer treats player hits within 20 ticks of it as
     * instinct, and instinct hits are never dodged.
     */
    private long lastStrikeAt = -1000;
    /** One-time lines: the instinct remark and the reaction to being echoed. */
    private boolean saidInstinct, echoedOnce;
    /**
     * updateBossBar shows the bar only for the real whisperer, outside the intro, in FIGHT or
     * SPLIT.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.NOTCHED_10, true, false, 48.0);

    /**
     * Client-only clock: aiStep advances it, and it restarts at 0 whenever DATA_STATE changes.
     */
    private int clientStateTicks;
    /** Client laugh timer, set by the laugh entity event. */
    private int laughTicks;

    /**
     * Client-side fade, ticked in aiStep with the attack state id, with STRIKE's id during HORDE,
     * or with -1 otherwise.
     */
    public final MoveFade blow = new MoveFade();

    /**
     * fightTick reads poise().enraged() as "broken", which unlocks pulse and barrage, shortens the
     * strike cooldown and makes blink strikes more frequent.
     */
    @Override
    protected Poise.Config poiseConfig() {
        return new Poise.Config().parries(3).stagger(22).broken(70).enrage(0.5f);
    }

    /**
     * Copies are created through the same constructor and only become copies once DATA_ILLUSION is
     * set after creation.
     */
    public EchoWhisperer(EntityType<? extends EchoWhisperer> type, Level level) {
        super(type, level);
        this.xpReward = 50;
    }

    @Override protected String cinematic() { return "echo"; }

    @Override protected int introTicks() { return INTRO_TICKS; }
    /** Copies vanish fast, the real one plays the full death sequence. */
    @Override protected int deathTicks() { return isIllusion() ? 8 : DEATH_TICKS; }
    @Override protected boolean hasCinematics() { return !isIllusion(); }

    /**
     * Attribute defaults used when the type is registered; the max health matches the constant
     * that loading enforces.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 32);
    }

    /**
     * Every synced key must be defined here with a default; the defaults describe a real, idle,
     * hidden-from-nothing whisperer with no reading timer.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_ILLUSION, false);
        builder.define(DATA_REVEALED, false);
        builder.define(DATA_READING, 0);
    }

    /**
     * FloatGoal at priority 0 outranks EchoWhispererGoal at priority 1.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new EchoWhispererGoal(this));
    }

    /**
     * Records the spawn block as home before the superclass finishes spawning.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        this.home = blockPosition();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    // ---------------------------------------------------------------- shared readers

    public byte getState() { return this.entityData.get(DATA_STATE); }
    public boolean isIllusion() { return this.entityData.get(DATA_ILLUSION); }
    public boolean isRevealed() { return this.entityData.get(DATA_REVEALED); }
    public boolean isReading() { return this.entityData.get(DATA_READING) > 0; }
    /** Client ticks since the last state change. */
    public int getClientStateTicks() { return this.clientStateTicks; }
    /** Laugh strength, fading from 1 to 0 over 30 ticks. */
    public float getLaugh(float partial) {
        // With laughTicks 30 and partial 0 this returns 1; at 15 ticks with partial 0.5 it returns
        // 14.5/30, about 0.48. The clamp keeps the result within 0..1.
        return this.laughTicks > 0
                ? net.minecraft.util.Mth.clamp((this.laughTicks - partial) / 30f, 0f, 1f) : 0f;
    }

    /**
     * Only a real change resets stateTicks, so calling setState(FIGHT) while already in FIGHT
     * leaves the timers that fightTick reads untouched.
     */
    void setState(byte state) {
        if (getState() != state) {
            this.entityData.set(DATA_STATE, state);
            this.stateTicks = 0;
        }
    }

    /**
     * Falls back to the current block when no home is set.
     */
    Vec3 homeCenter() {
        return Vec3.atBottomCenterOf(this.home != null ? this.home : blockPosition());
    }

    /**
     * Resolves the prey on every call, so callers always get a live, eligible, nearby player or
     * null and never a stale reference.
     */
    @Nullable
    LivingEntity preyEntity() {
        if (this.prey == null) return null;
        Player player = level().getPlayerByUUID(this.prey);
        return player != null && player.isAlive()
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player)
                && player.distanceToSqr(this) < 15000.0 ? player : null;
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void aiStep() {
        super.aiStep();
        // Client branch: only visuals and client timers, then return before any server logic.
        if (this.level().isClientSide()) {
            this.clientStateTicks++;
            byte s = getState();
            // Attack states pass their own id, HORDE passes STRIKE's id so the horde counts as a
            // strike, and any other state passes -1.
            this.blow.tick(s >= STRIKE && s <= PULSE ? (int) s
                    : s == HORDE ? STRIKE : -1, this.clientStateTicks);
            if (this.laughTicks > 0) this.laughTicks--;
            float intro = introTime(0f);
            // The branches are exclusive and ordered: intro visuals first, then death laughs, then
            // forming smoke, then the idle wisp.
            if (intro >= 0f) {
                // Laugh flicker 5 s into the intro.
                if (Math.round(intro * 20f) == INTRO_TICKS - 120) this.laughTicks = 30;
                // Rising smoke over the first 4.4 s.
                if (intro < 4.4f) {
                    // rise ramps from 0 to 1 between 0.3 s and 4.2 s into the intro and scales how
                    // high the smoke spawns, up to 3 blocks.
                    float rise = Math.min(1f, Math.max(0f, (intro - 0.3f) / 3.9f));
                    for (int i = 0; i < 7; i++) {
                        level().addParticle(SMOKE, getRandomX(1.1), getY() + random.nextDouble() * 3.0 * rise,
                                getRandomZ(1.1), 0, 0.05, 0);
                    }
                }
            } else if (this.deathTime > 0) {
                // Laughs matching the death sequence's laugh sounds.
                if (this.deathTime == 24 || this.deathTime == 48 || this.deathTime == 72) {
                    this.laughTicks = 30;
                }
            } else if (getState() == FORMING) {
                // Smoke height grows with clientStateTicks / 40 and reaches its full 3 blocks once
                // FORM_TICKS have passed.
                for (int i = 0; i < 6; i++) {
                    level().addParticle(SMOKE, getRandomX(0.9), getY()
                            + random.nextDouble() * 3.0 * Math.min(1.0, this.clientStateTicks / 40.0),
                            getRandomZ(0.9), 0, 0.06, 0);
                }
            } else if (!isInvisible() && random.nextInt(3) == 0) {
                // While visible, on about one tick in three, a wisp at 60 to 90 percent of the
                // body height.
                level().addParticle(SMOKE, getRandomX(0.5), getY(0.6 + random.nextDouble() * 0.3),
                        getRandomZ(0.5), 0, 0.03, 0);
            }
            return;
        }
        // Copies run only their own tick; they skip cooldowns, lines and the boss bar.
        if (isIllusion()) {
            illusionTick();
            return;
        }
        // Covers whisperers that never passed through finalizeSpawn and had no "Home" in their
        // save.
        if (this.home == null) this.home = blockPosition();
        // During the intro or the death sequence only the bar updates, so cooldowns, timers and
        // queued lines pause.
        if (inIntro() || isDeadOrDying()) {
            updateBossBar();
            return;
        }
        // While reeling, only lines and the bar keep updating.
        if (reeling()) { deliverLines(); updateBossBar(); return; }
        // Counted after the freeze checks above, so reeling, intro and death ticks do not age the
        // current state.
        this.stateTicks++;
        // cdStep() gives how many ticks each move cooldown loses this tick; Math.max keeps the
        // cooldowns at zero instead of negative.
        int unit = cdStep();
        if (this.strikeCooldown > 0) this.strikeCooldown = Math.max(0, this.strikeCooldown - unit);
        if (this.flurryCooldown > 0) this.flurryCooldown = Math.max(0, this.flurryCooldown - unit);
        if (this.pulseCooldown > 0) this.pulseCooldown = Math.max(0, this.pulseCooldown - unit);
        if (this.barrageCooldown > 0) this.barrageCooldown = Math.max(0, this.barrageCooldown - unit);
        if (this.hordeCooldown > 0) this.hordeCooldown--;
        // Reading countdown from read(), one tick at a time.
        if (this.entityData.get(DATA_READING) > 0) this.entityData.set(DATA_READING, this.entityData.get(DATA_READING) - 1);
        // Scheduled vanish after a hidden strike.
        if (this.hideAt >= 0 && this.tickCount >= this.hideAt) {
            // Cleared first, so a schedule that comes due after the whisperer has formed is simply
            // dropped instead of hiding it.
            this.hideAt = -1;
            if (getState() == HIDDEN) vanishAway();
        }
        // Pre-decrement: a value of 1 becomes 0 on this tick and clears the glow, while 0 stays 0
        // and is skipped.
        if (this.revealTicks > 0 && --this.revealTicks == 0) {
            this.entityData.set(DATA_REVEALED, false);
            setGlowingTag(false);
        }
        LivingEntity prey = preyEntity();
        // Losing the prey from any state drops back to IDLE, and toIdle pops the copies first.
        if (prey == null && getState() != IDLE) toIdle();
        switch (getState()) {
            case IDLE -> {
                // Every 10 ticks: the nearest player within SIGHT who is not in creative or
                // spectator mode and is in line of sight gets noticed.
                if (this.tickCount % 10 == 0) {
                    Player near = level().getNearestPlayer(this, SIGHT);
                    if (near != null && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(near)
                            && hasLineOfSight(near)) notice(near);
                }
            }
            case HIDDEN -> hiddenTick(prey);
            // After FORM_TICKS the fight starts with a laugh and an immediate voice line.
            case FORMING -> { if (this.stateTicks >= FORM_TICKS) { setState(FIGHT); laugh(); say(0, "accept", null); } }
            case FIGHT -> fightTick(prey);
            case SPLIT -> splitTick(prey);
            case STRIKE -> strikeTick(prey);
            case FLURRY -> flurryTick(prey);
            case BARRAGE -> barrageTick(prey);
            case PULSE -> pulseTick(prey);
            case HORDE -> hordeTick(prey);
        }
        // Runs after the state tick, so a teleport made this tick is already reflected in the
        // stare check.
        if (prey != null) trackFocus(prey);
        // Suffocation: drain the prey's air.
        if (this.suffocateTicks > 0 && prey != null) {
            this.suffocateTicks--;
            // Drains 10 air per tick for up to 100 ticks, never below -19.
            prey.setAirSupply(Math.max(-19, prey.getAirSupply() - 10));
        }
        // Lines are flushed and the bar updated last, after any say() calls made this tick.
        deliverLines();
        updateBossBar();
    }

    // ---------------------------------------------------------------- discovery

    private void notice(Player player) {
        // Starts the hunt: it remembers and targets the player, then goes invisible in HIDDEN,
        // where hiddenTick's script begins at stateTicks 0.
        this.prey = player.getUUID();
        setTarget(player);
        smokeBurst();
        setInvisible(true);
        setState(HIDDEN);
    }

    /**
     * endSplit pops the copies while the whisperer still knows about them; suffocation stops so no
     * air is drained without a prey.
     */
    private void toIdle() {
        endSplit(false);
        this.prey = null;
        setTarget(null);
        setInvisible(false);
        this.suffocateTicks = 0;
        setState(IDLE);
    }

    // ---------------------------------------------------------------- hidden phase

    private void hiddenTick(@Nullable LivingEntity prey) {
        // Each case matches one exact stateTicks value, and stateTicks rises by one per tick, so
        // each scripted beat fires once.
        if (prey == null) return;
        switch (this.stateTicks) {
            case 40 -> say(0, "survived", null);
            case 100 -> say(0, "well_done", null);
            case 150 -> say(0, "watching", null);
            // Shadow strikes come at 210, 330 and 336; each one makes the whisperer visible and
            // schedules its vanish five ticks later.
            case 210 -> shadowStrike(prey);
            // 100 ticks of air drain through aiStep.
            case 300 -> { say(0, "suffocate", null); this.suffocateTicks = 100; }
            case 330 -> shadowStrike(prey);
            case 336 -> shadowStrike(prey);
            case 380 -> say(0, "weak", prey.getName().getString());
            case 420 -> say(0, "nothing", null);
            case 470 -> say(0, "how", null);
            case 520 -> { say(0, "hallucinate", null); prey.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0), this); }
        }
        // At 560 ticks (28 s) it forms; startForming leaves HIDDEN, so this does not repeat.
        if (this.stateTicks >= 560) startForming(prey);
    }

    private void startForming(LivingEntity prey) {
        // The avatar always appears in front of the prey, never behind.
        Vec3 out = prey.getViewVector(1.0f).multiply(1, 0, 1).normalize();
        // Six blocks ahead of the prey's horizontal view direction, on ground found near the
        // prey's own height; if no ground is found it forms where it stands.
        Vec3 spot = groundAt(prey.position().add(out.scale(6.0)), prey.getY());
        if (spot != null) teleportTo(spot.x, spot.y, spot.z);
        // Drops any vanish still scheduled by a shadow strike.
        this.hideAt = -1;
        setInvisible(false);
        lookAt(prey, 360f, 360f);
        setState(FORMING);
        playSound(AosoSounds.ECHO_WHISPERER_WHISPERS.get(), 2.5f, 0.8f);
        // Only server players get the intro; introEnded then moves the state to FIGHT.
        if (prey instanceof ServerPlayer player) playIntro(player);
    }

    /**
     * After the intro the first split waits at least 160 ticks and the first strike at least 30,
     * and the reading timer starts.
     */
    @Override
    protected void introEnded() {
        setState(FIGHT);
        this.splitCooldown = Math.max(this.splitCooldown, 160);
        this.strikeCooldown = Math.max(this.strikeCooldown, 30);
        read();
    }

    // ---------------------------------------------------------------- central fight

    private final MoveChooser chooser = new MoveChooser(2, 0.6).patient(1.4);
    /**
     * Move ids offered to the chooser. M_STRIKE is handled by the switch's default branch, so any
     * id other than the three named ones also strikes.
     */
    private static final int M_PULSE = 1;
    private static final int M_BARRAGE = 2;
    private static final int M_FLURRY = 3;
    private static final int M_STRIKE = 4;

    /**
     * One decision per tick: the horde, then the split, then one weighted move. If nothing is
     * picked it falls through to the periodic blink, the behind check and mockery.
     */
    private void fightTick(@Nullable LivingEntity prey) {
        if (prey == null) return;
        // Once awake, the horde comes before everything else whenever its cooldown is zero and the
        // whisperer is not revealed.
        if (awake() && this.hordeCooldown == 0 && !isRevealed()) { beginHorde(prey); return; }
        // Once awake the split comes around twice as fast.
        if (awake()) this.splitCooldown--;
        // The split fires when the cooldown reaches zero; with the extra awake decrement, a
        // cooldown of 120 lasts 60 ticks.
        if (--this.splitCooldown <= 0) { startSplit(prey); return; }
        // Moves are weighted by the prey's observed habits.
        boolean broken = poise().enraged();
        double dist = distanceTo(prey);
        boolean sight = hasLineOfSight(prey);
        CombatMemory.Habits read = habits(prey);
        MoveChooser choice = this.chooser.begin();
        // Weights grow with the prey's habits: with pressure 0.5 and guard 0 the pulse weighs 1.6
        // + 0.6 = 2.2. Pulse needs enrage, a ready cooldown, range under 6 and no reveal.
        if (broken && this.pulseCooldown == 0 && dist < 6.0 && !isRevealed()) choice.offer(M_PULSE, 1.6 + 1.2 * read.pressure + 0.4 * read.guard);
        if (broken && this.barrageCooldown == 0 && !isRevealed()) choice.offer(M_BARRAGE, 1.3 + 1.2 * read.distance + 0.8 * read.ranged);
        if (this.flurryCooldown == 0 && dist < 3.0 && sight) choice.offer(M_FLURRY, 1.3 + 1.0 * read.guard);
        // Flurry and strike both need line of sight, and the strike needs the closest range, under
        // 2.6 blocks.
        if (this.strikeCooldown == 0 && dist < 2.6 && sight) choice.offer(M_STRIKE, 1.2 + 0.8 * read.dodge);
        // A negative pick means nothing was chosen, which falls through to the blink, behind and
        // mockery checks below.
        int casting = choice.pick(this.random);
        if (casting >= 0) {
            choice.used(casting);
            switch (casting) {
                case M_BARRAGE -> beginBarrage(prey);
                case M_FLURRY -> beginFlurry(prey);
                case M_PULSE -> beginPulse();
                // Plain strike in place: the cooldown is set here, since blinkStrike is not
                // involved and its own cooldown bump does not apply.
                default -> {
                    faceNow(prey);
                    this.afterBlow = FIGHT;
                    setState(STRIKE);
                    this.strikeCooldown = broken ? 22 : 30;
                }
            }
            // Only one action per tick once a move has been cast.
            return;
        }
        // Periodic blink strike to close distance.
        if (this.stateTicks % (broken ? 80 : 120) == 60 && dist > 3.0 && !isRevealed()) blinkStrike(prey);
        // The prey is behind us: taunt and turn around.
        if (distanceTo(prey) < 4.5f && this.tickCount - this.lastBehindLine > 200) {
            // A dot product of the body's facing with the horizontal direction to the prey below
            // -0.5 means the prey is more than 120 degrees off the facing, i.e. behind it.
            Vec3 bodyLook = Vec3.directionFromRotation(0, yBodyRot);
            Vec3 rel = prey.position().subtract(position()).normalize();
            if (bodyLook.x * rel.x + bodyLook.z * rel.z < -0.5) {
                this.lastBehindLine = this.tickCount;
                say(0, "behind", null);
                // atan2 gives the angle from the x axis in radians and 57.29... converts it to
                // degrees; subtracting 90 turns it into yaw, where 0 faces +z.
                setYRot((float) (net.minecraft.util.Mth.atan2(rel.z, rel.x) * 57.2957763671875) - 90f);
                yBodyRot = getYRot();
                read();
            }
        }
        // Idle mockery.
        if (--this.nextMock <= 0) {
            // Next mockery comes in 260 to 459 ticks.
            this.nextMock = 260 + this.random.nextInt(200);
            if (prey instanceof Player player) {
                // Below 40% health the player is taunted by name; otherwise one time in three the
                // whisperer suffocates them, else it says a named jab.
                if (player.getHealth() < player.getMaxHealth() * 0.4f) {
                    say(0, "weak", player.getName().getString());
                } else {
                    if (this.random.nextInt(3) == 0) {
                        say(0, "suffocate", null);
                        this.suffocateTicks = 100;
                    } else {
                        say(0, this.random.nextBoolean() ? "nothing" : "strange", player.getName().getString());
                    }
                }
            }
            // Every mockery ends in a laugh, whichever line was chosen.
            laugh();
        }
    }

    // ---------------------------------------------------------------- split

    private void startSplit(LivingEntity prey) {
        // Server only, because it spawns entities.
        if (!(level() instanceof ServerLevel level)) return;
        smokeBurst();
        setState(SPLIT);
        laugh();
        // Evenly spaced spots around the prey; one random spot takes the real whisperer,
        // the rest get copies.
        int count = awake() ? 10 : 6;
        // With count copies plus one slot for itself there are 7 slots normally and 11 once awake,
        // spaced 360/(count+1) degrees apart at 5.5 to 9 blocks from the prey.
        double centerAngle = this.random.nextDouble() * Math.PI * 2;
        // The index of the slot the real whisperer takes. Slots without ground are skipped, so
        // fewer copies may appear, and if this slot is skipped the whisperer stays where it is.
        int waking = this.random.nextInt(count + 1);
        for (int i = 0; i <= count; i++) {
            double angle = centerAngle + i * Math.PI * 2 / (count + 1);
            double dist = 5.5 + this.random.nextDouble() * 3.5;
            Vec3 spot = groundAt(prey.position().add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist), prey.getY());
            if (spot == null) continue;
            if (i == waking) {
                teleportTo(spot.x, spot.y, spot.z);
                lookAt(prey, 360f, 360f);
                continue;
            }
            // Copies start at 1 health and share the prey; they bite, meaning they deal real
            // damage, only when the master is awake.
            EchoWhisperer echo = AosoEntities.ECHO_WHISPERER.get().create(level, EntitySpawnReason.EVENT);
            if (echo == null) continue;
            echo.entityData.set(DATA_ILLUSION, true);
            echo.master = getUUID();
            echo.prey = this.prey;
            echo.snapTo(spot.x, spot.y, spot.z, 0f, 0f);
            echo.lookAt(prey, 360f, 360f);
            echo.yBodyRot = echo.getYRot();
            echo.yHeadRot = echo.getYRot();
            echo.setHealth(1f);
            if (awake()) { echo.showAwake(); echo.biting = true; }
            level.addFreshEntity(echo);
            // The UUID is listed so that endSplit and splitTick can find the copy later; copies
            // that already popped stay listed until endSplit clears the list.
            this.copies.add(echo.getUUID());
            level.sendParticles(SMOKE, spot.x, spot.y + 1.4, spot.z, 20, 0.3, 0.8, 0.3, 0.01);
        }
    }

    /** Spawns an awake, biting copy facing the prey, unless the copy cap is reached. */
    @Nullable private EchoWhisperer spawnCopy(ServerLevel level, Vec3 spot, LivingEntity prey) {
        // The cap counts listed UUIDs, including copies that have already popped, until endSplit
        // clears the list.
        if (this.copies.size() >= MAX_COPIES) return null;
        EchoWhisperer echo = AosoEntities.ECHO_WHISPERER.get().create(level, EntitySpawnReason.EVENT);
        if (echo == null) return null;
        echo.entityData.set(DATA_ILLUSION, true);
        echo.master = getUUID();
        echo.prey = this.prey;
        echo.snapTo(spot.x, spot.y, spot.z, 0f, 0f);
        echo.lookAt(prey, 360f, 360f);
        echo.yBodyRot = echo.getYRot();
        echo.yHeadRot = echo.getYRot();
        echo.setHealth(1f);
        echo.showAwake();
        echo.biting = true;
        level.addFreshEntity(echo);
        this.copies.add(echo.getUUID());
        level.sendParticles(SMOKE, spot.x, spot.y + 1.4, spot.z, 24, 0.3, 0.9, 0.3, 0.02);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, spot.x, spot.y + 0.2, spot.z, 10, 0.4, 0.1, 0.4, 0.02);
        return echo;
    }

    // ---------------------------------------------------------------- awakening

    @Override protected boolean awakens() { return !isIllusion(); }
    /**
     * Stage count handed to awakenTick.
     */
    @Override protected int awakenTicks() { return 100; }

    /**
     * Stage 0 pops any copies. Every 20 stages there is a laugh and a shriek whose pitch rises by
     * stage/250: 0.6 at stage 0, 0.92 at stage 80.
     */
    @Override
    protected void awakenTick(int stage) {
        if (stage == 0) endSplit(false);
        if (stage % 20 == 0) {
            laugh();
            playSound(AosoSounds.ECHO_WHISPERER_SHRIEK.get(), 3f, 0.6f + stage / 250f);
        }
        if (stage == 30)
            playSound(AosoSounds.ECHO_WHISPERER_WHISPERS.get(), 4f, 0.5f);
        // Ink curls drawn in towards the whisperer.
        if (level() instanceof ServerLevel breach) {
            for (int i = 0; i < 6; i++) {
                // Ink spawns 1.5 to 6.5 blocks out on a random bearing; with a particle count of 0
                // the offset arguments act as a velocity, here pointing back towards the
                // whisperer.
                double a = this.random.nextDouble() * Math.PI * 2, r = 1.5 + this.random.nextDouble() * 5;
                breach.sendParticles(ParticleTypes.SQUID_INK, getX() + Math.cos(a) * r, getY() + 0.2,
                        getZ() + Math.sin(a) * r, 0, -Math.cos(a), 0.4, -Math.sin(a), 0.3);
            }
        }
        LivingEntity prey = preyEntity();
        // Stage 60 taunts the prey by name, but only if the prey resolves to a player.
        if (stage == 60 && prey instanceof Player player) say(0, "weak", player.getName().getString());
    }

    /**
     * The horde comes 20 ticks after awakening and the split after 120, which lasts 60 ticks with
     * the awake double decrement.
     */
    @Override
    protected void awakened() {
        setInvisible(false);
        setState(FIGHT);
        this.hordeCooldown = 20;
        this.splitCooldown = 120;
        laugh();
    }

    // ---------------------------------------------------------------- the horde
    // A ring of copies spawns around the prey and each lunges in on its own tick, while the
    // real whisperer teleports into a gap of the ring and strikes as well.

    /** Spawns the ring; copy i lunges at tick +22 + 2i. */
    void beginHorde(LivingEntity prey) {
        // Server only, since copies are spawned.
        if (!(level() instanceof ServerLevel level)) return;
        this.afterBlow = FIGHT;
        setState(HORDE);
        getNavigation().stop();
        // Next horde in 300 to 419 ticks.
        this.hordeCooldown = 300 + this.random.nextInt(120);
        laugh();
        playSound(AosoSounds.ECHO_WHISPERER_WHISPERS.get(), 3f, 0.7f);
        // Random starting bearing of the ring; copy i sits at a + i*60 degrees, 3.2 blocks from
        // the prey.
        double a = this.random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < HORDE_N; i++) {
            double ang = a + i * Math.PI * 2 / HORDE_N;
            Vec3 pos = groundAt(prey.position().add(Math.cos(ang) * 3.2, 0, Math.sin(ang) * 3.2), prey.getY());
            if (pos == null) continue;
            EchoWhisperer copy = spawnCopy(level, pos, prey);
            if (copy != null) {
                // hordeAt counts in the copy's own tickCount, so copy i lunges 22 + 2i ticks after
                // spawning; copy 5 lunges 32 ticks in.
                copy.hordeAt = copy.tickCount + 22 + i * 2;
                this.poise().glint(pos.add(0, 2.2, 0), true, 30);
            }
        }
        // The real whisperer takes the spot halfway between two copies.
        Vec3 spot = groundAt(prey.position().add(Math.cos(a + Math.PI / HORDE_N) * 3.2, 0, Math.sin(a + Math.PI / HORDE_N) * 3.2), prey.getY());
        // The whisperer teleports only if ground is found; otherwise it attacks from where it
        // stands.
        if (spot != null) { smokeBurst(); teleportTo(spot.x, spot.y, spot.z); }
        faceNow(prey);
    }

    /**
     * Test hook that forces a move with the given player as prey; it returns false for unknown
     * names. "awaken" reveals the whisperer and calls hurt with its current health as the damage.
     */
    @Override
    public boolean debugMove(String move, Player by) {
        switch (move) {
            case "horde" -> beginHorde(by);
            case "split" -> startSplit(by);
            case "barrage" -> beginBarrage(by);
            case "awaken" -> { this.prey = by.getUUID(); setTarget(by); setInvisible(false);
                setState(FIGHT); this.entityData.set(DATA_REVEALED, true); this.revealTicks = 40;
                hurt(damageSources().playerAttack(by), getHealth()); }
            case "fight" -> { this.prey = by.getUUID(); setTarget(by); setInvisible(false); setState(FIGHT); }
            default -> { return false; }
        }
        return true;
    }

    /**
     * -1 on everything except horde copies; illusionTick and hurtServer both read a value of 0 or
     * more as "this is a horde copy".
     */
    private int hordeAt = -1;

    /**
     * The real whisperer's side of the horde: it aims until tick 22, glints and sweeps at 26, in
     * step with the copies' lunges at 22 + 2i, and ends at HORDE_TICKS.
     */
    private void hordeTick(@Nullable LivingEntity prey) {
        int t = this.stateTicks;
        if (prey == null) { endHorde(); return; }
        if (t <= 22) faceNow(prey);
        if (t == 22) poise().glint(handPos(true), false, 0);
        if (t == 26) {
            playSound(AosoSounds.ECHO_WHISPERER_SHRIEK.get(), 2f, 1.3f);
            stride(0.45);
            if (sweep(2.8, 150, 1.3f, 0.8f)) this.lastStrikeAt = level().getGameTime();
        }
        if (t >= HORDE_TICKS) endHorde();
    }

    /**
     * Pops any listed copies and goes back to FIGHT; it is also the way out when the prey is lost.
     */
    private void endHorde() {
        endSplit(false);
        setState(FIGHT);
    }

    private void splitTick(@Nullable LivingEntity prey) {
        if (prey == null) return;
        if (this.stateTicks >= 300) {
            // Split timed out: dissolve the copies and restart the cooldown.
            endSplit(false);
            setState(FIGHT);
            // Next split in 220 to 299 ticks.
            this.splitCooldown = 220 + this.random.nextInt(80);
            return;
        }
        // Either the real whisperer blink-strikes or a random copy lunges.
        if (this.strikeCooldown == 0) {
            this.strikeCooldown = 24 + this.random.nextInt(16);
            if (this.random.nextFloat() < 0.65f) blinkStrike(prey);
            else if (!this.copies.isEmpty() && level() instanceof ServerLevel crowd
                    && crowd.getEntity(this.copies.get(this.random.nextInt(this.copies.size()))) instanceof EchoWhisperer copy)
                copy.fakeLunge(prey);
        }
    }

    /** Pops all copies. @param revealAfter also shriek, reveal and return to the fight. */
    void endSplit(boolean revealAfter) {
        // Only copies that still resolve are popped; the list is cleared either way.
        if (level() instanceof ServerLevel level) {
            for (UUID uuid : this.copies) if (level.getEntity(uuid) instanceof EchoWhisperer copy) copy.pop(false);
        }
        this.copies.clear();
        if (revealAfter) {
            playSound(AosoSounds.ECHO_WHISPERER_SHRIEK.get(), 3f, 1f);
            reveal(120); // ~6 s
            setState(FIGHT);
            // After a damaging hit in a split the next split waits 260 to 339 ticks.
            this.splitCooldown = 260 + this.random.nextInt(80);
        }
    }

    /**
     * Extends but never shortens the reveal: reveal(120) with 40 ticks left sets 120, with 150
     * left keeps 150.
     */
    private void reveal(int ticks) {
        this.revealTicks = Math.max(this.revealTicks, ticks);
        this.entityData.set(DATA_REVEALED, true);
        setGlowingTag(true);
    }

    // ---------------------------------------------------------------- illusions

    /** Copy tick: horde copies lunge once and pop; split copies watch the prey and reposition after a lunge. */
    private void illusionTick() {
        // Age counter for the 400-tick limit on split copies.
        this.life++;
        // Horde copies need a living master and a prey. They lunge on hordeAt, sweep 3 ticks later
        // and pop at hordeAt + 15.
        if (this.hordeAt >= 0) {
            EchoWhisperer horde = hordeMaster();
            LivingEntity prey = preyEntity();
            if (horde == null || prey == null) { pop(false); return; }
            getLookControl().setLookAt(prey, 60f, 60f);
            faceNow(prey);
            if (this.tickCount == this.hordeAt) {
                // Swing and a forward push sell the lunge; the damage comes from the sweep three
                // ticks later.
                swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                stride(0.5);
                playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 1f, 0.8f + this.random.nextFloat() * 0.3f);
            }
            if (this.tickCount == this.hordeAt + 3) sweep(2.6, 120, 0.6f, 0.4f);
            if (this.tickCount > this.hordeAt + 14) pop(false);
            return;
        }
        // Split copies pop when the master leaves the split, when they are older than 400 ticks,
        // or when the prey is gone.
        EchoWhisperer master = masterEntity();
        LivingEntity prey = preyEntity();
        if (master == null || this.life > 400 || prey == null) {
            pop(false);
            return;
        }
        getLookControl().setLookAt(prey, 30f, 30f);
        // After a lunge, step back out to 6.5 blocks from the prey.
        if (this.hideAt >= 0 && this.tickCount >= this.hideAt) {
            this.hideAt = -1;
            // Eight ticks after a lunge the copy moves to 6.5 blocks from the prey, along its
            // current horizontal direction away from it.
            Vec3 open = groundAt(prey.position().add(position().subtract(prey.position()).multiply(1, 0, 1).normalize().scale(6.5)), prey.getY());
            if (open != null) teleportTo(open.x, open.y, open.z);
        }
    }

    /**
     * Accepts any living master, whatever its state; hurtServer also uses it for split copies.
     */
    @Nullable
    private EchoWhisperer hordeMaster() {
        if (this.master == null || !(level() instanceof ServerLevel level)) return null;
        return level.getEntity(this.master) instanceof EchoWhisperer whisperer && whisperer.isAlive() ? whisperer : null;
    }

    /**
     * Rejects the master once it is neither in SPLIT nor striking with afterBlow set to SPLIT,
     * which makes split copies pop when the split ends.
     */
    @Nullable
    private EchoWhisperer masterEntity() {
        if (this.master == null || !(level() instanceof ServerLevel level)) return null;
        // Accepts the master only while it is in SPLIT or in a move that returns to SPLIT.
        return level.getEntity(this.master) instanceof EchoWhisperer whisperer
                && whisperer.isAlive() && (whisperer.getState() == SPLIT || whisperer.afterBlow == SPLIT) ? whisperer : null;
    }

    /** Copy's lunge: blink beside the prey and swing; only biting copies deal damage. */
    void fakeLunge(LivingEntity prey) {
        // Lands in the rear arc 1.6 blocks from the prey; if no ground is found the lunge is
        // skipped.
        Vec3 spot = besidePrey(prey, true);
        if (spot == null) return;
        smokeBurst();
        teleportTo(spot.x, spot.y, spot.z);
        lookAt(prey, 360f, 360f);
        swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 1f, 1.1f);
        if (this.biting) strike(prey, 0.6f, 0.3f);
        // illusionTick sends the copy back out 8 ticks after the lunge.
        this.hideAt = this.tickCount + 8;
    }

    /**
     * discard removes the copy at once, so there is no death sequence and no loot; shout adds the
     * pop sound.
     */
    void pop(boolean shout) {
        if (level() instanceof ServerLevel level) {
            level.sendParticles(SMOKE, getX(), getY(0.6), getZ(), 30, 0.3, 0.8, 0.3, 0.02);
            if (shout) playSound(AosoSounds.ECHO_WHISPERER_POP.get(), 1.5f, 0.9f + this.random.nextFloat() * 0.3f);
        }
        discard();
    }

    // ---------------------------------------------------------------- moves

    /** Appears behind the prey, strikes, then vanishes again 5 ticks later. */
    private void shadowStrike(LivingEntity prey) {
        Vec3 spot = besidePrey(prey, true);
        if (spot == null) return;
        teleportTo(spot.x, spot.y, spot.z);
        setInvisible(false);
        strikeNow(prey);
        this.hideAt = this.tickCount + 5;
    }

    /**
     * Goes invisible even without a prey, but only moves when there is one.
     */
    private void vanishAway() {
        LivingEntity prey = preyEntity();
        setInvisible(true);
        if (prey == null) return;
        // Eleven blocks from the prey along the current horizontal direction away from it.
        Vec3 away = prey.position().add(position().subtract(prey.position()).multiply(1, 0, 1).normalize().scale(11));
        Vec3 spot = groundAt(away, prey.getY());
        if (spot != null) teleportTo(spot.x, spot.y, spot.z);
    }

    /** Teleport beside the prey and go into the strike state; during a split, return afterwards. */
    void blinkStrike(LivingEntity prey) {
        // Captured before the teleport, so that endBlow can blink back here during a split.
        Vec3 from = position();
        Vec3 spot = besidePrey(prey, true);
        if (spot == null) return;
        smokeBurst();
        teleportTo(spot.x, spot.y, spot.z);
        faceNow(prey);
        playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 1.4f, 0.9f + this.random.nextFloat() * 0.2f);
        // From a split it will return to its old spot and to SPLIT; otherwise it goes back to
        // FIGHT without moving.
        this.afterBlow = getState() == SPLIT ? SPLIT : FIGHT;
        this.blowFrom = this.afterBlow == SPLIT ? from : null;
        // Saves the split's elapsed ticks before setState resets them.
        this.splitTicks = this.stateTicks;
        setState(STRIKE);
        this.strikeCooldown = Math.max(this.strikeCooldown, 20);
    }

    /**
     * Shared exit for every attack state: it may blink back, then resets afterBlow to FIGHT, so a
     * later attack started from FIGHT does not resume a split.
     */
    private void endBlow() {
        // Returns to the saved spot only if ground is still found there.
        if (this.afterBlow == SPLIT && this.blowFrom != null) {
            Vec3 spot = groundAt(this.blowFrom, this.blowFrom.y);
            if (spot != null) { smokeBurst(); teleportTo(spot.x, spot.y, spot.z); }
        }
        // Read before the reset below, which otherwise would lose the return state.
        byte next = this.afterBlow;
        this.afterBlow = FIGHT;
        this.blowFrom = null;
        // No copies left: don't go back into the split.
        setStateKeep(next == SPLIT && this.copies.isEmpty() ? FIGHT : next);
    }

    /** setState, but a resumed split keeps its elapsed time plus 60 ticks. */
    private void setStateKeep(byte state) {
        // The saved count is the split's stateTicks from when the blink strike began, so a split
        // at tick 100 resumes at 160 and moves closer to splitTick's 300-tick timeout.
        int t = this.splitTicks;
        setState(state);
        if (state == SPLIT) this.stateTicks = t + 60;
    }

    /** Hand position for glints, from the current yaw. */
    private Vec3 handPos(boolean main) {
        // Turns yaw into a forward vector (-sin, cos). At yaw 0 forward is +z, so the main hand
        // (side -0.6) sits at x - 0.6, z + 0.9, at a height of 2.1.
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double sx = -Mth.sin(yaw), sz = Mth.cos(yaw), side = main ? -0.6 : 0.6;
        return new Vec3(getX() + sx * 0.9 + sz * side, getY() + 2.1, getZ() + sz * 0.9 - sx * side);
    }

    /** Single strike: face the prey, glint, then one sweep at tick 8. */
    private void strikeTick(@Nullable LivingEntity prey) {
        // Aims only through tick 5, so the sweep at tick 8 can be sidestepped.
        int t = this.stateTicks;
        if (prey != null && t <= 5) faceNow(prey);
        if (t == 3) poise().glint(handPos(true), false, 0);
        if (t == 8) {
            playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 1f, 1.5f);
            // sweep returns true on a hit, which records the game time for the instinct window in
            // hurtServer.
            if (sweep(2.3, 130, 1f, 0.4f)) this.lastStrikeAt = level().getGameTime();
        }
        if (t >= STRIKE_TICKS) endBlow();
    }

    // ---------------------------------------------------------------- flurry

    /** Three quick sweeps followed by a heavier one. */
    void beginFlurry(LivingEntity prey) {
        faceNow(prey);
        this.afterBlow = FIGHT;
        setState(FLURRY);
        getNavigation().stop();
        // Shorter cooldown while enraged: 50 instead of 80 ticks.
        this.flurryCooldown = this.poise().enraged() ? 50 : 80;
    }

    private void flurryTick(@Nullable LivingEntity prey) {
        int t = this.stateTicks;
        // Re-aims only before the first sweep and between the third sweep and the finisher.
        if (prey != null && (t < 4 || (t > 12 && t < 16))) faceNow(prey);
        if (t == 2) poise().glint(handPos(true), false, 0);
        if (t == 5 || t == 9 || t == 13) { // three quick sweeps
            // Pitch rises with each sweep: 1.7 at tick 5, 1.78 at 9, 1.86 at 13.
            playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 0.7f, 1.6f + t * 0.02f);
            stride(0.18);
            if (sweep(2.4, 110, 0.6f, 0.15f)) this.lastStrikeAt = level().getGameTime();
        }
        if (t == 15) poise().glint(handPos(false), false, 0);
        if (t == 19) { // the heavy finisher
            playSound(AosoSounds.ECHO_WHISPERER_SHRIEK.get(), 0.8f, 1.4f);
            stride(0.35);
            if (sweep(2.7, 150, 1.4f, 1.0f)) this.lastStrikeAt = level().getGameTime();
        }
        if (t >= FLURRY_TICKS) endBlow();
    }

    // ---------------------------------------------------------------- barrage

    /** Three blink-and-sweep beats of 13 ticks each, alternating hands. */
    void beginBarrage(LivingEntity prey) {
        this.afterBlow = FIGHT;
        setState(BARRAGE);
        // Fixed cooldown; fightTick also needs enrage to offer the barrage.
        this.barrageCooldown = 220;
        laugh();
    }

    private void barrageTick(@Nullable LivingEntity prey) {
        if (prey == null) { endBlow(); return; }
        int t = this.stateTicks;
        // Within each 13-tick beat: blink at 0, glint at 3, sweep at 7. The beats start at t = 0,
        // 13 and 26.
        int beat = t % 13;
        if (t < 39) {
            if (beat == 0) {
                // The first blink lands anywhere around the prey, later ones only in the rear arc.
                Vec3 spot = besidePrey(prey, t != 0);
                if (spot != null) { smokeBurst(); teleportTo(spot.x, spot.y, spot.z); }
                faceNow(prey);
                playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 1.2f, 1f + t * 0.01f);
            }
            if (beat <= 4) faceNow(prey);
            // t / 13 % 2 is 0 for beats 0 and 2, which glint the main hand, and 1 for beat 1,
            // which glints the off hand.
            if (beat == 3) poise().glint(handPos(t / 13 % 2 == 0), false, 0); // alternating hands
            if (beat == 7 && sweep(2.4, 140, 0.9f, 0.5f)) this.lastStrikeAt = level().getGameTime();
        }
        if (t >= BARRAGE_TICKS) endBlow();
    }

    // ---------------------------------------------------------------- pulse

    /** Area blast: damage, darkness, nausea and knockback to everything within 7 blocks. */
    void beginPulse() {
        // Ground-locked wind-up: navigation stops, and pulseTick applies everything at tick 14.
        this.afterBlow = FIGHT;
        setState(PULSE);
        getNavigation().stop();
        this.pulseCooldown = 240;
        this.poise().glint(getEyePosition().add(0, 0.3, 0), true, 18);
        playSound(AosoSounds.ECHO_WHISPERER_WHISPERS.get(), 2.5f, 0.6f);
    }

    private void pulseTick(@Nullable LivingEntity prey) {
        // The blast lands once, at stateTicks 14, and only on the server.
        if (this.stateTicks == 14 && level() instanceof ServerLevel level) {
            playSound(AosoSounds.ECHO_WHISPERER_SHRIEK.get(), 3f, 0.7f);
            Vec3 origin = getEyePosition();
            // 48 particles on a horizontal ring; a count of 0 turns the cos/sin offsets into an
            // outward velocity at speed 0.5.
            for (int i = 0; i < 48; i++) {
                double ang = i / 48.0 * Math.PI * 2;
                level.sendParticles(SMOKE, origin.x, origin.y, origin.z, 0, Math.cos(ang), 0, Math.sin(ang), 0.5);
            }
            // The box is inflated by 7 and then filtered by real distance below; other whisperers,
            // copies included, are excluded.
            for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(7), e -> e != this && e.isAlive() && !(e instanceof EchoWhisperer))) {
                // Creative and spectator players are skipped as well.
                if (victim instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
                if (victim.distanceTo(this) > 7.0f) continue;
                victim.hurt(damageSources().indirectMagic(this, this), 4.0f);
                victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), this);
                victim.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 140, 0), this);
                Vec3 out = victim.position().subtract(position()).multiply(1, 0, 1);
                // A victim standing exactly at the centre is pushed along +x instead of
                // normalizing a zero vector.
                Vec3 dir = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
                // 1.4 blocks per tick of horizontal push plus a 0.45 lift, replacing any velocity
                // the victim had.
                victim.setDeltaMovement(dir.x * 1.4, 0.45, dir.z * 1.4);
                // syncVelocity makes the server send the new velocity to the client.
                victim.syncVelocity = true;
            }
        }
        if (this.stateTicks >= PULSE_TICKS) endBlow();
    }

    // ---------------------------------------------------------------- spacing

    /** A forward push in the facing direction. */
    private void stride(double strength) {
        Vec3 look = Vec3.directionFromRotation(0, getYRot());
        setDeltaMovement(getDeltaMovement().add(look.x * strength, 0, look.z * strength));
        // syncVelocity makes the server send the push to the client.
        this.syncVelocity = true;
    }

    /** Cancels any running attack; at slots 1 or 2 also ends the split and becomes visible. */
    @Override public void onReel(int slots) {
        // An interrupted attack drops its return point, so endBlow will not blink back afterwards.
        byte s = getState();
        if (s == STRIKE || s == FLURRY || s == BARRAGE || s == PULSE) {
            this.blowFrom = null;
            // Goes back to SPLIT only while copies remain listed.
            setState(copies.isEmpty() ? FIGHT : SPLIT);
        }
        if (slots == 1 || slots == 2) {
            endSplit(false);
            if (getState() == SPLIT) setState(FIGHT);
            setInvisible(false);
        }
    }

    /**
     * Only the real whisperer may rage, and only in FIGHT or SPLIT.
     */
    @Override
    public boolean mayRage() {
        byte s = getState();
        return super.mayRage() && !isIllusion() && (s == FIGHT || s == SPLIT);
    }

    @Override
    protected boolean mayStrike(LivingEntity target) {
        // Never hit other whisperers or copies.
        return super.mayStrike(target)
                && !(target instanceof EchoWhisperer);
    }

    /** Client: time into the current state, in seconds. */
    public float stateTime(float partial) { return (this.clientStateTicks + partial) / 20f; }

    /**
     * Direct attack used by the shadow strikes: it snaps body and head to the prey and swings in
     * the same tick.
     */
    void strikeNow(LivingEntity prey) {
        lookAt(prey, 360f, 360f);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 1.4f, 0.9f + this.random.nextFloat() * 0.2f);
        if (Dmg.attack(this, prey)) this.lastStrikeAt = level().getGameTime();
        // Keeps at least 20 ticks before the next strike, even when the attack does not land.
        this.strikeCooldown = Math.max(this.strikeCooldown, 20);
    }

    /** A spot 1.6 blocks from the prey; halfCircle restricts it to the half behind the prey. */
    @Nullable
    private Vec3 besidePrey(LivingEntity prey, boolean halfCircle) {
        // The offset (-sin, cos) of the prey's yaw points where the prey faces; adding pi times
        // 0.55..1.45 picks a point in the rear arc, about 99 to 261 degrees off its facing.
        float base = prey.getYRot() * Mth.DEG_TO_RAD;
        for (int i = 0; i < 6; i++) {
            // Up to six random angles; null only if every try fails to find ground.
            double angle = base + (halfCircle ? Math.PI * (0.55 + this.random.nextDouble() * 0.9) : this.random.nextDouble() * Math.PI * 2);
            Vec3 spot = groundAt(new Vec3(prey.getX() - Math.sin(angle) * 1.6, prey.getY(), prey.getZ() + Math.cos(angle) * 1.6), prey.getY());
            if (spot != null) return spot;
        }
        return null;
    }

    /** Finds standing room (solid block with three air blocks above) near hintY in the column. */
    @Nullable
    private Vec3 groundAt(Vec3 anchor, double hintY) {
        int x = Mth.floor(anchor.x);
        int z = Mth.floor(anchor.z);
        // Starts one above the top probe because the loop steps down before each check.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, Mth.floor(hintY) + 3, z);
        // With hintY 64 this checks y = 66 down to 59 and returns the first solid block with three
        // air blocks above it.
        for (int i = 0; i < 8; i++) {
            pos.setY(pos.getY() - 1);
            if (!level().getBlockState(pos).isAir()
                    && level().getBlockState(pos.above()).isAir()
                    && level().getBlockState(pos.above(2)).isAir()
                    && level().getBlockState(pos.above(3)).isAir()) {
                // Stands on top of the found block, centred in its column.
                return new Vec3(x + 0.5, pos.getY() + 1, z + 0.5);
            }
        }
        // Fall back to the surface height if it is close enough.
        int surface = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The heightmap fallback is used only within 6 blocks of hintY; otherwise null, and
        // callers skip the move.
        return Math.abs(surface - hintY) < 6 ? new Vec3(x + 0.5, surface, z + 0.5) : null;
    }

    // ---------------------------------------------------------------- focus & reading

    /** Counts up while the prey looks straight at us within 24 blocks, decays otherwise. */
    private void trackFocus(LivingEntity prey) {
        // The stare counts up by 1 and decays by 2, so 8 net ticks of staring arm the dodge in
        // hurtServer.
        Vec3 look = prey.getViewVector(1.0f);
        Vec3 toMe = getEyePosition().subtract(prey.getEyePosition());
        double dist = toMe.length();
        // A cosine above 0.975 means the prey's view is within about 12.8 degrees of our eyes;
        // while invisible it never counts.
        boolean staring = dist < 24 && !isInvisible()
                && look.dot(toMe.scale(1.0 / dist)) > 0.975;
        this.focusTicks = staring ? this.focusTicks + 1 : Math.max(0, this.focusTicks - 2);
    }

    /** Sets the synced reading timer. */
    private void read() { this.entityData.set(DATA_READING, 30); }

    // ---------------------------------------------------------------- damage

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        // The client never applies damage here.
        if (level().isClientSide()) return false;
        // Copies never take damage: a hit with a source entity pops them, and any other hit is
        // ignored.
        if (isIllusion()) {
            // Any hit with a source pops a copy; during a split, biting copies may first
            // spawn two replacements around the prey.
            if (source.getEntity() != null || source.getDirectEntity() != null) {
                EchoWhisperer master = hordeMaster();
                // Replacements need a biting split copy whose master is in SPLIT, plus a 60% roll;
                // the master's spawnCopy still applies its copy cap.
                if (this.biting && this.hordeAt < 0 && master != null && master.getState() == SPLIT
                        && level() instanceof ServerLevel level && this.random.nextFloat() < 0.6f) {
                    LivingEntity prey = preyEntity();
                    if (prey != null) {
                        for (int k = 0; k < 2; k++) {
                            double a = this.random.nextDouble() * Math.PI * 2;
                            Vec3 spot = master.groundAt(prey.position().add(Math.cos(a) * 6, 0, Math.sin(a) * 6), prey.getY());
                            if (spot != null) master.spawnCopy(level, spot, prey);
                        }
                        master.laugh();
                    }
                }
                pop(true);
            }
            // Returning false reports that no damage was dealt, popped or not.
            return false;
        }
        // Damage that bypasses invulnerability skips all of the dodge and form logic.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(serverLevel, source, amount);
        // Immune while forming or in the intro.
        if (getState() == FORMING || inIntro()) return false;
        Entity cause = source.getEntity();
        // Hitting it while idle or hidden makes it form instead of taking damage.
        if (getState() == IDLE && cause instanceof Player found && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(found)) {
            this.prey = found.getUUID();
            setTarget(found);
            startForming(found);
            return false;
        }
        // Any player's hit while hidden forces it to form; the prey stays the same.
        if (getState() == HIDDEN && cause instanceof Player seeker) { startForming(seeker); return false; }
        if (cause instanceof Player player && !isRevealed()) {
            // Direct or own-projectile hits while the player stares at it may be dodged,
            // unless they land within a second of its own strike.
            boolean eyed = source.getDirectEntity() == player
                    || source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile shot
                    && shot.getOwner() == player;
            // Instinct: the hit comes within 20 ticks (one second) of its own landed hit.
            boolean instinct = level().getGameTime() - this.lastStrikeAt <= 20;
            // Only while fighting and stared at for 8 net ticks.
            boolean asleep = getState() == FIGHT && this.focusTicks >= 8;
            // Dodges 85% of the time when all three conditions hold.
            if (eyed && !instinct && asleep && random.nextFloat() < 0.85f) {
                dodge(player);
                return false;
            }
            // The instinct remark is said once per whisperer, ten ticks later.
            if (instinct && !this.saidInstinct) { this.saidInstinct = true; say(10, "instinct", null); }
        }
        // Revealed hits deal 1.5 times the damage, so 10 becomes 15.
        boolean damaged = super.hurtServer(serverLevel, source, isRevealed() ? amount * 1.5f : amount);
        if (damaged) {
            // A damaging hit during a split ends it and reveals the whisperer for 120 ticks;
            // outside a split, a hit while revealed adds 10 ticks, up to 160.
            if (getState() == SPLIT) endSplit(true);
            else if (isRevealed()) this.revealTicks = Math.min(160, this.revealTicks + 10);
            // Whoever hurts it becomes the prey.
            if (source.getEntity() instanceof Player player && !player.getUUID().equals(prey)) this.prey = player.getUUID();
        }
        return damaged;
    }

    /** Blinks 4.5-6.5 blocks away from the player and taunts. */
    private void dodge(Player player) {
        // Picks a rear-arc spot, then pushes it out along the same direction to 4.5..6.5 blocks.
        // If either ground lookup fails it does not move, but still smokes and taunts.
        Vec3 spot = besidePrey(player, true);
        if (spot != null) spot = groundAt(player.position().add(spot.subtract(player.position()).normalize().scale(4.5 + this.random.nextDouble() * 2)), player.getY());
        smokeBurst();
        if (spot != null) teleportTo(spot.x, spot.y, spot.z);
        lookAt(player, 360f, 360f);
        read();
        playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 1.4f, 1.2f);
        this.focusTicks = 0;
        // At most one dodge taunt per 60 ticks.
        if (this.tickCount - this.lastDodgeLine > 60) {
            this.lastDodgeLine = this.tickCount;
            say(0, DODGE[this.random.nextInt(DODGE.length)], player.getName().getString());
        }
    }

    // ---------------------------------------------------------------- lines & chat

    /**
     * Chat hook: every living, non-illusion whisperer within 48 blocks of the speaker echoes
     * the message, on the server thread.
     */
    public static void onChat(ServerChatEvent event) {
        ServerPlayer speaker = event.getPlayer();
        String message = event.getRawText();
        // The raw text is captured on the calling thread and the entity scan is handed to the
        // server thread through execute.
        speaker.getServer().execute(() -> {
            for (EchoWhisperer whisperer : speaker.level().getEntitiesOfClass(EchoWhisperer.class,
                    speaker.getBoundingBox().inflate(48), w -> w.isAlive() && !w.isIllusion())) {
                whisperer.echo(message);
            }
        });
    }

    public void echo(String message) {
        String said = message.strip();
        // Blank messages and copies produce no echo.
        if (said.isEmpty() || isIllusion()) return;
        // Three delayed echoes: the whole message, its second half, then its last word.
        String[] words = said.split("\\s+");
        // "where are you now" has four words: the range from index 2 gives "you now", and the last
        // word is "now". A one-word message yields that word three times.
        String fragment = String.join(" ", java.util.Arrays.copyOfRange(words, words.length / 2, words.length));
        String ruin = words[words.length - 1];
        // Echoes are style 2 with an empty key and the text in arg, sent 25, 55 and 95 ticks
        // later.
        lines.add(new Line(level().getGameTime() + 25, "", "…" + said + "…", 2));
        lines.add(new Line(level().getGameTime() + 55, "", "…" + fragment + "…", 2));
        lines.add(new Line(level().getGameTime() + 95, "", "…" + ruin + "…", 2));
        // The first echo outside idle is followed by a voice line.
        if (!this.echoedOnce && getState() != IDLE) {
            // Once per whisperer and not saved; the voice line comes 125 ticks later, after the
            // last echo.
            this.echoedOnce = true;
            say(125, "how", null);
        }
    }

    private void say(int delay, String key, @Nullable String arg) {
        // Voice lines are style 1 keys under the voice prefix; each also starts the reading timer
        // at once, even when delayed.
        this.lines.add(new Line(level().getGameTime() + delay, "aoso.echo_whisperer.voice." + key, arg, 1));
        read();
    }

    private void deliverLines() {
        // Removing through the iterator lets due lines be dropped during the scan, while later
        // ones stay queued.
        long now = level().getGameTime();
        Iterator<Line> iterator = this.lines.iterator();
        while (iterator.hasNext()) {
            Line line = iterator.next();
            // A line is due once its game time is at or before now.
            if (line.at() > now) continue;
            iterator.remove();
            // Echoes become literal dark gray italics; voice lines become translatable text with
            // the optional argument, in dark green italics.
            MutableComponent text = line.style() == 2
                    ? Component.literal(line.arg()).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
                    : (line.arg() != null ? Component.translatable(line.key(), line.arg())
                            : Component.translatable(line.key()))
                            .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC);
            // Echoes reach every player within 48 blocks; voice lines only the prey.
            if (line.style() == 2) {
                // Echoes reach every player in the level within 48 blocks, prey or not.
                for (net.minecraft.world.entity.player.Player near : level().players())
                    if (near.distanceToSqr(this) < 48 * 48) near.sendSystemMessage(text);
                continue;
            }
            // A due voice line with no current prey is dropped, since it was already removed
            // above.
            if (preyEntity() instanceof Player player) {
                player.sendSystemMessage(text);
                // Only server players hear the whisper notification sound.
                if (player instanceof ServerPlayer ps) ps.playNotifySound(AosoSounds.ECHO_WHISPERER_WHISPERS.get(), SoundSource.HOSTILE, 0.7f, 1f);
            }
        }
    }

    private void laugh() {
        // The entity event starts laughTicks on clients; the sound plays for everyone nearby.
        level().broadcastEntityEvent(this, EVENT_LAUGH);
        playSound(AosoSounds.ECHO_WHISPERER_LAUGH.get(), 2f, 1f);
    }

    private void smokeBurst() {
        if (level() instanceof ServerLevel level) {
            level.sendParticles(SMOKE, getX(), getY(0.5), getZ(), 30, 0.35, 0.9, 0.35, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.5), getZ(), 8, 0.3, 0.6, 0.3, 0.01);
        }
    }

    // ---------------------------------------------------------------- events, death

    @Override
    public void handleEntityEvent(byte id) {
        // Any other id is left to the superclass.
        if (id == EVENT_LAUGH) this.laughTicks = 30;
        else super.handleEntityEvent(id);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        // The superclass handles its own keys first.
        super.onSyncedDataUpdated(accessor);
        // Restart the client state clock whenever the state changes.
        if (DATA_STATE.equals(accessor)) this.clientStateTicks = 0;
    }

    @Override
    public void die(DamageSource source) {
        // Copies pop and pending lines are dropped for both kinds before the superclass handles
        // death.
        endSplit(false);
        this.lines.clear();
        this.suffocateTicks = 0;
        setInvisible(false);
        super.die(source);
        // Copies stop here, so only the real whisperer notifies the altar, clears the bar and
        // awards the advancement.
        if (isIllusion()) return;
        if (level() instanceof ServerLevel sealed) com.torrolor.saga.block.SealAltarBlockEntity.bossDied(sealed, this);
        this.bossBar.setProgress(0);
        this.bossBar.clear();
        // Only when the killer is a server player.
        if (source.getEntity() instanceof ServerPlayer player) award(player, "korz/defeated_the_echo_whisperer");
    }

    /** Death sequence: copies vanish after 8 ticks; the real one shows a ring of six smoke
     *  points that pop one by one, laughs three times and ends in a shriek. */
    @Override
    protected void deathTick(int ticks) {
        // Copies leave after 8 ticks with a burst; isRemoved guards against removing them twice.
        if (isIllusion()) {
            if (ticks >= 8 && level() instanceof ServerLevel fake && !isRemoved()) {
                fake.sendParticles(SMOKE, getX(), getY(0.5), getZ(), 40, 0.4, 1.2, 0.4, 0.05);
                remove(RemovalReason.KILLED);
            }
            return;
        }
        if (level() instanceof ServerLevel level) {
            // At tick 22 all six ring points appear together, followed by one blink sound.
            if (ticks == 22) { // the ring appears
                for (int i = 0; i < RING; i++) {
                    double a = ringAngle(i) * Mth.DEG_TO_RAD;
                    // Offsets passed to cinePoint: i = 0 at 30 degrees gives x = 0.5 * 3.3 = 1.65
                    // and z ≈ 0.866 * 3.3 ≈ 2.86.
                    Vec3 at = cinePoint(Math.sin(a) * RING_RADIUS, 0, Math.cos(a) * RING_RADIUS);
                    level.sendParticles(SMOKE, at.x, at.y + 1.4, at.z, 25, 0.3, 0.8, 0.3, 0.01);
                }
                playSound(AosoSounds.ECHO_WHISPERER_BLINK.get(), 2f, 0.8f);
            }
            // Three laughs, rising in pitch.
            if (ticks == 24 || ticks == 48 || ticks == 72)
                playSound(AosoSounds.ECHO_WHISPERER_LAUGH.get(), 2.5f, 0.85f + ticks / 240f);
            // Pops follow ringPop's order: index 1 at tick 110, then 3 at 116, 5 at 122, 0 at 128,
            // 2 at 134 and 4 at 140.
            for (int i = 0; i < RING; i++) {
                // Exact tick match, so each point pops once; the pop pitch rises with the index,
                // not with the pop order.
                if (ticks == Math.round(ringPop(i) * 20f)) {
                    double a = ringAngle(i) * Mth.DEG_TO_RAD;
                    Vec3 at = cinePoint(Math.sin(a) * RING_RADIUS, 0, Math.cos(a) * RING_RADIUS);
                    level.sendParticles(SMOKE, at.x, at.y + 1.4, at.z, 35, 0.35, 0.9, 0.35, 0.03);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.4, at.z, 6, 0.3, 0.7, 0.3, 0.01);
                    level().playSound(null, at.x, at.y + 1.4, at.z, AosoSounds.ECHO_WHISPERER_POP.get(),
                            SoundSource.HOSTILE, 1.8f, 0.8f + i * 0.07f);
                }
            }
            // A low whisper ten ticks before the final shriek.
            if (ticks == 150)
                playSound(AosoSounds.ECHO_WHISPERER_WHISPERS.get(), 3f, 0.6f);
            // The final shriek and the large burst at tick 160 (8 s).
            if (ticks == 160) {
                playSound(AosoSounds.ECHO_WHISPERER_SHRIEK.get(), 3f, 0.7f);
                level.sendParticles(SMOKE, getX(), getY(0.5), getZ(), 90, 0.4, 1.4, 0.4, 0.06);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.6), getZ(), 25, 0.3, 1.0, 0.3, 0.05);
            }
            return;
        }
        // On the client, 8 to 9.2 s covers ticks 160..183, starting with the server's shriek at
        // tick 160.
        float sec = ticks / 20f;
        if (sec >= 8.0f && sec < 9.2f) { // client: rising smoke between 8 and 9.2 s
            for (int i = 0; i < 10; i++)
                level().addParticle(SMOKE, getRandomX(0.6), getY() + this.random.nextDouble() * 3.5,
                        getRandomZ(0.6), 0.0, 0.25 + this.random.nextDouble() * 0.2, 0.0);
        }
    }

    /**
     * Copies drop nothing.
     */
    @Override
    protected boolean shouldDropLoot() { return !isIllusion(); }

    /**
     * Copies are never written to disk, so a reload leaves only the real whisperer.
     */
    @Override
    public boolean shouldBeSaved() { return !isIllusion() && super.shouldBeSaved(); }

    private static void award(ServerPlayer player, String path) {
        // An advancement id that does not exist is ignored.
        AdvancementHolder adv = player.getServer().getAdvancements().get(Aoso.id(path));
        if (adv == null) return;
        // Granting every remaining criterion completes the advancement, whatever its criteria are.
        for (String rest : player.getAdvancements().getOrStartProgress(adv).getRemainingCriteria()) {
            player.getAdvancements().award(adv, rest);
        }
    }

    // ---------------------------------------------------------------- bars, saving

    private void updateBossBar() {
        // Hidden for copies, during the intro, and in every state other than FIGHT and SPLIT,
        // including attacks.
        this.bossBar.update(!isIllusion() && !inIntro() && (getState() == FIGHT || getState() == SPLIT));
    }

    /**
     * Players who stop seeing the entity are taken off the bar.
     */
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossBar.remove(player); }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Server only; the client has no bar players to clear.
        if (!level().isClientSide()) this.bossBar.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        // The bar is cleared for copies and the real whisperer alike.
        this.bossBar.clear();
        // Only the real whisperer pops its listed copies on removal.
        if (!level().isClientSide() && !isIllusion()) endSplit(false);
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        this.bossBar.setName(getDisplayName());
    }

    @Override
    public int getTeamColor() {
        // Fallback colour when there is no team; it is used for the glowing outline while
        // revealed.
        return getTeam() == null ? 0x7CFF5A : super.getTeamColor();
    }

    /**
     * Copies do not count as persistent; the real whisperer does.
     */
    public boolean requiresCustomPersistence() { return !isIllusion(); }
    /**
     * Never despawns for distance, copy or not.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Home goes into a separate compound written through Nbt.write; prey, copies, cooldowns
        // and state are not written here.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        if (this.home != null) tag.put("Home", NbtUtils.writeBlockPos(this.home));
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // Reads the compound that addAdditionalSaveData wrote; a missing "Home" keeps the current
        // value.
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        NbtUtils.readBlockPos(tag, "Home").ifPresent(p -> this.home = p);
        // A whisperer saved while invisible reappears visible after loading.
        setInvisible(false);
        // The bar title is restored from a saved custom name.
        if (hasCustomName()) this.bossBar.setName(getDisplayName());
        // Raise the base max health of older saves to the current value.
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getBaseValue() < MAX_HEALTH) hp.setBaseValue(MAX_HEALTH);
    }

    // ---------------------------------------------------------------- sound

    @Override
    protected SoundEvent getAmbientSound() {
        // Whispers while invisible and laughs while visible, every 200 ticks at most.
        return isInvisible() ? AosoSounds.ECHO_WHISPERER_WHISPERS.get() : AosoSounds.ECHO_WHISPERER_LAUGH.get();
    }

    @Override
    public int getAmbientSoundInterval() { return 200; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.ECHO_WHISPERER_SHRIEK.get(); }

    @Override
    protected SoundEvent getDeathSound() { return AosoSounds.ECHO_WHISPERER_SHRIEK.get(); }

    @Override
    protected float getSoundVolume() { return 1.5f; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Silent footsteps.
    }

    @Override
    public net.minecraft.sounds.SoundEvent presence() {
        return AosoSounds.KORZ_PRESENCE_WHISPER.get();
    }
}
