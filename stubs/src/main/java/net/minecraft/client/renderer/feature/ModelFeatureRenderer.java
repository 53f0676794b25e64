// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** How far a block shows as broken, 0 to 9. */
    public record CrumblingOverlay(int progress) {
    }
}
