/*
 * Runs the armored whisperer's combat each tick once its intro is over. While its state is 2
 * through 6 it only stands still. With no prey it walks back toward its home center and watches
 * the nearest player. With prey it paths to it and, when it can see it, offers each slam, grab or
 * swat that is off cooldown and in range to a MoveChooser, weighted by the prey's learned habits.
 * The picked move is marked used and started on the whisperer, which keeps the cooldowns and
 * state.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Attack brain: adds slam / grab / swat to the usual approach. */
class ArmoredWhispererGoal extends Goal {
    private final ArmoredWhisperer whisperer;
    /**
     * Ticks until the next path request, shared by both branches: homing asks every 20 ticks,
     * chasing every 10.
     */
    private int repath;
    private static final int M_SLAM = 1;
    private static final int M_GRAB = 2;
    private static final int M_SWAT = 3;
    /**
     * One chooser is kept for the goal's life and begun anew on every tick that reaches the move
     * offer.
     */
    private final MoveChooser chooser = new MoveChooser(2, 0.6).patient(1.4);

    ArmoredWhispererGoal(ArmoredWhisperer whisperer) {
        this.whisperer = whisperer;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return !whisperer.inIntro();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        int st = whisperer.getState();
        if (st == 2 || st == 3 || st == 4 || st == 5 || st == 6) {
            // plant while a move is playing out
            whisperer.getNavigation().stop();
            return;
        }
        LivingEntity prey = whisperer.preyEntity();
        if (prey == null) {
            whisperer.setState((byte) 0);
            // walk back home when the prey is gone
            Vec3 home = whisperer.homeCenter();
            // Squared distance, so the whisperer walks home until it is within 2 blocks of the
            // home center.
            if (whisperer.distanceToSqr(home) > 4.0) {
                if (--repath <= 0) {
                    repath = 20;
                    whisperer.getNavigation().moveTo(home.x, home.y, home.z, 1.0);
                }
            } else {
                whisperer.getNavigation().stop();
            }
            // no prey: watch the nearest player
            var p = whisperer.level().getNearestPlayer(whisperer, 100.0);
            if (p != null && !p.isSpectator()) {
                whisperer.getLookControl().setLookAt(p, 4.0F, 4.0F);
            }
            return;
        }
        whisperer.setState((byte) 1);
        whisperer.getLookControl().setLookAt(prey, 6.0F, 6.0F);
        if (--repath <= 0) {
            repath = 10;
            whisperer.getNavigation().moveTo(prey, 1.0);
        }
        double d = whisperer.distanceTo(prey);
        // Distance is taken first, but no move is offered without line of sight; the chase above
        // still goes on.
        if (!whisperer.getSensing().hasLineOfSight(prey)) return;
        // Opportunistic moveset: offer available moves against learned habits.
        CombatMemory.Habits habits = whisperer.habits(prey);
        MoveChooser r = chooser.begin();
        // Slam: only when enraged; favoured against pressure and dodging.
        if (whisperer.poise().enraged() && whisperer.slamCooldown == 0 && d < 4.0)
            r.offer(M_SLAM, 1.8 + habits.pressure * 1.0 + habits.dodge * 0.6);
        // Grab: close range; favoured against guarding.
        if (whisperer.grabCooldown == 0 && d < 2.5)
            r.offer(M_GRAB, 1.4 + habits.guard * 1.4);
        // Swat: favoured against dodging and an open guard.
        if (whisperer.swatCooldown == 0 && d < 2.8)
            r.offer(M_SWAT, 1.2 + habits.dodge * 1.0 + (1 - habits.guard) * 0.4);
        int chosen = r.pick(whisperer.getRandom());
        // A negative pick means nothing was chosen, so no move starts this tick.
        if (chosen < 0) return;
        r.used(chosen);
        if (chosen == M_SLAM) whisperer.beginSlam();
        else if (chosen == M_GRAB) whisperer.beginReach(prey);
        else whisperer.beginSwat(prey);
    }

    @Override
    public void stop() {
        whisperer.getNavigation().stop();
    }
}
