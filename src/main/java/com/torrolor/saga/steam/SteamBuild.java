/*
 * Decorates the Steam city one Writer window at a time. decorate runs a fixed sequence of passes,
 * and wherever two passes touch the same block, the later wr.set wins. Every pass reads its
 * geometry from SteamLayout: terrace indices, start columns and heights, the inside and plaza
 * tests, and the BRIDGES table. Random choices come from Writer.unit or Writer.hash, keyed by
 * coordinates and a per-feature salt, not from a shared generator. Each pass limits itself to the
 * window through the wr.x0..x1 and z0..z1 bounds, wr.near or wr.in. The small block-state helpers
 * are package-private so the landmark builders can use them too.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.material.Fluids;

/**
 * Decoration pass for the Steam city, run over each {@link Writer} window once {@link SteamLayout}
 * has shaped the terrain: streets, cliff dressing, houses, stairways, the gorge, bridges, lantern
 * lines and the ceiling, plus the landmark builders.
 */
public final class SteamBuild {

    /**
     * Holds only static builders and helpers, so it is never instantiated.
     */
    private SteamBuild() {}

    /**
     * Shared air state that the passes write to clear space above decks, steps and alcoves.
     */
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Shorthand for Writer.unit. Callers treat its result as a fraction: they compare it against
     * thresholds as a probability, or scale it into offsets and heights.
     */
    static double unit(long x, long z, long salt) {
        return Writer.unit(x, z, salt);
    }

    /**
     * top = true gives an upside-down stair. The alcove corners and the lamp caps under the
     * ceiling use that form.
     */
    static BlockState stair(Block b, Direction facing, boolean top) {
        return b.defaultBlockState().setValue(StairBlock.FACING, facing)
            .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    static BlockState slab(Block b, boolean top) {
        return b.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    static BlockState log(Block b, Direction.Axis axis) {
        return b.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
    }

    /**
     * Pass true for lanterns hung under a chain or fence, and false for lanterns standing on a
     * post.
     */
    static BlockState lantern(boolean hanging) {
        return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, hanging);
    }

    static BlockState chain(Direction.Axis axis) {
        return Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, axis);
    }

