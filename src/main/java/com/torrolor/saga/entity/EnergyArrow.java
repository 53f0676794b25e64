/*
 * A gravity-free arrow that cannot be picked up and comes in a normal or a lance form. The form is
 * fixed when the arrow is fired and synced to clients through LANCE. On the client, each tick
 * draws a particle trail across the distance the base tick just moved it. On the server, it is
 * discarded once it sticks in the ground or outlives its form's lifetime. Hits on entities and
 * blocks send particles, and a lance also sets off a single area burst that hurts and shoves
 * nearby living entities. The lance flag is saved and loaded with the base arrow data.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.item.weapon.EnergyBowItem;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 能量箭：无重力直线飞行、不可拾取，命中时迸发粒子；引刃（lance）形态带穿透，
 * 命中时爆团造成范围魔法伤害。
 */
public class EnergyArrow extends AbstractArrow {
    /** 始终渲染，不按距离剔除。 */
    @Override public boolean shouldRenderAtSqrDistance(double dist) { return true; }

    /**
     * Starts false in defineSynchedData and is set only by the firing constructor. Both sides read
     * it through isLance, so the client trail and the server lifetime agree on the form.
     */
    private static final EntityDataAccessor<Boolean> LANCE = SynchedEntityData.defineId(
            EnergyArrow.class, EntityDataSerializers.BOOLEAN);
    /** 爆团伤害。 */
    public static final float BURST_DAMAGE = 8.0F;
    /**
     * The search box is inflated by this radius, then filtered to entities within radius + 0.6 =
     * 3.6 blocks of the hit point. Entities in the box corners, which can be about 5.2 blocks
     * away, are therefore left out.
     */
    public static final double BURST_RADIUS = 3.0;
    /**
     * The check is tickCount > life, so a normal arrow fades on tick 71 and a lance on tick 91.
     */
    private static final int LIFE = 70;
    private static final int LANCE_LIFE = 90;
    private static final DustParticleOptions GOLD = new DustParticleOptions(
            Nbt.rgb(new Vector3f(1.0F, 0.80F, 0.36F)), 0.8F);
    private static final DustParticleOptions PALE = new DustParticleOptions(
            Nbt.rgb(new Vector3f(1.0F, 0.95F, 0.78F)), 0.55F);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(
            Nbt.rgb(new Vector3f(0.7F, 0.52F, 1.0F)), 1.2F);

    /**
     * Set by the first burst so it happens once per arrow even when a piercing lance hits several
     * entities. It is kept in memory only and is not saved.
     */
    private boolean burst;

    /**
     * Used when the entity type creates the arrow, for example on load. LANCE stays false until
     * readAdditionalSaveData sets it.
     */
    public EnergyArrow(EntityType<? extends EnergyArrow> type, Level level) {
        super(type, level);
    }

