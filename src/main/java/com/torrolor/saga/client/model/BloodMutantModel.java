/*
 * Builds the blood mutant's layered mesh and poses it every frame. The body hangs from the root
 * and carries the head, jaw and both arms; the legs hang from the root directly. setupAnim resets
 * every part, then adds on top in this order: walking gait, head tracking and twitching, the
 * attack swing, the 17 channel values from the clip chosen by the entity's state, and finally the
 * rise pose.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.BloodMutant;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * 血魔族模型。
 * 部件：根(双腿) · body · head · jaw · left_arm(+爪) · right_arm · blade。
 * 17 通道骨骼动画。
 */
public class BloodMutantModel extends HierarchicalModel<BloodMutant> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("blood_mutant"), "main");

    /**
     * Parts are looked up once in the constructor, so each frame can change their pose directly
     * without searching by name.
     */
    private final ModelPart root, body, head, jaw, leftArm, rightArm, blade, rightLeg, leftLeg;

    /**
     * The order matters: setupAnim reads out[i] by position, so out[7] always drives jaw.rx. If
     * you add or reorder a name, change the index mapping in setupAnim to match.
     */
    public static final String[] CHANNELS = {
            "root.y", "body.rx", "body.ry", "body.rz", "head.rx", "head.ry", "head.rz", "jaw.rx",
            "armL.rx", "armL.ry", "armL.rz", "armR.rx", "armR.ry", "armR.rz", "blade.rx",
            "legR.rx", "legL.rx"
    };
    /** 下标即 state id：0 无 clip；1 起为技能 clip */
    private static final String[] CLIPS = {null, "screech", "rush", "slash", "pounce", "flinch", "twitch"};
    /**
     * This field is not final because setupAnim replaces it with the result of fresh() every
     * frame.
     */
    private AnimSet anims = AnimSet.load("mutant", CHANNELS);
    /**
     * Sized to the channel count and reused every frame instead of being allocated each time.
     */
    private final float[] out = new float[CHANNELS.length];

    /**
     * These child names must match the ones used in createBodyLayer. left_claw is not stored, so
     * it only moves when the left arm moves.
     */
    public BloodMutantModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");
        this.leftArm = body.getChild("left_arm");
        this.rightArm = body.getChild("right_arm");
        this.blade = rightArm.getChild("blade");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * The texOffs values are positions on the 128x64 texture declared in the return statement.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        // 躯干：前倾，略侧歪
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4f, -12f, -2f, 8f, 12f, 4f)
                .texOffs(93, 0).addBox(-5.6f, -13.2f, -2.8f, 5f, 5f, 5.6f)
                .texOffs(0, 16).addBox(-3.5f, -11f, 1.6f, 6f, 7f, 1.6f),
                PartPose.offsetAndRotation(0f, 12f, 0f, 0.28f, 0f, 0.06f));

        // 头：前伸低伏，倾斜
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f)
                .texOffs(72, 0).addBox(-4.6f, -8.6f, -4.6f, 4.8f, 6f, 5.5f),
                PartPose.offsetAndRotation(0f, -12f, -0.5f, -0.1f, 0f, 0.18f));
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-3f, -0.5f, -3f, 6f, 2f, 4f),
                PartPose.offsetAndRotation(0f, 0f, -1f, 0f, 0f, 0f));

        // 左臂 + 三根爪尖
        PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(115, 0).mirror().addBox(-1f, -1.5f, -1.5f, 3f, 13f, 3f).mirror(false),
                PartPose.offsetAndRotation(5f, -10.5f, 0f, 0f, 0f, -0.08f));
        leftArm.addOrReplaceChild("left_claw", CubeListBuilder.create()
                .texOffs(81, 12).mirror().addBox(-1.3f, 0f, -0.4f, 0.8f, 3.5f, 0.8f).mirror(false)
                .texOffs(81, 12).mirror().addBox(-0.3f, 0f, -0.4f, 0.8f, 3.5f, 0.8f).mirror(false)
                .texOffs(81, 12).mirror().addBox(0.7f, 0f, -0.4f, 0.8f, 3.5f, 0.8f).mirror(false),
                PartPose.offsetAndRotation(0.5f, 11.5f, 0f, 0f, 0f, 0f));

        // 右臂 + 刀刃
        PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(93, 11).addBox(-2.2f, -2f, -2f, 4f, 11f, 4f),
                PartPose.offsetAndRotation(-5.5f, -10.5f, 0f, 0f, 0f, 0.1f));
        rightArm.addOrReplaceChild("blade", CubeListBuilder.create()
                .texOffs(72, 12).addBox(-0.5f, 0f, -1.6f, 1f, 13f, 3.2f)            // 刃身
                .texOffs(109, 11).addBox(-0.4f, 13f, -0.9f, 0.8f, 3f, 1.8f),        // 刃尖
                PartPose.offsetAndRotation(-0.2f, 8.5f, 0f, 0f, 0f, 0f));

        // 腿
        r.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(56, 0).addBox(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.offsetAndRotation(-2.1f, 12f, 0.3f, 0f, 0f, 0f));
        r.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(56, 0).mirror().addBox(-2f, 0f, -2f, 4f, 12f, 4f).mirror(false),
                PartPose.offsetAndRotation(2.1f, 12f, 0.3f, 0f, 0f, 0f));

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override public ModelPart root() { return root; }

    @Override
    public void setupAnim(BloodMutant m, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Every later step adds with +=, so each part must start from its rest pose. Without this
        // reset, rotations would pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        // The normal gait strength is capped at 1; for example, a limbSwingAmount of 0.5 gives
        // 0.75. In state 2 the same 0.5 gives min(1.6, 1.2) = 1.2.
        float speed = Math.min(1f, limbSwingAmount * 1.5f);
        // state 2：冲刺时摆幅更大
        if (m.state() == 2) speed = Math.min(1.6f, limbSwingAmount * 2.4f);
        // 步态：腿、躯干与手臂摆动
        float a = limbSwing * 0.66f;
        // The legs swing half a cycle apart, and the right leg swings with a larger amplitude
        // (0.9) than the left (0.6).
        rightLeg.xRot += Mth.cos(a) * 0.9f * speed;
        leftLeg.xRot += Mth.cos(a + Mth.PI) * 0.6f * speed;
        body.zRot += Mth.cos(a) * 0.12f * speed;
        body.yRot += Mth.sin(a) * 0.08f * speed;
        // The constant -0.2 keeps the left arm slightly forward even when speed is 0.
        leftArm.xRot += Mth.cos(a) * 0.6f * speed - 0.2f;
        rightArm.xRot += Mth.cos(a + Mth.PI) * 0.25f * speed;

        // 头跟随视线，幅度收敛
        head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.8f;
        // The 0.8 factor damps head tracking. The jerk that follows only fires while the slow wave
        // sin(age*0.11) stays above 0.93, which is roughly 7 ticks out of each 57-tick period.
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.8f;
        // 扭头：微抖，偶尔猛扭
        head.zRot += Mth.sin(ageInTicks * 0.37f) * 0.04f
                + (Mth.sin(ageInTicks * 0.11f) > 0.93f ? Mth.sin(ageInTicks * 3f) * 0.25f : 0f);
        // 下颚微张并轻微开合
        jaw.xRot += 0.25f + Mth.sin(ageInTicks * 0.2f) * 0.08f;

        // 攻击挥刃：右臂前抡 + 侧摆
        if (attackTime > 0f) {
            // t peaks at attackTime 0.5 (t = 1), while the forward swing (1 - attackTime) * 2.4 is
            // largest at the start. For example, at attackTime 0.1 the arm rotates 2.16 rad
            // forward and t is about 0.31.
            float t = Mth.sin(attackTime * Mth.PI);
            rightArm.xRot -= (1f - attackTime) * 2.4f;
            rightArm.zRot += t * 0.4f;
            body.yRot -= t * 0.35f;
            blade.xRot -= t * 0.3f;
        }

        // 叠加当前 state 对应 clip 的通道值
        float partial = Mth.clamp(ageInTicks - m.tickCount, 0f, 1f);
        // Zeroing first means any channel the clip leaves unwritten adds nothing to its part.
        Arrays.fill(out, 0f);
        // Each frame the field is replaced, so the next frame calls fresh() on this result.
        anims = anims.fresh();
        // State ids index into CLIPS. State 0 and any id outside the array map to null; for
        // example, state 3 picks "slash" and state 7 gets null. partial is clamped to the range 0
        // to 1.
        anims.play(out, m.clock, partial, s -> s >= 0 && s < CLIPS.length ? CLIPS[s] : null);
        // root.y is the only translation channel; every other value is added as a rotation on top
        // of the gait and attack poses.
        root.y += out[0];
        body.xRot += out[1];
        body.yRot += out[2];
        body.zRot += out[3];
        head.xRot += out[4];
        head.yRot += out[5];
        head.zRot += out[6];
        jaw.xRot += out[7];
        leftArm.xRot += out[8];
        leftArm.yRot += out[9];
        leftArm.zRot += out[10];
        rightArm.xRot += out[11];
        rightArm.yRot += out[12];
        rightArm.zRot += out[13];
        blade.xRot += out[14];
        rightLeg.xRot += out[15];
        leftLeg.xRot += out[16];
        // rise 未完成时双臂上举、头后仰
        float rise = m.getRise(ageInTicks - m.tickCount);
        if (rise < 1f) {
            leftArm.xRot -= (1f - rise) * 2.8f;
            rightArm.xRot -= (1f - rise) * 2.2f;
            head.xRot += (1f - rise) * 0.6f;
        }
    }
}
