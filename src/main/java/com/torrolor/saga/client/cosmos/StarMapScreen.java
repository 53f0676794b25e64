/*
 * Client screen that draws an animated star map of ten bodies on tilted elliptical orbits around a
 * sun. It lets the player pick a destination and sends that choice for the Gandi entity the map
 * was opened from. The constructor takes the entity id, current planet, diamond count and fare
 * from a CosmosNet.StarMap packet. Each render recomputes positions with layout, eases a camera
 * toward the selected body, and draws the world layer followed by the screen-space title, panel,
 * chips and dialog box. Mouse and key handlers change selected and read hover, the button
 * rectangle, buttonOk and the chip positions stored by the previous frame. tick closes the screen
 * when the Gandi is gone, leaving or farther than 14 blocks away, except after launch has started.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Screen;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.cosmos.Gandi;
import com.torrolor.saga.cosmos.Planet;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * 星图.
 *
 * <p>深色宇宙底 + 一圈倾斜轨道带 + 带光晕的行星 + 侧向信息面板 + 底部目的地牌.
 *
 * <p>几何: 伪俯视轨道带 — 垂直压扁 {@link #TILT}, 每颗星绕中心圆周走 (外圈角速度更慢), 点选的星球
 * 平滑放大聚焦.
 */
public class StarMapScreen extends Screen {
    /**
     * Number of background stars; it sizes the four star arrays filled in the constructor.
     */
    private static final int STARS = 320;
    /** 轨道带竖直压扁系数. */
    private static final float TILT = 0.36F;

    /**
     * Entity id used by tick to find the Gandi, and sent back in the Choose packet.
     */
    private final int gandiId;
    /**
     * diamonds and fare are compared in the panel; diamonds < fare disables the main button and
     * turns the price red.
     */
    private final int diamonds;
    private final int fare;
    @Nullable
    private final Planet here;
    private final long opened = Util.getMillis(); // 打开时间: 驱动动画
    /**
     * Star positions are fractions in 0..1 multiplied by the current width and height each frame,
     * so the field stretches on resize; starS is a 1 or 2 pixel size, starP a twinkle phase in
     * radians.
     */
    private final float[] starX = new float[STARS];
    private final float[] starY = new float[STARS];
    private final float[] starS = new float[STARS];
    private final float[] starP = new float[STARS];

    /**
     * Rebuilt on every render inside the orbit loop; mouseClicked reads the value left by the last
     * frame.
     */
    @Nullable private PlanetArt.Body hover;
    @Nullable private PlanetArt.Body selected;
    private long selectedAt; // 选中时间: 面板滑入
    /**
     * Moves 8% of the remaining gap toward its target each frame, so the zoom speed depends on
     * frame rate.
     */
    private float zoom; // 0 = 全景, 1 = 聚焦选中星球
    /**
     * A focus of 0 is treated as unset and snaps straight to the planet instead of sliding from
     * the origin.
     */
    private float focusX, focusY; // 聚焦中心 (屏幕坐标, 平滑追踪)
    /**
     * Set once by launch and never reset, so from then on tick stops auto-closing and every key
     * and click is swallowed.
     */
    private long launchAt = -1; // >=0: 下载过场计时起点
    @Nullable private PlanetArt.Body launchTo;
    // 主按钮区域 (屏幕坐标)
    private float bx0, by0, bx1, by1;
    /**
     * True only when the button is enabled and no launch is running; Enter and clicks both check
     * it.
     */
    private boolean buttonOk;

    // 本帧布局缓存
    private final float[] px = new float[10];
    private final float[] py = new float[10];
    private final float[] pr = new float[10];

