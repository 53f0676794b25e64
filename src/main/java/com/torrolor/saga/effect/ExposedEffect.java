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
 * Struck apart: strips the bearer's armor and armor toughness entirely.
 */
public class ExposedEffect extends MobEffect {
    public ExposedEffect() {
        super(MobEffectCategory.HARMFUL, 0x7A1414);
        // A -1.0 total multiplier scales the final value by 1 + (-1) = 0, so 20 armor becomes 0.
        addAttributeModifier(Attributes.ARMOR, Aoso.id("effect.exposed.armor"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ARMOR_TOUGHNESS, Aoso.id("effect.exposed.toughness"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
