package com.torrolor.saga.entity.boss;

import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;

/**
 * Layers the current posture reaction clip over the body, falling back to "evade_b" or "reel" when
 * the set has no clip for the reaction.
 */
public final class BossAnim {
    private BossAnim() {}

    /**
     * Mixes the active reaction (if any) into {@code pose} with its fade weight; returns the weight.
     */
    public static float mix(PoiseHolder holder, AnimSet set, float[] pose, float[] scratch, float pt) {
        Poise poise = holder.poise();
        int kind = poise.kind();
        if (kind == 0) {
            return 0;
        }
        String clip = Poise.CLIPS[kind];
        // Prefer dedicated clips where the set has them; otherwise fall back.
        if (kind == 1 && set.has("stagger")) {
            clip = "stagger";
        }
        if (kind == 2 && set.has("knelt")) {
            clip = "knelt";
        }
        // Fallback order: kinds 4 and 5 try "evade_b", kind 6 gives up, and anything still missing
        // tries "reel".
        if (!set.has(clip) && (kind == 4 || kind == 5)) {
            clip = "evade_b";
        }
        if (!set.has(clip) && kind == 6) {
            return 0; // no fallback for this kind
        }
        if (!set.has(clip)) {
            clip = "reel";
        }
        if (!set.has(clip)) {
            return 0;
        }
        Clip def = set.clip(clip);
        float t = poise.time(pt);
        // The 0.05 floor keeps the division by dur finite when the reaction has no length.
        float dur = Math.max(0.05f, poise.length());
        // snap in, hold, ease out as it recovers
        float in = AnimSet.smooth(t / 0.07f);
        float out = AnimSet.smooth((dur - t) / 0.22f);
        float w = Math.min(in, out);
        if (w <= 0) {
            return 0;
        }
        // Stretches the clip over the reaction: a 1.0 s clip on a 0.5 s reaction plays at double
        // speed.
        set.mix(pose, clip, t * (def.length / dur), w, scratch);
        return w;
    }
}
