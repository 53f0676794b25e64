package com.torrolor.saga.client.gui;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Snapshot;
import com.torrolor.saga.config.AosoConfig;
import com.torrolor.saga.mixin.LevelLoadingScreenAccessor;
import com.torrolor.saga.mixin.ScreenAccessor;
import com.mojang.logging.LogUtils;

import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Restyles the menus outside a world: a night sky behind them, a
 * loading ring for world loading, and short dissolve and rise
 * transitions between screens.
 */
public final class AosoMenus {

    /** Length of the dissolve between screens. */
    private static final float FADE_MS = 340F;

    /**
     * Static helpers only.
     */
    private AosoMenus() {}

    // The last frame of the screen we just left, captured at the moment
    // of the change.
    private static Snapshot snap;
    /**
     * Negative when no dissolve is running.
     */
    private static long snapAt = -1L;
    /**
     * Negative when no rise is running.
     */
    private static long riseAt = -1L;

    // New screens rise a few pixels into place as they arrive.
    private static final float RISE_MS = 420F;
    /**
     * Rise distance in gui pixels.
     */
    private static final float RISE = 9F;
    /**
     * Set only when renderPre pushed a pose, so renderPost pops exactly once.
     */
    private static boolean pushed;
    /**
     * The current rise offset. sky subtracts it so the sky stays still.
     */
    private static float shift;

    public static boolean on() {
        try {
            return AosoConfig.MENU_STYLE.get();
        } catch (Throwable t) {
            // The config may not be loaded yet; default to on.
            return true;
        }
    }

    /**
     * The restyle applies only while no world is loaded.
     */
    private static boolean menus() {
        return Minecraft.getInstance().level == null && on();
    }

    public static void register() {
        // Lowest priority, so other listeners may cancel or replace the screen first; opening
        // checks isCanceled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                AosoMenus::opening);
        // Highest priority, so the rise is pushed and the loading screen replaced before others
        // draw.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                AosoMenus::renderPre);
        // Lowest priority, so the dissolve is drawn over other post-render output.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                AosoMenus::renderPost);
    }

    private static long worldAt = -1L;
    private static final float WORLD_FADE_MS = 700F;

    public static void registerMod(IEventBus mod) {
        // The dissolve from the last loading frame into the world: the
        // frame is captured when the loading screen closes and faded
        // out over the world in a layer above everything else.
        NeoForge.EVENT_BUS.addListener(AosoMenus::closing);
        mod.addListener((RegisterGuiLayersEvent e) ->
                e.registerAboveAll(Aoso.id("menu_dissolve"),
                        (graphics, dt) -> intoWorld(GuiGraphics.of(graphics))));
    }

    private static void closing(ScreenEvent.Closing e) {
        final Minecraft mc = Minecraft.getInstance();
        // A level exists only once a world is being entered.
        if (!on() || mc.level == null) return;
        // Only the screens shown while entering a world.
        var cur = e.getScreen();
        if (cur instanceof LevelLoadingScreen
                || cur instanceof GenericMessageScreen
                || cur instanceof ProgressScreen) {
            try {
                snapshot();
                // The fade starts only when a frame was actually captured.
                worldAt = snap == null ? -1L : Util.getMillis();
            } catch (Throwable ignored) {
                worldAt = -1L;
            }
            return;
        }
    }

    private static void intoWorld(GuiGraphics g) {
        if (worldAt < 0L || snap == null) return;
        final float p = (Util.getMillis() - worldAt) / WORLD_FADE_MS;
        // The fade stops after 700 ms, or if the world is left.
        if (p >= 1F || Minecraft.getInstance().level == null) {
            worldAt = -1L;
            return;
        }
        // ease(0.5) = 0.875, so the captured frame is at 12.5% opacity halfway through.
        drawSnap(g, g.guiWidth(), g.guiHeight(), 1F - ease(p));
    }

