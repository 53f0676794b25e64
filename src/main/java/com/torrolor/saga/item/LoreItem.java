/*
 * A plain item whose tooltip gains the flavour line from Lore.add, never the power line, and that
 * glints when built with glint set.
 */
package com.torrolor.saga.item;

import com.torrolor.saga.compat.Dmg;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** An item with a flavour tooltip and an optional enchantment glint. */
public class LoreItem extends Item {

    private final boolean glint;

    public LoreItem(Properties properties, boolean glint) {
        super(properties);
        this.glint = glint;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // With glint false, the normal foil rule (such as enchantments) still applies.
        return glint || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Dmg.list supplies the List that Lore.add writes into from the tooltip consumer.
        Lore.add(stack, Dmg.list(tooltip), false);
    }
}
