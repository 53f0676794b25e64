/*
 * Draws the Gandi entity at half size with a full-bright eye layer, then adds camera-facing quads
 * to a single emissive buffer: six orbs on tilted orbits, the carried orb, and, in states 0 and 3,
 * a halo plus a comet effect. setupRotations bends the body by state, and render reads state,
 * stateTime and span from the entity each frame. Every quad goes through orb(), which pushes and
 * pops the pose so that no translation or rotation carries over to the next quad.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.fx.BossFxClient;
import com.torrolor.saga.client.fx.Glow;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.cosmos.Gandi;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Gandi with a glowing eye layer, a cloud of six orbiting orbs, the carried orb behind him and,
 * in states 0 and 3, a comet trail and a halo. No name tag is shown.
 */
public class GandiRenderer extends MobRenderer<Gandi, GandiModel> {

    private static final Identifier TEXTURE = Aoso.id("textures/entity/gandi/gandi.png");
    private static final Identifier EYE = Aoso.id("textures/entity/gandi/gandi_eye.png");
    private static final Identifier ORB = Aoso.id("textures/entity/gandi/orb.png");
    private static final Identifier HALO = Aoso.id("textures/entity/gandi/halo.png");

    public GandiRenderer(EntityRendererProvider.Context context) {
        super(context, new GandiModel(context.bakeLayer(GandiModel.LAYER)), 0.45F);
        // The lambda ignores its arguments and always returns 1.0F, so the eye layer gets the same
        // value every frame.
        addLayer(new GlowLayer<>(this, EYE, (eyes, age) -> 1.0F));
    }

    @Override
    public Identifier getTextureLocation(Gandi gandi) {
        return TEXTURE;
    }

    @Override
    protected boolean shouldShowName(Gandi gandi) {
        return false;
    }

    @Override
    protected void scale(Gandi gandi, PoseStack pose, float partialTick) {
        pose.scale(0.5F, 0.5F, 0.5F);
    }

    @Override
    protected void setupRotations(Gandi gandi, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        super.setupRotations(gandi, pose, ageInTicks, rotationYaw, partialTick, scale);
        byte state = gandi.state();
        if (state == 0) {
            // Bowed forward, straightening up over the last fifth of the state.
            float wake = Mth.clamp(gandi.stateTime(partialTick) / gandi.span(), 0.0F, 1.0F);
            // The bow holds at 55 degrees until 80% of the span, then falls linearly to 0; at wake
            // 0.9 it is 55 * (1 - 0.5) = 27.5 degrees.
            float bow = wake < 0.8F ? 55.0F : 55.0F * (1.0F - (wake - 0.8F) / 0.2F);
            // Translating up, rotating and translating back pivots the bend around a point 0.9
            // above the origin instead of at the feet.
            pose.translate(0.0F, 0.9F, 0.0F);
            pose.rotate(Axis.XP.rotationDegrees(bow));
            pose.translate(0.0F, -0.9F, 0.0F);
        } else if (state == 3) {
            pose.translate(0.0F, 0.9F, 0.0F);
            // Same pivot, but a fixed 20 degrees with the opposite sign to the state-0 bow.
            pose.rotate(Axis.XP.rotationDegrees(-20.0F));
            pose.translate(0.0F, -0.9F, 0.0F);
        }
    }

