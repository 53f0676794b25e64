package com.torrolor.saga.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Movement for the Silent Whisperer: stands still while whispering, stalks its prey
 * (pausing during windup), and otherwise drifts home and watches the nearest player.
 */
class SilentWhispererGoal extends Goal {

    private final SilentWhisperer w;
    private int repath;

    SilentWhispererGoal(SilentWhisperer w) {
        this.w = w;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return !w.inIntro();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        byte state = w.getState();
        LivingEntity prey = w.preyEntity();

        // Whispering wins over every other state, even with no prey. The slow 4-degree turn
        // applies only when prey exists.
        if (state == 2) { // whispering: stand still and slowly track the prey.
            w.getNavigation().stop();
            if (prey != null) w.getLookControl().setLookAt(prey, 4.0f, 4.0f);
            return;
        }
        // It drifts home beyond 2 blocks (4.0 is squared), repathing every 20 ticks at speed 0.8.
        if (state == 0 || prey == null) {
            // No prey: drift home and slowly watch the nearest player.
            Vec3 home = w.homeCenter();
            if (w.distanceToSqr(home) > 4.0) {
                if (--repath <= 0) {
                    repath = 20;
                    w.getNavigation().moveTo(home.x, home.y, home.z, 0.8);
                }
            } else {
                w.getNavigation().stop();
            }
            Player any = w.level().getNearestPlayer(w, 100.0);
            if (any != null && !any.isSpectator()) w.getLookControl().setLookAt(any, 3.0f, 3.0f);
            return;
        }

        w.getLookControl().setLookAt(prey, 20.0f, 20.0f);
        // During windup it stops but keeps facing the prey.
        if (w.windup > 0) {
            w.getNavigation().stop();
            return;
        }
        // Repaths every 8 ticks. repath is shared with the drift-home branch.
        if (--repath <= 0) {
            repath = 8;
            w.getNavigation().moveTo(prey, 1.0);
        }
    }
}
