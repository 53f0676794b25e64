package com.torrolor.saga.client.underworld;

import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.client.compat.HierarchicalModel;

import java.util.function.IntFunction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Shared biped rig for the titan models: named animation channels, a procedural walk, hanging
 *  parts (flaps, tail, cape, beard, extras) and two-bone leg IK that places the feet. */
public abstract class TitanModel<T extends LivingEntity> extends HierarchicalModel<T> {

    /** Scale from the root position channels to model units. */
    protected static final float S = 2f;

    /** The standard rig channels every model inherits. */
    public static final String[] BASE = {
            "root.x", "root.y", "root.z",
            "hips.rx", "hips.ry", "hips.rz",
            "body.rx", "body.ry", "body.rz",
            "neck.rx", "neck.ry",
            "head.rx", "head.ry", "head.rz",
            "armR.rx", "armR.ry", "armR.rz", "foreR.rx", "foreR.ry",
            "handR.rx", "handR.rz", "gripR",
            "armL.rx", "armL.ry", "armL.rz", "foreL.rx", "foreL.ry",
            "handL.rx", "handL.rz", "gripL",
            "footR.x", "footR.y", "footR.z", "footR.rx", "legR.rz",
            "footL.x", "footL.y", "footL.z", "footL.rx", "legL.rz",
            "cape.rx", "beard.rx",
            "nowalk", "nolook"};

    /** Build a model's declared channels: the inherited base, then its own ones. */
    public static String[] channels(String... own) {
        // copyOf pads the tail with nulls and arraycopy fills it, so BASE keeps indices 0 to 43 in
        // every model and the constants below stay valid for any subclass.
        String[] all = java.util.Arrays.copyOf(BASE, BASE.length + own.length);
        System.arraycopy(own, 0, all, BASE.length, own.length);
        return all;
    }

    // pose value indices, in the order of BASE
    protected static final int ROOT_X = 0, ROOT_Y = 1, ROOT_Z = 2;
    /**
     * These indices must follow the order of BASE exactly; walk, applyBase and reach also read
     * neighbouring channels as offsets from them.
     */
    protected static final int HIPS_RX = 3, HIPS_RY = 4, HIPS_RZ = 5;
    protected static final int BODY_RX = 6, BODY_RY = 7, BODY_RZ = 8;
    protected static final int NECK_RX = 9, NECK_RY = 10;
    protected static final int HEAD_RX = 11, HEAD_RY = 12, HEAD_RZ = 13;
    protected static final int ARMR_RX = 14, ARMR_RY = 15, ARMR_RZ = 16, FORER_RX = 17, FORER_RY = 18;
    protected static final int HANDR_RX = 19, HANDR_RZ = 20, GRIPR = 21;
    protected static final int ARML_RX = 22, ARML_RY = 23, ARML_RZ = 24, FOREL_RX = 25, FOREL_RY = 26;
    protected static final int HANDL_RX = 27, HANDL_RZ = 28, GRIPL = 29;
    protected static final int FOOTR_X = 30, FOOTR_Y = 31, FOOTR_Z = 32, FOOTR_RX = 33, LEGR_RZ = 34;
    protected static final int FOOTL_X = 35, FOOTL_Y = 36, FOOTL_Z = 37, FOOTL_RX = 38, LEGL_RZ = 39;
    protected static final int CAPE_RX = 40, BEARD_RX = 41, NOWALK = 42, NOLOOK = 43;

    /** The biped leg segment lengths used by the IK. */
    protected static final float THIGH = 11f, SHIN = 10.5f;

    /** Resting stance: thigh tilt and knee bend, radians. */
    protected static final float REST_THIGH = -0.12f, REST_SHIN = 0.24f;

    /** Ankle position in hip space at rest. */
    protected static final float ANKLE_Y = THIGH * Mth.cos(REST_THIGH) + SHIN * Mth.cos(REST_THIGH + REST_SHIN),
            ANKLE_Z = THIGH * Mth.sin(REST_THIGH) + SHIN * Mth.sin(REST_THIGH + REST_SHIN);

