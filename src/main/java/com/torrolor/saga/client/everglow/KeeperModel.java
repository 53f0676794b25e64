/*
 * Builds the Keeper's part tree and poses it each frame from a float array with one slot per named
 * channel. The constructor finds parts by the names that createBodyLayer defines, so the two must
 * stay in step. setupAnim resets every part, then fills the channel array from one source: a
 * preview clip, the death crossfade, the intro clip, or the action-driven clips mixed through
 * BossAnim. Breathing, walking, head look and tremble are then laid on top, and the channels are
 * added into the part rotations. The root dip is applied last, with a knee bend so the feet keep
 * their height.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.boss.BossAnim;
import com.torrolor.saga.everglow.Keeper;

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
 * Model of the Keeper boss, driven by authored animation clips plus a
 * procedural gait, breathing and head look.
 */
public class KeeperModel extends HierarchicalModel<Keeper> {

    /**
     * The renderer bakes this key into the part tree that the constructor receives.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("keeper"), "main");

    private final ModelPart root, body, head, halo;
    private final ModelPart rightArm, rightFore, rightBlade;
    private final ModelPart leftArm, leftFore, leftBlade;
    private final ModelPart rightLeg, rightShin, leftLeg, leftShin;

    /**
     * Not final because setupAnim replaces it with the result of anims.fresh() every frame. It is
     * loaded with CHANNELS, so clip data is addressed in the same slot order as the index
     * constants.
     */
    private AnimSet anims = AnimSet.load("keeper", CHANNELS);
    /**
     * Both buffers belong to this model and are reused every frame, so no array is allocated per
     * frame. values is cleared at the start of setupAnim, and scratch is handed to BossAnim.mix.
     * Their length is tied to CHANNELS.
     */
    private final float[] values = new float[CHANNELS.length];
    private final float[] scratch = new float[CHANNELS.length];

    /** The clip channels, indexed by the constants below. */
    public static final String[] CHANNELS = {
            "root.y", "root.z",
            "body.rx", "body.ry", "body.rz",
            "head.rx", "head.ry",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "bladeR.rx",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "bladeL.rx",
            "legR.rx", "shinR.rx", "legL.rx", "shinL.rx",
            "tremble", "nobend", "nowalk", "nolook"};

    /**
     * Each index must match the position of its name in CHANNELS. The arm bases cover five
     * consecutive slots each: arm rx, ry, rz, then fore rx and blade rx. That is slots 7 to 11 on
     * the right and 12 to 16 on the left. Reordering CHANNELS means updating these constants.
     */
    private static final int ROOT_Y = 0, ROOT_Z = 1,
            BODY_RX = 2, BODY_RY = 3, BODY_RZ = 4,
            HEAD_RX = 5, HEAD_RY = 6,
            ARM_R = 7, ARM_L = 12,
            LEG_R = 17, SHIN_R = 18, LEG_L = 19, SHIN_L = 20,
            TREMBLE = 21, NOBEND = 22, NOWALK = 23, NOLOOK = 24;

    /**
     * The head, arms, forearms and blades hang under body, so body rotations carry them along. The
     * legs hang directly under root, so the legs do not follow body motion, but they do move when
     * the root dips.
     */
    public KeeperModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.halo = head.getChild("halo");
        this.rightArm = body.getChild("right_arm");
        this.rightFore = rightArm.getChild("right_fore");
        this.rightBlade = rightFore.getChild("right_blade");
        this.leftArm = body.getChild("left_arm");
        this.leftFore = leftArm.getChild("left_fore");
        this.leftBlade = leftFore.getChild("left_blade");
        this.rightLeg = root.getChild("right_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftLeg = root.getChild("left_leg");
        this.leftShin = leftLeg.getChild("left_shin");
    }

