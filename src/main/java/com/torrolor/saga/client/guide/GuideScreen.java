/*
 * Draws a two-page guide book screen, with the chapter index on the left page and the selected
 * entry on the right page. init sizes the book from the window. Each render draws the cover and
 * pages, then drawIndex and drawPage. Those two also record what the input handlers need: the
 * clickable row boxes, the scroll limits and the page-arrow positions. Scroll input only sets a
 * target, and render eases the drawn offset toward it. The selected chapter and entry are also
 * stored in static fields, so a newly built screen reopens at the last entry viewed.
 */
package com.torrolor.saga.client.guide;

import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Screen;
import com.torrolor.saga.guide.GuideBook;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A double-page book screen: the chapter index on the left page and the selected entry on
 * the right page. The book size is clamped to the window.
 */
public class GuideScreen extends Screen {
    // palette
    private static final int LEATHER = 0xFF3A1A12;
    private static final int LEATHER_DARK = 0xFF24100B;
    private static final int GOLD = 0xFFC9A44A;
    private static final int PAGE = 0xFFEDE3C8;
    private static final int PAGE_EDGE = 0xFFD8CBA6;
    private static final int INK = 0xFF2B1D12;
    private static final int INK_SOFT = 0xFF6B5638;
    private static final int RED = 0xFF8A1A10;

    /**
     * Shared by every instance of the screen and written only by go, so the next screen opened
     * starts on the entry that was last shown.
     */
    private static int lastChapter = 0;
    private static int lastEntry = 0;

    /**
     * Copied from the static values when the screen is built; init clamps them into the current
     * chapter and entry ranges before the first render.
     */
    private int chapter = lastChapter;
    private int entry = lastEntry;

    /**
     * Book rectangle in screen pixels; mid is the spine's x position, set in init and used by
     * render and all mouse handlers.
     */
    private int bx0, by0, bx1, by1, mid;
    /**
     * scrollTo is the body-text target set by input; render moves scroll 40% of the remaining gap
     * each frame, e.g. target 100 from 0 gives 40, 64, 78.4 and so on.
     */
    private float scroll, scrollTo;
    /**
     * Recomputed by drawPage every frame; input clamps scrollTo to it, so before the first render
     * any body scroll clamps to 0.
     */
    private int maxScroll;
    /**
     * The index scrolls directly without easing; listMax is its limit, recomputed by drawIndex
     * each frame.
     */
    private float listScroll;
    private int listMax;
    /**
     * Preview entities cached per entity id; an id in broken is never created or drawn again by
     * this screen instance.
     */
    private final Map<String, LivingEntity> models = new HashMap<>();
    private final Set<String> broken = new HashSet<>();
    /**
     * Click targets rebuilt by drawIndex each frame at their scrolled positions; entry -1 marks a
     * chapter heading row.
     */
    private final List<Row> rows = new ArrayList<>();

    private record Row(int x0, int y0, int x1, int y1, int chapter, int entry) {
    }

    public GuideScreen() {
        super(Component.translatable("item.aoso.aoso_guide"));
    }

