// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

/** Math helpers on floats and doubles; angles in degrees unless named radians. */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2;
    public static final float TWO_PI = PI * 2;
    public static final float DEG_TO_RAD = PI / 180;
    public static final float RAD_TO_DEG = 180 / PI;

    private Mth() {
    }

    /**
     * Mth.sin and Mth.cos below call Math.sin and Math.cos directly, so they give exact values,
     * while the game's Mth reads a precomputed table of sines and so can differ slightly from
     * these.
     */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static float abs(float value) {
        return Math.abs(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double clampedLerp(double start, double end, double delta) {
        return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end);
    }

    public static int square(int value) {
        return value * value;
    }

    public static double square(double value) {
        return value * value;
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    public static double frac(double value) {
        return value - Math.floor(value);
    }

    public static int positiveModulo(int value, int modulus) {
        return Math.floorMod(value, modulus);
    }

    public static float positiveModulo(float value, float modulus) {
        return (value % modulus + modulus) % modulus;
    }

    /** The angle in [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    /** Moves from {@code current} toward {@code target} by at most {@code step}. */
    public static float approach(float current, float target, float step) {
        // This stub uses step with its sign as given, while the game's Mth takes the absolute
        // value of step first; for current 0, target 10 and step -3 this gives -3 here and 3 in
        // the game.
        return current < target ? Math.min(current + step, target) : Math.max(current - step, target);
    }

    /** Like approach, but the short way around the circle. */
    public static float approachDegrees(float current, float target, float step) {
        return current + approach(0, wrapDegrees(target - current), step);
    }

    /** Interpolates two angles the short way around. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
