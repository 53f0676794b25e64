/*
 * Builds and animates a skeletal chained figure for the Minecraft client renderer. createBodyLayer
 * defines the part tree, and the constructor looks up the same part names to cache handles to each
 * joint. Each frame, setupAnim resets every part, then fills a float array with one slot per entry
 * of CHANNELS. The values come from an AnimSet clip chosen by preview, death, intro or the
 * entity's looping lanes, and procedural walk, breathing, head-tilt and laughter motion is added
 * on top. The channels are then mapped onto part rotations and offsets, the feet are solved
 * through Legs, and parts are hidden in timed stages while the death clock runs.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.ChainedSmile;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Full body model, sliced into joint-rooted parts so the death animation can
 * hide them stage by stage.
 */
public class ChainedModel extends HierarchicalModel<ChainedSmile> {

    /**
     * Key for the baked layer of this mesh. The constructor expects the ModelPart tree that
     * createBodyLayer defines.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("chained"), "main");

    // ------------------------------ part roots --------------------------------
    private final ModelPart root;

    private final ModelPart hips;              // pelvis slab
    /**
     * body's own cubes stop drawing through skipDraw during the collapse, while its children are
     * hidden one by one.
     */
    private final ModelPart body;              // torso; arms, neck, chains, rings and shades hang off it
    private final ModelPart neck;
    private final ModelPart head;              // skull; carries jaw, upper teeth and eyes
    private final ModelPart jaw;               // lower jaw
    private final ModelPart teethU;            // upper teeth, on the head
    private final ModelPart teethL;            // lower teeth, move with the jaw
    /**
     * Scaled to half size every frame in setupAnim, so the boxes defined for it are drawn at half
     * their listed size.
     */
    private final ModelPart eyes;              // both eyes in one part

    /**
     * Index 0 leans one way and index 1 the other; setupAnim gives each its own sway phase through
     * i * 2.0.
     */
    private final ModelPart[] xchain = new ModelPart[2];  // the two crossed chains over the chest
    private final ModelPart[] ring = new ModelPart[2];    // right, left - rings on the back

    // legs: hang from the root; the shin bends at the knee; the foot sits below
    private final ModelPart[] leg = new ModelPart[2];     // hip-pivot leg segment
    /**
     * Hiding leg[i] during the collapse also hides this segment and the foot below it, because
     * they hang beneath it.
     */
    private final ModelPart[] shin = new ModelPart[2];    // knee-bend segment, child of leg
    private final ModelPart[] foot = new ModelPart[2];    // child of shin

    private final ModelPart[] arm = new ModelPart[2];     // shoulder-pivot upper arm
    private final ModelPart[] forearm = new ModelPart[2]; // elbow-bend segment, child of arm
    /**
     * A child of forearm, despite being listed beside arm.
     */
    private final ModelPart[] hand = new ModelPart[2];    // wrist-pivot hand
    private final ModelPart[] thumb = new ModelPart[2];   // child of hand
    private final ModelPart[][] finger = new ModelPart[2][4]; // child of hand
    private final ModelPart[][] fingerB = new ModelPart[2][4]; // child of each finger, the tip

    /**
     * Must equal the number of shade_n children that createBodyLayer adds, because the constructor
     * fetches shade_0 to shade_(SHADE-1) by name.
     */
    private static final int SHADE = 7;
    private final ModelPart[] shade = new ModelPart[SHADE]; // crossed flat planes hanging off the body

    // ------------------------------ scale constants ---------------------------
    private static final float S = 2.0f;

    // ------------------------------ shared leg solver -------------------------
    /** Leg solver shared by both legs. */
    private static final Legs LEGS = new Legs(17.4f, 0f, 18f, 0f, 0f, 0f);

    // ------------------------------ pose channels -----------------------------
    public static final String[] CHANNELS = {
            "root.x", "root.y", "root.z",
            "hips.rx", "hips.ry",
            "body.rx", "body.ry", "body.rz",
            "neck.rx",
            "head.rx", "head.ry", "head.rz",
            "jaw.rx",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "handR.rx", "spreadR",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "handL.rx", "spreadL",
            "footR.x", "footR.y", "footR.z", "footR.rx",
            "footL.x", "footL.y", "footL.z", "footL.rx",
            "chatter", "still", "nowalk", "nolook"
    };
    /**
     * Indices into CHANNELS, and they must follow its order. For example, index 12 is "jaw.rx", so
     * v[JAW_RX] is the jaw pitch that an AnimSet clip wrote.
     */
    private static final int ROOT_X = 0, ROOT_Y = 1, ROOT_Z = 2, HIPS_RX = 3, HIPS_RY = 4, BODY_RX = 5, BODY_RY = 6, BODY_RZ = 7,
            NECK_RX = 8, HEAD_RX = 9, HEAD_RY = 10, HEAD_RZ = 11, JAW_RX = 12;
    /**
     * Start of each limb group. For an arm, +0 to +2 are the shoulder rx/ry/rz, +3 is the forearm,
     * +4 the hand and +5 the spread. For a foot, +0 to +2 are x/y/z and +3 is the pitch. ARML = 13
     * + 6 = 19 and FOOTR = 19 + 6 = 25 follow from those group sizes.
     */
    private static final int ARMR = 13, ARML = 19, FOOTR = 25, FOOTL = 29;
    /**
     * Control channels rather than joints. setupAnim clamps each one to 0..1 and uses it as a
     * weight, not as an angle.
     */
    private static final int CHATTER = 33, STILL = 34, NOWALK = 35, NOLOOK = 36;

    /**
     * Not final, because setupAnim replaces it each frame with the result of anims.fresh().
     */
    private AnimSet anims = AnimSet.load("chained", CHANNELS);

    /**
     * One slot per channel. It is reused across frames and zeroed at the start of every setupAnim,
     * so clips and procedural motion only ever add onto zero.
     */
    private final float[] values = new float[CHANNELS.length];
    // Scratch for the walk solver.
    private final float[] footRight = new float[3], footLeft = new float[3];
    /**
     * Filled by Legs.walk. Slot 0 drives the vertical bob, slot 1 the sideways sway and body roll,
     * and slot 2 the hip and torso twist and the arm counter-swing.
     */
    private final float[] hipOffset = new float[3];

