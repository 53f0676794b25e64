// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A living entity drawn by its renderer of type R. */
public abstract class RenderLivingEvent<T extends LivingEntity, R> extends Event {
    private final T entity;
    private final R renderer;
    private final float partialTick;

    protected RenderLivingEvent(T entity, R renderer, float partialTick) {
        this.entity = entity;
        this.renderer = renderer;
        this.partialTick = partialTick;
    }

    public T getEntity() {
        return entity;
    }

    public R getRenderer() {
        return renderer;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** Before the entity is drawn; cancelling it skips the drawing. */
    public static class Pre<T extends LivingEntity, R> extends RenderLivingEvent<T, R> implements ICancellableEvent {
        public Pre(T entity, R renderer, float partialTick) {
            super(entity, renderer, partialTick);
        }
    }
}
