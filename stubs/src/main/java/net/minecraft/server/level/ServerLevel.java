// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A level on the server: a {@link Level} with its server, seed, generator, saved data and border. It is
 * also the {@link WorldGenLevel} that features and structure pieces write into. Whoever runs the server
 * calls {@link #tick} once a tick.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager(this);
    private final WorldBorder worldBorder = new WorldBorder();

    /** The generator may be null for a dimension whose terrain the stand-in does not have. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType,
                       int seaLevel, ChunkGenerator generator, long seed) {
        super(dimension, dimensionType, false, seaLevel);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, seed);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        tickLevel();
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public long getSeed() { return seed; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    /** The biome its generator's biome source gives the position. */
    public Holder<Biome> getBiome(BlockPos pos) {
        ChunkGenerator generator = chunkSource.getGenerator();
        if (generator == null) throw new IllegalStateException("No generator, so no biomes, in " + dimension());
        return generator.getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2,
                chunkSource.randomState().createClimateSampler(SamplerContext.EMPTY_UNCACHED));
    }

    /** Every chunk's entities are loaded: they live in the level. */
    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    /** Where the nearest structure in the tag lies; null, as the stand-in generates no structures. */
    public BlockPos findNearestMapStructure(TagKey<Structure> structures, BlockPos from, int radius, boolean unexplored) {
        return null;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    @Override
    public List<ServerPlayer> players() {
        return getPlayers(p -> true);
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return allEntities(EntityTypeTest.forClass(ServerPlayer.class), filter);
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        return allEntities(test, filter);
    }

    // ---- particles go to clients, and the stand-in has none to draw them: counts of players reached are 0

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        return false;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force,
                                                             boolean alwaysShow, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        return false;
    }
}
