// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature placed at one origin during decoration; registered as its codec. */
public interface Feature<FC> {
    MapCodec<? extends Feature<FC>> codec();

    /** Places the feature; false when it placed nothing. */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
