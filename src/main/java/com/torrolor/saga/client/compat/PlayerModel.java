/*
 * Builds and wraps a player-skin humanoid. createMesh starts from the humanoid mesh, replaces both
 * arms with arms 3 or 4 wide, and replaces the left leg. It then hangs outer-layer cubes (sleeves,
 * pants, jacket) as children of each limb or the body so they move with it. The constructor only
 * selects translucent rendering.
 */
package com.torrolor.saga.client.compat;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.LivingEntity;

/**
 * 兼容层:旧 PlayerModel -- 玩家皮肤(64×64)的人形,宽臂或细臂,外层(夹克、袖、裤)挂在各自肢体下随之摆动。
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {

    /** 臂宽已在网格里,slim 只须与所烘的层一致 */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderTypes::entityTranslucent);
    }

    public static MeshDefinition createMesh(CubeDeformation cubeDeformation, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(cubeDeformation, 0.0F);
        PartDefinition root = mesh.getRoot();
        // The outer layer inflates the given deformation by a further 0.25, so it sits just
        // outside the inner cubes.
        CubeDeformation outer = new CubeDeformation(cubeDeformation.grow() + 0.25F);
        // 细臂 3 宽,肩点低半格
        float w = slim ? 3.0F : 4.0F, y = slim ? 2.5F : 2.0F;
        // The right arm box starts at 1 − w so its edge stays at x = 1 from the shoulder pivot: a
        // wide arm spans −3..1 and a slim arm −2..1.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-w + 1, -2, -2, w, 12, 4, cubeDeformation),
                PartPose.offset(-5, y, 0));
        // The left arm mirrors the right one from −1, spanning −1..3 wide or −1..2 slim, with its
        // own skin area at 32,48.
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(32, 48).addBox(-1, -2, -2, w, 12, 4, cubeDeformation),
                PartPose.offset(5, y, 0));
        rightArm.addOrReplaceChild("right_sleeve",
                CubeListBuilder.create().texOffs(40, 32).addBox(-w + 1, -2, -2, w, 12, 4, outer), PartPose.ZERO);
        leftArm.addOrReplaceChild("left_sleeve",
                CubeListBuilder.create().texOffs(48, 48).addBox(-1, -2, -2, w, 12, 4, outer), PartPose.ZERO);
        // The left leg is replaced to read its skin from 16,48; the right leg is kept from the
        // humanoid mesh and only gains pants.
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(16, 48).addBox(-2, 0, -2, 4, 12, 4, cubeDeformation),
                PartPose.offset(2, 12, 0));
        leftLeg.addOrReplaceChild("left_pants",
                CubeListBuilder.create().texOffs(0, 48).addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
        root.getChild("right_leg").addOrReplaceChild("right_pants",
                CubeListBuilder.create().texOffs(0, 32).addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
        root.getChild("body").addOrReplaceChild("jacket",
                CubeListBuilder.create().texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        return mesh;
    }
}
