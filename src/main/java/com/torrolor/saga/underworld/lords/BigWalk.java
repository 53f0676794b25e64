/*
 * Moves a large mob toward a point. toward() periodically asks the navigator for a path and
 * accepts it only if it is reachable and has more than one node. Otherwise it stops navigation
 * and, when floorAhead() finds support toward the target, sets the move control's wanted position
 * directly.
 */
package com.torrolor.saga.underworld.lords;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

/**
 * 巨体怪物的移动：优先走寻路；寻路失败或只得到单节点路径时停下导航，
 * 在前方有地的情况下直接用移动控制器推向目标。
 */
public final class BigWalk {

    private BigWalk() {}

    public static void toward(PathfinderMob mob, double x, double y, double z, double speed) {
        PathNavigation nav = mob.getNavigation();
        if (mob.tickCount % 10 == 0 || nav.isDone()) {
            // The accuracy argument of 1 lets the path end within one block of the target.
            Path path = nav.createPath(x, y, z, 1);
            if (path != null && path.canReach() && path.getNodeCount() > 1) {
                nav.moveTo(path, speed); // 每 10 tick 或导航空闲时重新建路
                return;
            }
            nav.stop(); // 无路、到不了或只有一个节点的路径都不采用
        }
        // 导航空闲时，前方有地才直接推向目标
        if (nav.isDone() && floorAhead(mob, x, z)) mob.getMoveControl().setWantedPosition(x, y, z, speed);
    }

    /**
     * 朝目标方向 {@code (1.0 + bbW * 0.5)} 格处、从脚上一格往下 6 格内有碰撞方块或流体即算前方有地；
     * 与目标水平重合或前方无地时返回 false。
     */
    private static boolean floorAhead(PathfinderMob mob, double x, double z) {
        double dx = x - mob.getX(), dz = z - mob.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-3) return false;
        // For example, a bounding-box width of 3 gives d = 2.5, one block past the mob's edge.
        double d = 1.0 + mob.getBbWidth() * 0.5;
        BlockPos.MutableBlockPos p = BlockPos.containing(
                mob.getX() + dx / len * d, mob.getY() + 1.0, mob.getZ() + dz / len * d).mutable();
        // Six steps scan from one block above the feet down to four below, so drops of up to four
        // blocks still count as floor.
        for (int k = 0; k < 6; k++, p.setY(p.getY() - 1)) {
            if (!mob.level().getBlockState(p).getCollisionShape(mob.level(), p).isEmpty()
                    || !mob.level().getFluidState(p).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
