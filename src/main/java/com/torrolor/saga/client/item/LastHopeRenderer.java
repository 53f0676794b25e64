/*
 * Draws the sword item as a procedural 3D model built from textured boxes, plus a translucent
 * glow, all animated by game time. renderByItem works out a time value and a glow pulse, sets a
 * diagonal, scaled pose, then draws pommel, grip, guard and blade into one cutout buffer and the
 * aura into a lightning buffer. The helpers share one PoseStack, and any helper that moves the
 * pose pushes and pops around that change. Blade, studs, stars and aura all derive their shape
 * from FOOT, TIP, WIDTH, THICK and width(u), so changing those constants keeps the parts lined up.
 */
package com.torrolor.saga.client.item;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.BlockEntityWithoutLevelRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Renders the Last Hope sword as a 3D model built from textured boxes.
 */
public class LastHopeRenderer extends BlockEntityWithoutLevelRenderer {

    private static final Identifier TEX =
            Aoso.id("textures/item/last_hope_3d.png");

    // Atlas cells in the 128x128 texture, 32 px each.
    private static final float[] STEEL  = {  0,  0};
    /**
     * Each pair is the top-left pixel of an atlas cell; box divides it by 128 to get texture
     * coordinates.
     */
    private static final float[] EDGE   = { 32,  0};
    private static final float[] NIGHT  = { 64,  0};
    private static final float[] STAR   = { 96,  0};
    private static final float[] GOLD   = {  0, 32};
    private static final float[] GEM    = { 32, 32};
    private static final float[] LEATHER = { 64, 32};
    private static final float[] WIRE   = { 96, 32};
    private static final float[] FEATHER = {  0, 64};
    private static final float[] VOID   = { 32, 64};
    private static final float[] FIRE   = { 64, 64};
    private static final float[] GLOW   = { 96, 64};

    /**
     * FOOT and TIP are the blade's start and end heights in model units, so the blade is 46 units
     * long; WIDTH is its full width at the widest point, and THICK is its half-thickness at the
     * foot.
     */
    private static final float FOOT = 12.0f;
    private static final float TIP = 58.0f;
    private static final float WIDTH = 7.4f;
    private static final float THICK = 0.70f;
    /**
     * 46 / 26 gives segments about 1.77 units tall.
     */
    private static final int SEGMENTS = 26;

    /**
     * Built once when the class loads, so the star layout is fixed and shared by every render.
     */
    private static final float[][] STARS = buildStars();

    public LastHopeRenderer() {
        super();
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context,
                             PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        // Game ticks plus the fraction of the current tick, so animations move smoothly between
        // ticks; with no level loaded only the fraction remains.
        float t = (mc.level != null ? mc.level.getGameTime() : 0L)
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // All opaque parts go through this one consumer; only the aura uses a separate buffer.
        VertexConsumer cons = buffers.getBuffer(RenderTypes.entityCutoutNoCull(TEX));
        int bright = LightTexture.FULL_BRIGHT;   // full brightness for glowing parts
        // glow swings between 0.40 and 1.00 with a period of about 2π / 0.14 ≈ 45 ticks.
        float glow = 0.70f + 0.30f * Mth.sin(t * 0.14f);

        // Paired with the popPose at the end, so the caller's pose comes back unchanged.
        pose.pushPose();

        // Diagonal item pose, scaled to one unit per texture pixel.
        pose.translate(0.1875, 0.1875, 0.5);
        pose.rotate(Axis.ZP.rotationDegrees(-45));
        pose.scale(0.0625f, 0.0625f, 0.0625f);

        pommel(pose, cons, light, bright, t);
        grip(pose, cons, light);
        guard(pose, cons, light, bright, glow, t);
        blade(pose, cons, light, bright, t, glow);
        // The aura is drawn last, after all boxes have gone into cons.
        aura(pose, buffers.getBuffer(RenderTypes.lightning()), t);

        pose.popPose();
    }

