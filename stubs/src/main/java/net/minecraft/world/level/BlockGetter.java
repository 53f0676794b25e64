// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** First block along the segment whose collision shape (or fluid, if asked) the segment meets. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.from(), to = ctx.to();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        Direction face = nearest(-dx, -dy, -dz);
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            Vec3 hit = null;
            if (!state.isAir()) {
                // Only collision shapes are tried, whatever ctx.block() asks; the game picks
                // collision, outline or visual shape by it.
                for (AABB box : state.getCollisionShape(this, pos).toAabbs()) {
                    Optional<Vec3> at = box.move(x, y, z).clip(from, to);
                    if (at.isPresent() && (hit == null || at.get().distanceToSqr(from) < hit.distanceToSqr(from))) {
                        hit = at.get();
                    }
                }
            }
            FluidState fluid = state.getFluidState();
            if (hit == null && ctx.fluid() != ClipContext.Fluid.NONE && !fluid.isEmpty()
                    && (ctx.fluid() == ClipContext.Fluid.ANY || fluid.isSource())) {
                // A fluid is hit as a full cube here; the game uses the fluid's own shape.
                hit = new AABB(pos).clip(from, to).orElse(null);
            }
            // The face is the side the ray entered this cell by, not the side of the box it
            // struck, which the game reports.
            if (hit != null) return new BlockHitResult(hit, face, pos, false);
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += tdx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                y += sy;
                ty += tdy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                z += sz;
                tz += tdz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, nearest(-dx, -dy, -dz), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
