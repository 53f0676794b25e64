package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.fx.Glow;
import com.torrolor.saga.entity.ArashMeteor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Arash's meteor: either a camera-facing star with rays, or a tumbling rock
 * built from five boxes, trailed by a fiery mane and wrapped in a glow.
 * The rock texture is 128×64.
 */
public class ArashMeteorRenderer extends EntityRenderer<ArashMeteor> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("arash_meteor"), "main");

    private static final Identifier TEX =
            Aoso.id("textures/entity/arash/meteor.png");
    /** Glow companion: same UVs, drawn with the eye-overlay render type. */
    private static final Identifier SEAMS =
            Aoso.id("textures/entity/arash/meteor_glow.png");

    private final ModelPart rock;

    public ArashMeteorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The name "rock" must match the child added in createLayer, or the lookup fails.
        this.rock = ctx.bakeLayer(LAYER).getChild("rock");
        this.shadowRadius = 0f;
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("rock",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-8f, -8f, -8f, 16, 16, 16)     // core
                        .texOffs(64, 0).addBox(2.5f, -11f, -5f, 10, 10, 10)
                        .texOffs(64, 20).addBox(-12f, -3f, -6f, 8, 8, 8)
                        .texOffs(0, 32).addBox(-6f, 3.5f, 0.5f, 12, 8, 10)
                        .texOffs(64, 36).addBox(-3f, -12.5f, 2f, 6, 6, 6),   // small fill
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public Identifier getTextureLocation(ArashMeteor entity) {
        return TEX;
    }

    @Override
    public boolean shouldRender(ArashMeteor entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Visibility depends only on falling(0f); the frustum and camera coordinates are ignored.
        return entity.falling(0f);
    }

    @Override
    public void render(ArashMeteor entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource bufSource, int light) {
        float t = entity.age(partialTick);
        // Anything outside the window from age 0 up to hold() + flight() draws nothing; a negative
        // age can occur before the meteor starts.
        if (t >= entity.hold() + entity.flight() || t < 0f) return;

        // The drawn position comes from at(t), not from the entity's own position. The pose starts
        // at the interpolated entity position, so only the difference is translated.
        Vec3 local = entity.at(t);
        // Offset from the interpolated entity position to the trajectory point.
        Vec3 delta = local.subtract(new Vec3(
                Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()),
                Mth.lerp(partialTick, entity.zo, entity.getZ())));
        float s = entity.size();

        pose.pushPose();
        pose.translate(delta.x, delta.y, delta.z);
        Vec3 camPos = EntityRenderer.camera().position();
        Vec3 toCam = camPos.subtract(local);

        // The star form replaces the rock entirely. It pops its own push here because the early
        // return skips the pop at the end.
        if (entity.star()) {
            star(entity, pose, bufSource, toCam, s, t);
            pose.popPose();
            return;
        }

        // The trail first, then the rock on top of it.
        mane(entity, pose, bufSource, toCam, s, t);

        // The rock. Slow two-axis tumble.
        pose.pushPose();
        // The id term offsets each meteor's starting angle, so several meteors do not tumble in
        // step.
        pose.rotate(Axis.YP.rotationDegrees(t * 9f + entity.getId() * 37));
        pose.rotate(Axis.XP.rotationDegrees(t * 13f));
        // The model core is 16 units, which is one block at scale 1. With s = 3 the scale is 2, so
        // the core spans two blocks.
        float rs = s / 1.5f;
        pose.scale(rs, rs, rs);
        rock.render(pose, bufSource.getBuffer(RenderTypes.entityCutoutNoCull(TEX)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        // Second pass with the glow companion over the base texture.
        rock.render(pose, bufSource.getBuffer(Glow.eyes(SEAMS)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();

        // The heat: a bright core and a dull aura around the whole stone.
        // Camera-facing — however the rock is turning, fire faces the eye.
        pose.pushPose();
        pose.rotate(EntityRenderer.cameraOrientation());
        // Varies between 0.8 and 1.0, so the aura only swells slightly.
        float flick = 0.9f + 0.1f * Mth.sin(t * 1.7f);   // shimmer, not a strobe
        VertexConsumer flame = bufSource.getBuffer(RenderTypes.lightning());
        // The wide, dim aura goes first and the smaller, brighter core is laid over it.
        glow(flame, pose.last().pose(), s * 1.9f * flick, 1f, 0.50f, 0.12f, 0.55f);
        glow(flame, pose.last().pose(), s * 1.0f,         1f, 0.88f, 0.55f, 0.70f);
        pose.popPose();

        pose.popPose();
    }

    /** The star form: glowing discs and rays, with a trail once the hold is over. */
    private void star(ArashMeteor entity, PoseStack pose, MultiBufferSource bufSource,
                      Vec3 toCam, float s, float t) {
        boolean collapsing = t >= entity.hold();

        // Trail behind the star once it starts moving.
        if (collapsing) {
            Vec3 to = entity.dir().scale(-1);    // opposite of travel
            Vec3 side = to.cross(toCam);
            // When travel points straight at or away from the camera, the cross product vanishes
            // and has no usable width direction, so the trail is skipped.
            if (side.lengthSqr() > 1e-6) {
                side = side.normalize();
                VertexConsumer fl = bufSource.getBuffer(RenderTypes.lightning());
                Matrix4f m = pose.last().pose();
                // For example, s = 2 gives a 20-block outer trail and a 12-block inner trail.
                float len = s * 6f + 8f;
                ribbon(fl, m, to, side, len,        s * 0.8f, t, 1f, 0.75f, 0.35f, 0.45f);
                ribbon(fl, m, to, side, len * 0.6f, s * 0.45f, t, 1f, 0.95f, 0.80f, 0.75f);
            }
        }

        // Ranges from 0.7 to 1.0. Only the outermost halo uses it.
        float flick = 0.85f + 0.15f * Mth.sin(t * 0.6f);   // slow breath, never a strobe
        // Linear grow over the first 10 ticks.
        float grow = Mth.clamp(t / 10f, 0f, 1f);

        pose.pushPose();
        pose.rotate(EntityRenderer.cameraOrientation());
        VertexConsumer lz = bufSource.getBuffer(RenderTypes.lightning());
        Matrix4f m = pose.last().pose();

        // Concentric discs, camera-facing: amber halo → warm mantle → white-hot
        // core → pure white heart. Same vocabulary as the meteor's fire.
        float r = s * grow;
        glow(lz, m, r * 2.6f * flick, 1f, 0.55f, 0.20f, 0.45f);
        glow(lz, m, r * 1.5f,         1f, 0.85f, 0.55f, 0.75f);
        glow(lz, m, r * 0.85f,        1f, 1f,    0.95f, 1f);
        glow(lz, m, r * 0.55f,        1f, 1f,    1f,    1f);

        // Thin rays in the disc, slowly turning, with alternating lengths.
        int rays = 12;
        for (int i = 0; i < rays; i++) {
            // The whole fan turns by 0.02 radians per tick.
            float a = i * Mth.TWO_PI / rays + t * 0.02f;
            // Even rays reach 3.6 r and odd rays 2.4 r, each scaled by 0.7 to 1.0 on its own
            // phase.
            float len = r * (i % 2 == 0 ? 3.6f : 2.4f) * (0.85f + 0.15f * Mth.sin(t * 0.3f + i));
            float w = r * 0.09f;
            float cx = Mth.cos(a), sy = Mth.sin(a);
            float px = -sy, py = cx;             // perpendicular
            // The two base corners straddle the centre and the tip is emitted twice, so each quad
            // collapses to a triangle that fades to zero alpha at the point.
            lz.addVertex(m, px * w, py * w, 0f).setColor(1f, 0.95f, 0.80f, 0.8f);
            lz.addVertex(m, -px * w, -py * w, 0f).setColor(1f, 0.95f, 0.80f, 0.8f);
            lz.addVertex(m, cx * len, sy * len, 0f).setColor(1f, 0.70f, 0.30f, 0f);
            lz.addVertex(m, cx * len, sy * len, 0f).setColor(1f, 0.70f, 0.30f, 0f);
        }
        pose.popPose();
    }

    /** The mane: three light ribbons trailing behind the rock, turned toward the camera. */
    private void mane(ArashMeteor entity, PoseStack pose, MultiBufferSource bufSource,
                      Vec3 toCam, float s, float t) {
        // Trail-ward = opposite of travel, turned toward the camera.
        Vec3 to = entity.dir().scale(-1);
        Vec3 side = to.cross(toCam);
        // Only the mane is skipped here; the rock and its fire are still drawn.
        if (side.lengthSqr() < 1e-6) return;     // dead-on: no safe right
        side = side.normalize();

        VertexConsumer fire = bufSource.getBuffer(RenderTypes.lightning());
        Matrix4f m = pose.last().pose();
        // For example, s = 2 gives a 20-block outer layer.
        float len = s * 7f + 6f;

        // Three layers, each shorter, narrower, brighter and more opaque than
        // the one before.
        ribbon(fire, m, to, side, len,        s * 0.95f, t, 1f, 0.35f, 0.08f, 0.38f);
        ribbon(fire, m, to, side, len * 0.7f, s * 0.62f, t, 1f, 0.70f, 0.22f, 0.60f);
        ribbon(fire, m, to, side, len * 0.35f, s * 0.32f, t, 1f, 0.97f, 0.85f, 0.85f);
    }

    /**
     * A light ribbon of short quads, width tapering from the stone and
     * fluttering on a sine. Color and alpha fade down the length.
     */
    private void ribbon(VertexConsumer vc, Matrix4f m, Vec3 dash, Vec3 side,
                        float len, float width, float t,
                        float r, float g0, float b0, float a0) {
        int seg = 12;
        for (int i = 0; i < seg; i++) {
            float f0 = (float) i / seg;
            float f1 = (float) (i + 1) / seg;
            float flutter0 = 0.12f * Mth.sin(t * 2.3f + i * 1.7f);
            float flutter1 = 0.12f * Mth.sin(t * 2.3f + (i + 1) * 1.7f);
            // Width reaches zero at the tip. Halfway along it is about 0.64 of full width, and
            // flutter adds or removes up to 12%.
            float w0 = width * (float) Math.pow(1f - f0, 0.65) * (1f + flutter0);
            float w1 = width * (float) Math.pow(1f - f1, 0.65) * (1f + flutter1);
            // Alpha falls faster than width; halfway it is about 0.38 of a0.
            float alpha0 = a0 * (float) Math.pow(1f - f0, 1.4);
            float alpha1 = a0 * (float) Math.pow(1f - f1, 1.4);
            // Head (i=0) is hottest; green and blue drop off toward the tip.
            float g0i = g0 * (1f - 0.55f * f0);
            float g1i = g0 * (1f - 0.55f * f1);
            float b0i = b0 * (1f - 0.80f * f0);
            float b1i = b0 * (1f - 0.80f * f1);

            Vec3 c0 = dash.scale(len * f0);
            Vec3 c1 = dash.scale(len * f1);
            // Corners run -side then +side at the near end, then +side then -side at the far end,
            // so the four vertices trace the quad's outline.
            Vec3 c2 = dash.scale(len * f1).add(side.scale(w1));
            vec(vc, m, c0.add(side.scale(-w0)), r, g0i, b0i, alpha0);
            vec(vc, m, c0.add(side.scale(w0)),  r, g0i, b0i, alpha0);
            vec(vc, m, c2, r, g1i, b1i, alpha1);
            vec(vc, m, c1.add(side.scale(-w1)), r, g1i, b1i, alpha1);
        }
    }

    private static void vec(VertexConsumer vc, Matrix4f m, Vec3 v, float r, float g, float b, float a) {
        vc.addVertex(m, (float) v.x, (float) v.y, (float) v.z).setColor(r, g, b, a);
    }

    /** Additive disc: solid center fading to a transparent rim. */
    private static void glow(VertexConsumer vc, Matrix4f m, float rad, float r, float g, float b, float a) {
        // Each segment emits the centre twice, making a degenerate quad that acts as a fan
        // triangle.
        int seg = 20;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg;
            float a1 = (i + 1) * Mth.TWO_PI / seg;
            vc.addVertex(m, 0f, 0f, 0f).setColor(r, g, b, a);
            vc.addVertex(m, 0f, 0f, 0f).setColor(r, g, b, a);
            // The rim is transparent and shifted toward red, since green and blue are reduced.
            vc.addVertex(m, Mth.cos(a1) * rad, Mth.sin(a1) * rad, 0f).setColor(r, g * 0.7f, b * 0.5f, 0f);
            vc.addVertex(m, Mth.cos(a0) * rad, Mth.sin(a0) * rad, 0f).setColor(r, g * 0.7f, b * 0.5f, 0f);
        }
    }
}
