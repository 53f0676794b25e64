// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.biome;

/** Biome lookups during generation; the mod's generators only pass it on. */
public class BiomeManager {
}
