// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.Direction;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    /** A vector as a list of its three coordinates. */
    public static final Codec<Vec3> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Vec3 v) {
            return DataResult.success(ops.createList(Stream.of(ops.createDouble(v.x), ops.createDouble(v.y),
                    ops.createDouble(v.z))));
        }

        @Override
        public <T> DataResult<Vec3> parse(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(s -> {
                List<Number> xyz = new ArrayList<>();
                for (T t : s.toList()) {
                    DataResult<Number> n = ops.getNumberValue(t);
                    if (!n.isSuccess()) return DataResult.error(n::message);
                    xyz.add(n.getOrThrow());
                }
                return xyz.size() == 3
                        ? DataResult.success(new Vec3(xyz.get(0).doubleValue(), xyz.get(1).doubleValue(),
                                xyz.get(2).doubleValue()))
                        : DataResult.error(() -> "A vector needs 3 numbers, not " + xyz.size());
            });
        }
    };

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3fc v) {
        this(v.x(), v.y(), v.z());
    }

    public static Vec3 atLowerCornerOf(Vec3i p) {
        return new Vec3(p.getX(), p.getY(), p.getZ());
    }

    public static Vec3 atCenterOf(BlockPos p) {
        return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
    }

    public static Vec3 atBottomCenterOf(BlockPos p) {
        return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }

    /** Unit vector for a pitch and yaw in degrees: yaw 0 faces +z, positive pitch faces down. */
    public static Vec3 directionFromRotation(float pitch, float yaw) {
        // Sine and cosine are computed exactly in double here, whereas the game's Vec3 reads them
        // from Mth's float lookup table, so results can differ in the last digits.
        double yr = Math.toRadians(-yaw) - Math.PI;
        double pr = Math.toRadians(-pitch);
        double h = -Math.cos(pr);
        return new Vec3(Math.sin(yr) * h, Math.sin(pr), Math.cos(yr) * h);
    }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 subtract(Vec3 o) { return add(-o.x, -o.y, -o.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 with(Direction.Axis axis, double value) {
        return switch (axis) {
            case X -> new Vec3(value, y, z);
            case Y -> new Vec3(x, value, z);
            case Z -> new Vec3(x, y, value);
        };
    }

    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 reverse() { return scale(-1); }

    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }

    public Vec3 normalize() {
        double l = length();
        return l < 1.0E-5 ? ZERO : new Vec3(x / l, y / l, z / l);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public boolean closerThan(Vec3 o, double distance) { return distanceToSqr(o) < distance * distance; }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }

    public Vec3 lerp(Vec3 to, double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    /** Rotation about the y axis by an angle in radians. */
    public Vec3 yRot(float a) {
        // The rotation uses exact Math.cos and Math.sin, where the game's class uses Mth's float
        // table, so rotated vectors can differ slightly.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    public Vector3f toVector3f() { return new Vector3f((float) x, (float) y, (float) z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0
                && Double.compare(v.z, z) == 0;
    }

    /**
     * Objects.hash gives different hash values from the game's Vec3, which mixes the coordinates'
     * doubleToLongBits itself; equal vectors still hash alike.
     */
    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
