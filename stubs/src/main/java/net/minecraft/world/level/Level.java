// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A plain level: block states and block entities in maps keyed by position, entities by id, and the
 * clock. No physics, lighting or chunk loading; every position exists.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    private final boolean clientSide;
    private final int seaLevel;
    private final RandomSource random = RandomSource.create();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private DamageSources damageSources;
    private long gameTime;
    private long clockTime;

    protected Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, boolean clientSide,
                    int seaLevel) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
        this.seaLevel = seaLevel;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    private static long key(BlockPos pos) {
        return BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType.value(); }

    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }

    public boolean isClientSide() { return clientSide; }

    @Override
    public RegistryAccess registryAccess() { return BuiltInRegistries.ACCESS; }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    @Override
    public int getMinY() { return dimensionType().minY(); }

    @Override
    public int getHeight() { return dimensionType().height(); }

    @Override
    public int getSeaLevel() { return seaLevel; }

    public long getGameTime() { return gameTime; }

    /** The time of day, in ticks since the first morning: the fixed time where the dimension has one. */
    public long getDefaultClockTime() {
        return dimensionType().fixedTime().orElse(clockTime);
    }

    /** The overworld's time of day, where this level's server has an overworld. */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        Level overworld = server == null ? null : server.overworld();
        return overworld == null ? getDefaultClockTime() : overworld.getDefaultClockTime();
    }

    public boolean isBrightOutside() {
        // Only the clock counts here: with a clock of 30000, 30000 mod 24000 is 6000, under 12000,
        // so it is bright; the game goes by the sky's darkness, which rain and thunder also raise.
        return Math.floorMod(getDefaultClockTime(), 24000L) < 12000L;
    }

    /** Advances the clocks and ticks every entity and ticking block entity once. */
    protected void tickLevel() {
        gameTime++;
        clockTime++;
        for (Entity e : live()) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
        for (BlockEntity be : List.copyOf(blockEntities.values())) tickBlockEntity(be);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(key(pos));
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * Puts the state; a block that has an entity gets a fresh one (then loaded), and one that has none
     * loses the old one (then removed); on a server, a block entity whose block goes is first told
     * through {@code preRemoveSideEffects}.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored and only the maps change: no neighbour is updated and no client is
        // told, which the game does when flag 1 or 2 is set.
        if (isOutsideBuildHeight(pos.getY())) return false;
        long k = key(pos);
        BlockState old = state.isAir() ? blocks.remove(k) : blocks.put(k, state);
        if (old == null ? state.isAir() : old == state) return false;
        BlockEntity be = blockEntities.get(k);
        if (be != null && old != null && old.getBlock() != state.getBlock() && this instanceof ServerLevel)
            be.preRemoveSideEffects(pos, old);
        if (state.getBlock() instanceof EntityBlock block) {
            if (be == null || old == null || old.getBlock() != state.getBlock()) {
                BlockEntity fresh = block.newBlockEntity(pos.immutable(), state);
                if (be != null) be.setRemoved();
                if (fresh != null) {
                    fresh.setLevel(this);
                    blockEntities.put(k, fresh);
                    fresh.onLoad();
                } else {
                    blockEntities.remove(k);
                }
            } else {
                be.setBlockState(state);
            }
        } else if (be != null) {
            blockEntities.remove(k);
            be.setRemoved();
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(key(pos));
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    /** The chunks made so far, for the structures they keep. */
    Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ---- entities

    /** The entities still in this level, in the order they were added. */
    private List<Entity> live() {
        entities.values().removeIf(e -> e.isRemoved() || e.level() != this);
        return new ArrayList<>(entities.values());
    }

    /** The bus may keep the entity out. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() || e.level() != this ? null : e;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : live()) {
            if (e.getUUID().equals(id)) return e;
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : live()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** Every entity of the test's class in the level. */
    protected <T extends Entity> List<T> allEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    public List<? extends Player> players() {
        return allEntities(EntityTypeTest.forClass(Player.class), p -> true);
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** Nearest player within the distance (any distance when negative), spectators left out. */
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestSqr = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if (!p.isSpectator() && filter.test(p) && d <= bestSqr) {
                best = p;
                bestSqr = d;
            }
        }
        return best;
    }

    /** With {@code notCreative}, creative players are left out too. */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean notCreative) {
        return getNearestPlayer(x, y, z, distance, p -> !notCreative || !((Player) p).isCreative());
    }

    public Player getNearestPlayer(Entity from, double distance) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), distance, false);
    }

    @Override
    public boolean isUnobstructed(Entity entity) {
        // Any overlapping entity blocks here; the game counts only entities that block building.
        return getEntities(entity, entity.getBoundingBox()).isEmpty();
    }

    public <T extends LivingEntity> T getNearestEntity(Class<T> type, TargetingConditions conditions, LivingEntity from,
                                                       double x, double y, double z, AABB box) {
        T best = null;
        double bestSqr = Double.MAX_VALUE;
        for (T e : getEntitiesOfClass(type, box)) {
            double d = e.distanceToSqr(x, y, z);
            if (d < bestSqr && (!(this instanceof ServerLevel sl) || conditions.test(sl, from, e))) {
                best = e;
                bestSqr = d;
            }
        }
        return best;
    }

    /** The spawn point: the surface above the origin. */
    public LevelData.RespawnData getRespawnData() {
        return LevelData.RespawnData.of(dimension, getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(0, 0, 0)),
                0, 0);
    }

    /** No lighting: the sky is full bright where it is seen, and no block gives light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    // ---- effects for players: nothing is drawn or played

    public void broadcastEntityEvent(Entity entity, byte event) {}

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {}

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
                          float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume,
                               float pitch, boolean distanceDelay) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy,
                                         double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double dx, double dy, double dz) {}
}
