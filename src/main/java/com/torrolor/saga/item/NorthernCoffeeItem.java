package com.torrolor.saga.item;

import net.minecraft.world.item.Item;

/** Northern coffee: its food, drink effects and bottle all come with its properties. */
public class NorthernCoffeeItem extends Item {
    public NorthernCoffeeItem(Item.Properties properties) {
        super(properties);
    }
}
