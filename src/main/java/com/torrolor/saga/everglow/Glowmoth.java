package com.torrolor.saga.everglow;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Glowmoth: a harmless glowing moth that flutters about the caves and never lands. */
public class Glowmoth extends PathfinderMob {

    public Glowmoth(EntityType<? extends Glowmoth> type, Level level) {
        super(type, level);
        // All motion comes from the flutter goal.
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 4)
                .add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.FLYING_SPEED, 0.4);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FlutterGoal());
    }

    @Override protected void checkFallDamage(double y, boolean grounded, BlockState state, BlockPos pos) {}
    @Override public boolean causeFallDamage(double dist, float mult, DamageSource src) { return false; }
    @Override public boolean isPushable() { return false; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (random.nextInt(8) == 0) {
                level().addParticle(Everglow.GLOW_MOTE.get(), getRandomX(0.5), getY() + 0.1,
                        getRandomZ(0.5), 0, -0.01, 0);
            }
            return;
        }
        // Air drag: without a goal pushing it, the moth slows to a hover.
        setDeltaMovement(getDeltaMovement().scale(0.9));
    }

    @Override protected float getSoundVolume() { return 0.4f; }
    @Override protected SoundEvent getAmbientSound() { return EverglowLife.MOTH_AMBIENT.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource src) { return EverglowLife.MOTH_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return EverglowLife.MOTH_HURT.get(); }

    /** Short darts to open air within a few blocks, always on the wing. */
    private class FlutterGoal extends Goal {
        private Vec3 to;
        private int time;

        FlutterGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override public boolean canUse() { return random.nextInt(10) == 0; }

        @Override public boolean canContinueToUse() {
            return to != null && time > 0 && position().distanceToSqr(to) > 0.5 && !horizontalCollision;
        }

        @Override
        public void start() {
            // Up to 6 blocks aside and 3 up or down; a target inside a block keeps the moth near.
            Vec3 next = position().add((random.nextDouble() - 0.5) * 12,
                    (random.nextDouble() - 0.5) * 6, (random.nextDouble() - 0.5) * 12);
            to = level().getBlockState(BlockPos.containing(next)).isAir() ? next : position();
            time = 40 + random.nextInt(40);
        }

        @Override
        public void tick() {
            time--;
            Vec3 d = to.subtract(position());
            if (d.lengthSqr() < 1e-4) return;
            Vec3 n = d.normalize();
            // A wavering push, so the flight wobbles like a moth's.
            double wobble = Mth.sin(tickCount * 0.9f) * 0.02;
            setDeltaMovement(getDeltaMovement().add(n.x * 0.03, n.y * 0.03 + wobble, n.z * 0.03));
            setYRot(Mth.approachDegrees(getYRot(), (float) (Mth.atan2(n.z, n.x) * Mth.RAD_TO_DEG) - 90, 15));
            yBodyRot = getYRot();
        }

        @Override public void stop() { to = null; }
    }
}
