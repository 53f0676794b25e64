package com.torrolor.saga.sivaros;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The royal palace crown: roof terrace, drum and dome, corner chhatris and turrets, the south iwan with
 * its flanking niches, four minarets, and the courtyard pools.
 */
final class SivarosPalace {

    static final int PX = 15, PZA = -40, PZB = -14;          // riwaq walls (outer)
    static final int DX = 0, DZ = -27;                       // dome centre
    static final int DOME_BASE = 95, DOME_H = 20;            // tambour drum y 87-94; dome spans 95..114
    static final int IW_HALF = 4, IW_SPRING = 83, IW_TOP = 94; // iwan mouth
    static final double IW_RISE = 8.0;                       // iwan arch rise

    private SivarosPalace() {}

    // Quartz palette helpers
    static net.minecraft.world.level.block.state.BlockState quartz()    { return SPlan.s(Blocks.QUARTZ_BLOCK); }
    static net.minecraft.world.level.block.state.BlockState qpillar()   { return SPlan.s(Blocks.QUARTZ_PILLAR); }
    static net.minecraft.world.level.block.state.BlockState carved()    { return SPlan.s(Blocks.CHISELED_QUARTZ_BLOCK); }
    static net.minecraft.world.level.block.state.BlockState qslab(boolean t)                          { return SPlan.slab(Blocks.QUARTZ_SLAB, t); }
    static net.minecraft.world.level.block.state.BlockState qstairs(Direction f, boolean t)  { return SPlan.stairs(Blocks.QUARTZ_STAIRS, f, t); }
    static net.minecraft.world.level.block.state.BlockState rod()       { return SPlan.s(Blocks.END_ROD); }

    /** Builds the palace crown above the base plan. */
    static void crown(SPlan plan) {
        // The roof goes first because later parts overwrite its deck and parapet cells: the turret
        // shafts at the corners and the iwan facade in the south wall.
        roof(plan);
        drum(plan);
        dome(plan);
        // Four chhatri on the roof terrace
        for (int cx : new int[]{-(PX - 4), PX - 4}) for (int cz : new int[]{PZB - 5, PZA + 5}) chhatri(plan, cx, 87, cz);
        // Turrets at the four riwaq corners
        for (int cx : new int[]{-PX, PX}) for (int cz : new int[]{PZA, PZB}) turret(plan, cx, cz);
        // The facade occupies z = PZB up to y 96, so it replaces the south parapet for dx −7..7.
        iwan(plan);
        niches(plan);
        // Four minarets outside the riwaq corners
        for (int cx : new int[]{DX - 21, DX + 21}) for (int cz : new int[]{DZ + 12, DZ - 14}) minaret(plan, cx, cz);
        // Two small onions on the east and west sides
        onion(plan, DX + 21, 82, DZ - 4, new double[]{2.2, 2.6, 2.4, 1.8, 1.1, 0.5}, true);
        onion(plan, DX - 21, 82, DZ + 2, new double[]{2.2, 2.6, 2.4, 1.8, 1.1, 0.5}, true);
    }

    // --- Four-centred arch profile: h(u) ∝ √((1+k)²−(u+k)²), spring tangent vertical ---
    /** Rise of the four-centred arch at lateral column offset i; does NOT include the straight-sided rows. */
    static double arch(double i, double half, double rise) {
        // The arch is zero at u = 1, so half + 0.5 lets the outermost column (|i| = half) keep a
        // positive rise. With half 4 and rise 8: i 0 gives 8.0, and i 4 gives u ≈ 0.889 and a rise
        // of about 3.16.
        double u = Math.abs(i) / (half + 0.5);
        // A negative result marks a column outside the span. inArch already rejects |dx| > half,
        // so it never takes this branch.
        if (u >= 1) return -1;
        double k = 0.6;
        double s = 1 + k;
        // At u = 0 the root is √(s² − k²) = √(1 + 2k), so dividing by √(1 + 2k) makes the crown
        // exactly equal to rise.
        return rise * Math.sqrt(s * s - (u + k) * (u + k)) / Math.sqrt(1 + 2 * k); // normalised to tip = rise
    }
    /** True inside an arched opening at (dx, ry): straight sides from spring up to lintelTop, then the arch. */
    static boolean inArch(int dx, int ry, int spring, int half, int lintelTop, double rise) {
        if (Math.abs(dx) > half || ry < spring) return false;
        if (ry <= lintelTop) return true; // straight-sided part below the arch
        // The +0.25 bias rounds near-whole rises up. For the iwan (spring 74, lintel 83, rise 8),
        // dx 0 opens up to ry 91 and dx ±4 up to ry 86.
        return ry - lintelTop <= Math.floor(arch(dx, half, rise) + 0.25); // arched top
    }

