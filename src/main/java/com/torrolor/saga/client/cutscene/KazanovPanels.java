package com.torrolor.saga.client.cutscene;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.gui.AosoTitleScreen;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Paneles pintados del prólogo de Kazanov: la Tierra, el viaje por el espacio y la
 * llegada a Neptuno.
 */
final class KazanovPanels {

    private static Identifier tex(String name) {
        return Aoso.id("textures/gui/kazanov/" + name + ".png");
    }

    private static final Identifier SKY = tex("sky");
    private static final Identifier MOUNTAINS = tex("mountains");
    private static final Identifier RIDGE = tex("ridge");
    private static final Identifier SPACE = tex("space");
    private static final Identifier NEPTUNE = tex("neptune");
    private static final Identifier KRICKLES = tex("krickles");
    private static final Identifier GIANT = tex("p5");
    private static final Identifier EARTH = tex("earth");

    private static final Identifier GLOW = Aoso.id("textures/gui/title/glow.png");
    private static final Identifier DOT = Aoso.id("textures/gui/title/dot.png");

    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLUE = {0.42f, 0.68f, 1f};
    private static final float[] CORE = {0.9f, 0.96f, 1f};

    // Punto de la mano sobre la capa de la cresta, en coordenadas normalizadas.
    private static final float HAND_X = 0.3325f;
    private static final float HAND_Y = 0.2778f;
    private static final float STAR_X = 0.78f;  // estrella, sobre la capa del cielo
    private static final float STAR_Y = 0.16f;
    // Tamaño de plano de los paneles.
    private static final float PW = 1600f;
    private static final float PH = 900f;

    private KazanovPanels() {
    }

