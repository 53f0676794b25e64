// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {
    }

    /** The damage left after armour: more armour and toughness take away more, never all of it. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        return damage * 25.0f / (25.0f + Math.max(0.0f, armor) + Math.max(0.0f, toughness));
    }
}
