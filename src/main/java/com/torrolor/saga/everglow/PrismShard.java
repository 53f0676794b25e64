/*
 * A thrown projectile that carries an azure shard item. It falls slowly, with gravity 0.012 per
 * tick, and trails motes on the client. Hitting an entity deals 7 thrown damage and, on living
 * targets, Slowness II for 50 ticks. A hit on anything other than a Keeper or the thrower bursts
 * into item particles, plays a break sound and removes the shard on the server. Keepers and the
 * thrower take no damage, and onHit returns before removal for them.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.compat.Dmg;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Thrown Azure Shard. */
public class PrismShard extends ThrowableItemProjectile {
    public PrismShard(EntityType<? extends PrismShard> type, Level level) { super(type, level); }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Returning true renders the shard at any distance.
        return true;
    }

    public PrismShard(Level level, LivingEntity owner) {
        // The owner constructor stores the shard item as the projectile's stack.
        super(EverglowLife.PRISM_SHARD.get(), owner, level, new ItemStack(Everglow.AZURE_SHARD.get()));
    }

    @Override protected Item getDefaultItem() { return Everglow.AZURE_SHARD.get(); }

    @Override protected double getDefaultGravity() { return 0.012; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() && random.nextInt(5) == 0) {
            level().addParticle(Everglow.GLOW_MOTE.get(), getX(), getY(), getZ(), 0, 0, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult ray) {
        super.onHitEntity(ray);
        Entity e = ray.getEntity();
        // Keepers and the thrower are exempt from the damage and the slowness.
        if (e instanceof Keeper || e == getOwner()) return;
        // Slowness is added only when damage was applied and the entity is living. The owner is
        // the effect's source.
        if (Dmg.hurt(e, damageSources().thrown(this, getOwner()), 7.0f)
                && e instanceof LivingEntity le) {
            le.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1), getOwner());
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (hit instanceof EntityHitResult eh
                && (eh.getEntity() instanceof Keeper || eh.getEntity() == getOwner())) return;
        if (level() instanceof ServerLevel sl) {
            // Ten particles with a spread of 0.15 and speed 0.1 at the impact point.
            sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Everglow.AZURE_SHARD.get()),
                    getX(), getY(), getZ(), 10, 0.15, 0.15, 0.15, 0.1);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.HOSTILE, 1f, 1.2f);
            discard();
        }
    }
}
