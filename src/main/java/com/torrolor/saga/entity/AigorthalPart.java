/*
 * Hitbox entity bound to an Aigorthal, with a fixed size and no synced or saved state. Picking and
 * projectile hits follow whether the parent reports this index active, while pick result and
 * damage go to the parent, passing this part so the parent can tell which spot was struck.
 */
package com.torrolor.saga.entity;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * A hurt box laid over a spot on the Aigorthal's frame. Hits on it are routed back to {@link
 * Aigorthal#hurtPart}.
 */
public class AigorthalPart extends PartEntity<Aigorthal> {
    public final String name;

    /** Which spot on the body this is. */
    public final int index;

    private final EntityDimensions size;

    public AigorthalPart(Aigorthal parent, String name, int index, float width, float height) {
        super(parent);
        this.name = name;
        this.index = index;
        this.size = EntityDimensions.scalable(width, height);
        // Must come after the size is set, since the bounding box is rebuilt from getDimensions.
        this.refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    public boolean isPickable() {
        return ((Aigorthal) getParent()).partActive(index);
    }

    @Override
    public boolean canBeHitByProjectile() {
        return this.isPickable();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return ((Aigorthal) getParent()).getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Base invulnerability is checked here first, so such sources never reach the parent.
        return !this.isInvulnerableToBase(source) && ((Aigorthal) getParent()).hurtPart(this, source, amount);
    }

    /**
     * Treats the parent as the same entity, so checks against the Aigorthal also match its parts.
     */
    @Override
    public boolean is(Entity entity) {
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    /**
     * Never written to disk on its own; it exists only as part of its parent.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

}
