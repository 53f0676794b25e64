package com.torrolor.saga.compat.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;

/**
 * Item with tool, weapon, durability and repair components derived from a
 * {@link Tier}, mining the given block tag.
 */
public class DiggerItem extends Item {

    private final Tier tier;

    public DiggerItem(Tier tier, TagKey<Block> blocks, Item.Properties properties) {
        // Tools.tool adds components to properties before Item reads them. tier is assigned after
        // super, so getTier() returns null while the super constructor runs.
        super(Tools.tool(properties, tier, blocks));
        this.tier = tier;
    }

    public Tier getTier() { return tier; }

    /**
     * The tier's attack damage bonus is added to attackDamage, as described in Tools.attributes.
     */
    public static ItemAttributeModifiers createAttributes(Tier tier, float attackDamage, float attackSpeed) {
        return Tools.attributes(tier, attackDamage, attackSpeed);
    }

}