    /** Gold ring pommel with a dark core and two rotating rings of flame rays. */
    private void pommel(PoseStack p, VertexConsumer c, int light, int bright, float t) {
        // Ring centre at y = -5.2, below the grip's foot at -2.9.
        float cy = -5.2f;
        // Twelve gold blocks at 30° steps, each set 2.0 to 2.7 units from the centre, make up the
        // ring.
        for (int i = 0; i < 12; i++) {
            p.pushPose();
            p.translate(0, cy, 0);
            p.rotate(Axis.ZP.rotationDegrees(i * 30));
            box(p, c, -0.95f, 2.0f, -0.55f, 0.95f, 2.7f, 0.55f, GOLD, light, 0xFFFFFF);
            p.popPose();
        }
        // A short collar from y -2.9 to -2.6 that joins the grip to the top of the ring.
        box(p, c, -0.7f, -2.9f, -0.7f, 0.7f, cy + 2.6f, 0.7f, GOLD, light, 0xE8D8A0);

        // A black tint turns the void cell fully dark, and full brightness keeps face shading off
        // it.
        box(p, c, -1.25f, cy - 1.25f, -1.25f, 1.25f, cy + 1.25f, 1.25f,
                VOID, bright, 0x000000);

        p.pushPose();
        p.translate(0, cy, 0);
        // The outer flame ring is tilted 70° about X and spins 6° per tick, one turn every 60
        // ticks.
        p.rotate(Axis.XP.rotationDegrees(70));
        p.rotate(Axis.ZP.rotationDegrees(t * 6.0f));
        for (int i = 0; i < 10; i++) {
            p.pushPose();
            // Ten rays 36° apart, alternating between two colours.
            p.rotate(Axis.ZP.rotationDegrees(i * 36));
            box(p, c, -0.55f, 1.4f, -0.06f, 0.55f, 2.0f, 0.06f, FIRE, bright,
                    (i % 2 == 0) ? 0xFFD080 : 0xFF8030);
            p.popPose();
        }
        p.popPose();

        p.pushPose();
        p.translate(0, cy, 0);
        // The inner ring turns the other way at 2° per tick; every fourth of its 16 rays is
        // whiter.
        p.rotate(Axis.ZP.rotationDegrees(-t * 2.0f));
        for (int i = 0; i < 16; i++) {
            p.pushPose();
            p.rotate(Axis.ZP.rotationDegrees(i * 22.5f));
            box(p, c, -0.32f, 1.3f, -0.04f, 0.32f, 1.5f, 0.04f, FIRE, bright,
                    (i % 4 == 0) ? 0xFFFFF0 : 0xFFE0A0);
            p.popPose();
        }
        p.popPose();
    }

    /** Leather grip wrapped in wire, with gold bands at both ends. */
    private void grip(PoseStack p, VertexConsumer c, int light) {
        float y0 = -2.9f;
        float y1 = 7.0f;
        box(p, c, -1.05f, y0, -1.05f, 1.05f, y1, 1.05f, LEATHER, light, 0xFFFFFF);
        // Bands start at y -2.4 and step 0.95 while below 6.6, which gives ten bands, the last at
        // 6.15.
        for (float y = y0 + 0.5f; y < y1 - 0.4f; y += 0.95f) {
            p.pushPose();
            p.translate(0, y, 0);
            // Each band is tilted 18° so the wire reads as a wrap rather than flat rings.
            p.rotate(Axis.ZP.rotationDegrees(18));
            box(p, c, -1.18f, -0.12f, -1.18f, 1.18f, 0.12f, 1.18f, WIRE, light, 0xFFFFFF);
            p.popPose();
        }
        // Two 0.8-tall gold collars, one at the grip's foot and one ending at its top.
        for (float y : new float[] {y0, y1 - 0.8f}) {
            box(p, c, -1.45f, y, -1.45f, 1.45f, y + 0.8f, 1.45f, GOLD, light, 0xFFFFFF);
        }
    }

