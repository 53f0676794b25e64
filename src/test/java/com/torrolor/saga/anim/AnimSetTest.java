/*
 * Checks the animation text format end to end. A pose and a clip are parsed and sampled over time,
 * including the loop wrap and a mirror. A bad line must be reported with its file and line. A
 * state change through StateClock must cross-fade the old clip into the new one.
 */
package com.torrolor.saga.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AnimSetTest {

    /**
     * The channel names a parsed set may address; set.ch turns a name into the slot used by sample
     * and play.
     */
    private static final String[] CH = {"armR.rx", "armL.rx", "body.y"};

    /**
     * The clip line gives a 2 s length, looping and a 0.1 s fade-in, then keys at seconds 0, 1 and
     * 2. The 'rest' key is used without any pose line declaring it. The mirror line builds waveL
     * from wave.
     */
    private static final String TEXT = """
            # a raised arm
            pose raise: armR.rx 90 body.y 0.5
            clip wave 2 loop fade 0.1
              0 rest
              1 raise l
              2 rest
            mirror waveL wave
            """;

    @Test
    void parsesAPoseAndClipAndSamplesItOverTime() {
        AnimSet set = AnimSet.parse("test", CH, TEXT, 0);
        Clip wave = set.clip("wave");
        int arm = set.ch("armR.rx"), body = set.ch("body.y");
        assertTrue(wave.loop);
        assertEquals(0.1f, wave.fadeIn, 1e-6);
        // At second 0 the clip sits on rest, which reads 0 on the arm.
        assertEquals(0f, wave.sample(arm, 0f), 1e-6);
        // Rotations are authored in degrees and read back in radians; "l" eases linearly in.
        assertEquals(Math.toRadians(45), wave.sample(arm, 0.5f), 1e-5);
        assertEquals(Math.toRadians(90), wave.sample(arm, 1f), 1e-5);
        assertEquals(0.5f, wave.sample(body, 1f), 1e-6);
        // A looping clip wraps: 3 s is 1 s into the second pass.
        assertEquals(Math.toRadians(90), wave.sample(arm, 3f), 1e-5);
        assertFalse(wave.moves(set.ch("armL.rx")));
        // The mirror moves the left arm with the right arm's track.
        assertEquals(Math.toRadians(90), set.clip("waveL").sample(set.ch("armL.rx"), 1f), 1e-5);
        assertFalse(set.has("missing"));
    }

    @Test
    void aParseErrorNamesItsLine() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> AnimSet.parse("bad", CH, "pose a: armR.rx 10\nclip c 1\n  0 nowhere\n", 0));
        // The set name "bad" becomes the "bad.anim" prefix, and lines count from 1.
        assertTrue(e.getMessage().startsWith("bad.anim:3: "), e.getMessage());
        assertTrue(e.getMessage().contains("unknown pose 'nowhere'"), e.getMessage());
    }

    @Test
    void aStateChangeFadesOutTheOldClipFromWhereItLeftOff() {
        AnimSet set = AnimSet.parse("clock", CH, """
                pose raise: armR.rx 90
                clip sweep 2
                  0 rest
                  2 raise l
                clip up 1 fade 0.5
                  0 raise
                """, 0);
        StateClock clock = new StateClock();
        // One slot per channel; play writes each channel's blended value into its slot.
        float[] out = new float[set.size()];
        clock.tick(1);
        set.play(out, clock, 0f, s -> s == 0 ? "sweep" : "up");
        assertEquals(Math.toRadians(90), out[set.ch("armR.rx")], 1e-5, "with nothing before it, a clip plays in full");
        for (int i = 0; i < 21; i++) clock.tick(0);
        for (int i = 0; i < 6; i++) clock.tick(1);
        // Zeroed so the second reading holds only this play's result.
        java.util.Arrays.fill(out, 0f);
        // 5 ticks into a 0.5 s fade: half each; the sweep reads 1.25 s (its 1 s plus the 0.25 s since)
        assertEquals(0.5f, set.play(out, clock, 0f, s -> s == 0 ? "sweep" : "up"), 1e-6);
        // The sweep runs linearly from 0 to 90 degrees over 2 s, so at 1.25 s it reads 56.25
        // degrees; at half weight that gives 28.125. The up clip holds 90 degrees; at half weight
        // that gives 45. Together they expect 73.125 degrees, in radians.
        assertEquals(Math.toRadians(0.5 * 90 * 1.25 / 2 + 0.5 * 90), out[set.ch("armR.rx")], 1e-5);
    }
}
