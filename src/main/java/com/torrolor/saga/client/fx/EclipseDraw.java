package com.torrolor.saga.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.BlendFunction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** <b>The eclipse disc.</b>
 *
 *  Eclipses are queued during the frame and drawn at the AFTER_PARTICLES stage
 *  as camera-facing squares: a darkening shade, additive halo, ray, corona and
 *  flare layers behind it, and the translucent disc on top. */
public final class EclipseDraw {
    private EclipseDraw() {}

    /** Texture of one eclipse layer. */
    static net.minecraft.resources.Identifier tex(String layer) {
        return com.torrolor.saga.Aoso.id("textures/entity/aigorthal/eclipse_" + layer + ".png");
    }

    public static final net.minecraft.resources.Identifier DISC_T = tex("disc");
    public static final net.minecraft.resources.Identifier CORONA_T = tex("corona");
    public static final net.minecraft.resources.Identifier RAYS_T = tex("rays");
    public static final net.minecraft.resources.Identifier FLARE_T = tex("flare");
    public static final net.minecraft.resources.Identifier HALO_T = tex("halo");
    public static final net.minecraft.resources.Identifier SHADE_T = tex("shade");

    private static final class Types {
        /** Additive light layers: corona, rays, flare and halo. */
        static RenderType light(net.minecraft.resources.Identifier texture) {
            return com.torrolor.saga.client.compat.FxTypes.textured(
                    "aoso_eclipse_light", texture, BlendFunction.LIGHTNING);
        }

        /** The disc itself, blended translucently. */
        static RenderType veil(net.minecraft.resources.Identifier texture) {
            return com.torrolor.saga.client.compat.FxTypes.textured(
                    "aoso_eclipse_veil", texture, BlendFunction.TRANSLUCENT);
        }

        /** The shade behind the disc, drawn with the darkening blend. */
        static RenderType darken(net.minecraft.resources.Identifier texture) {
            return com.torrolor.saga.client.compat.FxTypes.textured(
                    "aoso_eclipse_darken", texture, com.torrolor.saga.client.compat.FxTypes.DARKEN);
        }
    }

    private static final RenderType SHADE =
            Types.darken(SHADE_T);
    private static final RenderType DISC =
            Types.veil(DISC_T);
    private static final RenderType CORONA =
            Types.light(CORONA_T);
    private static final RenderType RAYS =
            Types.light(RAYS_T);
    private static final RenderType FLARE =
            Types.light(FLARE_T);
    private static final RenderType HALO =
            Types.light(HALO_T);

    /** Sizes of the light layers relative to the disc's half-size. */
    public static final float CORONA_K = 2.3809524f;
    public static final float RAYS_K = 3.4f;
    public static final float HALO_K = 4.6f;

    // ---- deferred draw: eclipses are queued and drawn at the AFTER_PARTICLES stage --------

    /** One queued eclipse: world centre, disc half-size, strength and animation time. */
    private record Q(Vec3 center, float size, float strength, float time) {}
    /**
     * Filled by queue() and emptied at every AFTER_PARTICLES stage.
     */
    private static final List<Q> QUEUE = new ArrayList<>();

    public static void queue(Vec3 center, float size, float strength, float time) {
        // nothing is queued during the shader shadow pass
        if (com.torrolor.saga.client.compat.IrisLink.shadowPass()) return;
        // The negated tests also reject NaN strength or size.
        if (!(strength > 0.01f) || !(size > 0.01f)) return;
        // at most 8 eclipses per frame
        if (QUEUE.size() >= 8) return;
        // Requests past eight are dropped and the earlier ones are kept.
        QUEUE.add(new Q(center, size, strength, time));
    }

    public static void register() {
        com.torrolor.saga.client.compat.LevelStage.listen(EclipseDraw::onRender);
    }

