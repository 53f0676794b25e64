/*
 * Chains players to a shackles block in the blood sector, away from every camp. One player at a
 * time is bound and pulled onto the ring, and bound hands cancel block use. Pull packets free the
 * chained player once the chains have settled, and breaking the block frees whoever is held. The
 * finally block removes the block and the second player, then grants the launcher's player a pass
 * and returns it to where it started.
 */
package com.torrolor.saga.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.SectorGates;
import com.torrolor.saga.world.Shackles;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class ShacklesBlockTest {

    @Test
    void shacklesHoldOnePlayerUntilPulledFreeOrTakenDown() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel blood = l.server.getLevel(AosoWorld.BLOOD_SECTOR);
        // far from every camp, so the ring is not fed by a fountain
        BlockPos ring = new BlockPos(-3000, 100, 3000);
        // Faces south, the side the players stand on.
        blood.setBlock(ring, AosoBlocks.SHACKLES.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH), 3);
        // me is the launcher's own player; its level and position are saved to restore it in
        // finally.
        ServerPlayer me = l.player, other = Sector.join(blood, "Chained", ring.getX() + 0.5, 99, ring.getZ() + 2.5);
        ServerLevel home = me.level();
        Vec3 was = me.position();
        try {
            // The player is put 1.5 blocks south of the ring's corner, level with the other
            // player.
            me.teleportTo(blood, ring.getX() + 0.5, 99, ring.getZ() + 1.5, java.util.Set.of(), 0f, 0f, true);
            use(me, ring);
            assertTrue(Shackles.isBound(me));
            // Binding snaps the player to z + 0.92, in front of the block.
            assertEquals(new Vec3(ring.getX() + 0.5, 99, ring.getZ() + 0.92), me.position());
            // With me held, the second player is refused and told the shackles are taken.
            use(other, ring);
            assertFalse(Shackles.isBound(other));
            assertEquals("aoso.shackles.taken", Sector.told(other).get(Sector.told(other).size() - 1));
            // bound hands use nothing
            assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(me, InteractionHand.MAIN_HAND, ring, Direction.UP)).isCanceled());

            // pulls count only once the chains have settled; ten at once break them
            ClientPacketDistributor.sendToServer(new Shackles.Pull());
            // One pull, then 4 ticks to settle, before the burst of twelve.
            l.tick(4);
            for (int i = 0; i < 12; i++) ClientPacketDistributor.sendToServer(new Shackles.Pull());
            assertFalse(Shackles.isBound(me));
            assertTrue(Sector.told(me).contains("aoso.shackles.free"));

            // Once freed, the shackles take the next player.
            use(other, ring);
            assertTrue(Shackles.isBound(other));
            blood.setBlock(ring, Blocks.AIR.defaultBlockState(), 3);
            // A tick after the block is removed, the held player is free.
            l.tick(1);
            assertFalse(Shackles.isBound(other));
        } finally {
            blood.setBlock(ring, Blocks.AIR.defaultBlockState(), 3);
            Sector.leave(other);
            // The pass comes first so the move back out of the blood sector is not refused.
            SectorGates.grantPass(me, blood);
            me.teleportTo(home, was.x, was.y, was.z, java.util.Set.of(), 0f, 0f, true);
        }
    }

    private static void use(ServerPlayer p, BlockPos ring) {
        var state = p.level().getBlockState(ring);
        // Calls the block's use handler directly, with a hit on its south face.
        AosoBlocks.SHACKLES.get().useWithoutItem(state, p.level(), ring, p,
                new BlockHitResult(Vec3.atCenterOf(ring), Direction.SOUTH, ring, false));
    }
}
