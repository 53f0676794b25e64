/*
 * Exercises MoveChooser, which remembers the last few move ids and damps a move's score by each
 * recent use, weighting older uses less, down to a floor of 0.05. A decision is a round: begin,
 * then offer id-score pairs, then best for the top damped score or pick for a weighted draw. With
 * patient set, pick often returns -1 when the offered scores are low.
 */
package com.torrolor.saga.combat;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

class MoveChooserTest {

    @Test
    void recentMovesAreDampedByAgeDownToAFloorAndBestTakesTheTopDampedScore() {
        // Remembers four moves with a damping of 0.8.
        MoveChooser c = new MoveChooser(4, 0.8);
        assertEquals(1.0, c.novelty(1));
        c.used(1);
        // One use a step ago leaves 1 - 0.8 = 0.2.
        assertEquals(0.2, c.novelty(1), 1e-9);
        c.used(2);
        // The same use, now two steps old, damps only to 0.4.
        assertEquals(0.4, c.novelty(1), 1e-9, "older memories weigh less");
        c.used(1);
        // The newest use gives 0.2 and the use three steps back gives 0.6, multiplied.
        assertEquals(0.2 * 0.6, c.novelty(1), 1e-9, "each memory damps again");
        // A damping of 1.0 would drive the score to zero; the result is held at the 0.05 floor.
        assertEquals(0.05, new MoveChooser(2, 1.0).novelty(Integer.MIN_VALUE), "never below the floor");
        assertEquals(1, c.last());
        // Move 1 appears twice among the last three uses: 1, 2, 1.
        assertEquals(2, c.count(1, 3));

        // 10 damped to 1.2 loses to a fresh 5; equal fresh scores keep the first offered
        assertEquals(3, c.begin().offer(1, 10).offer(3, 5).offer(4, 5).offer(5, 0).best());
        // A lone negative score gives -1 from best.
        assertEquals(-1, c.begin().offer(5, -1).best());
        assertEquals(-1, c.pick(RandomSource.create(1)), "nothing offered, nothing picked");
    }

    @Test
    void pickDrawsByWeightAndAPatientChooserOftenIdlesWhenLittleIsOnOffer() {
        RandomSource r = RandomSource.create(7);
        MoveChooser eager = new MoveChooser(1, 0);
        int threes = 0;
        // Weights 1 and 3 give move 3 a share of 3 / 4 = 0.75.
        for (int i = 0; i < 4000; i++) if (eager.begin().offer(1, 1).offer(3, 3).pick(r) == 3) threes++;
        assertEquals(0.75, threes / 4000.0, 0.03);

        MoveChooser patient = new MoveChooser(1, 0).patient(10);
        int idle = 0;
        for (int i = 0; i < 4000; i++) if (patient.begin().offer(1, 5).pick(r) == -1) idle++;
        // acts with 0.04 + 0.5 * (5/10)^2 = 0.165
        assertEquals(0.835, idle / 4000.0, 0.03);
        // An offer of 10 equals the patience of 10.
        for (int i = 0; i < 100; i++) assertEquals(1, patient.begin().offer(1, 10).pick(r), "at the threshold it always acts");
    }
}
