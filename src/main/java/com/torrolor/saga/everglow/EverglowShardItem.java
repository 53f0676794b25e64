package com.torrolor.saga.everglow;

import com.torrolor.saga.underworld.life.LoreItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A lore item that always shows the enchantment glint.
 */
public class EverglowShardItem extends LoreItem {

    public EverglowShardItem(Item.Properties properties) {
        super(properties, true);
    }

    /**
     * The glint shows for every stack, even unenchanted ones.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
