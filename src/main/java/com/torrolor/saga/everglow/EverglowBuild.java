/*
 * Decorates one generated region of the Everglow: ceiling growths, floor plants and water life,
 * crystal spires, glowcaps, stone columns, ruins, road lamps, and three fixed set pieces at the
 * pool, the centre and the deep chamber. decorate runs the passes in a fixed order on one Writer,
 * and the later passes probe blocks that earlier passes may already have filled. Every random
 * choice comes from Writer.unit, keyed on a cell or block coordinate plus a salt unique to that
 * choice, so a feature comes out the same whichever region draws it. Scattered features use a
 * jittered grid: each cell yields at most one site, and the loops run over cells slightly beyond
 * the Writer's x0..x1 and z0..z1 window so that features centred just outside it still draw their
 * overhanging parts. Heights come from EverglowLayout through ground and roof, and keepClear
 * reserves the open areas that the larger features must avoid.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.GlowSquid;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;

/**
 * The Everglow's architecture and decoration: roof and floor life,
 * crystal spires, glowcaps, columns, ruins, road lamps and the set
 * pieces. Everything here is deterministic, seeded by coordinates only,
 * and written through the {@link Writer}.
 */
public final class EverglowBuild {

    /**
     * The class only holds static helpers, so it has no instances.
     */
    private EverglowBuild() {
    }

    // ====== Architecture palette (all Everglow blocks) ==========
    static BlockState rock() {
        // Each palette accessor returns the registered block's default state, and some of them set
        // one property on top of it, so callers never handle the registry themselves.
        return Everglow.LUMEN_STONE.get().defaultBlockState();
    }

    static BlockState polished() {
        return Everglow.POLISHED_LUMEN_STONE.base().get().defaultBlockState();
    }

    static BlockState brick() {
        return Everglow.GLOWKEEPER_BRICKS.base().get().defaultBlockState();
    }

