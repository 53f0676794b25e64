package com.torrolor.saga.underworld;

import com.torrolor.saga.config.AosoConfig;
import com.torrolor.saga.cutscene.Cutscenes;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * For the tests of the lands: stands the launcher's player, at rest and in survival, on a stone floor of a test's
 * own, and back at the spawn; a boss slain quietly.
 */
public final class Ground {
    private Ground() {
    }

    public static void stand(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(x - 3, y - 1, z - 3), BlockPos.containing(x + 3, y - 1, z + 3)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        Cutscenes.stop(player);
        player.setGameMode(GameType.SURVIVAL);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        player.teleportTo(level, x, y, z, Set.of(), 0f, 0f, false);
    }

    public static void spawn(ServerPlayer player) {
        ServerLevel overworld = player.level().getServer().overworld();
        Cutscenes.stop(player);
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(overworld, 0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, Set.of(), 0f, 0f, false);
    }

    /** Slays a boss, without the slow motion its fall would ask of the whole server. */
    public static void slay(LivingEntity boss) {
        boolean slowing = AosoConfig.CINEMATIC_SLOW_MOTION.get();
        AosoConfig.CINEMATIC_SLOW_MOTION.set(false);
        try {
            boss.kill((ServerLevel) boss.level());
        } finally {
            AosoConfig.CINEMATIC_SLOW_MOTION.set(slowing);
        }
    }
}
