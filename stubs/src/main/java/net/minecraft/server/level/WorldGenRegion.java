// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;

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
}
