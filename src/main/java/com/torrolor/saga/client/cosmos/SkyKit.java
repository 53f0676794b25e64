/*
 * Builds and draws the sky's geometry as quads on a sphere of radius 100 around the view: a fixed
 * star field, a five-band gradient dome, streaks that move outward from a forward direction, and a
 * textured ring around an axis. The stars are computed once, in the static initializer, into
 * parallel arrays that stars() reads every frame. Each drawing method sets its own blend, shader
 * and cull state, begins a quad buffer from the shared Tesselator, fills it and passes it to
 * draw(), which PlanetArt's sky plates use too. Most methods set the default blend function again
 * when they finish.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.client.compat.BufferUploader;
import com.torrolor.saga.client.compat.Gl;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Tesselator;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.Random;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The primitives the sky is made of: stars, the dome around them, the
 * streaks of light when moving fast, and a textured band.
 */
public final class SkyKit {

    /** Number of stars, generated once from a fixed seed. */
    private static final int STARS = 2600;
    /**
     * Unit direction of each star; index i refers to the same star in every array below.
     */
    private static final float[] starX = new float[STARS];
    private static final float[] starY = new float[STARS];
    private static final float[] starZ = new float[STARS];
    /**
     * Half-width of the star's quad in world units, at radius 100.
     */
    private static final float[] starSize = new float[STARS];
    /**
     * Phase offset for the twinkle, in radians.
     */
    private static final float[] starPhase = new float[STARS];
    /**
     * RGB per star; the loop replaces each inner array.
     */
    private static final float[][] starColor = new float[STARS][3];
    static {
        // A fixed seed gives the same sky on every run, but every random draw below counts:
        // changing how many draws a star uses shifts all later stars.
        Random rng = new Random(0x28B5);
        // A Milky-Way band: every third star lies near the great circle around
        // this pole, the rest are spread over the whole sphere.
        Vec3 pole = new Vec3(0.35, 0.8, -0.48).normalize();
        for (int i = 0; i < STARS; i++) {
            Vec3 dir;
            // Indices 0, 3, …, 2598 go to the band, so 867 of the 2600 stars.
            if (i % 3 == 0) {
                // u and w are perpendicular to the pole and span the plane of its great circle.
                Vec3 u = pole.cross(new Vec3(0, 0, 1)).normalize();
                Vec3 w = pole.cross(u).normalize();
                double along = rng.nextDouble() * Math.PI * 2;
                // A Gaussian offset along the pole with a spread of 0.12, which after normalizing
                // is about 7 degrees either side of the circle.
                double thick = rng.nextGaussian() * 0.12;
                dir = u.scale(Math.cos(along)).add(w.scale(Math.sin(along)))
                        .add(pole.scale(thick)).normalize();
            } else {
                // Uniform over the sphere.
                double z = rng.nextDouble() * 2 - 1;
                double az = rng.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(1 - z * z);
                dir = new Vec3(r * Math.cos(az), z, r * Math.sin(az));
            }
            starX[i] = (float) dir.x;
            starY[i] = (float) dir.y;
            starZ[i] = (float) dir.z;
            float rnd = rng.nextFloat();
            // Cubing the random value favours small stars: rnd 0.5 gives 0.12 + 0.42 × 0.125 =
            // 0.1725, or 0.2225 off the band; sizes run 0.12 to 0.59.
            starSize[i] = 0.12f + 0.42f * rnd * rnd * rnd + (i % 3 == 0 ? 0f : 0.05f);
            starPhase[i] = rng.nextFloat() * 6.28f;
            float tint = rng.nextFloat();
            // About 15% bluish, 10% warm and 75% white.
            starColor[i] = tint < 0.15f ? new float[]{0.75f, 0.85f, 1f}
                    : tint < 0.25f ? new float[]{1f, 0.9f, 0.75f} : new float[]{1f, 1f, 1f};
        }
    }

    private SkyKit() {
    }

