/*
 * Draws the player's skill tree as a radial map and lets them pan, zoom, select nodes, and send
 * learn or reset requests to the server. init splits the screen into a canvas and a detail panel,
 * mirrored for right-to-left languages. render then draws the header, the canvas (rings, links,
 * heart, nodes, branch labels) and the detail panel, in that order. Each node's screen position
 * comes from its polar angle and radius, scaled by UNIT and zoom around the panned canvas centre,
 * and the same mapping drives drawing and hit testing. The learn and reset button rectangles are
 * rebuilt every frame and read back by mouseClicked, so a click only acts on a button drawn in the
 * last frame.
 */
package com.torrolor.saga.client.skill;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Screen;
import com.torrolor.saga.skill.SkillNet;
import com.torrolor.saga.skill.Skills;
import com.mojang.math.Axis;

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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class SkillScreen extends Screen {
    /**
     * Screen pixels per unit of node radius at zoom 1. Ring radii, the heart halo, the branch
     * labels and the initial fit all scale from it.
     */
    private static final float UNIT = 40f;
    private static final int GOLD = 0xFFC9A44A;
    private static final int GOLD_HI = 0xFFF2CF6A;
    private static final int INK = 0xFFE8E2D0;
    private static final int SOFT = 0xFF9A9384;
    private static final int DIM = 0xFF5A5650;
    private static final int GREEN = 0xFF86D67A;

    /**
     * Set from the current language in init; it mirrors the panel layout, the XP bar, the text
     * alignment and the scrollbar side.
     */
    private boolean rtl;
    /**
     * Outer panel bounds. cx/cy hold the canvas rectangle and dx/dy the detail panel, all
     * recomputed by init.
     */
    private int x0, y0, x1, y1;
    private int cx0, cy0, cx1, cy1;
    private int dx0, dy0, dx1, dy1;

    private double panX, panY;
    /**
     * Negative until the first init computes a fitted zoom. Any later init, such as on a resize,
     * keeps the user's zoom and pan.
     */
    private float zoom = -1;
    private boolean dragging;
    /**
     * Id of the node shown in the detail panel, or null to show the summary instead.
     */
    private String selected;
    /**
     * Sum of partial ticks passed to render; it drives pulses, twinkles and the heart's rotation.
     * The halo sprites use the wall-clock seconds() instead.
     */
    private float time;
    /**
     * How many pixels the detail text is scrolled up. detailContent is the content height measured
     * on the last frame and bounds the scroll range.
     */
    private double detailScroll;
    private int detailContent;

    /**
     * Learn button bounds. learnX0 = -1 means no clickable button this frame. detail() writes
     * these and mouseClicked reads them.
     */
    private int learnX0 = -1, learnY0, learnX1, learnY1;
    /**
     * Reset button bounds, written by header(). resetX0 = -1 means the button is hidden because no
     * ranks are learned.
     */
    private int resetX0 = -1, resetY0, resetX1, resetY1;
    private boolean resetArmed;
    private long resetArmedAt;

    /**
     * Caches one ItemStack per icon id so render does not look up the registry each frame.
     */
    private final Map<String, ItemStack> icons = new HashMap<>();

    public SkillScreen() {
        super(Component.translatable("aoso.skill.title"));
    }

    @Override
    protected void init() {
        rtl = Language.getInstance().isDefaultRightToLeft();
        // Uses a thinner margin on narrow screens so the canvas keeps more room.
        int m = width < 420 ? 4 : 10;
        x0 = m;
        y0 = m;
        x1 = width - m;
        y1 = height - m;

        // Reserves 40 px at the top for the header and 14 px at the bottom for the hint line; the
        // canvas and detail panel share the band between them.
        int top = y0 + 40;
        int bot = y1 - 14;
        // The detail panel takes 30% of the panel width, kept between 150 and 196 px. For a width
        // of 600 the margin is 10, so 0.30 * 580 = 174 px.
        int detailW = Mth.clamp((int) ((x1 - x0) * 0.30), 150, 196);
        // In right-to-left mode the detail panel sits on the left with the canvas to its right;
        // otherwise the two swap sides. Both keep 6 px gaps.
        if (rtl) {
            dx0 = x0 + 6;
            dx1 = dx0 + detailW;
            cx0 = dx1 + 6;
            cx1 = x1 - 6;
        } else {
            cx0 = x0 + 6;
            dx1 = x1 - 6;
            dx0 = dx1 - detailW;
            cx1 = dx0 - 6;
        }
        dy0 = top;
        cy0 = top;
        dy1 = bot;
        cy1 = bot;

        if (zoom < 0) {
            // Fits a span of 12.8 units into the smaller canvas side. For a 400x300 canvas, 300 /
            // 512 ≈ 0.586, which is inside the 0.30 to 1.2 range.
            float fit = Math.min(cx1 - cx0, cy1 - cy0) / (UNIT * 12.8f);
            zoom = Mth.clamp(fit, 0.30f, 1.2f);
            panX = 0;
            panY = 0;
        }
    }

    private static Skills.State st() {
        return SkillClient.state;
    }

    /**
     * Builds the stack lazily on first use. The id is parsed as a resource identifier and looked
     * up in the item registry.
     */
    private ItemStack icon(String id) {
        return icons.computeIfAbsent(id,
                iid -> new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(iid))));
    }


    /**
     * Canvas centre shifted by the pan offset; every node, ring and the heart are placed relative
     * to this point.
     */
    private double ccx() {
        return (cx0 + cx1) / 2.0 + panX;
    }

    private double ccy() {
        return (cy0 + cy1) / 2.0 + panY;
    }

    /**
     * Angle is in degrees and radius in units. At angle 0, radius 2 and zoom 1 the node sits 80 px
     * right of centre. At angle 90 it sits 80 px below, because screen y grows downward.
     */
    private double sx(Skills.Node n) {
        return ccx() + Math.cos(Math.toRadians(n.angle)) * n.radius * UNIT * zoom;
    }

    private double sy(Skills.Node n) {
        return ccy() + Math.sin(Math.toRadians(n.angle)) * n.radius * UNIT * zoom;
    }

    /**
     * Half the node's drawn size in unscaled pixels. It is used for drawing, culling and hit
     * radius.
     */
    private static float half(Skills.Node n) {
        return switch (n.kind) {
            case MINOR -> 10;
            case NOTABLE -> 13;
            case KEYSTONE -> 16;
        };
    }

    /**
     * Visual state of a node. look() picks it and node() and halo() style by it.
     */
    private enum Look {LOCKED, REACH, LEARNABLE, PART, MASTER}

    /**
     * Checks in priority order: fully ranked gives MASTER. Partly ranked gives LEARNABLE if
     * another rank can be bought, otherwise PART. Unranked nodes are LEARNABLE, then REACH if
     * reachable, else LOCKED.
     */
    private static Look look(Skills.Node n) {
        Skills.State s = st();
        int r = s.rank(n.id);
        if (r >= n.ranks) {
            return Look.MASTER;
        }
        if (r > 0) {
            return s.canLearn(n) ? Look.LEARNABLE : Look.PART;
        }
        if (s.canLearn(n)) {
            return Look.LEARNABLE;
        }
        return s.reachable(n) ? Look.REACH : Look.LOCKED;
    }

    /**
     * Returns the node nearest the cursor among those whose hit circle, 1.25 times the half size
     * times zoom, contains it. For a minor node at zoom 1 that is 12.5 px. Positions outside the
     * canvas never hit.
     */
    private Skills.Node nodeAt(double mx, double my) {
        if (!inCanvas(mx, my)) {
            return null;
        }
        Skills.Node best = null;
        double bestD = Double.MAX_VALUE;
        for (Skills.Node n : Skills.all()) {
            double dx = mx - sx(n);
            double dy = my - sy(n);
            double d2 = dx * dx + dy * dy;
            double r = half(n) * 1.25 * zoom;
            if (d2 <= r * r && d2 < bestD) {
                bestD = d2;
                best = n;
            }
        }
        return best;
    }

    private boolean inCanvas(double mx, double my) {
        return mx >= cx0 && mx < cx1 && my >= cy0 && my < cy1;
    }


    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // Dark fill over the whole screen, then 170 one-pixel stars.
        g.fill(0, 0, width, height, 0xEC04030A);
        // Hashed star positions stay fixed; only their brightness twinkles over time
        int salt = 0x2C1B3C6D;
        for (int i = 0; i < 170; i++) {
            // Mixes the index through multiply, xor and shift so each star gets a fixed position.
            // The low bits pick x and the bits from 9 up pick y.
            int h = i * 0x27D4EB2F ^ salt;
            h = (h ^ (h >>> 15)) * 0x4BF19F61;
            // Math.max(1, ...) keeps the modulus nonzero when width or height is 0.
            int sx = Math.floorMod(h, Math.max(1, width));
            int sy = Math.floorMod(h >>> 9, Math.max(1, height));
            float tw = 0.5f + 0.5f * Mth.sin(time * 0.04f + i * 2.1f);
            // i % 6 sets a brightness tier. Stars with i % 6 == 0 stay at alpha 30, while tier 5
            // twinkles between 30 and 160.
            int a = (int) (30 + 130 * tw * ((i % 6) / 5f));
            g.fill(sx, sy, sx + 1, sy + 1, (a << 24) | 0xE8E0FF);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Advances the animation clock before anything is drawn, so every part of this frame uses
        // the same time.
        time += partial;
        // super.render draws renderBackground and any widgets before the panel is painted on top.
        super.render(g, mx, my, partial);
        // Drops an armed reset if the confirming click has not come within 3 seconds.
        if (resetArmed && System.currentTimeMillis() - resetArmedAt > 3000) {
            resetArmed = false;
        }

        Font font = this.font;
        g.fill(x0, y0, x1, y1, 0xC00A0910);
        frame(g, x0, y0, x1, y1, GOLD);
        frame(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0x60C9A44A);

        header(g, mx, my);
        canvas(g, mx, my);
        detail(g, mx, my);

        // Centred hint line in the 14 px strip reserved at the bottom in init.
        MutableComponent hint = Component.translatable("aoso.skill.hint");
        g.drawString(font, hint, (x0 + x1 - font.width(hint)) / 2, y1 - 11, 0xFF5E5850, false);

        // The tooltip is drawn last so it lies over the canvas and detail panel.
        Skills.Node hover = nodeAt(mx, my);
        if (hover != null) {
            List<Component> tip = new ArrayList<>();
            // Copied into a final local so the style lambda can capture it.
            final int color = Skills.BRANCH_COLOR[hover.branch];
            tip.add(Component.translatable(hover.name()).withStyle(s -> s.withColor(color)));
            tip.add(Component.translatable("aoso.skill.rank", st().rank(hover.id), hover.ranks)
                    .withStyle(s -> s.withColor(SOFT)));
            g.renderComponentTooltip(font, tip, mx, my);
        }
    }

    /**
     * Draws the centred title, the level and XP bar on one side, the points counter on the other,
     * and the reset button under the counter when any rank is learned.
     */
    private void header(GuiGraphics g, int mx, int my) {
        Font font = this.font;
        Skills.State s = st();

        MutableComponent title = AosoFonts.titled(Component.translatable("aoso.skill.title"));
        g.drawString(font, title, (x0 + x1 - font.width(title)) / 2, y0 + 7, GOLD_HI, true);

        MutableComponent lvl = Component.translatable("aoso.skill.level", s.level);
        // Level 100 shows the max label and a full bar instead of an XP fraction.
        boolean max = s.level >= 100;
        MutableComponent xp = max ? Component.translatable("aoso.skill.max")
                : Component.literal(s.xp + "/" + Skills.need(s.level));
        int barW = Math.min(150, (x1 - x0) / 3);
        int bx0 = rtl ? x1 - 10 - barW : x0 + 10;
        int bx1 = bx0 + barW;

        g.drawString(font, lvl, rtl ? bx1 - font.width(lvl) : bx0, y0 + 7, GOLD_HI, true);
        int by = y0 + 20;
        g.fill(bx0, by, bx1, by + 5, 0xFF1C1A24);
        frame(g, bx0 - 1, by - 1, bx1 + 1, by + 6, 0xFF4A4232);
        // Bar fill width. With xp 30, a need of 120 and a 150 px bar, 0.25 * 150 = 37 px. The
        // clamp keeps the fill inside the bar if xp exceeds the need.
        int fw = (int) (barW * (max ? 1 : Mth.clamp((float) s.xp / Skills.need(s.level), 0, 1)));
        // In right-to-left mode the bar fills from its right edge.
        if (rtl) {
            g.fillGradient(bx1 - fw, by, bx1, by + 5, GOLD_HI, 0xFFB8862A);
        } else {
            g.fillGradient(bx0, by, bx0 + fw, by + 5, GOLD_HI, 0xFFB8862A);
        }
        g.drawString(font, xp, rtl ? bx1 - font.width(xp) : bx0, by + 8, SOFT, false);

        int pts = s.points();
        MutableComponent pc = Component.translatable("aoso.skill.points", pts);
        int px = rtl ? x0 + 10 : x1 - 10 - font.width(pc);
        if (pts > 0) {
            // Pulses the highlight behind the counter between alpha 40 and 100 while unspent
            // points remain.
            int a = (int) (40 + 60 * (0.5f + 0.5f * Mth.sin(time * 0.20f)));
            g.fill(px - 4, y0 + 4, px + font.width(pc) + 4, y0 + 17, (a << 24) | 0xF2CF6A);
        }
        g.drawString(font, pc, px, y0 + 7, pts > 0 ? GOLD_HI : SOFT, true);

        // Hidden by default each frame, so a reset button from an earlier frame stays unclickable
        // after all ranks are gone.
        resetX0 = -1;
        if (!s.ranks.isEmpty()) {
            int cost = 15;
            // The label switches to the confirm text while armed; the cost value is passed to both
            // keys.
            MutableComponent rt = Component.translatable(resetArmed ? "aoso.skill.reset.sure"
                    : "aoso.skill.reset", cost);
            int bw = font.width(rt) + 10;
            resetX0 = rtl ? x0 + 8 : x1 - 8 - bw;
            resetX1 = resetX0 + bw;
            resetY0 = y0 + 21;
            resetY1 = resetY0 + 13;
            boolean hot = mx >= resetX0 && mx < resetX1 && my >= resetY0 && my < resetY1;
            g.fill(resetX0, resetY0, resetX1, resetY1, resetArmed ? 0xFF4A1410 : hot ? 0xFF2A2018 : 0xFF16141A);
            frame(g, resetX0, resetY0, resetX1, resetY1, resetArmed ? 0xFFE05A40 : 0xFF5A4A28);
            g.drawString(font, rt, resetX0 + 5, resetY0 + 3, resetArmed ? 0xFFFF9A80 : SOFT, false);
        }
    }

    /**
     * Draws, clipped to the canvas interior, the guide rings, then the links, then the heart, then
     * the nodes, then the branch labels. Later items cover earlier ones.
     */
    private void canvas(GuiGraphics g, int mx, int my) {
        g.fill(cx0, cy0, cx1, cy1, 0x50000000);
        frame(g, cx0, cy0, cx1, cy1, 0xFF2E2A22);
        g.enableScissor(cx0 + 1, cy0 + 1, cx1 - 1, cy1 - 1);

        double cx = ccx();
        double cy = ccy();
        Skills.State s = st();

        // Four faint guide circles at fixed radii in units, scaled like node positions.
        float[] ringR = {1.35f, 2.45f, 3.6f, 4.75f};
        for (float r : ringR) {
            circle(g, cx, cy, r * UNIT * zoom, 0x18C9A44A);
        }

        for (Skills.Node n : Skills.all()) {
            final int color = Skills.BRANCH_COLOR[n.branch];
            List<String> parents = Skills.parents(n);
            boolean lit = s.rank(n.id) > 0;
            // Nodes with no parents link straight to the centre; a learned root gets a solid 2 px
            // line in its branch colour.
            if (parents.isEmpty()) {
                segment(g, cx, cy, sx(n), sy(n), lit ? (0xFF << 24) | color : 0xFF2C2A34, lit ? 2 : 1.5f);
            }
            for (String pid : parents) {
                Skills.Node p = Skills.get(pid);
                // Parent ids missing from the tree are skipped instead of drawn.
                if (p == null) {
                    continue;
                }
                // A link is solid and 2 px wide when both ends are learned. It is a
                // semi-transparent branch colour when only the parent is learned, and dark grey
                // otherwise.
                boolean active = lit && s.rank(p.id) > 0;
                int pr = s.rank(p.id) > 0 ? 1 : 0;
                int c = active ? (0xFF << 24) | color : pr > 0 ? 0x90000000 | color : 0xFF2C2A34;
                segment(g, sx(p), sy(p), sx(n), sy(n), c, active ? 2 : 1.5f);
            }
        }

        heart(g, cx, cy);

        // Nodes are drawn in a second pass so every link lies beneath every node.
        for (Skills.Node n : Skills.all()) {
            node(g, n, mx, my);
        }

        Font font = this.font;
        // Six branch captions placed at 5.75 units, outside the outermost guide ring. Each shows
        // the branch's learned ranks against its total; for example, ranks 1 and 2 of 3 and 2
        // across two nodes read 3/5.
        for (int b = 0; b < 6; b++) {
            double a = Math.toRadians(Skills.BRANCH_ANGLE[b]);
            double lr = 5.75 * UNIT * zoom;
            int lx = (int) (cx + Math.cos(a) * lr);
            int ly = (int) (cy + Math.sin(a) * lr);
            MutableComponent cap = Component.translatable("aoso.skill.branch." + Skills.BRANCH_KEY[b]);
            int got = 0;
            int all = 0;
            for (Skills.Node n : Skills.all()) {
                if (n.branch == b) {
                    got += s.rank(n.id);
                    all += n.ranks;
                }
            }
            MutableComponent frac = Component.literal(got + "/" + all);
            g.drawString(font, cap, lx - font.width(cap) / 2, ly - 8, (0xFF << 24) | Skills.BRANCH_COLOR[b], true);
            g.drawString(font, frac, lx - font.width(frac) / 2, ly + 2, SOFT, false);
        }
        g.disableScissor();
    }

    /**
     * Draws the centre ornament with the pose translated to the canvas centre and scaled by zoom,
     * so its fixed pixel sizes shrink and grow with the tree.
     */
    private void heart(GuiGraphics g, double cx, double cy) {
        float z = zoom;
        float pulse = 0.5f + 0.5f * Mth.sin(time * 0.08f);
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0.0);
        g.pose().scale(z, z, 1);
        float t = seconds();
        // Additive blending for the glowing sprites, switched back before the opaque squares so
        // they cover rather than brighten.
        additive(true);
        sprite(g, HALO_GLOW, 64, UNIT + 4f * pulse, 0f, 0xF2CF6A, 0.45f + 0.20f * pulse);
        sprite(g, HALO_RING, 128, UNIT * 0.75f, t * 9f, 0xF2CF6A, 0.50f);
        sprite(g, HALO_RING, 128, UNIT * 0.625f, -t * 13f, 0xC9A44A, 0.30f);
        additive(false);
        g.pose().pushPose();
        // Two nested squares turning in opposite directions at different rates; the outer one
        // starts at 45 degrees.
        g.pose().rotate(Axis.ZP.rotationDegrees(45f + time * 0.3f));
        g.fill(-17, -17, 17, 17, 0xFF8A6A28);
        g.fill(-15, -15, 15, 15, 0xFF1A1408);
        g.pose().popPose();
        g.pose().pushPose();
        g.pose().rotate(Axis.ZP.rotationDegrees(-time * 0.2f));
        g.fill(-15, -15, 15, 15, GOLD);
        g.fill(-13, -13, 13, 13, 0xFF221A0C);
        g.pose().popPose();
        // Offset by -8 to centre the 16 px item icon on the origin.
        g.renderItem(icon("minecraft:nether_star"), -8, -8);
        g.pose().popPose();
    }

    /**
     * Draws one node at its scaled position. Steps: cull, pick colours by look, halo, keystone
     * square, rotated diamond, icon, then lock shade and rank pips in front.
     */
    private void node(GuiGraphics g, Skills.Node n, int mx, int my) {
        double x = sx(n);
        double y = sy(n);
        float r = half(n);
        float z = zoom;
        // Skips nodes whose box, padded to twice the half size, lies fully outside the canvas.
        if (x + r * 2 * z < cx0 || x - r * 2 * z > cx1 || y + r * 2 * z < cy0 || y - r * 2 * z > cy1) {
            return;
        }

        Look lk = look(n);
        final int color = Skills.BRANCH_COLOR[n.branch];
        boolean sel = n.id.equals(selected);
        boolean hov = nodeAt(mx, my) == n;
        // Each node's angle offsets the pulse phase, so nodes pulse out of step.
        float pulse = 0.5f + 0.5f * Mth.sin(time * 0.18f + n.angle);

        int border;
        int centre;
        // LEARNABLE borders pulse their alpha from 150 to 255. PART, REACH and MASTER have fixed
        // colours, and any other look is drawn as locked grey.
        switch (lk) {
            case LEARNABLE -> {
                border = ((int) (150 + 105 * pulse) << 24) | color;
                centre = st().rank(n.id) > 0 ? (0xFF << 24) | darker(color, 0.5f) : 0xFF16141E;
            }
            case PART -> {
                border = (0xFF << 24) | color;
                centre = (0xFF << 24) | darker(color, 0.5f);
            }
            case REACH -> {
                border = (0xFF << 24) | darker(color, 0.45f);
                centre = 0xFF100F16;
            }
            case MASTER -> {
                border = 0xFFFFF0C0;
                centre = (0xFF << 24) | color;
            }
            default -> {
                border = 0xFF2E2C36;
                centre = 0xFF0B0A0F;
            }
        }

        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(z, z, 1);

        // Only nodes with a rank or an available rank get a halo; REACH and LOCKED nodes stay
        // flat.
        if (lk == Look.MASTER || lk == Look.PART || lk == Look.LEARNABLE) {
            halo(g, n, lk, color, r);
        }

        // Keystones get a square plate behind the diamond, border colour with a centre-coloured
        // inner square.
        if (n.kind == Skills.Kind.KEYSTONE) {
            g.fill((int) -r + 2, (int) -r + 2, (int) r - 2, (int) r - 2, border);
            g.fill((int) -r + 4, (int) -r + 4, (int) r - 4, (int) r - 4, centre);
        }

        g.pose().pushPose();
        // A square rotated 45 degrees gives the diamond. Its half side is 0.78 of the node half
        // size, so its corners reach about 1.1 times it.
        g.pose().rotate(Axis.ZP.rotationDegrees(45));
        float d = r * 0.78f;
        // Selected or hovered nodes get a white border in place of the look colour.
        g.fill((int) -d - 1, (int) -d - 1, (int) d + 1, (int) d + 1, sel || hov ? 0xFFFFFFFF : border);
        g.fill((int) -d + 1, (int) -d + 1, (int) d - 1, (int) d - 1, centre);
        // Notables get a translucent inner square in the border colour, marking them apart from
        // minor nodes.
        if (n.kind == Skills.Kind.NOTABLE) {
            g.fill((int) -d + 3, (int) -d + 3, (int) d - 3, (int) d - 3, (border & 0xFFFFFF) | 0x50000000);
        }
        g.pose().popPose();

        // Repaints the keystone's inner square over the diamond, so only the diamond's corners
        // show outside the plate.
        if (n.kind == Skills.Kind.KEYSTONE) {
            g.fill((int) -r + 4, (int) -r + 4, (int) r - 4, (int) r - 4, centre);
        }

        // Shrinks the 16 px icon to 12 px for minor and about 14 px for notable nodes; keystones
        // keep full size.
        float is = n.kind == Skills.Kind.MINOR ? 0.75f : n.kind == Skills.Kind.NOTABLE ? 0.9f : 1f;
        g.pose().pushPose();
        g.pose().scale(is, is, 1);
        g.renderItem(icon(n.icon), -8, -8);
        g.pose().popPose();

        // Moves forward in depth so the lock shade and rank pips draw in front of the item icon.
        g.pose().translate(0, 0, 200);
        if (lk == Look.LOCKED) {
            g.pose().pushPose();
            g.pose().rotate(Axis.ZP.rotationDegrees(45));
            g.fill((int) -d + 1, (int) -d + 1, (int) d - 1, (int) d - 1, 0x9A050508);
            g.pose().popPose();
        }

        // Rank pips are 3 px squares at a 4 px pitch, centred under the node. For 3 ranks w is 11
        // and the pips start at x = -5, -1 and 3.
        if (n.ranks > 1) {
            int got = st().rank(n.id);
            int w = n.ranks * 4 - 1;
            int py = (int) (r + 3);
            for (int i = 0; i < n.ranks; i++) {
                int px = -w / 2 + i * 4;
                g.fill(px, py, px + 3, py + 3, i < got ? (0xFF << 24) | color : 0xFF2A2830);
            }
        }
        g.pose().popPose();
    }


    /**
     * Draws the detail panel: either the summary or the selected node's text, clipped and
     * scrolled. A learn button sits under the clip when a node is selected, and a scrollbar
     * appears when the text overflows.
     */
    private void detail(GuiGraphics g, int mx, int my) {
        Font font = this.font;
        g.fill(dx0, dy0, dx1, dy1, 0xF0100E16);
        frame(g, dx0, dy0, dx1, dy1, 0xFF5A4A28);
        // Cleared each frame; it is set again below only when a learnable node's button is drawn.
        learnX0 = -1;
        Skills.Node sel = selected == null ? null : Skills.get(selected);
        // Bottom of the scrollable area. With a node selected it stops 26 px up to leave room for
        // the learn button.
        int btnH = sel == null ? (dy1 - 4) : (dy1 - 26);
        g.enableScissor(dx0 + 1, dy0 + 1, dx1 - 1, btnH - 2);
        // Content starts 8 px into the panel, shifted up by the scroll offset.
        int top = (int) (dy0 + 8 - detailScroll);
        int y = top;
        Skills.State s = st();

        if (sel == null) {
            y = summary(g, y);
        } else {
            final int color = 0xFF << 24 | Skills.BRANCH_COLOR[sel.branch];
            // The 16 px icon drawn at 1.5x fills 24 px, placed at the panel's leading edge.
            int ix = rtl ? dx1 - 8 - 24 : dx0 + 8;
            g.pose().pushPose();
            g.pose().translate(ix + 4, y, 0);
            g.pose().scale(1.5f, 1.5f, 1);
            g.renderItem(icon(sel.icon), 0, 0);
            g.pose().popPose();
            int tx = dx0 + 44;
            // The name wraps in the space beside the icon column, 56 px narrower than the panel.
            var lines = font.split(Component.translatable(sel.name()), dx1 - dx0 - 56);
            int yy = y + 1;
            for (var ln : lines) {
                g.drawString(font, ln, rtl ? dx1 - 44 - font.width(ln) : tx, yy, color, true);
                yy += 10;
            }
            MutableComponent kind = Component.translatable("aoso.skill.kind." + sel.kind.name().toLowerCase(Locale.ROOT))
                    .append(Component.literal(" \u00b7 "))
                    .append(Component.translatable("aoso.skill.branch." + Skills.BRANCH_KEY[sel.branch]));
            var sub = clip(font, kind, dx1 - dx0 - 56);
            g.drawString(font, sub, rtl ? dx1 - 44 - font.width(sub) : tx, yy, SOFT, false);
            // Moves at least 28 px below the top so the text below clears the enlarged icon even
            // for a one-line name.
            yy = Math.max(y + 28, yy + 12);

            int rank = s.rank(sel.id);
            yy = wrap(g, Component.translatable("aoso.skill.rank", rank, sel.ranks), yy,
                    rank >= sel.ranks ? GOLD_HI : INK);
            yy += 3;
            // Describes one rank's effect by filling the description with rank-1 values.
            yy = wrap(g, Component.translatable(sel.desc(), args(sel, 1)), yy, 0xFFD8D0BC);
            // For multi-rank nodes already learned, adds the current total, with values scaled by
            // the learned rank.
            if (sel.ranks > 1 && rank > 0) {
                yy += 3;
                yy = wrap(g, Component.translatable("aoso.skill.now",
                        Component.translatable("aoso.skill." + sel.id + ".sum", args(sel, rank))), yy, GREEN);
            }
            yy += 5;
            y = wrap(g, Component.translatable("aoso.skill.cost", sel.cost), yy, SOFT);

            // When the node cannot be reached yet, lists its parents joined by the or text.
            if (!s.reachable(sel)) {
                MutableComponent chain = Component.empty();
                List<String> parents = Skills.parents(sel);
                for (int i = 0; i < parents.size(); i++) {
                    if (i > 0) {
                        chain.append(Component.translatable("aoso.skill.or"));
                    }
                    chain.append(Component.translatable(Skills.get(parents.get(i)).name()));
                }
                y = wrap(g, Component.translatable("aoso.skill.needs", chain), y, 0xFFC07060);
            }
        }

        // y and top both have the scroll offset subtracted, so the height stays the same whatever
        // the scroll position.
        detailContent = (y - top) + 8;
        g.disableScissor();

        // The learn button is drawn outside the scissor, so it stays fixed while the text above it
        // scrolls.
        if (sel != null) {
            int rank = s.rank(sel.id);
            boolean can = s.canLearn(sel);
            learnX0 = dx0 + 10;
            learnX1 = dx1 - 10;
            learnY0 = dy1 - 22;
            learnY1 = dy1 - 6;
            boolean hot = can && mx >= learnX0 && mx < learnX1 && my >= learnY0 && my < learnY1;
            int color = Skills.BRANCH_COLOR[sel.branch];
            g.fill(learnX0, learnY0, learnX1, learnY1,
                    can ? (hot ? (0xFF << 24) | darker(color, 0.55f) : (0xFF << 24) | darker(color, 0.35f)) : 0xFF16141A);
            frame(g, learnX0, learnY0, learnX1, learnY1, can ? (0xFF << 24) | color : 0xFF34303A);
            // Label order: mastered first. A node that cannot be learned shows locked if
            // unreachable, else no points. A learnable node shows raise if it already has ranks,
            // else learn.
            MutableComponent lb = Component.translatable(rank >= sel.ranks ? "aoso.skill.mastered"
                    : !can ? (!s.reachable(sel) ? "aoso.skill.locked" : "aoso.skill.no_points")
                    : rank > 0 ? "aoso.skill.raise" : "aoso.skill.learn", sel.cost);
            g.drawString(font, lb, (learnX0 + learnX1 - font.width(lb)) / 2, learnY0 + 4,
                    can ? 0xFFFFFFFF : DIM, false);
            // A drawn but disabled button keeps learnX0 at -1, so mouseClicked ignores it.
            if (!can) {
                learnX0 = -1;
            }
        }

        // The thumb height is proportional to the visible share, at least 12 px. With a 200 px
        // view, 400 px of content and half scrolled: th = 100 and ty = dy0 + 2 + 48.
        int viewH = btnH - 2 - dy0;
        if (detailContent > viewH) {
            float frac = (float) (detailScroll / Math.max(1, detailContent - viewH));
            int th = Math.max(12, viewH * viewH / detailContent);
            int ty = dy0 + 2 + (int) ((viewH - 4 - th) * frac);
            int sxm = rtl ? dx0 + 2 : dx1 - 4;
            g.fill(sxm, ty, sxm + 2, ty + th, 0x80C9A44A);
        }
    }

    /**
     * Summary shown with no node selected: title, help text, then one line per learned node, or a
     * none line. Returns the y after the last line.
     */
    private int summary(GuiGraphics g, int y) {
        Skills.State s = st();
        y = wrap(g, Component.translatable("aoso.skill.summary.title"), y, GOLD_HI);
        y += 2;
        y = wrap(g, Component.translatable("aoso.skill.summary.how"), y, 0xFFB8B0A0);
        y += 6;
        y = wrap(g, Component.translatable("aoso.skill.summary.yours"), y, GOLD);
        g.fill(dx0 + 8, y - 1, dx1 - 8, y, 0x405A4A28);
        y += 3;
        boolean any = false;
        for (Skills.Node n : Skills.all()) {
            int r = s.rank(n.id);
            if (r <= 0) {
                continue;
            }
            any = true;
            // Multi-rank nodes show their scaled total; single-rank nodes just show their name.
            Component eff = n.ranks > 1 ? Component.translatable("aoso.skill." + n.id + ".sum", args(n, r))
                    : Component.translatable(n.name());
            MutableComponent line = Component.literal("\u25C6 ").withStyle(
                            s2 -> s2.withColor(Skills.BRANCH_COLOR[n.branch]))
                    .append(eff.copy().withStyle(s2 -> s2.withColor(INK)));
            y = wrap(g, line, y, INK);
        }
        if (!any) {
            y = wrap(g, Component.translatable("aoso.skill.summary.none"), y, DIM);
        }
        return y;
    }

    /**
     * Builds translation arguments from the node's per-rank values. Multi-rank nodes multiply them
     * by rank, while single-rank nodes use them as given.
     */
    private static Object[] args(Skills.Node n, int rank) {
        Object[] out = new Object[n.per.length];
        for (int i = 0; i < n.per.length; i++) {
            double v = n.per[i] * (n.ranks > 1 ? rank : 1);
            // Whole numbers print without decimals, others with one decimal in the root locale.
            // For example, 2.5 times rank 2 gives "5" and 1.25 times rank 2 gives "2.5".
            out[i] = v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
        }
        return out;
    }

    /**
     * Wraps text to the panel width less 16 px, draws it aligned to the reading side with 8 px
     * padding and 10 px per line, and returns the next free y.
     */
    private int wrap(GuiGraphics g, Component text, int y, int col) {
        for (var ln : font.split(text, dx1 - dx0 - 16)) {
            int xx = rtl ? dx1 - 8 - font.width(ln) : dx0 + 8;
            g.drawString(font, ln, xx, y, col, false);
            y += 10;
        }
        return y;
    }

    /**
     * Keeps only the first wrapped line, using a width of at least 10 px. Returns the empty
     * sequence if the text splits into no lines.
     */
    private static FormattedCharSequence clip(Font font, Component text, int w) {
        List<FormattedCharSequence> lines = font.split(text, Math.max(10, w));
        return lines.isEmpty() ? FormattedCharSequence.EMPTY : lines.get(0);
    }


    private static final Identifier HALO_GLOW = Aoso.id("textures/gui/skill/halo_glow.png");
    private static final Identifier HALO_RING = Aoso.id("textures/gui/skill/halo_ring.png");
    private static final Identifier HALO_RIPPLE = Aoso.id("textures/gui/skill/halo_ripple.png");
    private static final Identifier HALO_SPARK = Aoso.id("textures/gui/skill/halo_spark.png");
    /**
     * Reference time taken at class load; seconds() measures from it, so halo animation doesn't
     * depend on frame rate.
     */
    private static final long T0 = System.nanoTime();

    private static float seconds() {
        return (System.nanoTime() - T0) / 1_000_000_000f;
    }

    /**
     * Draws additive glow sprites at the node's origin in the already scaled pose. LEARNABLE nodes
     * get a breathing glow, a spinning ring, an outward ripple and three orbiting sparks. MASTER
     * nodes get a steady glow and a slow ring, and PART nodes only a faint glow.
     */
    private void halo(GuiGraphics g, Skills.Node n, Look lk, int color, float r) {
        float t = seconds();
        // Derived from the angle so nodes of the same look animate out of step.
        float seed = n.angle * 0.037f;
        boolean active = lk == Look.LEARNABLE;

        additive(true);
        if (active) {
            float breathe = 0.5f + 0.5f * Mth.sin(t * 2.6f + seed);
            sprite(g, HALO_GLOW, 64, r * (2.4f + 0.30f * breathe), 0f,
                    color, 0.35f + 0.30f * breathe);
            sprite(g, HALO_RING, 128, r * 1.7f, t * 42f + n.angle,
                    color, 0.75f + 0.20f * breathe);

            // The ripple repeats over about 1.8 seconds. Its size grows from 1.25r to 2.85r while
            // its alpha falls with the square of the remaining phase.
            float phase = (t * 0.55f + seed) % 1f;
            float out = r * (1.25f + 1.60f * phase);
            sprite(g, HALO_RIPPLE, 128, out, 0f, color, 0.65f * (1 - phase) * (1 - phase));

            // Sparks use the branch colour mixed 55% toward white.
            int hot = mix(color, 0xFFFFFF, 0.55f);
            // Three sparks spaced 120 degrees apart orbit at 1.7 * 0.82 of r.
            for (int i = 0; i < 3; i++) {
                double a = t * 1.5 + i * Math.PI * 2.0 / 3.0 + seed;
                float dist = r * 1.7f * 0.82f;
                float x = (float) (Math.cos(a) * dist);
                float y = (float) (Math.sin(a) * dist);
                float pulse = 0.75f + 0.25f * Mth.sin(t * 7f + i * 2.1f);
                g.pose().pushPose();
                g.pose().translate(x, y, 0);
                sprite(g, HALO_SPARK, 32, r * 0.5f * pulse, t * 60f, hot, 0.9f);
                g.pose().popPose();
            }
        } else if (lk == Look.MASTER) {
            sprite(g, HALO_GLOW, 64, r * 2.5f, 0f, color, 0.50f);
            sprite(g, HALO_RING, 128, r * 1.55f, t * 12f + n.angle,
                    mix(color, 0xFFF0C0, 0.4f), 0.45f);
        } else {
            sprite(g, HALO_GLOW, 64, r * 2.1f, 0f, color, 0.30f);
        }
        additive(false);
    }

    /**
     * Turns blending on; "on" adds source colour weighted by alpha onto the target, and "off"
     * restores the default blend function.
     */
    private static void additive(boolean on) {
        RenderSystem.enableBlend();
        if (on) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Draws a 64x64 quad centred on the origin, scaled by size / 32 so it spans size pixels each
     * way. For size 20 the scale is 0.625 and the quad spans ±20. Sprites that are nearly
     * transparent or smaller than 0.1 are skipped.
     */
    private static void sprite(GuiGraphics g, Identifier tex, int texSize,
                               float size, float spin, int color, float alpha) {
        if (alpha <= 0.004f || size <= 0.1f) {
            return;
        }
        g.pose().pushPose();
        if (spin != 0) {
            g.pose().rotate(Axis.ZP.rotationDegrees(spin));
        }
        float s = size / 32f;
        g.pose().scale(s, s, 1);
        // Tints the texture by the RGB of color with the given alpha (at most 1). The colour is
        // reset to white after the blit so later draws are not tinted.
        g.setColor(((color >> 16) & 0xFF) / 255f,
                ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f,
                Math.min(1f, alpha));
        // Samples the whole texture, whatever its pixel size, onto the 64x64 quad.
        g.blit(tex, -32, -32, 64, 64, 0f, 0f, texSize, texSize, texSize, texSize);
        g.setColor(1f, 1f, 1f, 1f);
        g.pose().popPose();
    }

    /**
     * Linear mix of the RGB channels by t. The result has no alpha byte, so callers add one or
     * pass it as a tint.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int gg = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bb = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (gg << 8) | bb;
    }

    /**
     * Scales each RGB channel by f and drops alpha; callers OR in 0xFF << 24 where they need
     * opacity.
     */
    private static int darker(int c, float f) {
        return ((int) (((c >> 16) & 0xFF) * f) << 16)
                | ((int) (((c >> 8) & 0xFF) * f) << 8)
                | (int) ((c & 0xFF) * f);
    }

    /**
     * Draws a line as a rotated rectangle. The fill is 2 px tall, and scaling y by w / 2 makes it
     * w px thick. Segments under half a pixel long are skipped.
     */
    private void segment(GuiGraphics g, double x1, double y1, double x2, double y2, int color, float w) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 0.5) {
            return;
        }
        g.pose().pushPose();
        g.pose().translate(x1, y1, 0);
        g.pose().rotate(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        g.pose().scale(1, w / 2f, 1);
        g.fill(0, -1, (int) Math.ceil(len), 1, color);
        g.pose().popPose();
    }

    /**
     * Approximates a circle with 72 straight 1 px segments of 5 degrees each.
     */
    private void circle(GuiGraphics g, double cx, double cy, double r, int color) {
        int steps = 72;
        for (int i = 0; i < steps; i++) {
            double a1 = Math.PI * 2 * i / steps;
            double a2 = Math.PI * 2 * (i + 1) / steps;
            segment(g, cx + Math.cos(a1) * r, cy + Math.sin(a1) * r,
                    cx + Math.cos(a2) * r, cy + Math.sin(a2) * r, color, 1);
        }
    }

    /**
     * One-pixel border drawn inside the rectangle's edges.
     */
    private static void frame(GuiGraphics g, int ax, int ay, int bx, int by, int col) {
        g.fill(ax, ay, bx, ay + 1, col);
        g.fill(ax, by - 1, bx, by, col);
        g.fill(ax, ay, ax + 1, by, col);
        g.fill(bx - 1, ay, bx, by, col);
    }


    /**
     * Left click checks, in order: the learn button, the reset button, a node to select, then
     * starting a canvas drag. Right click on a node selects it and requests a rank if canLearn
     * allows one.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // learnX0 >= 0 only when the last frame drew an enabled learn button.
            if (learnX0 >= 0 && mx >= learnX0 && mx < learnX1 && my >= learnY0 && my < learnY1 && selected != null) {
                ClientPacketDistributor.sendToServer(new SkillNet.Learn(selected));
                return true;
            }
            if (resetX0 >= 0 && mx >= resetX0 && mx < resetX1 && my >= resetY0 && my < resetY1) {
                // First click arms the reset, a second click within the timeout confirms it
                if (resetArmed) {
                    ClientPacketDistributor.sendToServer(new SkillNet.Reset());
                    resetArmed = false;
                } else {
                    resetArmed = true;
                    resetArmedAt = System.currentTimeMillis();
                }
                click();
                return true;
            }
            Skills.Node hit = nodeAt(mx, my);
            if (hit != null) {
                // Switching to a different node starts its detail text from the top; clicking the
                // selected node keeps the scroll.
                if (!hit.id.equals(selected)) {
                    detailScroll = 0;
                }
                selected = hit.id;
                click();
                return true;
            }
            if (inCanvas(mx, my)) {
                dragging = true;
                return true;
            }
        }
        if (button == 1) {
            Skills.Node hit = nodeAt(mx, my);
            if (hit != null) {
                selected = hit.id;
                if (st().canLearn(hit)) {
                    ClientPacketDistributor.sendToServer(new SkillNet.Learn(hit.id));
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Ends a drag only on the left button that started it.
        if (dragging && button == 0) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Pans by the drag delta, limited to ±220 px scaled by zoom; at zoom 0.5 the limit is
        // ±110.
        if (dragging) {
            panX += dx;
            panY += dy;
            double lim = 220.0 * zoom;
            panX = Mth.clamp(panX, -lim, lim);
            panY = Mth.clamp(panY, -lim, lim);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sh, double sv) {
        boolean over = mx >= dx0 && mx < dx1 && my >= dy0 && my < dy1;
        if (over) {
            // With a node selected, the scroll range leaves out the 28 px kept for the learn button.
            boolean hasSel = selected != null && Skills.get(selected) != null;
            int view = (hasSel ? dy1 - 28 : dy1 - 6) - dy0;
            // Each wheel notch scrolls 14 px. The range is from 0 to the overflow measured on the
            // last frame, and it is 0 when the text fits.
            detailScroll = Mth.clamp(detailScroll - sv * 14, 0, Math.max(0, detailContent - view));
            return true;
        }
        if (inCanvas(mx, my)) {
            // Zoom around the cursor so the point under it stays in place
            float z0 = zoom;
            // 0.89285713 is the reciprocal of 1.12, so one notch out undoes one notch in. Zoom
            // stays between 0.30 and 2.2.
            float z1 = Mth.clamp(z0 * (sv > 0 ? 1.12f : 0.89285713f), 0.30f, 2.2f);
            double mcx = (cx0 + cx1) / 2.0;
            double mcy = (cy0 + cy1) / 2.0;
            // Finds the unzoomed offset of the cursor from the canvas centre, then picks a pan
            // that puts that offset back under the cursor at the new zoom. For a cursor 100 px
            // right of centre, no pan, and zoom 1 to 1.12: wx = 100 and panX = 100 - 112 = -12.
            double wx = (mx - mcx - panX) / z0;
            double wy = (my - mcy - panY) / z0;
            zoom = z1;
            panX = (mx - mcx) - wx * z1;
            panY = (my - mcy) - wy * z1;
            return true;
        }
        return super.mouseScrolled(mx, my, sh, sv);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The same key that opens the screen also closes it. The event is built with no modifiers,
        // so mods do not affect the match.
        if (SkillClient.OPEN.matches(new KeyEvent(key, scan, 0))) {
            onClose();
            return true;
        }
        // Comma key recentres the view and clears the selection
        if (key == 44) {
            panX = 0;
            panY = 0;
            selected = null;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Plays the standard UI click sound on the client.
     */
    private static void click() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