    protected final ModelPart root, hips, body, neck, head;
    /** The beard part, or null if the model has none. */
    protected final ModelPart beard;
    // per side: 0 = right, 1 = left
    protected final ModelPart[] leg = new ModelPart[2], shin = new ModelPart[2], foot = new ModelPart[2];
    /** Upper/fore arm and hand, resolved under the body. */
    protected final ModelPart[] arm = new ModelPart[2], fore = new ModelPart[2], hand = new ModelPart[2];
    protected final ModelPart[] fingers = new ModelPart[2];
    /** Lower flaps hanging from the hips. */
    protected final ModelPart[] flap = new ModelPart[2];
    /** Side panels hanging from the hips. */
    protected final ModelPart[] side = new ModelPart[2];
    protected final ModelPart tail;

    /** The model's named clips, refreshed on each pose. */
    protected AnimSet anims;

    /** Model name, used to load the clips and look up a preview. */
    private final String name;

    /** Scratch pose buffer, one value per channel. */
    protected final float[] v;

    /**
     * own must be the full list from channels(...). v is sized by it, and the base indices below
     * 44 would overflow a shorter array.
     */
    protected TitanModel(ModelPart root, String soul, String[] own) {
        this.root = root;
        this.name = soul;
        hips = root.getChild("hips");
        body = root.getChild("body");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        // Runs inside the super constructor, so implementations cannot rely on their own instance
        // fields yet.
        beard = findBeard();
        tail = hips.getChild("tail");
        // This local S holds the side names and hides the scale constant inside the constructor.
        final String[] S = {"right", "left"}, Rl = {"R", "L"};
        for (int i = 0; i < 2; i++) {
            leg[i] = root.getChild(S[i] + "_leg");
            shin[i] = leg[i].getChild(S[i] + "_shin");
            foot[i] = shin[i].getChild(S[i] + "_foot");
            arm[i] = body.getChild(S[i] + "_arm");
            fore[i] = arm[i].getChild(S[i] + "_fore");
            hand[i] = fore[i].getChild(S[i] + "_hand");
            fingers[i] = hand[i].getChild(S[i] + "_fingers");
            flap[i] = hips.getChild("flap" + Rl[i]);
            side[i] = hips.getChild("side" + Rl[i]);
        }
        anims = AnimSet.load(soul, own);
        v = new float[own.length];
    }

    /** Resolve the beard part, or null if this model wears none. */
    protected abstract ModelPart findBeard();

    public ModelPart root() {
        return root;
    }

    /** Fills the pose buffer from the clips. A live preview wins outright; otherwise a hit clip is
     *  faded in over the state-clock animation, then a rest clip, and finally the state clock alone.
     *  Returns 1 only when the state-clock animation drives the pose alone, else 0. */
    protected float clips(T mob, StateClock clock, float lt, float sw,
                          float restAge, float hitAge, IntFunction<String> specialClip,
                          String restClip, String hitClip) {
        float[] v = this.v;
        java.util.Arrays.fill(v, 0f);   // clips write additively
        // The refreshed set is stored back, so later calls see the same clips as this pose.
        AnimSet set = anims = this.anims.fresh();
        Preview preview = Preview.get(name);
        if (preview != null && set.has(preview.clip)) {
            Clip clip = set.clip(preview.clip);
            clip.addTo(v, preview.time(clip.length), 1f);
            return 0f;
        }
        // A negative hitAge or restAge means that clip is not active.
        if (hitAge >= 0f && set.has(hitClip)) {
            // The fade spans hitAge 0 to 0.35. Once p reaches 1, the state-clock animation is
            // skipped entirely.
            float p = AnimSet.smooth(hitAge / 0.35f);
            if (p < 1f) {   // while fading in, the underlying animation fades out
                set.play(v, clock, lt, specialClip);
                for (int i = 0; i < v.length; i++) v[i] *= 1f - p;
            }
            set.clip(hitClip).addTo(v, hitAge, p);
            return 0f;
        }
        if (restAge >= 0f && restClip != null && set.has(restClip)) {
            set.clip(restClip).addTo(v, restAge, 1f);
            return 0f;
        }
        set.play(v, clock, lt, specialClip);
        return 1f;
    }

