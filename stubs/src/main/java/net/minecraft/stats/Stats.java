// Stand-in of the host's API for this project: not the real host.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final StatType<Item> ITEM_USED = new StatType<>();
    public static final Identifier DEATHS = Identifier.withDefaultNamespace("deaths");
    public static final Identifier TALKED_TO_VILLAGER = Identifier.withDefaultNamespace("talked_to_villager");

    private Stats() {
    }
}
