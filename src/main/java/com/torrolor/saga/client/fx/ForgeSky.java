package com.torrolor.saga.client.fx;

import com.torrolor.saga.client.compat.Gl;
import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Tesselator;
import com.torrolor.saga.client.cosmos.PlanetArt;
import com.torrolor.saga.client.cosmos.SkyKit;
import com.torrolor.saga.hope.BalanceBlockEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Draws the forging ritual: a dark dome with stars, nebulas, the sun and the bodies in the sky,
 * beams from the bodies down onto the forge, and the dread around the sword.
 *
 * Everything is measured on one axis, t, in ticks: the forge reports its progress and this
 * class carries it on between reports. Past 510 the ritual is over.
 */
public final class ForgeSky {

    private ForgeSky() {}

    /** The forge that last called out to us, if any. One ritual at a time is enough. */
    @Nullable
    private static BlockPos at;
    /**
     * At rest no forge is held, so time() returns before progress or seenAt is read.
     */
    private static int progress = -1;
    private static long seenAt = -1000;

    public static void register() {
        // The forge's progress reports arrive through seen().
        BalanceBlockEntity.FORGING = ForgeSky::seen;
        LevelStage.listen(ForgeSky::onStage);
        NeoForge.EVENT_BUS.addListener(ForgeSky::onFogColor);
    }

    private static void seen(BlockPos pos, int p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // One ritual at a time. While the current forge is still reporting, a farther one is ignored.
        if (at != null && !at.equals(pos)) {
            double mine = mc.player.distanceToSqr(Vec3.atCenterOf(pos));
            double cur  = mc.player.distanceToSqr(Vec3.atCenterOf(at));
            // A nearer or equally near forge always takes over. A farther one takes over only once
            // the current forge has been silent for 5 ticks.
            if (mine > cur && mc.level.getGameTime() - seenAt < 5) return;
        }
        // Stored as an immutable copy, since the caller may reuse a mutable position.
        at = pos.immutable();
        progress = p;
        seenAt = mc.level.getGameTime();
    }

