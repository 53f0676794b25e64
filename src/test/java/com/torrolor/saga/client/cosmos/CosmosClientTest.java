package com.torrolor.saga.client.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.cosmos.Voyages.Phase;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cosmos packets the server sends, as the client takes them. */
class CosmosClientTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @Test
    void theStarMapOpensAndClosesOnceNoShipIsNear() {
        PacketDistributor.sendToPlayer(launcher.player, new CosmosNet.StarMap(-7, 2, 5, 3));
        Screen map = Minecraft.getInstance().gui.screen();
        assertTrue(map instanceof StarMapScreen);
        // The host ticks the open screen: there is no ship with that id by the player.
        map.tick();
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void aVoyageSeatsThePlayerAndFillsTheBarPhaseByPhase() {
        try {
            voyage(Phase.BOARD, 0);
            assertTrue(VoyageClient.active());
            assertTrue(NeoForge.EVENT_BUS.post(new RenderHandEvent()).isCanceled());
            // 100 ticks into a 300-tick cruise, after the 110-tick takeoff, of 590 in all.
            voyage(Phase.CRUISE, 100);
            assertEquals(210F / 590F, VoyageClient.journey(0F), 1e-5F);
            assertFalse(NeoForge.EVENT_BUS.post(new RenderHandEvent()).isCanceled());
            voyage(Phase.ENTRY, 200);
            assertEquals(1F, VoyageClient.journey(0F));
        } finally {
            voyage(Phase.NONE, 0);
        }
        assertFalse(VoyageClient.active());
    }

    /** Gandi's trip from world 2 to world 3 in {@code phase}, {@code elapsed} ticks in. */
    private static void voyage(Phase phase, int elapsed) {
        PacketDistributor.sendToPlayer(launcher.player,
                new CosmosNet.Voyage(phase.ordinal(), 0x23, 300, elapsed, -1, BlockPos.ZERO));
    }
}
