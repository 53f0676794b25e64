package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Base class for models that resolve their {@link RenderType} from a texture id and render into a
 * {@link VertexConsumer}.
 */
public abstract class Model {
    /**
     * Applied on every renderType(loc) call with no caching here, so the function decides whether
     * equal ids give the same RenderType.
     */
    protected final Function<Identifier, RenderType> renderType;

    public Model(Function<Identifier, RenderType> renderType) {
        this.renderType = renderType;
    }

    /** This model's render type for {@code loc}. */
    public final RenderType renderType(Identifier loc) {
        return renderType.apply(loc);
    }

    /**
     * color is a packed tint; the four-argument overload passes 0xFFFFFFFF for full white.
     */
    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                        int packedOverlay, int color);

    /** Full-white shortcut. */
    public final void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                     int packedOverlay) {
        renderToBuffer(poseStack, buffer, packedLight, packedOverlay, 0xFFFFFFFF);
    }
}
