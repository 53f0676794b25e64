/*
 * Draws the victim with a vertical offset of 2.2 × (1 − risen) that shrinks to 0 as `risen()`
 * reaches 1, and never flips it on death. Its name shows only when it has a custom name and is the
 * entity under the crosshair. The `Glow` layer redraws the model full-bright, with a pulse chosen
 * by whether the victim is drained and scaled by `risen()`.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.MountainVictimModel;
import com.torrolor.saga.entity.MountainVictim;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/** The victim rises out of the floor as {@code risen} goes from 0 to 1. */
public class MountainVictimRenderer extends MobRenderer<MountainVictim, MountainVictimModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/mountain_entity/mountain_victim.png");

    public MountainVictimRenderer(EntityRendererProvider.Context context) {
        super(context, new MountainVictimModel(context.bakeLayer(MountainVictimModel.LAYER)), 0.45F);
        addLayer(new Glow(this));
    }

    @Override
    public Identifier getTextureLocation(MountainVictim entity) { return TEXTURE; }

    @Override
    protected void scale(MountainVictim entity, PoseStack poseStack, float partialTick) {
        // At risen 0 the offset is 2.2; at 0.5 it is 1.1.
        poseStack.translate(0.0F, (1.0F - entity.risen(partialTick)) * 2.2F, 0.0F);
    }

    @Override
    protected float getFlipDegrees(MountainVictim entity) { return 0.0F; }

    @Override
    protected boolean shouldShowName(MountainVictim entity) {
        // Both tests must pass, so an unnamed victim under the crosshair shows no tag.
        return entity.hasCustomName() && Minecraft.getInstance().crosshairPickEntity == entity;
    }

    /** Faint pulse until drained, a strong pulse once drained; scaled by how far the victim has risen. */
    static final class Glow extends RenderLayer<MountainVictim, MountainVictimModel> {
        private static final RenderType GLOW = FxTypes.glow(
                Aoso.id("textures/entity/mountain_entity/mountain_victim_glow.png"));

        Glow(RenderLayerParent<MountainVictim, MountainVictimModel> parent) { super(parent); }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, MountainVictim entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Drained victims pulse from 0.6 to 1.0; undrained ones waver from 0.10 to 0.26.
            float v = entity.isDrained()
                    ? 0.6F + 0.4F * Mth.abs(Mth.sin(ageInTicks * 0.2F))
                    : 0.18F + 0.08F * Mth.sin(ageInTicks * 0.05F);
            // Because the level is scaled by rise, an undrained victim below about 0.077 risen
            // falls under the 0.02 cut even at its peak.
            v *= entity.risen(partialTick);
            if (v <= 0.02F) return;
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(GLOW),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(1.0F, v, v, v));
        }
    }
}
