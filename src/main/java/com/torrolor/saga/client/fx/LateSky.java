package com.torrolor.saga.client.fx;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.BloodSectorEffects;
import com.torrolor.saga.client.EclipseSky;
import com.torrolor.saga.client.IrisLink;
import com.torrolor.saga.client.cosmos.KricklesSky;
import com.torrolor.saga.client.cosmos.NeptuneSky;
import com.torrolor.saga.client.cosmos.OrbSky;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * The sky, drawn after the level when a shader pack is in use, over the pack's
 * output and squeezed into the far end of the depth range.
 */
public final class LateSky {

    /** True while the late sky is being drawn; RenderSystemLateMixin reads it. */
    public static boolean active;

    /** Depth range used where the sky would draw without a depth test. */
    public static final double NEAR_LO = 0.99993;
    public static final double NEAR_HI = 0.99996;

    /** Depth range used where the sky draws with a depth test. */
    public static final double FAR_LO = 0.99996;
    public static final double FAR_HI = 1.0D;

    private LateSky() {
    }

    public static void register() {
        // Highest priority, so listeners with lower priority on the same stage run after the sky
        // is drawn.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, LateSky::onStage);
    }

    private static boolean ours(DimensionSpecialEffects fx) {
        return fx instanceof OrbSky || fx instanceof BloodSectorEffects
                || fx instanceof KricklesSky || fx instanceof NeptuneSky;
    }

    /** True when a shader pack is in use and the late pass is not running, so the regular sky pass holds back. */
    public static boolean deferred() {
        // Checked against active first, so the late pass itself never holds back.
        return !LateSky.active && IrisLink.packInUse();
    }

    private static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !IrisLink.packInUse()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Draws into the main render target; false leaves the viewport as it is.
        mc.getMainRenderTarget().bindWrite(false);

        // Same field of view and aspect as the frame, with sky-sized near and far planes.
        Matrix4f src = event.getProjectionMatrix();
        // m11 is 1/tan(fov/2) and m11/m00 is the aspect. At a 70 degree field of view, m11 is
        // about 1.428, and 2*atan(1/1.428) gives back 70; at 16:9, m00 is about 0.803 and the
        // aspect comes out near 1.778.
        Matrix4f projection = new Matrix4f().setPerspective(
                (float) (2.0D * Math.atan(1.0D / src.m11())),
                src.m11() / src.m00(), 20.0F, 420.0F);
        // The projection backup and the model-view push are both undone in the finally block.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // Identity, because the sky code is handed the camera's model-view matrix as an argument.
        modelView.identity();
        RenderSystem.applyModelViewMatrix();

        // Depth-tested, in the far band, so the level already drawn stays in front.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // The mixin puts this band back whenever sky code calls enableDepthTest.
        GL11.glDepthRange(LateSky.FAR_LO, LateSky.FAR_HI);
        // Set just before the try, so the finally block always clears it.
        active = true;
        try {
            // Only this mod's dimension skies are redrawn here.
            DimensionSpecialEffects fx = level.effects();
            if (ours(fx)) {
                fx.renderSky(level, (int) level.getGameTime(), pt,
                        new Matrix4f(event.getModelViewMatrix()), event.getCamera(),
                        projection, false, () -> {
                        });
            }

            // The other late skies get a copy of the frame shaped as an AFTER_SKY
            // stage, carrying the sky projection built above.
            RenderLevelStageEvent sky = new RenderLevelStageEvent(
                    RenderLevelStageEvent.Stage.AFTER_SKY, event.getLevelRenderer(), null,
                    new Matrix4f(event.getModelViewMatrix()), projection, event.getRenderTick(),
                    event.getPartialTick(), event.getCamera(), event.getFrustum());
            EclipseSky.drawLate(sky);
            ArashSky.drawLate(sky);
            ForgeSky.drawLate(sky);
        } catch (RuntimeException t) {
            Aoso.LOG.error("AOSO: the sky could not be drawn over the shader pack's", t);
        } finally {
            // Cleared first, so the depth calls below reach GL without the mixin's changes; the
            // full depth range and default state are then restored for whatever draws next.
            LateSky.active = false;
            GL11.glDepthRange(0.0D, 1.0D);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }
}
