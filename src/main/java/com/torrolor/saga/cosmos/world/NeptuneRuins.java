/*
 * Builds a ruined city of crystal and ancient stone around the origin, on ground level BASE_Y,
 * through a chunk-clipped Writer. build runs each section in a fixed order: field rubble, market,
 * houses, palace, platform, towers and the black door. Each section first uses Writer.near to
 * return early when its footprint misses the chunk. Every random choice comes from Writer.unit on
 * absolute coordinates and fixed seeds, so each chunk works out the same layout on its own and
 * only writes the part it holds.
 */
package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.Cosmos;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The Neptune ruins city: crystal halls, cobbled houses, markets. */
public final class NeptuneRuins {
    /**
     * Floors are written at this layer and structures from BASE_Y + 1 upward; only the black door
     * stairway digs below it.
     */
    static final int BASE_Y = 73;

    private NeptuneRuins() {
    }

    private static BlockState crystalBricks() {
        return Cosmos.NEPTUNE_CRYSTAL_BRICKS.get().defaultBlockState();
    }

    private static BlockState crystal() {
        return Cosmos.NEPTUNE_CRYSTAL.get().defaultBlockState();
    }

    private static BlockState stone() {
        return s(Cosmos.ANCIENT_STONE.get());
    }

    private static BlockState bricks() {
        return s(Cosmos.ANCIENT_STONE_BRICKS.base().get());
    }

    private static BlockState cracked() {
        return s(Cosmos.CRACKED_ANCIENT_STONE_BRICKS.get());
    }

    private static BlockState engraved() {
        return s(Cosmos.ENGRAVED_ANCIENT_STONE.get());
    }

    /** Aged stone: mostly clean bricks, some cracked, some plain. */
    private static BlockState oldStone(int x, int layer, int z) {
        // Adding layer to x * 31 gives blocks stacked in one column different values. The
        // thresholds give about 60% bricks, 25% cracked and 15% plain, so r = 0.7 picks cracked().
        double r = Writer.unit(x * 31 + layer, z, 501L);
        return r < 0.6 ? bricks() : r < 0.85 ? cracked() : stone();
    }

    /** Broken-top height: big rubble variation. */
    private static int broken(double along, long seed, int full) {
        // The sines add up to ±0.46 around 0.5 and the noise term adds ±0.06, so wave can drift
        // slightly outside 0..1 before the clamp. Worked case: along 0, seed 21 gives 0.5 +
        // 0.28·sin 21 (≈0.234) + 0.18·sin 63 (≈0.030) ≈ 0.76, about 8 of 11 before noise. The
        // noise key truncates along, so fractional inputs with the same integer part share it.
        double wave = 0.5 + 0.28 * Math.sin(along * 0.33 + seed)
                + 0.18 * Math.sin(along * 0.91 + seed * 3) + 0.12 * (Writer.unit((long) along, seed, 9) - 0.5);
        return Mth.clamp((int) Math.round(wave * full), 0, full);
    }

    /**
     * Writer.set overwrites, so later sections win wherever footprints overlap; rubble goes first
     * so the structures cover any fragments under them.
     */
    public static void build(Writer w) {
        rubble(w);
        market(w);
        houses(w);
        palace(w);
        platform(w);
        towers(w);
        blackDoor(w);
    }

    // ---------------- palace (x -15..15, z -40..-14, front gate faces south) ---------

