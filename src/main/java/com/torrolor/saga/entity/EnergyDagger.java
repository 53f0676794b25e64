/*
 * A straight-flying thrown dagger that damages the first entity it meets and bursts into sparks,
 * gold dust and a hit sound wherever it lands. If it hits nothing, it fades after a fixed flight
 * time. With zero gravity it keeps its launch direction. tick leaves a gold trail on the client
 * and expires the dagger on the server, while onHit does the burst and removal on the server only.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

/**
 * A thrown energy dagger: it flies straight, hits the first thing in its way and bursts into
 * sparks, or fades when it has flown its course.
 */
public class EnergyDagger extends ThrowableItemProjectile {
    /** Damage of one dagger. */
    public static final float DAMAGE = 5.0F;
    /** Ticks of flight before it fades. */
    private static final int LIFE = 40;
    /**
     * The same dust serves the client trail and the server burst; 0.7 is its particle scale.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(
            Nbt.rgb(new Vector3f(1.0F, 0.80F, 0.36F)), 0.7F);

    public EnergyDagger(EntityType<? extends EnergyDagger> type, Level level) {
        super(type, level);
    }

    public EnergyDagger(Level level, Player owner) {
        super(AosoEntities.ENERGY_DAGGER.get(), owner, level, new ItemStack(AosoItems.ENERGY_DAGGER.get()));
    }

    @Override protected Item getDefaultItem() { return AosoItems.ENERGY_DAGGER.get(); }
    /**
     * Zero gravity keeps the dagger flying level instead of arcing down.
     */
    @Override protected double getDefaultGravity() { return 0.0; }

    @Override
    public void tick() {
        super.tick();
        // super.tick moves the dagger and may already have hit and discarded it; stopping here
        // adds no trail or fade for a removed entity.
        if (isRemoved()) return;
        if (level().isClientSide()) {
            level().addParticle(GOLD, getX(), getY(), getZ(), 0, 0, 0);
        } else if (tickCount > LIFE && level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 4, 0.1, 0.1, 0.1, 0.02);
            discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // The dagger is the direct source, so a struck boss can tell it from a blade.
        Dmg.hurt(hit.getEntity(), damageSources().thrown(this, getOwner()), DAMAGE);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (level() instanceof ServerLevel level) {
            var at = hit.getLocation();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 10, 0.15, 0.15, 0.15, 0.3);
            level.sendParticles(GOLD, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.0);
            // A null player plays the sound to everyone nearby, the thrower included.
            level.playSound(null, at.x, at.y, at.z, AosoSounds.ENERGY_ARROW_HIT.get(),
                    SoundSource.PLAYERS, 0.8F, 1.4F);
            discard();
        }
    }
}
