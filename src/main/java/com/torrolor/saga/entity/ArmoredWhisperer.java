/*
 * Runs a boss mob whose armour turns aside incoming damage, apart from damage that bypasses
 * invulnerability, unless it carries the EXPOSED effect. One synced state byte drives both the
 * server fight and the client animation. Each server tick, aiStep counts down move cooldowns and
 * advances the current move (reach, swat or slam) or the grip. It also tracks or reacquires a
 * single player as prey, whispers to them, reappears behind them after a long separation, and adds
 * armour cracks as health falls. The package-visible begin methods start a move through setMove,
 * and each move's tick method returns the state to STALK once its length is reached. Clients read
 * the synced state, exposure and crack values to ease animation weights and drive the MoveFade.
 * This class writes only home, prey and the crack count to save data.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.compat.Snd;
import com.torrolor.saga.entity.boss.MoveFade;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An armoured boss that shrugs off every blow unless it is exposed. It stalks one player, whispers
 * to them, reappears behind them when left too far behind, and fights with a grabbing reach, a
 * sideways swat and a ground slam. A sonic boom makes it cover its ears; a full stagger exposes it.
 */
public class ArmoredWhisperer extends AosoBoss {

    /**
     * Values of the synced state byte: IDLE, STALK, GRAB and STUNNED are postures, while REACH,
     * SWAT and SLAM are attack moves with a fixed length in ticks below.
     */
    public static final byte IDLE = 0, STALK = 1, GRAB = 2, STUNNED = 3;
    public static final byte REACH = 4, SWAT = 5, SLAM = 6;

    /**
     * Length of each move in ticks; the matching tick method sets the state back to STALK once
     * moveTicks reaches it, so at 20 ticks per second a slam lasts 1.7 seconds.
     */
    public static final int REACH_TICKS = 20;
    public static final int SWAT_TICKS = 24;
    public static final int SLAM_TICKS = 34;

    /**
     * Handed to the boss base class through introTicks and deathTicks; the last scripted event in
     * deathTick, at tick 246, falls inside the 260-tick death.
     */
    public static final int INTRO_TICKS = 220;
    public static final int DEATH_TICKS = 260;

    /**
     * Base max health and follow range; readAdditionalSaveData raises lower saved base values up
     * to these, and SIGHT is also the radius searched for new prey.
     */
    public static final double MAX_HEALTH = 1100.0;
    public static final double SIGHT = 100.0;

    /**
     * Dark dust for quakes and the death, and red FLAW specks shown where a hit lands and, on the
     * client, while exposed.
     */
    private static final DustParticleOptions DUST = new DustParticleOptions(Nbt.rgb(new Vector3f(0.04f, 0.04f, 0.05f)), 1.8f);
    private static final DustParticleOptions FLAW = new DustParticleOptions(Nbt.rgb(new Vector3f(0.9f, 0.15f, 0.08f)), 0.9f);

    /**
     * Fallback whispers when no other case applies; "alone" is listed twice, so it comes up half
     * the time.
     */
    private static final String[] IDLE_WHISPERS = { "alone", "alone", "weaker", "not_enough" };

    /**
     * Synced to clients: the state byte drives animations, EXPOSED mirrors the server-side effect
     * each tick, and CRACKS counts from 0 to 3.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(ArmoredWhisperer.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_EXPOSED = SynchedEntityData.defineId(ArmoredWhisperer.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_CRACKS = SynchedEntityData.defineId(ArmoredWhisperer.class, EntityDataSerializers.INT);

    /**
     * Anchor point set at spawn, or on the first server tick if unset, and saved; homeCenter falls
     * back to the current block while it is null.
     */
    @Nullable
    BlockPos home;
    /**
     * UUID of the one player it hunts, resolved on each use through preyEntity, so a logged-out,
     * dead, creative or spectating player counts as no prey.
     */
    @Nullable
    private UUID prey;

    /** Who is in the hand, and how long they have had it there. */
    @Nullable
    private UUID grabbed;
    /**
     * Ticks before another grip may start; set to 120 on release, 50 after a missed reach and at
     * least 60 after the intro, and counted down in aiStep.
     */
    int grabCooldown;
    /**
     * Ticks the current grip has lasted; at 100 the held player is thrown.
     */
    private int grabTicks;
    /**
     * Hits landed by the held player during the current grip; the fifth breaks free.
     */
    private int struggle;
    /**
     * Remaining ticks of the cover-ears stun; when it reaches zero the state returns to IDLE.
     */
    private int stunTicks;
    /**
     * Consecutive ticks spent more than 40 blocks from the prey; above 600 it tries to reappear
     * near them.
     */
    private int lostTicks;
    /**
     * Countdown to the next whisper; set to 40 on a new prey and to 140 after the intro.
     */
    private int whisperIn = 60;
    /**
     * tickCount of the last "not_enough" taunt from a blocked hit, spacing those at least 100
     * ticks apart.
     */
    private int lastBlockedWhisper;

