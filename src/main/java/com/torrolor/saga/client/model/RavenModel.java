/*
 * Builds and animates a jointed raven model. createBodyLayer defines a part tree on a 64x64
 * texture. The neck, head, jaw, wings, wing tips and tail hang off the body, while the legs hang
 * off the root. The constructor looks those parts up by the same string names. setupAnim runs each
 * frame: it first restores every part to its bind pose, then sets or adds rotations from the
 * entity's flight, caw, tilt and flap values, sampled at the partial tick.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.Raven;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class RavenModel extends HierarchicalModel<Raven> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("raven"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart leftWing;
    private final ModelPart rightWing;
    private final ModelPart leftTip;
    private final ModelPart rightTip;
    private final ModelPart tail;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;

    /**
     * Each getChild name must match a name added in createBodyLayer, or the lookup fails. The jaw
     * is reached through body, neck and head, and each tip through its wing. The legs come from
     * the root, so the body's tilt and bob do not carry them.
     */
    public RavenModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.neck = this.body.getChild("neck");
        this.head = this.neck.getChild("head");
        this.jaw = this.head.getChild("jaw");
        this.leftWing = this.body.getChild("left_wing");
        this.rightWing = this.body.getChild("right_wing");
        this.leftTip = this.leftWing.getChild("left_tip");
        this.rightTip = this.rightWing.getChild("right_tip");
        this.tail = this.body.getChild("tail");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Body: held at a slight tilt in the bind pose.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.0F, -4.0F, -6.0F, 8.0F, 8.0F, 12.0F)
                        .texOffs(0, 31).addBox(-3.5F, -2.5F, -8.0F, 7.0F, 7.0F, 2.0F)
                        .texOffs(18, 36).addBox(-3.0F, -3.5F, 6.0F, 6.0F, 6.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 14.0F, 0.5F, -0.5F, 0.0F, 0.0F));

        // Neck -> Head -> Jaw chain.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(36, 36).addBox(-2.5F, -3.0F, -3.0F, 5.0F, 5.0F, 4.0F)
                        .texOffs(18, 31).addBox(-2.0F, 2.0F, -3.5F, 4.0F, 2.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, -2.5F, -6.5F, 0.22F, 0.0F, 0.0F));
        // The head pivots at the front of the neck, so its pitch stacks on the neck's 0.22 and the
        // body's -0.5 bind rotations.
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(40, 0).addBox(-3.0F, -5.0F, -5.5F, 6.0F, 6.0F, 6.0F),
                PartPose.offsetAndRotation(0.0F, -1.5F, -2.5F, 0.28F, 0.0F, 0.0F));
        // The beak is a rigid part of the head, not animated.
        head.addOrReplaceChild("beak", CubeListBuilder.create()
                        .texOffs(40, 12).addBox(-1.0F, -1.0F, -4.5F, 2.0F, 2.0F, 5.0F)
                        .texOffs(58, 36).addBox(-0.5F, 0.0F, -5.5F, 1.0F, 1.0F, 1.5F),
                PartPose.offsetAndRotation(0.0F, -2.6F, -5.5F, 0.0F, 0.0F, 0.0F));
        // The jaw alone opens by pitching about its own pivot.
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                        .texOffs(0, 45).addBox(-1.0F, 0.0F, -4.0F, 2.0F, 1.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, -1.7F, -5.3F, 0.0F, 0.0F, 0.0F));

        // Left wing: +X outboard, mirrored cube rows.
        PartDefinition leftWing = body.addOrReplaceChild("left_wing", CubeListBuilder.create()
                        .texOffs(32, 20).mirror().addBox(0.0F, -0.5F, 0.0F, 8.0F, 1.0F, 8.0F).mirror(false),
                PartPose.offsetAndRotation(3.6F, -3.2F, -4.5F, 0.0F, -1.5708F, -1.4108F));
        // The tip's pivot sits at x 8, the outer edge of the 8-wide root box, so the tip hinges at
        // the wing's edge.
        leftWing.addOrReplaceChild("left_tip", CubeListBuilder.create()
                        .texOffs(32, 29).mirror().addBox(0.0F, -0.5F, 0.0F, 10.0F, 1.0F, 6.0F).mirror(false),
                PartPose.offsetAndRotation(8.0F, 0.0F, 0.4F, 0.0F, 0.1F, 0.0F));

        // Right wing: -X outboard.
        PartDefinition rightWing = body.addOrReplaceChild("right_wing", CubeListBuilder.create()
                        .texOffs(32, 20).addBox(-8.0F, -0.5F, 0.0F, 8.0F, 1.0F, 8.0F),
                PartPose.offsetAndRotation(-3.6F, -3.2F, -4.5F, 0.0F, 1.5708F, 1.4108F));
        // This mirrors the left tip: the offset x and the yaw are negated, and the box extends
        // toward -X.
        rightWing.addOrReplaceChild("right_tip", CubeListBuilder.create()
                        .texOffs(32, 29).addBox(-10.0F, -0.5F, 0.0F, 10.0F, 1.0F, 6.0F),
                PartPose.offsetAndRotation(-8.0F, 0.0F, 0.4F, 0.0F, -0.1F, 0.0F));

        // The tail's bind pitch of 0.12 is kept, because setupAnim adds to it rather than
        // overwriting it.
        body.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(0, 20).addBox(-3.0F, -0.5F, 0.0F, 6.0F, 1.0F, 10.0F)
                        .texOffs(0, 40).addBox(-2.5F, 0.5F, -0.5F, 5.0F, 1.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, -2.2F, 8.2F, 0.12F, 0.0F, 0.0F));

        // Legs with feet, attached to the root rather than the body.
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(54, 36).mirror().addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F).mirror(false)
                        .texOffs(54, 12).mirror().addBox(-1.0F, 4.5F, -3.0F, 2.0F, 1.0F, 3.0F).mirror(false)
                        .texOffs(54, 16).mirror().addBox(-0.5F, 4.5F, 0.2F, 1.0F, 1.0F, 2.0F).mirror(false),
                PartPose.offsetAndRotation(1.8F, 18.5F, 1.0F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(54, 36).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F)
                        .texOffs(54, 12).addBox(-1.0F, 4.5F, -3.0F, 2.0F, 1.0F, 3.0F)
                        .texOffs(54, 16).addBox(-0.5F, 4.5F, 0.2F, 1.0F, 1.0F, 2.0F),
                PartPose.offsetAndRotation(-1.8F, 18.5F, 1.0F, 0.0F, 0.0F, 0.0F));

        // Every texOffs above, plus its box's unwrapped size, has to fit inside this 64 by 64
        // texture.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(Raven raven, float walkPos, float walkSpeed, float ageInTicks, float headYaw, float headPitch) {
        // Many lines below use += on xRot and y; without this reset those offsets would pile up
        // from frame to frame instead of building on the bind pose.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // This is the partial tick. For example, ageInTicks 120.4 with tickCount 120 gives 0.4;
        // the clamp keeps it within 0..1.
        float f = Mth.clamp(ageInTicks - raven.tickCount, 0.0F, 1.0F);
        // flight and caw act as blend weights in the lerps below, where 0 means perched and 1
        // means full flight or a full caw.
        float flight = raven.flight(f);
        float caw = raven.caw(f);
        float yaw = headYaw * Mth.DEG_TO_RAD;
        float pitch = headPitch * Mth.DEG_TO_RAD;

        // Body: tipped up when perched, nearly level in flight; a slight idle
        // bob while perched.
        this.body.xRot = Mth.lerp(flight, -0.5F, 0.02F) - 0.07F * caw;
        // The bob has a 0.12 amplitude and a period of about 57 ticks (2π/0.11). It is scaled by 1
        // - flight, so it vanishes at full flight.
        this.body.y += Mth.sin(ageInTicks * 0.11F) * 0.12F * (1.0F - flight);
        this.neck.xRot += 0.3F * flight + 0.25F * caw;
        // When perched and silent this adds 0.7 of the look pitch to the 0.28 bind pitch. A full
        // caw pulls the head back 0.45 rad.
        this.head.xRot += Mth.lerp(flight, 0.0F, 0.18F) + 0.7F * pitch - 0.45F * caw;
        this.neck.yRot = 0.45F * yaw;
        this.head.yRot = 0.55F * yaw;
        // Head tilt, faded out in flight.
        this.head.zRot = raven.tilt(f) * (1.0F - flight) * 0.6F;
        // Caw opens the jaw.
        this.jaw.xRot = 0.6F * caw;

        // Wings: roots go from folded to spread out as the extension rises.
        float amp = raven.flapAmp(f);
        float phase = raven.flapPhase(f);
        // The tip stroke runs 0.9 rad behind the root stroke, which gives the trailing motion.
        float flap = amp * Mth.sin(phase);
        float tipFlap = amp * Mth.sin(phase - 0.9F);
        // Extension follows flight, or leftover flap amplitude on the ground.
        float ext = Math.max(flight, 0.35F * amp * (1.0F - flight));
        // At ext 0 the yaw -π/2 and roll -1.4107964 equal the left wing's bind pose, so folded
        // matches the bind. The flap acts at a weight of 0.25 on the ground and 1.0 at full
        // flight.
        float leftRoot = Mth.lerp(ext, -Mth.HALF_PI, 0.0F);
        float leftRootZ = Mth.lerp(ext, -1.4107964F, -0.08F) - flap * (0.25F + 0.75F * flight);
        this.leftWing.yRot = leftRoot;
        this.leftWing.zRot = leftRootZ;
        this.leftWing.xRot = -0.12F * flap * flight;
        // The right wing mirrors across the X plane: yaw and roll change sign, but pitch stays the
        // same.
        this.rightWing.yRot = -leftRoot;
        this.rightWing.zRot = -leftRootZ;
        this.rightWing.xRot = this.leftWing.xRot;
        // The tips follow the stroke with a phase lag behind the root.
        float tipY = Mth.lerp(ext, 0.1F, -0.18F) + 0.18F * tipFlap * flight;
        float tipZ = -0.55F * tipFlap * flight + Mth.lerp(ext, 0.0F, 0.05F);
        this.leftTip.yRot = tipY;
        this.leftTip.zRot = tipZ;
        this.rightTip.yRot = -tipY;
        this.rightTip.zRot = -tipZ;
        // Occasional small wing twitch while perched, offset per entity.
        if (flight < 0.05F) {
            // Adding the entity id shifts the phase, so nearby ravens twitch out of step. The max
            // drops the negative half of the sine wave.
            float flutter = Math.max(0.0F, Mth.sin(ageInTicks * 0.07F + raven.getId()));
            // The fourth power sharpens the twitch into brief spikes. A sine of 0.5 gives 0.0625 ×
            // 0.08 = 0.005 rad, and the peak is 0.08 rad.
            flutter = flutter * flutter * flutter * flutter * 0.08F;
            this.leftWing.zRot -= flutter;
            this.rightWing.zRot += flutter;
        }

        // Tail follows the flap in flight and moves on a caw.
        this.tail.xRot += Mth.lerp(flight, 0.0F, -0.05F) - 0.3F * caw + 0.1F * flap * flight;

        // Legs: swing back and lift in flight.
        float legPitch = Mth.lerp(flight, 0.0F, 1.3F);
        // Leg pitch is assigned, not added, so it reaches 1.3 rad swept back at full flight.
        // Subtracting from y lifts the legs up to 2 units, because model y grows downward.
        this.leftLeg.xRot = legPitch;
        this.rightLeg.xRot = legPitch;
        this.leftLeg.y -= 2.0F * flight;
        this.rightLeg.y -= 2.0F * flight;
    }
}
