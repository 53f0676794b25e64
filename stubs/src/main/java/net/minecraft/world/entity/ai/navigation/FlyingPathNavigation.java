// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Door and float setters only store flags, which this stub's movement never consults, unlike the
 * host's pathfinding.
 */
public class FlyingPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors, canFloat;

    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