    /**
     * The sky behind a menu: the night, the emblem, a darkened bottom
     * edge. Returns false when the style is off or for the win screen.
     */
    public static boolean sky(Screen scr, GuiGraphics g) {
        if (!on()
                || scr instanceof WinScreen
        ) {
            return false;
        }
        final Minecraft mc = Minecraft.getInstance();
        final float w = scr.width;
        final float h = scr.height;
        // The cursor in gui coordinates, for the parallax.
        final float mx = (float) (mc.mouseHandler.xpos() * w
                / Math.max(1, mc.getWindow().getScreenWidth()));
        final float my = (float) (mc.mouseHandler.ypos() * h
                / Math.max(1, mc.getWindow().getScreenHeight()));
        // Counter the rise so the sky stays in place.
        g.pose().pushPose();
        // Cancels the +shift that renderPre pushed for the rise.
        g.pose().translate(0F, -shift, 0F);
        AosoSky.night(g, w, h, mx, my, 1F);
        // The emblem, faint, with a little parallax.
        final float[] em = AosoTitleScreen.emblemAt(w, h);
        // Parallax is at most ±5 px across and ±3.5 px down.
        AosoSky.emblem(g,
                em[0] - (mx - w * 0.5F) / w * 10F,
                em[1] - (my - h * 0.5F) / h * 7F,
                em[2], 0.2F * em[3]);
        // Darken the bottom of the screen.
        g.fillGradient(0, (int) (h * 0.78F), (int) w + 1, (int) h + 1,
                0x00060509, 0x90060509);
        g.flush();
        g.pose().popPose();
        // Reset the render state for whatever draws next.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.defaultBlendFunc();
        return true;
    }

    /** Menus outside a world skip the vanilla blur. */
    public static boolean skipBlur(Screen scr) {
        return on() && Minecraft.getInstance().level == null;
    }

    /**
     * The world-loading screen: the night sky, the emblem and a ring of
     * dots that fills with the progress.
     */
    private static void loading(GuiGraphics g,
                                LevelLoadingScreen scr,
                                int pct) {
        final Minecraft mc = Minecraft.getInstance();
        final float w = scr.width;
        final float h = scr.height;
        final float t = AosoSky.time();

        // The same night sky as the menus.
        AosoSky.night(
                g, w, h,
                (float) (mc.mouseHandler.xpos() * w / Math.max(1, mc.getWindow().getScreenWidth())),
                (float) (mc.mouseHandler.ypos() * h / Math.max(1, mc.getWindow().getScreenHeight())),
                1F);
        final float cx = w * 0.5F;
        final float cy = h * 0.44F;
        final float r = h * 0.24F;

        // The emblem at the centre.
        AosoSky.emblem(g, cx, cy, r, 0.9F);
        // A softly pulsing gold glow.
        final float pulse = 0.5F + 0.5F * Mth.sin(t * 2.4F);
        AosoTitleScreen.quad(g, AosoSky.GLOW, cx, cy,
                r * (0.9F + 0.15F * pulse), r * (0.9F + 0.15F * pulse),
                0F, AosoSky.GOLD, 0.25F + 0.15F * pulse, true);
        // A star in the middle of the ring.
        AosoTitleScreen.quad(g, Aoso.id("textures/gui/title/star.png"),
                cx, cy, r * 0.6F, r * 0.6F, 0F, new float[]{1, 1, 1}, 1F, false);

        // The progress ring: dots around the rim, the filled share in
        // gold, the rest dim.
        final int n = 72;
        final float pf = Mth.clamp(pct / 100F, 0F, 1F);
        final float rad = r * 1.34F;
        for (int i = 0; i < n; i++) {
            final float frac = (float) i / n;
            // Starts at the top and runs clockwise.
            final float a = -Mth.HALF_PI + frac * Mth.TWO_PI;
            final float dx = cx + Mth.cos(a) * rad;
            final float dy = cy + Mth.sin(a) * rad;
            // With pct 50, dots 0..35 light (36 of 72). pct 0 lights none, 100 lights all.
            final boolean lit = frac < pf;
            AosoTitleScreen.quad(g, AosoSky.DOT, dx, dy,
                    lit ? 4.2F : 2.8F, lit ? 4.2F : 2.8F, 0F,
                    lit ? AosoSky.GOLD : AosoSky.GOLD_DIM,
                    lit ? 1F : 0.5F, true);
        }
        // A brighter marker at the edge of the filled share.
        final float ca = -Mth.HALF_PI + pf * Mth.TWO_PI;
        final float ex = cx + Mth.cos(ca) * rad;
        final float ey = cy + Mth.sin(ca) * rad;
        AosoTitleScreen.quad(g, AosoSky.GLOW, ex, ey, r * 0.35F,
                r * 0.35F, 0F, AosoSky.GOLD, 0.7F, true);
        AosoTitleScreen.quad(g, AosoSky.DOT, ex, ey, 6F, 6F, 0F,
                AosoSky.PAPER, 1F, true);

        // The numbers, under the ring.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.defaultBlendFunc();
        final MutableComponent pctText =
                Component.translatable("loading.progress", Mth.clamp(pct, 0, 100));
        g.drawCenteredString(AosoFonts.text(), pctText,
                (int) cx, (int) (cy + rad + 12F), 0xF2C66D);
        // An animated ellipsis.
        final float dots = (t * 2F) % 4F;
        final String ell = dots < 1F ? "" : dots < 2F ? "." : dots < 3F ? ".." : "...";
        final String st = Component.translatable("aoso.menu.loading").getString() + ell;
        g.drawCenteredString(AosoFonts.text(), st,
                (int) cx, (int) (cy + rad + 26F), 0xBFB8AA);
    }

