/*
 * Tests the ways in and out of the underworld: the gate between the overworld and the steam city,
 * where a gate in the city leads by which half it stands in, water breathing for a diver coming
 * back, the guiding ember's target in each level, the palace floor rebuilt when a nether chunk
 * loads, and the creative tab. Each test stands the shared player on its own floor through
 * Ground.stand. After each, the held item and the saved return place are cleared and the player is
 * sent to spawn.
 */
package com.torrolor.saga.underworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoComponents;
import com.torrolor.saga.steam.SteamCaldera;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.lords.UnderworldLords;

import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnderworldTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel overworld;
    private static ServerLevel steam;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        overworld = launcher.server.overworld();
        steam = launcher.server.getLevel(SteamCity.STEAM_CITY);
    }

    @AfterEach
    void leave() {
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // A leftover return place would send the next test's way home to this test's spot.
        player.getPersistentData().remove("aoso_underworld_return");
        Ground.spawn(player);
    }

    @Test
    void theGateTakesTheWalkerToTheSteamCityAndBackWhereHeCameFrom() {
        BlockPos gate = new BlockPos(10000, 64, 10000);
        Ground.stand(player, overworld, 10000.5, 64, 10000.5);
        overworld.setBlock(gate, Underworld.GATE.get().defaultBlockState(), 3);
        // Up to 40 ticks for the gate to take the player; the loop ends once the level changes.
        for (int i = 0; i < 40 && player.level() == overworld; i++) launcher.tick(1);
        assertSame(steam, player.level());
        assertEquals(UnderworldGateBlock.SEA_ARRIVAL.x, player.getX());
        assertEquals(UnderworldGateBlock.SEA_ARRIVAL.z, player.getZ());
        CompoundTag back = player.getPersistentData().getCompoundOrEmpty("aoso_underworld_return");
        assertEquals("minecraft:overworld", back.getStringOr("dim", ""));
        // The saved height is 65, one block above the gate at 64, and that is where the trip home
        // lands.
        assertEquals(65.0, back.getDoubleOr("y", 0));
        overworld.removeBlock(gate, false);

        // from the city's south half back to the saved place; from its north half to the palace
        UnderworldGateBlock block = Underworld.GATE.get();
        // By the gate's position, z 210 counts as the south half and -10 as the north.
        TeleportTransition home = block.getPortalDestination(steam, player, new BlockPos(0, 48, 210));
        assertSame(overworld, home.newLevel());
        // Home is the saved place: the x and z of the stand, at the saved height.
        assertEquals(new Vec3(10000.5, 65, 10000.5), home.position());
        ServerLevel nether = launcher.server.getLevel(Level.NETHER);
        TeleportTransition palace = block.getPortalDestination(steam, player, new BlockPos(0, 48, -10));
        assertSame(nether, palace.newLevel());
        assertEquals(ForgePalace.arrival(), palace.position());
        // From the nether, a gate at z -250 leads to the steam city's caldera arrival.
        TeleportTransition city = block.getPortalDestination(nether, player, new BlockPos(0, 64, -250));
        assertSame(steam, city.newLevel());
        assertEquals(SteamCaldera.denaliArrival(), city.position());
    }

    @Test
    void aDiverThroughASeaGateComesBackUpInItsWaterBreathing() {
        BlockPos gate = new BlockPos(10200, 64, 10000);
        Ground.stand(player, overworld, 10200.5, 64, 10000.5);
        overworld.setBlock(gate, Underworld.GATE.get().defaultBlockState(), 3);
        // The water over the gate is what makes this trip a dive.
        overworld.setBlock(gate.above(), Blocks.WATER.defaultBlockState(), 3);
        // the sea beside the gate, where the way back comes up
        BlockPos sea = BlockPos.containing(10212.5, overworld.getSeaLevel() - 0.4, 10000.5);
        overworld.setBlock(sea, Blocks.WATER.defaultBlockState(), 3);
        for (int i = 0; i < 40 && player.level() == overworld; i++) launcher.tick(1);
        assertSame(steam, player.level());
        launcher.tick(25);

        // z 300 lies in the city's south half, so this gate leads back to the overworld.
        BlockPos home = new BlockPos(40, 48, 300);
        Ground.stand(player, steam, 40.5, 48, 300.5);
        steam.setBlock(home, Underworld.GATE.get().defaultBlockState(), 3);
        for (int i = 0; i < 40 && player.level() == steam; i++) launcher.tick(1);
        assertSame(overworld, player.level());
        assertTrue(player.hasEffect(MobEffects.WATER_BREATHING));
        // The blocks placed in both levels are taken away so later gates start clear.
        for (BlockPos p : List.of(gate, gate.above(), sea)) overworld.removeBlock(p, false);
        steam.removeBlock(home, false);
    }

    @Test
    void theEmberPointsToTheTargetOfEachWorld() {
        ItemStack ember = new ItemStack(Underworld.GUIDING_EMBER.get());
        // A few blocks from the city's home gate at 0, 48, 206.
        Ground.stand(player, steam, 3.5, 48, 200.5);
        player.setItemSlot(EquipmentSlot.MAINHAND, ember);
        player.receivedMessages().clear();
        ember.getItem().use(steam, player, InteractionHand.MAIN_HAND);
        assertEquals(GlobalPos.of(SteamCity.STEAM_CITY, new BlockPos(0, 48, 206)), ember.get(AosoComponents.EMBER_TARGET.get()));
        assertEquals("aoso.ember.home", player.receivedMessages().getLast().getString());

        Ground.stand(player, launcher.server.getLevel(Level.NETHER), 0.5, 64, -200.5);
        launcher.tick(30);
        ember.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // In the nether the needle points at 0, 64, -255, 54.5 blocks beyond the player along -z.
        assertEquals(new BlockPos(0, 64, -255), ember.get(AosoComponents.EMBER_TARGET.get()).pos());

        // no sea gate found in the overworld: the needle is cleared
        Ground.stand(player, overworld, 10100.5, 64, 10100.5);
        launcher.tick(30);
        ember.getItem().use(overworld, player, InteractionHand.MAIN_HAND);
        assertNull(ember.get(AosoComponents.EMBER_TARGET.get()));
        assertEquals("aoso.ember.none", player.receivedMessages().getLast().getString());
    }

    @Test
    void aNewNetherChunkNearThePalaceIsBuiltAgain() {
        ServerLevel nether = launcher.server.getLevel(Level.NETHER);
        BlockPos floor = BlockPos.containing(ForgePalace.arrival()).below();
        LevelChunk chunk = nether.getChunk(floor.getX() >> 4, floor.getZ() >> 4);
        // The palace floor under the arrival point is knocked out first so that a rebuild can be
        // seen.
        nether.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
        // The true flag marks the chunk as newly made; a tick later the floor must be back.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, nether, true));
        launcher.tick(1);
        assertFalse(nether.getBlockState(floor).isAir());
    }

    @Test
    void theUnderworldTabShowsTheLandsTheirFolkAndTheLordsGifts() {
        CreativeModeTab tab = Underworld.CREATIVE_TAB.get();
        // Built here so that getDisplayItems has contents to list.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        List<Item> shown = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        // One item from each part: the ember, ash, a pomegranate from the life and the obol from
        // the lords.
        assertTrue(shown.containsAll(List.of(Underworld.GUIDING_EMBER.get(), Underworld.ASH.get().asItem(),
                UnderworldLife.POMEGRANATE.get(), UnderworldLords.HADES_OBOL.get())));
    }
}
