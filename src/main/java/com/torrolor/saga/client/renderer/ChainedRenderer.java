package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.cutscene.Cine;
import com.torrolor.saga.client.model.ChainedModel;
import com.torrolor.saga.entity.ChainedSmile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the chained boss, the chains hanging from her in every state, and two
 * emissive layers over the body: the grin and the hollow eyes.
 */
public class ChainedRenderer extends AosoBossRenderer<ChainedSmile, ChainedModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/chained/chained.png");
    private static final Identifier CHAIN = Identifier.withDefaultNamespace("textures/block/chain.png");

    /** The chain's cross-section width. */
    private static final float W = 0.3F;
    /**
     * World length covered by one repeat of the chain texture.
     */
    private static final float TILE = 1.6F;
    private static final int TINT = 0xFF8E8A86;
    /**
     * Every curve from trail and sagging has this many points.
     */
    private static final int N = 40;

    public ChainedRenderer(EntityRendererProvider.Context context) {
        super(context, new ChainedModel(context.bakeLayer(ChainedModel.LAYER)), 0.5F);
        this.addLayer(new Glow(this, "chained_grin", true));
        this.addLayer(new Glow(this, "chained_hollow", false));
    }

    @Override
    public Identifier getTextureLocation(ChainedSmile entity) {
        return TEXTURE;
    }

    /**
     * The lunge's rise. ONE function for the body and for the hang of her
     * chains, so the two never come apart during the lunge.
     */
    static float lift(ChainedSmile smile, float partialTick) {
        // Only state 6 lifts her, and never once her death has begun.
        if (smile.getState() != 6 || smile.deathSeconds() >= 0.0F) return 0.0F;
        float t = smile.getClientStateTicks(partialTick) / 20.0F;
        return 1.4F * Cine.window(t, 1.5F, 7.8F, 0.9F, 0.25F);
    }

    @Override
    public void render(ChainedSmile entity, float yaw, float partialTime, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // No shadow once she is far enough into her death.
        this.shadowRadius = entity.deathSeconds() >= 6.3F ? 0.0F : 0.5F;
        super.render(entity, yaw, partialTime, poseStack, buffer, light);
        chains(entity, partialTime, poseStack, buffer, light);
    }

    /** Raise her by the lunge lift, reel her back while dying, and draw her at half size. */
    @Override
    protected void scale(ChainedSmile entity, PoseStack poseStack, float partialTime) {
        float t = entity.deathSeconds();
        float reel = t >= 0.0F ? entity.reel(t) : 0.0F;
        poseStack.translate(0.0F, -lift(entity, partialTime), reel);
        // The half size applies only to the body pose. The chains are drawn after super.render and
        // use full-size offsets.
        poseStack.scale(0.5F, 0.5F, 0.5F);
    }

    /**
     * Draws her chains for the current state, in coordinates relative to her
     * position, with a cutout, no-cull render type.
     */
    private void chains(ChainedSmile entity, float partialTime, PoseStack poseStack, MultiBufferSource buffer, int light) {
        float dt = entity.deathSeconds();
        // Returning here also skips the hook, the whip and the swung chain.
        if (dt >= 7.5F) return; // far enough into death: no chains left to draw
        float ticks = entity.tickCount + partialTime;
        float intro = entity.introTime(partialTime);
        float ls = entity.getClientStateTicks(partialTime) / 20.0F;
        int state = entity.getState();

        // rotLerp interpolates across the 360° wrap.
        float ry = Mth.rotLerp(partialTime, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(ry), 0.0, Mth.cos(ry));
        Vec3 side = new Vec3(-Mth.cos(ry), 0.0, -Mth.sin(ry));
        Vec3 back = fwd.scale(-1.0);
        // The lift is added to the base of every chain so the chains rise with the body, which
        // scale() moves by the same lift. The reel pushes the base straight back along her facing.
        Vec3 base = new Vec3(0.0, lift(entity, partialTime), 0.0).add(
                back.scale(dt >= 0.0F ? entity.reel(dt) : 0.0));

        // This holds her interpolated position, not the camera's. The pose stack is already at her
        // position, so world points such as anchors are subtracted from it.
        Vec3 camera = entity.getPosition(partialTime);
        VertexConsumer verts = buffer.getBuffer(RenderTypes.entityCutoutNoCull(CHAIN));
        PoseStack.Pose pose = poseStack.last();

        if (dt >= 0.0F) {
            // Death: the two trailing chains lift and stretch out far behind her.
            float out = Cine.ramp(dt, 2.7F, 3.05F);
            for (int k = 0; k < 2; k++) {
                float s = k == 0 ? 1.0F : -1.0F;
                Vec3 a = ring(base, side, back, s);
                // At out = 0 the end is 6 back, 1.8 to the side and 0.7 down. At out = 1 it is 17
                // back, 0.7 to the side and 1.7 up.
                Vec3 to = back.scale(6.0 + 11.0 * out).add(side.scale(s * (1.8 - 1.1 * out))).add(0.0, -0.7 + 2.4 * out, 0.0);
                strip(pose, verts, trail(a, to, out, side.scale(s), ticks), light);
            }
        } else if (entity.isTaut()) {
            // Taut: four chains run from her body to their anchors; the one being pulled hangs straight.
            int seized = state == 7 ? entity.pullerIndex() : -1;
            for (int i = 0; i < 4; i++) {
                Vec3 end = entity.anchor(i).subtract(camera).add(0.0, -0.6, 0.0);
                // The horizontal direction toward the anchor. An anchor straight above or below
                // gives a zero vector here, and the chain then starts on her axis.
                Vec3 fall = new Vec3(end.x, 0.0, end.z).normalize();
                // Even and odd chains start at different heights, 0.22 out toward their anchor.
                Vec3 beg = base.add(0.0, i % 2 == 0 ? 3.15 : 2.45, 0.0).add(fall.scale(0.22));
                double len = end.subtract(beg).length();
                // The sag grows with length: a chain 10 blocks long sags 0.28. The seized chain
                // does not sag.
                double sag = i == seized ? 0.0 : (0.10 + 0.018 * len);
                // A sway across the chain of at most 0.04, phase-shifted 1.7 rad per chain so the
                // chains move apart.
                Vec3 sway = new Vec3(-fall.z, 0.0, fall.x).scale(0.04 * Mth.sin(ticks * 2.3F + i * 1.7F));
                Vec3[] pts = sagging(beg, end, sag, sway);
                if (state == 11) {
                    // Each pair of chains is raised and then slammed to the ground at its own beat.
                    float at = (i % 2 == 0 ? 22 : 38) / 20.0F;
                    float tauten = Cine.window(ls, at - 0.12F, at + 0.55F, 0.12F, 0.30F);
                    float slack = Cine.window(ls, at - 0.55F, at - 0.10F, 0.30F, 0.05F);
                    for (int j = 0; j < pts.length; j++) {
                        double tt = j / (double) (pts.length - 1);
                        // Reaches 1 at tt = 0.2, so only the first fifth blends in from her body.
                        double phase = Math.min(1.0, tt * 5.0); // the end at her body stays put
                        Vec3 live = pts[j];
                        // Ground height under this point of the chain, relative to her.
                        double under = entity.groundY(camera.x + live.x, camera.z + live.z) - camera.y + 0.12;
                        // Ground more than 4 blocks above or below her is ignored.
                        if (Math.abs(under) > 4.0) under = 0.12; // far off her level: rest just above her feet
                        // 4tt(1 - tt) is 1 at the middle, so the raise lifts the midpoint by up to
                        // 0.6 * slack.
                        double ynow = live.y + 0.6 * slack * 4.0 * tt * (1.0 - tt); // the raise arcs the chain upward
                        pts[j] = new Vec3(live.x, Mth.lerp(tauten * phase, ynow, under), live.z);
                    }
                }
                strip(pose, verts, pts, light);
            }
        } else {
            // Slack: two chains trail behind her along the floor; the intro and the lunge lift them.
            float reveal = 0.0F;
            // The intro takes precedence over the lunge.
            if (intro >= 0.0F) reveal = Cine.window(intro, 5.8F, 9.6F, 0.08F, 1.2F);
            else if (state == 6) reveal = Cine.ramp(ls, 1.35F, 1.5F);
            for (int k = 0; k < 2; k++) {
                float s = k == 0 ? 1.0F : -1.0F;
                Vec3 a = ring(base, side, back, s);
                Vec3 to = back.scale(6.0).add(side.scale(s * 1.8)).add(0.0, -0.7 + 1.6 * reveal, 0.0);
                strip(pose, verts, trail(a, to, reveal, side.scale(s), ticks), light);
            }
        }
        // While dying, the hook, the whip and the swung chain are never drawn.
        if (dt >= 0.0F) return;

        // A chain from her side to whatever she has hooked.
        int hooked = entity.hookedId();
        if (hooked >= 0) {
            Entity cursed = entity.level().getEntity(hooked);
            if (cursed != null) {
                Vec3 nest = base.add(side.scale(0.45)).add(0.0, 3.0, 0.0).add(fwd.scale(0.6));
                Vec3 catch_ = cursed.getPosition(partialTime).add(0.0, cursed.getBbHeight() * 0.55, 0.0);
                strip(pose, verts, sagging(nest, catch_.subtract(camera), 0.12, Vec3.ZERO), light);
            }
        }

        // Her whip (state 10).
        if (state == 10) {
            // stay stays null in the gaps between phases (0.95–0.98 s and 1.40–1.45 s), and no
            // whip is drawn then.
            Vec3 wrist = base.add(side.scale(0.5)).add(0.0, 3.1, 0.0), stay = null;
            double slack = 0.2;
            if (ls >= 0.20F && ls < 0.56F) { // the coil swirls overhead
                float a = Cine.ramp(ls, 0.20F, 0.32F);
                // 22 rad/s is about 3.5 turns per second.
                double dizzy = ls * 22.0;
                stay = wrist.add(0.0, 1.4, 0.0).add(fwd.scale(Math.cos(dizzy) * 2.6 * a)).add(side.scale(Math.sin(dizzy) * 2.6 * a));
                slack = 0.05;
            } else if (ls >= 0.56F && ls < 0.95F) { // the lash forward
                // The ramp starts at 0.50, before this phase opens at 0.56, so the lash appears
                // already partway along.
                float f = Cine.ramp(ls, 0.50F, 0.60F);
                stay = wrist.add(0.0, 2.6, 0.0).add(fwd.scale(1.0)).lerp(base.add(fwd.scale(6.0)).add(0.0, 0.15, 0.0), f);
                slack = 0.10;
            } else if (ls >= 0.98F && ls < 1.40F) { // the sweep
                float f = Cine.ramp(ls, 1.06F, 1.28F);
                // The sweep runs from -1.3 to 1.5 rad across her front.
                float th = Mth.lerp(f, -1.3F, 1.5F);
                stay = wrist.add(fwd.scale(Mth.cos(th)).add(side.scale(Mth.sin(th))).scale(5.3)).add(0.0, -2.0, 0.0);
                slack = 0.4 * (1.0 - f * 0.7);
            } else if (ls >= 1.45F && ls < 2.05F) { // the spin
                float a = Cine.window(ls, 1.45F, 2.05F, 0.10F, 0.15F);
                double meander = (ls - 1.45F) * 30.0;
                stay = wrist.add(fwd.scale(Math.cos(meander)).add(side.scale(Math.sin(meander))).scale(4.8 * a)).add(0.0, -1.7 * a, 0.0);
                slack = 0.05;
            }
            if (stay != null) strip(pose, verts, sagging(wrist, stay, slack, Vec3.ZERO), light);
        }

        // A single chain swung across her front (state 2).
        if (state == 2) {
            float engaged = Cine.window(ls, 0.35F, 1.15F, 0.14F, 0.25F);
            // An almost disengaged chain is skipped.
            if (engaged > 0.02F) {
                float f = Cine.ramp(ls, 0.55F, 0.80F);
                float h = Mth.lerp(f, 2.3F, -1.45F); // swing angle, from one side to the other
                Vec3 heft = fwd.scale(Mth.cos(h)).add(side.scale(Mth.sin(h)));
                Vec3 wrist = base.add(side.scale(0.5)).add(0.0, 3.1, 0.0);
                Vec3 stay = wrist.add(heft.scale(6.3 * engaged)).add(0.0, -2.0 * engaged, 0.0);
                strip(pose, verts, sagging(wrist, stay, 0.45 * (1.0 - f * 0.7), Vec3.ZERO), light);
            }
        }
    }

    private static Vec3 ring(Vec3 base, Vec3 side, Vec3 back, float s) {
        // Each trailing chain leaves her at a height of 3.2, 0.17 to one side and 0.15 back.
        return base.add(0.0, 3.2, 0.0).add(side.scale(s * 0.17)).add(back.scale(0.15));
    }

    /**
     * Points of a trailing chain from head to end. At a = 0 it drops from the head to rest on the
     * floor, rises again over the last stretch to the end, and wanders sideways over time; as a goes
     * to 1 it straightens into the line between the two ends.
     */
    private static Vec3[] trail(Vec3 head, Vec3 end, float a, Vec3 side, float ticks) {
        Vec3[] p = new Vec3[N];
        for (int i = 0; i < N; i++) {
            double t = i / (double) (N - 1);
            // A cosine drop from head.y at t = 0 to 0.06 at t = 0.5. It stays at 0.06 until t =
            // 0.86.
            double nest = 0.06 + (head.y - 0.06) * (0.5 + 0.5 * Math.cos(Math.PI * Math.min(1.0, t / 0.5)));
            // Over the last 14% the chain climbs in a straight line from the floor to end.y.
            if (t > 0.86) nest = Mth.lerp((t - 0.86) / 0.14, 0.06, end.y);
            double height = Mth.lerp(a, nest, Mth.lerp(t, head.y, end.y));
            // Zero at the head, and it fades out as a goes to 1.
            double wander = 0.3 * Math.sin(t * Math.PI * 1.5 + ticks * 0.04) * t * (1.0 - a);
            p[i] = new Vec3(Mth.lerp(t, head.x, end.x), height, Mth.lerp(t, head.z, end.z)).add(side.scale(wander));
        }
        return p;
    }

    /**
     * Points along the straight line between the two ends, dropped by a parabola of depth sag and
     * pushed sideways by sway, both zero at the ends and full at the middle.
     */
    private static Vec3[] sagging(Vec3 beg, Vec3 end, double sag, Vec3 sway) {
        Vec3[] p = new Vec3[N];
        for (int i = 0; i < N; i++) {
            double t = i / (double) (N - 1);
            // dip is 0 at both ends and 1 at t = 0.5.
            double dip = 4.0 * t * (1.0 - t);
            p[i] = beg.add(end.subtract(beg).scale(t)).add(0.0, -sag * dip, 0.0).add(sway.scale(dip));
        }
        return p;
    }

    /** Draws a polyline as a chain: resampled evenly by length, each piece as two crossed textured quads. */
    private static void strip(PoseStack.Pose pose, VertexConsumer verts, Vec3[] p, int light) {
        double[] cum = new double[p.length];
        for (int i = 1; i < p.length; i++) cum[i] = cum[i - 1] + p[i].distanceTo(p[i - 1]);
        double len = cum[p.length - 1];
        if (len < 0.05) return; // too short to be worth drawing
        // Four pieces per TILE of length. For example, a length of 8 gives round(5) = 5 tiles, so
        // 20 steps, each step taking a quarter of the texture's height.
        int steps = Math.max(1, (int) Math.round(len / TILE)) * 4;
        Vec3[] pos = new Vec3[steps + 1];
        int seg = 0;
        for (int i = 0; i <= steps; i++) {
            double s = len * i / steps;
            while (seg < p.length - 2 && cum[seg + 1] < s) seg++;
            double span = cum[seg + 1] - cum[seg];
            // A zero-length span would divide by zero, so its position falls back to the span's
            // start.
            double f = span < 1e-6 ? 0.0 : (s - cum[seg]) / span;
            pos[i] = p[seg].add(p[seg + 1].subtract(p[seg]).scale(Mth.clamp(f, 0.0, 1.0)));
        }
        for (int i = 0; i < steps; i++) {
            Vec3 a = pos[i], b = pos[i + 1];
            Vec3 d = b.subtract(a);
            if (d.lengthSqr() < 1.0e-8) continue;
            Vec3 tan = d.normalize();
            Vec3 s = tan.cross(new Vec3(0.0, 1.0, 0.0));
            // A vertical tangent gives a zero cross product with up, so the x axis is used
            // instead.
            if (s.lengthSqr() < 1.0e-4) s = tan.cross(new Vec3(1.0, 0.0, 0.0));
            s = s.normalize();
            Vec3 t2 = tan.cross(s).normalize();
            float v0 = (i % 4) / 4.0F, v1 = ((i % 4) + 1) / 4.0F;
            // Two quads at right angles, so the chain shows width from every side. They use the
            // texture columns 0 to 6/32 and 6/32 to 12/32.
            quad(pose, verts, a, b, s.scale(W / 2.0F), t2, 0.0F, 6 / 32F, v0, v1, light);
            quad(pose, verts, a, b, t2.scale(W / 2.0F), s, 6 / 32F, 12 / 32F, v0, v1, light);
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer verts, Vec3 a, Vec3 b, Vec3 right, Vec3 up,
                             float u0, float u1, float v0, float v1, int light) {
        vert(pose, verts, a.subtract(right), u0, v0, up, light);
        vert(pose, verts, a.add(right), u1, v0, up, light);
        vert(pose, verts, b.add(right), u1, v1, up, light);
        vert(pose, verts, b.subtract(right), u0, v1, up, light);
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer verts, Vec3 at, float u, float v, Vec3 face, int light) {
        // The normal is the quad's up vector, the same for all four corners.
        verts.addVertex(pose, (float) at.x, (float) at.y, (float) at.z)
                .setColor(TINT).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, (float) face.x, (float) face.y, (float) face.z);
    }

    /** Emissive overlay drawn over the body model: either the grin or the hollow eyes. */
    static final class Glow extends RenderLayer<ChainedSmile, ChainedModel> {
        private final RenderType type;
        private final boolean grin;

        Glow(RenderLayerParent<ChainedSmile, ChainedModel> parent, String tex, boolean grin) {
            super(parent);
            this.type = com.torrolor.saga.client.fx.Glow.eyes(Aoso.id("textures/entity/chained/" + tex + ".png"));
            this.grin = grin;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light, ChainedSmile entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            float intro = entity.introTime(partialTick);
            float dt = entity.deathSeconds();
            float a;
            if (grin) {
                // Bright and flickering once she knows the player, faint otherwise.
                a = entity.knows() ? 0.88F + 0.12F * Mth.sin(ageInTicks * 0.31F) : 0.08F;
                if (entity.getState() == 6) a = 1.0F; // full during the lunge
                // Later checks override earlier ones: death beats intro, intro beats lunge, and
                // lunge beats awareness.
                if (intro >= 0.0F) a = Cine.ramp(intro, 2.7F, 3.3F) * (0.9F + 0.1F * Mth.sin(ageInTicks * 0.31F));
                if (dt >= 0.0F) a = 1.0F - Cine.ramp(dt, 9.7F, 10.3F); // fades out late in her death
            } else {
                boolean taut = entity.isTaut();
                a = taut ? 0.75F + 0.25F * Mth.sin(ageInTicks * 0.12F) : 0.45F + 0.20F * Mth.sin(ageInTicks * 0.08F);
                // hurtTime counts down after a hit, so the glow flares (1.0 at 10 ticks) and then
                // settles back.
                if (entity.hurtTime > 0) a = Math.max(a, entity.hurtTime / 10.0F);
            }
            // An almost invisible glow is not drawn at all.
            if (a <= 0.02F) return;
            a = Math.min(1.0F, a);
            // Full-bright light. The glow is dimmed through the RGB channels while alpha stays at
            // 1.
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(type), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(1.0F, a, a, a));
        }
    }
}
