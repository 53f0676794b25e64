// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core;

/** Biome cells: 4 blocks a side. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
