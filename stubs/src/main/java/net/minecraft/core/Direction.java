// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.RandomSource;

/** The six block faces. Horizontal ones count clockwise from south (yaw 0) in steps of 90 degrees. */
public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final Vec3i step;
    private final int data2d;

    Direction(int x, int y, int z, int data2d) {
        this.step = new Vec3i(x, y, z);
        this.data2d = data2d;
    }

    public int getStepX() {
        return step.getX();
    }

    public int getStepY() {
        return step.getY();
    }

    public int getStepZ() {
        return step.getZ();
    }

    public Vec3i getUnitVec3i() {
        return step;
    }

    public Axis getAxis() {
        return step.getX() != 0 ? Axis.X : step.getY() != 0 ? Axis.Y : Axis.Z;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The next horizontal direction clockwise seen from above; throws for up and down. */
    public Direction getClockWise() {
        return from2DDataValue(horizontal() + 1);
    }

    public Direction getCounterClockWise() {
        return from2DDataValue(horizontal() + 3);
    }

    private int horizontal() {
        if (data2d < 0) throw new IllegalStateException("No horizontal rotation of " + this);
        return data2d;
    }

    public int get2DDataValue() {
        return data2d;
    }

    public static Direction from2DDataValue(int value) {
        return BY_2D[Math.floorMod(value, 4)];
    }

    /**
     * Throws for up and down in this stub; Minecraft masks the value with & 3, so both give 270.
     */
    public float toYRot() {
        return horizontal() * 90f;
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5));
    }

    /** The direction whose step points most nearly along the vector. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starts below every dot product, so a zero vector gives DOWN, the first value; Minecraft
        // starts at Float.MIN_VALUE, above zero, and gives NORTH.
        double most = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        public Direction getRandomDirection(RandomSource random) {
            return faces.get(random.nextInt(faces.size()));
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
