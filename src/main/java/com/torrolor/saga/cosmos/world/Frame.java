/*
 * Places blocks through a Writer in plan coordinates (r to the right, b to the back, y up from the
 * origin), converting each plan point to world x and z from the facing. Every state passes through
 * turn before it reaches the writer, so facings, axes and iron-bar connections drawn in plan terms
 * come out rotated to match. Build with set and fill, test for space with air, and use map or yaw
 * to orient anything placed outside these calls.
 */
package com.torrolor.saga.cosmos.world;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Draws building pieces in PLAN coordinates — r right, b back, y height —
 * relative to an origin and a facing, translating them into world coordinates
 * and turning every placed state’s direction properties to match.
 */
final class Frame {
    final Writer w;
    final int ox, oy, oz;
    /**
     * back and right are derived once from front in the constructor, and every conversion below
     * reads them.
     */
    final Direction front, back, right;

    Frame(Writer w, int ox, int oy, int oz, Direction front) {
        this.w = w;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.front = front;
        this.back = front.getOpposite();
        this.right = front.getClockWise();
    }

    /**
     * Each plan step adds the world step of right or back. With front NORTH, right is EAST and
     * back is SOUTH, so x = ox + r and z = oz + b. With front EAST, right is SOUTH and back is
     * WEST, so x = ox - b and z = oz + r.
     */
    int x(int r, int b) {
        return ox + right.getStepX() * r + back.getStepX() * b;
    }

    int z(int r, int b) {
        return oz + right.getStepZ() * r + back.getStepZ() * b;
    }

    /**
     * Converts the position and turns the state, then hands both straight to the writer. Unlike
     * fill, there is no in check here.
     */
    void set(int r, int y, int b, BlockState s) {
        w.set(x(r, b), oy + y, z(r, b), turn(s));
    }

    /**
     * The state is turned once before the loops. Corners are inclusive and may come in either
     * order. A column whose world x and z fail w.in is skipped at every height.
     */
    void fill(int r0, int y0, int b0, int r1, int y1, int b1, BlockState s) {
        s = turn(s);
        for (int r = Math.min(r0, r1); r <= Math.max(r0, r1); r++) {
            for (int b = Math.min(b0, b1); b <= Math.max(b0, b1); b++) {
                int x = x(r, b), z = z(r, b);
                if (!w.in(x, z)) continue;
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    w.set(x, oy + y, z, s);
            }
        }
    }

    boolean air(int r, int y, int b) {
        return w.air(x(r, b), oy + y, z(r, b));
    }

    /**
     * Each supported property is handled on its own. For AXIS, Y is left alone, plan X becomes the
     * axis of right, and plan Z becomes the axis of back. For example, with front EAST a plan-X
     * log turns to world Z.
     */
    BlockState turn(BlockState s) {
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, map(s.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        if (s.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis a = s.getValue(BlockStateProperties.AXIS);
            if (a != Direction.Axis.Y)
                s = s.setValue(BlockStateProperties.AXIS, a == Direction.Axis.X ? right.getAxis() : back.getAxis());
        }
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)) {
            Direction.Axis a = s.getValue(BlockStateProperties.HORIZONTAL_AXIS);
            s = s.setValue(BlockStateProperties.HORIZONTAL_AXIS, a == Direction.Axis.X ? right.getAxis() : back.getAxis());
        }
        // Iron bars / panes have their side connections rotated along with the frame.
        if (s.hasProperty(BlockStateProperties.NORTH) && s.hasProperty(BlockStateProperties.EAST)
                && s.hasProperty(BlockStateProperties.SOUTH) && s.hasProperty(BlockStateProperties.WEST)
                && s.getBlock() instanceof IronBarsBlock) {
            boolean n = s.getValue(BlockStateProperties.NORTH);
            boolean e = s.getValue(BlockStateProperties.EAST);
            boolean so = s.getValue(BlockStateProperties.SOUTH);
            boolean wst = s.getValue(BlockStateProperties.WEST);
            // All four sides are cleared first so that each connection ends up only on its mapped
            // side. Setting them in place would let a rotated value overwrite one not yet read.
            s = s.setValue(BlockStateProperties.NORTH, false).setValue(BlockStateProperties.EAST, false)
                 .setValue(BlockStateProperties.SOUTH, false).setValue(BlockStateProperties.WEST, false);
            if (n)   s = s.setValue(prop(map(Direction.NORTH)), true);
            if (e)   s = s.setValue(prop(map(Direction.EAST)), true);
            if (so)  s = s.setValue(prop(map(Direction.SOUTH)), true);
            if (wst) s = s.setValue(prop(map(Direction.WEST)), true);
        }
        return s;
    }

    /**
     * Only horizontal directions come here from map, so anything that is not NORTH, SOUTH or EAST
     * is treated as WEST.
     */
    private static BooleanProperty prop(Direction d) {
        return switch (d) {
            case NORTH -> BlockStateProperties.NORTH;
            case SOUTH -> BlockStateProperties.SOUTH;
            case EAST -> BlockStateProperties.EAST;
            default -> BlockStateProperties.WEST;
        };
    }

    /** Plan direction to the matching world direction of this frame. */
    Direction map(Direction plan) {
        // Plan NORTH is the frame's front. UP and DOWN, and any other value, pass through
        // unchanged.
        return switch (plan) {
            case NORTH -> front;
            case SOUTH -> back;
            case EAST -> right;
            case WEST -> right.getOpposite();
            default -> plan;
        };
    }

    /**
     * The yaw of the mapped world direction, for placing things that take a rotation angle rather
     * than a block state.
     */
    float yaw(Direction plan) {
        return map(plan).toYRot();
    }
}
