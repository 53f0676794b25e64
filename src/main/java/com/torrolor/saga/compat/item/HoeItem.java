package com.torrolor.saga.compat.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.BlockTransformers;

/**
 * Hoe: a {@code DiggerItem} mining the hoe-mineable tag, carrying the hoe
 * block transformer component.
 */
public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Item.Properties properties) {
        // The hoe transformer is looked up when the delayed component resolves. It throws then if
        // the key is absent.
        super(tier, BlockTags.MINEABLE_WITH_HOE,
                properties.delayedComponent(DataComponents.BLOCK_TRANSFORMER,
                        context -> context.getOrThrow(BlockTransformers.HOE)));
    }
}