    private static void opening(ScreenEvent.Opening ev) {
        if (ev.isCanceled() || ev.getNewScreen() == null || !menus()) return;
        // Reopening the same screen gets no recolour, dissolve or rise.
        if (ev.getNewScreen() == ev.getCurrentScreen()) return;
        // Titles without a colour of their own get the menu gold.
        try {
            var ns = ev.getNewScreen();
            var tt = ns.getTitle();
            // copy() leaves the original title untouched. Titles with a colour of their own keep
            // it.
            if (!(ns instanceof AosoTitleScreen) && tt != null
                    && tt.getStyle().getColor() == null) {
                ((ScreenAccessor) ns)
                        .aoso$setTitle(tt.copy().withStyle(
                                (UnaryOperator<Style>) s ->
                                        s.withColor(0xF2C66D)));
            }
        } catch (Throwable ignored) {
        }
        try {
            // Runs before the new screen draws, so it captures the last frame of the old screen.
            snapshot();
            long now = Util.getMillis();
            // No snapshot is no dissolve: the next screen simply
            // appears.
            snapAt = snap == null ? -1L : now;
            // The rise runs even when no snapshot was captured.
            riseAt = now;
        } catch (Throwable t) {
            snapAt = -1L;
            LogUtils.getLogger().warn(
                    "AOSO menus: no snapshot for the change of screen ({})",
                    t.toString());
        }
    }

    private static void snapshot() {
        if (snap == null) snap = new Snapshot();
        snap.take();
        // A frame that did not capture leaves snap null, which every reader checks.
        if (!snap.ready()) snap = null;
    }

    /**
     * Cubic ease-out; ease(0.5) = 0.875.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0F, 1F);
        float inv = 1F - t;
        return 1F - inv * inv * inv;
    }

    private static void renderPre(ScreenEvent.Render.Pre ev) {
        pushed = false;
        // Reset each frame so a stale offset never carries into the next one.
        shift = 0F;
        // The world-loading screen is replaced by our own.
        if (ev.getScreen() instanceof LevelLoadingScreen ll
                && menus()) {
            try {
                final float p =
                        ((LevelLoadingScreenAccessor) ll)
                                .aoso$progress()
                                .serverProgress();
                loading(GuiGraphics.of(ev.getGuiGraphics()),
                        ll, (int) (p * 100F));
                // If anything above throws, the event stays uncancelled and the vanilla screen
                // draws.
                ev.setCanceled(true);
            } catch (Throwable ignored) {
            }
            return;
        }
        // The new screen rises into place; the pose is popped in
        // renderPost.
        if (riseAt >= 0L && menus() && !(ev.getScreen()
                instanceof AosoTitleScreen)) {
            float p = (Util.getMillis() - riseAt) / RISE_MS;
            if (p >= 1F) {
                riseAt = -1L;
            } else {
                // 9 px at p = 0, 1.125 px at p = 0.5, 0 at the end.
                shift = RISE * (1F - ease(p));
                GuiGraphics.of(ev.getGuiGraphics()).pose()
                        .pushPose();
                GuiGraphics.of(ev.getGuiGraphics()).pose()
                        .translate(0F, shift, 0F);
                pushed = true;
            }
        }
    }

    private static void renderPost(ScreenEvent.Render.Post ev) {
        GuiGraphics g = GuiGraphics.of(ev.getGuiGraphics());
        if (pushed) {
            g.pose().popPose();
            pushed = false;
        }
        shift = 0F;
        if (snapAt < 0L || snap == null) return;
        float p = (Util.getMillis() - snapAt) / FADE_MS;
        // The dissolve stops after 340 ms, or once a world is loaded.
        if (p >= 1F || !menus()) {
            snapAt = -1L;
            return;
        }
        // Drawn after the new screen, so the old frame lies on top and fades away.
        drawSnap(g, ev.getScreen().width, ev.getScreen().height,
                1F - ease(p));
    }

    /**
     * Callers check that snap is not null first.
     */
    private static void drawSnap(GuiGraphics g, float w, float h, float alpha) {
        snap.draw(g, w, h, alpha);
    }
}
