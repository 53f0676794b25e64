/*
 * Builds the Falkreth boss mesh and poses it each frame from a flat array of named animation
 * channels. setupAnim resets every part, fills the channel array v from one clip source: a
 * preview, the fall, the death, the intro or the clips for the entity's state. It then adds the
 * procedural gait, breathing and jaw motion on top, and hands v to apply. apply turns channels
 * into part rotations and offsets, using matrix frames in placeMace to orient the mace and a
 * two-bone solver in reach to place each foot. After that, cape, licks, mane, cloth, ribs, heart
 * and child are offset from the final rotations, so they must run after apply. renderToBuffer
 * scales vertex alpha by the public alpha field.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.client.cutscene.Cine;
import com.torrolor.saga.entity.Falkreth;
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
import net.minecraft.util.Mth;

/**
 * Model for the Falkreth boss. Poses come from the "falkreth" clip bank, picked by the entity's
 * state, plus a procedural gait, secondary motion on cape, licks and mane, and two-bone leg IK.
 */
@SuppressWarnings("unused")
public class FalkrethModel extends HierarchicalModel<Falkreth> {

    /**
     * Layer key pairing the id from Aoso.id("falkreth") with the "main" layer name, under which
     * the mesh from createBodyLayer is identified.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("falkreth"), "main");

    private static final float S = 2.0F;
    private static final int CAPE = 7, LICKS = 4, RIBS = 4;

    /**
     * Top of the baked part tree; setupAnim resets every descendant through it and root() hands it
     * to the superclass.
     */
    private final ModelPart root;
    /**
     * hips, body and both legs are sibling children of root, so hip rotation carries neither the
     * torso nor the legs; apply gives the body half the hip yaw and reach poses the legs on its
     * own.
     */
    private final ModelPart hips;
    // hips children
    private final ModelPart cloth;
    /**
     * cloth and backrag are children of hips; after apply they counter-rotate against the final
     * hip pitch so they hang instead of tilting fully with it.
     */
    private final ModelPart backrag;
    // body and its children
    private final ModelPart body;
    /**
     * Chain neck > head > jaw; apply splits head-tracking yaw between neck and head, and the mane
     * planes hang from head.
     */
    private final ModelPart neck;
    // neck > head
    private final ModelPart head;
    private final ModelPart jaw;
    // body
    private final ModelPart sternum;
    /**
     * Scaled every frame by the heartbeat pulse, more strongly as the chest opens.
     */
    private final ModelPart heart;
    /**
     * Child of body, drawn at 1.35 scale, bobbed by the heartbeat, with wings, arms and head
     * driven by the aura and death weight.
     */
    private final ModelPart child;
    private final ModelPart kidhead;

    // paired limbs, index 0 = right, 1 = left

    private final ModelPart[] leg = new ModelPart[2], shin = new ModelPart[2], foot = new ModelPart[2];
    /**
     * Index 0 is the right side throughout; the right hand carries the mace and the left hand the
     * four claws.
     */
    private final ModelPart[] arm = new ModelPart[2];
    private final ModelPart[] forearm = new ModelPart[2], hand = new ModelPart[2];
    /**
     * Four ribs per side, index 0 highest on the chest; setupAnim opens them with weights
     * staggered by index.
     */
    private final ModelPart[] ribR = new ModelPart[4], ribL = new ModelPart[4];
    // secondary-motion parts
    private final ModelPart[] cape = new ModelPart[7], lick = new ModelPart[4];
    /**
     * Index 0 holds the parts named with the "_r" suffix; setupAnim mirrors them with a sign of -1
     * for index 0.
     */
    private final ModelPart[] kidarm = new ModelPart[2], kidwing = new ModelPart[2];
    /**
     * mane holds three flat planes on the head, claw the four upper claw segments on the left
     * hand; the lower claw segments are not held and follow their parents.
     */
    private final ModelPart[] mane = new ModelPart[3], claw = new ModelPart[4];
    /**
     * mace is a child of the right hand whose rotation placeMace rewrites every frame, and whose
     * offset it rewrites while dropping.
     */
    private final ModelPart mace, macehead;

    /** Clip bank for the channels in {@link #CHANNELS}. */
    private AnimSet anims = AnimSet.load("falkreth", CHANNELS);
    /**
     * Per-frame channel accumulator, one float per CHANNELS entry in the same order; zeroed at the
     * start of setupAnim, added to by clips and procedural layers, then read by apply.
     */
    private final float[] v = new float[CHANNELS.length];
    /**
     * Scratch buffer of the same length, passed to BossAnim.mix.
     */
    private final float[] tmp = new float[CHANNELS.length];

    /**
     * Looks each animated part up by the names createBodyLayer gives it; ModelPart.getChild throws
     * when a name is absent, so renaming a part in the layer must be mirrored here.
     */
    public FalkrethModel(ModelPart root) {
        this.root = root;
        hips = root.getChild("hips");
        cloth = hips.getChild("cloth");
        backrag = hips.getChild("backrag");
        body = root.getChild("body");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        jaw = head.getChild("jaw");
        sternum = body.getChild("sternum");
        heart = body.getChild("heart");
        child = body.getChild("child");
        kidhead = child.getChild("kidhead");

        // Limb names use full side words while the child's parts use one-letter suffixes; index 0
        // takes the right-side name in both arrays.
        String[] side = {"right", "left"};
        String[] s = {"r", "l"};
        for (int i = 0; i < 2; i++) {
            leg[i] = root.getChild(side[i] + "_leg");
            shin[i] = leg[i].getChild(side[i] + "_shin");
            foot[i] = shin[i].getChild(side[i] + "_foot");

            arm[i] = body.getChild(side[i] + "_arm");
            forearm[i] = arm[i].getChild(side[i] + "_forearm");
            hand[i] = forearm[i].getChild(side[i] + "_hand");
            kidarm[i] = child.getChild("kidarm_" + s[i]);
            kidwing[i] = child.getChild("kidwing_" + s[i]);
        }
        // The mace hangs from hand[0], the right hand, which is why placeMace composes the right
        // arm chain; the claws are read from hand[1].
        mace = hand[0].getChild("mace");
        macehead = mace.getChild("macehead");
        for (int i = 0; i < 4; i++) {
            claw[i] = hand[1].getChild("left_claw" + i);
        }


        // Loop counts of 4, 7, 4 and 3 must match both the array sizes above and the numbered
        // parts createBodyLayer adds, or getChild fails.
        for (int i = 0; i < 4; i++) {
            ribR[i] = body.getChild("rib_r" + i);
            ribL[i] = body.getChild("rib_l" + i);
        }
        for (int i = 0; i < 7; i++) {
            cape[i] = body.getChild("cape_" + i);
        }
        for (int i = 0; i < 4; i++) {
            lick[i] = body.getChild("lick_" + i);
        }
        for (int i = 0; i < 3; i++) {
            mane[i] = head.getChild("mane_" + i);
        }
    }

    // ---- channel indices (file order; see AnimSet.load + call sites) ----
    public static final String[] CHANNELS = {
            "root.x", "root.y", "root.z",
            "hips.rx", "hips.ry", "hips.rz",
            "body.rx", "body.ry", "body.rz",
            "neck.rx", "neck.ry",
            "head.rx", "head.ry", "head.rz",
            "jaw.rx",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "foreR.ry", "handR.rx", "handR.rz",
            "mace.rx", "mace.ry", "mace.rz", "mace.rel", "mace.drop",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "foreL.ry", "handL.rx", "handL.rz", "claw.rx",
            // leg IK targets
            "footR.x", "footR.y", "footR.z", "footR.rx", "legR.rz",
            "footL.x", "footL.y", "footL.z", "footL.rx", "legL.rz",
            "cape.rx",
            "nowalk", "nolook"
    };
    /**
     * Each constant equals its name's position in CHANNELS; inserting or reordering a name means
     * shifting every later constant, and also walk's literal bases 35 and 40, which are FOOTR_X
     * and FOOTL_X.
     */
    private static final int ROOT_X = 0, ROOT_Y = 1, ROOT_Z = 2, HIPS_RX = 3, HIPS_RY = 4, HIPS_RZ = 5, BODY_RX = 6, BODY_RY = 7, BODY_RZ = 8, NECK_RX = 9, NECK_RY = 10, HEAD_RX = 11, HEAD_RY = 12, HEAD_RZ = 13, JAW_RX = 14, ARMR_RX = 15, ARMR_RY = 16, ARMR_RZ = 17, FORER_RX = 18, FORER_RY = 19, HANDR_RX = 20, HANDR_RZ = 21, MACE_RX = 22, MACE_RY = 23, MACE_RZ = 24, MACE_REL = 25, MACE_DROP = 26, ARML_RX = 27, ARML_RY = 28, ARML_RZ = 29, FOREL_RX = 30, FOREL_RY = 31, HANDL_RX = 32, HANDL_RZ = 33, CLAW_RX = 34, FOOTR_X = 35, FOOTR_Y = 36, FOOTR_Z = 37, FOOTR_RX = 38, LEGR_RZ = 39, FOOTL_X = 40, FOOTL_Y = 41, FOOTL_Z = 42, FOOTL_RX = 43, LEGL_RZ = 44, CAPE_RX = 45, NOWALK = 46, NOLOOK = 47;

    // ---- geometry (model units; 1/16 block) ----
    // Leg IK segment lengths and rest angles

    private static final float THIGH = (float) Math.hypot(10.6, 0.4), SHIN = 9.2F;
    /**
     * THIGH is the length of the vector (10.6, 0.4) and THIGH_OFF its angle from +Y, about -0.0377
     * rad, so the thigh bone points slightly toward -Z at zero rotation. REST_THIGH and REST_SHIN
     * equal the leg and shin rest pitches in createBodyLayer.
     */
    private static final float THIGH_OFF = (float) Math.atan2(-0.4, 10.6), REST_THIGH = -0.45F, REST_SHIN = 0.95F;
    /**
     * Double-pulse heartbeat: p is the phase within one cd-second cycle, and two Gaussian bumps
     * peak at 10% (height 1) and 30% (height 0.7) of it, with the result near 0 between them.
     * Example: t = 0.16 and cd = 1.6 give p = 0.1, so the first term is 1 and the second is
     * exp(-11.1), almost 0.
     */
    public static float beat(float t, float cd) {
        float p = (t % cd) / cd;
        return (float) (Math.exp(-Math.pow((p - 0.1) / 0.05, 2)) + 0.7 * Math.exp(-Math.pow((p - 0.3) / 0.06, 2)));
    }

