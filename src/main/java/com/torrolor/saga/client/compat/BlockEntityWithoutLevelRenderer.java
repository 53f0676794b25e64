package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Base for item renderers that draw an item stack into a {@link MultiBufferSource}.
 */
public abstract class BlockEntityWithoutLevelRenderer {

    protected BlockEntityWithoutLevelRenderer() {}
    /** The arguments are ignored. */
    protected BlockEntityWithoutLevelRenderer(Object scope, Object atlas) {}

    /**
     * Subclasses draw into bufferSource; light and overlayCoords are packed texture coordinates,
     * as for BlockEntityRenderer.render.
     */
    public abstract void renderByItem(ItemStack itemStack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlayCoords);
}