    /**
     * Twinkling points on the far sphere; stars below {@code horizonFade} are
     * skipped and those just above it fade in.
     */
    public static void stars(Matrix4f pose, float time, float brightness, float horizonFade) {
        // Returns before any render state is touched.
        if (brightness <= 0.01f) return;
        // The quads are seen from inside the sphere, so culling is off whatever their winding.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(Gl.Sh.PC);
        BufferBuilder buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < STARS; i++) {
            // starY is the star's height on the unit sphere.
            if (starY[i] < horizonFade) continue;
            // Twinkle runs from 0.2 to 1.0, and its rate steps through 13 values from 0.05 to
            // 0.182 by i % 13.
            float twinkle = 0.6f + 0.4f * Mth.sin(time * (0.05f + (i % 13) * 0.011f) + starPhase[i]);
            // The fade ramps in over 1/8 of height: with horizonFade 0, a star at y 0.05 gets 0.4.
            // Below −0.5 the added 1 makes every star that is drawn fully visible.
            float fade = Math.min(1f, (starY[i] - horizonFade) * 8f
                    + (horizonFade < -0.5f ? 1f : 0f));
            float alpha = brightness * twinkle * fade;
            // Drops stars too faint to see.
            if (alpha <= 0.02f) continue;
            float size = starSize[i];
            // Moves the unit direction out to radius 100.
            quad(buffer, pose, starX[i] * 100, starY[i] * 100, starZ[i] * 100,
                    size, starColor[i][0], starColor[i][1], starColor[i][2], alpha);
        }
        draw(buffer);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
    }

    /** Builds the buffer and draws it, if it holds anything. */
    public static void draw(BufferBuilder buffer) {
        // The null check means an empty buffer (for example, every star skipped) is never
        // uploaded.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    /**
     * Adds a square of half-size size, centred on the point and facing the origin.
     */
    private static void quad(BufferBuilder buffer, Matrix4f pose,
                             float x, float y, float z, float size,
                             float red, float green, float blue, float alpha) {
        Vec3 toward = new Vec3(x, y, z).normalize();
        // Near the poles, world x stands in for world up, so the cross product does not fall to
        // zero.
        Vec3 right = toward.cross(Math.abs(toward.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize().scale(size);
        Vec3 up = toward.cross(right).normalize().scale(size);
        buffer.addVertex(pose, (float) (x - right.x - up.x), (float) (y - right.y - up.y), (float) (z - right.z - up.z)).setColor(red, green, blue, alpha);
        buffer.addVertex(pose, (float) (x + right.x - up.x), (float) (y + right.y - up.y), (float) (z + right.z - up.z)).setColor(red, green, blue, alpha);
        buffer.addVertex(pose, (float) (x + right.x + up.x), (float) (y + right.y + up.y), (float) (z + right.z + up.z)).setColor(red, green, blue, alpha);
        buffer.addVertex(pose, (float) (x - right.x + up.x), (float) (y - right.y + up.y), (float) (z - right.z + up.z)).setColor(red, green, blue, alpha);
    }

    /**
     * A gradient sphere around the view: five bands of elevation, coloured
     * from {@code bottom} through {@code horizon} to {@code top}.
     */
    public static void dome(Matrix4f pose, float[] top, float[] horizon, float[] bottom) {
        // Depth writes are turned off and left off, so later sky layers draw over the dome.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(Gl.Sh.PC);
        BufferBuilder buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int segments = 24;
        // Heights (sines of altitude) bounding the five bands, packed near the horizon, where the
        // colour changes fastest.
        float[] elev = {-1.0F, -0.15F, 0.0F, 0.18F, 0.5F, 1.0F};
        for (int ring = 0; ring < elev.length - 1; ring++) {
            float e0 = elev[ring];
            float e1 = elev[ring + 1];
            float[] c0 = colAt(e0, top, horizon, bottom);
            float[] c1 = colAt(e1, top, horizon, bottom);
            // The ring radius at each height; max() keeps rounding from going negative, and at ±1
            // the ring shrinks to a point.
            float r0 = (float) Math.sqrt(Math.max(0.0F, 1.0F - e0 * e0));
            float r1 = (float) Math.sqrt(Math.max(0.0F, 1.0F - e1 * e1));
            for (int segment = 0; segment < segments; segment++) {
                // 24 segments of 15 degrees each.
                float angle0 = (float) segment * ((float) Math.PI * 2F) / (float) segments;
                float angle1 = (float) (segment + 1) * ((float) Math.PI * 2F) / (float) segments;
                buffer.addVertex(pose, Mth.cos(angle0) * r0 * 100.0F, e0 * 100.0F, Mth.sin(angle0) * r0 * 100.0F).setColor(c0[0], c0[1], c0[2], 1.0F);
                buffer.addVertex(pose, Mth.cos(angle1) * r0 * 100.0F, e0 * 100.0F, Mth.sin(angle1) * r0 * 100.0F).setColor(c0[0], c0[1], c0[2], 1.0F);
                buffer.addVertex(pose, Mth.cos(angle1) * r1 * 100.0F, e1 * 100.0F, Mth.sin(angle1) * r1 * 100.0F).setColor(c1[0], c1[1], c1[2], 1.0F);
                buffer.addVertex(pose, Mth.cos(angle0) * r1 * 100.0F, e1 * 100.0F, Mth.sin(angle0) * r1 * 100.0F).setColor(c1[0], c1[1], c1[2], 1.0F);
            }
        }
        draw(buffer);
        RenderSystem.enableCull();
    }

    /**
     * The dome colour at an elevation: horizon to top above the horizon,
     * horizon to bottom quickly below it.
     */
    private static float[] colAt(float elevation, float[] top, float[] horizon, float[] bottom) {
        if (elevation >= 0.0F) {
            // The power curve lifts t early: height 0.18 gives t ≈ 0.36 and 0.5 gives ≈ 0.66.
            float t = (float) Math.pow(Mth.clamp(elevation, 0.0F, 1.0F), 0.6D); // horizon colour lingers
            return new float[] { Mth.lerp(t, horizon[0], top[0]), Mth.lerp(t, horizon[1], top[1]), Mth.lerp(t, horizon[2], top[2]) };
        } else {
            // Reaches the bottom colour at a height of −1/3: −0.15 gives t = 0.45.
            float t = Mth.clamp(-elevation * 3.0F, 0.0F, 1.0F);
            return new float[] { Mth.lerp(t, horizon[0], bottom[0]), Mth.lerp(t, horizon[1], bottom[1]), Mth.lerp(t, horizon[2], bottom[2]) };
        }
    }

    /** Unpack an RGB colour to floats, each multiplied by {@code scale}. */
    public static float[] rgb(int argb, float scale) {
        // The top byte is ignored; 0xFF8000 at scale 0.5 gives 0.5, 0.251 and 0.
        return new float[]{((argb >> 16) & 0xFF) / 255f * scale,
                ((argb >> 8) & 0xFF) / 255f * scale,
                (argb & 0xFF) / 255f * scale};
    }

    /**
     * Streaks of light moving outward from the {@code forward} direction:
     * 300 short world-space trails, placed deterministically from their index
     * and animated by {@code time}.
     */
    public static void streaks(Matrix4f pose, Vec3 forward, float time, float intensity) {
        // Returns before any render state is touched.
        if (intensity <= 0.01f) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(Gl.Sh.PC);
        BufferBuilder buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Vec3 f = forward.normalize();
        // side and up form a basis perpendicular to forward, built from world up.
        Vec3 side = f.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = side.cross(f).normalize();
        int count = 300;
        for (int i = 0; i < count; i++) {
            // Stepping by the golden angle (about 137.5°) spreads the azimuths without clustering.
            float ang = i * 2.399963f % ((float) Math.PI * 2f); // golden-angle azimuth
            // Each streak's phase lies in [0, 1). Speed varies from 0.6 to 1.14 by i % 7, and i ×
            // 0.618 staggers the starts.
            float cycle = (time * 0.012f * (0.6f + (i % 7) * 0.09f) + i * 0.6180339f) % 1F;
            // Angle from the forward axis grows over the cycle, so each streak moves outward.
            float elev = (float) Math.toRadians(3.0F + 85.0F * cycle * cycle);
            // The trail runs from 1.5° to 15.5° beyond the head, shortened by low intensity.
            float trail = (float) Math.toRadians(1.5 + 14.0F * cycle * cycle) * intensity; // lengthens as it moves out
            // Fades in over the first fifth of the cycle and out linearly after it: cycle 0.2
            // gives 0.72 × intensity, and cycle 0.1 gives 0.405 × intensity.
            float fade = intensity * Math.min(1f, cycle * 5f) * (1f - cycle) * 0.9f;
            Vec3 spoke = side.scale(Mth.cos(ang)).add(up.scale(Mth.sin(ang)));
            // Head and tail lie on the radius-100 sphere in the plane of forward and the spoke,
            // with the tail further from forward.
            Vec3 head = f.scale(Math.cos(elev)).add(spoke.scale(Math.sin(elev))).scale(100);
            Vec3 tail = f.scale(Math.cos(elev + trail)).add(spoke.scale(Math.sin(elev + trail))).scale(100);
            // Width is perpendicular to both the spoke and forward, and grows from 0.12 to 0.22.
            Vec3 width = spoke.cross(f).normalize().scale(0.12 + 0.10 * cycle);
            // The head is transparent and the tail carries the alpha, so each streak brightens
            // toward its outer end.
            buffer.addVertex(pose, (float) (head.x - width.x), (float) (head.y - width.y), (float) (head.z - width.z)).setColor(0.8f, 0.9f, 1f, 0f);
            buffer.addVertex(pose, (float) (head.x + width.x), (float) (head.y + width.y), (float) (head.z + width.z)).setColor(0.8f, 0.9f, 1f, 0f);
            buffer.addVertex(pose, (float) (tail.x + width.x), (float) (tail.y + width.y), (float) (tail.z + width.z)).setColor(0.9f, 0.95f, 1f, fade);
            buffer.addVertex(pose, (float) (tail.x - width.x), (float) (tail.y - width.y), (float) (tail.z - width.z)).setColor(0.9f, 0.95f, 1f, fade);
        }
        draw(buffer);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * A textured ring around the {@code forward} axis, {@code rad} radians
     * wide to either side, with the texture repeated eight times around it.
     */
    public static void band(Matrix4f pose, Identifier texture, Vec3 forward, float rad, float alpha) {
        Vec3 f = forward.normalize();
        // side and up come from world z and are perpendicular to forward.
        Vec3 side = f.cross(new Vec3(0, 0, 1)).normalize();
        Vec3 up = f.cross(side).normalize();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(Gl.Sh.PTC);
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float size = 100.0F;
        int segments = 64;
        for (int segment = 0; segment < segments; segment++) {
            double a0 = Math.PI * 2 * segment / segments;
            double a1 = Math.PI * 2 * (segment + 1) / segments;
            Vec3 p0 = side.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
            Vec3 p1 = side.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
            // Points at radius cos(rad), shifted along forward by ±sin(rad), stay on the unit
            // sphere at angle rad on each side of the plane across forward; size scales them to
            // 100.
            Vec3 span = f.scale(Math.sin(rad));
            double c = Math.cos(rad);
            Vec3 v0 = p0.scale(c).subtract(span).scale(size);
            Vec3 v1 = p1.scale(c).subtract(span).scale(size);
            Vec3 v2 = p1.scale(c).add(span).scale(size);
            Vec3 v3 = p0.scale(c).add(span).scale(size);
            // u runs from 0 to 8 around the 64 segments: segment 8 spans u 1.0 to 1.125.
            float tu0 = (float) segment / segments * 8.0F;
            float tu1 = (float) (segment + 1) / segments * 8.0F;
            // v is 1 on the edge behind the plane (−span) and 0 on the edge in front.
            buffer.addVertex(pose, (float) v0.x, (float) v0.y, (float) v0.z).setUv(tu0, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
            buffer.addVertex(pose, (float) v1.x, (float) v1.y, (float) v1.z).setUv(tu1, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
            buffer.addVertex(pose, (float) v2.x, (float) v2.y, (float) v2.z).setUv(tu1, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
            buffer.addVertex(pose, (float) v3.x, (float) v3.y, (float) v3.z).setUv(tu0, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
        }
        draw(buffer);
    }
}
