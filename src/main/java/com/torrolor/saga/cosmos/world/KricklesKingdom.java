package com.torrolor.saga.cosmos.world;

import net.minecraft.core.Direction;

/**
 * The heart of Krickles, within 200 blocks of the centre: the castle on its crag, the market
 * square at the foot of its grand stair, where the two avenues cross, and the inner town.
 */
public final class KricklesKingdom {

    private KricklesKingdom() {}

    /** The square's side, and its north edge just south of the beasts at the stair foot. */
    static final int SQUARE = 29, SQ_Z = KricklesCastle.SZ1 + 4;

    /** True when the box meets the market square. */
    static boolean square(int x0, int z0, int x1, int z1) {
        return x0 <= SQUARE / 2 && x1 >= -(SQUARE / 2) && z0 <= SQ_Z + SQUARE - 1 && z1 >= SQ_Z;
    }

    public static void build(Writer w) {
        KricklesCastle.build(w);
        if (w.near(0, SQ_Z + SQUARE / 2, SQUARE / 2 + 1))
            KricklesTown.market(new Frame(w, -(SQUARE / 2), KricklesGenerator.GROUND, SQ_Z, Direction.NORTH), SQUARE, SQUARE, 1L);
        KricklesOuter.town(w, true);
    }
}
