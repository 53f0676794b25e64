/*
 * A hostile mob that bites to set targets on fire and, every so often, breathes fire in a cone at
 * its target. BreathGoal runs on the server: when its checks pass it sets the synced DATA_BREATH
 * flag and stops moving. It then aims for BREATH_TICKS ticks, spraying particles after a short
 * wind-up and dealing cone damage every fourth tick. On both sides aiStep eases a breath strength
 * toward that flag so the renderer can interpolate it. The only state the goal shares with its
 * next start is nextBreath: stop writes it and canUse reads it, which spaces breaths apart.
 */
package com.torrolor.saga.underworld.life;

import com.torrolor.saga.underworld.Underworld;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 灰烬犬 —— 会周期性喷出火焰吐息的敌对生物。
 *
 * <p>吐息是一个服务端每 4 tick 结算一次的锥形区域伤害，并伴随火焰与余烬粒子。
 */
public class EmberHound extends Monster {

    /**
     * Length of one breath in goal ticks; phases run from 1 up to 34, so damage lands on phases 8,
     * 12, …, 32, which is at most seven hits of 2.5.
     */
    public static final int BREATH_TICKS = 34;
    /**
     * Synced so that clients, which run no goals, can still tell when a breath is active; only
     * BreathGoal.start and stop write it.
     */
    private static final EntityDataAccessor<Boolean> DATA_BREATH =
            SynchedEntityData.defineId(EmberHound.class, EntityDataSerializers.BOOLEAN);

    /**
     * Game time before which canUse refuses to breathe. It starts at 0, so the first breath is
     * allowed at once, and stop later sets it 120 to 199 ticks ahead.
     */
    private long nextBreath;
    // 上一 tick / 当前 tick 的吐息强度
    private float breathO;
    /**
     * Moves 0.25 per tick, so going from 0 to 1 takes four ticks; breathO keeps the previous value
     * for interpolation.
     */
    private float breath;

    public EmberHound(EntityType<? extends EmberHound> type, Level level) {
        super(type, level);
        this.xpReward = 8;
    }

    /**
     * Built on the monster defaults; a step height of 1.0 lets the hound walk up full blocks
     * without jumping.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.33D)
                .add(Attributes.ARMOR, 3.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D)
                .add(Attributes.SAFE_FALL_DISTANCE, 6.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to false so that a new hound is not breathing.
        builder.define(DATA_BREATH, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. BreathGoal claims MOVE, LOOK and JUMP, so while it runs it holds off
        // the leap and melee goals, which come later.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new BreathGoal(this));
        this.goalSelector.addGoal(3, new LeapAtTargetGoal(this, 0.42F));
        this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.3D, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 14.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // setAlertOthers makes nearby mobs of the same kind join in against whoever hurt this one.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public boolean breathing() {
        return this.entityData.get(DATA_BREATH);
    }

    /** 客户端渲染用：按 partialTick 插值的吐息强度 0..1。 */
    public float breath(float partialTick) {
        // For example, breathO 0.25, breath 0.5 and partialTick 0.5 give 0.375.
        return Mth.lerp(partialTick, this.breathO, this.breath);
    }