    /** Cross-guard with sunburst rays, gems and feathered wings. */
    private void guard(PoseStack p, VertexConsumer c, int light, int bright,
                       float glow, float t) {
        // The guard runs from the grip's top (7.0) to just under the blade's foot (12.0); yc is
        // 9.4.
        float y0 = 7.0f;
        float y1 = 11.8f;
        float yc = (y0 + y1) * 0.5f;

        // Three stacked gold slabs; the top one is the widest, reaching ±4.6.
        box(p, c, -3.2f, y0, -1.6f, 3.2f, y1 - 0.6f, 1.6f, GOLD, light, 0xFFFFFF);
        box(p, c, -4.6f, y1 - 1.2f, -1.2f, 4.6f, y1, 1.2f, GOLD, light, 0xF0E0B0);
        box(p, c, -2.2f, y0 - 0.6f, -1.2f, 2.2f, y0, 1.2f, GOLD, light, 0xD8C890);

        for (int side : new int[] {-1, 1}) {
            // With side = -1 the x bounds come out reversed, and box swaps them back into order.
            box(p, c, side * 4.6f, y1 - 1.6f, -1.0f,
                    side * 5.6f, y1 + 0.2f, 1.0f, GOLD, light, 0xFFF0C0);
            // Red jewel on each end cap, standing out 0.15 further in z than the cap.
            box(p, c, side * 4.85f, y1 - 1.2f, -1.15f,
                    side * 5.35f, y1 - 0.2f, 1.15f, FIRE, bright, 0xE0203A);
        }

        // Sunburst rays on the front and back faces of the guard.
        for (int side : new int[] {-1, 1}) {
            for (int i = 0; i < 12; i++) {
                // Long (3.2) and short (2.3) rays alternate.
                float len = (i % 2 == 0) ? 3.2f : 2.3f;
                p.pushPose();
                // Rays sit at z ±1.65, just outside the slab's ±1.6 face.
                p.translate(0, yc - 0.3f, side * 1.65f);
                p.rotate(Axis.ZP.rotationDegrees(i * 30 + 15));
                box(p, c, -0.22f, 1.2f, -0.08f, 0.22f, 1.2f + len, 0.08f,
                        GOLD, light, 0xFFF0C0);
                p.popPose();
            }
            // Stepped gem on each face, pulsing with the glow.
            float gemA = side * 1.60f;
            float gemB = side * 2.05f;
            box(p, c, -1.25f, yc - 1.55f, Math.min(gemA, gemB),
                    1.25f, yc + 0.95f, Math.max(gemA, gemB),
                    GEM, bright, colour(0.65f + 0.35f * glow, 0.85f + 0.15f * glow, 1.0f));
            box(p, c, -0.55f, yc - 2.4f, Math.min(gemA, gemB),
                    0.55f, yc + 1.8f, Math.max(gemA, gemB),
                    GEM, bright, colour(0.65f + 0.35f * glow, 0.85f + 0.15f * glow, 1.0f));
            box(p, c, -2.1f, yc - 0.85f, Math.min(gemA, gemB),
                    2.1f, yc + 0.25f, Math.max(gemA, gemB),
                    GEM, bright, colour(0.65f + 0.35f * glow, 0.85f + 0.15f * glow, 1.0f));
        }

        // Angel wings swept outward from both ends of the guard.
        for (int side : new int[] {-1, 1}) {
            p.pushPose();
            // The wing root sits at the guard's end, and the rotation sign flips with side so the
            // two wings mirror each other.
            p.translate(side * 4.4f, y1 - 0.6f, 0);
            p.rotate(Axis.ZP.rotationDegrees(-side * 40));
            // Seven primary feathers, longest first.
            float[] lengths = {8.2f, 7.6f, 6.9f, 6.1f, 5.2f, 4.3f, 3.4f};
            for (int i = 0; i < lengths.length; i++) {
                p.pushPose();
                // Each feather steps 0.72 outward and 0.30 down, and alternates z by ±0.05 so
                // overlapping feathers do not share a plane.
                p.translate(side * i * 0.72f, -i * 0.30f, (i % 2 == 0) ? 0.05f : -0.05f);
                // Fan angle of 7.5° per feather plus a ±2° sway with a period of about 126 ticks,
                // phase-shifted by index.
                p.rotate(Axis.ZP.rotationDegrees(side * (i * 7.5f + 2f * Mth.sin(t * 0.05f + i))));
                float l = lengths[i];
                box(p, c, -0.65f, 0, -0.22f, 0.65f, l, 0.22f,
                        FEATHER, light, (i % 2 == 0) ? 0xFFFFFF : 0xF0E2B8);
                // Gold shaft and a glowing tip.
                box(p, c, -0.12f, 0, -0.30f, 0.12f, l * 0.92f, 0.30f,
                        GOLD, light, 0xFFF4D0);
                box(p, c, -0.40f, l, -0.18f, 0.40f, l + 0.9f, 0.18f,
                        EDGE, bright, colour(1.0f, 0.95f, 0.75f));
                p.popPose();
            }
            // Six covert feathers in two layers at z ±0.30, shrinking from 2.6 to 1.85 long, each
            // capped with a gold tip.
            for (int i = 0; i < 6; i++) {
                for (int layer : new int[] {-1, 1}) {
                    p.pushPose();
                    p.translate(side * i * 0.62f, -i * 0.22f + 0.2f, layer * 0.30f);
                    p.rotate(Axis.ZP.rotationDegrees(side * (i * 9 + 6)));
                    box(p, c, -0.55f, 0, -0.1f, 0.55f, 2.6f - i * 0.15f, 0.1f,
                            FEATHER, light, i % 2 == 0 ? 0xF4E6C0 : 0xFFFFFF);
                    box(p, c, -0.30f, 2.6f - i * 0.15f, -0.08f, 0.30f, 3.1f - i * 0.15f, 0.08f,
                            GOLD, light, 0xFFF0C8);
                    p.popPose();
                }
            }
            p.popPose();
        }
    }

