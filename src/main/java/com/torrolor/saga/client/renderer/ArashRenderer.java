package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.ArashModel;
import com.torrolor.saga.entity.Arash;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders Arash: the body model with its glow layer, plus the halo behind his head, fading
 * afterimages, the clock dial and the galaxies and disks of state 13.
 *
 * <h3>The hover and the squeeze</h3>
 *
 * {@link #hover} lifts him off the ground depending on his state, and {@link #squeeze} thins
 * and stretches him during a few states. The shadow radius follows the squeeze.
 *
 * @see ArashModel
 */
public class ArashRenderer extends MobRenderer<Arash, ArashModel> {

    private static final Identifier TEX = Aoso.id("textures/entity/arash/arash.png");
    private static final Identifier GLOW = Aoso.id("textures/entity/arash/arash_glow.png");
    private static final Identifier HALO = Aoso.id("textures/entity/arash/arash_halo.png");
    private static final Identifier CLOCK_GLOW = Aoso.id("textures/entity/arash/clock_glow.png");
    private static final Identifier GALAXY = Aoso.id("textures/entity/arash/galaxy_add.png");
    private static final Identifier DISK = Aoso.id("textures/entity/arash/black_hole_disk.png");

    public ArashRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ArashModel(ctx.bakeLayer(ArashModel.LAYER)), 0.55F);
        addLayer(new Glow(this));
    }

    @Override public Identifier getTextureLocation(Arash entity) { return TEX; }

    /** Uniform model scale. */
    private static final float SCALE = 0.33333334F;

    /** Height of the halo above his feet, at rest. */
    private static final float HEAD_Y = 1.98F;

    /**
     * How far he should float above the ground, in blocks. Zero is standing.
     */
    private static float hover(Arash e, float delta) {
        int s = e.state();
        float t = e.stateTime(delta);
        // This branch comes before the wrath check, so state 13 lifts him whether or not he is in
        // wrath. The lift is 0.16 until t 30, 1.96 from t 100, and back to 0.16 by t 288.
        if (s == 13 && t <= Arash.LEN[s]) {
            float up = 0.16F + 1.80F * smoothstep((t - 30) / 70F) * (1F - smoothstep((t - 276) / 12F));
            return up;
        }
        // in wrath he floats, with a slow bob
        if (e.wrath() && e.deathTime <= 0) {
            if (s == 11 && t <= Arash.LEN[s]) return 0.16F + Arash.galaxyLift(t) + 0.05F * Mth.sin((e.tickCount + delta) * 0.07F);
            if (s == 12 && t <= Arash.LEN[s]) {
                float up = Arash.quakeLift(t);
                // There is no base lift at first; the 0.16 float eases back in between t 50 and t
                // 64.
                return up + 0.16F * Mth.clamp((t - 50) / 14F, 0F, 1F);
            }
            // A bob of 0.05 blocks with a period of about 90 ticks (2π / 0.07).
            return 0.16F + 0.05F * Mth.sin((e.tickCount + delta) * 0.07F);
        }
        return 0;
    }

    /**
     * Horizontal scale factor, 0.04..1. States 24, 21 and 6 pinch him thin and let him back out.
     */
    private static float squeeze(Arash e, float delta) {
        float t = e.stateTime(delta);
        if (e.state() == 24) {
            // The width is 1 until t 6, reaches the 0.04 floor at t 9 and is back to 1 at t 12.
            // The floor keeps the width above zero, so the scale never collapses flat.
            if (t < 6 || t > 13) return 1;
            // in, then back out
            if (t < 9) return Math.max(0.04F, 1 - (t - 6) / 3F);
            return Mth.clamp((t - 9) / 3F, 0.04F, 1F);
        }
        if (e.state() == 21) {
            // The width snaps to 0.04 at t 1 and grows back to 1 by t 4.
            return t < 1 ? 1 : Mth.clamp((t - 1) / 3F, 0.04F, 1F);
        }
        if (e.state() != 6) return 1;
        // The width falls to 0.04 by t 4, holds there until t 5, then grows back to 1 by t 10.
        if (t < 5) return Math.max(0.04F, 1 - t / 4F);
        return Mth.clamp((t - 5) / 5F, 0.04F, 1F);
    }

    @Override
    protected void scale(Arash e, PoseStack pose, float delta) {
        // Lifting the pose lifts the whole model.
        pose.translate(0, -hover(e, delta), 0);

        // Thinner as he is squeezed, and taller by part of what he loses in width.
        float s = squeeze(e, delta);
        // Height gains 40% of the lost width. At s 0.04 the width is 0.0133 and the height is 0.33
        // times 1.384, about 0.46.
        pose.scale(SCALE * s, SCALE * (1 + (1 - s) * 0.40F), SCALE * s);
    }

    @Override
    protected void setupRotations(Arash e, PoseStack pose, float tick, float bodyYaw, float delta, float ageScale) {
        pose.rotate(Axis.YP.rotationDegrees(180F - bodyYaw));
    }

    private static float smoothstep(float x) {
        float t = Mth.clamp(x, 0, 1);
        // 0 at or below 0, 1 at or above 1, 0.5 at 0.5, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }

    /** The large effects of some states reach far beyond his bounding box, so he is never culled then. */
    @Override
    public boolean shouldRender(Arash e, Frustum frustum, double cx, double cy, double cz) {
        int s = e.state();
        if (s == 13 || s == 18 || s == 16 || e.hour()) return true;
        return super.shouldRender(e, frustum, cx, cy, cz);
    }

    /** No hurt tint while he is dying. */
    @Override
    protected int overlayCoords(Arash e, float delta) {
        return e.deathTime > 0 ? OverlayTexture.NO_OVERLAY : super.overlayCoords(e, delta);
    }

    /** Vanilla flips a dead mob onto its side; he does not fall over. */
    @Override
    protected float getFlipDegrees(Arash e) {
        return 0;
    }

    private static final float BASE_SHADOW = 0.55F;

    @Override
    public void render(Arash e, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // The shadow narrows with the squeeze.
        shadowRadius = BASE_SHADOW * squeeze(e, partialTick);
        super.render(e, entityYaw, partialTick, pose, buffers, light);
        if (e.isInvisible()) return;
        halo(e, partialTick, pose, buffers);
        ghosts(e, partialTick, pose, buffers);
        if (e.deathTime > 0) return; // while dying only the halo and afterimages are drawn

        clock(e, partialTick, pose, buffers);
        if (e.state() == 13) heavens(e, partialTick, pose, buffers);
    }

    /**
     * Six galaxies and three black-hole disks circling him during state 13, drawing in as it
     * goes on and fading out at the end.
     */
    private void heavens(Arash e, float delta, PoseStack pose, MultiBufferSource buffers) {
        float t = e.stateTime(delta);
        // swell runs from 0 to 1 over t 15..205 and draws the orbits in. die runs from 0 to 1 over
        // t 268..284 and shrinks them to 5% of their radius.
        float swell = smoothstep((t - 15) / 190);
        float die = smoothstep((t - 268) / 16);
        float drop = hover(e, delta);

        // six camera-facing galaxies in a ring
        for (int i = 0; i < 6; i++) {
            // Galaxy i starts at t 8 + 14i and is fully risen 40 ticks later, so the last one
            // starts at t 78.
            float rise = smoothstep((t - 8 - i * 14) / 40F) * (1 - die);
            if (rise <= 0.01F) continue;
            float r = Mth.lerp(swell, 46F, 11F) * (1 - die * 0.95F);
            // Each galaxy orbits at its own rate, 0.45 + 0.07i degrees a tick, so the even 60
            // degree spacing drifts apart.
            float a = (i * 60F + t * (0.45F + i * 0.07F)) * Mth.DEG_TO_RAD;
            pose.pushPose();
            // drop is his hover, so the ring rises and sinks with him.
            pose.translate(Mth.cos(a) * r, 4.5F + drop + 5F * Mth.sin(i * 1.7F + t * 0.02F), Mth.sin(a) * r);
            pose.rotate(EntityRenderer.cameraOrientation());
            pose.rotate(Axis.XP.rotationDegrees(18F + i % 3 * 9F));
            pose.rotate(Axis.ZP.rotationDegrees(t * (1.5F + i * 0.3F) + i * 47F));
            float size = (5F + i % 3 * 2F) * rise * (1 - die * 0.85F);
            float b = 0.75F * rise;
            quad(buffers.getBuffer(FxTypes.glow(GALAXY)), pose, pose.last().pose(), size,
                    ARGB.colorFromFloat(1, b, b, b), false);
            pose.popPose();
        }

        // Three black holes: a tilted accretion disk with a black camera-facing core.
        for (int i = 0; i < 3; i++) {
            // Disk i starts at t 50 + 22i. The disks orbit the opposite way at 1.1 degrees a tick.
            float rise = smoothstep((t - 50 - i * 22) / 40F) * (1 - die);
            if (rise <= 0.01F) continue;
            float r = Mth.lerp(swell, 30F, 7.5F) * (1 - die * 0.95F);
            float a = (i * 120F + 30F - t * (1.1F)) * Mth.DEG_TO_RAD;
            // Core radii are 0.80, 1.05 and 1.30 at full rise.
            float ring = (0.80F + 0.25F * i) * rise;
            pose.pushPose();
            pose.translate(Mth.cos(a) * r, 2.6F + drop + 2F * Mth.sin(i + t * 0.03F), Mth.sin(a) * r);
            // the disk
            pose.pushPose();
            pose.rotate(Axis.YP.rotationDegrees(i * 70F));
            pose.rotate(Axis.XP.rotationDegrees(72F));
            pose.rotate(Axis.ZP.rotationDegrees(t * 4F));
            int dc = ARGB.colorFromFloat(1, rise, rise, rise);
            var dv = buffers.getBuffer(FxTypes.glow(DISK));
            quad(dv, pose, pose.last().pose(), ring * 3.10F, dc, false);
            // Both windings are drawn, so the tilted disk shows from above and below.
            quad(dv, pose, pose.last().pose(), ring * 3.10F, dc, true);
            // Popping the tilt here lets the core face the camera instead of lying in the disk's
            // plane.
            pose.popPose();
            pose.rotate(EntityRenderer.cameraOrientation());
            // Vertex colour only, no texture: the core is black, with alpha following rise.
            VertexConsumer rv = buffers.getBuffer(RenderTypes.debugQuads());
            Matrix4f m = pose.last().pose();
            // Each slice is a quad whose fourth vertex repeats the centre, so it draws as a
            // triangle. The core's radius equals ring, and the disk's half-size is 3.1 times ring,
            // so the disk shows around it.
            final int N = 28;
            for (int k = 0; k < N; k++) {
                float a0 = Mth.TWO_PI * k / N;
                float a1 = Mth.TWO_PI * (k + 1) / N;
                // one pie slice as a degenerate quad
                rv.addVertex(m, 0, 0, 0).setColor(0F, 0F, 0F, rise);
                rv.addVertex(m, Mth.cos(a0) * ring, Mth.sin(a0) * ring, 0).setColor(0F, 0F, 0F, rise);
                rv.addVertex(m, Mth.cos(a1) * ring, Mth.sin(a1) * ring, 0).setColor(0F, 0F, 0F, rise);
                rv.addVertex(m, 0, 0, 0).setColor(0F, 0F, 0F, rise);
            }
            pose.popPose();
        }
    }

    /** The halo behind his head: two counter-rotating glow quads whose size and brightness follow his state. */
    private void halo(Arash e, float delta, PoseStack pose, MultiBufferSource buffers) {
        float tick = e.tickCount + delta;
        boolean wrath = e.wrath();
        float size = wrath ? 1.18F : 0.95F;
        float bright = wrath ? 0.95F + 0.05F * Mth.sin(tick * 0.2F) : 0.5F + 0.08F * Mth.sin(tick * 0.05F);
        int s = e.state();
        float t = e.stateTime(delta);
        if (s == 3) {
            size += 0.9F * (Mth.clamp((t - 22) / 6F, 0, 1)
                    * (1 - Mth.clamp((t - 30) / 20F, 0, 1)));
            bright = Math.max(bright, Mth.lerp(Mth.clamp(t / 28F, 0, 1), 0.5F, 1F));
        }
        if (s == 1 || s == 2) bright = Math.max(bright, 0.8F);
        if (s == 13) {
            bright = Math.max(bright, smoothstep(t / 60F));
            size += 0.45F * smoothstep((t - 40) / 80F)
                    + 0.9F * smoothstep((t - 276) / 6F) * (1 - smoothstep((t - 284) / 14F));
        }
        if (s == 18 || s == 16 || s == 14 || s == 15) bright = 1;
        // Full brightness only inside the state's length; after it, the usual brightness returns.
        if ((s == 19 || s == 20 || s == 21 || s == 24) && t < Arash.LEN[s]) bright = 1;
        if (s == 23 && t < Arash.LEN[s]) {
            float fade = 1 - smoothstep(t / 10F);
            // flare rises from LEN - 4 to LEN - 1, brightening and enlarging the halo just before
            // the state ends, after fade has dimmed it over the first 10 ticks.
            float flare = smoothstep((t - (Arash.LEN[s] - 4F)) / 3F);
            bright *= Math.max(0, fade) + flare;
            size += 0.5F * flare;
        }
        if (s == 25 && t < Arash.LEN[s]) {
            // Dark until t 96 and full from t 110; the size bump starts at t 108.
            bright *= smoothstep((t - 96) / 14F);
            size += 0.9F * smoothstep((t - 108) / 3F) * (1 - smoothstep((t - 112) / 16F));
        }
        // flickers dim while his poise is broken
        if (e.poise().broken()) bright *= 0.35F + 0.15F * Mth.sin(tick * 0.6F);
        // This comes after the poise flicker, so states 4, 5 and 8 stay at full brightness even
        // while poise is broken. The death fade below still applies.
        if ((s == 4 || s == 5 || s == 8) && t < Arash.LEN[s]) bright = 1;
        if (s == 4 && t > 14 && t < 22) size += 0.35F * (1 - Math.abs(t - 17) / 5F);
        if (s == 11 && t < Arash.LEN[s]) {
            float pulse = Mth.clamp((t - 6) / 10F, 0, 1)
                    * (1 - Mth.clamp((t - 46) / 16F, 0, 1));
            size += 0.7F * pulse;
            bright = Math.max(bright, pulse);
        }
        if (s == 12 && t > 17 && t < 30) {
            // 0.6 extra at t 17, shrinking to nothing at t 30.
            size += 0.6F * (1 - (t - 18F + 1F) / 13F);
            bright = 1;
        }
        // how far the halo slips down his head
        float slip = s == 12
                ? Mth.clamp((t - 14) / 4F, 0, 1) * (1 - Mth.clamp((t - 50) / 12F, 0, 1)) : 0;
        if (e.poise().broken()) {
            float time = e.poise().time(delta);
            float length = e.poise().length();
            // Rises over the first 0.2 of the poise time and returns over the last 0.35 before its
            // length, to at most 0.82.
            slip = Math.max(slip, 0.82F * smoothstep(time / 0.2F) * (1 - smoothstep((time - (length - 0.35F)) / 0.35F)));
        }
        float sq = squeeze(e, delta);
        // Applied last, so it dims whatever the states set. Over 90 ticks the halo grows to 1.8
        // times its size and fades to nothing, the same 90 ticks as the glow layer.
        if (e.deathTime > 0) {
            float d = Mth.clamp((e.deathTime + delta) / 90F, 0, 1);
            size *= 1 + 0.8F * d;
            bright *= 1 - d;
        }
        if (bright <= 0.02F) return;

        // rotLerp takes the short way across the ±180 wrap, so the halo does not swing a full turn
        // there.
        float yaw = Mth.rotLerp(delta, e.yBodyRotO, e.yBodyRot);
        float spin = tick * (wrath ? 0.9F : 0.35F);
        pose.pushPose();
        // While dying the halo sinks 0.42 over the first 14 ticks; otherwise it sinks up to 0.55
        // times slip.
        float sink = e.deathTime > 0 ? 0.42F * Mth.clamp((e.deathTime + delta) / 14F, 0, 1) : 0.55F * slip;
        pose.translate(0, HEAD_Y + hover(e, delta) - sink, 0);
        pose.rotate(Axis.YP.rotationDegrees(-yaw));
        pose.translate(0, 0.02F, -0.34F);
        pose.rotate(Axis.ZP.rotationDegrees(spin));
        float half = size * sq;
        VertexConsumer hv = buffers.getBuffer(FxTypes.glow(HALO));
        Matrix4f m = pose.last().pose();
        int c = ARGB.colorFromFloat(1, bright, bright, bright);
        quad(hv, pose, m, half, c, false);
        quad(hv, pose, m, half, c, true);

        // a second, dimmer ring turning the other way
        pose.rotate(Axis.ZP.rotationDegrees(-spin * 2F + 15F));
        // A little behind the first ring, so the two quads do not share one depth.
        pose.translate(0, 0, -0.02F);
        c = ARGB.colorFromFloat(1, bright * 0.35F, bright * 0.3F, bright * 0.22F);
        quad(hv, pose, pose.last().pose(), half * 1.12F, c, false);
        quad(hv, pose, pose.last().pose(), half * 1.12F, c, true);
        pose.popPose();
    }

    /** Fading afterimages of his body at the positions stored in {@code ghosts}. */
    private void ghosts(Arash e, float delta, PoseStack pose, MultiBufferSource buffers) {
        if (e.ghosts.isEmpty()) return;
        VertexConsumer v = buffers.getBuffer(RenderTypes.entityTranslucentEmissive(TEX));
        double cx = Mth.lerp(delta, e.xo, e.getX());
        double cy = Mth.lerp(delta, e.yo, e.getY());
        double cz = Mth.lerp(delta, e.zo, e.getZ());
        // each ghost is {x, y, z, yaw, spawn tick} and lives for 14 ticks
        for (float[] g : e.ghosts) {
            // Age runs from 0 to 1 over 14 ticks. Ghosts stamped later than now (age below 0) or
            // older than that are skipped.
            float age = (e.tickCount + delta - g[4]) / 14F;
            if (age >= 1 || age < 0) continue;
            float alpha = 0.6F * (1 - age);
            pose.pushPose();
            // This uses his current hover, not the hover when the ghost was stored.
            pose.translate(g[0] - cx, g[1] - cy + hover(e, delta), g[2] - cz);
            // The same turn, flip and 1.501 offset a living-entity renderer applies, so the ghost
            // lines up with the body. The squeeze is not applied.
            pose.rotate(Axis.YP.rotationDegrees(180F - g[3]));
            pose.scale(-1, -1, 1);
            pose.scale(SCALE, SCALE, SCALE);
            pose.translate(0, -1.501F, 0);
            model.renderToBuffer(pose, v, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(alpha, 1, 0.86F, 0.45F));
            pose.popPose();
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Glow layer: the emissive texture drawn over the body, dimming as he dies.
    // -------------------------------------------------------------------------------------------

    static final class Glow extends RenderLayer<Arash, ArashModel> {
        private final RenderType type = FxTypes.glow(GLOW);

        Glow(RenderLayerParent<Arash, ArashModel> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, Arash e,
                           float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            float bright = e.wrath() ? 0.92F + 0.08F * Mth.sin(ageInTicks * 0.25F) : 0.68F + 0.08F * Mth.sin(ageInTicks * 0.06F);
            int s = e.state();
            if (s == 1 || s == 2 || s == 3 || s == 23 || s == 21) bright = 1F;
            // state 25 kindles the glow from nothing
            if (s == 25) bright = Mth.clamp((e.stateTime(partialTicks) - 40) / 30F, 0, 1);
            // fades out while dying
            if (e.deathTime > 0) bright *= 1 - Mth.clamp((e.deathTime + partialTicks) / 90F, 0, 1);
            if (bright <= 0.02F) return;
            getParentModel().renderToBuffer(pose, buffers.getBuffer(type), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(1, bright, bright, bright));
        }
    }

    // -------------------------------------------------------------------------------------------
    //  The clock: a glowing dial with three hands and two halo rings, set behind him.
    // -------------------------------------------------------------------------------------------

    /**
     * Draws the clock dial while state 13, state 16 or the hour is active. Its size, distance
     * and height depend on which of them shows it.
     */
    private void clock(Arash e, float delta, PoseStack pose, MultiBufferSource buffers) {
        int s = e.state();
        float t = e.stateTime(delta);
        float tick = e.tickCount + delta;

        // tower: state 13, 0 until t 100, full at t 160, gone by t 296. flash: state 16, rising
        // over t 2..18 and fading over t 90..102.
        float tower = s == 13 ? smoothstep((t - 100) / 60F) * (1 - smoothstep((t - 282) / 14F)) : 0;
        float flash = s == 16 ? smoothstep((t - 2) / 16F) * (1 - smoothstep((t - 90) / 12F)) : 0;
        float field = e.hour() ? (s == 18 ? smoothstep((t - 6) / 50F) : 1) : 0;
        // While the tower shows, it wins outright; otherwise the stronger of field and flash is
        // used.
        float glow = tower > 0 ? tower : Math.max(field, flash);
        if (glow <= 0.01F) return;

        float size = 4.4F, back = 3F, y = 4.9F;
        if (flash > 0) {
            size = Mth.lerp(flash, 4.4F, 6.4F);
            back = Mth.lerp(flash, 3F, 4.2F);
            y = Mth.lerp(flash, 4.9F, 5.8F);
        }
        if (tower > 0) { size = 9.5F; back = 7.2F; y = 7.8F; }
        // 60% of full size at no glow, full size at glow 1.
        size *= 0.6F + 0.4F * glow;

        // Hand angles in degrees.
        float hours, min, sec;
        if (s == 13) {
            // the hands spin backwards, slowing down to a stop
            float power = Mth.clamp((t - 100) / 150F, 0, 1);
            // The angle is not accumulated. It runs from -6480, -2160 and -180 degrees at t 100 to
            // 0 at t 250, easing quadratically, so all three hands come to rest at zero.
            float speed = 2160F * (1 - power) * (1 - power);
            sec = -speed * 3F; min = -speed; hours = -speed / 12F;
        } else if (s == 16) {
            // runs, pauses between ticks 22 and 82, then runs on
            float fast = t < 22 ? t : t < 82 ? 22 : t - 60;
            sec = 18F * fast; min = 1.5F * fast; hours = 0.125F * fast;
        } else {
            // One 6 degree step every 20 ticks, eased over the first 0.12 of each second (2.4
            // ticks). The minute hand turns smoothly at 0.1 degrees a tick.
            float r = (float) Math.floor(tick / 20F);
            float st = Mth.clamp((tick / 20F - r) / 0.12F, 0, 1);
            sec = 6F * (r + st * st * (3 - 2 * st)); // one eased step per second
            min = 0.1F * tick; hours = min / 12F;
        }

        float yaw = Mth.rotLerp(delta, e.yBodyRotO, e.yBodyRot);
        pose.pushPose();
        pose.translate(0, y + hover(e, delta), 0);
        pose.rotate(Axis.YP.rotationDegrees(-yaw));
        pose.translate(0, 0, -back);
        var pn = pose.last().pose();

        float shine = glow * (0.85F + 0.15F * Mth.sin(tick * 0.15F));
        var gv = buffers.getBuffer(FxTypes.glow(CLOCK_GLOW));
        int c = ARGB.colorFromFloat(1, shine, shine, shine);
        // the dial face
        pose.translate(0, 0, 0.01F);
        quad(gv, pose, pn, size, c, false);
        quad(gv, pose, pn, size, c, true);

        // the hands, a little in front of the face
        pose.translate(0, 0, 0.02F);
        var lv = buffers.getBuffer(RenderTypes.lightning());
        Matrix4f lm = pose.last().pose();
        hand(lv, lm, hours, size * 0.46F, size * 0.05F, 1.00F, 0.78F, 0.30F, 0.95F * glow);
        hand(lv, lm, min,   size * 0.72F, size * 0.035F, 1.00F, 0.85F, 0.45F, 0.95F * glow);
        hand(lv, lm, sec,   size * 0.82F, size * 0.014F, 1.00F, 0.35F, 0.20F, 0.90F * glow);

        // two rotating halo rings behind the face
        pose.translate(0, 0, -0.05F);
        pose.rotate(Axis.ZP.rotationDegrees(tick * 0.4F));
        var hv = buffers.getBuffer(FxTypes.glow(HALO));
        c = ARGB.colorFromFloat(1, glow, glow * 0.95F, glow * 0.85F);
        quad(hv, pose, pose.last().pose(), size * 1.5F, c, false);
        quad(hv, pose, pose.last().pose(), size * 1.5F, c, true);

        // Net -0.5 degrees a tick, turning against the first ring.
        pose.rotate(Axis.ZP.rotationDegrees(-tick * 0.9F + 20F));
        c = ARGB.colorFromFloat(1, glow * 0.40F, glow * 0.33F, glow * 0.25F);
        quad(hv, pose, pose.last().pose(), size * 1.75F, c, false);
        quad(hv, pose, pose.last().pose(), size * 1.75F, c, true);

        pose.popPose();
    }

    /** One hand: a tapered body and a pointed tip, drawn in the face plane, both windings. */
    private static void hand(VertexConsumer v, Matrix4f m, float degrees, float length, float width,
                             float r, float g, float b, float a) {
        double ra = Math.toRadians(degrees);
        // 0 degrees points along +y, and increasing angles turn towards +x.
        float sx = (float) Math.sin(ra), sy = (float) Math.cos(ra);
        // perpendicular
        float px = sy, py = -sx;
        float butt = length * 0.16F; // the stub past the pivot

        // The body runs from a stub 16% of the length behind the pivot, 1.2 widths wide, to 55% of
        // the length, 2 widths wide.
        float[][] pts = {
                { -sx * butt - px * width * 0.6F, -sy * butt - py * width * 0.6F },
                { -sx * butt + px * width * 0.6F, -sy * butt + py * width * 0.6F },
                {  sx * length * 0.55F + px * width, sy * length * 0.55F + py * width },
                {  sx * length * 0.55F - px * width, sy * length * 0.55F - py * width },
        };
        // Every group of four vertices is one quad, so vertex counts must stay multiples of four.
        for (float[] q : pts) v.addVertex(m, q[0], q[1], 0).setColor(r, g, b, a);
        // the point
        float[][] tip = {
                { sx * length * 0.55F - px * width, sy * length * 0.55F - py * width },
                { sx * length * 0.55F + px * width, sy * length * 0.55F + py * width },
                { sx * length,                      sy * length },
                { sx * length,                      sy * length },
        };
        for (float[] q : tip) v.addVertex(m, q[0], q[1], 0).setColor(r, g * 1.05F, b * 1.2F, a);
        // again in reverse order, so the back side is drawn too
        for (int i = 3; i >= 0; i--) v.addVertex(m, pts[i][0], pts[i][1], 0).setColor(r, g, b, a);
        for (int i = 3; i >= 0; i--) v.addVertex(m, tip[i][0], tip[i][1], 0).setColor(r, g, b, a);
    }

    /**
     * One textured, full-bright quad centred on the origin. {@code back} reverses the winding
     * and the normal for the other side.
     */
    private static void quad(VertexConsumer v, PoseStack pose, Matrix4f m, float half, int argb, boolean back) {
        // V is 1 at -half and 0 at +half. back swaps the vertex order and flips the normal.
        float[][] c = back
                ? new float[][] { {-half, -half, 0, 1}, {-half, half, 0, 0}, {half, half, 1, 0}, {half, -half, 1, 1} }
                : new float[][] { {-half, -half, 0, 1}, {half, -half, 1, 1}, {half, half, 1, 0}, {-half, half, 0, 0} };
        for (float[] k : c)
            v.addVertex(m, k[0], k[1], 0).setColor(argb).setUv(k[2], k[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose.last(), 0, 0, back ? -1 : 1);
    }
}
