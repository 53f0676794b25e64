package com.torrolor.saga.anim;

/**
 * Time-in-state for an animator, at 20 ticks per second.  {@link #time}/{@link #prevTime} return
 * SECONDS.
 *
 * <p>On a state change the previous state and its accrued ticks are kept, so a blend can sample the
 * previous state as if it were still running: its time is the ticks it had when it ended plus the
 * ticks since the transition.  Only one transition is tracked.
 */
public final class StateClock {

    /**
     * MIN_VALUE is a sentinel, so the first tick always counts as a transition. On that first tick
     * prev stays MIN_VALUE and prevTicks is 0.
     */
    private int state = Integer.MIN_VALUE;   // current state
    private int prev  = Integer.MIN_VALUE;   // previous state
    private int ticks;                       // time in the current state
    private int prevTicks;                   // time the previous state had ACCRUED when it ended
    /**
     * Starts high so a fresh clock reads as long settled rather than mid-blend.
     */
    private int since = 10_000;              // since the transition, capped while settled

    /** Advance one tick in {@code state}; a different state starts a new transition. */
    public void tick(int state) {
        if (state != this.state) {
            this.prev = this.state;
            // Captured before ticks is reset. Example: 30 ticks in the old state, then 5 ticks
            // later at partial 0.5, prevTime = 35.5 / 20 = 1.775s.
            this.prevTicks = ticks;
            this.state = state;
            this.ticks = 0;
            this.since = 0;
        } else {
            ticks++;
            // The cap keeps the counter from growing without bound while the state holds.
            if (since < 10_000) since++;
        }
    }

    public int state() { return state; }
    public int prevState() { return prev; }
    /** Seconds in the CURRENT state (partial-tick interpolated). */
    public float time(float partial) { return (ticks + partial) / 20f; }
    /** Seconds the PREVIOUS state reads at, continuing from where it ended. */
    public float prevTime(float partial) { return (prevTicks + since + partial) / 20f; }
    /** Seconds since the last transition. */
    public float since(float partial) { return (since + partial) / 20f; }
}
