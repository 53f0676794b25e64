package com.torrolor.saga.client.gui;

import com.torrolor.saga.client.compat.GuiGraphics;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * <b>AOSO SKY</b> — the shared starry sky and emblem drawn behind all menus (title, world selection, settings, pause, loading).
 */
public final class AosoSky {
    private AosoSky() {
    }

    private static Identifier tex(String n) {
        return com.torrolor.saga.Aoso.id("textures/gui/title/" + n + ".png");
    }

    static final Identifier GLOW = tex("glow");
    static final Identifier DOT = tex("dot");
    static final Identifier RING = tex("ring");
    static final Identifier ORBIT = tex("orbit");

    /**
     * RGB tints in 0..1, passed as the colour argument to quad.
     */
    static final float[] PAPER = {0.9372549f, 0.9137255f, 0.8627451f};
    static final float[] GOLD = {0.8509804f, 0.6431373f, 0.25490198f};
    static final float[] GOLD_DIM = {0.56078434f, 0.42745098f, 0.17254902f};
    /** Violet tint for the nebulae and some of the stars. */
    static final float[] VIOLET = {0.56078434f, 0.47843137f, 0.9098039f};

    /**
     * Number of stars, built once and reused on every frame.
     */
    private static final int STARS = 190;
    /** Per star: (x 0..1, y 0..1, size, depth 0..1, twinkle speed, twinkle phase, colour pick 0..1). */
    private static float[][] stars;

    /**
     * Seconds since this class was loaded; shared so all menu effects animate in step.
     */
    public static float time() {
        // Float seconds measured from BORN, which is set when the class initialises.
        return (Util.getMillis() - BORN) / 1000f;
    }

    private static final long BORN = Util.getMillis();

    /**
     * Built lazily once. h() is deterministic, so the sky is the same on every run.
     */
    private static float[][] stars() {
        if (stars != null)
            return stars;
        stars = new float[STARS][];
        for (int i = 0; i < STARS; i++) {
            // Depth ranges 0.2..1. Size is 0.5..2.1, with the square biasing it towards small
            // stars. Twinkle speed is 0.02..0.07 and the phase 0..2π.
            float depth = 0.2f + 0.8f * h(i, 4);
            stars[i] = new float[]{h(i, 1), h(i, 2), 0.5f + 1.6f * h(i, 3) * h(i, 3), depth, 0.02f + 0.05f * h(i, 5), h(i, 6) * 6.28f, h(i, 7)};
        }
        return stars;
    }

    // Shooting star state.
    private static float nextFall = 5f, fallStart = -10f, fallX, fallY;

    /** Draws the night sky: the background fill, two nebulae, twinkling stars with mouse parallax and an occasional shooting star. */
    public static void night(GuiGraphics g, float w, float h, float mx, float my, float alpha) {
        float t = time();

        // Opaque background.
        g.fill(0, 0, (int) Math.ceil(w), (int) Math.ceil(h), 0xFF060509);

        // Nothing else to draw when fully faded.
        if (alpha <= 0.003f)
            return;
        // Mouse offset from the centre, in the range −0.5..0.5.
        float px = (mx - w * .5f) / w, py = (my - h * .5f) / h;

        // Faint violet nebulae.
        AosoTitleScreen.quad(g, GLOW, w * .74f - px * 6f, h * .42f - py * 4f, h * 1.9f, h * 1.6f, 0, VIOLET, 0.13f * alpha, true);
        AosoTitleScreen.quad(g, GLOW, w * .12f - px * 4f, h * .95f - py * 3f, h * 1.3f, h * 1f, 0, VIOLET, 0.07f * alpha, true);

        for (float[] s : stars()) {
            // Nearer stars (larger depth) move more: up to 7 px across and 4.5 px down or up at
            // depth 1.
            float x = s[0] * w - px * 14f * s[3];
            float y = s[1] * h - py * 9f * s[3];
            // Brightness 0.35..1. A speed of 0.02 gives 1.2 rad/s.
            float tw = 0.35f + 0.65f * (0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 60f * s[4] + s[5]));
            // Sized relative to a 240-unit-high screen.
            float sz = s[2] * (h / 240f);
            // Mostly paper-white stars, some violet, a few gold.
            float[] col = s[6] > 0.85f ? GOLD : (s[6] > 0.7f ? VIOLET : PAPER);
            AosoTitleScreen.quad(g, DOT, x, y, sz * 3.2f, sz * 3.2f, 0, col, tw * (0.35f + 0.55f * s[3]) * alpha, true);
        }

