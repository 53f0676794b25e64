// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

/** An entity getting on or off another; cancelling it stops the change. */
public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final boolean dismounting;

    public EntityMountEvent(Entity mounting, boolean dismounting) {
        super(mounting);
        this.dismounting = dismounting;
    }

    public Entity getEntityMounting() {
        return getEntity();
    }

    public boolean isDismounting() {
        return dismounting;
    }
}
