/*
 * Builds a fixed marble hall at absolute coordinates around the origin of a server level, and
 * records in world saved data which layout version was last built. ensure compares the stored
 * number with VERSION, loads the surrounding chunks, calls build and only then stores the new
 * number; rebuild does the same work without reading or changing it. build fills the shared
 * block-state fields, clears a box and casts a hollow shell, then runs the stage builders in a
 * fixed order where a later stage overwrites earlier blocks. It finishes by placing light blocks
 * at grid points that are still air. seat() reads the same SEAT_X/SEAT_Z arrays that dais uses to
 * place the seats.
 */
package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.registry.AosoItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * بيت جاندي — قاعة رخامية تُبنى مرة واحدة لكل نسخة من المخطط، ويُحفظ رقم النسخة مع العالم.
 */
public final class GandiHouse {

    /**
     * Layout number kept in the saved data. ensure rebuilds whenever the stored value differs from
     * this one, newer or older, so changing it forces one rebuild in every existing world.
     */
    private static final int VERSION = 6;

    /**
     * Y is the walking level, one block above the floor slab at Y-1. X0..X1 and Z0..Z1 are the
     * outer extent of the marble shell cast in build. TOP is the top of the pilasters and columns
     * (Y+14). SEATS must equal the length of SEAT_X and SEAT_Z.
     */
    public static final int Y = 100;
    public static final int X0 = -19;
    public static final int X1 = 19;
    public static final int Z0 = -16;
    public static final int Z1 = 15;
    public static final int TOP = 114;
    public static final int SEATS = 5;

    // مركز النافذة الشمالية المستديرة ونصف قطرها
    public static final double WIN_Y = 106.5;
    /**
     * North window radius in blocks. north passes it with WIN_Y to window, which centres the
     * circle on the block at y = 106.
     */
    public static final double WIN_R = 6.2;

    /**
     * Holder of static members only; never instantiated.
     */
    private GandiHouse() {}

    /**
     * Parallel arrays giving the block column of each seat stair. They are indexed together, so
     * both must stay SEATS long.
     */
    private static final int[] SEAT_X = {-6, -3, 0, 3, 6};
    private static final int[] SEAT_Z = {-8, -9, -9, -9, -8};

    /** موضع الجلوس على المقعد s — يدور الرقم على المقاعد الخمسة. */
    public static Vec3 seat(int s) {
        // floorMod keeps the index in 0..4 for any int, negatives included. For example, seat(7)
        // uses index 2 and gives (0.5, 101.45, -8.5), and seat(-1) uses index 4 and gives (6.5,
        // 101.45, -7.5). The y of 101.45 sits on the stair that dais places at Y+1.
        int i = Math.floorMod(s, SEATS);
        return new Vec3(SEAT_X[i] + 0.5, Y + 1.45, SEAT_Z[i] + 0.5);
    }

    /**
     * Saved-data record holding only the last built layout number. A new instance starts at the
     * int default 0, which never equals VERSION, so a fresh world always builds.
     */
    private static final class Built extends SavedData {
        int version;

        static Built load(CompoundTag t, HolderLookup.Provider r) {
            Built b = new Built();
            // A tag without "Version" reads as 0 and therefore triggers a build.
            b.version = t.getIntOr("Version", 0);
            return b;
        }

