// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at quart coordinates (a quart is 4 blocks). */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z);
}
