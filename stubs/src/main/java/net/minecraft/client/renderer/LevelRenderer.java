// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

/** Draws the level; here it only holds the entity render dispatcher. */
public class LevelRenderer {
    private final EntityRenderDispatcher entityRenderDispatcher;

    public LevelRenderer(EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    public EntityRenderDispatcher entityRenderDispatcher() {
        return entityRenderDispatcher;
    }
}
