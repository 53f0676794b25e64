// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.providers.number.ints;

/** An int given in data. */
public interface ResolvableInt {
    record Constant(int value) implements ResolvableInt {
    }
}
