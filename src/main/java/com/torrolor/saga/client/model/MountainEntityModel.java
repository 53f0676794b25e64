/*
 * Builds and animates the layered model of the mountain entity on top of a HierarchicalModel.
 * createBodyLayer defines the named part tree, and the constructor fetches the same parts back by
 * name, so the two must stay in step. Each frame, setupAnim resets every part and then branches on
 * the caller-set pass field. FULL blends animation clips into the channel array v, adds procedural
 * sway and gait, and writes the channels onto the parts. BODY and HEAD pose their parts directly
 * from the entity's state timers instead.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.client.cutscene.Cine;
import com.torrolor.saga.entity.MountainEntity;
import com.torrolor.saga.entity.boss.BossAnim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** Model of the mountain boss: hips trailing roots, a torso with back
 *  spikes and two clawed arms, and a head with antlers, one eye and a lid.
 *  Can be rendered whole, as the body alone or as the head alone. */
public class MountainEntityModel extends HierarchicalModel<MountainEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("mountain_entity"), "main");

    /**
     * Must equal the number of rows in trunkPose, because createBodyLayer reads one row per trunk
     * and the constructor fetches root_0 to root_10.
     */
    private static final int ROOTS = 11;   // trunks trailing from the hips
    /**
     * Must not exceed the four rows of clawAt in createBodyLayer, which indexes that table by claw
     * number.
     */
    private static final int CLAWS = 4;    // claws per hand
    /**
     * The order is significant because the int constants below index this array and AnimSet.load
     * receives the names in this order. Each arm owns six consecutive channels, read as base+0 to
     * base+5 for rx, ry, rz, forearm rx, claw rx and claw splay. The last three are weights that
     * setupAnim clamps to 0..1.
     */
    public static final String[] CHANNELS = {
            "body.rx", "body.ry", "body.rz", "neck.rx", "neck.ry",
            "head.rx", "head.ry", "head.rz", "jaw.rx",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "clawR.rx", "clawR.splay",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "clawL.rx", "clawL.splay",
            "roots.rx", "rootsB.rx", "still", "nowalk", "nolook"};
    /**
     * Positions in CHANNELS; these must be updated if that array is reordered.
     */
    private static final int BODY_RX = 0, BODY_RY = 1, BODY_RZ = 2;
    private static final int NECK_RX = 3, NECK_RY = 4;
    private static final int HEAD_RX = 5, HEAD_RY = 6, HEAD_RZ = 7, JAW_RX = 8;
    /**
     * Start of each arm's six-channel block. For example, ARML + 3 = 18 is "foreL.rx" and ARML + 5
     * = 20 is "clawL.splay".
     */
    private static final int ARMR = 9, ARML = 15;

    private static final int ROOTS_RX = 21, ROOTSB_RX = 22;
    /**
     * STILL damps the idle sway, NOWALK damps the gait motion, and NOLOOK stops the neck and head
     * from following the view.
     */
    private static final int STILL = 23;
    private static final int NOWALK = 24;
    private static final int NOLOOK = 25;

    /**
     * Not final because every full-pass frame replaces it with anims.fresh().
     */
    private AnimSet anims = AnimSet.load("mountain", CHANNELS);
    /**
     * Per-frame accumulator indexed like CHANNELS, zeroed at the start of each full pass; tmp is
     * scratch space handed to the mix calls.
     */
    private final float[] v = new float[CHANNELS.length];
    private final float[] tmp = new float[CHANNELS.length];

    private final ModelPart root;
    private final ModelPart hips, body, neck, head, jaw, eye, lid;
    private final ModelPart[] roots = new ModelPart[ROOTS];
    private final ModelPart[] rootsB = new ModelPart[ROOTS];
    private final ModelPart[] rootsC = new ModelPart[ROOTS];
    private final ModelPart[] arm = new ModelPart[2];
    private final ModelPart[] forearm = new ModelPart[2];
    private final ModelPart[] hand = new ModelPart[2];
    /**
     * First index is the side (0 right, 1 left, matching the sides array in the constructor),
     * second is the claw number.
     */
    private final ModelPart[][] claw = new ModelPart[2][CLAWS];
    private final ModelPart[][] clawB = new ModelPart[2][CLAWS];
    private final ModelPart[] antler = new ModelPart[2];
    /**
     * Every part under root, walked each frame to restore the bind pose and visibility.
     */
    private final List<ModelPart> all;
    /**
     * Filled in right/left pairs and used only to hide the spikes in the head pass.
     */
    private final List<ModelPart> spikes = new ArrayList<>();

    /** Render passes: the full rig, the body without the head, or the
     *  head alone. */
    public static final int FULL = 0, BODY = 1, HEAD = 2;
    /**
     * Set by the caller before setupAnim. Any value other than BODY or HEAD takes the full path.
     */
    public int pass = FULL;

    /** Vertical offset added to the body in the head-only pass. */
    public static final float HEAD_DROP = 52.5f;

    /**
     * Every name fetched here must match one created in createBodyLayer. Parts that are never
     * fetched, such as thumbs, tines and upper spike segments, only follow their parents.
     */
    public MountainEntityModel(ModelPart root) {
        this.root = root;
        hips = root.getChild("hips");
        body = root.getChild("body");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        jaw = head.getChild("jaw");
        eye = head.getChild("eye");
        lid = head.getChild("lid");
        antler[0] = head.getChild("antlerr");
        antler[1] = head.getChild("antlerl");

        // Each trunk is a three-link chain, root_i, then rootb_i, then rootc_i, so bending an
        // upper link carries the ones below it.
        for (int i = 0; i < ROOTS; i++) {
            roots[i] = hips.getChild("root_" + i);
            rootsB[i] = roots[i].getChild("rootb_" + i);
            rootsC[i] = rootsB[i].getChild("rootc_" + i);
        }
        String[] sides = {"right", "left"};
        // Counts spike pairs from the layer itself and stops at the first missing spiker_i, so
        // numbering must have no gaps. It assumes that spikel_i exists whenever spiker_i does.
        for (int i = 0; body.hasChild("spiker_" + i); i++) {
            spikes.add(body.getChild("spiker_" + i));
            spikes.add(body.getChild("spikel_" + i));
        }
        // Index 0 is the right side and 1 the left, which matches the sign s = +1 / -1 used in
        // setupAnim and bodyAnim.
        for (int i = 0; i < 2; i++) {
            arm[i] = body.getChild(sides[i] + "_arm");
            forearm[i] = arm[i].getChild(sides[i] + "_forearm");
            hand[i] = forearm[i].getChild(sides[i] + "_hand");
            for (int c = 0; c < CLAWS; c++) {
                claw[i][c] = hand[i].getChild(sides[i] + "_claw" + c);
                clawB[i][c] = claw[i][c].getChild(sides[i] + "_claw" + c + "b");
            }
        }
        // Collected after all lookups; includes root itself and every descendant.
        all = root.getAllParts();
    }

    /**
     * Builds the part tree whose names the constructor expects, on a 256x128 texture that every
     * texOffs must fit inside.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition rootP = mesh.getRoot();

        /* ---- hips and the trunks they trail ---- */
        PartDefinition hipsP = rootP.addOrReplaceChild("hips",
                CubeListBuilder.create().texOffs(134, 0)
                        .addBox(-4.5f, -2f, -3f, 9f, 6f, 6f),
                PartPose.offsetAndRotation(0f, 0f, 1f, 0f, 0f, 0f));
        // Per trunk: offset x/z, pitch and yaw of the upper segment, then
        // pitch and roll of the middle segment.
        float[][] trunkPose = {
                {0.4483f, -2.3731f, -0.41f, -0.15f, -0.4657f, -0.0144f},
                {1.9809f, -1.8024f, -0.3888f, -0.7212f, -0.5761f, -0.0405f},
                {2.8845f, -0.6596f, -0.3456f, -1.2924f, -0.5255f, -0.0008f},
                {2.8723f, 0.6927f, -0.3661f, -1.8636f, -0.5727f, 0.0487f},
                {1.9482f, 1.8251f, -0.322f, -2.4348f, -0.4634f, -0.0048f},
                {0.4056f, 2.378f, -0.341f, -3.006f, -0.4914f, 0.0158f},
                {-1.2659f, 2.1759f, -0.332f, -3.5772f, -0.4925f, 0.011f},
                {-2.5354f, 1.283f, -0.381f, -4.1484f, -0.5123f, -0.0155f},
                {-2.9999f, -0.0173f, -0.3443f, -4.7196f, -0.5168f, 0.0406f},
                {-2.512f, -1.312f, -0.3897f, -5.2908f, -0.5787f, -0.0252f},
                {-1.2266f, -2.1902f, -0.3937f, -5.862f, -0.4759f, -0.0349f}};
        // Row i gives trunk i: tp[0] and tp[1] are its x/z offset at y 2.5, and tp[2] and tp[3]
        // its pitch and yaw. The yaws step by about -0.5712 rad per row, from -0.15 to -5.862, and
        // the offsets lie roughly on a ring about 2.4 to 3 units from the hip centre, so the
        // trunks fan out around the hips.
        for (int i = 0; i < ROOTS; i++) {
            float[] tp = trunkPose[i];
            PartDefinition trunk = hipsP.addOrReplaceChild("root_" + i,
                    CubeListBuilder.create().texOffs(133, 12)
                            .addBox(-1.5f, 0f, -1.5f, 3f, 13f, 3f),
                    PartPose.offsetAndRotation(tp[0], 2.5f, tp[1],
                            tp[2], tp[3], 0f));
            // Attached at y 12.5 inside the 13-long upper box so the segments overlap by 0.5.
            // tp[4] and tp[5] pitch and roll this middle link, and the tip below gets a fixed -0.5
            // pitch.
            PartDefinition side = trunk.addOrReplaceChild("rootb_" + i,
                    CubeListBuilder.create().texOffs(191, 14)
                            .addBox(-1f, 0f, -1f, 2f, 11f, 2f),
                    PartPose.offsetAndRotation(0f, 12.5f, 0f,
                            tp[4], 0f, tp[5]));
            side.addOrReplaceChild("rootc_" + i,
                    CubeListBuilder.create().texOffs(252, 0)
                            .addBox(-0.5f, 0f, -0.5f, 1f, 6f, 1f),
                    PartPose.offsetAndRotation(0f, 10.5f, 0f, -0.5f, 0f, 0f));
        }

        /* ---- torso, carrying neck, head and arms ---- */
        PartDefinition bodyP = rootP.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(192, 0).addBox(-2.8f, -9f, -2.2f, 5.6f, 9.5f, 4.4f)
                        .texOffs(164, 0).addBox(-4.2f, -13f, -2.8f, 8.4f, 4.5f, 5.6f)
                        .texOffs(0, 0).addBox(-7f, -22.5f, -3.6f, 14f, 10f, 7.2f)
                        .texOffs(79, 0).addBox(-10.5f, -25.5f, -3f, 21f, 3.5f, 6.5f)
                        .texOffs(245, 0).addBox(-1f, -22f, 3.2f, 2f, 21f, 1.3f),
                PartPose.offsetAndRotation(0f, -1f, 1f, 0.1f, 0f, 0f));
        // spike takes its rotations as zRot, yRot, xRot, so 0.22 here is the roll and -0.2 the
        // pitch. The left twin negates the roll and x offset.
        spike(bodyP, "spiker_0", 8.2f, -25.2f, 0.6f, 0.22f, 0f, -0.2f, false);
        spike(bodyP, "spikel_0", -8.2f, -25.2f, 0.6f, -0.22f, 0f, -0.2f, true);
        spike(bodyP, "spiker_1", 10.3f, -24.6f, 1.4f, 0.55f, 0f, -0.1f, false);
        spike(bodyP, "spikel_1", -10.3f, -24.6f, 1.4f, -0.55f, 0f, -0.1f, true);

        // Pivots at y -25, inside the top shoulder box that spans -25.5 to -22, so the neck rises
        // from the shoulders.
        PartDefinition neckP = bodyP.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(164, 11)
                        .addBox(-1.8f, -9f, -1.8f, 3.6f, 9.5f, 3.6f),
                PartPose.offsetAndRotation(0f, -25f, -0.8f, -0.2f, 0f, 0f));

        /* ---- head with its upper teeth ---- */
        PartDefinition headP = neckP.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(43, 0).addBox(-4.5f, -10.5f, -4.6f, 9f, 8.5f, 9f)
                        .texOffs(79, 10).addBox(-4f, -2.2f, -4.8f, 8f, 3f, 5.4f)
                        .texOffs(22, 18).addBox(-4.7f, -4.6f, -4.3f, 1f, 3f, 4f)
                        .texOffs(22, 18).mirror().addBox(3.7f, -4.6f, -4.3f, 1f, 3f, 4f).mirror(false)
                        .texOffs(212, 0).addBox(-3f, -1.5f, -4f, 6f, 7f, 4.2f)
                        .texOffs(73, 18).addBox(-3.3f, 0.7f, -4.75f, 0.7f, 3.4f, 0.7f) // upper teeth
                        .texOffs(106, 18).addBox(-2.1f, 0.7f, -4.75f, 0.7f, 2.3f, 0.7f)
                        .texOffs(106, 18).addBox(-0.9f, 0.7f, -4.75f, 0.7f, 2.3f, 0.7f)
                        .texOffs(106, 18).addBox(0.3f, 0.7f, -4.75f, 0.7f, 2.3f, 0.7f)
                        .texOffs(106, 18).addBox(1.5f, 0.7f, -4.75f, 0.7f, 2.3f, 0.7f)
                        .texOffs(73, 18).addBox(2.7f, 0.7f, -4.75f, 0.7f, 3.4f, 0.7f),
                PartPose.offsetAndRotation(0f, -8.5f, -0.2f, 0.1f, 0f, 0f));

        // The single eye and the lid that closes over it.
        headP.addOrReplaceChild("eye",
                CubeListBuilder.create().texOffs(54, 18)
                        .addBox(-1.6f, -1.6f, -0.35f, 3.2f, 3.2f, 0.5f),
                PartPose.offsetAndRotation(0f, -7.9f, -4.7f, 0f, 0f, 0f));
        // The box hangs downward from its pivot at y -9.5 and spans 3.4 units, covering the eye,
        // which spans -9.5 to -6.3. Shrinking lid.yScale therefore pulls the lid up toward its top
        // edge.
        headP.addOrReplaceChild("lid",
                CubeListBuilder.create().texOffs(45, 18)
                        .addBox(-1.9f, 0f, -0.55f, 3.8f, 3.4f, 0.5f),
                PartPose.offsetAndRotation(0f, -9.5f, -4.75f, 0f, 0f, 0f));

        // The 0.78 rad bind pitch leaves the jaw open. Animation adds to it, except for the bite
        // and death branches of headAnim, which overwrite it.
        headP.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(106, 10)
                        .addBox(-3.8f, 0f, -5.2f, 7.6f, 2.4f, 5.6f)
                        .texOffs(76, 18).addBox(-3f, -3.2f, -5.05f, 0.7f, 3.2f, 0.7f) // lower teeth
                        .texOffs(109, 18).addBox(-1.7f, -2.1f, -5.05f, 0.7f, 2.1f, 0.7f)
                        .texOffs(109, 18).addBox(-0.4f, -2.1f, -5.05f, 0.7f, 2.1f, 0.7f)
                        .texOffs(109, 18).addBox(0.9f, -2.1f, -5.05f, 0.7f, 2.1f, 0.7f)
                        .texOffs(76, 18).addBox(2.2f, -3.2f, -5.05f, 0.7f, 3.2f, 0.7f),
                PartPose.offsetAndRotation(0f, 0.2f, -0.6f, 0.78f, 0f, 0f));

        // Antlers, mirrored between the two sides.
        for (int side = 0; side < 2; side++) {
            // s is +1 for the right antler and -1 for the left; tower multiplies its x offset and
            // every roll by s. The 0.75 becomes the base segment's roll.
            float s = side == 0 ? 1f : -1f;
            tower(headP, side == 0 ? "antlerr" : "antlerl", s, 0.75f,
                    side == 0 ? "antlerrt" : "antlerlt");
        }

        /* ---- arms, mirrored between the two sides ---- */
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            // s mirrors x offsets and rolls, so the right arm sits at x -10.2 and the left at
            // +10.2. mirror(!right) flips the texture on the left side's boxes.
            float s = right ? 1f : -1f;
            PartDefinition armP = bodyP.addOrReplaceChild(right ? "right_arm" : "left_arm",
                    CubeListBuilder.create()
                            .texOffs(145, 12).mirror(!right).addBox(-2.2f, -2f, -2.2f, 4.4f, 4f, 4.4f).mirror(false)
                            .texOffs(233, 0).mirror(!right).addBox(-1.5f, 0f, -1.5f, 3f, 15f, 3f).mirror(false)
                            .texOffs(0, 18).mirror(!right).addBox(-1.8f, 13.5f, -1.2f, 3.6f, 2.5f, 3.2f).mirror(false),
                    PartPose.offsetAndRotation(-10.2f * s, -23.5f, 0.3f, 0.05f, 0f, 0.2f * s));
            // Offset 15 matches the 15-long upper arm box, so the forearm hangs from its end, and
            // the hand likewise sits at the forearm's 13.5 mark.
            PartDefinition forearmP = armP.addOrReplaceChild(right ? "right_forearm" : "left_forearm",
                    CubeListBuilder.create().texOffs(179, 11).mirror(!right)
                            .addBox(-1.4f, 0f, -1.4f, 2.8f, 14f, 2.8f).mirror(false),
                    PartPose.offsetAndRotation(0f, 15f, 0f, -0.12f, 0f, -0.1f * s));
            PartDefinition handP = forearmP.addOrReplaceChild(right ? "right_hand" : "left_hand",
                    CubeListBuilder.create().texOffs(212, 12).mirror(!right)
                            .addBox(-2.1f, 0f, -1.8f, 4.2f, 3.5f, 3.6f).mirror(false),
                    PartPose.offsetAndRotation(0f, 13.5f, 0f, 0f, 0f, 0f));
            // Four claws, given for the right hand and mirrored in x for the left.
            float[][] clawAt = {{1.6f, 3f, -1.2f}, {0.55f, 3f, -1.5f},
                    {-0.55f, 3f, -1.5f}, {-1.6f, 3f, -1.2f}};
            // The roll s * (c - 1.5) * 0.08 fans the claws symmetrically: c = 0 gives -0.12 * s
            // and c = 3 gives +0.12 * s. setupAnim reuses the same (k - 1.5) factor for splay.
            for (int c = 0; c < CLAWS; c++) {
                PartDefinition cl = handP.addOrReplaceChild(
                        (right ? "right_claw" : "left_claw") + c,
                        CubeListBuilder.create().texOffs(252, 14)
                                .addBox(-0.45f, 0f, -0.45f, 0.9f, 5f, 0.9f),
                        PartPose.offsetAndRotation(clawAt[c][0] * s, clawAt[c][1],
                                clawAt[c][2], -0.15f, 0f, s * (c - 1.5f) * 0.08f));
                // Each claw has a second segment.
                cl.addOrReplaceChild((right ? "right_claw" : "left_claw") + c + "b",
                        CubeListBuilder.create().texOffs(70, 18)
                                .addBox(-0.35f, 0f, -0.35f, 0.7f, 5f, 0.7f),
                        PartPose.offsetAndRotation(0f, 4.8f, 0f, -0.6f, 0f, 0f));
            }
            // A thumb.
            handP.addOrReplaceChild(right ? "right_thumb" : "left_thumb",
                    CubeListBuilder.create().texOffs(252, 14)
                            .addBox(-0.45f, 0f, -0.45f, 0.9f, 5f, 0.9f),
                    PartPose.offsetAndRotation(2f * s, 2f, -0.4f, -0.4f, 0f, 0.45f * s));
        }

        // Texture size 256x128; texOffs beyond this would sample outside the image.
        LayerDefinition def = LayerDefinition.create(mesh, 256, 128);
        return def;
    }

    /** A three-segment back spike; the two upper segments lean outward to the spike's side. */
    private static void spike(PartDefinition body, String name, float x, float y, float z,
                              float zRot, float yRot, float xRot, boolean left) {
        // The boxes extend upward from each pivot (y -8 to 0), and each next segment pivots at
        // -7.5 or -6.6, inside the previous box.
        PartDefinition lower = body.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(199, 14)
                        .addBox(-1.1f, -8f, -1.1f, 2.2f, 8f, 2.2f),
                PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot));
        // The left flag flips the outward roll, so both upper segments lean away from the spine.
        PartDefinition upper = lower.addOrReplaceChild(name + "b",
                CubeListBuilder.create().texOffs(39, 18)
                        .addBox(-0.7f, -7f, -0.7f, 1.4f, 7f, 1.4f),
                PartPose.offsetAndRotation(0f, -7.5f, 0f, -0.25f, 0f, 0.18f * (left ? -1f : 1f)));
        upper.addOrReplaceChild(name + "c",
                CubeListBuilder.create().texOffs(62, 18)
                        .addBox(-0.4f, -4f, -0.4f, 0.8f, 4f, 0.8f),
                PartPose.offsetAndRotation(0f, -6.6f, 0f, -0.2f, 0f, 0.35f * (left ? -1f : 1f)));
    }

    /** One antler: a four-segment main beam with five tines; s mirrors it to the other side. */
    private static void tower(PartDefinition head, String name, float s, float midR, String tipName) {
        // The main beam is four chained segments, each pivoting a little short of its parent's tip
        // (-7.5 within an 8-long box). Every x offset and roll is scaled by s to mirror the
        // antler.
        PartDefinition lower = head.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(14, 18)
                        .addBox(-1f, -8f, -1f, 2f, 8f, 2f),
                PartPose.offsetAndRotation(3.6f * s, -9.2f, -0.6f, -0.15f, 0f, midR * s));
        PartDefinition fluted = lower.addOrReplaceChild(name + "1",
                CubeListBuilder.create().texOffs(32, 18)
                        .addBox(-0.8f, -8f, -0.8f, 1.6f, 8f, 1.6f),
                PartPose.offsetAndRotation(0f, -7.5f, 0f, 0.1f, 0f, 0.55f * s));
        PartDefinition middle = fluted.addOrReplaceChild(name + "2",
                CubeListBuilder.create().texOffs(228, 12)
                        .addBox(-0.6f, -7f, -0.6f, 1.2f, 7f, 1.2f),
                PartPose.offsetAndRotation(0f, -7.5f, 0f, 0.15f, 0f, -0.5f * s));
        middle.addOrReplaceChild(name + "3",
                CubeListBuilder.create().texOffs(208, 14)
                        .addBox(-0.5f, -5f, -0.5f, 1f, 5f, 1f),
                PartPose.offsetAndRotation(0f, -6.5f, 0f, 0f, 0f, 0.45f * s));
        // Tines branching off the beam segments.
        lower.addOrReplaceChild(tipName + "0",
                CubeListBuilder.create().texOffs(252, 7)
                        .addBox(-0.5f, -6f, -0.5f, 1f, 6f, 1f),
                PartPose.offsetAndRotation(0f, -5.5f, 0f, -0.5f, 0f, -0.65f * s));
        // Tines hang off the lower segment (one), the second segment (two) and the middle segment
        // (two). None are fetched in the constructor, so they move only with their beam segment.
        fluted.addOrReplaceChild(tipName + "1",
                CubeListBuilder.create().texOffs(252, 7)
                        .addBox(-0.5f, -5f, -0.5f, 1f, 5f, 1f),
                PartPose.offsetAndRotation(0f, -3f, 0f, 0.2f, 0f, -0.9f * s));
        fluted.addOrReplaceChild(tipName + "2",
                CubeListBuilder.create().texOffs(252, 7)
                        .addBox(-0.5f, -6f, -0.5f, 1f, 6f, 1f),
                PartPose.offsetAndRotation(0f, -6.5f, 0f, -0.4f, 0f, -0.4f * s));
        middle.addOrReplaceChild(tipName + "3",
                CubeListBuilder.create().texOffs(252, 7)
                        .addBox(-0.5f, -5f, -0.5f, 1f, 5f, 1f),
                PartPose.offsetAndRotation(0f, -4f, 0f, 0.3f, 0f, -0.85f * s));
        middle.addOrReplaceChild(tipName + "4",
                CubeListBuilder.create().texOffs(66, 18)
                        .addBox(-0.5f, -4f, -0.5f, 1f, 4f, 1f),
                PartPose.offsetAndRotation(0f, -6.8f, 0f, 0f, 0f, -0.3f * s));
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Maps the entity's state byte to a clip name for anims.play. State 2, 0 and any other
     * unlisted value fall back to "idle".
     */
    private static String clipOf(int state) {
        return switch (state) {
            case 1 -> "rising";
            case 3 -> "plunge";
            case 4 -> "burrow";
            case 5 -> "leap";
            case 6 -> "trunks";
            case 7 -> "cage";
            case 8 -> "crush";
            case 9 -> "sweep";
            default -> "idle";
        };
    }

    @Override
    public void setupAnim(MountainEntity ent, float limb, float amount, float age, float head, float pitch) {
        // Needed because every pose write below adds to the current rotation, so without this
        // reset offsets would pile up frame after frame. Visibility and skipDraw are cleared too,
        // because the BODY and HEAD passes hide parts on this same instance.
        for (ModelPart p : all) {
            p.resetPose();
            p.visible = true;
            p.skipDraw = false;
        }
        if (pass == HEAD) {
            headAnim(ent, age, head, pitch);
            return;
        }
        if (pass == BODY) {
            bodyAnim(ent, age);
            return;
        }
        // The fraction of a tick since the last entity tick, passed to the entity's getters so
        // they can interpolate between ticks.
        float phase = age - ent.tickCount;
        // Each timer is treated as active only when it is non-negative.
        float podS = ent.introTime(phase);
        float dieS = ent.deathSeconds();
        float[] c = v;
        Arrays.fill(c, 0f);
        anims = anims.fresh();
        var pv = Preview.get("mountain");
        // Priority is preview clip, then death, then intro, then live play. The first three zero
        // amount, so walk below becomes 0.
        if (pv != null && anims.has(pv.clip)) {
            Clip pc = anims.clip(pv.clip);
            pc.addTo(c, pv.time(pc.length), 1f);
            amount = 0f;
        } else if (dieS >= 0f) {
            // Fade the running clip out while the death clip fades in.
            float dwell = AnimSet.smooth(dieS / 0.25f);
            // The argument to smooth reaches 1 at dieS = 0.25 s. Once dwell reaches 1, the live
            // clip is no longer evaluated at all.
            if (dwell < 1f) {
                anims.play(c, ent.clock, phase, MountainEntityModel::clipOf);
                for (int i = 0; i < c.length; i++) c[i] *= 1f - dwell;
            }
            anims.clip("death").addTo(c, dieS, dwell);
            amount = 0f;
        } else if (podS >= 0f) {
            anims.clip("intro").addTo(c, podS, 1f);
            amount = 0f;
        } else {
            anims.play(c, ent.clock, phase, MountainEntityModel::clipOf);
            // Claw strike layered on the arm that swings it.
            float cw = ent.getClaw(phase);
            if (cw > 0f) {
                // For example, cw = 5 gives ct = 3.0. The fade-in weight smooth(ct / 0.05) has
                // argument 1 at ct = 0.05, which is cw of about 0.083. Claw arm 0 selects the
                // right-arm clip.
                float ct = cw * 12f / 20f;
                anims.mix(c, ent.getClawArm() == 0 ? "clawR" : "clawL", ct, AnimSet.smooth(ct / 0.05f), tmp);
            }
            // The boss layer mixed in by BossAnim applies only before phase two.
            if (!ent.isPhaseTwo()) {
                BossAnim.mix(ent, anims, c, tmp, phase);
            }
        }

        float still = Mth.clamp(c[STILL], 0f, 1f);
        float look = 1f - Mth.clamp(c[NOLOOK], 0f, 1f);
        // Gait weight, for example amount 0.5 gives 0.8, and amount 0.625 or more saturates at 1
        // before the NOWALK damping.
        float walk = Math.min(1f, amount * 1.6f) * (1f - Mth.clamp(c[NOWALK], 0f, 1f));

        // Idle sway and walk motion layered on top of the clip.
        float slow = Mth.sin(age * 0.05f);
        c[BODY_RX] += slow * 0.02f + walk * 0.22f;
        // Multiplying the sway terms by (1 - still) lets a clip freeze the idle motion without
        // affecting clip-driven rotation.
        c[BODY_RZ] += Mth.sin(age * 0.023f) * 0.03f * (1f - still);
        c[HEAD_RX] -= walk * 0.12f;
        c[HEAD_RZ] += Mth.sin(age * 0.031f) * 0.05f * (1f - still);
        c[JAW_RX] += 0.06f * Mth.sin(age * 0.07f);
        for (int a = 0; a < 2; a++) {
            int base = a == 0 ? ARMR : ARML;
            // The a * PI offset in the gait term puts the two arms half a stride apart, so they
            // alternate.
            c[base] += Mth.sin(age * 0.04f + a * 1.7f) * 0.04f * (1f - still)
                    + walk * (0.45f + 0.1f * Mth.sin(limb * 0.4f + a * Mth.PI)); // arms swing with the gait
            // Rolls the arms outward while walking, with a sign that mirrors right and left.
            c[base + 2] += (a == 0 ? 1f : -1f) * walk * 0.08f;
        }

        // Apply the channels on top of the bind pose; neck and head follow
        // the view unless NOLOOK is set.
        body.xRot += c[BODY_RX];
        body.yRot += c[BODY_RY];
        body.zRot += c[BODY_RZ];
        neck.xRot += c[NECK_RX];
        // head is the view yaw in degrees. The neck takes 0.3 of it and the head 0.5 more, so for
        // 50 degrees the neck turns 15 and the head 25. Pitch goes only to the head, at 0.6.
        neck.yRot += c[NECK_RY] + head * Mth.DEG_TO_RAD * 0.3f * look;
        this.head.xRot += c[HEAD_RX] + pitch * Mth.DEG_TO_RAD * 0.6f * look;
        this.head.yRot += c[HEAD_RY] + head * Mth.DEG_TO_RAD * 0.5f * look;
        this.head.zRot += c[HEAD_RZ];
        jaw.xRot += c[JAW_RX];
        for (int a = 0; a < 2; a++) {
            float s = a == 0 ? 1f : -1f;
            int base = a == 0 ? ARMR : ARML;
            arm[a].xRot += c[base];
            arm[a].yRot += c[base + 1];
            arm[a].zRot += c[base + 2];
            forearm[a].xRot += c[base + 3];
            for (int k = 0; k < CLAWS; k++) {
                // The second claw segment curls with 0.7 of the claw channel. Splay rolls the
                // outer claws most: k = 0 gets -0.375 * s * splay and k = 1 gets -0.125 * s *
                // splay.
                this.claw[a][k].xRot += c[base + 4] + Mth.sin(age * 0.13f + k * 1.7f + a * 3.1f) * 0.08f * (1f - still);
                clawB[a][k].xRot += 0.7f * c[base + 4] + Mth.sin(age * 0.11f + k * 1.3f + a) * 0.1f * (1f - still);
                this.claw[a][k].zRot += s * (k - 1.5f) * 0.25f * c[base + 5];
            }
        }

        // The trunks sway on their own and lean back while walking.
        for (int i = 0; i < ROOTS; i++) {
            // The i * 1.3 phase keeps the trunks from swaying in unison. ROOTS_RX and ROOTSB_RX
            // move all trunks alike.
            roots[i].xRot += Mth.sin(age * 0.06f + i * 1.3f) * 0.05f - walk * 0.14f + c[ROOTS_RX];
            rootsB[i].xRot += Mth.sin(age * 0.09f + i * 0.7f) * 0.07f + walk * Mth.sin(limb * 0.5f + i) * 0.16f
                    + c[ROOTSB_RX];
            rootsC[i].xRot += Mth.sin(age * 0.12f + i) * 0.1f;
        }
        // eyeOpen 0 gives yScale 1, with the lid fully down. eyeOpen 1 gives 1 - 0.92 = 0.08, and
        // the max keeps that floor for larger values.
        lid.yScale = Math.max(0.08f, 1f - 0.92f * ent.eyeOpen(phase));
        // The antlers roll in opposite directions, so they sway mirrored.
        antler[0].zRot += Mth.sin(age * 0.02f) * 0.01f;
        antler[1].zRot -= Mth.sin(age * 0.02f) * 0.01f;
    }

    /** Body-only pass: the head is hidden and the pose is driven by state and death time. */
    private void bodyAnim(MountainEntity ent, float age) {
        // Works on the bind pose restored by setupAnim, adding fixed offsets. st converts the
        // client state ticks to seconds at 20 ticks per second.
        float phase = age - ent.tickCount;
        byte state = ent.getState();
        float st = ent.getClientStateTicks(phase) / 20f;
        float die = ent.deathSeconds();

        // Hiding the head also hides its children, the jaw, eye, lid and antlers.
        head.visible = false;
        body.zRot += Mth.sin(age * 0.023f) * 0.008f;
        // In state 10 the forward lean only ramps in late, after the arms were raised.
        float lean = state == 10 ? Cine.ramp(st, 2.1f, 2.8f) : 1f;
        float raise = state == 10 ? Cine.window(st, 0.4f, 2.2f, 0.3f, 0.1f) : 0f;
        body.zRot += Mth.sin(age * 1.4f) * 0.05f * raise;
        for (int a = 0; a < 2; a++) {
            float s = a == 0 ? 1f : -1f;
            arm[a].xRot -= 2.6f * raise;
            arm[a].zRot -= s * 0.5f * raise;
            forearm[a].xRot -= 1.1f * raise;
        }
        if (die >= 0f) {
            // Slumps the torso and drops the arms, with a ramp over the fourth to sixth second of
            // the death timer.
            float slump = Cine.ramp(die, 4f, 6f);
            body.xRot += 0.4f * slump;
            for (int a = 0; a < 2; a++) arm[a].xRot += 0.6f * slump;
        }
        // Adds to the raise offsets above: with raise and lean both 1, the arm pitch totals -2.6 -
        // 0.85 = -3.45 rad.
        body.xRot += 0.5f * lean;
        neck.xRot += 0.45f * lean;
        head.xRot += 0.15f * lean;
        jaw.xRot += 0.25f * lean;
        for (int a = 0; a < 2; a++) {
            float s = a == 0 ? 1f : -1f;
            arm[a].xRot -= 0.85f * lean;
            arm[a].zRot += s * 0.3f * lean;
            forearm[a].xRot -= 0.35f * lean;
        }
        for (int i = 0; i < ROOTS; i++) {
            roots[i].xRot -= 0.38f * lean;
            rootsB[i].xRot += 0.3f * lean;
        }
    }

    /** Head-only pass: the head is posed directly, without the body's animation. */
    private void headAnim(MountainEntity ent, float age, float yaw, float pitch) {
        // Poses the head from the view and the state timers. From the bite check on, values are
        // overwritten or blended rather than only added to.
        float phase = age - ent.tickCount;
        byte state = ent.getState();
        float st = ent.getClientStateTicks(phase) / 20f;
        float die = ent.deathSeconds();

        // Hips, arms and spikes are hidden, but body and neck cannot be, because hiding them would
        // also hide the head they carry.
        hips.visible = false;
        for (int a = 0; a < 2; a++) arm[a].visible = false;
        for (ModelPart s : spikes) s.visible = false;
        // Body and neck still carry the head but draw no cubes of their own.
        body.skipDraw = true;
        neck.skipDraw = true;
        // Zeroing the parents' rotations makes the head's orientation come from the head alone.
        // The 52.5 drop does not accumulate because resetPose restores y each frame.
        body.xRot = body.yRot = body.zRot = 0f;
        neck.xRot = neck.yRot = neck.zRot = 0f;
        body.y += HEAD_DROP;

        // Yaw and pitch are assigned rather than added, replacing the bind pose.
        head.yRot = yaw * Mth.DEG_TO_RAD;
        head.xRot = pitch * Mth.DEG_TO_RAD * 0.8f;
        head.zRot = Mth.sin(age * 0.045f) * 0.08f;
        // A bob of plus or minus 0.6 units; the death branch cancels it as the head falls.
        head.y += Mth.sin(age * 0.09f) * 0.6f;
        jaw.xRot += 0.12f + 0.08f * Mth.sin(age * 0.07f);
        lid.yScale = Math.max(0.08f, 1f - 0.92f * ent.eyeOpen(phase));

        // States 10, 12, 13 and 14 add timed head and jaw motion, each weighted by Cine curves of
        // st. Other states add nothing.
        switch (state) {
            case 10 -> {
                float n = Cine.window(st, 0.4f, 2.15f, 0.6f, 0.05f);
                head.zRot += Mth.sin(age * 1.7f) * 0.12f * n;
                head.xRot += Mth.sin(age * 1.1f) * 0.08f * n - 0.2f * n;
                jaw.xRot += 0.3f * n;
                float y = Cine.window(st, 2.1f, 4.6f, 0.12f, 0.8f);
                head.xRot -= 0.45f * y;
                jaw.xRot += 0.85f * y;
                head.zRot += Mth.sin(age * 2.6f) * 0.06f * y;
            }
            case 12 -> {
                float w = Cine.window(st, 0f, 1.3f, 0.35f, 0.3f);
                // The first term pulls the pitch by -0.35 early and a second ramp cancels it. The
                // second term then adds +0.35 weighted by w, giving a dip-and-return nod.
                float nod = -0.35f * Cine.ramp(st, 0f, 0.35f) * (1f - Cine.ramp(st, 0.38f, 0.5f))
                        + 0.35f * Cine.ramp(st, 0.4f, 0.5f) * w;
                head.xRot += nod;
                jaw.xRot += 0.95f * w;
            }
            case 13 -> {
                float w = Cine.window(st, 0f, 2.3f, 0.4f, 0.2f);
                float sorrow = Cine.window(st, 1f, 2.25f, 0.05f, 0.15f);
                head.xRot -= 0.12f * w * (1f - sorrow);
                jaw.xRot += 0.35f * w + 0.3f * sorrow;
                head.zRot += Mth.sin(age * 2.2f) * 0.04f * sorrow;
            }
            case 14 -> {
                float w = Cine.window(st, 0.2f, 2.7f, 0.25f, 0.5f);
                head.xRot += 0.35f * w;
                jaw.xRot += 0.95f * w;
                head.zRot += Mth.sin(age * 2.4f) * 0.07f * w;
            }
            default -> {}
        }

        // For bite below 0.25, close = 1 - bite / 0.25; for example, bite 0.1 scales the jaw to
        // 0.6 of its current angle. From 0.25 on, the jaw is pinned at 0.05. The head pitch adds
        // 0.3 * sin(bite * PI), peaking at bite 0.5.
        float bite = ent.getBite(phase);
        if (bite > 0f) {
            float close = bite < 0.25f ? 1f - bite / 0.25f : 0f;
            jaw.xRot = Math.max(0.05f, jaw.xRot * close);
            head.xRot += 0.3f * Mth.sin(bite * Mth.PI);
        }

        // Blends the head toward a fixed fallen pose by fall. At fall 1, the sine term exactly
        // cancels the bob from above, leaving a steady 4-unit drop. The jaw target starts at 0.45
        // and eases toward 0.15 between the third and fourth-and-a-half second.
        if (die >= 0f) {
            float fall = Cine.ramp(die, 0f, 0.6f);
            head.zRot = Mth.lerp(fall, head.zRot, 0.55f);
            head.xRot = Mth.lerp(fall, head.xRot, 0.15f);
            head.y += 4f * fall - Mth.sin(age * 0.09f) * 0.6f * fall;
            jaw.xRot = Mth.lerp(fall, jaw.xRot, 0.45f - 0.3f * Cine.ramp(die, 3f, 4.5f));
        }
    }
}
