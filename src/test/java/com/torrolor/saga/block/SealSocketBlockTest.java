/*
 * Fills the four sockets around the whisper sector's obelisk, at 4 blocks north, east, south and
 * west of the centre. Each socket takes one seal, refuses a second and turns away items that are
 * not its own, telling the player why. With all four filled, the gate moves to stage 1 and sinks
 * the obelisk until the rift stands at its top. Progress is read from the gate's saved tag through
 * gate().
 */
package com.torrolor.saga.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.SectorGates;

import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SealSocketBlockTest {

    @Test
    void theObelisksSocketsTakeTheirSealsAndFourOpenTheRift() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel whisper = l.server.getLevel(AosoWorld.WHISPER_SECTOR);
        // the gate builds its sockets on a whole second of the sector's first ticks
        for (int i = 0; i < 20 && !gate(whisper).getBooleanOr("Built", false); i++) l.tick(1);
        // z -8.5 places the bearer north of the centre and of the north socket at z -4.
        ServerPlayer p = Sector.join(whisper, "SealBearer", 0.5, 66, -8.5);
        try {
            BlockPos north = new BlockPos(0, 66, -4);
            // A stack of two, so the count left over shows exactly one was taken.
            ItemStack ruin = new ItemStack(AosoItems.RUIN_SEAL.get(), 2);
            use(p, north, ruin);
            SealSocketBlockEntity socket = (SealSocketBlockEntity) whisper.getBlockEntity(north);
            assertTrue(socket.held().is(AosoItems.RUIN_SEAL.get()));
            assertEquals(1, ruin.getCount());
            assertTrue(Sector.told(p).contains("aoso.sector.seals"));
            // Filled lists the registry ids of the seals socketed so far.
            assertEquals(List.of(AosoItems.RUIN_SEAL.getId().toString()), gate(whisper).getListOrEmpty("Filled").stream()
                    .map(t -> t.asString().orElse("")).toList());

            // a full socket refuses a second seal, and another socket waits for its own
            use(p, north, ruin);
            assertEquals(1, ruin.getCount());
            assertEquals("aoso.socket.full", last(p));
            // An echo shard in the east socket is refused with the waits message and the socket
            // stays empty.
            use(p, new BlockPos(4, 66, 0), new ItemStack(Items.ECHO_SHARD));
            assertEquals("aoso.socket.waits", last(p));
            assertTrue(((SealSocketBlockEntity) whisper.getBlockEntity(new BlockPos(4, 66, 0))).held().isEmpty());

            use(p, new BlockPos(4, 66, 0), new ItemStack(AosoItems.ARMORED_SEAL.get()));
            use(p, new BlockPos(0, 66, 4), new ItemStack(AosoItems.ECHO_SEAL.get()));
            // With three of four filled the stage is still 0.
            assertEquals(0, gate(whisper).getIntOr("Stage", -1));
            use(p, new BlockPos(-4, 66, 0), new ItemStack(AosoItems.SILENT_SEAL.get()));
            l.tick(20);
            assertEquals(1, gate(whisper).getIntOr("Stage", -1));

            // the obelisk sinks a block every third tick, then the rift stands where it was
            for (int i = 0; i < 500 && !SectorGates.isOpen(whisper); i++) l.tick(1);
            assertTrue(SectorGates.isOpen(whisper));
            assertTrue(whisper.getBlockState(new BlockPos(0, 70, 0)).is(AosoBlocks.KORZ_RIFT.get()));
            // Ends with the rift block at y 70 above the centre and the north socket gone to air.
            assertTrue(whisper.getBlockState(north).isAir());
        } finally {
            Sector.leave(p);
        }
    }

    private static CompoundTag gate(ServerLevel level) {
        // Saves the gate data into a fresh tag so the test can read its Built, Filled and Stage
        // fields.
        return SectorGates.data(level).save(new CompoundTag(), level.registryAccess());
    }

    private static void use(ServerPlayer p, BlockPos pos, ItemStack held) {
        // The same stack goes into the hand and into useItemOn, so the caller's reference shows
        // what the socket took.
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        var state = p.level().getBlockState(pos);
        ((SealSocketBlock) state.getBlock()).useItemOn(held, state, p.level(), pos, p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    private static String last(ServerPlayer p) {
        List<String> told = Sector.told(p);
        // The newest translation key; it throws if the player was told nothing.
        return told.get(told.size() - 1);
    }
}
