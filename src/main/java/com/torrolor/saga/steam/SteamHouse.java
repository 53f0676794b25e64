/*
 * Builds one seeded townhouse on a street lot by writing blocks through a Writer. The constructor
 * hashes the lot into a seed and draws the size, floor count, style, roof and option flags from
 * it. build() then runs the stages in a fixed order: shell walls with cleared interior, floor
 * slabs and fixtures, roof, optional turret, street frontage, optional chimney, and finally the
 * side downpipe. Every stage uses local coordinates: z runs along the street (0..W-1), x is depth
 * from the front wall (0..D-1, negative means out on the street), and y is absolute; set() maps
 * these to world positions.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 街边住宅：按地块种子决定宽深、层数、外墙风格、屋顶与塔楼/露台/店面/烟囱等附加件。
 */
final class SteamHouse {
    private SteamHouse(Writer writer, SteamLayout.Lot lot) {
        this.w = writer;
        // The seed mixes the lot's k, t and side values, so neighbouring lots on opposite sides of
        // the street get different houses.
        this.seed = Writer.hash(lot.k() * 7L + lot.t(), lot.side(), 911L);
        double r1 = SteamBuild.unit(seed, 1L, 1L);
        double r2 = SteamBuild.unit(seed, 2L, 1L);
        double r3 = SteamBuild.unit(seed, 3L, 1L);
        double r4 = SteamBuild.unit(seed, 4L, 1L);
        this.s = lot.side();
        // (int)(r1 * 2) is 0 or 1, so W is 11 when r1 < 0.5 and 13 otherwise; both are odd, which
        // gives a single centre column c for the door, ridge and dormer.
        this.W = 11 + (int) (r1 * 2) * 2;          // 11,13
        this.D = 9 + (int) (r2 * 3);               // 9..11
        // Centres the house in a 15-block span that starts at z0: W=11 gives an offset of 2 and
        // W=13 an offset of 1.
        this.zs = lot.z0() + (15 - W) / 2;
        // Only D=9 satisfies 11 - D > 1, so the shallowest house moves its front wall one block
        // inward along s; D=10 and D=11 keep it at frontX.
        this.fx = lot.frontX() + s * (11 - D > 1 ? 1 : 0);
        // r3 below 0.3 gives 2 floors, 0.3 to 0.75 gives 3, and the rest give 4.
        int floors = r3 < 0.3 ? 2 : r3 < 0.75 ? 3 : 4;
        // 少数地块加高到 5–6 层
        if (lot.t() <= 2 && SteamBuild.unit(seed, 22L, 1L) < 0.2) {
            // This branch is reached only when t <= 2 and a separate draw falls below 0.2; it then
            // splits evenly between 5 and 6 floors.
            floors = SteamBuild.unit(seed, 23L, 1L) < 0.5 ? 5 : 6;
        }
        this.F = floors;
        this.y0 = lot.y() + 1;
        // top is the highest wall row: for F=3, top = y0 + 14, and the roof starts at top + 1.
        this.top = y0 + F * SH - 1;
        // c is 5 for W=11 and 6 for W=13, exactly the middle column.
        this.c = (W - 1) / 2;
        // (int)(r4 * 4) is in 0..3, and each index maps to one of the four styles.
        this.style = Style.values()[(int) (r4 * 4)];
        // ROOFS holds six entries and the oxidized copper pair appears twice, so it is picked
        // about one time in three.
        this.roof = ROOFS[(int) (SteamBuild.unit(seed, 5L, 1L) * ROOFS.length)];
        this.gableFront = SteamBuild.unit(seed, 6L, 1L) < 0.65;
        // The turret needs F >= 3, because its body reaches five rows below top and must stay
        // above the lower stories.
        this.turret = SteamBuild.unit(seed, 7L, 1L) < 0.28 && F >= 3;
        this.turretLeft = SteamBuild.unit(seed, 8L, 1L) < 0.5;
        this.balcony = SteamBuild.unit(seed, 9L, 1L) < 0.5;
        this.shop = SteamBuild.unit(seed, 10L, 1L) < 0.3;
        this.chimney = SteamBuild.unit(seed, 11L, 1L) < 0.8;
        double r5 = SteamBuild.unit(seed, 12L, 1L);
        // The style chooses the corner/band frame, the upper-wall infill, the ground-floor base,
        // the trim used for lintels and ledges, and the door block.
        switch (style) {
            case TIMBER -> {
                frame = SteamBuild.log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y);
                infill = (r5 < 0.4 ? Blocks.TERRACOTTA
                        : r5 < 0.7 ? Blocks.DYED_TERRACOTTA.white()
                        : Blocks.MUD_BRICKS).defaultBlockState();
                base = Blocks.TUFF_BRICKS.defaultBlockState();
                trim = Blocks.DARK_OAK_PLANKS.defaultBlockState();
                door = Blocks.DARK_OAK_DOOR;
            }
            case PLASTER -> {
                frame = SteamBuild.log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y);
                infill = (r5 < 0.5 ? Blocks.CALCITE : Blocks.SMOOTH_SANDSTONE).defaultBlockState();
                base = Blocks.STONE_BRICKS.defaultBlockState();
                trim = Blocks.SPRUCE_PLANKS.defaultBlockState();
                door = Blocks.SPRUCE_DOOR;
            }
            case BRICK -> {
                frame = Blocks.TUFF_BRICKS.defaultBlockState();
                infill = (r5 < 0.65 ? Blocks.BRICKS : Blocks.GRANITE).defaultBlockState();
                base = Blocks.TUFF_BRICKS.defaultBlockState();
                trim = Blocks.POLISHED_TUFF.defaultBlockState();
                door = Blocks.DARK_OAK_DOOR;
            }
            default -> {
                frame = Blocks.CUT_COPPER.waxed().weathered().defaultBlockState();
                infill = (r5 < 0.5 ? Blocks.COPPER_BLOCK.waxed().exposed()
                        : Blocks.CUT_COPPER.waxed().unaffected()).defaultBlockState();
                base = Blocks.TUFF_BRICKS.defaultBlockState();
                trim = Blocks.CUT_COPPER.waxed().exposed().defaultBlockState();
                door = Blocks.COPPER_DOOR.waxed().unaffected();
            }
        }
    }

    /**
     * Each story is five rows high: row 0 is plain wall, rows 1–2 hold windows, row 3 holds the
     * lintel, and row 4 is the floor band that also carries the next floor's planks.
     */
    static final int SH = 5;

    enum Style { TIMBER, PLASTER, BRICK, COPPER }

    private record Roof(Block stairs, Block full) {}

    /**
     * turret() indexes only the first four entries, so turret cones are always copper, while the
     * main roof can also be deepslate or unweathered copper.
     */
    private static final Roof[] ROOFS = {
            new Roof(Blocks.CUT_COPPER_STAIRS.waxed().oxidized(), Blocks.CUT_COPPER.waxed().oxidized()),
            new Roof(Blocks.CUT_COPPER_STAIRS.waxed().oxidized(), Blocks.CUT_COPPER.waxed().oxidized()),
            new Roof(Blocks.CUT_COPPER_STAIRS.waxed().weathered(), Blocks.CUT_COPPER.waxed().weathered()),
            new Roof(Blocks.CUT_COPPER_STAIRS.waxed().exposed(), Blocks.CUT_COPPER.waxed().exposed()),
            new Roof(Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILES),
            new Roof(Blocks.CUT_COPPER_STAIRS.waxed().unaffected(), Blocks.CUT_COPPER.waxed().unaffected()),
    };

    private final Writer w;
    private final int fx, s, zs, W, D, F, y0, top, c;
    private final Style style;
    private final Roof roof;
    private final boolean gableFront, turret, turretLeft, balcony, shop, chimney;
    private final BlockState frame, infill, base, trim;
    private final Block door;
    private final long seed;

    static void build(Writer writer, SteamLayout.Lot lot) {
        new SteamHouse(writer, lot).build();
    }

    /** 局部 x（沿街深度，0=墙面） → 世界 x */
    private int wx(int x) { return fx + s * x; }

    /**
     * All house blocks pass through here, so z is offset by zs and x is mirrored by the street
     * side s.
     */
    private void set(int z, int y, int x, BlockState state) {
        w.set(wx(x), y, zs + z, state);
    }

    /**
     * Points from the street into the house: EAST when s is positive, WEST otherwise; out() is the
     * reverse.
     */
    private Direction in() { return s > 0 ? Direction.EAST : Direction.WEST; }
    private Direction out() { return in().getOpposite(); }

    /** 本屋是否「入夜亮灯」（约 4/5 的窗户，按坐标稳定） */
    private boolean lit(int z, int y, int x) {
        // The hash uses world coordinates and a 0.78 threshold, so a given pane keeps its lit or
        // dark state whenever the same house is rebuilt.
        return SteamBuild.unit(wx(x) * 31L + y, zs + z, 77L) < 0.78;
    }

    /** 街墙/山墙窗：亮窗为暖黄/橙彩玻，灭窗为棕色 */
    private BlockState glass(int z, int y, int x, Direction.Axis axis) {
        Block pane;
        if (lit(z, y, x)) {
            // The warm tone is drawn from local coordinates and the house seed, so yellow and
            // orange are roughly evenly split among lit panes.
            double tone = SteamBuild.unit(z, y + x, seed);
            pane = tone < 0.5 ? Blocks.STAINED_GLASS_PANE.yellow() : Blocks.STAINED_GLASS_PANE.orange();
        } else {
            pane = Blocks.STAINED_GLASS_PANE.brown();
        }
        return SteamBuild.pane(pane, axis);
    }

    // ---------------------------------------------------------------- 组装

    private void build() {
        // Order matters: walls() fills the interior with air from y0 to top, so the floors must
        // come after it, and the chimney must come after roof() so its column replaces the roof
        // stair it passes through.
        walls();
        floorsAndLights();
        roof();
        if (turret) {
            turret();
        }
        front();
        if (chimney) {
            chimney();
        }
        sides();
    }

    /** 正立面开窗的列（关于中轴对称） */
    private boolean frontWindow(int z) {
        // dz is the distance from the centre column; for W=11 (c=5) windows fall at z 2, 3, 7 and
        // 8, and W=13 adds z 1 and 11.
        int dz = Math.abs(z - c);
        if (dz == 2 || dz == 3) return true;
        return W >= 13 && dz == 5;
    }

    /** 正立面木立柱的列（关于中轴对称） */
    private boolean post(int x) {
        // For W=11 posts stand at z 1 and 9, and for W=13 at z 2 and 10, between the window pairs.
        int dz = Math.abs(x - c);
        return dz == 4 || (W >= 13 && dz == 6);
    }

    private void walls() {
        for (int z = 0; z < W; z++) {
            for (int x = 0; x < D; x++) {
                boolean ze = z == 0 || z == W - 1;
                boolean xe = x == 0 || x == D - 1;
                for (int y = y0; y <= top; y++) {
                    // Non-edge columns are cleared to air over the full height, removing terrain
                    // or earlier blocks inside the shell.
                    if (!ze && !xe) {
                        set(z, y, x, SteamBuild.AIR);
                        continue;
                    }
                    // Example: y = y0 + 7 gives f = 1 and sub = 2, a window row of the second
                    // story.
                    int f = (y - y0) / SH, sub = (y - y0) % SH;
                    boolean band = sub == SH - 1;       // 楼板带
                    boolean corner = ze && xe;
                    BlockState st;
                    if (corner) {
                        st = (style == Style.TIMBER || style == Style.PLASTER) ? frame : frame;
                    } else if (band) {
                        // Timber and plaster bands are horizontal logs laid along the wall: the Z
                        // axis on front and back walls (xe) and the X axis on side walls.
                        st = (style == Style.TIMBER || style == Style.PLASTER)
                                ? SteamBuild.log(style == Style.TIMBER ? Blocks.STRIPPED_DARK_OAK_LOG : Blocks.STRIPPED_SPRUCE_LOG,
                                        xe ? Direction.Axis.Z : Direction.Axis.X)
                                : frame;
                    } else {
                        // The ground story uses the heavier base block; upper stories use the
                        // style's infill.
                        st = f == 0 ? base : infill;
                    }
                    // 立柱
                    if (!corner && !band && f > 0
                            && (style == Style.TIMBER || style == Style.PLASTER) && xe && post(z)) {
                        // Vertical posts apply only above the ground story, on front and back
                        // walls, for the two half-timbered styles.
                        st = frame;
                    }
                    // Windows occupy story rows 1 and 2, so every window is two panes tall.
                    boolean win = sub == 1 || sub == 2;
                    if (win && !corner) {
                        // Front and back walls share the window columns, except that a shop house
                        // leaves the ground-floor front solid here and later replaces it with the
                        // shop window.
                        if (xe && frontWindow(z) && !(f == 0 && x == 0 && shop)) {
                            st = glass(z, y, x, Direction.Axis.Z);
                        }
                        // The centre column gets a window only on upper floors of the front wall,
                        // because the ground floor there holds the door.
                        if (xe && f > 0 && z == c && x == 0) {
                            st = glass(z, y, x, Direction.Axis.Z);    // 楼层中轴窗
                        }
                        // Side walls get windows at depth 3–4, and also at depth 7 when D is 11.
                        if (ze && (x == 3 || x == 4 || (D >= 11 && x == 7))) {
                            st = glass(z, y, x, Direction.Axis.X);
                        }
                    }
                    // Row 3 of each upper story puts trim above the front and back window columns
                    // and the side windows at depth 3–4.
                    if (sub == SH - 2 && !corner && f > 0
                            && ((xe && (frontWindow(z) || (z == c && x == 0)))
                            || (ze && (x == 3 || x == 4)))) {
                        st = trim;      // 窗楣
                    }
                    set(z, y, x, st);
                }
            }
        }
        // The shop front replaces ground-floor wall rows y0..y0+2 with a trim sill and yellow
        // panes.
        if (shop) {                      // 首层沿街店：大玻璃橱窗 + 木框
            for (int z = 1; z < W - 1; z++) {
                // Columns within one block of c are skipped, leaving c-1..c+1 for the door and its
                // surround.
                if (Math.abs(z - c) > 1) {
                    for (int y = y0; y <= y0 + 2; y++) {
                        set(z, y, 0, y == y0 ? trim : SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), Direction.Axis.Z));
                    }
                }
            }
            set(1, y0 + 3, 0, trim);
            set(W - 2, y0 + 3, 0, trim);
            set(2, y0, 1, Blocks.BARREL.defaultBlockState());
            set(W - 3, y0, 1, Blocks.CHEST.defaultBlockState());
        }
    }

    private void floorsAndLights() {
        for (int f = 0; f < F; f++) {
            // floorY is the band row of the story below; for f=0 it is y0-1, the ground level.
            // Planks cover only the interior x 1..D-2 and z 1..W-2.
            int floorY = y0 + f * SH - 1;
            // 内地板（x=1..D-2）：首层云杉、楼层深橡
            for (int z = 1; z < W - 1; z++) {
                for (int x = 1; x < D - 1; x++) {
                    set(z, floorY, x, f == 0 ? Blocks.SPRUCE_PLANKS.defaultBlockState() : Blocks.DARK_OAK_PLANKS.defaultBlockState());
                }
            }
            // y is the first row of story f; the light hangs two rows above it in the middle of
            // the room.
            int y = y0 + f * SH;
            set(c, y + 2, D / 2, SteamBuild.light(14));       // 室内光源
            // 室内细部：书架/木桶/工作台、烟熏炉/讲台、灯笼
            double r = SteamBuild.unit(seed, f, 21L);
            set(1, y, D - 2, (r < 0.3 ? Blocks.BOOKSHELF : r < 0.6 ? Blocks.BARREL : Blocks.CRAFTING_TABLE).defaultBlockState());
            set(W - 2, y, D - 2, (r < 0.5 ? Blocks.SMOKER : Blocks.LECTERN).defaultBlockState());
            set(W - 2, y + 1, D - 2, Blocks.LANTERN.defaultBlockState());
        }
    }

    /**
     * Gives the roof surface height used by chimney(), with the same formula as roof(): the height
     * above top grows by one per block inward from each eave.
     */
    private int roofY(int z, int x) {
        if (gableFront) {
            return top + Math.min(z + 1, W - z);
        }
        return top + Math.min(x + 1, D - x);
    }

    private void roof() {
        if (gableFront) {
            // z runs from -1 to W, so the roof overhangs the side walls by one block; x likewise
            // overhangs front and back.
            for (int z = -1; z <= W; z++) {
                // Example with W=11: z=-1 gives h=0, an eave at top level, and z=5 (=c) gives h=6,
                // the ridge.
                int h = Math.min(z + 1, W - z);
                // W is always odd, so the ridge is always the single row z == c: a full block at
                // y-1 with a slab on top.
                boolean ridge = W % 2 == 1 && z == c;
                Direction faceOut = z < c ? Direction.SOUTH : Direction.NORTH;
                for (int x = -1; x <= D; x++) {
                    int y = top + h;
                    if (ridge) {
                        set(z, y - 1, x, roof.full().defaultBlockState());
                    } else {
                        set(z, y, x, SteamBuild.stair(roof.stairs(), faceOut, false));
                    }
                    // The slab caps the ridge; deepslate roofs get a deepslate slab and every
                    // copper roof gets an unweathered copper slab.
                    if (ridge) {
                        set(z, y, x, SteamBuild.slab(roof.full() == Blocks.DEEPSLATE_TILES
                                ? Blocks.DEEPSLATE_TILE_SLAB : Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false));
                    }
                    // 前后山墙补封板到屋面
                    if ((x == 0 || x == D - 1) && z >= 0 && z < W) {
                        // Fills the triangular gable between the wall top and the roof. Example
                        // with W=11 and z=2: y = top+3, so rows top+1 and top+2 become infill.
                        for (int yy = top + 1; yy < (ridge ? y - 1 : y); yy++) {
                            set(z, yy, x, infill);
                        }
                    }
                }
            }
            // 山墙窗 + 窗楣 + 灯
            if (c >= 3) {
                set(c, top + 3, 0, glass(c, top + 3, 0, Direction.Axis.Z));
                set(c, top + 4, 0, trim);
                set(c, top + 3, 1, SteamBuild.light(12));
            }
        } else {
            // With an odd D (9 or 11) there is a ridge row at ridge0; with D=10 both x=4 and x=5
            // reach h=5 and carry stairs with no ridge cap.
            int ridge0 = (D - 1) / 2;
            for (int x = -1; x <= D; x++) {
                int h = Math.min(x + 1, D - x);
                boolean ridge = D % 2 == 1 && x == ridge0;
                Direction faceIn = x <= ridge0 ? in() : out();
                for (int z = -1; z <= W; z++) {
                    int y = top + h;
                    if (ridge) {
                        set(z, y - 1, x, roof.full().defaultBlockState());
                        set(z, y, x, SteamBuild.slab(roof.full() == Blocks.DEEPSLATE_TILES
                                ? Blocks.DEEPSLATE_TILE_SLAB : Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false));
                    } else {
                        set(z, y, x, SteamBuild.stair(roof.stairs(), faceIn, false));
                    }
                    // Side gables close the ends at z=0 and z=W-1, up to below each stair or the
                    // ridge block.
                    if ((z == 0 || z == W - 1) && x >= 0 && x < D) {
                        for (int yy = top + 1; yy < (ridge ? y - 1 : y); yy++) {
                            set(z, yy, x, infill);
                        }
                    }
                }
            }
            // 老虎窗：檐上小墙开窗 + 双坡帽 + 灯
            for (int z = c - 1; z <= c + 1; z++) {
                // The dormer sits at depth 1, where the roof stair lies at top+2, so its walls and
                // cap overwrite the roof in columns c-1..c+1.
                for (int y = top + 1; y <= top + 3; y++) {
                    set(z, y, 1, z == c && y < top + 3 ? glass(z, y, 1, Direction.Axis.Z) : infill);
                }
                set(z, top + 4, 1, z == c
                        ? roof.full().defaultBlockState()
                        : SteamBuild.stair(roof.stairs(), z < c ? Direction.SOUTH : Direction.NORTH, false));
                set(z, top + 4, 0, z == c
                        ? SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false)
                        : SteamBuild.stair(roof.stairs(), z < c ? Direction.SOUTH : Direction.NORTH, false));
            }
            set(c, top + 2, 2, SteamBuild.light(12));
        }
    }

    private void turret() {
        int h = 5;
        // The 4×4 turret sits on a front corner: z -1..2 for the left corner, W-3..W for the
        // right, and x -1..2, so it overhangs both the street and the side by one block.
        int z0 = turretLeft ? -1 : W - 3;
        int x0 = -1;
        // The body runs from top-4 up to top2 = top+7, so it reaches down into the top story and
        // rises seven rows above the wall top.
        int top2 = top + h + 2;
        for (int z = z0; z < z0 + 4; z++) {
            for (int x = x0; x < x0 + 4; x++) {
                boolean ring = z == z0 || z == z0 + 3 || x == x0 || x == x0 + 3;
                boolean post = (z == z0 || z == z0 + 3) && (x == x0 || x == x0 + 3);
                for (int y = top - h + 1; y <= top2; y++) {
                    // The hollow core is set to air, which also cuts away roof and wall blocks
                    // that fell inside the turret.
                    if (!ring) {
                        set(z, y, x, SteamBuild.AIR);
                    } else if (post) {
                        set(z, y, x, frame);
                    } else {
                        // floorMod measures rows from y0, so turret bands and windows line up with
                        // the house stories, including rows below the wall top.
                        int sub = Math.floorMod(y - y0, SH);
                        BlockState st = sub == SH - 1 ? trim : infill;
                        if (sub == 1 || sub == 2) {
                            boolean side = (z == z0 + 1 || z == z0 + 2) && (x == x0 || x == x0 + 3)
                                    || (x == x0 + 1 || x == x0 + 2) && (z == z0 || z == z0 + 3);
                            if (side) {
                                st = glass(z, y, x, (x == x0 || x == x0 + 3) ? Direction.Axis.Z : Direction.Axis.X);
                            }
                        }
                        set(z, y, x, st);
                    }
                }
            }
        }
        set(z0 + 1, top2 - 2, x0 + 1, SteamBuild.light(13));
        // 伸出墙外部分的底托
        for (int z = z0; z < z0 + 4; z++) {
            for (int x = x0; x < x0 + 4; x++) {
                // Cells over the house footprint need no support; only overhanging cells (x < 0, z
                // < 0 or z >= W) get a trim ledge and an upside-down stair beneath it.
                if (z >= 0 && z < W && x >= 0) {
                    continue;
                }
                set(z, top - h, x, trim);
                Direction faceIn = x < 0 ? in() : (z < 0 ? Direction.SOUTH : Direction.NORTH);
                set(z, top - h - 1, x, SteamBuild.stair(Blocks.DARK_OAK_STAIRS, faceIn, true));
            }
        }
        // 锥顶
        Roof tr = ROOFS[(int) (SteamBuild.unit(seed, 13L, 1L) * 4)];
        // The cone has three tiers, each two rows tall, and each tier's ring is two blocks
        // narrower than the one below.
        for (int tier = 0; tier < 3; tier++) {
            // Ring widths are 6, 4 and 2; the widest starts one block outside the turret walls.
            int zLo = z0 - 1 + tier, zHi = z0 + 4 - tier, xLo = x0 - 1 + tier, xHi = x0 + 4 - tier;
            int y = top2 + 1 + tier * 2;
            for (int z = zLo; z <= zHi; z++) {
                for (int x = xLo; x <= xHi; x++) {
                    boolean edge = z == zLo || z == zHi || x == xLo || x == xHi;
                    if (!edge) continue;
                    // Corner cells take the z-side facing, because the z checks come before the x
                    // checks.
                    Direction f = z == zLo ? Direction.SOUTH : (z == zHi ? Direction.NORTH : (x == xLo ? in() : out()));
                    set(z, y, x, SteamBuild.stair(tr.stairs(), f, false));
                    set(z, y + 1, x, tier < 2 ? tr.full().defaultBlockState() : SteamBuild.stair(tr.stairs(), f, false));
                }
            }
        }
        set(z0 + 1, top2 + 7, x0 + 1, tr.full().defaultBlockState());
        set(z0 + 1, top2 + 7, x0 + 2, tr.full().defaultBlockState());
        set(z0 + 2, top2 + 7, x0 + 1, tr.full().defaultBlockState());
        set(z0 + 2, top2 + 7, x0 + 2, tr.full().defaultBlockState());
        set(z0 + 1, top2 + 8, x0 + 1,
                Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
    }

    /**
     * The door block replaces the base wall written by walls() at the centre of the front wall;
     * the trim above it closes the row over the two-block door.
     */
    private void front() {
        // 门（底层地面为 y0-1，门板在 y0）
        SteamBuild.door(w, wx(0), y0, zs + c, door, in());
        set(c, y0 + 2, 0, trim);
        // 门头小披檐 + 两盏门灯
        for (int z = c - 2; z <= c + 2; z++) {
            set(z, y0 + 3, -1, SteamBuild.stair(roof.stairs(), in(), false));
        }
        // Two fence posts at c±2 hold lanterns one row below, flanking the door under the small
        // canopy.
        for (int z : new int[]{c - 2, c + 2}) {
            set(z, y0 + 2, -1, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
            set(z, y0 + 1, -1, SteamBuild.lantern(true));
        }
        // 二层露台
        if (balcony && F >= 2) {
            // The balcony floor is the band row between the ground story and the second story;
            // since F is at least 2, only the balcony flag decides whether it is built.
            int byy = y0 + SH;
            // Slabs extend two blocks into the street with a rail along the outer edge at x = -2.
            for (int z = c - 2; z <= c + 2; z++) {
                for (int x = -2; x <= -1; x++) {
                    set(z, byy - 1, x, SteamBuild.slab(Blocks.DARK_OAK_SLAB, true));
                }
                set(z, byy, -2, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Z));
            }
            // Short side rails at c±2 close the balcony ends against the wall.
            for (int z : new int[]{c - 2, c + 2}) {
                set(z, byy, -1, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.X));
            }
            set(c - 2, byy + 1, -2, SteamBuild.lantern(false));
            // 露台后的落地玻璃
            for (int y = byy; y <= byy + 2; y++) {
                set(c, y, 0, glass(c, y, 0, Direction.Axis.Z));
            }
        }
        // The shop also gets two containers out on the street beside its window.
        if (shop) {
            set(1, y0, -1, Blocks.BARREL.defaultBlockState());
            set(W - 2, y0, -1, (SteamBuild.unit(seed, 14L, 1L) < 0.5 ? Blocks.COMPOSTER : Blocks.BARREL).defaultBlockState());
        }
    }

    private void chimney() {
        // The chimney stands one block inside either side wall, three blocks in from the back
        // wall.
        int z = SteamBuild.unit(seed, 15L, 1L) < 0.5 ? 1 : W - 2;
        int x = D - 3;
        // top2 comes out two blocks above the roof surface; for example a side gable with D=9 at
        // x=6 gives roofY = top+3, so top2 = top+5.
        int top2 = roofY(z, x) + 2;
        BlockState st = style == Style.COPPER
                ? Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState()
                : Blocks.BRICKS.defaultBlockState();
        // The brick or copper column starts at the wall top and replaces the roof stair it
        // crosses, because this stage runs after roof().
        for (int y = top; y <= top2; y++) {
            set(z, y, x, st);
        }
        // 烟囱帽：烟囱罐或通风口
        if (style != Style.COPPER && !(SteamBuild.unit(seed, 16L, 1L) < 0.35)) {
            set(z, top2 + 1, x, SteamCity.chimneyPot());
        } else {
            set(z, top2 + 1, x, SteamBuild.vent());
        }
    }

    private void sides() {
        // 避雷针竖管挂在侧墙外（z=-1/W 任一）
        int z = SteamBuild.unit(seed, 18L, 1L) < 0.5 ? -1 : W;
        // The downpipe hangs just outside one side wall, one block short of the back wall, on the
        // same side as the optional gear.
        int x = D - 2;
        // Rods fill the height from y0 to the wall top; the bottom rod is then replaced by a
        // copper grate. Copper-style houses always get a gear on the second story, and other
        // styles get one for about a quarter of draws.
        for (int y = y0; y <= top; y++) {
            set(z, y, x, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        }
        set(z, y0, x, Blocks.COPPER_GRATE.waxed().unaffected().defaultBlockState());
        // 铜风格房（或随机的其他房）挂一只齿轮装饰
        if (style == Style.COPPER || SteamBuild.unit(seed, 19L, 1L) < 0.25) {
            set(z, y0 + SH + 1, 5, SteamBuild.gear(z < 0 ? Direction.NORTH : Direction.SOUTH));
        }
    }
}
