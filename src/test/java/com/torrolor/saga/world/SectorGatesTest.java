/*
 * Checks the blood sector's respawn rules through the NeoForge event bus: a player who dies there
 * and is respawned elsewhere is sent back to the sector's arrival point with a trapped message,
 * for that one death only, while a player who set their respawn at one of the sector's beds wakes
 * at that bed. join adds a player to both the level and the server's player list, and
 * dieAndRespawn imitates the host's respawn by killing, teleporting and then posting
 * PlayerRespawnEvent, leaving the mod's listener to move the player. The finally block removes
 * both players from the list and discards them.
 */
package com.torrolor.saga.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.registry.AosoWorld;

import host.Launcher;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class SectorGatesTest {

    private static String last(ServerPlayer p) {
        List<Component> told = p.receivedMessages();
        // Gives the key of the newest message if it is translatable, otherwise an empty string;
        // with no messages at all, get(-1) throws IndexOutOfBoundsException.
        return told.get(told.size() - 1).getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    private static ServerPlayer join(Launcher l, ServerLevel level, String name, double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), name));
        p.snapTo(x, y, z, 0f, 0f);
        level.addFreshEntity(p);
        // The finally block of the test removes the player from this list again, so the server
        // keeps no departed test players.
        l.server.getPlayerList().getPlayers().add(p);
        return p;
    }

    /** The player dies of a blow where they are and the host brings them back in {@code level}. */
    private static void dieAndRespawn(ServerPlayer p, ServerLevel level, double x, double y, double z) {
        p.kill(p.level());
        // Places the player where the host would have respawned them before the event is posted,
        // so the listener sees that position and level.
        p.teleportTo(level, x, y, z, Set.of(), 0f, 0f, true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
    }

    @Test
    void whoDiesInTheBloodSectorWakesAtItsGateUnlessTheySleptInOneOfItsBeds() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel overworld = l.server.overworld(), blood = l.server.getLevel(AosoWorld.BLOOD_SECTOR);
        // sleeper stays null until it joins, so the cleanup loop can tell whether it was ever
        // created.
        ServerPlayer p = join(l, blood, "Doomed", -2000.5, 90, 2000.5), sleeper = null;
        try {
            // The host brings the player back at the overworld origin, but the listener must move
            // them back into the sector.
            dieAndRespawn(p, overworld, 0.5, 64, 0.5);
            assertEquals(blood, p.level());
            assertEquals(BloodSectorLayout.ARRIVAL, p.position());
            assertEquals("aoso.sector.trapped", last(p));
            // the trap held for one death only
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
            assertEquals("aoso.sector.trapped", last(p));
            assertEquals(1, p.receivedMessages().stream().filter(m -> m.getContents() instanceof TranslatableContents t
                    && t.getKey().equals("aoso.sector.trapped")).count());

            // a bed of the sector's own: clicking it sets the respawn there and does not sleep
            BlockPos foot = new BlockPos(-2000, 90, 2000);
            // Foot and head are both set with facing north, the head one block north of the foot,
            // making one whole bed; flag 3 updates neighbours and clients.
            blood.setBlock(foot, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH), 3);
            blood.setBlock(foot.north(), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH)
                    .setValue(BedBlock.PART, BedPart.HEAD), 3);
            sleeper = join(l, blood, "Sleeper", -1999.5, 90, 2001.5);
            // A cancelled event means the normal bed use, sleeping, does not go ahead.
            assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(sleeper, InteractionHand.MAIN_HAND, foot, Direction.UP)).isCanceled());
            assertEquals("aoso.blood.bed", last(sleeper));
            // The respawn point is set at the head block, not at the clicked foot.
            assertEquals(foot.north(), sleeper.getRespawnConfig().respawnData().pos());

            // dying now, the host puts them back at that bed, in the sector
            dieAndRespawn(sleeper, blood, -1999.5, 91, 1999.5);
            // The position given to the respawn stays as it was, one block above the bed, showing
            // the listener left this player where the host put them.
            assertEquals(new Vec3(-1999.5, 91, 1999.5), sleeper.position());
            assertEquals("aoso.blood.bed.wake", last(sleeper));
        } finally {
            for (ServerPlayer gone : new ServerPlayer[] {p, sleeper}) {
                if (gone == null) continue;
                l.server.getPlayerList().getPlayers().remove(gone);
                gone.discard();
            }
        }
    }
}
