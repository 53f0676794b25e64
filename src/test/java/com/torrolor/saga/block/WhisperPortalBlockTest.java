/*
 * Checks that right-clicking a portal frame with a lighting item fills its 2 by 3 opening with a
 * gate. The frame helper builds a stone ring, and the click helper posts a right-click event and
 * reports whether it was cancelled. One scenario runs in order on a single joined player: a
 * whisper frame lit by echo shards and its destination, a frame missing a side stone, a blood
 * frame lit by the echo seal, and a frame inside the whisper sector, where the click is taken but
 * nothing lights. The player leaves in a finally block whatever the outcome.
 */
package com.torrolor.saga.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoWorld;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class WhisperPortalBlockTest {

    @Test
    void anEchoShardLightsAWhisperFrameAndTheGateLeadsToThePlaza() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel overworld = l.server.overworld();
        BlockPos base = new BlockPos(-4000, 100, 200);
        frame(overworld, base, AosoBlocks.WHISPER_STONE.get());
        // For base (-4000, 100, 200) the player stands at x -3998.5, z 198.5: over the opening's
        // left column, a block and a half in front of the frame plane, at the height of the
        // opening's bottom row.
        ServerPlayer p = Sector.join(overworld, "Lighter", base.getX() + 1.5, 101, base.getZ() - 1.5);
        try {
            ItemStack shard = new ItemStack(Items.ECHO_SHARD, 2);
            // Clicks the top face of the bottom stone under the opening's left column; true means
            // the event was cancelled, so the click was taken.
            assertTrue(click(p, shard, base.offset(1, 0, 0), Direction.UP));
            // Lighting costs one shard, from two down to one.
            assertEquals(1, shard.getCount());
            // the 2×3 inside is the gate, along X
            for (BlockPos in : BlockPos.betweenClosed(base.offset(1, 1, 0), base.offset(2, 3, 0)))
                assertEquals(Direction.Axis.X, overworld.getBlockState(in).getValue(BloodPortalBlock.AXIS));

            // The destination is asked of the bottom left inside block, which the gate fills.
            TeleportTransition in = AosoBlocks.WHISPER_PORTAL.get().getPortalDestination(overworld, p, base.offset(1, 1, 0));
            assertEquals(AosoWorld.WHISPER_SECTOR, in.newLevel().dimension());
            assertEquals(WhisperPortalBlock.ARRIVAL, in.position());

            // a frame with a side stone missing stays dark, and the shard is kept
            BlockPos broken = base.offset(0, 0, 20);
            frame(overworld, broken, AosoBlocks.WHISPER_STONE.get());
            // Offset (3, 2, 0) is the right side column at mid height, so the ring has a gap.
            overworld.setBlock(broken.offset(3, 2, 0), Blocks.AIR.defaultBlockState(), 3);
            assertFalse(click(p, shard, broken.offset(1, 0, 0), Direction.UP));
            // Lighting straight at the opening fails the same way as through the click.
            assertFalse(WhisperPortalBlock.tryLight(overworld, broken.offset(1, 1, 0)));
            assertEquals(1, shard.getCount());

            // a Whisper seal lights a blood frame and is kept
            BlockPos bloodFrame = base.offset(0, 0, 40);
            frame(overworld, bloodFrame, AosoBlocks.BLOOD_STONE.get());
            ItemStack seal = new ItemStack(AosoItems.ECHO_SEAL.get());
            assertTrue(click(p, seal, bloodFrame.offset(1, 0, 0), Direction.UP));
            // Offset (2, 3, 0) is the top right inside cell, the far corner of the opening, so the
            // whole opening was filled.
            assertTrue(overworld.getBlockState(bloodFrame.offset(2, 3, 0)).is(AosoBlocks.BLOOD_PORTAL.get()));
            assertEquals(1, seal.getCount());

            // inside a sector no gate is lit
            ServerLevel whisper = l.server.getLevel(AosoWorld.WHISPER_SECTOR);
            frame(whisper, base, AosoBlocks.WHISPER_STONE.get());
            p.teleportTo(whisper, base.getX() + 1.5, 101, base.getZ() - 1.5, java.util.Set.of(), 0f, 0f, true);
            // Inside the sector the click is still cancelled, though the opening stays air.
            assertTrue(click(p, shard, base.offset(1, 0, 0), Direction.UP));
            assertTrue(whisper.getBlockState(base.offset(1, 1, 0)).isAir());
            // The newest message told to the player carries the no-gate key.
            assertEquals("aoso.sector.no_gate", Sector.told(p).get(Sector.told(p).size() - 1));
        } finally {
            Sector.leave(p);
        }
    }

    /** A frame around a 2 wide, 3 tall opening whose bottom left frame corner is {@code at}, along X. */
    private static void frame(ServerLevel level, BlockPos at, Block stone) {
        // x runs 0 to 3 and y 0 to 4, so the border is stone and x 1 to 2, y 1 to 3 is the air
        // opening; flag 3 both updates neighbours and sends the change to clients.
        for (int x = 0; x <= 3; x++)
            for (int y = 0; y <= 4; y++)
                level.setBlock(at.offset(x, y, 0), x == 0 || x == 3 || y == 0 || y == 4
                        ? stone.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
    }

    /** The player right-clicks the block with the stack; whether the click was taken (cancelled). */
    private static boolean click(ServerPlayer p, ItemStack held, BlockPos pos, Direction face) {
        // The caller's own stack is put in the hand, so any count change the handler makes shows
        // on that ItemStack.
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, face)).isCanceled();
    }
}
