// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Reads of a level. Every chunk of a stand-in level is present: blocks live in a map of positions. */
public interface LevelReader extends BlockGetter {
    RegistryAccess registryAccess();

    ChunkAccess getChunk(int x, int z);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    int getSeaLevel();

    /** One above the highest block in the column that the type counts; the minimum y for an empty column. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * This stub compares y with the column height, where the host reads the sky light level.
     */
    default boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /**
     * This check and the three below always answer true in this stub, where the host asks which
     * chunks are actually loaded.
     */
    default boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    default boolean hasChunk(int x, int z) {
        return true;
    }

    default boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        return true;
    }

    default boolean isLoaded(BlockPos pos) {
        return true;
    }

    /** True when no block's collision shape meets the box. */
    default boolean noCollision(Entity entity, AABB box) {
        // Only block collision shapes count in this stub, and the entity is ignored, where the
        // host also checks entities and the world border.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    var state = getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /**
     * Always true in this stub, where the host checks for entities in the way.
     */
    default boolean isUnobstructed(Entity entity) {
        return true;
    }

    default boolean containsAnyLiquid(AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getFluidState(pos.set(x, y, z)).isEmpty()) return true;
                }
            }
        }
        return false;
    }
}
