/*
 * Defines the cogbird's geometry and its pose for each frame. createBodyLayer builds a body part
 * with head, tail, two wings and two feet as its children. SteamClient registers that builder
 * under LAYER, and the constructor takes the baked root and finds the parts again by the same
 * names. setupAnim resets every part, then poses the bird as perched or flying, chosen by
 * bird.perched().
 */
package com.torrolor.saga.client.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.steam.Cogbird;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** Small clockwork songbird: perches, fans its wings and flaps in flight. */
public class CogbirdModel extends HierarchicalModel<Cogbird> {
    /**
     * SteamClient.layers registers createBodyLayer under this key, and CogbirdRenderer bakes it,
     * so both must use this same constant.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("cogbird"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart tail;
    private final ModelPart rightWing;
    private final ModelPart leftWing;
    private final ModelPart rightFoot;
    private final ModelPart leftFoot;

    /**
     * The child names here must match those passed to addOrReplaceChild in createBodyLayer; all
     * six parts hang from body, so moving body carries them along.
     */
    public CogbirdModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.tail = body.getChild("tail");
        this.rightWing = body.getChild("right_wing");
        this.leftWing = body.getChild("left_wing");
        this.rightFoot = body.getChild("right_foot");
        this.leftFoot = body.getChild("left_foot");
    }

    /** Builds the cogbird's layer definition. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The body sits at y 20, low in model space; its second, thinner box is placed just ahead
        // of the body's front face.
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.5F, -1.5F, -2.5F, 3.0F, 3.0F, 5.0F)
                        .texOffs(22, 4).addBox(-1.0F, -0.5F, -2.9F, 2.0F, 2.0F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 20.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The third box has zero width, which makes it a flat vertical plane standing on top of
        // the head.
        body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(52, 0).addBox(-1.25F, -2.5F, -1.75F, 2.5F, 2.5F, 2.5F)
                        .texOffs(31, 4).addBox(-0.5F, -1.5F, -2.75F, 1.0F, 1.0F, 1.0F)
                        .texOffs(16, 4).addBox(0.0F, -4.0F, -1.0F, 0.0F, 2.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, -1.5F, -2.2F, 0.0F, 0.0F, 0.0F));

        // The tail is a flat 4 by 4 plane with zero height, tilted by -0.3 rad around X in its
        // rest pose.
        body.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(36, 0).addBox(-2.0F, 0.0F, 0.0F, 4.0F, 0.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, -1.0F, 2.5F, -0.3F, 0.0F, 0.0F));

        // Each wing is a flat 6 by 4 plane hinged at the body's side; the right one extends toward
        // negative X.
        body.addOrReplaceChild("right_wing", CubeListBuilder.create()
                        .texOffs(16, 0).addBox(-6.0F, 0.0F, 0.0F, 6.0F, 0.0F, 4.0F),
                PartPose.offsetAndRotation(-1.5F, -1.3F, -1.5F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("right_foot", CubeListBuilder.create()
                        .texOffs(27, 4).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 1.5F, 1.0F),
                PartPose.offsetAndRotation(-0.8F, 1.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The left wing reuses texture region 16,0 mirrored and extends toward positive X, so both
        // wings share one patch of texture.
        body.addOrReplaceChild("left_wing", CubeListBuilder.create()
                        .texOffs(16, 0).mirror().addBox(0.0F, 0.0F, 0.0F, 6.0F, 0.0F, 4.0F).mirror(false),
                PartPose.offsetAndRotation(1.5F, -1.3F, -1.5F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("left_foot", CubeListBuilder.create()
                        .texOffs(27, 4).mirror().addBox(-0.5F, 0.0F, -0.5F, 1.0F, 1.5F, 1.0F).mirror(false),
                PartPose.offsetAndRotation(0.8F, 1.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Every texOffs region above must fit inside this 64 by 32 texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Returns the root model part. */
    @Override
    public ModelPart root() {
        return root;
    }

    /** Updates the model pose for an entity. */
    @Override
    public void setupAnim(Cogbird bird, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part to the pose from createBodyLayer, because the steps below add to
        // tail.xRot, head.xRot and body.y; without the reset these offsets would pile up from
        // frame to frame.
        this.root().getAllParts().forEach(ModelPart::resetPose);

        // The head follows look yaw and pitch, given in degrees and turned into radians; the
        // perched branch adds its bob on top of this pitch.
        this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        this.head.xRot = headPitch * Mth.DEG_TO_RAD;

        // The feet keep their rest pose when perched and are only swung back in flight.
        if (bird.perched()) {
            // Opposite signs fold both wings down against the body, about 77 degrees each.
            rightWing.zRot = 1.35F;
            leftWing.zRot = -1.35F;
            rightWing.yRot = 0.15F;
            leftWing.yRot = -0.15F;
            tail.xRot -= 0.20F;
            // Clamping the sine at zero makes the head bob on only half of each cycle. The period
            // is 2π/0.35, about 18 ticks, with at most 0.25 rad of extra pitch.
            head.xRot += Math.max(0.0F, Mth.sin(ageInTicks * 0.35F)) * 0.25F;
            body.xRot = -0.15F;
        } else {
            // The flap period is 2π/1.9, about 3.3 ticks. Negating it for the left wing makes both
            // wings beat as mirror images.
            float flap = Mth.sin(ageInTicks * 1.9F);
            rightWing.zRot = flap * 0.95F;
            leftWing.zRot = -flap * 0.95F;
            // Cosine runs a quarter cycle out of step with the flap sine, so the body rises and
            // sinks by up to 0.4 units between wing strokes.
            body.y += Mth.cos(ageInTicks * 1.9F) * 0.4F;
            body.xRot = 0.15F;
            // The tail sways by ±0.1 rad around a 0.15 rad lift, on a slower period of about 12.6
            // ticks.
            tail.xRot += 0.15F + Mth.sin(ageInTicks * 0.5F) * 0.1F;
            // Both feet are swung 0.9 rad to tuck them while flying.
            rightFoot.xRot = 0.9F;
            leftFoot.xRot = 0.9F;
        }
    }
}
