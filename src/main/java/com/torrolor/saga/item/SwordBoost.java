/*
 * Registers a listener that gives swords a 25% total attack-damage multiplier in the main hand,
 * skipping items tagged as legendary.
 */
package com.torrolor.saga.item;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.item.SwordItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/**
 * Swords deal more damage in the main hand, unless they are tagged as legendary.
 */
public final class SwordBoost {

    private SwordBoost() {}

    /** Put any modded blade here to exempt it from the boost. */
    public static final TagKey<Item> LEGENDARY =
            TagKey.create(Registries.ITEM, Aoso.id("legendary_weapons"));

    /**
     * ADD_MULTIPLIED_TOTAL scales the final attack damage, so 8 becomes 8 × 1.25 = 10.
     */
    private static final AttributeModifier BOOST = new AttributeModifier(
            Aoso.id("sword_boost"), 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /**
     * Must be called once during setup; without it no sword receives the boost.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(SwordBoost::onAttributes);
    }

    private static void onAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // Either a SwordItem subclass or an item in the swords tag counts, so tagged modded blades
        // are included.
        boolean sword = stack.getItem() instanceof SwordItem || stack.is(ItemTags.SWORDS);
        if (!sword) return;
        if (stack.is(LEGENDARY)) return;
        event.addModifier(Attributes.ATTACK_DAMAGE, BOOST, EquipmentSlotGroup.MAINHAND);
    }
}