    /**
     * Maps the entity's numeric state to a clip name; state 2 picks stompR when stompSide is 0 and
     * stompL otherwise. Any state not listed falls back to idle.
     */
    private static String clipOf(int state, Falkreth f) {
        return switch (state) {
            case 3 -> "slam";
            case 4 -> "sweep";
            case 9 -> "roar";
            case 10 -> "leap";
            case 5 -> "gaze";
            case 6 -> "cage";
            case 2 -> f.stompSide() == 0 ? "stompR" : "stompL";
            case 7 -> "embers";
            case 8 -> "stagger";
            case 12 -> "verdict2";
            case 11 -> "march";
            default -> "idle";
        };
    }

    /**
     * Fixed order: reset every part, fill v from one clip source, add gait, breathing and jaw onto
     * v, convert v into part transforms, then add secondary motion that reads the transforms apply
     * produced. Because resetPose runs first, each += below is relative to the layer's rest pose
     * rather than to the previous frame.
     */
    @Override
    public void setupAnim(Falkreth f, float ws, float wa, float ageInTicks, float netHeadYaw, float headPitch) {
        root.getAllParts().forEach(ModelPart::resetPose);
        // ageInTicks is whole ticks plus the partial tick, so t is the fraction into the current
        // tick, which the entity time queries take.
        float t = ageInTicks - f.tickCount;
        // death and intro count as inactive when negative; chest later opens ribs and sternum and
        // enlarges the heart beat, and aura folds the child's wings.
        float intro = f.introTime(t), death = f.deathSeconds(), chest = f.openAmount(t), aura = f.shield(t);

        // v persists across frames and clips add into it, so it must be zeroed first.
        Arrays.fill(v, 0);
        anims = anims.fresh();
        var preview = Preview.get("falkreth");
        // Horizontal distance moved since the previous tick; walk converts it into stride length.
        float moving = (float) Math.hypot(f.getX() - f.xo, f.getZ() - f.zo);
        // Priority of clip sources: a "walk" preview, any other previewed clip the bank has, the
        // fall, the death, the intro, and finally the state clips. The walk preview plays idle and
        // fakes motion with wa = 1 and moving = 0.3, so walk gets full weight and a stride of 0.3
        // / 0.1 * 2π * 0.6 ≈ 11.3.
        if (preview != null && preview.clip.equals("walk")) {
            anims.clip("idle").addTo(v, ageInTicks / 20F, 1);
            ws = preview.time(0) * 10F;
            wa = 1F;
            moving = 0.3F;
        } else if (preview != null && anims.has(preview.clip)) {
            // Setting wa to 0 removes the gait so the previewed clip is seen alone; a preview
            // naming a clip the bank lacks falls through to the live branches.
            Clip clip = anims.clip(preview.clip);
            clip.addTo(v, preview.time(clip.length), 1);
            wa = 0;
        } else if (f.fell()) {
            // While state 13 runs and no death timer is active, the fall clip follows the client
            // state time in seconds; otherwise it is held at 9 s, and the min with the clip length
            // caps that at the clip's end.
            float sec = f.getState() == 13 && death < 0 ? f.getClientStateTicks(t) / 20F : 9F;
            anims.clip("fall").addTo(v, Math.min(sec, anims.clip("fall").length), 1);
            wa = 0;
        } else if (death >= 0) {
            // Fade the current action clip out while the death clip fades in
            float blend = AnimSet.smooth(death / 0.35F);
            // blend is AnimSet.smooth of death / 0.35, whose argument reaches 1 at 0.35 s. Until
            // blend hits 1 the live clips still play and are scaled by 1 - blend, so live and
            // death poses sum as a cross-fade; after that the live clips are skipped.
            if (blend < 1) {
                anims.play(v, f.clock, t, s -> clipOf(s, f));
            }
            if (blend < 1) {
                for (int i = 0; i < v.length; i++) {
                    v[i] *= 1 - blend;
                }
            }
            anims.clip("death").addTo(v, death, blend);
            // With wa at 0 no gait is drawn for the rest of the death.
            wa = 0;
        } else if (intro >= 0) {
            // This branch leaves wa as passed in, so the gait can still layer over the intro clip
            // when the entity moves.
            anims.clip("intro").addTo(v, intro, 1);
        } else {
            // Normal case: state clips are played from the entity clock, then BossAnim.mix adds
            // its layers using tmp as scratch.
            anims.play(v, f.clock, t, s -> clipOf(s, f));
            BossAnim.mix(f, anims, v, tmp, t);
        }

        // Procedural gait, scaled by walk speed and suppressed by the nowalk channel
        float draw = Mth.clamp(wa * 1.6F, 0, 1) * (1 - Mth.clamp(v[NOWALK], 0, 1));
        // draw reaches full weight at wa = 0.625, e.g. wa = 0.3 gives 0.48, and a NOWALK value of
        // 1 cancels it. walk receives wa floored at 0.2, which keeps its stride division away from
        // zero.
        if (draw > 0.001F) {
            walk(v, draw, ws, Math.max(0.2F, wa), moving);
        }

        // Breathing
        float b = Mth.sin(ageInTicks * 0.06F);
        // The sine has a period of about 105 ticks (2π / 0.06); it pitches the body and moves the
        // two arm rolls in opposite directions.
        v[BODY_RX] += 0.012F * b;
        v[ARMR_RZ] += 0.010F * b;
        v[ARML_RZ] -= 0.010F * b;

        // Jaw idle motion
        v[JAW_RX] += 0.04F * Mth.sin(ageInTicks * 0.09F);


        // Channels to part transforms.
        apply(v, f, ageInTicks, netHeadYaw, headPitch);

        // Secondary parts follow the final body and hips rotation.
        float bodyFinal = body.xRot, hipsFinal = hips.xRot;
        // Each panel sways with a phase offset of 1.3 rad per index, adds 0.3 * draw and the
        // shared CAPE_RX channel, and counters body pitch. Example: a final body pitch of 0.26
        // lowers the cape angle by 0.85 * 0.2 = 0.17, while pitches below -0.34 add no further
        // lift because of the max.
        for (int i = 0; i < 7; i++) {
            cape[i].xRot += 0.06F * Mth.sin(ageInTicks * 0.07F + i * 1.3F) + 0.30F * draw + v[CAPE_RX] - 0.85F * Math.max(-0.4F, bodyFinal - 0.06F);
            // Roll subtracts 60% of the body roll, so the panels, which inherit that roll as
            // body's children, stay nearer vertical.
            cape[i].zRot += 0.03F * Mth.sin(ageInTicks * 0.05F + i) - 0.6F * body.zRot;
        }
        for (int i = 0; i < 4; i++) {
            // Licks counter half the body pitch; the mane below counters 40% of head plus body
            // pitch, each with its own sway phase per index.
            lick[i].xRot += 0.12F * Mth.sin(ageInTicks * 0.23F + i * 1.7F) - 0.5F * bodyFinal;
        }
        for (int i = 0; i < 3; i++) {
            mane[i].xRot += 0.1F * Mth.sin(ageInTicks * 0.19F + i * 2.1F) - 0.4F * (head.xRot + bodyFinal);
        }

        // The front cloth counters 80% of hip pitch, tilts further as ROOT_Y rises above 0 at
        // 0.048 per unit, and flutters with the walk phase; negative ROOT_Y adds nothing.
        cloth.xRot += -0.8F * hipsFinal - 0.6F * Math.max(0, v[ROOT_Y]) * 0.08F - 0.05F * Mth.sin(ws * 0.1F) * draw;
        // The back rag swings 0.12 with full gait weight and counters hip pitch like the cloth.
        backrag.xRot += 0.12F * draw - 0.8F * hipsFinal;


        // Each rib opens by o, staggered 0.08 per index so lower ribs lag: chest = 0.5 gives o =
        // 0.625 for rib 0 and 0.385 for rib 3; rib 0 is fully open from chest = 0.8, rib 3 from
        // 0.992. Opposite signs per side swing both rib tips toward -Z, up to 1.25 rad of yaw.
        for (int i = 0; i < 4; i++) {
            float o = Mth.clamp(chest * 1.25F - i * 0.08F, 0, 1);
            ribR[i].yRot += 1.25F * o;
            ribL[i].yRot -= 1.25F * o;
            ribR[i].zRot += 0.15F * o;
            ribL[i].zRot -= 0.15F * o;
        }
        // chest cavity opens on the sternum
        sternum.xRot -= 2.7F * chest;


        // child is drawn enlarged
        child.xScale = child.yScale = child.zScale = 1.35F;

        // elapsed is ageInTicks in seconds. The heart stops (dying = 0) once death reaches 7.5 s;
        // before that each cycle lengthens by 0.35 s per second of death, e.g. 1.6 s alive and 2.3
        // s at death = 2.
        float elapsed = ageInTicks / 20F;
        float dying = death >= 7.5F ? 0 : beat(elapsed, death >= 0 ? 1.6F + death * 0.35F : 1.6F);
        // At a beat peak the heart grows by 8% with a closed chest and 16% fully open; chest = 0.5
        // gives 1.12.
        float pulse = 1 + dying * (0.08F + 0.08F * chest);
        // The three axes use slightly different factors of the same pulse, so the heart does not
        // grow uniformly.
        heart.xScale = pulse;
        heart.yScale = pulse * 1.04F;
        heart.zScale = pulse * 0.95F;


        // a is the larger of the entity's shield value and, during death, Cine.ramp of the death
        // time with bounds 3 and 4; it fades out the idle wing flutter and drives the folded pose.
        float a = Math.max(aura, death >= 0 ? Cine.ramp(death, 3F, 4F) : 0);
        for (int i = 0; i < 2; i++) {
            // sign is -1 for the right wing and arm, mirroring the left; at a = 1 the flutter term
            // vanishes and each wing yaws 1.1 rad by its side sign.
            float sign = i == 0 ? -1 : 1;
            kidwing[i].yRot += sign * (0.2F * Mth.sin(ageInTicks * 0.1F) * (1 - a) - 1.1F * a);
            kidwing[i].xRot += -0.35F * a;
            kidarm[i].xRot += -0.4F * a;
            kidarm[i].zRot += sign * 0.25F * a;
        }
        // The child shifts along +Y, downward in model space, by up to 0.3 units at a beat peak
        // and not at all once the heart has stopped.
        child.y += dying * 0.15F * 2F;

        // flinch applies only in state 6, the "cage" clip, shaped by Cine.window over the entity
        // clock time with bounds 4.6 and 7.6 and two further arguments of 0.6; it turns the
        // child's head.
        float flinch = f.getState() == 6 ? Cine.window(f.clock.time(t), 4.6F, 7.6F, 0.6F, 0.6F) : 0;
        kidhead.yRot += -0.8F * flinch - 0.25F * a;
        kidhead.xRot += 0.35F * a;
    }

