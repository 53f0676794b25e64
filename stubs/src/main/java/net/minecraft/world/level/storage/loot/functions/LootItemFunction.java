// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.functions;

/** A change made to a dropped stack. */
public interface LootItemFunction {
    interface Builder {
        LootItemFunction build();
    }
}