    /**
     * Blade segments with glowing edges, gold studs, twinkling stars and a tip.
     */
    private void blade(PoseStack p, VertexConsumer c, int light, int bright,
                       float t, float glow) {
        float seg = (TIP - FOOT) / SEGMENTS;
        for (int i = 0; i < SEGMENTS; i++) {
            float y0 = FOOT + i * seg;
            // The extra 0.02 overlaps neighbouring segments to hide seams.
            float y1 = y0 + seg + 0.02f;
            float u0 = i / (float) SEGMENTS;
            float u1 = (i + 1) / (float) SEGMENTS;
            // Mean of the widths at both ends; for segment 0, (6.66 + 7.02) / 2 ≈ 6.84.
            float w = (width(u0) + width(u1)) * 0.5f;
            // Stops the blade once a segment's mean width drops under 0.25.
            if (w < 0.25f) break;

            float hw = w * 0.5f;
            // Half-thickness tapers from THICK at the foot to 60% of it at the tip.
            float hz = THICK * (1.0f - 0.4f * u1);
            // bevel is the width of each cutting edge, capped at 0.75, and ridge is the inlay's
            // half-width, capped at 1.3. For segment 0, hw = 3.42 gives bevel 0.75 and ridge 1.3.
            float bevel = Math.min(0.75f, hw * 0.32f);
            float ridge = Math.min(1.3f, hw - bevel - 0.5f);

            // Steel core between the edges.
            box(p, c, -hw + bevel, y0, -hz, hw - bevel, y1, hz,
                    STEEL, light, 0xFFFFFF);

            // Pale glowing cutting edges on both sides.
            int edge = colour(1.0f, 0.94f + 0.06f * glow, 0.78f + 0.12f * glow);
            // Edges are 45% as thick as the core so they read as sharpened.
            box(p, c, -hw, y0, -hz * 0.45f, -hw + bevel, y1, hz * 0.45f,
                    EDGE, bright, edge);
            box(p, c, hw - bevel, y0, -hz * 0.45f, hw, y1, hz * 0.45f,
                    EDGE, bright, edge);

            // Dark inlay with gold rails on the front and back faces.
            if (hw > 1.3f && i < SEGMENTS - 4) {
                for (int side : new int[] {-1, 1}) {
                    // The inlay runs from just inside the face to 0.05 beyond it; the rails reach
                    // 0.10 out, so they stand proud of the inlay.
                    float innerZ = side * (hz - 0.02f);
                    float outerZ = side * (hz + 0.05f);
                    box(p, c, -ridge, y0, Math.min(innerZ, outerZ),
                            ridge, y1, Math.max(innerZ, outerZ),
                            NIGHT, bright, 0xFFFFFF);
                    float railZ = side * (hz + 0.10f);
                    box(p, c, -ridge - 0.22f, y0, Math.min(innerZ, railZ),
                            -ridge, y1, Math.max(innerZ, railZ),
                            GOLD, light, 0xFFF0C8);
                    box(p, c, ridge, y0, Math.min(innerZ, railZ),
                            ridge + 0.22f, y1, Math.max(innerZ, railZ),
                            GOLD, light, 0xFFF0C8);
                }
            }
        }

        // Gold studs along both faces of the blade.
        for (int i = 0; i < 22; i++) {
            // With i up to 21, u runs from 0.05 to 0.764.
            float u = 0.05f + i * 0.034f;
            if (u > 0.80f) break;
            float y = FOOT + u * (TIP - FOOT);
            float hw = width(u) * 0.5f;
            float hz = THICK * (1.0f - 0.4f * u);
            float bevel = Math.min(0.75f, hw * 0.32f);
            float ridge = Math.min(1.3f, hw - bevel - 0.5f);
            // Studs sit 0.37 to 0.73 outside the inlay edge, wobbling by index; with ridge 1.3
            // that is 1.67 to 2.03 from the centre line.
            float r = ridge + 0.55f + 0.18f * Mth.sin(i * 1.3f);
            // Every third stud is larger and paler.
            float s = (i % 3 == 0) ? 0.24f : 0.15f;
            for (int side : new int[] {-1, 1}) {
                float z0 = side * (hz - 0.01f);
                float z1 = side * (hz + 0.07f);
                for (int rr : new int[] {-1, 1}) {
                    box(p, c, rr * r - s, y - s, Math.min(z0, z1),
                            rr * r + s, y + s, Math.max(z0, z1),
                            GOLD, light, (i % 3 == 0) ? 0xFFF4C8 : 0xE8C878);
                }
            }
        }

        renderBlueStars(p, c, bright, t);
        // Tip spike from TIP - 2 to TIP + 0.5, then a thin point out to TIP + 1.6.
        box(p, c, -0.35f, TIP - 2.0f, -0.28f, 0.35f, TIP + 0.5f, 0.28f,
                EDGE, bright, 0xFFFFF0);
        box(p, c, -0.16f, TIP + 0.5f, -0.16f, 0.16f, TIP + 1.6f, 0.16f,
                EDGE, bright, 0xFFFFFF);
    }

