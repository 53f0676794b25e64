/*
 * Plays the Sivaros mission through game events, packets and ticks as well as commands. It covers
 * arriving on Neptune with the blue gem, getting the gem back on reset or at login, protecting
 * blocks while the kingdom stands, striking a pillar, the hero's guard against lethal hits, Gandi
 * leaving, and the king fight. SivarosEvent holds the phase and the hero, and SivarosData holds
 * the kingdom's saved state for the level. end removes the done flag and calls SivarosWorld.end so
 * the next test begins at phase NONE.
 */
package com.torrolor.saga.sivaros;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.cosmos.Gandi;

import host.Launcher;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SivarosEventTest {

    static Launcher launcher;
    static ServerLevel neptune;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        neptune = launcher.server.getLevel(Cosmos.NEPTUNE);
    }

    @AfterEach
    void end() {
        launcher.player.getPersistentData().remove("aoso_sivaros_done");
        SivarosWorld.end(launcher);
    }

    /** Ticks until the mission leaves NONE, for at most the quiet minute after a reset and a little more. */
    private static void waitForTheMission() {
        // 1300 ticks is a minute at 20 ticks a second plus 100 more; the loop stops as soon as the
        // phase changes, and if it never does it simply ends, leaving the caller's assertion to
        // decide.
        for (int i = 0; i < 1300 && SivarosEvent.phase() == SivarosEvent.Phase.NONE; i++) launcher.tick(1);
    }

    @Test
    void bringingTheGemToNeptuneSetsOffTheMissionAndLeavingEndsIt() {
        ServerPlayer p = launcher.player;
        SivarosWorld.ground(neptune, SivarosKingdom.plan().mark("land"));
        p.getInventory().add(new ItemStack(Sivaros.BLUE_GEM.get()));
        // one who has done it once waits for /sivaros again
        p.getPersistentData().putBoolean("aoso_sivaros_done", true);
        SivarosWorld.ground(neptune, new BlockPos(40, 0, 40));
        // The player is put on the motion-blocking surface at the centre of block (40, 40).
        p.teleportTo(neptune, 40.5, neptune.getHeight(Heightmap.Types.MOTION_BLOCKING, 40, 40), 40.5, Set.of(), 0f, 0f, true);
        waitForTheMission();
        assertEquals(SivarosEvent.Phase.NONE, SivarosEvent.phase());

        // Once the flag is removed, the next wait sees the mission start, with RISE as its phase
        // and p as the hero.
        p.getPersistentData().remove("aoso_sivaros_done");
        waitForTheMission();
        assertEquals(SivarosEvent.Phase.RISE, SivarosEvent.phase());
        assertTrue(SivarosEvent.isHero(p));

        p.teleportTo(launcher.server.overworld(), 0.5, -60, 0.5, Set.of(), 0f, 0f, true);
        // A single tick after leaving Neptune for the overworld is enough to end the mission.
        launcher.tick(1);
        assertEquals(SivarosEvent.Phase.NONE, SivarosEvent.phase());
    }

    @Test
    void aTakenGemGoesBackToTheHeroOnResetOrAtTheNextLogin() {
        ServerPlayer p = launcher.player;
        launcher.command("/sivaros start");
        SivarosData data = SivarosData.get(neptune);
        // The gem is marked as taken by setting the field directly; reset must hand it back and
        // clear the flag.
        data.gemTaken = true;
        launcher.command("/sivaros reset");
        assertTrue(SivarosEvent.carries(p));
        assertFalse(data.gemTaken);

        // The predicate matches every stack and -1 sets no limit, so the whole inventory and craft
        // grid are emptied, and carries below can only be true if login gives the gem back.
        p.getInventory().clearOrCountMatchingItems(s -> true, -1, p.inventoryMenu.getCraftSlots());
        data.owed.add(p.getUUID());
        // onLogin is called directly with a built event; it gives the gem back, removes the UUID
        // from owed, and sends the gem_back message.
        SivarosEvent.onLogin(new PlayerEvent.PlayerLoggedInEvent(p));
        assertTrue(SivarosEvent.carries(p));
        assertFalse(data.owed.contains(p.getUUID()));
        assertTrue(p.receivedMessages().stream().anyMatch(c -> c.getString().contains("aoso.sivaros.gem_back")));
    }

    @Test
    void aStandingKingdomIsKeptFromSurvivalHands() {
        ServerPlayer p = launcher.player;
        BlockPos inside = new BlockPos(10, 80, 10), outside = new BlockPos(170, 80, 0);
        var stone = Blocks.STONE.defaultBlockState();
        // Before the kingdom rises, breaking at the same spot is not cancelled, which gives a
        // baseline for the checks below.
        assertFalse(NeoForge.EVENT_BUS.post(new BreakBlockEvent(neptune, inside, stone, p)).isCanceled());
        launcher.command("/sivaros rise 0");
        assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(neptune, inside, stone, p)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(neptune, inside, stone, p)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new BreakBlockEvent(neptune, outside, stone, p)).isCanceled());
        // The same position in the overworld is not protected, and neither is a point at x 170 on
        // Neptune.
        assertFalse(NeoForge.EVENT_BUS.post(new BreakBlockEvent(launcher.server.overworld(), inside, stone, p)).isCanceled());
        p.setGameMode(GameType.CREATIVE);
        // In creative mode the break goes through even while the kingdom stands.
        assertFalse(NeoForge.EVENT_BUS.post(new BreakBlockEvent(neptune, inside, stone, p)).isCanceled());
    }

    @Test
    void fiveStrikesBringAPillarDownInTheBattalionAndNowhereElse() {
        ServerPlayer p = launcher.player;
        // The first pillar in the plan is the anchor; strikes land two blocks above it, and the
        // block three above it shows whether the pillar came down.
        BlockPos anchor = SivarosKingdom.plan().list("pillar").get(0), struck = anchor.above(2);
        launcher.command("/sivaros rise 0");
        // outside the battalion a strike does nothing
        p.teleportTo(neptune, anchor.getX() + 2.5, anchor.getY(), anchor.getZ() + 0.5, Set.of(), 0f, 0f, true);
        for (int i = 0; i < 5; i++) {
            ClientPacketDistributor.sendToServer(new CosmosNet.Strike(struck));
            // The final strike below is checked without a tick, so a strike is handled as soon as
            // it is sent; these ticks only space the strikes apart.
            launcher.tick(4);
        }
        assertFalse(neptune.getBlockState(anchor.above(3)).isAir());

        launcher.command("/sivaros phase battalion");
        // too far off, it does not count
        p.teleportTo(neptune, anchor.getX() + 9.5, anchor.getY(), anchor.getZ() + 0.5, Set.of(), 0f, 0f, true);
        for (int i = 0; i < 5; i++) {
            ClientPacketDistributor.sendToServer(new CosmosNet.Strike(struck));
            launcher.tick(4);
        }
        assertFalse(neptune.getBlockState(anchor.above(3)).isAir());

        p.teleportTo(neptune, anchor.getX() + 2.5, anchor.getY(), anchor.getZ() + 0.5, Set.of(), 0f, 0f, true);
        for (int i = 0; i < 4; i++) {
            ClientPacketDistributor.sendToServer(new CosmosNet.Strike(struck));
            launcher.tick(4);
        }
        assertFalse(neptune.getBlockState(anchor.above(3)).isAir());
        ClientPacketDistributor.sendToServer(new CosmosNet.Strike(struck));
        // Only the fifth strike from close range during the battalion phase turns the block to
        // air.
        assertTrue(neptune.getBlockState(anchor.above(3)).isAir());
    }

    @Test
    void aLethalHitOnTheHeroIsTurnedAside() {
        ServerPlayer p = launcher.player;
        launcher.command("/sivaros start");
        // The 500-damage hit is refused and leaves the hero at 8 health, but a 2-damage hit still
        // lands and brings it to 6.
        assertFalse(p.hurtServer(neptune, neptune.damageSources().generic(), 500f));
        assertEquals(8f, p.getHealth(), 1e-3);
        p.hurtServer(neptune, neptune.damageSources().generic(), 2f);
        assertEquals(6f, p.getHealth(), 1e-3);
    }

    @Test
    void aWaitingGandiFliesOffWhenTheMissionEnds() {
        // at tick 240 of the market Gandi comes to wait by the gate
        launcher.command("/sivaros phase market@239");
        BlockPos gate = SivarosKingdom.plan().mark("gandi");
        // Jumping to 239 already has Gandi waiting within four blocks of the gandi mark by the
        // time the command returns; get(0) fails if it is not there.
        Gandi gandi = neptune.getEntitiesOfClass(Gandi.class, new AABB(gate).inflate(4)).get(0);
        assertTrue(gandi.isWaiting());
        launcher.command("/sivaros reset");
        // Reset leaves this same Gandi in the level but turns it from waiting to leaving.
        assertTrue(gandi.isLeaving());
    }

    @Test
    void theKingFightKeepsTheHerosWrathAndTheKingsEndBringsTheVanishing() {
        ServerPlayer p = launcher.player;
        launcher.command("/sivaros phase king");
        // After 60 ticks the phase is still KING and the player has Wrath.
        launcher.tick(60);
        assertEquals(SivarosEvent.Phase.KING, SivarosEvent.phase());
        assertTrue(p.hasEffect(Sivaros.WRATH));
        // the king has come down to the platform to fight
        KingSivaros king = neptune.getEntitiesOfClass(KingSivaros.class, new AABB(SivarosKingdom.plan().mark("platform")).inflate(8)).get(0);
        // under Wrath a blow bites a quarter deeper
        float before = king.getHealth();
        king.hurt(neptune.damageSources().playerAttack(p), 8f);
        // Under Wrath a blow of 8 takes 8 x 1.25 = 10 health.
        assertEquals(before - 10f, king.getHealth(), 1e-3);
        king.hurt(neptune.damageSources().playerAttack(p), 100000f);
        // After the overwhelming blow, the phase has up to 300 ticks to move on from KING, and it
        // must reach VANISH.
        for (int i = 0; i < 300 && SivarosEvent.phase() == SivarosEvent.Phase.KING; i++) launcher.tick(1);
        assertEquals(SivarosEvent.Phase.VANISH, SivarosEvent.phase());
    }
}
