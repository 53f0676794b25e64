/*
 * Builds the mesh for a wolf-like creature and animates it each frame. createBodyLayer names every
 * part, and the constructor looks those parts up by the same names, so the two must be changed
 * together. setupAnim first resets all parts. It then reads stalk, hunt and howl weights and
 * horizontal speed from the entity, and turns speed into a continuous gait value that blends rows
 * of PHASE and DUTY. Each leg is driven through stance and swing from that blend. Body, head,
 * ears, jaw and tail then add offsets for bounce, stalking, howling, biting and an airborne pose,
 * and HIND.reach finishes the hind legs.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.BloodWolf;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class BloodWolfModel extends HierarchicalModel<BloodWolf> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("blood_wolf"), "main");
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart hackles;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart rightEar;
    private final ModelPart leftEar;
    private final ModelPart tail;
    private final ModelPart tailTip;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightHindShin;
    private final ModelPart leftHindShin;
    private final ModelPart rightHindFoot;
    private final ModelPart leftHindFoot;
    /**
     * The last three values equal the rest pitches that createBodyLayer gives the hind leg, shin
     * and foot, and the 6 values match the shin and foot offsets along y.
     */
    private static final Legs HIND = new Legs(6, 0, 6, -0.35f, 0.95f, -0.75f);

    /**
     * Each string here must match a name in createBodyLayer, at the same depth, or the child
     * lookup fails when the model is built.
     */
    public BloodWolfModel(ModelPart root) {
        this.root = root;
        body = root.getChild("body");
        hackles = body.getChild("hackles");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        jaw = head.getChild("jaw");
        rightEar = head.getChild("right_ear");
        leftEar = head.getChild("left_ear");
        tail = body.getChild("tail");
        tailTip = tail.getChild("tail_tip");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        rightHindShin = rightHindLeg.getChild("right_hind_shin");
        leftHindShin = leftHindLeg.getChild("left_hind_shin");
        rightHindFoot = rightHindShin.getChild("right_hind_foot");
        leftHindFoot = leftHindShin.getChild("left_hind_foot");
    }

    /**
     * Left-side boxes call mirror() to flip their UVs and mirror(false) right after, so later
     * boxes in the same builder are not flipped.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The six 1x1x1 boxes share texture offset (60, 3) and sit along the top of the body, from
        // z -5.5 back to z 10.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.5f, -4.0f, -7.0f, 9.0f, 8.0f, 8.0f)
                .texOffs(34, 14).addBox(-2.5f, -3.0f, 1.0f, 5.0f, 5.0f, 8.0f)
                .texOffs(0, 16).addBox(-3.5f, -4.0f, 8.0f, 7.0f, 6.0f, 5.0f)
                .texOffs(60, 3).addBox(-0.5f, -5.0f, -5.5f, 1.0f, 1.0f, 1.0f)
                .texOffs(60, 3).addBox(-0.5f, -5.0f, -3.0f, 1.0f, 1.0f, 1.0f)
                .texOffs(60, 3).addBox(-0.5f, -5.0f, -0.5f, 1.0f, 1.0f, 1.0f)
                .texOffs(60, 3).addBox(-0.5f, -4.0f, 2.5f, 1.0f, 1.0f, 1.0f)
                .texOffs(60, 3).addBox(-0.5f, -4.0f, 5.0f, 1.0f, 1.0f, 1.0f)
                .texOffs(60, 3).addBox(-0.5f, -5.0f, 10.0f, 1.0f, 1.0f, 1.0f),
                PartPose.offsetAndRotation(0, 10, -3, 0, 0, 0));
        body.addOrReplaceChild("hackles", CubeListBuilder.create().texOffs(20, 37)
                .addBox(-3.5f, -2.0f, -2.5f, 7.0f, 2.0f, 6.0f),
                PartPose.offsetAndRotation(0, -4, -4.5f, 0, 0, 0));
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(0, 27).addBox(-2.5f, -3.0f, -4.0f, 5.0f, 6.0f, 5.0f)
                .texOffs(34, 0).addBox(-2.0f, -2.5f, -9.0f, 4.0f, 5.0f, 9.0f),
                PartPose.offsetAndRotation(0, -1.5f, -6.0f, -0.3f, 0, 0));
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(20, 27).addBox(-3.0f, -3.0f, -4.0f, 6.0f, 5.0f, 5.0f)
                .texOffs(14, 45).addBox(-1.5f, -1.0f, -9.0f, 3.0f, 3.0f, 5.0f)
                .texOffs(24, 25).addBox(-1.0f, -1.4f, -9.4f, 2.0f, 1.0f, 1.0f)
                .texOffs(60, 0).addBox(-1.6f, 2.0f, -8.4f, 1.0f, 2.0f, 1.0f)
                .texOffs(60, 0).mirror().addBox(0.6f, 2.0f, -8.4f, 1.0f, 2.0f, 1.0f).mirror(false),
                PartPose.offsetAndRotation(0, 0, -8.5f, 0.38f, 0, 0));
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(46, 49).addBox(-1.5f, 0.0f, -5.2f, 3.0f, 1.0f, 5.0f),
                PartPose.offsetAndRotation(0, 2.0f, -3.6f, 0.1f, 0, 0));
        head.addOrReplaceChild("right_ear", CubeListBuilder.create()
                .texOffs(58, 36).addBox(-1.0f, -6.0f, -0.5f, 2.0f, 6.0f, 1.0f),
                PartPose.offsetAndRotation(-2.0f, -3.0f, -0.5f, -0.85f, 0, -0.22f));
        head.addOrReplaceChild("left_ear", CubeListBuilder.create()
                .texOffs(58, 36).mirror().addBox(-1.0f, -6.0f, -0.5f, 2.0f, 6.0f, 1.0f).mirror(false),
                PartPose.offsetAndRotation(2.0f, -3.0f, -0.5f, -0.85f, 0, 0.22f));
        // Front and hind legs hang from root, not body, so body bounce, roll and lunge do not
        // carry them and setupAnim moves them separately.
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create()
                .texOffs(46, 36).addBox(-1.5f, 0.0f, -1.5f, 3.0f, 10.0f, 3.0f)
                .texOffs(0, 49).addBox(-1.5f, 10.0f, -2.5f, 3.0f, 1.0f, 4.0f),
                PartPose.offsetAndRotation(-2.8f, 13, -8, 0, 0, 0));
        // Each hind leg is a three-level chain of leg, shin and foot, each placed 6 units below
        // its parent, with rest pitches -0.35, 0.95 and -0.75.
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create()
                .texOffs(0, 38).addBox(-1.5f, -1.0f, -2.0f, 3.0f, 7.0f, 4.0f),
                PartPose.offsetAndRotation(-2.5f, 9.0f, 7.0f, -0.35f, 0, 0))
                .addOrReplaceChild("right_hind_shin", CubeListBuilder.create()
                .texOffs(24, 16).addBox(-1.0f, -0.5f, -1.0f, 2.0f, 7.0f, 2.0f),
                PartPose.offsetAndRotation(0, 6, 0, 0.95f, 0, 0))
                .addOrReplaceChild("right_hind_foot", CubeListBuilder.create()
                .texOffs(14, 53).addBox(-1.0f, -0.5f, -1.0f, 2.0f, 5.0f, 2.0f)
                .texOffs(22, 53).addBox(-1.5f, 3.5f, -2.5f, 3.0f, 1.0f, 3.0f),
                PartPose.offsetAndRotation(0, 6, 0, -0.75f, 0, 0));
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create()
                .texOffs(46, 36).mirror().addBox(-1.5f, 0.0f, -1.5f, 3.0f, 10.0f, 3.0f).mirror(false)
                .texOffs(0, 49).mirror().addBox(-1.5f, 10.0f, -2.5f, 3.0f, 1.0f, 4.0f).mirror(false),
                PartPose.offsetAndRotation(2.8f, 13, -8, 0, 0, 0));
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create()
                .texOffs(0, 38).mirror().addBox(-1.5f, -1.0f, -2.0f, 3.0f, 7.0f, 4.0f).mirror(false),
                PartPose.offsetAndRotation(2.5f, 9.0f, 7.0f, -0.35f, 0, 0))
                .addOrReplaceChild("left_hind_shin", CubeListBuilder.create()
                .texOffs(24, 16).mirror().addBox(-1.0f, -0.5f, -1.0f, 2.0f, 7.0f, 2.0f).mirror(false),
                PartPose.offsetAndRotation(0, 6, 0, 0.95f, 0, 0))
                .addOrReplaceChild("left_hind_foot", CubeListBuilder.create()
                .texOffs(14, 53).mirror().addBox(-1.0f, -0.5f, -1.0f, 2.0f, 5.0f, 2.0f).mirror(false)
                .texOffs(22, 53).mirror().addBox(-1.5f, 3.5f, -2.5f, 3.0f, 1.0f, 3.0f).mirror(false),
                PartPose.offsetAndRotation(0, 6, 0, -0.75f, 0, 0));
        // The tail hangs from the back of the body and is pitched -1.2 at rest; tail_tip continues
        // it 4.5 units further along.
        body.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(30, 45).addBox(-1.5f, -1.5f, -0.5f, 3.0f, 3.0f, 5.0f),
                PartPose.offsetAndRotation(0, -3, 12.5f, -1.2f, 0, 0))
                .addOrReplaceChild("tail_tip", CubeListBuilder.create()
                        .texOffs(42, 27).addBox(-1.0f, -1.0f, 0.0f, 2.0f, 2.0f, 7.0f),
                PartPose.offsetAndRotation(0, 0, 4.5f, 0.3f, 0, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override public ModelPart root() { return root; }

    /**
     * Rows are gaits chosen by gait index 0 to 2, and columns are phase offsets for left hind,
     * right hind, left front and right front. In row 1, left hind matches right front and right
     * hind matches left front.
     */
    private static final float[][] PHASE = {{0, 0.5f, 0.25f, 0.75f}, {0, 0.5f, 0.5f, 0}, {0, 0.12f, 0.57f, 0.45f}};
    /**
     * Share of each cycle a foot spends in stance for the same three gaits; it shrinks as speed
     * grows.
     */
    private static final float[] DUTY = {0.66f, 0.5f, 0.36f};

    @Override
    public void setupAnim(BloodWolf entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // This must run first, because every later line adds with += and would otherwise keep
        // building on the previous frame's pose.
        root.getAllParts().forEach(ModelPart::resetPose);
        // ageInTicks minus the whole tick count leaves the fraction of the current tick, which is
        // passed to the entity's blend getters.
        float partial = ageInTicks - entity.tickCount;
        float stalk = entity.getStalk(partial);
        float alert = entity.getHunt(partial);
        float howl = entity.getHowl(partial);
        float yaw = netHeadYaw * Mth.DEG_TO_RAD;
        float pitch = headPitch * Mth.DEG_TO_RAD;
        // Horizontal distance moved since the previous tick, from the old position xo and zo.
        float speed = (float) Math.hypot(entity.getX() - entity.xo, entity.getZ() - entity.zo);
        Preview preview = Preview.get("wolf");
        // When a preview is active it replaces speed, swing and amount with fixed values per clip
        // and, through the preview == null test below, turns off the airborne pose.
        if (preview != null) {
            speed = preview.clip.equals("gallop") ? 0.42f : preview.clip.equals("trot") ? 0.22f : 0.08f;
            limbSwing = preview.time(0) / 0.6f;
            limbSwingAmount = 1.0f;
        }
        // Scales swing strength so that limbSwingAmount of about 0.714 or more already gives full
        // amount; 0.5 gives 0.7.
        float amount = Mth.clamp(limbSwingAmount * 1.4f, 0.0f, 1.0f);
        boolean flying = !entity.onGround() && !entity.isInWater() && alert > 0.5f && preview == null;
        // gait runs 0 to 2 as two ramps. Speed 0.12 gives 0.5 + 0 = 0.5, and speed 0.30 gives 1 +
        // 0.6 = 1.6.
        float gait = Mth.clamp((speed - 0.06f) / 0.12f, 0.0f, 1.0f) + Mth.clamp((speed - 0.24f) / 0.10f, 0.0f, 1.0f);
        // Capping the index at 1 keeps index + 1 inside the three table rows. At gait 2 this gives
        // index 1 and blend 1, which is the last row exactly.
        int index = Math.min(1, (int) gait);
        float blend = gait - index;
        // At gait 1.6, duty is lerp(0.6, 0.5, 0.36) = 0.416.
        float duty = Mth.lerp(blend, DUTY[index], DUTY[index + 1]);
        // Converts swing into full cycles, where 1.0 is one stride.
        float phase0 = limbSwing * 0.6f / (Mth.PI * 2);
        float stride = (0.42f + 0.14f * gait) * amount;
        float kick = (3.0f + 1.6f * gait) * amount;
        float lift = (1.4f + 0.7f * gait) * amount;
        float[] legPhase = new float[4];
        for (int i = 0; i < 4; i++)
            legPhase[i] = frac(phase0 + Mth.lerp(blend, PHASE[index][i], PHASE[index + 1][i]));
        ModelPart[] front = {leftFrontLeg, rightFrontLeg};
        for (int i = 0; i < 2; i++) {
            float p = legPhase[2 + i];
            // In stance the leg sweeps straight from -stride to +stride. With duty 0.66 and p =
            // 0.33 it is halfway, so it adds 0.
            if (p < duty) {
                front[i].xRot += Mth.lerp(p / duty, -stride, stride);
            } else {
                // q maps the swing part of the cycle onto 0 to 1. The leg eases back with
                // smoothstep, and yScale shortens it by up to 16% at mid-swing.
                float q = (p - duty) / (1 - duty);
                front[i].xRot += Mth.lerp(smooth(q), stride, -stride) - 0.25f * Mth.sin(Mth.PI * q) * amount * gait * 0.5f;
                front[i].yScale = 1 - 0.16f * Mth.sin(Mth.PI * q) * amount;
            }
        }
        float lowPose = 0;
        float rearPose = 0;
        // lowShin is only tested against zero further down, as a guard on lowering the front legs.
        float lowShin = Math.max(0.7f * stalk, 3.2f * howl);
        float[] rotation = new float[2];
        float[] arc = new float[2];
        // Hind legs only fill rotation and arc here. These values are applied later through
        // HIND.reach, after the airborne pose has had a chance to replace them.
        for (int i = 0; i < 2; i++) {
            float p = legPhase[i];
            if (p < duty) {
                rotation[i] = Mth.lerp(p / duty, -0.5f * kick, 0.5f * kick);
            } else {
                float q = (p - duty) / (1 - duty);
                rotation[i] = Mth.lerp(smooth(q), 0.5f * kick, -0.5f * kick);
                arc[i] = -lift * Mth.sin(Mth.PI * q);
            }
        }
        lowPose += (1.8f * stalk + 3.2f * howl);
        rearPose += 2.0f * howl;
        float gallopPhase = phase0 * Mth.PI * 2;
        // The first term peaks twice per cycle and grows from 0.30 to 0.50 as gait reaches 1; the
        // second term only appears above gait 1. With gait 0.5, amount 1 and |sin| = 1, bounce is
        // 0.40.
        float bounce = 1.0f * amount * (Mth.lerp(Math.min(1, gait), 0.30f, 0.50f) * Mth.abs(Mth.sin(2 * gallopPhase)) + 0.9f * Math.max(0, gait - 1.0f) * (0.5f + 0.5f * Mth.sin(gallopPhase)));
        // Model space points y downward, so subtracting bounce raises the body, while stalk and
        // howl lower it.
        body.y += -bounce + 1.4f * stalk + 1.0f * howl;
        body.xRot += 0.05f * stalk + 0.12f * Math.max(0, gait - 1.0f) * amount * Mth.sin(gallopPhase + 0.6f) - 0.32f * howl;
        // Side-to-side roll is full up to gait 1 and fades to zero as gait reaches 2.
        body.zRot += 0.035f * Mth.sin(gallopPhase) * amount * (1 - Math.max(0, gait - 1.0f));
        for (int i = 0; i < 2; i++) {
            front[i].xRot += -0.25f * howl - 0.12f * stalk;
            front[i].y += -1.5f * howl;
        }
        // Captures the body pitch before the lunge adds to it. The head then counters 80% of it,
        // and that counter fades out as howl rises.
        float spine = body.xRot;
        neck.xRot += 0.35f * stalk + 0.12f * alert;
        head.xRot -= 0.38f * stalk + 0.10f * alert + 0.8f * spine * (1 - howl);
        neck.yRot += yaw * 0.45f;
        head.yRot += yaw * 0.45f;
        head.xRot += pitch * 0.6f - 0.25f * bounce * 0.1f;
        head.zRot += stalk * (0.24f + Mth.sin(ageInTicks * 0.05f) * 0.06f) + (1 - stalk) * Mth.sin(ageInTicks * 0.04f) * 0.04f;
        // bite rises over the first 0.45 of attackTime and drops to zero from 0.5 on. At
        // attackTime 0.225 it is sin(π/4), about 0.707.
        float bite = attackTime > 0 ? Mth.sin(Math.min(1, attackTime / 0.45f) * Mth.HALF_PI) * (attackTime < 0.5f ? 1.0f : 0) : 0;
        // lunge follows half a sine over the attack and peaks at attackTime 0.5.
        float lunge = attackTime > 0 ? Mth.sin(attackTime * Mth.PI) : 0;
        body.z -= 1.6f * lunge;
        body.xRot += 0.08f * lunge;
        neck.xRot += 0.42f * lunge;
        head.xRot -= 0.20f * lunge;
        for (int i = 0; i < 2; i++)
            front[i].xRot += 0.25f * lunge;
        rearPose += -1.0f * lunge;
        jaw.xRot += 0.20f * alert + Mth.sin(ageInTicks * 0.5f) * 0.05f * alert + 0.95f * bite;
        // flick is nonzero only while sin(ageInTicks * 0.07) is above 0.85, which gives short
        // bursts of ear twitching up to 0.3 in size.
        float flick = Mth.sin(ageInTicks * 0.9f) * Math.max(0, Mth.sin(ageInTicks * 0.07f) - 0.85f) * 2;
        float earAngle = 0.4f * stalk - 0.3f * alert - 0.3f * howl - 0.15f * Math.max(0, gait - 1.0f) * amount;
        rightEar.xRot += earAngle;
        leftEar.xRot += earAngle;
        rightEar.zRot -= flick * 0.3f;
        leftEar.zRot += flick * 0.2f;
        hackles.y -= 1.2f * Math.max(stalk, alert);
        tail.yRot += Mth.sin(ageInTicks * 0.07f) * 0.12f * (1 - amount) + Mth.sin(gallopPhase) * 0.22f * amount * Math.min(1, gait);
        tail.xRot += 0.55f * alert - 0.15f * stalk + 0.35f * Math.max(0, gait - 1.0f) * amount + 0.4f * howl;
        tailTip.xRot -= 0.20f * alert + 0.10f * Mth.sin(gallopPhase - 1.0f) * amount;
        // Applied after the other head terms so that a full howl (1.0) cancels head roll
        // completely and raises the muzzle.
        if (howl > 0) {
            neck.xRot -= 1.0f * howl;
            head.xRot -= 0.45f * howl;
            head.zRot *= 1 - howl;
            jaw.xRot += 0.6f * howl;
        }
        // Uses = on the front legs and the hind rotation and arc, so the airborne pose replaces
        // the stride, lunge and howl values added earlier.
        if (flying) {
            // Vertical velocity times 4, clamped to [-1, 1]; a y velocity of -0.25 or lower gives
            // -1.
            float fall = (float) Mth.clamp(entity.getDeltaMovement().y * 4.0, -1.0, 1.0);
            rightFrontLeg.xRot = -1.05f + 0.2f * fall;
            leftFrontLeg.xRot = -0.90f + 0.2f * fall;
            leftFrontLeg.yScale = rightFrontLeg.yScale = 1.0f;
            rotation[0] = rotation[1] = 4.5f;
            arc[0] = arc[1] = -2.00f;
            body.xRot -= 0.15f * fall;
            jaw.xRot += 0.45f;
            tail.xRot += 0.30f;
        }
        rightHindLeg.y += lowPose;
        leftHindLeg.y += lowPose;
        rightHindLeg.z += rearPose;
        leftHindLeg.z += rearPose;
        // Index 0 of rotation and arc belongs to the left hind leg, matching PHASE column 0. Howl
        // adds 2.2 to the leg's rotation.
        HIND.reach(leftHindLeg, leftHindShin, leftHindFoot, 0, lowPose, rearPose, 0, arc[0], rotation[0] + 2.2f * howl, 0, 0);
        HIND.reach(rightHindLeg, rightHindShin, rightHindFoot, 0, lowPose, rearPose, 0, arc[1], rotation[1] + 2.2f * howl, 0, 0);
        if (lowShin > 0) {
            for (int i = 0; i < 2; i++)
                front[i].y += 0.6f * stalk;
        }
    }

    /**
     * Keeps only the fractional part by subtracting the floor, so 1.3 gives 0.3.
     */
    private static float frac(float value) { return value - Mth.floor(value); }

    /**
     * Smoothstep on a value clamped to [0, 1]. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        float t = Mth.clamp(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }
}
