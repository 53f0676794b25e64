/*
 * Registers a gamemaster-only /sivaros command tree for testing the Sivaros event by hand, routing
 * each subcommand to SivarosEvent, SivarosBuilder or SivarosFolk. Commands that work on the world
 * look up the Neptune level from the server each time and return 0 when it is not loaded. The
 * player-bound commands use getPlayerOrException, so they fail when run from a console. The folk
 * subcommand tags its spawned entities with "sivaros_test", and knock acts only on tagged entities
 * near the caller.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.cosmos.Cosmos;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /sivaros} — operator commands for testing the Sivaros event.
 */
public final class SivarosCommands {
    private SivarosCommands() {}

    /**
     * Each branch returns a Brigadier success count: 1 when it acted, and 0 when the level, role
     * name, phase or event start could not be resolved.
     */
    public static void register(RegisterCommandsEvent event) {
        // rise and fade default to 12 seconds when no argument is given, and IntegerArgumentType
        // bounds the argument to 0..300, so the builder receives at most 6000 ticks.
        event.getDispatcher().register(Commands.literal("sivaros")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("rise")
                        .executes(c -> rise(c.getSource().getServer().getLevel(Cosmos.NEPTUNE), 12, c.getSource()))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 300))
                                .executes(c -> rise(c.getSource().getServer().getLevel(Cosmos.NEPTUNE),
                                        IntegerArgumentType.getInteger(c, "seconds"), c.getSource()))))
                .then(Commands.literal("fade")
                        .executes(c -> fade(c.getSource().getServer().getLevel(Cosmos.NEPTUNE), 12, c.getSource()))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 300))
                                .executes(c -> fade(c.getSource().getServer().getLevel(Cosmos.NEPTUNE),
                                        IntegerArgumentType.getInteger(c, "seconds"), c.getSource()))))
                .then(Commands.literal("again")
                        .executes(c -> {
                            // Removing this persistent flag from the calling player makes that
                            // player eligible for the event again; the other players' flags are
                            // untouched.
                            c.getSource().getPlayerOrException().getPersistentData().remove("aoso_sivaros_done");
                            c.getSource().sendSuccess(() -> Component.literal("the Battalion will wait for you again: carry the blue gem to the ruins on Neptune"), false);
                            return 1;
                        }))
                .then(Commands.literal("start")
                        .executes(c -> {
                            // A refused start is reported to the caller and returned as 0 rather
                            // than thrown.
                            boolean ok = SivarosEvent.begin(c.getSource().getPlayerOrException(), true);
                            c.getSource().sendSuccess(() -> Component.literal(ok ? "the Krekels mission begins" : "it cannot begin now"), false);
                            return ok ? 1 : 0;
                        }))
                .then(Commands.literal("reset")
                        .executes(c -> {
                            ServerLevel level = c.getSource().getServer().getLevel(Cosmos.NEPTUNE);
                            if (level == null) return 0;
                            // The reset is tagged with the reason string "command", and purge
                            // passes "purge" instead.
                            SivarosEvent.reset(level, "command");
                            c.getSource().sendSuccess(() -> Component.literal("the kingdom is gone"), false);
                            return 1;
                        }))
                .then(Commands.literal("purge")
                        .executes(c -> {
                            ServerLevel level = c.getSource().getServer().getLevel(Cosmos.NEPTUNE);
                            if (level == null) return 0;
                            // The event state is reset before SivarosBuilder.purge sweeps the
                            // level.
                            SivarosEvent.reset(level, "purge");
                            SivarosBuilder.purge(level);
                            c.getSource().sendSuccess(() -> Component.literal("whatever stood of Sivaros is swept away"), false);
                            return 1;
                        }))
                .then(Commands.literal("folk")
                        .then(Commands.argument("role", StringArgumentType.word())
                                .executes(c -> {
                                    ServerPlayer player = c.getSource().getPlayerOrException();
                                    String name = StringArgumentType.getString(c, "role");
                                    // The role is the position of the typed word in ROLE_NAMES, so
                                    // the names must match exactly; an unknown word returns 0
                                    // without any message.
                                    int role = Arrays.asList(SivarosFolk.ROLE_NAMES).indexOf(name);
                                    if (role < 0) return 0;
                                    // The multiply(4, 0, 4) call drops the vertical part of the
                                    // look vector, so the spawn point stays at foot height. Its
                                    // distance is 4 times the cosine of the pitch, so looking 60°
                                    // down places the entity 2 blocks away rather than 4.
                                    Vec3 eye = player.position().add(player.getLookAngle().multiply(4, 0, 4));
                                    // Adding 180° to the player's yaw turns the spawned entity to
                                    // face back toward the player.
                                    SivarosFolk folk = SivarosFolk.make(player.level(), (byte) role, 0, eye, player.getYRot() + 180f);
                                    folk.addTag("sivaros_test");
                                    player.level().addFreshEntity(folk);
                                    return 1;
                                })))
                .then(Commands.literal("knock")
                        .executes(c -> {
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            // The search box is the player's bounding box grown by 24 blocks on
                            // every side, filtered to entities carrying the test tag.
                            for (SivarosFolk folk : player.level().getEntitiesOfClass(SivarosFolk.class,
                                    player.getBoundingBox().inflate(24),
                                    f -> f.getTags().contains("sivaros_test"))) {
                                // Entities in pose 2 get up(), and those in any other pose get
                                // down(0), so repeating the command toggles them.
                                if (folk.pose() == 2) folk.up(); else folk.down(0);
                            }
                            return 1;
                        }))
                .then(Commands.literal("phase")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> {
                                    ServerPlayer player = c.getSource().getPlayerOrException();
                                    // greedyString takes the rest of the line, so a phase name may
                                    // contain spaces.
                                    String name = StringArgumentType.getString(c, "name");
                                    boolean ok = SivarosEvent.jump(player, name);
                                    c.getSource().sendSuccess(() -> Component.literal(ok ? "→ " + name : "no such phase: " + name), false);
                                    return ok ? 1 : 0;
                                })))
        );
    }

    /**
     * Seconds become ticks at 20 per second, so the default 12 gives 240 ticks.
     */
    private static int rise(ServerLevel level, int seconds, CommandSourceStack source) {
        if (level == null) return 0;
        SivarosBuilder.rise(level, seconds * 20, null);
        source.sendSuccess(() -> Component.literal("Sivaros rises"), false);
        return 1;
    }

    private static int fade(ServerLevel level, int seconds, CommandSourceStack source) {
        if (level == null) return 0;
        SivarosBuilder.fade(level, seconds * 20, null);
        source.sendSuccess(() -> Component.literal("Sivaros fades"), false);
        return 1;
    }
}