    /**
     * Invisible light block. The passes use it behind cliff windows (level 13) and inside alcoves
     * (level 14).
     */
    static BlockState light(int level) {
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level);
    }

    /**
     * Sets LIT so the bulb glows as soon as it is placed.
     */
    static BlockState bulb(Block copperBulb) {
        return copperBulb.defaultBlockState().setValue(CopperBulbBlock.LIT, true);
    }

    /**
     * Connects the pane on both sides along one axis. Z links north and south; any other axis,
     * including Y, links east and west.
     */
    static BlockState pane(Block stainedPane, Direction.Axis orientation) {
        BlockState s = stainedPane.defaultBlockState();
        if (orientation == Direction.Axis.Z) {
            return s.setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true);
        }
        return s.setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true);
    }

    /**
     * Y returns an unconnected post for lamp standards. Z links north–south and X links east–west,
     * so the result reads as a rail running along that axis.
     */
    static BlockState fence(Block fenceBlock, Direction.Axis links) {
        BlockState s = fenceBlock.defaultBlockState();
        if (links == Direction.Axis.Y) {
            return s;
        }
        return links == Direction.Axis.Z
            ? s.setValue(FenceBlock.NORTH, true).setValue(FenceBlock.SOUTH, true)
            : s.setValue(FenceBlock.EAST, true).setValue(FenceBlock.WEST, true);
    }

    /** Places both halves of a door. */
    static void door(Writer wr, int x, int y, int z, Block b, Direction facing) {
        // Both halves share the same facing and differ only in HALF. The upper half always goes at
        // y + 1, whatever is already there.
        BlockState lower = b.defaultBlockState().setValue(DoorBlock.FACING, facing);
        wr.set(x, y, z, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        wr.set(x, y + 1, z, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /**
     * Always lit; signal additionally gives the taller smoke column of a signal fire.
     */
    static BlockState campfire(boolean signal) {
        return Blocks.CAMPFIRE.defaultBlockState()
            .setValue(CampfireBlock.LIT, true)
            .setValue(CampfireBlock.SIGNAL_FIRE, signal);
    }

    static BlockState vent() {
        // Resolves the registered vent block each time it is called.
        return SteamCity.STEAM_VENT.get().defaultBlockState();
    }

    static BlockState gear(Direction f) {
        return SteamCity.BRASS_GEAR.get().defaultBlockState().setValue(BrassGearBlock.FACING, f);
    }

    /** Runs every Steam decoration pass over the writer's window. */
    public static void decorate(Writer wr) {
        // Order matters: stairways carve through the paving laid by streets, and bridges clears
        // the terrace edge that streets railed off. Moving a pass earlier or later changes which
        // blocks survive.
        streets(wr);
        cliffs(wr);
        houses(wr);
        stairways(wr);
        gorge(wr);
        bridges(wr);
        lanternLines(wr);
        SteamCliffs.build(wr);
        SteamTowers.build(wr);
        // The hall and the gatehouse are gated on wr.near around fixed centres. The other landmark
        // builders are called for every window.
        if (wr.near(0, -205, 110)) SteamHall.build(wr);
        SteamCaldera.build(wr);
        if (wr.near(0, 208, 70)) SteamGatehouse.build(wr);
        roof(wr);
        SteamAirships.build(wr);
        // Occasional cogbird near the centre: at most one per window, in open air well below the ceiling.
        int mx = (wr.x0 + wr.x1) / 2, mz = (wr.z0 + wr.z1) / 2;
        // Tests only the window's centre column. It must lie inside the city, within 70 blocks of
        // x = 0, and draw below 0.30, so at most one cogbird per window.
        if (SteamLayout.inside(mx, mz) && Math.abs(mx) < 70 && unit(mx, mz, 909) < 0.30) {
            // Offsets are scaled by 15 from the window's low corner; a unit value of 0.5, for
            // example, puts the bird 7 blocks in from x0.
            int px = wr.x0 + (int) (unit(mx, mz, 910) * 15), pz = wr.z0 + (int) (unit(mx, mz, 911) * 15);
            // Height is a random 42 to 81 but never less than 6 above the floor. With a floor at
            // 50 and a draw of 0.25, max(56, 52) gives 56.
            int py = Math.max(SteamLayout.floor(px, pz) + 6, 42 + (int) (unit(mx, mz, 912) * 40));
            // Skipped unless the spot is at least 10 blocks under the ceiling and is air.
            if (py < SteamLayout.ceiling(px, pz) - 10 && wr.air(px, py, pz)) SteamFolk.cogbird(wr, px, py, pz);
        }
    }

    /**
     * Each BRIDGES entry holds a centre z and a terrace index. Callers pass a terrace index as x,
     * so the test is true when that terrace is below the bridge's terrace and z lies within 4 of
     * the bridge centre. That covers the 5-wide deck plus a margin of 2 on each side.
     */
    private static boolean underBridge(int x, int z) {
        for (int[] b : SteamLayout.BRIDGES) {
            if (x < b[1] && Math.abs(z - b[0]) <= 4) return true;
        }
        return false;
    }

    // --- Streets: terrace paving, railings and lamps ------------------------------------------

    private static void streets(Writer wr) {
        // Visits every column in the window once, writing only the terrace surface and the blocks
        // just above it.
        for (int x = wr.x0; x <= wr.x1; x++) {
            for (int z = wr.z0; z <= wr.z1; z++) {
                // Plazas and columns outside the city keep whatever SteamLayout shaped.
                if (!SteamLayout.inside(x, z)
                    || SteamLayout.northPlaza(x, z) || SteamLayout.southPlaza(x, z)) continue;
                // Works on |x| so the two halves of the city mirror each other across the gorge.
                int ax = Math.abs(x);
                int t = SteamLayout.terrace(ax);
                // Only terraces 0 to 4 are paved; a negative index means the column belongs to no
                // terrace.
                if (t < 0 || t >= 5) continue;
                // s is the distance into the terrace from its first column. Columns 0 to 6 are the
                // road, 7 to 17 the stone walkway, and 18 onward the yard.
                int s = ax - SteamLayout.terraceStart(t);
                int sy = SteamLayout.terraceY(t);
                if (s >= 7) {
                    // Stone walkway beside the road, then a mud-brick yard out to the cliff.
                    if (s < 18) {
                        wr.set(x, sy, z, Blocks.STONE_BRICKS.defaultBlockState());
                        continue;
                    }
                    // The low two hash bits make roughly one yard block in four mud bricks and the
                    // rest packed mud.
                    wr.set(x, sy, z, (Writer.hash(x, z, 5) & 3) == 0
                        ? Blocks.MUD_BRICKS.defaultBlockState()
                        : Blocks.PACKED_MUD.defaultBlockState());
                    int lane = s - 18;
                    double u = unit(x, z, 9);
                    // Scattered yard furniture along one line of the yard.
                    if (lane == 5) {
                        // The thresholds are cumulative: below 0.06 gives a barrel (6%), 0.06 to
                        // 0.08 a composter (2%), and 0.08 to 0.09 a smoker (1%).
                        if (u < 0.060D) wr.set(x, sy + 1, z, Blocks.BARREL.defaultBlockState());
                        else if (u < 0.080D) wr.set(x, sy + 1, z, Blocks.COMPOSTER.defaultBlockState());
                        else if (u < 0.090D) wr.set(x, sy + 1, z, Blocks.SMOKER.defaultBlockState());
                    }
                    continue;
                }
                // The road: tuff-brick kerbs around a checkered bed of polished tuff and stone bricks.
                {
                    BlockState rKind;
                    // Columns 0 and 6 are the two kerbs.
                    if (s == 0 || s == 6) {
                        rKind = Blocks.TUFF_BRICKS.defaultBlockState();
                    } else if ((s + Math.floorDiv(z, 2) & 1) == 0) {
                        rKind = Blocks.POLISHED_TUFF.defaultBlockState();
                    } else {
                        rKind = Blocks.STONE_BRICKS.defaultBlockState();
                    }
                    // A chiseled marker on the road's centre line at z ≡ 4 (mod 9), halfway
                    // between the kerb lamp posts at z ≡ 0.
                    if (s == 3 && Math.floorMod(z, 9) == 4) rKind = Blocks.CHISELED_TUFF.defaultBlockState();
                    wr.set(x, sy, z, rKind);
                    if (s == 0) {
                        // Low wall along the kerb; every ninth block a post carries a lit copper bulb.
                        boolean pillar = Math.floorMod(z, 9) == 0;
                        // Low north and south sides with no post make consecutive wall blocks read
                        // as one continuous rail along z.
                        wr.set(x, sy + 1, z, pillar ? Blocks.TUFF_BRICKS.defaultBlockState()
                            : Blocks.TUFF_BRICK_WALL.defaultBlockState()
                                .setValue(WallBlock.NORTH_WALL, WallSide.LOW)
                                .setValue(WallBlock.SOUTH_WALL, WallSide.LOW)
                                .setValue(WallBlock.UP, false));
                        if (pillar) {
                            wr.set(x, sy + 2, z, fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
                            wr.set(x, sy + 3, z, fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
                            // The bulb sits on two fence posts, three blocks above the kerb wall's
                            // base.
                            wr.set(x, sy + 4, z, bulb(Blocks.COPPER_BULB.waxed().exposed()));
                        }
                    }
                }
            }
        }
    }

    // --- Terrace cliffs: lightning rods, copper grates, canyon windows ------------------------

    private static void cliffs(Writer wr) {
        for (int x = wr.x0; x <= wr.x1; x++) {
            int ax = Math.abs(x);
            // x = 0 counts as the east side. east is the outward step in x on either half.
            int east = x >= 0 ? 1 : -1;
            // Dress the cliff face in the last column before each higher terrace.
            for (int t = 0; t <= 4; t++) {
                // Matches only the last column before terrace t + 1 begins. For t = 4 this asks
                // SteamLayout for terraceStart(5).
                if (ax == SteamLayout.terraceStart(t + 1) - 1) {
                    int floorY = SteamLayout.terraceY(t) + 1;
                    // The face runs up to the next terrace's height. For the top terrace, which
                    // has none, it runs 24 blocks up.
                    int ceilY = t + 1 < 5 ? SteamLayout.terraceY(t + 1)
                        : SteamLayout.terraceY(t) + 24;
                    // Gears face back toward the gorge: west on the east side, east on the west
                    // side.
                    Direction front = east > 0 ? Direction.WEST : Direction.EAST;
                    for (int z = wr.z0; z <= wr.z1; z++) {
                        // Checks the column one step outward because windows are cut into it.
                        // Stairway spans are left bare so flights are not blocked.
                        if (!SteamLayout.inside(x + east, z)
                            || SteamLayout.northPlaza(x, z) || SteamLayout.southPlaza(x, z)
                            || SteamLayout.stairway(z, z)) continue;
                        // Keyed by z, terrace and side rather than x, so each cliff face draws its
                        // own sequence along z.
                        double u = unit(z, t * 31 + east, 41);
                        // A 23-block cycle along z: phase 5 is a full-height rod, 14 a window (60%
                        // chance), and 19 a gear (35% chance).
                        int phase = Math.floorMod(z, 23);
                        if (phase == 5) {
                            for (int y = floorY; y < ceilY; y++) {
                                wr.set(x, y, z, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
                            }
                            // Replaces the bottom rod with a grate at the foot of the column.
                            wr.set(x, floorY, z, Blocks.COPPER_GRATE.waxed().unaffected().defaultBlockState());
                        } else if (phase == 14 && u < 0.60D) {
                            // Because u < 0.60 here, (int)(u * 5) is 0 to 2, so the sill sits 6 to
                            // 8 blocks above the floor. For example, u = 0.5 gives floorY + 8.
                            int sill = floorY + 6 + (int) (u * 5.0D);
                            // The copper lintel goes at sill + 2 and must stay below the next
                            // terrace.
                            if (sill + 2 >= ceilY) continue;
                            for (int k = 0; k < 2; k++) {
                                // Two panes set into the cliff one column outward, with a light
                                // block behind them at two columns. Copper above and below frames
                                // the glass, and a top slab forms a ledge on the face column.
                                wr.set(x + east, sill + k, z,
                                    pane(Blocks.STAINED_GLASS_PANE.orange(), Direction.Axis.Z));
                            }
                            wr.set(x + 2 * east, sill, z, light(13));
                            wr.set(x + east, sill + 2, z, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                            wr.set(x + east, sill - 1, z, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                            wr.set(x, sill - 1, z, slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), true));
                        } else if (phase == 19 && u < 0.35D) {
                            // With u < 0.35, (int)(u * 18) is at most 6, so gears sit 4 to 10
                            // blocks above the floor. They are skipped within one block of the
                            // ceiling.
                            int y = floorY + 4 + (int) (u * 18.0D);
                            if (y < ceilY - 1) wr.set(x, y, z, gear(front));
                        }
                    }
                }
            }
            // Spouts and lightning rods on the gorge walls.
            if (ax == 17) {
                for (int z = wr.z0; z <= wr.z1; z++) {
                    if (!SteamLayout.inside(x, z)
                        || SteamLayout.northPlaza(x, z) || SteamLayout.southPlaza(x, z)) continue;
                    // The offset of east * 7 staggers the two walls: a spout on the east wall
                    // falls at z ≡ −7 (mod 31), and one on the west wall at z ≡ 7.
                    int phase = Math.floorMod(z + east * 7, 31);
                    if (phase == 0) {
                        // A four-block copper spout at y 40, running from the wall toward the
                        // gorge centre, with a grate under its inner end.
                        for (int k = 0; k <= 3; k++) {
                            wr.set(x - east * k, 40, z, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                        }
                        wr.set(x - east * 3, 39, z, Blocks.COPPER_GRATE.waxed().unaffected().defaultBlockState());
                        // A water source at the spout's end, ticked so it starts flowing.
                        BlockPos q = new BlockPos(x - east * 4, 39, z);
                        // Writes straight to wr.level instead of through wr.set, so the position
                        // is checked with wr.in first. Flag 2 sends the change to clients without
                        // neighbour updates, which is why the fluid tick is scheduled by hand.
                        if (wr.in(q.getX(), q.getZ())) {
                            wr.level.setBlock(q,
                                Blocks.WATER.defaultBlockState(), 2);
                            wr.level.scheduleTick(q, Fluids.WATER, 1);
                        }
                    } else if (phase == 15) {
                        // Phase 15 gets a rod column from y 35 to 47.
                        for (int y = 35; y < 48; y++) {
                            wr.set(x, y, z, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
                        }
                    }
                }
            }
        }
    }

    // --- Houses and factories on the terrace lots ---------------------------------------------

    private static void houses(Writer wr) {
        for (int t = 0; t < 5; t++) {
            for (int side : new int[]{-1, 1}) {
                // Lots are handled on an 18-block pitch in z. The range is widened by 2 blocks and
                // one extra lot on each side so buildings that overhang into the window are still
                // visited.
                int near = Math.floorDiv(wr.z0 - 2, 18) - 1;
                int far = Math.floorDiv(wr.z1 + 2, 18) + 1;
                for (int k = near; k <= far; k++) {
                    SteamLayout.Lot lot = SteamLayout.lot(t, side, k);
                    // The lot after a factory's first lot belongs to that factory.
                    if (!factoryLot(t, side, k - 1) || !factoryUsable(t, side, k - 1)) {
                        if (factoryLot(t, side, k) && factoryUsable(t, side, k)) {
                            // The factory is centred 15 blocks into its first lot because it spans
                            // two lots. It is tested with a wider radius than houses.
                            if (wr.near((lot.x0() + lot.x1()) / 2.0D, lot.z0() + 15.0D, 24.0D)) {
                                SteamFactory.build(wr, lot);
                            }
                            // A factory lot never gets a house, even when this window is too far
                            // to build the factory.
                            continue;
                        }
                        if (!wr.near((lot.x0() + lot.x1()) / 2.0D, (lot.z0() + lot.z1()) / 2.0D, 12.0D)
                            || !SteamLayout.lotUsable(lot)) continue;
                        // Samples both ends and the middle of the lot against the bridge bands.
                        if (underBridge(t, lot.z0()) || underBridge(t, lot.z1())
                            || underBridge(t, (lot.z0() + lot.z1()) / 2)) continue;
                        SteamHouse.build(wr, lot);
                        // Roughly 3 lots in 8 get an automaton in front of the house.
                        long p = Writer.hash(lot.k() * 13L + lot.t(), lot.side(), 515);
                        if ((p & 7) < 3) {
                            // Steps 2 to 5 blocks from the lot's front, opposite to side. Bit 3
                            // also decides the 0° or 180° yaw below.
                            int ax = lot.frontX() - lot.side() * (2 + (int) ((p >>> 3) & 3));
                            // Spread −3 to +3 around the lot's middle in z.
                            int az = (lot.z0() + lot.z1()) / 2 + (int) ((p >>> 6) % 7) - 3;
                            SteamFolk.automaton(wr, ax, lot.y() + 1, az,
                                (p & 8) == 0 ? 0f : 180f);
                        }
                        // A citizen in front of most lots.
                        if (((p >>> 12) & 15) < 9) {
                            // 1 to 4 blocks off the front, −4 to +4 in z, with a yaw of 0 to 359
                            // from bits 24 and up.
                            int px = lot.frontX() - lot.side() * (1 + (int) ((p >>> 16) & 3));
                            int pz = (lot.z0() + lot.z1()) / 2 + (int) ((p >>> 20) % 9) - 4;
                            SteamFolk.citizen(wr, px, lot.y() + 1, pz, (p >>> 24) % 360, 12);
                            // One in four of those gets a second citizen beside the first.
                            if (((p >>> 28) & 3) == 0)
                                SteamFolk.citizen(wr, px, lot.y() + 1, pz + 2, (p >>> 32) % 360, 12, 16, 17, 18, 19);
                        }
                    }
                }
            }
        }
    }

    /** Whether lot {@code k} starts a factory spanning it and the next lot. */
    static boolean factoryLot(int t, int side, int k) {
        // Candidates are every sixth lot (k ≡ 4 mod 6, with floorMod covering negative k). Of
        // those, hash values 0 to 4 of 8 are accepted, so five in eight.
        return Math.floorMod(k, 6) == 4
            && (Writer.hash(k * 3L + t, side, 4401) & 7) < 5;
    }

    /** Both factory lots must be usable and clear of every bridge. */
    static boolean factoryUsable(int t, int side, int k) {
        SteamLayout.Lot a = SteamLayout.lot(t, side, k);
        SteamLayout.Lot b = SteamLayout.lot(t, side, k + 1);
        if (!SteamLayout.lotUsable(a) || !SteamLayout.lotUsable(b)) return false;
        // Samples every 4 blocks over both lots. Each bridge band is 9 blocks wide, so a 4-block
        // step cannot jump over one.
        for (int z = a.z0(); z <= b.z1(); z += 4) if (underBridge(t, z)) return false;
        // The stepping may stop short of b.z1, so the last block is checked explicitly.
        return !underBridge(t, b.z1());
    }

    // --- Stone stairways between terraces -----------------------------------------------------

    private static void stairways(Writer wr) {
        // Stops at terrace 3 because each flight climbs from terrace t to t + 1.
        for (int t = 0; t < 4; t++) {
            for (int side : new int[]{-1, 1}) {
                int near = Math.floorDiv(wr.z0, 18) - 1;
                int far = Math.floorDiv(wr.z1, 18) + 1;
                for (int k = near; k <= far; k++) {
                    if (!SteamLayout.stairwayLot(k)) continue;
                    SteamLayout.Lot lot = SteamLayout.lot(t, side, k);
                    int cz = (lot.z0() + lot.z1()) / 2;
                    // The flight's midpoint is about 14 blocks into the lower terrace. Windows
                    // farther than 16 from it are skipped.
                    if (!wr.near(side * (double) (SteamLayout.terraceStart(t) + 14.0D), cz, 16.0D)) continue;
                    // Skipped where a point 3 blocks onto the upper terrace gives
                    // SteamLayout.ellipse above 0.90.
                    if (SteamLayout.ellipse(side * (SteamLayout.terraceStart(t + 1) + 3), cz) > 0.90D) continue;
                    if (SteamLayout.northPlaza(side * SteamLayout.terraceStart(t), cz)
                        || SteamLayout.southPlaza(side * SteamLayout.terraceStart(t), cz)) continue;
                    int y0 = SteamLayout.terraceY(t);
                    Direction climbs = side > 0 ? Direction.EAST : Direction.WEST;
                    // One step per column from s = 7, rising one block each. The first step is at
                    // y0 + 1.
                    for (int s = 7; s < 24; s++) {
                        int x = side * (SteamLayout.terraceStart(t) + s);
                        int y = y0 + (s - 7) + 1;
                        // Stops once a step would pass the upper terrace. If the upper terrace is
                        // 10 higher, s = 7 to 16 are built and s = 17 breaks.
                        if (y > SteamLayout.terraceY(t + 1)) break;
                        for (int z = cz - 3; z <= cz + 3; z++) {
                            boolean edge = Math.abs(z - cz) == 3;
                            // Clears the whole 7-wide cut from the lower terrace up to 4 above the
                            // upper terrace, so the flight tunnels through the cliff.
                            for (int yy = y0 + 1; yy <= SteamLayout.terraceY(t + 1) + 4; yy++) {
                                wr.set(x, yy, z, AIR);
                            }
                            // Solid fill from 2 below the lower terrace up to each step, so no
                            // step floats.
                            for (int yy = y0 - 2; yy < y; yy++) {
                                wr.set(x, yy, z, Blocks.STONE_BRICKS.defaultBlockState());
                            }
                            if (edge) {
                                // Side rail, with a lantern post every sixth step.
                                wr.set(x, y, z, Blocks.TUFF_BRICKS.defaultBlockState());
                                wr.set(x, y + 1, z, Blocks.TUFF_BRICK_WALL.defaultBlockState());
                                // Lantern posts stand on the rails at s = 7, 13 and 19.
                                if (((s - 7) % 6) == 0) {
                                    wr.set(x, y + 2, z, fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
                                    wr.set(x, y + 3, z, lantern(false));
                                }
                            } else {
                                // Bottom-half stairs facing outward, the direction of climb.
                                wr.set(x, y, z, stair(Blocks.STONE_BRICK_STAIRS, climbs, false));
                            }
                        }
                        // An arched tuff lintel over the top of the flight where it meets the upper terrace.
                        if (SteamLayout.terraceStart(t) + s >= SteamLayout.terraceStart(t + 1) - 1) {
                            for (int z = cz - 3; z <= cz + 3; z++) {
                                // The rise r is round(0.7 * sqrt(9 − dz²)): 2 for dz 0 to 2 and 0
                                // for dz 3. The lintel is 2 blocks thick, 5 to 8 above the step,
                                // and higher in the middle.
                                int r = (int) Math.round(
                                    Math.sqrt(Math.max(0, 9 - (z - cz) * (z - cz))) * 0.7D);
                                for (int yy = y + 5 + r; yy <= y + 6 + r; yy++) {
                                    wr.set(x, yy, z, Blocks.TUFF_BRICKS.defaultBlockState());
                                }
                            }
                        }
                    }
                    // Landing at the top of the flight.
                    int crownX = side * SteamLayout.terraceStart(t + 1);
                    for (int z = cz - 3; z <= cz + 3; z++) {
                        for (int kk = 0; kk < 2; kk++) {
                            wr.set(crownX + side * kk, SteamLayout.terraceY(t + 1),
                                z, Blocks.POLISHED_TUFF.defaultBlockState());
                        }
                    }
                }
            }
        }
    }

    // --- The gorge: railed lips, floor vents and wall alcoves ---------------------------------

    private static void gorge(Writer wr) {
        for (int x = wr.x0; x <= wr.x1; x++) {
            int ax = Math.abs(x);
            int side = x >= 0 ? 1 : -1;
            // Only columns with |x| below 18 belong to the gorge.
            if (ax >= 18) continue;
            for (int z = wr.z0; z <= wr.z1; z++) {
                if (!SteamLayout.inside(x, z)
                    || SteamLayout.northPlaza(x, z) || SteamLayout.southPlaza(x, z)) continue;
                // Columns 15 to 17 are the ledges. The ledge is filled from y 22 to 31 and cleared
                // for 3 blocks above.
                if (ax >= 15) {
                    // Stone ledge along each side of the gorge, railed on its inner edge.
                    int deck = 31;
                    for (int y = deck - 9; y <= deck; y++) {
                        wr.set(x, y, z, y == deck
                            ? (ax == 15 ? Blocks.POLISHED_TUFF.defaultBlockState()
                            : ((ax + Math.floorDiv(z, 2)) & 1) == 0
                            ? Blocks.STONE_BRICKS.defaultBlockState()
                            : Blocks.CRACKED_STONE_BRICKS.defaultBlockState())
                            : Blocks.STONE_BRICKS.defaultBlockState());
                    }
                    for (int y = deck + 1; y <= deck + 3; y++) wr.set(x, y, z, AIR);
                    if (ax == 15) {
                        // Lamp posts every 12 blocks in z. Between them, fence links along Z rail
                        // the inner edge.
                        boolean postLamp = Math.floorMod(z, 12) == 0;
                        wr.set(x, deck + 1, z, postLamp ? Blocks.TUFF_BRICKS.defaultBlockState()
                            : fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Z));
                        if (postLamp) {
                            wr.set(x, deck + 2, z, fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
                            wr.set(x, deck + 3, z, bulb(Blocks.COPPER_BULB.waxed().exposed()));
                        }
                    }
                } else {
                    double u = unit(x, z, 61);
                    // About 0.6% of floor columns get a vent at a fixed y 30 over a copper block.
                    // The next 1.6% get a sea lantern at the floor height.
                    if (u < 0.006D) {
                        wr.set(x, 30, z, vent());
                        wr.set(x, 29, z, Blocks.COPPER_BLOCK.waxed().unaffected().defaultBlockState());
                    }
                    else if (u < 0.022D) {
                        wr.set(x, SteamLayout.floor(x, z), z, Blocks.SEA_LANTERN.defaultBlockState());
                    }
                }
            }
        }
        // Small alcoves cut into the gorge walls above the ledges, with storage and a light.
        int[] quayEdges = {-18, 18};
        for (int edge : quayEdges) {
            int side = edge > 0 ? 1 : -1;
            // Barrels go 4 blocks outward from the wall line, at the back of the alcove.
            int shelf = edge + side * 4;  // the column holding the barrels
            // Skips this side once the window lies more than 4 blocks beyond the wall line.
            if (edge < wr.x0 - 4 || edge > wr.x1 + 4) continue;
            for (int z = wr.z0; z <= wr.z1; z++) {
                if (!SteamLayout.inside(shelf, z)
                    || SteamLayout.northPlaza(edge, z) || SteamLayout.southPlaza(edge, z)) continue;
                // The side * 5 offset staggers the two walls' alcoves.
                int phase = Math.floorMod(z + side * 5, 16);
                // Each alcove spans phases 1-5 of a 16-block cycle; 2-4 are open, 1 and 5 are its walls.
                int deck = 32;
                if (phase >= 1 && phase <= 5) {
                    for (int lx = 0; lx <= 5; lx++) {
                        int x = edge + side * lx;
                        for (int y = deck; y <= deck + 5; y++) {
                            // Phases 2 to 4 are open up to deck + 3. Phase 3 is also open at deck
                            // + 4, which gives a raised centre.
                            boolean open = phase >= 2 && phase <= 4
                                && (y <= deck + 3 || phase == 3 && y == deck + 4);
                            if (lx == 0) {
                                // The front face: an opening framed by tuff, with upside-down stairs at the corners.
                                if (open) {
                                    wr.set(x, y, z, AIR);
                                } else if (y <= deck + 5) {
                                    // Phases 1 and 5 are solid tuff pillars. At deck + 4, phases 2
                                    // and 4 get upside-down stairs flanking the raised centre; the
                                    // rest is tuff.
                                    wr.set(x, y, z, (phase == 1 || phase == 5) ? Blocks.TUFF_BRICKS.defaultBlockState()
                                        : y == deck + 4 ? stair(Blocks.TUFF_BRICK_STAIRS,
                                            phase == 2 ? Direction.SOUTH : Direction.NORTH, true)
                                        : Blocks.TUFF_BRICKS.defaultBlockState());
                                }
                            } else {
                                // Carves the interior for lx 1 to 4. lx 5 is left as the back
                                // wall.
                                if (lx < 5 && y <= deck + 3
                                    && (phase >= 2 && phase <= 4)) {
                                    wr.set(x, y, z, AIR);
                                }
                            }
                        }
                        // A spruce floor under the carved interior.
                        if (lx >= 1 && lx <= 4 && phase >= 2 && phase <= 4) {
                            wr.set(x, deck - 1, z, Blocks.SPRUCE_PLANKS.defaultBlockState());
                        }
                    }
                    if (phase == 3) {
                        // The centre slot gets a barrel or chest (50/50) with a barrel on top. It
                        // also gets a light in the middle of the room and a copper keystone above
                        // the opening.
                        wr.set(shelf, deck, z, (unit(z, side, 401) < 0.5D
                            ? Blocks.BARREL : Blocks.CHEST).defaultBlockState());
                        wr.set(shelf, deck + 1, z, Blocks.BARREL.defaultBlockState());
                        wr.set(edge + side * 2, deck + 3, z, light(14));
                        wr.set(edge, deck + 5, z, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                    }
                    if (phase == 2 || phase == 4) {
                        wr.set(shelf, deck, z, Blocks.BARREL.defaultBlockState());
                    }
                } else if (phase == 9) {
                    // Hanging lantern on a fence bracket between alcoves.
                    wr.set(edge - side, deck + 3, z, lantern(true));
                    wr.set(edge - side, deck + 4,
                        z, fence(Blocks.DARK_OAK_FENCE, Direction.Axis.X));
                }
            }
        }
    }

    // --- Bridges across the gorge -------------------------------------------------------------

    private static void bridges(Writer wr) {
        for (int[] bridge : SteamLayout.BRIDGES) {
            // Each entry is a centre z and a terrace index. The deck runs at that terrace's height
            // between its first columns on either side.
            int cz = bridge[0];
            int t = bridge[1];
            // Skips bridges whose centre is more than 4 blocks outside the window in z, or which
            // wr.near rules out within the span's half-width plus 4.
            if (!wr.near(0, cz, SteamLayout.terraceStart(t) + 4)
                || cz < wr.z0 - 4 || cz > wr.z1 + 4) continue;
            int deck = SteamLayout.terraceY(t);
            int hx = SteamLayout.terraceStart(t);
            // Plank deck with copper borders, railed with iron bars and lamp posts every eighth block.
            for (int x = -hx + 1; x <= hx - 1; x++) {
                for (int z = cz - 2; z <= cz + 2; z++) {
                    // The outer rows (±2) are copper borders. Between them, the planks alternate
                    // by x parity.
                    boolean border = Math.abs(z - cz) == 2;
                    wr.set(x, deck,
                        z, border ? Blocks.CUT_COPPER.waxed().exposed().defaultBlockState()
                        : (Math.floorMod(x, 2) == 0 ? Blocks.DARK_OAK_PLANKS : Blocks.SPRUCE_PLANKS)
                        .defaultBlockState());
                    for (int y = deck + 1; y <= deck + 4; y++) wr.set(x, y, z, AIR);
                    if (border) {
                        wr.set(x, deck + 1,
                            z, Math.floorMod(x, 8) == 0 ? Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState()
                            : pane(Blocks.IRON_BARS, Direction.Axis.X));
                        if (Math.floorMod(x, 8) == 0) {
                            wr.set(x, deck + 2, z, fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
                            wr.set(x, deck + 3, z, bulb(Blocks.COPPER_BULB.waxed().weathered()));
                        }
                    }
                }
                // Below the deck: an elliptical brick arch over the span, brick slabs beyond it.
                double arch = t == 0 ? 18.5D : SteamLayout.terraceStart(0) + 3.5D;
                int springY = deck - 1;
                int crown;
                if (Math.abs(x) < arch) {
                    // denom is the arch's rise. For terrace 0 it is the smaller of 14 and deck −
                    // 34; otherwise it is 12.
                    int denom = t == 0 ? Math.min(14, deck - 30 - 4) : 12;
                    // An ellipse under the deck. At x = 0 the crown is deck − 2. At x = 9 with a =
                    // 18.5 and denom 12, sqrt(1 − 81/342.25) * 12 ≈ 10.5 rounds to 10, giving deck
                    // − 4.
                    crown = deck - 2 - (denom - (int) Math.round(
                        Math.sqrt(Math.max(0.0D, 1.0D - (x * x) / (arch * arch))) * denom));
                    // Never builds below y 31. When the crown is lower than that, the two tuff
                    // ring rows are not placed.
                    for (int ry = Math.max(crown, 31); ry <= springY; ry++) {
                        // crown is the lowest row, so the tuff ring is the two-block underside of
                        // the arch. Every third x is chiseled.
                        boolean tuffRing = ry == crown || ry == crown + 1;
                        for (int z = cz - 2; z <= cz + 2; z++) {
                            BlockState s = tuffRing
                                ? (Math.floorMod(x, 3) == 0 ? Blocks.CHISELED_TUFF_BRICKS.defaultBlockState()
                                : Blocks.TUFF_BRICKS.defaultBlockState())
                                : Blocks.BRICKS.defaultBlockState();
                            // The springing row under the deck gets copper edges in line with the
                            // deck borders.
                            if (ry == springY && Math.abs(z - cz) == 2) {
                                s = Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();
                            }
                            wr.set(x, ry, z, s);
                        }
                    }
                    if (x == 0) {
                        // A lantern hangs from the crown of the arch.
                        wr.set(0, crown - 1, cz, chain(Direction.Axis.Y));
                        wr.set(0, crown - 2, cz, lantern(true));
                    }
                } else {
                    // Beyond the arch, a two-column pier stands 3 blocks into whichever terrace
                    // lies under that column. It runs down to just above the terrace.
                    int north = SteamLayout.terrace(Math.abs(x));
                    int ox = SteamLayout.terraceStart(north) + 3;
                    if (Math.abs(x) == ox || Math.abs(x) == ox + 1) {
                        // A brick pier down to the terrace below.
                        for (int ry = SteamLayout.terraceY(north) + 1; ry <= springY; ry++) {
                            for (int z = cz - 2; z <= cz + 2; z++) {
                                wr.set(x, ry, z, Blocks.BRICKS.defaultBlockState());
                            }
                        }
                    }
                    for (int z = cz - 2; z <= cz + 2; z++) {
                        wr.set(x, springY, z, Blocks.BRICK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
                    }
                }
            }
            // Open a gap at each end of the bridge onto the terrace.
            for (int eSign : new int[]{-1, 1}) {
                int targetX = eSign * hx;
                for (int z = cz - 1; z <= cz + 1; z++) {
                    wr.set(targetX, deck + 1, z, AIR);
                }
            }
        }
    }

    // --- Terrace lantern lines: chains strung across the gorge --------------------------------

    private static void lanternLines(Writer wr) {
        // One candidate line every 23 blocks in z, at offset 11. The range is padded by one block
        // index each way and then filtered to the window.
        for (int bl = Math.floorDiv(wr.z0, 23) - 1; bl <= Math.floorDiv(wr.z1, 23) + 1; bl++) {
            int z = bl * 23 + 11;
            if (z < wr.z0 || z > wr.z1) continue;
            boolean clearOfBridges = true;
            for (int[] b : SteamLayout.BRIDGES) {
                // Lines closer than 8 blocks to any bridge centre are dropped.
                if (Math.abs(b[0] - z) < 8) clearOfBridges = false;
            }
            if (!clearOfBridges
                || z < -162 || z > 180) continue;
            // The line is anchored on terrace 1, 2 or 3 in turn.
            int t = 1 + Math.floorMod(bl, 3);
            int hx = SteamLayout.terraceStart(t);
            if (!SteamLayout.inside(hx + 2, z)) continue;
            // A parabolic sag of up to 7 blocks at the middle, with lanterns every fifth block.
            int ly = SteamLayout.terraceY(t) + 15;
            double dip = 7.0D;
            for (int x = -hx; x <= hx; x++) {
                // The sag is round(7 * (1 − (x/hx)²)): 7 at the middle, 0 at the posts, and 5 at x
                // = hx/2 (5.25 rounds down).
                int drop = (int) Math.round(dip * (1.0D - (x / (double) hx) * (x / (double) hx)));
                int y = ly - drop;
                wr.set(x, y, z, chain(Direction.Axis.X));
                // Lanterns hang every 5 blocks, but not within 2 of the posts.
                if (Math.floorMod(x, 5) == 0 && Math.abs(x) < hx - 2) {
                    wr.set(x, y - 1, z, lantern(true));
                }
            }
            // Log posts at both ends, capped with copper and a bulb.
            for (int eSign : new int[]{-1, 1}) {
                int targetX = eSign * hx;
                // Posts rise from just above the terrace to below the line. The copper cap at ly
                // then replaces the chain's end block.
                for (int y = SteamLayout.terraceY(t) + 1; y < ly; y++) {
                    wr.set(targetX, y, z,
                        Blocks.DARK_OAK_LOG.defaultBlockState());
                }
                wr.set(targetX, ly, z, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                wr.set(targetX, ly + 1, z, bulb(Blocks.COPPER_BULB.waxed().oxidized()));
            }
        }
    }

    // --- Ceiling: dripstone, hanging lamps and vents ------------------------------------------

    private static void roof(Writer wr) {
        int step = 9;
        // One candidate per 9×9 cell. The cell range is padded by 4 blocks, and wr.in later drops
        // candidates outside the window.
        for (int ki = Math.floorDiv(wr.x0 - 4, step); ki <= Math.floorDiv(wr.x1 + 4, step); ki++) {
            for (int kj = Math.floorDiv(wr.z0 - 4, step); kj <= Math.floorDiv(wr.z1 + 4, step); kj++) {
                // Jittered inside the cell by unit * 8.
                int x = ki * step + (int) (unit(ki, kj, 301) * (step - 1));
                int z = kj * step + (int) (unit(ki, kj, 302) * (step - 1));
                if (!wr.in(x, z) || !SteamLayout.inside(x, z)) continue;
                int surface = SteamLayout.ceiling(x, z);
                int floor = SteamLayout.floor(x, z);
                // Needs at least 30 blocks between floor and ceiling. That also keeps the lamp
                // drop cap below from going negative.
                if (surface - floor < 30) continue;  // only where the cavern is tall enough
                double u = unit(ki, kj, 303);
                // u below 0.35 gives dripstone. From 0.35 to 0.43, and only within |x| < 40, it
                // gives a lamp. Above 0.97 a vent replaces the ceiling block itself; every other
                // value places nothing.
                if (u < 0.35) {
                    // Hangs 2 to 6 blocks of dripstone.
                    int rows = 2 + (int) (unit(ki, kj, 304) * 5);
                    for (int kRow = 0; kRow < rows; kRow++) {
                        // The bottom block is TIP and the one above it FRUSTUM; these are checked
                        // before BASE. With two rows there is therefore no BASE: row 0 becomes
                        // FRUSTUM and row 1 TIP.
                        DripstoneThickness thickness = kRow == rows - 1 ? DripstoneThickness.TIP
                            : kRow == rows - 2 ? DripstoneThickness.FRUSTUM
                            : kRow == 0 ? DripstoneThickness.BASE : DripstoneThickness.MIDDLE;
                        wr.set(x, surface - 1 - kRow, z,
                            Blocks.POINTED_DRIPSTONE.defaultBlockState()
                                .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN)
                                .setValue(PointedDripstoneBlock.THICKNESS, thickness));
                    }
                } else if (u < 0.43 && Math.abs(x) < 40) {
                    // A hanging lamp: a chain from the ceiling to a copper cap over a froglight.
                    int drop = Math.min(10 + (int) (unit(ki, kj, 305) * 30), surface - floor - 30);
                    if (drop >= 6) {
                        for (int kY = 1; kY <= drop; kY++) {
                            wr.set(x, surface - kY, z, chain(Direction.Axis.Y));
                        }
                        int beamY = surface - drop - 1;
                        wr.set(x, beamY, z, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                        // Upside-down stairs on all four sides of the cap, each facing back toward
                        // the chain, form a flared hood.
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            wr.set(x + d.getStepX(), beamY,
                                z + d.getStepZ(), stair(Blocks.CUT_COPPER_STAIRS.waxed().unaffected(), d.getOpposite(), true));
                        }
                        // The froglight hangs under the cap, with a top slab beneath it.
                        wr.set(x, beamY - 1, z, Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState());
                        wr.set(x, beamY - 2, z, slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), true));
                    }
                } else if (u > 0.97) {
                    wr.set(x, surface, z, vent());
                }
            }
        }
    }
}
