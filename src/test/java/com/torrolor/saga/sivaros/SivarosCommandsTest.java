/*
 * Runs the /sivaros commands through the launcher, whose command call returns the lines sent back.
 * The tests share one launcher and the Neptune level fetched once. After each test,
 * SivarosWorld.end takes down whatever that test raised or started, so every test begins with no
 * kingdom standing and phase NONE. Between them they cover raising and fading the kingdom,
 * starting and resetting the mission, jumping to a named phase, spawning and knocking down a folk,
 * and clearing the done flag.
 */
package com.torrolor.saga.sivaros;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.cosmos.Cosmos;

import host.Launcher;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SivarosCommandsTest {

    static Launcher launcher;
    static ServerLevel neptune;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        neptune = launcher.server.getLevel(Cosmos.NEPTUNE);
    }

    @AfterEach
    void end() {
        // This runs even after a failure; without it, a standing kingdom or a running mission
        // would carry into the next test's expectations.
        SivarosWorld.end(launcher);
    }

    /** A block of the kingdom's plan above the sea, away from the landing mark. */
    private static BlockPos planBlock() {
        // plan.blocks maps packed positions, as from BlockPos.asLong, to the states the kingdom
        // puts there.
        var plan = SivarosKingdom.plan();
        for (var e : plan.blocks.long2ObjectEntrySet())
            if (!e.getValue().isAir() && BlockPos.getY(e.getLongKey()) > 80) return BlockPos.of(e.getLongKey());
        throw new AssertionError("no plan block");
    }

    @Test
    void riseRaisesTheKingdomAndFadePutsBackWhatStood() {
        BlockPos p = planBlock();
        // The state at p is read before rising so that fade can be checked against it.
        BlockState before = neptune.getBlockState(p), planned = SivarosKingdom.plan().blocks.get(p.asLong());
        assertEquals(List.of("Sivaros rises"), launcher.command("/sivaros rise 0"));
        assertTrue(SivarosData.get(neptune).standing);
        assertEquals(planned, neptune.getBlockState(p));
        assertEquals(List.of("Sivaros fades"), launcher.command("/sivaros fade 0"));
        assertEquals(before, neptune.getBlockState(p));
        assertFalse(SivarosData.get(neptune).standing);

        // A kingdom that stands with no record is swept away by purge.
        launcher.command("/sivaros rise 0");
        // forget drops the saved record while the blocks still stand, so purge has to find and
        // clear them without it; afterwards p is air rather than what stood before.
        SivarosData.get(neptune).forget();
        assertEquals(List.of("whatever stood of Sivaros is swept away"), launcher.command("/sivaros purge"));
        assertTrue(neptune.getBlockState(p).isAir());
        assertFalse(SivarosBuilder.present(neptune));
    }

    @Test
    void startBeginsTheMissionOnceAndResetEndsIt() {
        SivarosWorld.ground(neptune, SivarosKingdom.plan().mark("land"));
        assertEquals(List.of("the Krekels mission begins"), launcher.command("/sivaros start"));
        assertEquals(SivarosEvent.Phase.RISE, SivarosEvent.phase());
        assertTrue(SivarosEvent.isHero(launcher.player));
        // the hero is put down at the landing mark on Neptune, Ozmak at their side
        assertSame(neptune, launcher.player.level());
        // The player must land within five blocks of the bottom centre of the landing mark.
        assertTrue(launcher.player.position().distanceTo(Vec3.atBottomCenterOf(SivarosKingdom.plan().mark("land"))) < 5);
        assertTrue(launcher.player.receivedMessages().stream().anyMatch(c -> c.getString().contains("aoso.sivaros.rise.1")));
        // Exactly one folk with the OZMAK role must be within four blocks of the player's bounding
        // box.
        assertEquals(1, neptune.getEntitiesOfClass(SivarosFolk.class, launcher.player.getBoundingBox().inflate(4),
                f -> f.role() == SivarosFolk.OZMAK).size());

        // A second start while the mission is running is refused and changes nothing, then reset
        // ends it.
        assertEquals(List.of("it cannot begin now"), launcher.command("/sivaros start"));
        assertEquals(List.of("the kingdom is gone"), launcher.command("/sivaros reset"));
        assertEquals(SivarosEvent.Phase.NONE, SivarosEvent.phase());
        assertFalse(SivarosEvent.isHero(launcher.player));
        // This box is wider than the four-block one above, so Ozmak and any other folk nearby must
        // be gone after reset.
        assertTrue(neptune.getEntitiesOfClass(SivarosFolk.class, launcher.player.getBoundingBox().inflate(8)).isEmpty());
    }

    @Test
    void phaseJumpsIntoTheStoryAndRefusesAnUnknownName() {
        // Both an unknown name and a non-number after @ are refused, and the phase stays NONE; a
        // valid value has the form name@tick.
        assertEquals(List.of("no such phase: dinner"), launcher.command("/sivaros phase dinner"));
        assertEquals(List.of("no such phase: cell@soon"), launcher.command("/sivaros phase cell@soon"));
        assertEquals(SivarosEvent.Phase.NONE, SivarosEvent.phase());

        assertEquals(List.of("→ cell@40"), launcher.command("/sivaros phase cell@40"));
        assertEquals(SivarosEvent.Phase.CELL, SivarosEvent.phase());
        // Jumping into a phase also raises the kingdom and moves the player to that phase's place.
        assertTrue(SivarosData.get(neptune).standing);
        BlockPos cell = SivarosKingdom.plan().mark("cell");
        // A squared distance of at most 9 means within three blocks of the cell mark.
        assertTrue(launcher.player.blockPosition().distSqr(cell) <= 9, launcher.player.blockPosition() + " far from " + cell);
        SivarosFolk ozmak = neptune.getEntitiesOfClass(SivarosFolk.class, launcher.player.getBoundingBox().inflate(6),
                f -> f.role() == SivarosFolk.OZMAK).get(0);
        assertEquals(SivarosFolk.LYING, ozmak.pose());
    }

    @Test
    void folkSpawnsARoleAheadAndKnockTogglesIt() {
        var player = launcher.player;
        // A 13 by 13 stone floor is laid at y -61 around (3000, -3000) so the player stands on it
        // at y -60; flag 2 sends the change to clients.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(2994, -61, -3006), new BlockPos(3006, -61, -2994)))
            player.level().setBlock(at, Blocks.STONE.defaultBlockState(), 2);
        // The teleport sets yaw 0 and pitch 0, which the position check below relies on.
        player.teleportTo(launcher.server.overworld(), 3000.5, -60, -3000.5, Set.of(), 0f, 0f, true);
        // nothing is said back: the folk is the answer
        assertEquals(List.of(), launcher.command("/sivaros folk guard"));
        // An unknown role spawns nothing and says nothing, so exactly one folk is expected below.
        assertEquals(List.of(), launcher.command("/sivaros folk nobody"));
        List<SivarosFolk> folk = player.level().getEntitiesOfClass(SivarosFolk.class, player.getBoundingBox().inflate(8));
        assertEquals(1, folk.size());
        SivarosFolk guard = folk.get(0);
        assertEquals(SivarosFolk.GUARD, guard.role());
        assertTrue(guard.getTags().containsAll(List.of("sivaros_test", "sivaros_guard")));
        // yaw 0 looks along +z: four blocks ahead, turned to face the player
        assertEquals(-2996.5, guard.getZ(), 1e-6);
        assertEquals(180f, guard.getYRot(), 1e-3);

        // The first knock lays the guard down and the second stands it back up.
        launcher.command("/sivaros knock");
        assertEquals(SivarosFolk.LYING, guard.pose());
        launcher.command("/sivaros knock");
        assertEquals(SivarosFolk.STAND, guard.pose());
        guard.discard();
    }

    @Test
    void againLetsTheHeroSetOffOnceMore() {
        launcher.player.getPersistentData().putBoolean("aoso_sivaros_done", true);
        launcher.command("/sivaros again");
        // again removes the key entirely rather than setting it to false.
        assertFalse(launcher.player.getPersistentData().contains("aoso_sivaros_done"));
    }
}
