package com.torrolor.saga.sivaros;

import com.torrolor.saga.world.SectorGates;

import host.Launcher;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;

/** What the Sivaros tests share: Neptune's ground where they stand, and the world put back after each. */
final class SivarosWorld {
    private SivarosWorld() {}

    /** Neptune's own ground around a point, as its generator makes it (the stand-in generates chunks only at spawn). */
    static void ground(ServerLevel level, BlockPos at) {
        var gen = level.getChunkSource().getGenerator();
        for (int cx = (at.getX() >> 4) - 1; cx <= (at.getX() >> 4) + 1; cx++)
            for (int cz = (at.getZ() >> 4) - 1; cz <= (at.getZ() >> 4) + 1; cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);
                gen.buildTerrain(chunk, null, null, level.structureManager(), null, null, Set.of()).join();
                gen.applyBiomeDecoration(level, chunk, level.structureManager());
            }
    }

    /** The mission ended, the kingdom gone, the player bare-handed in survival on the overworld's spawn (let out of a sector), told nothing yet. */
    static void end(Launcher launcher) {
        launcher.command("/sivaros reset");
        for (int i = 0; i < 400 && SivarosBuilder.busy(); i++) launcher.tick(1);
        launcher.command("/sivaros fade 0");
        ServerPlayer p = launcher.player;
        p.removeAllEffects();
        p.setGameMode(GameType.SURVIVAL);
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, ItemStack.EMPTY);
        p.setHealth(p.getMaxHealth());
        SectorGates.grantPass(p, p.level());
        p.teleportTo(launcher.server.overworld(), 0.5, -60, 0.5, Set.of(), 0f, 0f, true);
        launcher.tick(1);
        p.receivedMessages().clear();
    }
}
