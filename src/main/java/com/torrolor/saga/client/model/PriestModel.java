/*
 * Builds the Priest's jointed model and poses it for every frame. createBodyLayer defines the part
 * tree, with most sizes scaled by S, on a 512 by 512 texture. The constructor looks up the baked
 * parts by those same names and caches them in fields and arrays. setupAnim resets every part,
 * then fills the channel array v from animation clips: a preview clip, the death blend, the intro
 * clip, or normal play plus BossAnim.mix. It adds procedural drift, sway and twitching, and writes
 * the channels onto part rotations and offsets. The arrays v and tmp live on the model instance
 * and are rebuilt on every call.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.Priest;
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

/** Priest model: a tattered skirt, a robed body with shoulder points, a hooded beaked head,
 *  two clawed hands (threads hang from the left fingers) and a dagger in the right hand. */
public class PriestModel extends HierarchicalModel<Priest> {
    /**
     * Layer key built from Aoso.id("priest") with the layer name "main".
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("priest"), "main");

    /** Authoring scale: most geometry was authored at 1/S and is scaled up by S;
     *  the root.y animation translation is scaled by S as well. */
    private static final float S = 2.0f;

    /**
     * The position of each name in this array is its index in v and tmp, and AnimSet.load receives
     * the names in this order. The constants below and the arm loop in setupAnim depend on this
     * exact order. For example, ARMR is 12 (armR.rx), so b + 3 = 15 reads foreR.rx. Inserting a
     * name shifts every later index.
     */
    public static final String[] CHANNELS = {
            "root.y",
            "body.rx", "body.ry", "body.rz",
            "neck.rx",
            "head.rx", "head.ry", "head.rz",
            "skirt.rx", "skirt.rz", "flap.rx", "tatter.rx",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "handR.rx", "dagger.rx",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "handL.rx", "spreadL",
            "thrash", "still", "nolook"};
    /**
     * Each constant must equal its name's position in CHANNELS. Only the first channel of each arm
     * block is named, because setupAnim reaches ry, rz, forearm rx and hand rx as b + 1 to b + 4.
     * THRASH, STILL and NOLOOK are control weights that are clamped to 0..1, not part rotations.
     */
    private static final int ROOT_Y = 0, BODY_RX = 1, BODY_RY = 2, BODY_RZ = 3,
            NECK_RX = 4, HEAD_RX = 5, HEAD_RY = 6, HEAD_RZ = 7,
            SKIRT_RX = 8, SKIRT_RZ = 9, FLAP_RX = 10, TATTER_RX = 11,
            ARMR = 12, DAGGER_RX = 17, ARML = 18, SPREADL = 23,
            THRASH = 24, STILL = 25, NOLOOK = 26;

    /**
     * Not final, because setupAnim replaces it with anims.fresh() on every call before any clip is
     * read.
     */
    private AnimSet anims = AnimSet.load("priest", CHANNELS);
    /**
     * One summed value per channel. It is zeroed at the start of each setupAnim, then clips and
     * procedural terms add into it before it is applied. One instance is reused for every call,
     * which works only because each call rewrites it fully before reading.
     */
    private final float[] v = new float[CHANNELS.length];
    /**
     * Scratch buffer of the same length, passed to BossAnim.mix in the normal branch.
     */
    private final float[] tmp = new float[CHANNELS.length];

    private final ModelPart root;
    private final ModelPart skirt, body, neck, head, hood, beak, dagger;
    /**
     * Index 0 is the right flap and index 1 is the left, following sy in the constructor.
     */
    private final ModelPart[] flap = new ModelPart[2];
    /**
     * Indices follow the tatter_0 to tatter_3 names: the front strip, the back strip turned half a
     * turn, then the two side strips.
     */
    private final ModelPart[] tatter = new ModelPart[4];
    private final ModelPart[] point = new ModelPart[2];
    /**
     * Thread t hangs from the second segment of left finger t + 1.
     */
    private final ModelPart[] thread = new ModelPart[3];
    /**
     * In all four arrays, index 0 is the right side and index 1 is the left side.
     */
    private final ModelPart[] arm = new ModelPart[2], forearm = new ModelPart[2],
            hand = new ModelPart[2], thumb = new ModelPart[2];
    /**
     * finger holds the base segment of each finger, and fingerB holds the segment attached to it.
     */
    private final ModelPart[][] finger = new ModelPart[2][4], fingerB = new ModelPart[2][4];

