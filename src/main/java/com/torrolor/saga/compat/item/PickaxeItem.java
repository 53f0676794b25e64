package com.torrolor.saga.compat.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;

/**
 * Pickaxe: a {@code DiggerItem} mining the pickaxe-mineable tag.
 */
public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, Item.Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_PICKAXE, properties);
    }
}
