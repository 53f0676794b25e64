/*
 * Builds the outer city of Sivaros into an SPlan. It levels a round plateau into the host terrain,
 * paves avenues, rings and radials, raises the outer wall with its towers and gates, then places
 * landmarks, houses, greenery and lamps. Waypoints for inhabitants are added along the way. Two
 * static fields are shared between calls: the street grid, filled by paving and read when houses
 * choose which way to face, and the tree counter used by greenery; reset clears both. The order of
 * calls matters: SivarosKingdom.free and use decide which later pieces still fit, and roads,
 * houses and greenery only build on ground that earlier steps left unclaimed.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.world.NeptuneGenerator;
import com.torrolor.saga.steam.SteamCity;

import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sivaros's outer city: the levelled plateau, avenues and ring roads, the outer wall with its towers and gates,
 * the landmarks (meydan, observatory, citadel, temple, park, windmills), the houses and the greenery.
 *
 * Inhabitants are placed through named waypoints ({@code house}, {@code door}, {@code merchant}, {@code guard}).
 */
final class SivarosCity {

    /**
     * Static-only holder; every member is static and no instance is ever made.
     */
    private SivarosCity() {}

    /**
     * OUTER is the wall radius where towers and gates are placed, so the main gate sits at z =
     * round(150) = 150. INSIDE + 1 = 147.5 is the radius inside which level fills solid rock down
     * to y 65. LEVEL is the radius of the walkable disc used by outside.
     */
    static final double OUTER = 150, INSIDE = 146.5, LEVEL = 158;

    /** Half the side of the square the city is planned over. */
    private static final int BOX = 214;

    /** The street network — cells that were paved as streets. */
    private static final boolean[][] street = new boolean[BOX * 2 + 1][BOX * 2 + 1];
    /**
     * Number of trees greenery has placed since the last reset, capped there at 260.
     */
    private static int trees;
    /**
     * Width of the ring over which level eases the plateau down to host ground; cells farther
     * outside than this are left alone.
     */
    static final double BLEND = 22;
    /**
     * Half-width of the meydan in x: it spans x -36..36.
     */
    static final int MX = 36;
    /**
     * The meydan's two z bounds: it spans z 84..126, so its centre row is (84 + 126) / 2 = 105.
     */
    static final int MZA = 84;
    static final int MZB = 126;

    /** Clears the street map and tree count before a fresh plan. */
    static void reset() {
        // Clears every row of the shared street grid so that isStreet and facing see no streets
        // from an earlier plan.
        for (boolean[] row : street) Arrays.fill(row, false);
        trees = 0;
    }

    /**
     * Horizontal distance from the city centre at the origin; most circular shapes below are built
     * by testing it against a radius.
     */
    static double r(double x, double z) { return Math.sqrt(x * x + z * z); }

    /** The causeway strip south of the plateau. */
    static boolean approach(int x, int z) { return Math.abs(x) <= 20 && z >= 140 && z <= 194; }

    /** Distance outside the walkable plateau (the disc plus the causeway strip); 0 inside it. */
    static double outside(int x, int z) {
        // Distance past the disc edge, clamped to 0 inside; for example (0, 200) gives 200 - 158 =
        // 42.
        double rad = Math.max(0, r(x, z) - LEVEL);
        // Per-axis distance outside the causeway rectangle x -20..20, z 140..194; each term is 0
        // when that coordinate lies within the strip.
        double spur = Math.max(0, Math.abs(x) - 20), south = Math.max(0, Math.max(140 - z, z - 194));
        // Taking the smaller distance treats the disc and the strip as one shape; for (0, 200),
        // spur 0 and south 6 give sqrt(0 + 36) = 6, less than the disc's 42, so the result is 6.
        return Math.min(rad, Math.sqrt(spur * spur + south * south));
    }

    /**
     * Bounds of the street grid: BOX 214 each way, 429 cells a side.
     */
    private static boolean in(int x, int z) { return x >= -BOX && x <= BOX && z >= -BOX && z <= BOX; }

    /**
     * Shifts world coordinates by BOX into array indices; anything outside the box is never a
     * street.
     */
    static boolean isStreet(int x, int z) { return in(x, z) && street[x + BOX][z + BOX]; }

    /**
     * A single cell counts as free only if it is inside the grid and SivarosKingdom.free accepts
     * the one-cell rectangle.
     */
    private static boolean freeCell(int x, int z) { return in(x, z) && SivarosKingdom.free(x, z, x, z); }

    /** Lays one paving cell and claims it. */
    static void paveCell(SPlan plan, int x, int z, BlockState block) {
        // Cells outside the grid are dropped without paving, flagging or claiming.
        if (!in(x, z)) return;
        // Streets lie at y 73, the plateau surface level.
        plan.set(x, 73, z, block);
        // Flags the cell as street so that facing can turn house doors toward it.
        street[x + BOX][z + BOX] = true;
        // Claims the cell so that later roads, houses and greenery skip it.
        SivarosKingdom.use(x, z, x, z);
    }

    /** Persistent leaves, so they never decay. */
    static BlockState leaves(Block log) {
        // Leaves built with PERSISTENT true, shared by all the tree builders below.
        return log.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    }

    // ====================================================================================== //
    //  Massing
    // ====================================================================================== //

    /**
     * Levels the plateau: a flat surface at y 73 inside, easing down to the host terrain over the blend ring,
     * with rock filled in underneath and the air above cleared.
     */
    static void level(SPlan plan) {
        // Walks every cell of the planning square; outside distances decide how much each column
        // is changed.
        for (int x = -BOX; x <= BOX; x++) {
            for (int z = -BOX; z <= BOX; z++) {
                double rad = r(x, z);
                double out = outside(x, z);
                // Cells at or beyond BLEND (22) outside the plateau keep the host terrain.
                if (out >= BLEND) continue; // untouched host terrain
                // Host ground height at this column, used both to blend the surface and to limit
                // how deep rock is filled.
                int host = NeptuneGenerator.height(x, z);
                // surface: the plateau level, descending to the host's own ground over the blend ring
                double t = out / BLEND;
                // Smoothstep 3t² − 2t³ flattens both ends of the blend. For out 11, t is 0.5 and
                // stays 0.5; with host 60 the surface is round(73 − 6.5) = 67. At out 0 the
                // surface is exactly 73.
                t = t * t * (3 - 2 * t);
                int surface = (int) Math.round(73 + (host - 73) * t);
                // The core within radius 72 is cleared up to y 97; farther out clearing reaches at
                // least 26 above host ground, so tall host terrain near the wall is cut away.
                int top = rad < 72 ? 97 : Math.max(97, host + 26);
                // Clear range as {x, z, first y, last y}, from just above the new surface to top.
                plan.clear.add(new long[] {x, z, surface + 1, top});
                // Plateau cells inside the wall ring, off the causeway, get a solid rock core;
                // every other blended cell gets a thin skirt instead.
                if (rad < INSIDE + 1 && !approach(x, z) && out <= 0) {
                    // inside the wall: solid rock under the plateau
                    for (int y = Math.max(host + 1, 65); y <= 71; y++) plan.set(x, y, z, SPlan.rock());
                } else {
                    // Skirt of rock at most 8 deep under the surface, and never lower than host +
                    // 1, so it never rebuilds host ground.
                    for (int y = Math.max(host + 1, surface - 8); y <= surface - 1; y++) plan.set(x, y, z, SPlan.rock());
                    // The frost surface block is placed only where the column actually changed or
                    // the cell is inside the plateau; untouched host ground keeps its own top
                    // block.
                    if (host != surface || out <= 0) plan.set(x, surface, z, SPlan.frost());
                }
            }
        }
    }

    // ====================================================================================== //
    //  Streets: the avenues
    // ====================================================================================== //

    static void avenues(SPlan plan) {
        // the avenue to the main gate, with a green strip down its middle
        for (int z = 62; z <= 160; z++) for (int x = -7; x <= 7; x++) {
            // Cells within radius 61 of the centre are left unpaved by this avenue.
            if (r(x, z) < 61) continue;
            BlockState block;
            // Centre strip |x| ≤ 1 is grass up to z 146 and brick after that, so the strip stops
            // before the gate square and the gate.
            if (Math.abs(x) <= 1) block = z > 146 ? SPlan.rockBricks() : SPlan.s(Blocks.GRASS_BLOCK);
            else if (Math.abs(x) == 2 || Math.abs(x) == 7) block = SPlan.rockBricks();
            else block = Math.floorMod(x * 7 + z, 9) == 0 ? SPlan.cbr() : SivarosKingdom.paving(x, z);
            // Paved through paveCell, so each cell is claimed and flagged, and later roads pass
            // over it.
            paveCell(plan, x, z, block);
        }
        // the road out of the main gate along the causeway
        for (int z = 161; z <= 192; z++) for (int x = -5; x <= 5; x++) paveCell(plan, x, z, Math.abs(x) == 5 ? SPlan.rockBricks() : SivarosKingdom.paving(x, z));
        // round square at the end of the causeway
        for (int x = -14; x <= 14; x++) for (int z = 166; z <= 190; z++) {
            // Distance from the square's centre at (0, 178), the midpoint of z 166..190.
            double rr = r(x, z - (166 + 190) / 2.0);
            // Only cells within radius 12.5 belong to the round square.
            if (rr > 12.5) continue;
            // rings of grooved brick
            paveCell(plan, x, z, rr > 11.5 ? SPlan.rockBricks() : Math.floorMod((int) Math.floor(rr), 3) == 0 ? SPlan.cbr() : SPlan.oldBricks());
        }
        // the cross avenue to the side gates
        for (int x = -156; x <= 156; x++) for (int z = 11; z <= 15; z++) {
            // The cross avenue starts at |x| 54, leaving the middle of the city unpaved on this
            // line.
            if (Math.abs(x) < 54) continue;
            // Stops at radius 153, just past the outer face of the wall, so the road runs through
            // the side gates.
            if (r(x, z) > 153) continue;
            // Rows z 11 and z 15 are brick kerbs around three paved lanes.
            paveCell(plan, x, z, z == 11 || z == 15 ? SPlan.rockBricks() : SivarosKingdom.paving(x, z));
        }
        // square inside the main gate
        for (int x = -16; x <= 16; x++) for (int z = 127; z <= 141; z++) {
            // The square's outer columns and its inner row z 127 are drawn in brick; the side
            // toward the gate is not.
            boolean accent = Math.abs(x) == 16 || z == 127;
            paveCell(plan, x, z, accent ? SPlan.rockBricks()
                    : Math.floorMod(x + z, 5) == 0 ? SPlan.cbr() : SivarosKingdom.paving(x, z));
        }
        // the narrow avenue to the -Z gate
        for (int z = -156; z <= -63; z++) for (int x = -3; x <= 3; x++) {
            // The -Z avenue likewise ends at radius 153, past the wall.
            if (r(x, z) > 153) continue;
            // Columns |x| = 3 are kerbs around a five-cell lane.
            paveCell(plan, x, z, Math.abs(x) == 3 ? SPlan.rockBricks() : SivarosKingdom.paving(x, z));
        }
    }

    // ====================================================================================== //
    //  Ring roads and radials
    // ====================================================================================== //

    /** Four ring roads and four diagonal radials, laid only on cells nothing else has claimed. */
    static void roads(SPlan plan) {
        // Full pass over the grid; the ring bands are picked by radius.
        for (int x = -BOX; x <= BOX; x++) for (int z = -BOX; z <= BOX; z++) {
            double rad = r(x, z);
            // Four bands 3.5 to 4.5 blocks wide; for example (0, 100) has radius 100 and falls in
            // the second ring.
            boolean ring = (rad >= 63 && rad < 66.5)      // first ring
                    || (rad >= 98 && rad < 102)           // second ring
                    || (rad >= 126 && rad < 130)          // third ring
                    || (rad >= 141.5 && rad < 146);       // outer boulevard
            // Only unclaimed cells are paved, so where a ring meets an avenue the avenue's paving
            // stays.
            if (ring && freeCell(x, z)) paveCell(plan, x, z, SivarosKingdom.paving(x, z));
        }
        // diagonal radials between the avenues
        for (int a : new int[] {45, 135, 225, 315}) {
            double ang = Math.toRadians(a);
            // Stepping half a block along the ray leaves no gaps on the diagonal; it runs from
            // just past the first ring to the outer boulevard.
            for (double rad = 66; rad <= 142; rad += 0.5) {
                int px = (int) Math.round(Math.cos(ang) * rad), pz = (int) Math.round(Math.sin(ang) * rad);
                // The offsets with dx² + dz² ≤ 5 form 21 cells (a 5×5 square minus its corners),
                // painting a road about five wide; cells already claimed are skipped.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) if (dx * dx + dz * dz <= 5 && freeCell(px + dx, pz + dz)) paveCell(plan, px + dx, pz + dz, SivarosKingdom.paving(px + dx, pz + dz));
            }
        }
    }

