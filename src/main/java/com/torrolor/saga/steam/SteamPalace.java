/*
 * Builds one four-storey palace through a Writer by running six passes in a fixed order, where
 * later passes overwrite blocks that earlier ones placed, such as the arcade hollowing the
 * ground-floor front wall that the shell laid. All placement goes through a grid where a runs
 * along the façade from the origin, i runs into the building away from face, and negative i lies
 * in front on the street. One constructor call picks a material Style and fixes origin, base
 * height and orientation for the whole build.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

/** 蒸汽宫：21×14 四层宫殿，拱廊、阳台、坡屋顶与中央钟亭。 */
final class SteamPalace {
    /**
     * W and D are the footprint along and into the building; NF storeys of SH rows each, where the
     * fifth row of each storey (half == 4) becomes a floor or trim band.
     */
    static final int W = 21, D = 14, NF = 4, SH = 5;
    private record Style(BlockState wall, BlockState pier, BlockState base, BlockState trim,
                          Block roofStairs, BlockState roof, Block banner) {}

    /**
     * Chosen by floorMod of the style argument, so any int is accepted: -1 selects the last entry.
     */
    private static final Style[] STYLES = {
        new Style(Blocks.BRICKS.defaultBlockState(), Blocks.CHISELED_TUFF_BRICKS.defaultBlockState(),
            Blocks.POLISHED_TUFF.defaultBlockState(),
            Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState(),
            Blocks.CUT_COPPER_STAIRS.waxed().oxidized(),
            Blocks.CUT_COPPER.waxed().oxidized().defaultBlockState(), Blocks.WALL_BANNER.orange()),
        new Style(Blocks.CALCITE.defaultBlockState(), Blocks.TUFF_BRICKS.defaultBlockState(),
            Blocks.POLISHED_TUFF.defaultBlockState(),
            Blocks.CUT_COPPER.waxed().exposed().defaultBlockState(),
            Blocks.CUT_COPPER_STAIRS.waxed().weathered(),
            Blocks.CUT_COPPER.waxed().weathered().defaultBlockState(), Blocks.WALL_BANNER.red()),
        new Style(Blocks.POLISHED_GRANITE.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
            Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
            Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState(), Blocks.DEEPSLATE_TILE_STAIRS,
            Blocks.DEEPSLATE_TILES.defaultBlockState(), Blocks.WALL_BANNER.brown()),
        new Style(Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState(),
            Blocks.CHISELED_TUFF_BRICKS.defaultBlockState(), Blocks.TUFF_BRICKS.defaultBlockState(),
            Blocks.POLISHED_TUFF.defaultBlockState(), Blocks.CUT_COPPER_STAIRS.waxed().oxidized(),
            Blocks.CUT_COPPER.waxed().oxidized().defaultBlockState(), Blocks.WALL_BANNER.yellow())
    };

    private final Writer w;
    private final int ox, oz, y0, top;
    private final Direction face, along, in;
    private final Style st;

    /**
     * y0 is the first row above ground and top = y0 + 19 is the last wall row. along is face
     * rotated counter-clockwise and in is opposite face, so i grows away from the street.
     */
    private SteamPalace(Writer w, int ox, int ground, int oz, Direction face, int style) {
        this.w = w; this.ox = ox; this.oz = oz; this.y0 = ground + 1;
        this.top = y0 + NF * SH - 1;
        this.face = face; this.in = face.getOpposite(); this.along = face.getCounterClockWise();
        this.st = STYLES[Math.floorMod(style, STYLES.length)];
    }

    static void build(Writer w, int ox, int ground, int oz, Direction face, int style) {
        new SteamPalace(w, ox, ground, oz, face, style).build();
    }
    /**
     * World position is the origin plus the along step times a plus the in step times i; y passes
     * through unchanged.
     */
    private void set(int a, int y, int i, BlockState s) {
        w.set(ox + along.getStepX() * a + in.getStepX() * i, y, oz + along.getStepZ() * a + in.getStepZ() * i, s);
    }
    private Direction.Axis frontAxis() { return along.getAxis(); }
    /** 立面每四格一墩。 */
    private static boolean pier(int a) { return a % 4 == 0; }