    private static void palace(Writer w) {
        final int x0 = -15, x1 = 15, z0 = -40, z1 = -14;
        // The test is a square of half-width 18 around the palace centre (0, -27), which covers
        // its 31 by 27 footprint.
        if (!w.near(0, (z0 + z1) / 2.0, 18)) {
            return;
        }
        // Floor: crystal bricks with patches of stone and frost.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Above 0.13 gives crystal bricks (87%), 0.05 to 0.13 gives stone, and below 0.05
                // gives frost.
                double r = Writer.unit(x, z, 11L);
                w.set(x, BASE_Y, z, r > 0.13 ? crystalBricks() : r > 0.05 ? stone()
                        : Cosmos.NEPTUNE_FROST.get().defaultBlockState());
            }
        }
        // Broken walls around the perimeter, gate gap on the front (south).
        int s = 0;
        // s counts perimeter positions north, east, south, then west without repeating corners, so
        // the height wave runs on smoothly round each corner.
        for (int x = x0; x <= x1; x++) {
            wallColumn(w, x, z0, broken(s++, 21L, 11), true);
        }
        for (int z = z0 + 1; z <= z1; z++) {
            wallColumn(w, x1, z, broken(s++, 21L, 11), true);
        }
        for (int x = x1 - 1; x >= x0; x--) {
            // This leaves a five-wide gate at x -2..2. s still advances here so the wall heights
            // on either side stay in step. The south wall tops out at 9 instead of 11.
            if (Math.abs(x) <= 2) {
                s++;
                continue; // gate gap
            }
            wallColumn(w, x, z1, broken(s++, 21L, 9), true);
        }
        for (int z = z1 - 1; z > z0; z--) {
            // Skipping still advances s, which leaves a five-block gap at z -24..-20 without
            // shifting the heights further along.
            if (z >= -24 && z <= -20) {
                s++;
                continue; // side opening in the west wall
            }
            wallColumn(w, x0, z, broken(s++, 21L, 11), true);
        }
        // Pillar rows inside the gate passage.
        for (int z = -34; z <= -15; z++) {
            // The side term in broken's argument puts the two rows at x ±3 on different phases.
            // Skipping z -27..-21 leaves the hall's span, z -28..-20, mostly open.
            for (int side : new int[] {-3, 3}) {
                if (z >= -27 && z <= -21) {
                    continue; // leave room around the hall
                }
                int h = broken(z * 1.7 + side, 33L, 4);
                for (int y = 1; y <= h; y++) {
                    w.set(side, BASE_Y + y, z, crystalBricks());
                }
            }
        }
        // Round reception hall (center z -24, radius 4) with a blue ice center.
        int cz = -24;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Cells with d ≤ 2.4 replace the floor with blue ice, and cells with d up to 3.4
                // get a raised ring one block up. For example, (2, 1) at 2.24 is ice, (3, 1) at
                // 3.16 is ring, and (4, 0) at 4 is skipped.
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d <= 2.4) {
                    w.set(dx, BASE_Y, cz + dz, Blocks.BLUE_ICE.defaultBlockState());
                } else if (d <= 3.4) {
                    w.set(dx, BASE_Y + 1, cz + dz, Writer.unit(dx, dz, 41L) < 0.8 ? bricks() : cracked());
                }
            }
        }
        // Four ruined pillars around the hall center.
        for (int[] p : new int[][] {{-3, cz - 3, 4}, {3, cz - 3, 2}, {-3, cz + 3, 1}, {3, cz + 3, 3}}) {
            for (int y = 1; y <= p[2]; y++) {
                w.set(p[0], BASE_Y + y, p[1], crystalBricks());
            }
        }
        // Crystal atop the tallest pillar, and a loose one beside the hall.
        w.set(-3, BASE_Y + 5, cz - 3, crystal());
        w.set(5, BASE_Y + 1, cz + 1, crystal());
        // Side crystal columns.
        for (int z = -36; z <= -16; z += 4) {
            for (int side : new int[] {-9, 9}) {
                if (side == 9 && z == -28) {
                    continue; // meets the low wall running east
                }
                int h = broken(z * 0.9 + side * 1.3, 51L, 8);
                for (int y = 1; y <= h; y++) {
                    w.set(side, BASE_Y + y, z, crystalBricks());
                }
                // Only columns of height 7 or the maximum of 8 get a crystal cap.
                if (h >= 7) {
                    w.set(side, BASE_Y + h + 1, z, crystal());
                }
            }
        }
        // Low wall running east at z -28.
        for (int x = 10; x <= 14; x++) {
            w.set(x, BASE_Y + 1, -28, crystalBricks());
        }
        w.set(9, BASE_Y + 1, -28, crystalBricks());
        // Stepped throne dais on the north gallery.
        for (int x = -5; x <= 5; x++) {
            w.set(x, BASE_Y + 1, -36, crystalBricks());
            for (int z = -39; z <= -37; z++) {
                w.set(x, BASE_Y + 1, z, crystalBricks());
                w.set(x, BASE_Y + 2, z, crystalBricks());
            }
        }
        w.set(0, BASE_Y + 3, -38, Cosmos.ANCIENT_STONE_BRICKS.stairs().get().defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH));
        for (int y = 3; y <= 5; y++) {
            w.set(0, BASE_Y + y, -39, crystalBricks());
        }
        w.set(-1, BASE_Y + 3, -39, crystalBricks());
        w.set(1, BASE_Y + 3, -39, s(Blocks.GOLD_BLOCK));
        w.set(-4, BASE_Y + 3, -38, s(Blocks.GOLD_BLOCK));
        w.set(6, BASE_Y + 1, -33, s(Blocks.RAW_GOLD_BLOCK));
        // Engraved frieze on the north wall.
        for (int x = -12; x <= 12; x += 3) {
            // Because get does not clip, the in test keeps the read to this chunk. The engraving
            // goes only where wallColumn left a brick at height 2, so missing bricks and walls
            // under two high stay as they are.
            if (w.in(x, z0) && !w.get(x, BASE_Y + 2, z0).isAir()) {
                w.set(x, BASE_Y + 2, z0, engraved());
            }
        }
    }

    private static void wallColumn(Writer w, int x, int z, int h, boolean cap) {
        for (int y = 1; y <= h; y++) {
            // About 7% of bricks are left out. Mixing y into x * 7 + y varies the result up each
            // column.
            if (Writer.unit(x * 7 + y, z, 61L) < 0.07) {
                continue; // random missing brick
            }
            w.set(x, BASE_Y + y, z, crystalBricks());
        }
        // A cap needs a wall at least 6 high and a 30% draw. It sits at h + 1 even when the top
        // brick was skipped.
        if (cap && h >= 6 && Writer.unit(x, z, 62L) < 0.3) {
            w.set(x, BASE_Y + h + 1, z, crystal());
        }
    }

    private static void platform(Writer w) {
        // The block covers x -5..5 and z -12..-9, between the palace gate and the market.
        if (!w.near(0, -10, 8)) {
            return;
        }
        for (int x = -5; x <= 5; x++) {
            for (int z = -12; z <= -9; z++) {
                w.set(x, BASE_Y + 1, z, oldStone(x, 1, z));
                // About 75% of cells get a second rubble layer.
                if (Writer.unit(x, z, 71L) > 0.25) {
                    w.set(x, BASE_Y + 2, z, oldStone(x, 2, z)); // piled rubble
                }
            }
        }
        BlockState st = Cosmos.ANCIENT_STONE_BRICKS.stairs().get().defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH);
        // A stair row at z -8 on x -2..2, facing north, leads onto the platform from the south.
        for (int x = -2; x <= 2; x++) {
            w.set(x, BASE_Y + 1, -8, st);
        }
    }

    private static void towers(Writer w) {
        // There are two towers at x ±19, both centred on z -12.
        for (int cx : new int[] {-19, 19}) {
            if (!w.near(cx, -12, 5)) {
                continue;
            }
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // The kept cells form a ring: (2, 0) at 2.0 and (2, 2) at 2.83 stay, while (1,
                    // 1) at 1.41 and (3, 0) at 3.0 drop.
                    if (d < 1.6 || d > 2.9) {
                        continue; // ring wall + hollow center
                    }
                    // The rounded term runs 0..5, so ring heights run 2..7. Two waves go round
                    // each tower, and cx shifts their phase between the two towers.
                    int h = 2 + (int) Math.round(2.5 + 2.5 * Math.sin(Math.atan2(dz, dx) * 2 + cx));
                    for (int y = 1; y <= h; y++) {
                        w.set(cx + dx, BASE_Y + y, -12 + dz, oldStone(cx + dx, y, dz));
                    }
                }
            }
            for (int i = 0; i < 6; i++) {
                // (unit - 0.5) * 10 lies in (-5, 5) and truncation gives offsets of -4..4, so
                // stones can land inside the ring or just beyond it.
                int rx = cx + (int) ((Writer.unit(cx, i, 81L) - 0.5) * 10);
                int rz = -12 + (int) ((Writer.unit(i, cx, 82L) - 0.5) * 10);
                w.set(rx, BASE_Y + 1, rz, oldStone(rx, 1, rz));
            }
        }
    }

    // ---------------- market plaza ----------------------------------------------------

    private static void market(Writer w) {
        final int cx = 0, cz = 13, radius = 12;
        if (!w.near(cx, cz, radius + 1)) {
            return;
        }
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                double d = Math.sqrt(x * x + z * z);
                // Paving fills a disc of radius 11.5 around (0, 13).
                if (d > radius - 0.5) {
                    continue;
                }
                double r = Writer.unit(x + cx, z + cz, 91L);
                // Gaps need a 14% draw and a distance over 3, so the centre of the plaza is always
                // paved.
                if (r < 0.14 && d > 3) {
                    continue; // gaps in the paving
                }
                w.set(cx + x, BASE_Y, cz + z, r < 0.55 ? bricks() : r < 0.8 ? cracked() : stone());
            }
        }
        // Ring of broken cobbled stalls.
        BlockState wall = Cosmos.ANCIENT_STONE_BRICKS.wall().get().defaultBlockState();
        for (int i = 0; i < 5; i++) {
            // Five stalls sit 8 blocks out, starting 0.4 radians round. For i = 0, cos 0.4 · 8 ≈
            // 7.4 rounds to 7 and sin 0.4 · 8 ≈ 3.1 rounds to 3, giving a stall at (7, 16).
            double ang = i * Mth.TWO_PI / 5 + 0.4;
            int sx = cx + (int) Math.round(Math.cos(ang) * (radius - 4));
            int sz = cz + (int) Math.round(Math.sin(ang) * (radius - 4));
            for (int dx = -1; dx <= 1; dx++) {
                w.set(sx + dx, BASE_Y + 1, sz, oldStone(sx + dx, 1, sz));
            }
            w.set(sx - 2, BASE_Y + 1, sz, wall);
            w.set(sx - 2, BASE_Y + 2, sz, wall);
            // Only stalls 0, 2 and 4 get the second post on the east end.
            if (i % 2 == 0) {
                w.set(sx + 2, BASE_Y + 1, sz, wall);
                w.set(sx + 2, BASE_Y + 2, sz, wall);
            }
            for (int j = 0; j < 3; j++) {
                // gx shifts -2..2 about the stall. gz lands one or two blocks south, since unit *
                // 2 truncates to 0 or 1.
                int gx = sx + (int) ((Writer.unit(i, j, 93L) - 0.5) * 5);
                int gz = sz + 1 + (int) (Writer.unit(j, i, 94L) * 2);
                w.set(gx, BASE_Y + 1, gz,
                        j % 2 == 0 ? Blocks.CARPET.brown().defaultBlockState() : Blocks.CARPET.lightGray().defaultBlockState());
            }
        }
    }

    // ---------------- houses ----------------------------------------------------------

    private static void houses(Writer w) {
        for (int i = 0; i < 18; i++) {
            // There are 18 slots about 20° apart, each jittered by up to ±0.125 radians, at
            // distances 24..50 around the point (0, 4).
            double ang = i * Mth.TWO_PI / 18 + (Writer.unit(i, 1, 101L) - 0.5) * 0.25;
            double r = 24 + Writer.unit(i, 2, 101L) * 26;
            int x0 = (int) Math.round(Math.cos(ang) * r);
            int z0 = (int) Math.round(Math.sin(ang) * r) + 4;
            // hw is 2..4 and hd is 2..3, as half-extents of the house.
            int hw = 2 + (int) (Writer.unit(i, 3, 101L) * 3);
            int hd = 2 + (int) (Writer.unit(i, 4, 101L) * 2);
            // Keep clear of the palace, the platform, the market and the towers.
            if (z0 - hd < -12 && Math.abs(x0) - hw < 17) {
                continue;
            }
            if (Math.abs(x0) < 8 + hw && z0 > -14 && z0 < -4) {
                continue;
            }
            if (Math.sqrt(x0 * x0 + (z0 - 13.0) * (z0 - 13.0)) < 13 + Math.max(hw, hd)) {
                continue;
            }
            if (Math.abs(Math.abs(x0) - 19) < 4 + hw && Math.abs(z0 + 12) < 4 + hd) {
                continue;
            }
            if (!w.near(x0, z0, Math.max(hw, hd) + 2)) {
                continue;
            }
            int h = 3;
            int doorWall = (int) (Writer.unit(i, 5, 101L) * 4);
            // Floor inside; broken walls around with a doorway gap and a few engraved stones.
            int wallIdx = 0;
            for (int x = x0 - hw; x <= x0 + hw; x++) {
                for (int z = z0 - hd; z <= z0 + hd; z++) {
                    boolean edge = x == x0 - hw || x == x0 + hw || z == z0 - hd || z == z0 + hd;
                    if (!edge) {
                        w.set(x, BASE_Y, z, Writer.unit(x, z, 103L) < 0.7 ? stone() : cracked());
                        continue;
                    }
                    // wallIdx advances only on wall cells, and seed 107 + i gives each house its
                    // own pattern. Heights range 0..4 since full is h + 1.
                    int top = (doorWall == 0 && z == z0 + hd && x == x0) || (doorWall == 1 && z == z0 - hd && x == x0)
                            || (doorWall == 2 && x == x0 + hw && z == z0) || (doorWall == 3 && x == x0 - hw && z == z0)
                            ? 0
                            : broken(wallIdx++ + i * 13, 107L + i, h + 1);
                    for (int y = 1; y <= top; y++) {
                        // About 15% of wall columns get an engraved stone at height 2 in place of
                        // aged stone.
                        if (y == 2 && Writer.unit(x, z, 104L) < 0.15) {
                            w.set(x, BASE_Y + y, z, engraved());
                        } else {
                            w.set(x, BASE_Y + y, z, oldStone(x, y, z));
                        }
                    }
                }
            }
            // Rubbly interior with one carpet.
            for (int j = 0; j < 3; j++) {
                // The offset stays under hw - 1 in size, so rubble stays inside the walls; with hw
                // = 2 the factor is 2 and the offset truncates to 0. The carpet is written first,
                // so a later stone at the same cell replaces it.
                int rx = x0 + (int) ((Writer.unit(i, j, 105L) - 0.5) * (2 * hw - 2));
                int rz = z0 + (int) ((Writer.unit(j, i, 106L) - 0.5) * (2 * hd - 2));
                w.set(rx, BASE_Y + 1, rz, j == 0 ? Blocks.CARPET.brown().defaultBlockState() : oldStone(rx, 1, rz));
            }
        }
    }

    // ---------------- black door fragment (at x -26, z -2, torn wall) -----------------

    private static void blackDoor(Writer w) {
        final int dx = -26, dz = -2; // doorway center
        if (!w.near(dx, dz, 8)) {
            return;
        }
        BlockState blackBrick = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        // Stone wall with a blackstone frame and a one-wide, three-high opening.
        for (int x = dx - 3; x <= dx + 3; x++) {
            for (int y = 1; y <= 4; y++) {
                w.set(x, BASE_Y + y, dz, oldStone(x, y, dz));
            }
        }
        for (int x = dx - 1; x <= dx + 1; x++) {
            for (int y = 1; y <= 4; y++) {
                w.set(x, BASE_Y + y, dz, blackBrick);
            }
        }
        for (int y = 1; y <= 3; y++) {
            w.set(dx, BASE_Y + y, dz, Blocks.AIR.defaultBlockState());
        }
        // Stairway descending south from the door.
        BlockState stair = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
        // Each step moves one block south and one block down. k = 0 has its floor at BASE_Y on z
        // -1, and k = 3 has its floor at BASE_Y - 3 on z 2. Every step clears to BASE_Y + 2, lays
        // brick beneath, refills the side columns up to BASE_Y as walls and puts the stair in the
        // middle.
        for (int k = 0; k < 4; k++) {
            int z = dz + 1 + k;
            int floor = BASE_Y - k;
            for (int x = dx - 1; x <= dx + 1; x++) {
                for (int y = floor; y <= BASE_Y + 2; y++) {
                    w.set(x, y, z, Blocks.AIR.defaultBlockState());
                }
                w.set(x, floor - 1, z, blackBrick);
                if (x != dx) {
                    for (int y = floor; y <= BASE_Y; y++) {
                        w.set(x, y, z, blackBrick);
                    }
                }
            }
            w.set(dx, floor, z, stair);
        }
        // A three-high blackstone face at z dz + 5, from BASE_Y - 4 to BASE_Y - 2, ends the
        // passage just past the bottom step.
        for (int x = dx - 1; x <= dx + 1; x++) {
            for (int y = BASE_Y - 4; y <= BASE_Y - 2; y++) {
                w.set(x, y, dz + 5, Blocks.BLACKSTONE.defaultBlockState());
            }
        }
    }

    // ---------------- field rubble (ruined crystal fragments around the ruins) --------

    private static void rubble(Writer w) {
        if (!w.near(0, 0, 60)) {
            return;
        }
        // The loop walks this chunk's columns directly, so no writes need clipping. The radius-58
        // test keeps the scatter inside the near(…, 60) area.
        for (int x = w.x0; x <= w.x1; x++) {
            for (int z = w.z0; z <= w.z1; z++) {
                if (Math.sqrt((double) x * x + (double) z * z) > 58) {
                    continue;
                }
                double r = Writer.unit(x, z, 111L);
                // About 2.2% of columns get a fragment: 35% crystal bricks, 35% aged stone, 10%
                // crystal and 20% stone. The r < 0.004 cases are a subset of these and get a
                // second block on top.
                if (r < 0.022) {
                    double t = Writer.unit(x, z, 112L);
                    w.set(x, BASE_Y + 1, z, t < 0.35 ? crystalBricks() : t < 0.7 ? oldStone(x, 1, z)
                            : t < 0.8 ? crystal() : stone());
                    if (r < 0.004) {
                        w.set(x, BASE_Y + 2, z, oldStone(x, 2, z));
                    }
                }
            }
        }
    }

    /**
     * A shorthand for a block's default state, used by the stone helpers above.
     */
    private static BlockState s(Block b) {
        return b.defaultBlockState();
    }
}
