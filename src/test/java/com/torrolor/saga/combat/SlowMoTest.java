/*
 * Checks SlowMo.request. It lowers the server tick rate only when every player is within the
 * radius of the given point. While slowed it refuses a second request, and it restores the normal
 * rate once the slow-down lapses. It then refuses again for a rest gap. The test mixes real sleeps
 * with single launcher ticks, so the slow-down lapses by wall-clock time as well as ticks.
 */
package com.torrolor.saga.combat;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SlowMoTest {

    @Test
    void timeSlowsOnlyWithEveryPlayerNearThenComesBackAndRestsBeforeTheNext() throws Exception {
        Launcher launcher = Launcher.running();
        ServerLevel level = launcher.player.level();
        ServerTickRateManager rate = launcher.server.tickRateManager();
        Vec3 here = launcher.player.position();

        // 40 blocks off lies beyond the radius of 16.
        assertFalse(SlowMo.request(level, here.add(40, 0, 0), 16, 0.5f, 40), "the player is too far");
        // a boss fought just before may still slow time, or rest after it: at most 1.1 s and 2.5 s
        long by = System.nanoTime() + 5_000_000_000L;
        while (!SlowMo.request(level, here, 16, 0.5f, 40)) {
            assertTrue(System.nanoTime() < by, "never granted");
            Thread.sleep(50);
            launcher.tick(1);
        }
        // A factor of 0.5 on the normal 20 ticks a second gives 10.
        assertEquals(10f, rate.tickrate());
        assertFalse(SlowMo.request(level, here, 16, 0.5f, 40), "never stacked");
        Thread.sleep(60);
        launcher.tick(1);
        // After 60 ms and one tick the rate is back to the normal 20.
        assertEquals(20f, rate.tickrate());
        assertFalse(SlowMo.active());
        assertFalse(SlowMo.request(level, here, 16, 0.5f, 40), "a quiet gap follows");
    }
}
