// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** The host's own behaviour is not simulated by the stand-in: this goal is kept and never starts. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
            TargetingConditions.Selector selector) {
    }

    public NearestAttackableTargetGoal<T> setUnseenMemoryTicks(int ticks) {
        return this;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