        // A shooting star every 7 to 16 seconds.
        if (t > nextFall) {
            // The seed changes every tenth of a second, so each fall gets new random values.
            int seed = (int) (t * 10f);
            fallStart = t;
            nextFall = t + 7f + h(seed, 11) * 9f;
            // Starts at 15..75 % of the width and 4..26 % of the height.
            fallX = .15f + .6f * h(seed, 12);
            fallY = .04f + .22f * h(seed, 13);
        }
        float ft = t - fallStart;
        // Lasts 1.1 s, fading in and out along a half sine.
        if (ft >= 0f && ft <= 1.1f) {
            float p = ft / 1.1f;
            float a = net.minecraft.util.Mth.sin(p * net.minecraft.util.Mth.PI) * alpha;
            float len = h * 0.22f, ang = 0.42f;
            // Travels 1.6 lengths at 0.42 rad, about 24° below horizontal.
            float cx = fallX * w + net.minecraft.util.Mth.cos(ang) * len * p * 1.6f;
            float cy = fallY * h + net.minecraft.util.Mth.sin(ang) * len * p * 1.6f;
            // The tail is centred half a length behind the head.
            AosoTitleScreen.quad(g, GLOW, cx - net.minecraft.util.Mth.cos(ang) * len * 0.5f, cy - net.minecraft.util.Mth.sin(ang) * len * 0.5f, len, 2.4f, ang, PAPER, 0.55f * a, true);
            AosoTitleScreen.quad(g, DOT, cx, cy, 5f, 5f, 0, PAPER, a, true);
        }
    }

    /**
     * Draws the emblem: a glow, two rings, two slowly counter-rotating orbits and a small orbiting light, centred at (cx, cy) with radius r.
     * alpha dims the whole emblem.
     */
    public static void emblem(GuiGraphics g, float cx, float cy, float r, float alpha) {
        if (alpha <= 0.003f)
            return;
        // Animation depends only on time, not on the mouse.
        float t = time();

        AosoTitleScreen.quad(g, GLOW, cx, cy, r * 2.6f, r * 2.6f, 0, GOLD, 0.06f * alpha, true);

        AosoTitleScreen.quad(g, RING, cx, cy, r * 2.0f, r * 2.0f, 0, GOLD_DIM, 0.85f * alpha, false);
        AosoTitleScreen.quad(g, RING, cx, cy, r * 2.36f, r * 2.36f, 0, GOLD_DIM, 0.22f * alpha, false);

        // 0.035 rad/s is about 180 s per turn. The inner orbit turns the other way at 1.6× that
        // speed.
        float s = t * 0.035f; // slow rotation
        AosoTitleScreen.quad(g, ORBIT, cx, cy, r * 1.6f, r * 1.6f, s, GOLD_DIM, 0.75f * alpha, false);
        AosoTitleScreen.quad(g, ORBIT, cx, cy, r * 1.12f, r * 1.12f, -s * 1.6f, GOLD_DIM, 0.35f * alpha, false);

        // 0.21 rad/s is about 30 s per turn.
        float oa = t * 0.21f;
        float ox = cx + net.minecraft.util.Mth.cos(oa) * r * 0.752f, oy = cy + net.minecraft.util.Mth.sin(oa) * r * 0.752f;
        AosoTitleScreen.quad(g, GLOW, ox, oy, r * 0.22f, r * 0.22f, 0, GOLD, 0.55f * alpha, true);
        AosoTitleScreen.quad(g, DOT, ox, oy, r * 0.06f, r * 0.06f, 0, PAPER, 0.95f * alpha, true);
    }

    /** Hash -> 0..1. Deterministic pseudo-random value for a given index and channel. */
    static float h(int a, int b) {
        // Integer overflow wraps in Java, which is part of the mixing.
        int v = a * 374761393 + b * 668265263;
        v = (v ^ (v >>> 13)) * 1274126177;
        // The low 16 bits divided by 65535 give 0..1 with both ends included.
        return ((v ^ (v >>> 16)) & 0xFFFF) / 65535f;
    }
}
