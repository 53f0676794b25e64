/*
 * Builds and animates the layered model for the Arash boss. Each frame, setupAnim first runs
 * procedural, which resets every part and then writes a walk cycle, breathing, head tracking, a
 * calm or wrath stance, a death collapse, and a per-state pose blended in by eased weights. Unless
 * the entity is dying, setupAnim then adds channel offsets gathered into a float array by the
 * AnimSet and BossAnim.mix. The order of CHANNELS must match the indexes that apply reads.
 * createBodyLayer defines the part tree, and the constructor looks its parts up by the same child
 * names.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.Arash;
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

/** Arash. All cubes are pure {@code addBox}. {@code head.facethorn} carries the face thorn;
 *  the back fan is {@code thorns}. Texture 512×256. */
public class ArashModel extends HierarchicalModel<Arash> {

    /**
     * Layer location built from the mod id "arash" with layer name "main".
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("arash"), "main");

    /**
     * Parts cached once in the constructor. Arms, forearms, hands and fingers are nested, so
     * rotating an upper arm also carries everything below it.
     */
    private final ModelPart root, body, head;
    private final ModelPart rightArm, rightFore, rightHand, rightFingers;
    private final ModelPart leftArm, leftFore, leftHand, leftFingers;
    private final ModelPart rightLeg, leftLeg;
    private final ModelPart coatRight, coatLeft;
    private final ModelPart thorns;

    /**
     * The index of each name is its slot in values and tmp, and apply reads v[0] to v[25] in
     * exactly this order. Inserting or reordering a name shifts every later index, so apply must
     * be edited to match. The 26 entries run: body 0–3, head 4–6, right arm chain 7–12, left arm
     * chain 13–18, legs 19–23, coats 24–25.
     */
    public static final String[] CHANNELS = {
            "body.rx", "body.ry", "body.rz", "body.y",
            "head.rx", "head.ry", "head.rz",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "handR.rx", "fingR.rx",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "handL.rx", "fingL.rx",
            "legR.rx", "legR.y", "legL.rx", "legL.y", "legL.z",
            "coatR.rx", "coatL.rx",
    };
    /**
     * Not final because setupAnim replaces it with anims.fresh() at the start of every frame's
     * playback.
     */
    private AnimSet anims = AnimSet.load("arash", CHANNELS);
    /**
     * Per-frame channel buffer, reused across frames to avoid allocating. It is cleared before
     * each play, since apply adds whatever it holds onto the pose.
     */
    private final float[] values = new float[CHANNELS.length];
    /**
     * Scratch array of the same length, handed to BossAnim.mix alongside values.
     */
    private final float[] tmp = new float[CHANNELS.length];

