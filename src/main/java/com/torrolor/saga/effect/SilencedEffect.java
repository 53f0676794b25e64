package com.torrolor.saga.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Mouth stopped. Marker effect with no behaviour of its own; whatever it blocks is checked elsewhere.
 */
public class SilencedEffect extends MobEffect {
    public SilencedEffect() {
        // Harmful category and tint only; nothing runs per tick.
        super(MobEffectCategory.HARMFUL, 0xE8E8EC);
    }
}