    /** Flat terrace at y86 over the riwaq, edged with stair eaves and a parapet. */
    private static void roof(SPlan p) {
        int ry = 86;
        for (int x = -PX; x <= PX; x++)
            for (int z = PZA; z <= PZB; z++) p.set(x, ry, z, SPlan.cbr()); // decking
        // Upside-down stair eaves around the perimeter
        for (int x = -(PX + 1); x <= PX + 1; x++) {
            p.set(x, ry, PZB + 1, qstairs(Direction.NORTH, true));
            p.set(x, ry, PZA - 1, qstairs(Direction.SOUTH, true));
        }
        for (int z = PZA; z <= PZB; z++) {
            p.set(PX + 1, ry, z, qstairs(Direction.WEST, true));
            p.set(-(PX + 1), ry, z, qstairs(Direction.EAST, true));
        }
        // Parapet with slab coping, every third post capped with quartz or gold
        for (int x = -PX; x <= PX; x++) for (int z = PZA; z <= PZB; z++) {
            boolean edge = Math.abs(x) == PX || z == PZA || z == PZB;
            if (!edge) continue;
            p.set(x, ry + 1, z, SPlan.cbr());
            // East and west edges (corners included) count posts along z, north and south along x.
            // floorMod keeps the rhythm across negative coordinates; for example, x −6 gives gold
            // and x −3 gives quartz.
            int ti = (Math.abs(x) == PX) ? z : x;
            if (Math.floorMod(ti, 3) == 0) {
                p.set(x, ry + 2, z, Math.floorMod(ti, 6) == 0 ? SPlan.gold() : quartz());
                p.set(x, ry + 3, z, qslab(false));
            } else {
                p.set(x, ry + 2, z, qslab(false));
            }
        }
    }

    /** Cylindrical tambour (r=7.5) y87-94 with crystal windows, gold bands and frieze, base rim and slab ledge. */
    private static void drum(SPlan p) {
        for (int dx = -9; dx <= 9; dx++) for (int dz = -9; dz <= 9; dz++) {
            double rr = SivarosKingdom.r(dx, dz);
            int x = DX + dx, z = DZ + dz;
            // There are 12 maxima around the ring. Windows need scal > 0.74 and pilasters need
            // scal < −0.8, so the two alternate half a period apart.
            double ang = Math.atan2(dz, dx), scal = Math.cos(12.0 * ang);   // 12 pilaster ridges
            if (rr <= 7.5 && rr > 6.2) {
                for (int y = 87; y <= 94; y++) {
                    boolean win = y >= 89 && y <= 91 && scal > 0.74;        // stained-glass band
                    boolean fr = (y == 92 && scal > 0.93);                  // crystal window tips
                    net.minecraft.world.level.block.state.BlockState st;
                    // Course tests come before the window tests, so y 87, 93 and 94 are never
                    // glass.
                    if (y == 87) st = quartz();                              // plinth course
                    else if (y == 93) st = Math.floorMod((int) Math.round(ang * 24 / Math.PI), 2) == 0
                            ? SPlan.gold() : carved();                       // top frieze band
                    else if (y == 94) st = SPlan.gold();                     // crown band
                    else if (win || fr) st = SPlan.crystal();                // stained glass
                    else if ((y == 88 || y == 92) && scal > 0.6) st = quartz(); // narrow frieze courses
                    else if (scal < -0.8) st = qpillar();                    // pilaster ridges (quartz)
                    else st = SPlan.cbr();
                    p.set(x, y, z, st);
                }
            } else if (rr <= 6.2) {
                // The y 86 deck is left as the chamber floor.
                for (int y = 87; y <= 94; y++) p.set(x, y, z, SPlan.AIR);   // hollow interior chamber
            }
            if (rr > 7.5 && rr <= 8.6) p.set(x, 94, z, qslab(true));        // quartz-slab ledge
            if (rr > 7.5 && rr <= 8.4) p.set(x, 87, z, quartz());           // base rim
        }
        // Lantern hanging on a chain at the centre
        p.set(DX, 94, DZ, Blocks.IRON_CHAIN.defaultBlockState());
        // These are written after the ring loop, which had cleared the centre column to air.
        p.set(DX, 93, DZ, Blocks.IRON_CHAIN.defaultBlockState());
        p.set(DX, 92, DZ, SPlan.lantern(true, true));
    }

