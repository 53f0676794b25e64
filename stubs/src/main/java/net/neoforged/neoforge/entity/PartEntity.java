// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** One hitbox of a multi-part entity, which belongs to its parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
