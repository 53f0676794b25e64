/*
 * Defines four tool tiers, each with a lazily supplied repair ingredient so the registry item is
 * only looked up when needed.
 */
package com.torrolor.saga.item;

import com.torrolor.saga.compat.item.SimpleTier;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.crafting.Ingredient;

/** The mod's own tool materials. */
public final class AosoTiers {

    private AosoTiers() {}

    /**
     * The two sapphire tiers use the diamond incorrect-blocks tag, so they cannot mine what
     * diamond tools cannot.
     */
    public static final Tier KREKELS = new SimpleTier(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1400, 8.0F, 3.0F, 18,
            () -> Ingredient.of(AosoItems.KREKELS_SAPPHIRE.get()));

    public static final Tier KREKELS_GEAR = new SimpleTier(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1800, 8.5F, 3.5F, 15,
            () -> Ingredient.of(AosoItems.KREKELS_SAPPHIRE.get()));

    /**
     * The blood tiers use the netherite tag; this one repairs with the ingot, while BLOOD repairs
     * with the essence.
     */
    public static final Tier BLOOD_GEAR = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2000, 9.0F, 4.0F, 18,
            () -> Ingredient.of(AosoItems.BLOOD_INGOT.get()));

    public static final Tier BLOOD = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 1900, 8.5F, 4.0F, 20,
            () -> Ingredient.of(AosoItems.BLOOD_ESSENCE.get()));
}
