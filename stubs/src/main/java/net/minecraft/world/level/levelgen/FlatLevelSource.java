// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Layers of blocks from the bottom of the world up, under one biome ({@code minecraft:flat}). */
public class FlatLevelSource extends ChunkGenerator {
    public record Layer(String block, int height) {
        static final Codec<Layer> CODEC = RecordCodecBuilder.<Layer>mapCodec(i -> i.group(
                Codec.STRING.fieldOf("block").forGetter(Layer::block),
                Codec.INT.fieldOf("height").forGetter(Layer::height)
        ).apply(i, Layer::new)).codec();
    }

    public record Settings(String biome, List<Layer> layers) {
        static final Codec<Settings> CODEC = RecordCodecBuilder.<Settings>mapCodec(i -> i.group(
                Codec.STRING.fieldOf("biome").forGetter(Settings::biome),
                Layer.CODEC.listOf().fieldOf("layers").forGetter(Settings::layers)
        ).apply(i, Settings::new)).codec();
    }

    public static final MapCodec<FlatLevelSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Settings.CODEC.fieldOf("settings").forGetter(g -> g.settings)
    ).apply(i, FlatLevelSource::new));

    private final Settings settings;
    private final List<BlockState> column = new ArrayList<>();

    public FlatLevelSource(Settings settings) {
        super(new FixedBiomeSource(settings.biome()));
        this.settings = settings;
        for (Layer layer : settings.layers()) {
            BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(layer.block())).defaultBlockState();
            for (int i = 0; i < layer.height(); i++) column.add(state);
        }
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Only block states are written here; unlike the real generator, which also updates the
     * chunk's world-generation heightmaps as it places each layer, no heightmap is touched.
     */
    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
                                                       StructureManager structures, BiomeManager biomes,
                                                       WorldGenRegion region, Set<Holder<Biome>> possibleBiomes) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = 0; y < column.size(); y++)
                    chunk.setBlockState(pos.set(chunk.getPos().getMinBlockX() + x, chunk.getMinY() + y,
                            chunk.getPos().getMinBlockZ() + z), column.get(y));
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {}

    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return -63;
    }

    @Override
    public int getMinY() {
        return -64;
    }

    /**
     * The heightmap type is ignored and every layer, air included, counts: three layers give minY
     * + 3. The real generator scans from the top for the first layer the type's predicate accepts.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMinY() + column.size();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(level.getMinY(), column.toArray(BlockState[]::new));
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos, SamplerContext context) {}
}
