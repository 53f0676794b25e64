// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    boolean isEmpty();

    default void setChanged() {
    }
}