    /**
     * Shown only while there is live prey and the intro is over; cleared on death, removal and
     * unloading.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.NOTCHED_6, false, false, 48);

    public ArmoredWhisperer(EntityType<? extends ArmoredWhisperer> type, Level level) {
        super(type, level);
        this.xpReward = 60;
    }

    // ---- boss overrides ----------------------------------------------------------------------

    @Override
    protected String cinematic() {
        return "armored";
    }

    @Override
    protected int introTicks() {
        return INTRO_TICKS;
    }

    @Override
    protected int deathTicks() {
        return DEATH_TICKS;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.17)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, SIGHT)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 32.0);
    }

    /**
     * Each synced key must be defined here with its default before entityData can get or set it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, IDLE);
        builder.define(DATA_EXPOSED, false);
        builder.define(DATA_CRACKS, 0);
    }

    /**
     * FloatGoal at priority 0 ranks ahead of ArmoredWhispererGoal at 1; lower numbers win when
     * goals compete for the same controls.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new ArmoredWhispererGoal(this));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Records the spawn block as home before the base class finishes spawning.
        home = blockPosition();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    // ---- state -------------------------------------------------------------------------------

    public byte getState() {
        return entityData.get(DATA_STATE);
    }

    /**
     * Writes the synced byte; clients pick up a change through onSyncedDataUpdated, which restarts
     * the animation clock.
     */
    void setState(byte s) {
        entityData.set(DATA_STATE, s);
    }

    /**
     * Reads the synced flag that aiStep copies from the EXPOSED effect, so hurtServer also checks
     * the effect directly.
     */
    public boolean isExposed() {
        return entityData.get(DATA_EXPOSED);
    }

    public int getCracks() {
        return entityData.get(DATA_CRACKS);
    }

