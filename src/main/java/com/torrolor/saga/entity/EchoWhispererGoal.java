/*
 * Steers a whisperer that is neither an illusion nor in its intro. With no prey it returns to
 * within 2 blocks of its home centre, re-pathing every 20 ticks, and watches the nearest
 * non-spectator player within 100 blocks. With prey it faces the target, and the state byte picks
 * the movement: state 1 closes in only beyond 13 blocks, and state 3 pursues every 8 ticks. All
 * other states stand still. One repath countdown is shared by every mode, so a delay partly spent
 * in one mode carries into the next.
 */
package com.torrolor.saga.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** 回音耳语者的移动与视线控制。 */
class EchoWhispererGoal extends Goal {
    private final EchoWhisperer we;
    private int repath;

    EchoWhispererGoal(EchoWhisperer we) {
        this.we = we;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // When isIllusion() is true this goal never starts, so such instances get no movement or
        // gaze control from it.
        return !we.isIllusion() && !we.inIntro();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        byte mode = we.getState();
        LivingEntity tgt = we.preyEntity();

        // 没猎物 → 回巢站定。
        if (mode == 0 || tgt == null) {
            Vec3 home = we.homeCenter();
            // A squared distance of 4.0 means a 2-block radius around home; inside it the mob
            // stops instead of re-pathing.
            if (we.distanceToSqr(home) > 4.0) {
                if (--repath <= 0) {
                    repath = 20;
                    we.getNavigation().moveTo(home.x, home.y, home.z, 0.8);
                }
            } else {
                we.getNavigation().stop();
            }
            // 把视线转向 100 格内最近的玩家。
            net.minecraft.world.entity.player.Player watcher =
                    we.level().getNearestPlayer(we, 100.0);
            if (watcher != null && !watcher.isSpectator())
                we.getLookControl().setLookAt(watcher, 10f, 10f);
            return;
        }
        we.getLookControl().setLookAt(tgt, 30f, 30f);

        switch (mode) {
            case 5, 6, 7, 8 -> {
                we.getNavigation().stop();   // 这几种状态原地站定
            }
            case 1 -> {
                double d = we.distanceTo(tgt);
                // Distance is only acted on when the countdown expires. After stopping inside 13
                // blocks, the mob stands for 10 ticks even if the prey walks away.
                if (--repath <= 0) {
                    repath = 10;
                    if (d > 13.0) we.getNavigation().moveTo(tgt, 1.1);
                    else we.getNavigation().stop();
                }
            }
            case 3 -> {
                if (--repath <= 0) {
                    repath = 8;
                    // 显形时走得慢些
                    we.getNavigation().moveTo(tgt, we.isRevealed() ? 0.6 : 0.85);
                }
            }
            // States 2 and 4, and any other byte not matched above, halt here like states 5 to 8.
            default -> we.getNavigation().stop();
        }
    }
}
