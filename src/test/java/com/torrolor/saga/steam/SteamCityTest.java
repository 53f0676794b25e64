/*
 * Checks the steam city level against its generator and registrations: the spawn chunks as built,
 * the machine blocks with their block entities and client tickers, the gate to the Everglow both
 * ways, and the folk's spawn rules, health and perching. The launcher, its player and the city
 * level are fetched once and shared by every test. The tests that move the player end by sending
 * it back with Ground.spawn.
 */
package com.torrolor.saga.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.underworld.Ground;

import host.Launcher;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SteamCityTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel city;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        city = launcher.server.getLevel(SteamCity.STEAM_CITY);
    }

    @Test
    void theSpawnChunksAreCarvedFurnishedAndPeopled() {
        int floor = SteamLayout.floor(5, 5);
        // The placed block must be the very state object the generator's column gives at that
        // floor height.
        assertSame(SteamGenerator.column(5, 5)[floor], city.getBlockState(new BlockPos(5, floor, 5)));
        // Searches the four chunks around the origin, full height 0 to 255, for at least one vent.
        assertTrue(BlockPos.betweenClosedStream(new BlockPos(-16, 0, -16), new BlockPos(15, 255, 15))
                .anyMatch(p -> city.getBlockState(p).is(SteamCity.STEAM_VENT.get())));
        assertFalse(city.getEntitiesOfClass(Cogbird.class, new AABB(-16, 0, -16, 16, 256, 16)).isEmpty());
    }

    @Test
    void eachMachineBlockHoldsItsBlockEntityAndTheClientTicksThoseThatHissAndSmoke() {
        Map<BaseEntityBlock, BlockEntityType<?>> machines = Map.of(SteamCity.STEAM_VENT.get(), SteamCity.STEAM_VENT_BE.get(),
                SteamCity.CHIMNEY_POT.get(), SteamCity.CHIMNEY_POT_BE.get(), SteamCity.STEAM_ENGINE.get(), SteamCity.STEAM_ENGINE_BE.get(),
                SteamCity.GREAT_CLOCK.get(), SteamCity.GREAT_CLOCK_BE.get());
        // Far from the spawn chunks, so each block goes onto an empty spot; the removal at the end
        // of each round clears it for the next.
        BlockPos pos = new BlockPos(11000, 80, 11000);
        machines.forEach((block, type) -> {
            city.setBlock(pos, block.defaultBlockState(), 3);
            assertSame(type, city.getBlockEntity(pos).getType());
            BlockState state = city.getBlockState(pos);
            // The ticker is asked of the client level; the great clock is only placed and left out
            // of the ticker check.
            if (block != SteamCity.GREAT_CLOCK.get()) assertNotNull(block.getTicker(Minecraft.getInstance().level, state, type));
            city.removeBlock(pos, false);
        });
    }

    @Test
    void theSteamGateLeadsToTheEverglowAndBack() {
        Ground.stand(player, city, 11100.5, 80, 11100.5);
        city.setBlock(new BlockPos(11100, 80, 11100), SteamCity.STEAM_GATE.get().defaultBlockState(), 3);
        // Up to 40 ticks for the gate to carry the player off; the loop stops as soon as the level
        // changes.
        for (int i = 0; i < 40 && player.level() == city; i++) launcher.tick(1);
        ServerLevel everglow = launcher.server.getLevel(Everglow.EVERGLOW);
        assertSame(everglow, player.level());
        assertEquals(SteamGateBlock.everglowSide().x, player.getX());
        assertEquals(SteamGateBlock.everglowSide().z, player.getZ());
        city.removeBlock(new BlockPos(11100, 80, 11100), false);
        // The way back is asked of the gate block directly, with BlockPos.ZERO as its position,
        // and must still give citySide.
        assertEquals(SteamGateBlock.citySide(), SteamCity.STEAM_GATE.get()
                .getPortalDestination(everglow, player, BlockPos.ZERO).position());
        Ground.spawn(player);
    }

    @Test
    void theFolkHaveTheirOwnAttributesAndTheBirdsPerchWhereTheyLand() {
        Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> rules = launcher.modBus
                .post(new RegisterSpawnPlacementsEvent()).getPlacements().stream()
                .collect(Collectors.toMap(RegisterSpawnPlacementsEvent.Placement::type, p -> p, (a, b) -> b));
        assertSame(SpawnPlacementTypes.NO_RESTRICTIONS, rules.get(SteamFolk.COGBIRD.get()).placementType());
        assertSame(SpawnPlacementTypes.ON_GROUND, rules.get(SteamFolk.AUTOMATON.get()).placementType());
        Map<EntityType<? extends Mob>, Float> health = Map.of(SteamFolk.COGBIRD.get(), 6f, SteamFolk.AUTOMATON.get(), 30f,
                SteamFolk.BRASS_MERCHANT.get(), 40f, SteamFolk.CITIZEN.get(), 20f);
        // Each mob is created only, never added; the type's name marks which one failed.
        health.forEach((type, hp) -> assertEquals(hp, type.create(city, EntitySpawnReason.EVENT).getMaxHealth(), type.toString()));

        Ground.stand(player, city, 11200.5, 80, 11200.5);
        // The floor stays at 11200, 80 while the player goes back to spawn, leaving the bird alone
        // there.
        Ground.spawn(player);
        Cogbird bird = SteamFolk.COGBIRD.get().create(city, EntitySpawnReason.EVENT);
        // Four blocks above the floor's top, so the bird has to come down to perch.
        bird.snapTo(11200.5, 84, 11200.5, 0f, 0f);
        city.addFreshEntity(bird);
        assertFalse(bird.perched());
        for (int i = 0; i < 60 && !bird.perched(); i++) launcher.tick(1);
        assertTrue(bird.perched());
        // Perched exactly on the stone's top at 80.
        assertEquals(80.0, bird.getY(), 1e-6);
        bird.discard();
    }
}
