// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** The host's own behaviour is not simulated by the stand-in: this goal is kept and never starts. */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDistance, double walkSpeed, double sprintSpeed) {
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDistance, double walkSpeed, double sprintSpeed,
            Predicate<LivingEntity> predicate) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
