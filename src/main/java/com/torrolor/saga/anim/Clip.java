package com.torrolor.saga.anim;

import java.util.ArrayList;
import java.util.List;

/**
 * One animation clip lowered to per-channel tracks.
 *
 * <p>Channel tracks are indexed by the rig's channel number, so sampling
 * writes straight into a pose buffer with no per-frame lookups. Sampling
 * allocates nothing; clip selection, blending, fade and lag live in
 * {@link AnimSet}.
 */
public final class Clip {

    public final String name;
    /** Clip length in seconds. */
    public final float length;
    public final boolean loop;
    /** Fade-in time (seconds) when a state change switches into this clip
     *  in {@link AnimSet#play}; zero or less switches at once. */
    public final float fadeIn;

    /** track i drives channel i; null = the clip leaves the channel alone */
    final Track[] tracks;
    /** per-channel lag (s): sampling with time − lag delays the channel */
    final float[] lag;

    /**
     * Both arrays are kept as passed, one entry per rig channel.
     */
    Clip(String name, float length, boolean loop, float fadeIn, Track[] tracks, float[] lag) {
        this.name = name;
        this.length = length;
        this.loop = loop;
        this.fadeIn = fadeIn;
        this.tracks = tracks;
        this.lag = lag;
    }

    /** The channel's curve value at {@code time}, zero when the clip doesn't touch it. */
    public float sample(int channel, float time) {
        Track t = tracks[channel];
        if (t == null) return 0f;
        // Lag is subtracted before wrapping, so a looping channel wraps its delayed time. A
        // non-looping one holds its first key until the lag has passed.
        return t.eval(wrap(time - lag[channel]));
    }

    /** Whether the clip drives this channel at all — merge paths skip the rest. */
    public boolean moves(int channel) {
        return tracks[channel] != null;
    }

    private float wrap(float time) {
        if (loop && length > 0f) {
            time %= length;
            // Example: length 2, time -0.5 gives % -0.5, then 1.5.
            if (time < 0f) time += length;
        }
        return time;
    }

    /** Add {@code weight × sample} into the pose buffer — the hot path, allocation free. */
    public void addTo(float[] pose, float time, float weight) {
        if (weight <= 0f) return;
        for (int c = 0; c < tracks.length; c++) {
            Track t = tracks[c];
            // Adds rather than writes; the caller clears the pose.
            if (t != null) pose[c] += weight * t.eval(wrap(time - lag[c]));
        }
    }

    /** One channel's keys and their tangents; smooth segments clamp the
     *  tangents so the curve doesn't overshoot the keys. */
    static final class Track {
        final float[] t;
        final float[] v;
        final float[] m;
        final Ease[] ease;

        Track(float[] t, float[] v, Ease[] ease) {
            this.t = t;
            this.v = v;
            this.ease = ease;
            this.m = tangents(t, v, ease);
        }

        /** A copy with every value's sign flipped, for mirrored clips. */
        Track negated() {
            float[] nv = new float[v.length];
            for (int i = 0; i < nv.length; i++) nv[i] = -v[i];
            return new Track(t.clone(), nv, ease.clone());
        }

        float eval(float time) {
            int n = t.length;
            // Holds the end values outside the key range. A track needs at least one key, which
            // Keys.build callers guarantee.
            if (time <= t[0]) return v[0];
            if (time >= t[n - 1]) return v[n - 1];
            int i = 1;
            while (i < n - 1 && t[i] < time) i++;
            float t0 = t[i - 1], t1 = t[i];
            float v0 = v[i - 1], v1 = v[i];
            float span = t1 - t0;
            if (span <= 1e-6f) return v1;
            float u = (time - t0) / span;
            // The ease of a segment's right-hand key shapes the motion into it.
            Ease e = ease[i];
            if (e != Ease.SMOOTH) return v0 + (v1 - v0) * e.apply(u);

            // cubic Hermite with the segment slope limiting the tangents
            float delta = (v1 - v0) / span;
            float h = span;
            float m0 = m[i - 1];
            float m1 = m[i];
            if (delta == 0f) {               // hold segment stays flat
                m0 = m1 = 0f;
            } else {
                // Monotone limiting: a tangent against the segment slope is zeroed, and a² + b² >
                // 9 is pulled back onto radius 3. Example: delta 1 with m0 = m1 = 3 gives about
                // 2.12 each.
                float a = m0 / delta;
                float b = m1 / delta;
                if (a < 0f) { a = 0f; m0 = 0f; }
                if (b < 0f) { b = 0f; m1 = 0f; }
                float s = a * a + b * b;
                if (s > 9f) {
                    float k = 3f / (float) Math.sqrt(s);
                    m0 = k * a * delta;
                    m1 = k * b * delta;
                }
            }
            float u2 = u * u;
            float u3 = u2 * u;
            // Tangents are per second, so they are scaled by the span h into unit-interval form.
            return (2f * u3 - 3f * u2 + 1f) * v0
                    + (u3 - 2f * u2 + u) * h * m0
                    + (-2f * u3 + 3f * u2) * v1
                    + (u3 - u2) * h * m1;
        }

        private static float[] tangents(float[] t, float[] v, Ease[] ease) {
            int n = t.length;
            float[] m = new float[n];
            // End keys and keys touching a non-smooth segment keep a zero tangent.
            for (int i = 1; i < n - 1; i++) {
                if (ease[i] != Ease.SMOOTH || ease[i + 1] != Ease.SMOOTH) continue;
                float h0 = t[i] - t[i - 1];
                float h1 = t[i + 1] - t[i];
                if (h0 <= 1e-6f || h1 <= 1e-6f) continue;
                float d0 = (v[i] - v[i - 1]) / h0;
                float d1 = (v[i + 1] - v[i]) / h1;
                if (d0 * d1 <= 0f) continue;  // local extremum: flat tangent
                // Span-weighted slope mean. Example: h0 = 1, h1 = 3, d0 = 2, d1 = 4 gives (4 + 6)
                // / 4 = 2.5.
                m[i] = (h0 * d1 + h1 * d0) / (h0 + h1);
            }
            return m;
        }
    }

    /** Sorted-key builder shared with the parser; the latest key at the same
     *  time overwrites. */
    static final class Keys {
        final List<float[]> tv = new ArrayList<>();
        final List<Ease> ease = new ArrayList<>();

        void add(float time, float value, Ease ease) {
            for (int i = 0; i < tv.size(); i++) {
                // Keys within 1e-5 s count as the same time; the newer time, value and ease
                // replace the old.
                if (Math.abs(tv.get(i)[0] - time) < 1e-5f) {
                    tv.set(i, new float[] {time, value});
                    this.ease.set(i, ease);
                    return;
                }
            }
            int at = tv.size();
            while (at > 0 && tv.get(at - 1)[0] > time) at--;
            tv.add(at, new float[] {time, value});
            this.ease.add(at, ease);
        }

        /** True when any key moves off zero — wholly-resting channels stay null. */
        boolean moves() {
            for (float[] s : tv) if (Math.abs(s[1]) > 1e-6f) return true;
            return false;
        }

        /**
         * Callers build only a non-empty list, because eval reads t[0].
         */
        Track build() {
            int n = tv.size();
            float[] t = new float[n];
            float[] v = new float[n];
            Ease[] e = new Ease[n];
            for (int i = 0; i < n; i++) {
                t[i] = tv.get(i)[0];
                v[i] = tv.get(i)[1];
                e[i] = ease.get(i);
            }
            return new Track(t, v, e);
        }
    }
}