    /**
     * Every getChild name must match a name created in createBodyLayer, including the parent each
     * child was attached to. The shoulder point tips are not cached because nothing animates them.
     */
    public PriestModel(ModelPart root) {
        this.root = root;
        this.skirt = root.getChild("skirt");
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.beak = head.getChild("beak");
        this.hood = head.getChild("hood");
        // sx supplies the prefixes for the arm, hand and finger names, and sy supplies the
        // suffixes for the flaps and points. s = 0 picks the right side and s = 1 the left,
        // matching the array layout.
        String[] sx = {"right", "left"}, sy = {"r", "l"};
        for (int s = 0; s < 2; s++) {
            flap[s] = skirt.getChild("flap_" + sy[s]);
            point[s] = body.getChild("point_" + sy[s]);
            arm[s] = body.getChild(sx[s] + "_arm");
            forearm[s] = arm[s].getChild(sx[s] + "_forearm");
            hand[s] = forearm[s].getChild(sx[s] + "_hand");
            thumb[s] = hand[s].getChild(sx[s] + "_thumb");
            for (int f = 0; f < 4; f++) {
                finger[s][f] = hand[s].getChild(sx[s] + "_finger" + f);
                fingerB[s][f] = finger[s][f].getChild(sx[s] + "_finger" + f + "b");
            }
        }
        for (int t = 0; t < 4; t++) tatter[t] = skirt.getChild("tatter_" + t);
        // Uses fingerB[1][1..3], the left-hand second segments. These are the same parents as the
        // threadParents array in createBodyLayer.
        for (int t = 0; t < 3; t++) thread[t] = fingerB[1][t + 1].getChild("thread_" + t);
        // The dagger is a child of the right hand, so the hand, forearm, arm and body rotations
        // all carry it.
        this.dagger = hand[0].getChild("dagger");
    }

