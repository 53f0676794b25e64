/*
 * Builds and animates the King Krickles entity model: `createBodyLayer` declares the part tree and
 * 256×128 texture layout, and the constructor looks the same parts up by name. Every frame
 * `setupAnim` resets all parts to their declared pose, then applies breathing, head tracking,
 * either a seated or a walking pose, a sceptre counter-rotation and, while the entity is speaking,
 * a left-arm gesture. The `+=` adjustments rely on that reset, because each frame must start from
 * the declared pose.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.cosmos.KricklesFolk;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/* King Krickles: body with robe, two-part cape, crowned and bearded head,
   arms, and a sceptre held in the right hand. */
public class KingKricklesModel extends HierarchicalModel<KricklesFolk> {
	/**
	 * Key under which `createBodyLayer`'s definition is registered and later baked into the
	 * `ModelPart` passed to the constructor.
	 */
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("king_krickles"), "main");

	/**
	 * Cached parts that the animation moves; beard2 and left_hand are not cached, so they keep
	 * their declared pose relative to their parents.
	 */
	private final ModelPart root, body, robe, cape, cape2, head, beard, rightArm, leftArm, rightHand, sceptre,
			rightLeg, leftLeg;

	/**
	 * Each `getChild` name and its parent must match what `createBodyLayer` declares: the legs
	 * hang off root, and everything else hangs under body.
	 */
	public KingKricklesModel(ModelPart root) {
		this.root = root;
		this.body = root.getChild("body");
		this.robe = body.getChild("robe");
		this.cape = body.getChild("cape");
		this.cape2 = cape.getChild("cape2");
		this.head = body.getChild("head");
		this.beard = head.getChild("beard");
		this.rightArm = body.getChild("right_arm");
		this.leftArm = body.getChild("left_arm");
		this.rightHand = rightArm.getChild("right_hand");
		this.sceptre = rightHand.getChild("sceptre");
		this.rightLeg = root.getChild("right_leg");
		this.leftLeg = root.getChild("left_leg");
	}

	/**
	 * The `texOffs` values index into a 256×128 texture, so a sheet of any other size would map
	 * these boxes to the wrong pixels.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		// The legs are children of root rather than body, so the body's breathing bob, walking
		// bounce and seated lean never move them.
		root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(161, 13).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f), PartPose.offsetAndRotation(-2.0f, 12.0f, 0.0f, 0.0f, 0.0f, 0.0f));
		root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(161, 13).mirror().addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f).mirror(false), PartPose.offsetAndRotation(2.0f, 12.0f, 0.0f, 0.0f, 0.0f, 0.0f));

		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(33, 0).addBox(-4.5f, 0.0f, -2.6f, 9.0f, 12.0f, 5.2f)          // torso
				.texOffs(80, 20).addBox(-4.0f, 6.0f, -3.2f, 8.0f, 5.0f, 1.0f)
				.texOffs(225, 13).addBox(-4.8f, 10.0f, -2.9f, 9.6f, 1.6f, 5.8f)
				.texOffs(88, 16).addBox(-1.1f, 9.7f, -3.25f, 2.2f, 2.2f, 0.5f)
				.texOffs(94, 0).addBox(-6.2f, -1.6f, -3.7f, 12.4f, 3.2f, 7.4f)
				.texOffs(214, 21).addBox(-3.5f, 1.4f, -3.0f, 7.0f, 4.6f, 0.4f)
				.texOffs(249, 21).addBox(-1.3f, 5.0f, -3.45f, 2.6f, 2.6f, 0.55f),
				PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f));

		// The robe's pivot sits 11 units down the body, at the waist; `setupAnim` hides it while
		// seated and sways it while walking.
		body.addOrReplaceChild("robe", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-5.0f, 0.0f, -3.2f, 10.0f, 13.0f, 6.4f)
				.texOffs(94, 11).addBox(-5.35f, 11.8f, -3.55f, 10.7f, 1.3f, 7.1f),   // hem
				PartPose.offsetAndRotation(0.0f, 11.0f, 0.0f, 0.0f, 0.0f, 0.0f));

		/* The cape hangs down the back from the shoulders. */
		PartPose capePose = PartPose.offsetAndRotation(0.0f, 0.0f, 2.7f, 0.06f, 0.0f, 0.0f);
		// The cape is offset 2.7 units behind the body's pivot and tilted 0.06 rad; `setupAnim`
		// adds to that tilt, so the base angle stays in every pose.
		PartDefinition capeDef = body.addOrReplaceChild("cape", CubeListBuilder.create()
				.texOffs(199, 0).addBox(-6.0f, -0.5f, 0.0f, 12.0f, 13.0f, 1.0f),
				capePose);
		// Pivoting 12.5 units down, at the cape's lower edge, lets the lower cape bend on its own;
		// seated, it is set outright to 1.35 rad.
		capeDef.addOrReplaceChild("cape2", CubeListBuilder.create()
				.texOffs(225, 0).addBox(-6.5f, 0.0f, 0.0f, 13.0f, 11.3f, 1.0f)
				.texOffs(98, 20).addBox(-6.8f, 10.4f, -0.25f, 13.6f, 1.3f, 1.5f),
				PartPose.offsetAndRotation(0.0f, 12.5f, 0.0f, 0.04f, 0.0f, 0.0f));

		PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(62, 0).addBox(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f)         // face
				.texOffs(170, 0).addBox(-4.4f, -8.4f, -1.0f, 8.8f, 7.6f, 5.4f)
				.texOffs(134, 0).addBox(-4.5f, -10.2f, -4.5f, 9.0f, 2.2f, 9.0f)        // crown band
				.texOffs(130, 12).addBox(-3.8f, -12.2f, -3.8f, 7.6f, 2.0f, 7.6f)
				/* Eight points around the crown. */
				.texOffs(58, 18).addBox(-4.0f, -12.0f, -5.0f, 1.0f, 1.9f, 1.0f)
				.texOffs(58, 18).addBox(-0.5f, -12.0f, -5.1f, 1.0f, 1.9f, 1.0f)
				.texOffs(58, 18).addBox(3.0f, -12.0f, -5.0f, 1.0f, 1.9f, 1.0f)
				.texOffs(58, 18).addBox(-5.0f, -12.0f, -0.5f, 1.0f, 1.9f, 1.0f)
				.texOffs(58, 18).addBox(4.0f, -12.0f, -0.5f, 1.0f, 1.9f, 1.0f)
				.texOffs(58, 18).addBox(-4.0f, -12.0f, 4.0f, 1.0f, 1.9f, 1.0f)
				.texOffs(58, 18).addBox(3.0f, -12.0f, 4.0f, 1.0f, 1.9f, 1.0f)
				.texOffs(58, 18).addBox(-0.5f, -12.0f, 4.1f, 1.0f, 1.9f, 1.0f)
				.texOffs(129, 22).addBox(-4.3f, -13.6f, -0.45f, 8.6f, 0.9f, 0.9f)
				.texOffs(195, 14).addBox(-0.45f, -13.6f, -4.3f, 0.9f, 0.9f, 8.6f)
				.texOffs(80, 16).addBox(-1.0f, -15.6f, -1.0f, 2.0f, 2.0f, 2.0f)
				.texOffs(253, 0).addBox(-0.3f, -17.2f, -0.3f, 0.6f, 1.7f, 0.6f)
				.texOffs(148, 22).addBox(-1.15f, -10.9f, -5.05f, 2.3f, 2.3f, 0.7f)
				.texOffs(113, 23).addBox(-3.0f, -3.3f, -4.6f, 6.0f, 1.2f, 0.6f)
				.texOffs(98, 23).addBox(-3.4f, -5.6f, -4.35f, 6.8f, 0.8f, 0.45f),
				PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f));

		/* The beard hangs from the jaw in two segments. */
		PartDefinition beardDef = head.addOrReplaceChild("beard", CubeListBuilder.create()
				.texOffs(62, 16).addBox(-3.6f, 0.0f, -0.6f, 7.2f, 7.5f, 1.6f),
				PartPose.offsetAndRotation(0.0f, -2.6f, -4.1f, 0.12f, 0.0f, 0.0f));
		// The second beard segment pivots 7.2 units below the first and carries the first beard's
		// sway with it.
		beardDef.addOrReplaceChild("beard2", CubeListBuilder.create()
				.texOffs(20, 20).addBox(-2.4f, 0.0f, -0.5f, 4.8f, 4.5f, 1.2f),
				PartPose.offsetAndRotation(0.0f, 7.2f, 0.1f, 0.05f, 0.0f, 0.0f));

		// The chain right arm → right hand → sceptre makes the sceptre follow every arm and hand
		// rotation, which `setupAnim` then cancels for pitch.
		PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
				.texOffs(177, 13).addBox(-2.6f, -2.0f, -2.4f, 4.0f, 9.0f, 4.8f)         // sceptre arm
				.texOffs(0, 20).addBox(-2.9f, 6.6f, -2.7f, 4.6f, 2.4f, 5.4f)           // cuff
				.texOffs(33, 18).addBox(-3.0f, -2.6f, -2.8f, 4.8f, 1.6f, 5.6f),       // pauldron
				PartPose.offsetAndRotation(-5.6f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f));
		PartDefinition rightHand = rightArm.addOrReplaceChild("right_hand", CubeListBuilder.create()
				.texOffs(229, 21).addBox(-1.5f, 0.0f, -1.5f, 3.0f, 3.0f, 3.0f),
				PartPose.offsetAndRotation(-0.6f, 9.0f, 0.0f, 0.0f, 0.0f, 0.0f));

		body.addOrReplaceChild("left_arm", CubeListBuilder.create()
				.texOffs(177, 13).mirror().addBox(-1.4f, -2.0f, -2.4f, 4.0f, 9.0f, 4.8f).mirror(false)
				.texOffs(0, 20).mirror().addBox(-1.7f, 6.6f, -2.7f, 4.6f, 2.4f, 5.4f).mirror(false)
				.texOffs(33, 18).mirror().addBox(-1.8f, -2.6f, -2.8f, 4.8f, 1.6f, 5.6f).mirror(false),
				PartPose.offsetAndRotation(5.6f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f))
				.addOrReplaceChild("left_hand", CubeListBuilder.create()
						.texOffs(229, 21).mirror().addBox(-1.5f, 0.0f, -1.5f, 3.0f, 3.0f, 3.0f).mirror(false),
						PartPose.offsetAndRotation(0.6f, 9.0f, 0.0f, 0.0f, 0.0f, 0.0f));

		/* The sceptre sits in the right hand. */
		rightHand.addOrReplaceChild("sceptre", CubeListBuilder.create()
				/* The rod. */
				.texOffs(54, 18).addBox(-0.5f, -11.0f, -0.5f, 1.0f, 16.0f, 1.0f)
				.texOffs(241, 21).addBox(-1.0f, -12.0f, -1.0f, 2.0f, 1.2f, 2.0f)      // collar
				/* The stone at the top and its four side bars. */
				.texOffs(214, 14).addBox(-1.25f, -14.3f, -1.25f, 2.5f, 2.5f, 2.5f)
				.texOffs(253, 3).addBox(-1.45f, -14.6f, -0.2f, 0.4f, 2.8f, 0.4f)
				.texOffs(253, 3).addBox(1.05f, -14.6f, -0.2f, 0.4f, 2.8f, 0.4f)
				.texOffs(253, 3).addBox(-0.2f, -14.6f, -1.45f, 0.4f, 2.8f, 0.4f)
				.texOffs(253, 3).addBox(-0.2f, -14.6f, 1.05f, 0.4f, 2.8f, 0.4f)
				.texOffs(58, 21).addBox(-0.5f, -15.8f, -0.5f, 1.0f, 1.5f, 1.0f)
				/* The butt end of the rod. */
				.texOffs(154, 22).addBox(-0.75f, 5.0f, -0.75f, 1.5f, 1.0f, 1.5f),
				PartPose.offsetAndRotation(0.0f, 1.5f, -0.3f, 0.0f, 0.0f, 0.0f));

		// 256 and 128 are the texture width and height that every `texOffs` above is measured
		// against.
		return LayerDefinition.create(mesh, 256, 128);
	}

	@Override
	public ModelPart root() {
		return this.root;
	}

	@Override
	public void setupAnim(KricklesFolk entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Resetting first means that, for example, the beard starts from its declared 0.12 rad
		// each frame instead of piling up increments.
		this.root.getAllParts().forEach(ModelPart::resetPose);
		this.robe.visible = !entity.seated();
		// Clamped to 0..1 and handed to `speaking`; when `ageInTicks` is `tickCount` plus a
		// partial tick, this is that fraction.
		float fade = Mth.clamp(ageInTicks - entity.tickCount, 0.0f, 1.0f);
		// A slow sine with a period of about 126 ticks (2π / 0.05) drives the head nod, body bob
		// and idle left arm together.
		float breath = Mth.sin(ageInTicks * 0.05f);

		// Degrees are converted to radians and damped: a 45° yaw gives about 0.63 rad instead of
		// 0.79.
		this.head.yRot = netHeadYaw * (float) (Math.PI / 180) * 0.8f;
		this.head.xRot = headPitch * (float) (Math.PI / 180) * 0.6f + breath * 0.02f;
		this.body.y += breath * 0.25f;
		// Half of the head pitch is undone so the beard keeps hanging roughly downward, plus its
		// own small 0.07-speed wobble.
		this.beard.xRot += -this.head.xRot * 0.5f + Mth.sin(ageInTicks * 0.07f) * 0.03f;

		// Standing pitches that the seated branch overwrites; the sceptre compensation sums them,
		// so standing gives it -(-0.35 + 0 + 0) = 0.35 rad.
		this.rightArm.xRot = -0.35f;
		this.rightArm.zRot = 0.08f;
		this.rightHand.xRot = 0.0f;
		this.leftArm.zRot = -0.08f;
		this.leftArm.xRot = breath * 0.05f;

		// Seated, the sceptre compensation becomes -(-0.55 + 0 + -0.04) = 0.59 rad, because the
		// body lean also counts.
		if (entity.seated()) {
			this.rightLeg.xRot = -1.45f;
			this.leftLeg.xRot = -1.45f;
			this.rightLeg.yRot = 0.12f;
			this.leftLeg.yRot = -0.12f;
			this.rightArm.xRot = -0.55f;
			this.rightArm.zRot = 0.22f;
			this.leftArm.xRot = -0.75f;
			this.leftArm.zRot = -0.25f;
			this.cape.xRot = 0.02f;
			// This assigns rather than adds, so the lower cape's declared 0.04 is replaced by a
			// sharp fold where it meets the seat.
			this.cape2.xRot = 1.35f;
			this.body.xRot = -0.04f;
		} else {
			// Walk strength saturates: a `limbSwingAmount` of 0.4 gives 0.6, and anything from
			// about 0.67 up gives 1.
			float walk = Math.min(1.0f, limbSwingAmount * 1.5f);
			float stride = limbSwing * 0.55f;
			this.rightLeg.xRot = Mth.cos(stride) * 0.6f * walk;
			// The negated cosine puts the legs in opposite phase, up to 0.6 rad each at full walk.
			this.leftLeg.xRot = -Mth.cos(stride) * 0.6f * walk;
			this.robe.xRot = Math.abs(Mth.cos(stride)) * 0.08f * walk;
			this.leftArm.xRot += Mth.cos(stride) * 0.45f * walk;
			this.cape.xRot += 0.12f * walk + Mth.sin(ageInTicks * 0.06f) * 0.03f;
			this.cape2.xRot += 0.05f * walk;
			// The absolute sine bounces the body twice per stride cycle, up to 0.6 units at full
			// walk.
			this.body.y += Math.abs(Mth.sin(stride)) * 0.6f * walk;
		}

		/* Cancel the parents' pitch so the sceptre stays upright. */
		this.sceptre.xRot = -(this.rightArm.xRot + this.rightHand.xRot + this.body.xRot);

		// The gesture runs after the sceptre compensation and touches only the left arm and head,
		// so the sceptre stays upright while speaking.
		float rage = entity.speaking(fade);
		if (rage > 0.0f) {
			/* Gesture with the left arm while speaking. */
			this.leftArm.xRot += -1.0f * rage;
			// At a rage of 1 the left arm pitches 1 rad and swings 0.35 rad outward on top of its
			// current pose.
			this.leftArm.zRot += -0.35f * rage;
			this.head.xRot -= 0.06f * rage;
		}
	}
}
