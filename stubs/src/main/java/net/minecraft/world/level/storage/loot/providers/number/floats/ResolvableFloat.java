// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.providers.number.floats;

/** A float given in data. */
public interface ResolvableFloat {
    record Constant(float value) implements ResolvableFloat {
    }
}
