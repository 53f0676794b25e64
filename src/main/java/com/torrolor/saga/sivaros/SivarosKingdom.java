package com.torrolor.saga.sivaros;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.world.NeptuneGenerator;
import com.torrolor.saga.steam.SteamCity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The plan of SIVAROS. One ancient stone city, walled, with the palace of Kaal Asfar inside the
 * wall and beneath the palace the dungeon.
 */
public final class SivarosKingdom {
    private SivarosKingdom() {}

    /** The ground level: paving lies at this height, folk stand one block above it. */
    public static final int G = 73;

    // ---- The old wall: a ring of dark stone, battlements, gates -------------------

    /** The old wall's radius from the centre. */
    public static final double WALL_R = 59;

    /** Floor heights of the dungeon's first and second level. */
    public static final int L1 = 64, L2 = 57;
    /** Half the side of the square of ground the plan keeps track of. */
    static final int R = 214;
    /** The radius of the outer city. */
    public static final double OUTER_R = 150;
    public static final int REACH = 330;

    private static SPlan cached;

    /**
     * The plan is built once, on first request, and the same object is handed out after that. The
     * synchronized block keeps two callers from building it at once.
     */
    public static synchronized SPlan plan() {
        if (cached == null) cached = make();
        return cached;
    }

    // --------------------------------------------------------------------------------

    /** One claim per column: kingdom structures never share ground. */
    private static final boolean[][] used = new boolean[R * 2 + 1][R * 2 + 1];

