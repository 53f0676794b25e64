package com.torrolor.saga.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AnimSetTest {

    private static final String[] CH = {"armR.rx", "armL.rx", "body.y"};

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
        assertTrue(e.getMessage().startsWith("bad.anim:3: "), e.getMessage());
        assertTrue(e.getMessage().contains("unknown pose 'nowhere'"), e.getMessage());
    }
}