    // ====================================================================================== //
    //  Walls, gates, towers
    // ====================================================================================== //

    /** The outer wall ring with its towers, the main gate and three side gates. */
    static void outerWall(SPlan plan) {
        // The wall walk level; the inner face is capped here and the outer face rises two more for
        // the parapet.
        final int top = 91;
        for (int x = -155; x <= 155; x++) for (int z = -155; z <= 155; z++) {
            double rad = r(x, z);
            // The wall is the band 148.5 ≤ r < 152.2, about four blocks thick.
            if (rad < 148.5 || rad >= 152.2) continue;
            // gateAt only looks at x and z, so it is meaningful only because it is called for
            // cells of the wall band.
            int gate = gateAt(x, z);
            // The main gate opening reaches y 86, the side gates y 82.
            int archTop = gate == 1 ? 86 : 82;
            // Footings start two blocks under the lower of host ground and the plateau, so the
            // wall never floats above low terrain.
            int head = Math.min(NeptuneGenerator.height(x, z), 73) - 2;
            // The outermost part of the band (r ≥ 151.2) is the outer face, which gets string
            // courses and the parapet.
            boolean outer = rad >= 151.2;
            for (int y = head; y <= top; y++) {
                // Cells in a gate between y 74 and the arch top are set to air and skip every
                // decoration below.
                if (gate > 0 && y >= 74 && y <= archTop) { plan.set(x, y, z, SPlan.AIR); continue; }
                BlockState blk = SPlan.old(x, y, z);
                // string courses on the outer face
                if (outer && (y == 77 || y == top - 2)) blk = Math.floorMod(x * 3 + z, 5) == 0 ? SPlan.engraved() : SPlan.rough();
                // A rough base course at y 74 runs along plain wall only.
                if (y == 74 && gate == 0) blk = SPlan.rough();
                // The row just above the gate opening is a brick lintel.
                if (gate > 0 && y == archTop + 1) blk = SPlan.oldBricks(); // arch lintel
                plan.set(x, y, z, blk);
            }
            // Gate floors get a brick threshold at street level.
            if (gate > 0) plan.set(x, 73, z, SPlan.oldBricks()); // threshold
            // The inner face ends flat at y 91 with brick.
            if (!outer) plan.set(x, top, z, SPlan.oldBricks());
            else {
                // parapet with crenellations and loopholes
                plan.set(x, top + 1, z, SPlan.old(x, top + 1, z));
                // Angle of the cell around the centre; multiplied by OUTER (150) it becomes arc
                // length along the wall.
                double ang = Math.atan2(z, x);
                // Arc length / 2 splits the wall into two-block runs; every other run gets a
                // merlon at y 93.
                if (Math.floorMod((int) Math.floor(ang * OUTER / 2), 2) == 0) plan.set(x, top + 2, z, SPlan.oldBricks());
                // Arc length / 3 gives three-block runs; every fourth one on plain wall has
                // loopholes cut at y 81, 82, 86 and 87.
                if (gate == 0 && Math.floorMod((int) Math.floor(ang * OUTER / 3), 4) == 0)
                    for (int y : new int[] {81, 82, 86, 87}) plan.set(x, y, z, SPlan.AIR); // loopholes
            }
        }
        // towers every 15°, skipping the four axes where the gates are
        for (int k = 0; k < 24; k++) {
            // 24 steps of 15° cover the full circle.
            int deg = k * 15;
            // Skips 0°, 90°, 180° and 270°, where the gates are, leaving 20 towers.
            if (deg % 90 == 0) continue;
            double ang = Math.toRadians(deg);
            // Tower centre on the wall line; at 15°, cos·150 = 144.9 and sin·150 = 38.8 round to
            // (145, 39).
            int tx = (int) Math.round(Math.cos(ang) * OUTER), tz = (int) Math.round(Math.sin(ang) * OUTER);
            outerTower(plan, tx, tz, 5.5, 100, true);
        }
        // The gates are built after the plain wall and its towers.
        mainGate(plan);
        sideGate(plan, 0, -1);
        sideGate(plan, 1, 0);
        sideGate(plan, -1, 0);
    }

    /** Gate kind at a wall cell: {@code 1} main gate, {@code 2} side gate, {@code 0} plain wall. */
    private static int gateAt(int x, int z) {
        // The main gate is the +z crossing, |x| ≤ 4, nine cells wide.
        if (z > 0 && Math.abs(x) <= 4) return 1;
        // The -Z gate, seven cells wide.
        if (z < 0 && Math.abs(x) <= 3) return 2;
        // The two side gates sit where the wall meets rows z 10..16; |x| > 100 keeps this to the
        // east and west crossings.
        if (Math.abs(z - 13) <= 3 && Math.abs(x) > 100) return 2;
        return 0;
    }

    /**
     * A round tower with wooden floors, a ladder, a door toward the centre and a walk cut through it at the wall
     * top; when {@code open} it gets a conical roof with a banner.
     */
    static void outerTower(SPlan plan, int ox, int oz, double rad, int top, boolean open) {
        // Square half-extent scanned for the disc; for rad 5.5 it is 7.
        int span = (int) Math.ceil(rad) + 1;
        // Angle pointing from the tower back toward the origin.
        double side = Math.atan2(-oz, -ox); // facing the city centre
        // ladder shaft on the far side of the tower
        int mx = (int) Math.round(Math.cos(side + Math.PI) * (rad - 1.6));
        int mz = (int) Math.round(Math.sin(side + Math.PI) * (rad - 1.6));
        for (int dx = -span; dx <= span; dx++) for (int dz = -span; dz <= span; dz++) {
            double rr = r(dx, dz);
            if (rr > rad) continue;
            int x = ox + dx, z = oz + dz;
            int head = Math.min(NeptuneGenerator.height(x, z), 73) - 2;
            // Cells in the outer 1.3 of the radius form the shell.
            boolean wall = rr > rad - 1.3;
            double ang = Math.atan2(dz, dx);
            for (int y = head; y <= top; y++) {
                // Inside the tower above street level: a spruce floor every 7 blocks (y 80, 87, 94
                // ...) with a gap at the ladder column, otherwise air.
                if (!wall && y > 73 && y < top) {
                    plan.set(x, y, z, (y - 73) % 7 == 0 && !(dx == mx && dz == mz) ? SPlan.s(Blocks.SPRUCE_PLANKS) : SPlan.AIR);
                } else {
                    // The shell has an engraved band at y 92 and rough stone at and below y 74.
                    BlockState blk = y == 92 && wall ? SPlan.engraved() : (y <= 74 ? SPlan.rough() : SPlan.old(x, y, z));
                    // arrow slits, one per floor
                    if (wall && (y - 73) % 7 == 4 && y < top - 1 && Math.abs(Math.sin(ang * 2)) < 0.14) blk = SPlan.AIR;
                    plan.set(x, y, z, blk);
                }
            }
            // Parapet merlons alternate by rounded arc length around the rim.
            if (wall && Math.floorMod((int) Math.round(ang * rad), 2) == 0) plan.set(x, top + 1, z, SPlan.old(x, top + 1, z)); // parapet
            // The roof slab at y top covers the interior, except over the ladder column.
            if (!wall) plan.set(x, top, z, (dx == mx && dz == mz) ? SPlan.AIR : SPlan.oldBricks()); // roof, hole for the ladder
        }
        // The ladder climbs from street level to just under the roof and faces toward the centre
        // of the tower.
        for (int y = 74; y < top; y++) plan.set(ox + mx, y, oz + mz, SPlan.ladder(dirTo(-mx, -mz)));
        // wall walk passing through the tower at y 92..93
        double tx = -Math.sin(side), tz = Math.cos(side);
        // Both directions along the wall, from just inside the shell to just outside it, so the
        // walk cuts through the shell on each side.
        for (int s : new int[] {-1, 1}) for (double a = rad - 1.6; a <= rad + 0.4; a += 0.5) {
            int ax = ox + (int) Math.round(tx * s * a), az = oz + (int) Math.round(tz * s * a);
            for (int y = 92; y <= 93; y++) {
                plan.set(ax, y, az, SPlan.AIR);
                // A second column one step toward the centre makes the walk two deep.
                plan.set(ax + (int) Math.round(Math.cos(side)), y, az + (int) Math.round(Math.sin(side)), SPlan.AIR); // 2-deep walk
            }
        }
        // doorway toward the centre at ground level
        int dx = (int) Math.round(Math.cos(side) * (rad - 0.5)), dz = (int) Math.round(Math.sin(side) * (rad - 0.5));
        plan.set(ox + dx, 74, oz + dz, SPlan.AIR);
        plan.set(ox + dx, 75, oz + dz, SPlan.AIR);
        // dirTo(dx, dz) points outward from the tower, so the opposite direction is passed for the
        // door.
        plan.door(ox + dx, 74, oz + dz, Blocks.SPRUCE_DOOR, dirTo(dx, dz).getOpposite(), false);
        if (open) {
            // conical roof built from shrinking rings
            double con = rad + 0.7;
            int y0 = top + 2;
            while (con > 0.4) {
                int r2 = (int) Math.ceil(con);
                for (int dx2 = -r2; dx2 <= r2; dx2++) for (int dz2 = -r2; dz2 <= r2; dz2++) {
                    double d = r(dx2, dz2);
                    // Each ring is 1.25 thick, so the layers overlap and leave no holes.
                    if (d <= con && d > con - 1.25) plan.set(ox + dx2, y0, oz + dz2, SPlan.s(Blocks.DEEPSLATE_TILES));
                }
                con -= 0.85;
                y0++;
            }
            // y0 has moved one past the last ring, so the cap tile, fence and banner stack above
            // the cone.
            plan.set(ox, y0, oz, SPlan.s(Blocks.DEEPSLATE_TILES));
            plan.set(ox, y0 + 1, oz, Blocks.DARK_OAK_FENCE.defaultBlockState());
            // banner facing away from the centre
            int r = (int) Math.round(-side / (Math.PI / 8)); r = Math.floorMod(r + 4, 16);
            plan.set(ox, y0 + 2, oz, Blocks.BLUE_BANNER.defaultBlockState().setValue(BannerBlock.ROTATION, r));
        }
        // Claims the whole square around the tower, including the cells outside the disc.
        SivarosKingdom.use(ox - span, oz - span, ox + span, oz + span);
    }

    /** Horizontal direction along the dominant axis of an offset. */
    private static Direction dirTo(int dx, int dz) {
        // Larger magnitude wins and ties go to the x axis, so (2, −2) gives EAST.
        return Math.abs(dx) >= Math.abs(dz) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
    }

