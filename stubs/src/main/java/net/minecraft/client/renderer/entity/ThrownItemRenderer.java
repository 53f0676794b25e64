// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.world.entity.Entity;

/** Draws a thrown entity as its item, at a scale, optionally full bright; nothing is drawn here. */
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T, ThrownItemRenderState> {
    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
    }

    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        this(context, 1, false);
    }

    @Override
    public ThrownItemRenderState createRenderState() {
        return new ThrownItemRenderState();
    }
}