    /**
     * Box sizes and most offsets are written as authored values times S. Offsets given as plain
     * numbers, such as the skirt and body pivot of -36 or the arm pivots at ±12.8, are already in
     * final units. Child offsets are relative to their parent's pivot.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition m = new MeshDefinition();
        PartDefinition r = m.getRoot();

        // Skirt hangs from pivot y=-36.
        PartDefinition skirt = r.addOrReplaceChild("skirt",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.8f * S, 0, -3.4f * S, 11.6f * S, 27 * S, 7.6f * S)   // tapered robe bell
                        .texOffs(141, 0).addBox(-6.6f * S, 20 * S, -4.0f * S, 13.2f * S, 7 * S, 8.8f * S),
                PartPose.offsetAndRotation(0, -36, 0.4f, 0, 0, 0));
        // The right flap sits at x = -3.8 * S = -7.6 and is turned -0.18 rad about y. The left
        // flap mirrors it with +7.6, +0.18 rad and a mirrored texture.
        skirt.addOrReplaceChild("flap_r",
                CubeListBuilder.create().texOffs(321, 0)
                        .addBox(-2.4f * S, 0, -0.6f * S, 4.8f * S, 28.5f * S, 1.2f * S),
                PartPose.offsetAndRotation(-3.8f * S, 0, -3.6f * S, 0, -0.18f, 0));
        skirt.addOrReplaceChild("flap_l",
                CubeListBuilder.create().texOffs(321, 0).mirror()
                        .addBox(-2.4f * S, 0, -0.6f * S, 4.8f * S, 28.5f * S, 1.2f * S).mirror(false),
                PartPose.offsetAndRotation(3.8f * S, 0, -3.6f * S, 0, 0.18f, 0));
        // ragged hem strips (front, back, sides)
        skirt.addOrReplaceChild("tatter_0", CubeListBuilder.create().texOffs(345, 29)
                .addBox(-6.6f * S, 0, 0, 13.2f * S, 6 * S, 0), PartPose.offsetAndRotation(0, 26.5f * S, -4.4f * S, 0, 0, 0));
        // The hem strips are zero-depth planes. tatter_1 is turned by about π so it faces
        // backward. tatter_2 and tatter_3 are turned by about ∓π/2 to cover the sides.
        skirt.addOrReplaceChild("tatter_1", CubeListBuilder.create().texOffs(345, 29)
                .addBox(-6.6f * S, 0, 0, 13.2f * S, 6 * S, 0), PartPose.offsetAndRotation(0, 26.5f * S, 4.6f * S, 0, 3.1416f, 0));
        skirt.addOrReplaceChild("tatter_2", CubeListBuilder.create().texOffs(181, 44)
                .addBox(-4.4f * S, 0, 0, 8.8f * S, 6 * S, 0), PartPose.offsetAndRotation(-6.8f * S, 26.5f * S, 0.2f * S, 0, -1.5708f, 0));
        skirt.addOrReplaceChild("tatter_3", CubeListBuilder.create().texOffs(181, 44)
                .addBox(-4.4f * S, 0, 0, 8.8f * S, 6 * S, 0), PartPose.offsetAndRotation(6.8f * S, 26.5f * S, 0.2f * S, 0, 1.5708f, 0));

        // Pivot y=-36 — chest/shoulders in the upper torso.
        PartDefinition body = r.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(77, 0).addBox(-4.8f * S, -17 * S, -3.0f * S, 9.6f * S, 17 * S, 6.4f * S)  // chest robe
                        .texOffs(285, 26).addBox(-2.2f * S, -15 * S, -3.5f * S, 4.4f * S, 15 * S, 0.8f * S)        // robe opening crease
                        .texOffs(398, 29).addBox(-4.6f * S, -17 * S, -3.7f * S, 2.5f * S, 17.5f * S, 1.3f * S) // robe flap
                        .texOffs(398, 29).mirror().addBox(2.1f * S, -17 * S, -3.7f * S, 2.5f * S, 17.5f * S, 1.3f * S).mirror(false)
                        .texOffs(229, 0).addBox(-7.4f * S, -18.4f * S, -3.9f * S, 14.8f * S, 4.6f * S, 8.2f * S)  // wide shoulder mantle
                        .texOffs(229, 26).addBox(-3.6f * S, -19.6f * S, -3.2f * S, 7.2f * S, 2.2f * S, 6.6f * S),
                PartPose.offsetAndRotation(0, -36, 0.4f, 0, 0, 0));
        // shoulder points on each side
        body.addOrReplaceChild("point_r", CubeListBuilder.create().texOffs(436, 0)
                .addBox(-1.4f * S, 0, -3.8f * S, 2.8f * S, 5.5f * S, 7.6f * S), PartPose.offsetAndRotation(-7.0f * S, -15.2f * S, 0.2f * S, 0, 0, 0.35f))
                .addOrReplaceChild("pointtip_r", CubeListBuilder.create().texOffs(478, 31)
                        .addBox(-0.8f * S, 0, -2.6f * S, 1.6f * S, 3.2f * S, 5.2f * S), PartPose.offsetAndRotation(0, 5.2f * S, 0, 0, 0, 0.25f));
        // Mirrors point_r with x and both z rotations negated. Each tip is a child of its point,
        // so it inherits the point's tilt.
        body.addOrReplaceChild("point_l", CubeListBuilder.create().texOffs(436, 0)
                .addBox(-1.4f * S, 0, -3.8f * S, 2.8f * S, 5.5f * S, 7.6f * S), PartPose.offsetAndRotation(7.0f * S, -15.2f * S, 0.2f * S, 0, 0, -0.35f))
                .addOrReplaceChild("pointtip_l", CubeListBuilder.create().texOffs(478, 31)
                        .addBox(-0.8f * S, 0, -2.6f * S, 1.6f * S, 3.2f * S, 5.2f * S), PartPose.offsetAndRotation(0, 5.2f * S, 0, 0, 0, -0.25f));

        // Neck sits on top of the body.
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(77, 47)
                        .addBox(-1.6f * S, -2.2f * S, -1.6f * S, 3.2f * S, 2.6f * S, 3.2f * S),  // bare neck
                PartPose.offsetAndRotation(0, -37.2f, 0.4f, 0, 0, 0));
        // Head: face strip and eye band under a hood stacked up to a tip.
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(436, 27).addBox(-3.2f * S, -8.0f * S, -3.4f * S, 6.4f * S, 7.6f * S, 4.0f * S) // sunken facial strip
                        .texOffs(371, 51).addBox(-2.9f * S, -6.3f * S, -3.9f * S, 5.8f * S, 0.7f * S, 0.6f * S) // thin eye band
                        .texOffs(181, 32).addBox(-3.5f * S, -9.2f * S, -3.8f * S, 7.0f * S, 1.3f * S, 4.6f * S) // mantle collar under the hood
                        .texOffs(141, 32).addBox(-3.2f * S, -13 * S, -3.3f * S, 6.4f * S, 4 * S, 3.4f * S)    // skull, sits low
                        .texOffs(217, 44).addBox(-2.5f * S, -16.2f * S, -3.0f * S, 5.0f * S, 3.4f * S, 2.8f * S) // hood drawn forward over the head
                        .texOffs(126, 47).addBox(-1.6f * S, -18.4f * S, -2.6f * S, 3.2f * S, 2.4f * S, 2.2f * S) // hood crown
                        .texOffs(345, 51).addBox(-0.8f * S, -19.8f * S, -2.2f * S, 1.6f * S, 1.6f * S, 1.5f * S),// hood's tip
                PartPose.offsetAndRotation(0, -3.6f, 0, 0, 0, 0));
        // hood back drape, sides and top
        head.addOrReplaceChild("hood", CubeListBuilder.create().texOffs(345, 0)
                .addBox(-4.3f * S, -9.6f * S, 0.4f * S, 8.6f * S, 10.2f * S, 3.6f * S)
                .texOffs(414, 29).addBox(-4.6f * S, -9.6f * S, -3.0f * S, 1.1f * S, 10.2f * S, 3.6f * S)
                .texOffs(414, 29).mirror().addBox(3.5f * S, -9.6f * S, -3.0f * S, 1.1f * S, 10.2f * S, 3.6f * S).mirror(false)
                .texOffs(345, 41).addBox(-4.3f * S, -10.4f * S, -3.0f * S, 8.6f * S, 1.0f * S, 3.6f * S),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        // beak
        head.addOrReplaceChild("beak", CubeListBuilder.create().texOffs(249, 44)
                .addBox(-0.75f * S, -0.2f * S, -4.4f * S, 1.5f * S, 1.5f * S, 4.6f * S)
                .texOffs(358, 51).addBox(-0.4f * S, 0.1f * S, -6.6f * S, 0.8f * S, 0.9f * S, 2.4f * S)
                .texOffs(478, 48).addBox(-0.25f * S, -0.6f * S, -4.2f * S, 0.5f * S, 0.5f * S, 4.2f * S),
                PartPose.offsetAndRotation(0, -7.2f, -6.6f, 0.78f, 0, 0));
        // The arm box spans y from -1 * S = -2 to 10 * S = 20 below its pivot. The zRot of ±0.1
        // angles the two arms away from each other.
        PartDefinition armR = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(478, 0).addBox(-2.1f * S, -1 * S, -2.1f * S, 4.2f * S, 11 * S, 4.2f * S),  // slender arms
                PartPose.offsetAndRotation(-12.8f, -32.4f, 0.4f, 0.05f, 0, 0.1f));
        // The forearm pivot at y = 19.2 sits just above the arm box's lower end at 20, and the
        // -0.25 pitch bends the elbow.
        PartDefinition foreR = armR.addOrReplaceChild("right_forearm",
                CubeListBuilder.create().texOffs(394, 0).addBox(-2.6f * S, 0, -2.6f * S, 5.2f * S, 9 * S, 5.2f * S)
                        .texOffs(306, 26).addBox(-0.9f * S, 6 * S, -0.9f * S, 1.8f * S, 4 * S, 1.8f * S),        // wrist wrap
                PartPose.offsetAndRotation(0, 19.2f, 0, -0.25f, 0, 0));
        // Clawed hands: four two-segment fingers and a thumb each.
        PartDefinition handR = foreR.addOrReplaceChild("right_hand",
                CubeListBuilder.create().texOffs(103, 47).addBox(-1.5f * S, 0, -1.3f * S, 3.0f * S, 3.6f * S, 2.6f * S)       // palm
                        ,
                PartPose.offsetAndRotation(0, 18.8f, 0, 0, 0, 0));
        // Right fingers are spread along x at 2.2, 0.74, -0.74 and -2.2, with z tilts of 0.18,
        // 0.06, -0.06 and -0.18 that fan them out. A base pitch of -1.3 plus -1.2 on the second
        // segment curls them around the dagger grip.
        PartDefinition fingerR0 = handR.addOrReplaceChild("right_finger0",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(2.2f, 6.8f, -0.8f, -1.3f, 0, 0.18f)
                );
        // Each second segment has two boxes: the segment itself and a claw box starting at 2.6 * S
        // along it.
        fingerR0.addOrReplaceChild("right_finger0b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, -1.2f, 0, 0));
        PartDefinition fingerR1 = handR.addOrReplaceChild("right_finger1",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(0.74f, 6.8f, -0.8f, -1.3f, 0, 0.06f)
                );
        fingerR1.addOrReplaceChild("right_finger1b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, -1.2f, 0, 0));
        PartDefinition fingerR2 = handR.addOrReplaceChild("right_finger2",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(-0.74f, 6.8f, -0.8f, -1.3f, 0, -0.06f)
                );
        fingerR2.addOrReplaceChild("right_finger2b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, -1.2f, 0, 0));
        PartDefinition fingerR3 = handR.addOrReplaceChild("right_finger3",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(-2.2f, 6.8f, -0.8f, -1.3f, 0, -0.18f)
                );
        fingerR3.addOrReplaceChild("right_finger3b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, -1.2f, 0, 0));
        // The thumb is a single segment with no child and has no entry in the finger arrays.
        handR.addOrReplaceChild("right_thumb",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(3.2f, 2.8f, -1.6f, -0.6f, 0, 0.6f)
                );
        // Left arm mirrors the right: x = +12.8, zRot -0.1, and mirrored texture on the box.
        PartDefinition armL = body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(478, 0).mirror().addBox(-2.1f * S, -1 * S, -2.1f * S, 4.2f * S, 11 * S, 4.2f * S).mirror(false),
                PartPose.offsetAndRotation(12.8f, -32.4f, 0.4f, 0.05f, 0, -0.1f));
        PartDefinition foreL = armL.addOrReplaceChild("left_forearm",
                CubeListBuilder.create().texOffs(394, 0).mirror().addBox(-2.6f * S, 0, -2.6f * S, 5.2f * S, 9 * S, 5.2f * S).mirror(false)
                        .texOffs(306, 26).mirror().addBox(-0.9f * S, 6 * S, -0.9f * S, 1.8f * S, 4 * S, 1.8f * S).mirror(false),
                PartPose.offsetAndRotation(0, 19.2f, 0, -0.25f, 0, 0));
        PartDefinition handL = foreL.addOrReplaceChild("left_hand",
                CubeListBuilder.create().texOffs(103, 47).mirror().addBox(-1.5f * S, 0, -1.3f * S, 3.0f * S, 3.6f * S, 2.6f * S).mirror(false)
                        ,
                PartPose.offsetAndRotation(0, 18.8f, 0, 0, 0, 0));
        // Left fingers run in the opposite x order (finger0 at -2.2) and bend only slightly (0.15,
        // then 0.35), so the hand is open. Their base z tilts increase with f from -0.18 to 0.18,
        // which setupAnim's spread term relies on.
        PartDefinition fingerL0 = handL.addOrReplaceChild("left_finger0",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(-2.2f, 6.8f, -0.8f, 0.15f, 0, -0.18f));
        fingerL0.addOrReplaceChild("left_finger0b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, 0.35f, 0, 0));
        PartDefinition fingerL1 = handL.addOrReplaceChild("left_finger1",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(-0.74f, 6.8f, -0.8f, 0.15f, 0, -0.06f)
        );
        // Kept in a variable because it becomes a thread parent below. The same holds for
        // fingerL2b and fingerL3b.
        PartDefinition fingerL1b = fingerL1.addOrReplaceChild("left_finger1b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, 0.35f, 0, 0));
        PartDefinition fingerL2 = handL.addOrReplaceChild("left_finger2",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(0.74f, 6.8f, -0.8f, 0.15f, 0, 0.06f)
        );
        PartDefinition fingerL2b = fingerL2.addOrReplaceChild("left_finger2b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, 0.35f, 0, 0));
        PartDefinition fingerL3 = handL.addOrReplaceChild("left_finger3",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(2.2f, 6.8f, -0.8f, 0.15f, 0, 0.18f)
        );
        PartDefinition fingerL3b = fingerL3.addOrReplaceChild("left_finger3b",
                CubeListBuilder.create().texOffs(280, 44).addBox(-0.3f * S, 0, -0.3f * S, 0.6f * S, 2.8f * S, 0.6f * S).texOffs(174, 47).addBox(-0.28f * S, 2.6f * S, -0.45f * S, 0.56f * S, 2.2f * S, 0.5f * S),
                PartPose.offsetAndRotation(0, 6.8f, 0, 0.35f, 0, 0));
        handL.addOrReplaceChild("left_thumb",
                CubeListBuilder.create().texOffs(274, 44).addBox(-0.35f * S, 0, -0.35f * S, 0.7f * S, 3.6f * S, 0.7f * S),
                PartPose.offsetAndRotation(-3.2f, 2.8f, -1.6f, -0.6f, 0, -0.6f)
        );

        // the dagger is held in the right hand
        handR.addOrReplaceChild("dagger", CubeListBuilder.create().texOffs(310, 38)
                .addBox(-0.45f * S, -2.6f * S, -0.45f * S, 0.9f * S, 4.4f * S, 0.9f * S)
                .texOffs(433, 51).addBox(-0.7f * S, -3.4f * S, -0.7f * S, 1.4f * S, 1.0f * S, 1.4f * S)           // pommel
                .texOffs(148, 47).addBox(-1.6f * S, 1.8f * S, -1.6f * S, 3.2f * S, 0.4f * S, 3.2f * S)           // crossguard
                .texOffs(506, 31).addBox(-0.38f * S, 2.2f * S, -0.14f * S, 0.76f * S, 15.0f * S, 0.28f * S)      // blade
                .texOffs(433, 29).addBox(-0.2f * S, 17.2f * S, -0.08f * S, 0.4f * S, 2.4f * S, 0.16f * S),       // blade tip
                PartPose.offsetAndRotation(0, 4.0f, -0.8f, 0.2f, 0, 0));
        // thread filaments hang from the tips of left fingers 1-3
        PartDefinition[] threadParents = {fingerL1b, fingerL2b, fingerL3b};
        // Each thread is a plane with zero x thickness and 14 * S = 28 long, hanging 9.2 below its
        // finger segment. The angles vary with t: for t = 0, 1, 2 the xRot is -0.25, 0 and 0.25
        // and the zRot is -0.2, 0 and 0.2, so the three strands fan apart.
        for (int t = 0; t < 3; t++) {
            threadParents[t].addOrReplaceChild("thread_" + t, CubeListBuilder.create().texOffs(306, 38)
                    .addBox(0, 0, -1.0f, 0, 14.0f * S, 2.0f), PartPose.offsetAndRotation(0, 9.2f, 0, -0.25f + t * 0.25f, 0, -0.2f + t * 0.2f));
        }
        // The texture is 512 by 512. The largest texOffs used here is 506, which stays inside that
        // width.
        return LayerDefinition.create(m, 512, 512);
    }

    /**
     * Exposes the cached root part to HierarchicalModel.
     */
    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Order matters in this method. Reset comes first, then channel filling, procedural terms,
     * applying channels to parts, and finally the late-death overrides, which replace some of the
     * values just written.
     */
    @Override
    public void setupAnim(Priest priest, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Every later step adds onto the default pose with +=, and late death hides parts. Without
        // this reset, rotations would build up from frame to frame and hidden parts would stay
        // hidden.
        root.getAllParts().forEach(p -> {
            p.resetPose();
            p.visible = true;
            p.skipDraw = false;
        });

        // ageInTicks includes the partial tick, so subtracting the whole tick count leaves the
        // fraction. For example, 120.4 - 120 = 0.4.
        float time = ageInTicks - priest.tickCount;   // partial tick
        float intro = priest.introTime(time);
        float death = priest.deathSeconds();
        // Every source below adds into v, so it must start at zero.
        Arrays.fill(v, 0);
        anims = anims.fresh();

        // An active preview whose clip exists takes priority over the death, intro and normal
        // branches and plays that clip alone. The other branches run only when there is no such
        // preview.
        Preview p = Preview.get("priest");
        if (p != null && anims.has(p.clip)) {
            Clip anim = anims.clip(p.clip);
            anim.addTo(v, p.time(anim.length), 1f);
            limbSwingAmount = 0;   // no walk sway while previewing
        } else if (death >= 0) {
            // The branches treat a negative death time as "not dying". death / 0.3 reaches 1 at
            // 0.3 seconds. Until then, the normal animation is played and scaled by 1 - hide while
            // the death clip is added with weight hide, a crossfade. After that point only the
            // death clip contributes.
            float hide = AnimSet.smooth(death / 0.3f);
            if (hide < 1) {
                anims.play(v, priest.clock, time, ch -> clipOf(ch, priest));
                for (int i = 0; i < v.length; i++) v[i] *= 1 - hide;
            }
            anims.clip("death").addTo(v, death, hide);
            limbSwingAmount = 0;
        } else if (intro >= 0) {
            // A negative intro time means no intro is running. The intro clip plays alone, without
            // BossAnim.mix.
            anims.clip("intro").addTo(v, intro, 1f);
            limbSwingAmount = 0;
        } else {
            // priest.clock and clipOf choose which clip plays. BossAnim.mix then adds its own
            // contribution, using tmp as scratch space.
            anims.play(v, priest.clock, time, ch -> clipOf(ch, priest));
            BossAnim.mix(priest, anims, v, tmp, time);
        }

        // The control channels are clamped to 0..1. A still value of 1 suppresses the scan tilt
        // and damps the finger twitch, and a nolook value of 1 zeroes head tracking. walk
        // saturates at half the limb swing amount and is 0 in the preview, death and intro
        // branches.
        float still = Mth.clamp(v[STILL], 0, 1);
        float keepLook = 1 - Mth.clamp(v[NOLOOK], 0, 1);
        float walk = Math.min(1, limbSwingAmount * 2);
        // sin(ageInTicks * 0.05) repeats about every 2π / 0.05 ≈ 126 ticks.
        float breath = Mth.sin(ageInTicks * 0.05f);

        // ── procedural life: drift, breathing, sway ──
        v[ROOT_Y] += 0.7f * Mth.sin(ageInTicks * 0.07f);                    // levitation drift
        v[BODY_RX] += 0.03f * breath + 0.12f * walk;                        // faint sway forward
        v[SKIRT_RX] += 0.04f * breath + 0.25f * walk;                       // sway the mass
        v[SKIRT_RZ] += 0.03f * Mth.sin(ageInTicks * 0.037f);
        // The idle terms move only the arms' x rotation, the first channel of each arm block. The
        // left arm uses its own phase, offset by +1.
        v[ARMR] += 0.03f * breath;
        v[ARML] += 0.04f * Mth.sin(ageInTicks * 0.06f + 1);

        // head-tilt scan, only in the last part of each cycle
        float scan = (ageInTicks * 0.011f + priest.getId() * 0.37f) % 1.0f;
        // scan cycles through 0..1 about every 1 / 0.011 ≈ 91 ticks, and the entity id shifts the
        // phase so several priests don't move together. The pulse is a single sine hump over the
        // last 18% of the cycle. For example, scan = 0.91 gives 0.09 / 0.18 = 0.5, so the pulse is
        // sin(π/2) = 1, the peak.
        float scanPulse = scan > 0.82f ? Mth.sin((scan - 0.82f) / 0.18f * Mth.PI) : 0;
        // The cast applies before % 2, so the parity of the whole cycle count alternates the tilt
        // direction from one cycle to the next.
        int dir = (int) (ageInTicks * 0.011f + priest.getId() * 0.37f) % 2 == 0 ? 1 : -1;
        // The peak tilt is 0.42 rad, and it is fully suppressed when still is 1.
        v[HEAD_RZ] += 0.42f * scanPulse * dir * (1 - still);

        // thrash: a small tremor through arms, head, body and skirt
        float thrash = Mth.clamp(v[THRASH], 0, 1) * Mth.sin(ageInTicks * 0.9f);
        // The tremor has a period of about 2π / 0.9 ≈ 7 ticks. The two arms take opposite signs,
        // so they swing against each other.
        v[ARMR] += 0.3f * thrash;
        v[ARML] -= 0.3f * thrash;
        v[HEAD_RZ] += 0.25f * thrash;
        v[BODY_RY] += 0.15f * thrash;
        v[SKIRT_RX] += 0.4f * thrash;

        // Each part rotates about its own pivot, so an arm compounds body.rx + armR.rx;
        // the skirt takes half of the body's lean on top of its own rotation.
        // root.y moves body and skirt together, scaled by S.
        float root = v[ROOT_Y] * S;
        // root.y is scaled by S, so a drift of 0.7 moves the body by 1.4. Only body and skirt are
        // moved here, because the neck, head and arms are children of body and follow it.
        body.y += root;
        skirt.y += root;
        body.xRot += v[BODY_RX];
        body.yRot += v[BODY_RY];
        body.zRot += v[BODY_RZ];
        // The skirt is a sibling of body under root, so it does not inherit body rotation. It
        // receives half of the body's x and z lean and 0.6 of its y turn explicitly.
        skirt.xRot += v[SKIRT_RX] + 0.5f * v[BODY_RX];
        skirt.yRot += 0.6f * v[BODY_RY];
        skirt.zRot += v[SKIRT_RZ] + 0.5f * v[BODY_RZ];
        neck.xRot += v[NECK_RX];
        // Look angles arrive in degrees. 60% of each is applied, faded by keepLook. For example, a
        // netHeadYaw of 30° adds 0.524 × 0.6 ≈ 0.31 rad.
        head.xRot += v[HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.6f * keepLook;
        head.yRot += v[HEAD_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.6f * keepLook;
        head.zRot += v[HEAD_RZ];

        // b indexes the five-channel block for the side, in CHANNELS order: arm rx, ry, rz,
        // forearm rx and hand rx. Each flap's own sine is offset by s * 1.9, and walking pulls
        // both flaps by -0.2.
        for (int s = 0; s < 2; s++) {
            int b = s == 0 ? ARMR : ARML;
            arm[s].xRot += v[b];
            arm[s].yRot += v[b + 1];
            arm[s].zRot += v[b + 2];
            forearm[s].xRot += v[b + 3];
            hand[s].xRot += v[b + 4];
            // flaps droop slightly and sway; flap.rx adds on top
            flap[s].xRot += -0.06f + 0.08f * Mth.sin(ageInTicks * 0.09f + s * 1.9f) - 0.2f * walk + v[FLAP_RX];
        }
        // Only dagger pitch is channel-driven in the right hand. The finger loop below moves only
        // the left hand, index 1.
        dagger.xRot += v[DAGGER_RX];
        // Negative spread curls the left fingers, and positive spread splays them.
        float spread = v[SPREADL];
        for (int f = 0; f < 4; f++) {
            // The sine twitch drops to 30% when still is 1. With spread = -1, the base segment
            // gains 0.35 rad and the second segment 0.5 rad of curl.
            finger[1][f].xRot += 0.08f * Mth.sin(ageInTicks * 0.17f + f * 1.1f) * (1 - 0.7f * still)
                    - 0.35f * Math.min(0, spread);   // negative spread: curl the base segment
            fingerB[1][f].xRot += 0.1f * Mth.sin(ageInTicks * 0.21f + f * 0.8f) * (1 - 0.7f * still)
                    - 0.5f * Math.min(0, spread);    // and the second segment
            // (f - 1.5) * 0.3 gives -0.45, -0.15, 0.15 and 0.45 at spread 1. These have the same
            // signs as the base z tilts from createBodyLayer, so the existing fan widens.
            finger[1][f].zRot += (f - 1.5f) * 0.3f * Math.max(0, spread);  // positive spread: splay the four fingers
        }

        // bottom tatters flutter with their own phases + extra flap in the walk
        for (int t = 0; t < 4; t++) {
            // Each strip has its own phase, t * 1.4. TATTER_RX and the walk term lift all four
            // strips equally.
            tatter[t].xRot += 0.15f * Mth.sin(ageInTicks * 0.13f + t * 1.4f) + 0.3f * walk + v[TATTER_RX];
        }
        // threads counter the arm chain's rotation so they keep hanging down
        for (int t = 0; t < 3; t++) {
            // Subtracts the x rotations already applied to the body, left arm, forearm and hand.
            // This must run after those parts are updated above. Finger rotations are not
            // included.
            thread[t].xRot += 0.2f * Mth.sin(ageInTicks * 0.11f + t * 2.0f) -
                    (body.xRot + arm[1].xRot + forearm[1].xRot + hand[1].xRot);
            // Cancels 60% of the left arm's z rotation and adds a slow sine of its own.
            thread[t].zRot += 0.1f * Mth.sin(ageInTicks * 0.07f + t) - 0.6f * arm[1].zRot;
        }

        // ── late death: skirt, hood, arms and points vanish, the body sinks and the head lolls ──
        if (death >= 7.5f) {
            // fade goes from 0 at 7.5 seconds to 1 at 8.9 seconds.
            float fade = AnimSet.smooth((death - 7.5f) / 1.4f);
            // visible = false also hides a part's children. Hiding the arms therefore also removes
            // the hands, the dagger and the threads.
            skirt.visible = false;
            hood.visible = false;
            for (int s = 0; s < 2; s++) {
                arm[s].visible = false;
                point[s].visible = false;
            }
            // skipDraw drops only the body's and neck's own boxes. Their children still render, so
            // the head stays visible.
            body.skipDraw = true;
            neck.skipDraw = true;
            // Clears the body and neck rotations so the sinking head is not tipped by the animated
            // lean.
            body.zRot = body.yRot = body.xRot = 0;
            neck.zRot = neck.yRot = neck.xRot = 0;
            // The head rides down with the body, because body is its ancestor. At fade = 0.5, it
            // has sunk 43 units.
            body.y += 86.0f * fade;
            // Pitch blends toward -1.5 rad, with a sin(death * 9) shake of up to 0.5 rad that dies
            // out as fade reaches 1. The reset at the top of the next call restores every part.
            head.xRot = Mth.lerp(fade, head.xRot, -1.5f) + Mth.sin(death * 9) * 0.5f * (1 - fade);
            head.zRot = Mth.lerp(fade, head.zRot, 0.35f);
            head.yRot = Mth.lerp(fade, head.yRot, 0);
        }
    }

    /**
     * Maps a channel number from AnimSet.play to a clip name. 2 to 10 have named clips, and 10
     * picks lash2 while the priest is in eclipse. Any other value, including 0 and 1, gets "idle".
     */
    private static String clipOf(int ch, Priest p) {
        return switch (ch) {
            case 2 -> "thread";
            case 3 -> "dagger";
            case 4 -> "gather";
            case 5 -> "rite";
            case 6 -> "eclipse";
            case 7 -> "blink";
            case 8 -> "stagger";
            case 9 -> "haul";
            case 10 -> p.isEclipse() ? "lash2" : "lash";
            default -> "idle";
        };
    }
}
