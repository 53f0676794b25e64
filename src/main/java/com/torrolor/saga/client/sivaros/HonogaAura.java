/*
 * Queues one aura request per visible entity during the frame and draws every queued aura once the
 * level reaches the after-particles stage. queue() stores a snapshot (interpolated position,
 * scale, partial-tick time, alpha) in a shared static list, which is capped at six entries.
 * onRender() makes two passes over that list, first with the VEIL render type and then with GLOW,
 * and clears it in a finally block. draw() turns each snapshot into camera-relative coordinates
 * with a horizontal facing basis and hands it to the shape builders, which emit quads through v().
 * register() must run first, or queued entries are never drawn or cleared.
 */
package com.torrolor.saga.client.sivaros;

import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.fx.SlashFx;
import com.torrolor.saga.sivaros.SivarosFolk;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 호노가의 오라.
 *
 *   VEIL    바닥의 보랏빛 웅덩이, 피어오르는 연기 줄기, 몸 뒤의 어두운 실루엣,
 *           넓고 어두운 그을음 불꽃.
 *   GLOW    바닥의 끊긴 보라 고리, 몸 뒤 실루엣의 밝은 윤곽, 떠오르는 불똥,
 *           가는 보라 불꽃 줄기.
 *
 * 밝기는 beat() 펄스를 따라 오르내린다. 좌표는 모두 카메라 기준 상대 좌표.
 */
public final class HonogaAura {

    private HonogaAura() {
    }

    /**
     * Snapshot of one request. time is tickCount plus partial tick, so every animated term
     * advances smoothly between ticks.
     */
    private record Q(Vec3 at, float scale, float time, float alpha) {

    }

    /**
     * Filled by queue() and drained by onRender(). Once it holds six entries, further requests
     * that frame are dropped.
     */
    private static final List<Q> QUEUE = new ArrayList<>();

    // 보라 계열 색
    private static final float[] VIOLET = {0.62f, 0.27f, 1.00f};
    /**
     * End colour of the GLOW flame gradient: flames() blends from VIOLET at the root to DEEP at
     * the tip.
     */
    private static final float[] DEEP = {0.26f, 0.03f, 0.52f};
    /**
     * Used only by sparks().
     */
    private static final float[] SPARK = {0.58f, 0.22f, 1.00f};

    /**
     * Requests with alpha at or below 0.01, invisible entities, and requests beyond the sixth are
     * ignored. Position is lerped from the previous tick (xo, yo, zo) to the current one, so pt
     * 0.5 gives the midpoint.
     */
    public static void queue(SivarosFolk sataga, float pt, float alpha) {
        if (alpha <= 0.01f || sataga.isInvisible() || QUEUE.size() >= 6) {
            return;
        }
        Vec3 at = new Vec3(
                Mth.lerp(pt, sataga.xo, sataga.getX()),
                Mth.lerp(pt, sataga.yo, sataga.getY()),
                Mth.lerp(pt, sataga.zo, sataga.getZ()));
        // For example, tickCount 100 with pt 0.25 stores time 100.25.
        QUEUE.add(new Q(at, sataga.getScale(), sataga.tickCount + pt, alpha));
    }

    public static void register() {
        // Without this listener, onRender never runs, so queued entries are never drawn or
        // cleared.
        LevelStage.listen(HonogaAura::onRender);
    }

    /**
     * 심장 박동 모양의 펄스 (40틱 주기).
     * 큰 박동 + 작은 보조 박동.
     */
    public static float beat(float time) {
        // Sum of two Gaussians per 40-tick cycle: a peak of about 1.0 at phase 1 and about 0.6 at
        // phase 8. Phase 20 gives almost 0. The value can slightly exceed 1 (phase 1 gives about
        // 1.0002). Java % keeps the sign, so a negative time yields a negative phase.
        float phase = time % 40.0f;
        return (float) (Math.exp(-(phase - 1.0f) * (phase - 1.0f) / 6.0f)
                        + 0.60 * Math.exp(-(phase - 8.0f) * (phase - 8.0f) / 6.0f));
    }

