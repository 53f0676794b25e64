// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** The items a player has used lately and the ticks left before each may be used again. */
public class ItemCooldowns {
    private final Map<Item, Integer> left = new HashMap<>();

    public boolean isOnCooldown(ItemStack stack) {
        return left.getOrDefault(stack.getItem(), 0) > 0;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        if (ticks > 0) {
            left.put(stack.getItem(), ticks);
        }
    }

    public void tick() {
        left.replaceAll((item, ticks) -> ticks - 1);
        left.values().removeIf(ticks -> ticks <= 0);
    }
}
