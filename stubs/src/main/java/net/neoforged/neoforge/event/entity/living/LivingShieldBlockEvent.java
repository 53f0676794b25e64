// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** A living entity raising a shield against damage: whether it blocks. */
public class LivingShieldBlockEvent extends LivingEvent {
    private final DamageSource damageSource;
    private boolean blocked;

    public LivingShieldBlockEvent(LivingEntity entity, DamageSource damageSource, boolean blocked) {
        super(entity);
        this.damageSource = damageSource;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
