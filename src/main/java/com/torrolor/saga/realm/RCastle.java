/*
 * Builds a walled town ring and an inner castle by writing block states through the RWriter
 * carried in an RCtx, with the RMason and palette supplying the stone, trim and stair states.
 * town() lays the moat first and then the curtains, towers and gatehouses, so each later piece
 * overwrites whatever it overlaps. castle() paves a courtyard, raises three curtains and then
 * places the grounds, the palace (great hall, throne hall, donjon), towers and gate in that order.
 * Every structure builder first asks touches() whether its footprint meets the writer's area and
 * returns early if not, and per-column in() checks skip positions outside it. Towers, gatehouses
 * and curtains share one crenel rhythm and one wall-walk height, so passages cut through the
 * towers meet the walkways.
 */
package com.torrolor.saga.realm;

import java.util.function.BiPredicate;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Castle builders: the walled town ring with its moat, towers and gatehouses, and the inner
 * castle with its grounds, great hall, throne hall and donjon.
 */
final class RCastle {

    private RCastle() {}

    private static final BlockState AIR = RWriter.AIR;
    static final int WALL_H = 12; // curtain-wall height above the base level
    static final int TOWER_H = 21; // wall tower body height
    /**
     * Moat distances are measured as Chebyshev distance beyond the wall's half-size: moat() builds
     * lips at MOAT_IN - 1 and MOAT_OUT + 1 (7 and 13) and water from 8 to 12.
     */
    static final int MOAT_IN = 8;
    static final int MOAT_OUT = 12;
    /**
     * Also used by moat() as the distance beyond which road columns become dirt paths.
     */
    static final int FLAT = 15; // offset of the bypass road and the sally ports

    /**
     * Cap styles for roundTower(): CRENEL gives a battlemented top and a banner finial, CONE a
     * spire.
     */
    static final int CRENEL = 0, CONE = 1;
    /**
     * Finial styles for finial(); any value other than GOLD or BANNER, including ROD, falls to its
     * default branch.
     */
    static final int ROD = 0, BANNER = 1, GOLD = 2;

    /**
     * The four curtains run corner to corner along x = cx ± h and z = cz ± h. Towers sit one block
     * outside the wall line and the gatehouses sit on it, so the work order here decides which
     * blocks win where they overlap.
     */
    static void town(RCtx ctx, RSite site) {
        final int h = site.half, cx = site.cx, cy = site.cy, cz = site.cz;
        final int merlon = cy + WALL_H;
        // True for columns whose Chebyshev distance from the centre lies in h - 2 .. h, which is
        // the three-deep walkway band of a curtain built with maxJut 3. For example, with h = 60 a
        // column 59 out passes and one 61 out fails. roundTower() cuts a two-high passage above
        // archTopY (merlon) wherever this holds, so the wall walk runs straight through each
        // tower.
        BiPredicate<Integer, Integer> isArch = (ax, az) -> {
            int d = Math.max(Math.abs(ax - cx), Math.abs(az - cz));
            return d >= h - 2 && d <= h;
        };

        // The moat goes first so that the walls, towers and bridges written afterwards replace its
        // lips and water where they overlap.
        moat(ctx, site);

        // maxJut 3 makes the walk three blocks deep inward. ver 2 adds both the parapet footing
        // stair and the lower outer footing step.
        curtain(ctx, cx - h, cz - h, cx + h, cz - h, Direction.NORTH, cy, WALL_H, 3, 2);
        curtain(ctx, cx - h, cz + h, cx + h, cz + h, Direction.SOUTH, cy, WALL_H, 3, 2);
        curtain(ctx, cx - h, cz - h, cx - h, cz + h, Direction.WEST, cy, WALL_H, 3, 2);
        curtain(ctx, cx + h, cz - h, cx + h, cz + h, Direction.EAST, cy, WALL_H, 3, 2);

        // corner towers jut above the walls
        for (int sx : new int[]{-1, 1})
            for (int sz : new int[]{-1, 1})
                roundTower(ctx, cx + sx * (h + 1), cz + sz * (h + 1), cy, 5, TOWER_H + 5,
                        CONE, BANNER, isArch, merlon, null);

        // wall towers along each side, with a doorway facing into the town
        for (int b : new int[]{-28, 0, 28}) {
            // The centre of the south side is taken by the royal gate, so that side gets towers
            // only at ±28, while the north side gets only its centre tower. West and east get all
            // three. Each exit faces back into the town.
            if (b == 0) roundTower(ctx, cx, cz - h - 1, cy, 4, TOWER_H, CRENEL, BANNER, isArch, merlon, Direction.SOUTH);
            else roundTower(ctx, cx + b, cz + h + 1, cy, 4, TOWER_H, CRENEL, BANNER, isArch, merlon, Direction.NORTH);
            roundTower(ctx, cx - h - 1, cz + b, cy, 4, TOWER_H, CRENEL, BANNER, isArch, merlon, Direction.EAST);
            roundTower(ctx, cx + h + 1, cz + b, cy, 4, TOWER_H, CRENEL, BANNER, isArch, merlon, Direction.WEST);
        }

        // gatehouses with moat bridges
        gatehouse(ctx, cx, cy, cz + h, Direction.SOUTH, WALL_H, 3, 4, isArch, true);      // the royal gate
        // The sally ports sit at z offset FLAT, on the bypass strip that onRoad() reports, between
        // the side towers at offsets 0 and 28.
        gatehouse(ctx, cx + h, cy, cz + FLAT, Direction.EAST, WALL_H, 3, 3, isArch, true); // east sally port
        gatehouse(ctx, cx - h, cy, cz + FLAT, Direction.WEST, WALL_H, 3, 3, isArch, true); // west sally port
    }

    /** Dirt road bed: the south road to the royal gate (center) and the bypass avenue (z+FLAT). */
    static boolean onRoad(RSite site, int x, int z, int hw) {
        // x and z here are offsets from the site centre, as moat() passes them. This branch is the
        // strip south of the walls within hw of the centre line. For example, with half 60 and hw
        // 3, (2, 70) is road.
        if (z > site.half && Math.abs(x) <= hw) return true; // avenue to the royal gate
        // East or west of the walls, within hw of z = FLAT. With half 60 and hw 3, (70, 17) is
        // road and (70, 19) is not.
        return Math.abs(x) > site.half && Math.abs(z - FLAT) <= hw; // bypass to the sally ports
    }

