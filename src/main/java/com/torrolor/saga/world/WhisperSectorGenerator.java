/*
 * Builds chunks from a per-column block array made by column, which reads height, zone and pond
 * depth from WhisperSectorLayout. It turns these into bedrock, stone, a dirt band, a zone-chosen
 * top block and, near the armored domain, a water-filled hollow. buildTerrain writes those arrays
 * into the chunk and updates two worldgen heightmaps as it goes. getBaseHeight and getBaseColumn
 * recompute the same arrays on demand, so nothing is stored between calls. The top block comes
 * from two noise fields at different scales and, in glades, from the nearby domain's boss.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.block.WhisperStoneBlock;
import com.torrolor.saga.registry.AosoBlocks;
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
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Terrain generator for the Whisper sector — no vanilla noise: every block comes from the
 * deterministic {@link WhisperSectorLayout} diagram (height field, zone layer and pond hollow).
 * The sector fits 0..255.
 *
 * <p>{@link #column} is the terrain: {@link #buildTerrain} fills with it, {@link #getBaseHeight}
 * reports its surface, and {@link #getBaseColumn} returns its slice — they cannot disagree.
 *
 * <p>Per-block soil and bedrock dithering are pure functions of the column (integer hash and
 * low-frequency noise), so generation is deterministic. {@link #spawnOriginalMobs} is a no-op.
 */
public class WhisperSectorGenerator extends ChunkGenerator {

