package com.torrolor.saga.client.hope;

import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.fx.LateGlow;
import com.torrolor.saga.hope.BlackHoleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A black hole: an opaque black disk facing the camera, surrounded by
 * tilted, spinning glow rings, a bright rim band and two crescent arcs,
 * plus a shockwave flare while it fades out.
 *
 * <p>Built entirely from hand-rolled quads: the void goes to
 * {@link LateGlow#solid()}, everything else to {@link LateGlow#added()}.</p>
 */
public class BlackHoleRenderer extends EntityRenderer<BlackHoleEntity> {

	public BlackHoleRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public boolean shouldRender(BlackHoleEntity hole, Frustum frustum, double x, double y, double z) {
		// Never culled.
		return true;
	}

	@Override
	public void render(BlackHoleEntity hole, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
		float t = hole.tickCount + partial;
		// Formation over the first 3 s, dissolution over 3 s after its life ends.
		float in = smooth(Mth.clamp(t / 60.0F, 0.0F, 1.0F));
		float out = t > hole.life() ? Mth.clamp((t - hole.life()) / 60.0F, 0.0F, 1.0F) : 0.0F;
		// Squaring out keeps the hole near full size early in the fade: at out = 0.5, vis is 0.75
		// of its formed value.
		float vis = in * (1.0F - out * out) * hole.scale();
		// Also covers a zero or negative scale, so nothing is drawn.
		if (vis <= 0.002F) {
			return;
		}
		float r = 12.0F * vis; // event-horizon radius; everything else is a multiple.
		pose.pushPose();
		// Push the void slightly further away from the camera.
		Vec3 cam = EntityRenderer.camera().position();
		float dx = (float) (Mth.lerp(partial, hole.xo, hole.getX()) - cam.x);
		float dy = (float) (Mth.lerp(partial, hole.yo, hole.getY()) - cam.y);
		float dz = (float) (Mth.lerp(partial, hole.zo, hole.getZ()) - cam.z);
		float dist = Mth.sqrt(dx * dx + dy * dy + dz * dz);
		// Skipped within one block of the camera, avoiding division by a near-zero distance.
		if (dist > 1.0F) {
			pose.translate(dx / dist * 0.35F, dy / dist * 0.35F, dz / dist * 0.35F);
		}
		// Camera orientation billboards the void so it always faces the viewer.
		pose.rotate(EntityRenderer.cameraOrientation());

		// The void: opaque black (written solid, so nothing behind leaks through).
		disk(LateGlow.solid(), pose.last().pose(), 0.0F, r, 0, 0, 0, 0, 1, 0, 0, 0, 1.0F, 64);
		// Popped before the rings so they are centred on the entity without the offset.
		pose.popPose();

		VertexConsumer glow = LateGlow.added();
		// Tilted rings, yawing slowly.
		pose.pushPose();
		pose.rotate(Axis.XP.rotationDegrees(14.0F));
		pose.rotate(Axis.ZP.rotationDegrees(6.0F));
		// 1.6 degrees per tick is 32 degrees a second.
		pose.rotate(Axis.YP.rotationDegrees(t * 1.6F));
		Matrix4f m = pose.last().pose();
		// Event-horizon rim, pulsing slightly.
		float beat = 0.9F + 0.1F * Mth.sin(t * 0.37F);
		flat(glow, m, r * 1.18F, r * 1.6F, 1, 0.98F, 0.9F, 0.95F * beat, 1, 0.85F, 0.55F, 0.9F, 96);
		// Wide ring: bright core falling off to deep orange.
		flat(glow, m, r * 1.6F, r * 2.5F, 1, 0.85F, 0.55F, 0.9F, 1, 0.45F, 0.1F, 0.6F, 96);
		// Outer wash fading to transparent dark red.
		flat(glow, m, r * 2.5F, r * 3.8F, 1, 0.45F, 0.1F, 0.6F, 0.55F, 0.05F, 0.02F, 0.0F, 96);

		// Thin concentric bands, spinning a little faster.
		pose.rotate(Axis.YP.rotationDegrees(t * 0.9F));
		// This yaw stacks on the first, so the bands turn 2.5 degrees per tick.
		m = pose.last().pose();
		for (int i = 0; i < 5; i++) {
			// Inner edges at 1.4r, 1.85r, 2.3r, 2.75r and 3.2r, each 0.08r wide.
			float rr = r * (1.4F + i * 0.45F);
			flat(glow, m, rr, rr + r * 0.08F, 1, 0.95F, 0.8F, 0.5F, 1, 0.95F, 0.8F, 0.5F, 96);
		}
		pose.popPose();

		// Billboarded from here on.
		pose.pushPose();
		pose.rotate(EntityRenderer.cameraOrientation());
		m = pose.last().pose();
		// White-hot band flush against the rim.
		disk(glow, m, r * 0.98F, r * 1.08F, 1, 1, 1, 0.95F, 1, 1, 0.9F, 0.7F, 0.8F, 96);
		// Orange band fading out, with two crescents above and below.
		disk(glow, m, r * 1.08F, r * 1.45F, 1, 1, 0.85F, 0.5F, 0.7F, 1, 0.4F, 0.1F, 0.0F, 96);
		// Only the sign of side is used; positive gives the upper crescent.
		arc(glow, m, r * 1.12F, r * 1.9F, 0.25F, 0.9F, beat);
		arc(glow, m, r * 1.12F, r * 1.7F, -0.25F, 0.55F, beat);

		// Shockwave flare while the hole fades out.
		if (out > 0.0F) {
			// The z argument is ignored. Centre alpha sin(out·π) is 0 at both ends of the fade and
			// full at out = 0.5, so the flare appears and vanishes without a pop.
			disk(glow, m, 0.0F, r * 6.0F * (0.3F + out), 1, 1, 1, 1.0F, Mth.sin(out * Mth.PI), 0.7F, 0.6F, 1.0F, 0.0F, 64);
		}
		pose.popPose();
		super.render(hole, yaw, partial, pose, buffers, light);
	}

	static float smooth(float t) {
		// Smoothstep for t in [0, 1]: 0 and 1 map to themselves with zero slope at both ends.
		return t * t * (3.0F - 2.0F * t);
	}

	/** Full disk in the entity's local X-Y plane, fading inner→outer. {@code z} is ignored. */
	private void disk(VertexConsumer v, Matrix4f m, float rIn, float rOut, float z, float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2, int segments) {
		// Filled annulus doubles as the disk with a zero-radius inner edge.
		ring(v, m, rIn, rOut, r1, g1, b1, a1, r2, g2, b2, a2, segments, false);
	}

	/** Flat annulus drawn in the entity's local X-Z plane (a band of wash). */
	private void flat(VertexConsumer v, Matrix4f m, float rIn, float rOut, float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2, int segments) {
		ring(v, m, rIn, rOut, r1, g1, b1, a1, r2, g2, b2, a2, segments, true);
	}

	/**
	 * Annulus with per-edge colour. {@code lying} selects the X-Z plane;
	 * {@code rIn == 0} collapses the inner edge to a fan point. Faces are
	 * emitted both ways so the ring shows from either side.
	 */
	private void ring(VertexConsumer v, Matrix4f m, float rIn, float rOut, float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2, int segments, boolean lying) {
		for (int i = 0; i < segments; i++) {
			// Each angle comes from its index, so the last segment ends at 2π and meets the first
			// without accumulated drift.
			float a0 = Mth.TWO_PI * i / segments;
			float a1r = Mth.TWO_PI * (i + 1) / segments;
			float c0 = Mth.cos(a0);
			float s0 = Mth.sin(a0);
			float c1 = Mth.cos(a1r);
			float s1 = Mth.sin(a1r);
			// Four corners: inner0, inner1, outer1, outer0 as (x, y, z).
			float[][] p = lying
					? new float[][]{{c0 * rIn, 0, s0 * rIn}, {c1 * rIn, 0, s1 * rIn}, {c1 * rOut, 0, s1 * rOut}, {c0 * rOut, 0, s0 * rOut}}
					: new float[][]{{c0 * rIn, s0 * rIn, 0}, {c1 * rIn, s1 * rIn, 0}, {c1 * rOut, s1 * rOut, 0}, {c0 * rOut, s0 * rOut, 0}};
			// With rIn of 0 both inner corners coincide, so each quad becomes a fan triangle.
			v.addVertex(m, p[0][0], p[0][1], p[0][2]).setColor(r1, g1, b1, a1);
			v.addVertex(m, p[1][0], p[1][1], p[1][2]).setColor(r1, g1, b1, a1);
			v.addVertex(m, p[2][0], p[2][1], p[2][2]).setColor(r2, g2, b2, a2);
			v.addVertex(m, p[3][0], p[3][1], p[3][2]).setColor(r2, g2, b2, a2);
			// Reverse-wound copy.
			v.addVertex(m, p[3][0], p[3][1], p[3][2]).setColor(r2, g2, b2, a2);
			v.addVertex(m, p[2][0], p[2][1], p[2][2]).setColor(r2, g2, b2, a2);
			v.addVertex(m, p[1][0], p[1][1], p[1][2]).setColor(r1, g1, b1, a1);
			v.addVertex(m, p[0][0], p[0][1], p[0][2]).setColor(r1, g1, b1, a1);
		}
	}

	/**
	 * Half-ring crescent between two radii, squashed vertically and shifted
	 * up or down by the sign of {@code side}; fades from the inner edge
	 * outwards.
	 */
	private void arc(VertexConsumer v, Matrix4f m, float rIn, float rOut, float side, float strength, float beat) {
		int segments = 48;
		float squash = 0.55F; // vertical compression: wide, not tall
		// lift is 0.45 × 0.45 × rIn, about 0.2 rIn, moving the crescent away from the centre on
		// its own side.
		float lift = Math.signum(side) * rIn * 0.45F * (1.0F - squash);
		for (int i = 0; i < segments; i++) {
			float a0 = Mth.PI * i / segments;
			float a1 = Mth.PI * (i + 1) / segments;
			float s0 = Mth.sin(a0), s1 = Mth.sin(a1);
			float xe0 = rIn, xe1 = rIn; // inner edge radius
			// Thickness follows sin, so the crescent tapers to nothing at both tips and is rOut -
			// rIn wide in the middle.
			float re0 = rIn + (rOut - rIn) * s0;
			float re1 = rIn + (rOut - rIn) * s1;
			float y0 = Math.signum(side) * Mth.sin(a0) * xe0 * squash + lift;
			float y1 = Math.signum(side) * Mth.sin(a1) * xe1 * squash + lift;
			float ry0 = Math.signum(side) * Mth.sin(a0) * re0 * squash + lift;
			float ry1 = Math.signum(side) * Mth.sin(a1) * re1 * squash + lift;
			// Hot core at the inner edge, cooling to transparent at the outer.
			v.addVertex(m, Mth.cos(a0) * xe0, y0, 0).setColor(1.0F, 0.9F, 0.7F, strength * beat * s0);
			v.addVertex(m, Mth.cos(a1) * xe1, y1, 0).setColor(1.0F, 0.9F, 0.7F, strength * beat * s1);
			v.addVertex(m, Mth.cos(a1) * re1, ry1, 0).setColor(1.0F, 0.4F, 0.08F, 0.0F);
			v.addVertex(m, Mth.cos(a0) * re0, ry0, 0).setColor(1.0F, 0.4F, 0.08F, 0.0F);
			// Reverse-wound.
			v.addVertex(m, Mth.cos(a0) * re0, ry0, 0).setColor(1.0F, 0.4F, 0.08F, 0.0F);
			v.addVertex(m, Mth.cos(a1) * re1, ry1, 0).setColor(1.0F, 0.4F, 0.08F, 0.0F);
			v.addVertex(m, Mth.cos(a1) * xe1, y1, 0).setColor(1.0F, 0.9F, 0.7F, strength * beat * s1);
			v.addVertex(m, Mth.cos(a0) * xe0, y0, 0).setColor(1.0F, 0.9F, 0.7F, strength * beat * s0);
		}
	}

	@Override
	public Identifier getTextureLocation(BlackHoleEntity hole) {
		return TextureAtlas.LOCATION_BLOCKS;
	}
}