    @Override
    public void render(Gandi gandi, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        // The base model and layers are drawn first; the quads below share this pose stack, so
        // their offsets are relative to the entity origin.
        super.render(gandi, entityYaw, partialTick, pose, buffer, packedLight);
        VertexConsumer orbs = buffer.getBuffer(Glow.eyes(ORB));
        Quaternionf facing = EntityRenderer.cameraOrientation();
        float t = gandi.tickCount + partialTick;
        byte state = gandi.state();
        float time = gandi.stateTime(partialTick);
        boolean winged = state == 0 || state == 3;
        // Winged states halve every orbit radius, so orb 0 moves from 0.72 to 0.36.
        float scatter = winged ? 0.5F : 1.0F;
        float heading = Mth.rotLerp(partialTick, gandi.yBodyRotO, gandi.yBodyRot) * Mth.DEG_TO_RAD;
        // In state 2 the first orb flies from the cloud to the boarder.
        Entity boarder = state == 2 ? gandi.level().getEntity(gandi.boarder()) : null;
        for (int i = 0; i < 6; i++) {
            // Radii step from 0.72 for orb 0 to 1.27 for orb 5.
            float orbit = (0.72F + i * 0.11F) * scatter;
            float rate = 0.055F + i * 0.012F;
            // Even orbs turn one way and odd orbs the other, and the i * 1.7 phase keeps them from
            // starting together.
            float theta = t * rate * (i % 2 == 0 ? 1 : -1) + i * 1.7F;
            float tilt = 0.35F + i * 0.42F;
            float plane = i * 1.05F;
            double sx = Math.cos(theta) * orbit;
            double sz = Math.sin(theta) * orbit;
            double sy = sz * Math.sin(tilt);
            double sw = sz * Math.cos(tilt);
            Vec3 offset = new Vec3(sx * Math.cos(plane) - sw * Math.sin(plane),
                    1.05 + sy + 0.08 * Math.sin(t * 0.1 + i),
                    sx * Math.sin(plane) + sw * Math.cos(plane));
            float size = 0.1F + 0.02F * Mth.sin(t * 0.3F + i);
            float brightness = 1.0F;
            if (i == 0 && boarder != null) {
                float flight = GandiModel.orbFlight(time);
                // Ease-out of the flight value: at flight 0.5, send = 1 - 0.25 = 0.75.
                float send = 1.0F - (1.0F - flight) * (1.0F - flight);
                // The target is the boarder's position relative to Gandi, lifted by 0.55, because
                // orb offsets are entity-relative.
                offset = offset.lerp(boarder.getPosition(partialTick).subtract(gandi.getPosition(partialTick)).add(0.0, 0.55, 0.0), send);
                size = Mth.lerp(send, size, 0.5F);
                // Once state time passes 32, orb 0 draws neither quad, although its position was
                // still computed.
                if (time > 32.0F) {
                    continue;
                }
                brightness = 1.3F;
            }
            // Each orb is a larger tinted glow, scaled by brightness, with a white core at the
            // base size drawn over it.
            orb(pose, orbs, facing, offset, size * 2.2F, 0.45F * brightness, 0.7F * brightness, 1.0F * brightness);
            orb(pose, orbs, facing, offset, size, 1.0F, 1.0F, 1.0F);
        }
        // The carried orb floats behind his back.
        if (gandi.carrying() && state != 2) {
            // Heading comes from the interpolated body yaw; (sin, -cos) is the opposite of the
            // entity's facing, so the orb sits 0.85 behind the body.
            Vec3 hearth = new Vec3(Math.sin(heading) * 0.85, 1.25 + 0.05 * Math.sin(t * 0.15), -Math.cos(heading) * 0.85);
            float flicker = 1.0F + 0.06F * Mth.sin(t * 0.4F);
            orb(pose, orbs, facing, hearth, 0.95F * flicker, 0.35F, 0.6F, 1.0F);
            orb(pose, orbs, facing, hearth, 0.42F * flicker, 0.9F, 0.95F, 1.0F);
        }
        if (winged) {
            // The comet trail follows the movement of the last tick.
            Vec3 flown = new Vec3(gandi.getX() - gandi.xo, gandi.getY() - gandi.yo, gandi.getZ() - gandi.zo);
            // Below 0.01 blocks of movement per tick no comet is spawned.
            if (flown.lengthSqr() > 1.0E-4) {
                float wake = state == 0 ? Mth.clamp(time / gandi.span(), 0.0F, 1.0F) : 0.0F;
                // Only in state 0, while carrying and before 60% of the span, does the comet get
                // the larger 1.3 value and argument 1.
                boolean rolling = state == 0 && gandi.carrying() && wake < 0.6F;
                BossFxClient.comet(gandi.getPosition(partialTick).add(0.0, 1.0, 0.0), flown.scale(2.2),
                        rolling ? 1.3F : 0.8F, rolling ? 1 : 2);
            }
            // Halo: full size in state 0, growing in over eight ticks in state 3.
            VertexConsumer halo = buffer.getBuffer(Glow.eyes(HALO));
            // At state time 4, risen is 0.5 and the halo quad's half-size is 0.9.
            float risen = state == 0 ? 1.0F : Mth.clamp(time / 8.0F, 0.0F, 1.0F);
            orb(pose, halo, facing, new Vec3(0.0, 1.0, 0.0), 1.8F * risen, 0.55F, 0.75F, 1.0F);
        }
    }

    /** One full-bright billboarded quad facing the camera. */
    private void orb(PoseStack pose, VertexConsumer buffer, Quaternionf facing, Vec3 offset, float size, float r, float g, float b) {
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        // Rotating after the translation turns the quad toward the camera without changing where
        // it sits.
        pose.rotate(facing);
        Matrix4f matrix = pose.last().pose();
        PoseStack.Pose last = pose.last();
        // Corners go counter-clockwise from bottom-left, and v is 1 at the bottom so the texture
        // is upright; every vertex gets full light and an upward normal.
        buffer.addVertex(matrix, -size, -size, 0.0F).setColor(r, g, b, 1.0F).setUv(0.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(last, 0.0F, 1.0F, 0.0F);
        buffer.addVertex(matrix, size, -size, 0.0F).setColor(r, g, b, 1.0F).setUv(1.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(last, 0.0F, 1.0F, 0.0F);
        buffer.addVertex(matrix, size, size, 0.0F).setColor(r, g, b, 1.0F).setUv(1.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(last, 0.0F, 1.0F, 0.0F);
        buffer.addVertex(matrix, -size, size, 0.0F).setColor(r, g, b, 1.0F).setUv(0.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(last, 0.0F, 1.0F, 0.0F);
        pose.popPose();
    }
}
