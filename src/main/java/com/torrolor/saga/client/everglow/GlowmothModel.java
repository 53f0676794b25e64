/*
 * Builds and animates the glowmoth model. createBodyLayer hangs an abdomen, a head and four flat
 * wing planes from a single body part, and the constructor looks them up by those names. setupAnim
 * resets every part, then derives a time value offset per entity and drives the wing flap, body
 * bob, body tilt, abdomen sway and head turn from it.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.everglow.Glowmoth;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * A moth with a body, head and abdomen, two fore wings and two hind wings
 * that flap continuously while the body bobs and tilts.
 */
public class GlowmothModel extends HierarchicalModel<Glowmoth> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("glowmoth"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart abdomen;
    private final ModelPart head;
    private final ModelPart rightWing;
    private final ModelPart leftWing;
    private final ModelPart rightHind;
    private final ModelPart leftHind;

    public GlowmothModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.abdomen = body.getChild("abdomen");
        this.head = body.getChild("head");
        this.rightWing = body.getChild("right_wing");
        this.leftWing = body.getChild("left_wing");
        this.rightHind = body.getChild("right_hindwing");
        this.leftHind = body.getChild("left_hindwing");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Body 3 wide / 3 tall / 4 deep.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(50, 7).addBox(-1.5F, -1.5F, -2.0F, 3.0F, 3.0F, 4.0F),
                PartPose.offset(0, 19.0F, 0));
        // The -0.25 pitch angles the abdomen, which extends backward from the body's rear face at
        // z 2.
        body.addOrReplaceChild("abdomen",
                CubeListBuilder.create().texOffs(35, 7).addBox(-1.2F, -1.2F, 0.0F, 2.4F, 2.4F, 5.0F),
                PartPose.offsetAndRotation(0, 0, 2.0F, -0.25F, 0, 0));
        body.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(14, 8).addBox(-1.25F, -1.2F, -2.2F, 2.5F, 2.4F, 2.2F)
                        .texOffs(0, 8).addBox(-3.5F, -5.2F, -2.0F, 7.0F, 4.0F, 0.0F),
                PartPose.offset(0, -0.2F, -2.0F));
        // The wing boxes have zero height, so each wing is a flat sheet hinged at the body's side
        // edge.
        body.addOrReplaceChild("right_wing",
                CubeListBuilder.create().texOffs(0, 0).addBox(-10.0F, 0.0F, -4.5F, 10.0F, 0.0F, 7.5F),
                PartPose.offset(-1.4F, -1.2F, -0.6F));
        body.addOrReplaceChild("right_hindwing",
                CubeListBuilder.create().texOffs(35, 0).addBox(-8.0F, 0.0F, 0.0F, 8.0F, 0.0F, 6.5F),
                PartPose.offset(-1.2F, -1.0F, 1.0F));
        body.addOrReplaceChild("left_wing",
                CubeListBuilder.create().texOffs(0, 0).mirror().addBox(0.0F, 0.0F, -4.5F, 10.0F, 0.0F, 7.5F).mirror(false),
                PartPose.offset(1.4F, -1.2F, -0.6F));
        body.addOrReplaceChild("left_hindwing",
                CubeListBuilder.create().texOffs(35, 0).mirror().addBox(0.0F, 0.0F, 0.0F, 8.0F, 0.0F, 6.5F).mirror(false),
                PartPose.offset(1.2F, -1.0F, 1.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(Glowmoth entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The body bob and abdomen sway below use +=, so without this reset they would add up
        // across frames.
        root.getAllParts().forEach(ModelPart::resetPose);

        // Adding the entity seed shifts each moth's cycles, so nearby moths do not flap in sync.
        double time = ageInTicks + Anim.seed(entity) * 0.37;
        // Flap amplitude swells and fades on a slow cycle; the hind wings
        // trail the fore wings slightly.
        float flap = (float) Math.sin(time * 1.5);
        // duck runs from 0 to 1 on a slow cycle; amp is 0.9 at duck 0 and 0.35 + 0.55 × 0.4 = 0.57
        // at duck 1.
        float duck = 0.5F + 0.5F * (float) Math.sin(time * 0.07);
        float amp = 0.35F + 0.55F * (1.0F - duck * 0.6F);
        rightWing.zRot = 0.25F + flap * amp;
        // Left takes the negated angle of the right, so both fore wings move up and down together.
        leftWing.zRot = -0.25F - flap * amp;
        // Hind wing amplitude runs from 0.8 down to 0.5 over the same cycle, and its flap lags the
        // fore wings by 0.5 radians.
        float hamp = 0.3F + 0.5F * (1.0F - duck * 0.6F);
        float hflap = (float) Math.sin(time * 1.5 - 0.5);
        rightHind.zRot = 0.2F + hflap * hamp;
        leftHind.zRot = -0.2F - hflap * hamp;

        // Slight stroke-synced bob and a slow body tilt.
        body.y += -(float) Math.cos(time * 1.5) * 0.6F;
        body.xRot = -0.08F + 0.05F * (float) Math.sin(time * 0.2);
        abdomen.xRot += 0.08F * (float) Math.sin(time * 0.25);
        // netHeadYaw comes in degrees; it is turned into radians, and the head follows 40% of it.
        head.yRot = (netHeadYaw * Mth.DEG_TO_RAD) * 0.4F;
        head.xRot = 0.05F * (float) Math.sin(time * 0.6);
    }
}
