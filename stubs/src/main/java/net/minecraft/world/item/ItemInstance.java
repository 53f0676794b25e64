// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public interface ItemInstance {
    Holder<Item> typeHolder();
}
