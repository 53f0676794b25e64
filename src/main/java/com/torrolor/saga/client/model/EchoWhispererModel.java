/*
 * Defines the mesh of a tall jointed creature on a 256x256 texture and poses it every frame from
 * named animation channels. createBodyLayer builds the part tree, and the constructor fetches the
 * same parts back by name, so the two must agree on every name. setupAnim resets all parts, then
 * fills the channel array v: it plays one clip chosen by priority (preview, death, intro, or idle
 * with layered mixes) and adds procedural walk, jaw chatter, sway and head tracking. Positional
 * channels are then scaled and written onto the parts, and Legs.reach places each foot. The arrays
 * v, tmp, fr, fl and hip are reused across calls rather than reallocated.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.EchoWhisperer;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

/**
 * Renders through RenderTypes::entityTranslucent, the render-type factory handed to the superclass
 * constructor.
 */
public class EchoWhispererModel extends HierarchicalModel<EchoWhisperer> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("echo_whisperer"), "main");
    /**
     * Number of smoke wisps. It must match the row counts of sp and kind in createBodyLayer,
     * because the constructor looks up smoke_0 to smoke_8 by name and cannot find a wisp that was
     * never created.
     */
    private static final int SMOKE = 9;

    private final ModelPart root, body, neck, head, jaw, rightArm, rightForearm, leftArm,
            leftForearm, rightLeg, rightShin, leftLeg, leftShin;
    private final ModelPart[] smoke = new ModelPart[SMOKE];
    private final ModelPart rightHand, leftHand;
    /**
     * One shared instance serves both legs and every model instance, since reach is called on it
     * for each leg in turn.
     */
    private static final Legs LEGS = new Legs(16, 0, 16, 0f, 0f, 0f);

    /**
     * Scale applied in setupAnim to the root and foot position channels after all additions. For
     * example, a root.y value of 1.5 from a clip moves the body and legs by 3 model units.
     */
    private static final float SC = 2f;

    /**
     * Thirty-three channel names, whose order fixes each channel's index in v and is the list
     * AnimSet.load receives. The last four are control values rather than poses: chatter opens the
     * jaw, still damps idle sway, nowalk scales the walk down, and nolook scales head tracking
     * down.
     */
    public static final String[] CHANNELS = {"root.x", "root.y", "root.z", "body.rx", "body.ry", "body.rz",
            "neck.rx", "neck.ry", "head.rx", "head.ry", "head.rz", "jaw.rx",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "handR.rx",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "handL.rx",
            "footR.x", "footR.y", "footR.z", "footL.x", "footL.y", "footL.z", "smoke.rx",
            "chatter", "still", "nowalk", "nolook"};
    /**
     * The indices must equal the positions in CHANNELS. ARMR and ARML each start a five-channel
     * block (arm rx, ry, rz, forearm rx, hand rx) that setupAnim reads as base+0 to base+4. FOOTR
     * and FOOTL each start an x, y, z triple. Reordering CHANNELS means updating these too.
     */
    private static final int ROOT_X = 0, ROOT_Y = 1, ROOT_Z = 2, BODY_RX = 3, BODY_RY = 4, BODY_RZ = 5,
            NECK_RX = 6, NECK_RY = 7, HEAD_RX = 8, HEAD_RY = 9, HEAD_RZ = 10, JAW_RX = 11, ARMR = 12,
            ARML = 17, FOOTR = 22, FOOTL = 25, SMOKE_RX = 28, CHATTER = 29, STILL = 30, NOWALK = 31, NOLOOK = 32;

    /**
     * Not final because setupAnim replaces it with anims.fresh() at the start of every frame.
     */
    private AnimSet anims = AnimSet.load("echo", CHANNELS);
    /**
     * v holds this frame's channel values: it is zeroed, clips add into it, then it is copied onto
     * the parts. tmp is scratch space passed to every mix call.
     */
    private final float[] v = new float[CHANNELS.length];
    private final float[] tmp = new float[CHANNELS.length];
    /**
     * Output buffers for Legs.walk. Only the first two entries of fr and fl are read, while
     * hip[0], hip[1] and hip[2] feed root y, root x and the body and arm yaw.
     */
    private final float[] fr = new float[3], fl = new float[3], hip = new float[3];


    /**
     * Every name fetched here must exist in the tree from createBodyLayer, and each part is
     * fetched from its parent. Legs hang from root rather than body, so body rotation does not
     * carry them. Fingers and thumbs are not stored, so they move only with their hand.
     */
    public EchoWhispererModel(ModelPart root) {
        super(RenderTypes::entityTranslucent);
        this.root = root;
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.jaw = head.getChild("jaw");
        this.rightArm = body.getChild("right_arm");
        this.rightForearm = rightArm.getChild("right_forearm");
        this.leftArm = body.getChild("left_arm");
        this.leftForearm = leftArm.getChild("left_forearm");
        this.rightHand = rightForearm.getChild("right_hand");
        this.leftHand = leftForearm.getChild("left_hand");
        this.rightLeg = root.getChild("right_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftLeg = root.getChild("left_leg");
        this.leftShin = leftLeg.getChild("left_shin");
        // Fetches smoke_0 through smoke_(SMOKE-1), the same names the wisp loop in createBodyLayer
        // creates.
        for (int i = 0; i < SMOKE; i++) smoke[i] = body.getChild("smoke_" + i);
    }

    /**
     * Builds the part tree in model units, with negative y pointing up. The body pivot sits at y
     * -12 with its boxes reaching up to -34. The neck pivots at body-space y -34, the head at
     * neck-space y -12, and the jaw at the head origin.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Five rows of a front bar plus two side bars sit 3.3 apart in y, from -31.4 to -18.2, and
        // narrow from 14.8 to 11.2 wide. Eleven 1.8-wide boxes at x -0.9 run down the back,
        // stepping 2.9 in y. The pose pitches the body forward by 0.06 rad.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(216, 0).addBox(-5.6f, -4.4f, -3.6f, 11.2f, 8.4f, 7.2f)
                        .texOffs(200, 42).addBox(-6.4f, -5.2f, -4.2f, 2.4f, 2.4f, 3.2f)
                        .texOffs(200, 42).addBox(4.0f, -5.2f, -4.2f, 2.4f, 2.4f, 3.2f)
                        .texOffs(167, 14).addBox(-3.8f, -16.4f, -2.8f, 7.6f, 12.4f, 5.6f)
                        .texOffs(56, 0).addBox(-7.0f, -34.0f, -4.2f, 14.0f, 18.0f, 8.6f)
                        .texOffs(250, 25).addBox(-0.9f, -33.2f, -5.2f, 1.8f, 12.8f, 1.0f)
                        .texOffs(58, 52).addBox(-7.4f, -31.4f, -5.1f, 14.8f, 1.24f, 0.9f)
                        .texOffs(118, 39).addBox(-7.3f, -31.4f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(118, 39).addBox(6.4f, -31.4f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(159, 52).addBox(-6.95f, -28.1f, -5.1f, 13.9f, 1.24f, 0.9f)
                        .texOffs(212, 41).addBox(-6.85f, -28.1f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(212, 41).addBox(5.95f, -28.1f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(90, 52).addBox(-6.5f, -24.8f, -5.1f, 13.0f, 1.24f, 0.9f)
                        .texOffs(230, 41).addBox(-6.4f, -24.8f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(230, 41).addBox(5.5f, -24.8f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(88, 55).addBox(-6.05f, -21.5f, -5.1f, 12.1f, 1.24f, 0.9f)
                        .texOffs(182, 42).addBox(-5.95f, -21.5f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(182, 42).addBox(5.05f, -21.5f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(159, 55).addBox(-5.6f, -18.2f, -5.1f, 11.2f, 1.24f, 0.9f)
                        .texOffs(25, 43).addBox(-5.5f, -18.2f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(25, 43).addBox(4.6f, -18.2f, -5.0f, 0.9f, 1.24f, 7.8f)
                        .texOffs(25, 53).addBox(-8.8f, -35.0f, -4.9f, 7.4f, 1.3f, 1.3f)
                        .texOffs(25, 53).mirror().addBox(1.4f, -35.0f, -4.9f, 7.4f, 1.3f, 1.3f).mirror(false)
                        .texOffs(243, 16).addBox(-7.1f, -32.8f, 4.0f, 5.0f, 7.2f, 1.1f)
                        .texOffs(100, 43).addBox(-10.3f, -35.8f, -2.5f, 3.8f, 3.8f, 5.0f)
                        .texOffs(243, 16).addBox(2.1f, -32.8f, 4.0f, 5.0f, 7.2f, 1.1f)
                        .texOffs(100, 43).addBox(6.5f, -35.8f, -2.5f, 3.8f, 3.8f, 5.0f)
                        .texOffs(243, 25).addBox(-0.9f, -34.4f, 2.7f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -31.5f, 2.7f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -28.6f, 2.7f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -25.7f, 2.7f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -22.8f, 2.7f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -19.9f, 2.7f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -17.0f, 2.4f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -14.1f, 2.4f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -11.2f, 2.4f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -8.3f, 2.4f, 1.8f, 1.6f, 1.6f)
                        .texOffs(243, 25).addBox(-0.9f, -5.4f, 2.4f, 1.8f, 1.6f, 1.6f),
                PartPose.offsetAndRotation(0, -12, 0, 0.06f, 0, 0));

        // Pivots at y -34, level with the top of the body's tallest box, 0.8 forward and pitched
        // 0.12 rad. The neck box reaches up to -12.4, close to where the head pivot sits.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(56, 27).addBox(-2.3f, -12.4f, -2.3f, 4.6f, 14.0f, 4.6f)
                        .texOffs(194, 14).addBox(-1.68f, -11.2f, -3.0f, 0.88f, 11.6f, 0.84f)
                        .texOffs(194, 14).addBox(0.8f, -11.2f, -3.0f, 0.88f, 11.6f, 0.84f)
                        .texOffs(243, 25).addBox(-0.8f, -10.8f, 2.0f, 1.6f, 1.4f, 1.2f)
                        .texOffs(243, 25).addBox(-0.8f, -6.0f, 2.0f, 1.6f, 1.4f, 1.2f),
                PartPose.offsetAndRotation(0, -34, -0.8f, 0.12f, 0, 0));

        // The main head box spans y -19.2 to 0, above the head pivot. The last twelve boxes are
        // 0.52 wide, spaced about 1.0727 apart from x -6.16 to 5.64, and have varied heights.
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-7.0f, -19.2f, -7.2f, 14.0f, 19.2f, 14.0f)
                        .texOffs(151, 0).addBox(-5.8f, -21.2f, -6.0f, 11.6f, 2.0f, 11.8f)
                        .texOffs(216, 31).addBox(-4.0f, -22.4f, -4.2f, 8.0f, 1.2f, 8.8f)
                        .texOffs(216, 16).addBox(-6.0f, -18.0f, 6.6f, 12.0f, 12.8f, 1.4f)
                        .texOffs(182, 33).addBox(-6.8f, -18.8f, -8.2f, 13.6f, 7.2f, 1.0f)
                        .texOffs(217, 51).addBox(-7.0f, -11.9f, -8.9f, 14.0f, 1.6f, 1.7f)
                        .texOffs(48, 34).addBox(-1.5f, -10.4f, -8.2f, 3.0f, 4.2f, 1.0f)
                        .texOffs(248, 46).addBox(-6.8f, -10.4f, -8.2f, 1.2f, 4.0f, 1.0f)
                        .texOffs(248, 46).mirror().addBox(5.6f, -10.4f, -8.2f, 1.2f, 4.0f, 1.0f).mirror(false)
                        .texOffs(43, 43).addBox(-6.8f, -6.4f, -8.2f, 5.2f, 1.8f, 1.0f)
                        .texOffs(43, 43).mirror().addBox(1.6f, -6.4f, -8.2f, 5.2f, 1.8f, 1.0f).mirror(false)
                        .texOffs(249, 51).addBox(-1.1f, -6.6f, -8.8f, 2.2f, 2.4f, 0.6f)
                        .texOffs(48, 40).addBox(-6.5f, -7.2f, -8.8f, 3.0f, 1.6f, 0.6f)
                        .texOffs(48, 40).addBox(3.5f, -7.2f, -8.8f, 3.0f, 1.6f, 0.6f)
                        .texOffs(200, 48).addBox(-2.6f, -15.5f, -8.5f, 5.2f, 1.0f, 0.3f)
                        .texOffs(0, 52).addBox(-6.0f, -10.6f, -7.6f, 12.0f, 4.4f, 0.4f)
                        .texOffs(43, 46).addBox(-6.6f, -4.7f, -7.7f, 13.2f, 4.7f, 0.5f)
                        .texOffs(253, 3).addBox(-6.16f, -4.6f, -7.96f, 0.52f, 1.4f, 0.6f)
                        .texOffs(253, 3).addBox(-5.0873f, -4.6f, -7.96f, 0.52f, 2.0909f, 0.6f)
                        .texOffs(253, 3).addBox(-4.0145f, -4.6f, -7.96f, 0.52f, 1.5818f, 0.6f)
                        .texOffs(253, 3).addBox(-2.9418f, -4.6f, -7.96f, 0.52f, 2.2727f, 0.6f)
                        .texOffs(253, 3).addBox(-1.8691f, -4.6f, -7.96f, 0.52f, 1.7636f, 0.6f)
                        .texOffs(253, 3).addBox(-0.7964f, -4.6f, -7.96f, 0.52f, 2.4545f, 0.6f)
                        .texOffs(253, 3).addBox(0.2764f, -4.6f, -7.96f, 0.52f, 1.8545f, 0.6f)
                        .texOffs(253, 3).addBox(1.3491f, -4.6f, -7.96f, 0.52f, 2.3636f, 0.6f)
                        .texOffs(253, 3).addBox(2.4218f, -4.6f, -7.96f, 0.52f, 1.6727f, 0.6f)
                        .texOffs(253, 3).addBox(3.4945f, -4.6f, -7.96f, 0.52f, 2.1818f, 0.6f)
                        .texOffs(253, 3).addBox(4.5673f, -4.6f, -7.96f, 0.52f, 1.4909f, 0.6f)
                        .texOffs(253, 3).addBox(5.64f, -4.6f, -7.96f, 0.52f, 2.0f, 0.6f),
                PartPose.offsetAndRotation(0, -12f, -0.4f, -0.05f, 0, 0));
        // The jaw rotates about the head origin, shifted 1 toward the front. jaw.xRot later
        // receives the JAW_RX channel plus the chatter term. Eleven 0.48-wide boxes spaced 1.08
        // apart alternate between 2.1 and 1.6 in height.
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                        .texOffs(102, 0).addBox(-6.6f, 0.0f, -7.0f, 13.2f, 3.4f, 11.2f)
                        .texOffs(118, 49).addBox(-3.0f, 3.0f, -6.9f, 6.0f, 1.6f, 5.2f)
                        .texOffs(58, 55).addBox(-6.8f, -0.5f, -7.3f, 13.6f, 1.1f, 1.0f)
                        .texOffs(253, 0).addBox(-5.64f, -2.1f, -7.1f, 0.48f, 2.1f, 0.56f)
                        .texOffs(253, 0).addBox(-4.56f, -1.6f, -7.1f, 0.48f, 1.6f, 0.56f)
                        .texOffs(253, 0).addBox(-3.48f, -2.1f, -7.1f, 0.48f, 2.1f, 0.56f)
                        .texOffs(253, 0).addBox(-2.4f, -1.6f, -7.1f, 0.48f, 1.6f, 0.56f)
                        .texOffs(253, 0).addBox(-1.32f, -2.1f, -7.1f, 0.48f, 2.1f, 0.56f)
                        .texOffs(253, 0).addBox(-0.24f, -1.6f, -7.1f, 0.48f, 1.6f, 0.56f)
                        .texOffs(253, 0).addBox(0.84f, -2.1f, -7.1f, 0.48f, 2.1f, 0.56f)
                        .texOffs(253, 0).addBox(1.92f, -1.6f, -7.1f, 0.48f, 1.6f, 0.56f)
                        .texOffs(253, 0).addBox(3.0f, -2.1f, -7.1f, 0.48f, 2.1f, 0.56f)
                        .texOffs(253, 0).addBox(4.08f, -1.6f, -7.1f, 0.48f, 1.6f, 0.56f)
                        .texOffs(253, 0).addBox(5.16f, -2.1f, -7.1f, 0.48f, 2.1f, 0.56f),
                PartPose.offsetAndRotation(0, 0, -1f, 0, 0, 0));

        // smoke wisps around the body
        float[][] sp = {{-8.8f, -36f, 0.8f, 0.25f, -0.35f, -0.25f}, {8.8f, -36f, 0.8f, 0.25f, 0.35f, 0.25f},
                {-5.2f, -33f, 5f, 0.25f, -0.15f, -0.12f}, {5.2f, -33f, 5f, 0.25f, 0.15f, 0.12f},
                {0f, -25f, 4.4f, 0.25f, 0f, 0f}, {-6.8f, -17f, 3.2f, 0.25f, -0.2f, -0.3f},
                {6.8f, -17f, 3.2f, 0.25f, 0.2f, 0.3f}, {-3.2f, -36.4f, 3.2f, 0.25f, -0.5f, -0.08f},
                {3.2f, -36.4f, 3.2f, 0.25f, 0.5f, 0.08f}};
        // wisp shape per index: 0 wide, 1 small, 2 tall
        int[] kind = {0, 0, 1, 1, 2, 1, 1, 2, 2};
        // Each sp row holds an x, y, z offset followed by an x, y, z rotation, and the rows come
        // in mirrored pairs with x and the y and z rotations negated. Each wisp is two crossed
        // zero-thickness planes, one in the XY plane and one in the ZY plane. Kinds 0, 1 and 2 are
        // 24, 18 and 28 units tall.
        for (int i = 0; i < sp.length; i++) {
            CubeListBuilder cubes = switch (kind[i]) {
                case 0 -> CubeListBuilder.create()
                        .texOffs(118, 15).addBox(-4.5f, -24f, 0f, 9f, 24f, 0f)
                        .texOffs(198, 0).addBox(0f, -24f, -4.5f, 0f, 24f, 9f);
                case 1 -> CubeListBuilder.create()
                        .texOffs(0, 34).addBox(-3.2f, -18f, 0f, 6.4f, 18f, 0f)
                        .texOffs(75, 27).addBox(0f, -18f, -3.2f, 0f, 18f, 6.4f);
                default -> CubeListBuilder.create()
                        .texOffs(102, 15).addBox(-3.8f, -28f, 0f, 7.6f, 28f, 0f)
                        .texOffs(151, 14).addBox(0f, -28f, -3.8f, 0f, 28f, 7.6f);
            };
            // The smoke_ + i name must match the lookup in the constructor.
            body.addOrReplaceChild("smoke_" + i, cubes,
                    PartPose.offsetAndRotation(sp[i][0], sp[i][1], sp[i][2], sp[i][3], sp[i][4], sp[i][5]));
        }


        // Pivots at body-space x -10, y -31 with a -0.06 rad roll. The forearm and hand both
        // attach 21 units down their parent, just short of the parent box's 22-unit length.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(136, 15).addBox(-1.7f, -2.0f, -1.7f, 3.4f, 24.0f, 3.4f)
                        .texOffs(200, 51).addBox(-2.1f, 19.4f, -2.1f, 4.2f, 3.0f, 4.2f),
                PartPose.offsetAndRotation(-10, -31, 0, 0, 0, -0.06f));
        PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                        .texOffs(88, 27).addBox(-1.5f, 0.0f, -1.5f, 3.0f, 22.0f, 3.0f)
                        .texOffs(136, 43).addBox(-1.9f, 18.6f, -1.7f, 3.8f, 2.2f, 3.4f),
                PartPose.offsetAndRotation(0, 21, 0, -0.12f, 0, 0));
        PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                        .texOffs(43, 52).addBox(-2.5f, 0.0f, -1.1f, 5.0f, 4.4f, 2.2f),
                PartPose.offsetAndRotation(0, 21, 0, 0.05f, 0, 0));
// four two-segment fingers and a thumb
        float[][] rf = {{1.9f, 4.2f, -0.1f, -0.1f, 0, 0.075f}, {0.64f, 4.2f, -0.1f, -0.1f, 0, 0.025f},
                {-0.64f, 4.2f, -0.1f, -0.1f, 0, -0.025f}, {-1.9f, 4.2f, -0.1f, -0.1f, 0, -0.075f}};
        float[] rl = {5.45f, 6.35f, 6.35f, 5.45f};
        // The four fingers are created in rf order, from x 1.9 down to -1.9.
        for (int i = 0; i < 4; i++) {
            PartDefinition f = rightHand.addOrReplaceChild("right_finger" + i, CubeListBuilder.create()
                            .texOffs(212, 33).addBox(-0.44f, 0.0f, -0.44f, 0.88f, rl[i], 0.88f),
                    PartPose.offsetAndRotation(rf[i][0], rf[i][1], rf[i][2], rf[i][3], rf[i][4], rf[i][5]));
            f.addOrReplaceChild("right_finger" + i + "b", CubeListBuilder.create()
                            .texOffs(250, 39).addBox(-0.4f, 0.0f, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, rl[i] - 0.2f, 0, -0.28f, 0, 0));
        }
        rightHand.addOrReplaceChild("right_thumb", CubeListBuilder.create()
                        .texOffs(212, 33).addBox(-0.44f, 0.0f, -0.44f, 0.88f, 5.2f, 0.88f),
                PartPose.offsetAndRotation(2.3f, 1.6f, -0.8f, -0.4f, 0, 0.5f));

        // Mirrors the right arm with a flipped texture, pivoting at x 10 with a +0.06 rad roll.
        PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(136, 15).mirror().addBox(-1.7f, -2.0f, -1.7f, 3.4f, 24.0f, 3.4f).mirror(false)
                        .texOffs(200, 51).mirror().addBox(-2.1f, 19.4f, -2.1f, 4.2f, 3.0f, 4.2f).mirror(false),
                PartPose.offsetAndRotation(10, -31, 0, 0, 0, 0.06f));
        PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                        .texOffs(88, 27).mirror().addBox(-1.5f, 0.0f, -1.5f, 3.0f, 22.0f, 3.0f).mirror(false)
                        .texOffs(136, 43).mirror().addBox(-1.9f, 18.6f, -1.7f, 3.8f, 2.2f, 3.4f).mirror(false),
                PartPose.offsetAndRotation(0, 21, 0, -0.12f, 0, 0));
        PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                        .texOffs(43, 52).mirror().addBox(-2.5f, 0.0f, -1.1f, 5.0f, 4.4f, 2.2f).mirror(false),
                PartPose.offsetAndRotation(0, 21, 0, 0.05f, 0, 0));
        // Reuses rf and rl for the left hand, negating the x offset and the z rotation.
        for (int i = 0; i < 4; i++) {
            PartDefinition f = leftHand.addOrReplaceChild("left_finger" + i, CubeListBuilder.create()
                            .texOffs(212, 33).addBox(-0.44f, 0.0f, -0.44f, 0.88f, rl[i], 0.88f),
                    PartPose.offsetAndRotation(-rf[i][0], rf[i][1], rf[i][2], rf[i][3], 0, -rf[i][5]));
            f.addOrReplaceChild("left_finger" + i + "b", CubeListBuilder.create()
                            .texOffs(250, 39).addBox(-0.4f, 0.0f, -0.4f, 0.8f, 6.0f, 0.8f),
                    PartPose.offsetAndRotation(0, rl[i] - 0.2f, 0, -0.28f, 0, 0));
        }
        leftHand.addOrReplaceChild("left_thumb", CubeListBuilder.create()
                        .texOffs(212, 33).addBox(-0.44f, 0.0f, -0.44f, 0.88f, 5.2f, 0.88f),
                PartPose.offsetAndRotation(-2.3f, 1.6f, -0.8f, -0.4f, 0, -0.5f));

        // Leg pivots sit at root-space y -8, which is 4 units below the body pivot. The shin
        // attaches 16 down, equal to the thigh box length. The shin also carries a foot block at y
        // 14.4 and three 0.8-wide boxes projecting forward.
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(167, 32).addBox(-1.8f, 0.0f, -1.8f, 3.6f, 16.0f, 3.6f),
                PartPose.offsetAndRotation(-3.2f, -8, 0.4f, 0, 0, 0));
        rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                        .texOffs(141, 50).addBox(-2.2f, -1.8f, -2.5f, 4.4f, 3.6f, 4.4f)
                        .texOffs(13, 34).addBox(-1.5f, 0.0f, -1.5f, 3.0f, 14.8f, 3.0f)
                        .texOffs(25, 34).addBox(-2.0f, 14.4f, -5.6f, 4.0f, 1.6f, 7.4f)
                        .texOffs(189, 52).addBox(-1.7f, 14.9f, -8.8f, 0.8f, 1.1f, 3.4f)
                        .texOffs(189, 52).addBox(-0.4f, 14.9f, -8.8f, 0.8f, 1.1f, 3.4f)
                        .texOffs(189, 52).addBox(0.9f, 14.9f, -8.8f, 0.8f, 1.1f, 3.4f),
                PartPose.offsetAndRotation(0, 16, 0, 0, 0, 0));
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(167, 32).mirror().addBox(-1.8f, 0.0f, -1.8f, 3.6f, 16.0f, 3.6f).mirror(false),
                PartPose.offsetAndRotation(3.2f, -8, 0.4f, 0, 0, 0));
        leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                        .texOffs(141, 50).mirror().addBox(-2.2f, -1.8f, -2.5f, 4.4f, 3.6f, 4.4f).mirror(false)
                        .texOffs(13, 34).mirror().addBox(-1.5f, 0.0f, -1.5f, 3.0f, 14.8f, 3.0f).mirror(false)
                        .texOffs(25, 34).mirror().addBox(-2.0f, 14.4f, -5.6f, 4.0f, 1.6f, 7.4f).mirror(false)
                        .texOffs(189, 52).mirror().addBox(-1.7f, 14.9f, -8.8f, 0.8f, 1.1f, 3.4f).mirror(false)
                        .texOffs(189, 52).mirror().addBox(-0.4f, 14.9f, -8.8f, 0.8f, 1.1f, 3.4f).mirror(false)
                        .texOffs(189, 52).mirror().addBox(0.9f, 14.9f, -8.8f, 0.8f, 1.1f, 3.4f).mirror(false),
                PartPose.offsetAndRotation(0, 16, 0, 0, 0, 0));

        // The 256x256 size must match the texture these texOffs coordinates index into.
        return LayerDefinition.create(mesh, 256, 256);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(EchoWhisperer e, float lp, float lpt, float age, float yaw, float pit) {
        // Without this reset the += assignments below would pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // id is the part of age beyond the entity's whole tick count, and the entity's timed
        // getters take it.
        float id = age - e.tickCount;
        float laugh = e.getLaugh(id);
        float intro = e.introTime(id);
        // An illusion gets -1, which fails the death >= 0 test, so it never plays the death clip.
        float death = e.isIllusion() ? -1f : e.deathSeconds();
        Arrays.fill(v, 0f);

        anims = anims.fresh();
        // Horizontal distance moved since the previous tick. For example, moves of 0.3 in x and
        // 0.4 in z give 0.5.
        float speed = (float) Math.hypot(e.getX() - e.xo, e.getZ() - e.zo);
        Preview prev = Preview.get("echo");
        // A preview takes priority over death, intro and idle. For walk, lp becomes preview time /
        // 0.5, and Legs.walk later receives lp * 0.5, so its phase equals the preview time.
        // Setting lpt to 1 gives full walk weight, and speed is fixed at 0.15.
        if (prev != null && prev.clip.equals("walk")) { // walk preview: legs driven by the preview clock
            anims.clip("idle").addTo(v, age / 20f, 1f);
            lp = prev.time(0) / 0.5f;
            lpt = 1f;
            speed = 0.15f;
        } else if (prev != null && anims.has(prev.clip)) {
            Clip c = anims.clip(prev.clip);
            c.addTo(v, prev.time(c.length), 1f);
            lpt = 0f;
            laugh = 0f;
        } else if (death >= 0) {
            anims.clip("death").addTo(v, death, 1f);
            lpt = 0f;
        } else if (intro >= 0) {
            anims.clip("intro").addTo(v, intro, 1f);
            lpt = 0f;
        } else {
            float t = age / 20f;
            anims.clip("idle").addTo(v, t, 1f);
            if (e.isReading()) anims.mix(v, "reading", t, 1f, tmp);
            anims.mix(v, "laugh", t, laugh, tmp);
            if (e.isRevealed()) anims.mix(v, "found", t, 1f, tmp);

            // The blow clip is sampled at attackTime times its length. The weight argument reaches
            // 1 at attackTime 0.12, so 0.06, for example, gives smooth(0.5).
            if (attackTime > 0) {
                anims.mix(v, "blow", attackTime * anims.clip("blow").length,
                        AnimSet.smooth(attackTime / 0.12f), tmp);
            }
        }

        float still = Mth.clamp(v[STILL], 0f, 1f);
        float look = 1f - Mth.clamp(v[NOLOOK], 0f, 1f);
        // For example, lpt 0.5 gives walk 0.65, and a nowalk channel of 1 cuts walk to 0.
        float walk = Mth.clamp(lpt * 1.3f, 0f, 1f) * (1f - Mth.clamp(v[NOWALK], 0f, 1f));
        // Skips the gait whenever walk is nearly zero, which covers every branch above that set
        // lpt to 0.
        if (walk > 0.001f) {
            // For example, speed 0.15 with lpt 1 gives 2.4 / 0.5 = 4.8, times 2π gives about
            // 30.16, times 0.6 gives about 18.1, which clamps to 9. Speed 0.02 with lpt 0.5 gives
            // about 4.83. The 0.2 floor on lpt keeps the divisor from reaching zero.
            float swing = Mth.clamp(speed * 16f / (0.5f * Math.max(0.2f, lpt)) * Mth.TWO_PI * 0.6f, 0f, 9f);
            // The third argument grows with swing, for example reaching 2.95 at the 9 cap.
            Legs.walk(lp * 0.5f, swing, 1.6f + 0.15f * swing, fr, fl, hip);
            // Adds only the x and y of each foot from the gait, weighted by walk, and leaves foot
            // z to the clips.
            for (int i = 0; i < 2; i++) {
                v[FOOTR + i] += fr[i] * walk;
                v[FOOTL + i] += fl[i] * walk;
            }
            v[ROOT_Y] += hip[0] * 0.45f * walk;
            v[ROOT_X] += hip[1] * 0.35f * walk;
            v[BODY_RY] += 0.07f * hip[2] * walk;
            // The arms counter-swing in pitch with the hip's third component, positive on the
            // right arm and negative on the left.
            v[ARMR] += 0.25f * hip[2] * walk;
            v[ARML] -= 0.25f * hip[2] * walk;
        }

        // Uses whichever is stronger, the laugh value or the chatter channel. At lh 1 the jaw
        // opens between 0.12 and 0.30 rad as |sin(age * 1.7)| varies, and the body rocks by up to
        // 0.04 rad.
        float lh = Math.max(laugh, Mth.clamp(v[CHATTER], 0f, 1f));
        v[JAW_RX] += lh * (0.12f + Mth.abs(Mth.sin(age * 1.7f)) * 0.18f);
        v[BODY_RX] += lh * Mth.abs(Mth.sin(age * 1.7f)) * 0.04f;
        // The extra head and body roll applies only when revealed and not dying, and the -1 given
        // to illusions counts as not dying.
        if (e.isRevealed() && death < 0) {
            v[HEAD_RZ] += Mth.sin(age * 3.3f) * 0.06f;
            v[BODY_RZ] += Mth.sin(age * 2.9f) * 0.03f;
        }
        // A slow head roll of up to ±0.12 rad, which a still value of 1 removes.
        v[HEAD_RZ] += 0.12f * Mth.sin(age * 0.025f) * (1f - still);

        // Scaling comes after the walk and hip additions, so the gait offsets are doubled as well.
        for (int i : new int[]{ROOT_X, ROOT_Y, ROOT_Z, FOOTR, FOOTR + 1, FOOTR + 2, FOOTL, FOOTL + 1,
                FOOTL + 2}) v[i] *= SC;

        // The root offset moves body and both legs rather than the root part, and the same px, py,
        // pz values are then passed to reach.
        float px = v[ROOT_X], py = v[ROOT_Y], pz = v[ROOT_Z];
        for (ModelPart part : new ModelPart[]{body, rightLeg, leftLeg}) {
            part.x += px;
            part.y += py;
            part.z += pz;
        }
        // look: yaw split over neck and head, pitch on the head only
        body.xRot += v[BODY_RX];
        body.yRot += v[BODY_RY];
        body.zRot += v[BODY_RZ];
        neck.xRot += v[NECK_RX];
        // Neck yaw takes 0.35 and head yaw 0.55 of the look yaw. For example, 40° becomes 14° plus
        // 22°, 36° in total, and look 0 turns tracking off.
        neck.yRot += v[NECK_RY] + yaw * Mth.DEG_TO_RAD * 0.35f * look;
        head.xRot += v[HEAD_RX] + pit * Mth.DEG_TO_RAD * 0.7f * look;
        head.yRot += v[HEAD_RY] + yaw * Mth.DEG_TO_RAD * 0.55f * look;
        head.zRot += v[HEAD_RZ];
        jaw.xRot += v[JAW_RX];
        ModelPart[] armS = {rightArm, leftArm}, foreS = {rightForearm, leftForearm}, handS = {rightHand, leftHand};
        // li 0 is the right side and li 1 the left. Adding li to the sine phase puts the idle arm
        // sway out of step between the two sides, and still damps it.
        for (int li = 0; li < 2; li++) {
            int base = li == 0 ? ARMR : ARML;
            armS[li].xRot += v[base] + Mth.sin(age * 0.05f + li) * 0.03f * (1f - still);
            armS[li].yRot += v[base + 1];
            armS[li].zRot += v[base + 2];
            foreS[li].xRot += v[base + 3];
            handS[li].xRot += v[base + 4];
        }

        // Runs after px, py, pz were added to the leg pivots, receiving that offset and the scaled
        // foot triple, with null and two zeros in the remaining arguments.
        LEGS.reach(rightLeg, rightShin, null, px, py, pz, v[FOOTR], v[FOOTR + 1], v[FOOTR + 2], 0f, 0f);
        LEGS.reach(leftLeg, leftShin, null, px, py, pz, v[FOOTL], v[FOOTL + 1], v[FOOTL + 2], 0f, 0f);
        // Each wisp flutters in x and z with phases offset by i * 1.3 and i * 0.9, and the
        // smoke.rx channel adds the same pitch to all of them.
        for (int i = 0; i < SMOKE; i++) {
            smoke[i].xRot += Mth.sin(age * 0.08f + i * 1.3f) * 0.15f + v[SMOKE_RX];
            smoke[i].zRot += Mth.cos(age * 0.06f + i * 0.9f) * 0.12f;
        }
    }

}
