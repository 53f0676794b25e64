// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Where the mob is walking to. The stand-in finds no paths: it keeps the target it is given and
 * hands it to the mob's move control.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    /** The stand-in makes no paths, so there is none to follow. */
    public boolean moveTo(Path path, double speed) {
        return false;
    }

    /** No path finding here: there is never a path to follow. */
    public Path createPath(double x, double y, double z, int accuracy) {
        return null;
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
    }

    public void tick() {
        if (target != null) {
            if (mob.position().distanceToSqr(target) < 1.0) {
                target = null;
            } else {
                mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
            }
        }
    }
}
