package com.torrolor.saga.compat.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.BlockTransformers;

/**
 * Axe: a {@code DiggerItem} mining the axe-mineable tag, carrying the axe
 * block transformer component.
 */
public class AxeItem extends DiggerItem {

    public AxeItem(Tier tier, Item.Properties properties) {
        // The transformer is looked up when the delayed component is resolved. getOrThrow fails at
        // that point if the axe transformer is not registered.
        super(tier, BlockTags.MINEABLE_WITH_AXE,
                properties.delayedComponent(DataComponents.BLOCK_TRANSFORMER,
                        context -> context.getOrThrow(BlockTransformers.AXE)));
    
    }
}
