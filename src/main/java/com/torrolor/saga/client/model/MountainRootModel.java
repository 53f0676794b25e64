package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.MountainRoot;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The root sprout (kinds DRINK and SPIKE): a tapering chain of four nested segments over three
 * flares. A drinking root curls over as it sets in and keeps pulsing; a spike stands straight.
 */
public class MountainRootModel extends HierarchicalModel<MountainRoot> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("mountain_root"), "main");

    private final ModelPart root;
    private final ModelPart stem;
    private final ModelPart[] segs = new ModelPart[4];

    public MountainRootModel(ModelPart root) {
        this.root = root;
        this.stem = root.getChild("stem");
        // segs[0] is the stem itself, then each segment one level deeper.
        ModelPart part = this.stem;
        segs[0] = part;
        for (int i = 1; i < 4; i++) {
            part = part.getChild("seg" + i);
            segs[i] = part;
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Model y points down, so y 24 is ground level. Each segment pivots 0.5 below its
        // parent's top, so a bent joint overlaps instead of opening a gap.
        PartDefinition stem = root.addOrReplaceChild("stem",
                CubeListBuilder.create().texOffs(0, 0).addBox(-2, -8, -2, 4, 8, 4),
                PartPose.offset(0, 24, 0));
        PartDefinition s1 = stem.addOrReplaceChild("seg1",
                CubeListBuilder.create().texOffs(16, 0).addBox(-1.5F, -7, -1.5F, 3, 7, 3),
                PartPose.offsetAndRotation(0, -7.5F, 0, 0.08F, 0, -0.06F));
        PartDefinition s2 = s1.addOrReplaceChild("seg2",
                CubeListBuilder.create().texOffs(28, 0).addBox(-1.1F, -6, -1.1F, 2.2F, 6, 2.2F),
                PartPose.offsetAndRotation(0, -6.5F, 0, -0.06F, 0, 0.08F));
        s2.addOrReplaceChild("seg3",
                CubeListBuilder.create().texOffs(38, 0).addBox(-0.6F, -5, -0.6F, 1.2F, 5, 1.2F),
                PartPose.offset(0, -5.5F, 0));
        // A rootlet off the second segment.
        s1.addOrReplaceChild("rootlet",
                CubeListBuilder.create().texOffs(44, 0).addBox(-0.5F, -4, -0.5F, 1, 4, 1),
                PartPose.offsetAndRotation(0, -3.5F, 0, 0.3F, 0.6F, 0.9F));

        // Three flares a third of a turn apart on a radius-2 circle, leaning outward.
        for (int i = 0; i < 3; i++) {
            float a = i * Mth.TWO_PI / 3;
            stem.addOrReplaceChild("flare_" + i,
                    CubeListBuilder.create().texOffs(0, 12).addBox(-1.2F, -4, -1.2F, 2.4F, 4, 2.4F),
                    PartPose.offsetAndRotation(Mth.sin(a) * 2, -0.8F, Mth.cos(a) * 2, -1.2F, a, 0));
        }

        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    /** Bend per segment at curl 1; nested, so the tip turns 0.15 + 0.3 + 0.45 + 0.5 = 1.4 rad. */
    private static final float[] CURL = {0.15F, 0.30F, 0.45F, 0.50F};

    @Override
    public void setupAnim(MountainRoot r, float limb, float limbSwing, float age, float yaw, float pitch) {
        // Every change below is += on the pose, so the pose is reset first.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        if (r.isSpike()) {
            // A spike only quivers as it strikes up, over its first 6 ticks.
            float fade = Math.max(0.0F, 1.0F - age / 6.0F);
            this.stem.zRot += 0.05F * Mth.sin(age * 3.0F) * fade;
            return;
        }
        float pt = age - r.tickCount;
        float curl = r.curl(pt);
        // The drinking pulse swells along the chain, its phase shifted by the entity id.
        float gulp = Mth.sin(age * 0.35F + r.getId()) * 0.06F * curl;
        for (int i = 0; i < 4; i++) {
            segs[i].xRot += CURL[i] * curl + gulp;
        }
        this.stem.zRot += Mth.sin(age * 0.09F + r.getId()) * 0.03F;
    }
}
