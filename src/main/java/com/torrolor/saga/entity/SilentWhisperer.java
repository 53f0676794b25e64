/*
 * A boss mob driven by a byte state machine (IDLE, HUNT, BROKEN, COMBO, SWEEP) that is synced to
 * clients through DATA_STATE. On the server, aiStep counts down cooldowns and dispatches on the
 * state. While hunting, it applies a staged SILENCED effect and heartbeat sounds to nearby
 * players, and picks between a plain windup strike, a three-blow combo and an enraged sweep. Loud
 * game events reach breakSilence through onGameEvent and loudNoise. That puts the boss into BROKEN
 * for 90 ticks, during which it takes double damage instead of 0.4×. Clients animate from the
 * synced state and the EVENT_WINDUP entity event, and the home position is saved with the entity.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.compat.Snd;
import com.torrolor.saga.entity.boss.MoveFade;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.VanillaGameEvent;

public class SilentWhisperer extends AosoBoss {

    /**
     * State bytes stored in DATA_STATE. IDLE scans for a player to hunt; HUNT chases the prey and
     * chooses moves.
     */
    public static final byte IDLE = 0;
    public static final byte HUNT = 1;

    /**
     * COMBO_TICKS and SWEEP_TICKS are the stateTicks values at which comboTick and sweepTick hand
     * control back to HUNT.
     */
    public static final byte BROKEN = 2;
    public static final byte COMBO = 3;
    public static final byte SWEEP = 4;
    public static final int COMBO_TICKS = 32;
    public static final int SWEEP_TICKS = 28;

    /**
     * Distances are in blocks. SIGHT is both the IDLE spotting radius and the follow range, FIELD
     * is the radius of the silence effect, and NEAR and TOUCH split players inside it into stages
     * 0, 1 and 2.
     */
    public static final double MAX_HEALTH = 950.0;
    public static final double SIGHT = 100.0;
    public static final double FIELD = 30.0;
    public static final double NEAR = 17.0;
    public static final double TOUCH = 7.0;
    /**
     * WINDUP is the number of ticks between starting a plain strike and the blow landing.
     * BROKEN_TICKS is the length of the BROKEN state and also of the awaken phase.
     */
    public static final int WINDUP = 14;
    public static final int BROKEN_TICKS = 90;

    /**
     * INTRO_BEHIND is the intro countdown value at which introTick tries to teleport behind the
     * viewer.
     */
    public static final int INTRO_TICKS = 220;
    public static final int DEATH_TICKS = 200;
    public static final int INTRO_BEHIND = 72;

    /**
     * Custom entity event id broadcast when a strike windup starts, so the client can run its own
     * windup countdown in handleEntityEvent.
     */
    private static final byte EVENT_WINDUP = 95;

    /**
     * Synced so that client code (isBroken, the blow animation) sees the same state as the server;
     * onSyncedDataUpdated restarts clientStateTicks on every change.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(SilentWhisperer.class, EntityDataSerializers.BYTE);

    /**
     * Stays null until finalizeSpawn, setHome, a load with a saved Home, or the first server
     * aiStep fills it in.
     */
    @Nullable
    BlockPos home;

    /**
     * Only the UUID is kept; preyEntity resolves it each tick, so a target that vanishes, dies or
     * strays too far drops the boss back to IDLE.
     */
    @Nullable
    private UUID prey;
    /**
     * When above zero, windup counts down once per server tick, and the strike lands on the tick
     * it reaches zero.
     */
    int strikeCooldown;
    int windup;
    /**
     * Reset to 0 by setState and advanced only in the unblocked part of aiStep; comboTick and
     * sweepTick time their blows from it.
     */
    private int stateTicks;
    /**
     * Starts at 160 so the first blink cannot happen right after the hunt begins.
     */
    private int blinkCooldown = 160;
    private int breakCooldown;
    private int brokenTicks;

    /**
     * Last silence stage each player was in. It lets silence() react only to changes, and is
     * cleared on toIdle and per player by breakSilence.
     */
    private final Map<UUID, Integer> lastStage = new HashMap<>();

    /**
     * The tickCount at which each player's next heartbeat may play.
     */
    private final Map<UUID, Integer> nextBeat = new HashMap<>();

    /**
     * Shown only while the boss is out of its intro and not IDLE, as decided in updateBossBar.
     */
    private final AosoBossBar bossBar = new AosoBossBar(
            this, BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10, true, false, 48.0);

    /**
     * Client-only countdown started by EVENT_WINDUP and decremented in the client branch of
     * aiStep; getWindup turns it into a 0..1 progress.
     */
    private int clientWindup;
    private int clientWindupMax = WINDUP;

    /**
     * setSilent(true) mutes sounds the entity would make through its own sound calls; the boss's
     * sounds here are played through level.playSound and Snd.notify instead.
     */
    public SilentWhisperer(EntityType<? extends SilentWhisperer> type, Level level) {
        super(type, level);
        this.xpReward = 60;

        this.setSilent(true);
        this.setNoGravity(false);
    }

    /**
     * Intro and death lengths match the countdown values that introTick and deathTick compare
     * against.
     */
    @Override protected String cinematic() { return "silent"; }
    @Override protected int introTicks() { return INTRO_TICKS; }
    @Override protected int deathTicks() { return DEATH_TICKS; }
    @Override protected double introRange() { return 26.0; }

    /**
     * High knockback resistance, a 64-block safe fall distance and the causeFallDamage override
     * keep the boss from being knocked away or hurt by the drops its teleports can cause.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2)
                .add(Attributes.FOLLOW_RANGE, SIGHT)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.STEP_HEIGHT, 1.5)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                .add(Attributes.ARMOR, 6.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every new entity starts IDLE.
        builder.define(DATA_STATE, IDLE);
    }

    @Override
    protected void registerGoals() {
        // Only two goals are registered; all state changes happen in aiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SilentWhispererGoal(this));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // The spawn block becomes the home position.
        this.home = this.blockPosition();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * These read synced data, so they give the same answer on client and server.
     */
    public byte getState() { return this.entityData.get(DATA_STATE); }
    public boolean isBroken() { return getState() == BROKEN; }
    public boolean isHunting() { return getState() == HUNT; }

    /**
     * Setting the current state again is a no-op, so a repeated setState(HUNT) does not restart
     * stateTicks.
     */
    void setState(byte state) {
        if (getState() == state) return;
        this.entityData.set(DATA_STATE, state);
        this.stateTicks = 0;
    }

    public void setHome(BlockPos home) { this.home = home; }

    /**
     * Falls back to the current block when no home is set.
     */
    Vec3 homeCenter() { return Vec3.atBottomCenterOf(this.home != null ? this.home : this.blockPosition()); }

    @Nullable
    LivingEntity preyEntity() {
        if (this.prey == null || !(this.level() instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(this.prey);
        if (!(e instanceof LivingEntity le) || !le.isAlive()) return null;
        if (le instanceof Player p && (p.isCreative() || p.isSpectator())) return null;
        if (le.distanceToSqr(this) >= 17000.0) return null;
        return le;
    }

    /**
     * Progress runs from 0 at the start of the windup to 1 when the blow lands. For example, with
     * clientWindup 7, clientWindupMax 14 and partialTick 0, the result is 1 − 7/14 = 0.5.
     */
    public float getWindup(float partialTick) {
        return this.clientWindup > 0
                ? Mth.clamp(1.0F - (this.clientWindup - partialTick) / this.clientWindupMax, 0.0F, 1.0F)
                : 0.0F;
    }

    @Override
    public void aiStep() {
        super.aiStep();

        // Client branch: count down the windup, advance the local state timer, and feed blow the
        // state only during COMBO or SWEEP (-1 otherwise). About one tick in three drops ash
        // particles. The early return keeps all AI on the server.
        if (this.level().isClientSide()) {
            if (this.clientWindup > 0) this.clientWindup--;
            this.clientStateTicks++;
            byte st = getState();
            this.blow.tick(st == COMBO || st == SWEEP ? st : -1, this.clientStateTicks);
            if (this.random.nextInt(3) == 0) {
                this.level().addParticle(ParticleTypes.WHITE_ASH,
                        this.getRandomX(1.4), this.getY() + this.random.nextDouble() * 0.6,
                        this.getRandomZ(1.4), 0.0, 0.01, 0.0);
            }
            return;
        }

        if (this.home == null) this.home = this.blockPosition();

        // No AI runs during the intro or the death sequence; only the bar is refreshed.
        if (this.inIntro() || this.isDeadOrDying()) {
            updateBossBar();
            return;
        }

        // While reeling, any pending strike is cancelled and stateTicks is frozen.
        if (reeling()) {
            this.windup = 0;
            updateBossBar();
            return;
        }

        this.stateTicks++;

        // Every cooldown drops by cdStep() per tick and is clamped at zero, so a large step cannot
        // push it negative.
        int step = cdStep();
        if (this.strikeCooldown > 0) this.strikeCooldown = Math.max(0, this.strikeCooldown - step);
        if (this.breakCooldown > 0) this.breakCooldown = Math.max(0, this.breakCooldown - step);
        if (this.comboCooldown > 0) this.comboCooldown = Math.max(0, this.comboCooldown - step);
        if (this.sweepCooldown > 0) this.sweepCooldown = Math.max(0, this.sweepCooldown - step);

        LivingEntity prey = preyEntity();

        switch (getState()) {
            case IDLE -> {
                // The nearest player within SIGHT is checked every 10 ticks. They must be in
                // neither creative nor spectator mode and be in line of sight before the hunt
                // starts.
                if (this.tickCount % 10 == 0) {
                    Player p = this.level().getNearestPlayer(this, SIGHT);
                    if (p != null && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(p) && this.hasLineOfSight(p))
                        hunt(p);
                }
            }
            case HUNT -> {
                // HUNT, COMBO and SWEEP all fall back to IDLE when the prey is lost, and all of
                // them keep the silence field active.
                if (prey == null) { toIdle(); break; }
                silence();
                huntTick(prey);
            }
            case BROKEN -> {
                // BROKEN stands still until brokenTicks runs out. It then starts a 160-tick
                // breakCooldown so noise cannot re-break it at once, and returns to HUNT only if
                // the prey is still valid.
                this.getNavigation().stop();
                if (--this.brokenTicks <= 0) {
                    this.setGlowingTag(false);
                    this.breakCooldown = 160;
                    setState(prey != null ? HUNT : IDLE);
                }
            }
            case COMBO -> {
                if (prey == null) { toIdle(); break; }
                silence();
                comboTick(prey);
            }
            case SWEEP -> {
                if (prey == null) { toIdle(); break; }
                silence();
                sweepTick(prey);
            }
        }

        // Tick 7 of the 14-tick windup is its midpoint, which is where the hand glint shows.
        if (this.windup == 7 && prey != null)
            poise().glint(handPos(), false, 0);
        // The windup is decremented even without prey, but the strike fires only when a prey
        // exists on the tick it reaches zero.
        if (this.windup > 0 && --this.windup == 0 && prey != null) strike(prey);

        updateBossBar();
    }

    /**
     * Locks onto the player, enters HUNT and asks for the intro cinematic.
     */
    private void hunt(Player player) {
        this.prey = player.getUUID();
        this.setTarget(player);
        setState(HUNT);
        wantIntro(player);
    }

    @Override
    protected void introTick(int left) {
        this.getNavigation().stop();
        Player player = introViewer();
        if (left == INTRO_BEHIND && player != null) {
            Vec3 back = player.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            // With almost no horizontal separation there is no usable direction, so no teleport is
            // attempted.
            if (back.lengthSqr() < 1.0E-4) return;
            Vec3 d = back.normalize();

            for (double dist : new double[] {3.0, 2.6, 3.5, 2.2}) {
                int x = Mth.floor(player.getX() + d.x * dist);
                int z = Mth.floor(player.getZ() + d.z * dist);
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, Mth.floor(player.getY()) + 2, z);
                for (int i = 0; i < 6; i++) {
                    if (!this.level().getBlockState(pos.below()).isAir()
                            && this.level().getBlockState(pos).isAir()
                            && this.level().getBlockState(pos.above()).isAir()
                            && this.level().getBlockState(pos.above(2)).isAir()) {
                        this.teleportTo(player.getX() + d.x * dist, pos.getY(), player.getZ() + d.z * dist);
                        faceCine(player);
                        return;
                    }
                    pos.move(0, -1, 0);
                }
            }
        }
    }

    @Override
    protected void introEnded() {
        this.strikeCooldown = Math.max(this.strikeCooldown, 40);
        this.blinkCooldown = Math.max(this.blinkCooldown, 200);
    }

    /**
     * Clearing lastStage makes a later hunt resend stage messages; nextBeat is kept.
     */
    private void toIdle() {
        this.prey = null;
        this.setTarget(null);
        this.windup = 0;
        setState(IDLE);
        this.lastStage.clear();
    }

    /**
     * One chooser is reused across ticks: begin() opens a round, offer() adds weighted candidates,
     * pick() chooses one and used() records the choice.
     */
    private final MoveChooser chooser = new MoveChooser(2, 0.6).patient(1.4);

    /**
     * Move ids passed to the chooser; M_STRIKE is the plain windup strike.
     */
    private static final int M_SWEEP = 1, M_COMBO = 2, M_STRIKE = 3;

    private void huntTick(LivingEntity prey) {
        double dist = this.distanceTo(prey);
        CombatMemory.Habits h = habits(prey);

        // The blink needs an expired cooldown, prey more than 6 blocks away and no windup. The
        // next cooldown is 140–219 ticks scaled down by the guard and distance habits; for
        // example, a roll of 180 with guard 0.5 and distance 0.5 gives 180 × (1 − 0.15 − 0.1) =
        // 135. The cooldown is reset even when behind() finds no spot.
        if (--this.blinkCooldown <= 0 && dist > 6.0 && this.windup == 0) {
            this.blinkCooldown = (int) ((140 + this.random.nextInt(80))
                    * (1.0 - 0.3 * h.guard - 0.2 * h.distance));
            Vec3 to = behind(prey, 5.5 + this.random.nextDouble() * 2.5);
            if (to != null) {
                this.teleportTo(to.x, to.y, to.z);
                this.lookAt(prey, 360.0F, 360.0F);
            }
        }
        // A pending windup blocks any new move choice.
        if (this.windup != 0) return;

        boolean rage = poise().enraged();
        boolean sight = this.hasLineOfSight(prey);
        MoveChooser r = chooser.begin();

        // Only moves whose cooldown is zero and whose range check passes are offered: the sweep
        // needs rage and under 3.8 blocks, the combo needs sight and under 3.0, and the strike
        // needs sight and under 3.2. For example, with guard 0.5 the combo weighs 1.4 + 0.4 = 1.8
        // and the strike 1.2 + 0.5 = 1.7.
        if (rage && this.sweepCooldown == 0 && dist < 3.8)
            r.offer(M_SWEEP, 1.6 + 1.0 * h.dodge + 0.6 * h.pressure);
        if (this.comboCooldown == 0 && dist < 3.0 && sight)
            r.offer(M_COMBO, 1.4 + 0.8 * (1.0 - h.guard));
        if (this.strikeCooldown == 0 && dist < 3.2 && sight)
            r.offer(M_STRIKE, 1.2 + 1.0 * h.guard);

        int pick = r.pick(this.random);
        // A negative pick means nothing was chosen this tick.
        if (pick < 0) return;
        r.used(pick);
        if (pick == M_SWEEP) {
            setState(SWEEP);
            this.sweepCooldown = 200;
            this.getNavigation().stop();
            poise().glint(handPos(), true, 20);
        } else if (pick == M_COMBO) {
            setState(COMBO);
            this.comboCooldown = rage ? 70 : 110;
            this.getNavigation().stop();
            faceNow(prey);
        } else {
            this.windup = WINDUP;
            this.level().broadcastEntityEvent(this, EVENT_WINDUP);
        }
    }

    @Nullable
    private Vec3 behind(LivingEntity prey, double dist) {
        Vec3 look = prey.getLookAngle().multiply(1.0, 0.0, 1.0);
        // A straight up or down look has no horizontal part, so +z is used instead.
        if (look.lengthSqr() < 1.0E-4) look = new Vec3(0, 0, 1);
        Vec3 d = look.normalize();
        for (int i = 0; i < 6; i++) {
            double a = (this.random.nextDouble() - 0.5) * 1.6;
            Vec3 dir = new Vec3(-d.x * Math.cos(a) + d.z * Math.sin(a), 0,
                    -d.z * Math.cos(a) - d.x * Math.sin(a));
            int x = Mth.floor(prey.getX() + dir.x * dist);
            int z = Mth.floor(prey.getZ() + dir.z * dist);
            int y = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - prey.getY()) < 5.0
                    && this.level().getBlockState(new BlockPos(x, y, z)).isAir()
                    && this.level().getBlockState(new BlockPos(x, y + 1, z)).isAir()
                    && this.level().getBlockState(new BlockPos(x, y + 2, z)).isAir())
                return new Vec3(x + 0.5, y, z + 0.5);
        }
        return null;
    }

    private void strike(LivingEntity prey) {
        // The blow is dropped if the prey got more than 4.2 blocks away during the windup or the
        // boss broke meanwhile.
        if (this.distanceTo(prey) > 4.2F || isBroken()) return;

        this.lookAt(prey, 360.0F, 360.0F);
        this.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);

        // The debuffs apply only when the attack lands, but the strike sound and the new cooldown
        // (22 ticks enraged, 34 otherwise) apply either way.
        if (Dmg.attack(this, prey)) {
            prey.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), this);
            prey.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
        }
        this.level().playSound(null, prey.getX(), prey.getY(), prey.getZ(),
                AosoSounds.SILENT_WHISPERER_STRIKE.get(), SoundSource.HOSTILE, 1.4F,
                0.9F + this.random.nextFloat() * 0.15F);
        this.strikeCooldown = poise().enraged() ? 22 : 34;

        // Afterwards there is a 75% chance when enraged, otherwise 50%, to reappear 4.5 blocks
        // behind the prey.
        if (this.random.nextFloat() < (poise().enraged() ? 0.75f : 0.5f)) {
            Vec3 to = behind(prey, 4.5);
            if (to != null) this.teleportTo(to.x, to.y, to.z);
        }
    }

    /**
     * The starting values of 60 and 120 keep a fresh boss from opening with a combo or a sweep;
     * aiStep counts them down.
     */
    private int comboCooldown = 60;
    private int sweepCooldown = 120;

    @Override
    protected boolean awakens() { return true; }
    @Override
    protected int awakenTicks() { return BROKEN_TICKS; }

    @Override
    protected void awakenTick(int left) {
        if (left % 10 == 0 && this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SCULK_SOUL, this.getX(),
                    this.getY() + 1.5, this.getZ(), 6, 0.6, 1.0, 0.6, 0.02);
        }
    }

    @Override
    protected Poise.Config poiseConfig() {
        return new Poise.Config()
                .parries(3.0f).stagger(24).broken(70)
                .evade(0.18f, 0.85f).enrage(0.5f);
    }

    @Override
    public void onReel(int ticks) {
        this.windup = 0;
        byte s = getState();
        if (s == COMBO || s == SWEEP) setState(HUNT);
    }

    @Override
    public boolean freeToEvade() { return getState() == HUNT && this.windup == 0; }

    @Override
    public boolean mayRage() {
        return super.mayRage() && getState() == HUNT && this.windup == 0;
    }

    /**
     * (sx, sz) is the horizontal facing vector from yaw; the point sits 0.9 blocks forward, 0.5 to
     * the side and 2.6 up.
     */
    private Vec3 handPos() {
        float yaw = this.getYRot() * ((float)Math.PI / 180F);
        double sx = -Mth.sin(yaw), sz = Mth.cos(yaw);
        return new Vec3(this.getX() + sx * 0.9 - sz * 0.5,
                this.getY() + 2.6,
                this.getZ() + sz * 0.9 + sx * 0.5);
    }

    private void comboTick(LivingEntity prey) {
        // Combo timeline in stateTicks: it turns to face the prey during 0–4, 12–13 and 18–20,
        // glints at 4, 11 and 19, lands light blows at 8 and 15, and lands a heavier blow with a
        // stronger forward stride at 25. It ends at COMBO_TICKS (32).
        int t = this.stateTicks;
        if (t < 5 || (t > 11 && t < 14) || (t > 17 && t < 21)) faceNow(prey);

        if (t == 4 || t == 11 || t == 19) poise().glint(handPos(), false, 0);

        if (t == 8 || t == 15) {
            playStrike(prey, 0.8F);
            stride(0.25);
            // Slowness or blindness goes to the prey only when sweep() reports a hit.
            if (sweep(2.6, 140, 0.75f, 0.3f))
                prey.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), this);
        }
        if (t == 25) {
            playStrike(prey, 1.3F);
            stride(0.35);
            if (sweep(2.9, 90, 1.3f, 0.8f))
                prey.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), this);
        }

        if (t >= COMBO_TICKS) setState(HUNT);
    }

    private void sweepTick(LivingEntity prey) {
        // One burst at tick 15 hits every entity returned by inArc(3.6, 360), blinds each for 40
        // ticks and draws a 40-point particle ring of radius 2.5. HUNT resumes at SWEEP_TICKS
        // (28).
        int t = this.stateTicks;
        if (t == 15) {
            playStrike(prey, 1.4F);
            for (LivingEntity e : inArc(3.6, 360)) {
                strike(e, 1.4f, 1.1f);
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), this);
            }
            if (this.level() instanceof ServerLevel sl) {
                for (int i = 0; i < 40; i++) {
                    double a = i / 40.0 * Math.PI * 2;
                    sl.sendParticles(ParticleTypes.WHITE_ASH,
                            this.getX() + Math.cos(a) * 2.5, this.getY() + 1.4,
                            this.getZ() + Math.sin(a) * 2.5, 2, 0.1, 0.1, 0.1, 0.02);
                }
            }
        }
        if (t >= SWEEP_TICKS) setState(HUNT);
    }

    private void playStrike(LivingEntity prey, float volume) {
        this.level().playSound(null, prey.getX(), prey.getY(), prey.getZ(),
                AosoSounds.SILENT_WHISPERER_STRIKE.get(), SoundSource.HOSTILE, volume,
                0.9F + this.random.nextFloat() * 0.15F);
    }

    private void stride(double power) {
        // Pushes the boss horizontally along its facing, scaled by power, on top of its current
        // motion.
        Vec3 f = Vec3.directionFromRotation(0.0F, this.getYRot());
        this.setDeltaMovement(this.getDeltaMovement().add(f.x * power, 0.0, f.z * power));
        this.syncVelocity = true;
    }

    /**
     * Client-side animation state, ticked from aiStep with the current move and clientStateTicks.
     */
    public final MoveFade blow = new MoveFade();
    private int clientStateTicks;

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Zeroing the client timer whenever the state arrives keeps it lined up with the server's
        // stateTicks, which setState also zeroes.
        if (DATA_STATE.equals(accessor)) this.clientStateTicks = 0;
    }
    /**
     * Stages are 2 under TOUCH, 1 under NEAR and 0 out to FIELD. SILENCED is reapplied every 10
     * ticks for 30 ticks with the stage as amplifier, so it outlasts each refresh.
     */
    private void silence() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        List<ServerPlayer> nearby = sl.getPlayers(
                p -> !p.isSpectator() && p.distanceToSqr(this) < FIELD * FIELD);

        for (ServerPlayer p : nearby) {
            double dist = p.distanceTo(this);
            int stage = dist < TOUCH ? 2 : dist < NEAR ? 1 : 0;

            if (this.tickCount % 10 == 0)
                p.addEffect(new MobEffectInstance(AosoEffects.SILENCED,
                        30, stage, true, false, true), this);

            // The default of -1 makes a player's first stage, even 0, count as a rise. Only rises
            // send the overlay message, and only entering stage 1 plays the onset sound; drops
            // just update the map.
            int old = this.lastStage.getOrDefault(p.getUUID(), -1);
            if (stage != old) {
                this.lastStage.put(p.getUUID(), stage);
                if (stage > old) {
                    if (stage == 1)
                        Snd.notify(p, AosoSounds.SILENT_WHISPERER_ONSET.get(), SoundSource.HOSTILE, 0.8F, 1.0F);
                    p.sendOverlayMessage(Component.translatable("aoso.silent_whisperer.stage." + stage)
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                }
            }

            // Stage 2 gets no heartbeat.
            if (stage > 1) continue;

            int next = this.nextBeat.getOrDefault(p.getUUID(), 0);
            if (this.tickCount >= next) {
                // The gap grows with distance from 8 ticks at TOUCH to 28 at FIELD. For example,
                // at 17.5 blocks: 8 + 20 × 10.5/23 ≈ 17.1, truncated to 17. Pitch 1.12 needs a gap
                // under 14, which means under about 13.9 blocks, so it happens only in stage 1.
                int gap = (int) Mth.clampedLerp(8.0, 28.0, (dist - TOUCH) / 23.0);
                this.nextBeat.put(p.getUUID(), this.tickCount + gap);

                Snd.notify(p, AosoSounds.SILENT_WHISPERER_HEARTBEAT.get(),
                        SoundSource.HOSTILE, stage == 1 ? 1.0F : 0.6F,
                        gap < 14 ? 1.12F : 1.0F);
            }
        }
    }

    public void breakSilence() {
        // Only plain HUNT can break, so noise during IDLE, COMBO, SWEEP or an existing BROKEN does
        // nothing, and neither does noise during breakCooldown, the intro or dying.
        if (getState() != HUNT || this.breakCooldown > 0
                || inIntro() || isDeadOrDying()) return;

        this.windup = 0;
        setState(BROKEN);
        this.brokenTicks = BROKEN_TICKS;
        this.setGlowingTag(true);
        this.getNavigation().stop();

        if (this.level() instanceof ServerLevel sl) {
            sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                    AosoSounds.SILENT_WHISPERER_SHATTER.get(), SoundSource.HOSTILE, 2.5F, 1.0F);
            sl.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    this.getX(), this.getY(2.6), this.getZ(), 1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY(0.6), this.getZ(),
                    40, 0.6, 1.2, 0.6, 0.12);
            // Players within √1350 ≈ 36.7 blocks lose SILENCED. Their stage entry is cleared, so
            // the stage messages play again once the hunt resumes.
            for (ServerPlayer p : sl.getPlayers(pl -> pl.distanceToSqr(this) < 1350.0)) {
                p.removeEffect(AosoEffects.SILENCED);
                this.lastStage.remove(p.getUUID());
                p.sendOverlayMessage(Component.translatable("aoso.silent_whisperer.broken").withStyle(ChatFormatting.WHITE));
            }
        }
    }

    public static void loudNoise(Level level, Vec3 at, double radius) {
        // Every whisperer whose bounding box meets the cube of half-width radius around the point
        // is broken.
        if (level.isClientSide()) return;
        for (SilentWhisperer w : level.getEntitiesOfClass(SilentWhisperer.class,
                new AABB(at, at).inflate(radius))) w.breakSilence();
    }

    public static void onGameEvent(VanillaGameEvent event) {
        Level level = event.getLevel();
        if (level.isClientSide()) return;
        var type = event.getVanillaEvent();
        // Instruments, note blocks, explosions, shrieks, lightning and RESONATE_15 count as loud.
        // A block change counts only when the block now at that spot is a bell, and each loud
        // event reaches 26 blocks.
        boolean loud = type.is(GameEvent.INSTRUMENT_PLAY)
                || type.is(GameEvent.NOTE_BLOCK_PLAY)
                || type.is(GameEvent.EXPLODE)
                || type.is(GameEvent.SHRIEK)
                || type.is(GameEvent.LIGHTNING_STRIKE)
                || type.is(GameEvent.RESONATE_15);
        if (!loud && type.is(GameEvent.BLOCK_CHANGE))
            loud = level.getBlockState(BlockPos.containing(event.getEventPosition()))
                    .getBlock() instanceof BellBlock;
        if (loud) loudNoise(level, event.getEventPosition(), 26.0);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.level().isClientSide()) return false;
        // Damage that bypasses invulnerability passes through unscaled, even during the intro.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return super.hurtServer(level, source, amount);
        if (this.inIntro()) return false;

        // Any non-creative, non-spectator player who hits an IDLE boss starts a hunt.
        if (getState() == IDLE && source.getEntity() instanceof Player p
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(p))
            hunt(p);

        // Damage is doubled while BROKEN and cut to 0.4× otherwise: 20 becomes 40 or 8. Each hit
        // taken while BROKEN extends brokenTicks by 6, capped at 130.
        float dealt = isBroken() ? amount * 2.0F : amount * 0.4F;
        boolean hit = super.hurtServer(level, source, dealt);
        if (hit && isBroken()) this.brokenTicks = Math.min(BROKEN_TICKS + 40, this.brokenTicks + 6);
        return hit;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Restarts the client windup countdown that getWindup reads.
        if (id == EVENT_WINDUP) {
            this.clientWindup = WINDUP;
            this.clientWindupMax = WINDUP;
        } else super.handleEntityEvent(id);
    }

    @Override
    public void die(DamageSource source) {
        // Clears SILENCED within √1800 ≈ 42.4 blocks, notifies SealAltarBlockEntity, empties the
        // boss bar and, for a player killer, grants the defeat advancement.
        super.die(source);
        this.windup = 0;
        this.setGlowingTag(false);

        if (this.level() instanceof ServerLevel level) {
            for (ServerPlayer p : level.getPlayers(pl -> pl.distanceToSqr(this) < 1800.0))
                p.removeEffect(AosoEffects.SILENCED);

            SealAltarBlockEntity.bossDied(level, this);
        }

        this.bossBar.setProgress(0.0F);
        this.bossBar.clear();

        if (source.getEntity() instanceof ServerPlayer sp)
            award(sp, "korz/defeated_the_silent_whisperer");
    }

    @Override
    protected void deathTick(int left) {
        if (!(this.level() instanceof ServerLevel level)) return;

        if (left > DEATH_TICKS - 132 && left < 118 && left % 3 == 0) {
            level.sendParticles(ParticleTypes.WHITE_ASH,
                    this.getX(), this.getY() + 0.4 + (118 - left) / 30.0, this.getZ(),
                    25, 0.7, 0.4, 0.7, 0.02);
        }
        if (left == 122) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    AosoSounds.SILENT_WHISPERER_SHATTER.get(), SoundSource.HOSTILE, 4.0F, 0.75F);
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    this.getX(), this.getY() + 1.0, this.getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 0.6, this.getZ(),
                    70, 0.8, 0.6, 0.8, 0.18);
            level.sendParticles(ParticleTypes.WHITE_ASH, this.getX(), this.getY() + 0.5, this.getZ(),
                    120, 2.5, 1.0, 2.5, 0.05);
        }
        if (left > 124 && left < 170 && left % 4 == 0) {
            level.sendParticles(ParticleTypes.WHITE_ASH, this.getX(), this.getY() + 0.3, this.getZ(),
                    12, 0.6, 0.15, 0.6, 0.01);
        }
    }

    @Override
    protected void deathEnded(ServerLevel level) {
        level.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.3, this.getZ(),
                30, 0.6, 0.2, 0.6, 0.02);
    }

    /**
     * Completes every remaining criterion of the advancement, and does nothing if the id is not
     * registered.
     */
    private static void award(ServerPlayer player, String path) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(Aoso.id(path));
        if (holder == null) return;
        for (String c : player.getAdvancements().getOrStartProgress(holder).getRemainingCriteria())
            player.getAdvancements().award(holder, c);
    }

    private void updateBossBar() {
        this.bossBar.update(!inIntro() && getState() != IDLE);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!this.level().isClientSide()) this.bossBar.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        this.bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        // Keeps the bar title in step with the entity's display name.
        super.setCustomName(name);
        this.bossBar.setName(this.getDisplayName());
    }

    /**
     * The boss never despawns, takes no fall damage and makes no step sounds.
     */
    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean removeWhenFarAway(double dist) { return false; }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) { return false; }

    @Override protected void playStepSound(BlockPos pos, BlockState state) {}

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            if (this.home != null) tag.put("Home", Nbt.pos(this.home));
        } finally {
            Nbt.write(output, tag);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);

        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getBaseValue() < MAX_HEALTH) hp.setBaseValue(MAX_HEALTH);

        tag.read("Home", BlockPos.CODEC).ifPresent(h -> this.home = h);
        if (this.hasCustomName()) this.bossBar.setName(this.getDisplayName());
        this.setGlowingTag(false);
    }

    /**
     * Non-spectator players inside the entity's bounding box grown by range.
     */
    static List<Player> near(Level level, Entity using, double range) {
        return level.getEntitiesOfClass(Player.class, using.getBoundingBox().inflate(range),
                p -> !p.isSpectator());
    }
}