    @Override
    public boolean isSensitiveToWater() {
        // 怕水：在水中会受到伤害
        return true;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            // The target is only set on fire when the parent attack actually landed.
            target.igniteForSeconds(4.0F);
            this.playSound(UnderworldLife.EMBER_HOUND_BITE.get(), 1.0F, 0.9F + this.random.nextFloat() * 0.2F);
        }
        return hit;
    }

    /** 吐息喷口位置。 */
    Vec3 mouth() {
        // Uses the head yaw rather than the body yaw, so the mouth follows where the hound looks;
        // the point sits 0.85 above the feet and 0.95 along the look direction.
        Vec3 look = this.calculateViewVector(this.getXRot(), this.yHeadRot);
        return new Vec3(this.getX(), this.getY() + 0.85D, this.getZ()).add(look.scale(0.95D));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        this.breathO = this.breath;
        // Runs on both sides; the client reaches the synced flag value a few ticks after the
        // server changes it.
        this.breath = Mth.approach(this.breath, this.breathing() ? 1.0F : 0.0F, 0.25F);

        // Idle embers and smoke are client-only, with a chance of 1 in 3 and 1 in 14 per tick.
        if (this.level().isClientSide()) {
            // 身上飘散的余烬与烟
            if (this.random.nextInt(3) == 0) {
                this.level().addParticle(Underworld.EMBER.get(),
                        this.getRandomX(0.6D), this.getY() + 0.9D + this.random.nextDouble() * 0.4D,
                        this.getRandomZ(0.6D), 0.0D, 0.03D, 0.0D);
            }
            if (this.random.nextInt(14) == 0) {
                this.level().addParticle(ParticleTypes.SMOKE,
                        this.getRandomX(0.5D), this.getY() + 1.0D, this.getRandomZ(0.5D),
                        0.0D, 0.02D, 0.0D);
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Death particles are sent from the server so every nearby client sees the same burst.
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(Underworld.EMBER.get(), this.getX(), this.getY(0.5D), this.getZ(),
                    40, 0.5D, 0.4D, 0.5D, 0.12D);
            server.sendParticles(ParticleTypes.LAVA, this.getX(), this.getY(0.5D), this.getZ(),
                    6, 0.4D, 0.3D, 0.4D, 0.0D);
            server.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY(0.5D), this.getZ(),
                    10, 0.4D, 0.3D, 0.4D, 0.02D);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Switches to the growl whenever the hound has any target.
        return this.getTarget() != null ? UnderworldLife.EMBER_HOUND_GROWL.get() : UnderworldLife.EMBER_HOUND_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return UnderworldLife.EMBER_HOUND_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return UnderworldLife.EMBER_HOUND_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(UnderworldLife.EMBER_HOUND_STEP.get(), 0.3F, 0.9F + this.random.nextFloat() * 0.2F);
    }

    // ---- 吐息技能 ----

    static final class BreathGoal extends Goal {
        private final EmberHound mob;
        private int ticks;

        BreathGoal(EmberHound mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.mob.getTarget();
            // Refuses while the cooldown set by stop is still running.
            if (target == null || !target.isAlive() || this.mob.level().getGameTime() < this.mob.nextBreath) {
                return false;
            }
            double dist = this.mob.distanceTo(target);
            // The target must be between 2.5 and 7.5 blocks away. The 1 in 12 roll keeps a valid
            // target from being breathed on the instant the checks pass.
            return dist > 2.5D && dist < 7.5D && this.mob.onGround()
                    && this.mob.hasLineOfSight(target)
                    && this.mob.random.nextInt(12) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = this.mob.getTarget();
            // Ends when the countdown runs out or the target is lost or dead.
            return this.ticks > 0 && target != null && target.isAlive();
        }

        @Override
        public void start() {
            this.ticks = BREATH_TICKS;
            this.mob.entityData.set(DATA_BREATH, true);
            this.mob.getNavigation().stop();
            this.mob.playSound(UnderworldLife.EMBER_HOUND_BREATH.get(), 1.4F, 0.9F + this.mob.random.nextFloat() * 0.15F);
        }

        @Override
        public void stop() {
            this.ticks = 0;
            this.mob.entityData.set(DATA_BREATH, false);
            // Also runs when the breath is cut short, so every breath, finished or not, starts a
            // cooldown.
            this.mob.nextBreath = this.mob.level().getGameTime() + 120L + this.mob.random.nextInt(80);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Without this the selector ticks the goal only every other tick, which would double
            // the breath's real length.
            return true;
        }

        @Override
        public void tick() {
            // Decremented before anything else, so the first tick gives phase 1 and the last gives
            // phase 34.
            this.ticks--;
            LivingEntity target = this.mob.getTarget();
            if (target == null || !(this.mob.level() instanceof ServerLevel server)) {
                return;
            }

            // 吐息期间站定、朝向目标
            this.mob.getLookControl().setLookAt(target, 20.0F, 30.0F);
            // Called again each tick so nothing can restart pathing during the breath.
            this.mob.getNavigation().stop();

            int phase = BREATH_TICKS - this.ticks;
            // Phases 1 to 5 are a wind-up with aiming only: no particles and no damage.
            if (phase < 6) {
                return; // 前摇
            }

            Vec3 mouth = this.mob.mouth();
            // Aims at the target's eyes, so the cone tilts up or down with height differences.
            Vec3 toward = target.getEyePosition().subtract(mouth).normalize();

            // 火焰粒子锥：沿 toward 方向射出，带一点散布
            for (int i = 0; i < 4; i++) {
                double speed = 0.35D + this.mob.random.nextDouble() * 0.35D;
                Vec3 jitter = toward.add(
                        (this.mob.random.nextDouble() - 0.5D) * 0.35D,
                        (this.mob.random.nextDouble() - 0.5D) * 0.25D,
                        (this.mob.random.nextDouble() - 0.5D) * 0.35D).normalize().scale(speed);
                // A count of 0 makes sendParticles treat the three offsets as one particle's
                // velocity, scaled here by 1.0.
                server.sendParticles(ParticleTypes.FLAME, mouth.x, mouth.y, mouth.z, 0, jitter.x, jitter.y, jitter.z, 1.0D);
                // Embers come only on i = 0 and 2, two per tick, a little slower and drifting up.
                if (i % 2 == 0) {
                    server.sendParticles(Underworld.EMBER.get(), mouth.x, mouth.y, mouth.z, 0,
                            jitter.x * 0.8D, jitter.y * 0.8D + 0.05D, jitter.z * 0.8D, 1.0D);
                }
            }

            // 伤害结算：每 4 tick 对锥形内的生物结算一次
            if (phase % 4 == 0) {
                // The box is only a rough pre-filter: the hitbox stretched 7 blocks along the aim
                // and widened 1.5 on every side.
                AABB cone = this.mob.getBoundingBox().expandTowards(toward.scale(7.0D)).inflate(1.5D);
                for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, cone,
                        e -> e != this.mob && e.isAlive() && !(e instanceof EmberHound))) {
                    Vec3 to = living.getBoundingBox().getCenter().subtract(mouth);
                    double dist = to.length();
                    // Measured from the mouth to the target's center. The near-zero check avoids
                    // normalizing a zero vector.
                    if (dist > 7.5D || dist < 0.001D) {
                        continue;
                    }
                    // A dot product of 0.82 or more means within about 35 degrees of the aim line.
                    if (to.normalize().dot(toward) < 0.82D) {
                        continue; // 不在锥体角度内
                    }
                    // Burning is applied only when the damage was accepted, so a target that is
                    // briefly immune after a hit is not set on fire.
                    if (living.hurt(this.mob.damageSources().mobAttack(this.mob), 2.5F)) {
                        living.igniteForSeconds(3.0F);
                    }
                }
            }
        }
    }
}