    private static float smooth(float x) {
        float k = Mth.clamp(x, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Caja que cubre la pantalla con un plano 1600x900, con escala extra, centrada en
     * la fracción ({@code cx}, {@code cy}) de la pantalla. Devuelve centro y tamaño.
     */
    private static float[] cover(int w, int h, float extra, float cx, float cy) {
        // Takes the larger ratio so the plan covers both axes and crops the other. At 1280x1024
        // the ratios are 0.8 and 1.138, so the height fits and the width overflows. The extra
        // factor adds margin for drift.
        float scale = Math.max(w / PW, h / PH) * extra;
        return new float[] {w * cx, h * cy, PW * scale, PH * scale};
    }

    /**
     * Punto NORMALIZADO de la caja (0,0 = esquina de la imagen) en coordenadas de
     * pantalla.
     */
    private static float[] at(float[] caja, float u, float v) {
        // u = v = 0.5 is the box centre. Offsets scale with the drawn size, so a point stays on
        // the same spot of the image as the layer zooms and drifts.
        float rx = (u - 0.5f) * caja[2];
        float ry = (v - 0.5f) * caja[3];
        return new float[] {caja[0] + rx, caja[1] + ry};
    }

    /**
     * Panel de la Tierra: el paisaje en capas, una luz que nace en la mano y viaja con
     * su rastro hasta la estrella del cielo.
     */
    static void earth(GuiGraphics g, float t, float clock, int w, int h) {
        g.fill(0, 0, w, h, 0xFF020208);
        // Flushes the batched backdrop fill so it is drawn before the quads that go on top.
        g.flush();
        // Assumes t runs 0 to 1: fades in over the first 12% and out over the last 10%. At t =
        // 0.06 this is 0.5.
        float life = smooth(t / 0.12f) * (1f - smooth((t - 0.90f) / 0.10f));

        // Las capas se acercan poco a poco, cada una con su propio desplazamiento.
        float zoom = 1f + 0.07f * t;
        float[] sky = cover(w, h, zoom * 1.02f, 0.5f, 0.5f + 0.01f * t);
        AosoTitleScreen.quad(g, SKY, sky[0], sky[1], sky[2], sky[3], 0f, WHITE, life, false);

        float[] mountains = cover(w, h, zoom * 1.04f, 0.5f, 0.5f - 0.005f * t);
        AosoTitleScreen.quad(g, MOUNTAINS, mountains[0], mountains[1], mountains[2], mountains[3], 0f, WHITE, life, false);

        float[] ridge = cover(w, h, zoom * 1.08f, 0.5f + 0.02f * t, 0.5f - 0.01f * t);
        AosoTitleScreen.quad(g, RIDGE, ridge[0], ridge[1], ridge[2], ridge[3], 0f, WHITE, life, false);

        // La luz nace en la mano (capa de la cresta); la estrella está en el cielo.
        float[] sun = at(ridge, HAND_X, HAND_Y);
        float[] moon = at(sky, STAR_X, STAR_Y);
        // Ridge height against the 900 plan. Sizes below are in plan pixels and scale with the
        // drawn ridge.
        float px = ridge[3] / PH;

        // La luz de la mano se enciende y titila suave.
        float orb = smooth((t - 0.10f) / 0.45f);
        float glim = 0.85f + 0.15f * Mth.sin(clock * 9f);
        AosoTitleScreen.quad(g, GLOW, sun[0], sun[1], 260f * px * orb * glim, 260f * px * orb * glim, 0f, BLUE, 0.55f * life * orb, true);
        AosoTitleScreen.quad(g, GLOW, sun[0], sun[1], 90f * px * orb, 90f * px * orb, 0f, CORE, 0.80f * life * orb, true);
        AosoTitleScreen.quad(g, DOT, sun[0], sun[1], 26f * px * orb, 26f * px * orb, 0f, CORE, life * orb, true);

        // La luz viaja de la mano a la estrella dejando un rastro.
        float split = smooth((t - 0.55f) / 0.25f);
        // Zero until t passes 0.55, so before that only the light in the hand is drawn.
        if (split > 0f) {
            float dx = moon[0] - sun[0];
            float dy = moon[1] - sun[1];
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            float ang = (float) Math.atan2(dy, dx);
            // The head sits at fraction split of the way to the star. The trail is centred halfway
            // to the head and is dist * split long, so it spans from the hand to the head.
            float sx = sun[0] + dx * split, sy = sun[1] + dy * split;
            float trail = dist * split;
            // Rastro largo y estrecho, con núcleo blanco, solo donde ya se recorrió.
            AosoTitleScreen.quad(g, GLOW, sun[0] + dx * split * 0.5f, sun[1] + dy * split * 0.5f, trail * 1.10f, 26f * px, ang, BLUE, 0.70f * life, true);
            AosoTitleScreen.quad(g, GLOW, sun[0] + dx * split * 0.5f, sun[1] + dy * split * 0.5f, trail * 1.05f, 8f * px, ang, CORE, 0.90f * life, true);
            AosoTitleScreen.quad(g, GLOW, sx, sy, 120f * px, 120f * px, 0f, BLUE, 0.80f * life, true);
            AosoTitleScreen.quad(g, DOT, sx, sy, 30f * px, 30f * px, 0f, CORE, life, true);

            // La estrella se ilumina al terminar el viaje.
            float lit = smooth((t - 0.80f) / 0.10f);
            AosoTitleScreen.quad(g, GLOW, moon[0], moon[1], 200f * px * lit, 200f * px * lit, 0f, BLUE, 0.70f * lit * life, true);
        }
    }

    /**
     * Panel del espacio: el fondo se desplaza cada vez más rápido, pasan estelas y
     * planetas, y un cometa azul cruza el centro.
     */
    static void space(GuiGraphics g, float t, float clock, int w, int h) {
        g.fill(0, 0, w, h, 0xFF010106);
        g.flush();
        float life = smooth(t / 0.10f) * (1f - smooth((t - 0.92f) / 0.08f));

        float scale = Math.max(w / 2400f, h / 900f) * 1.10f;
        float tile = 2400f * scale;
        // El fondo arranca despacio y acelera hacia la izquierda.
        float drift = t * t * 0.80f + t * 0.40f;
        // At t = 1 the raw drift is 1.2, which moves the layer 0.54 tile to the left.
        drift = -drift * tile * 0.45f;
        // Tres copias seguidas para que el desplazamiento nunca deje huecos.
        for (int i = -1; i <= 1; i++) {
            // Java's % keeps the sign of drift, so the offset stays in (-tile, 0]. Since tile is
            // at least 1.1 screen widths, the copies at -1, 0 and +1 tiles always cover the
            // screen.
            AosoTitleScreen.quad(g, SPACE, w * 0.5f + tile * 0.25f + drift % tile + i * tile, h * 0.5f, tile, 900f * scale, 0f, WHITE, life, false);
        }

        // Estelas de luz que cruzan la pantalla de derecha a izquierda.
        for (int i = 0; i < 26; i++) {
            // Multiples of the golden ratio mod 1 spread the 26 streaks over the height without
            // two landing on the same row.
            float y = h * ((i * 0.6180339f) % 1f);
            // The mod 1.4 wraps x from 1.2w down to -0.2w, so streaks enter and leave off screen.
            // i % 5 gives five speeds.
            float x = w * (1.2f - (clock * (1.2f + i % 5 * 0.3f) + i * 0.37f) % 1.4f);
            float len = w * (0.08f + 0.06f * (i % 3));
            AosoTitleScreen.quad(g, GLOW, x, y, len * (0.5f + t), 2f, 0f, BLUE, 0.22f * life * (0.4f + t), true);
        }

        // Los planetas pasan hacia la izquierda, cada uno a su ritmo.
        float k = h / PH;
        // Each planet starts at a different x and moves at its own rate. Krickles starts off
        // screen at 1.35w and reaches the centre near t = 0.45.
        planet(g, EARTH, w * (0.18f - 1.4f * t), h * 0.62f, 520f * k * (1f - 0.4f * t), life);
        planet(g, KRICKLES, w * (1.35f - 1.9f * t), h * 0.30f, 300f * k, life);
        planet(g, GIANT, w * (1.9f - 2.2f * t), h * 0.72f, 460f * k, life);

        // El cometa: cola de resplandores hacia la izquierda y cabeza que titila.
        float cx = w * (0.42f + 0.06f * Mth.sin(clock * 1.7f));
        float cy = h * (0.48f + 0.03f * Mth.sin(clock * 2.3f));
        for (int i = 0; i < 6; i++) {
            float u = i / 5f;
            AosoTitleScreen.quad(g, GLOW, cx - w * 0.16f * (1f + u), cy, w * (0.32f + 0.25f * u), 34f * k * (1f - 0.6f * u), 0f, BLUE, 0.35f * life * (1f - u * 0.7f), true);
        }
        AosoTitleScreen.quad(g, GLOW, cx - w * 0.12f, cy, w * 0.3f, 10f * k, 0f, CORE, 0.8f * life, true);
        float flick = 0.85f + 0.15f * Mth.sin(clock * 23f);
        AosoTitleScreen.quad(g, GLOW, cx, cy, 220f * k * flick, 220f * k * flick, 0f, BLUE, 0.75f * life, true);
        AosoTitleScreen.quad(g, GLOW, cx, cy, 70f * k, 70f * k, 0f, CORE, life, true);
    }

    private static void planet(GuiGraphics g, Identifier texture, float cx, float cy, float size, float a) {
        // Halo azul tenue detrás del planeta.
        AosoTitleScreen.quad(g, GLOW, cx, cy, size * 1.5f, size * 1.5f, 0f, BLUE, 0.12f * a, true);
        AosoTitleScreen.quad(g, texture, cx, cy, size, size, 0f, WHITE, a, false);
    }

    /**
     * Panel de Neptuno: el planeta crece y baja, la luz cae hacia su superficie y al
     * final todo se funde a blanco.
     */
    static void neptune(GuiGraphics g, float t, float clock, int w, int h) {
        g.fill(0, 0, w, h, 0xFF010106);
        g.flush();
        // Only fades in; the panel ends in the white fill instead of fading out.
        float life = smooth(t / 0.15f);

        float scale = Math.max(w / 2400f, h / 900f) * 1.10f;
        AosoTitleScreen.quad(g, SPACE, w * 0.5f, h * 0.5f, 2400f * scale, 900f * scale, 0f, WHITE, life, false);

        // Neptuno crece y baja hacia el borde inferior.
        float gro = h / PH;
        // 5.5 to the power of the eased t grows the radius from 260 to 1430 plan pixels.
        float rad = 260f * gro * (float) Math.pow(5.5, smooth(t));
        float cx = w * 0.56f;
        float cy = h * (0.50f + 0.25f * smooth(t));
        AosoTitleScreen.quad(g, GLOW, cx, cy, rad * 1.40f, rad * 1.40f, 0f, BLUE, 0.25f * life, true);
        AosoTitleScreen.quad(g, NEPTUNE, cx, cy, rad, rad, 0f, WHITE, life, false);
        // La luz viaja desde arriba a la izquierda hasta la superficie del planeta.
        float sfall = smooth(t / 0.90f);
        float sx = Mth.lerp(sfall, w * 0.15f, cx);
        float sy = Mth.lerp(sfall, h * 0.20f, cy - rad * 0.18f);
        // Fixed direction from the start point to the planet centre. The streak is drawn half its
        // length behind the head along this angle.
        float sang = (float) Math.atan2(cy - h * 0.20f, cx - w * 0.15f);
        float slen = w * 0.35f;
        AosoTitleScreen.quad(g, GLOW, sx - Mth.cos(sang) * slen * 0.5f, sy - Mth.sin(sang) * slen * 0.5f, slen, 30f * gro, sang, BLUE, 0.60f * life, true);
        AosoTitleScreen.quad(g, GLOW, sx, sy, 160f * gro, 160f * gro, 0f, BLUE, 0.80f * life, true);
        AosoTitleScreen.quad(g, GLOW, sx, sy, 50f * gro, 50f * gro, 0f, CORE, life, true);
        // Fundido final a blanco.
        float hold = smooth((t - 0.82f) / 0.18f);
        if (hold > 0f) {
            // Alpha goes in the top byte; at hold = 1 the colour is 0xFFE8F2FF. hold never exceeds
            // 1, so the value fits in the byte.
            g.fill(0, 0, w, h, ((int) (hold * 255f) << 24) | 0xe8f2ff);
        }
    }
}
