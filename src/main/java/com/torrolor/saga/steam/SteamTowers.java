/*
 * Places lookout towers with a rooftop water tank at up to eight spots, x = -146 or 146 at four
 * fixed z values. build checks each spot against the writer and against SteamLayout's terrain, and
 * skips any spot that fails. tower then draws the legs, railings, platform, tank, roof, rod, pipe
 * and lantern in that order, all through the same Writer.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

/** 埠口两侧的了望塔。 */
final class SteamTowers {
    private SteamTowers() {}

    /**
     * Both sides share these z values, so the towers on the two sides line up in pairs.
     */
    private static final int[] ZS = {-84, -24, 36, 96};

    static void build(Writer w) {
        for (int side : new int[]{-1, 1}) for (int z : ZS) {
            // side is -1 or 1, so it also marks the outward direction: the bay test looks 5 blocks
            // further out, while tower hangs its lantern 5 blocks back toward x = 0.
            int x = side * 146;
            if (!w.near(x, z, 8)) continue;
            if (SteamLayout.ellipse(x + side * 5, z) > 0.97) continue;       // 海湾吃住的不建
            int gy = SteamLayout.floor(x, z);
            // The floor must be exactly one terrace height plus 24, so spots on any other level
            // are dropped. The ceiling must be at least gy + 26, one more than the lightning rod's
            // height of gy + 25.
            if (gy != SteamLayout.terraceY(4) + 24 || SteamLayout.ceiling(x, z) < gy + 26) continue; // 只在指定台地高度、且头顶够高时才建
            tower(w, x, gy, z, side);
        }
    }

    private static void tower(Writer w, int x, int gy, int z, int side) {
        // Legs and railings reach topY and the platform lies on it. Everything above is measured
        // from roofY = topY + 1.
        final int topY = gy + 10;

        // 四角铁皮立柱
        for (int cx : new int[]{-3, 3}) for (int cz : new int[]{-3, 3})
            for (int y = gy + 1; y <= topY; y++)
                w.set(x + cx, y, z + cz, y == gy + 1
                        ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                        : SteamCity.RUSTED_PLATING.get().defaultBlockState());

        // 两层深色橡木栏杆
        for (int dx = -2; dx <= 2; dx++)
            for (int dy : new int[]{gy + 4, gy + 8}) {
                // Fences at z ± 3 run along X and those at x ± 3 run along Z. dx spans only -2..2,
                // so the corner columns stay with the legs.
                w.set(x + dx, dy, z - 3, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.X));
                w.set(x + dx, dy, z + 3, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.X));
                w.set(x - 3, dy, z + dx, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Z));
                w.set(x + 3, dy, z + dx, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Z));
            }

        // 平台
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            if (Math.hypot(dx, dz) <= 4.6)
                w.set(x + dx, topY, z + dz, SteamBuild.slab(Blocks.SPRUCE_SLAB, true));

        // 水箱：外壁铜带与云杉木板，内盛水；上面是氧化铜顶盖
        int roofY = topY + 1;
        // Only columns within radius 4.4 get tank blocks, slightly inside the 4.6 platform.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            double r = Math.hypot(dx, dz);
            if (r > 4.4) continue;
            // cap sets the roof height over each column, highest in the middle. At r = 0,
            // round(5.52) = 6 gives seven blocks from roofY + 7 to roofY + 13. At r = 4,
            // round(0.72) = 1 gives two blocks, the top one a slab because r > 3.4.
            int cap = (int) Math.round((4.6 - r) * 1.2);
            // Columns with r above 3.4 form the wall, with copper on layers 0, 3 and 6 and planks
            // between. Inner columns get a plank floor at roofY and water above it, held in by the
            // wall and the roof.
            for (int y = roofY; y <= roofY + 6; y++)
                w.set(x + dx, y, z + dz, r > 3.4
                        ? ((y - roofY) % 3 == 0 ? Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState()
                                : Blocks.SPRUCE_PLANKS.defaultBlockState())
                        : (y == roofY ? Blocks.SPRUCE_PLANKS.defaultBlockState() : Blocks.WATER.defaultBlockState()));
            for (int k = 0; k <= cap; k++)
                w.set(x + dx, roofY + 7 + k, z + dz, k == cap
                        ? (r > 3.4
                                ? Blocks.CUT_COPPER_SLAB.waxed().oxidized().defaultBlockState()
                                : Blocks.CUT_COPPER.waxed().oxidized().defaultBlockState())
                        : Blocks.CUT_COPPER.waxed().oxidized().defaultBlockState());
        }

        // 避雷针 + 一根竖直铜管
        w.set(x, roofY + 14, z, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        // The pipe runs from gy + 1 through topY, so at its column the last block is written after
        // the platform slab, in the same spot.
        for (int y = gy + 1; y < roofY; y++)
            w.set(x + 2, y, z + 2, SteamCity.COPPER_PIPE.get().defaultBlockState());
        // The lantern sits 5 blocks toward x = 0, outside the tank's 4.4 radius, with a copper
        // block set one below it.
        w.set(x - side * 5, roofY + 2, z, SteamBuild.lantern(false));
        w.set(x - side * 5, roofY + 1, z, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
    }
}
