/*
 * Harmful effect that works only through the two attribute modifiers its constructor registers,
 * which the game applies while it lasts.
 */
package com.torrolor.saga.effect;

import com.torrolor.saga.Aoso;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Held fast: movement speed and jump strength are both cut to nothing.
 */
public class GrippedEffect extends MobEffect {
    public GrippedEffect() {
        super(MobEffectCategory.HARMFUL, 0x1B1B20);
        // A -1.0 total multiplier scales the final value by 1 + (-1) = 0, so a speed of 0.1
        // becomes 0.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, Aoso.id("effect.gripped.speed"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, Aoso.id("effect.gripped.jump"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
