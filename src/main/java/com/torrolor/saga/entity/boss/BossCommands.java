/*
 * Registers the /aosoboss command tree, where each subcommand finds a subject near the calling
 * player, calls into game systems and echoes the outcome as chat feedback. Most entity subcommands
 * share nearest(), which returns the closest alive, visible Mob implementing PoiseHolder; the
 * arash and cine subcommands do their own searches. Each executor returns 1 or 0 as the Brigadier
 * result, except cine, which returns its scene call's result. The trace subcommand flips a static
 * flag on MoveChooser, so the setting is shared by every caller of that class until flipped again.
 */
package com.torrolor.saga.entity.boss;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.torrolor.saga.entity.Arash;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Debug commands (permission level 2) for the nearest {@link PoiseHolder} (any boss or Arash),
 * cutscenes, test effects and rebuilding world structures.
 */
public final class BossCommands {
    private BossCommands() {}

    /**
     * The permission check on the root literal gates every branch below it, so no subcommand
     * repeats it; this must be handed the NeoForge command registration event.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(literal("aosoboss").requires(s -> s.hasPermission(2))
            .then(literal("move").then(argument("name", StringArgumentType.word()).executes(c -> {
                // getPlayerOrException throws a CommandSyntaxException for a non-player source
                // such as the console, which Brigadier turns into a failed command instead of
                // running the body.
                ServerPlayer p = c.getSource().getPlayerOrException();
                Mob target = nearest(p);
                if (target == null) {
                    return 0;
                }
                String name = StringArgumentType.getString(c, "name");
                // The cast cannot fail because nearest() only returns entities that implement
                // PoiseHolder; debugMove reports whether the name matched a known move.
                boolean picked = ((PoiseHolder) target).debugMove(name, p);
                c.getSource().sendSuccess(() -> Component.literal(
                    target.getName().getString() + (picked ? " → " + name : " does not know '" + name + "'")), false);
                // A result of 0 marks the command as failed for callers that read the result, such
                // as command blocks.
                return picked ? 1 : 0;
            })))
            // /aosoboss cine <id> <ticks>  →  scene about the nearest big living entity, else the nearest.
            .then(literal("cine").then(argument("id", StringArgumentType.word())
                .then(argument("ticks", IntegerArgumentType.integer(20, 2400)).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Searches a box grown by 160 blocks on every side of the player and drops
                    // players, so a player standing close can never be the scene subject.
                    java.util.List<net.minecraft.world.entity.LivingEntity> near = p.level().getEntitiesOfClass(
                        net.minecraft.world.entity.LivingEntity.class,
                        p.getBoundingBox().inflate(160),
                        e -> e.isAlive() && !(e instanceof net.minecraft.world.entity.player.Player));
                    // Chooses the nearest entity with at least 150 max health and falls back to
                    // the nearest of any size, or null. Example: a 200-health entity 50 blocks
                    // away wins over a 20-health one 5 blocks away.
                    net.minecraft.world.entity.LivingEntity about = near.stream()
                        .filter(e -> e.getMaxHealth() >= 150f) // prefer the big ones
                        .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(p)))
                        .orElse(near.stream().min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(p)))
                            .orElse(null));
                    if (about == null) {
                        return 0;
                    }
                    String id = StringArgumentType.getString(c, "id");
                    int ticks = IntegerArgumentType.getInteger(c, "ticks");
                    // The scene call's result is both shown in the feedback and returned as the
                    // command result, so a result of 0 reads as failure.
                    int n = com.torrolor.saga.cutscene.Cutscenes.scene(about, id, ticks, 200, null);
                    c.getSource().sendSuccess(() -> Component.literal(
                        "cine " + id + " about " + about.getName().getString() + " for " + n), false);
                    return n;
                }))))
            // The nearest Arash within 96 blocks.
            .then(literal("arash").then(argument("name", StringArgumentType.word()).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // Unlike nearest(), this only looks 96 blocks out and has no alive or visibility
                // filter.
                java.util.List<Arash> hit = p.level().getEntitiesOfClass(Arash.class,
                    p.getBoundingBox().inflate(96));
                if (hit.isEmpty()) {
                    return 0;
                }
                // Sorting by squared distance puts the closest Arash first; the isEmpty check
                // above keeps get(0) from throwing.
                hit.sort(java.util.Comparator.comparingDouble(p::distanceToSqr));
                String name = StringArgumentType.getString(c, "name");
                boolean picked = hit.get(0).debugMove(name, p);
                c.getSource().sendSuccess(() -> Component.literal(
                    "Arash" + (picked ? " → " + name : " does not know '" + name + "'")), false);
                return picked ? 1 : 0;
            })))
            // Toggle move-choice tracing.   /aosoboss trace
            .then(literal("trace").executes(c -> {
                // Flipping rather than setting means two calls return the flag to its previous
                // value.
                com.torrolor.saga.combat.MoveChooser.trace = !com.torrolor.saga.combat.MoveChooser.trace;
                c.getSource().sendSuccess(() -> Component.literal("choice trace "
                    + com.torrolor.saga.combat.MoveChooser.trace), false);
                return 1;
            }))
            .then(literal("parry").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                Mob target = nearest(p);
                if (target == null) {
                    return 0;
                }
                // parried is given the calling player; the reported posture is read after the
                // call, so it shows the changed value.
                Poise poise = ((PoiseHolder) target).poise();
                poise.parried(p);
                c.getSource().sendSuccess(() -> Component.literal(
                    target.getName().getString() + " posture " + poise.posture()), false);
                return 1;
            }))
            // Dump every sub-part's id (offset from the boss), position, and whether it is pickable.
            .then(literal("parts").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                Mob target = nearest(p);
                // getParts may be null for mobs without sub-parts, so it is checked before the
                // loop.
                if (target == null || target.getParts() == null) {
                    return 0;
                }
                StringBuilder out = new StringBuilder();
                for (net.neoforged.neoforge.entity.PartEntity<?> part : target.getParts()) {
                    // Prints each part's id relative to the parent's id, its position rounded to
                    // whole blocks, and "p" when pickable or "-" when not.
                    out.append(String.format("%d:%.0f,%.0f,%.0f(%s) ",
                        part.getId() - target.getId(), part.getX(), part.getY(), part.getZ(),
                        part.isPickable() ? "p" : "-"));
                }
                c.getSource().sendSuccess(() -> Component.literal(out.toString()), false);
                return 1;
            }))
            // Cast one effect: /aosoboss fx <kind> <palette> — fires a few blocks
            // in front of the player.
            .then(literal("fx").then(argument("kind", IntegerArgumentType.integer(0, 17))
                .then(argument("palette", IntegerArgumentType.integer(0, 5))
                    .executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                int kind = IntegerArgumentType.getInteger(c, "kind");
                int pal = IntegerArgumentType.getInteger(c, "palette");
                net.minecraft.server.level.ServerLevel level = p.level();
                // Pitch is passed as 0, so fwd is a flat unit vector from yaw alone. At yaw 0 it
                // is (0,0,1), the spawn point is 9 blocks ahead, and side is (-1,0,0).
                net.minecraft.world.phys.Vec3 fwd = net.minecraft.world.phys.Vec3
                    .directionFromRotation(0, p.getYRot());
                net.minecraft.world.phys.Vec3 at = p.position().add(fwd.scale(9));
                // side is fwd turned a quarter circle in the horizontal plane, so effects drawn
                // between at ± side cross the player's view.
                net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(
                    -fwd.z, 0, fwd.x);
                // The argument range is 0 to 17, so only kind 17 reaches the default branch.
                switch (kind) {
                    case 0 -> com.torrolor.saga.fx.BossFx.beam(level, pal,
                        at.add(side.scale(-6)).add(0, 5, 0), at.add(side.scale(6)), 0.6f, 40, 0, false);
                    case 1 -> com.torrolor.saga.fx.BossFx.impact(level, pal, at, 2f);
                    case 2 -> com.torrolor.saga.fx.BossFx.ring(level, pal, at, 1.0, 0.5, 24, 2.2f);
                    case 3 -> com.torrolor.saga.fx.BossFx.pillar(level, pal, at, 10, 1.4f, 30);
                    case 4 -> com.torrolor.saga.fx.BossFx.slash(level, pal,
                        at.add(fwd.scale(-6)).add(0, 1.5, 0), p.getYRot(), 0, 0.4f, 7, 14, false);
                    case 5 -> com.torrolor.saga.fx.BossFx.flare(level, pal, at.add(0, 1.5, 0), 2f);
                    case 6 -> com.torrolor.saga.fx.BossFx.lance(level, pal,
                        at.add(side.scale(-5)).add(0, 1.5, 0), at.add(side.scale(5)).add(0, 1.5, 0), 0.3f, 30);
                    // The x velocity (i - 2.5) * 0.08 runs from -0.2 at i = 0 to 0.2 at i = 5, a
                    // spread symmetric about zero.
                    case 7 -> { // six blobs in a sideways spread
                        for (int i = 0; i < 6; i++) {
                            com.torrolor.saga.fx.BossFx.blob(level, pal, at.add(0, 3, 0),
                                new net.minecraft.world.phys.Vec3((i - 2.5) * 0.08, 0.4, 0.1), 1f);
                        }
                    }
                    case 8 -> com.torrolor.saga.fx.BossFx.pool(level, pal, at, 2f, 100);
                    case 9 -> com.torrolor.saga.fx.BossFx.spikes(level, pal, at, 2.6f, 40);
                    case 10 -> com.torrolor.saga.fx.BossFx.thread(level, pal,
                        at.add(side.scale(-4)), at.add(side.scale(4)).add(0, 4, 0), 0.15f, 40, 0);
                    case 11 -> com.torrolor.saga.fx.BossFx.target(level, pal, at, 3f, 60);
                    case 12 -> com.torrolor.saga.fx.BossFx.wave(level, pal,
                        at.add(side.scale(-6)).add(0, 2, 0), p.getYRot() - 90, 0, 14, 24);
                    case 13 -> com.torrolor.saga.fx.BossFx.crack(level, pal,
                        at.add(side.scale(-7)), at.add(side.scale(7)), 0.8f, 40);
                    case 14 -> com.torrolor.saga.fx.BossFx.fireline(level, pal,
                        at.add(side.scale(-6)), at.add(side.scale(6)), 3f, 40);
                    case 15 -> com.torrolor.saga.fx.BossFx.spurt(level, pal, at, 1.5f);
                    case 16 -> com.torrolor.saga.fx.BossFx.arc(level, pal,
                        at.add(side.scale(-10)), at.add(side.scale(6)), 8f, 40);
                    default -> com.torrolor.saga.fx.BossFx.halo(level, pal, at.y + 20, at, 6f, 40);
                }
                return 1;
            }))))
            // Rebuild the realm structure, optionally with a given palette.
            .then(literal("realm").executes(c -> {
                // -1 is passed when no palette argument is given; the returned group name is
                // echoed back.
                String group = com.torrolor.saga.realm.RealmStructure.rebuildAt(
                    c.getSource().getPlayerOrException(), -1);
                c.getSource().sendSuccess(() -> Component.literal("built anew: " + group), false);
                return 1;
            }).then(argument("pal", IntegerArgumentType.integer(0, 2)).executes(c -> {
                String group = com.torrolor.saga.realm.RealmStructure.rebuildAt(
                    c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "pal"));
                c.getSource().sendSuccess(() -> Component.literal("built anew: " + group), false);
                return 1;
            })))
            .then(literal("lords").then(argument("what", StringArgumentType.word()).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // Whatever message LordsQuest.command returns is echoed, and the command always
                // reports success.
                String msg = com.torrolor.saga.underworld.lords.LordsQuest.command(p,
                    StringArgumentType.getString(c, "what"));
                c.getSource().sendSuccess(() -> Component.literal(msg), false);
                return 1;
            })))
            // Summon Gandi in front of the player; /aosoboss voyage <0-9> also picks a destination.
            .then(literal("gandi").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                net.minecraft.world.phys.Vec3 front = net.minecraft.world.phys.Vec3
                    .directionFromRotation(0, p.getYRot()).scale(3);
                // The point is 3 blocks ahead of the player on the horizontal plane, using the
                // same yaw-only direction as fx.
                com.torrolor.saga.cosmos.Gandi.arrive(p.level(),
                    p.position().add(front), p, false, 30);
                return 1;
            }))
            .then(literal("voyage").then(argument("planet", IntegerArgumentType.integer(0, 9))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int planet = IntegerArgumentType.getInteger(c, "planet");
                    net.minecraft.world.phys.Vec3 front = net.minecraft.world.phys.Vec3
                        .directionFromRotation(0, p.getYRot()).scale(3);
                    // The Gandi returned here supplies the id handed to Voyages.choose below, so
                    // it must be created before the voyage is chosen.
                    com.torrolor.saga.cosmos.Gandi gandi = com.torrolor.saga.cosmos.Gandi.arrive(p.level(),
                        p.position().add(front), p, false, 2);
                    // The position is set again to the same front point after arrive returns.
                    gandi.setPos(p.position().add(front));
                    gandi.waitFor(p);
                    // choose gets the player, this Gandi's entity id and the 0–9 planet index; the
                    // feedback then reads back the current voyage through Voyages.traveling.
                    com.torrolor.saga.cosmos.Voyages.choose(p, gandi.getId(), planet);
                    c.getSource().sendSuccess(
                        () -> Component.literal("voyage: " + com.torrolor.saga.cosmos.Voyages.traveling(p)), false);
                    return 1;
                })))
            // Rebuild Gandi's house in the orb dimension.
            .then(literal("gandihouse").executes(c -> {
                // getLevel returns null when no level is loaded for that key, which makes the
                // command fail with 0 instead of rebuilding.
                net.minecraft.server.level.ServerLevel orb = c.getSource().getServer()
                    .getLevel(com.torrolor.saga.cosmos.Cosmos.GANDI_ORB);
                if (orb == null) {
                    return 0;
                }
                com.torrolor.saga.cosmos.world.GandiHouse.rebuild(orb);
                c.getSource().sendSuccess(() -> Component.literal("Gandi's house built anew"), false);
                return 1;
            }))
            // Wear the nearest holder's posture fully to force a break.
            .then(literal("break").executes(c -> {
                Mob target = nearest(c.getSource().getPlayerOrException());
                if (target == null) {
                    return 0;
                }
                Poise poise = ((PoiseHolder) target).poise();
                // Wears the full amount of 1 in one call; the feedback reads broken() and
                // posture() afterwards to show the result.
                poise.wear(1f);
                c.getSource().sendSuccess(() -> Component.literal(target.getName().getString()
                    + " broken: " + poise.broken() + " (posture " + poise.posture() + ")"), false);
                return 1;
            })));
    }

    /**
     * Searches 160 blocks around the player and keeps only alive, visible Mobs that implement
     * PoiseHolder, returning the closest by squared distance or null; callers' PoiseHolder casts
     * rely on this filter.
     */
    private static Mob nearest(ServerPlayer p) {
        return p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(160),
                e -> e.isAlive() && e instanceof PoiseHolder && !e.isInvisible()).stream()
            .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(p)))
            .orElse(null);
    }
}
