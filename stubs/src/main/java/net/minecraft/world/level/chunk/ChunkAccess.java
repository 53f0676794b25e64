// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16-wide column of a level. Positions given to it are taken modulo 16 in x and z. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** Puts the state; returns the one it replaced. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state);

    /** The index, counted from the bottom, of the highest 16-block section holding a block; -1 if none. */
    public int getHighestFilledSectionIndex() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (!getBlockState(pos.set(x, y, z)).isAir()) return (y >> 4) - (getMinY() >> 4);
                }
            }
        }
        return -1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(t, getMinY()));
    }
}
