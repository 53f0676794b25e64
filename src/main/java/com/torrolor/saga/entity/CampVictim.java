/*
 * Models a chained captive that stands immobile until a player with an empty hand frees it, then
 * runs from its camp and vanishes. Freeing happens in mobInteract, which flips the synced FREED
 * flag on the server; isImmobile, isPushable, the ambient sound and aiStep all read that flag, so
 * clients see the change without extra packets. After freeing, aiStep counts ticks, steers away
 * from the home position once a second and discards the mob after 240 ticks. The number and the
 * freed flag are saved to NBT.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Nbt;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Chained captive that an empty-handed player can free.
 */
public class CampVictim extends PathfinderMob {
    /**
     * Synced to clients so the client-side checks in isImmobile, isPushable and getAmbientSound
     * agree with the server.
     */
    private static final EntityDataAccessor<Boolean> FREED =
            SynchedEntityData.defineId(CampVictim.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set once in finalizeSpawn and shown as the hidden custom name; read back from the save.
     */
    private int number;
    /**
     * Ticks since freeing, counted only on the server; it is not saved, so a freed victim reloaded
     * from disk starts a fresh 240-tick window.
     */
    private int freedTicks;

    public CampVictim(EntityType<? extends CampVictim> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FREED, false);
    }

    public boolean isFreed() {
        return this.entityData.get(FREED);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.4));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Persistence is required so the captive is not despawned before a player reaches it.
        this.number = CampDweller.newNumber(level.getRandom());
        this.setCustomName(Component.literal(String.valueOf(number)));
        this.setCustomNameVisible(false);
        this.setPersistenceRequired();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public boolean isImmobile() {
        // A chained victim cannot move even though its goals are registered; PanicGoal and
        // strolling only take effect once freed.
        return !isFreed() || super.isImmobile();
    }

    @Override
    public boolean isPushable() {
        return isFreed();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A held item makes the click fall through to the default interaction; an already freed
        // victim cannot be freed twice.
        if (!isFreed() && player.getItemInHand(hand).isEmpty()) {
            if (level() instanceof ServerLevel server) {
                entityData.set(FREED, true);
                freedTicks = 0;
                server.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.NEUTRAL, 1.2F, 0.8F);
                server.sendParticles(ParticleTypes.CRIT, getX(), getY(0.6), getZ(), 16, 0.3, 0.3, 0.3, 0.2);
                server.addFreshEntity(new ExperienceOrb(server, getX(), getY() + 0.5, getZ(), 5));
            }
            // SUCCESS is returned on both sides so the client plays the arm swing, while only the
            // server changes state.
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide() || !isFreed()) return;
        freedTicks++;
        // The modulo fires on ticks 1, 21, 41 and so on, re-issuing the path once a second; a
        // victim with no home position just idles until it is removed.
        if (freedTicks % 20 == 1 && getHomePosition() != null) {
            Vec3 camp = Vec3.atBottomCenterOf(getHomePosition());
            // Horizontal direction from the camp's centre, scaled to 16 blocks; for example,
            // standing 3 blocks east of the camp gives a target 16 blocks further east.
            Vec3 away = position().subtract(camp).multiply(1, 0, 1).normalize().scale(16);
            getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 1.5);
        }
        // Runs at freedTicks 241, about twelve seconds after freeing.
        if (freedTicks > 240) {
            if (level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.POOF, getX(), getY(0.5), getZ(), 12, 0.3, 0.5, 0.3, 0.02);
            }
            discard();
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Returning null silences the chain rattle once the victim is free.
        return isFreed() ? null : SoundEvents.CHAIN_STEP;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        // The finally block makes Nbt.write run even if the parent save throws, so output always
        // receives the tag built so far.
        try {
            super.addAdditionalSaveData(output);
            tag.putInt("Number", number);
            tag.putBoolean("Freed", isFreed());
        } finally {
            Nbt.write(output, tag);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // Missing keys fall back to number 0 and not freed.
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        this.number = tag.getIntOr("Number", 0);
        this.entityData.set(FREED, tag.getBooleanOr("Freed", false));
    }
}