    private void build() {
        shell(); arcade(); windows(); cornice(); roof(); dressing();
    }

    /**
     * Every column gets a foundation block at y0 - 1. Interior cells are air except the top row of
     * storeys 0 to 2, which becomes dark oak planks as the floor above; the last storey's top row
     * stays open until the cornice at top + 1 closes it. Wall cells use base on the ground storey
     * and wall above, pier at the four corners, and trim on every fifth row, which overrides both.
     */
    private void shell() {
        for (int a = 0; a < W; a++) {
            for (int i = 0; i < D; i++) {
                boolean sideWall = a == 0 || a == W - 1, deep = i == 0 || i == D - 1;
                set(a, y0 - 1, i, st.base);
                for (int y = y0; y <= top; y++) {
                    int floor = (y - y0) / SH, half = (y - y0) % SH;
                    if (!sideWall && !deep) {
                        set(a, y, i, half == 4 && floor < NF - 1
                            ? Blocks.DARK_OAK_PLANKS.defaultBlockState() : SteamBuild.AIR);
                        continue;
                    }
                    BlockState s = floor == 0 ? st.base : st.wall;
                    if (sideWall && deep) s = st.pier;
                    if (half == 4) s = st.trim;
                    set(a, y, i, s);
                }
            }
        }
        // 每层内部补光。
        for (int floor = 0; floor < NF; floor++)
            for (int a = 4; a < W - 2; a += 6)
                set(a, y0 + floor * SH + 3, D / 2, SteamBuild.light(14));
    }

