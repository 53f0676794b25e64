/*
 * Drives the Ruin Whisperer every tick as one combined movement and attack goal. The state byte is
 * read first, and any committed state stops navigation and at most aims the head, so nothing new
 * starts mid-move. With a live huntable target in line of sight it first offers ranged moves to
 * one chooser; only if none is picked does it go on to position itself and offer close moves to a
 * second chooser. A target outside the domain makes it wait at the edge instead, and with no
 * target it walks home.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Ruin Whisperer's one goal: holds still during committed moves, picks ranged and
 * close moves through {@link MoveChooser} weighted by the target's habits, chases targets
 * inside its domain, waits at the domain edge for targets outside it, and returns home
 * when it has no target.
 */
class RuinWhispererGoal extends Goal {

    private final RuinWhisperer w;
    /**
     * Counts down on each tick a path is wanted and reissues moveTo at zero; the chase, leash and
     * homing branches share it with periods of 4, 6 and 20 ticks, so a count left by one branch
     * carries into the next.
     */
    private int repath;

    /** Separate choosers for ranged and close moves. */
    private final MoveChooser far = new MoveChooser(2, 0.6).patient(1.4);
    /**
     * Built alike but kept apart, so the ranged and close rounds each run begin, offer, pick and
     * used on their own instance.
     */
    private final MoveChooser near = new MoveChooser(2, 0.6).patient(1.4);

    // Move ids offered to the choosers.
    private static final int M_PULL = 1, M_WAIL = 2, M_STEP = 3, M_SCREAM = 4, M_GRAB = 5, M_CLAWS = 6, M_LUNGE = 7;

    RuinWhispererGoal(RuinWhisperer w) {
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
        LivingEntity target = w.getTarget();

        // Committed moves own the mob.
        if (state == 5 || state == 6 || state == 7 || state == 8) {
            w.getNavigation().stop();
            if (target != null && state != 8) w.getLookControl().setLookAt(target, 40.0f, 30.0f);
            return;
        }
        // State 11 stops moving without aiming at the target.
        if (state == 11) { w.getNavigation().stop(); return; }
        // Other committed states: hold still and deliver.
        if (state == 2 || state == 3 || state == 4 || state == 9 || state == 10) {
            w.getNavigation().stop();
            if (target != null && state != 4) w.getLookControl().setLookAt(target, 30.0f, 30.0f);
            return;
        }

        if (target != null && target.isAlive() && RuinWhisperer.huntable(target)) {
            w.getLookControl().setLookAt(target, 30.0f, 30.0f);
            double dist = w.distanceTo(target);
            boolean los = w.getSensing().hasLineOfSight(target);
            CombatMemory.Habits h = w.habits(target);
            if (los) {
                // ---- FAR: pull, wail, step + scream ----
                MoveChooser far = this.far.begin();
                boolean roar = w.awake();
                // Pull, wail and step need the mob awake; scream does not, but its reach drops
                // from 12 to 9. Weights grow with the target's habits: distance 0.5 and ranged 0
                // give pull 1.0 + 0.6 = 1.6.
                if (roar && w.pullCooldown == 0 && dist <= 12) far.offer(M_PULL, 1.0 + 1.2 * h.distance + 0.6 * h.ranged);
                if (roar && w.wailCooldown == 0 && dist > 5 && dist <= 18) far.offer(M_WAIL, 1.2 + 1.0 * h.ranged + 0.6 * h.aerial);
                if (roar && w.stepCooldown == 0 && dist > 4 && dist < 14 && w.inDomain(target.position())) far.offer(M_STEP, 0.8 + 1.2 * h.dodge);
                if (w.screamCooldown == 0 && dist <= (roar ? 12 : 9)) far.offer(M_SCREAM, 1.6 + 0.6 * h.guard + 0.4 * h.pressure);
                int m = far.pick(w.getRandom());
                // A negative pick means nothing was chosen, so control falls through to movement.
                // Any id other than pull, wail or step is scream, which starts beginCharge(false).
                if (m >= 0) {
                    far.used(m);
                    if (m == M_PULL) w.beginPull();
                    else if (m == M_WAIL) w.beginWail();
                    else if (m == M_STEP) w.beginStep(target);
                    else w.beginCharge(false);
                    return;
                }
            }
            if (w.inDomain(target.position())) {
                // This branch calls moveTo on every tick, without the repath countdown.
                if (!w.inDomain(w.position())) {
                    // The Whisperer has left its domain: walk back inside.
                    w.setState((byte) 1);
                    w.getNavigation().stop();
                    Vec3 in = w.clampToDomain(w.position(), 15.0);
                    w.getNavigation().moveTo(in.x, in.y, in.z, 1.0);
                } else {
                    // Chase the target inside the domain.
                    w.setState((byte) 1);
                    if (--repath <= 0) { repath = 4; w.getNavigation().moveTo(target, 1.75); }
                }
                // Line of sight is checked again here, but dist is still the value from before
                // moving, so close moves can start while the mob walks back inside.
                if (w.getSensing().hasLineOfSight(target)) {
                    // ---- NEAR: grab, claws, lunge ----
                    MoveChooser near = this.near.begin();
                    // Grab needs the enraged poise. Lunge needs a gap of 4.5 to 9.5 and footing,
                    // which never overlaps claws at under 3.3.
                    if (w.poise().enraged() && w.grabCooldown == 0 && dist < 3.4)
                        near.offer(M_GRAB, 0.9 + 1.4 * h.guard);
                    if (w.swipeCooldown == 0 && dist < 3.3) near.offer(M_CLAWS, 1.4 + 0.6 * h.pressure);
                    if (w.lungeCooldown == 0 && dist > 4.5 && dist < 9.5 && w.onGround())
                        near.offer(M_LUNGE, 1.2 + 1.0 * h.distance + 0.6 * h.dodge);
                    int m = near.pick(w.getRandom());
                    if (m >= 0) {
                        near.used(m);
                        if (m == M_GRAB) w.beginGrab();
                        else if (m == M_CLAWS) w.beginClaws();
                        else w.beginLunge();
                    }
                }
            } else {
                // Target outside the domain: wait at the nearest edge point and show the line.
                w.setState((byte) 0);
                Vec3 leash = w.clampToDomain(target.position(), 15.4);
                // The mob's own Y is used, so only the horizontal gap counts: a squared 2.5 is
                // about 1.58 blocks.
                if (w.distanceToSqr(leash.x, w.getY(), leash.z) > 2.5) {
                    if (--repath <= 0) {
                        repath = 6;
                        w.getNavigation().moveTo(leash.x, leash.y, leash.z, 1.5);
                    }
                } else {
                    w.getNavigation().stop();
                    w.showLine(target.position());
                }
            }
        } else {
            // IDLE: back home, face the nearest player.
            w.setState((byte) 0);
            Vec3 home = w.homeCenter();
            // A squared distance of 4.0 is 2 blocks from home.
            if (w.distanceToSqr(home) > 4.0) {
                if (--repath <= 0) {
                    repath = 20;
                    w.getNavigation().moveTo(home.x, home.y, home.z, 0.7);
                }
            } else {
                w.getNavigation().stop();
            }
            Player any = w.level().getNearestPlayer(w, 100.0);
            if (any != null && !any.isSpectator()) w.getLookControl().setLookAt(any, 10.0f, 10.0f);
        }
    }

    @Override
    public void stop() {
        // Clears any path left when the goal ends, such as when an intro begins.
        w.getNavigation().stop();
    }
}