    /**
     * The legs pivot at y = -10 with the shin offset 14 below, and the foot box ends 20 below the
     * shin pivot. The sole therefore sits at -10 + 14 + 20 = 24. The hip-to-sole length of 14 + 20
     * = 34 is the constant that bend divides by.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition rightLeg = root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(200, 0)
                        .addBox(-4, 0, -4, 8, 14, 8),
                PartPose.offset(-6.5f, -10f, 0));
        PartDefinition rightShin = rightLeg.addOrReplaceChild("right_shin",
                CubeListBuilder.create().texOffs(150, 15)
                        .addBox(-3.5f, 0, -3.5f, 7, 16, 7)
                        .texOffs(70, 20).addBox(-4, 16, -6, 8, 4, 10),
                PartPose.offset(0, 14, 0));
        rightShin.addOrReplaceChild("right_kneespike",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(0, 1, -3.5f, 0.6f, 0, 0));

        // This mirrors the right leg: the same boxes and UV offsets, with mirror() flipping the
        // texture. The pivot sits at +6.5 instead of -6.5.
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(200, 0).mirror()
                        .addBox(-4, 0, -4, 8, 14, 8).mirror(false),
                PartPose.offset(6.5f, -10f, 0));
        PartDefinition leftShin = leftLeg.addOrReplaceChild("left_shin",
                CubeListBuilder.create().texOffs(150, 15).mirror()
                        .addBox(-3.5f, 0, -3.5f, 7, 16, 7).mirror(false)
                        .texOffs(70, 20).mirror()
                        .addBox(-4, 16, -6, 8, 4, 10).mirror(false),
                PartPose.offset(0, 14, 0));
        leftShin.addOrReplaceChild("left_kneespike",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(0, 1, -3.5f, 0.6f, 0, 0));

        // torso, with tassets front and back and spikes on the back
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(150, 0).addBox(-8, -6, -4.5f, 16, 6, 9)
                        .texOffs(0, 0).addBox(-11, -22, -6.5f, 22, 16, 13)
                        .texOffs(26, 29).addBox(-3.5f, -20, -7.7f, 7, 10, 1.4f),
                PartPose.offset(0, -10f, 0));
        // Both tassets hang from the body's lower edge at z = ±4.5 and tilt 0.08 rad away from the
        // body, so they clear the legs.
        body.addOrReplaceChild("tasset",
                CubeListBuilder.create().texOffs(0, 29)
                        .addBox(-6, 0, -0.5f, 12, 10, 1),
                PartPose.offsetAndRotation(0, 0, -4.5f, -0.08f, 0, 0));
        body.addOrReplaceChild("tasset_back",
                CubeListBuilder.create().texOffs(0, 29)
                        .addBox(-6, 0, -0.5f, 12, 10, 1),
                PartPose.offsetAndRotation(0, 0, 4.5f, 0.08f, 0, 0));
        body.addOrReplaceChild("back0",
                CubeListBuilder.create().texOffs(206, 22).addBox(-2, -14, -2, 4, 14, 4),
                PartPose.offsetAndRotation(0, -20f, 6.5f, -0.55f, 0, 0));
        body.addOrReplaceChild("back1",
                CubeListBuilder.create().texOffs(43, 29)
                        .addBox(-1.5f, -10, -1.5f, 3, 10, 3),
                PartPose.offsetAndRotation(-5.5f, -19f, 5.5f, -0.6f, 0, 0.45f));
        body.addOrReplaceChild("back2",
                CubeListBuilder.create().texOffs(43, 29)
                        .addBox(-1.5f, -10, -1.5f, 3, 10, 3),
                PartPose.offsetAndRotation(5.5f, -19f, 5.5f, -0.6f, 0, -0.45f));
        body.addOrReplaceChild("back3",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(-2.5f, -13f, 6.5f, -0.9f, 0, 0.3f));
        body.addOrReplaceChild("back4",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(3, -14f, 6.5f, -0.85f, 0, -0.35f));

        // head with a spiked crown and the halo behind it
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(110, 19).addBox(-4, -8, -4, 8, 8, 8)
                        .texOffs(55, 29).addBox(-3, -5.5f, -4.6f, 6, 2, 1) // eye band
                        .texOffs(178, 15).addBox(-3.5f, -1.5f, -4.5f, 7, 2, 3),
                PartPose.offsetAndRotation(0, -22f, -1f, 0, 0, 0));
        head.addOrReplaceChild("crown0",
                CubeListBuilder.create().texOffs(248, 17).addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(0, -8f, 0, 0, 0, 0));
        head.addOrReplaceChild("crown1",
                CubeListBuilder.create().texOffs(142, 19)
                        .addBox(-0.75f, -5, -0.75f, 1.5f, 5, 1.5f),
                PartPose.offsetAndRotation(-2.8f, -7.5f, 0.5f, 0, 0, 0.45f));
        head.addOrReplaceChild("crown2",
                CubeListBuilder.create().texOffs(142, 19)
                        .addBox(-0.75f, -5, -0.75f, 1.5f, 5, 1.5f),
                PartPose.offsetAndRotation(2.8f, -7.5f, 0.5f, 0, 0, -0.45f));
        head.addOrReplaceChild("crown3",
                CubeListBuilder.create().texOffs(142, 19)
                        .addBox(-0.75f, -5, -0.75f, 1.5f, 5, 1.5f),
                PartPose.offsetAndRotation(-3.8f, -6f, 1f, 0.2f, 0, 0.9f));
        head.addOrReplaceChild("crown4",
                CubeListBuilder.create().texOffs(142, 19)
                        .addBox(-0.75f, -5, -0.75f, 1.5f, 5, 1.5f),
                PartPose.offsetAndRotation(3.8f, -6f, 1f, 0.2f, 0, -0.9f));
        // The halo is a zero-depth 20x20 plane centred on its pivot, 6 units behind the head. When
        // setupAnim sets zRot, the halo spins about its own centre.
        head.addOrReplaceChild("halo",
                CubeListBuilder.create().texOffs(70, 0)
                        .addBox(-10, -10, 0, 20, 20, 0),
                PartPose.offsetAndRotation(0, -5f, 6f, 0, 0, 0));

        // The shoulder pivots at x = -14.5, y = -19 inside the body. The forearm pivot lies 15
        // below it and the blade pivot 6 below that, so arm, fore and blade rotations chain down
        // the limb.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(110, 0).addBox(-5, -4.5f, -5, 10, 9, 10) // shoulder
                        .texOffs(232, 0).addBox(-3, 4, -3, 6, 11, 6),
                PartPose.offset(-14.5f, -19f, 0));
        // spikes on the shoulder
        rightArm.addOrReplaceChild("right_pauldron0",
                CubeListBuilder.create().texOffs(43, 29)
                        .addBox(-1.5f, -10, -1.5f, 3, 10, 3),
                PartPose.offsetAndRotation(-0.5f, -4f, 0, 0, 0, -0.35f));
        rightArm.addOrReplaceChild("right_pauldron1",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(-2.5f, -3f, -2, -0.4f, 0, -0.8f));
        rightArm.addOrReplaceChild("right_pauldron2",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(-1.5f, -3.5f, 2.5f, 0.5f, 0, -0.6f));
        PartDefinition rightFore = rightArm.addOrReplaceChild("right_fore",
                CubeListBuilder.create().texOffs(178, 22)
                        .addBox(-3.5f, 0, -3.5f, 7, 7, 7),
                PartPose.offset(0, 15f, 0));
        rightFore.addOrReplaceChild("right_blade",
                CubeListBuilder.create()
                        .texOffs(232, 17).addBox(-1, 0, -3, 2, 14, 6)
                        .texOffs(222, 22).addBox(-0.75f, 14, -1.75f, 1.5f, 6, 3.5f),
                PartPose.offset(0, 6f, 0));

        PartDefinition leftArm = body.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(110, 0).mirror().addBox(-5, -4.5f, -5, 10, 9, 10).mirror(false)
                        .texOffs(232, 0).mirror().addBox(-3, 4, -3, 6, 11, 6).mirror(false),
                PartPose.offset(14.5f, -19f, 0));
        leftArm.addOrReplaceChild("left_pauldron0",
                CubeListBuilder.create().texOffs(43, 29)
                        .addBox(-1.5f, -10, -1.5f, 3, 10, 3),
                PartPose.offsetAndRotation(0.5f, -4f, 0, 0, 0, 0.35f));
        leftArm.addOrReplaceChild("left_pauldron1",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(2.5f, -3f, -2, -0.4f, 0, 0.8f));
        leftArm.addOrReplaceChild("left_pauldron2",
                CubeListBuilder.create().texOffs(248, 17)
                        .addBox(-1, -4, -1, 2, 4, 2),
                PartPose.offsetAndRotation(1.5f, -3.5f, 2.5f, 0.5f, 0, 0.6f));
        PartDefinition leftFore = leftArm.addOrReplaceChild("left_fore",
                CubeListBuilder.create().texOffs(178, 22).mirror()
                        .addBox(-3.5f, 0, -3.5f, 7, 7, 7).mirror(false),
                PartPose.offset(0, 15f, 0));
        leftFore.addOrReplaceChild("left_blade",
                CubeListBuilder.create()
                        .texOffs(232, 17).mirror().addBox(-1, 0, -3, 2, 14, 6).mirror(false)
                        .texOffs(222, 22).mirror()
                        .addBox(-0.75f, 14, -1.75f, 1.5f, 6, 3.5f).mirror(false),
                PartPose.offset(0, 6f, 0));

        // The 256x128 size must match the texture image, because every texOffs above is a pixel
        // position in that sheet.
        return LayerDefinition.create(mesh, 256, 128);
    }

    /**
     * Returns the top part passed to the constructor; setupAnim resets every part beneath it.
     */
    public ModelPart root() { return root; }

