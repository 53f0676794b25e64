/*
 * An armoured, shield-carrying monster that does not die when its health runs out: it collapses,
 * lies down for a while and then stands back up, unless a close-range or explosive blow shatters
 * it while it is down. A synced state byte drives the cycle: die calls fallApart to enter FALLEN,
 * tick moves it to RISING after DOWN_TICKS and back to STANDING after RISE_TICKS. The server times
 * each state with stateTicks, and the client keeps its own clientStateTicks for animation.
 * hurtServer handles damage by state: while down it only accepts shattering blows, and while
 * standing the shield can block frontal hits or soften them. SpearGoal runs combat through the
 * shared thrust counter and guard flag, and entity events tell the client to animate thrusts,
 * blocks and shatters.
 */
package com.torrolor.saga.underworld.life;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.compat.item.AxeItem;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Legionnaire extends Monster {
    /**
     * Values of the synced DATA_STATE byte; any value other than STANDING counts as down for the
     * hitbox, movement, damage and despawn checks.
     */
    public static final byte STANDING = 0;
    public static final byte FALLEN = 1;
    public static final byte RISING = 2;

    /**
     * COLLAPSE_TICKS is how long a finishing blow is held back while the collapse plays,
     * DOWN_TICKS how long it lies before rising, and RISE_TICKS how long the rise takes;
     * THRUST_TICKS times the spear thrust on both sides.
     */
    public static final int COLLAPSE_TICKS = 14;
    public static final int DOWN_TICKS = 110;
    public static final int RISE_TICKS = 28;
    public static final int THRUST_TICKS = 13;
    public static final int THRUST_HIT = 7;

    /**
     * Entity event ids sent with broadcastEntityEvent and handled in handleEntityEvent; an id the
     * inherited handler also uses would be taken over by this switch.
     */
    private static final byte EVENT_THRUST = 60;
    private static final byte EVENT_BLOCK = 61;
    private static final byte EVENT_SHATTER = 62;

    /**
     * Low, wide hitbox that getDefaultDimensions returns for every pose whenever the state is not
     * STANDING.
     */
    private static final EntityDimensions FALLEN_SIZE = EntityDimensions.scalable(1.1F, 0.55F).withEyeHeight(0.3F);

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(Legionnaire.class, EntityDataSerializers.BYTE);
    /**
     * Shield raised; SpearGoal writes it every tick, and it is cleared on collapse, when the goal
     * stops, and on an axe hit.
     */
    private static final EntityDataAccessor<Boolean> DATA_GUARD =
            SynchedEntityData.defineId(Legionnaire.class, EntityDataSerializers.BOOLEAN);
    /**
     * Number of completed rises, capped at 9 each time it is incremented.
     */
    private static final EntityDataAccessor<Byte> DATA_RISEN =
            SynchedEntityData.defineId(Legionnaire.class, EntityDataSerializers.BYTE);

    /**
     * Server-side ticks since the last setState; tick increments it and it is saved, so collapse
     * and rise timing carries over a reload.
     */
    private int stateTicks;
    /**
     * Game tick (tickCount) before which SpearGoal keeps the shield lowered; an axe blow sets it
     * 90 ticks ahead.
     */
    private int shieldDownUntil;
    /**
     * Server-side thrust countdown: SpearGoal sets it to THRUST_TICKS and lands the hit when it
     * reads 6, tick decrements it, and the shield stays down while it is above zero.
     */
    private int thrust;
    /**
     * Set once shatter begins; it lets die run the real death and blocks further shatters and
     * rising.
     */
    private boolean finishing;
    /**
     * A finishing blow received during the collapse, replayed by tick once COLLAPSE_TICKS have
     * passed.
     */
    private @Nullable DamageSource pendingShatter;
    private boolean warned;

    /**
     * Position given to setPost; it is saved so the home restriction can be applied again on load.
     */
    private @javax.annotation.Nullable BlockPos post;

    /**
     * Client-only animation values: clientStateTicks restarts on every synced state change; guard
     * eases toward the synced flag, with guardO holding the previous tick's value for
     * interpolation; thrustAnim counts a thrust animation down.
     */
    private int clientStateTicks;
    private float guardO;
    private float guard;
    private int thrustAnim;

    public Legionnaire(EntityType<? extends Legionnaire> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    /**
     * The 30 max health also sets the health it gets back on rising in tick: 60%, or 18.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.6D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STANDING);
        builder.define(DATA_GUARD, false);
        builder.define(DATA_RISEN, (byte) 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new SpearGoal(this));
        this.goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Damage from other Legionnaires does not trigger retaliation, and setAlertOthers turns
        // nearby allies onto the attacker.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, Legionnaire.class).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public byte state() {
        return this.entityData.get(DATA_STATE);
    }

    public boolean isDown() {
        return this.state() != STANDING;
    }

    public boolean guarding() {
        return this.entityData.get(DATA_GUARD);
    }

    public int timesRisen() {
        return this.entityData.get(DATA_RISEN);
    }

    /**
     * Resets the counter that drives the timeouts in tick, and refreshes the hitbox because
     * getDefaultDimensions depends on the state.
     */
    private void setState(byte state) {
        this.entityData.set(DATA_STATE, state);
        this.stateTicks = 0;
        this.refreshDimensions();
    }

    /**
     * On the client, this is how a state change restarts the animation clock and swaps the hitbox.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_STATE.equals(key)) {
            this.clientStateTicks = 0;
            this.refreshDimensions();
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return this.isDown() ? FALLEN_SIZE : super.getDefaultDimensions(pose);
    }

    /**
     * Treating both down states as immobile keeps a fallen or rising body from walking under its
     * own AI.
     */
    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || this.isDown();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        if (this.level().isClientSide() || this.isInvulnerableToBase(damageSource)) {
            return false;
        }

        // While down, damage never lowers health: it either does nothing or shatters the body, and
        // damage that bypasses invulnerability shatters at once.
        if (this.isDown()) {
            if (damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return this.shatter(damageSource);
            }
            // A blow can finish it only if a living attacker struck without a projectile or the
            // damage is an explosion, so arrows and damage without an attacker are ignored.
            boolean closeRange = (damageSource.getEntity() instanceof LivingEntity
                    && !(damageSource.getDirectEntity() instanceof Projectile))
                    || damageSource.is(DamageTypeTags.IS_EXPLOSION);
            if (!closeRange) {
                return false;
            }
            // A blow landed while still collapsing is held until the collapse finishes
            if (this.state() == FALLEN && this.stateTicks < COLLAPSE_TICKS) {
                this.pendingShatter = damageSource;
                return false;
            }
            // Reached while RISING or after the collapse window, so the blow shatters at once.
            return this.shatter(damageSource);
        }

        // The shield acts only when it is raised, faces the source, and the damage lacks the
        // bypass-shield tag.
        if (this.guarding() && this.shieldFaces(damageSource) && !damageSource.is(DamageTypeTags.BYPASSES_SHIELD)) {
            if (damageSource.getDirectEntity() instanceof Projectile) {
                this.level().broadcastEntityEvent(this, EVENT_BLOCK);
                this.playSound(SoundEvents.SHIELD_BLOCK.value(), 1.0F, 0.75F + this.random.nextFloat() * 0.2F);
                return false;
            }

            // Other frontal hits pass through at 35%, so a 10-point blow becomes 3.5 before
            // armour.
            amount *= 0.35F;
            this.level().broadcastEntityEvent(this, EVENT_BLOCK);
            this.playSound(SoundEvents.SHIELD_BLOCK.value(), 1.0F, 0.7F + this.random.nextFloat() * 0.2F);

            // An attacker holding an axe knocks the shield down; SpearGoal will not raise it again
            // until shieldDownUntil has passed.
            if (damageSource.getEntity() instanceof LivingEntity living
                    && living.getMainHandItem().getItem() instanceof AxeItem) {
                this.shieldDownUntil = this.tickCount + 90;
                this.entityData.set(DATA_GUARD, false);
                this.playSound(SoundEvents.SHIELD_BREAK.value(), 1.0F, 0.8F);
            }
        }

        // Standing hits, including softened shield hits, go through normal damage; a lethal one
        // reaches die.
        return super.hurtServer(level, damageSource, amount);
    }

    private boolean shieldFaces(DamageSource damageSource) {
        Vec3 source = damageSource.getSourcePosition();
        if (source == null) {
            return false;
        }
        // Compares the flat direction to the source with the body's facing; a dot product above
        // 0.25 means within about 75 degrees of facing, so hits from the side or back are not
        // blocked. A source with no position, or within 0.01 blocks horizontally, never counts as
        // faced.
        Vec3 facing = this.calculateViewVector(0.0F, this.yBodyRot);
        Vec3 toSource = source.subtract(this.position()).multiply(1, 0, 1);
        if (toSource.lengthSqr() < 1.0E-4) {
            return false;
        }
        return toSource.normalize().dot(facing) > 0.25;
    }

    @Override
    public void die(DamageSource damageSource) {
        // The real death runs only after shatter has set finishing, on the client, or for damage
        // that bypasses invulnerability, which skips the collapse entirely.
        if (this.finishing || this.level().isClientSide() || damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            super.die(damageSource);
            return;
        }
        // Falls apart instead of dying until a finishing blow shatters it
        this.setHealth(1.0F);
        this.fallApart(damageSource);
    }

    private void fallApart(DamageSource damageSource) {
        this.setState(FALLEN);
        // Cancels any thrust in progress and lowers the shield so nothing stays active while it is
        // down.
        this.thrust = 0;
        this.entityData.set(DATA_GUARD, false);
        this.getNavigation().stop();
        // Keeps vertical motion but cuts horizontal speed to a fifth, so it drops close to where
        // it stood.
        this.setDeltaMovement(this.getDeltaMovement().multiply(0.2, 1.0, 0.2));
        this.playSound(UnderworldLife.LEGIONNAIRE_COLLAPSE.get(), 1.2F, 0.9F + this.random.nextFloat() * 0.2F);
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.BONE),
                    this.getX(), this.getY(0.5), this.getZ(), 18, 0.35, 0.5, 0.35, 0.12);
            level.sendParticles(ParticleTypes.SOUL,
                    this.getX(), this.getY(0.6), this.getZ(), 4, 0.3, 0.4, 0.3, 0.02);
        }
        // The hint is shown at most once per entity, to the first player whose damage causes a
        // collapse.
        if (damageSource.getEntity() instanceof ServerPlayer player && !this.warned) {
            this.warned = true;
            player.sendOverlayMessage(Component.translatable("aoso.legionnaire.fallen")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    private boolean shatter(DamageSource killer) {
        // Ignores a second shatter, for example when a held blow and a new blow arrive for a body
        // that is already finishing.
        if (this.finishing || this.isRemoved()) {
            return false;
        }
        this.finishing = true;
        this.pendingShatter = null;
        // Clearing invulnerability time and absorption before setting health to 0 lets the death
        // go through, and crediting the killer as last hurting player or mob lets the kill count
        // for them.
        this.setInvulnerableTime(0);
        this.level().broadcastEntityEvent(this, EVENT_SHATTER);
        if (killer.getEntity() instanceof Player player) {
            this.setLastHurtByPlayer(player, 100);
        }
        else if (killer.getEntity() instanceof LivingEntity living) {
            this.setLastHurtByMob(living);
        }
        this.setAbsorptionAmount(0.0F);
        this.playSound(SoundEvents.SKELETON_HURT, 1.0F, 0.8F);
        this.setHealth(0.0F);
        // With finishing set, die now runs the inherited death instead of another collapse.
        this.die(killer);
        return true;
    }

    @Override
    protected void tickDeath() {
        // Replaces the inherited death timer: the client only counts up, and the server removes
        // the entity at deathTime 18 with a burst of ash and smoke.
        this.deathTime++;
        if (this.deathTime < 18 || this.level().isClientSide() || this.isRemoved()) {
            return;
        }
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ASH,
                    this.getX(), this.getY(0.3), this.getZ(), 30, 0.5, 0.2, 0.5, 0.02);
            level.sendParticles(ParticleTypes.SMOKE,
                    this.getX(), this.getY(0.3), this.getZ(), 8, 0.4, 0.2, 0.4, 0.01);
        }
        this.remove(Entity.RemovalReason.KILLED);
    }

    @Override
    public void tick() {
        super.tick();
        // The client only advances animation values and spawns souls while rising; all state
        // timing below runs on the server.
        if (this.level().isClientSide()) {
            this.clientStateTicks++;
            this.guardO = this.guard;
            // Moves guard by at most 0.18 per tick, so raising it fully from 0 takes six ticks.
            this.guard = Mth.approach(this.guard, this.guarding() ? 1.0F : 0.0F, 0.18F);
            if (this.thrustAnim > 0) {
                this.thrustAnim--;
            }
            if (this.state() == RISING && this.random.nextInt(3) == 0) {
                this.level().addParticle(ParticleTypes.SOUL,
                        this.getRandomX(0.6), this.getY() + this.random.nextDouble() * 0.6, this.getRandomZ(0.6),
                        0.0, 0.05, 0.0);
            }
            return;
        }

        this.stateTicks++;

        // Recovers from NaN health or absorption: a downed body is shattered and a standing one
        // gets 60% health back.
        if (Float.isNaN(this.getHealth()) || Float.isNaN(this.getAbsorptionAmount())) {
            this.setAbsorptionAmount(0.0F);
            if (this.isDown() && !this.finishing) {
                this.shatter(this.damageSources().generic());
                return;
            }
            this.setHealth(this.getMaxHealth() * 0.6F);
        }

        // Replays a blow held during the collapse on the first tick after the window; a hit at
        // stateTicks 5 shatters at 14.
        if (this.pendingShatter != null && this.state() == FALLEN && this.stateTicks >= COLLAPSE_TICKS && !this.finishing) {
            this.shatter(this.pendingShatter);
            return;
        }

        // A shatter in progress or zero health keeps it on the floor instead of rising.
        if (this.state() == FALLEN && this.stateTicks >= DOWN_TICKS && !this.isDeadOrDying() && !this.finishing) {
            this.setState(RISING);
            this.playSound(UnderworldLife.LEGIONNAIRE_RISE.get(), 1.2F, 0.9F + this.random.nextFloat() * 0.15F);
        }
        else if (this.state() == RISING && this.stateTicks >= RISE_TICKS) {
            this.setState(STANDING);
            this.pendingShatter = null;
            this.setHealth(this.getMaxHealth() * 0.6F);
            this.entityData.set(DATA_RISEN, (byte) Math.min(9, this.timesRisen() + 1));
            if (this.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        this.getX(), this.getEyeY(), this.getZ(), 8, 0.2, 0.15, 0.2, 0.02);
            }
        }

        // One decrement per server tick; SpearGoal reads this counter to time the lunge and the
        // hit.
        if (this.thrust > 0) {
            this.thrust--;
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            case EVENT_THRUST -> this.thrustAnim = THRUST_TICKS;
            // A block jolts the guard pose to at least 0.75, even while the shield is lowered.
            case EVENT_BLOCK -> this.guard = Math.max(this.guard, 0.75F);
            case EVENT_SHATTER -> {
                for (int i = 0; i < 24; i++) {
                    this.level().addParticle(new ItemParticleOption(ParticleTypes.ITEM, Items.BONE),
                            this.getRandomX(0.8), this.getY() + this.random.nextDouble() * 0.5, this.getRandomZ(0.8),
                            (this.random.nextDouble() - 0.5) * 0.3, 0.15 + this.random.nextDouble() * 0.2,
                            (this.random.nextDouble() - 0.5) * 0.3);
                }
            }
            // Other ids keep their inherited handling.
            default -> super.handleEntityEvent(id);
        }
    }

    /**
     * Ticks since the last synced state change, plus the partial tick, for smooth rendering.
     */
    public float stateTime(float partialTick) {
        return this.clientStateTicks + partialTick;
    }

    public float guard(float partialTick) {
        return Mth.lerp(partialTick, this.guardO, this.guard);
    }

    /**
     * Thrust progress from 0 to 1: at thrustAnim 13 with partialTick 0 it is 0, and at thrustAnim
     * 1 with partialTick 1 it is 13/13 = 1; it is 0 when no thrust is playing.
     */
    public float thrust(float partialTick) {
        if (this.thrustAnim <= 0) {
            return 0.0F;
        }
        return Mth.clamp((THRUST_TICKS - this.thrustAnim + partialTick) / THRUST_TICKS, 0.0F, 1.0F);
    }

    /**
     * How far the body is toward lying flat: FALLEN goes from 0 to 1 over 14 ticks, RISING from 1
     * to 0 over 28 (0.75 at t = 7), and a standing one that is dead or dying shows fully down.
     */
    public float collapse(float partialTick) {
        float t = this.stateTime(partialTick);
        return switch (this.state()) {
            case FALLEN -> Mth.clamp(t / COLLAPSE_TICKS, 0.0F, 1.0F);
            case RISING -> 1.0F - Mth.clamp(t / RISE_TICKS, 0.0F, 1.0F);
            default -> this.isDeadOrDying() ? 1.0F : 0.0F;
        };
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity entity) {
        boolean hit = super.doHurtTarget(level, entity);
        if (hit) {
            this.playSound(UnderworldLife.LEGIONNAIRE_STAB.get(), 1.0F, 0.9F + this.random.nextFloat() * 0.2F);
        }
        return hit;
    }

    /**
     * Melee behaviour: closes in with the shield up, stops within reach, and times the thrust
     * through the mob's thrust counter.
     */
    static final class SpearGoal extends Goal {
        private static final double REACH = 3.3;

        private final Legionnaire mob;
        private int cooldown;
        private int repath;

        SpearGoal(Legionnaire mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Needs a live target and a standing mob; once the mob goes down the goal ends, and stop
         * lowers the shield.
         */
        @Override
        public boolean canUse() {
            LivingEntity target = this.mob.getTarget();
            return target != null && target.isAlive() && !this.mob.isDown();
        }

        @Override
        public void stop() {
            this.mob.entityData.set(DATA_GUARD, false);
            this.mob.getNavigation().stop();
        }

        /**
         * Without this the goal would tick only every other game tick and could skip the counter
         * value that triggers the hit.
         */
        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void tick() {
            LivingEntity target = this.mob.getTarget();
            if (target == null) {
                return;
            }

            this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Distance to the target's near edge: a 4.0 gap between centres to a 0.6-wide player
            // gives 3.7.
            double distance = this.mob.distanceTo(target) - target.getBbWidth() * 0.5;
            if (this.cooldown > 0) {
                this.cooldown--;
            }

            // Raise the shield while closing in from outside thrust range
            boolean guard = this.mob.tickCount >= this.mob.shieldDownUntil && this.mob.thrust <= 0
                    && distance > 2.9 && distance < 18.0;
            this.mob.entityData.set(DATA_GUARD, guard);

            // During a thrust it holds still and turns its body to match its head.
            if (this.mob.thrust > 0) {
                this.mob.getNavigation().stop();
                this.mob.setYRot(this.mob.yHeadRot);
                this.mob.yBodyRot = this.mob.yHeadRot;
                // At 6, seven decrements after being set to 13 (the same count as THRUST_HIT), it
                // lunges and strikes if the target is visible and within 3.7.
                if (this.mob.thrust == 6) {
                    Vec3 forward = this.mob.calculateViewVector(0.0F, this.mob.yHeadRot);
                    this.mob.setDeltaMovement(this.mob.getDeltaMovement().add(forward.x * 0.25, 0.0, forward.z * 0.25));
                    if (distance <= REACH + 0.4 && this.mob.hasLineOfSight(target)) {
                        Dmg.attack(this.mob, target);
                    }
                }
                return;
            }

            // A thrust needs reach 3.3, no cooldown and line of sight; the next one waits 24 to 33
            // ticks.
            if (distance <= REACH && this.cooldown <= 0 && this.mob.hasLineOfSight(target)) {
                this.mob.thrust = THRUST_TICKS;
                this.cooldown = 24 + this.mob.random.nextInt(10);
                this.mob.level().broadcastEntityEvent(this.mob, EVENT_THRUST);
                this.mob.playSound(UnderworldLife.LEGIONNAIRE_THRUST.get(), 1.0F, 0.9F + this.mob.random.nextFloat() * 0.2F);
                this.mob.getNavigation().stop();
                return;
            }

            // Beyond 2.5 it asks for a new path every 6 to 10 ticks, moving slower with the shield
            // up, and repath counts down only while out of range; within 2.5 it halts.
            if (distance > 2.5 && --this.repath <= 0) {
                this.repath = 6 + this.mob.random.nextInt(5);
                this.mob.getNavigation().moveTo(target, guard ? 0.85 : 1.1);
            }
            else if (distance > 2.5) {
                return;
            }
            else {
                this.mob.getNavigation().stop();
            }
        }
    }

    /**
     * Restricts the mob to 4 blocks around the post, and MoveTowardsRestrictionGoal walks it back
     * there.
     */
    public void setPost(BlockPos post) {
        this.post = post;
        this.setHomeTo(post, 4);
    }

    @Override
    public @javax.annotation.Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                          EntitySpawnReason spawnReason, @javax.annotation.Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnReason, data);
        return result;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        // Keys go into a separate tag that finally hands to Nbt.write, so it is written even if
        // the inherited save throws. Only state, its tick count, rises, warned and post are kept;
        // thrust, the shield timer and a held blow start fresh after loading.
        try {
            super.addAdditionalSaveData(output);
            tag.putByte("LegionState", this.state());
            tag.putInt("LegionStateTicks", this.stateTicks);
            tag.putByte("Risen", (byte) this.timesRisen());
            tag.putBoolean("Warned", this.warned);
            if (this.post != null) {
                tag.put("Post", Nbt.pos(this.post));
            }
        }
        finally {
            Nbt.write(output, tag);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // Sets the state directly instead of through setState so the saved tick count is kept, and
        // refreshDimensions at the end applies the fallen hitbox; missing keys read as standing,
        // zero and false.
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        this.entityData.set(DATA_STATE, tag.getByteOr("LegionState", (byte) STANDING));
        this.stateTicks = tag.getIntOr("LegionStateTicks", 0);
        this.entityData.set(DATA_RISEN, tag.getByteOr("Risen", (byte) 0));
        this.warned = tag.getBooleanOr("Warned", false);
        tag.read("Post", BlockPos.CODEC).ifPresent(this::setPost);
        this.refreshDimensions();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return this.isDown() ? null : UnderworldLife.LEGIONNAIRE_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return UnderworldLife.LEGIONNAIRE_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        // Only a shatter has a death sound, so a death from damage that bypasses invulnerability
        // is silent.
        return this.finishing ? UnderworldLife.LEGIONNAIRE_SHATTER.get() : null;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(UnderworldLife.LEGIONNAIRE_STEP.get(), 0.35F, 0.9F + this.random.nextFloat() * 0.2F);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // A downed one is never despawned for distance, so it stays until it rises or shatters.
        return !this.isDown() && super.removeWhenFarAway(distanceToClosestPlayer);
    }
}
