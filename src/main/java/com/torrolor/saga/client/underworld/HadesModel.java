/*
 * Builds and animates the client model for the Hades boss, a titan body with a hinged jaw, a
 * bearded chin with two braids, a two-part mane and a hip chain. createBodyLayer defines the part
 * tree on a 512 by 512 texture. The constructor looks up the extra parts in the baked tree by the
 * names that method gives them, so a name changed on one side must change on the other. Each frame
 * setupAnim resets every pose and fills the channel array v from clips, walk, breathing and
 * talking. applyBase then applies it, and the jaw, mane, chain and braids are rotated on top.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.entity.boss.BossAnim;
import com.torrolor.saga.underworld.lords.Hades;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Hades model: titan body with a hinged jaw, bearded chin with two braids, a two-part mane
 * on the head and a chain hanging from the hips. Adds the jaw and mane channels to the base set.
 */
public class HadesModel extends TitanModel<Hades> {

    /**
     * Layer key for this model's mesh, built from the id "hades" and the layer name "main".
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("hades"), "main");

    /**
     * JAW_RX and MANE_RX below assume the two extra names land right after the BASE names, in this
     * order. Swapping the arguments would swap the jaw and mane slots.
     */
    public static final String[] CHANNELS = channels("jaw.rx", "mane.rx");
    /**
     * With a base set of N names, the jaw channel is index N and the mane channel is index N + 1.
     */
    private static final int JAW_RX  = BASE.length;
    private static final int MANE_RX = BASE.length + 1;

    /**
     * Looked up once in the constructor and only rotated afterwards, in setupAnim.
     */
    private final ModelPart jaw, mane, mane2, chain;
    /**
     * Scratch buffer with one slot per channel, handed to BossAnim.mix on each frame the mix runs
     * and reused from frame to frame.
     */
    private final float[] tmp = new float[CHANNELS.length];
    /**
     * Upper braid segments sit at indexes 0 and 1 (right, left) and the tips at 2 and 3 (right,
     * left). hang receives the array in that order.
     */
    private final ModelPart[] braids = new ModelPart[4];

    /**
     * The root must come from a mesh with the names used in createBodyLayer, since every lookup
     * goes by child name.
     */
    public HadesModel(ModelPart root) {
        super(root, "hades", CHANNELS);
        jaw   = head.getChild("jaw");
        mane  = head.getChild("mane");
        // mane2 is a child of mane, so its rotation is applied on top of mane's.
        mane2 = mane.getChild("mane2");
        // The chain hangs from the hips rather than the body, so it inherits hip rotation, which
        // setupAnim partly cancels.
        chain = hips.getChild("chain");
        // The suffix order fixes the braid order: right first, then left.
        String[] s = {"R", "L"};
        // Braid tips are nested children: braidR -> braidbR
        for (int i = 0; i < 2; i++) {
            // For i = 0 this takes beard.braidR into slot 0 and its child braidbR into slot 2. For
            // i = 1 it takes braidL into slot 1 and braidbL into slot 3.
            braids[i]     = beard.getChild("braid" + s[i]);
            braids[2 + i] = braids[i].getChild("braidb" + s[i]);
        }
    }

    /**
     * The beard is built under the jaw, not directly under the head, so it drops with the jaw when
     * the mouth opens. This override points the base lookup at that nested path.
     */
    @Override protected ModelPart findBeard() { return head.getChild("jaw").getChild("beard"); }

