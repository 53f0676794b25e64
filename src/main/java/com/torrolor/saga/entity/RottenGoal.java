package com.torrolor.saga.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Awake and hunting. Walks to {@link Rotten#preyEntity() its prey} until in
 * fighting range and holds there while busy.
 */
class RottenGoal extends Goal {

    private final Rotten rotten;
    private int repath;

    RottenGoal(Rotten rotten) {
        this.rotten = rotten;
        // MOVE and LOOK keep other goals off the navigation and look controls while this runs.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Runs whenever the Rotten is not in its intro, also deciding when it stops.
        return !rotten.inIntro();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        byte state = rotten.getState();
        LivingEntity prey = rotten.preyEntity();

        // Idle or no prey: stand still and watch the nearest player.
        if (state == 0 || prey == null) {
            rotten.getNavigation().stop();
            Player any = rotten.level().getNearestPlayer(rotten, 22.0);
            if (any != null && !any.isSpectator()) rotten.getLookControl().setLookAt(any, 10.0f, 10.0f);
            return;
        }

        // While submerged it keeps moving toward the prey without turning to face it.
        if (!rotten.submerged()) rotten.getLookControl().setLookAt(prey, 30.0f, 30.0f);
        double dist = rotten.distanceTo(prey);
        // Busy or already in range: hold position.
        if (rotten.busy() || dist < 3.2) {
            rotten.getNavigation().stop();
            return;
        }
        // Paths again every 8 ticks. repath starts at 0, so the first chase tick paths at once.
        if (--repath <= 0) {
            repath = 8;
            rotten.getNavigation().moveTo(prey, 1.0);
        }
    }
}
