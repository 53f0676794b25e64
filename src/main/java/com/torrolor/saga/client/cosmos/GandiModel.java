/*
 * Builds and animates the Gandi entity's blocky model. createBodyLayer builds the mesh. Coat
 * panels and cape hang under the body part, so they follow its rotation. The hair is a three-link
 * chain under the head, so each link's rotation adds to its parents'. The constructor fetches the
 * same part names from the baked root. Every frame, setupAnim resets all poses, adds an idle layer
 * of look, breathing and sway, then reshapes the pose by Gandi's state byte: 0 and 3 are a fixed
 * spread pose, 1 is a recoil that eases out, and 2 lifts the right arm.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.cosmos.Gandi;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Gandi: a three-part hanging hair chain, a coat with front, side and back
 * panels, and a cape.
 */
public class GandiModel extends HierarchicalModel<Gandi> {
    /**
     * CosmosClient registers this location together with createBodyLayer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("gandi"), "main");

    private static final float SCALE = 2.0f;

    /**
     * The baked root; getAllParts on it drives the pose reset at the start of each frame.
     */
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart hair1;
    private final ModelPart hair2;
    private final ModelPart hair3;
    private final ModelPart armR;
    private final ModelPart armL;
    private final ModelPart legR;
    private final ModelPart legL;
    private final ModelPart coatB;
    private final ModelPart coatR;
    private final ModelPart coatL;
    private final ModelPart sideR;
    private final ModelPart sideL;
    private final ModelPart cape;

