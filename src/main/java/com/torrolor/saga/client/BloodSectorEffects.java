package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.BufferUploader;
import com.torrolor.saga.client.compat.DimensionSpecialEffects;
import com.torrolor.saga.client.compat.Gl;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Tesselator;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The sky of the blood sector: red throughout. The dome is painted as
 * a box with a vertical gradient from a dark red below through a
 * brighter red band to a deep crimson top, a pulsing blood sun on a
 * tilted path, and the eclipse drawn over it as it grows.
 */
public final class BloodSectorEffects extends DimensionSpecialEffects {

    private static final Identifier SUN = Aoso.id("textures/environment/blood_sun.png");

    /** Tilt of the sun's path, in degrees. */
    private static final float SUN_ANGLE = -38.0F;

    public BloodSectorEffects() {
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) {
        // The fog is the same red at every brightness.
        return new Vec3(0.27, 0.025, 0.03);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        return false;
    }

    @Override
    @Nullable
    public float[] getSunriseColor(float skyAngle, float partialTick) {
        // This sector has no sunrise or sunset colour.
        return null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
            Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix,
            boolean isFoggy, Runnable setupFog) {
        float e = EclipseSky.level(partialTick);
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f mat = pose.last().pose();

        // Dome palette: a deep crimson top, a brighter red band at the
        // horizon, and a dark red below. The eclipse darkens all of it
        // by up to 55 percent.
        float d = 1.0F - 0.55F * e;
        float[] zenith = {0.13F * d, 0.008F * d, 0.012F * d, 1.0F};
        float[] high = {0.34F * d, 0.035F * d, 0.035F * d, 1.0F};
        float[] horizon = {0.27F * d, 0.025F * d, 0.03F * d, 1.0F};

        // The sky writes no depth, so the world draws over it; depth writes are restored at the
        // end.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(Gl.Sh.PC);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        BufferBuilder b = Tesselator.getInstance()
                .begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // A box of half-size 80 around the camera, transformed only by the view rotation.
        float s = 80.0F;
        // top face
        quad(b, mat, -s, s, -s,  s, s, -s,  s, s, s,  -s, s, s,
                zenith, zenith, zenith, zenith);
        // bottom face
        quad(b, mat, -s, -s, -s,  s, -s, -s,  s, -s, s,  -s, -s, s,
                horizon, horizon, horizon, horizon);
        // four walls, each in an upper and a lower half
        float[][] walls = {{-s, -s, s, -s}, {s, -s, s, s}, {s, s, -s, s}, {-s, s, -s, -s}};
        for (float[] w : walls) {
            // The upper half runs from the bright band at y = 0 to the top colour; the lower half
            // from the bottom colour up to the band, so the seams match.
            quad(b, mat, w[0], 0, w[1],  w[2], 0, w[3],  w[2], s, w[3],  w[0], s, w[1],
                    high, high, zenith, zenith);
            quad(b, mat, w[0], -s, w[1],  w[2], -s, w[3],  w[2], 0, w[3],  w[0], 0, w[1],
                    horizon, horizon, high, high);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableCull();

        // The sun turns with the rush of the eclipse.
        float spin = EclipseSky.rush(partialTick) * 720.0F;
        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-90.0F));
        pose.rotate(Axis.XP.rotationDegrees(SUN_ANGLE + spin));
        Matrix4f sunPose = pose.last().pose();
        // The sun fades out as the eclipse grows and is skipped once it is nearly full.
        if (e < 0.999F) {
            RenderSystem.enableBlend();
            // Additive colour, so the sun brightens the red behind it; the destination's alpha is
            // left unchanged.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            RenderSystem.setShader(Gl.Sh.PTC);
            RenderSystem.setShaderTexture(0, SUN);
            // The pulse swings between 0.84 and 1.0.
            float pulse = 0.92F + 0.08F * Mth.sin((level.getGameTime() + partialTick) * 0.03F);
            EclipseSky.texQuad(sunPose, 62.0F, 100.0F, 1.0F, 1.0F, 1.0F, (1.0F - e) * pulse);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
        // The eclipse disc is skipped while it is barely begun.
        if (e > 0.003F) {
            EclipseSky.drawEclipse(sunPose, 46.0F, e, level.getGameTime() + partialTick);
        }
        pose.popPose();

        RenderSystem.depthMask(true);
        // The sky is fully drawn here; the default sky is skipped.
        return true;
    }

    private static void quad(BufferBuilder b, Matrix4f m,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float[] c1, float[] c2, float[] c3, float[] c4) {
        b.addVertex(m, x1, y1, z1).setColor(c1[0], c1[1], c1[2], c1[3]);
        b.addVertex(m, x2, y2, z2).setColor(c2[0], c2[1], c2[2], c2[3]);
        b.addVertex(m, x3, y3, z3).setColor(c3[0], c3[1], c3[2], c3[3]);
        b.addVertex(m, x4, y4, z4).setColor(c4[0], c4[1], c4[2], c4[3]);
    }
}
