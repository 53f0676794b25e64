/*
 * One hitbox segment of a HadesSerpent, sized by width and height and numbered by its index along
 * the body. It can be picked or hit by projectiles only while the parent reports partActive for
 * that index, and hits on it go to the parent's hurtPart together with this segment. It keeps no
 * synced data and is never saved, and is() treats the parent as the same entity.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Nbt;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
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

/** One hitbox section along the Serpent's body; hits on it are passed to the Serpent. */
public class HadesSerpentPart extends PartEntity<HadesSerpent> {
    public final int index;
    private final EntityDimensions size;

    public HadesSerpentPart(HadesSerpent parent, int index, float width, float height) {
        super(parent);
        this.index = index;
        // Scalable dimensions fixed at construction; getDimensions returns them for every pose.
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected void readAdditionalSaveData(ValueInput input) { Nbt.read(input); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { Nbt.write(output, new CompoundTag()); }

    /**
     * Inactive segments can't be targeted, and canBeHitByProjectile follows this too.
     */
    @Override public boolean isPickable() { return getParent().partActive(index); }
    @Override public boolean canBeHitByProjectile() { return isPickable(); }
    @Override @Nullable public ItemStack getPickResult() { return getParent().getPickResult(); }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage the base rules already block is refused here, before the parent sees it.
        if (isInvulnerableToBase(source)) return false;
        return getParent().hurtPart(this, source, amount);
    }

    /**
     * Counting the parent as the same entity keeps a hit on the segment from being treated as a
     * hit on a separate entity.
     */
    @Override public boolean is(Entity other) {
        return this == other || this.getParent() == other;
    }

    @Override public EntityDimensions getDimensions(Pose pose) { return size; }
    /**
     * Segments belong to the parent and are not saved as entities of their own.
     */
    @Override public boolean shouldBeSaved() { return false; }
}