    /**
     * Caches handles by walking the baked tree with the same names createBodyLayer uses. A name
     * that does not match makes getChild fail while the model is being built.
     */
    public ChainedModel(ModelPart root) {
        this.root = root;
        hips = root.getChild("hips");
        body = root.getChild("body");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        jaw = head.getChild("jaw");
        teethU = head.getChild("teethU");
        teethL = jaw.getChild("teethL");
        eyes = head.getChild("eyes");
        // The shades, chains and rings all hang off body, which lets the collapse hide them
        // separately from body's own cubes.
        for (int i = 0; i < SHADE; i++) shade[i] = body.getChild("shade_" + i);
        // Index 0 is always the right side and index 1 the left, in every per-side array.
        String[] side = {"right", "left"};
        for (int i = 0; i < 2; i++) {
            xchain[i] = body.getChild("xchain_" + i);
            ring[i] = body.getChild(side[i] + "_ring");

            // The legs are fetched from root rather than from hips, so hip rotation never carries
            // them. setupAnim moves them by the root translation itself.
            leg[i] = root.getChild(side[i] + "_leg");
            shin[i] = leg[i].getChild(side[i] + "_shin");
            foot[i] = shin[i].getChild(side[i] + "_foot");

            arm[i] = body.getChild(side[i] + "_arm");
            forearm[i] = arm[i].getChild(side[i] + "_forearm");
            hand[i] = forearm[i].getChild(side[i] + "_hand");
            thumb[i] = hand[i].getChild(side[i] + "_thumb");
            // Four fingers per hand. Each tip segment (fingerB) is looked up beneath its own
            // finger rather than beneath the hand.
            for (int f = 0; f < 4; f++) {
                finger[i][f] = hand[i].getChild(side[i] + "_finger" + f);
                fingerB[i][f] = finger[i][f].getChild(side[i] + "_finger" + f + "b");
            }
        }
    }

