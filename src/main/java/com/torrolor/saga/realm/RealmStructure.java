package com.torrolor.saga.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.phys.AABB;

/** Realm settlements: villages and kingdom cities, each generated as a single piece that draws the
 *  whole site chunk by chunk. */
public class RealmStructure extends Structure {

    /**
     * The kind is written lowercase, and the constructor reads it back. Only "kingdom" maps to a
     * kingdom.
     */
    public static final MapCodec<RealmStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.STRING.fieldOf("kind").forGetter(s -> s.kind.name().toLowerCase(Locale.ROOT))
    ).apply(i, RealmStructure::new));

    final RSite.Kind kind;

    public RealmStructure(StructureSettings settings, String kind) {
        super(settings);
        // Any other string, including an unknown one, yields a village.
        this.kind = "kingdom".equals(kind) ? RSite.Kind.KINGDOM : RSite.Kind.VILLAGE;
    }

    @Override
    public StructureType<?> type() { return Realm.REALM_TYPE.get(); }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        int cx = ctx.chunkPos().getMiddleBlockX(), cz = ctx.chunkPos().getMiddleBlockZ();
        boolean king = kind == RSite.Kind.KINGDOM;
        int r = king ? 72 : 34, g = king ? 7 : 5, flat = king ? 16 : 10;
        int[] hs = new int[g * g];
        int submerged = 0, idx = 0;
        for (int gx = 0; gx < g; gx++) for (int gz = 0; gz < g; gz++) {
            // The samples span -r to +r on an even grid. For a village (r 34, g 5), (68 * gx) / 4
            // gives offsets -34, -17, 0, 17 and 34. For a kingdom (r 72, g 7), the offsets run
            // from -72 to 72 in steps of 24.
            int x = cx - r + (2 * r * gx) / (g - 1), z = cz - r + (2 * r * gz) / (g - 1);
            int top = ctx.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    ctx.heightAccessor(), ctx.randomState());
            int floor = ctx.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                    ctx.heightAccessor(), ctx.randomState());
            // A sample counts as submerged when the ocean-floor height lies more than one block
            // below the surface height.
            if (floor < top - 1) submerged++;
            hs[idx++] = top;
        }
        // too many sample points under water: skip the site
        if (submerged > (king ? 3 : 2)) return Optional.empty();
        // the site sits one block below the median surface height of the sample grid
        int[] sorted = hs.clone();
        java.util.Arrays.sort(sorted);
        int n = sorted.length;
        // This is the median: index 12 of 25 samples, or index 24 of 49.
        int base = sorted[n / 2];
        // too uneven: reject when the spread between the upper and lower tenth of the samples exceeds the limit
        if (sorted[n - 1 - (n / 10)] - sorted[n / 10] > flat) return Optional.empty();
        // no site at or below sea level
        if (base <= ctx.chunkGenerator().getSeaLevel()) return Optional.empty();
        int y = base - 1;
        int pal = palette(ctx, cx, y, cz);
        // The seed is stored in the piece so that every chunk's postProcess rebuilds the identical
        // site.
        long seed = ctx.seed();
        return Optional.of(new GenerationStub(new BlockPos(cx, y, cz),
                b -> b.addPiece(new Piece(kind, cx, y, cz, seed, pal))));
    }

    /** Palette from the local biome: 1 for taiga and snowy biomes, 2 for savanna, desert and badlands,
     *  0 otherwise. */
    private static int palette(GenerationContext ctx, int cx, int y, int cz) {
        // A fresh climate sampler is built from the random state. Block coordinates are converted
        // to quart (biome) coordinates.
        Holder<Biome> b = ctx.biomeSource().createResolver(ctx.randomState().createClimateSampler(SamplerContext.EMPTY_UNCACHED))
                .getNoiseBiome(QuartPos.fromBlock(cx), QuartPos.fromBlock(y), QuartPos.fromBlock(cz));
        return b.is(BiomeTags.IS_TAIGA) || b.is(Biomes.SNOWY_PLAINS) || b.is(Biomes.SNOWY_TAIGA)
                || b.is(Biomes.GROVE) || b.is(Biomes.SNOWY_SLOPES) ? 1
                : b.is(BiomeTags.IS_SAVANNA) || b.is(Biomes.DESERT) || b.is(BiomeTags.IS_BADLANDS) ? 2 : 0;
    }

    /**
     * Tear down and rebuild the settlement under a player, in place. Without a settlement there, a
     * kingdom is built at the player's position.
     * @param palOverride forced palette (0 temperate, 1 taiga/snowy, 2 savanna/desert/badlands), or -1 to
     *                    keep the settlement's own palette (0 when there is none) */
    public static String rebuildAt(ServerPlayer sp, int palOverride) {
        return rebuildKind(sp, palOverride, null);
    }

    /**
     * Build the settlement under a player, in place. A player standing in a settlement gets that one
     * rebuilt from its stored centre, seed and palette; otherwise {@code kindHint} (true = kingdom,
     * false = village) picks the kind and the site is centred on the player.
     * @param palOverride forced palette (0 temperate, 1 taiga/snowy, 2 savanna/desert/badlands), or -1 to
     *                    keep the settlement's own palette (0 when there is none)
     * @return a one-line report of the built settlement */
    public static String rebuildKind(ServerPlayer sp, int palOverride, Boolean kindHint) {
        var ss = sp.level();
        Piece called = RealmEvents.at(ss, sp.blockPosition());
        // With no settlement under the player, the kind defaults to kingdom unless kindHint says
        // otherwise.
        RSite.Kind kind = called != null && called.kind != RSite.Kind.KINGDOM ? RSite.Kind.VILLAGE : RSite.Kind.KINGDOM;
        if (called == null && kindHint != null) kind = kindHint ? RSite.Kind.KINGDOM : RSite.Kind.VILLAGE;
        int cx = called != null ? called.cx : sp.getBlockX(),
            cz = called != null ? called.cz : sp.getBlockZ();
        // One below the surface, matching the base - 1 used at generation time.
        int cy = called != null ? called.cy : ss.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz) - 1;
        int pal = palOverride >= 0 ? palOverride : (called != null ? called.pal : 0);
        // Without a settlement, the level seed stands in for the structure seed.
        long seed = called != null ? called.seed : ss.getSeed();
        ChunkGenerator gen = ss.getChunkSource().getGenerator();
        int reach = RSite.reach(kind);

        // clear every non-player entity over the whole build column
        ss.getEntitiesOfClass(Entity.class,
                new AABB(cx - reach, cy - 8, cz - reach, cx + reach + 1, cy + 80, cz + reach + 1),
                e -> !(e instanceof Player)).forEach(Entity::discard);

        // clear the blocks above the centre level in a square around the centre; air is skipped
        int clr = kind == RSite.Kind.KINGDOM ? 59 : 36;
        var BM = new BlockPos.MutableBlockPos();
        for (int x = cx - clr; x <= cx + clr; x++)
            for (int z = cz - clr; z <= cz + clr; z++)
                for (int y = cy + 1; y <= cy + 72; y++) {
                    BM.set(x, y, z);
                    // Flag 2 sends the change to clients and flag 16 skips neighbour shape
                    // updates. Flag 1 is absent, so neighbours get no block update.
                    if (!ss.getBlockState(BM).isAir()) ss.setBlock(BM, Blocks.AIR.defaultBlockState(), 2 | 16);
                }

        RSite.forget();
        RSite site = RSite.of(kind, cx, cy, cz, seed, pal, gen, ss);
        // draw through the same path the generation-time Piece uses: per chunk, a RWriter clamped to that chunk
        for (int ccx = (cx - reach) >> 4; ccx <= (cx + reach) >> 4; ccx++)
            for (int ccz = (cz - reach) >> 4; ccz <= (cz + reach) >> 4; ccz++) {
                ChunkPos p = new ChunkPos(ccx, ccz);
                // Each writer is clamped to one chunk column over the level's full height, the
                // same as in postProcess.
                site.draw(new RCtx(new RWriter(ss, new BoundingBox(
                        p.getMinBlockX(), ss.getMinY(), p.getMinBlockZ(),
                        p.getMaxBlockX(), ss.getMinY() + ss.getHeight() - 1, p.getMaxBlockZ())), site, ss), gen);
            }
        // The lot counts are grouped by each lot's t() value.
        return (kind == RSite.Kind.KINGDOM ? "kingdom" : "village") + " at " + cx + " " + cy + " " + cz
                + " lots " + site.lots.size() + " "
                + site.lots.stream().collect(java.util.stream.Collectors.groupingBy(l -> l.t(),
                        java.util.stream.Collectors.counting()));
    }

    public static class Piece extends StructurePiece {
        final RSite.Kind kind; final int cx, cy, cz, pal; final long seed;

        Piece(RSite.Kind kind, int cx, int cy, int cz, long seed, int pal) {
            super(Realm.REALM_PIECE.get(), 0, box(kind, cx, cy, cz));
            this.kind = kind; this.cx = cx; this.cy = cy; this.cz = cz; this.seed = seed; this.pal = pal;
        }

        public Piece(CompoundTag tag) {
            super(Realm.REALM_PIECE.get(), tag);
            // Missing keys fall back to a village at 0 0 0 with seed 0 and palette 0. The key
            // names must match addAdditionalSaveData.
            this.kind = tag.getBooleanOr("Kingdom", false) ? RSite.Kind.KINGDOM : RSite.Kind.VILLAGE;
            this.cx = tag.getIntOr("CX", 0); this.cy = tag.getIntOr("CY", 0); this.cz = tag.getIntOr("CZ", 0);
            this.seed = tag.getLongOr("Seed", 0L); this.pal = tag.getIntOr("Pal", 0);
        }

        // the piece's box spans the kind's reach around the centre, from 16 below to 64 above it
        private static BoundingBox box(RSite.Kind kind, int cx, int cy, int cz) {
            int reach = RSite.reach(kind);
            // Height is fixed at 16 below to 64 above the centre. The horizontal extent comes from
            // RSite.reach for the kind.
            return new BoundingBox(cx - reach, cy - 16, cz - reach, cx + reach, cy + 64, cz + reach);
        }

        @Override protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
            tag.putBoolean("Kingdom", kind == RSite.Kind.KINGDOM); tag.putInt("CX", cx); tag.putInt("CY", cy);
            tag.putInt("CZ", cz); tag.putLong("Seed", seed); tag.putInt("Pal", pal);
        }

        /** Stable id for this settlement — its centre, packed like a BlockPos. */
        public long townId() { return BlockPos.asLong(cx, cy, cz); }

        /** True for a kingdom city, false for a village. */
        public boolean kingdom() { return kind == RSite.Kind.KINGDOM; }

        /** The name pair for this place, derived from its centre and seed. */
        public int[] names() { return RealmNames.pick(RWriter.hash(cx, cz, seed)); }

        /** True if {@code pos} lies inside this settlement: a square of half-width 56 for a kingdom,
         *  a disc of radius 40 for a village. */
        public boolean inside(BlockPos pos) {
            // A kingdom uses a square test via the larger axis distance. A village uses squared
            // distance, so dx 24 and dz 32 gives 576 + 1024 = 1600, which lies exactly on the edge
            // and counts as inside.
            int dx = pos.getX() - cx, dz = pos.getZ() - cz;
            return kind == RSite.Kind.KINGDOM
                    ? Math.max(Math.abs(dx), Math.abs(dz)) <= 56
                    : dx * dx + dz * dz <= 40 * 40;
        }

        @Override public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen,
                                          RandomSource r, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
            // rebuild the site from the stored parameters and draw only this chunk
            RSite site = RSite.of(kind, cx, cy, cz, seed, pal, gen, level);
            // The site is rebuilt from the stored parameters on every call and drawn only into
            // this chunk's full-height column, so each chunk gets its own slice of the same
            // layout. The box argument is not used.
            site.draw(new RCtx(new RWriter(level, new BoundingBox(chunk.getMinBlockX(), level.getMinY(), chunk.getMinBlockZ(),
                    chunk.getMaxBlockX(), level.getMinY() + level.getHeight() - 1, chunk.getMaxBlockZ())), site, level.getLevel()), gen);
        }
    }
}
