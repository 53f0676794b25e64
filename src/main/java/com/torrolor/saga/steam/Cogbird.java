package com.torrolor.saga.steam;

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
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Cogbird: a wound-up little songbird that perches, looks about and flits from spot to spot. */
public class Cogbird extends PathfinderMob {

    public Cogbird(EntityType<? extends Cogbird> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 6)
                .add(Attributes.MOVEMENT_SPEED, 0.2).add(Attributes.FLYING_SPEED, 0.4);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FlitGoal());
        goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(3, new RandomLookAroundGoal(this));
    }

    /** Sitting on something, wings folded; otherwise it is on the wing. */
    public boolean perched() {
        return onGround();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Wings spread, it sinks slowly instead of dropping.
        Vec3 v = getDeltaMovement();
        if (!onGround() && v.y < 0) setDeltaMovement(v.x, v.y * 0.6, v.z);
    }

    @Override protected void checkFallDamage(double y, boolean grounded, BlockState state, BlockPos pos) {}
    @Override public boolean causeFallDamage(double dist, float mult, DamageSource src) { return false; }

    @Override protected float getSoundVolume() { return 0.5f; }
    @Override protected SoundEvent getAmbientSound() { return SteamFolk.COGBIRD_AMBIENT.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource src) { return SteamFolk.COGBIRD_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return SteamFolk.COGBIRD_HURT.get(); }

    /** Now and then it takes off for open air a few blocks away and flies there. */
    private class FlitGoal extends Goal {
        private Vec3 to;
        private int time;

        FlitGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /** About every 10 s while perched; once aloft it glides down to a new perch. */
        @Override public boolean canUse() { return perched() && random.nextInt(200) == 0; }

        @Override public boolean canContinueToUse() {
            return time > 0 && position().distanceToSqr(to) > 0.5 && !horizontalCollision;
        }

        @Override
        public void start() {
            // Up to 6 blocks aside, from 1 below to 3 above; blocked targets keep it where it is.
            Vec3 next = position().add((random.nextDouble() - 0.5) * 12,
                    random.nextDouble() * 4 - 1, (random.nextDouble() - 0.5) * 12);
            to = level().getBlockState(BlockPos.containing(next)).isAir() ? next : position();
            time = 60;
        }

        @Override
        public void tick() {
            time--;
            Vec3 d = to.subtract(position());
            if (d.lengthSqr() < 1e-4) return;
            Vec3 n = d.normalize();
            // The lift beats gravity, so the bird climbs or holds height on its way.
            setDeltaMovement(getDeltaMovement().scale(0.8).add(n.x * 0.08, n.y * 0.08 + 0.08, n.z * 0.08));
            setYRot(Mth.approachDegrees(getYRot(), (float) (Mth.atan2(n.z, n.x) * Mth.RAD_TO_DEG) - 90, 20));
            yBodyRot = getYRot();
        }
    }
}
