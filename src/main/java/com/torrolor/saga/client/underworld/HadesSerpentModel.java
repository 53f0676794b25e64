/*
 * Builds and animates one body segment of the serpent. createBodyLayer defines the part tree on a
 * 256×256 texture, and the constructor looks up the moving parts by the same names. pose resets
 * every part, then applies rotations from a gait phase, step size, flick and rear amount, and
 * shows the four-link tail only when standing is set. render draws the tree as last posed. Because
 * pose resets everything first, all motion comes from its arguments rather than accumulating
 * between frames.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * 冥蛇身体段模型：躯干、背板与背柱、锁链、两条腿以及可隐藏的四节尾。
 */
public class HadesSerpentModel {
    /**
     * Layer location paired with createBodyLayer, using id "hades_serpent" and layer "main".
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("hades_serpent"), "main");

    private final ModelPart root, seg, plate, stack, chain;
    private final ModelPart tail, tail2, tail3, tail4;
    private final ModelPart[] leg = new ModelPart[2];
    private final ModelPart[] claw = new ModelPart[2];
    private final ModelPart[] tip = new ModelPart[2];
    private final float[] legZ = new float[2];
    private final float[] clawZ = new float[2];
    private final float[] tipZ = new float[2];

    /**
     * Each child name here must match one defined in createBodyLayer.
     */
    public HadesSerpentModel(ModelPart root) {
        this.root = root;
        this.seg = root.getChild("seg");
        this.plate = seg.getChild("plate");
        this.stack = plate.getChild("stack");
        this.chain = seg.getChild("chain");
        this.tail = seg.getChild("tail");
        this.tail2 = tail.getChild("tail2");
        this.tail3 = tail2.getChild("tail3");
        this.tail4 = tail3.getChild("tail4");
        // Index 0 is the right side and index 1 the left, which matches the outward sign in pose.
        String[] lr = new String[]{"R", "L"};
        for (int s = 0; s < 2; s++) {
            leg[s] = seg.getChild("leg" + lr[s]);
            claw[s] = leg[s].getChild("claw" + lr[s]);
            tip[s] = claw[s].getChild("tip" + lr[s]);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // ===== 躯干 =====
        PartDefinition seg = root.addOrReplaceChild("seg",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-20, -18, -16, 40, 36, 32)
                        .texOffs(144, 0)
                        .addBox(-22, -20, -4, 44, 40, 8)
                        .texOffs(0, 105)
                        .addBox(-16, -14, -20, 32, 28, 4)
                        .texOffs(130, 92)
                        .addBox(-15, 16, -13, 30, 5, 26)
                        .texOffs(140, 123)
                        .addBox(-20.6f, -9, -12, 1, 16, 22)
                        .mirror().addBox(19.6f, -9, -12, 1, 16, 22),
                PartPose.offset(0, 0, 0));
        // The plate sits at the top front of the torso and tilts back by 0.16 rad. The stack and
        // spikes hang from it, so they follow its rotation.
        PartDefinition plate = seg.addOrReplaceChild("plate",
                CubeListBuilder.create().texOffs(0, 68)
                        .addBox(-17, -5, 0, 34, 6, 31),
                PartPose.offsetAndRotation(0, -18, -15, 0.16f, 0, 0));
        plate.addOrReplaceChild("stack",
                        CubeListBuilder.create().texOffs(0, 137)
                                .addBox(-4, -15, -4, 8, 16, 8)
                                .texOffs(186, 147)
                                .addBox(-5.5f, -19, -5.5f, 11, 4, 11),
                        PartPose.offsetAndRotation(0, -4, 18, -0.45f, 0, 0));

        // The spikes are never cached, so pose never moves them on their own; they only follow the
        // plate.
        PartDefinition spikeR = plate.addOrReplaceChild("spikeR",
                CubeListBuilder.create().texOffs(236, 48)
                        .addBox(-2.5f, -13, -2.5f, 5, 13, 5),
                PartPose.offsetAndRotation(-11, -4, 9, -0.35f, 0, 0.55f));
        spikeR.addOrReplaceChild("spikebR",
                CubeListBuilder.create().texOffs(130, 68)
                        .addBox(-1.5f, -8, -1.5f, 3, 8, 3),
                PartPose.offsetAndRotation(0, -13, 0, -0.5f, 0, 0));
        PartDefinition spikeL = plate.addOrReplaceChild("spikeL",
                CubeListBuilder.create().texOffs(236, 48).mirror()
                        .addBox(-2.5f, -13, -2.5f, 5, 13, 5).mirror(false),
                PartPose.offsetAndRotation(11, -4, 9, -0.35f, 0, -0.55f));
        spikeL.addOrReplaceChild("spikebL",
                CubeListBuilder.create().texOffs(130, 68).mirror()
                        .addBox(-1.5f, -8, -1.5f, 3, 8, 3).mirror(false),
                PartPose.offsetAndRotation(0, -13, 0, -0.5f, 0, 0));

        // 锁链
        seg.addOrReplaceChild("chain", CubeListBuilder.create().texOffs(32, 156)
                .addBox(-13, 0, 0, 26, 9, 0),
                PartPose.offsetAndRotation(0, 19, 10, 0.1f, 0, 0));

        // ===== 腿 =====
        PartDefinition legR = seg.addOrReplaceChild("legR",
                CubeListBuilder.create().texOffs(72, 105)
                        .addBox(-17, -3.5f, -3.5f, 17, 7, 7),
                PartPose.offsetAndRotation(-17, 9, -3, 0, 0, -0.45f));
        PartDefinition clawR = legR.addOrReplaceChild("clawR",
                CubeListBuilder.create().texOffs(234, 123)
                        .addBox(-2.75f, -1, -2.75f, 5.5f, 20, 5.5f),
                PartPose.offsetAndRotation(-16, 0, 0, 0, 0, 0.8f));
        clawR.addOrReplaceChild("tipR",
                CubeListBuilder.create().texOffs(236, 66)
                        .addBox(-1.75f, 0, -1.75f, 3.5f, 9, 3.5f),
                PartPose.offsetAndRotation(0, 19, 0, 0, 0, -0.6f));
        // The left side mirrors the right: the box extends toward +x, and the z rotations flip
        // sign.
        PartDefinition legL = seg.addOrReplaceChild("legL",
                CubeListBuilder.create().texOffs(72, 105).mirror()
                        .addBox(0, -3.5f, -3.5f, 17, 7, 7).mirror(false),
                PartPose.offsetAndRotation(17, 9, -3, 0, 0, 0.45f));
        PartDefinition clawL = legL.addOrReplaceChild("clawL",
                CubeListBuilder.create().texOffs(234, 123).mirror()
                        .addBox(-2.75f, -1, -2.75f, 5.5f, 20, 5.5f).mirror(false),
                PartPose.offsetAndRotation(16, 0, 0, 0, 0, -0.8f));
        clawL.addOrReplaceChild("tipL",
                CubeListBuilder.create().texOffs(236, 66).mirror()
                        .addBox(-1.75f, 0, -1.75f, 3.5f, 9, 3.5f).mirror(false),
                PartPose.offsetAndRotation(0, 19, 0, 0, 0, 0.6f));

        // ===== 尾 =====
        PartDefinition tail = seg.addOrReplaceChild("tail",
                CubeListBuilder.create().texOffs(144, 48)
                        .addBox(-14, -13, 0, 28, 26, 18),
                PartPose.offsetAndRotation(0, 0, 16, 0, 0, 0));
        PartDefinition tail2 = tail.addOrReplaceChild("tail2",
                CubeListBuilder.create().texOffs(72, 123)
                        .addBox(-9, -8.5f, 0, 18, 17, 16),
                PartPose.offsetAndRotation(0, 0, 18, 0.08f, 0, 0));
        PartDefinition tail3 = tail2.addOrReplaceChild("tail3",
                CubeListBuilder.create().texOffs(186, 123)
                        .addBox(-5, -5, 0, 10, 10, 14),
                PartPose.offsetAndRotation(0, 0, 16, 0.12f, 0, 0));
        tail3.addOrReplaceChild("tail4",
                CubeListBuilder.create().texOffs(32, 137)
                        .addBox(-2.5f, -2.5f, 0, 5, 5, 14),
                PartPose.offsetAndRotation(0, 0, 14, 0.16f, 0, 0));

        return LayerDefinition.create(mesh, 256, 256);
    }