    /** Bends the knees so the feet stay put when the root dips down. */
    private void bend(float dip) {
        // Only a positive dip, which lowers the root, bends the knees. A zero or negative dip
        // leaves the legs untouched.
        if (dip <= 0f) return;
        // The thigh turns by -flex and the shin by +2·flex, so both segments end up flex away from
        // vertical. The sole then sits 34·cos(flex) below the hip. Setting cos(flex) = 1 - dip/34
        // raises the foot by exactly the dip. Example: dip 17 gives acos(0.5) = 60°, and 34·cos
        // 60° = 17. The clamp keeps acos defined when dip exceeds 68.
        float flex = (float) Math.acos(Mth.clamp(1f - dip / 34f, -1f, 1f));
        rightLeg.xRot -= flex;
        leftLeg.xRot -= flex;
        rightShin.xRot += flex * 2f;
        leftShin.xRot += flex * 2f;
    }

    @Override
    public void setupAnim(Keeper keeper, float animPos, float animSpeed,
                          float tick, float headYaw, float headPitch) {
        // Every step below adds to rotations and offsets with +=. Without this reset, the pose
        // would keep accumulating from one frame to the next.
        root.getAllParts().forEach(ModelPart::resetPose);

        // This is the fraction of the way between game ticks. Example: tick 100.4 with tickCount
        // 100 gives 0.4. The clamp keeps it between 0 and 1.
        float partial = Mth.clamp(tick - keeper.tickCount, 0f, 1f);

        // ---- authored animation stack --------------------------------
        float[] a = values;
        // values is shared across frames and the clips add their weighted values into it, so it
        // must start each frame at zero.
        Arrays.fill(a, 0f);
        AnimSet set = anims = anims.fresh();
        // A negative value marks that phase as inactive, because the branches below only act on
        // values of zero or more.
        float dying = keeper.deathSeconds();
        float intro = keeper.introTime(partial);
        // A preview takes priority over everything, including death. After that come death, then
        // intro, then normal play.
        Preview prev = Preview.get("keeper");

        if (prev != null && set.has(prev.clip)) {
            // preview clip at full weight
            Clip c = set.clip(prev.clip);
            // Zeroing animSpeed suppresses the walk gait while the preview plays.
            c.addTo(a, prev.time(c.length), 1f);
            animSpeed = 0f;
        } else if (dying >= 0f) {
            // fade the current animation out while the death clip fades in
            float d = AnimSet.smooth(dying / 0.3f);
            // Once d reaches 1, the action animation is skipped entirely and only the death clip
            // remains.
            if (d < 1f) {
                set.play(a, keeper.clock, partial,
                        KeeperModel::clipOf);
                // Scaling the action pose by 1 - d while the death clip is added at weight d
                // cross-fades between the two.
                for (int i = 0; i < a.length; i++) a[i] *= 1f - d;
            }
            Clip c = set.clip("death");
            c.addTo(a, dying, d);
            // The Keeper does not walk while dying.
            animSpeed = 0f;
        } else if (intro >= 0f) {
            // The intro keeps animSpeed, so the gait can still run unless the clip raises nowalk.
            Clip c = set.clip("intro");
            c.addTo(a, intro, 1f);
        } else {
            // The Keeper's clock and clipOf choose the action clip. BossAnim.mix then receives the
            // filled channels, with scratch as its working space.
            set.play(a, keeper.clock, partial, KeeperModel::clipOf);
            BossAnim.mix(keeper, set, a, scratch, partial);
        }
        // This is the weight of the head-look, not of the clip. A nolook channel of 0.25 gives
        // 0.75, so the head follows 75% of the look.
        float nolook = 1f - Mth.clamp(a[KeeperModel.NOLOOK], 0f, 1f);

        // ---- breathing -----------------------------------------------
        float breathe = Mth.sin(tick * 0.05f);
        // sin(tick·0.05) repeats about every 126 ticks. The body bobs ±0.3 units and tilts ±0.02
        // rad with it.
        body.y += breathe * 0.3f;
        a[BODY_RX] += breathe * 0.02f;
        // arms sway outward with the breath
        a[ARM_R + 2] += breathe * 0.02f;
        // ARM_R + 2 and ARM_L + 2 are the arms' rz slots. The signs are opposite because the two
        // sides roll in opposite directions to move outward.
        a[ARM_L + 2] += -breathe * 0.02f;
        // the halo spins faster during the prism attack
        halo.zRot = tick * (keeper.action() == 4 ? 0.12f : 0.02f);

        // ---- incidental gait -----------------------------------------
        float walk = Math.min(animSpeed, 1f) * (1f - Mth.clamp(
                a[KeeperModel.NOWALK], 0f, 1f));
        // The walk weight is min(animSpeed, 1) reduced by the nowalk channel. Example: animSpeed
        // 0.5 with nowalk 0 gives 0.5. Tiny weights skip the gait.
        if (walk > 0.01f) {
            // The legs swing in opposition, and each arm swings against the leg on its side.
            float swing = Mth.cos(animPos * 0.4f);
            rightLeg.xRot += swing * 0.6f * walk;
            leftLeg.xRot += -swing * 0.6f * walk;
            // max(0, …) lets each shin bend only one way. Each knee bends during its own half of
            // the cycle, and the two shins bend on alternating halves.
            rightShin.xRot += Math.max(0, -Mth.sin(animPos * 0.4f)) * 0.8f * walk;
            leftShin.xRot += Math.max(0, Mth.sin(animPos * 0.4f)) * 0.8f * walk;
            rightArm.xRot += -swing * 0.35f * walk;
            leftArm.xRot += swing * 0.35f * walk;
            body.yRot += swing * 0.05f * walk;
            // The absolute sine peaks twice per stride cycle, once for each step.
            body.y += Math.abs(Mth.sin(animPos * 0.4f)) * 1.0f * walk;
        }

        // ---- channels into the rig -----------------------------------
        body.xRot += a[KeeperModel.BODY_RX];
        body.yRot += a[KeeperModel.BODY_RY];
        // The tremble channel, clamped to 0..1, scales a fast sin(tick·2) roll of up to ±0.02 rad.
        body.zRot += a[KeeperModel.BODY_RZ]
                + Mth.sin(tick * 2f) * 0.02f * Mth.clamp(a[KeeperModel.TREMBLE], 0f, 1f);
        // Look angles arrive in degrees and are converted to radians. Pitch is scaled by 0.6 and
        // yaw is used in full, and both are scaled by nolook.
        head.xRot += a[KeeperModel.HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.6f * nolook;
        head.yRot += a[KeeperModel.HEAD_RY] + headYaw * Mth.DEG_TO_RAD * nolook;
        // Rows are right then left, and columns are arm, fore and blade. The layout matches the
        // five-slot channel runs.
        ModelPart[][] arms = {{rightArm, rightFore, rightBlade},
                {leftArm, leftFore, leftBlade}};
        for (int i = 0; i < 2; i++) {
            int ch = i == 0 ? KeeperModel.ARM_R : KeeperModel.ARM_L;
            arms[i][0].xRot += a[ch];
            arms[i][0].yRot += a[ch + 1];
            arms[i][0].zRot += a[ch + 2];
            arms[i][1].xRot += a[ch + 3];
            arms[i][2].xRot += a[ch + 4];
        }
        // Clip leg channels add on top of the gait swing that has already been applied.
        rightLeg.xRot += a[KeeperModel.LEG_R];
        rightShin.xRot += a[KeeperModel.SHIN_R];
        leftLeg.xRot += a[KeeperModel.LEG_L];
        leftShin.xRot += a[KeeperModel.SHIN_L];

        // ---- root dip: the knees bend to follow unless nobend is set
        float dip = a[KeeperModel.ROOT_Y];
        // nobend acts as an on/off switch at 0.5. With it set, the root can dip without the knees
        // compensating, so the feet sink too.
        if (a[KeeperModel.NOBEND] < 0.5f) bend(dip);
        // The legs hang from the root, so the whole model moves with this offset. bend has already
        // tilted the legs so the soles keep their height.
        root.y += dip;
        // The forward or back shift has no leg compensation.
        root.z += a[KeeperModel.ROOT_Z];
    }

    /** Maps an action id to the name of its clip. */
    private static String clipOf(int action) {
        // Ids 1 to 9 map to named clips, and every other id, including 0, falls back to idle. Id 4
        // is also the one that speeds the halo here and maxes the glow in the renderer.
        return switch (action) {
            case 1 -> "emerge";
            case 2 -> "sweep";
            case 3 -> "slam";
            case 4 -> "prism";
            case 5 -> "volley";
            case 6 -> "ring";
            case 7 -> "reform";
            case 8 -> "combo";
            case 9 -> "leap";
            default -> "idle";
        };
    }
}
