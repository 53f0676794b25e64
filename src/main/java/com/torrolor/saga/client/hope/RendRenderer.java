/*
 * Draws a rift effect from coloured quads, with no model or texture: a wobbling dark strip 46
 * units above the entity origin, glowing purple-to-white edges, sparse current streaks, a short
 * curtain that hangs down to the entity's height, and a ground beam plus up to 23 timed lightning
 * bolts. render builds one centre line of 65 points with per-point widths and normals, and the
 * strip, edge and streak helpers all read those shared arrays. All positions are relative to the
 * entity, and ground heights come from the world heightmap. Beam and bolts are drawn twice, first
 * into SlashFx.VEIL and then into the lightning type. Each bolt re-seeds its own Random, so both
 * passes and every frame get the same shape. All drawing ends in quad, which writes each quad in
 * both windings with a colour gradient between two of its edges.
 */
package com.torrolor.saga.client.hope;

import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.fx.SlashFx;
import com.torrolor.saga.hope.RendEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 裂缝实体渲染（程序化几何，无模型）。
 *
 * {@link #shouldRender} 关闭了视锥剔除，裂缝始终可见。
 */
public class RendRenderer extends EntityRenderer<RendEntity> {

    public RendRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(RendEntity entity, Frustum frustum, double x, double y, double z) {
        return true;                                // 永不因视锥被裁
    }

    @Override
    public void render(RendEntity entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        // Age in ticks, including the partial tick, so the animation runs smoothly between ticks.
        float age = entity.tickCount + pt;
        float open = entity.open(pt);
        // Fully visible until age 240, then fades linearly to zero by age 300. For example, age
        // 270 gives fade 0.5.
        float fade = 1f - Mth.clamp((age - 240f) / 60f, 0f, 1f);
        // Returning here also skips super.render, so a fully faded rift draws nothing at all.
        if (fade <= 0f) {
            return;
        }

        Matrix4f mat = pose.last().pose();
        Vec3 c = entity.position();
        Vec3 dir3 = entity.dir();
        // Horizontal perpendicular to dir. For dir (1,0,0) it gives (0,0,1), and wobble offsets
        // are taken along it.
        Vec3 side3 = new Vec3(-dir3.z, 0, dir3.x);
        // Current length of the tear, up to 80. When open is 0 every sample lands on the same
        // point, and the normal loop below falls back to side3.
        double full = 80.0 * open;
        float seed = entity.seed();
        float half = 46.0f;                         // 裂缝条带所在高度

        // —— 裂缝主体 ——
        int segs = 64;
        // 65 samples (segs + 1). Index 0 is the start of the tear and index 64 its current tip.
        double[] sx = new double[segs + 1];
        double[] sz = new double[segs + 1];
        double[] sw = new double[segs + 1];             // 每点宽度：中间宽、两端收尖
        for (int i = 0; i <= segs; i++) {
            double t = full * i / segs;
            // Three summed sines give a wobble of up to ±3.9 across the tear. tearAt repeats this
            // exact formula so beam and bolt tops sit on the drawn strip; change both together.
            double wob = 2.2 * Math.sin(t * 0.17 + seed) + 1.1 * Math.sin(t * 0.53 + seed * 2.3)
                    + 0.6 * Math.sin(t * 1.7 + seed * 5.1);
            // Subtracting the entity position makes every vertex relative to the pose origin.
            Vec3 p = entity.along(t).add(side3.scale(wob)).subtract(c);
            sx[i] = p.x;
            sz[i] = p.z;
            // 淡出时宽度从两端向中点收拢
            double u = ((double) i / segs - (1.0 - fade) * 0.5) / Math.max(0.05, fade);
            double up = Math.sin(Math.PI * Mth.clamp(u, 0, 1));   // 中点最宽，两端 0
            // Base 0.40 plus up to 2.9 scaled by a 0.5–1.0 ripple, all times fade. At the midpoint
            // with fade 1 the width lies between 1.85 and 3.3.
            sw[i] = (0.40 + 2.9 * up * (0.75 + 0.25 * Math.sin(t * 0.9 + seed))) * fade;
        }
        // 每点法线，供各层几何共用。用前后点方向求切向。
        double[] nxs = new double[segs + 1], nzs = new double[segs + 1];
        for (int i = 0; i <= segs; i++) {
            // Central difference between neighbours. The first and last points fall back to a
            // one-sided difference because the indices are clamped.
            int p0 = Math.max(0, i - 1);
            int p1 = Math.min(segs, i + 1);
            double tx = sx[p1] - sx[p0];
            double tz = sz[p1] - sz[p0];
            double tl = Math.sqrt(tx * tx + tz * tz);
            // Zero-length tangent, for example when full is 0: use the straight side direction
            // instead of dividing by zero.
            if (tl < 1.0E-6) {
                nxs[i] = side3.x;
                nzs[i] = side3.z;
            } else {
                // Rotates the unit tangent by 90° in the same sense that side3 is rotated from
                // dir.
                nxs[i] = -tz / tl;
                nzs[i] = tx / tl;
            }
        }

        // Ranges from 0.7 to 1.0.
        float flicker = 0.85f + 0.15f * Mth.sin(age * 0.9f);   // 轻微起伏
        // Edges and streaks sit 0.3 below the strip height, at 45.7.
        float top2 = half - 0.3f;
        VertexConsumer fill = buffers.getBuffer(RenderTypes.debugQuads());
        // 主体 + 外缘羽化
        ribbon(fill, mat, sx, sz, nxs, nzs, sw, half, 0.0f, 1.000f, 0.02f, 0.00f, 0.06f, 0.96f, 0.96f);
        // The first ribbon fills from the centre line out to the half-width, dark and at a
        // constant 0.96 alpha. The second ribbon continues from 1.0 to 1.9 half-widths and fades
        // to 0, which gives the soft border.
        ribbon(fill, mat, sx, sz, nxs, nzs, sw, half, 1.0f, 1.900f, 0.04f, 0.00f, 0.10f, 0.960f, 0.00f);
        VertexConsumer fx2 = buffers.getBuffer(RenderTypes.lightning());
        double[] lipMul = new double[segs + 1];      // 光边宽度的逐点起伏
        for (int i = 0; i <= segs; i++) {
            // A per-point multiplier between about 0.72 and 1.28. Its second term drifts with age,
            // so the edge width shimmers.
            lipMul[i] = 1.0 + 0.18 * Math.sin(i * 2.7 + seed * 3.0) + 0.10 * Math.sin(i * 5.3 + age * 0.2);
        }
        // The three layers are drawn on each side, stepped 0.02 lower each time so they are never
        // coplanar. Their s0–s1 spans all start near the strip's half-width, and the white core is
        // the narrowest.
        for (int s : new int[]{-1, 1}) {
            lip(fx2, mat, sx, sz, nxs, nzs, sw, lipMul, top2, s,
                    1.00f, 1.55f, 0.42f, 0.16f, 0.85f, 0.55f * flicker, 0.00f);            // 紫
            lip(fx2, mat, sx, sz, nxs, nzs, sw, lipMul, top2 - 0.02f, s,
                    0.90f, 1.12f, 0.80f, 0.65f, 1.00f, 0.90f * flicker, 0.40f);            // 浅紫
            lip(fx2, mat, sx, sz, nxs, nzs, sw, lipMul, top2 - 0.04f, s,
                    0.94f, 1.03f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f);                       // 白核
        }
        // —— 稀疏电流纹 ——
        for (int i = 0; i < segs; i++) {
            // The phase drifts slowly with age. The threshold 0.55 keeps only segments near the
            // sine peaks, so the visible streaks creep along the tear.
            double s = Math.sin(i * 1.3 + seed * 7.0 + age * 0.05);
            if (s < 0.55) {                         // 稀疏抽样：只露出部分段
                continue;
            }
            float hw = 0.12f * fade;                 // 窄条半宽
            float bx = (float) sx[i], bz = (float) sz[i];
            // A thin strip from point i to i+1, offset ±hw along each point's own normal so it
            // follows the curve. Both edges have the same colour.
            quad(fx2, mat,
                    bx - (float) nxs[i] * hw, top2, bz - (float) nzs[i] * hw,
                    (float) sx[i + 1] - (float) nxs[i + 1] * hw, top2, (float) sz[i + 1] - (float) nzs[i + 1] * hw,
                    (float) sx[i + 1] + (float) nxs[i + 1] * hw, top2, (float) sz[i + 1] + (float) nzs[i + 1] * hw,
                    (float) sx[i] + (float) nxs[i] * hw, top2, (float) sz[i] + (float) nzs[i] * hw,
                    0.75f, 0.60f, 1.0f, 0.70f * flicker, 0.75f, 0.60f, 1.0f, 0.70f * flicker);
        }
        // 开场短暂的下垂光幕：从裂缝高度垂到 y=0，向下淡出
        float skirtLife = 1f - Mth.clamp((age - 30f) / 30f, 0f, 1f);
        // The curtain is fully shown until age 30 and gone by age 60.
        if (skirtLife > 0f) {
            // Every 4th point gives 17 curtains. Each uses side3 rather than the per-point normal,
            // so all of them face the same way.
            for (int i = 0; i <= segs; i += 4) {
                // Alpha ranges from 0.04 to 0.28 times skirtLife, and the sin term with i makes
                // neighbours flicker out of phase.
                float a = skirtLife * (0.16f + 0.120f * Mth.sin(age * 0.7f + i));
                float hh = (float) sw[i] * 0.5f;
                // Hangs from 45.7 to relative y 0, the entity's own height. The top edge has alpha
                // a and the bottom edge 0, so the curtain fades downward.
                quad(fx2, mat,
                        (float) sx[i] - (float) side3.x * hh, top2, (float) sz[i] - (float) side3.z * hh,
                        (float) sx[i] + (float) side3.x * hh, top2, (float) sz[i] + (float) side3.z * hh,
                        (float) sx[i] + (float) side3.x * hh, 0.0f, (float) sz[i] + (float) side3.z * hh,
                        (float) sx[i] - (float) side3.x * hh, 0.0f, (float) sz[i] - (float) side3.z * hh,
                        0.80f, 0.70f, 1.0f, a, 0.80f, 0.70f, 1.0f, 0f);
            }
        }

        // —— 落地光柱与闪电 ——
        Camera camera = EntityRenderer.camera();
        // Beam and bolts need the camera for facing, so they are skipped entirely when
        // EntityRenderer.camera() returns null.
        if (camera != null) {
            // Camera position in the same entity-relative space as the geometry.
            Vec3 cam = camera.position().subtract(c);
            // Pass 0 draws a wide, faint veil version of the beam and bolts. Pass 1 redraws the
            // same lines in the lightning type with a bright core, plus flashes and rings.
            for (int pass = 0; pass < 2; pass++) {
                VertexConsumer bolt = buffers.getBuffer(pass == 0 ? SlashFx.VEIL : RenderTypes.lightning());
                beam(entity, bolt, mat, cam, camera, age, side3, pass);
                for (int j = 0; j < 23; j++) {
                    // Ticks since this bolt's scheduled tick. Bolts not yet due, or older than
                    // BOLT_LIFE, are skipped.
                    float ba = age - entity.boltTick(j);
                    if (ba < 0.0f || ba >= RendEntity.BOLT_LIFE) {
                        continue;
                    }
                    bolt(entity, bolt, mat, cam, camera, j, ba, side3, pass);
                }
            }
        }
        // Reached only while fade is above 0.
        super.render(entity, yaw, pt, pose, buffers, light);
    }

    /**
     * Point on the wobbling tear at distance t, relative to the entity. It uses the same wobble as
     * render, so a bolt top at t meets the drawn strip.
     */
    private static Vec3 tearAt(RendEntity entity, double t, Vec3 side) {
        float sd = entity.seed();
        double wb = 2.2 * Math.sin(t * 0.17 + sd) + 1.1 * Math.sin(t * 0.53 + sd * 2.3)
                + 0.6 * Math.sin(t * 1.7 + sd * 5.1);
        return entity.along(t).add(side.scale(wb)).subtract(entity.position());
    }

    /**
     * Height of the MOTION_BLOCKING heightmap at the floored world column, relative to the
     * entity's Y. With the entity at y=100, ground at 64 gives -36, and ground at 40 gives -60,
     * which is clamped to -48.
     */
    private static double ground(RendEntity entity, double relX, double relZ) {
        int hx = Mth.floor(entity.getX() + relX);
        int hz = Mth.floor(entity.getZ() + relZ);
        double h = entity.level().getHeight(Heightmap.Types.MOTION_BLOCKING, hx, hz);
        return Math.max(h - entity.getY(), -48.0);      // 最多低于实体 48 格
    }

    private void beam(RendEntity entity, VertexConsumer fx2, Matrix4f mat, Vec3 cam, Camera camera,
                      float age, Vec3 side, int pass) {
        // The intensity ramps from 0 to 1 over the first 3 ticks and holds until age 30. It then
        // falls to 0 by age 42, after which nothing is drawn.
        float k = age < 30f ? Mth.clamp(age / 3f, 0f, 1f) : 1f - Mth.clamp((age - 30f) / 12f, 0f, 1f);
        if (k <= 0f) {
            return;
        }
        // age - tickCount is the partial tick, so reach matches the tip length that render used.
        double reach = 80.0 * entity.open(age - entity.tickCount);
        Vec3 cloud = tearAt(entity, reach, side).add(0, 45.6, 0);
        Vec3 rawGround = entity.along(reach).subtract(entity.position());
        // The top follows the wobble but the foot is taken on the unwobbled line, so the beam may
        // lean slightly.
        Vec3 lower = new Vec3(rawGround.x, ground(entity, rawGround.x, rawGround.z), rawGround.z);
        List<Vec3> line = List.of(cloud, lower);
        float pulse = 0.85f + 0.15f * Mth.sin(age * 2.3f);
        if (pass == 0) {
            // The veil pass is one wide strand only.
            strand(fx2, mat, line, 2, cam, 6.5f * pulse, 0.42f, 0.26f, 0.95f, 0.25f * k);
            return;
        }
        // Three widths layered from a wide faint glow to a 0.9-wide white core.
        strand(fx2, mat, line, 2, cam, 7.0f * k, 0.55f, 0.35f, 1.0f, 0.18f * k);
        strand(fx2, mat, line, 2, cam, 2.6f * pulse, 0.80f, 0.70f, 1.0f, 0.60f * k);
        strand(fx2, mat, line, 2, cam, 0.9f, 1.0f, 1.0f, 1.0f, 1.0f * k);
        // Two coils half a turn apart (spiral * π). Their angle rises with height and shifts with
        // age, so they appear to rotate. The radius grows from 1.30 at the top to 1.80 at the
        // ground.
        for (int spiral = 0; spiral < 2; spiral++) {
            List<Vec3> coil = new ArrayList<>();
            int n = 48;
            for (int i = 0; i <= n; i++) {
                double t = i / (double) n;
                Vec3 p = cloud.lerp(lower, t);
                double a = p.y * 0.32 - age * 0.55 + spiral * Math.PI;
                double r = 1.30 + 0.50 * t;
                coil.add(p.add(Math.cos(a) * r, 0, Math.sin(a) * r));
            }
            strand(fx2, mat, coil, coil.size(), cam, 0.22f, 0.85f, 0.80f, 1.0f, 0.75f * k);
        }
        burst(fx2, mat, camera, lower, 5.5f * pulse, 0.85f, 0.75f, 1.0f, 0.8f * k);
        // The ring restarts every 6 ticks. At age 33, wave is 3, the radius is 5.3 and the alpha
        // is halved.
        float wave = age % 6f;
        ring(fx2, mat, lower.add(0, 0.2, 0), 2.0 + wave * 1.1, 0.7, 0.75f, 0.6f, 1.0f, 0.6f * k * (1f - wave / 6f));
    }

    private void bolt(RendEntity entity, VertexConsumer fx2, Matrix4f mat, Vec3 cam, Camera camera,
                      int idx, float age, Vec3 side, int pass) {
        // Bolt position along the tear. The top sits 45.5 above the wobble at that point, and the
        // foot is offset sideways by boltAcross.
        double t = entity.boltAlong(idx);
        Vec3 cloudRel = tearAt(entity, t, side).add(0, 45.5, 0);
        Vec3 groundRel = entity.along(t).add(side.scale(entity.boltAcross(idx))).subtract(entity.position());
        Vec3 a = cloudRel;                                           // 顶端在裂缝上方
        Vec3 b = new Vec3(groundRel.x, ground(entity, groundRel.x, groundRel.z) + 0.05, groundRel.z);
        // Seeded from the entity seed, index and id, and recreated on each call. Every frame and
        // both passes therefore replay the same random sequence. Reordering the rr calls below
        // changes every bolt's shape.
        Random rr = new Random((long) (entity.seed() * 1000F) * 31L + idx * 341873128712L
                + entity.getId() * 7919L);
        // Depth 6 turns 2 points into 65 (n → 2n−1 per level). Index 0 is the top.
        List<Vec3> bolt = path(rr, a, b, 6, 0.20);                   // 6 层细分

        // 亮度曲线：生长 → 峰值 → 回落 → 复闪 → 淡出
        float en = age < 2f ? 0.40f
                : age < 3f ? 1.0f
                : age < 4f ? Mth.lerp(age - 3f, 1.0f, 0.35f)
                : age < 5f ? Mth.lerp(age - 4f, 0.35f, 0.95f)
                : 0.95f * (1f - (age - 5f) / 4f);
        // Guards the tail: past age 9 the last branch would go negative.
        en = Math.max(0f, en);
        // During the first 2 ticks the bolt grows down from the top. At age 1 it shows 32 of 65
        // points, and never fewer than 2.
        int cut = age < 2f ? Math.max(2, (int) (bolt.size() * (age / 2f))) : bolt.size();
        float flick = en * (0.88f + 0.12f * (float) Math.sin(age * 9.0 + idx));

        if (pass == 0) {
            strand(fx2, mat, bolt, cut, cam, 3.4f, 0.40f, 0.25f, 0.95f, 0.24f * flick);
        } else {
            strand(fx2, mat, bolt, cut, cam, 4.0f, 0.50f, 0.40f, 1.0f, 0.20f * flick);
            strand(fx2, mat, bolt, cut, cam, 1.5f, 0.78f, 0.78f, 1.0f, 0.60f * flick);
            strand(fx2, mat, bolt, cut, cam, 0.45f, 1.0f, 1.0f, 1.0f, 1.0f * flick);
        }

        // Four to six branches.
        int branches = 4 + rr.nextInt(3);
        for (int bi = 0; bi < branches; bi++) {
            // The branch start index falls between 8% and 70% of the bolt, which for 65 points is
            // index 5 to 45.
            int from = (int) (bolt.size() * (0.08 + 0.62 * rr.nextDouble()));
            Vec3 base = bolt.get(from);
            // The branch falls 12–30% of the height of its base above the bolt's foot, and drifts
            // sideways by 0.45 of that drop in a random direction.
            double drop = (base.y - b.y) * (0.12 + 0.18 * rr.nextDouble());
            double spread = rr.nextDouble() * Math.PI * 2;
            List<Vec3> limb = path(rr, base,
                    base.add(Math.cos(spread) * drop * 0.45, -drop, Math.sin(spread) * drop * 0.45),
                    4, 0.28);
            // In about 45% of branches, a fork of depth 3 (9 points) leaves the limb midpoint,
            // turned ±0.9 rad and dropping 0.45 as far.
            boolean split = rr.nextDouble() < 0.45;
            List<Vec3> fork = null;
            if (split) {
                Vec3 mid = limb.get(limb.size() / 2);
                double d2 = drop * 0.45;
                double a2 = spread + (rr.nextBoolean() ? 0.9 : -0.9);
                fork = path(rr, mid, mid.add(Math.cos(a2) * d2 * 0.45, -d2, Math.sin(a2) * d2 * 0.45), 3, 0.30);
            }
            // This skip comes after all rr draws for the branch, so hidden branches still consume
            // the same random numbers. Later branches then keep their shape while the bolt grows.
            if (from >= cut) {
                continue;
            }
            // While growing, the limb shows in proportion to how far cut has passed its start, and
            // is complete 12 points later. For example, cut 32 and from 26 gives half of 17
            // points, which is 8.
            int lcut = age < 2f ? Math.max(2, (int) (limb.size() * Mth.clamp((cut - from) / 12f, 0, 1))) : limb.size();
            float lFlick = flick * (age < 4f ? 0.75f : 0.40f);
            // The fork is shown only once the limb has reached index 8, its midpoint, where the
            // fork attaches.
            boolean physics = fork != null && lcut >= limb.size() / 2;
            if (pass == 0) {
                strand(fx2, mat, limb, lcut, cam, 1.8f, 0.40f, 0.25f, 0.95f, 0.17f * lFlick);
                if (physics) {
                    strand(fx2, mat, fork, fork.size(), cam, 1.1f, 0.40f, 0.25f, 0.95f, 0.12f * lFlick);
                }
                continue;
            }
            strand(fx2, mat, limb, lcut, cam, 1.8f, 0.55f, 0.45f, 1.0f, 0.22f * lFlick);
            strand(fx2, mat, limb, lcut, cam, 0.22f, 0.95f, 0.95f, 1.0f, 0.90f * lFlick);
            if (physics) {
                strand(fx2, mat, fork, fork.size(), cam, 1.0f, 0.55f, 0.45f, 1.0f, 0.18f * lFlick);
                strand(fx2, mat, fork, fork.size(), cam, 0.13f, 0.95f, 0.95f, 1.0f, 0.75f * lFlick);
            }
        }

        // Impact effects start once the bolt has fully grown at age 2, and only in the bright
        // pass.
        if (age >= 2f && pass == 1) {
            float f = (age - 2f) / 7f;
            burst(fx2, mat, camera, b.add(0, 0.6, 0), 3.8f * flick + 1.0f, 0.85f, 0.80f, 1.0f, 0.9f * flick);
            // Over f from 0 to 1 (age 2 to 9), the ring widens from radius 1 to 8 while its band
            // thins from 1.2 to 0.6 and fades. Beyond that, the alpha is at or below zero and ring
            // draws nothing.
            ring(fx2, mat, b.add(0, 0.15, 0), 1.0 + 7.0 * f, 0.6 + 0.6 * (1 - f), 0.8f, 0.7f, 1.0f, 0.75f * (1 - f));

            // 落地闪光：每道闪电只触发一次天空闪光
            if (idx > entity.lastFlash) {
                entity.lastFlash = idx;
                if (entity.level() instanceof ClientLevel cl) {
                    cl.setSkyFlashTime(2);
                }
            }
        }
    }

    /**
     * Midpoint displacement: each level inserts a displaced midpoint into every segment, so depth
     * d yields 2^d + 1 points from a to b. Jitter scales with segment length, and a
     * level-dependent factor (0.3, 0.55, 0.8, then 1.0) lets the finer levels wander more relative
     * to their size.
     */
    private static List<Vec3> path(Random rr, Vec3 a, Vec3 b, int depth, double jitter) {
        List<Vec3> pts = new ArrayList<>();
        pts.add(a);
        pts.add(b);
        for (int level = 0; level < depth; level++) {
            double j = jitter * (level == 0 ? 0.3 : level == 1 ? 0.55 : level == 2 ? 0.8 : 1.0);
            List<Vec3> next = new ArrayList<>(pts.size() * 2);
            for (int i = 0; i < pts.size() - 1; i++) {
                Vec3 p0 = pts.get(i);
                Vec3 p1 = pts.get(i + 1);
                next.add(p0);
                Vec3 along = p1.subtract(p0);
                double la = along.length();
                // A degenerate segment defaults to pointing down so the projection below stays
                // defined.
                Vec3 dirA = la < 1.0E-6 ? new Vec3(0, -1, 0) : along.scale(1.0 / la);
                // Vertical noise is scaled to 0.35 so displacement is mostly sideways.
                Vec3 rand = new Vec3(rr.nextGaussian(), rr.nextGaussian() * 0.35, rr.nextGaussian());
                // Removes the component along the segment, so the midpoint moves only across it.
                // perp is not normalised, so the offset size varies with the Gaussian draw.
                Vec3 perp = rand.subtract(dirA.scale(rand.dot(dirA)));
                next.add(p0.add(p1).scale(0.5).add(perp.scale(la * j)));
            }
            next.add(pts.get(pts.size() - 1));
            pts = next;
        }
        return pts;
    }

    private void strand(VertexConsumer vc, Matrix4f mat, List<Vec3> pts, int cut, Vec3 cam,
                        float width, float r, float g, float b, float a) {
        // cut truncates the polyline, which is how bolts and branches appear to grow. Fewer than 2
        // points or near-zero alpha draws nothing.
        int n = Math.min(cut, pts.size());
        if (n < 2 || a <= 0.002f) {
            return;
        }
        Vec3[] nn = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 p = pts.get(i);
            Vec3 tangent = pts.get(Math.min(n - 1, i + 1)).subtract(pts.get(Math.max(0, i - 1)));
            // tangent × (camera − point) is perpendicular to both the line and the line of sight,
            // so the band always faces the viewer.
            Vec3 nrm = tangent.cross(cam.subtract(p));
            // The fallback covers a tangent parallel to the view direction, or a camera on the
            // line.
            nn[i] = nrm.lengthSqr() < 1.0E-10 ? new Vec3(width * 0.5, 0, 0) : nrm.normalize().scale(width * 0.5);
        }
        for (int i = 0; i < n - 1; i++) {
            Vec3 p0 = pts.get(i);
            Vec3 p1 = pts.get(i + 1);
            // Two quads per segment, one per side, each going from the centre line at alpha a to
            // the edge at alpha 0. This produces a soft, glowing edge.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 l0 = p0.add(nn[i].scale(s));
                Vec3 l1 = p1.add(nn[i + 1].scale(s));
                quad(vc, mat, (float) p0.x, (float) p0.y, (float) p0.z,
                        (float) p1.x, (float) p1.y, (float) p1.z,
                        (float) l1.x, (float) l1.y, (float) l1.z,
                        (float) l0.x, (float) l0.y, (float) l0.z,
                        r, g, b, a, r, g, b, 0f);
            }
        }
    }

    private void burst(VertexConsumer vc, Matrix4f mat, Camera camera, Vec3 c, float radius,
                       float r, float g, float b, float a) {
        if (a <= 0.002f) {
            return;
        }
        // The disc is spanned by the camera's left and up vectors, so it faces the viewer.
        Vector3f right = camera.leftVector();
        Vector3f up = camera.upVector();
        int seg = 20;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg;
            double a1 = Math.PI * 2 * (i + 1) / seg;
            float x0 = (float) (c.x + (right.x() * Math.cos(a0) + up.x() * Math.sin(a0)) * radius);
            float y0 = (float) (c.y + (right.y() * Math.cos(a0) + up.y() * Math.sin(a0)) * radius);
            float z0 = (float) (c.z + (right.z() * Math.cos(a0) + up.z() * Math.sin(a0)) * radius);
            float x1 = (float) (c.x + (right.x() * Math.cos(a1) + up.x() * Math.sin(a1)) * radius);
            float y1 = (float) (c.y + (right.y() * Math.cos(a1) + up.y() * Math.sin(a1)) * radius);
            float z1 = (float) (c.z + (right.z() * Math.cos(a1) + up.z() * Math.sin(a1)) * radius);
            // Each wedge repeats the centre point as its first two vertices, making the quad a
            // triangle. The alpha goes from a at the centre to 0 at the rim.
            quad(vc, mat, (float) c.x, (float) c.y, (float) c.z,
                    (float) c.x, (float) c.y, (float) c.z,
                    x1, y1, z1, x0, y0, z0, r, g, b, a, r, g, b, 0f);
        }
    }

    /**
     * A flat horizontal band at c.y, with alpha a on the mid radius falling to 0 at the inner and
     * outer edges (radius ± width/2).
     */
    private void ring(VertexConsumer vc, Matrix4f mat, Vec3 c, double radius, double width,
                      float r, float g, float b, float a) {
        if (a <= 0.002f) {
            return;
        }
        int seg = 32;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg;
            double a1 = Math.PI * 2 * (i + 1) / seg;
            double cosA0 = Math.cos(a0);
            double sinA0 = Math.sin(a0);
            double cosA1 = Math.cos(a1);
            double sinA1 = Math.sin(a1);
            float y = (float) c.y;
            for (int s = -1; s <= 1; s += 2) {
                double rr = radius + s * width * 0.5;
                quad(vc, mat, (float) (c.x + cosA0 * radius), y, (float) (c.z + sinA0 * radius),
                        (float) (c.x + cosA1 * radius), y, (float) (c.z + sinA1 * radius),
                        (float) (c.x + cosA1 * rr), y, (float) (c.z + sinA1 * rr),
                        (float) (c.x + cosA0 * rr), y, (float) (c.z + sinA0 * rr),
                        r, g, b, a, r, g, b, 0f);
            }
        }
    }

    /** 沿裂缝在高度 top 铺水平条带，两侧各从 scaleCore 倍到 scaleEdge 倍半宽；
     *  alpha 由 core 渐变到 edge。*/
    private void ribbon(VertexConsumer vc, Matrix4f mat, double[] sx, double[] sz,
                        double[] nxs, double[] nzs, double[] sw, float top,
                        float scaleCore, float scaleEdge,
                        float r, float g, float b, float core, float edge) {
        // side −1 and 1 mirror the band across the centre line using the per-point normals.
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < sx.length - 1; i++) {
                double hw0 = sw[i] * 0.5, hw1 = sw[i + 1] * 0.5;
                float ax0 = (float) (sx[i] + side * nxs[i] * hw0 * scaleCore), az0 = (float) (sz[i] + side * nzs[i] * hw0 * scaleCore);
                float ax1 = (float) (sx[i + 1] + side * nxs[i + 1] * hw1 * scaleCore), az1 = (float) (sz[i + 1] + side * nzs[i + 1] * hw1 * scaleCore);
                float ex0 = (float) (sx[i] + side * nxs[i] * hw0 * scaleEdge), ez0 = (float) (sz[i] + side * nzs[i] * hw0 * scaleEdge);
                float ex1 = (float) (sx[i + 1] + side * nxs[i + 1] * hw1 * scaleEdge), ez1 = (float) (sz[i + 1] + side * nzs[i + 1] * hw1 * scaleEdge);
                quad(vc, mat, ax0, top, az0, ax1, top, az1, ex1, top, ez1, ex0, top, ez0,
                        r, g, b, core, r, g, b, edge);
            }
        }
    }

    /** 裂缝一侧的渐变光边：内段 alpha 由 a0*a1 升到 a0，外段由 a0 淡出到 0。
     *  wob 数组让光边宽度逐点起伏。*/
    private void lip(VertexConsumer vc, Matrix4f mat, double[] sx, double[] sz,
                     double[] nxs, double[] nzs, double[] sw, double[] wob, float lipY, int side,
                     float s0, float s1, float r, float g, float b, float a0, float a1) {
        // s2 is the midpoint between s0 and s1, where both quads meet at alpha a0.
        float s2 = (s0 + s1) * 0.5f;
        for (int i = 0; i < sx.length - 1; i++) {
            double h0 = sw[i] * 0.5 * wob[i];
            double h1 = sw[i + 1] * 0.5 * wob[i + 1];
            float[] p0 = at(sx, sz, nxs, nzs, i, side * h0 * s0);
            float[] p1 = at(sx, sz, nxs, nzs, i + 1, side * h1 * s0);
            float[] p2 = at(sx, sz, nxs, nzs, i, side * h0 * s2);
            float[] p3 = at(sx, sz, nxs, nzs, i + 1, side * h1 * s2);
            float[] p4 = at(sx, sz, nxs, nzs, i, side * h0 * s1);
            float[] p5 = at(sx, sz, nxs, nzs, i + 1, side * h1 * s1);
            quad(vc, mat, p0[0], lipY, p0[1], p1[0], lipY, p1[1], p3[0], lipY, p3[1], p2[0], lipY, p2[1],
                    r, g, b, a0 * a1, r, g, b, a0);
            quad(vc, mat, p2[0], lipY, p2[1], p3[0], lipY, p3[1], p5[0], lipY, p5[1], p4[0], lipY, p4[1],
                    r, g, b, a0, r, g, b, 0f);
        }
    }

    /**
     * Returns the x and z of point i shifted by off along its normal.
     */
    private static float[] at(double[] sx, double[] sz, double[] nxs, double[] nzs, int i, double off) {
        return new float[]{(float) (sx[i] + nxs[i] * off), (float) (sz[i] + nzs[i] * off)};
    }

    private void quad(VertexConsumer vc, Matrix4f mat, float ax, float ay, float az,
                      float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                      float r0, float g0, float b0, float a0, float r1, float g1, float b1, float a1) {
        // The first two vertices take colour 0 and the last two take colour 1, so colour blends
        // across the quad.
        vc.addVertex(mat, ax, ay, az).setColor(r0, g0, b0, a0);
        vc.addVertex(mat, bx, by, bz).setColor(r0, g0, b0, a0);
        vc.addVertex(mat, cx, cy, cz).setColor(r1, g1, b1, a1);
        vc.addVertex(mat, dx, dy, dz).setColor(r1, g1, b1, a1);
        // The same quad is written again in reverse winding so it shows from both sides.
        vc.addVertex(mat, dx, dy, dz).setColor(r1, g1, b1, a1);
        vc.addVertex(mat, cx, cy, cz).setColor(r1, g1, b1, a1);
        vc.addVertex(mat, bx, by, bz).setColor(r0, g0, b0, a0);
        vc.addVertex(mat, ax, ay, az).setColor(r0, g0, b0, a0);
    }

    @Override
    public Identifier getTextureLocation(RendEntity entity) {
        // The geometry is untextured colour, and this simply reports the block atlas.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