    @Nullable
    LivingEntity preyEntity() {
        // Only players are looked up, and a dead, creative or spectating one gives null, after
        // which aiStep clears prey.
        if (prey == null) return null;
        Player player = level().getPlayerByUUID(prey);
        return player != null && player.isAlive() && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player) ? player : null;
    }

    void choose(LivingEntity target) {
        // Non-players, creative or spectating players and the current prey are ignored, so
        // repeated calls for the same player do not reset counters or replay the intro; a new prey
        // resets lostTicks, sets the first whisper 40 ticks away, becomes the target and is passed
        // to wantIntro.
        if (target instanceof Player player && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player)
                && !player.getUUID().equals(prey)) {
            prey = player.getUUID();
            lostTicks = 0;
            whisperIn = 40;
            setTarget(player);
            wantIntro(player);
        }
    }

    // ---- intro -------------------------------------------------------------------------------

    /**
     * Stands still through the intro, except between ticks 70 and 150, when it creeps towards the
     * viewer until it is within 6.5 blocks.
     */
    @Override
    protected void introTick(int t) {
        // Navigation is stopped on every intro tick so no path carries it during the intro; only
        // the scripted creep below moves it.
        getNavigation().stop();
        Player viewer = introViewer();
        if (viewer == null) {
            return;
        }
        // The creep is horizontal, 0.03 blocks per tick, so over the 80-tick window it covers at
        // most 2.4 blocks; 6.5 is compared squared, 42.25.
        if (t >= 70 && t < 150 && distanceToSqr(viewer) > 6.5f * 6.5f) {
            Vec3 to = viewer.position().subtract(position()).multiply(1, 0, 1);
            // Avoids normalising a near-zero vector when it stands on the viewer's column.
            if (to.lengthSqr() > 0.0001) {
                Vec3 step = to.normalize().scale(0.03);
                move(MoverType.SELF, new Vec3(step.x, 0, step.z));
            }
        }
    }

    @Override
    protected void introEnded() {
        // Once the fight starts, the player gets at least 60 ticks before the first grip and 140
        // before the first whisper.
        getNavigation().stop();
        grabCooldown = Math.max(grabCooldown, 60);
        whisperIn = 140;
    }

    Vec3 homeCenter() {
        // Bottom centre of the block, e.g. home 10, 64, -3 gives 10.5, 64, -2.5.
        return Vec3.atBottomCenterOf(home != null ? home : blockPosition());
    }

    // ---- tick --------------------------------------------------------------------------------

    @Override
    public void aiStep() {
        // Base AI runs first; the client branch then only eases animation values, because all
        // fight logic below is server side.
        super.aiStep();
        if (level().isClientSide()) {
            clientTick();
            return;
        }
        // Covers entities placed without finalizeSpawn and saves without a Home.
        if (home == null) {
            home = blockPosition();
        }
        // During the intro and while dying, only the bar updates: no cooldowns, moves, prey or
        // cracks advance.
        if (inIntro() || isDeadOrDying()) {
            updateBossBar();
            return;
        }

        // Mirrors the effect into synced data each tick so clients can show exposure.
        entityData.set(DATA_EXPOSED, hasEffect(AosoEffects.EXPOSED));
        // While reeling, cooldowns, moves, prey tracking and cracks are all held still.
        if (reeling()) {
            updateBossBar();
            return;
        }

        // All three cooldowns drop by the same step and clamp at zero; e.g. a step of 2 takes a
        // slam cooldown of 3 to 1 and then to 0.
        final int cd = cdStep();
        if (grabCooldown > 0) {
            grabCooldown = Math.max(0, grabCooldown - cd);
        }
        if (swatCooldown > 0) {
            swatCooldown = Math.max(0, swatCooldown - cd);
        }
        if (slamCooldown > 0) {
            slamCooldown = Math.max(0, slamCooldown - cd);
        }
        // Incremented before the move's tick method, so a move started by setMove earlier in this
        // tick is first ticked with 1.
        moveTicks++;

        // Only attack states have per-tick logic here; IDLE, STALK, GRAB and STUNNED fall through.
        switch (getState()) {
            case REACH -> reachTick();
            case SWAT -> swatTick();
            case SLAM -> slamTick();
            default -> {
            }
        }
        // The stun ends on the tick the counter reaches zero, 70 ticks after coverEars; a counter
        // already at zero is left alone.
        if (stunTicks > 0 && --stunTicks == 0) {
            setState(IDLE);
        }
        // Checked after the move tick, so a reach that grips this tick also runs its first grip
        // tick now.
        if (getState() == GRAB) {
            gripTick();
        }

        LivingEntity target = preyEntity();
        if (target == null) {
            // Clearing prey lets choose accept anyone next, including the same player once they
            // are valid again.
            prey = null;
            setTarget(null);
            // No prey; pick up the nearest visible player in range.
            if (tickCount % 10 == 0) {
                // Polled every 10 ticks, and only the single nearest player is tested, so a
                // nearest player out of sight stops a farther visible one from being picked.
                Player near = level().getNearestPlayer(this, SIGHT);
                if (near != null && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(near) && hasLineOfSight(near)) {
                    choose(near);
                }
            }
        } else {
            // After half a minute more than 40 blocks from the prey it reappears near them.
            // Never while it is holding someone.
            if (distanceToSqr(target) <= 40.0 * 40.0 || getState() == GRAB) {
                // 40 blocks compared squared, 1600.
                lostTicks = 0;
            } else if (++lostTicks > 600 && arrive(target)) {
                lostTicks = 0;
            }

            // Whispers to the prey now and then.
            if (--whisperIn <= 0) {
                whisperIn = 160 + random.nextInt(120);
                if (getState() != GRAB && distanceToSqr(target) < 32.0 * 32.0
                        && target instanceof ServerPlayer sp) {
                    whisper(sp, chooseWhisper(sp));
                }
            }
        }

        // One crack per quarter of health lost, up to three.
        int cracks = Math.min(3, (int) ((1f - getHealth() / getMaxHealth()) * 4));
        // Cracks only rise, since healing cannot lower the synced count, and each new crack quakes
        // once; e.g. at 40% health (1 - 0.4) * 4 = 2.4 truncates to 2, and near death the cap
        // keeps 4 from being reached.
        if (cracks > getCracks()) {
            entityData.set(DATA_CRACKS, cracks);
            quake(1f);
        }

        updateBossBar();
    }

    /**
     * Tries up to eight spots eighteen to twenty-three blocks roughly behind the target, within
     * twelve blocks of its height, and moves there if one is free.
     */
    private boolean arrive(LivingEntity target) {
        // The target's yaw plus pi points behind it, and up to 0.8 radians either way, about 46
        // degrees, is added at random.
        final float yaw = target.getYRot() * Mth.DEG_TO_RAD;
        for (int i = 0; i < 8; i++) {
            double a = yaw + Math.PI + (random.nextDouble() - 0.5) * 1.6;
            double dist = 18 + random.nextDouble() * 5;
            // Minecraft yaw faces along (-sin, cos), so subtracting sin and adding cos places the
            // spot dist blocks along angle a.
            int x = Mth.floor(target.getX() - Math.sin(a) * dist);
            int z = Mth.floor(target.getZ() + Math.cos(a) * dist);
            // Top of the column ignoring leaves, so it lands on the surface.
            int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Columns more than 12 blocks above or below the target are skipped without testing
            // collision.
            if (Math.abs(y - target.getY()) > 12) {
                continue;
            }
            Vec3 was = position();
            // Moved first so noCollision can test the bounding box at the new spot; a blocked spot
            // is undone before the next try.
            snapTo(x + 0.5, y, z + 0.5, getYRot(), getXRot());
            if (level().noCollision(this)) {
                // Drops any path planned from the old position.
                getNavigation().stop();
                return true;
            }
            snapTo(was.x, was.y, was.z, getYRot(), getXRot());
        }
        return false;
    }

    // ---- voice -------------------------------------------------------------------------------

    private String chooseWhisper(ServerPlayer player) {
        // Cases are tried in order: the held player, a player below half health, a player moving
        // away, and otherwise a random idle line.
        if (getState() == GRAB && player.getUUID().equals(grabbed)) {
            return random.nextBoolean() ? "accept" : "no_escape";
        }
        if (player.getHealth() < player.getMaxHealth() * 0.5f) {
            return "weaker";
        }
        // toMe points from it to the player, so a positive horizontal dot product with the
        // player's motion means moving away; 0.004 squared is about 0.063 blocks per tick.
        Vec3 toMe = player.position().subtract(position()).normalize();
        Vec3 move = player.getDeltaMovement();
        if (move.horizontalDistanceSqr() > 0.004 && move.x * toMe.x + move.z * toMe.z > 0) {
            return random.nextBoolean() ? "no_escape" : "run";
        }
        return IDLE_WHISPERS[random.nextInt(IDLE_WHISPERS.length)];
    }

    void whisper(ServerPlayer player, String key) {
        // Sent only to that player, prefixed with their own name in angle brackets like a chat
        // line; e.g. key "weaker" becomes aoso.armored_whisperer.whisper.weaker, and the whisper
        // sound's pitch varies from 0.9 to 1.1.
        player.sendSystemMessage(Component.literal("<" + player.getGameProfile().name() + "> ")
                .append(Component.translatable("aoso.armored_whisperer.whisper." + key))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        Snd.notify(player, AosoSounds.ARMORED_WHISPERER_WHISPER.get(), SoundSource.HOSTILE, 0.8f, 0.9f + random.nextFloat() * 0.2f);
    }

    // ---- reach -------------------------------------------------------------------------------

    /** Takes the target into its hand; the grip lasts up to 100 ticks. */
    void grip(LivingEntity target) {
        // Counters reset so timing and struggle start fresh for each hold.
        grabbed = target.getUUID();
        grabTicks = 0;
        struggle = 0;
        setState(GRAB);
        getNavigation().stop();
        playSound(AosoSounds.ARMORED_WHISPERER_GRIP.get(), 1.5f, 0.8f);
        if (target instanceof ServerPlayer sp) {
            whisper(sp, "accept");
        }
    }

    @Nullable
    private LivingEntity grabbedEntity() {
        // Resolves the held UUID to a live player; anything else gives null, which gripTick treats
        // as a release.
        if (grabbed == null) return null;
        Player player = level().getPlayerByUUID(grabbed);
        return player != null && player.isAlive() ? player : null;
    }

    private void gripTick() {
        LivingEntity held = grabbedEntity();
        // A held player who is gone, dead or more than 4 blocks away ends the grip without a
        // throw.
        if (held == null || held.distanceTo(this) > 4f) {
            letGo(false);
            return;
        }
        grabTicks++;
        getLookControl().setLookAt(held, 30f, 30f);
        // Hold the player in place, letting them neither move sideways nor rise.
        held.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, 6, 0, false, false, true), this);
        // Horizontal motion is zeroed and upward motion clamped to zero, while falling speed is
        // kept.
        held.setDeltaMovement(0, Math.min(0, held.getDeltaMovement().y), 0);
        // Forces the new motion out to the client, which otherwise drives a player's own movement.
        held.syncVelocity = true;
        // Damage lands at grip ticks 10, 30, 50, 70 and 90, five hits of 2.5 over a full 100-tick
        // grip.
        if (grabTicks % 20 == 10) {
            held.hurt(damageSources().mobAttack(this), 2.5f);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState()),
                        held.getX(), held.getY(0.8), held.getZ(), 6, 0.2, 0.1, 0.2, 0.05);
            }
        }
        if (grabTicks == 50 && held instanceof ServerPlayer sp) {
            whisper(sp, "no_escape");
        }
        if (grabTicks >= 100) {
            letGo(true);
        }
    }

    void letGo(boolean throwing) {
        // The bookkeeping below runs even when the held player cannot be resolved, so grabbed and
        // the cooldown are reset after any release.
        LivingEntity held = grabbedEntity();
        if (held != null) {
            held.removeEffect(AosoEffects.GRIPPED);
            if (throwing) {
                // The throw points horizontally away from it; push adds 1.1 outward and 0.35 up to
                // the player's existing velocity.
                Vec3 from = held.position().subtract(position()).multiply(1, 0, 1).normalize();
                held.push(from.x * 1.1, 0.35, from.z * 1.1);
                held.syncVelocity = true;
            }
        }
        grabbed = null;
        // Every release, thrown or not, starts a 120-tick wait before the next grip.
        grabCooldown = 120;
        // Only a GRAB state is reset, so letGo can be called from any state.
        if (getState() == GRAB) {
            setState(IDLE);
        }
    }

    // ---- moves -------------------------------------------------------------------------------

    // Move cooldowns, and how long the current move has run.
    int swatCooldown = 40;
    /**
     * Starting values delay the first swat by 40 ticks and the first slam by 100; beginSwat and
     * beginSlam reset them.
     */
    int slamCooldown = 100;
    private int moveTicks;

    void setMove(byte move) {
        // The state selects which tick method aiStep runs, and moveTicks restarts so every move's
        // timings count from its start.
        setState(move);
        moveTicks = 0;
        getNavigation().stop();
    }

    @Override
    protected boolean awakens() {
        // Turns on the awakening phase, which lasts the 90 ticks from awakenTicks.
        return true;
    }

    @Override
    protected int awakenTicks() { return 90; }

    /** Groans every 30 ticks while awakening, rising in pitch. */
    @Override
    protected void awakenTick(int t) {
        if (t % 30 == 0) {
            // Pitch rises by t / 300: 0.5 at tick 0, 0.6 at 30 and 0.7 at 60.
            playSound(getHurtSound(damageSources().generic()), 4f, 0.5f + t / 300f);
        }
    }

    @Override
    protected Poise.Config poiseConfig() {
        Poise.Config c = new Poise.Config()
                .parries(4.0f)
                .stagger(18)
                .broken(90)
                .enrage(0.5f);
        c.staggerScale = 0.8f;
        return c;
    }

    @Override
    public void onReel(int stage) {
        byte s = getState();
        // Reeling interrupts any action: a grip is dropped without a throw, and an attack move
        // falls back to STALK, so its later strike ticks never run.
        if (s == GRAB) {
            letGo(false);
        }
        if (s == REACH || s == SWAT || s == SLAM) {
            setState(STALK);
        }
        // A full stagger exposes it for 100 ticks.
        if (stage == 2) {
            // EXPOSED is the only effect canBeAffected accepts, and it wears off after 100 ticks,
            // 5 seconds.
            addEffect(new MobEffectInstance(AosoEffects.EXPOSED, 100, 0), this);
            playSound(AosoSounds.ARMORED_WHISPERER_PLATE.get(), 2f, 0.8f);
        }
    }

    // Rages only while stalking.
    @Override
    public boolean mayRage() {
        return super.mayRage() && getState() == STALK;
    }

    private LivingEntity tgt() {
        // Moves aim only at the prey.
        return preyEntity();
    }

    /** A fist one block ahead at a height of 1.8, offset to the left or to the right. */
    private Vec3 fistPos(boolean left) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // (fx, fz) is the horizontal facing and side is applied along (fz, -fx); e.g. at yaw 0,
        // facing +z, the left=true point is at x - 0.6, z + 1.
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double side = left ? -0.6 : 0.6;
        return new Vec3(getX() + fx * 1.0 + fz * side, getY() + 1.8, getZ() + fz * 1.0 - fx * side);
    }

    // -- the reach: grabs the prey if it is in front between ticks 9 and 12 --------------------

    void beginReach(LivingEntity target) {
        // Snaps to face the target at once before the move starts and the glint shows at the fist.
        faceNow(target);
        setMove(REACH);
        poise().glint(fistPos(true), true, 14);
    }

    private void reachTick() {
        int t = moveTicks;
        LivingEntity target = tgt();
        // Tracks the target only for the first 7 ticks, then keeps its facing through the grab
        // window at ticks 9 to 12.
        if (target != null && t < 8) {
            faceNow(target);
        }
        if (t >= 9 && t <= 12) {
            // Only the prey itself can be gripped; other players in the arc are passed over.
            for (LivingEntity hit : inArc(2.4, 80f)) {
                if (hit instanceof Player p && !p.isCreative() && !p.isSpectator() && hit == target) {
                    grip(hit);
                    return;
                }
            }
        }
        // A miss ends the reach at tick 20 with a shorter 50-tick grip cooldown; a successful grip
        // returns before reaching this.
        if (t >= REACH_TICKS) {
            grabCooldown = 50;
            setState(STALK);
        }
    }

    // -- the swat: a sideways blow at tick 12 ----------------------------------------------------

    /** Faces the target and swings an arm across, knocking everything in front aside. */
    void beginSwat(LivingEntity target) {
        faceNow(target);
        setMove(SWAT);
        // Enraged swats come every 50 ticks instead of 80, counted from the start of the move.
        swatCooldown = poise().enraged() ? 50 : 80;
    }

    private void swatTick() {
        int t = moveTicks;
        LivingEntity target = tgt();
        if (target != null && t < 8) {
            faceNow(target);
        }
        if (t == 7) {
            // The glint at tick 7 gives five ticks of warning before the blow.
            poise().glint(fistPos(false), false, 0);
        }
        if (t == 12) {
            playSound(AosoSounds.ARMORED_WHISPERER_CLANG.get(), 1.4f, 0.6f);
            // Hits everything within a 150-degree arc and knocks it forward and to the side.
            for (LivingEntity hit : inArc(2.8, 150f)) {
                // Only entities for which strike returns true are knocked. shove mixes 0.6 forward
                // with 0.8 along one fixed side of its facing, about 37 degrees off that side, and
                // setDeltaMovement replaces their motion with 1.6 horizontally and 0.55 up.
                if (strike(hit, 1.3f, 0f)) {
                    Vec3 out = Vec3.directionFromRotation(0, getYRot());
                    Vec3 side = new Vec3(-out.z, 0, out.x);
                    Vec3 shove = out.scale(0.6).add(side.scale(0.8)).normalize();
                    hit.setDeltaMovement(shove.x * 1.6, 0.55, shove.z * 1.6);
                    hit.syncVelocity = true;
                }
            }
        }
        if (t >= SWAT_TICKS) {
            setState(STALK);
        }
    }

    // -- the slam: strikes the ground in front at tick 18 ---------------------------------------

    /**
     * Slams the ground 1.2 blocks ahead, striking and launching everything within 4.5 blocks of the
     * impact that is not more than 1.5 blocks above its feet.
     */
    void beginSlam() {
        setMove(SLAM);
        // Fixed at 160 ticks whether or not it is enraged; the glint shows 0.8 above the fist.
        slamCooldown = 160;
        poise().glint(fistPos(true).add(0, 0.8, 0), true, 24);
    }

    private void slamTick() {
        int t = moveTicks;
        // All of the slam's effects happen on tick 18; the rest of its 34 ticks is wind-up and
        // recovery.
        if (t == 18) {
            quake(1.4f);
            playSound(AosoSounds.ARMORED_WHISPERER_SHATTER.get(), 1.6f, 0.7f);
            Vec3 out = Vec3.directionFromRotation(0, getYRot());
            // Impact point 1.2 blocks along its horizontal facing, at foot height.
            Vec3 centre = position().add(out.scale(1.2));
            if (level() instanceof ServerLevel sl) {
                BlockParticleOption chips = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState());
                sl.sendParticles(chips, centre.x, centre.y + 0.1, centre.z, 60, 1.4, 0.1, 1.4, 0.2);
                sl.sendParticles(ParticleTypes.EXPLOSION, centre.x, centre.y + 0.2, centre.z, 2, 0.6, 0, 0.6, 0);
            }
            // The box is only a coarse search, reaching 2 blocks up and down; the checks below
            // trim it to a 4.5-block sphere cut off 1.5 above its feet.
            AABB reach = new AABB(centre, centre).inflate(4.5, 2.0, 4.5);
            for (LivingEntity hit : level().getEntitiesOfClass(LivingEntity.class, reach,
                    e -> e != this && e.isAlive() && mayStrike(e))) {
                if (hit instanceof Player p && (p.isCreative() || p.isSpectator())) {
                    continue;
                }
                if (hit.distanceToSqr(centre) > 4.5 * 4.5 || hit.getY() > getY() + 1.5) {
                    continue;
                }
                strike(hit, 1.2f, 0f);
                // Knocks away from the impact horizontally; an entity on the exact centre is sent
                // along the facing instead, and its motion is replaced with 0.6 outward and 0.85
                // up.
                Vec3 shove = hit.position().subtract(centre).multiply(1, 0, 1);
                if (shove.lengthSqr() < 0.0001) {
                    shove = out;
                } else {
                    shove = shove.normalize();
                }
                hit.setDeltaMovement(shove.x * 0.6, 0.85, shove.z * 0.6);
                hit.syncVelocity = true;
            }
        }
        if (t >= SLAM_TICKS) {
            setState(STALK);
        }
    }

    // ---- animation state (client) ------------------------------------------------------------

    /** Fading animation of the current attack move. */
    public final MoveFade blow = new MoveFade();
    /**
     * Client ticks since the state byte last changed, reset in onSyncedDataUpdated and passed to
     * blow.
     */
    private int clientStateTicks;

    /**
     * Previous and current eased weights, lerped by the getters with partialTick for smooth
     * rendering.
     */
    private float exposedO, exposed;
    private float grabO, grab;
    private float stunO, stun;

    // ---- posture -----------------------------------------------------------------------------

    /** Hit by a sonic boom: drops any grip and covers its ears, stunned for 70 ticks. */
    private void coverEars() {
        // The grip is released before the state is overwritten, so the held player loses GRIPPED
        // and grabCooldown restarts.
        if (getState() == GRAB) {
            letGo(false);
        }
        setState(STUNNED);
        stunTicks = 70;
        getNavigation().stop();
        playSound(AosoSounds.ARMORED_WHISPERER_COVER.get(), 1.5f, 0.9f);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Nothing further lands once it is dead or dying.
        if (level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        // Damage that bypasses invulnerability, such as /kill or the void, skips the armour, the
        // intro immunity and the sonic-boom stun.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        if (inIntro()) {
            return false;
        }

        // getEntity is the responsible entity, e.g. an arrow's shooter, so ranged hits also pick
        // prey and count as struggle.
        Entity direct = source.getEntity();
        if (direct instanceof LivingEntity attacker && attacker != this) {
            // Being attacked with no prey makes the attacker prey if choose accepts them.
            if (prey == null) {
                choose(attacker);
            }
            // Five hits from the held player break the grip.
            if (getState() == GRAB && attacker.getUUID().equals(grabbed) && ++struggle >= 5) {
                // Torn free: the player is thrown and grabCooldown restarts; the hit itself still
                // goes through the checks below.
                letGo(true);
                if (attacker instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.translatable("aoso.armored_whisperer.tore_free")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                }
            }
        }

        // A sonic boom deals no damage, even while exposed; it stuns instead.
        if (source.is(DamageTypes.SONIC_BOOM)) {
            coverEars();
            return false;
        }

        // Both the flag and the effect are checked, since the flag is only refreshed in aiStep.
        if (!isExposed() && !hasEffect(AosoEffects.EXPOSED)) {
            blocked(source, direct);
            return false;
        }

        // Only exposed hits reach the base damage handling; cracks and FLAW particles appear only
        // if it reports damage taken.
        boolean wounded = super.hurtServer(level, source, amount);
        if (wounded) {
            playSound(AosoSounds.ARMORED_WHISPERER_CRACK.get(), 1.4f, 0.8f + random.nextFloat() * 0.3f);
            if (level() instanceof ServerLevel sl) {
                BlockParticleOption chips = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState());
                sl.sendParticles(chips, getX(), getY(0.6), getZ(), 14, 0.3, 0.4, 0.3, 0.1);
                sl.sendParticles(FLAW, getX(), getY(0.6), getZ(), 8, 0.3, 0.5, 0.3, 0);
            }
        }
        return wounded;
    }

    private void blocked(DamageSource source, @Nullable Entity direct) {
        playSound(AosoSounds.ARMORED_WHISPERER_CLANG.get(), 1.2f, 0.7f + random.nextFloat() * 0.2f);
        if (level() instanceof ServerLevel sl) {
            // Smoke sits 60% of the way from its centre towards the source, at 60% of its height;
            // without a source position it falls back to a point on its own body.
            Vec3 hit = source.getSourcePosition() != null
                    ? source.getSourcePosition() : position().add(0, 1.4, 0);
            sl.sendParticles(ParticleTypes.SMOKE,
                    Mth.lerp(0.6, getX(), hit.x), getY(0.6), Mth.lerp(0.6, getZ(), hit.z),
                    6, 0.15, 0.2, 0.15, 0.01);
            sl.sendParticles(ParticleTypes.ENCHANTED_HIT, getX(), getY(0.85), getZ(), 5, 0.3, 0.2, 0.3, 0.05);
        }
        // A direct attacker within 4.5 blocks takes thorns damage, is pushed back and gets mining fatigue.
        if (direct instanceof LivingEntity attacker && source.getDirectEntity() == direct
                && attacker.distanceTo(this) < 4.5f) {
            // Requiring the direct and responsible entity to match limits the retaliation to hits
            // dealt in person, not projectiles; it deals 2 thorns damage and Mining Fatigue II for
            // 60 ticks, 3 seconds.
            attacker.hurt(damageSources().thorns(this), 2f);
            Vec3 back = attacker.position().subtract(position()).multiply(1, 0, 1).normalize();
            attacker.push(back.x * 0.5, 0.1, back.z * 0.5);
            attacker.syncVelocity = true;
            attacker.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 60, 1), this);
        }
        // lastBlockedWhisper is shared by all players, so at most one taunt is sent per 100 ticks.
        if (direct instanceof ServerPlayer sp && tickCount - lastBlockedWhisper > 100) {
            lastBlockedWhisper = tickCount;
            whisper(sp, "not_enough");
        }
    }

    /** Cannot be pushed. */
    @Override
    public void push(double dx, double dy, double dz) {
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Every effect but EXPOSED is refused, so potions and similar effects do nothing to it.
        return effect.is(AosoEffects.EXPOSED);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Extra fields go into their own tag, which Nbt.write stores in finally, even if the base
        // save throws.
        CompoundTag extra = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            if (home != null) {
                extra.put("Home", Nbt.pos(home));
            }
            if (prey != null) {
                extra.store("Prey", UUIDUtil.CODEC, prey);
            }
            // Saving the count keeps a reload from resetting it to zero and replaying the crack
            // quakes in aiStep.
            extra.putInt("Cracks", getCracks());
        } finally {
            Nbt.write(output, extra);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag extra = Nbt.read(input);
        super.readAdditionalSaveData(input);
        extra.read("Home", BlockPos.CODEC).ifPresent(p -> home = p);
        if (extra.read("Prey", UUIDUtil.CODEC).isPresent()) {
            prey = extra.read("Prey", UUIDUtil.CODEC).orElse(null);
        }
        // Clamped to 0 through 3, the range aiStep produces.
        entityData.set(DATA_CRACKS, Mth.clamp(extra.getIntOr("Cracks", 0), 0, 3));
        if (hasCustomName()) {
            bossBar.setName(getDisplayName());
        }
        // Raise saved health and follow range to at least the current values.
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        // E.g. a saved base of 800 becomes 1100, while a higher saved value is kept.
        if (maxHealth != null && maxHealth.getBaseValue() < MAX_HEALTH) {
            maxHealth.setBaseValue(MAX_HEALTH);
        }
        AttributeInstance range = getAttribute(Attributes.FOLLOW_RANGE);
        if (range != null && range.getBaseValue() < SIGHT) {
            range.setBaseValue(SIGHT);
        }
    }

    private void quake(float f) {
        // Strength f scales the sound volume, 2 * f, and the upward bounce, 0.22 * f, given to
        // grounded living entities within six blocks of its hitbox.
        playSound(AosoSounds.ARMORED_WHISPERER_PLATE.get(), 2f * f, 0.8f + random.nextFloat() * 0.2f);
        if (level() instanceof ServerLevel sl) {
            BlockParticleOption chips = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState());
            sl.sendParticles(chips, getX(), getY() + 0.1, getZ(), 40, 1.2, 0.05, 1.2, 0.2);
            sl.sendParticles(DUST, getX(), getY(0.5), getZ(), 12, 0.4, 0.6, 0.4, 0);
            // Bounces grounded entities within six blocks.
            AABB near = getBoundingBox().inflate(6.0);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, near,
                    other -> other != this && other.onGround())) {
                e.push(0, 0.22 * f, 0);
                e.syncVelocity = true;
            }
        }
    }

    // ---- death -------------------------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        // Release a held player before dying.
        if (getState() == GRAB) {
            letGo(false);
        }
        super.die(source);
        if (level() instanceof ServerLevel sl) {
            // Reports the death to SealAltarBlockEntity on the server.
            SealAltarBlockEntity.bossDied(sl, this);
        }
        bossBar.setProgress(0);
        bossBar.clear();
        // Only the player credited by the damage source gets the advancement.
        if (source.getEntity() instanceof ServerPlayer sp) {
            award(sp, "korz/shattered_the_armored_whisperer");
        }
    }

    /** Seconds into the death animation at which a plate falls. */
    public static final float[] PLATE_FALLS = { 1.0f, 2.2f, 3.4f, 4.4f };

    @Override
    protected void deathTick(int t) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        for (float fall : PLATE_FALLS) {
            // Seconds become ticks, so plates fall at ticks 20, 44, 68 and 88.
            if (t == Math.round(fall * 20)) {
                quake(1.3f);
                chips(sl, 18, 0.6);
            }
        }
        // Tick 140 is the shatter burst; crumbling follows from 141 to 168, a last quake comes at
        // 172, and from 246 the final collapse begins.
        if (t == 140) {
            playSound(AosoSounds.ARMORED_WHISPERER_SHATTER.get(), 2.5f, 0.85f);
            BlockParticleOption b = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState());
            sl.sendParticles(b, getX(), getY(0.6), getZ(), 90, 0.4, 0.8, 0.4, 0.15);
            sl.sendParticles(DUST, getX(), getY(0.5), getZ(), 16, 0.5, 0.8, 0.5, 0.02);
        }
        // Crumbles every third tick from 141 to 168.
        if (t >= 141 && t <= 168 && t % 3 == 0) {
            chips(sl, 14, 1.4);
            if (t % 6 == 0) {
                playSound(SoundEvents.BASALT_BREAK, 1.4f, 0.55f + random.nextFloat() * 0.2f);
            }
        }
        if (t == 172) {
            quake(0.9f);
        }
        if (t == 246) {
            playSound(SoundEvents.DEEPSLATE_BREAK, 2f, 0.5f);
            playSound(SoundEvents.CHAIN_BREAK, 1.6f, 0.6f);
        }
        // From tick 246 until the death ends, chips fall on every even tick.
        if (t >= 246 && t % 2 == 0) {
            chips(sl, 22, 1.6);
        }
    }

    private void chips(ServerLevel sl, int n, double spread) {
        // Three layers of block particles at its feet with counts n, n / 2 and n / 3 using integer
        // division, e.g. n = 14 gives 14, 7 and 4.
        double y = getY() + 0.15;
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState()),
                getX(), y, getZ(), n, spread, 0.12, spread, 0.12);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()),
                getX(), y, getZ(), n / 2, spread, 0.12, spread, 0.12);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_CHAIN.defaultBlockState()),
                getX(), y, getZ(), n / 3, spread, 0.1, spread, 0.1);
    }

    @Override
    protected void deathEnded(ServerLevel sl) {
        chips(sl, 60, 1.8);
    }

    private static void award(ServerPlayer player, String advancement) {
        // Looks up the advancement through Aoso.id and grants every remaining criterion,
        // completing it; if the advancement is not found, nothing happens.
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(Aoso.id(advancement));
        if (holder == null) {
            return;
        }
        for (String criterion : player.getAdvancements().getOrStartProgress(holder).getRemainingCriteria()) {
            player.getAdvancements().award(holder, criterion);
        }
    }

    // ---- boss bar ----------------------------------------------------------------------------

    private void updateBossBar() {
        // Visible only while there is live prey and the intro is over.
        bossBar.update(preyEntity() != null && !inIntro());
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // A player who stops tracking it is taken off the bar.
        bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // The bar is held only on the server.
        if (!level().isClientSide()) {
            bossBar.clear();
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Removal during a grip frees the held player first, so GRIPPED is taken off at once.
        if (getState() == GRAB && !level().isClientSide()) {
            letGo(false);
        }
        bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the bar title matching the display name.
        bossBar.setName(getDisplayName());
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Marked persistent and refuses removal for distance, so it stays loaded with its chunk.
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    private void clientTick() {
        clientStateTicks++;
        byte s = getState();
        // Only attack states feed the fade, -1 otherwise; clientStateTicks tells it how long the
        // current state has lasted on the client.
        blow.tick(s == REACH || s == SWAT || s == SLAM ? s : -1, clientStateTicks);

        exposedO = exposed;
        grabO = grab;
        stunO = stun;

        // Each weight moves a fixed fraction towards 0 or 1 per tick; e.g. exposure rising from 0
        // goes 0.2, 0.36, 0.488.
        exposed += ((isExposed() ? 1f : 0f) - exposed) * 0.2f;
        grab += ((getState() == GRAB ? 1f : 0f) - grab) * 0.25f;
        stun += ((getState() == STUNNED ? 1f : 0f) - stun) * 0.3f;

        // About one tick in three spawns a red speck while exposed.
        if (isExposed() && random.nextInt(3) == 0) {
            level().addParticle(FLAW,
                    getRandomX(0.6), getY(0.3 + random.nextDouble() * 0.5), getRandomZ(0.6),
                    0, 0.01, 0);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Restarts the client clock on any state change sent by the server.
        if (DATA_STATE.equals(key)) {
            clientStateTicks = 0;
        }
    }

    public float getExposed(float partialTick) {
        // partialTick 0 gives the previous tick's value, 1 the current one.
        return Mth.lerp(partialTick, exposedO, exposed);
    }

    public float getGrab(float partialTick) {
        return Mth.lerp(partialTick, grabO, grab);
    }

    public float getStun(float partialTick) {
        return Mth.lerp(partialTick, stunO, stun);
    }

    // ---- sound -------------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        // No ambient sound; its voice comes through whispers.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return AosoSounds.ARMORED_WHISPERER_CRACK.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return AosoSounds.ARMORED_WHISPERER_PLATE.get();
    }

    /** Steps silently while the prey is within seven blocks and looking away from it. */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        LivingEntity target = preyEntity();
        // Looking away means the horizontal dot product of the prey's view with the direction to
        // it is below -0.2, roughly more than 102 degrees away.
        if (target != null && target.distanceToSqr(this) < 7 * 7) {
            Vec3 look = target.getViewVector(1f);
            Vec3 toMe = position().subtract(target.position()).normalize();
            if (look.x * toMe.x + look.z * toMe.z < -0.2) {
                return;
            }
        }
        playSound(AosoSounds.ARMORED_WHISPERER_STEP.get(), 1.6f, 1f);
    }

    @Override
    public SoundEvent presence() {
        // Passed to the boss base class as the presence sound.
        return AosoSounds.KORZ_PRESENCE_WHISPER.get();
    }
}
