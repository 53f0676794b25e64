package com.torrolor.saga.compat.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * A tool tier: durability, mining speed, damage bonus, enchantability, repair ingredient and
 * the blocks it is too weak to harvest, as {@link Tools} reads them.
 */
public interface Tier {

    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    TagKey<Block> getIncorrectBlocksForDrops();

    int getEnchantmentValue();

    /** May be null, in which case the item gets no repair ingredient. */
    Ingredient getRepairIngredient();
}
