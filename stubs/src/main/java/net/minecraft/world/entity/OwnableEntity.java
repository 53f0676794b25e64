// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();

    Level level();

    default LivingEntity getOwner() {
        EntityReference<LivingEntity> owner = getOwnerReference();
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }
}
