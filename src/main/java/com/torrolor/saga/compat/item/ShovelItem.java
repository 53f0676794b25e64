package com.torrolor.saga.compat.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.BlockTransformers;

/**
 * Shovel: a {@code DiggerItem} mining the shovel-mineable tag, carrying the
 * shovel block transformer component.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Item.Properties properties) {
        // The shovel transformer is looked up when the delayed component resolves. It throws then
        // if the key is absent.
        super(tier, BlockTags.MINEABLE_WITH_SHOVEL,
                properties.delayedComponent(DataComponents.BLOCK_TRANSFORMER,
                        context -> context.getOrThrow(BlockTransformers.SHOVEL)));
    }
}