    /**
     * Only the biome source is persisted. All terrain parameters are constants in the layout, so
     * this one field is enough to rebuild the generator.
     */
    public static final MapCodec<WhisperSectorGenerator> CODEC = RecordCodecBuilder.mapCodec(
            inst -> inst.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource)
            ).apply(inst, inst.stable(WhisperSectorGenerator::new)));

    /**
     * Column arrays are indexed directly by y, which matches world y in buildTerrain only because
     * the floor is 0. getBaseColumn still offsets by the level's own minimum.
     */
    public static final int MIN_Y = 0;
    public static final int HEIGHT = 256;

    public WhisperSectorGenerator(BiomeSource source) {
        super(source);
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
        // No-op: the generator spawns no mobs.
    }

    @Override
    public int getGenDepth() {
        return HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        return WhisperSectorLayout.SURFACE - 1; // 63: the pond fills to this level
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    /** Integer hash of a column (no Random objects). */
    private static long hash(int x, int z) {
        // Long multiplication wraps silently on overflow, and >> is arithmetic, so the result can
        // be negative. Only its low bits are read later, for the bedrock pattern.
        long h = x * 3_129_871L ^ z * 116_129_781L;
        return (h * h * 42_317_861L + h * 11L) >> 16;
    }

    /**
     * The full column, indexed by y from 0 to the top block; empty for void columns. This one
     * function feeds both {@link #buildTerrain} and the column hooks.
     */
    static BlockState[] column(int x, int z) {
        int h = WhisperSectorLayout.height(x, z);
        if (h == Integer.MIN_VALUE) return new BlockState[0]; // void: no terrain in this column

        var zone = WhisperSectorLayout.zone(x, z);
        // One slot per y from 0 through the surface: h = 64 gives 65 entries.
        BlockState[] col = new BlockState[h + 1];
        long hash = hash(x, z);
        BlockState stone = AosoBlocks.WHISPER_STONE.get().defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();

        for (int y = 0; y <= h; y++) col[y] = stone;
        col[0] = Blocks.BEDROCK.defaultBlockState();
        // Only y 1..3 can become bedrock, and never the top block. Each y tests hash bits y and
        // y+1 and turns to bedrock when both are zero.
        for (int y = 1; y <= Math.min(3, h - 1); y++) {
            if ((hash >> y & 3L) == 0L) col[y] = Blocks.BEDROCK.defaultBlockState(); // broken floor
        }
        // This runs after the bedrock pass, so dirt overwrites any bedrock inside the band. For h
        // = 64 the band covers y 61..63.
        for (int y = Math.max(1, h - 3); y < h; y++) col[y] = dirt; // soil band

        // Low-frequency character fields that pick the surface block.
        double moss = WhisperSectorLayout.noise(3, x / 9.0, z / 9.0);
        // Both fields are sampled at the exact column, so a column always gets the same top block.
        double dry = WhisperSectorLayout.noise(2, x / 4.0, z / 4.0);

        BlockState top = switch (zone) {
            case PLAZA -> {
                double dist = Math.sqrt((double) x * x + (double) z * z);
                // The mask binds as ((x + z) & 1). Odd-sum columns are stone unless dry exceeds
                // 0.3, and even-sum columns are always bricks.
                if (dist < 13) // inner court: checkered Whisper Stone and bricks
                    yield (x + z & 1) != 0 && dry <= 0.3
                            ? stone
                            : AosoBlocks.WHISPER_STONE_BRICKS.base().get().defaultBlockState();
                // The gravel threshold rises with distance past 13: it is 0.2 at 13, 0.7 at 21 and
                // about 1.01 near the plaza edge at 26, so the cracking thins out outward.
                yield dry > 0.2 + (dist - 13) / 16
                        ? Blocks.GRAVEL.defaultBlockState() // court rim cracking into gravel
                        : Blocks.GRASS_BLOCK.defaultBlockState();
            }
            // The order of tests matters: a column that passes the moss test is coarse dirt even
            // if it is also dry.
            case CLEARING -> moss > 0.62
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : dry > 0.85 ? Blocks.GRAVEL.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case NORTH -> moss > 0.15 ? Blocks.PODZOL.defaultBlockState()
                    : moss < -0.55 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case WEST -> moss > -0.25 ? Blocks.PODZOL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState();
            case EAST -> moss > 0.4 ? Blocks.PODZOL.defaultBlockState()
                    : moss < -0.6 ? Blocks.ROOTED_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case SOUTH -> moss > 0.7 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case PATH -> dry > 0.55 ? Blocks.GRAVEL.defaultBlockState()
                    : dry < -0.6 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.DIRT_PATH.defaultBlockState();
            case GLADE -> glade(x, z, moss, dry);
            case VOID -> Blocks.GRASS_BLOCK.defaultBlockState(); // unreachable: void columns return early above
        };
        col[h] = top;

        // Inside the pond rim, the land column is replaced by a lake profile.
        int depth = WhisperSectorLayout.pondDepth(x, z);
        if (depth > 0) {
            int sea = WhisperSectorLayout.SURFACE - 1;
            // Copying to sea + 1 entries drops everything above y 63 from the land column. If the
            // column was shorter, the copy is padded with null, which buildTerrain skips.
            BlockState[] lake = Arrays.copyOf(col, sea + 1);
            // Example: depth 3 puts the floor at 60, water at 61..63 and dirt at 58..59.
            int floor = sea - depth;
            for (int y = floor + 1; y <= sea; y++) lake[y] = Blocks.WATER.defaultBlockState(); // air above
            lake[floor] = dry > 0.2 ? Blocks.MUD.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
            // The lower bound of 1 keeps bedrock at y 0.
            for (int y = Math.max(1, floor - 2); y < floor; y++) {
                lake[y] = dirt; // soil band again below the pond floor
            }
            return lake;
        }
        return col;
    }

    /** Surface of a glade, chosen by the boss of the nearby domain. */
    private static BlockState glade(int x, int z, double moss, double dry) {
        // The radius is one block wider than the glade zone's, so columns at the zone's edge still
        // find their domain. With no domain in range, the top block is grass.
        var dom = WhisperSectorLayout.domainNear(x, z, WhisperSectorLayout.GLADE_R + 1);
        if (dom == null) return Blocks.GRASS_BLOCK.defaultBlockState();
        return switch (dom.boss()) {
            case "ruin" -> moss > 0.1
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : dry > 0.6 ? Blocks.GRAVEL.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case "armored" -> moss > 0.35 ? Blocks.PODZOL.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case "silent" -> dry > 0.3
                    ? Blocks.GRAVEL.defaultBlockState()
                    : moss > -0.2 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.PODZOL.defaultBlockState();
            // Any other boss name, including echo, takes this branch.
            default -> moss > 0.5 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        };
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender,
                                                        RandomState random, StructureManager structures,
                                                        BiomeManager biomes, WorldGenRegion decorRegion,
                                                        Set<Holder<Biome>> biomeSet) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // These heightmaps come unprimed, so each placed block updates them below.
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                BlockState[] col = column(minX + lx, minZ + lz);
                for (int y = 0; y < col.length; y++) {
                    BlockState state = col[y];
                    if (state == null || state.isAir()) continue; // chunk already starts as air
                    chunk.setBlockState(pos.set(lx, y, lz), state);
                    ocean.update(lx, y, lz, state);
                    surface.update(lx, y, lz, state);
                }
            }
        }
        // All work is done on the calling thread, so the future is already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        BlockState[] col = column(x, z);
        for (int y = col.length - 1; y >= 0; y--) {
            // Returns one above the highest block the heightmap type's predicate accepts, for
            // example 65 for a top block at 64. Whether water counts is up to that predicate.
            if (type.isOpaque().test(col[y])) return y + 1;
        }
        // Void columns have empty arrays, so they fall through to the level floor.
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] col = column(x, z);
        BlockState[] out = new BlockState[level.getHeight()];
        java.util.Arrays.fill(out, Blocks.AIR.defaultBlockState());
        for (int y = 0; y < col.length; y++) {
            // Shifts column y into the level's index range. Entries past the level's height are
            // dropped, and unfilled slots stay air.
            int idx = y - level.getMinY();
            if (idx < out.length) out[idx] = col[y];
        }
        return new NoiseColumn(level.getMinY(), out);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos, SamplerContext ctx) {
        // Shows the zone name in lower case and the floored horizontal distance from the origin.
        info.add("Whisper sector: " + WhisperSectorLayout.zone(pos.getX(), pos.getZ())
                .name().toLowerCase() + " r=" + Mth.floor(Math.sqrt(
                        (double) pos.getX() * pos.getX() + (double) pos.getZ() * pos.getZ())));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }
}
