// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash and white flash). */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
