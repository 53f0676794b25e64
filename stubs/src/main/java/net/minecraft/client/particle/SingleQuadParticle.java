// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.particle;

public class SingleQuadParticle {
    public static class Layer {
    }
}
