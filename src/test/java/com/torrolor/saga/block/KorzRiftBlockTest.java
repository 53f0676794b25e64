package com.torrolor.saga.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.BloodSectorLayout;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

import org.junit.jupiter.api.Test;

class KorzRiftBlockTest {

    @Test
    void theBloodGateLeadsInAndOnlyTheRiftLeadsBackToWhereTheTravellerStood() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel overworld = l.server.overworld(), blood = l.server.getLevel(AosoWorld.BLOOD_SECTOR);
        // facing south (yaw 0) at the gate: the way back is kept 1.6 blocks behind
        ServerPlayer p = Sector.join(overworld, "RiftWalker", -4000.5, 70, 10.5);
        try {
            TeleportTransition in = AosoBlocks.BLOOD_PORTAL.get().getPortalDestination(overworld, p, new BlockPos(-4001, 70, 11));
            assertEquals(blood, in.newLevel());
            assertEquals(BloodSectorLayout.ARRIVAL, in.position());
            p.teleport(in);

            // the way out is shut to anyone without the rift's pass
            assertTrue(travel(p, Level.OVERWORLD));
            assertEquals("aoso.sector.locked.blood", Sector.told(p).get(Sector.told(p).size() - 1));

            BlockPos rift = new BlockPos(-3000, 100, -3000);
            TeleportTransition out = AosoBlocks.KORZ_RIFT.get().getPortalDestination(blood, p, rift);
            assertEquals(overworld, out.newLevel());
            assertFalse(travel(p, Level.OVERWORLD));
            p.teleport(out);
            assertEquals(overworld, p.level());
            assertEquals(new Vec3(-4000.5, 70, 8.9), p.position());
            // the pass was spent on that trip
            p.teleport(in);
            assertTrue(travel(p, Level.OVERWORLD));
        } finally {
            Sector.leave(p);
        }
    }

    /** Whether the host's trip to {@code to} is cancelled, as it asks before a change of dimension. */
    private static boolean travel(ServerPlayer p, net.minecraft.resources.ResourceKey<Level> to) {
        return NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(p, to)).isCanceled();
    }
}