    /**
     * A rectangle counts as free only if every column lies inside the ±R square and is unclaimed.
     * Any part outside the square makes it not free.
     */
    static boolean free(int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                if (x < -R || x > R || z < -R || z > R) return false;
                if (used[x + R][z + R]) return false;
            }
        return true;
    }

    /**
     * Claims are clipped to the ±R square, so a rectangle partly outside it is claimed only where
     * it overlaps.
     */
    static void use(int x0, int z0, int x1, int z1) {
        for (int x = Math.max(-R, x0); x <= Math.min(R, x1); x++)
            for (int z = Math.max(-R, z0); z <= Math.min(R, z1); z++)
                used[x + R][z + R] = true;
    }

    /**
     * The palace hall's half-width and its south and north wall z. palace() uses the literals
     * -15..15 and -40..-14, which must agree with these.
     */
    static final int PX = 15;
    static final int PZB = -14;
    static final int PZA = -40;

    static double r(double x, double z) { return Math.sqrt(x * x + z * z); }

    private static SPlan make() {
        // The claim grid is static, so it is wiped first. A rebuild then starts with no column
        // claimed.
        for (boolean[] row : used) Arrays.fill(row, false);
        SPlan p = new SPlan();
        SivarosCity.reset();
        SivarosCity.level(p);

        // Claim the outer rim and the wall's band before anything can build on them.
        for (int x = -R; x <= R; x++)
            for (int z = -R; z <= R; z++) {
                double r = r(x, z);
                if (r > OUTER_R - 4) used[x + R][z + R] = true;
                else if (r > WALL_R - 3.5 && r < WALL_R + 3) used[x + R][z + R] = true;
            }

        // The steps run in this order on purpose. Ground comes first and paving replaces it. Each
        // structure after it claims columns, so later structures that check free() give way.
        // Houses, gardens and lamps come last, filling only what is left.
        ground(p);
        streets(p);
        SivarosCity.avenues(p);
        wall(p);
        SivarosCity.outerWall(p);
        market(p);
        forecourt(p);
        halls(p);
        palace(p);
        dungeon(p);
        hut(p);                     // the old hut over the tunnel
        SivarosCity.landmarks(p);
        SivarosCity.roads(p);
        houses(p);
        SivarosCity.houses(p);
        SivarosCity.greenery(p);
        lamps(p);
        SivarosCity.lamps(p);
        marks(p);

        Aoso.LOG.info("AOSO: the plan of Sivaros: {} blocks, {} columns swept",
                p.blocks.size(), p.clear.size());
        return p;
    }

    // ---- The ground: paving over weathered earth ----------------------------------

    /** The city's paving: old brick as the main cloth, patched with faded stone and a little gravel. */
    static BlockState paving(int x, int z) {
        // Thresholds on one draw: below 0.55 old brick, then cracked to 0.78, rough to 0.93,
        // gravel above.
        double v = SPlan.u(x, z, 801L);
        if (v < 0.55) return SPlan.oldBricks();
        if (v < 0.78) return SPlan.cracked();
        if (v < 0.93) return SPlan.rough();
        return SPlan.s(Blocks.GRAVEL);
    }

    private static void pave(SPlan p, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                // The cut-off at 57 stops short of the wall band, which starts at 57.5.
                if (r(x, z) > 57) continue;             // nothing is paved beyond the wall's inner face
                p.set(x, G, z, paving(x, z));
            }
        // The whole rectangle is claimed, including the part past r = 57 that got no paving.
        use(x0, z0, x1, z1);
    }

    private static void ground(SPlan p) {
        for (int x = -R; x <= R; x++)
            for (int z = -R; z <= R; z++) {
                double r = r(x, z);
                if (r >= OUTER_R - 2.5) continue;
                // Past r = 144 a column is dropped when v is below (r - 144) / 4. For example, at
                // r = 146 about half the draws are dropped. Columns at 147.5 and beyond are
                // already gone. Ground claims no columns.
                double v = SPlan.u(x, z, 795L);
                // Toward the rim the ground frays out at random.
                if (r > OUTER_R - 6 && v < (r - (OUTER_R - 6)) / 4.0) continue;
                BlockState top = v < 0.5 ? SPlan.s(Blocks.COARSE_DIRT)
                             : v < 0.72 ? SPlan.s(Blocks.PACKED_MUD)
                             : v < 0.86 ? SPlan.s(Blocks.DIRT_PATH)
                             : v < 0.95 ? SPlan.s(Blocks.GRAVEL)
                             : SPlan.s(Blocks.ROOTED_DIRT);
                p.set(x, G, z, top);
                p.set(x, G - 1, z, SPlan.s(Blocks.DIRT));
            }
    }

    private static void gardens(SPlan p) {
        int trees = 0;
        for (int x = -50; x <= 50; x += 3)
            for (int z = -50; z <= 50; z += 3) {
                if (r(x, z) > 50) continue;
                // Only the tree branch claims ground. Grass patches and haystacks are laid without
                // claiming.
                if (!free(x - 1, z - 1, x + 1, z + 1)) continue;
                double v = SPlan.u(x, z, 931L);
                if (v < 0.33) {
                    // A patch of grass, scattered a little
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++) {
                            if (SPlan.u(x + dx, z + dz, 932L) < 0.75)
                                p.set(x + dx, G, z + dz, SPlan.s(Blocks.GRASS_BLOCK));
                            if (SPlan.u(x + dx, z + dz, 933L) < 0.25)
                                p.set(x + dx, G + 1, z + dz, SPlan.s(Blocks.SHORT_GRASS));
                        }
                    // Trees are capped at 40 and need a clear 5×5 around the trunk.
                    if (v < 0.09 && trees < 40 && free(x - 2, z - 2, x + 2, z + 2)) {
                        trees++;
                        // The trunk is 3 to 5 blocks tall.
                        int trunk = 3 + (int) (SPlan.u(x, z, 934L) * 3);
                        for (int i = 1; i <= trunk; i++)
                            p.set(x, G + i, z, SPlan.s(Blocks.SPRUCE_LOG));
                        for (int dx = -2; dx <= 2; dx++)
                            for (int dz = -2; dz <= 2; dz++)
                                for (int dy = -1; dy <= 1; dy++) {
                                    // The layers below and at the trunk's top reach Manhattan
                                    // distance 3, the layer above it distance 2. setIfEmpty keeps
                                    // leaves from replacing the trunk or anything already placed.
                                    int r = (int) (dy == 1 ? 1 : 2);
                                    if (Math.abs(dx) + Math.abs(dz) <= r + 1
                                            && !(dx == 0 && dz == 0 && dy < 1))
                                        p.setIfEmpty(x + dx, G + trunk + dy, z + dz,
                                                SPlan.s(Blocks.SPRUCE_LEAVES).setValue(LeavesBlock.PERSISTENT, true));
                                }
                        // Persistent leaves do not decay, even far from a log.
                        p.set(x, G + trunk + 2, z, SPlan.s(Blocks.SPRUCE_LEAVES)
                                .setValue(LeavesBlock.PERSISTENT, true));
                        use(x - 2, z - 2, x + 2, z + 2);
                    } else if (v > 0.30) {
                        // A haystack
                        p.set(x, G + 1, z, SPlan.s(Blocks.HAY_BLOCK));
                    }
                }
            }
    }

    // ---- Streets -------------------------------------------------------------------

    private static void streets(SPlan p) {
        pave(p, -3, 24, 3, 58);         // the gate road up to the market
        pave(p, -54, 11, 54, 15);       // the cross-way through the market
        pave(p, -32, -14, -29, 52);     // the palace avenue, west
        pave(p, 29, -14, 32, 52);       // the palace avenue, east
        pave(p, -48, -46, 48, -44);     // the north avenue
        pave(p, -48, -46, -45, 10);     // the west walk
        pave(p, 45, -46, 48, 10);       // the east walk
        // The market's own ring
        for (int x = -16; x <= 16; x++)
            for (int z = -3; z <= 29; z++) {
                // The ring runs from radius 12 to 15.5 around the market centre (0, 13). Each
                // column is claimed one at a time, so the ring's inner and outer corners stay
                // free.
                double r = r(x, z - 13);
                if (r >= 12 && r < 15.5) {
                    p.set(x, G, z, paving(x, z));
                    use(x, z, x, z);
                }
            }
    }

    // ---- The wall: tall, dark, crenellated; one south gate, towers around the ring ----

    private static void wall(SPlan p) {
        for (int x = -62; x <= 62; x++)
            for (int z = -62; z <= 62; z++) {
                double r = r(x, z);
                if (r < WALL_R - 1.5 || r >= WALL_R + 1.5) continue;
                // The gateways: the south one on the gate road at |x| ≤ 3, and the east and west
                // ones where the cross-way (z = 11..15, centred on 13) meets the ring.
                boolean gate = (z > 0 && Math.abs(x) <= 3) || (Math.abs(x) > 50 && Math.abs(z - 13) <= 2);
                // The wall is founded at the lower of the terrain and G, so it reaches down to
                // ground that lies below the paving level.
                int ground = Math.min(NeptuneGenerator.height(x, z), G);
                for (int y = ground - 1; y <= 83; y++) {
                    // G + 1..G + 7 is 74..80, left open. The lintel at 81 and the bars at 80 are
                    // set after this loop.
                    if (gate && y >= G + 1 && y <= G + 7) continue;   // the gateways
                    p.set(x, y, z, SPlan.old(x, y, z));
                }
                // Wall walk at y = 83, its rim crenellated
                if (r < WALL_R + 0.5) p.set(x, 83, z, r < WALL_R - 0.5 ? SPlan.oldBricks() : SPlan.rough());
                if (r >= WALL_R + 0.5) {
                    // atan2 times WALL_R is the arc length along the ring in blocks. Halving it
                    // and taking the parity makes merlons and gaps alternate every two blocks
                    // around the wall.
                    boolean merlon = Math.floorMod((int) Math.floor(Math.atan2(z, x) * WALL_R / 2.0), 2) == 0;
                    p.set(x, 84, z, SPlan.old(x, 84, z));
                    if (merlon) p.set(x, 85, z, SPlan.oldBricks());
                }
                // Engraved stones scattered along the outer face
                if (r >= WALL_R + 1 && !gate && Math.floorMod(x * 3 + z, 7) == 0)
                    p.set(x, 76, z, SPlan.engraved());
            }
        // The south gateway: a lintel overhead and brick underfoot
        for (int x = -3; x <= 3; x++)
            for (int z = 56; z <= 61; z++) {
                if (r(x, z) < WALL_R - 2 || r(x, z) >= WALL_R + 2) continue;
                p.set(x, 81, z, SPlan.oldBricks());
                p.set(x, G, z, SPlan.oldBricks());
            }
        // A row of iron bars under the lintel
        for (int x = -3; x <= 3; x++) p.set(x, 80, 57, Blocks.IRON_BARS.defaultBlockState()
                .setValue(IronBarsBlock.EAST, true)
                .setValue(IronBarsBlock.WEST, true));
        // Upside-down stairs round off the gateway's upper corners
        for (int z = 56; z <= 61; z++) {
            if (r(3, z) < WALL_R - 2 || r(3, z) >= WALL_R + 2) continue;
            p.set(-3, 80, z, SPlan.oldStairs(Direction.EAST, true));
            p.set(3, 80, z, SPlan.oldStairs(Direction.WEST, true));
        }
        // The gate towers flanking the avenue
        tower(p, -8, 58, 3.6, 89, true);
        tower(p, 8, 58, 3.6, 89, true);
        // Seven round towers studding the wall, none over the south gate
        for (int a : new int[]{0, 45, 135, 180, 225, 270, 315}) {
            double rad = Math.toRadians(a);
            int tx = (int) Math.round(Math.cos(rad) * WALL_R);
            int tz = (int) Math.round(Math.sin(rad) * WALL_R);
            tower(p, tx, tz, 4.2, 88, false);
        }
    }

    static void tower(SPlan p, int cx, int cz, double r, int top, boolean grand) {
        int rr = (int) Math.ceil(r);
        // faceA points from the tower's centre toward the origin. The door, ladder and banner are
        // all placed from it.
        double faceA = Math.atan2(-cz, -cx);     // the tower faces the city
        // The door sits half a block inside the tower's radius on the side toward the city. For
        // example, r = 4.2 at (59, 0) gives faceA = π and a door offset of (-4, 0).
        int doorX = (int) Math.round(Math.cos(faceA) * (r - 0.5));
        int doorZ = (int) Math.round(Math.sin(faceA) * (r - 0.5));
        for (int dx = -rr; dx <= rr; dx++)
            for (int dz = -rr; dz <= rr; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) continue;
                int x = cx + dx, z = cz + dz;
                int ground = Math.min(NeptuneGenerator.height(x, z), G);
                // Roughly the outermost ring, 1.2 blocks thick, is solid wall. Inside it
                // everything between G and top is cleared.
                boolean shell = d > r - 1.2;
                for (int y = ground - 1; y <= top; y++) {
                    if (!shell && y > G && y < top) { p.set(x, y, z, SPlan.AIR); continue; }
                    // The engraved band sits halfway up, with the fraction dropped: top 89 or 90
                    // gives y = 82, top 88 gives 81.
                    p.set(x, y, z, y == G + 1 + (int) ((top - G) * 0.5) && shell
                            ? SPlan.engraved() : SPlan.old(x, y, z));
                }
                if (shell) {
                    double a = Math.atan2(dz, dx);
                    // embrasures (slits) in three storeys
                    for (int y : new int[]{78, 82, 86}) {
                        if (y >= top - 1) continue;
                        // |sin 2a| < 0.12 holds only near the four axis directions, so each storey
                        // has four narrow slits. Storeys at or above top - 1 are skipped so the
                        // parapet stays whole.
                        boolean slit = Math.abs(Math.sin(a * 2)) < 0.12;
                        if (slit) { p.set(x, y, z, SPlan.AIR); p.set(x, y + 1, z, SPlan.AIR); }
                    }
                    // merlons on the parapet
                    if (Math.floorMod((int) Math.round(Math.atan2(dz, dx) * r), 2) == 0)
                        p.set(x, top + 1, z, SPlan.old(x, top + 1, z));
                }
                // The roof covers only the inner disc. The shell's top block at y = top comes from
                // the loop above.
                if (d <= r - 1.2) p.set(x, top, z, SPlan.oldBricks());   // the roof
            }
        // A ladder up the inside of the tower
        int lx = cx - (int) Math.signum(doorX) * (rr - 2);
        // The ladder stands on the side away from the door, two blocks in from rr.
        int lz = cz - (int) Math.signum(doorZ) * (rr - 2);
        // For a tower centred on the origin the door offset is zero, so the ladder falls back to
        // the north side.
        if (doorX == 0 && doorZ == 0) lz = cz - (rr - 2);
        // The ladder faces along the door offset's larger component. A tie goes to the z axis.
        Direction facing = Math.abs(doorX) > Math.abs(doorZ)
                ? (doorX > 0 ? Direction.EAST : Direction.WEST)
                : (doorZ > 0 ? Direction.SOUTH : Direction.NORTH);
        for (int y = G + 1; y < top; y++) p.set(lx, y, lz, SPlan.ladder(facing));
        p.set(lx, top, lz, SPlan.AIR);      // a hatch onto the roof
        // The door toward the city, or an opening onto the wall walk
        if (grand) {
            p.set(cx + doorX, G + 1, cz + doorZ, SPlan.AIR);
            p.set(cx + doorX, G + 2, cz + doorZ, SPlan.AIR);
            p.door(cx + doorX, G + 1, cz + doorZ, Blocks.SPRUCE_DOOR, facing.getOpposite(), false);
        } else {
            // Ordinary towers have no ground door. A 3×3 opening at y = 84..85, just above the
            // wall walk at 83, joins the tower to the walk.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int y = 84; y <= 85; y++) p.set(cx + doorX + dx, y, cz + doorZ + dz, SPlan.AIR);
        }
        // A banner on every tower
        use(cx - rr - 1, cz - rr - 1, cx + rr + 1, cz + rr + 1);
        p.set(cx, top + 1, cz, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(cx, top + 2, cz, Blocks.DARK_OAK_FENCE.defaultBlockState());
        // Banner rotation counts sixteenths of a turn. For the tower at (59, 0), faceA = π gives
        // round(-8) + 4 = -4, which floorMod turns into 12.
        p.set(cx, top + 3, cz, Blocks.BLUE_BANNER.defaultBlockState()
                .setValue(BannerBlock.ROTATION,
                        Math.floorMod((int) Math.round(-faceA / (Math.PI / 8)) + 4, 16)));
    }

    // ---- The market: a round open space with a well and stalls --------------------

    private static void market(SPlan p) {
        int cx = 0, cz = 13;
        // The great square: rings of old brick and worn stone
        for (int x = -13; x <= 13; x++)
            for (int z = 0; z <= 26; z++) {
                double r = r(x - cx, z - cz);
                if (r >= 12.5) continue;
                // The squares alternate every two blocks of radius: 0..2 brick, 2..4 stone, and so
                // on.
                p.set(x, G, z, (int) Math.floor(r / 2) % 2 == 0 ? SPlan.oldBricks()
                        : SPlan.u(x, z, 811L) < 0.7 ? SPlan.rough() : SPlan.cracked());
            }
        // The market's own paving overwrites the inner edge of the street ring, from r = 12 to
        // 12.5.
        use(-13, 0, 13, 26);
        // The well at the heart
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                double r = r(dx, dz);
                // Water sits in a two-block-deep brick basin below G. The rim stands at G + 1 from
                // r = 1.6 to 2.6.
                if (r < 1.6) {
                    p.set(cx + dx, G, cz + dz, SPlan.s(Blocks.WATER));
                    p.set(cx + dx, G - 1, cz + dz, SPlan.oldBricks());
                    p.set(cx + dx, G - 2, cz + dz, SPlan.oldBricks());
                } else if (r < 2.6) p.set(cx + dx, G + 1, cz + dz, SPlan.old(cx + dx, 1, cz + dz));
            }
        for (int[] q : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}})
            for (int y = G + 2; y <= G + 4; y++)
                p.set(cx + q[0], y, cz + q[1], Blocks.SPRUCE_FENCE.defaultBlockState());
        // A roof of spruce slabs over the well
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                p.set(cx + dx, G + 5, cz + dz, SPlan.slab(Blocks.SPRUCE_SLAB, false));
        p.set(cx, G + 5, cz, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // The lantern hangs under the plank at the centre of the slab roof.
        p.set(cx, G + 4, cz, SPlan.lantern(true, false));
        // Six stalls around the ring
        for (int s = 0; s < 6; s++) {
            // Stalls stand 60° apart starting at 30°, 8.5 blocks from the centre.
            double a = Math.toRadians(30 + s * 60);
            stall(p, cx + (int) Math.round(Math.cos(a) * 8.5), cz + (int) Math.round(Math.sin(a) * 8.5), a, s);
        }
    }

    private static void stall(SPlan p, int x, int z, double toward, int kind) {
        // The counter runs along x when the stall lies more north or south of the centre than east
        // or west, so it stays across the line to the centre.
        boolean eastWest = Math.abs(Math.sin(toward)) > Math.abs(Math.cos(toward));
        int dx = (int) Math.round(Math.cos(toward)), dz = (int) Math.round(Math.sin(toward));
        for (int i = -1; i <= 1; i++) {
            int sx = x + (eastWest ? i : 0), sz = z + (eastWest ? 0 : i);
            p.set(sx, G + 1, sz, Blocks.SPRUCE_PLANKS.defaultBlockState());
            // i runs from -1 to 1, so each stall shows three consecutive kinds, starting at (kind
            // + 2) % 6.
            BlockState goods = switch ((kind + i + 3) % 6) {
                case 0 -> Blocks.MELON.defaultBlockState();
                case 1 -> Blocks.HAY_BLOCK.defaultBlockState();
                case 2 -> Blocks.PUMPKIN.defaultBlockState();
                case 3 -> Blocks.CAKE.defaultBlockState();
                case 4 -> Blocks.FLOWER_POT.defaultBlockState();
                default -> SPlan.carpet(kind + i);
            };
            p.set(sx, G + 2, sz, goods);           // the goods on the plank
            for (int post = 0; post <= 2; post++) {       // the cloth from counter to posts
                // The cloth runs three blocks outward from the counter at G + 4. Its colour
                // alternates along it.
                p.set(sx + dx * post, G + 4, sz + dz * post, SPlan.cloth(kind * 3 + (i + post) % 2));
            }
        }
        // Fence posts at the stall's corners
        for (int side : new int[]{-1, 1})
            for (int depth : new int[]{0, 2}) {
                int px = x + (eastWest ? side : 0) + dx * depth;
                int pz = z + (eastWest ? 0 : side) + dz * depth;
                // The front posts start at G + 2 because the counter's end planks take G + 1
                // there.
                for (int y = G + 1; y <= G + 3; y++)
                    if (depth == 2 || y > G + 1)
                        p.set(px, y, pz, Blocks.SPRUCE_FENCE.defaultBlockState());
            }
        // One block outward from the counter's middle.
        p.add("merchant", x + dx, G + 1, z + dz);   // the stall-keeper stands behind the goods
    }

    // ---- The palace forecourt ------------------------------------------------------

    private static void forecourt(SPlan p) {
        // The court before the palace: old brick with a stone border
        for (int x = -25; x <= 25; x++)
            for (int z = -13; z <= 0; z++) {
                // The border is the court's outer ring: |x| = 25, z = -13 and z = 0.
                boolean border = Math.abs(x) == 25 || z == -13 || z == 0;
                double v = SPlan.u(x, z, 821L);
                p.set(x, G, z, border ? SPlan.rockBricks()
                        : ((x + z) % 4 == 0) ? SPlan.cbr() : v < 0.75 ? SPlan.oldBricks() : SPlan.cracked());
            }
        use(-25, -13, 25, 0);
        // The raised platform and its steps
        for (int x = -5; x <= 5; x++) {
            for (int z = -10; z <= -8; z++) {
                p.set(x, G + 1, z, z == -8 ? SPlan.engraved() : SPlan.old(x, 1, z));
                p.set(x, G + 2, z, SPlan.oldBricks());
            }
        }
        for (int x = -5; x <= 5; x++) {
            // The middle five blocks of this row form the two-step stair up to the platform, with
            // its lower step at z = -6.
            p.set(x, G + 1, -7, Math.abs(x) <= 2 ? SPlan.oldBricks() : SPlan.old(x, 1, -7));
            p.set(x, G + 2, -7, Math.abs(x) <= 2 ? SPlan.oldStairs(Direction.NORTH, false) : SPlan.oldSlab(false));
            if (Math.abs(x) <= 2) p.set(x, G + 1, -6, SPlan.oldStairs(Direction.NORTH, false));
        }
        SivarosPalace.pools(p);
        // Banner poles at the platform's corners
        for (int[] tz : new int[][]{{-5, -10}, {5, -10}, {-5, -7}, {5, -7}})
            for (int y = G + 3; y <= G + 4; y++)
                p.set(tz[0], y, tz[1], Blocks.DARK_OAK_FENCE.defaultBlockState());
        for (int[] tz : new int[][]{{-5, -10}, {5, -10}, {-5, -7}, {5, -7}})
            p.set(tz[0], G + 5, tz[1], Blocks.BLUE_BANNER.defaultBlockState()
                    .setValue(BannerBlock.ROTATION, 0));
        // The watchtowers at the forecourt's ends
        tower(p, -23, -9, 3.6, 90, true);
        tower(p, 23, -9, 3.6, 90, true);
    }

    // ---- Two side halls, west and east of the palace ------------------------------

    private static void halls(SPlan p) {
        for (int side : new int[]{-1, 1}) {
            // The two halls mirror each other: x = -43..-26 and x = 26..43, with the same z span.
            int x0 = side < 0 ? -43 : 26, x1 = side < 0 ? -26 : 43;
            int z0 = -34, z1 = -19;
            // The hall: floor, windowed walls, a stepped roof
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                    p.set(x, G, z, wall ? SPlan.rockBricks() : SPlan.oldBricks());
                    // Wall blocks in every fourth column from x0 or z0, offset 2, leave windows
                    // open at y = 76..79, below the engraved band at G + 7 = 80.
                    for (int y = G + 1; y <= G + 9; y++)
                        if (wall) p.set(x, y, z,
                                y >= 76 && y <= 79 && ((x - x0) % 4 == 2 || (z - z0) % 4 == 2) && !(x == x0 && z == z0)
                                ? SPlan.AIR : (y == G + 1 ? SPlan.rockBricks()
                                : y == G + 7 ? SPlan.engraved() : SPlan.old(x, y, z)));
                        else p.set(x, y, z, SPlan.AIR);
                    // The roof steps inward in two tiers: slabs at the rim's inner edge, full
                    // bricks from two blocks in, and a slab tier at G + 11 from four blocks in.
                    p.set(x, G + 10, z, wall ? SPlan.oldBricks() : SPlan.oldSlab(false));
                    if (x > x0 + 1 && x < x1 - 1 && z > z0 + 1 && z < z1 - 1) p.set(x, G + 10, z, SPlan.oldBricks());
                    if (x > x0 + 3 && x < x1 - 3 && z > z0 + 3 && z < z1 - 3) p.set(x, G + 11, z, SPlan.oldSlab(false));
                }
            // The doorway in the south wall and a porch before it
            int gx = (x0 + x1) / 2;
            // A doorway three wide and four high at the middle of the south wall.
            for (int x = gx - 1; x <= gx + 1; x++)
                for (int y = G + 1; y <= G + 4; y++)
                    p.set(x, y, z1, SPlan.AIR);
            for (int x = gx - 5; x <= gx + 5; x++)
                for (int z = z1 + 1; z <= z1 + 3; z++) {
                    p.set(x, G, z, SPlan.oldBricks());
                    p.set(x, G + 6, z,
                            z == z1 + 3 ? SPlan.oldStairs(Direction.NORTH, false) : SPlan.oldSlab(true));
                }
            // The porch's columns
            for (int x : new int[]{gx - 5, gx - 2, gx + 2, gx + 5})
                for (int y = G + 1; y <= G + 5; y++)
                    p.set(x, y, z1 + 3, y == G + 5 ? SPlan.engraved() : SPlan.rough());
            // The claim reaches z1 + 4 so it covers the porch, the three rows before the door.
            use(x0 - 1, z0 - 1, x1 + 1, z1 + 4);
            // Two rows of benches
            for (int row = 0; row < 2; row++) {
                // Rows at z0 + 4 and z0 + 10, each a slab table with stair seats on both sides.
                int lz = z0 + 4 + row * 6;
                for (int x = x0 + 3; x <= x1 - 3; x++) {
                    p.set(x, G + 1, lz, SPlan.slab(Blocks.DARK_OAK_SLAB, true));
                    p.set(x, G + 1, lz - 1, SPlan.stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, false));
                    p.set(x, G + 1, lz + 1, SPlan.stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, false));
                }
            }
            // Bookshelves along the north wall, gaps under the windows
            for (int x = x0 + 1; x <= x1 - 1; x++)
                if ((x - x0) % 4 != 2)
                    for (int y = G + 1; y <= G + 3; y++)
                        p.set(x, y, z0 + 1, Blocks.BOOKSHELF.defaultBlockState());
            // Lanterns on chains along the centre
            for (int x = x0 + 4; x <= x1 - 4; x += 6) {
                p.set(x, G + 9, (z0 + z1) / 2, Blocks.IRON_CHAIN.defaultBlockState());
                p.set(x, G + 8, (z0 + z1) / 2, SPlan.lantern(true, false));
            }
            p.add("hall", gx, G + 1, (z0 + z1) / 2);
        }
    }

    // ---- The palace of Kaal Asfar: the great hall, the throne, the side rooms ------

    /** The z of each pair of pillars in the palace hall. */
    static final int[] PILLAR_Z = {-17, -22, -27, -32, -37};
    /**
     * This must match the pillars palace() builds: 3×3 around x = ±9 and each PILLAR_Z, from G + 1
     * up to the ceiling at G + 12.
     */
    public static boolean isPillar(BlockPos at) {
        int ax = Math.abs(at.getX());
        if (ax < 8 || ax > 10 || at.getY() < G + 1 || at.getY() > G + 12) return false;
        for (int pz : PILLAR_Z) if (Math.abs(at.getZ() - pz) <= 1) return true;
        return false;
    }

    private static void palace(SPlan p) {
        // The ceiling sits at G + 12; isPillar assumes the same height.
        int ceiling = G + 12;
        int x0 = -PX, x1 = PX;
        // The palace mass, cleared inside: a roofed palace hall from end to end
        for (int x = -15; x <= 15; x++)
            for (int z = -40; z <= -14; z++) {
                boolean wall = Math.abs(x) == 15 || z == -40 || z == -14;
                p.set(x, G, z, wall ? SPlan.rockBricks()
                        : (Math.floorMod(x, 6) == 0 && Math.floorMod(z, 5) == 3 ? SPlan.gold() : SPlan.cbr()));
                for (int y = G + 1; y <= ceiling; y++) p.set(x, y, z, SPlan.AIR);
            }
        // The claim reaches z = -10, four rows south of the palace wall, and includes the wall
        // line at x = ±16.
        use(-16, -41, 16, -10);
        // Walls: a stone plinth, crystal windows framed in gold, a gold band under the top
        for (int x = -15; x <= 15; x++)
            for (int z = -40; z <= -14; z++) {
                if (!(Math.abs(x) == 15 || z == -40 || z == -14)) continue;
                for (int y = G + 1; y <= ceiling; y++) {
                    // Window columns fall where |z| is a multiple of 5 on the side walls, and
                    // where |x| is a multiple of 5 on the north wall, away from its corners. The
                    // glazing runs from G + 3 to G + 9, with gold set at both ends.
                    boolean course = y >= G + 3 && y <= G + 9
                            && (Math.abs(x) == 15 && (Math.abs(z) % 5 == 0) || z == -40 && (Math.abs(x) % 5 == 0) && Math.abs(x) < 15);
                    BlockState b = y == G + 1 ? SPlan.rockBricks()
                            : y == ceiling - 1 ? SPlan.gold() : course ? SPlan.crystal() : SPlan.cbr();
                    if (course && (y == G + 3 || y == G + 9)) b = SPlan.gold();
                    p.set(x, y, z, b);
                }
            }
        // Twin rows of pillars down the hall, from the gate to the dais
        for (int px : new int[]{-9, 9})
            for (int pz : PILLAR_Z) {
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        for (int y = G + 1; y <= ceiling; y++) {
                            BlockState b = y == G + 1 || y >= ceiling - 1 ? SPlan.gold()
                                    : (dx == 0 && dz == 0 ? SPlan.crystal() : SPlan.cbr());
                            // The outer eight blocks of each pillar's second course are engraved;
                            // the core stays crystal.
                            if (y == G + 2 && (dx != 0 || dz != 0)) b = SPlan.engraved();
                            p.set(px + dx, y, pz + dz, b);
                        }
                p.add("pillar", px, G + 1, pz);
            }
        // A blue carpet edged with yellow from the gate to the dais, broken around the fountain
        for (int z = -15; z >= -34; z--) {
            for (int x = -1; x <= 1; x++)
                if (!(r(x, z + 24) < 4)) p.set(x, G + 1, z, SPlan.s(Blocks.CARPET.blue()));
            // The carpet gives way wherever it would fall within four blocks of the fountain
            // centre at z = -24.
            p.set(-2, G + 1, z, r(-2, z + 24) < 4 ? SPlan.AIR : SPlan.s(Blocks.CARPET.yellow()));
            p.set(2, G + 1, z, r(2, z + 24) < 4 ? SPlan.AIR : SPlan.s(Blocks.CARPET.yellow()));
        }
        // Chains and lanterns down the hall's centre
        for (int z : new int[]{-18, -31, -36}) {
            for (int y = G + 9; y <= ceiling; y++) p.set(0, y, z, Blocks.IRON_CHAIN.defaultBlockState());
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                if (dx == 0 && dz == 0) p.set(0, G + 8, z, SPlan.crystal());
                else if (dx == 0 || dz == 0) p.set(dx, G + 8, z + dz, SPlan.lantern(false, false));
            p.set(0, G + 7, z, SPlan.s(Blocks.END_ROD));
        }
        // Lanterns on gold plinths along the side walls
        for (int z = -39; z < -14; z++)
            for (int x : new int[]{-(15 - 1), 15 - 1})
                if (Math.floorMod(z, 5) == 2) {
                    p.set(x, G + 1, z, SPlan.engraved());
                    p.set(x, G + 2, z, SPlan.gold());
                    p.set(x, G + 3, z, SPlan.lantern(false, false));
                }
        // The fountain: a round stone basin with a crystal on a post, and four crystal spheres around it
        int fz = -24;
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                double r = r(dx, dz);
                if (r < 2.6) {
                    p.set(dx, G, fz + dz, SPlan.s(Blocks.WATER));
                    p.set(dx, G - 1, fz + dz, SPlan.rockBricks());
                } else if (r < 3.5) p.set(dx, G + 1, fz + dz, SPlan.rockBricks());
            }
        // The centre column replaces the water at G so the crystal post stands on stone.
        p.set(0, G, fz, SPlan.rockBricks());
        p.set(0, G + 1, fz, SPlan.rockBricks());
        p.set(0, G + 2, fz, SPlan.rockWall());
        p.set(0, G + 3, fz, SPlan.crystal());
        for (int q = 0; q < 4; q++) {
            // The four spheres sit at (±3, -27) and (±3, -21). At r ≈ 4.24 they stand just outside
            // the basin's rim, which ends at 3.5.
            int sx = -3 + 6 * (q % 2), sz2 = fz - 3 + 6 * (q / 2);
            p.set(sx, G + 1, sz2, SPlan.rockBricks());
            for (int y = G + 2; y <= G + 4; y++)
                p.set(sx, y, sz2, y == G + 4 ? SPlan.gold() : SPlan.cbr());
            p.set(sx, G + 5, sz2, SPlan.crystal());
            p.add("sphere", sx, G + 5, sz2);
        }
        // The dais: two tiers of stone and gold with quartz steps, facing the hall
        int dz0 = -39, dz1 = -35;
        // The first tier spans x = -6..6 and z = -39..-35, with quartz steps along its front row,
        // z = -35.
        for (int x = -6; x <= 6; x++)
            for (int z = dz0; z <= dz1; z++)
                p.set(x, G + 1, z, z == dz1 ? SPlan.stairs(Blocks.QUARTZ_STAIRS, Direction.NORTH, false) : SPlan.cbr());
        // The second tier spans x = -4..4 and z = -39..-37. Its front row is a step, and the
        // middle three blocks are then covered in gold.
        for (int x = -4; x <= 4; x++)
            for (int z = dz0; z <= dz0 + 2; z++)
                p.set(x, G + 2, z, z == dz0 + 2 ? SPlan.stairs(Blocks.QUARTZ_STAIRS, Direction.NORTH, false) : SPlan.gold());
        for (int x = -1; x <= 1; x++) for (int z = dz0; z <= dz0 + 1; z++) p.set(x, G + 2, z, SPlan.gold());
        // A third step at (0, -38) leads up to the throne at z = dz0.
        p.set(0, G + 3, dz0 + 1, SPlan.stairs(Blocks.QUARTZ_STAIRS, Direction.NORTH, false));
        p.set(-1, G + 3, dz0 + 1, SPlan.gold());
        p.set(1, G + 3, dz0 + 1, SPlan.gold());
        // The throne: a gold chair with a crystal crest, at the dais's back rank
        for (int y = G + 3; y <= G + 6; y++) p.set(0, y, dz0, y == G + 6 ? SPlan.crystal() : SPlan.gold());
        p.set(-1, G + 4, dz0, SPlan.gold());   // arms
        p.set(1, G + 4, dz0, SPlan.gold());
        p.set(-1, G + 5, dz0, SPlan.crystal());
        p.set(1, G + 5, dz0, SPlan.crystal());
        // Gold posts and banners flanking the throne
        for (int x : new int[]{-5, 5}) for (int y = G + 2; y <= G + 4; y++)
            p.set(x, y, dz0 + 1, y == G + 4 ? SPlan.crystal() : SPlan.gold());
        p.set(-3, G + 3, dz0 + 1, Blocks.BLUE_BANNER.defaultBlockState().setValue(
                BannerBlock.ROTATION, 0));
        p.set(3, G + 3, dz0 + 1, Blocks.BLUE_BANNER.defaultBlockState().setValue(
                BannerBlock.ROTATION, 0));
        // The side doors: dining room and washroom east, guard room west
        for (int y = G + 1; y <= G + 3; y++) {
            for (int z = -33; z <= -31; z++) p.set(x1, y, z, SPlan.AIR);    // dining door
            for (int z = -22; z <= -21; z++) p.set(x1, y, z, SPlan.AIR);    // washroom door
            for (int z = -22; z <= -20; z++) p.set(x0, y, z, SPlan.AIR);    // guard room door
        }
        // The dining door is the only one with a gold block over it, at G + 4.
        for (int z = -33; z <= -31; z++) p.set(x1, G + 4, z, SPlan.gold());   // soffit of the dining door

        // The side rooms are built only after the doorways are cut through the palace wall at x =
        // ±15. Each room's own wall stands one block further out, at x = 16 or x = -16, and closes
        // the doorway again. The loop below reopens it.
        diningRoom(p);
        washroom(p);
        guardRoom(p);

        // Open the doorways again through the rooms' own walls
        for (int y = G + 1; y <= G + 3; y++) {
            // These z ranges must match the ones cut at x1 and x0 above. A mismatch leaves a
            // doorway blocked by the room's wall.
            for (int z = -33; z <= -31; z++) p.set(x1 + 1, y, z, SPlan.AIR);
            for (int z = -22; z <= -21; z++) p.set(x1 + 1, y, z, SPlan.AIR);
            for (int z = -22; z <= -20; z++) p.set(x0 - 1, y, z, SPlan.AIR);
        }

        SivarosPalace.crown(p);
    }

    /** The dining room: a long table with candles, a door from the palace hall. */
    private static void diningRoom(SPlan p) {
        // The dining room spans x = 16..26 and z = -36..-26, wall to wall with the palace's east
        // wall.
        int x0 = PX + 1, x1 = x0 + 10;
        int z0 = PZA + 4, z1 = z0 + 10;
        int ceil = G + 8;
        room(p, x0, z0, x1, z1, ceil, true);
        // A checkered floor
        for (int x = x0 + 1; x < x1; x++)
            for (int z = z0 + 1; z < z1; z++)
                p.set(x, G, z, (x + z) % 2 == 0 ? SPlan.cbr() : SPlan.rockBricks());
        // The long table with benches along it
        for (int x = x0 + 2; x <= x1 - 2; x++) {
            p.set(x, G + 1, z0 + 4, SPlan.gold());
            p.set(x, G + 1, z0 + 3, SPlan.stairs(Blocks.DARK_OAK_STAIRS, Direction.NORTH, false));
            p.set(x, G + 1, z0 + 5, SPlan.stairs(Blocks.DARK_OAK_STAIRS, Direction.SOUTH, false));
        }
        p.set(x0 + 1, G + 1, z0 + 4, SPlan.stairs(Blocks.DARK_OAK_STAIRS, Direction.WEST, false));
        p.set(x1 - 1, G + 1, z0 + 4, SPlan.stairs(Blocks.DARK_OAK_STAIRS, Direction.EAST, false));
        // Candles on the table, and the gem's place between them
        p.set(x0 + 3, G + 2, z0 + 4, Blocks.CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, 3)
                .setValue(CandleBlock.LIT, true));
        p.set(x0 + 7, G + 2, z0 + 4, Blocks.CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, 3)
                .setValue(CandleBlock.LIT, true));
        // The gem's place lies at x0 + 5, midway between the two candles at x0 + 3 and x0 + 7.
        p.mark("gem", x0 + 5, G + 2, z0 + 4);
        for (int lx : new int[]{x0 + 3, x0 + 7}) {
            p.set(lx, ceil - 1, z0 + 4, Blocks.IRON_CHAIN.defaultBlockState());
            p.set(lx, ceil - 2, z0 + 4, SPlan.lantern(true, false));
        }
        // Flower pots on gold stands along the east wall
        for (int z = z0 + 2; z < z1 - 1; z += 3) {
            p.set(x1 - 1, G + 1, z, SPlan.gold());
            p.set(x1 - 1, G + 2, z, SPlan.s(Blocks.FLOWER_POT));
        }
        // (15, -32) is the palace wall's gap, at the middle of the dining door's z = -33..-31.
        p.mark("dining_door", x0 - 1, G + 1, z0 + 4);   // the palace hall door
    }

    /** The washroom: a water cauldron, a stone basin and a lantern. */
    private static void washroom(SPlan p) {
        int x0 = PX + 1, x1 = x0 + 6;
        // z = -25..-18, just south of the dining room, around the washroom door at z = -22..-21.
        int z0 = PZA + 15, z1 = z0 + 7;
        int ceil = G + 7;
        room(p, x0, z0, x1, z1, ceil, false);
        p.set(x0 + 4, G + 1, z0 + 2, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 3));
        p.set(x0 + 2, G + 1, z0 + 2, SPlan.rockBricks());
        p.set(x0 + 2, G + 2, z0 + 2, SPlan.slab(Blocks.SMOOTH_STONE_SLAB, false));
        p.set(x0 + 5, G + 4, z0 + 4, SPlan.lantern(false, false));
        p.mark("washroom", x0 + 3, G + 1, z0 + 4);
    }

    /** The guard room: a rack along the west wall, a bench, a lantern. */
    private static void guardRoom(SPlan p) {
        int x0 = -PX - 11, x1 = -PX - 1;
        // x = -26..-16 and z = -32..-18. The dungeon stair at x = -19..-17, z = -23..-31 opens in
        // this floor.
        int z0 = PZA + 8, z1 = z0 + 14;
        int ceil = G + 8;
        room(p, x0, z0, x1, z1, ceil, false);
        for (int x = x0 + 1; x < x1; x++)
            for (int z = z0 + 1; z < z1; z++)
                p.set(x, G, z, SPlan.oldBricks());
        // The rack: rods topped with iron bars
        for (int z = z0 + 2; z < z1 - 1; z += 2) {
            p.set(x0 + 1, G + 1, z, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
            p.set(x0 + 1, G + 2, z, Blocks.IRON_BARS.defaultBlockState());
        }
        // A table of slabs with a bench of stairs
        for (int x = x0 + 1; x <= x0 + 3; x++) {
            p.set(x, G + 1, z1 - 3, SPlan.slab(Blocks.SPRUCE_SLAB, true));
            p.set(x, G + 1, z1 - 2, SPlan.stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, false));
        }
        p.set(x0 + 3, ceil - 1, z0 + 8, Blocks.IRON_CHAIN.defaultBlockState());
        p.set(x0 + 3, ceil - 2, z0 + 8, SPlan.lantern(true, false));
        p.mark("guardroom", x0 + 5, G + 1, z1);
    }

    /** A roofed room beside the palace hall: floor, walls, ceiling, a band of gold under it. */
    private static void room(SPlan p, int ax0, int az0, int ax1, int az1, int ceil, boolean gems) {
        // Only the walls other than x = ax0 get crystal, so the wall next to the palace stays
        // plain.
        for (int x = ax0; x <= ax1; x++)
            for (int z = az0; z <= az1; z++) {
                boolean wall = x == ax0 || x == ax1 || z == az0 || z == az1;
                p.set(x, G, z, SPlan.rockBricks());
                for (int y = G + 1; y < ceil; y++)
                    p.set(x, y, z, !wall ? SPlan.AIR
                            : y == G + 1 ? SPlan.rockBricks()
                            : y == ceil - 1 ? SPlan.gold()
                            : gems && y >= G + 3 && y <= G + 5 && (x == ax1 || z == az0 || z == az1)
                                    && Math.floorMod(x + z, 3) == 0 && x != ax0 ? SPlan.crystal() : SPlan.cbr());
                p.set(x, ceil, z, wall ? SPlan.gold() : SPlan.cbr());
            }
        // The one-block margin overlaps the palace's claim at x = ±16. use() does not check, so
        // that is harmless.
        use(ax0 - 1, az0 - 1, ax1 + 1, az1 + 1);
    }

    // ---- The dungeon beneath the palace: two levels of passages and cells ----------

    /** Notes a box of air to be carved out, its corners in any order. */
    private static void hollow(SPlan p, List<int[]> rooms, int x0, int y0, int z0, int x1, int y1, int z1) {
        // Each box is stored with its min corner first, then its max corner; later loops rely on
        // this order.
        rooms.add(new int[]{Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1)});
    }

    private static void dungeon(SPlan p) {
        List<int[]> rooms = new ArrayList<>();
        // L1 and L2 are floors, so y1 = 65 and y2 = 58 are where one stands on each level.
        int y1 = L1 + 1, y2 = L2 + 1;     // where one stands on the first and the second level
        // The stair down from the guard room to the first level
        for (int s = 1; s <= 9; s++) {
            // Step s sits at y = G - s, moving north. At s = 9 it is at L1 = 64, level with the
            // first level's floor, and the step z of -31 meets that level's box.
            int z = -22 - s, y = G - s;
            // The hollow runs from the step's top face to four blocks above it. For s = 1..4 it
            // breaks through the guard-room floor at G, which opens the stairwell at z = -23..-26.
            hollow(p, rooms, -19, y + 1, z, -17, y + 4, z);
        }
        // The first level
        hollow(p, rooms, -19, y1, -41, -17, y1 + 3, -32);
        hollow(p, rooms, -15, y1, -38, -10, y1 + 3, -33);
        hollow(p, rooms, -19, y1, -44, -7, y1 + 3, -42);
        // The stair down to the second level
        for (int s = 1; s <= 7; s++) {
            // Step s lies at x = -7 + s and y = L1 - s. At s = 7 it reaches x = 0, y = L2 = 57,
            // beside the second level's first passage at x = 1..3.
            int x = -7 + s, y = L1 - s;
            hollow(p, rooms, x, y + 1, -44, x, y + 4, -42);
        }
        // The second level: passages and the cells
        hollow(p, rooms, 1, y2, -44, 3, y2 + 3, -42);
        hollow(p, rooms, 1, y2, -52, 3, y2 + 3, -45);
        hollow(p, rooms, -14, y2, -55, 3, y2 + 3, -53);
        hollow(p, rooms, -14, y2, -71, -12, y2 + 3, -56);
        int[] cells = {-57, -62, -67};
        for (int c : cells) {
            // Cells lie on both sides of the passage at x = -14..-12: west cells at x = -19..-16
            // and east cells at x = -10..-7, each four deep in z and three high.
            hollow(p, rooms, -19, y2, c - 3, -16, y2 + 2, c);
            hollow(p, rooms, -10, y2, c - 3, -7, y2 + 2, c);
        }
        // The execution room and its door
        hollow(p, rooms, 5, y2, -54, 15, y2 + 5, -44);
        // This one-block gap at x = 4 joins the passage at x = 1..3 to the execution room.
        hollow(p, rooms, 4, y2, -49, 4, y2 + 2, -48);
        // The black door and the tunnel behind it, rising to the hut
        hollow(p, rooms, -20, y1, -36, -20, y1 + 1, -36);
        hollow(p, rooms, -22, y1, -36, -21, y1 + 2, -35);
        hollow(p, rooms, -22, y1, -35, -21, y1 + 2, -3);
        // The tunnel stair climbs one block per step from L1 + 1 = 65 at z = -2 to G = 73 at z =
        // 6. Its last step is the stair the hut sets at z0 + 4 = 6.
        for (int s = 1; s <= 9; s++) {
            int z = -3 + s, y = L1 + s;
            // The headroom above each step reaches y + 4. At z = 4, the top step but two, it
            // reaches 75, so it cuts through the hut floor at G. This gives the hut's opening over
            // z = 3..5.
            hollow(p, rooms, -22, y + 1, z, -21, y + 4, z);
        }
        // A shell of black stone around every hollow, below ground and wherever nothing stands yet
        for (int[] box : rooms)
            for (int x = box[0] - 1; x <= box[3] + 1; x++)
                for (int y = box[1] - 1; y <= box[4] + 1; y++)
                    for (int z = box[2] - 1; z <= box[5] + 1; z++)
                        if (y < G) p.setIfEmpty(x, y, z, SPlan.black(x, y, z));
        // Every shell is laid before any hollow is carved. A shell block that falls inside a
        // neighbouring hollow is therefore always cleared, so overlapping boxes join into open
        // passages.
        for (int[] box : rooms)
            for (int x = box[0]; x <= box[3]; x++)
                for (int y = box[1]; y <= box[4]; y++)
                    for (int z = box[2]; z <= box[5]; z++)
                        p.set(x, y, z, SPlan.AIR);
        // The steps of the three stairs
        for (int s = 1; s <= 9; s++)
            for (int x = -19; x <= -17; x++)
                p.set(x, G - s, -22 - s,
                        SPlan.stairs(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, Direction.SOUTH, false));
        for (int s = 1; s <= 7; s++)
            for (int z = -44; z <= -42; z++)
                p.set(-7 + s, L1 - s, z,
                        SPlan.stairs(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, Direction.WEST, false));
        for (int s = 1; s <= 9; s++)
            for (int x = -22; x <= -21; x++)
                p.set(x, L1 + s, -3 + s, SPlan.stairs(Blocks.COBBLED_DEEPSLATE_STAIRS, Direction.SOUTH, false));
        // A low wall around the stairwell
        for (int z = -27; z <= -23; z++) {
            p.set(-20, G + 1, z, SPlan.oldWall());
            p.set(-16, G + 1, z, SPlan.oldWall());
        }
        for (int x = -20; x <= -16; x++) p.set(x, G + 1, -27, SPlan.oldWall());
        // Floors: deepslate tiles, and mud and gravel in the tunnel; steps are left alone
        for (int[] box : rooms)
            for (int x = box[0]; x <= box[3]; x++)
                for (int z = box[2]; z <= box[5]; z++) {
                    int y = box[1] - 1;
                    BlockState below = p.get(x, y, z);
                    // A null or air block below a box means nothing, or another hollow, lies
                    // there, so no floor is laid. Stair blocks are skipped so the three stairs
                    // keep their steps.
                    if (below == null || below.isAir() || below.getBlock() instanceof StairBlock) continue;
                    // The check y == L1 holds only for boxes whose floor stands on the first
                    // level. So the mud-and-gravel mix lands on the tunnel floor at x ≤ -21 and
                    // nowhere on the second level.
                    p.set(x, y, z, x <= -21 && y == L1
                            ? (SPlan.u(x, z, 851L) < 0.5 ? SPlan.s(Blocks.MUD)
                                : SPlan.u(x, z, 852L) < 0.5 ? SPlan.s(Blocks.GRAVEL)
                                : SPlan.s(Blocks.COBBLED_DEEPSLATE))
                            : SPlan.u(x, z, 853L) < 0.8 ? SPlan.s(Blocks.DEEPSLATE_TILES)
                            : SPlan.s(Blocks.CRACKED_DEEPSLATE_TILES));
                }
        // The tunnel's walls are rougher than the dungeon's
        for (int x = -23; x <= -20; x++)
            for (int z = -37; z <= -2; z++)
                for (int y = L1; y <= L1 + 4; y++) {
                    BlockState here = p.get(x, y, z);
                    // Only x ≤ -21, or z ≥ -30, is reworked. The column x = -20 north of z = -30
                    // is the first level's west wall, and it keeps the dungeon's stone.
                    if (here == null || here.isAir() || !(x <= -21 || z >= -30)) continue;
                    Block block = here.getBlock();
                    if (block != Blocks.POLISHED_BLACKSTONE_BRICKS
                            && block != Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS
                            && block != Blocks.BLACKSTONE) continue;
                    // Mixing y into the first argument gives each height of a column its own draw,
                    // rather than one stone for the whole column.
                    double v = SPlan.u(x * 13L + y, z, 861L);
                    p.set(x, y, z, v < 0.4 ? SPlan.s(Blocks.COBBLED_DEEPSLATE)
                            : v < 0.65 ? SPlan.s(Blocks.MOSSY_COBBLESTONE)
                            : v < 0.85 ? SPlan.s(Blocks.DEEPSLATE) : SPlan.s(Blocks.TUFF));
                }
        // Dripstone, mud and moss along the tunnel
        for (int z = -33; z <= -6; z += 5) {
            p.set(-22, y1 + 2, z, Blocks.POINTED_DRIPSTONE.defaultBlockState()
                    .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN));
            p.set(-21, L1, z + 2, SPlan.s(Blocks.MUD));
            p.set(-21, y1, z + 2, SPlan.s(Blocks.MOSS_CARPET));
        }
        // Lanterns
        for (int[] l : new int[][]{{-18, -34}, {-18, -39}, {-13, -43}})
            p.set(l[0], y1 + 3, l[1], SPlan.lantern(true, true));
        for (int[] l : new int[][]{{2, -48}, {-4, -54}, {-10, -54}, {-13, -59}, {-13, -64}, {-13, -69}})
            p.set(l[0], y2 + 3, l[1], SPlan.lantern(true, true));
        // The cells: barred fronts, iron doors, a bed and a chain in each
        for (int c : cells)
            for (int side : new int[]{-1, 1}) {
                // The barred fronts stand in the shell column between cell and passage, x = -15
                // and x = -11. The bars join north to south because each front runs along z.
                int fx = side < 0 ? -15 : -11;
                for (int z = c - 3; z <= c; z++)
                    for (int y = y2; y <= y2 + 2; y++)
                        p.set(fx, y, z, bars(true));
                // The door sits in the front one row short of the cell's south end.
                int dz = c - 1;
                p.door(fx, y2, dz, Blocks.IRON_DOOR, side < 0 ? Direction.EAST : Direction.WEST, false);
                int bx = side < 0 ? -19 : -7;
                p.set(bx, y2, c - 3, SPlan.s(Blocks.WOOL.brown()));
                p.set(bx, y2, c - 2, SPlan.s(Blocks.CARPET.brown()));
                p.set(side < 0 ? -16 : -10, y2 + 2, c,
                        Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.X));
                p.add("cell_door", fx, y2, dz);
                p.add("cell", side < 0 ? -18 : -8, y2, c - 1);
            }
        // These marks single out the east cell at c = -62: (-8, -63) is its inside, (-11, -63) its
        // door at fx = -11, z = c - 1, and (-13, -63) the passage before it.
        p.mark("cell", -8, y2, -63);
        // (-9, y2, -64) lies in that same east cell, whose box spans x = -10..-7 and z = -65..-62.
        p.mark("cell_ozmak", -9, y2, -64);
        p.mark("cell_door", -11, y2, -63);
        p.mark("cell_out", -13, y2, -63);
        // The execution room: a fire pit, a workbench with an anvil, chains, a grindstone
        p.set(10, y2, -49, Blocks.LAVA_CAULDRON.defaultBlockState());
        // The campfire replaces the floor tile at y2 - 1 = 57, with the cauldron on it. Netherrack
        // at 56 lies under the campfire.
        p.set(10, y2 - 1, -49, Blocks.CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.LIT, true)
                .setValue(CampfireBlock.SIGNAL_FIRE, false));
        p.set(10, 56, -49, SPlan.s(Blocks.NETHERRACK));
        for (int[] q : new int[][]{{9, -49}, {11, -49}, {10, -48}, {10, -50}})
            p.set(q[0], y2, q[1], SPlan.s(Blocks.BLACKSTONE));
        p.set(7, y2, -46, SPlan.stairs(Blocks.DARK_OAK_STAIRS, Direction.NORTH, false));
        p.set(7, y2 + 1, -47, Blocks.IRON_CHAIN.defaultBlockState());
        for (int x = 12; x <= 14; x++) {
            p.set(x, y2, -52, SPlan.slab(Blocks.POLISHED_BLACKSTONE_SLAB, true));
            p.set(x, y2 + 1, -52, x == 13 ? SPlan.s(Blocks.ANVIL) : SPlan.s(Blocks.LIGHTNING_ROD.weathering().unaffected()));
        }
        p.set(14, y2, -46, SPlan.s(Blocks.GRINDSTONE));
        for (int x = 6; x <= 14; x += 4)
            for (int y = y2 + 2; y <= y2 + 5; y++)
                p.set(x, y, -53, Blocks.IRON_CHAIN.defaultBlockState());
        for (int z = -53; z <= -45; z += 2) {
            p.set(15, y2 + 1, z, SPlan.s(Blocks.IRON_BARS));
            p.set(15, y2 + 2, z, SPlan.s(Blocks.IRON_BARS));
        }
        // Carpets strewn over the free floor
        for (int k = 0; k < 9; k++) {
            // Up to nine carpets within x = 6..14 and z = -53..-45. A spot that is already taken
            // is skipped, so fewer may appear.
            int x = 6 + (int) (SPlan.u(k, 1L, 871L) * 9);
            int z = -53 + (int) (SPlan.u(k, 2L, 871L) * 9);
            if (!p.has(x, y2, z))
                p.set(x, y2, z, k % 3 == 0 ? SPlan.s(Blocks.CARPET.red()) : SPlan.s(Blocks.CARPET.brown()));
        }
        p.set(10, y2 + 5, -49, SPlan.lantern(true, true));
        p.mark("exec", 10, y2, -46);
        p.mark("exec_door", 4, y2, -48);
        // The doctor's room: a bed, a brewing stand, books, a cauldron, a desk
        p.set(-11, y1, -37, SPlan.s(Blocks.WOOL.white()));
        p.set(-11, y1, -36, SPlan.s(Blocks.WOOL.white()));
        p.set(-11, y1 + 1, -37, SPlan.s(Blocks.CARPET.white()));
        p.set(-11, y1 + 1, -36, SPlan.s(Blocks.CARPET.white()));
        p.set(-14, y1, -38, SPlan.s(Blocks.BREWING_STAND));
        p.set(-15, y1, -38, SPlan.s(Blocks.BOOKSHELF));
        p.set(-15, y1 + 1, -38, SPlan.s(Blocks.BOOKSHELF));
        p.set(-15, y1, -37, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 2));
        p.set(-12, y1, -33, SPlan.slab(Blocks.SPRUCE_SLAB, true));
        p.set(-13, y1, -33, SPlan.slab(Blocks.SPRUCE_SLAB, true));
        p.set(-12, y1 + 3, -35, SPlan.lantern(true, false));
        // The doctor's door goes through the shell at x = -16, between the first level's passage
        // and this room.
        p.door(-16, y1, -35, Blocks.SPRUCE_DOOR, Direction.WEST, true);
        p.mark("doctor", -13, y1, -35);
        // The black door into the tunnel, set in a frame of polished blackstone
        for (int y = y1 - 1; y <= y1 + 2; y++)
            for (int z = -37; z <= -35; z++)
                if (z != -36 || y < y1 || y > y1 + 1)
                    p.set(-20, y, z, SPlan.s(Blocks.POLISHED_BLACKSTONE));
        // The frame around it keeps polished blackstone, above and below the two-high opening.
        p.door(-20, y1, -36, Blocks.DARK_OAK_DOOR, Direction.WEST, false);
        p.mark("black_door", -20, y1, -36);
        // Two blocks east of the door, inside the first level's passage.
        p.mark("black_in", -18, y1, -36);
        p.mark("tunnel", -21, y1, -20);
        // The way out of the cells, step by step
        for (int[] e : new int[][]{{-13, y2, -63}, {-13, y2, -54}, {2, y2, -54}, {2, y2, -45}, {2, y2, -43},
                {-5, 63, -43}, {-13, y1, -43}, {-18, y1, -41}, {-18, y1, -36}})
            p.add("escape", e[0], e[1], e[2]);
        p.mark("l1", -18, y1, -38);
        p.mark("stair_top", -18, G + 1, -21);
        p.mark("l2", 2, y2, -43);
    }

    /** Iron bars joined north-south, or east-west. */
    static BlockState bars(boolean northSouth) {
        return Blocks.IRON_BARS.defaultBlockState()
                .setValue(IronBarsBlock.NORTH, northSouth)
                .setValue(IronBarsBlock.SOUTH, northSouth)
                .setValue(IronBarsBlock.EAST, !northSouth)
                .setValue(IronBarsBlock.WEST, !northSouth);
    }

    // ---- The old hut: a box of old stone over the tunnel's upper end ---------------

    private static void hut(SPlan p) {
        int x0 = -23, x1 = -17, z0 = 2, z1 = 10, top = G + 4;
        // Walls of old stone, a slab roof
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                p.set(x, G, z, SPlan.oldBricks());
                for (int y = G + 1; y <= top; y++)
                    p.set(x, y, z, wall ? SPlan.old(x, y, z) : (SPlan.AIR));
                p.set(x, top + 1, z, wall ? SPlan.oldBricks() : SPlan.oldSlab(false));
            }
        // The opening in the floor and the top step of the tunnel stair
        for (int x = x0 + 1; x <= x0 + 2; x++) {
            // This opening at z = 3..5 and the stair at z = 6 must stay in step with the tunnel
            // stair's x = -22..-21 and its last steps. Otherwise the tunnel does not reach the
            // hut.
            for (int z = z0 + 1; z <= z0 + 3; z++) p.set(x, G, z, SPlan.AIR);
            p.set(x, G, z0 + 4, SPlan.stairs(Blocks.COBBLED_DEEPSLATE_STAIRS, Direction.SOUTH, false));
        }
        for (int z = z0 + 1; z <= z0 + 3; z++) p.set(x0 + 3, G + 1, z, SPlan.oldWall());   // a low wall beside the opening
        p.set(x1 - 1, G + 1, z0 + 1, SPlan.s(Blocks.HAY_BLOCK));
        p.set(x1 - 1, G + 1, z1 - 1, SPlan.s(Blocks.HAY_BLOCK));
        p.set(x1 - 1, G + 2, z1 - 1, SPlan.s(Blocks.CARPET.brown()));
        p.set(x0 + 1, G + 1, z1 - 1, SPlan.s(Blocks.COMPOSTER));
        p.set(x0 + 4, top, z1 - 3, SPlan.lantern(true, false));
        // The door faces the hut_out mark two blocks east.
        p.door(x1, G + 1, z1 - 3, Blocks.SPRUCE_DOOR, Direction.EAST, false);
        p.mark("old_door", x1, G + 1, z1 - 3);
        p.mark("hut_in", x0 + 4, G + 1, z1 - 3);
        p.mark("hut_out", x1 + 2, G + 1, z1 - 3);
        // The claim covers the hut's walls plus one block all round; hut_out, two blocks east,
        // lies outside it.
        use(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
    }

    // ---- The houses ----------------------------------------------------------------

    private static void houses(SPlan p) {
        int built = 0;
        // A loose ring of eighteen houses around the centre
        for (int i = 0; i < 18; i++) {
            // Eighteen slots a twentieth-turn apart, each shifted by (u - 0.5) * 0.25 rad. The
            // radius runs from 24 to 50, and the whole ring is moved 4 blocks south.
            double a = i * 6.2831855F / 18 + (SPlan.u(i, 1L, 101L) - 0.5) * 0.25;
            double r = 24 + SPlan.u(i, 2L, 101L) * 26;
            int hx = (int) Math.round(Math.cos(a) * r), hz = (int) Math.round(Math.sin(a) * r) + 4;
            // w and d are half-extents here, so a house spans 2w + 1 by 2d + 1.
            int w = 2 + (int) (SPlan.u(i, 3L, 101L) * 3), d = 2 + (int) (SPlan.u(i, 4L, 101L) * 2);
            if (house(p, hx - w, hz - d, hx + w, hz + d, built)) built++;
        }
        // Three passes over a grid fill what room is left inside the wall with smaller homes
        for (int row = 0; row < 3; row++)
            for (int gx = -54; gx <= 54; gx += 8)
                for (int gz = -54; gz <= 54; gz += 8) {
                    // Up to four tries per grid cell, each with its own salt. The first house that
                    // fits ends that cell's tries for this pass.
                    for (int s = 0; s < 4; s++) {
                        long salt = 977L * row + 131L * s;
                        int hx = gx + (int) ((SPlan.u(gx + salt, gz, 881L) - 0.5) * 7);
                        int hz = gz + (int) ((SPlan.u(gx, gz + salt, 882L) - 0.5) * 7);
                        // The first pass allows larger houses; the later passes fill the gaps with
                        // smaller ones.
                        int w = 2 + (int) (SPlan.u(gx + salt, gz, 883L) * (row == 0 ? 2.6 : 1.8));
                        int d = 2 + (int) (SPlan.u(gx, gz + salt, 884L) * (row == 0 ? 2.2 : 1.5));
                        // The centre distance plus the larger half-extent must stay within 53.5.
                        // For example, a house at (40, 30) with w = 4 gives 50 + 4 = 54 and is
                        // skipped. This keeps houses and their one-block margin clear of the wall
                        // band claimed from r = 55.5.
                        if (r(hx, hz) + Math.max(w, d) > 53.5) continue;
                        // The running count is the house's seed, so roof, cloth and floor vary
                        // with the order houses are placed.
                        if (house(p, hx - w, hz - d, hx + w, hz + d, built)) { built++; break; }
                    }
                }
        // Gardens run after every house, so trees and grass take only the ground still unclaimed.
        gardens(p);
        Aoso.LOG.info("AOSO: Sivaros has {} houses", built);
    }

    /** A small house: floor, four walls to a saddle roof, chimney, an awning over the door. */
    private static boolean house(SPlan p, int x0, int z0, int x1, int z1, int seed) {
        // A house needs a one-block margin all round that is still unclaimed, and it claims that
        // margin as well.
        if (!free(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) return false;
        use(x0 - 1, z0 - 1, x1 + 1, z1 + 1);
        int w = x1 - x0, d = z1 - z0;
        // Here w and d are full extents. Large houses, w ≥ 6 and d ≥ 5, are always tall; otherwise
        // 60% of draws below 0.6 make a house tall.
        boolean tall = SPlan.u(seed, x0, 901L) < 0.6 || w >= 6 && d >= 5;
        int eave = G + (tall ? 8 : 4);
        int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
        // The door faces the market centre at (0, 13) along the axis on which the house lies
        // further from it. For example, a house at (30, 20) has |30| > |7|, so it gets WEST and
        // its door sits in the west wall x0.
        Direction door = Math.abs(mx) > Math.abs(mz - 13)
                ? (mx > 0 ? Direction.WEST : Direction.EAST)
                : (mz > 13 ? Direction.NORTH : Direction.SOUTH);
        // Houses north of the palace's south wall open to the south whatever the rule above gave.
        if (mz < PZB) door = Direction.SOUTH;
        // The floor: planks or rough stone
        BlockState floor = SPlan.u(seed, 2L, 902L) < 0.5 ? SPlan.s(Blocks.SPRUCE_PLANKS) : SPlan.rough();
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                p.set(x, G, z, wall ? SPlan.oldBricks() : floor);
                for (int y = G + 1; y <= eave; y++) {
                    if (!wall) {
                        // Tall houses get a plank loft floor at G + 5 and a stripped-log beam at
                        // the same height in the walls.
                        p.set(x, y, z, tall && y == G + 5 ? SPlan.s(Blocks.SPRUCE_PLANKS) : SPlan.AIR);
                    } else {
                        BlockState b = corner ? SPlan.rough()
                                : y == G + 2 && SPlan.u(x, z, 903L) < 0.25 ? SPlan.engraved() : SPlan.old(x, y, z);
                        // a beam along the walls at the upper floor
                        if (tall && y == G + 5 && !corner)
                            b = SPlan.s(Blocks.STRIPPED_SPRUCE_LOG).setValue(RotatedPillarBlock.AXIS,
                                    z == z0 || z == z1 ? Direction.Axis.X : Direction.Axis.Z);
                        p.set(x, y, z, b);
                    }
                }
            }
        // Windows along every side, on each floor
        for (int x = x0 + 2; x <= x1 - 2; x += 2)
            for (int z : new int[]{z0, z1})
                for (int y : (tall ? new int[]{G + 2, G + 6} : new int[]{G + 2})) {
                    // Windows are two blocks high, every second block, and never at or next to a
                    // corner. Tall houses get a second row at G + 6.
                    p.set(x, y, z, SPlan.AIR); p.set(x, y + 1, z, SPlan.AIR);
                }
        for (int z = z0 + 2; z <= z1 - 2; z += 2)
            for (int x : new int[]{x0, x1})
                for (int y : (tall ? new int[]{G + 2, G + 6} : new int[]{G + 2})) {
                    p.set(x, y, z, SPlan.AIR); p.set(x, y + 1, z, SPlan.AIR);
                }
        // The front door
        int dx = door == Direction.EAST ? x1 : door == Direction.WEST ? x0 : (x0 + x1) / 2;
        int dz = door == Direction.SOUTH ? z1 : door == Direction.NORTH ? z0 : (z0 + z1) / 2;
        p.set(dx, G + 1, dz, SPlan.AIR);
        p.set(dx, G + 2, dz, SPlan.AIR);
        p.door(dx, G + 1, dz, Blocks.SPRUCE_DOOR, door, false);
        // The lintel over the door, at G + 3.
        p.set(dx, G + 3, dz, SPlan.oldBricks());
        // An awning of cloth before the door, on two fence posts
        int ax = door.getStepX(), az = door.getStepZ();
        for (int i = -1; i <= 1; i++) {
            // The awning row is one block out from the door and three wide across the door's axis.
            int px = dx + (az != 0 ? i : 0) + ax, pz = dz + (ax != 0 ? i : 0) + az;
            p.set(px, G + 4, pz, SPlan.cloth(seed));
            p.set(px + ax, G + 3, pz + az, i == 0 ? SPlan.cloth(seed + 1) : SPlan.AIR);
        }
        for (int side : new int[]{-1, 1}) {
            // The posts stand two blocks out, one to either side.
            int px = dx + (az != 0 ? side : 0) + ax * 2, pz = dz + (ax != 0 ? side : 0) + az * 2;
            for (int y = G + 1; y <= G + 3; y++) p.set(px, y, pz, Blocks.SPRUCE_FENCE.defaultBlockState());
            p.set(px, G + 4, pz, SPlan.cloth(seed));
        }
        // The spot before the door, two blocks out between the posts.
        p.add("door", dx + ax * 2, G + 1, dz + az * 2);
        // The roof: a saddle of slabs and stairs along the long axis
        boolean alongX = w >= d;
        // Roofs of dark oak, spruce or ancient stone, by the seed
        Object roofKind = switch (seed % 3) { case 0 -> Blocks.DARK_OAK_STAIRS; case 1 -> Blocks.SPRUCE_STAIRS;
            default -> Cosmos.ANCIENT_STONE_BRICKS.stairs().get(); };
        // The ridge runs along the longer side, and the stairs climb across the shorter one.
        int run = alongX ? d : w;
        // Each roof row rises one block and steps one block inward from both eaves. At i = 0, lo =
        // -1 and hi = run + 1, so the first row overhangs the walls by one block.
        for (int i = 0, y = eave + 1; i <= run / 2 + 1; i++, y++) {
            int lo = i - 1, hi = run - i + 1;
            if (lo > hi) break;
            for (int c = (alongX ? x0 - 1 : z0 - 1); c <= (alongX ? x1 + 1 : z1 + 1); c++) {
                if (lo != hi) {
                    int tx = alongX ? c : x0 + lo, tz = alongX ? z0 + lo : c;
                    int bx = alongX ? c : x0 + hi, bz = alongX ? z0 + hi : c;
                    Direction lowFace = alongX ? Direction.SOUTH : Direction.EAST;
                    p.set(tx, y, tz, SPlan.stairs((Block) roofKind, lowFace, false));
                    p.set(bx, y, bz, SPlan.stairs((Block) roofKind, lowFace.getOpposite(), false));
                    // gable ends: fill under the ridge
                    if ((alongX ? (c == x0 || c == x1) : (c == z0 || c == z1)))
                        for (int k = lo + 1; k < hi; k++) {
                            int fx = alongX ? c : x0 + k, fz = alongX ? z0 + k : c;
                            p.set(fx, y, fz, SPlan.old(fx, y, fz));
                        }
                } else {
                    int sx = alongX ? c : x0 + lo, sz = alongX ? z0 + lo : c;
                    Block slab = roofKind == Blocks.DARK_OAK_STAIRS ? Blocks.DARK_OAK_SLAB
                            : roofKind == Blocks.SPRUCE_STAIRS ? Blocks.SPRUCE_SLAB
                            : Cosmos.ANCIENT_STONE_BRICKS.slab().get();
                    p.set(sx, y, sz, SPlan.slab(slab, false));
                }
            }
            // Once the two rows of stairs are at most two apart, the gap between them is filled
            // with slabs and the roof stops. For example, with run = 4 it stops at i = 2, where lo
            // = 1 and hi = 3, and one slab row fills k = 2 at eave + 3.
            if (hi - lo <= 2) {
                for (int c = (alongX ? x0 - 1 : z0 - 1); c <= (alongX ? x1 + 1 : z1 + 1); c++)
                    for (int k = lo + 1; k < hi; k++) {
                        int tx = alongX ? c : x0 + k, tz = alongX ? z0 + k : c;
                        Block slab = roofKind == Blocks.DARK_OAK_STAIRS ? Blocks.DARK_OAK_SLAB
                                : roofKind == Blocks.SPRUCE_STAIRS ? Blocks.SPRUCE_SLAB
                                : Cosmos.ANCIENT_STONE_BRICKS.slab().get();
                        p.set(tx, y, tz, SPlan.slab(slab, false));
                    }
                break;
            }
        }
        // The chimney in a corner, up through the roof
        int chx = alongX ? x1 - 1 : x0 + 1, chz = alongX ? z0 + 1 : z1 - 1;
        // The chimney rises to eave + run / 2 + 2, above the highest roof row at about eave + run
        // / 2 + 1. With run = 4 that is rough stone up to eave + 4 and the pot at eave + 5.
        for (int y = G + 1; y <= eave + run / 2 + 2; y++)
            p.set(chx, y, chz, y <= G + 1 ? SPlan.s(Blocks.CAMPFIRE).getBlock().defaultBlockState()
                    .setValue(CampfireBlock.LIT, false) : SPlan.rough());
        p.set(chx, G + 1, chz, SPlan.rough());
        p.set(chx, eave + run / 2 + 3, chz, SteamCity.chimneyPot());
        // A bed in one corner
        int fx = x0 + 1, fz = z0 + 1;
        // The bed is left out only when the chimney takes that corner.
        if (fx != chx || fz != chz) {
            p.set(fx, G + 1, fz, SPlan.s(Blocks.WOOL.brown()));
            p.set(fx, G + 2, fz, SPlan.s(Blocks.CARPET.white()));
        }
        // A small table in the opposite corner
        int ex = x1 - 1 == chx ? x1 - 2 : x1 - 1, ez = z1 - 1 == chz ? z1 - 2 : z1 - 1;
        // Keeps the table inside the walls after it moves away from the chimney.
        if (ex > x0 && ez > z0) {
            p.set(ex, G + 1, ez, Blocks.SPRUCE_FENCE.defaultBlockState());
            p.set(ex, G + 2, ez, SPlan.s(Blocks.SPRUCE_PRESSURE_PLATE));
        }
        // A lantern over the middle of the room; tall houses get a ladder to the loft
        p.set(mx, tall ? G + 4 : eave, mz, SPlan.lantern(true, false));
        if (tall) {
            int lx = x0 + 1 == chx && z1 - 1 == chz ? x1 - 1 : x0 + 1, lz = z1 - 1;
            for (int y = G + 1; y <= G + 5; y++) p.set(lx, y, lz, SPlan.ladder(Direction.NORTH));
            p.set(lx, G + 5, lz, SPlan.ladder(Direction.NORTH));
            // The bale stands on the loft floor at G + 5.
            p.set(mx, G + 6, mz, SPlan.s(Blocks.HAY_BLOCK));    // a hay bale in the loft
        }
        p.add("house", mx, G + 1, mz);
        return true;
    }

    // ---- Lamps: posts with lanterns along the streets ------------------------------

    private static void lamps(SPlan p) {
        // Along the gate road, and along the cross-way
        for (int z = 26; z <= 54; z += 7)
            for (int x : new int[]{-4, 4})
                post(p, x, z);
        // Posts every nine blocks from -50, skipping |x| < 17 so none stand in the market. They go
        // at z = 10 and 16, just outside the cross-way's z = 11..15.
        for (int x = -50; x <= 50; x += 9)
            if (Math.abs(x) >= 17)
                for (int z : new int[]{10, 16})
                    post(p, x, z);
        // Along the forecourt's south edge
        for (int x : new int[]{-24, -12, 12, 24})
            post(p, x, -1);
    }

    private static void post(SPlan p, int x, int z) {
        // Lamps run after everything else and never take a column whose first block above ground
        // is already set.
        if (p.has(x, G + 1, z)) return;
        for (int y = G + 1; y <= G + 3; y++)
            p.set(x, y, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        p.set(x, G + 4, z, SPlan.lantern(false, false));
    }

    // ---- The marks the rest of the world looks up ---------------------------------

    private static void marks(SPlan p) {
        // z = 178 lies past OUTER_R (150), and the marks at 134..164 lie far outside the old wall.
        p.mark("land", 0, G + 1, 178);
        p.mark("gate", 0, G + 1, 140);
        p.mark("gate_out", 0, G + 1, 164);        // beyond the south gate
        p.mark("gandi", -9, G + 1, 138);
        p.mark("tower_gate", -11, G + 1, 141);
        p.mark("market", 0, G + 1, 13);
        p.mark("forecourt", 0, G + 1, -4);
        p.mark("platform", 0, G + 3, -9);         // atop the platform
        // PZB + 2 = -12 is two blocks outside the palace's south wall; palace_in, at PZB - 2 =
        // -16, is just inside it.
        p.mark("palace_gate", 0, G + 1, PZB + 2);
        p.mark("palace_in", 0, G + 1, PZB - 2);
        p.mark("fountain", 0, G + 1, -19);
        // (0, G + 3, -38) is the top step before the throne at z = -39.
        p.mark("throne", 0, G + 3, PZA + 2);
        p.mark("before_throne", 0, G + 1, PZA + 9);
        p.mark("hall", 0, G + 1, PZA + 12);
        // (3, G + 5, -27) is the crystal atop one of the fountain's four spheres.
        p.mark("orb_sphere", 3, G + 5, PZA + 13);
        // Guards at the gates, in the palace and along the roads
        for (int[] g : new int[][]{{-4, 56}, {4, 56}, {-4, 50}, {4, 50}, {-3, -13}, {3, -13},
                {-6, -18}, {6, -18}, {-6, -26}, {6, -26}, {-6, -33}, {6, -33},
                {-17, -8}, {17, -8}, {-7, 2}, {7, 2},
                {-5, 142}, {5, 142}, {-5, 134}, {5, 134},
                {-9, 110}, {9, 110}, {-9, 96}, {9, 96}, {-9, 70}, {9, 70},
                {5, -140}, {-5, -140}, {140, 9}, {140, 17}, {-140, 9}, {-140, 17}})
            p.add("guard", g[0], G + 1, g[1]);
        // Jailers below
        for (int[] j : new int[][]{{-18, -33}, {-13, -42}, {2, -50}, {-6, -54}, {-13, -58}, {-13, -68}})
            p.add("jailer", j[0], j[1] >= -52 && j[0] != 2 ? G - 8 : G - 15, j[1]);
    }

}
