package com.torrolor.saga.realm;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Draws building pieces in plan coordinates over an {@link RWriter}, the realm twin of
 * cosmos/world/Frame: r to the right, b toward the back, y up from the origin. Local NORTH is the
 * facing, so local b = -1 is the street, and every placed state's facing and axis are turned to
 * match.
 */
final class RFrame {
    final RWriter w;
    final int ox, oy, oz;
    final Direction front, back, right;

    RFrame(RWriter w, int ox, int oy, int oz, Direction front) {
        this.w = w;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.front = front;
        this.back = front.getOpposite();
        // Right is clockwise of front seen from above: front NORTH gives right EAST, back SOUTH.
        this.right = front.getClockWise();
    }

    /**
     * The frame of a lot x0..x1 × z0..z1 facing {@code front}: its origin is the front corner from
     * which right and back run into the lot, so the lot's width runs along r and its depth along b.
     */
    static RFrame lot(RWriter w, int x0, int z0, int x1, int z1, int y, Direction front) {
        int ox = front == Direction.SOUTH || front == Direction.EAST ? x1 : x0;
        int oz = front == Direction.SOUTH || front == Direction.WEST ? z1 : z0;
        return new RFrame(w, ox, y, oz, front);
    }

    int x(int r, int b) {
        return ox + right.getStepX() * r + back.getStepX() * b;
    }

    int z(int r, int b) {
        return oz + right.getStepZ() * r + back.getStepZ() * b;
    }

    int y(int ly) {
        return oy + ly;
    }

    boolean in(int r, int b) {
        return w.in(x(r, b), z(r, b));
    }

    void set(int r, int y, int b, BlockState s) {
        w.set(x(r, b), oy + y, z(r, b), turn(s));
    }

    /** Corners in any order; columns outside the writer's box are skipped whole. */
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

    /** The state as it stands in the world, not turned back. */
    BlockState get(int r, int y, int b) {
        return w.get(x(r, b), oy + y, z(r, b));
    }

    /** Yaw of the turned direction, for entities placed by rotation. */
    float yaw(Direction local) {
        return map(local).toYRot();
    }

    /**
     * Horizontal facings are mapped like directions; UP and DOWN pass unchanged. Plan X becomes the
     * axis of right and plan Z the axis of back; the Y axis stays.
     */
    private BlockState turn(BlockState s) {
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, map(s.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        if (s.hasProperty(BlockStateProperties.FACING))
            s = s.setValue(BlockStateProperties.FACING, map(s.getValue(BlockStateProperties.FACING)));
        if (s.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis a = s.getValue(BlockStateProperties.AXIS);
            if (a != Direction.Axis.Y)
                s = s.setValue(BlockStateProperties.AXIS, a == Direction.Axis.X ? right.getAxis() : back.getAxis());
        }
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)) {
            Direction.Axis a = s.getValue(BlockStateProperties.HORIZONTAL_AXIS);
            s = s.setValue(BlockStateProperties.HORIZONTAL_AXIS, a == Direction.Axis.X ? right.getAxis() : back.getAxis());
        }
        return s;
    }

    /** Plan direction to the matching world direction of this frame. */
    private Direction map(Direction local) {
        return switch (local) {
            case NORTH -> front;
            case SOUTH -> back;
            case EAST -> right;
            case WEST -> right.getOpposite();
            default -> local;
        };
    }
}
