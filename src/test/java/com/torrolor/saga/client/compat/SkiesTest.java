/*
 * Checks the client's sky for the mod's sector dimensions. Fog colour is read by posting a
 * ComputeFogColor event, the hour comes from Skies.timeOfDay, and the sector's skybox renderer
 * reports whether it drew its own sky. Each move goes through enter, which grants a sector pass,
 * teleports on the server and returns the level the client now holds. After every test the player
 * returns to the overworld, so each test starts from the host's own sky.
 */
package com.torrolor.saga.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.SectorGates;

import host.Launcher;

import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SkiesTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @AfterEach
    void back() {
        // Brings the player back so the next test, in any order, begins in the overworld.
        enter(Level.OVERWORLD);
    }

    /** The player goes into the dimension, with a pass out of a sector; the client follows. */
    private static ClientLevel enter(ResourceKey<Level> dim) {
        // The pass is granted in the level the player currently stands in, before the move.
        SectorGates.grantPass(launcher.player, launcher.player.level());
        // Teleports to the block centre at height 100 with no relative flags and zero yaw and
        // pitch.
        launcher.player.teleportTo(launcher.server.getLevel(dim), 0.5, 100, 0.5, Set.of(), 0f, 0f, true);
        // Read after the teleport; the test relies on the client already having switched to the
        // new level by this point.
        return Minecraft.getInstance().level;
    }

    private static float[] fogColour() {
        // Seeded with white, 1 in every channel, so a dimension no handler changes returns red 1,
        // as the overworld check expects.
        var e = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(new Camera(), 0F, 1F, 1F, 1F));
        return new float[] {e.getRed(), e.getGreen(), e.getBlue()};
    }

    private static boolean drawsSky(String dim) {
        // Looks up the sector's renderer by its id. The boolean it returns is what the test reads
        // as having drawn its own sky.
        return launcher.skies.getSkyboxRenderers().get(Aoso.id(dim))
                .renderSky(new LevelRenderState(), new SkyRenderState(), new Matrix4f(), null);
    }

    @Test
    void eachSectorHasItsFogColourAndItsHourWhateverTheClock() {
        // the overworld keeps its own fog colour
        assertEquals(1F, fogColour()[0]);

        ClientLevel blood = enter(AosoWorld.BLOOD_SECTOR);
        float[] red = fogColour();
        assertEquals(0.27F, red[0], 1e-6F);
        assertEquals(0.025F, red[1], 1e-6F);
        // In the blood sector the hour is 0 even halfway through a tick.
        assertEquals(0F, Skies.timeOfDay(blood, 0.5F), 1e-6F);

        ClientLevel whisper = enter(AosoWorld.WHISPER_SECTOR);
        // the grey darkens with the sky's brightness at the pinned hour
        assertEquals(0.896024F, fogColour()[2], 1e-5F);
        // The hour stays at 0.228533 both before and after a client tick that advances the clock,
        // so it is pinned.
        assertEquals(0.228533F, Skies.timeOfDay(whisper, 0F), 1e-5F);
        whisper.tick(() -> true);
        assertEquals(0.228533F, Skies.timeOfDay(whisper, 0F), 1e-5F);
    }

    @Test
    void theBloodSectorDrawsItsOwnSkyAndTheWhisperSectorNone() {
        // With no client level, even the blood sector's renderer draws nothing.
        Minecraft.getInstance().level = null;
        assertFalse(drawsSky("blood_sector"));
        enter(AosoWorld.BLOOD_SECTOR);
        assertTrue(drawsSky("blood_sector"));
        enter(AosoWorld.WHISPER_SECTOR);
        assertFalse(drawsSky("whisper_sector"));
    }
}