    /**
     * Every name looked up here must match one given in createBodyLayer, and ModelPart.getChild
     * throws for an unknown name. Renaming a part on one side only fails when the model is built.
     */
    public GandiModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        // Each hair link is fetched from the link above it, matching how the chain is nested in
        // the mesh.
        this.hair1 = head.getChild("hair1");
        this.hair2 = hair1.getChild("hair2");
        this.hair3 = hair2.getChild("hair3");
        this.armR = root.getChild("right_arm");
        this.armL = root.getChild("left_arm");
        this.legR = root.getChild("right_leg");
        this.legL = root.getChild("left_leg");
        // The coat parts are children of body, so the body's breathing and recoil tilt also move
        // them.
        this.coatB = body.getChild("coat_back");
        this.coatR = body.getChild("coat_r");
        this.coatL = body.getChild("coat_l");
        this.sideR = body.getChild("coat_side_r");
        this.sideL = body.getChild("coat_side_l");
        this.cape = body.getChild("cape");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits 24 units above the root and the torso box extends 24 down from it,
        // so its bottom meets the leg pivots at y 0. Each mirror() flips the UVs of the next box
        // only, and mirror(false) stops the flip from reaching later boxes.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(185, 0).addBox(-8.0F, 0.0F, -4.0F, 16.0F, 24.0F, 8.0F)   // torso
                        .texOffs(56, 44).addBox(-8.6F, -3.4F, -5.4F, 17.2F, 5.4F, 10.8F)   // collar
                        .texOffs(79, 78).addBox(-7.4F, 0.4F, -4.76F, 5.4F, 15.2F, 0.9F)    // front flap
                        .texOffs(79, 78).mirror().addBox(2.0F, 0.4F, -4.76F, 5.4F, 15.2F, 0.9F).mirror(false)
                        .texOffs(252, 0).addBox(-3.5F, 3.2F, -5.0F, 1.2F, 1.2F, 0.6F)      // buttons
                        .texOffs(252, 0).mirror().addBox(2.3F, 3.2F, -5.0F, 1.2F, 1.2F, 0.6F).mirror(false)
                        .texOffs(252, 0).addBox(-3.5F, 7.2F, -5.0F, 1.2F, 1.2F, 0.6F)
                        .texOffs(252, 0).mirror().addBox(2.3F, 7.2F, -5.0F, 1.2F, 1.2F, 0.6F).mirror(false)
                        .texOffs(252, 0).addBox(-3.5F, 11.2F, -5.0F, 1.2F, 1.2F, 0.6F)
                        .texOffs(252, 0).mirror().addBox(2.3F, 11.2F, -5.0F, 1.2F, 1.2F, 0.6F).mirror(false)
                        .texOffs(93, 61).addBox(-5.8F, 3.4F, -5.5F, 3.0F, 3.0F, 1.1F)     // pocket
                        .texOffs(0, 56).addBox(-8.6F, 17.2F, -4.6F, 17.2F, 3.2F, 9.2F)    // belt
                        .texOffs(172, 57).addBox(-2.3F, 16.4F, -5.3F, 4.6F, 4.8F, 0.9F)   // buckle
                        .texOffs(37, 78).addBox(7.8F, 16.0F, -3.6F, 3.6F, 7.2F, 7.2F)     // side pouch
                        .texOffs(249, 29).addBox(11.3F, 17.8F, -1.0F, 0.7F, 2.4F, 2.0F),  // pouch clasp
                PartPose.offsetAndRotation(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Coat panels pivot at y 20 inside the body, near the belt, and hang 20 to 22 units down.
        // Their small fixed tilts (0.06, -0.04 and ±0.05 rad) set them apart from the torso before
        // any animation.
        body.addOrReplaceChild("coat_back", CubeListBuilder.create()
                        .texOffs(112, 44).addBox(-8.6F, 0.0F, -0.7F, 17.2F, 22.0F, 1.4F),
                PartPose.offsetAndRotation(0.0F, 20.0F, 4.1F, 0.06F, 0.0F, 0.0F));
        body.addOrReplaceChild("coat_r", CubeListBuilder.create()
                        .texOffs(225, 64).addBox(-4.2F, 0.0F, -0.7F, 8.4F, 20.0F, 1.4F),
                PartPose.offsetAndRotation(-4.4F, 20.0F, -4.1F, -0.04F, 0.0F, 0.0F));
        body.addOrReplaceChild("coat_side_r", CubeListBuilder.create()
                        .texOffs(233, 0).addBox(-0.7F, 0.0F, -4.0F, 1.4F, 21.0F, 8.0F),
                PartPose.offsetAndRotation(-8.3F, 20.0F, 0.0F, 0.0F, 0.0F, 0.05F));
        body.addOrReplaceChild("coat_l", CubeListBuilder.create()
                        .texOffs(225, 64).mirror().addBox(-4.2F, 0.0F, -0.7F, 8.4F, 20.0F, 1.4F).mirror(false),
                PartPose.offsetAndRotation(4.4F, 20.0F, -4.1F, -0.04F, 0.0F, 0.0F));
        body.addOrReplaceChild("coat_side_l", CubeListBuilder.create()
                        .texOffs(233, 0).mirror().addBox(-0.7F, 0.0F, -4.0F, 1.4F, 21.0F, 8.0F).mirror(false),
                PartPose.offsetAndRotation(8.3F, 20.0F, 0.0F, 0.0F, 0.0F, -0.05F));
        // The cape pivots at the top of the back (y 0.6, z 4.7), so xRot swings its 39-unit sheet
        // from the shoulders.
        body.addOrReplaceChild("cape", CubeListBuilder.create()
                        .texOffs(64, 0).addBox(-11.0F, 0.0F, 0.0F, 22.0F, 39.0F, 0.8F)       // cape sheet
                        .texOffs(146, 80).addBox(-9.6F, -1.8F, -1.0F, 19.2F, 3.2F, 2.2F),     // shoulder bar
                PartPose.offsetAndRotation(0.0F, 0.6F, 4.7F, 0.07F, 0.0F, 0.0F));

        // The head pivot matches the body's, and the head box rises 16 units above it.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-8.0F, -16.0F, -8.0F, 16.0F, 16.0F, 16.0F)  // head box
                        .texOffs(110, 0).addBox(-8.9F, -17.4F, -8.9F, 17.8F, 5.2F, 17.8F) // hair cap
                        .texOffs(0, 32).addBox(-8.9F, -12.8F, -1.2F, 17.8F, 13.6F, 10.1F) // back hair
                        .texOffs(110, 23).addBox(-9.3F, -13.9F, -9.3F, 18.6F, 1.6F, 18.6F) // brim
                        .texOffs(56, 32).addBox(-1.4F, -15.8F, -9.9F, 2.8F, 3.8F, 1.0F)   // front ornament
                        .texOffs(132, 68).addBox(-9.5F, -12.2F, -6.6F, 1.6F, 15.2F, 5.0F)  // side locks
                        .texOffs(132, 68).mirror().addBox(7.9F, -12.2F, -6.6F, 1.6F, 15.2F, 5.0F).mirror(false),
                PartPose.offsetAndRotation(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // hair1 hangs behind the head at z 8.4. hair2 starts 13.6 down hair1, which is 14 tall,
        // and hair3 starts 12.6 down hair2, which is 13 tall. So each link hangs from its parent's
        // lower end.
        PartDefinition hair1 = head.addOrReplaceChild("hair1", CubeListBuilder.create()
                        .texOffs(53, 61).addBox(-8.4F, 0.0F, -1.4F, 16.8F, 14.0F, 2.8F), // back mane
                PartPose.offsetAndRotation(0.0F, -2.0F, 8.4F, 0.12F, 0.0F, 0.0F));
        PartDefinition hair2 = hair1.addOrReplaceChild("hair2", CubeListBuilder.create()
                        .texOffs(150, 64).addBox(-7.8F, 0.0F, -1.3F, 15.6F, 13.0F, 2.6F),
                PartPose.offsetAndRotation(0.0F, 13.6F, 0.0F, 0.06F, 0.0F, 0.0F));
        hair2.addOrReplaceChild("hair3", CubeListBuilder.create()
                        .texOffs(150, 44).addBox(-7.0F, 0.0F, -1.2F, 14.0F, 10.0F, 2.4F), // hair end
                PartPose.offsetAndRotation(0.0F, 12.6F, 0.0F, 0.05F, 0.0F, 0.0F));

        // Arms pivot at x ±10 and y -20, four units below the top of the sleeve box, which spans y
        // -4 to 20.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(185, 32).addBox(-6.0F, -4.0F, -4.0F, 8.0F, 24.0F, 8.0F)  // sleeve
                        .texOffs(93, 68).addBox(-6.8F, -5.3F, -4.8F, 9.6F, 3.0F, 9.6F)    // shoulder pad
                        .texOffs(59, 78).addBox(-6.9F, -2.4F, -4.8F, 0.0F, 3.4F, 9.6F)    // sleeve trim
                        .texOffs(187, 64).addBox(-6.7F, 13.0F, -4.7F, 9.4F, 4.4F, 9.4F),  // cuff
                PartPose.offsetAndRotation(-10.0F, -20.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(217, 32).addBox(-4.0F, 0.0F, -4.0F, 8.0F, 24.0F, 8.0F)   // trouser leg
                        .texOffs(0, 69).addBox(-4.6F, 12.6F, -4.6F, 9.2F, 3.0F, 9.2F)     // trouser band
                        .texOffs(150, 57).addBox(-4.2F, 21.4F, -5.2F, 8.4F, 2.6F, 2.2F),  // shoe tip
                PartPose.offsetAndRotation(-3.9F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The left limbs reuse the right limbs' texture offsets with mirrored UVs. Arm box x
        // ranges are flipped, for example -6..2 on the right and -2..6 on the left.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(185, 32).mirror().addBox(-2.0F, -4.0F, -4.0F, 8.0F, 24.0F, 8.0F).mirror(false)
                        .texOffs(93, 68).mirror().addBox(-2.8F, -5.3F, -4.8F, 9.6F, 3.0F, 9.6F).mirror(false)
                        .texOffs(59, 78).mirror().addBox(6.9F, -2.4F, -4.8F, 0.0F, 3.4F, 9.6F).mirror(false)
                        .texOffs(187, 64).mirror().addBox(-2.7F, 13.0F, -4.7F, 9.4F, 4.4F, 9.4F).mirror(false),
                PartPose.offsetAndRotation(10.0F, -20.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(217, 32).mirror().addBox(-4.0F, 0.0F, -4.0F, 8.0F, 24.0F, 8.0F).mirror(false)
                        .texOffs(0, 69).mirror().addBox(-4.6F, 12.6F, -4.6F, 9.2F, 3.0F, 9.2F).mirror(false)
                        .texOffs(150, 57).mirror().addBox(-4.2F, 21.4F, -5.2F, 8.4F, 2.6F, 2.2F).mirror(false),
                PartPose.offsetAndRotation(3.9F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The texture is 256 by 512, and every texOffs above must fit inside it.
        return LayerDefinition.create(mesh, 256, 512);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    /** Orb flight progress, clamped to 0..1. */
    public static float orbFlight(float state) { return Mth.clamp(state / 20.400002f, 0f, 1f); }

    @Override
    public void setupAnim(Gandi gandi, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Everything below adds to rotations with +=, so without this reset the offsets would pile
        // up from frame to frame.
        this.root.getAllParts().forEach(ModelPart::resetPose);

        // Subtracting tickCount leaves only the fraction of the current tick, which is passed to
        // stateTime.
        float age = ageInTicks - gandi.tickCount;
        byte act = gandi.state();
        float t = gandi.stateTime(age);

        // Idle: head follows the look, breathing and slow arm sway.
        this.head.yRot = netHeadYaw * (Mth.PI / 180);
        this.head.xRot = headPitch * (Mth.PI / 180);
        // Breathing sways by ±0.015 rad, with a period of 2π/0.08, about 78.5 ticks.
        this.body.xRot += Mth.sin(ageInTicks * 0.08f) * 0.015f; // breathing
        // The arms splay outward by 0.07 rad, ±0.03. The left arm is one radian out of phase, so
        // the two do not move in lockstep.
        this.armR.zRot += 0.07f + Mth.sin(ageInTicks * 0.07f) * 0.03f;
        this.armL.zRot -= 0.07f + Mth.sin(ageInTicks * 0.07f + 1.0f) * 0.03f;
        this.armR.xRot += Mth.sin(ageInTicks * 0.05f) * 0.04f;
        this.armL.xRot -= Mth.sin(ageInTicks * 0.05f) * 0.04f;

        // Hair and coats sway; the cape also lifts with movement.
        float sway = Mth.sin(ageInTicks * 0.09f);
        // hair1 inherits the head's pitch, so subtracting 0.8 of it keeps the mane hanging. For
        // example, a head pitch of 0.5 rad adds -0.4 here.
        this.hair1.xRot += 0.05f + sway * 0.04f - this.head.xRot * 0.8f;
        // hair2 and hair3 lag by 0.7 and 1.4 rad with slightly larger amplitudes, so a wave runs
        // down the chain.
        this.hair2.xRot += Mth.sin(ageInTicks * 0.09f - 0.7f) * 0.05f;
        this.hair3.xRot += Mth.sin(ageInTicks * 0.09f - 1.4f) * 0.06f;
        this.hair1.zRot += Mth.sin(ageInTicks * 0.05f) * 0.03f;
        this.coatB.xRot += Mth.sin(ageInTicks * 0.11f) * 0.02f;
        // The cape lifts 0.25 rad per unit of limbSwingAmount, and the max keeps a negative amount
        // from pulling it in.
        this.cape.xRot += 0.04f + Mth.sin(ageInTicks * 0.07f + 0.5f) * 0.035f
                + Math.max(0.0f, limbSwingAmount) * 0.25f;
        this.cape.zRot += Mth.sin(ageInTicks * 0.05f) * 0.015f;

        // Here rotations are assigned rather than added, which overrides the idle sway on these
        // parts. Head yaw, breathing and hair1's zRot stay in effect. A frequency of 1.3 gives a
        // flutter of about 4.8 ticks, and only the head pitch tells state 0 (0.35) from state 3
        // (-0.35).
        if (act == 0 || act == 3) {
            // Fixed pose with limbs spread and hair and coats fluttering fast.
            float shift = Mth.sin(ageInTicks * 1.3f);
            this.armR.xRot = 0.55f;
            this.armL.xRot = 0.55f;
            this.armR.zRot = 0.45f;
            this.armL.zRot = -0.45f;
            this.legR.xRot = 0.12f;
            this.legL.xRot = 0.32f;
            this.hair1.xRot = 1.9f + shift * 0.08f;
            this.hair2.xRot = 0.25f + shift * 0.1f;
            this.hair3.xRot = 0.2f - shift * 0.1f;
            this.coatB.xRot = 0.9f + shift * 0.15f;
            this.cape.xRot = 1.15f + shift * 0.18f;
            this.coatR.xRot = 0.5f - shift * 0.1f;
            this.coatL.xRot = 0.5f + shift * 0.1f;
            this.sideR.zRot = 0.3f;
            this.sideL.zRot = -0.3f;
            this.head.xRot = act == 0 ? 0.35f : -0.35f;
        } else if (act == 1 && t < 16) {
            // Recoil that eases back out over the first 16 ticks of the state.
            float heave = t / 16f;
            float ease = 1 - heave;
            float flail = ease * ease * (3 - 2 * ease);
            this.body.xRot += 0.55f * flail;
            this.head.xRot -= 0.35f * flail;
            // In model space y grows downward, so body, head and arms drop together by up to 6
            // units while the legs stay in place.
            this.body.y += 6 * flail;
            this.head.y += 6 * flail;
            this.armR.y += 6 * flail;
            this.armL.y += 6 * flail;
            this.armR.xRot -= 0.9f * flail;
            this.armL.xRot += 0.5f * flail;
            this.armL.zRot -= 0.5f * flail;
            this.legR.xRot -= 1.2f * flail;
            this.legL.xRot += 0.9f * flail;
            this.coatB.xRot += 0.4f * flail;
            this.cape.xRot += 0.5f * flail;
            this.hair1.xRot += 0.5f * flail;
        } else if (act == 2) {
            // The right arm lifts forward over 8 ticks.
            float lift = Mth.clamp(t / 8.0f, 0.0f, 1.0f);
            this.armR.xRot = Mth.lerp(lift, this.armR.xRot, -1.35f);
            this.armR.yRot = -0.15f * lift;
            this.armR.zRot = Mth.lerp(lift, this.armR.zRot, 0.05f);
        }
    }
}
