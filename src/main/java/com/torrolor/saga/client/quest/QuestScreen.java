/*
 * Draws the quest book as a card with three chapter tabs, a pannable map of quest nodes and a side
 * column with the selected quest's details, and turns clicks into QuestNet.Claim packets. init()
 * computes every screen rectangle, then choose() finds the chapter's grid bounds and a default
 * selection. Each render() centres the map once through place() while placed is false, then draws
 * the summary, tabs, canvas and detail column in that order. claimAll() and detail() rewrite the
 * button rectangles every frame, and mouseClicked() reads them, so a button only responds after a
 * frame has drawn it. Quest state is read through st() from QuestClient.state.
 */
package com.torrolor.saga.client.quest;

import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Screen;
import com.torrolor.saga.quest.QuestNet;
import com.torrolor.saga.quest.Quests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The quest book: three chapter tabs, a pannable node map per chapter, and a
 * detail column with the description, live goal progress and a Claim button.
 * Drawn directly with {@link GuiGraphics}; right-to-left languages mirror the
 * layout and the map columns.
 */
public class QuestScreen extends Screen {

	/**
	 * With minX 0, a node in grid column 3 starts 3 * 48 = 144 px right of the map origin, and a
	 * node in row 2 starts 76 px down.
	 */
	private static final int SX = 48, SY = 38;          // grid cell pitch
	private static final int NODE = 26, BIG = 32;       // node sizes
	private static final int GOLD = 0xFFC9A44A, GOLD_HI = 0xFFF2CF6A;
	private static final int INK = 0xFFE8E2D0, SOFT = 0xFF9A9384, DIM = 0xFF5A5650;
	private static final int GREEN = 0xFF86D67A;

	/**
	 * st() checks these in a fixed order: claimed first, then done, then unfinished parents.
	 */
	private enum St { LOCKED, OPEN, DONE, CLAIMED }

	/**
	 * Index 0..2 of the shown chapter; the constructor clamps it and choose() sets it.
	 */
	private int chapter;
	/**
	 * Id of the quest shown in the detail column, or null when the chapter has no quests.
	 */
	private String selected;
	/**
	 * Offset of the map origin from the canvas's top-left corner; clampPan() keeps it in range.
	 */
	private double panX, panY;
	/**
	 * While false, the next render() recentres the map through place(); choose() and resize()
	 * clear it.
	 */
	private boolean placed;
	/**
	 * Set only by a left click on empty canvas and cleared by any mouse release, so drags that
	 * start on nodes or buttons never pan.
	 */
	private boolean dragging;
	/**
	 * Pixels the detail content is scrolled up; detailContent is the content height measured by
	 * the last frame and caps this value.
	 */
	private double detailScroll;
	private int detailContent;

	private int x0, y0, x1, y1;          // card bounds
	private int tabY0, tabY1;            // tab strip
	private int cx0, cy0, cx1, cy1;      // canvas (map) viewport
	private int dx0, dy0, dx1, dy1;      // detail panel
	private int minX, maxX, minY, maxY;  // chapter grid bounds
	private boolean rtl;                 // map columns are mirrored in nx() when set
	/**
	 * A negative claimX0 means the Claim button is not active this frame.
	 */
	private int claimX0, claimY0, claimX1, claimY1;
	/**
	 * A negative allX0 means nothing is waiting and the button was not drawn.
	 */
	private int allX0, allY0, allX1, allY1;   // Claim All button
	/**
	 * Caches one stack per item id, so each id string is parsed and looked up only once.
	 */
	private final Map<String, ItemStack> icons = new HashMap<>();
	/**
	 * Adds up partial ticks; the motes, the ready aura and the Claim All pulse all read it.
	 */
	private float time;

	public QuestScreen(int chapter) {
		super(Component.translatable("aoso.quest.book.title"));
		// Out-of-range values snap to the nearest chapter, so 5 opens chapter 2 and -1 opens
		// chapter 0.
		this.chapter = Mth.clamp(chapter, 0, 2);
	}

	@Override
	protected void init() {
		font = AosoFonts.text();
		rtl = Language.getInstance().isDefaultRightToLeft();
		int pad = width < 420 ? 4 : 10;       // tight margins on tiny windows
		x0 = pad; y0 = pad; x1 = width - pad; y1 = height - pad;
		tabY0 = y0 + 22; tabY1 = tabY0 + 26;
		// The detail column takes 30% of the card width, clamped to 150..196 px: an 800 px window
		// gives a 780 px card and 234, clamped to 196, while a 400 px window gives a 392 px card
		// and 117, raised to 150.
		int dw = Mth.clamp((int) ((x1 - x0) * 0.30), 150, 196);
		// Right-to-left languages put the detail column on the left and the map on the right; each
		// side keeps a 6 px gap.
		if (rtl) {
			dx0 = x0 + 6; dx1 = dx0 + dw; cx0 = dx1 + 6; cx1 = x1 - 6;
		} else {
			cx0 = x0 + 6; dx1 = x1 - 6; dx0 = dx1 - dw; cx1 = dx0 - 6;
		}
		// The map and the detail column share their top and bottom edges, and the last 16 px of
		// the card stay free for the drag hint.
		cy0 = tabY1 + 6; dy0 = cy0; cy1 = y1 - 16; dy1 = cy1;
		// Rerunning choose() also resets scroll and clears placed, so the map is recentred for the
		// new rectangles.
		choose(chapter);
	}

