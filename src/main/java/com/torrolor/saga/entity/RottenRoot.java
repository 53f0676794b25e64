package com.torrolor.saga.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A spray of thorns the Rotten raises from the ground. It is only a sight: the damage is dealt by
 * {@code Rotten.erupt}. It rises, sways and sinks, and is gone once sunk.
 */
public class RottenRoot extends Entity {
    /** Ticks until it has sunk back into the floor, where the renderer stops drawing it. */
    public static final int LIFE = 34;

    public RottenRoot(EntityType<? extends RottenRoot> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && tickCount >= LIFE) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
