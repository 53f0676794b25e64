/*
 * Computes the steam city's geometry as fixed functions of block coordinates: a noise-roughened
 * ellipse bounds the city, a gorge runs along x = 0 with terraces stepping up on both sides, and
 * plazas cap the north and south ends. floor combines these checks into one ground height per
 * column, and lot with lotUsable carves the terraces into house plots. Fixed noise seeds make
 * every result repeatable.
 */
package com.torrolor.saga.steam;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/** 蒸汽城总体几何：地形、房基、桥。 */
public final class SteamLayout {
    private SteamLayout() {}

    public static final int HEIGHT = 256;
    public static final int ROOF = 251;
    /** 峡谷谷底与大河水面。 */
    public static final int GORGE_FLOOR = 24;
    public static final int RIVER_Y = 30;
    /** 台地：首级高度、级差、级数。 */
    public static final int T0_Y = 48, T_STEP = 16, NT = 5;
    public static final int GORGE_HALF = 18, T_WIDTH = 24, STREET = 7, HOUSE_D = 11;

    // 椭圆城界半径（x、z 轴）。
    public static final double RX = 156, RZ = 236;
    public static final int NORTH_Z = -168, NORTH_HALF = 66, NORTH_Y = 64;
    public static final int SOUTH_Z = 186, SOUTH_HALF = 58, SOUTH_Y = 48;
    public static final int GATE_Z = 226;
    /** 地块长度与地块间巷宽。 */
    public static final int LOT = 15, LANE = 3;

    private static final SimplexNoise N1 = new SimplexNoise(new LegacyRandomSource(5761601L), true);
    private static final SimplexNoise N2 = new SimplexNoise(new LegacyRandomSource(5761602L), true);
    private static final SimplexNoise N3 = new SimplexNoise(new LegacyRandomSource(5761603L), true);
    public static final int STAIR_EVERY = 6;

    /**
     * n of 1 or 2 picks N1 or N2; any other value picks N3.
     */
    public static double noise(int n, double x, double z) {
        return (n == 1 ? N1 : n == 2 ? N2 : N3).get(x, z);
    }

    /**
     * Squared normalised radius, so 1.0 falls on the 156 by 236 ellipse, then scaled by 1 + 0.04
     * times slow noise to roughen the edge; (78, 0) gives 0.25 before that factor.
     */
    public static double ellipse(double x, double z) {
        return ((x / RX) * (x / RX) + (z / RZ) * (z / RZ)) * (1.0 + 0.04 * noise(1, x / 40.0, z / 40.0));
    }

    public static boolean inside(double x, double z) {
        return ellipse(x, z) < 1.0;
    }

    /** 按距峡谷中线的水平距离求台地级数；<0 为谷内。 */
    public static int terrace(int ax) {
        if (ax < GORGE_HALF) return -1;
        return Math.min(NT, (ax - GORGE_HALF) / T_WIDTH);
    }

    public static int terraceY(int t) {
        return T0_Y + T_STEP * t;
    }

    /** 第 t 级台地起点（距峡谷中线的水平距离）。 */
    public static int terraceStart(int t) {
        return GORGE_HALF + T_WIDTH * t;
    }

    public static boolean northPlaza(int x, int z) {
        return z < NORTH_Z && Math.abs(x) < NORTH_HALF;
    }

    public static boolean southPlaza(int x, int z) {
        return z > SOUTH_Z && Math.abs(x) < SOUTH_HALF;
    }

    /**
     * Plazas are checked first so they override terraces. Level 5 returns terraceY(4) + 24 = 136,
     * the gorge gets 24 plus rounded noise, and outside the ellipse the result is ceiling + 2.
     */
    public static int floor(int x, int z) {
        if (inside(x, z)) {
            if (northPlaza(x, z)) return NORTH_Y;
            if (southPlaza(x, z)) return SOUTH_Y;
            int t = terrace(Math.abs(x));
            if (t < 0) {
                return GORGE_FLOOR + (int) Math.round(2.0 * noise(2, x / 9.0, z / 9.0));
            }
            if (t >= NT) return terraceY(NT - 1) + 24;
            return terraceY(t);
        }
        return ceiling(x, z) + 2;
    }

    /**
     * With e capped at 1 the root term falls from 96 at the centre to 0 at the rim, so heights run
     * from about 230 down to 134 before noise and the clamp to 120..245.
     */
    public static int ceiling(int x, int z) {
        double e = Math.min(1.0, ellipse(x, z));
        double c = 134 + 96 * Math.sqrt(Math.max(0.0, 1.0 - e)) + 9.0 * noise(2, x / 30.0, z / 30.0)
                + 3.0 * noise(3, x / 9.0, z / 9.0);
        return Mth.clamp(Mth.floor(c), 120, 245);
    }

    /** 第 t 级台地、side 侧、第 k 块的房基地块。 */
    public record Lot(int t, int side, int k, int x0, int x1, int z0, int z1, int y) {
        /** 临街一侧的 X。 */
        public int frontX() { return side > 0 ? x0 : x1; }
    }

    /**
     * Example t = 0, side = 1, k = 2: s0 = 25, so x 25..35, z 36..50, y 48; side of zero or less
     * mirrors x to -35..-25. The STREET gap lies between terraceStart and s0.
     */
    public static Lot lot(int t, int side, int k) {
        int s0 = terraceStart(t) + STREET, s1 = s0 + HOUSE_D - 1;
        int x0 = side > 0 ? s0 : -s1, x1 = side > 0 ? s1 : -s0;
        int z0 = k * (LOT + LANE);
        return new Lot(t, side, k, x0, x1, z0, z0 + LOT - 1, terraceY(t));
    }

    /** 地块角点不得靠近椭圆边缘，也不得侵入南北广场及其周边。 */
    public static boolean lotUsable(Lot lo) {
        // Probes one block beyond each corner; the last two tests widen the plaza exclusion by 2
        // in x and by 6 (south) or 4 (north) in z.
        for (int cx : new int[] {lo.x0 - 1, lo.x1 + 1}) {
            for (int cz : new int[] {lo.z0 - 1, lo.z1 + 1}) {
                if (ellipse(cx, cz) > 0.94) return false;
                if (northPlaza(cx, cz) || southPlaza(cx, cz)) return false;
                if (cz > SOUTH_Z - 6 && Math.abs(cx) < SOUTH_HALF + 2) return false;
                if (cz < NORTH_Z + 4 && Math.abs(cx) < NORTH_HALF + 2) return false;
            }
        }
        return !stairway(lo.z0, lo.z1);
    }

    /** 每六块地留一块作石阶。 */
    public static boolean stairwayLot(int k) { return Math.floorMod(k, 6) == 2; }
    /**
     * floorDiv keeps negative z on negative k: z0 = -72 gives k = -4, and floorMod(-4, 6) = 2
     * marks a stairway.
     */
    public static boolean stairway(int z0, int z1) { return stairwayLot(Math.floorDiv(z0, LOT + LANE)); }

    /** 跨谷桥位。 */
    public static final int[][] BRIDGES = {
        {-130, 1}, {-86, 0}, {-38, 2}, {6, 0}, {52, 1}, {98, 3}, {142, 0}
    };
}
