/*
 * Runs a boss mob that hunts one prey at a time. On the server, aiStep drives a byte state
 * machine: it lowers cooldowns, resolves the prey, runs the current state's tick method, and then
 * lands any pending slash or lunge. On the client, aiStep only advances animation counters and
 * spawns local particles. Three synced values (state, eye wound count, spray yaw relative to the
 * body) and three entity events carry what the renderer needs. hurtServer scales each hit by
 * whether it struck the eye and can force the REEL state. Death plays a timed cinematic through
 * deathTick, and save data keeps home, wounds, call-up flags and remembered players.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoEntities;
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
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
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
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Thalaghor extends AosoBoss {

    /**
     * Two blood-red dust settings, at particle scale 1.6 and 2.2, visible to the rest of the
     * package.
     */
    static final DustParticleOptions BLOOD = new DustParticleOptions(Nbt.rgb(new Vector3f(0.60f, 0.03f, 0.05f)), 1.6f);
    static final DustParticleOptions DARK_BLOOD = new DustParticleOptions(Nbt.rgb(new Vector3f(0.32f, 0.01f, 0.03f)), 2.2f);

    // --- States ---
    public static final byte IDLE = 0;
    /**
     * State ids are stored as a byte in DATA_STATE, with IDLE as the default; every state above
     * HUNT counts as busy in busy().
     */
    public static final byte HUNT = 1;
    public static final byte SPRAY = 2;   // Blood Spray — flooding barrage
    public static final byte RITUAL = 3;  // Call the Flock (humans only)
    /**
     * Entered from hurtServer on an eye hit during SPRAY or on every tenth wound; the REEL branch
     * of aiStep leaves it once stateTicks reaches 56.
     */
    public static final byte REEL = 4;
    public static final byte REND = 5;
    public static final byte WHIRL = 6;
    public static final byte IMPALE = 7;

    // --- Thresholds ---
    public static final double MAX_HEALTH = 1050.0;

    /**
     * Serves both as the follow-range attribute and as the radius of the idle player scan.
     */
    public static final double SIGHT = 100.0;
    /**
     * sprayTick ends the spray when stateTicks reaches this, but blobs are only thrown from tick 6
     * to tick 38.
     */
    public static final int SPRAY_TICKS = 44;     // 2.2 s
    /**
     * Victims are held for this many ticks, and then ritualTick twists them all at once.
     */
    public static final int RITUAL_TICKS = 34;
    /**
     * The cuts land at ticks 7, 15 and 25, and rendTick returns to HUNT at this value.
     */
    public static final int REND_TICKS = 34;      // 1.7 s — the combo: three slashes
    /**
     * Spinning strikes only run from tick 14 to WHIRL_TICKS - 8, which is 38.
     */
    public static final int WHIRL_TICKS = 46;     // 2.3 s — it turns in circles and the room pays
    /**
     * Spikes erupt on even ticks from 18 to 36; the remaining ticks are recovery.
     */
    public static final int IMPALE_TICKS = 44;    // 2.2 s

    /**
     * Client animation lengths only; the server lands its hits through slashTimer and lungeTimer,
     * which are shorter.
     */
    public static final int SLASH_TICKS = 16;   // Claw Slash — 0.8 s
    public static final int LUNGE_TICKS = 22;   // Rend Lunge — 1.1 s
    public static final int INTRO_TICKS = 220;  // ~11 s

    /**
     * Death effects are scheduled by age in deathTick, with the last server event at age 110 and
     * client dust up to 9 s (age 180).
     */
    public static final int DEATH_TICKS = 200;
    /**
     * Broadcast by huntTick and decoded in handleEntityEvent; any other id passes on to the
     * superclass.
     */
    private static final byte EVENT_SLASH_R = 60;
    private static final byte EVENT_SLASH_L = 61;
    private static final byte EVENT_LUNGE = 62;

    // Move ids offered to the chooser
    private static final int M_WHIRL = 1;
    /**
     * The ids only need to be distinct. M_SLASH has no case of its own in huntTick's switch, so it
     * is served by the default branch.
     */
    private static final int M_IMPALE = 2;
    private static final int M_SPRAY = 3;
    private static final int M_REND = 4;
    private static final int M_LUNGE = 5;
    private static final int M_SLASH = 6;

    /**
     * Max health equals MAX_HEALTH, which matches the 1050 floor that readAdditionalSaveData
     * enforces; follow range uses SIGHT.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 15)
                .add(Attributes.ATTACK_KNOCKBACK, 0.8)
                .add(Attributes.FOLLOW_RANGE, SIGHT)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.STEP_HEIGHT, 1.5)
                .add(Attributes.SAFE_FALL_DISTANCE, 40);
    }

    // Synced data ──────────────────────────────────────────────────────────────────────────
    //
    //     IDLE        waiting at home, regenerating
    //     HUNT        chasing the prey and choosing moves
    //     SPRAY       floods the floor with a sweeping spray of blood (stationary barrage)
    //     RITUAL      blood threads hold the near humans still, then twist them into mutants

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(Thalaghor.class, EntityDataSerializers.BYTE);
    /**
     * Count of eye hits that went through, capped at 30 in hurtServer and saved as Wounds; each
     * multiple of ten forces a reel.
     */
    private static final EntityDataAccessor<Integer> DATA_WOUNDS =
            SynchedEntityData.defineId(Thalaghor.class, EntityDataSerializers.INT);
    /** Spray direction (degrees) relative to the body while spraying. */
    private static final EntityDataAccessor<Float> DATA_SPRAY_YAW =
            SynchedEntityData.defineId(Thalaghor.class, EntityDataSerializers.FLOAT);

    /**
     * Spawn block, set in finalizeSpawn or else on the first server tick, and saved as Home.
     */
    @Nullable
    BlockPos home;

    /**
     * UUID of the single hunted entity. It is turned back into an entity every tick through
     * preyEntity().
     */
    @Nullable
    private UUID prey;
    /**
     * Players he lost track of. Meeting one of them again skips the intro
     * and opens with the spray.
     */
    private final Set<UUID> remembered = new HashSet<>();

    // --- State machine ---
    private int stateTicks;
    // --- Cooldowns ---
    private int sprayCooldown = 80;
    /**
     * These starting values delay the first spray, ritual and lunge by 80, 60 and 40 ticks. aiStep
     * lowers them by cdStep() each tick, never below zero.
     */
    private int ritualCooldown = 60;
    private int lungeCooldown = 40;
    // --- Melee strike timers (clients learn of strikes through entity events) ---
    private int slashCooldown;
    /**
     * Countdowns to the moment a pending slash or lunge lands. huntTick sets them, aiStep
     * decrements them after the state switch, and onReel, a forced reel in hurtServer and die all
     * clear them.
     */
    private int slashTimer;
    private int lungeTimer;
    /**
     * 0 means the right arm and 1 the left. It is flipped before each slash and chooses both the
     * entity event and the side of the slash effect.
     */
    private int slashArm;

    // --- Spray aiming ---
    private float sprayFrom;
    /**
     * Absolute yaws the spray sweeps between, 38 degrees on either side of the line to the target.
     */
    private float sprayTo;
    /**
     * Landing point for the blobs. It starts at the target's feet and moves 8% of the way toward
     * the target each tick.
     */
    private Vec3 sprayAim = Vec3.ZERO;
    // --- Phase call-ups ---
    private boolean called70;
    /**
     * One-shot flags for the two call-ups in checkCall. They are saved, so a reload does not
     * summon the same wave again.
     */
    private boolean called35;
    /**
     * UUIDs captured when the ritual starts. Only these are held and twisted; anyone arriving
     * later is left alone.
     */
    private final List<UUID> ritualVictims = new ArrayList<>();
    // --- Client ---
    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.NOTCHED_10, true, true, 48);
    /**
     * Client-side count of ticks spent in the current synced state, reset whenever aiStep sees the
     * state change.
     */
    private int clientStateTicks;

    /**
     * Client countdowns set by entity events, running from SLASH_TICKS or LUNGE_TICKS down to
     * zero; getSlash and getLunge turn them into 0..1 progress.
     */
    private int clientSlash;

    private int clientSlashArm;
    private int clientLunge;
    /**
     * Advanced on the client every tick with the current synced state.
     */
    public final StateClock clock = new StateClock();

    public Thalaghor(EntityType<? extends Thalaghor> type, Level level) {
        super(type, level);
        this.xpReward = 80;
    }

    @Override protected String cinematic() { return "thalaghor"; }
    @Override protected int introTicks() { return INTRO_TICKS; }
    @Override protected int deathTicks() { return DEATH_TICKS; }
    @Override protected double introRange() { return 26; }

    // How far the body has sunk at a given second of the death cinematic.
    public static float sink(float t) { return 2.85f * ramp(t, 4.5f, 8.5f); }

    /**
     * Values the client saw on its previous tick. The state is kept to detect changes, and the
     * spray yaw is the start point for interpolation in getSprayYaw.
     */
    private byte lastClientState;
    private float lastSprayYaw;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults for a fresh entity: idle, no wounds, spray facing straight ahead.
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_WOUNDS, 0);
        builder.define(DATA_SPRAY_YAW, 0f);
    }

    // --- Goals ---

    @Override
    protected void registerGoals() {
        // FloatGoal at priority 0 runs ahead of the movement goal at priority 1, which keeps him
        // afloat in liquids.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new ThalaghorGoal(this));
    }

    // --- Spawn ---

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason spawnType, @Nullable SpawnGroupData spawnData) {
        // Set before super so home is present before any later spawn handling runs.
        home = blockPosition();
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    // --- State machine / synced data ---

    public byte getState() { return entityData.get(DATA_STATE); }

    public int getWounds() { return entityData.get(DATA_WOUNDS); }

    /**
     * Setting the current state again is ignored, so stateTicks keeps counting. A real change
     * resets it to zero, and every move timeline counts from that reset.
     */
    void setState(byte state) {
        if (getState() == state) return;
        entityData.set(DATA_STATE, state);
        stateTicks = 0;
    }

    /**
     * True during any state above HUNT or while a slash or lunge is pending. huntTick and mayRage
     * check it so a second move never starts on top of one in progress.
     */
    boolean busy() {
        byte s = getState();
        return s == SPRAY || s == RITUAL || s == REEL || s == REND || s == WHIRL || s == IMPALE
                || slashTimer > 0 || lungeTimer > 0;
    }

    Vec3 homeCenter() {
        // Falls back to the current block when home is unset, for example on the client, where
        // home is never assigned.
        return Vec3.atBottomCenterOf(home != null ? home : blockPosition());
    }

    @Nullable
    LivingEntity preyEntity() {
        // On the client this always returns null, because the lookup needs a ServerLevel. The
        // squared limit of 16000 is about 126 blocks.
        if (prey == null || !(level() instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(prey);
        if (e instanceof LivingEntity le && le.isAlive()
                && !(e instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
                && le.distanceToSqr(this) < 16000.0) return le;
        return null;
    }

    // --- Client-visible state ---

    public Vec3 eyeCenter() {
        // The third eye sits in front of the body; it drops lower while reeling.
        double y = getState() == REEL ? 2.55 : 3.15;
        // Unit vector along the body yaw. The eye point is 0.75 ahead and 3.15 up, or 0.9 ahead
        // and 2.55 up while reeling.
        Vec3 f = Vec3.directionFromRotation(0f, yBodyRot);
        return position().add(f.scale(getState() == REEL ? 0.9 : 0.75)).add(0, y, 0);
    }

    public int getClientStateTicks() { return clientStateTicks; }

    /**
     * Adds the partial tick so animations run smoothly between ticks.
     */
    public float getClientStateTicks(float pt) { return clientStateTicks + pt; }

    public float getSlash(float pt) {
        // Turns the countdown into 0..1 progress. Just after the event, clientSlash is 16 and
        // progress is 0; at clientSlash 8 with pt 0.5, progress is 1 - 7.5/16, about 0.53.
        return clientSlash > 0 ? Mth.clamp(1.0f - (clientSlash - pt) / SLASH_TICKS, 0, 1) : 0;
    }

    public int getSlashArm() { return clientSlashArm; }

    public float getLunge(float pt) {
        // Same mapping as getSlash over LUNGE_TICKS: a countdown of 11 with pt 0 gives 0.5.
        return clientLunge > 0 ? Mth.clamp(1.0f - (clientLunge - pt) / LUNGE_TICKS, 0, 1) : 0;
    }

    public float getSprayYaw(float pt) {
        // Blends from the last tick's synced value toward the current one; both are relative to
        // the body and already wrapped by the server.
        return Mth.lerp(pt, lastSprayYaw, entityData.get(DATA_SPRAY_YAW));
    }

    // --- Events ---

    @Override
    public void handleEntityEvent(byte id) {
        // Each event restarts the matching client countdown; the slash events also record which
        // arm swings.
        switch (id) {
            case EVENT_SLASH_R -> { clientSlash = SLASH_TICKS; clientSlashArm = 0; }
            case EVENT_SLASH_L -> { clientSlash = SLASH_TICKS; clientSlashArm = 1; }
            case EVENT_LUNGE -> clientLunge = LUNGE_TICKS;
            default -> super.handleEntityEvent(id);
        }
    }

    // --- Tick ---

    @Override
    public void aiStep() {
        super.aiStep();
        // Client branch: it only updates counters and spawns local particles, and returns before
        // any server logic.
        if (level().isClientSide()) {
            byte s = getState();
            // The state tick counter restarts on the tick the new state arrives, so it lags the
            // server's stateTicks by the sync delay.
            if (s != lastClientState) { lastClientState = s; clientStateTicks = 0; } else clientStateTicks++;
            clock.tick(s);
            if (clientSlash > 0) clientSlash--;
            if (clientLunge > 0) clientLunge--;
            // Stored after the countdowns so that the next frame interpolates from this tick's
            // value.
            lastSprayYaw = entityData.get(DATA_SPRAY_YAW);
            // Intro clock; each effect below is tied to a window on it.
            float cin = introTime(0);
            Vec3 mouth = cinePoint(0, 3.1, 0.9);
            // Floor cracks form around it, bleeding toward the mouth.
            if (cin >= 2.6f && cin < 5.0f && tickCount % 5 == 0) {
                Vec3 o = new Vec3(getRandomX(4), getY() + 0.05, getRandomZ(4));
                local(15, 3, o, o, 0.6f, 10, 0);
                local(10, 3, o.add(0, 0.3, 0), mouth, 0.05f, 12, 0);
            }
            // A growing blink at the mouth.
            if (cin >= 6.9f && cin < 7.6f && tickCount % 3 == 0)
                local(5, 3, mouth, mouth, 0.8f + (cin - 6.9f) * 1.6f, 8, 0);
            // The mouth opens: one scream burst, then a stream of embers along the facing.
            if (cin >= 7.6f && cin < 8.6f) {
                float hy = cineYaw() * Mth.DEG_TO_RAD;
                double fx = -Mth.sin(hy), fz = Mth.cos(hy);
                // The opening burst fires only once per entity instance, because introScreamed is
                // never reset.
                if (!introScreamed) {
                    introScreamed = true;
                    local(5, 3, mouth, mouth, 2.4f, 8, 0);
                    local(12, 3, mouth, new Vec3(cineYaw(), 0, 0), 11, 16, 0);
                    local(12, 3, mouth, new Vec3(cineYaw(), 0, 0), 7, 12, 0);
                    local(2, 3, new Vec3(getX(), getY() + 0.05, getZ()), new Vec3(0.8, 0.9, 0), 0.4f, 20, 0);
                }
                // Two particles every other tick. sp, up to ±0.25, offsets each one sideways along
                // (-fz, fx), which is perpendicular to the facing (fx, fz).
                if (tickCount % 2 == 0) for (int i = 0; i < 2; i++) {
                    double sp = (random.nextDouble() - 0.5) * 0.5;
                    local(7, 3, mouth, new Vec3(fx * 0.9 - fz * sp, 0.15 + random.nextDouble() * 0.2, fz * 0.9 + fx * sp), 0.55f, 80, 0);
                }
            }
            // An occasional drop falling from the body.
            if (random.nextInt(9) == 0) {
                // Runs on about one tick in nine, spawning a small slow-falling particle somewhere
                // along the body's height.
                local(7, 3,
                        new Vec3(getRandomX(0.8), getY(0.35 + random.nextDouble() * 0.55), getRandomZ(0.8)),
                        new Vec3((random.nextDouble() - 0.5) * 0.04, -0.05, (random.nextDouble() - 0.5) * 0.04), 0.16f, 40, 0);
            }
            return;
        }
        // A boss spawned without finalizeSpawn adopts its first server position as home.
        if (home == null) home = blockPosition();
        // During the intro, death or a reel, only the boss bar updates; cooldowns, stateTicks and
        // strike timers all pause.
        if (inIntro() || isDeadOrDying()) { updateBossBar(); return; }
        if (reeling()) { updateBossBar(); return; }
        stateTicks++;
        // Each cooldown drops by the same step and is clamped at zero; with a step of 1, a
        // cooldown of 80 reaches zero after 80 ticks.
        int step = cdStep();
        if (rendCooldown > 0) rendCooldown = Math.max(0, rendCooldown - step);
        if (whirlCooldown > 0) whirlCooldown = Math.max(0, whirlCooldown - step);
        if (impaleCooldown > 0) impaleCooldown = Math.max(0, impaleCooldown - step);
        if (sprayCooldown > 0) sprayCooldown = Math.max(0, sprayCooldown - step);
        if (ritualCooldown > 0) ritualCooldown = Math.max(0, ritualCooldown - step);
        if (lungeCooldown > 0) lungeCooldown = Math.max(0, lungeCooldown - step);
        if (slashCooldown > 0) slashCooldown = Math.max(0, slashCooldown - step);

        LivingEntity target = preyEntity();
        // A prey UUID that no longer resolves (gone, dead, creative, spectating or too far) is
        // remembered and dropped.
        if (target == null && prey != null) lose();
        switch (getState()) {
            case IDLE -> {
                // Scans for a player every 10 ticks. The IDLE branch also heals 3 health every 20
                // ticks, about 350 s from empty to full.
                if (tickCount % 10 == 0) {
                    // Notice the nearest visible player in sight range.
                    Player near = level().getNearestPlayer(this, SIGHT);
                    if (near != null && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(near)
                            && hasLineOfSight(near)) notice(near);
                }
                // Regenerates slowly while idle.
                if (tickCount % 20 == 0 && getHealth() < getMaxHealth()) heal(3);
            }
            case HUNT -> {
                // With no target nothing happens here; the state stays HUNT until a new prey is
                // found.
                if (target != null) huntTick(target);
            }
            case SPRAY -> sprayTick(target);
            case RITUAL -> ritualTick();
            case REEL -> {
                // The eye is exposed: he stands still and it flares.
                getNavigation().stop();
                // The exposed eye flares every 4 ticks for the 56 ticks of the reel.
                if (stateTicks % 4 == 0 && level() instanceof ServerLevel sl) {
                    BossFx.flare(sl, 3, eyeCenter(), 0.9f);
                }
                // Returns to HUNT if the prey is still valid; otherwise it goes to IDLE.
                if (stateTicks >= 56) setState(target != null ? HUNT : IDLE);
            }
            case REND -> rendTick(target);
            case WHIRL -> whirlTick(target);
            case IMPALE -> impaleTick(target);
        }
        // The decrement runs on the same tick that huntTick set the timer. A slash set to 7
        // therefore drops to 6 at once and lands six ticks later, unless the target has gone by
        // then.
        if (slashTimer > 0 && --slashTimer == 0 && target != null) slashLands(target);
        if (lungeTimer > 0 && --lungeTimer == 0 && target != null) lungeLands(target);
        // Runs after the state tick so the health checks see damage taken this tick.
        checkCall();
        updateBossBar();
    }

    // --- Hunt ---

    private void notice(Player player) {
        // remove() tells us in one step whether this player was remembered and forgets them.
        boolean returning = remembered.remove(player.getUUID());
        prey = player.getUUID();
        setTarget(player);
        setState(HUNT);
        if (returning) {
            // A returning player is greeted with the spray at once.
            tell(player, "returned");
            sprayCooldown = 0;
        } else {
            tell(player, "watch");
            // A first meeting greets the player with a message and asks the base class for the
            // intro.
            wantIntro(player);
        }
        playSound(AosoSounds.THALAGHOR_AMBIENT.get(), 2.0f, 0.8f);
    }

    /**
     * The prey is gone, dead or out of reach. He remembers them for later and
     * drops back to idle if he was hunting or spraying.
     */
    private void lose() {
        // The current prey is recorded before it is cleared, so notice() recognises the player on
        // a later meeting.
        remembered.add(prey);
        prey = null;
        setTarget(null);
        // RITUAL, REND, WHIRL, IMPALE and REEL are left alone; their own timelines choose where to
        // go next.
        if (getState() == HUNT || getState() == SPRAY) setState(IDLE);
    }

    private void tell(Player player, String key) {
        // The key is built from the aoso.thalaghor.voice. prefix and is shown in dark red italics.
        player.sendSystemMessage(Component.translatable("aoso.thalaghor.voice." + key)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }

    /**
     * Kept for the life of the entity. huntTick calls begin, offer, pick and used on it, in that
     * order, for each decision.
     */
    private final MoveChooser chooser = new MoveChooser(4, 0.5).patient(1.6);

    private void huntTick(LivingEntity target) {
        // Nothing new starts while a special state or a pending strike is running.
        if (busy()) return;
        double d = distanceTo(target);
        boolean see = hasLineOfSight(target);

        // Humans nearby come first: he feeds on them.
        if (ritualCooldown == 0 && !humansNear(18).isEmpty()) { startRitual(); return; }

        // Whirl and impale are offered only while poise reports enraged; rend also uses this value
        // for its cooldown.
        boolean enraged = poise().enraged();

        CombatMemory.Habits h = habits(target);
        MoveChooser c = chooser.begin();
        // One move per decision, weighted by the target's habits.
        if (enraged && whirlCooldown == 0 && d < 5) c.offer(M_WHIRL, 2 + 1.5 * h.pressure + 1.0 * h.guard);
        // Impale is offered at mid range, between 4 and 16 blocks, and needs line of sight.
        if (enraged && impaleCooldown == 0 && d > 4 && d < 16 && see)
            c.offer(M_IMPALE, 1.4 + 1.2 * h.distance + 1.0 * h.dodge);
        // Spray is offered between 5 and 24 blocks with line of sight; its weight grows with the
        // target's distance and ranged habits.
        if (sprayCooldown == 0 && d > 5 && d < 24 && see) c.offer(M_SPRAY, 1.2 + 1.6 * h.distance + 1.2 * h.ranged);
        // The melee ranges overlap: within 3.6 blocks rend and slash can both be offered. Slash
        // needs no line of sight, and its weight is 1.4 when h.guard is 0.5.
        if (rendCooldown == 0 && d < 3.6 && see) c.offer(M_REND, 1.6 + 1.0 * h.guard + 0.6 * h.pressure);
        if (lungeCooldown == 0 && d > 3.8 && d < 9 && see) c.offer(M_LUNGE, 1.2 + 1.2 * h.distance + 0.8 * h.dodge);
        if (slashCooldown == 0 && d < 3.9) c.offer(M_SLASH, 1.1 + (1 - h.guard) * 0.6);

        // A negative pick means no move was offered, so he waits for a later tick.
        int m = c.pick(random);
        if (m < 0) return;
        c.used(m);

        switch (m) {
            default -> {
                slashArm = 1 - slashArm;  // alternate the arms
                // The slash lands six ticks after this tick (see the timer decrement in aiStep).
                // Enraged, the next slash is possible after 13 cooldown ticks instead of 18.
                slashTimer = 7;
                slashCooldown = poise().enraged() ? 13 : 18;
                poise().glint(false, 0, 0.6f);
                level().broadcastEntityEvent(this, slashArm == 0 ? EVENT_SLASH_R : EVENT_SLASH_L);
            }
            case M_LUNGE -> {
                lungeTimer = 14;
                // Gives a lunge cooldown of 70 to 109 ticks.
                lungeCooldown = 70 + random.nextInt(40);
                poise().glint(false, 0, 0.55f);
                level().broadcastEntityEvent(this, EVENT_LUNGE);
                playSound(AosoSounds.THALAGHOR_LUNGE.get(), 1.6f, 0.9f + random.nextFloat() * 0.2f);
            }
            case M_REND -> {
                begin(REND, target);
                // When enraged, rend becomes available again after 70 ticks instead of 110.
                rendCooldown = enraged ? 70 : 110;
            }
            case M_WHIRL -> {
                begin(WHIRL, target);
                whirlCooldown = 220;
                poise().glint(true, 26, 0.6f);
            }
            case M_IMPALE -> {
                begin(IMPALE, target);
                impaleCooldown = 200;
                // Seeds the aim point; impaleTick keeps updating it until tick 12.
                impaleAim = target.position();
            }
            // Spray sets its own cooldown inside startSpray.
            case M_SPRAY -> { startSpray(target); poise().glint(eyeCenter(), true, 20); }
        }
    }

    /** The delayed claw slash lands: hits everything in front of him within reach. */
    private void slashLands(LivingEntity t) {
        // Hits every valid entity near him rather than only the target; t is not used in this
        // method.
        playSound(AosoSounds.THALAGHOR_SLASH.get(), 1.5f, 0.9f + random.nextFloat() * 0.2f);
        Vec3 facing = Vec3.directionFromRotation(0, getYRot());
        // Looks 4.5 blocks out horizontally and 1 block vertically around his box, skipping
        // himself, allies, dead entities and creative or spectating players.
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.5, 1, 4.5),
                x -> x != this && x.isAlive() && !isAlliedTo(x) && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            // Front only — stepping behind him is safe.
            if (to.length() > 4.6) continue;
            // Within 1 block anyone is hit. Farther out, only entities inside a front cone pass: a
            // dot product of 0.2 is about 78 degrees either side of his facing.
            if (to.lengthSqr() > 1 && to.normalize().dot(facing) < 0.2) continue;
            if (Dmg.attack(this, e) || e.isAlive()) e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 120, 1), this);
        }
        if (level() instanceof ServerLevel sl) {
            // The sign of the sideways tilt and the mirror flag follow the arm that swung.
            BossFx.slash(sl, 3, position().add(0, 1.5, 0),
                    getYRot(), 0, slashArm == 0 ? 0.55f : -0.55f, 4.8f, 10, slashArm == 1);
        }
    }

    /**
     * The delayed lunge lands: a lance along the line to the target that
     * hurts everything on it and drags them toward him.
     */
    private void lungeLands(LivingEntity t) {
        // The lance starts 1.6 above his feet and aims at the middle of the target's height, out
        // to 9.5 blocks.
        Vec3 from = position().add(0, 1.6, 0);
        Vec3 aim = t.position().add(0, t.getBbHeight() * 0.5, 0);
        Vec3 dir = aim.subtract(from).normalize();
        double reach = 9.5;
        playSound(AosoSounds.THALAGHOR_SLASH.get(), 1.8f, 0.7f);
        if (level() instanceof ServerLevel sl)
            BossFx.lance(sl, 3, from.add(dir.scale(0.8)), from.add(dir.scale(reach)), 0.28f, 11);
        // A box around the lance, padded by 1.2, gives the candidates; the two checks below narrow
        // them to the actual line.
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from.add(dir.scale(reach))).inflate(1.2),
                x -> x != this && x.isAlive() && !isAlliedTo(x) && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // Distance along the lance; anything behind him or past the tip is skipped.
            double along = c.subtract(from).dot(dir);
            if (along < 0 || along > reach) continue;
            // Perpendicular distance from the lance must be at most half the entity's width plus
            // 0.9; for a player 0.6 wide that is 1.2.
            if (c.distanceTo(from.add(dir.scale(along))) > e.getBbWidth() * 0.5 + 0.9) continue;
            // Fixed damage of 12 from a mob-attack source, whatever his attack attribute is.
            e.hurt(damageSources().mobAttack(this), 12);
            e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 160, 1), this);
            // Pulls each victim horizontally toward his feet at speed 0.9, with a 0.25 lift.
            Vec3 push = position().subtract(e.position()).multiply(1, 0, 1).normalize().scale(0.9);
            e.setDeltaMovement(e.getDeltaMovement().add(push.x, 0.25, push.z));
            e.syncVelocity = true;
        }
    }

    // --- Special move cooldowns ---
    private int rendCooldown = 40;
    /**
     * Starting cooldowns for the specials, counted down in aiStep like the others.
     */
    private int whirlCooldown = 100;
    private int impaleCooldown = 80;
    /**
     * Ground point the impale spikes walk toward; it is fixed once impaleTick passes tick 11.
     */
    private Vec3 impaleAim = Vec3.ZERO;
    /**
     * Alternates the side of the rend slash effects, separate from slashArm.
     */
    private int slashSide;

    /**
     * Set during the intro's scream window so the burst plays only once.
     */
    private boolean introScreamed;

    @Override
    public boolean debugMove(String move, Player asker) {
        switch (move) {
            case "slash" -> slashLands(asker);
            case "lunge" -> lungeLands(asker);
            case "spray" -> startSpray(asker);
            case "rend"  -> begin(REND, asker);
            case "whirl" -> begin(WHIRL, asker);
            case "impale" -> begin(IMPALE, asker);
            default -> { return super.debugMove(move, asker); }
        }
        return true;
    }

    /**
     * Faces the target first, then setState resets stateTicks so the move's timeline starts at
     * zero.
     */
    private void begin(byte s, LivingEntity t) {
        faceNow(t);
        setState(s);
        getNavigation().stop();
    }

    // --- Awakening ---

    @Override protected boolean awakens() { return true; }

    @Override protected int awakenTicks() { return 90; }

    /**
     * Every 30 ticks plays the hurt sound, with pitch rising as 0.5 + age/300: 0.5 at age 0 and
     * 0.7 at age 60.
     */
    @Override
    protected void awakenTick(int age) {
        // Deep, slow swells while he wakes, rising in pitch.
        if (age % 30 == 0) playSound(getHurtSound(damageSources().generic()), 4.0f, 0.5f + age / 300f);
    }

    // --- Poise ---

    @Override
    protected Poise.Config poiseConfig() {
        Poise.Config c = new Poise.Config().parries(3f).stagger(22).broken(80).enrage(0.50f);
        c.enrageRadius = 7.0;
        return c;
    }

    /**
     * Cancels pending strikes and centres the spray. Any special move is cut back to HUNT; a REEL
     * state already set is not in the list and stays.
     */
    @Override
    public void onReel(int ticks) {
        slashTimer = 0;
        lungeTimer = 0;
        entityData.set(DATA_SPRAY_YAW, 0f);
        byte s = getState();
        if (s == SPRAY || s == REND || s == WHIRL || s == IMPALE || s == RITUAL) setState(HUNT);
    }

    @Override
    public boolean mayRage() {
        // Rage only starts while he is free of moves and has a live prey.
        return super.mayRage() && !busy() && preyEntity() != null;
    }

    // Never strike his own.
    @Override
    protected boolean mayStrike(LivingEntity target) {
        // Blood mutants and other Thalaghor count as allies, so impaleTick, which filters with
        // this, never hits them.
        return super.mayStrike(target) && !isAlliedTo(target);
    }

    private void bleed(LivingEntity e, int ticks) {
        // Bleeding at amplifier 1 for the given number of ticks.
        e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, ticks, 1), this);
    }

    /** The blade-tip position of the right (true) or left (false) arm. */
    private Vec3 bladeAt(boolean right) {
        // For yaw 0 (facing +Z), fx is 0 and fz is 1. The right blade then sits at x - 1.1, z +
        // 1.3, 2.8 up, and the left blade at x + 1.1.
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double side = right ? -1.1 : 1.1;
        return new Vec3(getX() + fx * 1.3 + fz * side, getY() + 2.8, getZ() + fz * 1.3 - fx * side);
    }

    // --- Rend — the three-slash flurry ---

    private void rendTick(@Nullable LivingEntity target) {
        // Timeline: glints at ticks 3, 11 and 19 warn of cuts at 7, 15 and 25, and the state ends
        // at 34.
        int t = stateTicks;
        // He turns to the target only in short windows before each cut (below 5, 11 to 12, 18 to
        // 20), so stepping aside during a windup works.
        if (target != null && (t < 5 || (t > 10 && t < 13) || (t > 17 && t < 21))) faceNow(target);
        // A glint on the blade before each cut.
        if (t == 3) poise().glint(bladeAt(true), false, 0);
        if (t == 11) poise().glint(bladeAt(false), false, 0);
        if (t == 19) poise().glint(bladeAt(true).add(0, 0.8, 0), false, 0);

        if (t == 7 || t == 15) {  // two quick slashes — the openers
            playSound(AosoSounds.THALAGHOR_SLASH.get(), 1.5f, 0.9f + random.nextFloat() * 0.2f);
            stride(0.3);
            // Each cut also nudges him forward with stride(); bleeding applies only to entities
            // that strike() reports as hit.
            for (var e : inArc(3.6, 150)) if (strike(e, 0.8f, 0.4f)) bleed(e, 100);
            slashFx(2.0);
        }
        if (t == 25) {  // the overhead rake — hits harder and reaches further
            playSound(AosoSounds.THALAGHOR_SLASH.get(), 2.0f, 0.7f);
            stride(0.4);
            for (var e : inArc(4.0, 90)) if (strike(e, 1.4f, 0.9f)) bleed(e, 160);
            slashFx(2.4);
            // The final rake leaves a blood pool 2.6 blocks in front of him.
            if (level() instanceof ServerLevel sl)
                BloodSpray.pool(sl, this, position().add(Vec3.directionFromRotation(0, getYRot()).scale(2.6)), 1.6, 80);
        }
        if (t >= REND_TICKS) setState(HUNT);
    }

    private void slashFx(double reach) {
        if (!(level() instanceof ServerLevel sl)) return;
        slashSide = 1 - slashSide;
        // The effect's length is the reach plus 2.6, for example 4.6 for the openers.
        BossFx.slash(sl, 3, position().add(0, 1.5, 0), getYRot(),
                0, slashSide == 0 ? 0.5f : -0.5f, (float) (reach + 2.6), 10, slashSide == 1);
    }

    // --- Whirl — spinning strikes all around him ---

    private void whirlTick(@Nullable LivingEntity target) {
        // Strikes happen where t % 6 == 2 inside ticks 14 to 38, that is at 14, 20, 26, 32 and 38:
        // five sweeps in total.
        int t = stateTicks;
        if (t >= 14 && t <= WHIRL_TICKS - 8) {
            // Creep toward the target while spinning.
            if (target != null && t % 2 == 0) {
                Vec3 to = target.position().subtract(position()).multiply(1, 0, 1);
                // Adds 0.06 toward the target every other tick, skipped once within 1 block.
                if (to.lengthSqr() > 1) setDeltaMovement(getDeltaMovement().add(to.normalize().scale(0.06)));
            }
            if (t % 6 == 2) {  // every 0.3 s
                playSound(AosoSounds.THALAGHOR_SLASH.get(), 1.4f, 0.8f + t * 0.01f);
                for (var e : inArc(4.4, 360)) {
                    // Clearing hit immunity lets each sweep connect, even though the last one was
                    // only 6 ticks ago.
                    e.invulnerableTime = 0;  // each arc can hit again
                    if (strike(e, 0.55f, 0.5f)) bleed(e, 80);
                }
            }
            if (level() instanceof ServerLevel sl && t % 3 == 0) {
                // The drawn slashes turn 47 degrees per tick, with a mirrored arc opposite, so the
                // spin looks continuous.
                float yaw = getYRot() + t * 47f;
                BossFx.slash(sl, 3, position().add(0, 1.5, 0), yaw, 0, 0.12f, 4.6f, 9, false);
                BossFx.slash(sl, 3, position().add(0, 1.5, 0), yaw + 180, 0, -0.12f, 4.6f, 9, false);
                if (t % 6 == 2) BossFx.ring(sl, 3, position(), 1.5, 0.45, 8, 0.8f);
            }
        }
        if (t >= WHIRL_TICKS) setState(HUNT);
    }

    // --- Impale — a line of spikes erupting toward the aimed spot ---

    private void impaleTick(@Nullable LivingEntity target) {
        int t = stateTicks;
        // Track until the ground heaves — after that he committed to where you WERE.
        if (target != null && t < 12) { faceNow(target); impaleAim = target.position(); }
        // The glint at tick 12 marks the moment the aim locks.
        if (t == 12) poise().glint(bladeAt(true).add(0, -1.5, 0), true, 30);
        if (t == 16) playSound(AosoSounds.THALAGHOR_RITUAL.get(), 2.5f, 1.3f);
        if (t >= 18 && t <= 36 && t % 2 == 0 && level() instanceof ServerLevel sl) {
            // Spike i sits 2.0 + i·1.4 blocks out: 2.0 for the first and 14.6 for the tenth.
            int i = (t - 18) / 2;  // 10 spikes, walking toward the aimed spot
            Vec3 toward = impaleAim.subtract(position()).multiply(1, 0, 1);
            // If the aim point is almost under him, the spikes run along his facing instead, which
            // avoids normalizing a zero vector.
            Vec3 dir = toward.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, getYRot()) : toward.normalize();
            Vec3 pos = position().add(dir.scale(2.0 + i * 1.4));
            // Snap to the ground surface unless it is far from his own height.
            int ground = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(pos.x), Mth.floor(pos.z));
            // Only snaps to the surface when it is within 5 blocks of his feet, so a spike over a
            // cliff stays at the computed height.
            if (Math.abs(ground - getY()) < 5.0) pos = new Vec3(pos.x, ground, pos.z);
            BossFx.spikes(sl, 3, pos, 2.4f, 22);
            level().playSound(null, pos.x, pos.y, pos.z, AosoSounds.THALAGHOR_EYE_HIT.get(), SoundSource.HOSTILE, 1f, 1.4f);
            // Each spike hits within 1.3 blocks horizontally and 2.5 vertically of its base.
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(1.3, 2.5, 1.3),
                    x -> x != this && x.isAlive() && mayStrike(x) && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
                // Immunity is cleared so a later spike can still hit someone already struck this
                // move.
                e.invulnerableTime = 0;
                if (strike(e, 0.9f, 0f)) {
                    bleed(e, 140);
                    // Replaces vertical speed with 0.9 and keeps horizontal speed, throwing the
                    // victim upward.
                    e.setDeltaMovement(e.getDeltaMovement().x, 0.9, e.getDeltaMovement().z);  // launched
                    e.syncVelocity = true;
                }
            }
        }
        if (t >= IMPALE_TICKS) setState(HUNT);
    }

    private void stride(double dist) {
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        // Adds a horizontal push along his facing; dist is the added speed, not a distance moved.
        setDeltaMovement(getDeltaMovement().add(f.x * dist, 0, f.z * dist));
        syncVelocity = true;
    }

    private static void local(int kind, int layer, Vec3 origin, Vec3 dir, float size, int life, int arc) {
        BossFx.Fx fx = new BossFx.Fx(kind, layer, 0, origin.x, origin.y, origin.z,
                dir.x, dir.y, dir.z, size, life, arc);
        // Hands the effect straight to the local client consumer, with no network involved, which
        // is why only the client branches call it.
        BossFx.onClient.accept(fx);
    }

    // --- Spray — a sweeping barrage of blood ---

    private void startSpray(LivingEntity target) {
        // setState resets stateTicks, which the sweep and the firing window in sprayTick count
        // from.
        setState(SPRAY);
        getNavigation().stop();
        sprayAim = target.position();
        // Converts the direction to a yaw where 0 faces +Z. A target due +Z gives atan2 of 90
        // degrees, and minus 90 gives 0.
        float yaw = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * Mth.RAD_TO_DEG) - 90f;
        // A random sweep direction, left-to-right or right-to-left, across 76 degrees in total.
        boolean ltr = random.nextBoolean();
        sprayFrom = yaw + (ltr ? -38 : 38);
        sprayTo = yaw + (ltr ? 38 : -38);
        setYRot(yaw);
        yBodyRot = yaw;
        playSound(AosoSounds.THALAGHOR_SPRAY.get(), 2.6f, 1.0f);
        // Gives a spray cooldown of 150 to 209 ticks.
        sprayCooldown = 150 + random.nextInt(60);
        if (level() instanceof ServerLevel sl) {
            Vec3 eye = eyeCenter();
            BossFx.flare(sl, 3, eye, 2.0f);
            BossFx.wave(sl, 3, eye, yaw, 0, 10, 14);
            BossFx.wave(sl, 3, eye, yaw, 0, 6, 10);
            BossFx.ring(sl, 3, position().add(0, 0.05, 0), 0.8, 0.8, 18, 0.3f);
            BossFx.shake(sl, position(), 28, 0.6f);
            playSound(AosoSounds.THALAGHOR_REEL.get(), 2.2f, 0.7f);
        }
    }

    private void sprayTick(@Nullable LivingEntity target) {
        // He stays in place for the whole spray.
        getNavigation().stop();
        int t = stateTicks;
        // Losing the target ends the spray early; the synced yaw returns to 0 so clients draw the
        // spray straight ahead again.
        if (t >= SPRAY_TICKS || target == null) {
            entityData.set(DATA_SPRAY_YAW, 0f);
            setState(target != null ? HUNT : IDLE);
            return;
        }
        if (target != null) sprayAim = sprayAim.lerp(target.position(), 0.08);
        // The sweep runs from tick 6 to tick 38. At t 22, prog is 16/32 = 0.5, which is the target
        // line.
        float prog = Mth.clamp((t - 6) / 32f, 0, 1);
        float yaw = Mth.rotLerp(prog, sprayFrom, sprayTo);
        // The body eases toward its facing; the synced spray yaw is relative to it.
        yBodyRot = Mth.rotLerp(0.3f, yBodyRot, getYRot());
        entityData.set(DATA_SPRAY_YAW, Mth.wrapDegrees(yaw - yBodyRot));
        // Blobs are only thrown while the sweep is moving, and only on the server.
        if (t < 6 || t > 38 || !(level() instanceof ServerLevel sl)) return;
        Vec3 eye = eyeCenter();
        // Horizontal distance from the eye to the aim point, at least 4 blocks.
        double dist = Math.max(4, Math.sqrt(sprayAim.distanceToSqr(eye.x, sprayAim.y, eye.z)));
        for (int i = 0; i < 2; i++) {
            float dyRad = (yaw + (random.nextFloat() - 0.5f) * 8f) * Mth.DEG_TO_RAD;
            // Each blob picks its own range, between 0.8 and 1.25 times that distance, so the
            // spray floods an area instead of one spot.
            double d = dist * (0.8 + random.nextDouble() * 0.45);
            // Flight time in ticks grows with range: a 10-block throw takes 19 ticks.
            double air = 10 + d * 0.9;
            double vx = -Math.sin(dyRad) * d / air;
            double vz = Math.cos(dyRad) * d / air;
            // Vertical speed that reaches the aim height after air ticks, if the blob falls 0.045
            // per tick squared: the 0.0225·air² term is half of that times air squared.
            double vy = (sprayAim.y + 0.5 - eye.y + 0.0225 * air * air) / air;
            // Blobs start 0.7 blocks out from the eye along their heading; over 33 firing ticks
            // two per tick gives 66 blobs.
            BloodSpray.blob(sl, this, eye.add(-Math.sin(dyRad) * 0.7, 0, Math.cos(dyRad) * 0.7), new Vec3(vx, vy, vz));
        }
        if (t % 5 == 0) BossFx.flare(sl, 3, eye, 0.8f);
    }

    // --- Ritual — nearby humans are held still, then twisted into blood mutants ---

    static boolean isHuman(Entity e) {
        // Villagers, illagers, witches and zombies count, but zombified piglins and drowned do
        // not.
        return e instanceof AbstractVillager || e instanceof AbstractIllager || e instanceof Witch
                || (e instanceof Zombie z && !(z instanceof ZombifiedPiglin) && !(z instanceof Drowned));
    }

    private List<LivingEntity> humansNear(double r) {
        // Blood mutants are excluded explicitly, so the ritual never targets a mutant again.
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r),
                x -> x.isAlive() && isHuman(x) && !(x instanceof BloodMutant));
    }

    /**
     * Triggered when a human is within 18 blocks, but it gathers victims within 20, so a few more
     * at the edge are caught.
     */
    private void startRitual() {
        setState(RITUAL);
        getNavigation().stop();
        ritualVictims.clear();
        for (LivingEntity v : humansNear(20)) ritualVictims.add(v.getUUID());
        // Gives a ritual cooldown of 260 to 339 ticks.
        ritualCooldown = 260 + random.nextInt(80);
        playSound(AosoSounds.THALAGHOR_RITUAL.get(), 2.5f, 1.0f);
    }

    private void ritualTick() {
        getNavigation().stop();
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 sap = eyeCenter();
        for (UUID id : ritualVictims) {
            // Victims that have despawned or died are skipped, but they stay in the list until the
            // ritual ends.
            if (!(sl.getEntity(id) instanceof LivingEntity v) || !v.isAlive()) continue;
            v.setDeltaMovement(0, 0, 0);  // held still
            // Slowness at amplifier 9 for 10 ticks, with ambient and visible both false, renewed
            // every tick while velocity is zeroed.
            v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 9, false, false));
            if (stateTicks % 2 == 0) {
                BossFx.thread(sl, 3, v.position().add(0, v.getBbHeight() * 0.5, 0), sap, 0.12f, 4, v.getId() * 7 + 3);
            }
            // stateTicks reaches 1 on the first tick after startRitual, because aiStep increments
            // it before the state switch, so each victim gets one pool.
            if (stateTicks == 1) BossFx.pool(sl, 3, v.position(), 1.2f, 54);
        }
        if (stateTicks >= RITUAL_TICKS) {
            for (UUID id : ritualVictims) {
                if (sl.getEntity(id) instanceof LivingEntity v && v.isAlive()) BloodMutant.twist(sl, v, this, null);
            }
            ritualVictims.clear();
            // After the twist he hunts if a prey is still valid, otherwise he idles.
            setState(preyEntity() != null ? HUNT : IDLE);
        }
    }

    // --- Call-ups: blood mutants rise around the prey at 70% and 35% health ---

    private void checkCall() {
        // Call-ups need a live prey; with none, a threshold crossed now fires on a later tick once
        // a prey exists.
        if (!(level() instanceof ServerLevel sl) || preyEntity() == null) return;
        float f = getHealth() / getMaxHealth();
        // With 1050 max health, the first wave comes below 735 health and the second below 367.5,
        // each only once.
        if (!called70 && f < 0.7f) { called70 = true; callBlood(sl, 3); }
        if (!called35 && f < 0.35f) { called35 = true; callBlood(sl, 4); }
    }

    private void callBlood(ServerLevel sl, int count) {
        LivingEntity prey = preyEntity();
        if (prey == null) return;
        playSound(AosoSounds.THALAGHOR_RITUAL.get(), 3f, 0.75f);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // Each mutant spot is 4 to 7 blocks from the prey at a random angle.
            double r = 4 + random.nextDouble() * 3;
            int x = Mth.floor(prey.getX() + Math.cos(a) * r);
            int z = Mth.floor(prey.getZ() + Math.sin(a) * r);
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Columns whose surface is more than 6 blocks off the prey's height are skipped, so a
            // wave can be smaller than count.
            if (Math.abs(y - prey.getY()) > 6) continue;
            // The pool is placed before the mutant is created, so it still appears when creation
            // returns null.
            BloodSpray.pool(sl, this, new Vec3(x + 0.5, y, z + 0.5), 1.8, 160);
            BloodMutant m = (BloodMutant) AosoEntities.BLOOD_MUTANT.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            if (m == null) continue;
            // Placed at the column centre on the surface, with a random yaw.
            m.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360, 0);
            m.finalizeSpawn(sl, sl.getCurrentDifficultyAt(m.blockPosition()), EntitySpawnReason.MOB_SUMMONED, null);
            m.rise();
            m.setPersistenceRequired();
            // The new mutant targets the prey at once and is set not to despawn.
            m.setTarget(prey);
            sl.addFreshEntity(m);
        }
    }

    // --- Feeding: players and humans he kills rise as mutants ---

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim, DamageSource source) {
        // Players are twisted with their name kept; other humans get no name.
        if (victim instanceof Player || isHuman(victim)) {
            String name = victim instanceof Player pl ? pl.getName().getString() : null;
            BloodMutant.twist(level, victim, this, name);
        }
        return super.killedEntity(level, victim, source);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // His mutants and any other Thalaghor count as allies, which keeps his attacks and
        // mayStrike off them.
        return other instanceof BloodMutant || other instanceof Thalaghor || super.isAlliedTo(other);
    }

    // --- Vulnerability: hits on the eye from the front deal extra damage; body hits are mostly absorbed ---

    private boolean eyeHit(DamageSource src) {
        // Decides whether a hit struck the eye: only projectiles and living attackers can hit it,
        // and anything else is a body hit.
        Entity dir = src.getDirectEntity();
        Vec3 f = Vec3.directionFromRotation(0, yBodyRot);
        // The threshold sits 0.65 below the eye point used by eyeCenter, so hits slightly low on
        // the eye still count.
        double eyeY = getY() + (getState() == REEL ? 1.9 : 2.5);
        Vec3 pos;
        Vec3 from;
        if (dir instanceof Projectile proj) {
            pos = proj.position();
            // Treats the projectile's position three ticks back along its velocity as where it
            // came from.
            from = proj.position().subtract(proj.getDeltaMovement().scale(3));
        } else if (dir instanceof LivingEntity le) {
            from = le.getEyePosition();
            Vec3 end = from.add(le.getLookAngle().scale(8));
            // A melee hit needs the attacker's 8-block look ray to hit his box, grown by 0.3; if
            // it misses, the hit counts on the body.
            pos = getBoundingBox().inflate(0.3).clip(from, end).orElse(null);
            if (pos == null) return false;
        } else {
            return false;
        }
        // The hit must come from in front of him and land at eye height or above.
        Vec3 to = from.subtract(position()).multiply(1, 0, 1);
        // Attackers standing right on top of him always count as in front. Otherwise the dot must
        // be above -0.15, a half-angle of about 99 degrees, and the contact point must be at eye
        // height or above.
        return (to.lengthSqr() < 0.01 || to.normalize().dot(f) > -0.15) && pos.y >= eyeY;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is only applied on the server.
        if (level().isClientSide()) return false;
        // Damage that bypasses invulnerability skips every rule below, including the eye scaling.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        if (inIntro()) return false;
        // Fire never hurts him, which matches fireImmune.
        if (source.is(DamageTypeTags.IS_FIRE)) return false;
        // Nothing of his own wounds him.
        if (source.getEntity() instanceof BloodMutant || source.getEntity() == this) return false;

        Entity attacker = source.getEntity();
        if (getState() == IDLE && attacker instanceof Player p
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(p)) {
            // A player who strikes him while idle becomes the prey straight away.
            notice(p);
        }
        boolean eye = eyeHit(source);
        float to = amount;
        if (eye) {
            // An eye hit for 10 becomes 40 during SPRAY or REEL and 25 otherwise, and an
            // EnergyDagger then makes 40 into 60. A body hit for 10 becomes 3.5.
            to *= (getState() == SPRAY || getState() == REEL) ? 4.0f : 2.5f;
            if (source.getDirectEntity() instanceof EnergyDagger) to *= 1.5f;
        } else {
            to *= 0.35f;
        }
        // Wounds and effects below run only if the superclass accepted the scaled hit.
        boolean hit = super.hurtServer(level, source, to);
        // Wound effects only for a hit that went through.
        if (hit && level() instanceof ServerLevel sl) {
            if (eye) {
                // Capped at 30. At the cap every further eye hit gives w = 30, which still meets
                // the multiple-of-ten test.
                int w = Math.min(30, getWounds() + 1);
                entityData.set(DATA_WOUNDS, w);
                BossFx.flare(sl, 3, eyeCenter(), 1.3f);
                playSound(AosoSounds.THALAGHOR_EYE_HIT.get(), 2f, 0.9f + random.nextFloat() * 0.2f);
                // An eye hit during a spray always reels him; otherwise the 10th, 20th and 30th
                // wounds do. Pending strikes are cancelled so they cannot land during the reel.
                if (getState() == SPRAY || w % 10 == 0) {
                    entityData.set(DATA_SPRAY_YAW, 0f);
                    slashTimer = 0;
                    lungeTimer = 0;
                    setState(REEL);
                    playSound(AosoSounds.THALAGHOR_REEL.get(), 3f, 1.0f);
                }
            } else if (random.nextInt(3) == 0) {
                // About one body hit in three shows a spurt at 35% of his height.
                BossFx.spurt(sl, 3,
                        position().add(0, getBbHeight() * 0.35, 0), 0.6f);
            }
        }
        return hit;
    }

    @Override
    public boolean fireImmune() { return true; }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        if (hit && target instanceof LivingEntity le) {
            // Any melee hit he lands adds bleeding at amplifier 1 for 120 ticks.
            le.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 120, 1), this);
        }
        return hit;
    }

    // --- Death ---

    @Override
    public void die(DamageSource source) {
        // Pending strikes and the spray yaw are cleared after super so no hit lands once he is
        // dead.
        super.die(source);
        slashTimer = 0;
        lungeTimer = 0;
        entityData.set(DATA_SPRAY_YAW, 0f);
        if (level() instanceof ServerLevel sl) {
            SealAltarBlockEntity.bossDied(sl, this);
            // Every blood mutant within 48 blocks takes 1000 magic damage.
            for (BloodMutant m : sl.getEntitiesOfClass(BloodMutant.class, getBoundingBox().inflate(48))) {
                m.hurt(sl.damageSources().magic(), 1000);  // his progeny do not outlive him
            }
        }
        bossBar.setProgress(0);
        bossBar.clear();
        if (source.getEntity() instanceof ServerPlayer sp) {
            // Only a server player who directly dealt the killing blow's source gets the
            // advancement.
            award(sp, "korz/defeated_thalaghor");
        }
    }

    private static void award(ServerPlayer player, String path) {
        // If the advancement id is not loaded, nothing is awarded.
        AdvancementHolder adv = player.getServer().getAdvancements().get(Aoso.id(path));
        if (adv == null) return;
        // Grants every remaining criterion, which completes the advancement whatever its criteria
        // are.
        for (String crit : player.getAdvancements().getOrStartProgress(adv).getRemainingCriteria()) {
            player.getAdvancements().award(adv, crit);
        }
    }

    // --- Death cinematic ---

    private Vec3 dyingEye(float s) {
        // The eye point lowered by how far the body has sunk at s seconds.
        return cinePoint(0, 3.15 - sink(s), 0.75);
    }

    @Override
    protected void deathTick(int age) {
        // Converts age in ticks to seconds for sink() and the client window.
        float s = age / 20f;
        Vec3 eye = dyingEye(s);
        if (level() instanceof ServerLevel sl) {
            if (age == 2) playSound(AosoSounds.THALAGHOR_REEL.get(), 3f, 0.85f);
            // The eye fills with dark blood and goes out.
            if (age < 80 && age % 6 == 0) BossFx.flare(sl, 3, eye, 0.5f + age / 80f);
            // A drop at ages 5, 15, ..., 75, eight in all, while the eye dims.
            if (age < 80 && age % 10 == 5)  // a drop forming at the closing lid
                BossFx.blob(sl, 3, eye, new Vec3((random.nextDouble() - 0.5) * 0.2, 0.05, (random.nextDouble() - 0.5) * 0.2), 0.4f);
            if (age == 52) playSound(AosoSounds.THALAGHOR_EYE_HIT.get(), 3f, 0.6f);
            // The burst: blood fountains from the eye.
            if (age == 80) {
                playSound(AosoSounds.THALAGHOR_BURST.get(), 4f, 0.7f);
                playSound(AosoSounds.THALAGHOR_SPRAY.get(), 3f, 0.8f);
                BossFx.flare(sl, 3, eye, 3f);
            }
            // The fountain runs from age 80 to 109 at two blobs per tick, 60 in all, each thrown
            // upward with a small random spread.
            if (age >= 80 && age < 110) for (int i = 0; i < 2; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double sp = 0.08 + random.nextDouble() * 0.18;
                BossFx.blob(sl, 3, eye.add(0, 0.2, 0),
                        new Vec3(Math.cos(a) * sp, 0.55 + random.nextDouble() * 0.4, Math.sin(a) * sp), 1.2f);
            }
            if (age == 92) BloodSpray.pool(sl, this, position(), 3.4, 110);
            if (age == 96) playSound(AosoSounds.THALAGHOR_DEATH.get(), 3f, 0.9f);
        } else {
            // The client adds ground dust while the body settles, on about one tick in six between
            // 4.6 and 9 s.
            if (s > 4.6f && s < 9.0f && random.nextInt(6) == 0) {  // the settling weight
                Vec3 o = new Vec3(getRandomX(1.6), getY() + 0.05, getRandomZ(1.6));
                local(15, 3, o, o, 0.5f, 10, 0);
            }
        }
    }

    @Override
    protected void deathEnded(ServerLevel sl) {
        BossFx.impact(sl, 3, position(), 1.4f);
    }

    // --- Sounds ---

    @Override
    protected SoundEvent getAmbientSound() { return AosoSounds.THALAGHOR_AMBIENT.get(); }

    @Override
    public int getAmbientSoundInterval() { return 140; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.THALAGHOR_HURT.get(); }

    /**
     * No default death sound; deathTick plays its own at age 96.
     */
    @Override
    protected SoundEvent getDeathSound() { return null; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(AosoSounds.THALAGHOR_STEP.get(), 1.0f, 0.9f + random.nextFloat() * 0.2f);
    }

    @Override
    protected float getSoundVolume() { return 2.0f; }

    // --- Boss bar & persistence ---

    private void updateBossBar() {
        // The bar shows only after the intro and while he is not idle.
        bossBar.update(!inIntro() && getState() != IDLE);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removes the player from the bar once the entity is no longer tracked for them.
        bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Clearing happens only on the server; remove() below clears before super runs.
        if (!level().isClientSide()) bossBar.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the bar title in step with a renamed boss.
        bossBar.setName(getDisplayName());
    }

    /**
     * He is kept through persistence and never despawns from distance.
     */
    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean removeWhenFarAway(double distanceSq) { return false; }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Custom fields are gathered in one tag and written through Nbt next to the superclass
        // data.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home));
        tag.putInt("Wounds", getWounds());
        tag.putBoolean("Called70", called70);
        tag.putBoolean("Called35", called35);
        ListTag r = new ListTag();
        // Remembered players are stored as UUID strings.
        for (UUID id : remembered) r.add(StringTag.valueOf(id.toString()));
        tag.put("Remembered", r);
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        // Raise a saved max health that is below the boss's own.
        AttributeInstance mh = getAttribute(Attributes.MAX_HEALTH);
        // Raises an older save's lower base max health to 1050; a higher saved value is kept.
        if (mh != null && mh.getBaseValue() < 1050) mh.setBaseValue(1050);
        NbtUtils.readBlockPos(tag, "Home").ifPresent(pos -> home = pos);
        // Missing keys fall back to no wounds, no call-ups made and an empty memory.
        entityData.set(DATA_WOUNDS, tag.getIntOr("Wounds", 0));
        called70 = tag.getBooleanOr("Called70", false);
        called35 = tag.getBooleanOr("Called35", false);
        remembered.clear();
        for (Tag t : tag.getListOrEmpty("Remembered")) {
            // An entry that does not parse as a UUID is dropped without stopping the load.
            try { remembered.add(UUID.fromString(t.asString().orElse(""))); }
            catch (IllegalArgumentException ignored) {}
        }
        // A saved custom name is pushed to the boss bar after loading.
        if (hasCustomName()) bossBar.setName(getDisplayName());
    }

    @Override public SoundEvent presence() { return AosoSounds.KORZ_PRESENCE_BLOOD.get(); }
}
