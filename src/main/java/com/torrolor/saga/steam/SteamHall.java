/*
 * Places the blocks of a walled square, two pairs of palaces, a domed hall and a clock tower
 * through one Writer. build runs plaza, palaces, hall, dome and tower in that order, and the last
 * write to a position wins. So dome cuts through the hall roof, and tower, which runs last,
 * replaces the hall's blocks where their footprints overlap at z -194 to -192. Many loops check
 * w.in for a column or w.near for a feature before writing, and the paving walks only the Writer's
 * x0..x1, z0..z1 range. hall and dome share the wall-top height and roofY; the plaza fountains,
 * benches and channel all derive from the fountain constants.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.material.Fluids;

/** Builds the north plaza, the palaces, the great hall with its dome, and the clock tower. */
final class SteamHall {
    private SteamHall() { }

    // Hall footprint: x from -HX to HX, z from HZ0 to HZ1.
    static final int HX = 26, HZ0 = -226, HZ1 = -192;
    /**
     * Highest course of the hall walls. The copper cap sits one above it at 88, and the roof, eave
     * trim and dome drum are all measured up from here.
     */
    static final int WALL_TOP = 87;
    /**
     * Same formula as the roof loop in hall. ax 0 gives 87 + 1 + 14 = 102 at the ridge; ax 5 gives
     * 87 + 1 + 11 = 99. Chandelier chains use it to reach the roof underside, and dome sets its
     * eave four above roofY(0).
     */
    static int roofY(int ax) { return WALL_TOP + 1 + (28 - Math.abs(ax)) / 2; }

    // Tower.
    static final int TX = 7, TZ0 = -194, TZ1 = -180, MIDZ = -187, T_TOP = 80;
    /**
     * hall keeps its chandeliers at least 12 blocks from this point, and dome centres its drum,
     * cap and chandelier on it.
     */
    static final int DOME_Z = -209;                 // dome over the great hall
    /**
     * Radius of both drum and cap. The drum shell is the ring from 10 to 11.5 out from the centre;
     * the hollow under the cap uses radius 9.8.
     */
    static final double DOME_R = 11;
    static final int FOUNTAIN_X = 16, FOUNTAIN_Z = -174;   // plaza fountain centres (mirrored in x)

    static void build(Writer w) {
        plaza(w);
        palaces(w);
        hall(w);
        dome(w);
        tower(w);
    }

    private static BlockState st(Block b) {
        return b.defaultBlockState();
    }