    private static void mainGate(SPlan plan) {
        // twin towers with the gate passage between them
        int gz = (int) Math.round(OUTER);
        // Two large towers, radius 8 and top 105, at x ±13.
        for (int tx : new int[] {-13, 13}) outerTower(plan, tx, gz, 8, 105, true);
        // the passage itself
        for (int x = -6; x <= 6; x++) for (int z = gz - 6; z <= gz + 6; z++) {
            boolean passage = Math.abs(x) <= 4;
            for (int y = 73; y <= 99; y++) {
                // The passage is open up to y 83; above that a cell stays open while y − 83 does
                // not exceed SivarosPalace.arch(x, 4, 3.4), and the opening goes no higher than y
                // 86.
                if (passage && y >= 74 && y <= 86 && (y <= 83 || (y - 83) <= SivarosPalace.arch(x, 4, 3.4))) {
                    plan.set(x, y, z, SPlan.AIR);
                    continue;
                }
                // The floor row is rock brick in the passage and old brick under the side piers.
                BlockState blk = y == 73 ? (passage ? SPlan.rockBricks() : SPlan.oldBricks()) : SPlan.old(x, y, z);
                // An engraved band at y 93 on both faces.
                if (y == 93 && (z == gz + 6 || z == gz - 6)) blk = SPlan.engraved();
                plan.set(x, y, z, blk);
            }
            // crenellations for the walk over the passage
            if (Math.floorMod(x + z, 2) == 0) plan.set(x, 100, z, SPlan.oldBricks());
        }
        // corbels on both faces, crenellated on the outer one
        for (int x = -6; x <= 6; x++) {
            // Upside-down stairs on both faces at y 96 make corbels; only the outer face at gz + 7
            // gets merlons above them.
            plan.set(x, 96, gz + 7, SPlan.oldStairs(Direction.NORTH, true));
            if (Math.floorMod(x, 2) == 0) plan.set(x, 97, gz + 7, SPlan.oldBricks());
            plan.set(x, 96, gz - 7, SPlan.oldStairs(Direction.SOUTH, true));
        }
        // portcullis bars in the arch
        for (int x = -4; x <= 4; x++) for (int y = 84; y <= 86; y++) {
            if ((y - 83) > SivarosPalace.arch(x, 4, 3.4)) continue;
            plan.set(x, y, gz,
                    Blocks.IRON_BARS.defaultBlockState()
                            .setValue(IronBarsBlock.EAST, true)
                            .setValue(IronBarsBlock.WEST, true));
        }
        // lanterns in the passage
        for (int z = gz - 5; z <= gz + 5; z += 5) for (int x : new int[] {-4, 4}) plan.set(x, 79, z, SPlan.lantern(false, false));
        // engraved frame round the arch on the outer face, with a crystal above it
        for (int x = -6; x <= 6; x++) for (int y = 74; y <= 91; y++) {
            // opening repeats the passage profile; frame uses a profile one block wider and
            // taller.
            boolean opening = Math.abs(x) <= 4 && (y <= 83 || (y - 83) <= SivarosPalace.arch(x, 4, 3.4));
            boolean frame = Math.abs(x) <= 5 && (y <= 84 || (y - 84) <= SivarosPalace.arch(x, 5, 3.6));
            // Only the band between the two profiles is engraved, on the outer face at gz + 6.
            if (opening || !frame) continue;
            plan.set(x, y, gz + 6, SPlan.engraved());
        }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (Math.abs(dx) + Math.abs(dz) > 1) continue;
            // A plus of blocks on the outer face: crystal at (0, 92), cbr at x ±1 and at y 91 and
            // 93, with dz used as the vertical offset.
            plan.set(dx, 92 + dz, gz + 6, dx == 0 && dz == 0 ? SPlan.crystal() : SPlan.cbr());
        }
        // the gate's banners on the outer face
        for (int x : new int[] {-6, 6}) for (int y = 81; y <= 89; y++)
            plan.set(x, y, gz + 7, y == 89
                    ? Blocks.BLUE_BANNER.defaultBlockState()
                            .setValue(BannerBlock.ROTATION, 0) : SPlan.AIR);
        // Wool hangs at x ±6 on the outer face from y 82 to 90; cells where y is a multiple of 3
        // (84 and 87) are light blue.
        for (int x : new int[] {-6, 6}) {
            plan.set(x, 90, gz + 7, SPlan.s(Blocks.WOOL.blue()));
            for (int y = 82; y <= 88; y++) plan.set(x, y, gz + 7, y % 3 == 0 ? SPlan.s(Blocks.WOOL.lightBlue()) : SPlan.s(Blocks.WOOL.blue()));
        }
        // Claims a 45 by 19 area that covers the passage and both towers.
        SivarosKingdom.use(-22, gz - 9, 22, gz + 9);
    }

    /** {@code dirX}, {@code dirZ}: the outward axis of the gate, one of them 0. */
    private static void sideGate(SPlan plan, int dirX, int dirZ) {
        int gx, gz;
        // The -Z gate sits at (0, −150).
        if (dirX == 0) { gx = 0; gz = (int) Math.round(OUTER * dirZ); }
        else { gx = (int) Math.round(dirX * Math.sqrt(OUTER * OUTER - 13 * 13)); gz = 13; } // where the wall crosses z = 13
        // towers flank it, along the wall line
        int px = dirZ != 0 ? 1 : 0, pz = dirX != 0 ? 1 : 0;
        // Towers 9 blocks on each side along the wall; for the east gate they are at (149, 4) and
        // (149, 22).
        for (int side : new int[] {-1, 1}) outerTower(plan, gx + px * side * 9, gz + pz * side * 9, 5.5, 99, true);
        // passage through the wall
        for (int u = -5; u <= 5; u++) for (int v = -4; v <= 4; v++) {
            // u runs along the wall and v through it, so one loop serves every gate orientation.
            int x = gx + px * u + dirX * v, z = gz + pz * u + dirZ * v;
            boolean passage = Math.abs(u) <= 3;
            for (int y = 73; y <= 93; y++) {
                // Open up to y 80, then arched by SivarosPalace.arch(u, 3, 2.6) over the middle
                // seven columns.
                if (passage && y >= 74 && (y <= 80 || (y - 80) <= SivarosPalace.arch(u, 3, 2.6))) plan.set(x, y, z, SPlan.AIR);
                else plan.set(x, y, z, y == 73 ? SPlan.oldBricks() : (y == 88 && Math.abs(v) == 4 ? SPlan.engraved() : SPlan.old(x, y, z)));
            }
            // Merlons at y 94 on a checker of u + v.
            if (Math.floorMod(u + v, 2) == 0) plan.set(x, 94, z, SPlan.oldBricks()); // crenellations
        }
        // Lanterns at u −3 and +3 only, since the step is 6.
        for (int u = -3; u <= 3; u += 6) plan.set(gx + px * u, 78, gz + pz * u, SPlan.lantern(false, false));
        // Min and max cover the towers 14 along the wall and 6 through it either way. For the east
        // gate (149, 13) this gives x 143..155 and z −1..27.
        SivarosKingdom.use(Math.min(gx - px * 14 - Math.abs(dirX) * 6, gx + px * 14), Math.min(gz - pz * 14 - Math.abs(dirZ) * 6, gz + pz * 14),
                Math.max(gx + px * 14 + Math.abs(dirX) * 6, gx - px * 14), Math.max(gz + pz * 14 + Math.abs(dirZ) * 6, gz - pz * 14));
    }

    // ====================================================================================== //
    //  Landmarks: meydan, observatory, citadel, temple, park, windmills
    // ====================================================================================== //

    static void landmarks(SPlan plan) {
        // Landmarks claim their areas before houses and greenery, which then avoid them.
        meydan(plan);
        observatory(plan, 86, -84);
        citadel(plan, -88, -84);
        temple(plan, -90, 66);
        park(plan, 92, 62);
        // Windmills stand on radius 135 at these angles; 200° gives round(−126.9, −46.2) = (−127,
        // −46).
        for (int deg : new int[] {200, 250, 290, 340}) {
            double ang = Math.toRadians(deg);
            windmill(plan, (int) Math.round(Math.cos(ang) * 135.0),
                    (int) Math.round(Math.sin(ang) * 135.0), deg);
        }
    }

    /**
     * The meydan: a paved market plaza ringed by an arcade of booths, with a gate on each side, a long pool with
     * obelisks down the middle and flower beds with cypresses on either side. Waypoints: one merchant per booth.
     */
    private static void meydan(SPlan plan) {
        // hw is the arcade depth: five rings of cells in from the plaza edge.
        final int x0 = -MX, x1 = MX, z0 = MZA, z1 = MZB, hw = 5;
        // Claimed with a one-cell margin before anything is built.
        SivarosKingdom.use(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
        // paving
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // Seams every 6 blocks in both directions, with cbr where two seams cross.
            boolean seam = Math.floorMod(x, 6) == 0 || Math.floorMod(z - z0, 6) == 0;
            plan.set(x, 73, z, Math.floorMod(x, 6) == 0 && Math.floorMod(z - z0, 6) == 0 ? SPlan.cbr()
                    : (seam ? SPlan.rockBricks() : SivarosKingdom.paving(x, z)));
            // Clears four blocks above the paving, for whatever the levelling left there.
            for (int y = 74; y <= 77; y++) plan.set(x, y, z, SPlan.AIR); // clear
            // Flags the plaza as street directly, without claiming cell by cell, so nearby houses
            // can face it.
            street[x + BOX][z + BOX] = true;
        }
        // the arcade ring, hw deep: outer wall, booths, inner arcade wall
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // e is the distance to the nearest plaza edge; 0 is the outer wall and hw − 1 = 4 the
            // inner arcade wall.
            int ex = Math.min(x - x0, x1 - x), ez = Math.min(z - z0, z1 - z);
            int e = Math.min(ex, ez);
            // The open middle of the plaza is left as paved.
            if (e >= hw) continue;
            // the gate mouths stay clear
            boolean endMouth = (z <= z0 + hw || z >= z1 - hw) && Math.abs(x) <= 8;
            // Side mouths are 9 wide around z 105, matching the halfW 4 portals at the x ends.
            boolean sideMouth = (x <= x0 + hw || x >= x1 - hw) && Math.abs(z - (z0 + z1) / 2) <= 4;
            if (endMouth || sideMouth) continue;
            // On the z-end walls the run counts along x, on the x-side walls along z; corners
            // where ex equals ez use x.
            int run = ez <= ex ? x : z; // position along the wall
            for (int y = 74; y <= 85; y++) {
                BlockState blk;
                if (e == 0) { // outer wall
                    // Outer-wall windows every 4 blocks, where run mod 4 is 2, in three rows.
                    boolean pane = (y == 76 || y == 81 || y == 82) && Math.floorMod(run, 4) == 2;
                    blk = y == 79 ? SPlan.engraved() : (pane ? SPlan.s(Blocks.GLASS_PANE) : SPlan.old(x, y, z));
                } else if (e == hw - 1) { // inner arcade wall
                    // Inner arcade wall: a pier where run mod 4 is 0, and arched bays between.
                    int slot = Math.floorMod(run, 4);
                    if (slot == 0) { // pier
                        blk = y == 74 ? SPlan.rockBricks() : (y == 79 || y == 85 ? SPlan.s(Blocks.QUARTZ_BLOCK) : SPlan.cbr());
                    } else { // arched opening with a lit window above
                        // Slots 1..3 map to −1..1, so each bay is centred on slot 2.
                        int off = slot - 2;
                        // Bay openings are full to y 76, then arched by SivarosPalace.arch(off, 1,
                        // 2.2).
                        boolean open = y <= 76 || (y - 76) <= SivarosPalace.arch(off, 1, 2.2);
                        boolean light = y >= 81 && (y <= 82 || (y - 82) <= SivarosPalace.arch(off, 1, 1.4));
                        blk = open ? SPlan.AIR : (light ? SPlan.crystal() : (y == 79 ? SPlan.s(Blocks.QUARTZ_BLOCK)
                                : (y == 85 ? SPlan.s(Blocks.QUARTZ_BLOCK) : SPlan.cbr())));
                    }
                } else {
                    // Booth backs stand at depth 2; every eighth position (run mod 8 = 4) is a gap
                    // where a merchant is placed.
                    boolean booth = e == 2 && Math.floorMod(run, 8) != 4;
                    blk = y == 79 ? SPlan.s(Blocks.SPRUCE_PLANKS) : (booth && y <= 78
                            ? (Math.floorMod(run, 8) == 0 ? SPlan.rough() : SPlan.old(x, y, z)) : SPlan.AIR);
                    // Lanterns at depth 3, every 4 blocks.
                    if (y == 78 && e == 3 && Math.floorMod(run, 4) == 2) blk = SPlan.lantern(true, false);
                }
                plan.set(x, y, z, blk);
            }
            // Roof at y 86: cbr over the two walls, quartz slabs over the booth aisle.
            plan.set(x, 86, z, e == 0 || e == hw - 1 ? SPlan.cbr() : SPlan.s(Blocks.QUARTZ_SLAB));
            // Every third position along both walls gets a quartz block and slab as a crest.
            if ((e == 0 || e == hw - 1) && Math.floorMod(run, 3) == 0) { plan.set(x, 87, z, SPlan.s(Blocks.QUARTZ_BLOCK)); plan.set(x, 88, z, SPlan.slab(Blocks.QUARTZ_SLAB, false)); }
            // Barrels at depth 1, outside the end mouths.
            if (e == 1 && Math.floorMod(run, 8) == 2 && !endMouth) plan.set(x, 74, z, Blocks.BARREL.defaultBlockState());
            // One merchant waypoint per booth gap.
            if (e == 2 && Math.floorMod(run, 8) == 4) plan.add("merchant", x, 74, z);
        }
        // gates at the four plaza sides
        portal(plan, (x0 + x1) / 2, z0, Direction.SOUTH, 8, hw);
        portal(plan, (x0 + x1) / 2, z1, Direction.NORTH, 8, hw);
        portal(plan, x0, (z0 + z1) / 2, Direction.EAST, 4, hw);
        portal(plan, x1, (z0 + z1) / 2, Direction.WEST, 4, hw);
        // central pool with a quartz walk across it
        int cz = (z0 + z1) / 2;
        // Pool area x −24..24, z 100..110.
        for (int x = -24; x <= 24; x++) for (int z = cz - 5; z <= cz + 5; z++) {
            boolean ring = Math.abs(x) == 24 || Math.abs(z - cz) == 5;
            // A quartz walk crosses the pool for |x| ≤ 8, edged with brick at |x| = 8.
            if (Math.abs(x) <= 8 && !ring) { plan.set(x, 73, z, Math.abs(x) == 8 ? SPlan.rockBricks() : SPlan.s(Blocks.QUARTZ_BLOCK)); }
            else if (ring) { plan.set(x, 73, z, SPlan.rockBricks()); plan.set(x, 74, z, (x + z) % 4 == 0 ? SPlan.gold() : SPlan.slab(Blocks.QUARTZ_SLAB, false)); }
            else { plan.set(x, 72, z, Math.floorMod(x, 3) == 0 && Math.floorMod(z, 3) == 0 ? SPlan.s(Blocks.SEA_LANTERN) : SPlan.rockBricks()); plan.set(x, 73, z, SPlan.s(Blocks.WATER)); }
        }
        // The obelisks stand in the water at x ±12 and ±18.
        for (int x : new int[] {-18, -12, 12, 18}) obelisk(plan, x, cz);
        // flower beds flanking the pool
        for (int side : new int[] {-1, 1}) {
            // Beds at z 94 and 116, 11 rows from the pool centre.
            int gz = cz + side * 11;
            for (int x = -26; x <= 26; x++) {
                // Leaves the line of the quartz walk unplanted.
                if (Math.abs(x) <= 8) continue;
                for (int z = gz - 2; z <= gz + 2; z++) {
                    boolean edge = Math.abs(z - gz) == 2 || Math.abs(x) == 26 || Math.abs(x) == 9;
                    plan.set(x, 73, z, edge ? SPlan.rockBricks() : SPlan.s(Blocks.GRASS_BLOCK));
                    if (!edge && SPlan.u(x, z, 961L) < 0.35) plan.set(x, 74, z, SPlan.u(x, z, 962L) < 0.5 ? SPlan.s(Blocks.BLUE_ORCHID) : SPlan.s(Blocks.CORNFLOWER));
                }
                // x mod 6 = 3 picks x ±9, ±15 and ±21: six cypresses per bed.
                if (Math.floorMod(x, 6) == 3) cypress(plan, x, gz, 6 + (int) (SPlan.u(x, gz, 963L) * 3));
            }
        }
        // lamps
        for (int x : new int[] {-30, -20, 20, 30}) for (int z : new int[] {z0 + 8, z1 - 8}) lampPost(plan, x, z, true);
    }

    /** Arched gate through the plaza arcade: {@code out} points into the plaza, {@code hw} is the arcade depth. */
    private static void portal(SPlan plan, int cx, int cz, Direction out, int halfW, int hw) {
        // Step through the arcade, into the plaza.
        int px = out.getStepX(), pz = out.getStepZ(); // through the arcade
        // Unit vector across the gate, at right angles to out.
        int ax = pz != 0 ? 1 : 0, az = px != 0 ? 1 : 0; // across the gate
        int top = 93, spring = 82;
        double rise = halfW * 1.6;
        // The gate is 2·halfW + 7 wide and hw deep; v 0 and hw − 1 are the two faces.
        for (int u = -halfW - 3; u <= halfW + 3; u++) for (int v = 0; v < hw; v++) {
            int x = cx + ax * u + px * v, z = cz + az * u + pz * v;
            int a = Math.abs(u);
            for (int y = 74; y <= top + 2; y++) {
                // The opening rises straight to the spring line at y 82, then arches with a rise
                // of 1.6·halfW.
                boolean arch = a <= halfW && (y <= spring || (y - spring) <= SivarosPalace.arch(u, halfW, rise));
                // The frame is the band one block outside the opening.
                boolean frame = !arch && a <= halfW + 1 && (y <= spring + 1 || (y - spring - 1) <= SivarosPalace.arch(u, halfW + 1, rise + 1));
                BlockState blk;
                if (arch) blk = SPlan.AIR;
                else if (v != 0 && v != hw - 1) blk = y > top ? null : (arch ? SPlan.AIR : SPlan.cbr());
                else if (frame) blk = SPlan.s(Blocks.QUARTZ_BLOCK);
                else if (a == halfW + 3 || y == top) blk = SPlan.s(Blocks.QUARTZ_PILLAR);
                else if (a == halfW + 2 || y == top - 1) blk = Math.floorMod(a == halfW + 2 ? y : u, 2) == 0 ? SPlan.gold() : SPlan.s(Blocks.CHISELED_QUARTZ_BLOCK);
                else if (y > top) blk = Math.floorMod(u, 3) == 0 && y == top + 1 ? SPlan.gold() : (y == top + 1 ? SPlan.slab(Blocks.QUARTZ_SLAB, false) : null);
                else blk = SPlan.cbr();
                // null means this cell is left as it was.
                if (blk != null) plan.set(x, y, z, blk);
            }
            // Quartz floor under the opening.
            if (a <= halfW) plan.set(x, 73, z, SPlan.s(Blocks.QUARTZ_BLOCK));
        }
        // The lantern hangs on a chain at mid-depth (hw / 2 = 2) under the spring line.
        plan.set(cx + px * (hw / 2), spring + 1, cz + pz * (hw / 2), Blocks.IRON_CHAIN.defaultBlockState());
        plan.set(cx + px * (hw / 2), spring, cz + pz * (hw / 2), SPlan.lantern(true, false));
    }

    /**
     * Seven blocks stacked from y 73 to 79: brick base, quartz shaft, gold, crystal, end rod.
     */
    private static void obelisk(SPlan plan, int x, int z) {
        plan.set(x, 73, z, SPlan.rockBricks()); plan.set(x, 74, z, SPlan.rockBricks());
        plan.set(x, 75, z, SPlan.s(Blocks.QUARTZ_PILLAR)); plan.set(x, 76, z, SPlan.s(Blocks.QUARTZ_PILLAR));
        plan.set(x, 77, z, SPlan.gold()); plan.set(x, 78, z, SPlan.crystal());
        plan.set(x, 79, z, SPlan.s(Blocks.END_ROD));
    }

    // ── Observatory ──

    private static void observatory(SPlan plan, int cx, int cz) {
        // Hall half-width ir 9 gives a 19 by 19 base.
        int ir = 9, base = 73;
        // Claimed with a two-block margin around the hall.
        SivarosKingdom.use(cx - ir - 2, cz - ir - 2, cx + ir + 2, cz + ir + 2);
        // square two-storey base hall
        for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
            int x = cx + dx, z = cz + dz;
            boolean rim = Math.abs(dx) == ir || Math.abs(dz) == ir;
            plan.set(x, base, z, rim ? SPlan.rockBricks() : (Math.floorMod(dx + dz, 2) == 0 ? SPlan.cbr() : SPlan.oldBricks()));
            for (int y = 74; y <= 83; y++) {
                // Inside the hall the walls enclose air, with a spruce floor at y 79 between the
                // two storeys.
                if (!rim) { plan.set(x, y, z, y == 79 ? SPlan.s(Blocks.SPRUCE_PLANKS) : SPlan.AIR); continue; }
                boolean corner = Math.abs(dx) == ir && Math.abs(dz) == ir;
                // Windows where dx + dz is a multiple of 3, on rows 76, 77 and 81, never at the
                // corners.
                boolean win = !corner && (y == 76 || y == 77 || y == 81) && Math.floorMod(dx + dz, 3) == 0;
                // Rows 79 and 83 of the rim are quartz bands.
                plan.set(x, y, z, corner ? SPlan.rockBricks() : (y != 79 && y != 83 ? (win ? SPlan.s(Blocks.STAINED_GLASS_PANE.lightBlue()) : SPlan.old(x, y, z)) : SPlan.s(Blocks.QUARTZ_BLOCK)));
            }
            // Roof at y 84: alternating quartz block and slab around the rim, cbr inside.
            plan.set(x, 84, z, rim ? (Math.floorMod(dx + dz, 2) == 0 ? SPlan.s(Blocks.QUARTZ_BLOCK) : SPlan.slab(Blocks.QUARTZ_SLAB, false)) : SPlan.cbr());
        }
        // doorway in the +Z wall
        for (int y = 74; y <= 75; y++) for (int dx = -1; dx <= 1; dx++) plan.set(cx + dx, y, cz + ir, SPlan.AIR);
        // Top of the round tower; the cupola and armillary are built above it.
        int domeBase = 119;
        // round tower with floors every 8 blocks
        int dr = 6;
        for (int dx = -dr; dx <= dr; dx++) for (int dz = -dr; dz <= dr; dz++) {
            double rr = r(dx, dz);
            int x = cx + dx, z = cz + dz;
            if (rr <= dr - 1) {
                // The tower starts at y 85, just above the hall roof at 84.
                for (int y = base + 12; y <= domeBase; y++) {
                    // Outer ring with r > 3.8 is the shell.
                    boolean shell = rr > dr - 2.2;
                    if (shell) {
                        double a = Math.atan2(dz, dx);
                        // Windows on rows 3..5 of each 8-block storey, where sin 3·angle is near
                        // 0: six directions.
                        boolean window = (y - base) % 8 >= 3 && (y - base) % 8 <= 5 && Math.abs(Math.sin(a * 3)) < 0.3;
                        // Rows where y − 73 is a multiple of 8 (89, 97, 105, 113) are quartz bands
                        // in the shell.
                        plan.set(x, y, z, (y - base) % 8 == 0 ? SPlan.s(Blocks.QUARTZ_BLOCK) : (window ? SPlan.s(Blocks.STAINED_GLASS.lightBlue()) : SPlan.cbr()));
                    } else plan.set(x, y, z, (y - base) % 8 == 0 ? SPlan.s(Blocks.SPRUCE_PLANKS) : SPlan.AIR); // internal floors
                }
            }
            // A balcony ring just outside the shell at y 113, with a chain on each ring cell at y
            // 114.
            if (rr <= dr + 0.4 && rr > dr - 1) { plan.set(x, domeBase - 6, z, SPlan.slab(Blocks.QUARTZ_SLAB, true)); plan.set(x, domeBase - 5, z, Blocks.IRON_CHAIN.defaultBlockState()); }
        }
        // ladder from the ground floor to the top
        for (int y = 74; y <= domeBase - 1; y++) plan.set(cx, y, cz - 3, SPlan.ladder(Direction.SOUTH));
        // glass cupola on a gold ring
        for (int x = -5; x <= 5; x++) for (int y = 0; y <= 5; y++) for (int z = -5; z <= 5; z++) {
            // Shell of a hemisphere with 4 < d ≤ 5.2, starting at y 120.
            double d = Math.sqrt(x * x + y * y * 1.0 + z * z);
            // The bottom layer is a gold ring; the rest is crystal.
            if (d <= 5.2 && d > 4) plan.set(cx + x, domeBase + y + 1, cz + z, y == 0 ? SPlan.gold() : SPlan.crystal());
        }
        // Gold tip at y 126.
        plan.set(cx, domeBase + 7, cz, SPlan.gold());
        // armillary: two crossed gold rings on a chain axle
        for (int k = 0; k < 24; k++) {
            double a = k * Math.PI * 2 / 24;
            // Two radius-3 rings centred at y 130, one in the x-y plane and one in the z-y plane,
            // from 24 angle steps.
            plan.set(cx + (int) Math.round(Math.cos(a) * 3), domeBase + 11 + (int) Math.round(Math.sin(a) * 3), cz, SPlan.gold());
            plan.set(cx, domeBase + 11 + (int) Math.round(Math.sin(a) * 3), cz + (int) Math.round(Math.cos(a) * 3), SPlan.gold());
        }
        // A chain axle through both rings from y 127 to 133, with a crystal at their centre.
        for (int y = domeBase + 8; y <= domeBase + 14; y++) plan.set(cx, y, cz, SPlan.s(Blocks.IRON_CHAIN));
        plan.set(cx, domeBase + 11, cz, SPlan.crystal());
        plan.set(cx, domeBase + 15, cz, SPlan.s(Blocks.END_ROD));
    }

    // ── Citadel ──

    private static void citadel(SPlan plan, int cx, int cz) {
        // r 17 gives a 35 by 35 square.
        int r = 17, base = 73;
        // Claim margin of 6 covers the corner towers and the guards outside the gate.
        SivarosKingdom.use(cx - r - 6, cz - r - 6, cx + r + 6, cz + r + 6);
        // curtain wall round a gravel yard
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int x = cx + dx, z = cz + dz;
            // The curtain is two blocks thick on each side.
            boolean wall = Math.abs(dx) >= r - 1 || Math.abs(dz) >= r - 1;
            // Most of the yard is gravel; a cell takes rock brick where SPlan.u gives 0.8 or more.
            plan.set(x, base, z, wall ? SPlan.rockBricks() : (SPlan.u(x, z, 971L) < 0.8 ? SPlan.s(Blocks.GRAVEL) : SPlan.rockBricks())); // bailey yard
            if (wall) {
                // Curtain to y 85, with a cbr course at y 79.
                for (int y = base + 1; y <= base + 12; y++) plan.set(x, y, z, y == base + 6 ? SPlan.cbr() : SPlan.rockBricks());
                // Merlons alternate with slabs at y 86.
                plan.set(x, base + 13, z, Math.floorMod(dx + dz, 2) == 0 ? SPlan.rockBricks() : SPlan.rockSlab(false));
            } else for (int y = base + 1; y <= base + 12; y++) plan.set(x, y, z, SPlan.AIR);
        }
        // gate in the +X wall
        for (int dz = -2; dz <= 2; dz++) for (int y = base + 1; y <= base + 7; y++) { plan.set(cx + r, y, cz + dz, SPlan.AIR); plan.set(cx + r - 1, y, cz + dz, SPlan.AIR); }
        // A cbr lintel one block outside the gate at y 81.
        for (int z = cz - 2; z <= cz + 2; z++) plan.set(cx + r + 1, base + 8, z, SPlan.cbr());
        // corner towers
        for (int cx2 : new int[] {-r, r}) for (int cz2 : new int[] {-r, r}) {
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                double rr = r(dx, dz);
                if (rr > 4) continue;
                int x = cx + cx2 + dx, z = cz + cz2 + dz;
                for (int y = base + 1; y <= base + 20; y++) {
                    // The shell is r > 2.8; the interior is air up to the solid cap at y 93.
                    boolean shell = rr > 2.8;
                    // Cbr bands where y is a multiple of 6.
                    plan.set(x, y, z, shell || y == base + 20 ? (y % 6 == 0 ? SPlan.cbr() : SPlan.rockBricks()) : SPlan.AIR);
                }
                // Merlons at y 94 only on the outer cells, r > 3.
                if (rr > 3) plan.set(x, base + 21, z, Math.floorMod(dx + dz, 2) == 0 ? SPlan.rockBricks() : SPlan.rockSlab(false));
            }
            SivarosPalace.onion(plan, cx + cx2, base + 21, cz + cz2, new double[] {2.2, 2.0, 1.5, 1.0, 0.5}, false);
        }
        // central keep, floors every 8 blocks
        int tr = 7, tb = base, th = 34;
        for (int dx = -tr; dx <= tr; dx++) for (int dz = -tr; dz <= tr; dz++) {
            int x = cx + dx - 3, z = cz + dz - 3;
            boolean wall = Math.abs(dx) == tr || Math.abs(dz) == tr;
            for (int y = tb + 1; y <= tb + th; y++) {
                // Dark oak floors every 8 blocks inside.
                if (!wall) { plan.set(x, y, z, (y - tb) % 8 == 0 ? SPlan.s(Blocks.DARK_OAK_PLANKS) : SPlan.AIR); continue; }
                // Windows on rows 3..5 of each storey, where dx + dz is a multiple of 4, off the
                // diagonals, so never at corners.
                boolean window = (y - tb) % 8 >= 3 && (y - tb) % 8 <= 5 && Math.floorMod(dx + dz, 4) == 0 && Math.abs(dx) != Math.abs(dz);
                plan.set(x, y, z, window ? SPlan.s(Blocks.STAINED_GLASS_PANE.blue()) : ((y - tb) % 8 == 0 ? SPlan.cbr() : SPlan.rockBricks()));
            }
            if (wall && Math.floorMod(dx + dz, 2) == 0) plan.set(x, tb + th + 1, z, SPlan.rockBricks()); // crenellations
            // The keep roof slab at y 107.
            if (!wall) plan.set(x, tb + th, z, SPlan.rockBricks());
        }
        // doorway into the keep (+X wall), ladder on the opposite wall
        for (int y = tb + 1; y <= tb + 3; y++) plan.set(cx - 3 + tr, y, cz - 3, SPlan.AIR);
        // Ladder on the inner face of the opposite wall, climbing toward the roof.
        for (int y = tb + 1; y < tb + th; y++) plan.set(cx - 3 - tr + 1, y, cz - 3, SPlan.ladder(Direction.EAST));
        // flagpole and banner on the keep
        for (int y = tb + th + 1; y <= tb + th + 9; y++) plan.set(cx - 3, y, cz - 3, SPlan.s(Blocks.DARK_OAK_FENCE));
        plan.set(cx - 3, tb + th + 10, cz - 3, Blocks.BLUE_BANNER.defaultBlockState().setValue(BannerBlock.ROTATION, 4));
        // training dummies in the yard
        for (int i = 0; i < 6; i++) { int x = cx + 6 + (i % 3) * 3, z = cz + 6 + (i / 3) * 4; plan.set(x, base + 1, z, SPlan.s(Blocks.DARK_OAK_FENCE)); plan.set(x, base + 2, z, SPlan.s(Blocks.HAY_BLOCK)); plan.set(x, base + 3, z, SPlan.s(Blocks.CARVED_PUMPKIN)); }
        // lightning rods and iron bars along the -X curtain
        for (int z = cz - r + 2; z <= cz + r - 2; z += 2) { plan.set(cx - r + 2, base + 1, z, SPlan.s(Blocks.LIGHTNING_ROD.weathering().unaffected())); plan.set(cx - r + 2, base + 2, z, SPlan.s(Blocks.IRON_BARS)); }
        // Two guard waypoints just outside the gate, either side of it.
        plan.add("guard", cx + r + 2, base + 1, cz - 2); plan.add("guard", cx + r + 2, base + 1, cz + 2);
    }

    // ── Temple ──

    private static void temple(SPlan plan, int ccx, int ccz) {
        // hr 11 gives a 23 by 23 hall.
        int hr = 11, base = 73;
        SivarosKingdom.use(ccx - hr - 4, ccz - hr - 4, ccx + hr + 4, ccz + hr + 4);
        // Platform 29 by 29: quartz within hr + 2, rock brick on the outermost ring.
        for (int dx = -hr - 3; dx <= hr + 3; dx++) for (int dz = -hr - 3; dz <= hr + 3; dz++) { // precinct platform
            int x = ccx + dx, z = ccz + dz;
            boolean inner = Math.abs(dx) <= hr + 2 && Math.abs(dz) <= hr + 2;
            plan.set(x, base, z, inner ? SPlan.s(Blocks.QUARTZ_BLOCK) : SPlan.rockBricks());
            // Slab edging on the quartz area's rim.
            if (inner && (Math.abs(dx) == hr + 2 || Math.abs(dz) == hr + 2)) plan.set(x, base + 1, z, SPlan.slab(Blocks.QUARTZ_SLAB, false));
        }
        // hall
        for (int dx = -hr; dx <= hr; dx++) for (int dz = -hr; dz <= hr; dz++) {
            int x = ccx + dx, z = ccz + dz;
            boolean wall = Math.abs(dx) == hr || Math.abs(dz) == hr;
            for (int y = base + 1; y <= base + 12; y++) {
                if (!wall) { plan.set(x, y, z, SPlan.AIR); continue; }
                // crystal windows every 4th column
                boolean win = y >= base + 4 && y <= base + 8 && Math.floorMod(Math.abs(dx) == hr ? dz : dx, 4) == 0 && Math.abs(Math.abs(dx) == hr ? dz : dx) < hr - 1
                        && (y <= base + 7 || Math.abs(Math.floorMod(Math.abs(dx) == hr ? dz : dx, 4)) == 0);
                // Rows: brick plinth at base + 1, gold band at base + 11, quartz cap at base + 12.
                plan.set(x, y, z, y == base + 1 ? SPlan.rockBricks() : (y == base + 11 ? SPlan.gold() : (y == base + 12 ? SPlan.s(Blocks.QUARTZ_BLOCK) : (win ? SPlan.crystal() : SPlan.cbr()))));
            }
            // The roof course is gold and slab around the rim, cbr over the hall.
            plan.set(x, base + 13, z, wall ? (Math.floorMod(dx + dz, 3) == 0 ? SPlan.gold() : SPlan.slab(Blocks.QUARTZ_SLAB, false)) : SPlan.cbr());
            // The floor mosaic draws gold lines where dx or dz is a multiple of 4.
            if (!wall) plan.set(x, base, z, Math.floorMod(dx, 4) == 0 || Math.floorMod(dz, 4) == 0 ? SPlan.gold() : SPlan.cbr()); // floor mosaic
        }
        // entrance in the +X wall with a gold lintel
        for (int dz = -2; dz <= 2; dz++) for (int y = base + 1; y <= base + 6; y++) plan.set(ccx + hr, y, ccz + dz, SPlan.AIR);
        for (int dz = -3; dz <= 3; dz++) plan.set(ccx + hr, base + 7, ccz + dz, SPlan.gold());
        // drum under the dome
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            double rr = r(dx, dz);
            // Drum ring 4.8 < r ≤ 6, four blocks tall from base + 14.
            if (rr > 6 || rr <= 4.8) continue;
            for (int y = base + 14; y <= base + 17; y++) {
                double a = Math.atan2(dz, dx);
                plan.set(ccx + dx, y, ccz + dz, y == base + 17 ? SPlan.gold()
                        : (y == base + 15 || y == base + 16) && Math.cos(8 * a) > 0.7 ? SPlan.crystal() : SPlan.cbr());
            }
        }
        // onion dome, one shell layer per level, with gold ribs every 30° and a gold tip
        for (int k = 0; k < 10; k++) {
            double t = (k + 0.5) / 10;
            // The radius swells from 6 to 7.2 over the first quarter, then falls toward 0 as a
            // cos^1.2 curve. k 0 gives t 0.05 and radius 6.37; k 9 gives t 0.95 and radius about
            // 0.48.
            double rad = t < 0.25 ? 6 + 1.2 * Math.sin(t / 0.25 * Math.PI / 2)
                    : 7.2 * Math.pow(Math.cos((t - 0.25) / 0.75 * Math.PI / 2), 1.2);
            int span = (int) Math.ceil(rad);
            for (int dx = -span; dx <= span; dx++) for (int dz = -span; dz <= span; dz++) {
                double rr = r(dx, dz);
                // Each layer is a shell 1.4 thick.
                if (rr > rad || rr <= rad - 1.4) continue;
                double a = Math.atan2(dz, dx);
                double seg = Math.PI / 6;
                double m = (a % seg + seg) % seg;
                // m is the angle past the last 30° mark; times the radius it becomes arc distance,
                // and a cell within 0.5 of a mark is a rib.
                boolean rib = Math.min(m, seg - m) * Math.max(rr, 1) < 0.5;
                // Only the top layer has t > 0.85 (k 9, t 0.95), so it is solid gold; below it,
                // ribs are gold and a few cells are frost.
                plan.set(ccx + dx, base + 18 + k, ccz + dz, t <= 0.85 && !rib
                        ? (SPlan.u(ccx + dx * 7L + k, ccz + dz, 977L) < 0.06 ? SPlan.frost() : SPlan.cbr())
                        : SPlan.gold());
            }
        }
        // Finial from y base + 28 to base + 30, just above the last dome layer.
        plan.set(ccx, base + 28, ccz, SPlan.gold());
        plan.set(ccx, base + 29, ccz, SPlan.crystal());
        plan.set(ccx, base + 30, ccz, SPlan.s(Blocks.END_ROD));
        // corner pinnacles, each with a small onion
        for (int cx2 : new int[] {-hr, hr}) for (int cz2 : new int[] {-hr, hr}) {
            // Quartz pillars at the four hall corners, each topped by a small onion.
            for (int y = base + 14; y <= base + 18; y++) plan.set(ccx + cx2, y, ccz + cz2, SPlan.s(Blocks.QUARTZ_PILLAR));
            SivarosPalace.onion(plan, ccx + cx2, base + 19, ccz + cz2, new double[] {1.6, 1.5, 1.0, 0.4}, true);
        }
        // lit floor centre and a hanging lantern above it
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) plan.set(ccx + dx, base, ccz + dz, SPlan.s(Blocks.SEA_LANTERN));
        for (int y = base + 6; y <= base + 12; y++) plan.set(ccx, y, ccz, Blocks.IRON_CHAIN.defaultBlockState());
        plan.set(ccx, base + 5, ccz, SPlan.lantern(true, true));
    }

    // ── Park: fenced garden with paths, a pond, blossom trees and a gazebo ──

    private static void park(SPlan plan, int pcx, int pcz) {
        // Half-sizes 16 by 13 give a 33 by 27 garden.
        int rx = 16, rz = 13, base = 73;
        SivarosKingdom.use(pcx - rx - 1, pcz - rz - 1, pcx + rx + 1, pcz + rz + 1);
        for (int dx = -rx; dx <= rx; dx++) for (int dz = -rz; dz <= rz; dz++) {
            int x = pcx + dx, z = pcz + dz;
            boolean edge = Math.abs(dx) == rx || Math.abs(dz) == rz;
            // Paths: a cross three wide, plus an oval ring at radius 9 with z stretched by 1.2.
            boolean path = Math.abs(dx) <= 1 || Math.abs(dz) <= 1 || Math.abs(r(dx, dz * 1.2) - 9) < 1;
            // Pond centre at dx −8, dz +6 from the park centre.
            double rr = r(dx + 8, dz - 6); // pond offset
            // Fence on the edge, with a brick post wherever dx + dz is a multiple of 4.
            if (edge) { plan.set(x, base, z, SPlan.rockBricks()); plan.set(x, base + 1, z, Math.floorMod(dx + dz, 4) == 0 ? SPlan.rockBricks() : SPlan.s(Blocks.DARK_OAK_FENCE)); }
            else if (rr < 4.2) { plan.set(x, base - 1, z, SPlan.s(Blocks.CLAY)); plan.set(x, base, z, SPlan.s(Blocks.WATER)); if (rr < 3 && SPlan.u(x, z, 981L) < 0.2) plan.set(x, base + 1, z, SPlan.s(Blocks.LILY_PAD)); }
            else {
                // Path cells get gravel, everything else grass.
                plan.set(x, base, z, path ? SPlan.s(Blocks.GRAVEL) : SPlan.s(Blocks.GRASS_BLOCK));
                // Where a planting test passes, a second value picks the plant: short grass below
                // 0.25, then orchid, allium, lily of the valley, and azure bluet from 0.75 up.
                if (!path && SPlan.u(x, z, 982L) < 0.3) { double g = SPlan.u(x, z, 983L); plan.set(x, base + 1, z, g < 0.25 ? SPlan.s(Blocks.SHORT_GRASS) : g < 0.45 ? SPlan.s(Blocks.BLUE_ORCHID) : g < 0.6 ? SPlan.s(Blocks.ALLIUM) : g < 0.75 ? SPlan.s(Blocks.LILY_OF_THE_VALLEY) : SPlan.s(Blocks.AZURE_BLUET)); }
            }
        }
        // blossom trees
        for (int[] t : new int[][] {{-12, -9}, {-6, 9}, {6, -9}, {12, 8}, {-13, 2}, {13, -3}, {4, 10}}) blossom(plan, pcx + t[0], pcz + t[1]);
        // gazebo in the centre: four quartz pillars under an onion roof, with a lantern
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) plan.set(pcx + dx, base, pcz + dz, SPlan.s(Blocks.QUARTZ_BLOCK));
        // Four quartz pillars at the gazebo corners, four blocks tall.
        for (int cx2 : new int[] {-2, 2}) for (int cz2 : new int[] {-2, 2}) for (int y = base + 1; y <= base + 4; y++) plan.set(pcx + cx2, y, pcz + cz2, SPlan.s(Blocks.QUARTZ_PILLAR));
        // Gazebo ceiling at y base + 5, with its onion starting right above.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) plan.set(pcx + dx, base + 5, pcz + dz, SPlan.cbr());
        SivarosPalace.onion(plan, pcx, base + 6, pcz, new double[] {2.4, 2.4, 1.9, 1.2, 0.5}, true);
        // The lantern hangs under the gazebo ceiling.
        plan.set(pcx, base + 4, pcz, SPlan.lantern(true, false));
        // lamps in the corners
        for (int[] p : new int[][] {{-rx + 2, -rz + 2}, {rx - 2, -rz + 2}, {-rx + 2, rz - 2}, {rx - 2, rz - 2}}) lampPost(plan, pcx + p[0], pcz + p[1], false);
    }

    // ── Windmill: tapered tower, cap, and four sailed arms ──

    private static void windmill(SPlan plan, int mx, int mz, int deg) {
        // Windmills stand on the plateau surface.
        int base = 73;
        // Claims 11 by 11 around the mill.
        SivarosKingdom.use(mx - 5, mz - 5, mx + 5, mz + 5);
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            double rr = r(dx, dz);
            for (int y = base; y <= base + 15; y++) {
                // Radius shrinks 0.12 per block: 3.8 at the base, 2.0 at base + 15.
                double wallR = 3.8 - (y - base) * 0.12; // taper
                if (rr > wallR) continue;
                // Walls are the outer 1.1 of each level's radius; the floor row is brick.
                boolean wall = rr > wallR - 1.1;
                // A stripped spruce band every 5 blocks, calcite between.
                plan.set(mx + dx, y, mz + dz, y == base ? SPlan.oldBricks() : (wall ? ((y - base) % 5 == 0 ? SPlan.s(Blocks.STRIPPED_SPRUCE_LOG) : SPlan.s(Blocks.CALCITE)) : SPlan.AIR));
            }
            // A two-layer cap: planks to radius 2.6 at base + 16, slabs to 1.9 above.
            if (rr <= 2.6) plan.set(mx + dx, base + 16, mz + dz, SPlan.s(Blocks.DARK_OAK_PLANKS)); // cap
            if (rr <= 1.9) plan.set(mx + dx, base + 17, mz + dz, SPlan.slab(Blocks.DARK_OAK_SLAB, false)); // cap
        }
        // doorway on the side facing the city centre
        double ang = Math.toRadians(deg);
        // Doorway 3.2 from the mill centre, on the side toward the origin (the negative of the
        // outward angle).
        int hx = mx + (int) Math.round(-Math.cos(ang) * 3.2), hz = mz + (int) Math.round(-Math.sin(ang) * 3.2);
        plan.set(hx, base + 1, hz, SPlan.AIR); plan.set(hx, base + 2, hz, SPlan.AIR);
        // axle hub on the outward side
        int ax = mx + (int) Math.round(Math.cos(ang) * 3.4), az = mz + (int) Math.round(Math.sin(ang) * 3.4);
        int ah = base + 13;
        plan.set(ax, ah, az, SPlan.s(Blocks.DARK_OAK_LOG));
        // four arms: a horizontal pair and a vertical pair, with sail cloth from the third block out
        int ux = Math.abs(Math.sin(ang)) > Math.abs(Math.cos(ang)) ? 1 : 0; // horizontal arms run along x
        for (int d = 1; d <= 9; d++) for (int sgn : new int[] {-1, 1}) {
            int bx = ux != 0 ? ax + sgn * d : ax, bz = ux != 0 ? az : az + sgn * d;
            // Nine blocks each way from the hub on the horizontal arm, with the log axis set to
            // match.
            plan.set(bx, ah, bz, SPlan.s(Blocks.STRIPPED_DARK_OAK_LOG).setValue(RotatedPillarBlock.AXIS, ux != 0 ? Direction.Axis.X : Direction.Axis.Z));
            // The vertical arm goes up and down from the hub.
            plan.set(ax, ah + sgn * d, az, SPlan.s(Blocks.STRIPPED_DARK_OAK_LOG));
            if (d >= 3) {
                // From the third block out, each arm gets a log on one side and white wool sail on
                // the other.
                plan.set(bx, ah + sgn, bz, SPlan.s(Blocks.STRIPPED_DARK_OAK_LOG));
                plan.set(bx, ah - sgn, bz, SPlan.s(Blocks.WOOL.white()));
                plan.set(ax + (ux != 0 ? sgn : 0), ah + sgn * d, az + (ux != 0 ? 0 : sgn), SPlan.s(Blocks.WOOL.white()));
            }
        }
    }

    // ====================================================================================== //
    //  Outer-city houses
    // ====================================================================================== //

    /**
     * Scatters houses over the city rings in three passes of shrinking footprints; richer and taller houses
     * stand nearer the centre. Each grid point takes the first of five jittered plots that fits.
     */
    static void houses(SPlan plan) {
        // Counts houses built; the count also seeds each house's variations.
        int count = 0;
        // A 9-block grid from −144 to 144 gives 33 × 33 points per pass; the later passes fill
        // gaps with smaller houses.
        for (int pass = 0; pass < 3; pass++) for (int gx = -144; gx <= 144; gx += 9) for (int gz = -144; gz <= 144; gz += 9) {
            for (int attempt = 0; attempt < 5; attempt++) {
                long salt = pass * 977L + attempt * 131L;
                // Each attempt moves the plot by (value − 0.5)·8 per axis, truncated; the salt
                // gives each pass and attempt its own offset.
                int x = gx + (int) ((SPlan.u(gx + salt, gz, 1881L) - 0.5) * 8);
                int z = gz + (int) ((SPlan.u(gx, gz + salt, 1882L) - 0.5) * 8);
                double rad = r(x, z);
                // Houses only go between the first ring and radius 140.
                if (rad < 67 || rad > 140) continue;
                // Each pass scales the size spread down: 1, 0.65, then 0.4.
                double scale = pass == 0 ? 1 : pass == 1 ? 0.65 : 0.4;
                // Half-width is 2 plus a scaled part rounded by + 0.5; a value of 0.9 in the first
                // pass gives 2 + (int)(3.06 + 0.5) = 5.
                int hx = 2 + (int) (SPlan.u(gx + salt, gz, 1883L) * 3.4 * scale + 0.5);
                int hz = 2 + (int) (SPlan.u(gx, gz + salt, 1884L) * 2.6 * scale + 0.5);
                // The longer half-side added to the centre's radius must stay within 140.5, so
                // houses keep clear of the outer boulevard.
                if (r(x, z) + Math.max(hx, hz) > 140.5) continue;
                double pick = SPlan.u(x, z, 1885L);
                int type, floors;
                // Inner band: types 1..3 only, with 2 or more floors.
                if (rad < 92) {
                    type = pick < 0.3 ? 3 : pick < 0.65 ? 2 : 1;
                    floors = 2 + (int) (SPlan.u(x, z, 1886L) * 2);
                } else if (rad < 124) {
                    // Middle band: types 0..2.
                    type = pick < 0.4 ? 2 : pick < 0.75 ? 1 : 0;
                    floors = 1 + (int) (SPlan.u(x, z, 1886L) * 2.4);
                } else {
                    // Outer band: plain stone or timber only.
                    type = pick < 0.55 ? 0 : 1;
                    floors = 1 + (int) (SPlan.u(x, z, 1886L) * 1.8);
                }
                // Floors are clamped to 1..3; the first plot that building accepts ends the
                // attempts for this grid point.
                if (building(plan, x - hx, z - hz, x + hx, z + hz, count, Math.max(1, Math.min(3, floors)), type)) {
                    count++;
                    break;
                }
            }
        }
        // Logs the total once all three passes are done.
        Aoso.LOG.info("AOSO: Sivaros's outer city has {} houses", count);
    }

    /** The side whose nearest street (within 7 blocks) is closest; otherwise the side facing the centre. */
    private static Direction facing(int x0, int z0, int x1, int z1) {
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        Direction best = null;
        int bestDist = 99;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Starts at the middle of each wall.
            int ex = dir == Direction.EAST ? x1 : dir == Direction.WEST ? x0 : cx;
            int ez = dir == Direction.SOUTH ? z1 : dir == Direction.NORTH ? z0 : cz;
            // Looks up to 7 cells outward for a street.
            for (int step = 1; step <= 7; step++) {
                if (isStreet(ex + dir.getStepX() * step, ez + dir.getStepZ() * step)) {
                    // Strict < keeps the first direction found at the nearest distance, in the
                    // order Direction.Plane.HORIZONTAL gives. For example, a street 3 east and 5
                    // south picks EAST.
                    if (step < bestDist) {
                        bestDist = step;
                        best = dir;
                    }
                    break;
                }
            }
        }
        if (best != null) return best;
        // With no street in reach, the house faces the centre along its larger axis: a centre at x
        // 100, z 20 faces WEST.
        return Math.abs(cx) > Math.abs(cz) ? (cx > 0 ? Direction.WEST : Direction.EAST)
                : (cz > 0 ? Direction.NORTH : Direction.SOUTH);
    }

    /**
     * One house on the footprint, if it is free. {@code type}: 0 plain stone, 1 timber-framed, 2 terracotta,
     * 3 quartz with a flat roof and an onion. Returns whether it was built.
     */
    static boolean building(SPlan plan, int x0, int z0, int x1, int z1, int seed, int floors, int type) {
        // Needs the footprint plus a one-block ring to be free, then claims that whole area.
        if (!SivarosKingdom.free(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) return false;
        SivarosKingdom.use(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
        int w = x1 - x0, d = z1 - z0;
        // Four blocks per storey: two floors give a top of 81.
        int top = 73 + floors * 4;
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        Direction dir = facing(x0, z0, x1, z1);
        // Floor block by type; types 0 and 1 choose by the seed.
        BlockState floor = type == 3 ? SPlan.cbr() : type == 2 ? SPlan.s(Blocks.DARK_OAK_PLANKS)
                : SPlan.u(seed, 2L, 902L) < 0.5 ? SPlan.s(Blocks.SPRUCE_PLANKS) : SPlan.rough();
        Block frame = Blocks.STRIPPED_DARK_OAK_LOG;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
            boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
            plan.set(x, 73, z, wall ? (type == 3 ? SPlan.s(Blocks.QUARTZ_BLOCK) : SPlan.oldBricks()) : floor);
            for (int y = 74; y <= top; y++) {
                // course counts 0..3 within each storey: y 74 is 0 and y 77 is 3.
                int course = (y - 73 - 1) % 4;
                // Course 3 below the top is the floor between storeys (y 77, 81 ...).
                boolean beam = course == 3 && y < top; // floor level between storeys
                if (!wall) { plan.set(x, y, z, beam ? SPlan.s(Blocks.SPRUCE_PLANKS) : SPlan.AIR); continue; }
                boolean sideZ = z != z0 && z != z1; // a wall running along z
                // run is the position along the wall and len its length, measured from x0 or z0.
                int run = sideZ ? z - z0 : x - x0;
                int len = sideZ ? d : w;
                // Posts at corners, at every third position, and at the far end; with w 6, at run
                // 0, 3 and 6.
                boolean post = corner || run % 3 == 0 || run == len;
                BlockState blk;
                switch (type) {
                    case 1:
                        // Timber type: a stone ground floor up to y 77, then calcite panels
                        // between frame posts, with horizontal beams on the floor rows and at the
                        // top.
                        if (y <= 77) blk = corner ? SPlan.rough() : SPlan.old(x, y, z);
                        else if (!beam && y != top) blk = post ? SPlan.s(frame) : SPlan.s(Blocks.CALCITE);
                        else blk = SPlan.s(frame).setValue(RotatedPillarBlock.AXIS, sideZ ? Direction.Axis.Z : Direction.Axis.X);
                        break;
                    case 2:
                        // Terracotta type: brick plinth at y 74, calcite floor bands, brick
                        // corners.
                        blk = corner ? SPlan.rockBricks() : beam ? SPlan.s(Blocks.CALCITE)
                                : y == 74 ? SPlan.rockBricks() : SPlan.s(Blocks.DYED_TERRACOTTA.lightBlue());
                        break;
                    case 3:
                        // Quartz type: cbr walls, a gold band at the top, quartz on the floor
                        // rows.
                        blk = corner ? SPlan.s(Blocks.QUARTZ_PILLAR) : !beam && y != top ? SPlan.cbr()
                                : y == top ? SPlan.gold() : SPlan.s(Blocks.QUARTZ_BLOCK);
                        break;
                    default:
                        blk = corner ? SPlan.rough()
                                : y == 75 && SPlan.u(x, z, 903L) < 0.25 ? SPlan.engraved() : SPlan.old(x, y, z);
                        // Plain stone type: timber beams run through the floor rows between
                        // corners.
                        if (beam && !corner) blk = SPlan.s(Blocks.STRIPPED_SPRUCE_LOG).setValue(RotatedPillarBlock.AXIS, sideZ ? Direction.Axis.Z : Direction.Axis.X);
                        break;
                }
                // windows
                if (!corner && (course == 1 || course == 2) && run % 2 == 0 && run > 0 && run < len
                        && (type != 1 || !post || y <= 77))
                    blk = type == 3 ? SPlan.s(Blocks.STAINED_GLASS_PANE.lightBlue()) : SPlan.s(Blocks.GLASS_PANE);
                plan.set(x, y, z, blk);
            }
        }
        // shutters beside the windows on the z-facing walls
        if (type == 1 || type == 2) {
            // Shutters only on the z0 and z1 walls, at even x offsets.
            for (int x = x0 + 1; x < x1; x++) for (int z : new int[] {z0, z1}) {
                if ((x - x0) % 2 != 0) continue;
                Direction out = z == z0 ? Direction.NORTH : Direction.SOUTH;
                for (int f = 0; f < floors; f++) {
                    // The timber type has no shutters on its stone ground floor.
                    if (f == 0 && type == 1) continue;
                    int y = 75 + f * 4;
                    // A trapdoor goes one step outside the cell at x − 1, and only if plan.get
                    // there is not null and is not glass pane.
                    if (plan.get(x - 1, y, z) != null && !plan.get(x - 1, y, z).is(Blocks.GLASS_PANE))
                        plan.set(x - 1, y, z + out.getStepZ(), SPlan.trapdoor(Blocks.SPRUCE_TRAPDOOR, out, true, false));
                }
            }
        }
        // front door with its lintel and awning
        int doorX = dir == Direction.EAST ? x1 : dir == Direction.WEST ? x0 : cx;
        int doorZ = dir == Direction.SOUTH ? z1 : dir == Direction.NORTH ? z0 : cz;
        plan.set(doorX, 74, doorZ, SPlan.AIR);
        plan.set(doorX, 75, doorZ, SPlan.AIR);
        plan.door(doorX, 74, doorZ, type == 3 ? Blocks.DARK_OAK_DOOR : Blocks.SPRUCE_DOOR, dir, false);
        // Lintel at y 76, in a block matching the type.
        plan.set(doorX, 76, doorZ,
                type == 3 ? SPlan.s(Blocks.CHISELED_QUARTZ_BLOCK) : type == 2 ? SPlan.s(Blocks.CALCITE) : SPlan.oldBricks());
        int sx = dir.getStepX(), sz = dir.getStepZ();
        // (ax, az) is the unit vector along the front wall.
        int ax = sz != 0 ? 1 : 0, az = sx != 0 ? 1 : 0;
        plan.set(doorX + sx + ax, 76, doorZ + sz + az, SPlan.AIR);
        // A standing lantern one step out and one to the side of the door.
        plan.set(doorX + sx + ax, 76, doorZ + sz + az, SPlan.lantern(false, false).setValue(LanternBlock.HANGING, false));
        plan.set(doorX + ax, 76, doorZ + az, type == 3 ? SPlan.s(Blocks.QUARTZ_BLOCK) : plan.get(doorX + ax, 76, doorZ + az));
        if (type == 0) {
            // Plain houses get cloth awnings one step out at y 77, three wide; the other types get
            // slabs.
            for (int k = -1; k <= 1; k++) plan.set(doorX + sx + ax * k, 77, doorZ + sz + az * k, SPlan.cloth(seed));
        } else {
            for (int k = -1; k <= 1; k++)
                plan.set(doorX + sx + ax * k, 77, doorZ + sz + az * k, type == 3 ? SPlan.slab(Blocks.QUARTZ_SLAB, false)
                        : SPlan.slab(type == 2 ? Blocks.DEEPSLATE_TILE_SLAB : Blocks.DARK_OAK_SLAB, false));
        }
        plan.set(doorX + sx - ax * 2, 75, doorZ + sz - az * 2, SPlan.AIR);
        // Door waypoint two steps out from the door.
        plan.add("door", doorX + sx * 2, 74, doorZ + sz * 2);
        if (type == 3) {
            // flat roof with a balustrade, and an onion on the larger ones
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                boolean rim = x == x0 || x == x1 || z == z0 || z == z1;
                plan.set(x, top + 1, z, rim ? SPlan.cbr() : SPlan.s(Blocks.QUARTZ_BLOCK));
                if (rim && (x + z) % 2 == 0) plan.set(x, top + 2, z, SPlan.slab(Blocks.QUARTZ_SLAB, false));
            }
            // An onion only when both sides span at least 4.
            if (w >= 4 && d >= 4)
                SivarosPalace.onion(plan, cx, top + 2, cz, new double[] {1.6, 1.8, 1.5, 1.0, 0.4}, SPlan.u(seed, 7L, 904L) < 0.5);
        } else {
            Block stairs;
            switch (type) {
                case 1:
                    // Each type chooses its stair block by the seed.
                    stairs = SPlan.u(seed, 3L, 905L) < 0.5 ? Blocks.DARK_OAK_STAIRS : Blocks.SPRUCE_STAIRS;
                    break;
                case 2:
                    stairs = SPlan.u(seed, 3L, 905L) < 0.5 ? Blocks.DEEPSLATE_TILE_STAIRS : Blocks.PRISMARINE_BRICK_STAIRS;
                    break;
                default:
                    stairs = SPlan.u(seed, 3L, 905L) < 0.5 ? Blocks.DARK_OAK_STAIRS
                            : (Block) Cosmos.ANCIENT_STONE_BRICKS.stairs().get();
                    break;
            }
            // The slab is matched to whichever stair was chosen.
            Block slab = stairs == Blocks.DEEPSLATE_TILE_STAIRS ? Blocks.DEEPSLATE_TILE_SLAB
                    : stairs == Blocks.PRISMARINE_BRICK_STAIRS ? Blocks.PRISMARINE_BRICK_SLAB
                    : stairs == Blocks.SPRUCE_STAIRS ? Blocks.SPRUCE_SLAB
                    : stairs == Blocks.DARK_OAK_STAIRS ? Blocks.DARK_OAK_SLAB
                    : (Block) Cosmos.ANCIENT_STONE_BRICKS.slab().get();
            // Timber and terracotta gables are filled with calcite; null leaves old stone for the
            // plain type.
            gable(plan, x0, z0, x1, z1, top, stairs, slab, type == 2 || type == 1 ? SPlan.s(Blocks.CALCITE) : null);
            // chimney in a corner
            boolean alongX = w >= d;
            int span = alongX ? d : w;
            int chX = alongX ? x1 - 1 : x0 + 1;
            int chZ = alongX ? z0 + 1 : z1 - 1;
            // Rises to half the span above the eave plus two, with a pot on top; span 4 and top 81
            // give stone to y 85 and the pot at 86.
            for (int y = 74; y <= top + span / 2 + 2; y++) plan.set(chX, y, chZ, SPlan.rough());
            plan.set(chX, top + span / 2 + 3, chZ, SteamCity.chimneyPot());
        }
        // a lantern on each floor
        for (int f = 0; f < floors; f++) plan.set(cx, 76 + f * 4, cz, SPlan.lantern(true, false));
        if (floors > 1) {
            // Ladder in an inside corner for houses with more than one storey.
            int lx = x0 + 1, lz = z1 - 1;
            if (lx == doorX && lz == doorZ) lx = x1 - 1;
            for (int y = 74; y < top; y++) plan.set(lx, y, lz, SPlan.ladder(Direction.NORTH));
        }
        // a barrel and a small table
        if (x1 - x0 >= 4) {
            plan.set(x1 - 1, 74, z0 + 1, SPlan.s(Blocks.BARREL));
            plan.set(x0 + 2, 74, z0 + 1, Blocks.SPRUCE_FENCE.defaultBlockState());
            plan.set(x0 + 2, 75, z0 + 1, SPlan.s(Blocks.SPRUCE_PRESSURE_PLATE));
        }
        // Waypoint at the house centre on the ground floor.
        plan.add("house", cx, 74, cz);
        return true;
    }

    /**
     * A gable roof over the footprint, ridge along its longer side: stair courses climbing from both eaves, the
     * gable ends filled with {@code fill} (or old stone), and slabs along the ridge.
     */
    static void gable(SPlan plan, int x0, int z0, int x1, int z1, int eave, Block stairs, Block slab, BlockState fill) {
        // The ridge runs along the longer side; equal sides take x.
        int w = x1 - x0, d = z1 - z0;
        boolean alongX = w >= d;
        int span = alongX ? d : w;
        // Each step rises one block and moves both eaves one in. The first step has lo −1 and hi
        // span + 1, which hangs one block past the walls.
        for (int step = 0; step <= span / 2 + 1; step++) {
            int y = eave + 1 + step;
            int lo = step - 1;
            int hi = span - step + 1;
            if (lo > hi) break;
            // Each course also reaches one block past both gable ends.
            for (int t = alongX ? x0 - 1 : z0 - 1; t <= (alongX ? x1 + 1 : z1 + 1); t++) {
                if (lo == hi) {
                    plan.set(alongX ? t : x0 + lo, y, alongX ? z0 + lo : t, SPlan.slab(slab, false));
                } else {
                    int ax = alongX ? t : x0 + lo, az = alongX ? z0 + lo : t;
                    int bx = alongX ? t : x0 + hi, bz = alongX ? z0 + hi : t;
                    // Stairs face each other from the two slopes.
                    plan.set(ax, y, az, SPlan.stairs(stairs, alongX ? Direction.SOUTH : Direction.EAST, false));
                    plan.set(bx, y, bz, SPlan.stairs(stairs, alongX ? Direction.NORTH : Direction.WEST, false));
                    // On the two gable-end walls, the gap between the slopes is filled.
                    boolean end = alongX ? (t == x0 || t == x1) : (t == z0 || t == z1);
                    if (end) {
                        for (int k = lo + 1; k < hi; k++) {
                            int fx = alongX ? t : x0 + k, fz = alongX ? z0 + k : t;
                            plan.set(fx, y, fz, fill != null ? fill : SPlan.old(fx, y, fz));
                        }
                    }
                }
            }
            // Once the slopes are at most two apart, slabs close the ridge and the loop ends. For
            // span 4: step 0 covers −1..5, step 1 0..4, step 2 1..3 with a slab at 2, so the ridge
            // is at eave + 3.
            if (hi - lo <= 2) {
                // close the ridge with slabs
                for (int t = alongX ? x0 - 1 : z0 - 1; t <= (alongX ? x1 + 1 : z1 + 1); t++)
                    for (int k = lo + 1; k < hi; k++) plan.set(alongX ? t : x0 + k, y, alongX ? z0 + k : t, SPlan.slab(slab, false));
                break;
            }
        }
    }

    /** A slender spruce cypress of trunk height {@code h}. */
    static void cypress(SPlan plan, int x, int z, int h) {
        // The cypress stands on grass at y 73.
        plan.set(x, 73, z, SPlan.s(Blocks.GRASS_BLOCK));
        // Trunk from y 74 to 73 + h − 1.
        for (int y = 74; y <= 73 + h - 1; y++) plan.set(x, y, z, SPlan.s(Blocks.SPRUCE_LOG));
        for (int y = 75; y <= 73 + h + 1; y++) {
            // A plus-shaped layer of leaves up to y 73 + h − 2, then a single column.
            int rad = y < 73 + h - 1 ? 1 : 0;
            for (int dx = -rad; dx <= rad; dx++) for (int dz = -rad; dz <= rad; dz++)
                if (Math.abs(dx) + Math.abs(dz) <= 1) plan.setIfEmpty(x + dx, y, z + dz, leaves(Blocks.SPRUCE_LEAVES));
        }
        // Two leaves at the top make the spire; h 7 puts them at y 80 and 81.
        plan.set(x, 73 + h, z, leaves(Blocks.SPRUCE_LEAVES));
        plan.set(x, 73 + h + 1, z, leaves(Blocks.SPRUCE_LEAVES));
    }

    /** A cherry tree with a flattened round crown. */
    static void blossom(SPlan plan, int x, int z) {
        // Trunk height is 4 plus (int) of twice the SPlan.u value.
        int h = 4 + (int) (SPlan.u(x, z, 991L) * 2);
        for (int y = 74; y <= 73 + h; y++) plan.set(x, y, z, SPlan.s(Blocks.CHERRY_LOG));
        for (int dx = -3; dx <= 3; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -3; dz <= 3; dz++) {
            // Weighting dy by 2.2 flattens the crown: at dy 2, 8.8 + dx² + dz² ≤ 10.24 leaves only
            // the centre and its four neighbours. About one cell in ten is skipped by the 0.9
            // threshold.
            if (Math.sqrt(dx * dx + dy * dy * 2.2 + dz * dz) <= 3.2 && SPlan.u(x + dx * 7L + dy, z + dz, 992L) < 0.9)
                plan.setIfEmpty(x + dx, 73 + h + dy, z + dz, leaves(Blocks.CHERRY_LEAVES));
        }
    }

    /** A random tree: cypress, blossom or dark oak. */
    private static void tree(SPlan plan, int x, int z) {
        double pick = SPlan.u(x, z, 993L);
        // Below 0.45 a cypress, below 0.7 a blossom, otherwise a dark oak.
        if (pick < 0.45) {
            cypress(plan, x, z, 6 + (int) (SPlan.u(x, z, 994L) * 4));
        } else if (pick < 0.7) {
            blossom(plan, x, z);
        } else {
            int h = 4 + (int) (SPlan.u(x, z, 995L) * 3);
            for (int y = 74; y <= 73 + h; y++) plan.set(x, y, z, SPlan.s(Blocks.DARK_OAK_LOG));
            for (int dx = -2; dx <= 2; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
                // The crown is a diamond that shrinks by one for each layer above the trunk top.
                if (Math.abs(dx) + Math.abs(dz) + Math.max(0, dy) <= 3)
                    plan.setIfEmpty(x + dx, 73 + h + dy, z + dz, leaves(Blocks.DARK_OAK_LEAVES));
            }
        }
    }

    /** Planting down the avenue's green strip, then grass patches, trees and farm clutter on free ground. */
    static void greenery(SPlan plan) {
        // Planting along the avenue's centre line, x 0.
        for (int z = 66; z <= 124; z++) {
            // Rows of the meydan are skipped here; it has its own planting.
            if (z >= 83 && z <= 127) continue; // the meydan
            // A cypress every 10 rows and an obelisk 5 rows after each; other rows may get a
            // flower.
            if (Math.floorMod(z, 10) == 0) cypress(plan, 0, z, 7);
            else if (Math.floorMod(z, 10) == 5) obelisk(plan, 0, z);
            else if (SPlan.u(0L, z, 996L) < 0.5)
                plan.set(0, 74, z, SPlan.u(1L, z, 997L) < 0.5 ? SPlan.s(Blocks.BLUE_ORCHID) : SPlan.s(Blocks.CORNFLOWER));
        }
        // A 3-block grid over the city rings.
        for (int x = -140; x <= 140; x += 3) for (int z = -140; z <= 140; z += 3) {
            double rad = r(x, z);
            // Needs the 3 by 3 patch to be free; this test does not claim it.
            if (rad < 66 || rad > 140 || !SivarosKingdom.free(x - 1, z - 1, x + 1, z + 1)) continue;
            double pick = SPlan.u(x, z, 998L);
            // Values above 0.6 leave the spot bare.
            if (pick > 0.6) continue;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // Most patch cells get grass, and some get short grass on top.
                if (SPlan.u(x + dx, z + dz, 999L) < 0.8) plan.set(x + dx, 73, z + dz, SPlan.s(Blocks.GRASS_BLOCK));
                if (SPlan.u(x + dx, z + dz, 1000L) < 0.2) plan.set(x + dx, 74, z + dz, SPlan.s(Blocks.SHORT_GRASS));
            }
            // Trees need a free 5 by 5 and stop at 260; each one claims its 5 by 5 so that others
            // keep apart.
            if (pick < 0.16 && trees < 260 && SivarosKingdom.free(x - 2, z - 2, x + 2, z + 2)) {
                trees++;
                tree(plan, x, z);
                SivarosKingdom.use(x - 2, z - 2, x + 2, z + 2);
            } else if (pick > 0.5) {
                plan.set(x, 74, z, SPlan.u(x, z, 1001L) < 0.5 ? SPlan.s(Blocks.HAY_BLOCK) : SPlan.s(Blocks.COMPOSTER));
            }
        }
    }

    /** A lamp post on a brick base; {@code tall} adds one fence block. */
    static void lampPost(SPlan plan, int x, int z, boolean tall) {
        // The brick base stands on the surface at y 74, so the fence starts at 75.
        int h = tall ? 4 : 3;
        plan.set(x, 74, z, SPlan.rockBricks());
        for (int y = 75; y <= 73 + h; y++) plan.set(x, y, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        // The lantern sits on the fence; a tall post puts it at y 78, a short one at 77.
        plan.set(x, 73 + h + 1, z, SPlan.lantern(false, false));
    }

    /** Lamp posts along the avenues and round the square at the end of the causeway. */
    static void lamps(SPlan plan) {
        // Tall posts every 8 blocks at x ±8, beside the main avenue.
        for (int z = 64; z <= 156; z += 8) {
            if (z >= 83 && z <= 127) continue; // the meydan has its own
            // Spots where plan.has reports a block at y 74 get no post.
            for (int x : new int[] {-8, 8}) if (!plan.has(x, 74, z)) lampPost(plan, x, z, true);
        }
        for (int x = -144; x <= 144; x += 12) {
            if (Math.abs(x) < 60) continue;
            // Short posts on both kerbs of the cross avenue, every 12 blocks, inside radius 145.5.
            for (int z : new int[] {10, 16}) if (!plan.has(x, 74, z) && r(x, z) < 145.5) lampPost(plan, x, z, false);
        }
        for (int z = -144; z <= -66; z += 12) {
            // Short posts at x ±4 along the −Z avenue.
            for (int x : new int[] {-4, 4}) if (!plan.has(x, 74, z)) lampPost(plan, x, z, false);
        }
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            int x = (int) Math.round(Math.cos(a) * 13.5);
            // Eight spots on radius 13.5 around (0, 178); at 270° Math.round(−13.5) is −13, which
            // gives z 165.
            int z = 178 + (int) Math.round(Math.sin(a) * 13.5);
            // Only spots with |x| ≤ 5 and z < 178 are skipped, which here is just (0, 165), so
            // seven posts are built.
            if (Math.abs(x) > 5 || z >= 178) lampPost(plan, x, z, true); // keep the causeway road clear
        }
    }
}