    /** Procedural walk cycle added to the pose buffer at weight {@code w}: foot targets for the IK,
     *  body bob and sway, and arm swing. Stride length scales with {@code speed}. */
    protected void walk(float[] v, float w, float lt, float ls,
                        float speed, float swingR, float swingL) {
        // One stride cycle is 2π of phase, which is about 57.1 units of lt.
        float ph = lt * 0.11f;
        // Stride amplitude: speed 0.11 with ls 1 gives 1 · 2π · 0.6 ≈ 3.77 and lift ≈ 3.13. The
        // value is capped at 16.
        float strikePk = Mth.TWO_PI, sp = Mth.clamp((speed / (0.11f * ls)) * strikePk * 0.6f, 0f, 16f), lift = 2.6f + 0.14f * sp;
        for (int s = 0; s < 2; s++) {
            // The right foot runs half a cycle behind the left, so one leg is always in stance.
            float ph0 = s == 0 ? ph - Mth.PI : ph;
            float c = frac(ph0 / strikePk);   // < 0.6 stance, else swing
            float stride, ftx, dy;
            // Every channel matches at both phase boundaries so nothing jumps. stride is +0.5·sp,
            // dy −1.2 and ftx 0.38 at stance end and swing start, and −0.5·sp, 0 and −0.2 at swing
            // end and stance start.
            if (c < 0.6f) {
                float t = c / 0.6f;
                stride = -0.5f * sp + sp * t;
                ftx = -0.2f * (1f - ramp(t, 0f, 0.18f)) + 0.38f * ramp(t, 0.7f, 1f);
                dy = -1.2f * ramp(t, 0.75f, 1f);
            } else {
                float t = (c - 0.6f) / (1f - 0.6f);
                stride = 0.5f * sp - sp * (t * t * (3f - 2f * t));
                // The 1.08 factor finishes the arc at t ≈ 0.93, so the foot is down before stance
                // begins. Negative y raises it in model space.
                dy = -lift * Math.max(0f, Mth.sin(Mth.PI * Math.min(1f, t * 1.08f))) - 1.2f * (1f - ramp(t, 0f, 0.25f));
                ftx = 0.38f * (1f - ramp(t, 0f, 0.4f)) - 0.2f * ramp(t, 0.6f, 1f);
            }
            // fi+1 to fi+3 rely on the foot's y, z and rx channels following its x channel. walk
            // never writes foot.x.
            int fi = s == 0 ? FOOTR_X : FOOTL_X;
            v[fi + 1] += dy * w;                   // foot.y
            v[fi + 2] += stride * w;               // foot.z
            v[fi + 3] += ftx * w;                  // foot.rx
        }
        float BOB = ph - Mth.PI;
        float bm = Mth.cos(BOB);
        // two bobs per cycle, one per step
        float bob = 0.5f + 0.5f * Mth.cos(2f * BOB - 0.5f);
        v[ROOT_Y] += (0.6f + 0.05f * sp) * bob * w;
        // The side sway and hip and body roll lag the bob phase by 0.35 rad.
        v[ROOT_X] += -0.8f * Mth.sin(BOB - 0.35f) * w;                 // side-to-side weight shift
        v[HIPS_RY] += -0.10f * bm * w;
        v[HIPS_RZ] += 0.05f * Mth.sin(BOB - 0.35f) * w;
        v[BODY_RY] += 0.08f * bm * w;                                 // torso twist against the hips
        v[BODY_RZ] += -0.03f * Mth.sin(BOB - 0.35f) * w;
        v[BODY_RX] += 0.05f * w + 0.015f * Mth.cos(2f * BOB) * w;
        v[NECK_RY] += -0.05f * bm * w;
        v[ARMR_RX] += swingR * bm * w;
        v[ARML_RX] += -swingL * bm * w;                               // mirrored
        // Right and left forearm bend weights are complementary, each in [0,1], so each bends most
        // on its own forward swing.
        v[FORER_RX] += -0.10f * swingR * (0.5f + 0.5f * bm) * w;
        v[FOREL_RX] += -0.10f * swingL * (0.5f - 0.5f * bm) * w;
        v[CAPE_RX] += 0.25f * w;
    }