    /** The water moat ring around the walls, and the dirt roads crossing it. */
    static void moat(RCtx ctx, RSite site) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        final int h = site.half, cy = site.cy;
        // Scans every column of the writer's box. The distance test below is what confines the
        // work to the ring around the site.
        for (int x = w.box.minX(); x <= w.box.maxX(); x++) for (int z = w.box.minZ(); z <= w.box.maxZ(); z++) {
            final int dx = x - site.cx, dz = z - site.cz;
            // Chebyshev distance beyond the wall line. For example, half 60 and a column at dx 68
            // gives 8, which is water.
            final int d = Math.max(Math.abs(dx), Math.abs(dz)) - h;
            // Beyond distance 31 nothing is touched, so the dirt roads end 31 blocks out.
            if (d < 7 || d > 31) continue;
            // Road columns never get water or lips. Up to distance FLAT they are left as found,
            // and the gatehouse approach later paves and bridges them. Beyond FLAT the inner
            // five-wide strip (hw 2) is surfaced.
            if (onRoad(site, dx, dz, 3)) { // roads cross the moat on solid ground; beyond it they become dirt paths
                if (d > FLAT && onRoad(site, dx, dz, 2)) {
                    int g = RSite.ground(w.level, x, z);
                    BlockState bs = w.get(x, g, z);
                    // Only natural soil and sand is resurfaced, so anything else lying on the road
                    // line keeps its top block.
                    if (bs.is(Blocks.GRASS_BLOCK) || bs.is(Blocks.DIRT) || bs.is(Blocks.PODZOL)
                            || bs.is(Blocks.COARSE_DIRT) || bs.is(Blocks.SAND)) {
                        // The low three bits of the column hash choose the surface: 0 gives coarse
                        // dirt, 1 gravel and 2 to 7 dirt path.
                        long r = RWriter.hash(x, z, 0x504154L);
                        w.set(x, g, z, (r & 7) == 0 ? RPal.s(Blocks.COARSE_DIRT)
                                : (r & 7) == 1 ? RPal.s(Blocks.GRAVEL) : RPal.s(Blocks.DIRT_PATH));
                        BlockState above = w.get(x, g + 1, z);
                        // A replaceable non-air block standing on the new path is cleared so the
                        // path is not hidden.
                        if (!above.isAir() && above.canBeReplaced()) w.set(x, g + 1, z, AIR);
                    }
                }
                continue;
            }
            // Past the outer lip the ring between 14 and 31 only ever receives roads, so
            // everything else there is skipped.
            if (d > MOAT_OUT + 1) continue;

            if (d == MOAT_OUT + 1 || d == MOAT_IN - 1) {
                // stone lips on both banks
                for (int y = cy - 4; y < cy; y++) w.set(x, y, z, mason.plinth(x, y, z));
                w.set(x, cy, z, RPal.s(mason.trim));
            } else {
                // The water channel is three deep (cy - 3 .. cy - 1) on a stone bed at cy - 4,
                // with four blocks of air cleared above it.
                w.set(x, cy - 4, z, mason.plinth(x, cy - 4, z));
                for (int y = cy - 3; y <= cy - 1; y++) w.set(x, y, z, Blocks.WATER.defaultBlockState());
                for (int y = cy; y <= cy + 3; y++) w.set(x, y, z, AIR);
                long r = RWriter.hash(x, z, site.seed + 77);
                // A lily pad floats at water-surface height where the five low hash bits are all
                // zero.
                if ((r & 31) == 0) w.set(x, cy, z, RPal.s(Blocks.LILY_PAD));
            }
        }
    }

    /** One wall segment with a walkway, an inner parapet, a crenellated outer parapet and stepped footings. */
    static void curtain(RCtx ctx, int x1, int z1, int x2, int z2, Direction outward,
                        int cy, int h, int maxJut, int ver) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        Direction in = outward.getOpposite();
        boolean horiz = (z1 == z2);
        int lo = horiz ? Math.min(x1, x2) : Math.min(z1, z2);
        int hi = horiz ? Math.max(x1, x2) : Math.max(z1, z2);
        int dx = in.getStepX(), dz = in.getStepZ();
        // Covers the outermost footing column at j = -2 and the innermost at maxJut - 1, with a
        // margin.
        int reach = 3 + maxJut;
        if (horiz ? !w.touches(lo, z1 - reach, hi, z1 + reach) : !w.touches(x1 - reach, lo, x1 + reach, hi))
            return; // the segment lies outside the writer's area
        for (int k = lo; k <= hi; k++) {
            int ax = horiz ? k : x1, az = horiz ? z1 : k;
            for (int j = -2; j < maxJut; j++) {
                int bx = ax + dx * j, bz = az + dz * j;
                if (!w.in(bx, bz)) continue;
                // Wall body: plinth up to cy + 1, then masonry up to the walkway trim at cy + h,
                // with three blocks of air above so the walk is open.
                if (j >= 0) {
                    for (int y = cy - 4; y < cy + h; y++) {
                        BlockState s;
                        if (y <= cy + 1) s = mason.plinth(bx, y, bz);
                        else if (y == cy + 3 && (j == 0 || j == maxJut - 1)) s = RPal.s(mason.trim);
                        else s = mason.body(bx, y, bz, cy);
                        w.set(bx, y, bz, s);
                    }
                    w.set(bx, cy + h, bz, RPal.s(mason.trim));
                    for (int y = cy + h + 1; y <= cy + h + 3; y++) w.set(bx, y, bz, AIR);
                    if (j == maxJut - 1) w.set(bx, cy + h + 1, bz, RPal.s(mason.wall)); // inner parapet
                } else if (j == -1) { // outer parapet with crenels
                    int foot = cy + 1;
                    // With ver >= 1 the column gets a solid plinth and an inward-facing stair at
                    // cy + 2, and its hollow starts at cy + 3 instead of cy + 1.
                    if (ver >= 1) {
                        for (int y = cy - 4; y <= cy + 1; y++) w.set(bx, y, bz, mason.plinth(bx, y, bz));
                        w.set(bx, cy + 2, bz, RPal.stairs(mason.stairs, in, false));
                        foot = cy + 3;
                    }
                    for (int y = foot; y <= cy + h - 2; y++) w.set(bx, y, bz, AIR);
                    // Upside-down stairs on even k form a corbel row under the parapet,
                    // alternating with gaps.
                    w.set(bx, cy + h - 1, bz, (k & 1) == 0 ? RPal.stairs(mason.trimStairs, in, true) : AIR);
                    w.set(bx, cy + h, bz, RPal.s(mason.trim));
                    w.set(bx, cy + h + 1, bz, mason.body(bx, cy + h + 1, bz, cy));
                    // Merlons stand where k mod 3 is 0 or 2 and crenels where it is 1. For
                    // example, k = 0..5 gives merlon, gap, merlon, merlon, gap, merlon, so two
                    // merlon blocks alternate with one opening.
                    int pp = Math.floorMod(k, 3);
                    w.set(bx, cy + h + 2, bz, pp != 1 ? mason.body(bx, cy + h + 2, bz, cy) : AIR);
                    w.set(bx, cy + h + 3, bz, pp != 1 ? RPal.slab(mason.trimSlab, false) : AIR);
                } else if (ver >= 2) { // outer footing step
                    for (int y = cy - 4; y <= cy; y++) w.set(bx, y, bz, mason.plinth(bx, y, bz));
                    w.set(bx, cy + 1, bz, RPal.stairs(mason.stairs, in, false));
                }
            }
            // A banner hangs on the outer parapet column every 14 blocks, starting 7 in from lo.
            // For example, lo = -60 places them at k = -53, -39, -25 and so on.
            if (Math.floorMod(k - lo, 14) == 7)
                w.set(ax - dx, cy + h - 3, az - dz, RPal.wallBanner(ctx.color, outward));
        }
    }

    /** A round tower with plank floors, window slits and a ladder climb, capped by a cone or crenels. */
    static void roundTower(RCtx ctx, int cx, int cz, int cy, int radius, int bodyH, int cap,
                           int finial, BiPredicate<Integer, Integer> isArch, int archTopY, Direction exit) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        final int top = cy + bodyH;

        int reach = radius + 3;
        if (!w.touches(cx - reach, cz - reach, cx + reach, cz + reach)) return;
        // The loop spans radius + 2, one block past the skirt ring, so the outermost ring of the
        // square writes nothing.
        for (int dx = -radius - 2; dx <= radius + 2; dx++) for (int dz = -radius - 2; dz <= radius + 2; dz++) {
            int x = cx + dx, z = cz + dz; if (!w.in(x, z)) continue;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Outward stair facing for this column, used by the skirt's footing stairs and
            // corbels.
            Direction face = RMason.toward(dx, dz);
            if (d <= radius + 0.45) {
                boolean walkRing = d > radius - 0.95;
                for (int y = cy - 4; y <= top; y++) {
                    BlockState s;
                    int yy = y - cy;
                    // Everything below cy is foundation. At cy only the shell is; the core at yy 0
                    // falls through to the floor rule and gets planks as a ground floor.
                    if (yy < 0 || (yy == 0 && walkRing)) s = mason.plinth(x, y, z); // foundation
                    else if (walkRing) {
                        if (yy <= 2) s = mason.plinth(x, y, z); // plinth course
                        else if (yy == 3 || y == top - 2) s = RPal.s(mason.trim);
                        else s = mason.body(x, y, z, cy);
                    }
                    else if (y == top) s = RPal.s(mason.trim); // cornice
                    else s = (yy % 6 == 0 || (isArch != null && y == archTopY)) ? RPal.s(ctx.pal.planks) : AIR;
                    w.set(x, y, z, s);
                }
                for (int y = top + 1; y <= top + 3; y++) w.set(x, y, z, AIR); // clear above the top
                if (walkRing) {
                    // Only axis columns qualify, so each level has four slits, one per compass
                    // side. A slit is dropped at or above top - 2 and within two blocks of the
                    // walk floor. For example, cy + 16 against an archTopY of cy + 12 is four away
                    // and is kept.
                    if (dx == 0 || dz == 0) for (int off : new int[]{6, 7, 16, 17}) { // window slits
                        if (cy + off < top - 2 && (isArch == null || Math.abs(cy + off - archTopY) > 2)) w.set(x, cy + off, z, AIR);
                    }
                    // Opens a two-high passage through the shell where it crosses the wall walk,
                    // above the plank floor at archTopY.
                    if (isArch != null && isArch.test(x, z)) for (int y = archTopY + 1; y <= archTopY + 2; y++) w.set(x, y, z, AIR);
                }
            } else if (d <= radius + 1.45) {
                // Skirt: plinth up to cy + 1 and an outward stair at cy + 2, matching the
                // curtain's parapet footing.
                for (int y = cy - 4; y <= cy + 1; y++) w.set(x, y, z, mason.plinth(x, y, z));
                w.set(x, cy + 2, z, RPal.stairs(mason.stairs, face, false));
                // Index around the ring, used like k in curtain(): even values get corbels, and
                // mod 3 decides merlon or crenel.
                int m = RMason.around(dx, dz, radius + 1);
                w.set(x, top - 1, z, (m & 1) == 0 ? RPal.stairs(mason.trimStairs, face, true) : AIR);
                w.set(x, top, z, RPal.s(mason.trim));
                if (cap == CRENEL) {
                    w.set(x, top + 1, z, mason.body(x, top + 1, z, cy));
                    int pp = Math.floorMod(m, 3);
                    w.set(x, top + 2, z, pp != 1 ? mason.body(x, top + 2, z, cy) : AIR);
                    w.set(x, top + 3, z, pp != 1 ? RPal.slab(mason.trimSlab, false) : AIR);
                }
            }
        }

        // The shell column at radius and the skirt column beyond it are opened two high. A
        // chiseled lintel, a plank threshold and a half-slab step in the skirt finish the doorway.
        if (exit != null) { // ground-floor doorway on the exit side
            int dx = cx + exit.getStepX() * radius, dz = cz + exit.getStepZ() * radius;
            for (int y = cy + 1; y <= cy + 2; y++) {
                w.set(dx, y, dz, AIR); w.set(dx + exit.getStepX(), y, dz + exit.getStepZ(), AIR);
            }
            w.set(dx, cy + 3, dz, RPal.s(mason.chiseled));
            w.set(dx, cy, dz, RPal.s(ctx.pal.planks));
            w.set(dx + exit.getStepX(), cy + 1, dz + exit.getStepZ(), RPal.slab(mason.trimSlab, false));
        }

        // Always on the +x side of the core, facing west. It runs after the floors so it replaces
        // the plank floors it passes, leaving a climbable gap at each level.
        for (int y = cy + 1; y <= top; y++) // ladder up the inner wall
            w.set(cx + radius - 1, y, cz, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST));
        w.set(cx, top - 1, cz, RPal.lantern(true)); // hanging lantern at the top

        // The spire's base radius is radius + 1.5 and its height is 2.7 times that, rounded.
        // Radius 5 gives 6.5 and 18; radius 4 gives 5.5 and 15. Crenelated towers always get a
        // banner finial, whatever finial was passed.
        if (cap == CONE) cone(ctx, cx, cz, top + 1, radius + 1.5, (int) Math.round(2.7 * (radius + 1.5)), finial);
        else finial(ctx, cx, top + 1, cz, BANNER);
    }

    /** A straight-sided conical spire. */
    static void cone(RCtx ctx, int cx, int cz, int baseY, double radius, int height, int finial) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        // Reaches one block past the widest layer, so the touch test covers the whole base ring.
        int ext = (int) Math.ceil(radius) + 1;
        if (!w.touches(cx - ext, cz - ext, cx + ext, cz + ext)) return;
        for (int i = 0; i <= height; i++) {
            // The radius shrinks linearly to zero one layer above the last. For example, radius
            // 6.5 and height 18 give r = 6.5 at i 0, about 3.42 at i 9 and about 0.34 at i 18.
            double r = radius * (1.0 - (double) i / (height + 1));
            int lim = (int) Math.ceil(r) + 1;
            for (int dx = -lim; dx <= lim; dx++) for (int dz = -lim; dz <= lim; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Keeps a hollow shell roughly 1.6 blocks thick. Columns inside it are left as
                // they were, so the cone sits over whatever the tower top already holds.
                if (d > r + 0.05 || d < r - 1.6) continue;
                // The bottom layer's outer ring is made of outward stairs, forming the eave.
                BlockState s = (i == 0 && d > r - 0.75)
                        ? RPal.stairs(mason.crownStairs, RMason.toward(dx, dz), false)
                        : RPal.s(mason.crown);
                w.set(cx + dx, baseY + i, cz + dz, s);
            }
        }
        // A solid tip block sits one layer above the last ring, with the finial on top of it.
        int tip = baseY + height + 1;
        w.set(cx, tip, cz, RPal.s(mason.crown));
        finial(ctx, cx, tip + 1, cz, finial);
    }

    /**
     * GOLD places a gold block with two lightning rods above it. BANNER places two dark-oak fence
     * posts topped by a banner in ctx.color. Anything else places a single lightning rod.
     */
    static void finial(RCtx ctx, int cx, int y, int cz, int finial) {
        RWriter w = ctx.w;
        switch (finial) {
            case GOLD -> { w.set(cx, y, cz, RPal.s(Blocks.GOLD_BLOCK)); w.set(cx, y + 1, cz, RPal.s(Blocks.LIGHTNING_ROD.weathering().unaffected())); w.set(cx, y + 2, cz, RPal.s(Blocks.LIGHTNING_ROD.weathering().unaffected())); }
            case BANNER -> { w.set(cx, y, cz, RPal.s(Blocks.DARK_OAK_FENCE)); w.set(cx, y + 1, cz, RPal.s(Blocks.DARK_OAK_FENCE)); w.set(cx, y + 2, cz, RPal.s(RPal.bannerOf(ctx.color))); }
            default -> w.set(cx, y, cz, RPal.s(Blocks.LIGHTNING_ROD.weathering().unaffected()));
        }
    }

    /** A small corbelled turret with arrow slots and a cone roof. */
    static void bartizan(RCtx ctx, int cx, int cz, int cy, int top) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        if (!w.touches(cx - 4, cz - 4, cx + 4, cz + 4)) return;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz); BlockState s; int x = cx + dx, z = cz + dz;
            if (d <= 2.45) {
                boolean wall = d > 1.05;
                for (int y = cy; y <= top; y++) {
                    if (y == cy) s = RPal.s(mason.trim);
                    else if (wall) s = ((y - cy) % 4 == 2 && (dx == 0 || dz == 0)) ? AIR // arrow slots
                            : mason.body(x, y, z, cy - 30);
                    else s = AIR;
                    w.set(x, y, z, s);
                }
                // Corbelling under the floor: a chiseled centre with upside-down stairs around it
                // at cy - 1, and one more stair at cy - 2 under the centre.
                if (d <= 1.55) w.set(x, cy - 1, z, d < 0.5 ? RPal.s(mason.chiseled)
                        : RPal.stairs(mason.trimStairs, RMason.toward(dx, dz), true)); // corbel
                if (d < 0.5) w.set(x, cy - 2, z, RPal.stairs(mason.trimStairs, Direction.NORTH, true));
            }
        }
        cone(ctx, cx, cz, top + 1, 3.3, 7, ROD);
    }

    /** The gatehouse: a road passage with a portcullis, a crenellated roof, two flanking cone
     *  towers, and (for the outer gates) a bridge over the moat. */
    static void gatehouse(RCtx ctx, int cx, int road, int cz, Direction out, int wallH,
                          int depth, int flankR, BiPredicate<Integer, Integer> flankArch, boolean moat) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        // The 26-block margin covers the flanking towers and the approach, which runs out to b =
        // -15.
        if (!w.touches(cx - 26, cz - 26, cx + 26, cz + 26)) return;
        RFrame f = new RFrame(w, cx, road, cz, out);
        int W = 4, L0 = -3, L1 = depth + 1, R = wallH + 6;

        // the block of the gatehouse, hollow above the passage ceiling
        for (int a = -W; a <= W; a++) {
            for (int b = L0; b <= L1; b++) {
                if (!f.in(a, b)) continue;
                // Shell columns are solid up to R. Core columns get a plank floor at wallH, level
                // with the curtain walkway, and an upper room of air up to R - 1.
                boolean shell = Math.abs(a) == W || b == L0 || b == L1;
                int x = f.x(a, b), z = f.z(a, b);
                for (int y = -4; y <= R; y++) {
                    BlockState s;
                    if (y <= 1) s = mason.plinth(x, road + y, z);
                    else if (y == 3 && shell) s = RPal.s(mason.trim);
                    else if (y == R) s = RPal.s(mason.trim);
                    else if (!shell && y == wallH) s = RPal.s(ctx.pal.planks);
                    else if (!shell && y > wallH) s = AIR;
                    else s = mason.body(x, road + y, z, road);
                    w.set(x, road + y, z, s);
                }
                for (int y = R + 1; y <= R + 3; y++) w.set(x, road + y, z, AIR);
            }
        }

        // the road passage with its arched ceiling
        for (int b = L0; b <= L1; b++) {
            for (int a = -2; a <= 2; a++) {
                f.set(a, 0, b, RPal.s(ctx.pal.pave2));
                for (int y = 1; y <= 5; y++) f.set(a, y, b, AIR);
            }
            for (int a = -1; a <= 1; a++) f.set(a, 6, b, AIR);
            f.set(-2, 6, b, RPal.stairs(mason.trimStairs, Direction.WEST, true));
            f.set(2, 6, b, RPal.stairs(mason.trimStairs, Direction.EAST, true));
            f.set(0, 7, b, AIR);
            f.set(-1, 7, b, RPal.stairs(mason.trimStairs, Direction.WEST, true));
            f.set(1, 7, b, RPal.stairs(mason.trimStairs, Direction.EAST, true));
        }

        // arch surrounds on both faces
        for (int b : new int[]{L0, L1}) {
            for (int y = 1; y <= 6; y++) { f.set(-3, y, b, RPal.s(mason.trim)); f.set(3, y, b, RPal.s(mason.trim)); }
            f.set(-2, 7, b, RPal.s(mason.trim)); f.set(2, 7, b, RPal.s(mason.trim));
            f.set(-1, 8, b, RPal.s(mason.trim)); f.set(1, 8, b, RPal.s(mason.trim));
            f.set(0, 8, b, RPal.s(mason.chiseled));
        }

        // raised portcullis just inside the outer arch
        int pb = L0 + 1;
        for (int a = -2; a <= 2; a++) for (int y = 4; y <= 5; y++) f.set(a, y, pb, RPal.s(Blocks.IRON_BARS));
        for (int a = -1; a <= 1; a++) f.set(a, 6, pb, RPal.s(Blocks.IRON_BARS));
        f.set(0, 7, pb, RPal.s(Blocks.IRON_BARS));
        // open trapdoors lining the inner end of the passage
        for (int y = 1; y <= 4; y++) {
            f.set(-2, y, L1 - 1, RPal.trapdoor(Blocks.DARK_OAK_TRAPDOOR, Direction.EAST, false, true));
            f.set(2, y, L1 - 1, RPal.trapdoor(Blocks.DARK_OAK_TRAPDOOR, Direction.WEST, false, true));
        }
        // windows of the upper room, and openings onto the wall walks
        for (int a : new int[]{-2, 2}) for (int y = wallH + 2; y <= wallH + 3; y++) {
            f.set(a, y, L0, Blocks.GLASS_PANE.defaultBlockState());
            f.set(a, y, L1, Blocks.GLASS_PANE.defaultBlockState());
        }
        // Openings in both side walls at walk height (wallH + 1 .. wallH + 2) for b 0 .. depth - 1
        // let the curtain walkways enter the upper room.
        for (int b = 0; b < depth; b++) for (int y = wallH + 1; y <= wallH + 2; y++) {
            f.set(-W, y, b, AIR); f.set(W, y, b, AIR);
        }
        f.set(0, R - 1, (L0 + L1) / 2, RPal.lantern(true));

        // crenellated parapet around the roof
        for (int a = -W - 1; a <= W + 1; a++) for (int b = L0 - 1; b <= L1 + 1; b++) {
            boolean sideEdge = Math.abs(a) == W + 1, endEdge = b == L0 - 1 || b == L1 + 1;
            if (!sideEdge && !endEdge) continue;
            Direction face = endEdge ? (b == L0 - 1 ? Direction.SOUTH : Direction.NORTH)
                    : (a > 0 ? Direction.WEST : Direction.EAST);
            int k = endEdge ? a : b;
            f.set(a, R - 1, b, (k & 1) == 0 ? RPal.stairs(mason.trimStairs, face, true) : AIR);
            f.set(a, R, b, RPal.s(mason.trim));
            int x = f.x(a, b), z = f.z(a, b);
            f.set(a, R + 1, b, mason.body(x, road + R + 1, z, road));
            int pp = Math.floorMod(k, 3);
            f.set(a, R + 2, b, pp != 1 ? mason.body(x, road + R + 2, z, road) : AIR);
            f.set(a, R + 3, b, pp != 1 ? RPal.slab(mason.trimSlab, false) : AIR);
        }

        // banners and a carved stone over the outer arch, lantern posts at both ends
        for (int a : new int[]{-3, 3}) f.set(a, wallH - 1, L0 - 1, RPal.wallBanner(ctx.color, Direction.NORTH));
        f.set(0, wallH + 1, L0 - 1, RPal.wallBanner(ctx.color, Direction.NORTH));
        f.set(0, wallH - 1, L0, RPal.s(mason.chiseled));
        for (int a : new int[]{-3, 3}) {
            f.set(a, 4, L0 - 1, RPal.s(mason.wall)); f.set(a, 5, L0 - 1, RPal.lantern(false));
            f.set(a, 4, L1 + 1, RPal.s(mason.wall)); f.set(a, 5, L1 + 1, RPal.lantern(false));
        }

        // flanking round drum towers
        for (int side : new int[]{-1, 1}) {
            // Each drum tower is centred at b = -1, W + flankR to the side, so its body just meets
            // the gatehouse wall. It is R + 4 high, and flankArch with archTopY road + wallH opens
            // its shell where the wall walk crosses it. For example, flankR 4 puts the centres 8
            // blocks out and wallH 12 gives a body height of 22.
            int off = side * (W + flankR);
            roundTower(ctx, f.x(off, -1), f.z(off, -1), road, flankR, R + 4, CONE, BANNER, flankArch, road + wallH, null);
        }

        // the approach road and its bridge over the moat
        if (moat) {
            // near and far match the moat lips (7 and 13 blocks out), assuming the gate stands on
            // the wall line as town() places it. The deck spans both lips, and water is laid only
            // under the span between them.
            int near = -7, far = -13;
            for (int i = L0 - 1; i >= -15; i--) {
                boolean bridging = i <= near && i >= far;
                for (int jn = -3; jn <= 3; jn++) {
                    if (!f.in(jn, i)) continue;
                    if (bridging) {
                        f.set(jn, 0, i, RPal.s(mason.trim)); // bridge deck
                        if (i < near && i > far) { // water runs under the bridge span
                            f.set(jn, -1, i, RPal.slab(mason.trimSlab, true));
                            f.set(jn, -2, i, Blocks.WATER.defaultBlockState());
                            f.set(jn, -3, i, Blocks.WATER.defaultBlockState());
                            f.set(jn, -4, i, mason.plinth(f.x(jn, i), road - 4, f.z(jn, i)));
                        }
                        for (int y = 1; y <= 3; y++) f.set(jn, y, i, AIR);
                        if (Math.abs(jn) == 3) f.set(jn, 1, i, RPal.s(mason.wall)); // railings
                    } else {
                        // Between the gate and the bridge the paving is trim where the low two
                        // hash bits are 0 (one in four) and second paving otherwise. Past the
                        // bridge it is gravel where the low three bits are 0, and dirt path
                        // otherwise.
                        long r = RWriter.hash(f.x(jn, i), f.z(jn, i), 0x4252L);
                        f.set(jn, 0, i, i > near ? ((r & 3) == 0 ? RPal.s(mason.trim) : RPal.s(ctx.pal.pave2))
                                : ((r & 7) == 0 ? RPal.s(Blocks.GRAVEL) : RPal.s(Blocks.DIRT_PATH)));
                        for (int y = 1; y <= 3; y++) f.set(jn, y, i, AIR);
                    }
                }
            }
            // Lantern posts stand on both railings at each bridge end: trim, wall, fence, then
            // lantern.
            for (int side : new int[]{-3, 3}) {
                for (int i : new int[]{near, far}) {
                    f.set(side, 1, i, RPal.s(mason.trim));
                    f.set(side, 2, i, RPal.s(mason.wall));
                    f.set(side, 3, i, RPal.s(ctx.pal.fence));
                    f.set(side, 4, i, RPal.lantern(false));
                }
            }
        }

        // gate sentries in front of the gate
        float yaw = out.toYRot();
        ctx.folk(Townsfolk.Role.GUARD, f.x(-3, L0 - 2), road + 1, f.z(-3, L0 - 2), yaw, cx * 31L + cz, false);
        ctx.folk(Townsfolk.Role.GUARD, f.x(3, L0 - 2), road + 1, f.z(3, L0 - 2), yaw, cx * 37L + cz, false);
    }

    /** The inner castle: paved courtyard, curtain walls on three sides, the palace grounds and
     *  palace, round towers at the corners and sides, and a gatehouse in the south wall. */
    static void castle(RCtx ctx, int cx, int road, int minX, int minZ, int maxX, int maxZ, long seed) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        if (!w.touches(minX - 10, minZ - 10, maxX + 10, maxZ + 10)) return;
        final int wh = 15;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (w.in(x, z)) {
            // The low three bits equal to 0 give trim (1 in 8). Otherwise low two bits equal to 1,
            // which happens for three-bit values 1 and 5, give second paving (2 in 8). The
            // remaining 5 in 8 get main paving.
            long r = RWriter.hash(x, z, seed);
            w.set(x, road, z, (r & 7) == 0 ? RPal.s(mason.trim) : (r & 3) == 1 ? RPal.s(ctx.pal.pave2) : RPal.s(ctx.pal.pave));
            // Clears 60 blocks of air above the courtyard before anything is built on it.
            for (int y = road + 1; y <= road + 60; y++) w.set(x, y, z, AIR); // clear above the courtyard
        }
        // True for the two outermost columns along the west, east and south edges, where curtains
        // with maxJut 2 have their walkway, at any position along those edges.
        BiPredicate<Integer, Integer> doors = (ax, az) -> (ax >= minX && ax <= minX + 1) || (ax <= maxX && ax >= maxX - 1)
                || (az <= maxZ && az >= maxZ - 1);
        // maxJut 2 gives a two-deep walk; ver 1 adds the parapet footing stair but no lower outer
        // step.
        curtain(ctx, minX, maxZ, maxX, maxZ, Direction.SOUTH, road, wh, 2, 1);
        curtain(ctx, minX, minZ, minX, maxZ, Direction.WEST, road, wh, 2, 1);
        curtain(ctx, maxX, minZ, maxX, maxZ, Direction.EAST, road, wh, 2, 1);
        // there is no north curtain
        palaceGrounds(ctx, cx, road, minX, minZ, maxX, maxZ, seed);
        palace(ctx, cx, road, minZ, seed);

        // cone-roofed towers at the four corners
        roundTower(ctx, minX + 1, maxZ - 1, road, 5, wh + 12, CONE, BANNER, doors, road + wh, null);
        roundTower(ctx, maxX - 1, maxZ - 1, road, 5, wh + 12, CONE, BANNER, doors, road + wh, null);
        roundTower(ctx, minX + 1, minZ + 2, road, 4, wh + 9, CONE, ROD, doors, road + wh, null);
        roundTower(ctx, maxX - 1, minZ + 2, road, 4, wh + 9, CONE, ROD, doors, road + wh, null);

        int gmz = (minZ + maxZ) / 2;
        // The mid-side towers are crenelated with doors facing the courtyard.
        roundTower(ctx, minX, gmz, road, 3, wh + 5, CRENEL, BANNER, doors, road + wh, Direction.EAST);
        roundTower(ctx, maxX, gmz, road, 3, wh + 5, CRENEL, BANNER, doors, road + wh, Direction.WEST);

        // An inner gate with a two-deep passage, flanks of radius 3, and no bridge.
        gatehouse(ctx, cx, road, maxZ, Direction.SOUTH, wh, 2, 3, doors, false); // the castle gate
    }

    /**
     * The courtyard grounds: a kerbed path to the hall between hedged flower beds with trees and
     * lamps, trees along the side walls, a well, archery butts, a guard and a noble.
     */
    private static void palaceGrounds(RCtx ctx, int cx, int road, int minX, int minZ, int maxX, int maxZ, long seed) {
        RWriter w = ctx.w; RMason mason = ctx.mason;
        // The hall's front line, matching hz in palace(). The path and flower beds start just
        // south of it.
        final int pmz = minZ + 26;
        for (int z = pmz + 1; z <= maxZ; z++) for (int x = cx - 2; x <= cx + 2; x++) {
            // stone-kerbed path from the gate to the hall
            w.set(x, road, z, Math.abs(x - cx) == 2 ? RPal.s(mason.trim) : RPal.s(ctx.pal.pave2));
        }
        for (int side : new int[]{-1, 1}) {
            int ax = cx + side * 5, bx = cx + side * 13;
            for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++) {
                for (int z = pmz + 3; z <= maxZ - 4; z++) {
                    if (!w.in(x, z)) continue;
                    // The beds run from 5 to 13 blocks either side of the centre line and are
                    // ringed by persistent oak leaves, which do not decay, as a hedge.
                    boolean border = x == ax || x == bx || z == pmz + 3 || z == maxZ - 4;
                    w.set(x, road, z, RPal.s(Blocks.GRASS_BLOCK));
                    long r = RWriter.hash(x, z, seed + 9);
                    if (border) w.set(x, road + 1, z, Blocks.OAK_LEAVES.defaultBlockState()
                            .setValue(BlockStateProperties.PERSISTENT, true));
                    else if ((r & 1) == 0) w.set(x, road + 1, z, RPal.s(RPal.flower(r >>> 3)));
                }
            }
            RBuild.tree(ctx, cx + side * 9, road, (pmz + maxZ) / 2, seed + side);
            // Lamps stand three blocks to either side of the path, every four blocks.
            for (int z = pmz + 2; z <= maxZ - 3; z += 4) RBuild.lamp(ctx, cx + side * 3, road, z);
        }
        // a row of trees along each side wall
        for (int side : new int[]{-1, 1}) {
            // Trees stand 22 blocks from the centre line every 7 blocks, each on a grass block set
            // into the paving.
            int x = cx + side * 22;
            for (int z = minZ + 6; z <= maxZ - 6; z += 7) {
                if (w.in(x, z)) w.set(x, road, z, RPal.s(Blocks.GRASS_BLOCK));
                RBuild.tree(ctx, x, road, z, seed + z * 7L + side);
            }
        }
        RBuild.well(ctx, cx - 21, road, maxZ - 6, seed + 3);
        // Three archery butts at z offsets 8, 12 and 16, each a hay bale with a target on it.
        for (int z = minZ + 8; z <= minZ + 16; z += 4) {
            w.set(cx + 20, road + 1, z, RPal.s(Blocks.HAY_BLOCK));
            w.set(cx + 20, road + 2, z, RPal.s(Blocks.TARGET)); // archery butts
        }
        ctx.folk(Townsfolk.Role.GUARD, cx + 18, road + 1, minZ + 12, Direction.EAST.toYRot(), seed + 21, false);
        ctx.folk(Townsfolk.Role.NOBLE, cx - 7, road + 1, pmz + 2, Direction.SOUTH.toYRot(), seed + 22, false);
    }

    /**
     * The palace: the great hall with the donjon behind it, and cone towers at the hall's corners.
     */
    static void palace(RCtx ctx, int cx, int road, int minZ, long seed) {
        RWriter w = ctx.w;
        // The hall is W × D with walls H high, and its front stands at hz. The frame origin cx - W
        // / 2 centres the 29-wide hall, so its midline a = 14 falls on cx. The donjon starts at
        // minZ + 1, behind the hall.
        final int W = 29, D = 15, H = 13, hz = minZ + 26;
        if (!w.touches(cx - W, minZ - 4, cx + W, hz + 8)) return;
        RFrame hall = new RFrame(w, cx - W / 2, road, hz, Direction.SOUTH);
        hall(ctx, hall, W, D, H, seed);
        donjon(ctx, cx, road, minZ + 1, seed);
        // cone towers at the hall's corners, larger at the front
        roundTower(ctx, cx - W / 2 - 1, hz + 1, road, 4, H + 11, CONE, BANNER, null, 0, null);
        roundTower(ctx, cx + W / 2 + 1, hz + 1, road, 4, H + 11, CONE, BANNER, null, 0, null);
        roundTower(ctx, cx - W / 2 - 1, hz - D + 2, road, 2, H + 6, CONE, ROD, null, 0, null);
        roundTower(ctx, cx + W / 2 + 1, hz - D + 2, road, 2, H + 6, CONE, ROD, null, 0, null);
    }

    /** The great hall: stone shell, buttresses, tall windows, an entrance front, a stepped roof,
     *  and the throne hall inside. */
    static void hall(RCtx ctx, RFrame f, int W, int D, int H, long seed) {
        RMason mason = ctx.mason;
        // Clears from two blocks beyond the side walls and three in front, up to H + 12, so the
        // stepped roof and the front buttresses have empty space.
        f.fill(-2, 1, -3, W + 1, H + 12, D - 1, AIR); // clear the site

        for (int a = 0; a < W; a++) for (int b = 0; b < D; b++) {
            if (!f.in(a, b)) continue;
            int px = f.x(a, b), pz = f.z(a, b);
            // The outer ring of the footprint forms the walls; interior cells only get foundation
            // and a checkerboard floor of paving and trim.
            boolean eave = a == 0 || a == W - 1 || b == 0 || b == D - 1;
            // foundation below the floor
            for (int z = -4; z <= -1; z++) f.set(a, z, b, mason.plinth(px, f.y(z), pz));
            f.set(a, 0, b, eave ? mason.plinth(px, f.y(0), pz) : RPal.s((a + b) % 2 == 0 ? ctx.pal.pave : mason.trim));
            if (!eave) continue;
            // Walls: plinth at yy 1, trim bands at yy 2 and H, chiseled corner posts, body
            // elsewhere.
            for (int yy = 1; yy <= H; yy++) f.set(a, yy, b, yy <= 1 ? mason.plinth(px, f.y(yy), pz)
                    : (yy == 2 || yy == H) ? RPal.s(mason.trim)
                    : (a == 0 || a == W - 1) && (b == 0 || b == D - 1) ? RPal.s(mason.chiseled)
                    : mason.body(px, f.y(yy), pz, f.y(0)));
        }

        // buttresses along both long walls; the front ones get a second, lower step
        for (int a = 0; a < W; a += 4) for (int side = 0; side < 2; side++) {
            // Buttresses stand at a = 0, 4 … 28 outside the front (b = -1) and rear (b = D) walls,
            // rising to H - 2 with a sloping stair. The front row also gets an outer step at b =
            // -2, five high with a stair at y 6.
            int row = side == 0 ? -1 : D, ext = side == 0 ? -2 : D + 1;
            Direction face = side == 0 ? Direction.SOUTH : Direction.NORTH;
            for (int yy = 1; yy <= H - 2; yy++)
                f.set(a, yy, row, yy <= 1 ? mason.plinth(f.x(a, row), f.y(yy), f.z(a, row))
                        : mason.body(f.x(a, row), f.y(yy), f.z(a, row), f.y(0)));
            f.set(a, H - 1, row, RPal.stairs(mason.stairs, face, false)); // sloped top of the buttress
            if (side != 1) {
                for (int yy = 1; yy <= 5; yy++)
                    f.set(a, yy, ext, yy <= 1 ? mason.plinth(f.x(a, ext), f.y(yy), f.z(a, ext))
                            : mason.body(f.x(a, ext), f.y(yy), f.z(a, ext), f.y(0)));
                f.set(a, 6, ext, RPal.stairs(mason.stairs, face, false));
            }
        }

        // tall windows in the long walls and the end walls
        int mid = W / 2;
        BlockState pane = Blocks.GLASS_PANE.defaultBlockState();
        // Windows at a = 2, 6 … 26, skipping the midline. On the rear wall those within six of mid
        // are also skipped. With mid 14 the front gets 2, 6, 10, 18, 22, 26 and the rear only 2,
        // 6, 22, 26.
        for (int a = 2; a < W; a += 4) if (Math.abs(a - mid) > 1) for (int doorExempt : new int[]{0, D - 1})
            if (!(doorExempt == D - 1 && Math.abs(a - mid) <= 6)) { // the rear wall stays solid behind the dais
                f.set(a, 3, doorExempt, RPal.s(mason.trim));
                for (int y = 4; y <= 9; y++) f.set(a, y, doorExempt, pane);
                f.set(a, 10, doorExempt, RPal.s(mason.chiseled));
            }
        // End-wall windows at b = 3, 7 and 11 on both gables.
        for (int b = 3; b < D - 2; b += 4) for (int gable : new int[]{0, W - 1}) {
            for (int yy = 4; yy <= 9; yy++) f.set(gable, yy, b, pane);
            f.set(gable, 10, b, RPal.s(mason.chiseled));
        }

        // midline entrance bay: a three-wide doorway framed in trim, a window above
        f.fill(mid - 1, 1, 0, mid + 1, 4, 0, AIR);
        f.set(mid - 1, 4, 0, RPal.stairs(mason.trimStairs, Direction.WEST, true));
        f.set(mid + 1, 4, 0, RPal.stairs(mason.trimStairs, Direction.EAST, true));
        for (int a = mid - 1; a <= mid + 1; a++) RPal.door(f, Blocks.DARK_OAK_DOOR, a, 1, 0, Direction.NORTH);
        for (int y = 1; y <= 4; y++) { f.set(mid - 2, y, 0, RPal.s(mason.trim)); f.set(mid + 2, y, 0, RPal.s(mason.trim)); }
        f.set(mid - 1, 5, 0, RPal.s(mason.trim)); f.set(mid + 1, 5, 0, RPal.s(mason.trim));
        f.set(mid, 5, 0, RPal.s(mason.chiseled));
        // A tall pane column above the entrance, with side panes at y 8, forms a cross-shaped
        // window.
        for (int y = 6; y <= 10; y++) f.set(mid, y, 0, pane);
        f.set(mid - 1, 8, 0, pane); f.set(mid + 1, 8, 0, pane);
        f.set(mid, 11, 0, RPal.s(mason.chiseled));

        // paved step before the hall's entrance, banners and lamp posts
        for (int a = mid - 2; a <= mid + 2; a++) f.set(a, 0, -1, RPal.s(ctx.pal.pave2));
        f.set(mid - 2, 10, -2, RPal.wallBanner(ctx.color, Direction.NORTH));
        f.set(mid + 2, 10, -2, RPal.wallBanner(ctx.color, Direction.NORTH));
        for (int a : new int[]{mid - 4, mid + 4}) {
            f.set(a, 1, -3, RPal.s(mason.wall)); f.set(a, 2, -3, RPal.s(ctx.pal.fence));
            f.set(a, 3, -3, RPal.s(ctx.pal.fence)); f.set(a, 4, -3, RPal.lantern(false));
        }

        // stair-stepped roof rising from both long sides to a slab ridge
        int eave = H + 1;
        // Each step moves the front row (side, starting at the buttress line b = -1) and the rear
        // row (end, starting at b = D) one block inward and one up, overhanging the gables by one.
        // With D = 15 they meet at i = 8, b = 7, where the slab ridge sits at H + 9. An even D
        // never meets, and the loop stops with no slab.
        for (int i = 0; ; i++) {
            int side = -1 + i, end = D - i, yy = eave + i;
            if (side > end) break;
            for (int a = -1; a <= W; a++) {
                if (side == end) f.set(a, yy, side, RPal.slab(mason.crownSlab, false));
                else {
                    f.set(a, yy, side, RPal.stairs(mason.crownStairs, Direction.SOUTH, false));
                    f.set(a, yy, end, RPal.stairs(mason.crownStairs, Direction.NORTH, false));
                }
            }
            // Fills each gable wall between the two stair rows so the ends of the roof are closed.
            for (int b = Math.max(side + 1, 0); b <= Math.min(end - 1, D - 1); b++) {
                f.set(0, yy, b, mason.body(f.x(0, b), f.y(yy), f.z(0, b), f.y(0)));
                f.set(W - 1, yy, b, mason.body(f.x(W - 1, b), f.y(yy), f.z(W - 1, b), f.y(0)));
            }
        }
        // gable windows under the roof
        for (int a : new int[]{0, W - 1}) { f.set(a, eave + 3, D / 2, pane); f.set(a, eave + 4, D / 2, pane); }

        // plank ceiling over the hall
        f.fill(1, H, 1, W - 2, H, D - 2, RPal.s(Blocks.DARK_OAK_PLANKS));
        throneHall(ctx, f, W, D, H, seed);
    }

    /** The throne hall: aisle pillars with banners, a carpet up to the dais, two thrones,
     *  chandeliers, candle-lit benches, and the royal court. */
    static void throneHall(RCtx ctx, RFrame f, int W, int D, int H, long seed) {
        RMason mason = ctx.mason;
        // Interior work is relative to the hall frame: floor is y 1, and the rear wall is at b = D
        // - 1.
        int mid = W / 2, floor = 1;

        // pillars dividing the side aisles, a banner on each
        for (int b = 3; b <= D - 5; b += 4) {
            for (int aisle : new int[]{5, W - 6}) {
                for (int y = 1; y < H; y++) f.set(aisle, y, b,
                        RPal.s(y == 1 || y == H - 1 ? mason.chiseled : mason.trim));
                f.set(aisle + (aisle < mid ? 1 : -1), 8, b,
                        RPal.wallBanner(ctx.color, aisle < mid ? Direction.EAST : Direction.WEST));
            }
        }

        // central processional carpet up to the dais
        for (int b = 1; b <= D - 5; b++) for (int a = mid - 1; a <= mid + 1; a++)
            f.set(a, floor, b, RPal.s(Blocks.CARPET.red()));

        // dais: a step up to the raised rear platform
        for (int a = 3; a < W - 3; a++) {
            f.set(a, 1, D - 4, RPal.stairs(mason.trimStairs, Direction.SOUTH, false));
            for (int b = D - 3; b < D - 1; b++) f.set(a, 1, b, RPal.s(mason.trim));
            f.set(a, 2, D - 3, RPal.s(Blocks.CARPET.red()));
        }
        // two thrones with quartz and gold backs
        for (int a : new int[]{mid - 2, mid + 2}) {
            f.set(a, 2, D - 2, RPal.stairs(Blocks.DARK_OAK_STAIRS, Direction.SOUTH, false));
            f.set(a, 3, D - 1, RPal.s(Blocks.CHISELED_QUARTZ_BLOCK));
            f.set(a, 4, D - 1, RPal.s(Blocks.CHISELED_QUARTZ_BLOCK));
            f.set(a, 5, D - 1, RPal.s(Blocks.GOLD_BLOCK));
            f.set(a - 1, 2, D - 2, RPal.stairs(Blocks.DARK_OAK_STAIRS, Direction.EAST, true));
            f.set(a + 1, 2, D - 2, RPal.stairs(Blocks.DARK_OAK_STAIRS, Direction.WEST, true));
        }
        f.set(mid, 2, D - 1, AIR); f.set(mid, 3, D - 1, AIR); // opening in the rear wall between the thrones
        // Banners run along the rear at odd offsets from mid - 7 to mid + 7, skipping the two
        // within two of mid, so six hang on the wall.
        for (int a = mid - 7; a <= mid + 7; a += 2)
            if (Math.abs(a - mid) > 2)
                f.set(a, 7, D - 2, RPal.wallBanner(ctx.color, Direction.NORTH));

        // chandeliers over the nave
        for (int b = 3; b <= D - 5; b += 4) for (int a : new int[]{mid - 5, mid + 5}) chandelier(f, a, H - 1, b);
        chandelier(f, mid, H - 1, D / 2); // one over the centre

        // benches along the side walls with candles
        for (int b = 2; b <= D - 6; b++) for (int a : new int[]{2, W - 3}) {
            f.set(a, floor, b, RPal.slab(ctx.pal.slab, true));
            if (b % 3 == 0) f.set(a, 2, b, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true)
                    .setValue(CandleBlock.CANDLES, 3));
        }

        // king and queen on the thrones, guards before the dais, nobles in the hall
        float yaw = f.yaw(Direction.NORTH);
        // The king and queen use world coordinates from the frame and are seated on the thrones at
        // y 2. The guards and nobles use the overload that takes frame-local positions.
        ctx.folk(Townsfolk.Role.KING, f.x(mid - 2, D - 2), f.y(2), f.z(mid - 2, D - 2), yaw, seed + 1, true);
        ctx.folk(Townsfolk.Role.QUEEN, f.x(mid + 2, D - 2), f.y(2), f.z(mid + 2, D - 2), yaw, seed + 2, true);
        ctx.folk(f, Townsfolk.Role.GUARD, 4, floor, D - 5, Direction.NORTH, seed + 3);
        ctx.folk(f, Townsfolk.Role.GUARD, W - 5, floor, D - 5, Direction.NORTH, seed + 4);
        ctx.folk(f, Townsfolk.Role.NOBLE, mid - 3, floor, D / 2, Direction.SOUTH, seed + 5);
        ctx.folk(f, Townsfolk.Role.NOBLE, mid + 3, floor, D / 2 - 2, Direction.SOUTH, seed + 6);
    }

    /** A lantern hung on two chain links below the given height. */
    private static void chandelier(RFrame f, int a, int yTop, int b) {
        f.set(a, yTop, b, RPal.s(Blocks.IRON_CHAIN));
        f.set(a, yTop - 1, b, RPal.s(Blocks.IRON_CHAIN));
        f.set(a, yTop - 2, b, RPal.lantern(true));
    }

    /** The donjon: a square keep of stacked floors with a ladder, beds and storage on the upper
     *  floors, a crenellated crown with corner bartizans, and a cone spire. */
    static void donjon(RCtx ctx, int cx, int road, int minZ, long seed) {
        RMason mason = ctx.mason;
        // An 11-square keep, 34 high. The frame faces SOUTH from minZ + w - 1, the same way the
        // hall frame does.
        final int w = 11, hgt = 34;
        RFrame f = new RFrame(ctx.w, cx - w / 2, road, minZ + w - 1, Direction.SOUTH);
        // Clears one block beyond the footprint up to hgt + 6, so the crown and bartizans have
        // room.
        f.fill(-1, 1, 0, w, hgt + 6, w, AIR); // clear the footprint
        for (int a = 0; a < w; a++) for (int b = 0; b < w; b++) {
            if (!f.in(a, b)) continue;
            int px = f.x(a, b), pz = f.z(a, b);
            boolean rim = a == 0 || a == w - 1 || b == 0 || b == w - 1;
            boolean corner = (a == 0 || a == w - 1) && (b == 0 || b == w - 1);
            for (int y = -4; y <= hgt; y++) {
                BlockState s;
                // Below y 1 the whole footprint is foundation, except the core at y 0, which gets
                // a plank ground floor.
                if (y <= 0) s = !rim && y >= 0 ? RPal.s(ctx.pal.planks) : mason.plinth(px, f.y(y), pz);
                else if (rim) s = y <= 1 ? mason.plinth(px, f.y(y), pz)
                        : (y == 3 || y == hgt || y % 12 == 0) ? RPal.s(mason.trim)
                        : corner ? RPal.s(mason.chiseled) : mason.body(px, f.y(y), pz, f.y(0));
                else s = y == hgt ? RPal.s(mason.trim) : (y % 6 == 0 ? RPal.s(ctx.pal.planks) : AIR); // plank floors every six blocks
                f.set(a, y, b, s);
            }
        }
        // windows on each face
        BlockState pane = Blocks.GLASS_PANE.defaultBlockState();
        // Window pairs sit just above the floors at 12, 18 and 24, plus one at 32, centred on each
        // face.
        for (int y : new int[]{14, 15, 20, 21, 26, 27, 32}) {
            f.set(w / 2, y, 0, pane); f.set(w / 2, y, w - 1, pane);
            f.set(0, y, w / 2, pane); f.set(w - 1, y, w / 2, pane);
        }
        // The doorway at b = 0 opens at y 2 and y 3 above a trim sill, with a stair just inside
        // that steps up to it.
        f.set(w / 2, 2, 0, AIR); f.set(w / 2, 3, 0, AIR); // doorway with a step inside
        f.set(w / 2, 1, 0, RPal.s(mason.trim)); f.set(w / 2, 1, 1, RPal.stairs(mason.trimStairs, Direction.NORTH, false));
        // The ladder runs the full height in one core corner and replaces each plank floor it
        // passes, leaving a hatch.
        for (int y = 1; y <= hgt; y++) // ladder up the inner wall
            f.set(1, y, w - 2, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST));

        DyeColor c = ctx.color;
        // Furnishes each plank floor, on the level just above it. Beds appear only from the floor
        // at 12 upward, so the first floor gets storage and carpet only.
        for (int floor = 6; floor < hgt; floor += 6) {
            int y = floor + 1;
            if (floor >= 12) { // beds from the second floor up
                RPal.bed(f, RPal.bedOf(c), w / 3, y, w / 3 - 1, Direction.SOUTH);
                RPal.bed(f, RPal.bedOf(c), w - w / 3 - 1, y, w / 3 - 1, Direction.SOUTH);
            }
            f.set(w - 2, y, w - 2, RPal.s(Blocks.CHEST));
            f.set(w - 2, y, w - 3, RPal.s(Blocks.BOOKSHELF)); f.set(w - 2, y + 1, w - 3, RPal.s(Blocks.BOOKSHELF));
            // Carpet fills only cells still empty, so furniture already placed on that level
            // stays.
            for (int a = 2; a < w - 2; a++) for (int b = 4; b < w - 3; b++)
                if (f.get(a, y, b).isAir()) f.set(a, y, b, RPal.s(RPal.carpetOf(c)));
            // A hanging lantern sits just under the next floor.
            f.set(w / 2, floor + 5, w / 2, RPal.lantern(true));
        }

        // crenellated crown around the top
        for (int a = -1; a <= w; a++) for (int b = -1; b <= w; b++) {
            boolean sideEdge = a == -1 || a == w, endEdge = b == -1 || b == w;
            if (!sideEdge && !endEdge) continue;
            Direction face = endEdge ? (b == -1 ? Direction.SOUTH : Direction.NORTH)
                    : (a == w ? Direction.WEST : Direction.EAST);
            int k = endEdge ? a : b;
            int px = f.x(a, b), pz = f.z(a, b);
            f.set(a, hgt - 1, b, (k & 1) == 0 ? RPal.stairs(mason.trimStairs, face, true) : AIR);
            f.set(a, hgt, b, RPal.s(mason.trim));
            f.set(a, hgt + 1, b, mason.body(px, f.y(hgt + 1), pz, f.y(0)));
            int pp = Math.floorMod(k, 3);
            f.set(a, hgt + 2, b, pp != 1 ? mason.body(px, f.y(hgt + 2), pz, f.y(0)) : AIR);
            f.set(a, hgt + 3, b, pp != 1 ? RPal.slab(mason.trimSlab, false) : AIR);
        }
        // bartizans on the corners and a gold-tipped spire in the middle
        for (int a : new int[]{-1, w}) for (int b : new int[]{-1, w})
            bartizan(ctx, f.x(a, b), f.z(a, b), f.y(hgt - 3), f.y(hgt + 4));
        // A radius-4.6, 18-layer spire starts just above the roof. Its tip is 19 blocks up, with
        // the gold finial above it.
        cone(ctx, f.x(w / 2, w / 2), f.z(w / 2, w / 2), f.y(hgt + 1), 4.6, 18, GOLD);
    }
}
