/*
 * Both item types build their tooltip by passing the stack and the tooltip consumer, wrapped by
 * Dmg.list, to Lore.add with a power flag; the plain item's flag comes from its constructor, while
 * the block-placing Seed passes true.
 */
package com.torrolor.saga.underworld.life;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.item.ItemNameBlockItem;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * Items whose tooltip shows lore lines; seeds always add the power line.
 */
public class LoreItem extends Item {
    private final boolean power;

    public LoreItem(Properties properties, boolean power) {
        super(properties);
        this.power = power;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        // Context, display and tooltip flag are not used, so the lines depend only on the stack
        // and power.
        Lore.add(stack, Dmg.list(out), this.power);
    }

    /**
     * Seed places a block through ItemNameBlockItem but builds its tooltip the same way as
     * LoreItem.
     */
    public static class Seed extends ItemNameBlockItem {
        public Seed(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> out, TooltipFlag flag) {
            Lore.add(stack, Dmg.list(out), true);
        }
    }
}
