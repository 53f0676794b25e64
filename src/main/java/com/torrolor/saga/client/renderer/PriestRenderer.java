package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.fx.EclipseDraw;
import com.torrolor.saga.client.model.PriestModel;
import com.torrolor.saga.entity.Priest;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Priest boss render: a hovering model at half scale with two emissive layers (eyes and cracks),
 * a death sequence in {@link #scale}, and a queued eclipse effect while the eclipse is active.
 */
public class PriestRenderer extends AosoBossRenderer<Priest, PriestModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/priest/priest.png");

    public PriestRenderer(EntityRendererProvider.Context context) {
        super(context, new PriestModel(context.bakeLayer(PriestModel.LAYER)), 0.6F);
        addLayer(new Glow(this, "priest_eyes", true));
        addLayer(new Glow(this, "priest_cracks", false));
    }

    @Override
    public Identifier getTextureLocation(Priest entity) { return TEXTURE; }

    @Override
    public void render(Priest entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // No shadow during the death sequence.
        this.shadowRadius = entity.deathSeconds() >= 0.0F ? 0.0F : 0.5F;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // The eclipse effect is queued after the boss model.
        float keep = Mth.lerp(partialTick, entity.eclipseKO, entity.eclipseK);
        if (keep > 0.01F) {
            EclipseDraw.queue(entity.eclipseAt(),
                    entity.eclipseRadius() * 1.1F * (0.6F + 0.4F * keep),
                    keep, entity.tickCount + partialTick);
        }
    }

    @Override
    protected void scale(Priest entity, PoseStack poseStack, float partialTick) {
        // Hover bob while alive, the death sequence otherwise, then half scale.
        float age = entity.tickCount + partialTick;
        float k = entity.deathSeconds();
        // Bob amplitude is ±0.08 before the half scale.
        float hover = 0.08F * Mth.sin(age * 0.07F);
        if (k < 0.0F) {
            poseStack.translate(0.0F, hover, 0.0F);
        } else {
            // Death: lifted and thrashing until 7.5 s, then settling to the ground while unwinding.
            float lift = entity.deathLift(k);
            if (k < 7.5F) {
                // Offset by the negated lift.
                poseStack.translate(0.0F, -lift, 0.0F);
                // Swing grows to ±40 degrees over 2 to 7.4 seconds.
                float thrash = 40.0F * ramp(k, 2.0F, 7.4F) * Mth.sin(age * 0.2F);
                poseStack.rotate(Axis.YP.rotationDegrees(thrash));
            } else {
                double fx = entity.getX();
                double fz = entity.getZ();
                // Ground height under the entity's current horizontal position.
                double floor = entity.groundY(fx, fz);
                // Interpolated height above the ground.
                float smoothFall = (float) (Mth.lerp(partialTick, entity.yo,
                        entity.getY()) - floor);
                float rest = ramp(k, 7.5F, 8.9F);
                // At rest 0 this equals the lift at 7.5 s, so the switch from the branch above
                // does not jump. At rest 1 only the height above the floor remains, and the
                // full swing from the branch above has unwound to 0.
                poseStack.translate(0.0F, -entity.deathLift(7.5F) * (1.0F - rest) + smoothFall * rest, 0.0F);
                poseStack.rotate(Axis.YP.rotationDegrees(40.0F * Mth.sin(age * 0.2F) * (1.0F - rest)));
            }
        }
        // Applied last, so the translations above are in unscaled units.
        poseStack.scale(0.5F, 0.5F, 0.5F);
    }

    /**
     * Self-lit layer. "eyes" pulses constantly and is full in states 2, 4 and 6; "cracks" glows
     * during the eclipse, state 5, when hurt and during death.
     */
    static final class Glow extends RenderLayer<Priest, PriestModel> {
        private final RenderType type;
        private final boolean eyes;

        Glow(RenderLayerParent<Priest, PriestModel> parent, String texture, boolean eyes) {
            super(parent);
            // The texture name selects the emissive file under textures/entity/priest.
            this.type = FxTypes.glow(Aoso.id("textures/entity/priest/" + texture + ".png"));
            this.eyes = eyes;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Priest entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            float stateSeconds = entity.getClientStateTicks(partialTick) / 20.0F;
            float v;
            float k = entity.deathSeconds();
            int s = entity.getState();
            if (eyes) {
                v = 0.7F + 0.2F * Mth.sin(ageInTicks * 0.13F);   // faint breathing
                // States 2, 4 and 6 override the breathing with full brightness.
                if (s == 2 || s == 4 || s == 6) v = 1.0F;
                // The eyes go dark late in the death sequence.
                if (k >= 0.0F) v *= 1.0F - ramp(k, 6.6F, 7.6F);
            } else {
                v = 0.0F;
                if (entity.isEclipse()) v = 0.45F + 0.35F * Mth.abs(Mth.sin(ageInTicks * 0.09F));
                // State 5 brightens the cracks over 1.8 to 3.0 seconds of the state.
                if (s == 5) v = Math.max(v, ramp(stateSeconds, 1.8F, 3.0F));
                // A hurtTime of 10 gives 1.0, and the glow fades as hurtTime counts down.
                if (entity.hurtTime > 0) v = Math.max(v, entity.hurtTime / 10.0F);
                // The cracks brighten during the death sequence.
                if (k >= 0.0F) v = Math.max(v, ramp(k, 2.0F, 6.0F));
            }
            if (v <= 0.02F) return;
            // hurtTime above 10 could push v past 1, so v is clamped before it becomes a colour.
            v = Math.min(1.0F, v);
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(type),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(1.0F, v, v, v));
        }
    }
}
