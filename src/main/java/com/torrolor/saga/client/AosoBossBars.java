/*
 * Replaces the engine's boss bar for each boss whose name carries a translation key listed in
 * STYLES, and draws its own bar in its place. The listener finds the style, cancels the default
 * bar, updates a per-bar trail kept in TRAIL across frames, then paints the dark backing, the
 * trail, the gradient fill with notches, the frame texture over them, and the centred title. Bars
 * whose name has no listed key are left untouched, so the engine draws them and spaces them
 * itself.
 */
package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.GuiGraphics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Every boss of the saga gets his own bar: a framed texture with the
 * health drawn behind it and his name set above in AOSO's title font.
 * AOSO cancels the engine's own bar
 * ({@code CustomizeGuiOverlayEvent.BossEventProgress}) and sets the
 * increment so further bars stack below. Unlisted bosses keep the
 * engine's own bar.
 */
final class AosoBossBars {

    private AosoBossBars() {
    }

    /**
     * All four colours are ARGB ints: dark is the bottom of the fill gradient, light its top and
     * the highlight row, name the title colour, trail the just-lost segment.
     */
    private record Style(Identifier frame, int dark, int light, int name, int trail) {}

    /**
     * Keys are translation keys as found in the bar's name; Map.ofEntries throws at class load on
     * a duplicate key.
     */
    private static final Map<String, Style> STYLES = Map.ofEntries(
            Map.entry("entity.aoso.keeper", new Style(
                    Aoso.id("textures/gui/boss_bar/keeper.png"),
                    0xFF0A2A5A, 0xFF5AC6FF, 0xFFD8F4FF, 0xFFFFFFFF)),
            Map.entry("entity.aoso.ruin_whisperer", new Style(
                    Aoso.id("textures/gui/boss_bar/ruin.png"),
                    0xFF5A0A0D, 0xFFC3262B, 0xFFE24A42, 0xFFF2C9B8)),
            Map.entry("entity.aoso.armored_whisperer", new Style(
                    Aoso.id("textures/gui/boss_bar/armored.png"),
                    0xFF59616B, 0xFFD5DBE2, 0xFFC9D0D8, 0xFFFFFFFF)),
            Map.entry("entity.aoso.echo_whisperer", new Style(
                    Aoso.id("textures/gui/boss_bar/echo.png"),
                    0xFF1E3D1B, 0xFF79C96B, 0xFF8BE07A, 0xFFE2F5D8)),
            Map.entry("entity.aoso.silent_whisperer", new Style(
                    Aoso.id("textures/gui/boss_bar/silent.png"),
                    0xFF6E7179, 0xFFF4F5F7, 0xFFFFFFFF, 0xFF9A9DA5)),
            Map.entry("entity.aoso.thalaghor", new Style(
                    Aoso.id("textures/gui/boss_bar/thalaghor.png"),
                    0xFF4A0306, 0xFFD42A25, 0xFFFF5A3C, 0xFFFFB37A)),
            Map.entry("entity.aoso.mountain_entity", new Style(
                    Aoso.id("textures/gui/boss_bar/mountain.png"),
                    0xFF2A1416, 0xFFA8201F, 0xFFC9BDB2, 0xFFE8D9CC)),
            Map.entry("entity.aoso.falkreth", new Style(
                    Aoso.id("textures/gui/boss_bar/falkreth.png"),
                    0xFF3A0E06, 0xFFE0561C, 0xFFFF8A3A, 0xFFFFD9A0)),
            Map.entry("entity.aoso.arash", new Style(
                    Aoso.id("textures/gui/boss_bar/arash.png"),
                    0xFF6A4A10, 0xFFF2C24A, 0xFFFFE6A0, 0xFFFFFFFF)),
            Map.entry("entity.aoso.priest", new Style(
                    Aoso.id("textures/gui/boss_bar/priest.png"),
                    0xFF3A0608, 0xFFC4202A, 0xFFEFE7DA, 0xFFFF6A5A)),
            Map.entry("entity.aoso.chained_smile", new Style(
                    Aoso.id("textures/gui/boss_bar/chained.png"),
                    0xFF2A2A2C, 0xFFB9B4AC, 0xFFEDE6D8, 0xFFB01E1E)),
            Map.entry("entity.aoso.rotten", new Style(
                    Aoso.id("textures/gui/boss_bar/rotten.png"),
                    0xFF1A1210, 0xFF8A6A5E, 0xFFD8DCC4, 0xFFC42A1E)),
            Map.entry("entity.aoso.aigorthal", new Style(
                    Aoso.id("textures/gui/boss_bar/aigorthal.png"),
                    0xFF1A0204, 0xFFB0101C, 0xFFE8DCC8, 0xFFFF6A3A)),
            Map.entry("entity.aoso.hefastos", new Style(
                    Aoso.id("textures/gui/boss_bar/hefastos.png"),
                    0xFF3A1004, 0xFFE06A1A, 0xFFFFB050, 0xFFFFE0A0)),
            Map.entry("entity.aoso.hades", new Style(
                    Aoso.id("textures/gui/boss_bar/hades.png"),
                    0xFF1A0E26, 0xFFB08AF0, 0xFFE8E0FF, 0xFFFFFFFF)),
            // his serpent shares his frame
            Map.entry("entity.aoso.hades_serpent", new Style(
                    Aoso.id("textures/gui/boss_bar/hades.png"),
                    0xFF3A0A02, 0xFFE0561C, 0xFFFFB050, 0xFFFFE0A0)));

