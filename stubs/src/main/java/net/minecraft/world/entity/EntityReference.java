// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** A reference to an entity by its UUID, holding the entity while it is known. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private final T entity;

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public UUID getUUID() {
        return uuid;
    }

    public <S extends Entity> S getEntity(Level level, Class<S> type) {
        return type.isInstance(entity) && !entity.isRemoved() && entity.level() == level ? type.cast(entity) : null;
    }
}
