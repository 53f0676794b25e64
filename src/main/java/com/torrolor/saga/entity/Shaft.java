package com.torrolor.saga.entity;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Queues block columns and edits them a few at a time, so a large shaft is spread across several
 * calls.
 */
public final class Shaft {

    private final ServerLevel level;
    private final RandomSource random;
    
    /**
     * Each entry is {x, z, kind}, where kind 0 is core and kind 1 is rim. Overlapping add() calls
     * queue the same column twice.
     */
    private final Deque<int[]> columns = new ArrayDeque<>();

    public Shaft(ServerLevel level) {
        this.level = level;
        this.random = level.getRandom();
    }

    /** Queue the columns of a disc of {@code radius} around (x, z), plus a rim ring just outside it. */
    public void add(double x, double z, float radius) {
        // Covers the rim band. For example, radius 3 scans r=5, and the rim reaches a distance of
        // 4.4.
        final int r = Mth.ceil(radius + 1.5F);
        final int cx = Mth.floor(x);
        final int cz = Mth.floor(z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Distance from the block centre to (x, z).
                final double d = Math.sqrt((cx + dx + 0.5D - x) * (cx + dx + 0.5D - x)
                        + (cz + dz + 0.5D - z) * (cz + dz + 0.5D - z));
                if (d <= radius) {
                    columns.add(new int[] {cx + dx, cz + dz, 0});
                } else if (d <= radius + 1.4D) {
                    columns.add(new int[] {cx + dx, cz + dz, 1});
                }
            }
        }
    }

    public boolean idle() {
        return columns.isEmpty();
    }

    /** Process up to {@code budget} queued columns, each from the surface down. */
    public void step(int budget) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int min = level.getMinY();
        // The budget counts columns that are skipped as unloaded. Those columns are dropped, not
        // queued again.
        for (int i = 0; i < budget && !columns.isEmpty(); i++) {
            final int[] col = columns.poll();
            // Skip anything that isn't loaded — keeps us from force-loading terrain.
            pos.set(col[0], 64, col[1]);
            if (!level.hasChunkAt(pos)) continue;

            final int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, col[0], col[1]);
            if (col[2] == 0) {
                // Core: everything from the surface down is cleared.
                for (int y = surface; y >= min; y--) {
                    pos.set(col[0], y, col[1]);
                    final BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    // Stop at the first unbreakable block (destroy speed < 0).
                    if (state.getDestroySpeed(level, pos) < 0.0F) break;
                    // Updates clients without drops or neighbour updates.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
                }
            } else {
                // Rim: turn solid blocks into dark stone, every block for the top 28,
                // then only every few blocks further down.
                for (int y = surface; y >= min; y -= y > surface - 28 ? 1 : 4 + random.nextInt(5)) {
                    pos.set(col[0], y, col[1]);
                    final BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !state.isSolid() || state.getDestroySpeed(level, pos) < 0.0F || state.hasBlockEntity()) continue;
                    final float pick = random.nextFloat();
                    // Roughly 45% blackstone, 25% magma, 15% obsidian and 15% crying obsidian.
                    final BlockState to = pick < 0.45F ? Blocks.BLACKSTONE.defaultBlockState()
                            : pick < 0.7F ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : pick < 0.85F ? Blocks.OBSIDIAN.defaultBlockState()
                            : Blocks.CRYING_OBSIDIAN.defaultBlockState();
                    // Unlike the core, the rim sends neighbour updates.
                    level.setBlock(pos, to, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                }
            }
        }
    }
}