    /**
     * Procedural gait added on top of the clip channels, scaled by weight {@code w}.
     */
    // stride length follows the actual horizontal displacement per tick
    private void walk(float[] p, float w, float ws, float wa, float moving) {
        // ph is the gait phase in radians, 0.1 per unit of limb swing, so one full cycle spans
        // about 63 units of ws.
        float ph = ws * 0.1F;
        // stride measures the tick's displacement against 0.1 * wa: moving = 0.05 with wa = 0.5
        // gives 1 * 2π * 0.6 ≈ 3.77 units; the clamp keeps it within 0 to 13.
        float stride = Mth.clamp(moving / (0.1F * wa) * Mth.TWO_PI * 0.6F, 0.0F, 13.0F);
        // Swing height grows with stride, from 2.4 at zero stride to 3.96 at the cap of 13.
        float apex = 2.4F + 0.12F * stride;
        float weightR = Mth.PI;
        // back is ph shifted by π, so leg 0 (right) runs half a cycle behind leg 1 (left) and the
        // feet alternate.
        float back = ph - weightR;
        for (int leg = 0; leg < 2; leg++) {
            float lp = leg == 0 ? back : ph;
            // Cycle fraction in [0, 1); frac also wraps negative phases, e.g. -0.25 becomes 0.75.
            float cy = frac(lp / Mth.TWO_PI);
            float fwd = 0, lift = 0, toe = 0;
            // The first 60% of the cycle is stance: the foot's z target moves linearly from
            // -stride/2 to +stride/2, and its height term reaches -1.4 through Cine.ramp over u
            // from 0.75 to 1.
            if (cy < 0.6F) {
                float u = cy / 0.6F;
                fwd = -0.5F * stride + stride * u;
                lift = -0.22F * (1 - Cine.ramp(u, 0, 0.18F)) + 0.42F * Cine.ramp(u, 0.7F, 1);
                toe = -1.4F * Cine.ramp(u, 0.75F, 1);
            } else {
                // The last 40% is swing: u is renormalised to [0, 1] and the foot returns from
                // +stride/2 to -stride/2 along the smoothstep u²(3 - 2u). The sine term peaks at
                // apex near u = 0.46 and reaches 0 at u ≈ 0.93, where u * 1.08 hits 1; the max
                // keeps it at 0 after that.
                float u = (cy - 0.6F) / (1 - 0.6F);
                fwd = 0.5F * stride - stride * (u * u * (3 - 2 * u));
                toe = -apex * Math.max(0, Mth.sin(Mth.PI * Math.min(1, u * 1.08F))) - 1.4F * (1 - Cine.ramp(u, 0, 0.25F));
                lift = 0.42F * (1 - Cine.ramp(u, 0, 0.4F)) - 0.22F * Cine.ramp(u, 0.6F, 1);
            }
            // b is the leg's FOOT*_X index, 35 for right and 40 for left. toe goes to the Y
            // channel, where negative raises the foot because model Y points down; fwd goes to Z
            // and lift to the foot pitch channel, leaving X to the clips.
            int b = leg == 0 ? 35 : 40;
            p[b + 1] += toe * w;
            p[b + 2] += fwd * w;
            p[b + 3] += lift * w;
        }
        // c and s follow the right leg's phase, so all torso and arm sway below is locked to the
        // right foot's cycle.
        float c = Mth.cos(back), s = Mth.sin(back);
        // Root bob runs twice per cycle through 2 * back and ranges from 0 to 1.1 times (0.6 +
        // 0.05 * stride); with stride 10 that is 0 to about 1.21 before apply doubles root offsets
        // on the parts.
        p[ROOT_Y] += (0.55F + 0.55F * Mth.cos(2 * back - 0.5F)) * (0.6F + 0.05F * stride) * w;
        // The remaining terms sway root, hips, body, neck and arms once per cycle: hip and body
        // yaw take opposite signs, the left arm swings against c while the right swings with it,
        // and the left forearm bends only in half the cycle through 0.5 - 0.5c in [0, 1].
        p[ROOT_X] += -0.9F * Mth.sin(back - 0.35F) * w;
        p[HIPS_RY] += -0.1F * c * w;
        p[HIPS_RZ] += 0.05F * Mth.sin(back - 0.35F) * w;
        p[BODY_RY] += 0.07F * c * w;
        p[BODY_RZ] += -0.03F * Mth.sin(back - 0.35F) * w;
        p[BODY_RX] += 0.05F * w + 0.015F * Mth.cos(2 * back) * w;
        p[NECK_RY] += -0.05F * c * w;
        p[HEAD_RX] += -0.04F * w;
        p[ARML_RX] += -0.32F * c * w;
        p[FOREL_RX] += -0.12F * (0.5F - 0.5F * c) * w;
        p[ARMR_RX] += 0.12F * c * w;
        p[CAPE_RX] += 0.08F * s * w;
    }

    /**
     * Fractional part via floor, so the result is in [0, 1) for negative inputs as well.
     */
    private static float frac(float x) {
        return x - Mth.floor(x);
    }

