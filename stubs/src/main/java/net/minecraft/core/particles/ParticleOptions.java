// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.particles;

/** What a particle to spawn looks like. */
public interface ParticleOptions {
}
