/*
 * An extra hitbox that belongs to a Falkreth parent. Whether it can be picked or hit by
 * projectiles depends on the parent's partActive for this part's index. Damage that passes the
 * base invulnerability check goes to the parent's hurtPart, and is() treats the parent and the
 * part as the same entity. Its box is the fixed size from the constructor unless column() sets a
 * temporary one. It has no synced data and is never saved.
 */
package com.torrolor.saga.entity;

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

/**
 * Falkreth 的部件实体：是否可选中由父体按下标决定，伤害委托给 {@link Falkreth#hurtPart}，
 * 可临时改用 {@link #column} 尺寸，不存盘。
 */
public class FalkrethPart extends PartEntity<Falkreth> {
    public final String name;
    /** 部件下标（交给父体判定是否激活）。 */
    public final int index;

    /**
     * The fixed box built from the constructor's width and height, and the one used whenever
     * column is null.
     */
    private final EntityDimensions size;
    /** 临时尺寸；非 null 时 getDimensions 返回它。 */
    @Nullable
    private EntityDimensions column;

    public FalkrethPart(Falkreth parent, String name, int index, float width, float height) {
        super(parent);
        this.name = name;
        this.index = index;
        this.size = EntityDimensions.scalable(width, height);
        // Refreshing here makes the part's bounding box match size from the start.
        this.refreshDimensions();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Even with nothing to store, reads and writes still go through Nbt, and the write uses an
     * empty compound.
     */
    @Override protected void readAdditionalSaveData(ValueInput tag) { Nbt.read(tag); }
    @Override protected void addAdditionalSaveData(ValueOutput tag) { Nbt.write(tag, new CompoundTag()); }
    @Override public boolean isPickable() { return this.getParent().partActive(this.index); }
    @Override public boolean canBeHitByProjectile() { return this.isPickable(); }
    @Override public @Nullable ItemStack getPickResult() { return this.getParent().getPickResult(); }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage the base check rejects returns false without reaching the parent.
        if (this.isInvulnerableToBase(source)) return false;
        return this.getParent().hurtPart(this, source, amount);
    }
    /**
     * Matching the parent too means checks that compare a hit entity with the parent also accept
     * its parts.
     */
    @Override public boolean is(Entity entity) { return this == entity || this.getParent() == entity; }
    // 设置了 column 时用它，否则用固定尺寸
    @Override public EntityDimensions getDimensions(Pose pose) {
        return this.column != null ? this.column : this.size;
    }
    /** height≤0 还原固定尺寸，否则改用给定尺寸；尺寸不变时不刷新。 */
    void column(float width, float height) {
        EntityDimensions c = height > 0 ? EntityDimensions.scalable(width, height) : null;
        // Example: column(1, 3) twice refreshes only the first time, and column(1, 0) after that
        // clears the override and refreshes back to size.
        if (c == null ? this.column == null : c.equals(this.column)) return;
        this.column = c;
        this.refreshDimensions();
    }

    @Override public boolean shouldBeSaved() { return false; }
}
