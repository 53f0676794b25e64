/*
 * Defines the mesh of a boss creature and poses it on every setupAnim call from a flat array of
 * named animation channels. createBodyLayer builds the part tree, and the constructor fetches
 * those same parts by name, so a part that is renamed or moved must change in both places (and,
 * for drips, in findDrip too). setupAnim resets all parts and zeroes the channel array. It then
 * fills the array from one chosen source: an editor preview, death, intro, or the live state clips
 * with slash, lunge and boss mixing. Procedural walking, breathing and head look are layered on
 * top, and the channels are added to part rotations, offsets and scales. The index constants must
 * stay aligned with the CHANNELS order.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.Thalaghor;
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

/**
 * The channel and swing arrays are instance state rewritten by each setupAnim call, so their
 * contents only hold meaning within a single call.
 */
public class ThalaghorModel extends HierarchicalModel<Thalaghor> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("thalaghor"), "main");

    /**
     * Fingers per hand; the constructor and the finger loop in setupAnim read parts named with the
     * suffixes finger0 to finger3, so this must match the count defined in createBodyLayer.
     */
    private static final int FINGERS = 4;
    private static final int SPINES = 7;
    /**
     * Number of drip parts; drip_0 to drip_7 are spread across body, neck, arms and forearms, and
     * findDrip must be able to reach each of those parents.
     */
    private static final int DRIPS = 8;

    /**
     * Shared leg solver settings used for both legs in setupAnim; being static, every model
     * instance uses the same values.
     */
    private static final Legs LEGS = new Legs(9f, 0, 9f, 0, 0, 0);

    /**
     * Channel names in index order; the array is passed to AnimSet.load and its length sizes
     * values and tmp. Each arm block has eight entries in a fixed order (rx, ry, rz, forearm,
     * hand, blade rx, grow, splay) that setupAnim reads by offset from ARMR or ARML, so inserting
     * a name means shifting every constant below.
     */
    public static final String[] CHANNELS = {
            "root.x", "root.y", "root.z", "body.rx", "body.ry", "body.rz",
            "neck.rx", "neck.ry", "head.rx", "head.ry", "head.rz",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "handR.rx", "bladeR.rx", "bladeR.grow", "bladeR.splay",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "handL.rx", "bladeL.rx", "bladeL.grow", "bladeL.splay",
            "footR.x", "footR.y", "footR.z", 
            "footL.x", "footL.y", "footL.z",
            "still", "nowalk", "nolook"
    };
    /**
     * Indices into CHANNELS; for example ARML is 19 because the right arm block spans 11 to 18,
     * and FOOTR at 27 starts the three foot coordinates x, y, z at 27, 28 and 29.
     */
    private static final int ROOT_X = 0;
    private static final int ROOT_Y = 1;
    private static final int ROOT_Z = 2;
    private static final int BODY_RX = 3;
    private static final int BODY_RY = 4;
    private static final int BODY_RZ = 5;
    private static final int NECK_RX = 6;
    private static final int NECK_RY = 7;
    private static final int HEAD_RX = 8;
    private static final int HEAD_RY = 9;
    private static final int HEAD_RZ = 10;
    private static final int ARMR = 11;
    private static final int ARML = 19;
    private static final int FOOTR = 27;
    private static final int FOOTL = 30;
    /**
     * The last three channels are flags rather than poses: setupAnim clamps each to 0..1 and uses
     * still to fade idle sway, nowalk to scale down procedural walking and nolook to scale down
     * head tracking.
     */
    private static final int STILL = 33;
    private static final int NOWALK = 34;
    private static final int NOLOOK = 35;

    /**
     * Not final because setupAnim replaces it on each call with the result of anims.fresh() before
     * any clip is sampled.
     */
    private AnimSet anims = AnimSet.load("thalaghor", CHANNELS);
    /**
     * Per-call channel buffer, zeroed at the start of setupAnim; tmp is scratch space handed to
     * the mix calls.
     */
    private final float[] values = new float[CHANNELS.length];
    private final float[] tmp = new float[CHANNELS.length];
    /**
     * Output arrays filled by Legs.walk and read right after that call.
     */
    private final float[] rightSwing = new float[3];
    private final float[] leftSwing = new float[3];
    private final float[] hipSway = new float[3];

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart iris;
    private final ModelPart rightLeg;
    private final ModelPart rightShin;
    private final ModelPart leftLeg;
    private final ModelPart leftShin;
    /**
     * Index 0 is the right side and index 1 the left, matching the sides array in the constructor
     * and the side sign in setupAnim.
     */
    private final ModelPart[] arm = new ModelPart[2];
    private final ModelPart[] forearm = new ModelPart[2];
    private final ModelPart[] hand = new ModelPart[2];
    private final ModelPart[] thumb = new ModelPart[2];
    private final ModelPart[][] finger = new ModelPart[2][FINGERS];
    private final ModelPart[] drips = new ModelPart[DRIPS];

    /**
     * Looks up parts by the names createBodyLayer gives them, so it expects exactly that tree; the
     * legs hang off root while arms, neck and head hang off body.
     */
    public ThalaghorModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.iris = head.getChild("iris");

        this.rightLeg = root.getChild("right_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftLeg = root.getChild("left_leg");
        this.leftShin = leftLeg.getChild("left_shin");
        // This order sets the right-then-left convention for every two-element part array.
        String[] sides = {"right", "left"};
        for (int index = 0; index < 2; index++) {
            arm[index] = body.getChild(sides[index] + "_arm");
            forearm[index] = arm[index].getChild(sides[index] + "_forearm");
            hand[index] = forearm[index].getChild(sides[index] + "_hand");
            thumb[index] = hand[index].getChild(sides[index] + "_thumb");
            for (int digit = 0; digit < FINGERS; digit++) {
                finger[index][digit] = hand[index].getChild(sides[index] + "_finger" + digit);
            }
        }
        // Drips sit under different parents, so each is located by searching rather than by one
        // fixed path.
        for (int index = 0; index < DRIPS; index++) {
            drips[index] = findDrip(root, "drip_" + index);
        }
    }

    /**
     * Walks each candidate path from the given part one segment at a time and returns the named
     * child from the first parent that has it; the list covers every parent createBodyLayer hangs
     * a drip on. If none matches it throws IllegalStateException carrying the drip name. For
     * example drip_5 is not a child of body, so the search moves on to body/neck and finds it
     * there.
     */
    private static ModelPart findDrip(ModelPart part, String name) {
        for (String path : new String[]{"body", "body/neck", "body/right_arm", "body/left_arm",
                "body/right_arm/right_forearm", "body/left_arm/left_forearm"}) {
            ModelPart current = part;
            for (String segment : path.split("/")) {
                current = current.getChild(segment);
            }
            if (current.hasChild(name)) {
                return current.getChild(name);
            }
        }
        throw new IllegalStateException(name);
    }

    /**
     * Builds the mesh on a 256 by 128 texture. Most left-side cubes reuse the right-side texture
     * offsets with mirror(), and left parts negate the x offsets and z rotations, so editing one
     * side needs the matching change on the other. The legs are children of root rather than body,
     * so body tilt does not carry them and setupAnim moves them separately.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(98, 14).addBox(-3.5f, -1f, -3.5f, 7, 10, 7)
                        .texOffs(112, 31).addBox(-2.5f, 6.5f, -3.6f, 5, 3, 2),
                PartPose.offsetAndRotation(-5f, 6f, 1.5f, 0f, 0f, 0f))
                .addOrReplaceChild("right_shin", CubeListBuilder.create()
                                .texOffs(196, 16).addBox(-3, 0, -3, 6, 9, 6)
                                .texOffs(24, 23).addBox(-3, 7, -5.5f, 6, 2, 8)
                                .texOffs(24, 33).addBox(-2.7f, 7.6f, -7.5f, 1, 1.4f, 2)
                                .texOffs(24, 33).addBox(-.5f, 7.6f, -7.5f, 1, 1.4f, 2)
                                .texOffs(24, 33).addBox(1.7f, 7.6f, -7.5f, 1, 1.4f, 2),
                        PartPose.offsetAndRotation(0f, 9f, 0f, 0f, 0f, 0f));

        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(98, 14).mirror().addBox(-3.5f, -1f, -3.5f, 7, 10, 7).mirror(false)
                        .texOffs(112, 31).mirror().addBox(-2.5f, 6.5f, -3.6f, 5, 3, 2).mirror(false),
                PartPose.offsetAndRotation(5f, 6f, 1.5f, 0f, 0f, 0f))
                .addOrReplaceChild("left_shin", CubeListBuilder.create()
                                .texOffs(196, 16).mirror().addBox(-3, 0, -3, 6, 9, 6).mirror(false)
                                .texOffs(24, 23).mirror().addBox(-3, 7, -5.5f, 6, 2, 8).mirror(false)
                                .texOffs(24, 33).mirror().addBox(-2.7f, 7.6f, -7.5f, 1, 1.4f, 2).mirror(false)
                                .texOffs(24, 33).mirror().addBox(-.5f, 7.6f, -7.5f, 1, 1.4f, 2).mirror(false)
                                .texOffs(24, 33).mirror().addBox(1.7f, 7.6f, -7.5f, 1, 1.4f, 2).mirror(false),
                        PartPose.offsetAndRotation(0f, 9f, 0f, 0f, 0f, 0f));

        // Body rests at the same height as the legs and is pitched 0.38 radians about x; this rest
        // pitch is part of the body xRot that the drips later counter.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(126, 16).addBox(-5.5f, -3f, -3.5f, 11, 5, 7)
                        .texOffs(54, 0).addBox(-6.5f, -9f, -4.5f, 13, 7, 9)
                        .texOffs(0, 0).addBox(-8f, -19.5f, -5f, 16, 12, 11)
                        .texOffs(98, 0).addBox(-6f, -22f, -1.5f, 12, 6, 8)
                        .texOffs(204, 0).addBox(-11f, -21f, -4f, 6, 7, 9)
                        .texOffs(204, 0).mirror().addBox(5f, -21f, -4f, 6, 7, 9).mirror(false),
                PartPose.offsetAndRotation(0f, 6f, 1.5f, .38f, 0f, 0f));
        // Seven fixed spine spikes; the constructor fetches none of them, so they move only with
        // the body.
        body.addOrReplaceChild("spine_0", CubeListBuilder.create()
                        .texOffs(150, 28).addBox(-1, -6, -1, 2, 6, 2),
                PartPose.offsetAndRotation(0f, -20.5f, 4.5f, .5f, 0f, 0f));
        body.addOrReplaceChild("spine_1", CubeListBuilder.create()
                        .texOffs(247, 29).addBox(-.75f, -5, -.75f, 1.5f, 5, 1.5f),
                PartPose.offsetAndRotation(-3.2f, -19.5f, 5f, .45f, 0f, -.30f));
        body.addOrReplaceChild("spine_2", CubeListBuilder.create()
                        .texOffs(247, 29).addBox(-.75f, -5, -.75f, 1.5f, 5, 1.5f),
                PartPose.offsetAndRotation(3.2f, -19.5f, 5f, .45f, 0f, .30f));
        body.addOrReplaceChild("spine_3", CubeListBuilder.create()
                        .texOffs(247, 29).addBox(-.75f, -5, -.75f, 1.5f, 5, 1.5f),
                PartPose.offsetAndRotation(0f, -15f, 5.6f, .7f, 0f, 0f));
        body.addOrReplaceChild("spine_4", CubeListBuilder.create()
                        .texOffs(215, 31).addBox(-.5f, -3.5f, -.5f, 1, 3.5f, 1),
                PartPose.offsetAndRotation(-3.8f, -12.5f, 4.6f, .75f, 0f, -.35f));
        body.addOrReplaceChild("spine_5", CubeListBuilder.create()
                        .texOffs(215, 31).addBox(-.5f, -3.5f, -.5f, 1, 3.5f, 1),
                PartPose.offsetAndRotation(3.8f, -12.5f, 4.6f, .75f, 0f, .35f));
        body.addOrReplaceChild("spine_6", CubeListBuilder.create()
                        .texOffs(215, 31).addBox(-.5f, -3.5f, -.5f, 1, 3.5f, 1),
                PartPose.offsetAndRotation(0f, -8.0f, 4.2f, .9f, 0f, 0f));

        // Neck hangs from the top of the body and head from the neck, so head look rotations stack
        // on the neck's yaw.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(220, 17).addBox(-3f, -5f, -3f, 6, 6, 6)
                        .texOffs(162, 16).addBox(-4.5f, -3.5f, -4f, 9, 3, 8),
                PartPose.offsetAndRotation(0f, -19f, -1.5f, -.2f, 0f, 0f));

        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(172, 0).addBox(-4f, -10f, -4f, 8, 8, 8)
                        .texOffs(126, 28).addBox(-3f, -11f, -3f, 6, 1, 6)
                        .texOffs(126, 28).addBox(-3f, -2f, -3f, 6, 1, 6)
                        .texOffs(78, 16).addBox(-5f, -9f, -3f, 1, 6, 6)
                        .texOffs(78, 16).addBox(4f, -9f, -3f, 1, 6, 6)
                        .texOffs(98, 31).addBox(-3f, -9f, -5f, 6, 6, 1)
                        .texOffs(98, 31).addBox(-3f, -9f, 4f, 6, 6, 1)
                        .texOffs(138, 0).addBox(-5.6f, -11.4f, .2f, 11.2f, 10.4f, 5.6f)
                        .texOffs(162, 27).addBox(-5.4f, -12.0f, -5f, 10.8f, 2.4f, 4.5f)
                        .texOffs(220, 29).addBox(-5f, -2.4f, -4.7f, 10f, 1.8f, 3.5f)
                        .texOffs(244, 17).addBox(-6f, -10.2f, -4.4f, 1.8f, 8.2f, 3.5f)
                        .texOffs(244, 17).mirror().addBox(4.2f, -10.2f, -4.4f, 1.8f, 8.2f, 3.5f).mirror(false),
                PartPose.offsetAndRotation(0f, -4f, -.5f, -.18f, 0f, 0f));
        // Iris
        head.addOrReplaceChild("iris", CubeListBuilder.create()
                        .texOffs(0, 23).addBox(-6f, -6f, 0f, 12, 12, 0f),
                PartPose.offsetAndRotation(0f, -6f, -5.06f, 0f, 0f, 0f));

        // The arm chain runs arm, forearm, hand, then four fingers and a thumb. Finger0 sits at
        // positive x on the right hand and at negative x on the left, which keeps splay symmetric
        // when setupAnim multiplies it by the side sign.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(54, 16).addBox(-3, -1.5f, -3, 6, 13, 6)
                        .texOffs(193, 31).addBox(-2, 9.5f, 1.6f, 4, 3, 2),
                PartPose.offsetAndRotation(-9.8f, -18f, .5f, -.38f, 0f, .1f));
        PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                        .texOffs(234, 0).addBox(-2.5f, 0f, -2.5f, 5, 12, 5),
                PartPose.offsetAndRotation(0f, 11f, 0f, -.15f, 0f, 0f));
        PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                        .texOffs(78, 28).addBox(-2.6f, 0f, -2.2f, 5.2f, 3, 4.4f),
                PartPose.offsetAndRotation(0f, 11.5f, 0f, 0f, 0f, 0f));
        rightHand.addOrReplaceChild("right_finger0", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(1.95f, 2.6f, -1f, .10f, 0f, -.18f));
        rightHand.addOrReplaceChild("right_finger1", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(.65f, 2.6f, -1.3f, .10f, 0f, -.06f));
        rightHand.addOrReplaceChild("right_finger2", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(-.65f, 2.6f, -1.3f, .10f, 0f, .06f));
        rightHand.addOrReplaceChild("right_finger3", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(-1.95f, 2.6f, -1f, .10f, 0f, .18f));
        // The constructor fetches the thumbs, but setupAnim applies no channel to them, so they
        // move only with the hand.
        rightHand.addOrReplaceChild("right_thumb", CubeListBuilder.create()
                        .texOffs(158, 28).addBox(-.5f, 0f, -.5f, 1, 7, 1),
                PartPose.offsetAndRotation(2.4f, 1.4f, .6f, -.45f, 0f, .35f));

        PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(54, 16).mirror().addBox(-3, -1.5f, -3, 6, 13, 6).mirror(false)
                        .texOffs(193, 31).mirror().addBox(-2, 9.5f, 1.6f, 4, 3, 2).mirror(false),
                PartPose.offsetAndRotation(9.8f, -18f, .5f, -.38f, 0f, -.1f));
        PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                        .texOffs(234, 0).mirror().addBox(-2.5f, 0f, -2.5f, 5, 12, 5).mirror(false),
                PartPose.offsetAndRotation(0f, 11f, 0f, -.15f, 0f, 0f));
        PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                        .texOffs(78, 28).mirror().addBox(-2.6f, 0f, -2.2f, 5.2f, 3, 4.4f).mirror(false),
                PartPose.offsetAndRotation(0f, 11.5f, 0f, 0f, 0f, 0f));
        leftHand.addOrReplaceChild("left_finger0", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(-1.95f, 2.6f, -1f, .10f, 0f, .18f));
        leftHand.addOrReplaceChild("left_finger1", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(-.65f, 2.6f, -1.3f, .10f, 0f, .06f));
        leftHand.addOrReplaceChild("left_finger2", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(.65f, 2.6f, -1.3f, .10f, 0f, -.06f));
        leftHand.addOrReplaceChild("left_finger3", CubeListBuilder.create()
                        .texOffs(92, 16).addBox(-.5f, 0f, -.5f, 1, 10, 1),
                PartPose.offsetAndRotation(1.95f, 2.6f, -1f, .10f, 0f, -.18f));
        leftHand.addOrReplaceChild("left_thumb", CubeListBuilder.create()
                        .texOffs(158, 28).addBox(-.5f, 0f, -.5f, 1, 7, 1),
                PartPose.offsetAndRotation(-2.4f, 1.4f, .6f, -.45f, 0f, -.35f));
        // Drips are flat cubes of zero depth hung on several parents; their names must stay
        // numbered from drip_0 to drip_7 for the DRIPS loop.
        rightForearm.addOrReplaceChild("drip_0", CubeListBuilder.create()
                        .texOffs(211, 31).addBox(-1f, 0f, 0f, 2f, 8, 0f),
                PartPose.offsetAndRotation(-1f, 10f, -2.05f, 0f, 0f, 0f));
        leftForearm.addOrReplaceChild("drip_1", CubeListBuilder.create()
                        .texOffs(211, 31).addBox(-1f, 0f, 0f, 2f, 8, 0f),
                PartPose.offsetAndRotation(1f, 10f, -2.05f, 0f, 0f, 0f));
        body.addOrReplaceChild("drip_2", CubeListBuilder.create()
                        .texOffs(205, 31).addBox(-1.5f, 0f, 0f, 3f, 6, 0f),
                PartPose.offsetAndRotation(-4.5f, -8.5f, -4.55f, 0f, 0f, 0f));
        body.addOrReplaceChild("drip_3", CubeListBuilder.create()
                        .texOffs(205, 31).addBox(-1.5f, 0f, 0f, 3f, 6, 0f),
                PartPose.offsetAndRotation(3f, -8f, -4.55f, 0f, 0f, 0f));
        body.addOrReplaceChild("drip_4", CubeListBuilder.create()
                        .texOffs(211, 31).addBox(-1f, 0f, 0f, 2f, 8, 0f),
                PartPose.offsetAndRotation(0f, -2f, -3.55f, 0f, 0f, 0f));
        neck.addOrReplaceChild("drip_5", CubeListBuilder.create()
                        .texOffs(205, 31).addBox(-1.5f, 0f, 0f, 3f, 6, 0f),
                PartPose.offsetAndRotation(2f, -.5f, -3.05f, 0f, 0f, 0f));
        rightArm.addOrReplaceChild("drip_6", CubeListBuilder.create()
                        .texOffs(205, 31).addBox(-1.5f, 0f, 0f, 3f, 6, 0f),
                PartPose.offsetAndRotation(0f, 9f, -2.55f, 0f, 0f, 0f));
        leftArm.addOrReplaceChild("drip_7", CubeListBuilder.create()
                        .texOffs(205, 31).addBox(-1.5f, 0f, 0f, 3f, 6, 0f),
                PartPose.offsetAndRotation(0f, 9f, -2.55f, 0f, 0f, 0f));

        return LayerDefinition.create(mesh, 256, 128);
    }

    public ModelPart root() {
        return root;
    }

    /**
     * Maps the entity's state byte to a clip name for AnimSet.play; states 2 to 7 have their own
     * clip, and every other value, including 0 and 1, plays idle.
     */
    private static String clipOf(int state) {
        return switch (state) {
            case 2 -> "spray";
            case 3 -> "ritual";
            case 4 -> "reel";
            case 5 -> "rend";
            case 6 -> "whirl";
            case 7 -> "impale";
            default -> "idle";
        };
    }

    /**
     * Every pose change below is added onto the reset pose, so the reset must run first, and each
     * channel is applied exactly once per call.
     */
    @Override
    public void setupAnim(Thalaghor thalaghor, float limbSwing, float limbSwingAmount, float bob,
                          float netHeadYaw, float headPitch) {

        root.getAllParts().forEach(ModelPart::resetPose);

        // time is bob minus the entity's tick count, so bob 105.3 at tick 105 gives 0.3; it is
        // passed to the entity's intro, slash, lunge, spray and boss mixing helpers.
        float time = bob - thalaghor.tickCount;
        float intro = thalaghor.introTime(time);
        float deathSeconds = thalaghor.deathSeconds();
        byte stateId = thalaghor.getState();
        float[] values = this.values;
        Arrays.fill(values, 0f);
        // Replaces anims with a refreshed set on every call; everything below samples from set.
        AnimSet set = this.anims = anims.fresh();
        Preview preview = Preview.get("thalaghor");
        // Horizontal distance moved since the previous tick position, used later to scale the walk
        // speed.
        float walking = (float) Math.hypot(thalaghor.getX() - thalaghor.xo, thalaghor.getZ() - thalaghor.zo);

        // A null preview skips the first two branches. The branches are exclusive, and a preview
        // naming a clip the set lacks falls through to the death, intro or live branches.
        if (preview != null && preview.clip.equals("walk")) {
            set.clip("idle").addTo(values, bob / 20f, 1f);
            // Drives the procedural walk from preview time: Legs.walk later receives limbSwing *
            // 0.45, which equals preview.time(0f). With walking fixed at 0.2 and limbSwingAmount
            // at 1, the speed formula gives about 23.9 before its clamp, so a walk preview always
            // runs at the cap of 9.
            limbSwing = preview.time(0f) / (0.45f);
            limbSwingAmount = 1f;
            walking = .2f;
        } else if (preview != null && set.has(preview.clip)) {
            Clip clip = set.clip(preview.clip);
            clip.addTo(values, preview.time(clip.length), 1f);
            limbSwingAmount = 0f;
        } else if (deathSeconds >= 0f) {
            // While blend is below 1, the live state clips are sampled and every channel is scaled
            // by 1 - blend. The death clip is then added at weight blend, with blend computed from
            // deathSeconds divided by 0.25.
            float blend = AnimSet.smooth(deathSeconds / .25f);
            if (blend < 1f) {
                set.play(values, thalaghor.clock, time, ThalaghorModel::clipOf);
                for (int index = 0; index < values.length; index++) {
                    values[index] *= 1f - blend;
                }
            }
            set.clip("death").addTo(values, deathSeconds, blend);
            limbSwingAmount = 0f;
        } else if (intro >= 0f) {
            set.clip("intro").addTo(values, intro, 1f);
            limbSwingAmount = 0f;
        } else {
            set.play(values, thalaghor.clock, time, ThalaghorModel::clipOf);
            // Slash and lunge are layered after the state clips. Slash progress becomes seconds as
            // slash times 16 over 20, and lunge as lunge times 22 over 20; each mix weight is
            // smooth of those seconds over 0.06 or 0.08. For example slash 0.5 samples slashR or
            // slashL at 0.4 seconds, chosen by getSlashArm.
            float slash = thalaghor.getSlash(time), lunge = thalaghor.getLunge(time);
            if (slash > 0f) {
                float seconds = slash * 16f / 20f;
                set.mix(values, thalaghor.getSlashArm() == 0 ? "slashR" : "slashL", seconds,
                        AnimSet.smooth(seconds / 0.06f), this.tmp);
            }
            if (lunge > 0f) {
                float seconds = lunge * 22f / 20f;
                set.mix(values, "lunge", seconds, AnimSet.smooth(seconds / 0.08f), this.tmp);
            }
            // Boss-wide mixing runs last in this branch, so it sees the state, slash and lunge
            // channels already in values.
            BossAnim.mix(thalaghor, set, values, this.tmp, time);
        }

        // The flag channels are clamped, so clip values outside 0..1 cannot invert or amplify
        // their effect.
        float still = Mth.clamp(values[STILL], 0f, 1f);
        float look = 1f - Mth.clamp(values[NOLOOK], 0f, 1f);
        // Walk weight example: limbSwingAmount 0.5 gives 0.7, and a nowalk of 0.5 halves that to
        // 0.35; branches that set limbSwingAmount to 0 therefore turn walking off.
        float walk = Mth.clamp(limbSwingAmount * 1.4f, 0f, 1f) * (1f - Mth.clamp(values[NOWALK], 0f, 1f));

        if (walk > 0.001f) {
            // Converts distance per tick into a gait speed, flooring limbSwingAmount at 0.2 in the
            // divisor, then clamps the result to 0..9. Example: walking 0.02 with limbSwingAmount
            // 1 gives 0.02*16/1.12/0.45*2π*0.6 ≈ 2.39, so amplitude is 1.8 + 0.12*2.39 ≈ 2.09.
            float speed = Mth.clamp(walking * 16f / 1.12f / (0.45f * Math.max(0.2f, limbSwingAmount))
                    * Mth.TWO_PI * 0.60f, 0f, 9f);
            float amplitude = 1.8f + 0.12f * speed;
            Legs.walk(limbSwing * 0.45f, speed, amplitude, this.rightSwing, this.leftSwing, this.hipSway);
            // Only the first two entries of each swing array are used; they are added to that
            // foot's y and z channels, scaled by walk.
            for (int index = 0; index < 2; index++) {
                values[FOOTR + 1 + index] += this.rightSwing[index] * walk;
                values[FOOTL + 1 + index] += this.leftSwing[index] * walk;
            }
            // Hip sway moves the root in y and x, leans and twists the body, and adds its third
            // entry to the two arms with opposite signs, plus 0.1 times walk on both arm rx
            // channels.
            values[ROOT_Y] += this.hipSway[0] * 0.70f * walk;
            values[ROOT_X] += this.hipSway[1] * 0.60f * walk;
            values[BODY_RZ] += 0.06f * this.hipSway[1] * walk;
            values[BODY_RY] += 0.06f * this.hipSway[2] * walk;
            values[ARMR] += -0.30f * this.hipSway[2] * walk + 0.10f * walk;
            values[ARML] += 0.30f * this.hipSway[2] * walk + 0.10f * walk;
        }

        // Breathing runs in every branch, preview and death included, with a period of about 105
        // bob units (2π/0.06).
        float breathe = Mth.sin(bob * 0.06f);
        values[BODY_RX] += breathe * 0.02f;
        values[ROOT_Y] += breathe * 0.15f;
        // The root offset moves the body and both legs together because the legs are not children
        // of body; the same offset is also passed to LEGS.reach.
        float dx = values[ROOT_X], dy = values[ROOT_Y], dz = values[ROOT_Z];
        for (ModelPart part : new ModelPart[]{this.body, this.rightLeg, this.leftLeg}) {
            part.x += dx;
            part.y += dy;
            part.z += dz;
        }

        // Channel rotations add to the rest rotations from createBodyLayer, so a zero channel
        // leaves the rest pose.
        this.body.xRot += values[BODY_RX];
        this.body.yRot += values[BODY_RY];
        this.body.zRot += values[BODY_RZ];
        this.neck.xRot += values[NECK_RX];
        // Head look is split between neck and head: yaw adds 35 percent at the neck and 50 percent
        // at the head (85 percent in total), and pitch adds 70 percent at the head only, all
        // scaled by look.
        this.neck.yRot += values[NECK_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.35f * look;
        this.head.xRot += values[HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.70f * look;
        this.head.yRot += values[HEAD_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.50f * look;
        this.head.zRot += values[HEAD_RZ];

        for (int index = 0; index < 2; index++) {
            float side = index == 0 ? 1f : -1f;
            // side is 1 for the right and -1 for the left and mirrors sway and splay; base selects
            // the eight-channel arm block.
            int base = index == 0 ? ARMR : ARML;
            // Idle sway on arms and fingers fades out as "still" rises.
            this.arm[index].xRot += values[base] + Mth.sin(bob * 0.05f + index) * 0.04f * (1f - still);
            this.arm[index].yRot += values[base + 1];
            this.arm[index].zRot += values[base + 2];
            this.forearm[index].xRot += values[base + 3];
            this.hand[index].xRot += values[base + 4];
            // The blade grow channel sets finger length scale, floored so it never drops below
            // 0.5: grow 0.2 gives 1.2, and grow -0.8 gives 0.5.
            float grow = 1f + Math.max(-0.5f, values[base + 6]);

            for (int digit = 0; digit < FINGERS; digit++) {
                // The blade rx channel bends all four fingers together, plus a small idle wave
                // that differs per finger.
                this.finger[index][digit].xRot += values[base + 5]
                        + Mth.sin(bob * 0.11f + digit * 1.7f + index * 3.1f) * 0.07f * (1f - still);
                // Splay fans the fingers symmetrically: digit - 1.5 gives -1.5, -0.5, 0.5 and 1.5,
                // so a splay of 1 adds -0.375, -0.125, 0.125 and 0.375 radians, times side.
                this.finger[index][digit].zRot += Mth.sin(bob * 0.07f + digit) * 0.03f * side * (1f - still)
                        + side * (digit - 1.5f) * 0.25f * values[base + 7];
                this.finger[index][digit].yScale = grow;
            }
        }

        // Each leg is posed by the shared solver from the root offset and that foot's x, y, z
        // channels, which already include the walk swing added above.
        LEGS.reach(this.rightLeg, this.rightShin, null, dx, dy, dz,
                values[FOOTR], values[FOOTR + 1], values[FOOTR + 2], 0f, 0f);
        LEGS.reach(this.leftLeg, this.leftShin, null, dx, dy, dz,
                values[FOOTL], values[FOOTL + 1], values[FOOTL + 2], 0f, 0f);
        // Default iris is scale 0.6 with a slow spin; the state checks below override it, and the
        // death check runs last, so it overrides any state.
        this.iris.xScale = this.iris.yScale = .6f;
        this.iris.zRot = bob * 0.025f % Mth.TWO_PI;
        if (stateId == 2) {
            // The entity's spray yaw is in degrees and is added to head yaw on top of look.
            this.head.yRot += thalaghor.getSprayYaw(time) * Mth.DEG_TO_RAD;
            this.iris.zRot = bob * .35f % Mth.TWO_PI;
            this.iris.xScale = this.iris.yScale = 0.66f;
        } else if (stateId == 3) {
            this.iris.zRot = (bob * .15f) % Mth.TWO_PI;
        } else if (stateId == 4) {
            this.iris.zRot = Mth.sin(bob * 1.9f) * .6f;
        }
        if (deathSeconds >= 0f) {
            this.iris.zRot = deathSeconds < 4f ? Mth.sin(bob * 1.9f) * 0.6f : bob * .5f % Mth.TWO_PI;
            // pop is smooth of (deathSeconds - 4) over 0.2, multiplied by 1 - 0.75 times a second
            // smooth term, which leaves a factor of 0.25 when that term is 1. The iris scale is
            // 0.6 plus 0.35 times pop, so pop 1 gives 0.95 and pop 0.25 gives about 0.69.
            float pop = AnimSet.smooth((deathSeconds - 4f) / 0.2f)
                    * (1f - 0.75f * AnimSet.smooth((deathSeconds - 5f) / 3.5f));
            this.iris.xScale = this.iris.yScale = .6f + .35f * pop;
        }

        for (int index = 0; index < DRIPS; index++) {
            // Each drip subtracts 60 percent of the body's final pitch (rest 0.38 plus channels)
            // and adds a small sway offset by index, while y scale varies between 0.88 and 1.12.
            // This relies on body.xRot being fully set above.
            this.drips[index].xRot = -this.body.xRot * .6f + Mth.sin(bob * .09f + index) * .06f;
            this.drips[index].yScale = 1f + .12f * Mth.sin(bob * .05f + index * 2.1f);
        }
    }
}