    /** Skeletal read: clip channels -> part transforms, with inverse-kinematic feet. */
    private void apply(float[] p, Falkreth f, float t, float netHeadYaw, float headPitch) {
        // Root channels move body, hips and both legs by twice their value; these four are root's
        // only children in the layer, so the whole figure shifts together. reach subtracts the
        // same channels from the ankle targets.
        float rx = p[ROOT_X], ry = p[ROOT_Y], rz = p[ROOT_Z];
        for (var part : new ModelPart[] {body, hips, leg[0], leg[1]}) {
            part.x += rx * 2;
            part.y += ry * 2;
            part.z += rz * 2;
        }
        hips.xRot += p[HIPS_RX];
        hips.yRot += p[HIPS_RY];
        hips.zRot += p[HIPS_RZ];
        body.xRot += p[BODY_RX];
        // The body adds half of the hip yaw channel because it is not parented to hips.
        body.yRot += p[BODY_RY] + p[HIPS_RY] * 0.5F;
        body.zRot += p[BODY_RZ];
        // look is 1 until the NOLOOK channel suppresses tracking, and 0 from NOLOOK = 1. Of the
        // incoming yaw, 35% goes to the neck and 45% to the head; pitch goes 50% to the head.
        // Example: netHeadYaw = 40° gives 14° on the neck and 18° on the head.
        float look = 1 - Mth.clamp(p[NOLOOK], 0, 1);
        neck.xRot += p[NECK_RX];
        neck.yRot += p[NECK_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.35F * look;
        // Head pitch subtracts 35% of the body pitch channel and head roll half the body roll
        // channel, so the head partly stays level as the torso tilts.
        head.xRot += p[HEAD_RX] + headPitch * Mth.DEG_TO_RAD * 0.5F * look - p[BODY_RX] * 0.35F;
        head.yRot += p[HEAD_RY] + netHeadYaw * Mth.DEG_TO_RAD * 0.45F * look;
        head.zRot += p[HEAD_RZ] - p[BODY_RZ] * 0.5F;
        head.xScale = head.yScale = head.zScale = 1.15F;
        jaw.xRot += p[JAW_RX];

        arm[0].xRot += p[ARMR_RX];
        arm[0].yRot += p[ARMR_RY];
        arm[0].zRot += p[ARMR_RZ];
        forearm[0].xRot += p[FORER_RX];
        forearm[0].yRot += p[FORER_RY];
        hand[0].xRot += p[HANDR_RX];
        hand[0].zRot += p[HANDR_RZ];
        // placeMace must run after the right arm chain above is final, because it composes the
        // body, arm, forearm and hand rotations to orient the mace in model space.
        placeMace(p);

        arm[1].xRot += p[ARML_RX];
        arm[1].yRot += p[ARML_RY];
        arm[1].zRot += p[ARML_RZ];
        forearm[1].xRot += p[FOREL_RX];
        forearm[1].yRot += p[FOREL_RY];
        hand[1].xRot += p[HANDL_RX];
        hand[1].zRot += p[HANDL_RZ];
        // All four claws share CLAW_RX plus a small sine offset by index; t here is ageInTicks.
        for (int i = 0; i < 4; i++) {
            claw[i].xRot += p[CLAW_RX] + Mth.sin(t * 0.12F + i) * 0.06F;
        }


        // reach assigns leg, shin and foot pitch outright, replacing the layer's rest pitches,
        // while the leg and foot rolls are added on top of their rest values.
        reach(0, rx, ry, rz, p[FOOTR_X], p[FOOTR_Y], p[FOOTR_Z], p[FOOTR_RX], p[LEGR_RZ]);
        reach(1, rx, ry, rz, p[FOOTL_X], p[FOOTL_Y], p[FOOTL_Z], p[FOOTL_RX], p[LEGL_RZ]);
    }

    /** Local-to-parent frame: {@code [0-8]} rotation (row-major), {@code [9-11]} origin. */
    private static float[] frame(ModelPart part) {
        // Frame of a part's current pose relative to its parent, kept in model units so chained
        // frames stay in one unit.
        return frame(part.xRot, part.yRot, part.zRot, part.x, part.y, part.z);
    }

    /** Same rotation order as {@code ModelPart.translateAndRotate}. */
    private static float[] frame(float rx, float ry, float rz, float ox, float oy, float oz) {
        // Rotation is Rz · Ry · Rx stored row by row: [0] = cos(rz)cos(ry), [3] = sin(rz)cos(ry),
        // [6] = -sin(ry), [7] = cos(ry)sin(rx), [8] = cos(ry)cos(rx); placeMace reads these
        // entries to recover angles.
        float cx = Mth.cos(rx), sx = Mth.sin(rx), cy = Mth.cos(ry), sy = Mth.sin(ry), cz = Mth.cos(rz), sz = Mth.sin(rz);
        return new float[] {cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx, sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx, -sy, cy * sx, cy * cx, ox, oy, oz};
    }

    /** Chain two frames: local-to-grandparent. */
    private static float[] then(float[] p, float[] c) {
        // r = p then c: the 3×3 product P · C, and c's origin rotated by P plus p's origin. A
        // point in c's space mapped by r lands in the space p is relative to. A new array is
        // allocated each call.
        float[] r = new float[12];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = p[i * 3] * c[j] + p[i * 3 + 1] * c[3 + j] + p[i * 3 + 2] * c[6 + j];
            }
            r[9 + i] = p[i * 3] * c[9] + p[i * 3 + 1] * c[10] + p[i * 3 + 2] * c[11] + p[9 + i];
        }
        return r;
    }

    /**
     * Orients the mace so its rotation channels describe a model-space orientation independent of
     * arm motion, then blends toward hand-relative channels while thrown and toward fixed values
     * while dropped. The composed frame maps points local to the right hand into the space body is
     * relative to.
     */
    private void placeMace(float[] p) {
        float[] shoulder = then(then(then(frame(body), frame(arm[0])), frame(forearm[0])), frame(hand[0]));
        // After resetPose these are the mace's rest offset inside the hand from the layer, (0,
        // 4.4, 0).
        float lx = mace.x, ly = mace.y, lz = mace.z;
        // Dropping overrides releasing: throwBlend is scaled by 1 - blend, e.g. MACE_REL = 1 with
        // MACE_DROP = 0.25 gives 0.75.
        float blend = Mth.clamp(p[MACE_DROP], 0, 1), throwBlend = Mth.clamp(p[MACE_REL], 0, 1) * (1 - blend);
        // piv is the mace pivot carried from hand space into root space by the composed frame.
        float pivX = shoulder[0] * lx + shoulder[1] * ly + shoulder[2] * lz + shoulder[9];
        float pivY = shoulder[3] * lx + shoulder[4] * ly + shoulder[5] * lz + shoulder[10];
        float pivZ = shoulder[6] * lx + shoulder[7] * ly + shoulder[8] * lz + shoulder[11];
        // As blend goes from 0 to 1, the target position and the target angles move from the live
        // pivot and channel values toward fixed values.
        float headX = Mth.lerp(blend, pivX, -30F), headY = Mth.lerp(blend, pivY, 22F), headZ = Mth.lerp(blend, pivZ, -8F);
        float toX = Mth.lerp(blend, p[MACE_RX], Mth.PI / 2), toY = Mth.lerp(blend, p[MACE_RY], 0.43633232F), toZ = Mth.lerp(blend, p[MACE_RZ], 0F);
        // Dropping blends toward a fixed resting pose
        float[] drop = then(then(frame(0, toY, 0, 0, 0, 0), frame(0, 0, toZ, 0, 0, 0)), frame(toX, 0, 0, 0, 0, 0));
        // arm2 = transpose(hand rotation) · drop, the target orientation re-expressed in the
        // hand's space; the transpose acts as the inverse because a product of rotation matrices
        // is orthonormal. drop is built in Y, Z, X order, unlike frame's Z, Y, X.
        float[] arm2 = new float[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                arm2[i * 3 + j] = shoulder[i] * drop[j] + shoulder[3 + i] * drop[3 + j] + shoulder[6 + i] * drop[6 + j];
            }
        }
        // held, carried and throwing are the y, x and z angles read from arm2 under frame's Rz ·
        // Ry · Rx layout, so setting them on the mace reproduces arm2 relative to the hand. The
        // clamp keeps asin's argument in [-1, 1] when rounding pushes it slightly outside.
        float held = (float) Math.asin(Mth.clamp(-arm2[6], -1, 1)),
            carried = (float) Mth.atan2(arm2[7], arm2[8]), throwing = (float) Mth.atan2(arm2[3], arm2[0]);
        // throwBlend 0 keeps the channel orientation fixed in model space whatever the arm does;
        // throwBlend 1 applies the channels directly relative to the hand.
        mace.xRot = Mth.lerp(throwBlend, carried, p[MACE_RX]);
        mace.yRot = Mth.lerp(throwBlend, held, p[MACE_RY]);
        mace.zRot = Mth.lerp(throwBlend, throwing, p[MACE_RZ]);
        // Only while dropping is the offset rewritten: the root-space target minus the hand
        // origin, rotated back through the transpose into hand space. At blend 0 this is skipped
        // and the rest offset stays.
        if (blend > 0) {
            float dx = headX - shoulder[9], dy = headY - shoulder[10], dz = headZ - shoulder[11];
            mace.x = shoulder[0] * dx + shoulder[3] * dy + shoulder[6] * dz;
            mace.y = shoulder[1] * dx + shoulder[4] * dy + shoulder[7] * dz;
            mace.z = shoulder[2] * dx + shoulder[5] * dy + shoulder[8] * dz;
        }
    }

    /** Ankle targets are authored as body-local deltas from standing under the hips. */

    private static final float ANKLE_Y = THIGH * Mth.cos(REST_THIGH + THIGH_OFF) + SHIN * Mth.cos(REST_THIGH + REST_SHIN), ANKLE_Z = THIGH * Mth.sin(REST_THIGH + THIGH_OFF) + SHIN * Mth.sin(REST_THIGH + REST_SHIN);

    /** Place one leg at the body-local ankle target that the authored clip asked for. */
    private void reach(int s, float rx, float ry, float rz, float x, float y, float z, float rxAdd, float lean) {
        // Works in the leg's (y, z) plane relative to the hip. ANKLE_Y and ANKLE_Z, about (17.45,
        // -0.56), are where the ankle lies with thigh and shin at their rest angles; the clip's y
        // and z deltas are added and the root channels subtracted.
        float ty = ANKLE_Y + y - ry;
        float tz = ANKLE_Z + z - rz;
        // dist is clamped between |THIGH - SHIN| + 0.05 ≈ 1.46 and 99.95% of full reach ≈ 19.80,
        // which keeps the law-of-cosines angle defined and stops the knee locking straight; a
        // farther target leaves the ankle short of it along the same direction.
        float dist = Mth.clamp(Mth.sqrt(ty * ty + tz * tz), Math.abs(THIGH - SHIN) + 0.05F, (THIGH + SHIN) * 0.9995F);
        // A is the direction to the target measured from +Y toward +Z, and B the hip angle between
        // that line and the thigh. a = A - B puts the knee on the -Z side of the hip-target line.
        // With zero deltas, dist ≈ 17.45, A ≈ -0.032 and B ≈ 0.456, so a ≈ -0.488 and thighX comes
        // out at the rest value -0.45.
        float A = (float) Mth.atan2(tz, ty), cosB = (THIGH * THIGH + dist * dist - SHIN * SHIN) / (2 * THIGH * dist), B = (float) Math.acos(Mth.clamp(cosB, -1, 1));
        float a = A - B;
        // kx and ky are the knee's y and z coordinates in that plane.
        float kx = THIGH * Mth.cos(a), ky = THIGH * Mth.sin(a);
        // shin angle that puts the ankle on the target
        float analyticShin = (float) Mth.atan2(Mth.sin(A) * dist - ky, Mth.cos(A) * dist - kx);
        // THIGH_OFF is subtracted because the thigh bone already points THIGH_OFF away from +Y at
        // zero rotation.
        float thighX = a - THIGH_OFF;
        leg[s].xRot = thighX;
        // Shin and foot pitches are relative to their parents, so each subtracts the parent's
        // accumulated angle: the shin's total becomes analyticShin and the foot's total becomes
        // rxAdd, so the clip sets the foot pitch however the knee bends.
        shin[s].xRot = analyticShin - thighX;
        foot[s].xRot = rxAdd - analyticShin;
        // yaw splays the leg sideways toward the foot's x target relative to root x; the vertical
        // term is floored at 4 so a target raised near hip height cannot swing the angle toward
        // ±90°. Example: x - rx = 2 with ty = 17.4 gives yaw ≈ -0.114.
        float yaw = (float) -Math.atan2(x - rx, Math.max(4, ty));
        leg[s].zRot += yaw + lean;
        // The foot takes the opposite roll so the leg's splay and lean do not tilt it sideways.
        foot[s].zRot -= yaw + lean;
    }

    /**
     * Supplies the part tree to the HierarchicalModel superclass.
     */
    @Override
    public ModelPart root() {
        return root;
    }

    /** Figure alpha, applied to the vertex color in renderToBuffer. */
    public float alpha = 1;

    /**
     * Scales only the top byte of the packed color, the alpha byte, leaving RGB; alpha at or above
     * 0.999 passes color through, and negative alpha clamps to 0. Precedence makes the expression
     * (color & 0x00FFFFFF) | (scaled << 24). Example: alpha 0.5 on 0xFFFFFFFF gives an alpha byte
     * of 127.
     */
    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (alpha < 0.999F) {
            color = color & 0x00FFFFFF | (int) (((color >>> 24) & 0xFF) * Math.max(0, alpha)) << 24;
        }
        super.renderToBuffer(pose, buffer, light, overlay, color);
    }

    /**
     * Builds the mesh on a 512 × 512 texture. Part names here are the keys the constructor looks
     * up, and each PartPose becomes the rest pose that resetPose restores at the start of every
     * setupAnim.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Legs hang from root rather than hips. Their rest pitch -0.45 and the shin's 0.95 equal
        // REST_THIGH and REST_SHIN, even though reach overwrites the leg, shin and foot pitches
        // every frame.
        PartDefinition leg0 = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(177, 27).addBox(-6.6F, -2, -7.2F, 13.2F, 24, 14.4F), PartPose.offsetAndRotation(-10.4F, -24, 1, -0.45F, 0,
                -0.05F));

        PartDefinition shin0 = leg0.addOrReplaceChild("right_shin", CubeListBuilder.create()
                .texOffs(416, 50).addBox(-5, -1.2F, -5, 10, 20, 10).texOffs(204, 88).addBox(-4.4F, 1, 2.8F, 8.8F, 10, 4.4F), PartPose.offsetAndRotation(0,
                21.2F, -0.8F, 0.95F, 0, 0));

        PartDefinition foot0 = shin0.addOrReplaceChild("right_foot", CubeListBuilder.create()
                .texOffs(56, 38).addBox(-4, -1.2F, -4, 8, 13.2F, 8).texOffs(344, 59).addBox(-1, 8.4F, 3.2F, 2, 2, 5.2F), PartPose.offsetAndRotation(0,
                18.4F, 0, -0.5F, 0, 0));
        // Three toes per foot at x = -2.6, 0 and 2.6, the outer two yawed ±0.25; no field holds
        // them, so they only follow the foot.
        foot0.addOrReplaceChild("right_toe0", CubeListBuilder.create()
                .texOffs(189, 103).addBox(-1.2F, -1.2F, -7.2F, 2.4F, 2.4F, 7.2F).texOffs(52, 106).addBox(-0.8F, -0.4F, -10.4F, 1.6F, 2, 3.6F),
                PartPose.offsetAndRotation(-2.6F, 11.2F, -2.8F, 0, -0.25F, 0));
        foot0.addOrReplaceChild("right_toe1", CubeListBuilder.create()
                .texOffs(189, 103).addBox(-1.2F, -1.2F, -7.2F, 2.4F, 2.4F, 7.2F).texOffs(52, 106).addBox(-0.8F, -0.4F, -10.4F, 1.6F, 2, 3.6F),
                PartPose.offsetAndRotation(0, 11.2F, -2.8F, 0, 0, 0));
        foot0.addOrReplaceChild("right_toe2", CubeListBuilder.create()
                .texOffs(189, 103).addBox(-1.2F, -1.2F, -7.2F, 2.4F, 2.4F, 7.2F).texOffs(52, 106).addBox(-0.8F, -0.4F, -10.4F, 1.6F, 2, 3.6F),
                PartPose.offsetAndRotation(2.6F, 11.2F, -2.8F, 0, 0.25F, 0));

        // The left leg repeats the right leg's boxes with mirror() flipping their UVs, and with
        // the x offset and the roll sign reversed.
        PartDefinition leg1 = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(177, 27).mirror().addBox(-6.6F, -2, -7.2F, 13.2F, 24, 14.4F).mirror(false), PartPose.offsetAndRotation(10.4F, -24, 1,
                -0.45F, 0, 0.05F));
        PartDefinition shin1 = leg1.addOrReplaceChild("left_shin", CubeListBuilder.create()
                .texOffs(416, 50).mirror().addBox(-5, -1.2F, -5, 10, 20, 10).mirror(false).texOffs(204, 88).mirror().addBox(-4.4F, 1, 2.8F, 8.8F, 10, 4.4F).mirror(false), PartPose.offsetAndRotation(0,
                21.2F, -0.8F, 0.95F, 0, 0));
        PartDefinition foot1 = shin1.addOrReplaceChild("left_foot", CubeListBuilder.create()
                .texOffs(56, 38).mirror().addBox(-4, -1.2F, -4, 8, 13.2F, 8).mirror(false).texOffs(344, 59).addBox(-1, 8.4F, 3.2F, 2, 2, 5.2F), PartPose.offsetAndRotation(0,
                18.4F, 0, -0.5F, 0, 0));
        foot1.addOrReplaceChild("left_toe0", CubeListBuilder.create()
                .texOffs(189, 103).addBox(-1.2F, -1.2F, -7.2F, 2.4F, 2.4F, 7.2F).texOffs(52, 106).addBox(-0.8F, -0.4F, -10.4F, 1.6F, 2, 3.6F),
                PartPose.offsetAndRotation(-2.6F, 11.2F, -2.8F, 0, -0.25F, 0));
        foot1.addOrReplaceChild("left_toe1", CubeListBuilder.create()
                .texOffs(189, 103).addBox(-1.2F, -1.2F, -7.2F, 2.4F, 2.4F, 7.2F).texOffs(52, 106).addBox(-0.8F, -0.4F, -10.4F, 1.6F, 2, 3.6F),
                PartPose.offsetAndRotation(0, 11.2F, -2.8F, 0, 0, 0));
        foot1.addOrReplaceChild("left_toe2", CubeListBuilder.create()
                .texOffs(189, 103).addBox(-1.2F, -1.2F, -7.2F, 2.4F, 2.4F, 7.2F).texOffs(52, 106).addBox(-0.8F, -0.4F, -10.4F, 1.6F, 2, 3.6F),
                PartPose.offsetAndRotation(2.6F, 11.2F, -2.8F, 0, 0.25F, 0));

        // The hips pivot sits 2 units above the leg pivots and 12 below the body pivot.
        PartDefinition hips = root.addOrReplaceChild("hips", CubeListBuilder.create()
                .texOffs(88, 0).addBox(-13.2F, -10, -9, 26.4F, 14, 18).texOffs(177, 0).addBox(-14.2F, -13.6F, -10.2F, 28.4F, 6, 20.4F).texOffs(209, 103).addBox(-3.2F, -14.4F, -11.6F, 6.4F, 6.4F, 1.6F), PartPose.offsetAndRotation(0,
                -26, 0, 0, 0, 0));

        // Four static thorns on the belt front at x = ±11 and ±6.8, each pitched 0.55.
        hips.addOrReplaceChild("beltthorn_0", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, 0, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(-11, -8, -10, 0.55F, 0, 0));
        hips.addOrReplaceChild("beltthorn_1", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, 0, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(-6.8F, -8, -10, 0.55F, 0, 0));
        hips.addOrReplaceChild("beltthorn_2", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, 0, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(6.8F, -8, -10, 0.55F, 0, 0));
        hips.addOrReplaceChild("beltthorn_3", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, 0, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(11, -8, -10, 0.55F, 0, 0));
        // cloth is a flat strip hanging in front of the hips at z = -11.2, backrag one behind at z
        // = 9.6; setupAnim moves both against hip pitch.
        hips.addOrReplaceChild("cloth", CubeListBuilder.create()
                .texOffs(174, 66).addBox(-6.8F, 0, -0.6F, 13.6F, 34, 1.2F), PartPose.offsetAndRotation(0, -8, -11.2F, -0.46F, 0, 0));
        hips.addOrReplaceChild("backrag", CubeListBuilder.create()
                .texOffs(135, 32).addBox(-9, 0, -0.6F, 18, 30, 1.2F), PartPose.offsetAndRotation(0, -8, 9.6F, 0.08F, 0, 0));

        // Body pivot at y = -38. The box list ends with a row of small boxes alternating between
        // two sizes along a curve at z = -13.8, symmetric about x = 0.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(275, 0).addBox(-12.4F, -11, -8.6F, 24.8F, 13, 17.2F).texOffs(231, 99).addBox(-6.8F, -10.4F, -9.8F, 13.6F, 10, 1.6F).texOffs(0, 0).addBox(-15.2F, -34, -2, 30.4F, 24, 13.2F).texOffs(344, 76).addBox(-15.2F, -34, -10, 8.2F, 24, 8).texOffs(377, 76).addBox(7, -34, -10, 8.2F, 24, 8).texOffs(291, 86).addBox(-7, -34, -10, 14, 6, 8).texOffs(78, 90).addBox(-7, -14.4F, -10, 14, 4.4F, 8).texOffs(166, 102).addBox(-15.2F, -34.8F, -11.8F, 8.8F, 9.2F, 2.4F).texOffs(166, 102).mirror().addBox(6.4F, -34.8F, -11.8F, 8.8F, 9.2F, 2.4F).mirror(false).texOffs(359, 27).addBox(-19.6F, -41, -7.2F, 39.2F, 8, 14.8F).texOffs(359, 0).addBox(-17.2F, -30, -6, 34.4F, 14, 12.4F).texOffs(262, 27).addBox(-17.6F, -40, -13.8F, 3.2F, 1.6F, 1.6F).texOffs(225, 84).addBox(-14.9333F, -38.7359F, -13.8F, 2.4F, 2, 1.2F).texOffs(262, 27).addBox(-12.2667F, -37.2142F, -13.8F, 3.2F, 1.6F, 1.6F).texOffs(225, 84).addBox(-9.6F, -35.7776F, -13.8F, 2.4F, 2, 1.2F).texOffs(262, 27).addBox(-6.9333F, -34.6146F, -13.8F, 3.2F, 1.6F, 1.6F).texOffs(225, 84).addBox(-4.2667F, -33.8608F, -13.8F, 2.4F, 2, 1.2F).texOffs(262, 27).addBox(-1.6F, -33.6F, -13.8F, 3.2F, 1.6F, 1.6F).texOffs(225, 84).addBox(1.0667F, -33.8608F, -13.8F, 2.4F, 2, 1.2F).texOffs(262, 27).addBox(3.7333F, -34.6146F, -13.8F, 3.2F, 1.6F, 1.6F).texOffs(225, 84).addBox(6.4F, -35.7776F, -13.8F, 2.4F, 2, 1.2F).texOffs(262, 27).addBox(9.0667F, -37.2142F, -13.8F, 3.2F, 1.6F, 1.6F).texOffs(225, 84).addBox(11.7333F, -38.7359F, -13.8F, 2.4F, 2, 1.2F).texOffs(262, 27).addBox(14.4F, -40, -13.8F, 3.2F, 1.6F, 1.6F), PartPose.offsetAndRotation(0,
                -38, 0, 0, 0, 0));
        // Four static spine thorns at z = 10.8, spaced 7.2 apart down the back.
        body.addOrReplaceChild("spinethorn_0", CubeListBuilder.create()
                .texOffs(225, 66).addBox(-0.9F, -6.8F, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(0, -36, 10.8F, -0.9F, 0, 0));
        body.addOrReplaceChild("spinethorn_1", CubeListBuilder.create()
                .texOffs(225, 66).addBox(-0.9F, -6.8F, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(0, -28.8F, 10.8F, -0.9F, 0, 0));
        body.addOrReplaceChild("spinethorn_2", CubeListBuilder.create()
                .texOffs(225, 66).addBox(-0.9F, -6.8F, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(0, -21.6F, 10.8F, -0.9F, 0, 0));
        body.addOrReplaceChild("spinethorn_3", CubeListBuilder.create()
                .texOffs(225, 66).addBox(-0.9F, -6.8F, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(0, -14.4F, 10.8F, -0.9F, 0, 0));
        // Right ribs extend toward +x from x = -7 and left ribs toward -x from x = 7, so each pair
        // meets 0.6 from the centre line; the yaw added in setupAnim swings the tips toward -Z.
        body.addOrReplaceChild("rib_r0", CubeListBuilder.create()
                .texOffs(42, 86).addBox(0, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F), PartPose.offsetAndRotation(-7, -25.8F, -9.2F, 0, 0, 0.12F));
        body.addOrReplaceChild("rib_l0", CubeListBuilder.create()
                .texOffs(42, 86).mirror().addBox(-6.4F, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F).mirror(false), PartPose.offsetAndRotation(7, -25.8F, -9.2F,
                0, 0, -0.12F));
        body.addOrReplaceChild("rib_r1", CubeListBuilder.create()
                .texOffs(42, 86).addBox(0, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F), PartPose.offsetAndRotation(-7, -22.2F, -9.2F, 0, 0, 0.06F));
        body.addOrReplaceChild("rib_l1", CubeListBuilder.create()
                .texOffs(42, 86).mirror().addBox(-6.4F, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F).mirror(false), PartPose.offsetAndRotation(7, -22.2F, -9.2F,
                0, 0, -0.06F));
        body.addOrReplaceChild("rib_r2", CubeListBuilder.create()
                .texOffs(42, 86).addBox(0, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F), PartPose.offsetAndRotation(-7, -18.6F, -9.2F, 0, 0, 0));
        body.addOrReplaceChild("rib_l2", CubeListBuilder.create()
                .texOffs(42, 86).mirror().addBox(-6.4F, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F).mirror(false), PartPose.offsetAndRotation(7, -18.6F, -9.2F,
                0, 0, 0));
        body.addOrReplaceChild("rib_r3", CubeListBuilder.create()
                .texOffs(42, 86).addBox(0, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F), PartPose.offsetAndRotation(-7, -15, -9.2F, 0, 0, -0.06F));
        body.addOrReplaceChild("rib_l3", CubeListBuilder.create()
                .texOffs(42, 86).mirror().addBox(-6.4F, -0.6F, -0.8F, 6.4F, 1.2F, 1.6F).mirror(false), PartPose.offsetAndRotation(7, -15, -9.2F,
                0, 0, 0.06F));

        // The sternum box hangs 14.8 down from its pivot, so the negative pitch added in setupAnim
        // swings its lower end toward -Z.
        body.addOrReplaceChild("sternum", CubeListBuilder.create()
                .texOffs(456, 50).addBox(-1, 0, -0.9F, 2, 14.8F, 1.8F), PartPose.offsetAndRotation(0, -28.4F, -9.8F, 0, 0, 0));

        // The heart box is centred on its pivot, so the pulse scaling grows it about its middle.
        body.addOrReplaceChild("heart", CubeListBuilder.create()
                .texOffs(477, 96).addBox(-3.4F, -3.6F, -3.4F, 6.8F, 7.2F, 6.8F), PartPose.offsetAndRotation(-1.2F, -21.2F, -4.8F, 0, 0, 0));

        // The child sits inside the chest at y = -14.6 with a rest yaw of 0.75; its own parts are
        // offset from that frame.
        PartDefinition child = body.addOrReplaceChild("child", CubeListBuilder.create()
                .texOffs(122, 85).addBox(-1.7F, -5.2F, -1.2F, 3.4F, 5.2F, 2.4F).texOffs(109, 85).addBox(-1.5F, -0.4F, -1.8F, 3, 1.6F, 3.2F), PartPose.offsetAndRotation(3.2F,
                -14.6F, -6.6F, 0, 0.75F, 0));
        child.addOrReplaceChild("kidhead", CubeListBuilder.create()
                .texOffs(344, 67).addBox(-1.8F, -3.6F, -1.9F, 3.6F, 3.6F, 3.8F).texOffs(453, 24).addBox(-1.7F, -5.2F, -0.4F, 0.8F, 2, 0.8F).texOffs(453, 24).addBox(0.9F, -5.2F, -0.4F, 0.8F, 2, 0.8F), PartPose.offsetAndRotation(0,
                -5.2F, 0, 0.15F, 0, 0));
        // Arms are short boxes hanging from the child's shoulders; the wings are zero-depth
        // planes, mirrored by box placement and by the signs of their rest yaw and roll.
        child.addOrReplaceChild("kidarm_r", CubeListBuilder.create()
                .texOffs(130, 74).addBox(-0.6F, 0, -0.6F, 1.2F, 4, 1.2F), PartPose.offsetAndRotation(-1.6F, -4.6F, -0.4F, -1.1F, 0, 0.5F));
        child.addOrReplaceChild("kidwing_r", CubeListBuilder.create()
                .texOffs(77, 60).addBox(-5.2F, -6.4F, 0, 5.2F, 6.8F, 0), PartPose.offsetAndRotation(-0.9F, -4.6F, 1.2F, 0.25F, -0.5F, -0.5F));
        child.addOrReplaceChild("kidarm_l", CubeListBuilder.create()
                .texOffs(130, 74).addBox(-0.6F, 0, -0.6F, 1.2F, 4, 1.2F), PartPose.offsetAndRotation(1.6F, -4.6F, -0.4F, -1.1F, 0, -0.5F));
        child.addOrReplaceChild("kidwing_l", CubeListBuilder.create()
                .texOffs(77, 60).addBox(0, -6.4F, 0, 5.2F, 6.8F, 0), PartPose.offsetAndRotation(0.9F, -4.6F, 1.2F, 0.25F, 0.5F, 0.5F));

        // The neck pivot sits at the top of the body, 38.4 above the body pivot.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(359, 50).addBox(-7.4F, -9.2F, -6.8F, 14.8F, 11.6F, 13.6F), PartPose.offsetAndRotation(0, -38.4F, -1.2F, 0.1F, 0, 0));

        // The head box list includes the snout, brow and teeth boxes; the head is also scaled 1.15
        // in apply.
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 38).addBox(-7, -13.2F, -7, 14, 13.2F, 14).texOffs(0, 101).addBox(-8, -9.8F, -9, 16, 3.2F, 3.6F).texOffs(410, 80).addBox(-4.8F, -7.2F, -16.8F, 9.6F, 6, 10).texOffs(410, 96).addBox(-2.4F, -8.6F, -17.2F, 4.8F, 2, 10.4F).texOffs(122, 93).addBox(-7.8F, -6.4F, -8.4F, 15.6F, 5.6F, 6.4F).texOffs(262, 100).addBox(-4, -1.4F, -15.8F, 8, 1.2F, 8.8F).texOffs(505, 101).addBox(-4.1F, -1.2F, -15.325F, 1.2F, 4, 1.2F).texOffs(505, 101).addBox(-1.8F, -1.2F, -15.9F, 1.2F, 4, 1.2F).texOffs(505, 101).addBox(0.6F, -1.2F, -15.9F, 1.2F, 4, 1.2F).texOffs(505, 101).addBox(2.9F, -1.2F, -15.325F, 1.2F, 4, 1.2F).texOffs(450, 80).addBox(-4.4F, -1.6F, -12.2F, 1.5F, 5.6F, 1.5F).texOffs(450, 80).addBox(2.9F, -1.6F, -12.2F, 1.5F, 5.6F, 1.5F), PartPose.offsetAndRotation(0,
                -7.6F, -2.8F, -0.05F, 0, 0));
        // Eyes and ears are static children of the head and only follow it.
        head.addOrReplaceChild("eyes", CubeListBuilder.create()
                .texOffs(496, 92).addBox(-5.8F, -1.1F, -0.7F, 3.4F, 2.2F, 1).texOffs(496, 92).mirror().addBox(2.4F, -1.1F, -0.7F, 3.4F, 2.2F, 1).mirror(false), PartPose.offsetAndRotation(0,
                -8, -9.2F, 0, 0, 0));
        head.addOrReplaceChild("ear_r", CubeListBuilder.create()
                .texOffs(115, 105).addBox(-0.8F, -0.8F, 0, 1.6F, 1.6F, 5.6F), PartPose.offsetAndRotation(-7, -10.8F, 0.4F, 0.5F, -0.3F, -0.3F));
        head.addOrReplaceChild("ear_l", CubeListBuilder.create()
                .texOffs(115, 105).addBox(-0.8F, -0.8F, 0, 1.6F, 1.6F, 5.6F), PartPose.offsetAndRotation(7, -10.8F, 0.4F, 0.5F, 0.3F, 0.3F));
        // The jaw hinges at y = -1, z = -5.6 with a rest pitch of 0.38; JAW_RX and the idle sine
        // are added to it.
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(0, 86).addBox(-4.6F, 0, -11.2F, 9.2F, 3.2F, 11.6F).texOffs(441, 96).addBox(-3.8F, -0.6F, -10.6F, 7.6F, 0.8F, 10).texOffs(130, 80).addBox(-3.76F, -3.4F, -9.64F, 1.12F, 3.6F, 1.12F).texOffs(130, 80).addBox(-1.56F, -3.4F, -10.3F, 1.12F, 3.6F, 1.12F).texOffs(130, 80).addBox(0.44F, -3.4F, -10.3F, 1.12F, 3.6F, 1.12F).texOffs(130, 80).addBox(2.64F, -3.4F, -9.64F, 1.12F, 3.6F, 1.12F).texOffs(142, 105).addBox(-3.2F, 2.8F, -9.2F, 6.4F, 4.8F, 0.8F), PartPose.offsetAndRotation(0,
                -1, -5.6F, 0.38F, 0, 0));

        // Each horn is a chain of tapering segments, each child offset by roughly its parent's
        // length along -Y, with the roll growing down the chain; the left horn repeats it with
        // roll signs reversed.
        PartDefinition hornR0 = head.addOrReplaceChild("horn_r0", CubeListBuilder.create()
                .texOffs(296, 100).addBox(-2.4F, -12, -2.4F, 4.8F, 12, 4.8F), PartPose.offsetAndRotation(-4.8F, -12.4F, -1.2F, 0.12F,
                0, -0.7F));
        PartDefinition hornR1 = hornR0.addOrReplaceChild("horn_r1", CubeListBuilder.create()
                .texOffs(78, 103).addBox(-2, -12, -2, 4, 12, 4), PartPose.offsetAndRotation(0, -11.4F, 0, 0.03F, 0, 0.25F));
        PartDefinition hornR2 = hornR1.addOrReplaceChild("horn_r2", CubeListBuilder.create()
                .texOffs(453, 0).addBox(-1.6F, -10, -1.6F, 3.2F, 10, 3.2F), PartPose.offsetAndRotation(0, -11.4F, 0, 0.03F, 0, 0.4F));
        hornR2.addOrReplaceChild("horn_r3", CubeListBuilder.create()
                .texOffs(333, 100).addBox(-1.2F, -8.4F, -1.2F, 2.4F, 8.4F, 2.4F), PartPose.offsetAndRotation(0, -9.4F, 0, 0.03F, 0, 0.6F))
                .addOrReplaceChild("horn_r4", CubeListBuilder.create()
                        .texOffs(505, 92).addBox(-0.8F, -7.2F, -0.8F, 1.6F, 7.2F, 1.6F), PartPose.offsetAndRotation(0, -7.8F, 0, 0.03F, 0, 0.7F));
        // Small side tines sprout from the horn segments with a 0.3 pitch and a roll opposed to
        // the horn's curl.
        hornR1.addOrReplaceChild("hornt_r0", CubeListBuilder.create()
                .texOffs(166, 93).addBox(-0.8F, -6.4F, -0.8F, 1.6F, 6.4F, 1.6F), PartPose.offsetAndRotation(0, -6, 0, 0.3F, 0, -0.9F));
        hornR2.addOrReplaceChild("hornt_r1", CubeListBuilder.create()
                .texOffs(166, 93).addBox(-0.8F, -5.2F, -0.8F, 1.6F, 5.2F, 1.6F), PartPose.offsetAndRotation(0, -5, 0, 0.3F, 0, -0.8F));
        hornR0.addOrReplaceChild("hornt_r2", CubeListBuilder.create()
                .texOffs(166, 93).addBox(-0.8F, -4.8F, -0.8F, 1.6F, 4.8F, 1.6F), PartPose.offsetAndRotation(0, -7, 0, 0.3F, 0, 0.9F));

        // Ram horns curl by repeating a pitch of about 1.1 on each of three chained segments.
        PartDefinition ram0 = head.addOrReplaceChild("ram_r0", CubeListBuilder.create()
                .texOffs(453, 14).addBox(-1.7F, -6.4F, -1.7F, 3.4F, 6.4F, 3.4F), PartPose.offsetAndRotation(-6.6F, -9.6F, -0.8F, 0.25F,
                0, -1.35F));
        ram0.addOrReplaceChild("ram_r1", CubeListBuilder.create()
                .texOffs(130, 105).addBox(-1.4F, -6, -1.4F, 2.8F, 6, 2.8F), PartPose.offsetAndRotation(0, -5.9F, 0, 1.1F, 0, 0))
                .addOrReplaceChild("ram_r2", CubeListBuilder.create()
                        .texOffs(157, 105).addBox(-1.1F, -5.2F, -1.1F, 2.2F, 5.2F, 2.2F), PartPose.offsetAndRotation(0, -5.5F, 0, 1.1F, 0, 0))
                .addOrReplaceChild("ram_r3", CubeListBuilder.create()
                        .texOffs(56, 60).addBox(-0.8F, -4.4F, -0.8F, 1.6F, 4.4F, 1.6F), PartPose.offsetAndRotation(0, -4.7F, 0, 1, 0, 0));

        PartDefinition hornL0 = head.addOrReplaceChild("horn_l0", CubeListBuilder.create()
                .texOffs(296, 100).addBox(-2.4F, -12, -2.4F, 4.8F, 12, 4.8F), PartPose.offsetAndRotation(4.8F, -12.4F, -1.2F, 0.12F, 0, 0.7F));
        PartDefinition hornL1 = hornL0.addOrReplaceChild("horn_l1", CubeListBuilder.create()
                .texOffs(78, 103).addBox(-2, -12, -2, 4, 12, 4), PartPose.offsetAndRotation(0, -11.4F, 0, 0.03F, 0, -0.25F));
        PartDefinition hornL2 = hornL1.addOrReplaceChild("horn_l2", CubeListBuilder.create()
                .texOffs(453, 0).addBox(-1.6F, -10, -1.6F, 3.2F, 10, 3.2F), PartPose.offsetAndRotation(0, -11.4F, 0, 0.03F, 0, -0.4F));
        hornL2.addOrReplaceChild("horn_l3", CubeListBuilder.create()
                .texOffs(333, 100).addBox(-1.2F, -8.4F, -1.2F, 2.4F, 8.4F, 2.4F), PartPose.offsetAndRotation(0, -9.4F, 0, 0.03F, 0, -0.6F))
                .addOrReplaceChild("horn_l4", CubeListBuilder.create()
                        .texOffs(505, 92).addBox(-0.8F, -7.2F, -0.8F, 1.6F, 7.2F, 1.6F), PartPose.offsetAndRotation(0, -7.8F, 0, 0.03F, 0, -0.7F));
        hornL1.addOrReplaceChild("hornt_l0", CubeListBuilder.create()
                .texOffs(166, 93).addBox(-0.8F, -6.4F, -0.8F, 1.6F, 6.4F, 1.6F), PartPose.offsetAndRotation(0, -6, 0, 0.3F, 0, 0.9F));
        hornL2.addOrReplaceChild("hornt_l1", CubeListBuilder.create()
                .texOffs(166, 93).addBox(-0.8F, -5.2F, -0.8F, 1.6F, 5.2F, 1.6F), PartPose.offsetAndRotation(0, -5, 0, 0.3F, 0, 0.8F));
        hornL0.addOrReplaceChild("hornt_l2", CubeListBuilder.create()
                .texOffs(166, 93).addBox(-0.8F, -4.8F, -0.8F, 1.6F, 4.8F, 1.6F), PartPose.offsetAndRotation(0, -7, 0, 0.3F, 0, -0.9F));

        PartDefinition ram1 = head.addOrReplaceChild("ram_l0", CubeListBuilder.create()
                .texOffs(453, 14).addBox(-1.7F, -6.4F, -1.7F, 3.4F, 6.4F, 3.4F), PartPose.offsetAndRotation(6.6F, -9.6F, -0.8F, 0.25F,
                0, 1.35F));
        ram1.addOrReplaceChild("ram_l1", CubeListBuilder.create()
                .texOffs(130, 105).addBox(-1.4F, -6, -1.4F, 2.8F, 6, 2.8F), PartPose.offsetAndRotation(0, -5.9F, 0, 1.1F, 0, 0))
                .addOrReplaceChild("ram_l2", CubeListBuilder.create()
                        .texOffs(157, 105).addBox(-1.1F, -5.2F, -1.1F, 2.2F, 5.2F, 2.2F), PartPose.offsetAndRotation(0, -5.5F, 0, 1.1F, 0, 0))
                .addOrReplaceChild("ram_l3", CubeListBuilder.create()
                        .texOffs(56, 60).addBox(-0.8F, -4.4F, -0.8F, 1.6F, 4.4F, 1.6F), PartPose.offsetAndRotation(0, -4.7F, 0, 1, 0, 0));

        // Six static skull thorns in two rows of three, the back row pitched further.
        head.addOrReplaceChild("skullthorn_0", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(-3.2F, -12.6F, -3, -0.6F, 0, -0.2F));
        head.addOrReplaceChild("skullthorn_1", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(0, -12.6F, -0.8F, -0.75F, 0, 0));
        head.addOrReplaceChild("skullthorn_2", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(3.2F, -12.6F, -3, -0.6F, 0, 0.2F));
        head.addOrReplaceChild("skullthorn_3", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(-4.8F, -12.6F, 3.2F, -1, 0, -0.35F));
        head.addOrReplaceChild("skullthorn_4", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(0, -12.6F, 4.4F, -1.1F, 0, 0));
        head.addOrReplaceChild("skullthorn_5", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(4.8F, -12.6F, 3.2F, -1, 0, 0.35F));
        // Three flat planes behind the head at z = 4.8, rising 18 units; setupAnim's mane loop
        // sways them.
        head.addOrReplaceChild("mane_0", CubeListBuilder.create()
                .texOffs(109, 67).addBox(-5.2F, -18, 0, 10.4F, 18, 0), PartPose.offsetAndRotation(-4, -11, 4.8F, -0.45F, 0, -0.25F));
        head.addOrReplaceChild("mane_1", CubeListBuilder.create()
                .texOffs(109, 67).addBox(-5.2F, -18, 0, 10.4F, 18, 0), PartPose.offsetAndRotation(0, -11, 4.8F, -0.45F, 0, 0));
        head.addOrReplaceChild("mane_2", CubeListBuilder.create()
                .texOffs(109, 67).addBox(-5.2F, -18, 0, 10.4F, 18, 0), PartPose.offsetAndRotation(4, -11, 4.8F, -0.45F, 0, 0.25F));

        // The right shoulder sits at x = -20.4; the forearm hangs 20 below it and the hand 18.4
        // below the forearm pivot.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(88, 32).addBox(-5.8F, -2.4F, -5.8F, 11.6F, 22.8F, 11.6F).texOffs(291, 31).addBox(-8.4F, -7.6F, -8.6F, 16.8F, 10.4F, 17.2F).texOffs(40, 106).addBox(-2.2F, -5.2F, -9.8F, 4.4F, 4.4F, 1.4F), PartPose.offsetAndRotation(-20.4F, -35.2F, 0.4F,
                0, 0, 0.12F));
        // Three static shoulder spikes fanned by roll.
        rightArm.addOrReplaceChild("right_spike0", CubeListBuilder.create()
                .texOffs(335, 86).addBox(-1.1F, -7.2F, -1.1F, 2.2F, 7.2F, 2.2F), PartPose.offsetAndRotation(-4.4F, -7.2F, 0.8F, -0.2F, 0,
                0.5F));
        rightArm.addOrReplaceChild("right_spike1", CubeListBuilder.create()
                .texOffs(335, 86).addBox(-1.1F, -7.2F, -1.1F, 2.2F, 7.2F, 2.2F), PartPose.offsetAndRotation(0.8F, -7.2F, 0.8F, 0, 0, 0.15F));
        rightArm.addOrReplaceChild("right_spike2", CubeListBuilder.create()
                .texOffs(335, 86).addBox(-1.1F, -7.2F, -1.1F, 2.2F, 7.2F, 2.2F), PartPose.offsetAndRotation(5.2F, -7.2F, 0.8F, 0.2F, 0,
                -0.35F));
        PartDefinition rightArm0 = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                .texOffs(135, 64).addBox(-4.8F, 0, -4.8F, 9.6F, 18.8F, 9.6F).texOffs(63, 67).addBox(-5.7F, 4.4F, -5.7F, 11.4F, 10.8F, 11.4F), PartPose.offsetAndRotation(0,
                20, 0, -0.1F, 0, 0));
        // Two static thorns on the outer side of the forearm, rolled -1.25.
        rightArm0.addOrReplaceChild("right_bthorn0", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(-5.6F, 6.4F, 1.2F, 0, 0, -1.25F));
        rightArm0.addOrReplaceChild("right_bthorn1", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(-5.6F, 11.2F, 1.2F, 0, 0, -1.25F));
        PartDefinition rightHand = rightArm0.addOrReplaceChild("right_hand", CubeListBuilder.create()
                .texOffs(456, 76).addBox(-5, -0.4F, -5, 10, 9.6F, 10), PartPose.offsetAndRotation(0, 18.4F, 0, 0, 0, 0));

        // The left arm mirrors the right with mirrored UVs and reversed x offsets and rolls.
        PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(88, 32).mirror().addBox(-5.8F, -2.4F, -5.8F, 11.6F, 22.8F, 11.6F).mirror(false).texOffs(291, 31).mirror().addBox(-8.4F, -7.6F, -8.6F, 16.8F, 10.4F, 17.2F).mirror(false).texOffs(40, 106).mirror().addBox(-2.2F, -5.2F, -9.8F, 4.4F, 4.4F, 1.4F).mirror(false), PartPose.offsetAndRotation(20.4F,
                -35.2F, 0.4F, 0, 0, -0.12F));
        leftArm.addOrReplaceChild("left_spike0", CubeListBuilder.create()
                .texOffs(335, 86).addBox(-1.1F, -7.2F, -1.1F, 2.2F, 7.2F, 2.2F), PartPose.offsetAndRotation(4.4F, -7.2F, 0.8F, -0.2F, 0,
                -0.5F));
        leftArm.addOrReplaceChild("left_spike1", CubeListBuilder.create()
                .texOffs(335, 86).addBox(-1.1F, -7.2F, -1.1F, 2.2F, 7.2F, 2.2F), PartPose.offsetAndRotation(-0.8F, -7.2F, 0.8F, 0, 0,
                -0.15F));
        leftArm.addOrReplaceChild("left_spike2", CubeListBuilder.create()
                .texOffs(335, 86).addBox(-1.1F, -7.2F, -1.1F, 2.2F, 7.2F, 2.2F), PartPose.offsetAndRotation(-5.2F, -7.2F, 0.8F, 0.2F, 0,
                0.35F));
        PartDefinition leftArm0 = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                .texOffs(135, 64).mirror().addBox(-4.8F, 0, -4.8F, 9.6F, 18.8F, 9.6F).mirror(false).texOffs(63, 67).mirror().addBox(-5.7F, 4.4F, -5.7F, 11.4F, 10.8F, 11.4F).mirror(false), PartPose.offsetAndRotation(0,
                20, 0, -0.1F, 0, 0));
        leftArm0.addOrReplaceChild("left_bthorn0", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(5.6F, 6.4F, 1.2F, 0, 0, 1.25F));
        leftArm0.addOrReplaceChild("left_bthorn1", CubeListBuilder.create()
                .texOffs(450, 88).addBox(-0.7F, -5.2F, -0.7F, 1.4F, 5.2F, 1.4F), PartPose.offsetAndRotation(5.6F, 11.2F, 1.2F, 0, 0, 1.25F));
        PartDefinition leftHand = leftArm0.addOrReplaceChild("left_hand", CubeListBuilder.create()
                .texOffs(42, 90).addBox(-4.8F, -0.4F, -4.2F, 9.6F, 6.8F, 8.4F), PartPose.offsetAndRotation(0, 18.4F, 0, 0, 0, 0));
        // Each claw is two chained segments, the lower pitched -0.7 further; only the upper
        // segment is animated, by CLAW_RX and a sine.
        leftHand.addOrReplaceChild("left_claw0", CubeListBuilder.create()
                .texOffs(225, 75).addBox(-0.9F, 0, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(-3.4F, 6, -2.8F, -0.3F, 0, 0.15F))
                .addOrReplaceChild("left_claw0b", CubeListBuilder.create()
                        .texOffs(130, 67).addBox(-0.6F, 0, -0.6F, 1.2F, 5.2F, 1.2F), PartPose.offsetAndRotation(0, 6.4F, 0, -0.7F, 0, 0));
        leftHand.addOrReplaceChild("left_claw1", CubeListBuilder.create()
                .texOffs(225, 75).addBox(-0.9F, 0, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(-1.2F, 6, -3.4F, -0.3F, 0, 0.05F))
                .addOrReplaceChild("left_claw1b", CubeListBuilder.create()
                        .texOffs(130, 67).addBox(-0.6F, 0, -0.6F, 1.2F, 5.2F, 1.2F), PartPose.offsetAndRotation(0, 6.4F, 0, -0.7F, 0, 0));
        leftHand.addOrReplaceChild("left_claw2", CubeListBuilder.create()
                .texOffs(225, 75).addBox(-0.9F, 0, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(1.2F, 6, -3.4F, -0.3F, 0, -0.05F))
                .addOrReplaceChild("left_claw2b", CubeListBuilder.create()
                        .texOffs(130, 67).addBox(-0.6F, 0, -0.6F, 1.2F, 5.2F, 1.2F), PartPose.offsetAndRotation(0, 6.4F, 0, -0.7F, 0, 0));
        leftHand.addOrReplaceChild("left_claw3", CubeListBuilder.create()
                .texOffs(225, 75).addBox(-0.9F, 0, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(3.4F, 6, -2.8F, -0.3F, 0, -0.15F))
                .addOrReplaceChild("left_claw3b", CubeListBuilder.create()
                        .texOffs(130, 67).addBox(-0.6F, 0, -0.6F, 1.2F, 5.2F, 1.2F), PartPose.offsetAndRotation(0, 6.4F, 0, -0.7F, 0, 0));
        leftHand.addOrReplaceChild("left_thumb", CubeListBuilder.create()
                .texOffs(225, 75).addBox(-0.9F, 0, -0.9F, 1.8F, 6.8F, 1.8F), PartPose.offsetAndRotation(-4.6F, 3.6F, -1.6F, -0.5F, 0, 0.5F));

        // One long shaft box runs from y = -60 to +28 about a pivot 4.4 below the hand pivot, with
        // the head child at the -60 end; placeMace reads this 4.4 as the mace's rest offset.
        PartDefinition mace0 = rightHand.addOrReplaceChild("mace", CubeListBuilder.create()
                .texOffs(496, 0).addBox(-1.7F, -60, -1.7F, 3.4F, 88, 3.4F).texOffs(316, 100).addBox(-2.1F, -5, -2.1F, 4.2F, 12, 4.2F).texOffs(94, 103).addBox(-2.6F, 27.2F, -2.6F, 5.2F, 4.4F, 5.2F), PartPose.offsetAndRotation(0,
                4.4F, 0, 0, 0, 0));
        PartDefinition macehead = mace0.addOrReplaceChild("macehead", CubeListBuilder.create()
                .texOffs(291, 59).addBox(-6.6F, -13.2F, -6.6F, 13.2F, 13.2F, 13.2F).texOffs(0, 66).addBox(-7.8F, -8.6F, -7.8F, 15.6F, 4, 15.6F).texOffs(63, 60).addBox(-2.8F, -9.4F, -8, 5.6F, 5.6F, 1.4F), PartPose.offsetAndRotation(0,
                -60, 0, 0, 0, 0));
        // Twelve spikes on the head: one on top, three rotated ±1.57 about x or z to point
        // sideways and backward, and two rings of four diagonal spikes near the top and bottom.
        macehead.addOrReplaceChild("macespike_0", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(0, -12.8F, 0, 0, 0, 0));
        macehead.addOrReplaceChild("macespike_1", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(6.4F, -6.6F, 0, 0, 0, -1.57F));
        macehead.addOrReplaceChild("macespike_2", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(-6.4F, -6.6F, 0, 0, 0, 1.57F));
        macehead.addOrReplaceChild("macespike_3", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(0, -6.6F, 6.4F, 1.57F, 0, 0));
        macehead.addOrReplaceChild("macespike_4", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(4.8F, -11.6F, 4.8F, 0.75F, 0, -0.75F));
        macehead.addOrReplaceChild("macespike_5", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(-4.8F, -11.6F, 4.8F, 0.75F, 0, 0.75F));
        macehead.addOrReplaceChild("macespike_6", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(4.8F, -11.6F, -4.8F, -0.75F, 0, -0.75F));
        macehead.addOrReplaceChild("macespike_7", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(-4.8F, -11.6F, -4.8F, -0.75F, 0, 0.75F));
        macehead.addOrReplaceChild("macespike_8", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(4.8F, -1.8F, 4.8F, 2.3F, 0, -0.75F));
        macehead.addOrReplaceChild("macespike_9", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(-4.8F, -1.8F, 4.8F, 2.3F, 0, 0.75F));
        macehead.addOrReplaceChild("macespike_10", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(4.8F, -1.8F, -4.8F, -2.3F, 0, -0.75F));
        macehead.addOrReplaceChild("macespike_11", CubeListBuilder.create()
                .texOffs(456, 67).addBox(-1.2F, -6, -1.2F, 2.4F, 6, 2.4F), PartPose.offsetAndRotation(-4.8F, -1.8F, -4.8F, -2.3F, 0, 0.75F));

        // Seven panels fanned from x = -18 to 18 with rolls up to ±0.42, each 0.1 further back
        // than the last, with lengths cycling 66, 72, 76.
        body.addOrReplaceChild("cape_0", CubeListBuilder.create()
                .texOffs(262, 31).addBox(-7.2F, 0, 0, 14.4F, 66, 0), PartPose.offsetAndRotation(-18, -38.4F, 8.4F, 0.16F, 0, -0.42F));
        body.addOrReplaceChild("cape_1", CubeListBuilder.create()
                .texOffs(233, 27).addBox(-7.2F, 0, 0, 14.4F, 72, 0), PartPose.offsetAndRotation(-12, -38.4F, 8.5F, 0.16F, 0, -0.26F));
        body.addOrReplaceChild("cape_2", CubeListBuilder.create()
                .texOffs(467, 0).addBox(-7.2F, 0, 0, 14.4F, 76, 0), PartPose.offsetAndRotation(-6, -38.4F, 8.6F, 0.16F, 0, -0.11F));
        body.addOrReplaceChild("cape_3", CubeListBuilder.create()
                .texOffs(262, 31).addBox(-7.2F, 0, 0, 14.4F, 66, 0), PartPose.offsetAndRotation(0, -38.4F, 8.7F, 0.16F, 0, 0));
        body.addOrReplaceChild("cape_4", CubeListBuilder.create()
                .texOffs(233, 27).addBox(-7.2F, 0, 0, 14.4F, 72, 0), PartPose.offsetAndRotation(6, -38.4F, 8.8F, 0.16F, 0, 0.11F));
        body.addOrReplaceChild("cape_5", CubeListBuilder.create()
                .texOffs(467, 0).addBox(-7.2F, 0, 0, 14.4F, 76, 0), PartPose.offsetAndRotation(12, -38.4F, 8.9F, 0.16F, 0, 0.26F));
        body.addOrReplaceChild("cape_6", CubeListBuilder.create()
                .texOffs(262, 31).addBox(-7.2F, 0, 0, 14.4F, 66, 0), PartPose.offsetAndRotation(18, -38.4F, 9, 0.16F, 0, 0.42F));

        // Four flat planes rising 22 units from the shoulders at z = 7.2, rolled outward more at
        // the sides.
        body.addOrReplaceChild("lick_0", CubeListBuilder.create()
                .texOffs(204, 66).addBox(-5.2F, -22, 0, 10.4F, 22, 0), PartPose.offsetAndRotation(-14, -38, 7.2F, -0.3F, 0, -0.45F));
        body.addOrReplaceChild("lick_1", CubeListBuilder.create()
                .texOffs(204, 66).addBox(-5.2F, -22, 0, 10.4F, 22, 0), PartPose.offsetAndRotation(-6, -38, 7.2F, -0.3F, 0, -0.15F));
        body.addOrReplaceChild("lick_2", CubeListBuilder.create()
                .texOffs(204, 66).addBox(-5.2F, -22, 0, 10.4F, 22, 0), PartPose.offsetAndRotation(6, -38, 7.2F, -0.3F, 0, 0.15F));
        body.addOrReplaceChild("lick_3", CubeListBuilder.create()
                .texOffs(204, 66).addBox(-5.2F, -22, 0, 10.4F, 22, 0), PartPose.offsetAndRotation(14, -38, 7.2F, -0.3F, 0, 0.45F));

        // Texture size must match the texOffs used above, which run up to 505 on each axis.
        return LayerDefinition.create(mesh, 512, 512);
    }
}
