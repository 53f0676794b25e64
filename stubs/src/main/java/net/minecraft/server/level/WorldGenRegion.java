// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

/** The part of a server level that generation of one chunk (the center) may touch. */
public abstract class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;

    protected WorldGenRegion(ServerLevel level, ChunkPos center) {
        this.level = level;
        this.center = center;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkPos getCenter() {
        return center;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    /** Warns of a read outside the chunks generation may touch; the stand-in keeps no log. */
    protected void warnIfReadOutsideWriteZone(int chunkX, int chunkZ) {
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return level.getBiome(pos);
    }
}
