/*
 * Writes four moored airships through a Writer, each described by a Ship record with a centre,
 * deck height, heading and two terracotta colours. build decides for each ship whether to draw it,
 * then a Builder lays it out in a fixed order: hull, cabin, engines, gas envelope, rigging and
 * tethers. Most parts use ship-local coordinates (along the heading, across the beam, world y)
 * that Builder.set turns into world x and z, so a ship with d = -1 is the same design mirrored in
 * z. The tethers write world x directly so they can reach the posts on the terrace edges.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 停泊在城市台地上空的四艘飞艇：船体、船舱、引擎、帆包、吊链，以及拴到台地边的系泊索。
 */
final class SteamAirships {
    private SteamAirships() {}

    /** cx/cz 为船中心，y 为甲板高度，d 为机首沿 z 轴的朝向。 */
    private record Ship(int cx, int cz, int y, int d, Block skin, Block band) {}

    /** 四艘飞艇。 */
    private static final Ship[] SHIPS = {
            new Ship(-3, -112, SteamLayout.terraceY(4) + 14, -1,
                    Blocks.DYED_TERRACOTTA.orange(), Blocks.DYED_TERRACOTTA.brown()),
            new Ship(4, -8, SteamLayout.terraceY(3) + 14, -1,
                    Blocks.DYED_TERRACOTTA.white(), Blocks.DYED_TERRACOTTA.red()),
            new Ship(-5, 72, SteamLayout.terraceY(4) + 14, 1,
                    Blocks.DYED_TERRACOTTA.red(), Blocks.DYED_TERRACOTTA.orange()),
            new Ship(3, 160, SteamLayout.terraceY(2) + 14, -1,
                    Blocks.DYED_TERRACOTTA.yellow(), Blocks.DYED_TERRACOTTA.brown())
    };

    /** 帆包半轴：纵向 a、横向 b、竖向 c。 */
    private static final double A = 15.0, B = 6.5, C = 6.0;
    /** 帆包中心在甲板之上的高度。 */
    private static final int LIFT = 12;

    static void build(Writer w) {
        for (Ship s : SHIPS) {
            // Read as near(...) || (z overlap): a ship is built when the Writer reports the point
            // six blocks toward its bow within 40, or when the range cz ± LIFT overlaps
            // w.z0..w.z1.
            if (w.near(s.cx, s.cz + s.d * 6, 40) || s.cz + LIFT >= w.z0 && s.cz - LIFT <= w.z1) {
                new Builder(w, s).build();
            }
        }
    }

    private static final class Builder {

        final Writer w;
        final Ship s;
        Builder(Writer w, Ship s) { this.w = w; this.s = s; }

        /** 在船的本地坐标下放一块：along 沿机首、across 偏舷、y 为世界高度。 */
        void set(int along, int y, int across, BlockState state) {
            // across is added to x; along is multiplied by d and added to z. Example: d = -1, cz =
            // -112, along = 10 gives z = -122.
            w.set(s.cx + across, y, s.cz + s.d * along, state);
        }

        /**
         * Positive d sends the bow toward +z, which is south in Minecraft.
         */
        Direction bow() { return s.d > 0 ? Direction.SOUTH : Direction.NORTH; }
        Direction side(int sign) { return sign > 0 ? Direction.EAST : Direction.WEST; }

        /** 船体半宽（按沿机首的位置）：中段最宽，向首尾收窄，船尾收得更缓。 */
        static int hw(int along) {
            // The bow half uses 11 and the stern half 12.5 as the length, so the stern narrows
            // more slowly. Math.round(3.5) rounds up to 4 at midships, al = 10 gives 1 and al =
            // -11 gives 2, the transom's half-width.
            double u = along >= 0 ? along / 11.0 : along / 12.5;
            return (int) Math.round(3.5 * Math.sqrt(Math.max(0, 1 - u * u)));
        }

        /** 船体在甲板之下的层数：中段最深，向首尾变浅。 */
        static int depth(int along) {
            int a = Math.abs(along);
            // 3 layers for |along| up to 5, 2 for 6–8, and 1 from 9 outward.
            return a < 6 ? 3 : (a < 9 ? 2 : 1);
        }

        double env(double u, double v, double t) {
            // A sum of squared normalised offsets; any value up to 1 lies inside the envelope
            // ellipsoid with semi-axes A, B, C.
            return (u / A) * (u / A) + (v / B) * (v / B) + (t / C) * (t / C);
        }

        void build() {
            hull();
            cabin();
            engines();
            envelope();
            rigging();
            tethers();
        }

        // ---- 船体

