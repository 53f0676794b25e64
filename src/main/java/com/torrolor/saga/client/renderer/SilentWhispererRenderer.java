/*
 * Draws the whisperer with a body opacity from fade, which render writes into the model's fade
 * field and which the Eye layer also reads. That field is shared state. render sets it for each
 * entity, and the Eye layer forces it to 1 for its own draw and then restores the previous value.
 * The eye's brightness combines windup, a broken flicker, intro and death ramps.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.SilentWhispererModel;
import com.torrolor.saga.entity.SilentWhisperer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public class SilentWhispererRenderer extends AosoBossRenderer<SilentWhisperer, SilentWhispererModel> {

    private static final Identifier TEXTURE = Aoso.id("textures/entity/silent_whisperer/silent_whisperer.png");

    public SilentWhispererRenderer(EntityRendererProvider.Context context) {
        super(context, new SilentWhispererModel(context.bakeLayer(SilentWhispererModel.LAYER)), 0.9F);
        addLayer(new Eye(this));
    }

    @Override
    public Identifier getTextureLocation(SilentWhisperer entity) {
        return TEXTURE;
    }

    /**
     * Body opacity: faint during the intro, fading out on death, and while
     * hunting depending on the camera's distance. Static so the eye layer can
     * use it too.
     */
    static float fade(SilentWhisperer entity, float partialTick) {
        float visibility = 1.0F;
        float intro = entity.introTime(partialTick);
        float death = entity.deathSeconds();
        // The branches are exclusive: intro takes precedence over death, and death over hunting; a
        // hunting whisperer with windup above zero stays fully visible.
        if (intro >= 0.0F) {
            // A faint flicker early in the intro, then fully visible.
            visibility = intro < 3.6F ? 0.3F + 0.1F * Mth.sin(intro * 2.0F) : 1.0F;
        } else if (death >= 0.0F) {
            visibility = 1.0F - ramp(death, 6.2F, 8.6F);
        } else if (entity.isHunting() && entity.getWindup(partialTick) <= 0.0F) {
            // Nearly invisible from afar, growing opaque as the camera closes in.
            visibility = (float) Mth.clamp((15.0D - Minecraft.getInstance().gameRenderer.mainCamera().position()
                    .distanceTo(entity.getPosition(partialTick).add(0.0, 1.6, 0.0))) / 9.0D, 0.03, 1.0D);
        }
        // When hunting, visibility is (15 - distance) / 9, clamped to 0.03..1, taken to a point
        // 1.6 above the entity: full within 6, 0.5 at 10.5, and the 0.03 floor from 14.73 on.
        return visibility;
    }

    @Override
    public void render(SilentWhisperer entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Set every frame because this renderer's single model serves every whisperer and would
        // otherwise keep the previous one's fade.
        float visibility = fade(entity, partialTick);
        ((SilentWhispererModel) this.model).fade = visibility;
        // The shadow follows the body, at most 0.8 when fully visible.
        this.shadowStrength = visibility * 0.8F;
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected void scale(SilentWhisperer entity, PoseStack poseStack, float partialTick) {
        poseStack.scale(1.05F, 1.05F, 1.05F);
    }

    /** The single eye: brighter during the windup, flickering when broken. */
    static final class Eye extends RenderLayer<SilentWhisperer, SilentWhispererModel> {

        private static final RenderType EYE = FxTypes.glow(Aoso.id("textures/entity/silent_whisperer/silent_whisperer_eye.png"));

        Eye(RenderLayerParent<SilentWhisperer, SilentWhispererModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, SilentWhisperer entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            float intro = entity.introTime(partialTick);
            float death = entity.deathSeconds();
            // While hunting, the eye stays somewhat visible even when the body is faint.
            float presence = Math.max(SilentWhispererRenderer.fade(entity, partialTick), entity.isHunting() && death < 0.0F ? 0.35F : 0.0F);
            // Base 0.55 rises to 1.0 at windup 1, plus a ±0.3 flicker when broken, all scaled by
            // presence; a hunting eye with no windup is at least 0.55 * 0.35 = 0.1925.
            float brightness = (0.55F + 0.45F * entity.getWindup(partialTick) + (entity.isBroken() ? 0.3F * Mth.sin(ageInTicks * 2.0F) : 0.0F)) * presence;
            if (intro >= 0.0F) {
                // Late in the intro the eye brightens on its own ramp, however faint the body is.
                brightness = Math.max(brightness, AosoBossRenderer.ramp(intro, 6.6F, 7.2F));
            }
            if (death >= 0.0F) {
                // Death replaces the value instead of combining with it: a flicker between 0.4 and
                // 1.0, cut by the ramp from 1.9 to 2.6.
                brightness = (0.7F + 0.3F * Mth.sin(ageInTicks * 3.0F)) * (1.0F - AosoBossRenderer.ramp(death, 1.9F, 2.6F));
            }
            // The broken flicker can drive the value to zero or below, which skips the draw.
            if (brightness <= 0.01F) {
                return;
            }
            // Windup plus the broken flicker can reach 1.3 before the presence scaling, so the
            // value is clamped before becoming a colour.
            brightness = Mth.clamp(brightness, 0.0F, 1.0F);
            // Draw the eye at full model opacity, then restore the body's fade.
            float previous = ((SilentWhispererModel) this.getParentModel()).fade;
            ((SilentWhispererModel) this.getParentModel()).fade = 1.0F;
            // With fade forced to 1, the eye's strength comes only from the tint; restoring fade
            // afterwards leaves the model as render set it.
            this.getParentModel().renderToBuffer(poseStack, buffer.getBuffer(EYE), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1.0F, brightness, brightness, brightness));
            ((SilentWhispererModel) this.getParentModel()).fade = previous;
        }
    }
}
