/*
 * Poses an armored boss model each frame by summing animation clips into a flat float array with
 * one slot per entry of CHANNELS, then layering procedural walking, head look and sway on top and
 * writing the result onto the model parts. During the death clip, armor, limbs and body come loose
 * one by one and fall to the ground. setupAnim has to run before renderToBuffer, because it stores
 * the death time and the entity id that the render path reads. renderToBuffer draws the intact
 * remainder first, then draws each detached piece through fall with its own drop, slide and tip.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.ArmoredWhisperer;
import com.torrolor.saga.entity.boss.BossAnim;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Whisperer — posed by motion clips, compiled to a per-frame channel array ({@link #CHANNELS} order).
 * Action clips are blended over idle; a preview can loop a named clip in place.
 */
public class ArmoredWhispererModel extends HierarchicalModel<ArmoredWhisperer> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("armored_whisperer"), "main");

    private final ModelPart root, body, neck, head, breastplate, faulds, cape;
    private final ModelPart rightPauldron, leftPauldron;
    private final ModelPart rightArm, rightForearm, rightHand, leftArm, leftForearm, leftHand;
    private final ModelPart rightLeg, rightShin, leftLeg, leftShin;
    private final ModelPart rightRobe, leftRobe, rightRobeSide, leftRobeSide;

    private static final Legs LEGS = new Legs(8f, 0f, 8f, 0f, 0f, 0f);

    /**
     * The order of these names sets each channel's index, and the constants below are tied to it.
     * Each arm spans six consecutive slots (rx, ry, rz, forearm rx, forearm rz, hand rx), read as
     * offsets o to o+5. Each foot spans three (x, y, z). The last three are flags that setupAnim
     * clamps to 0..1.
     */
    public static final String[] CHANNELS = {
            "root.x", "root.y", "root.z", "body.rx", "body.ry", "body.rz", "neck.rx", "neck.ry",
            "head.rx", "head.ry", "head.rz", "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "foreR.rz",
            "handR.rx", "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "foreL.rz", "handL.rx",
            "footR.x", "footR.y", "footR.z", "footL.x", "footL.y", "footL.z", "cape.rx",
            "robe.rx", "still", "nowalk", "nolook"
    };
    /**
     * Each constant must equal the position of its name in CHANNELS. For example, ARML = 17 is
     * "armL.rx" and FOOTL = 26 is "footL.x", so reordering the array without updating these
     * misroutes every channel after the change.
     */
    private static final int ROOT_X = 0, ROOT_Y = 1, ROOT_Z = 2, BODY_RX = 3, BODY_RY = 4,
            BODY_RZ = 5, NECK_RX = 6, NECK_RY = 7, HEAD_RX = 8, HEAD_RY = 9, HEAD_RZ = 10,
            ARMR = 11, ARML = 17, FOOTR = 23, FOOTL = 26, CAPE_RX = 29, ROBE_RX = 30,
            STILL = 31, NOWALK = 32, NOLOOK = 33;
    /**
     * Not final because setupAnim replaces it with anims.fresh() on every frame before any clip is
     * read.
     */
    private AnimSet anims = AnimSet.load("armored", CHANNELS);
    /**
     * v is the per-frame channel buffer, zeroed at the start of setupAnim because clips add into
     * it. tmp is scratch space handed to each mix call.
     */
    private final float[] v = new float[CHANNELS.length];
    private final float[] tmp = new float[CHANNELS.length];
    /**
     * Output arrays filled by Legs.walk. Only indices 0 and 1 of each foot array are read, and hip
     * uses all three.
     */
    private final float[] rightFoot = new float[3], leftFoot = new float[3], hip = new float[3];

    /**
     * The part must be baked from createBodyLayer, since every getChild name and nesting level
     * here (for example body, then neck, then head) has to match that layer exactly.
     */
    public ArmoredWhispererModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.breastplate = body.getChild("breastplate");
        this.faulds = body.getChild("faulds");
        this.cape = body.getChild("cape");
        this.rightPauldron = body.getChild("right_pauldron");
        this.leftPauldron = body.getChild("left_pauldron");
        this.rightArm = body.getChild("right_arm");
        this.rightForearm = rightArm.getChild("right_forearm");
        this.rightHand = rightForearm.getChild("right_hand");
        this.leftArm = body.getChild("left_arm");
        this.leftForearm = leftArm.getChild("left_forearm");
        this.leftHand = leftForearm.getChild("left_hand");
        this.rightLeg = root.getChild("right_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftLeg = root.getChild("left_leg");
        this.leftShin = leftLeg.getChild("left_shin");
        this.rightRobe = body.getChild("right_robe");
        this.leftRobe = body.getChild("left_robe");
        this.rightRobeSide = body.getChild("right_robe_side");
        this.leftRobeSide = body.getChild("left_robe_side");
    }

    /**
     * Legs hang from the root beside the body, not under it, so body rotation never swings them
     * and setupAnim moves them by the root channels itself. Every left part mirrors its right twin
     * with x negated, and the texture sheet is 128 by 64.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(22, 0).addBox(-4.5F, -12.0F, -3.0F, 9.0F, 12.0F, 6.0F),
                PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("breastplate", CubeListBuilder.create()
                .texOffs(80, 23).addBox(-4.0F, 0.0F, 0.0F, 8.0F, 8.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -11.5F, -3.6F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("faulds", CubeListBuilder.create()
                .texOffs(52, 0).addBox(-5.0F, 0.0F, -3.4F, 10.0F, 3.0F, 6.8F),
                PartPose.offsetAndRotation(0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(38, 19).addBox(-2.5F, -3.0F, -2.5F, 5.0F, 4.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        neck.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(86, 0).addBox(-3.5F, -8.0F, -3.0F, 7.0F, 8.0F, 5.0F)
                .texOffs(52, 10).addBox(-5.0F, -11.0F, -3.4F, 10.0F, 3.0F, 5.8F)
                .texOffs(0, 30).addBox(-3.5F, -12.0F, -2.6F, 7.0F, 1.0F, 4.4F)
                .texOffs(90, 32).addBox(-6.0F, -10.5F, -2.2F, 1.0F, 2.0F, 3.0F)
                .texOffs(90, 32).mirror().addBox(5.0F, -10.5F, -2.2F, 1.0F, 2.0F, 3.0F).mirror(false),
                PartPose.offsetAndRotation(0.0F, -2.0F, -0.3F, 0.0F, 0.0F, 0.0F));

        // The pauldrons tilt by 0.35 radians about z, outward on each side, and sit above the arms
        // rather than being parented to them.
        body.addOrReplaceChild("right_pauldron", CubeListBuilder.create()
                .texOffs(84, 13).addBox(-3.5F, -2.0F, -3.5F, 6.0F, 3.0F, 7.0F)
                .texOffs(58, 19).addBox(-4.0F, 0.5F, -3.0F, 5.0F, 2.0F, 6.0F)
                .texOffs(0, 36).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.offsetAndRotation(-5.0F, -11.0F, 0.0F, 0.0F, 0.0F, -0.35F));
        body.addOrReplaceChild("left_pauldron", CubeListBuilder.create()
                .texOffs(84, 13).mirror().addBox(-2.5F, -2.0F, -3.5F, 6.0F, 3.0F, 7.0F).mirror(false)
                .texOffs(58, 19).mirror().addBox(-1.0F, 0.5F, -3.0F, 5.0F, 2.0F, 6.0F).mirror(false)
                .texOffs(0, 36).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 2.0F, 2.0F).mirror(false),
                PartPose.offsetAndRotation(5.0F, -11.0F, 0.0F, 0.0F, 0.0F, 0.35F));

        PartDefinition rArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(38, 28).addBox(-1.5F, -1.0F, -1.5F, 3.0F, 8.0F, 3.0F),
                PartPose.offsetAndRotation(-5.5F, -9.0F, 0.0F, 0.0F, 0.0F, -0.07F));
        PartDefinition rFore = rArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                .texOffs(58, 27).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F)
                .texOffs(50, 28).addBox(-2.1F, 0.5F, -2.0F, 0.0F, 6.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, 7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        rFore.addOrReplaceChild("right_hand", CubeListBuilder.create()
                .texOffs(74, 32).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F)
                .texOffs(23, 30).addBox(-2.0F, 4.0F, -2.2F, 4.0F, 3.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition lArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(38, 28).mirror().addBox(-1.5F, -1.0F, -1.5F, 3.0F, 8.0F, 3.0F).mirror(false),
                PartPose.offsetAndRotation(5.5F, -9.0F, 0.0F, 0.0F, 0.0F, 0.07F));
        PartDefinition lFore = lArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                .texOffs(58, 27).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F).mirror(false)
                .texOffs(50, 28).mirror().addBox(2.1F, 0.5F, -2.0F, 0.0F, 6.0F, 4.0F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        lFore.addOrReplaceChild("left_hand", CubeListBuilder.create()
                .texOffs(74, 32).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F).mirror(false)
                .texOffs(23, 30).mirror().addBox(-2.0F, 4.0F, -2.2F, 4.0F, 3.0F, 3.0F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition rLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(22, 18).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 8.0F, 4.0F),
                PartPose.offsetAndRotation(-2.2F, 8.0F, 0.3F, 0.0F, 0.0F, 0.0F));
        rLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                .texOffs(110, 21).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 7.0F, 4.0F)
                .texOffs(108, 32).addBox(-2.0F, 7.0F, -3.0F, 4.0F, 1.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition lLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(22, 18).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 8.0F, 4.0F).mirror(false),
                PartPose.offsetAndRotation(2.2F, 8.0F, 0.3F, 0.0F, 0.0F, 0.0F));
        lLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                .texOffs(110, 21).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 7.0F, 4.0F).mirror(false)
                .texOffs(108, 32).mirror().addBox(-2.0F, 7.0F, -3.0F, 4.0F, 1.0F, 5.0F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The cape is a zero-thickness 11 by 28 plane hinged at the upper back, with a slight
        // resting tilt of 0.06 radians.
        body.addOrReplaceChild("cape", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5.5F, 0.0F, 0.0F, 11.0F, 28.0F, 0.0F),
                PartPose.offsetAndRotation(0.0F, -11.0F, 3.1F, 0.06F, 0.0F, 0.0F));

        body.addOrReplaceChild("right_robe", CubeListBuilder.create()
                .texOffs(98, 23).addBox(-2.5F, 0.0F, 0.0F, 5.0F, 15.0F, 0.0F),
                PartPose.offsetAndRotation(-2.6F, 2.0F, -3.5F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("right_robe_side", CubeListBuilder.create()
                .texOffs(110, 0).addBox(0.0F, 0.0F, -3.0F, 0.0F, 15.0F, 6.0F),
                PartPose.offsetAndRotation(-4.8F, 2.0F, 0.2F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("left_robe", CubeListBuilder.create()
                .texOffs(98, 23).mirror().addBox(-2.5F, 0.0F, 0.0F, 5.0F, 15.0F, 0.0F).mirror(false),
                PartPose.offsetAndRotation(2.6F, 2.0F, -3.5F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("left_robe_side", CubeListBuilder.create()
                .texOffs(110, 0).mirror().addBox(0.0F, 0.0F, -3.0F, 0.0F, 15.0F, 6.0F).mirror(false),
                PartPose.offsetAndRotation(4.8F, 2.0F, 0.2F, 0.0F, 0.0F, 0.0F));

        return LayerDefinition.create(mesh, 128, 64);
    }

    public ModelPart root() { return root; }

    @Override
    public void setupAnim(ArmoredWhisperer e, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        root.getAllParts().forEach(ModelPart::resetPose);
        // Partial tick recovered from the fractional age. For example, ageInTicks 100.25 with
        // tickCount 100 gives pt 0.25, which every entity getter uses to interpolate.
        float pt = ageInTicks - e.tickCount;
        float grab = e.getGrab(pt), stun = e.getStun(pt), exposed = e.getExposed(pt);
        float intro = e.introTime(pt);
        float dying = e.deathSeconds();
        float[] a = v;
        Arrays.fill(a, 0f);
        AnimSet S = anims = anims.fresh();
        // Horizontal distance travelled since the previous tick, in blocks. It is later used to
        // scale walk speed.
        float locomotion = (float) Math.hypot(e.getX() - e.xo, e.getZ() - e.zo);

        // Sources are checked in priority order: a walk preview, a preview of any named clip,
        // death, intro, and finally normal play. Only normal play blends grab, stun, attack and
        // boss layers over idle.
        var p = Preview.get("armored");
        if (p != null && p.clip.equals("walk")) {
            S.clip("idle").addTo(a, ageInTicks / 20f, 1f);
            // The walk preview fakes a full-strength stride. limbSwing advances at 2 per preview
            // second, and a fixed locomotion of 0.12 drives the speed formula.
            limbSwing = p.time(0f) / 0.5f; limbSwingAmount = 1f; locomotion = 0.12f;
        } else if (p != null && S.has(p.clip)) {
            Clip c = S.clip(p.clip); c.addTo(a, p.time(c.length), 1f);
            // A previewed clip plays alone. Zeroing limbSwingAmount and exposed turns off the
            // procedural walk and the trembling.
            limbSwingAmount = 0f; exposed = 0f;
        } else if (dying >= 0) {
            S.clip("death").addTo(a, dying, 1f); limbSwingAmount = 0f; exposed = 0f;
        } else if (intro >= 0) {
            S.clip("intro").addTo(a, intro, 1f);
        } else {
            float st = ageInTicks / 20f;
            S.clip("idle").addTo(a, st, 1f);
            S.mix(a, "grab", st, grab, tmp);
            S.mix(a, "stun", st, stun, tmp);
            // A negative move means no attack. Move 4 maps to "reach", 5 to "swat", and any other
            // non-negative move to "slam". A move is skipped when its clip is missing or its
            // weight is zero.
            int mv = e.blow.move();
            if (mv >= 0) {
                String n = mv == 4 ? "reach" : mv == 5 ? "swat" : "slam";
                float w = e.blow.weight(pt);
                if (S.has(n) && w > 0) S.mix(a, n, e.blow.time(pt), w, tmp);
            }
            // Boss-wide layers are mixed last, so they sit on top of idle, grab, stun and attack.
            BossAnim.mix(e, S, a, tmp, pt);
        }

        // Clip-driven flags: still damps the slow head roll, nolook fades out player head
        // tracking, and nowalk fades out the procedural walk.
        float idle = Mth.clamp(a[STILL], 0f, 1f);
        float look = 1f - Mth.clamp(a[NOLOOK], 0f, 1f);
        // Example: limbSwingAmount 0.4 gives 0.6, and a nowalk of 0.5 halves that to a walk weight
        // of 0.3.
        float walk = Mth.clamp(limbSwingAmount * 1.5f, 0f, 1f) * (1f - Mth.clamp(a[NOWALK], 0f, 1f));
        float footL = 0f, footR = 0f;

        if (walk > 0.001f) {
            // The 0.2 floor keeps a near-zero swing amount from dividing toward infinity.
            float sp = Mth.clamp(locomotion * 16f / (0.5f * Math.max(0.2f, limbSwingAmount))
                    * Mth.TWO_PI * 0.6f, 0f, 8f);
            Legs.walk(limbSwing * 0.5f, sp, 1.4f + 0.12f * sp, rightFoot, leftFoot, hip);
            // Foot outputs 0 and 1 land on the y and z slots of each foot, scaled by walk weight.
            // The foot x slots are left to the clips.
            for (int i = 0; i < 2; i++) {
                a[FOOTR + 1 + i] += rightFoot[i] * walk;
                a[FOOTL + 1 + i] += leftFoot[i] * walk;
            }
            // Hip sway bobs and shifts the root and twists the body. Its third component also
            // swings the arms in opposite directions.
            a[ROOT_Y] += hip[0] * 0.7f * walk;
            a[ROOT_X] += hip[1] * 0.4f * walk;
            a[BODY_RY] += 0.06f * hip[2] * walk;
            a[ARMR] += 0.2f * hip[2] * walk;
            a[ARML] -= 0.2f * hip[2] * walk;
            footR = rightFoot[1] / 6f * walk; footL = leftFoot[1] / 6f * walk;
        }

        // While exposed, body and head roll tremble at different frequencies, so the two never
        // move in lockstep.
        if (exposed > 0) {
            a[BODY_RZ] += Mth.sin(ageInTicks * 1.9f) * 0.015f * exposed;
            a[HEAD_RZ] += Mth.sin(ageInTicks * 2.3f) * 0.03f * exposed;
        }
        // Slow idle head tilt of up to 0.06 radians, which disappears entirely when the still flag
        // is 1.
        a[HEAD_RZ] += Mth.sin(ageInTicks * 0.03f) * 0.06f * (1f - idle);

        // The root offset is added to the body and both legs separately, because the legs are not
        // children of the body.
        float rx = a[ROOT_X], ry = a[ROOT_Y], rz = a[ROOT_Z];
        for (ModelPart part : new ModelPart[]{body, rightLeg, leftLeg}) {
            part.x += rx; part.y += ry; part.z += rz;
        }
        body.xRot += a[BODY_RX]; body.yRot += a[BODY_RY]; body.zRot += a[BODY_RZ];
        // Yaw is split 0.35 to the neck and 0.55 to the head, so the head turns 90% of netHeadYaw in total.
        neck.xRot += a[NECK_RX]; neck.yRot += a[NECK_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.35f * look;
        // Pitch follows only 60% of headPitch and, like yaw, fades out as nolook rises.
        head.xRot += a[HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.6f * look;
        head.yRot += a[HEAD_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.55f * look;
        head.zRot += a[HEAD_RZ];
        ModelPart[] arms = {rightArm, leftArm}, fores = {rightForearm, leftForearm}, hnds = {rightHand, leftHand};
        for (int i = 0; i < 2; i++) {
            // o is the first slot of the six-slot arm block, so the same five lines serve both
            // arms.
            int o = i == 0 ? ARMR : ARML;
            arms[i].xRot += a[o]; arms[i].yRot += a[o + 1]; arms[i].zRot += a[o + 2];
            fores[i].xRot += a[o + 3]; fores[i].zRot += a[o + 4];
            hnds[i].xRot += a[o + 5];
        }
        // Each leg is handed the root offset and that side's foot target. The thigh pitch this
        // leaves behind is what the robe lines below follow.
        LEGS.reach(rightLeg, rightShin, null, rx, ry, rz, a[FOOTR], a[FOOTR + 1], a[FOOTR + 2], 0f, 0f);
        LEGS.reach(leftLeg, leftShin, null, rx, ry, rz, a[FOOTL], a[FOOTL + 1], a[FOOTL + 2], 0f, 0f);
        // Front robe panels swing with 70% of thigh pitch plus the robe channel. The side panels
        // flare by 15% of the absolute pitch, with opposite signs because the sides are mirrored.
        rightRobe.xRot += rightLeg.xRot * 0.7f + a[ROBE_RX];
        leftRobe.xRot += leftLeg.xRot * 0.7f + a[ROBE_RX];
        rightRobeSide.zRot += Math.abs(rightLeg.xRot) * 0.15f;
        leftRobeSide.zRot -= Math.abs(leftLeg.xRot) * 0.15f;

        // The cape lifts with walk weight and sways slowly. Only a negative body pitch counts
        // toward the last term, so body.rx at -0.5 adds 0.3 while a positive pitch adds nothing.
        cape.xRot += a[CAPE_RX] + walk * 0.12f + Mth.sin(ageInTicks * 0.05f) * 0.02f
                - 0.6f * Math.min(0f, a[BODY_RX]);
        // Armor breaks off in stages: one crack hides the left pauldron, two also hide the right,
        // and three or more hide the breastplate.
        int cracks = e.getCracks();
        leftPauldron.visible = cracks < 1;
        rightPauldron.visible = cracks < 2;
        breastplate.visible = cracks < 3;
        // Handed to the render path, where deathT chooses between the normal and the dying render
        // and seed keeps each piece's scatter stable.
        deathT = dying; seed = e.getId();
    }

    /**
     * A negative value means not dying, and renderToBuffer then uses the ordinary hierarchy
     * render.
     */
    private float deathT = -1;
    private int seed;

    /**
     * up lists the ancestors from the root down, in the order their transforms are applied. at is
     * the death time in seconds at which the part comes loose.
     */
    private record Piece(ModelPart part, ModelPart[] up, float at) {}
    private Piece[] pieces;
    /**
     * Built once on first use, with times in ascending order. A piece's index also offsets its
     * random seed in fall.
     */
    private Piece[] pieces() {
        if (pieces == null) {
            ModelPart r = root, b = body;
            pieces = new Piece[]{
                    new Piece(leftPauldron, new ModelPart[]{r, b}, 1.00f),
                    new Piece(rightPauldron, new ModelPart[]{r, b}, 2.20f),
                    new Piece(breastplate, new ModelPart[]{r, b}, 3.40f),
                    new Piece(faulds, new ModelPart[]{r, b}, 4.40f),
                    new Piece(cape, new ModelPart[]{r, b}, 7.00f),
                    new Piece(leftForearm, new ModelPart[]{r, b, leftArm}, 7.05f),
                    new Piece(rightForearm, new ModelPart[]{r, b, rightArm}, 7.15f),
                    new Piece(neck, new ModelPart[]{r, b}, 7.30f),
                    new Piece(leftArm, new ModelPart[]{r, b}, 7.42f),
                    new Piece(rightArm, new ModelPart[]{r, b}, 7.50f),
                    new Piece(rightRobeSide, new ModelPart[]{r, b}, 7.60f),
                    new Piece(leftRobeSide, new ModelPart[]{r, b}, 7.66f),
                    new Piece(rightRobe, new ModelPart[]{r, b}, 7.76f),
                    new Piece(leftRobe, new ModelPart[]{r, b}, 7.82f),
                    new Piece(body, new ModelPart[]{r}, 7.98f),
                    new Piece(rightLeg, new ModelPart[]{r}, 8.12f),
                    new Piece(leftLeg, new ModelPart[]{r}, 8.22f),
            };
        }
        return pieces;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buf, int light, int ov, int col) {
        if (deathT < 0) { super.renderToBuffer(pose, buf, light, ov, col); return; }
        Piece[] ps = pieces();
        // Visibility from setupAnim, including armor hidden by cracks, is saved so it can be
        // restored after the dying render.
        boolean[] was = new boolean[ps.length];
        for (int i = 0; i < ps.length; i++) was[i] = ps[i].part.visible;
        // Every piece whose time has passed is hidden, so the root render draws only what is still
        // attached.
        for (Piece q : ps) if (deathT >= q.at) q.part.visible = false;
        float lift = 0f;
        int c = col;
        root.render(pose, buf, light, ov, c);
        // each detached piece is drawn on its own, with every other detached piece hidden
        for (int i = 0; i < ps.length; i++) {
            Piece q = ps[i];
            // Pieces that are not yet due, or were already hidden before death, are skipped, so
            // cracked armor does not reappear just to fall.
            if (deathT < q.at || !was[i]) continue;
            // The other detached pieces are hidden while this one draws. Otherwise, the body
            // falling at 7.98 would carry along the neck and arms that already fell on their own.
            boolean[] hide = new boolean[ps.length];
            for (int j = 0; j < ps.length; j++) {
                hide[j] = ps[j].part.visible;
                if (j != i && deathT >= ps[j].at) ps[j].part.visible = false;
            }
            q.part.visible = true;
            fall(pose, buf, light, ov, c, q, deathT - q.at, i, lift);
            for (int j = 0; j < ps.length; j++) ps[j].part.visible = hide[j];
            // The piece is hidden again so the next iteration's loop sees it as detached.
            q.part.visible = false;
        }
        for (int i = 0; i < ps.length; i++) ps[i].part.visible = was[i];
    }

    // drops a detached piece to the ground with a small bounce, sliding outward and tipping over
    private void fall(PoseStack pose, VertexConsumer buf, int light, int ov, int col,
                      Piece p, float t, int r, float lift) {
        // A fresh stack walks the ancestors and the part to find the part's pivot in model space,
        // in blocks, independent of the caller's pose.
        PoseStack m = new PoseStack();
        for (ModelPart up : p.up) up.translateAndRotate(m);
        p.part.translateAndRotate(m);
        Vector3f org = m.last().pose().transformPosition(new Vector3f());
        // Seeded by entity id and piece index, so every frame gives a piece the same direction,
        // speed and tilt.
        Random rng = new Random(seed * 31L + r * 977L);

        float g = 22f;
        // Drop time to a floor at y 1.32, where y points down. Example: pivot y 0.3 leaves a 1.02
        // drop, so tLand = √(2.04 / 22) ≈ 0.30 s. A pivot at or below the floor lands at once.
        float tLand = (float) Math.sqrt(2 * Math.max(0f, 1.3199999f - org.y) / g);
        float tf = Math.min(t, tLand);
        float dy = 0.5f * g * tf * tf;
        if (t > tLand) {
            float u = t - tLand;
            // After landing, a rebound of up to 0.16 follows the positive half of sin(12u) and
            // fades to nothing by u = 0.4 s.
            dy -= 0.16f * Math.max(0f, Mth.sin(u * 12f)) * Math.max(0f, 1f - u * 2.5f);
        }

        float ox = org.x, oz = org.z;
        float h = (float) Math.sqrt(ox * ox + oz * oz);
        // Slide direction points outward from the model's vertical axis. A pivot within 0.001 of
        // that axis gets a random direction instead.
        float dx = h < 0.001f ? (rng.nextFloat() - 0.5f) : ox / h;
        float dz = h < 0.001f ? (rng.nextFloat() - 0.5f) : oz / h;
        // Slide distance ramps up linearly until 0.25 s after landing, then holds, with its final
        // reach scaled by a random 0.35 to 1. The 0.2 floor guards the division when tLand is near
        // zero.
        float roll = (0.35f + 0.65f * rng.nextFloat()) * Math.min(t, tLand + 0.25f) / Math.max(0.2f, tLand + 0.25f);
        // Tip angle grows at a random 2.5 to 5.5 radians per second until landing, then freezes.
        float amt = (2.5f + 3.0f * rng.nextFloat()) * Math.min(t, tLand);
        float bx = rng.nextFloat() - 0.5f, bz = rng.nextFloat() - 0.5f;
        float bl = (float) Math.sqrt(bx * bx + bz * bz);

        pose.pushPose();
        // Applied before the ancestor transforms, so the slide and the drop happen in model space
        // rather than tilted with the body.
        pose.translate(dx * roll, dy + lift * 0.7f, dz * roll);
        for (ModelPart up : p.up) up.translateAndRotate(pose);
        float px = p.part.x / 16f, py = p.part.y / 16f, pz = p.part.z / 16f;
        // Rotating between a move to the part's pivot and a move back makes the piece tip about
        // its own joint. The random horizontal axis is skipped when it is too short to normalize.
        pose.translate(px, py, pz);
        if (bl > 0.001f) {
            pose.rotate(Axis.of(new Vector3f(bx / bl, 0f, bz / bl)).rotation(amt));
        }
        pose.translate(-px, -py, -pz);
        p.part.render(pose, buf, light, ov, col);
        pose.popPose();
    }

    @SuppressWarnings("unused")
    private static int darken(int argb, float amt) {
        if (amt <= 0) return argb;
        float k = 1f - amt;
        return ARGB.color(ARGB.alpha(argb),
                Math.round(ARGB.red(argb) * k),
                Math.round(ARGB.green(argb) * k),
                Math.round(ARGB.blue(argb) * k));
    }

    private static final float GROUND = 1.5f;
}
