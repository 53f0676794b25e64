package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Gl;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Tesselator;
import com.torrolor.saga.cosmos.Planet;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The impostor art for every body, screen- or sky-side. Each planet is a
 * 32-frame animated sheet; in the sky a separate glow texture, tinted with
 * {@link Body#glow()}, is drawn behind it with
 * {@link GlStateManager.SourceFactor#SRC_ALPHA}/{@code ONE} blending.
 */
public final class PlanetArt {

    /** Frames per animated sheet. */
    public static final int FRAMES = 32;

    /** Each sheet frame, source pixels. */
    public static final int FRAME = 64;

    /**
     * One body of the system. {@code id} names the texture files;
     * {@link #known} means a {@link Planet} stands behind it.
     */
    public record Body(String id, int orbit, float size, @Nullable Planet planet,
                       int glow, boolean ring) {

        /** Whether a planet stands behind this body. */
        public boolean known() {
            return planet != null;
        }

        /** The spinning 32-frame disc sheet. */
        public Identifier sheet() {
            return Aoso.id("textures/gui/planets/" + id + ".png");
        }

        /** Still closeup used when the disc is large in the sky. */
        public Identifier still() {
            return Aoso.id("textures/gui/planets/" + id + "_big.png");
        }
    }

    /** All bodies, ordered by orbit 1..10. */
    public static final Body[] BODIES = {
            new Body("p1",      1,  4.5f, null,                 0xA8A8A8, false),
            new Body("p2",      2,  7.0f, null,                 0xE8C98A, false),
            new Body("earth",   3,  8.0f, Planet.EARTH,         0x6FB0FF, false),
            new Body("p4",      4,  6.0f, null,                 0xD8704A, false),
            new Body("p5",      5, 15.0f, null,                 0xE0A870, false),
            new Body("p6",      6, 12.5f, null,                 0xF0DCA0, true),
            new Body("p7",      7, 10.0f, null,                 0x9AE6F0, false),
            new Body("neptune", 8, 10.0f, Planet.NEPTUNE,       0x4F8BFF, false),
            new Body("krickles",9,  8.5f, Planet.KRICKLES,      0xFFF0C0, false),
            new Body("p10",    10,  5.0f, null,                 0x8FA0B8, false),
    };

    public static final Identifier SUN  = Aoso.id("textures/gui/planets/sun.png");
    public static final Identifier GLOW = Aoso.id("textures/gui/planets/glow.png");
    public static final Identifier RING_BACK  = Aoso.id("textures/gui/planets/ring_back.png");
    public static final Identifier RING_FRONT = Aoso.id("textures/gui/planets/ring_front.png");
    public static final Identifier FLARE = Aoso.id("textures/gui/planets/flare.png");
    public static final Identifier NEBULA = Aoso.id("textures/gui/planets/nebula.png");

    /** The body a planet stands behind, Earth's body if none matches. */
    public static Body of(Planet planet) {
        for (Body body : BODIES) {
            // Compared by identity. The first body in orbit order that matches wins.
            if (body.planet == planet) return body;
        }
        // Index 2 is Earth's entry, so reordering BODIES changes this fallback.
        return BODIES[2];
    }

    /** The body at {@code orbit}, clamped to the valid range 1..10. */
    public static Body atOrbit(int orbit) {
        // The index is orbit minus one, which holds only while BODIES stays in orbit order. Orbit
        // 0 gives p1 and orbit 12 gives p10.
        return BODIES[Mth.clamp(orbit, 1, 10) - 1];
    }

    /** The sheet frame for {@code time}, one frame every 6 ticks. */
    public static int frame(float time) {
        // The cast truncates toward zero and floorMod wraps negatives into 0..31. Time 200 gives
        // 33, which is frame 1; time -7 gives -1, which is frame 31.
        return Math.floorMod((int) (time / 6f), FRAMES);
    }

    /** An additive, tinted glow centred on {@code (x, y)}. */
    public static void glow(GuiGraphics graphics, float x, float y, float radius, int rgb, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Only the low 24 bits of rgb are read; alpha comes from the parameter.
        graphics.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
        // The glow is drawn as one 64x64 frame, so the sheet height equals the frame size and the
        // row is 0.
        image(graphics, GLOW, x, y, radius, 64, 64, 0);
        // Tint and blend function are reset so later draws start from the defaults.
        graphics.setColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * One frame of a square, animated sheet, drawn centered on {@code (x, y)} at
     * {@code radius}. {@code frameSize} is the frame's size in source pixels,
     * {@code sheetSize} and {@code vOffset} the sheet's height and this frame's row.
     */
    public static void image(GuiGraphics graphics, Identifier texture,
                             float x, float y, float radius,
                             int frameSize, int sheetSize, int vOffset) {
        GuiGraphics.Pose pose = graphics.pose();
        pose.pushPose();
        // Move to the top-left corner, then scale so frameSize source pixels span 2 * radius.
        // Radius 16 with 64-pixel frames gives a scale of 0.5.
        pose.translate(x - radius, y - radius, 0f);
        pose.scale(radius * 2f / frameSize, radius * 2f / frameSize, 1f);
        // Passing the whole sheet height as the texture height makes vOffset select one frame row.
        graphics.blit(texture, 0, 0, 0f, vOffset, frameSize, frameSize, frameSize, sheetSize);
        pose.popPose();
    }

    /** The disc, ring included when the body has one. */
    public static void planet(GuiGraphics graphics, Body body,
                              float x, float y, float radius, float time,
                              float brightness, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The back half goes before the disc and the front half after it, so the disc covers the
        // far side of the ring and the near side covers the disc.
        if (body.ring) ring(graphics, RING_BACK, x, y, radius, brightness, alpha);
        graphics.setColor(brightness, brightness, brightness, alpha);
        // The sheet is 32 frames of 64 pixels stacked vertically, 2048 high; frame 5 starts at row
        // 320.
        image(graphics, body.sheet(), x, y, radius, FRAME, FRAMES * FRAME, frame(time) * FRAME);
        if (body.ring) ring(graphics, RING_FRONT, x, y, radius, brightness, alpha);
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    /** Two halves of one ellipse: back and front are the same tilt seen on either side. */
    private static void ring(GuiGraphics graphics, Identifier half,
                             float x, float y, float radius, float brightness, float alpha) {
        GuiGraphics.Pose pose = graphics.pose();
        pose.pushPose();
        // band is the ring's half-width: radius 10 gives a ring 46 wide.
        float band = radius * 2.3f;
        // 48x128, but square pixels: 0.375 of the span.
        pose.translate(x - band, y - band * 0.375f, 0f);
        // The 128-pixel width maps to 2 * band, so the 48-pixel height becomes 0.75 * band,
        // centred by the 0.375 offset above.
        pose.scale(band * 2f / 128f, band * 2f / 128f, 1f);
        graphics.setColor(brightness, brightness, brightness, alpha);
        graphics.blit(half, 0, 0, 0f, 0f, 128, 48, 128, 48);
        pose.popPose();
    }

    // --- The sky: billboard quads around the view --------------------------

    /**
     * A plate facing back along {@code toward}, its half-size given by the
     * angle {@code angular} in degrees. {@code vTop}/{@code vBottom} choose the
     * frame of a sheet.
     */
    public static void sky(Matrix4f pose, Identifier texture, Vec3 toward, float angular,
                           float vTop, float vBottom,
                           float red, float green, float blue, float alpha,
                           boolean additive) {
        // Nothing is drawn for near-invisible or zero-size plates.
        if (alpha <= 0.003f || angular <= 0f) return;
        Vec3 out = toward.normalize();
        double distance = 100.0;
        // Capped at 76 degrees because tan grows without bound toward 90. tan(76) is about 4,
        // giving a half-size near 401 at distance 100.
        double half = Math.tan(Math.toRadians(Math.min(angular, 76f))) * distance;

        // Near straight up or down the world up axis is almost parallel to out, so the z axis is
        // used instead to keep the cross product from collapsing.
        Vec3 right = out.cross(Math.abs(out.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(out).normalize();
        Vec3 centre = out.scale(distance);

        Vec3 a = centre.subtract(right.scale(half)).subtract(up.scale(half));
        Vec3 b = centre.add(right.scale(half)).subtract(up.scale(half));
        Vec3 c = centre.add(right.scale(half)).add(up.scale(half));
        Vec3 d = centre.subtract(right.scale(half)).add(up.scale(half));

        RenderSystem.enableBlend();
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(Gl.Sh.PTC);
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The lower corners a and b take vBottom, and the upper corners c and d take vTop.
        buffer.addVertex(pose, (float) a.x, (float) a.y, (float) a.z).setUv(0f, vBottom).setColor(red, green, blue, alpha);
        buffer.addVertex(pose, (float) b.x, (float) b.y, (float) b.z).setUv(1f, vBottom).setColor(red, green, blue, alpha);
        buffer.addVertex(pose, (float) c.x, (float) c.y, (float) c.z).setUv(1f, vTop).setColor(red, green, blue, alpha);
        buffer.addVertex(pose, (float) d.x, (float) d.y, (float) d.z).setUv(0f, vTop).setColor(red, green, blue, alpha);
        SkyKit.draw(buffer);
        // Blending goes back to the default even after an additive plate.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * A body in the sky: its glow first (additive), then the disc over it,
     * as a still closeup when large or the animated sheet otherwise.
     */
    public static void skyPlanet(Matrix4f pose, Body body, Vec3 toward,
                                 float angular, float time, float brightness, float alpha) {
        int glow = body.glow;
        // The glow plate is 1.45 times wider in angle, at 0.55 of the disc's alpha times
        // brightness.
        sky(pose, GLOW, toward, angular * 1.45f, 0f, 1f,
                ((glow >> 16) & 0xFF) / 255f, ((glow >> 8) & 0xFF) / 255f, (glow & 0xFF) / 255f,
                0.55f * alpha * brightness, true);
        // Above 7 degrees the still closeup is used; at or below it, the animated sheet.
        if (angular > 7f) {
            sky(pose, body.still(), toward, angular, 0f, 1f, brightness, brightness, brightness, alpha, false);
        } else {
            int frame = frame(time);
            // Frames stack vertically, each 1/32 of V: frame 5 spans 0.15625 to 0.1875.
            sky(pose, body.sheet(), toward, angular, frame / (float) FRAMES, (frame + 1) / (float) FRAMES,
                    brightness, brightness, brightness, alpha, false);
        }
    }

    /** The star: glow, disc and flare, all additive. */
    public static void skySun(Matrix4f pose, Vec3 toward, float angular, float time, float brightness) {
        // All three layers add light, so their order does not change the result.
        sky(pose, GLOW, toward, angular * 5f, 0f, 1f, 1f, 0.9f, 0.7f, 0.6f * brightness, true);
        sky(pose, SUN, toward, angular, 0f, 1f, 1f, 1f, 1f, brightness, true);
        // The star twinkles a touch, always.
        float twinkle = 0.85f + 0.15f * Mth.sin(time * 0.05f);
        // Flare alpha swings between 0.245 and 0.35 of brightness, one cycle about every 126 time
        // units.
        sky(pose, FLARE, toward, angular * 4f, 0f, 1f, 1f, 0.95f, 0.85f, 0.35f * brightness * twinkle, true);
    }
}
