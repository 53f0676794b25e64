package com.torrolor.saga.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Marker effect with no behaviour of its own; whatever it blocks is checked elsewhere.
 */
public class BoundEffect extends MobEffect {
    /**
     * Harmful category and tint only; nothing runs per tick.
     */
    public BoundEffect() {
        super(MobEffectCategory.HARMFUL, 0x9C1A22);
    }
}
