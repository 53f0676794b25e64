// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.particles;

/** Coloured dust: RGB colour and size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
