// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

/** Picks what of the level is drawn each frame. */
public class LevelExtractor {
    private final LevelRenderer levelRenderer;

    public LevelExtractor(LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }

    public boolean isEntityVisible(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                   float partialTick, long checkExisting) {
        return levelRenderer.entityRenderDispatcher().shouldRender(entity, frustum, camX, camY, camZ, partialTick);
    }
}
