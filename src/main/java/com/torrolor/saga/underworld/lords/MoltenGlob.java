/*
 * Defines a thrown lava projectile that bursts when it hits something or enters water. It damages,
 * ignites and knocks back living entities near the burst, with less force further out. It then
 * sends particles and a sound to clients and removes itself. While the glob is in flight, the
 * client draws a trail of smoke, flame, ember and lava particles.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.underworld.Underworld;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class MoltenGlob extends ThrowableItemProjectile {
    /**
     * These defaults apply when the glob is built through the entity-type constructor rather than
     * the one that takes an owner.
     */
    private float damage = 10.0f;
    private float radius = 2.6f;

    public MoltenGlob(EntityType<? extends MoltenGlob> type, Level level) {
        super(type, level);
    }

    public MoltenGlob(Level level, LivingEntity owner, float damage, float radius) {
        super(UnderworldLords.MOLTEN_GLOB.get(), owner, level, new ItemStack(UnderworldLords.MOLTEN_GLOB_ITEM.get()));
        this.damage = damage;
        this.radius = radius;
    }

    @Override
    protected Item getDefaultItem() {
        return UnderworldLords.MOLTEN_GLOB_ITEM.get();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders at any distance, so the glob stays visible from far away.
        return true;
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            Vec3 p = this.position();
            level().addParticle(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.1, p.z, 0.0, 0.02, 0.0);
            level().addParticle(ParticleTypes.FLAME, p.x, p.y + 0.1, p.z, 0.0, 0.0, 0.0);
            if (random.nextInt(2) == 0)
                level().addParticle(Underworld.EMBER.get(), p.x, p.y, p.z, 0.0, 0.05, 0.0);
            if (random.nextInt(4) == 0)
                level().addParticle(ParticleTypes.DRIPPING_LAVA, p.x, p.y, p.z, 0.0, 0.0, 0.0);
        }
        // This runs on both sides, but burst returns at once on the client because that level is
        // not a ServerLevel.
        if (this.isInWater()) burst();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide()) burst();
    }

    private void burst() {
        // The isRemoved guard stops a second burst when water contact and a hit fall in the same
        // tick.
        if (!(level() instanceof ServerLevel sl) || this.isRemoved()) return;
        Vec3 c = this.position();
        Entity owner = this.getOwner();
        // The inflated box is a cube, and the distance check below trims it to a sphere of radius
        // + 0.5 around the glob.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius))) {
            if (e == owner || !e.isAlive()) continue;
            // Globs thrown by a Hefastos spare other Hefastos.
            if (owner instanceof Hefastos && e instanceof Hefastos) continue;
            double d = e.position().distanceTo(c);
            if (d > radius + 0.5) continue;
            // With the default radius of 2.6, an entity at d = 1.55 gets f = 1 - 1.55/3.1 = 0.5,
            // so it takes 5 of the default 10 damage. Past d ≈ 2.015, f is clamped to 0.35.
            float f = (float) Math.max(0.35, 1.0 - d / (radius + 0.5));
            // The damage counts as a mob projectile when the owner is a living entity, and as fire
            // damage otherwise.
            if (e.hurt(owner instanceof LivingEntity lo
                    ? sl.damageSources().mobProjectile(this, lo)
                    : sl.damageSources().onFire(), damage * f)) {
                // Ignition and knockback apply only when hurt reports that damage was dealt.
                e.igniteForSeconds(5);
                Vec3 kd = e.position().subtract(c).multiply(1, 0, 1);
                // Normalizing is skipped when the horizontal offset is near zero, so an entity at
                // the centre is pushed straight up.
                if (kd.lengthSqr() > 1.0E-4) kd = kd.normalize();
                e.push(kd.x * 0.5 * f, 0.35 * f, kd.z * 0.5 * f);
                // Flags the changed velocity so that clients see the knockback.
                e.syncVelocity = true;
            }
        }
        sl.sendParticles(ParticleTypes.LAVA, c.x, c.y, c.z, 14, 0.6, 0.3, 0.6, 0);
        sl.sendParticles(ParticleTypes.FLAME, c.x, c.y + 0.2, c.z, 40, 0.8, 0.4, 0.8, 0.06);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.4, c.z, 16, 0.7, 0.5, 0.7, 0.03);
        sl.sendParticles(Underworld.EMBER.get(), c.x, c.y + 0.2, c.z, 30, 0.6, 0.3, 0.6, 0.1);
        sl.playSound(null, c.x, c.y, c.z, UnderworldLords.HEFASTOS_GLOB_BURST.get(),
                SoundSource.HOSTILE, 1.4f, 0.9f + random.nextFloat() * 0.2f);
        this.discard();
    }
}
