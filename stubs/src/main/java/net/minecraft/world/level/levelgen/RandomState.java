// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** The seeded noise state of a level's generation. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return new Climate.Sampler();
    }
}
