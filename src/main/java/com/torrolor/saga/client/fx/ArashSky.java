/*
 * Client-only sky effect fed by two sources. ArashGalaxy reports itself through onClient into
 * seen/seenAt, and Arash reports a reveal through onClientReveal into revealer/revealSeenAt. Each
 * source gives a 0..1 strength (kGalaxy, kReveal) that clears its reference once reports are more
 * than 10 game ticks old. After the vanilla sky stage, onStage uses the larger of the two
 * strengths to draw a dark dome, stars, three nebulae and a spinning galaxy disc, and onFogColor
 * blends the fog toward dark purple by the same maximum. All of this state is static and shared
 * between the callbacks, and none of it runs until register wires the hooks.
 */
package com.torrolor.saga.client.fx;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Gl;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Tesselator;
import com.torrolor.saga.client.cosmos.PlanetArt;
import com.torrolor.saga.client.cosmos.SkyKit;
import com.torrolor.saga.entity.Arash;
import com.torrolor.saga.entity.ArashGalaxy;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * 阿拉什的银河客户端特效：银河在场期间，在原版天空之后叠画暗紫穹顶、星空、星云
 * 和头顶自转的银河盘，并把雾色混向暗紫，强度跟 {@link ArashGalaxy} 的 age 走。
 * BOSS 现身时由 {@link Arash#onClientReveal} 触发一段同样的天空。
 * 纯客户端逻辑。
 */
public final class ArashSky {

    private ArashSky() {}

    private static final Identifier GALAXY =
            Aoso.id("textures/environment/arash_galaxy.png");

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** 最近一次上报的银河件——天空动画的驱动源。 */
    @Nullable
    private static ArashGalaxy seen;
    /**
     * The -1000 start makes any age check against the current game time stale before the first
     * report.
     */
    private static long seenAt = -1000L;
    /** BOSS 现身：#onClientReveal 置位的 boss + 时刻。 */
    @Nullable
    private static Arash revealer;
    private static long revealSeenAt = -1000L;

    public static void register() {
        ArashGalaxy.onClient = ArashSky::seen;
        // A reveal that arrives while there is no level is dropped; otherwise the latest boss and
        // the game time replace the earlier ones.
        Arash.onClientReveal = boss -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            revealer = boss;
            revealSeenAt = mc.level.getGameTime();
        };
        LevelStage.listen(ArashSky::onStage);
        NeoForge.EVENT_BUS.addListener(ArashSky::onFogColor);
    }

    private static void seen(ArashGalaxy g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // 优先追踪离玩家水平距离最近的那颗银河
        if (seen != null && seen != g && !seen.isRemoved()
                && mc.level.getGameTime() - seenAt < 3
                && flat(mc.player.position(), seen.position())
                < flat(mc.player.position(), g.position())) {
            return;
        }
        // This line is reached when no other galaxy is held, when the held one is removed or was
        // last reported 3 or more ticks ago, or when g is as close or closer. A tie therefore goes
        // to g, and a repeat report of the same galaxy just refreshes seenAt.
        seen = g;
        seenAt = mc.level.getGameTime();
    }

    /**
     * Returns the squared horizontal distance with no sqrt, which is enough for the comparison in
     * seen; kGalaxy takes the root itself.
     */
    private static double flat(Vec3 p, Vec3 q) {
        double dx = p.x - q.x, dz = p.z - q.z;
        return dx * dx + dz * dz;
    }

    /** BOSS 现身状态已流逝的时间（最近 10 tick 内还在上报才算有效），无效时 -1。 */
    private static float revealT(float partial) {
        Minecraft mc = Minecraft.getInstance();
        Arash b = revealer;
        if (mc.level == null || b == null) {
            return -1f;
        }
        // Any of these conditions ends the reveal for good, because revealer is cleared and only a
        // fresh onClientReveal restores it.
        if (b.isRemoved() || b.level() != mc.level || b.state() != 13
                || mc.level.getGameTime() - revealSeenAt > 10) {
            revealer = null;
            return -1f;
        }
        return b.stateTime(partial);
    }

    private static float kReveal(float partial) {
        float b = revealT(partial);
        if (b < 0f) return 0f;
        // With b in ticks: 0 up to b = 6, rising to 1 at 56, holding to 276, and falling back to 0
        // at 298.
        return smooth((b - 6f) / 50f) * (1f - smooth((b - 276f) / 22f));
    }

    /** 银河客户端特效强度：现身表演 ∪ 银河本体，0..1。 */
    private static float k(float partial) {
        // onFogColor uses this; onStage computes both parts itself because it also needs to know
        // which one dominates.
        return Math.max(kGalaxy(partial), kReveal(partial));
    }

    private static float kGalaxy(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || seen == null || mc.gameRenderer == null) return 0f;
        if (seen.isRemoved() || seen.level() != mc.level
                || mc.level.getGameTime() - seenAt > 10) {
            seen = null;
            return 0f;
        }
        float a = seen.age(partial);
        // The fade is 0 at age 0, reaches 1 at 40, holds until 330, and reaches 0 at 380.
        float fade = smooth(a / 40f) * (1f - smooth((a - 330f) / 50f));
        // 镜头离盘心水平距离越远，强度越弱
        double dist = Math.sqrt(flat(mc.gameRenderer.mainCamera().position(), seen.position()));
        // Strength is full within 150 blocks and zero beyond 240; for example, at 195 the argument
        // is 0.5, smooth gives 0.5, and strength halves.
        return fade * (1f - smooth((float) ((dist - 150.0) / 90.0)));
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // This is the 3x² − 2x³ smoothstep on the clamped value, with flat slope at 0 and 1;
        // smooth(0.5) = 0.5.
        return x * x * (3f - 2f * x);
    }

    private static void onStage(LevelStage stage) {
        if (stage.getStage() != LevelStage.Stage.AFTER_SKY) return;
        float pt = stage.getPartialTick().getGameTimeDeltaPartialTick(false);
        float kg = kGalaxy(pt), kr = kReveal(pt);
        float k = Math.max(kg, kr);
        // Below 0.003 nothing is drawn. Otherwise the clock bt is the galaxy's age when it
        // dominates and is still held, else the reveal time minus 60 clamped at 0, so during a
        // reveal the disc clock starts 60 ticks in.
        if (k <= 0.003f) return;
        // 宇宙时钟：取当前主导来源的时间
        float bt = (kg >= kr && seen != null)
                ? seen.age(pt) : Math.max(0f, revealT(pt) - 60f);

        // m is the stage's model-view matrix, and all geometry below is laid out around the camera
        // at 100 blocks out.
        PoseStack pose = new PoseStack();
        pose.mulPose(stage.getModelViewMatrix());
        Matrix4f m = pose.last().pose();

        // With depth writes off, the sky layers don't hide each other or later world geometry.
        // With culling off, the dome's faces show from inside; both states are restored at the
        // end.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // —— 暗色穹顶：盖住原版天空 ——
        dome(m, k);
        // —— 星空 ——
        SkyKit.stars(m, bt, k, -1f);
        // —— 三团星云 ——
        PlanetArt.sky(m, PlanetArt.NEBULA, new Vec3(0.8, 0.25, -0.5), 40f, 0f,
                1.0f, 0.60f, 0.35f, 1.0f, 0.30f * k, true);
        PlanetArt.sky(m, PlanetArt.NEBULA, new Vec3(-0.6, 0.20, 0.7), 36f, 0f,
                1.0f, 1.00f, 0.45f, 0.65f, 0.26f * k, true);
        PlanetArt.sky(m, PlanetArt.NEBULA, new Vec3(-0.3, 0.15, -0.9), 30f, 0f,
                1.0f, 1.00f, 0.80f, 0.45f, 0.20f * k, true);

        // —— 头顶银河盘：随时钟由小放大，开场转得快、之后缓慢自转 ——
        float u = smooth(bt / 56f);
        // u goes from 0 at bt = 0 to 1 at bt ≥ 56, so the value passed as spun's angle grows from
        // 14 to 66.
        float radius = Mth.lerp(u, 14f, 66f);
        // The (1 − u) × 220 term unwinds as the disc grows: rot is 220 at bt = 0 but about 6.7 at
        // bt = 56, which is the fast opening spin.
        float rot = bt * 0.12f + (1f - u) * 220f;
        // 盘心光晕，随盘一起放大
        PlanetArt.sky(m, PlanetArt.GLOW, UP, radius * 0.55f, 0f, 1.0f,
                0.55f, 0.40f, 0.90f, 0.35f * k, true);
        spun(m, GALAXY, UP, radius, rot, 1.0f, 1.0f, 1.0f, k);
        // 反向旋转的内层：更小更淡
        spun(m, GALAXY, UP, radius * 0.64f, -rot * 1.6f + 40f, 1.0f, 0.85f, 0.60f, 0.32f * k);
        // 心跳：盘心亮核随时钟明灭
        float pulse = 0.85f + 0.15f * Mth.sin(bt * 0.08f);
        PlanetArt.sky(m, PlanetArt.GLOW, UP, 9f * pulse, 0f, 1.0f,
                1.0f, 0.86f, 0.55f, 0.85f * k, true);
        PlanetArt.sky(m, PlanetArt.FLARE, UP, 24f, 0f, 1.0f,
                1.0f, 0.90f, 0.70f, 0.30f * k * pulse, true);

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * 在轴线方向 100 格处画一张绕轴旋转的贴图四边形：在垂直于轴线的平面内取两条
     * 正交向量，按 rotDeg 旋转后展开成四角；tiltDeg 为张角（上限 76°）。
     */
    private static void spun(Matrix4f m, Identifier tex, Vec3 axis, float tiltDeg,
            float rotDeg, float r, float g, float b, float alpha) {
        // Layers whose alpha is at or below 0.003 are skipped.
        if (alpha <= 0.003f) return;
        Vec3 z = axis.normalize();
        // 四边形半宽：张角对应在 100 格距离上的长度
        double span = Math.tan(Math.toRadians(Math.min(tiltDeg, 76f))) * 100.0;
        // 垂直于轴线的平面内的单位正交基
        Vec3 ref = Math.abs(z.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 uDir = z.cross(ref).normalize();
        Vec3 vDir = uDir.cross(z).normalize();
        // Rotating the uDir/vDir basis by rotDeg inside the plane turns the quad around the axis
        // while keeping it square.
        double c = Math.cos(Math.toRadians(rotDeg)), s = Math.sin(Math.toRadians(rotDeg));
        Vec3 right = uDir.scale(c).add(vDir.scale(s)).scale(span);
        Vec3 fwd = vDir.scale(c).subtract(uDir.scale(s)).scale(span);
        Vec3 ctr = z.scale(100.0);
        // The four corners run a, b2, cc, d around the centre, with UVs (0,1), (1,1), (1,0),
        // (0,0), mapping the full texture once.
        Vec3 a = ctr.subtract(right).subtract(fwd);
        Vec3 b2 = ctr.add(right).subtract(fwd);
        Vec3 cc = ctr.add(right).add(fwd);
        Vec3 d = ctr.subtract(right).add(fwd);
        // 加法叠光
        RenderSystem.enableBlend();
        // Source-alpha over ONE adds light on top of whatever is behind, so the disc only
        // brightens the sky.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(Gl.Sh.PTC);
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder bl = Tesselator.getInstance()
                .begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        bl.addVertex(m, (float) a.x, (float) a.y, (float) a.z).setUv(0f, 1f)
                .setColor(r, g, b, alpha);
        bl.addVertex(m, (float) b2.x, (float) b2.y, (float) b2.z).setUv(1f, 1f)
                .setColor(r, g, b, alpha);
        bl.addVertex(m, (float) cc.x, (float) cc.y, (float) cc.z).setUv(1f, 0f)
                .setColor(r, g, b, alpha);
        bl.addVertex(m, (float) d.x, (float) d.y, (float) d.z).setUv(0f, 0f)
                .setColor(r, g, b, alpha);
        SkyKit.draw(bl);
        // Resets to the default blend so that dome and later draws are not additive.
        RenderSystem.defaultBlendFunc();
    }

    /** 暗色天球：地平线附近是最亮的暗紫，向上向下都渐暗。 */
    private static void dome(Matrix4f m, float k) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(Gl.Sh.PC);
        BufferBuilder b = Tesselator.getInstance()
                .begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // 24 segments make each quad span 15° around the vertical axis.
        final int n = 24;
        // 圈带：y（仰角方向）→ 颜色
        float[] ys = {-1.0f, -0.15f, 0.0f, 0.2f, 0.55f, 1.0f};
        // Each colour entry belongs to the height at the same index in ys. The brightest, {0.12,
        // 0.05, 0.14}, sits at y = 0, the horizon.
        float[][] cs = {
                {0.010f, 0.000f, 0.020f}, {0.040f, 0.015f, 0.060f},
                {0.120f, 0.050f, 0.140f}, {0.050f, 0.020f, 0.100f},
                {0.020f, 0.010f, 0.050f}, {0.008f, 0.005f, 0.025f},
        };
        float R = 100f;
        float a = 0.97f * k;
        // Six heights give five bands of 24 quads each, with the colour blended from the lower
        // ring's entry to the upper ring's.
        for (int band = 0; band < ys.length - 1; band++) {
            float y0 = ys[band], y1 = ys[band + 1];
            // The ring radius comes from the unit sphere, so it is 0 at y = ±1 and 1 at y = 0; the
            // max guards against a tiny negative under the root.
            float r0 = (float) Math.sqrt(Math.max(0f, 1f - y0 * y0));
            float r1 = (float) Math.sqrt(Math.max(0f, 1f - y1 * y1));
            float[] c0 = cs[band], c1 = cs[band + 1];
            for (int i = 0; i < n; i++) {
                float a0 = i * Mth.TWO_PI / n;
                float a1 = (i + 1) * Mth.TWO_PI / n;
                float x00 = Mth.cos(a0) * r0, z00 = Mth.sin(a0) * r0;
                float x01 = Mth.cos(a1) * r0, z01 = Mth.sin(a1) * r0;
                float x10 = Mth.cos(a1) * r1, z10 = Mth.sin(a1) * r1;
                float x11 = Mth.cos(a0) * r1, z11 = Mth.sin(a0) * r1;
                b.addVertex(m, x00 * R, y0 * R, z00 * R).setColor(c0[0], c0[1], c0[2], a);
                b.addVertex(m, x01 * R, y0 * R, z01 * R).setColor(c0[0], c0[1], c0[2], a);
                b.addVertex(m, x10 * R, y1 * R, z10 * R).setColor(c1[0], c1[1], c1[2], a);
                b.addVertex(m, x11 * R, y1 * R, z11 * R).setColor(c1[0], c1[1], c1[2], a);
            }
        }
        SkyKit.draw(b);
    }

    /** 雾色也按强度混向暗紫，补上天穹没盖住的远景。 */
    private static void onFogColor(ViewportEvent.ComputeFogColor e) {
        float k = k(e.getPartialTick());
        if (k <= 0.003f) return;
        // At k = 1, s is 0.85; at k = 0.5, s is 0.425, and red becomes old + 0.425 × (0.05 − old).
        float s = 0.85f * k; // 按强度混合，特效撤掉时不跳变
        e.setRed(Mth.lerp(s, e.getRed(), 0.050f));
        e.setGreen(Mth.lerp(s, e.getGreen(), 0.025f));
        e.setBlue(Mth.lerp(s, e.getBlue(), 0.100f));
    }
}
