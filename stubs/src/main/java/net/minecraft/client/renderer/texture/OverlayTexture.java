// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash and white flash). */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    /** The white flash column, 0 to 15. */
    public static int u(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F);
    }

    /** The row: red while hurt, plain otherwise. */
    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }
}
