/*
 * Draws a layered blue-and-black aura around living entities that other code marks with hold(),
 * and lets callers read its current strength with on(). Each marked entity keeps a Held record in
 * a static map keyed by entity id. The client tick eases each record's intensity toward its
 * target, and drops the record once the hold has expired and the intensity has faded to zero. At
 * the AFTER_PARTICLES render stage, every visible record is drawn twice: once into SlashFx.VEIL
 * and once into SlashFx.GLOW. Airborne fast movers also get a comet trail. Every shape is built
 * from raw four-vertex strips in camera-relative coordinates, and the intensity is blended between
 * ticks.
 */
package com.torrolor.saga.client.fx;

import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class RoyalAura {
    private RoyalAura() {
    }

    /**
     * Per-entity state. until is a game-time tick, and the hold counts as active only while the
     * level time is below it. k is the intensity after the latest tick, and kO is its value one
     * tick earlier, so rendering can interpolate between the two.
     */
    private static final class Held {
        int style;
        float strength;
        long until;
        float k;
        float kO;
    }

    /**
     * Keyed by entity id rather than by entity, so a record outlives the entity object. onRender
     * looks each id up in the level every frame and skips ids that no longer resolve.
     */
    private static final Map<Integer, Held> HELD = new HashMap<>();
    /**
     * RGB triples with components in 0 to 1, fed to the vertex helpers as colours.
     */
    private static final float[] CORE = {0.93F, 0.97F, 1.0F};
    private static final float[] BLUE = {0.36F, 0.64F, 1.0F};
    private static final float[] DEEP = {0.14F, 0.26F, 0.92F};
    private static final float[] NIGHT = {0.01F, 0.02F, 0.07F};

    /**
     * Refreshes style, strength and expiry but keeps the existing k and kO. Re-holding an entity
     * that is already glowing therefore continues from its current intensity instead of restarting
     * the fade-in.
     */
    public static void hold(int entityId, int style, float strength, long until) {
        Held h = HELD.computeIfAbsent(entityId, k -> new Held());
        h.style = style;
        h.strength = strength;
        h.until = until;
    }

    /**
     * Returns the intensity as of the last tick, without partial-tick blending. Unknown or already
     * removed ids read as 0.
     */
    public static float on(int entityId) {
        Held h = HELD.get(entityId);
        return h == null ? 0.0F : h.k;
    }

    /**
     * Needs to be called exactly once: each call adds another set of listeners, and duplicate
     * listeners would tick every record twice per game tick. Logging out empties the map so no ids
     * carry over to the next world.
     */
    public static void register() {
        LevelStage.listen(RoyalAura::onRender);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut out) -> HELD.clear());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post post) -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there are no entities to match ids against, so all records are
        // dropped.
        if (mc.level == null) {
            HELD.clear();
            return;
        }
        long now = mc.level.getGameTime();
        Iterator<Map.Entry<Integer, Held>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Held h = it.next().getValue();
            // Saves last tick's value before changing k, so the render lerp always spans exactly
            // one tick.
            h.kO = h.k;
            boolean active = now < h.until && h.strength > 0.0F;
            // The target is capped at 1, and a non-positive strength counts as inactive. Example:
            // with strength 0.5, k rises by 0.08 per tick (0.08, 0.16 … 0.48) and reaches 0.5 on
            // the 7th tick. After expiry, a full-strength aura falls by 0.05 per tick and reaches
            // 0 after 20 ticks.
            float target = active ? Math.min(1.0F, h.strength) : 0.0F;
            h.k = Mth.approach(h.k, target, active ? 0.08F : 0.05F);
            // A record is removed only when both conditions hold, so an expired aura still plays
            // its whole fade-out first.
            if (!active && h.k <= 0.0F) {
                it.remove();
            }
        }
    }

    private static void onRender(LevelStage event) {
        // All drawing happens at this one stage, and returns early when nothing is held.
        if (event.getStage() != LevelStage.Stage.AFTER_PARTICLES || HELD.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().position();
        // A fresh PoseStack gives an untransformed pose, so every vertex must already be relative
        // to the camera; draw subtracts the camera position for this reason.
        Matrix4f pose = new PoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
        // Flushes whatever the immediate buffer source already holds before this method's own
        // batches begin.
        buffers.endBatch();
        // Two passes: layer 0 writes the dark VEIL shapes and layer 1 the bright GLOW shapes. Each
        // batch is ended before the next begins, so all veil geometry is submitted before any
        // glow.
        for (int layer = 0; layer < 2; layer++) {
            RenderType type = layer == 0 ? SlashFx.VEIL : SlashFx.GLOW;
            VertexConsumer vc = buffers.getBuffer(type);
            for (Map.Entry<Integer, Held> entry : HELD.entrySet()) {
                Entity entity = mc.level.getEntity(entry.getKey());
                // Skips ids that resolve to nothing, to a non-living or removed entity, or to an
                // invisible one. The camera entity is exempt from the invisibility rule.
                if (!(entity instanceof LivingEntity living) || entity.isRemoved()
                        || (entity.isInvisible() && entity != mc.getCameraEntity())) {
                    continue;
                }
                Held h = entry.getValue();
                float k = Mth.lerp(partialTick, h.kO, h.k);
                // Near-zero intensity produces no visible shapes, so the entity is skipped.
                if (k <= 0.01F) {
                    continue;
                }
                // In first person, draw() uses a smaller, dimmer set of shapes so the aura does
                // not cover the view.
                boolean firstPerson = entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
                draw(vc, pose, living, camera, partialTick, k, firstPerson, layer);
            }
            buffers.endBatch(type);
        }
        // The comet trail uses looser filters than the aura: any resolvable entity qualifies,
        // living or not, and visibility is not checked.
        for (Map.Entry<Integer, Held> entry : HELD.entrySet()) {
            Entity entity = mc.level.getEntity(entry.getKey());
            if (entity == null || entity.onGround()) {
                continue;
            }
            Vec3 v = entity.getDeltaMovement();
            // Only entities moving at least 0.3 blocks per tick get a trail (0.3² = 0.09).
            // Example: a velocity of (0.2, 0.2, 0) has a squared length of 0.08 and is skipped.
            if (v.lengthSqr() < 0.09) {
                continue;
            }
            float k = Mth.lerp(partialTick, entry.getValue().kO, entry.getValue().k);
            BossFxClient.comet(entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.55, 0.0),
                    v.scale(1.4), 0.55F * k, 6);
        }
    }

    // Hashes two ints to a stable value in [0, 1].
    private static float noise(int seed, int i) {
        // Multiplies by large odd constants and xor-shifts to mix the two inputs. The low 16 bits
        // are then divided by 65535, so the result lies in [0, 1] and is identical every frame for
        // the same inputs.
        int s = seed * 374761393 + i * 668265263;
        s = (s ^ (s >>> 13)) * 1274126177;
        s = s ^ (s >>> 16);
        return (s & 65535) / 65535.0F;
    }

    /**
     * Builds all aura parts for one entity around its interpolated feet position, relative to the
     * camera. layer selects which parts are drawn: the dark ones go into layer 0 and the lit ones
     * into layer 1.
     */
    private static void draw(VertexConsumer vc, Matrix4f pose, LivingEntity entity, Vec3 camera, float partialTick,
                             float k, boolean firstPerson, int layer) {
        Vec3 center = entity.getPosition(partialTick);
        double cx = center.x - camera.x;
        double cy = center.y - camera.y;
        double cz = center.z - camera.z;
        float time = entity.tickCount + partialTick;
        // Radius and height scale with the entity. Third person uses 2.0 × scale and 1.5 ×
        // bounding-box height; first person shrinks the radius to 1.35 × scale and keeps the plain
        // height.
        float r = entity.getScale() * (firstPerson ? 1.35F : 2.0F);
        float h = entity.getBbHeight() * (firstPerson ? 1.0F : 1.5F);
        double fx = -cx;
        double fz = -cz;
        // (fx, fz) is the horizontal direction from the entity toward the camera, and (hx, hz) is
        // that direction made unit length. With the camera almost straight overhead, the length is
        // below 0.001, so (0, 1) is used instead to avoid dividing by zero.
        double length = Math.sqrt(fx * fx + fz * fz);
        double hx = length < 0.001 ? 0.0 : fx / length;
        double hz = length < 0.001 ? 1.0 : fz / length;
        // (px, pz) is (hx, hz) turned 90° in the horizontal plane. Flat strips spread along it
        // face the camera from any yaw.
        double px = hz;
        double pz = -hx;
        // The product of two slow sines lies in [-1, 1], so ember pulses within [0, 1].
        float ember = 0.5F + 0.5F * Mth.sin(time * 0.21F) * Mth.sin(time * 0.07F);
        double ground = groundBelow(entity, center);
        // groundBelow returns -10 when it finds no floor, which this test rejects. A floor that is
        // found lies at most about 3 blocks down. span fades ground effects with height: 0 blocks
        // gives 1, 1.75 blocks gives 0.5.
        if (ground > -3.5) {
            float span = (float) Mth.clamp(1.0 + ground / 3.5, 0.0, 1.0);
            if (layer == 0) {
                pool(vc, pose, cx, cy + ground, cz, r, time, k * span);
            } else {
                rings(vc, pose, cx, cy + ground, cz, r, time, k * span, ember);
            }
        }
        flames(vc, pose, cx, cy, cz, px, pz, r, h, time, k * (firstPerson ? 0.45F : 1.0F), ember, layer,
                firstPerson ? 0.55F : 1.25F);
        // Third-person glow only: a second, wider and taller flame ring with a time offset of 37,
        // so its tongues do not move in step with the first ring.
        if (!firstPerson && layer == 1) {
            flames(vc, pose, cx, cy, cz, px, pz, r * 1.7F, h * 1.25F, time + 37.0F, k * 0.7F, ember, layer, 1.1F);
        }
        if (firstPerson) {
            if (layer == 1) {
                sparks(vc, pose, cx, cy, cz, px, pz, r, h, time, k * 0.6F, true);
            }
            // First person ends here, leaving out shade, smoke, rim, lightning and eyes, which
            // would sit around the camera.
            return;
        }
        if (layer == 0) {
            shade(vc, pose, cx, cy, cz, hx, hz, px, pz, r, h, time, k);
            smoke(vc, pose, cx, cy, cz, px, pz, r, h, time, k);
        } else {
            rim(vc, pose, cx, cy, cz, hx, hz, px, pz, r, h, time, k, ember);
            lightning(vc, pose, cx, cy, cz, r, h, time, k, entity.getId());
            sparks(vc, pose, cx, cy, cz, px, pz, r, h, time, k, false);
            eyes(vc, pose, entity, camera, partialTick, k, ember);
        }
    }

    /**
     * Returns the vertical offset (zero or negative) from the entity's position down to the top of
     * the first colliding block within four blocks below it. Any non-empty collision shape is
     * treated as a full block top, at pos.getY() + 1. Example: at y = 10.5, the probe with i = 1
     * checks block 9; if that block is solid, the result is 10 − 10.5 = -0.5.
     */
    private static double groundBelow(LivingEntity entity, Vec3 center) {
        if (entity.onGround()) {
            return 0.0;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 4; i++) {
            // The extra 0.01 makes an entity standing exactly on a block edge probe the block
            // below it rather than the air block it stands in.
            pos.set(center.x, center.y - i - 0.01, center.z);
            if (!entity.level().getBlockState(pos).getCollisionShape(entity.level(), pos).isEmpty()) {
                return pos.getY() + 1.0 - center.y;
            }
        }
        return -10.0;
    }

    /**
     * Draws a dark disc on the ground, made of 5 concentric rings × 40 sides with four vertices
     * per cell. The 0.04 lift above the floor keeps it off the block surface.
     */
    private static void pool(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float r, float time,
                             float k) {
        int sides = 40;
        int rings = 5;
        float pr = r * 2.4F;
        float ys = (float) y + 0.04F;
        for (int ring = 0; ring < rings; ring++) {
            float i0 = (float) ring / rings;
            float i1 = (float) (ring + 1) / rings;
            // Alpha is 0.75k at the centre and falls as (1 − i²)^1.4, reaching exactly 0 at the
            // outer ring (i = 1), so the disc has no hard edge.
            float a0 = k * 0.75F * (float) Math.pow(1.0F - i0 * i0, 1.4);
            float a1 = k * 0.75F * (float) Math.pow(1.0F - i1 * i1, 1.4);
            for (int s = 0; s < sides; s++) {
                float t0 = s / (float) sides * Mth.TWO_PI;
                float t1 = (s + 1) / (float) sides * Mth.TWO_PI;
                // Six slow-moving lobes wobble the radius by ±9%.
                float v0 = 1.0F + 0.09F * Mth.sin(t0 * 6.0F + time * 0.09F);
                float v1 = 1.0F + 0.09F * Mth.sin(t1 * 6.0F + time * 0.09F);
                vertex(vc, pose, x + Mth.cos(t0) * pr * i0 * v0, ys,
                        z + Mth.sin(t0) * pr * i0 * v0, NIGHT, a0);
                vertex(vc, pose, x + Mth.cos(t0) * pr * i1 * v0, ys,
                        z + Mth.sin(t0) * pr * i1 * v0, NIGHT, a1);
                vertex(vc, pose, x + Mth.cos(t1) * pr * i1 * v1, ys,
                        z + Mth.sin(t1) * pr * i1 * v1, NIGHT, a1);
                vertex(vc, pose, x + Mth.cos(t1) * pr * i0 * v1, ys,
                        z + Mth.sin(t1) * pr * i0 * v1, NIGHT, a0);
            }
        }
    }

    /**
     * Ground markings in the glow layer. Nine rotating arcs sit at 1.5r, then three four-pointed
     * stars orbit at 0.95r.
     */
    private static void rings(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float r, float time,
                              float k, float ember) {
        float ys = (float) y + 0.06F;
        float glow = k * (0.55F + 0.35F * ember);
        int arms = 9;
        int segs = 6;
        float base = r * 1.5F;
        float width = 0.08F * r;
        float spin = time * 0.03F;
        for (int i = 0; i < arms; i++) {
            float angle = i / (float) arms * Mth.TWO_PI + spin;
            // Each arc covers 70% of its 1/9 share of the circle, which leaves gaps between the
            // arcs.
            float length = 0.7F / arms * Mth.TWO_PI;
            for (int s = 0; s < segs; s++) {
                float t0 = s / (float) segs;
                float t1 = (s + 1) / (float) segs;
                float a0 = angle + length * t0;
                float a1 = angle + length * t1;
                // Brightness follows sin(πt) along the arc: 0.25 × glow at both ends and full glow
                // in the middle.
                float bright0 = glow * (0.25F + 0.75F * Mth.sin(t0 * Mth.PI));
                float bright1 = glow * (0.25F + 0.75F * Mth.sin(t1 * Mth.PI));
                // Two strips make up each arc. The inner strip ramps from dark at base − width to
                // bright at base, and the outer strip from bright at base to dark at base + width,
                // so the arc is a soft line peaking at radius base.
                for (int side = 0; side < 2; side++) {
                    float in = side == 0 ? base - width : base;
                    float out = side == 0 ? base : base + width;
                    float fi = side == 0 ? 0.0F : 1.0F;
                    float fo = side == 0 ? 1.0F : 0.0F;
                    vertexLit(vc, pose, x + Mth.cos(a0) * in, ys, z + Mth.sin(a0) * in, BLUE, bright0 * fi);
                    vertexLit(vc, pose, x + Mth.cos(a0) * out, ys, z + Mth.sin(a0) * out, CORE, bright0 * fo);
                    vertexLit(vc, pose, x + Mth.cos(a1) * out, ys, z + Mth.sin(a1) * out, CORE, bright1 * fo);
                    vertexLit(vc, pose, x + Mth.cos(a1) * in, ys, z + Mth.sin(a1) * in, BLUE, bright1 * fi);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            float angle = -time * 0.05F + i * Mth.TWO_PI / 3.0F;
            // by and bz are the x and z of the star's centre.
            double by = x + Mth.cos(angle) * 0.95F * r;
            double bz = z + Mth.sin(angle) * 0.95F * r;
            float length = 0.22F * r * (0.85F + 0.15F * ember);
            // Four points per star, 90° apart. Each point is a thin diamond, with its tip vertex
            // at brightness 0 and the other three at glow.
            for (int q = 0; q < 4; q++) {
                float a = q * Mth.HALF_PI + time * 0.02F;
                double ux = Mth.cos(a) * length;
                double uz = Mth.sin(a) * length;
                double qx = -Mth.sin(a) * length * 0.18;
                double qz = Mth.cos(a) * length * 0.18;
                vertexLit(vc, pose, by + qx, ys, bz + qz, CORE, glow);
                vertexLit(vc, pose, by + ux, ys, bz + uz, BLUE, 0.0F);
                vertexLit(vc, pose, by - qx, ys, bz - qz, CORE, glow);
                vertexLit(vc, pose, by, ys, bz, CORE, glow);
            }
        }
    }

    /**
     * Draws 16 flame tongues rising from a ring around the entity. Each tongue is a chain of 7
     * strip segments built from 8 sample points. ascent scales the tongue length relative to h.
     */
    private static void flames(VertexConsumer vc, Matrix4f pose, double x, double y, double z, double px, double pz,
                               float r, float h, float time, float k, float ember, int layer, float ascent) {
        int count = 16;
        int segs = 7;
        for (int f = 0; f < count; f++) {
            float angle = (float) f / count * Mth.TWO_PI + 0.3F * Mth.sin(f * 1.9F);
            float base = (0.3F + 0.12F * noise(f, 1)) * r;
            float length = h * ascent * (0.55F + 0.45F * noise(f, 2))
                    * (0.75F + 0.25F * Mth.sin(time * 0.37F + f * 2.3F) + 0.2F * ember);
            float w = r * (0.12F + 0.06F * noise(f, 3)) * (layer == 0 ? 2.0F : 0.6F);
            float flick = 0.7F + 0.3F * Mth.sin(time * 1.3F + f * 1.7F);
            double ox = 0.0;
            double oy = 0.0;
            double oz = 0.0;
            float ow = 0.0F;
            float oa = 0.0F;
            float[] oc = null;
            // Each point joins the previous one (held in ox…oc) to form a segment. Point 0 only
            // seeds those values, which is why drawing starts at s > 0.
            for (int s = 0; s <= segs; s++) {
                float t = (float) s / segs;
                float rr = base + 0.18F * r * t * t;
                float sway = Mth.sin(t * 4.2F - time * 0.42F + f * 1.3F) * 0.12F * r * t;
                double fx = x + Mth.cos(angle) * rr + px * sway;
                double fy = y + 0.05 + t * length;
                double fz = z + Mth.sin(angle) * rr + pz * sway;
                // Width narrows as (1 − t)^0.8, reaching 0 at the tip.
                float fw = w * (float) Math.pow(1.0F - t, 0.8);
                // Alpha ramps up over the first 6% of the height, so the flame base does not start
                // as a hard edge.
                float fade = Mth.clamp(t / 0.06F, 0.0F, 1.0F);
                float a;
                float[] color;
                if (layer == 0) {
                    a = k * 0.45F * (float) Math.pow(1.0F - t, 0.9) * fade;
                    color = NIGHT;
                } else {
                    a = k * 0.95F * (float) Math.pow(1.0F - t, 1.2) * flick * fade;
                    // Colour runs from CORE to BLUE over the lower 35% of the tongue, then from
                    // BLUE to DEEP. Example: at t = 0.5, the factor for BLUE→DEEP is 0.15 / 0.65 ≈
                    // 0.23.
                    float[] base2 = t < 0.35F ? lerp(CORE, BLUE, t / 0.35F) : lerp(BLUE, DEEP, (t - 0.35F) / 0.65F);
                    // The glow layer carries intensity in the colour itself: RGB is multiplied by
                    // a, then alpha is set to 1.
                    color = new float[]{base2[0] * a, base2[1] * a, base2[2] * a};
                    a = 1.0F;
                }
                if (s > 0) {
                    vertexRaw(vc, pose, ox - px * ow, oy, oz - pz * ow, oc, oa);
                    vertexRaw(vc, pose, ox + px * ow, oy, oz + pz * ow, oc, oa);
                    vertexRaw(vc, pose, fx + px * fw, fy, fz + pz * fw, color, a);
                    vertexRaw(vc, pose, fx - px * fw, fy, fz - pz * fw, color, a);
                }
                ox = fx;
                oy = fy;
                oz = fz;
                ow = fw;
                oa = a;
                oc = color;
            }
        }
    }

    /**
     * A dark elliptical shape standing upright in the plane facing the camera, centred 0.6r behind
     * the entity as seen from the camera and at about half its height. Each of the 36 slices
     * repeats the centre vertex, so the four-vertex cell forms a triangle fan from the opaque
     * centre out to a transparent rim.
     */
    private static void shade(VertexConsumer vc, Matrix4f pose, double x, double y, double z, double hx, double hz,
                              double px, double pz, float r, float h, float time, float k) {
        double cx = x - hx * 0.6 * r;
        double cy = y + h * 0.52;
        double cz = z - hz * 0.6 * r;
        float rx = 1.0F * r;
        float ry = h * 0.72F;
        int arc = 36;
        for (int s = 0; s < arc; s++) {
            float a0 = s / (float) arc * Mth.TWO_PI;
            float a1 = (s + 1) / (float) arc * Mth.TWO_PI;
            float w0 = edge(a0, time);
            float w1 = edge(a1, time);
            vertex(vc, pose, cx, cy, cz, NIGHT, k * 0.55F);
            vertex(vc, pose, cx + px * Mth.cos(a0) * rx * w0, cy + Mth.sin(a0) * ry * w0,
                    cz + pz * Mth.cos(a0) * rx * w0, NIGHT, 0.0F);
            vertex(vc, pose, cx + px * Mth.cos(a1) * rx * w1, cy + Mth.sin(a1) * ry * w1,
                    cz + pz * Mth.cos(a1) * rx * w1, NIGHT, 0.0F);
            vertex(vc, pose, cx, cy, cz, NIGHT, k * 0.55F);
        }
    }

    /**
     * A lit band on the same ellipse as shade, which has the same centre and radii. Each slice
     * emits two strips: one from 0.82 up to the bright line at 0.95, one from 0.95 out to the
     * edge. Both are dark at their outer sides, giving a soft ring.
     */
    private static void rim(VertexConsumer vc, Matrix4f pose, double x, double y, double z, double hx, double hz,
                            double px, double pz, float r, float h, float time, float k, float flame) {
        double cx = x - hx * 0.6 * r;
        double cy = y + h * 0.52;
        double cz = z - hz * 0.6 * r;
        float rx = 1.0F * r;
        float ry = h * 0.72F;
        int arc = 36;
        for (int s = 0; s < arc; s++) {
            float a0 = s / (float) arc * Mth.TWO_PI;
            float a1 = (s + 1) / (float) arc * Mth.TWO_PI;
            float w0 = edge(a0, time);
            float w1 = edge(a1, time);
            // A 7-lobed ripple moving over time gives brightness that varies between 0.6 and 1 of
            // the base around the rim.
            float g0 = k * (0.2F + 0.2F * flame) * (0.6F + 0.4F * Mth.sin(a0 * 7.0F + time * 0.5F));
            float g1 = k * (0.2F + 0.2F * flame) * (0.6F + 0.4F * Mth.sin(a1 * 7.0F + time * 0.5F));
            double rx0 = Mth.cos(a0) * rx * w0;
            double ry0 = Mth.sin(a0) * ry * w0;
            double rx1 = Mth.cos(a1) * rx * w1;
            double ry1 = Mth.sin(a1) * ry * w1;
            float near = 0.82F;
            float far = 0.95F;
            vertexLit(vc, pose, cx + px * rx0 * near, cy + ry0 * near, cz + pz * rx0 * near, BLUE, 0.0F);
            vertexLit(vc, pose, cx + px * rx0 * far, cy + ry0 * far, cz + pz * rx0 * far, BLUE, g0);
            vertexLit(vc, pose, cx + px * rx1 * far, cy + ry1 * far, cz + pz * rx1 * far, BLUE, g1);
            vertexLit(vc, pose, cx + px * rx1 * near, cy + ry1 * near, cz + pz * rx1 * near, BLUE, 0.0F);
            vertexLit(vc, pose, cx + px * rx0 * far, cy + ry0 * far, cz + pz * rx0 * far, BLUE, g0);
            vertexLit(vc, pose, cx + px * rx0, cy + ry0, cz + pz * rx0, BLUE, 0.0F);
            vertexLit(vc, pose, cx + px * rx1, cy + ry1, cz + pz * rx1, BLUE, 0.0F);
            vertexLit(vc, pose, cx + px * rx1 * far, cy + ry1 * far, cz + pz * rx1 * far, BLUE, g1);
        }
    }

    /**
     * Three sine octaves scale the radius by a factor that always stays within [0.74, 1.26],
     * because 0.13 + 0.08 + 0.05 = 0.26. Both shade and rim use it, so their outlines match.
     */
    private static float edge(float a, float time) {
        return 1.0F + 0.13F * Mth.sin(a * 5.0F + time * 0.16F) + 0.08F * Mth.sin(a * 11.0F - time * 0.23F)
                + 0.05F * Mth.sin(a * 23.0F + time * 0.37F);
    }

    /**
     * Seven dark smoke ribbons start between 0.55h and 0.7h and drift outward and upward. Alpha
     * follows sin(πt), so each ribbon is transparent at both ends.
     */
    private static void smoke(VertexConsumer vc, Matrix4f pose, double x, double y, double z, double px, double pz,
                              float r, float h, float time, float k) {
        int puffs = 7;
        int segs = 7;
        for (int p = 0; p < puffs; p++) {
            float angle = p / (float) puffs * Mth.TWO_PI + 0.5F * noise(p, 21);
            float rad = (0.2F + 0.15F * noise(p, 22)) * r;
            float base = h * (0.55F + 0.15F * noise(p, 23));
            float rise = h * (0.55F + 0.4F * noise(p, 24));
            float size = (0.16F + 0.08F * noise(p, 25)) * r;
            double ox = 0.0;
            double oy = 0.0;
            double oz = 0.0;
            float ow = 0.0F;
            float oa = 0.0F;
            for (int s = 0; s <= segs; s++) {
                float t = s / (float) segs;
                float drift = Mth.sin(t * 4.0F - time * 0.25F + p * 1.9F) * 0.2F * r * t;
                float rr = rad + 0.25F * r * t;
                double mx = x + Mth.cos(angle) * rr + px * drift;
                double my = y + base + t * rise;
                double mz = z + Mth.sin(angle) * rr + pz * drift;
                float sw = size * (0.5F + 0.5F * Mth.sin(t * Mth.PI)) * (1.0F - 0.5F * t);
                float a = k * 0.38F * Mth.sin(t * Mth.PI) * (1.0F - 0.5F * t);
                if (s > 0) {
                    vertex(vc, pose, ox - px * ow, oy, oz - pz * ow, NIGHT, oa);
                    vertex(vc, pose, ox + px * ow, oy, oz + pz * ow, NIGHT, oa);
                    vertex(vc, pose, mx + px * sw, my, mz + pz * sw, NIGHT, a);
                    vertex(vc, pose, mx - px * sw, my, mz - pz * sw, NIGHT, a);
                }
                ox = mx;
                oy = my;
                oz = mz;
                ow = sw;
                oa = a;
            }
        }
    }

    /**
     * Lightning changes every 3 ticks. Within a slot, the seed mixes slot, bolt index and entity
     * id, so the bolt shapes stay fixed for that slot and differ between entities.
     */
    private static void lightning(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float r, float h,
                                  float time, float k, int id) {
        int slot = (int) (time / 3.0F);
        for (int bolt = 0; bolt < 3; bolt++) {
            int seed = slot * 31 + bolt * 977 + id * 13;
            // Each of the 3 bolts is left out whenever its seed's noise falls below 0.35.
            if (noise(seed, 1) < 0.35F) {
                continue;
            }
            float angle = noise(seed, 2) * Mth.TWO_PI;
            float depth = h * (0.2F + 0.7F * noise(seed, 3));
            float reach = (0.9F + 1.4F * noise(seed, 4)) * r;
            double ox = x + Mth.cos(angle) * 0.3 * r;
            double oy = y + depth;
            double oz = z + Mth.sin(angle) * 0.3 * r;
            // Brightness falls linearly across the slot. Example: at time 7.5, slot = 2 and the
            // fraction is 0.5, so a = 0.45k; it reaches 0 just as the next slot starts.
            float a = k * 0.9F * (1.0F - (time / 3.0F - slot));
            int steps = 6;
            for (int s = 0; s < steps; s++) {
                float t = (float) (s + 1) / steps;
                // Each step moves outward by reach / 6 along a jittered angle, plus small random
                // x, z and height offsets. The step endpoint becomes the start of the next step,
                // which produces the zigzag.
                double tx = x + Mth.cos(angle + (noise(seed, 10 + s) - 0.5F) * 0.8F) * (0.3 * r + reach * t)
                        + (noise(seed, 20 + s) - 0.5) * 0.25;
                double ty = y + depth + (noise(seed, 30 + s) - 0.5) * 0.7 * r;
                double tz = z + Mth.sin(angle + (noise(seed, 10 + s) - 0.5F) * 0.8F) * (0.3 * r + reach * t)
                        + (noise(seed, 40 + s) - 0.5) * 0.25;
                float w = 0.016F * r * (1.0F - t * 0.6F);
                bolt(vc, pose, ox, oy, oz, tx, ty, tz, w, a * (1.0F - t * 0.5F));
                ox = tx;
                oy = ty;
                oz = tz;
            }
        }
    }

    /**
     * Draws one segment as three crossed strips, offset along x, z and y, so the segment keeps
     * some width from any viewing angle. It fades from CORE at the start to BLUE at the end.
     */
    private static void bolt(VertexConsumer vc, Matrix4f pose, double x0, double y0, double z0, double x1, double y1,
                             double z1, float w, float a) {
        vertexLit(vc, pose, x0 - w, y0, z0, CORE, a);
        vertexLit(vc, pose, x0 + w, y0, z0, CORE, a);
        vertexLit(vc, pose, x1 + w, y1, z1, BLUE, a);
        vertexLit(vc, pose, x1 - w, y1, z1, BLUE, a);
        vertexLit(vc, pose, x0, y0, z0 - w, CORE, a);
        vertexLit(vc, pose, x0, y0, z0 + w, CORE, a);
        vertexLit(vc, pose, x1, y1, z1 + w, BLUE, a);
        vertexLit(vc, pose, x1, y1, z1 - w, BLUE, a);
        vertexLit(vc, pose, x0, y0 - w, z0, CORE, a);
        vertexLit(vc, pose, x0, y0 + w, z0, CORE, a);
        vertexLit(vc, pose, x1, y1 + w, z1, BLUE, a);
        vertexLit(vc, pose, x1, y1 - w, z1, BLUE, a);
    }

    /**
     * Fourteen rising streaks. Each loops on its own speed and phase offset taken from noise, so
     * they rise out of step with each other.
     */
    private static void sparks(VertexConsumer vc, Matrix4f pose, double x, double y, double z, double px, double pz,
                               float r, float h, float time, float k, boolean firstPerson) {
        int count = 14;
        for (int s = 0; s < count; s++) {
            float angle = noise(s, 7) * Mth.TWO_PI;
            float spread = (0.3F + 0.8F * noise(s, 8)) * r;
            // phase wraps into [0, 1), and the alpha factor sin(π·phase) fades each spark in and
            // out within one loop.
            float phase = (time * 0.02F * (1.0F + noise(s, 9)) + noise(s, 10)) % 1.0F;
            // In first person the rise is capped at a fixed 1.1 blocks instead of 1.6h.
            float rise = phase * (firstPerson ? 1.1F : h * 1.6F);
            float length = 0.2F * r;
            float w = 0.018F * r;
            float a = k * 0.9F * Mth.sin(phase * Mth.PI);
            double sx = x + Mth.cos(angle) * spread;
            double sz = z + Mth.sin(angle) * spread;
            vertexLit(vc, pose, sx - px * w, y + rise, sz - pz * w, BLUE, 0.0F);
            vertexLit(vc, pose, sx + px * w, y + rise, sz + pz * w, BLUE, 0.0F);
            vertexLit(vc, pose, sx + px * w, y + rise + length, sz + pz * w, CORE, a);
            vertexLit(vc, pose, sx - px * w, y + rise + length, sz - pz * w, CORE, a);
        }
    }

    private static void eyes(VertexConsumer vc, Matrix4f pose, LivingEntity entity, Vec3 camera, float partialTick,
                             float k, float ember) {
        Vec3 eye = entity.getEyePosition(partialTick);
        // forward is built from the interpolated head yaw and the view pitch. right is horizontal
        // and up is their cross product, which fixes where both eyes sit relative to the head.
        float yaw = Mth.lerp(partialTick, entity.yHeadRotO, entity.yHeadRot) * Mth.DEG_TO_RAD;
        float pitch = entity.getViewXRot(partialTick) * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
        Vec3 right = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
        Vec3 up = forward.cross(right).normalize();
        float size = entity.getScale();
        // The glow is placed 0.27 × scale ahead of the eye position and then made camera-relative.
        Vec3 base = eye.add(forward.scale(0.27 * size)).subtract(camera);
        Vec3 toward = base.normalize();
        // sx and sy span a plane facing the camera. Looking straight along the vertical leaves
        // toward × up near zero, so the x axis is used as the fallback.
        Vec3 sx = toward.cross(new Vec3(0.0, 1.0, 0.0));
        if (sx.lengthSqr() < 1.0E-4) {
            sx = new Vec3(1.0, 0.0, 0.0);
        }
        sx = sx.normalize();
        Vec3 sy = sx.cross(toward).normalize();
        float a = k * (0.8F + 0.2F * ember);
        // side takes only -1 and 1, placing the two eyes 0.11 × scale to either side of the head.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 center = base.add(right.scale(0.11 * size * side)).add(up.scale(0.02 * size));
            float halfW = 0.07F * size;
            float halfH = 0.32F * size * (0.8F + 0.2F * ember);
            quad(vc, pose, center, sx, sy, halfW, halfW, CORE, a);
            // Each eye is drawn as a small square glow plus a long, thin streak along sx that
            // stretches and shrinks with ember.
            quad(vc, pose, center, sx, sy, halfH, halfW * 0.25F, BLUE, a * 0.8F);
        }
    }

    /**
     * Draws a radial glow: four triangles, one from each edge to c. Each is emitted as a
     * four-vertex cell with c repeated. The centre is lit at a and the corners at 0, so brightness
     * falls toward the edges.
     */
    private static void quad(VertexConsumer vc, Matrix4f pose, Vec3 c, Vec3 su, Vec3 sv, float halfU, float halfV,
                             float[] color, float a) {
        Vec3 p0 = c.subtract(su.scale(halfU)).subtract(sv.scale(halfV));
        Vec3 p1 = c.add(su.scale(halfU)).subtract(sv.scale(halfV));
        Vec3 p2 = c.subtract(su.scale(halfU)).add(sv.scale(halfV));
        Vec3 p3 = c.add(su.scale(halfU)).add(sv.scale(halfV));
        vertexLit(vc, pose, p0.x, p0.y, p0.z, color, 0.0F);
        vertexLit(vc, pose, p1.x, p1.y, p1.z, color, 0.0F);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
        vertexLit(vc, pose, p1.x, p1.y, p1.z, color, 0.0F);
        vertexLit(vc, pose, p3.x, p3.y, p3.z, color, 0.0F);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
        vertexLit(vc, pose, p3.x, p3.y, p3.z, color, 0.0F);
        vertexLit(vc, pose, p2.x, p2.y, p2.z, color, 0.0F);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
        vertexLit(vc, pose, p2.x, p2.y, p2.z, color, 0.0F);
        vertexLit(vc, pose, p0.x, p0.y, p0.z, color, 0.0F);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
        vertexLit(vc, pose, c.x, c.y, c.z, color, a);
    }

    /**
     * Clamps t to [0, 1] and returns a new array, so the shared colour constants are never
     * modified.
     */
    private static float[] lerp(float[] a, float[] b, float t) {
        float f = Mth.clamp(t, 0.0F, 1.0F);
        return new float[]{Mth.lerp(f, a[0], b[0]), Mth.lerp(f, a[1], b[1]), Mth.lerp(f, a[2], b[2])};
    }

    /**
     * Colour is passed through unchanged and a is used as alpha: the form used for the dark veil
     * shapes.
     */
    private static void vertex(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float[] c, float a) {
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(c[0], c[1], c[2], a);
    }

    /**
     * Brightness l scales the RGB values and alpha stays 1, so an l of 0 writes black at full
     * alpha.
     */
    private static void vertexLit(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float[] c, float l) {
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(c[0] * l, c[1] * l, c[2] * l, 1.0F);
    }

    /**
     * Writes colour and alpha as given. flames passes pre-multiplied colour with alpha 1 for the
     * glow layer, and plain NIGHT with real alpha for the veil.
     */
    private static void vertexRaw(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float[] c, float a) {
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(c[0], c[1], c[2], a);
    }
}
