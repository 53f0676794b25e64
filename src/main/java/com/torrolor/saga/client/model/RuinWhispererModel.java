/*
 * Builds and animates a client-side model for the RuinWhisperer entity. createBodyLayer defines
 * the part tree on a 128 by 128 texture: a body carrying neck, head, jaw, mouth, hair, skirt,
 * strands and jointed arms, plus two jointed legs hung from the root. Each frame, setupAnim resets
 * every part, then fills a flat channel array from named clips chosen by the entity's state or an
 * active preview. It layers procedural gait, twitching, trembling and sway onto that array before
 * writing it into part offsets, rotations and scales. The CHANNELS order, the index constants and
 * the child names the constructor looks up must all stay in step with each other.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.RuinWhisperer;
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

public class RuinWhispererModel extends HierarchicalModel<RuinWhisperer> {
    /**
     * Layer key for this mesh; the root part handed to the constructor is expected to be baked
     * from the definition createBodyLayer returns.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("ruin_whisperer"), "main");

    /**
     * These counts drive the constructor's lookup loops, so each must equal the number of hair_i,
     * skirt_i and strand_i children createBodyLayer adds (15, 10 and 4); a larger count asks
     * getChild for a name that does not exist.
     */
    private static final int HAIR = 15, SKIRT = 10, STRANDS = 4;

    /**
     * Body and both legs are direct children of this part, which is why setupAnim adds the root
     * channels to exactly those three.
     */
    private final ModelPart root;
    private final ModelPart body, neck, head, jaw, mouth, hair, skirt, rightArm, rightForearm, rightHand, leftArm,
            leftForearm, leftHand, rightLeg, rightShin, leftLeg, leftShin;
    /**
     * Per-index handles filled in the constructor so setupAnim can sway each piece with its own
     * phase without repeated name lookups.
     */
    private final ModelPart[] hairs = new ModelPart[HAIR];
    private final ModelPart[] skirts = new ModelPart[SKIRT];
    private final ModelPart[] strands = new ModelPart[STRANDS];

    /**
     * Static, so every model instance shares the same leg settings, and both legs use it in the
     * reach calls at the end of setupAnim.
     */
    private static final Legs LEGS = new Legs(7.5F, 0F, 7F, 0F, 0F, 0F);

    /**
     * Order matters: this array goes to AnimSet.load and the int constants below are positions in
     * it, so inserting or removing a name shifts every later index. The last four names are not
     * bones but weights that setupAnim clamps to 0..1.
     */
    public static final String[] CHANNELS = {
            "root.x", "root.y", "root.z", "body.rx", "body.ry", "body.rz", "neck.rx", "neck.ry", "head.rx", "head.ry", "head.rz", "jaw.rx", "mouth.open", "hair.rx", "hair.wild", "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "handR.rx", "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "handL.rx", "skirt.rx", "strands.rx", "footR.x", "footR.y", "footR.z", "footL.x", "footL.y", "footL.z", "jerk", "still", "nowalk", "nolook"
    };

    /**
     * ARMR and ARML each start a block of five channels (upper arm rx, ry, rz, forearm rx, hand
     * rx), and FOOTR and FOOTL each start a block of three (x, y, z); index 15 + 4 = 19 is
     * handR.rx and 30 + 2 = 32 is footL.z, matching CHANNELS.
     */
    private static final int ROOT_X = 0, ROOT_Y = 1, ROOT_Z = 2, BODY_RX = 3, BODY_RY = 4, BODY_RZ = 5, NECK_RX = 6, NECK_RY = 7, HEAD_RX = 8, HEAD_RY = 9, HEAD_RZ = 10, JAW_RX = 11, MOUTH = 12, HAIR_RX = 13, HAIR_WILD = 14, ARMR = 15, ARML = 20, SKIRT_RX = 25, STRANDS_RX = 26, FOOTR = 27, FOOTL = 30, JERK = 33, STILL = 34, NOWALK = 35, NOLOOK = 36;

    /**
     * Not final because setupAnim replaces it with anims.fresh() at the start of every frame.
     */
    private AnimSet anims = AnimSet.load("ruin", CHANNELS);
    /**
     * Accumulator for one frame's channel values, zeroed and refilled on every setupAnim call; tmp
     * is the scratch buffer every mix call receives.
     */
    private final float[] v = new float[CHANNELS.length];
    private final float[] tmp = new float[CHANNELS.length];
    /**
     * Outputs of Legs.walk: fr and fl feed the y and z foot channels from their first two entries,
     * and hip feeds root y (hip[0]), root x and body roll (hip[1]), and body yaw plus arm swing
     * (hip[2]).
     */
    private final float[] fr = new float[3], fl = new float[3], hip = new float[3];

    /**
     * Resolves parts by the exact names and nesting createBodyLayer writes. Jaw, mouth and hair
     * sit under head, skirt, strands and arms under body, and the legs under root rather than
     * body, so body rotation does not carry the legs along.
     */
    public RuinWhispererModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.jaw = head.getChild("jaw");
        this.mouth = head.getChild("mouth");
        this.hair = head.getChild("hair");
        for (int i = 0; i < HAIR; i++) {
            hairs[i] = hair.getChild("hair_" + i);
        }
        this.skirt = body.getChild("skirt");
        for (int i = 0; i < SKIRT; i++) {
            skirts[i] = skirt.getChild("skirt_" + i);
        }
        for (int i = 0; i < STRANDS; i++) {
            strands[i] = body.getChild("strand_" + i);
        }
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
    }

    /**
     * Every part is placed with offsetAndRotation, and the pose given here is what resetPose
     * restores before each frame. Boxes added between mirror() and mirror(false) flip their
     * texture so left and right copies can share one texture region.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partDefinition = meshDefinition.getRoot();
        // Pivot at y 9 on the root, with its boxes reaching up to y -17, so body rotations swing
        // the torso about its base.
        PartDefinition body = partDefinition.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 24).addBox(-3.25F, -2F, -2F, 6.5F, 3F, 4F)
                        .texOffs(0, 14).addBox(-2.5F, -8F, -1.6F, 5F, 6.2F, 3.4F)
                        .texOffs(0, 0).addBox(-3.8F, -17F, -2.4F, 7.6F, 9.2F, 4.8F)
                        .texOffs(97, 23).addBox(-2.25F, -15.3F, -2.85F, 1.6F, 0.6F, 0.55F)
                        .texOffs(97, 23).mirror().addBox(0.65F, -15.3F, -2.85F, 1.6F, 0.6F, 0.55F).mirror(false)
                        .texOffs(31, 28).addBox(-3.7F, -14.98F, -2.75F, 1.45F, 0.6F, 0.5F)
                        .texOffs(31, 28).mirror().addBox(2.25F, -14.98F, -2.75F, 1.45F, 0.6F, 0.5F).mirror(false)
                        .texOffs(85, 37).addBox(-4.15F, -14.7F, -2.2F, 0.5F, 0.55F, 3F)
                        .texOffs(85, 37).mirror().addBox(3.65F, -14.7F, -2.2F, 0.5F, 0.55F, 3F).mirror(false)
                        .texOffs(97, 23).addBox(-2.2F, -13.75F, -2.85F, 1.55F, 0.6F, 0.55F)
                        .texOffs(97, 23).mirror().addBox(0.65F, -13.75F, -2.85F, 1.55F, 0.6F, 0.55F).mirror(false)
                        .texOffs(31, 28).addBox(-3.55F, -13.43F, -2.75F, 1.35F, 0.6F, 0.5F)
                        .texOffs(31, 28).mirror().addBox(2.2F, -13.43F, -2.75F, 1.35F, 0.6F, 0.5F).mirror(false)
                        .texOffs(85, 37).addBox(-4.15F, -13.15F, -2.2F, 0.5F, 0.55F, 3F)
                        .texOffs(85, 37).mirror().addBox(3.65F, -13.15F, -2.2F, 0.5F, 0.55F, 3F).mirror(false)
                        .texOffs(97, 23).addBox(-2.15F, -12.25F, -2.85F, 1.5F, 0.6F, 0.55F)
                        .texOffs(97, 23).mirror().addBox(0.65F, -12.25F, -2.85F, 1.5F, 0.6F, 0.55F).mirror(false)
                        .texOffs(31, 28).addBox(-3.4F, -11.93F, -2.75F, 1.25F, 0.6F, 0.5F)
                        .texOffs(31, 28).mirror().addBox(2.15F, -11.93F, -2.75F, 1.25F, 0.6F, 0.5F).mirror(false)
                        .texOffs(85, 37).addBox(-4.15F, -11.65F, -2.2F, 0.5F, 0.55F, 3F)
                        .texOffs(85, 37).mirror().addBox(3.65F, -11.65F, -2.2F, 0.5F, 0.55F, 3F).mirror(false)
                        .texOffs(97, 23).addBox(-2.1F, -10.8F, -2.85F, 1.45F, 0.6F, 0.55F)
                        .texOffs(97, 23).mirror().addBox(0.65F, -10.8F, -2.85F, 1.45F, 0.6F, 0.55F).mirror(false)
                        .texOffs(31, 28).addBox(-3.25F, -10.48F, -2.75F, 1.15F, 0.6F, 0.5F)
                        .texOffs(31, 28).mirror().addBox(2.1F, -10.48F, -2.75F, 1.15F, 0.6F, 0.5F).mirror(false)
                        .texOffs(85, 37).addBox(-4.15F, -10.2F, -2.2F, 0.5F, 0.55F, 3F)
                        .texOffs(85, 37).mirror().addBox(3.65F, -10.2F, -2.2F, 0.5F, 0.55F, 3F).mirror(false)
                        .texOffs(42, 30).addBox(-0.55F, -16.4F, -2.95F, 1.1F, 6.4F, 0.6F)
                        .texOffs(8, 38).addBox(-4.3F, -17.35F, -2.75F, 3.7F, 0.75F, 0.8F)
                        .texOffs(8, 38).mirror().addBox(0.6F, -17.35F, -2.75F, 3.7F, 0.75F, 0.8F).mirror(false)
                        .texOffs(124, 32).addBox(-0.55F, -16.6F, 2.25F, 1.1F, 0.95F, 0.75F)
                        .texOffs(124, 32).addBox(-0.55F, -15.15F, 2.25F, 1.1F, 0.95F, 0.75F)
                        .texOffs(124, 32).addBox(-0.55F, -13.7F, 2.25F, 1.1F, 0.95F, 0.75F)
                        .texOffs(124, 32).addBox(-0.55F, -12.25F, 2.25F, 1.1F, 0.95F, 0.75F)
                        .texOffs(124, 32).addBox(-0.55F, -10.8F, 2.25F, 1.1F, 0.95F, 0.75F)
                        .texOffs(124, 32).addBox(-0.55F, -9.35F, 2.25F, 1.1F, 0.95F, 0.75F)
                        .texOffs(124, 32).addBox(-0.55F, -7.9F, 2.25F, 1.1F, 0.95F, 0.75F)
                        .texOffs(124, 32).addBox(-0.55F, -6.45F, 2.25F, 1.1F, 0.95F, 0.65F)
                        .texOffs(124, 32).addBox(-0.55F, -5F, 2.25F, 1.1F, 0.95F, 0.65F)
                        .texOffs(124, 32).addBox(-0.55F, -3.55F, 2.25F, 1.1F, 0.95F, 0.65F)
                        .texOffs(79, 36).addBox(-3.4F, -16.6F, 2.2F, 2.5F, 3.6F, 0.5F)
                        .texOffs(79, 36).mirror().addBox(0.9F, -16.6F, 2.2F, 2.5F, 3.6F, 0.5F).mirror(false)
                        .texOffs(8, 31).addBox(-5F, -17.6F, -1.9F, 2.2F, 3F, 3.8F)
                        .texOffs(8, 31).mirror().addBox(2.8F, -17.6F, -1.9F, 2.2F, 3F, 3.8F).mirror(false),
                PartPose.offsetAndRotation(0F, 9F, 0F, 0.12F, 0F, 0F));
        // Neck pivot sits at the top of the torso boxes (y -17), so neck and head follow every
        // body rotation.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(63, 31).addBox(-1.25F, -3.6F, -1.25F, 2.5F, 4.2F, 2.5F)
                        .texOffs(21, 23).addBox(-1.15F, -3.4F, -1.6F, 0.6F, 4F, 0.55F)
                        .texOffs(21, 23).mirror().addBox(0.55F, -3.4F, -1.6F, 0.6F, 4F, 0.55F).mirror(false),
                PartPose.offsetAndRotation(0F, -17F, -0.5F, 0.3F, 0F, 0F));
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(25, 0).addBox(-3F, -8F, -3.5F, 6F, 7F, 6F)
                        .texOffs(89, 0).addBox(-3.5F, -8.9F, -2.7F, 7F, 3.1F, 5.7F)
                        .texOffs(114, 37).addBox(-3.15F, -6.05F, -4.05F, 6.3F, 0.8F, 0.65F)
                        .texOffs(124, 34).addBox(-3.25F, -4F, -3.85F, 1.35F, 0.9F, 0.5F)
                        .texOffs(124, 34).mirror().addBox(1.9F, -4F, -3.85F, 1.35F, 0.9F, 0.5F).mirror(false)
                        .texOffs(73, 36).addBox(-3.3F, -7.2F, -3.2F, 0.4F, 3.4F, 2.4F)
                        .texOffs(73, 36).mirror().addBox(2.9F, -7.2F, -3.2F, 0.4F, 3.4F, 2.4F).mirror(false),
                PartPose.offsetAndRotation(0F, -3F, 0F, -.25F, 0F, 0F));
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                        .texOffs(77, 23).addBox(-2.4F, 0F, -2.9F, 4.8F, 2.8F, 4.8F),
                PartPose.offsetAndRotation(0F, -1F, -0.5F, 0F, 0F, 0F));
        head.addOrReplaceChild("mouth", CubeListBuilder.create()
                        .texOffs(86, 31).addBox(-2F, -2.9F, 0F, 4F, 4.6F, 0.6F),
                PartPose.offsetAndRotation(0F, -1F, -3.56F, 0F, 0F, 0F));
        // Empty group whose own xRot tilts all fifteen hair pieces at once; each child then gets
        // its own wobble in setupAnim.
        PartDefinition hair = head.addOrReplaceChild("hair", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0F, -7F, 0F, 0F, 0F, 0F));
        // Pieces hair_0 to hair_8 are each two zero-thickness planes at right angles. Their x
        // offsets and yRot are mirror pairs around hair_4 (0 with 8, 1 with 7, 2 with 6, 3 with
        // 5), with yRot stepping by 0.7461.
        hair.addOrReplaceChild("hair_0", CubeListBuilder.create()
                        .texOffs(89, 9).addBox(-3.5F, -14F, 0F, 7F, 14F, 0F)
                        .texOffs(49, 0).addBox(0F, -14F, -3.5F, 0F, 14F, 7F),
                PartPose.offsetAndRotation(-0.4067F, -1.2F, -1.8112F, -0.45F, -2.9845F, 0F));
        hair.addOrReplaceChild("hair_1", CubeListBuilder.create()
                        .texOffs(103, 9).addBox(-3F, -16F, 0F, 6F, 16F, 0F)
                        .texOffs(77, 0).addBox(0F, -16F, -3F, 0F, 16F, 6F),
                PartPose.offsetAndRotation(-2.0418F, -1.2F, -0.9487F, -1.2487F, -2.2384F, 0F));
        hair.addOrReplaceChild("hair_2", CubeListBuilder.create()
                        .texOffs(63, 19).addBox(-3.5F, -12F, 0F, 7F, 12F, 0F)
                        .texOffs(63, 0).addBox(0F, -12F, -3.5F, 0F, 12F, 7F),
                PartPose.offsetAndRotation(-2.592F, -1.2F, 0.6836F, -1.3148F, -1.4923F, 0F));
        hair.addOrReplaceChild("hair_3", CubeListBuilder.create()
                        .texOffs(89, 9).addBox(-3.5F, -14F, 0F, 7F, 14F, 0F)
                        .texOffs(49, 0).addBox(0F, -14F, -3.5F, 0F, 14F, 7F),
                PartPose.offsetAndRotation(-1.7649F, -1.2F, 2.2183F, -1.0395F, -0.7461F, 0F));
        hair.addOrReplaceChild("hair_4", CubeListBuilder.create()
                        .texOffs(103, 9).addBox(-3F, -16F, 0F, 6F, 16F, 0F)
                        .texOffs(77, 0).addBox(0F, -16F, -3F, 0F, 16F, 6F),
                PartPose.offsetAndRotation(0F, -1.2F, 2.84F, -0.752F, 0F, 0F));
        hair.addOrReplaceChild("hair_5", CubeListBuilder.create()
                        .texOffs(63, 19).addBox(-3.5F, -12F, 0F, 7F, 12F, 0F)
                        .texOffs(63, 0).addBox(0F, -12F, -3.5F, 0F, 12F, 7F),
                PartPose.offsetAndRotation(1.7649F, -1.2F, 2.2183F, -1.1951F, 0.7461F, 0F));
        hair.addOrReplaceChild("hair_6", CubeListBuilder.create()
                        .texOffs(89, 9).addBox(-3.5F, -14F, 0F, 7F, 14F, 0F)
                        .texOffs(49, 0).addBox(0F, -14F, -3.5F, 0F, 14F, 7F),
                PartPose.offsetAndRotation(2.592F, -1.2F, 0.6836F, -1.1299F, 1.4923F, 0F));
        hair.addOrReplaceChild("hair_7", CubeListBuilder.create()
                        .texOffs(103, 9).addBox(-3F, -16F, 0F, 6F, 16F, 0F)
                        .texOffs(77, 0).addBox(0F, -16F, -3F, 0F, 16F, 6F),
                PartPose.offsetAndRotation(2.0418F, -1.2F, -0.9487F, -1.2305F, 2.2384F, 0F));
        hair.addOrReplaceChild("hair_8", CubeListBuilder.create()
                        .texOffs(63, 19).addBox(-3.5F, -12F, 0F, 7F, 12F, 0F)
                        .texOffs(63, 0).addBox(0F, -12F, -3.5F, 0F, 12F, 7F),
                PartPose.offsetAndRotation(0.4067F, -1.2F, -1.8112F, -0.45F, 2.9845F, 0F));
        // Pieces hair_9 to hair_14 are single hanging planes in left/right pairs with equal x
        // distance and opposite zRot, so each pair flares out symmetrically.
        hair.addOrReplaceChild("hair_9", CubeListBuilder.create()
                        .texOffs(115, 0).addBox(-3F, 0F, 0F, 6F, 17F, 0F),
                PartPose.offsetAndRotation(-3.1F, 0.5F, 0.6F, 0.08F, 0F, 0.2F));
        hair.addOrReplaceChild("hair_10", CubeListBuilder.create()
                        .texOffs(115, 0).addBox(-3F, 0F, 0F, 6F, 17F, 0F),
                PartPose.offsetAndRotation(3.1F, 0.5F, 0.6F, 0.08F, 0F, -0.2F));
        hair.addOrReplaceChild("hair_11", CubeListBuilder.create()
                        .texOffs(115, 0).addBox(-3F, 0F, 0F, 6F, 17F, 0F),
                PartPose.offsetAndRotation(-3.1F, 0.9F, -1.2F, -0.08F, 0F, 0.27F));
        hair.addOrReplaceChild("hair_12", CubeListBuilder.create()
                        .texOffs(115, 0).addBox(-3F, 0F, 0F, 6F, 17F, 0F),
                PartPose.offsetAndRotation(3.1F, 0.9F, -1.2F, -0.08F, 0F, -0.27F));
        hair.addOrReplaceChild("hair_13", CubeListBuilder.create()
                        .texOffs(115, 0).addBox(-3F, 0F, 0F, 6F, 17F, 0F),
                PartPose.offsetAndRotation(-3.1F, 1.3F, 2F, 0.08F, 0F, 0.34F));
        hair.addOrReplaceChild("hair_14", CubeListBuilder.create()
                        .texOffs(115, 0).addBox(-3F, 0F, 0F, 6F, 17F, 0F),
                PartPose.offsetAndRotation(3.1F, 1.3F, 2F, 0.08F, 0F, -0.34F));
        // Arm chain is arm, forearm and hand, each pivot placed at the end of the box above it
        // (12-long arm box from y -1.5, forearm pivot at 10.5), so channel rotations bend at the
        // elbow and wrist.
        PartDefinition right_arm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(115, 17).addBox(-1.3F, -1.5F, -1.3F, 2.6F, 12F, 2.6F),
                PartPose.offsetAndRotation(-5F, -15.5F, 0F, -0.08F, 0F, 0.1F));
        PartDefinition right_forearm = right_arm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                        .texOffs(0, 31).addBox(-0.95F, 0F, -0.95F, 1.9F, 10F, 1.9F)
                        .texOffs(63, 38).addBox(-0.8F, -0.7F, 0.35F, 1.6F, 1.6F, 1F)
                        .texOffs(47, 21).addBox(-1.2F, 1F, -2F, 0F, 14F, 4F),
                PartPose.offsetAndRotation(0F, 10.5F, 0F, -0.18F, 0F, 0F));
        right_forearm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                        .texOffs(114, 32).addBox(-1.45F, 0F, -0.9F, 2.9F, 2.8F, 1.8F)
                        .texOffs(42, 37).addBox(-1.45F, 2.4F, -0.35F, 0.65F, 6.2F, 0.65F)
                        .texOffs(47, 13).addBox(-1.35F, 8.6F, -0.25F, 0.45F, 2.2F, 0.45F)
                        .texOffs(42, 37).addBox(-0.7F, 2.4F, -0.35F, 0.65F, 7F, 0.65F)
                        .texOffs(47, 13).addBox(-0.6F, 9.4F, -0.25F, 0.45F, 2.2F, 0.45F)
                        .texOffs(42, 37).addBox(0.05F, 2.4F, -0.35F, 0.65F, 6.6F, 0.65F)
                        .texOffs(47, 13).addBox(0.15F, 9F, -0.25F, 0.45F, 2.2F, 0.45F)
                        .texOffs(42, 37).addBox(0.8F, 2.4F, -0.35F, 0.65F, 5.6F, 0.65F)
                        .texOffs(47, 13).addBox(0.9F, 8F, -0.25F, 0.45F, 2.2F, 0.45F),
                PartPose.offsetAndRotation(0F, 9.5F, 0F, 0.1F, 0F, 0F));
        PartDefinition left_arm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(115, 17).mirror().addBox(-1.3F, -1.5F, -1.3F, 2.6F, 12F, 2.6F).mirror(false),
                PartPose.offsetAndRotation(5F, -15.5F, 0F, -0.08F, 0F, -0.1F));
        PartDefinition left_forearm = left_arm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                        .texOffs(0, 31).mirror().addBox(-0.95F, 0F, -0.95F, 1.9F, 10F, 1.9F).mirror(false)
                        .texOffs(63, 38).mirror().addBox(-0.8F, -0.7F, 0.35F, 1.6F, 1.6F, 1F).mirror(false)
                        .texOffs(47, 21).mirror().addBox(1.2F, 1F, -2F, 0F, 14F, 4F).mirror(false),
                PartPose.offsetAndRotation(0F, 10.5F, 0F, -0.18F, 0F, 0F));
        left_forearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                        .texOffs(114, 32).mirror().addBox(-1.45F, 0F, -0.9F, 2.9F, 2.8F, 1.8F).mirror(false)
                        .texOffs(42, 37).mirror().addBox(-1.45F, 2.4F, -0.35F, 0.65F, 6.2F, 0.65F).mirror(false)
                        .texOffs(47, 13).mirror().addBox(-1.35F, 8.6F, -0.25F, 0.45F, 2.2F, 0.45F).mirror(false)
                        .texOffs(42, 37).mirror().addBox(-0.7F, 2.4F, -0.35F, 0.65F, 7F, 0.65F).mirror(false)
                        .texOffs(47, 13).mirror().addBox(-0.6F, 9.4F, -0.25F, 0.45F, 2.2F, 0.45F).mirror(false)
                        .texOffs(42, 37).mirror().addBox(0.05F, 2.4F, -0.35F, 0.65F, 6.6F, 0.65F).mirror(false)
                        .texOffs(47, 13).mirror().addBox(0.15F, 9F, -0.25F, 0.45F, 2.2F, 0.45F).mirror(false)
                        .texOffs(42, 37).mirror().addBox(0.8F, 2.4F, -0.35F, 0.65F, 5.6F, 0.65F).mirror(false)
                        .texOffs(47, 13).mirror().addBox(0.9F, 8F, -0.25F, 0.45F, 2.2F, 0.45F).mirror(false),
                PartPose.offsetAndRotation(0F, 9.5F, 0F, 0.1F, 0F, 0F));
        // Legs hang from the root with pivots at y 9.5 and the shin pivot 7.5 below, and only
        // their rotations and offsets are set by the reach calls in setupAnim.
        PartDefinition right_leg = partDefinition.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(31, 30).addBox(-1.3F, 0F, -1.3F, 2.6F, 8F, 2.6F),
                PartPose.offsetAndRotation(-2F, 9.5F, 0.3F, 0F, 0F, 0F));
        right_leg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                        .texOffs(17, 14).addBox(-0.9F, 0F, -0.9F, 1.8F, 7F, 1.8F)
                        .texOffs(73, 31).addBox(-1.3F, 6.1F, -2.8F, 2.6F, 0.9F, 3.6F)
                        .texOffs(92, 37).addBox(-1.2F, 6.4F, -3.9F, 0.5F, 0.6F, 1.2F)
                        .texOffs(92, 37).addBox(-0.25F, 6.4F, -3.9F, 0.5F, 0.6F, 1.2F)
                        .texOffs(92, 37).addBox(0.7F, 6.4F, -3.9F, 0.5F, 0.6F, 1.2F),
                PartPose.offsetAndRotation(0F, 7.5F, 0F, 0F, 0F, 0F));
        PartDefinition left_leg = partDefinition.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(31, 30).mirror().addBox(-1.3F, 0F, -1.3F, 2.6F, 8F, 2.6F).mirror(false),
                PartPose.offsetAndRotation(2F, 9.5F, 0.3F, 0F, 0F, 0F));
        left_leg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                        .texOffs(17, 14).mirror().addBox(-0.9F, 0F, -0.9F, 1.8F, 7F, 1.8F).mirror(false)
                        .texOffs(73, 31).mirror().addBox(-1.3F, 6.1F, -2.8F, 2.6F, 0.9F, 3.6F).mirror(false)
                        .texOffs(92, 37).mirror().addBox(-1.2F, 6.4F, -3.9F, 0.5F, 0.6F, 1.2F).mirror(false)
                        .texOffs(92, 37).mirror().addBox(-0.25F, 6.4F, -3.9F, 0.5F, 0.6F, 1.2F).mirror(false)
                        .texOffs(92, 37).mirror().addBox(0.7F, 6.4F, -3.9F, 0.5F, 0.6F, 1.2F).mirror(false),
                PartPose.offsetAndRotation(0F, 7.5F, 0F, 0F, 0F, 0F));
        // Skirt group hangs 4 units above the body pivot; the ten panels below have yRot stepping
        // by 0.6283, about one tenth of a full turn, so they face evenly around the waist.
        PartDefinition skirt = body.addOrReplaceChild("skirt", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0F, -4F, 0F, 0F, 0F, 0F));
        skirt.addOrReplaceChild("skirt_0", CubeListBuilder.create()
                        .texOffs(37, 13).addBox(-2.5F, 0F, 0F, 5F, 17F, 0F)
                        .texOffs(97, 25).addBox(-1.5F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(0.5828F, 0F, 2.8674F, 0.14F, 0.15F, 0F));
        skirt.addOrReplaceChild("skirt_1", CubeListBuilder.create()
                        .texOffs(25, 13).addBox(-3F, 0F, 0F, 6F, 15F, 0F)
                        .texOffs(21, 28).addBox(-2F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(2.7381F, 0F, 2.0651F, 0.14F, 0.7783F, 0F));
        skirt.addOrReplaceChild("skirt_2", CubeListBuilder.create()
                        .texOffs(55, 21).addBox(-2F, 0F, 0F, 4F, 18F, 0F)
                        .texOffs(97, 25).addBox(-1F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(3.8476F, 0F, 0.4739F, 0.14F, 1.4066F, 0F));
        skirt.addOrReplaceChild("skirt_3", CubeListBuilder.create()
                        .texOffs(37, 13).addBox(-2.5F, 0F, 0F, 5F, 17F, 0F)
                        .texOffs(21, 28).addBox(-1.5F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(3.4874F, 0F, -1.2982F, 0.14F, 2.035F, 0F));
        skirt.addOrReplaceChild("skirt_4", CubeListBuilder.create()
                        .texOffs(25, 13).addBox(-3F, 0F, 0F, 6F, 15F, 0F)
                        .texOffs(97, 25).addBox(-2F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(1.7951F, 0F, -2.5745F, 0.14F, 2.6633F, 0F));
        skirt.addOrReplaceChild("skirt_5", CubeListBuilder.create()
                        .texOffs(55, 21).addBox(-2F, 0F, 0F, 4F, 18F, 0F)
                        .texOffs(21, 28).addBox(-1F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(-0.5828F, 0F, -2.8674F, 0.14F, 3.2916F, 0F));
        skirt.addOrReplaceChild("skirt_6", CubeListBuilder.create()
                        .texOffs(37, 13).addBox(-2.5F, 0F, 0F, 5F, 17F, 0F)
                        .texOffs(97, 25).addBox(-1.5F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(-2.7381F, 0F, -2.0651F, 0.14F, 3.9199F, 0F));
        skirt.addOrReplaceChild("skirt_7", CubeListBuilder.create()
                        .texOffs(25, 13).addBox(-3F, 0F, 0F, 6F, 15F, 0F)
                        .texOffs(21, 28).addBox(-2F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(-3.8476F, 0F, -0.4739F, 0.14F, 4.5482F, 0F));
        skirt.addOrReplaceChild("skirt_8", CubeListBuilder.create()
                        .texOffs(55, 21).addBox(-2F, 0F, 0F, 4F, 18F, 0F)
                        .texOffs(97, 25).addBox(-1F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(-3.4874F, 0F, 1.2982F, 0.14F, 5.1765F, 0F));
        skirt.addOrReplaceChild("skirt_9", CubeListBuilder.create()
                        .texOffs(37, 13).addBox(-2.5F, 0F, 0F, 5F, 17F, 0F)
                        .texOffs(21, 28).addBox(-1.5F, 0.2F, -0.9F, 5F, 13F, 0F),
                PartPose.offsetAndRotation(-1.7951F, 0F, 2.5745F, 0.14F, 5.8049F, 0F));
        // Strands 0 and 1 sit at the front (z -2.6) turned a half turn about y, and strands 2 and
        // 3 sit at the back unturned; setupAnim negates the shared strands channel for the first
        // two to account for that turn.
        body.addOrReplaceChild("strand_0", CubeListBuilder.create()
                        .texOffs(107, 25).addBox(-1.75F, 0F, 0F, 3.5F, 14F, 0F),
                PartPose.offsetAndRotation(-3F, -16F, -2.6F, 0.06F, 3.1416F, 0F));
        body.addOrReplaceChild("strand_1", CubeListBuilder.create()
                        .texOffs(107, 25).addBox(-1.75F, 0F, 0F, 3.5F, 14F, 0F),
                PartPose.offsetAndRotation(2.6F, -16F, -2.6F, 0.06F, 3.1416F, 0F));
        body.addOrReplaceChild("strand_2", CubeListBuilder.create()
                        .texOffs(107, 25).addBox(-1.75F, 0F, 0F, 3.5F, 14F, 0F),
                PartPose.offsetAndRotation(-3.4F, -16F, 2.6F, 0.06F, 0F, 0F));
        body.addOrReplaceChild("strand_3", CubeListBuilder.create()
                        .texOffs(107, 25).addBox(-1.75F, 0F, 0F, 3.5F, 14F, 0F),
                PartPose.offsetAndRotation(3F, -16F, 2.6F, 0.06F, 0F, 0F));
        return LayerDefinition.create(meshDefinition, 128, 128);
    }

    /**
     * Supplies the top part the HierarchicalModel base works from, the same part whose children
     * the constructor resolved.
     */
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(RuinWhisperer ruinWhisperer, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part to its baked pose first, because everything below adds to rotations,
        // offsets and scales; without this the changes would pile up frame after frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        // ageInTicks minus the whole tick count leaves the sub-tick fraction, which every entity
        // state getter below receives.
        float t = ageInTicks - ruinWhisperer.tickCount;
        float run = ruinWhisperer.getRun(t), charge = ruinWhisperer.getCharge(t),
                scream = ruinWhisperer.getScream(t), mouth = ruinWhisperer.getMouth(t);
        float calmPose = ruinWhisperer.getCalmPose(t);
        // The checks below treat a negative intro or death time as not active.
        float intro = ruinWhisperer.introTime(t), death = ruinWhisperer.deathSeconds();

        float[] v = this.v;
        // Both the preview branch and the entity-state branches add into v, so it has to start
        // from zero each frame.
        Arrays.fill(v, 0F);
        anims = anims.fresh();
        // Horizontal distance moved since the previous tick, in blocks; it scales the gait stride
        // below.
        float bps = (float) Math.hypot(ruinWhisperer.getX() - ruinWhisperer.xo, ruinWhisperer.getZ() - ruinWhisperer.zo);

        // Priority order is walk preview, any other known preview clip, death, intro, and finally
        // live state, with only one branch running. In the walk preview, limbSwing becomes preview
        // time / 0.55 so the gait phase (limbSwing * 0.55) equals the preview time: time 1.1 gives
        // limbSwing 2, which gives phase 1.1 again.
        Preview preview = Preview.get("ruin");
        if (preview != null && preview.clip.equals("walk")) {
            anims.clip("idle").addTo(v, ageInTicks / 20F, 1F);
            limbSwing = preview.time(0F) / .55F;
            limbSwingAmount = 1F;
            bps = 0.2F;
        } else if (preview != null && anims.has(preview.clip)) {
            Clip clip = anims.clip(preview.clip);
            clip.addTo(v, preview.time(clip.length), 1F);
            limbSwingAmount = 0F;
            scream = charge = run = 0F;
        } else if (death >= 0F) {
            anims.clip("death").addTo(v, death, 1F);
            limbSwingAmount = 0F;
            scream = charge = run = 0F;
        } else if (intro >= 0F) {
            anims.clip("intro").addTo(v, intro, 1F);
            limbSwingAmount = 0F;
            scream = charge = run = 0F;
        } else {
            // Live state starts from idle at time in seconds (ticks / 20) and mixes each state
            // clip in with the weight from its getter; a weight of 0 leaves that clip's
            // contribution out.
            anims.clip("idle").addTo(v, ageInTicks / 20F, 1F);
            float sec = ageInTicks / 20F;
            anims.mix(v, "calm", sec, calmPose, tmp);
            anims.mix(v, "run", sec, run, tmp);
            anims.mix(v, "charge", sec, charge, tmp);
            anims.mix(v, "scream", sec, scream, tmp);
            if (attackTime > 0F) {
                // attackTime scales the swipe clip's length to pick its playhead, and the weight
                // input attackTime / 0.12 reaches 1 at attackTime 0.12; at 0.06 it is 0.5.
                anims.mix(v, "swipe", attackTime * anims.clip("swipe").length, AnimSet.smooth(attackTime / .12F), tmp);
            }
            // A negative move means none is active. Move 5 picks claws, or claws3 when enraged, 6
            // picks lunge, 7 picks grab, and any other non-negative value picks hold.
            int move = ruinWhisperer.blow.move();
            if (move >= 0) {
                String moveAnim = switch (move) {
                    case 5 -> ruinWhisperer.poise().enraged() ? "claws3" : "claws";
                    case 6 -> "lunge";
                    case 7 -> "grab";
                    default -> "hold";
                };
                float weight = ruinWhisperer.blow.weight(t);
                // The clip is skipped if the set does not contain it or its weight is zero. While
                // it plays, run is scaled down: at weight 0.75, 25% of run remains for the arm
                // jitter and gait arm swing.
                if (anims.has(moveAnim) && weight > 0F) {
                    anims.mix(v, moveAnim, ruinWhisperer.blow.time(t), weight, tmp);
                    run *= (1F - weight);
                }
            }
            // BossAnim.mix's return value damps run in the same way as the move weight above.
            run *= (1F - BossAnim.mix(ruinWhisperer, anims, v, tmp, t));
        }

        float still = Mth.clamp(v[STILL], 0F, 1F);
        float look = 1F - Mth.clamp(v[NOLOOK], 0F, 1F);
        // Walk weight is limbSwingAmount * 1.3 clamped to 1, reduced by the nowalk channel:
        // limbSwingAmount 0.5 gives 0.65, and nowalk 1 gives 0.
        float walk = Mth.clamp(limbSwingAmount * 1.3F, 0F, 1F) * (1F - Mth.clamp(v[NOWALK], 0F, 1F));
        if (walk > 0.001F) {
            // bps * 16 turns blocks into model units, divided by the swing amount, which is
            // floored at 0.2 so a small swing cannot shrink the divisor toward zero. For bps 0.02
            // and limbSwingAmount 0.5: spd = 0.32 / 0.275 = 1.164, amp = 1.164 * 2π * 0.6 = 4.39,
            // and the third walk argument is 1.6 + 0.658 = 2.26; larger speeds hit the amp cap of
            // 9.
            float spd = bps * 16F / (0.55F * Math.max(0.2F, limbSwingAmount));
            float amp = Mth.clamp(spd * Mth.TWO_PI * 0.6F, 0F, 9F);
            Legs.walk(limbSwing * 0.55F, amp, 1.6F + 0.15F * amp, fr, fl, hip);
            // gait offsets go to the y and z foot channels
            for (int c = 0; c < 2; c++) {
                v[FOOTR + 1 + c] += fr[c] * walk;
                v[FOOTL + 1 + c] += fl[c] * walk;
            }
            v[ROOT_Y] += hip[0] * 0.5F * walk;
            v[ROOT_X] += hip[1] * 0.4F * walk;
            v[BODY_RY] += 0.08F * hip[2] * walk;
            v[BODY_RZ] += 0.03F * hip[1] * walk;
            // Arms swing in opposite directions with the hip; the swing fades as run rises and
            // disappears when run is 1.
            v[ARMR] += 0.30F * hip[2] * walk * (1F - run);
            v[ARML] -= 0.30F * hip[2] * walk * (1F - run);
        }

        // The twitch strength is the larger of run and the jerk channel, and the still channel
        // cancels it. jx and jy multiply two sines of unrelated frequencies, so they wander
        // irregularly within -1..1 instead of repeating a simple swing.
        float burst = Math.max(run, Mth.clamp(v[JERK], 0F, 1F)) * (1F - still);
        float jx = Mth.sin(ageInTicks * 1.7F) * Mth.sin(ageInTicks * 0.53F);
        float jy = Mth.sin(ageInTicks * 1.9F + 1F) * Mth.sin(ageInTicks * 0.47F + 2F);
        v[ARMR] += 0.35F * jx * burst;
        v[ARML] += 0.35F * jy * burst;
        // ARMR + 2 and ARML + 2 are the upper-arm roll channels, so the twitch moves both pitch
        // and roll.
        v[ARMR + 2] += 0.25F * jy * burst;
        v[ARML + 2] -= 0.25F * jx * burst;
        v[BODY_RZ] += Mth.sin(ageInTicks * 2.3F) * 0.035F * charge;

        // Trembling comes from scream, or from the mouth channel beyond 0.6: a mouth value of 0.9
        // gives tremble 0.3.
        float tremble = Math.max(scream, Mth.clamp(v[MOUTH] - 0.6F, 0F, 1F));
        v[HEAD_RX] += Mth.sin(ageInTicks * 3.1F) * 0.05F * tremble;
        v[HEAD_RZ] += Mth.sin(ageInTicks * 2.7F) * 0.04F * tremble;
        v[BODY_RX] += Mth.sin(ageInTicks * 2.9F) * 0.025F * tremble;

        // The same root offsets are passed to the reach calls below, after being added to the
        // three parts hung from the root.
        float rx = v[ROOT_X], ry = v[ROOT_Y], rz = v[ROOT_Z];
        for (ModelPart part : new ModelPart[]{body, rightLeg, leftLeg}) {
            part.x += rx;
            part.y += ry;
            part.z += rz;
        }

        body.xRot += v[BODY_RX];
        body.yRot += v[BODY_RY];
        body.zRot += v[BODY_RZ];

        neck.xRot += v[NECK_RX];
        // Head yaw is split 0.4 on the neck and 0.6 on the head, so together they follow the full
        // netHeadYaw; pitch goes only to the head at 0.7. The nolook channel scales both to zero.
        neck.yRot += v[NECK_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.4F * look;
        head.xRot += v[HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.7F * look;
        head.yRot += v[HEAD_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.6F * look;
        head.zRot += v[HEAD_RZ];

        // Right and left parts share array positions so one loop can index their channel block
        // from ARMR or ARML.
        ModelPart[] upper = {rightArm, leftArm}, fore = {rightForearm, leftForearm}, hands = {rightHand, leftHand};
        for (int i = 0; i < 2; i++) {
            int a = i == 0 ? ARMR : ARML;
            upper[i].xRot += v[a];
            upper[i].yRot += v[a + 1];
            upper[i].zRot += v[a + 2];
            fore[i].xRot += v[a + 3];
            hands[i].xRot += v[a + 4];
        }

        // Each leg gets its upper part, shin, no third part, the root offset and its foot x, y, z
        // channels.
        LEGS.reach(rightLeg, rightShin, null, rx, ry, rz, v[FOOTR], v[FOOTR + 1], v[FOOTR + 2], 0F, 0F);
        LEGS.reach(leftLeg, leftShin, null, rx, ry, rz, v[FOOTL], v[FOOTL + 1], v[FOOTL + 2], 0F, 0F);

        // Entity mouth state and the mouth channel add, clamped to 0..1.2. At 1.2, the jaw opens
        // 0.72 rad past the jaw channel and the mouth plane scales to 2.26 tall and 1.144 wide,
        // shifting 1.74 units along +y.
        float opening = Mth.clamp(mouth + v[MOUTH], 0F, 1.2F);
        jaw.xRot += opening * 0.6F + v[JAW_RX];
        this.mouth.yScale = 1F + opening * 1.05F;
        this.mouth.xScale = 1F + opening * 0.12F;
        this.mouth.y += opening * 1.45F;

        // Wildness combines scream with the hair.wild channel, floored at zero. Scream also tilts
        // the whole hair group by -0.7 rad per unit on top of the hair.rx channel.
        float wild = Math.max(0F, scream + v[HAIR_WILD]);
        hair.xRot += v[HAIR_RX] - 0.7F * scream;
        // With wildness 1, the hair wobbles 3.5 times faster and its amplitude rises from 0.10 to
        // 0.25 rad. The per-piece phases i * 1.3 and i * 0.7 keep neighbouring pieces out of step.
        float hairSpeed = 1F + 2.5F * wild;
        for (int i = 0; i < HAIR; i++) {
            hairs[i].xRot += Mth.sin(ageInTicks * 0.09F * hairSpeed + i * 1.3F) * (0.10F + 0.15F * wild);
            hairs[i].zRot += Mth.cos(ageInTicks * 0.11F * hairSpeed + i * 0.7F) * (0.10F + 0.15F * wild);
        }
        skirt.xRot += v[SKIRT_RX];
        for (int i = 0; i < SKIRT; i++) {
            // Each panel has a slow sway of 0.06 rad, plus a faster sway that only appears when
            // wildness is above zero, phased per panel.
            skirts[i].xRot += Mth.sin(ageInTicks * 0.06F + i * 0.9F) * 0.06F
                    + Mth.sin(ageInTicks * 0.5F + i) * 0.05F * wild;
        }
        for (int i = 0; i < STRANDS; i++) {
            // The half-turn yRot on strands 0 and 1 reverses their local x swing, so the channel
            // is negated for them and one strands.rx value moves all four the same way relative to
            // the body.
            strands[i].xRot += Mth.sin(ageInTicks * 0.05F + i * 1.7F) * 0.05F
                    + v[STRANDS_RX] * (i < 2 ? -1F : 1F);
        }
    }
}
