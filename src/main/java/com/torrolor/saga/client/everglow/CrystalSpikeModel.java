/*
 * Builds a five-spike crystal cluster under one spikes group on a 64×32 texture and lets the
 * renderer shift that group as a unit. setupAnim does nothing, so the caller must call pose before
 * renderToBuffer, which draws the whole root tree with whatever offset pose last left on spikes.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityModel;
import com.torrolor.saga.everglow.CrystalSpike;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Five spear crystals grouped under one "spikes" part. {@link #pose} raises and
 * sinks the whole spike group.
 */
public class CrystalSpikeModel extends EntityModel<CrystalSpike> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("crystal_spike"), "main");

    /**
     * root is kept because renderToBuffer draws from it; spikes is the only part that moves.
     */
    private final ModelPart root;
    private final ModelPart spikes;

    public CrystalSpikeModel(ModelPart root) {
        this.root = root;
        this.spikes = root.getChild("spikes");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The empty group pivots 24 units down, and every spike box runs in negative y from it, so
        // the tallest, spike0, spans 18 units.
        PartDefinition spikes = root.addOrReplaceChild("spikes", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        spikes.addOrReplaceChild("spike0", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.5F, -18.0F, -1.5F, 3.0F, 18.0F, 3.0F),
                PartPose.ZERO);
        spikes.addOrReplaceChild("spike1", CubeListBuilder.create()
                        .texOffs(12, 0).addBox(-1.1F, -12.0F, -1.1F, 2.2F, 12.0F, 2.2F),
                PartPose.offsetAndRotation(1.6F, 0.0F, 1.2F, 0.25F, 0F, -0.35F));
        spikes.addOrReplaceChild("spike2", CubeListBuilder.create()
                        .texOffs(12, 0).addBox(-1.1F, -12.0F, -1.1F, 2.2F, 12.0F, 2.2F),
                PartPose.offsetAndRotation(-1.7F, 0.0F, 0.8F, 0.2F, 0F, 0.4F));
        spikes.addOrReplaceChild("spike3", CubeListBuilder.create()
                        .texOffs(21, 0).addBox(-0.8F, -7.0F, -0.8F, 1.6F, 7.0F, 1.6F),
                PartPose.offsetAndRotation(0.4F, 0.0F, -1.8F, -0.4F, 0F, -0.1F));
        spikes.addOrReplaceChild("spike4", CubeListBuilder.create()
                        .texOffs(21, 0).addBox(-0.8F, -7.0F, -0.8F, 1.6F, 7.0F, 1.6F),
                PartPose.offsetAndRotation(-1.0F, 0.0F, -1.2F, -0.35F, 0F, 0.35F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(CrystalSpike entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Posed by the renderer through pose().
    }

    /** Raises the spike field out of the ground by {@code emerge} (0 = hidden, 1 = out). */
    public void pose(float emerge) {
        // Resetting first makes each call set the offset afresh instead of stacking on the
        // previous frame's.
        spikes.resetPose();
        // emerge 1 gives offset 0, 0.5 gives 10 and 0 gives 20, which exceeds the 18-unit tallest
        // spike.
        spikes.y += (1F - emerge) * 20F;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // Draws every part from the root down, showing the spikes at the offset from the latest
        // pose call.
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
