/*
 * Defines a mob that picks one of three metals when it spawns, keeps that choice in synced entity
 * data so clients can read it, and stores it in an extra compound tag through Nbt when saving and
 * loading. It wanders, looks at players and fights in melee, and the only target goal registered
 * here is the hurt-by goal. A strike sets a ten-tick animation counter on the server and sends
 * entity event 4 so clients set the same counter. aiStep counts that counter down on both sides,
 * and clients also puff steam particles. The mob uses its own sounds and is not removed for being
 * far from players.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.compat.Nbt;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A melee automaton in one of three metals; the metal is rolled at spawn.
 */
public class Automaton extends PathfinderMob {

    /**
     * Metal ids as stored in DATA_METAL; finalizeSpawn rolls among them, and BRASS is the starting
     * value and the fallback for saves without one.
     */
    public static final int BRASS = 0;
    public static final int COPPER = 1;
    public static final int VERDIGRIS = 2;

    /**
     * Synced byte holding the metal id; setMetal narrows its argument to a byte, so an id must
     * stay within -128..127 to read back unchanged.
     */
    private static final EntityDataAccessor<Byte> DATA_METAL =
            SynchedEntityData.defineId(Automaton.class, EntityDataSerializers.BYTE);

    /** Counts down to zero; synced so the strike animation shows up. */
    private int attackAnim;

    public Automaton(EntityType<? extends Automaton> type, Level level) {
        super(type, level);
        // Sets the experience value used when this mob dies to 5.
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Adds 30 health, 6 armour, 6 attack damage, 0.24 movement speed, a 24-block follow range
        // and 0.3 knockback resistance on top of the standard mob attributes.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30)
                .add(Attributes.ARMOR, 6)
                .add(Attributes.ATTACK_DAMAGE, 6)
                .add(Attributes.ATTACK_KNOCKBACK, 0.5D)
                .add(Attributes.MOVEMENT_SPEED, 0.24D)
                .add(Attributes.FOLLOW_RANGE, 24)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3D);
    }

    /**
     * Registers the metal slot after the parent's entries, starting at BRASS until finalizeSpawn
     * or a load replaces it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_METAL, (byte) BRASS);
    }

    public int metal() {
        return entityData.get(DATA_METAL);
    }

    public void setMetal(int metal) {
        entityData.set(DATA_METAL, (byte) metal);
    }

    /**
     * Goals with lower numbers win: floating first, then a melee chase at 1.1 times speed that
     * keeps pursuing an unseen target, then returning toward a home restriction, then strolling
     * and looking around. The target goal retaliates against whatever hurt it and alerts others of
     * its kind.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, true));
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.8));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6, 0.002F));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    }

    /**
     * Rolls the metal once at spawn: below 0.5 gives BRASS, below 0.8 COPPER, otherwise VERDIGRIS,
     * so about 50%, 30% and 20%; a roll of 0.65 gives COPPER. The parent's spawn setup then runs
     * as usual.
     */
    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason spawnType, @Nullable SpawnGroupData data) {
        double roll = random.nextDouble();
        setMetal(roll < 0.5 ? BRASS : roll < 0.8 ? COPPER : VERDIGRIS);
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag extra = new CompoundTag();
        // The write in finally stores the extra tag even if the parent's save throws, though then
        // without Metal.
        try {
            super.addAdditionalSaveData(output);
            extra.putByte("Metal", (byte) metal());
        } finally {
            Nbt.write(output, extra);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The extra tag is read before the parent data; a save without Metal falls back to BRASS.
        CompoundTag extra = Nbt.read(input);
        super.readAdditionalSaveData(input);
        setMetal(extra.getByteOr("Metal", (byte) BRASS));
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Starts the ten-tick swing and tells clients through event 4 before the hit is resolved,
        // so the arm swings even when the attack fails.
        attackAnim = 10;
        level().broadcastEntityEvent(this, (byte) 4);
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            // The punch sound plays only on a landed hit, with pitch randomised between 0.9 and
            // 1.1.
            playSound(SteamFolk.AUTOMATON_PUNCH.get(), 1.0F, 0.9F + random.nextFloat() * 0.2F);
        }
        return hit;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Client side of event 4 restarts the same ten-tick counter; any other event id goes to
        // the parent.
        if (id == 4) {
            attackAnim = 10;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** {@code 0} between swings, easing from full back to rest while the arm swings. */
    public float attackAnim(float partialTick) {
        // Interpolates between ticks: a counter of 10 with partialTick 0.5 gives 0.95, a counter
        // of 1 gives 0.05, and an expired counter gives 0.
        return attackAnim > 0 ? (attackAnim - partialTick) / 10.0F : 0.0F;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Counted down on both sides, so a swing lasts ten ticks wherever it started.
        if (attackAnim > 0) {
            attackAnim--;
        }
        if (level().isClientSide()) {
            // The mob counts as moving when horizontal speed squared exceeds 0.002 or a swing is
            // running. While moving, a puff comes on average every 6 ticks instead of every 18.
            boolean marching = getDeltaMovement().horizontalDistanceSqr() > 0.002 || attackAnim > 0;
            if (random.nextInt(marching ? 6 : 18) == 0) {
                // The puff sits 0.22 blocks behind the body's facing and 1.95 above the feet.
                float yaw = yBodyRot * Mth.DEG_TO_RAD;
                double x = getX() + Math.sin(yaw) * 0.22;
                double z = getZ() - Math.cos(yaw) * 0.22;
                level().addParticle(ParticleTypes.CLOUD, x, getY() + 1.95, z, 0, 0.05, 0);
            }
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SteamFolk.AUTOMATON_AMBIENT.get();
    }

    /**
     * Ambient sounds use an interval of 200 ticks.
     */
    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SteamFolk.AUTOMATON_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SteamFolk.AUTOMATON_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // A quiet step at volume 0.35, with pitch between 0.9 and 1.1.
        playSound(SteamFolk.AUTOMATON_STEP.get(), 0.35F, 0.9F + random.nextFloat() * 0.2F);
    }

    /**
     * Never despawned for distance from players.
     */
    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        return false;
    }
}