    /**
     * Defines the mesh in pixel units, with y growing downward. The legs, hips and body are direct
     * children of the mesh root, and everything else nests beneath body. The returned definition
     * uses a 256 by 256 texture.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        // ---- legs (children of root, not of the hips) ----
        // The leg solver re-aims leg, shin and foot every frame.
        {
            // upper leg with a knee band
            PartDefinition legR = r.addOrReplaceChild("right_leg",
                    CubeListBuilder.create()
                            .texOffs(103, 0).addBox(-2.8f, 0, -2.8f, 5.6f, 35.2f, 5.6f)
                            .texOffs(74, 52).addBox(-3.5f, 14f, -3.5f, 7f, 2.2f, 7),
                    PartPose.offsetAndRotation(-4.8f, -52f, 0, 0, 0, -0.02f));
            // The knee pivot at 34.8 equals 17.4 × S, the first argument passed to the shared Legs
            // solver.
            PartDefinition shinR = legR.addOrReplaceChild("right_shin",
                    CubeListBuilder.create()
                            .texOffs(0, 59).addBox(-2.9f, -2.2f, -3.5f, 5.8f, 4.8f, 5.8f)
                            .texOffs(192, 0).addBox(-2.2f, 0, -2.2f, 4.4f, 36.4f, 4.4f),
                    PartPose.offsetAndRotation(0, 34.8f, 0, 0, 0, 0));
            // The foot sits 36 below the knee, which is 18 × S, the Legs solver's third argument.
            shinR.addOrReplaceChild("right_foot",
                    CubeListBuilder.create()
                            .texOffs(0, 45).addBox(-2.6f, 0, -7.2f, 5.2f, 4f, 10f),
                    PartPose.offsetAndRotation(0, 36f, 0, 0, 0, 0));

            // Mirrors the right leg: the x offset and the roll are negated, and mirror() flips
            // each box's texture. Each mirror(false) stops the flip from spilling into the next
            // box.
            PartDefinition legL = r.addOrReplaceChild("left_leg",
                    CubeListBuilder.create()
                            .texOffs(103, 0).mirror().addBox(-2.8f, 0, -2.8f, 5.6f, 35.2f, 5.6f).mirror(false)
                            .texOffs(74, 52).mirror().addBox(-3.5f, 14f, -3.5f, 7f, 2.2f, 7).mirror(false),
                    PartPose.offsetAndRotation(4.8f, -52f, 0, 0, 0, 0.02f));
            PartDefinition shinL = legL.addOrReplaceChild("left_shin",
                    CubeListBuilder.create()
                            .texOffs(0, 59).mirror().addBox(-2.9f, -2.2f, -3.5f, 5.8f, 4.8f, 5.8f).mirror(false)
                            .texOffs(192, 0).mirror().addBox(-2.2f, 0, -2.2f, 4.4f, 36.4f, 4.4f).mirror(false),
                    PartPose.offsetAndRotation(0, 34.8f, 0, 0, 0, 0));
            shinL.addOrReplaceChild("left_foot",
                    CubeListBuilder.create()
                            .texOffs(0, 45).mirror().addBox(-2.6f, 0, -7.2f, 5.2f, 4f, 10f).mirror(false),
                    PartPose.offsetAndRotation(0, 36f, 0, 0, 0, 0));
        }

        // ---- hips slab ----
        r.addOrReplaceChild("hips",
                CubeListBuilder.create()
                        // pelvis
                        .texOffs(126, 0).addBox(-7.6f, -6.4f, -4.2f, 15.2f, 8.4f, 8.4f)
                        // belt plates
                        .texOffs(0, 32).addBox(-8.4f, -4.8f, -5f, 16.8f, 2.2f, 10f)
                        .texOffs(0, 32).addBox(-8.0f, -1.2f, -4.9f, 16.0f, 2.2f, 9.8f)
                        // side bosses
                        .texOffs(211, 73).addBox(-8.6f, -7.2f, -5f, 2.8f, 2.8f, 3.6f)
                        .texOffs(211, 73).addBox(5.8f, -7.2f, -5f, 2.8f, 2.8f, 3.6f),
                PartPose.offsetAndRotation(0, -52f, 0, 0, 0, 0));

        // ---- body (everything of the torso hangs off this) ----
        PartDefinition body = r.addOrReplaceChild("body",
                CubeListBuilder.create()
                        // waist
                        .texOffs(126, 17).addBox(-4.8f, -12.0f, -3.2f, 9.6f, 12.8f, 6.4f)
                        // chest
                        .texOffs(0, 0).addBox(-7.8f, -34.4f, -4.4f, 15.6f, 22.8f, 9.2f)
                        // shoulder bar
                        .texOffs(54, 41).addBox(-11.2f, -37.2f, -3.6f, 22.4f, 3.6f, 7.2f)
                        // back spine and front strip
                        .texOffs(114, 41).addBox(-1.2f, -34.0f, 4.4f, 2.4f, 34.0f, 1.6f)
                        .texOffs(247, 50).addBox(-1.0f, -34.4f, -5.3f, 2.0f, 13.6f, 1.0f)
                        // rib bands: a front strip and two side strips each
                        .texOffs(178, 73).addBox(-7.6f, -32.4f, -5.2f, 15.2f, 1.4f, 0.9f)
                        .texOffs(74, 62).addBox(-7.7f, -32.4f, -5.1f, 1.0f, 1.4f, 8.4f)
                        .texOffs(74, 62).mirror().addBox(6.7f, -32.4f, -5.1f, 1.0f, 1.4f, 8.4f).mirror(false)
                        .texOffs(122, 75).addBox(-7.1f, -28.6f, -5.2f, 14.2f, 1.4f, 0.9f)
                        .texOffs(93, 62).addBox(-7.2f, -28.6f, -5.1f, 1.0f, 1.4f, 8.4f)
                        .texOffs(93, 62).mirror().addBox(6.2f, -28.6f, -5.1f, 1.0f, 1.4f, 8.4f).mirror(false)
                        .texOffs(153, 76).addBox(-6.6f, -24.8f, -5.2f, 13.2f, 1.4f, 0.9f)
                        .texOffs(187, 63).addBox(-6.7f, -24.8f, -5.1f, 1.0f, 1.4f, 8.4f)
                        .texOffs(187, 63).mirror().addBox(5.7f, -24.8f, -5.1f, 1.0f, 1.4f, 8.4f).mirror(false)
                        .texOffs(182, 76).addBox(-6.1f, -21.0f, -5.2f, 12.2f, 1.4f, 0.9f)
                        .texOffs(206, 63).addBox(-6.2f, -21.0f, -5.1f, 1.0f, 1.4f, 8.4f)
                        .texOffs(206, 63).mirror().addBox(5.2f, -21.0f, -5.1f, 1.0f, 1.4f, 8.4f).mirror(false)
                        .texOffs(19, 76).addBox(-5.6f, -17.2f, -5.2f, 11.2f, 1.4f, 0.9f)
                        .texOffs(49, 64).addBox(-5.7f, -17.2f, -5.1f, 1.0f, 1.4f, 8.4f)
                        .texOffs(49, 64).mirror().addBox(4.7f, -17.2f, -5.1f, 1.0f, 1.4f, 8.4f).mirror(false)
                        // shoulder edges
                        .texOffs(84, 77).addBox(-10.8f, -37.8f, -4.4f, 9.2f, 1.4f, 1.4f)
                        .texOffs(84, 77).mirror().addBox(1.6f, -37.8f, -4.4f, 9.2f, 1.4f, 1.4f).mirror(false)
                        // back plates
                        .texOffs(235, 72).addBox(-7.4f, -35.2f, 4.5f, 5.2f, 8.0f, 1.2f)
                        .texOffs(235, 72).addBox(2.2f, -35.2f, 4.5f, 5.2f, 8.0f, 1.2f)
                        // spine knobs
                        .texOffs(244, 28).addBox(-1.0f, -33.2f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -29.4f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -25.6f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -21.8f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -18.0f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -14.2f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -10.4f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -6.6f, 5.7f, 2.0f, 1.8f, 1.2f)
                        .texOffs(244, 28).addBox(-1.0f, -2.8f, 5.7f, 2.0f, 1.8f, 1.2f),
                PartPose.offsetAndRotation(0, -58.0f, 0.4f, 0, 0, 0));

        // shades hanging off the body: 0/1 at the shoulders, 2/3 upper back, 4 centre, 5/6 lower back
        body.addOrReplaceChild("shade_0",
                CubeListBuilder.create().texOffs(126, 37).addBox(-4, 0, 0, 8, 30, 0).texOffs(158, 17).addBox(0, 0, -4, 0, 30, 8),
                PartPose.offsetAndRotation(-5.2f * S, -18.4f * S, 0.6f * S, 0.3f, -0.4f, -0.35f));
        // Mirror of shade_0, with x offset, yaw and roll negated. Scaled by S, the pivot lands at
        // (10.4, -36.8, 1.2).
        body.addOrReplaceChild("shade_1",
                CubeListBuilder.create().texOffs(126, 37).addBox(-4, 0, 0, 8, 30, 0).texOffs(158, 17).addBox(0, 0, -4, 0, 30, 8),
                PartPose.offsetAndRotation(5.2f * S, -18.4f * S, 0.6f * S, 0.3f, 0.4f, 0.35f));
        // Shades 2, 3, 5 and 6 share one texture pair of 6 by 22 crossed planes. Only shade_4 uses
        // the larger 9 by 36 pair.
        body.addOrReplaceChild("shade_2",
                CubeListBuilder.create().texOffs(235, 50).addBox(-3, 0, 0, 6, 22, 0).texOffs(244, 0).addBox(0, 0, -3, 0, 22, 6),
                PartPose.offsetAndRotation(-2.2f * S, -16f * S, 2.6f * S, 0.35f, -0.2f, -0.12f));
        body.addOrReplaceChild("shade_3",
                CubeListBuilder.create().texOffs(235, 50).addBox(-3, 0, 0, 6, 22, 0).texOffs(244, 0).addBox(0, 0, -3, 0, 22, 6),
                PartPose.offsetAndRotation(2.2f * S, -16f * S, 2.6f * S, 0.35f, 0.2f, 0.12f));
        body.addOrReplaceChild("shade_4",
                CubeListBuilder.create().texOffs(210, 0).addBox(-4.5f, 0, 0, 9, 36, 0).texOffs(174, 0).addBox(0, 0, -4.5f, 0, 36, 9),
                PartPose.offsetAndRotation(0, -10f * S, 2.7f * S, 0.3f, 0, 0));
        body.addOrReplaceChild("shade_5",
                CubeListBuilder.create().texOffs(235, 50).addBox(-3, 0, 0, 6, 22, 0).texOffs(244, 0).addBox(0, 0, -3, 0, 22, 6),
                PartPose.offsetAndRotation(-3f * S, -5f * S, 1.9f * S, 0.25f, -0.3f, -0.2f));
        body.addOrReplaceChild("shade_6",
                CubeListBuilder.create().texOffs(235, 50).addBox(-3, 0, 0, 6, 22, 0).texOffs(244, 0).addBox(0, 0, -3, 0, 22, 6),
                PartPose.offsetAndRotation(3f * S, -5f * S, 1.9f * S, 0.25f, 0.3f, 0.2f));

        // crossed chains over the chest, slanted opposite ways
        body.addOrReplaceChild("xchain_0",
                CubeListBuilder.create().texOffs(226, 50).addBox(-1.2f, -14.8f, -0.9f, 2.4f, 29.6f, 1.8f),
                PartPose.offsetAndRotation(0, -23.2f, -4.9f, 0, 0, 0.62f));
        // Same box as xchain_0 with the roll negated, ±0.62 rad, so the two chains cross over the
        // chest front at z -4.9.
        body.addOrReplaceChild("xchain_1",
                CubeListBuilder.create().texOffs(226, 50).addBox(-1.2f, -14.8f, -0.9f, 2.4f, 29.6f, 1.8f),
                PartPose.offsetAndRotation(0, -23.2f, -4.9f, 0, 0, -0.62f));

        // ---- neck + head assembly ----
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create()
                        .texOffs(31, 45).addBox(-2.3f, -11.2f, -2.3f, 4.6f, 12.0f, 4.6f),
                PartPose.offsetAndRotation(0, -36.8f, 0.2f, 0.12f, 0, 0));

        // The jaw, the upper teeth and the eyes hang on the head; the lower teeth ride on the jaw.
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create()
                        // skull
                        .texOffs(50, 0).addBox(-6.6f, -18.8f, -6.0f, 13.2f, 14.8f, 13.2f)
                        .texOffs(54, 28).addBox(-5.4f, -20.8f, -5f, 10.8f, 2f, 10.8f)
                        .texOffs(156, 58).addBox(-3.8f, -21.8f, -3.4f, 7.6f, 1f, 7.6f)
                        .texOffs(174, 45).addBox(-5.8f, -17.6f, 7f, 11.6f, 11.2f, 1.6f) // back plate
                        // brow
                        .texOffs(122, 69).addBox(-6.6f, -18.4f, -7f, 13.2f, 5f, 1f)
                        .texOffs(106, 78).addBox(-6.4f, -14.3f, -7.4f, 12.8f, 0.9f, 0.4f)
                        .texOffs(98, 28).addBox(-0.6f, -13.4f, -7f, 1.2f, 6.5f, 1f) // centre bar
                        // face frame around the eyes
                        .texOffs(205, 41).addBox(-6.6f, -13.4f, -7f, 0.9f, 5.2f, 1f)
                        .texOffs(205, 41).mirror().addBox(5.7f, -13.4f, -7f, 0.9f, 5.2f, 1f).mirror(false)
                        .texOffs(192, 41).addBox(-6.6f, -8.2f, -7f, 5.4f, 1.3f, 1f)
                        .texOffs(192, 41).mirror().addBox(1.2f, -8.2f, -7f, 5.4f, 1.3f, 1f).mirror(false)
                        .texOffs(244, 31).addBox(-0.7f, -8.1f, -7.4f, 1.4f, 1.1f, 0.4f) // small lower centre chip
                        .texOffs(19, 70).addBox(-5.9f, -13.5f, -6.2f, 11.8f, 5.5f, 0.3f) // face panel
                        .texOffs(84, 72).addBox(-6.8f, -6.9f, -6.2f, 13.6f, 4.4f, 0.3f) // lower face plate
                        .texOffs(102, 52).addBox(-6.6f, -6.9f, -6.0f, 0.4f, 4.0f, 5.2f) // cheek
                        .texOffs(102, 52).addBox(6.2f, -6.9f, -6.0f, 0.4f, 4.0f, 5.2f), // cheek
                PartPose.offsetAndRotation(0, -10.4f, -0.6f, -0.12f, 0, 0));

        // Both eye boxes share this one part, so the half-scale set in setupAnim shrinks them
        // toward this pivot together.
        head.addOrReplaceChild("eyes",
                CubeListBuilder.create()
                        .texOffs(201, 50).addBox(-11.4f, -5.2f, 0f, 10.2f, 10.4f, 2)
                        .texOffs(201, 50).mirror().addBox(1.2f, -5.2f, 0f, 10.2f, 10.4f, 2).mirror(false),
                PartPose.offsetAndRotation(0, -10.8f, -7f, 0, 0, 0));

        // The pivot sits near the hinge. A positive JAW_RX drops the front of the jaw and carries
        // teethL along with it.
        PartDefinition jaw = head.addOrReplaceChild("jaw",
                CubeListBuilder.create()
                        .texOffs(210, 36).addBox(-6.2f, 0.0f, -8.6f, 12.4f, 3.8f, 10) // jaw
                        .texOffs(24, 62).addBox(-3.0f, 3.4f, -8.0f, 6.0f, 1.8f, 6.2f) // chin
                        .texOffs(228, 34).addBox(-6.4f, -0.4f, -8.8f, 12.8f, 0.8f, 1.0f), // jaw ridge
                PartPose.offsetAndRotation(0, -2.6f, 1.6f, 0.05f, 0, 0));

        // upper teeth: a front row of eleven plus three on each side
        head.addOrReplaceChild("teethU",
                CubeListBuilder.create()
                        .texOffs(50, 28).addBox(-6.34f, 0, -7.6f, 0.68f, 1.8f, 0.64f).texOffs(50, 28).addBox(-5.14f, 0, -7.6f, 0.68f, 2.0625f, 0.64f).texOffs(50, 28).addBox(-3.94f, 0, -7.6f, 0.68f, 2.4f, 0.64f).texOffs(50, 28).addBox(-2.74f, 0, -7.6f, 0.68f, 2.475f, 0.64f).texOffs(50, 28).addBox(-1.54f, 0, -7.6f, 0.68f, 2.85f, 0.64f)
                        .texOffs(50, 28).addBox(-0.34f, 0, -7.6f, 0.68f, 3.3f, 0.64f).texOffs(50, 28).addBox(0.86f, 0, -7.6f, 0.68f, 2.7f, 0.64f).texOffs(50, 28).addBox(2.06f, 0, -7.6f, 0.68f, 2.5875f, 0.64f).texOffs(50, 28).addBox(3.26f, 0, -7.6f, 0.68f, 2.4f, 0.64f).texOffs(50, 28).addBox(4.46f, 0, -7.6f, 0.68f, 2.025f, 0.64f).texOffs(50, 28).addBox(5.66f, 0, -7.6f, 0.68f, 1.8f, 0.64f)
                        // side teeth
                        .texOffs(248, 31).addBox(-7.34f, 0, -5.2f, 0.48f, 1.4f, 0.56f).texOffs(248, 31).addBox(-7.34f, 0, -3.7f, 0.48f, 1.16f, 0.56f).texOffs(248, 31).addBox(-7.34f, 0, -2.2f, 0.48f, 0.92f, 0.56f)
                        .texOffs(248, 31).addBox(6.86f, 0, -5.2f, 0.48f, 1.4f, 0.56f).texOffs(248, 31).addBox(6.86f, 0, -3.7f, 0.48f, 1.16f, 0.56f).texOffs(248, 31).addBox(6.86f, 0, -2.2f, 0.48f, 0.92f, 0.56f),
                PartPose.offsetAndRotation(0, -6.9f, 0, 0, 0, 0));

        // lower teeth: a row of ten on the jaw
        jaw.addOrReplaceChild("teethL",
                CubeListBuilder.create().texOffs(251, 28).addBox(-5.72f, -1.6f, -8.0f, 0.64f, 1.6f, 0.6f).texOffs(251, 28).addBox(-4.52f, -1.8667f, -8.0f, 0.64f, 1.8667f, 0.6f).texOffs(251, 28).addBox(-3.32f, -2.0533f, -8.0f, 0.64f, 2.0533f, 0.6f).texOffs(251, 28).addBox(-2.12f, -2.16f, -8.0f, 0.64f, 2.16f, 0.6f).texOffs(251, 28).addBox(-0.92f, -2.6667f, -8.0f, 0.64f, 2.6667f, 0.6f).texOffs(251, 28).addBox(0.28f, -2.5067f, -8.0f, 0.64f, 2.5067f, 0.6f).texOffs(251, 28).addBox(1.48f, -2.16f, -8.0f, 0.64f, 2.16f, 0.6f).texOffs(251, 28).addBox(2.68f, -2.1333f, -8.0f, 0.64f, 2.1333f, 0.6f).texOffs(251, 28).addBox(3.88f, -1.8267f, -8.0f, 0.64f, 1.8267f, 0.6f).texOffs(251, 28).addBox(5.08f, -1.6f, -8.0f, 0.64f, 1.6f, 0.6f),
                PartPose.offsetAndRotation(0, 0.1f, 0, 0, 0, 0));

        // ---- right arm (pivot at shoulder) ----
        // Shoulder ball, banded upper arm, forearm, and a hand with four two-part fingers and a thumb.
        {
            // The shoulder pivot at x -11.6 sits just past the shoulder bar's edge at -11.2. The
            // arm channels rotate it about that point.
            PartDefinition arm = body.addOrReplaceChild("right_arm",
                    CubeListBuilder.create()
                            // shoulder ball
                            .texOffs(50, 52).addBox(-3.0f, -2.0f, -3.0f, 6.0f, 5.2f, 6.0f)
                            // upper arm
                            .texOffs(228, 0).addBox(-2.0f, 0, -2.0f, 4.0f, 30.0f, 4.0f)
                            // bands down the upper arm
                            .texOffs(156, 67).addBox(-2.7f, 7.0f, -2.7f, 5.4f, 1.8f, 5.4f)
                            .texOffs(156, 67).addBox(-2.7f, 12.0f, -2.7f, 5.4f, 1.8f, 5.4f)
                            .texOffs(156, 67).addBox(-2.7f, 17.0f, -2.7f, 5.4f, 1.8f, 5.4f),
                    PartPose.offsetAndRotation(-11.6f, -35.2f, 0.6f, 0.04f, 0, 0.06f));
            // The elbow pivot at 29.6 lies just inside the 30-long upper arm, so the two segments
            // overlap slightly at any bend.
            PartDefinition forearm = arm.addOrReplaceChild("right_forearm",
                    CubeListBuilder.create()
                            .texOffs(0, 70).addBox(-2.3f, -1.6f, -2.0f, 4.6f, 3.8f, 4.6f) // elbow
                            // forearm
                            .texOffs(142, 37).addBox(-1.7f, 0, -1.7f, 3.4f, 28.0f, 3.4f)
                            .texOffs(156, 67).addBox(-2.4f, 4.8f, -2.4f, 4.8f, 1.8f, 4.8f)
                            .texOffs(156, 67).addBox(-2.3f, 9.2f, -2.3f, 4.6f, 1.8f, 4.6f),
                    PartPose.offsetAndRotation(0, 29.6f, 0, -0.08f, 0, 0));
            // The wrist pivot lies 27.6 down the 28-long forearm. The hand.rx channel turns the
            // palm and all the fingers together.
            PartDefinition handPod = forearm.addOrReplaceChild("right_hand",
                    CubeListBuilder.create()
                            // palm
                            .texOffs(68, 72).addBox(-2.4f, 0, -1.5f, 4.8f, 6.0f, 3),
                    PartPose.offsetAndRotation(0, 27.6f, 0, 0, 0, 0));
            // fingers on the hand, each with a tip segment
            handPod.addOrReplaceChild("right_finger0",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 7.4f, 0.96f),
                    PartPose.offsetAndRotation(1.7f, 5.8f, -0.2f, -0.12f, 0f, 0.09f));
            // PartDefinition.getChild returns the finger added just above, so the tip nests
            // beneath it, 7.0 down the 7.4-long finger.
            handPod.getChild("right_finger0").addOrReplaceChild("right_finger0b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 7.0f, 0, -0.25f, 0, 0));
            handPod.addOrReplaceChild("right_finger1",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 8.6f, 0.96f),
                    PartPose.offsetAndRotation(0.56f, 5.8f, -0.2f, -0.12f, 0f, 0.03f));
            handPod.getChild("right_finger1").addOrReplaceChild("right_finger1b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 8.2f, 0, -0.25f, 0, 0));
            handPod.addOrReplaceChild("right_finger2",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 8.6f, 0.96f),
                    PartPose.offsetAndRotation(-0.56f, 5.8f, -0.2f, -0.12f, 0f, -0.03f));
            handPod.getChild("right_finger2").addOrReplaceChild("right_finger2b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 8.2f, 0, -0.25f, 0, 0));
            handPod.addOrReplaceChild("right_finger3",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 7.4f, 0.96f), // outer
                    PartPose.offsetAndRotation(-1.7f, 5.8f, -0.2f, -0.12f, 0f, -0.09f));
            handPod.getChild("right_finger3").addOrReplaceChild("right_finger3b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 7.0f, 0, -0.25f, 0, 0));
            // The thumb is not touched by spread or by the finger sway loop, so it only follows
            // the hand.
            handPod.addOrReplaceChild("right_thumb",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 6.4f, 0.96f),
                    PartPose.offsetAndRotation(2.4f, 2.0f, -1.0f, -0.4f, 0f, 0.5f));

        } // end right arm

        // ---- left arm (mirrored) ----
        {
            // Mirrors the right arm: the shoulder x and roll are negated and every texture is
            // flipped.
            PartDefinition arm = body.addOrReplaceChild("left_arm",
                    CubeListBuilder.create()
                            .texOffs(50, 52).mirror().addBox(-3.0f, -2.0f, -3.0f, 6.0f, 5.2f, 6.0f).mirror(false)
                            .texOffs(228, 0).mirror().addBox(-2.0f, 0, -2.0f, 4.0f, 30.0f, 4.0f).mirror(false)
                            .texOffs(156, 67).mirror().addBox(-2.7f, 7.0f, -2.7f, 5.4f, 1.8f, 5.4f).mirror(false)
                            .texOffs(156, 67).mirror().addBox(-2.7f, 12.0f, -2.7f, 5.4f, 1.8f, 5.4f).mirror(false)
                            .texOffs(156, 67).mirror().addBox(-2.7f, 17.0f, -2.7f, 5.4f, 1.8f, 5.4f).mirror(false),
                    PartPose.offsetAndRotation(11.6f, -35.2f, 0.6f, 0.04f, 0, -0.06f));
            PartDefinition forearm = arm.addOrReplaceChild("left_forearm",
                    CubeListBuilder.create()
                            .texOffs(0, 70).mirror().addBox(-2.3f, -1.6f, -2.0f, 4.6f, 3.8f, 4.6f).mirror(false) // elbow
                            .texOffs(142, 37).mirror().addBox(-1.7f, 0, -1.7f, 3.4f, 28.0f, 3.4f).mirror(false)
                            .texOffs(156, 67).mirror().addBox(-2.4f, 4.8f, -2.4f, 4.8f, 1.8f, 4.8f).mirror(false)
                            .texOffs(156, 67).mirror().addBox(-2.3f, 9.2f, -2.3f, 4.6f, 1.8f, 4.6f).mirror(false),
                    PartPose.offsetAndRotation(0, 29.6f, 0, -0.08f, 0, 0));
            PartDefinition handPod = forearm.addOrReplaceChild("left_hand",
                    CubeListBuilder.create()
                            .texOffs(68, 72).mirror().addBox(-2.4f, 0, -1.5f, 4.8f, 6.0f, 3).mirror(false),
                    PartPose.offsetAndRotation(0, 27.6f, 0, 0, 0, 0));
            // Placed at x -1.7 to mirror right_finger0 at +1.7, so index f names the matching
            // finger on both hands. spread relies on this for its sgn flip.
            handPod.addOrReplaceChild("left_finger0",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 7.4f, 0.96f), // mirrored outer
                    PartPose.offsetAndRotation(-1.7f, 5.8f, -0.2f, -0.12f, 0f, -0.09f));
            handPod.getChild("left_finger0").addOrReplaceChild("left_finger0b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 7.0f, 0, -0.25f, 0, 0));
            handPod.addOrReplaceChild("left_finger1",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 8.6f, 0.96f),
                    PartPose.offsetAndRotation(-0.56f, 5.8f, -0.2f, -0.12f, 0f, -0.03f));
            handPod.getChild("left_finger1").addOrReplaceChild("left_finger1b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 8.2f, 0, -0.25f, 0, 0));
            handPod.addOrReplaceChild("left_finger2",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 8.6f, 0.96f),
                    PartPose.offsetAndRotation(0.56f, 5.8f, -0.2f, -0.12f, 0f, 0.03f));
            handPod.getChild("left_finger2").addOrReplaceChild("left_finger2b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 8.2f, 0, -0.25f, 0, 0));
            handPod.addOrReplaceChild("left_finger3",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 7.4f, 0.96f),
                    PartPose.offsetAndRotation(1.7f, 5.8f, -0.2f, -0.12f, 0f, 0.09f));
            handPod.getChild("left_finger3").addOrReplaceChild("left_finger3b",
                    CubeListBuilder.create().texOffs(50, 45).addBox(-0.4f, 0, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, 7.0f, 0, -0.25f, 0, 0));
            handPod.addOrReplaceChild("left_thumb",
                    CubeListBuilder.create().texOffs(122, 41).addBox(-0.48f, 0, -0.48f, 0.96f, 6.4f, 0.96f), // mirrored thumb
                    PartPose.offsetAndRotation(-2.4f, 2.0f, -1.0f, -0.4f, 0f, -0.5f));

        } // end left arm

        // rings on the back
        body.addOrReplaceChild("right_ring",
                CubeListBuilder.create().texOffs(44, 74).addBox(-2.0f, -0.8f, -2.0f, 4.0f, 1.6f, 4.0f),
                PartPose.offsetAndRotation(-5.2f, -28.0f, 5.0f, 1.57f, 0, 0));
        // Mirror of right_ring on x. The 1.57 rad pitch stands the ring flat against the back.
        body.addOrReplaceChild("left_ring",
                CubeListBuilder.create().texOffs(44, 74).addBox(-2.0f, -0.8f, -2.0f, 4.0f, 1.6f, 4.0f),
                PartPose.offsetAndRotation(5.2f, -28.0f, 5.0f, 1.57f, 0, 0));

        // Every texOffs above is given in pixels on this 256 by 256 sheet.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Returns the part tree given to the constructor. setupAnim walks all of its parts through
     * getAllParts for the per-frame reset.
     */
    @Override
    public ModelPart root() {
        return root;
    }

