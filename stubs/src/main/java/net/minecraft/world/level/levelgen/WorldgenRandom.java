// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A world-generation random, seeded from another source and reseeded per chunk. */
public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource seedSource) {
        super(seedSource.nextLong());
    }

    /** Reseeds from the level seed and a chunk's corner block; returns the seed used. */
    public long setDecorationSeed(long levelSeed, int x, int z) {
        setSeed(levelSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = x * a + z * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }
}
