// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    /** Spawns a new chunk's mobs from its biome's spawn list; the stand-in's biomes list none. */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos chunk,
                                                   RandomSource random) {}
}
