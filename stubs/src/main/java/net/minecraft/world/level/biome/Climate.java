// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** The climate fields a biome source may read; the stand-in's sources read none. */
    public static final class Sampler {
    }
}
