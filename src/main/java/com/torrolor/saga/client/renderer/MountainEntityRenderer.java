/*
 * Draws the mountain boss using a pass number stored on the shared model, which `scale()` and both
 * glow layers read to pick offsets and brightness. In phase one, `render()` sets pass 0 and draws
 * once. In phase two, it draws pass 1 at `bodyPos()` with the entity's rotation fields temporarily
 * overwritten, then pass 2 at the entity, then resets the pass to 0. `Veins` and `Eye` redraw the
 * model in full-bright glow types with a grey tint level computed each frame, and skip the draw at
 * 0.02 or below.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.MountainEntityModel;
import com.torrolor.saga.entity.MountainEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Boss render. Phase one draws the model once (pass 0). Phase two draws it twice: pass 1 at the
 * separate body position with the body yaw and no pitch, then pass 2 at the entity itself. The vein
 * and eye layers are emissive glow layers (see {@code FxTypes.glow}).
 */
public class MountainEntityRenderer extends AosoBossRenderer<MountainEntity, MountainEntityModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/mountain_entity/mountain_entity.png");

    public MountainEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new MountainEntityModel(context.bakeLayer(MountainEntityModel.LAYER)), 1.1F);
        addLayer(new Veins(this));
        // Both layers redraw this renderer's model and read its pass field, so they follow
        // whichever pass `render()` is currently drawing.
        addLayer(new Eye(this));
    }

    @Override
    public Identifier getTextureLocation(MountainEntity entity) { return TEXTURE; }

    @Override
    public void render(MountainEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        if (!entity.isPhaseTwo()) {                       // phase 1: a single pass
            model.pass = 0;
            // The shadow disappears once the sink depth exceeds 2.0: a depth of 2.5 gives radius
            // 0, while 1.5 keeps 1.1.
            this.shadowRadius = entity.sinkDepth(partialTick) > 2.0F ? 0.0F : 1.1F;
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        // A non-negative `deathSeconds` is treated throughout as the death sequence running, and
        // the shadow is dropped for both phase-two passes then.
        this.shadowRadius = entity.deathSeconds() >= 0.0F ? 0.0F : 0.6F;
        // Phase 2: pass 1 draws the body at its own position, facing the body yaw.
        Vec3 body = entity.bodyPos();
        // This is the interpolated entity position; subtracting it from `bodyPos()` turns the
        // body's absolute position into an offset from the entity, e.g. body x 105.0 with entity x
        // 100.0 moves 5.0 along x.
        double camX = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double camY = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double camZ = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        // The rotations are saved because the body pass overwrites these fields on the shared
        // entity; the finally block puts them back.
        float by = entity.yBodyRot, byO = entity.yBodyRotO, hy = entity.yHeadRot, hyO = entity.yHeadRotO;
        float xr = entity.getXRot(), xrO = entity.xRotO;
        entity.walkAnimation.speed();
        poseStack.pushPose();
        try {
            poseStack.translate(body.x - camX, body.y - camY, body.z - camZ);
            float bodyYaw = entity.bodyYaw();
            // Setting both current and old values to the same yaw leaves partial-tick
            // interpolation nothing to blend, so the body faces exactly `bodyYaw()` this frame.
            entity.yBodyRot = entity.yBodyRotO = entity.yHeadRot = entity.yHeadRotO = bodyYaw;
            // No pitch for the body pass; the rotations are restored afterwards.
            entity.setXRot(0.0F);
            entity.xRotO = 0.0F;
            model.pass = 1;
            // Light is sampled at the body position rather than at the entity.
            int bodyLight = LightCoordsUtil.getLightCoords(entity.level(),
                    BlockPos.containing(body.x, body.y + 1.0, body.z));
            // The body yaw is passed as `entityYaw` to match the overwritten fields, and
            // `bodyLight` replaces `packedLight`.
            super.render(entity, entity.bodyYaw(), partialTick, poseStack, buffer, bodyLight);
        } finally {
            // Restoring in finally means pass 2 and everything after this frame see the real
            // rotations even if the body pass throws.
            poseStack.popPose();
            entity.yBodyRot = by;
            entity.yBodyRotO = byO;
            entity.yHeadRot = hy;
            entity.yHeadRotO = hyO;
            entity.setXRot(xr);
            entity.xRotO = xrO;
        }
        model.pass = 2;       // second pass at the entity's own position
        // Pass 2 uses the original yaw, rotations and light.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // Back to 0 so the model is left in its single-pass state between frames.
        model.pass = 0;
    }

    @Override
    protected void scale(MountainEntity entity, PoseStack poseStack, float partialTick) {
        // `k` is negative outside the death sequence; each branch below tests `k >= 0` or `k > 9`
        // before using it.
        float k = entity.deathSeconds();
        if (model.pass == 2) {
            // Rises during the death sequence.
            if (k >= 0.0F) poseStack.translate(0.0F, 1.4F * ramp(k, 4.2F, 6.6F), 0.0F);
            // Returning here keeps the sink and flatten below off pass 2, so those apply only to
            // pass 0.
            return;
        }
        // Body pass: raised above the ground, lifted and squashed during the death sequence.
        if (model.pass == 1) {
            float pedestal = 0.9F;
            int phase = entity.getState();
            float stateSeconds = entity.getClientStateTicks(partialTick) / 20.0F;
            // State 10 scales the pedestal by a ramp over 2.1 to 2.8 seconds of that state.
            if (phase == 10) {
                pedestal *= ramp(stateSeconds, 2.1F, 2.8F);
            }
            if (k >= 0.0F) {
                // With `e` at 1, the body sits 0.9 + 3.2 = 4.1 up and is scaled to 1.15 wide and
                // 0.65 tall.
                float e = ramp(k, 4.0F, 7.0F);
                poseStack.translate(0.0F, pedestal + 3.2F * e, 0.0F);
                poseStack.scale(1.0F + 0.15F * e, 1.0F - 0.35F * e, 1.0F + 0.15F * e);
            } else {
                poseStack.translate(0.0F, pedestal, 0.0F);
            }
            return;
        }
        // Sink offset; ignored while a preview of this boss is active.
        float descent = Preview.get("mountain") != null ? 0.0F
                : entity.sinkDepth(partialTick);
        // Only a positive depth translates; zero or negative leaves the stack untouched.
        if (descent > 0.0F) poseStack.translate(0.0F, descent, 0.0F);
        // Late in the death sequence the model flattens.
        if (k > 9.0F) {
            // At full ramp the height is scaled to 1 − 0.6 = 0.4.
            poseStack.scale(1.0F, 1.0F - 0.6F * ramp(k, 9.0F, 9.9F), 1.0F);
        }
    }

    /** Emissive vein layer. */
    static final class Veins extends RenderLayer<MountainEntity, MountainEntityModel> {
        private static final RenderType VEINS = FxTypes.glow(
                Aoso.id("textures/entity/mountain_entity/mountain_entity_veins.png"));

        Veins(RenderLayerParent<MountainEntity, MountainEntityModel> parent) { super(parent); }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, MountainEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Phase one keeps a fixed 0.1 unless the death or intro terms below change it.
            float v = 0.1F;
            if (entity.isPhaseTwo()) {
                float stateSeconds = entity.getClientStateTicks(partialTick) / 20.0F;
                // Phase 2: the veins pulse, dimmed while there are no victims.
                float victims = entity.getVictimCount() > 0 ? 1.0F : 0.25F;
                // With victims this swings from 0.3 to 0.65; without victims, from 0.075 to
                // 0.1625.
                v = (0.3F + 0.35F * Mth.abs(Mth.sin(ageInTicks * 0.22F))) * victims;
                // State 10 fades the pulse in over 2.1 to 3.4 s, and state 13 forces at least 0.9;
                // both apply before the body-pass halving.
                if (entity.getState() == 10) v *= ramp(stateSeconds, 2.1F, 3.4F);
                if (entity.getState() == 13) v = Math.max(v, 0.9F);
                // Half strength on the body pass.
                if (getParentModel().pass == 1) {
                    v *= 0.5F;
                }
            }
            float k = entity.deathSeconds();
            // During death this replaces the phase value rather than combining with it, starting
            // at 0.5 and falling as the ramp rises.
            if (k >= 0.0F) v = 0.5F * (1.0F - ramp(k, 0.0F, 3.0F));
            // The intro glow is max-combined, so it can only brighten; it rises across 6.6 to 7.2,
            // fades across 9.0 to 10.5, and peaks at 0.32.
            if (entity.introTime(partialTick) >= 0.0F) {
                float r = entity.introTime(partialTick);
                v = Math.max(v, 0.32F * ramp(r, 6.6F, 7.2F) * (1.0F - ramp(r, 9.0F, 10.5F)));
            }
            if (v <= 0.02F) return;
            float c = v;
            // Full-bright light with a grey ARGB tint leaves `v` as the only brightness control.
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(VEINS),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1.0F, c, c, c));
        }
    }

    /** Emissive eye layer. */
    static final class Eye extends RenderLayer<MountainEntity, MountainEntityModel> {
        private static final RenderType EYE = FxTypes.glow(
                Aoso.id("textures/entity/mountain_entity/mountain_entity_eye.png"));

        Eye(RenderLayerParent<MountainEntity, MountainEntityModel> parent) { super(parent); }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, MountainEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Not drawn on the body pass.
            if (getParentModel().pass == 1) return;
            // The pulse factor ranges from 0.7 to 1.0 and is scaled by `eyeOpen`; an `eyeOpen` of
            // 0 gives 0, which the cut below skips.
            float v = entity.eyeOpen(partialTick) * (0.85F + 0.15F * Mth.sin(ageInTicks * 0.09F));
            if (entity.getState() == 13) {
                // State 13 adds 0.3, capped at 1, so 0.8 becomes 1.0 and 0.5 becomes 0.8.
                v = Math.min(1.0F, v + 0.3F);
            }
            if (v <= 0.02F) return;
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(EYE), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1.0F, v, v, v));
        }
    }
}
