// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.particles;

/** A particle tinted with an ARGB colour. */
public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        return new ColorParticleOption(type, color);
    }
}
