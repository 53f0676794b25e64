/*
 * Harmful status effect that only draws particles: every fifth tick of its remaining duration it
 * scatters orange ember dust through the upper body, and on about one check in three it adds a
 * small flame lower down. This class itself deals no damage and changes no attributes.
 */
package com.torrolor.saga.effect;

import com.torrolor.saga.compat.Nbt;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Condemned ({@code aoso:condemned}): a harmful effect shown as flickering embers and small flames.
 */
public class CondemnedEffect extends MobEffect {
    /** Damage bonus factor while condemned (30 %). */
    public static final float DAMAGE_BONUS = 0.30F;

    /**
     * Orange-red dust slightly larger than default, used for the embers.
     */
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.95F, 0.32F, 0.08F)), 1.1F);

    public CondemnedEffect() {
        super(MobEffectCategory.HARMFUL, 0xC8280F);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Same five-tick cadence as the other effects in this package, so particles spawn four
        // times a second.
        return duration % 5 == 0;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Returning true keeps the effect active even when no server level is found.
        if (!(entity.level() instanceof ServerLevel world)) return true;

        // Spreads are derived from the hitbox, so embers scale with the entity. A 0.6-wide,
        // 1.8-tall player gets about 0.36 horizontal spread, centred near 0.99 above the feet.
        double width  = entity.getBbWidth() * 0.6;
        double height = entity.getBbHeight();
        world.sendParticles(EMBER, entity.getX(), entity.getY() + height * 0.55, entity.getZ(),
                3, width, height * 0.35, width, 0.0);
        // nextInt(3) == 0 passes one time in three on average, so flames are sparser than embers
        // and flicker irregularly.
        if (entity.getRandom().nextInt(3) == 0) {
            world.sendParticles(ParticleTypes.SMALL_FLAME, entity.getX(), entity.getY() + height * 0.3,
                    entity.getZ(), 1, width * 0.6, height * 0.2, width * 0.6, 0.01);
        }
        return true;
    }
}
