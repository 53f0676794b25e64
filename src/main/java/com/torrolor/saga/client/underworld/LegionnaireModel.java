/*
 * Builds and animates a skeletal soldier carrying a spear and a shield. Its pose is blended from
 * three entity values read at the partial tick: thrust, guard and collapse. setupAnim resets all
 * parts, then applies look, walk, the resting spear angle, thrust, guard and collapse in that
 * order. Each step adds to the angles left by the one before. Collapse also scales look and walk
 * down through stand, so a fully fallen skeleton neither turns its head nor steps.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.underworld.life.Legionnaire;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * 骷髅军士：盔顶有冠的头骨、肋骨胸腔、细骨四肢；右手持矛，左手持盾。
 * 举盾按 {@link Legionnaire#guard}，刺矛按 {@link Legionnaire#thrust}，倒下按 {@link Legionnaire#collapse} 散开骨架。
 */
public class LegionnaireModel extends HierarchicalModel<Legionnaire> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("legionnaire"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    /**
     * Crest, spear and shield are not fetched; they ride on head, right arm and left arm.
     */
    public LegionnaireModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // 胸腔与脊柱，骨盆在下；腿另挂在根上，倒下时与上身分开散。
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(16, 16).addBox(-4, 0, -2, 8, 7, 4)
                        .texOffs(40, 16).addBox(-1, 7, -1, 2, 4, 2)
                        .texOffs(16, 28).addBox(-3.5F, 10.5F, -1.5F, 7, 2, 3),
                PartPose.offset(0, 0, 0));
        // The second box is half a unit wider on each side and wraps the top of the skull from y
        // -9 to -5.
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8)
                        .texOffs(32, 0).addBox(-4.5F, -9, -4.5F, 9, 4, 9),
                PartPose.offset(0, 0, 0));
        // 盔冠：一道纵向的薄片
        head.addOrReplaceChild("crest",
                CubeListBuilder.create().texOffs(98, 40).addBox(-0.5F, -4, -5, 1, 4, 10),
                PartPose.offset(0, -8.5F, 0));

        PartDefinition rightArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 22).addBox(-1, -2, -1, 2, 12, 2),
                PartPose.offset(-5, 2, 0));
        // 矛横在手中，矛尖朝前
        rightArm.addOrReplaceChild("spear",
                CubeListBuilder.create()
                        .texOffs(70, 0).addBox(-0.5F, -0.5F, -16, 1, 1, 26)
                        .texOffs(70, 28).addBox(-1, -1, -20, 2, 2, 4),
                PartPose.offset(0, 9, 0));
        PartDefinition leftArm = body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(40, 22).mirror().addBox(-1, -2, -1, 2, 12, 2),
                PartPose.offset(5, 2, 0));
        // 圆盾竖在前臂外侧
        leftArm.addOrReplaceChild("shield",
                CubeListBuilder.create().texOffs(70, 40).addBox(0, -6, -6, 1, 12, 12),
                PartPose.offset(1.2F, 6, 0));

        // Legs hang from root at y 12, so the torso's thrust twist never turns them.
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-1, 0, -1, 2, 12, 2),
                PartPose.offset(-2, 12, 0));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-1, 0, -1, 2, 12, 2),
                PartPose.offset(2, 12, 0));

        // The sheet is 128 wide because the spear, crest and shield offsets start past x 64.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(Legionnaire e, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Resetting first keeps the -= and += steps below from building up across frames.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // The part of ageInTicks past the whole tick count, handed to the entity's collapse,
        // thrust and guard getters.
        float pt = ageInTicks - e.tickCount;
        float fall = e.collapse(pt);
        // At fall 0.25, look and walk run at three quarters strength; at fall 1 both are zero.
        float stand = 1.0F - fall;

        // 倒下时不再看人
        this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD * stand;
        this.head.xRot = headPitch * Mth.DEG_TO_RAD * stand;

        // 行走：双腿相反摆动，持盾臂随之轻摆
        float walk = Mth.cos(limbSwing * 0.6662F) * 1.2F * limbSwingAmount * stand;
        // Standing, at limbSwingAmount 1, the legs swing up to ±1.2 rad.
        this.rightLeg.xRot = walk;
        this.leftLeg.xRot = -walk;
        // The shield arm moves with the right leg at 0.4 strength; the spear arm does not swing
        // with the stride.
        this.leftArm.xRot = walk * 0.4F;

        // 持矛的常态：前臂前伸
        this.rightArm.xRot = -0.35F;
        // 刺：先收后出，中段最远
        float thrust = e.thrust(pt);
        if (thrust > 0.0F) {
            float out = Mth.sin(thrust * Mth.PI);
            // At thrust 0.5, out is 1: the arm pitches from -0.35 to -1.45 rad and moves 3 units
            // toward -z, where the spear tip points. At thrust 0 or 1 it is back at rest.
            this.rightArm.xRot -= 1.1F * out;
            this.rightArm.z -= 3.0F * out;
            // The torso twists with the blow, carrying head and both arms with it.
            this.body.yRot -= 0.3F * out;
        }

        // 举盾：盾臂抬到胸前
        float guard = e.guard(pt);
        // Guard 0 adds nothing. Because walk × 0.4 was set first, a raised shield still sways with
        // the stride; standing still at guard 1 the arm sits at -1.25 rad pitch and -0.5 rad yaw.
        this.leftArm.xRot -= 1.25F * guard;
        this.leftArm.yRot -= 0.5F * guard;

        // 散架：头歪、臂与腿向外摊开
        if (fall > 0.0F) {
            // Look was already scaled to zero by stand, so at fall 1 the head ends at 0.6 rad
            // pitch and 0.4 rad roll. A thrust still running stays applied on top of the splayed
            // arms.
            this.head.xRot += 0.6F * fall;
            this.head.zRot += 0.4F * fall;
            this.rightArm.zRot += 1.2F * fall;
            this.leftArm.zRot -= 1.2F * fall;
            this.rightLeg.zRot += 0.5F * fall;
            this.leftLeg.zRot -= 0.5F * fall;
        }
    }
}
