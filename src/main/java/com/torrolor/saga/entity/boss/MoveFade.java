package com.torrolor.saga.entity.boss;

/**
 * Fades a move animation's weight in and out so switching moves on or off doesn't snap.
 */
public final class MoveFade {
    private static final float FADE_IN = 0.45f;
    private static final float FADE_OUT = 0.2f;
    private int move = -1;
    private boolean on;
    private int ticks;
    private float w;
    private float wO;

    /** Call once per tick; a negative move fades out. */
    public void tick(int currentMove, int flTicks) {
        wO = w;
        if (currentMove >= 0) {
            if (currentMove != move) {
                move = currentMove;
            }
            on = true;
            ticks = flTicks;
            // FADE_IN reaches full weight in 3 ticks (0.45, 0.9, 1.0); FADE_OUT empties it in 5.
            w = Math.min(1f, w + FADE_IN);
        } else {
            on = false;
            w = Math.max(0f, w - FADE_OUT);
        }
    }

    /** The move to show during the fade (the last one set, while any weight remains). */
    public int move() {
        // Checking wO too keeps the move for the tick in which w first hits 0, while the
        // interpolated fade finishes.
        return w > 0 || wO > 0 ? move : -1;
    }

    public float time(float pt) {
        // Partial ticks count only while on, so the clip time holds still during a fade-out.
        return (ticks + (on ? pt : 0)) / 20f;
    }

    /** Fade weight, smoothstepped ease. */
    public float weight(float pt) {
        float t = wO + (w - wO) * pt;
        return t * t * (3 - 2 * t);
    }

}
