package com.torrolor.saga.client.gui;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Screen;
import com.torrolor.saga.registry.AosoSounds;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.gui.modlist.ModListScreen;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The title. A night sky with a gold seal (rings, turning orbits and a hub star)
 * beside the AOSO wordmark, a tagline over a gold rule, and the gold menu below
 * it. It keeps the actions of the game's own title screen.
 *
 * Tagline, quote and menu labels are drawn from per-language textures
 * (name_en / name_ar); any other language draws the menu labels as text.
 */
public final class AosoTitleScreen extends Screen {

    // Title textures; all are drawn tinted at draw time.
    private static Identifier tex(String n) {
        return Aoso.id("textures/gui/title/" + n + ".png");
    }

    private static final Identifier WORDMARK = tex("wordmark"); // AOSO wordmark
    private static final Identifier RING     = tex("ring");     // seal ring
    private static final Identifier ORBIT    = tex("orbit");    // ring of motes
    private static final Identifier STAR     = tex("star");     // hub star
    private static final Identifier GLOW     = tex("glow");     // soft pool / additive light
    private static final Identifier DOT      = tex("dot");

    // The wordmark asset's width / height.
    private static final float WORD_ASPECT = 2048f / 560f;      // ≈ 3.657
    // The gold-label assets' width / height.
    private static final float LABEL_ASPECT = 2048f / 224f;     // ≈ 9.143

    private static final float[] INK      = { 0.023529412f, 0.019607844f, 0.03529412f };
    private static final float[] PAPER    = { 0.9372549f, 0.9137255f, 0.8627451f };
    private static final float[] GOLD     = { 0.8509804f, 0.6431373f, 0.25490198f };
    private static final float[] GOLD_DIM = { 0.56078434f, 0.42745098f, 0.17254902f };
    private static final float[] VIOLET   = { 0.56078434f, 0.47843137f, 0.9098039f };

    /** Looping title music, played outside a world while this screen or an AOSO menu
     *  is showing. */
    private static final Music MUSIC = new Music(AosoSounds.MUSIC_TITLE, 20, 600, true);

    /**
     * Whether the title has already been shown this launch. The first visit plays
     * the opening at full pace; every later visit in the same session plays it at
     * a quarter of the time. Never saved: a fresh launch always gets the full one.
     */
    private static boolean shownOnce;

    /** Pace scale for {@link #in}: 1 for the full opening, 0.25 for the quick return. */
    private final float pace;

    public AosoTitleScreen() {
        super(Component.translatable("narrator.screen.title"));
        // The pace is fixed before the flag flips, so only the first construction this launch gets
        // 1. Building the screen counts as a visit even if it is never shown, and the intro path
        // builds it before the intro runs.
        this.pace = shownOnce ? 0.25f : 1f;
        shownOnce = true;
    }