    /** 按步态相位与幅度摆动腿、锁链、背柱与尾部 */
    public void pose(float wave, float step, boolean standing, float flick, float rear) {
        root.getAllParts().forEach(ModelPart::resetPose);

        for (int s = 0; s < 2; s++) {
            float outward = s == 0 ? 1f : -1f;
            // The left leg runs half a cycle behind, so the legs alternate.
            float ph = wave + (s == 0 ? 0f : Mth.PI);
            // For example, with wave = π/2 and step = 1, the right leg gets lift 1, leg zRot −0.35
            // and claw zRot −0.3. The left leg gets lift −1, so only its tip moves, by −0.25.
            float lift = Mth.sin(ph) * step;
            float sway = Mth.cos(ph) * step;
            leg[s].yRot += 0.45f * sway * outward;
            // Rear spreads each leg outward by 0.4 per unit while folding its claw back by 0.5,
            // independent of the gait.
            leg[s].zRot += -outward * 0.35f * Math.max(0f, lift) + outward * 0.4f * rear;
            claw[s].zRot += -outward * 0.3f * Math.max(0f, lift) - outward * 0.5f * rear;
            tip[s].zRot += outward * 0.25f * Math.max(0f, -lift);
        }

        // The chain swings at half the gait rate. With step 0 its amplitude is 0.072, with step 1
        // it is 0.252, and flick adds a steady 0.3 per unit.
        float swing = 0.18f * Mth.sin(wave * 0.5f + 1f) * (0.4f + step) + flick * 0.3f;
        chain.xRot += swing;
        stack.xRot += 0.06f * Mth.sin(wave * 0.3f);

        // 尾部仅在 standing 为真时显示并摆动
        tail.visible = standing;
        if (standing) {
            // The yaw weights grow along the chain, so the tip curls most; at flick 1 the angles
            // stack to 0.96 rad at the last link.
            tail.yRot += 0.12f * flick;
            tail2.yRot += 0.2f * flick;
            tail3.yRot += 0.28f * flick;
            tail4.yRot += 0.36f * flick;
            // Each link's pitch wave lags the previous one by 0.5 rad, so the ripple travels
            // toward the tip.
            tail2.xRot += 0.06f * Mth.sin(wave * 0.4f);
            tail3.xRot += 0.1f * Mth.sin(wave * 0.4f - 0.5f);
            tail4.xRot += 0.14f * Mth.sin(wave * 0.4f - 1f);
        }
    }

    /**
     * Draws root and its visible children with the given light, overlay and color, in whatever
     * pose was last set.
     */
    public void render(PoseStack pose, VertexConsumer buf, int packedLight, int packedOverlay, int color) {
        root.render(pose, buf, packedLight, packedOverlay, color);
    }
}
