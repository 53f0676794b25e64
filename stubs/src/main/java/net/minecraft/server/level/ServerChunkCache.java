// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** A server level's chunks and generator. Every chunk is present: they are views onto the level. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(seed);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }

    /** Nothing to hold: every chunk is present. */
    public void addTicketWithRadius(TicketType type, net.minecraft.world.level.ChunkPos pos, int radius) {}

    public void removeTicketWithRadius(TicketType type, net.minecraft.world.level.ChunkPos pos, int radius) {}

    /** Nothing to write: the stand-in keeps chunks in memory only. */
    public void save(boolean flush) {}
}
