/*
 * Base for entity render layers that reach the parent renderer's model and texture through a
 * RenderLayerParent, plus static helpers for a tinted cutout copy of a model. The copy helper
 * syncs, prepares and animates the layer model, then passes it to renderColoredCutoutModel to
 * draw.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Compat base for a player/mob render layer. */
public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> renderer;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.renderer = renderer;
    }

    /**
     * Render a copy of the parent model with a tinted cutout texture, unless the entity is invisible.
     */
    protected static <T extends LivingEntity> void coloredCutoutModelCopyLayerRender(
            EntityModel<T> parentModel, EntityModel<T> layerModel, Identifier texture,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, float partialTick, int color) {
        // Invisible entities return before any model state is copied or any buffer is requested,
        // so nothing is drawn for them.
        if (entity.isInvisible()) return;
        // Copying from the parent first lets prepareMobModel and setupAnim start from the parent's
        // state before posing the layer model for this entity.
        parentModel.copyPropertiesTo(layerModel);
        layerModel.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        layerModel.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        renderColoredCutoutModel(layerModel, texture, poseStack, buffer, packedLight, entity, color);
    }

    /** Render {@code model} as an entity-cutout overlay tinted {@code color}. */
    protected static <T extends LivingEntity> void renderColoredCutoutModel(
            EntityModel<T> model, Identifier texture, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, T entity, int color) {
        // The buffer comes from an entity-cutout render type for the texture, the overlay from
        // LivingEntityRenderer with 0.0F, and the color passes straight through.
        model.renderToBuffer(
                poseStack,
                buffer.getBuffer(RenderTypes.entityCutout(texture)),
                packedLight,
                LivingEntityRenderer.getOverlayCoords(entity, 0.0F),
                color);
    }

    /**
     * Asks the parent on each call instead of caching, so a model the parent returns later is
     * picked up.
     */
    public M getParentModel() {
        return renderer.getModel();
    }

    protected Identifier getTextureLocation(T entity) {
        return renderer.getTextureLocation(entity);
    }

    public abstract void render(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch);
}
