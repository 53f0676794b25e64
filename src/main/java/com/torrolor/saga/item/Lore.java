package com.torrolor.saga.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Shared tooltip formatting for the mod's flavour items. */
public final class Lore {

    private Lore() {}

    /** Append the flavour line, and optionally a power line. */
    public static void add(ItemStack stack, List<Component> tooltip, boolean power) {
        // Keys come from the description id, as "<id>.desc" and "<id>.power"; a missing
        // translation shows the raw key.
        String key = stack.getItem().getDescriptionId();
        tooltip.add(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        if (power) {
            tooltip.add(Component.translatable(key + ".power").withStyle(ChatFormatting.GOLD));
        }
    }
}
