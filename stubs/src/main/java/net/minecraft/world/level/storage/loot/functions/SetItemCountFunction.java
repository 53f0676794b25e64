// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Sets the stack's count to a number drawn from the provider. */
public record SetItemCountFunction(NumberProvider count) implements LootItemFunction {
    public static LootItemFunction.Builder setCount(NumberProvider count) {
        return () -> new SetItemCountFunction(count);
    }
}
