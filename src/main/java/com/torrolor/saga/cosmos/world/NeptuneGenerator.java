/*
 * A chunk generator that builds terrain from four fixed-seed simplex noise fields and ignores the
 * world seed and the RandomState it is handed. height combines heightD with fissure carving, and
 * column turns that height into one block array per x,z. buildTerrain writes those columns into
 * chunks, while getBaseHeight and getBaseColumn call column again so their answers match the
 * placed blocks. applyBiomeDecoration then adds spires and boulders through a Writer, builds
 * NeptuneRuins near the origin, and calls finish after all placement.
 */
package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.Cosmos;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Neptune: an icy plain of rock under a frost cap, with a frozen sea in the low
 * ground, crystal-lined fissures, crystal spires and rock boulders.
 */
public class NeptuneGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialized; the terrain needs no other settings.
     */
    public static final MapCodec<NeptuneGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource))
            .apply(instance, instance.stable((Function<BiomeSource, NeptuneGenerator>) NeptuneGenerator::new)));

    public static final int MIN_Y = 0;
    public static final int HEIGHT = 320;
    public static final int LAKE = 67;     // frozen-sea surface (blue ice)
    public static final int GROUND = 73;   // flat ground level around the origin, just above the sea

    /**
     * Shared static noise with constant seeds, reused below at different scales and offsets as
     * separate layers, so identical coordinates always give identical terrain.
     */
    private static final SimplexNoise N1 = new SimplexNoise(new LegacyRandomSource(5_150_465L), true);
    private static final SimplexNoise N2 = new SimplexNoise(new LegacyRandomSource(5_150_466L), true);
    private static final SimplexNoise N3 = new SimplexNoise(new LegacyRandomSource(5_150_467L), true);
    private static final SimplexNoise N4 = new SimplexNoise(new LegacyRandomSource(5_150_468L), true);

    public NeptuneGenerator(BiomeSource source) { super(source); }

    /**
     * Smoothstep: x at or below e0 gives 0, at or above e1 gives 1, with an S-curve between; for
     * e0=58, e1=90 and x=74, t=0.5 and the result is 0.5. e0 must differ from e1.
     */
    static double smooth(double e0, double e1, double x) {
        double t = Mth.clamp((x - e0) / (e1 - e0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Values above 0.25 mark the crystal districts used by spires.
     */
    public static double crystals(int x, int z) { return N4.get(x / 210.0 + 40.0, z / 210.0 - 17.0); }

    // Narrow fissures, only away from the origin.
    public static boolean crevasse(int x, int z) {
        // A fissure is the thin band where the noise is close to zero, so fissures follow narrow
        // winding lines; the distance test keeps a 110-block radius around the origin free of
        // them.
        return Math.sqrt((double) x * x + (double) z * z) > 110.0
                && Math.abs(N2.get(x / 260.0 + 50.0, z / 260.0)) < 0.018;
    }

    // The plain: gently rolling ground with ridges and rare low terraced mesas.
    public static double heightD(int x, int z) {
        double dist = Math.sqrt((double) x * x + (double) z * z);
        // Base of 72, with broad swells of up to ±5 and finer bumps of up to ±2.5.
        double h = 72.0 + 5.0 * N1.get(x / 110.0, z / 110.0) + 2.5 * N2.get(x / 36.0, z / 36.0);
        // domain-warped ridges
        double ridge = 1.0 - Math.abs(N3.get((x * 0.85 + z * 0.3) / 26.0, (z * 0.9 - x * 0.25) / 70.0));
        // Cubing the ridge value keeps its crests sharp; the term adds between -1 and +2.2 to the
        // height.
        h += 3.2 * ridge * ridge * ridge - 1.0;
        double mesa = N1.get(x / 180.0 + 300.0, z / 180.0 - 120.0);
        // Mesas rise in 3-block steps: mesa=0.5 gives floor(0.08*70/3)=1, adding 3 blocks. At
        // mesa=1 the step count is 13, so the 16 cap is what limits the tallest mesas.
        if (mesa > 0.42) h += Math.min(16.0, Math.floor((mesa - 0.42) * 70.0 / 3.0) * 3.0); // isolated low mesas
        // Plateau around the origin: blends into flat ground at GROUND.
        if (dist < 90.0) h = Mth.lerp(smooth(58.0, 90.0, dist), GROUND, h);
        return h;
    }
    public static int height(int x, int z) {
        int h = Mth.floor(heightD(x, z));
        // Taking the minimum means a fissure only ever lowers the ground, to a floor of 44 to 50.
        if (crevasse(x, z)) h = Math.min(h, 44 + (int) (Math.abs(N3.get(x / 9.0, z / 9.0)) * 6)); // carve the fissure
        return h;
    }

    // Ground is neptune_rock with bedrock at the base and packed-ice seams; gentle surfaces get a
    // neptune_frost cap, and ground below the sea is packed ice topped with blue ice.
    static BlockState[] column(int x, int z) {
        int h = height(x, z);
        BlockState rock = Cosmos.NEPTUNE_ROCK.get().defaultBlockState();
        BlockState sand = Cosmos.NEPTUNE_FROST.get().defaultBlockState();
        // The array reaches LAKE even for low ground so the sea can be filled. Slots above the
        // ground that are never set stay null and are treated as air.
        BlockState[] col = new BlockState[Math.max(h, LAKE) + 1];
        java.util.Arrays.fill(col, 0, h + 1, rock);
        col[0] = Blocks.BEDROCK.defaultBlockState();
        // extra bedrock patches in the first few layers
        long b = Writer.hash(x, z, 77L);
        // Each of layers 1 to 3 becomes bedrock when its two hash bits are both zero, about one
        // time in four.
        for (int y = 1; y <= 3; y++) if (((b >> y) & 3L) == 0L) col[y] = Blocks.BEDROCK.defaultBlockState();
        // Seams run from 30 blocks below the surface down to no deeper than y 4, stop 4 layers
        // under the top, and recur every 9 blocks, shifted up or down by as much as 4 by noise.
        for (int y = Math.max(4, h - 30); y < h - 3; y++) // scattered packed-ice seams in the rock
            if (Math.floorMod(y + (int) (4 * N2.get(x / 40.0, z / 40.0)), 9) == 0) col[y] = Blocks.PACKED_ICE.defaultBlockState();
        // Slope is judged against the columns 2 blocks away in +x and +z, so each column evaluates
        // height three times.
        boolean flat = Math.abs(height(x + 2, z) - h) <= 2 && Math.abs(height(x, z + 2) - h) <= 2;
        // Fissures come first: even below LAKE they get no ice fill, so the slots above the
        // crystal floor stay null and the fissure stays open.
        if (crevasse(x, z)) {
            col[h] = Cosmos.NEPTUNE_CRYSTAL.get().defaultBlockState(); // crystal along the fissure floor
        } else if (h < LAKE) {
            // The top two ground layers become packed ice.
            for (int y = h - 1; y <= h; y++) col[y] = Blocks.PACKED_ICE.defaultBlockState(); // ice over the sea floor
            for (int y = h + 1; y < LAKE; y++) col[y] = Blocks.PACKED_ICE.defaultBlockState(); // sea filled with packed ice
            col[LAKE] = Blocks.BLUE_ICE.defaultBlockState();
        } else if (flat) {
            // frost cap on gentle ground, thicker below y 83
            int cap = 1 + (int) (b & 1) + (h > 82 ? 0 : 1);
            for (int y = h - cap + 1; y <= h; y++) col[y] = sand;
        }
        return col;
    }

    /**
     * Places blocks synchronously and returns a future that is already complete.
     */
    public java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> buildTerrain(
            net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.levelgen.blending.Blender blender,
            net.minecraft.world.level.levelgen.RandomState rs, net.minecraft.world.level.StructureManager sm,
            net.minecraft.world.level.biome.BiomeManager bm, net.minecraft.server.level.WorldGenRegion region,
            java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes) {
        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        net.minecraft.world.level.levelgen.Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG);
        net.minecraft.world.level.levelgen.Heightmap world = chunk.getOrCreateHeightmapUnprimed(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG);
        // Columns are sampled at world coordinates, but blocks are written at local offsets 0 to
        // 15.
        int cx = chunk.getPos().getMinBlockX(), cz = chunk.getPos().getMinBlockZ();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            BlockState[] col = column(cx + x, cz + z);
            // The array index is used directly as block y, which matches MIN_Y of 0.
            for (int y = 0; y < col.length; y++) {
                BlockState state = col[y];
                // Null and air slots are skipped, so the heightmaps only see placed blocks.
                if (state == null || state.isAir()) continue;
                chunk.setBlockState(mp.set(x, y, z), state);
                ocean.update(x, y, z, state);
                world.update(x, y, z, state);
            }
        }
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }

    @Override public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.StructureManager sm) {
        Writer w = new Writer(level, chunk);
        spires(w);
        // The ruins are built only when the Writer's near check around the origin with radius 70
        // passes.
        if (w.near(0, 0, 70)) NeptuneRuins.build(w);
        w.finish();
    }


    /** Crystal spires with small crystal pillars, and rock boulders, on the ground above the sea. */
    private static void spires(Writer w) {
        // One candidate feature per 18-block grid cell. Every value comes from Writer.unit keyed
        // by the cell, so each chunk that touches a feature recomputes it identically.
        int cell = 18;
        BlockState crystal = Cosmos.NEPTUNE_CRYSTAL.get().defaultBlockState();
        BlockState rock = Cosmos.NEPTUNE_ROCK.get().defaultBlockState();
        // The 8-block margin takes in neighbouring cells whose spires, leans or boulders can
        // extend into this area.
        for (int gx = Math.floorDiv(w.x0 - 8, cell); gx <= Math.floorDiv(w.x1 + 8, cell); gx++)
        for (int gz = Math.floorDiv(w.z0 - 8, cell); gz <= Math.floorDiv(w.z1 + 8, cell); gz++) {
            int x = gx * cell + (int) (Writer.unit(gx, gz, 1) * (cell - 4)) + 2;
            int z = gz * cell + (int) (Writer.unit(gx, gz, 2) * (cell - 4)) + 2;
            if (Math.sqrt((double) x * x + (double) z * z) < 75) continue; // keep the area around the origin clear
            if (crevasse(x, z)) continue; // nothing grows in the fissures
            double m = crystals(x, z);
            // In crystal districts a cell becomes a spire 85% of the time, elsewhere 18%. Cells
            // that are not spires get a boulder when r > 0.82, which in districts covers every
            // remaining cell.
            double gate = m > 0.25 ? 0.85 : 0.18;
            double r = Writer.unit(gx, gz, 3);
            int surf = height(x, z);
            if (surf < LAKE) continue; // only the exposed ground grows spires/boulders
            if (r < gate) {
                // crystal spire — bigger and broader in crystal districts
                double f = m > 0.25 ? 1.0 : 0.6;
                // Spires are 6 to 21 tall in districts and 6 to 15 elsewhere; the radius is 1.2 to
                // 3.0 or 1.2 to 2.28.
                int sh = 6 + (int) (Writer.unit(gx, gz, 4) * 16 * f);
                double rad = 1.2 + Writer.unit(gx, gz, 5) * 1.8 * f;
                double leanX = (Writer.unit(gx, gz, 6) - 0.5) * 0.25, leanZ = (Writer.unit(gx, gz, 7) - 0.5) * 0.25;
                for (int dy = -1; dy <= sh; dy++) {
                    // The radius tapers with height, and the layer at dy=-1 keeps the full radius
                    // to anchor the base below the surface; with sh=10 and rad=2, dy=5 gives about
                    // 1.19.
                    double rr = rad * Math.pow(1.0 - Math.max(0, dy) / (double) (sh + 1), 0.85);
                    // Each layer shifts by up to 0.125 blocks per axis, so a 16-tall spire leans
                    // about 2 blocks.
                    double ox = x + leanX * dy, oz = z + leanZ * dy;
                    int r2 = (int) Math.ceil(rr);
                    for (int dx = -r2; dx <= r2; dx++) for (int dz = -r2; dz <= r2; dz++)
                        if (dx * dx + dz * dz <= rr * rr + 0.3)
                            w.set((int) Math.floor(ox) + dx, surf + 1 + dy, (int) Math.floor(oz) + dz, crystal);
                }
                // small crystal pillars around the spire base
                for (int k = 0; k < 3; k++) {
                    // Pillars are offset by -4 to 4 blocks and sit on their own column's height,
                    // so on slopes they stay on the ground.
                    int px = x + (int) ((Writer.unit(gx, gz, 10 + k) - 0.5) * 9);
                    int pz = z + (int) ((Writer.unit(gx, gz, 20 + k) - 0.5) * 9);
                    int ph = height(px, pz);
                    int pillar = 1 + (int) (Writer.unit(gx, gz, 30 + k) * 3);
                    for (int y = 1; y <= pillar; y++) w.set(px, ph + y, pz, crystal);
                }
            } else if (r > 0.82) {
                // rock boulder on the plain
                double rad = 1.0 + Writer.unit(gx, gz, 8) * 1.5;
                int r2 = (int) Math.ceil(rad);
                // Scaling dy by 1.6 flattens the boulder. It is centred one block above the
                // surface, so its lower part is buried.
                for (int dx = -r2; dx <= r2; dx++) for (int dy = -r2; dy <= r2; dy++) for (int dz = -r2; dz <= r2; dz++)
                    if (dx * dx + dy * dy * 1.6 + dz * dz <= rad * rad)
                        w.set(x + dx, surf + 1 + dy, z + dz, rock);
            }
        }
    }

    /**
     * No mobs are spawned during generation.
     */
    @Override public void spawnOriginalMobs(net.minecraft.server.level.WorldGenRegion region) {}

    @Override public int getGenDepth() { return HEIGHT; }
    /**
     * The frozen-sea surface is reported as sea level.
     */
    @Override public int getSeaLevel() { return LAKE; }
    public int getMinY() { return MIN_Y; }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types types, LevelHeightAccessor level, RandomState rs) {
        BlockState[] col = column(x, z);
        for (int y = col.length - 1; y >= 0; y--)
            if (col[y] != null && types.isOpaque().test(col[y])) return y + 1;
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState rs) {
        BlockState[] col = column(x, z);
        BlockState[] out = new BlockState[level.getHeight()];
        java.util.Arrays.fill(out, Blocks.AIR.defaultBlockState());
        for (int y = 0; y < col.length && y - level.getMinY() < out.length; y++)
            if (col[y] != null) out[y - level.getMinY()] = col[y];
        return new NoiseColumn(level.getMinY(), out);
    }

    /**
     * Shows the height and crystal value at the player's x,z.
     */
    @Override public void addDebugScreenInfo(List<String> info, RandomState rs, BlockPos pos, SamplerContext ctx) {
        info.add("Neptune: h=" + height(pos.getX(), pos.getZ())
                + " crystals=" + String.format("%.2f", crystals(pos.getX(), pos.getZ())));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }
}
