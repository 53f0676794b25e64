/*
 * Builds and poses the client model for the Rotten entity: a tall body on two legs, a skirt of
 * hanging strands, long arms with jointed claws, a three-eyed head and eight jointed roots on the
 * back. createBodyLayer defines the mesh and texture layout, and the constructor looks each
 * animated part up by name, so the names in the two must agree. Each frame, setupAnim resets every
 * part, fills the channel array v from keyframe clips (a preview, death, intro or the entity's
 * current phase), and then adds procedural gait, breathing, sway, writhe and blinking. Finally it
 * writes those values onto the parts.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.Rotten;
import com.torrolor.saga.entity.boss.BossAnim;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class RottenModel extends HierarchicalModel<Rotten> {
    /**
     * Layer key for this model, built from Aoso.id("rotten") and the layer name "main".
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("rotten"), "main");
    /** Animation channel names; the index constants below point into this array. */
    public static final String[] CHANNELS = {
            "body.rx", "body.ry", "body.rz", "neck.rx", "neck.ry",
            "head.rx", "head.ry", "head.rz", "jaw.rx",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "handR.rx", "handR.rz", "clawR",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "handL.rx", "handL.rz", "clawL",
            "legR.rx", "legR.rz", "legL.rx", "legL.rz", "skirt.rx",
            "eyeR.shut", "eyeL.shut", "eye3.shut", "eyes.wide", "eye3.grow",
            "roots.spread", "roots.writhe", "roots.crumble",
            "still", "nowalk", "nolook"};
    /**
     * Each value is an index into CHANNELS. ARMR (9) and ARML (16) are the first of two
     * seven-channel blocks in the order rx, ry, rz, fore rx, hand rx, hand rz, claw, and setupAnim
     * reads them as b + 0 through b + 6. Any edit to CHANNELS must keep these numbers and that
     * block layout in step.
     */
    private static final int
            BODY_RX = 0, BODY_RY = 1, BODY_RZ = 2, NECK_RX = 3, NECK_RY = 4,
            HEAD_RX = 5, HEAD_RY = 6, HEAD_RZ = 7, JAW_RX = 8,
            ARMR = 9, ARML = 16, LEGR_RX = 23, LEGR_RZ = 24, LEGL_RX = 25, LEGL_RZ = 26,
            SKIRT_RX = 27, EYER_SHUT = 28, EYEL_SHUT = 29, EYE3_SHUT = 30,
            EYES_WIDE = 31, EYE3_GROW = 32, ROOTS_SPREAD = 33, ROOTS_WRITHE = 34, ROOTS_CRUMBLE = 35,
            STILL = 36, NOWALK = 37, NOLOOK = 38;

    /**
     * Not final, because setupAnim replaces it every frame with the result of anims.fresh().
     */
    private AnimSet anims = AnimSet.load("rotten", CHANNELS);
    /**
     * Per-frame channel values, one slot per CHANNELS entry. setupAnim zeroes it, clips add into
     * it, procedural motion adds on top, and the parts then read it.
     */
    private final float[] v = new float[CHANNELS.length];
    /**
     * Scratch array of the same length, handed only to BossAnim.mix in the live branch.
     */
    private final float[] tmp = new float[CHANNELS.length];

    /**
     * These parts are referenced directly; the skirt is kept only as the parent for the strand
     * lookups.
     */
    private final ModelPart root, skirt, body, neck, head, jaw, eye3;
    /**
     * Twelve skirt strands, strand_0 to strand_11.
     */
    private final ModelPart[] strand = new ModelPart[12];
    private final ModelPart[] leg = new ModelPart[2], ear = new ModelPart[2], eye = new ModelPart[2];
    private final ModelPart[] arm = new ModelPart[2], forearm = new ModelPart[2], hand = new ModelPart[2], thumb = new ModelPart[2];
    private final ModelPart[][] finger = new ModelPart[2][4], fingerB = new ModelPart[2][4];
    /**
     * Eight roots with three segments each: [i][0] is root_i on the body, [i][1] its b child,
     * [i][2] the c child of b. The root_id pieces also hang from b, but they are not stored here,
     * so they move only with their parent.
     */
    private final ModelPart[][] rootSeg = new ModelPart[8][3];

    /**
     * Resolves the baked parts by the exact child names and nesting used in createBodyLayer. Index
     * 0 is always the right side and index 1 the left, which claw and setupAnim rely on.
     */
    public RottenModel(ModelPart root) {
        this.root = root;
        this.skirt = root.getChild("skirt");
        // Strands are children of the skirt, not of root.
        for (int i = 0; i < 12; i++) strand[i] = skirt.getChild("strand_" + i);
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.jaw = head.getChild("jaw");
        this.eye3 = head.getChild("eye3");
        // The side name is a prefix for each limb, ear and eye, so "right_" lands at index 0 and
        // "left_" at index 1.
        String[] sides = {"right", "left"};
        for (int s = 0; s < 2; s++) {
            String side = sides[s];
            leg[s] = root.getChild(side + "_leg");
            ear[s] = head.getChild(side + "_ear");
            eye[s] = head.getChild(side + "_eye");
            arm[s] = body.getChild(side + "_arm");
            forearm[s] = arm[s].getChild(side + "_forearm");
            hand[s] = forearm[s].getChild(side + "_hand");
            thumb[s] = hand[s].getChild(side + "_thumb");
            // The finger index matches the suffix on both hands, but the hands are mirrored:
            // finger0 sits at x = 2.9 on the right and x = -2.9 on the left. Only the first two
            // joints are stored; each fingertip part follows its b joint.
            for (int i = 0; i < 4; i++) {
                finger[s][i] = hand[s].getChild(side + "_finger" + i);
                fingerB[s][i] = finger[s][i].getChild(side + "_finger" + i + "b");
            }
        }
        // Each root is a chain body → root_i → root_ib → root_ic, walked one level at a time.
        for (int i = 0; i < 8; i++) {
            rootSeg[i][0] = body.getChild("root_" + i);
            rootSeg[i][1] = rootSeg[i][0].getChild("root_" + i + "b");
            rootSeg[i][2] = rootSeg[i][1].getChild("root_" + i + "c");
        }
    }

    /**
     * Defines the full part tree on a 256×256 texture. Y grows downward in model space, so
     * negative offsets place parts higher: the legs and skirt hang from y = -26 and the body
     * pivots at y = -28. Left-side limbs reuse the right-side texture offsets with mirror() and
     * negated x offsets and z rotations.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition md = new MeshDefinition();
        PartDefinition root = md.getRoot();
        // The skirt has no cubes of its own. It is only a shared pivot for the strands.
        PartDefinition skirt = root.addOrReplaceChild("skirt", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0, -26, 0.4f, 0, 0, 0));
        // The twelve strands are placed in a ring around the skirt pivot with different lengths
        // and slight outward tilts. Each box starts at y = 0 and extends downward, so a strand
        // rotates about its top.
        skirt.addOrReplaceChild("strand_0", CubeListBuilder.create().texOffs(159, 33)
                .addBox(-1.6f, 0, -1.2f, 3.2f, 49.2f, 2.4f), PartPose.offsetAndRotation(1.3112f, 0, 4.9003f, 0.0392f, 0, -0.0079f));
        skirt.addOrReplaceChild("strand_1", CubeListBuilder.create().texOffs(239, 37)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 42, 2.4f), PartPose.offsetAndRotation(4.3698f, 0, 3.7471f, 0.03f, 0, -0.0265f));
        skirt.addOrReplaceChild("strand_2", CubeListBuilder.create().texOffs(202, 48)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 35, 2.4f), PartPose.offsetAndRotation(6.2574f, 0, 1.5899f, 0.0127f, 0, -0.0379f));
        skirt.addOrReplaceChild("strand_3", CubeListBuilder.create().texOffs(0, 35)
                .addBox(-1.6f, 0, -1.2f, 3.2f, 47, 2.4f), PartPose.offsetAndRotation(6.4684f, 0, -0.9933f, -0.0079f, 0, -0.0392f));
        skirt.addOrReplaceChild("strand_4", CubeListBuilder.create().texOffs(159, 33)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 38, 2.4f), PartPose.offsetAndRotation(4.9462f, 0, -3.3104f, -0.0265f, 0, -0.03f));
        skirt.addOrReplaceChild("strand_5", CubeListBuilder.create().texOffs(239, 37)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 49.6f, 2.4f), PartPose.offsetAndRotation(2.0987f, 0, -4.7405f, -0.0379f, 0, -0.0127f));
        skirt.addOrReplaceChild("strand_6", CubeListBuilder.create().texOffs(202, 48)
                .addBox(-1.6f, 0, -1.2f, 3.2f, 31, 2.4f), PartPose.offsetAndRotation(-1.3112f, 0, -4.9003f, -0.0392f, 0, 0.0079f));
        skirt.addOrReplaceChild("strand_7", CubeListBuilder.create().texOffs(0, 35)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 45.2f, 2.4f), PartPose.offsetAndRotation(-4.3698f, 0, -3.7471f, -0.03f, 0, 0.0265f));
        skirt.addOrReplaceChild("strand_8", CubeListBuilder.create().texOffs(159, 33)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 48.4f, 2.4f), PartPose.offsetAndRotation(-6.2574f, 0, -1.5899f, -0.0127f, 0, 0.0379f));
        skirt.addOrReplaceChild("strand_9", CubeListBuilder.create().texOffs(239, 37)
                .addBox(-1.6f, 0, -1.2f, 3.2f, 36.8f, 2.4f), PartPose.offsetAndRotation(-6.4684f, 0, 0.9933f, 0.0079f, 0, 0.0392f));
        skirt.addOrReplaceChild("strand_10", CubeListBuilder.create().texOffs(202, 48)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 47.6f, 2.4f), PartPose.offsetAndRotation(-4.9462f, 0, 3.3104f, 0.0265f, 0, 0.03f));
        skirt.addOrReplaceChild("strand_11", CubeListBuilder.create().texOffs(0, 35)
                .addBox(-1.3f, 0, -1.2f, 2.6f, 40.8f, 2.4f), PartPose.offsetAndRotation(-2.0987f, 0, 4.7405f, 0.0379f, 0, 0.0127f));
        // Two boxes per leg: a 25.2-tall shaft and a wider foot block starting at y = 22.4 near
        // its lower end.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(221, 37)
                .addBox(-2.2f, 0, -2.2f, 4.4f, 25.2f, 4.4f).texOffs(55, 59)
                .addBox(-2.7f, 22.4f, -3.2f, 5.4f, 5.2f, 5.4f), PartPose.offset(-3.4f, -26, 0));
        // The mirror()/mirror(false) pairs flip the texture only for the box between them and
        // leave later boxes unmirrored.
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(221, 37).mirror()
                .addBox(-2.2f, 0, -2.2f, 4.4f, 25.2f, 4.4f).mirror(false).texOffs(55, 59).mirror()
                .addBox(-2.7f, 22.4f, -3.2f, 5.4f, 5.2f, 5.4f).mirror(false), PartPose.offset(3.4f, -26, 0));
        // The torso is stacked from the pelvis (y 0 to 6) up to the shoulder bar and the two
        // shoulder blocks at about y = -37 to -40. All cubes extend upward from the pivot because
        // their y ranges are negative.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(114, 33).addBox(-6.8f, 0, -4.4f, 13.6f, 6, 8.8f)
                .texOffs(107, 48).addBox(-4, -10, -3.2f, 8, 10.8f, 6.4f)
                .texOffs(174, 18).addBox(-6, -19.6f, -4.6f, 12, 10.4f, 8.6f)
                .texOffs(69, 0).addBox(-8.8f, -35.2f, -5.6f, 17.6f, 17.2f, 10.8f)
                .texOffs(126, 0).addBox(-11.6f, -37.6f, -4.8f, 23.2f, 6, 9.6f)
                .texOffs(53, 44).addBox(-6.4f, -37.2f, 3.2f, 12.8f, 9.2f, 5.2f)
                .texOffs(212, 48).addBox(-1.2f, -32, 5, 2.4f, 32, 1.8f)
                .texOffs(216, 18).addBox(-19.2f, -39.6f, -4.6f, 9.2f, 9.2f, 9.2f).mirror()
                .texOffs(216, 18).addBox(10, -39.6f, -4.6f, 9.2f, 9.2f, 9.2f).mirror(false),
                PartPose.offsetAndRotation(0, -28, 0, 0, 0, 0));
        // The neck is pitched forward 0.62 rad at rest, and the head below is pitched back 0.58
        // rad, so the two nearly cancel. setupAnim adds to these rest angles rather than replacing
        // them.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(12, 49).addBox(-2.4f, -12.4f, -2.4f, 4.8f, 13.2f, 4.8f),
                PartPose.offsetAndRotation(0, -36.8f, -0.8f, 0.62f, 0, 0));
        // The head is a child of the neck, so neck yaw and pitch carry the head as well.
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.6f, -22.8f, -8.8f, 17.2f, 17.6f, 17.2f)
                .texOffs(192, 0).addBox(-7, -25.6f, -7.2f, 14, 3.2f, 14)
                .texOffs(12, 72).addBox(-8, -14.4f, -9.8f, 16, 2.8f, 2)
                .texOffs(171, 37).addBox(-9, -8.8f, -8.4f, 18, 3.6f, 6.8f)
                .texOffs(126, 16).addBox(-6.4f, -5.6f, -9.2f, 12.8f, 5.6f, 10.8f)
                .texOffs(12, 35).addBox(-5.8f, -5, -8.6f, 11.6f, 4.6f, 8.8f),
                PartPose.offsetAndRotation(0, -11.6f, -0.4f, -0.58f, 0, 0));
        // The jaw hinges at the head's lower front and already rests slightly open at 0.1 rad.
        // JAW_RX adds to that.
        PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(69, 28).addBox(-6, 0, -10, 12, 5.2f, 10.4f)
                .texOffs(171, 61).addBox(-2.8f, 4.4f, -9.6f, 5.6f, 2, 5.2f),
                PartPose.offsetAndRotation(0, -0.6f, 1.2f, 0.1f, 0, 0));
        // The upper teeth are fixed to the head, and the lower teeth on the jaw, so only the lower
        // row moves when the jaw opens.
        head.addOrReplaceChild("teethU", CubeListBuilder.create()
                        .texOffs(129, 66).addBox(-5.8f, 0, -8.9f, 1.2f, 4.4f, 1.1f)
                        .texOffs(249, 60).addBox(-4.4f, 0, -8.9f, 1.2f, 6.6f, 1.1f)
                        .texOffs(152, 58).addBox(-3, 0, -8.9f, 1.2f, 7.8f, 1.1f)
                        .texOffs(129, 66).addBox(-1.5f, 0, -8.9f, 1.2f, 8.6f, 1.1f)
                        .texOffs(249, 60).addBox(0.1f, 0, -8.9f, 1.2f, 7.2f, 1.1f)
                        .texOffs(152, 58).addBox(1.6f, 0, -8.9f, 1.2f, 8.8f, 1.1f)
                        .texOffs(129, 66).addBox(3.1f, 0, -8.9f, 1.2f, 6.4f, 1.1f)
                        .texOffs(249, 60).addBox(4.6f, 0, -8.9f, 1.2f, 4.6f, 1.1f),
                PartPose.offsetAndRotation(0, -1.2f, 0, 0, 0, 0));
        jaw.addOrReplaceChild("teethL", CubeListBuilder.create()
                        .texOffs(152, 67).addBox(-5.36f, -4, -9.5f, 1.12f, 4, 1.1f)
                        .texOffs(119, 66).addBox(-3.76f, -6.2f, -9.5f, 1.12f, 6.2f, 1.1f)
                        .texOffs(248, 11).addBox(-2.16f, -5.4f, -9.5f, 1.12f, 5.4f, 1.1f)
                        .texOffs(152, 67).addBox(-0.56f, -7, -9.5f, 1.12f, 7, 1.1f)
                        .texOffs(119, 66).addBox(1.04f, -5.6f, -9.5f, 1.12f, 5.6f, 1.1f)
                        .texOffs(248, 11).addBox(2.64f, -6.6f, -9.5f, 1.12f, 6.6f, 1.1f)
                        .texOffs(152, 67).addBox(4.24f, -4.2f, -9.5f, 1.12f, 4.2f, 1.1f),
                PartPose.offsetAndRotation(0, 0.4f, 0, 0, 0, 0));
        // The ears are angled outward by mirrored y and z rotations. setupAnim does not pose them.
        head.addOrReplaceChild("right_ear", CubeListBuilder.create().texOffs(171, 48).mirror()
                .addBox(-14, -6, -0.6f, 14, 11.2f, 1.2f).mirror(false),
                PartPose.offsetAndRotation(-8.2f, -15.2f, 0.4f, 0.1f, -0.55f, -0.42f));
        head.addOrReplaceChild("right_eye", CubeListBuilder.create()
                .texOffs(53, 35).addBox(-2.4f, -2.4f, -0.7f, 4.8f, 4.8f, 1.2f),
                PartPose.offsetAndRotation(-3.7f, -11.2f, -8.9f, 0, 0, 0));
        head.addOrReplaceChild("left_ear", CubeListBuilder.create().texOffs(171, 48)
                .addBox(0, -6, -0.6f, 14, 11.2f, 1.2f),
                PartPose.offsetAndRotation(8.2f, -15.2f, 0.4f, 0.1f, 0.55f, 0.42f));
        head.addOrReplaceChild("left_eye", CubeListBuilder.create()
                .texOffs(53, 35).addBox(-2.4f, -2.4f, -0.7f, 4.8f, 4.8f, 1.2f),
                PartPose.offsetAndRotation(3.7f, -11.2f, -8.9f, 0, 0, 0));
        // The third eye sits centred above the other two. setupAnim can scale it through
        // eye3.grow.
        head.addOrReplaceChild("eye3", CubeListBuilder.create()
                .texOffs(107, 66).addBox(-2.2f, -2.2f, -0.7f, 4.4f, 4.4f, 1.2f),
                PartPose.offsetAndRotation(0, -18, -8.9f, 0, 0, 0));
        // The arm pivots at the shoulder block and hangs down 25.6. The forearm pivot at y = 25.2
        // puts the elbow just above the arm's end.
        PartDefinition arm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(89, 44).addBox(-2.2f, 0, -2.2f, 4.4f, 25.6f, 4.4f),
                PartPose.offsetAndRotation(-14.8f, -35.2f, 0, -0.22f, 0, 0.1f));
        // The first box is an elbow knob reaching 1.8 above the forearm pivot. The second is the
        // shaft.
        PartDefinition fore = arm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                .texOffs(32, 49).addBox(-2.6f, -1.8f, -2.6f, 5.2f, 4.4f, 5.2f)
                .texOffs(136, 48).addBox(-1.9f, 0, -1.9f, 3.8f, 23.6f, 3.8f),
                PartPose.offsetAndRotation(0, 25.2f, 0, -0.32f, 0, 0));
        // The hand hangs from the forearm end at y = 23.2, and the fingers start near its bottom
        // edge at y = 9.2.
        PartDefinition hnd = fore.addOrReplaceChild("right_hand", CubeListBuilder.create()
                        .texOffs(32, 59).addBox(-4, 0, -1.7f, 8, 9.6f, 3.4f),
                PartPose.offsetAndRotation(0, 23.2f, 0, -0.1f, 0, 0));
        // Each finger is a three-joint chain (base, b, tip) with a fixed rest curl of -0.3, -0.45
        // and -0.7 rad. The outer fingers, 0 and 3, are shorter (8.5) than the middle two (9.5),
        // so their b joint is attached at 8.1 instead of 9.1.
        hnd.addOrReplaceChild("right_finger0", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 8.5f, 1.8f),
                        PartPose.offsetAndRotation(2.9f, 9.2f, -0.4f, -0.3f, 0, 0.12f))
                .addOrReplaceChild("right_finger0b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 8.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("right_finger0t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        hnd.addOrReplaceChild("right_finger1", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 9.5f, 1.8f),
                        PartPose.offsetAndRotation(0.96f, 9.2f, -0.4f, -0.3f, 0, 0.04f))
                .addOrReplaceChild("right_finger1b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 9.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("right_finger1t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        hnd.addOrReplaceChild("right_finger2", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 9.5f, 1.8f),
                        PartPose.offsetAndRotation(-0.96f, 9.2f, -0.4f, -0.3f, 0, -0.04f))
                .addOrReplaceChild("right_finger2b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 9.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("right_finger2t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        hnd.addOrReplaceChild("right_finger3", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 8.5f, 1.8f),
                        PartPose.offsetAndRotation(-2.9f, 9.2f, -0.4f, -0.3f, 0, -0.12f))
                .addOrReplaceChild("right_finger3b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 8.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("right_finger3t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        // The thumb starts higher on the hand's outer edge (y 2.4) and is splayed 0.6 rad outward.
        // It has two joints, not three.
        hnd.addOrReplaceChild("right_thumb", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 8.4f, 1.8f),
                        PartPose.offsetAndRotation(4, 2.4f, -1.2f, -0.5f, 0, 0.6f))
                .addOrReplaceChild("right_thumbt", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 8, 0, -0.6f, 0, 0));
        // The left arm reuses the arm, forearm and hand locals for the new chain. From here on
        // they refer to the left side.
        arm = body.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(89, 44).mirror()
                        .addBox(-2.2f, 0, -2.2f, 4.4f, 25.6f, 4.4f).mirror(false),
                PartPose.offsetAndRotation(14.8f, -35.2f, 0, -0.22f, 0, -0.1f));
        fore = arm.addOrReplaceChild("left_forearm", CubeListBuilder.create().texOffs(32, 49).mirror()
                .addBox(-2.6f, -1.8f, -2.6f, 5.2f, 4.4f, 5.2f).mirror(false)
                .texOffs(136, 48).mirror().addBox(-1.9f, 0, -1.9f, 3.8f, 23.6f, 3.8f).mirror(false),
                PartPose.offsetAndRotation(0, 25.2f, 0, -0.32f, 0, 0));
        hnd = fore.addOrReplaceChild("left_hand", CubeListBuilder.create().texOffs(32, 59).mirror()
                        .addBox(-4, 0, -1.7f, 8, 9.6f, 3.4f).mirror(false),
                PartPose.offsetAndRotation(0, 23.2f, 0, -0.1f, 0, 0));
        // The left fingers mirror the right ones: finger0 is at x = -2.9 with z rotation -0.12
        // where the right one has +2.9 and +0.12.
        hnd.addOrReplaceChild("left_finger0", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 8.5f, 1.8f),
                        PartPose.offsetAndRotation(-2.9f, 9.2f, -0.4f, -0.3f, 0, -0.12f))
                .addOrReplaceChild("left_finger0b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 8.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("left_finger0t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        hnd.addOrReplaceChild("left_finger1", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 9.5f, 1.8f),
                        PartPose.offsetAndRotation(-0.96f, 9.2f, -0.4f, -0.3f, 0, -0.04f))
                .addOrReplaceChild("left_finger1b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 9.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("left_finger1t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        hnd.addOrReplaceChild("left_finger2", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 9.5f, 1.8f),
                        PartPose.offsetAndRotation(0.96f, 9.2f, -0.4f, -0.3f, 0, 0.04f))
                .addOrReplaceChild("left_finger2b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 9.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("left_finger2t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        hnd.addOrReplaceChild("left_finger3", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 8.5f, 1.8f),
                        PartPose.offsetAndRotation(2.9f, 9.2f, -0.4f, -0.3f, 0, 0.12f))
                .addOrReplaceChild("left_finger3b", CubeListBuilder.create().texOffs(152, 48).addBox(-0.8f, 0, -0.8f, 1.6f, 7.6f, 1.6f),
                        PartPose.offsetAndRotation(0, 8.1f, 0, -0.45f, 0, 0))
                .addOrReplaceChild("left_finger3t", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 7.4f, 0, -0.7f, 0, 0));
        hnd.addOrReplaceChild("left_thumb", CubeListBuilder.create().texOffs(248, 0).addBox(-0.9f, 0, -0.9f, 1.8f, 8.4f, 1.8f),
                        PartPose.offsetAndRotation(-4, 2.4f, -1.2f, -0.5f, 0, -0.6f))
                .addOrReplaceChild("left_thumbt", CubeListBuilder.create().texOffs(249, 51).addBox(-0.64f, 0, -1.0f, 1.28f, 7.2f, 1.4f),
                        PartPose.offsetAndRotation(0, 8, 0, -0.6f, 0, 0));
        // Each root grows upward from the upper back. r is reassigned to the b segment so that
        // both c and d attach to b, and the last four segments come off b as a fork.
        PartDefinition r = body.addOrReplaceChild("root_0", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -16, -1.5f, 3, 16, 3),
                PartPose.offsetAndRotation(-2.8f, -36.4f, 4.4f, -0.55f, 0, -0.18f));
        r = r.addOrReplaceChild("root_0b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -14, -1.1f, 2.2f, 14, 2.2f),
                PartPose.offsetAndRotation(0, -15.4f, 0, -0.3f, 0, -0.25f));
        // The c segment continues the root from b's tip at -13.4.
        r.addOrReplaceChild("root_0c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -12, -0.7f, 1.4f, 12, 1.4f),
                PartPose.offsetAndRotation(0, -13.4f, 0, 0.35f, 0, 0.3f));
        // The d segment branches sideways from b's middle at y = -7, tilted 0.9 rad. It is not
        // tracked in rootSeg.
        r.addOrReplaceChild("root_0d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -7, 0, 0, 0, -0.9f));
        r = body.addOrReplaceChild("root_1", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -16, -1.5f, 3, 16, 3),
                PartPose.offsetAndRotation(2.8f, -36.4f, 4.4f, -0.55f, 0, 0.18f));
        r = r.addOrReplaceChild("root_1b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -14, -1.1f, 2.2f, 14, 2.2f),
                PartPose.offsetAndRotation(0, -15.4f, 0, 0.3f, 0, 0.25f));
        r.addOrReplaceChild("root_1c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -12, -0.7f, 1.4f, 12, 1.4f),
                PartPose.offsetAndRotation(0, -13.4f, 0, -0.35f, 0, -0.3f));
        r.addOrReplaceChild("root_1d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -7, 0, 0, 0, 0.9f));
        r = body.addOrReplaceChild("root_2", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -16, -1.5f, 3, 16, 3),
                PartPose.offsetAndRotation(-7.6f, -36.8f, 4, -0.35f, 0, -0.62f));
        r = r.addOrReplaceChild("root_2b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -14, -1.1f, 2.2f, 14, 2.2f),
                PartPose.offsetAndRotation(0, -15.4f, 0, -0.3f, 0, -0.25f));
        r.addOrReplaceChild("root_2c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -12, -0.7f, 1.4f, 12, 1.4f),
                PartPose.offsetAndRotation(0, -13.4f, 0, 0.35f, 0, 0.3f));
        r.addOrReplaceChild("root_2d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -7, 0, 0, 0, -0.9f));
        r = body.addOrReplaceChild("root_3", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -16, -1.5f, 3, 16, 3),
                PartPose.offsetAndRotation(7.6f, -36.8f, 4, -0.35f, 0, 0.62f));
        r = r.addOrReplaceChild("root_3b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -14, -1.1f, 2.2f, 14, 2.2f),
                PartPose.offsetAndRotation(0, -15.4f, 0, 0.3f, 0, 0.25f));
        r.addOrReplaceChild("root_3c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -12, -0.7f, 1.4f, 12, 1.4f),
                PartPose.offsetAndRotation(0, -13.4f, 0, -0.35f, 0, -0.3f));
        r.addOrReplaceChild("root_3d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -7, 0, 0, 0, 0.9f));
        r = body.addOrReplaceChild("root_4", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -16, -1.5f, 3, 16, 3),
                PartPose.offsetAndRotation(-12.8f, -37.2f, 2, -0.1f, 0, -1.05f));
        r = r.addOrReplaceChild("root_4b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -14, -1.1f, 2.2f, 14, 2.2f),
                PartPose.offsetAndRotation(0, -15.4f, 0, -0.3f, 0, -0.25f));
        r.addOrReplaceChild("root_4c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -12, -0.7f, 1.4f, 12, 1.4f),
                PartPose.offsetAndRotation(0, -13.4f, 0, 0.35f, 0, 0.3f));
        r.addOrReplaceChild("root_4d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -7, 0, 0, 0, -0.9f));
        r = body.addOrReplaceChild("root_5", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -16, -1.5f, 3, 16, 3),
                PartPose.offsetAndRotation(12.8f, -37.2f, 2, -0.1f, 0, 1.05f));
        r = r.addOrReplaceChild("root_5b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -14, -1.1f, 2.2f, 14, 2.2f),
                PartPose.offsetAndRotation(0, -15.4f, 0, 0.3f, 0, 0.25f));
        r.addOrReplaceChild("root_5c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -12, -0.7f, 1.4f, 12, 1.4f),
                PartPose.offsetAndRotation(0, -13.4f, 0, -0.35f, 0, -0.3f));
        r.addOrReplaceChild("root_5d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -7, 0, 0, 0, 0.9f));
        // Roots 6 and 7 sit lower on the back (y = -28) and are shorter (13, 12 and 10 per
        // segment), with their forks at -6 instead of -7.
        r = body.addOrReplaceChild("root_6", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -13, -1.5f, 3, 13, 3),
                PartPose.offsetAndRotation(-6, -28, 5.6f, -1.05f, 0, -0.45f));
        r = r.addOrReplaceChild("root_6b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -12, -1.1f, 2.2f, 12, 2.2f),
                PartPose.offsetAndRotation(0, -12.4f, 0, -0.3f, 0, -0.25f));
        r.addOrReplaceChild("root_6c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -10, -0.7f, 1.4f, 10, 1.4f),
                PartPose.offsetAndRotation(0, -11.4f, 0, 0.35f, 0, 0.3f));
        r.addOrReplaceChild("root_6d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -6, 0, 0, 0, -0.9f));
        r = body.addOrReplaceChild("root_7", CubeListBuilder.create().texOffs(77, 59)
                        .addBox(-1.5f, -13, -1.5f, 3, 13, 3),
                PartPose.offsetAndRotation(6, -28, 5.6f, -1.05f, 0, 0.45f));
        r = r.addOrReplaceChild("root_7b", CubeListBuilder.create().texOffs(193, 61)
                        .addBox(-1.1f, -12, -1.1f, 2.2f, 12, 2.2f),
                PartPose.offsetAndRotation(0, -12.4f, 0, 0.3f, 0, 0.25f));
        r.addOrReplaceChild("root_7c",
                CubeListBuilder.create().texOffs(249, 37).addBox(-0.7f, -10, -0.7f, 1.4f, 10, 1.4f),
                PartPose.offsetAndRotation(0, -11.4f, 0, -0.35f, 0, -0.3f));
        r.addOrReplaceChild("root_7d",
                CubeListBuilder.create().texOffs(124, 66)
                        .addBox(-0.6f, -6.8f, -0.6f, 1.2f, 6.8f, 1.2f),
                PartPose.offsetAndRotation(0, -6, 0, 0, 0, 0.9f));
        // Texture size 256×256 must match the texture the entity is rendered with, since every
        // texOffs above is in those pixel coordinates.
        return LayerDefinition.create(md, 256, 256);
    }

    /**
     * Hands the top part to HierarchicalModel, which uses it to reach every part for rendering and
     * for getAllParts in setupAnim.
     */
    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Adds a claw curl of strength amt on side s on top of the current pose. Each finger base
     * bends by -0.35·amt and the middle joint by -0.45·amt. When amt is positive, the fingers also
     * fan out by (i - 1.5)·0.18·amt, mirrored by side, and the thumb swings 0.3·amt toward them.
     * For example, with amt = 1 on the right, fingers 0 to 3 get z deltas of -0.27, -0.09, 0.09
     * and 0.27 and the thumb gets -0.3. A negative amt straightens the fingers with no fan.
     */
    private void claw(int s, float amt) {
        // dir flips the fan and thumb on the left hand, whose fingers are placed mirror-wise.
        float dir = s == 0 ? 1 : -1;
        for (int i = 0; i < 4; i++) {
            finger[s][i].xRot += -0.35f * amt;
            fingerB[s][i].xRot += -0.45f * amt;
            // The sign of (i - 1.5) spreads fingers 0–1 one way and fingers 2–3 the other, around
            // the hand's centre line.
            if (amt > 0) finger[s][i].zRot += (i - 1.5f) * 0.18f * amt * dir;
        }
        thumb[s].zRot += 0.3f * amt * -dir;
    }

    /**
     * Sets how open an eye is by squashing it vertically.
     */
    private static void lid(ModelPart p, float open) {
        // The floor of 0.08 keeps a shut eye as a thin slit rather than collapsing it to zero
        // height.
        p.yScale = Math.max(0.08f, open);
    }

    /** Maps the entity's current phase to the clip played during it. */
    private static String clipOf(int phase, Rotten r) {
        // Phase 2 picks between two rake clips based on isDeep. Phases 0 and 1, and any phase
        // without a case, fall back to "idle".
        return switch (phase) {
            case 2 -> r.isDeep() ? "rake2" : "rake";
            case 3 -> "sink";
            case 4 -> "under";
            case 5 -> "rise";
            case 6 -> "stuck";
            case 7 -> "stare";
            case 8 -> "roots";
            case 9 -> "deep";
            case 10 -> "gorge";
            case 11 -> "mire";
            default -> "idle";
        };
    }

    /**
     * Runs every frame. It starts from the rest pose, builds channel values in v, and adds those
     * values plus procedural motion onto the parts. The branch order sets priority: an active
     * preview, then death, then intro, then the live phase clips mixed by BossAnim. Everything
     * later uses +=, so it depends on the reset at the start.
     */
    @Override
    public void setupAnim(Rotten e, float walkPos, float walkSpeed, float ageInTicks, float netHeadYaw, float headPitch) {
        // Every part is restored to its rest pose, made visible and set back to unit scale.
        // Without this, the additive rotations would build up across frames, and roots hidden or
        // shrunk by crumble, or eye scales, would stay that way.
        root.getAllParts().forEach(p -> {
            p.resetPose();
            p.visible = true;
            p.skipDraw = false;
            p.zScale = p.yScale = p.xScale = 1f;
        });
        // The fraction of a tick since the last game tick, since ageInTicks includes the partial
        // tick.
        float dt = ageInTicks - e.tickCount;
        float intro = e.introTime(dt);
        float death = e.deathSeconds();
        // Clips add into v, so it must start at zero each frame.
        Arrays.fill(v, 0);

        // Preview.get returns null when nothing is being previewed for "rotten", which skips both
        // preview branches.
        anims = anims.fresh();
        Preview pv = Preview.get("rotten");
        if (pv != null && pv.clip.equals("walk")) {               // the viewer's "walk" = ordinary locomotion
            anims.clip("idle").addTo(v, ageInTicks / 20f, 1f);
            // ageInTicks / 20 turns ticks into seconds for the idle clip. Setting walkSpeed to 1
            // makes adult reach 1 below, so the full procedural gait plays, driven by the preview
            // time scaled by 10.
            walkPos = pv.time(0) * 10f;  walkSpeed = 1f;
        } else if (pv != null && anims.has(pv.clip)) {            // any other previewed clip plays in place
            Clip c = anims.clip(pv.clip);
            c.addTo(v, pv.time(c.length), 1f);
            // Zero walk speed turns the procedural gait off, so the clip is seen on its own. A
            // preview naming a clip that AnimSet lacks falls through to the normal branches.
            walkSpeed = 0f;
        } else if (death >= 0) {
            float dying = AnimSet.smooth(death / 0.3f);           // fade the live clips out into death
            // The live clips are played only while dying is below 1 and are scaled by 1 - dying.
            // For example, at dying = 0.4 they keep 60% while the death clip comes in at 40%. Once
            // dying reaches 1, the live clips are skipped.
            if (dying < 1) { anims.play(v, e.clock, dt, ph -> clipOf(ph, e));
                for (int i = 0; i < v.length; i++) v[i] *= 1 - dying; }
            // The death clip is sampled at the seconds since death began and weighted by dying.
            anims.clip("death").addTo(v, death, dying);
            walkSpeed = 0;
        } else if (intro >= 0) {
            anims.clip("intro").addTo(v, intro, 1);
            walkSpeed = 0;
        } else {
            // Plays the clip for the entity's current phase using its clock. BossAnim.mix then
            // blends further into v, using tmp as scratch.
            anims.play(v, e.clock, dt, ph -> clipOf(ph, e));
            BossAnim.mix(e, anims, v, tmp, dt);
        }

        // control channels that scale the procedural motion below
        float still = Mth.clamp(v[STILL], 0, 1);
        // With the nolook channel at 1 the head ignores the look angles, and at 0 it follows them
        // fully.
        float nolook = 1 - Mth.clamp(v[NOLOOK], 0, 1);
        // Gait weight: a walkSpeed of 0.5 or more gives full gait. For example, walkSpeed 0.3
        // gives 0.6, and a nowalk value of 0.5 halves that to 0.3.
        float adult = Mth.clamp(walkSpeed * 2f, 0, 1);
        adult *= 1 - Mth.clamp(v[NOWALK], 0, 1);

        // gait: a low loping amble, pelvis weaving, arms pendulum counter-phase
        float ph = walkPos * 0.4f, sph = Mth.sin(ph), cph = Mth.cos(ph);
        // The body rolls side to side once per stride. Its forward lean is a base 0.08 plus |cos|,
        // which peaks twice per stride.
        v[BODY_RZ] += 0.09f * sph * adult;
        v[BODY_RX] += 0.08f * adult + 0.04f * Math.abs(cph) * adult;
        // The head's roll and pitch run against the body's, so the head stays steadier than the
        // torso.
        v[HEAD_RZ] -= 0.06f * sph * adult;
        v[HEAD_RX] -= 0.05f * Math.abs(cph) * adult;
        // The legs swing in opposite phase. Each arm swings opposite to the leg on its own side
        // (-cph for the right arm, +cph for the right leg), and each arm also gets a 0.1 forward
        // offset while walking.
        v[LEGR_RX] += 0.6f * cph * adult;
        v[LEGL_RX] -= 0.6f * cph * adult;
        v[ARMR] += -0.25f * cph * adult + 0.1f * adult;
        v[ARML] += 0.25f * cph * adult + 0.1f * adult;
        // Tilts all strands back while moving. It is added to each strand below, not to the skirt
        // pivot.
        v[SKIRT_RX] -= 0.12f * adult;
        // idle breathing
        float breathe = Mth.sin(ageInTicks * 0.07f);
        // Breathing is not scaled by adult or still, so it keeps running during preview, intro and
        // death. At 0.07 rad per tick one breath takes about 90 ticks.
        v[BODY_RX] += 0.03f * breathe;
        v[JAW_RX] += 0.05f * breathe;
        v[ARMR] += 0.04f * breathe;
        v[ARML] += 0.04f * breathe;

        // apply the channels in place
        body.xRot += v[BODY_RX];
        // Channels are added to the rest rotations reset above, not assigned.
        body.yRot += v[BODY_RY];
        body.zRot += v[BODY_RZ];
        neck.xRot += v[NECK_RX];
        // Look yaw is split between the neck (25%) and the head (45%), so the head turns 70% of
        // netHeadYaw in total. For example, 40° gives 10° at the neck and 18° at the head. Pitch
        // goes only to the head, at half strength.
        neck.yRot += v[NECK_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.25f * nolook;
        head.xRot += v[HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.5f * nolook;
        head.yRot += v[HEAD_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.45f * nolook;
        // slow head tilt plus an occasional sharp jerk, phase-seeded per entity
        float snap = (float) Math.pow(Math.max(0, Mth.sin(ageInTicks * 0.047f + e.getId())), 30);
        // The slow tilt and the jerk are both scaled by 1 - still, so still = 1 leaves only the
        // clip's head roll.
        head.zRot += v[HEAD_RZ] + (0.18f * Mth.sin(ageInTicks * 0.016f) + 0.35f * snap) * (1 - still);
        jaw.xRot += v[JAW_RX];

        // arms + claws, with a faint idle flex that the still channel quiets
        for (int s = 0; s < 2; s++) {
            // b is the first of the side's seven arm channels. The offsets +1 to +6 below follow
            // the CHANNELS order ry, rz, fore rx, hand rx, hand rz, claw.
            int b = s == 0 ? ARMR : ARML;
            arm[s].xRot += v[b];
            arm[s].yRot += v[b + 1];
            // The idle sway has its sign flipped per side, so the arms drift out and in together
            // in mirror.
            arm[s].zRot += v[b + 2] + (s == 0 ? 1 : -1) * 0.04f * Mth.sin(ageInTicks * 0.05f + s) * (1 - still);
            forearm[s].xRot += v[b + 3];
            hand[s].xRot += v[b + 4];
            hand[s].zRot += v[b + 5];
            // The claw channel is added on top of the fingers' rest curl. The idle flex below adds
            // to the same xRot, so the order of the two does not matter.
            claw(s, v[b + 6]);
            // The finger flex only drops to 40% at still = 1, so the fingers keep twitching
            // slightly even when held still.
            for (int i = 0; i < 4; i++) {
                finger[s][i].xRot += 0.1f * Mth.sin(ageInTicks * 0.13f + i * 1.3f + s * 2) * (1 - 0.6f * still);
                fingerB[s][i].xRot += 0.12f * Mth.sin(ageInTicks * 0.17f + i + s) * (1 - 0.6f * still);
            }
        }
        leg[0].xRot += v[LEGR_RX];
        leg[0].zRot += v[LEGR_RZ];
        leg[1].xRot += v[LEGL_RX];
        leg[1].zRot += v[LEGL_RZ];

        // the skirt strands: a slow sine drift, phase-shifted per strand
        for (int i = 0; i < 12; i++) {
            // Each strand is offset by 0.9 rad in sway phase from the next, so the skirt ripples
            // instead of swinging as one piece. The skirt channel tilts every strand by the same
            // amount.
            strand[i].xRot += 0.06f * Mth.sin(ageInTicks * 0.06f + i * 0.9f) + v[SKIRT_RX];
            strand[i].zRot += 0.05f * Mth.sin(ageInTicks * 0.05f + i * 1.7f);
        }
        // the roots: writhe (stronger when deep), fan out by the spread channel, or crumble away
        float writhe = (e.isDeep() ? 1.6f : 1f) * Math.max(0, 1f + v[ROOTS_WRITHE]), spread = Math.max(0, 1f + v[ROOTS_SPREAD]), crumble = Mth.clamp(v[ROOTS_CRUMBLE], 0, 1);
        // The writhe amplitude grows toward the tip: 0.07, 0.14 and 0.21 times writhe for the
        // three segments. writhe is 1 at a zero channel (1.6 when deep), and a channel of -1 or
        // lower stops the writhing.
        for (int i = 0; i < 8; i++)
            for (int s = 0; s < 3; s++) {
                // Different frequencies per segment and phase offsets per root keep the eight
                // roots from moving in step.
                float amp = 0.07f * (s + 1) * writhe;
                rootSeg[i][s].xRot += amp * Mth.sin(ageInTicks * (0.05f + s * 0.02f) + i * 1.3f + s);
                rootSeg[i][s].zRot += amp * Mth.cos(ageInTicks * (0.043f + s * 0.017f) + i * 0.7f + s * 2f);
            }
        // crumble shrinks each root and hides it once nearly gone
        for (int i = 0; i < 8; i++) {
            // Multiplying after writhe scales both the root's rest splay and its writhe. For
            // example, root_4 rests at z -1.05, so spread 2 fans it to about -2.1, while spread 0
            // folds every root upright.
            rootSeg[i][0].zRot *= spread;
            if (crumble > 0) {
                // Only the first segment is scaled, and the rest of the root is drawn inside it,
                // so the whole root shrinks. At crumble = 1 it keeps 5% of its size.
                rootSeg[i][0].yScale = rootSeg[i][0].xScale = rootSeg[i][0].zScale = 1f - crumble * 0.95f;
                // Above 0.97 the scale is under about 0.08, so the root is hidden. Hiding the
                // first segment also hides the segments hung from it.
                if (crumble > 0.97f) rootSeg[i][0].visible = false;
            }
        }

        // eyes + blink; "wide" holds them open, each shut channel closes one lid
        float wide = Mth.clamp(v[EYES_WIDE], 0, 1);
        // The wide channel blends the blink toward fully open, and the eye's shut channel then
        // scales that down. Each eye has its own seed, so the two eyes blink at different times.
        lid(eye[0], Mth.lerp(wide, blink(ageInTicks, e.getId() * 3 + 1), 1f) * (1 - Mth.clamp(v[EYER_SHUT], 0, 1)));
        lid(eye[1], Mth.lerp(wide, blink(ageInTicks, e.getId() * 3 + 2), 1f) * (1 - Mth.clamp(v[EYEL_SHUT], 0, 1)));
        // The third eye's blink clock runs at 0.7 speed, which lengthens its cycle.
        lid(eye3, Mth.lerp(wide, blink(ageInTicks * 0.7f, e.getId() * 3 + 3), 1f) * (1 - Mth.clamp(v[EYE3_SHUT], 0, 1)));
        // Applied after lid, so growth multiplies the current lid opening. Only width and height
        // change, not depth. A channel of 0 leaves the size unchanged.
        float grow = 1 + v[EYE3_GROW];
        eye3.xScale *= grow;
        eye3.yScale *= grow;
    }

    /** Lid openness over time: 1 while open, dipping to 0 during a short blink once per seeded cycle. */
    private static float blink(float t, int seed) {
        // The cycle length is 70 plus (seed·37 mod 50), between 70 and 119 ticks, and the seed·13
        // term shifts where the cycle starts. For example, seed 1 gives a 107-tick cycle, and at t
        // = 97 the cycle position is (97 + 13) mod 107 = 3.
        float cycle = (t + seed * 13f) % (70f + (seed * 37 % 50));
        // Open except for the first 6 ticks of each cycle.
        if (cycle > 6) return 1f;
        // A V shape: 1 at position 0, 0 at position 3 and 1 again at 6, so a blink closes and
        // reopens in 6 ticks. lid then clamps the closed eye at 0.08.
        return Math.abs(cycle - 3f) / 3f;
    }
}
