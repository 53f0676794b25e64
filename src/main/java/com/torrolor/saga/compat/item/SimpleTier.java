package com.torrolor.saga.compat.item;

import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * A {@link Tier} from plain values. The repair ingredient is read from its supplier only when
 * asked for, so a tier may name items that are not registered yet.
 */
public record SimpleTier(TagKey<Block> incorrectBlocksForDrops, int uses, float speed,
        float attackDamageBonus, int enchantmentValue, Supplier<Ingredient> repairIngredient)
        implements Tier {

    @Override public int getUses() { return uses; }

    @Override public float getSpeed() { return speed; }

    @Override public float getAttackDamageBonus() { return attackDamageBonus; }

    @Override public TagKey<Block> getIncorrectBlocksForDrops() { return incorrectBlocksForDrops; }

    @Override public int getEnchantmentValue() { return enchantmentValue; }

    @Override public Ingredient getRepairIngredient() { return repairIngredient.get(); }
}
