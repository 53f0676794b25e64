// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemUseAnimation;

public final class Consumables {
    private Consumables() {
    }

    public static Consumable.Builder defaultFood() {
        return Consumable.builder().animation(ItemUseAnimation.EAT);
    }

    public static Consumable.Builder defaultDrink() {
        return Consumable.builder().animation(ItemUseAnimation.DRINK);
    }
}
