// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.predicates;

/** A test that must hold for a pool or an entry to drop. */
public interface LootItemCondition {
    interface Builder {
        LootItemCondition build();
    }
}
