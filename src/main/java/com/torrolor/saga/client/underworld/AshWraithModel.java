/*
 * Builds the Ash Wraith's part tree and poses it every frame. createBodyLayer defines the body
 * with a head, a robe ending in tatters, and two arms with forearms. The constructor looks up
 * those same parts by name. setupAnim first resets every part, then layers three poses in a fixed
 * order: an idle sway and walk lean, an attack swing, and a shriek pose. The shriek pose is
 * written last, so it overrides the arm angles the attack set.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.underworld.life.AshWraith;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** The Ash Wraith: a robed body with a head and jointed arms. */
public class AshWraithModel extends HierarchicalModel<AshWraith> {

	public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("ash_wraith"), "main");

	private final ModelPart root;
	private final ModelPart body;
	private final ModelPart robe;
	private final ModelPart tatters;
	private final ModelPart head;
	private final ModelPart rightArm;
	private final ModelPart leftArm;
	private final ModelPart rightFore;
	private final ModelPart leftFore;

	/**
	 * The child names looked up here must match the names added in createBodyLayer, or the lookup
	 * fails when the layer is baked.
	 */
	public AshWraithModel(ModelPart root) {
		this.root = root;
		this.body = root.getChild("body");
		this.robe = body.getChild("robe");
		this.tatters = robe.getChild("tatters");
		this.head = body.getChild("head");
		this.rightArm = body.getChild("right_arm");
		this.leftArm = body.getChild("left_arm");
		this.rightFore = rightArm.getChild("right_forearm");
		this.leftFore = leftArm.getChild("left_forearm");
	}

	/**
	 * Child offsets are relative to the parent's pivot. The robe sits at y 8, the bottom of the
	 * 8-tall body box. The tatters sit at y 6, the bottom of the 6-tall robe. Each forearm sits at
	 * y 6.5, where the upper-arm box that spans -1.5 to 6.5 ends.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		PartDefinition body = root.addOrReplaceChild("body",
				CubeListBuilder.create().texOffs(32, 12).addBox(-4F, 0F, -2.5F, 8F, 8F, 5F),
				PartPose.offsetAndRotation(0F, 0F, 0F, 0F, 0F, 0F));

		PartDefinition robe = body.addOrReplaceChild("robe",
				CubeListBuilder.create().texOffs(32, 0).addBox(-4.5F, 0F, -3F, 9F, 6F, 6F),
				PartPose.offsetAndRotation(0F, 8F, 0F, 0F, 0F, 0F));
		robe.addOrReplaceChild("tatters",
				CubeListBuilder.create().texOffs(0, 17).addBox(-4F, 0F, -2.5F, 8F, 7F, 5F),
				PartPose.offsetAndRotation(0F, 6F, 0F, 0F, 0F, 0F));

		body.addOrReplaceChild("head",
				CubeListBuilder.create()
						.texOffs(0, 0).addBox(-4F, -8.5F, -4.5F, 8F, 9F, 8F)
						.texOffs(26, 25).addBox(-3F, -7F, -3.5F, 6F, 6F, 6F),
				PartPose.offsetAndRotation(0F, 0F, -0.5F, 0F, 0F, 0F));

		PartDefinition rightArm = body.addOrReplaceChild("right_arm",
				CubeListBuilder.create().texOffs(0, 29).addBox(-2F, -1.5F, -2F, 4F, 8F, 4F),
				PartPose.offsetAndRotation(-5F, 1.5F, 0F, 0F, 0F, 0F));
		// The second box has zero depth, so it is a flat 3 by 5 card hanging below the forearm.
		rightArm.addOrReplaceChild("right_forearm",
				CubeListBuilder.create().texOffs(50, 25).addBox(-1F, 0F, -1F, 2F, 7F, 2F)
						.texOffs(58, 12).addBox(-1.5F, 7F, 0F, 3F, 5F, 0F),
				PartPose.offsetAndRotation(0F, 6.5F, 0F, 0F, 0F, 0F));

		// mirror() flips the UVs of the boxes added after it, so the left limbs reuse the right
		// limbs' texture region. mirror(false) stops the flip for any boxes added later.
		PartDefinition leftArm = body.addOrReplaceChild("left_arm",
				CubeListBuilder.create().texOffs(0, 29).mirror().addBox(-2F, -1.5F, -2F, 4F, 8F, 4F).mirror(false),
				PartPose.offsetAndRotation(5F, 1.5F, 0F, 0F, 0F, 0F));
		leftArm.addOrReplaceChild("left_forearm",
				CubeListBuilder.create().texOffs(50, 25).mirror().addBox(-1F, 0F, -1F, 2F, 7F, 2F).mirror(false)
						.texOffs(58, 12).mirror().addBox(-1.5F, 7F, 0F, 3F, 5F, 0F).mirror(false),
				PartPose.offsetAndRotation(0F, 6.5F, 0F, 0F, 0F, 0F));

		// 64 and 64 are the texture width and height that the texOffs values index into.
		return LayerDefinition.create(mesh, 64, 64);
	}

	@Override
	public ModelPart root() {
		return root;
	}

	@Override
	public void setupAnim(AshWraith wraith, float walkAnimationPos, float walkAnimationSpeed, float ageInTicks, float netHeadYaw, float headPitch) {
		// The reset clears angles left from the previous frame. Arm yRot, for example, is only set
		// while attacking and would otherwise stay turned after the strike ends.
		root.getAllParts().forEach(ModelPart::resetPose);

		// ageInTicks carries the in-between-ticks fraction on top of tickCount, and clamping keeps
		// it between 0 and 1 before it is passed to strike.
		float partialTick = Mth.clamp(ageInTicks - wraith.tickCount, 0F, 1F);
		// Walk speed is doubled and capped at 1, so a walk speed of 0.3 gives 0.6 and anything
		// from 0.5 up gives full lean.
		float speed = Math.min(1F, walkAnimationSpeed * 2F);
		float attack = wraith.strike(partialTick);
		float cast = wraith.shrieking() ? 1F : 0F;

		float yaw = netHeadYaw * Mth.DEG_TO_RAD;
		float pitch = headPitch * Mth.DEG_TO_RAD;
		// The per-entity seed shifts the phase of every idle sine, so neighbouring wraiths do not
		// sway in step.
		float t = ageInTicks + Anim.seed(wraith) * 13F;

		// The body leans forward more while walking and rocks back 0.25 radians while shrieking.
		body.xRot = 0.12F + 0.3F * speed - 0.25F * cast;

		robe.xRot = 0.1F * speed + Mth.sin(t * 0.09F) * 0.06F;
		tatters.xRot = 0.2F * speed + Mth.sin(t * 0.13F + 1F) * 0.12F;
		tatters.zRot = Mth.sin(t * 0.07F) * 0.08F;

		head.yRot = yaw;
		head.xRot = pitch - 0.1F - 0.55F * cast;

		float sway = Mth.sin(t * 0.08F) * 0.12F;
		float swayL = Mth.sin(t * 0.08F + 2F) * 0.12F;
		rightArm.xRot = -0.25F - 0.4F * speed + sway;
		leftArm.xRot = -0.25F - 0.4F * speed + swayL;
		rightArm.zRot = 0.08F;
		leftArm.zRot = -0.08F;
		rightFore.xRot = -0.35F + Mth.sin(t * 0.21F) * 0.06F;
		leftFore.xRot = -0.35F + Mth.sin(t * 0.23F + 1F) * 0.06F;

		// The first 40% of attack raises the arms, with thrust going from 0 to 1. The remaining
		// 60% brings them back down while slash arcs through a half sine. At attack 0.2, thrust is
		// 0.5 and slash is 0. At attack 0.7, thrust is 1 - 0.3/0.6 = 0.5 and slash is sin(π/2) =
		// 1, the deepest chop.
		if (attack > 0F) {
			float thrust = attack < 0.4F ? attack / 0.4F : 1F - (attack - 0.4F) / 0.6F;
			float slash = attack < 0.4F ? 0F : Mth.sin((attack - 0.4F) / 0.6F * Mth.PI);
			rightArm.xRot = Mth.lerp(thrust, rightArm.xRot, -2.3F) + 0.9F * slash;
			leftArm.xRot = Mth.lerp(thrust, leftArm.xRot, -2.1F) + 0.9F * slash;
			rightArm.yRot = 0.25F * thrust;
			leftArm.yRot = -0.25F * thrust;
			rightFore.xRot = -0.1F - 0.5F * slash;
			leftFore.xRot = -0.1F - 0.5F * slash;
			body.xRot += 0.25F * thrust;
		}

		// This runs after the attack block and overwrites the arm xRot and zRot and the forearm
		// angles, so a shriek replaces the swing. Only the attack's arm yRot and body lean carry
		// through.
		if (cast > 0F) {
			float rise = Mth.sin(ageInTicks * 1.9F) * 0.06F;
			rightArm.xRot = -0.6F + rise;
			leftArm.xRot = -0.6F - rise;
			rightArm.zRot = 1.6F;
			leftArm.zRot = -1.6F;
			rightFore.xRot = -0.6F;
			leftFore.xRot = -0.6F;
		}
	}
}
