package com.torrolor.saga.realm;

import java.util.ArrayList;
import java.util.List;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Box-clipped writer for realm drawing, the realm twin of cosmos/world/Writer. A site is drawn in
 * absolute coordinates once per chunk, and every write outside this writer's box is dropped, so
 * the chunks together draw the site once.
 */
final class RWriter {
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    final WorldGenLevel level;
    final BoundingBox box;
    /** Fences, panes, walls and stairs written so far, connected to their neighbours in finish. */
    private final List<BlockPos> joins = new ArrayList<>();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    RWriter(WorldGenLevel level, BoundingBox box) {
        this.level = level;
        this.box = box;
    }

    /** True when the column x, z lies inside the box. */
    boolean in(int x, int z) {
        return x >= box.minX() && x <= box.maxX() && z >= box.minZ() && z <= box.maxZ();
    }

    /** True when the rectangle x0..x1 × z0..z1 (corners low to high) overlaps the box. */
    boolean touches(int x0, int z0, int x1, int z1) {
        return x1 >= box.minX() && x0 <= box.maxX() && z1 >= box.minZ() && z0 <= box.maxZ();
    }

    void set(int x, int y, int z, BlockState state) {
        if (!box.isInside(x, y, z)) return;
        // UPDATE_CLIENTS sends the change without neighbour updates, as in Writer.
        level.setBlock(pos.set(x, y, z), state, Block.UPDATE_CLIENTS);
        Writer.note(joins, pos, state);
    }

    /** Not clipped: reads any position. */
    BlockState get(int x, int y, int z) {
        return level.getBlockState(pos.set(x, y, z));
    }

    /** Connects the fences, panes, walls and stairs written here to what stands beside them now. */
    void finish() {
        Writer.connect(level, joins);
    }

    /** Deterministic 64-bit mix of three values: Writer's. */
    static long hash(long a, long b, long c) {
        return Writer.hash(a, b, c);
    }
}
