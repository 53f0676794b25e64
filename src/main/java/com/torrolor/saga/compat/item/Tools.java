/*
 * Builds the item components for swords and digger tools from a Tier. common sets durability,
 * enchantability and repair; sword and tool call it and then add Tool and Weapon components.
 * attributes builds the main-hand damage and speed modifiers. Each builder changes the Properties
 * it is given and returns that same object, so constructors can pass it straight to super.
 */
package com.torrolor.saga.compat.item;

import java.util.List;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Builds the {@link Tool}, {@link Weapon}, durability, enchantability and repair
 * components and the attribute modifiers for the tool classes in this package.
 */
public final class Tools {

    private Tools() {}

    static Item.Properties common(Item.Properties properties, Tier tier) {
        // The chained return value is dropped and properties is passed on, so this relies on these
        // setters changing the object they are called on.
        properties.durability(tier.getUses()).enchantable(tier.getEnchantmentValue());
        return repair(properties, tier.getRepairIngredient());
    }

    /** Adds a repairable component when an ingredient is given; failures are ignored. */
    public static Item.Properties repair(Item.Properties properties, Ingredient ingredient) {
        // A null ingredient, as a tier may supply, leaves the item with no repairable component.
        if (ingredient == null) return properties;
        try {
            // Any RuntimeException from building the component skips it, so the item simply stays
            // unrepairable.
            properties.component(DataComponents.REPAIRABLE, new Repairable(ingredient.getValues()));
        } catch (RuntimeException ignored) {}
        return properties;
    }

    public static Item.Properties sword(Item.Properties properties, Tier tier) {
        // Block tags are resolved through the block registry's bootstrap lookup; getOrThrow fails
        // if a tag is absent.
        HolderGetter<Block> blocks = BuiltInRegistries.acquireBootstrapRegistrationLookup(BuiltInRegistries.BLOCK);
        // Cobweb mines at 15, instantly-mined blocks at Float.MAX_VALUE, sword-efficient blocks at
        // 1.5, anything else at 1.0; each mined block costs 2 durability and each hit costs 1.
        return common(properties, tier)
                .component(DataComponents.TOOL, new Tool(List.of(
                        Tool.Rule.minesAndDrops(
                                HolderSet.direct(Blocks.COBWEB.builtInRegistryHolder()), 15.0F),
                        Tool.Rule.overrideSpeed(
                                blocks.getOrThrow(BlockTags.SWORD_INSTANTLY_MINES), Float.MAX_VALUE),
                        Tool.Rule.overrideSpeed(
                                blocks.getOrThrow(BlockTags.SWORD_EFFICIENT), 1.5F)
                ), 1.0F, 2, false))
                .component(DataComponents.WEAPON, new Weapon(1));
    }

    public static Item.Properties tool(Item.Properties properties, Tier tier, TagKey<Block> correctBlocks) {
        HolderGetter<Block> blocks = BuiltInRegistries.acquireBootstrapRegistrationLookup(BuiltInRegistries.BLOCK);
        // Rules are checked in order, so a block in both tags has its drops denied by the first
        // rule but still takes its speed from the second. Each hit costs 2 durability and never
        // disables blocking.
        return common(properties, tier)
                .component(DataComponents.TOOL, new Tool(List.of(
                        Tool.Rule.deniesDrops(blocks.getOrThrow(tier.getIncorrectBlocksForDrops())),
                        Tool.Rule.minesAndDrops(blocks.getOrThrow(correctBlocks), tier.getSpeed())
                ), 1.0F, 1, true))
                .component(DataComponents.WEAPON, new Weapon(2, 0.0F));
    }

    /**
     * Both modifiers use ADD_VALUE in the main hand; e.g. attack 3.0 with a tier bonus of 2.0 adds
     * 5.0 damage, while speed is added unchanged.
     */
    public static ItemAttributeModifiers attributes(Tier tier, float attack, float speed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(
                                Item.BASE_ATTACK_DAMAGE_ID,
                                attack + tier.getAttackDamageBonus(),
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(
                                Item.BASE_ATTACK_SPEED_ID, speed,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }

}
