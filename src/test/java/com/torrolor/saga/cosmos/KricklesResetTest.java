/*
 * Checks resetting the Krickles dimension. The "/krickles regenerate" command leaves an
 * "aoso_regenerate" marker in the dimension's folder. The next ServerAboutToStartEvent deletes the
 * folder's "region" and "entities" directories and the marker, while other files stay. A later
 * start without the marker deletes nothing. The event is posted by hand on the running server to
 * act as a restart.
 */
package com.torrolor.saga.cosmos;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.junit.jupiter.api.Test;

class KricklesResetTest {

    @Test
    void regenerateMarksKricklesAndTheNextStartClearsItsChunksOnce() throws Exception {
        Launcher launcher = Launcher.running();
        Path folder = launcher.server.getWorldPath(LevelResource.ROOT).resolve("dimensions/aoso/krickles");
        // The command's only feedback line is its translation key.
        assertEquals(List.of("aoso.krickles.regenerate"), launcher.command("/krickles regenerate"));
        assertTrue(Files.exists(folder.resolve("aoso_regenerate")));

        // The region and entities directories are filled so their removal can be seen; data.dat is
        // expected to survive.
        Files.createDirectories(folder.resolve("region"));
        Files.writeString(folder.resolve("region/r.0.0.mca"), "chunks");
        Files.createDirectories(folder.resolve("entities/old"));
        Files.writeString(folder.resolve("data.dat"), "kept");
        // the server starts again
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(launcher.server));
        assertFalse(Files.exists(folder.resolve("region")));
        assertFalse(Files.exists(folder.resolve("entities")));
        assertFalse(Files.exists(folder.resolve("aoso_regenerate")));
        // Only the chunk directories and the marker go.
        assertTrue(Files.exists(folder.resolve("data.dat")));

        // with the mark gone, the next start leaves Krickles be
        Files.createDirectories(folder.resolve("poi"));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(launcher.server));
        assertTrue(Files.exists(folder.resolve("poi")));
    }
}
