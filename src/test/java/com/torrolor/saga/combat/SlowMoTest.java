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
        ServerLevel level = launcher.server.overworld();
        ServerTickRateManager rate = launcher.server.tickRateManager();
        Vec3 here = launcher.player.position();

        assertFalse(SlowMo.request(level, here.add(40, 0, 0), 16, 0.5f, 40), "the player is too far");
        assertTrue(SlowMo.request(level, here, 16, 0.5f, 40));
        assertEquals(10f, rate.tickrate());
        assertFalse(SlowMo.request(level, here, 16, 0.5f, 40), "never stacked");
        Thread.sleep(60);
        launcher.tick(1);
        assertEquals(20f, rate.tickrate());
        assertFalse(SlowMo.active());
        assertFalse(SlowMo.request(level, here, 16, 0.5f, 40), "a quiet gap follows");
    }
}