        /**
         * Writes the single field back under the same key that load reads.
         */
        public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
            t.putInt("Version", version);
            return t;
        }
    }

    /** يبني البيت إن لم تُبنَ هذه النسخة من المخطط بعد. */
    public static void ensure(ServerLevel level) {
        // Returns the Built already stored under this id, or creates and stores a new one through
        // Built::new. The lambda tells the storage how to serialise it, using Nbt.registries().
        Built b = level.getDataStorage().computeIfAbsent(
                Nbt.savedType("aoso_gandi_house", Built::new, Built::load,
                        d -> d.save(new CompoundTag(), Nbt.registries())));
        // Already at this layout: nothing is loaded or placed.
        if (b.version == VERSION) return;
        // Chunks -2..1 on both axes span block coordinates -32..31. That covers the cleared box (x
        // -22..22, z -19..18) before any setBlock runs.
        for (int cx = -2; cx <= 1; cx++)
            for (int cz = -2; cz <= 1; cz++)
                level.getChunk(cx, cz);   // تُحمَّل القطع التي يشغلها البيت قبل البناء
        // The version is written only after build returns. If build throws, the old number stays
        // and the next ensure call tries again.
        build(level);
        b.version = VERSION;
        // Marks the record dirty so the storage writes the new version when it next saves.
        b.setDirty();
    }

    /** يعيد بناء الهيكل دون فحص النسخة المحفوظة ودون تغييرها. */
    public static void rebuild(ServerLevel level) {
        // Loads the same 4×4 chunk square as ensure. Built is never touched, so the stored version
        // stays as it was.
        for (int cx = -2; cx <= 1; cx++) for (int cz = -2; cz <= 1; cz++) level.getChunk(cx, cz);
        build(level);
    }

    // =======================================================================
    // أدوات بناء صغيرة — إحداثيات مطلقة
    // =======================================================================

    private static void set(ServerLevel level, int x, int y, int z, BlockState s) {
        // Every placement in this class goes through this call. Without UPDATE_NEIGHBORS,
        // neighbours are not notified. UPDATE_KNOWN_SHAPE suppresses shape updates, so stairs,
        // fences and chains keep the exact states given here rather than reconnecting to blocks
        // placed beside them.
        level.setBlock(new BlockPos(x, y, z), s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * Inclusive box. The corners may be given in either order because each axis runs from its min
     * to its max.
     */
    private static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    set(level, x, y, z, s);
    }

    /**
     * Only FACING is set, so HALF stays at the default bottom half.
     */
    private static BlockState stairs(Block b, Direction facing) {
        return b.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    private static BlockState stairs(Block b, Direction facing, boolean top) {
        return b.defaultBlockState().setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    private static BlockState slab(Block b, boolean top) {
        return b.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    /**
     * Sets facing, open state and half together; the other trapdoor properties keep their
     * defaults.
     */
    private static BlockState trap(Block b, Direction facing, boolean open, boolean top) {
        return b.defaultBlockState().setValue(TrapDoorBlock.FACING, facing)
                .setValue(TrapDoorBlock.OPEN, open)
                .setValue(TrapDoorBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    /**
     * Reads the live world, so the answer depends on which stages have already run. The carpet in
     * readingTables and the final light pass both rely on this.
     */
    private static boolean air(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).isAir();
    }

    // =======================================================================
    // المواد
    // =======================================================================

    private static final BlockState AIR    = Blocks.AIR.defaultBlockState();
    /**
     * Non-final statics shared by every stage. They stay null until materials assigns them, so any
     * stage that uses them must run inside build after that call.
     */
    private static BlockState QUARTZ, BRICKS, QPILLAR, CHISELED, GOLD, FROG, LIGHT, GLASS;

    /**
     * CEIL is the ceiling layer. The hollow interior ends at CEIL-1 and the cast roof covers CEIL
     * and CEIL+1. COL_X is the x of the colonnade. AISLE_X is where the patterned east aisle floor
     * begins.
     */
    private static final int CEIL    = 116;  // ارتفاع السقف
    private static final int DOME_R  = 8;    // نصف قطر قاعدة القبّة
    private static final int DOME_H  = 7;    // ارتفاع القبّة فوق السقف
    private static final int COL_X   = 8;
    private static final int AISLE_X = 9;

    // تُهيَّأ في build() قبل أي بناء.
    private static void materials() {
        QUARTZ   = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        BRICKS   = Blocks.QUARTZ_BRICKS.defaultBlockState();
        QPILLAR  = Blocks.QUARTZ_PILLAR.defaultBlockState();
        CHISELED = Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        GOLD     = Blocks.GOLD_BLOCK.defaultBlockState();
        FROG     = Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
        LIGHT    = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 13);
        // GLASS comes from a mod registry entry, so it is read here at build time rather than in a
        // static initialiser.
        GLASS    = Cosmos.GANDI_GLASS.get().defaultBlockState();
    }

    // =======================================================================

    private static void build(ServerLevel level) {
        // Stage order matters because each set overwrites: later stages replace blocks from
        // earlier ones. The final pass visits x -16..16 and z -13..12 in steps of 4, at heights
        // Y+4 and Y+10. That is 9×7×2 = 126 points, and level-13 light blocks go only where air()
        // is true.
        materials();

        // 0. تفريغ المكان ثم صبّ الغلاف الرخامي وتجويفه
        fill(level, -22, Y - 3, -19, 22, Y + 27, 18, AIR);
        // The clear box reaches 3 blocks past the shell on each side and up to Y+27, above the
        // dome's top at CEIL+DOME_H+1 = 124. The hollow then leaves one-block walls at x ±19, z
        // -16 and z 15, a floor at Y-1, and a roof two blocks thick at CEIL and CEIL+1.
        fill(level, -19, Y - 1, -16, 19, CEIL + 1, 15, QUARTZ);
        fill(level, -18, Y, -15, 18, CEIL - 1, 14, AIR);

        // Writes at absolute coordinates, with no transform.
        Geo.Put room = (x, y, z, s) -> set(level, x, y, z, s);
        // Stages given east loop only over x >= 0. Whatever appears on the negative-x side comes
        // from how Geo.mirrorX handles each write.
        Geo.Put east = Geo.mirrorX(room, 0);

        // 1. البلاطة والجدران والسقف
        floor(east);
        // walls runs before colonnade and south, so their blocks replace its base stairs and
        // cornice where they overlap.
        walls(level, east);
        // ceiling writes straight to the level over the full x range -18..18, then cuts the dome
        // through the grid it has just laid.
        ceiling(level);

        // 2. صفّا الأعمدة (متناظران حول x=0)
        colonnade(east);

        // 3. الواجهة الشمالية
        north(level);

        // 4. منصة المقاعد والوسط
        dais(level);
        // middle builds its own east wrapper from room for the symmetric stair rows.
        middle(level, room);

        // 5. الشرفتان والمكتبة والصالون
        galleries(level, east);
        // library and lounge receive room but place everything through set at absolute
        // coordinates.
        library(level, room);
        lounge(level, room);

        // 6. واجهة الجنوب
        south(level, east);

        // 7. إضاءة خفية في الفراغات فقط
        for (int x = -16; x <= 16; x += 4)
            for (int z = -13; z <= 12; z += 4)
                for (int y : new int[]{Y + 4, Y + 10})
                    if (air(level, x, y, z)) set(level, x, y, z, LIGHT);
    }

    // خطوط الأعمدة والخلجان على المحور Z
    private static final int[] COL_Z  = {-4, 0, 4, 8, 12};
    /**
     * BAY_Z holds the midpoints between the first four column lines (-4, 0, 4, 8). Lanterns,
     * tables and chairs line up on these. The bay at z 10 is handled separately where needed.
     */
    private static final int[] BAY_Z  = {-2, 2, 6};

    /**
     * Replaces the shell floor at Y-1 for x 0..18. The outer ring (x >= 17, z <= -14 or z >= 13)
     * is brick. The east aisle (x >= 9, z >= -5) gets a brick border on x = 9 and z = -5, chiseled
     * blocks where x and z are both multiples of 4, and a 2×2 checker elsewhere. For example, (10,
     * 0) gives floorDiv sum 5, odd, so white concrete, while (11, 2) gives 6, even, so quartz.
     */
    private static void floor(Geo.Put p) {
        int y = Y - 1;
        for (int x = 0; x <= 18; x++) for (int z = -15; z <= 14; z++) {
            boolean mural = x >= 17 || z <= -14 || z >= 13;
            BlockState mat;
            if (mural)
                mat = BRICKS;
            else if (x >= AISLE_X && z >= -5)
                mat = x != AISLE_X && z != -5
                        ? Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0 ? CHISELED
                        : ((Math.floorDiv(x, 2) + Math.floorDiv(z, 2)) & 1) == 0 ? QUARTZ
                        : Blocks.CONCRETE.white().defaultBlockState()
                        : BRICKS;
            else if (x == COL_X && z >= -5)
                mat = GOLD;
            else
                mat = Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0 ? GOLD : QUARTZ;
            // Applied after the main choice, so this 2×4 strip at x 0..1, z 9..12 overrides it:
            // gold at x = 1, light-blue concrete at x = 0.
            if (x <= 1 && z >= 9 && z <= 12) mat = x == 1 ? GOLD : Blocks.CONCRETE.lightBlue().defaultBlockState();
            p.set(x, y, z, mat);
        }
        // شعار أرضي دائري تحت القبّة
        Geo.medallion(p, 0, y, 2, 6.5, (d, t) -> {
            // d and t are the values Geo.medallion passes to this lambda. The tests run from the
            // outside in: gold beyond 5.8, then a light-blue band from 4.8 to 5.8.
            if (d > 5.8) return GOLD;
            if (d > 4.8) return Blocks.CONCRETE.lightBlue().defaultBlockState();
            // A gold ring within 0.5 of d = 3.4 (2.9 to 3.9), checked before the centre so it wins
            // there.
            if (Math.abs(d - 3.4) < .5) return GOLD;
            // Sea lantern core for d below 1.3.
            if (d < 1.3) return Blocks.SEA_LANTERN.defaultBlockState();
            // The light-blue band widens toward the centre. The threshold is 0.16 + 0.3·(1 −
            // d/4.8), so at d = 2 it is about 0.335 and at d = 4.8 it is 0.16.
            if (Math.abs(Math.sin(t * 4)) < .16 + .3 * (1 - d / 4.8)) return Blocks.CONCRETE.lightBlue().defaultBlockState();
            return Blocks.CONCRETE.white().defaultBlockState();
        });
    }

    /**
     * cap = CEIL-2 = 114, which equals TOP. The pilasters placed later in this method therefore
     * put their gold caps on top of the inverted stairs at those spots. Border cells are x = 18, z
     * = -15 and z = 14. x is tested first, so corners such as (18, -15) take WEST and end up with
     * east-facing stairs.
     */
    private static void walls(ServerLevel level, Geo.Put p) {
        int cap = CEIL - 2;
        // إطار الجدران: درج عند الأرض، ودرج مقلوب وكتلة رخام عند الإفريز
        for (int x = 0; x <= 18; x++) for (int z = -15; z <= 14; z++) {
            // 1 marks a cell on the east edge (x = 18) or the north edge (z = -15). The south edge
            // z = 14 is caught by the plain test on the next line.
            int edgeX = x == 18 ? 1 : 0, edgeZ = z == -15 ? 1 : 0;
            if (edgeX != 0 || edgeZ != 0 || z == 14) {
                Direction facing = edgeX != 0 ? Direction.WEST : edgeZ != 0 ? Direction.SOUTH : Direction.NORTH;
                // Base stair at Y and inverted cornice stair at cap, both turned opposite to the
                // chosen direction. Solid quartz goes at cap+1 = CEIL-1 just below the ceiling.
                p.set(x, Y, z, stairs(Blocks.QUARTZ_STAIRS, facing.getOpposite()));
                p.set(x, cap, z, stairs(Blocks.SMOOTH_QUARTZ_STAIRS, facing.getOpposite(), true));
                p.set(x, cap + 1, z, QUARTZ);
            }
        }
        // أعمدة ملاصقة للجدران تحمل الإفريز
        for (int z : COL_Z) pilaster(p, 18, z);
        pilaster(p, 18, -8);
        pilaster(p, 18, -12);
        // Pilasters at x = 16 stand against the north and south walls. The single x = 4 pilaster
        // on the south wall is later partly covered by the mural and its base replaced by south's
        // sill slab.
        for (int z : new int[]{-15, 14}) pilaster(p, 16, z);
        for (int x : new int[]{4}) pilaster(p, x, 14);
        // A single banner placed through east at (14, 111, 13), facing north into the hall.
        p.set(14, 111, 13, Blocks.WALL_BANNER.lightBlue().defaultBlockState().setValue(WallBannerBlock.FACING, Direction.NORTH));
    }

    /** عمود ملاصق للجدار بقاعدة وتاج منحوتين وقمة ذهبية. */
    private static void pilaster(Geo.Put p, int x, int z) {
        // Runs from Y to TOP-1 (100..113), with chiseled blocks at both ends and pillar between.
        // The gold cap sits at TOP = 114.
        for (int y = Y; y <= TOP - 1; y++)
            p.set(x, y, z, y == Y || y == TOP - 1 ? CHISELED : QPILLAR);
        p.set(x, TOP, z, GOLD);
    }

    /** صفّ الأعمدة على x=COL_X بتيجانه وإفريزه وفوانيسه المعلّقة. */
    private static void colonnade(Geo.Put p) {
        // Each column runs from Y to TOP+1 (100..115). From the bottom: chiseled base, gold ring
        // at 101, pillar, chiseled capital at 113, gold at 114 and 115.
        for (int z : COL_Z) {
            for (int y = Y; y <= TOP + 1; y++) {
                p.set(COL_X, y, z,
                        y == Y      ? CHISELED
                        : y == Y + 1 ? GOLD          // حلقة ذهبية فوق القاعدة
                        : y == TOP - 1 ? CHISELED    // تاج منحوت
                        : y >= TOP ? GOLD            // قمة ذهبية
                        : QPILLAR);
            }
            // درجات عند قاعدة العمود وتحت تاجه من الجهتين
            for (int sign : new int[]{-1, 1}) {
                // Flanks each column at z±1 with a base stair at Y and an inverted stair at TOP-1.
                // The frieze loop below overwrites the upper ones wherever they fall inside its
                // range.
                p.set(COL_X, Y,       z + sign, stairs(Blocks.SMOOTH_QUARTZ_STAIRS, sign < 0 ? Direction.SOUTH : Direction.NORTH));
                p.set(COL_X, TOP - 1, z + sign, stairs(Blocks.SMOOTH_QUARTZ_STAIRS, sign < 0 ? Direction.SOUTH : Direction.NORTH, true));
            }
        }
        // إفريز يربط الأعمدة
        int neckY = TOP - 1;
        // Runs from z -4 to 12 and skips column cells (phase 0). At 114 it lays brick. At 113 it
        // places gold at bay midpoints (phase 2) and top slabs at phases 1 and 3. This replaces
        // the inverted stairs beside every column except z = -5 and z = 13, which lie outside the
        // range.
        for (int z = COL_Z[0]; z <= COL_Z[COL_Z.length - 1]; z++) {
            int phase = Math.floorMod(z, 4);
            if (phase == 0) continue;
            p.set(COL_X, neckY + 1, z, BRICKS);
            p.set(COL_X, neckY, z, phase == 2 ? GOLD : slab(Blocks.SMOOTH_QUARTZ_SLAB, true));
        }
        // فانوس معلّق في وسط كل خليج
        for (int z : BAY_Z) {
            // Chain at TOP-2 and hanging lantern at TOP-3 (111) in each BAY_Z bay.
            p.set(COL_X, TOP - 2, z, Blocks.IRON_CHAIN.defaultBlockState());
            p.set(COL_X, TOP - 3, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // BAY_Z stops at 6, so the bay between columns 8 and 12 gets its lantern here.
        p.set(COL_X, TOP - 2, 10, Blocks.IRON_CHAIN.defaultBlockState());
        p.set(COL_X, TOP - 3, 10, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    /**
     * Grid lines every 4 blocks get brick at CEIL, with gold under the crossings at CEIL-1 and top
     * slabs elsewhere. Cells at (2, 2) mod 4 get froglight at CEIL, replacing the quartz set just
     * before in the same iteration.
     */
    private static void ceiling(ServerLevel level) {
        for (int x = -18; x <= 18; x++) for (int z = -15; z <= 14; z++) {
            boolean border = Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0;
            set(level, x, CEIL, z, border ? BRICKS : QUARTZ);
            if (border) set(level, x, CEIL - 1, z,
                    Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0 ? GOLD
                            : slab(Blocks.SMOOTH_QUARTZ_SLAB, true));
            else if (Math.floorMod(x, 4) == 2 && Math.floorMod(z, 4) == 2)
                set(level, x, CEIL, z, FROG);
        }
        // القبّة — طبقات دائرية يضيق نصف قطرها مع الارتفاع
        final int domeZ = 2;
        // Layer t sits at CEIL+t with radius rr = 8·cos(t/7 · π/2 · 0.92). This gives 8 at t = 0,
        // about 6.5 at t = 3 and about 1.0 at t = 7, so the 0.92 keeps the top layer from
        // collapsing to zero.
        for (int t = 0; t <= DOME_H; t++) {
            double rr = DOME_R * Math.cos((t / (double) DOME_H) * Math.PI / 2 * 0.92);
            for (int x = -DOME_R - 1; x <= DOME_R + 1; x++)
                for (int z = -DOME_R - 1; z <= DOME_R + 1; z++) {
                    double dist = Math.sqrt(x * x + z * z);
                    int y = CEIL + t;
                    // Cells within rr-1 become air, which also cuts a radius-7 hole through the
                    // ceiling grid at t = 0. The shell runs out to rr+0.6, with gold ribs where
                    // |sin(4·angle)| < 0.16 and quartz/brick alternating by layer. Cells beyond
                    // rr+0.6 are left as they were.
                    if (dist <= rr - 1) set(level, x, y, domeZ + z, AIR);
                    else if (dist <= rr + .6) set(level, x, y, domeZ + z,
                            Math.abs(Math.sin(Math.atan2(z, x) * 4)) < .16 ? GOLD
                                    : t % 2 == 0 ? QUARTZ : BRICKS);
                }
        }
        // فتحة زجاجية بإطار ذهبي في قمة القبّة
        int oy = CEIL + DOME_H + 1;
        // Cells up to 2.3 from the centre: the 3×3 core (corner distance 1.414 < 1.5) is glass.
        // The 12 cells at distance 2 or √5 form the gold rim, and the (±2, ±2) corners at 2.83 are
        // skipped.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            double od = Math.sqrt(x * x + z * z);
            if (od > 2.3) continue;
            set(level, x, oy, domeZ + z, od < 1.5 ? GLASS : GOLD);
        }
        // Twelve froglights every 30° on radius 6.5 at CEIL+1. For example, i = 0 rounds to (7,
        // 2+0) and i = 3 to (0, 2+7). At that layer rr ≈ 7.83, so these cells fall in the shell
        // band and replace shell blocks.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            set(level, (int) Math.round(Math.cos(a) * (DOME_R - 1.5)), CEIL + 1,
                    domeZ + (int) Math.round(Math.sin(a) * (DOME_R - 1.5)), FROG);
        }
        // الثريا: سلسلة من القمة تنتهي بكتلة ذهبية تحيط بها الفوانيس
        for (int y = oy - 1; y >= Y + 9; y--)
            set(level, 0, y, domeZ, Blocks.IRON_CHAIN.defaultBlockState());
        set(level, 0, Y + 8, domeZ, GOLD);
        // The chain from oy-1 down to Y+9 ends in gold at (0, Y+8, 2). Each side gets an inverted
        // stair at distance 1, an end rod at distance 2 and a hanging lantern under the rod at
        // Y+7.
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            set(level, d.getStepX(), Y + 8, domeZ + d.getStepZ(),
                    stairs(Blocks.SMOOTH_QUARTZ_STAIRS, d.getOpposite(), true));
            set(level, d.getStepX() * 2, Y + 8, domeZ + d.getStepZ() * 2, Blocks.END_ROD.defaultBlockState());
            set(level, d.getStepX() * 2, Y + 7, domeZ + d.getStepZ() * 2,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // Diagonal arms at (±2, ±2): a chain at Y+9 holding a sea lantern at Y+8.
        for (int[] q : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
            set(level, q[0] * 2, Y + 9, domeZ + q[1] * 2, Blocks.IRON_CHAIN.defaultBlockState());
            set(level, q[0] * 2, Y + 8, domeZ + q[1] * 2, Blocks.SEA_LANTERN.defaultBlockState());
        }
    }

    private static void north(ServerLevel level) {
        // Centre window on x = 0. flare true adds the ray pattern around it.
        window(level, 0, WIN_Y, WIN_R, true);
        // نافذتان مقوّستان على جانبي النافذة الوسطى
        for (int sign : new int[]{-1, 1}) {
            // Side windows centred on x = ±11, working on a 5-wide, 13-high patch. A pillar is
            // later set at px, z = -15 from Y+2 to Y+10, standing in front of the glass as a
            // mullion.
            int px = sign * 11;
            for (int dx = px - 2; dx <= px + 2; dx++) for (int y = Y; y <= Y + 12; y++) {
                int d = Math.abs(dx - px);
                // Arch top = Y+9 + 1.2·√(4.4 − d²). This is about 111.52 at d = 0, 111.21 at d = 1
                // and 109.76 at d = 2; the max(0, …) guard keeps the root defined.
                double arch = Y + 9 + 1.2 * Math.sqrt(Math.max(0, 4.4 - d * d));
                // Glass only for d <= 1 from Y+2 up to the arch, i.e. y 102..111 in both cases.
                boolean neck = d <= 1 && y >= Y + 2 && y <= arch;
                // The trim covers three cases: the d = 2 jambs up to Y+10, a 1.2-block band just
                // above the arch, and the sill row at Y+1. Since the neck starts at Y+2, the sill
                // never clashes with it.
                boolean lip = (d == 2 && y >= Y + 1 && y <= Y + 10)
                        || (!neck && d <= 2 && y > arch && y <= arch + 1.2)
                        || (d <= 2 && y == Y + 1); // خطّ العتبة
                // Glass replaces the outer wall at z = -16 and the inner wall block at z = -15 is
                // cleared. Trim goes on z = -15: a north-facing stair sill, gold keystone above
                // the arch at d = 0 (y 112), and chiseled elsewhere.
                if (neck) { set(level, dx, y, -16, GLASS); set(level, dx, y, -15, AIR); }
                else if (lip) set(level, dx, y, -15, y == Y + 1 ? stairs(Blocks.SMOOTH_QUARTZ_STAIRS, Direction.NORTH)
                        : (d == 0 && y > arch ? GOLD : CHISELED));
            }
            // عمود الوسط
            for (int y = Y + 2; y <= Y + 10; y++)
                set(level, px, y, -15, Blocks.QUARTZ_PILLAR.defaultBlockState());
        }
    }

    /**
     * نافذة مستديرة في الجدار الشمالي: زجاج داخل الدائرة، ثم حلقة ذهبية وحلقة منحوتة،
     * وأشعة زخرفية حولها إن كان flare.
     */
    private static void window(ServerLevel level, int cx, double wy, double r, boolean flare) {
        // dx reduces to x − cx, and dy to y − 106 for wy = 106.5, so the circle is centred on
        // block (cx, 106). For example, (0, 112) at d = 6 is glass, (0, 113) at 7 is gold, and (0,
        // 114) at 8 is chiseled.
        double cy = wy;
        int z = -16;
        // The scan reaches r+4 beyond the centre: for r = 6.2 that is x −10..10 and y 96..117.
        for (int x = cx - (int) r - 4; x <= cx + (int) r + 4; x++)
            for (int y = Mth.floor(cy - r - 4); y <= Mth.ceil(cy + r + 4); y++) {
                // Rows below Y are skipped, so neither glass nor rings reach the floor slab.
                if (y < Y) continue;
                double dx = x + .5 - (cx + .5), dy = y + .5 - cy;
                double d = Math.sqrt(dx * dx + dy * dy);
                double ang = Math.atan2(dy, dx);
                // Glass goes in the outer wall with air behind it. The rings are laid on the inner
                // face z+1: gold out to r+0.95, then chiseled to r+1.9.
                if (d < r) {
                    set(level, x, y, z, GLASS);
                    set(level, x, y, z + 1, AIR);
                } else if (d < r + .95) set(level, x, y, z + 1, GOLD);
                else if (d < r + 1.9) set(level, x, y, z + 1, CHISELED);
                else if (flare && d < r + 3.6 && Math.abs(Math.sin(ang * 6)) < .2)
                    set(level, x, y, z + 1, d > r + 2.9 ? GOLD : BRICKS);
            }
    }

    /**
     * The platform covers x −9..9, z −11..−6 at Y. The front edge z = −6 is checked first, so its
     * corners get north stairs. The sides x = ±9 get inward stairs, including the back corners,
     * and the back row is plain quartz. Inside, light-blue stripes fall on |x| = 0, 3, 6. Along
     * the back z = −11, columns with a lantern stand at x = 0 and ±4, ±8, x = ±1 is left alone,
     * and the remaining x get bottom slabs.
     */
    private static void dais(ServerLevel level) {
        // قاعدة المنصة بحافة من الدرجات
        for (int x = -9; x <= 9; x++)
            for (int z = -11; z <= -6; z++) {
                boolean border = Math.abs(x) == 9 || z == -6 || z == -11;
                set(level, x, Y, z, border
                        ? (z == -6 ? stairs(Blocks.SMOOTH_QUARTZ_STAIRS, Direction.NORTH)
                                   : Math.abs(x) == 9 ? stairs(Blocks.SMOOTH_QUARTZ_STAIRS, x < 0 ? Direction.EAST : Direction.WEST) : QUARTZ)
                        : (Math.abs(x) % 3 == 0 ? Blocks.CONCRETE.lightBlue().defaultBlockState() : QUARTZ));
            }
        // سجّادة زرقاء فاتحة على المنصة
        for (int x = -8; x <= 8; x++) for (int z = -10; z <= -7; z++)
            set(level, x, Y + 1, z, Blocks.CARPET.lightBlue().defaultBlockState());
        // سجّادة بيضاء بحاشية زرقاء خلف المنصة
        for (int x = -4; x <= 4; x++) for (int z = -14; z <= -12; z++)
            set(level, x, Y, z, Math.abs(x) == 4 ? Blocks.CARPET.lightBlue().defaultBlockState()
                    : Blocks.CARPET.white().defaultBlockState());
        // المقاعد: درج للجلوس، ظهر من نصف بلاطة، ومسندان من الأبواب المسحورة
        for (int i = 0; i < SEATS; i++) {
            // Each seat overwrites the carpet just laid: a south stair at Y+1, a slab back at Y+2
            // on z+1 over a gold block, and open trapdoor armrests at x±1. Seats 3 apart keep the
            // armrests from colliding, e.g. −7, −5, −4, −2.
            int x = SEAT_X[i], z = SEAT_Z[i];
            set(level, x, Y + 1, z, stairs(Blocks.QUARTZ_STAIRS, Direction.SOUTH));
            set(level, x, Y + 2, z + 1, slab(Blocks.SMOOTH_QUARTZ_SLAB, false));
            set(level, x - 1, Y + 1, z, trap(Blocks.BIRCH_TRAPDOOR, Direction.WEST, true, false));
            set(level, x + 1, Y + 1, z, trap(Blocks.BIRCH_TRAPDOOR, Direction.EAST, true, false));
            set(level, x, Y + 1, z + 1, GOLD);
        }
        // حافة المنصة الخلفية: أعمدة قصيرة بفوانيس بينها بلاطات
        for (int x = -8; x <= 8; x++) if (Math.abs(x) % 4 == 0) {
            set(level, x, Y + 1, -11, Blocks.QUARTZ_PILLAR.defaultBlockState());
            set(level, x, Y + 2, -11, Blocks.LANTERN.defaultBlockState());
        } else if (Math.abs(x) > 1) set(level, x, Y + 1, -11, slab(Blocks.SMOOTH_QUARTZ_SLAB, false));
    }

    /**
     * cz = 2 matches the dome centre, so the relay column stands under the oculus and chandelier.
     */
    private static void middle(ServerLevel level, Geo.Put p) {
        int cz = 2;
        // عمود الوسط وعليه كتلة المُرحِّل
        set(level, 0, Y, cz, CHISELED);
        set(level, 0, Y + 1, cz, QPILLAR);
        set(level, 0, Y + 2, cz, GOLD);
        set(level, 0, Y + 3, cz, Cosmos.GANDI_RELAY.get().defaultBlockState());
        // Stairs at the four sides of the column base, each turned opposite to its offset.
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST})
            set(level, d.getStepX(), Y, cz + d.getStepZ(), stairs(Blocks.SMOOTH_QUARTZ_STAIRS, d.getOpposite()));
        // Corner posts at (±3, cz±3) with end rods on top.
        for (int[] c : new int[][]{{3, 3}, {-3, 3}, {3, -3}, {-3, -3}}) {
            set(level, c[0], Y, cz + c[1], QPILLAR);
            set(level, c[0], Y + 1, cz + c[1], Blocks.END_ROD.defaultBlockState());
        }
        // صفّان من الدرجات للجلوس على الجانبين
        Geo.Put east = Geo.mirrorX(p, 0);
        // Benches at z 10 and 12: south-facing stairs for x 2..6 with a slab end at 7, all written
        // through the mirrored wrapper.
        for (int dz : new int[]{10, 12}) {
            for (int dx = 2; dx <= 6; dx++)
                east.set(dx, Y, dz, stairs(Blocks.SMOOTH_QUARTZ_STAIRS, Direction.SOUTH));
            east.set(7, Y, dz, slab(Blocks.SMOOTH_QUARTZ_SLAB, false));
        }
    }

    /**
     * x0 = 18 is the inner face of the east wall. The gallery floor is top slabs at gy = Y+6 for x
     * 16..18 and z −9..13.
     */
    private static void galleries(ServerLevel level, Geo.Put east) {
        int x0 = 18, gy = Y + 6, gz = -9;
        // أرضية الشرفة العلوية على طول الجدار
        for (int x = x0 - 2; x <= x0; x++)
            for (int z = gz; z <= 13; z++)
                east.set(x, gy, z, slab(Blocks.SMOOTH_QUARTZ_SLAB, true));
        // حافة الشرفة ودرابزينها، بعمود وفانوس كل أربع كتل
        for (int z = gz; z <= 13; z++) {
            // Posts fall on multiples of 4 (−8, −4, 0, 4, 8): a pillar with a lantern above and an
            // inverted stair bracket below. The other cells get a fence.
            boolean post = Math.floorMod(z, 4) == 0;
            // The edge stops before z = 12, leaving the gap the stair climbs into.
            if (z < 12) {
                east.set(x0 - 3, gy, z, slab(Blocks.SMOOTH_QUARTZ_SLAB, true));
                east.set(x0 - 3, gy + 1, z,
                        post ? Blocks.QUARTZ_PILLAR.defaultBlockState() : Blocks.BIRCH_FENCE.defaultBlockState());
                if (post) {
                    east.set(x0 - 3, gy + 2, z, Blocks.LANTERN.defaultBlockState());
                    east.set(x0 - 3, gy - 1, z, stairs(Blocks.SMOOTH_QUARTZ_STAIRS, Direction.EAST, true));
                }
            }
        }
        // درج صاعد على الجدار الجنوبي إلى الشرفة، تحته رخام مصمت وبجانبه درابزين
        for (int step = 0; step <= 6; step++) {
            // The stair runs along z = 13 from x = 9 up to x = 15, rising one block per step to gy
            // at step 6, with solid quartz under each step.
            int x = 9 + step, z = 13;
            east.set(x, Y + step, z, stairs(Blocks.SMOOTH_QUARTZ_STAIRS, Direction.EAST));
            for (int y = Y; y < Y + step; y++) east.set(x, y, z, QUARTZ);
            // A handrail on z = 12 one block above each step, left as air for the two lowest
            // steps. The loop after this replaces the top step at (15, gy, 13) with a top slab and
            // clears the block above it.
            east.set(x, Y + step + 1, z - 1, step >= 2 ? Blocks.BIRCH_FENCE.defaultBlockState() : AIR);
        }
        // فتحة الدرابزين عند رأس الدرج
        for (int y = gy; y <= gy + 1; y++)
            east.set(x0 - 3, y, 13, y == gy ? slab(Blocks.SMOOTH_QUARTZ_SLAB, true) : AIR);
    }

    /**
     * shelfX = −18 is the inner face of the west wall, and deskY = 106 is the gallery level.
     */
    private static void library(ServerLevel level, Geo.Put ignored) {
        int shelfX = X0 + 1;
        int deskY = Y + 6;
        // رفوف الكتب على الجدار الغربي، بفجوة كل أربع كتل وعند مستوى الشرفة
        for (int z = Z0 + 2; z <= Z1 - 3; z++) {
            // Shelves cover z −14..12 but skip multiples of 4, leaving gaps on the column lines.
            // Each shelf stack runs from Y to TOP−2, with a gap at deskY and a chiseled top.
            if (Math.floorMod(z, 4) == 0) continue;
            for (int y = Y + 1; y <= TOP - 2; y++)
                if (y != deskY) set(level, shelfX, y, z,
                        y == TOP - 2 ? CHISELED : Blocks.BOOKSHELF.defaultBlockState());
            set(level, shelfX, Y, z, Blocks.BOOKSHELF.defaultBlockState());
        }
        // West side tables with blue carpet and bookshelves on them.
        readingTables(level, -1, Blocks.CARPET.blue().defaultBlockState(), true);
        // منصة قراءة تحمل كتاب التاريخ
        set(level, -13, Y, -5, Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, Direction.SOUTH).setValue(LecternBlock.HAS_BOOK, true));
        // The book is attached only if the block entity at that spot is a lectern entity. The
        // block state is already set with HAS_BOOK regardless.
        if (level.getBlockEntity(new BlockPos(-13, Y, -5)) instanceof LecternBlockEntity lectern) {
            lectern.setBook(historyBook());
        }
        set(level, -13, Y, 10, QPILLAR);
        set(level, -13, Y + 1, 10, Blocks.STAINED_GLASS.blue().defaultBlockState());
        set(level, -13, Y + 2, 10, Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE.defaultBlockState());

        // كراسي على مستوى الشرفة أمام الرفوف
        for (int z : BAY_Z)
            set(level, shelfX + 1, deskY + 1, z, stairs(Blocks.BIRCH_STAIRS, Direction.WEST));
    }

    /**
     * lx = 18 is the east inner face. Everything here is placed at absolute coordinates, and the
     * single items below overwrite the quartz base at their z.
     */
    private static void lounge(ServerLevel level, Geo.Put ignored) {
        int lx = 18, upperY = Y + 6;
        // Same z range and column-line gaps as the library shelves.
        for (int z = Z0 + 2; z <= Z1 - 3; z++) {
            if (Math.floorMod(z, 4) == 0) continue;
            set(level, lx, Y, z, QUARTZ);
            // Only from z −9 on, matching the gallery span: closed trapdoors (top half at Y+3,
            // bottom half at Y+4) and pots on the gallery at Y+7, with azalea at z ≡ 2 mod 4.
            if (z >= -9) {
                set(level, lx, Y + 3, z, trap(Blocks.BIRCH_TRAPDOOR, Direction.WEST, false, true));
                set(level, lx, Y + 4, z, trap(Blocks.BIRCH_TRAPDOOR, Direction.WEST, false, false));
                set(level, lx, upperY + 1, z,
                        Math.floorMod(z, 4) == 2 ? Blocks.POTTED_FLOWERING_AZALEA.defaultBlockState()
                                : Blocks.FLOWER_POT.defaultBlockState());
            }
        }
        set(level, lx, Y, -11, Blocks.SMOKER.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.WEST));
        set(level, lx, Y, -7,
                Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.WEST));
        set(level, lx, Y, -6,
                Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.WEST));
        set(level, lx, Y, -3,
                Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        set(level, lx, Y + 1, -2, Blocks.BREWING_STAND.defaultBlockState());
        set(level, lx, Y + 1, 2, Blocks.DYED_CANDLE.white().defaultBlockState()
                .setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
        set(level, lx, Y + 1, 6, Blocks.POTTED_FLOWERING_AZALEA.defaultBlockState());
        set(level, lx, Y + 1, 10, Blocks.DYED_CANDLE.white().defaultBlockState()
                .setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));

        // مؤونة البرميلين
        fillBarrel(level, new BlockPos(lx, Y, -7),
                new ItemStack(AosoItems.NORTHERN_COFFEE.get(), 6), new ItemStack(Items.BREAD, 4));
        // Each barrel is filled right after its block was placed above, so the entity lookup can
        // find it.
        fillBarrel(level, new BlockPos(lx, Y, -6),
                new ItemStack(AosoItems.NORTHERN_COFFEE.get(), 4), new ItemStack(Items.APPLE, 6), new ItemStack(Items.SWEET_BERRIES, 8));
        // East side tables with light-blue carpet, candles and flower pots.
        readingTables(level, 1, Blocks.CARPET.lightBlue().defaultBlockState(), false);
    }

    /**
     * طاولات القراءة في جهة side (‎-1 غرباً، 1 شرقاً): سجّاد في الفراغ، طاولات بكراسٍ،
     * وفوق كل طاولة رفّ كتب أو شمعة مع فانوس معلّق.
     */
    private static void readingTables(ServerLevel level, int side, BlockState carpet, boolean books) {
        // side −1 gives columns −15..−11, side 1 gives 11..15. Carpet covers one more column on
        // each end and z −3..7, but only on air, so it never replaces blocks already placed.
        int mx = side * 11, sx = side * 15, lo = Math.min(mx, sx), hi = Math.max(mx, sx);
        for (int x = lo - 1; x <= hi + 1; x++)
            for (int z = BAY_Z[0] - 1; z <= BAY_Z[BAY_Z.length - 1] + 1; z++)
                if (air(level, x, Y, z)) set(level, x, Y, z, carpet);
        // For each bay: a fence leg with a bottom slab top for every column. Chairs sit on both
        // sides except at the two ends, giving three chairs per side.
        for (int z : BAY_Z) {
            for (int x = lo; x <= hi; x++) {
                set(level, x, Y, z, Blocks.BIRCH_FENCE.defaultBlockState());
                set(level, x, Y + 1, z, slab(Blocks.SMOOTH_QUARTZ_SLAB, false));
                // كراسٍ على الجانبين ما عدا طرفي الطاولة
                if (x != lo && x != hi) {
                    set(level, x, Y, z - 1, stairs(Blocks.BIRCH_STAIRS, Direction.NORTH));
                    set(level, x, Y, z + 1, stairs(Blocks.BIRCH_STAIRS, Direction.SOUTH));
                }
            }
            // px = side·13 is the table middle. With books, a chiseled bookshelf and a one-candle
            // holder go one column outward. Otherwise two candles go there, with a flower pot one
            // column inward.
            int px = side * 13;
            set(level, px, Y + 2, z,
                    books ? Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                          : Blocks.DYED_CANDLE.white().defaultBlockState()
                                .setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true));
            if (books)
                set(level, px + side, Y + 2, z, Blocks.DYED_CANDLE.white().defaultBlockState()
                        .setValue(CandleBlock.CANDLES, 1).setValue(CandleBlock.LIT, true));
            else
                set(level, px - side, Y + 2, z, Blocks.FLOWER_POT.defaultBlockState());
            // Chain from Y+7 to CEIL−1 holding a hanging lantern at Y+6 above each table middle.
            for (int y = Y + 7; y <= CEIL - 1; y++) set(level, px, y, z, Blocks.IRON_CHAIN.defaultBlockState());
            set(level, px, Y + 6, z,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static void south(ServerLevel level, Geo.Put east) {
        // mural runs first, so the sill and lanterns on z = 14 that follow are placed afterwards.
        // The sill runs x 0..10 at Y, chiseled at 0, 5 and 10, top slabs between. It replaces the
        // base stairs from walls and the chiseled base of the x = 4 pilaster. Lanterns stand on 5
        // and 10.
        mural(level);
        // عتبة الجدار الجنوبي بفانوسين
        for (int x = 0; x <= 10; x++)
            east.set(x, Y, 14, x % 5 == 0 ? CHISELED : slab(Blocks.SMOOTH_QUARTZ_SLAB, true));
        // Lanterns on the chiseled sill blocks at x 5 and 10.
        for (int x : new int[]{5, 10})
            east.set(x, Y + 1, 14, Blocks.LANTERN.defaultBlockState());
        // حوض أزالية مزهرة في الركن
        int tx = 16, tz = -12;
        // The planter centre is tx = 16, tz = −12: a 3×3 at Y with a double-slab rim and moss in
        // the middle.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                east.set(tx + dx, Y, tz + dz, Math.abs(dx) == 1 || Math.abs(dz) == 1
                        ? Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.DOUBLE)
                        : Blocks.MOSS_BLOCK.defaultBlockState());
        // Flowering azalea at Y+1, then birch logs at Y+2 and Y+3 as the trunk.
        east.set(tx, Y + 1, tz, Blocks.FLOWERING_AZALEA.defaultBlockState());
        for (int y = Y + 2; y <= Y + 3; y++)
            east.set(tx, y, tz, Blocks.BIRCH_LOG.defaultBlockState());
        // Canopy cells within Manhattan distance 3 of (tx, Y+5, tz) over dy 4..6. That makes 21
        // cells in the middle layer and 13 in each of the other two, 47 in all. PERSISTENT keeps
        // them from decaying with no log in range.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 4; dy <= 6; dy++)
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy - 5) <= 3)
                        east.set(tx + dx, Y + dy, tz + dz, Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()
                                .setValue(LeavesBlock.PERSISTENT, true));
    }

    /** لوحة جدارية على الجدار الجنوبي: خلفية سوداء بإطار ذهبي ونقاط بيضاء وشريط ألوان. */
    private static void mural(ServerLevel level) {
        // Drawn on the inner south face. The black field and frame cover the pilaster at (4, 14)
        // from Y+2 to Y+10.
        int z = 14;
        // Black field x −11..11, y Y+3..Y+9, framed by gold rows and columns one block out.
        fill(level, -11, Y + 3, z, 11, Y + 9, z, Blocks.CONCRETE.black().defaultBlockState());
        for (int x = -12; x <= 12; x++) {
            set(level, x, Y + 2, z, GOLD);
            set(level, x, Y + 10, z, GOLD);
        }
        for (int y = Y + 2; y <= Y + 10; y++) {
            set(level, -12, y, z, GOLD);
            set(level, 12, y, z, GOLD);
        }
        // Chiseled corners replace the gold frame at its four ends.
        for (int[] c : new int[][]{{-12, Y + 2}, {12, Y + 2}, {-12, Y + 10}, {12, Y + 10}})
            set(level, c[0], c[1], z, CHISELED);
        // Twelve white dots at Y+1+b[1], which is Y+4..Y+9, all inside the black field.
        for (int[] b : new int[][]{ {-10,8},{-8,4},{-6,7},{-4,3},{-1,8},{1,4},{3,8},{5,3},{-9,6},{-2,5},{7,8},{6,4} })
            set(level, b[0], Y + 1 + b[1], z, Blocks.CONCRETE.white().defaultBlockState());
        // A 3×3 shroomlight patch at x 8..10, y Y+5..Y+7, with an ochre froglight replacing its
        // centre.
        fill(level, 8, Y + 5, z, 10, Y + 7, z, Blocks.SHROOMLIGHT.defaultBlockState());
        set(level, 9, Y + 6, z, Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        // شريط ألوان متموّج
        Block[] band = {Blocks.DYED_TERRACOTTA.lightGray(), Blocks.DYED_TERRACOTTA.yellow(), Blocks.LAPIS_BLOCK,
                Blocks.DYED_TERRACOTTA.red(), Blocks.DYED_TERRACOTTA.orange(), Blocks.SMOOTH_SANDSTONE,
                Blocks.DYED_TERRACOTTA.lightBlue(), Blocks.CONCRETE.blue(), Blocks.SEA_LANTERN, Blocks.DYED_TERRACOTTA.gray()};
        // x = 6 − ⌊i·17/10⌋, minus 1 more from i = 5 on. This gives 6, 5, 3, 1, 0, −3, −5, −6, −8,
        // −10. y steps 0, +1, −1 around Y+6 with i mod 3. The band is written last, so it wins
        // over any dot it touches.
        for (int i = 0; i < band.length; i++)
            set(level, 6 - i * 17 / 10 - (i > 4 ? 1 : 0), Y + 6 + (i % 3 == 0 ? 0 : i % 3 == 1 ? 1 : -1), z,
                    band[i].defaultBlockState());
    }

    private static void fillBarrel(ServerLevel level, BlockPos pos, ItemStack... stacks) {
        // Does nothing unless a barrel entity exists at pos. Stacks go into slots 1, 4, 7 and so
        // on (i·3+1), replacing what was there. The calls here pass two or three stacks.
        if (level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel) {
            for (int i = 0; i < stacks.length; i++) barrel.setItem(i * 3 + 1, stacks[i]);
        }
    }

    private static ItemStack historyBook() {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = new ArrayList<>();
        // Six pages using translation keys aoso.book.history.1 to 6, so the text is resolved on
        // the client's language. Title and author are fixed strings, and generation is 0.
        for (int i = 1; i <= 6; i++) pages.add(Filterable.passThrough(Component.translatable("aoso.book.history." + i)));
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("تاريخ ممالك الأرض"), "مكتبة غاندي", 0, pages, true));
        return book;
    }
}