    /** Soft glow fanning out from the blade's centre line. */
    private void aura(PoseStack p, VertexConsumer c, float t) {
        // The aura never moves the pose, so the matrix is read once.
        Matrix4f m = p.last().pose();
        float pulse = 0.5f + 0.5f * Mth.sin(t * 0.10f);
        int segs = 20;
        for (int i = 0; i < segs; i++) {
            float u0 = i / (float) segs;
            float u1 = (i + 1) / (float) segs;
            float y0 = FOOT + u0 * (TIP - FOOT);
            float y1 = FOOT + u1 * (TIP - FOOT);
            // Each half-width is the blade's own plus 1.4, so the glow reaches past the edges.
            float w0 = width(u0) * 0.5f + 1.4f;
            float w1 = width(u1) * 0.5f + 1.4f;
            // Alpha is a base of 0.10, plus up to 0.12 from the pulse, plus up to 0.12 from a wave
            // whose phase shifts 0.6 per segment so a bright band travels along the blade. The
            // total is scaled from 1 at the foot to 0.5 at the tip, so it peaks at 0.34.
            float a = (0.10f + 0.12f * pulse
                    + 0.12f * (0.5f + 0.5f * Mth.sin(t * 0.25f - i * 0.6f)))
                    * (1.0f - u0 * 0.5f);
            // Each side is drawn in both windings, fading to transparent at the rim.
            for (float z : new float[] {0.0f}) {
                // Vertices go in groups of four; the centre-line ones carry alpha a and the rim
                // ones carry zero.
                corner(c, m, -w0, y0, z); core(c, m, 0, y0, z, a);
                core(c, m, 0, y1, z, a); corner(c, m, -w1, y1, z);
                corner(c, m, -w1, y1, z); core(c, m, 0, y1, z, a);
                core(c, m, 0, y0, z, a); corner(c, m, -w0, y0, z);
                core(c, m, 0, y0, z, a); corner(c, m, w0, y0, z);
                corner(c, m, w1, y1, z); core(c, m, 0, y1, z, a);
                core(c, m, 0, y1, z, a); corner(c, m, w1, y1, z);
                corner(c, m, w0, y0, z); core(c, m, 0, y0, z, a);
            }
        }
    }