    /** @param shot 发射用的武器 @param lance 是否为引刃 */
    public EnergyArrow(Level level, LivingEntity owner, ItemStack shot, boolean lance) {
        super(AosoEntities.ENERGY_ARROW.get(), owner, level,
                new ItemStack(Items.ARROW), shot);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;  // 能量物不可拾取
        this.entityData.set(LANCE, lance);
        // A lance deals 1.5 times the bow's base damage, and a normal arrow exactly the base.
        this.setBaseDamage(EnergyBowItem.BASE_DAMAGE * (lance ? 1.5 : 1.0));
        this.setSoundEvent(AosoSounds.ENERGY_ARROW_HIT.get());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LANCE, false);
    }

    public boolean isLance() { return this.entityData.get(LANCE); }

    @Override protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.ARROW); }
    @Override protected double getDefaultGravity() { return 0.0; } // 直线
    @Override protected float getWaterInertia() { return 0.99F; }

    /**
     * A lance always pierces at least 4 entities, and any higher level already on the arrow is
     * kept. A normal arrow just returns the base level.
     */
    @Override
    public byte getPierceLevel() {
        // 引刃带穿透：可串穿多个实体
        return this.isLance() ? (byte) Math.max(4, super.getPierceLevel()) : super.getPierceLevel();
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return AosoSounds.ENERGY_ARROW_HIT.get();
    }

    @Override
    public void tick() {
        // Captured before super.tick moves the arrow, so the trail covers exactly this tick's
        // travel.
        Vec3 start = position();
        super.tick();
        // The base tick can remove the arrow, for instance through the discard in onHitBlock, and
        // nothing more should run on a removed entity.
        if (this.isRemoved()) return;
        if (this.level().isClientSide()) {
            if (!this.isInGround() && this.tickCount > 1) this.trail(start, this.position());
            return;
        }
        // 服务端：插地或飞行超时即散去（引刃 90 tick，普通 70 tick）
        int life = this.isLance() ? LANCE_LIFE : LIFE;
        // Example: a lance still flying at tickCount 91 fades, while one that sticks in the ground
        // on tick 5 fades at once.
        if (this.isInGround() || this.tickCount > life) this.fade();
    }

    /** 能量尾迹（从上 tick 位置到本 tick 位置的连线） */
    private void trail(Vec3 from, Vec3 to) {
        // Points sit at i/count of the segment, so a normal arrow gets gold and pale dots
        // alternating at 0, 0.25, 0.5 and 0.75. The end point itself gets the END_ROD particle
        // below instead.
        Vec3 seg = to.subtract(from);
        int count = this.isLance() ? 6 : 4;
        for (int i = 0; i < count; i++) {
            Vec3 p = from.add(seg.scale((double) i / count));
            this.level().addParticle(i % 2 == 0 ? GOLD : PALE, p.x, p.y, p.z, 0, 0, 0);
            if (this.isLance()) {
                // The phase grows with tickCount and the point index, so the violet dots circle
                // the path at radius 0.18 and the spiral carries on from tick to tick.
                double wobble = (this.tickCount * count + i) * 0.9;
                this.level().addParticle(VIOLET, p.x + Math.cos(wobble) * 0.18,
                        p.y + Math.sin(wobble) * 0.18, p.z + Math.sin(wobble * 0.7) * 0.18, 0, 0, 0);
            }
        }
        // A lance adds an END_ROD particle at its head every tick, and a normal arrow every third
        // tick.
        if (this.tickCount % (this.isLance() ? 1 : 3) == 0)
            this.level().addParticle(ParticleTypes.END_ROD, to.x, to.y, to.z, 0, 0, 0);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Vec3 hitAt = result.getLocation();
        super.onHitEntity(result);
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hitAt.x, hitAt.y, hitAt.z, 10, 0.15, 0.15, 0.15, 0.3);
            level.sendParticles(GOLD, hitAt.x, hitAt.y, hitAt.z, 6, 0.2, 0.2, 0.2, 0.0);
            // A burst centres on the hit point rather than the target. On later pierce hits it is
            // skipped by the burst flag.
            if (this.isLance()) this.burst(level, hitAt);
        }
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        // 不穿透时撤回命中时记入的插箭数，能量箭不留在身上
        super.doPostHurtEffects(target);
        // Only when nothing pierces, which means a normal arrow with base pierce 0, is the arrow
        // count the base hit added taken back. It is floored at 0.
        if (!this.level().isClientSide() && this.getPierceLevel() <= 0)
            target.setArrowCount(Math.max(0, target.getArrowCount() - 1));
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        if (this.level() instanceof ServerLevel level) {
            Vec3 hitAt = result.getLocation();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hitAt.x, hitAt.y, hitAt.z, 12, 0.1, 0.1, 0.1, 0.25);
            level.sendParticles(PALE, hitAt.x, hitAt.y, hitAt.z, 6, 0.12, 0.12, 0.12, 0.0);
            if (this.isLance()) this.burst(level, hitAt);
            // Discarded only on the server, after the burst, so a lance burst still fires when it
            // hits a block.
            this.discard(); // 插地即消失
        }
    }

    /**
     * Particles are sent only on the server, but discard runs on both sides.
     */
    private void fade() {
        if (this.level() instanceof ServerLevel level)
            level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(), 5, 0.1, 0.1, 0.1, 0.03);
        this.discard();
    }

    /** 引刃爆团：范围魔法伤 + 轻击飞 + 粒子与音效（每支箭只触发一次） */
    private void burst(ServerLevel level, Vec3 at) {
        if (this.burst) return;
        this.burst = true;
        Entity owner = this.getOwner();
        // The filter skips the dead and the owner. When the owner is a player, it also skips
        // players that player is not allowed to harm. Owners that are not players, and a null
        // owner, get no such PvP check.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(BURST_RADIUS),
                e -> e.isAlive() && e != owner && e.position().distanceTo(at) <= BURST_RADIUS + 0.6
                        && (!(owner instanceof Player player)
                        || !(e instanceof Player other)
                        || player.canHarmPlayer(other)))) {
            target.hurt(this.damageSources().indirectMagic(this, owner), BURST_DAMAGE);
            // The push is horizontal only. If the target sits almost exactly on the hit point
            // (lengthSqr ≤ 1e-4), the tiny vector is used as it is, because a zero vector is not
            // normalized. Example: a target 2 blocks east gets push (0.6, 0.25, 0).
            Vec3 push = target.position().subtract(at).multiply(1, 0, 1);
            if (push.lengthSqr() > 1.0E-4) push = push.normalize().scale(0.6);
            target.push(push.x, 0.25, push.z);
        }
        level.sendParticles(ColorParticleOption.create(
                ParticleTypes.FLASH, 0xFFFFFFFF), at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 40, 0.2, 0.2, 0.2, 0.32);
        level.sendParticles(VIOLET, at.x, at.y, at.z, 30, 1.2, 0.8, 1.2, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 30, 0.6, 0.6, 0.6, 0.5);
        level.playSound(null, at.x, at.y, at.z, AosoSounds.ENERGY_ARROW_BURST.get(),
                SoundSource.PLAYERS, 1.3F, 1.0F);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        // If the base save throws, the finally block writes this compound without the Lance key.
        CompoundTag compound = new CompoundTag();
        try {
            super.addAdditionalSaveData(tag); // compound 始终写回 tag
            compound.putBoolean("Lance", this.isLance());
        } finally {
            Nbt.write(tag, compound);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        // Read in the same order as the save: the Nbt compound first, then the base data. A
        // missing Lance key gives a normal arrow.
        CompoundTag compound = Nbt.read(tag);
        super.readAdditionalSaveData(tag);
        this.entityData.set(LANCE, compound.getBooleanOr("Lance", false));
    }
}