    /** The north square: tuff paving with granite insets, a railing along the north edge, terraces and
     *  stairs on both sides, two fountains, lamp-posts, trees, obelisks and citizens. */
    private static void plaza(Writer w) {
        // Plaza level; pools and channel floors go one below it and everything else on or above
        // it.
        int g = SteamLayout.NORTH_Y;
        // Paving: polished tuff with granite insets every 10 blocks; tuff-brick grooves between.
        for (int x = w.x0; x <= w.x1; x++) {
            for (int z = w.z0; z <= w.z1; z++) {
                // Only columns that pass both SteamLayout tests are paved; the rest keep whatever
                // was there.
                if (!SteamLayout.northPlaza(x, z) || !SteamLayout.inside(x, z)) continue;
                // Paving repeats on a 10-block grid shifted 4 in x. Example: x 4, z -170 gives px
                // 0, pz 0, a chiseled accent; x 9, z -165 gives px 5, pz 5, the centre of a
                // 13-cell granite diamond (Manhattan distance at most 2).
                int px = Math.floorMod(x - 4, 10), pz = Math.floorMod(z, 10);
                BlockState top;
                if (px == 0 && pz == 0) top = st(Blocks.CHISELED_TUFF_BRICKS);          // accent stones
                else if (px == 0 || pz == 0) top = st(Blocks.TUFF_BRICKS);              // grooves
                else if (Math.abs(px - 5) + Math.abs(pz - 5) <= 2) top = st(Blocks.POLISHED_GRANITE); // granite diamond
                else top = st(Blocks.POLISHED_TUFF);
                // South of z -180, inside |x| <= 4, the roadway replaces the grid: chiseled kerbs
                // at |x| 4, a copper strip on x 0, and deepslate alternating by the parity of z
                // between them.
                if (Math.abs(x) <= 4 && z > -180) {    // central roadway
                    top = Math.abs(x) == 4 ? st(Blocks.CHISELED_TUFF_BRICKS)
                            : Math.abs(x) == 0 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                            : (z & 1) == 0 ? st(Blocks.POLISHED_DEEPSLATE) : st(Blocks.DEEPSLATE_TILES);
                }
                w.set(x, g, z, top);
                // Tuff-brick railing along the north edge, with bulb posts.
                if (z == -169 && Math.abs(x) < SteamLayout.terraceStart(1)) {
                    // Posts fall on x divisible by 6 and get a fence and bulb above their chiseled
                    // block; other cells get only a wall block.
                    boolean post = Math.floorMod(x, 6) == 0;
                    // |x| 15 to 17 is left open so each fountain's three-wide channel (x = ±16 ±
                    // 1) can pass through the railing row at z -169.
                    boolean gate = Math.abs(Math.abs(x) - 16) <= 1;          // gap where the fountain channel runs
                    if (!gate) {
                        w.set(x, g + 1, z, post ? st(Blocks.CHISELED_TUFF_BRICKS) : st(Blocks.TUFF_BRICK_WALL));
                        if (post) {
                            w.set(x, g + 2, z, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
                            w.set(x, g + 3, z, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
                        }
                    }
                }
            }
        }

        // Terrace fronts on both sides: arcaded tuff walls with a copper frieze.
        for (int sd : new int[]{-1, 1}) {
            // The terrace front stands at x = ±terraceStart(2).
            int frontX = sd * SteamLayout.terraceStart(2);
            for (int z = w.z0; z <= w.z1; z++) {
                // Only z below NORTH_Z gets a front, and the column must also pass both inside and
                // w.in.
                if (z >= SteamLayout.NORTH_Z || !SteamLayout.inside(frontX, z) || !w.in(frontX, z)) continue;
                // Bays are 8 long: zt 0 is a chiseled pier, zt 2..6 the arch, zt 4 its centre.
                int zt = Math.floorMod(z, 8);
                for (int y = g + 1; y <= SteamLayout.terraceY(2); y++) {
                    int rel = y - g - 1;
                    // rel 0 and the course at terrace height are polished tuff; the frieze at rel
                    // 14 overrides the brick, and the arch below can override both.
                    BlockState s = (rel == 0 || y == SteamLayout.terraceY(2))
                            ? st(Blocks.POLISHED_TUFF) : (zt == 0 ? st(Blocks.CHISELED_TUFF_BRICKS) : st(Blocks.TUFF_BRICKS));
                    if (rel == 14) s = st(Blocks.CUT_COPPER.waxed().unaffected());                 // frieze band
                    w.set(frontX, y, z, s);
                    // Arched opening in each bay, backed by a brick wall
                    if (zt >= 2 && zt <= 6 && rel >= 1 && (rel <= 8 || Math.hypot(zt - 4, rel - 8) < 2.6)) {
                        // The arch is open from rel 1 to 8 over zt 2..6, with a rounded crown
                        // under hypot 2.6. zt 3 to 5 stay open to rel 10 (zt 3, rel 10: hypot(1,2)
                        // = 2.24); zt 2 and 6 stay open to rel 9.
                        w.set(frontX, y, z, SteamBuild.AIR);
                        // The block one further from x = 0 closes each opening: a tuff sill at rel
                        // 1, brick above.
                        w.set(frontX + sd, y, z, rel == 1 ? st(Blocks.POLISHED_TUFF) : st(Blocks.BRICKS));
                    }
                }
                // At each bay centre the pot replaces the rel-0 tuff, and the lantern hangs at rel
                // 7 inside the arch from a chain at rel 8. The light sits in the brick backing.
                if (zt == 4) {   // light, pot and hanging lantern in each bay
                    w.set(frontX + sd, g + 6, z, SteamBuild.light(14));
                    w.set(frontX, g + 1, z, Blocks.DECORATED_POT.defaultBlockState());
                    w.set(frontX, g + 8, z, SteamBuild.lantern(true));
                    w.set(frontX, g + 9, z, SteamBuild.chain(Direction.Axis.Y));
                }
            }
        }
        // Stairs from the square up to each terrace.
        for (int sd : new int[]{-1, 1}) {
            // One pass per step. rise 0 is at z -171 and each rise moves one block north, so the
            // last step, rise terraceY(2) - g, reaches terrace height.
            for (int rise = 0; rise <= SteamLayout.terraceY(2) - g; rise++) {
                int z = -171 - rise;
                for (int k = SteamLayout.terraceStart(2) - 3; k <= SteamLayout.terraceStart(2) - 1; k++) {
                    int x = sd * k;
                    if (!w.in(x, z)) continue;
                    // Fills under each tread so the flight is solid; rises 0 and 1 have nothing to
                    // fill.
                    for (int y = g + 1; y < g + rise; y++) w.set(x, y, z, st(Blocks.STONE_BRICKS));
                    if (rise > 0) w.set(x, g + rise, z, SteamBuild.stair(Blocks.STONE_BRICK_STAIRS, Direction.NORTH, false));
                    // Clears four blocks above each tread, cutting a passage through the terrace
                    // front.
                    for (int y = g + rise + 1; y <= g + rise + 4; y++) w.set(x, y, z, SteamBuild.AIR);
                }
                // railed side wall with lantern posts
                int inner = sd * (SteamLayout.terraceStart(2) - 4);
                // The side wall stands one block nearer x = 0 than the flight, follows its rise
                // and is capped with a wall block; rise 0 gets none.
                if (rise > 0 && w.in(inner, z)) {
                    for (int y = g + 1; y < g + rise; y++) w.set(inner, y, z, st(Blocks.TUFF_BRICKS));
                    w.set(inner, g + rise, z, st(Blocks.TUFF_BRICKS));
                    w.set(inner, g + rise + 1, z, st(Blocks.TUFF_BRICK_WALL));
                    // Posts at rises 5, 10, 15 and so on carry a fence and a standing lantern.
                    if (rise % 5 == 0) {
                        w.set(inner, g + rise + 2, z, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
                        w.set(inner, g + rise + 3, z, SteamBuild.lantern(false));
                    }
                }
            }
            // landing at the top of the stairs
            for (int k = SteamLayout.terraceStart(2) - 3; k <= SteamLayout.terraceStart(2) - 1; k++) {
                for (int rm = 0; rm <= 2; rm++) {
                    // Three rows just north of the top step are filled solid from g + 1 to terrace
                    // level under a polished tuff top, so the flight meets the terrace flush.
                    int z = -171 - (SteamLayout.terraceY(2) - g) - 1 - rm;
                    for (int y = g + 1; y <= SteamLayout.terraceY(2); y++)
                        w.set(sd * k, y, z, y == SteamLayout.terraceY(2) ? st(Blocks.POLISHED_TUFF) : st(Blocks.STONE_BRICKS));
                }
            }
        }
        // Fountains: round pools lit by sea lanterns, with a copper vent column in the middle.
        for (int sd : new int[]{-1, 1}) {
            int fx = sd * FOUNTAIN_X, fz = FOUNTAIN_Z;
            // Skips a fountain for which w.near with radius 12 is false.
            if (!w.near(fx, fz, 12)) continue;
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++) {
                    double d = Math.hypot(dx, dz);
                    if (d > 4.4) continue;
                    // Rings by distance from the centre. 3.4 < d <= 4.4 is the lip: tuff one high
                    // over a brick base. Inside that is water one deep, floored with prismarine
                    // brick, and sea lanterns under the central 3x3, where d < 1.5.
                    if (d > 3.4) {
                        w.set(fx + dx, g + 1, fz + dz, st(Blocks.POLISHED_TUFF));   // pool lip
                        w.set(fx + dx, g, fz + dz, st(Blocks.TUFF_BRICKS));
                    } else {
                        w.set(fx + dx, g, fz + dz, st(Blocks.WATER));          // pool
                        w.set(fx + dx, g - 1, fz + dz, d < 1.5 ? st(Blocks.SEA_LANTERN) : st(Blocks.PRISMARINE_BRICKS));
                    }
                }
            // The column starts at g, so it replaces the centre water; the vent caps it at g + 6.
            for (int y = g; y <= g + 6; y++) w.set(fx, y, fz, y == g + 6 ? SteamBuild.vent() : st(Blocks.CUT_COPPER.waxed().unaffected()));
            // Gears at g + 3 and inverted stairs at g + 5 sit on the four blocks beside the
            // column, each stair given the direction back toward it.
            for (Direction dd : Direction.Plane.HORIZONTAL) {   // gears and copper stair brackets on four sides
                w.set(fx + dd.getStepX(), g + 3, fz + dd.getStepZ(), SteamBuild.gear(dd));
                w.set(fx + dd.getStepX(), g + 5, fz + dd.getStepZ(), SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().unaffected(), dd.getOpposite(), true));
            }
            // a water channel running north to the plaza edge, where the water is made to flow
            for (int z = fz + 4; z <= -169; z++) for (int dx = -1; dx <= 1; dx++) {
                // The channel runs three wide from the pool edge (fz + 4 = -170) to the railing
                // row at -169. Its last row is written straight into w.level so that a fluid tick
                // can be scheduled there; the other rows go through w.set.
                if (z == -169 && w.in(fx + dx, z)) {
                    BlockPos pp = new BlockPos(fx + dx, g, z);
                    // Flag 2 sends the change to clients without notifying neighbours. The tick
                    // scheduled one game tick later is what makes this water flow out over the
                    // edge.
                    w.level.setBlock(pp, st(Blocks.WATER), 2);
                    w.level.scheduleTick(pp, Fluids.WATER, 1);
                } else w.set(fx + dx, g, z, st(Blocks.WATER));
                w.set(fx + dx, g - 1, z, dx == 0 && Math.floorMod(z, 3) == 0 ? st(Blocks.SEA_LANTERN) : st(Blocks.PRISMARINE_BRICKS));
            }
            for (int z = fz + 4; z <= -169; z++) {   // curbs beside the channel
                w.set(fx - 2, g, z, st(Blocks.TUFF_BRICKS));
                w.set(fx + 2, g, z, st(Blocks.TUFF_BRICKS));
            }
        }

        // Great lamp-posts either side of the roadway.
        for (int z = -177; z <= -170; z += 6)
            for (int sd : new int[]{-1, 1})
                greatLamp(w, sd * 6, g, z);

        // Trees along the east and west edges of the square.
        for (int sd : new int[]{-1, 1})
            for (int z : new int[]{-178, -197, -215}) {
                // Trees stand at x = ±38 on three rows. Each is skipped unless w.near with radius
                // 10 holds and the trunk column is inside the layout.
                if (!w.near(sd * 38, z, 10) || !SteamLayout.inside(sd * 38, z)) continue;
                // The hash of side and row is the seed for the trunk height and every leaf choice
                // in copperTree.
                copperTree(w, sd * 38, g, z, Writer.hash(sd, z, 77));
            }

        // Obelisks on both sides, and citizens standing about the square.
        for (int sd : new int[]{-1, 1}) if (w.near(sd * 24, -173, 6)) obelisk(w, sd * 24, g, -173);
        // A citizen is placed only where w.near with radius 1 holds. The fifth argument is
        // floorMod(x * 41 + z, 360); for (-20, -176) that is -996 mod 360 = 84.
        for (int[] p : new int[][]{{-20, -176}, {21, -178}, {-30, -186}, {31, -190}, {-36, -205}, {35, -210}, {-14, -172}, {13, -183}})
            if (w.near(p[0], p[1], 1))
                SteamFolk.citizen(w, p[0], g + 1, p[1], Math.floorMod(p[0] * 41 + p[1], 360),
                        12, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18);

        // Dark-oak stair benches on the north side of each fountain.
        for (int sd : new int[]{-1, 1})
            for (int zm : new int[]{-6, 6}) {
                int x = sd * FOUNTAIN_X, z = FOUNTAIN_Z + zm;
                // Only the row 6 north of each fountain, at z -180, is built; z -168 is greater
                // than -171 and is skipped.
                if (z > -171) continue;
                for (int dx = -1; dx <= 1; dx++)
                    w.set(x + dx, g + 1, z, SteamBuild.stair(Blocks.DARK_OAK_STAIRS, zm < 0 ? Direction.NORTH : Direction.SOUTH, false));
            }

    }

    /** A great lamp-post: tuff base, lightning-rod shaft, copper cap with four hanging lanterns and a bulb on top. */
    static void greatLamp(Writer w, int x, int g, int z) {
        w.set(x, g + 1, z, st(Blocks.POLISHED_TUFF));
        w.set(x, g + 2, z, st(Blocks.TUFF_BRICK_WALL));
        // The lightning-rod shaft runs g + 3 to g + 5, under the copper cap at g + 6.
        for (int y = g + 3; y <= g + 5; y++) w.set(x, y, z, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        w.set(x, g + 6, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
        // Each side of the cap gets a fence arm at g + 6, with its axis set from its direction,
        // and a lantern hanging just below at g + 5.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            w.set(x + d.getStepX(), g + 6, z + d.getStepZ(), SteamBuild.fence(Blocks.DARK_OAK_FENCE, d.getAxis()));
            w.set(x + d.getStepX(), g + 5, z + d.getStepZ(), SteamBuild.lantern(true));
        }
        w.set(x, g + 7, z, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
    }

    /** A tree: moss bed in a tuff ring, dark-oak trunk, azalea canopy with some flowering leaves,
     *  copper brackets with hanging lanterns, and a shroomlight in the crown. */
    static void copperTree(Writer w, int x, int g, int z, long seed) {
        // Bed of radius 3.3. The band from 2.4 out is polished tuff under a bottom slab, forming a
        // low ring; inside it is moss.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > 3.3) continue;
                w.set(x + dx, g, z + dz, d > 2.4 ? st(Blocks.POLISHED_TUFF) : st(Blocks.MOSS_BLOCK));
                if (d > 2.4) w.set(x + dx, g + 1, z + dz, SteamBuild.slab(Blocks.POLISHED_TUFF_SLAB, false));
            }
        // Trunk height is 6 plus the truncated value of three times Writer.unit(seed, 1, 5); top
        // is the last log.
        int trunk = 6 + (int) (Writer.unit(seed, 1, 5) * 3);
        for (int y = g + 1; y <= g + trunk; y++) w.set(x, y, z, SteamBuild.log(Blocks.DARK_OAK_LOG, Direction.Axis.Y));
        int top = g + trunk;
        for (int dx = -4; dx <= 4; dx++)
            for (int dy = -2; dy <= 3; dy++)
                for (int dz = -4; dz <= 4; dz++) {
                    // The canopy is a squashed ellipsoid around the trunk top, radius 4 across and
                    // reaching 3 up (dy² / 9). Below, the divisor 5 narrows it quickly: dy -1
                    // allows horizontal radius 3.6, dy -2 only 1.8.
                    double d = (dx * dx + dz * dz) / 16.0 + (dy * dy) / (dy < 0 ? 5.0 : 9.0);
                    if (d > 1.0) continue;
                    // Outer leaves (d > 0.6) are dropped where the hash falls under 0.12,
                    // roughening the edge; inner leaves are always placed.
                    if (Writer.unit(x + dx * 7 + dy * 131, z + dz, seed) < 0.12 && d > 0.6) continue;
                    // PERSISTENT stops these leaves from decaying, whatever their distance from a
                    // log.
                    w.set(x + dx, top + dy, z + dz, (Writer.unit(x + dx, z + dz + dy * 17, seed + 3) < 0.35
                            ? Blocks.FLOWERING_AZALEA_LEAVES : Blocks.AZALEA_LEAVES).defaultBlockState()
                            .setValue(LeavesBlock.PERSISTENT, true));
                }
        // hanging lanterns on copper brackets at the canopy's four edges
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Brackets run out at top - 1 for r 1 and 2 and step up to top at r 3. Together with
            // the lantern, chain and copper block at r 4, they overwrite canopy leaves where they
            // meet.
            for (int r = 1; r <= 3; r++) w.set(x + d.getStepX() * r, top - 1 + (r == 3 ? 1 : 0), z + d.getStepZ() * r, st(Blocks.CUT_COPPER.waxed().unaffected()));
            w.set(x + d.getStepX() * 4, top - 2, z + d.getStepZ() * 4, SteamBuild.lantern(true));
            w.set(x + d.getStepX() * 4, top - 1, z + d.getStepZ() * 4, SteamBuild.chain(Direction.Axis.Y));
            w.set(x + d.getStepX() * 4, top, z + d.getStepZ() * 4, st(Blocks.CUT_COPPER.waxed().unaffected()));
        }
        // Four more lanterns hang at the diagonals (±2, ±2), three below the top, each from a
        // chain one block higher.
        for (int[] o : new int[][]{{2, 2}, {-2, 2}, {2, -2}, {-2, -2}}) w.set(x + o[0], top - 3, z + o[1], SteamBuild.lantern(true));
        for (int[] o : new int[][]{{2, 2}, {-2, 2}, {2, -2}, {-2, -2}}) w.set(x + o[0], top - 2, z + o[1], SteamBuild.chain(Direction.Axis.Y));   // chains for the hanging lanterns
        w.set(x, top + 1, z, Blocks.SHROOMLIGHT.defaultBlockState());        // heart within the leaves
    }

    /** An obelisk: stepped tuff plinth with gears, chiseled shaft with copper bands, lightning rod
     *  and copper bulb. */
    static void obelisk(Writer w, int x, int g, int z) {
        // The outer 5x5 ring is stairs, each facing back toward the centre along its side (east
        // faces west, south faces north; corners follow the x rule). The inner 3x3 is polished
        // tuff.
        for (int dx = -2; dx <= 2; dx++)             // stepped base, 5x5 → 3x3
            for (int dz = -2; dz <= 2; dz++) {
                w.set(x + dx, g + 1, z + dz, Math.abs(dx) == 2 || Math.abs(dz) == 2
                        ? SteamBuild.stair(Blocks.POLISHED_TUFF_STAIRS, Math.abs(dx) == 2 ? (dx > 0 ? Direction.WEST : Direction.EAST)
                        : (dz > 0 ? Direction.NORTH : Direction.SOUTH), false) : st(Blocks.POLISHED_TUFF));
            }
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                w.set(x + dx, g + 2, z + dz, st(Blocks.TUFF_BRICKS));     // plinth
                // At g + 3 the corners of the 3x3 (|dx| + |dz| = 2) are copper and the rest
                // chiseled; the gears sit one further out, at distance 2.
                w.set(x + dx, g + 3, z + dz, Math.abs(dx) + Math.abs(dz) == 2   // copper corners
                        ? st(Blocks.CUT_COPPER.waxed().unaffected()) : st(Blocks.CHISELED_TUFF_BRICKS));
            }
        for (Direction dd : Direction.Plane.HORIZONTAL)   // gears on the plinth
            w.set(x + dd.getStepX() * 2, g + 3, z + dd.getStepZ() * 2, SteamBuild.gear(dd));
        // Bands fall on absolute y divisible by 4, so their place on the shaft shifts with g.
        for (int y = g + 4; y <= g + 13; y++)            // shaft
            w.set(x, y, z, (y % 4 == 0) ? st(Blocks.CUT_COPPER.waxed().unaffected()) : st(Blocks.CHISELED_TUFF_BRICKS));
        w.set(x, g + 14, z, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        w.set(x, g + 15, z, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().unaffected()));
    }

