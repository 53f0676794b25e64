/*
 * Renders KricklesFolk entities with two renderers, chosen by role. Role 1 goes to a separate King
 * renderer, which has its own model, texture, 1.15 scale and pulsing glow layer. Every other role
 * uses a humanoid model and picks its texture from role and skin. Those roles sit lower and take
 * the riding pose with frozen limbs while seated, and standing role-3 folk raise their right arm.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.FolkLayers;
import com.torrolor.saga.client.compat.HumanoidMobRenderer;
import com.torrolor.saga.client.compat.HumanoidModel;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.cosmos.KricklesFolk;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class KricklesFolkRenderer extends HumanoidMobRenderer<KricklesFolk, HumanoidModel<KricklesFolk>> {
	private static final Identifier[] CITIZENS = new Identifier[5];
	private static final Identifier[] GUARDS = new Identifier[2];
	private static final Identifier QUEEN = Aoso.id("textures/entity/krickles/queen.png");
	static { for (int i = 0; i < CITIZENS.length; i++) CITIZENS[i] = Aoso.id("textures/entity/krickles/citizen_" + i + ".png"); for (int i = 0; i < GUARDS.length; i++) GUARDS[i] = Aoso.id("textures/entity/krickles/guard_" + i + ".png"); }
	private final King king;

	public KricklesFolkRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new SeatedModel(ctx.bakeLayer(FolkLayers.FOLK)), 0.5F);
		// The King renderer is built once here and reused for every role-1 render call.
		this.king = new King(ctx);
	}

	@Override
	public void render(KricklesFolk folk, float yaw, float pt, PoseStack pose, MultiBufferSource buffer, int light) {
		// Returns early so role 1 never reaches the humanoid model, its texture lookup or its
		// seated pose.
		if (folk.role() == 1) { this.king.render(folk, yaw, pt, pose, buffer, light); return; }
		super.render(folk, yaw, pt, pose, buffer, light);
	}

	@Override
	public Vec3 getRenderOffset(KricklesFolk e, float pt) {
		return e.seated() ? new Vec3(0, e.role() == 1 ? -0.72 : -0.62, 0) : super.getRenderOffset(e, pt);
	}

	@Override
	public Identifier getTextureLocation(KricklesFolk e) {
		return switch (e.role()) {
			case 2 -> QUEEN;
			// floorMod keeps negative skins in range. For example, skin -1 with 2 guard textures
			// picks index 1.
			case 3 -> GUARDS[Math.floorMod(e.skin(), GUARDS.length)];
			default -> CITIZENS[Math.floorMod(e.skin(), CITIZENS.length)];
		};
	}

	// Seated folk use the riding pose with no limb swing; standing guards
	// hold their right arm raised.
	static final class SeatedModel extends HumanoidModel<KricklesFolk> {
		SeatedModel(ModelPart root) { super(root); }

		@Override
		public void setupAnim(KricklesFolk e, float limbSwing, float limbSwing2, float ageInTicks, float yRot, float xRot) {
			// Set before super.setupAnim so the base pose already uses the riding arms and legs.
			this.riding = e.seated();
			super.setupAnim(e, e.seated() ? 0 : limbSwing, e.seated() ? 0 : limbSwing2, ageInTicks, yRot, xRot);
			// Runs after super.setupAnim so these angles replace the ones it set.
			if (e.role() == 3 && !e.seated()) { this.rightArm.xRot = -0.55F; this.rightArm.yRot = -0.1F; }
		}
	}

	// The King has his own model, texture and pulsing glow layer.
	static final class King extends MobRenderer<KricklesFolk, KingKricklesModel> {
		private static final Identifier TEX = Aoso.id("textures/entity/krickles/king_krickles.png");

		King(EntityRendererProvider.Context ctx) {
			super(ctx, new KingKricklesModel(ctx.bakeLayer(KingKricklesModel.LAYER)), 0.6F);
			// The glow strength swings between 0.70 and 1.00, with a period of about 78.5 ticks
			// (2π / 0.08).
			this.addLayer(new GlowLayer<>(this, Aoso.id("textures/entity/krickles/king_krickles_glow.png"),
				(e, ageInTicks) -> 0.85F + 0.15F * Mth.sin(ageInTicks * 0.08F)));
		}

		@Override
		protected void scale(KricklesFolk e, PoseStack pose, float pt) { pose.scale(1.15F, 1.15F, 1.15F); }

		@Override
		public Identifier getTextureLocation(KricklesFolk e) { return TEX; }
	}
}