    /**
     * The fixed seed 4242 gives the same starfield every time the map opens.
     */
    public StarMapScreen(CosmosNet.StarMap data) {
        super(Component.translatable("aoso.starmap.title"));
        this.gandiId = data.gandiId();
        this.here = data.here() < 0 ? null : Planet.byIndex(data.here());
        this.diamonds = data.diamonds();
        this.fare = data.fare();
        Random rnd = new Random(4242);
        for (int i = 0; i < STARS; i++) {
            starX[i] = rnd.nextFloat();
            starY[i] = rnd.nextFloat();
            starS[i] = rnd.nextFloat() < 0.12F ? 2F : 1F;
            starP[i] = rnd.nextFloat() * 6.28F;
        }
        // Opening on the current planet means zoom starts at 0 and eases in toward it.
        if (here != null) selected = PlanetArt.of(here);
        // Backdating by 2000 ms puts the 350 ms panel slide already at its end, so the panel shows
        // without animating.
        selectedAt = opened - 2000; // 默认已展开
    }

    @Override
    protected void init() {
        // The custom font must be set before super.init so widgets created there pick it up.
        this.font = AosoFonts.text();
        super.init();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // 单人也不暂停, 世界照常走
    }

    @Override
    public void tick() {
        super.tick();
        // During launch the screen must stay open until render finishes the flash and sends the
        // choice.
        if (launchAt >= 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Entity entity = mc.level.getEntity(gandiId);
        if (!(entity instanceof Gandi gandi) || !gandi.isAlive()
                || gandi.isLeaving() || gandi.distanceToSqr(mc.player) > 14 * 14) {
            onClose();
        }
    }

    private float seconds() {
        return (Util.getMillis() - opened) / 1000F;
    }

    /**
     * Smoothstep over a clamped t; for example t = 0.25 gives 0.0625 * 2.5 = 0.15625, and t = 0.5
     * gives 0.5.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0F, 1F);
        return t * t * (3F - 2F * t); // smoothstep
    }

    /** 重算本帧行星位置 (聚焦与命中检测共用同一套几何). */
    private void layout(float s) {
        // The centre sits at 40% width and 54% height, and rx is capped so the ellipse's vertical
        // half rx * TILT never exceeds 40% of height. For 800x450 this gives rx = min(296, 500) =
        // 296, and the outer orbit is 106.56 px tall on each side.
        float cx = width * 0.40F;
        float cy = height * 0.54F;
        float rx = Math.min(width * 0.37F, height * 0.40F / TILT);
        for (int i = 0; i < 10; i++) {
            PlanetArt.Body b = PlanetArt.BODIES[i];
            // Orbit i runs from 17% of rx (i = 0) to 100% (i = 9).
            float orbit = rx * (0.17F + 0.83F * i / 9F);
            // Start phases are 2.4 rad apart, and angular speed is 0.16 / sqrt(orbit) rad per
            // second, so a body with orbit 4 turns at 0.08 rad/s.
            float angle = 1.3F + i * 2.4F + s * 0.16F / (float) Math.sqrt(b.orbit());
            float sinA = Mth.sin(angle);
            px[i] = cx + Mth.cos(angle) * orbit;
            py[i] = cy + sinA * orbit * TILT;
            // 走到"前方" (sinA 大) 的星略大一点, 强化伪 3D 纵深
            pr[i] = b.size() * (1F + 0.12F * sinA) * Math.max(1F, Math.min(width, height) / 300F);
        }
    }

    /**
     * Matches by identity against BODIES and returns -1 for null or a body not in the table.
     */
    private int index(@Nullable PlanetArt.Body b) {
        if (b == null) return -1;
        for (int i = 0; i < 10; i++) if (PlanetArt.BODIES[i] == b) return i;
        return -1;
    }

    /**
     * Left empty so the default screen background does not draw over the hand-painted sky.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // 背景完全在 render() 里手绘
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        float s = seconds();
        float spin = s * 20F;
        layout(s);
        int w = width, h = height;
        Font font = this.font;

        // —— 深色宇宙底 ——
        g.fillGradient(0, 0, w, h, 0xFF02030B, 0xFF070B1E);
        RenderSystem.enableBlend();
        g.setColor(1, 1, 1, 0.55F);
        PlanetArt.image(g, PlanetArt.NEBULA, w * 0.55F + Mth.sin(s * 0.03F) * 10F,
                h * 0.45F, Math.max(w, h) * 0.75F, 256, 256, 0);
        g.setColor(1, 1, 1, 1);
        for (int i = 0; i < STARS; i++) {
            // Alpha runs from 0.35 to 1.0 of 200, so 70..200, with seven twinkle speeds chosen by
            // i % 7.
            float tw = 0.35F + 0.65F * (0.5F + 0.5F * Mth.sin(s * (0.8F + i % 7 * 0.21F) + starP[i]));
            int sx = (int) (starX[i] * w), sy = (int) (starY[i] * h);
            int sz = (int) starS[i];
            g.fill(sx, sy, sx + sz, sy + sz, ((int) (tw * 200) << 24) | 0xE8F0FF);
        }

        // —— 聚焦平滑 ——
        int sel = index(selected);
        float zTarget = sel >= 0 ? 1F : 0F;
        zoom += (zTarget - zoom) * 0.08F;
        // Goes from 0 to 1 over the 700 ms after launch.
        float fly = launchAt < 0 ? 0F : Mth.clamp((Util.getMillis() - launchAt) / 700F, 0F, 1F);
        if (sel >= 0) {
            // 中心追踪留一点尾巴 -> 选别颗时是"滑"过去
            focusX = Mth.lerp(0.12F, focusX == 0 ? px[sel] : focusX, px[sel]);
            focusY = Mth.lerp(0.12F, focusY == 0 ? py[sel] : focusY, py[sel]);
        }
        // For example zoom 1 with no launch gives 1.9; at the end of the fly-in it reaches 1.9 + 6
        // = 7.9.
        float scale = 1F + 0.9F * ease(zoom) + 6F * fly * fly; // 下载 = 镜头猛冲
        float cx = width * 0.40F, cy = height * 0.54F;
        boolean camOn = zoom > 0.001F || fly > 0F;
        GuiGraphics.Pose ps = g.pose();
        ps.pushPose();
        // Translate, scale, translate back: this maps the focus point fx, fy onto the map centre
        // cx, cy at the given scale.
        if (camOn) {
            float fx = Mth.lerp(ease(zoom), cx, focusX);
            float fy = Mth.lerp(ease(zoom), cy, focusY);
            ps.translate(cx, cy, 0);
            ps.scale(scale, scale, 1);
            ps.translate(-fx, -fy, 0);
        }
        float sc = camOn ? scale : 1F;
        // Inverse of the camera transform, used for hit tests. With scale 1.9, cx 320 and mouse x
        // 415, world x = fxNow + 95 / 1.9 = fxNow + 50.
        float fxNow = Mth.lerp(ease(zoom), cx, focusX);
        float fyNow = Mth.lerp(ease(zoom), cy, focusY);
        float wmx = sc == 1F ? mx : fxNow + (mx - cx) / sc;
        float wmy = sc == 1F ? my : fyNow + (my - cy) / sc;

        // —— 轨道带 (地平面 z=0) ——
        float ocx = width * 0.40F, ocy = height * 0.54F;
        float rx = Math.min(width * 0.37F, height * 0.40F / TILT);
        hover = null;
        for (int i = 0; i < 10; i++) {
            float orbit = rx * (0.17F + 0.83F * i / 9F);
            PlanetArt.Body b = PlanetArt.BODIES[i];
            boolean isSel = b == selected;
            // Outer orbits get more dots (90 up to 288) so their spacing stays similar.
            int steps = 90 + i * 22;
            int oc = isSel ? 0xD9B64A : (b.known() ? 0x9FB4E0 : 0x7080A0);
            float oa = isSel ? 0.75F : (b.known() ? 0.32F : 0.16F);
            for (int t = 0; t < steps; t++) {
                float a = t * Mth.TWO_PI / steps;
                // 点大小抵消相机缩放, 轨道线不随聚焦变粗
                fillF(g, ocx + Mth.cos(a) * orbit, ocy + Mth.sin(a) * orbit * TILT, 1 / sc + 0.5F,
                        oa, oc);
            }
            // 命中 (用 世界坐标 wmx/wmy)
            float ddx = wmx - px[i];
            float ddy = wmy - py[i];
            // Hit radius is the drawn radius plus 5 px; when several bodies overlap, the highest
            // index wins because the loop keeps the last match.
            if (ddx * ddx + ddy * ddy < (pr[i] + 5F) * (pr[i] + 5F)) hover = b;
        }

        // —— 星球: 按 y 排序, 让前方的压轨道 ——
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 10; i++) order.add(i);
        // Ascending y draws the far (upper) bodies first. The sun is drawn just before the first
        // body below the centre, so it covers bodies behind it and is covered by bodies in front.
        order.sort((a, bb) -> Float.compare(py[a], py[bb]));
        boolean drewSun = false;
        float sunR = 15F * Math.max(1F, Math.min(width, height) / 300F);
        for (int i : order) {
            if (!drewSun && py[i] > ocy) {
                sun(g, ocx, ocy, sunR, s);
                drewSun = true;
            }
            planet(g, i, spin, s);
        }
        if (!drewSun) sun(g, ocx, ocy, sunR, s);

        // —— 名字 ——
        for (int i = 0; i < 10; i++) {
            PlanetArt.Body b = PlanetArt.BODIES[i];
            if (!b.known() && b != hover) continue;
            if (b == selected && zoom > 0.6F) continue; // 面板已经写明了
            // Screen x of the body, used to hide labels that would fall under the right panel; the
            // panel width rule min(190, width / 3) recurs in panel, chips and mouseClicked and
            // must match.
            float nx = sc == 1F ? px[i] : cx + (px[i] - fxNow) * sc;
            if (selected != null && nx > width - Math.min(190, width / 3) - 14) continue;
            Component name = b.known() ? Component.translatable(b.planet().key())
                    : Component.translatable("aoso.planet.unknown");
            ps.pushPose();
            ps.translate(px[i], py[i] + pr[i] + 4, 0);
            ps.scale(1 / sc, 1 / sc, 1); // 名字保持固定字号 (不随相机缩放糊掉)
            g.drawCenteredString(font, name, 0, 0, b.known() ? 0xF2E6C0 : 0x8890A8);
            ps.popPose();
        }
        ps.popPose(); // ---- 相机/平移变换结束: 下面都是屏幕坐标 ----

        // —— 标题 ——
        g.flush(); // 先把世界层落盘, 避免星球叠到面板上
        g.drawCenteredString(font, AosoFonts.titled(title), width / 2, 10, 0xE8D49A);
        g.drawCenteredString(font, Component.translatable("aoso.starmap.subtitle"),
                width / 2, 22, 0x8A96B8);

        // —— 右侧面板 ——
        float pr01 = ease(Mth.clamp((Util.getMillis() - selectedAt) / 350F, 0F, 1F));
        if (selected != null) panel(g, mx, my, pr01, spin);

        chips(g, mx, my, spin);
        gandi(g, s);

        // —— 下载过场: 镜头下钻 = scale; 白光吞没 ——
        if (fly > 0F) {
            // The white fade starts at 40% of the fly-in (280 ms) and is opaque at 700 ms; at fly
            // 0.7 it is 0.5, about alpha 127.
            float flash = Mth.clamp((fly - 0.4F) / 0.6F, 0F, 1F);
            g.fill(0, 0, width, height, (int) (flash * 255) << 24 | 0xFFFFFF);
            if (fly >= 1F && launchTo != null) {
                // 白光满屏后发送选择并关闭
                ClientPacketDistributor.sendToServer(new CosmosNet.Choose(gandiId,
                        launchTo.planet().ordinal()));
                // Clearing launchTo makes the packet go out once even if another frame renders
                // before the screen closes.
                launchTo = null;
                onClose();
            }
        }
    }

    /** 在浮点坐标处填一个按 sz 缩放的像素点. */
    private static void fillF(GuiGraphics g, float x, float y, float sz, float a, int rgb) {
        GuiGraphics.Pose p = g.pose();
        p.pushPose();
        p.translate(x, y, 0);
        p.scale(sz, sz, 1);
        g.fill(0, 0, 1, 1, (int) (a * 255) << 24 | rgb);
        p.popPose();
    }

    private void sun(GuiGraphics g, float cx, float cy, float r, float s) {
        // The sun breathes by ±4% at 2 rad/s; the outer glow pulses, the inner glow does not.
        float pls = 1F + 0.04F * Mth.sin(s * 2F);
        PlanetArt.glow(g, cx, cy, r * 4.2F * pls, 0xFFC870, 0.75F);
        PlanetArt.glow(g, cx, cy, r * 2.2F, 0xFFF0C0, 0.9F);
        RenderSystem.enableBlend();
        PlanetArt.image(g, PlanetArt.SUN, cx, cy, r * pls, 128, 128, 0);
    }

    private void planet(GuiGraphics g, int i, float spin, float s) {
        PlanetArt.Body b = PlanetArt.BODIES[i];
        float x = px[i], y = py[i], r = pr[i];
        boolean hov = b == hover, sel = b == selected;

        // Glow radius and strength rise from plain to hovered to selected: 2.4/0.5, 3.0/0.75,
        // 3.4/0.9.
        if (b.known()) PlanetArt.glow(g, x, y, r * (sel ? 3.4F : hov ? 3.0F : 2.4F), b.glow(),
                sel ? 0.9F : hov ? 0.75F : 0.5F);

        // The flare is drawn for the body returned by PlanetArt.atOrbit(9).
        boolean flare = b == PlanetArt.atOrbit(9);
        if (flare) {
            // 最外轨道: 耀斑 + 呼吸
            RenderSystem.enableBlend();
            // Additive blending (SRC_ALPHA, ONE) brightens what lies under the flare; colour and
            // blend func are restored afterwards so later draws are unaffected.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            g.setColor(1, 0.97F, 0.85F, 0.7F + 0.3F * Mth.sin(s * 1.7F));
            PlanetArt.image(g, PlanetArt.FLARE, x, y, r * 3.2F, 64, 64, 0);
            g.setColor(1, 1, 1, 1);
            RenderSystem.defaultBlendFunc();
        }
        // The i * 37 offset keeps the bodies from sharing one phase.
        PlanetArt.planet(g, b, x, y, r, spin + i * 37, b.known() ? 1F : 0.55F, 1F);

        // Ring of 28 dots marking the current planet, turning at 0.6 rad/s with alpha pulsing
        // between 0.5 and 1.
        if (b.planet() != null && b.planet() == here) {
            // 定位环呼吸
            float pul = 0.5F + 0.5F * Mth.sin(s * 3F);
            int n = 28;
            for (int t = 0; t < n; t++) {
                float a = t * Mth.TWO_PI / n + s * 0.6F;
                fillF(g, x + Mth.cos(a) * (r + 3.5F), y + Mth.sin(a) * (r + 3.5F), 1F,
                        0.5F + 0.5F * pul, 0x9CFFB0);
            }
        }
        if (hov && !sel) {
            int n = 24;
            // Stepping t by 2 draws 12 of 24 slots, giving a dashed ring that turns backward at 1
            // rad/s.
            for (int t = 0; t < n; t += 2) {
                float a = t * Mth.TWO_PI / n - s;
                fillF(g, x + Mth.cos(a) * (r + 2.5F), y + Mth.sin(a) * (r + 2.5F), 1F, 0.9F,
                        0xFFFFFF);
            }
        }
    }

    /**
     * The panel slides in from the right as e goes 0..1: x0 moves from width to width - pw - 8. It
     * also stores the button rectangle and buttonOk for the input handlers.
     */
    private void panel(GuiGraphics g, int mx, int my, float e, float spin) {
        PlanetArt.Body b = selected;
        Font font = this.font;
        int pw = Math.min(190, width / 3);
        boolean atHere = b.planet() != null && b.planet() == here;
        Component desc = Component.translatable(b.known()
                ? b.planet().key() + ".desc" : "aoso.planet.unknown.desc")
                .withStyle(ChatFormatting.ITALIC);
        // This line count must come from the same split width as the drawing loop below, or the
        // computed height will not fit the text.
        int lines = font.split(desc, pw - 16).size();
        // Content height is header 102 + 10 per line + 6 + optional trip block 22 + 8 + button 20
        // + 12. With 3 lines and a trip that is 200, never less than min(height - 64, 200).
        int ph = Math.max(102 + lines * 10 + 6 + (b.known() && !atHere && here != null ? 22 : 0) + 8 + 20 + 12,
                Math.min(height - 64, 200));
        // The panel is centred in the space above the bottom 36 px, shifted down 12, kept on
        // screen and at least 30 px from the top.
        int x0 = (int) (width - pw * e - 8 * e), y = Math.max(30, Math.min((height - 36 - ph) / 2 + 12, height - 36 - ph));
        int x1 = x0 + pw, y1 = y + ph;

        // 底板 + 金框 1px
        g.fill(x0, y, x1, y1, 0xE8070B1C);
        g.fill(x0, y, x1, y + 1, 0xFFD9B64A);
        g.fill(x0, y1 - 1, x1, y1, 0x60D9B64A);
        g.fill(x0, y, x0 + 1, y1, 0x60D9B64A);
        g.fill(x1 - 1, y, x1, y1, 0x60D9B64A);

        int cx = (x0 + x1) / 2;
        float r = 26F;
        if (b.known()) PlanetArt.glow(g, cx, y + 36, r * 2.4F, b.glow(), 0.7F);
        PlanetArt.planet(g, b, cx, y + 36, r, spin, b.known() ? 1F : 0.6F, 1F);

        Component nm = b.known() ? Component.translatable(b.planet().key())
                : Component.translatable("aoso.planet.unknown");
        GuiGraphics.Pose ps = g.pose();
        ps.pushPose();
        ps.translate(cx, y + 70, 0);
        ps.scale(1.5F, 1.5F, 1);
        g.drawCenteredString(font, nm.copy().withStyle(ChatFormatting.BOLD), 0, 0,
                b.known() ? 0xF6E7B8 : 0x9AA2BA);
        ps.popPose();

        int ty = y + 88;
        g.drawCenteredString(font, Component.translatable("aoso.starmap.orbit",
                Component.translatable("aoso.starmap.orbit." + b.orbit())), cx, ty, 0x8FA2CC);
        ty += 14;
        for (FormattedCharSequence line : font.split(desc, pw - 16)) {
            g.drawCenteredString(font, line, cx, ty, 0xC8CCD8);
            ty += 10;
        }
        ty += 6;

        // The trip and price lines show only for a known body other than the current one, and only
        // when the current planet is known.
        if (b.known() && !atHere && here != null) {
            g.drawCenteredString(font, Component.translatable("aoso.starmap.trip",
                    Component.translatable(tripKey(here, b.planet()))), cx, ty, 0xB8C4E0);
            ty += 12;
            // A fare of 0 shows the free label instead of a price.
            if (fare > 0) {
                Component price = Component.translatable("aoso.starmap.fare", fare, diamonds);
                int tw = font.width(price);
                g.renderItem(new ItemStack(Items.DIAMOND), cx - tw / 2 - 18, ty - 4);
                g.drawString(font, price, cx - tw / 2, ty, diamonds >= fare ? 0x9CE8FF : 0xFF8080);
            } else {
                g.drawCenteredString(font, Component.translatable("aoso.starmap.free"),
                        cx, ty, 0x9CE8FF);
            }
            ty += 10;
        }

        // 主按钮 (金色)
        boolean canGo;
        Component label;
        // Checks run in order: unknown body, current planet, not enough diamonds, then go; only
        // the last enables the button.
        if (!b.known()) { label = Component.translatable("aoso.starmap.unknown_way"); canGo = false; }
        else if (atHere) { label = Component.translatable("aoso.starmap.here"); canGo = false; }
        else if (diamonds < fare) { label = Component.translatable("aoso.starmap.need", fare); canGo = false; }
        else { label = Component.translatable("aoso.starmap.go"); canGo = true; }
        int bw = pw - 30, bh = 20;
        bx0 = cx - bw / 2F;
        // The button sits 12 px above the panel bottom unless the text pushes it lower to ty + 8.
        by0 = Math.max(ty + 8, y1 - bh - 12);
        bx1 = bx0 + bw;
        by1 = by0 + bh;
        buttonOk = canGo && launchAt < 0;
        boolean bhov = mx >= bx0 && mx < bx1 && my >= by0 && my < by1;
        int bfill = canGo ? (bhov ? 0xF0D9B64A : 0xD0A8822C) : 0x80303648;
        g.fill((int) bx0, (int) by0, (int) bx1, (int) by1, bfill);
        if (canGo) {
            float pul = 0.5F + 0.5F * Mth.sin(spin * 0.2F);
            g.fill((int) bx0, (int) by0, (int) bx1, (int) by0 + 1,
                    (int) (120 + 120 * pul) << 24 | 0xFFF4C0);
        }
        g.drawCenteredString(font, canGo ? label.copy().withStyle(ChatFormatting.BOLD) : label,
                cx, (int) by0 + 6, canGo ? 0x1A1206 : 0x9AA2BA);
    }

    /** 底部目的地牌: 列出所有星球. */
    private final float[] chipX = new float[Planet.values().length];
    private float chipY0, chipY1, chipW;

    private void chips(GuiGraphics g, int mx, int my, float spin) {
        Planet[] all = Planet.values();
        int cw = 74, ch = 20, gap = 6;
        float total = all.length * cw + (all.length - 1) * gap;
        int rightPad = Math.min(190, width / 3) + 16;
        // 居中到星图中心 (40% 宽), 但不压到右侧面板
        float start = Math.max(10F, Math.min(width * 0.40F - total / 2F, width - rightPad - total));
        chipW = cw;
        chipY0 = height - 10 - ch;
        chipY1 = height - 10;
        float x = start;
        for (int i = 0; i < all.length; i++) {
            Planet p = all[i];
            PlanetArt.Body b = PlanetArt.of(p);
            chipX[i] = x;
            boolean sel = b == selected, hov = mx >= x && mx < x + cw && my >= chipY0 && my < chipY1;
            boolean here = p == this.here;
            g.fill((int) x, (int) chipY0, (int) (x + cw), (int) chipY1, sel ? 0xE0302612 : (hov ? 0xD01A2238 : 0xB0070B1C));
            int border = sel ? 0xFFD9B64A : (here ? 0xC09CFFB0 : 0x709FB4E0);
            g.fill((int) x, (int) chipY0, (int) (x + cw), (int) chipY0 + 1, border);
            g.fill((int) x, (int) chipY1 - 1, (int) (x + cw), (int) chipY1, border & 0xFFFFFF | 0x50000000);
            PlanetArt.glow(g, x + 11, chipY0 + 10, 12F, b.glow(), sel || hov ? 0.8F : 0.45F);
            PlanetArt.planet(g, b, x + 11, chipY0 + 10, 6.5F, spin + i * 37, 1F, 1F);
            Component name = Component.translatable(p.key());
            g.drawString(font, name, (int) (x + 21), (int) chipY0 + 6,
                    sel ? 0xF6E7B8 : (here ? 0xB8F8C8 : 0xD0D6E6));
            x += cw + gap;
        }
    }

    /**
     * Uses the geometry from the last chips call and returns the Planet ordinal, or -1 outside the
     * row.
     */
    private int chipAt(double mx, double my) {
        if (my < chipY0 || my >= chipY1) return -1;
        for (int i = 0; i < chipX.length; i++) {
            if (mx >= chipX[i] && mx < chipX[i] + chipW) return i;
        }
        return -1;
    }

    /**
     * Orbit distance picks the label: 0 or 1 gives hours, 6 or more gives a week, 2..5 gives days;
     * for example orbit 2 to 5 is 3, so days.
     */
    private static String tripKey(Planet from, Planet to) {
        int d = Math.abs(from.orbit - to.orbit);
        if (d <= 1) return "aoso.starmap.trip.hours";
        if (d >= 6) return "aoso.starmap.trip.week";
        return "aoso.starmap.trip.days";
    }

    private void gandi(GuiGraphics g, float s) {
        boolean fly = launchAt >= 0;
        Component line = Component.translatable(fly ? "aoso.starmap.gandi.go" : "aoso.starmap.gandi.ask");
        // Reveals 30 characters per second counted from when the screen opened, not from launch,
        // so the launch line is cut short only if launch comes early.
        int typed = (int) (s * 30); // 打字机
        String full = line.getString();
        Component shown = Component.literal(full.substring(0, Math.min(full.length(), typed)));
        // The box width comes from the full line, so it does not grow while the text types out.
        int hw = font.width(line) + 34;
        int x0 = 10, y1 = height - 38, y0 = y1 - 26;
        g.fill(x0, y0, x0 + hw, y1, 0xB0070B1C);
        g.fill(x0, y0, x0 + 1, y1, 0xFF9CE8FF);
        PlanetArt.glow(g, x0 + 13, y0 + 13, 11F, 0x80C8FF, 0.9F);
        PlanetArt.glow(g, x0 + 13, y0 + 13, 5F, 0xFFFFFF, 1F);
        g.drawString(font, Component.translatable("entity.aoso.gandi")
                .withStyle(ChatFormatting.AQUA), x0 + 26, y0 + 4, 0x9CE8FF);
        g.drawString(font, shown, x0 + 26, y0 + 15, 0xFFFFFF);
    }

    // —— 交互 ——
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks are checked in this order: main button, chips, hovered body, empty space, then
        // super.
        if (launchAt >= 0) return true; // 过场中吃掉输入
        if (selected != null && mx >= bx0 && mx < bx1 && my >= by0 && my < by1) {
            // A disabled button still answers with a low chime.
            if (buttonOk) launch(); else click(0.6F);
            return true;
        }
        int chip = chipAt(mx, my);
        if (chip >= 0) {
            PlanetArt.Body b = PlanetArt.of(Planet.values()[chip]);
            if (b != selected) {
                selected = b;
                selectedAt = Util.getMillis();
                click(1.3F);
            }
            return true;
        }
        if (hover != null) {
            if (hover != selected) {
                selected = hover;
                selectedAt = Util.getMillis();
                click(selected.known() ? 1.3F : 0.8F);
            }
            return true;
        }
        // Empty clicks left of the panel area clear the selection; clicks over the panel area fall
        // through to super.
        if (selected != null && mx < width - Math.min(190, width / 3) - 10) {
            selected = null; // 点空地 = 全景归位
            click(0.7F);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Only records the start time and target; render drives the fly-in and sends the packet when
     * it completes.
     */
    private void launch() {
        launchAt = Util.getMillis();
        launchTo = selected;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.BEACON_ACTIVATE, 1.4F, 0.8F));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 1.0F));
    }

    private void click(float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.AMETHYST_BLOCK_CHIME, pitch, 0.8F));
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        if (launchAt >= 0) return true;
        // 256 is Escape. When the selection is the current planet, Escape goes straight to super.
        if (key == 256 && selected != null && selected.planet() != here) {
            selected = null; // ESC 先缩回全景 (再按一次关图)
            return true;
        }
        // With nothing selected, right picks index 0 and left picks the last planet; otherwise
        // floorMod wraps around.
        if (key == InputConstants.KEY_LEFT || key == InputConstants.KEY_RIGHT) {
            Planet[] all = Planet.values();
            // A selected body with no planet counts as no selection.
            int cur = selected == null || selected.planet() == null ? -1 : selected.planet().ordinal();
            int n = cur < 0 ? (key == InputConstants.KEY_RIGHT ? 0 : all.length - 1)
                    : Math.floorMod(cur + (key == InputConstants.KEY_RIGHT ? 1 : -1), all.length);
            selected = PlanetArt.of(all[n]);
            selectedAt = Util.getMillis();
            click(1.2F);
            return true;
        }
        // 257 and 335 are Enter and keypad Enter; buttonOk comes from the last panel draw.
        if ((key == 257 || key == 335) && selected != null && buttonOk) {
            launch();
            return true;
        }
        return super.keyPressed(key, scan, mod);
    }
}