    /** Splays a hand's fingers. +1 opens the hand wide; -1 curls it into a fist. */
    private void spread(int i, float s) {
        // Right is +1 and left is -1, because the left fingers are laid out mirrored on x.
        float sgn = (i == 0) ? 1 : -1; // mirror so the two hands move symmetrically
        for (int f = 0; f < 4; f++) {
            // Adds to the current pose instead of setting it, so it stacks on top of the bind pose
            // and on the sway that setupAnim adds afterwards.
            finger[i][f].xRot += 0.35f * s;
            fingerB[i][f].xRot += 0.40f * s;
            // The offset f - 1.5 gives -1.5, -0.5, 0.5 and 1.5. At s = 1 on the right hand, that
            // fans the fingers by -0.33, -0.11, 0.11 and 0.33 rad of roll; the left hand gets the
            // same values with the sign flipped.
            finger[i][f].zRot += (f - 1.5f) * 0.22f * s * sgn;
        }
    }

    /**
     * Maps an integer lane from the entity's clock to a clip name for AnimSet.play. Lanes 2 to 9
     * have their own clips, and every other value, including 0 and 1, falls back to "idle".
     */
    private static String clipOf(int lane) {
        return switch (lane) {
            case 2 -> "lash";
            case 3 -> "grasp";
            case 4 -> "hook";
            case 5 -> "slip";
            case 6 -> "taut";
            case 7 -> "pull";
            case 8 -> "echo";
            case 9 -> "stagger";
            default -> "idle";
        };
    }