    /**
     * The legs are looked up on root, not on body, so moving body.y for the breathing bob or a
     * kneel leaves the legs in place. Head, arms, coats and thorns are body children and follow
     * every body offset and rotation.
     */
    public ArashModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.rightArm = body.getChild("right_arm");
        this.rightFore = rightArm.getChild("right_fore");
        this.rightHand = rightFore.getChild("right_hand");
        this.rightFingers = rightHand.getChild("right_fingers");
        this.leftArm = body.getChild("left_arm");
        this.leftFore = leftArm.getChild("left_fore");
        this.leftHand = leftFore.getChild("left_hand");
        this.leftFingers = leftHand.getChild("left_fingers");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.coatRight = body.getChild("coat_right");
        this.coatLeft = body.getChild("coat_left");
        this.thorns = body.getChild("thorns");
    }

    @Override public ModelPart root() { return root; }

    /**
     * Order matters. procedural resets the parts and assigns absolute values, and only then does
     * apply add the clip offsets; running them the other way round would wipe the offsets. A dying
     * entity stops after procedural, so no clip offsets are applied during death.
     */
    @Override
    public void setupAnim(Arash king, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        procedural(king, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (king.deathTime > 0) return;

        // Fraction of the current tick, clamped to 0..1. For example, ageInTicks 100.4 with
        // tickCount 100 gives p = 0.4.
        float p = Mth.clamp(ageInTicks - king.tickCount, 0f, 1f);
        float[] v = values;
        Arrays.fill(v, 0f);
        anims = anims.fresh();
        // The lambda lets play ask clipFor for a clip name by slot number. It captures king, so
        // the sidestep side follows the entity's current variant.
        anims.play(v, king.clock, p, i -> clipFor(king, i));
        BossAnim.mix(king, anims, v, tmp, p);
        apply(v);
    }

    /**
     * Maps slots 19 to 25 to clip names and returns null for every other slot. Slot 22 picks the
     * side from variant(): a positive value gives sidestep_r, while zero or a negative value gives
     * sidestep_l.
     */
    private static String clipFor(Arash king, int slot) {
        return switch (slot) {
            case 19 -> "combo";
            case 20 -> "guard";
            case 21 -> "counter";
            case 22 -> king.variant() > 0 ? "sidestep_r" : "sidestep_l";
            case 23 -> "stare";
            case 24 -> "feint";
            case 25 -> "return";
            default -> null;
        };
    }

    /**
     * Adds each channel onto the pose that procedural already set, rather than replacing it. For
     * example, a body.rx channel of 0.1 over a procedural body.xRot of 0.12 gives 0.22. Rotations
     * are radians and the .y/.z channels are position offsets in model units.
     */
    private void apply(float[] v) {
        body.xRot += v[0];
        body.yRot += v[1];
        body.zRot += v[2];
        body.y += v[3];
        head.xRot += v[4];
        head.yRot += v[5];
        head.zRot += v[6];
        rightArm.xRot += v[7];
        rightArm.yRot += v[8];
        rightArm.zRot += v[9];
        rightFore.xRot += v[10];
        rightHand.xRot += v[11];
        rightFingers.xRot += v[12];
        leftArm.xRot += v[13];
        leftArm.yRot += v[14];
        leftArm.zRot += v[15];
        leftFore.xRot += v[16];
        leftHand.xRot += v[17];
        leftFingers.xRot += v[18];
        rightLeg.xRot += v[19];
        rightLeg.y += v[20];
        leftLeg.xRot += v[21];
        leftLeg.y += v[22];
        leftLeg.z += v[23];
        coatRight.xRot += v[24];
        coatLeft.xRot += v[25];
    }

    private void procedural(Arash king, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part to the PartPose from createBodyLayer. The code below uses += and
        // lerps from current values, so without this reset offsets would pile up from frame to
        // frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        float fade = Mth.clamp(ageInTicks - king.tickCount, 0f, 1f);
        // Capped at 1 so that fast movement cannot push the leg swing past ±0.75 rad.
        float amount = Math.min(limbSwingAmount, 1f);
        boolean wrath = king.wrath();
        // Both legs are driven by the same cosine with opposite signs. With stride 1 and amount 1,
        // the right leg gets 0.75 rad and the left leg gets -0.75 rad.
        float stride = Mth.cos(limbSwing * 0.6662f);
        float idle = Mth.sin(ageInTicks * 0.06f);

        rightLeg.xRot = stride * 0.75f * amount;
        leftLeg.xRot = -stride * 0.75f * amount;
        // Each coat follows only the negative swing of its leg, plus a small constant lift while
        // moving. A leg at -0.75 with amount 1 gives a coat angle of -0.5625 + 0.06 = -0.5025,
        // while a positive leg swing leaves only the 0.06 lift.
        coatRight.xRot = Math.min(0f, rightLeg.xRot) * 0.75f + amount * 0.06f;
        coatLeft.xRot = Math.min(0f, leftLeg.xRot) * 0.75f + amount * 0.06f;
        // sin(age * 0.06) repeats about every 105 ticks and moves the body up to 0.18 units either
        // way.
        body.y += idle * 0.18f; /* breathing */
        float bob = Mth.sin(limbSwing * 0.6662f);
        // The absolute value of the sine dips the body twice per stride cycle, by up to 1.1 units
        // at full walking amount.
        body.y -= Math.abs(bob) * 1.1f * amount;
        body.yRot += -stride * 0.07f * amount;
        body.zRot += bob * 0.035f * amount;
        thorns.zRot += Mth.sin(ageInTicks * 0.05f) * 0.02f;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD - body.yRot;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        head.zRot -= body.zRot;

        float idleArms = 1f;
        // Weight 1 lerps the arm chain fully onto the behindBack targets, so in the calm stance
        // the arms take nothing from the walk cycle.
        if (!wrath) { /* Calm: hands clasped behind back */
            behindBack(1f);
            head.xRot -= 0.12f;
        } else { /* Wrath: arms slightly away from the body, coats sway */
            // Arms are held away from the sides by 0.16 rad with a ±0.03 breathing wobble. The
            // left arm uses mirrored signs.
            rightArm.zRot = 0.16f + idle * 0.03f;
            leftArm.zRot = -0.16f - idle * 0.03f;
            rightArm.xRot = -stride * 0.35f * amount;
            leftArm.xRot = stride * 0.35f * amount;
            rightFore.xRot = -0.18f;
            leftFore.xRot = -0.18f;
            rightFingers.xRot = -0.25f;
            leftFingers.xRot = -0.25f;
            coatRight.xRot += 0.08f + Mth.sin(ageInTicks * 0.11f) * 0.05f;
            coatLeft.xRot += 0.08f + Mth.sin(ageInTicks * 0.11f + 1.3f) * 0.05f;
            coatRight.zRot = 0.06f;
            coatLeft.zRot = -0.06f;
            // Halves the stride swing and adds a forward bias that differs per leg, which keeps
            // the stance uneven.
            rightLeg.xRot = rightLeg.xRot * 0.5f + 0.12f; /* weight shift */
            leftLeg.xRot = leftLeg.xRot * 0.5f + 0.04f;
        }

        // te ramps over the first 14 ticks of deathTime, with the partial tick added for smooth
        // frames. For example, deathTime 7 with fade 0 gives te = 0.5, so sf = 0.5 and the body
        // drops 9 units. The return skips the state overlay below.
        if (king.deathTime > 0) {
            float te = Mth.clamp((king.deathTime + fade) / 14f, 0f, 1f);
            // Smoothstep, the same curve that ease uses, so the collapse starts and ends gently.
            float sf = te * te * (3 - 2 * te);
            body.y += 18f * sf;
            // The leg and offset targets are the same as the kneel in state 12, so a death from a
            // kneel changes little.
            rightLeg.xRot = Mth.lerp(sf, rightLeg.xRot, -1.50f);
            leftLeg.xRot = Mth.lerp(sf, leftLeg.xRot, -0.15f);
            leftLeg.y += 12f * sf;
            leftLeg.z += 6f * sf;
            rightLeg.y += 12f * sf;
            rightArm.xRot = Mth.lerp(sf, rightArm.xRot, 0f);
            leftArm.xRot = Mth.lerp(sf, leftArm.xRot, 0f);
            rightFore.xRot = Mth.lerp(sf, rightFore.xRot, -0.10f);
            leftFore.xRot = Mth.lerp(sf, leftFore.xRot, -0.10f);
            rightArm.zRot = Mth.lerp(sf, rightArm.zRot, 0.08f);
            leftArm.zRot = Mth.lerp(sf, leftArm.zRot, -0.08f);
            head.xRot = Mth.lerp(sf, head.xRot, 0.55f);
            head.yRot = Mth.lerp(sf, head.yRot, 0f);
            body.xRot = 0.12f * sf;
            return;
        }

        // State 0, or a time past the state's LEN entry, adds no overlay. s indexes Arash.LEN
        // directly, so every state value returned must be a valid index.
        int s = king.state();
        float t = king.stateTime(fade);
        if (s == 0 || t > Arash.LEN[s]) return;
        float L = Arash.LEN[s];
        // inW reaches 1 after 6 ticks. outW falls from 1 to 0 over ticks L-8 to L, and w takes the
        // smaller of the two. With L = 40 and t = 36, ((36 - 32) / 8) = 0.5 eases to 0.5, giving
        // outW 0.5 and w 0.5.
        float inW = ease(t / 6f); /* ~0.3 s blend */
        float outW = 1f - ease(((t - (L - 8f)) / 8f)); /* fade out over the last 8 ticks */
        float w = Math.min(inW, outW);

        /* Per-state pose layered over the procedural base. */
        switch (s) {
            // Only adds a slight head dip and body turn, scaled by w.
            case 1 -> {
                head.xRot += 0.12f * w;
                body.yRot += 0.05f * w;
            }
            // Releases the clasp first so the raised right arm blends from relaxed sides rather
            // than from behind the back.
            case 2 -> {
                release(w);
                pose(rightArm, w, -1.55f, -0.15f, 0.05f);
                pose(rightFore, w, -0.15f, 0f, 0f);
                pose(rightHand, w, -1.20f, 0f, 0f);
                pose(rightFingers, w, 0f, 0f, 0f);
                head.xRot = Mth.lerp(w, head.xRot, 0.05f);
            }
            case 3 -> {
                // The release uses its own 10-tick ease instead of w. spread rises over ticks
                // 14–26 and falls over ticks 38–52; at t = 20 it is ease(0.5) = 0.5.
                release(ease(t / 10f));
                float spread = ease((t - 14f) / 12f) * (1f - ease((t - 38f) / 14f));
                pose(rightArm, spread, -0.35f, 0f, 1.25f);
                pose(leftArm, spread, -0.35f, 0f, -1.25f);
                pose(rightFore, spread, -0.10f, 0f, 0f);
                pose(leftFore, spread, -0.10f, 0f, 0f);
                rightFingers.xRot = Mth.lerp(spread, rightFingers.xRot, 0.2f);
                leftFingers.xRot = Mth.lerp(spread, leftFingers.xRot, 0.2f);
                head.xRot = Mth.lerp(spread, head.xRot, -0.42f);
                body.xRot = -0.08f * spread;
            }
            case 4 -> {
                // raise lifts the arm overhead by tick 12. strike then brings it from -3.05 rad
                // down to -0.55 rad over ticks 15–19, and the other angles are lerped by the same
                // strike value.
                float raise = ease(t / 12f);
                float strike = ease((t - 15f) / 4f);
                float downA = Mth.lerp(strike, -3.05f, -0.55f);
                float downP = Mth.lerp(strike, -0.10f, 0.45f);
                float downR = Mth.lerp(strike, 0.05f, -0.35f);
                pose(rightArm, w * raise, downA, downP, downR);
                pose(rightFore, w * raise, -0.05f, 0f, 0f);
                pose(rightHand, w * raise, 0f, 0f, 0f);
                rightFingers.xRot = Mth.lerp(w, rightFingers.xRot, 0f);
                // The head tilts up only while the arm is raised and not yet striking, and drops
                // back to zero as strike reaches 1.
                float lookUp = w * raise * (1f - strike);
                head.xRot = Mth.lerp(lookUp, head.xRot, -0.55f);
                body.xRot = Mth.lerp(w, body.xRot, -0.10f * (1 - strike) + 0.12f * strike);
                // Assigned directly instead of lerped, so this replaces the procedural walk twist
                // for the length of the state.
                body.yRot = 0.25f * strike * w;
                leftArm.zRot = Mth.lerp(w, leftArm.zRot, -0.35f);
            }
            case 5 -> {
                // catchR brings the arm forward over 10 ticks. lunge, over ticks 12–17, swings the
                // arm's yaw and the body's turn from one side to the other.
                float catchR = ease(t / 10f);
                float lunge = ease((t - 12f) / 5f);
                pose(rightArm, w * catchR, -1.45f, Mth.lerp(lunge, 1.05f, -0.95f), 0f);
                pose(rightFore, w * catchR, Mth.lerp(lunge, -1.2f, -0.1f), 0f, 0f);
                pose(rightHand, w * catchR, Mth.lerp(lunge, 0f, -1.1f), 0f, 0f);
                body.yRot = Mth.lerp(lunge, 0.35f, -0.30f) * w;
                leftArm.zRot = Mth.lerp(w, leftArm.zRot, -0.30f);
            }
            case 6 -> {
                release(w);
                pose(rightArm, w, 0f, 0f, 0.05f);
                pose(leftArm, w, 0f, 0f, -0.05f);
                head.xRot = Mth.lerp(w, head.xRot, 0.2f);
            }
            case 7 -> {
                // Pitches the body forward and sweeps both arms back while the legs run on a fast
                // sine; sin(age * 2.2) repeats roughly every 2.9 ticks.
                release(w);
                body.xRot = Mth.lerp(w, body.xRot, 0.55f);
                head.xRot = Mth.lerp(w, head.xRot, -0.45f);
                pose(rightArm, w, 1.1f, 0f, 0.25f);
                pose(leftArm, w, 1.1f, 0f, -0.25f);
                float run = Mth.sin(ageInTicks * 2.2f);
                rightLeg.xRot = Mth.lerp(w, rightLeg.xRot, run * 1.1f);
                leftLeg.xRot = Mth.lerp(w, leftLeg.xRot, -run * 1.1f);
                coatRight.xRot = Mth.lerp(w, coatRight.xRot, 0.9f);
                coatLeft.xRot = Mth.lerp(w, coatLeft.xRot, 0.9f);
            }
            case 8 -> {
                // block rises over 8 ticks and falls over ticks 12–17. hold starts at tick 13 and
                // is scaled by outW instead of w, so the entry blend does not affect it.
                float block = ease(t / 8f) * (1f - ease((t - 12f) / 5f));
                float hold = ease((t - 13f) / 6f) * outW;
                pose(rightArm, block, -0.75f, 0.65f, 0f);
                pose(rightFore, block, -1.55f, 0f, 0f);
                if (hold > 0f) {
                    pose(rightArm, hold, -1.25f, 0.15f, 0f);
                    pose(rightFore, hold, -0.25f, 0f, 0f);
                    pose(rightHand, hold, 0.15f, 0f, 0f);
                    pose(rightFingers, hold, -0.70f, 0f, 0f);
                    pose(leftArm, hold, -0.35f, 0f, -0.65f);
                    pose(leftFore, hold, -0.40f, 0f, 0f);
                    head.xRot = Mth.lerp(hold, head.xRot, 0.30f);
                }
                // After tick 78 the fingers close to -1.60 rad over 3 ticks, and this overrides
                // the finger target that hold set.
                if (t > 78f) {
                    float grip = ease((t - 78f) / 3f);
                    rightFingers.xRot = Mth.lerp(grip, rightFingers.xRot, -1.60f);
                }
            }
            case 9 -> {
                // windUp peaks about tick 6 and fades over ticks 8–14 as swing rises. Taking the
                // larger of the two keeps the arm weighted through the handover, while swing moves
                // its targets from the back position to overhead.
                float windUp = ease(t / 6f) * (1f - ease((t - 8f) / 6f));
                float swing = ease((t - 8f) / 6f);
                pose(leftArm, w * Math.max(windUp, swing), Mth.lerp(swing, 0.55f, -2.1f), 0f,
                        Mth.lerp(swing, -0.5f, -0.25f));
                pose(leftFore, w, -0.2f, 0f, 0f);
                pose(leftHand, w, Mth.lerp(swing, 0f, -0.9f), 0f, 0f);
                body.xRot = Mth.lerp(w, body.xRot, 0.2f * windUp - 0.08f * swing);
                body.zRot = -0.06f * w;
            }
            case 10 -> {
                // A quick reach over 5 ticks, then a 3-tick sweep across the body that turns the
                // torso from +0.30 to -0.35 rad.
                float reach = ease(t / 5f);
                float sweep = ease((t - 5f) / 3f);
                pose(rightArm, w * reach, -1.35f, Mth.lerp(sweep, 1.0f, -0.85f), 0f);
                pose(rightFore, w * reach, Mth.lerp(sweep, -0.9f, -0.1f), 0f, 0f);
                body.yRot = Mth.lerp(sweep, 0.30f, -0.35f) * w;
            }
            case 11 -> {
                release(w);
                // raise runs from tick 2 to 14 and fades over ticks 44–53, while spread rises over
                // that same window. The spread poses come after the raise poses, so they lerp from
                // the raised pose rather than from the base.
                float raise = ease((t - 2f) / 12f) * (1f - ease((t - 44f) / 9f));
                float spread = ease((t - 44f) / 9f) * outW;
                pose(rightArm, raise, -2.9f, 0.15f, -0.42f);
                pose(leftArm, raise, -2.9f, -0.15f, 0.42f);
                pose(rightFore, raise, -0.12f, 0f, 0f);
                pose(leftFore, raise, -0.12f, 0f, 0f);
                pose(rightHand, raise, -0.25f, 0f, 0f);
                pose(leftHand, raise, -0.25f, 0f, 0f);
                // The fingers flutter around 0.3 rad. The left hand is offset by one radian of
                // phase so the hands do not move in step.
                rightFingers.xRot = Mth.lerp(raise, rightFingers.xRot, 0.3f + 0.06f * Mth.sin(ageInTicks * 0.9f));
                leftFingers.xRot = Mth.lerp(raise, leftFingers.xRot, 0.3f + 0.06f * Mth.sin(ageInTicks * 0.9f + 1f));
                pose(rightArm, spread, -0.4f, 0f, 1.15f);
                pose(leftArm, spread, -0.4f, 0f, -1.15f);
                head.xRot = Mth.lerp(raise, head.xRot, -0.7f);
                head.xRot = Mth.lerp(spread, head.xRot, 0.1f);
                body.xRot = Mth.lerp(w, body.xRot, -0.14f * raise + 0.06f * spread);
                coatRight.xRot += 0.3f * raise + 0.04f * Mth.sin(ageInTicks * 0.4f);
                coatLeft.xRot += 0.3f * raise + 0.04f * Mth.sin(ageInTicks * 0.4f + 1.2f);
                coatRight.zRot += 0.12f * raise;
                coatLeft.zRot -= 0.12f * raise;
                rightLeg.xRot = Mth.lerp(raise, rightLeg.xRot, 0.2f);
                leftLeg.xRot = Mth.lerp(raise, leftLeg.xRot, 0.08f);
            }
            case 12 -> {
                // rise holds the arm high until tick 14 and drops out by tick 17. kneel takes over
                // from tick 14 and fades out over ticks 50–63.
                float rise = ease(t / 10f) * (1f - ease((t - 14f) / 3f));
                float kneel = ease((t - 14f) / 3.5f) * (1f - ease((t - 50f) / 13f));
                release(w);
                rightFingers.xRot = Mth.lerp(w, rightFingers.xRot, -1.60f);
                pose(rightArm, rise, -2.75f, -0.2f, 0.25f);
                pose(rightFore, rise, -1.25f, 0f, 0f);
                pose(leftArm, rise, -0.7f, 0f, -1.15f);
                pose(leftFore, rise, -0.3f, 0f, 0f);
                rightLeg.xRot = Mth.lerp(rise, rightLeg.xRot, -0.95f);
                leftLeg.xRot = Mth.lerp(rise, leftLeg.xRot, -0.4f);
                body.xRot = Mth.lerp(rise, body.xRot, -0.12f);
                head.xRot = Mth.lerp(rise, head.xRot, 0.35f);
                coatRight.xRot = Mth.lerp(rise, coatRight.xRot, -0.5f);
                coatLeft.xRot = Mth.lerp(rise, coatLeft.xRot, -0.3f);
                if (kneel > 0f) {
                    // At full kneel the body sinks 22 units while each leg is moved 12 down, and
                    // the left leg also moves 6 in z, matching the death pose.
                    body.y += 22f * kneel;
                    rightLeg.xRot = Mth.lerp(kneel, rightLeg.xRot, -1.50f);
                    leftLeg.xRot = Mth.lerp(kneel, leftLeg.xRot, -0.15f);
                    leftLeg.y += 12f * kneel;
                    leftLeg.z += 6f * kneel;
                    rightLeg.y += 12f * kneel;
                    coatRight.xRot = Mth.lerp(kneel, coatRight.xRot, -0.9f);
                    coatLeft.xRot = Mth.lerp(kneel, coatLeft.xRot, 0.25f);
                    body.xRot = Mth.lerp(kneel, body.xRot, 0.62f);
                    pose(rightArm, kneel, -0.42f, 0.05f, 0.12f);
                    pose(rightFore, kneel, -0.15f, 0f, 0f);
                    pose(rightHand, kneel, 0.3f, 0f, 0f);
                    pose(leftArm, kneel, -0.1f, 0f, -0.85f);
                    pose(leftFore, kneel, -0.35f, 0f, 0f);
                    // The head eases from -0.1 to a deep -1.05 bow over ticks 24–34, inside the
                    // kneel weight.
                    float bow = ease((t - 24f) / 10f);
                    head.xRot = Mth.lerp(kneel, head.xRot, Mth.lerp(bow, -0.1f, -1.05f));
                }
            }
            case 13 -> {
                // A long state. channel ramps over ticks 20–100 and drops over ticks 268–276.
                // gather peaks near tick 276 unless spread has begun, and spread snaps in over
                // ticks 280–284.
                release(ease(t / 30f));
                float channel = ease((t - 20f) / 80f) * (1f - ease((t - 268f) / 8f));
                float spread = ease((t - 280f) / 4f) * outW;
                pose(rightArm, channel, -0.55f, 0f, 1.05f);
                pose(leftArm, channel, -0.55f, 0f, -1.05f);
                pose(rightFore, channel, -0.35f, 0f, 0f);
                pose(leftFore, channel, -0.35f, 0f, 0f);
                pose(rightHand, channel, -0.4f, 0f, 0f);
                pose(leftHand, channel, -0.4f, 0f, 0f);
                rightFingers.xRot = Mth.lerp(channel, rightFingers.xRot, 0.35f);
                leftFingers.xRot = Mth.lerp(channel, leftFingers.xRot, 0.35f);
                // Computed after the channel poses and applied after them, so it pulls the arms in
                // from the channel pose. Multiplying by (1 - spread) hands over to the spread
                // pose.
                float gather = ease((t - 266f) / 10f) * (1f - spread);
                pose(rightArm, gather, -0.9f, 0.6f, 0f);
                pose(leftArm, gather, -0.9f, -0.6f, 0f);
                pose(rightFore, gather, -1.40f, 0f, 0f);
                pose(leftFore, gather, -1.40f, 0f, 0f);
                pose(rightArm, spread, -0.3f, 0f, 1.4f);
                pose(leftArm, spread, -0.3f, 0f, -1.4f);
                head.xRot = Mth.lerp(channel, head.xRot, -0.55f);
                head.xRot = Mth.lerp(gather, head.xRot, 0.25f);
                body.xRot = Mth.lerp(w, body.xRot, -0.1f * channel + 0.12f * gather);
                coatRight.xRot += 0.35f * channel + 0.05f * Mth.sin(ageInTicks * 0.3f);
                coatLeft.xRot += 0.35f * channel + 0.05f * Mth.sin(ageInTicks * 0.3f + 1.1f);
                coatRight.zRot += 0.15f * channel;
                coatLeft.zRot -= 0.15f * channel;
                rightLeg.xRot = Mth.lerp(channel, rightLeg.xRot, 0.18f);
                leftLeg.xRot = Mth.lerp(channel, leftLeg.xRot, 0.06f);
            }
            case 14 -> {
                // raise runs ticks 2–12 and ends over ticks 34–40, while strike rises in the same
                // window. The fingers are lerped toward a near-closed -1.60 rad as the strike
                // lands.
                float raise = ease((t - 2f) / 10f) * (1f - ease((t - 34f) / 6f));
                float strike = ease((t - 34f) / 6f) * outW;
                pose(rightArm, raise, -2.95f, -0.1f, -0.15f);
                pose(rightFore, raise, -0.1f, 0f, 0f);
                pose(rightHand, raise, -0.2f, 0f, 0f);
                rightFingers.xRot = Mth.lerp(raise, rightFingers.xRot, 0.1f);
                pose(rightArm, strike, -0.55f, 0.35f, 0.1f);
                pose(rightFore, strike, -0.8f, 0f, 0f);
                rightFingers.xRot = Mth.lerp(strike, rightFingers.xRot, -1.60f);
                head.xRot = Mth.lerp(raise, head.xRot, -0.6f);
                body.xRot = Mth.lerp(w, body.xRot, -0.08f * raise + 0.15f * strike);
                leftArm.zRot = Mth.lerp(w, leftArm.zRot, -0.4f);
            }
            case 15 -> {
                // The same raise-and-strike scheme with shorter timing: raise by tick 10, strike
                // over ticks 28–32.
                float raise = ease((t - 2f) / 8f) * (1f - ease((t - 28f) / 4f));
                float strike = ease((t - 28f) / 4f) * outW;
                pose(rightArm, raise, -3.0f, 0f, -0.08f);
                pose(rightFore, raise, 0f, 0f, 0f);
                pose(rightArm, strike, -1.35f, 0.1f, 0f);
                pose(rightFore, strike, -0.05f, 0f, 0f);
                pose(rightHand, strike, -0.3f, 0f, 0f);
                rightFingers.xRot = Mth.lerp(w, rightFingers.xRot, 0f);
                head.xRot = Mth.lerp(raise, head.xRot, -0.5f);
                leftArm.zRot = Mth.lerp(w, leftArm.zRot, -0.3f);
            }
            case 16 -> {
                // The left arm reaches out between ticks 2 and 30 while the right arm does the
                // sweep described below.
                float reach = ease((t - 2f) / 10f) * (1f - ease((t - 24f) / 6f));
                pose(leftArm, reach, -1.6f, 0.15f, -0.05f);
                pose(leftFore, reach, -0.1f, 0f, 0f);
                pose(leftHand, reach, -1.25f, 0f, 0f);
                leftFingers.xRot = Mth.lerp(reach, leftFingers.xRot, 0f);
                /* back-and-forth sweep between ticks 24 and 80 */
                float sweep = t > 24f && t < 80f ? 0.5f + 0.5f * Mth.sin(t * 0.57f) : 0f;
                // sin(t * 0.57) repeats roughly every 11 ticks. The same sweep value (0..1) sets
                // both the pose weight and the yaw target, so the arm fades toward the centre at
                // each end of a stroke.
                pose(rightArm, w * sweep, -1.4f, Mth.lerp(sweep, 0.9f, -0.9f), 0f);
                pose(rightFore, w * sweep, -0.2f, 0f, 0f);
                head.xRot = Mth.lerp(reach, head.xRot, 0.05f);
            }
            case 17 -> {
                // A single hold weight from tick 2 to the state's end. The right fingers tremble
                // around -0.9 rad.
                float hold = ease((t - 2f) / 10f) * outW;
                pose(rightArm, hold, -1.5f, 0.05f, 0f);
                pose(rightFore, hold, -0.15f, 0f, 0f);
                pose(rightHand, hold, 0.4f, 0f, 0f);
                rightFingers.xRot = Mth.lerp(hold, rightFingers.xRot, -0.9f + 0.15f * Mth.sin(ageInTicks * 0.8f));
                pose(leftArm, hold, -0.25f, 0f, -0.55f);
                head.xRot = Mth.lerp(hold, head.xRot, 0.1f);
            }
            case 18 -> {
                release(w);
                // bow lowers the head for most of the state and ends over ticks 66–74. settle then
                // spreads the arms and lifts the head until outW fades it.
                float bow = ease(t / 12f) * (1f - ease((t - 66f) / 8f));
                float settle = ease((t - 68f) / 10f) * outW;
                head.xRot = Mth.lerp(bow, head.xRot, 0.6f);
                body.xRot = Mth.lerp(bow, body.xRot, 0.1f);
                pose(rightArm, settle, -0.4f, 0f, 1.2f);
                pose(leftArm, settle, -0.4f, 0f, -1.2f);
                pose(rightFore, settle, -0.2f, 0f, 0f);
                pose(leftFore, settle, -0.2f, 0f, 0f);
                head.xRot = Mth.lerp(settle, head.xRot, -0.35f);
            }
            // States without a case add no overlay.
            default -> {
            }
        }
    }

    /** Behind-back clasp used by the calm idle; weight 0..1. */
    private void behindBack(float w) {
        // The left-side targets negate the right-side y and z, so the clasp is mirror-symmetric.
        pose(rightArm, w, 0.512f, -0.141f, 0.036f);
        pose(leftArm, w, 0.512f, 0.141f, -0.036f);
        pose(rightFore, w, -0.234f, -0.257f, -0.953f);
        pose(leftFore, w, -0.234f, 0.257f, 0.953f);
        pose(rightHand, w, -0.069f, 0f, 0f);
        pose(leftHand, w, -0.069f, 0f, 0f);
        pose(rightFingers, w, 0.35f, 0f, 0f);
        pose(leftFingers, w, 0.35f, 0f, 0f);
    }

    /** Arms relaxed at the sides; weight 0..1. */
    private void release(float w) {
        // With zero weight there is nothing to blend, so the six pose calls are skipped.
        if (w <= 0f) return;
        pose(rightArm, w, 0f, 0f, 0.10f);
        pose(leftArm, w, 0f, 0f, -0.10f);
        pose(rightFore, w, -0.10f, 0f, 0f);
        pose(leftFore, w, -0.10f, 0f, 0f);
        pose(rightHand, w, 0f, 0f, 0f);
        pose(leftHand, w, 0f, 0f, 0f);
    }

    /** Lerp one part's rotation toward the target by weight w. */
    private static void pose(ModelPart part, float w, float x, float y, float z) {
        // Mth.lerp does not clamp, so a weight above 1 would overshoot the target. Every weight
        // passed here is built from ease, w, outW, a 0..1 sine, or 1.
        if (w <= 0f) return;
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }

    /**
     * Smoothstep: clamps t to 0..1, then returns 3t² - 2t³. For example, ease(0.25) = 0.15625 and
     * ease(0.5) = 0.5, and negative inputs give 0, which is why time windows can pass (t - start)
     * / span directly.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Child names here must match the getChild lookups in the constructor. The flowers and the
     * face thorn are not cached, so they only move with their parents.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The legs share the body's pivot height of -15, and each box hangs 39 units down from it.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(340, 0).addBox(-6.0F, 0.0F, -6.0F, 12.0F, 39.0F, 12.0F), PartPose.offsetAndRotation(-6.3F, -15.0F, 0.6F, 0.0F, 0.0F, 0.0F));

        // mirror() flips the texture for the left copy and is switched off again so later boxes
        // are not flipped.
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(340, 0).mirror().addBox(-6.0F, 0.0F, -6.0F, 12.0F, 39.0F, 12.0F).mirror(false), PartPose.offsetAndRotation(6.3F, -15.0F, 0.6F, 0.0F, 0.0F, 0.0F));

        // The body's pivot is at its base; the torso box and the upper block extend upward from
        // it.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(96, 0).addBox(-13.5F, -39.0F, -7.2F, 27.0F, 39.0F, 14.4F)
                .texOffs(388, 0).addBox(-9.9F, -46.2F, -8.1F, 19.8F, 9.6F, 16.2F), PartPose.offsetAndRotation(0.0F, -15.0F, 0.6F, 0.0F, 0.0F, 0.0F));

        body.addOrReplaceChild("coat_right", CubeListBuilder.create()
                .texOffs(278, 0).addBox(-7.35F, 0.0F, -8.1F, 14.7F, 28.8F, 16.2F), PartPose.offsetAndRotation(-7.2F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Kept in a variable so that flower_c can be attached to it and swing with the left coat.
        PartDefinition cL = body.addOrReplaceChild("coat_left", CubeListBuilder.create()
                .texOffs(278, 0).mirror().addBox(-7.35F, 0.0F, -8.1F, 14.7F, 28.8F, 16.2F).mirror(false), PartPose.offsetAndRotation(7.2F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Each flower is a zero-depth plane with a small box in front. flower_a and flower_b are
        // fixed to the body at different roll angles.
        body.addOrReplaceChild("flower_a", CubeListBuilder.create()
                .texOffs(433, 37).addBox(-4.05F, -4.05F, -0.75F, 8.1F, 8.1F, 0.0F)
                .texOffs(496, 19).addBox(-1.8F, -1.8F, -2.25F, 3.6F, 3.6F, 2.1F), PartPose.offsetAndRotation(9.9F, -33.9F, -7.35F, 0.0F, 0.0F, 0.3F));

        body.addOrReplaceChild("flower_b", CubeListBuilder.create()
                .texOffs(433, 37).addBox(-4.05F, -4.05F, -0.75F, 8.1F, 8.1F, 0.0F)
                .texOffs(496, 19).addBox(-1.8F, -1.8F, -2.25F, 3.6F, 3.6F, 2.1F), PartPose.offsetAndRotation(5.4F, -25.2F, -7.35F, 0.0F, 0.0F, -0.4F));

        cL.addOrReplaceChild("flower_c", CubeListBuilder.create()
                .texOffs(433, 37).addBox(-4.05F, -4.05F, -0.75F, 8.1F, 8.1F, 0.0F)
                .texOffs(496, 19).addBox(-1.8F, -1.8F, -2.25F, 3.6F, 3.6F, 2.1F), PartPose.offsetAndRotation(1.8F, 19.2F, -8.25F, 0.0F, 0.0F, 0.7F));

        /* Back fan: two vertical planes crossing (a cross billboard — visible from every angle). */
        body.addOrReplaceChild("thorns", CubeListBuilder.create()
                .texOffs(433, 48).addBox(-9.0F, -30.0F, 0.0F, 18.0F, 30.0F, 0.0F)
                .texOffs(460, 0).addBox(0.0F, -30.0F, -9.0F, 0.0F, 30.0F, 18.0F), PartPose.offsetAndRotation(10.8F, -37.2F, 2.4F, -0.12F, 0.0F, 0.18F));

        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-12.0F, -25.8F, -12.0F, 24.0F, 25.8F, 24.0F)
                .texOffs(179, 0).addBox(-12.9F, -28.5F, -10.2F, 25.8F, 4.8F, 23.4F)
                .texOffs(56, 54).addBox(-12.6F, -29.4F, -13.05F, 25.2F, 7.2F, 4.8F)
                .texOffs(0, 50).addBox(-12.9F, -25.8F, 11.7F, 25.8F, 15.6F, 2.1F)
                .texOffs(235, 29).addBox(-13.05F, -25.2F, -7.8F, 1.2F, 10.2F, 19.8F)
                .texOffs(235, 29).mirror().addBox(11.85F, -25.2F, -7.8F, 1.2F, 10.2F, 19.8F).mirror(false), PartPose.offsetAndRotation(0.0F, -43.8F, -0.6F, 0.0F, 0.0F, 0.0F));
        // Attached to the head, so it follows head yaw, pitch and the body roll correction.
        head.addOrReplaceChild("facethorn", CubeListBuilder.create()
                .texOffs(433, 26).addBox(-3.6F, -9.6F, 0.0F, 9.6F, 10.8F, 0.0F)
                .texOffs(496, 0).addBox(1.8F, -9.6F, -3.6F, 0.0F, 10.8F, 7.8F), PartPose.offsetAndRotation(9.6F, -19.2F, -10.8F, 0.0F, -0.5F, 0.25F));

        // The arm chain stacks pivots down the arm: forearm at 19.8 below the shoulder, hand at
        // 16.8, fingers at 7.8. Each child pivots near the end of its parent's box.
        PartDefinition rArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(179, 29).addBox(-6.9F, -4.8F, -6.9F, 13.8F, 12.0F, 13.8F)
                .texOffs(388, 26).addBox(-5.55F, 0.0F, -5.55F, 11.1F, 21.0F, 11.1F), PartPose.offsetAndRotation(-17.1F, -34.8F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition rFore = rArm.addOrReplaceChild("right_fore", CubeListBuilder.create()
                .texOffs(277, 45).addBox(-5.25F, 0.0F, -5.25F, 10.5F, 16.8F, 10.5F)
                .texOffs(319, 51).addBox(-5.85F, 12.6F, -5.85F, 11.7F, 4.8F, 11.7F), PartPose.offsetAndRotation(0.0F, 19.8F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition rHand = rFore.addOrReplaceChild("right_hand", CubeListBuilder.create()
                .texOffs(469, 48).addBox(-3.9F, 0.0F, -4.35F, 7.8F, 7.8F, 8.7F), PartPose.offsetAndRotation(0.0F, 16.8F, 0.0F, 0.0F, 0.0F, 0.0F));

        rHand.addOrReplaceChild("right_fingers", CubeListBuilder.create()
                .texOffs(117, 54).addBox(-3.75F, 0.0F, -4.2F, 7.5F, 6.0F, 8.4F), PartPose.offsetAndRotation(0.0F, 7.8F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition lArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(179, 29).mirror().addBox(-6.9F, -4.8F, -6.9F, 13.8F, 12.0F, 13.8F).mirror(false)
                .texOffs(388, 26).mirror().addBox(-5.55F, 0.0F, -5.55F, 11.1F, 21.0F, 11.1F).mirror(false), PartPose.offsetAndRotation(17.1F, -34.8F, 0.0F, 0.0F, 0.0F, 0.0F));
        // mirror() is called before the first texOffs, so both forearm boxes are flipped. The same
        // pattern is used for the left hand and fingers.
        PartDefinition lFore = lArm.addOrReplaceChild("left_fore", CubeListBuilder.create().mirror()
                .texOffs(277, 45).addBox(-5.25F, 0.0F, -5.25F, 10.5F, 16.8F, 10.5F).mirror(false)
                .texOffs(319, 51).mirror().addBox(-5.85F, 12.6F, -5.85F, 11.7F, 4.8F, 11.7F).mirror(false), PartPose.offsetAndRotation(0.0F, 19.8F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition lHand = lFore.addOrReplaceChild("left_hand", CubeListBuilder.create().mirror()
                .texOffs(469, 48).addBox(-3.9F, 0.0F, -4.35F, 7.8F, 7.8F, 8.7F).mirror(false), PartPose.offsetAndRotation(0.0F, 16.8F, 0.0F, 0.0F, 0.0F, 0.0F));

        lHand.addOrReplaceChild("left_fingers", CubeListBuilder.create().mirror()
                .texOffs(117, 54).addBox(-3.75F, 0.0F, -4.2F, 7.5F, 6.0F, 8.4F).mirror(false), PartPose.offsetAndRotation(0.0F, 7.8F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The 512×256 texture size sets the UV scale for every texOffs above.
        return LayerDefinition.create(mesh, 512, 256);
    }
}
