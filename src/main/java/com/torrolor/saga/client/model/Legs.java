package com.torrolor.saga.client.model;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Analytic two-bone limb: hip→knee→ankle chain with fixed segment lengths, closed-form knee bend and an
 * optional foot part.
 */
public final class Legs {
    private final float thigh, shin, thighOff, restFoot;
    public final float ankleY, ankleZ;   // rest ankle offset relative to the hip in the part's own frame

    /**
     * Example: hipDown 6, hipFwd 0, shin 6 and zero pitches give thigh 6, thighOff 0 and ankle
     * (12, 0).
     */
    public Legs(float hipDown, float hipFwd, float shin, float hipPitch, float kneePitch, float fixedFoot) {
        this.thigh = (float) Math.hypot(hipDown, hipFwd);
        this.thighOff = (float) Math.atan2(hipFwd, hipDown);
        this.shin = shin;
        float thighAng = hipPitch + thighOff;
        float shinAng = hipPitch + kneePitch;
        this.ankleY = thigh * Mth.cos(thighAng) + shin * Mth.cos(shinAng);
        this.ankleZ = thigh * Mth.sin(thighAng) + shin * Mth.sin(shinAng);
        this.restFoot = hipPitch + kneePitch + fixedFoot;
    }

    /**
     * Sets hip/knee/foot rotations so the ankle reaches the rest ankle position shifted by
     * (dropY - hy, dropZ - hz); the thigh is rolled sideways by the angle towards fx - hx plus outAng,
     * and the foot gets the opposite roll and its rest pitch plus footFlex.
     */
    public void reach(ModelPart thighP, ModelPart shinP, @Nullable ModelPart footP,
                      float hx, float hy, float hz, float fx,
                      float dropY, float dropZ, float footFlex, float outAng) {
        float yt = ankleY + dropY - hy, zt = ankleZ + dropZ - hz;
        // The lower bound keeps the thigh/shin/dist triangle solvable, and the 0.9995 cap stops
        // the leg from locking fully straight. For an unreachable target, the ankle stops short
        // along the same direction.
        float dist = Mth.clamp(Mth.sqrt(yt * yt + zt * zt), Math.abs(thigh - shin) + 0.05f, (thigh + shin) * 0.9995f);
        float toFoot = (float) Mth.atan2(zt, yt);            // hip-local angle to the target ankle
        float thighAng = toFoot - (float) Math.acos(Mth.clamp(
                (thigh * thigh + dist * dist - shin * shin) / (2f * thigh * dist), -1f, 1f));
        float kthY = thigh * Mth.cos(thighAng), kthZ = thigh * Mth.sin(thighAng);
        float shinAng = (float) Mth.atan2(dist * Mth.sin(toFoot) - kthZ, dist * Mth.cos(toFoot) - kthY);
        float thighRot = thighAng - thighOff;                // part pitch is measured from the rest direction
        thighP.xRot = thighRot;
        shinP.xRot = shinAng - thighRot;
        // max(4, yt) keeps the roll from flipping or growing huge when the target ankle is near or
        // above hip height.
        float yaw = (float) -Math.atan2(fx - hx, Math.max(4f, yt));
        // This adds to the current roll, so zRot must be reset before each call.
        thighP.zRot += yaw + outAng;
        if (footP != null) {
            // The foot keeps a fixed pitch in the hip frame whatever the knee bend. At rest this
            // gives xRot = fixedFoot.
            footP.xRot = restFoot + footFlex - shinAng;
            footP.zRot -= yaw + outAng;
        }
    }

    /**
     * Bipedal cycle: fills three values per leg (left, right) and body[0..2] = lift/roll/bob.
     * Each leg spends the first 60% of its cycle in stance and the rest in swing; the legs are half a cycle apart.
     */
    public static void walk(float phase, float stride, float lift, float[] left, float[] right, float[] body) {
        float shifted = phase - Mth.PI;
        for (int i = 0; i < 2; i++) {
            float[] L = i == 0 ? left : right;
            // frac wraps negative values into [0,1), so phase 0 puts the left leg at pos 0.5.
            float pos = frac((i == 0 ? shifted : phase) / Mth.TWO_PI);
            float sx, lg, ss;
            if (pos < 0.6f) {                // stance
                float u = pos / 0.6f;
                sx = -0.5f * stride + stride * u;
                // Stance moves sx from -stride/2 to +stride/2, ss from -0.22 to 0.42 and lg from 0
                // to -0.32·lift. Swing starts and ends on these same values, so every curve is
                // continuous.
                ss = -0.22f * (1f - smooth(u / 0.18f)) + 0.42f * smooth((u - 0.7f) / 0.3f);
                lg = -0.08f * lift * smooth((u - 0.75f) / 0.25f) * 4f;
            } else {                         // swing: smooth arc back to the next plant
                // This is 1 - 0.6 in float, so u reaches 1 at pos 1.
                float u = (pos - 0.6f) / 0.39999998f;
                float e = u * u * (3f - 2f * u);
                sx = 0.5f * stride - stride * e;
                // Scaling by 1.08 finishes the arc at about u = 0.93.
                lg = -lift * Math.max(0f, Mth.sin(Mth.PI * Math.min(1f, u * 1.08f)))
                        - 0.32f * lift * (1f - smooth(u / 0.25f));
                ss = 0.42f * (1f - smooth(u / 0.4f)) - 0.22f * smooth((u - 0.6f) / 0.4f);
            }
            L[0] = lg;
            L[1] = sx;
            L[2] = ss;
        }
        body[0] = 0.5f + 0.5f * Mth.cos(shifted * 2f - 0.5f);               // lift (2 per cycle)
        body[1] = -Mth.sin(shifted - 0.35f);                               // weight roll (1 per cycle)
        body[2] = Mth.cos(shifted);                                        // forward-back bob
    }

    private static float smooth(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    private static float frac(float value) {
        return value - Mth.floor(value);
    }
}