    /**
     * true gives an upper-half slab and false a lower-half one; every call in this class passes
     * false, which leaves the debris sitting on the block below.
     */
    static BlockState brickSlab(boolean top) {
        return Everglow.GLOWKEEPER_BRICKS.slab().get().defaultBlockState()
                .setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    static BlockState brickWall() {
        return Everglow.GLOWKEEPER_BRICKS.wall().get().defaultBlockState();
    }

    static BlockState chiseled() {
        return Everglow.CHISELED_GLOWKEEPER_BRICKS.get().defaultBlockState();
    }

    static BlockState pillar() {
        return Everglow.GLOWKEEPER_PILLAR.get().defaultBlockState();
    }

    static BlockState pillar(Direction.Axis axis) {
        // Sets the pillar's axis on the default state; the no-argument form keeps whatever axis
        // the default state carries.
        return pillar().setValue(RotatedPillarBlock.AXIS, axis);
    }

    static BlockState azure() {
        return Everglow.AZURE_CRYSTAL.get().defaultBlockState();
    }

    static BlockState violet() {
        return Everglow.VIOLET_CRYSTAL.get().defaultBlockState();
    }

    static BlockState crystal(boolean blue) {
        // true selects azure and false violet, and every two-colour choice in this class
        // (stalactite tips, spires, columns, the heart's facets) passes through this switch.
        return blue ? azure() : violet();
    }

    static BlockState cluster(boolean blue, Direction facing) {
        // facing is UP for clusters resting on a floor or a cap and DOWN for clusters hanging
        // under a ceiling or a stalactite tip.
        return (blue ? Everglow.AZURE_CLUSTER : Everglow.VIOLET_CLUSTER)
                .get().defaultBlockState().setValue(AmethystClusterBlock.FACING, facing);
    }

    static BlockState moss() {
        return Everglow.GLOW_MOSS.get().defaultBlockState();
    }

    static BlockState cap() {
        return Everglow.GLOWCAP_CAP.get().defaultBlockState();
    }

    static BlockState stem() {
        return Everglow.GLOWCAP_STEM.get().defaultBlockState();
    }

    /**
     * Shared air state that carves open space above the courtyards, the pool and the plaza.
     */
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    // ====== State probes ==========
    static int ground(int x, int z) {
        // Floor height of a column, taken straight from the layout.
        return EverglowLayout.height(x, z);
    }

    static int roof(int x, int z) {
        // Roof height, never lower than one block above the floor; with a ceiling of 60 over
        // ground of 65 it returns 66, so code that builds between floor and roof always gets a
        // span of at least one block.
        return Math.max(EverglowLayout.ceiling(x, z), EverglowLayout.height(x, z) + 1);
    }

    static double unit(long x, long z, long salt) {
        // Every random draw in this class goes through here; callers compare the result with
        // fractions of one and use a distinct salt per purpose, so two different choices in the
        // same cell never read the same value.
        return Writer.unit(x, z, salt);
    }

    /**
     * Spawn plateau, road corridor, the pale pool and the rim by the
     * walls must stay fully clear of hall volumes.
     */
    static boolean keepClear(double x, double z, double pad) {
        // Four tests, any of which reserves the spot. First, a disc of radius 56 plus the padding
        // around the origin; with pad 4, anything closer than 60 blocks is reserved.
        double r = Math.sqrt(x * x + z * z);
        if (r < 56.0 + pad) {
            return true;
        }
        // Second, a band around the road, 7 blocks plus the padding on either side of its centre
        // line.
        if (EverglowLayout.roadDist(x, z) < 7.0 + pad) {
            return true;
        }
        // Third, a disc of radius 22 plus the padding around the pool centre at (0, 330), which
        // palePool builds on.
        if (Math.hypot(x - 0.0, z - 330.0)
                < 22.0 + pad) {
            return true;
        }
        // Fourth, the outer rim: any spot within 10 plus the padding of the wall radius the layout
        // gives for that direction.
        return r > EverglowLayout.wallR(x, z) - 10.0 - pad;
    }

    // =================================================================
    //  DECORATION — roof and floor life, standing features and the
    //  set pieces.
    // =================================================================
    public static void decorate(Writer level) {
        // The order matters because later passes probe what earlier ones left: hang stops at the
        // first block that is not air, floorLife only plants where the block above the floor is
        // air, and falls only places water under an open roof.
        roofLife(level);
        floorLife(level);
        spires(level);
        mushrooms(level);
        columns(level);
        ruins(level);
        roadLamps(level);
        // The set pieces run only when the Writer's near test passes for their fixed sites, so
        // regions far from them skip the work entirely.
        if (level.near(0.0, 330.0, 14.0)) {
            palePool(level);
        }
        if (level.near(0.0, 0.0, 50.0)) {
            heart(level);
        }
        if (level.near(0.0, -452.0, 60.0)) {
            deepWay(level);
        }
        // Runs last so that its check for air under the roof sees every ceiling feature already
        // placed.
        falls(level);
    }

    // ====== Hang helper — hangs a column downward and tips it ===
    private static void hang(Writer level, int x, int top, int z, int length, BlockState plant) {
        // Grows a column of the given plant downward from top, one block per step.
        for (int i = 0; i < length; i++) {
            int y = top - i;
            // Stops as soon as it meets a block that is not air, so a strand never replaces
            // anything already there.
            if (!level.get(x, y, z).isAir()) {
                return;
            }
            // The block becomes the tip either when the strand reaches full length or when the
            // next block down is occupied. For example, with length 4 and a solid block two below
            // top, i=0 is placed as body and i=1 is placed as the tip and ends the strand.
            boolean tip = (i == length - 1) || !level.get(x, y - 1, z).isAir();
            level.set(x, y, z, plant.setValue(HangingGlowBlock.TIP, tip));
            if (tip) {
                return;
            }
        }
    }

    // =================================================================
    //  ROOF LIFE — stalactites from the ceiling, curtains of lumen
    //  vines and glowworm silk, the odd dangler, and crystal clusters
    //  in the vault.
    // =================================================================
    private static void roofLife(Writer level) {
        // Ceiling features sit on a 5-block grid, one candidate site per cell.
        final int CELL = 5;
        // The 4-block margin lets cells just outside the window run too, because a stalactite up
        // to about three blocks wide or a curtain offset by two can reach into the window from
        // there.
        for (int ix = Math.floorDiv(level.x0 - 4, CELL);
             ix <= Math.floorDiv(level.x1 + 4, CELL); ix++) {
            for (int iz = Math.floorDiv(level.z0 - 4, CELL);
                 iz <= Math.floorDiv(level.z1 + 4, CELL); iz++) {
                // Jitter inside the cell: x runs from ix*5 to ix*5+3. For instance, ix=3 with a
                // draw of 0.5 gives 15 + (int)(2.0) = 17.
                int x = ix * CELL + (int) (unit(ix, iz, 201) * (CELL - 1));
                int z = iz * CELL + (int) (unit(ix, iz, 202) * (CELL - 1));
                EverglowLayout.Zone zone = EverglowLayout.zone(x, z);
                // Wall and deep zones get no ceiling life, and neither does a disc of radius 12.5
                // around the origin.
                if (zone == EverglowLayout.Zone.WALLS || zone == EverglowLayout.Zone.DEEP
                        || Math.sqrt((double) x * x + (double) z * z) < 12.5) {
                    continue;
                }
                int ceil = roof(x, z), floor = ground(x, z);
                // Clear height is measured from the floor or from 58, whichever is higher, so low
                // basins count only from 58 upward; a site with less than 14 blocks of clearance
                // is skipped.
                int height = ceil - Math.max(floor, 58);
                if (height < 14) {
                    continue;
                }
                // A single draw picks the style: below 0.14 a stalactite, up to 0.34 vines, up to
                // 0.60 silk, up to 0.74 crystal clusters, and nothing for the remaining 26
                // percent.
                double style = unit(ix, iz, 203);
                if (style < 0.14) {
                    // A tapered stalactite with a crystal tip.
                    int len = Math.min(4 + (int) (unit(ix, iz, 204) * 14), height - 10);
                    // Length is 4 to 17 blocks but always leaves 10 blocks of clearance below it.
                    // With a height of 20 and a draw of 0.9, 4+12 = 16 is cut to 10.
                    double radius = 0.8 + unit(ix, iz, 205) * 2.2;
                    boolean blue = unit(ix, iz, 206) < 0.5;
                    for (int y = 0; y <= len; y++) {
                        // The radius shrinks linearly toward zero at the tip. With radius 2 and
                        // len 10, layer 0 has r=2 and layer 5 has r=2*(1-5/11), about 1.09; the
                        // +0.25 in the disc test keeps thin layers at least one block wide.
                        double r = radius * (1.0 - y / (double) (len + 1));
                        int rr = (int) Math.ceil(r);
                        // The two lowest layers (len-1 and len) are crystal and the rest is lumen
                        // stone.
                        BlockState fill = (y >= len - 1) ? crystal(blue) : rock();
                        for (int dx = -rr; dx <= rr; dx++) {
                            for (int dz = -rr; dz <= rr; dz++) {
                                if (dx * dx + dz * dz <= r * r + 0.25) {
                                    // Layer y sits at ceil-1-y, so layer 0 is directly under the
                                    // roof and the tip is at ceil-1-len.
                                    level.set(x + dx, ceil - 1 - y, z + dz, fill);
                                }
                            }
                        }
                    }
                    // A down-facing cluster under the tip.
                    if (level.in(x, z)) {
                        // ceil-2-len is the block just under the crystal tip, and the cluster is
                        // only placed when the site's own column passes the in test.
                        level.set(x, ceil - 2 - len, z, cluster(blue, Direction.DOWN));
                    }
                } else if (style < 0.34) {
                    // Lumen vine curtains.
                    int strands = 1 + (int) (unit(ix, iz, 207) * 4);
                    // 1 to 4 strands, each offset within about two blocks of the site.
                    for (int q = 0; q < strands; q++) {
                        int sx = x + (int) ((unit(ix, iz, 210 + q) - 0.5) * 4);
                        int sz = z + (int) ((unit(ix, iz, 220 + q) - 0.5) * 4);
                        // Each strand's column must pass the in test before anything is hung from
                        // it.
                        if (!level.in(sx, sz)) {
                            continue;
                        }
                        // Length is 3 plus a share of up to 16 blocks that also shrinks with the
                        // clearance. For example, height 20 with a draw of 0.5 gives 3 +
                        // (int)(0.5*12) = 9.
                        int l = 3 + (int) (unit(ix, iz, 230 + q) * Math.min(16, height - 8));
                        // Each strand hangs from the roof of its own column rather than the
                        // site's, since the roof can differ a block or two away.
                        hang(level, sx, roof(sx, sz) - 1, sz, l, Everglow.LUMEN_VINES.get().defaultBlockState());
                    }
                } else if (style < 0.60) {
                    // Glowworm silk curtains — and the chance of a dangler beneath.
                    int strands = 2 + (int) (unit(ix, iz, 240) * 6);
                    // 2 to 7 silk strands spread over about five blocks.
                    for (int q = 0; q < strands; q++) {
                        int sx = x + (int) ((unit(ix, iz, 250 + q) - 0.5) * 5);
                        int sz = z + (int) ((unit(ix, iz, 260 + q) - 0.5) * 5);
                        if (!level.in(sx, sz)) {
                            continue;
                        }
                        // Silk reaches up to 55 percent of the clearance above 6, capped at 30,
                        // plus 4. With height 40, the cap is min(30, 18.7) and a draw of 0.5 gives
                        // 4 + 9 = 13.
                        int l = 4 + (int) (unit(ix, iz, 270 + q) * Math.min(30, (height - 6) * 0.55));
                        hang(level, sx, roof(sx, sz) - 1, sz, l, Everglow.GLOWWORM_SILK.get().defaultBlockState());
                    }
                    // A silk site spawns a Dangler with a 4 percent chance, never over the lake
                    // and only when the site's own column passes the in test.
                    if (unit(ix, iz, 245) < 0.04 && level.in(x, z) && zone != EverglowLayout.Zone.LAKE) {
                        Dangler dg = EverglowLife.DANGLER.get().create(level.level.getLevel(), EntitySpawnReason.EVENT);
                        if (dg != null) {
                            // Anchors it at the ceiling block of the site, with a length of 3 to 9
                            // blocks, and marks it persistent so it is not despawned before anyone
                            // sees it.
                            dg.hangFrom(new BlockPos(x, ceil, z), 3.0 + unit(ix, iz, 246) * 6.0);
                            dg.setPersistenceRequired();
                            level.add(dg);
                        }
                    }
                } else if (style < 0.74) {
                    // Crystal clusters rooted in the ceiling.
                    boolean blue = unit(ix, iz, 280) < 0.55;
                    // Five tries at ceiling clusters, all of one colour (azure on a draw below
                    // 0.55), each within two blocks of the site.
                    for (int q = 0; q < 5; q++) {
                        int sx = x + (int) ((unit(ix, iz, 281 + q) - 0.5) * 4);
                        int sz = z + (int) ((unit(ix, iz, 291 + q) - 0.5) * 4);
                        if (!level.in(sx, sz)) {
                            continue;
                        }
                        int cc = roof(sx, sz);
                        // The roof block itself becomes crystal, and a down-facing cluster goes
                        // under it only if that block is air, so existing vines or stalactites are
                        // left alone.
                        level.set(sx, cc, sz, crystal(blue));
                        if (level.get(sx, cc - 1, sz).isAir()) {
                            level.set(sx, cc - 1, sz, cluster(blue, Direction.DOWN));
                        }
                    }
                }
            }
        }
    }

    // =================================================================
    //  FLOOR LIFE — patches of glowsprouts and glowcaps on moss,
    //  clusters crusting the ground, glow squid, seagrass and pickles
    //  in the water.
    // =================================================================
    private static void floorLife(Writer level) {
        // Unlike the grid passes, this visits every column in the window and draws per block, so
        // plants are scattered rather than clumped.
        for (int x = level.x0; x <= level.x1; x++) {
            for (int z = level.z0; z <= level.z1; z++) {
                EverglowLayout.Zone zone = EverglowLayout.zone(x, z);
                if (zone == EverglowLayout.Zone.WALLS || zone == EverglowLayout.Zone.DEEP) {
                    continue;
                }
                // Keeps a 4.2-block band along the road free of plants and clusters; the +0.5
                // measures from the block centre.
                if (EverglowLayout.roadDist(x + 0.5, z + 0.5) < 4.2) {
                    continue;
                }
                int y = ground(x, z);
                double r = unit(x, z, 301);
                // Underwater floors handle squid, pickles, clusters and seagrass and then skip the
                // dry-land rules.
                if (EverglowLayout.water(x, z, y)) {
                    if (y + 1 <= 58) {
                        // A squid needs a 0.25 percent draw and a floor at y 53 or lower (y+4 <
                        // 58); it is placed two blocks above the floor at the block centre and
                        // made persistent.
                        if (unit(x, z, 309) < 0.0025 && y + 4 < 58) {
                            GlowSquid sq = EntityTypes.GLOW_SQUID.create(level.level.getLevel(), EntitySpawnReason.EVENT);
                            if (sq != null) {
                                sq.snapTo(x + 0.5, y + 2.0, z + 0.5, 0.0f, 0.0f);
                                sq.setPersistenceRequired();
                                level.add(sq);
                            }
                        }
                        // r is shared across the branches: below 0.03 a waterlogged sea pickle
                        // stack of 1 to 4, from 0.03 to 0.042 a waterlogged upward cluster, and
                        // from 0.042 to 0.090 seagrass, but only where the floor is at y 54 or
                        // lower.
                        if (r < 0.03) {
                            level.set(x, y + 1, z, Blocks.SEA_PICKLE.defaultBlockState()
                                    .setValue(SeaPickleBlock.PICKLES, 1 + (int) (unit(x, z, 302) * 4))
                                    .setValue(BlockStateProperties.WATERLOGGED, true));
                        } else if (r < 0.042) {
                            level.set(x, y + 1, z, cluster(unit(x, z, 303) < 0.5, Direction.UP)
                                    .setValue(BlockStateProperties.WATERLOGGED, true));
                        } else if (r < 0.090 && y + 3 < 58) {
                            level.set(x, y + 1, z, Blocks.SEAGRASS.defaultBlockState());
                        }
                    }
                    continue;
                }
                // Dry-land features only go into air directly above the floor, so anything an
                // earlier pass put there blocks them.
                if (!level.get(x, y + 1, z).isAir()) {
                    continue;
                }
                BlockState below = level.get(x, y, z);
                boolean overMoss = below.is(Everglow.GLOW_MOSS.get());
                boolean overStone = below.is(Everglow.LUMEN_STONE.get())
                        || below.is(Everglow.GLIMMER_SAND.get());
                if (!overMoss && !overStone) {
                    continue;
                }
                // Per-zone chances, used as stacked bands of the same r draw; the default applies
                // to any zone not listed.
                double threshold = 0.0, catChance = 0.0, craystalChance = 0.0;
                switch (zone) {
                    case GARDENS -> { threshold = 0.050; catChance = 0.008; craystalChance = 0.050; }
                    case FOREST -> { threshold = 0.090; catChance = 0.050; craystalChance = 0.006; }
                    case LAKE -> { threshold = 0.060; catChance = 0.020; craystalChance = 0.012; }
                    default -> { threshold = 0.030; catChance = 0.004; craystalChance = 0.004; }
                }
                // Bare stone or glimmer sand grows no sprouts and no glowcaps, and its cluster
                // chance rises by half.
                if (!overMoss) {
                    threshold = 0.0;
                    catChance = 0.0;
                    craystalChance *= 1.5;
                }
                // Sprouts, then glowcaps, then clusters, in cumulative bands. In the gardens over
                // moss: r below 0.05 gives sprouts, 0.05 to 0.058 a glowcap, 0.058 to 0.108 a
                // cluster. Over stone the only band is clusters, below 0.075.
                if (r < threshold) {
                    level.set(x, y + 1, z, Everglow.GLOW_SPROUTS.get().defaultBlockState());
                } else if (r < threshold + catChance) {
                    level.set(x, y + 1, z, Everglow.GLOWCAP.get().defaultBlockState());
                } else if (r < threshold + catChance + craystalChance) {
                    level.set(x, y + 1, z, cluster(unit(x, z, 304) < 0.55, Direction.UP));
                }
            }
        }
    }

    // =================================================================
    //  SPIRES — multi-prong crystal growths in the gardens: crystal
    //  prongs that lean, taper and crown with clusters.
    // =================================================================
    private static void spires(Writer level) {
        // One candidate spire cluster per 30-block cell; 60 percent of cells pass the first draw.
        final int CELL = 30;
        for (int ix = Math.floorDiv(level.x0 - 12, CELL); ix <= Math.floorDiv(level.x1 + 12, CELL); ix++) {
            for (int iz = Math.floorDiv(level.z0 - 12, CELL); iz <= Math.floorDiv(level.z1 + 12, CELL); iz++) {
                if (unit(ix, iz, 401) > 0.60) {
                    continue;
                }
                // The site lies 4 to 25 blocks into the cell, keeping it away from cell edges.
                int x = ix * CELL + 4 + (int) (unit(ix, iz, 402) * (CELL - 8));
                int z = iz * CELL + 4 + (int) (unit(ix, iz, 403) * (CELL - 8));
                // Spires grow only in the gardens, at least 4 blocks clear of the reserved areas,
                // and only when the site is within 12 blocks of the window by the near test.
                if (EverglowLayout.zone(x, z) != EverglowLayout.Zone.GARDENS
                        || keepClear(x, z, 4.0) || !level.near(x, z, 12.0)) {
                    continue;
                }
                boolean bias = unit(ix, iz, 404) < 0.55;
                // 1 to 4 prongs; the first sits on the site at full scale.
                int prongs = 1 + (int) (unit(ix, iz, 405) * 4);
                for (int p = 0; p < prongs; p++) {
                    double ang = unit(ix, iz, 410 + p);
                    // The other prongs are offset up to 4.5 blocks each way and scaled to between
                    // 0.35 and 0.75.
                    double ox = (p == 0) ? 0 : (ang - 0.5) * 9;
                    double oz = (p == 0) ? 0 : (unit(ix, iz, 420 + p) - 0.5) * 9;
                    double scale = (p == 0) ? 1.0 : 0.35 + unit(ix, iz, 430 + p) * 0.4;
                    // Height is (10 to 34) times the scale, plus 3, so the main prong reaches 13
                    // to 36; the radius scales with the square root of the scale, and the lean is
                    // up to 0.25 blocks per level on each axis. Extra prongs take a fresh colour,
                    // while the main one keeps the cell's bias.
                    spire(level, x + ox, z + oz,
                            (int) ((10 + unit(ix, iz, 440 + p) * 24) * scale) + 3,
                            (1.6 + unit(ix, iz, 450 + p) * 2.2) * Math.sqrt(scale),
                            (unit(ix, iz, 460 + p) - 0.5) * 0.5,
                            (unit(ix, iz, 470 + p) - 0.5) * 0.5,
                            p == 0 ? bias : unit(ix, iz, 480 + p) < 0.5);
                }
            }
        }
    }

    /** One crystal prong: leaning trunk, tapered circular sections, crowning cluster. */
    static void spire(Writer level, double bx, double bz, int height,
            double radius, double leanX, double leanZ, boolean bias) {
        // Floor and roof are read at the base column only, even though a leaning prong drifts
        // sideways as it rises.
        int y0 = ground(Mth.floor(bx), Mth.floor(bz));
        int roof = roof(Mth.floor(bx), Mth.floor(bz));
        // Height is cut to leave 4 blocks under the roof; a prong with fewer than 3 levels is not
        // built at all.
        int top = Math.min(height, roof - y0 - 4);
        if (top < 3) {
            return;
        }
        // Starting at -3 buries the foot three blocks into the ground so the base never floats
        // over uneven terrain.
        for (int y = -3; y <= top; y++) {
            // Buried levels keep the full radius, and above ground the radius shrinks to 8 percent
            // of it at the top; with radius 3 and top 20 the r at level 10 is 3*(1-0.46) = 1.62.
            double r = radius * (1.0 - Math.max(0, y) / (double) top * 0.92);
            // The centre drifts by the lean times the height above ground, so the buried part
            // stands straight.
            double cx = bx + leanX * Math.max(0, y);
            double cz = bz + leanZ * Math.max(0, y);
            int rr = (int) Math.ceil(r);
            for (int dx = -rr; dx <= rr; dx++) {
                for (int dz = -rr; dz <= rr; dz++) {
                    // Distances are measured from block centres to the fractional trunk centre, so
                    // the disc follows the lean smoothly instead of jumping a whole block at a
                    // time.
                    double ddx = Mth.floor(cx) + dx + 0.5 - cx;
                    double ddz = Mth.floor(cz) + dz + 0.5 - cz;
                    if (ddx * ddx + ddz * ddz > r * r + 0.3) {
                        continue;
                    }
                    // The core flips colour in bands four blocks tall.
                    boolean coreBand = ddx * ddx + ddz * ddz
                            < (r - 1.2) * (r - 1.2) && ((y / 4) & 1) == 0;
                    // The shell takes the bias colour; the core, inside r-1.2, takes the other
                    // colour only on the bands where (y/4) is even. Java's division rounds toward
                    // zero, so levels -3 through 3 all fall in the first band.
                    level.set(Mth.floor(cx) + dx, y0 + y, Mth.floor(cz) + dz,
                            crystal(coreBand != bias));
                }
            }
            // The top level gets a cluster in the bias colour on its centre column, but only if
            // that block is air and the column passes the in test.
            if (y == top) {
                int tx = Mth.floor(cx);
                int tz = Mth.floor(cz);
                if (level.in(tx, tz) && level.get(tx, y0 + y + 1, tz).isAir()) {
                    level.set(tx, y0 + y + 1, tz, cluster(bias, Direction.UP));
                }
            }
        }
    }

    // =================================================================
    //  MUSHROOM GROVES — glowcaps: a leaning stem carrying a dome of
    //  cap blocks with glowworm silk hanging along its rim. Densest in
    //  the forest zone.
    // =================================================================
    private static void mushrooms(Writer level) {
        // One candidate glowcap per 15-block cell, placed 3 to 11 blocks into the cell; sites more
        // than 9 blocks from the window are dropped first.
        final int CELL = 15;
        for (int ix = Math.floorDiv(level.x0 - 9, CELL); ix <= Math.floorDiv(level.x1 + 9, CELL); ix++) {
            for (int iz = Math.floorDiv(level.z0 - 9, CELL); iz <= Math.floorDiv(level.z1 + 9, CELL); iz++) {
                int x = ix * CELL + 3 + (int) (unit(ix, iz, 501) * (CELL - 6));
                int z = iz * CELL + 3 + (int) (unit(ix, iz, 502) * (CELL - 6));
                if (!level.near(x, z, 9.0)) {
                    continue;
                }
                EverglowLayout.Zone zone = EverglowLayout.zone(x, z);
                // The chance a cell grows one: 62 percent in the forest, 22 percent by the lake, 5
                // percent in the gardens, and a threshold of 0 everywhere else.
                double threshold = (zone == EverglowLayout.Zone.FOREST) ? 0.62
                        : (zone == EverglowLayout.Zone.LAKE) ? 0.22
                        : (zone == EverglowLayout.Zone.GARDENS) ? 0.05 : 0.0;
                if (unit(ix, iz, 503) > threshold || keepClear(x, z, 2.0)) {
                    continue;
                }
                int y = ground(x, z);
                if (EverglowLayout.water(x, z, y)) {
                    continue;
                }
                int roof = roof(x, z);
                // Stem height is 6 to 18 and cap radius 3 to 7.
                int stemH = 6 + (int) (unit(ix, iz, 504) * 13);
                int capR = 3 + (int) (unit(ix, iz, 505) * 5);
                // Shortens the stem so the cap's dome plus 3 blocks fits under the roof. For
                // example, y=70, roof 84, capR 5, stemH 12: 70+12+2+3 = 87 > 84, so stemH becomes
                // 84-70-2-4 = 8.
                if (y + stemH + capR / 2 + 3 > roof) {
                    stemH = roof - y - capR / 2 - 4;
                }
                // If clamping leaves less than 4 blocks of stem, the site is dropped.
                if (stemH < 4) {
                    continue;
                }
                glowcap(level, x, y, z, stemH, capR,
                        unit(ix, iz, 506), unit(ix, iz, 507));
            }
        }
    }

    /** One glowcap: leaning stem, domed cap, silk along the rim. */
    static void glowcap(Writer level, int x, int y0, int z, int stemH,
            int capR, double leanX, double leanZ) {
        // The raw draws become a lean of at most 0.125 blocks per level, so even the tallest stem
        // drifts about two blocks.
        double lx = (leanX - 0.5) * 0.25;
        double lz = (leanZ - 0.5) * 0.25;
        // A stem taller than 10 blocks is drawn thick.
        boolean fat = stemH > 10;
        for (int y = 0; y <= stemH; y++) {
            int sx = x + (int) Math.round(lx * y);
            int sz = z + (int) Math.round(lz * y);
            level.set(sx, y0 + y, sz, stem());
            // The two lowest levels always get a plus-shaped collar for a root flare; a thick stem
            // keeps the plus shape up to two levels below its top.
            if (fat || y < 2) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (y < 2 || (fat && y < stemH - 1)) {
                        level.set(sx + d.getStepX(), y0 + y, sz + d.getStepZ(), stem());
                    }
                }
            }
        }
        // The cap centres on where the leaning stem ends, not above the base.
        int capX = x + (int) Math.round(lx * stemH);
        int capZ = z + (int) Math.round(lz * stemH);
        int capY = y0 + stemH;
        for (int dx = -capR; dx <= capR; dx++) {
            for (int dz = -capR; dz <= capR; dz++) {
                double rr = Math.sqrt(dx * dx + dz * dz);
                if (rr > capR + 0.4) {
                    continue;
                }
                // Dome height is 0.55 of the circle's height, rounded. For capR 5, the centre is
                // round(5*0.55) = 3, a cell at distance 4 gets round(3*0.55) = 2, and the edge
                // gets 0.
                int dome = (int) Math.round(Math.sqrt(Math.max(0.0, capR * capR - rr * rr)) * 0.55);
                // Cells within 1.2 of the edge get a second cap block one lower, so the rim hangs
                // down thicker than the crown.
                int bot = capY + dome - (rr > capR - 1.2 ? 1 : 0);
                level.set(capX + dx, capY + dome, capZ + dz, cap());
                if (rr > capR - 1.2) {
                    level.set(capX + dx, bot, capZ + dz, cap());
                }
                // Silk hangs only from outer-rim cells that pass a coordinate hash (about a
                // quarter of them) and whose column passes the in test; its length, 2 to 5, comes
                // from a second hash of the offsets.
                if (rr > capR - 0.6 && rr <= capR + 0.4
                        && ((dx * 7 + dz * 13) & 3) == 0
                        && level.in(capX + dx, capZ + dz)) {
                    hang(level, capX + dx, bot - 1, capZ + dz,
                            2 + ((dx * 5 + dz * 3) & 3),
                            Everglow.GLOWWORM_SILK.get().defaultBlockState());
                }
            }
        }
    }

    // =================================================================
    //  COLUMNS — the Glowkeeper built this: massive organic
    //  stone-and-crystal pillars that flare at both ends, reaching
    //  from the floor into the roof, crystal and polished stone banding
    //  their rims.
    // =================================================================
    private static void columns(Writer level) {
        // Columns use a 96-block grid, with 55 percent of cells getting one, placed 14 to 81
        // blocks into the cell.
        final int CELL = 96;
        for (int ix = Math.floorDiv(level.x0 - 12, CELL); ix <= Math.floorDiv(level.x1 + 12, CELL); ix++) {
            for (int iz = Math.floorDiv(level.z0 - 12, CELL); iz <= Math.floorDiv(level.z1 + 12, CELL); iz++) {
                if (unit(ix, iz, 601) > 0.55) {
                    continue;
                }
                int cx = ix * CELL + 14 + (int) (unit(ix, iz, 602) * (CELL - 28));
                int cz = iz * CELL + 14 + (int) (unit(ix, iz, 603) * (CELL - 28));
                // A column needs 8 blocks of clearance from every reserved area.
                if (keepClear(cx, cz, 8.0) || !level.near(cx, cz, 12.0)) {
                    continue;
                }
                // The waist radius is 3.5 to 6.5 blocks.
                double base = 3.5 + unit(ix, iz, 604) * 3.0;
                // The column runs from three blocks below the floor to two above the roof,
                // embedding it in both.
                int yMin = ground(cx, cz) - 3;
                int yMax = roof(cx, cz) + 2;
                boolean bias = unit(ix, iz, 605) < 0.5;
                for (int y = yMin; y <= yMax; y++) {
                    // t runs from 0 at the base to 1 at the top; since roof is always at least the
                    // floor plus 1, the span yMax-yMin is at least 6, so the division is never by
                    // zero.
                    double t = (y - yMin) / (double) (yMax - yMin);
                    // Flare at both ends.
                    double r = base + 5.0 * Math.pow(1.0 - Math.min(1.0, t * 6.0), 2.0)
                            + 6.0 * Math.pow(Math.max(0.0, t * 6.0 - 5.0), 2.0)
                            + 0.6 * EverglowLayout.noise(2, y / 7.0, cx * 0.1);
                    // The bottom flare adds 5*(1-6t)^2, worth 5 at t=0 and nothing from t=1/6 on;
                    // the top flare adds 6*(6t-5)^2 from t=5/6, worth 6 at t=1; the noise term
                    // wobbles the waist by up to 0.6 times its value.
                    int rr = (int) Math.ceil(r);
                    for (int dx = -rr; dx <= rr; dx++) {
                        for (int dz = -rr; dz <= rr; dz++) {
                            double d2 = dx * dx + dz * dz;
                            if (d2 > r * r) {
                                continue;
                            }
                            // The outer 1.3 blocks of each disc count as the rim.
                            boolean rim = d2 > (r - 1.3) * (r - 1.3);
                            BlockState fill = rock();
                            // Rim crystal forms where the height plus three times the angle is a
                            // multiple of 23, which turns the bands into spirals around the
                            // column; rim cells that miss this turn polished every 17 levels.
                            if (rim && Math.floorMod(y + (int) (Math.atan2(dz, dx) * 3), 23) == 0) {
                                fill = crystal(bias);
                            } else if (rim && Math.floorMod(y, 17) == 0) {
                                fill = polished();
                            }
                            level.set(cx + dx, y, cz + dz, fill);
                        }
                    }
                }
            }
        }
    }

    // =================================================================
    //  RUINS — scattered Glowkeeper ruins in the gardens and forest: a
    //  courtyard of bricks, broken pillars with chiseled caps, a wall
    //  stub crowned with a crystal cluster, debris slabs, and sometimes
    //  a loot chest.
    // =================================================================
    private static void ruins(Writer level) {
        // Ruins use a 58-block grid, with 40 percent of cells getting one, centred 10 to 47 blocks
        // into the cell.
        final int CELL = 58;
        for (int ix = Math.floorDiv(level.x0 - 10, CELL); ix <= Math.floorDiv(level.x1 + 10, CELL); ix++) {
            for (int iz = Math.floorDiv(level.z0 - 10, CELL); iz <= Math.floorDiv(level.z1 + 10, CELL); iz++) {
                if (unit(ix, iz, 701) > 0.40) {
                    continue;
                }
                int cx = ix * CELL + 10 + (int) (unit(ix, iz, 702) * (CELL - 20));
                int cz = iz * CELL + 10 + (int) (unit(ix, iz, 703) * (CELL - 20));
                EverglowLayout.Zone zone = EverglowLayout.zone(cx, cz);
                // Only the gardens and the forest get ruins, judged at the centre alone.
                if (zone != EverglowLayout.Zone.GARDENS && zone != EverglowLayout.Zone.FOREST) {
                    continue;
                }
                if (keepClear(cx, cz, 3.0) || !level.near(cx, cz, 9.0)) {
                    continue;
                }
                // A centre standing in water gets no ruin.
                int y = ground(cx, cz);
                if (EverglowLayout.water(cx, cz, y)) {
                    continue;
                }
                double court = 5.0;
                // Courtyard floor at the centre's height, skipped where the ground strays too far.
                for (int dx = -5; dx <= 5; dx++) {
                    for (int dz = -5; dz <= 5; dz++) {
                        // Includes offsets with dx²+dz² up to 30, a disc of radius about 5.5
                        // inside the 11x11 square.
                        if (dx * dx + dz * dz > court * court + 5) {
                            continue;
                        }
                        // This draw is per block, not per cell, so a quarter of the courtyard
                        // stones are missing.
                        if (unit(cx + dx, cz + dz, 704) < 0.25) {
                            continue; // broken stones
                        }
                        int gy = ground(cx + dx, cz + dz);
                        // Columns whose own ground lies more than 3 blocks from the centre's
                        // height are left out, so the floor does not bridge cliffs.
                        if (Math.abs(gy - y) > 3) {
                            continue;
                        }
                        // Each stone is chiseled with a 15 percent draw, else polished with a 30
                        // percent draw, else plain brick.
                        level.set(cx + dx, y, cz + dz, unit(cx + dx, cz + dz, 705) < 0.15
                                ? chiseled() : unit(cx + dx, cz + dz, 706) < 0.30
                                ? polished() : brick());
                        // Clear ground that rises above the courtyard floor.
                        for (int h = y + 1; h <= y + 3; h++) {
                            // Only blocks at or below that column's ground are removed, so terrain
                            // that pokes above the courtyard is cut flat while anything placed
                            // above the ground stays.
                            if (!level.get(cx + dx, h, cz + dz).isAir() && h <= gy) {
                                level.set(cx + dx, h, cz + dz, AIR);
                            }
                        }
                    }
                }
                // Six pillar stumps around the court.
                int n = 6;
                for (int i = 0; i < n; i++) {
                    // Six stumps spaced 60 degrees apart on a radius of 5, with the whole ring
                    // turned by up to 2 radians per ruin.
                    double a = i * Math.PI * 2 / n + unit(ix, iz, 710) * 2;
                    int px = cx + (int) Math.round(Math.cos(a) * 5.0);
                    int pz = cz + (int) Math.round(Math.sin(a) * 5.0);
                    // Stump height is 1 to 6 pillar blocks.
                    int h = 1 + (int) (unit(ix, iz, 720 + i) * 6);
                    for (int q = y + 1; q <= y + h; q++) {
                        level.set(px, q, pz, pillar());
                    }
                    // Stumps of 5 or 6 get a chiseled cap or a slab on top; shorter ones get, 40
                    // percent of the time, a slab of debris on the ground beside them.
                    if (h >= 5) {
                        level.set(px, y + h + 1, pz, unit(ix, iz, 730 + i) < 0.5
                                ? chiseled() : brickSlab(false));
                    } else if (unit(ix, iz, 740 + i) < 0.4) {
                        level.set(px + 1, y + 1, pz, brickSlab(false));
                    }
                }
                // A wall stub and its relic.
                level.set(cx, y + 1, cz, brickWall());
                // The wall stub stands at the courtyard centre with a cluster of either colour on
                // it.
                level.set(cx, y + 2, cz, cluster(unit(ix, iz, 750) < 0.5, Direction.UP));
                // A chest is placed with a 45 percent draw, two blocks east of the centre and
                // facing west toward the wall stub, and only if that column passes the in test.
                if (unit(ix, iz, 751) < 0.45 && level.in(cx + 2, cz)) {
                    BlockPos cp = new BlockPos(cx + 2, y + 1, cz);
                    level.set(cx + 2, y + 1, cz,
                            Blocks.CHEST.defaultBlockState()
                                    .setValue(ChestBlock.FACING, Direction.WEST));
                    // The block entity is looked up only after the chest is set, since it exists
                    // only once the block does; the loot seed comes from Writer.hash of the
                    // centre, so each ruin always rolls the same contents.
                    if (level.level.getBlockEntity(cp) instanceof ChestBlockEntity chest) {
                        chest.setLootTable(ResourceKey.create(
                                Registries.LOOT_TABLE,
                                Aoso.id("chests/glowkeeper_ruin")),
                                Writer.hash(cx, cz, 752));
                    }
                }
            }
        }
    }

    // =================================================================
    //  ROAD LAMPS — posts alternating sides of the road: a polished
    //  plinth, a short wall of glowkeeper bricks, a chiseled cap and a
    //  crystal cluster on top.
    // =================================================================
    private static void roadLamps(Writer level) {
        // Lamps are spaced every 14 blocks along z.
        final int SPACING = 14;
        // Starts from the multiple of 14 at or below z0, so lamps fall on the same z values
        // whichever window draws them.
        for (int z = Math.floorDiv(level.z0, SPACING) * SPACING; z <= level.z1; z += SPACING) {
            // Skips lamps past z 314 short of the pool, within 54 of the origin on the plateau,
            // and within 12 blocks of the wall at the negative end.
            if (z > 314 || Math.abs(z) < 54
                    || z < -EverglowLayout.wallR(0, z) + 12) {
                continue;
            }
            // The road's sideways wobble is three times a smooth noise in z, so the lamps follow
            // the road's curve.
            double wobble = 3.0 * EverglowLayout.noise(4, z / 90.0, 0.5);
            // z is a multiple of 14, so z/14 is exact and floorMod alternates sides even for
            // negative z: z=28 gives 2, putting the post on the +4 side, and z=42 gives 3, putting
            // it on the -4 side.
            int side = Math.floorMod(z / SPACING, 2) == 0 ? 1 : -1; // alternate sides
            int x = Mth.floor(wobble) + side * 4;
            if (!level.in(x, z)) {
                continue;
            }
            int y = ground(x, z);
            if (EverglowLayout.water(x, z, y)) {
                continue;
            }
            // The plinth replaces the floor block itself, and the four blocks above it are two
            // walls, a chiseled cap and a cluster.
            level.set(x, y, z, polished());
            level.set(x, y + 1, z, brickWall());
            level.set(x, y + 2, z, brickWall());
            level.set(x, y + 3, z, chiseled());
            // (z/14 & 1) has the same parity as the side test, so every post on the +x side
            // carries azure and every post on the other side violet.
            level.set(x, y + 4, z, cluster((z / SPACING & 1) == 0, Direction.UP));
        }
    }

    // =================================================================
    //  THE PALE POOL — a brick basin around the lit gate, with a
    //  chiseled ring, a polished rim and eight light posts around it.
    // =================================================================
    private static void palePool(Writer level) {
        final int POOLX = 0;
        final int POOLZ = 330;
        // The basin height is the floor at the pool centre and is reused for every cell, which
        // levels the basin.
        int y = ground(POOLX, POOLZ);
        final int R = 9;
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                int x = POOLX + dx, z = POOLZ + dz;
                if (!level.in(x, z)) {
                    continue;
                }
                double r = Math.sqrt(dx * dx + dz * dz);
                // Keeps cells closer than 8.6 to the centre, a disc of radius 9.
                if (r > R - 0.4) {
                    continue;
                }
                // Stone under the basin; gate at the centre, a chiseled ring, a polished rim.
                for (int q = y - 3; q < y; q++) {
                    // Three blocks of lumen stone fill under each basin cell, so the basin always
                    // sits on stone.
                    level.set(x, q, z, rock());
                }
                BlockState floor;
                // Checked in order: a 5x5 square of lit gate blocks in the middle, then a chiseled
                // ring where r is within 0.6 of 4.5, a polished rim beyond r 7.6, and brick
                // everywhere else.
                if (Math.abs(dx) <= 2 && Math.abs(dz) <= 2) {
                    floor = Everglow.GATE.get().defaultBlockState()
                            .setValue(EverglowGateBlock.LIT, true);
                } else if (Math.abs(r - 4.5) < 0.6) {
                    floor = chiseled();
                } else if (r > R - 1.4) {
                    floor = polished();
                } else {
                    floor = brick();
                }
                level.set(x, y, z, floor);
                // Ten blocks of air over every basin cell keep the pool open.
                for (int q = y + 1; q <= y + 10; q++) {
                    level.set(x, q, z, AIR);
                }
            }
        }
        // Eight light posts around the rim.
        for (int i = 0; i < 8; i++) {
            // Posts at 22.5 degrees plus multiples of 45, on radius 7. The first lands at
            // (round(6.47), round(2.68)) = (6, 3) from the centre, i.e. (6, 333).
            double ang = i * Math.PI / 4 + Math.PI / 8;
            int px = POOLX + (int) Math.round(Math.cos(ang) * (R - 2));
            int pz = POOLZ + (int) Math.round(Math.sin(ang) * (R - 2));
            for (int q = y + 1; q <= y + 4; q++) {
                level.set(px, q, pz, pillar());
            }
            level.set(px, y + 5, pz, chiseled());
            level.set(px, y + 6, pz, cluster(i % 2 == 0, Direction.UP));
        }
    }

    // =================================================================
    //  THE HEART — a paved plaza around the centre with brick rings,
    //  twelve keeper posts, a great faceted crystal spire rising into
    //  the ceiling, and the Keeper's seal.
    // =================================================================
    private static void heart(Writer level) {
        // I — The plaza floor on a stone footing, open above.
        final int SLAB_YY = 72;
        // Builds the plaza on every column of the window within 44 blocks of the origin.
        for (int x = level.x0; x <= level.x1; x++) {
            for (int z = level.z0; z <= level.z1; z++) {
                double r = Math.sqrt((double) x * x + (double) z * z);
                if (r > 44) {
                    continue;
                }
                // Stone support under the slab.
                int ground = Math.min(ground(x, z), SLAB_YY);
                // Fills stone from two blocks under the lower of ground and 72 up to 71, so the
                // slab has a footing whether the floor is higher or lower.
                for (int yy = ground - 2; yy < SLAB_YY; yy++) {
                    level.set(x, yy, z, rock());
                }
                // The paving: brick rings, a dotted chiseled ring, a checkerboard elsewhere.
                BlockState slab;
                // Brick rings at radii 16 and 26 (0.7 wide each side) and a wider one at 40 (1.4
                // each side).
                if (Math.abs(r - 16.0) < 0.7 || Math.abs(r - 26.0) < 0.7 || Math.abs(r - 40.0) < 1.4) {
                    slab = brick();
                } else if (Math.abs(r - 21.0) < 0.5
                        && Math.floorMod(
                                (int) Math.round(Math.atan2(z, x) * 12), 3) == 0) {
                    // On the radius-21 ring, round(angle*12) taken mod 3 keeps one stone in three,
                    // giving a dotted ring of chiseled bricks.
                    slab = chiseled();
                } else {
                    // Elsewhere the paving is a checkerboard of 3x3 tiles. For example, (4, 7)
                    // gives 1+2 = 3, which is odd, so lumen stone; (0, 0) is even, so polished.
                    slab = (Mth.floor(x / 3.0) + Mth.floor(z / 3.0) & 1) == 0
                            ? polished() : rock();
                }
                level.set(x, SLAB_YY, z, slab);
                // Open air above it.
                for (int yy = SLAB_YY + 1; yy <= SLAB_YY + 14; yy++) {
                    // Carves 14 blocks of air, y 73 to 86, over the whole plaza.
                    level.set(x, yy, z, AIR);
                }
            }
        }
        // II — Twelve keeper posts on the outer ring, each crowned with a cluster.
        for (int i = 0; i < 12; i++) {
            // Twelve posts at 15 degrees plus multiples of 30 on radius 34; the first is at
            // (round(32.84), round(8.80)) = (33, 9).
            double a = i * Math.PI / 6 + Math.PI / 12;
            int fx = (int) Math.round(Math.cos(a) * 34.0);
            int fz = (int) Math.round(Math.sin(a) * 34.0);
            if (!level.near(fx, fz, 2.0)) {
                continue;
            }
            // Plinth + body.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Each post has a 3x3 polished plinth at y 73, a pillar from 74 to 82, a
                    // chiseled head at 83 and a cluster on top; the cluster colour alternates from
                    // one post to the next.
                    level.set(fx + dx, SLAB_YY + 1, fz + dz, polished());
                }
            }
            for (int yy = SLAB_YY + 2; yy <= SLAB_YY + 10; yy++) {
                level.set(fx, yy, fz, pillar());
            }
            level.set(fx, SLAB_YY + 11, fz, chiseled()); // head
            level.set(fx, SLAB_YY + 12, fz, cluster(i % 2 == 0, Direction.UP));
        }
        // III — A ring of slabs joining the posts at head height.
        for (int x = level.x0; x <= level.x1; x++) {
            for (int z = level.z0; z <= level.z1; z++) {
                double r = Math.sqrt((double) x * x + (double) z * z);
                // Slabs go at head height, y 83, on the radius-34 ring wherever that block is air,
                // which skips the post heads; columns with |x| under 5 are left open.
                if (Math.abs(r - 34.0) < 0.75 && Math.abs(x) >= 5
                        && level.get(x, SLAB_YY + 11, z).isAir()) {
                    level.set(x, SLAB_YY + 11, z, brickSlab(false));
                }
            }
        }
        // IV — The heart spire: a stone column with a faceted crystal
        // shell, flaring at its foot and where it meets the ceiling.
        final int CHAMBER_TOP = EverglowLayout.ceiling(0, 0) + 3;
        // The spire starts three blocks below the plaza and runs three blocks past the ceiling at
        // the origin.
        for (int y = SLAB_YY - 3; y <= CHAMBER_TOP; y++) {
            // t is 0 at the plaza and 1 at the top, and goes slightly negative for the three
            // buried levels.
            double t = (y - SLAB_YY) / (double) (CHAMBER_TOP - SLAB_YY);
            // A waist of 8.5 that swells by up to 1.4 in a sine along y; the foot flare adds
            // 5*(1-8t)^2 until t reaches 1/8, and the crown flare adds 9*(8t-7)^2 from t=7/8, so
            // the top reaches about 17.5 blocks wide.
            double r = 8.5
                    + 1.4 * Math.sin(y / 9.0)
                    + 5.0 * Math.pow(Math.max(0.0, 1.0 - t * 8.0), 2.0)
                    + 9.0 * Math.pow(Math.max(0.0, t * 8.0 - 7.0), 2.0);
            int rr = (int) Math.ceil(r);
            for (int dx = -rr; dx <= rr; dx++) {
                for (int dz = -rr; dz <= rr; dz++) {
                    // The spire is centred on the origin, so dx and dz are used directly as world
                    // coordinates.
                    if (!level.in(dx, dz)) {
                        continue;
                    }
                    double d2 = (double) dx * dx + (double) dz * dz;
                    if (d2 > r * r) {
                        continue;
                    }
                    // Faceted shell: alternating prongs, twisting with height.
                    int facet = Mth.floor((Math.atan2(dz, dx) + y * 0.045) * 3 / Math.PI);
                    boolean rim = d2 > (r - 1.5) * (r - 1.5);
                    // The outer 1.5 blocks form the shell, its crystal colour alternating between
                    // sectors; the inside is solid lumen stone.
                    level.set(dx, y, dz, rim ? crystal((facet & 1) == 0) : rock());
                }
            }
        }
        // V — The Keeper's seal on a chiseled plinth, ringed by slabs.
        if (level.in(0, 22)) {
            // The seal sits at (0, 74, 22) on a chiseled plinth, with bottom slabs on the eight
            // plinth-level cells around it.
            level.set(0, SLAB_YY + 1, 22, chiseled());
            level.set(0, SLAB_YY + 2, 22, Everglow.KEEPER_SEAL.get().defaultBlockState());
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) {
                        level.set(dx, SLAB_YY + 1, 22 + dz, brickSlab(false));
                    }
                }
            }
        }
    }

    // =================================================================
    //  THE DEEP WAY — a corridor lined with pillars and hanging
    //  clusters, ending in a waxed-copper wall with a ring of lit
    //  bulbs, the deep door lock and two columns of lightning rods.
    // =================================================================
    private static void deepWay(Writer level) {
        // The corridor stops 14 blocks inside the wall radius measured toward negative z.
        final int ENTRY_Z = (int) -EverglowLayout.wallR(0, -430) + 14;
        final int FLOOR = 66;
        // Corridor: pillar pairs every eight blocks from the chamber to the entry.
        for (int z = Math.max(-491, level.z0); z <= Math.min(ENTRY_Z, level.z1); z++) {
            // Corridor features go only where z is a multiple of 8, from z -491 to the entry.
            if (Math.floorMod(z, 8) != 0) {
                continue;
            }
            for (int x : new int[] { -6, 6 }) {
                // Pillars at x -6 and 6 fill from y 67 up to the ceiling of their own column.
                int ceil = EverglowLayout.ceiling(x, z);
                for (int yy = FLOOR + 1; yy < ceil; yy++) {
                    level.set(x, yy, z, pillar());
                }
            }
            // Hanging lights along the run.
            level.set(0, EverglowLayout.ceiling(0, z) - 1, z,
                    cluster((z / 8 & 1) == 0, Direction.DOWN));
        }
        // The deep chamber at its end: a waxed-copper wall.
        final int ChamberZ = -492;
        // The chamber wall is skipped unless the Writer reports its site within 8 blocks.
        if (!level.near(0, ChamberZ, 8.0)) {
            return;
        }
        // All the copper is waxed, so these states keep their weathering stage; the grate and the
        // ring use exposed and weathered states for contrast.
        BlockState copper = Blocks.COPPER_BLOCK.waxed().unaffected().defaultBlockState();
        BlockState cutCopper = Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();
        BlockState grate = Blocks.COPPER_GRATE.waxed().exposed().defaultBlockState();
        BlockState weathered = Blocks.CUT_COPPER.waxed().weathered().defaultBlockState();
        BlockState bulb = Blocks.COPPER_BULB.waxed().unaffected().defaultBlockState()
                .setValue(CopperBulbBlock.LIT, true);
        // Stone backing behind a copper face: grate and copper inside the
        // ring, weathered copper on it, cut copper outside and along the floor.
        for (int dx = -7; dx <= 7; dx++) {
            for (int yy = FLOOR; yy <= FLOOR + 16; yy++) {
                for (int dz = -2; dz <= 0; dz++) {
                    // Three layers of lumen stone, z -494 to -492, back the 15-wide, 17-tall face.
                    level.set(dx, yy, ChamberZ + dz, rock());
                }
                // Distance from the ring centre at y 72.5 decides the face material: under 1.2 it
                // is cut copper, under 5.2 grate and copper in a checkerboard, within 0.6 of 5.7
                // weathered, and cut copper beyond that.
                double r = Math.hypot(dx, yy - (FLOOR + 6.5));
                BlockState surface;
                if (r < 5.2) {
                    surface = (r < 1.2) ? cutCopper
                            : (((dx + yy) & 1) == 0) ? grate : copper;
                } else if (Math.abs(r - 5.7) < 0.6) {
                    surface = weathered;
                } else {
                    surface = cutCopper;
                }
                // The bottom row is always cut copper whatever the ring test gave.
                if (yy == FLOOR) {
                    surface = cutCopper;
                }
                // The face stands one block in front of the backing, at z -491.
                level.set(dx, yy, ChamberZ + 1, surface);
            }
        }
        // A lit copper-bulb ring and the door lock at its centre.
        for (int i = 0; i < 10; i++) {
            // Ten lit bulbs every 36 degrees on radius 5.7 around y 72, replacing face blocks; the
            // first is at (6, 72) and the second at (round(4.61), 72+round(3.35)) = (5, 75).
            double ang = i * Math.PI / 5.0;
            int bx = (int) Math.round(Math.cos(ang) * 5.7);
            int by = FLOOR + 6 + (int) Math.round(Math.sin(ang) * 5.7);
            level.set(bx, by, ChamberZ + 1, bulb);
        }
        // The lock stands one block in front of the face, at the ring centre height.
        level.set(0, FLOOR + 6, ChamberZ + 2,
                Everglow.DEEP_DOOR_LOCK.get().defaultBlockState());
        // Two columns of lightning rods flank the door.
        for (int dx : new int[] { -5, 5 }) {
            // Rods at x -5 and 5 from y 67 to 79, in the same layer as the lock.
            for (int yy = FLOOR + 1; yy <= FLOOR + 13; yy++) {
                level.set(dx, yy, ChamberZ + 2, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
            }
        }
    }

    // =================================================================
    //  FALLS — over the lake, a water source set into the roof spills
    //  down as a waterfall.
    // =================================================================
    private static void falls(Writer level) {
        // Falls use a 70-block grid with no margin, since the source block sits on the cell's own
        // column, and half the cells try one.
        final int CELL = 70;
        for (int ix = Math.floorDiv(level.x0, CELL); ix <= Math.floorDiv(level.x1, CELL); ix++) {
            for (int iz = Math.floorDiv(level.z0, CELL); iz <= Math.floorDiv(level.z1, CELL); iz++) {
                if (unit(ix, iz, 801) > 0.5) {
                    continue;
                }
                // The site lies 10 to 59 blocks into the cell, and its column must pass the in
                // test.
                int x = ix * CELL + 10 + (int) (unit(ix, iz, 802) * (CELL - 20));
                int z = iz * CELL + 10 + (int) (unit(ix, iz, 803) * (CELL - 20));
                if (!level.in(x, z) || EverglowLayout.zone(x, z) != EverglowLayout.Zone.LAKE) {
                    continue;
                }
                // Needs a lake column whose floor the layout reports as under water, so the fall
                // always lands in the lake.
                if (!EverglowLayout.water(x, z, ground(x, z))) {
                    continue;
                }
                int roof = roof(x, z);
                // The source only goes in when the block under the roof is air; if a stalactite,
                // vine or cluster is there, no fall forms.
                if (level.get(x, roof - 1, z).isAir()) {
                    BlockPos src = new BlockPos(x, roof, z);
                    // Place the source directly, then tick it so it starts to flow.
                    level.level.setBlock(src, Blocks.WATER.defaultBlockState(), 2);
                    // setBlock with flag 2 only notifies clients and sends no neighbour updates,
                    // so without this scheduled tick the water would sit in the roof and never
                    // start to flow.
                    level.level.scheduleTick(src, Fluids.WATER, 1);
                }
            }
        }
    }
}
