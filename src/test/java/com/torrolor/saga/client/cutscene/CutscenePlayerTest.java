/*
 * Plays cutscenes end to end: the server starts a scene with Cutscenes.scene, and the tests tick
 * the host to follow the client's CutscenePlayer through its camera, its subtitle layer, its post
 * effect and its end, or through a skip made by holding jump. After each test the jump key is
 * released and the server's scene stopped, so neither carries into the next test.
 */
package com.torrolor.saga.client.cutscene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Drawn;
import com.torrolor.saga.client.compat.Post;
import com.torrolor.saga.cutscene.Cutscenes;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Marker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CutscenePlayerTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @AfterEach
    void end() {
        Minecraft.getInstance().options.keyJump.setDown(false);
        Cutscenes.stop(launcher.player);
    }

    /** The server shows the scene to its player, who is also what it looks at. */
    private static void play(String id, int ticks) {
        // Exactly one player must receive the scene; the 8 and the null are passed through
        // unchanged.
        assertEquals(1, Cutscenes.scene(launcher.player, id, ticks, 8, null));
    }

    @Test
    void aSceneFromTheServerRidesItsMarkerGreysWhereScriptedAndIsHeldForItsLastLine() {
        Minecraft mc = Minecraft.getInstance();
        play("arash_end", 110);
        assertTrue(CutscenePlayer.isActive());
        // While the scene plays the camera rides a Marker entity, and the focus is the player's
        // own entity id.
        assertInstanceOf(Marker.class, mc.getCameraEntity());
        assertEquals(launcher.player.getId(), CutscenePlayer.focusId());

        // its first line is on screen once spoken
        launcher.tick(20);
        // Finds the cutscene layer among the host's GUI layers by id and draws one frame into
        // Drawn, which keeps the text it is given.
        Drawn frame = new Drawn();
        launcher.guiLayers.getLayers().stream().filter(l -> l.id().equals(CutscenePlayer.LAYER)).findFirst()
                .orElseThrow().layer().render(frame, mc.getDeltaTracker());
        assertTrue(frame.texts.stream().anyMatch(t -> t.contains("aoso.arash.end")), frame.texts.toString());

        launcher.tick(67);
        // At 87 ticks there is no post effect yet; the silence effect starts on tick 88.
        assertNull(Post.current());
        launcher.tick(1);
        assertEquals(Aoso.id("silence"), Post.current());

        // the last line needs six ticks past the script: the client asked the server to hold them
        launcher.tick(22);
        // After 110 ticks, the script's length, the server is still holding the scene.
        assertTrue(Cutscenes.isWatching(launcher.player));
        assertTrue(CutscenePlayer.isActive());
        // Six more ticks, 116 in all, end it on both sides; the camera returns to the player and
        // the post effect is cleared.
        launcher.tick(6);
        assertFalse(CutscenePlayer.isActive());
        assertFalse(Cutscenes.isWatching(launcher.player));
        assertSame(mc.player, mc.getCameraEntity());
        assertNull(Post.current());
    }

    @Test
    void holdingJumpForASecondSkipsTheSceneOnBothSides() throws InterruptedException {
        play("ruin_intro", 220);
        var jump = Minecraft.getInstance().options.keyJump;
        // the first second cannot be skipped
        jump.setDown(true);
        launcher.tick(1);
        // A real sleep, since the test expects the hold to be timed by the clock rather than by
        // ticks.
        Thread.sleep(1100);
        launcher.tick(1);
        // Jump has been held for over a second of wall time, yet a scene two ticks old goes on.
        assertTrue(CutscenePlayer.isActive());

        launcher.tick(20);
        Thread.sleep(1100);
        // At 23 ticks in, after another second of holding, the skip ends the scene on the client
        // and the server alike.
        launcher.tick(1);
        assertFalse(CutscenePlayer.isActive());
        assertFalse(Cutscenes.isWatching(launcher.player));
    }
}
