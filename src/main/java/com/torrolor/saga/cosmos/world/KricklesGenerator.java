/*
 * Builds the Krickles terrain column by column from fixed-seed simplex noise rather than from the
 * world's RandomState, which neither height nor column reads. height supplies the surface level:
 * it flattens toward GROUND near the origin and defers to KricklesCastle in the core. column turns
 * that height into an array of block states indexed by y, carving caves and laying soil, sand,
 * water or castle masonry. buildTerrain copies each column into the chunk and its heightmaps, and
 * getBaseHeight and getBaseColumn recompute the same column for height queries. Decoration then
 * adds sapphire veins, trees, crystals and the central builds through a Writer that is finished
 * last.
 */
package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.registry.AosoBlocks;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Generatore di Krickles: il terreno solido viene calcolato direttamente dal
 * rumore, con il castello nel cuore, una pianura spianata intorno e grotte
 * solo fuori dal disco centrale.
 */
public class KricklesGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialized; terrain shape comes from the fixed-seed noises below,
     * so the codec carries nothing about it.
     */
    public static final MapCodec<KricklesGenerator> CODEC = RecordCodecBuilder.mapCodec(
            inst -> inst.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource)
            ).apply(inst, inst.stable((Function<BiomeSource, KricklesGenerator>) KricklesGenerator::new)));

    /**
     * MIN_Y and HEIGHT are reported as the generator's floor and depth, SEA is the level low
     * columns are filled with water up to, and GROUND is the height the central plain is flattened
     * to.
     */
    public static final int MIN_Y = 0, HEIGHT = 320, SEA = 66, GROUND = 72;

    // rumori a seme fisso per terreno e grotte
    private static final SimplexNoise N1 = new SimplexNoise(new LegacyRandomSource(12852225L), true);
    private static final SimplexNoise N2 = new SimplexNoise(new LegacyRandomSource(12852226L), true);
    private static final SimplexNoise N3 = new SimplexNoise(new LegacyRandomSource(12852227L), true);
    private static final SimplexNoise N4 = new SimplexNoise(new LegacyRandomSource(12852228L), true);
    /**
     * C1 and C2 together shape cave tubes and C3 the larger halls, while N1 to N4 feed height,
     * slate waves and the grove noise.
     */
    private static final SimplexNoise C1 = new SimplexNoise(new LegacyRandomSource(12852229L), true);
    private static final SimplexNoise C2 = new SimplexNoise(new LegacyRandomSource(12852230L), true);
    private static final SimplexNoise C3 = new SimplexNoise(new LegacyRandomSource(12852231L), true);

    public KricklesGenerator(BiomeSource biomeSource) { super(biomeSource); }

    // ===== rumore =====

    public static double noise(double x, double z) { return N2.get(x, z); }

    /** Rumore dei boschetti: sopra 0.2 gli alberi sono più fitti. */
    public static double grove(int x, int z) {
        // Coordinates are divided by 150, so groves change over distances of a few hundred blocks;
        // the offsets only move the sampled window.
        return N4.get(x / 150.0 - 33.0, z / 150.0 + 71.0);
    }

    /**
     * Returns the y of the column's top solid block. The base is 70 with ±6 broad relief and ±3
     * detail; only positive N3 adds ridges, up to 26 blocks as N3 approaches 1.
     */
    public static int height(int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        double h = 70.0 + 6.0 * N1.get(x / 120.0, z / 120.0) + 3.0 * N2.get(x / 40.0, z / 40.0);
        // creste sparse
        double ridge = Math.max(0, N3.get(x / 210.0, z / 210.0));
        h += 26.0 * ridge * ridge;
        // verso il centro il terreno si appiattisce fino a GROUND (piano entro 346)
        if (r < 410) {
            // Mth.lerp(t, GROUND, h) gives GROUND when the smooth weight is 0 and the noise height
            // when it is 1, so between radius 346 and 410 the plain blends into open terrain.
            h = Mth.lerp(NeptuneGenerator.smooth(346, 410, r), GROUND, h);
        }
        // nel cuore il castello impone la propria altezza
        if (r < 186) {
            // A negative castle height means no castle surface here, and the blended noise height
            // is used instead.
            int castle = KricklesCastle.height(x, z);
            if (castle >= 0) return castle;
        }
        // Flooring makes 72.9 become 72 and rounds negative fractions down rather than toward
        // zero.
        return Mth.floor(h);
    }

    /**
     * Index y holds the block at world y because MIN_Y is 0. The array reaches max(h, SEA), so
     * entries above h stay null unless water fills them.
     */
    static BlockState[] column(int x, int z) {
        int h = height(x, z);
        BlockState stone = Cosmos.KRICKLES_STONE.get().defaultBlockState();
        BlockState soil = Cosmos.KRICKLES_SOIL.get().defaultBlockState();
        BlockState frost = Cosmos.KRICKLES_FROSTGRASS.get().defaultBlockState();
        BlockState[] col = new BlockState[Math.max(h, SEA) + 1];
        // Stone fills 0..h first; later steps only overwrite entries and never lengthen the array.
        Arrays.fill(col, 0, h + 1, stone);
        col[0] = Blocks.BEDROCK.defaultBlockState();
        // bedrock a macchie nei primi strati
        long seed = Writer.hash(x, z, 91L);
        // (seed >> y) & 3 tests two hash bits per layer, so each of y 1 to 3 turns to bedrock when
        // both bits are zero.
        for (int y = 1; y <= 3; y++) if ((seed >> y & 3) == 0) col[y] = Blocks.BEDROCK.defaultBlockState();

        // dentro il castello: mattoni e pietra levigata nella zona a griglia,
        // altrove pietra con strati d'ardesia ondulati
        double distance = Math.sqrt((double) x * x + (double) z * z);
        // Outside radius 186, crag is set to 9, above the 1.22 threshold, so the castle branch can
        // only run in the core.
        double crag = distance < 186 ? KricklesCastle.crag(x, z) : 9;
        // This branch returns before caves and surface layers, so masonry columns never get soil,
        // water or caves; h > GROUND also keeps it off the flat plain.
        if (crag < 1.22 && h > GROUND) {
            BlockState brick = Cosmos.KRICKLES_STONE_BRICKS.base().get().defaultBlockState();
            BlockState slate = Cosmos.KRICKLES_SLATE.base().get().defaultBlockState();
            BlockState polished = Cosmos.POLISHED_KRICKLES_STONE.base().get().defaultBlockState();
            boolean grid = z > -100 && Math.abs(x) < 72;   // zona a griglia
            double wave = 2.0 * N1.get(x / 30.0, z / 30.0); // strati che ondulano col rumore
            // Only y from GROUND - 3 up to h is rewritten, which leaves the stone and bedrock
            // below untouched.
            for (int y = GROUND - 3; y <= h; y++) {
                if (grid) {
                    // In the grid zone, every ninth x and every seventh layer counted from GROUND
                    // is polished; for example y = 79 gives (79 - 72) % 7 == 0. Below GROUND the
                    // remainder is negative and non-zero, so those three layers are brick unless x
                    // selects polished.
                    col[y] = Math.floorMod(x, 9) == 0 ? polished
                            : (y - GROUND) % 7 == 0 ? polished : brick;
                } else {
                    // wave shifts each band by up to about two blocks, so slate appears where
                    // floor(y + wave) is a multiple of 9 and the bands undulate with N1.
                    boolean slateBand = Math.floorMod((int) Math.floor(y + wave), 9) == 0;
                    col[y] = slateBand ? slate : stone;
                }
            }
            if (crag < 1.0) col[h] = frost;   // cime coperte d'erba brinata
            return col;
        }

        // pendio ripido (dislivello oltre 3 blocchi): roccia scoperta
        int span = Math.max(Math.abs(height(x + 2, z) - h),
                Math.abs(height(x, z + 2) - h));
        // Heights two blocks along +x and +z are compared; for example h = 80 with height(x + 2,
        // z) = 85 gives span 5, which is steep and leaves bare stone on top.
        boolean steep = span > 3;

        // Caves are carved before the surface layers are laid, and their ceiling keeps them at
        // least 8 blocks under the surface, so the soil and sand layers are not hollowed.
        caves(col, x, z, h);

        // Underwater columns get soil from h - 2, a sand top, and water from h + 1 to SEA, which
        // fills the nulls left above h.
        if (h < SEA) {
            // sotto il livello del mare: fondale di sabbia e acqua sopra
            for (int y = Math.max(1, h - 2); y <= h; y++) col[y] = soil;
            col[h] = Blocks.SAND.defaultBlockState();
            for (int y = h + 1; y <= SEA; y++) col[y] = Blocks.WATER.defaultBlockState();
        } else if (steep) {
            col[h] = stone;
        } else {
            // Three soil layers sit under the top block; since h is at least SEA here, heights 66
            // and 67 get sand and anything higher gets frostgrass.
            for (int y = Math.max(1, h - 3); y < h; y++) col[y] = soil;
            // sabbia appena sopra il livello del mare, erba brinata più in alto
            col[h] = h <= 67 ? Blocks.SAND.defaultBlockState() : frost;
        }
        return col;
    }

    // ===== grotte: tubi sinuosi e caverne =====

    private static void caves(BlockState[] col, int x, int z, int surface) {
        // niente grotte nel disco centrale
        if (Math.sqrt((double) x * x + (double) z * z) < 400) return;
        // Caves stop 14 blocks under surfaces below SEA + 2 and 8 blocks under the others, so they
        // stay beneath soil and sand and well under any sea floor.
        int ceiling = surface - (surface < SEA + 2 ? 14 : 8);
        BlockState air = Blocks.CAVE_AIR.defaultBlockState();
        // Starting at y 5 leaves the bedrock layers intact, and y < col.length guards the array.
        for (int y = 5; y <= ceiling && y < col.length; y++) {
            double t1 = C1.get(x / 46.0, y / 20.0, z / 46.0);
            double t2 = C2.get(x / 46.0, y / 20.0, z / 46.0);
            // i tubi si allargano in profondità
            boolean tube = t1 * t1 + t2 * t2 < 0.011 * (y < 20 ? 1.3 : 1.0);
            // Halls are tested only where there is no tube and below y 40, using a coarser C3
            // sample above 0.66.
            boolean hall = !tube && y < 40
                    && C3.get(x / 70.0, y / 26.0, z / 70.0) > 0.66;
            // CAVE_AIR is an air block, so buildTerrain skips these entries and heightmap opacity
            // tests pass over them.
            if (tube || hall) col[y] = air;
        }
    }

    // ===== minerali =====

    private static void sapphire(Writer w) {
        BlockState stone = Cosmos.KRICKLES_STONE.get().defaultBlockState();
        BlockState ore = AosoBlocks.KRICKLES_SAPPHIRE_ORE.get().defaultBlockState();
        // The RNG is seeded from the chunk coordinates, so a chunk gets the same veins whenever it
        // is decorated.
        RandomSource r = RandomSource.create(Writer.hash(w.x0 >> 4, w.z0 >> 4, 5252L));
        int veins = 4 + r.nextInt(3);
        for (int v = 0; v < veins; v++) {
            int x = w.x0 + r.nextInt(16), z = w.z0 + r.nextInt(16);
            // Veins start at y 4 to 19; one start in three adds 0 to 15 more, reaching at most 34.
            int y = 4 + r.nextInt(16) + (r.nextInt(3) == 0 ? r.nextInt(16) : 0);
            // Each vein walks 3 to 8 steps, moving one block along a random axis per step, and
            // replaces only Krickles stone; positions that w.in rejects are skipped, but the walk
            // continues.
            int n = 3 + r.nextInt(6);
            for (int i = 0; i < n; i++) {
                if (w.in(x, z) && w.get(x, y, z).is(stone.getBlock())) w.set(x, y, z, ore);
                switch (r.nextInt(6)) {
                    case 0 -> x++; case 1 -> x--; case 2 -> z++;
                    case 3 -> z--; case 4 -> y++; default -> y--;
                }
            }
        }
    }

    // ===== buildTerrain =====

    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender,
            RandomState randomState, StructureManager structureManager,
            BiomeManager biomeManager, WorldGenRegion region, Set<Holder<Biome>> biomes) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Heightmap waterMap = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surfaceMap = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        // column takes world coordinates, while setBlockState and the heightmaps take the
        // chunk-local dx and dz.
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                BlockState[] col = column(x0 + dx, z0 + dz);
                for (int y = 0; y < col.length; y++) {
                    BlockState s = col[y];
                    // Null entries above h and air entries left by caves are skipped, so those
                    // positions keep what the chunk already holds and neither heightmap sees them.
                    if (s == null || s.isAir()) continue;
                    chunk.setBlockState(pos.set(dx, y, dz), s);
                    waterMap.update(dx, y, dz, s);
                    surfaceMap.update(dx, y, dz, s);
                }
            }
        }
        // All work is done synchronously, so the future is already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    // ===== decorazione =====

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager sm) {
        // Ores go in before trees and crystals. The kingdom and outer builds run only when w.near
        // reports the area within 200 or 420 blocks of the origin, and w.finish runs after every
        // write.
        Writer w = new Writer(level, chunk);
        sapphire(w);
        nature(w);
        if (w.near(0.0, 0.0, 200.0)) KricklesKingdom.build(w);
        if (w.near(0.0, 0.0, 420.0)) KricklesOuter.build(w);
        w.finish();
    }

    /** Alberi d'argento e cristalli su celle di 9 blocchi, fuori dal disco centrale. */
    private static void nature(Writer w) {
        // Each 9 by 9 cell holds at most one anchor, and cells are scanned 4 blocks past the
        // region edges so trees and clusters anchored just outside can still reach in.
        int cell = 9;
        BlockState log = Cosmos.SILVERWOOD.log().get().defaultBlockState();
        BlockState leaves = Cosmos.SILVERWOOD_LEAVES.get().defaultBlockState();
        BlockState shard = Cosmos.KRICKLES_SHARD.get().defaultBlockState();
        BlockState gems = Cosmos.KRICKLES_CRYSTAL.get().defaultBlockState();
        for (int cx = Math.floorDiv(w.x0 - 4, cell); cx <= Math.floorDiv(w.x1 + 4, cell); cx++)
            for (int cz = Math.floorDiv(w.z0 - 4, cell); cz <= Math.floorDiv(w.z1 + 4, cell); cz++) {
                // For unit values in [0, 1), the anchor lands 1 to 7 blocks into the cell, away
                // from its edges.
                int x = cx * cell + (int) (Writer.unit(cx, cz, 201L) * (cell - 2)) + 1;
                int z = cz * cell + (int) (Writer.unit(cx, cz, 202L) * (cell - 2)) + 1;
                // niente nel disco centrale né sulle fasce assiali esterne
                if (Math.sqrt((double) x * x + (double) z * z) < 348) continue;
                // These two tests skip 9-block-wide strips along the axes beyond 340; the second
                // strip is centred on z = 3.
                if (Math.abs(x) <= 9 && Math.abs(z) > 340) continue;
                if (Math.abs(z - 3) <= 9 && Math.abs(x) > 340) continue;
                int h = height(x, z);
                // Only dry land at least two blocks above SEA, with neighbours within one block of
                // h, gets a feature.
                if (h <= SEA + 1) continue;
                if (Math.abs(height(x + 1, z) - h) > 1 || Math.abs(height(x, z + 1) - h) > 1) continue;
                double pick = Writer.unit(cx, cz, 203L);
                // pick chooses the feature: a tree below 0.75 in groves (grove over 0.2) or below
                // 0.12 elsewhere, a crystal cluster above 0.93, and a single shard between 0.80
                // and 0.93. For example, a grove cell with pick 0.78 gets nothing.
                if (pick < (grove(x, z) > 0.2 ? 0.75 : 0.12)) {
                    // albero d'argento con chioma
                    int trunk = 5 + (int) (Writer.unit(cx, cz, 204L) * 3);
                    // The trunk of 5 to 7 logs starts one block above the surface.
                    for (int y = 1; y <= trunk; y++) w.set(x, h + y, z, log);
                    double rad = 2.3 + Writer.unit(cx, cz, 205L) * 0.9;
                    int top = h + trunk;
                    for (int dx = -3; dx <= 3; dx++)
                        for (int dy = -2; dy <= 2; dy++)
                            for (int dz = -3; dz <= 3; dz++) {
                                // The canopy is an ellipsoid flattened vertically by the 1.8
                                // factor and shifted half a block down; for example dx = dz = 0,
                                // dy = -2 gives sqrt(2.25 * 1.8) ≈ 2.01, inside the minimum radius
                                // of 2.3.
                                double d = Math.sqrt(dx * dx + (dy + 0.5) * (dy + 0.5) * 1.8 + dz * dz);
                                // Points in the outer 0.7 of the radius are dropped 35 percent of
                                // the time, which roughens the edge, and leaves go only into air,
                                // so the trunk and terrain are kept.
                                if (d > rad || (d > rad - 0.7 && Writer.unit(
                                        x + dx * 7 + dy, z + dz, 206L) < 0.35)) continue;
                                if (w.air(x + dx, top + dy, z + dz))
                                    w.set(x + dx, top + dy, z + dz, leaves);
                            }
                    // One extra leaf caps the canopy directly above the top log.
                    w.set(x, top + 1, z, leaves);
                } else if (pick > 0.93) {
                    // gruppo di colonne di cristallo, ognuna con una punta in cima
                    int heads = 2 + (int) (Writer.unit(cx, cz, 207L) * 4);
                    for (int i = 0; i < heads; i++) {
                        // Each of the 2 to 5 heads is offset by truncating (unit - 0.5) * 4,
                        // giving -1 to 1 on each axis. It stands on its own column's height with 1
                        // to 3 crystal blocks under a shard.
                        int sx = x + (int) ((Writer.unit(cx, cz, 210 + i) - 0.5) * 4);
                        int sz = z + (int) ((Writer.unit(cx, cz, 220 + i) - 0.5) * 4);
                        int sh = height(sx, sz);
                        int len = 1 + (int) (Writer.unit(cx, cz, 230 + i) * 3);
                        for (int y = 1; y <= len; y++) w.set(sx, sh + y, sz, gems);
                        w.set(sx, sh + len + 1, sz, shard);
                    }
                } else if (pick > 0.80) {
                    // punta di cristallo isolata
                    w.set(x, h + 1, z, shard);
                }
            }
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public int getGenDepth() { return HEIGHT; }

    @Override
    public int getSeaLevel() { return SEA; }

    @Override
    public int getMinY() { return MIN_Y; }

    /**
     * Recomputes the whole column and returns one above the highest block that this heightmap type
     * counts as opaque, or the level's minimum y when none qualifies.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type,
                             LevelHeightAccessor level, RandomState random) {
        BlockState[] col = column(x, z);
        for (int y = col.length - 1; y >= 0; y--) {
            if (col[y] != null && type.isOpaque().test(col[y])) return y + 1;
        }
        return level.getMinY();
    }

    /**
     * Pads the column with air to the level height, shifted by the level's minimum y; null entries
     * stay air and entries past the level top are dropped.
     */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] col = column(x, z);
        BlockState[] full = new BlockState[level.getHeight()];
        Arrays.fill(full, Blocks.AIR.defaultBlockState());
        for (int y = 0; y < col.length && y - level.getMinY() < full.length; y++) {
            if (col[y] != null) full[y - level.getMinY()] = col[y];
        }
        return new NoiseColumn(level.getMinY(), full);
    }

    @Override
    public void addDebugScreenInfo(List<String> lines, RandomState random,
                                   BlockPos pos, SamplerContext sampler) {
        // Shows the surface height and the grove value, to two decimals, at the given position.
        lines.add("Krickles: h=" + height(pos.getX(), pos.getZ()) + " grove=" + String.format(
                "%.2f", grove(pos.getX(), pos.getZ())));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }
}
