/*
 * Builds the part tree for a hooded boss mesh and poses it every frame from animation clip
 * channels plus procedural motion. createBodyLayer defines the named parts, and the constructor
 * looks them up again by the same names and nesting. Each frame, setupAnim resets every part to
 * its base pose and zeroes a channel array. It fills that array from one clip source chosen by
 * priority, then adds breathing, sway, walk lean and head look on top. renderToBuffer draws with
 * the tint's alpha scaled by fade, and setupAnim reuses the v and tmp arrays across frames.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.SilentWhisperer;
import com.torrolor.saga.entity.boss.BossAnim;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * The Silent Whisperer boss: a hooded, masked figure with a skirt of panels
 * and a ring of hanging strands. Clip channels from {@link AnimSet} and
 * {@link BossAnim} are stacked on a procedural floor (idle drift, walk
 * weight, cape/skirt/strand sway, head look).
 */
public class SilentWhispererModel extends HierarchicalModel<SilentWhisperer> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("silent_whisperer"), "main");

    /**
     * These counts must equal the number of skirt_N and strand_N children created in
     * createBodyLayer (8 and 10), or the lookups in the constructor would ask for parts that do
     * not exist.
     */
    private static final int SKIRT = 8;
    private static final int STRANDS = 10;

    /**
     * Kept both for root() and so setupAnim can reset every part in the tree each frame.
     */
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart mask;
    private final ModelPart cape;
    private final ModelPart rightArm;
    private final ModelPart rightCuff;
    private final ModelPart rightHand;
    private final ModelPart leftArm;
    private final ModelPart leftCuff;
    private final ModelPart leftHand;
    /**
     * Indexed by the numeric suffix of the part names, so skirt[3] is "skirt_3".
     */
    private final ModelPart[] skirt = new ModelPart[SKIRT];
    private final ModelPart[] strands = new ModelPart[STRANDS];

    /** Render-time opacity scale applied to the alpha of the tint; 1 is fully opaque. */
    public float fade = 1f;

    /**
     * Walks the tree with the same nesting createBodyLayer builds: head and mask under body, and
     * hand under cuff under arm. The translucent render type lets a fade below 1 blend the model
     * with what is behind it.
     */
    public SilentWhispererModel(ModelPart root) {
        super(RenderTypes::entityTranslucent);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.mask = head.getChild("mask");
        this.cape = body.getChild("cape");
        this.rightArm = body.getChild("right_arm");
        this.rightCuff = rightArm.getChild("right_cuff");
        this.rightHand = rightCuff.getChild("right_hand");
        this.leftArm = body.getChild("left_arm");
        this.leftCuff = leftArm.getChild("left_cuff");
        this.leftHand = leftCuff.getChild("left_hand");
        // Relies on the names skirt_0 to skirt_7 and strand_0 to strand_9 being consecutive from
        // zero.
        for (int i = 0; i < SKIRT; i++) skirt[i] = body.getChild("skirt_" + i);
        for (int i = 0; i < STRANDS; i++) strands[i] = body.getChild("strand_" + i);
    }

    /** Body with head, cape, skirt, strands and arms on a 128x128 texture. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits 6 units above the root, and every other part is parented to it, so
        // moving or rotating the body carries the whole figure.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        // torso, belt, hood rim, robe hem.
                        .texOffs(94, 0).addBox(-5.0f, -14.0f, -3.0f, 10.0f, 14.0f, 6.0f)
                        .texOffs(79, 20).addBox(-7.5f, -15.0f, -4.0f, 15.0f, 5.0f, 8.0f)
                        .texOffs(79, 33).addBox(-4.5f, -17.0f, -3.5f, 9.0f, 3.0f, 7.0f)
                        .texOffs(30, 0).addBox(-4.5f, 0.0f, -2.5f, 9.0f, 27.0f, 5.0f),
                PartPose.offsetAndRotation(0.0f, -6.0f, 0.0f, 0.0f, 0.0f, 0.0f));

        // Robe skirt: 8 panels around the hem, each tilted outward.
        body.addOrReplaceChild("skirt_0",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(0.0f, 0.0f, -3.4f, -0.3f, 0.0f, 0.0f));
        // Panels sit on a circle of radius 3.4 in 45° steps, each yawed to face outward and all
        // sharing the -0.3 rad tilt; for skirt_1 at 45°, x and z are 3.4·sin(π/4) ≈ 2.4042, and
        // the yaw is -π/4 = -0.7854.
        body.addOrReplaceChild("skirt_1",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(2.4042f, 0.0f, -2.4042f, -0.3f, -0.7854f, 0.0f));
        body.addOrReplaceChild("skirt_2",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(3.4f, 0.0f, 0.0f, -0.3f, -1.5708f, 0.0f));
        body.addOrReplaceChild("skirt_3",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(2.4042f, 0.0f, 2.4042f, -0.3f, -2.3562f, 0.0f));
        body.addOrReplaceChild("skirt_4",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 3.4f, -0.3f, -3.1416f, 0.0f));
        body.addOrReplaceChild("skirt_5",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(-2.4042f, 0.0f, 2.4042f, -0.3f, -3.927f, 0.0f));
        body.addOrReplaceChild("skirt_6",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(-3.4f, 0.0f, 0.0f, -0.3f, -4.7124f, 0.0f));
        body.addOrReplaceChild("skirt_7",
                CubeListBuilder.create().texOffs(58, 20).addBox(-4.6f, 0.0f, -0.5f, 9.2f, 29.0f, 1.0f),
                PartPose.offsetAndRotation(-2.4042f, 0.0f, -2.4042f, -0.3f, -5.4978f, 0.0f));
        // Strands: a ring of flat trails hanging below the hem, alternating two shapes.
        body.addOrReplaceChild("strand_0",
                CubeListBuilder.create().texOffs(103, 43).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 4.0f, 0.0f),
                PartPose.offsetAndRotation(2.3185f, 27.2048f, -11.4375f, 0.0f, -0.2f, 0.0f));
        // Strands sit 27.2048 below the body pivot on a ring of radius about 11.67, for example
        // √(2.3185² + 11.4375²) for strand_0. Their yaw steps by 2π/10 ≈ 0.6283 per index. The
        // boxes have zero depth, so each strand is a flat plane.
        body.addOrReplaceChild("strand_1",
                CubeListBuilder.create().texOffs(54, 40).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 5.0f, 0.0f),
                PartPose.offsetAndRotation(8.5985f, 27.2048f, -7.8903f, 0.0f, -0.8283f, 0.0f));
        body.addOrReplaceChild("strand_2",
                CubeListBuilder.create().texOffs(103, 43).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 4.0f, 0.0f),
                PartPose.offsetAndRotation(11.5941f, 27.2048f, -1.3294f, 0.0f, -1.4566f, 0.0f));
        body.addOrReplaceChild("strand_3",
                CubeListBuilder.create().texOffs(54, 40).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 5.0f, 0.0f),
                PartPose.offsetAndRotation(10.1612f, 27.2048f, 5.7394f, 0.0f, -2.085f, 0.0f));
        body.addOrReplaceChild("strand_4",
                CubeListBuilder.create().texOffs(103, 43).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 4.0f, 0.0f),
                PartPose.offsetAndRotation(4.8471f, 27.2048f, 10.6159f, 0.0f, -2.7133f, 0.0f));
        body.addOrReplaceChild("strand_5",
                CubeListBuilder.create().texOffs(54, 40).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 5.0f, 0.0f),
                PartPose.offsetAndRotation(-2.3185f, 27.2048f, 11.4375f, 0.0f, -3.3416f, 0.0f));
        body.addOrReplaceChild("strand_6",
                CubeListBuilder.create().texOffs(103, 43).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 4.0f, 0.0f),
                PartPose.offsetAndRotation(-8.5985f, 27.2048f, 7.8903f, 0.0f, -3.9699f, 0.0f));
        body.addOrReplaceChild("strand_7",
                CubeListBuilder.create().texOffs(54, 40).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 5.0f, 0.0f),
                PartPose.offsetAndRotation(-11.5941f, 27.2048f, 1.3294f, 0.0f, -4.5982f, 0.0f));
        body.addOrReplaceChild("strand_8",
                CubeListBuilder.create().texOffs(103, 43).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 4.0f, 0.0f),
                PartPose.offsetAndRotation(-10.1612f, 27.2048f, -5.7394f, 0.0f, -5.2265f, 0.0f));
        body.addOrReplaceChild("strand_9",
                CubeListBuilder.create().texOffs(54, 40).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 5.0f, 0.0f),
                PartPose.offsetAndRotation(-4.8471f, 27.2048f, -10.6159f, 0.0f, -5.8549f, 0.0f));

        // Hanging cape behind.
        body.addOrReplaceChild("cape",
                CubeListBuilder.create().texOffs(0, 0).addBox(-7.0f, 0.0f, 0.0f, 14.0f, 43.0f, 1.0f),
                PartPose.offsetAndRotation(0.0f, -14.0f, 3.6f, 0.08f, 0.0f, 0.0f));

        // The head pivots 17 units above the body pivot. The mask is its own child part pushed 4.4
        // units forward, and the back plate sits at z 4.5 on the opposite side.
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(58, 0).addBox(-4.5f, -11.0f, -4.5f, 9.0f, 11.0f, 9.0f)
                        .texOffs(79, 43).addBox(-3.0f, -14.0f, -2.5f, 6.0f, 3.0f, 6.0f)
                        .texOffs(36, 46).addBox(-1.5f, -16.0f, -1.0f, 3.0f, 2.0f, 3.0f)
                        // back-of-hood plate (faces rearward, opposite the mask).
                        .texOffs(0, 44).addBox(-4.5f, -5.0f, 4.5f, 9.0f, 8.0f, 1.0f),
                PartPose.offset(0.0f, -17.0f, -0.5f));
        // The mask: a face plate with a chin piece and a vertical ridge.
        head.addOrReplaceChild("mask",
                CubeListBuilder.create()
                        .texOffs(20, 46).addBox(-3.5f, -5.0f, -0.7f, 7.0f, 10.0f, 1.0f)
                        .texOffs(57, 50).addBox(-2.0f, 5.0f, -0.7f, 4.0f, 2.0f, 1.0f)
                        .texOffs(50, 32).addBox(-0.5f, -8.0f, -1.4f, 1.0f, 15.0f, 1.0f),
                PartPose.offset(0.0f, -5.0f, -4.4f));

        // Arms: upper arm → cuff → hand with three fingers.
        PartDefinition rArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(111, 33).addBox(-2.0f, -1.0f, -2.0f, 4.0f, 13.0f, 4.0f),
                PartPose.offsetAndRotation(-7.0f, -13.0f, 0.0f, 0.0f, 0.0f, -0.05f));
        // The cuff pivots 12 units below the arm pivot and the hand 8 below the cuff, so rotating
        // the arm carries the cuff and hand with it. The three finger boxes share one texture
        // offset and differ only in x.
        rArm.addOrReplaceChild("right_cuff",
                CubeListBuilder.create().texOffs(30, 32).addBox(-2.5f, 0.0f, -2.5f, 5.0f, 9.0f, 5.0f),
                PartPose.offsetAndRotation(0.0f, 12.0f, 0.0f, -0.05f, 0.0f, 0.0f))
                .addOrReplaceChild("right_hand",
                        CubeListBuilder.create().texOffs(48, 48).addBox(-1.2f, 0.0f, -1.0f, 2.4f, 2.0f, 2.0f)
                                .texOffs(54, 32).addBox(-1.2f, 1.5f, -0.4f, 0.8f, 7.0f, 0.8f)
                                .texOffs(54, 32).addBox(-0.3f, 1.5f, -0.4f, 0.8f, 7.0f, 0.8f)
                                .texOffs(54, 32).addBox(0.6f, 1.5f, -0.4f, 0.8f, 7.0f, 0.8f),
                        PartPose.offset(0.0f, 8.0f, 0.0f));

        // Mirrors the right arm with x +7 and zRot +0.05. Each box turns mirror() on to flip its
        // UVs, then mirror(false) turns it off so the flag does not carry over to later boxes.
        PartDefinition lArm = body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(111, 33).mirror().addBox(-2.0f, -1.0f, -2.0f, 4.0f, 13.0f, 4.0f).mirror(false),
                PartPose.offsetAndRotation(7.0f, -13.0f, 0.0f, 0.0f, 0.0f, 0.05f));
        lArm.addOrReplaceChild("left_cuff",
                CubeListBuilder.create().texOffs(30, 32).mirror().addBox(-2.5f, 0.0f, -2.5f, 5.0f, 9.0f, 5.0f).mirror(false),
                PartPose.offsetAndRotation(0.0f, 12.0f, 0.0f, -0.05f, 0.0f, 0.0f))
                .addOrReplaceChild("left_hand",
                        CubeListBuilder.create().texOffs(48, 48).mirror().addBox(-1.2f, 0.0f, -1.0f, 2.4f, 2.0f, 2.0f).mirror(false)
                                .texOffs(54, 32).mirror().addBox(-1.2f, 1.5f, -0.4f, 0.8f, 7.0f, 0.8f).mirror(false)
                                .texOffs(54, 32).mirror().addBox(-0.3f, 1.5f, -0.4f, 0.8f, 7.0f, 0.8f).mirror(false)
                                .texOffs(54, 32).mirror().addBox(0.6f, 1.5f, -0.4f, 0.8f, 7.0f, 0.8f).mirror(false),
                        PartPose.offset(0.0f, 8.0f, 0.0f));

        // The 128x128 size must match the texture that every texOffs above points into.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Alpha becomes the truncated product of tint alpha and fade, clamped to 0..255. For example,
     * alpha 255 with fade 0.5 gives 127. A fade above 1 saturates at 255, and a negative fade
     * gives 0.
     */
    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int color) {
        // Fade: scale only the alpha byte of the tint, keeping its RGB.
        super.renderToBuffer(pose, vc, light, overlay, ARGB.color(
                Mth.clamp((int) (ARGB.alpha(color) * fade), 0, 255), color));
    }

    // ── animation channels ──
    private static final int ROOT_Y = 0;
    /**
     * Each constant is the index of the same-named entry in CHANNELS, so the two lists must change
     * together.
     */
    private static final int BODY_RX = 1, BODY_RY = 2, BODY_RZ = 3;
    private static final int HEAD_RX = 4, HEAD_RY = 5, HEAD_RZ = 6;
    /**
     * ARMR starts a block of five consecutive channels, and ARML = 7 + 5 starts the matching left
     * block.
     */
    private static final int ARMR = 7 /* ..11: rx ry rz cuff hand */;
    private static final int ARML = 12 /* ..16 */;
    private static final int CAPE_RX = 17;
    private static final int SKIRT_RX = 18;
    private static final int STRANDS_RX = 19;
    /**
     * Both flags are clamped to 0..1 in setupAnim, so partial values blend the effect rather than
     * switching it.
     */
    private static final int STILL = 20; // 1 → damp idle sway
    private static final int NOLOOK = 21; // 1 → ignore head look

    /**
     * The order of these names fixes the channel indices above. The array length (22) also sizes v
     * and tmp.
     */
    public static final String[] CHANNELS = {
            "root.y",
            "body.rx", "body.ry", "body.rz",
            "head.rx", "head.ry", "head.rz",
            "armR.rx", "armR.ry", "armR.rz", "cuffR.rx", "handR.rx",
            "armL.rx", "armL.ry", "armL.rz", "cuffL.rx", "handL.rx",
            "cape.rx", "skirt.rx", "strands.rx",
            "still", "nolook"};

    /**
     * Not final because setupAnim replaces it every frame with the result of fresh().
     */
    private AnimSet anims = AnimSet.load("silent", CHANNELS);
    /**
     * v accumulates channel values for the current frame. tmp is scratch space handed to each mix
     * call.
     */
    private final float[] v = new float[CHANNELS.length];
    private final float[] tmp = new float[CHANNELS.length];

    @Override
    public void setupAnim(SilentWhisperer whisperer, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part to its definition pose first, so the += steps below add onto the
        // base pose instead of piling up rotation from earlier frames.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Leaves only the fraction of the current tick; for example, ageInTicks 100.4 with
        // tickCount 100 gives 0.4.
        float age = ageInTicks - whisperer.tickCount; // partial tick
        float intro = whisperer.introTime(age);
        float death = whisperer.deathSeconds();
        float[] v = this.v;
        // Clips add into v, so it must start at zero each frame or the previous frame's values
        // would leak in.
        Arrays.fill(v, 0f);
        // The fresh set is stored back so the next frame starts from it.
        AnimSet a = anims = anims.fresh();

        // ── An active model preview takes precedence over death, intro and
        //    the main body.
        Preview prev = Preview.get("silent");
        // A preview whose clip name the set lacks is ignored, and the chain falls through to
        // death, intro or the main body.
        if (prev != null && a.has(prev.clip)) {
            Clip pc = a.clip(prev.clip);
            // The preview supplies the playback time from the clip length.
            pc.addTo(v, prev.time(pc.length), 1f);
            limbSwingAmount = 0f; // pose held; walk weight would fight it
        } else if (death >= 0) {
            // ── death: the death clip alone.
            a.clip("death").addTo(v, death, 1f);
            // Zeroing the swing makes walk 0 below, so neither lean nor trailing motion is added
            // during the death clip.
            limbSwingAmount = 0f;
        } else if (intro >= 0) {
            // ── intro: the intro clip alone.
            a.clip("intro").addTo(v, intro, 1f);
            // As with death, the intro plays without any walk-driven offsets.
            limbSwingAmount = 0f;
        } else {
            // ── main body: looping clips run on absolute time in seconds.
            float loop = ageInTicks / 20f;
            a.clip("idle").addTo(v, loop, 1f);
            // The windup clip is mixed with a weight the entity reports for this partial tick, so
            // it can ease in and out.
            a.mix(v, "windup", loop, whisperer.getWindup(age), tmp);
            // attackTime is used as a fraction of the strike clip; for example, 0.5 on a 1.2 s
            // clip samples it at 0.6 s.
            if (attackTime > 0f) a.mix(v, "strike", attackTime * a.clip("strike").length, 1f, tmp);
            // While the entity reports broken, the shattered clip loops on the same clock as idle
            // at full weight.
            if (whisperer.isBroken()) a.mix(v, "shattered", loop, 1f, tmp);
            // The current blow (combo or sweep), weighted in and out.
            int move = whisperer.blow.move();
            if (move >= 0) {
                String bc = move == 3 ? "combo" : "sweep";
                float w = whisperer.blow.weight(age);
                // The has() check skips a blow clip the set lacks, and a zero weight skips the mix
                // entirely.
                if (a.has(bc) && w > 0f) a.mix(v, bc, whisperer.blow.time(age), w, tmp);
            }
            // Shared boss animation layers.
            BossAnim.mix(whisperer, a, v, tmp, age);
        }

        // look is inverted from the nolook channel: nolook 0 keeps full head tracking and nolook 1
        // removes it.
        float still = Mth.clamp(v[STILL], 0f, 1f);
        float look = 1f - Mth.clamp(v[NOLOOK], 0f, 1f);
        // Walk weight saturates at 1 once limbSwingAmount reaches about 0.667; for example, 0.4
        // gives 0.6.
        float walk = Math.min(1f, limbSwingAmount * 1.5f);

        // ── body: procedural idle breathing + walk lean, stacked on the clip's.
        body.y += Mth.sin(ageInTicks * 0.045f) * 1.2f * (1f - 0.5f * still) + v[ROOT_Y];
        // Leans the body forward by up to 0.18 rad at full walk, on top of the clip's own pitch.
        body.xRot += v[BODY_RX] + 0.18f * walk;
        body.yRot += v[BODY_RY];
        body.zRot += v[BODY_RZ];

        // Skirt, strands and cape trail behind movement and sway, plus the clip offsets.
        for (int i = 0; i < SKIRT; i++) {
            // A phase of 0.8 rad per panel index keeps the panels from swaying in unison. Full
            // walk tips each panel back by 0.05 rad.
            skirt[i].xRot += v[SKIRT_RX] - walk * 0.05f
                    - Mth.sin(ageInTicks * 0.06f + i * 0.8f) * 0.035f;
        }
        for (int i = 0; i < STRANDS; i++) {
            // Strands swing harder than the skirt, at amplitude 0.35 with phase 1.7 per index.
            // Full walk pulls them back by 0.25 rad.
            strands[i].xRot += Mth.sin(ageInTicks * 0.11f + i * 1.7f) * 0.35f
                    - walk * 0.25f + v[STRANDS_RX];
            // The roll uses its own rate and phase step, so strands trace loose loops rather than
            // a flat arc.
            strands[i].zRot += Mth.cos(ageInTicks * 0.09f + i * 1.1f) * 0.2f;
        }
        // The cape tips back by 0.12 rad at full walk, the opposite sign to the skirt, with a slow
        // 0.03 rad sway.
        cape.xRot += v[CAPE_RX] + walk * 0.12f + Mth.sin(ageInTicks * 0.05f) * 0.03f;

        // Head look, scaled off by the nolook channel; the idle roll fades with still.
        head.xRot += v[HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.5f * look;
        // Yaw follows at 0.6 of the look angle and pitch at 0.5. For example, a netHeadYaw of 30°
        // adds about 0.314 rad when look is 1.
        head.yRot += v[HEAD_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.6f * look;
        // The idle roll of 0.04 rad fades to nothing as still reaches 1.
        head.zRot += v[HEAD_RZ] + Mth.sin(ageInTicks * 0.02f) * 0.04f * (1f - still);

        // Index 0 is the right side and index 1 is the left, matching the ARMR and ARML choice
        // below.
        ModelPart[] arms = {rightArm, leftArm};
        ModelPart[] cuffs = {rightCuff, leftCuff};
        ModelPart[] hands = {rightHand, leftHand};
        for (int i = 0; i < 2; i++) {
            // The base picks which five-channel block drives this side.
            int base = i == 0 ? ARMR : ARML;
            // Arms drift only slightly; the clips drive the rest.
            arms[i].xRot += v[base] + Mth.sin(ageInTicks * 0.04f + i * 1.3f) * 0.03f * (1f - still);
            // Yaw and roll come only from the clips, with no procedural drift.
            arms[i].yRot += v[base + 1];
            arms[i].zRot += v[base + 2];
            // Cuff and hand take only pitch, from the fourth and fifth channels of the block.
            cuffs[i].xRot += v[base + 3];
            hands[i].xRot += v[base + 4];
        }
    }
}
