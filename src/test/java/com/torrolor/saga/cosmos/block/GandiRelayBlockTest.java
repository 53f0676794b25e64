/*
 * Checks that using the relay block with an empty hand, for the launcher's running player, answers
 * SUCCESS and sends that player the idle message key.
 */
package com.torrolor.saga.cosmos.block;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.cosmos.Cosmos;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GandiRelayBlockTest {

    @Test
    void theRelayTellsAPlayerWithNoVoyageThatItIsIdle() throws Exception {
        ServerPlayer p = Launcher.running().player;
        // Cleared first, so only a message sent by this use can pass the check at the end.
        p.receivedMessages().clear();
        GandiRelayBlock relay = Cosmos.GANDI_RELAY.get();
        BlockPos at = new BlockPos(7000, 100, 40);
        assertEquals(InteractionResult.SUCCESS, relay.useWithoutItem(relay.defaultBlockState(), p.level(), at, p,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)));
        // Each received message is matched by its full string against the idle key.
        assertTrue(p.receivedMessages().stream().anyMatch(c -> c.getString().equals("aoso.gandi.relay.idle")));
    }
}
