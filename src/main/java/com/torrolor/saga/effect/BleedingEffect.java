/*
 * Harmful status effect that, every fifth tick of its remaining duration, sprays blood-red dust
 * around its host and, on a timer that shortens with the amplifier, deals one point of bleeding
 * damage. The damage source comes from EffectDamage, which uses magic damage if the bleeding type
 * cannot be resolved.
 */
package com.torrolor.saga.effect;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Bleeding ({@code aoso:bleeding}). Damaging status effect rendered as visible drops of blood.
 *
 * <p>Deals {@code aoso:bleeding} damage more often at higher amplifiers.</p>
 */
public class BleedingEffect extends MobEffect {
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Aoso.id("bleeding"));
    private static final DustParticleOptions DROP =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.55F, 0.02F, 0.04F)), 0.9F);

    public BleedingEffect() {
        super(MobEffectCategory.HARMFUL, 0x8E0A12);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs the tick body only when the remaining duration is a multiple of 5, so the particle
        // and damage checks below happen every fifth tick.
        return duration % 5 == 0;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Returning true keeps the effect active even when no server level is found.
        if (!(entity.level() instanceof ServerLevel world)) return true;

        world.sendParticles(DROP, entity.getX(), entity.getY(0.55), entity.getZ(),
                2 + amplifier, entity.getBbWidth() * 0.3, entity.getBbHeight() * 0.25,
                entity.getBbWidth() * 0.3, 0.0);
        // Amplifier 0 gives 30 ticks, 1 gives 20, and 2 or more hit the floor of 10. With checks
        // every fifth tick, the 5-tick window below is matched by one check per interval, so
        // amplifier 1 deals about one damage per second.
        int interval  = Math.max(10, 30 - 10 * amplifier);
        if (entity.tickCount % interval < 5) {
            entity.hurt(EffectDamage.of(world, DAMAGE), 1.0F);
        }
        return true;
    }
}