    /** Dome envelope radius as a function of height: tambour ledge → onion belly → taper → summit at y115. */
    static double domeR(int y) {
        // Examples: y 95 gives h 0.025 and R ≈ 7.96; y 99 gives h 0.225 and R ≈ 10.1; y 114 gives
        // h 0.975 and R ≈ 0.24; y 115 and above return 0.
        double h = (y - DOME_BASE + 0.5) / (double) DOME_H;
        if (h < 0) return 7.5;   // springing ledge on the tambour
        if (h >= 1) return 0;
        // Both pieces meet at 10.1 when h = 0.22 (7.5 + 2.6 and 10.1·cos 0), so the profile has no
        // step.
        if (h < 0.22) return 7.5 + 2.6 * Math.sin(h / 0.22 * Math.PI / 2);               // gourd belly
        return 10.1 * Math.pow(Math.cos((h - 0.22) / 0.78 * Math.PI / 2), 1.25);         // taper to apex
    }

    /** Dome shell: cbr panels with scattered frost, hairline gold ribs, gold base and tip, crystal finial. */
    private static void dome(SPlan p) {
        int sector = 16;
        double sa = 2 * Math.PI / sector;                 // 16 meridional ribs
        for (int y = DOME_BASE; y < DOME_BASE + DOME_H; y++) {
            double R = domeR(y), Rn = domeR(y + 1), Rp = domeR(y - 1);
            double h = (y - DOME_BASE + 0.5) / DOME_H;
            for (int dx = -11; dx <= 11; dx++) for (int dz = -11; dz <= 11; dz++) {
                double rr = SivarosKingdom.r(dx, dz);
                if (rr > R + 0.15) continue;
                // shell only: skip cells well inside this layer and its neighbours
                if (rr <= R - 1.45 && rr <= Rn - 0.55 && rr <= Rp - 0.55) continue;
                // Java's % keeps the sign of atan2, so adding sa and taking % again maps the angle
                // into [0, sa).
                double ang = (Math.atan2(dz, dx) % sa + sa) % sa;
                // The angular distance to the nearest rib, times rr, gives a width in blocks.
                // Under 0.5 keeps the ribs about one block wide at every radius. max(rr, 1) stops
                // the centre column from counting as a rib.
                boolean rib = Math.min(ang, sa - ang) * Math.max(rr, 1) < 0.5;   // hairline ridge lines
                net.minecraft.world.level.block.state.BlockState st;
                // h > 0.9 holds only for y 113 and 114, the top two layers.
                if (y == DOME_BASE || h > 0.9) st = SPlan.gold();                // gold base ring and tip
                else if (rib) st = SPlan.gold();
                else if (SPlan.u(DX + dx * 31L + y, DZ + dz, 977L) < 0.07) st = SPlan.frost();
                else st = SPlan.cbr();
                p.set(DX + dx, y, DZ + dz, st);
            }
        }
        // Finial: gold spire → crystal bud → gold → end rod
        int top = DOME_BASE + DOME_H; // 115
        p.set(DX, top, DZ, SPlan.gold());
        p.set(DX, top + 1, DZ, SPlan.gold());
        // The 3×3×3 cube minus its eight corners gives 19 crystal cells centred on y 118. It spans
        // y 117..119, so it meets the gold at y 116.
        for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++) for (int oz = -1; oz <= 1; oz++)
            if (Math.abs(ox) + Math.abs(oy) + Math.abs(oz) <= 2) p.set(DX + ox, top + 3 + oy, DZ + oz, SPlan.crystal());
        p.set(DX, top + 5, DZ, SPlan.gold());
        p.set(DX, top + 6, DZ, rod());
    }

    /** Small onion dome of stacked rings with a gold tip and end rod. {@code stoneOuter}: bottom ring cbr and
     *  the rest gold; otherwise the reverse. */
    static void onion(SPlan p, int cx, int y0, int cz, double[] rings, boolean stoneOuter) {
        for (int i = 0; i < rings.length; i++) {
            double R = rings[i];
            // ceil covers fractional radii; for example, R 2.6 scans −3..3.
            int rk = (int) Math.ceil(R);
            for (int dx = -rk; dx <= rk; dx++) for (int dz = -rk; dz <= rk; dz++) {
                if (SivarosKingdom.r(dx, dz) > R) continue;
                // Only the bottom ring takes the "shell" material. An empty rings array places
                // just the tip and rod at y0 and y0 + 1.
                boolean shell = i == 0;
                p.set(cx + dx, y0 + i, cz + dz, stoneOuter
                        ? (shell ? SPlan.cbr() : SPlan.gold())
                        : (shell ? SPlan.gold() : SPlan.cbr()));
            }
        }
        p.set(cx, y0 + rings.length, cz, SPlan.gold());
        p.set(cx, y0 + rings.length + 1, cz, rod());
    }

    /** Small chhatri: quartz floor at y0, four pillars, cbr roof with stair eaves, lantern and onion cap. */
    static void chhatri(SPlan p, int cx, int y0, int cz) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) p.set(cx + dx, y0, cz + dz, quartz());
        for (int dx : new int[]{-1, 1}) for (int dz : new int[]{-1, 1})
            for (int h = 1; h <= 3; h++) p.set(cx + dx, y0 + h, cz + dz, qpillar());
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) p.set(cx + dx, y0 + 4, cz + dz, SPlan.cbr());
        for (Direction f : Direction.Plane.HORIZONTAL)                      // overhang eaves
            p.set(cx + f.getStepX() * 2, y0 + 4, cz + f.getStepZ() * 2, qstairs(f.getOpposite(), true));
        p.set(cx, y0 + 3, cz, SPlan.lantern(true, false));
        onion(p, cx, y0 + 5, cz, new double[]{1.6, 1.5, 1.0, 0.4}, true);
    }

    /** Corner turret: round shaft y74-91 (inside the riwaq only above y85), roof cap, pillared lantern, onion dome. */
    static void turret(SPlan p, int cx, int cz) {
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            double rr = SivarosKingdom.r(dx, dz);
            int x = cx + dx, z = cz + dz;
            // "inside" is strictly within the riwaq walls.
            boolean inside = Math.abs(x) < PX && z > PZA && z < PZB;
            if (rr <= 2.6) {
                double ang = Math.atan2(dz, dx);
                for (int y = 74; y <= 91; y++) {
                    // Inside cells start at y 86, above the ones the roof loop wrote, so the shaft
                    // rises through the deck.
                    if (inside && y <= 85) continue;
                    boolean win = (y == 80 || y == 81 || y == 88 || y == 89) && rr > 1.6
                            && Math.abs(Math.sin(2.0 * ang)) < 0.3;             // crystal windows on the axes
                    net.minecraft.world.level.block.state.BlockState st;
                    // Earlier branches win: y 80 is a string course, so the window band shows only
                    // at y 81, 88 and 89.
                    if (y == 74) st = SPlan.rockBricks();                       // footing
                    else if (y == 85 || y == 91) st = SPlan.gold();             // gold bands
                    else if (y % 5 == 0) st = quartz();                         // string courses
                    else if (win) st = SPlan.crystal();
                    else st = SPlan.cbr();
                    p.set(x, y, z, st);
                }
            }
            // This caps the shaft cells and adds a slab rim for 2.6 < rr ≤ 3.3.
            if (rr <= 3.3) p.set(x, 92, z, rr <= 2.6 ? SPlan.cbr() : qslab(false)); // cap with slab rim
        }
        // Open lantern on four pillars, quartz deck and onion over it
        for (int[] o : new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}})
            for (int y = 93; y <= 95; y++) p.set(cx + o[0], y, cz + o[1], qpillar());
        p.set(cx, 95, cz, SPlan.lantern(true, false));
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            if (SivarosKingdom.r(dx, dz) <= 2.7) p.set(cx + dx, 96, cz + dz, quartz());
        onion(p, cx, 97, cz, new double[]{2.4, 2.9, 2.7, 2.1, 1.4, 0.8, 0.4}, true);
    }

    /** Minaret at cx,cz: plinth y73-76, round shaft y77-107 narrowing at y93 with crystal window bands,
     *  twin galleries with chain rails, pillared lantern and onion dome. */
    static void minaret(SPlan p, int cx, int cz) {
        SivarosKingdom.use(cx - 4, cz - 4, cx + 4, cz + 4);
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            double rr = SivarosKingdom.r(dx, dz);
            int x = cx + dx, z = cz + dz;
            if (rr <= 3.0) {   // gold-capped plinth
                p.set(x, 73, z, SPlan.rockBricks());
                for (int y = 74; y <= 76; y++) p.set(x, y, z, y == 76 ? SPlan.gold() : SPlan.rockBricks());
            }
            for (int y = 77; y <= 107; y++) {
                double R = y < 93 ? 2.1 : 1.6;                                // narrower above y93
                if (rr > R) continue;
                net.minecraft.world.level.block.state.BlockState st;
                // The string courses fall at y 79, 85, 91, 97 and 103, and the shaft bands at y 88
                // and 100.
                if ((y - 73) % 6 == 0) st = quartz();                         // string courses
                else if ((y - 73) % 12 == 3) st = SPlan.gold();               // shaft bands
                else st = SPlan.cbr();
                if ((y == 82 || y == 96) && rr > R - 0.8 && Math.abs(Math.sin(2 * Math.atan2(dz, dx))) < 0.35)
                    st = SPlan.crystal();                                     // windows on the cardinal axes
                p.set(x, y, z, st);
            }
            for (int[] g : new int[][]{{89, 3}, {101, 3}}) {                  // twin gallery decks
                int gTop = g[0];
                double gRr = g[1] + 0.2;
                // gTop < 93 picks the shaft radius at that height (89 → 2.1, 101 → 1.6), so the
                // deck starts where the shaft ends.
                if (rr <= gRr && rr > (gTop < 93 ? 2.1 : 1.6)) {
                    p.set(x, gTop, z, qslab(true));
                    if (rr > gRr - 1.0) p.set(x, gTop + 1, z, Blocks.IRON_CHAIN.defaultBlockState()); // rail posts
                }
                if (rr <= gRr && rr > gRr - 1.0)
                    p.set(x, gTop - 1, z, qstairs(dirOut(dx, dz).getOpposite(), true)); // stair corbels
            }
            if (rr <= 2.4) p.set(x, 108, z, quartz());                        // lantern sill
            if (rr <= 2.4) p.set(x, 112, z, SPlan.cbr());                     // lantern roof
        }
        // Muezzin lantern on four quartz pillars, dome over it
        for (int dx : new int[]{-1, 1}) for (int dz : new int[]{-1, 1})
            for (int y = 109; y <= 111; y++) p.set(cx + dx, y, cz + dz, qpillar());
        p.set(cx, 111, cz, SPlan.lantern(true, false));
        onion(p, cx, 113, cz, new double[]{2.2, 2.4, 2.0, 1.4, 0.8, 0.3}, true);
    }
    private static Direction dirOut(int dx, int dz) {
        // Ties where |dx| = |dz| resolve to east or west, and (0, 0) gives EAST.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** True inside the iwan opening (four-centred arch, integer-snapped). */
    private static boolean iwanIn(int dx, int ry) { return inArch(dx, ry, 74, 4, 83, 8); }

    private static void iwan(SPlan p) {
        // PZB − 1 is north of the south wall, on the palace side.
        int wall = PZB, off = PZB - 1;           // facade in the south wall; recess one block behind it
        // Facade: opening framed by gold and quartz rings, side piers, frieze and crenellation
        for (int dx = -7; dx <= 7; dx++) for (int ry = 74; ry <= IW_TOP + 2; ry++) {
            // Branch order sets precedence: opening, then the gold ring, then the quartz ring,
            // then plinth, piers, frieze and crenellation.
            boolean opening = iwanIn(dx, ry);
            net.minecraft.world.level.block.state.BlockState st;
            if (opening) st = SPlan.AIR;
            else if (near(dx, ry, 1)) st = SPlan.gold();
            else if (near(dx, ry, 2)) st = quartz();
            else if (ry == 74) st = SPlan.rockBricks();                       // plinth
            else if (Math.abs(dx) == 7 || ry == IW_TOP) st = ry == IW_TOP ? quartz() : qpillar();  // side piers + top band
            else if (Math.abs(dx) == 6 || ry == IW_TOP - 1) st = Math.floorMod(Math.abs(dx) == 6 ? ry : dx, 2) == 0 ? SPlan.gold() : carved();
            else if (ry == IW_TOP + 1) st = Math.floorMod(dx, 3) == 0 ? (dx == 0 ? SPlan.gold() : quartz()) : qslab(false); // crenellation teeth
            else if (ry == IW_TOP + 2) st = Math.floorMod(dx, 3) == 0 ? qslab(false) : null;
            else if (Math.abs(dx) == IW_HALF && ry == IW_TOP - 3) st = SPlan.crystal();
            else st = SPlan.cbr();
            if (st != null) p.set(dx, ry, wall, st);
            // Recessed portal one block behind the facade
            if (ry <= IW_TOP) {
                BlockState st2;
                boolean mouth = iwanIn(dx, ry);
                if (mouth) {
                    // These continue statements run after the facade write for this cell, so they
                    // skip only the recess write.
                    if (Math.abs(dx) <= 2 && ry <= 80) { if (ry == 74) continue; st2 = SPlan.AIR; }     // doorway (floor row left alone)
                    else if (Math.abs(dx) == 3 && ry <= 80) st2 = qpillar();                              // jambs
                    else if (ry == 81 && Math.abs(dx) <= 3) st2 = SPlan.gold();                          // gilded start of curve
                    else if (dx == 0 && ry == 86) st2 = SPlan.gold();                                    // one gold accent at the crown
                    else if ((Math.abs(dx) == 1 && ry == 86) || (dx == 0 && (ry == 85 || ry == 87)))
                        st2 = carved();                                                                   // carved cross around the accent
                    else st2 = Math.floorMod(dx + ry, 2) == 0 ? SPlan.crystal() : SPlan.cbr();            // crystal/cbr checker
                } else if (ry > 86) st2 = SPlan.cbr();                                                    // solid backing above the opening
                else continue;
                p.set(dx, ry, off, st2);
            }
        }
        // Stair hood along the top of the facade
        for (int dx = -8; dx <= 8; dx++) p.set(dx, IW_TOP, -13, qstairs(Direction.NORTH, true));
        // Gold-banded posts either side, with end rod and a lantern on a stair bracket
        for (int side : new int[]{-1, 1}) {
            int px = side * 8;
            // Gold falls where ry − 73 is a multiple of 8: y 81, 89 and 97.
            for (int ry = 74; ry <= 97; ry++) p.set(px, ry, wall, (ry - 73) % 8 == 0 ? SPlan.gold() : qpillar());
            p.set(px, 98, wall, SPlan.gold());
            p.set(px, 99, wall, rod());
            p.set(px, 79, wall + 1, SPlan.lantern(false, false)); // lantern on the stair bracket
            p.set(px, 78, wall + 1, qstairs(Direction.NORTH, true));
        }
        // Gold and quartz threshold below the opening
        for (int dx = -4; dx <= 4; dx++) {
            int z = wall, d = Math.abs(dx);
            // The gold span |dx| ≤ 2 matches the doorway width cut into the recess.
            p.set(dx, 73, z, d <= 2 ? SPlan.gold() : quartz());
        }
    }

    /** Does (dx,ry) lie on the innermost ring (k=1) or second ring (k=2) around the opening? */
    private static boolean near(int dx, int ry, int k) {
        // ring() also returns 1 for cells inside the opening (offset 0,0), so the opening is
        // excluded here first.
        if (iwanIn(dx, ry)) return false;
        return ring(dx, ry) == k;
    }
    private static int ring(int dx, int ry) {           // square distance (1 or 2) to the opening, 99 if farther
        // k 1 is tested before k 2, so the smallest square distance is returned.
        for (int k = 1; k <= 2; k++)
            for (int p = -k; p <= k; p++) for (int q = -k; q <= k; q++)
                if (iwanIn(dx + p, ry + q)) return k;
        return 99;
    }
    /** Niches either side of the iwan: crystal-backed arched niches with quartz frames; a pilaster beyond each group. */
    private static void niches(SPlan p) {
        // In this method off is PZB + 1, the outer side of the wall, unlike in iwan().
        int wall = PZB, off = PZB + 1;
        for (int side : new int[]{-1, 1}) {
            int cx = side * 10;
            // Niche half-width is 1. The lower niche opens to y 80 at its centre and y 79 at its
            // sides. With a rise of 1.5, the upper niche is flat-topped at y 84.
            for (int[] tier : new int[][]{{75, 78, 2}, {81, 83, 1}}) { // spring, lintel top, rise
                // arched niche with a quartz frame around it
                double rise = tier[2] + 0.5;
                // The tiers run in order, so where the lower frame reaches y 81, the upper niche's
                // crystal overwrites it.
                for (int p2 = -2; p2 <= 2; p2++) for (int ry = tier[0] - 1; ry <= tier[1] + 3; ry++) {
                    boolean in = inArch(p2, ry, tier[0], 1, tier[1], rise);
                    // The frame is the cells beside an inside cell, directly above it, or
                    // diagonally above it. Cells below an inside cell are never framed.
                    boolean back = !in && (inArch(p2 - 1, ry, tier[0], 1, tier[1], rise) || inArch(p2 + 1, ry, tier[0], 1, tier[1], rise)
                            || inArch(p2, ry - 1, tier[0], 1, tier[1], rise) || inArch(p2 - 1, ry - 1, tier[0], 1, tier[1], rise) || inArch(p2 + 1, ry - 1, tier[0], 1, tier[1], rise));
                    if (in) p.set(cx + p2, ry, wall, SPlan.crystal());                       // back glows
                    else if (back) p.set(cx + p2, ry, wall, quartz());
                }
                // stair shelf under each niche
                for (int p2 = -1; p2 <= 1; p2++) {
                    p.set(cx + p2, tier[0] - 1, off, qstairs(Direction.NORTH, true));
                }
            }
            // Pilaster outside the niche group
            for (int px : new int[]{side * 12}) {
                for (int ry = 74; ry <= 85; ry++) {
                    p.set(px, ry, off, ry == 74 ? SPlan.rockBricks() : ry == 85 ? SPlan.gold() : ry == 84 ? carved() : qpillar());
                }
            }
        }
    }

    /** Two walled pools in the forecourt with sea-lantern floors and a fountain post in each. */
    static void pools(SPlan p) {
        // Floor at y72, water at y73, rim cap at y74, fountain post at y73-78.
        for (int side : new int[]{-1, 1}) {
            // Bounds are inclusive. The left pool spans x −16..−8 and the right x 8..16, each with
            // z −11..−3.
            int x0 = side < 0 ? -(PX + 1) : (PX - 7), x1 = side < 0 ? -(PX - 7) : (PX + 1); // 9-wide bodies
            int z0 = PZB + 3, z1 = PZB + 11;                                  // 9 deep
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                boolean rim = x == x0 || x == x1 || z == z0 || z == z1;
                if (rim) {
                    p.set(x, 73, z, SPlan.rockBricks());
                    // Rim cap: quartz slabs with gold accents
                    p.set(x, 74, z, (x + z) % 4 == 0 ? SPlan.gold() : qslab(false));
                } else {
                    // floorMod keeps a three-block lantern grid across negative x and z.
                    p.set(x, 72, z, Math.floorMod(x, 3) == 0 && Math.floorMod(z, 3) == 0
                            ? SPlan.s(Blocks.SEA_LANTERN) : SPlan.rockBricks());
                    p.set(x, 73, z, SPlan.s(Blocks.WATER)); // basin water surface at y73
                }
            }
            // Central fountain post, y73-78
            int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
            // Coordinate sums are even, so the centre is exact: x ±12, z −7. The post replaces the
            // water cell there.
            p.set(mx, 73, mz, SPlan.rockBricks());
            p.set(mx, 74, mz, SPlan.rockBricks());
            p.set(mx, 75, mz, qpillar());
            p.set(mx, 76, mz, SPlan.gold());
            p.set(mx, 77, mz, SPlan.crystal());
            p.set(mx, 78, mz, rod());
        }
    }
}
