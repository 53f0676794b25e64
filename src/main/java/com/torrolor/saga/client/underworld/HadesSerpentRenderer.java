/*
 * Renders the serpent as a chain of up to 30 segment models placed at the positions from segAt,
 * plus a head model at headAt. Each segment is turned to face along the line between its
 * neighbours. The head blends between its body-facing direction and straight up, using upright(),
 * and rolls toward the look() yaw. Segments drop off from the tail end as crumbled() grows. Glow
 * passes are drawn full-bright and dimmed by fade(), and the base texture uses light sampled at
 * each segment instead of the entity's own light.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.LivingEntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.underworld.lords.HadesSerpent;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public class HadesSerpentRenderer extends EntityRenderer<HadesSerpent> {
    private static final Identifier SEG_TEX = Aoso.id("textures/entity/hades/hades_serpent.png");
    private static final Identifier SEG_GLOW = Aoso.id("textures/entity/hades/hades_serpent_glow.png");
    private static final Identifier KING_TEX = Aoso.id("textures/entity/hades/hades.png");
    private static final Identifier KING_GLOW = Aoso.id("textures/entity/hades/hades_glow.png");

    private final HadesSerpentModel seg;
    private final HadesSerpentHeadModel king;

    public HadesSerpentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.seg = new HadesSerpentModel(ctx.bakeLayer(HadesSerpentModel.LAYER));
        this.king = new HadesSerpentHeadModel(ctx.bakeLayer(HadesModel.LAYER));
        // No shadow is cast; the body is long and does not sit at the entity position.
        this.shadowRadius = 0f;
    }

    @Override
    public Identifier getTextureLocation(HadesSerpent entity) {
        // Draw calls below name their textures explicitly, so this value is not used for the
        // geometry drawn here.
        return SEG_TEX;
    }

    /** The body can stretch far outside the bounding box — always render it. */
    @Override
    public boolean shouldRender(HadesSerpent entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    /** A rotation whose matrix is built from the first axis and the negated second and third axes. */
    private static Quaternionf basis(Vec3 forward, Vec3 up, Vec3 right) {
        // JOML's nine-float constructor is column-major, so the three vectors become columns:
        // local X maps to forward, local Y to -up and local Z to -right; setFromNormalized
        // requires them to be orthonormal.
        Matrix3f m = new Matrix3f(
                (float) forward.x, (float) forward.y, (float) forward.z,
                (float) -up.x, (float) -up.y, (float) -up.z,
                (float) -right.x, (float) -right.y, (float) -right.z);
        return new Quaternionf().setFromNormalized(m);
    }

    /** An orthonormal frame around a body direction, falling back to other references when
     *  the direction is parallel to world-up. */
    private static Vec3[] frame(Vec3 dir, Vec3 worldUp) {
        // Gram-Schmidt step that removes from worldUp its component along dir; e.g. dir (1,0,0)
        // with worldUp (0,1,0) leaves side (0,1,0), and up = side × dir = (0,0,-1).
        Vec3 side = worldUp.subtract(dir.scale(worldUp.dot(dir)));
        if (side.lengthSqr() < 1e-4) {
            side = new Vec3(0, 1, 0).subtract(dir.scale(dir.y));
            // Reached when dir is vertical: with dir (0,1,0) both projections vanish, and (1,0,0)
            // is then perpendicular to dir.
            if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        // Order is {up, side, dir}, which is the argument order render passes to basis.
        return new Vec3[]{up, side, dir};
    }

    @Override
    public void render(HadesSerpent serpent, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The pose stack sits at the entity's interpolated position, so every part is translated
        // by its offset from this origin.
        Vec3 origin = serpent.getPosition(partialTick);
        Vec3 head = serpent.headAt(partialTick);
        float t = serpent.tickCount + partialTick;
        float fade = serpent.fade();
        int overlay = LivingEntityRenderer.getOverlayCoords(serpent, 0f);
        int crumbled = serpent.crumbled();
        // Crumbled segments come off the tail: crumbled 4 draws indices 0 to 25, and a count above
        // 30 draws none.
        int segs = 30 - crumbled;

        double floor = serpent.floor();
        // Glow brightness fades out along with the serpent.
        int a = (int) (255 * (1f - fade));
        int rgb = gray(a);
        Vec3 worldUp = new Vec3(0, 1, 0);

        // All 30 positions are sampled even when fewer are drawn, because each segment reads the
        // one behind it to get its direction.
        Vec3[] s = new Vec3[30];
        for (int i = 0; i < 30; i++) s[i] = serpent.segAt(i, partialTick);

        // States 15, 16 and 6 cut the segment motion amplitude from 1 to 0.25.
        boolean active = serpent.state() != 15 && serpent.state() != 16
                && serpent.state() != 6;
        for (int i = 0; i < segs; i++) {
            Vec3 p = s[i];
            double r = HadesSerpent.radius(i);
            // Skip segments sunk below the floor and fully inside solid stone.
            if (p.y + r < floor - 1.5 && buried(serpent, p, r)) continue;
            Vec3 ahead = i == 0 ? head : s[i - 1];
            // The last slot has no follower, so p is mirrored through ahead to get a back point,
            // giving a direction of twice p→ahead.
            Vec3 back = i + 1 < 30 ? s[i + 1] : p.add(p.subtract(ahead));
            // Central difference from follower to leader; the two fallbacks stop a zero vector
            // from reaching normalize.
            Vec3 chain = ahead.subtract(back);
            if (chain.lengthSqr() < 1e-6) chain = ahead.subtract(p);
            if (chain.lengthSqr() < 1e-6) chain = new Vec3(0, 0, 1);
            Vec3[] f = frame(chain.normalize(), worldUp);

            pose.pushPose();
            pose.translate(p.x - origin.x, p.y - origin.y, p.z - origin.z);
            pose.rotate(basis(f[0], f[1], f[2]));
            // Per-segment size from HadesSerpent.SIZE, enlarged by 1.7.
            float s3 = 1.7f * HadesSerpent.SIZE[i];
            pose.scale(s3, s3, s3);

            // Phase falls by 0.4 per segment, so the ripple travels down the body.
            float ripple = Mth.sin(t * 0.12f - i * 0.4f);
            // Fire is fully on in state 15, and in state 16 only while fade is above 0.05.
            float fire = serpent.state() == 15
                    || (serpent.state() == 16 && fade > 0.05f) ? 1f : 0f;
            // The third argument is true only for index 29, the final slot of the chain.
            seg.pose(t * 0.45f - i * 0.9f, active ? 1f : 0.25f, i == 29, ripple, fire);
            int bl = lightAt(serpent, p, light);
            // A colour of -1 is opaque white, which leaves the texture untinted.
            seg.render(pose, buffers.getBuffer(RenderTypes.entityCutout(SEG_TEX)), bl, overlay, -1);
            // a > 4 holds while fade is below roughly 0.98.
            if (a > 4) {
                // Non-heart segments glow at 82%, e.g. a 255 gives 209 and a 127 gives 104.
                int glowRgb = HadesSerpent.heart(i) ? rgb : gray((int) (a * 0.82f));
                // Full-bright packed light, so the glow ignores darkness.
                seg.render(pose, buffers.getBuffer(FxTypes.glow(SEG_GLOW)), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, glowRgb);
                if (HadesSerpent.heart(i)) {
                    // Heart segments get a second, slightly larger pulsing glow shell.
                    pose.scale(1.02f, 1.02f, 1.02f);
                    seg.render(pose, buffers.getBuffer(FxTypes.glow(SEG_GLOW)), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                            gray((int) (a * (0.6f + 0.3f * Mth.sin(t * 0.3f + i)))));
                }
            }
            pose.popPose();
        }

        // The serpent king — straight up, or canting forward and sweeping as he levels off.
        Vec3 trueFacing = head.subtract(s[0]);
        // Points from the first segment to the head; a coincident pair falls back to straight up.
        Vec3 facing = trueFacing.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : trueFacing.normalize();
        float up = serpent.upright();
        // Linear blend: upright 0 keeps facing and upright 1 gives (0,1,0); facing (1,0,0) at
        // upright 0.5 gives (0.5,0.5,0), normalised to about (0.707,0.707,0).
        Vec3 dir = facing.scale(1 - up).add(0, up, 0);
        dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        float look = serpent.look() * Mth.DEG_TO_RAD;
        // Horizontal aim from the look yaw: 0° gives (0,0,1) and 90° gives (-1,0,0).
        Vec3 aim = new Vec3(-Mth.sin(look), 0, Mth.cos(look));
        // aim with its component along dir removed; the next two lines fall back when aim is
        // parallel to dir.
        Vec3 right = aim.subtract(dir.scale(aim.dot(dir)));
        if (right.lengthSqr() < 1e-4) right = new Vec3(0, -1, 0).subtract(dir.scale(-dir.y));
        if (right.lengthSqr() < 1e-4) right = new Vec3(0, 0, 1);
        right = right.normalize();
        // dir × right completes a right-handed frame for basis.
        Vec3 forward = dir.cross(right).normalize();

        pose.pushPose();
        pose.translate(head.x - origin.x, head.y - origin.y, head.z - origin.z);
        pose.rotate(basis(forward, dir, right));
        float ks = 1.55f;
        pose.scale(ks, ks, ks);
        // Applied after the 1.55 scale, so this moves the model about 2.52 blocks along local Y,
        // which the basis maps to -dir.
        pose.translate(0, 1.625f, 0);
        king.setupAnim(serpent, 0f, 0f, t, 0f, 0f);
        // The head's light is sampled 3 blocks along dir from the head point.
        int bl = lightAt(serpent, head.add(dir.scale(3)), light);
        king.renderToBuffer(pose, buffers.getBuffer(RenderTypes.entityCutout(KING_TEX)), bl, overlay, -1);
        if (a > 4) {
            king.renderToBuffer(pose, buffers.getBuffer(FxTypes.glow(KING_GLOW)), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, rgb);
        }
        pose.popPose();

        super.render(serpent, yaw, partialTick, pose, buffers, light);
    }

    private static int gray(int a) {
        // Clamping keeps the channel within one byte, so a negative or oversized value cannot leak
        // into the other ARGB channels.
        int v = Mth.clamp(a, 0, 255);
        return ARGB.color(255, v, v, v);
    }

    /** Is a segment's whole bulk inside solid stone (like a burrowing worm)? */
    private boolean buried(HadesSerpent serpent, Vec3 p, double r) {
        // Tests the block half a block above the segment's top and the block above that.
        BlockPos at = BlockPos.containing(p.x, p.y + r + 0.5, p.z);
        return serpent.level().getBlockState(at).isSolidRender()
                && serpent.level().getBlockState(at.above()).isSolidRender();
    }

    /** Block/sky light at a point, with the block light never below 7. */
    private int lightAt(HadesSerpent serpent, Vec3 at, int fallback) {
        // Samples the block one above the point; the block light is raised to at least 7 while sky
        // light is kept as read.
        BlockPos pos = BlockPos.containing(at.x, at.y + 1.0, at.z);
        int block = serpent.level().getBrightness(LightLayer.BLOCK, pos);
        int sky = serpent.level().getBrightness(LightLayer.SKY, pos);
        return LightCoordsUtil.pack(Math.max(block, 7), sky);
    }
}
