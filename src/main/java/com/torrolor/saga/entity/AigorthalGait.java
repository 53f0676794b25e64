package com.torrolor.saga.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The leg-work of the Aigorthal: where each of its ten feet rests, how a step is swung and landed, and which
 * foot may lift next. Aigorthal itself can lean on {@link #home}, {@link #REST} and {@link #HIP}.
 */
public final class AigorthalGait {
    /** Number of legs. */
    public static final int LEGS = 10;

    /** Rest point of each foot in the body frame. */
    public static final double[][] REST = {
            {48.05, 2.96, 45.99}, {-45.52, 2.96, 54.24},
            {49.86, 2.96, 18.44}, {-51.38, 2.96, 35.64},
            {44.56, 2.85, -10.31}, {-55.43, 2.85, 14.83},
            {32.57, 2.71, -35.16}, {-57.48, 2.71, -7.26},
            {15.91, 2.51, -53.73}, {-54.6, 2.51, -30.66}};

    /** Where each hip sits on the body frame. */
    public static final double[][] HIP = {
            {18.67, 11.9, 29.48}, {-19.48, 11.9, 32.85},
            {16.45, 13.01, 14.02}, {-21.31, 13.01, 20.43},
            {13.14, 12.39, -2.41}, {-24.01, 12.39, 6.93},
            {7.18, 11.65, -17.77}, {-26.7, 11.65, -7.28},
            {-1.9, 10.89, -31.46}, {-27.08, 10.89, -23.22}};

    /** How far a planted foot sits above the ground beneath it. */
    public static final double ANKLE = 3.4;

    /** How many ticks a step is taken over: 0.9 s. */
    public static final int STEP = 18;

    /**
     * How far a planted foot may drift from its home point before it is due a step while moving; when standing
     * still the allowance widens to 9.
     */
    private static final double STEP_FAR = 7.0;

    /** Peak height of a foot's arc during a step. */
    private static final double LIFT = 9.0;

    /** Current foot positions. */
    public final Vec3[] foot = new Vec3[LEGS];

    /** Foot positions of the previous tick, for interpolation. */
    public final Vec3[] footO = new Vec3[LEGS];

    /** Where each foot started its current step (or where a stab took hold of it). */
    private final Vec3[] from = new Vec3[LEGS];

    /** Ticks into the current step (>= 0), planted (-1), or held by a stab (-2). */
    private final int[] step = new int[LEGS];

    /** Bitmask of the legs held by a stab this tick. */
    private int taken;

    /**
     * False while idling; set again on the first walking tick or by follow.
     */
    private boolean ready;

    public AigorthalGait() {
        // The default of 0 would read as "mid-step", so every foot starts planted.
        java.util.Arrays.fill(step, -1);
    }

    public boolean stepping(int i) {
        return step[i] >= 0;
    }

    /** Foot {@code i}'s position, lerped between ticks by the partial tick. */
    public Vec3 at(int i, float pt) {
        // Before the first tick footO is null and the current position is used unblended. If the
        // foot was never placed, this returns null.
        return footO[i] == null ? foot[i] : footO[i].lerp(foot[i], pt);
    }

    /** True once the feet have been placed for walking. */
    public boolean ready() {
        return ready;
    }

    /** Where foot {@code i} plants, shifted by {@code lead}, set on the ground beneath it. */
    public static Vec3 home(Aigorthal e, int i, Vec3 lead) {
        double[] lp = REST[i];
        // The lead shifts the target along the body's travel. Height is always re-read from the
        // ground, never taken from REST.
        Vec3 row = e.local(lp[0], 0, lp[2]).add(lead);
        return new Vec3(row.x, ground(e.level(), row.x, row.z, e.getY()) + ANKLE, row.z);
    }

    /** The walkable ground under a spot, clamped to within 14 blocks of the body's height. */
    public static double ground(Level level, double x, double z, double bodyY) {
        // The clamp keeps a cliff or overhang from dragging a foot more than 14 blocks above or
        // below the body.
        return Mth.clamp(
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z)),
                bodyY - 14, bodyY + 14);
    }

    /**
     * Takes the given foot positions as they are, tracking which feet are moving. Returns a bitmask of the feet
     * that came to rest in this call.
     */
    public int follow(Vec3[] rest) {
        int airborne = 0;
        for (int i = 0; i < LEGS; i++) {
            // A foot with no prior position counts as not having moved.
            Vec3 was = foot[i] == null ? rest[i] : foot[i];
            footO[i] = was;
            // More than about 0.03 blocks of movement (squared 1e-3) counts as a step under way.
            if (was.distanceToSqr(rest[i]) > 1.0E-3) {
                // Turns a planted (-1) or held (-2) foot into a fresh count from 1.
                step[i] = Math.max(0, step[i]) + 1;
            } else if (step[i] >= 0) {
                airborne |= 1 << i;
                step[i] = -1;
            }
            foot[i] = rest[i];
        }
        this.ready = true;
        return airborne;
    }

    /**
     * Carries every foot for the tick: curls the legs while idling, advances steps under way, and picks the foot
     * furthest from home to lift next. Returns a bitmask of the feet that landed this tick.
     */
    public int tick(Aigorthal e, boolean idling, Vec3 motion) {
        int firing = 0;
        // A foot lands ahead of the body by the distance it covers in 16.2 ticks (0.9 × STEP). At
        // 0.1 blocks/tick that is 1.62 blocks ahead.
        Vec3 lead = motion.multiply(1, 0, 1).scale(16.2);
        for (int i = 0; i < LEGS; i++) {
            // Captured before anything moves, so interpolation spans exactly this tick.
            footO[i] = foot[i];
        }

        // Idling: the legs curl in under the body with a slow sway, and are re-laid once walking resumes.
        if (idling) {
            for (int i = 0; i < LEGS; i++) {
                double[] lp = REST[i];
                double sway = Math.sin(e.tickCount * 0.07 + i * 0.9) * 1.5;
                // Feet are drawn in and lifted 12 above rest. Each leg sways ±1.5 with its phase
                // offset by 0.9 rad.
                foot[i] = e.local(lp[0] * 0.78 + sway, lp[1] - 12.0, lp[2] * 0.9);
                if (footO[i] == null) {
                    footO[i] = foot[i];
                }
                step[i] = -1;
            }
            this.ready = false;
            return 0;
        }

        // Coming back to walking: feet never placed go straight home, the rest step from wherever they hang.
        if (!this.ready) {
            for (int i = 0; i < LEGS; i++) {
                if (foot[i] == null) {
                    // Setting footO as well keeps the first interpolated frame from blending from
                    // null.
                    foot[i] = footO[i] = home(e, i, Vec3.ZERO);
                    step[i] = -1;
                } else {
                    from[i] = foot[i];
                    // Each foot swings home from wherever it hung.
                    step[i] = 0;
                }
            }
            this.ready = true;
        }

        int stabLeg = e.stabLeg();
        // At most one leg is held at a time; a negative stabLeg means none.
        this.taken = stabLeg >= 0 ? 1 << stabLeg : 0;

        // Carry the steps already under way; the stab's leg instead goes where the stab puts it.
        int walking = 0;
        for (int i = 0; i < LEGS; i++) {
            if ((taken & 1 << i) != 0) {
                // After the first held tick, the grip point is passed rather than the foot's moved
                // position.
                foot[i] = e.stabFoot(i, from[i] != null && step[i] == -2 ? from[i] : foot[i]);
                if (step[i] != -2) {
                    from[i] = foot[i];
                    step[i] = -2;
                }
                continue;
            }
            // A foot released by a stab steps back home from where it was left.
            if (step[i] == -2) {
                step[i] = 0;
                from[i] = foot[i];
            }
            if (step[i] >= 0) {
                // Pre-increment: the first advanced tick gives t = 1/18, and t reaches 1 on tick
                // 18.
                float t = Math.min(1, ++step[i] / (float) STEP);
                // The target is recomputed every tick, so a step follows the body as it moves.
                Vec3 to = home(e, i, lead);
                // Smoothstep 3t² − 2t³ eases the foot out and in.
                Vec3 ground = from[i].lerp(to, t * t * (3 - 2 * t));
                // The 1.1 factor makes the arc peak near t = 0.45 and reach the ground by t ≈
                // 0.91, so the last stretch slides flat.
                double rise = LIFT * Math.sin(Math.PI * Math.min(1, t * 1.1));
                // An extra 1.5 at lift-off, gone by t = 0.25, keeps the toe from scraping at the
                // start.
                rise += 1.5 * Math.max(0, 1 - t * 4);
                foot[i] = ground.add(0, Math.max(0, rise), 0);
                if (t >= 1) {
                    step[i] = -1;
                    // Snaps to the target exactly so no rounding drift remains.
                    foot[i] = to;
                    firing |= 1 << i;
                } else {
                    // Counts only steps still in the air after this tick; feet that landed are
                    // excluded.
                    walking++;
                }
            }
        }
        int lift = -1;
        // Standing still lets the feet drift further before they are due a step.
        double apart = STEP_FAR;
        // Below 0.02 blocks per tick horizontally the body counts as standing still.
        if (motion.horizontalDistance() < 0.02) {
            apart = 9.0;
        }
        for (int i = 0; i < LEGS; i++) {
            if (step[i] != -1 || (taken & 1 << i) != 0) {
                continue;
            }
            Vec3 to = home(e, i, Vec3.ZERO);
            // Vertical error counts half. For example, 6 across and 4 up gives 8: due a step while
            // moving, but not while standing.
            double d = foot[i].subtract(to).horizontalDistance() + Math.abs(foot[i].y - to.y) * 0.5;
            if (d <= apart) {
                continue;
            }
            // A foot may not lift while its partner or its neighbours along the same side are stepping.
            if (busy(i - 2) || busy(i + 2) || busy(i ^ 1)) {
                continue;
            }
            // apart rises to each pick, so the furthest eligible foot wins.
            if (d > apart) {
                lift = i;
                apart = d;
            }
        }
        // At most one foot starts lifting per tick, and only while fewer than 4 are mid-step.
        if (lift >= 0 && walking < 4) {
            step[lift] = 0;
            from[lift] = foot[lift];
        }
        return firing;
    }

    private boolean busy(int leg) {
        // An index past either end counts as idle, so the first and last pairs have only one
        // same-side neighbour.
        return leg >= 0 && leg < LEGS && step[leg] >= 0;
    }
}
