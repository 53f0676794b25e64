/*
 * Builds and poses the crawler's part tree. createBodyLayer defines a body carrying a head with
 * two mandibles, six fixed shards and eight two-segment legs on a 64×64 texture. The constructor
 * looks up the moving parts by the same child names, so a name changed on one side breaks the
 * other. Each setupAnim call starts from the rest pose, then adds gait swing and lift to legs and
 * feet, a bob to the body, half the look angle to the head, and a snap or twitch to the mandibles.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.everglow.CrystalCrawler;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Crystal Crawler: a horizontal flat-isopod body with crystal shards on its
 * back, four leg pairs that walk in alternating waves, and a head whose
 * mandibles snap while attacking.
 */
public class CrystalCrawlerModel extends HierarchicalModel<CrystalCrawler> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("crystal_crawler"), "main");

    private final ModelPart root, body, head, rMand, lMand;
    /**
     * Slots 0–3 hold the right legs and 4–7 the left, each in legZ order with index 0 nearest the
     * head; feet[i] is always the child of legs[i].
     */
    private final ModelPart[] legs = new ModelPart[8];
    private final ModelPart[] feet = new ModelPart[8];

    public CrystalCrawlerModel(ModelPart root) {
        this.root = root;
        body = root.getChild("body");
        head = body.getChild("head");
        rMand = head.getChild("right_mandible");
        lMand = head.getChild("left_mandible");
        for (int i = 0; i < 4; i++) {
            legs[i] = body.getChild("right_leg" + i);
            feet[i] = legs[i].getChild("right_foot" + i);
            legs[i + 4] = body.getChild("left_leg" + i);
            feet[i + 4] = legs[i + 4].getChild("left_foot" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Every other part hangs off the body, so the body.y change in setupAnim carries the head,
        // shards and legs with it.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.0F, -2.5F, -6.0F, 10.0F, 4.0F, 12.0F)
                        .texOffs(0, 16).addBox(-4.0F, 1.5F, -5.0F, 8.0F, 1.0F, 10.0F),
                PartPose.offset(0.0F, 18.0F, 0.0F));

        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(44, 12).addBox(-3.0F, -1.5F, -3.0F, 6.0F, 3.5F, 3.0F),
                PartPose.offset(0.0F, 0.0F, -6.0F));
        head.addOrReplaceChild("right_mandible", CubeListBuilder.create()
                        .texOffs(54, 19).addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 3.0F),
                PartPose.offsetAndRotation(-1.6F, 1.0F, -3.0F, 0.0F, 0.35F, 0.0F));
        head.addOrReplaceChild("left_mandible", CubeListBuilder.create()
                        .texOffs(54, 19).mirror().addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 3.0F),
                PartPose.offsetAndRotation(1.6F, 1.0F, -3.0F, 0.0F, -0.35F, 0.0F));

        // One large crystal shard jutting from the back, with smaller splinters around it.
        body.addOrReplaceChild("shard0", CubeListBuilder.create()
                        .texOffs(44, 0).addBox(-1.5F, -9.0F, -1.5F, 3.0F, 9.0F, 3.0F),
                PartPose.offsetAndRotation(0.5F, -2.5F, 0.5F, 0.15F, 0.3F, 0.2F));
        body.addOrReplaceChild("shard1", CubeListBuilder.create()
                        .texOffs(36, 19).addBox(-1.2F, -6.0F, -1.2F, 2.4F, 6.0F, 2.4F),
                PartPose.offsetAndRotation(-3.0F, -2.5F, -2.0F, -0.45F, 0.4F, 0.65F));
        body.addOrReplaceChild("shard2", CubeListBuilder.create()
                        .texOffs(36, 19).addBox(-1.2F, -6.0F, -1.2F, 2.4F, 6.0F, 2.4F),
                PartPose.offsetAndRotation(3.0F, -2.5F, -1.0F, -0.3F, -0.5F, -0.7F));
        body.addOrReplaceChild("shard3", CubeListBuilder.create()
                        .texOffs(46, 19).addBox(-0.9F, -4.0F, -0.9F, 1.8F, 4.0F, 1.8F),
                PartPose.offsetAndRotation(-2.6F, -2.5F, 3.6F, 0.6F, 0.2F, 0.55F));
        body.addOrReplaceChild("shard4", CubeListBuilder.create()
                        .texOffs(46, 19).addBox(-0.9F, -4.0F, -0.9F, 1.8F, 4.0F, 1.8F),
                PartPose.offsetAndRotation(2.8F, -2.5F, 3.4F, 0.55F, -0.3F, -0.6F));
        body.addOrReplaceChild("shard5", CubeListBuilder.create()
                        .texOffs(46, 19).addBox(-0.9F, -4.0F, -0.9F, 1.8F, 4.0F, 1.8F),
                PartPose.offsetAndRotation(0.2F, -2.5F, -4.4F, -0.75F, 0.1F, 0.05F));

        // Four leg pairs, mirrored through x = 0; each pair sweeps away from the middle.
        float[] legZ = {-4.2F, -1.4F, 1.4F, 4.2F};
        float[] legYaw = {-0.55F, -0.18F, 0.18F, 0.55F};
        // Right legs pivot at x = -4.5 with a box from -8 to 0, so they reach outward, rolled 0.6
        // rad; each foot pivots at the leg's far end and hangs 9.5 units, rolled -0.42.
        for (int i = 0; i < 4; i++) {
            float z = legZ[i];
            PartPose legPose = PartPose.offsetAndRotation(-4.5F, 0.5F, z, 0.0F, legYaw[i], 0.6F);
            PartDefinition leg = body.addOrReplaceChild("right_leg" + i, CubeListBuilder.create()
                    .texOffs(0, 27).addBox(-8.0F, -0.9F, -0.9F, 8.0F, 1.8F, 1.8F), legPose);
            leg.addOrReplaceChild("right_foot" + i, CubeListBuilder.create()
                            .texOffs(56, 0).addBox(-0.8F, 0.0F, -0.8F, 1.6F, 9.5F, 1.6F),
                    PartPose.offsetAndRotation(-8.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.42F));
        }
        // Mirror of the right side: x offsets, yaw and both rolls change sign, and the box runs
        // from 0 to 8.
        for (int i = 0; i < 4; i++) {
            float z = legZ[i];
            PartPose legPose = PartPose.offsetAndRotation(4.5F, 0.5F, z, 0.0F, -legYaw[i], -0.6F);
            PartDefinition leg = body.addOrReplaceChild("left_leg" + i, CubeListBuilder.create()
                    .texOffs(0, 27).mirror().addBox(0.0F, -0.9F, -0.9F, 8.0F, 1.8F, 1.8F), legPose);
            leg.addOrReplaceChild("left_foot" + i, CubeListBuilder.create()
                            .texOffs(56, 0).mirror().addBox(-0.8F, 0.0F, -0.8F, 1.6F, 9.5F, 1.6F),
                    PartPose.offsetAndRotation(8.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.42F));
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(CrystalCrawler crawler, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Needed because every later change is +=; without the reset, offsets would pile up from
        // frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // limbSwingAmount 0.5 gives 0.8, and anything from 0.625 up saturates at 1, capping every
        // gait amplitude below.
        float speed = Math.min(1F, limbSwingAmount * 1.6F);
        // Alternating gait: two phases driven by limbSwing, opposite legs half a cycle apart.
        for (int i = 0; i < 8; i++) {
            int side = i < 4 ? 1 : 0; // 1 = right, 0 = left
            // The parity term sets each leg half a cycle from its same-side neighbour and its
            // opposite partner: right 0,2 and left 1,3 get offset 0, while right 1,3 and left 0,2
            // get PI.
            float phase = limbSwing * 1.1F + ((i % 4 + (side == 1 ? 0 : 1)) & 1) * Mth.PI;
            legs[i].yRot += Mth.sin(phase) * 0.45F * speed;
            float lift = Mth.cos(phase);
            // Lift acts only while cos(phase) is positive, so each leg rolls for half its cycle;
            // at full speed the peak extra roll is 0.35 rad.
            float rise = Math.max(0F, lift) * 0.35F * speed;
            // The sign follows each side's rest roll (+0.6 right, -0.6 left).
            legs[i].zRot += (side == 1) ? rise : -rise;
            // Feet add half the leg's lift, along the sign of their own rest roll (-0.42 right,
            // +0.42 left).
            feet[i].zRot += (side == 1 ? -1 : 1) * rise * 0.5F;
        }
        // The absolute gait sine peaks twice per cycle, once per leg group, on top of a ±0.3 idle
        // sway that also runs at rest.
        body.y += 0.3F * Mth.sin(ageInTicks * 0.1F) + Math.abs(Mth.sin(limbSwing * 1.1F)) * 0.6F * speed;

        // Half the look angle: a netHeadYaw of 40° becomes 20°, about 0.35 rad.
        this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.5F;
        this.head.xRot = headPitch * Mth.DEG_TO_RAD * 0.5F;
        // Snap while attacking (driven by attackTime), idle twitch otherwise.
        float snap = attackTime > 0 ? Mth.sin(attackTime * Mth.PI) : 0.12F * Math.max(0F, Mth.sin(ageInTicks * 0.3F));
        // When attackTime is 0.5, sin gives 1 and the right mandible opens from 0.35 to 1.05 rad;
        // with no attack, the twitch peaks at 0.12 and is 0 for half of each cycle.
        rMand.yRot += snap * 0.7F;
        lMand.yRot -= snap * 0.7F;
    }
}
