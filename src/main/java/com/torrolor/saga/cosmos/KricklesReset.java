package com.torrolor.saga.cosmos;

import com.torrolor.saga.Aoso;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/** Regenerating Krickles is a cold start: `/krickles regenerate` writes a
 * mark file into the Krickles save folder, and on the next server start
 * its region, entity and POI data are deleted so the city is generated anew. */
public final class KricklesReset {
    private static final String MARK = "aoso_regenerate";

    private KricklesReset() {
    }

    /** The Krickles dimension's save folder. */
    static Path folder(MinecraftServer server) {
        // The save path is <world>/dimensions/aoso/krickles.
        return server.getWorldPath(LevelResource.ROOT).resolve("dimensions").resolve("aoso").resolve("krickles");
    }

    public static void register(RegisterCommandsEvent event) {
        // Requires gamemaster permission.
        event.getDispatcher().register(Commands.literal("krickles")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("regenerate").executes(ctx -> {
                    Path folder = folder(ctx.getSource().getServer());
                    try {
                        // Creates the folder so the mark can be written even before the dimension
                        // has ever been saved.
                        Files.createDirectories(folder);
                        // Only the file's presence matters; its text is never read.
                        Files.writeString(folder.resolve(MARK), "regenerate Krickles on the next start\n");
                    } catch (IOException e) {
                        ctx.getSource().sendFailure(Component.literal(e.getMessage()));
                        return 0;
                    }
                    ctx.getSource().sendSuccess(() -> Component.translatable("aoso.krickles.regenerate")
                            .withStyle(ChatFormatting.AQUA), false);
                    return 1;
                })));
    }

    /** Runs before any level is opened: if the mark is present, deletes the
     * Krickles region, entity and POI data, then removes the mark. */
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        Path folder = folder(event.getServer());
        // With no mark, startup leaves Krickles untouched.
        if (!Files.exists(folder.resolve(MARK))) return;
        // Only these three subfolders are cleared; other data in the dimension folder is kept.
        for (String sub : new String[] {"region", "entities", "poi"}) {
            Path dir = folder.resolve(sub);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> walk = Files.walk(dir)) {
                // A path that fails to delete is logged and the walk goes on with the rest.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.deleteIfExists(p); // files before their directories
                    } catch (IOException ex) {
                        Aoso.LOG.warn("AOSO: could not clear {}", p, ex);
                    }
                });
            } catch (IOException e) {
                Aoso.LOG.warn("AOSO: could not clear {}", dir, e);
            }
        }
        try {
            // The mark is removed even if some deletes failed, so the reset runs once. If removing
            // it fails, this is silent and the reset repeats on the next start.
            Files.deleteIfExists(folder.resolve(MARK));
        } catch (IOException ignored) {
        }
        Aoso.LOG.info("AOSO: Krickles is made again (the great kingdom)");
    }
}
