/*
 * Builds and animates a stocky mechanical biped for any Mob type. createBodyLayer defines the part
 * tree, and the constructor fetches the parts it animates by the same child names. setupAnim
 * resets every part to rest each frame, then adds head look, a stiff walk, a turning gear and a
 * hammer blow. Head, gear and arms hang from body, so they share its bob and lean. The legs hang
 * from root and do not.
 */
package com.torrolor.saga.client.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.steam.Automaton;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * 发条机械:锅炉躯干、背上烟囱(烟从其顶冒出,约 1.95 格高、身后 0.22 格)与齿轮、
 * 带护目缝的方头、活塞锤拳的右臂、短粗的腿。自动机与黄铜商人共用。
 */
public class AutomatonModel<T extends Mob> extends HierarchicalModel<T> {

    /**
     * The root given to the constructor must be baked from createBodyLayer under this key, so that
     * the child names it looks up exist.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("automaton"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    /**
     * Spun about z by ageInTicks × 0.15 rad each frame, so it makes a full turn about every 42
     * ticks.
     */
    private final ModelPart gear;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    /**
     * Chimney and fist are never fetched, so they move only with body and the right arm.
     */
    public AutomatonModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.gear = body.getChild("gear");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 16).addBox(-5, 0, -3.5F, 10, 12, 7),
                PartPose.offset(0, 2, 0));
        body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5F, -7, -3.5F, 7, 7, 7)
                        .texOffs(28, 0).addBox(-2.5F, -4.5F, -4, 5, 1, 1),
                PartPose.ZERO);
        // 烟囱顶在地面上约 31 像素、身后 3.5 像素
        body.addOrReplaceChild("chimney",
                CubeListBuilder.create().texOffs(34, 16).addBox(-1.5F, -11, -1.5F, 3, 11, 3),
                PartPose.offset(0, 3, 5));
        // Body's box ends at z 3.5, which is the gear's origin, so the gear sits flush on the back
        // face.
        body.addOrReplaceChild("gear",
                CubeListBuilder.create().texOffs(46, 16).addBox(-3, -3, 0, 6, 6, 1),
                PartPose.offset(0, 7, 3.5F));
        PartDefinition rightArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(0, 35).addBox(-3, -1.5F, -1.5F, 3, 11, 3),
                PartPose.offset(-5, 1.5F, 0));
        // The arm box runs from y -1.5 to 9.5 and the fist's origin is at 9.5, so the fist follows
        // every right-arm rotation, including the strike.
        rightArm.addOrReplaceChild("fist",
                CubeListBuilder.create().texOffs(12, 35).addBox(-2.5F, 0, -2.5F, 5, 4, 5),
                PartPose.offset(-1.5F, 9.5F, 0));
        body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(0, 35).mirror().addBox(0, -1.5F, -1.5F, 3, 11, 3),
                PartPose.offset(5, 1.5F, 0));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(32, 35).addBox(-2, 0, -2, 4, 10, 4),
                PartPose.offset(-2.5F, 14, 0));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(32, 35).mirror().addBox(-2, 0, -2, 4, 10, 4),
                PartPose.offset(2.5F, 14, 0));

        // The texOffs values above are laid out on this 64 by 64 sheet.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(T mob, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Every frame starts from the rest pose; without this, the += and -= steps below would
        // pile up from frame to frame.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // The part of ageInTicks past the whole tick count, passed to the automaton's own swing
        // getter.
        float pt = ageInTicks - mob.tickCount;

        this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        this.head.xRot = headPitch * Mth.DEG_TO_RAD;

        // 僵直的步子：腿摆幅小，躯干随步点上下顿
        float step = Mth.cos(limbSwing * 0.6662F);
        // Legs swing in opposite phase, up to 0.9 rad at limbSwingAmount 1.
        this.rightLeg.xRot = step * 0.9F * limbSwingAmount;
        this.leftLeg.xRot = -step * 0.9F * limbSwingAmount;
        // |step| peaks twice per stride, so the body dips twice: at amount 1 and step ±1 it sits
        // one unit lower, and at step 0 it is back at rest.
        this.body.y += Math.abs(step) * limbSwingAmount;
        // Each arm takes the sign of the opposite leg at 0.5 strength: the left arm swings with
        // the right leg.
        this.leftArm.xRot = step * 0.5F * limbSwingAmount;
        this.rightArm.xRot = -step * 0.5F * limbSwingAmount;

        // 背上齿轮一直转
        this.gear.zRot = ageInTicks * 0.15F;

        // 锤击：自动机按自己的挥击计数，其余按渲染器给的 attackTime；从高举落回原处
        float strike = mob instanceof Automaton a ? a.attackAnim(pt) : this.attackTime;
        // Strike 0 leaves the walk pose as it is.
        if (strike > 0.0F) {
            // Lifts the hammer arm by 2.4 rad at strike 1, scaling down linearly as strike drops.
            this.rightArm.xRot -= 2.4F * strike;
            // The lean is zero at both ends of the blow and greatest mid-swing: at strike 0.5 it
            // is 0.2 × 0.5 × 1 = 0.1 rad.
            this.body.xRot += 0.2F * (1.0F - strike) * Mth.sin(strike * Mth.PI);
        }
    }
}
