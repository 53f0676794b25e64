/*
 * Builds and animates the Dangler model. createBodyLayer defines a thread and an abdomen hung from
 * the root, plus a body carrying two fangs, six two-part legs and a lure. The constructor then
 * looks these parts up by the same names from the baked root, so a renamed part must change in
 * both places. Each frame setupAnim resets every part to its built pose, stretches the thread by
 * the entity's threadLength, and adds leg, fang, lure and abdomen motion on top, with wider leg
 * flex and fang strikes when the entity's state is 1.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.everglow.Dangler;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Hanging spider-like lurker: an abdomen below a silk thread, and a body with
 * six jointed legs, two fangs and a lure. In state 1 the legs and fangs strike.
 */
public class DanglerModel extends HierarchicalModel<Dangler> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("dangler"), "main");

    private final ModelPart root;
    private final ModelPart thread;
    private final ModelPart abdomen;
    private final ModelPart body;
    private final ModelPart lure;
    private final ModelPart rFang;
    private final ModelPart lFang;
    /**
     * Indices 0 to 2 hold the right legs and 3 to 5 the left legs, front to back; shins[i] is
     * always the child of legs[i], and setupAnim relies on this split.
     */
    private final ModelPart[] legs = new ModelPart[6];
    private final ModelPart[] shins = new ModelPart[6];

    public DanglerModel(ModelPart root) {
        this.root = root;
        this.thread = root.getChild("thread");
        this.abdomen = root.getChild("abdomen");
        this.body = root.getChild("body");
        this.lure = body.getChild("lure");
        this.rFang = body.getChild("right_fang");
        this.lFang = body.getChild("left_fang");
        for (int i = 0; i < 3; i++) {
            this.legs[i] = body.getChild("right_leg" + i);
            this.shins[i] = legs[i].getChild("right_shin" + i);
            this.legs[i + 3] = body.getChild("left_leg" + i);
            this.shins[i + 3] = legs[i + 3].getChild("left_shin" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Silk thread from the pivot down to the abdomen, scaled in code.
        root.addOrReplaceChild("thread",
                CubeListBuilder.create().texOffs(42, 0).addBox(-0.5F, -16.0F, -0.5F, 1.0F, 16.0F, 1.0F),
                PartPose.offset(0, 9.5F, 0));
        // The abdomen is a child of the root rather than of the thread, so scaling the thread's
        // yScale stretches only the thread and never the abdomen.
        root.addOrReplaceChild("abdomen",
                CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -3.5F, -3.0F, 6.0F, 6.0F, 6.0F),
                PartPose.offset(0, 13.0F, 0));
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(24, 0).addBox(-2.2F, 0.0F, -2.2F, 4.4F, 3.5F, 4.4F),
                PartPose.offset(0, 15.5F, 0));
        body.addOrReplaceChild("right_fang",
                CubeListBuilder.create().texOffs(54, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 2.2F, 1.0F),
                PartPose.offsetAndRotation(-1.0F, 3.5F, -1.2F, 0.3F, 0, 0));
        for (int i = 0; i < 3; i++) {
            // Legs fan out front to back: i=0 sits at z -1.4 with yaw 0.45, i=1 at z 0 with yaw 0,
            // and i=2 at z 1.4 with yaw -0.45; the -0.9 roll tips each leg downward, and its shin
            // hinges at the leg's far end (x -5) with a 2.0 roll.
            body.addOrReplaceChild("right_leg" + i,
                            CubeListBuilder.create().texOffs(46, 4).addBox(-5.0F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F),
                            PartPose.offsetAndRotation(-2.2F, 1.0F, -1.4F + i * 1.4F, 0, 0.45F - i * 0.45F, -0.9F))
                    .addOrReplaceChild("right_shin" + i,
                            CubeListBuilder.create().texOffs(46, 6).addBox(-5.0F, -0.4F, -0.4F, 5.0F, 0.8F, 0.8F),
                            PartPose.offsetAndRotation(-5.0F, 0, 0, 0, 0, 2.0F));
        }
        body.addOrReplaceChild("left_fang",
                CubeListBuilder.create().texOffs(54, 0).mirror().addBox(-0.5F, 0.0F, -0.5F, 1.0F, 2.2F, 1.0F).mirror(false),
                PartPose.offsetAndRotation(1.0F, 3.5F, -1.2F, 0.3F, 0, 0));
        for (int i = 0; i < 3; i++) {
            // Mirror of the right legs: the box runs toward +x, and the z offset, yaw and both
            // rolls flip sign.
            body.addOrReplaceChild("left_leg" + i,
                            CubeListBuilder.create().texOffs(46, 4).mirror().addBox(0.0F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F).mirror(false),
                            PartPose.offsetAndRotation(2.2F, 1.0F, -1.4F + i * 1.4F, 0, -0.45F + i * 0.45F, 0.9F))
                    .addOrReplaceChild("left_shin" + i,
                            CubeListBuilder.create().texOffs(46, 6).mirror().addBox(0.0F, -0.4F, -0.4F, 5.0F, 0.8F, 0.8F).mirror(false),
                            PartPose.offsetAndRotation(5.0F, 0, 0, 0, 0, -2.0F));
        }
        body.addOrReplaceChild("lure",
                CubeListBuilder.create().texOffs(58, 0).addBox(-0.3F, 0.0F, -0.3F, 0.6F, 3.5F, 0.6F)
                        .texOffs(46, 0).addBox(-1.0F, 3.2F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.offsetAndRotation(0, 3.5F, -0.4F, 0, 0, 0));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(Dangler entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The loop below adds to zRot and yRot with +=, so without this reset the offsets would
        // pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        // ageInTicks is tickCount plus the partial tick, so the difference is the fraction of the
        // current tick; the clamp keeps it within 0..1.
        float partial = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        // The floor keeps the scale positive, so a zero or negative length never collapses or
        // flips the thread.
        thread.yScale = Math.max(0.001F, entity.threadLength(partial));

        boolean dropping = entity.state() == 1;
        // When idle, gesture swings between 0 and 0.15; for example sin = 1 gives 0.15 × 1.0 =
        // 0.15. In state 1 it locks at 1.
        float gesture = dropping ? 1.0F : 0.15F * (0.5F + 0.5F * Mth.sin(ageInTicks * 0.2F));
        for (int i = 0; i < 6; i++) {
            boolean right = i < 3;
            // Right and left legs flex in mirrored directions, with a small idle drift.
            legs[i].zRot += (right ? 1 : -1) * gesture * 0.8F;
            shins[i].zRot += (right ? -1 : 1) * gesture * 1.2F;
            // Adding the index i to the phase makes each leg sway out of step with the others.
            legs[i].yRot += 0.08F * Mth.sin(ageInTicks * 0.3F + i);
        }

        // The lure is built with zero rotation, so plain assignment here is the same as adding to
        // its pose.
        lure.xRot = 0.25F * Mth.sin(ageInTicks * 0.08F);
        lure.zRot = 0.2F * Mth.cos(ageInTicks * 0.06F);
        // Fangs stay at a fixed 0.2 splay when idle; in state 1 they also oscillate by ±0.4 at a
        // fast rate, in opposite directions on each side.
        float fang = dropping ? 0.4F * Mth.sin(ageInTicks * 1.2F) : 0.0F;
        rFang.zRot += 0.2F + fang;
        lFang.zRot -= 0.2F + fang;

        // The abdomen yaw grows without bound as age rises, making a slow, steady spin of 0.01
        // radians per tick.
        abdomen.yRot = ageInTicks * 0.01F;
    }
}