        /** 逐截面铺出甲板与舷侧，再加舷窗、舷内灯、龙骨、护栏与船底悬灯。 */
        void hull() {
            int deck = s.y;
            // Sections run from the stern transom at -11 to 10; the lightning rod at 11 is placed
            // later, past the last section.
            for (int al = -11; al <= 10; al++) {
                int hw = hw(al);
                int depth = depth(al);
                // ac = 0 is the deck at s.y, and each higher ac is one block lower.
                for (int ac = 0; ac <= depth; ac++) {
                    // Layers 0 and 1 keep the full half-width and each deeper layer loses one: at
                    // al = 0 (hw 4, depth 3) that is ±4, ±4, ±3, ±2.
                    int belly = hw - Math.max(0, ac - 1); // 舭部内收
                    for (int a = -belly; a <= belly; a++) {
                        // The whole -11 section counts as shell, so the stern is a closed wall.
                        boolean shell = Math.abs(a) == belly || al == -11;
                        BlockState state;
                        if (ac == 0) {
                            state = shell ? Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState()
                                    : Blocks.SPRUCE_PLANKS.defaultBlockState(); // 甲板（云杉板，铜包边）
                        } else if (shell && ac == 1 && Math.floorMod(al, 3) == 0 && Math.abs(al) < 9) {
                            // 每三格一扇舷窗
                            state = Blocks.STAINED_GLASS.orange().defaultBlockState();
                        } else if (shell && ac == 1 && Math.abs(a) < belly) {
                            // Reached only by the transom's inner blocks at ac = 1, which are
                            // shell without being at the edge.
                            state = Blocks.DARK_OAK_PLANKS.defaultBlockState();
                        } else if (!shell && ac == 1 && Math.abs(a) == belly - 1 && Math.floorMod(al, 3) == 0) {
                            // 舷内灯
                            state = Blocks.SHROOMLIGHT.defaultBlockState();
                        } else if (ac == depth && shell) {
                            // 最底层外缘为铜
                            state = Blocks.CUT_COPPER.waxed().exposed().defaultBlockState();
                        } else {
                            // Everything not picked above, including the hull's inside, is solid
                            // dark oak.
                            state = Blocks.DARK_OAK_PLANKS.defaultBlockState();
                        }
                        set(al, deck - ac, a, state);
                    }
                }
                // 船底龙骨
                if (Math.abs(al) < 9) {
                    set(al, deck - depth - 1, 0, SteamBuild.log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Z));
                }
                // 舷栏
                for (int a : new int[]{-hw, hw}) {
                    // Side rails skip the stern section, which gets the crosswise rail with fence
                    // axis X below.
                    if (al != -11) {
                        set(al, deck + 1, a, hw == 0 ? SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y)
                                : SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Z));
                    }
                }
                // 船底悬灯
                if (al == -6 || al == 0 || al == 6) {
                    set(al, deck - depth - 2, 0, SteamBuild.lantern(true));
                }
            }
            // 船尾横栏
            for (int ac = -hw(-11); ac <= hw(-11); ac++) {
                set(-11, deck + 1, ac, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.X));
            }
            // 船尾导风口
            set(-10, deck + 1, 0, SteamBuild.vent());
            // 船首立杆与铜灯，船头引雷针
            set(10, deck + 1, 0, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
            set(10, deck + 2, 0, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
            set(11, deck, 0, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState()
                    .setValue(LightningRodBlock.FACING, bow()));
        }

        // ---- 船舱

        void cabin() {
            int deck = s.y;
            // The cabin spans sections -8 to -3 and across -2 to 2; x0 is its stern wall and x1
            // its bow wall.
            int x0 = -8, x1 = -3;
            for (int al = x0; al <= x1; al++) {
                for (int a = -2; a <= 2; a++) {
                    // 四面为墙，转角立柱，中层开窗
                    boolean wall = Math.abs(a) == 2 || al == x0 || al == x1;
                    // Three wall layers above the deck; cells that are not wall get AIR, which
                    // hollows the inside.
                    for (int y = deck + 1; y <= deck + 3; y++) {
                        BlockState st = SteamBuild.AIR;
                        if (wall) {
                            boolean corner = Math.abs(a) == 2 && (al == x0 || al == x1);
                            // Panes only on the middle layer: side walls take axis Z, end walls
                            // take axis X. The end walls' centre column stays planks, and on the
                            // bow wall it becomes the doorway cleared after the loop.
                            st = corner ? SteamBuild.log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y)
                                    : y == deck + 2 && Math.abs(a) == 2 ? SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), Direction.Axis.Z)
                                    : y == deck + 2 && (al == x0 || al == x1) && a != 0
                                            ? SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), Direction.Axis.X)
                                    : Blocks.SPRUCE_PLANKS.defaultBlockState();
                        }
                        set(al, y, a, st);
                    }
                    set(al, deck + 4, a, wall
                            ? Blocks.CUT_COPPER.waxed().exposed().defaultBlockState() : Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                }
            }
            set(x1, deck + 1, 0, SteamBuild.AIR);
            set(x1, deck + 2, 0, SteamBuild.AIR); // 前口
            set(x0 + 3, deck + 3, 0, SteamBuild.light(14));
            set(x0 + 1, deck + 1, 1, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
            set(x0 + 1, deck + 1, -1, Blocks.BARREL.defaultBlockState());
            // 舱前立杆与齿轮
            set(-2, deck + 1, 0, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
            set(-2, deck + 2, 0, SteamBuild.gear(bow()));
        }

        // ---- 引擎

        /** 两舷各一台引擎：铜机身、尾部齿轮、顶上导风口、前端引雷针。 */
        void engines() {
            int deck = s.y;
            for (int sgn : new int[]{-1, 1}) {
                // hw(0) is 4, so the engine bodies sit at across ±5, right outside the widest
                // section, and their outer parts at ±6.
                int ac = sgn * (hw(0) + 1); // 贴在船体最宽处之外
                // Four sections from al -2 to 1: the outer column has a grate at the aft end, and
                // its top layer ends in a slab at the front.
                for (int al = -2; al <= 1; al++) {
                    set(al, deck - 1, ac, Blocks.COPPER_BLOCK.waxed().unaffected().defaultBlockState());
                    set(al, deck - 1, ac + sgn, al == -2 ? Blocks.COPPER_GRATE.waxed().unaffected().defaultBlockState() : Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                    set(al, deck, ac + sgn, al == 1 ? SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false) : Blocks.CUT_COPPER.waxed().exposed().defaultBlockState());
                }
                set(-3, deck - 1, ac + sgn, SteamBuild.gear(bow().getOpposite())); // 桨盘
                set(0, deck + 1, ac + sgn, SteamBuild.vent());
                set(2, deck - 1, ac + sgn, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState()
                        .setValue(LightningRodBlock.FACING, bow())); // 舷侧引雷针
            }
        }

        // ---- 帆包

        /** 椭球形帆包外壳：每六格一道铜肋，t=0 为色带，顶部 v=0 为铜脊；尾部加鳍、尾针与齿轮。 */
        void envelope() {
            int centre = s.y + LIFT;
            // The bounds cover the semi-axes 15, 6.5 and 6 with room to spare; env drops every
            // point outside.
            for (int u = -16; u <= 16; u++) {
                for (int v = -7; v <= 7; v++) {
                    for (int t = -7; t <= 7; t++) {
                        if (env(u, v, t) > 1.0) continue;
                        // 只保留内椭球之外的外壳
                        if ((u / 13.7) * (u / 13.7) + (v / 5.2) * (v / 5.2) + (t / 4.7) * (t / 4.7) <= 1.0) continue;
                        // t is vertical and v crosswise, as set receives centre + t as y. Ribs at
                        // u = -15, -9, -3, 3, 9, 15 (u mod 6 = 3) take priority over both the band
                        // and the ridge.
                        BlockState state = s.skin.defaultBlockState();
                        if (Math.floorMod(u, 6) == 3) state = Blocks.CUT_COPPER.waxed().exposed().defaultBlockState(); // 伞梁
                        else if (t == 0) state = s.band.defaultBlockState(); // 色带
                        else if (v == 0 && t > 0) state = Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();   // 纵肋
                        set(u, centre + t, v, state);
                    }
                }
            }
            // 帆包内部光源
            set(0, centre, 0, SteamBuild.light(12));
            // 尾鳍：上下竖鳍与左右横鳍，只放在帆包之外的部分
            for (int u = -18; u <= -10; u++) {
                // Integer division widens the fins toward the tail: u = -10 gives span 3, u = -18
                // gives 7.
                int span = 3 + (-10 - u) / 2;
                // Only cells with env > 1 are placed, so the fin starts where the envelope ends.
                // At u = -10, 0.44 + t²/36 first passes 1 at t = 5, so the upper fin runs t = 5 to
                // 9 and the lower one t = 5 to 7.
                for (int t = 1; t <= 6 + span; t++) {
                    if (env(u, 0, t) > 1.0) set(u, centre + t, 0, fin(u, t));
                    if (env(u, 0, -t) > 1.0 && t <= 6 + span - 2) set(u, centre - t, 0, fin(u, t));
                }
                // Crosswise fins on both sides at the equator, reaching 6 + span across.
                for (int v = 1; v <= 6 + span; v++) {
                    for (int sgn : new int[]{-1, 1}) {
                        if (env(u, sgn * v, 0) > 1.0) set(u, centre, sgn * v, fin(u, v));
                    }
                }
            }
            // 尾针
            for (int u = -16; u >= -19; u--) {
                set(u, centre, 0, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState()
                        .setValue(LightningRodBlock.FACING, bow().getOpposite()));
            }
            // The envelope's last block on the axis is at u = -15; the rods fill -16 to -19 and
            // the gear closes the line at -20.
            int tip = -20;
            set(tip, centre, 0, SteamBuild.gear(bow().getOpposite())); // 尾部齿轮
            set(tip, centre + 1, 0, SteamBuild.AIR);
            // At u = 10, v = ±4, t = 0 the point lies inside the outer ellipsoid (0.44 + 0.38 ≈
            // 0.82) but outside the inner one, so each bulb stands in a block of the band.
            for (int sgn : new int[]{-1, 1}) set(10, centre, sgn * 4, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().unaffected())); // 帆包两侧铜灯
        }

        /** 尾鳍材质：最末一列与每四格一道为铜，其余为云杉板。 */
        static BlockState fin(int u, int t) {
            // Called only with positive t or v; u = -18 is the outermost fin column, and t % 4 ==
            // 0 gives copper at 4, 8 and 12.
            return u != -18 && t % 4 != 0 ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                    : Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();
        }

        /** 三处站位、两舷各一，从甲板之上拉铁链到帆包下缘。 */
        void rigging() {
            int deck = s.y;
            int centre = deck + LIFT;
            // Stations sit on the deck edge at across ±hw(al), where deck + 1 holds the rail
            // fence, so each chain starts at deck + 2.
            for (int al : new int[]{-9, -1, 7}) {
                int hw = hw(al);
                for (int sgn : new int[]{-1, 1}) {
                    int ac = sgn * hw;
                    // Solves env = 1 for the envelope's underside here: al = -1, ac = 3 gives 6 ×
                    // √(1 − 0.0044 − 0.213) ≈ 5.31, floored to 5, so bottom = deck + 7 and the
                    // chain fills deck + 2 to deck + 6.
                    int bottom = centre - (int) Math.floor(C * Math.sqrt(Math.max(0, 1 - al / A * (al / A)
                            - ac / B * (ac / B))));
                    for (int y = deck + 2; y < bottom; y++) {
                        set(al, y, ac, SteamBuild.chain(Direction.Axis.Y));
                    }
                }
            }
        }

        /** 由甲板高度反推所在台地层。 */
        int terraceOf() { return (s.y - 14 - 48) / 16; }

        /** 两舷各拉一道下垂的铁链到台地边的木柱；柱顶铜块与铜灯，柱旁挂灯笼与栅栏。 */
        void tethers() {
            // Gives back n only when SteamLayout.terraceY(n) equals 48 + 16n, undoing the + 14
            // deck offset used in SHIPS.
            int ter = terraceOf();
            int tx = SteamLayout.terraceStart(ter);
            int wy = s.y + 1;                       // 登船口高
            for (int al : new int[]{-6, 6}) {
                // The chain and the post for this station lie in this one world z plane.
                int wz = s.cz + s.d * al;
                for (int sgn : new int[]{-1, 1}) {
                    // One block outside the hull edge: hw(±6) + 1 = 4 from the ship centre.
                    int sx = s.cx + sgn * (hw(al) + 1);
                    // Mirrored about world x = 0, not about the ship centre, so the two posts
                    // stand at ±tx.
                    int endX = sgn * tx;
                    int len = Math.abs(endX - sx);
                    // Each step moves sgn outward, so the chain ends at endX only when endX lies
                    // past sx on that side.
                    for (int i = 0; i <= len; i++) {
                        int x = sx + sgn * i;
                        // The sag is 0 at both ends and 4 at the middle: i = len/2 gives sin(π/2)
                        // = 1, so y = wy − 4. When len = 0 the ratio is NaN, Math.round returns 0,
                        // and the single link stays at wy.
                        int y = wy - (int) Math.round(4 * Math.sin(Math.PI * ((double) i / len))); // 下垂弧
                        // Written with w.set because x here is in world coordinates, not
                        // ship-local ones.
                        w.set(x, y, wz, SteamBuild.chain(Direction.Axis.X));
                    }
                    // The post runs from one above the terrace height up to wy − 1, under its cap.
                    for (int y = SteamLayout.terraceY(ter) + 1; y < wy; y++) {
                        w.set(endX, y, wz, SteamBuild.log(Blocks.DARK_OAK_LOG, Direction.Axis.Y));
                    }
                    // The cap sits at wy, the height of the chain's last link at i = len, in the
                    // same cell.
                    w.set(endX, wy, wz, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
                    w.set(endX, wy + 1, wz, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
                    // One block back toward the ship: the lantern at wy − 2 with the fence
                    // directly above it.
                    w.set(endX - sgn, wy - 2, wz, SteamBuild.lantern(true));
                    w.set(endX - sgn, wy - 1, wz, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.X));
                }
            }
        }
    }
}