    // ---------- palaces east and west of the hall, each with its own variant ------
    private static void palaces(Writer w) {
        int g = SteamLayout.NORTH_Y;
        // Rows are {x, z, variant}. East palaces at x 48 face west toward x = 0, and west ones at
        // x -48 face east; each of the variants 0..3 is used once.
        int[][] eastPal = {{48, -193, 0}, {48, -218, 2}};
        int[][] westPal = {{-48, -173, 1}, {-48, -198, 3}};
        for (int[] p : eastPal)
            if (w.near(p[0] + 7, p[1] + 10, 22)) SteamPalace.build(w, p[0], g, p[1], Direction.WEST, p[2]);
        for (int[] p : westPal)
            if (w.near(p[0] - 7, p[1] - 10, 22)) SteamPalace.build(w, p[0], g, p[1], Direction.EAST, p[2]);
    }

    // ----------------------------------------------------------------------------------------- hall ---

    private static boolean window(int u) { int p = Math.floorMod(u, 6); return p >= 2 && p <= 4; }

    /**
     * Works at the plaza level g in a fixed sequence: floor, shell, buttresses, roof, then
     * interior fittings and the altar end. The shell loop empties the interior, so everything
     * placed after it survives.
     */
    private static void hall(Writer w) {
        int g = SteamLayout.NORTH_Y;
        BlockState brick = st(Blocks.BRICKS);
        BlockState chbr = st(Blocks.CHISELED_TUFF_BRICKS);
        BlockState tuff = st(Blocks.POLISHED_TUFF);
        // Floor slab under the footprint.
        for (int x = -HX; x <= HX; x++)
            for (int z = HZ0; z <= HZ1; z++)
                if (w.in(x, z)) w.set(x, g, z, ((x + z) & 1) == 0 ? st(Blocks.POLISHED_GRANITE) : st(Blocks.POLISHED_TUFF));

        // Shell: brick walls with chiseled piers every 6 blocks and tall stained-glass windows between.
        for (int x = -HX; x <= HX; x++)
            for (int z = HZ0; z <= HZ1; z++) {
                if (!w.in(x, z)) continue;
                boolean gableWall = Math.abs(x) == HX;     // windows run along Z on the gable ends
                boolean sideWall = (z == HZ0) || (z == HZ1);
                for (int y = g + 1; y <= WALL_TOP; y++) {
                    // Columns on neither wall are interior and are emptied from g + 1 to WALL_TOP,
                    // which is why all fittings come after this loop.
                    if (!gableWall && !sideWall) { w.set(x, y, z, SteamBuild.AIR); continue; }
                    int pos = gableWall ? z : x;
                    // Piers stand where the position along the wall is divisible by 6, and at the
                    // four corners, which belong to both walls.
                    boolean winHere = Math.floorMod(pos, 6) == 0 || (gableWall && sideWall);   // corner piers
                    // Courses g + 1 and g + 2 are tuff; above them piers are chiseled and bays
                    // brick.
                    BlockState s = y <= g + 2 ? tuff : (winHere ? chbr : brick);
                    int dh = y - (g + 1);
                    // window(pos) holds for floorMod(pos, 6) from 2 to 4. Each bay between piers
                    // at 0 and 6 thus gets a three-wide window over dh 3..17, with brick left at 1
                    // and 5.
                    if (!winHere && window(pos) && dh >= 3 && dh <= 17) {
                        // row is -1, 0 or 1. At dh 17 only row 0 is glass, which points the window
                        // top. dh 15 to 17 are orange, the lower panes yellow.
                        int row = Math.floorMod(pos, 6) - 3;                          // offset from the window's centre column
                        boolean mullion = (dh == 17 && row != 0);                     // only the centre column reaches the top row
                        if (!mullion) s = SteamBuild.pane(dh > 14 ? Blocks.STAINED_GLASS_PANE.orange() : Blocks.STAINED_GLASS_PANE.yellow(),
                                gableWall ? Direction.Axis.Z : Direction.Axis.X);
                    }
                    // Copper bands at dh 2 and 18 cross piers and windows alike, just below and
                    // just above the glazing.
                    if (dh == 18 || dh == 2) s = st(Blocks.CUT_COPPER.waxed().unaffected());      // copper bands
                    w.set(x, y, z, s);
                }
                if (gableWall || sideWall) w.set(x, WALL_TOP + 1, z, st(Blocks.CUT_COPPER.waxed().exposed()));
            }

        // Buttresses between the bays: tuff-brick spurs topped with copper bulbs, and a bracketed lantern on each.
        for (int z = HZ0; z <= HZ1; z++)
            if (Math.floorMod(z, 6) == 0)
                for (int sx : new int[]{-1, 1}) {
                    // Buttresses stand one block outside the x = ±26 walls, at every z divisible
                    // by 6, in line with those walls' piers.
                    for (int y = g + 1; y <= WALL_TOP; y++)
                        w.set(sx * (HX + 1), y, z, y <= g + 2 ? tuff : st(Blocks.TUFF_BRICKS));
                    w.set(sx * (HX + 1), WALL_TOP + 1, z, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
                    // The lantern sits one block further out at g + 13, on an upside-down stair
                    // bracket at g + 12.
                    w.set(sx * (HX + 2), g + 13, z, SteamBuild.lantern(false));
                    w.set(sx * (HX + 2), g + 12, z, SteamBuild.stair(Blocks.TUFF_BRICK_STAIRS, sx > 0 ? Direction.WEST : Direction.EAST, true));
                }

        // Roof: copper eave trim, then a pitched roof of oxidized copper with a ridge along x = 0.
        for (int z = HZ0 - 1; z <= HZ1 + 1; z++)
            for (int sx : new int[]{-1, 1})
                w.set(sx * (HX + 1), WALL_TOP + 2, z, SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().exposed(), sx > 0 ? Direction.WEST : Direction.EAST, false));
        // The roof spans x -27..27 and z -227..-191, one block past the walls on every side.
        for (int x = -(HX + 1); x <= HX + 1; x++) {
            int h = 28 - Math.abs(x);
            // h / 2 rises by one every second column. In each pair the even-h column takes a stair
            // and the odd-h column, nearer the ridge, a top slab at the same y. So x ±26 (h 2) and
            // ±25 (h 3) both sit at 89, and the ridge (h 28) sits at 102.
            int y0 = WALL_TOP + 1 + h / 2;
            boolean ridge = (x == 0);
            for (int z = HZ0 - 1; z <= HZ1 + 1; z++) {
                if (!w.in(x, z)) continue;
                if (ridge) {
                    w.set(x, y0, z, st(Blocks.CUT_COPPER.waxed().oxidized()));
                    w.set(x, y0 + 1, z, SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().oxidized(), false));
                } else if ((h & 1) == 0) w.set(x, y0, z, SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().oxidized(), x < 0 ? Direction.EAST : Direction.WEST, false));
                else w.set(x, y0, z, SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().oxidized(), true));
                // brick gable ends with a round window
                if ((z == HZ0 || z == HZ1) && Math.abs(x) < HX) {
                    // The gable fill on the two end walls runs from 89 to just under the roof
                    // course y0, so its top follows the slope.
                    for (int y = WALL_TOP + 2; y < y0; y++) {
                        // Round window centred on x 0, y 94: panes within 3.2, a copper ring out
                        // to 4.2, brick beyond.
                        double d = Math.hypot(x, y - (WALL_TOP + 7));
                        w.set(x, y, z, d < 3.2 ? SteamBuild.pane(Blocks.STAINED_GLASS_PANE.orange(), Direction.Axis.X)
                                : d < 4.2 ? st(Blocks.CUT_COPPER.waxed().unaffected()) : brick);
                    }
                }
            }
        }

        // Nave columns: tuff-brick shafts with copper caps and stair brackets.
        for (int z = HZ0 + 3; z <= HZ1 - 3; z += 6)
            for (int sx : new int[]{-11, 11}) {
                // Columns at x = ±11 on z -223, -217 … -199 run the full wall height under a
                // copper cap, with an inverted stair bracket at g + 15.
                if (!w.in(sx, z)) continue;
                for (int y = g + 1; y <= WALL_TOP; y++)
                    w.set(sx, y, z, y == WALL_TOP ? st(Blocks.CUT_COPPER.waxed().unaffected())
                            : (y == g + 1 ? tuff : st(Blocks.TUFF_BRICKS)));
                w.set(sx, g + 15, z, SteamBuild.stair(Blocks.TUFF_BRICK_STAIRS, sx > 0 ? Direction.WEST : Direction.EAST, true));
            }
        // Chandeliers hanging from the roof along the nave, clear of the dome, and lights down the hall.
        for (int z = HZ0 + 3; z <= HZ1 - 3; z += 6) {
            for (int sx : new int[]{-5, 5}) {
                // Skips any chandelier within 12 of the dome centre. With sx = ±5, z -217 is 9.4
                // away and z -199 is 11.2 away, so only row z -223 (14.9 away) gets chandeliers.
                if (!w.in(sx, z) || Math.hypot(sx, z - DOME_Z) < 12) continue;
                // The chain runs from 83 up to 98, one under roofY(±5) = 99. The hub at 82 has
                // inverted stair arms with lanterns under them at 81, and a froglight under the
                // hub.
                for (int y = WALL_TOP - 4; y <= roofY(sx) - 1; y++) w.set(sx, y, z, SteamBuild.chain(Direction.Axis.Y));
                w.set(sx, WALL_TOP - 5, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    w.set(sx + d.getStepX(), WALL_TOP - 5, z + d.getStepZ(), SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().unaffected(), d.getOpposite(), true));
                    w.set(sx + d.getStepX(), WALL_TOP - 6, z + d.getStepZ(), SteamBuild.lantern(true));
                }
                w.set(sx, WALL_TOP - 6, z, st(Blocks.PEARLESCENT_FROGLIGHT));
            }
            w.set(0, g + 7, z, SteamBuild.light(15));
            w.set(-18, g + 7, z, SteamBuild.light(15));
            w.set(18, g + 7, z, SteamBuild.light(15));
        }
        // Carpet runner down the nave, with rows of pews either side.
        for (int z = HZ0 + 3; z < HZ1 - 2; z++) {
            for (int x = -2; x <= 2; x++)
                if (w.in(x, z)) w.set(x, g + 1, z, Math.abs(x) == 2 ? st(Blocks.CARPET.orange()) : st(Blocks.CARPET.red()));
            // Pews take z divisible by 3 from -216 to -195, at |x| 4..9 on both sides of the
            // runner, all facing south.
            if (Math.floorMod(z, 3) == 0 && z > -217)
                for (int k = 4; k <= 9; k++)
                    for (int sx : new int[]{-1, 1})
                        w.set(sx * k, g + 1, z, SteamBuild.stair(Blocks.DARK_OAK_STAIRS, Direction.SOUTH, false));
        }
        // Lanterns and lecterns on copper blocks along the side walls, each with a seat.
        for (int z = HZ0 + 4; z <= HZ1 - 4; z += 6)
            for (int sx : new int[]{-24, 24})
                if (w.in(sx, z)) {
                    w.set(sx, g + 1, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
                    // Bit 2 of z picks the fitting: z -222, -210 and -198 have it set and get
                    // lecterns; -216 and -204 get lanterns.
                    w.set(sx, g + 2, z, (z & 2) == 0 ? SteamBuild.lantern(false) : Blocks.LECTERN.defaultBlockState());
                    // The seat is a stair one block south of each copper block.
                    w.set(sx, g + 1, z + 1, SteamBuild.stair(Blocks.DARK_OAK_STAIRS, sx > 0 ? Direction.EAST : Direction.WEST, false));
                }

        // Altar dais + copper gear screen.
        for (int x = -9; x <= 9; x++)
            for (int z = HZ0 + 1; z <= HZ0 + 3; z++)
                w.set(x, g + 1, z, z == HZ0 + 3 ? SteamBuild.stair(Blocks.POLISHED_TUFF_STAIRS, Direction.NORTH, false) : st(Blocks.POLISHED_TUFF));
        for (int x = -23; x <= 23; x += 4)
            for (int y = g + 5; y <= g + 19; y += 4) {
                // x / 4 truncates toward zero (-23 gives -5, 9 gives 2), and each step of 4 in x
                // or y flips the parity. The result is a checkerboard of gears on the wall's inner
                // face, with a gap for |x| <= 5 around the clock.
                if (Math.abs(x) <= 5 || Math.floorMod(x / 4 + y / 4, 2) != 0) continue;
                w.set(x, y, HZ0 + 1, SteamBuild.gear(Direction.SOUTH));
            }
        // Great clock over the dais, on a copper panel in the north wall.
        for (int x = -5; x <= 5; x++) for (int y = g + 8; y <= g + 18; y++) {
            // The panel is 11x11 on the wall plane itself, with unweathered copper on its outer
            // ring.
            boolean ring = Math.abs(x) == 5 || y == g + 8 || y == g + 18;
            w.set(x, y, HZ0, ring ? st(Blocks.CUT_COPPER.waxed().unaffected()) : st(Blocks.CUT_COPPER.waxed().weathered()));
        }
        // The clock stands one block in front of the panel's centre row, g + 13, facing into the
        // hall.
        w.set(0, g + 13, HZ0 + 1, SteamCity.GREAT_CLOCK.get().defaultBlockState()
                .setValue(GreatClockBlock.FACING, Direction.SOUTH));

        // Copper-framed doorway in the north wall under the clock.
        for (int x = -4; x <= 4; x++)
            for (int y = g + 1; y <= g + 8; y++) {
                // The opening is 5 wide up to g + 6 and 3 wide at g + 7. The |x| 3 columns and row
                // g + 8 form the copper frame, replacing the panel's bottom row there.
                boolean void_ = Math.abs(x) <= 2 && (y <= g + 6 || (y == g + 7 && Math.abs(x) <= 1));
                if (w.in(x, HZ0)) {
                    if (void_) w.set(x, y, HZ0, SteamBuild.AIR);
                    else if (Math.abs(x) <= 3 && y <= g + 8)
                        w.set(x, y, HZ0, Math.abs(x) == 3 || y == g + 8 ? st(Blocks.CUT_COPPER.waxed().unaffected()) : st(Blocks.CUT_COPPER.waxed().exposed()));
                }
            }
        // Clears x -2..2 from g + 2 to g + 6 over the three dais rows, in line with the opening;
        // the dais course at g + 1 stays.
        for (int x = -2; x <= 2; x++) for (int z = HZ0 + 1; z <= HZ0 + 3; z++) if (w.in(x, z))
            for (int y = g + 2; y <= g + 6; y++) w.set(x, y, z, SteamBuild.AIR);
    }

    // ------------------------------------------------------------------------------------ dome -------

    private static void dome(Writer w) {
        // eave = roofY(0) + 4 = 106, four above the hall ridge. The drum fills 88..105 and the cap
        // starts at 106.
        int cx = 0, cz = DOME_Z, eave = roofY(0) + 4;
        for (int x = -12; x <= 12; x++)
            for (int z = cz - 12; z <= cz + 12; z++) {
                if (!w.in(x, z)) continue;
                double dd = Math.hypot(x, z - cz);
                // Only columns within 11.5 of the centre are touched, so the dome replaces the
                // hall roof and ridge inside that circle.
                if (dd > DOME_R + 0.5) continue;
                for (int y = WALL_TOP + 1; y < eave; y++) {
                    // From 10 out the column is drum wall; inside 10 it is cleared, opening the
                    // hall roof up to the cap.
                    if (dd > DOME_R - 1.0) {   // shell
                        // atan2 + π lies in (0, 2π], so sectors runs from 0 to 16 in 22.5° slices;
                        // due east (x > 0, z = cz) gives 8, an even slice.
                        int sectors = (int) Math.floor((Math.atan2(z - cz, x) + Math.PI) * 8 / Math.PI);
                        // Even slices get a glass band over 101..104, odd slices chiseled tuff
                        // over 100..104. Row 105 is copper all round, and the rest is brick.
                        boolean ribStripe = ((sectors & 1) == 0) && y > eave - 6 && y < eave - 1;
                        w.set(x, y, z, y == eave - 1 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                                : (ribStripe ? SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), Math.abs(x) > Math.abs(z - cz) ? Direction.Axis.Z : Direction.Axis.X)
                                : ((sectors & 1) == 1 && y > eave - 7 ? st(Blocks.CHISELED_TUFF_BRICKS) : st(Blocks.BRICKS))));
                    } else w.set(x, y, z, SteamBuild.AIR);
                }
                // Dome cap above the drum: copper ribs on oxidized copper, hollow inside.
                int top = eave + (int) Math.round(Math.sqrt(Math.max(0, DOME_R * DOME_R - dd * dd)) * 0.95);
                // The cap is a sphere flattened to 0.95: at the centre, top = 106 + round(10.45) =
                // 116. hollow is the same shape at radius 9.8, or -1 where dd >= 9.8.
                double hollow = dd < DOME_R - 1.2 ? Math.sqrt((DOME_R - 1.2) * (DOME_R - 1.2) - dd * dd) * 0.95 : -1;
                for (int y = eave; y <= top; y++) {
                    // True means y lies above the hollow, so the block is shell. At the centre
                    // hollow is 9.31, so y > 114.81: 115 and 116 are copper and 106..114 air.
                    // Where hollow is -1, the whole column from the eave up is shell.
                    boolean inHollow = y > eave + hollow - 0.5;   // shell above the hollow interior
                    // Angles are rounded to sixteenths of π and every fourth is kept, so ribs lie
                    // 45° apart: angles 0 and π/4 are ribs, π/8 is not.
                    boolean rib = Math.floorMod((int) Math.round(Math.atan2(z - cz, x) * 16 / Math.PI), 4) == 0;
                    if (inHollow) w.set(x, y, z, rib ? st(Blocks.CUT_COPPER.waxed().weathered()) : st(Blocks.COPPER_BLOCK.waxed().oxidized()));
                    else w.set(x, y, z, SteamBuild.AIR);
                }
                // After the cap loop, the outer ring (dd > 10.5) at 106 is reset to exposed copper
                // as the rim.
                if (dd > DOME_R - 0.5) w.set(x, eave, z, st(Blocks.CUT_COPPER.waxed().exposed()));   // drum rim
            }
        // Lantern cupola on top with a lightning-rod finial; inside, a chandelier hangs from the apex on a chain.
        int ey = eave + (int) Math.round(DOME_R * 0.95) + 1;
        // ey = 106 + 10 + 1 = 117, just above the cap top at 116. The cupola fills 117..121 over a
        // 3x3: copper corners, glass, a shroomlight core and an oxidized roof at 121.
        for (int y = ey; y <= ey + 4; y++)
            for (int x = -1; x <= 1; x++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (!w.in(x, cz + dz)) continue;
                    boolean corner = Math.abs(x) == 1 && Math.abs(dz) == 1;
                    w.set(x, y, cz + dz, y == ey + 4 ? st(Blocks.CUT_COPPER.waxed().oxidized())
                            : corner ? st(Blocks.CUT_COPPER.waxed().unaffected())
                            : x == 0 && dz == 0 ? st(Blocks.SHROOMLIGHT) : st(Blocks.STAINED_GLASS.yellow()));
                }
        for (int y = ey + 5; y <= ey + 7; y++) w.set(0, y, cz, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        // apex = 106 + round(9.31) = 115, the lowest shell block over the centre. The chain from
        // 85 to 115 therefore reaches into the cap, replacing that block.
        int apex = eave + (int) Math.round((DOME_R - 1.2) * 0.95);
        // 84 lies below WALL_TOP, so the chandelier hangs in the hall itself, not in the drum.
        int oculus = 84;                    // chandelier height
        for (int y = oculus + 1; y <= apex; y++) w.set(0, y, cz, SteamBuild.chain(Direction.Axis.Y));
        for (int x = -3; x <= 3; x++)
            for (int z = cz - 3; z <= cz + 3; z++) {
                double d = Math.hypot(x, z - cz);
                if (d > 3.3) continue;
                // The ring at 2.5 < d <= 3.3 is copper at 84. Its cells alternate by the parity of
                // x + z - cz between a lantern below and a lit triple candle on top.
                if (d > 2.5) {   // copper ring with lanterns below and candles above
                    w.set(x, oculus, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
                    if (((x + z - cz) & 1) == 0) w.set(x, oculus - 1, z, SteamBuild.lantern(true));
                    else w.set(x, oculus + 1, z, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3)
                            .setValue(CandleBlock.LIT, true));
                } else if (d < 1.0) {
                    // Only the centre (d < 1) gets the froglight, with a copper block and a
                    // lantern hanging below it.
                    w.set(x, oculus, z, st(Blocks.PEARLESCENT_FROGLIGHT));
                    w.set(x, oculus - 1, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
                    w.set(x, oculus - 2, z, SteamBuild.lantern(true));
                } else if (x == 0 || z == cz)
                    w.set(x, oculus, z, SteamBuild.chain(x != 0 ? Direction.Axis.X : Direction.Axis.Z));
            }
        // y 103, inside the cleared drum.
        w.set(cx, eave - 3, cz, SteamBuild.light(15));   // ambient glow within the brick shell
    }

    // ----------------------------------------------------------------------------------------- tower --

    private static void tower(Writer w) {
        // A fixed base of 65 rather than the plaza level; walls and shaft span 65..145 (g +
        // T_TOP).
        int g = 65;
        for (int x = -TX; x <= TX; x++)
            for (int z = TZ0; z <= TZ1; z++) {
                if (!w.in(x, z)) continue;
                // sx marks the x = ±7 walls and ez the z -194 and -180 walls; where both hold is a
                // corner.
                boolean sx = Math.abs(x) == TX, ez = (z == TZ0) || (z == TZ1), corner = sx && ez;
                for (int y = g; y <= g + T_TOP; y++) {
                    int dh = y - g;
                    if (!sx && !ez) {   // hollow shaft with a plank floor every 13 blocks
                        // Floors fall where dh % 13 == 3 and dh > 16: dh 29, 42, 55 and 68, that
                        // is y 94, 107, 120 and 133. The first three match copper bands in the
                        // walls.
                        if (dh > 16 && dh % 13 == 3) w.set(x, y, z, st(Blocks.SPRUCE_PLANKS));
                        else w.set(x, y, z, SteamBuild.AIR);
                        continue;
                    }
                    // u runs -7..7 along each wall: 0 at its middle, ±7 at the corners.
                    int u = sx ? z - MIDZ : x;   // position along the wall
                    // The quoins change width every two courses: dh 0–1 make |u| 5..7 tuff brick,
                    // dh 2–3 only |u| 6..7, and so on.
                    boolean solid = Math.abs(u) >= TX - (dh / 2 % 2 == 0 ? 2 : 1);
                    BlockState s = corner ? st(Blocks.CHISELED_TUFF_BRICKS)
                            : (solid ? st(Blocks.TUFF_BRICKS) : st(Blocks.BRICKS));
                    if (dh <= 1) s = st(Blocks.POLISHED_TUFF);
                    if (dh == 16 || dh == 29 || dh == 42 || dh == 55 || dh == 70) s = st(Blocks.CUT_COPPER.waxed().unaffected()); // landing bands
                    // arched doorways at ground level on every side
                    int baseY = sx ? 8 : 10;   // arch springing height
                    int rad = sx ? 2 : 3;
                    // North and south arches are 7 wide (|u| <= 3), open to dh 10, with the crown
                    // reaching 13 at u 0. East and west arches are 5 wide to dh 8, crown to 10.
                    boolean arch = !corner && Math.abs(u) <= rad && (dh <= baseY || Math.hypot(u, dh - baseY) < rad + 0.6);
                    if (arch) s = SteamBuild.AIR;
                    // narrow windows between the landings
                    boolean winFace = !corner && (u == 0 || u == -1) && dh > 18 && dh < 54 && Math.floorMod(dh - 16, 13) >= 4 && Math.floorMod(dh - 16, 13) <= 10;
                    // Two-wide windows (u 0 and -1) at dh 20..26, 33..39 and 46..52, in the middle
                    // of each span between bands.
                    if (winFace) s = SteamBuild.pane(Blocks.STAINED_GLASS_PANE.orange(), sx ? Direction.Axis.Z : Direction.Axis.X);
                    // arched belfry openings near the top
                    boolean slit = !corner && dh >= 72 && dh <= 78 && Math.abs(u) <= 3 && (dh <= 76 || Math.hypot(u, dh - 76) < 3.4);
                    // Belfry openings cover dh 72..78 (y 137..143): 7 wide up to dh 77, narrowing
                    // to 5 at dh 78.
                    if (slit) s = SteamBuild.AIR;
                    // Later rules win: arch, window and belfry openings override base, quoins and
                    // bands.
                    w.set(x, g + dh, z, s);
                }
            }
        // Gateway in front of the south face: two log posts with a stepped gable between them.
        for (int x : new int[]{-5, 5})
            for (int y = g; y <= g + 13; y++)
                w.set(x, y, TZ1 + 1, y == g ? st(Blocks.POLISHED_TUFF)
                        : y == g + 13 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                        : SteamBuild.log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y));
        // The capital replaces the log at g + 12, under the copper top at g + 13.
        for (int x : new int[]{-5, 5})   // chiseled capital on each post
            w.set(x, g + 12, TZ1 + 1, st(Blocks.CHISELED_TUFF_BRICKS));
        // Each column of the gable is (6 - |x|) / 2 + 1 high. x 0 stacks dy 0..3 with copper at g
        // + 17, and x ±6 is a single stair at g + 14; each column's top stair faces the middle.
        for (int x = -6; x <= 6; x++)   // stepped gable joining the posts
            for (int dy = 0; dy <= (6 - Math.abs(x)) / 2; dy++)
                w.set(x, g + 14 + dy, TZ1 + 1, dy == (6 - Math.abs(x)) / 2
                        ? (x == 0 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                                : SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().unaffected(), x < 0 ? Direction.EAST : Direction.WEST, false))
                        : st(Blocks.TUFF_BRICKS));
        w.set(0, g + 15, TZ1 + 2, SteamBuild.gear(Direction.SOUTH));

        // A lantern on a chain in the ground-floor room, and lights up the shaft.
        w.set(0, g + 12, MIDZ, SteamBuild.chain(Direction.Axis.Y));
        // Lantern at g + 11 in the middle of the shaft, hung from chains running g + 12 to g + 16.
        w.set(0, g + 11, MIDZ, SteamBuild.lantern(true));
        w.set(0, g + 13, MIDZ, SteamBuild.chain(Direction.Axis.Y));
        for (int y = g + 14; y <= g + 16; y++) w.set(0, y, MIDZ, SteamBuild.chain(Direction.Axis.Y));
        // Lights at y 87, 100, 113 and 126, each six above a band.
        for (int dh = 22; dh <= 66; dh += 13) w.set(0, g + dh, MIDZ, SteamBuild.light(15));

        // Buttresses at the south corners, stepping in above g+46.
        for (int sx : new int[]{-1, 1})
            for (int sz : new int[]{-1, 1}) {
                int x = sx * (TX + 1), z = sz > 0 ? TZ1 + 1 : TZ0 - 1;
                // Only the sz = 1 pass builds, so buttresses stand at the two south corners, x =
                // ±8, z -179.
                if (sz >= 0) {
                    for (int y = g; y <= g + 54; y++) {
                        int dh = y - g;
                        BlockState s = dh > 46
                                ? SteamBuild.stair(Blocks.TUFF_BRICK_STAIRS, sx > 0 ? Direction.WEST : Direction.EAST, false)
                                : st(Blocks.TUFF_BRICKS);
                        // Up to dh 46 every course is solid; from 47 to 54 only even dh keep a
                        // block, as stairs facing the tower, which steps the top.
                        if (dh <= 46 || dh % 2 != 1) {
                            w.set(x, y, z, s);
                            // Up to dh 30 two more blocks are added, toward the tower in x and
                            // toward the north in z, making an L of three.
                            if (dh <= 30) {
                                w.set(x, y, z - 1, st(Blocks.TUFF_BRICKS));
                                w.set(x - sx, y, z, st(Blocks.TUFF_BRICKS));
                            }
                        }
                    }
                }
            }

        // Clock faces on all four sides: copper frame with bulbs at the corners.
        int fy = g + 62;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // East and west faces put the ring at x = ±8 and vary z; north and south put it at z =
            // MIDZ ± 8 (-195 or -179) and vary x.
            boolean face = d.getAxis() == Direction.Axis.X;
            for (int i = -4; i <= 4; i++)
                for (int k = fy - 4; k <= fy + 4; k++) {
                    boolean ring = Math.abs(i) == 4 || Math.abs(k - fy) == 4;
                    int ix = face ? d.getStepX() * (TX + 1) : i;
                    int iz = face ? (MIDZ + i) : (MIDZ + d.getStepZ() * (TX + 1));
                    if (ring) w.set(ix, k, iz, Math.abs(i) == 4 && Math.abs(k - fy) == 4 ? SteamBuild.bulb(Blocks.COPPER_BULB.waxed().unaffected()) : st(Blocks.CUT_COPPER.waxed().unaffected()));
                    // weathered copper dial behind the ring
                    int jx = face ? d.getStepX() * TX : i, jz = face ? (MIDZ + i) : (MIDZ + d.getStepZ() * TX);
                    // The dial goes one block in, on the wall plane (±7), and only behind the
                    // ring's interior; cells behind the ring keep their wall blocks.
                    if (!ring) w.set(jx, k, jz, st(Blocks.CUT_COPPER.waxed().weathered()));
                }
            int hx = face ? d.getStepX() * (TX + 1) : 0, hz = face ? MIDZ : MIDZ + d.getStepZ() * (TX + 1);
            // The clock fills the ring's centre cell, which the ring loop leaves empty, and faces
            // outward along d.
            w.set(hx, fy, hz, SteamCity.GREAT_CLOCK.get().defaultBlockState().setValue(GreatClockBlock.FACING, d));
            // Short roof overhang above each face.
            for (int i = -5; i <= 5; i++)
                w.set(face ? d.getStepX() * (TX + 1) : i, fy + 5, face ? MIDZ + i : MIDZ + d.getStepZ() * (TX + 1),
                        SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().unaffected(), d.getOpposite(), false));
        }

        // Gallery at g+70: copper ledge on tuff-brick corbels with a fence railing.
        int py = g + 70;
        // The gallery ring runs one block outside the walls at y 135 (dh 70), level with the top
        // band, on inverted stair corbels at 134.
        for (int x = -TX - 1; x <= TX + 1; x++)
            for (int z = TZ0 - 1; z <= TZ1 + 1; z++) {
                boolean edge = Math.abs(x) == TX + 1 || z == TZ0 - 1 || z == TZ1 + 1;
                if (!edge) continue;
                w.set(x, py, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
                w.set(x, py - 1, z, SteamBuild.stair(Blocks.TUFF_BRICK_STAIRS,
                        Math.abs(x) == TX + 1 ? (x > 0 ? Direction.WEST : Direction.EAST) : (z > MIDZ ? Direction.NORTH : Direction.SOUTH), true));
                // Corners take a chiseled block with a bulb above; the other cells take a fence
                // along the ring.
                boolean corner = Math.abs(x) == TX + 1 && (z == TZ0 - 1 || z == TZ1 + 1);
                w.set(x, py + 1, z, corner ? st(Blocks.CHISELED_TUFF_BRICKS) : SteamBuild.fence(Blocks.DARK_OAK_FENCE, Math.abs(x) == TX + 1 ? Direction.Axis.Z : Direction.Axis.X));
                if (corner) w.set(x, py + 2, z, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
            }

        // The bell, hung from a plank beam under the top, above a plank floor at g+71.
        int bellY = g + 77;
        // A plank at the shaft's top course (145) carries the dark-oak hanger at 143..144, and the
        // bell at 142 is attached to that as its ceiling.
        w.set(0, g + T_TOP, MIDZ, st(Blocks.SPRUCE_PLANKS));          // ceiling plank
        for (int y = bellY + 1; y < g + T_TOP; y++) w.set(0, y, MIDZ, st(Blocks.DARK_OAK_PLANKS));   // hanger shaft
        w.set(0, bellY, MIDZ, Blocks.BELL.defaultBlockState()
                .setValue(BellBlock.ATTACHMENT, BellAttachType.CEILING)
                .setValue(BellBlock.FACING, Direction.SOUTH));
        // The floor at 136 covers the whole interior, one course above the gallery and just below
        // the belfry openings.
        for (int x = -TX + 1; x <= TX - 1; x++)
            for (int z = TZ0 + 1; z <= TZ1 - 1; z++)
                w.set(x, g + 71, z, st(Blocks.SPRUCE_PLANKS));
        w.set(0, g + 74, MIDZ, SteamBuild.light(15));   // chamber lamp

        // Corner pinnacles on the roof: chiseled shafts banded in copper, with a lightning rod and bulb.
        for (int sx : new int[]{-1, 1})
            for (int sz : new int[]{-1, 1}) {
                // Pinnacles rise from the four wall corners over 146..153. Absolute y divisible by
                // 3 puts copper bands at 147 and 150, and 153 is oxidized copper.
                int x = sx * TX, z = sz > 0 ? TZ1 : TZ0;
                for (int y = g + T_TOP + 1; y <= g + T_TOP + 8; y++) {
                    w.set(x, y, z, y == g + T_TOP + 8 ? st(Blocks.CUT_COPPER.waxed().oxidized())
                            : (y % 3 == 0 ? st(Blocks.CUT_COPPER.waxed().unaffected()) : st(Blocks.CHISELED_TUFF_BRICKS)));
                }
                // stair skirt at the foot, then rod and bulb
                for (Direction d : Direction.Plane.HORIZONTAL)
                    w.set(x + d.getStepX(), g + T_TOP + 1, z + d.getStepZ(), SteamBuild.stair(Blocks.TUFF_BRICK_STAIRS, d.getOpposite(), false));
                w.set(x, g + T_TOP + 9, z, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
                w.set(x, g + T_TOP + 10, z, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().unaffected()));
            }
        // Crenellation along the top of the shaft walls.
        for (int x = -TX; x <= TX; x++)
            for (int z = TZ0; z <= TZ1; z++) {
                boolean wall = Math.abs(x) == TX || z == TZ0 || z == TZ1;
                boolean corner = Math.abs(x) == TX && (z == TZ0 || z == TZ1);
                // This runs after the pinnacles, so on the two wall blocks next to each corner it
                // replaces their stair skirt at 146. Only the two stairs outside the walls remain.
                // Blocks alternate by the parity of x + z.
                if (wall && !corner)
                    w.set(x, g + T_TOP + 1, z, Math.floorMod(x + z, 2) == 0 ? st(Blocks.TUFF_BRICK_WALL) : st(Blocks.TUFF_BRICKS));
            }

        // Stepped spire: seven square copper rings narrowing to the finial.
        for (int i = 0; i <= 6; i++) {
            // Ring i has half-width 6 - i and base y 146 + 3i, three courses tall. i 0 spans
            // 146..148 just inside the walls; i 6 is the single column 164..166.
            int r = 6 - i, y0 = g + T_TOP + 1 + i * 3;
            for (int x = -r; x <= r; x++)
                for (int z = MIDZ - r; z <= MIDZ + r; z++) {
                    if (!w.in(x, z)) continue;
                    boolean shell = Math.abs(x) == r || Math.abs(z - MIDZ) == r;
                    // Interior cells are skipped except in the first ring, which gets a plank
                    // floor at 146; r 0 has no interior.
                    if (!shell && r > 0) { if (i == 0) w.set(x, y0, z, st(Blocks.SPRUCE_PLANKS)); continue; }   // plank floor at the base
                    // d points back toward the spire axis from the edge the cell lies on; corners
                    // take the x edge.
                    Direction d = Math.abs(x) == r ? (x > 0 ? Direction.WEST : Direction.EAST) : (z > MIDZ ? Direction.NORTH : Direction.SOUTH);
                    boolean corner = Math.abs(x) == r && Math.abs(z - MIDZ) == r;
                    // The lowest course of each ring is stairs and the two above are oxidized
                    // copper, with weathered corners. At r 0 the only cell counts as a corner, so
                    // the whole column is weathered copper.
                    for (int k = 0; k < 3; k++)
                        w.set(x, y0 + k, z, k == 0 && r > 0 ? SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().oxidized(), d, false)
                                : (corner ? st(Blocks.CUT_COPPER.waxed().weathered()) : st(Blocks.CUT_COPPER.waxed().oxidized())));
                }
            // Ring 1 (r 5, base 149) gets a pane at 150 in the middle of each face and a light one
            // block inside it.
            if (i == 1) for (Direction d : Direction.Plane.HORIZONTAL) {
                int rx = d.getStepX() * r, rz = MIDZ + d.getStepZ() * r;
                w.set(rx, y0 + 1, rz, SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), d.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X));
                w.set(rx - d.getStepX(), y0 + 1, rz - d.getStepZ(), SteamBuild.light(12));
            }
        }
        // fin0 = 146 + 21 = 167, just above ring 6's top at 166. Rods fill 167..171 and the bulb
        // sits at 172.
        int fin0 = g + T_TOP + 1 + 7 * 3;
        for (int y = fin0; y < fin0 + 5; y++) w.set(0, y, MIDZ, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        w.set(0, fin0 + 5, MIDZ, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
    }
}
