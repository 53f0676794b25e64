package com.torrolor.saga.compat.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * BlockItem whose properties use the item description prefix for its name.
 */
public class ItemNameBlockItem extends BlockItem {

    public ItemNameBlockItem(Block block, Item.Properties properties) {
        // The prefix is applied before BlockItem reads the properties, so it affects the
        // registered name.
        super(block, properties.useItemDescriptionPrefix());
    }
}
