/*
 * Keeps the mountain entity chasing its prey only while its state is 2, and stops navigation in
 * every other case. The goal runs every tick once the intro has ended, and it re-issues the path
 * on a countdown instead of every tick.
 */
package com.torrolor.saga.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * MountainEntity 的追击目标：在特定状态下朝猎物寻路，其余时候原地停下并注视猎物。
 */
class MountainEntityGoal extends Goal {

    private static final double APPROACH_SPEED = 1.0;
    /** 距猎物小于此距离时停止寻路。 */
    private static final float STOP_DIST = 2.8F;
    /**
     * Number of ticks between path requests while chasing.
     */
    private static final int REPATH = 5;

    private final MountainEntity mountain;
    /**
     * Starts at 0, so the first chasing tick asks for a path at once.
     */
    private int repath;

    MountainEntityGoal(MountainEntity mountain) {
        this.mountain = mountain;
        // Claiming MOVE and LOOK keeps other goals that use these flags from running at the same
        // time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return !this.mountain.inIntro();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // In phase two the goal only halts movement, whatever the state or prey.
        if (this.mountain.isPhaseTwo()) {
            this.mountain.getNavigation().stop();
            return;
        }
        LivingEntity prey = this.mountain.preyEntity();
        int state = this.mountain.getState();
        // 只有状态 2 时才追击；其余状态原地停下，非 0 状态仍注视猎物。
        if (prey != null && state == 2) {
            this.mountain.getLookControl().setLookAt(prey, 20.0F, 20.0F);
            if (this.mountain.busy() || this.mountain.distanceTo(prey) < STOP_DIST) {
                this.mountain.getNavigation().stop();
                return;
            }
            // With REPATH = 5, a path is requested on the 5th decrement after each reset. The
            // counter keeps its value while the entity is busy or close to its prey.
            if (--this.repath <= 0) {
                this.repath = REPATH;
                this.mountain.getNavigation().moveTo(prey, APPROACH_SPEED);
            }
        } else {
            this.mountain.getNavigation().stop();
            if (prey != null && state != 0) {
                this.mountain.getLookControl().setLookAt(prey, 20.0F, 20.0F);
            }
        }
    }

    @Override
    public void stop() {
        // Clears any leftover path when the goal ends, so the entity does not keep walking.
        this.mountain.getNavigation().stop();
    }
}
