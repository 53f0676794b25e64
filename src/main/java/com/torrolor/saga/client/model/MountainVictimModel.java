/*
 * Builds and animates the mesh for a figure tied to a stake. The stake, with its fork and roots,
 * is a separate root child that is never animated. The torso carries the head, arms, legs and the
 * band around the legs. Each frame setupAnim resets the pose and then adds a sway, a head nod and
 * twitch, and a bob. The twitch and bob are scaled by whether the entity reports being drained.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.MountainVictim;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * A figure bound to a stake: the stake has a fork at the top and roots at its
 * base, and the body (torso, head, arms, legs and bands) leans slightly
 * forward against it.
 */
public class MountainVictimModel extends HierarchicalModel<MountainVictim> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("mountain_victim"), "main");

    private final ModelPart root;
    private final ModelPart torso;  // everything but the stake
    private final ModelPart head;

    /**
     * Only torso and head are animated; the stake and its children keep the pose from
     * createBodyLayer.
     */
    public MountainVictimModel(ModelPart root) {
        this.root = root;
        this.torso = root.getChild("torso");
        this.head = this.torso.getChild("head");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // stake, tilted back slightly
        PartDefinition stick = root.addOrReplaceChild("stake",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.5F, -31, -1.5F, 3, 31, 3),
                PartPose.offsetAndRotation(0, 24, 1.6F, 0.04F, 0, 0));
        // two prongs forming the fork at the top
        stick.addOrReplaceChild("fork_0",
                CubeListBuilder.create().texOffs(124, 0).addBox(-0.5F, -7, -0.5F, 1, 7, 1),
                PartPose.offsetAndRotation(0, -30, 0, 0.1F, 0, -0.55F));
        // The two prongs differ only in zRot (-0.55 and 0.5), so they splay to opposite sides.
        // Both are placed at -30, one unit below the top of the 31-high stake.
        stick.addOrReplaceChild("fork_1",
                CubeListBuilder.create().texOffs(124, 0).addBox(-0.5F, -7, -0.5F, 1, 7, 1),
                PartPose.offsetAndRotation(0, -30, 0, 0.1F, 0, 0.5F));
        // four roots spread around the base
        stick.addOrReplaceChild("base_0",
                CubeListBuilder.create().texOffs(12, 14).addBox(-1, -6, -1, 2, 6, 2),
                PartPose.offsetAndRotation(0.4673F, -0.8F, -1.1053F, -1.3F, -0.4F, 0));
        // The roots step by a quarter turn in yRot (-0.4, -1.9708, ...), with offsets 1.2 units
        // from the stake's axis.
        stick.addOrReplaceChild("base_1",
                CubeListBuilder.create().texOffs(12, 14).addBox(-1, -6, -1, 2, 6, 2),
                PartPose.offsetAndRotation(1.1053F, -0.8F, 0.4673F, -1.3F, -1.9708F, 0));
        stick.addOrReplaceChild("base_2",
                CubeListBuilder.create().texOffs(12, 14).addBox(-1, -6, -1, 2, 6, 2),
                PartPose.offsetAndRotation(-0.4673F, -0.8F, 1.1053F, -1.3F, -3.5416F, 0));
        stick.addOrReplaceChild("base_3",
                CubeListBuilder.create().texOffs(12, 14).addBox(-1, -6, -1, 2, 6, 2),
                PartPose.offsetAndRotation(-1.1053F, -0.8F, -0.4673F, -1.3F, -5.1124F, 0));

        // The body box spans y -11 to 0 in torso space. The bands are 9.2 wide against a body
        // width of 8, so they stand 0.6 proud on each side.
        PartDefinition torso = root.addOrReplaceChild("torso",
                CubeListBuilder.create()
                        // body with three bands around it
                        .texOffs(40, 0).addBox(-4, -11, -2, 8, 11, 4)
                        .texOffs(64, 10).addBox(-4.6F, -9.6F, -2.6F, 9.2F, 1.5F, 5.2F)
                        .texOffs(64, 10).addBox(-4.6F, -5.2F, -2.6F, 9.2F, 1.5F, 5.2F)
                        .texOffs(64, 10).addBox(-4.6F, -1.0F, -2.6F, 9.2F, 1.5F, 5.2F),
                // leaning forward a few degrees
                PartPose.offsetAndRotation(0, 8.5F, -1.4F, 0.06F, 0, 0));
        // Placed at -11, the top of the body box, so the head rests on the torso.
        torso.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(12, 0).addBox(-3.5F, -7, -3.5F, 7, 7, 7)
                        // band around the head
                        .texOffs(64, 0).addBox(-3.9F, -4.6F, -3.9F, 7.8F, 1.4F, 7.8F),
                // head hangs forward and tilts to one side
                PartPose.offsetAndRotation(0, -11, 0, 0.6F, 0, 0.12F));
        // The arm pivots at -10 near the shoulder and the box runs from 0 to 11, so the arm hangs
        // down from the pivot.
        torso.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(112, 0).addBox(-1.5F, 0, -1.5F, 3, 11, 3),
                PartPose.offsetAndRotation(-4.6F, -10, 0.6F, 0.4F, 0, 0.10F));
        torso.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(96, 0).addBox(-2, 0, -2, 4, 11.5F, 4),
                PartPose.offsetAndRotation(-2, 0, 0, -0.04F, 0, -0.03F));
        // mirror() flips the texture for the left limbs, and mirror(false) turns it off again for
        // any box added later.
        torso.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(112, 0).mirror()
                        .addBox(-1.5F, 0, -1.5F, 3, 11, 3).mirror(false),
                PartPose.offsetAndRotation(4.6F, -10, 0.6F, 0.4F, 0, -0.10F));
        torso.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(96, 0).mirror()
                        .addBox(-2, 0, -2, 4, 11.5F, 4).mirror(false),
                PartPose.offsetAndRotation(2, 0, 0, -0.04F, 0, 0.03F));
        // band binding the legs below the torso
        torso.addOrReplaceChild("legband",
                CubeListBuilder.create().texOffs(64, 10)
                        .addBox(-4.6F, 4.5F, -2.6F, 9.2F, 1.5F, 5.2F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(MountainVictim victim, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Reset is needed because every change below is added to the pose. The bob adds |sin|, so
        // torso.y only moves one way from rest, by 0 to 0.4 × alive, peaking about every 12.6
        // ticks (π / 0.25).
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // drained victims twitch and bob more strongly
        float alive = victim.isDrained() ? 1.0f : 0.3f;

        // slow sway of the whole body
        this.torso.zRot += Mth.sin(age * 0.03F + victim.getId()) * 0.03F;
        // occasional head twitch plus a slow nod
        float twitch = Mth.sin(age * 0.9F + victim.getId());
        // sin exceeds 0.97 only within 0.49 rad of each 2π cycle. At 0.9 rad per tick, that gives
        // about 0.54 ticks of twitch every 7 ticks. The nod has no per-entity phase, so all
        // figures nod in step.
        this.head.xRot += (twitch > 0.97F ? 0.08F * alive : 0.0f)
                + Mth.sin(age * 0.05F) * 0.03F;
        // slight bobbing
        this.torso.y += Mth.abs(Mth.sin(age * 0.25F)) * 0.4F * alive;
    }
}