	private void choose(int id) {
		// The chapter is also written to QuestClient.lastChapter.
		chapter = id; QuestClient.lastChapter = id;
		placed = false; detailScroll = 0;
		// The bounds start inverted so the first quest sets them; only quests of this chapter
		// count.
		minX = Integer.MAX_VALUE; maxX = Integer.MIN_VALUE; minY = Integer.MAX_VALUE; maxY = Integer.MIN_VALUE;
		List<Quests.Quest> qs = Quests.chapter(id);
		for (Quests.Quest q : qs) {
			minX = Math.min(minX, q.x); maxX = Math.max(maxX, q.x);
			minY = Math.min(minY, q.y); maxY = Math.max(maxY, q.y);
		}
		// Selection preference: the first quest whose reward can be claimed, else the first open
		// one, else the first in the list.
		selected = null;
		for (Quests.Quest q : qs) {
			if (st(q) == St.DONE) { selected = q.id; break; }
		}
		if (selected == null) for (Quests.Quest q : qs)
			if (st(q) == St.OPEN) { selected = q.id; break; }
		if (selected == null && !qs.isEmpty()) selected = qs.get(0).id;
	}

	/**
	 * A finished quest counts as DONE even if a parent is unfinished, because parents are checked
	 * only after done. A quest with no parents is OPEN until it is done.
	 */
	private static St st(Quests.Quest q) {
		var s = QuestClient.state;
		if (s.claimed.contains(q.id)) return St.CLAIMED;
		if (s.done.contains(q.id)) return St.DONE;
		for (String p : q.parents) if (!s.done.contains(p)) return St.LOCKED;
		return St.OPEN;
	}

	/**
	 * Stacks come from the cache and are shared across frames, which is why detail() copies a
	 * gift's stack before setting its count.
	 */
	private ItemStack icon(String id) {
		return icons.computeIfAbsent(id, it -> new ItemStack(
				BuiltInRegistries.ITEM.getValue(Identifier.parse(it))));
	}

	// ── layout helpers ─────────────────────────────────────────────────────

	private int treeW() { return (maxX - minX) * SX + BIG; }
	/**
	 * Like treeW(), the extent spans the grid steps plus one big node, so every node fits: rows
	 * 0..3 give 3 * 38 + 32 = 146 px, and columns 0..4 in treeW() give 4 * 48 + 32 = 224 px.
	 */
	private int treeH() { return (maxY - minY) * SY + BIG; }

	/** Left edge of a node on screen (x mirrored for right-to-left). */
	private int nx(Quests.Quest q) {
		// Mirroring measures from maxX instead of minX: with columns 0..4, a quest at x = 1 lands
		// in column 3 under right-to-left.
		int col = rtl ? (maxX - q.x) : (q.x - minX);
		return (int) (cx0 + panX + col * SX);
	}

	/** Top edge of a node (shared by both modes). */
	private int ny(Quests.Quest q) {
		// Rows are never mirrored, so both layouts keep the same vertical order.
		return (int) (cy0 + panY + (q.y - minY) * SY);
	}

	/**
	 * Finale quests use the 32 px tile, the others 26 px.
	 */
	private static int size(Quests.Quest q) { return q.finale ? BIG : NODE; }

	private void place() {
		// The top 18 px of the canvas hold the chapter heading, so only the rest counts as map
		// height.
		int vw = cx1 - cx0, vh = cy1 - cy0 - 18;
		int tw = treeW(), th = treeH();
		Quests.Quest sel = selected == null ? null : Quests.get(selected);
		// Horizontal: if the map overflows, centre on the selected node;
		// otherwise centre the whole map.
		if (tw + 36 > vw && sel != null) {
			// Example: a 400 px wide canvas and a 26 px node in column 5 give panX = 200 - (240 +
			// 13) = -53, which puts the node's centre at the canvas centre.
			int col = rtl ? maxX - sel.x : sel.x - minX;
			panX = vw / 2.0 - (col * SX + size(sel) / 2.0);
		} else panX = (vw - tw) / 2.0;
		// Vertical: same rule, below the 18 px chapter heading.
		if (th + 24 > vh && sel != null) {
			// The 18 px heading offset is added back so the node is centred in the area under the
			// heading.
			panY = 18 + vh / 2.0 - ((sel.y - minY) * SY + size(sel) / 2.0);
		} else panY = 18 + (vh - th) / 2.0;
		// placed is set before clamping, so near the map edges the selected node may end up off
		// centre.
		placed = true;
		// The clamp runs after centring so the map never drifts past its margins.
		clampPan();
	}

