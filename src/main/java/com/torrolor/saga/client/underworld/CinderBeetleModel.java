/*
 * Builds and animates the Cinder Beetle: a body with a two-tier shell, a head, and three splayed
 * legs on each side. setupAnim resets the pose, then adds a tripod leg gait and a body bob driven
 * by walk position. It also turns the head toward its target and adds a nodding motion while
 * grazing.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.underworld.life.CinderBeetle;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** The Cinder Beetle: a low shelled body, a head and three legs a side. */
public class CinderBeetleModel extends HierarchicalModel<CinderBeetle> {

	public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("cinder_beetle"), "main");

	private final ModelPart root;
	private final ModelPart body;
	private final ModelPart head;
	private final ModelPart shell;
	private final ModelPart[] right = new ModelPart[3];
	private final ModelPart[] left = new ModelPart[3];

	public CinderBeetleModel(ModelPart root) {
		this.root = root;
		this.body = root.getChild("body");
		this.head = body.getChild("head");
		this.shell = body.getChild("shell");
		// Leg names carry an index from 0 to 2, matching the names added in createBodyLayer.
		for (int i = 0; i < 3; i++) {
			right[i] = body.getChild("right_leg" + i);
			left[i] = body.getChild("left_leg" + i);
		}
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		PartDefinition body = root.addOrReplaceChild("body",
				CubeListBuilder.create().texOffs(32, 0).addBox(-3F, -1.5F, -3.5F, 6F, 3F, 8F),
				PartPose.offsetAndRotation(0F, 20F, 0F, 0F, 0F, 0F));

		body.addOrReplaceChild("shell",
				CubeListBuilder.create()
						.texOffs(0, 0).addBox(-3.5F, -3F, 0F, 7F, 3F, 9F)
						.texOffs(32, 11).addBox(-2.5F, -4F, 1F, 5F, 1F, 7F),
				PartPose.offsetAndRotation(0F, -1.5F, -3.5F, 0F, 0F, 0F));

		body.addOrReplaceChild("head",
				CubeListBuilder.create()
						.texOffs(0, 12).addBox(-2F, -1.5F, -3F, 4F, 3F, 3F)
						.texOffs(56, 11).addBox(-0.5F, -4F, -4F, 1F, 3F, 2F)
						.texOffs(14, 12).addBox(-2F, 0.5F, -4.5F, 4F, 1F, 2F),
				PartPose.offsetAndRotation(0F, -0.5F, -3.5F, 0F, 0F, 0F));

		// The legs sit at z of -2, 0.5 and 3. The front pair turns 0.5 radians forward, the back
		// pair turns 0.5 back, and the middle pair points straight out. The ±0.7 zRot tilts every
		// leg downward.
		for (int i = 0; i < 3; i++) {
			float z = -2F + i * 2.5F;
			body.addOrReplaceChild("right_leg" + i,
					CubeListBuilder.create().texOffs(14, 15).addBox(-5F, -0.5F, -0.5F, 5F, 1F, 1F),
					PartPose.offsetAndRotation(-2.8F, 0.5F, z, 0F, i == 0 ? 0.5F : (i == 2 ? -0.5F : 0F), -0.7F));
			body.addOrReplaceChild("left_leg" + i,
					CubeListBuilder.create().texOffs(14, 15).mirror().addBox(0F, -0.5F, -0.5F, 5F, 1F, 1F).mirror(false),
					PartPose.offsetAndRotation(2.8F, 0.5F, z, 0F, i == 0 ? -0.5F : (i == 2 ? 0.5F : 0F), 0.7F));
		}

		return LayerDefinition.create(mesh, 64, 32);
	}

	@Override
	public ModelPart root() {
		return root;
	}

	@Override
	public void setupAnim(CinderBeetle entity, float walkAnimationPos, float walkAnimationSpeed, float ageInTicks, float netHeadYaw, float headPitch) {
		// Leg angles are added with += on top of the reset pose, which keeps the splay and tilt
		// set in createBodyLayer.
		root.getAllParts().forEach(ModelPart::resetPose);
		float amount = Math.min(1F, walkAnimationSpeed * 1.5F);
		float swing = walkAnimationPos * 1.6F;

		for (int i = 0; i < 3; i++) {
			// Legs 0 and 2 share a phase and leg 1 is half a cycle behind. Right legs lift while a
			// is above zero and left legs lift while a is below zero. As a result, right 0, right
			// 2 and left 1 lift together, then right 1, left 0 and left 2: two alternating
			// tripods. The double negations on the left side leave the yaw in the same direction
			// as the right.
			float a = Mth.sin(swing + (i % 2 == 0 ? 0F : Mth.PI)) * amount;
			right[i].yRot += a * 0.45F;
			right[i].zRot += Math.max(0F, a) * -0.3F;
			left[i].yRot -= -a * 0.45F;
			left[i].zRot -= Math.max(0F, -a) * -0.3F;
		}
		// Negative y raises the body. The absolute sine gives two bobs per stride, peaking at 0.3
		// when amount is 1 and swing is π/2.
		body.y += Mth.abs(Mth.sin(swing)) * -0.3F * amount; // the shelled trot

		head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.4F;
		// Head turn and pitch are damped to 40% and 30% of the look angles. Grazing adds a forward
		// tilt of 0.45 radians that nods by ±0.12.
		head.xRot = headPitch * Mth.DEG_TO_RAD * 0.3F + (entity.grazing() ? 0.45F + Mth.sin(ageInTicks * 0.8F) * 0.12F : 0F);
		shell.xRot = Mth.sin(ageInTicks * 0.05F) * 0.02F;
	}
}
