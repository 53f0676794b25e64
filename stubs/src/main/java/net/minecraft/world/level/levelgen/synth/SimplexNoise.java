// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/**
 * Simplex noise in two and three dimensions, from a permutation shuffled by the given source. Values
 * lie in about -1..1.
 */
public class SimplexNoise {
    private static final int[][] GRADIENT = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
            {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;

    private final int[] p = new int[512];
    private final double xo;
    private final double yo;
    private final double zo;

    /** With {@code offset}, the sampling origin is moved by an amount drawn from the source. */
    public SimplexNoise(RandomSource random, boolean offset) {
        // With offset false no doubles are drawn, so the shuffle starts at a different point of
        // the source. The real constructor takes no such flag and always draws all three offsets.
        xo = offset ? random.nextDouble() * 256.0 : 0;
        yo = offset ? random.nextDouble() * 256.0 : 0;
        zo = offset ? random.nextDouble() * 256.0 : 0;
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i) + i;
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        System.arraycopy(p, 0, p, 256, 256);
    }

    private static double corner(int g, double x, double y, double z, double falloff) {
        double t = falloff - x * x - y * y - z * z;
        if (t < 0) return 0;
        t *= t;
        int[] d = GRADIENT[g];
        return t * t * (d[0] * x + d[1] * y + d[2] * z);
    }

    public double get(double x, double y) {
        // The origin offset is added here; the real two- and three-argument lookups leave it to
        // their callers.
        x += xo;
        y += yo;
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t), y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0, j1 = 1 - i1;
        double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2;
        double x2 = x0 - 1 + 2 * G2, y2 = y0 - 1 + 2 * G2;
        int ii = i & 255, jj = j & 255;
        double n = corner(p[ii + p[jj]] % 12, x0, y0, 0, 0.5)
                + corner(p[ii + i1 + p[jj + j1]] % 12, x1, y1, 0, 0.5)
                + corner(p[ii + 1 + p[jj + 1]] % 12, x2, y2, 0, 0.5);
        return 70.0 * n;
    }

    public double get(double x, double y, double z) {
        x += xo;
        y += yo;
        z += zo;
        double s = (x + y + z) * F3;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s), k = (int) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t), y0 = y - (j - t), z0 = z - (k - t);
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
            else if (x0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1; }
            else { i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1; }
        } else {
            if (y0 < z0) { i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1; }
            else if (x0 < z0) { i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1; }
            else { i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
        }
        double x1 = x0 - i1 + G3, y1 = y0 - j1 + G3, z1 = z0 - k1 + G3;
        double x2 = x0 - i2 + 2 * G3, y2 = y0 - j2 + 2 * G3, z2 = z0 - k2 + 2 * G3;
        double x3 = x0 - 1 + 3 * G3, y3 = y0 - 1 + 3 * G3, z3 = z0 - 1 + 3 * G3;
        int ii = i & 255, jj = j & 255, kk = k & 255;
        double n = corner(p[ii + p[jj + p[kk]]] % 12, x0, y0, z0, 0.6)
                + corner(p[ii + i1 + p[jj + j1 + p[kk + k1]]] % 12, x1, y1, z1, 0.6)
                + corner(p[ii + i2 + p[jj + j2 + p[kk + k2]]] % 12, x2, y2, z2, 0.6)
                + corner(p[ii + 1 + p[jj + 1 + p[kk + 1]]] % 12, x3, y3, z3, 0.6);
        return 32.0 * n;
    }
}
