package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.FalkrethModel;
import com.torrolor.saga.entity.Falkreth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Renders Falkreth with three full-bright glow layers (embers, eyes, heart). After he has fallen, the body fades
 * out through a translucent render type.
 */
public class FalkrethRenderer extends AosoBossRenderer<Falkreth, FalkrethModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/falkreth/falkreth.png");

    public FalkrethRenderer(EntityRendererProvider.Context context) {
        // The shadow radius is sized for the ×8 scale below.
        super(context, new FalkrethModel(context.bakeLayer(FalkrethModel.LAYER)), 9.0F);
        addLayer(new Glow(this, "falkreth_embers", Glow.EMBERS));
        addLayer(new Glow(this, "falkreth_eyes", Glow.EYES));
        addLayer(new Glow(this, "falkreth_heart", Glow.HEART));
    }

    @Override
    public Identifier getTextureLocation(Falkreth entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(Falkreth entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTicks, float scale) {
        super.setupRotations(entity, poseStack, ageInTicks, rotationYaw, partialTicks, scale);
        float fall = entity.fallAmount(partialTicks);
        // Fully fallen, he is tipped 86 degrees.
        if (fall > 0.0F) poseStack.rotate(Axis.XP.rotationDegrees(86.0F * fall)); // tips forward as he falls
    }

    /** 1 = whole · ~0 = vapor. Only fades once he has fallen. */
    static float vapor(Falkreth entity) {
        // An entity that has not fallen, or has fallen but is not dying, stays whole. A fallen,
        // dying one fades from death 0.6 to 5.2.
        if (!entity.fell()) return 1.0F;
        float death = entity.deathSeconds();
        return death >= 0.0F ? 1.0F - ramp(death, 0.6F, 5.2F) : 1.0F;
    }

    @Override
    public void render(Falkreth entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Reset the model alpha so a fade from this frame never carries over.
        getModel().alpha = 1.0F;
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        // Resetting after the render too means a faded alpha never stays on the model between
        // frames.
        getModel().alpha = 1.0F;
    }

    /** Switches to a translucent render type while the body fades. */
    @Override
    protected RenderType getRenderType(Falkreth entity, boolean bodyVisible, boolean transparent, boolean glowing) {
        float vapor = vapor(entity);
        // The 0.999 threshold avoids switching render type over a near-1 value. Setting alpha here
        // is a side effect that render() resets.
        if (vapor < 0.999F) {
            getModel().alpha = vapor;
            return RenderTypes.entityTranslucent(TEXTURE);
        }
        return super.getRenderType(entity, bodyVisible, transparent, glowing);
    }

    @Override
    protected void scale(Falkreth entity, PoseStack poseStack, float partialTicks) {
        float death = entity.deathSeconds();
        // Vertical squash during the death sequence, unless he has fallen.
        float descent = death >= 0.0F && !entity.fell() ? ramp(death, 7.6F, 10.4F) : 0.0F;
        if (entity.fell()) {
            // Swells slightly and sinks back as he fades.
            float gone = 1.0F - vapor(entity);
            // Fully gone, he is scaled 8.48 and shifted -1.5 in z. The shift comes before the
            // scale, so it is in unscaled units.
            float s = 8.0F * (1.0F + 0.06F * gone);
            poseStack.translate(0.0F, 0.0F, -gone * 1.5F);
            poseStack.scale(s, s, s);
            return;
        }
        float s = 8.0F;
        poseStack.scale(s, s * (1.0F - 0.92F * descent), s);
    }

    /** One named glow layer, full-bright, with a brightness depending on which part it is and the current state. */
    static final class Glow extends RenderLayer<Falkreth, FalkrethModel> {
        /**
         * Any kind other than EMBERS or EYES is drawn as the heart.
         */
        static final int EMBERS = 0, EYES = 1, HEART = 2;

        private final RenderType type;
        private final int kind;

        Glow(RenderLayerParent<Falkreth, FalkrethModel> parent, String name, int kind) {
            super(parent);
            this.type = FxTypes.glow(Aoso.id("textures/entity/falkreth/" + name + ".png"));
            this.kind = kind;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, Falkreth entity,
                           float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Seconds spent in the current state.
            float t = entity.getClientStateTicks(partialTicks) / 20.0F;
            float intro = entity.introTime(partialTicks);
            float death = entity.deathSeconds();
            byte state = entity.getState();
            float glow;
            switch (kind) {
                // EMBERS: slow flicker, brighter when open and in states 3, 5 and 7.
                case EMBERS -> {
                    // The pulse ranges from 0.2 to 0.8. Being open can lift it to 1.0, and the
                    // state bump is capped at 1.
                    float pulse = 0.5F + 0.2F * Mth.sin(ageInTicks * 0.11F) + 0.1F * Mth.sin(ageInTicks * 0.37F);
                    glow = pulse;
                    if (entity.isOpen()) glow += 0.2F;
                    if (state == 5 || state == 7 || state == 3) glow = Math.min(1.0F, glow + 0.25F);
                    // Embers stay at 40% until intro 3.4 and reach full at 4.6.
                    if (intro >= 0.0F) glow *= 0.4F + 0.6F * ramp(intro, 3.4F, 4.6F);
                    if (death >= 0.0F) glow *= 1.0F - ramp(death, 5.5F, 8.5F);
                }
                // EYES: steady with a faint flicker; ramps up in state 5.
                case EYES -> {
                    float pulse = 0.8F + 0.12F * Mth.sin(ageInTicks * 0.31F) + 0.08F * Mth.sin(ageInTicks * 0.77F);
                    glow = pulse;
                    // In state 5 the pulse is replaced: brightness rises from 0.6 to 1.0 over 1.4
                    // s.
                    if (state == 5) glow = Math.min(1.0F, 0.6F + 0.4F * ramp(t, 0, 1.4F));
                    // Eyes are dark until intro 3.3.
                    if (intro >= 0.0F) glow *= ramp(intro, 3.3F, 4.3F);
                    if (death >= 0.0F) glow *= 1.0F - ramp(death, 5.4F, 7.4F);
                }
                // HEART: beats; the beat slows down during death.
                default -> {
                    // The beat slows as death goes on. At death 4 the period is 3.0.
                    float beatPeriod = death >= 0.0F ? 1.6F + death * 0.35F : 1.6F;
                    float beat = FalkrethModel.beat(ageInTicks / 20.0F, beatPeriod);
                    glow = (entity.isOpen() || state == 6 ? 0.55F : 0.30F) + 0.35F * beat;
                    if (state == 6) {
                        // An extra 0.4 fades in between 2.9 and 3.8 s into state 6.
                        float lift = ramp(t, 2.9F, 3.8F);
                        glow = Math.min(1.0F, glow + 0.4F * lift);
                    }
                    if (death >= 0.0F) glow *= 1.0F - ramp(death, 6.0F, 8.2F);
                }
            }
            if (entity.fell()) {
                // After the fall: eyes and embers dim, the heart brightens, and all fade with the body.
                float fallen;
                if (kind == EYES) {
                    fallen = glow * 0.55F;
                } else if (kind == EMBERS) {
                    fallen = glow * 0.7F;
                } else {
                    fallen = Math.min(1.0F, glow + 0.25F);
                }
                glow = fallen * vapor(entity);
            }
            // Near-black glow is not drawn at all.
            if (glow <= 0.02F) return;
            glow = Math.min(1.0F, glow);
            getParentModel().renderToBuffer(poseStack, bufferSource.getBuffer(type),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1.0F, glow, glow, glow));
            // A second full-white pass on the eyes during part of state 5.
            if (kind == EYES && state == 5 && t > 0.8F && t < 3.2F) {
                getParentModel().renderToBuffer(poseStack, bufferSource.getBuffer(type),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1.0F, 1.0F, 1.0F, 1.0F));
            }
        }
    }
}
