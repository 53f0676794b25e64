// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model.geom.builders;

/** How far a cube is grown on every side, in model units. */
public record CubeDeformation(float grow) {
    public static final CubeDeformation NONE = new CubeDeformation(0);
}
