package com.torrolor.saga.compat.item;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg built from an entity type supplier. The color arguments are ignored.
 */
public class DeferredSpawnEggItem extends SpawnEggItem {

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type,
            int primaryColor, int secondaryColor, Item.Properties properties) {
        // type.get() runs during construction, so the entity type must already exist when this
        // item is built.
        super(properties.spawnEgg(type.get()));
    }
}