	private void clampPan() {
		int vw = cx1 - cx0, vh = cy1 - cy0 - 18, tw = treeW(), th = treeH();
		// When the map is narrower than the viewport, the range [18, vw - tw - 18] keeps it fully
		// inside with an 18 px margin. When it is wider, the bounds swap and the map can pan until
		// either edge shows that margin: vw 400 with tw 224 gives [18, 158], and tw 600 gives
		// [-218, 18].
		double mx = Math.min(18, vw - tw - 18), Mx = Math.max(18, vw - tw - 18);
		panX = Mth.clamp(panX, mx, Mx);
		// The same rule applies vertically with a 12 px margin, shifted down by the 18 px heading.
		double my = 18 + Math.min(12, vh - th - 12), My = 18 + Math.max(12, vh - th - 12);
		panY = Mth.clamp(panY, my, My);
	}

	// ── rendering ──────────────────────────────────────────────────────────

	@Override
	public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
		g.fill(0, 0, width, height, 0xE8050409);
		// Twinkling dust motes at fixed hashed positions, driven by this screen's own clock.
		for (int i = 0; i < 140; i++) {
			// Positions come only from the index, so every mote stays in the same place from frame
			// to frame.
			int h = i * 374761393 ^ 0x5bd1e995;
			int hx = (h ^ (h >>> 13)) * 1274126177;
			// floorMod keeps negative hash values inside the window, and max(1, ...) avoids a
			// modulo by zero on a zero-sized window.
			int dx = Math.floorMod(hx, Math.max(1, width));
			int dy = Math.floorMod(hx >>> 11, Math.max(1, height));
			// Each mote's twinkle factor runs from 0 to 1 with its own phase.
			float tw = 0.5F + 0.5F * Mth.sin(time * 0.05F + i * 1.7F);
			// i % 5 / 4 splits the motes into five brightness tiers: tier 4 at full twinkle
			// reaches alpha 160, and tier 0 stays at 40.
			int a = (int) (40 + 120 * tw * (i % 5 / 4.0F));
			g.fill(dx, dy, dx + 1, dy + 1, a << 24 | 0x00E8E4FF);
		}
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float pt) {
		time += pt; // per-screen animation clock
		super.render(g, mx, my, pt);
		// Centring waits for render so that init() has set the rectangles and choose() the
		// selection.
		if (!placed) place();
		Font f = font;
		// Card.
		g.fill(x0, y0, x1, y1, 0xF20B11E0);
		frame(g, x0, y0, x1, y1, GOLD);
		frame(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0x60C9A44A);
		// Title.
		Component title = AosoFonts.titled(Component.translatable("aoso.quest.book.title"));
		g.drawString(f, title, (x0 + x1 - f.width(title)) / 2, y0 + 8, GOLD_HI, true);
		// The summary counts finished quests across every chapter, not only the shown one.
		int total = Quests.all().size(), done = 0;
		for (Quests.Quest q : Quests.all()) if (QuestClient.state.done.contains(q.id)) done++;
		Component summary = Component.translatable("aoso.quest.book.total", done, total);
		int sw = f.width(summary);
		// The summary sits on the side opposite the Claim All button.
		g.drawString(f, summary, rtl ? x0 + 10 : x1 - 10 - sw, y0 + 8, SOFT, false);
		// Claim All and the detail column are drawn every frame because mouseClicked() reads the
		// button rectangles they store.
		claimAll(g, mx, my);
		tabs(g, mx, my);
		canvas(g, mx, my);
		detail(g, mx, my);
		// The tooltip is drawn last so it covers the map and the detail column.
		Quests.Quest hover = nodeAt(mx, my);
		if (hover != null) {
			List<Component> tip = new ArrayList<>();
			tip.add(Component.translatable(hover.title()).withStyle(s -> s.withColor(GOLD_HI)));
			tip.add(Component.translatable("aoso.quest.state." + st(hover).name().toLowerCase(Locale.ROOT))
					.withStyle(s -> s.withColor(SOFT)));
			g.renderComponentTooltip(f, tip, mx, my);
		}
	}

	private void tabs(GuiGraphics g, int mx, int my) {
		Font f = font;
		int gap = 6;
		// Three equal tabs with two 6 px gaps and 6 px card margins: a 780 px card gives (780 - 12
		// - 12) / 3 = 252 px per tab.
		int tw = (x1 - x0 - 12 - gap * 2) / 3;      // three equal thirds
		for (int i = 0; i < 3; i++) {
			// Under right-to-left, chapter 0 takes the rightmost slot.
			int slot = rtl ? (2 - i) : i;
			int tx0 = x0 + 6 + slot * (tw + gap), tx1 = tx0 + tw;
			boolean on = i == chapter;
			boolean hov = mx >= tx0 && mx < tx1 && my >= tabY0 && my < tabY1;
			g.fill(tx0, tabY0, tx1, tabY1, on ? 0xFF2A2212 : hov ? 0xFF1A1810 : 0xFF121018);
			frame(g, tx0, tabY0, tx1, tabY1, on ? GOLD_HI : 0xFF4A4232);
			int dn = QuestClient.done(i), tot = Quests.chapter(i).size();
			g.renderItem(icon(Quests.CHAPTER_ICON[i]), rtl ? tx1 - 21 : tx0 + 5, tabY0 + 5);
			Component name = Component.translatable("aoso.quest.chapter." + (i + 1) + ".short");
			Component tally = Component.literal(dn + "/" + tot);
			// The name is cut to one line, leaving room for the icon and the margins.
			FormattedCharSequence nameF = clip(f, name, tw - 32);
			g.drawString(f, nameF, rtl ? tx1 - 26 - f.width(nameF) : tx0 + 26, tabY0 + 4, on ? GOLD_HI : INK, false);
			int tw2 = f.width(tally);
			g.drawString(f, tally, rtl ? tx0 + 6 : tx1 - 6 - tw2, tabY0 + 15, SOFT, false);
			// Progress bar.
			int bx0 = rtl ? tx0 + 10 + tw2 : tx0 + 26, bx1 = rtl ? tx1 - 26 : tx1 - 10 - tw2, by = tabY0 + 18;
			g.fill(bx0, by, bx1, by + 2, 0xFF2A2630);
			// Example: a 100 px bar with 3 of 8 quests done fills 37 px; an empty chapter fills
			// nothing, which also avoids a division by zero.
			int fw = tot == 0 ? 0 : (bx1 - bx0) * dn / tot;
			// Under right-to-left the bar fills from the right edge.
			if (rtl) g.fill(bx1 - fw, by, bx1, by + 2, GOLD);
			else g.fill(bx0, by, bx0 + fw, by + 2, GOLD);
			// Notification badge: this chapter has pending rewards awaiting Claim.
			int waiting = QuestClient.waiting(i);
			if (waiting > 0) {
				String num = String.valueOf(waiting);
				Component badge = Component.literal(num);
				int bw = f.width(badge) + 6;
				// The badge overhangs the tab's outer corner by 3 px.
				int bxx = rtl ? tx0 - 3 : tx1 - bw + 3;
				g.fill(bxx, tabY0 - 4, bxx + bw, tabY0 + 7, 0xFFB8862A);
				g.drawString(f, badge, bxx + 3, tabY0 - 2, 0xFF1A1206, false);
			}
		}
	}

	private void canvas(GuiGraphics g, int mx, int my) {
		Font f = font;
		g.fill(cx0, cy0, cx1, cy1, 0x60000000);
		frame(g, cx0, cy0, cx1, cy1, 0xFF2E2A22);
		// Chapter heading inside the canvas.
		Component head = Component.translatable("aoso.quest.chapter." + (chapter + 1))
				.withStyle(s -> s.withColor(GOLD)).append(Component.literal("  "))
				.append(Component.translatable("aoso.quest.chapter." + (chapter + 1) + ".sub")
						.withStyle(s -> s.withColor(0xFF8C8270)));
		FormattedCharSequence headF = clip(f, head, cx1 - cx0 - 16);
		int hw = f.width(headF);
		g.drawString(f, headF, rtl ? cx1 - 8 - hw : cx0 + 8, cy0 + 6, 0xFF8C8270, false);
		// The map area starts under the 18 px heading; the scissor clips both lines and nodes to
		// it.
		int my0 = cy0 + 18;
		g.enableScissor(cx0 + 1, my0, cx1 - 1, cy1 - 1);
		List<Quests.Quest> qs = Quests.chapter(chapter);
		var state = QuestClient.state;
		// Connector lines (drawn first, under the nodes).
		for (Quests.Quest q : qs) {
			for (String pid : q.parents) {
				Quests.Quest p = Quests.get(pid);
				// Parents from another chapter have no place in this grid, so no line is drawn to
				// them.
				if (p == null || p.chapter != chapter) continue;
				boolean doneEdge = state.done.contains(p.id);
				// Bright gold means both ends are done, dim gold means only the parent is done,
				// and dark means the parent is unfinished.
				int lc = doneEdge ? (state.done.contains(q.id) ? GOLD : 0xFF8A7440) : 0xFF2E280E;
				int px = nx(p) + size(p) / 2, py = ny(p) + size(p) / 2;
				int qx = nx(q) + size(q) / 2, qyy = ny(q) + size(q) / 2;
				// Each link is an elbow: across from the parent's centre to the midpoint column,
				// then vertically, then across into the child's centre.
				int midX = (px + qx) / 2;
				hline(g, px, midX, py, lc); vline(g, midX, py, qyy, lc); hline(g, midX, qx, qyy, lc);
			}
		}
		// Nodes are drawn after the links so they cover the line ends.
		for (Quests.Quest q : qs) node(g, q, mx, my);
		g.disableScissor();
		Component drag = Component.translatable("aoso.quest.hint");
		// The hint is drawn after the scissor ends, in the 16 px strip below the canvas.
		g.drawString(f, drag, (x0 + x1 - f.width(drag)) / 2, y1 - 12, 0xFF5E5850, false);
	}

	/** "Claim All" button for the viewed chapter; see {@link QuestNet.Claim}. */
	private void claimAll(GuiGraphics g, int mx, int my) {
		Font f = font;
		int waiting = QuestClient.waiting(chapter);
		// The rectangle is reset every frame, so clicks are ignored when the chapter has nothing
		// waiting.
		allX1 = -1;
		allX0 = -1;
		if (waiting <= 0) return;
		Component label = Component.translatable("aoso.quest.claim_all", waiting);
		int w = f.width(label) + 12;
		// Under right-to-left the button moves to the right corner, across from the summary.
		allX0 = rtl ? x1 - 8 - w : x0 + 8;
		allX1 = allX0 + w; allY0 = y0 + 5; allY1 = allY0 + 13;
		boolean hov = mx >= allX0 && mx < allX1 && my >= allY0 && my < allY1;
		float pulse = 0.5F + 0.5F * Mth.sin(time * 0.18F);
		// When not hovered, the pulse moves the red channel between 46 and 66 and the green
		// channel between 36 and 52.
		g.fill(allX0, allY0, allX1, allY1, hov ? 0xFF5A4416 : (0xFF << 24) | ((int) (46 + 20 * pulse) << 16) | ((int) (36 + 16 * pulse) << 8) | 0x10);
		frame(g, allX0, allY0, allX1, allY1, GOLD_HI);
		g.drawString(f, label, allX0 + 6, allY0 + 3, GOLD_HI, false);
	}

	private void node(GuiGraphics g, Quests.Quest q, int mx, int my) {
		int size = size(q), px = nx(q), py = ny(q);
		// Nodes wholly outside the canvas are skipped; nodes partly inside are cut by the scissor
		// that canvas() set.
		if (px + size < cx0 || px > cx1 || py + size < cy0 || py > cy1) return;
		St s = st(q);
		boolean sel = q.id.equals(selected);
		// inCanvas() stops hover on the parts of a node that lie over the heading strip or outside
		// the map.
		boolean hov = mx >= px && mx < px + size && my >= py && my < py + size && inCanvas(mx, my);
		// Ready aura.
		if (s == St.DONE) {
			// The aura alpha swings between 60 and 170; the outer ring uses a third of it and the
			// inner ring half.
			int a = (int) (60 + 110 * (0.5F + 0.5F * Mth.sin(time * 0.18F)));
			g.fill(px - 4, py - 4, px + size + 4, py + size + 4, (a / 3) << 24 | 0xF2CF6A);
			g.fill(px - 2, py - 2, px + size + 2, py + size + 2, (a / 2) << 24 | 0xF2CF6A);
		}
		// Tile fill and border by state.
		int fill;
		int border;
		switch (s) {
			case DONE -> { fill = 0xFF33280F; border = GOLD_HI; }
			case CLAIMED -> { fill = 0xFF221D12; border = GOLD; }
			case OPEN -> { fill = 0xFF161B2A; border = 0xFF8FA2CC; }
			default -> { fill = 0xFF0C0C11; border = 0xFF35343E; }
		}
		g.fill(px, py, px + size, py + size, fill);
		frame(g, px, py, px + size, py + size, hov ? 0xFFFFFFFF : border);
		// Finale tiles get a second inner frame in their border colour at reduced alpha.
		if (q.finale) frame(g, px + 2, py + 2, px + size - 2, py + size - 2, 0x90000000 | (border & 0x00FFFFFF));
		if (sel) frame(g, px - 2, py - 2, px + size + 2, py + size + 2, 0xFFFFFFFF);
		// Icon.
		g.renderItem(icon(q.icon), px + (size - 16) / 2, py + (size - 16) / 2);
		g.pose().pushPose();
		// The overlays are moved forward in depth so they are drawn on top of the item icon.
		g.pose().translate(0, 0, 300);
		if (s == St.LOCKED) g.fill(px + 1, py + 1, px + size - 1, py + size - 1, 0xA8050508);
		if (s == St.CLAIMED) g.drawString(font, "\u2714", px + size - 7, py + size - 9, GREEN, true);
		if (s == St.DONE) {   // "turn me in" mark
			g.fill(px + size - 6, py - 3, px + size + 3, py + 7, 0xFFE0B040);
			g.drawString(font, "!", px + size - 3, py - 2, 0xFF1A1206, false);
		}
		g.pose().popPose();
	}

	private void detail(GuiGraphics g, int mx, int my) {
		Font f = font;
		g.fill(dx0, dy0, dx1, dy1, 0xF0100E16);
		frame(g, dx0, dy0, dx1, dy1, 0xFF5A4A28);
		// The button stays disabled until this frame reaches the point where it is drawn.
		claimX1 = -1;
		claimX0 = -1;
		Quests.Quest q = selected == null ? null : Quests.get(selected);
		if (q == null) return;
		St s = st(q);
		int tw = dx1 - dx0 - 16;

		// Reserve the Claim button first, then scroll the content in between.
		int footTop = dy1 - 26;
		// The clip ends 2 px above the 26 px footer, so scrolled content never covers the Claim
		// button.
		g.enableScissor(dx0 + 1, dy0 + 1, dx1 - 1, footTop - 2);
		// top records the scrolled start, so y - top later measures content height whatever the
		// scroll.
		int y = (int) (dy0 + 8 - detailScroll), top = y;
		// Icon + title.
		g.pose().pushPose();
		int ix = rtl ? dx1 - 8 - 32 : dx0 + 8;
		// The 1.5 scale turns the 16 px icon into 24 px, inset 4 px within its 32 px slot.
		g.pose().translate(ix + 4, y, 0);
		g.pose().scale(1.5F, 1.5F, 1F);
		g.renderItem(icon(q.icon), 0, 0);
		g.pose().popPose();
		List<FormattedCharSequence> tl = f.split(Component.translatable(q.title()), tw - 40);
		// Title lines are centred on the 24 px icon: one line starts 7 px down, and three or more
		// lines start at the top.
		int ty = y + Math.max(0, (24 - tl.size() * 10) / 2);
		for (FormattedCharSequence t : tl) {
			g.drawString(f, t, rtl ? dx1 - 48 - f.width(t) : dx0 + 48, ty, q.finale ? GOLD_HI : GOLD, true);
			ty += 10;
		}
		// At least 28 px is taken, so a short title still clears the icon.
		y += Math.max(28, tl.size() * 10 + 4);

		// State.
		y = wrap(g, Component.translatable("aoso.quest.state." + s.name().toLowerCase(Locale.ROOT)), y, stColor(s));
		// Locked quests list each unfinished parent; ids with no matching quest are skipped.
		if (s == St.LOCKED) {
			List<Component> needs = new ArrayList<>();
			for (String pid : q.parents)
				if (!QuestClient.state.done.contains(pid)) {
					Quests.Quest p = Quests.get(pid);
					if (p != null) needs.add(Component.translatable(p.title()));
				}
			for (Component c : needs) y = wrap(g, Component.literal("\u2022 ").append(c), y, 0xFF5A5650);
		}
		y += 4;
		// Goals.
		y = line(g, Component.translatable("aoso.quest.goals"), y, GOLD);
		// The rule sits just under the header, which line() has already advanced past by 11 px.
		g.fill(dx0 + 8, y - 1, dx1 - 8, y, 0x405A4A28);
		y += 3;
		for (int i = 0; i < q.goals.size(); i++) {
			boolean met = QuestClient.state.met(q, i);
			Component gc = goal(q.goals.get(i), met);
			Component row = Component.literal(met ? "\u2714 " : "\u25C7 ")
					.withStyle(st -> st.withColor(met ? GREEN : SOFT)).append(gc);
			y = wrap(g, row, y, met ? 0xFFB8D8B0 : INK);
		}
		y += 6;
		// Rewards.
		y = line(g, Component.translatable("aoso.quest.gifts"), y, GOLD);
		g.fill(dx0 + 8, y - 1, dx1 - 8, y, 0x405A4A28);
		y += 3;
		// Gift slots are 20 px apart: a 180 px text width gives 9 per row, and max(1, ...) keeps a
		// narrow column from dividing by zero.
		int gx = 0, perRow = Math.max(1, (tw) / 20);
		for (Quests.Gift gift : q.gifts) {
			ItemStack stack = icon(gift.item());
			// The count goes on a copy so the cached icon stack keeps its own count.
			stack = stack.copyWithCount(gift.count());
			int col = gx % perRow, rowN = gx / perRow;
			int cx = rtl ? dx1 - 8 - 18 - col * 20 : dx0 + 8 + col * 20;
			int cy = y + rowN * 20;
			g.fill(cx - 1, cy - 1, cx + 17, cy + 17, 0x30FFFFFF);
			g.renderItem(stack, cx, cy);
			g.renderItemDecorations(f, stack, cx, cy);
			// my < footTop stops tooltips for gifts scrolled under the footer.
			if (mx >= cx && mx < cx + 16 && my >= cy && my < cy + 16 && my < footTop) {
				g.pose().pushPose();
				g.pose().translate(0, 0, 400);
				g.renderTooltip(f, stack, mx, my);
				g.pose().popPose();
			}
			gx++;
		}
		// The row count is rounded up: 10 gifts at 9 per row take 2 rows, or 40 px, and no gifts
		// take none.
		y += ((gx + perRow - 1) / perRow) * 20 + 2;
		if (q.xp > 0) y = line(g, Component.translatable("aoso.quest.xp", q.xp), y, 0xFF9CE07A);
		y += 6;
		g.fill(dx0 + 8, y - 3, dx1 - 8, y - 2, 0x405A4A28);
		y = wrap(g, Component.translatable(q.desc()), y, 0xFFCFC816);
		g.disableScissor();
		// Total content height, independent of scroll: y and top both have detailScroll subtracted,
		// so their difference measures from the unscrolled top. mouseScrolled uses this value from the
		// last frame as the scroll limit.
		detailContent = (y - top) + 8;

		// Claim button, pinned below the scrolling content.
		claimX0 = dx0 + 10; claimX1 = dx1 - 10; claimY0 = dy1 - 22; claimY1 = dy1 - 6;
		// Only DONE quests can be claimed.
		boolean can = s == St.DONE;
		boolean hov = can && mx >= claimX0 && mx < claimX1 && my >= claimY0 && my < claimY1;
		g.fill(claimX0, claimY0, claimX1, claimY1, can ? (hov ? 0xFF5A4416 : 0xFF3A2C10) : 0xFF16141A);
		frame(g, claimX0, claimY0, claimX1, claimY1, can ? GOLD_HI : 0xFF34303A);
		Component cl = Component.translatable(s == St.DONE ? "aoso.quest.claim"
				: s == St.CLAIMED ? "aoso.quest.claimed" : "aoso.quest.not_yet");
		g.drawString(f, cl, (claimX0 + claimX1 - f.width(cl)) / 2, claimY0 + 4, can ? GOLD_HI : 0xFF5A5650, false);
		// A disabled button is still drawn, but its rectangle is cleared so clicks pass through.
		if (!can) { claimX1 = -1; claimX0 = -1; }

		// Scroll indicator for content taller than the view.
		int viewH = footTop - 2 - dy0;
		if (detailContent > viewH) {
			float frac = (float) (detailScroll / Math.max(1, detailContent - viewH));
			// The bar is in proportion to the visible share, with a minimum of 12 px: a 200 px
			// view of 400 px content gives a 100 px bar.
			int barH = Math.max(12, viewH * viewH / detailContent);
			int barY = dy0 + 2 + (int) ((viewH - 4 - barH) * frac);
			int barX = rtl ? dx0 + 2 : dx1 - 4;
			g.fill(barX, barY, barX + 2, barY + barH, 0x80C9A44A);
		}
	}

	private static int stColor(St s) {
		return switch (s) { case DONE -> GOLD_HI; case CLAIMED -> 0xFF8FC08A; case OPEN -> 0xFF9FB300; default -> DIM; };
	}

	private Component goal(Quests.Goal goal, boolean met) {
		Minecraft mc = Minecraft.getInstance();
		return switch (goal) {
			case Quests.Have h -> {
				Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(h.item()));
				// Progress is capped at the goal count and shows 0 while no player exists.
				int have = mc.player == null ? 0 : Math.min(h.count(),
						mc.player.getInventory().countItem(item));
				Component name = new ItemStack(item).getHoverName();
				Component base = h.count() == 1
						? Component.translatable("aoso.quest.goal.have1", name)
						: Component.translatable("aoso.quest.goal.have", name, h.count());
				// The "(have/count)" suffix appears only for counts above one that are not yet
				// met.
				yield h.count() > 1 && !met
						? base.copy().append(Component.literal("  (" + have + "/" + h.count() + ")")
								.withStyle(s -> s.withColor(SOFT)))
						: base;
			}
			case Quests.Visit v -> Component.translatable("aoso.quest.goal.visit",
					Component.translatable("aoso.quest.dim."
							+ Identifier.parse(v.dim()).getPath()));
			case Quests.Kill k -> {
				EntityType<?> et = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(k.entity()));
				// Kills come from the client state counter named "kill:" plus the entity id,
				// capped at the goal count.
				int kills = Math.min(k.count(), QuestClient.state.count("kill:" + k.entity()));
				Component base = k.count() == 1
						? Component.translatable("aoso.quest.goal.kill1", et.getDescription())
						: Component.translatable("aoso.quest.goal.kill", et.getDescription(), k.count());
				yield k.count() > 1 && !met
						? base.copy().append(Component.literal("  (" + kills + "/" + k.count() + ")")
								.withStyle(s -> s.withColor(SOFT)))
						: base;
			}
			case Quests.Adv a -> Component.translatable("aoso.quest.goal.adv", Component.translatable(a.title()));
			case Quests.Check c -> Component.translatable("aoso.quest.goal." + c.key());
		};
	}

	/**
	 * Cuts the text to a single line and advances 11 px, one more than a wrapped line, which
	 * spaces out section headers.
	 */
	private int line(GuiGraphics g, Component c, int y, int color) {
		FormattedCharSequence s = clip(font, c, dx1 - dx0 - 16);
		int w = font.width(s);
		g.drawString(font, s, rtl ? dx1 - 8 - w : dx0 + 8, y, color, false);
		return y + 11;
	}

	/** Wraps a component to the detail column, returns the next y. */
	private int wrap(GuiGraphics g, Component c, int y, int color) {
		// Uses the same 8 px margins as line(), mirrored under right-to-left.
		int w = dx1 - dx0 - 16;
		for (FormattedCharSequence l : font.split(c, w)) {
			int lw = font.width(l);
			g.drawString(font, l, rtl ? dx1 - 8 - lw : dx0 + 8, y, color, false);
			y += 10;
		}
		return y;
	}

	private static FormattedCharSequence clip(Font f, Component c, int w) {
		// Returns only the first wrapped line; widths below 10 px are raised, and text that
		// produces no lines gives an empty sequence.
		List<FormattedCharSequence> l = f.split(c, Math.max(10, w));
		return l.isEmpty() ? FormattedCharSequence.EMPTY : l.get(0);
	}

	/**
	 * Draws a 1 px outline inside the rectangle, which is why inner frames are inset by 2 px.
	 */
	private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
		g.fill(x0, y0, x1, y0 + 1, c); g.fill(x0, y1 - 1, x1, y1, c);
		g.fill(x0, y0, x0 + 1, y1, c); g.fill(x1 - 1, y0, x1, y1, c);
	}

	private static void hline(GuiGraphics g, int a, int b, int y, int c) {
		// The line is 2 px thick, centred on y; the + 1 makes b part of the line, so the ends meet
		// the vertical segment.
		g.fill(Math.min(a, b), y - 1, Math.max(a, b) + 1, y + 1, c);
	}

	private static void vline(GuiGraphics g, int x, int y0, int y1, int c) {
		g.fill(x - 1, Math.min(y0, y1), x + 1, Math.max(y0, y1) + 1, c);
	}

	// ── input ──────────────────────────────────────────────────────────────

	private boolean inCanvas(double mx, double my) {
		// The 18 px heading strip does not count, so clicks there neither select nodes nor start a
		// drag.
		return mx >= cx0 && mx < cx1 && my >= cy0 + 18 && my < cy1;
	}

	/**
	 * The first quest in chapter order whose tile holds the point wins; locked quests can be hit
	 * and selected too.
	 */
	private Quests.Quest nodeAt(double mx, double my) {
		if (!inCanvas(mx, my)) return null;
		for (Quests.Quest q : Quests.chapter(chapter)) {
			int s = size(q), px = nx(q), py = ny(q);
			if (mx >= px && mx < px + s && my >= py && my < py + s) return q;
		}
		return null;
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (button == 0) {
			// This must match the tab geometry in tabs(), or clicks would miss the drawn tabs.
			int gap = 6, tw = (x1 - x0 - 12 - gap * 2) / 3;
			for (int i = 0; i < 3; i++) {
				int slot = rtl ? (2 - i) : i;
				int tx0 = x0 + 6 + slot * (tw + gap);
				if (mx >= tx0 && mx < tx0 + tw && my >= tabY0 && my < tabY1) {
					// Clicking the active tab is taken without a sound and without resetting
					// anything.
					if (i != chapter) { choose(i); click(); }
					return true;
				}
			}
			// claimX0 is non-negative only when the last frame drew an enabled Claim button.
			if (claimX0 >= 0 && mx >= claimX0 && mx < claimX1 && my >= claimY0 && my < claimY1
					&& selected != null) {
				ClientPacketDistributor.sendToServer(new QuestNet.Claim(selected));
				click();
				return true;
			}
			if (allX0 >= 0 && mx >= allX0 && mx < allX1 && my >= allY0 && my < allY1) {
				// Sends "*" followed by the chapter index, such as "*1", in place of a quest id.
				ClientPacketDistributor.sendToServer(new QuestNet.Claim("*" + chapter));
				click();
				return true;
			}
			Quests.Quest hit = nodeAt(mx, my);
			if (hit != null) {
				// Scroll is kept when the same quest is clicked again and reset for a new one.
				if (!hit.id.equals(selected)) detailScroll = 0;
				selected = hit.id;
				click();
				return true;
			}
			// Only a press on empty canvas starts a pan; mouseDragged() then moves the map.
			if (inCanvas(mx, my)) { dragging = true; return true; }
		}
		return super.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		dragging = false;
		return super.mouseReleased(mx, my, button);
	}

	@Override
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		// The map follows the pointer pixel for pixel, then is clamped to its margins.
		if (dragging) { panX += dx; panY += dy; clampPan(); return true; }
		return super.mouseDragged(mx, my, button, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		if (mx >= dx0 && mx < dx1 && my >= dy0 && my < dy1) {
			// The limit uses detailContent from the last frame: 500 px of content in a 300 px view
			// allows 0..200.
			int viewH = dy1 - 28 - dy0;
			// Each wheel notch moves 14 px; a positive sy scrolls toward the top.
			detailScroll = Mth.clamp(detailScroll - sy * 14, 0, Math.max(0, detailContent - viewH));
			return true;
		}
		if (inCanvas(mx, my)) {
			// With Shift held, the vertical wheel pans sideways; horizontal wheel input always
			// does.
			if (minecraft.hasShiftDown()) panX += sy * 24; else panY += sy * 24;
			panX += sx * 24;
			clampPan();
			return true;
		}
		return super.mouseScrolled(mx, my, sx, sy);
	}

	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		// The same key that opens the book closes it.
		if (QuestClient.OPEN.matches(new KeyEvent(key, scan, 0))) { onClose(); return true; }
		// GLFW codes 49..51 are the digit keys 1..3 and pick chapters 0..2.
		if (key >= 49 && key < 52) { choose(key - 49); return true; } // 1-3 tabs
		return super.keyPressed(key, scan, mods);
	}

	@Override
	public void resize(Minecraft mc, int w, int h) {
		super.resize(mc, w, h);
		// Clearing placed recentres the map for the new window size on the next frame.
		placed = false;
	}

	private static void click() {
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1F));
	}

	/**
	 * The game keeps running while the book is open.
	 */
	@Override
	public boolean isPauseScreen() { return false; }
}
