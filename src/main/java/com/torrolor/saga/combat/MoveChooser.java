package com.torrolor.saga.combat;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

/**
 * Weighted, anti-repeat choice with restraint. A caller proposes candidate
 * {@linkplain #offer options} with scores; the chooser damps any option used
 * recently, so the same move is less likely to come twice in a row.
 * <p>
 * Two further anti-spam behaviours: {@link #used(int)} stamps the history, and
 * {@link #pick} sometimes <em>passes</em> when the total on offer falls below
 * the {@linkplain #patient patience} threshold — bosses idle between moves
 * instead of chaining forever.
 * <p>
 * History is keyed by a small {@code int} move id defined by the caller; the
 * buffers are reused between decisions.
 */
public final class MoveChooser {

    /** When true, every pick is logged to standard output. */
    public static volatile boolean trace;

    private final int[] recent;
    /**
     * At most 64 candidates per decision; further offers are dropped without notice.
     */
    private final int[] ids = new int[64];
    private final double[] scores = new double[64];
    private int n;
    private final double repeatPenalty;

    /**
     * @param window history length remembered (most recent first).
     * @param repeatPenalty 0..1 — fraction of an option's score forfeited for
     *        each time it appears in the history, scaled down the older the
     *        memory gets; the result never drops below 0.05.
     */
    public MoveChooser(int window, double repeatPenalty) {
        this.recent = new int[Math.max(1, window)];
        // MIN_VALUE marks an empty history slot, so it must never be used as a move id.
        Arrays.fill(recent, Integer.MIN_VALUE);
        this.repeatPenalty = repeatPenalty;
    }

    /**
     * The total score below which {@link #pick} may pass: under it the odds
     * of acting shrink with the square of {@code total / want}.
     */
    public MoveChooser patient(double want) {
        this.want = want;
        return this;
    }

    private double want;

    /** Begin a new decision. */
    public MoveChooser begin() { n = 0; return this; }

    /** A candidate move. {@code score <= 0} is simply not offered. */
    public MoveChooser offer(int moveId, double score) {
        if (score <= 0 || n >= ids.length) return this;
        ids[n] = moveId;
        // The stored score is already damped, so pick, best and the trace all see the damped
        // value.
        scores[n] = score * novelty(moveId);
        n++;
        return this;
    }

    /** Repetition damping for {@code moveId}: 1.0 fresh down to a sliver when
     *  it was the last move — never zero, so a dominant option can still win. */
    public double novelty(int moveId) {
        double m = 1.0;
        for (int i = 0; i < recent.length; i++)
            if (recent[i] == moveId) m *= 1.0 - repeatPenalty * (1.0 - (double) i / recent.length);
        return Math.max(0.05, m);
    }

    /** Pick one of the offered moves, or {@code -1} to idle. */
    public int pick(RandomSource r) {
        double total = 0;
        for (int i = 0; i < n; i++) total += scores[i];
        if (total <= 0) return -1;

        // Restraint: how much there is on offer sets the odds the lord acts at
        // all. Below `want` the idle share grows (squared); at or above it the
        // lord always acts.
        if (total < want) {
            double need = total / want;
            // Chance to act is 0.04 + 0.5·need². With total 5 and want 10 that is 0.165; just
            // under want it is about 0.54, and at want it jumps to 1. If patient() is never
            // called, want stays 0 and this branch is never reached.
            if (r.nextDouble() > 0.04 + 0.5 * need * need) return -1;
        }

        double x = r.nextDouble() * total;
        // Falls back to the last offer when floating-point leftovers keep x slightly above 0 after
        // every subtraction.
        int chosen = ids[n - 1];
        for (int i = 0; i < n; i++) { x -= scores[i]; if (x <= 0) { chosen = ids[i]; break; } }
        if (trace) log(chosen);
        return chosen;
    }

    private void log(int chosen) {
        StringBuilder s = new StringBuilder("[AOSO choose] ");
        s.append(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .<String>walk(st -> st.skip(2).findFirst().map(f -> f.getDeclaringClass().getSimpleName()).orElse("?")));
        s.append(" -> ").append(chosen).append("  of");
        for (int i = 0; i < n; i++) s.append(' ').append(ids[i]).append(String.format(":%.2f", scores[i]));
        System.out.println(s);
    }

    /** The offered move with the highest score (no randomness), skipping the
     *  restraint roll. Returns {@code -1} when nothing was offered. */
    public int best() {
        // The comparison is strict, so a tie keeps the earlier offer.
        int top = -1; double s = 0;
        for (int i = 0; i < n; i++) if (scores[i] > s) { s = scores[i]; top = ids[i]; }
        return top;
    }

    /** Stamp a completed move into history (most recent first). */
    public void used(int moveId) {
        // Shifts the history one slot older; the oldest entry falls off.
        System.arraycopy(recent, 0, recent, 1, recent.length - 1);
        recent[0] = moveId;
    }

    /** The most recent move, or {@code Integer.MIN_VALUE} for none. */
    public int last() { return recent[0]; }

    /** How many of the last {@code lookback} moves were {@code moveId}. */
    public int count(int moveId, int lookback) {
        int c = 0;
        for (int i = 0; i < Math.min(lookback, recent.length); i++) {
            if (recent[i] == moveId) c++;
        }
        return c;
    }
}