    private static void onRender(com.torrolor.saga.client.compat.LevelStage stage) {
        // At any other stage the queue is left as it is for the AFTER_PARTICLES pass.
        if (stage.getStage() != com.torrolor.saga.client.compat.LevelStage.Stage.AFTER_PARTICLES) return;
        if (QUEUE.isEmpty()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        try {
            if (mc.level == null) return;
            Vec3 cam = stage.getCamera().position();
            com.torrolor.saga.client.compat.MultiBufferSource.BufferSource buffers =
                    com.torrolor.saga.client.compat.MultiBufferSource.immediate();
            // flush anything still pending before the eclipse layers are drawn
            buffers.endBatch();
            for (Q q : QUEUE) {
                // Each eclipse gets a fresh stack, placed relative to the camera so vertex
                // coordinates stay small.
                PoseStack pose = new PoseStack();
                pose.translate(q.center.x - cam.x, q.center.y - cam.y, q.center.z - cam.z);
                draw(pose, buffers, q.center, q.size, q.strength, q.time);
            }
        } finally {
            QUEUE.clear(); // cleared even when drawing is skipped or fails
        }
    }

    private static void draw(PoseStack pose, com.torrolor.saga.client.compat.MultiBufferSource.BufferSource buffers,
                             Vec3 center, float size, float strength, float time) {
        if (strength <= 0.01f || size <= 0.01f) return;
        net.minecraft.client.Camera cam = net.minecraft.client.Minecraft.getInstance()
                .gameRenderer.mainCamera();

        // unit direction from the eclipse towards the camera
        Vec3 toCamera = cam.position().subtract(center);
        double dist = toCamera.length();
        // When the camera is almost at the centre, up is used to avoid dividing by near zero.
        Vec3 view = dist < 1e-3 ? new Vec3(0, 1, 0) : toCamera.scale(1.0 / dist);

        // Life comes from slow incommensurate waves rather than a clock that
        // repeats, so nothing visibly loops.
        float breathe = 0.88f + 0.12f * Mth.sin(time * 0.05f) + 0.05f * Mth.sin(time * 0.137f);
        float rot = time;

        // the far layers are pushed slightly away from the viewer, behind the disc
        float offset = size * 0.04f;
        // Light layers scale with strength squared, so at strength 0.5 they shine at a quarter
        // while the disc is far stronger.
        float rs = strength * strength;

        // ---- far layers: the darkening shade, then the additive light -----------------
        pose.pushPose();
        pose.translate(-view.x * offset, -view.y * offset, -view.z * offset);
        // Turning by the camera rotation after the translate makes each square face the viewer.
        pose.rotate(cam.rotation());
        // With size 2 the shade square has half-size 8.8.
        float mask = size * 4.4f;
        float m = 0.80f * strength;
        // Grey weight 0.8 at full strength, with alpha always 1, for the darkening blend.
        square(pose, buffers.getBuffer(SHADE), mask,
                0f, m, m, m, 1f);
        // Each layer is flushed before the next so the draw order holds: shade, halo, rays,
        // corona, flare.
        buffers.endBatch(SHADE);

        light(pose, buffers.getBuffer(HALO),
                size * HALO_K, 0f, 0.9f * rs);
        buffers.endBatch(HALO);

        light(pose, buffers.getBuffer(RAYS),
                size * RAYS_K, rot * 0.0009f, 0.85f * rs);
        // counter-rotating and offset in scale so the two stacks never align
        light(pose, buffers.getBuffer(RAYS),
                size * RAYS_K * 0.86f, -rot * 0.0013f + 1.3f, 0.45f * rs);
        buffers.endBatch(RAYS);

        // two corona layers turning against each other
        light(pose, buffers.getBuffer(CORONA),
                size * CORONA_K, rot * 0.0006f, breathe * rs);
        light(pose, buffers.getBuffer(CORONA),
                size * CORONA_K * 1.05f, -rot * 0.0009f + 2.1f, 0.4f * breathe * rs);
        buffers.endBatch(CORONA);

        float fa = rot * 0.0045f;
        // Ranges from 0.1 to 1.0.
        float fb = 0.55f + 0.3f * Mth.sin(time * 0.31f) + 0.15f * Mth.sin(time * 0.77f);
        // the flare slowly circles the rim of the disc
        pose.pushPose();
        // The flare sits just inside the rim. One full turn takes about 1396 time units (2π /
        // 0.0045).
        pose.translate(Mth.cos(fa) * size * 0.99f, Mth.sin(fa) * size * 0.99f, 0f);
        light(pose, buffers.getBuffer(FLARE),
                size * 0.42f, rot * 0.002f, fb * rs);
        buffers.endBatch(FLARE);
        pose.popPose();

        // Ends the pushed-back offset so the disc is drawn at the centre.
        pose.popPose();

        // ---- the disc: translucent, slowly turning --------------------------------------
        pose.pushPose();
        pose.rotate(cam.rotation());
        pose.rotate(Axis.ZP.rotation(rot * 0.0004f));
        square(pose, buffers.getBuffer(DISC), size,
                0f, 1f, 1f, 1f, Math.min(1f, strength * 1.3f));
        buffers.endBatch(DISC);
        pose.popPose();
    }

    /** A light pass, skipped when it is too faint to show. */
    private static void light(PoseStack pose, VertexConsumer vc, float half,
                              float rot, float intensity) {
        // The negated test also skips NaN intensity.
        if (!(intensity > 0.002f)) return;
        square(pose, vc, half, rot, intensity, intensity, intensity, 1f);
    }

    /** A textured square of half-size {@code half}, turned by {@code rot} about Z. */
    private static void square(PoseStack pose, VertexConsumer vc, float half, float rot,
                               float r, float g, float b, float a) {
        pose.pushPose();
        pose.rotate(Axis.ZP.rotation(rot));
        PoseStack.Pose last = pose.last();
        // Corners run around the square. The lower corners take v = 1, so the texture's top lies
        // towards +Y.
        float[][] s = {{-half, -half, 0f, 1f}, {half, -half, 1f, 1f},
                       {half, half, 1f, 0f}, {-half, half, 0f, 0f}};
        for (float[] v : s) {
            vc.addVertex(last, v[0], v[1], 0f).setUv(v[2], v[3]).setColor(r, g, b, a);
        }
        pose.popPose();
    }

}
