/*
 * Follows a traveller through the blood gate into the blood sector and back. A plain teleport out
 * is refused with the locked message. The rift returns the traveller 1.6 blocks behind where they
 * stood at the gate. The pass the rift gives is used up by that one trip.
 */
package com.torrolor.saga.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.BloodSectorLayout;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class KorzRiftBlockTest {

    @Test
    void theBloodGateLeadsInAndOnlyTheRiftLeadsBackToWhereTheTravellerStood() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel overworld = l.server.overworld(), blood = l.server.getLevel(AosoWorld.BLOOD_SECTOR);
        // facing south (yaw 0) at the gate: the way back is kept 1.6 blocks behind
        ServerPlayer p = Sector.join(overworld, "RiftWalker", -4000.5, 70, 10.5);
        try {
            // The gate block beside the player; its destination must be the blood sector's fixed
            // arrival point.
            TeleportTransition in = AosoBlocks.BLOOD_PORTAL.get().getPortalDestination(overworld, p, new BlockPos(-4001, 70, 11));
            assertEquals(blood, in.newLevel());
            assertEquals(BloodSectorLayout.ARRIVAL, in.position());
            p.teleport(in);

            // the way out is shut to anyone without the rift's pass
            TeleportTransition home = new TeleportTransition(overworld, p.position(), Vec3.ZERO, 0f, 0f, TeleportTransition.PLACE_PORTAL_TICKET);
            p.teleport(home);
            assertEquals(blood, p.level());
            assertEquals("aoso.sector.locked.blood", Sector.told(p).get(Sector.told(p).size() - 1));

            BlockPos rift = new BlockPos(-3000, 100, -3000);
            TeleportTransition out = AosoBlocks.KORZ_RIFT.get().getPortalDestination(blood, p, rift);
            assertEquals(overworld, out.newLevel());
            p.teleport(out);
            assertEquals(overworld, p.level());
            // Facing south, behind is -z: 10.5 less 1.6 gives z 8.9.
            assertEquals(new Vec3(-4000.5, 70, 8.9), p.position());
            // the pass was spent on that trip
            p.teleport(in);
            p.teleport(home);
            assertEquals(blood, p.level());
        } finally {
            // Takes the player off the server's player list as well as out of the level.
            Sector.leave(p);
        }
    }
}
