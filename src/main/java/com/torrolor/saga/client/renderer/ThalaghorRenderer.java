/*
 * Draws the Thalaghor boss with its baked model, one fixed texture and two full-bright glow
 * layers, one for the body and one for the eye. The scale hook enlarges the model and, once
 * deathSeconds() is non-negative, lowers it by Thalaghor.sink. Each frame, both layers read the
 * entity's state byte and death timer and turn them into a grey tint that sets how brightly the
 * glow texture shows. In both layers the death timer overrides the state.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.ThalaghorModel;
import com.torrolor.saga.entity.Thalaghor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public class ThalaghorRenderer extends AosoBossRenderer<Thalaghor, ThalaghorModel> {

    public ThalaghorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ThalaghorModel(ctx.bakeLayer(ThalaghorModel.LAYER)), 1.3f);
        // Layers are drawn in the order they are added, so the eye glow is rendered after the body
        // glow.
        this.addLayer(new Burning(this));
        this.addLayer(new Eye(this));
    }

    @Override
    public Identifier getTextureLocation(Thalaghor entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(Thalaghor entity, PoseStack pose, float partialTick) {
        pose.scale(1.12f, 1.12f, 1.12f);
        float s = entity.deathSeconds();
        if (s >= 0) {
            // This translation runs after the 1.12 scale, so it is multiplied by 1.12; dividing by
            // 1.12 first makes the world-space drop exactly sink(s).
            pose.translate(0, Thalaghor.sink(s) / 1.12f, 0);
        }
    }

    private static final Identifier TEXTURE = Aoso.id("textures/entity/thalaghor/thalaghor.png");

    /** Слой свечения тела. Яркость зависит от состояния, числа ран
     *  и таймера смерти. */
    static final class Burning extends RenderLayer<Thalaghor, ThalaghorModel> {
        private static final RenderType GLOW =
                FxTypes.glow(Aoso.id("textures/entity/thalaghor/thalaghor_glow.png"));

        Burning(RenderLayerParent<Thalaghor, ThalaghorModel> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           Thalaghor entity, float limbSwing, float limbSwingAmount,
                           float partialTicks, float age, float netHeadYaw, float headPitch) {
            // The idle pulse swings between 0.45 and 0.75, and states 2, 3 and 4 replace it below;
            // state 4 flickers hard between 0.25 and 0.9.
            float base = 0.6F + 0.15F * Mth.sin(age * 0.07F);
            byte state = entity.getState();
            if (state == 2) base = 1.0F;
            else if (state == 3) base = 0.85F + 0.15F * Mth.sin(age * 0.6F);
            else if (state == 4) base = Mth.sin(age * 1.7F) > 0.2F ? 0.25F : 0.9F;
            // Wounds dim the glow by up to a quarter at 30 wounds. With the sine at its peak the
            // factor is 1 - 0.25 = 0.75, and at 15 wounds it is 0.875; with zero wounds there is
            // no dimming. Past 30 wounds the factor keeps falling.
            float bright = base * (1.0F - 0.25F * (entity.getWounds() / 30F)
                    * (0.5F + 0.5F * Mth.sin(age * 0.9F)));
            float ds = entity.deathSeconds();
            if (ds >= 0f) {
                // While dying, the state and wound values are discarded: brightness is 1.0 for the
                // first 4 s, then 0.6, scaled by one minus the ramp between 6 and 8.5 s.
                bright = (ds < 4f ? 1.0F : 0.6F) * (1.0F - AosoBossRenderer.ramp(ds, 6f, 8.5f));
            }
            // Full-bright light makes the glow ignore the world light value, so the equal RGB tint
            // alone carries the brightness.
            getParentModel().renderToBuffer(pose, buffers.getBuffer(GLOW),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(1.0F, bright, bright, bright));
        }
    }

    /** Глаз — отдельный светящийся слой со своей текстурой; мигает
     *  в состоянии 4 и в предсмертной фазе, затем угасает. */
    static final class Eye extends RenderLayer<Thalaghor, ThalaghorModel> {
        private static final RenderType EYE =
                FxTypes.glow(Aoso.id("textures/entity/thalaghor/thalaghor_eye.png"));

        Eye(RenderLayerParent<Thalaghor, ThalaghorModel> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           Thalaghor entity, float limbSwing, float limbSwingAmount,
                           float partialTicks, float age, float netHeadYaw, float headPitch) {
            float ds = entity.deathSeconds();
            float bright;
            if (ds >= 0f) {
                // Предсмертная фаза: мигание между 2.6 и 4.2 с, затем угасание.
                bright = 1.0F;
                // Both bounds are exclusive, so at exactly 2.6 s or 4.2 s the eye stays at 1.0.
                if (ds > 2.6f && ds < 4.2f) {
                    // The -0.2 threshold keeps the eye lit for more than half of each sine cycle,
                    // with short dips to 0.3.
                    bright = Mth.sin(age * 2.9F) > -0.2F ? 1.0F : 0.3F;
                }
                // The eye's fade window of 8.4 to 9.4 s starts after the body's window of 6 to 8.5
                // s, so the eye outlasts the body glow.
                bright *= (1.0F - AosoBossRenderer.ramp(ds, 8.4f, 9.4f));
            } else if (entity.getState() != 4) {
                bright = 1.0F;
            } else {
                // Состояние 4: частое мигание.
                bright = Mth.sin(age * 2.3F) > 0.0F ? 0.35F : 1.0F;
            }

            getParentModel().renderToBuffer(pose, buffers.getBuffer(EYE),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(1.0F, bright, bright, bright));
        }
    }
}
