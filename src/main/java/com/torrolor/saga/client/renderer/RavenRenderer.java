package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.model.RavenModel;
import com.torrolor.saga.entity.Raven;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * {@link #SCALE} is the render scale. In flight the body banks and pitches around a raised pivot;
 * when mostly grounded, flapping bobs the body up and down.
 */
public class RavenRenderer extends MobRenderer<Raven, RavenModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/raven/raven.png");

    public static final float SCALE = 0.4F;

    public RavenRenderer(EntityRendererProvider.Context context) {
        super(context, new RavenModel(context.bakeLayer(RavenModel.LAYER)), 0.18F);
    }

    @Override
    public Identifier getTextureLocation(Raven entity) { return TEXTURE; }

    @Override
    protected void scale(Raven entity, PoseStack poseStack, float partialTick) {
        // The render scale is applied uniformly.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    protected void setupRotations(Raven entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float scale) {
        // super runs first, so bank and pitch are added on top of the base rotations.
        super.setupRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick, scale);
        float g = entity.flight(partialTick);
        // Skipped while dying, so the death flip is not combined with bank or pitch.
        if (g > 0.001F && entity.deathTime <= 0) {
            // Bank and pitch around a pivot raised above the feet.
            float pivotY = 0.26F;
            poseStack.translate(0.0F, pivotY, 0.0F);
            poseStack.rotate(Axis.ZP.rotation(entity.bank(partialTick)));    // bank
            poseStack.rotate(Axis.XP.rotation(entity.pitch(partialTick)));   // pitch
            poseStack.translate(0.0F, -pivotY, 0.0F);
        }
        // Flapping bobs the body; only while mostly grounded.
        if (g < 0.5F) {
            float flap = entity.flapAmp(partialTick) * (1.0F - g);   // weaker as flight rises
            poseStack.translate(0.0F,
                    Mth.abs(Mth.sin(entity.flapPhase(partialTick) * 0.5F)) * 0.08F * flap, 0.0F);
        }
    }

    /**
     * A dead raven flips a full 180 degrees and ends upside down.
     */
    @Override
    protected float getFlipDegrees(Raven entity) { return 180.0F; }
}
