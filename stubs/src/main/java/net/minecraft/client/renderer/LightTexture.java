// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer;

/** Packed light: block light in bits 4-7, sky light in bits 20-23. */
public final class LightTexture {
    public static final int FULL_BRIGHT = 15 << 20 | 15 << 4;

    private LightTexture() {
    }
}
