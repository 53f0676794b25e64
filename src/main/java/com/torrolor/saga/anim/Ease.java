package com.torrolor.saga.anim;

/**
 * Easing curves, each keyed by a short code.  {@link #apply} warps a normalized phase
 * {@code t = time / length}, clamped to [0,1], so one curve spec works for every clip length.
 * {@link #SMOOTH} is the smoothstep default.
 *
 * <p>{@link #STEP} holds the start value across the whole interval and only jumps at the end.
 */
public enum Ease {
    /**
     * The order of these constants is what values() returns, so it sets which curve of() checks
     * first. Codes are distinct, so the order never decides which curve of() picks.
     */
    SMOOTH("m"), LINEAR("l"), STEP("s"),
    IN("i"), OUT("o"), IN_OUT("io"),
    IN3("i3"), OUT3("o3"), IN_OUT3("io3"),
    IN5("i5"), OUT5("o5"),
    BACK_IN("ib"), BACK_OUT("ob"),
    ELASTIC("el"), BOUNCE("bo");

    public final String code;

    Ease(String code) { this.code = code; }

    /** The curve for a code; throws for an unknown code. */
    public static Ease of(String code) {
        for (Ease e : values()) if (e.code.equals(code)) return e;
        throw new IllegalArgumentException("unknown ease '" + code + "'");
    }

    /** Warp normalized {@code t} in [0,1] through the curve, clamped outside that range. */
    public float apply(float t) {
        // Clamping first keeps every curve below inside the open interval (0,1). STEP therefore
        // reaches 1 only here, at t >= 1.
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return switch (this) {
            case LINEAR -> t;
            case STEP -> 0;   // held at the start until the end
            case IN -> t * t;
            case OUT -> 1 - (1 - t) * (1 - t);
            // Same smoothstep as SMOOTH: t=0.25 gives 0.0625 * 2.5 = 0.15625.
            case IN_OUT -> t * t * (3 - 2 * t);
            case IN3 -> t * t * t;
            case OUT3 -> { float u = 1 - t; yield 1 - u * u * u; }
            // Both branches meet at t=0.5: 4 * 0.125 = 0.5, and 1 - 1/2 = 0.5.
            case IN_OUT3 -> t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
            case IN5 -> t * t * t * t * t;
            case OUT5 -> { float u = 1 - t; yield 1 - u * u * u * u * u; }
            // This curve dips below 0 early before rising to 1, so callers get values outside
            // [0,1].
            case BACK_IN -> { float s = 1.70158f; yield (s + 1) * t * t * t - s * t * t; }
            case BACK_OUT -> { float s = 1.70158f, u = t - 1; yield 1 + (s + 1) * u * u * u + s * u * u; }
            // cos(3.5π) is 0, so at t=1 both the damped term and the linear correction vanish and
            // the curve ends at 1, up to rounding.
            case ELASTIC -> (float) (1 - (Math.exp(-5.5 * t) * Math.cos(3.5 * Math.PI * t)
                    - Math.exp(-5.5) * Math.cos(3.5 * Math.PI) * t));
            case BOUNCE -> {
                float u = t;
                // The pieces join at their boundaries: at u = 1/2.75 the first gives 7.5625 /
                // 7.5625 = 1.
                if (u < 1f / 2.75f) yield 7.5625f * u * u;
                else if (u < 2f / 2.75f) { u -= 1.5f / 2.75f; yield 7.5625f * u * u + 0.75f; }
                else if (u < 2.5f / 2.75f) { u -= 2.25f / 2.75f; yield 7.5625f * u * u + 0.9375f; }
                else { u -= 2.625f / 2.75f; yield 7.5625f * u * u + 0.984375f; }
            }
            case SMOOTH -> t * t * (3 - 2 * t);
        };
    }
}
