// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Dust fading from one RGB colour (0..1 parts) to another. */
public record DustColorTransitionOptions(Vector3f from, Vector3f to, float scale) implements ParticleOptions {
}
