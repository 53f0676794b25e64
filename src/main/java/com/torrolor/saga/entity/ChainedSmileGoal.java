/*
 * Drives a chained mob's movement and gaze on every tick once its intro is over. With no prey, or
 * in state 0, it halts and watches the nearest non-spectator player within 22 blocks. Otherwise it
 * faces the prey and stays put while busy, reeling or within 3 blocks. Outside those cases it
 * re-paths every 8 ticks, either straight at the prey or, when the chain is taut, toward a point
 * held near home.
 */
package com.torrolor.saga.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

class ChainedSmileGoal extends Goal {
    private final ChainedSmile smile;
    /**
     * Ticks left before the next path request; it starts at 0, so the first chasing tick paths at
     * once, and it is reset to 8 after each request.
     */
    private int repath;

    ChainedSmileGoal(ChainedSmile smile) {
        this.smile = smile;
        // Claiming MOVE and LOOK keeps other goals that need movement or gaze from running
        // alongside this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return !smile.inIntro();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every game tick keeps the repath countdown in whole ticks.
        return true;
    }

    @Override
    public void tick() {
        byte mode = smile.getState();
        LivingEntity tgt = smile.preyEntity();
        if (mode == 0 || tgt == null) {
            // 没猎物 → 站着不动，但把视线转向附近的玩家。
            smile.getNavigation().stop();
            net.minecraft.world.entity.player.Player watcher =
                    smile.level().getNearestPlayer(smile, 22.0);
            if (watcher != null && !watcher.isSpectator())
                smile.getLookControl().setLookAt(watcher, 10f, 10f);
            return;
        }
        smile.getLookControl().setLookAt(tgt, 30f, 30f);

        // 忙碌 / 收绳期间 → 这里不移动。
        if (smile.busy() || smile.reeling()) {
            smile.getNavigation().stop();
            return;
        }
        // 贴得足够近就停。
        if (smile.distanceTo(tgt) < 3.0F) {
            smile.getNavigation().stop();
            return;
        }

        if (--repath <= 0) {
            repath = 8;
            // 锁链绷紧且目标离 home 太远 → 不直接走向目标，
            // 改走向"home 沿 home→目标方向 12 格"处。
            if (smile.isTaut() && tgt.position().distanceTo(smile.home()) > 13.5D) {
                Vec3 h = smile.home();
                Vec3 d = tgt.position().subtract(h).multiply(1, 0, 1).normalize().scale(12.0);
                smile.getNavigation().moveTo(h.x + d.x, h.y, h.z + d.z, 1.0);
            } else {
                smile.getNavigation().moveTo(tgt, 1.0);
            }
        }
    }
}
