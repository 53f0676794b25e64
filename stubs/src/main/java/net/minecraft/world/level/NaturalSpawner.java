// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    /** Spawns a new chunk's mobs from its biome's spawn list; the stand-in's biomes list none. */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, BlockPos pos, ChunkPos chunk,
                                                   RandomSource random) {}
}