    @Override
    protected void init() {
        this.font = AosoFonts.text();
        // The book is at most 440 by 270 and keeps at least a 6px margin, e.g. a 300px-wide window
        // gives w = 288 and bx0 = 6.
        int w = Math.min(440, this.width - 12);
        int h = Math.min(270, this.height - 12);
        this.bx0 = (this.width - w) / 2;
        this.by0 = (this.height - h) / 2;
        this.bx1 = this.bx0 + w;
        this.by1 = this.by0 + h;
        // The spine sits 36% across, e.g. w 440 puts mid at bx0 + 158, giving the index the
        // narrower page.
        this.mid = this.bx0 + (int) (w * 0.36f);
        // Chapter is clamped first because the entry clamp reads ch().entries().
        this.chapter = Mth.clamp(this.chapter, 0, GuideBook.CHAPTERS.size() - 1);
        this.entry = Mth.clamp(this.entry, 0, ch().entries().size() - 1);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Indexes directly, relying on init, go and step to keep chapter and entry in range.
     */
    private GuideBook.Chapter ch() {
        return GuideBook.CHAPTERS.get(chapter);
    }

    private GuideBook.Entry en() {
        return ch().entries().get(entry);
    }

    private static boolean rtl() {
        return Language.getInstance().isDefaultRightToLeft();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Replaces the default background with a translucent black overlay across the whole
        // window.
        g.fill(0, 0, this.width, this.height, 0xB0000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Easing runs once per frame, so its speed follows the frame rate.
        scroll += (scrollTo - scroll) * 0.4f;
        Font f = this.font;

        // cover: thick leather frame, gold trim
        g.fill(bx0 - 5, by0 - 5, bx1 + 5, by1 + 5, LEATHER_DARK);
        g.fill(bx0 - 4, by0 - 4, bx1 + 4, by1 + 4, LEATHER);
        frame(g, bx0 - 2, by0 - 2, bx1 + 2, by1 + 2, GOLD);

        // Left page spans lx to rx0 and right page lx2 to rx; the 4px gap around mid becomes the
        // leather spine.
        int lx = bx0 + 3, rx0 = mid - 2, lx2 = mid + 2, rx = bx1 - 3;
        int top = by0 + 3, bot = by1 - 3;

        // pages
        g.fillGradient(lx, top, rx0, bot, PAGE_EDGE, PAGE);
        g.fillGradient(lx2, top, rx, bot, PAGE, PAGE_EDGE);
        // spinal shadow
        g.fillGradient(rx0 - 8, top, rx0, bot, 0x00000000, 0x30000000);
        g.fillGradient(lx2, top, lx2 + 8, bot, 0x30000000, 0x00000000);
        g.fill(mid - 2, top, mid + 2, bot, LEATHER);

        // These insets fix where the index and page content sit; mouseClicked repeats the
        // resulting coordinates, so any change here must be matched there.
        drawIndex(g, f, lx + 6, top + 6, rx0 - 6, bot - 6, mx, my);
        drawPage(g, f, lx2 + 9, top + 7, rx - 9, bot - 6, mx, my, pt);
    }

    private static void frame(GuiGraphics g, int x, int y, int x2, int y2, int color) {
        g.fill(x, y, x2, y + 1, color);
        g.fill(x, y2 - 1, x2, y2, color);
        g.fill(x, y, x + 1, y2, color);
        g.fill(x2 - 1, y, x2, y2, color);
    }

    private void drawIndex(GuiGraphics g, Font f, int x, int y, int x2, int y2, int mx, int my) {
        Component title = AosoFonts.titled(Component.translatable("item.aoso.aoso_guide"));
        g.drawString(f, title, (x + x2 - f.width(title)) / 2, y, RED, false);
        Component version = Component.translatable("aoso.guide.version", GuideBook.version());
        // The version line is drawn at 75% size around the page centre; offsetting by half its
        // width inside the scaled pose keeps it centred.
        g.pose().pushPose();
        g.pose().translate((x + x2) / 2.0f, y + 11, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(f, version, -f.width(version) / 2, 0, INK_SOFT, false);
        g.pose().popPose();
        g.fill(x + 10, y + 20, x2 - 10, y + 21, 0x60A08050);
        int left = x - 2;
        int listTop = y + 25;
        rows.clear();
        // The scissor hides rows scrolled above the header or below the page, but their hit boxes
        // are still recorded, so mouseClicked separately limits clicks to the band from by0 + 34
        // to by1 - 9.
        g.enableScissor(left, listTop, x2 + 2, y2);

        // Rows start above listTop by the current index scroll.
        int cy = listTop - Math.round(listScroll);
        boolean r2l = rtl();
        for (int c = 0; c < GuideBook.CHAPTERS.size(); c++) {
            GuideBook.Chapter cg = GuideBook.CHAPTERS.get(c);
            boolean open = c == chapter;
            // Hover also requires the mouse inside the visible list band, so clipped rows never
            // highlight.
            boolean hover = mx >= x && mx < x2 && my >= cy && my < cy + 14 && my >= listTop && my < y2;
            if (open) g.fill(left, cy, x2 + 2, cy + 14, 0x30A0703A);
            else if (hover) g.fill(left, cy, x2 + 2, cy + 14, 0x18A0703A);
            ItemStack icon = stack(cg.icon());
            Component name = Component.translatable(cg.title());
            // maxW leaves 16px for the chapter icon.
            int nw = f.width(name), maxW = x2 - x - 16;
            if (r2l) {
                g.renderItem(icon, x2 - 15, cy - 1);
                // Right-to-left puts the icon on the right and right-aligns the name; the width is
                // capped at maxW because drawClipped cuts longer names to that width.
                drawClipped(g, f, name, x2 - 18 - Math.min(nw, maxW), cy + 3, maxW, open ? RED : INK);
            } else {
                g.renderItem(icon, x - 1, cy - 1);
                drawClipped(g, f, name, x + 17, cy + 3, maxW, open ? RED : INK);
            }
            // Chapter rows are 14px tall on a 15px pitch; entry rows are 11px on an 11px pitch,
            // with a 3px gap after the open chapter's list.
            rows.add(new Row(left, cy, x2 + 2, cy + 14, c, -1));
            cy += 15;
            // Only the open chapter lists its entries.
            if (open) {
                for (int e = 0; e < cg.entries().size(); e++) {
                    GuideBook.Entry en = cg.entries().get(e);
                    boolean sel = e == entry;
                    boolean eh = mx >= x && mx < x2 && my >= cy && my < cy + 11 && my >= listTop && my < y2;
                    if (sel) g.fill(x + 6, cy - 1, x2, cy + 10, 0x40A0703A);
                    else if (eh) g.fill(x + 6, cy - 1, x2, cy + 10, 0x20A0703A);
                    // The selected entry gets a triangle marker, and the others get two spaces so
                    // the titles line up.
                    Component tt = Component.literal(sel ? "\u25B8 " : "  ").append(Component.translatable(en.title(cg)));
                    int tw = Math.min(f.width(tt), x2 - x - 12);
                    drawClipped(g, f, tt, r2l ? x2 - 2 - tw : x + 10, cy + 1, x2 - x - 12, sel ? RED : INK_SOFT);
                    rows.add(new Row(x + 6, cy - 1, x2, cy + 10, c, e));
                    cy += 11;
                }
                cy += 3;
            }
        }
        g.disableScissor();
        // cy + listScroll is where the content would end unscrolled, so listMax is how far it runs
        // past the page, e.g. 40px below y2 gives 40.
        listMax = Math.max(0, cy + Math.round(listScroll) - y2);
    }

    /**
     * Draws {@code text}, cut to fit {@code width} pixels (leaving the width of an ellipsis
     * free) when it is wider than that.
     */
    private static void drawClipped(GuiGraphics g, Font f, Component text, int x, int y, int width, int color) {
        if (f.width(text) <= width) {
            g.drawString(f, text, x, y, color, false);
            return;
        }
        // getVisualOrder turns the shortened text into a drawable sequence in the language's
        // display order.
        FormattedCharSequence clipped = Language.getInstance().getVisualOrder(
                f.substrByWidth(text, width - f.width("\u2026")));
        g.drawString(f, clipped, x, y, color, false);
    }

    private void drawPage(GuiGraphics g, Font f, int x, int y, int x2, int y2, int mx, int my, float pt) {
        GuideBook.Chapter cg = ch();
        GuideBook.Entry en = en();
        boolean r2l = rtl();
        // title + icon
        Component title = Component.translatable(en.title(cg)).withStyle(ChatFormatting.BOLD);
        ItemStack icon = stack(en.icon());
        // Caps the title width so the right-to-left start position matches what drawClipped will
        // draw.
        int tw = Math.min(f.width(title), x2 - x - 20);
        if (r2l) {
            g.renderItem(icon, x2 - 16, y - 3);
            drawClipped(g, f, title, x2 - 20 - tw, y + 1, x2 - x - 20, RED);
        } else {
            g.renderItem(icon, x, y - 3);
            drawClipped(g, f, title, x + 20, y + 1, x2 - x - 20, RED);
        }
        g.fill(x, y + 14, x2, y + 15, 0x60A08050);

        int cy = y + 19;
        // entity model
        if (en.entity() != null) {
            LivingEntity le = model(en.entity());
            if (le != null) {
                // The box is at most 78px tall or a third of the remaining height, and 100px wide
                // centred on the page.
                int mh = Math.min(78, (y2 - cy) / 3);
                int mx0 = x + (x2 - x) / 2 - 50, mx1 = mx0 + 100;
                g.fillGradient(mx0, cy, mx1, cy + mh, 0x40000000, 0x10000000);
                frame(g, mx0, cy, mx1, cy + mh, 0x60A08050);
                float s = en.scale() > 0 ? en.scale() : 1f;
                // Scales the entity so its bounding height fills about 78% of the box, e.g. mh 78
                // and height 1.8 give 34; the 0.5 floor keeps very short entities from growing
                // huge.
                int size = Math.max(2, Math.round(mh * 0.78f / Math.max(0.5f, le.getBbHeight()) * s));
                // A throw marks the id broken, so the next frame's model call returns null and the
                // box is no longer drawn.
                try {
                    InventoryScreen.renderEntityInInventoryFollowsMouse(g.raw(), mx0 + 1, cy + 1, mx1 - 1, cy + mh - 1,
                            size, 0.0625f, mx, my, le);
                } catch (Throwable t) {
                    broken.add(en.entity());
                }
                cy += mh + 5;
            }
        }

        // body text, word-wrapped to the page width and scrollable
        int textBottom = y2 - 14;
        List<FormattedCharSequence> lines = wrap(f, Component.translatable(en.body(cg)), x2 - x);
        int lineH = 10;
        // E.g. 30 lines of 10px with 180px visible gives maxScroll 120.
        maxScroll = Math.max(0, lines.size() * lineH - (textBottom - cy));
        // Re-clamped each frame because maxScroll can shrink after a resize or an entry change.
        scrollTo = Mth.clamp(scrollTo, 0, maxScroll);
        g.enableScissor(x - 1, cy, x2 + 1, textBottom);
        int ly = cy - Math.round(scroll);
        for (FormattedCharSequence line : lines) {
            // Lines wholly outside the visible band are skipped; the scissor clips lines that are
            // only partly visible.
            if (ly > cy - lineH && ly < textBottom) {
                int lw = f.width(line);
                g.drawString(f, line, r2l ? x2 - lw : x, ly, INK, false);
            }
            ly += lineH;
        }
        g.disableScissor();
        if (maxScroll > 0) {
            int track = textBottom - cy;
            // Thumb height is proportional to the visible share with a 12px minimum, e.g. track
            // 180 and maxScroll 120 give 108; it moves with the eased scroll, so scroll 60 puts it
            // 36px down.
            int th = Math.max(12, track * track / (track + maxScroll));
            int ty = cy + Math.round((track - th) * (scroll / maxScroll));
            int sbx = r2l ? x - 5 : x2 + 3;
            g.fill(sbx, cy, sbx + 2, textBottom, 0x20000000);
            g.fill(sbx, ty, sbx + 2, ty + th, 0x80703A20);
        }

        // page number
        int n = 0, total = 0;
        // n is the entry's position across the whole book, e.g. in the third chapter after
        // chapters of 3 and 4 entries it is 7 + entry.
        for (int c = 0; c < GuideBook.CHAPTERS.size(); c++) {
            if (c == chapter) n = total + entry;
            total += GuideBook.CHAPTERS.get(c).entries().size();
        }
        FormattedCharSequence pn = FormattedCharSequence.forward((n + 1) + " / " + total, Style.EMPTY);
        int pby = y2 - 9;
        g.drawString(f, pn, (x + x2 - f.width(pn)) / 2, pby, INK_SOFT, false);
        // page navigation
        boolean prevOver = mx >= x && mx < x + 16 && my >= pby - 3 && my < pby + 11;
        boolean nextOver = mx >= x2 - 16 && mx < x2 && my >= pby - 3 && my < pby + 11;
        g.drawString(f, "\u25C0", x + 3, pby, prevOver ? RED : INK_SOFT, false);
        g.drawString(f, "\u25B6", x2 - 9, pby, nextOver ? RED : INK_SOFT, false);
    }

    /**
     * Word-wraps {@code text} to {@code width} pixels, shrinking the wrap width (at most six
     * times, never below 40) while the widest resulting line is still wider than the page.
     */
    private static List<FormattedCharSequence> wrap(Font f, Component text, int width) {
        // Each pass scales the wrap width by width / worst and subtracts 3, e.g. width 200 and
        // worst 220 give 178.
        int wrap = width;
        List<FormattedCharSequence> lines = f.split(text, wrap);
        for (int pass = 0; pass < 6; pass++) {
            int worst = 0;
            for (FormattedCharSequence l : lines) worst = Math.max(worst, f.width(l));
            if (worst <= width) break;
            wrap = Math.max(40, (int) (wrap * (width / (float) worst)) - 3);
            lines = f.split(text, wrap);
        }
        return lines;
    }

    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
    }

    @Nullable
    private LivingEntity model(String id) {
        // Broken ids are checked first, then the cache, and only then is a new entity created.
        if (broken.contains(id)) return null;
        LivingEntity cached = models.get(id);
        if (cached != null) {
            // A preview its renderer failed to draw in an earlier frame is broken too.
            if (!EntityRenderer.failedPreview(cached)) return cached;
            broken.add(id);
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded it returns null without marking the id, so creation is tried again
        // on a later frame.
        if (mc.level == null) return null;
        try {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
            // Types that do not create a LivingEntity, and any exception from parsing or creation,
            // fall through and mark the id broken.
            if (type.create(mc.level, EntitySpawnReason.LOAD) instanceof LivingEntity le) {
                EntityRenderer.preview(le);
                models.put(id, le);
                return le;
            }
        } catch (Throwable ignored) {
        }
        broken.add(id);
        return null;
    }

    private void go(int c, int e) {
        // Reselecting the current entry does nothing, so no page-turn sound is played.
        if (c == chapter && e == entry) return;
        chapter = c;
        entry = e;
        lastChapter = c;
        lastEntry = e;
        // Both scroll values reset, so the new entry shows from the top with no easing.
        scrollTo = 0;
        scroll = 0;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    /**
     * Moves d entries and wraps across chapters: before the first entry of chapter 0 it goes to
     * the last chapter's last entry, and past the last entry of a chapter it goes to the next
     * chapter's first entry.
     */
    private void step(int d) {
        int c = chapter, en = entry + d;
        if (en < 0) {
            c = Math.floorMod(c - 1, GuideBook.CHAPTERS.size());
            en = GuideBook.CHAPTERS.get(c).entries().size() - 1;
        } else if (en >= ch().entries().size()) {
            c = (c + 1) % GuideBook.CHAPTERS.size();
            en = 0;
        }
        go(c, en);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (Row row : rows) {
            // Clicking a chapter heading opens that chapter at its first entry.
            if (mx >= row.x0() && mx < row.x1() && my >= row.y0() && my < row.y1() && my >= by0 + 34 && my < by1 - 9) {
                go(row.chapter(), row.entry() < 0 ? 0 : row.entry());
                return true;
            }
        }
        // Same positions as the arrows in drawPage: the left arrow steps back and the right arrow
        // steps forward.
        int px0 = mid + 11, px1 = bx1 - 12, pby = by1 - 18;
        if (my >= pby - 3 && my < pby + 11) {
            if (mx >= px0 && mx < px0 + 16) {
                step(-1);
                return true;
            }
            if (mx >= px1 - 16 && mx < px1) {
                step(1);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the index, one notch scrolls 14px; elsewhere it moves the body target 20px; the
        // event is always consumed.
        if (mx < mid)
            listScroll = Mth.clamp(listScroll - (float) sy * 14, 0, listMax);
        else
            scrollTo = Mth.clamp(scrollTo - (float) sy * 20, 0, maxScroll);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        switch (key) {
            // Right and left page through entries; under right-to-left layouts their directions
            // are swapped.
            case InputConstants.KEY_RIGHT, InputConstants.KEY_PAGEDOWN -> {
                step(rtl() ? -1 : 1);
                return true;
            }
            case InputConstants.KEY_LEFT, InputConstants.KEY_PAGEUP -> {
                step(rtl() ? 1 : -1);
                return true;
            }
            case InputConstants.KEY_DOWN -> {
                scrollTo = Mth.clamp(scrollTo + 20, 0, maxScroll);
                return true;
            }
            case InputConstants.KEY_UP -> {
                scrollTo = Mth.clamp(scrollTo - 20, 0, maxScroll);
                return true;
            }
        }
        // The inventory key also closes the guide.
        if (Minecraft.getInstance().options.keyInventory.matches(new KeyEvent(key, scan, mods))) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
