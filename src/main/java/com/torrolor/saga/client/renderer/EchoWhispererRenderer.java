package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.EchoWhispererModel;
import com.torrolor.saga.entity.EchoWhisperer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Echo Whisperer. After death begins, a ring of copies of the same model is drawn around the real body,
 * each rising into shape; the eye is a separate full-bright layer.
 */
public class EchoWhispererRenderer extends AosoBossRenderer<EchoWhisperer, EchoWhispererModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/echo_whisperer/echo_whisperer.png");

    public EchoWhispererRenderer(EntityRendererProvider.Context context) {
        super(context, new EchoWhispererModel(context.bakeLayer(EchoWhispererModel.LAYER)), 0.5F);
        addLayer(new MindEye(this));
    }

    @Override
    public Identifier getTextureLocation(EchoWhisperer entity) {
        return TEXTURE;
    }

    @Override
    public void render(EchoWhisperer entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Illusions cast no shadow.
        shadowRadius = entity.isIllusion() ? 0.0F : 0.5F;
        // Negative copyRise keeps scale() on the normal path for the real body; only renderRing
        // sets it to zero or above.
        copyRise = -1.0F;
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);

        float death = entity.deathSeconds();
        // The ring appears from the first second of death onward and never around an illusion.
        if (death >= 1.0F && !entity.isIllusion()) {
            renderRing(entity, death, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        }
    }

    /**
     * Draws up to six copies of the body in a ring around it, each turned to its own bearing. The entity's rotation
     * and death state are borrowed for the copies and restored afterwards.
     */
    private void renderRing(EchoWhisperer entity, float death, float yaw, float partialTicks,
                            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Snapshot the state the copies overwrite.
        float bBody = entity.yBodyRot, bBodyO = entity.yBodyRotO, bHead = entity.yHeadRot, bHeadO = entity.yHeadRotO;
        float bRender = entity.renderDeath;
        int bTime = entity.deathTime;
        Vec3 origin = entity.position();

        // Copies cast no shadow. The finally block puts the radius back to 0.5.
        shadowRadius = 0.0F;
        try {
            for (int i = 0; i < 6; i++) {
                // Once death reaches a copy's ringPop time, that copy is no longer drawn.
                if (death >= EchoWhisperer.ringPop(i)) continue; // dispelled
                float rel = EchoWhisperer.ringAngle(i);
                // Degrees to radians (π/180). For example, a bearing of 90 becomes about 1.571.
                double ar = rel * Mth.DEG_TO_RAD;
                // The point sits 3.3 out along the bearing (90 gives x = 3.3, z = 0). Subtracting
                // the body position turns it into an offset from where the real body is drawn.
                Vec3 offset = entity.cinePoint(Math.sin(ar) * 3.3, 0.0, Math.cos(ar) * 3.3).subtract(origin);
                // Each copy faces the cinematic yaw plus its own bearing in the ring.
                float face = entity.cineYaw() + rel;
                entity.yHeadRotO = entity.yHeadRot = face;
                entity.yBodyRotO = entity.yBodyRot = face;
                // Copies are drawn with deathTime zeroed, not with the body's own value.
                entity.deathTime = 0;
                // Every copy gets the same rise, so the whole ring grows together between death 1
                // and 1.7.
                copyRise = ramp(death, 1.0F, 1.7F);

                poseStack.pushPose();
                poseStack.translate(offset.x, offset.y, offset.z);
                super.render(entity, face, partialTicks, poseStack, bufferSource, packedLight);
                poseStack.popPose();
            }
        } finally {
            copyRise = -1.0F;
            entity.deathTime = bTime;
            entity.renderDeath = bRender;
            entity.yBodyRot = bBody; entity.yBodyRotO = bBodyO;
            entity.yHeadRot = bHead; entity.yHeadRotO = bHeadO;
            shadowRadius = 0.5F;
        }
    }

    /** ≥0 while a ring copy is being rendered; then it alone drives the scale. */
    private float copyRise = -1.0F;

    @Override
    protected void scale(EchoWhisperer entity, PoseStack poseStack, float partialTicks) {
        // Base half size. Every scale below multiplies on top of it.
        poseStack.scale(0.5F, 0.5F, 0.5F);

        // A copy returns early. Otherwise it would also pick up the body's death scaling, since it
        // shares the same death value.
        if (copyRise >= 0.0F) {
            // A ring copy rises from a thin slab into full shape.
            float rise = Math.max(0.03F, copyRise);
            poseStack.scale(0.5F + 0.5F * rise, rise, 0.5F + 0.5F * rise);
            return;
        }

        float intro = entity.introTime(partialTicks);
        if (intro >= 0.0F) {
            // Intro: grows up from a thin seam.
            float g = Mth.clamp((intro - 0.4F) / 3.8F, 0.03F, 1.0F);
            poseStack.scale(0.5F + 0.5F * g, g, 0.5F + 0.5F * g);
        } else if (entity.getState() == 2) {
            // Grows back up over two seconds after entering state 2.
            float age = (entity.getClientStateTicks() + partialTicks) / 40.0F;
            float p = Mth.clamp(age, 0.05F, 1.0F);
            poseStack.scale(0.5F + 0.5F * p, p, 0.5F + 0.5F * p);
        }

        float death = entity.deathSeconds();
        // This death scaling stacks on any intro or state 2 scale above, because it is not part of
        // that else chain.
        if (entity.isIllusion() && death >= 0.0F) {
            // A dying illusion flattens and spreads out over eight ticks.
            float p = Mth.clamp(death * 20.0F / 8.0F, 0.0F, 1.0F);
            poseStack.scale(1.0F + 0.30F * p, 1.0F - 0.80F * p, 1.0F + 0.30F * p);
        } else if (death >= 8.0F) {
            // Final collapse: thins out horizontally while stretching upward.
            float p = ramp(death, 8.0F, 8.8F);
            // Collapse runs over 0.8 s. The 0.01 floor keeps width from reaching zero.
            poseStack.scale(Math.max(0.01F, 1.0F - p), 1.0F + 0.9F * p, Math.max(0.01F, 1.0F - p));
        }
    }

    @Override
    protected float awakeDarkness(EchoWhisperer entity) {
        return 0.9F;
    }

    /** Full-bright eye layer; dim by default, bright while reading, late in the intro or near death. */
    static final class MindEye extends RenderLayer<EchoWhisperer, EchoWhispererModel> {
        private static final RenderType EYE = FxTypes.glow(Aoso.id("textures/entity/echo_whisperer/echo_whisperer_eye.png"));

        MindEye(RenderLayerParent<EchoWhisperer, EchoWhispererModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, EchoWhisperer entity,
                           float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            float death = entity.deathSeconds();
            float intro = entity.introTime(partialTicks);
            // Hidden when invisible, after the final collapse starts, or on a dying illusion.
            if (entity.isInvisible() || death >= 8.0F || (entity.isIllusion() && death >= 0.0F)) return;

            boolean reading = entity.isReading() || intro >= 4.6F || death >= 7.2F;
            // The reading glow pulses between 0.8 and 1.0. Otherwise the eye stays at a fixed
            // 0.12.
            float glow = reading ? (0.9F + 0.1F * Mth.sin(ageInTicks * 0.8F)) : 0.12F;
            if (death >= 7.2F) glow = 1.0F;

            // Full-bright packed light. Brightness is carried in the RGB
            // tint.
            getParentModel().renderToBuffer(poseStack, bufferSource.getBuffer(EYE),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(1.0F, glow, glow, glow));
        }
    }
}
