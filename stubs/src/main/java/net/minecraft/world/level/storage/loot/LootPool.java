// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Entries one of which drops when the conditions hold; the functions apply to what drops. */
public record LootPool(List<LootItemCondition> conditions, List<LootItem> entries, List<LootItemFunction> functions) {
    /**
     * Pools built here keep no roll count, unlike the host's builder, whose setRolls decides how
     * many times the pool rolls.
     */
    public static Builder lootPool() {
        return new Builder();
    }

    public static final class Builder {
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootItem> entries = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder add(LootItem.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(List.copyOf(conditions), List.copyOf(entries), List.copyOf(functions));
        }
    }
}
