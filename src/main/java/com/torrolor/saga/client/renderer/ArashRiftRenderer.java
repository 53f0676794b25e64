/*
 * Draws the rift as procedural coloured quads with no texture. render samples a rippled line of 49
 * points along the entity's direction, then works out a horizontal normal and a width for each
 * point. It passes these shared arrays to ribbon and lip, and all bands, sparks and curtains end
 * in quad. Points are relative to the entity position, so one pose matrix serves every vertex.
 * Time is tickCount plus partialTick: the rift opens over 14 ticks and fades out between ticks 68
 * and 86.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.entity.ArashRift;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The rift as untextured geometry: a wavy line along the rift direction,
 * opened from the center by an eased grow, drawn as a dark membrane with
 * glowing lips, sparks and rising light.
 */
public class ArashRiftRenderer extends EntityRenderer<ArashRift> {

    public ArashRiftRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(ArashRift entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Returning true draws the rift even when frustum culling would hide it, since the line
        // reaches up to 15 units each way from the entity position.
        return true;
    }

    @Override
    public void render(ArashRift entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource bufSource, int light) {
        float t = entity.tickCount + partialTick;
        // open reaches 1 at tick 14; fade stays 1 until tick 68 and hits 0 at tick 86, and from
        // then on render returns before drawing anything.
        float open = Mth.clamp(t / 14f, 0f, 1f);
        float fade = 1f - Mth.clamp((t - 68f) / 18f, 0f, 1f);
        if (fade <= 0f) return;

        Matrix4f m = pose.last().pose();
        Vec3 origin = entity.position();
        Vec3 normal = entity.dir();
        // plane is the direction turned 90° in the horizontal plane; for example, (1,0,0) gives
        // (0,0,1). It sets which way the ripple bends the line, the fallback normal and the spread
        // of the curtains.
        Vec3 plane = new Vec3(-normal.z, 0, normal.x);
        float seed = entity.seed();

        int steps = 48;
        // Smoothstep easing of the half length, for example open 0.5 gives 0.25 × 2 = 0.5, so half
        // is 7.5; at open 1 it is 15.
        double half = 15.0 * (open * open * (3f - 2f * open));
        double[] px = new double[steps + 1], pz = new double[steps + 1];
        double[] local = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            // d runs evenly from -half to +half. At t = 0, half is 0, so every sample lands on the
            // same point.
            double d = -half + 2 * half * i / steps;
            // Three sine waves, each offset by the seed, so each rift bends its own way.
            double ripple = 1.4 * Math.sin(d * 0.19 + seed)
                    + 0.7 * Math.sin(d * 0.61 + seed * 2.3)
                    + 0.35 * Math.sin(d * 1.9 + seed * 5.1);
            Vec3 point = entity.along(d).add(plane.scale(ripple)).subtract(origin);
            px[i] = point.x;
            pz[i] = point.z;
            double p = i / (double) steps;
            // As fade drops, the envelope shrinks toward the centre. At fade 0.5, p from 0.25 to
            // 0.75 maps to 0..1, and samples outside that range clamp to sin(0) or sin(π) = 0. The
            // 0.05 floor keeps the divisor away from zero.
            double around = Mth.clamp((p - (1.0 - fade) * 0.5) / Math.max(0.05, fade), 0, 1);
            double envelope = Math.sin(Math.PI * around);
            // Width is a 0.3 base plus up to 1.9 from the envelope, scaled by 0.75–1.0 and then by
            // fade. At the centre with fade 1, that gives between 1.725 and 2.2.
            local[i] = (0.3 + envelope * 1.9 * (0.75 + 0.25 * Math.sin(d * 0.9 + seed))) * fade;
        }
        double[] nx = new double[steps + 1], nz = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            // Central difference for the tangent, one-sided at the two end points.
            int before = Math.max(0, i - 1), after = Math.min(steps, i + 1);
            double tx = px[after] - px[before], tz = pz[after] - pz[before];
            double size = Math.sqrt(tx * tx + tz * tz);
            // A zero tangent happens when all points coincide, as at t = 0. The normal then falls
            // back to plane so the later division by size is skipped.
            if (size < 1e-6) {
                nx[i] = plane.x;
                nz[i] = plane.z;
            } else {
                // The tangent (tx, tz) turned 90° in xz gives the unit normal (-tz, tx).
                nx[i] = -tz / size;
                nz[i] = tx / size;
            }
        }

        float flicker = 0.85f + 0.15f * Mth.sin(t * 0.9f);
        // All flat geometry sits 18 units above the entity's y.
        float h = 18f;

        // The dark membrane: an inner band and an outer band fading out,
        // both following the local width curve.
        VertexConsumer wall = bufSource.getBuffer(RenderTypes.debugQuads());
        // The inner band runs from the line to the half width, almost opaque. The outer band runs
        // from 1 to 1.8 half widths and fades from alpha 0.96 to 0.
        ribbon(wall, m, px, pz, nx, nz, local, h, 0f, 1f, 0.030f, 0.010f, 0.00f, 0.96f, 0.96f);
        ribbon(wall, m, px, pz, nx, nz, local, h, 1f, 1.8f, 0.060f, 0.030f, 0.00f, 0.96f, 0f);

        // The glowing lips on both sides, layered from an ember rim to a
        // white-hot core.
        VertexConsumer edge = bufSource.getBuffer(RenderTypes.lightning());
        float lipY = h - 0.3f;
        double[] lipFactor = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            // Jitters each point's lip width by up to ±30% with a fixed seeded term and a slow
            // time term.
            lipFactor[i] = 1 + 0.2 * Math.sin(i * 2.7 + seed * 3.0) + 0.1 * Math.sin(i * 5.3 + t * 0.2);
        }
        for (int side : new int[]{-1, 1}) {
            // Three layers per side, from a broad ember band to a thin white core hugging the half
            // width, each set slightly lower than the one before.
            lip(edge, m, px, pz, nx, nz, local, lipFactor, lipY, side, 1.0f, 1.7f,
                    1f, 0.55f, 0.12f, 0.60f * flicker, 0f);
            lip(edge, m, px, pz, nx, nz, local, lipFactor, lipY - 0.02f, side, 0.90f, 1.15f,
                    1f, 0.82f, 0.35f, 0.95f * flicker, 0.40f);
            lip(edge, m, px, pz, nx, nz, local, lipFactor, lipY - 0.04f, side, 0.94f, 1.04f,
                    1f, 0.98f, 0.85f, 1f, 1f);
        }
        for (int i = 0; i < steps; i++) {
            // A spark is drawn only where the seeded sine reaches 0.5, and the pattern drifts
            // slowly with t.
            if (Math.sin(i * 1.3 + seed * 7.0 + t * 0.05) < 0.5) continue;
            // The spark's half thickness shrinks with fade.
            float gap = 0.10f * fade;
            quad(edge, m, (float) (px[i] - nx[i] * gap), lipY, (float) (pz[i] - nz[i] * gap),
                    (float) (px[i + 1] - nx[i + 1] * gap), lipY, (float) (pz[i + 1] - nz[i + 1] * gap),
                    (float) (px[i + 1] + nx[i + 1] * gap), lipY, (float) (pz[i + 1] + nz[i + 1] * gap),
                    (float) (px[i] + nx[i] * gap), lipY, (float) (pz[i] + nz[i] * gap),
                    1f, 0.92f, 0.60f, 0.75f * flicker, 1f, 0.92f, 0.60f, 0.75f * flicker);
        }

        // Vertical light curtains from the lip down to the ground, fading in
        // after tick 18 and out after tick 66.
        float unzip = Mth.clamp((t - 22f + 4f) / 6f, 0, 1)
                * (1f - Mth.clamp((t - 66f) / 10f, 0, 1));
        if (unzip > 0) {
            for (int i = 0; i < steps; i += 2) {
                float a = unzip * (0.07f + 0.05f * Mth.sin(t * 0.6f + i));
                float half2 = (float) local[i] * 0.45f;
                // Each curtain spreads along plane rather than the local normal. It runs from the
                // lip height, at alpha a, down to y 0, at alpha 0.
                quad(edge, m, (float) (px[i] - plane.x * half2), lipY, (float) (pz[i] - plane.z * half2),
                        (float) (px[i] + plane.x * half2), lipY, (float) (pz[i] + plane.z * half2),
                        (float) (px[i] + plane.x * half2), 0f, (float) (pz[i] + plane.z * half2),
                        (float) (px[i] - plane.x * half2), 0f, (float) (pz[i] - plane.z * half2),
                        1f, 0.80f, 0.35f, a, 1f, 0.80f, 0.35f, 0f);
            }
        }

        super.render(entity, entityYaw, partialTick, pose, bufSource, light);
    }

    /**
     * A flat band on both sides of the line at the given height, from
     * {@code near} to {@code far} times the half local width.
     */
    private void ribbon(VertexConsumer vc, Matrix4f m, double[] px, double[] pz,
                        double[] nx, double[] nz, double[] local, float height,
                        float near, float far, float r0, float g0, float b0,
                        float alpha0, float alpha1) {
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < px.length - 1; i++) {
                double w0 = local[i] * 0.5, w1 = local[i + 1] * 0.5;
                // near and far scale the half width along the normal. side mirrors the band to the
                // other side of the line.
                float an0 = (float) (px[i] + side * nx[i] * w0 * near);
                float bn0 = (float) (pz[i] + side * nz[i] * w0 * near);
                float an1 = (float) (px[i + 1] + side * nx[i + 1] * w1 * near);
                float bn1 = (float) (pz[i + 1] + side * nz[i + 1] * w1 * near);
                float af0 = (float) (px[i] + side * nx[i] * w0 * far);
                float bf0 = (float) (pz[i] + side * nz[i] * w0 * far);
                float af1 = (float) (px[i + 1] + side * nx[i + 1] * w1 * far);
                float bf1 = (float) (pz[i + 1] + side * nz[i + 1] * w1 * far);
                quad(vc, m, an0, height, bn0, an1, height, bn1, af1, height, bf1, af0, height, bf0,
                        r0, g0, b0, alpha0, r0, g0, b0, alpha1);
            }
        }
    }

    /** One side's lip: two bands, brightest at the middle and fading outward. */
    private void lip(VertexConsumer vc, Matrix4f m, double[] px, double[] pz,
                     double[] nx, double[] nz, double[] local, double[] factor, float y,
                     int side, float inner, float outer, float r, float g, float b,
                     float alpha, float outerAlpha) {
        // The first quad runs from inner to middle with its inner alpha multiplied by outerAlpha.
        // The second fades from full alpha at middle to 0 at outer. With outerAlpha 1 the inner
        // half is uniformly bright; with 0 the band peaks only at its middle.
        float middle = (inner + outer) * 0.5f;
        for (int i = 0; i < px.length - 1; i++) {
            double i0 = local[i] * 0.5 * factor[i], i1 = local[i + 1] * 0.5 * factor[i + 1];
            float[] a = at(px, pz, nx, nz, i, side * i0 * inner);
            float[] bb = at(px, pz, nx, nz, i + 1, side * i1 * inner);
            float[] c = at(px, pz, nx, nz, i, side * i0 * middle);
            float[] d = at(px, pz, nx, nz, i + 1, side * i1 * middle);
            float[] e = at(px, pz, nx, nz, i, side * i0 * outer);
            float[] f = at(px, pz, nx, nz, i + 1, side * i1 * outer);
            quad(vc, m, a[0], y, a[1], bb[0], y, bb[1], d[0], y, d[1], c[0], y, c[1],
                    r, g, b, outerAlpha * alpha, r, g, b, alpha);
            quad(vc, m, c[0], y, c[1], d[0], y, d[1], f[0], y, f[1], e[0], y, e[1],
                    r, g, b, alpha, r, g, b, 0f);
        }
    }

    /** Point i of the line, offset by d along its normal, as {x, z}. */
    private static float[] at(double[] px, double[] pz, double[] nx, double[] nz,
                              int i, double d) {
        // Returns a new two-element array for each call.
        return new float[]{(float) (px[i] + nx[i] * d), (float) (pz[i] + nz[i] * d)};
    }

    /** Draw both windings so the quad is visible from either side. */
    private void quad(VertexConsumer vc, Matrix4f m,
                      float x0, float y0, float z0, float x1, float y1, float z1,
                      float x2, float y2, float z2, float x3, float y3, float z3,
                      float r0, float g0, float b0, float a0,
                      float r1, float g1, float b1, float a1) {
        // The first two vertices take colour 0 and the last two colour 1, so the gradient runs
        // from edge 0–1 to edge 2–3. The same four are then emitted in reverse order for the other
        // winding.
        vc.addVertex(m, x0, y0, z0).setColor(r0, g0, b0, a0);
        vc.addVertex(m, x1, y1, z1).setColor(r0, g0, b0, a0);
        vc.addVertex(m, x2, y2, z2).setColor(r1, g1, b1, a1);
        vc.addVertex(m, x3, y3, z3).setColor(r1, g1, b1, a1);
        vc.addVertex(m, x3, y3, z3).setColor(r1, g1, b1, a1);
        vc.addVertex(m, x2, y2, z2).setColor(r1, g1, b1, a1);
        vc.addVertex(m, x1, y1, z1).setColor(r0, g0, b0, a0);
        vc.addVertex(m, x0, y0, z0).setColor(r0, g0, b0, a0);
    }

    @Override
    public Identifier getTextureLocation(ArashRift entity) {
        // The drawn geometry carries only position and colour, so nothing in render reads this
        // value.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
