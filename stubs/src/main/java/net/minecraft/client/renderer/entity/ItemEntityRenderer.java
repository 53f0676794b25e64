// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;

/** Draws a dropped item. */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity, EntityRenderState> {
    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
