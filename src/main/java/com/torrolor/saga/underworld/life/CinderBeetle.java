/*
 * A passive ground mob whose goals put floating and panic first, then fleeing players who aren't
 * crouching, then strolling and looking around. Its only own state is a graze countdown that
 * aiStep starts at random while navigation is idle, and grazing() reports it. Embers drift off it
 * on the client, and damage makes the server burst embers and small flames.
 */
package com.torrolor.saga.underworld.life;

import com.torrolor.saga.underworld.Underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cinder beetle — a small, passive shell-thing that skitters about, now and
 * then stopping to graze, and sheds embers. It never attacks, only flees players
 * who aren't crouching, and is hurt by water.
 */
public class CinderBeetle extends PathfinderMob {

    public CinderBeetle(EntityType<? extends CinderBeetle> type, Level level) {
        super(type, level);
        this.xpReward = 2;
    }

    /**
     * Built on plain Mob attributes with no attack damage, and a step height of 1.0 lets it walk
     * up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers are preferred when goals share flags, so panic at speed 1.8 overrides the
        // player avoidance (4 blocks, speeds 1.0 and 1.5), which in turn overrides strolling.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.8));
        // Avoids players unless they crouch.
        this.goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 4.0f, 1.0, 1.5,
                entity -> !entity.isCrouching()));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /// Ticks left of the current graze (0 when not grazing).
    private int graze;

    /** Whether the beetle is currently grazing. */
    public boolean grazing() {
        return graze > 0;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // A graze lasts 40 aiStep calls; a new one can only begin once the counter is back at 0,
        // the path is finished and a 1-in-200 roll succeeds. The field isn't synced, so client and
        // server each keep their own count.
        if (graze > 0) {
            graze--;
        } else if (random.nextInt(200) == 0 && getNavigation().isDone()) {
            graze = 40;
        }
        // Client side only, on roughly one tick in ten.
        if (level().isClientSide() && random.nextInt(10) == 0) {
            // A faint smoulder-mote off the shell, as if the heat escaped.
            level().addParticle(Underworld.EMBER.get(),
                    getRandomX(0.4), getY() + 0.3, getRandomZ(0.4), 0.0, 0.02, 0.0);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Particles only when the damage took effect; sendParticles sends them out to nearby
        // clients.
        if (hurt && level() instanceof ServerLevel sl) {
            sl.sendParticles(Underworld.EMBER.get(), getX(), getY(0.5), getZ(), 10, 0.25, 0.2, 0.25, 0.08);
            sl.sendParticles(ParticleTypes.SMALL_FLAME,
                    getX(), getY(0.5), getZ(), 4, 0.2, 0.1, 0.2, 0.02);
        }
        return hurt;
    }

    /// Water hurts the beetle.
    @Override
    public boolean isSensitiveToWater() {
        // True makes water count as harmful to the beetle.
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return UnderworldLife.CINDER_BEETLE_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return UnderworldLife.CINDER_BEETLE_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return UnderworldLife.CINDER_BEETLE_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Quiet steps at volume 0.15, with pitch varied between 1.0 and 1.3.
        playSound(UnderworldLife.CINDER_BEETLE_STEP.get(), 0.15f, 1.0f + random.nextFloat() * 0.3f);
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        // False means distance from players never despawns it.
        return false; // never despawns
    }
}
