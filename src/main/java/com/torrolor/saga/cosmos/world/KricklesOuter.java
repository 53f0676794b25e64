package com.torrolor.saga.cosmos.world;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * The town of Krickles, out to the edge of the flattened plain. Two avenues cross at the market
 * square below the castle, one along x = 0 and one along z = {@link #ZA}, lined with trees; the
 * ground between them is cut into lots of {@link #LOT} blocks, two by two to a city block. A city
 * block holds a mansion, a park or a market, or else a townhouse on each lot. Pieces are never
 * split between the two builders: the kingdom builds those lying wholly within {@link #INNER},
 * this ring the rest out to {@link #EDGE}.
 */
public final class KricklesOuter {

    private KricklesOuter() {}

    static final int LOT = 24, AVENUE = 9, ZA = 3, BIG = 40;
    static final double INNER = 200, EDGE = 410;

    public static void build(Writer w) {
        town(w, false);
    }

    /** The avenues, their trees and the lots owned by the inner town or by the ring. */
    static void town(Writer w, boolean inner) {
        avenues(w, inner);
        for (int bi = -9; bi <= 9; bi++) for (int bj = -9; bj <= 9; bj++) {
            if (bi == 0 || bj == 0) continue;
            // A city block is the lots 2|b|-1 and 2|b| out from the avenue on each axis.
            int cx = 48 * bi - 12 * Integer.signum(bi), cz = 48 * bj - 12 * Integer.signum(bj) + ZA;
            if (w.near(cx, cz, 24)) block(w, inner, bi, bj, cx, cz);
        }
    }

    private static void block(Writer w, boolean inner, int bi, int bj, int cx, int cz) {
        // Mansions stand mostly near the castle, markets only in the ring; a block whose big piece
        // would not fit falls back to townhouses.
        double rc = Math.sqrt((double) cx * cx + (double) cz * cz), pick = Writer.unit(bi, bj, 301L);
        int kind = pick < (rc < 160 ? 0.35 : 0.1) ? 1 : pick >= 0.9 ? 2 : pick >= 0.84 && rc > INNER ? 3 : 0;
        int y = kind == 0 ? -1 : site(cx, cz, BIG / 2 + 1);
        if (y >= 0) {
            if (owns(inner, cx, cz, BIG / 2 + 1)) {
                Frame f = frame(w, cx, y, cz, BIG / 2, BIG / 2, KMat.dir(-cx, ZA - cz));
                long seed = Writer.hash(bi, bj, 302L);
                if (kind == 1) KricklesTown.mansion(f, BIG, BIG, seed);
                else if (kind == 2) KricklesTown.park(f, BIG, BIG, seed);
                else KricklesTown.market(f, BIG, BIG, seed);
            }
            return;
        }
        for (int i : new int[] { 2 * bi - Integer.signum(bi), 2 * bi })
            for (int j : new int[] { 2 * bj - Integer.signum(bj), 2 * bj }) house(w, inner, i, j);
    }

    /**
     * A townhouse on lot (i, j). Lots along an avenue face it and keep shops; further out the
     * rows face alternately toward and away from the cross avenue, so they meet over streets.
     */
    private static void house(Writer w, boolean inner, int i, int j) {
        int cx = LOT * i, cz = LOT * j + ZA;
        if (!w.near(cx, cz, 10) || !owns(inner, cx, cz, 9)) return;
        int y = site(cx, cz, 9);
        if (y < 0) return;
        Direction face = Math.abs(i) == 1 ? KMat.dir(-i, 0)
                : KMat.dir(0, Math.abs(j) % 2 == 1 ? -j : j);
        long seed = Writer.hash(i, j, 303L);
        boolean avenue = Math.abs(i) == 1 || Math.abs(j) == 1;
        int floors = Math.sqrt((double) cx * cx + (double) cz * cz) < 160 || KMat.unit(seed, 4, 12) < 0.3 ? 3 : 2;
        KricklesTown.Shop shop = KMat.unit(seed, 5, 12) < (avenue ? 0.7 : 0.25)
                ? KricklesTown.Shop.values()[1 + (int) (KMat.unit(seed, 6, 12) * 8)] : KricklesTown.Shop.NONE;
        KricklesTown.townhouse(frame(w, cx, y, cz, KricklesTown.W / 2, KricklesTown.D / 2, face), floors, shop,
                KMat.unit(seed, 7, 12) < 0.2, seed);
    }

    /** Paving and trees along both avenues, skipping the castle and the market square. */
    private static void avenues(Writer w, boolean inner) {
        for (int x = w.x0; x <= w.x1; x++) for (int z = w.z0; z <= w.z1; z++) {
            if (Math.abs(x) > AVENUE && Math.abs(z - ZA) > AVENUE) continue;
            if (!owns(inner, x, z, 0) || castle(x, z, x, z) || KricklesKingdom.square(x, z, x, z)) continue;
            int h = KricklesGenerator.height(x, z);
            // the field paving of the castle court: polished flags framed by bricks every fourth row
            if (h > KricklesGenerator.SEA + 1)
                w.set(x, h, z, Math.floorMod(x, 4) != 0 && Math.floorMod(z, 4) != 0 ? KMat.polished() : KMat.bricks());
        }
        // a tree every twelve blocks two out from each kerb
        for (int k = -35; k <= 35; k++) for (int side : new int[] { -1, 1 }) {
            tree(w, inner, side * (AVENUE + 2), ZA + 12 * k);
            tree(w, inner, 12 * k, ZA + side * (AVENUE + 2));
        }
    }

    private static void tree(Writer w, boolean inner, int x, int z) {
        if (!w.near(x, z, 4) || Math.abs(x) <= AVENUE + 3 && Math.abs(z - ZA) <= AVENUE + 3) return;
        if (!owns(inner, x, z, 3) || castle(x - 3, z - 3, x + 3, z + 3) || KricklesKingdom.square(x - 3, z - 3, x + 3, z + 3)) return;
        int h = KricklesGenerator.height(x, z);
        if (h > KricklesGenerator.SEA + 1)
            KricklesTown.tree(new Frame(w, x, h, z, Direction.NORTH), 0, 0, Writer.hash(x, z, 304L));
    }

    /** True when the box of half-size {@code half} round (x, z) lies within this builder's part. */
    static boolean owns(boolean inner, int x, int z, int half) {
        double fx = Math.abs(x) + half, fz = Math.abs(z) + half, far = Math.sqrt(fx * fx + fz * fz);
        return inner ? far <= INNER : far > INNER && far <= EDGE;
    }

    /** True when the box meets the crag (with room for its noise) or the grand stair and its beasts. */
    static boolean castle(int x0, int z0, int x1, int z1) {
        // u² + v² is separable, so its least value over the box is at the point nearest the crag centre.
        double u = Mth.clamp(0, x0, x1) / (double) KricklesCastle.RX;
        double v = (Mth.clamp(KricklesCastle.CZ, z0, z1) - KricklesCastle.CZ) / (double) KricklesCastle.RZ;
        return u * u + v * v < 1.3 || x0 <= KricklesCastle.SHALF + 3 && x1 >= -KricklesCastle.SHALF - 3
                && z0 <= KricklesCastle.SZ1 + 3 && z1 >= KricklesCastle.SZ0;
    }

    /**
     * The ground level for a piece centred on (x, z), or -1 when the box meets the castle or the
     * square, lies under water or is not level within two blocks at its corners.
     */
    private static int site(int x, int z, int half) {
        if (castle(x - half, z - half, x + half, z + half) || KricklesKingdom.square(x - half, z - half, x + half, z + half)) return -1;
        int h = KricklesGenerator.height(x, z);
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2)
            if (Math.abs(KricklesGenerator.height(x + sx * half, z + sz * half) - h) > 2) return -1;
        return h > KricklesGenerator.SEA + 1 ? h : -1;
    }

    /** A frame facing {@code front} whose plan point (r, b) stands on (x, y, z). */
    private static Frame frame(Writer w, int x, int y, int z, int r, int b, Direction front) {
        Direction right = front.getClockWise(), back = front.getOpposite();
        return new Frame(w, x - right.getStepX() * r - back.getStepX() * b, y,
                z - right.getStepZ() * r - back.getStepZ() * b, front);
    }
}
