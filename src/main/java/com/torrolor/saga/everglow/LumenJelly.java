/*
 * A floating, gravity-free mob that drifts, bobs and stings whatever it touches. On the client,
 * tick only computes a 0–1 glow pulse and sheds particles. On the server, it damps velocity, adds
 * a sine-driven lift and stings touching living entities on a cooldown. DriftGoal is its only
 * goal: it picks points 2–9 blocks above the terrain and pushes toward them. The lift, the pulse
 * and the drift thrust all use sin(tickCount*0.12), so they stay in phase with a period of about
 * 52 ticks.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.compat.Dmg;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Lumen Jelly: a drifting bioluminescent animal that stings. */
public class LumenJelly extends PathfinderMob {
    /**
     * Counts down once per server tick. A successful sting sets it to 20, which blocks stings for
     * 20 ticks.
     */
    private int stingCd;
    /**
     * Previous and current client pulse values. pulse(partialTick) blends them for smooth
     * rendering.
     */
    private float pulseO, pulse;

    public LumenJelly(EntityType<? extends LumenJelly> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 10)
                .add(Attributes.MOVEMENT_SPEED, 0.10).add(Attributes.FOLLOW_RANGE, 12);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new DriftGoal());
    }

    @Override protected void checkFallDamage(double y, boolean grounded, BlockState state, BlockPos pos) {}
    @Override public boolean causeFallDamage(double dist, float mult, DamageSource src) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    public float pulse(float partialTick) { return Mth.lerp(partialTick, pulseO, pulse); }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            pulseO = pulse;
            // 0.5 + 0.5·sin keeps the value between 0 and 1.
            pulse = 0.5f + 0.5f * Mth.sin(tickCount * 0.12f);
            // Roughly one tick in five spawns a mote that drifts slowly downward.
            if (random.nextInt(5) == 0) {
                level().addParticle(Everglow.GLOW_MOTE.get(), getRandomX(0.6), getY() + 0.2,
                        getRandomZ(0.6), 0, -0.02, 0);
            }
            return;
        }
        Vec3 v = getDeltaMovement();
        // Horizontal speed is multiplied by 0.92 each tick. Vertical speed is multiplied by 0.9
        // plus a lift of up to 0.006 minus a constant 0.0015. Since v = 0.9v + c settles at 10c,
        // the jelly rises at most about 0.045 per tick at the sine peak and sinks at about 0.015
        // in the negative half.
        setDeltaMovement(v.x * 0.92, v.y * 0.9
                + Math.max(0, Mth.sin(tickCount * 0.12f)) * 0.006 - 0.0015, v.z * 0.92);
        if (stingCd > 0) stingCd--;
        // Only every fifth tick once the cooldown is zero. The cooldown is not rechecked inside
        // the loop, so one pass can sting several entities.
        if (stingCd == 0 && tickCount % 5 == 0) {
            // Growing the box by 0.15 limits stings to entities practically touching the jelly.
            for (LivingEntity le : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.15))) {
                if (le == this || le instanceof LumenJelly || le instanceof Glowmoth || !le.isAlive()) continue;
                // The effects, sound and cooldown follow only when Dmg.hurt reports the damage
                // landed. Slowness II lasts 80 ticks and Glowing lasts 100.
                if (Dmg.hurt(le, damageSources().mobAttack(this), 2.0f)) {
                    le.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1), this);
                    le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), this);
                    playSound(EverglowLife.JELLY_STING.get(), 0.8f, 1f + random.nextFloat() * 0.2f);
                    stingCd = 20;
                }
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource src, float amt) {
        // On damage with a source entity, pushes 0.3 horizontally away from that entity plus a
        // fixed 0.25 upward.
        boolean r = super.hurtServer(level, src, amt);
        if (r && src.getEntity() != null) {
            Vec3 away = position().subtract(src.getEntity().position()).normalize();
            setDeltaMovement(getDeltaMovement().add(away.x * 0.3, 0.25, away.z * 0.3));
        }
        return r;
    }

    @Override protected float getSoundVolume() { return 0.6f; }
    @Override protected SoundEvent getAmbientSound() { return EverglowLife.JELLY_AMBIENT.get(); }
    @Override public int getAmbientSoundInterval() { return 200; }
    @Override protected SoundEvent getHurtSound(DamageSource src) { return EverglowLife.JELLY_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return EverglowLife.JELLY_HURT.get(); }

    /**
     * Claims the MOVE flag. start sets the target point `to`, tick steers toward it, and stop
     * clears it.
     */
    private class DriftGoal extends Goal {
        private Vec3 to;

        DriftGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        /**
         * Each check has a 1 in 60 chance to start a drift.
         */
        @Override public boolean canUse() { return random.nextInt(60) == 0; }
        @Override public boolean canContinueToUse() {
            // Continues while farther than 1 block (squared distance > 1), with a 1 in 400 chance
            // per check of giving up early.
            return to != null && position().distanceToSqr(to) > 1 && random.nextInt(400) != 0;
        }

        @Override
        public void start() {
            // Picks x and z within ±8 blocks of the current position.
            double x = getX() + (random.nextDouble() - 0.5) * 16;
            double z = getZ() + (random.nextDouble() - 0.5) * 16;
            double y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z))
                    + 2 + random.nextDouble() * 7;
            BlockPos at = BlockPos.containing(x, y + 2, z);
            // If the block two above the chosen height is not air, the jelly keeps its current
            // height instead.
            if (!level().getBlockState(at).isAir()) y = getY();
            to = new Vec3(x, y, z);
        }

        @Override
        public void tick() {
            Vec3 d = to.subtract(position());
            // Skips steering near the target, where normalizing the difference would be unstable.
            if (d.lengthSqr() < 1e-4) return;
            Vec3 n = d.normalize();
            // Thrust runs from 0.004 to 0.014 per tick and peaks with the lift.
            setDeltaMovement(getDeltaMovement().add(
                    n.scale(0.004 + 0.01 * Math.max(0, Mth.sin(tickCount * 0.12f)))));
            // Converts the heading to Minecraft yaw, hence the −90. The body turns at most 2
            // degrees per tick.
            float yaw = (float) (Mth.atan2(n.z, n.x) * Mth.RAD_TO_DEG) - 90;
            setYRot(Mth.approachDegrees(getYRot(), yaw, 2));
            yBodyRot = getYRot();
        }

        @Override public void stop() { to = null; }
    }
}
