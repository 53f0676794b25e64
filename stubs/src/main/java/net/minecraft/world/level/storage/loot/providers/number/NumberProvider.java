// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

/** A number drawn for a loot roll. */
public interface NumberProvider {
    float getFloat(RandomSource random);
}
