// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class Ingredient {
    private final HolderSet<Item> values;

    /**
     * Accepts empty or air lists; the game's constructor throws on both.
     */
    private Ingredient(HolderSet<Item> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static Ingredient of(ItemLike... items) {
        return new Ingredient(HolderSet.direct(Arrays.stream(items)
                .map(item -> item.asItem().builtInRegistryHolder()).toArray(Holder[]::new)));
    }

    public HolderSet<Item> getValues() {
        return values;
    }
}
