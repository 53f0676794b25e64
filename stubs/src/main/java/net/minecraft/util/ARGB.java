// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

/** Colours packed as 0xAARRGGBB. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int c) {
        return c >>> 24;
    }

    public static int red(int c) {
        return c >> 16 & 0xFF;
    }

    public static int green(int c) {
        return c >> 8 & 0xFF;
    }

    public static int blue(int c) {
        return c & 0xFF;
    }

    public static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /** The colour's red, green and blue with the given alpha. */
    public static int color(int a, int rgb) {
        return (a & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    public static int white(float alpha) {
        return colorFromFloat(alpha, 1, 1, 1);
    }

    public static int opaque(int c) {
        return c | 0xFF000000;
    }
}
