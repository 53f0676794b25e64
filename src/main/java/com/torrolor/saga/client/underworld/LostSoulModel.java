/*
 * Builds and animates a legless hooded ghost whose robe narrows into a trailing tail. setupAnim
 * resets the pose, then drives every angle from two inputs. One is a per-entity phase made from
 * ageInTicks and the entity id; the other is a drift factor made from limbSwingAmount. The wisp
 * hangs from the hem, which hangs from the body, so each part's tilt stacks on the tilt of the
 * part above it.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.underworld.life.LostSoul;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * 亡魂：兜帽下的头、长袍上身、垂袖双臂（右手提灯），袍摆无腿、收成一缕随风摆动的魂尾。
 * 漂浮由渲染器负责。
 */
public class LostSoulModel extends HierarchicalModel<LostSoul> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("lost_soul"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart hem;
    private final ModelPart wisp;

    /**
     * The lantern is not fetched; it moves only with the right arm.
     */
    public LostSoulModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.hem = body.getChild("hem");
        this.wisp = hem.getChild("wisp");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 16).addBox(-4, 0, -2.5F, 8, 10, 5),
                PartPose.offset(0, 2, 0));
        // The outer box is inflated by 0.25 and sits half a unit lower than the inner 7-unit head,
        // forming the hood over it.
        body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5F, -7, -3.5F, 7, 7, 7)
                        .texOffs(28, 0).addBox(-4, -7.5F, -4, 8, 8, 8, new CubeDeformation(0.25F)),
                PartPose.ZERO);
        PartDefinition rightArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(26, 16).addBox(-2, -1, -1.5F, 3, 11, 3),
                PartPose.offset(-5, 1, 0));
        // 提在右手的魂灯
        rightArm.addOrReplaceChild("lantern",
                CubeListBuilder.create().texOffs(40, 16).addBox(-1.5F, 0, -1.5F, 3, 4, 3),
                PartPose.offset(-0.5F, 10.5F, 0));
        body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(26, 16).mirror().addBox(-1, -1, -1.5F, 3, 11, 3),
                PartPose.offset(5, 1, 0));
        // 袍摆一节比一节窄，末端是魂尾
        PartDefinition hem = body.addOrReplaceChild("hem",
                CubeListBuilder.create().texOffs(0, 31).addBox(-3.5F, 0, -2, 7, 6, 4),
                PartPose.offset(0, 10, 0));
        hem.addOrReplaceChild("wisp",
                CubeListBuilder.create()
                        .texOffs(22, 31).addBox(-2.5F, 0, -1.5F, 5, 5, 3)
                        .texOffs(38, 31).addBox(-1.5F, 5, -1, 3, 4, 2),
                PartPose.offset(0, 6, 0));

        // The texOffs values above are laid out on this 64 by 48 sheet.
        return LayerDefinition.create(mesh, 64, 48);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(LostSoul e, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Without this reset, the assignments below would start from the previous frame's pose.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // Adding the entity id shifts each soul's phase, so souls side by side do not sway in
        // step; the sway advances 0.1 rad per tick.
        float phase = ageInTicks * 0.1F + e.getId();

        this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        this.head.xRot = headPitch * Mth.DEG_TO_RAD;

        // 移动时前倾，袍摆与魂尾被拖在身后
        float drift = Math.min(limbSwingAmount, 1.0F);
        // drift caps limbSwingAmount at 1, so fast movement cannot tip the body past 0.25 rad.
        this.body.xRot = 0.25F * drift;
        // At rest the hem tilts 0.15 ± 0.08 rad; at full drift it tilts 0.5 ± 0.08 rad.
        this.hem.xRot = 0.15F + 0.35F * drift + Mth.sin(phase) * 0.08F;
        // Wisp's angle adds to hem's, so at full drift the tail leans about 0.5 + 0.5 = 1.0 rad
        // from the body. The 0.8 lag makes its sway trail the hem's.
        this.wisp.xRot = 0.2F + 0.3F * drift + Mth.sin(phase - 0.8F) * 0.15F;
        // Side-to-side sway of the tail at 0.7 of the phase rate, so it drifts in and out of step
        // with the forward sway.
        this.wisp.zRot = Mth.cos(phase * 0.7F) * 0.1F;

        // 双袖垂着轻摆，提灯的手更稳
        this.rightArm.xRot = -0.2F + Mth.sin(phase * 0.8F) * 0.04F;
        // The free sleeve sways twice as wide as the lantern arm (0.08 against 0.04) and one
        // radian out of phase with it.
        this.leftArm.xRot = Mth.sin(phase * 0.8F + 1.0F) * 0.08F;
        this.leftArm.zRot = -0.05F;
    }
}
