/*
 * An invisible, damage-immune entity with no physics and no synced or saved state, which carries a
 * rider and is removed by the server on the first tick it has none.
 */
package com.torrolor.saga.cosmos;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An unseen chair in Gandi's orb: it carries one voyager and goes away once left empty. */
public class Seat extends Entity {

    public Seat(EntityType<? extends Seat> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    public void tick() {
        super.tick();
        // Removal happens only server side, so a passenger must be mounted before the seat's first
        // server tick, or it is discarded then.
        if (!level().isClientSide() && !isVehicle()) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * Returning false here means no damage is ever applied.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
