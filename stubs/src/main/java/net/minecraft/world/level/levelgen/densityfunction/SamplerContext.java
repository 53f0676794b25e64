// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.densityfunction;

/** How a climate sampler caches; the stand-in's samplers keep no cache. */
public final class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext();

    private SamplerContext() {}
}
