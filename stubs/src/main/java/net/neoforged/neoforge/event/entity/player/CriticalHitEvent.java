// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    /**
     * Final in this stub, unlike NeoForge, whose listeners may change it with setCriticalHit.
     */
    private final boolean criticalHit;
    private float damageMultiplier;

    public CriticalHitEvent(Player player, boolean criticalHit, float damageMultiplier) {
        super(player);
        this.criticalHit = criticalHit;
        this.damageMultiplier = damageMultiplier;
    }

    public boolean isCriticalHit() {
        return criticalHit;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public void setDamageMultiplier(float damageMultiplier) {
        this.damageMultiplier = damageMultiplier;
    }
}
