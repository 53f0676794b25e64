/*
 * Builds the arrow's look from its lance flag and its interpolated age and rotation each frame,
 * writing full-bright vertices through a glow render type from the shared compat helpers. The
 * render method draws the shaft in one pushed pose and the flare in a second, then hands off to
 * the base renderer. Both shapes go through quad and v, which fix color, light and normal.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.entity.EnergyArrow;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Renders the energy arrow as three glowing quads crossed about the flight axis, plus a camera-facing flare.
 */
public class EnergyArrowRenderer extends EntityRenderer<EnergyArrow> {
    private static final Identifier STREAK = Aoso.id("textures/entity/energy_arrow.png");
    private static final Identifier LANCE = Aoso.id("textures/entity/energy_lance.png");
    private static final Identifier FLARE = Aoso.id("textures/entity/energy_flare.png");

    public EnergyArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(EnergyArrow arrow, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        boolean lance = arrow.isLance();
        float age = arrow.tickCount + partialTicks;
        // The 0.15 floor keeps a fresh arrow visible; at age 1.5 ticks grow is 0.5, so a plain
        // arrow's shaft is 0.85 long.
        float grow = Mth.clamp(age / 3.0F, 0.15F, 1.0F);
        // The shaft grows to full length over the first three ticks and its width pulses.
        float long_ = (lance ? 2.6F : 1.7F) * grow;
        float tip = lance ? 0.45F : 0.30F;
        // The sine keeps the half-width within 12% of its base, so a plain arrow's 0.11 swings
        // between about 0.097 and 0.123.
        float half = (lance ? 0.2F : 0.11F) * (1.0F + 0.12F * Mth.sin(age * 1.7F));

        poseStack.pushPose();
        // --- THE SHAFT: oriented along the flight direction. ---
        float yaw = Mth.lerp(partialTicks, arrow.yRotO, arrow.getYRot());
        float slant = Mth.lerp(partialTicks, arrow.xRotO, arrow.getXRot());
        // Yaw less 90 degrees, then pitch about Z, lines the local x axis up with the interpolated
        // facing, so the quads built along x point where the arrow flies.
        poseStack.rotate(Axis.YP.rotationDegrees(yaw - 90.0F));
        poseStack.rotate(Axis.ZP.rotationDegrees(slant));
        VertexConsumer buffer = bufferSource.getBuffer(FxTypes.glow(lance ? LANCE : STREAK));
        for (int q = 0; q < 3; q++) {
            // The turns add up, leaving the three quads at 60, 120 and 180 degrees about the
            // shaft, evenly spread around it.
            poseStack.rotate(Axis.XP.rotationDegrees(60.0F));
            // Each quad runs from long_ behind the origin to tip ahead of it.
            quad(buffer, poseStack.last(), -long_, tip, half);
        }
        poseStack.popPose();

        // --- CORE: camera-facing flare. ---
        poseStack.pushPose();
        poseStack.rotate(EntityRenderer.cameraOrientation());
        float core = (lance ? 0.62F : 0.38F) * (1.0F + 0.18F * Mth.sin(age * 2.3F));
        VertexConsumer fb = bufferSource.getBuffer(FxTypes.glow(FLARE));
        PoseStack.Pose p = poseStack.last();
        int alpha = 255;
        v(fb, p, -core, -core, 0, 0, 1, alpha); v(fb, p, core, -core, 0, 1, 1, alpha);
        v(fb, p, core, core, 0, 1, 0, alpha); v(fb, p, -core, core, 0, 0, 0, alpha);
        poseStack.popPose();

        // Both pushes are popped first, so the base renderer sees the pose stack as it came in.
        super.render(arrow, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    /**
     * Builds one quad spanning x0 to x1 lengthwise and plus or minus half across.
     */
    private static void quad(VertexConsumer c, PoseStack.Pose p, float x0, float x1, float half) {
        // Front face, then the same quad in reverse winding so it shows from both sides.
        v(c, p, x0, -half, 0, 0, 1, 255); v(c, p, x1, -half, 0, 1, 1, 255);
        v(c, p, x1, half, 0, 1, 0, 255);  v(c, p, x0, half, 0, 0, 0, 255);
        v(c, p, x0, half, 0, 0, 0, 255);  v(c, p, x1, half, 0, 1, 0, 255);
        v(c, p, x1, -half, 0, 1, 1, 255); v(c, p, x0, -half, 0, 0, 1, 255);
    }

    /**
     * Every vertex is white and full-bright with a fixed upward normal, so only the texture and
     * alpha shape the look and the world light is ignored.
     */
    private static void v(VertexConsumer c, PoseStack.Pose p, float x, float y, float z, float u, float tv, int a) {
        c.addVertex(p, x, y, z).setColor(255, 255, 255, a).setUv(u, tv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(p, 0.0F, 1.0F, 0.0F);
    }

    @Override
    public Identifier getTextureLocation(EnergyArrow arrow) {
        // Matches the texture the shaft is drawn with.
        return arrow.isLance() ? LANCE : STREAK;
    }
}