    /** uuid to {trail fraction, game time at which the trail starts to drain}. */
    private static final Map<UUID, float[]> TRAIL = new HashMap<>();

    /**
     * Must run once on the client, or every boss keeps the default bar.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(AosoBossBars::onBar);
    }

    /**
     * A translatable root decides the result on its own, even when its key is unlisted, and yields
     * null in that case; only a root of another kind has its siblings scanned, taking the first
     * sibling with a listed key.
     */
    private static Style style(LerpingBossEvent bar) {
        Component name = bar.getName();
        if (name.getContents() instanceof TranslatableContents tc) {
            return STYLES.get(tc.getKey());
        }
        for (Component sibling : name.getSiblings()) {
            if (sibling.getContents() instanceof TranslatableContents stc
                    && STYLES.containsKey(stc.getKey())) {
                return STYLES.get(stc.getKey());
            }
        }
        return null;
    }

    /**
     * Drawing happens every time the event fires, so the trail advances per drawn frame rather
     * than per game tick.
     */
    private static void onBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bar = event.getBossEvent();
        Style style = style(bar);
        if (style == null) {
            return;
        }
        event.setCanceled(true);

        GuiGraphics gfx = GuiGraphics.of(event.getGuiGraphics());
        Minecraft mc = Minecraft.getInstance();
        // The frame is 240 px wide, so x = cx - 120 centres it; the extra 6 px leaves room for the
        // title drawn at y - 4.
        int cx = gfx.guiWidth() / 2;
        int x = cx - 120;
        int y = event.getY() + 6;

        // The trail shows health just lost: it waits 12 ticks after a
        // drop, then drains toward the current value.
        float target = Mth.clamp(bar.getProgress(), 0.0F, 1.0F);
        // trail[1] == 0 means no drain is scheduled; a new bar starts with its trail equal to its
        // health.
        float[] trail = TRAIL.computeIfAbsent(bar.getId(),
                uuid -> new float[]{target, 0.0F});
        // Without a level the time stays 0, so a scheduled drain does not start until a level
        // exists.
        long now = mc.level != null ? mc.level.getGameTime() : 0;
        if (target > trail[0]) {
            trail[0] = target; // a refill fills at once
        }
        // Example: health falls from 0.8 to 0.5 at time 100, so the drain starts at 112; from then
        // each frame takes 0.004 off, reaching 0.5 after 75 frames.
        if (target < trail[0] - 0.0005F) {
            if (trail[1] == 0.0F) {
                trail[1] = now + 12;
            }
            if (now >= trail[1]) {
                trail[0] = Math.max(target, trail[0] - 0.004F);
            }
        } else {
            trail[1] = 0.0F;
        }
        // Once caught up, the schedule is cleared so the next drop waits its own 12 ticks.
        if (trail[0] <= target + 0.0005F) {
            trail[1] = 0.0F;
        }

        // the health, behind the frame, with a notch every tenth
        int top = y + 8;
        // The inner track runs 208 px, from x + 16 to x + 224, and 8 px tall from top.
        gfx.fill(x + 16, top, x + 224, top + 8, 0xF0060607);
        // Example: progress 0.5 gives 104 filled pixels.
        int filled = Math.round(208 * target);
        int ghost = Math.round(208 * trail[0]);
        if (ghost > filled) {
            gfx.fill(x + 16 + filled, top, x + 16 + ghost, top + 8, style.trail());
        }
        if (filled > 0) {
            // The gradient runs from the light colour at the top to the dark colour at the bottom.
            gfx.fillGradient(x + 16, top, x + 16 + filled, top + 8, style.light(), style.dark());
            // Keeps the light colour's RGB and sets its alpha to 0x80, a half-transparent
            // highlight on the top row.
            gfx.fill(x + 16, top, x + 16 + filled, top + 1, (style.light() & 0xFFFFFF) | 0x80000000);
            for (int i = 1; i < 10; i++) {
                // Integer division places each notch; i = 5 lands at x + 16 + 104. Notches beyond
                // the fill are skipped.
                int notch = x + 16 + 208 * i / 10;
                if (notch < x + 16 + filled) {
                    gfx.fill(notch, top + 2, notch + 1, top + 8, 0x40000000);
                }
            }
        }
        // Drawn after the fill so the frame texture sits over the bar's edges.
        gfx.blit(style.frame(), x, y, 0.0F, 0.0F, 240, 24, 240, 24);

        Font font = AosoFonts.title();
        Component title = bar.getName();
        // Centres the title on cx using its width in the title font.
        int tx = cx - font.width(title) / 2;
        gfx.drawString(font, title, tx, y - 4, style.name(), true);

        // Next bar is placed 34 px lower, clearing this frame and its title.
        event.setIncrement(34);
    }
}