    private static void onRender(LevelStage event) {
        // At any other stage it returns without touching the queue, so entries wait until this
        // stage runs.
        if (event.getStage() != LevelStage.Stage.AFTER_PARTICLES) {
            return;
        }
        if (QUEUE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The finally block clears the queue even when there is no level or drawing throws, so
        // stale entries never pile up.
        try {
            if (mc.level == null) {
                return;
            }
            Vec3 cam = event.getCamera().position();
            // A fresh PoseStack gives the identity matrix. Vertices are already offset by the
            // camera position, so no further model transform is applied.
            Matrix4f pose = new PoseStack().last().pose();
            MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
            // Flushes anything already pending in buffers before this code's own batches start.
            buffers.endBatch();

            // Every entry is drawn with VEIL before any is drawn with GLOW, and each layer is
            // ended separately, so all dark geometry is submitted before the glow.
            for (int layer = 0; layer < 2; layer++) {
                RenderType rt = layer == 0 ? SlashFx.VEIL : SlashFx.GLOW;
                VertexConsumer vc = buffers.getBuffer(rt);
                for (Q q : QUEUE) {
                    draw(vc, pose, q, cam, layer);
                }
                buffers.endBatch(rt);
            }
        } finally {
            QUEUE.clear();
        }
    }

    /**
     * Deterministic hash of (i, k) into [0, 1], taken from the low 16 bits divided by 65535. int
     * multiplication wraps on overflow as part of the mixing. The same index always yields the
     * same value, so per-flame traits stay stable from frame to frame.
     */
    private static float h(int i, int k) {
        int v = i * 374761393 + k * 668265263;
        v = (v ^ (v >>> 13)) * 1274126177;
        return ((v ^ (v >>> 16)) & 0xFFFF) / 65535.0f;
    }

    private static void draw(VertexConsumer vc, Matrix4f pose, Q q, Vec3 cam, int layer) {
        float S = q.scale;
        float t = q.time;
        float a = q.alpha;
        float pulse = beat(t);

        // Offsets from the camera. All later geometry is built in this camera-relative space.
        double cx = q.at.x - cam.x;
        double cy = q.at.y - cam.y;
        double cz = q.at.z - cam.z;

        // Horizontal direction from the entity toward the camera, with y ignored. When the camera
        // is almost straight above or below (length under 0.001), it falls back to +z to avoid
        // dividing by zero.
        double fx = -cx;
        double fz = -cz;
        double flen = Math.sqrt(fx * fx + fz * fz);
        double fdx;
        double fdz;
        if (flen < 1.0e-3) {
            fdx = 0.0;
            fdz = 1.0;
        } else {
            fdx = fx / flen;
            fdz = fz / flen;
        }
        // Forward rotated 90° in the XZ plane: forward (0, 1) gives right (1, 0). Strips are
        // widened along this vector, so they face the camera horizontally.
        double rx = fdz;
        double rz = -fdx;

        if (layer == 0) {
            // VEIL: 웅덩이 + 연기 줄기 + 몸 뒤의 어두운 실루엣
            pool(vc, pose, cx, cy, cz, S, t, a, pulse);
            wisps(vc, pose, cx, cy, cz, rx, rz, S, t, a);
            shadeBehind(vc, pose, cx, cy, cz, fdx, fdz, rx, rz, S, t, a, pulse, 0);
        } else {
            // GLOW: 바닥 고리 + 몸 뒤 실루엣의 윤곽 + 불똥
            rings(vc, pose, cx, cy, cz, S, t, a, pulse);
            shadeBehind(vc, pose, cx, cy, cz, fdx, fdz, rx, rz, S, t, a, pulse, 1);
            sparks(vc, pose, cx, cy, cz, rx, rz, S, t, a);
        }
        // Flames are drawn in both layers; the layer argument selects width and colouring.
        flames(vc, pose, cx, cy, cz, rx, rz, S, t, a, pulse, layer);
    }

    // VEIL — 바닥의 보랏빛 웅덩이

    private static void pool(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                             float S, float t, float a, float beat) {
        // Six bands of 44 segments. Alpha falls off as (1 - f²)^1.3, from a·0.85 at the centre to
        // 0 at the rim. For example, f = 0.5 gives about 0.69 of the centre value.
        final int seg = 44;
        final int rings = 6;
        // The radius swells by up to 8% with the beat. At beat 1 this is 2.8 × 1.08 = 3.024 × S.
        float maxR = 2.8f * S * (1.0f + 0.08f * beat);
        // The pool sits 0.04 above the entity base, and rings() uses 0.06, so the rings lie above
        // the pool.
        float y = (float) cy + 0.04f;

        for (int i = 0; i < rings; i++) {
            float f0 = (float) i / rings;
            float f1 = (float) (i + 1) / rings;
            float e0 = a * 0.85f * (float) Math.pow(1.0f - f0 * f0, 1.3);
            float e1 = a * 0.85f * (float) Math.pow(1.0f - f1 * f1, 1.3);
            for (int s = 0; s < seg; s++) {
                float t0 = (float) s / seg * Mth.TWO_PI;
                float t1 = (float) (s + 1) / seg * Mth.TWO_PI;
                // Wobble with five and nine lobes, ranging from 0.84 to 1.16. Each segment edge
                // applies the same factor to both its inner and outer radius, so neighbouring
                // bands stay aligned.
                float w0 = 1.0f + 0.10f * Mth.sin(t0 * 5.0f + t * 0.05f)
                        + 0.06f * Mth.sin(t0 * 9.0f - t * 0.08f);
                float w1 = 1.0f + 0.10f * Mth.sin(t1 * 5.0f + t * 0.05f)
                        + 0.06f * Mth.sin(t1 * 9.0f - t * 0.08f);
                // 중심에서 가장자리로 갈수록 알파가 줄어든다
                v(vc, pose, cx + Mth.cos(t0) * maxR * f0 * w0, y, cz + Mth.sin(t0) * maxR * f0 * w0,
                        0.025f, 0.000f, 0.045f, e0);
                v(vc, pose, cx + Mth.cos(t0) * maxR * f1 * w0, y, cz + Mth.sin(t0) * maxR * f1 * w0,
                        0.025f, 0.000f, 0.045f, e1);
                v(vc, pose, cx + Mth.cos(t1) * maxR * f1 * w1, y, cz + Mth.sin(t1) * maxR * f1 * w1,
                        0.025f, 0.000f, 0.045f, e1);
                v(vc, pose, cx + Mth.cos(t1) * maxR * f0 * w1, y, cz + Mth.sin(t1) * maxR * f0 * w1,
                        0.025f, 0.000f, 0.045f, e0);
            }
        }
    }

    // GLOW — 바닥 고리: 끊긴 보라 호 두 겹 + 바깥의 짧은 빛 살

    private static void rings(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                              float S, float t, float a, float beat) {
        float y = (float) cy + 0.06f;
        // Brightness runs from 0.45a to 0.80a as the beat goes from 0 to 1. Throughout GLOW,
        // brightness is carried in RGB with alpha fixed at 1, and black vertices mark where the
        // light dies out.
        float e = a * (0.45f + 0.35f * beat);
        // 주 고리 — 두꺼운 호 12개
        ring(vc, pose, cx, y, cz, 1.60f * S, 0.070f * S, 12, 0.62f, t * 0.012f, e);
        // 안쪽에서 반대로 도는 얇은 두 번째 고리
        ring(vc, pose, cx, y, cz, 1.12f * S, 0.045f * S, 7, 0.50f, -t * 0.020f + 1.0f, e * 0.8f);
        // 바깥의 빛 살 (세 개 중 하나는 비움)
        for (int i = 0; i < 24; i++) {
            // Skipping every third index leaves 16 of the 24 rays.
            if (i % 3 == 0) {
                continue;
            }
            float th = (float) i / 24 * Mth.TWO_PI + t * 0.012f;
            float c = Mth.cos(th);
            float s = Mth.sin(th);
            float r0 = 1.72f * S;
            float r1 = r0 + 0.18f * S;
            float w = 0.025f * S;
            // Half-width offset along the ring tangent, so each ray stays a thin radial quad.
            float px = -s * w;
            float pz = c * w;
            float ge = e * 0.7f;
            v(vc, pose, cx + c * r0 - px, y, cz + s * r0 - pz, VIOLET[0] * ge, VIOLET[1] * ge, VIOLET[2] * ge, 1.0f);
            v(vc, pose, cx + c * r1 - px, y, cz + s * r1 - pz, 0.0f, 0.0f, 0.0f, 1.0f);
            v(vc, pose, cx + c * r1 + px, y, cz + s * r1 + pz, 0.0f, 0.0f, 0.0f, 1.0f);
            v(vc, pose, cx + c * r0 + px, y, cz + s * r0 + pz, VIOLET[0] * ge, VIOLET[1] * ge, VIOLET[2] * ge, 1.0f);
        }
    }

    private static void ring(VertexConsumer vc, Matrix4f pose, double cx, float y, double cz,
                             float r, float w, int seg, float arc, float phase, float e) {
        // Each of the seg arcs spans arc/seg of a full turn. The main ring (12 arcs, arc 0.62)
        // gives about 18.6° per arc, so 62% of the circle is lit. Each arc is split into six
        // sub-quads.
        final int mini = 6;
        for (int s = 0; s < seg; s++) {
            float t0 = (float) s / seg * Mth.TWO_PI + phase;
            float span = arc / seg * Mth.TWO_PI;
            for (int i = 0; i < mini; i++) {
                float f0 = (float) i / mini;
                float f1 = (float) (i + 1) / mini;
                float a0 = t0 + span * f0;
                float a1 = t0 + span * f1;
                // 끝으로 갈수록 식되 양 끝은 완전히 꺼지지 않음 (끊긴 빛)
                float pe0 = e * Mth.sin(f0 * Mth.PI) * 0.8f + e * 0.2f;
                float pe1 = e * Mth.sin(f1 * Mth.PI) * 0.8f + e * 0.2f;
                // k = 0 runs from black at r - w to lit at r, and k = 1 from lit at r to black at
                // r + w, so the band peaks exactly at radius r.
                for (int k = 0; k < 2; k++) {
                    float r0 = k == 0 ? r - w : r;
                    float r1 = k == 0 ? r : r + w;
                    float il = k == 0 ? 0.0f : 1.0f;
                    float ol = k == 0 ? 1.0f : 0.0f;
                    v(vc, pose, cx + Mth.cos(a0) * r0, y, cz + Mth.sin(a0) * r0,
                            VIOLET[0] * pe0 * il, VIOLET[1] * pe0 * il, VIOLET[2] * pe0 * il, 1.0f);
                    v(vc, pose, cx + Mth.cos(a0) * r1, y, cz + Mth.sin(a0) * r1,
                            VIOLET[0] * pe0 * ol, VIOLET[1] * pe0 * ol, VIOLET[2] * pe0 * ol, 1.0f);
                    v(vc, pose, cx + Mth.cos(a1) * r1, y, cz + Mth.sin(a1) * r1,
                            VIOLET[0] * pe1 * ol, VIOLET[1] * pe1 * ol, VIOLET[2] * pe1 * ol, 1.0f);
                    v(vc, pose, cx + Mth.cos(a1) * r0, y, cz + Mth.sin(a1) * r0,
                            VIOLET[0] * pe1 * il, VIOLET[1] * pe1 * il, VIOLET[2] * pe1 * il, 1.0f);
                }
            }
        }
    }

    // 몸을 둘러싸고 피어오르는 불꽃 줄기.
    // VEIL 은 넓고 어두운 그을음 / GLOW 는 가는 보라 불꽃.
    // 끝 노드에서 폭이 0이 되어 줄기가 뾰족하게 마무리된다.

    private static void flames(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                               double rx, double rz, float S, float t, float a, float beat, int layer) {
        // 18 flames of 8 segments each. Each flame is a camera-facing strip stitched from
        // consecutive nodes.
        final int count = 18;
        final int steps = 8;

        for (int i = 0; i < count; i++) {
            // 뿌리 시드는 루프 밖에서 굴린다 — 각도 균등 + 회전 지터
            float th = (float) i / count * Mth.TWO_PI + 0.25f * Mth.sin(i * 2.3f);
            float r0 = (0.42f + 0.14f * h(i, 1)) * S;
            float height = S * (0.95f + 0.95f * h(i, 2)
                    + 0.35f * Mth.sin(t * 0.13f + i * 1.7f)
                    + 0.40f * beat);
            // VEIL strips are twice the base width and GLOW strips 0.55 of it.
            float w = S * (0.15f + 0.08f * h(i, 3)) * (layer == 0 ? 2.0f : 0.55f);
            float led = 0.75f + 0.25f * Mth.sin(t * 0.7f + i * 2.1f);

            // State of the previous node. The first node (s = 0) only records it, so pc is never
            // read while still null.
            double px = 0;
            double py = 0;
            double pz = 0;
            float pw = 0;
            float pa = 0.0f;
            float[] pc = null;

            for (int s = 0; s <= steps; s++) {
                float f = (float) s / steps;
                // The radius flares out by up to 0.22·S at the tip.
                float r = r0 + 0.22f * S * f * f;
                // 시선에 직교하는 방향으로 흔들리는 사인 파
                float side = Mth.sin(f * 3.4f - t * 0.24f + i * 1.3f) * 0.15f * S * f;
                double x = cx + Mth.cos(th) * r + rx * side;
                double y = cy + f * height;
                double z = cz + Mth.sin(th) * r + rz * side;
                // Half-width shrinks as (1 - f)^0.7 and reaches 0 at f = 1, which closes the strip
                // to a point.
                float half = w * (float) Math.pow(1.0f - f, 0.7);
                // Ramps from 0 to 1 over the first 7% of height. With steps of 0.125, only the
                // root node (f = 0) gets alpha 0.
                float fade = Mth.clamp(f / 0.07f, 0.0f, 1.0f);

                float e;
                float[] c;
                if (layer == 0) {
                    // 그을음 — 짙은 남보라, 위로 갈수록 옅어진다
                    e = a * 0.66f * (float) Math.pow(1.0f - f, 0.8) * fade;
                    c = new float[]{0.020f, 0.000f, 0.040f};
                } else {
                    // 불꽃 — 끝에서 짙어지는 보라로 식는다
                    e = a * 0.85f * (float) Math.pow(1.0f - f, 1.3) * led * fade;
                    c = new float[]{
                            Mth.lerp(f, VIOLET[0], DEEP[0]) * e,
                            Mth.lerp(f, VIOLET[1], DEEP[1]) * e,
                            Mth.lerp(f, VIOLET[2], DEEP[2]) * e};
                    // For GLOW the brightness has already been folded into the colour, so alpha is
                    // reset to 1, and pa inherits that value.
                    e = 1.0f;
                }

                if (s > 0) {
                    v(vc, pose, px - rx * pw, py, pz - rz * pw, pc[0], pc[1], pc[2], pa);
                    v(vc, pose, px + rx * pw, py, pz + rz * pw, pc[0], pc[1], pc[2], pa);
                    v(vc, pose, x + rx * half, y, z + rz * half, c[0], c[1], c[2], e);
                    v(vc, pose, x - rx * half, y, z - rz * half, c[0], c[1], c[2], e);
                }
                px = x;
                py = y;
                pz = z;
                pw = half;
                pa = e;
                pc = c;
            }
        }
    }

    // 몸 뒤(카메라 반대편)에 세운 세로 타원 실루엣. 가장자리는 edge() 로 물결친다.
    // VEIL 은 중심에서 가장자리로 옅어지는 어두운 면 / GLOW 는 가장자리의 보라 윤곽 띠.
    private static void shadeBehind(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                                    double fdx, double fdz, double rx, double rz,
                                    float S, float t, float a, float beat, int layer) {
        float h = 1.95f * S;
        // The ellipse centre is pushed 0.75·S away from the camera and raised to half the body
        // height (h = 1.95·S).
        double ox = cx - fdx * 0.75 * S;
        double oy = cy + h * 0.5f;
        double oz = cz - fdz * 0.75 * S;
        float rw = 1.25f * S;
        // The vertical radius is 0.72h = 1.404·S, against a horizontal radius of 1.25·S.
        float rh = h * 0.72f;
        final int seg = 40;

        for (int i = 0; i < seg; i++) {
            float a0 = (float) i / seg * Mth.TWO_PI;
            float a1 = (float) (i + 1) / seg * Mth.TWO_PI;
            // Scales each rim point's radius by roughly 0.77 to 1.23, which makes the outline
            // ripple.
            float e0 = edge(a0, t);
            float e1 = edge(a1, t);
            // (cos, sin) — 0/180° 가 좌우, ±90° 가 위/아래
            double s0 = Mth.cos(a0) * rw * e0;
            double c0 = Mth.sin(a0) * rh * e0;
            double s1 = Mth.cos(a1) * rw * e1;
            double c1 = Mth.sin(a1) * rh * e1;

            if (layer == 0) {
                // VEIL 어두운 실루엣 — 중심에서 가장자리로 알파 0까지 옅어진다
                float ae = a * 0.6f;
                // Repeating the centre makes each quad a triangle, so the segments form a fan
                // whose alpha runs from ae at the centre to 0 at the rim.
                v(vc, pose, ox, oy, oz, 0.015f, 0.000f, 0.030f, ae); // 중심
                v(vc, pose, ox + rx * s0, oy + c0, oz + rz * s0, 0.015f, 0.000f, 0.030f, 0.0f);
                v(vc, pose, ox + rx * s1, oy + c1, oz + rz * s1, 0.015f, 0.000f, 0.030f, 0.0f);
                v(vc, pose, ox, oy, oz, 0.015f, 0.000f, 0.030f, ae); // 퇴화 쿼드를 닫는 중심
            } else {
                // GLOW 윤곽 띠 — 0.94 지점이 가장 밝고 안쪽(0.8)과 바깥(1.0)으로 검게 식는다
                float ae0 = a * (0.15f + 0.16f * beat) * (0.6f + 0.4f * Mth.sin(a0 * 7.0f + t * 0.3f));
                float ae1 = a * (0.15f + 0.16f * beat) * (0.6f + 0.4f * Mth.sin(a1 * 7.0f + t * 0.3f));
                float inner = 0.80f;
                float outer = 0.94f;
                // Two quads per segment: one from black at 0.80 to lit at 0.94, then one from lit
                // at 0.94 to black at the full radius.
                v(vc, pose, ox + rx * s0 * inner, oy + c0 * inner, oz + rz * s0 * inner,
                        0.0f, 0.0f, 0.0f, 1.0f);
                v(vc, pose, ox + rx * s0 * outer, oy + c0 * outer, oz + rz * s0 * outer,
                        VIOLET[0] * ae0, VIOLET[1] * ae0, VIOLET[2] * ae0, 1.0f);
                v(vc, pose, ox + rx * s1 * outer, oy + c1 * outer, oz + rz * s1 * outer,
                        VIOLET[0] * ae1, VIOLET[1] * ae1, VIOLET[2] * ae1, 1.0f);
                v(vc, pose, ox + rx * s1 * inner, oy + c1 * inner, oz + rz * s1 * inner,
                        0.0f, 0.0f, 0.0f, 1.0f);
                v(vc, pose, ox + rx * s0 * outer, oy + c0 * outer, oz + rz * s0 * outer,
                        VIOLET[0] * ae0, VIOLET[1] * ae0, VIOLET[2] * ae0, 1.0f);
                v(vc, pose, ox + rx * s0, oy + c0, oz + rz * s0, 0.0f, 0.0f, 0.0f, 1.0f);
                v(vc, pose, ox + rx * s1, oy + c1, oz + rz * s1, 0.0f, 0.0f, 0.0f, 1.0f);
                v(vc, pose, ox + rx * s1 * outer, oy + c1 * outer, oz + rz * s1 * outer,
                        VIOLET[0] * ae1, VIOLET[1] * ae1, VIOLET[2] * ae1, 1.0f);
            }
        }
    }

    /**
     * Three summed sines around 1.0 with a total amplitude of 0.23.
     */
    private static float edge(float f0, float t) {
        return 1.0f + 0.12f * Mth.sin(f0 * 5.0f + t * 0.08f)
                + 0.07f * Mth.sin(f0 * 11.0f - t * 0.13f)
                + 0.04f * Mth.sin(f0 * 23.0f + t * 0.21f);
    }

    // VEIL — 몸 중간 높이에서 피어오르는 연기 줄기

    private static void wisps(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                              double rx, double rz, float S, float t, float a) {
        // This local h coexists with the hash method h(...), because Java keeps variable and
        // method names apart.
        float h = 1.95f * S; // 몸 높이
        final int rows = 8;
        int count = 9;

        for (int i = 0; i < count; i++) {
            float th = (float) i / count * Mth.TWO_PI + 0.4f * h(i, 21);
            float r0 = (0.25f + 0.18f * h(i, 22)) * S;
            // Each wisp starts between 50% and 62% of body height.
            float y0 = h * (0.5f + 0.12f * h(i, 23));
            float rise = h * (0.6f + 0.5f * h(i, 24)) * (0.85f + 0.15f * Mth.sin(t * 0.09f + i));
            float w = (0.20f + 0.10f * h(i, 25)) * S;

            double px = 0;
            double py = 0;
            double pz = 0;
            float pw = 0;
            float pa = 0.0f;

            for (int r = 0; r <= rows; r++) {
                float f = (float) r / rows;
                float side = Mth.sin(f * 4.0f - t * 0.18f + i * 1.9f) * 0.22f * S * f;
                float cr = r0 + 0.30f * S * f; // 위로 갈수록 바깥으로 퍼진다
                double x = cx + Mth.cos(th) * cr + rx * side;
                double y = cy + y0 + f * rise;
                double z = cz + Mth.sin(th) * cr + rz * side;
                // Width bulges at mid-height and narrows toward the top to 0.4 of the bulge.
                float half = w * (0.5f + 0.5f * Mth.sin(f * Mth.PI)) * (1.0f - 0.6f * f);
                // sin(f·π) is 0 at both ends, so every wisp fades in from and out to nothing.
                float e = a * 0.42f * Mth.sin(f * Mth.PI) * (1.0f - 0.5f * f);

                if (r > 0) {
                    v(vc, pose, px - rx * pw, py, pz - rz * pw, 0.020f, 0.000f, 0.035f, pa);
                    v(vc, pose, px + rx * pw, py, pz + rz * pw, 0.020f, 0.000f, 0.035f, pa);
                    v(vc, pose, x + rx * half, y, z + rz * half, 0.020f, 0.000f, 0.035f, e);
                    v(vc, pose, x - rx * half, y, z - rz * half, 0.020f, 0.000f, 0.035f, e);
                }
                px = x;
                py = y;
                pz = z;
                pw = half;
                pa = e;
            }
        }
    }

    // GLOW — 떠오르며 밝아졌다 사라지는 불똥

    private static void sparks(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                               double rx, double rz, float S, float t, float a) {
        int count = 12;
        for (int i = 0; i < count; i++) {
            float th = h(i, 7) * Mth.TWO_PI;
            float r = (0.35f + 0.95f * h(i, 8)) * S;
            // Each spark cycles through phase 0 to 1 at a per-spark speed factor of 1 to 2,
            // starting from a hashed offset. For example, t = 100 with h9 = 0 and h10 = 0.5 gives
            // (1.1 + 0.5) % 1 = 0.6.
            float phase = (t * 0.011f * (1.0f + h(i, 9)) + h(i, 10)) % 1.0f;
            float rise = phase * 3.4f * S;
            float len = 0.22f * S;
            float w = 0.020f * S;
            // At the wrap, rise jumps back to 0 while e is near 0, so the jump is not visible.
            float e = a * 0.9f * Mth.sin(phase * Mth.PI);

            double x = cx + Mth.cos(th) * r;
            double z = cz + Mth.sin(th) * r;
            // 납작한 불똥 — 아래는 꺼지고 위쪽이 빛난다
            v(vc, pose, x - rx * w, cy + rise, z - rz * w, 0.0f, 0.0f, 0.0f, 1.0f);
            v(vc, pose, x + rx * w, cy + rise, z + rz * w, 0.0f, 0.0f, 0.0f, 1.0f);
            v(vc, pose, x + rx * w, cy + rise + len, z + rz * w, SPARK[0] * e, SPARK[1] * e, SPARK[2] * e, 1.0f);
            v(vc, pose, x - rx * w, cy + rise + len, z - rz * w, SPARK[0] * e, SPARK[1] * e, SPARK[2] * e, 1.0f);
        }
    }

    // 플랫 쿼드 한 꼭짓점.
    private static void v(VertexConsumer vc, Matrix4f pose, double x, double y, double z,
                          float r, float g, float b, float alpha) {
        // Coordinates are cast to float and transformed by pose. Colour and alpha are passed
        // through unchanged.
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(r, g, b, alpha);
    }
}