    /** 底层拱廊：墩格为实心墩，其余格为拱洞，内壁开门窗。 */
    private void arcade() {
        // d0 is the front wall row. Pier columns (a = 0, 4, ..., 20) get a solid pier, a pilaster
        // at d0 - 1 with base at row 0 and trim at row 3, and inner wall at d0 + 2. Other columns
        // open d0 and d0 + 1 into a gallery, put upside-down stairs on row 3 at a % 4 of 1 and 3,
        // facing opposite ways to shape an arch over each bay centre, and glaze the inner wall at
        // the centre (a % 4 == 2) on rows 1-2.
        int d0 = 0;
        for (int a = 0; a < W; a++) {
            for (int row = 0; row < SH - 1; row++) {
                int y = y0 + row;
                if (pier(a)) {
                    set(a, y, d0, st.pier);
                    set(a, y, d0 - 1, row == 0 ? st.base : row == SH - 2 ? st.trim : st.pier);
                    set(a, y, d0 + 2, st.base); // 内壁一格
                } else {
                    set(a, y, d0, row == SH - 2 && a % 4 != 2
                        ? SteamBuild.stair(stairOf(st.base), a % 4 == 1 ? along.getOpposite() : along, true) : SteamBuild.AIR);
                    set(a, y, d0 + 1, SteamBuild.AIR); // 廊深
                    set(a, y, d0 + 2, (row == 1 || row == 2) && a % 4 == 2
                        ? SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), frontAxis()) : st.base); // 内壁一格
                }
            }
            // Gallery floor under open columns becomes polished tuff at depth 0 and 1; pier
            // columns keep the shell's base block.
            if (!pier(a)) {
                set(a, y0 - 1, d0, Blocks.POLISHED_TUFF.defaultBlockState());
                set(a, y0 - 1, d0 + 1, Blocks.POLISHED_TUFF.defaultBlockState());
            }
        }
        // 楼下左/中/右三门。
        for (int a : new int[] {W / 2, 2, W - 3})
            SteamBuild.door(w, wx(a, 2), y0, wz(a, 2), Blocks.DARK_OAK_DOOR, face);
        // 长明灯：每开间。
        for (int n = 0; n < W / 4; n++)
            set(n * 4 + 2, y0 + 2, d0, SteamBuild.lantern(true));
        // The doors at a = 10, 2 and 18 are bay centres, so they take the place of those
        // inner-wall panes. This step row is one block wider than the façade at each end, two
        // blocks forward and level with the foundation.
        for (int a = -1; a <= W; a++) // 入口台阶
            set(a, y0 - 1, d0 - 2, SteamBuild.stair(stairOf(st.base), in, false));
    }

    /** 格坐标换世界 X/Z。 */
    private int wx(int a, int i) { return ox + along.getStepX() * a + in.getStepX() * i; }
    /**
     * Same mapping as set, for helpers such as SteamBuild.door that take world coordinates.
     */
    private int wz(int a, int i) { return oz + along.getStepZ() * a + in.getStepZ() * i; }
    /**
     * Every base in STYLES is one of the three blocks listed; any other block falls back to
     * polished tuff stairs.
     */
    private static Block stairOf(BlockState s) {
        Block block = s.getBlock();
        if (block == Blocks.POLISHED_TUFF) return Blocks.POLISHED_TUFF_STAIRS;
        if (block == Blocks.TUFF_BRICKS) return Blocks.TUFF_BRICK_STAIRS;
        if (block == Blocks.DEEPSLATE_BRICKS) return Blocks.DEEPSLATE_BRICK_STAIRS;
        return Blocks.POLISHED_TUFF_STAIRS;
    }

    /** 立面窗与腰线。 */
    private void windows() {
        // Covers storeys 1 to 3 only, since the ground storey is the arcade. The local y0 shadows
        // the field and is the current storey's first row.
        for (int floor = 1; floor < NF; floor++) {
            int y0 = this.y0 + floor * SH;
            for (int a = 0; a < W; a++) {
                if (pier(a)) {
                    // Pilasters at i = -1 on rows 0-3 continue the arcade piers upward.
                    for (int row = 0; row < SH - 1; row++) set(a, y0 + row, -1, st.pier);
                    continue;
                }
                int cell = a % 4;
                for (int row = 0; row <= SH - 2; row++) {
                    // Storey 1 glazes rows 0-2 across each bay plus row 3 at the bay centre,
                    // giving a taller window; upper storeys glaze rows 1-2 plus row 3 at the
                    // centre.
                    boolean pane = floor == 1 ? row <= 2 || cell == 2
                        : (row >= 1 && row <= 2) || (row == 3 && cell == 2);
                    if (pane) set(a, y0 + row, 0, SteamBuild.pane(
                        floor == 1 ? Blocks.STAINED_GLASS_PANE.orange() : Blocks.STAINED_GLASS_PANE.yellow(), frontAxis()));
                }
                // On storeys 2 and 3 a top slab sits one block forward at the storey's first row.
                if (floor > 1) set(a, y0, -1, SteamBuild.slab(Blocks.POLISHED_TUFF_SLAB, true)); // 层间披水带
            }
            if (floor == 1) {
                // 窗顶山花。
                for (int n = 0; n < W / 4; n++) {
                    // Pediments centre on a + 1 = 2, 6, 10, 14, 18, the bay centres, in storey 1's
                    // trim row one block forward.
                    int a = n * 4 + 1;
                    set(a, y0 + 4, -1, SteamBuild.stair(stairOf(st.base), along, false));
                    set(a + 1, y0 + 4, -1, st.trim);
                    set(a + 2, y0 + 4, -1, SteamBuild.stair(stairOf(st.base), along.getOpposite(), false));
                    set(a + 1, y0 + 5, -1, SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false));
                }
            }
        }
        // 二层阳台：楼板、栏墙与托檐。
        int dy = y0 + SH;
        // dy is storey 1's first row, so the deck at dy - 1 sits level with the ground storey's
        // trim row, spanning a 3..17 and three blocks forward; a wall parapet stands at i = -3
        // with upside-down stairs one row lower as brackets.
        for (int a = 3; a <= W - 4; a++) {
            for (int i = -3; i <= -1; i++) // 墩所在格一并铺设
                set(a, dy - 1, i, SteamBuild.slab(Blocks.POLISHED_TUFF_SLAB, true));
            set(a, dy, -3, Blocks.TUFF_BRICK_WALL.defaultBlockState());
            set(a, dy - 2, -3, SteamBuild.stair(stairOf(st.base), in, true));
        }
        // Parapets at a = 3 and W - 4 close both ends of the balcony between the front parapet and
        // the façade.
        for (int i = -3; i <= -2; i++) {
            set(3, dy, i, Blocks.TUFF_BRICK_WALL.defaultBlockState());
            set(W - 4, dy, i, Blocks.TUFF_BRICK_WALL.defaultBlockState());
        }
        // Placed after the storey 1 panes, so the door replaces the centre-bay glazing.
        SteamBuild.door(w, wx(W / 2, 0), dy, wz(W / 2, 0), Blocks.DARK_OAK_DOOR, face); // 阳台门
        // 阳台两端挂灯。
        set(4, dy + 1, -3, SteamBuild.lantern(false));
        set(W - 5, dy + 1, -3, SteamBuild.lantern(false));
        // 山墙窗。
        for (int floor = 0; floor < NF; floor++) {
            // Side walls a = 0 and W - 1 get panes at i = 4, 7 and 10 on rows 1-2 of every storey,
            // ground storey included.
            int ly = y0 + floor * SH;
            for (int i = 4; i < D - 1; i += 3)
                for (int y = 1; y <= 2; y++) {
                    set(0, ly + y, i, SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), in.getAxis()));
                    set(W - 1, ly + y, i, SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), in.getAxis()));
                }
        }
    }
    /**
     * One ring of upside-down stairs one block beyond the footprint, each facing the wall it
     * overhangs, then a full trim layer over the footprint that also caps the top storey.
     */
    private void cornice() {
        int y = top + 1;
        for (int a = -1; a <= W; a++) {
            set(a, y, -1, SteamBuild.stair(stairOf(st.base), in, true));
            set(a, y, D, SteamBuild.stair(stairOf(st.base), face, true));
        }
        for (int i = 0; i < D; i++) {
            set(-1, y, i, SteamBuild.stair(stairOf(st.base), along, true));
            set(W, y, i, SteamBuild.stair(stairOf(st.base), along.getOpposite(), true));
        }
        for (int a = 0; a < W; a++)
            for (int i = 0; i < D; i++) set(a, y, i, st.trim);
    }
    /** 三层收分坡屋顶、老虎窗、顶平台与中央钟亭。 */
    private void roof() {
        // Three rings, each two rows tall and one block smaller on every side than the one below:
        // the lower row is solid roof, the upper row is inward-facing stairs with solid corners,
        // and cells inside a ring are cleared, so the roof is hollow. With eave = top + 2 the
        // rings fill eave..eave + 5, and layer 2 spans a 2..18, i 2..11.
        int eave = top + 2;
        for (int layer = 0; layer < 3; layer++) {
            int lo = layer, hi = W - 1 - layer, lz = layer, hz = D - 1 - layer;
            for (int sub = 0; sub < 2; sub++) {
                int y = eave + layer * 2 + sub;
                for (int a = lo; a <= hi; a++) {
                    for (int i = lz; i <= hz; i++) {
                        if (!(a == lo || a == hi || i == lz || i == hz)) { set(a, y, i, SteamBuild.AIR); continue; }
                        if (sub == 1) { // 四角用实心块，其余边用台阶。
                            // Front and back rows are tested first, so a side stair is only chosen
                            // away from them; corners get solid roof regardless.
                            Direction slope = i == lz ? in : i == hz ? face : a == lo ? along : along.getOpposite();
                            boolean corner = (a == lo || a == hi) && (i == lz || i == hz);
                            set(a, y, i, corner ? st.roof : SteamBuild.stair(st.roofStairs, slope, false));
                        } else {
                            set(a, y, i, st.roof);
                        }
                    }
                }
            }
        }
        // 顶层平台。
        int dome = eave + 6;
        // The platform at eave + 6 covers a 3..17, i 3..10, exactly the opening inside the top
        // ring.
        for (int a = 3; a <= W - 4; a++)
            for (int i = 3; i <= D - 4; i++)
                set(a, dome, i, SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false));
        // 檐口老虎窗。
        for (int n = 0; n < W / 4; n++) {
            // Dormers at a = 2, 6, 10, 14, 18 turn the lowest front ring cell into a pane and the
            // stair above it into trim, add a small stair gable one block forward, and light the
            // hollow just behind.
            int a = n * 4 + 2;
            set(a, eave, 0, SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), frontAxis()));
            set(a, eave + 1, 0, st.trim);
            set(a - 1, eave + 1, -1, SteamBuild.stair(st.roofStairs, along, false));
            set(a, eave + 2, -1, SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false));
            set(a + 1, eave + 1, -1, SteamBuild.stair(st.roofStairs, along.getOpposite(), false));
            set(a, eave + 1, -1, st.roof);
            set(a, eave, 1, SteamBuild.light(12));
        }
        // a0, i0 = 10, 7 is the footprint centre; four log posts stand diagonally around it for
        // three rows above the platform.
        int a0 = W / 2, i0 = D / 2;
        for (int da = -1; da <= 1; da += 2)
            for (int di = -1; di <= 1; di += 2) {
                for (int y = dome + 1; y <= dome + 3; y++)
                    set(a0 + da, y, i0 + di, SteamBuild.log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y));
            }
        // A 5 by 5 cap at dome + 4 with inward stairs on the rim and solid roof in the middle.
        for (int da = -2; da <= 2; da++)
            for (int di = -2; di <= 2; di++) {
                set(a0 + da, dome + 4, i0 + di, (Math.abs(da) == 2 || Math.abs(di) == 2) ? SteamBuild.stair(st.roofStairs,
                    Math.abs(di) == 2 ? (di < 0 ? in : face) : (da < 0 ? along : along.getOpposite()), false) : st.roof);
            }
        // A 3 by 3 at dome + 5 with slabs at the four diagonal corners, under a lightning rod at
        // the centre.
        for (int da = -1; da <= 1; da++)
            for (int di = -1; di <= 1; di++)
                set(a0 + da, dome + 5, i0 + di, (Math.abs(da) + Math.abs(di) == 2)
                    ? SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().oxidized(), false) : st.roof);
        set(a0, dome + 6, i0, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        set(a0, dome + 2, i0, Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState()); // 钟亭光源
        set(a0, dome + 2, i0 - 1, SteamBuild.gear(face)); // 齿轮钟面
    }
    /**
     * Banners at a = 4, 8, 12, 16 hang two blocks forward on row 3 of storey 2, facing the street;
     * lamp posts stand at a = -2 and W + 1, just past the ends of the entrance steps in the same
     * row.
     */
    private void dressing() {
        // 朝街挂旗。
        for (int a = 4; a < W - 1; a += 4) {
            BlockState banner = st.banner.defaultBlockState().setValue(WallBannerBlock.FACING, face);
            set(a, y0 + SH * 2 + 3, -2, banner);
        }
        // 两侧灯柱。
        for (int a : new int[] {-2, W + 1}) {
            set(a, y0, -2, Blocks.TUFF_BRICK_WALL.defaultBlockState());
            set(a, y0 + 1, -2, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
            set(a, y0 + 2, -2, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
            set(a, y0 + 3, -2, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
        }
    }
}
