package com.torrolor.saga.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A planned village or kingdom: roads, building lots and street decorations are
 * laid out once per site (and cached), then drawn chunk by chunk.
 */
final class RSite {
    enum Kind { VILLAGE, KINGDOM }

    // ---- band kinds ---------------------------------------------------------

    static final int ROAD = 0, STREET = 1, AVENUE = 2, SQUARE = 3;

    // ---- decoration kinds ---------------------------------------------------

    static final int LAMP = 0, TREE = 1, BENCH = 2, CART = 3, STALL = 4, WELL = 5, FOUNTAIN = 6,
            WALKER = 7, WALL_GUARD = 8, FLOWERS = 9, FEATHER = 10;

    /** @return the site centre packed as a block position. */
    long id() { return BlockPos.asLong(cx, cy, cz); }

    /** planning radius around the centre for a site kind */
    static int reach(Kind kind) { return kind == Kind.KINGDOM ? 95 : 48; }

    // ---- plan cache ---------------------------------------------------------

    /**
     * recently planned sites, keyed by position and seed; access-ordered and
     * capped at 24 entries, synchronized for use from several threads
     */
    private static final Map<Long, RSite> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<Long, RSite>(16, 0.75f, true) {
                // With access order on, get() also counts as a use, so once more than 24 plans are
                // held the one used least recently is dropped.
                @Override protected boolean removeEldestEntry(Map.Entry<Long, RSite> e) { return size() > 24; }
            });

    /**
     * Offsets of the castle's east edge and south edge from the centre, matching the literals 26
     * and -17 used in planKingdom and draw.
     */
    static final int CASTLE_X = 26;
    static final int CASTLE_Z1 = -17;

    /**
     * Empties the cache, so the next call to of() plans every site again from scratch.
     */
    static void forget() { CACHE.clear(); }

    static RSite of(Kind kind, int cx, int cy, int cz, long seed, int ptag,
            ChunkGenerator gen, WorldGenLevel level) {
        // The seed is mixed into the key so the same centre under another seed gets its own plan.
        // The cache is checked before planning because a plan is built once per site and reused
        // for every chunk drawn.
        long k = BlockPos.asLong(cx, cy, cz) ^ (seed * 31L);
        RSite s = CACHE.get(k);
        if (s == null) {
            s = new RSite(kind, cx, cy, cz, seed, ptag);
            s.plan(gen, level);
            CACHE.put(k, s);
        }
        return s;
    }

    // ---- data ---------------------------------------------------------------

    final Kind kind;
    final int cx, cy, cz;
    final long seed;
    final RPal pal;
    final RMason mason;
    final DyeColor color;    // accent colour for this site
    final int[] name;        // word indices of the site's name
    final int half;          // settlement half-extent (planning square)

    /** a rectangular stretch of road or square; kind is ROAD, STREET, AVENUE or SQUARE */
    record Band(int x0, int z0, int x1, int z1, int kind) {
        /**
         * True when the band is at least as long in x as in z, so a tie counts as running along x.
         * For example, the village's 11×11 square counts as along x.
         */
        boolean along() { return x1 - x0 >= z1 - z0; }
    }

    enum T { COTTAGE, HOUSE, TOWNHOUSE, BAKERY, BUTCHER, SMITHY, ARMORER, FLETCHER,
             TAILOR, MERCHANT, CHANGER, TAVERN, CHAPEL, CHURCH, STABLE, BARRACKS,
             MANSION, GUILD, FARM, WINDMILL, FARMHOUSE }

    /**
     * a building lot: footprint x0..x1 × z0..z1 with the given frontage and floor
     * count, drawn at height y. For farms, floors = 0 marks a field outside the
     * walls that is levelled at its own height.
     */
    record Lot(T t, int x0, int z0, int x1, int z1, Direction front, long salt, int floors, int y) {
        /**
         * Width runs across the frontage. A lot facing NORTH or SOUTH measures its width in x and
         * its depth in z; a lot facing EAST or WEST is the other way round.
         */
        int width() { return front.getAxis() == Direction.Axis.Z ? (x1 - x0 + 1) : (z1 - z0 + 1); }
        int depth() { return front.getAxis() == Direction.Axis.Z ? (z1 - z0 + 1) : (x1 - x0 + 1); }
    }

    /** a piece of scatter (lamp, tree, bench, cart, stall, well, fountain, walker, wall guard, flowers) */
    record Deco(int kind, int x, int z, Direction dir, long salt, int arg) { }

    /**
     * These lists are filled only inside plan(), before the site goes into the cache; draw only
     * reads them.
     */
    final List<Band> bands = new ArrayList<>();
    final List<Lot> lots = new ArrayList<>();
    final List<Deco> decos = new ArrayList<>();

    /** occupancy while planning (0 free, 1 road, 2 lot, 3 keep-out, 4 street prop,
     * 5 garden); sized once per {@link #plan}, covering the square out to {@link #reach}. */
    private byte[] occ; private int ox; private int oz; private int ow;

    /**
     * Colour, name and half-extent all come from one hash of cx, cz and seed, so they do not
     * depend on cy.
     */
    private RSite(Kind kind, int cx, int cy, int cz, long seed, int ptag) {
        this.kind = kind; this.cx = cx; this.cy = cy; this.cz = cz; this.seed = seed;
        this.pal = RPal.of(ptag);
        long h = RWriter.hash(cx, cz, seed);
        DyeColor[] palette = { DyeColor.RED, DyeColor.BLUE, DyeColor.GREEN, DyeColor.YELLOW,
                DyeColor.PURPLE, DyeColor.BLACK, DyeColor.WHITE, DyeColor.ORANGE, DyeColor.CYAN,
                DyeColor.LIGHT_BLUE };
        // floorMod keeps the index in 0..9 even when the hash is negative.
        this.color = palette[Math.floorMod(h, palette.length)];
        this.mason = RMason.of(pal, color);
        this.name = RealmNames.pick(h);
        // A village's half-extent is 30..36, which leaves room inside its reach of 48. The
        // unsigned shift keeps the value non-negative.
        this.half = kind == Kind.KINGDOM ? 56 : 30 + Math.floorMod(h >>> 9, 7);
    }

    // ---- planning -----------------------------------------------------------

    private void plan(ChunkGenerator gen, WorldGenLevel level) {
        int reach = reach(kind);
        // The grid covers cx±reach and cz±reach. For example, ow is 97 for a village and 191 for a
        // kingdom.
        ox = cx - reach; oz = cz - reach; ow = 2 * reach + 1;
        occ = new byte[ow * ow];
        // XOR-ing the seed gives the layout a different random stream from the constructor's
        // colour and name hash.
        Random r = new Random(RWriter.hash(cx, cz, seed ^ 0x5eedL));
        if (kind == Kind.KINGDOM) planKingdom(r, gen, level);
        else planVillage(r);
        // After this, free, mark and clear must not be called; cached sites keep only bands, lots
        // and decos.
        occ = null;   // only needed while planning
    }

    /**
     * Cells outside the grid count as taken, so nothing can be planned beyond the reach.
     */
    private boolean free(int x, int z) {
        int a = x - ox, b = z - oz;
        return a >= 0 && b >= 0 && a < ow && b < ow && occ[b * ow + a] == 0;
    }
    /**
     * Accepts corners in either order. Cells outside the grid are skipped, and a later mark
     * overwrites whatever value an earlier one left.
     */
    private void mark(int x0, int z0, int x1, int z1, int v) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                int a = x - ox, b = z - oz;
                if (a >= 0 && b >= 0 && a < ow && b < ow) occ[b * ow + a] = (byte) v;
            }
    }
    /**
     * Corners must be ordered low to high. If x0 > x1 or z0 > z1 the loops run zero times and the
     * area reads as clear.
     */
    private boolean clear(int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) if (!free(x, z)) return false;
        return true;
    }

    /**
     * Takes offsets from the centre, stores absolute coordinates with min/max corners, and marks
     * the band as road.
     */
    private void band(int x0, int z0, int x1, int z1, int kind) {
        Band b = new Band(cx + Math.min(x0, x1), cz + Math.min(z0, z1),
                cx + Math.max(x0, x1), cz + Math.max(z0, z1), kind);
        bands.add(b);
        mark(b.x0(), b.z0(), b.x1(), b.z1(), 1);
    }

    /** candidate frontage slots along the road network, nearest-first with noise */
    private record Slot(Band b, int side, int pos, double score) { }

    /**
     * Every cell of every band yields one slot on each side. With center set, the score is
     * distance plus up to 12 of noise. Otherwise it is up to 1000 of noise, so the order is nearly
     * random. Squares get 30 and avenues 10 taken off, so they fill first.
     */
    private List<Slot> slots(Random r, boolean center) {
        List<Slot> out = new ArrayList<>();
        for (Band b : bands) {
            boolean along = b.along();
            int lo = along ? b.x0() : b.z0(), hi = along ? b.x1() : b.z1();
            for (int side : new int[] { -1, 1 })
                for (int p = lo; p <= hi; p++) {
                    // Distance is measured from the band edge on that side, not from the band's
                    // middle line.
                    double d = along ? Math.hypot(p - cx, (side < 0 ? b.z0() : b.z1()) - cz)
                            : Math.hypot((side < 0 ? b.x0() : b.x1()) - cx, p - cz);
                    out.add(new Slot(b, side, p, (center ? d : 0) + r.nextDouble() * (center ? 12 : 1000)
                            - (b.kind() == SQUARE ? 30 : b.kind() == AVENUE ? 10 : 0)));
                }
        }
        // Lowest score first. Used slots are never removed, so place() relies on the occupancy
        // grid to reject them.
        out.sort(Comparator.comparingDouble(Slot::score));
        return out;
    }

    /** first free slot that a w×d lot fits, faces across the street, runs inward, fits the site */
    private boolean place(Want w, List<Slot> sl, Random r, int setback, int limit) {
        // A lot starts at the slot position and runs along the band for its width, overhanging the
        // band's end by at most 2. Its depth runs away from the road, past the setback.
        for (Slot s : sl) {
            Band b = s.b();
            int x0, z0, x1, z1; Direction front;
            if (b.along()) {
                x0 = s.pos(); x1 = x0 + w.w() - 1;
                if (x1 > b.x1() + 2) continue;
                // A lot on the low-z side of the band faces SOUTH, back toward the road; EAST,
                // WEST and NORTH follow the same rule.
                if (s.side() < 0) { z1 = b.z0() - 1 - setback; z0 = z1 - w.d() + 1; front = Direction.SOUTH; }
                else { z0 = b.z1() + 1 + setback; z1 = z0 + w.d() - 1; front = Direction.NORTH; }
            } else {
                z0 = s.pos(); z1 = z0 + w.w() - 1;
                if (z1 > b.z1() + 2) continue;
                if (s.side() < 0) { x1 = b.x0() - 1 - setback; x0 = x1 - w.d() + 1; front = Direction.EAST; }
                else { x0 = b.x1() + 1 + setback; x1 = x0 + w.d() - 1; front = Direction.WEST; }
            }
            if (!within(x0, z0, x1, z1, limit)) continue;
            // keep-out: leave a 1-block gap, but townhouses abut their neighbors
            int gap = w.t() == T.TOWNHOUSE ? 0 : 1;
            // The gap is left off the road-facing side. With setback 0 the front edge touches road
            // cells, so a gap there would always fail clear().
            int kx0 = x0 - (front == Direction.WEST ? 0 : gap), kx1 = x1 + (front == Direction.EAST ? 0 : gap);
            int kz0 = z0 - (front == Direction.NORTH ? 0 : gap),
                    kz1 = z1 + (front == Direction.SOUTH ? 0 : gap);
            if (!clear(kx0, kz0, kx1, kz1)) continue;
            // The gap is marked along with the lot, so neighbours keep their distance. Townhouses
            // have no gap and so can share walls.
            mark(kx0, kz0, kx1, kz1, 2);
            lots.add(new Lot(w.t(), x0, z0, x1, z1, front, r.nextLong(), w.floors(), cy));
            return true;
        }
        return false;
    }

    /**
     * A kingdom's limit is a square around the centre; a village's is a circle that all four
     * corners must lie inside.
     */
    private boolean within(int x0, int z0, int x1, int z1, int limit) {
        if (kind == Kind.KINGDOM)
            return Math.max(Math.max(Math.abs(x0 - cx), Math.abs(x1 - cx)),
                    Math.max(Math.abs(z0 - cz), Math.abs(z1 - cz))) <= limit;
        for (int[] c : new int[][] { { x0, z0 }, { x1, z0 }, { x0, z1 }, { x1, z1 } })
            if (Math.hypot(c[0] - cx, c[1] - cz) > limit) return false;
        return true;
    }

    /** lot request before placement */
    private record Want(T t, int w, int d, int floors) { }

    private void planVillage(Random r) {
        int half = this.half;
        boolean axisX = r.nextBoolean();      // the high street runs along axis
        int off = r.nextInt(5) - 2;           // and sits this far from center
        band(-5, -5, 5, 5, SQUARE);
        decos.add(new Deco(WELL, cx, cz, Direction.NORTH, r.nextLong(), 0));
        // the high street
        if (axisX) band(-half, off - 1, half, off + 1, ROAD);
        else band(off - 1, -half, off + 1, half, ROAD);
        // the lane across it, sometimes only on one side of the centre
        int bend = r.nextInt(3);              // 0 both sides, 1 positive side only, 2 negative side only
        // For example, with half 30: bend 0 runs the lane from -26 to 26, bend 1 from 0 to 26, and
        // bend 2 from -26 to 0.
        int part = bend == 1 ? 0 : -half + 4, full = bend == 2 ? 0 : half - 4;
        if (axisX) band(-1, part, 1, full, ROAD);
        else band(part, -1, full, 1, ROAD);
        // ...sometimes a cross lane near one end, for variety
        if (r.nextInt(3) > 0) {
            // The cross lane sits 14..16 blocks to one side of the high street.
            int o2 = (r.nextBoolean() ? 1 : -1) * (14 + r.nextInt(3));
            int a = -half / 2 - r.nextInt(6), b2 = half / 2 + r.nextInt(6);
            if (axisX) band(a, o2 - 1, b2, o2 + 1, ROAD);
            else band(o2 - 1, a, o2 + 1, b2, ROAD);
        }
        // one chapel, the tavern, a trade or two, homes, and a scatter of farms
        List<Want> want = new ArrayList<>();
        want.add(new Want(T.CHAPEL, 9, 15, 1));
        want.add(new Want(T.TAVERN, 13, 11, 2));
        want.add(new Want(T.SMITHY, 11, 9, 1));
        want.add(new Want(T.BAKERY, 9, 9, 2));
        want.add(new Want(T.MERCHANT, 9, 9, 2));
        if (r.nextBoolean()) want.add(new Want(T.BUTCHER, 9, 9, 1));
        if (r.nextBoolean()) want.add(new Want(T.TAILOR, 9, 9, 2));
        if (r.nextInt(3) > 0) want.add(new Want(T.STABLE, 11, 8, 1));
        want.add(new Want(T.FARMHOUSE, 9, 8, 1));
        want.add(new Want(T.FARMHOUSE, 9, 8, 1));
        if (r.nextBoolean()) want.add(new Want(T.WINDMILL, 7, 7, 1));
        // fourteen homes, about a third of them two-story houses
        for (int h = 0; h < 14; h++)
            want.add(r.nextInt(3) == 0 ? new Want(T.HOUSE, 9, 9, 2)
                    : new Want(T.COTTAGE, 7 + r.nextInt(2) * 2, 7 + r.nextInt(2), 1));
        // lots are placed in request order, each on the best slot still free
        List<Slot> sl = slots(r, true);
        // Wants that find no slot are dropped, so the lists at the top of the want list are the
        // most likely to be built.
        for (Want w : want) place(w, sl, r, 1, half - 1);
        // up to four farms on a ring near the edge of the village
        for (int k = 0; k < 40 && lots.stream().filter(l -> l.t() == T.FARM).count() < 4; k++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // For example, with half 30 the farm centres lie 16..21 blocks from the centre.
            double rad = half - 9 - r.nextInt(6);
            int fx = cx + (int) (Math.cos(ang) * rad), fz = cz + (int) (Math.sin(ang) * rad);
            int w = 9 + r.nextInt(2) * 2, d = 9;
            int x0 = fx - w / 2, z0 = fz - d / 2, x1 = x0 + w - 1, z1 = z0 + d - 1;
            // A one-block rim around each farm must also be free, and it is marked with the farm.
            if (within(x0, z0, x1, z1, half - 1) && clear(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) {
                mark(x0 - 1, z0 - 1, x1 + 1, z1 + 1, 2);
                lots.add(new Lot(T.FARM, x0, z0, x1, z1, Direction.NORTH, r.nextLong(), 1, cy));
            }
        }
        streetThings(r, 9, 6);
        gardens(r, half - 1, 40);
    }

    private void planKingdom(Random r, ChunkGenerator gen, WorldGenLevel level) {
        int half = this.half;
        // Cells with |x| or |z| of 54..56, for half 56, are the wall ring and stay keep-out.
        int inner = half - 3;
        // keep the wall ring free of lots and props
        for (int x = -half; x <= half; x++)
            for (int z = -half; z <= half; z++)
                if (Math.abs(x) > inner || Math.abs(z) > inner) mark(cx + x, cz + z, cx + x, cz + z, 3);
        // the castle grounds in the north
        mark(cx - 26 - 6, cz - half + 3, cx + 26 + 6, cz - 17 + 6, 3);
        // streets along the inside of the walls
        band(-half + 3, -half + 3, -half + 6, half - 3, STREET);
        band(half - 6, -half + 3, half - 3, half - 3, STREET);
        band(-half + 3, half - 6, half - 3, half - 3, STREET);
        // The north wall street is split at x = -33 and 33, leaving the castle grounds
        // (cx-32..cx+32) unbroken.
        band(-half + 3, -half + 3, -33, -half + 6, STREET);
        band(33, -half + 3, half - 3, -half + 6, STREET);
        // the avenues
        band(-half + 7, -10, half - 7, -6, AVENUE);
        band(-3, -14, 3, half - 7, AVENUE);
        band(-half + 7, 13, half - 7, 17, AVENUE);
        // The square spans z 3..27, so its middle row is z 15. The fountain sits there, and the
        // field check keeps away from that line.
        band(-15, 3, 15, 27, SQUARE);   // the market square
        // side streets
        for (int s : new int[] { -1, 1 })
            band(s * 25, -5, s * 27, half - 7, STREET);
        band(-half + 7, 32, half - 7, 34, STREET);
        band(-half + 7, -30, -33, -28, STREET);
        band(33, -30, half - 7, -28, STREET);
        List<Want> want = new ArrayList<>();
        want.add(new Want(T.CHURCH, 13, 21, 1));
        want.add(new Want(T.GUILD, 13, 13, 2));
        for (int i = 0; i < 3; i++) want.add(new Want(T.MANSION, 13, 13, 3));
        for (int i = 0; i < 2; i++) want.add(new Want(T.TAVERN, 13, 11, 2));
        for (int i = 0; i < 2; i++) want.add(new Want(T.BARRACKS, 13, 9, 2));
        want.add(new Want(T.STABLE, 14, 8, 1));
        for (int i = 0; i < 2; i++) want.add(new Want(T.SMITHY, 11, 9, 1));
        want.add(new Want(T.ARMORER, 9, 10, 2));
        want.add(new Want(T.FLETCHER, 9, 10, 2));
        for (int i = 0; i < 2; i++) want.add(new Want(T.TAILOR, 9, 10, 2));
        for (int i = 0; i < 2; i++) want.add(new Want(T.BAKERY, 9, 10, 2));
        want.add(new Want(T.BUTCHER, 9, 10, 2));
        for (int i = 0; i < 3; i++) want.add(new Want(T.MERCHANT, 9, 10, 2));
        want.add(new Want(T.CHANGER, 9, 10, 2));
        // rows of narrow townhouses fill the rest, a third of them three stories
        for (int i = 0; i < 110; i++)
            want.add(new Want(T.TOWNHOUSE, 6 + r.nextInt(4), 7 + r.nextInt(3), 2 + (r.nextInt(3) == 0 ? 1 : 0)));
        // The limit half-4 (52 for half 56) keeps lots and their 1-block gap inside the ring that
        // starts at 54.
        List<Slot> sl = slots(r, true);
        for (Want w : want) place(w, sl, r, 0, half - 4);
        // civic scatter: fountain in the square, stalls and wall guards
        decos.add(new Deco(FOUNTAIN, cx, cz + 15, Direction.NORTH, r.nextLong(), 0));
        // market stalls along both edges of the square; the argument is the trader's role
        Townsfolk.Role[] traders = { Townsfolk.Role.FARMER, Townsfolk.Role.BAKER, Townsfolk.Role.BUTCHER,
                Townsfolk.Role.TAILOR, Townsfolk.Role.MERCHANT, Townsfolk.Role.FLETCHER, Townsfolk.Role.FARMER,
                Townsfolk.Role.MERCHANT };
        int trI = 0;
        // mx takes the values -12, -6, 0 and 6. That gives four pairs, eight stalls in all, and
        // each trader in the array is used once.
        for (int mx = -12; mx <= 8; mx += 6) {
            decos.add(new Deco(STALL, cx + mx, cz + 5, Direction.SOUTH, r.nextLong(),
                    traders[trI++ % traders.length].ordinal()));
            decos.add(new Deco(STALL, cx + mx + 4, cz + 25, Direction.NORTH, r.nextLong(),
                    traders[trI++ % traders.length].ordinal()));
        }
        for (int k = 0; k < 6; k++) {
            // o lies in -(half-3)..half-4. Sides 0 and 1 put the guard on the west or east wall,
            // sides 2 and 3 on the north or south wall.
            int side = r.nextInt(4), o = r.nextInt(2 * half - 6) - (half - 3);
            int px = side == 0 ? -half + 1 : side == 1 ? half - 1 : o;
            int pz = side == 2 ? -half + 1 : side == 3 ? half - 1 : o;
            decos.add(new Deco(WALL_GUARD, cx + px, cz + pz, Direction.NORTH, r.nextLong(), 0));
        }
        streetThings(r, 10, 18);
        gardens(r, half - 4, 60);
        // fields outside the walls, each levelled at its own ground height
        RandomState rs = level.getLevel().getChunkSource().randomState();
        int placed = 0;
        // Up to 12 fields, tried at most 120 times.
        for (int k = 0; k < 120 && placed < 12; k++) {
            int side = r.nextInt(4), along = r.nextInt(2 * half) - half;
            // Fields lie 20..27 beyond the half-extent. For example, with half 56 that is 76..83
            // from the centre, past the blended ground that terraform lays out to 81.
            int d = half + 15 + 5 + r.nextInt(8);
            int fx = cx + (side == 0 ? -d : side == 1 ? d : along);
            int fz = cz + (side == 2 ? -d : side == 3 ? d : along);
            int w = 9 + r.nextInt(3) * 2, dp = 9 + r.nextInt(2) * 2;
            int x0 = fx - w / 2, z0 = fz - dp / 2, x1 = x0 + w - 1, z1 = z0 + dp - 1;
            // stay off the roads leading out along the centre lines
            if (Math.abs(fx - cx) < 9 || Math.abs(fz - cz - 15) < 9) continue;
            // A two-block rim must also be free, and it is marked with the field.
            if (!clear(x0 - 2, z0 - 2, x1 + 2, z1 + 2)) continue;
            // The limit is 93, so the field plus its 2-block rim stays inside the occupancy grid,
            // which reaches to 95.
            int lim = reach(kind) - 2;   // stay inside this site's planning square
            if (Math.abs(x0 - cx) > lim || Math.abs(x1 - cx) > lim
                    || Math.abs(z0 - cz) > lim || Math.abs(z1 - cz) > lim) continue;
            int gy = gen.getBaseHeight(fx, fz, Heightmap.Types.WORLD_SURFACE_WG, level, rs) - 1;
            int floor = gen.getBaseHeight(fx, fz, Heightmap.Types.OCEAN_FLOOR_WG, level, rs) - 1;
            // Ocean floor more than one block below the surface means at least two blocks of water
            // at the field's centre.
            if (floor < gy - 1) continue;          // water over the ground
            if (Math.abs(gy - cy) > 10) continue;  // too far above or below the town
            mark(x0 - 2, z0 - 2, x1 + 2, z1 + 2, 2);
            // floors 0 marks this as an outside field at its own height gy, not at cy.
            lots.add(new Lot(T.FARM, x0, z0, x1, z1, Direction.NORTH, r.nextLong(), 0, gy));
            placed++;
        }
    }

    /** lamps at square corners, roadside props along streets, and walkers on the roads */
    private void streetThings(Random r, int spacing, int extraProps) {
        for (Band b : bands) {
            // Squares get only their four corner lamps and no roadside props.
            if (b.kind() == SQUARE) {   // lamps at the four corners of the square
                for (int[] c : new int[][] { { b.x0(), b.z0() }, { b.x1(), b.z0() },
                        { b.x0(), b.z1() }, { b.x1(), b.z1() } })
                    decos.add(new Deco(LAMP, c[0], c[1], Direction.NORTH, 0, 0));
                continue;
            }
            boolean along = b.along();
            int lo = along ? b.x0() : b.z0(), hi = along ? b.x1() : b.z1();
            // The first prop starts at a random offset in 0..spacing-1, so rows differ between
            // bands.
            for (int p = lo + r.nextInt(spacing); p <= hi; p += spacing)
                for (int side : new int[] { -1, 1 }) {
                    // Props stand on the cell just outside the band's long edge.
                    int tx = along ? p : (side < 0 ? b.x0() - 1 : b.x1() + 1);
                    int tz = along ? (side < 0 ? b.z0() - 1 : b.z1() + 1) : p;
                    // Marking a cell as prop keeps later props and gardens off it.
                    if (!free(tx, tz)) continue;
                    mark(tx, tz, tx, tz, 4);
                    // Out of ten picks: 0-5 give a lamp, 6-7 a bench, and 8 a cart if the cell
                    // clockwise is free. Anything else gives flowers.
                    int pick = r.nextInt(10);
                    Direction face = along ? (side < 0 ? Direction.SOUTH : Direction.NORTH)
                            : (side < 0 ? Direction.EAST : Direction.WEST);
                    if (pick < 6) decos.add(new Deco(LAMP, tx, tz, face, 0, 0));
                    else if (pick < 8) decos.add(new Deco(BENCH, tx, tz, face, 0, 0));
                    else if (pick < 9 && free(tx + face.getClockWise().getStepX(),
                            tz + face.getClockWise().getStepZ()))
                        decos.add(new Deco(CART, tx, tz, face.getClockWise(), r.nextLong(), 0));
                    else decos.add(new Deco(FLOWERS, tx, tz, face, r.nextLong(), 0));
                }
        }
        // walkers: pick a band, take a random cell on it
        for (int k = 0; k < extraProps; k++) {
            // The band list is never empty here, because both plans add at least a square and a
            // road first. Walkers may land on any band, squares included.
            Band b = bands.get(r.nextInt(bands.size()));
            int tx = b.x0() + r.nextInt(b.x1() - b.x0() + 1);
            int tz = b.z0() + r.nextInt(b.z1() - b.z0() + 1);
            decos.add(new Deco(WALKER, tx, tz, Direction.from2DDataValue(r.nextInt(4)), r.nextLong(), 0));
        }
    }

    private void gardens(Random r, int range, int count) {
        // Gives up after six tries per requested tree, or as soon as all are placed.
        for (int tries = 0, budget = count * 6; tries < budget && count > 0; tries++) {
            int x = cx + r.nextInt(2 * range + 1) - range, z = cz + r.nextInt(2 * range + 1) - range;
            // A 5×5 area must be free but only 3×3 is marked. Two trees therefore end up at least
            // 4 apart along some axis.
            if (!within(x, z, x, z, range) || !clear(x - 2, z - 2, x + 2, z + 2)) continue;
            mark(x - 1, z - 1, x + 1, z + 1, 5);
            decos.add(new Deco(TREE, x, z, Direction.NORTH, r.nextLong(), 0));
            count--;
        }
    }

    // ---- the drawing pass ---------------------------------------------------

    /** write paving + buildings + street things + farms through this chunk's window */
    void draw(RCtx ctx, ChunkGenerator gen) {
        // Order matters: ground first, then paving, then walls and castle over the streets, then
        // buildings, then scatter on top.
        RWriter w = ctx.w;
        terraform(ctx);
        sweep(ctx);
        // streets and squares
        for (Band b : bands) {
            if (!w.touches(b.x0(), b.z0(), b.x1(), b.z1())) continue;
            for (int x = Math.max(b.x0(), w.box.minX()); x <= Math.min(b.x1(), w.box.maxX()); x++)
                for (int z = Math.max(b.z0(), w.box.minZ()); z <= Math.min(b.z1(), w.box.maxZ()); z++) {
                    // Paving goes at cy, the level that terraform gives the ground inside the keep
                    // radius.
                    w.set(x, cy, z, paving(b, x, z));
                    // keep four blocks of headroom above the paving
                    for (int y = cy + 1; y <= cy + 4; y++)
                        if (!w.get(x, y, z).isAir()) w.set(x, y, z, RWriter.AIR);
                }
        }
        // town walls and the castle, drawn over the streets around them
        if (kind == Kind.KINGDOM) {
            RCastle.town(ctx, this);
            RCastle.castle(ctx, cx, cy, cx - 26, cz - half + 3, cx + 26, cz - 17, seed + 4);
        }
        // lots
        for (Lot l : lots) {
            // A lot is drawn when its footprint, grown by four blocks, touches this window;
            // otherwise it is skipped.
            if (!w.touches(l.x0() - 4, l.z0() - 4, l.x1() + 4, l.z1() + 4)) continue;
            drawLot(ctx, l);
        }
        // scatter
        for (Deco d : decos) {
            if (!w.touches(d.x() - 6, d.z() - 6, d.x() + 6, d.z() + 6)) continue;
            drawDeco(ctx, d);
        }
        w.finish();
    }

    private BlockState paving(Band b, int x, int z) {
        // The hash depends only on position and seed, so each chunk picks the same paving for a
        // shared cell.
        long h = RWriter.hash(x, z, seed);
        RPal p = pal;
        if (kind == Kind.VILLAGE) {
            if (b.kind() == SQUARE)
                return (h & 3) == 0 ? RPal.s(p.found) : RPal.s(p.road2 == Blocks.SAND ? Blocks.SMOOTH_SANDSTONE : Blocks.GRAVEL);
            // Village roads: one eighth coarse dirt, one eighth road2, and the rest road.
            return (h & 7) == 0 ? RPal.s(Blocks.COARSE_DIRT) : (h & 7) == 1 ? RPal.s(p.road2) : RPal.s(p.road);
        }
        if (b.kind() == SQUARE || b.kind() == AVENUE) {
            // Edges are the long sides of the band: the z edges for a band running along x.
            boolean edge = b.along() ? (z == b.z0() || z == b.z1()) : (x == b.x0() || x == b.x1());
            if (edge && b.kind() == AVENUE) return RPal.s(p.pave2);
            // Squares and avenue centres: one eighth found, two eighths pave2, and five eighths
            // pave.
            return (h & 7) == 0 ? RPal.s(p.found) : (h & 7) < 3 ? RPal.s(p.pave2) : RPal.s(p.pave);
        }
        // Streets: found, except where h & 3 is 1.
        return (h & 3) == 0 ? RPal.s(p.found) : (h & 3) == 1 ?
                RPal.s(p.road2 == Blocks.SAND ? Blocks.SANDSTONE : Blocks.ANDESITE) : RPal.s(p.found);
    }

    private void drawLot(RCtx ctx, Lot l) {
        RFrame f = RFrame.lot(ctx.w, l.x0(), l.z0(), l.x1(), l.z1(), l.y(), l.front());
        int w = l.width(), d = l.depth();
        switch (l.t()) {
            case COTTAGE -> RBuild.house(ctx, f, w, d, 1, l.salt(), RBuild.Inside.HOME, false,
                    (l.salt() & 3) == 0);
            case HOUSE -> RBuild.house(ctx, f, w, d, 2, l.salt(), RBuild.Inside.HOME, false,
                    (l.salt() & 1) == 0);
            // The unsigned shift keeps the value non-negative, so the remainder is 0..2 and about
            // two townhouses in three pass.
            case TOWNHOUSE -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.HOME, true,
                    (l.salt() >>> 27) % 3 != 0);
            case BAKERY -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.BAKER, kind == Kind.KINGDOM, true);
            case BUTCHER -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.BUTCHER, kind == Kind.KINGDOM, true);
            case SMITHY -> RBuild.smithy(ctx, f, w, d, l.salt());
            case ARMORER -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.ARMORER, true, true);
            case FLETCHER -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.FLETCHER, true, true);
            case TAILOR -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.TAILOR, kind == Kind.KINGDOM, true);
            case MERCHANT -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.MERCHANT, kind == Kind.KINGDOM, true);
            case CHANGER -> RBuild.house(ctx, f, w, d, l.floors(), l.salt(), RBuild.Inside.CHANGER, true, true);
            case TAVERN -> RBuild.house(ctx, f, w, d, 2, l.salt(), RBuild.Inside.TAVERN, false, true);
            case CHAPEL -> RBuild.chapel(ctx, f, w, d, l.salt(), false);
            case CHURCH -> RBuild.chapel(ctx, f, w, d, l.salt(), true);
            case STABLE -> RBuild.stable(ctx, f, w, d, l.salt());
            case BARRACKS -> RBuild.house(ctx, f, w, d, 2, l.salt(), RBuild.Inside.BARRACKS, false, true);
            case MANSION -> RBuild.house(ctx, f, w, d, 3, l.salt(), RBuild.Inside.MANSION, false, true);
            case GUILD -> RBuild.house(ctx, f, w, d, 2, l.salt(), RBuild.Inside.GUILD, false, true);
            case FARM -> {
                if (l.floors() == 0) levelField(ctx, l);   // fields outside the walls are levelled first
                // Outside fields were levelled just above, so the flag passed here is false for
                // them.
                RBuild.farm(ctx, f, w, d, l.salt(), l.floors() != 0);
                // about half the farms get a farmer at work
                if ((l.salt() >>> 11 & 1) == 0)
                    ctx.folk(f, Townsfolk.Role.FARMER, w / 2 + 1, 1, 1, Direction.NORTH, l.salt());
            }
            case WINDMILL -> RBuild.windmill(ctx, f, l.salt());
            case FARMHOUSE -> RBuild.house(ctx, f, w, d, 1, l.salt(), RBuild.Inside.FARMHOUSE,
                    false, false);
        }
    }

    /**
     * level a field lot (plus a one-block rim) at the lot's height: clear
     * everything above it, fill dirt below it, and top it with the palette's ground
     */
    private void levelField(RCtx ctx, Lot l) {
        RWriter w = ctx.w;
        // Only columns inside the writer's area are touched, including a one-block rim around the
        // lot.
        for (int x = l.x0() - 1; x <= l.x1() + 1; x++)
            for (int z = l.z0() - 1; z <= l.z1() + 1; z++) {
                if (!w.in(x, z)) continue;
                int g = ground(w.level, x, z);
                for (int y = l.y() + 1; y <= Math.max(g, l.y()) + 6; y++) w.set(x, y, z, RWriter.AIR);
                for (int y = Math.min(g, l.y()); y < l.y(); y++) w.set(x, y, z, RPal.s(Blocks.DIRT));
                w.set(x, l.y(), z, RPal.s(pal.ground));
            }
    }

    private void drawDeco(RCtx ctx, Deco d) {
        RWriter w = ctx.w;
        int cy = this.cy;
        switch (d.kind()) {
            case LAMP -> RBuild.lamp(ctx, d.x(), cy, d.z());
            case TREE -> {
                if (w.in(d.x(), d.z())) w.set(d.x(), cy, d.z(), RPal.s(Blocks.GRASS_BLOCK));
                RBuild.tree(ctx, d.x(), cy, d.z(), d.salt());
            }
            case BENCH -> RBuild.bench(ctx, d.x(), cy, d.z(), d.dir());
            case CART -> RBuild.cart(ctx, new RFrame(w, d.x(), cy, d.z(), d.dir()), d.salt());
            case STALL -> RBuild.stall(ctx, new RFrame(w, d.x(), cy, d.z(), d.dir()),
                    Townsfolk.Role.values()[d.arg()], d.salt());
            case WELL -> RBuild.well(ctx, d.x(), cy, d.z(), d.salt());
            case FOUNTAIN -> RBuild.fountain(ctx, d.x(), cy, d.z());
            // In a kingdom, salt & 7 == 0 gives a guard. Salt & 7 == 1 gives a noble in either
            // kind, and all other walkers are peasants.
            case WALKER -> ctx.folk(kind == Kind.KINGDOM && (d.salt() & 7) == 0
                    ? Townsfolk.Role.GUARD : (d.salt() & 7) == 1 ? Townsfolk.Role.NOBLE : Townsfolk.Role.PEASANT,
                    d.x(), cy + 1, d.z(), d.dir().toYRot(), d.salt(), false);
            // The guard stands 13 blocks above cy, which is 12 above where walkers stand.
            case WALL_GUARD -> ctx.folk(Townsfolk.Role.GUARD, d.x(), cy + 12 + 1,
                    d.z(), d.dir().toYRot(), d.salt(), false);
            case FLOWERS -> {
                // a single flower on grass beside the road
                w.set(d.x(), cy, d.z(), RPal.s(Blocks.GRASS_BLOCK));
                w.set(d.x(), cy + 1, d.z(), RPal.s(RPal.flower(d.salt())));
            }
            default -> {}
        }
    }

    /** flatten this chunk's share of the settlement and blend it into the terrain around */
    private void terraform(RCtx ctx) {
        RWriter w = ctx.w;
        // A kingdom keeps 15 blocks past its half-extent flat. For example, with half 56 the keep
        // is 71, and blending runs out to 81.
        int keep = kind == Kind.KINGDOM ? half + 15 : half;
        for (int x = w.box.minX(); x <= w.box.maxX(); x++)
            for (int z = w.box.minZ(); z <= w.box.maxZ(); z++) {
                // The same metrics as within(): a square for a kingdom, a circle for a village.
                double dd = kind == Kind.KINGDOM ? Math.max(Math.abs(x - cx), Math.abs(z - cz))
                        : Math.hypot(x - cx, z - cz);
                if (dd > keep + 10) continue;
                int g = ground(w.level, x, z);
                BlockState top = w.get(x, g, z);
                // An unnatural top is replaced: sandstone becomes sand in a SOUTHERN palette, and
                // anything else becomes grass.
                if (!top.is(Blocks.GRASS_BLOCK) && !top.is(Blocks.SAND) && !top.is(Blocks.PODZOL)
                        && !top.is(Blocks.RED_SAND) && !top.is(Blocks.COARSE_DIRT))
                    top = RPal.s(pal.kind == RPal.Kind.SOUTHERN && top.is(Blocks.SANDSTONE)
                            ? Blocks.SAND : Blocks.GRASS_BLOCK);
                // Sand and red sand get sandstone beneath them; any other top gets dirt.
                BlockState sub = top.is(Blocks.SAND) || top.is(Blocks.RED_SAND)
                        ? RPal.s(Blocks.SANDSTONE) : RPal.s(Blocks.DIRT);
                // inside the keep radius the ground sits at cy; beyond it, a
                // smoothstep blend back to the natural ground over ten blocks
                int tz;
                if (dd <= keep) tz = cy;
                else {
                    // Smoothstep. For example, at dd = keep+5, t is 0.5 and the level is halfway
                    // between cy and g. At keep+10 it reaches g exactly, which meets the unchanged
                    // ground beyond.
                    double t = (dd - keep) / 10.0; t = t * t * (3.0 - 2.0 * t);
                    tz = (int) Math.round(cy + (g - cy) * t);
                }
                // Lowering the ground clears the column from the new level up to the old ground.
                if (g > tz) for (int y = tz + 1; y <= g; y++) w.set(x, y, z, RWriter.AIR);
                else {
                    for (int y = g + 1; y < tz; y++) w.set(x, y, z, sub);          // fill up to the new level
                    // Replaces at most six fluid blocks going down from g, stopping at the first
                    // non-fluid block.
                    if (g < tz - 1 || !w.get(x, g, z).getFluidState().isEmpty()) {
                        for (int y = g; y > g - 6 && !w.get(x, y, z).getFluidState().isEmpty(); y--)
                            w.set(x, y, z, sub);                                     // fill shallow water below
                    }
                }
                // Top and sub are always written, even where the level is unchanged.
                w.set(x, tz, z, top);
                w.set(x, tz - 1, z, sub);
                // clear everything above the keep radius; outside it, only trees, brush and fluids
                for (int y = tz + 1; y <= tz + 28; y++) {
                    // Stops at the first air block that is above both the old ground+1 and tz+8,
                    // so open sky is not scanned to tz+28.
                    BlockState s = w.get(x, y, z);
                    if (s.isAir()) {
                        if (y > g + 1 && y > tz + 8) break; continue;
                    }
                    // Outside the keep radius only logs, leaves, replaceable blocks and fluids are
                    // cleared; inside it everything goes.
                    if (dd > keep && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES)
                            && !s.canBeReplaced() && s.getFluidState().isEmpty()) continue;
                    w.set(x, y, z, RWriter.AIR);
                }
            }
    }

    /**
     * remove natural leaves, vines, cocoa and bee nests near this chunk that lie
     * inside the settlement but outside the writer's own area
     */
    private void sweep(RCtx ctx) {
        RWriter w = ctx.w;
        int keep = kind == Kind.KINGDOM ? half + 15 : half;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans a 7-block border around the writer's area, and only cells outside that area and
        // inside the keep distance, without the 10-block blend.
        for (int x = w.box.minX() - 7; x <= w.box.maxX() + 7; x++)
            for (int z = w.box.minZ() - 7; z <= w.box.maxZ() + 7; z++) {
                if (w.in(x, z) || ((kind == Kind.KINGDOM ? Math.max(Math.abs(x - cx), Math.abs(z - cz))
                        : Math.hypot(x - cx, z - cz)) > keep)) continue;
                // Only cy+1..cy+40 is scanned.
                for (int y = cy + 1; y <= cy + 40; y++) {
                    BlockState s = w.level.getBlockState(m.set(x, y, z));
                    // Persistent leaves are kept. Flag 2 sends the change to clients without
                    // neighbour updates.
                    if ((s.getBlock() instanceof LeavesBlock && !s.getValue(LeavesBlock.PERSISTENT))
                            || s.is(Blocks.VINE) || s.is(Blocks.COCOA) || s.is(Blocks.BEE_NEST))
                        w.level.setBlock(m, RWriter.AIR, 2);
                }
            }
    }

    /** worldgen surface estimate for terraforming (actual surface, not seabed) */
    static int ground(WorldGenLevel level, int x, int z) {
        // Starts at the top block of the worldgen surface heightmap and walks down past clutter.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x,
                level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1, z);
        // If no solid ground is found, this returns one above the minimum build height.
        while (p.getY() > level.getMinY() + 1) {
            BlockState s = level.getBlockState(p);
            // skip trees, plants, fluids, snow layers, bee nests and similar surface clutter
            if (!s.isAir() && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES)
                    && !s.canBeReplaced() && s.getFluidState().isEmpty()
                    && !s.is(Blocks.BAMBOO) && !s.is(Blocks.CACTUS)
                    && !s.is(Blocks.MUSHROOM_STEM) && !s.is(Blocks.BROWN_MUSHROOM_BLOCK)
                    && !s.is(Blocks.RED_MUSHROOM_BLOCK) && !s.is(Blocks.SNOW)
                    && !s.is(Blocks.BEE_NEST) && !(s.getBlock() instanceof BushBlock))
                return p.getY();
            p.move(0, -1, 0);
        }
        return p.getY();
    }
}
