package com.torrolor.saga.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Walks back to the home area and watches nearby players while idle, walks to the prey when there
 * is one, and stands still in state 2 or while busy.
 */
class ThalaghorGoal extends Goal {
    private final Thalaghor thalaghor;
    private int repath;

    ThalaghorGoal(Thalaghor thalaghor) {
        this.thalaghor = thalaghor;
        // Claiming MOVE and LOOK keeps other goals with those flags from steering him while this
        // one runs.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The intro directs his body — keep hands off.
        return !thalaghor.inIntro();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        int state = thalaghor.getState();
        LivingEntity prey = thalaghor.preyEntity();

        if (state == 0 || prey == null) {
            // idle: return to the home area, look at anyone near
            Vec3 home = thalaghor.homeCenter();
            // Squared distance: 6.0 lets him idle within about 2.45 blocks of home.
            if (thalaghor.distanceToSqr(home) > 6.0) {
                // One counter serves both branches. It starts at 0, so the first idle tick paths
                // at once, then every 20 ticks.
                if (--repath <= 0) {
                    repath = 20;
                    thalaghor.getNavigation().moveTo(home.x, home.y, home.z, 0.8);
                }
            } else {
                thalaghor.getNavigation().stop();
            }
            Player near = thalaghor.level().getNearestPlayer(thalaghor, 100.0);
            if (near != null && !near.isSpectator()) {
                thalaghor.getLookControl().setLookAt(near, 6f, 6f);
            }
            return;
        }

        if (state == 2) {
            return; // this goal leaves state 2 alone
        }

        // closing in: face and walk, repath every 8 ticks
        thalaghor.getLookControl().setLookAt(prey, 20f, 20f);
        if (thalaghor.busy()) {
            thalaghor.getNavigation().stop();
            return;
        }
        // stop short of the prey
        if (thalaghor.distanceTo(prey) < 2.6f) {
            thalaghor.getNavigation().stop();
            return;
        }
        if (--repath <= 0) {
            repath = 8;
            thalaghor.getNavigation().moveTo(prey, 1.0);
        }
    }
}
