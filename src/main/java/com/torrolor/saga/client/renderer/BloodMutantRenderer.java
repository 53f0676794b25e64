/*
 * Draws the blood mutant from a fixed texture and adds a full-bright eye pass. While its rise
 * value is below 1, the model is shifted on the y axis in proportion to how far the rise still has
 * to go.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.BloodMutantModel;
import com.torrolor.saga.entity.BloodMutant;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public class BloodMutantRenderer extends MobRenderer<BloodMutant, BloodMutantModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/blood_mutant/blood_mutant.png");

    public BloodMutantRenderer(EntityRendererProvider.Context context) {
        super(context, new BloodMutantModel(context.bakeLayer(BloodMutantModel.LAYER)), 0.5f);
        addLayer(new Eye(this));
    }

    @Override
    public Identifier getTextureLocation(BloodMutant mob) {
        return TEXTURE;
    }

    @Override
    protected void scale(BloodMutant mob, PoseStack pose, float partial) {
        // The shift is (1 - rise) * 2.1: rise 0 gives 2.1, rise 0.5 gives 1.05, and 1 or more
        // gives no shift.
        float rise = mob.getRise(partial);
        if (rise < 1f) pose.translate(0f, (1f - rise) * 2.1f, 0f);
    }

    static final class Eye extends RenderLayer<BloodMutant, BloodMutantModel> {
        /**
         * One shared glow type for the eye texture, built once when the class loads.
         */
        private static final RenderType EYE = FxTypes.glow(Aoso.id("textures/entity/blood_mutant/blood_mutant_eye.png"));

        Eye(RenderLayerParent<BloodMutant, BloodMutantModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, BloodMutant mob,
                float limb, float limbSpeed, float partial, float age, float yRot, float xRot) {
            // A colour of -1 has every ARGB bit set, which is opaque white, so the eye texture is
            // drawn untinted at full brightness whatever the world light.
            getParentModel().renderToBuffer(pose, buffers.getBuffer(EYE), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, -1);
        }
    }
}
