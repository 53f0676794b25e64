/*
 * Harmful status effect that slows its host through three attribute penalties and, every fifth
 * tick of its remaining duration, emits olive dust and may deal one point of time-rot damage. The
 * damage comes on a timer that shortens as the amplifier rises. The damage source comes from
 * EffectDamage, which uses magic damage if the time-rot type cannot be resolved.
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
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Vector3f;

/**
 * Time Rot ({@code aoso:time_rot}). A decay whose damage comes more often with amplifier, and which leaves its host
 * moving, attacking and jumping slower.
 */
public class TimeRotEffect extends MobEffect {
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Aoso.id("time_rot"));
    private static final DustParticleOptions DUST =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.36F, 0.38F, 0.26F)), 1.1F);

    public TimeRotEffect() {
        super(MobEffectCategory.HARMFUL, 0x5C5E3A);
        // ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the amount, so at amplifier
        // 0 movement speed becomes 0.88 of normal, attack speed 0.86 and jump strength 0.95.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, Aoso.id("effect.time_rot.speed"),
                -0.12, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_SPEED, Aoso.id("effect.time_rot.attack_speed"),
                -0.14, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, Aoso.id("effect.time_rot.jump"),
                -0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Limits the tick body to every fifth tick, which the damage window below relies on.
        return duration % 5 == 0;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Returning true keeps the effect active even when no server level is found.
        if (!(entity.level() instanceof ServerLevel world)) return true;

        // Particle count grows by one per amplifier level, from one at amplifier 0.
        world.sendParticles(DUST, entity.getX(), entity.getY(0.5), entity.getZ(),
                1 + amplifier, entity.getBbWidth() * 0.35, entity.getBbHeight() * 0.3,
                entity.getBbWidth() * 0.35, 0.0);
        // Amplifier 0 gives 50 ticks, 1 gives 38, 2 gives 26, and 3 or more reach the floor of 15
        // (50 - 36 = 14 is raised). Any five consecutive tick counts contain exactly one tick from
        // the every-fifth-tick cadence, so about one damage lands per interval even when the
        // interval is not a multiple of 5.
        int interval  = Math.max(15, 50 - 12 * amplifier);
        if (entity.tickCount % interval < 5) {
            entity.hurt(EffectDamage.of(world, DAMAGE), 1.0F);
        }

        return true;
    }
}