    /** Animation time in ticks, or a negative number when there is nothing to draw. */
    private static float time(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || at == null) return -1;
        long elapsed = mc.level.getGameTime() - seenAt;
        // If the forge goes quiet for more than three ticks before the late part of the ritual,
        // stop drawing.
        if (elapsed > 3 && progress < 396) return -1;
        // Example: progress 200, two ticks since the report, partial 0.5, so t is 202.5.
        float t = progress + elapsed + partial;
        if (t > 510) {
            // Past the end: forget the forge.
            at = null;
            return -1;
        }
        return t;
    }

    // ---- opacity of the sky, 0 quiet, 1 whole ----

    private static float sky(float t) {
        if (t < 0) return 0;
        // Fades in over t 30 to 110 and is fully shown until 420. It fades out to zero by 500,
        // before the ritual ends at 510.
        float in  = smooth((t - 30) / 80);
        float off = smooth((t - 400 - 20) / 80);
        return in * (1 - off);
    }

    /** How strongly body {@code i} pours its beam down on the world. */
    private static float beamK(int i, float t) {
        // Body i starts at 120 + 9i and reaches full strength 3 ticks later; body 2 starts at 138
        // and is full at 141. Every beam fades out over 264 to 278.
        float up = 120 + i * 9;
        if (t < up) return 0;
        return Mth.clamp((t - up) / 3, 0, 1) * (1 - smooth((t - 260 - 4) / 14));
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep, which is flat at both ends. 0.25 gives 0.15625 and 0.5 gives 0.5.
        return x * x * (3 - 2 * x);
    }

    /** Where body i sits in the sky. Slow enough that they are easy to count. */
    private static Vec3 dir(int i, float t) {
        // A ring of stars that drifts as a whole, rather than every star on its own tower.
        double az = Math.toRadians(i * 36 + t * 0.04 + 18);
        // Bodies sit 36 degrees apart on alternating altitudes, so index i and i + 10 share a
        // direction. The ring drifts 0.04 degrees a tick, about 20 degrees over the whole ritual.
        // The vector is always unit length.
        double alt = Math.toRadians(i % 2 == 0 ? 48 : 56);
        return new Vec3(Math.cos(alt) * Math.cos(az), Math.sin(alt), Math.cos(alt) * Math.sin(az));
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- the sky ----

    private static void onStage(LevelStage e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A negative t also covers the case where time() has just forgotten the forge.
        float t = time(partial);
        if (t < 0) return;

        if (e.getStage() == LevelStage.Stage.AFTER_SKY) {
            heavens(e, t);
        } else if (e.getStage() == LevelStage.Stage.AFTER_PARTICLES) {
            world(e, t);
        }
    }

    private static void heavens(LevelStage e, float t) {
        float k = sky(t);
        // The same near-zero cut-off is used for beams and fog, so all three vanish together.
        if (k <= 0.003f) return;

        PoseStack pose = new PoseStack();
        pose.mulPose(e.getModelViewMatrix());
        Matrix4f m = pose.last().pose();

        // Sky layers must not write depth, or they would hide the terrain drawn later. Culling is
        // off because the dome is seen from inside. Both are restored at the end.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // A dark wash first, so nothing of the vanilla sky shows through.
        dome(m, k);
        // The fixed stars next, so they sit behind everything else.
        SkyKit.stars(m, t, k, -1);
        // Three nebulas.
        PlanetArt.sky(m, PlanetArt.NEBULA, new Vec3(0.6, 0.35, -0.7), 42, 0, 1, 0.55f, 0.35f, 0.95f, 0.32f * k, true);
        PlanetArt.sky(m, PlanetArt.NEBULA, new Vec3(-0.7, 0.25, 0.5), 38, 0, 1, 0.95f, 0.4f, 0.55f, 0.25f * k, true);
        PlanetArt.sky(m, PlanetArt.NEBULA, new Vec3(0.1, 0.5, 0.9), 34, 0, 1, 0.4f, 0.65f, 1f, 0.25f * k, true);
        // Grows from 6 to 8.1 over t 215 to 225.
        float sunSize = 6;
        // A gentle growth as the real sun rises.
        if (t >= 215) {
            sunSize *= 1 + 0.35f * smooth((t - 215) / 10);
        }
        PlanetArt.skySun(m, UP, sunSize, t, k);

        for (int i = 0; i < PlanetArt.BODIES.length; i++) {
            var b = PlanetArt.BODIES[i];
            Vec3 d = dir(i, t);
            float size = b.size() * 0.42f;

            // A body glows while its beam is falling.
            float beam = beamK(i, t);
            if (beam > 0) {
                float[] glow = rgb(b.glow());
                // The glow is drawn before the planet so the planet sits on top of it.
                PlanetArt.sky(m, PlanetArt.GLOW, d, size * 3.2f, 0, 1, glow[0], glow[1], glow[2],
                        0.75f * beam * k, true);
            }

            PlanetArt.skyPlanet(m, b, d, size, t, 1, k);
        }

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
    }

    /** A dark sphere around the camera that hides the world's sky. */
    private static void dome(Matrix4f pose, float k) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(Gl.Sh.PC);
        BufferBuilder buf = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR);

        // A sphere of radius 100, built in bands from straight down to straight up.
        int seg = 24;
        // Heights on the unit sphere, bottom to top. rgb needs exactly one row per entry, because
        // band j blends row j into row j + 1.
        float[] yRing = { -1.0f, -0.15f, 0f, 0.2f, 0.55f, 1f };
        float[][] rgb = {
                { 0.01f, 0.0f, 0.03f },   // below the world
                { 0.03f, 0.01f, 0.07f },  // the horizon, already dark
                { 0.09f, 0.03f, 0.16f },  // where the coloured sky meets it
                { 0.04f, 0.02f, 0.10f },  // the sky itself, deep violet
                { 0.015f, 0.01f, 0.05f },
                { 0.005f, 0.005f, 0.02f }, // straight up
        };
        float alpha = 0.96f * k;
        float r = 100;
        for (int j = 0; j < yRing.length - 1; j++) {
            float y0 = yRing[j], y1 = yRing[j + 1];
            // max(0, ...) keeps float rounding at the poles from taking the square root of a
            // negative.
            float rad0 = (float) Math.sqrt(Math.max(0, 1 - y0 * y0));
            float rad1 = (float) Math.sqrt(Math.max(0, 1 - y1 * y1));
            float[] c0 = rgb[j], c1 = rgb[j + 1];
            for (int s = 0; s < seg; s++) {
                // Each of the 24 segments spans 15 degrees.
                float a0 = s * Mth.TWO_PI / seg;
                float a1 = (s + 1) * Mth.TWO_PI / seg;
                // Two vertices on the lower ring, then two on the upper one in reverse, so every
                // quad winds the same way.
                buf.addVertex(pose, Mth.cos(a0) * rad0 * r, y0 * r, Mth.sin(a0) * rad0 * r)
                        .setColor(c0[0], c0[1], c0[2], alpha);
                buf.addVertex(pose, Mth.cos(a1) * rad0 * r, y0 * r, Mth.sin(a1) * rad0 * r)
                        .setColor(c0[0], c0[1], c0[2], alpha);
                buf.addVertex(pose, Mth.cos(a1) * rad1 * r, y1 * r, Mth.sin(a1) * rad1 * r)
                        .setColor(c1[0], c1[1], c1[2], alpha);
                buf.addVertex(pose, Mth.cos(a0) * rad1 * r, y1 * r, Mth.sin(a0) * rad1 * r)
                        .setColor(c1[0], c1[1], c1[2], alpha);
            }
        }
        SkyKit.draw(buf);
    }

    private static float[] rgb(int packed) {
        // Reads 0xRRGGBB and ignores the top byte. 0xFF8000 gives 1, 0.502, 0.
        return new float[] { ((packed >> 16) & 0xFF) / 255f, ((packed >> 8) & 0xFF) / 255f,
                (packed & 0xFF) / 255f };
    }

    // ---- the world ----

    private static void world(LevelStage e, float t) {
        if (at == null) return;
        Camera cam = e.getCamera();
        Vec3 cam_pos = cam.position();
        Vec3 anvil = Vec3.atBottomCenterOf(at).add(0, 1.2, 0);

        // Beams are long. Drawing them for a forge on the far side of the map just to have them
        // clipped is the easy way to lose a frame.
        if (cam_pos.distanceToSqr(anvil) > 260 * 260) return;

        PoseStack pose = new PoseStack();
        Matrix4f m = pose.last().pose();
        MultiBufferSource.BufferSource src = MultiBufferSource.immediate();
        float k = sky(t);

        // Pass 0 is the dark veil and pass 1 the glow. Each pass is flushed before the next
        // starts, so the glow always lands over the veil.
        for (int pass = 0; pass < 2; pass++) {
            RenderType type = pass == 0 ? SlashFx.VEIL : SlashFx.GLOW;
            SlashFx.Draw draw = new SlashFx.Draw(src.getBuffer(type), m, cam_pos, cam);
            int live = 0;

            for (int i = 0; i < PlanetArt.BODIES.length; i++) {
                float beam = beamK(i, t);
                if (beam <= 0) continue;
                live++;
                // Placed 280 blocks from the camera, so each beam starts from the same spot in the
                // sky wherever the player stands.
                Vec3 sky = cam_pos.add(dir(i, t).scale(280));
                // How far the beam has come down from the sky.
                float below = smooth((t - (120 + i * 9.0f)) / 6);
                light(draw, sky, anvil, below, rgb(PlanetArt.BODIES[i].glow()), 1f, beam * k, pass);
            }

            // The real sun gets the same treatment and is the bright one among them.
            if (t >= 215) {
                // Same envelope as beamK, but it starts at 215.
                float beam = Mth.clamp((t - 215) / 3, 0, 1)
                        * (1 - smooth((t - 260 - 4) / 14));
                if (beam > 0) {
                    // The sun counts as four beams. Ten bodies plus the sun make 14, which is full
                    // heat.
                    live += 4;
                    Vec3 sky = cam_pos.add(UP.scale(280));
                    light(draw, sky, anvil, smooth((t - 215) / 8),
                            new float[] { 1f, 0.84f, 0.5f }, 2.2f, beam * k, pass);
                }
            }

            // Only in the glow pass, and only until 278, when heat reaches zero anyway.
            if (live > 0 && pass == 1 && t < 278) {
                // The forge glows brighter the more beams land on it.
                float heat = Math.min(1, live / 14f)
                        * (1 - smooth((t - 260) / 18));
                // Pulses between 0.7 and 1.
                float pulse = 0.85f + 0.15f * Mth.sin(t * 1.7f);
                draw.disc(anvil.add(0, 0.4, 0), (1.2 + heat * 3.8) * pulse, 1f, 0.95f, 0.85f,
                        0.9f * heat);
                draw.disc(anvil.add(0, 0.4, 0), (3.0 + heat * 7.0) * pulse, 0.8f, 0.7f, 1f,
                        0.35f * heat);
                // Rings spread out from the foot of the forge and fade as they widen.
                for (int rk = 0; rk < 3; rk++) {
                    // Each ring grows from 0.5 to 6.5 every 24 ticks, the three 8 ticks apart. At
                    // radius 3.75 the alpha factor is about 0.42, and at 6.5 it is zero.
                    double radius = (t * 0.25 + rk * 2.0) % 6.0 + 0.5;
                    draw.ring(anvil.add(0, -1.1, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                            radius, new double[] { -0.3, 0, 0.3 },
                            new float[][] {
                                    { 1f, 0.9f, 0.7f, 0f }, { 1f, 0.95f, 0.85f, 0.85f },
                                    { 1f, 0.9f, 0.7f, 0f },
                            }, (float) (1 - radius / 6.5) * heat, 40, 0, null);
                }
            }

            // Matches the window in which dread()'s own fade is above zero.
            if (t >= 272 && t < 402) {
                dread(draw, Vec3.atBottomCenterOf(at).add(0, BalanceBlockEntity.swordY(t), 0), t, pass);
            }

            src.endBatch(type);
        }
    }

    /** A beam: a body pours its light from the sky down onto the forge. */
    private static void light(
            SlashFx.Draw draw, Vec3 sky, Vec3 gate, float below, float[] rgb, float bright,
            float k, int pass) {
        if (k <= 0.003f || below <= 0) return;
        Vec3 end = sky.lerp(gate, below);
        // The beam narrows as it comes down.
        double radius = 10.0 * bright;
        // Fully down, the foot is 0.8 × bright wide. For the sun, with bright 2.2, it narrows from
        // 22 to 1.76.
        double wFrom = Mth.lerp(below, radius, 0.8 * bright);

        // The veil gets one dim layer. The glow gets three: a wide faint one, a middle one and a
        // white core.
        if (pass == 0) {
            BossFxClient.line(draw, sky, end, 12, radius * 1.6, wFrom * 2.0,
                    new float[] { rgb[0] * 0.5f, rgb[1] * 0.4f, rgb[2] * 0.7f, 0.22f }, k);
        } else {
            BossFxClient.line(draw, sky, end, 12, radius * 1.8, wFrom * 2.6,
                    new float[] { rgb[0], rgb[1], rgb[2], 0.18f }, k);
            BossFxClient.line(draw, sky, end, 12, radius * 0.7, wFrom * 1.1,
                    new float[] { rgb[0], rgb[1], rgb[2], 0.6f }, k);
            BossFxClient.line(draw, sky, end, 12, radius * 0.22, wFrom * 0.35,
                    new float[] { 1, 1, 1, 1f }, k);
            // Light sits where the beam lands.
            if (below >= 1) {
                // Only once the tip has reached the forge.
                draw.disc(gate.add(0, 0.2, 0), 1.6 * bright, rgb[0], rgb[1], rgb[2], 0.7f * k);
            }
        }
    }

    /**
     * Dread around the sword: a dark patch, a red heart, a beam from above, flames and spinning
     * rings.
     */
    private static void dread(SlashFx.Draw draw, Vec3 p, float t, int pass) {
        // Fades in over 272 to 278 and out over 394 to 402.
        float k = smooth((t - 272) / 6)
                * (1 - smooth((t - 400 + 6) / 8));
        if (k <= 0) return;
        float flick = 0.85f + 0.15f * Mth.sin(t * 2.2f);

        if (pass == 0) {
            // Black out a patch big enough that it cannot be missed.
            draw.disc(p, 5 * flick, 0.02f, 0, 0.02f, 0.75f * k);
            // A crack of darkness from overhead.
            BossFxClient.line(draw, p.add(0, 60, 0), p, 10, 1.2, 4,
                    new float[] { 0.05f, 0, 0.03f, 0.5f }, k);
            // The dark parts alone belong to the veil pass.
            return;
        }

        // The red heart.
        draw.disc(p, 8 * flick, 0.9f, 0.12f, 0.08f, 0.45f * k);
        draw.disc(p, 2 * flick, 1f, 0.55f, 0.4f, 0.6f * k);
        // A red beam coming down from above.
        BossFxClient.line(draw, p.add(0, 60, 0), p, 10, 2.0, 6, new float[] { 0.95f, 0.15f, 0.08f, 0.2f }, k);
        BossFxClient.line(draw, p.add(0, 60, 0), p, 10, 0.5, 1.5, new float[] { 1, 0.7f, 0.6f, 0.6f }, k);
        // A circle of flames below it.
        int n = 12;
        for (int i = 0; i < n; i++) {
            // Twelve flames 30 degrees apart. The whole circle turns 0.05 radians a tick.
            double a = i * Math.PI * 2 / n + t * 0.05;
            BossFxClient.flame(draw, 4, p.add(Math.cos(a) * 2, -2.4, Math.sin(a) * 2),
                    3.6 + 1.2 * Math.sin(t * 0.4 + i), 1.4, t * 0.35 + i, 0.8f * k);
        }
        // Two rotating rings of the same fire.
        for (int r = 0; r < 2; r++) {
            Vec3 axis = new Vec3(Math.cos(t * 0.07 + r), 0, Math.sin(t * 0.07 + r));
            // axis has no y part and the other vector has y = 1, so the cross product is never
            // zero and normalize is always defined.
            Vec3 u = axis.cross(new Vec3(0.3 * r, 1, 0.2)).normalize();
            draw.ring(p, axis, u, 3.8 + r * 1.2, new double[] { -0.25, 0, 0.25 },
                    new float[][] {
                            { 1f, 0.2f, 0.1f, 0f }, { 1f, 0.6f, 0.45f, 0.9f }, { 1f, 0.2f, 0.1f, 0f },
                    }, 0.8f * k, 40, 0, null);
        }
    }

    /** Darkens the fog toward deep violet while the ritual sky is shown. */
    private static void onFogColor(ViewportEvent.ComputeFogColor e) {
        // With nothing to draw, time() returns -1 and sky() gives 0.
        float k = sky(time(e.getPartialTick()));
        if (k <= 0.003f) return;
        float w = 0.85f * k;
        // At most 0.85 toward violet, so some of the world's own fog colour always remains.
        e.setRed(Mth.lerp(w, e.getRed(), 0.04f));
        e.setGreen(Mth.lerp(w, e.getGreen(), 0.02f));
        e.setBlue(Mth.lerp(w, e.getBlue(), 0.09f));
    }

}
