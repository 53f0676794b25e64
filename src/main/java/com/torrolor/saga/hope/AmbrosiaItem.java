package com.torrolor.saga.hope;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;

/** Hero's Ambrosia: a filling food, always edible, that heals, wards and strengthens. */
public class AmbrosiaItem extends Item {
    public static final FoodProperties FOOD = new FoodProperties.Builder()
            .nutrition(10).saturationModifier(1.2f).alwaysEdible().build();

    public AmbrosiaItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * What its recipe brings: regeneration II for 20 s (the ghast tear), absorption II for 2 min
     * (the golden apple) and strength I for 1 min (the blaze powder).
     */
    public static Consumable consumable() {
        return Consumables.defaultFood()
                .onConsume(new ApplyStatusEffectsConsumeEffect(
                        new MobEffectInstance(MobEffects.REGENERATION, 400, 1), 1.0f))
                .onConsume(new ApplyStatusEffectsConsumeEffect(
                        new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1), 1.0f))
                .onConsume(new ApplyStatusEffectsConsumeEffect(
                        new MobEffectInstance(MobEffects.STRENGTH, 1200, 0), 1.0f))
                .build();
    }
}
