// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.particles;

public class ParticleTypes {
}
