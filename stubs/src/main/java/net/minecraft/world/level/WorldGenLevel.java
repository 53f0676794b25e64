// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

/** A level that world generation writes into: features, structure pieces, decoration. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