    /** Fractional part in [0,1). */
    protected static float frac(float x) {
        // Always in [0,1), also for negatives: frac(-0.25) = 0.75.
        return x - Mth.floor(x);
    }

    /** Smoothstep ramp between a0 and a1. */
    public static float ramp(float x, float a0, float a1) {
        // ramp(0.5, 0, 1) = 0.5, and inputs outside a0 to a1 hold at 0 or 1.
        float t = Mth.clamp((x - a0) / (a1 - a0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Apply the standard channels on top of the model's pose, plus head look and leg IK. */
    protected void applyBase(float[] v, float yaw, float pitch) {
        // Everything here adds to the parts' current values, so the parts must be back at rest
        // before each call or offsets pile up.
        float px = v[ROOT_X], py = v[ROOT_Y], pz = v[ROOT_Z];
        // The root part itself is not moved. Its position channels shift its children, scaled by
        // S.
        for (ModelPart p : new ModelPart[]{body, hips, leg[0], leg[1]}) {
            p.x += px * S; p.y += py * S; p.z += pz * S;
        }
        hips.xRot += v[HIPS_RX];
        hips.yRot += v[HIPS_RY];
        hips.zRot += v[HIPS_RZ];
        body.xRot += v[BODY_RX];
        // The body follows half the hip yaw.
        body.yRot += v[BODY_RY] + v[HIPS_RY] * 0.5f;
        body.zRot += v[BODY_RZ];
        float look = 1f - Mth.clamp(v[NOLOOK], 0f, 1f);   // nolook suppresses head tracking
        neck.xRot += v[NECK_RX];
        // Look yaw is split 35% to the neck and 45% to the head. The head also counters 30% of
        // body pitch and 50% of body roll.
        neck.yRot += v[NECK_RY] + yaw * Mth.DEG_TO_RAD * 0.35f * look;
        head.xRot += v[HEAD_RX] + pitch * Mth.DEG_TO_RAD * 0.5f * look - v[BODY_RX] * 0.3f;
        head.yRot += v[HEAD_RY] + yaw * Mth.DEG_TO_RAD * 0.45f * look;
        head.zRot += v[HEAD_RZ] - v[BODY_RZ] * 0.5f;
        for (int s = 0; s < 2; s++) {
            // Each side reads eight consecutive channels from arm rx through grip.
            int a = s == 0 ? ARMR_RX : ARML_RX;
            arm[s].xRot += v[a];
            arm[s].yRot += v[a + 1];
            arm[s].zRot += v[a + 2];
            fore[s].xRot += v[a + 3];
            fore[s].yRot += v[a + 4];
            hand[s].xRot += v[a + 5];
            hand[s].zRot += v[a + 6];
            // grip closes the fingers
            fingers[s].xRot += -1.35f * Mth.clamp(v[a + 7], 0f, 1.2f);
        }
        reach(0, px * S, py * S, pz * S, v[FOOTR_X], v[FOOTR_Y], v[FOOTR_Z], v[FOOTR_RX], v[LEGR_RZ]);
        reach(1, px * S, py * S, pz * S, v[FOOTL_X], v[FOOTL_Y], v[FOOTL_Z], v[FOOTL_RX], v[LEGL_RZ]);
    }

    /** Secondary motion for hanging parts: flaps, side panels and tail follow the legs and hips,
     *  the optional cape, mane and chain parts and the beard follow the body and head. */
    protected void hang(float lt, float phase, float[] v,
                        ModelPart[] cape, ModelPart[] mane, ModelPart[] chain) {
        // Must run after applyBase and reach, since it reads the solved leg and body rotations.
        // Hip and body pitch are taken before any changes here.
        float bx0 = body.xRot, hx0 = hips.xRot;
        for (int i = 0; i < 2; i++) {
            float stance = leg[i].xRot - REST_THIGH;
            // Only thigh swing below the rest tilt moves the flaps.
            flap[i].xRot += Math.min(0f, stance) * 0.9f
                    - 0.6f * hx0 + 0.03f * Mth.sin(lt * 0.09f + i * 2);
            side[i].zRot += (i == 0 ? 1f : -1f) * (0.04f + 0.03f * Mth.sin(lt * 0.07f + i)) + 0.5f * 0.8f * leg[i].zRot;
            side[i].xRot += 0.5f * stance * 0.5f - 0.5f * hx0;
        }
        // The tail lifts with the thigh furthest above rest. Its counter to hip and body pitch
        // stops at −0.3.
        tail.xRot += 0.12f * phase
                + Math.max(0f, Math.max(leg[0].xRot, leg[1].xRot) - REST_THIGH) * 0.8f
                - 0.9f * Math.max(-0.3f, hx0 + 0.4f * bx0)
                + 0.03f * Mth.sin(lt * 0.06f);
        if (cape != null) {
            for (int i = 0; i < cape.length; i++) {
                float k = 0.04f * Mth.sin(lt * 0.07f + i * 1.3f);
                    // Only the first cape piece carries the channel and counters body pitch and
                    // roll. The others take 15% of the channel.
                    cape[i].xRot += k + (i == 0
                    ? v[CAPE_RX] - 0.85f * Math.max(-0.4f, bx0 - 0.05f)
                    : 0.15f * v[CAPE_RX]);
                    cape[i].zRot += 0.02f * Mth.sin(lt * 0.05f + i)
                    - (i == 0 ? 0.6f * body.zRot : 0);
            }
        }
        // total head pitch in body space
        float carrier = head.xRot + neck.xRot + bx0;
        if (beard != null) {
            // The beard counter is capped at 0.55 · 0.6 = 0.33 rad when the head tips far back.
            beard.xRot += v[BEARD_RX] - 0.55f * Math.max(-0.6f, carrier)
                    + 0.02f * Mth.sin(lt * 0.08f);
        }
        if (mane != null) for (ModelPart k : mane) k.xRot += -0.25f * carrier;
        if (chain != null) for (int i = 0; i < chain.length; i++) {
            ModelPart k = chain[i];
            k.xRot += -0.3f * carrier
                    + 0.06f * Mth.sin(lt * 0.11f + i * 1.7f) + 0.15f * phase * Mth.sin(lt * 0.3f + i);
            k.zRot += 0.05f * Mth.sin(lt * 0.09f + i * 2.3f)
                    - 0.4f * (body.zRot + head.zRot);
        }
    }

    /** The 3x4 frame of a part: rotation (z, then y, then x) and position, returned as
     *  {@code {Xx,Xy,Xz, Yx,Yy,Yz, Zx,Zy,Zz, Px,Py,Pz}}. */
    protected static float[] frame(ModelPart p) {
        return frame(p.xRot, p.yRot, p.zRot, p.x, p.y, p.z);
    }

    protected static float[] frame(float rx, float ry, float rz, float px, float py, float pz) {
        // Rows of R = Rz·Ry·Rx in row-major order, followed by the translation.
        float ex = Mth.cos(rx), sx = Mth.sin(rx), ey = Mth.cos(ry), sy = Mth.sin(ry), ez = Mth.cos(rz), sz = Mth.sin(rz);
        return new float[]{
                ez * ey, ez * sy * sx - sz * ex, ez * sy * ex + sz * sx,
                sz * ey, sz * sy * sx + ez * ex, sz * sy * ex - ez * sx,
                -sy, ey * sx, ey * ex,
                px, py, pz};
    }

    /** Compose two 3x4 frames: {@code a} is the parent, {@code b} the child. */
    protected static float[] then(float[] a, float[] b) {
        float[] r = new float[12];
        for (int i = 0; i < 3; i++) {
            // Rotation is a·b and position is a.R·b.p + a.p. The order matters: parent first.
            for (int j = 0; j < 3; j++) r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            r[9 + i] = a[i * 3] * b[9] + a[i * 3 + 1] * b[10] + a[i * 3 + 2] * b[11] + a[9 + i];
        }
        return r;
    }

    /** The frame of a hand (side 0 = right, 1 = left): body, arm, fore and hand composed. */
    protected float[] handFrame(int side) {
        // Relative to the body's parent, because the root transform is not included.
        return then(then(then(frame(body), frame(arm[side])), frame(fore[side])), frame(hand[side]));
    }

    /** Rotates the part so that, under the parent frame {@code target}, it takes the orientation
     *  given by rx, ry and rz; {@code amount} blends from that solve (0) to the raw angles (1). */
    protected static void holdInWorld(ModelPart part, float[] target, float rx, float ry, float rz,
                                      float amount) {
        // lift applies y, then z, then x, which differs from the z, y, x order of frame.
        float[] lift = then(then(frame(0, ry, 0, 0, 0, 0), frame(0, 0, rz, 0, 0, 0)), frame(rx, 0, 0, 0, 0, 0));
        float[] lt = new float[9];
        for (int k = 0; k < 3; k++) for (int i = 0; i < 3; i++) {
            // lt = targetᵀ·lift is the local rotation that gives lift under target. target's
            // translation is ignored.
            lt[k * 3 + i] = target[k] * lift[i] + target[3 + k] * lift[3 + i] + target[6 + k] * lift[6 + i];
        }
        // The clamp keeps rounding from pushing asin out of range. Near yRot ±π/2 the split
        // between x and z is ill-defined.
        float h1 = (float) Math.asin(Mth.clamp(-lt[6], -1f, 1f));
        float h0 = (float) Mth.atan2(lt[7], lt[8]);
        float h2 = (float) Mth.atan2(lt[3], lt[0]);
        float a = Mth.clamp(amount, 0f, 1f);
        part.xRot = Mth.lerp(a, h0, rx);
        part.yRot = Mth.lerp(a, h1, ry);
        part.zRot = Mth.lerp(a, h2, rz);
    }

    /** Two-bone leg IK in hip space: moves foot {@code i} to the rest ankle offset by the foot
     *  channels relative to the root offset, sets the foot pitch to {@code ftx} and rolls the leg
     *  toward the sideways offset plus {@code leb}. */
    protected void reach(int i, float px, float py, float pz,
                         float fx, float fy, float fz, float ftx, float leb) {
        // At rest the ankle sits at ANKLE_Y ≈ 21.35 and ANKLE_Z ≈ −0.06, nearly straight below the
        // hip.
        float dy = ANKLE_Y + fy - py, dz = ANKLE_Z + fz - pz;
        // keep the target within the reachable band of the two segments
        float r = (float) Math.sqrt(dy * dy + dz * dz), mx = Math.abs(0.5f) + 0.05f;
        // The band is THIGH − SHIN = 0.5 plus 0.05, up to just under THIGH + SHIN = 21.5, so the
        // knee never folds flat or locks straight.
        r = Mth.clamp(r, mx, 21.48925f);
        float phi = (float) Mth.atan2(dz, dy);
        // The law-of-cosines hip angle is subtracted from the target direction. The clamp guards
        // acos at the band edges.
        float a = phi - (float) Math.acos(Mth.clamp((THIGH * THIGH + r * r - SHIN * SHIN) / (2f * THIGH * r), -1f, 1f));
        float kx = THIGH * Mth.cos(a), ky = THIGH * Mth.sin(a);
        float th3 = (float) Mth.atan2(r * Mth.sin(phi) - ky, r * Mth.cos(phi) - kx);
        // Pitch is assigned, not added, so clip pitch on these parts is replaced. Roll stays
        // additive.
        leg[i].xRot = a;
        shin[i].xRot = th3 - a;
        // Subtracting the thigh and shin angles leaves the foot's absolute pitch at ftx.
        foot[i].xRot = ftx - th3;   // the foot keeps its authored pitch
        // dy is floored at 4 so a raised foot does not produce an extreme roll. The foot takes the
        // opposite roll to keep its sole level.
        float roll = (float) -Math.atan2(fx - px, Math.max(4f, dy));
        leg[i].zRot += roll + leb;
        foot[i].zRot -= roll + leb;
    }
}
