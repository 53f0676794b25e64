package com.torrolor.saga.effect;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Resolves our custom damage types defensively: if the key cannot be resolved, the effect falls back to magic
 * damage instead of crashing the tick handler.
 */
public final class EffectDamage {
    private EffectDamage() {}

    public static DamageSource of(ServerLevel level, ResourceKey<DamageType> type) {
        try {
            // If the damage type cannot be resolved, this throws, and magic damage is used instead
            // so the effect still deals damage.
            return level.damageSources().source(type);
        } catch (RuntimeException unbound) {
            return level.damageSources().magic();
        }
    }
}
