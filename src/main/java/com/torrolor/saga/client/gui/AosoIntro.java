/*
 * Plays a four-second startup animation, then opens the stored next screen. On the first frame,
 * and again whenever the screen size changes, render calls build. build uses cells to sample the
 * opaque pixels of the Mojang logo and of the wordmark on one shared grid, then pairs those points
 * into motes. After that, render reads seconds() and draws the phases in order: the logo, the
 * flying motes, the wordmark with a single chime, the underline and caption, and a fade to dark.
 * Reaching END, pressing any key or clicking calls finish, and the done flag makes it open the
 * next screen only once.
 */
package com.torrolor.saga.client.gui;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Screen;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/**
 * Startup intro: the Mojang Studios logo breaks into motes that fly
 * across into the AOSO wordmark, then the screen fades to dark and
 * hands over to the next screen.
 */
public class AosoIntro extends Screen {

    /**
     * The sampling in cells and the blits in render both treat this texture as a 120x120 square
     * holding two 120x60 bands.
     */
    private static final Identifier MOJANG =
            Identifier.withDefaultNamespace("textures/gui/title/mojangstudios.png");
    /**
     * cells samples this texture at whatever size it reads, but render blits it as a 1024x256
     * texture.
     */
    private static final Identifier WORD = Aoso.id("textures/gui/intro/aoso_wordmark.png");

    // The timeline, in seconds.
    private static final float HOLD = 0.35F;
    /**
     * Each mote's flight lasts FLY seconds and starts after HOLD plus its own delay of 0 to 0.62
     * s, so the last mote lands by about 1.92 s.
     */
    private static final float FLY = 0.95F;
    /**
     * The background blends from the loading colour to the dark hall colour between SPREAD and
     * NAME.
     */
    private static final float SPREAD = 0.50F;
    private static final float NAME = 1.85F;
    /**
     * The fade to dark runs from DARK to DARK+0.6 (3.95 s), which is just before END hands over.
     */
    private static final float DARK = 3.35F;
    private static final float END = 4.0F;

    // When non-negative, the timeline is pinned to this time.
    public static volatile float frozen = -1.0F;

    /**
     * May be null when the no-argument constructor is used, and finish passes it on unchanged.
     */
    private final net.minecraft.client.gui.screens.Screen next;
    /**
     * A negative value means the clock has not started, so seconds() returns 0.
     */
    private long start = -1L;
    /**
     * Lets finish run only once, even if render, a key press and a click all reach it.
     */
    private boolean done;
    private boolean chimed;

    // Each mote: source xy in the Mojang logo, target xy in the
    // wordmark, start delay, vertical lift, size, phase seed.
    private final List<float[]> motes = new ArrayList<>();
    /**
     * The -1 values force a build on the first render; motes hold screen coordinates, so any size
     * change rebuilds them.
     */
    private int builtW = -1;
    private int builtH = -1;

    public AosoIntro() { this(null); }

    public AosoIntro(net.minecraft.client.gui.screens.Screen next) {
        super(Component.empty());
        this.next = next;
    }

    /** Only play once per session. */
    private static boolean shown;

    /**
     * Returns true on the first call only, because the static flag stays set for the rest of the
     * process.
     */
    static boolean once() {
        if (shown) return false;
        shown = true;
        return true;
    }

    // Logo height: a quarter of the screen, limited by the width for
    // the 4:1 footprint of the mark.
    private float logoH() {
        // At 640x360, min(480, 360)*0.25 gives a 90 px height and a 360x90 footprint; at 320x360,
        // min(240, 360) gives 60, so the 240 px wide mark still fits.
        return (float) (Math.min(this.width * 0.75, this.height) * 0.25);
    }

