/*
 * Tests the server's cutscene flow, using the launcher's running player and a legionnaire placed
 * ten blocks away along x. Before each test, the client handler is wrapped so every payload is
 * recorded in received and then passed on to the real handler. After each test, the scene is
 * stopped, the handler restored and both cutscene configs reset. The tests cover delivery to the
 * client, the player's protection and pinning during a scene, the client's hold request and its
 * cap, and which scenes the intro and death settings allow.
 */
package com.torrolor.saga.cutscene;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.client.cutscene.CutscenePlayer;
import com.torrolor.saga.config.AosoConfig;
import com.torrolor.saga.config.AosoConfig.IntroMode;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CutscenesTest {

    static Launcher launcher;
    ServerPlayer p;
    Entity boss;
    /**
     * The handler in place before the wrap; end restores it, and the wrap forwards to it.
     */
    Consumer<CutscenePayload> client;
    final List<CutscenePayload> received = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @BeforeEach
    void watch() {
        p = launcher.player;
        // Created but never added to the level; the tests read only its id and position.
        boss = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("aoso:legionnaire")).create(p.level(), EntitySpawnReason.COMMAND);
        boss.snapTo(p.getX() + 10, p.getY(), p.getZ(), 0f, 0f);
        client = Cutscenes.clientHandler;
        // Recording first and then forwarding keeps CutscenePlayer running, so the client side can
        // be checked as well.
        Cutscenes.clientHandler = c -> { received.add(c); client.accept(c); };
    }

    @AfterEach
    void end() {
        Cutscenes.stop(p);
        Cutscenes.clientHandler = client;
        // Config values outlast a test, so both are put back after each one.
        AosoConfig.INTRO_CUTSCENES.set(IntroMode.FIRST_TIME);
        AosoConfig.DEATH_CUTSCENES.set(AosoConfig.DEATH_CUTSCENES.getDefault());
    }

    @Test
    void aSceneReachesTheClientAndHoldsTheViewerSafeInPlace() {
        Vec3 cover = new Vec3(1, 2, 3);
        // The fourth argument acts as a range: the player ten blocks away is inside 32 here but
        // outside the 5 used at the end of the test.
        assertEquals(1, Cutscenes.scene(boss, "ruin_death", 40, 32, cover));
        // The payload carries the boss's id and position, the cover point as 1, 2, 3, and the
        // duration 40.
        assertEquals(new CutscenePayload("ruin_death", boss.getId(), boss.getX(), boss.getY(), boss.getZ(), 1, 2, 3, 40),
                received.getLast());
        assertTrue(CutscenePlayer.isActive(), "the client plays it");
        assertTrue(Cutscenes.isWatching(p) && Cutscenes.anyWatching(boss));
        // hurtServer returns false because the watching player takes no damage.
        assertFalse(p.hurtServer(p.level(), p.damageSources().generic(), 5));
        assertEquals(0, Cutscenes.scene(boss, "ruin_death", 40, 32, cover), "a running scene is not interrupted");

        Vec3 at = p.position();
        // The player is moved three blocks along x, and one server tick is enough to put them back
        // at the scene's start.
        p.snapTo(at.x + 3, at.y, at.z, 0f, 0f);
        launcher.tick(1);
        assertEquals(at.x, p.getX(), 1e-6, "pulled back to where the scene began");

        // A respawn event is posted directly, without killing the player, and that alone ends the
        // scene.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
        assertFalse(Cutscenes.isWatching(p));
        // A payload whose bossId is -1 is the stop signal sent to the client.
        assertEquals(-1, received.getLast().bossId(), "the client was told to stop");
        assertFalse(CutscenePlayer.isActive());
        assertEquals(0, Cutscenes.scene(boss, "far", 40, 5, null), "out of range");
    }

    @Test
    void theClientsHoldIsClampedAndHonouredOnce() {
        // The scene lasts 10 ticks, and the client then asks twice to hold it for 300.
        Cutscenes.scene(boss, "storyb_hold", 10, 32, null);
        ClientPacketDistributor.sendToServer(new CutsceneHoldPayload(300));
        ClientPacketDistributor.sendToServer(new CutsceneHoldPayload(300));
        // The player is still watching after 100 ticks and has stopped 31 ticks later, so 10 plus
        // the applied hold falls between 100 and 131, far short of 10 + 300 + 300.
        launcher.tick(100);
        assertTrue(Cutscenes.isWatching(p), "held past its 10 ticks");
        launcher.tick(31);
        assertFalse(Cutscenes.isWatching(p), "by at most " + Cutscenes.MAX_HOLD + " ticks, once");
    }

    @Test
    void theConfigDecidesWhichScenesPlay() {
        // Under FIRST_TIME, intro plays the first time, and the same id for the same player is
        // refused after that.
        assertEquals(1, Cutscenes.intro(boss, "storyb_intro", 40, p));
        Cutscenes.stop(p);
        assertEquals(0, Cutscenes.intro(boss, "storyb_intro", 40, p), "FIRST_TIME: seen once");
        AosoConfig.INTRO_CUTSCENES.set(IntroMode.ALWAYS);
        assertEquals(1, Cutscenes.intro(boss, "storyb_intro", 40, p));
        Cutscenes.stop(p);
        AosoConfig.INTRO_CUTSCENES.set(IntroMode.NEVER);
        // Under NEVER, both a new intro id and the four-argument scene play nothing, while the
        // five-argument scene below still runs.
        assertEquals(0, Cutscenes.intro(boss, "storyb_other", 40, p));
        assertEquals(0, Cutscenes.scene(boss, "storyb_phase", 40, 32));
        assertEquals(1, Cutscenes.scene(boss, "storyb_story", 40, 32, null), "a scripted moment plays regardless");

        // With death scenes off, nothing starts; once they are switched on, the death scene starts
        // even though the story scene above is still running.
        AosoConfig.DEATH_CUTSCENES.set(false);
        assertEquals(0, Cutscenes.death(boss, "storyb_death", 40));
        AosoConfig.DEATH_CUTSCENES.set(true);
        assertEquals(1, Cutscenes.death(boss, "storyb_death", 40), "a death replaces a running scene");
        Vec3 was = p.position();
        // Teleporting to the Nether ends the watch, and the player is then sent back so later
        // tests find them where they were.
        p.teleportTo(launcher.server.getLevel(Level.NETHER), was.x, 64, was.z, Set.of(), 0f, 0f, true);
        assertFalse(Cutscenes.isWatching(p), "leaving the level ends the scene");
        p.teleportTo(launcher.server.overworld(), was.x, was.y, was.z, Set.of(), 0f, 0f, true);
    }
}
