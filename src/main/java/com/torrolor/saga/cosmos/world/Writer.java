package com.torrolor.saga.cosmos.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Chunk-clipped worldgen-context writer. Every dimension builder works in absolute
 * coordinates but writes through here so a structure running past a chunk edge is
 * clipped instead of throwing. Placement noise is deterministic from coordinates,
 * so a structure split over several chunks comes out the same in each.
 */
public final class Writer {
    public final WorldGenLevel level;
    public final int x0;
    public final int z0;
    public final int x1;
    public final int z1;
    /**
     * set and get both reuse this one mutable position instead of allocating per call.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /** Fences, panes, walls and stairs written so far, connected to their neighbours in finish. */
    private final List<BlockPos> joins = new ArrayList<>();

    public Writer(WorldGenLevel level, ChunkAccess chunk) {
        this.level = level;
        // Bounds are inclusive: 16 columns from x0 to x1 = x0 + 15.
        this.x0 = chunk.getPos().getMinBlockX();
        this.z0 = chunk.getPos().getMinBlockZ();
        this.x1 = x0 + 15;
        this.z1 = z0 + 15;
    }

    public boolean in(int x, int z) {
        return x >= x0 && x <= x1 && z >= z0 && z <= z1;
    }

    /** True when the absolute-coordinate footprint overlaps this chunk. */
    public boolean near(double cx, double cz, double radius) {
        // This is a square overlap test with one block of slack past x1 and z1. A true result only
        // means writes may land here; set still clips each block.
        return cx + radius >= x0 && cx - radius <= x1 + 1 && cz + radius >= z0 && cz - radius <= z1 + 1;
    }

    public void set(int x, int y, int z, BlockState state) {
        // Writes outside this chunk's columns, or outside y 1..300, are dropped silently.
        if (!in(x, z) || y < 1 || y > 300) {
            return;
        }
        // UPDATE_CLIENTS sends the change to clients without neighbour updates.
        level.setBlock(pos.set(x, y, z), state, Block.UPDATE_CLIENTS);
        note(joins, pos, state);
    }

    public void fill(int ax, int ay, int az, int bx, int by, int bz, BlockState state) {
        // x and z are clamped to the chunk up front, while y is left to set. Corners must be given
        // low to high, or nothing is filled.
        for (int x = Math.max(ax, x0); x <= Math.min(bx, x1); x++) {
            for (int z = Math.max(az, z0); z <= Math.min(bz, z1); z++) {
                for (int y = ay; y <= by; y++) {
                    set(x, y, z, state);
                }
            }
        }
    }

    public BlockState get(int x, int y, int z) {
        // This is not clipped and reads any position, so callers check in() first.
        return level.getBlockState(pos.set(x, y, z));
    }

    public boolean air(int x, int y, int z) {
        return in(x, z) && get(x, y, z).isAir();
    }

    /** Clears a column to air from yFrom to yTo. */
    public void clear(int x, int z, int yFrom, int yTo) {
        for (int y = yFrom; y <= yTo; y++) {
            set(x, y, z, Blocks.AIR.defaultBlockState());
        }
    }

    public BlockEntity be(int x, int y, int z) {
        // Returns null outside this chunk.
        return in(x, z) ? level.getBlockEntity(new BlockPos(x, y, z)) : null;
    }

    /** Adds a fresh entity, skipping entities outside this chunk. */
    public void add(Entity entity) {
        // floor keeps negative positions in the right column: x -0.5 maps to -1, not 0.
        if (in((int) Math.floor(entity.getX()), (int) Math.floor(entity.getZ()))) {
            level.addFreshEntity(entity);
        }
    }

    /** Ends a pass: connects the fences, panes, walls and stairs written here to what stands beside them now. */
    public void finish() {
        connect(level, joins);
    }

    /** Notes pos in joins when the state written there is a fence, pane, wall or stair. */
    public static void note(List<BlockPos> joins, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b instanceof CrossCollisionBlock || b instanceof WallBlock || b instanceof StairBlock) joins.add(pos.immutable());
    }

    /**
     * Connects the blocks noted in joins to what stands beside them now, which the host does not do
     * for world-generation writes, and empties joins.
     */
    public static void connect(WorldGenLevel level, List<BlockPos> joins) {
        for (BlockPos p : joins) {
            BlockState was = level.getBlockState(p);
            BlockState fixed = Block.updateFromNeighbourShapes(was, level, p);
            if (fixed != was) level.setBlock(p, fixed, Block.UPDATE_CLIENTS);
        }
        joins.clear();
    }

    /** Deterministic 64-bit mix of three values. */
    public static long hash(long a, long b, long c) {
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 31)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 29);
    }

    /** Deterministic noise in [0, 1) — stands in for an RNG so scenes reproduce. */
    public static double unit(long a, long b, long c) {
        // The top 53 bits fill a double's mantissa exactly. The largest result is 1 - 2^-53, so
        // 1.0 never occurs.
        return (hash(a, b, c) >>> 11) * 0x1.0p-53;
    }
}