    private void build() {
        motes.clear();
        builtW = this.width;
        builtH = this.height;

        final float h = logoH();
        final float wide = h * 4.0F;
        final float cx = this.width * 0.5F;
        final float cy = this.height * 0.5F;
        // The grid step is the logo height over 34, never below 1 px; a height of 90 gives cells
        // of about 2.65 px.
        final float cell = Math.max(1.0F, h / 34.0F);

        final List<float[]> logo =
                cells(MOJANG, cx, cy, wide, h, cell, true);
        final List<float[]> word =
                cells(WORD, cx, cy, wide, h, cell, false);
        // If either image yields no points, motes stays empty and render keeps showing the Mojang
        // logo until the fade.
        if (logo.isEmpty() || word.isEmpty()) return;

        final Comparator<float[]> join =
                Comparator.comparingDouble((float[] a) -> a[0])
                        .thenComparingDouble(a -> a[1]);
        // Sorting both lists by x then y makes the i-th pairing sweep left to right across both
        // shapes.
        logo.sort(join);
        word.sort(join);

        // The larger list is walked one entry per index, and the smaller one is stretched by index
        // scaling. For example, with 300 logo points and 500 word points, i=499 picks logo point
        // 499*300/500 = 299. The long cast keeps the product from overflowing.
        final int n = Math.max(logo.size(), word.size());
        final long seed = 1731L;
        // A fixed seed makes every rebuild produce the same jitter and lift.
        final RandomSource rnd = RandomSource.create(seed);
        final float left = cx - wide * 0.5F;
        for (int i = 0; i < n; i++) {
            final float[] a = logo.get(
                    (int) ((long) i * logo.size() / n));
            final float[] b = word.get(
                    (int) ((long) i * word.size() / n));
            // Start delay grows from left to right, with a little jitter.
            final float rank = 0.5F * (a[0] - left) / wide
                    + rnd.nextFloat() * 0.12F;
            // Vertical swing during the flight.
            final float lift = (rnd.nextFloat() - 0.5F) * h * 1.1F;
            // Layout: [0..1] start point, [2..3] target point, [4] delay in seconds, [5] peak
            // vertical lift, [6] size, [7] wobble phase.
            motes.add(new float[]{
                    a[0], a[1], b[0], b[1], rank, lift, cell,
                    rnd.nextFloat()});
        }
    }