    /**
     * Replaces the game's own title screen with this one (entered through the
     * intro when {@link AosoIntro#once()} says so), and keeps the title music on
     * this screen and on AOSO menus outside a world.
     */
    public static void register() {
        AosoMenus.register();
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening ev) -> {
            // A null new screen means no screen is opening, so there is nothing to replace.
            if (ev.getNewScreen() == null) return;
            // This is an exact class match, not instanceof, so subclasses of TitleScreen are
            // opened unchanged.
            if (ev.getNewScreen().getClass() == TitleScreen.class) {
                ev.setNewScreen(AosoIntro.once() ? new AosoIntro(new AosoTitleScreen())
                                                 : new AosoTitleScreen());
            }
        });
        // Outside a world the title and AOSO menus (but not the credits) keep the title music.
        NeoForge.EVENT_BUS.addListener(
                (SelectMusicEvent ev) -> {
            var mc = Minecraft.getInstance();
            // Inside a world, the music choice is left alone.
            if (mc.level != null) return;
            if (mc.gui.screen() instanceof AosoTitleScreen
                    || (AosoMenus.on() && mc.gui.screen() != null
                        && !(mc.gui.screen() instanceof WinScreen))) {
                ev.setMusic(MUSIC);
            }
        });
    }

    /** The language the title textures are drawn in: "ar" or "en" from the selected
     *  language, or null for any other language (labels are then drawn as text). */
    static String tongue() {
        // This is a prefix match, so every "en…" or "ar…" locale shares one texture set.
        String lang = Minecraft.getInstance().getLanguageManager()
                .getSelected().toLowerCase(Locale.ROOT);
        if (lang.startsWith("ar")) return "ar";
        if (lang.startsWith("en")) return "en";
        return null;
    }

    private static boolean vanillaReady;

    /**
     * Once per launch, queue on the main thread the creation and init() of the
     * game's own title screen, which is then discarded, and let Iris finish
     * loading if it has not yet seen a dimension.
     */
    static void readyVanillaTitle() {
        // The flag is set before the task is queued, so re-inits and resizes queue it only once. A
        // failed attempt is never retried.
        if (vanillaReady) return;
        vanillaReady = true;
        var mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                new TitleScreen(false)
                        .init(mc.getWindow().getGuiScaledWidth(),
                              mc.getWindow().getGuiScaledHeight());
            } catch (Throwable t) {
                LogUtils.getLogger()
                        .warn("AOSO title: the game's own title could not be set up ({})", t.toString());
            }
            // If Iris has no last dimension yet, call its loading-complete hook.
            try {
                Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
                Field last = iris.getDeclaredField("lastDimension");
                last.setAccessible(true);
                // The hook runs only while the static lastDimension is still null. A missing Iris
                // class is silent, and any other reflection failure is only logged.
                if (last.get(null) == null) {
                    iris.getMethod("onLoadingComplete").invoke(null);
                }
            } catch (ClassNotFoundException ignored) {
                // Iris is not installed — nothing to do.
            } catch (Throwable t) {
                LogUtils.getLogger()
                        .warn("AOSO title: Iris not readied ({})", t.toString());
            }
        });
    }

    private final List<Item> items = new ArrayList<>();
    private String version = "";

    @Override
    protected void init() {
        readyVanillaTitle();

        // init runs again on every resize, so the list is rebuilt from scratch rather than
        // appended to.
        items.clear();
        version = ModList.get().getModContainerById("aoso")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("");

        Layout L = layout();
        final float labelH = L.labelH;
        // The row height is 90% of the step, with a 12 px floor, so neighbouring items do not
        // overlap.
        int h = (int) Math.max(12, L.step * 0.9f);

        // keys, full and act are parallel by index, and the order is the on-screen order. A key
        // also names its label texture (lang_key) and its labels.json entry.
        String[]    keys = { "singleplayer", "multiplayer", "mods", "options", "quit" };
        Component[] full = {
            Component.translatable("menu.singleplayer"),
            Component.translatable("menu.multiplayer"),
            Component.translatable("fml.menu.mods"),
            Component.translatable("menu.options"),
            Component.translatable("menu.quit"),
        };

        Runnable[] act = {
            () -> minecraft.gui.setScreen(new SelectWorldScreen(this)),
            () -> minecraft.gui.setScreen(minecraft.options.skipMultiplayerWarning
                ? new JoinMultiplayerScreen(this)
                : new SafetyScreen(this)),
            () -> minecraft.gui.setScreen(ModListScreen.create(this)),
            () -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options)),
            () -> minecraft.stop(),
        };

        for (int i = 0; i < keys.length; i++) {
            float cy = L.menuY + i * L.step;
            // The ink width gets 1.2 label heights of padding on each side, so the hit box is
            // wider than the visible label.
            int w = (int) (labelWidth(keys[i], full[i], labelH) + labelH * 2.4f);
            final int fi = i;
            Item item = new Item(this, fi, keys[fi], full[fi], act[fi],
                    (int) (L.colX - w / 2f), (int) (cy - h / 2f), w, h);
            items.add(item);
            addRenderableWidget(item);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape does not close the title.
        return false; // nothing above the title to return to
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ── layout ──────────────────────────────────────────────────────────

    /** Emblem position/scale in screen px: right of centre on a wide screen,
     *  centred, larger and faint on a narrow one. Returns {cx, cy, radius, alpha}. */
    static float[] emblemAt(float w, float h) {
        // The 1.45 aspect threshold must match the one in layout(), or the seal and the menu
        // column disagree about narrow mode.
        boolean narrow = w < h * 1.45f;
        float side = h * 0.36f;
        if (narrow) return new float[] { w * 0.5f, h * 0.42f, side * 1.05f, 0.28f };
        return new float[] { w * 0.71f, h * 0.47f, side, 1f };
    }

    /** Pixel positions for the current size: {colX, wordY, wordW, tagY, ruleY,
     *  menuY, step, labelH, ...}. */
    private record Layout(boolean narrow, float colX, float wordY, float wordW, float tagY,
                          float ruleY, float menuY, float step, float labelH,
                          float emX, float emY, float emR, float emA) {}

    private Layout layout() {
        float w = width, h = height;
        boolean narrow = w < h * 1.45f;
        float colX = narrow ? w * 0.5f : w * 0.30f;
        float wordW = Math.min(narrow ? w * 0.62f : w * 0.38f, h * 1.05f);
        float wordH = wordW / WORD_ASPECT;
        float wordY = h * 0.13f + wordH * 0.5f;
        float tagY = wordY + wordH * 0.5f + h * 0.035f;
        float ruleY = tagY + h * 0.052f;
        // Vertical budget: the wordmark owns the top and the footer the bottom, so
        // the menu must fit in between; on a short window clamp the step down to fit.
        float menuY = ruleY + h * 0.085f;
        float step = Math.max(16f, h * 0.072f);
        float labelH = Math.max(11f, h * 0.056f);
        float bottom = h * 0.86f; // stop the menu short of the bottom quote
        // Five rows put the last centre at menuY + 4·step. At 854×480 the menu starts at about
        // 233.7 with step 34.56, so it ends at about 371.9, under bottom 412.8, and no clamp is
        // needed. At 854×240 it would end near 210.5, past 206.4, so step drops to about 16.26 and
        // labelH to about 13.33.
        if (menuY + step * 4f > bottom) {
            step = Math.max(14f, (bottom - menuY) / 4f);
            labelH = Math.min(labelH, step * 0.82f);
        }
        float[] em = emblemAt(w, h);
        return new Layout(narrow, colX, wordY, wordW, tagY, ruleY, menuY, step, labelH,
                em[0], em[1], em[2], em[3]);
    }

    // ── timing (seconds) ────────────────────────────────────────────────

    /** Eased progress of `t` through [a, b]. Scaled by `pace`, so the quick return
     *  shortens every stage of the opening proportionally. */
    private float in(float t, float a, float b) {
        // Both the start and the length of a stage are scaled by pace. At 0.25, the 0.6–2.2 s
        // wordmark stage runs from 0.15 s to 0.55 s. The 0.05 floor keeps a zero-length stage from
        // dividing by zero, and the result is smoothstep 3u² − 2u³.
        float u = Mth.clamp((t - a * pace) / Math.max(0.05f, (b - a) * pace), 0f, 1f);
        return u * u * (3 - 2 * u);
    }

    float seconds() { return (Util.getMillis() - opened) / 1000f; }
    /**
     * The clock starts when this object is constructed, not on the first frame. When the screen is
     * wrapped in AosoIntro, opening time is already passing while the intro plays.
     */
    private final long opened = Util.getMillis();

    // ── background: the night, then the title fades in ────────────────

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        float t = seconds();
        float w = width, h = height;
        Layout L = layout();
        // These offsets run about −0.5 to 0.5 from the screen centre. The seal shifts against the
        // mouse by up to 5 px across and 3.5 px down, and its glow by slightly less.
        float mx = (mouseX - w * 0.5f) / w;
        float my = (mouseY - h * 0.5f) / h;

        float sky = in(t, 0f, 2.2f);

        // ── the night sky, then the seal on it ──
        float emA = L.emA;
        AosoSky.night(g, w, h, mouseX, mouseY, sky);

        // Dim gold glow pooling under the seal.
        quad(g, GLOW, L.emX - mx * 8f, L.emY - my * 6f, L.emR * 2.4f, L.emR * 2.4f, 0f,
                GOLD, 0.080f * sky * emA, true);

        // ── the seal ──────────────────────────────────────────────────
        float emb = in(t, 0.30f, 2.4f) * emA;
        // emb stays 0 until 0.30 s (scaled by pace), and the whole seal is skipped until then.
        if (emb > 0) {
            float cx = L.emX - mx * 10f,
                  cy = L.emY - my * 7f,
                  R = L.emR;
            float draw = in(t, 0.30f, 2.0f);
            // The ring, growing slightly as it fades in, and a faint outer ring.
            quad(g, RING, cx, cy, R * 2f * (0.96f + 0.04f * draw), R * 2f * (0.96f + 0.04f * draw), 0, GOLD_DIM, 0.85f * emb, false);
            quad(g, RING, cx, cy, R * 2.36f, R * 2.36f, 0, GOLD_DIM, 0.22f * emb, false);
            // Two slow-turning orbits of motes, counter-spun for depth.
            float spin = AosoSky.time() * 0.035f;
            quad(g, ORBIT, cx, cy, R * 1.6f, R * 1.6f, spin, GOLD_DIM, 0.75f * emb, false);
            quad(g, ORBIT, cx, cy, R * 1.12f, R * 1.12f, -spin * 1.6f, GOLD_DIM, 0.35f * emb, false);
            // A single bright pip circling the rim.
            float ang = AosoSky.time() * 0.21f;
            // The pip circles at 0.8 × 0.94 ≈ 0.752 of the ring radius.
            float px = cx + Mth.cos(ang) * R * 0.8f * 0.94f;
            float py = cy + Mth.sin(ang) * R * 0.8f * 0.94f;
            quad(g, GLOW, px, py, R * 0.22f, R * 0.22f, 0, GOLD, 0.55f * emb, true);
            quad(g, DOT, px, py, R * 0.06f, R * 0.06f, 0, PAPER, 0.95f * emb, true);
            // The hub glow pulses.
            float pulse = 0.5f + 0.5f * Mth.sin(t * 1.3f);
            quad(g, GLOW, cx, cy, R * (0.95f + 0.12f * pulse), R * (0.95f + 0.12f * pulse), 0, GOLD,
                    (0.22f + 0.12f * pulse) * emb, true);
            // The star swells slightly as it arrives.
            float starA = in(t, 0.8f, 2.2f);
            float star = R * 0.62f * (0.92f + 0.08f * starA);
            quad(g, STAR, cx, cy, star, star, 0, new float[]{ 1f, 1f, 1f }, emb, false);
        }

        // A dark floor over the bottom of the screen, under the quote and footer.
        g.fillGradient(0, (int) (h * 0.78f), width, height, 0x00060509, 0xC0060509);
        // Flush: everything under the wordmark is drawn; the wordmark and text go above it.
        g.flush();

        // ── the wordmark: fades in while rising slightly into place ─
        float word = in(t, 0.6f, 2.2f);
        float wordH = L.wordW / WORD_ASPECT;
        // The wordmark starts 2% of the height below its place and reaches it as word reaches 1.
        float unfold = (1f - word) * h * 0.02f;
        quad(g, WORDMARK, L.colX, L.wordY + unfold, L.wordW, wordH, 0f, new float[]{ 1f, 1f, 1f }, word, false);

        // Tagline and quote strips are language-specific; Arabic is drawn a little larger.
        String lang = tongue();
        float tw = in(t, 1.2f, 2.6f);
        if (lang != null) {
            float th2 = Math.max(7f, h * 0.040f) * (lang.equals("ar") ? 1.15f : 1f);
            quad(g, tex(lang + "_tagline"), L.colX, L.tagY, th2 * (2048f / (lang.equals("ar") ? 120f : 104f)), th2, 0f,
                    PAPER, 0.62f * tw, false);
        }

        // A small gold rule under the tagline.
        float rw = in(t, 1.4f, 2.8f);
        quad(g, GLOW, L.colX, L.ruleY, L.wordW * 0.75f * rw, 2.2f, 0f, GOLD, 0.80f * rw, false);
        diamond(g, L.colX, L.ruleY, 2.4f, GOLD, rw);

        // ── the quote at the bottom ─────────────────────────────────────
        float qt = in(t, 2.0f, 3.4f);
        if (lang != null) {
            float qh = Math.max(7f, h * 0.043f) * (lang.equals("ar") ? 1.1f : 1f);
            quad(g, tex(lang + "_quote"), w * 0.5f, h - h * 0.085f, qh * (2048f / (lang.equals("ar") ? 110f : 96f)), qh, 0f,
                    PAPER, 0.50f * qt, false);
        }

        // Reset state for the screen's children (widgets render after background).
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
    }

    // ── chrome: version stamp + copyright ──
    //
    // Rendered last, above the background and the widgets.

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        float t = seconds();
        float a = in(t, 2.4f, 3.6f);
        // Alpha peaks at 0.38 × 255 ≈ 96.
        int col = ((int) (a * 0.38f * 255) << 24) | 0xefe9dc;
        if (a > 0.02f) {
            // The game's copyright line shares the bottom corners with the version
            // stamp, drawn at a small scale so it stays secondary to the art.
            float f = 0.6f;
            var pose = g.pose();
            pose.pushPose();
            pose.scale(f, f, 1f);
            // In the 0.6 pose, dividing by f maps screen pixels back to pose units. At height 480
            // this gives 785, which lands near screen y 471.
            int tiny = (int) ((height - 4) / f - 8);
            g.drawString(font, "AOSO " + version + " \u00b7 NeoForge", (int) (4 / f), tiny, col, false);
            String cp = "Copyright Mojang AB. Do not distribute!";
            // The text's right edge ends 4 screen px from the right border.
            g.drawString(font, cp, (int) ((width - 4) / f - font.width(cp)), tiny, col, false);
            pose.popPose();
        }
        // The arrival veil: black on the first frame, fading out over about a second.
        float dawn = 1f - in(t, 0.0f, 1.1f);
        // At t = 0 the veil is fully opaque. It uses the same dark colour as the floor gradient.
        if (dawn > 0) g.fill(0, 0, width, height, ((int) (dawn * 255) << 24) | 0x060509);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Drawn at 0.6 scale, so hit-test the scaled footer (the bottom-right copyright).
        if (my > height - 10 && mx > width - font.width("Copyright Mojang AB. Do not distribute!") * 0.6f - 6) {
            minecraft.gui.setScreen(new CreditsAndAttributionScreen(this));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    // ── gold menu labels (textures when present, else themed text) ──────

    private static final float FOOT = 0.60f;

    /**
     * Fraction of each label texture's width that its ink fills, read once from
     * labels.json; labels without an entry count as 0.5.
     */
    private static Map<String, Float> widths;

    static float filled(String key) {
        // The widths are loaded once per launch. On a failed read the map stays empty but
        // non-null, so the read is not retried and every label counts as 0.5.
        if (widths == null) {
            widths = new HashMap<>();
            try (Reader r = Minecraft.getInstance().getResourceManager()
                    .openAsReader(Aoso.id("textures/gui/title/labels.json"))) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // A non-numeric value throws and ends the loop. Entries read before it stay, and
                // everything after falls back to 0.5.
                for (String k : o.keySet()) widths.put(k, o.get(k).getAsFloat());
            } catch (Exception e) {
                LogUtils.getLogger().warn("AOSO title: no label widths ({})", e.toString());
            }
        }
        return widths.getOrDefault(key, 0.5f);
    }

    /** Width of a gold label: the inked part of its texture, or the text width
     *  in the title font when no texture language applies. */
    static float labelWidth(String key, Component c, float labelH) {
        String lang = tongue();
        if (lang == null) return AosoFonts.title().width(c) + 8;
        // The 1.18 must match the factor used when the Arabic label is drawn, or the item box and
        // the hover marks drift from the ink.
        float h = lang.equals("ar") ? labelH * 1.18f : labelH; // same size the label is drawn at
        // For example, labelH 26.88 with fill 0.5 gives 0.5 × 26.88 × 9.143 ≈ 122.9 px.
        return filled(lang + "_" + key) * h * LABEL_ASPECT;
    }

    static final class Item extends AbstractButton {
        private final AosoTitleScreen s;
        private final int index;
        private final String key;
        private final Runnable act;
        private float hover;

        Item(AosoTitleScreen s, int index, String key, Component full, Runnable act, int x, int y, int w, int h) {
            super(x, y, w, h, full);
            this.s = s;
            this.index = index;
            this.key = key;
            this.act = act;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            act.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
            renderWidget(GuiGraphics.of(g), mx, my, pt);
        }

        private void renderWidget(GuiGraphics g, int mouseX, int mouseY, float pt) {
            float t = s.seconds();
            // Each row fades in a little after the one above it.
            float fade = s.in(t, 1.5f + 0.13f * index, 2.3f + 0.13f * index);
            // Smoothstep reaches 0.6 at about 56% of the row's stage, so a row cannot be clicked
            // or hovered while it is still faint.
            active = fade > 0.6f;       // click only once visible
            // Hover eases in and out.
            float wantHover = isHoveredOrFocused() && active ? 1f : 0f;
            // The hover value closes a quarter of the remaining gap each rendered frame, so how
            // fast it eases depends on the frame rate.
            hover += (wantHover - hover) * 0.25f;
            float h = hover;

            // The row also sinks 4 px while it fades in and rises as fade reaches 1.
            float cx = getX() + getWidth() / 2f, cy = getY() + getHeight() / 2f + (1f - fade) * 4f;
            float glyph = s.layout().labelH;

            String lang = tongue();
            // The boosted gold stays within 0..1: about 0.953, 0.720 and 0.268.
            float[] col = { Mth.lerp(h, PAPER[0], GOLD[0] * 1.12f), Mth.lerp(h, PAPER[1], GOLD[1] * 1.12f), Mth.lerp(h, PAPER[2], GOLD[2] * 1.05f) };
            float a = fade * (0.72f + 0.28f * h);

            // No plate and no frame: on hover a pool of light warms the ground instead.
            if (h > 0.01f)
                quad(g, GLOW, cx, cy, glyph * 9f, glyph * 2.2f, 0, GOLD, 0.12f * h * fade, true);

            if (lang != null) {
                // Arabic labels are drawn a touch larger than the Latin ones.
                float gh = lang.equals("ar") ? glyph * 1.18f : glyph;
                quad(g, tex(lang + "_" + key), cx, cy, gh * LABEL_ASPECT, gh, 0f, col, a, false);
            } else {
                // Other languages: the translated text in the title font, centred on the item.
                int rgb = ((int) (a * 255) << 24) | ((int) (col[0] * 255) << 16)
                        | ((int) (col[1] * 255) << 8) | (int) (col[2] * 255);
                g.drawCenteredString(AosoFonts.title(), getMessage(), (int) cx, (int) (cy - 4), rgb);
                g.flush();
            }

            // The hover mark: two diamonds closing in beside the label, with a glowing underline.
            if (h > 0.01f) {
                float lw = labelWidth(key, getMessage(), glyph);
                // When hover is full, the diamonds sit 0.55 glyph heights outside the ink. As
                // hover falls they spread to 1.05.
                float inset = lw * 0.5f + glyph * (0.55f + 0.50f * (1f - h)), mark = 1.8f;
                diamond(g, cx - inset, cy, mark, GOLD, h * fade);
                diamond(g, cx + inset, cy, mark, GOLD, h * fade);
                quad(g, GLOW, cx, cy + glyph * 0.62f, lw * 1.25f * h, 1.6f, 0f, GOLD, 0.90f * h * fade, false);
            }

            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }
    }

    /** Draw a tinted texture centred at (x,y), size w*h, with optional rotation. */
    public static void quad(GuiGraphics g, Identifier tex, float x, float y, float w, float h,
                            float rot, float[] tint, float a, boolean additive) {
        // Near-invisible or empty quads are skipped before any pose or blend state is touched.
        if (a <= 0.003f || w <= 0 || h <= 0) return;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        if (rot != 0) pose.rotate(Axis.ZP.rotation(rot));
        // The texture is blitted as a 1024-unit tile centred on the origin, so w/1024 maps it to w
        // pixels.
        pose.scale(w / 1024f, h / 1024f, 1f);
        RenderSystem.enableBlend();
        // Additive mode adds source × alpha onto the destination and only ever brightens. Quads
        // drawn without it reset to the default blend.
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(tint[0], tint[1], tint[2], Math.min(1f, a));
        // The whole texture on one 1024 tile, scaled to w*h by the pose.
        g.blit(tex, -512, -512, 1024, 1024, 0f, 0f, 1, 1, 1, 1);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        pose.popPose();
    }

    /** A small filled diamond (a square turned 45°). */
    static void diamond(GuiGraphics g, float x, float y, float size, float[] tint, float a) {
        if (a <= 0.01f) return;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.rotate(Axis.ZP.rotationDegrees(45));
        // Only the alpha is clamped, so the tint channels must already be within 0..1.
        int col = ((int) (Math.min(1f, a) * 255) << 24)
                | ((int) (tint[0] * 255) << 16) | ((int) (tint[1] * 255) << 8) | (int) (tint[2] * 255);
        // Scaling the −1..1 square by size/√2 and turning it 45° gives a diamond 2 × size from
        // point to point.
        float s = size * 0.7071f;
        pose.scale(s, s, 1f);
        g.fill(-1, -1, 1, 1, col);
        g.flush();
        pose.popPose();
    }

    // ── helpers ─────────────────────────────────────────────────────────

    private static float hash(int x, int y) {
        int n = x * 374761393 + y * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        n ^= n >>> 16;
        return (n & 0xFFFF) / 65535f;
    }

}