    /**
     * Each offset is relative to the parent part's pivot, and boxes extending in +y hang downward.
     * Every mirror() call is closed with mirror(false) so the next box on the same builder is not
     * mirrored too.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        // ---- legs ----
        r.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(414, 0).addBox(-6.2F, -2.8F, -6.4F, 12.4F, 25.2F, 12.8F),
                PartPose.offsetAndRotation(-9.2F, -24.0F, 0.6F, -.12F, 0, 0))
            .addOrReplaceChild("right_shin", CubeListBuilder.create()
                            .texOffs(465, 29).addBox(-5.0F, -0.8F, -4.8F, 10.0F, 21.6F, 10.0F)
                            .texOffs(304, 70).addBox(-5.6F, 2.0F, -5.8F, 11.2F, 14.4F, 6.0F)
                            .texOffs(339, 70).addBox(-4.8F, -3.2F, -6.8F, 9.6F, 6.0F, 4.0F),
                    PartPose.offsetAndRotation(0, 22.0F, 0, .24F, 0, 0))
                .addOrReplaceChild("right_foot", CubeListBuilder.create()
                                .texOffs(322, 49).addBox(-5.2F, -0.8F, -8.8F, 10.4F, 6.1F, 14.4F)
                                .texOffs(273, 81).addBox(-4.8F, 1.8F, -12.0F, 9.6F, 3.5F, 3.6F),
                        PartPose.offsetAndRotation(0, 21.0F, 0, -.12F, 0, 0));

        // Same boxes and texture offsets as the right leg, mirrored, with only the x offset
        // negated: 9.2 instead of -9.2.
        r.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(414, 0).mirror().addBox(-6.2F, -2.8F, -6.4F, 12.4F, 25.2F, 12.8F).mirror(false),
                PartPose.offsetAndRotation(9.2F, -24.0F, 0.6F, -.12F, 0, 0))
            .addOrReplaceChild("left_shin", CubeListBuilder.create()
                            .texOffs(465, 29).mirror().addBox(-5.0F, -0.8F, -4.8F, 10.0F, 21.6F, 10.0F).mirror(false)
                            .texOffs(304, 70).mirror().addBox(-5.6F, 2.0F, -5.8F, 11.2F, 14.4F, 6.0F).mirror(false)
                            .texOffs(339, 70).mirror().addBox(-4.8F, -3.2F, -6.8F, 9.6F, 6.0F, 4.0F).mirror(false),
                    PartPose.offsetAndRotation(0, 22.0F, 0, .24F, 0, 0))
                .addOrReplaceChild("left_foot", CubeListBuilder.create()
                                .texOffs(322, 49).mirror().addBox(-5.2F, -0.8F, -8.8F, 10.4F, 6.1F, 14.4F).mirror(false)
                                .texOffs(273, 81).mirror().addBox(-4.8F, 1.8F, -12.0F, 9.6F, 3.5F, 3.6F).mirror(false),
                        PartPose.offsetAndRotation(0, 21.0F, 0, -.12F, 0, 0));

        // ---- hips (flaps, sides, tail and chain) ----
        PartDefinition hips = r.addOrReplaceChild("hips", CubeListBuilder.create()
                        .texOffs(185, 0).addBox(-12.0F, -6.8F, -7.2F, 24.0F, 11.2F, 14.8F)
                        .texOffs(263, 0).addBox(-13.2F, -9.6F, -8.4F, 26.4F, 5.6F, 16.8F)
                        .texOffs(86, 43).addBox(-3.8F, -10.8F, -9.8F, 7.6F, 7.6F, 2.4F),
                PartPose.offsetAndRotation(0, -26.0F, 0.6F, 0, 0, 0));
        // Flaps, sides and tail start at y 0 of their own pivot, 4.8 above the hip pivot, and run
        // 21 to 23 units down.
        hips.addOrReplaceChild("flapR", CubeListBuilder.create()
                        .texOffs(131, 56).addBox(-5.8F, 0.0F, -0.9F, 11.6F, 23.0F, 1.8F),
                PartPose.offsetAndRotation(-6.0F, -4.8F, -7.8F, -.06F, 0, 0));
        // The roll of -0.1 here and +0.1 on sideL tilts each side panel outward from the hips.
        hips.addOrReplaceChild("sideR", CubeListBuilder.create()
                        .texOffs(158, 51).addBox(-0.9F, 0.0F, -6.6F, 1.8F, 21.0F, 13.2F),
                PartPose.offsetAndRotation(-12.2F, -4.8F, 0.4F, 0, 0, -.1F));
        hips.addOrReplaceChild("flapL", CubeListBuilder.create()
                        .texOffs(131, 56).mirror().addBox(-5.8F, 0.0F, -0.9F, 11.6F, 23.0F, 1.8F).mirror(false),
                PartPose.offsetAndRotation(6.0F, -4.8F, -7.8F, -.06F, 0, 0));
        hips.addOrReplaceChild("sideL", CubeListBuilder.create()
                        .texOffs(158, 51).mirror().addBox(-0.9F, 0.0F, -6.6F, 1.8F, 21.0F, 13.2F).mirror(false),
                PartPose.offsetAndRotation(12.2F, -4.8F, 0.4F, 0, 0, .1F));
        // Placed at z 7.8 behind the hips, the mirror of the front flaps at z -7.8, with the
        // opposite 0.06 pitch.
        hips.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(108, 31).addBox(-11.6F, 0.0F, -0.9F, 23.2F, 23.0F, 1.8F),
                PartPose.offsetAndRotation(0, -4.8F, 7.8F, .06F, 0, 0));
        // Sits in front of the hip armour at z -9.0. It gets no rest rotation because setupAnim
        // sets its pitch and roll each frame.
        hips.addOrReplaceChild("chain", CubeListBuilder.create()
                        .texOffs(416, 78).addBox(-11.0F, 0.0F, -0.6F, 22.0F, 6.0F, 1.2F),
                PartPose.offsetAndRotation(0, -6.8F, -9.0F, 0, 0, 0));

        // ---- body, neck and head ----
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(108, 0).addBox(-11.6F, -14.0F, -7.6F, 23.2F, 15.2F, 15.2F)
                        .texOffs(0, 0).addBox(-17.2F, -36.8F, -9.6F, 34.4F, 23.6F, 19.2F)
                        .texOffs(188, 51).addBox(-15.2F, -35.2F, -11.2F, 30.4F, 12.8F, 2.0F)
                        .texOffs(322, 31).addBox(-10.8F, -41.2F, -4.8F, 21.6F, 5.2F, 12.8F)
                        .texOffs(339, 81).addBox(-12.0F, -38.8F, -8.0F, 24.0F, 2.8F, 2.8F),
                PartPose.offsetAndRotation(0, -32.0F, 0.6F, 0, 0, 0));
        // Neck and head are nested under body, so the head's world pitch is the sum of all three,
        // which setupAnim reads as look.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(86, 56).addBox(-5.6F, -6.0F, -5.6F, 11.2F, 7.2F, 11.2F),
                PartPose.offsetAndRotation(0, -39.2F, -1.6F, 0, 0, 0));
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(263, 23).addBox(-7.2F, -15.6F, -7.6F, 14.4F, 14.4F, 14.8F)
                        .texOffs(188, 84).addBox(-7.8F, -16.0F, -9.2F, 15.6F, 3.4F, 2.4F)
                        .texOffs(224, 85).addBox(-7.6F, -7.8F, -8.6F, 15.2F, 3.2F, 1.6F)
                        .texOffs(229, 71).addBox(-5.6F, -18.8F, -5.2F, 11.2F, 3.2F, 10.4F),
                PartPose.offsetAndRotation(0, -5.2F, -0.8F, 0, 0, 0));
        // 5 small crown spikes as separate cubes, leaned back
        head.addOrReplaceChild("cspike0", CubeListBuilder.create().texOffs(505, 29)
                .addBox(-0.8F, -6.4F, -0.8F, 1.6F, 6.4F, 1.6F),
                PartPose.offsetAndRotation(-3.1054F, -18.4F, -2.7292F, -0.15F, 0.0F, 0.384F));
        // The spikes stand at x 0, ±1.6357 and ±3.1054 and roll 0.192 per step away from the
        // centre, with the sign following the side.
        head.addOrReplaceChild("cspike1", CubeListBuilder.create().texOffs(505, 29)
                .addBox(-0.8F, -6.4F, -0.8F, 1.6F, 6.4F, 1.6F),
                PartPose.offsetAndRotation(-1.6357F, -18.4F, -3.3766F, -0.15F, 0.0F, 0.192F));
        // The centre spike is 8.8 tall against 6.4 for the others, and it has no roll.
        head.addOrReplaceChild("cspike2", CubeListBuilder.create().texOffs(505, 29)
                .addBox(-0.8F, -8.8F, -0.8F, 1.6F, 8.8F, 1.6F),
                PartPose.offsetAndRotation(0.0F, -18.4F, -3.6F, -0.15F, 0.0F, 0.0F));
        head.addOrReplaceChild("cspike3", CubeListBuilder.create().texOffs(505, 29)
                .addBox(-0.8F, -6.4F, -0.8F, 1.6F, 6.4F, 1.6F),
                PartPose.offsetAndRotation(1.6357F, -18.4F, -3.3766F, -0.15F, 0.0F, -0.192F));
        head.addOrReplaceChild("cspike4", CubeListBuilder.create().texOffs(505, 29)
                .addBox(-0.8F, -6.4F, -0.8F, 1.6F, 6.4F, 1.6F),
                PartPose.offsetAndRotation(3.1054F, -18.4F, -2.7292F, -0.15F, 0.0F, -0.384F));
        // The jaw pivots 2.8 above the head pivot. setupAnim only ever adds non-negative rotation
        // here, so the jaw opens one way only.
        PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create()
                        .texOffs(253, 53).addBox(-6.4F, -1.2F, -6.8F, 12.8F, 4.8F, 12.4F),
                PartPose.offsetAndRotation(0, -2.8F, -1.2F, 0, 0, 0));

        // Each horn segment starts slightly before the end of the previous one: 11.6 into a 12.0
        // box, 10.8 into 11.2 and 10.0 into 10.4. The joints overlap by 0.4. The rolls 0.45, 0.75
        // and 0.8 accumulate down the chain, curling the horn.
        head.addOrReplaceChild("right_horn", CubeListBuilder.create()
                        .texOffs(78, 75).addBox(-12.0F, -3.4F, -3.4F, 12.0F, 6.8F, 6.8F),
                PartPose.offsetAndRotation(-6.8F, -12.4F, -0.8F, 0, .25F, -.1F))
                .addOrReplaceChild("right_horn2", CubeListBuilder.create()
                                .texOffs(463, 78).addBox(-11.2F, -2.7F, -2.7F, 11.2F, 5.4F, 5.4F),
                        PartPose.offsetAndRotation(-11.6F, 0, 0, 0, .2F, .45F))
                .addOrReplaceChild("right_horn3", CubeListBuilder.create()
                                .texOffs(116, 81).addBox(-10.4F, -2.0F, -2.0F, 10.4F, 4.0F, 4.0F),
                        PartPose.offsetAndRotation(-10.8F, 0, 0, 0, .15F, .75F))
                .addOrReplaceChild("right_horn4", CubeListBuilder.create()
                                .texOffs(391, 31).addBox(-8.8F, -1.1F, -1.1F, 8.8F, 2.2F, 2.2F),
                        PartPose.offsetAndRotation(-10.0F, 0, 0, 0, -.1F, .8F));

        // The right horn's boxes run from -length to 0, while these run from 0 to +length. The
        // left horn is therefore mirrored by flipping the box origin and negating the offsets and
        // angles.
        head.addOrReplaceChild("left_horn", CubeListBuilder.create()
                        .texOffs(78, 75).mirror().addBox(0.0F, -3.4F, -3.4F, 12.0F, 6.8F, 6.8F).mirror(false),
                PartPose.offsetAndRotation(6.8F, -12.4F, -0.8F, 0, -.25F, .1F))
                .addOrReplaceChild("left_horn2", CubeListBuilder.create()
                                .texOffs(463, 78).mirror().addBox(0.0F, -2.7F, -2.7F, 11.2F, 5.4F, 5.4F).mirror(false),
                        PartPose.offsetAndRotation(11.6F, 0, 0, 0, -.2F, -.45F))
                .addOrReplaceChild("left_horn3", CubeListBuilder.create()
                                .texOffs(116, 81).mirror().addBox(0.0F, -2.0F, -2.0F, 10.4F, 4.0F, 4.0F).mirror(false),
                        PartPose.offsetAndRotation(10.8F, 0, 0, 0, -.15F, -.75F))
                .addOrReplaceChild("left_horn4", CubeListBuilder.create()
                                .texOffs(391, 31).mirror().addBox(0.0F, -1.1F, -1.1F, 8.8F, 2.2F, 2.2F).mirror(false),
                        PartPose.offsetAndRotation(10.0F, 0, 0, 0, .1F, -.8F));

        // Hangs from the back of the head, at z 7.4 and 14 units up, and spans 18 units down.
        PartDefinition mane = head.addOrReplaceChild("mane", CubeListBuilder.create()
                        .texOffs(40, 66).addBox(-8.4F, 0.0F, -1.0F, 16.8F, 18.0F, 2.0F),
                PartPose.offsetAndRotation(0, -14.0F, 7.4F, .12F, 0, 0));
        // The offset of 18 equals the first panel's height, so mane2 hinges at mane's lower edge.
        mane.addOrReplaceChild("mane2", CubeListBuilder.create()
                        .texOffs(188, 66).addBox(-9.2F, 0.0F, -1.0F, 18.4F, 16.0F, 2.0F),
                PartPose.offsetAndRotation(0, 18.0F, 0, .05F, 0, 0));

        // Child of the jaw, sitting 5.2 forward of the jaw pivot with a slight forward pitch.
        PartDefinition beard = jaw.addOrReplaceChild("beard", CubeListBuilder.create()
                        .texOffs(40, 43).addBox(-7.8F, -0.8F, -3.4F, 15.6F, 15.2F, 7.2F)
                        .texOffs(439, 61).addBox(-9.0F, -6.0F, -1.0F, 18.0F, 10.0F, 6.4F),
                PartPose.offsetAndRotation(0, 2.8F, -5.2F, .1F, 0, 0));
        // Braids start at y 14, near the lower edge of the main beard box, which spans -0.8 to
        // 14.4. Each tip hinges at y 13, just inside the upper segment's 13.2 height.
        beard.addOrReplaceChild("braidR", CubeListBuilder.create()
                        .texOffs(158, 31).addBox(-2.9F, 0.0F, -2.9F, 5.8F, 13.2F, 5.8F)
                        .texOffs(273, 71).addBox(-3.5F, 9.6F, -3.5F, 7.0F, 2.8F, 7.0F),
                PartPose.offsetAndRotation(-3.6F, 14.0F, .2F, .04F, 0, .08F))
                .addOrReplaceChild("braidbR", CubeListBuilder.create()
                                .texOffs(243, 26).addBox(-2.3F, 0.0F, -2.3F, 4.6F, 12.0F, 4.6F)
                                .texOffs(439, 38).addBox(-2.9F, 8.4F, -2.9F, 5.8F, 2.4F, 5.8F)
                                .texOffs(372, 49).addBox(-1.6F, 12.0F, -1.6F, 3.2F, 5.2F, 3.2F),
                        PartPose.offsetAndRotation(0, 13.0F, 0, .04F, 0, 0));
        // These boxes are centred on x, so the left braid needs no mirror flag. Only the x offset
        // and the roll change sign.
        beard.addOrReplaceChild("braidL", CubeListBuilder.create()
                        .texOffs(158, 31).addBox(-2.9F, 0.0F, -2.9F, 5.8F, 13.2F, 5.8F)
                        .texOffs(273, 71).addBox(-3.5F, 9.6F, -3.5F, 7.0F, 2.8F, 7.0F),
                PartPose.offsetAndRotation(3.6F, 14.0F, .2F, .04F, 0, -.08F))
                .addOrReplaceChild("braidbL", CubeListBuilder.create()
                                .texOffs(243, 26).addBox(-2.3F, 0.0F, -2.3F, 4.6F, 12.0F, 4.6F)
                                .texOffs(439, 38).addBox(-2.9F, 8.4F, -2.9F, 5.8F, 2.4F, 5.8F)
                                .texOffs(372, 49).addBox(-1.6F, 12.0F, -1.6F, 3.2F, 5.2F, 3.2F),
                        PartPose.offsetAndRotation(0, 13.0F, 0, .04F, 0, 0));

        // ---- arms (arm -> fore -> hand -> fingers) ----
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(350, 0).addBox(-8.0F, -6.8F, -8.0F, 16.0F, 14.8F, 16.0F)
                        .texOffs(185, 26).addBox(-9.2F, -8.4F, -8.8F, 11.2F, 7.2F, 17.6F)
                        .texOffs(243, 43).addBox(-3.0F, -14.4F, -5.8F, 2.0F, 6.0F, 2.0F)
                        .texOffs(243, 43).addBox(-5.8F, -17.2F, -0.6F, 2.0F, 8.8F, 2.0F)
                        .texOffs(243, 43).addBox(-3.4F, -13.6F, 4.2F, 2.0F, 5.2F, 2.0F)
                        .texOffs(465, 0).addBox(-5.6F, 6.0F, -5.6F, 11.2F, 17.2F, 11.2F),
                PartPose.offsetAndRotation(-21.2F, -33.2F, 0, 0, 0, .12F))
            .addOrReplaceChild("right_fore", CubeListBuilder.create()
                            .texOffs(0, 43).addBox(-5.0F, 0.0F, -5.0F, 10.0F, 17.6F, 10.0F)
                            .texOffs(391, 38).addBox(-5.9F, 2.0F, -5.9F, 11.8F, 12.8F, 11.8F)
                            .texOffs(304, 53).addBox(-10.8F, 4.0F, -1.0F, 5.0F, 2.0F, 2.0F)
                            .texOffs(304, 53).addBox(-10.8F, 9.2F, -1.0F, 5.0F, 2.0F, 2.0F),
                    PartPose.offsetAndRotation(0, 22.0F, 0, -.12F, 0, 0))
                .addOrReplaceChild("right_hand", CubeListBuilder.create()
                                .texOffs(372, 63).addBox(-5.6F, -0.8F, -5.2F, 11.2F, 7.2F, 10.8F)
                                .texOffs(439, 47).addBox(-7.0F, 0.8F, -4.0F, 2.4F, 5.2F, 4.8F),
                        PartPose.offsetAndRotation(0, 17.2F, 0, 0, 0, 0))
                .addOrReplaceChild("right_fingers", CubeListBuilder.create()
                                .texOffs(0, 71).addBox(-5.4F, -0.8F, -4.6F, 10.8F, 6.0F, 9.2F)
                                .texOffs(322, 23).addBox(-5.8F, -0.4F, -5.8F, 11.6F, 5.2F, 2.0F)
                                .texOffs(251, 43).addBox(-4.8F, 1.2F, -8.6F, 1.6F, 1.6F, 3.2F)
                                .texOffs(251, 43).addBox(-1.2F, 1.2F, -8.6F, 1.6F, 1.6F, 3.2F)
                                .texOffs(251, 43).addBox(2.4F, 1.2F, -8.6F, 1.6F, 1.6F, 3.2F),
                        PartPose.offsetAndRotation(0, 5.6F, -1.2F, 0, 0, 0));

        // Boxes that are not centred on x have their ranges flipped by hand as well as mirrored.
        // For example, the pauldron at -9.2 to 2.0 on the right becomes -2.0 to 9.2 here, and the
        // finger tips move from -4.8, -1.2 and 2.4 to 3.2, -0.4 and -4.0.
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(350, 0).mirror().addBox(-8.0F, -6.8F, -8.0F, 16.0F, 14.8F, 16.0F).mirror(false)
                        .texOffs(185, 26).mirror().addBox(-2.0F, -8.4F, -8.8F, 11.2F, 7.2F, 17.6F).mirror(false)
                        .texOffs(243, 43).mirror().addBox(1.0F, -14.4F, -5.8F, 2.0F, 6.0F, 2.0F).mirror(false)
                        .texOffs(243, 43).mirror().addBox(3.8F, -17.2F, -0.6F, 2.0F, 8.8F, 2.0F).mirror(false)
                        .texOffs(243, 43).mirror().addBox(1.4F, -13.6F, 4.2F, 2.0F, 5.2F, 2.0F).mirror(false)
                        .texOffs(465, 0).mirror().addBox(-5.6F, 6.0F, -5.6F, 11.2F, 17.2F, 11.2F).mirror(false),
                PartPose.offsetAndRotation(21.2F, -33.2F, 0, 0, 0, -.12F))
            .addOrReplaceChild("left_fore", CubeListBuilder.create()
                            .texOffs(0, 43).mirror().addBox(-5.0F, 0.0F, -5.0F, 10.0F, 17.6F, 10.0F).mirror(false)
                            .texOffs(391, 38).mirror().addBox(-5.9F, 2.0F, -5.9F, 11.8F, 12.8F, 11.8F).mirror(false)
                            .texOffs(304, 53).mirror().addBox(5.8F, 4.0F, -1.0F, 5.0F, 2.0F, 2.0F).mirror(false)
                            .texOffs(304, 53).mirror().addBox(5.8F, 9.2F, -1.0F, 5.0F, 2.0F, 2.0F).mirror(false),
                    PartPose.offsetAndRotation(0, 22.0F, 0, -.12F, 0, 0))
                .addOrReplaceChild("left_hand", CubeListBuilder.create()
                                .texOffs(372, 63).mirror().addBox(-5.6F, -0.8F, -5.2F, 11.2F, 7.2F, 10.8F).mirror(false)
                                .texOffs(439, 47).mirror().addBox(4.6F, 0.8F, -4.0F, 2.4F, 5.2F, 4.8F).mirror(false),
                        PartPose.offsetAndRotation(0, 17.2F, 0, 0, 0, 0))
                .addOrReplaceChild("left_fingers", CubeListBuilder.create()
                                .texOffs(0, 71).mirror().addBox(-5.4F, -0.8F, -4.6F, 10.8F, 6.0F, 9.2F).mirror(false)
                                .texOffs(322, 23).mirror().addBox(-5.8F, -0.4F, -5.8F, 11.6F, 5.2F, 2.0F).mirror(false)
                                .texOffs(251, 43).mirror().addBox(3.2F, 1.2F, -8.6F, 1.6F, 1.6F, 3.2F).mirror(false)
                                .texOffs(251, 43).mirror().addBox(-0.4F, 1.2F, -8.6F, 1.6F, 1.6F, 3.2F).mirror(false)
                                .texOffs(251, 43).mirror().addBox(-4.0F, 1.2F, -8.6F, 1.6F, 1.6F, 3.2F).mirror(false),
                        PartPose.offsetAndRotation(0, 5.6F, -1.2F, 0, 0, 0));

        // Every texOffs above must fit inside this 512 by 512 texture size.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * Maps a pose number to a clip name for clips. 2, 17 and any unlisted number give "stance",
     * and 15 and 16 both give "unbind". For example, clipOf(2) returns "stance" and clipOf(16)
     * returns "unbind".
     */
    static String clipOf(int p) {
        return switch (p) {
            case 0  -> "sit";
            case 1  -> "rise";
            case 3  -> "combo";
            case 4  -> "hammer";
            case 5  -> "split";
            case 6  -> "volcano";
            case 7  -> "meteors";
            case 8  -> "charge";
            case 9  -> "stun";
            case 10 -> "grab";
            case 11 -> "gaze";
            case 12 -> "summon";
            case 13 -> "yield";
            case 14 -> "cataclysm";
            case 15 -> "unbind";
            case 16 -> "unbind";
            case 17 -> "stance";
            default -> "stance";
        };
    }