    /**
     * The opaque cells of one image, as points in the final wordmark's
     * coordinates.
     */
    private static List<float[]> cells(Identifier res, float cx, float cy,
                                       float wide, float high,
                                       float cell, boolean logo) {
        final List<float[]> out = new ArrayList<>();
        // On any exception the warning is logged and the points gathered so far are returned,
        // usually none.
        try (InputStream in = Minecraft.getInstance()
                .getResourceManager().open(res);
             // NativeImage holds native memory, so it is closed with
             // the stream.
             NativeImage img = NativeImage.read(in)) {
            final int w = img.getWidth();
            final int h = img.getHeight();
            // The Mojang texture stacks the two halves of its mark in a
            // 120px square: the left half of the footprint samples the
            // top band, the right half the bottom one.
            final float square = 120.0F;
            // Cell centres begin half a cell inside the footprint. The same grid is used for both
            // images, so their points share screen positions.
            for (float y = cy - high * 0.5F + cell * 0.5F;
                 y < cy - high * 0.5F + high; y += cell) {
                for (float x = cx - wide * 0.5F + cell * 0.5F;
                     x < cx - wide * 0.5F + wide; x += cell) {
                    float ix;
                    float iy;
                    if (logo) {
                        final boolean left = x < cx;
                        // The position within its half maps to 0–120 texture pixels; at the middle
                        // of the left half this gives 60. The ±0.0625 offsets match the u offsets
                        // of the blits in render.
                        final float texu = (left
                                ? x - (cx - wide * 0.5F)
                                : x - cx) / (wide * 0.5F) * 120.0F
                                + (left ? -0.0625F : 0.0625F);
                        // The left half reads the top band (v 0–60) and the right half the bottom
                        // band (v 60–120).
                        final float texv = (y - (cy - high * 0.5F))
                                / high * 60.0F + (left ? 0.0F : 60.0F);
                        ix = texu / square;
                        iy = texv / square;
                    } else {
                        // The wordmark is stretched over the whole footprint.
                        ix = (x - (cx - wide * 0.5F)) / wide;
                        iy = (y - (cy - high * 0.5F)) / high;
                    }
                    final int px = Mth.clamp((int) (ix * w), 0, w - 1);
                    final int py = Mth.clamp((int) (iy * h), 0, h - 1);
                    // A cell counts as opaque when the top byte of the pixel, its alpha, exceeds
                    // 110 of 255.
                    if ((img.getPixel(px, py) >>> 24 & 0xFF) > 110) {
                        out.add(new float[]{x, y});
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn(
                    "AOSO intro: could not read {}: {}", res, e.toString());
        }
        return out;
    }

    private float seconds() {
        // A non-negative frozen value overrides the real clock.
        if (frozen >= 0.0F) return frozen;
        if (start < 0L) return 0.0F;
        return (Util.getMillis() - start) / 1000.0F;
    }

    /**
     * For example, 0.25 maps to 0.0625 and 0.75 maps to 0.9375.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Cubic ease in-out.
        return t < 0.5F ? 4.0F * t * t * t
                : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3) / 2.0F;
    }

    private static float in(float t, float a, float b) {
        // Gives how far t has moved through [a, b], clamped; for example, in(2.0, 1.9, 2.3) =
        // 0.25.
        return Mth.clamp((t - a) / (b - a), 0.0F, 1.0F);
    }

    private static int argb(float a, int rgb) {
        // The alpha is scaled to a byte and truncated; 0.55 gives 140.
        return (Mth.clamp((int) (a * 255.0F), 0, 255) << 24)
                | (rgb & 0xFFFFFF);
    }

    private static int mix(int a, int b, float t) {
        // Each channel is lerped and truncated, and alpha is dropped. Mixing 0xFFFFFF toward
        // 0xD9C2FF at 0.5 gives red 236 and green 224.
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Left empty because render paints the full screen itself.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY,
                                 float partial) {
        // The background is painted in render.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        final Minecraft mc = Minecraft.getInstance();
        if (width != builtW || height != builtH) build();
        // The clock starts once the loading overlay is gone, not when
        // the screen is constructed.
        if (start < 0L && mc.gui.overlay() == null) {
            start = Util.getMillis();
        }
        final float t = seconds();

        // The animation starts from the same backdrop as the loading screen, following the
        // dark-background option.
        final int darkBg = mc.options.darkMojangStudiosBackground()
                .get() ? 0x000000 : 0xEF323D;
        final int hall = 0x09060E;
        final int bg = mix(darkBg, hall, ease(in(t, SPREAD, NAME)));
        g.fill(0, 0, width, height, 0xFF000000 | bg);

        final float h = logoH();
        final float logoW = h * 4.0F;
        final int x = width / 2;
        final int y = height / 2;

        // The logo stays on screen for every frame when no motes were built.
        if (t < HOLD || motes.isEmpty()) {
            // The Mojang Studios logo, drawn in two halves as vanilla does.
            final int half = (int) (logoW * 0.5F);
            final int drawH = (int) h;
            final int sx = x - half;
            final int sy = (int) (y - h * 0.5F);
            // The left half samples the top band and the right half the bottom band, with the same
            // u offsets that cells assumes.
            g.blit(MOJANG, sx, sy, half, drawH,
                    -0.0625F, 0.0F, 120, 60, 120, 120);
            g.blit(MOJANG, x, sy, half, drawH,
                    0.0625F, 60.0F, 120, 60, 120, 120);
        } else {
            // --- the jewel-field ------------------------------------
            final float zone = 1.9F;

            // Motes fade out between 1.9 and 2.3 s while the wordmark fades in between 1.75 and
            // 2.25 s.
            final float zoneOut = 1.0F - in(t, zone, zone + 0.4F);
            if (zoneOut > 0.0F) {
                for (float[] m : motes) {
                    final float et = ease(in(t, HOLD + m[4],
                            HOLD + m[4] + FLY));
                    // The value is 0 at both ends of the flight and 1 halfway, and it scales
                    // wobble, lift, shrink, tint and glow. At et=0.5 a mote sits at its full lift
                    // at 0.65 of its cell size.
                    final float spread = Mth.sin(et * Mth.PI);
                    final float mx = Mth.lerp(et, m[0], m[2])
                            + Mth.sin(m[7] * 20.0F + t * 3.0F)
                            * spread * h * 0.04F;
                    final float my = Mth.lerp(et, m[1], m[3])
                            + m[5] * spread;
                    // Motes shrink a little mid-flight.
                    final float size = m[6] * (1.0F - 0.35F * spread);
                    // White at rest, tinted lavender mid-flight.
                    final int rgb = mix(0xFFFFFF, 0xD9C2FF, spread);
                    // A faint glow square 2.6 times the mote's size, with alpha up to 0.12, is
                    // drawn only mid-flight.
                    if (spread > 0.05F) {
                        final float glow = size * 2.6F;
                        bell(g, mx - glow * 0.5F, my - glow * 0.5F, glow,
                                argb(0.12F * spread * zoneOut, 0xB98CFF));
                    }
                    bell(g, mx - size * 0.5F, my - size * 0.5F, size,
                            argb(zoneOut, rgb));
                }
            }

            // --- the words ------------------------------------------
            final float wordIn = in(t, zone - 0.15F, zone + 0.35F);
            if (wordIn > 0.0F) {
                // The chime plays on the first frame the wordmark shows and never again.
                if (!chimed) {
                    chimed = true;
                    // A failed sound must never stop the intro.
                    try {
                        mc.getSoundManager().play(
                                SimpleSoundInstance.forUI(
                                        SoundEvents.AMETHYST_BLOCK_CHIME,
                                        0.7F, 0.9F));
                    } catch (Throwable ignored) {
                    }
                }
                // The tint fades the wordmark in and is reset straight after, so later draws are
                // not dimmed.
                g.setColor(1.0F, 1.0F, 1.0F, wordIn);
                g.blit(WORD, (int) (x - logoW * 0.5F), (int) (y - h * 0.5F),
                        (int) logoW, (int) h, 0.0F, 0.0F, 1024, 256, 1024, 256);
                g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            // The underline grows between 2.15 and 2.75 s to a half-width of up to 32% of the logo
            // width.
            final float under = ease(in(t, zone + 0.25F, zone + 0.85F));
            if (under > 0.0F) {
                final int rw = (int) (logoW * 0.32F * under);
                final int ry = (int) (y + h * 0.62F);
                g.fill(x - rw, ry, x + rw, ry + 1,
                        argb(0.55F * under, 0xE8DCF5));
                // The caption fades in between 2.45 and 2.95 s, under the underline.
                final float caps = in(t, zone + 0.55F, zone + 1.05F);
                if (caps > 0.0F) {
                    final String s = "S  A  G  A";
                    g.drawString(font, s, x - font.width(s) / 2, ry + 6,
                            argb(0.6F * caps, 0xD8CCE6), false);
                }
            }
        }

        // --- fade to dark -------------------------------------------
        final float out = in(t, DARK, DARK + 0.6F);
        if (out > 0.0F) {
            g.fill(0, 0, width, height, argb(out, 0x060509));
        }

        // A frozen time of END or later also hands over.
        if (t >= END) finish();
    }

    /**
     * Scaling a unit fill through the pose keeps fractional positions and sizes, such as 2.65 px,
     * that integer fill coordinates would truncate.
     */
    private void bell(GuiGraphics g, float left, float top, float size, int c) {
        g.pose().pushPose();
        g.pose().translate(left, top, 0);
        g.pose().scale(size, size, 1.0F);
        g.fill(0, 0, 1, 1, c);
        g.pose().popPose();
    }

    private void finish() {
        if (done) return;
        done = true;
        Minecraft.getInstance().gui.setScreen(next);
    }

    // --- any key or click skips the intro -----------------------------

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Every key, Escape included, skips the intro and is reported as handled.
        finish();
        return true;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        finish();
        return true;
    }

    /**
     * Escape is already handled by keyPressed through finish, so the screen is not closed the
     * default way.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    public boolean isPauseScreen() {
        return false;
    }
}
