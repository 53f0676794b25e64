/*
 * Renders the whisperer through AosoBossRenderer with one glowing eye layer. scale flattens the
 * body late in its death, and the Eyes layer reads the same death clock to stop drawing just after
 * that flattening starts. The eye brightness mixes a slow flicker with the scream value.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.RuinWhispererModel;
import com.torrolor.saga.entity.RuinWhisperer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public class RuinWhispererRenderer extends AosoBossRenderer<RuinWhisperer, RuinWhispererModel> {

    private static final Identifier TEXTURE = Aoso.id("textures/entity/ruin_whisperer/ruin_whisperer.png");

    public RuinWhispererRenderer(EntityRendererProvider.Context context) {
        super(context, new RuinWhispererModel(context.bakeLayer(RuinWhispererModel.LAYER)), 0.6F);
        addLayer(new Eyes(this));
    }

    @Override
    public Identifier getTextureLocation(RuinWhisperer entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(RuinWhisperer entity, PoseStack poseStack, float partialTick) {
        // Late in the death, squash down to a sliver and narrow somewhat.
        float death = entity.deathSeconds();
        // Below 7.2 seconds of death the model keeps its normal size.
        if (death > 7.2F) {
            float melt = ramp(death, 7.2F, 9.0F);
            // Height shrinks by 0.99 * melt but width and depth only by 0.45 * melt; at melt = 1
            // the body is 0.01 tall and 0.55 wide, and the 0.01 floor keeps the height scale above
            // zero.
            poseStack.scale(1.0F - 0.45F * melt, Math.max(0.01F, 1.0F - 0.99F * melt), 1.0F - 0.45F * melt);
        }
    }

    static final class Eyes extends RenderLayer<RuinWhisperer, RuinWhispererModel> {

        private static final RenderType EYES = FxTypes.glow(Aoso.id("textures/entity/ruin_whisperer/ruin_whisperer_eyes.png"));

        Eyes(RenderLayerParent<RuinWhisperer, RuinWhispererModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, RuinWhisperer entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            float death = entity.deathSeconds();
            // The eyes hide with an invisible body and drop out at 7.3 seconds, while the body is
            // still flattening.
            if (entity.isInvisible() || death > 7.3F) {
                return;
            }
            // The flicker scales the eyes value by 0.85 to 1.0 and the scream adds 0.4 of its
            // value; with eyes 0.5, sine 0 and scream 0.5 that is 0.425 + 0.2 = 0.625, then
            // clamped to 0..1.
            float brightness = Mth.clamp(entity.getEyes(partialTick) * (0.85F + 0.15F * Mth.sin(ageInTicks * 0.07F))
                    + 0.4F * entity.getScream(partialTick), 0.0F, 1.0F);
            if (brightness < 0.02F) {
                return;
            }
            // Drawn fullbright, with brightness scaling the red, green and blue tint channels
            // equally.
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(EYES), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1.0F, brightness, brightness, brightness));
        }
    }
}
