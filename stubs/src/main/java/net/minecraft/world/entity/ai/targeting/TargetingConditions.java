// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Which entities a mob may pick as a target. */
public final class TargetingConditions {
    private final boolean combat;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public boolean test(ServerLevel level, LivingEntity targeter, LivingEntity target) {
        return target != targeter && target.isAlive() && !target.isSpectator()
                && (!combat || !target.isInvulnerable());
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
