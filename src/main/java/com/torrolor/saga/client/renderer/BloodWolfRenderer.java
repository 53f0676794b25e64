/*
 * Draws the blood wolf from a fixed texture with a glow layer of two full-bright passes. The eye
 * pass is always drawn for a visible wolf, brightened by the stalk value. The vein pass is added
 * only when vein glow is noticeable and flickers slowly over age. Both passes take their grey from
 * entity state interpolated by the partial tick.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.BloodWolfModel;
import com.torrolor.saga.entity.BloodWolf;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public class BloodWolfRenderer extends MobRenderer<BloodWolf, BloodWolfModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/blood_wolf/blood_wolf.png");

    public BloodWolfRenderer(EntityRendererProvider.Context context) {
        super(context, new BloodWolfModel(context.bakeLayer(BloodWolfModel.LAYER)), 0.7f);
        addLayer(new Glow(this));
    }

    @Override
    public Identifier getTextureLocation(BloodWolf mob) {
        return TEXTURE;
    }

    /**
     * Both overlays ignore world light, so the visible brightness comes only from the colour
     * passed in.
     */
    static final class Glow extends RenderLayer<BloodWolf, BloodWolfModel> {
        private static final RenderType EYES = FxTypes.glow(Aoso.id("textures/entity/blood_wolf/blood_wolf_eyes.png"));
        private static final RenderType VEINS = FxTypes.glow(Aoso.id("textures/entity/blood_wolf/blood_wolf_veins.png"));

        Glow(RenderLayerParent<BloodWolf, BloodWolfModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, BloodWolf mob,
                float limb, float limbSpeed, float partial, float age, float yRot, float xRot) {
            // An invisible wolf gets neither eyes nor veins.
            if (mob.isInvisible()) return;
            // A stalk value of 0 gives 0.75 and 1 gives full white, so the eyes never go fully
            // dark.
            float stalk = 0.75f + 0.25f * mob.getStalk(partial); // eyes brighten while stalking
            getParentModel().renderToBuffer(pose, buffers.getBuffer(EYES), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1f, stalk, stalk, stalk));
            float glow = mob.getVeinGlow(partial);
            // Vein glow at or below 0.01 skips the whole vein pass rather than drawing it nearly
            // black.
            if (glow > 0.01f) {
                float flicker = 0.85f + 0.15f * Mth.sin(age * 0.18f); // slow flicker
                // flicker runs from 0.7 to 1.0, so a glow of 0.8 gives a grey between 0.56 and
                // 0.8.
                float vein = glow * flicker;
                getParentModel().renderToBuffer(pose, buffers.getBuffer(VEINS), LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1f, vein, vein, vein));
            }
        }
    }
}
