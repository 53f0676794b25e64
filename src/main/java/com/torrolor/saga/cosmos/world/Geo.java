package com.torrolor.saga.cosmos.world;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-placement geometry over a generic block writer. {@link #mirrorX} and
 * {@link #flipX} let you draw half of a symmetric shape and get the other
 * half for free.
 */
public final class Geo {
    private Geo() {}

    @FunctionalInterface
    public interface Put {
        void set(int x, int y, int z, BlockState s);
    }

    /** A writer that places each block on BOTH sides of axis x (the mirrored
     *  copy horizontally flipped), so any left-half drawing gains its mirror. */
    public static Put mirrorX(Put put, int centreX) {
        // Each block lands twice: as given and flipped at 2 * centreX - x. With centre 10, x 7
        // mirrors to 13.
        return (x, y, z, s) -> {
            put.set(x, y, z, s);
            int mx = 2 * centreX - x;
            // A block on the centre line is placed only once, unflipped.
            if (mx != x) put.set(mx, y, z, flipX(s));
        };
    }

    /** Mirror a block state left-to-right about the YZ plane: EAST/WEST facings
     *  are reversed and EAST/WEST connections swapped. */
    public static BlockState flipX(BlockState s) {
        // Only facings along x are reversed; north and south facings keep their value.
        if (s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            Direction d = s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
            if (d.getAxis() == Direction.Axis.X)
                s = s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, d.getOpposite());
        }
        if (s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING)) {
            Direction d = s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING);
            if (d.getAxis() == Direction.Axis.X)
                s = s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING, d.getOpposite());
        }
        // EAST and WEST swap only when the state has both; other connections stay as they are.
        if (s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST)
                && s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.WEST)) {
            boolean e = s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST);
            boolean w = s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WEST);
            s = s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST, w)
                 .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WEST, e);
        }
        return s;
    }

    /** Solid box, inclusive corners, any orientation. */
    public static void cuboid(Put put, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        // Corners are inclusive and may come in either order; a box with equal corners places one
        // block.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    put.set(x, y, z, s);
    }

    /** Six faces of a box, interior left as-is. */
    public static void hollow(Put put, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        int ax = Math.min(x0, x1), ax2 = Math.max(x0, x1);
        int ay = Math.min(y0, y1), ay2 = Math.max(y0, y1);
        int az = Math.min(z0, z1), az2 = Math.max(z0, z1);
        for (int x = ax; x <= ax2; x++)
            for (int y = ay; y <= ay2; y++)
                for (int z = az; z <= az2; z++)
                    if (x == ax || x == ax2 || y == ay || y == ay2 || z == az || z == az2)
                        put.set(x, y, z, s);
    }

    /** Floor in {@code cell}-sized squares alternating two blocks. */
    public static void checkered(Put put, int x0, int y, int z0, int x1, int z1,
                                 int cell, BlockState a, BlockState b) {
        // floorDiv keeps the squares aligned across zero: with cell 2, x = -2 and -1 share a
        // square. An odd sum, even a negative one, picks b. cell must not be zero.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                put.set(x, y, z, (Math.floorDiv(x, cell) + Math.floorDiv(z, cell)) % 2 == 0 ? a : b);
    }

    /** Vertical cylinder (hollow if {@code hollow}), y0..y1 inclusive. */
    public static void cylinder(Put put, double cx, int y0, double cz, double r, int y1,
                                BlockState s, boolean hollow) {
        // The scan runs one block past the radius because a fractional centre can pull qualifying
        // cells past ceil(r).
        int rr = (int) Math.ceil(r) + 1;
        for (int x = -rr; x <= rr; x++)
            for (int z = -rr; z <= rr; z++) {
                // Distance from each block's centre to (cx, cz): with cx = 4.5 the block at x = 4
                // sits at distance 0.
                double d = Math.sqrt((Math.floor(cx) + x + 0.5 - cx) * (Math.floor(cx) + x + 0.5 - cx)
                        + (Math.floor(cz) + z + 0.5 - cz) * (Math.floor(cz) + z + 0.5 - cz));
                if (d > r) continue;
                // Hollow keeps only cells with r - 1 < d <= r, a shell about one block thick.
                if (hollow && d <= r - 1) continue;
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    put.set((int) Math.floor(cx) + x, y, (int) Math.floor(cz) + z, s);
            }
    }

    /** A straight run from one block to another in any direction, one step
     *  per block along the longest axis so the run has no holes. */
    public static void line(Put put, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        // Steps follow the longest axis: (0,0,0) to (4,2,0) takes 4 steps, and y rounds to 0, 1,
        // 1, 2, 2.
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        for (int i = 0; i <= steps; i++) {
            // Equal endpoints give zero steps; t stays 0 instead of dividing by zero, and one
            // block is placed.
            double t = steps == 0 ? 0 : (double) i / steps;
            put.set((int) Math.round(x0 + (x1 - x0) * t), (int) Math.round(y0 + (y1 - y0) * t),
                    (int) Math.round(z0 + (z1 - z0) * t), s);
        }
    }

    /**
     * A horizontal disc at height y: {@code ring.at(dist, angle)} picks the
     * block for each spot by distance out (0..r) and angle (-pi..pi); a null
     * result leaves the spot untouched.
     */
    public static void medallion(Put put, int cx, int y, int cz, double r, Ring ring) {
        // Here the centre is a whole block, so distance is measured between block corners, not
        // block centres.
        int rr = (int) Math.ceil(r);
        for (int x = -rr; x <= rr; x++)
            for (int z = -rr; z <= rr; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > r) continue;
                // The angle runs from +x toward +z: the spot at (3, 4) is at distance 5 and angle
                // atan2(4, 3).
                BlockState s = ring.at(d, Math.atan2(z, x));
                if (s != null) put.set(cx + x, y, cz + z, s);
            }
    }

    public interface Ring {
        BlockState at(double dist, double angle);
    }
}