    /**
     * Poses the whole model for one frame. It resets every part, chooses a clip source, adds the
     * procedural layers into values, maps values onto the parts, solves the feet and applies the
     * collapse stages. The later steps read channels that the earlier ones wrote, so the order
     * matters.
     */
    @Override
    public void setupAnim(ChainedSmile entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Each rotation below is added with +=, so resetPose must restore the bind pose first, or
        // the angles would build up from frame to frame. visible and skipDraw are also restored,
        // because the collapse only ever turns them off.
        root.getAllParts().forEach(part -> {
            part.resetPose();
            part.visible = true;
            part.skipDraw = false;
        });

        // With the usual ageInTicks of tick count plus partial tick, this leaves just the fraction
        // of the current tick.
        float time = ageInTicks - entity.tickCount;
        // Negative when no intro is playing; the branch below only runs for values of 0 or more.
        float intro = entity.introTime(time);
        // Seconds since death began, or negative while alive. Both the clip blend and the collapse
        // test for >= 0.
        float death = entity.deathSeconds();
        float[] v = values;
        java.util.Arrays.fill(v, 0f);

        // fresh() is called before any clip lookup, so the rest of this frame reads its result.
        anims = anims.fresh();
        // Preview.get can return null, and every branch that uses preview checks for that first.
        var preview = com.torrolor.saga.anim.Preview.get("chained");
        // Horizontal distance moved since the previous tick, in blocks. It feeds the gait speed
        // below.
        float stride = (float) Math.hypot(entity.getX() - entity.xo, entity.getZ() - entity.zo);
        if (preview != null && preview.clip.equals("walk")) {
            // walk preview: a synthetic gait on top of the idle clip
            anims.clip("idle").addTo(v, ageInTicks / 20f, 1f);
            // Later the solver gets limbSwing * 0.42, so the phase it sees is just
            // preview.time(0).
            limbSwing = preview.time(0) / 0.42f;
            limbSwingAmount = 1f;
            // A fixed stride makes the preview walk at the speed cap, as the speed example below
            // shows.
            stride = 0.2f;
        } else if (preview != null && anims.has(preview.clip)) {
            // Any other previewed clip that exists plays alone at full weight. limbSwingAmount 0
            // makes walk zero, which skips the gait block.
            var clip = anims.clip(preview.clip);
            clip.addTo(v, preview.time(clip.length), 1f);
            limbSwingAmount = 0f;
        } else if (death >= 0f) {
            // Ease the looping lane out while the death clip eases in over 0.3s,
            // so each channel blends to its death pose instead of popping.
            float ease = AnimSet.smooth(death / 0.3f);
            // Once ease reaches 1, the looping lanes are not played at all and only the death clip
            // remains.
            if (ease < 1f) {
                anims.play(v, entity.clock, time, ChainedModel::clipOf);
                // Scales the looping pose down before the death clip is added, so each channel
                // ends up as loop × (1 - ease) + death × ease. At death = 0.15 the ease argument
                // is 0.5.
                for (int c = 0; c < v.length; c++) v[c] *= (1f - ease);
            }
            // Keeps running after the blend has finished, and supplies the death pose for the
            // whole collapse below.
            anims.clip("death").addTo(v, death, ease);
            limbSwingAmount = 0f;
        } else if (intro >= 0f) {
            // Intro, like death, suppresses the walk by zeroing limbSwingAmount.
            anims.clip("intro").addTo(v, intro, 1f);
            limbSwingAmount = 0f;
        } else {
            // Normal play, in which the entity's clock picks lanes that clipOf turns into clips.
            anims.play(v, entity.clock, time, ChainedModel::clipOf);
        }

        // still damps the head tilt and the finger sway. look fades out the player-facing head
        // turn.
        float still = net.minecraft.util.Mth.clamp(v[STILL], 0f, 1f);
        float look = 1f - net.minecraft.util.Mth.clamp(v[NOLOOK], 0f, 1f);
        // For example, limbSwingAmount 0.5 gives 0.8, and with nowalk at 0 walk is 0.8. Any amount
        // of 0.625 or more saturates to 1.
        float walk = net.minecraft.util.Mth.clamp(limbSwingAmount * 1.6f, 0f, 1f) * (1f - net.minecraft.util.Mth.clamp(v[NOWALK], 0f, 1f));

        // ---- walk ----
        if (walk > 0.001f) {
            // gait speed follows the actual ground speed, capped
            float rate = Math.max(0.2f, limbSwingAmount);
            // Converts blocks per tick into pixels, at 16 pixels per block.
            float step = stride * 16f;
            // For a stride of 0.2 with rate 1, step is 3.2, and 3.2 / 0.42 × 2π × 0.6 ≈ 28.7,
            // which clamps to 26.
            float speed = net.minecraft.util.Mth.clamp((step / (0.42f * rate)) * net.minecraft.util.Mth.TWO_PI * 0.6f, 0f, 26f);
            // Longer steps at higher speed. At the cap of 26 this gives 3.0 + 3.12 = 6.12.
            float stepLen = 3.0f + 0.12f * speed;
            // Static helper, separate from the shared LEGS instance. The three scratch arrays are
            // overwritten on each call.
            Legs.walk(limbSwing * 0.42f, speed, stepLen, footRight, footLeft, hipOffset);

            // the solver fills y, z and pitch of each foot; blended in by `walk`
            v[FOOTR + 1] += footRight[0] * walk;
            v[FOOTR + 2] += footRight[1] * walk;
            v[FOOTR + 3] += footRight[2] * walk;
            // Slot 0 goes to channel +1 (y) and so on, so the foot's x channel, +0, is left to the
            // clip.
            v[FOOTL + 1] += footLeft[0] * walk;
            v[FOOTL + 2] += footLeft[1] * walk;
            v[FOOTL + 3] += footLeft[2] * walk;

            // body bob and sway
            v[ROOT_Y] += hipOffset[0] * (0.8f + 0.04f * speed) * walk;
            // Sway has a fixed gain, while the bob at ROOT_Y grows with speed, reaching 0.8 + 1.04
            // = 1.84 at the cap.
            v[ROOT_X] += hipOffset[1] * 0.7f * walk;

            // weight shift
            v[HIPS_RY] += -0.12f * hipOffset[2] * walk;
            // The torso twists against the hips (-0.12 against +0.10), and body.yRot also takes
            // half of HIPS_RY further down.
            v[BODY_RY] += 0.10f * hipOffset[2] * walk;
            v[BODY_RZ] += 0.04f * hipOffset[1] * walk;
            // A constant 0.10 rad forward lean, scaled only by walk.
            v[BODY_RX] += 0.10f * walk;
            v[ARMR] += 0.4f * hipOffset[2] * walk;    // contralateral arm counter-swing
            v[ARML] -= 0.4f * hipOffset[2] * walk;
            // Subtracted from the foreR/foreL channels, +3 in each arm group.
            v[ARMR + 3] -= 0.15f * walk;              // forearms bend slightly
            v[ARML + 3] -= 0.15f * walk;
        }

        // ---- idle breathing ----
        float br = net.minecraft.util.Mth.sin(ageInTicks * 0.06f);
        // A phase step of 0.06 per tick gives a period of about 105 ticks, roughly five seconds.
        // This layer runs in every branch, including death.
        v[BODY_RX] += 0.03f * br;
        v[ARMR] += 0.03f * br;
        v[ARML] += 0.03f * br;

        // slow head tilt, dampened by the still channel
        float he = net.minecraft.util.Mth.sin(ageInTicks * 0.021f + entity.getId() * 0.7f);
        // Cubing keeps the sign but flattens small values; he = 0.5 gives 0.3 × 0.125 ≈ 0.04 rad.
        // The entity id offsets the phase so that separate figures do not tilt in step.
        v[HEAD_RZ] += 0.30f * he * he * he * (1f - still);

        // laughter: the jaw chatters while the chatter channel or the laugh timer is active
        float laughClip = entity.laughTime(time);
        // Takes the larger of the chatter channel and the laugh timer's window. The window covers
        // 0 to 1.4 s, fading in over 0.05 s and out over the last 0.4 s.
        float laugh = Math.max(net.minecraft.util.Mth.clamp(v[CHATTER], 0f, 1f),
                laughClip >= 0f ? window(laughClip, 0.0f, 1.4f, 0.05f, 0.4f) : 0f);
        if (laugh > 0f) {
            // The jaw opens between 0.12 × laugh and 0.40 × laugh, following |sin|, which repeats
            // every 2π / 1.6 ≈ 3.9 ticks.
            v[JAW_RX] += laugh * (0.12f + 0.28f * net.minecraft.util.Mth.abs(net.minecraft.util.Mth.sin(ageInTicks * 1.6f)));
            // Tips the head back while laughing, opposite in sign to the jaw opening.
            v[HEAD_RX] -= 0.22f * laugh;
            v[HEAD_RZ] += 0.08f * laugh * net.minecraft.util.Mth.sin(ageInTicks * 0.8f);
            v[BODY_RX] -= 0.06f * laugh * net.minecraft.util.Mth.abs(net.minecraft.util.Mth.sin(ageInTicks * 0.8f));
        }

        // ---- map to geometry ----
        // Root translation is in model units; convert into pixel-space by multiplying by S.
        float tx = v[ROOT_X], ty = v[ROOT_Y], tz = v[ROOT_Z];
        // These four are the root's only children, and the legs do not inherit from the hips, so
        // each one is moved directly. For example, tx = 1.5 shifts each of them 3 pixels.
        for (ModelPart p : new ModelPart[]{body, hips, leg[0], leg[1]}) {
            p.x += tx * S; p.y += ty * S; p.z += tz * S;
        }
        hips.xRot += v[HIPS_RX];
        hips.yRot += v[HIPS_RY];
        body.xRot += v[BODY_RX];
        body.yRot += v[BODY_RY] + 0.5f * v[HIPS_RY];  // torso follows half the hip twist
        body.zRot += v[BODY_RZ];
        neck.xRot += v[NECK_RX];
        // The head takes half the pitch and 70% of the yaw, faded out by the nolook channel.
        head.xRot += v[HEAD_RX] + headPitch * net.minecraft.util.Mth.DEG_TO_RAD * 0.5f * look;
        // For example, netHeadYaw 40° × 0.7 gives 28°, about 0.489 rad. At nolook 1 only the
        // channel's own value remains.
        head.yRot += v[HEAD_RY] + netHeadYaw * net.minecraft.util.Mth.DEG_TO_RAD * 0.7f * look;
        head.zRot += v[HEAD_RZ];
        jaw.xRot += v[JAW_RX];

        for (int i = 0; i < 2; i++) {
            // Selects the base of this side's six-slot arm group in values.
            int a = (i == 0) ? ARMR : ARML;
            arm[i].xRot += v[a];
            arm[i].yRot += v[a + 1];
            arm[i].zRot += v[a + 2];
            forearm[i].xRot += v[a + 3];
            hand[i].xRot += v[a + 4];
            // Runs after the arm channels and before the fixed finger curl, and both add onto the
            // reset pose.
            spread(i, v[a + 5]);
            for (int f = 0; f < 4; f++) {
                // A base curl of -0.30 for the fingers and -0.45 for the tips, plus a sway whose
                // amplitude drops to 30% at still = 1. The f and i phase terms desync each finger
                // and each hand.
                finger[i][f].xRot += -0.30f + 0.14f * net.minecraft.util.Mth.sin(ageInTicks * 0.17f + f * 1.3f + i * 2.0f) * (1f - 0.7f * still);
                fingerB[i][f].xRot += -0.45f + 0.12f * net.minecraft.util.Mth.sin(ageInTicks * 0.23f + f * 0.9f + i) * (1f - 0.7f * still);
            }
            // A tiny roll of ±0.015 rad, kept small enough that the chains still look fixed to the
            // chest.
            xchain[i].zRot += 0.015f * net.minecraft.util.Mth.sin(ageInTicks * 0.11f + i * 2.0f);
        }
        for (int s = 0; s < SHADE; s++) {
            // Each shade's phase is offset by s. Walking adds up to 0.25 rad of pitch on top of
            // the sway.
            shade[s].xRot += 0.12f * net.minecraft.util.Mth.sin(ageInTicks * 0.07f + s * 1.7f) + 0.25f * net.minecraft.util.Mth.clamp(walk, 0f, 1f);
            shade[s].zRot += 0.08f * net.minecraft.util.Mth.cos(ageInTicks * 0.05f + s * 1.1f);
        }

        // solve the feet against the animated body so they stay on the floor
        LEGS.reach(leg[0], shin[0], foot[0], tx, ty, tz, v[FOOTR], v[FOOTR + 1], v[FOOTR + 2], v[FOOTR + 3], 0f);
        // Runs after the walk block has written the foot channels and after the root translation,
        // and receives the same tx/ty/tz, so the feet are placed against the moved body.
        LEGS.reach(leg[1], shin[1], foot[1], tx, ty, tz, v[FOOTL], v[FOOTL + 1], v[FOOTL + 2], v[FOOTL + 3], 0f);

        // eyes render at half size
        eyes.zScale = 0.5f;
        // Set on every frame, after the reset, together with zScale and xScale.
        eyes.yScale = 0.5f;
        eyes.xScale = 0.5f;

        // ---- the collapse: parts disappear stage by stage ----
        if (death >= 0f) {
            // The tests are separate ifs rather than else-ifs, so each later stage keeps the
            // hiding of the earlier ones. Hiding a leg hides its shin and foot as well.
            if (death >= 6.3f) { leg[0].visible = false; leg[1].visible = false; }
            if (death >= 6.9f) {
                // Hiding an arm hides its forearm, hand, fingers and thumb along with it.
                hips.visible = false;
                arm[0].visible = false; arm[1].visible = false;
            }
            if (death >= 7.5f) {
                // skipDraw drops only these parts' own cubes, so neck and head still draw. That is
                // why the chains, rings and shades, also children of body, are hidden explicitly.
                body.skipDraw = true; neck.skipDraw = true;
                xchain[0].visible = false; ring[0].visible = false; ring[1].visible = false; xchain[1].visible = false;
                for (ModelPart s : shade) s.visible = false;
            }
            if (death >= 8.1f) {
                head.skipDraw = true; jaw.skipDraw = true; eyes.visible = false;
                // These are plain assignments, so they replace both the animated angles and the
                // head-turn angles and fix where the remaining teeth stay.
                jaw.xRot = 0.1f; head.zRot = 0.4f;
            }
            // From here on, every part with cubes is either hidden or skipped, so nothing of the
            // model is drawn.
            if (death >= 10.3f) { teethL.visible = false; teethU.visible = false; }
        }
    }

    /**
     * Returns 0 outside [a, b]. Inside, it takes the smaller of a fade-in from a over fadeIn and a
     * fade-out over the final fadeOut before b. For the laugh call at t = 1.2, the fade-out
     * argument is (1.2 - 1.0) / 0.4 = 0.5.
     */
    private static float window(float t, float a, float b, float fadeIn, float fadeOut) {
        if (t < a || t > b) return 0f;
        return Math.min(AnimSet.smooth((t - a) / fadeIn), 1f - AnimSet.smooth((t - (b - fadeOut)) / fadeOut));
    }
}
