// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/** The host's own behaviour is not simulated by the stand-in: this goal is kept and never starts. */
public class HurtByTargetGoal extends Goal {
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... toIgnoreAlert) {
        return this;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
