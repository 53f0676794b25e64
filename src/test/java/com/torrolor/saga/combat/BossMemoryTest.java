/*
 * Tallies, per player and per boss name, how often the player met, fell to and beat a boss, and
 * checks the menace derived from those counts. With the memory setting off, lookups return an
 * empty record while met still counts. The finally block restores the setting, so later tests see
 * it on.
 */
package com.torrolor.saga.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.config.AosoConfig;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class BossMemoryTest {

    @Test
    void meetingsFallsAndWinsAreTalliedPerBossAndMenaceIsCapped() throws Exception {
        ServerPlayer p = new ServerPlayer(Launcher.running().server.overworld(), new GameProfile(UUID.randomUUID(), "Veteran"));
        BossMemory.met(p, "falkreth");
        BossMemory.fell(p, "falkreth");
        BossMemory.met(p, "falkreth");
        // Two meetings and one fall give Record(2, 1, 0), and a boss never met reads as all zeros.
        assertEquals(new BossMemory.Record(2, 1, 0), BossMemory.get(p, "falkreth"));
        assertEquals(2, BossMemory.get(p, "falkreth").menace(), "falls add no menace");
        BossMemory.won(p, "falkreth");
        BossMemory.won(p, "falkreth");
        // Two wins raise menace only from 2 to 3, the cap the test name refers to.
        assertEquals(3, BossMemory.get(p, "falkreth").menace());
        assertEquals(new BossMemory.Record(0, 0, 0), BossMemory.get(p, "priest"));

        AosoConfig.BOSS_MEMORY.set(false);
        try {
            BossMemory.met(p, "priest");
            assertEquals(new BossMemory.Record(0, 0, 0), BossMemory.get(p, "falkreth"), "turned off, bosses forget");
        } finally {
            AosoConfig.BOSS_MEMORY.set(true);
        }
        assertEquals(1, BossMemory.get(p, "priest").met(), "but the tally went on");
    }
}
