// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** An enchanted book; the stand-in keeps no stored enchantments on it. */
    public static ItemStack createBook(EnchantmentInstance instance) {
        return new ItemStack(Items.ENCHANTED_BOOK);
    }
}
