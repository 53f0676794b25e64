package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.lords.Hades;
import com.torrolor.saga.underworld.lords.UnderworldLords;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * The geometry of the steam caldera.
 *
 * <p>The caldera is an elliptical basin with semi-axes of 78 along x and 58
 * along z, reached from the south through the sulphur gallery. The terrain is
 * a pure function of position: {@link #column} synthesises any unwritten
 * column directly. The set-pieces (the furnace heart, the throne, the pipes,
 * the pools) are painted on top by {@link #build(Writer)}.</p>
 */
public final class SteamCaldera {

    // ---- field --------------------------------------------------------------

    public static final int CZ = -320;        // caldera centre z
    public static final int CRX = 78;         // semi-axis along x
    public static final int CRZ = 58;         // semi-axis along z
    public static final int FLOOR_Y = 64;     // basin floor level
    public static final int TUN_HALF = 5;     // sulphur gallery half-width
    public static final int TUN_Z0 = -227;    // gallery mouth, south side
    public static final int TUN_Z1 = -266;    // gallery inner end
    public static final int TUN_H = 14;       // gallery ceiling above its floor
    public static final int THRONE_Z = -343;  // centreline z of the throne
    public static final int PALE_X = -60;     // the Pale Pool
    public static final int DENALI_X = 60;    // Denali's pool

    private SteamCaldera() {}

    /** Elliptical field value, slightly roughened by noise; below 1 is inside the caldera. */
    public static double ce(double x, double z) {
        double n = SteamLayout.noise(3, x / 25.0, z / 25.0);
        // Squared normalised distance, scaled by 5% per unit of noise; e.g. at (39, CZ) it is 0.25
        // × (1 + 0.05n). Because it is squared, ring() and floor() take its root.
        return ((x / CRX) * (x / CRX) + ((z - CZ) / CRZ) * ((z - CZ) / CRZ)) * (1.0 + 0.05 * n);
    }

    public static boolean inCaldera(int x, int z) {
        // The boundary wobbles with the noise instead of lying exactly on the 78 × 58 ellipse.
        return ce(x, z) < 1.0;
    }

    /** The sulphur gallery: a short tube from the south rim to the caldera wall. */
    public static boolean inTunnel(int x, int z) {
        // z runs from -272 to -227. The six blocks past TUN_Z1 let the tube reach the noisy
        // caldera edge (nominally -262 on the axis); cells already in the basin are left to it.
        return Math.abs(x) <= TUN_HALF && z <= TUN_Z0 && z >= TUN_Z1 - 6 && !inCaldera(x, z)
                && SteamLayout.ellipse(x, z) >= 1.0;
    }

    /** The broad causeways crossing the lava ring from the dry island to the rim. */
    public static boolean causeway(int x, int z) {
        // Two crossed strips seven blocks wide through the centre, used inside ring 1 and to keep
        // posts off the axes.
        return Math.abs(x) <= 3 || Math.abs(z - CZ) <= 3;
    }

    // ---- shape --------------------------------------------------------------

    /** 0 heart island, 1 lava ring, 2 bench and wall, 3 the rising outer slope. */
    public static int ring(int x, int z) {
        // r is the root of the field, so the bands are fractions of the semi-axes: along x the
        // island reaches about 43 blocks, the lava ring about 53 and the bench about 72.
        double r = Math.sqrt(ce(x, z));
        if (r < 0.55) return 0;
        if (r < 0.68) return 1;
        if (r < 0.92) return 2;
        return 3;
    }

    public static int floor(int x, int z) {
        double r = Math.sqrt(ce(x, z));
        int ring = ring(x, z);
        // The open lava ring sits four below the floor; causeway cells keep FLOOR_Y.
        if (ring == 1 && !causeway(x, z)) return FLOOR_Y - 4;
        // The outer slope climbs 260 blocks per unit of r: r = 0.96 gives 64 + round(10.4) = 74.
        if (ring == 3) return FLOOR_Y + (int) Math.round((r - 0.92) * 260.0);
        return FLOOR_Y;
    }

    public static int ceiling(int x, int z) {
        double dome = 1.0 - Math.min(1.0, ce(x, z));
        double n = SteamLayout.noise(2, x / 21.0, z / 21.0);
        // Before noise and clamp: 176 at the centre, 126 where ce is 0.75, 76 at the edge, which
        // the clamp lifts to 84. The top stops at 243, below the bedrock from 251.
        return Mth.clamp(Mth.floor(76.0 + 100.0 * Math.sqrt(Math.max(0.0, dome)) + 7.0 * n), 84, 243);
    }

    // ---- materials ----------------------------------------------------------

    private static final class States {
        static BlockState blackstone, basalt, smoothBasalt, magma, lava, bedrock, deepslate;
        static BlockState polishedBlackstone;

        static synchronized void init() {
            // The guard makes init repeatable. rock() reads these fields without calling init, so
            // init must run before any rock() call, as column() does.
            if (blackstone != null) return;
            blackstone = Blocks.BLACKSTONE.defaultBlockState();
            basalt = Blocks.BASALT.defaultBlockState();
            smoothBasalt = Blocks.SMOOTH_BASALT.defaultBlockState();
            magma = Blocks.MAGMA_BLOCK.defaultBlockState();
            lava = Blocks.LAVA.defaultBlockState();
            bedrock = Blocks.BEDROCK.defaultBlockState();
            deepslate = Blocks.DEEPSLATE.defaultBlockState();
            polishedBlackstone = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        }
    }

    /** Layered rock: blackstone striated with basalt and smooth basalt, with magma seams. */
    private static BlockState rock(int x, int y, int z) {
        // Bands repeat every 17 blocks, shifted by five blocks per unit of noise; the cast
        // truncates toward zero.
        int striae = Math.floorMod(y + (int) (5.0 * SteamLayout.noise(1, x / 30.0 + y / 50.0, z / 30.0)), 17);
        // Two of every 17 layers are basalt and layer 12 smooth basalt; layer 9 turns to magma
        // only where the finer noise exceeds 0.55.
        if (striae < 2) return States.basalt;
        if (striae == 9 && SteamLayout.noise(3, x / 5.0 + y, z / 5.0) > 0.55) return States.magma;
        if (striae == 12) return States.smoothBasalt;
        return States.blackstone;
    }

    // ---- the synthesised floor ----------------------------------------------

    /**
     * The derived column for any coordinate, or {@code null} where neither the
     * caldera nor the gallery covers it. Bedrock closes the bottom and the top
     * of the world; the lava ring is filled up to two blocks below the floor.
     */
    static BlockState[] column(int x, int z) {
        boolean inBasin = inCaldera(x, z);
        // The gallery is only tested outside the basin, so a cell counts as one or the other,
        // never both.
        boolean gallery = !inBasin && inTunnel(x, z);
        if (!inBasin && !gallery) return null;
        States.init();

        // Indices are y from 0 to 255. Entries left unset stay null: the open space between floor
        // and ceiling, and the space above the lava.
        BlockState[] col = new BlockState[SteamLayout.HEIGHT];
        int floor = gallery ? FLOOR_Y : floor(x, z);
        int ceiling = gallery ? FLOOR_Y + TUN_H : ceiling(x, z);

        for (int y = 0; y <= floor; y++) col[y] = y < 30 ? States.deepslate : rock(x, y, z);
        col[0] = States.bedrock;
        if (inBasin && ring(x, z) == 1 && !causeway(x, z)) {
            // With the ring floor at 60 this fills 61 and 62, leaving 63 and 64 open below the
            // causeway decks.
            for (int y = floor + 1; y <= FLOOR_Y - 2; y++) col[y] = States.lava;
        } else if (floor >= FLOOR_Y) {
            // Reached by island, bench, slope, causeway and gallery cells; the sunken lava cells
            // took the branch above.
            col[floor] = States.polishedBlackstone;   // the basin floor proper
        }
        // The rock fill starts no lower than floor + 1: on the outer slope the floor can reach 85
        // (r just under 1 gives round(0.08 × 260) = 21 above 64) while the ceiling may be clamped
        // to 84, and starting at the ceiling would overwrite the floor.
        for (int y = Math.max(ceiling, floor + 1); y < SteamLayout.HEIGHT; y++) {
            col[y] = y >= SteamLayout.ROOF ? States.bedrock : rock(x, y, z);
        }
        return col;
    }

    /** Where Denali arrives, a few blocks inside of Denali's pool. */
    public static Vec3 denaliArrival() {
        // The half-block offsets give a block centre. 6.5 toward the caldera centre lands on block
        // x 53, just past the deck's 6.4 radius, standing on the floor.
        return new Vec3(DENALI_X - 6.5, FLOOR_Y + 1, CZ + 0.5);
    }

    /** Where one comes out after leaving through the Pale Pool, a few blocks inside of it. */
    public static Vec3 palePoolExit() {
        // Mirror of denaliArrival: block x -54, one past the deck's copper edge at dx = 5.
        return new Vec3(PALE_X + 6.5, FLOOR_Y + 1, CZ + 0.5);
    }

    // ---- set-pieces ---------------------------------------------------------

    private static BlockState st(Block block) {
        return block.defaultBlockState();
    }

    /** Paint the dimension. Does nothing when the writer is far from the caldera. */
    public static void build(Writer w) {
        // The first, wider check is centred south of the basin so the gallery beyond it is still
        // painted; every later piece needs the narrower check.
        if (!w.near(0, CZ + 17.5, 120)) return;
        gallery(w);
        if (!w.near(0, CZ, 88)) return;
        floorPattern(w);
        causeways(w);
        pipes(w);
        heartFurnace(w);
        throne(w);
        if (w.near(PALE_X, CZ, 12)) palePool(w);
        if (w.near(DENALI_X, CZ, 14)) denaliPool(w);
        walls(w);
    }

    /**
     * The sulphur gallery: a vaulted tube with a copper-striped floor, banded
     * with copper every sixth block, its walls set with copper pipes, grates
     * and gears, and hung with soul lanterns.
     */
    private static void gallery(Writer w) {
        for (int z = TUN_Z0; z >= TUN_Z1 - 6; z--) {
            if (z < w.z0 || z > w.z1) continue;
            boolean grate = Math.floorMod(z, 6) == 0;
            for (int x = -TUN_HALF - 1; x <= TUN_HALF + 1; x++) {
                if (!w.in(x, z) || inCaldera(x, z)) continue;
                int ax = Math.abs(x);
                for (int y = FLOOR_Y; y <= FLOOR_Y + TUN_H + 1; y++) {
                    int dy = y - FLOOR_Y;
                    // Below dy 7, q is just |x|, giving vertical walls; above, the 1.05 stretch
                    // gives a slightly flattened vault whose air reaches dy 11 on the centreline.
                    double q = Math.hypot(x, Math.max(0, dy - 7) * 1.05);
                    BlockState state;
                    if (dy == 0) {
                        state = ax <= 1 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                                : Math.floorMod(z, 2) == 0 ? st(Blocks.POLISHED_BLACKSTONE_BRICKS)
                                : st(Blocks.POLISHED_BLACKSTONE);
                    } else if (q < TUN_HALF - 0.2) {
                        state = SteamBuild.AIR;
                    } else if (q < TUN_HALF + 1.2) {
                        state = grate ? st(Blocks.CUT_COPPER.waxed().exposed())
                                : dy < 3 ? st(Blocks.POLISHED_BLACKSTONE_BRICKS) : st(Blocks.BLACKSTONE);
                    } else {
                        // Cells past the shell keep whatever the column already holds.
                        continue;
                    }
                    w.set(x, y, z, state);
                }
            }
            for (int side : new int[]{-1, 1}) {
                int wx = side * (TUN_HALF - 1);
                if (!w.in(wx, z) || inCaldera(wx, z)) continue;
                // The pipe runs along x = ±4, inside the open space against each wall; on grate
                // rows a grate sits one block further in.
                w.set(wx, FLOOR_Y + 2, z, Blocks.COPPER_BLOCK.waxed().oxidized().defaultBlockState());
                if (grate) w.set(wx - side, FLOOR_Y + 2, z, Blocks.COPPER_GRATE.waxed().unaffected().defaultBlockState());
                if (Math.floorMod(z, 12) == 3) {
                    w.set(side * (TUN_HALF - 1), FLOOR_Y + 5, z,
                            SteamBuild.gear(side > 0 ? Direction.WEST : Direction.EAST));
                }
            }
            if (grate && w.in(0, z) && !inCaldera(0, z)) {
                // dy 11 is the highest open cell on the centreline; the lantern hangs from the
                // chain one below.
                w.set(0, FLOOR_Y + 11, z, SteamBuild.chain(Direction.Axis.Y));
                w.set(0, FLOOR_Y + 10, z, Blocks.SOUL_LANTERN.defaultBlockState()
                        .setValue(LanternBlock.HANGING, true));
                w.set(0, FLOOR_Y + 6, z, SteamBuild.light(12));
            }
        }
    }

    /** The floor of the heart island: tiled bands and crying-obsidian seams radiating out. */
    private static void floorPattern(Writer w) {
        for (int x = w.x0; x <= w.x1; x++) {
            for (int z = w.z0; z <= w.z1; z++) {
                if (!inCaldera(x, z) || ring(x, z) != 0) continue;
                // z is stretched by 78/58, so r is in x-blocks and the ellipse becomes a circle;
                // the island edge is near r 43.
                double r = Math.hypot(x, (z - CZ) * (double) CRX / CRZ);
                double theta = Math.atan2(z - CZ, x);
                BlockState state = st(Blocks.POLISHED_BLACKSTONE);
                if (Math.abs(r - 12) < 0.7 || Math.abs(r - 26) < 0.7 || Math.abs(r - 38) < 0.7) {
                    state = st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                } else if (r < 12 && ((int) Math.floor(theta * 6 / Math.PI)) % 2 == 0) {
                    state = st(Blocks.CHISELED_POLISHED_BLACKSTONE);
                } else if (r > 26 && r < 38 && ((int) Math.floor(r)) % 2 == 0) {
                    state = st(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS);
                }
                // sin(5θ) vanishes ten times around the circle, giving ten spokes bent by noise.
                double seam = Math.abs(Math.sin((theta + 0.18 * SteamLayout.noise(3, x / 9.0, z / 9.0)) * 5));
                // The threshold grows with r (0.07 at r = 40) so spokes keep their width outward;
                // r ≤ 6 stays clear.
                if (r > 6 && seam < 0.035 * (1 + r / 40)) {
                    state = st(Blocks.CRYING_OBSIDIAN);
                }
                if (r < 2.5) state = st(Blocks.GILDED_BLACKSTONE);
                w.set(x, FLOOR_Y, z, state);
            }
        }
    }

    /**
     * The causeways across the lava ring: solid brick down into the lava, a
     * copper edge, and railing walls with a lantern post every fifth block.
     */
    private static void causeways(Writer w) {
        for (int x = w.x0; x <= w.x1; x++) {
            for (int z = w.z0; z <= w.z1; z++) {
                if (!inCaldera(x, z) || ring(x, z) != 1 || !causeway(x, z)) continue;
                // Where both arms apply, the north–south arm wins. coord is the distance from the
                // arm's centre line, 3 at the edges.
                boolean alongZ = Math.abs(x) <= 3;
                int coord = alongZ ? Math.abs(x) : Math.abs(z - CZ);
                // Bricks from 58 to 63 go deeper than the ring floor at 60.
                for (int y = FLOOR_Y - 6; y < FLOOR_Y; y++) {
                    w.set(x, y, z, st(Blocks.POLISHED_BLACKSTONE_BRICKS));
                }
                w.set(x, FLOOR_Y, z, coord == 3 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                        : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
                if (coord == 3) {
                    boolean post = Math.floorMod(alongZ ? z : x, 5) == 0;
                    w.set(x, FLOOR_Y + 1, z, post ? st(Blocks.POLISHED_BLACKSTONE_BRICKS)
                            : st(Blocks.POLISHED_BLACKSTONE_BRICK_WALL));
                    if (post) w.set(x, FLOOR_Y + 2, z, Blocks.SOUL_LANTERN.defaultBlockState());
                }
            }
        }
    }

    /**
     * Eight copper pipes rising from below the floor to above the ceiling,
     * each with gears and steam vents around it.
     */
    private static void pipes(Writer w) {
        for (int p = 0; p < 8; p++) {
            // Two pipes per quadrant, at 30° and 60° past each axis, so none stands on a causeway.
            double theta = (p / 2) * Math.PI / 2 + ((p & 1) == 0 ? Math.PI / 6 : Math.PI / 3);
            // 0.615 is the middle of the lava ring (0.55 to 0.68); p = 0 gives (42, CZ + 18).
            int px = (int) Math.round(Math.cos(theta) * CRX * 0.615);
            int pz = CZ + (int) Math.round(Math.sin(theta) * CRZ * 0.615);
            if (!w.near(px, pz, 4)) continue;
            int topY = ceiling(px, pz) + 2;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    // From 58, below the ring floor, to two above the local ceiling so the top is
                    // buried in rock.
                    for (int y = FLOOR_Y - 6; y <= topY; y++) {
                        int dy = y - FLOOR_Y;
                        BlockState state;
                        if (!rim) {
                            state = y <= FLOOR_Y + 1 || (dx == 0 && dz == 0) ? st(Blocks.COPPER_BLOCK.waxed().unaffected())
                                    : st(Blocks.COPPER_BLOCK.waxed().oxidized());
                        } else {
                            // The exposed stripe is 3 of every 23 blocks, shifted 3 per pipe so
                            // neighbours differ.
                            state = Math.floorMod(dy, 12) == 0 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                                    : Math.floorMod(dy + p * 3, 23) < 3 ? st(Blocks.COPPER_BLOCK.waxed().exposed())
                                    : st(Blocks.COPPER_BLOCK.waxed().weathered());
                        }
                        w.set(px + dx, y, pz + dz, state);
                    }
                }
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                w.set(px + dir.getStepX() * 3, FLOOR_Y + 6, pz + dir.getStepZ() * 3, SteamBuild.gear(dir));
                // Vents fall on rim cells (distance 2) and replace the skin there; gears sit just
                // outside at distance 3.
                w.set(px + dir.getStepX() * 2, FLOOR_Y + 9, pz + dir.getStepZ() * 2, SteamBuild.vent());
            }
        }
    }

    /**
     * The heart of the machine: a brick furnace body, a round mouth of iron
     * bars showing the fire within, ringed in copper and lit copper bulbs, and
     * a copper chimney stack rising above it.
     */
    private static void heartFurnace(Writer w) {
        // -370, eight blocks inside the nominal north edge at -378.
        int cz = CZ - 50;                      // furnace front z
        int mouth = FLOOR_Y + 42;              // centre height of the bar mouth
        if (!w.near(0, cz, 24)) return;

        // The furnace body: brick walls banded with copper, vents along the front.
        for (int x = -16; x <= 16; x++) {
            for (int z = cz - 10; z <= cz; z++) {
                // The body runs from 65 to 94, meeting the head disc, which starts at mouth - 13 =
                // 93.
                for (int y = FLOOR_Y + 1; y <= mouth - 12; y++) {
                    if (!w.in(x, z)) continue;
                    int dy = y - FLOOR_Y;
                    boolean front = z == cz;
                    boolean stack = Math.abs(x) == 16;
                    BlockState state;
                    if (dy % 8 == 0) {
                        state = st(Blocks.CUT_COPPER.waxed().exposed());
                    } else if ((front || stack) && Math.floorMod(x, 4) == 0) {
                        state = st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                    } else {
                        state = st(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS);
                    }
                    if (front && dy % 8 == 4 && Math.floorMod(x, 4) == 2) state = SteamBuild.vent();
                    w.set(x, y, z, state);
                }
            }
        }

        // The furnace head: a round mouth of iron bars framing the fire, ringed in copper.
        for (int x = -15; x <= 15; x++) {
            for (int y = FLOOR_Y; y <= mouth + 15; y++) {
                double q = Math.hypot(x, y - mouth);
                if (q >= 14) continue;
                for (int z = cz - 9; z <= cz; z++) {
                    if (!w.in(x, z)) continue;
                    if (q < 11) {
                        if (z == cz) {
                            // Bars on even x and every fifth row form a grid, open between.
                            boolean bar = Math.floorMod(x, 2) == 0 || Math.floorMod(y - mouth, 5) == 0;
                            w.set(x, y, z, bar
                                    ? Blocks.IRON_BARS.defaultBlockState()
                                            .setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true)
                                            .setValue(IronBarsBlock.NORTH, false)
                                    : SteamBuild.AIR);
                        } else if (z > cz - 6) {
                            w.set(x, y, z, y == mouth - 10 ? st(Blocks.MAGMA_BLOCK)
                                    : y < mouth - 10 ? st(Blocks.BLACKSTONE) : SteamBuild.AIR);
                        } else {
                            w.set(x, y, z, q < 5 ? st(Blocks.SHROOMLIGHT)
                                    : Math.floorMod(x * 3 + y, 4) == 0 ? st(Blocks.MAGMA_BLOCK)
                                    : st(Blocks.OCHRE_FROGLIGHT));
                        }
                        // Written after the hearth air, so the fire stands on the magma row.
                        if (z == cz - 2 && y == mouth - 9 && Math.floorMod(x, 2) == 0) {
                            w.set(x, y, z, Blocks.FIRE.defaultBlockState());
                        }
                    } else if (z >= cz - 1) {
                        // Lit copper bulbs stud the outer edge of the copper ring.
                        double a = Math.atan2(y - mouth, x);
                        // round(a·24/π) counts 7.5° steps; every third gives 16 bulbs 22.5° apart
                        // in the band beyond 12.4.
                        boolean bulb = q > 12.4 && Math.floorMod((int) Math.round(a * 24 / Math.PI), 3) == 0;
                        BlockState state = bulb
                                ? st(Blocks.COPPER_BULB.waxed().unaffected()).setValue(CopperBulbBlock.LIT, true)
                                : q < 12 ? st(Blocks.CUT_COPPER.waxed().unaffected()) : st(Blocks.CUT_COPPER.waxed().exposed());
                        w.set(x, y, z, state);
                    } else {
                        w.set(x, y, z, st(Blocks.BLACKSTONE));
                    }
                }
            }
        }

        // The chimney stack above the furnace head.
        for (int x = -3; x <= 3; x++) {
            // Starts just above the head disc's top at mouth + 13 and ends at 176, past the
            // ceiling here (about 127 before noise).
            for (int y = mouth + 14; y <= mouth + 70; y++) {
                boolean shoulder = Math.abs(x) == 3;
                if (w.in(x, cz)) {
                    w.set(x, y, cz, shoulder ? st(Blocks.CUT_COPPER.waxed().unaffected())
                            : Math.floorMod(y, 9) == 0 ? st(Blocks.COPPER_BLOCK.waxed().exposed())
                            : st(Blocks.COPPER_BLOCK.waxed().weathered()));
                }
                if (w.in(x, cz - 1)) w.set(x, y, cz - 1, st(Blocks.COPPER_BLOCK.waxed().unaffected()));
            }
        }
        for (int x : new int[]{-4, 4}) {
            if (w.in(x, cz + 1)) w.set(x, mouth + 15, cz + 1, SteamBuild.vent());
        }
    }

    /**
     * The throne: a stepped dais, the seat with flanking pillars topped by
     * soul campfires, a tall crying-obsidian backrest with bone-tipped horns,
     * Hades seated on it, and a soul-fire brazier pillar on either side.
     */
    private static void throne(Writer w) {
        int tz = THRONE_Z;
        int y0 = FLOOR_Y + 1;                  // floor level at the throne
        if (!w.near(0, tz, 24)) return;

        // The dais: four broad stairs.
        for (int x = -12; x <= 12; x++) {
            for (int s = 0; s < 4; s++) {
                // Step fronts at -335, -337, -339 and -341, each layer running back to tz - 6;
                // layer s is at y0 + s, so the top is 68.
                int step = tz + 8 - s * 2;
                for (int z = tz - 6; z <= step; z++) {
                    BlockState state = z == step
                            ? SteamBuild.stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.SOUTH, false)
                            : st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                    if (z == step && Math.abs(x) == 12) state = st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                    w.set(x, y0 + s, z, state);
                }
            }
        }

        // The seat itself, with flanking pillars each topped by a soul campfire.
        int seatY = y0 + 4;
        for (int x = -4; x <= 4; x++) {
            for (int z = tz - 2; z <= tz; z++) {
                for (int y = seatY; y <= seatY + 2; y++) {
                    BlockState state = y == seatY + 2 ? st(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB)
                            : z == tz && y == seatY + 1 ? st(Blocks.GILDED_BLACKSTONE)
                            : st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                    w.set(x, y, z, state);
                }
            }
        }
        for (int side : new int[]{-1, 1}) {
            int px = side * 5;
            for (int z = tz - 2; z <= tz + 1; z++) {
                for (int y = seatY; y <= seatY + 4; y++) {
                    w.set(px, y, z, y == seatY + 4 ? st(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB)
                            : y == seatY + 3 ? st(Blocks.GILDED_BLACKSTONE) : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
                }
            }
            w.set(px, seatY + 5, tz + 1, Blocks.SOUL_CAMPFIRE.defaultBlockState()
                    .setValue(CampfireBlock.LIT, true));
            w.set(px + side, seatY, tz + 1, st(Blocks.CHISELED_POLISHED_BLACKSTONE));
        }

        // The backrest rising behind the seat: crying obsidian framed in brick, gilded bands.
        int hz = tz - 3;
        int by = seatY;
        for (int x = -7; x <= 7; x++) {
            int ax = Math.abs(x);
            // Height 27 at the centre, one lower per two blocks out: 24 at x = ±7.
            int h = 27 - ax / 2;
            for (int y = by; y <= by + h; y++) {
                int dy = y - by;
                boolean brow = dy == h || ax == 7;
                BlockState state = brow ? st(Blocks.POLISHED_BLACKSTONE_BRICKS)
                        : dy % 7 == 6 || ax == 6 ? st(Blocks.GILDED_BLACKSTONE)
                        : st(Blocks.CRYING_OBSIDIAN);
                w.set(x, y, hz, state);
                w.set(x, y, hz - 1, st(Blocks.POLISHED_BLACKSTONE_BRICKS));
            }
        }
        // Horns curving outward and up, tipped with bone.
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < 13; i++) {
                // x moves out from 7 to 13 along a quarter sine; y climbs one per step, two after
                // i = 8, reaching by + 39 at i = 12.
                int x = side * (7 + (int) Math.round(Math.sin(i / 12.0 * Math.PI / 2) * 6));
                int y = by + 23 + i + (i > 8 ? i - 8 : 0);
                BlockState tine = i > 9 ? st(Blocks.BONE_BLOCK) : st(Blocks.POLISHED_BLACKSTONE);
                w.set(x, y, hz, tine);
                w.set(x, y + 1, hz, tine);
                if (i < 6) w.set(x - side, y, hz, st(Blocks.POLISHED_BLACKSTONE));
            }
        }
        // An amethyst band across the top of the backrest.
        for (int x = -3; x <= 3; x++) {
            // One above the brow: by + 28 at the centre, where the backrest tops out at by + 27.
            w.set(x, by + 28 - Math.abs(x) / 2, hz, st(Blocks.AMETHYST_BLOCK));
        }
        w.set(0, by + 30, hz, st(Blocks.CRYING_OBSIDIAN));

        // Hades, seated on the throne.
        if (w.in(0, tz + 1)) {
            // Hades is added only when the seat's column is in this writer, not whenever the
            // throne is merely near.
            Hades hades = UnderworldLords.HADES.get().create(w.level.getLevel(), EntitySpawnReason.EVENT);
            // If create yields null, no Hades is added.
            if (hades != null) {
                hades.snapTo(0.5, seatY, tz + 1.5, 0.0F, 0.0F);
                hades.seat(0.0F);
                // Keeps Hades from despawning.
                hades.setPersistenceRequired();
                w.add(hades);
            }
        }

        // A pillar on either side of the dais.
        for (int side : new int[]{-1, 1}) {
            int sx = side * 18;
            int sz = tz + 4;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int y = FLOOR_Y + 1; y <= FLOOR_Y + 14; y++) {
                        boolean carved = Math.abs(dx) + Math.abs(dz) == 2;
                        // Gilded rows where y % 4 == 1: 65, 69, 73 and 77.
                        w.set(sx + dx, y, sz + dz, y % 4 == 1 ? st(Blocks.GILDED_BLACKSTONE)
                                : carved ? st(Blocks.POLISHED_BLACKSTONE_BRICKS)
                                : st(Blocks.CHISELED_POLISHED_BLACKSTONE));
                    }
                }
            }
            // A soul-fire brazier on top, rimmed with copper and walls.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    w.set(sx + dx, FLOOR_Y + 15, sz + dz, rim ? st(Blocks.CUT_COPPER.waxed().unaffected()) : st(Blocks.SOUL_SOIL));
                    // Soul fire stands on the soul soil, which keeps it burning.
                    if (!rim) w.set(sx + dx, FLOOR_Y + 16, sz + dz, Blocks.SOUL_FIRE.defaultBlockState());
                    if (rim) w.set(sx + dx, FLOOR_Y + 16, sz + dz, st(Blocks.POLISHED_BLACKSTONE_BRICK_WALL));
                }
            }
        }
    }

    /**
     * The Pale Pool: a copper-edged deck around a basin of glowkeeper bricks
     * with the Everglow gate at its centre and a pillar at each corner.
     */
    private static void palePool(Writer w) {
        int px = PALE_X;
        int pz = CZ;
        int lip = FLOOR_Y + 1;
        BlockState rim = Everglow.GLOWKEEPER_BRICKS.base().get().defaultBlockState();
        BlockState chisel = Everglow.CHISELED_GLOWKEEPER_BRICKS.get().defaultBlockState();
        BlockState pillar = Everglow.GLOWKEEPER_PILLAR.get().defaultBlockState();
        BlockState gate = Everglow.GATE.get().defaultBlockState();

        // The deck around the pool.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                boolean edge = Math.abs(dx) == 5 || Math.abs(dz) == 5;
                w.set(px + dx, FLOOR_Y, pz + dz, edge ? st(Blocks.CUT_COPPER.waxed().unaffected())
                        : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
            }
        }
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                boolean wall = Math.abs(dx) == 3 || Math.abs(dz) == 3;
                w.set(px + dx, lip - 2, pz + dz, rim);
                // At floor level the 3×3 gate, chiselled bricks at each side's middle and rim
                // bricks elsewhere overwrite the deck's centre.
                w.set(px + dx, lip - 1, pz + dz, Math.abs(dx) <= 1 && Math.abs(dz) <= 1 ? gate
                        : wall && (dx == 0 || dz == 0) ? chisel : rim);
                // Clear the space above the pool.
                for (int y = lip; y <= lip + 4; y++) w.set(px + dx, y, pz + dz, SteamBuild.AIR);
            }
        }
        // Pillars at the four corners, each topped with an azure cluster.
        for (int dx : new int[]{-3, 3}) {
            for (int dz : new int[]{-3, 3}) {
                // Pillars are written after the clearing, on the corners at (±3, ±3).
                for (int y = lip; y <= lip + 2; y++) w.set(px + dx, y, pz + dz, pillar);
                w.set(px + dx, lip + 3, pz + dz, Everglow.AZURE_CLUSTER.get().defaultBlockState());
            }
        }
    }

    /**
     * Denali's pool: a round blackstone deck around the Underworld gate laid
     * over magma, ringed by six pillars topped with lit campfires.
     */
    private static void denaliPool(Writer w) {
        int px = DENALI_X;
        int pz = CZ;
        int lip = FLOOR_Y;
        BlockState gate = Underworld.GATE.get().defaultBlockState();
        BlockState bricks = Underworld.HORNED_INFERNAL_BRICKS.get()
                .defaultBlockState();

        // The round deck.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                double r = Math.hypot(dx, dz);
                if (r > 6.4) continue;
                // Radius 2.6 takes 21 cells, a rough disc five across.
                if (r < 2.6) {                        // the gate over a bed of magma
                    w.set(px + dx, lip - 1, pz + dz, st(Blocks.MAGMA_BLOCK));
                    w.set(px + dx, lip, pz + dz, gate);
                } else if (r < 3.6) {
                    w.set(px + dx, lip, pz + dz, st(Blocks.POLISHED_BLACKSTONE_BRICKS));
                    w.set(px + dx, lip + 1, pz + dz, SteamBuild.slab(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB, false));
                } else {
                    w.set(px + dx, lip, pz + dz, st(Blocks.CHISELED_POLISHED_BLACKSTONE));
                }
                // Air starts above the slab on the kerb and directly above the deck elsewhere.
                for (int y = lip + (r < 3.6 ? 2 : 1); y <= lip + 8; y++) {
                    w.set(px + dx, y, pz + dz, SteamBuild.AIR);
                }
            }
        }
        // Six pillars around the pool, each topped with a lit campfire.
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3;
            // i = 0 gives (66, CZ) and i = 1 gives (63, CZ + 5), both inside the 6.4 deck.
            int x = px + (int) Math.round(Math.cos(a) * 5.5);
            int z = pz + (int) Math.round(Math.sin(a) * 5.5);
            for (int y = lip + 1; y <= lip + 7; y++) {
                w.set(x, y, z, y == lip + 5 ? bricks : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
            }
            // The campfire sits at lip + 8, the top of the cleared space.
            w.set(x, lip + 8, z, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
        }
    }

    /**
     * The rim: scattered steam vents and soul campfires on the bench, lava
     * falls from high on the wall into brick-edged lava basins, and
     * lightning-rod posts hung with soul lanterns.
     */
    private static void walls(Writer w) {
        // Scattered vents and soul campfires on the bench.
        for (int x = w.x0; x <= w.x1; x++) {
            for (int z = w.z0; z <= w.z1; z++) {
                if (!inCaldera(x, z) || ring(x, z) != 2) continue;
                double chance = SteamBuild.unit(x, z, 777);
                if (chance < 0.004) {
                    w.set(x, FLOOR_Y + 1, z, SteamBuild.vent());
                } else if (chance < 0.006) {
                    w.set(x, FLOOR_Y + 1, z, Blocks.SOUL_CAMPFIRE.defaultBlockState()
                            .setValue(CampfireBlock.LIT, true));
                }
            }
        }

        // Lava falls: a lava basin on the bench and a lava source high on the wall above it.
        for (int i = 0; i < 8; i++) {
            // The start angle is 0.15π, that is 27°.
            double theta = 0.47123889803846897 + i * Math.PI * 0.24;
            double sin = Math.sin(theta);
            // This drops about 23° either side of north and south. Of the eight angles (27°
            // stepping by 43.2°) only i = 1 (70.2°) and i = 6 (286.2°) are dropped, leaving six
            // falls.
            if (Math.abs(sin) > 0.92) continue;   // keep clear of the north and south causeway

            int x = (int) Math.round(Math.cos(theta) * CRX * 0.86);
            int z = CZ + (int) Math.round(Math.sin(theta) * CRZ * 0.86);
            if (!w.near(x, z, 6)) continue;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    w.set(x + dx, FLOOR_Y + 1, z + dz, rim ? st(Blocks.POLISHED_BLACKSTONE_BRICKS)
                            : st(Blocks.LAVA));
                    w.set(x + dx, FLOOR_Y, z + dz, st(Blocks.POLISHED_BLACKSTONE_BRICKS));
                }
            }
            int ex = (int) Math.round(Math.cos(theta) * CRX * 0.995);
            int ez = CZ + (int) Math.round(Math.sin(theta) * CRZ * 0.995);
            // Three below the local ceiling, capped 40 above the floor; since the ceiling is never
            // below 84, the source is never below 81.
            int ey = Math.min(ceiling(ex, ez) - 3, FLOOR_Y + 40);
            if (w.in(ex, ez)) {
                BlockPos at = new BlockPos(ex, ey, ez);
                // Set straight on the level with flag 2 (clients only, no neighbour updates), so
                // the lava would sit still; the scheduled fluid tick on the next line is what
                // starts the fall.
                w.level.setBlock(at, Blocks.LAVA.defaultBlockState(), 2);
                w.level.scheduleTick(at, Fluids.LAVA, 1);
            }
        }

        // Lightning-rod posts capped with copper, fence arms hung with soul lanterns,
        // and a soul campfire on top.
        for (int i = 0; i < 16; i++) {
            double theta = i * Math.PI / 8;
            int x = (int) Math.round(Math.cos(theta) * CRX * 0.80);
            int z = CZ + (int) Math.round(Math.sin(theta) * CRZ * 0.80);
            // causeway() drops the four posts on the axes (i = 0, 4, 8, 12), leaving twelve.
            if (!w.near(x, z, 2) || causeway(x, z)) continue;
            for (int y = FLOOR_Y + 1; y <= FLOOR_Y + 6; y++) {
                w.set(x, y, z, y == FLOOR_Y + 6 ? st(Blocks.CUT_COPPER.waxed().unaffected())
                        : Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                w.set(x + dir.getStepX(), FLOOR_Y + 6, z + dir.getStepZ(),
                        SteamBuild.fence(Blocks.DARK_OAK_FENCE, dir.getAxis()));
                w.set(x + dir.getStepX(), FLOOR_Y + 5, z + dir.getStepZ(),
                        Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            }
            w.set(x, FLOOR_Y + 7, z, st(Blocks.SOUL_CAMPFIRE).setValue(CampfireBlock.LIT, true));
        }
    }
}