    private static void corner(VertexConsumer c, Matrix4f m,
                               float x, float y, float z) {
        c.addVertex(m, x, y, z).setColor(0.85f, 0.88f, 1f, 0f);
    }

    private static void core(VertexConsumer c, Matrix4f m,
                             float x, float y, float z, float alpha) {
        c.addVertex(m, x, y, z).setColor(1f, 0.95f, 0.8f, alpha);
    }

    private static void renderBlueStars(PoseStack p, VertexConsumer c,
                                        int bright, float t) {
        for (float[] star : STARS) {
            // Stars spread along the inlay, which ends four segments short of the tip; u is the
            // blade fraction at the star's height.
            float y = FOOT + star[0] * (TIP - FOOT) * (SEGMENTS - 4) / SEGMENTS;
            float u = (y - FOOT) / (TIP - FOOT);
            float hw = width(u) * 0.5f;
            float hz = THICK * (1.0f - 0.4f * u);
            float bevel = Math.min(0.75f, hw * 0.32f);
            float ridge = Math.min(1.3f, hw - bevel - 0.5f);
            // Skips stars where the inlay is too narrow to hold them.
            if (ridge < 0.3f) continue;

            // Keeps each star at least 0.30 inside the inlay's edge.
            float x = star[1] * (ridge - 0.30f);
            float rot = star[2];
            // Each star twinkles over about 31 ticks, with its own phase; its size goes from 0.6
            // to 1.2 times its base.
            float twinkle = 0.5f + 0.5f * Mth.sin(t * 0.20f + rot);
            float s = star[3] * (0.6f + 0.6f * twinkle);
            int color = colour(0.75f + 0.25f * twinkle, 0.80f + 0.20f * twinkle, 1.0f);
            for (int side : new int[] {-1, 1}) {
                // Stars start at hz + 0.05, the inlay's outer surface, so they sit just in front
                // of it.
                float z0 = side * (hz + 0.05f);
                float z1 = side * (hz + 0.09f);
                box(p, c, x - s, y - s, Math.min(z0, z1),
                        x + s, y + s, Math.max(z0, z1),
                        STAR, bright, color);
            }
        }
    }

    /**
     * Blade width at fraction u of the way from the guard to the tip.
     */
    private static float width(float u) {
        // A ramp from 90% to 100% of WIDTH over the first 8%, then a linear taper to 82% at u =
        // 0.78; e.g. u = 0.5 gives 7.4 × (1 - 0.18 × 0.42 / 0.70) ≈ 6.60.
        if (u < 0.08f) return WIDTH * (0.90f + 0.10f * u / 0.08f);
        if (u < 0.78f) return WIDTH * (1.0f - 0.18f * (u - 0.08f) / 0.70f);
        // Past 0.78, k falls from 1 to 0 by u = 1 (and is clamped at 0 beyond), curved by the 0.8
        // power, with a 0.12 floor left at the tip.
        float k = Math.max(0f, 1.0f - (u - 0.78f) / 0.22f);
        return WIDTH * 0.82f * (float) Math.pow(k, 0.8f) + 0.12f;
    }

