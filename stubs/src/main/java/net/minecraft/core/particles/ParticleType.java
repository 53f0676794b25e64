// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.particles;

/** A kind of particle, with its options type. */
public class ParticleType<T extends ParticleOptions> {
    protected ParticleType() {
    }
}
