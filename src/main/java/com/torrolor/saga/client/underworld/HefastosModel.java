/*
 * Builds the client mesh for the Hefastos boss and poses it each frame from a float channel array.
 * createBodyLayer defines a part tree: legs, hip cloth, a body carrying the neck, head, horns,
 * beard with braids and cape, plus both arms and a harpe in the right hand with a chained hook.
 * The constructor then walks that tree by child name, so names in both places must agree.
 * setupAnim resets every part and fills the channels through clips and BossAnim.mix. It then
 * layers walk and breathing offsets, applies the base channels, places the harpe and swings the
 * cape, braids and tail.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.entity.boss.BossAnim;
import com.torrolor.saga.underworld.lords.Hefastos;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Hefastos model. {@link #CHANNELS} extends the base channels with the
 * harpe's frame (rotation and hold blend), which positions the harpe held
 * in the right hand via {@link #holdInWorld}.
 */
public class HefastosModel extends TitanModel<Hefastos> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("hefastos"), "main");

    /**
     * The four harpe names are appended after the base channels, and the indices below depend on
     * that order. For example, if BASE held 50 entries, harpe.rx would be channel 50 and harpe.rel
     * channel 53.
     */
    public static final String[] CHANNELS = channels("harpe.rx", "harpe.ry", "harpe.rz", "harpe.rel");
    /**
     * Each harpe index is BASE.length plus its position in the list given to channels(), so
     * reordering those names means changing these offsets too.
     */
    private static final int HARPE_RX = BASE.length;
    private static final int HARPE_RY = HARPE_RX + 1;
    private static final int HARPE_RZ = HARPE_RX + 2;
    private static final int HARPE_REL = HARPE_RX + 3;

    /**
     * Part handles resolved once in the constructor and read in every setupAnim call.
     */
    private final ModelPart harpe;
    private final ModelPart tail2;
    /**
     * The cape chain goes outward from the body: cape[0] is cape0, cape[2] the lowest segment.
     */
    private final ModelPart[] cape = new ModelPart[3];
    /**
     * Upper braid segments are held in slots 0 to 2 and their lower segments in 3 to 5, in the
     * same order.
     */
    private final ModelPart[] braids = new ModelPart[6];

    /**
     * Each lookup below needs the child name given in createBodyLayer; a renamed part would make
     * getChild fail when the model is built.
     */
    public HefastosModel(ModelPart root) {
        super(root, "hefastos", CHANNELS);
        // The harpe is defined only under right_hand, so hand[0] has to be that part for this
        // lookup to succeed.
        this.harpe = hand[0].getChild("harpe");
        // tail2 is chained under the hips' tail part, which the superclass exposes as tail.
        this.tail2 = tail.getChild("tail2");
        cape[0] = body.getChild("cape0");
        cape[1] = cape[0].getChild("cape1");
        cape[2] = cape[1].getChild("cape2");
        // braids[3 + i] is looked up on braids[i]. For example, braids[4] is braidb1, which hangs
        // from braids[1].
        for (int i = 0; i < 3; i++) {
            braids[i] = beard.getChild("braid" + i);
            braids[3 + i] = braids[i].getChild("braidb" + i);
        }
    }

    /** The beard hangs from the head. */
    @Override
    protected ModelPart findBeard() { return head.getChild("beard"); }

    /**
     * Offsets in each PartPose are relative to the parent's pivot, and rotations are in radians.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // ---- legs ----
        PartDefinition rl = root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(440, 0).addBox(-5.2F, -2.4F, -5.6F, 10.4F, 24.4F, 11.2F)
                        // thigh plate
                        .texOffs(310, 67).addBox(-5.8F, 4.0F, -6.4F, 11.6F, 13.0F, 4.8F),
                PartPose.offsetAndRotation(-8.6F, -24.0F, 0.6F, -0.12F, 0.0F, 0.0F));
        // At rest the thigh pitches -0.12, the shin +0.24 and the foot -0.12. These sum to 0, so
        // the foot sits level when no animation is applied.
        PartDefinition rs = rl.addOrReplaceChild("right_shin",
                CubeListBuilder.create()
                        .texOffs(56, 41).addBox(-4.2F, -0.4F, -4.4F, 8.4F, 21.2F, 8.8F)
                        // greaves
                        .texOffs(480, 61).addBox(-5.0F, 1.6F, -5.6F, 10.0F, 15.0F, 5.2F)
                        .texOffs(390, 79).addBox(-4.6F, -3.6F, -7.0F, 9.2F, 6.8F, 4.8F)
                        // knee spike
                        .texOffs(210, 67).addBox(-1.0F, -2.4F, -10.0F, 2.0F, 2.0F, 3.2F),
                PartPose.offsetAndRotation(0.0F, 22.0F, 0.0F, 0.24F, 0.0F, 0.0F));
        // The foot pivot at y 21 sits just above the shin box's lower edge (-0.4 + 21.2 = 20.8).
        rs.addOrReplaceChild("right_foot",
                CubeListBuilder.create()
                        .texOffs(222, 51).addBox(-4.8F, -1.0F, -9.2F, 9.6F, 6.3F, 14.8F)
                        .texOffs(480, 82).addBox(-3.4F, 1.2F, -12.8F, 6.8F, 4.1F, 3.8F),
                PartPose.offsetAndRotation(0.0F, 21.0F, 0.0F, -0.12F, 0.0F, 0.0F));

        // The left leg repeats the right leg's boxes with mirror() set, so their textures flip.
        // Only the x offset changes sign (8.6 instead of -8.6).
        PartDefinition ll = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().mirror()
                        .texOffs(440, 0).addBox(-5.2F, -2.4F, -5.6F, 10.4F, 24.4F, 11.2F)
                        .texOffs(310, 67).addBox(-5.8F, 4.0F, -6.4F, 11.6F, 13.0F, 4.8F).mirror(false),
                PartPose.offsetAndRotation(8.6F, -24.0F, 0.6F, -0.12F, 0.0F, 0.0F));
        PartDefinition ls = ll.addOrReplaceChild("left_shin",
                CubeListBuilder.create().mirror()
                        .texOffs(56, 41).addBox(-4.2F, -0.4F, -4.4F, 8.4F, 21.2F, 8.8F)
                        .texOffs(480, 61).addBox(-5.0F, 1.6F, -5.6F, 10.0F, 15.0F, 5.2F)
                        .texOffs(390, 79).addBox(-4.6F, -3.6F, -7.0F, 9.2F, 6.8F, 4.8F)
                        .texOffs(210, 67).addBox(-1.0F, -2.4F, -10.0F, 2.0F, 2.0F, 3.2F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 22.0F, 0.0F, 0.24F, 0.0F, 0.0F));
        ls.addOrReplaceChild("left_foot",
                CubeListBuilder.create().mirror()
                        .texOffs(222, 51).addBox(-4.8F, -1.0F, -9.2F, 9.6F, 6.3F, 14.8F)
                        .texOffs(480, 82).addBox(-3.4F, 1.2F, -12.8F, 6.8F, 4.1F, 3.8F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 21.0F, 0.0F, -0.12F, 0.0F, 0.0F));

        // ---- hips + cloth ----
        PartDefinition hips = root.addOrReplaceChild("hips",
                CubeListBuilder.create()
                        .texOffs(304, 0).addBox(-11.2F, -6.4F, -6.8F, 22.4F, 10.8F, 14.0F)
                        // belt
                        .texOffs(304, 28).addBox(-12.2F, -8.8F, -7.8F, 24.4F, 5.2F, 15.6F)
                        // belt plate
                        .texOffs(303, 85).addBox(-3.4F, -9.8F, -9.0F, 6.8F, 6.8F, 1.6F),
                PartPose.offsetAndRotation(0.0F, -26.0F, 0.6F, 0.0F, 0.0F, 0.0F));
        // The front flaps hang from the belt line at z -7.4 with a slight backward pitch. The side
        // panels below roll outward by 0.08 in opposite directions.
        hips.addOrReplaceChild("flapR",
                CubeListBuilder.create()
                        .texOffs(484, 0).addBox(-5.4F, 0.0F, -0.9F, 10.8F, 27.0F, 1.8F),
                PartPose.offsetAndRotation(-5.6F, -4.4F, -7.4F, -0.06F, 0.0F, 0.0F));
        hips.addOrReplaceChild("sideR",
                CubeListBuilder.create()
                        .texOffs(145, 52).addBox(-0.9F, 0.0F, -6.2F, 1.8F, 23.0F, 12.4F),
                PartPose.offsetAndRotation(-11.4F, -4.4F, 0.4F, 0.0F, 0.0F, -0.08F));
        hips.addOrReplaceChild("flapL",
                CubeListBuilder.create().mirror()
                        .texOffs(484, 0).addBox(-5.4F, 0.0F, -0.9F, 10.8F, 27.0F, 1.8F).mirror(false),
                PartPose.offsetAndRotation(5.6F, -4.4F, -7.4F, -0.06F, 0.0F, 0.0F));
        hips.addOrReplaceChild("sideL",
                CubeListBuilder.create().mirror()
                        .texOffs(145, 52).addBox(-0.9F, 0.0F, -6.2F, 1.8F, 23.0F, 12.4F).mirror(false),
                PartPose.offsetAndRotation(11.4F, -4.4F, 0.4F, 0.0F, 0.0F, 0.08F));
        // tail2 is offset 24 down, which equals tail's box height of 24, so it hinges on tail's
        // lower edge.
        hips.addOrReplaceChild("tail",
                CubeListBuilder.create()
                        .texOffs(96, 34).addBox(-11.2F, 0.0F, -0.9F, 22.4F, 24.0F, 1.8F),
                PartPose.offsetAndRotation(0.0F, -4.4F, 7.4F, 0.06F, 0.0F, 0.0F))
                .addOrReplaceChild("tail2",
                        CubeListBuilder.create()
                                .texOffs(358, 56).addBox(-11.6F, 0.0F, -0.9F, 23.2F, 18.0F, 1.8F),
                        PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.04F, 0.0F, 0.0F));

        // ---- body ----
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(232, 0).addBox(-10.8F, -13.2F, -7.2F, 21.6F, 14.4F, 14.4F)   // gut
                        // torso
                        .texOffs(0, 0).addBox(-15.2F, -35.2F, -8.8F, 30.4F, 22.8F, 17.6F)
                        // breastplate
                        .texOffs(0, 41).addBox(-13.2F, -34.0F, -10.2F, 26.4F, 18.4F, 1.6F)
                        // pectoral
                        .texOffs(271, 51).addBox(-4.8F, -29.6F, -11.6F, 9.6F, 9.6F, 1.6F)
                        .texOffs(297, 49).addBox(-8.8F, -39.6F, -6.4F, 17.6F, 5.2F, 12.8F)
                        // back posts
                        .texOffs(120, 77).addBox(-6.0F, -42.0F, 8.4F, 4.0F, 16.0F, 3.6F)
                        .texOffs(358, 49).addBox(-6.6F, -43.6F, 7.8F, 5.2F, 2.0F, 4.8F)
                        .texOffs(120, 77).mirror().addBox(2.0F, -42.0F, 8.4F, 4.0F, 16.0F, 3.6F).mirror(false)
                        .texOffs(358, 49).mirror().addBox(1.4F, -43.6F, 7.8F, 5.2F, 2.0F, 4.8F).mirror(false),
                PartPose.offsetAndRotation(0.0F, -32.0F, 0.6F, 0.0F, 0.0F, 0.0F));

        // neck → head
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create()
                        .texOffs(271, 67).addBox(-4.8F, -6.0F, -4.8F, 9.6F, 7.2F, 9.6F),
                PartPose.offsetAndRotation(0.0F, -38.4F, -1.2F, 0.0F, 0.0F, 0.0F));
        // The head pivot is placed relative to the neck, so it turns with whatever rotation the
        // neck gets.
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(96, 0).addBox(-8.0F, -17.2F, -8.0F, 16.0F, 17.6F, 16.0F)        // skull
                        // stepped helm
                        .texOffs(0, 61).addBox(-6.0F, -22.0F, -6.0F, 12.0F, 5.2F, 12.0F)
                        .texOffs(0, 79).addBox(-3.6F, -26.4F, -3.6F, 7.2F, 4.8F, 7.2F)
                        // crest
                        .texOffs(320, 85).addBox(-1.4F, -31.6F, -1.4F, 2.8F, 5.6F, 2.8F)
                        // face: mask + brow
                        .texOffs(210, 73).addBox(-6.8F, -15.6F, -9.4F, 13.6F, 14.8F, 1.6F)
                        .texOffs(174, 81).addBox(-7.6F, -16.8F, -9.8F, 15.2F, 2.0F, 2.4F),
                PartPose.offsetAndRotation(0.0F, -5.2F, -0.6F, 0.0F, 0.0F, 0.0F));

        // horns: three segments each side
        PartDefinition rh = head.addOrReplaceChild("right_horn",
                CubeListBuilder.create().texOffs(85, 77).addBox(-12.4F, -2.4F, -2.4F, 12.4F, 4.8F, 4.8F),
                PartPose.offsetAndRotation(-8.0F, -12.8F, 0.4F, 0.0F, 0.0F, -0.16F));
        // Each horn segment is offset by about the previous segment's length (-12 for a 12.4 box,
        // -10.8 for an 11.2 box), so it pivots near that segment's tip. Rolls of -0.16, 0.72 and
        // 0.8 build the right horn's curve.
        PartDefinition rh2 = rh.addOrReplaceChild("right_horn2",
                CubeListBuilder.create().texOffs(418, 79).addBox(-11.2F, -1.7F, -1.7F, 11.2F, 3.4F, 3.4F),
                PartPose.offsetAndRotation(-12.0F, 0.0F, 0.0F, 0.0F, -0.12F, 0.72F));
        rh2.addOrReplaceChild("right_horn3",
                CubeListBuilder.create().texOffs(271, 63).addBox(-10.0F, -1.0F, -1.0F, 10.0F, 2.0F, 2.0F),
                PartPose.offsetAndRotation(-10.8F, 0.0F, 0.0F, 0.0F, -0.12F, 0.8F));
        // Left horn boxes start at x 0 and extend toward +x, mirroring the right horn's boxes,
        // which extend toward -x. The roll and yaw signs are flipped to match.
        PartDefinition lh = head.addOrReplaceChild("left_horn",
                CubeListBuilder.create().texOffs(85, 77).mirror().addBox(0.0F, -2.4F, -2.4F, 12.4F, 4.8F, 4.8F).mirror(false),
                PartPose.offsetAndRotation(8.0F, -12.8F, 0.4F, 0.0F, 0.0F, 0.16F));
        PartDefinition lh2 = lh.addOrReplaceChild("left_horn2",
                CubeListBuilder.create().texOffs(418, 79).mirror().addBox(0.0F, -1.7F, -1.7F, 11.2F, 3.4F, 3.4F).mirror(false),
                PartPose.offsetAndRotation(12.0F, 0.0F, 0.0F, 0.0F, 0.12F, -0.72F));
        lh2.addOrReplaceChild("left_horn3",
                CubeListBuilder.create().texOffs(271, 63).mirror().addBox(0.0F, -1.0F, -1.0F, 10.0F, 2.0F, 2.0F).mirror(false),
                PartPose.offsetAndRotation(10.8F, 0.0F, 0.0F, 0.0F, 0.12F, -0.8F));

        // beard with three two-part braids (found via findBeard())
        PartDefinition beard = head.addOrReplaceChild("beard",
                CubeListBuilder.create()
                        .texOffs(451, 36).addBox(-8.6F, 0.0F, -3.4F, 17.2F, 17.2F, 7.6F)
                        .texOffs(91, 60).addBox(-9.8F, -3.2F, -1.2F, 19.6F, 10.8F, 6.0F)
                        .texOffs(384, 28).addBox(-9.2F, -1.2F, -4.6F, 18.4F, 3.2F, 2.0F),
                PartPose.offsetAndRotation(0.0F, -2.8F, -7.8F, 0.1F, 0.0F, 0.0F));
        // Three braids are made across the beard; i selects the position and the middle-braid
        // differences.
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1, 2 this gives x offsets of -5.4, 0 and 5.4. The roll (i - 1) * -0.07
            // gives 0.07, 0 and -0.07, which splays the outer braids apart.
            float side = (i - 1) * 5.4F;
            // Each upper braid hangs 16.4 below the beard pivot, near the lower edge of the
            // beard's 17.2-tall main box.
            PartDefinition tong = beard.addOrReplaceChild("braid" + i,
                    CubeListBuilder.create()
                            .texOffs(29, 79).addBox(-2.1F, 0.0F, -2.1F, 4.2F, 11.6F, 4.2F)
                            .texOffs(282, 84).addBox(-2.6F, 8.4F, -2.6F, 5.2F, 2.4F, 5.2F),
                    // the middle braid sits a little further forward
                    PartPose.offsetAndRotation(side, 16.4F, i == 1 ? -0.4F : 0.2F, 0.05F, 0.0F, (i - 1) * -0.07F));
            // the middle braid's lower part is longer
            tong.addOrReplaceChild("braidb" + i,
                    CubeListBuilder.create()
                            .texOffs(269, 84).addBox(-1.6F, 0.0F, -1.6F, 3.2F, i == 1 ? 12.0F : 9.2F, 3.2F)
                            .texOffs(484, 29).addBox(-2.1F, i == 1 ? 9.2F : 6.4F, -2.1F, 4.2F, 2.2F, 4.2F),
                    PartPose.offsetAndRotation(0.0F, 11.4F, 0.0F, 0.05F, 0.0F, 0.0F));
        }

        // cape: three segments
        body.addOrReplaceChild("cape0", CubeListBuilder.create().texOffs(160, 30).addBox(-14.8F, 0.0F, -0.7F, 29.6F, 20.0F, 1.4F), PartPose.offsetAndRotation(0.0F, -36.8F, 9.0F, 0.08F, 0.0F, 0.0F))
                .addOrReplaceChild("cape1", CubeListBuilder.create().texOffs(232, 29).addBox(-15.4F, 0.0F, -0.7F, 30.8F, 20.0F, 1.4F), PartPose.offsetAndRotation(0.0F, 20.0F, 0.0F, 0.03F, 0.0F, 0.0F))
                .addOrReplaceChild("cape2", CubeListBuilder.create().texOffs(384, 36).addBox(-16.0F, 0.0F, -0.7F, 32.0F, 18.0F, 1.4F), PartPose.offsetAndRotation(0.0F, 20.0F, 0.0F, 0.02F, 0.0F, 0.0F));

        // right arm: shoulder armour and spikes, forearm, hand
        PartDefinition ra = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(160, 0).addBox(-8.6F, -7.2F, -9.2F, 17.2F, 11.2F, 18.4F)
                        // shoulder guard
                        .texOffs(377, 0).addBox(-10.8F, -2.0F, -9.8F, 11.6F, 7.6F, 19.6F)
                        // three shoulder spikes
                        .texOffs(501, 51).addBox(3.1F, -14.4F, -5.7F, 1.8F, 7.2F, 1.8F)
                        .texOffs(501, 51).addBox(-2.1F, -17.2F, -0.9F, 1.8F, 10.0F, 1.8F)
                        .texOffs(501, 51).addBox(-6.1F, -13.2F, 3.9F, 1.8F, 6.0F, 1.8F)
                        // upper arm
                        .texOffs(174, 52).addBox(-4.4F, 0.0F, -4.4F, 8.8F, 19.6F, 8.8F),
                PartPose.offsetAndRotation(-19.2F, -32.0F, 0.0F, 0.0F, 0.0F, 0.1F));
        // The forearm pivot at y 19.2 is at the lower end of the 19.6-tall upper arm box. Its
        // -0.12 pitch bends the elbow forward at rest.
        PartDefinition rfore = ra.addOrReplaceChild("right_fore",
                CubeListBuilder.create()
                        .texOffs(448, 61).addBox(-4.0F, 0.0F, -4.0F, 8.0F, 17.2F, 8.0F)
                        // bracer
                        .texOffs(408, 56).addBox(-5.0F, 2.0F, -5.0F, 10.0F, 12.8F, 10.0F)
                        // bracer studs on the outside
                        .texOffs(174, 86).addBox(-9.2F, 4.4F, -0.9F, 4.2F, 1.8F, 1.8F)
                        .texOffs(174, 86).addBox(-9.2F, 9.6F, -0.9F, 4.2F, 1.8F, 1.8F),
                PartPose.offsetAndRotation(0.0F, 19.2F, 0.0F, -0.12F, 0.0F, 0.0F));
        // The hand's offset of 17.2 equals the forearm box's length, so the hand pivots at the
        // wrist end.
        PartDefinition rhand = rfore.addOrReplaceChild("right_hand",
                CubeListBuilder.create().texOffs(48, 71).addBox(-4.6F, -0.8F, -4.6F, 9.2F, 6.4F, 9.2F),
                PartPose.offsetAndRotation(0.0F, 17.2F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The fingers sit 5.2 down inside the hand, below its 6.4-tall box's top, and slightly
        // forward.
        rhand.addOrReplaceChild("right_fingers",
                CubeListBuilder.create().texOffs(357, 76).addBox(-4.4F, -0.4F, -4.0F, 8.8F, 4.8F, 7.6F),
                PartPose.offsetAndRotation(0.0F, 5.2F, -0.6F, 0.0F, 0.0F, 0.0F));

        // left arm: mirrored
        PartDefinition la = body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().mirror()
                        .texOffs(160, 0).addBox(-8.6F, -7.2F, -9.2F, 17.2F, 11.2F, 18.4F)
                        .texOffs(377, 0).addBox(-0.8F, -2.0F, -9.8F, 11.6F, 7.6F, 19.6F)
                        .texOffs(501, 51).addBox(-4.9F, -14.4F, -5.7F, 1.8F, 7.2F, 1.8F)
                        .texOffs(501, 51).addBox(0.3F, -17.2F, -0.9F, 1.8F, 10.0F, 1.8F)
                        .texOffs(501, 51).addBox(4.3F, -13.2F, 3.9F, 1.8F, 6.0F, 1.8F)
                        .texOffs(174, 52).addBox(-4.4F, 0.0F, -4.4F, 8.8F, 19.6F, 8.8F).mirror(false),
                PartPose.offsetAndRotation(19.2F, -32.0F, 0.0F, 0.0F, 0.0F, -0.1F));
        // The left forearm mirrors the right. Its studs are moved to x 5.0 so that they sit on the
        // outer side of the left arm.
        PartDefinition lfore = la.addOrReplaceChild("left_fore",
                CubeListBuilder.create().mirror()
                        .texOffs(448, 61).addBox(-4.0F, 0.0F, -4.0F, 8.0F, 17.2F, 8.0F)
                        .texOffs(408, 56).addBox(-5.0F, 2.0F, -5.0F, 10.0F, 12.8F, 10.0F)
                        .texOffs(174, 86).addBox(5.0F, 4.4F, -0.9F, 4.2F, 1.8F, 1.8F)
                        .texOffs(174, 86).addBox(5.0F, 9.6F, -0.9F, 4.2F, 1.8F, 1.8F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 19.2F, 0.0F, -0.12F, 0.0F, 0.0F));
        // The left hand has no harpe or other child besides its fingers.
        PartDefinition lhand = lfore.addOrReplaceChild("left_hand",
                CubeListBuilder.create().mirror()
                        .texOffs(48, 71).addBox(-4.6F, -0.8F, -4.6F, 9.2F, 6.4F, 9.2F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 17.2F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The left fingers use the same box and pose as the right, with mirror() set.
        lhand.addOrReplaceChild("left_fingers",
                CubeListBuilder.create().mirror()
                        .texOffs(357, 76).addBox(-4.4F, -0.4F, -4.0F, 8.8F, 4.8F, 7.6F).mirror(false),
                PartPose.offsetAndRotation(0.0F, 5.2F, -0.6F, 0.0F, 0.0F, 0.0F));

        // harpe, held in the right hand
        PartDefinition harpe = rhand.addOrReplaceChild("harpe",
                CubeListBuilder.create()
                        // haft
                        .texOffs(501, 29).addBox(-1.0F, -8.8F, -1.0F, 2.0F, 19.2F, 2.0F)
                        // pommel
                        .texOffs(425, 28).addBox(-1.7F, 10.0F, -1.7F, 3.4F, 3.4F, 3.4F)
                        // guard
                        .texOffs(241, 73).addBox(-1.5F, -10.8F, -5.4F, 3.0F, 2.2F, 10.8F)
                        .texOffs(222, 43).addBox(-0.8F, -13.2F, 4.0F, 1.6F, 3.2F, 1.6F)
                        .texOffs(48, 61).addBox(-0.8F, -13.2F, -5.6F, 1.6F, 3.2F, 1.6F)
                        // blade
                        .texOffs(343, 67).addBox(-0.56F, -46.8F, -2.7F, 1.12F, 36.2F, 5.4F)
                        .texOffs(136, 77).addBox(-0.8F, -44.0F, 2.1F, 1.6F, 33.2F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 3.6F, -1.2F, 0.0F, 0.0F, 0.0F));
        // spur on the back of the blade
        harpe.addOrReplaceChild("spur",
                CubeListBuilder.create().texOffs(297, 40).addBox(-0.48F, -6.8F, -0.8F, 0.96F, 6.8F, 1.8F),
                PartPose.offsetAndRotation(0.0F, -18.0F, 2.6F, -0.75F, 0.0F, 0.0F));

        // curved hook: each segment hangs from the previous one
        harpe.addOrReplaceChild("hook0",
                CubeListBuilder.create().texOffs(145, 34)
                        .addBox(-0.52F, -10.0F, -2.7F, 1.04F, 10.5F, 5.4F),
                PartPose.offsetAndRotation(0.0F, -46.4F, -0.1F, 0.55F, 0.0F, 0.0F))
                .addOrReplaceChild("hook1",
                        CubeListBuilder.create().texOffs(210, 52)
                                .addBox(-0.48F, -9.2F, -2.3F, 0.96F, 9.7F, 4.6F),
                        PartPose.offsetAndRotation(0.0F, -10.0F, 0.0F, 0.62F, 0.0F, 0.0F))
                .addOrReplaceChild("hook2",
                        CubeListBuilder.create().texOffs(222, 30)
                                .addBox(-0.44F, -8.2F, -1.85F, 0.88F, 8.7F, 3.7F),
                        PartPose.offsetAndRotation(0.0F, -9.2F, 0.0F, 0.72F, 0.0F, 0.0F))
                .addOrReplaceChild("hook3",
                        CubeListBuilder.create().texOffs(297, 29)
                                .addBox(-0.4F, -7.2F, -1.2F, 0.8F, 7.7F, 2.4F),
                        PartPose.offsetAndRotation(0.0F, -8.2F, 0.0F, 0.85F, 0.0F, 0.0F));

        // The texture size must cover every texOffs used above, the largest of which reaches u
        // 501.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /** Scratch buffer for animation mixing. */
    private final float[] tmp = new float[CHANNELS.length];

    /**
     * Turns a clip id into the clip name passed to clips as a method reference. Ids 2 to 13 each
     * have their own clip; 0, 1, negative values and anything above 13 fall back to "idle".
     */
    static String clipOf(int id) {
        return switch (id) {
            case 2 -> "reap";
            case 3 -> "hook";
            case 4 -> "spin";
            case 5 -> "leap";
            case 6 -> "meteors";
            case 7 -> "split";
            case 8 -> "crescent";
            case 9 -> "plunge";
            case 10 -> "execute";
            case 11 -> "rising";
            case 12 -> "temper";
            case 13 -> "bellows";
            default -> "idle";
        };
    }

    /**
     * The steps run in a fixed order. First reset, then sample clips and mix, then add the walk
     * and breathing offsets to the channels. After that, applyBase turns the channels into poses,
     * and last the hand-relative harpe and the cloth are posed.
     */
    @Override
    public void setupAnim(Hefastos e, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The reset is needed because later steps add to the pose (tail2.xRot +=); without it
        // those offsets would build up from one frame to the next.
        this.root.getAllParts().forEach(ModelPart::resetPose);

        // clips, with intro and death, and the partial-tick fade
        float fade = Mth.clamp(ageInTicks - e.tickCount, 0F, 1F);
        // The clip, intro and death timings all come from the entity. The returned effect scales
        // both the mixing and the walk weight below.
        float effect = clips(e, e.clock, fade, ageInTicks, e.introTime(fade), e.deathSeconds(),
                HefastosModel::clipOf, "intro", "death");
        // j is the same array as v, so the writes to v further down change the values that
        // applyBase and holdInWorld read through j.
        float[] j = v;

        // Mixing is skipped entirely when effect is 0 or below; tmp serves as its scratch space.
        if (effect > 0F) BossAnim.mix(e, this.anims, j, this.tmp, fade);

        // walk cycle, faded out while channel 42 is raised
        float speed = (float) Math.hypot(e.getX() - e.xo, e.getZ() - e.zo);
        // Channel 42 is clamped to 0..1 and scales the walk down. At 1 the walk weight becomes 0.
        float face = Mth.clamp(j[42], 0F, 1F);
        // For example, with limbSwingAmount 0.4, effect 1 and j[42] at 0.5: 0.4 * 1.8 = 0.72, and
        // 0.72 * 0.5 = 0.36.
        float walk = effect * Mth.clamp(limbSwingAmount * 1.8F, 0F, 1F) * (1F - face);
        // Very small weights skip the walk call altogether.
        if (walk > 0.001F) {
            // The stride amount is floored at 0.2, so a slowly moving boss still gets a visible
            // cycle once the weight passes the threshold.
            walk(j, walk, limbSwing, Math.max(0.2F, limbSwingAmount), speed, 0.06F, 0.3F);
        }
        // idle breathing
        float idle = Mth.sin(ageInTicks * 0.055F);
        // These four channels are nudged by the same sine, so they rise and fall together with
        // different amplitudes and signs.
        v[6] += 0.012F * idle;
        v[1] += 0.12F * idle;
        v[24] -= 0.01F * idle;
        v[11] -= 0.01F * idle;

        // This call runs after every channel edit above, so the walk and breathing offsets reach
        // the base parts.
        applyBase(j, netHeadYaw, headPitch);

        // the harpe follows the right hand's frame
        holdInWorld(harpe, handFrame(0),
                j[HARPE_RX], j[HARPE_RY], j[HARPE_RZ], j[HARPE_REL]);

        // The walk weight computed above is passed in so that the cape and braids respond to the
        // walk.
        hang(ageInTicks, walk, j, cape, null, braids);
        // 0.5 * tail.xRot * 0.5 is a quarter of tail's pitch. For example, tail.xRot 0.2 adds
        // 0.05. The sine adds up to ±0.03 more with a period of about 79 ticks, and the whole
        // amount goes on top of tail2's reset pitch of 0.04.
        tail2.xRot += 0.5F * tail.xRot * 0.5F + 0.03F * Mth.sin(ageInTicks * 0.08F + 1.0F);
    }
}
