/*
 * Draws the parent model a second time into the render type from Glow.eyes, tinted by a grey level
 * the strength function computes from the entity and ageInTicks. Invisible entities and strengths
 * at or below 0.01 draw nothing. The pass ignores the incoming packedLight and uses full
 * brightness instead.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.client.compat.EntityModel;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.fx.Glow;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiFunction;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a second render pass using the same model and a lightmap-independent
 * glow texture. Brightness comes from a per-entity strength function.
 */
public final class GlowLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderType type;
    /**
     * Takes the entity and ageInTicks and returns a raw strength that render clamps to 0..1.
     */
    private final BiFunction<T, Float, Float> strength;

    public GlowLayer(RenderLayerParent<T, M> parent, Identifier location,
                     BiFunction<T, Float, Float> strength) {
        super(parent);
        this.type = Glow.eyes(location);
        this.strength = strength;
    }

    @Override
    public void render(PoseStack stack, MultiBufferSource source, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.isInvisible()) {
            return;
        }
        float brightness = Mth.clamp(strength.apply(entity, ageInTicks), 0f, 1f);
        // Skips the extra draw call when the glow would be all but invisible.
        if (brightness <= 0.01f) {
            return;
        }
        VertexConsumer vertices = source.getBuffer(type);
        // Equal RGB channels dim the glow texture evenly without tinting it, at full alpha.
        int color = ARGB.colorFromFloat(1f, brightness, brightness, brightness);
        // Full-bright light and no overlay keep the glow at the same strength in darkness and
        // while hurt.
        getParentModel().renderToBuffer(stack, vertices, LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, color);
    }
}
