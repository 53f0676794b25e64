package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.KricklesFolk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Krickles' Castle, a gothic fortress on a crag. The crag is an ellipse of radius
 * {@link #RX} by {@link #RZ} centred on z = {@link #CZ}; its top is one flat floor at
 * {@link #CY}. A grand stair climbs from the plains to a barbican, a bridge crosses the
 * moat, and behind a curtain wall with round towers lie the gatehouse, the inner court,
 * the keep (nave, apse, facade, flying buttresses, crossing tower and throne hall), two
 * wings and two back towers.
 *
 * Coordinates: +X east, +Z south.
 */
public final class KricklesCastle {

    private KricklesCastle() {}

    public static final int G = 72;        // plains level at the foot of the crag
    public static final int CY = 98;       // castle floor datum
    public static final int CZ = -112;     // crag centre line
    public static final int RX = 78;       // crag radius (east/west)
    public static final int RZ = 58;       // crag radius (north/south)
    /**
     * The moat lies well inside the crag rim: on the axis r is about 0.45 at z -73.
     */
    public static final int MZ0 = -73, MZ1 = -66;   // moat band
    /**
     * SZ0 = CZ + RZ, the rim on the axis, so the stair head meets the crag edge.
     */
    public static final int SZ0 = -54, SZ1 = -23;   // grand stair (head, foot)
    public static final int SHALF = 8;     // stair half-width

    // keep: front and back z, nave and aisle half-widths
    static final int KZ0 = CZ, KZ1 = -150, NAVE = 11, AISLE = 19;

    private static double noise(int x, int z) { return KricklesGenerator.noise(x / 18.0, z / 18.0); }

    /** Elliptical crag field at a column: about 1.0 at the rim, below 1 inside. */
    public static double crag(int x, int z) {
        // x is measured from 0 and z from CZ. Before the (1 + 0.05 × noise) scaling, r is 1 at x
        // ±78 and at z -170 and -54 (SZ0).
        double u = x / (double) RX, v = (z - CZ) / (double) RZ;
        return (u * u + v * v) * (1.0 + 0.05 * noise(x, z));
    }

    /** True on the grand stair run (kept clear of terrain). */
    public static boolean stairZone(int x, int z) { return Math.abs(x) <= NAVE && z >= SZ0 - 1 && z <= SZ1 + 1; }

    /**
     * Terrain height of the crag, or {@code -1} beyond its skirt. The moat band is cut
     * down to a floor at 64, the crag top is flat at {@link #CY}, and the skirt falls
     * from {@link #CY} toward {@link #G} with a little noise.
     */
    public static int height(int x, int z) {
        double r = crag(x, z);
        // Order matters. The skirt test comes first, so the moat band gives -1 beyond r 1.20. The
        // moat test comes before the flat top, so the moat cuts through the crag top.
        if (r >= 1.20) return -1;
        if (z >= MZ0 && z <= MZ1) return 64;        // the moat floor
        if (r < 1.0) return CY;                     // the castle court: one flat, paved plane
        double c = (r - 1.0) / 0.20;                // 0 at the court edge .. 1 at the plains
        double base = CY;
        // The factor (1 - |2c - 1|) is 0 at both ends and 1 at c 0.5, so the noise never moves the
        // rim (CY) or the foot (G). For example, c 0.5 gives 98 - 13 = 85 plus 2.5 times the
        // noise. The noise is sampled at three times the coordinates, a third of the crag's scale.
        double h = base - c * c * 0.0 - c * (CY - G) + 2.5 * noise(x * 3, z * 3) * (1 - Math.abs(2 * c - 1));
        return Mth.clamp((int) Math.round(h), G, CY);
    }

    public static void build(Writer w) {
        // The radius is 1.15 × 78, about 89.7 blocks from (0, CZ). Later steps overwrite earlier
        // ones, so ground goes first and backTowers last.
        if (!w.near(0, CZ, Math.max(RX, RZ) * 1.15)) return;
        ground(w);
        stair(w);
        barbican(w);
        bridge(w);
        curtain(w);
        gatehouse(w);
        court(w);
        keep(w);
        wings(w);
        backTowers(w);
    }

    // ===================================================================== GROUND

    private static void ground(Writer w) {
        for (int x = w.x0; x <= w.x1; x++) for (int z = w.z0; z <= w.z1; z++) {
            double r = crag(x, z);
            if (r >= 1.0) continue;                  // rock mass — terrain owns it
            if (z >= MZ0 && z <= MZ1) continue;      // the moat
            // The procession strip is |x| ≤ 5 from z -111 to -74, between the centre line and the
            // moat.
            boolean court = Math.abs(x) <= 5 && z < MZ0 && z > CZ;   // paved procession floor
            // field true means paved and false means grass. Everything south of the moat (z > MZ1)
            // is paved. North of it, for example, (10, -100) and (10, -130) are paved, while (10,
            // -80) and (30, -100) are grass.
            boolean field = !(z <= MZ1 && !court && (Math.abs(x) > 27 || z > CZ + 2)
                    && (z >= CZ + 26 || z <= CZ || Math.abs(x) >= 26));
            // floorMod keeps the chiseled band every sixth row on negative z, where % would give
            // negative remainders.
            w.set(x, CY, z, court ? (Math.abs(x) == 5 ? KMat.gilded() : (Math.floorMod(z, 6) == 0 ? KMat.chiseled() : KMat.polished()))
                    : (field ? (Math.floorMod(x, 4) != 0 && Math.floorMod(z, 4) != 0 ? KMat.polished() : KMat.bricks())
                            : KMat.grass()));     // the courtyard field is living grass
        }
        // the moat fills the chasm with water
        for (int x = w.x0; x <= w.x1; x++) for (int z = Math.max(w.z0, MZ0); z <= Math.min(w.z1, MZ1); z++) {
            // Water stops at r 1.15, short of the skirt's 1.20 edge. It fills y 65 to 69 above the
            // moat floor that height() sets at 64.
            if (crag(x, z) >= 1.15) continue;
            for (int y = 65; y <= 69; y++) w.set(x, y, z, KMat.s(Blocks.WATER));
        }
    }

    // ===================================================================== STAIR
    private static void stair(Writer w) {
        // The centre -38.5 and the radius repeat SZ1 and SZ0 as literals, so moving the stair
        // means changing them too.
        if (!w.near(0, (-23 + -54) / 2.0, 22)) return;
        // y is raised before each tread, so the first tread is at G + 1 and the last flight ends
        // exactly at CY. The 30 rows used by the runs leave z at -53, so the terrace loop below
        // covers -53 and -54.
        int z = SZ1, y = G;              // south foot -> north head, up the crag
        // The positive entries must add up to CY - G = 26, and all entries by magnitude to at most
        // SZ1 - SZ0 + 1 = 32 rows. Otherwise the stair misses the castle floor or runs past the
        // rim. stairTop repeats this table and has to be kept identical.
        int[] runs = {9, -2, 9, -2, 8};  // open-air flights joined by broad landings
        List<int[]> landingLamps = new ArrayList<>();
        for (int run : runs) {
            if (run > 0) {
                for (int k = 0; k < run; k++) {
                    y++;
                    for (int x = -SHALF; x <= SHALF; x++) {
                        for (int yy = G; yy < y; yy++) w.set(x, yy, z, yy < y - 1 ? KMat.bricks() : KMat.polished());
                        w.set(x, y, z, KMat.polishedStairs(Direction.NORTH, false));
                        // Six blocks of headroom are cleared above every tread, cutting through
                        // any terrain there.
                        for (int yy = y + 1; yy <= y + 6; yy++) w.set(x, yy, z, KMat.AIR);
                    }
                    balustrade(w, z, y);
                    z--;
                }
            } else {                     // a landing
                for (int t = 0; t < -run; t++) {
                    for (int x = -SHALF; x <= SHALF; x++) {
                        for (int yy = G; yy < y; yy++) w.set(x, yy, z, KMat.bricks());
                        w.set(x, y, z, Math.abs(x) <= 2 ? KMat.chiseled() : KMat.polished());
                        for (int yy = y + 1; yy <= y + 6; yy++) w.set(x, yy, z, KMat.AIR);
                    }
                    balustrade(w, z, y);
                    if (t == 0) landingLamps.add(new int[]{z, y});
                    z--;
                }
            }
        }
        // solid terraces on to the head of the stair
        for (; z >= SZ0; z--) {
            for (int x = -SHALF; x <= SHALF; x++) {
                for (int yy = G; yy < CY; yy++) w.set(x, yy, z, KMat.bricks());
                w.set(x, CY, z, KMat.polished());
                for (int yy = CY + 1; yy <= CY + 6; yy++) w.set(x, yy, z, KMat.AIR);
            }
        }
        // side walls with a slate-filled arch in every eight-block bay
        for (int side : new int[]{-(SHALF + 1), SHALF + 1}) {
            for (int zz = SZ1; zz >= SZ0; zz--) {
                int top = stairTop(zz);
                for (int yy = G; yy <= top; yy++) {
                    // zz - SZ1 is zero or negative here. floorMod keeps rel in 0 to 7, so the
                    // pillars fall at z -23, -31, -39 and -47.
                    int rel = Math.floorMod(zz - SZ1, 8);
                    // The arch peaks at rel 4 with yy - G < 6 and narrows to the single course G +
                    // 1 at rel 2 and 6. It always stays at least three blocks below the wall top.
                    boolean arch = yy < top - 3 && yy > G && rel >= 2 && rel <= 6
                            && yy - G < 2.0 + Math.sqrt(Math.max(0, 4 - (rel - 4) * (rel - 4))) * 2.0;
                    if (arch) w.set(side, yy, zz, KMat.slate());      // the arch infill
                    else w.set(side, yy, zz, rel == 0 ? KMat.pillar() : KMat.bricks());
                }
            }
        }
        // The lamps are written after the walls and balustrade, so each one replaces the
        // balustrade at the first row of its landing.
        for (int[] ll : landingLamps) for (int side : new int[]{-(SHALF + 1), SHALF + 1}) greatLamp(w, side, ll[1] + 1, ll[0]);
        beast(w, -(SHALF + 2), G + 1, SZ1 + 2, Direction.SOUTH);   // beasts guard the foot
        beast(w, (SHALF + 2), G + 1, SZ1 + 2, Direction.SOUTH);
    }

    private static int stairTop(int zz) {
        int z = SZ1, y = G;
        // This must equal the runs in stair(). The side walls take their height from this walk,
        // which returns the tread height at each row.
        for (int run : new int[]{9, -2, 9, -2, 8}) {
            for (int k = 0; k < Math.abs(run); k++) {
                if (run > 0) y++;
                if (z == zz) return y;
                z--;
            }
        }
        // Rows past the last flight (z -53 and -54) are the terraces at CY.
        return CY;
    }

    private static void balustrade(Writer w, int z, int y) {
        for (int x : new int[]{-(SHALF + 1), SHALF + 1}) {
            // A post stands every fourth row, and floorMod keeps that spacing regular on negative
            // z.
            w.set(x, y + 1, z, Math.floorMod(z, 4) == 0
                    ? KMat.polished()                 // a post every fourth block, capped with a slab
                    : KMat.brickWall());
            if (Math.floorMod(z, 4) == 0) w.set(x, y + 2, z, KMat.polishedSlab(false));
        }
    }

    /** A great stair-lamp: chiseled foot, pillar shaft, gilded collar, crystal and lantern. */
    private static void greatLamp(Writer w, int x, int y, int z) {
        w.set(x, y, z, KMat.chiseled());
        for (int i = 1; i <= 4; i++) w.set(x, y + i, z, KMat.pillar());
        w.set(x, y + 5, z, KMat.gilded());
        w.set(x, y + 6, z, KMat.crystal());
        w.set(x, y + 7, z, KMat.lantern(false));
    }

    /** A slate guardian beast couchant on a polished plinth. */
    private static void beast(Writer w, int cx, int y, int cz, Direction f) {
        if (!w.near(cx, cz, 4)) return;
        Frame fr = new Frame(w, cx, y, cz, f);
        fr.fill(-1, 0, -1, 1, 1, 2, KMat.polished());        // plinth
        fr.fill(-1, 2, 0, 1, 3, 2, KMat.slate());            // body
        fr.set(-1, 2, -1, KMat.slateStairs(Direction.SOUTH, false));   // forepaws
        fr.set(1, 2, -1, KMat.slateStairs(Direction.SOUTH, false));
        fr.set(0, 4, 0, KMat.slate());
        fr.set(0, 4, -1, KMat.slateStairs(Direction.SOUTH, false));
        fr.set(0, 5, 0, KMat.slateStairs(Direction.NORTH, true));      // head
        fr.set(-1, 4, 0, KMat.slateWall());                  // mane
        fr.set(1, 4, 0, KMat.slateWall());
        fr.set(0, 3, -1, KMat.crystal());                    // gem of the chest
        fr.set(0, 4, 2, KMat.slateWall());                   // tail
        fr.set(0, 5, 2, KMat.slateWall());
    }

    // ===================================================================== BARBICAN

    private static void barbican(Writer w) {
        if (!w.near(0, MZ0 + 13, 30)) return;
        // two round towers either side of the gate passage
        for (int tx : new int[]{-(13), 13}) roundTower(w, tx, MZ0 + 12, CY, 4, 18, true, 7);
        // low wall between the towers, with the gate passage left open
        for (int x = -24; x <= 24; x++) {
            if (Math.abs(x) <= 6) continue;              // the gate passage
            if (crag(x, MZ0 + 8) >= 1.0) continue;       // only over the crag
            // MZ0 + 8 = -65 is the row just south of the moat band.
            w.set(x, CY + 1, MZ0 + 8, Math.floorMod(x, 3) == 0 ? KMat.polished() : KMat.brickWall());
        }
        // lamps flank the gate
        for (int lx : new int[]{-6, 6}) greatLamp(w, lx, CY + 1, MZ0 + 17);
    }

    // ===================================================================== MOAT BRIDGE
    /**
     * The bridge over the moat: a brick and slate span with an arch under its middle
     * that rises toward mid-span, a polished deck, brick-wall rails, standing lamps at
     * its four corners and chains hanging below its edges.
     */
    private static void bridge(Writer w) {
        if (!w.near(0, (MZ0 + MZ1) / 2.0, 12)) return;
        int z0 = MZ0, z1 = MZ1, x0 = -6, x1 = 6;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            double t = z - z0, span = (z1 - z0) / 2.0;
            double uu = (t - span) / (span + 0.5);
            // span is 3.5 and uu runs ±0.875, so arch is about 93.6 at the two band ends and 89.1
            // mid-span.
            double arch = CY - 3 - 6 * (1 - uu * uu);            // the arch's soffit rises to the middle
            for (int y = 65; y <= CY; y++) {
                boolean pier = y < arch && Math.abs(x) <= 4;     // arched gap under the deck
                // These cells are skipped, not cleared, so the water ground() put at 65 to 69
                // stays under the deck for |x| ≤ 4. At |x| 5 and 6 the masonry replaces it.
                if (pier) continue;
                boolean deck = y == CY;
                w.set(x, y, z, deck
                        ? (Math.abs(x) <= 2 ? KMat.polished() : KMat.bricks())
                        : (Math.abs(x) == x1 ? KMat.bricks() : KMat.slate()));
            }
            w.set(x, CY + 1, z, Math.abs(x) == x1 ? (z != z0 && z != z1 ? KMat.brickWall() : KMat.polished()) : KMat.AIR);
            if (Math.abs(x) == x1 && (z == z0 || z == z1)) {       // standing lamps at the deck ends
                w.set(x, CY + 2, z, KMat.polished());
                w.set(x, CY + 3, z, KMat.lantern(false));
            }
        }
        // chains hanging under the deck edges at mid-span
        for (int sx : new int[]{-7, 7})
            for (int y = CY - 8; y < CY; y++) w.set(sx, y, -69, KMat.chain());
    }

    // ===================================================================== ROUND TOWERS (reusable)
    /** A cylindrical tower: stone drum with stained-glass bands, a gilded cap, and an optional conical spire. */
    static void roundTower(Writer w, int cx, int cz, int floorY, int radius, int height, boolean spire, int spireH) {
        if (!w.near(cx, cz, radius + 3)) return;
        int top = floorY + height;
        for (int x = -radius - 1; x <= radius + 1; x++) for (int z = -radius - 1; z <= radius + 1; z++) {
            double d = Math.sqrt(x * x + z * z);
            if (d > radius + 1.4) continue;
            if (d <= radius + 0.4) {
                // For a floor at CY this gives G - 1 = 71, so the drum stands on a footing below
                // the plains level.
                int yBot = Math.min(floorY, G) - 1;          // footing reaches below the crag base
                for (int y = yBot; y <= top; y++) {
                    boolean inside = d <= radius - 0.7;
                    BlockState s;
                    if (inside) {
                        s = (y - floorY) % 8 == 0 && y > floorY ? KMat.planks()      // hollow drum: hall floors
                                : (y <= floorY ? KMat.bricks() : KMat.AIR);          // solid plinth, open hall above
                    } else {
                        // the drum skin: bands of stained glass in the courses
                        double band = Math.atan2(z, x);
                        // Glass appears only in courses 4 and 5 of each eight, and only within
                        // about 7° of the four axes (|sin 2θ| < 0.25). Each band therefore has
                        // four narrow windows.
                        boolean gothic = (((y - floorY) % 8) == 4 || ((y - floorY) % 8) == 5)
                                & Math.abs(Math.sin(band * 2)) < 0.25 && y > floorY + 2;
                        s = y == top ? KMat.gilded()
                                : (gothic ? KMat.s(Blocks.STAINED_GLASS.lightBlue())
                                    : (((y - floorY) % 8) == 0 ? KMat.polished() : KMat.bricks()));
                    }
                    w.set(cx + x, y, cz + z, s);
                }
            }
            // the corbelled rim of the top course
            if (d > radius - 0.6 && d <= radius + 1.4) {
                // Reading back w.get keeps the inner ring as the drum loop just wrote it, so this
                // has to follow that loop for the same cell. Only the outer ring gets
                // inward-facing upside-down stairs.
                w.set(cx + x, top - 1, cz + z, d > radius + 0.4
                        ? KMat.polishedStairs(dirOut(x, z).getOpposite(), true) : w.get(cx + x, top - 1, cz + z));
                w.set(cx + x, top, cz + z, d > radius + 0.4 ? KMat.bricks() : w.get(cx + x, top, cz + z));
                if (!spire) {                                     // without a spire the drum keeps a crenellated lip
                    w.set(cx + x, top + 1, cz + z, d > radius + 0.4 && ((x + z) & 1) == 0
                            ? KMat.bricks() : (d > radius + 0.4 ? KMat.brickWall() : KMat.AIR));
                }
            }
        }
        if (spire) {
            // a conical shell roof narrowing ring by ring
            for (int k = 0; k <= spireH; k++) {
                // For example, radius 4 with spireH 7: rr falls from 5.6 at the base ring to 0.7
                // at the top, where only the centre cell remains.
                double rr = (radius + 1.6) * (1 - k / (double) (spireH + 1));
                for (int x = -radius - 2; x <= radius + 2; x++) for (int z = -radius - 2; z <= radius + 2; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    if (d > rr || d < rr - 1.5) continue;        // a thin shell, not a solid cone
                    w.set(cx + x, top + 1 + k, cz + z, KMat.roof());
                }
            }
            w.set(cx, top + spireH + 2, cz, KMat.gold());
            w.set(cx, top + spireH + 3, cz, KMat.crystal());
            w.set(cx, top + spireH + 4, cz, KMat.shard());
        }
    }

    /**
     * This picks the dominant axis. Ties where |x| = |z| go to east or west, and (0, 0) gives
     * EAST.
     */
    private static Direction dirOut(int x, int z) {
        return Math.abs(x) >= Math.abs(z) ? (x >= 0 ? Direction.EAST : Direction.WEST)
                : (z >= 0 ? Direction.SOUTH : Direction.NORTH);
    }

    // ===================================================================== GARGOYLE (reusable)
    /** A gargoyle: chiseled seat, polished body and stairs, gilded head. */
    static void gargoyle(Writer w, int x, int y, int z, Direction facing) {
        if (!w.near(x, z, 3)) return;
        Frame fr = new Frame(w, x, y, z, facing);     // faces OUT, into space or a court
        fr.set(0, 0, 0, KMat.chiseled());             // seat
        fr.set(0, 0, -1, KMat.polished());
        fr.set(0, 0, -2, KMat.polishedStairs(Direction.SOUTH, true));   // back leaning in
        fr.set(0, 1, 0, KMat.gilded());               // head
        fr.set(0, 1, -1, KMat.polishedSlab(false));
        fr.set(0, -1, 0, KMat.polishedStairs(Direction.SOUTH, true));   // tail beneath
    }

    // ===================================================================== KNIGHT (reusable)
    /**
     * A knight statue on a stepped pedestal: slate greaves, polished armour, a sword
     * held point-down in front, a great-helm with an eye slit and a plume, and a cloak
     * behind. About twenty blocks tall.
     */
    static void knight(Writer w, int cx, int y, int cz, Direction facing) {
        if (!w.near(cx, cz, 6)) return;
        Frame fr = new Frame(w, cx, y, cz, facing);
        // pedestal + boots
        fr.fill(-3, 0, -3, 3, 1, 3, KMat.polished());
        for (int i = -3; i <= 3; i++) { fr.set(i, 2, -3, KMat.polishedStairs(Direction.SOUTH, false)); fr.set(i, 1, -4, KMat.polishedStairs(Direction.SOUTH, false)); }
        // greaves (legs) + chiselled hips
        fr.fill(-2, 2, -2, 2, 2, 2, KMat.chiseled());
        for (int lx : new int[]{-2, 1}) {
            fr.fill(lx, 3, -1, lx + 1, 4, 1, KMat.slate());
            fr.fill(lx, 5, 0, lx + 1, 8, 1, KMat.polished());
            fr.set(lx, 6, -1, KMat.slateStairs(Direction.SOUTH, false));
            fr.set(lx + 1, 6, -1, KMat.slateStairs(Direction.SOUTH, false));
        }
        // gilded waist
        fr.fill(-2, 9, -1, 2, 9, 1, KMat.gilded());
        fr.fill(-2, 8, -1, 2, 8, 1, KMat.polished());
        fr.set(-2, 8, -2, KMat.polishedStairs(Direction.SOUTH, true));
        fr.set(2, 8, -2, KMat.polishedStairs(Direction.SOUTH, true));
        // breastplate + arms
        fr.fill(-2, 10, -1, 2, 13, 1, KMat.polished());
        fr.fill(-1, 11, -2, 1, 12, -2, KMat.polished());
        fr.set(0, 12, -2, KMat.chiseled());
        for (int side : new int[]{-1, 1}) {
            fr.fill(side * 3, 13, -1, side * 4, 14, 1, KMat.slate());        // pauldrons
            fr.set(side * 3, 15, 0, KMat.slateSlab(false));
            fr.fill(side * 3, 10, 0, side * 3, 12, 0, KMat.polished());      // sleeve
            fr.set(side * 3, 10, -1, KMat.polished());
            fr.set(side * 2, 9, -2, KMat.polished());
            fr.set(side * 1, 9, -3, KMat.slate());                           // hands on the crossguard
        }
        fr.set(0, 11, -3, KMat.gold());                              // the pommel
        fr.set(0, 10, -3, KMat.slateWall());                         // the grip
        fr.set(0, 9, -3, KMat.slateWall());
        fr.set(-1, 8, -3, KMat.slateStairs(Direction.EAST, true));   // the crossguard
        fr.set(0, 8, -3, KMat.slate());
        fr.set(1, 8, -3, KMat.slateStairs(Direction.WEST, true));
        for (int yy = 2; yy <= 7; yy++)                              // the blade down to the point
            fr.set(0, yy, -3, yy == 2 ? KMat.slate() : KMat.s(Blocks.IRON_BARS));
        // great-helm: a squat box with an eye slit and a cresting plume
        fr.fill(-1, 15, -1, 1, 17, 1, KMat.slate());
        fr.set(0, 16, -2, KMat.crystal());                           // eye slit (gem-glow)
        fr.set(-1, 16, -2, KMat.slateStairs(Direction.EAST, false));
        fr.set(1, 16, -2, KMat.slateStairs(Direction.WEST, false));
        fr.set(0, 17, -2, KMat.slateSlab(true));                     // brow
        fr.set(0, 18, 0, KMat.gilded());                             // plume foot
        fr.set(0, 18, 1, KMat.slateWall());
        fr.set(0, 19, 0, KMat.slateWall());
        fr.set(0, 19, 1, KMat.slateWall());
        fr.set(0, 18, 2, KMat.slateWall());
        // the cloak down the back
        for (int s = 3; s <= 14; s++) {
            int half = s > 11 ? 2 : 3;
            for (int x = -half; x <= half; x++) fr.set(x, s, 2, s < 5 ? KMat.polishedStairs(Direction.NORTH, false) : KMat.polished());
        }
    }

    // ===================================================================== CURTAIN WALL + ROUND TOWERS
    /**
     * The curtain wall: a crenellated wall along the crag rim behind the moat, with
     * round towers set around it, gargoyles on the rim towers, and four more towers
     * along the flanks.
     */
    private static void curtain(Writer w) {
        for (int x = w.x0; x <= w.x1; x++) for (int z = w.z0; z <= w.z1; z++) {
            double r = crag(x, z);
            // Before noise, this band is one block thick on the north axis (z -168) and three on
            // the east-west axis (x 74 to 76).
            if (r < 0.90 || r >= 0.965) continue;        // the rim band between court and skirt
            // z ≤ MZ0 - 1 = -74, so there is no curtain on or south of the moat.
            if (z > MZ0 - 1) continue;                    // stop at the moat
            if (Math.abs(x) < 26 && z > CZ + 20) continue;   // the gate bay stays open
            for (int y = CY + 1; y <= CY + 9; y++) {
                w.set(x, y, z, y == CY + 9 ? KMat.polished() : KMat.bricks());
            }
            if (((x + z) & 1) == 0) w.set(x, CY + 10, z, KMat.bricks());   // crenellations
        }
        // round towers around the rim
        for (int i = 0; i < 14; i++) {
            // a spans π + 0.12 to 2π + 0.12 in 13 steps. abs(sin) folds every tower onto the back
            // half of the rim, so the towers run from the west end round to the east. i 0 gives
            // (-73, -119).
            double a = Math.PI + i * Math.PI / 13 + 0.12;
            int tx = (int) Math.round(Math.cos(a) * RX * 0.94);
            int tz = CZ - (int) Math.round(Math.abs(Math.sin(a)) * RZ * 0.94);
            if (tz > CZ + 20 && Math.abs(tx) < 34) continue;   // keep the gate bay clear
            roundTower(w, tx, tz, CY, 4, 16, true, 6);
            // The gargoyle sits one block outside the radius-4 drum, two below its top course at
            // CY + 16.
            if (w.near(tx, tz, 6)) gargoyle(w, tx + (tx > 0 ? 5 : -5), CY + 14, tz, tx > 0 ? Direction.EAST : Direction.WEST);
        }
        // flank towers on the rim toward the gate
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{CZ + 28, CZ + 14}) {
            // Each tower stands at 0.94 of the rim's half-width at sz: x ±64 at z -84 and ±71 at z
            // -98.
            int tx = sx * (int) Math.round(RX * Math.sqrt(Math.max(0, 1 - Math.pow((sz - CZ) / (double) RZ, 2))) * 0.94);
            roundTower(w, tx, sz, CY, 4, 16, true, 6);
        }
    }

    // ===================================================================== THE GATEHOUSE
    /**
     * The gatehouse: a hollow stone block behind the moat with a vaulted passage through
     * it, portcullis grilles and hanging spikes at both ends, a crystal rose above the
     * front arch, two tall flanking round towers, hanging cages, banners and two guards.
     */
    private static void gatehouse(Writer w) {
        if (!w.near(0, CZ + 30, 34)) return;
        // The block spans x -13 to 13 and z -88 to -74, its front one row north of the moat. Inner
        // floors fall at y 99, 108 and 117, with the parapet at 125.
        int front = MZ0 - 1, back = CZ + 24, hl = 13, by0 = CY, by1 = CY + 26;
        for (int x = -hl; x <= hl; x++) for (int z = back; z <= front; z++) {
            boolean facade = Math.abs(x) == hl || z == front || z == back;
            for (int y = by0 + 1; y <= by1; y++) {
                w.set(x, y, z, facade ? (y % 6 == 0 ? KMat.polished() : KMat.bricks())
                        : (y % 9 == 0 ? KMat.planks() : KMat.AIR));    // floors inside the hollow block
            }
            w.set(x, by1 + 1, z, facade ? (((x + z) & 1) == 0 ? KMat.bricks() : KMat.brickWall()) : KMat.bricks());
        }
        // the vaulted passage: a pointed void through the block, floored in polished stone
        for (int x = -(5); x <= 5; x++) for (int z = back; z <= front; z++) {
            // The passage reaches y 115 on the axis and 111 at |x| 5, and it cuts through the
            // inner floors.
            double arch = 13 + Math.sqrt(Math.max(0, (5) * (5) - x * x)) * 0.9;
            for (int y = by0 + 1; y <= by0 + arch; y++) w.set(x, y, z, KMat.AIR);
            w.set(x, by0, z, KMat.polished());                     // the gate sill is polished stone
        }
        // the portals at both ends
        for (int z : new int[]{front, back}) {
            for (int x = -(7); x <= 7; x++) {
                double arch = 13 + Math.sqrt(Math.max(0, (7) * (7) - x * x)) * 0.9;
                if (Math.abs(x) >= 6) {
                    for (int y = by0 + 1; y <= by0 + 15; y++) w.set(x, y, z, y % 3 == 0 ? KMat.chiseled() : KMat.polished());   // jambs
                }
                // The coping sits at y 118 on the axis and 115 at |x| 6. The jambs at |x| 6 and 7
                // run from 99 to 113.
                int y = (int) Math.ceil(by0 + arch);
                if (Math.abs(x) <= 6) { w.set(x, y, z, KMat.gilded()); w.set(x, y + 1, z, KMat.polished()); }   // the arch coping
            }
            // the portcullis grille high in the opening
            for (int x = -5; x <= 5; x++) for (int y = by0 + 14; y <= by0 + 17; y++)
                if (w.air(x, y, z + (z == front ? -1 : 1))) w.set(x, y, z + (z == front ? -1 : 1), KMat.bars(Direction.Axis.X));
            // the gate's spikes hang below the grille
            for (int x = -5; x <= 5; x++)
                w.set(x, by0 + 13, z + (z == front ? -1 : 1), KMat.s(Blocks.POINTED_DRIPSTONE).setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN));
        }
        // crystal rose above the front arch
        for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) {
            double d = Math.sqrt(x * x + y * y);
            if (d > 3.4) continue;
            // The rose is written after the portal coping, so on the axis its crystal replaces the
            // coping at y 118 and 119.
            w.set(x, by0 + 21 + y, front, d < 1.5 ? KMat.crystal() : (d < 2.5 ? KMat.gold() : KMat.chiseled()));
        }
        // flanking round towers, taller
        for (int sx : new int[]{-1, 1}) {
            // A radius-7 drum at x ±18 reaches in to |x| 11. Written after the block, its walls
            // and hollow hall replace the block's side walls where the two overlap.
            roundTower(w, sx * (hl + 5), front - 6, CY, 7, 40, true, 14);
            gargoyle(w, sx * (hl + 1), by1 - 2, front + 1, Direction.SOUTH);   // over the entry
            gargoyle(w, sx * (hl + 1), by1 - 2, back - 1, Direction.NORTH);
        }
        // hanging cages on chains either side of the entry
        for (int cx : new int[]{-9, 9}) {
            // The cages hang at z -72, over the moat. Their 3 × 3 shells occupy y 107 to 110, with
            // the skull at 108.
            int cz = front + 2;
            for (int y = by0 + 12; y <= by1; y++) w.set(cx, y, front + 1, y == by1 ? KMat.brickWall() : KMat.AIR);
            for (int y = by0 + 13; y < by1; y++) w.set(cx, y, cz, KMat.chain());
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int y = by0 + 9; y <= by0 + 12; y++) {
                boolean shell = Math.abs(dx) == 1 || Math.abs(dz) == 1 || y == by0 + 9 || y == by0 + 12;
                w.set(cx + dx, y, cz + dz, shell
                        ? (y != by0 + 9 && y != by0 + 12 ? KMat.s(Blocks.IRON_BARS) : KMat.slateSlab(y == by0 + 9))
                        : KMat.AIR);
            }
            w.set(cx, by0 + 10, cz, KMat.s(Blocks.SKELETON_SKULL));
        }
        // banners high on the front face
        for (int bx : new int[]{-10, 10}) {
            for (int y = by1 - 10; y <= by1 - 8; y++) w.set(bx, y, front + 1, KMat.AIR);
            w.set(bx, by1 - 8, front + 1, KMat.banner(Blocks.WALL_BANNER.lightBlue(), Direction.SOUTH));
        }
        // two folk stand either side of the gate passage
        for (int sx : new int[]{-1, 1}) {
            // qx is 7.0 or -6.0 and qz is -70.5. Each folk is added only where w.in accepts its
            // floored column.
            double qx = sx * 6.5 + 0.5, qz = front + 3.5;
            if (w.in((int) Math.floor(qx), (int) Math.floor(qz)))
                w.add(KricklesFolk.make(w.level.getLevel(), (byte) 3, sx > 0 ? 1 : 0, qx, CY + 1, qz, 0, new BlockPos((int) Math.floor(qx), CY + 1, (int) Math.floor(qz)), 1));
        }
    }

    // ===================================================================== INNER COURT
    private static void court(Writer w) {
        if (!w.near(0, CZ + 12, 40)) return;
        // knight statues face each other across the procession, two pairs
        for (int my : new int[]{CZ + 18, CZ + 8}) {
            knight(w, -(7 + 5), CY, my, Direction.EAST);
            knight(w, (7 + 5), CY, my, Direction.WEST);
        }
        // two fountains flank the procession: a rim of stone slabs around open water,
        // a central column with a crystal on top
        for (int sx : new int[]{-1, 1}) {
            int fx = sx * 24, fz = CZ + 13;
            if (!w.near(fx, fz, 6)) continue;
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > 4.4) continue;
                // Inside d ≤ 3.4 the water replaces the floor itself, level with the court. The
                // rim is stone plus a slab course.
                w.set(fx + x, CY, fz + z, d > 3.4 ? KMat.polished() : KMat.s(Blocks.WATER));
                if (d > 3.4) w.set(fx + x, CY + 1, fz + z, KMat.polishedSlab(false));   // the rim
            }
            // The column starts at CY, so it replaces the centre water cell.
            for (int y = CY; y <= CY + 3; y++) w.set(fx, y, fz, y == CY + 3 ? KMat.chiseled() : KMat.pillar());
            w.set(fx, CY + 4, fz, KMat.crystal());
            w.set(fx, CY + 5, fz, KMat.shard());
        }
        // lamps down the two sides of the procession
        for (int z = CZ + 22; z >= CZ + 6; z -= 7)
            for (int sx : new int[]{-6, 6}) greatLamp(w, sx, CY + 1, z);
    }

    // ===================================================================== THE NAVE (inside the keep)
    /**
     * THE KEEP: a great nave with side aisles from z {@link #KZ0} back to {@link #KZ1}.
     * The outer walls carry pier pillars and lancet windows up to the aisle roofs; the
     * arcade lines between nave and aisles carry arches below and clerestory glass above;
     * roof stairs cover aisles and nave, and a ribbed vault runs under the nave roof. The
     * apse, facade, buttresses, crossing and throne hall are built on top.
     */
    private static void keep(Writer w) {
        if (!w.near(0, KZ1 + 13, 52)) return;
        // H is the nave wall top (132) and AISLE_H the aisle wall top (114). TOP = H + NAVE + 1 =
        // 144 is the nave's ridge line.
        int H = 132, AISLE_H = 114, TOP = H + 12;
        for (int x = -AISLE; x <= AISLE; x++) for (int z = KZ1; z <= KZ0; z++) {
            if (!w.in(x, z)) continue;
            int ax = Math.abs(x);
            // Adding 64 and 300 keeps both dividends positive. Integer division truncates toward
            // zero, so without the offsets columns -2 to 2 would all divide to 0 and form one tile
            // five wide. With them, every tile is a full 3 by 3.
            boolean tile = (((x + 64) / 3) + ((z + 300) / 3)) % 2 == 0;   // checkered floor tiles
            w.set(x, CY, z, ax <= 2 ? KMat.s(Blocks.WOOL.blue())
                                    : (ax == 3 ? KMat.gilded()
                                        : (tile ? KMat.polished() : KMat.chiseled())));
            w.set(x, CY, z, ax <= 2 ? KMat.polished() : w.get(x, CY, z));
            // The whole footprint is cleared up to TOP + 2 first, so anything earlier steps placed
            // there is replaced.
            for (int y = CY + 1; y <= TOP + 2; y++) w.set(x, y, z, KMat.AIR);
            boolean wall = ax == AISLE || z == KZ1 || z == KZ0;
            boolean strip = ax == NAVE;                  // the arcade line between nave and aisle
            for (int y = CY + 1; y <= H; y++) {
                // z - KZ0 is zero or negative, so floorMod is needed. Piers (bayZ 0) land at z
                // -112, -120 and on every eighth row to -144.
                int bayZ = Math.floorMod(z - KZ0, 8);
                if (wall && y <= AISLE_H) {
                    boolean pier = bayZ == 0;
                    double off = Math.abs(bayZ - 4);
                    boolean lancet = !pier && y >= CY + 4 && y <= CY + 12 && off <= 1 && ax == AISLE;   // lancets in the aisle walls
                    // For off 1 the side panes stop at y 108 while the centre pane runs on to 110,
                    // which gives each lancet a pointed head.
                    lancet = lancet & !(y >= CY + 12 - (off > 0 ? 1 : 0) && off != 0);                   // pointed heads
                    w.set(x, y, z, pier ? KMat.pillar()
                            : (lancet ? KMat.s(Blocks.STAINED_GLASS.lightBlue())
                                : (y == AISLE_H ? KMat.gilded() : KMat.bricks())));
                } else if (strip && z > KZ1 && z < KZ0) {
                    boolean column = bayZ <= 1 || bayZ == 7;
                    if (y <= AISLE_H) {
                        // The opening reaches y 113 at bayZ 3 to 5 and 112 at bayZ 2 and 6. The
                        // gilded course sits just above it, at 114 and 113. Columns fill bayZ 7, 0
                        // and 1.
                        double arcY = AISLE_H - 4 + Math.sqrt(Math.max(0, 9 - (bayZ - 4) * (bayZ - 4))) * 1.2;   // the arcade arch
                        w.set(x, y, z, column ? KMat.pillar()
                                : (y > arcY ? (y == (int) Math.ceil(arcY) ? KMat.gilded() : KMat.bricks()) : KMat.AIR));
                    } else {
                        // Clerestory glass runs from y 118 to 129 in the three mid-bay columns,
                        // with the gilded course at H.
                        boolean clerestory = y >= AISLE_H + 4 && y <= H - 3 && !column && Math.abs(bayZ - 4) <= 1;
                        w.set(x, y, z, clerestory ? KMat.s(Blocks.STAINED_GLASS.blue())
                                : (y == H ? KMat.gilded() : (y % 6 == 0 ? KMat.polished() : KMat.bricks())));
                    }
                } else if (z == KZ0 && ax < AISLE) {
                    w.set(x, y, z, KMat.bricks());
                }
            }
            // the aisle roofs
            if (ax > NAVE && ax <= AISLE + 1) {
                // This evaluates as ((AISLE + 1 - ax) * 4) / 8, so the roof climbs about one block
                // for every two inward: 115 at the outer wall (ax 19), 118 at ax 13 and 14, and
                // 119 beside the arcade (ax 12).
                w.set(x, AISLE_H + (AISLE + 1 - ax) * 4 / 8 + 1, z, KMat.roofStairs(x > 0 ? Direction.WEST : Direction.EAST));
            }
            // the nave roof, gabled at both ends
            if (ax <= NAVE + 1) {
                // ry gives 132 at ax 12 and 143 at ax 1. The axis cell takes the gilded ridge at
                // TOP + 1 = 145 instead of ry's 144.
                int ry = H + (NAVE + 1 - ax);
                if (ax == 0) w.set(x, TOP + 1, z, KMat.gilded());
                else w.set(x, ry, z, KMat.roofStairs(x > 0 ? Direction.WEST : Direction.EAST));
                if (z == KZ0 || z == KZ1) {
                    for (int y = H; y < ry; y++) w.set(x, y, z, KMat.bricks());
                }
            }
        }
        // the ribbed vault under the nave roof
        for (int x = -(NAVE - 1); x <= NAVE - 1; x++) for (int z = KZ1 + 1; z < KZ0; z++) {
            if (!w.in(x, z)) continue;
            int bayZ = Math.floorMod(z - KZ0, 8);
            // Transverse ribs lie on every bay line. Diagonals fall where |x| = 2 × |bayZ - 4|,
            // that is |x| 0 at mid-bay, then 2, 4, 6 and 8 toward the bay lines, which draws an X
            // in each bay.
            boolean rib = bayZ == 0 || Math.abs(x) == Math.abs(bayZ - 4) * 2;
            // The integer division puts the vault surface at 135 on the axis, 133 at |x| 8, and
            // 132 at |x| 9 and 10.
            w.set(x, H + (NAVE - Math.abs(x)) / 3, z, rib ? KMat.gilded() : KMat.polished());
        }

        // Order matters. apse and facade cut openings in walls the nave has just built, and
        // crossing replaces part of the nave roof. throneHall goes last so it furnishes the
        // finished floor.
        apse(w, H, TOP);
        facade(w, H, TOP);
        buttresses(w, H, AISLE_H);
        crossing(w, H, TOP);
        throneHall(w, H);
    }

    /** THE APSE: a half-round end to the nave with stained-glass bands, a conical roof and a lantern niche high on its wall. */
    private static void apse(Writer w, int H, int TOP) {
        int az = KZ1, R = NAVE;
        if (!w.near(0, az - R, R + 4)) return;
        // The half-disc covers z -161 to -150, including the KZ1 row. Inside d ≤ 10.4 it replaces
        // the nave's back wall with air, which opens the nave into the apse; the aisle walls stay.
        for (int x = -R - 1; x <= R + 1; x++) for (int z = -R - 1; z <= 0; z++) {
            double d = Math.sqrt(x * x + z * z);
            if (d > R + 0.5) continue;
            w.set(x, CY, az + z, d < R - 0.5 ? (d < 6 ? KMat.chiseled() : KMat.polished()) : KMat.bricks());
            for (int y = CY + 1; y <= H; y++) {
                boolean skin = d > R - 0.6;
                // -z keeps the angle between 0 and π. |sin 5θ| < 0.22 gives six glass bands near
                // 0°, 36°, and so on to 180°, from y 104 to 126.
                double band = Math.atan2(-z, x);
                boolean glass = skin && y >= CY + 6 && y <= H - 6 && Math.abs(Math.sin(band * 5)) < 0.22;
                w.set(x, y, az + z, glass ? KMat.s(Blocks.STAINED_GLASS.blue())
                        : (skin ? (y == H ? KMat.gilded() : (y % 6 == 0 ? KMat.polished() : KMat.bricks())) : KMat.AIR));
            }
        }
        // conical eave closing to the summit
        for (int k = 0; k <= R + 1; k++) {
            // rr = 12 - k over y 133 to 145. The last ring, rr 0, is the centre cell alone.
            double rr = R + 1 - k;
            for (int x = -R - 1; x <= R + 1; x++) for (int z = -R - 1; z <= 0; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > rr || d < rr - 1.4) continue;
                w.set(x, H + 1 + k, az + z, KMat.roof());
            }
        }
        // a slate niche with a soul lantern high on the apse wall
        int dz0 = az - R + 1;
        int doorY = CY + 24;
        // On the axis the apse skin is at z -161 (d 11), so dz0 = -160 is the first row inside it.
        // The niche sits on the inner face and the lantern one row further in.
        if (w.near(0, dz0, 3)) {
            for (int y = doorY; y <= doorY + 6; y++) for (int xx = -1; xx <= 1; xx++) w.set(xx, y, dz0, KMat.AIR);
            w.set(0, doorY, dz0, KMat.slate());
            w.set(0, doorY + 1, dz0, KMat.slate());
            w.set(-1, doorY, dz0, KMat.slateStairs(Direction.EAST, false));
            w.set(1, doorY, dz0, KMat.slateStairs(Direction.WEST, false));
            w.set(0, doorY + 2, dz0, KMat.slate());
            w.set(-1, doorY + 2, dz0, KMat.slateWall());
            w.set(1, doorY + 2, dz0, KMat.slateWall());
            w.set(0, doorY + 3, dz0, KMat.slate());
            w.set(0, doorY + 3, dz0 + 1, KMat.s(Blocks.SOUL_LANTERN));
            w.set(0, doorY + 4, dz0, KMat.slateStairs(Direction.NORTH, false));
            // a gilded sill under the niche
            w.set(0, doorY - 1, dz0, KMat.gilded());
            w.set(0, doorY - 1, dz0 + 1, KMat.polishedSlab(true));
        }
    }

    /**
     * THE FACADE: a stepped pointed portal in the keep's front wall, skull-topped posts
     * beside the door, a rose window above it, a gable with a finial, and two chapter
     * towers with octagonal caps on either side of the nave.
     */
    private static void facade(Writer w, int H, int TOP) {
        int fz = KZ0;
        if (!w.near(0, fz, 36)) return;
        // ---- the stepped portal: four ranks, each narrower and set further back ----
        for (int k = 0; k < 4; k++) {
            // The ranks sit at z -109, -110, -111 and -112 with half-widths 7, 6, 5 and 4. The
            // widest stands three rows in front of the wall and the last lies in the wall plane.
            int zz = fz + 3 - k, hw = 7 - k;
            for (int x = -hw; x <= hw; x++) {
                // For example, k 0 on the axis gives 10 + 7.7 = 17.7, so the void rises to CY + 17
                // with the ring course just above it. Each deeper rank's arch is one lower.
                double top = 10 + Math.sqrt(Math.max(0, hw * hw - x * x)) * 1.1 - k;
                for (int y = CY + 1; y <= CY + 18; y++) {
                    int depth = y - CY;
                    if (depth <= top && Math.abs(x) < hw) { w.set(x, y, zz, KMat.AIR); continue; }   // the bay void
                    if (depth <= top + 1 || Math.abs(x) == hw) {
                        w.set(x, y, zz, k % 2 == 0 ? KMat.chiseled() : KMat.gilded());                // the arch rings
                        continue;
                    }
                    // Only rank 0 gets a brick face above its arch; deeper ranks leave those cells
                    // as they are.
                    if (k == 0) w.set(x, y, zz, KMat.bricks());                  // plain wall face
                }
            }
            for (int x = -hw; x <= hw; x++) w.set(x, CY, zz, KMat.polished()); // floor under the opening
        }
        // the doorway through the front wall
        for (int x = -3; x <= 3; x++) for (int y = CY + 1; y <= CY + 11; y++) w.set(x, y, fz, KMat.AIR);
        // skull-topped posts either side of the door
        for (int x : new int[]{-5, 5}) {
            w.set(x, CY + 1, fz + 1, KMat.chiseled());
            w.set(x, CY + 2, fz + 1, KMat.polished());
            w.set(x, CY + 3, fz + 1, KMat.polished());
            w.set(x, CY + 4, fz + 1, KMat.s(Blocks.SKELETON_SKULL));
        }
        // the rose window above the portal
        int RW = 7, ctr = CY + 26;
        for (int x = -RW; x <= RW; x++) for (int y = -RW; y <= RW; y++) {
            double d = Math.sqrt(x * x + y * y);
            if (d > RW + 0.4) continue;
            double spoke = Math.atan2(y, x);
            // Twelve lead spokes (sin 6θ near 0 every 30°) and a lead ring at d 4; the glass is
            // lighter inside that ring.
            boolean lead = Math.abs(Math.sin(spoke * 6)) < 0.18 || Math.abs(d - 4.0) < 0.5;
            w.set(x, ctr + y, fz, d > RW - 0.6 ? KMat.gilded()
                    : (d < 1.6 ? KMat.crystal()
                        : (lead ? KMat.polished() : KMat.s(d < 4.0 ? Blocks.STAINED_GLASS.lightBlue() : Blocks.STAINED_GLASS.blue()))));
        }
        // TOP = H + NAVE + 1, so the gable's half-width TOP - y equals the nave roof's NAVE + 1 -
        // (y - H). That is 12 at H and 0 at TOP, so the gable follows the roof pitch exactly.
        for (int y = H; y <= TOP; y++) {
            for (int x = -(TOP - y); x <= TOP - y; x++) {
                // Only on the H row is an existing block kept; every cell above H is written.
                if (!w.get(x, y, fz).isAir() && y <= H) continue;
                w.set(x, y, fz, Math.abs(x) == TOP - y ? KMat.gilded() : KMat.bricks());   // the gable's gilded cornice
            }
        }
        // gable finial
        w.set(0, TOP + 1, fz, KMat.gold());
        w.set(0, TOP + 2, fz, KMat.crystal());
        w.set(0, TOP + 3, fz, KMat.shard());
        // ---- TWO SPIRES flanking the nave: the chapter towers ----
        for (int sx : new int[]{-1, 1}) {
            // The two towers span x 12 to 22 and -22 to -12, mirror images, and z -122 to -111.
            int tx0 = sx > 0 ? (NAVE + 1) : -(AISLE + 3), tx1 = tx0 + 10, tz0 = KZ0 - 10, tz1 = KZ0 + 1;
            int tH = H + 22;
            for (int x = tx0; x <= tx1; x++) for (int z = tz0; z <= tz1; z++) {
                boolean edge = x == tx0 || x == tx1 || z == tz0 || z == tz1;
                boolean corner = (x == tx0 || x == tx1) && (z == tz0 || z == tz1);
                for (int y = CY + 1; y <= tH; y++) {
                    if (!edge) { w.set(x, y, z, (y - CY) % 10 == 0 ? KMat.planks() : KMat.AIR); continue; }   // hollow inside, floored every ten
                    // corner piers, gilded string courses, windows in the middle of each face
                    int oz = (tz0 + tz1) / 2, oy = (tx0 + tx1) / 2;
                    boolean pier = Math.abs(x - oy) <= 1 && (z == tz0 || z == tz1) || Math.abs(z - oz) <= 1 && (x == tx0 || x == tx1);
                    // The glass columns are the middle three of each face. Glass fills courses 4
                    // to 10 of every fourteen above y 112, with the two side columns stopping at 9
                    // to form a pointed head.
                    boolean win = pier && ((y - CY) % 14) >= 4 && ((y - CY) % 14) <= 10
                            && !(Math.abs(x - oy) == 1 && ((y - CY) % 14) == 10) && !(Math.abs(z - oz) == 1 && ((y - CY) % 14) == 10) && y > CY + 14;
                    BlockState wall = corner ? KMat.pillar()
                            : (win ? KMat.s(Blocks.STAINED_GLASS.lightBlue())
                                : (((y - CY) % 14) == 0 ? KMat.gilded() : KMat.bricks()));
                    w.set(x, y, z, wall);
                }
                w.set(x, tH + 1, z, edge ? (((x + z) & 1) == 0 ? KMat.bricks() : KMat.brickWall()) : KMat.bricks());
            }
            // oz is -116, because Java division truncates -116.5 toward zero. oy is 17 or -17 and
            // is used as the x coordinate of the cap and finial.
            int oz = (tz0 + tz1) / 2, oy = (tx0 + tx1) / 2;
            // pinnacles at every corner, gargoyles looking outward
            for (int cx : new int[]{tx0, tx1}) for (int cz : new int[]{tz0, tz1}) {
                for (int y = tH + 1; y <= tH + 5; y++) w.set(cx, y, cz, y == tH + 5 ? KMat.crystal() : KMat.pillar());
                gargoyle(w, cx + (cx == tx0 ? -1 : 1), tH - 3, cz, cx == tx0 ? Direction.WEST : Direction.EAST);
            }
            // an octagonal cap with gilded ribs
            int capH = 26;
            for (int k = 0; k <= capH; k++) {
                // rr falls from 5.2 to about 0.19 over courses y 156 to 182. The metric 0.85 × max
                // + 0.35 × min gives straight faces with cut corners.
                double rr = 5.2 * (1 - k / (double) (capH + 1));
                for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
                    double d = Math.max(Math.abs(x), Math.abs(z)) * 0.85 + Math.min(Math.abs(x), Math.abs(z)) * 0.35;   // octagon
                    if (d > rr || d < rr - 1.3) continue;
                    w.set(oy + x, tH + 2 + k, oz + z, (x == 0 || z == 0 || Math.abs(x) == Math.abs(z)) && k % 3 != 0 ? KMat.gilded() : KMat.roof());
                }
            }
            w.set(oy, tH + 2 + capH + 1, oz, KMat.gold());
            w.set(oy, tH + 2 + capH + 2, oz, KMat.crystal());
            w.set(oy, tH + 2 + capH + 3, oz, KMat.crystal());
            w.set(oy, tH + 2 + capH + 4, oz, KMat.shard());
        }
    }

    /**
     * FLYING BUTTRESSES: stone piers outside the aisles, each with a crystal pinnacle and
     * a gargoyle, sending a stepped arm up toward the nave roof.
     */
    private static void buttresses(Writer w, int H, int AISLE_H) {
        // The bay lines are z -120, -128, -136 and -144 (bayZ 0), the same rows as the arcade
        // piers.
        for (int by = KZ0 - 8; by > KZ1; by -= 8) {
            for (int side : new int[]{-1, 1}) {
                // The pier stands at x ±25 and the arm foot at ±12, one block outside the arcade
                // line.
                int pier = side * (AISLE + 6), foot = side * (NAVE + 1);
                if (!w.near(pier, by, 10) && !w.near(side * AISLE, by, 10)) continue;
                // pier: a tall dressed stack ending in a gilded pinnacle
                for (int x = 0; x <= 1; x++) for (int z = -1; z <= 0; z++)
                    for (int y = CY + 1; y <= CY + 24; y++) w.set(pier + x * side, y, by + z, y % 8 == 0 ? KMat.polished() : KMat.bricks());
                w.set(pier, CY + 25, by, KMat.gilded());
                w.set(pier, CY + 26, by, KMat.pillar());
                w.set(pier, CY + 27, by, KMat.pillar());
                w.set(pier, CY + 28, by, KMat.crystal());
                // gargoyle on the pier
                gargoyle(w, pier + side * 2, CY + 21, by, side > 0 ? Direction.EAST : Direction.WEST);
                // the flying arm from the pier up to the nave roof: rising stairs
                int fx0 = pier - side, fy0 = CY + 22;
                // fy1 = H - 4 = 128. The start, CY + 22 = 120, is above the highest aisle-roof
                // course (119), so the arm clears the aisle roof along its whole length.
                int fx1 = foot, fy1 = H - 4;
                int span = Math.abs(fx1 - fx0);
                for (int i = 0; i <= span; i++) {
                    // Multiplying before dividing spreads the 8-block rise over the 12-block run:
                    // ay goes 120, 120, 121, 122, 122, 123 and so on up to 128.
                    int ax = fx0 - side * i, ay = fy0 + (fy1 - fy0) * i / Math.max(1, span);
                    w.set(ax, ay, by, KMat.bricks());                                   // the arm course
                    w.set(ax, ay + 1, by, side > 0 ? KMat.brickStairs(Direction.EAST) : KMat.brickStairs(Direction.WEST));
                    if (i > 0 && i < span) w.set(ax, ay - 1, by, KMat.brickStairs(side > 0 ? Direction.WEST : Direction.EAST, true));   // underside
                }
            }
        }
    }

    /**
     * THE CROSSING: a tall square tower over the nave's far bays, its walls set with
     * lancets, crystal roses and gilded string courses; pilasters on all four faces,
     * clustered corner piers under small lanterns, and an octagonal ribbed dome with
     * windows at its foot and a crystal finial.
     */
    private static void crossing(Writer w, int H, int TOP) {
        // tz0 = -146 and tz1 = -134, so midZ is -140. The walls run x -11 to 11 and up to the
        // ridge at 164.
        int tz0 = KZ1 + 4, tz1 = KZ1 + 16;   // the tower spans the nave's far bays
        int X0 = -NAVE, X1 = NAVE;
        int ridge = H + 32;                  // top of the tower walls
        // 114 is keep()'s AISLE_H written out by hand, so a change to AISLE_H there needs the same
        // change here.
        int pierFoot = 114 + 5;              // piers and side pilasters start above the aisle roofs
        if (!w.near(0, (tz0 + tz1) / 2.0, 22)) return;
        int midZ = (tz0 + tz1) / 2;
        // ---- the tower walls ----
        for (int x = X0; x <= X1; x++) for (int z = tz0; z <= tz1; z++) {
            if (!w.in(x, z)) continue;
            boolean edge = x == X0 || x == X1 || z == tz0 || z == tz1;
            boolean corner = (x == X0 || x == X1) && (z == tz0 || z == tz1);
            // Edge columns on X0 and X1 start at H - 1 = 131, and the others at H + 4 = 136.
            // Interior columns are written only from 137 up, so the nave vault (132 to 135) and
            // any nave roof course at 136 stay as the floor of the open tower.
            for (int y = (x != X0 && x != X1 ? H + 4 : H - 1); y <= ridge; y++) {
                if (!edge) { if (y > H + 4) w.set(x, y, z, (y - TOP) % 12 == 0 && y > TOP ? KMat.planks() : KMat.AIR); continue; }
                int h = y - (H - 1);
                int bay = Math.floorMod(y - TOP, 12);
                boolean sideWall = z != tz0 && z != tz1;
                // The % 6 / 2 binds only to the second ternary, so the shift is (width % 6) / 2.
                // On the north and south faces that is 22 % 6 / 2 = 2, which puts spine cells
                // (cell 0) at x -9, -3, 3 and 9. On the east and west faces it is 12 % 6 / 2 = 0,
                // which puts them at z -146, -140 and -134. Both patterns are symmetric about the
                // tower centre.
                int cell = Math.floorMod((sideWall ? z - tz0 : x - X0) - (sideWall ? tz1 - tz0 : X1 - X0) % 6 / 2, 6);
                boolean spine = cell == 0, lancet = (cell == 2 || cell == 4) && bay >= 3 && bay <= 8 && y > TOP, rose = cell == 3 && bay == 10 && y > TOP,
                        springer = (cell == 2 || cell == 4) && bay == 9 && y > TOP || (cell == 3 && bay == 9 && y > TOP);
                BlockState s;
                if (!corner && !spine) {
                    s = lancet ? KMat.s(bay >= 7 ? Blocks.STAINED_GLASS.blue() : Blocks.STAINED_GLASS.lightBlue())
                            : (rose ? KMat.crystal()
                                : (springer ? KMat.gilded()
                                    : (bay == 0 ? KMat.gilded()
                                        : (h < 3 ? KMat.polished() : (bay == 1 || bay == 11 ? KMat.polished() : KMat.bricks())))));
                } else {
                    s = bay == 0 ? KMat.gilded() : KMat.pillar();
                }
                w.set(x, y, z, s);
            }
            if (edge) {
                w.set(x, ridge + 1, z, KMat.polished());               // cornice and parapet
                w.set(x, ridge + 2, z, ((x + z) & 1) == 0 ? KMat.bricks() : KMat.brickWall());
            }
        }
        // pilasters up the north and south faces
        for (int gz : new int[]{tz0 - 1, tz1 + 1}) for (int gx = X0; gx <= X1; gx++) {
            // This uses the same shift as the wall cells, so the pilasters stand in front of the
            // spines at x ±3 and ±9. Each starts at H + NAVE + 1 - |gx|, the nave roof's height at
            // that x (135 at |gx| 9, 141 at |gx| 3), so it rises straight off the roof slope.
            if (Math.floorMod(gx - X0 - (X1 - X0) % 6 / 2, 6) != 0) continue;
            if (!w.in(gx, gz)) continue;
            for (int y = H + (NAVE + 1 - Math.abs(gx)); y <= ridge; y++) w.set(gx, y, gz, Math.floorMod(y - TOP, 12) == 0 ? KMat.gilded() : KMat.polished());
            w.set(gx, ridge + 1, gz, KMat.polishedStairs(gz < tz0 ? Direction.SOUTH : Direction.NORTH, true));
        }
        // pilasters up the east and west faces
        for (int gx : new int[]{X0 - 1, X1 + 1}) for (int z = tz0; z <= tz1; z++) {
            // There is no shift for z - tz0 here, so the east and west pilasters land at z -146,
            // -140 and -134, matching the side-wall spines.
            if (Math.floorMod(z - tz0 - (tz1 - tz0) % 6 / 2, 6) != 0) continue;
            if (!w.in(gx, z)) continue;
            for (int y = pierFoot; y <= ridge; y++) w.set(gx, y, z, Math.floorMod(y - TOP, 12) == 0 ? KMat.gilded() : KMat.polished());
            w.set(gx, ridge + 1, z, KMat.polishedStairs(gx < X0 ? Direction.EAST : Direction.WEST, true));
        }
        // ---- clustered corner piers, each crowned by a small lantern ----
        for (int[] c : new int[][]{{X0, tz0}, {X1, tz0}, {X0, tz1}, {X1, tz1}}) {
            int sx = c[0] == X0 ? -1 : 1, sz = c[1] == tz0 ? -1 : 1;
            for (int k = 1; k <= 2; k++) {
                // The inner column of each corner cluster reaches the ridge (164); the outer one
                // stops 14 lower, at 150.
                int tH = ridge - (k - 1) * 14;
                for (int y = pierFoot; y <= tH; y++) {
                    w.set(c[0] + sx * k, y, c[1], Math.floorMod(y - TOP, 12) == 0 ? KMat.gilded() : KMat.pillar());
                    w.set(c[0], y, c[1] + sz * k, Math.floorMod(y - TOP, 12) == 0 ? KMat.gilded() : KMat.pillar());
                    w.set(c[0] + sx * k, y, c[1] + sz * k, Math.floorMod(y - TOP, 12) == 0 ? KMat.gilded() : KMat.pillar());
                }
                w.set(c[0] + sx * k, tH + 1, c[1] + sz * k, KMat.polishedStairs(sx < 0 ? Direction.EAST : Direction.WEST, false));
            }
            for (int lx = 0; lx <= 1; lx++) for (int lz = 0; lz <= 1; lz++) {
                int x = c[0] + sx * lx, z = c[1] + sz * lz;
                for (int y = ridge + 1; y <= ridge + 5; y++) w.set(x, y, z, y == ridge + 5 ? KMat.gilded() : (y == ridge + 3 ? KMat.s(Blocks.STAINED_GLASS.lightBlue()) : KMat.pillar()));
                w.set(x, ridge + 6, z, KMat.roofSlab(false));
            }
            w.set(c[0], ridge + 6, c[1], KMat.roof());
            w.set(c[0], ridge + 7, c[1], KMat.gold());
            w.set(c[0], ridge + 8, c[1], KMat.crystal());
            w.set(c[0], ridge + 9, c[1], KMat.shard());
        }
        // ---- THE DOME: an octagonal shell with gilded ribs ----
        int domeR = 7, domeH = 30;
        for (int k = 0; k <= domeH; k++) {
            // rr falls from 7 to about 0.23 over courses y 166 to 196, so the finial starts at
            // 197.
            double rr = domeR * (1 - k / (double) (domeH + 1));
            for (int x = -domeR - 1; x <= domeR + 1; x++) for (int z = -domeR - 1; z <= domeR + 1; z++) {
                double d = Math.max(Math.abs(x), Math.abs(z)) * 0.85 + Math.min(Math.abs(x), Math.abs(z)) * 0.35;
                if (d > rr || d < rr - 1.3) continue;
                w.set(x, ridge + 2 + k, midZ + z,
                        ((x == 0 || z == 0 || Math.abs(x) == Math.abs(z)) && (k % 3 != 0)) ? KMat.gilded() : KMat.roof());   // ribs
            }
        }
        // windows at the dome's foot on all four sides
        for (Direction dir : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            int lx = dir.getStepX() * 6, lz = midZ + dir.getStepZ() * 6;
            for (int y = ridge + 2; y <= ridge + 5; y++) {
                w.set(lx, y, lz, y == ridge + 5 ? KMat.gilded() : KMat.s(Blocks.STAINED_GLASS.lightBlue()));
                // Swapping stepX and stepZ gives the direction along the face, so the two polished
                // jambs flank each window sideways.
                w.set(lx + dir.getStepZ(), y, lz + dir.getStepX(), KMat.polished());
                w.set(lx - dir.getStepZ(), y, lz - dir.getStepX(), KMat.polished());
            }
            w.set(lx, ridge + 6, lz, KMat.roof());
        }
        // the finial
        for (int y = ridge + domeH + 3; y <= ridge + domeH + 8; y++) w.set(0, y, midZ, y < ridge + domeH + 5 ? KMat.gold() : KMat.crystal());
        w.set(0, ridge + domeH + 9, midZ, KMat.shard());
    }

    // ===================================================================== THE THRONE HALL
    /**
     * Floor-level work on the keep: the carpet down the nave, chandeliers and banners,
     * the stepped dais in the apse with the main throne and a smaller one beside it,
     * two seated folk on them, soul-fire braziers, and folk lining the nave.
     */
    private static void throneHall(Writer w, int H) {
        // ---- the carpet down the nave, edged in yellow ----
        for (int z = KZ1 + 1; z <= KZ0 + 3; ++z) for (int x = -3; x <= 3; ++x) {
            if (!w.in(x, z)) continue;
            int carpet = Math.abs(x) == 3 ? 1 : 0;
            w.set(x, CY + 1, z, KMat.s(carpet == 0 ? Blocks.CARPET.blue() : Blocks.CARPET.yellow()));
        }
        // KZ0 - 4 puts each chandelier mid-bay (bayZ 4): z -116, -124, -132, -140 and -148.
        for (int z = KZ0 - 4; z > KZ1; z -= 8) {
            if (!w.near(0, z, 4)) continue;
            int dropH = CY + 20;
            for (int y = dropH + 1; y < H + 2; y++) w.set(0, y, z, KMat.chain());
            // chandelier ring
            for (int lx = -(2); lx <= (2); lx++) for (int lz = -(2); lz <= (2); lz++) {
                if (Math.abs(lx) + Math.abs(lz) == 0) w.set(0, dropH, z, KMat.crystal());
                else if ((Math.abs(lx) == (2) || Math.abs(lz) == (2)) && ((lx + lz) % 2 == 0)) {
                    w.set(lx, dropH, z + lz, KMat.gilded());
                    w.set(lx, dropH - 1, z + lz, KMat.lantern(true));
                }
            }
            w.set(0, dropH - 1, z, KMat.shard().setValue(DirectionalBlock.FACING, Direction.DOWN));
        }
        // ---- banners and lanterns on the arcade ----
        for (int z = KZ0 - 8; z > KZ1; z -= 8) {
            if (!w.near(0, z, 14)) continue;
            int wym = H - 22;
            for (int y = wym - 2; y <= wym; y++) { w.set(-(NAVE - 1), y, z, KMat.AIR); w.set(NAVE - 1, y, z, KMat.AIR); }
            w.set(-(NAVE - 1), wym, z, KMat.banner(Blocks.WALL_BANNER.blue(), Direction.EAST));
            w.set(NAVE - 1, wym, z, KMat.banner(Blocks.WALL_BANNER.blue(), Direction.WEST));
            w.set(-(NAVE - 1), wym - 4, z, KMat.lantern(false));
            w.set(NAVE - 1, wym - 4, z, KMat.lantern(false));
        }
        // ---- THE THRONE: a dais of steps at the far end, rounded into the apse ----
        int dz0 = KZ1 - NAVE, dz1 = KZ1 + 6;
        if (w.near(0, KZ1 - 4, 14)) {
            for (int s = 0; s < 5; s++) {
                // Step fronts lie at z -144, -146, -148, -150 and -152, with half-widths 10 down
                // to 6. Each step fills back to dz0 = -161, so every step rests on the one below.
                int z = dz1 - 2 * s, rail = 10 - s;            // each step narrower and further back
                for (int x = -rail; x <= rail; x++) {
                    for (int zz = dz0; zz <= z; zz++) {
                        // Inside the apse each step is clipped to a circle about (0, KZ1) of
                        // radius 10.4 - s. The steps shrink from 10.4 to 6.4 and stay within the
                        // apse floor.
                        if (zz < KZ1 && Math.sqrt(x * x + (zz - KZ1) * (zz - KZ1)) > 10.4 - s) continue;   // the rim curve
                        BlockState st;
                        if (zz == z) st = KMat.polishedStairs(Direction.NORTH, false);
                        else if (Math.abs(x) == rail && zz >= KZ1) st = KMat.polishedStairs(x > 0 ? Direction.WEST : Direction.EAST, false);
                        else st = s == 4 ? KMat.s(Blocks.CARPET.blue()) : KMat.polished();
                        // the top step is carpeted over a stone layer
                        if (s == 4 && st == KMat.s(Blocks.CARPET.blue())) {
                            w.set(x, CY + 1 + s, zz, KMat.polished());
                            w.set(x, CY + 2 + s, zz, KMat.s(Blocks.CARPET.blue()));
                        } else {
                            w.set(x, CY + 1 + s, zz, st);
                            if (zz == z - 1 && s < 4) w.set(x, CY + 1 + s, zz, KMat.gilded());   // gilded string behind each riser
                        }
                    }
                }
            }
            // the main throne
            int ty = CY + 6, tz = KZ1 - 3;
            for (int x = -2; x <= 2; x++) {
                w.set(x, ty, tz, Math.abs(x) == 2 ? KMat.gold() : KMat.polishedSlab(false));   // seat
                w.set(x, ty, tz - 1, KMat.gold());
                for (int y = ty + 1; y <= ty + 8 - Math.abs(x); y++) {                         // the stepped backrest
                    w.set(x, y, tz - 1, Math.abs(x) == 2 ? KMat.gold()
                            : (y == ty + 8 - Math.abs(x) ? KMat.crystal() : ((y - ty) % 3 == 0 ? KMat.gilded() : KMat.chiseled())));
                }
            }
            for (int ax : new int[]{-2, 2}) {       // armrests
                w.set(ax, ty + 1, tz, KMat.gold());
                w.set(ax, ty + 2, tz, KMat.crystal());
            }
            // a gold disc with a crystal heart above the backrest
            for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) {
                double d = Math.sqrt(x * x + y * y);
                if (d > 2.4) continue;
                w.set(x, ty + 11 + y, tz - 1, d < 1 ? KMat.crystal() : KMat.gold());
            }
            // a smaller second throne beside it
            int sideX = 5;
            w.set(sideX, ty, tz, KMat.polishedSlab(false));
            w.set(sideX, ty, tz - 1, KMat.gold());
            for (int y = ty + 1; y <= ty + 5; y++) {
                w.set(sideX, y, tz - 1, y == ty + 5 ? KMat.crystal() : ((y - ty) % 2 == 0 ? KMat.gilded() : KMat.chiseled()));
            }
            w.set(sideX - 1, ty, tz, KMat.polishedSlab(false));
            w.set(sideX + 1, ty, tz, KMat.gold());
            w.set(sideX + 1, ty + 1, tz, KMat.crystal());
            if (w.in(0, tz)) {
                KricklesFolk seated = KricklesFolk.make(w.level.getLevel(), (byte) 1, 0, 0.5, ty + 0.5, tz + 0.5, 0f, new BlockPos(0, ty, tz), 0);
                seated.setSeated(true);
                w.add(seated);
            }
            if (w.in(sideX, tz)) {
                KricklesFolk seated = KricklesFolk.make(w.level.getLevel(), (byte) 2, 0, sideX + 0.5, ty + 0.5, tz + 0.5, 0f, new BlockPos(sideX, ty, tz), 0);
                seated.setSeated(true);
                w.add(seated);
            }
            // ---- soul-fire braziers flanking the throne ----
            int bz = KZ1 - 1;
            for (int sx : new int[]{-8, 8}) {
                w.set(sx, CY + 1, bz, KMat.chiseled());
                w.set(sx, CY + 2, bz, KMat.gold());
                // The braziers are written after the dais, so each one replaces the blocks of
                // steps 0 to 2 in its column (x ±8, z -151).
                w.set(sx, CY + 3, bz, KMat.s(Blocks.SOUL_CAMPFIRE).setValue(CampfireBlock.LIT, true));
            }
        }
        // ---- folk lining the nave ----
        for (int z = KZ0 - 6; z > KZ1 + 4; z -= 8) {
            for (int s : new int[]{-1, 1}) {
                // The + 0.5 puts both folk at block centres: 5.5 in column 5 and -4.5 in column
                // -5, mirrored about the axis.
                double qx = s * (NAVE - 6) + 0.5, qz = z + 0.5;
                if (!w.in((int) Math.floor(qx), (int) Math.floor(qz))) continue;
                w.add(KricklesFolk.make(w.level.getLevel(), (byte) 3, z & 1, qx, CY + 1, qz, s > 0 ? 90f : -90f, new BlockPos((int) Math.floor(qx), CY + 1, (int) Math.floor(qz)), 0));
            }
        }
    }

    // ===================================================================== THE WINGS
    /**
     * Two long halls flanking the court under hipped roofs: the east wing holds the
     * feast hall and the west wing the royal quarters. Each has a doorway in its inner
     * wall and crystals along its ridge.
     */
    private static void wings(Writer w) {
        for (int wx : new int[]{-1, 1}) {
            // The inner walls are at x ±32 and the outer at ±54, over z -130 to -90. mnx and mxx
            // sort the pair so the loops run the same way for both wings.
            int ox0 = wx * (NAVE + 21), ox1 = wx * (AISLE + 35), z0 = CZ - 18, z1 = CZ + 22;
            int mnx = Math.min(ox0, ox1), mxx = Math.max(ox0, ox1);
            if (!w.near((mnx + mxx) / 2.0, (z0 + z1) / 2.0, 30)) continue;
            int roofY = CY + 3 * 6;
            for (int x = mnx; x <= mxx; x++) for (int z = z0; z <= z1; z++) {
                if (!w.in(x, z)) continue;
                boolean edg = x == mnx || x == mxx || z == z1 || z == z0;
                boolean post = (x == mnx || x == mxx) && (z == z1 || z == z0);
                w.set(x, CY, z, edg ? KMat.bricks() : ((x + z) & 1) == 0 ? KMat.polished() : KMat.chiseled());
                for (int y = CY + 1; y <= roofY; y++) {
                    if (!edg) { w.set(x, y, z, (y - CY) % 6 == 0 && y < roofY ? KMat.planks() : KMat.AIR); continue; }
                    int lvl = (y - CY) % 6;
                    int bay = ((x == mnx || x == mxx) ? Math.floorMod(z, 5) : Math.floorMod(x, 5));
                    boolean mullion = lvl >= 2 && lvl <= 4 && bay == 2;             // window panes
                    w.set(x, y, z, post ? KMat.pillar()
                            : (lvl == 0 ? KMat.gilded()                              // string courses
                                : (mullion ? KMat.pane((x == mnx || x == mxx) ? Direction.Axis.Z : Direction.Axis.X)
                                    : KMat.bricks())));
                }
            }
            // hipped roof: stairs ring by ring, slabs along the last ridge line
            int k = 0;
            while (true) {
                // For the east wing the outline is x 31 to 55 and z -131 to -89. The rings close
                // at k 12, which leaves a one-wide ridge at x 43, z -119 to -101, y 129.
                int xa = mnx - 1 + k, xb = mxx + 1 - k, za = z0 - 1 + k, zb = z1 + 1 - k;
                if (xa > xb || za > zb) break;
                for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++) {
                    if (!w.in(x, z) || (x != xa && x != xb && z != za && z != zb)) continue;
                    Direction d = x == xa ? Direction.EAST : (x == xb ? Direction.WEST : (z == za ? Direction.SOUTH : Direction.NORTH));
                    // A ring at most two blocks across in either direction is laid as slabs. On
                    // these walls only the last ring qualifies.
                    w.set(x, roofY + 1 + k, z, xb - xa > 1 && zb - za > 1 ? KMat.roofStairs(d) : KMat.roofSlab(false));
                }
                k++;
            }
            // crystals along the ridge
            for (int z = z0 + 11; z <= z1 - 11; z += 8) w.set((mnx + mxx) / 2, roofY + 14, z, KMat.crystal());
            // a doorway in the inner wall
            int doorZ = CZ + 12;
            // ox0 is the wall facing the court, so the opening, three wide and four high, is at z
            // -101 to -99.
            for (int z = doorZ - 1; z <= doorZ + 1; z++) for (int y = CY + 1; y <= CY + 4; y++) w.set(ox0, y, z, KMat.AIR);
            w.set(ox0, CY + 5, doorZ, KMat.chiseled());
            if (wx > 0) feastHall(w, mnx, mxx, z1, z0);
            else royalQuarters(w, mnx, mxx, z1, z0);
        }
    }

    /** EAST: the feast hall — a long table set with cakes and candles, a hearth, chandeliers, banners and seated guests. */
    private static void feastHall(Writer w, int mnx, int mxx, int z1, int z0) {
        int hallMidX = (mnx + mxx) / 2;
        // The table runs z -127 to -93. Chairs go on even rows, cakes where z mod 6 is 1 and
        // candles where it is 4, so a cake and a candle never share a cell.
        for (int z = z0 + 3; z <= z1 - 3; z++) {
            for (int x = hallMidX - 1; x <= hallMidX + 1; x++) w.set(x, CY + 1, z, KMat.woodSlab(true));
            if (Math.floorMod(z, 2) == 0) { w.set(hallMidX - 2, CY + 1, z, KMat.woodStairs(Direction.WEST, false)); w.set(hallMidX + 2, CY + 1, z, KMat.woodStairs(Direction.EAST, false)); }
            if (Math.floorMod(z, 6) == 1) w.set(hallMidX, CY + 2, z, KMat.s(Blocks.CAKE));
            if (Math.floorMod(z, 6) == 4) w.set(hallMidX, CY + 2, z, KMat.s(Blocks.DYED_CANDLE.yellow()).setValue(CandleBlock.CANDLES, 4).setValue(CandleBlock.LIT, true));
        }
        w.set(hallMidX, CY + 1, z0 + 2, KMat.polishedStairs(Direction.NORTH, false));   // the seat at the table head
        w.set(hallMidX, CY + 2, z0 + 1, KMat.gold());
        // The chandeliers at z -124, -116, -108 and -100 hang just below the plank floor at CY +
        // 6.
        for (int z = z0 + 6; z <= z1 - 6; z += 8) {
            for (int y = CY + 4; y < CY + 6; y++) w.set(hallMidX, y, z, KMat.chain());
            w.set(hallMidX, CY + 4, z, KMat.crystal());
            w.set(hallMidX - 1, CY + 4, z, KMat.lantern(true));
            w.set(hallMidX + 1, CY + 4, z, KMat.lantern(true));
        }
        for (int x = hallMidX - 2; x <= hallMidX + 2; x++) for (int y = CY + 1; y <= CY + 4; y++)
            w.set(x, y, z1 - 1, y == CY + 4 || Math.abs(x - hallMidX) == 2 ? KMat.chiseled() : KMat.AIR);   // the great hearth
        w.set(hallMidX, CY + 1, z1 - 1, KMat.s(Blocks.CAMPFIRE).setValue(CampfireBlock.LIT, true));
        for (int z = z0 + 3; z <= z1 - 3; z += 4) {
            w.set(mnx + 1, CY + 4, z, KMat.banner(Blocks.WALL_BANNER.yellow(), Direction.EAST));
            w.set(mxx - 1, CY + 4, z, KMat.banner(Blocks.WALL_BANNER.yellow(), Direction.WEST));
        }
        for (int i = 0; i < 6; i++) {
            int z = z0 + 6 + i * 5;
            // Guests alternate at hallMidX - 2.5 and + 3.5, which is columns 40 and 46 in the east
            // wing, one block beyond the chairs at 41 and 45. Their z runs from -124 to -99 in
            // steps of five.
            double px = hallMidX + ((i % 2 == 0) ? -2.5 : 3.5);
            if (!w.in((int) Math.floor(px), z)) continue;
            KricklesFolk g = KricklesFolk.make(w.level.getLevel(), (byte) 0, i % 5, px, CY + 1, z + 0.5, (i % 2 == 0) ? -90f : 90f, new BlockPos((int) Math.floor(px), CY + 1, z), 0);
            g.setSeated(true);
            w.add(g);
        }
    }

    /** WEST: the royal quarters — a canopied double bed, an alchemist's bench, carpet, a row of beds along the south wall, lanterns and a bookshelf corner. */
    private static void royalQuarters(Writer w, int mnx, int mxx, int z1, int z0) {
        int hallMidX = (mnx + mxx) / 2;
        // The partition at z CZ splits the wing into the bedchamber to the north (-130 to -112)
        // and the bed row to the south. Its doorway spans x -44 to -42 and is three blocks high.
        for (int x = mnx + 1; x < mxx; x++) for (int y = CY + 1; y <= CY + 5; y++)
            w.set(x, y, CZ, Math.abs(x - hallMidX) <= 1 && y <= CY + 3 ? KMat.AIR : KMat.bricks());   // partition wall with a doorway
        { // a double bed, heads to the north
            for (int i = 0; i <= 1; i++) {
                int bx = hallMidX + i;
                w.set(bx, CY + 1, z0 + 2, KMat.s(Blocks.BLUE_BED).setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD));
                w.set(bx, CY + 1, z0 + 3, KMat.s(Blocks.BLUE_BED).setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.FOOT));
            }
            // four bed posts
            for (int cx : new int[]{hallMidX - 1, hallMidX + 2}) for (int cz : new int[]{z0 + 1, z0 + 4})
                for (int y = CY + 1; y <= CY + 4; y++) w.set(cx, y, cz, KMat.fence());
            for (int x = hallMidX - 1; x <= hallMidX + 2; x++) for (int z = z0 + 1; z <= z0 + 4; z++)
                w.set(x, CY + 5, z, KMat.s(Blocks.WOOL.blue()));                               // the canopy
            w.set(hallMidX + 4, CY + 1, z0 + 2, KMat.polished()); w.set(hallMidX + 4, CY + 2, z0 + 2, KMat.s(Blocks.BREWING_STAND));   // the alchemist's bench
            w.set(hallMidX + 5, CY + 1, z0 + 2, KMat.polished());
            w.set(hallMidX + 5, CY + 2, z0 + 2, KMat.s(Blocks.DYED_CANDLE.white()).setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
            w.set(hallMidX + 4, CY + 1, z0 + 3, KMat.s(Blocks.WATER_CAULDRON));
        }
        // purple carpet over the free floor of the bedchamber
        for (int x = mnx + 2; x <= mxx - 2; ++x) {
            for (int z = z0 + 6; z <= CZ - 2; ++z) {
                if (!w.in(x, z) || !w.get(x, CY + 1, z).isAir()) continue;
                w.set(x, CY + 1, z, KMat.s(Blocks.CARPET.purple()));
            }
        }
        Block[] cloth = {Blocks.LIGHT_BLUE_BED, Blocks.WHITE_BED, Blocks.YELLOW_BED};   // beds head to the south wall
        int bedIdx = 0;
        for (int z = CZ + 4; z >= CZ + 2; z -= 2) bedIdx++;
        for (int x = mnx + 2; x <= mxx - 2; x += 4) {
            // floorMod keeps the index in 0 to 2 for negative x: x -52, -48 and -44 give 2, 0 and
            // 1 (yellow, light blue, white).
            Block wl = cloth[Math.floorMod(x, cloth.length)];
            w.set(x, CY + 1, z1 - 1, KMat.s(wl).setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.HEAD));
            w.set(x, CY + 1, z1 - 2, KMat.s(wl).setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.FOOT));
            w.set(x + 1, CY + 1, z1 - 1, KMat.lantern(false));
        }
        // Testing CY + 4 keeps lanterns off the bed posts. The grid point (-41, -129) is a fence
        // post, so it gets no lantern.
        for (int x = mnx + 1; x < mxx; x += 6)                         // ceiling lanterns
            for (int z = z0 + 1; z < z1; z += 10) if (w.in(x, z) && w.get(x, CY + 4, z).isAir()) w.set(x, CY + 5, z, KMat.lantern(true));
        // BOOKSHELF alcove (a library corner)
        for (int z = CZ - 8; z <= CZ - 2; z++) for (int y = CY + 1; y <= CY + 3; y++) w.set(mnx + 1, y, z, KMat.s(Blocks.BOOKSHELF));
    }

    // ===================================================================== BACK TOWERS (close the fortress behind the keep)
    /** Two tall round towers behind the keep, one to each side, with gargoyles below the spire. */
    private static void backTowers(Writer w) {
        for (int side : new int[]{-1, 1}) {
            // top = CY + 52 = 150. The gargoyles at 144 sit six below the top course, one block
            // outside the radius-6 drum.
            int tx = side * (AISLE + 27), tz = KZ1 + 4, H = CY + 52, R = 6;
            roundTower(w, tx, tz, CY, R, 52, true, 18);
            if (w.near(tx, tz, 9)) {
                // gargoyles facing outward and to the north
                gargoyle(w, tx + side * (R + 1), H - 6, tz, side > 0 ? Direction.EAST : Direction.WEST);
                gargoyle(w, tx, H - 6, tz - (R + 1), Direction.NORTH);
            }
        }
    }
}
