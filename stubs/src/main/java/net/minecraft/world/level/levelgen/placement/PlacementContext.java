// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Where a placement runs: the level and its generator. */
public record PlacementContext(WorldGenLevel level, ChunkGenerator generator) {
}
