// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.predicates;

/** Holds with the given probability. */
public record LootItemRandomChanceCondition(float probability) implements LootItemCondition {
    public static LootItemCondition.Builder randomChance(float probability) {
        return () -> new LootItemRandomChanceCondition(probability);
    }
}
