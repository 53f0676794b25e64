/*
 * Generates the Everglow terrain from one pure function of (x, z): column() builds a 256-entry
 * block array from EverglowLayout's height, ceiling, zone, water, road and noise queries.
 * buildTerrain copies those arrays into the chunk and its worldgen heightmaps. getBaseHeight and
 * getBaseColumn rebuild the same arrays, so structure and heightmap queries match the placed
 * blocks. Decoration runs later through a Writer handed to EverglowBuild. The only shared state is
 * the block palette, which is filled once when the first column is built.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.cosmos.world.Writer;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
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
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Chunk generator for the Everglow: a 256-block-tall enclosed world whose every column is
 * computed by {@link #column}, with decoration written by {@code EverglowBuild}.
 */
public class EverglowGenerator extends ChunkGenerator {

    /**
     * Only the biome source is stored, because every block is derived from coordinates.
     */
    public static final MapCodec<EverglowGenerator> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource)
            ).apply(instance, instance.stable(EverglowGenerator::new)));

    public EverglowGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    // === The palette ===

    private static final class Palette {
        /**
         * These fields stay null until init() has run. The null rock field is what marks an
         * uninitialised palette.
         */
        static BlockState rock, polished, moss, sand, azure, violet, water, bedrock,
                road, roadEdge, deepslate, tuff, calcite;

        /**
         * Being synchronized lets several generation threads race into the first column while only
         * one fills the fields. Entering the lock also makes the finished fields visible to every
         * caller.
         */
        static synchronized void init() {
            if (rock != null) return;
            rock = Everglow.LUMEN_STONE.get().defaultBlockState();
            polished = Everglow.POLISHED_LUMEN_STONE.base().get().defaultBlockState();
            moss = Everglow.GLOW_MOSS.get().defaultBlockState();
            sand = Everglow.GLIMMER_SAND.get().defaultBlockState();
            azure = Everglow.AZURE_CRYSTAL.get().defaultBlockState();
            violet = Everglow.VIOLET_CRYSTAL.get().defaultBlockState();
            water = Blocks.WATER.defaultBlockState();
            bedrock = Blocks.BEDROCK.defaultBlockState();
            road = Everglow.GLOWKEEPER_BRICKS.base().get().defaultBlockState();
            // The road edge uses the same block state as polished.
            roadEdge = Everglow.POLISHED_LUMEN_STONE.base().get().defaultBlockState();
            // Stone for the banded seams.
            deepslate = Blocks.DEEPSLATE.defaultBlockState();
            tuff = Blocks.TUFF.defaultBlockState();
            calcite = Blocks.CALCITE.defaultBlockState();
        }
    }

    // === The column ===

    /**
     * The full block column at (x, z), indexed by y: bedrock, veined rock, the surface,
     * water, and the roof. Null entries are air.
     */
    static BlockState[] column(int x, int z) {
        // init must come before any palette read in this method.
        Palette.init();
        int floor = EverglowLayout.height(x, z);
        // The roof is kept at least one above the floor. For example, with a ceiling of 100 and a
        // floor of 120 the roof is 121, and the column ends up fully solid with no air.
        int roof = Math.max(EverglowLayout.ceiling(x, z), floor + 1);
        // The zone is sampled at the block's centre.
        var zone = EverglowLayout.zone(x + 0.5, z + 0.5);
        // This per-column hash fixes the ragged bedrock, the crystal colours and the ceiling
        // bedrock bits, so each column comes out the same every time it is built.
        long hash = Writer.hash(x, z, 57);
        double rock = EverglowLayout.noise(3, x / 9d, z / 9d);
        // Vein micro-noise: where the calcite and the crystal are allowed to gather.
        double vein = EverglowLayout.noise(4, x / 5d, z / 5d);

        // The array length matches getGenDepth 256 with getMinY 0, so the array index equals world
        // y.
        var s = new BlockState[256];
        // Solid rock up to the surface.
        Arrays.fill(s, 0, Math.min(floor, 255) + 1, Palette.rock);
        // Bedrock floor with a ragged edge up to y=3.
        s[0] = Palette.bedrock;
        // Each of layers 1 to 3 tests its own two hash bits, so each of those layers is bedrock in
        // one of the four bit patterns.
        for (int y = 1; y <= 3; y++) if (((hash >> y) & 3) == 0) s[y] = Palette.bedrock;

        // Banded deepslate and tuff seams through the body, with calcite and crystal where
        // the vein noise is high. The top few blocks below the surface are left plain.
        for (int y = 5; y < floor - 4; ++y) {
            // The noise shifts the 13-block band cycle up or down by (int)(6·noise). For example,
            // with a noise of 0.5 the offset is 3, so at y=10 the phase is 13 mod 13 = 0, which
            // gives deepslate.
            int phase = Math.floorMod(y + (int) (6 * EverglowLayout.noise(1, x / 40d, z / 40d)), 13);
            // Phase 0 gives deepslate, 6 gives tuff, 9 gives calcite where vein exceeds 0.82, and
            // 3 gives crystal where vein exceeds 0.86. The loop bounds keep the bedrock layers and
            // the top four blocks below the floor plain.
            if (phase == 0) s[y] = Palette.deepslate;
            else if (phase == 6) s[y] = Palette.tuff;
            else if (phase == 9 && vein > 0.82) s[y] = Palette.calcite;
            else if (phase == 3 && vein > 0.86)
                s[y] = ((hash >> 9) & 1) == 0 ? Palette.azure : Palette.violet;
        }

        // Steep ground (a height change of more than 2 within two blocks) shows bare rock.
        boolean steep = Math.abs(EverglowLayout.height(x + 2, z) - floor) > 2
                || Math.abs(EverglowLayout.height(x, z + 2) - floor) > 2;
        // The basin test decides both the sandy lake bed and the water fill further down.
        boolean basin = EverglowLayout.water(x, z, floor);
        double road = EverglowLayout.roadDist(x + 0.5, z + 0.5);
        // When the floor reaches the top of the array, the column gets no surface course.
        if (floor < 255 && floor < roof) {
            // The surface course.
            switch (zone) {
                case FOREST -> {
                    // In the forest only steep ground with negative rock noise is bare.
                    s[floor] = steep && rock < 0 ? Palette.rock : Palette.moss;
                }
                case GARDENS -> {
                    s[floor] = steep ? Palette.rock
                            : (rock > -.35 ? Palette.moss : Palette.rock);
                    // On flat garden ground, high vein noise replaces the surface with a crystal.
                    if (!steep && vein > 0.88) s[floor] = ((hash >> 5) & 1) == 0 ? Palette.azure : Palette.violet;
                }
                case LAKE -> {
                    // Sand under the water and along the low shore.
                    if (basin) {
                        // The lake bed is sand three deep, stopping at y=1 so the bedrock at y=0
                        // stays.
                        for (int y = Math.max(1, floor - 2); y <= floor; y++) s[y] = Palette.sand;
                    } else if (floor <= 59) {
                        // Dry shore at 59 or below, one above the water line of 58, gets two
                        // layers of sand.
                        s[floor] = Palette.sand;
                        s[floor - 1] = Palette.sand;
                    } else {
                        s[floor] = steep ? Palette.rock : Palette.moss;
                    }
                }
                case HEART -> s[floor] = rock > 0.55 ? Palette.polished : Palette.moss;
                // In the deep a road strip five blocks wide runs where |x| ≤ 2.
                case DEEP -> s[floor] = Math.abs(x) <= 2 ? Palette.road : Palette.polished;
                // Other zones, such as the walls, keep the plain rock already filled.
                default -> {
                }
            }
            // Roads are paved over the surface outside the walls, the deep and the water,
            // with a polished edge.
            if (road < 3.6 && zone != EverglowLayout.Zone.WALLS && zone != EverglowLayout.Zone.DEEP && !basin) {
                // A road distance under 2.4 gives road and up to 3.6 gives the edge; for example,
                // 3.0 gives the edge. Either one overwrites whatever surface the zone chose,
                // crystals included.
                s[floor] = road < 2.4 ? Palette.road : Palette.roadEdge;
            }
        }

        // Water up to the sea line.
        if (basin) {
            // The water fills from above the floor through y=58, the sea level. Where the floor is
            // 58 or higher, nothing is filled.
            for (int y = floor + 1; y <= 58; y++) s[y] = Palette.water;
        }

        // Solid rock from the roof up.
        for (int y = roof; y < s.length; y++) s[y] = Palette.rock;
        // A ragged bedrock ceiling, solid for the top three layers.
        for (int y = 251; y < 256; y++) {
            // Layers 253 to 255 are always bedrock. Layers 251 and 252 depend on hash bits 3 and
            // 4, chosen by y & 7. This runs after the water and roof fills, so it overrides both.
            if (y > 252 || ((hash >> (y & 7)) & 1) == 0) s[y] = Palette.bedrock;
        }
        // Roof crystals form only where there is an air gap and outside the deep.
        if (roof > floor + 1 && zone != EverglowLayout.Zone.DEEP) {
            double pendant = EverglowLayout.noise(2, x / 11d, z / 11d);
            double tuft = Writer.unit(x, z, 77);
            // The crystal replaces the lowest block of the roof rock, so it hangs into the gap.
            if (pendant > 0.62) {
                // Patches of crystal hanging from the roof.
                s[roof] = EverglowLayout.noise(1, x / 30d, z / 30d) > 0
                        ? Palette.azure : Palette.violet;
            } else if (tuft < 0.025) {
                // Otherwise an occasional lone crystal on the roof.
                s[roof] = tuft < 0.0125 ? Palette.azure : Palette.violet;
            }
        }
        // Entries left null are air.
        return s;
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
                                                       StructureManager structures, BiomeManager biomes, WorldGenRegion region,
                                                       Set<Holder<Biome>> support) {
        var m = new BlockPos.MutableBlockPos();
        // Both worldgen heightmaps are updated block by block, so later generation steps see the
        // terrain.
        var ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        var surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int bx = chunk.getPos().getMinBlockX(), bz = chunk.getPos().getMinBlockZ();

        for (int rx = 0; rx < 16; ++rx) {
            for (int rz = 0; rz < 16; ++rz) {
                var s = column(bx + rx, bz + rz);
                for (int y = 0; y < s.length; ++y) {
                    // Nulls are skipped, which leaves the chunk's existing content, air in a fresh
                    // chunk.
                    if (s[y] == null || s[y].isAir()) continue;
                    chunk.setBlockState(m.set(rx, y, rz), s[y]);
                    ocean.update(rx, y, rz, s[y]);
                    surface.update(rx, y, rz, s[y]);
                }
            }
        }
        // The work is done synchronously, so the future is already complete when returned.
        return CompletableFuture.completedFuture(chunk);
    }

    /** Decoration is written by {@code EverglowBuild} through a {@link Writer}. */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // The Writer wraps this level and chunk. finish() is called only after
        // EverglowBuild.decorate has written through it.
        var blocks = new Writer(level, chunk);
        EverglowBuild.decorate(blocks);
        blocks.finish();
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        ChunkPos chunk = region.getCenter();
        // The spawn biome is sampled at y=68 at the centre chunk's corner.
        Holder<Biome> biome = region.getBiome(chunk.getWorldPosition().atY(68));
        var random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        // setDecorationSeed reseeds from the world seed and the chunk corner, replacing the unique
        // seed it was built with, so the spawns are repeatable.
        random.setDecorationSeed(region.getSeed(), chunk.getMinBlockX(), chunk.getMinBlockZ());
        NaturalSpawner.spawnMobsForChunkGeneration(region, biome, chunk, random);
    }

    // === ChunkGenerator contract ===

    @Override
    public int getMinY() {
        // Together with the depth of 256, this matches the 256-entry column array indexed from
        // y=0.
        return 0;
    }

    @Override
    public int getGenDepth() {
        return 256;
    }

    @Override
    public int getSeaLevel() {
        // This matches the y=58 top of the basin water in column().
        return 58;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState noises) {
        var s = column(x, z);
        int floor = EverglowLayout.height(x, z);
        // The scan starts one above the higher of the floor and the water line, so the roof above
        // is never counted. For example, a basin floor of 40 starts the scan at 59. A test that
        // counts water then returns 59, while a test that only counts blocks stopping movement
        // finds the sand and returns 41.
        for (int y = Math.min(s.length - 1, Math.max(floor, 58) + 1); y >= 0; --y) {
            if (s[y] != null && type.isOpaque().test(s[y])) return y + 1;
        }
        // If no block passes the test, the lowest y of the height accessor is returned.
        return height.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        var s = column(x, z);
        // Every entry starts as air, so any y the column does not cover reads as air.
        var out = new BlockState[height.getHeight()];
        Arrays.fill(out, Blocks.AIR.defaultBlockState());
        for (int y = 0; y < s.length; ++y) {
            // Column y is shifted by the accessor's min y, and entries past the end of the output
            // are dropped.
            if (y - height.getMinY() < out.length) out[y - height.getMinY()] = s[y] == null ? Blocks.AIR.defaultBlockState() : s[y];
        }
        return new NoiseColumn(height.getMinY(), out);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos, SamplerContext context) {
        // The r value is the floored horizontal distance from the world origin.
        info.add("Everglow: " + EverglowLayout.zone(pos.getX(), pos.getZ()).name().toLowerCase()
                + " r=" + Mth.floor(Math.hypot(pos.getX(), pos.getZ()))
                + " h=" + EverglowLayout.height(pos.getX(), pos.getZ())
                + " roof=" + EverglowLayout.ceiling(pos.getX(), pos.getZ()));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        // The codec returned here decides how this generator is saved and loaded.
        return CODEC;
    }
}
