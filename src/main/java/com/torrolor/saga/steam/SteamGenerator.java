/*
 * Builds the Steam City terrain one column at a time from functions of x and z; column() is called
 * afresh for chunk filling, height queries and base-column queries rather than cached. column()
 * either takes a whole column from SteamCaldera or stacks banded rock from rock(), a ragged
 * bedrock floor, a water-filled gorge or a paved terrace, ceiling rock and a bedrock roof.
 * buildTerrain copies the columns into the chunk and its heightmaps. applyBiomeDecoration later
 * hands the chunk to SteamBuild through a per-chunk Writer, which is finished afterwards.
 */
package com.torrolor.saga.steam;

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
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * ChunkGenerator of the Steam City: fills each column from SteamLayout (or SteamCaldera),
 * then lets SteamBuild decorate the chunk through a Writer.
 */
public class SteamGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialised; the generator holds no other state.
     */
    public static final MapCodec<SteamGenerator> CODEC = RecordCodecBuilder.mapCodec(inst -> inst
            .group(BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource))
            .apply(inst, inst.stable(SteamGenerator::new)));

    public SteamGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    /**
     * A block-state cache shared by all columns and filled on the first call to init(). init() is
     * synchronized so concurrent first callers fill it once, and a non-null drip means the cache
     * is already filled.
     */
    private static final class S {
        static BlockState drip, tuff, deep, copperOre, rawCopper, bedrock;
        static BlockState water, gravel, magma, packedMud, polishedTuff, cobbledDeep;

        static synchronized void init() {
            if (drip != null) {
                return;
            }
            drip = Blocks.DRIPSTONE_BLOCK.defaultBlockState();
            tuff = Blocks.TUFF.defaultBlockState();
            deep = Blocks.DEEPSLATE.defaultBlockState();
            copperOre = Blocks.DEEPSLATE_COPPER_ORE.defaultBlockState();
            rawCopper = Blocks.RAW_COPPER_BLOCK.defaultBlockState();
            bedrock = Blocks.BEDROCK.defaultBlockState();
            water = Blocks.WATER.defaultBlockState();
            gravel = Blocks.GRAVEL.defaultBlockState();
            magma = Blocks.MAGMA_BLOCK.defaultBlockState();
            packedMud = Blocks.PACKED_MUD.defaultBlockState();
            polishedTuff = Blocks.POLISHED_TUFF.defaultBlockState();
            cobbledDeep = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }
    }

    /**
     * Picks the stone for one rock block. Strata repeat every 23 blocks and are shifted up or down
     * by a broad noise wave, with deepslate below a wavy level near y 36. It reads S, so S.init()
     * must have run, as column() ensures. Example with wave 0.5: the shift is (int)3, so y 50
     * gives ring 53 mod 23 = 7, which is dripstone, since 50 is above the deep limit 36 + 2 = 38.
     * Likewise y 43 gives ring 46 mod 23 = 0, which is tuff.
     */
    private static BlockState rock(int x, int y, int z, long hash) {
        double wave = SteamLayout.noise(1, x / 50.0, z / 50.0);
        // floorMod keeps ring within 0 to 22 even when y plus the shift is negative.
        int ring = Math.floorMod(y + (int) (6 * wave), 23);
        if (y < 36 + (int) (4 * wave)) {
            // Deep rock: deepslate with copper ore on one band.
            if (ring == 3 && SteamLayout.noise(3, x / 7.0, z / 7.0) > 0.55) {
                return S.copperOre;
            }
            return S.deep;
        }
        if (ring < 3) {
            return S.tuff;
        }
        if (ring == 11 && SteamLayout.noise(3, x / 6.0, z / 6.0) > 0.6) {
            return S.rawCopper;
        }
        if (ring == 15) {
            return S.packedMud; // strata of sediment between the bands
        }
        return S.drip;
    }

    /**
     * Block states of one column, indexed by y from 0 to 255; null entries are air.
     */
    static BlockState[] column(int x, int z) {
        // A non-null caldera column is returned as is, with none of the layering below applied.
        BlockState[] caldera = SteamCaldera.column(x, z);
        if (caldera != null) {
            return caldera;
        }
        S.init();
        int ground = SteamLayout.floor(x, z);
        // rim is kept above ground. Where the ceiling meets or dips under the floor, the ceiling
        // loop fills from ground + 1 and the column becomes solid rock.
        int rim = Math.max(SteamLayout.ceiling(x, z), ground + 1);
        // One hash per column drives the ragged bedrock in both the floor and the roof.
        long hash = Writer.hash(x, z, 77);
        BlockState[] states = new BlockState[SteamLayout.HEIGHT];
        for (int y = 0; y <= Math.min(ground, 255); y++) {
            states[y] = rock(x, y, z, hash);
        }
        states[0] = S.bedrock;
        // A layer becomes bedrock when the two hash bits at shift y are both zero, and
        // neighbouring layers share a bit. With hash 0b10010, for example, y 1 tests 1, y 2 tests
        // 0 and y 3 tests 2, so only y 2 becomes bedrock.
        for (int y = 1; y <= 3; y++) {
            if (((hash >> y) & 3) == 0) {
                states[y] = S.bedrock; // rough-frame rather than a hard plate
            }
        }
        if (SteamLayout.inside(x, z)) {
            // A floor at 255 or above gets no water or paving.
            if (ground < 255) {
                if (SteamLayout.terrace(Math.abs(x)) < 0 && !SteamLayout.northPlaza(x, z)
                        && !SteamLayout.southPlaza(x, z)) {
                    // Gorge: a rubble bottom, drowned under water up to y 30.
                    states[ground] = SteamLayout.noise(2, x / 5.0, z / 5.0) > 0.65 ? S.magma : S.gravel;
                    // Water fills from just above the rubble up to RIVER_Y, so none is added when
                    // ground is already at or above RIVER_Y. The ceiling loop runs later, so rock
                    // from rim overwrites this water wherever rim is at or below RIVER_Y.
                    for (int y = ground + 1; y <= SteamLayout.RIVER_Y; y++) {
                        states[y] = S.water;
                    }
                } else {
                    // Terrace or plaza: the ground, sealed by a stone skin.
                    states[ground] = S.polishedTuff;
                    // The paving replaces the top two rock blocks, so ground must be at least 1
                    // here.
                    states[ground - 1] = S.cobbledDeep;
                }
            }
        }
        for (int y = rim; y < SteamLayout.HEIGHT; y++) {
            states[y] = rock(x, y, z, hash);
        }
        // Bedrock roof; its two lowest layers are ragged.
        for (int y = SteamLayout.ROOF; y < SteamLayout.HEIGHT; y++) {
            // From ROOF upward, layers up to 252 skip bedrock where bit (y & 7) of the hash is
            // set, leaving the rock beneath; for example, y 250 tests bit 2. Layers from 253 up
            // are always bedrock.
            if (y <= 252 && ((hash >> (y & 7)) & 1) != 0) {
                continue; // no bedrock here
            }
            states[y] = S.bedrock;
        }
        return states;
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
                                                       StructureManager structures, BiomeManager biomes,
                                                       WorldGenRegion region, Set<Holder<Biome>> possibleBiomes) {
        // One mutable position is reused for every write, with x and z as chunk-local 0 to 15.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int oX = chunk.getPos().getMinBlockX();
        int oZ = chunk.getPos().getMinBlockZ();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                BlockState[] states = column(oX + x, oZ + z);
                for (int y = 0; y < states.length; y++) {
                    BlockState state = states[y];
                    // Null and air entries leave the cell untouched and are not fed to the
                    // heightmaps.
                    if (state == null || state.isAir()) {
                        continue;
                    }
                    chunk.setBlockState(pos.set(x, y, z), state);
                    // Both worldgen heightmaps are updated with every placed block, so they are
                    // complete when the loop ends.
                    oceanFloor.update(x, y, z, state);
                    floor.update(x, y, z, state);
                }
            }
        }
        // All the work is done synchronously, so the future is returned already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // A fresh Writer wraps this level and chunk, and finish() is called only after
        // SteamBuild.decorate returns.
        Writer writer = new Writer(level, chunk);
        SteamBuild.decorate(writer);
        writer.finish();
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        // no mobs spawned at generation
    }

    @Override
    public int getGenDepth() {
        return SteamLayout.HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        // RIVER_Y, the top of the gorge water, also serves as sea level.
        return SteamLayout.RIVER_Y;
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        BlockState[] states = column(x, z);
        // Search down from just above the floor or sea level, whichever is higher,
        // so the rock above the carved space is not reported as the surface.
        int searchFrom = Math.min(states.length - 1, Math.max(SteamLayout.floor(x, z), SteamLayout.RIVER_Y) + 1);
        for (int y = searchFrom; y >= 0; y--) {
            if (states[y] != null && type.isOpaque().test(states[y])) {
                return y + 1;
            }
        }
        // When nothing opaque lies at or below the start point, the level's lowest y is returned.
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] states = column(x, z);
        // The result spans the level's full height and is pre-filled with air. Entries are shifted
        // by minY, so null entries and anything beyond the column stay air.
        BlockState[] full = new BlockState[level.getHeight()];
        Arrays.fill(full, Blocks.AIR.defaultBlockState());
        for (int y = 0; y < states.length && y - level.getMinY() < full.length; y++) {
            if (states[y] != null) {
                full[y - level.getMinY()] = states[y];
            }
        }
        return new NoiseColumn(level.getMinY(), full);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos, SamplerContext sampler) {
        // floor and roof come straight from SteamLayout, even inside the caldera. e is the ellipse
        // value times 100, floored, so 0.873 shows as 87.
        info.add("Steam City: terrace " + SteamLayout.terrace(Math.abs(pos.getX()))
                + " floor=" + SteamLayout.floor(pos.getX(), pos.getZ())
                + " roof=" + SteamLayout.ceiling(pos.getX(), pos.getZ())
                + " e=" + Mth.floor(SteamLayout.ellipse(pos.getX(), pos.getZ()) * 100));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }
}