    /**
     * Every part rotation below is added with +=, on top of the pose reset at the start and the
     * values applyBase writes.
     */
    @Override
    public void setupAnim(Hades e, float lA, float lS, float age, float headYaw, float headPitch) {
        // Without this reset, the additive rotations below would pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Fraction of the current tick, clamped to 0..1. For example, age 105.4 with tickCount 105
        // gives 0.4.
        float pt = Mth.clamp(age - e.tickCount, 0f, 1f);
        // The result gates the mix below and scales the walk weight, so at 0 neither the mix nor
        // walking runs.
        float I = clips(e, e.clock, pt, age, -1, -1, HadesModel::clipOf, null, null);
        float[] v = this.v;
        // BossAnim.mix writes into v in place, using tmp as scratch.
        if (I > 0f) BossAnim.mix(e, anims, v, tmp, pt);

        // Pose 0 is the one clipOf maps to "sit".
        boolean seated = e.pose() == 0;
        // No walk cycle while seated; channel 42 damps it further.
        float walk = seated ? 0f : I * Mth.clamp(lS * 1.8f, 0f, 1f) * (1f - Mth.clamp(v[42], 0f, 1f));
        if (walk > .001f) {
            walk(v, walk, lA, Math.max(0.2f, lS), (float) Math.hypot(e.getX() - e.xo, e.getZ() - e.zo),
                    .3f, .3f);
        }

        // idle breathing and a slight jaw movement
        float breath = Mth.sin(age * .05f);
        // Breathing is sin(age × 0.05), a cycle of about 126 ticks, added to base channels 6 and
        // 1.
        v[6] += .014f * breath;
        v[1] += .14f * breath;
        // This ranges from 0 to 0.02 and is never negative, so the jaw idles slightly open.
        v[JAW_RX] += .02f * (.5f + .5f * Mth.sin(age * .07f));

        // Speaking adds fixed offsets to several base channels, scaled by the talk weight, and
        // only when that weight is positive.
        float talk = e.speaking(pt);
        if (talk > 0f) {
            v[14] += -.7f * talk;
            v[15] += .3f * talk;
            v[17] += -.4f * talk;
            v[21] -= .8f * talk;
            // The factor 0.6 + 0.4 × sin swings between 0.2 and 1.0, so the jaw term stays between
            // 0.05 and 0.25 times talk and never closes the mouth.
            v[JAW_RX] += .25f * talk * (.6f + .4f * Mth.sin(age * .9f));
            v[11] -= .08f * talk;
        }

        // applyBase has to run before the lines below, which read the head, neck, body and hips
        // rotations it leaves and add to them.
        applyBase(v, headYaw, headPitch);
        // Clamped at zero so a negative channel value cannot swing the jaw up through the head.
        jaw.xRot += Math.max(0f, v[JAW_RX]);
        float look = head.xRot + neck.xRot + body.xRot;           // mane follows the pitch
        // The mane counters the head pitch. For example, look 0.35 gives -0.7 × 0.30 = -0.21, and
        // look -1 is floored at -0.5, giving +0.35. A slow sway and a walk-scaled lift are added
        // on top.
        mane.xRot += v[MANE_RX] - .7f * Math.max(-.5f, look - .05f) + .03f * Mth.sin(age * .06f) + .15f * walk;
        // The lower panel counters a further 0.3 of the pitch, with its sway phase-shifted by 1
        // radian from the upper panel's.
        mane2.xRot += -.3f * look + .03f * Mth.sin(age * .07f + 1f);
        // Cancels 60% of the hip pitch. For example, hips at 0.2 leaves the chain net 0.08 rather
        // than 0.2.
        chain.xRot += -.6f * hips.xRot;
        chain.zRot += .04f * Mth.sin(age * .06f) + .08f * walk * Mth.sin(lA * .11f); // sideways sway
        // Braids are passed in the order upper right, upper left, tip right, tip left, as filled
        // in the constructor.
        hang(age, walk, v, null, null, braids);
    }
}