    private static float[][] buildStars() {
        // The fixed seed gives the same 34 stars on every run and for every sword. Each star holds
        // a fraction along the inlay (0.03 to 0.89), a sideways factor (-1 to 1), a twinkle phase
        // (0 to 6.28) and a base size (0.12 to 0.34).
        RandomSource rnd = RandomSource.create(5_300L);
        float[][] out = new float[34][];
        for (int i = 0; i < out.length; i++) {
            // The four draws happen in this order, so reordering them changes every star.
            out[i] = new float[] {
                0.03f + 0.86f * rnd.nextFloat(),
                -1.0f + 2.0f * rnd.nextFloat(),
                rnd.nextFloat() * 6.28f,
                0.12f + 0.22f * rnd.nextFloat()
            };
        }
        return out;
    }

    private static int colour(float r, float g, float b) {
        // Each channel is clamped to 0..1, scaled by 255 and truncated, then packed as 0xRRGGBB;
        // e.g. (1, 0.5, 0) gives 0xFF7F00.
        return ((int) (Mth.clamp(r, 0, 1) * 255) << 16) |
               ((int) (Mth.clamp(g, 0, 1) * 255) << 8) |
                (int) (Mth.clamp(b, 0, 1) * 255);
    }

    private static void box(PoseStack p, VertexConsumer c,
                            float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ,
                            float[] uv, int light, int tint) {
        // Only X and Z are swapped into order, since only those are mirrored by callers; Y must
        // already be passed low to high.
        if (minX > maxX) { float q = minX; minX = maxX; maxX = q; }
        if (minZ > maxZ) { float q = minZ; minZ = maxZ; maxZ = q; }
        PoseStack.Pose last = p.last();
        Matrix4f m = last.pose();
        float tw = 128f, th = 128f;
        float u0 = uv[0] / tw, v0 = uv[1] / th;
        // Stops 0.2 px short of the cell's far edge, keeping sampling inside the cell.
        float u1 = (uv[0] + 31.8f) / tw, v1 = (uv[1] + 31.8f) / th;
        int cr = (tint >> 16) & 0xFF, cg = (tint >> 8) & 0xFF, cb = tint & 0xFF;

        // Corners 0 to 3 lie on the minZ face, and 4 to 7 on the maxZ face.
        float[][] v = {
            {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
            {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}
        };
        // Faces are +Z, -Z, +X, -X, +Y, -Y, in the same order as the normals below, and each lists
        // its corners in the order of the four uvs.
        int[][] q = {{4, 5, 6, 7}, {1, 0, 3, 2}, {5, 1, 2, 6}, {0, 4, 7, 3}, {7, 6, 2, 3}, {0, 1, 5, 4}};
        float[][] n = {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
        // Every face samples the whole atlas cell.
        float[][] uvs = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        boolean full = light == LightTexture.FULL_BRIGHT;
        for (int face = 0; face < 6; face++) {
            // Full-bright parts are not shaded; otherwise top is 1.0, bottom 0.6, front and back
            // 0.9, sides 0.78, so a white tint on the bottom face becomes 153.
            float shade = full ? 1.0f
                    : (face == 4 ? 1.00f : face == 5 ? 0.60f :
                       face < 2 ? 0.90f : 0.78f);
            int fr = (int) (cr * shade), fg = (int) (cg * shade), fb = (int) (cb * shade);
            for (int k = 0; k < 4; k++) {
                float[] pos = v[q[face][k]];
                // Alpha is always opaque; any transparency comes only from the texture under the
                // cutout type.
                c.addVertex(m, pos[0], pos[1], pos[2]).setColor(fr, fg, fb, 255)
                    .setUv(uvs[k][0], uvs[k][1]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(last, n[face][0], n[face][1], n[face][2]);
            }
        }
    }
}
